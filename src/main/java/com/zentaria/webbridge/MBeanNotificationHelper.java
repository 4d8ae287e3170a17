/*
 * Attaches a notification listener to an MBean by name and follows that MBean across registration
 * and unregistration. A helper listens on the platform MBean server delegate for registration
 * events of the given name. On each registration it adds the caller's listener, filter and
 * handback to the MBean, and on unregistration it removes them again.
 */
package com.zentaria.webbridge;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.relation.MBeanServerNotificationFilter;

public class MBeanNotificationHelper {

  /**
   * Each call installs its own delegate listener, so calling twice for the same name registers
   * twice.
   */
  public static void registerListener(
      ObjectName objectName,
      NotificationListener listener,
      NotificationFilter filter,
      Object handback) {
    RegistrationListener regListener =
        new RegistrationListener(objectName, listener, filter, handback);
    regListener.register();
  }

  private static class RegistrationListener implements NotificationListener {

    private final ObjectName objectName;
    private final NotificationListener listener;
    private final NotificationFilter filter;
    private final Object handback;

    private RegistrationListener(
        ObjectName objectName, NotificationListener listener, NotificationFilter filter, Object handback) {
      this.objectName = objectName;
      this.listener = listener;
      this.filter = filter;
      this.handback = handback;
    }

    private void register() {
      MBeanServerConnection mBeanServer = ManagementFactory.getPlatformMBeanServer();
      // create a filter for the registration/unregistration of the object we are interested in
      MBeanServerNotificationFilter registrationFilter = new MBeanServerNotificationFilter();
      registrationFilter.enableObjectName(objectName);
      try {
        // The platform server is local, but MBeanServerConnection declares IOException; both
        // failures are rethrown unchecked.
        mBeanServer.addNotificationListener(MBeanServerDelegate.DELEGATE_NAME, this, registrationFilter, null);
      } catch (InstanceNotFoundException | IOException e) {
        throw new RuntimeException(e.getMessage(), e);
      }
    }

    @Override
    public void handleNotification(Notification notification, Object handback) {
      String type = ((MBeanServerNotification) notification).getType();
      MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
      try {
        if (MBeanServerNotification.REGISTRATION_NOTIFICATION.equals(type)) {
          mBeanServer.addNotificationListener(objectName, listener, filter, this.handback);
        } else if (MBeanServerNotification.UNREGISTRATION_NOTIFICATION.equals(type)) {
          mBeanServer.removeNotificationListener(objectName, listener, filter, this.handback);
        }
      } catch (InstanceNotFoundException e) {
        // The MBean is gone, and its listeners with it.
      } catch (ListenerNotFoundException e) {
        // Removing a listener that was never added lands here and is rethrown unchecked.
        throw new RuntimeException(e.getMessage(), e);
      }
    }
  }
}
