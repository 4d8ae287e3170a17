/*
 * Engine stand-in (com.zentaria.bridge): the monitor MBean com.zentaria.bridge:type=ZentariaMonitor,
 * reading its numbers off this JVM, and emitting ...ZentariaMonitor.appserverreset when a session
 * closes.
 */
package com.zentaria.bridge;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

public class ZentariaMonitor extends NotificationBroadcasterSupport implements ZentariaMonitorMBean {
    public static final String APPSERVER_RESET = "com.zentaria.bridge.ZentariaMonitor.appserverreset";
    private static final long MB = 1024 * 1024;
    private static ZentariaMonitor instance;
    private long sequence;
    private volatile long lastActivity = System.nanoTime();

    static synchronized ZentariaMonitor register() throws Exception {
        if (instance == null) {
            instance = new ZentariaMonitor();
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("com.zentaria.bridge:type=ZentariaMonitor");
            if (server.isRegistered(name)) {
                server.unregisterMBean(name);
            }
            server.registerMBean(instance, name);
        }
        return instance;
    }

    static synchronized ZentariaMonitor get() {
        return instance;
    }

    synchronized void sendReset(String sessionId) {
        lastActivity = System.nanoTime();
        sendNotification(new Notification(APPSERVER_RESET, this, ++sequence, "Session " + sessionId + " closed"));
    }

    void touch() {
        lastActivity = System.nanoTime();
    }

    public long getinternalmemoryMB() {
        return (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / MB;
    }

    public long getmaxinternalmemoryMB() {
        return Runtime.getRuntime().maxMemory() / MB;
    }

    public long getvirtualmemoryMB() {
        return Runtime.getRuntime().totalMemory() / MB;
    }

    public long getmaxvirtualmemoryMB() {
        return Runtime.getRuntime().maxMemory() / MB;
    }

    public long gettotalphysicalmemoryMB() {
        try {
            return (Long) ManagementFactory.getPlatformMBeanServer()
                    .getAttribute(new ObjectName("java.lang:type=OperatingSystem"), "TotalMemorySize") / MB;
        } catch (Exception e) {
            return -1;
        }
    }

    public boolean getfinishedpreloading() {
        return true;
    }

    public long getidletime_ns() {
        return System.nanoTime() - lastActivity;
    }

    public String getapptitle() {
        return "Bridge stand-in";
    }

    public int getprogress() {
        return 100;
    }
}
