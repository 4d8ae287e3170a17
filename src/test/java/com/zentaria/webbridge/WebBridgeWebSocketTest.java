/*
 * Checks the binary /websocket protocol against one bridge-mode server shared by the whole class.
 * Most tests open a client through session(), which sends INIT_SESSION (type 1) and requires 102.
 * Tests then send type codes with their fields and read each answer field by field, in the order
 * the server writes them. The engine's Bridge API answers from the command text, so "repeat",
 * "checkAlive" and "render" drive the server-to-client paths.
 */
package com.zentaria.webbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The /websocket protocol against the webbridge in bridge mode, with the engine started through Equinox. */
class WebBridgeWebSocketTest {
    /**
     * Started once for all tests, so its printed output and log accumulate across them.
     */
    private static Tomcat tomcat;

    @BeforeAll
    static void start() throws Exception {
        tomcat = TestServer.start();
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
    }

    private static TestServer.Client session() throws Exception {
        TestServer.Client client = new TestServer.Client(tomcat, "/websocket");
        client.send(1, "product", "tag");
        assertEquals(102, client.receive().getInt());
        return client;
    }

    @Test
    void runsCommandsOfASession() throws Exception {
        TestServer.Client client = session();
        // The answer is type 11, the session's request counter (1 for the first command), the
        // attachment count 0, and then the output, which is the command text.
        client.send(2, 0, "hello bridge");
        ByteBuffer result = client.receive();
        assertEquals(11, result.getInt());
        assertEquals(1, result.getInt());
        assertEquals(0, result.getInt());
        assertEquals("hello bridge", TestServer.string(result));

        // The 126 sent after this command is answered only after the command's result, which is
        // request 2, so replies keep the order of the requests.
        client.send(2, 1, "synchronous");
        client.send(126);
        ByteBuffer synchronous = client.receive();
        assertEquals(11, synchronous.getInt());
        assertEquals(2, synchronous.getInt());
        assertEquals(0, synchronous.getInt());
        assertEquals("synchronous", TestServer.string(synchronous));
        assertEquals(126, client.receive().getInt());
        client.send(2, 0, "after");
        ByteBuffer next = client.receive();
        next.getInt();
        assertEquals(3, next.getInt());
    }

    @Test
    void theBridgeReachesTheClientThroughTheHandedMethods() throws Exception {
        TestServer.Client client = session();
        // "checkAlive" makes Bridge call the handed check-alive method, which reaches the client
        // as a 120 ahead of the command's own 11.
        client.send(2, 0, "checkAlive");
        assertEquals(120, client.receive().getInt());
        assertEquals(11, client.receive().getInt());
        // "render 7 äb" invokes the event method and then the data-block method: 105 carries type
        // 7 and the text, and 106 the same text; the "ä" checks that non-ASCII text survives the
        // encoding.
        client.send(2, 0, "render 7 äb");
        ByteBuffer event = client.receive();
        assertEquals(105, event.getInt());
        assertEquals(7, event.getInt());
        assertEquals("äb", TestServer.string(event));
        ByteBuffer block = client.receive();
        assertEquals(106, block.getInt());
        assertEquals("äb", TestServer.string(block));
        assertEquals(11, client.receive().getInt());
    }

    @Test
    void sendsLongOutputInChunks() throws Exception {
        TestServer.Client client = session();
        // Output of 1,500,000 characters is split: a type 10 chunk holds the request id and the
        // first 1,000,000 characters, with no attachment count, and the 11 result carries the
        // remaining 500,000.
        client.send(2, 0, "repeat 1500000 x");
        ByteBuffer chunk = client.receive();
        assertEquals(10, chunk.getInt());
        assertEquals(1, chunk.getInt());
        assertEquals("x".repeat(1_000_000), TestServer.string(chunk));
        ByteBuffer rest = client.receive();
        assertEquals(11, rest.getInt());
        assertEquals(1, rest.getInt());
        assertEquals(0, rest.getInt());
        assertEquals("x".repeat(500_000), TestServer.string(rest));
    }

    @Test
    void returnsAttachmentsAndUnblocks() throws Exception {
        TestServer.Client client = session();
        // Type 3 stores attachment "a" with bytes 1, 2, 3 for input 7; the result uses 7 as its
        // request, counts one attachment and gives the joined names as output.
        client.send(3, 7, (byte) 0, "a", new byte[] { 1, 2, 3 }, (byte) 1);
        ByteBuffer result = client.receive();
        assertEquals(11, result.getInt());
        assertEquals(7, result.getInt());
        assertEquals(1, result.getInt());
        assertEquals("a", TestServer.string(result));
        // Type 12 holds input 7, then attachment index 0 with its 3-byte block, then index 0 again
        // with an empty block that ends it, and nothing after.
        ByteBuffer attachments = client.receive();
        assertEquals(12, attachments.getInt());
        assertEquals(7, attachments.getInt());
        assertEquals(0, attachments.getInt());
        assertEquals(3, attachments.getInt());
        // Read little-endian, bytes 1 and 2 give the short 0x0201, and byte 3 shifted by 16 gives
        // 0x030000; together they make 0x030201, so the block arrived unchanged.
        assertEquals(0x030201, attachments.getShort() | attachments.get() << 16);
        assertEquals(0, attachments.getInt());
        assertEquals(0, attachments.getInt());
        assertEquals(0, attachments.remaining());
        client.send(3, 8, (byte) 0, "b", new byte[0], (byte) 1);
        assertEquals(11, client.receive().getInt());
        assertEquals(12, client.receive().getInt());

        // A 110 is answered with 112, while the 100 for input 8 gets no reply of its own, so the
        // 126 round trip shows the socket still answers.
        client.send(110);
        assertEquals(112, client.receive().getInt());
        client.send(100, 8);
        client.send(126);
        assertEquals(126, client.receive().getInt());
    }

    @Test
    void answersSessionMissingAndKeepsWorkingAfterAnUnknownType() throws Exception {
        TestServer.Client client = new TestServer.Client(tomcat, "/websocket");
        client.send(120);
        assertEquals(121, client.receive().getInt());
        // An unknown type gets no reply; only the log line and the later 126 answer show it was
        // dropped without closing the connection.
        client.send(999);
        client.send(126);
        assertEquals(126, client.receive().getInt());
        assertTrue(Files.readString(Path.of(System.getProperty("cs.logfile"))).contains("Unknown message type."));
    }

    @Test
    void deploysNoWebClientEndpointsInBridgeMode() {
        assertThrows(Exception.class, () -> new TestServer.Client(tomcat, "/webclientsocket"));
        assertThrows(Exception.class, () -> new TestServer.Client(tomcat, "/wsping"));
    }

    @Test
    void closesAndDestroysSessionsById() throws Exception {
        for (int type : new int[] { 124, 125 }) {
            TestServer.Client client = session();
            // Printed output accumulates over the class, so the loop keeps the last initSession
            // match, which belongs to the session just opened.
            Matcher id = Pattern.compile("Bridge: initSession (\\S+) product tag").matcher(TestServer.printed());
            String sessionId = null;
            while (id.find()) {
                sessionId = id.group(1);
            }
            client.send(type, sessionId);
            assertNotNull(client.closed.poll(20, TimeUnit.SECONDS));
            assertTrue(TestServer.printed().contains("Bridge: closeSession " + sessionId));
        }
        // At least one of the two types also reports the disconnect to the engine.
        assertTrue(TestServer.printed().contains("Bridge: onDisconnect "));
    }
}
