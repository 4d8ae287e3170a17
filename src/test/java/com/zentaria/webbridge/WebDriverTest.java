/*
 * Starts a server with the web test on and driver "Firefox", then waits until Bridge.startWebTest
 * gets the lower-cased driver and the /webbridge/zentaria URL on the chosen port. An unknown
 * driver then makes StartupServlet.init throw a RuntimeException naming it, even with a null
 * config.
 */
package com.zentaria.webbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

class WebDriverTest {

    @Test
    void startsTheWebTestWithTheDriverAndRefusesUnknownDrivers() throws Exception {
        String port = String.valueOf(TestServer.freePort());
        Tomcat tomcat = TestServer.start("cs.webserver=", "cs.webtest=on", "cs.webdriver=Firefox", "cs.port=" + port);
        try {
            TestServer.eventually(() -> TestServer.printed().contains(
                    "Bridge: startWebTest firefox http://localhost:" + port + "/webbridge/zentaria"), "web test started");
            System.setProperty("cs.webdriver", "opera");
            RuntimeException refused = assertThrows(RuntimeException.class, () -> new StartupServlet().init(null));
            assertEquals("Webdriver not recognized: opera", refused.getMessage());
        } finally {
            tomcat.stop();
        }
    }
}
