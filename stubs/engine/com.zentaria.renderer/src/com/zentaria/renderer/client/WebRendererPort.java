/*
 * Engine stand-in (com.zentaria.renderer): the renderer's port to the browser. Each event's bytes
 * go back on their queue, through the sender it was given, from a message pumper thread.
 */
package com.zentaria.renderer.client;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebRendererPort {
    private static final WebRendererPort instance = new WebRendererPort();
    private final Set<Integer> queues = ConcurrentHashMap.newKeySet();
    private final ExecutorService pumper = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "WebRendererPort.pumper");
        thread.setDaemon(true);
        return thread;
    });
    private volatile Method sendMessage;
    private volatile Object port;

    public static WebRendererPort getInstance() {
        return instance;
    }

    public void setMessageSender(Method sendMessage, Object port) {
        this.sendMessage = sendMessage;
        this.port = port;
    }

    public void createQueue(int queueId) {
        queues.add(queueId);
    }

    public void destroyQueue(int queueId) {
        queues.remove(queueId);
    }

    public void handleEvent(int queueId, byte[] bytes, int position, int limit) {
        if (!queues.contains(queueId)) {
            throw new IllegalArgumentException("No queue " + queueId);
        }
        byte[] event = Arrays.copyOfRange(bytes, position, limit);
        pumper.execute(() -> {
            try {
                sendMessage.invoke(port, queueId, event, event.length, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void stopMessagePumper() {
        pumper.shutdownNow();
    }
}
