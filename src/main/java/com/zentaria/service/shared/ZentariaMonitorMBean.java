package com.zentaria.service.shared;

/**
 * The engine's monitor MBean, com.zentaria.bridge:type=ZentariaMonitor. Its attributes are read
 * through the MBean server by name; the proxy is handed to each manager command.
 */
public interface ZentariaMonitorMBean {
}
