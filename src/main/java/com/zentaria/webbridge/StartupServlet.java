/*
 * Starts the server at servlet init, reaching bundle classes through FrameworkAccess and
 * reflection so there is no compile dependency on them. In client-only mode (cs.clientonly set) it
 * may preload RWT, then prints and logs a localized startup message built from the product version
 * and port. Otherwise it calls Bridge.initWebServer and, when cs.webtest is set, starts a delayed
 * browser test with a driver named by cs.webdriver. RWT application servers also send their
 * initial session info here, which ServerInit skips for them.
 */
package com.zentaria.webbridge;

import com.zentaria.systemutils.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.eclipse.equinox.servletbridge.FrameworkAccess;

/** Servlet that initializes the web server or the web client at startup.
 */
public class StartupServlet extends HttpServlet {
  /**
   * Used when cs.webdriver is unset; equals CHROME's lower-case toString, so the default always
   * maps to a valid Driver.
   */
  public static final String DEFAULT_DRIVER = "chrome";

  /**
   * The currently supported WebDriver drivers.
   *
   */
  public enum Driver {
    CHROME, FIREFOX,
    IE, SAFARI;

    @Override
    public String toString() {
      // Lower-cases with the English locale so that the IE constant yields "ie" under any default
      // locale; this string is the driver name passed to Web.startWebTest.
      return name().toLowerCase(Locale.ENGLISH);
    }
  }

  /**
   * Invokes a static method of a class loaded from a bundle, without causing a compile dependency.
   */
  private Object invokeStaticMethod(String bundleName, String className, String methodName, Collection<? extends Class> parameterTypes, Collection<? extends Object> arguments) {
    // Null parameterTypes means a no-argument lookup and null arguments a no-argument call;
    // getMethod finds only public methods, and checked reflection errors are wrapped in
    // RuntimeException, keeping the target's exception as the cause chain.
    Class<?> bundleClass = FrameworkAccess.loadClass(bundleName, className);
    try {
      Method method;
      if (parameterTypes != null) {
        method = bundleClass.getMethod(methodName, parameterTypes.toArray(new Class[parameterTypes.size()]));
      } else {
        method = bundleClass.getMethod(methodName);
      }
      if (arguments != null) {
        return method.invoke(null, arguments.toArray());
      } else {
        return method.invoke(null);
      }
    } catch (IllegalAccessException e1) {
      throw new RuntimeException(e1);
    } catch (InvocationTargetException e1) {
      throw new RuntimeException(e1);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void init(ServletConfig config) throws ServletException {
    if (SystemUtil.isApplicationServer() && SystemUtil.isRWT()) {
      ZentariaSession.getInstance().sendInitialInfo();
    }
    if (System.getProperty("cs.clientonly") != null) {
      // pre-load some of RWT without us having to launch the browser and wait
      if ("on".equals(System.getProperty("cs.preload"))) {
        invokeStaticMethod("com.zentaria.guiclient", "com.zentaria.guiclient.CsClientApplication", "preload", null, null);
      }
      // Product name and port are joined with '#' onto the message key and passed as one string to
      // getString; cs.port defaults to 2036.
      String productName = (String) invokeStaticMethod("com.zentaria.util", "com.zentaria.util.classes.FlVersion", "currentProductVersionLongString", Arrays.asList(String.class),
          Arrays.asList("Server web client"));
      String port = System.getProperty("cs.port", "2036");
      String legacyListenString = "X_started_listening_on_port_Y#" + productName + "#" + port;
      String resourceLocalizedString = (String) invokeStaticMethod("com.zentaria.util", "com.zentaria.util.methods.FlLocale", "getString", Arrays.asList(String.class), Arrays.asList(legacyListenString));
      SystemUtil.consolePrintln(resourceLocalizedString);
      WebUtil.simpleLog(resourceLocalizedString);
    } else {
      // forward to bridge interface
      Class<?> bridgeClass = FrameworkAccess.loadClass("com.zentaria.bridge", "com.zentaria.bridge.Bridge");
      try {
        // A lookup or call failure is wrapped as RuntimeException, which fails the servlet's init.
        bridgeClass.getMethod("initWebServer").invoke(null);
      } catch (Exception e) {
        throw new RuntimeException("Failed to init web server", e);
      }

      if (System.getProperty("cs.webtest") != null) {
        String d = System.getProperty("cs.webdriver", DEFAULT_DRIVER);
        try {
          // Matching is case-insensitive, so "Firefox" gives FIREFOX and the name "firefox"; an
          // unknown name makes valueOf throw, reported with the raw property value.
          String driverName = Driver.valueOf(d.toUpperCase(Locale.ENGLISH)).toString();
          // Waits about three seconds before starting the test, and an interrupt only shortens the
          // wait; test failures are printed, never thrown.
          new Thread() {
            @Override
            public void run() {
              try {
                Thread.sleep(3000);
              } catch (InterruptedException e1) {
                // ignore
              }
              try {
                String port = System.getProperty("cs.port", "2036");
                System.setProperty("org.eclipse.rap.rwt.enableUITests", "true");
                Web.startWebTest(driverName, "http://localhost:" + port + "/webbridge/zentaria");
              } catch (Exception e1) {
                // we want this on the console too
                e1.printStackTrace();
              }
            }
          }.start();
        } catch (Throwable e) {
          throw new RuntimeException("Webdriver not recognized: " + System.getProperty("cs.webdriver"));
        }
      }
    }

  }
}
