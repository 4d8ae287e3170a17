/*
 * Management interface for one session, exposing its id, host, user, service manager and stopping
 * state, with an operation to stop it.
 */
package com.zentaria.webbridge;

public interface ZentariaSessionMBean {

  public String getSessionId();

  public String getHost();

  public String getUser();

  public String getServiceManager();

  public boolean isStopping();

  public void stop();

}
