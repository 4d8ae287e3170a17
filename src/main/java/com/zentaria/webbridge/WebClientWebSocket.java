/*
 * Implements the /webclientsocket endpoint for web clients. Each socket instance gets its own
 * queueId. On open it creates a web client queue under that id, registers the session with the
 * shared connection handler, and hands that handler's sendMessage method to Web, so queued output
 * reaches the browser. Binary frames go to Web.handleWebClientEvent, and text frames are only
 * checked for debug messages. On close the queue and session are removed, and when none remain
 * Web.closeSession is called.
 */
package com.zentaria.webbridge;

import com.zentaria.service.shared.IntervalScheduler;
import com.zentaria.systemutils.MessageDecoder;
import com.zentaria.systemutils.SystemUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint("/webclientsocket")
public class WebClientWebSocket {
    private static class QueueIdGenerator {
        /**
         * A counter shared by all sockets in the JVM, so every queueId is distinct; the first one
         * is 0.
         */
        private static final AtomicInteger counter = new AtomicInteger(0);
        public static int nextId() {
            return counter.getAndIncrement();
        }
    }

    private static final long PING_INTERVAL_MS = 50_000;
    private final int queueId = QueueIdGenerator.nextId();
    /**
     * One handler is shared by all sockets, so sessions from every client sit in the same maps.
     */
    private static final WebClientConnectionHandler connectionHandler = new WebClientConnectionHandler();
    /**
     * Every 50 seconds the scheduler sends a pong on this socket's session through the shared
     * handler.
     */
    private final IntervalScheduler pingScheduler = new IntervalScheduler(ServerInit.scheduler,
            () -> WebClientWebSocket.connectionHandler.sendPong(queueId), PING_INTERVAL_MS, TimeUnit.MILLISECONDS);

    @OnOpen
    public void onOpen(Session session, EndpointConfig config) {
        WebUtil.simpleLog("WebClientWebSocket (id " + session.getId() + ", queueId " + queueId
                + ") was opened at URI: " + session.getRequestURI());
        try {
            if (SystemUtil.isRWT()) {
                Web.initWebClientRendering();
            }

            // The queue is created before the session is added, so the queueId exists in Web
            // before any message can be sent to it.
            Web.createWebClientQueue(queueId);
            // The callback touches the ping scheduler after each successful send to this queue.
            WebClientWebSocket.connectionHandler.addSession(queueId, session, () -> pingScheduler.touch());
            pingScheduler.start();
            // Registered on each open. Any failure here is caught and logged by the catch below,
            // and the socket stays open.
            registerMessageSender(WebClientWebSocket.connectionHandler);
        } catch (Exception e) {
            WebUtil.simpleLog("Internal error when creating web client queue", e);
        }
    }

    @OnClose
    public void onClose(Session session, CloseReason closeReason) {
        WebUtil.simpleLog("WebClientWebSocket (id " + session.getId() + ", queueId " + queueId + ") was closed with reason "
                + closeReason.toString() + ".");
        try {
            Web.destroyWebClientQueue(queueId);
        } catch (Exception e) {
            WebUtil.simpleLog("Internal error when destroying web client queue", e);
        }

        pingScheduler.stop();
        // After the last session is removed, Web.closeSession("") runs; exceptions from it are
        // ignored.
        WebClientWebSocket.connectionHandler.removeSession(queueId);
        if (WebClientWebSocket.connectionHandler.sessionCount() == 0) {
            try {
                Web.closeSession("");
            } catch (Exception e) {
                // Nothing can or needs to be done
            }
        }
    }

    @OnError
    public void onError(Session session, Throwable t) {
        WebUtil.simpleLog("WebClientWebSocket (id " + session.getId() + ", queueId " + queueId + ") was notified of an error:", t);
    }

    @OnMessage
    public void onBinaryMessage(ByteBuffer message) {
        try {
            // Passes the buffer's backing array and its position and limit. A buffer with no
            // accessible array throws, and that is logged by the catch.
            Web.handleWebClientEvent(queueId, message.array(), message.position(), message.limit());
            pingScheduler.touch();
        } catch (Exception e) {
            WebUtil.simpleLog("Internal error when handling binary message", e);
        }
    }

    @OnMessage
    public void onTextMessage(String message) throws IOException {
        // Only messages whose commandType is the string "debugMsg" are printed. The timestamp is
        // in seconds with three decimals, so 12345 ms prints as 12.345.
        Map<String, Object> messageDecoded = MessageDecoder.decode(message);
        Object commandType = messageDecoded.get("commandType");
        if (commandType instanceof String && "debugMsg".equals(commandType)) {
            System.out.printf("%.3f JavaScript message: %s\n", System.currentTimeMillis() * 0.001,
                    messageDecoded.get("message"));
        }
    }

    private void registerMessageSender(WebClientConnectionHandler connectionHandler) throws IllegalStateException {
        try {
            Method sendMessageMethod = null;
            // Keeps the last public method named sendMessage on the handler's runtime class.
            // WebClientConnectionHandler declares one, sendMessage(int, byte[], int, boolean).
            for (Method m : connectionHandler.getClass().getMethods()) {
                if ("sendMessage".equals(m.getName())) {
                    sendMessageMethod = m;
                }
            }

            if (sendMessageMethod == null) {
                throw new RuntimeException(
                        "Failed to add message sender. Could not find sendMessage method.");
            } else {
                if (!sendMessageMethod.isAccessible()) {
                    sendMessageMethod.setAccessible(true);
                }

                Web.setWebClientSendMessage(sendMessageMethod, connectionHandler);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to add message sender", e);
        }
    }
}
