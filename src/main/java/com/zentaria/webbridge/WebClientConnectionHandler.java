package com.zentaria.webbridge;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.websocket.Session;

public class WebClientConnectionHandler {
    /**
     * Both maps are keyed by queueId and guarded by the sessions lock, so a session and its send
     * callback are always added and removed together.
     */
    private final Map<Integer, Session> sessions = new HashMap<>();
    private final Map<Integer, Runnable> onSendCallbacks = new HashMap<>();

    Session removeSession(int queueId) {
        synchronized (sessions) {
            onSendCallbacks.remove(queueId);
            return sessions.remove(queueId);
        }
    }

    /**
     * A queueId can hold only one session; adding a second throws and leaves the first in place.
     */
    void addSession(int queueId, Session session, Runnable onSend) {
        synchronized (sessions) {
            if (sessions.containsKey(queueId)) {
                throw new IllegalStateException("Tried to add a connection handler for an already existing queueId "
                + "(new session id " + session.getId() + ", old session id "
                        + sessions.get(queueId).getId() + ", queueId " + queueId + ")");
            }

            sessions.put(queueId, session);
            onSendCallbacks.put(queueId, onSend);
        }
    }

    int sessionCount() {
        synchronized (sessions) {
            return sessions.size();
        }
    }

    /**
     * Sends the first length bytes of bytes as a binary frame, or as one part of a message when
     * lastMessage is false, then runs the queue's callback. It returns false if the queueId has no
     * session or the send throws. The send happens while the lock is held, so sends to all queues
     * run one at a time.
     */
    public boolean sendMessage(int queueId, byte[] bytes, int length, boolean lastMessage) {
        synchronized (sessions) {
            Session s = sessions.get(queueId);
            Runnable onSend = onSendCallbacks.get(queueId);

            if (s != null) {
                try {
                    s.getBasicRemote().sendBinary(ByteBuffer.wrap(bytes, 0, length), lastMessage);
                    if (onSend != null)
                        onSend.run();

                    return true;
                } catch (IllegalStateException | IOException e) {
                    WebUtil.simpleLog("Sending message failed", e);
                }
            }

            return false;
        }
    }

    /**
     * Sends an empty pong on the queue's session. It returns false when the queueId has no session
     * or the send fails.
     */
    public boolean sendPong(int queueId) {
        synchronized (sessions) {
            Session s = sessions.get(queueId);

            if (s != null) {
                try {
                    s.getBasicRemote().sendPong(ByteBuffer.wrap(new byte[] {}));
                    return true;
                } catch (IllegalStateException | IOException e) {
                    WebUtil.simpleLog("Sending pong failed", e);
                }
            }

            return false;
        }
    }
}
