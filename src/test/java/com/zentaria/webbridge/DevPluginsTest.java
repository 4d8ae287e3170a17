/*
 * Starts the bridge with cs.devplugins set to an empty string, which TestServer.start sets rather
 * than clears. It checks that the generated config.ini loads the bridge bundle from the tree above
 * the installation and the OSGi framework from the installation's plugins, and that it sets
 * osgi.dev to bin. A client handshake must then get reply 102.
 */
package com.zentaria.webbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

class DevPluginsTest {

    @Test
    void startsTheBridgeFromTheDevelopmentTree() throws Exception {
        Tomcat tomcat = TestServer.start("cs.devplugins=");
        try {
            String config = Files.readString(Path.of(TestServer.INSTALLATION, "configuration/webserverdev/config.ini"));
            String devRoot = Path.of(TestServer.INSTALLATION).getParent().toString();
            assertTrue(config.contains("reference\\:file\\:" + devRoot + "/java/bridge"), config);
            assertTrue(config.contains("osgi.framework=file\\:" + TestServer.INSTALLATION + "/plugins/org.eclipse.osgi_"), config);
            assertTrue(config.contains("osgi.dev=bin"), config);
            TestServer.Client client = new TestServer.Client(tomcat, "/websocket");
            client.send(1, "product", "tag");
            assertEquals(102, client.receive().getInt());
        } finally {
            tomcat.stop();
        }
    }
}
