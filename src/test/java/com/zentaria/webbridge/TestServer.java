/*
 * Starts the webbridge web application in an embedded Tomcat, with cs.* properties pointing into
 * target/. It gives the tests helpers around that server: property overrides, a copy of standard
 * output, polling waits, building and reading little-endian messages, and a WebSocket client that
 * queues what the server sends. start must run before the code reads the cs.* properties, and it
 * restores neither them nor System.out.
 */
package com.zentaria.webbridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;

/**
 * Runs the webbridge as Tomcat does, in an embedded Tomcat 9 on a free port, with the stand-in
 * installation that the build made, and talks to it over WebSockets.
 */
class TestServer {
    static final String INSTALLATION = new File("target/install/zentaria").getAbsolutePath();
    /** What this JVM printed on standard output since start. */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static Tomcat start(String... properties) throws Exception {
        // Defaults go first so the arguments can override them: "name=value" sets a value, "name="
        // sets an empty value, and a bare "name" clears the property.
        System.setProperty("cs.root", INSTALLATION);
        System.setProperty("cs.settingsdir", new File("target/test-settings").getAbsolutePath());
        System.setProperty("cs.logfile", new File("target/test-webbridge.log").getAbsolutePath());
        for (String property : properties) {
            // The limit of 2 keeps any later = in the value, so a=b=c gives a and b=c.
            String[] nameValue = property.split("=", 2);
            if (nameValue.length == 1) {
                System.clearProperty(nameValue[0]);
            } else {
                System.setProperty(nameValue[0], nameValue[1]);
            }
        }
        PrintStream out = System.out;
        // Every write is passed on and also copied into printed, which printed() returns as UTF-8
        // text.
        System.setOut(new PrintStream(out, true) {
            @Override
            public void write(byte[] buf, int off, int len) {
                super.write(buf, off, len);
                synchronized (printed) {
                    printed.write(buf, off, len);
                }
            }
        });
        Tomcat tomcat = new Tomcat();
        File base = new File("target/test-tomcat");
        tomcat.setBaseDir(base.getAbsolutePath());
        // As Tomcat's own conf/ does: the Catalina service and the default servlet of the contexts
        // that WebClient adds.
        new File(base, "conf").mkdirs();
        // Maps Tomcat's DefaultServlet to / for every context, so contexts added at run time serve
        // static files.
        Files.writeString(new File(base, "conf/web.xml").toPath(), "<web-app><servlet><servlet-name>default</servlet-name>"
                + "<servlet-class>org.apache.catalina.servlets.DefaultServlet</servlet-class></servlet><servlet-mapping>"
                + "<servlet-name>default</servlet-name><url-pattern>/</url-pattern></servlet-mapping></web-app>");
        tomcat.getService().setName("Catalina");
        tomcat.getEngine().setName("Catalina");
        // cs.port defaults to 0, a free port; callers read the real one from the connector.
        tomcat.setPort(Integer.parseInt(System.getProperty("cs.port", "0")));
        // In Tomcat 9 this call creates the HTTP connector; without it, start opens no port.
        tomcat.getConnector();
        Context context = tomcat.addWebapp("/webbridge", new File("src/main/webapp").getAbsolutePath());
        WebResourceRoot resources = new StandardRoot(context);
        // target/classes is mounted as WEB-INF/classes, so the freshly compiled classes run
        // without a packaged war.
        resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes", new File("target/classes").getAbsolutePath(), "/"));
        context.setResources(resources);
        tomcat.start();
        return tomcat;
    }

    /**
     * The socket closes before return, so the caller can bind the port.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Waits up to 10 s for the condition. */
    static void eventually(Supplier<Boolean> condition, String what) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart, and checks once more after the loop so a condition
        // met during the last sleep still passes.
        for (int i = 0; i < 100 && !condition.get(); i++) {
            Thread.sleep(100);
        }
        if (!condition.get()) {
            throw new AssertionError(what);
        }
    }

    static String printed() {
        synchronized (printed) {
            return printed.toString(StandardCharsets.UTF_8);
        }
    }

    /** A little-endian message: ints, and strings as their length and UTF-8 bytes. */
    static ByteBuffer message(Object... fields) {
        // 1 MiB caps the whole message; writing past it throws BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(1 << 20).order(ByteOrder.LITTLE_ENDIAN);
        for (Object field : fields) {
            // Integer writes 4 bytes, Byte writes 1, and String or byte[] writes a length int then
            // the bytes; message(1, "product", "tag") is 4 + 11 + 7 = 22 bytes.
            if (field instanceof Integer) {
                buffer.putInt((Integer) field);
            } else if (field instanceof Byte) {
                buffer.put((Byte) field);
            } else {
                byte[] bytes = field instanceof String ? ((String) field).getBytes(StandardCharsets.UTF_8) : (byte[]) field;
                buffer.putInt(bytes.length).put(bytes);
            }
        }
        // flip sets the limit at the end of what was written, ready for sending.
        return buffer.flip();
    }

    static String string(ByteBuffer buffer) {
        // The length is read in the buffer's order, which is little-endian for received messages.
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static class Client extends Endpoint {
        final BlockingQueue<ByteBuffer> received = new LinkedBlockingQueue<>();
        final BlockingQueue<CloseReason> closed = new LinkedBlockingQueue<>();
        Session session;

        Client(Tomcat tomcat, String path) throws Exception {
            this(tomcat.getConnector().getLocalPort(), path);
        }

        Client(int port, String path) throws Exception {
            WebSocketContainer container = ContainerProvider.getWebSocketContainer();
            // Raises the largest binary message the client will take to 4,000,000 bytes.
            container.setDefaultMaxBinaryMessageBufferSize(4_000_000);
            session = container.connectToServer(this, ClientEndpointConfig.Builder.create().build(),
                    new URI("ws://localhost:" + port + "/webbridge" + path));
        }

        @Override
        public void onOpen(Session session, EndpointConfig config) {
            session.addMessageHandler(ByteBuffer.class, new MessageHandler.Whole<ByteBuffer>() {
                @Override
                public void onMessage(ByteBuffer message) {
                    // Copies the bytes, since the container may reuse its buffer once onMessage
                    // returns, and marks the copy little-endian as the messages are.
                    ByteBuffer copy = ByteBuffer.allocate(message.remaining()).put(message).flip();
                    received.add(copy.order(ByteOrder.LITTLE_ENDIAN));
                }
            });
        }

        @Override
        public void onClose(Session session, CloseReason closeReason) {
            closed.add(closeReason);
        }

        void send(Object... fields) throws Exception {
            session.getBasicRemote().sendBinary(message(fields));
        }

        ByteBuffer receive() throws InterruptedException {
            // Fails after 20 s without a message.
            ByteBuffer message = received.poll(20, TimeUnit.SECONDS);
            if (message == null) {
                throw new AssertionError("No message from the server");
            }
            return message;
        }
    }
}
