/*
 * Reports this server process's state to a service manager over one websocket session and reacts
 * to the manager's commands and close codes. connect stores the session, then sends a connect
 * message and a loaded-class message. sendInitialInfo sends state once and triggers a callback,
 * and scheduleCallbackToManager repeats callbackToManager on a Timer. Every outgoing message comes
 * from buildMessage as a 4-byte type code followed by the UTF-8 serialized map, sent under a lock
 * on the session's basic remote. Nearly all state is static, and instances other than the
 * singleton forward onError, onClose and stop to it. Close codes select between stopping once
 * browser sessions are notified or stopping at once; stop runs internalStop on a worker thread,
 * then exits, with a forced halt after 60 seconds.
 */
package com.zentaria.webbridge;

import com.zentaria.service.shared.AppServerManagerClient;
import com.zentaria.service.shared.CSAppServerCommand;
import com.zentaria.service.shared.CallbackToManagerTask;
import com.zentaria.service.shared.ZentariaMonitorMBean;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.systemutils.MapSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.eclipse.equinox.servletbridge.FrameworkAccess;

/**
 * The ZentariaSession class is an endpoint for communication with the service
 * manager. It contains all the logic for sending state messages over the
 * Websocket.
 *
 */
public class ZentariaSession extends Endpoint implements
    AppServerManagerClient,
    ZentariaSessionMBean,
    NotificationListener,
    javax.websocket.MessageHandler.Whole<CSAppServerCommand> {

  /**
   * Seconds that stopWhenIdle waits after notifying connected sessions before it calls stop.
   */
  private static final int DEFAULT_TIMEOUT = 5;

  /**
   * ASCII encodes the shutdown command written to the server's shutdown port; UTF-8 encodes every
   * message body.
   */
  private static final Charset asciiCharset = Charset.forName("US-ASCII");
  private static final Charset utf8Charset = Charset.forName("UTF-8");

  /**
   * Built during class initialization, so the system properties the constructor reads must be set
   * before this class is first used; later changes to them are not seen by the static fields.
   */
  private static final ZentariaSession instance = new ZentariaSession();

  /**
   * Runs CallbackToManagerTask; once cancelled by cancelCallbacks it cannot take new schedules.
   */
  private final Timer callbackTimer = new Timer("CallbackToManagerTimer");

  /**
   * Guards forceExitAfter so that at most one halt thread is started.
   */
  private static boolean exitScheduled = false;
  private static String sessionId, host, serverId, serviceManagerUri;
  private boolean stopping = false;
  /**
   * Null until connect is called; sendInitialInfo, callbackToManager and handleNotification check
   * it before sending, and sendMessage relies on it being set.
   */
  private static Session session;
  private static String serverHost;
  private static int port;

  /**
   * Message type codes written as the first four bytes of each outgoing message.
   */
  static private int connectType = 1;
  static private int loadedInfoType = 2;
  static private int callbackType = 3;
  static private int resetType = 4;

  /**
   * Set to true only by the first sendInitialInfo call; it is reported in messages and chooses
   * which message callbackToManager sends.
   */
  static private AtomicBoolean initialized = new AtomicBoolean();

  /**
   * JMX proxy to the monitor MBean, passed to every command received in onMessage.
   */
  private static ZentariaMonitorMBean monitor;

  /**
   * Each missing property becomes "none", and port becomes -1 when cs.port is absent; a
   * non-numeric cs.port makes Integer.valueOf throw, which fails class initialization.
   */
  private ZentariaSession() {
    sessionId = System.getProperty("cs.zentariaSessionId") != null ? System.getProperty("cs.zentariaSessionId") : "none";
    serviceManagerUri = System.getProperty("cs.primaryserveruri") != null ? System.getProperty("cs.primaryserveruri")
        : "none";
    serverHost = System.getProperty("cs.serverhost") != null ? System.getProperty("cs.serverhost") : "none";
    serverId = System.getProperty("cs.serverid") != null ? System.getProperty("cs.serverid") : "none";
    host = System.getProperty("cs.serveruri") != null ? System.getProperty("cs.serveruri") : "none";
    port = Integer.valueOf(System.getProperty("cs.port", "-1"));
    ObjectName mName = monitorName();
    monitor = createMonitorProxy(mName);
    // Registers this instance for notifications from the monitor MBean, which is how
    // handleNotification receives app server reset events.
    MBeanNotificationHelper.registerListener(mName, this, null, null);
  }

  public static ZentariaSession getInstance() {
    return instance;
  }

  /**
   * Schedule periodic callback task to notify service manager of our current state
   */
  public void scheduleCallbackToManager( final Duration delay, final Duration period) {
    // Both durations are converted to milliseconds; Timer rejects a non-positive period and
    // refuses any scheduling after cancelCallbacks has run.
    callbackTimer.schedule(
        new CallbackToManagerTask(ZentariaSession.instance),
        delay.toMillis(),
        period.toMillis());
  }

  void connect(final Session session) {
    if (session == null) {
      throw new NullPointerException("Internal error. Parameter session cannot be null.");
    }
    // Stored before any send, because sendMessage reads the static session rather than the
    // parameter.
    ZentariaSession.session = session;
    Map<String, Object> info = setupInfo();
    info.put("client", "Client_type_api");
    info.put("port", port);
    info.put("serverhost", serverHost);
    info.put("preload", "on".equals(System.getProperty("cs.preload")));
    // "APPSERVER" when cs.webserver is unset, "WEBCLIENT" when it is set to any value.
    info.put("servertype", System.getProperty("cs.webserver") == null ? "APPSERVER" : "WEBCLIENT");
    info.put("pid", processId());
    // The JMX password file comes from the standard JMX property if set, otherwise from
    // service/jmxremote.password under the client settings directory; credentials are added only
    // if that file exists.
    String jmxPasswordFile = System.getProperty("com.sun.management.jmxremote.password.file");
    if (jmxPasswordFile == null) {
      jmxPasswordFile = SystemUtil.getClientSettingsDir() + File.separator + "service" + File.separator + "jmxremote.password";
    }
    if (jmxPasswordFile != null && new File(jmxPasswordFile).exists()) {
      Properties props = new Properties();
      try {
        props.load(new FileInputStream(jmxPasswordFile));
        // The first key produced by the Properties enumeration is taken as the user name and its
        // value as the password; an empty file makes nextElement throw NoSuchElementException,
        // which this catch does not handle.
        String username = (String) props.keys().nextElement();
        String password = String.valueOf(props.get(username));
        String jmxPort = System.getProperty("cs.jmxport");
        info.put("jmxinfo", new String[]{username, password, jmxPort});
      } catch (IOException e) {
        throw new RuntimeException("Internal error. Failed to read jmx password file.", e);
      }
    }
    try {
      sendMessage(buildMessage(connectType, info));
    } catch (IOException e) {
      throw new RuntimeException("Internal error. Failed to send connect message to manager end-point.", e);
    }
    // The nested host info map from setupInfo; its LoadedClassCount entry is what sendStateInfo
    // reports.
    @SuppressWarnings("unchecked")
    Map<String, Object> hostInfo = (Map<String, Object>) info.get("hostinfo");
    try {
      sendStateInfo(hostInfo);
    } catch (IOException e) {
      throw new RuntimeException("Internal error. Failed to send init message to manager end-point.", e);
    }
  }

  /**
   * Sends java runtime info to the manager end point.
   */
  void sendInitialInfo() {
    // Nothing is sent before connect; compareAndSet lets only the first call through, so later
    // calls are no-ops. The callbackToManager call then sees initialized as true and sends a full
    // callback message.
    if (session != null) {
      if (initialized.compareAndSet(false, true)) {
        Map<String, Object> hostInfo = getInfo(setupHostInfo());
        try {
          sendStateInfo(hostInfo);
        } catch (IOException e) {
          throw new RuntimeException(e.getMessage(), e);
        }
        callbackToManager();
      }
    }
  }

  /**
   * Sets the user mode, and also the license user name when cs.licenseusernamemode is "user"; any
   * failure is only logged.
   */
  public void initializeUserMode(String user) {
    try {
      Web.setUserMode(user);
      if ("user".equals(System.getProperty("cs.licenseusernamemode"))) {
        Web.setLicenseUsername(user);
      }
    } catch (Exception e) {
      WebUtil.simpleLog("Internal license error", e);
    }
  }

  /**
   * Loads the user manager class through the framework bridge when cs.webserver is set, otherwise
   * through the Equinox starter, then writes the argument into its passwordHash field.
   */
  public void setPassword(String password) {
    try {
      String packageName = "com.zentaria.util";
      String className = "com.zentaria.util.usermanager.ReadOnlyUserManager";
      Class<?> userManagerClass = null;
      if (System.getProperty("cs.webserver") != null) {
        userManagerClass = FrameworkAccess.loadClass(packageName, className);
      } else {
        userManagerClass = EquinoxStarter.loadEquinoxClass(packageName, className);
      }
      // Passing null as the target to Field.set works only for a static field; an instance field
      // would cause a NullPointerException here.
      Field f = userManagerClass.getDeclaredField("passwordHash");
      f.setAccessible(true);
      f.set(null, password);
    } catch (IllegalAccessException | NoSuchFieldException e) {
      throw new IllegalStateException("Internal error. Failed to set token.", e);
    }
  }

  public void log(final String message) {
    if (message == null) {
      throw new NullPointerException("Internal error. Parameter message cannot be null.");
    }
    WebUtil.simpleLog(message);
  }

  private static Session getSession() {
    return session;
  }

  /**
   * Callback sent to the service manager
   */
  public void callbackToManager() {
    // Skipped while no session exists or it is closed. Before initialization only the loaded-class
    // state message is sent; afterwards the full info map is sent with the callback type.
    if (session != null && session.isOpen()) {
      Map<String, Object> cbInfo = setupInfo();
      try {
        if (initialized.get()) {
          sendMessage(buildMessage(callbackType, cbInfo));
        } else {
          sendStateInfo((Map<String, Object>) cbInfo.get("hostinfo"));
        }
      } catch (IOException e) {
        // Send failures are logged only while the session is still open; failures caused by a
        // closed session pass silently.
        if (session.isOpen()) {
          WebUtil.simpleLog("Internal error. Callback to manager end-point failed.", e);
        }
      }
    }
  }

  /**
   * hostInfo must not be null; if the class-loading query failed, loadedClassCount is sent as
   * null.
   */
  private static void sendStateInfo(Map<String, Object> hostInfo) throws IOException {
    Map<String, Object> cb = new HashMap<String, Object>();
    cb.put("comsolappserver", serverId);
    cb.put("initialized", initialized.get());
    cb.put("loadedClassCount", hostInfo.get("LoadedClassCount"));
    sendMessage(buildMessage(loadedInfoType, cb));
  }

  private static void sendMessage(ByteBuffer msg) throws IOException {
    // Locking on the basic remote keeps the Timer thread, notification handling and connect from
    // interleaving binary sends. An IllegalStateException is dropped when the session has already
    // closed.
    synchronized (getSession().getBasicRemote()) {
      try {
        getSession().getBasicRemote().sendBinary(msg);
      } catch (IllegalStateException e) {
        if (session.isOpen()) {
          throw e;
        }
      }
    }
  }

  /**
   * The 4-byte prefix uses ByteBuffer's default big-endian order, so the type 3 callback starts
   * with bytes 0,0,0,3 and is followed directly by the serialized map text.
   */
  private static ByteBuffer buildMessage(final int type, final Map<String, Object> info) throws IOException {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    ByteBuffer tb = ByteBuffer.allocate(Integer.BYTES);
    tb.putInt(type);
    stream.write(tb.array());
    stream.write(MapSerializer.serialize(info).getBytes(utf8Charset));
    // wrap leaves position at zero, so the buffer is ready for sendBinary without a flip.
    return ByteBuffer.wrap(stream.toByteArray());
  }

  /**
   * Returns a two-key map: the server id and a host info map that combines the JMX attributes with
   * session, user and application details.
   */
  protected static Map<String, Object> setupInfo() {
    final Map<String, Object> hostInfo = getInfo(setupHostInfo());
    hostInfo.put("initialized", initialized.get());
    hostInfo.put("appserveraddress", host);
    hostInfo.put("user", lookupUser());
    hostInfo.put("appfile", lookupAppFileName());
    hostInfo.put("client", getClientType());
    hostInfo.put("np", lookupNp());
    // False when Web.hasAnySessions fails, because hasSessions logs the error and keeps its
    // default.
    hostInfo.put("clientisconnected", hasSessions());
    hostInfo.put("connectid", connectId());
    Map<String, Object> info = new HashMap<String, Object>();
    info.put("comsolappserver", serverId);
    info.put("hostinfo", hostInfo);
    return info;
  }

  /**
   * Under RWT the type is "Client_type_webclient" when cs.clientonly is "on", otherwise
   * "Browser[web]"; outside RWT it is "ZENTARIA_Client" if cs.applicationserver is set, else
   * "Client_type_api".
   */
  private static String getClientType() {
    String clientType = "Client_type_api";
    if (SystemUtil.isRWT()) {
      if ("on".equals(System.getProperty("cs.clientonly"))) {
        clientType = "Client_type_webclient";
      } else {
        clientType = "Browser[web]";
      }
    } else {
      if (System.getProperty("cs.applicationserver") != null) {
        clientType = "ZENTARIA_Client";
      }
    }
    return clientType;
  }

  /**
   * Uses the first MBean server found for the agent id in MBeansServerAgentId (all servers when
   * that property is unset). Composite attribute values are flattened into name_key entries, for
   * example HeapMemoryUsage_used. A failing query only omits its keys, so the result can be empty
   * but is never null.
   */
  protected static Map<String, Object> getInfo(final Map<String, String[]> infoQueries) {
    final Map<String, Object> javaInfo = new HashMap<String, Object>();
    try {
      ArrayList<MBeanServer> mbservers = MBeanServerFactory.findMBeanServer(System.getProperty("MBeansServerAgentId"));
      if (mbservers != null && !mbservers.isEmpty()) {
        final MBeanServer mbserver = mbservers.get(0);
        AttributeList attributes = null;
        for (String infoQuery : infoQueries.keySet()) {
          try {
            attributes = mbserver.getAttributes(new ObjectName(infoQuery), infoQueries.get(infoQuery));
            for (Object attribute : attributes) {
              if (!(attribute instanceof Attribute)) {
                continue;
              }
              if (((Attribute) attribute).getValue() instanceof CompositeDataSupport) {
                CompositeDataSupport comp = ((CompositeDataSupport) ((Attribute) attribute).getValue());
                for (String key : comp.getCompositeType().keySet()) {
                  javaInfo.put(((Attribute) attribute).getName() + "_" + key, comp.get(key));
                }
              } else {
                javaInfo.put(((Attribute) attribute).getName(), ((Attribute) attribute).getValue());
              }
            }
          } catch (final Throwable e) {
          }
        }
      }
    } catch (final Throwable e) {
    }
    return javaInfo;
  }

  /**
   * Keys are ObjectName strings and values are the attribute names that getInfo requests from each
   * MBean.
   */
  protected static Map<String, String[]> setupHostInfo() {
    Map<String, String[]> queries = new HashMap<String, String[]>();
    queries.put("java.lang:type=OperatingSystem", new String[]{
        "Arch", "AvailableProcessors", "CommittedVirtualMemorySize",
        "FreePhysicalMemorySize", "FreeSwapSpaceSize", "Name",
        "ProcessCpuLoad", "ProcessCpuTime", "SystemCpuLoad",
        "SystemLoadAverage", "TotalPhysicalMemorySize",
        "TotalSwapSpaceSize", "Version"
    });
    queries.put("java.lang:type=Memory", new String[]{
        "HeapMemoryUsage", "NonHeapMemoryUsage"
    });
    queries.put("java.lang:type=Runtime", new String[]{"StartTime", "Uptime"});
    queries.put("com.zentaria.bridge:type=ZentariaMonitor", new String[]{
        "internalmemoryMB", "maxinternalmemoryMB", "virtualmemoryMB",
        "maxvirtualmemoryMB", "totalphysicalmemoryMB", "finishedpreloading",
        "idletime_ns", "apptitle", "progress"});
    queries.put("java.lang:type=ClassLoading", new String[]{"LoadedClassCount"});
    return queries;
  }

  /**
   * Only an error on the current manager session stops the server; errors on any other session are
   * ignored.
   */
  public void onError(Session s, Throwable t) {
    if (!equals(instance)) {
      getInstance().onError(s, t);
    } else {
      if (s.equals(session)) {
        WebUtil.simpleLog("Internal error. Error in manager client endpoint. Stopping the server.", t);
        // Asynchronous stop so that onError can return before stop is called
        stop();
      }
    }
  }

  public void onOpen(Session s, EndpointConfig config) {
    // Nothing to do when the connection opens.
  }

  /**
   * Runs the command with the monitor proxy and the singleton, logs any failure and rethrows it to
   * the websocket container.
   */
  @Override
  public void onMessage(final CSAppServerCommand command) {
    try {
      command.execute(monitor, ZentariaSession.getInstance());
    } catch (final Throwable e) {
      WebUtil.simpleLog("Internal error. Failed to execute command.", e);
      throw e;
    }
  }

  /**
   * Callbacks are cancelled first so that the Timer stops sending to a closed session. Codes 4001
   * and 4003 stop once browser sessions are notified; 4002, CANNOT_ACCEPT (1003) and
   * CLOSED_ABNORMALLY (1006) stop at once. Any other code, such as a normal 1000 close, leaves the
   * server running without callbacks.
   */
  public void onClose(Session s, CloseReason closeReason) {
    if (!equals(instance)) {
      getInstance().onClose(s, closeReason);
    } else {
      if (s.equals(session)) {
        cancelCallbacks();
        CloseReason.CloseCode code = closeReason.getCloseCode();
        if (isManagerClose(code)) {
          stopWhenIdle();
        } else if (isCannotAccept(code)) {
          stop();
        }
      }
    }
  }

  /**
   * Application close codes in the 4000 to 4999 range that the websocket protocol leaves for
   * private use.
   */
  private enum ZentariaCloseCode {
    CLOSED_BY_MANAGER(4001),
    ZENTARIA_SERVER_CANNOT_ACCEPT(4002),
    ZENTARIA_SERVER_GOING_AWAY(4003);
    private final int closeCode;

    ZentariaCloseCode(final int closeCode) {
      this.closeCode = closeCode;
    }

    /**
     * Compares only the numeric value, so any CloseCode implementation that carries the same
     * number matches.
     */
    boolean matches(final CloseReason.CloseCode code) {
      return code.getCode() == closeCode;
    }
  }

  @Override
  public void handleNotification(Notification notification, Object handback) {
    // Before connect there is no manager session to send the reset to.
    if (session != null && "com.zentaria.bridge.ZentariaMonitor.appserverreset".equals(notification.getType())) {
      sendAppServerReset();
    }
  }

  /**
   * A reset message is type 4 followed by the serialization of an empty map.
   */
  private void sendAppServerReset() {
    try {
      sendMessage(buildMessage(resetType, Collections.<String, Object>emptyMap()));
    } catch (IOException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  private static boolean isManagerClose(final CloseReason.CloseCode code) {
    return ZentariaCloseCode.CLOSED_BY_MANAGER.matches(code)
            || ZentariaCloseCode.ZENTARIA_SERVER_GOING_AWAY.matches(code);
  }

  private static boolean isCannotAccept(final CloseReason.CloseCode code) {
    return ZentariaCloseCode.ZENTARIA_SERVER_CANNOT_ACCEPT.matches(code)
            || code.equals(CloseReason.CloseCodes.CANNOT_ACCEPT)
            || code.equals(CloseReason.CloseCodes.CLOSED_ABNORMALLY);
  }

  /**
   * With connected sessions, they are told of the shutdown and stop runs five seconds later on a
   * one-thread scheduler; shutdown still lets that delayed task run. If notifying fails, stop runs
   * at once and again after the delay, and internalStop's stopping flag makes the second call do
   * nothing.
   */
  private void stopWhenIdle() {
    if (hasSessions()) {
      try {
        Web.notifyShutdown("The_application_has_been_stopped");
      } catch (Exception e) {
        WebUtil.simpleLog("Failed to notify application of shutdown in progress.", e);
        stop();
      }
      final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
      scheduler.schedule(this::stop, DEFAULT_TIMEOUT, TimeUnit.SECONDS);
      scheduler.shutdown();
      return;
    }
    stop();
  }

  /**
   * The daemon thread does not keep the JVM alive; after the sleep, or an interruption, halt(1)
   * ends the process without running shutdown hooks.
   */
  private static void forceExitAfter(final int timeoutSeconds) {
    if( !exitScheduled ) {
      exitScheduled = true;
      final Thread thread = new Thread() {
        public void run() {
          try {
            Thread.sleep(timeoutSeconds * 1000);
          } catch (InterruptedException e) {
          } finally {
            if ("on".equals(System.getProperty("cs.develop", "off"))) {
              System.err.print("Regular shutdown failed!");
            }
            Runtime.getRuntime().halt(1);
          }
        }
      };
      thread.setDaemon(true);
      thread.start();
    }
  }

  @Override
  public String getSessionId() {
    return sessionId;
  }

  @Override
  public String getHost() {
    return host;
  }

  @Override
  public String getServiceManager() {
    return serviceManagerUri;
  }

  /**
   * Reads cs.user on every call and returns an empty string when it is unset.
   */
  @Override
  public String getUser() {
    return lookupUser();
  }

  private static String lookupUser() {
    return System.getProperty("cs.user") != null ? System.getProperty("cs.user") : "";
  }

  private static String lookupAppFileName() {
    // Keeps only the last path element, so "/apps/demo.app" becomes "demo.app"; empty when the
    // property is unset.
    return System.getProperty("cs.applicationserver") != null ? Paths.get(System.getProperty("cs.applicationserver")).getFileName().toString() : "";
  }

  private static String lookupNp() {
    return System.getProperty("cs.np") != null ? System.getProperty("cs.np") : "";
  }

  /**
   * Cancellation is permanent; a later scheduleCallbackToManager call on this Timer throws
   * IllegalStateException.
   */
  void cancelCallbacks() {
    callbackTimer.cancel();
  }

  @Override
  public boolean isStopping() {
    return stopping;
  }

  /**
   * Returns at once, because the shutdown runs on an executor thread. The finally block exits the
   * JVM even when internalStop throws, and forceExitAfter(60) halts the process if that exit has
   * not finished within 60 seconds.
   */
  @Override
  public void stop() {
    if (!equals(instance)) {
      getInstance().stop();
    } else {
      AccessController.doPrivileged(new PrivilegedAction<Void>() {

        @Override
        public Void run() {
          final ExecutorService executor = Executors.newFixedThreadPool(1); // single thread
          executor.submit(new Callable<Object>() {
            public Object call() throws Exception {
              try {
                internalStop();
              } finally {
                // Exit as fast as possible, ignore any open sessions etc.
                System.exit(0);
              }
              return null;
            }
          });
          executor.shutdown();
          // Enforce hard quit if the soft exit does not happen within 1 minute.
          forceExitAfter(60);
          return null;
        }
      });
    }
  }

  protected static synchronized void internalStop() {
    // The stopping flag makes a second stop request a no-op; synchronized, so two requests close
    // together run the shutdown sequence once.
    if (!getInstance().isStopping()) {
      getInstance().setStopping(true);
      // The Catalina server MBean's port, shutdown command and address are read before either
      // branch, so if that MBean is missing the exception is logged and neither Web.exit nor the
      // port fallback runs.
      ArrayList<MBeanServer> mbservers = MBeanServerFactory
              .findMBeanServer(System.getProperty("MBeansServerAgentId"));
      if (mbservers != null && !mbservers.isEmpty()) {
        final MBeanServer mbserver = mbservers.get(0);
        boolean force = true;
        try {
          ObjectName sn = new ObjectName("Catalina:type=Server");
          int port = (Integer) mbserver.getAttribute(sn, "port");
          String shutdownCommand = (String) mbserver.getAttribute(sn, "shutdown");
          String address = (String) mbserver.getAttribute(sn, "address");
          // Outside webserver mode force stays true, so the shutdown port is still tried if the
          // server reports STARTED after Web.exit.
          if (!Web.isWebserver()) {
            Web.exit();
          } else {
            boolean started = "STARTED".equals(mbserver.getAttribute(sn, "stateName"));
            if (started) {
              Thread current = Thread.currentThread();
              synchronized (current) {
                try {
                  // A true result clears force, and the wait is then a pause of up to five seconds
                  // unless the thread is notified sooner.
                  if (Web.exitServer()) {
                    force = false;
                    current.wait(5000);
                  }
                } catch (Throwable e) {
                  WebUtil.simpleLog("Web.exitServer() failed ", e);
                  if ("on".equals(System.getProperty("cs.develop"))) {
                    e.printStackTrace();
                  }
                }
              }
            }
          }
          // Fall back to the server's shutdown port if it is still running
          if (force && "STARTED".equals(mbserver.getAttribute(sn, "stateName"))) {
            // Retries every 500 ms on a daemon thread, so this call returns immediately.
            getInstance().attemptShutdownConnect(address, port, shutdownCommand, 500);
          }
        } catch (final Throwable e) {
          WebUtil.simpleLog("Internal error. Failed to stop the server.", e);
        }
      }
    }
  }

  private void setStopping(boolean stop) {
    this.stopping = stop;
  }

  /**
   * retryDelayMillis is the delay before each of up to 10 connection attempts, so 500 gives about
   * 5 seconds in all.
   */
  private void attemptShutdownConnect(final String host, final int port, final String message, final int retryDelayMillis) {
    // Forwards to the singleton; otherwise each attempt sleeps first, then connects and writes the
    // command, and the first successful write ends the loop. After ten failed attempts the JVM is
    // exited with status -1.
    if (!equals(ZentariaSession.instance)) {
      getInstance().attemptShutdownConnect(host, port, message, retryDelayMillis);
    } else {
      Thread shutdownAttemptThread = new Thread() {
        public void run() {
          final int maxNumberOfAttempts = 10;
          boolean bShutdownAttempted = false;
          for (int i = 1; i <= maxNumberOfAttempts; i++) {
            try {
              sleep(retryDelayMillis);
            } catch (InterruptedException e) {
            } finally {
              try (final Socket socket = new Socket(host, port);) {
                if (socket.isConnected()) {
                  socket.getOutputStream().write(message.getBytes(asciiCharset));
                  bShutdownAttempted = true;
                  break;
                }
              } catch (Exception e1) {
                WebUtil.simpleLog( "Shutdown failed, attempt " + i + "/" + maxNumberOfAttempts, e1);
              }
            }
          }
          if (!bShutdownAttempted) {
            try {
              WebUtil.simpleLog( "Shutdown failed, trying System.exit(-1) as last resort!");
            } catch (Throwable t) {
              // can't throw exception here
            }
            try {
              // If the VM is already shutting down, addShutdownHook throws IllegalStateException,
              // which skips the System.exit call.
              Runtime.getRuntime().addShutdownHook(new Thread(){
                @Override
                public void run() {
                }
              });
              System.exit(-1);
            } catch (IllegalStateException e) {
            }
          }
        }
      };
      shutdownAttemptThread.setDaemon(true);
      shutdownAttemptThread.start();
    }
  }

  /**
   * For cs.connecthost "srv1" and cs.connectport "2036" the id is "2036@srv1"; null if either
   * property is missing.
   */
  private static String connectId() {
    String id = null;
    if (System.getProperty("cs.connecthost") != null
            && System.getProperty("cs.connectport") != null) {
      id = System.getProperty("cs.connectport") + "@"
              + System.getProperty("cs.connecthost");
    }
    return id;
  }

  /**
   * Never returns null; both a failed lookup and a null result become RuntimeExceptions, which
   * make connect fail.
   */
  private static String processId() {
    String pid = null;
    try {
      pid = Long.toString(SystemUtil.getCurrentPid());
    } catch (final Exception e) {
      throw new RuntimeException("Failed to retrieve process id", e);
    }
    if (pid == null) {
      throw new RuntimeException("Failed to retrieve process id");
    }
    return pid;
  }

  /**
   * Reports false when Web.hasAnySessions throws, after logging the failure.
   */
  private static boolean hasSessions() {
    boolean hasSessions = false;
    try {
      hasSessions = Web.hasAnySessions();
    } catch (final Exception e) {
      WebUtil.simpleLog("Failed to check presence of connected sessions.", e);
    }
    return hasSessions;
  }

  private static ObjectName monitorName() {
    try {
      return new ObjectName("com.zentaria.bridge:type=ZentariaMonitor");
    } catch (MalformedObjectNameException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  /**
   * The proxy targets the platform MBean server, which is not necessarily the server that getInfo
   * and internalStop locate through the agent id.
   */
  private static ZentariaMonitorMBean createMonitorProxy(final ObjectName objectName) {
    return JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(),
            objectName, ZentariaMonitorMBean.class);
  }

  /**
   * Delegates to the host address checker kept by ServerInit.
   */
  public String getVerifiedHostAddress(String userEnteredHost, int userEnteredPort) {
    return ServerInit.hostAddressChecker.getVerifiedHostAddress(userEnteredHost, userEnteredPort);
  }

}
