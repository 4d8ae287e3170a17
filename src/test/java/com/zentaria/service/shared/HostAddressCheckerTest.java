package com.zentaria.service.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class HostAddressCheckerTest {

    @Test
    void picksTheFirstHostThatAcceptsAndElseNone() throws Exception {
        HostAddressChecker checker = new HostAddressChecker();
        int port;
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            port = server.getLocalPort();
            assertEquals("127.0.0.1", checker.getVerifiedHostAddress("127.0.0.2, 127.0.0.1,localhost", port));
        }
        // The server socket is closed by now, so the same port refuses the connection.
        assertEquals("", checker.getVerifiedHostAddress("127.0.0.1", port));
        checker.dispose();
    }
}
