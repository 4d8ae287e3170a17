/*
 * Starts one server for the class in web client mode, with an empty cs.webserver, a free port and
 * preload on. It checks the engine start, the static files, the renderer socket and the ping
 * endpoint. Standard output and the log file serve as evidence, and several checks poll with
 * TestServer.eventually rather than expecting the line at once.
 */
package com.zentaria.webbridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Web client mode: the servlet bridge, StartupServlet, the static contexts and the renderer socket. */
class WebClientModeTest {
    private static Tomcat tomcat;

    @BeforeAll
    static void start() throws Exception {
        tomcat = TestServer.start("cs.webserver=", "cs.port=" + TestServer.freePort(), "cs.preload=on");
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
    }

    /**
     * The log file may not exist yet, so any read failure counts as empty and a polling check
     * simply tries again.
     */
    static String log() {
        try {
            return Files.readString(Path.of(System.getProperty("cs.logfile")));
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    void startsTheEngineAndServesTheStaticContexts() throws Exception {
        assertTrue(TestServer.printed().contains("Bridge: initWebServer"));
        HttpClient http = HttpClient.newHttpClient();
        for (String path : new String[] { "web/html/index.html", "web/js/app.js", "web/ext/readme.txt", "web/css/style.css", "doc/index.html" }) {
            // Only the "web/" prefix is stripped, so "web/css/style.css" is fetched as
            // /webbridge/css/style.css, while "doc/index.html" keeps its folder.
            URI uri = URI.create("http://localhost:" + System.getProperty("cs.port") + "/webbridge/" + path.replace("web/", ""));
            HttpResponse<String> response = http.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, response.statusCode(), path);
            assertEquals(Files.readString(Path.of(TestServer.INSTALLATION, path)), response.body());
        }
        // Preloading may be logged after the files are served, so the log is polled.
        TestServer.eventually(() -> log().contains("RWT preloaded"), "RWT preloaded");
    }

    @Test
    void echoesRendererEventsAndClosesTheSessionWithTheLastSocket() throws Exception {
        TestServer.Client first = new TestServer.Client(tomcat, "/webclientsocket");
        TestServer.Client second = new TestServer.Client(tomcat, "/webclientsocket");
        // Binary frames come back unchanged, and a debugMsg JSON text is printed with its message.
        first.session.getBasicRemote().sendBinary(ByteBuffer.wrap(new byte[] { 4, 5, 6 }));
        ByteBuffer echoed = first.receive();
        byte[] bytes = new byte[echoed.remaining()];
        echoed.get(bytes);
        assertArrayEquals(new byte[] { 4, 5, 6 }, bytes);
        first.session.getBasicRemote().sendText("{\"commandType\":\"debugMsg\",\"message\":\"from the page\"}");
        TestServer.eventually(() -> TestServer.printed().contains("JavaScript message: from the page"), "debugMsg printed");

        // The session must survive while a second socket is open; the 500 ms wait gives a
        // premature closeSession time to appear before its absence is checked.
        first.session.close();
        assertNotNull(first.closed.poll(20, TimeUnit.SECONDS));
        Thread.sleep(500);
        assertTrue(!TestServer.printed().contains("Bridge: closeSession"), "closed with one socket left");
        second.session.close();
        TestServer.eventually(() -> TestServer.printed().contains("Bridge: closeSession"), "closeSession after the last socket");
    }

    @Test
    void pingEndpointLogsOpens() throws Exception {
        new TestServer.Client(tomcat, "/wsping");
        TestServer.eventually(() -> log().contains("WebBridgePingEndpoint (id"), "ping logged");
    }
}
