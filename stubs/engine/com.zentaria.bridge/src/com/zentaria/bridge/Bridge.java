/*
 * Engine stand-in (com.zentaria.bridge): the static API the webbridge calls through Web. Plain, and
 * computed from its input: sessions and input attachments are kept in memory; a command's output
 * is its text ("repeat N TEXT" gives TEXT N times; "checkAlive" first asks the client whether it is
 * alive, "render TYPE TEXT" first sends TEXT as a renderer event of TYPE and as a data block); an input's attachments come back as the
 * result's attachments, in blocks of at most maxSize and then an empty block. Each call prints a
 * line "Bridge: ..." on standard output.
 */
package com.zentaria.bridge;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Bridge {
    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private static volatile boolean blocked;

    private static class Session {
        final Object connection;
        final Method sendCommand;
        final Method sendCheckAlive;
        final Method sendRendererEventType;
        final Method sendRendererDataBlock;
        final AtomicInteger requests = new AtomicInteger();
        final Map<Integer, Map<String, byte[]>> inputs = new ConcurrentHashMap<>();

        Session(Object connection, Method sendCommand, Method sendCheckAlive, Method sendRendererEventType,
                Method sendRendererDataBlock) {
            this.connection = connection;
            this.sendCommand = sendCommand;
            this.sendCheckAlive = sendCheckAlive;
            this.sendRendererEventType = sendRendererEventType;
            this.sendRendererDataBlock = sendRendererDataBlock;
        }
    }

    private static void print(String line) {
        System.out.println("Bridge: " + line);
    }

    private static Session session(String sessionId) throws MissingSessionException {
        Session session = sessionId == null ? null : sessions.get(sessionId);
        if (session == null) {
            throw new MissingSessionException(sessionId);
        }
        return session;
    }

    public static void init(boolean singleProcess) throws Exception {
        ZentariaMonitor.register();
        print("init");
    }

    public static void initWebServer() throws Exception {
        ZentariaMonitor.register();
        print("initWebServer");
    }

    public static void startWebTest(String driver, String url) {
        print("startWebTest " + driver + " " + url);
    }

    public static String initSession(Object connection, Method sendCommand, Method sendCheckAlive,
            Method sendRendererEventType, Method sendRendererDataBlock, String product, String tag) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, new Session(connection, sendCommand, sendCheckAlive, sendRendererEventType, sendRendererDataBlock));
        print("initSession " + id + " " + product + " " + tag);
        return id;
    }

    public static Object[] runCommand(String sessionId, String command, boolean assertOnError) throws Exception {
        Session session = session(sessionId);
        touch();
        String output = command;
        String[] parts = command.split(" ", 3);
        if (parts[0].equals("repeat")) {
            output = parts[2].repeat(Integer.parseInt(parts[1]));
        } else if (parts[0].equals("checkAlive")) {
            session.sendCheckAlive.invoke(session.connection);
        } else if (parts[0].equals("render")) {
            byte[] data = parts[2].getBytes(StandardCharsets.UTF_8);
            session.sendRendererEventType.invoke(session.connection, Integer.parseInt(parts[1]), data);
            session.sendRendererDataBlock.invoke(session.connection, data);
        }
        return new Object[] { session.requests.incrementAndGet(), output };
    }

    public static boolean storeInputAttachment(String sessionId, int inputId, String name, byte[] data) throws Exception {
        session(sessionId).inputs.computeIfAbsent(inputId, id -> new LinkedHashMap<>()).put(name, data);
        return true;
    }

    public static Object[] runCommandWithAttachment(String sessionId, int inputId, boolean assertOnError) throws Exception {
        Map<String, byte[]> input = session(sessionId).inputs.get(inputId);
        if (input == null) {
            throw new IllegalArgumentException("No input " + inputId);
        }
        touch();
        blocked = true;
        return new Object[] { inputId, String.join(",", input.keySet()), input.size(), true };
    }

    public static void removeInputObject(String sessionId, int inputId) throws Exception {
        session(sessionId).inputs.remove(inputId);
        print("removeInputObject " + inputId);
    }

    /**
     * The next block of the attachment with the index client of the answer to request id: at most
     * maxSize bytes, or an empty block once all was handed out.
     */
    public static Object[] getAttachment(String sessionId, int id, int client, int maxSize, boolean assertOnError)
            throws Exception {
        Map<String, byte[]> input = session(sessionId).inputs.get(id);
        String name = input.keySet().toArray(new String[0])[client];
        byte[] rest = input.get(name);
        byte[] block = Arrays.copyOf(rest, Math.min(maxSize, rest.length));
        input.put(name, Arrays.copyOfRange(rest, block.length, rest.length));
        return new Object[] { client, block };
    }

    public static void unblockAfterSendingAttachments() {
        blocked = false;
    }

    public static void answerHandled(String sessionId, int id, boolean handled) throws Exception {
        session(sessionId).inputs.remove(id);
        print("answerHandled " + id + " " + handled);
    }

    public static boolean isBlocked() {
        return blocked;
    }

    public static boolean hasAnySessions() {
        return !sessions.isEmpty();
    }

    public static void closeSession(String sessionId, boolean wait) {
        Session session = sessions.remove(sessionId);
        print("closeSession " + sessionId);
        ZentariaMonitor monitor = ZentariaMonitor.get();
        if (session != null && monitor != null) {
            monitor.sendReset(sessionId);
        }
    }

    public static void exitCluster() {
        print("exitCluster");
    }

    public static void exitServer(boolean restart, boolean force) {
        print("exitServer");
    }

    /**
     * Tells every session that the application shuts down: the message goes to the client as a
     * command.
     */
    public static void onShutdown(String message) throws Exception {
        for (Session session : sessions.values()) {
            session.sendCommand.invoke(session.connection, session.requests.incrementAndGet(), message, 0);
        }
        print("onShutdown " + message);
    }

    public static void onDisconnect(String sessionId) {
        sessions.remove(sessionId);
        print("onDisconnect " + sessionId);
    }

    public static void isAlive(String sessionId) throws MissingSessionException {
        session(sessionId);
    }

    public static void setUserMode(String mode) {
        print("setUserMode " + mode);
    }

    public static void setLicenseUsername(String username) {
        print("setLicenseUsername " + username);
    }

    private static void touch() {
        ZentariaMonitor monitor = ZentariaMonitor.get();
        if (monitor != null) {
            monitor.touch();
        }
    }
}
