/*
 * Stand-in for the servlet bridge's FrameworkAccess, which the served servletbridge lacks: loads a
 * class from the bundle of a symbolic name in the framework that BridgeServlet started. It lives
 * in Tomcat's lib/; the war compiles against it and never packs it.
 */
package org.eclipse.equinox.servletbridge;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class FrameworkAccess {

    public static Class<?> loadClass(String bundleName, String className) {
        BundleContext context = EclipseStarter.getSystemBundleContext();
        if (context == null) {
            throw new IllegalStateException("The framework is not running");
        }
        for (Bundle bundle : context.getBundles()) {
            if (bundleName.equals(bundle.getSymbolicName())) {
                try {
                    return bundle.loadClass(className);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("Could not find class '" + className + "' in bundle '" + bundleName + "'", e);
                }
            }
        }
        throw new IllegalStateException("No bundle '" + bundleName + "' is installed");
    }
}
