/*
 * Forwards a string message to a native method and returns that method's string reply.
 */
package com.zentaria.webbridge;

public class DotNetBridge {

	public static String callDotNet(String message) {
		return callDotNetNative(message);
	}

	private static native String callDotNetNative(String message);

}
