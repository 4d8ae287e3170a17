package com.zentaria.service.shared;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Picks, from a comma-separated list of hosts, the first one that accepts a TCP connection. The
 * hosts are tried at the same time.
 */
public class HostAddressChecker {
    private static final int CONNECT_TIMEOUT_MS = 5000;
    /**
     * Daemon threads, so checks still in progress do not hold up JVM exit.
     */
    private final ExecutorService executor = ExecutorsUtil.newCachedThreadPool("HostAddressChecker", true);

    /**
     * Returns the first host of the list that accepts a connection on the port, or "" when none
     * does.
     */
    public String getVerifiedHostAddress(String hosts, int port) {
        List<String> names = new ArrayList<>();
        List<Future<Boolean>> checks = new ArrayList<>();
        // Every check is submitted before any result is awaited. The connects run at once, so the
        // total wait stays near one 5 s timeout rather than one per host.
        for (String host : hosts.split(",")) {
            String name = host.trim();
            names.add(name);
            checks.add(executor.submit(() -> acceptsConnection(name, port)));
        }
        // Results are read in list order, so an earlier host wins even if a later one answered
        // first. A check that throws counts as unreachable.
        for (int i = 0; i < checks.size(); i++) {
            try {
                if (checks.get(i).get()) {
                    return names.get(i);
                }
            } catch (Exception e) {
                // not reachable
            }
        }
        // Empty string, not null, when no host accepts.
        return "";
    }

    private static boolean acceptsConnection(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void dispose() {
        // Interrupts the checks still running; the executor rejects any later submit.
        executor.shutdownNow();
    }
}
