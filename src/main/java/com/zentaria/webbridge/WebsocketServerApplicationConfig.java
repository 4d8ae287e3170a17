/*
 * Chooses which annotated WebSocket endpoints the container deploys. WebClientWebSocket and
 * WebBridgePingEndpoint are deployed only when cs.webserver was set when the class was loaded.
 * Every other scanned class, WebBridgeWebSocket included, is kept. No programmatic endpoint
 * configs are returned.
 */
package com.zentaria.webbridge;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import javax.websocket.Endpoint;
import javax.websocket.server.ServerApplicationConfig;
import javax.websocket.server.ServerEndpointConfig;

public class WebsocketServerApplicationConfig implements ServerApplicationConfig {
    static final boolean webServerMode;

    static {
        webServerMode = System.getProperty("cs.webserver") != null;
    }

    public Set<Class<?>> getAnnotatedEndpointClasses(Set<Class<?>> scanned) {
        return scanned.stream().filter(clazz -> isEndpointEnabled(clazz)).collect(Collectors.toSet());
    }

    public Set<ServerEndpointConfig> getEndpointConfigs(Set<Class<? extends Endpoint>> scanned) {
        return Collections.emptySet();
    }

    private static boolean isEndpointEnabled(Class<?> endpointClass) {
        if (endpointClass == WebBridgeWebSocket.class) {
            return true;
        } else if (endpointClass == WebClientWebSocket.class || endpointClass == WebBridgePingEndpoint.class) {
            return webServerMode;
        } else {
            return true;
        }
    }
}
