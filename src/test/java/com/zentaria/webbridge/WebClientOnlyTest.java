/*
 * Starts a client-only server with preload on and checks three things. The preload line must be
 * printed directly before the listening line with the port, that line must also be logged, and the
 * engine's initWebServer is never called.
 */
package com.zentaria.webbridge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

class WebClientOnlyTest {

    @Test
    void preloadsAndPrintsTheLocalizedListeningLine() throws Exception {
        String port = String.valueOf(TestServer.freePort());
        Tomcat tomcat = TestServer.start("cs.webserver=", "cs.clientonly=on", "cs.preload=on", "cs.port=" + port);
        try {
            String line = "Zentaria Server web client 1.0.0 started listening on port " + port;
            assertTrue(TestServer.printed().contains("CsClientApplication: preloaded\n" + line + "\n"), TestServer.printed());
            assertTrue(Files.readString(Path.of(System.getProperty("cs.logfile"))).contains(line));
            assertTrue(!TestServer.printed().contains("Bridge: initWebServer"));
        } finally {
            tomcat.stop();
        }
    }
}
