/*
 * Serves the /websocket endpoint by pairing each open Session with a MessageHandler through a
 * SessionMessageSender. On open it also starts a keep-alive IntervalScheduler on
 * ServerInit.scheduler, given the empty-pong task and a 50000 ms interval. Incoming binary frames
 * go to the handler, and both received frames and sent messages call touch on that scheduler. On
 * close the scheduler is stopped, the handler closes its session and it is unregistered from
 * MessageHandlerCollection.
 */
package com.zentaria.webbridge;

import com.zentaria.service.shared.IntervalScheduler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint("/websocket")
public class WebBridgeWebSocket {
    
    private static final long idleTimeoutMillis = 50000L;
    
    private IntervalScheduler keepAliveScheduler = null;
    private MessageHandler messageHandler = null;
    
    @OnOpen
    public void onOpen(Session session, EndpointConfig config) {
        WebUtil.simpleLog("WebBridgeWebSocket (id " + session.getId() + ") was opened at URI: " + session.getRequestURI());
        // A second onOpen on the same instance would replace a live handler, so it is refused.
        if (this.messageHandler != null) {
            throw new IllegalStateException("onOpen was unexpectedly called twice for the same WebBridgeWebSocket endpoint instance (id " + session.getId() + ")");
        }
        // The lambda reads keepAliveScheduler when it runs, not now, so it sees the field assigned
        // two lines later.
        SessionMessageSender messageSender = new SessionMessageSender(session, () -> this.keepAliveScheduler.touch());
        this.messageHandler = new MessageHandler(messageSender, false);
        this.keepAliveScheduler = new IntervalScheduler(ServerInit.scheduler, () -> messageSender.sendPong(), idleTimeoutMillis, TimeUnit.MILLISECONDS);
        this.keepAliveScheduler.start();
    }
    
    @OnClose
    public void onClose(Session session, CloseReason reason) {
        WebUtil.simpleLog("WebBridgeWebSocket (id " + session.getId() + ") was closed with reason " + reason.toString() + ".");
        // The null checks cover a close that arrives without a completed onOpen.
        if (this.keepAliveScheduler != null) {
            this.keepAliveScheduler.stop();
        }
        if (this.messageHandler != null) {
            this.messageHandler.ensureSessionClosed();
            MessageHandler.MessageHandlerCollection.INSTANCE.unregister(this.messageHandler);
            this.messageHandler = null;
        }
    }
    
    @OnError
    public void onError(Session session, Throwable thr) {
        WebUtil.simpleLog("WebBridgeWebSocket (id " + session.getId() + ") was notified of an error:", thr);
    }

    @OnMessage
    public void onTextMessage(String text) throws IOException {
      // Text messages are ignored.
    }

    @OnMessage
    public void onBinaryMessage(ByteBuffer buf) throws IOException {
        // Copy the message into a byte array of its own.
        byte[] b = new byte[buf.limit()];
        // Copies from the backing array starting at position; for position 0 and limit 10 that is
        // bytes 0 to 9.
        System.arraycopy(buf.array(), buf.position(), b, 0, b.length);
        this.messageHandler.handleMessage(b);
        this.keepAliveScheduler.touch();
    }

    
    private class SessionMessageSender implements MessageHandler.IMessageSender {
        
        private final Session session;
        private final Runnable touchCallback;
        
        public SessionMessageSender(Session sess, Runnable touchCallback) {
            this.session = sess;
            this.touchCallback = touchCallback;
        }
        
        @Override
        public synchronized void sendMessage(ByteBuffer data) throws IOException {
            this.session.getBasicRemote().sendBinary(data);
            touchCallback.run();
        }
        
        synchronized void sendPong() {
            try {
                // A failed pong is logged rather than thrown.
                this.session.getBasicRemote().sendPong(ByteBuffer.wrap(new byte[0]));
            } catch (IllegalStateException | IOException ex) {
                WebUtil.simpleLog("Sending pong failed", ex);
            }
        }
        @Override
        public boolean isConnectionOpen() {
            return this.session.isOpen();
        }
        
        @Override
        public void closeConnection() {
            if (this.session.isOpen()) {
                // The isOpen check and the close are not atomic, so close failures are logged
                // instead of passed on.
                try {
                    this.session.close();
                } catch (IOException | IllegalStateException ex) {
                    WebUtil.simpleLog("Failed to close connection. The connection may have already been closed by the client.", ex);
                }
            }
        }
    }
    
}
