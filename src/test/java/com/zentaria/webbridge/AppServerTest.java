/*
 * Runs the application server in a child JVM against a WebSocket server in the test that plays the
 * service manager. It then checks what the server reports to the manager, how it carries out its
 * commands and how it ends when the manager closes the connection. main is the child's entry
 * point: it starts the embedded server through TestServer with its arguments as properties and
 * prints the HTTP port, which startServer reads back from the child's output. The manager queues
 * each binary message it gets and sends commands as type 5 frames with a JSON body.
 */
package com.zentaria.webbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.catalina.startup.Tomcat;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The application server under a service manager; the server runs in a JVM of its own, since stopping ends it. */
class AppServerTest {
    private Manager manager;
    private Process server;
    private final StringBuffer output = new StringBuffer();
    /**
     * A fresh file per run, which the child gets as cs.logfile and the first test reads back.
     */
    private final Path log = Path.of("target/test-appserver-" + System.nanoTime() + ".log").toAbsolutePath();

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = TestServer.start(args);
        System.out.println("PORT " + tomcat.getConnector().getLocalPort());
    }

    /**
     * connection holds the last opened connection; it is volatile because the library's thread
     * sets it and the test thread uses it.
     */
    static class Manager extends WebSocketServer {
        final BlockingQueue<ByteBuffer> received = new LinkedBlockingQueue<>();
        volatile WebSocket connection;

        Manager(int port) {
            super(new InetSocketAddress("localhost", port));
        }

        public void onOpen(WebSocket conn, ClientHandshake handshake) { connection = conn; }
        public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
        public void onMessage(WebSocket conn, String message) { }
        public void onMessage(WebSocket conn, ByteBuffer message) { received.add(message); }
        public void onError(WebSocket conn, Exception ex) { }
        public void onStart() { }

        /** The next message of the type, as its JSON text. */
        String next(int type) throws InterruptedException {
            // Messages of other types are taken off the queue and dropped, so a later call can no
            // longer see them; the assertion fails after 30 s without a message.
            while (true) {
                ByteBuffer message = received.poll(30, TimeUnit.SECONDS);
                assertTrue(message != null, "no message of type " + type);
                if (message.getInt() == type) {
                    return StandardCharsets.UTF_8.decode(message).toString();
                }
            }
        }

        void command(String command, String argument) {
            // The argument goes into the JSON without escaping, so it must hold no quote or
            // backslash.
            byte[] text = ("{\"command\":\"" + command + "\",\"argument\":\"" + argument + "\"}").getBytes(StandardCharsets.UTF_8);
            connection.send(ByteBuffer.allocate(4 + text.length).putInt(5).put(text).array());
        }
    }

    /** Starts the manager on the port (0: a free one; 80: the URI names no port) and the server. */
    private int startServer(int managerPort, String... jvmProperties) throws Exception {
        manager = new Manager(managerPort);
        manager.start();
        // With port 0 the real port is known only once the server thread has bound, so this waits
        // for it.
        while (manager.getPort() == 0) {
            Thread.sleep(50);
        }
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(jvmProperties));
        command.addAll(List.of("-Dcs.applicationserver=on", "-Dcs.serverid=app1", "-Dcs.user=ann",
                "-Dcs.primaryserveruri=ws://127.0.0.2,localhost" + (managerPort == 80 ? "" : ":" + manager.getPort()), AppServerTest.class.getName(), "cs.logfile=" + log));
        server = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Reading on its own thread keeps the child from blocking on a full pipe; output is a
        // StringBuffer since this thread writes it while the test reads it.
        new Thread(() -> lines.lines().forEach(line -> output.append(line).append('\n'))).start();
        TestServer.eventually(() -> output.indexOf("PORT ") >= 0, "server started: " + output);
        Matcher port = Pattern.compile("PORT (\\d+)").matcher(output);
        port.find();
        return Integer.parseInt(port.group(1));
    }

    @AfterEach
    void stop() throws Exception {
        server.destroyForcibly();
        manager.stop();
    }

    @Test
    void reportsToTheManagerRunsItsCommandsAndNotifiesClientsWhenClosedByIt() throws Exception {
        // JMX on a free port without authentication or SSL lets the test read the child's session
        // MBean.
        int jmxPort = TestServer.freePort();
        int httpPort = startServer(0, "-Dcs.licenseusernamemode=user", "-Dcom.sun.management.jmxremote.port=" + jmxPort,
                "-Dcom.sun.management.jmxremote.authenticate=false", "-Dcom.sun.management.jmxremote.ssl=false");
        // Types 1, 2 and 3 must arrive in this order, since next drops what it skips.
        String connect = manager.next(1);
        assertTrue(connect.contains("\"pid\":\"" + server.pid() + "\"") && connect.contains("\"hostinfo\":{"), connect);
        assertTrue(manager.next(2).contains("\"app1\""));
        assertTrue(manager.next(3).contains("\"user\":\"ann\""));

        MBeanServerConnection jmx = JMXConnectorFactory.connect(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + jmxPort + "/jmxrmi")).getMBeanServerConnection();
        ObjectName session = new ObjectName("com.zentaria.webbridge:type=ZentariaSession");
        assertEquals("ann", jmx.getAttribute(session, "User"));
        assertEquals(false, jmx.getAttribute(session, "Stopping"));

        manager.command("log", "hello from the manager");
        manager.command("setPassword", "hash1");
        manager.command("initializeUserMode", "ann");
        // Commands run asynchronously, so the test waits for the effect of the last one before
        // checking the others.
        TestServer.eventually(() -> output.indexOf("Bridge: setLicenseUsername ann") >= 0, output.toString());
        assertTrue(output.indexOf("Bridge: setUserMode ann") >= 0);
        String logged = Files.readString(log);
        assertTrue(logged.contains("hello from the manager") && !logged.contains("Failed to execute command"), logged);

        // A client that completes the handshake and then closes makes the server send the manager
        // a type 4 message with an empty object.
        TestServer.Client closing = new TestServer.Client(httpPort, "/websocket");
        closing.send(1, "product", "tag");
        assertEquals(102, closing.receive().getInt());
        closing.session.close();
        assertEquals("{}", manager.next(4));

        TestServer.Client open = new TestServer.Client(httpPort, "/websocket");
        open.send(1, "product", "tag");
        assertEquals(102, open.receive().getInt());
        long closed = System.nanoTime();
        // Close code 4001 makes the server tell open clients that the application stopped, then
        // exit with 0 no sooner than 5 s later.
        manager.connection.close(4001);
        ByteBuffer notice = open.receive();
        assertEquals(13, notice.getInt());
        notice.getInt();
        assertEquals(0, notice.getInt());
        assertEquals("The_application_has_been_stopped", TestServer.string(notice));
        assertTrue(server.waitFor(30, TimeUnit.SECONDS));
        assertTrue(System.nanoTime() - closed >= TimeUnit.SECONDS.toNanos(5));
        assertEquals(0, server.exitValue());
    }

    @Test
    void stopsAtOnceWhenTheManagerCannotAccept() throws Exception {
        startServer(0);
        manager.next(1);
        long closed = System.nanoTime();
        // Code 4002, by contrast, ends the server in under 4 s.
        manager.connection.close(4002);
        assertTrue(server.waitFor(30, TimeUnit.SECONDS));
        assertTrue(System.nanoTime() - closed < TimeUnit.SECONDS.toNanos(4));
        assertEquals(0, server.exitValue());
    }

    @Test
    void connectsToPort80WhenTheManagerUriHasNoPort() throws Exception {
        // The URI then names no port, so the server must default to 80.
        startServer(80);
        assertTrue(manager.next(1).contains("\"pid\":\"" + server.pid() + "\""));
    }
}
