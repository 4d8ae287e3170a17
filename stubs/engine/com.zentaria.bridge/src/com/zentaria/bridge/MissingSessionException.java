/*
 * Engine stand-in (com.zentaria.bridge): thrown when a call names a session the bridge does not hold.
 */
package com.zentaria.bridge;

public class MissingSessionException extends Exception {
    public MissingSessionException(String sessionId) {
        super("No session " + sessionId);
    }
}
