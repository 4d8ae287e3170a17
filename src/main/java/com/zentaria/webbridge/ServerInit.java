/*
 * Sets the server up once per JVM when a servlet context starts, and tears it down when the
 * context is destroyed. On an application server it first registers the session as an MBean and
 * opens a WebSocket to the manager named by cs.primaryserveruri. It then initializes either the
 * plain web server or the web client, depending on whether cs.webserver is set. A background task
 * can also preload RWT by posting a startup request and then a shutdown request to the local
 * endpoint. The static initialized flag lets only the first contextInitialized call run setUp,
 * while every contextDestroyed call runs the full teardown.
 */
package com.zentaria.webbridge;

import com.zentaria.service.shared.CSAppServerCommand;
import com.zentaria.service.shared.HostAddressChecker;
import com.zentaria.systemutils.JsonParser;
import com.zentaria.systemutils.SystemUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

/**
 * Initialization code for the server should go in this class.
 *
 */
public class ServerInit implements ServletContextListener {
  /**
   * Single scheduler thread built by the factory below, so it is a daemon named
   * "ServerInit.scheduledExecutorService-0" and does not keep the JVM alive; shutdownNow in
   * contextDestroyed drops queued tasks and interrupts a running one.
   */
  static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(namedDaemonThreadFactory("ServerInit.scheduledExecutorService", true));
  /**
   * Static, so the flag is shared by every instance of this listener in the JVM, and compareAndSet
   * lets exactly one caller win even under concurrent starts.
   */
  private final static AtomicBoolean initialized = new AtomicBoolean();



  /**
   * A failure to stop the pumper is logged rather than thrown, so the exit and the callback
   * cancellation below still run.
   */
  private final PrivilegedAction<Void> shutdownAction = () -> {
    // note that these operations must be run with advanced rights, please avoid
    // other operations inside this PrivilegedAction.
    try {
      Web.stopMessagePumper();
    } catch (Exception e) {
      WebUtil.simpleLog("Failed to stop message pumper", e);
    }

    // Same condition that makes setUp call Web.init, so Web.exit runs only in the mode that was
    // initialized through Web.
    if (System.getProperty("cs.webserver") == null) {
      Web.exit();
    }

    ZentariaSession.getInstance().cancelCallbacks();

    return null;
  };

  @Override
  public void contextDestroyed(ServletContextEvent servletContextEvent) {
    // The privileged shutdown runs first; only after it do the host checker, the message handler
    // executor and the scheduler get stopped.
    AccessController.doPrivileged(shutdownAction);
    hostAddressChecker.dispose();
    MessageHandler.shutdownExecutor();
    scheduler.shutdownNow();
  }

  @Override
  public void contextInitialized(ServletContextEvent servletContextEvent) {
    // only the first initialization sets up the server
    if (initialized.compareAndSet(false, true)) {
      setUp(servletContextEvent);
    }
  }

  private void setUp(ServletContextEvent servletContextEvent) {
    if (SystemUtil.isApplicationServer()) {
      registerMBean();

      try {
        // A failed manager connection stops the session but does not abort setUp, so the web
        // server or web client initialization below still runs.
        connectToManager();
      } catch (Exception e) {
        WebUtil.simpleLog("Internal error. Could not setup callback to the manager end-point. Shutting down.", e);
        ZentariaSession.getInstance().stop();
      }
    }
    if (System.getProperty("cs.webserver") == null) {
      Web.init();
    } else {
      try {
        WebClient.setSystemProperties();
        WebClient.writeConfigFile();
        WebClient.addWebClientBridgeServlet(servletContextEvent.getServletContext());
        WebClient.addWebClientStaticContexts(servletContextEvent.getServletContext());
      } catch (Exception e) {
        WebUtil.simpleLog("Internal error while initializing web client", e);
        if ("on".equals(System.getProperty("cs.develop"))) {
          e.printStackTrace();
        }
      }
    }

    // pre-load some of RWT without us having to launch the browser and wait
    if (SystemUtil.isRWT() && "on".equals(System.getProperty("cs.preload"))) {
      URI preloadUri = URI.create(
          "http://localhost:" + System.getProperty("cs.port") + servletContextEvent.getServletContext().getContextPath() + "/zentaria");
      // The shutdown call after submit lets the one submitted task finish, then lets the pool's
      // thread end.
      ExecutorService service = Executors.newSingleThreadExecutor();

      service.submit(new Runnable() {
        @Override
        public void run() {
          Thread.currentThread().setName("ServerInit.preloadRWT");
          // Replaces the JVM-wide default cookie handler with one accepting all cookies, so a
          // cookie set by the first response is sent back with the shutdown request.
          CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
          try {
            // The first request starts a client session with a preload parameter; the cid read
            // from the response head addresses the second request, which asks that session to shut
            // down.
            String s = "{\"head\":{\"requestCounter\":0},\"operations\":[[\"set\",\"rwt.client.StartupParameters\",{\"parameters\":{\"preload\":[\"\"]}}]]}";
            String response = postJson(preloadUri, s);
            @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) JsonParser.parse(response);
            @SuppressWarnings("unchecked") Map<String, Object> head = (Map<String, Object>) map.get("head");
            // A missing head makes the next line throw, which the catch below only logs, so
            // preloading never stops startup.
            String cid = (String) head.get("cid");
            s = "{\"head\":{\"shutdown\":true},\"operations\":[]}";
            postJson(URI.create(preloadUri + "?cid=" + cid), s);

            WebUtil.simpleLog("RWT preloaded");
          } catch (Exception e) {
            WebUtil.simpleLog("Failed to preload RWT", e);
          }
        }

        // Connects, writes the body as UTF-8 and reads the whole reply while the output stream is
        // still open; HttpURLConnection throws IOException from getInputStream on an error status,
        // which run logs.
        private String postJson(URI uri, String s) throws IOException {
          URLConnection urlConnection = uri.toURL().openConnection();
          if (urlConnection instanceof HttpURLConnection) {
            HttpURLConnection connection = (HttpURLConnection) urlConnection;
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();
            try (OutputStream outputStream = connection.getOutputStream()) {
              outputStream.write(s.getBytes(StandardCharsets.UTF_8));
              try (InputStream inputStream = urlConnection.getInputStream()) {
                return readStream(inputStream, StandardCharsets.UTF_8);
              }
            }
          } else {
            throw new IllegalStateException("Failed to preload RWT, unexpectedly could not open HTTP connection");
          }
        }
      });
      service.shutdown();
    }
    // RWT application servers send this from StartupServlet.init instead, so each application
    // server sends it from only one place.
    if (SystemUtil.isApplicationServer() && !SystemUtil.isRWT()) {
      ZentariaSession.getInstance().sendInitialInfo();
    }
  }

  /**
   * Collects all bytes in 1024-byte chunks before decoding once, so a multi-byte character split
   * across two chunks still decodes correctly; the caller owns and closes the stream.
   */
  private String readStream(InputStream input, Charset charset) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    int nRead;
    byte[] data = new byte[1024];
    while ((nRead = input.read(data)) != -1) {
      buffer.write(data, 0, nRead);
    }

    return buffer.toString(charset.name());
  }

  /**
   * Registers the session only if the name is still free, so a repeated call neither throws nor
   * overwrites MBeansServerAgentId; all errors are logged, not thrown.
   */
  private synchronized void registerMBean() {
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

    String server = getMBeanServerId(mbs);
    try {
      String beanName = "com.zentaria.webbridge:type=ZentariaSession";
      ObjectName n = new ObjectName(beanName);
      if (!mbs.isRegistered(n)) {
        System.setProperty("MBeansServerAgentId", server);
        mbs.registerMBean(ZentariaSession.getInstance(), n);
      }
    } catch (Exception e) {
      WebUtil.simpleLog("Internal error. Failed to register MBean.", e);
    }
  }

  /**
   * Shared checker that connectToManager uses to resolve the manager host; contextDestroyed
   * disposes it.
   */
  public final static HostAddressChecker hostAddressChecker = new HostAddressChecker();

  /**
   * Connects to the manager end-point given by the system property cs.primaryserveruri
   * and schedules the callbacks to it.
   */
  private void connectToManager() {
    try {
      String serverURI = System.getProperty("cs.primaryserveruri") != null ? System.getProperty("cs.primaryserveruri").replace("\\", "/") : null;
      if (serverURI != null) {
        String scheme = serverURI.substring(0, serverURI.indexOf(":"));
        String hostportpath = serverURI.substring((scheme + "://").length());
        String port = hostportpath.contains(":") ? ":" + hostportpath.split(":")[1] : "";
        int iport = 80; // default http port
        try {
          iport = Integer.valueOf(port.substring(1).split("/")[0]);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {/* keep the default port when there is no port or it is not a number */}
        String host = hostportpath.split(":")[0];
        String hostAddress = hostAddressChecker.getVerifiedHostAddress(host, iport);
        // An empty result means no address was verified, so the first entry of a comma-separated
        // host list is used as is.
        if (hostAddress.equals("")) {
          hostAddress = host.split(",")[0];
        }
        serverURI = scheme + "://" + hostAddress + port;
        // Update the property with the verified address of the primary server.
        System.setProperty("cs.primaryserveruri", serverURI);
        if (serverURI != null) {
          // Incoming messages are decoded into commands by CommandDecoder, and the Tomcat-specific
          // user property sets a 30000 ms I/O timeout for the connection.
          ClientEndpointConfig config = ClientEndpointConfig.Builder.create().decoders(Arrays.asList(CSAppServerCommand.CommandDecoder.class)).build();
          config.getUserProperties().put("org.apache.tomcat.websocket.IO_TIMEOUT_MS", "30000");
          WebSocketContainer container = ContainerProvider.getWebSocketContainer();

          // The session object acts both as the client endpoint and as the message handler, and
          // connect hands it the open WebSocket session before the callbacks are scheduled.
          Session session = container.connectToServer(ZentariaSession.getInstance(), config, new URI(serverURI));
          session.addMessageHandler(ZentariaSession.getInstance());
          session.setMaxBinaryMessageBufferSize(1010000);
          ZentariaSession.getInstance().connect(session);
          ZentariaSession.getInstance().scheduleCallbackToManager(Duration.ofSeconds(0), Duration.ofSeconds(1));
        }
      }
    } catch (DeploymentException e) {
      // Every failure is rethrown as a RuntimeException after logging, so setUp's catch sees it
      // and stops the session.
      WebUtil.simpleLog("Failed to connect to manager, not found", e);
      throw new RuntimeException("Failed to connect to manager, not found", e);
    } catch (IOException e) {
      WebUtil.simpleLog("Failed to connect to manager", e);
      throw new RuntimeException("Failed to connect to manager", e);
    } catch (URISyntaxException e) {
      WebUtil.simpleLog("Failed to connect to manager, bad uri", e);
      throw new RuntimeException("Failed to connect to manager, bad uri", e);
    } catch (Exception e) {
      WebUtil.simpleLog("Failed to connect to manager", e);
      throw new RuntimeException("Failed to connect to manager", e);
    }
  }

  /**
   * Reads the MBeanServerId attribute of the platform delegate; on any failure it prints to stderr
   * and returns null.
   */
  public static String getMBeanServerId(MBeanServer mbs) {
    String server = null;
    String beanName = "JMImplementation:type=MBeanServerDelegate";
    String property = "MBeanServerId";
    try {
      ObjectName n = new ObjectName(beanName);
      server = (String) mbs.getAttribute(n, property);
    } catch (Exception e) {
      System.err.println("Problems constructing MBean ObjectName: " + e.getMessage());
    }
    return server;
  }

  /**
   * This factory creates threads with names that start with <code>prefix</code>
   * @param prefix the thread name prefix
   * @param daemon true if threads should be daemon threads
   * @return a {@link ThreadFactory} that creates threads with a name that begins with <code>prefix</code>
   */
  private static ThreadFactory namedDaemonThreadFactory(final String prefix, final boolean daemon) {
    return new ThreadFactory() {
      private final AtomicLong threadCount = new AtomicLong(0);
      @Override
      public Thread newThread(Runnable runnable) {
        // The default factory supplies thread group and priority; only the name and daemon flag
        // are changed, giving names prefix-0, prefix-1 and so on from the per-factory counter.
        Thread newThread = Executors.defaultThreadFactory().newThread(runnable);
        newThread.setName(prefix + "-" + threadCount.getAndIncrement());
        newThread.setDaemon(daemon);
        return newThread;
      }
    };
  }
}
