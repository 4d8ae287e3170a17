/*
 * Wraps the client's callbackToManager as a TimerTask, so a java.util.Timer can run it on each
 * period.
 */
package com.zentaria.service.shared;

import java.util.TimerTask;

public class CallbackToManagerTask extends TimerTask {
    private final AppServerManagerClient client;

    public CallbackToManagerTask(AppServerManagerClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.callbackToManager();
    }
}
