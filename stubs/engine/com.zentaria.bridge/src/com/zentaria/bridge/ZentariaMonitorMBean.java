/*
 * Engine stand-in (com.zentaria.bridge): the attributes of the engine's monitor MBean that the
 * webbridge reports to the service manager.
 */
package com.zentaria.bridge;

public interface ZentariaMonitorMBean {
    long getinternalmemoryMB();

    long getmaxinternalmemoryMB();

    long getvirtualmemoryMB();

    long getmaxvirtualmemoryMB();

    long gettotalphysicalmemoryMB();

    boolean getfinishedpreloading();

    long getidletime_ns();

    String getapptitle();

    int getprogress();
}
