/*
 * Connects a MessageHandler to a client over two Windows named pipes, one for each direction,
 * whose names share a prefix built from the cs.pipename property. init applies cs.* properties,
 * initializes Web, opens the pipes and starts a daemon thread that reads frames and hands each
 * payload to the handler. sendMessage writes replies on the other pipe. Every frame is a 4-byte
 * little-endian length followed by that many bytes.
 */
package com.zentaria.webbridge;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class JavaBridge implements MessageHandler.IMessageSender, Runnable {
	private static final int BUFFER_SIZE = 16384; // 16 kB
	private static String pipePrefix;
	private static JavaBridge instance;
	private BufferedInputStream input;
	private BufferedOutputStream output;
	private MessageHandler handler = new MessageHandler(this, true);

	private JavaBridge() throws FileNotFoundException {
		try {
			new BufferedInputStream(new FileInputStream(new File(pipePrefix
					+ "dummy")));
		} catch (Throwable e)
		{
			//Ignore
		}
		this.input = new BufferedInputStream(new FileInputStream(new File(
				pipePrefix + "client2server")));
		this.output = new BufferedOutputStream(new FileOutputStream(new File(
				pipePrefix + "server2client")), BUFFER_SIZE);
	}

	/**
	 * Order matters: cs.* properties must be set before cs.pipename is read, and the pipes must be
	 * open before the reader thread starts. The daemon flag keeps that thread from holding the JVM
	 * open.
	 */
	public static void init(String[] args) throws FileNotFoundException {
		applyDcsParameters(args);
		pipePrefix = "\\\\.\\pipe\\" + System.getProperty("cs.pipename");
		Web.init();
		instance = new JavaBridge();

		Thread t = new Thread(instance);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Each argument must start with -Dcs.; "-Dcs.pipename=abc" sets cs.pipename to abc, and an
	 * argument without '=' sets its property to an empty string.
	 */
	private static void applyDcsParameters(String[] args) {
		for (String arg : args) {
			if (!arg.startsWith("-Dcs.")) {
				throw new RuntimeException(
						"Only -Dcs.xxx=xxx can be init from JavaBridge.initDcsParameters");
			}
			String var = arg.substring(2);
			String name = var;
			String value = "";
			int index = var.indexOf('=');
			if (index > 0) {
				name = var.substring(0, index);
				value = var.substring(index + 1);
			} else if (index == 0) {
				continue;
			}
			System.setProperty(name, value);
		}
	}

	public static void init() throws FileNotFoundException {
		init(new String[0]);
	}

	/**
	 * A failure while leaving the cluster is ignored before the process exits with status 0.
	 */
	public static void exit() {
		try {
			Web.exitCluster();
		} catch (Exception e) {
			// Ignore
		}
		System.exit(0);
	}

	@Override
	public synchronized void sendMessage(ByteBuffer msg) throws IOException {
		ByteArrayOutputStream intBuffer = new ByteArrayOutputStream();
		DataOutputStream intStream = new DataOutputStream(intBuffer);
		intStream.writeInt(Integer.reverseBytes(msg.remaining()));

		byte[] intBytes = intBuffer.toByteArray();

		try {
			output.write(intBytes);
			output.write(msg.array(), msg.position(), msg.remaining());
			output.flush();
		} catch (Throwable e) {
			handler.handleError(e);
		}
	}

	@Override
	public boolean isConnectionOpen() {
		// Reports the pipe as open unconditionally, so the handler's open checks never skip a
		// send.
		return true;
	}

	@Override
	public void closeConnection() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void run() {
		while (true) {
			byte[] bytes = new byte[4];
			try {
				readFully(bytes);
				DataInputStream intReader = new DataInputStream(
						new ByteArrayInputStream(bytes));
				int size = Integer.reverseBytes(intReader.readInt());
				bytes = new byte[size];
				readFully(bytes);
				handler.handleMessage(bytes);
			} catch (EOFException e) {
				// The other side closed the pipe.
				return;
			} catch (Throwable e) {
				handler.handleError(e);
			}
		}
	}

	private void readFully(byte[] buffer) throws IOException {
		new DataInputStream(input).readFully(buffer);
	}
}
