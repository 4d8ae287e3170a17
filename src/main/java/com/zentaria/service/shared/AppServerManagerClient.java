package com.zentaria.service.shared;

/**
 * The application server side of the service manager connection: what the manager's commands
 * and the periodic callback call.
 */
public interface AppServerManagerClient {

    void log(String message);

    void setPassword(String password);

    void initializeUserMode(String user);

    void stop();

    /**
     * Called by CallbackToManagerTask each time its timer fires, not by a manager command.
     */
    void callbackToManager();
}
