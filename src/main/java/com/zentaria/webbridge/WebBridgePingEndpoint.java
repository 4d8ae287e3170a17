package com.zentaria.webbridge;

import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

/**
 * Ping endpoint that only logs when a connection is opened.
 */
@ServerEndpoint("/wsping")
public class WebBridgePingEndpoint {
    
    /**
     * Logs only; no message handlers are registered.
     */
    @OnOpen
    public void onOpen(Session session) {
        WebUtil.simpleLog("WebBridgePingEndpoint (id " + session.getId() + ") was opened at URI: " + session.getRequestURI());
    }
}
