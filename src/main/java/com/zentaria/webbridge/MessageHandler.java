/*
 * Decodes client messages whose first little-endian int selects the action, calls Web for that
 * action, and encodes replies as little-endian frames handed to an IMessageSender. Each handler
 * owns one session: MSG_INIT_SESSION stores the id Web returns and passes Web reflective handles
 * to sendCommand, sendCheckAlive and the renderer senders. Commands run inline or on a shared
 * pool, so sends can come from several threads. A static registry maps session ids to handlers, so
 * close and destroy can shut the owning connection.
 */
package com.zentaria.webbridge;

import com.zentaria.service.shared.ExecutorsUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class MessageHandler {

	/**
	 * Interface for sending messages to the client.
	 */
	public interface IMessageSender {

		// Sends a data message.
		void sendMessage(ByteBuffer msg) throws IOException;

		// Return true if the connection (socket or pipe) is still open.
		boolean isConnectionOpen();

		// Close the connection (socket or pipe). Used for closing the
		// connection when the session is closed.
		void closeConnection();
	}

	/**
	 * A single cached pool serves every handler; shutdownExecutor interrupts the tasks of all of
	 * them.
	 */
	private static final ExecutorService executor = ExecutorsUtil
			.newCachedThreadPool("MessageHandler.executor", false);

	private final IMessageSender sender;
	private final boolean singleProcess;
	/**
	 * Null until session init succeeds, so messages handled before then pass null to Web. Set on
	 * the reader thread and read by pool tasks.
	 */
	private String sessionId;
	/**
	 * The largest output payload per frame, the size asked of Web per attachment read, and the
	 * batch limit for attachment frames.
	 */
	public static final int BLOCKSIZE = 1000000;

	// Client -> Server
	private static final int MSG_INIT_SESSION = 1;
	private static final int MSG_RUN_COMMAND = 2;
	private static final int MSG_ATTACHMENT = 3;
	private static final int MSG_REMOVE_INPUT = 100;

	// Server -> Client
	private static final int MSG_CHUNK_BLOCK = 10; // Server -> Client
	private static final int MSG_RESULT = 11; // Server -> Client
	private static final int MSG_RESULT_ATTACHMENTS = 12; // Server -> Client
	private static final int MSG_SEND_COMMAND = 13; // Server -> Client
	private static final int MSG_SEND_COMMAND_ATTACHMENTS = 14; // Server -> Client
	private static final int MSG_INIT_FAILED = 101;
	private static final int MSG_INIT_OK = 102;

	// Renderer messages
	private static final int MSG_RENDERER_EVENT = 105; // Server -> Client
	private static final int MSG_RENDERER_DATA = 106; // Server -> Client

	// Blocked state requests
	private static final int MSG_IS_BLOCKED = 110;
	private static final int MSG_BLOCKED_TRUE = 111;
	private static final int MSG_BLOCKED_FALSE = 112;

	// Checks if a session is alive.
	private static final int MSG_CHECK_ALIVE = 120;
	private static final int MSG_SESSION_MISSING = 121;

	// Error results for client communication.
	private static final int MSG_ERROR_RESULT = 122; // Server -> Client
	private static final int MSG_ERROR_ATTACHMENT_RESULT = 123; // Server ->
																// Client

	// Client -> Server
	private static final int MSG_CLOSE_SESSION = 124;

	// Client -> Server
	private static final int MSG_DESTROY_SESSION = 125;

	// Client -> Server, echoed back to the client
	private static final int MSG_SHUTDOWN_ACK = 126;

	public MessageHandler(IMessageSender sender, boolean singleProcess) {
		if (null == sender)
		{
			throw new NullPointerException("Parameter sender cannot be null");
		}
		this.sender = sender;
		this.singleProcess = singleProcess;
	}

	public void ensureSessionClosed() {
		if (null != sessionId) {
			try {
				Web.closeSession(sessionId);
			} catch (Exception e) {
				handleError(e);
			}
		}
	}

	public void handleMessage(byte[] msg) throws IOException {
		try {
			Web.init();
			DataInputStream stream = new DataInputStream(
					new ByteArrayInputStream(msg));

			// A type value of 02 00 00 00 on the wire reads as 2, MSG_RUN_COMMAND.
			switch (readInt(stream)) {
			case MSG_INIT_SESSION:
				// A failure in Web's own startup is reported as MSG_INIT_FAILED without attempting
				// a session.
				Throwable initException = Web.getInitException();
				if (null != initException) {
					sendInitResult(initException);
				} else {
					try {
						initSession(stream);
						sendInitResult(null);
					} catch (Throwable e) {
						sendInitResult(e);
					}
				}
				break;

			case MSG_RUN_COMMAND:
				int wait = readInt(stream);
				final String command = readString(stream);
				Runnable runCommand = new Runnable() {
					public void run() {
						try {
							Object[] result = Web.runCommand(sessionId,
									command, singleProcess);
							// A String in the first slot means no reply is sent; otherwise that
							// slot holds the request id that sendResult expects.
							boolean ignoreOutput = result[0] instanceof String;
							// Only send the result when output is wanted.
							if (!ignoreOutput && !"IGNOREOUTPUT".equals(result[0])) {
								sendResult(result, MSG_RESULT,
										MSG_RESULT_ATTACHMENTS);
							}
						} catch (Throwable e) {
							handleError(e);
						}
					}
				};
				// A positive wait runs the command on the calling thread, so no further message is
				// handled until it finishes; otherwise the command goes to the pool.
				if (wait > 0)
				{
					runCommand.run();
				} else {
					executor.execute(runCommand);
				}
				break;

			case MSG_ATTACHMENT:
				int inputId = readInt(stream);
				int size;
				boolean isLastAttachment = false;
				boolean attachmentAdded = false;
				// Records follow inputId until a flag byte of 1. Any other flag value comes before
				// a length-prefixed name, a length and that many data bytes.
				do {
					byte fin = stream.readByte();
					isLastAttachment = (fin == 1);
					if (!isLastAttachment) {
						String name = readString(stream);
						size = readLength(stream);

						byte[] buffer = new byte[size];
						stream.read(buffer, 0, buffer.length);

						attachmentAdded = Web.storeInputAttachment(sessionId,
								inputId, name, buffer);
					}
				} while (!isLastAttachment);

				// Only the value returned for the last stored record decides whether the command
				// runs.
				if (attachmentAdded) {
					executor.execute(new Runnable() {
						public void run() {
							try {
								Object[] result = Web.runCommandWithAttachment(
										sessionId, inputId, singleProcess);
								boolean ignoreOutput = result[0] instanceof String;
								// Only send the result when output is wanted.
								if (!ignoreOutput && !"IGNOREOUTPUT".equals(result[0])) {
									sendResult(result, MSG_RESULT,
											MSG_RESULT_ATTACHMENTS);
								}
							} catch (Throwable e) {
								handleError(e);
							}
						}
					});
				}
				break;

			case MSG_REMOVE_INPUT:
				int removeInputId = readInt(stream);
				Web.removeInputObject(sessionId, removeInputId);
				break;
			case MSG_IS_BLOCKED:
				boolean result = Web.isBlocked();
				sendBlockedState(result);
				break;

			case MSG_CLOSE_SESSION:
				handleCloseSession(stream);
				break;
			case MSG_DESTROY_SESSION:
				handleDestroySession(stream);
				break;
			case MSG_CHECK_ALIVE:
				Web.isAlive(sessionId);
				break;
			case MSG_SHUTDOWN_ACK:
				sendStatus(MSG_SHUTDOWN_ACK);
				break;
			default:
				throw new IllegalArgumentException("Unknown message type.");
			}
		} catch (Throwable e) {
			// Errors here carry no request id, so they are only logged.
			handleError(e);
		}
	}

	/**
	 * getMethod finds only public methods, so the four callbacks must stay public with these
	 * signatures, or init fails with NoSuchMethodException and MSG_INIT_FAILED is sent.
	 * Registration comes after the assignment because the registry keys on sessionId.
	 */
	private void initSession(DataInputStream stream) throws Exception {
		String product = readString(stream);
		String tag = readString(stream);

		Class<?> clazz = getClass();
		Method send = clazz.getMethod("sendCommand", int.class, String.class,
				int.class);
		Method alive = clazz.getMethod("sendCheckAlive");
		Method sendRendererEventType = clazz.getMethod("sendRendererEventType",
				int.class, byte[].class);
		Method sendRendererDataBlock = clazz.getMethod("sendRendererDataBlock",
				byte[].class);
		sessionId = Web.initSession(this, send, alive, sendRendererEventType,
				sendRendererDataBlock, product, tag);
		MessageHandlerCollection.INSTANCE.register(this);
		// This is a JVM-wide property, so the handler that initialized last sets it for all of
		// them.
		System.setProperty("cs.singleprocess", singleProcess ? "on" : "off");
	}

	private void handleCloseSession(DataInputStream stream) throws Exception {
		String id = readString(stream);
		closeSession(id);
	}

	private void handleDestroySession(DataInputStream stream) throws Exception {
		String id = readString(stream);
		Web.destroySession(id);
		closeSession(id);
	}

	/**
	 * Static because the id may belong to another handler; that handler's connection is the one
	 * closed, if the registry holds it.
	 */
	private static void closeSession(String id) throws Exception {
		Web.closeSessionNow(id);
		MessageHandlerCollection.INSTANCE.find(id).ifPresent(
				i -> i.sender.closeConnection());
	}

	/**
	 * Returns false only when the connection is closed; a failed send is logged and still returns
	 * true.
	 */
	public boolean sendCommand(int requestId, String command, int wait) {
		if (!sender.isConnectionOpen()) {
			return false;
		}
		try {
			// sendResult reads this array as request id, output, attachment count and wait flag,
			// so wait fills the attachment-count field of the frame.
			Object[] result = new Object[] { requestId, command, wait, false };
			sendResult(result, MSG_SEND_COMMAND, MSG_SEND_COMMAND_ATTACHMENTS);
		} catch (Throwable e) {
			handleError(e);
		}
		return true;
	}

	public boolean sendCheckAlive() {
		if (!sender.isConnectionOpen()) {
			return false;
		}
		sendStatus(MSG_CHECK_ALIVE);
		return true;
	}

	/**
	 * The frame is type 105, eventType, data length, then the data. The extra 1000 bytes cover the
	 * 12-byte header, so the writes never grow the buffer. Failures after the connection has
	 * closed get only a brief log line.
	 */
	public void sendRendererEventType(int eventType, byte[] eventData) {
		try {
			int headerBytes = 1000;
			ByteBuffer buffer = ByteBuffer.allocate(eventData.length
					+ headerBytes);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			writeInt(buffer, MSG_RENDERER_EVENT);
			writeInt(buffer, eventType);
			writeInt(buffer, eventData.length);
			writeByteArray(buffer, eventData);
			flushBuffer(buffer);
		} catch (Throwable e) {
			if (sender.isConnectionOpen()) {
				handleError(e);
			} else {
				WebUtil.simpleLog("Failed to send renderer event of type "
						+ eventType + ". Connection was closed.");
			}
		}
	}

	public void sendRendererDataBlock(byte[] dataBlock) {
		try {
			int headerBytes = 1000;
			ByteBuffer buffer = ByteBuffer.allocate(dataBlock.length
					+ headerBytes);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			writeInt(buffer, MSG_RENDERER_DATA);
			writeInt(buffer, dataBlock.length);
			writeByteArray(buffer, dataBlock);
			flushBuffer(buffer);
		} catch (Throwable e) {
			if (sender.isConnectionOpen()) {
				handleError(e);
			} else {
				WebUtil.simpleLog("Failed to send renderer data block. "
						+ "Connection was closed.");
			}
		}
	}

	private void sendSessionMissing() {
		sendStatus(MSG_SESSION_MISSING);
	}

	/**
	 * Throws when the connection is closed rather than dropping the code; sendCheckAlive checks
	 * first so that it can return false instead.
	 */
	private void sendStatus(int statusCode) {
		if (!sender.isConnectionOpen()) {
			throw new IllegalStateException("Connection lost to client.");
		}
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		try {
			writeInt(buffer, statusCode);
			flushBuffer(buffer);
		} catch (Throwable e) {
			handleError(e);
		}
	}

	/**
	 * The frame is the error type, the request id, then the length-prefixed UTF-8 message, empty
	 * when null. One level of InvocationTargetException is unwrapped so that the cause's message
	 * is sent.
	 */
	private void sendError(Throwable e, boolean result, int requestId)
			throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(BLOCKSIZE);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		writeInt(buffer, result ? MSG_ERROR_RESULT
				: MSG_ERROR_ATTACHMENT_RESULT);
		writeInt(buffer, requestId);
		if (e instanceof InvocationTargetException) {
			e = ((InvocationTargetException) e).getTargetException();
		}
		writeString(buffer, (null != e.getMessage()) ? e.getMessage() : "");
		flushBuffer(buffer);
	}

	/**
	 * Output goes out as zero or more MSG_CHUNK_BLOCK frames and then a final messageType frame
	 * holding the request id, the attachment count and the rest of the output. The attachments
	 * follow in batched messageBlockType frames.
	 */
	private void sendResult(Object[] result, int messageType,
			int messageBlockType) throws Exception {
		int reqId = (Integer) result[0];
		String output = (String) result[1];
		int attachments = 0;
		if (result.length > 2) {
			attachments = (Integer) result[2];
		}
		// wait stays true unless there are attachments, in which case index 3 must hold a Boolean.
		boolean wait = true;
		if (attachments > 0) {
			wait = (Boolean) result[3];
		}
		try {
			ByteBuffer buffer = ByteBuffer.allocate(BLOCKSIZE + 1000);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			byte[] outputData = toUtf8Bytes(output);
			int pos = 0;
			// With 2,500,000 output bytes, two full chunks go out and the final frame carries the
			// last 500,000. Exactly 1,000,000 bytes go entirely into the final frame.
			if (outputData.length > BLOCKSIZE) {
				// Send the leading part of the output in full-size blocks
				for (; outputData.length - pos > BLOCKSIZE; pos += BLOCKSIZE) {
					buffer = writeInt(buffer, MSG_CHUNK_BLOCK);
					buffer = writeInt(buffer, reqId);
					buffer = writeBytesRange(buffer, outputData, pos, BLOCKSIZE);
					flushBuffer(buffer);
				}
			}
			buffer = writeInt(buffer, messageType);
			buffer = writeInt(buffer, reqId);
			buffer = writeInt(buffer, attachments);
			buffer = writeBytesRange(buffer, outputData, pos, outputData.length - pos);
			flushBuffer(buffer);

			// Each attachment index is read from Web in blocks until Web returns an empty one.
			// Every block, the empty end marker included, is written as its id, its length and its
			// bytes.
			if (attachments > 0) {
				buffer = writeInt(buffer, messageBlockType);
				buffer = writeInt(buffer, reqId);
				int posAttHeader = buffer.position();
				for (int i = 0; i < attachments; i++) {
					byte[] dataBlock;
					do {
						Object[] attachmentData = Web.getAttachment(sessionId,
								reqId, i, BLOCKSIZE,
								MSG_RESULT_ATTACHMENTS == messageBlockType);
						dataBlock = (byte[]) attachmentData[1];
						int nDataBlockBytes = dataBlock.length;
						int bufferRestOfBytes = buffer.position()
								+ nDataBlockBytes - posAttHeader;
						// Flushes the batch first when the next block would push it past
						// BLOCKSIZE: at position 900,008 with an 8-byte header, a 200,000-byte
						// block gives 900,008 + 200,000 - 8 = 1,100,000.
						if (bufferRestOfBytes > BLOCKSIZE) {
							flushBuffer(buffer);
							buffer = writeInt(buffer, messageBlockType);
							buffer = writeInt(buffer, reqId);
						}
						buffer = writeInt(buffer, (Integer) attachmentData[0]);
						buffer = writeInt(buffer, nDataBlockBytes);
						buffer = writeByteArray(buffer, dataBlock);
					} while (dataBlock.length > 0);
				}
				// Web is unblocked before the last batch is flushed, and only for a result whose
				// sender waits.
				if (wait && MSG_RESULT_ATTACHMENTS == messageBlockType) {
					Web.unblockAfterSendingAttachments();
				}
				flushBuffer(buffer);
			}
		} catch (Throwable e) {
			// Uses MSG_ERROR_RESULT for results and MSG_ERROR_ATTACHMENT_RESULT for pushed
			// commands, then unblocks Web as the success path would.
			reportError(e, true, MSG_RESULT == messageType, reqId);
			if (wait && MSG_RESULT_ATTACHMENTS == messageBlockType) {
				Web.unblockAfterSendingAttachments();
			}
		} finally {
			// Runs on both success and failure, so Web is told the answer was handled whenever
			// attachments were announced.
			if (0 < attachments) {
				Web.answerHandled(sessionId, reqId,
						MSG_RESULT_ATTACHMENTS == messageBlockType);
			}
		}
	}

	private void sendInitResult(Throwable e) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(BLOCKSIZE);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		writeInt(buffer, (e == null) ? MSG_INIT_OK : MSG_INIT_FAILED);
		if (null != e) {
			WebUtil.simpleLog("Fatal initialization error", e);
			writeString(buffer,
					(e.getMessage() != null) ? e.getMessage() : "");
		}
		flushBuffer(buffer);
	}

	private void sendBlockedState(boolean result) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		writeInt(buffer, result ? MSG_BLOCKED_TRUE : MSG_BLOCKED_FALSE);
		flushBuffer(buffer);
	}

	/**
	 * flip limits the frame to the written bytes for the sender, and clear then lets the caller
	 * reuse the buffer for the next frame.
	 */
	private void flushBuffer(ByteBuffer buffer) throws IOException {
		buffer.flip();
		sender.sendMessage(buffer);
		buffer.clear();
	}

	/**
	 * Wire ints are little-endian while DataInputStream reads big-endian, hence the byte reversal.
	 */
	private int readInt(DataInputStream stream) throws IOException {
		return Integer.reverseBytes(stream.readInt());
	}

	/**
	 * available() on this in-memory stream gives the unread byte count, so a length can never
	 * exceed what the message still holds.
	 */
	private int readLength(DataInputStream stream) throws IOException {
		int length = readInt(stream);
		if (length < 0 || length > stream.available()) {
			throw new IOException("Invalid length in message: " + length);
		}
		return length;
	}

	private String readString(DataInputStream stream) throws IOException {
		int length = readLength(stream);

		byte[] buffer = new byte[length];
		stream.read(buffer, 0, length);

		return new String(buffer, Charset.forName("UTF8"));
	}

	private ByteBuffer writeString(ByteBuffer buffer, String string)
			throws IOException {
		byte[] bytes = toUtf8Bytes(string);

		return writeBytesRange(buffer, bytes, 0, bytes.length);
	}

	private byte[] toUtf8Bytes(String string) {
		return string.getBytes(Charset.forName("UTF8"));
	}

	/**
	 * Writes the int length and then the bytes. Callers must keep the returned buffer, which
	 * replaces the old one whenever it had to grow.
	 */
	private ByteBuffer writeBytesRange(ByteBuffer buffer, byte[] bytes,
			int start, int length) throws IOException {
		buffer = writeInt(buffer, length);
		buffer = ensureCapacity(buffer, length);
		buffer.put(bytes, start, length);

		return buffer;
	}

	private ByteBuffer writeInt(ByteBuffer buffer, int value) throws IOException {
		buffer = ensureCapacity(buffer, 4);
		buffer.putInt(value);

		return buffer;
	}

	private ByteBuffer writeByteArray(ByteBuffer buffer, byte[] array) {
		buffer = ensureCapacity(buffer, array.length);
		buffer.put(array);

		return buffer;
	}

	/**
	 * Grows to capacity + needed + 1000 and copies the bytes written so far, so a full 4-byte
	 * buffer needing 4 more becomes 1008 bytes at position 4. The new buffer is set to
	 * little-endian because allocate defaults to big-endian.
	 */
	private ByteBuffer ensureCapacity(ByteBuffer buffer, int bytesToAdd) {
		// New capacity needed
		int sizeInc = 1000;
		if (buffer.capacity() - buffer.position() < bytesToAdd) {
			ByteBuffer largerBuffer = ByteBuffer.allocate(buffer.capacity()
					+ bytesToAdd + sizeInc);
			largerBuffer.order(ByteOrder.LITTLE_ENDIAN);
			largerBuffer.put(buffer.array(), 0, buffer.position());
			return largerBuffer;

		}
		return buffer;
	}

	synchronized void handleError(Throwable e) {
		reportError(e, false, false, 0);
	}

	/**
	 * A MissingSessionException wrapped in InvocationTargetException, matched by simple class
	 * name, gets MSG_SESSION_MISSING and is not logged. Otherwise the client may get an error
	 * frame, and a failure to send it is ignored so that the log still happens.
	 */
	synchronized void reportError(Throwable e, boolean tryToNotifyClient,
			boolean sendResultBlock, int requestId) {
		if (e instanceof InvocationTargetException) {
			Throwable rootException = ((InvocationTargetException) e)
					.getTargetException();
			if (rootException != null
					&& "MissingSessionException".equals(rootException
							.getClass().getSimpleName())) {
				sendSessionMissing();
				return;
			}
		}
		if (tryToNotifyClient) {
			try {
				sendError(e, sendResultBlock, requestId);
			} catch (Throwable e2) {
				// Ignore
			}
		}
		WebUtil.simpleLog("Fatal error in message handler", e);
	}

	/**
	 * Interrupts running commands and rejects new ones for every handler in the process.
	 */
	static void shutdownExecutor() {
		executor.shutdownNow();
	}

	enum MessageHandlerCollection {
		INSTANCE;
		private final Map<String, MessageHandler> messageHandlers = new ConcurrentHashMap<>();

		void register(MessageHandler messageHandler) {
			// A second handler with the same id replaces the first.
			messageHandlers.put(messageHandler.sessionId, messageHandler);
		}

		Optional<MessageHandler> find(String id) {
			return Optional.ofNullable(messageHandlers.get(id));
		}

		void unregister(MessageHandler messageHandler) {
			// ConcurrentHashMap rejects null keys, so a handler without a session is skipped.
			if (messageHandler.sessionId != null) {
				messageHandlers.remove(messageHandler.sessionId);
			}
		}
	}
}
