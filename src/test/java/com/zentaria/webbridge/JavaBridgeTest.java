/*
 * Runs JavaBridge.init inside this JVM over two FIFOs and uses its framing as a host would: a
 * 4-byte little-endian length, then the message. The handshake must get reply 102, and a
 * 300,000-character command must come back whole in a type 11 reply. init must set
 * cs.singleprocess to on, and the bridge's reading thread must end once the host closes its ends.
 * A -D argument outside cs.*, here osgi.clean, must make init throw.
 */
package com.zentaria.webbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The single-process job: JavaBridge over the two pipes, called as the desktop host calls it. */
class JavaBridgeTest {

    private static void send(OutputStream out, ByteBuffer message) throws Exception {
        // The length is read from message before put consumes it.
        ByteBuffer frame = ByteBuffer.allocate(4 + message.remaining()).order(ByteOrder.LITTLE_ENDIAN);
        out.write(frame.putInt(message.remaining()).put(message).array());
        out.flush();
    }

    private static ByteBuffer receive(DataInputStream in) throws Exception {
        byte[] length = new byte[4];
        in.readFully(length);
        // readFully blocks until the whole length and body have arrived, or throws EOFException if
        // the pipe ends first.
        byte[] message = new byte[ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
        in.readFully(message);
        return ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    void refusesArgumentsOtherThanCsProperties() {
        assertThrows(RuntimeException.class, () -> JavaBridge.init(new String[] { "-Dosgi.clean=true" }));
    }

    @Test
    void runsTheProtocolOverThePipes() throws Exception {
        String name = "test" + ProcessHandle.current().pid();
        // On a Unix system this Windows-style pipe path is one file name with backslashes in the
        // working directory, which mkfifo turns into a FIFO.
        String prefix = "\\\\.\\pipe\\" + name;
        File toServerPipe = new File(prefix + "client2server");
        File fromServerPipe = new File(prefix + "server2client");
        try {
            for (File pipe : new File[] { toServerPipe, fromServerPipe }) {
                assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
            }
            // Opening a FIFO blocks until its other end opens, so init runs on another thread
            // while the test opens its ends.
            CompletableFuture<Void> init = CompletableFuture.runAsync(() -> {
                try {
                    JavaBridge.init(new String[] { "-Dcs.pipename=" + name, "-Dcs.root=" + TestServer.INSTALLATION,
                            "-Dcs.settingsdir=" + new File("target/test-settings").getAbsolutePath(),
                            "-Dcs.logfile=" + new File("target/test-webbridge.log").getAbsolutePath() });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            try (OutputStream toServer = new FileOutputStream(toServerPipe);
                    DataInputStream fromServer = new DataInputStream(new FileInputStream(fromServerPipe))) {
                init.get(60, TimeUnit.SECONDS);
                send(toServer, TestServer.message(1, "desktop", "host"));
                assertEquals(102, receive(fromServer).getInt());
                String command = "c".repeat(300_000);
                send(toServer, TestServer.message(2, 0, command));
                ByteBuffer result = receive(fromServer);
                // The reply is type 11, then the ints 1 and 0, then the command text echoed as a
                // length-prefixed string.
                assertEquals(11, result.getInt());
                assertEquals(1, result.getInt());
                assertEquals(0, result.getInt());
                assertEquals(command, TestServer.string(result));
                assertEquals("on", System.getProperty("cs.singleprocess"));
            }
            TestServer.eventually(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> Arrays.stream(thread.getStackTrace())
                    .anyMatch(frame -> frame.getClassName().equals(JavaBridge.class.getName()))), "the pipe reader ends when the host closes");
        } finally {
            // The FIFOs are removed whether or not the test passed.
            toServerPipe.delete();
            fromServerPipe.delete();
        }
    }
}
