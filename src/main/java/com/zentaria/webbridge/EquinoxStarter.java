/*
 * Starts the Equinox OSGi launcher, loads classes through named bundles of the running framework,
 * and stops the framework through its system bundle.
 */
package com.zentaria.webbridge;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.equinox.launcher.Main;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class EquinoxStarter {

  public static void start(String[] args) {
    Main.main(args);
  }

  /**
   * Uses the first bundle whose symbolic name matches. Throws RuntimeException when there is no
   * system bundle context, when that bundle cannot load the class, or when no bundle has that
   * name.
   */
  public static Class<?> loadEquinoxClass(String bundleName, String className) {
    BundleContext bundleContext = EclipseStarter.getSystemBundleContext();
    if (bundleContext == null) {
      throw new RuntimeException("Equinox system bundle context is null");
    }

    Class<?> clazz = null;
    for (Bundle bundle : bundleContext.getBundles()) {
      if (bundle.getSymbolicName().equals(bundleName)) {
        try {
          clazz = bundle.loadClass(className);
        } catch (ClassNotFoundException e) {
          throw new RuntimeException("Could not find class '" + className + "' from bundle '" + bundleName + "'");
        }
        break;
      }
    }

    if (clazz == null) {
      throw new RuntimeException("Could not load '" + className + "' from bundle '" + bundleName + "'");
    }
    return clazz;
  }

  /**
   * Does nothing when the context or the system bundle is absent; any failure while stopping is
   * logged and ends the JVM with status 1.
   */
  public static void stop() {
    try {
      if (EclipseStarter.getSystemBundleContext() != null) {
        if (EclipseStarter.getSystemBundleContext().getBundle(Constants.SYSTEM_BUNDLE_ID) != null) {
          EclipseStarter.getSystemBundleContext().getBundle(Constants.SYSTEM_BUNDLE_ID).stop();
        }
      }
    } catch (Exception e) {
      WebUtil.simpleLog("Internal error while stopping:", e);
      System.exit(1);
    }
  }
}
