/*
 * Checks that cs.clean=false reaches Equinox as osgi.clean=false, and that stopping Tomcat stops
 * the framework.
 */
package com.zentaria.webbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.catalina.startup.Tomcat;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class ShutdownTest {

    @Test
    void stoppingTomcatStopsEquinox() throws Exception {
        Tomcat tomcat = TestServer.start("cs.clean=false");
        assertEquals("false", System.getProperty("osgi.clean"));
        // Bundle 0 is the OSGi system bundle, the framework itself; it falls from ACTIVE back to
        // RESOLVED when stopped.
        Bundle framework = EclipseStarter.getSystemBundleContext().getBundle(0);
        assertEquals(Bundle.ACTIVE, framework.getState());
        tomcat.stop();
        TestServer.eventually(() -> framework.getState() == Bundle.RESOLVED, "Equinox stopped");
    }
}
