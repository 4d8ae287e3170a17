/*
 * Runs manager frames through CommandDecoder and execute against a client that records its calls,
 * and checks where bad input fails.
 */
package com.zentaria.service.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.websocket.DecodeException;

import org.junit.jupiter.api.Test;

class CSAppServerCommandTest {

    /**
     * The frame is type 5, big-endian, then the JSON text; the decoder skips the type, so its
     * value is not checked.
     */
    private static ByteBuffer frame(String json) {
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(4 + text.length).putInt(5).put(text).flip();
    }

    private static class RecordingClient implements AppServerManagerClient {
        final List<String> calls = new ArrayList<>();
        public void log(String message) { calls.add("log " + message); }
        public void setPassword(String password) { calls.add("setPassword " + password); }
        public void initializeUserMode(String user) { calls.add("initializeUserMode " + user); }
        public void stop() { calls.add("stop"); }
        public void callbackToManager() { calls.add("callback"); }
    }

    @Test
    void decodedCommandsCallTheClientMethodTheyName() throws Exception {
        CSAppServerCommand.CommandDecoder decoder = new CSAppServerCommand.CommandDecoder();
        RecordingClient client = new RecordingClient();
        // The umlaut checks UTF-8 decoding; the stop message has no argument, so its argument
        // decodes as null.
        for (String json : new String[] { "{\"command\":\"log\",\"argument\":\"hällo\"}",
                "{\"command\":\"setPassword\",\"argument\":\"x1\"}",
                "{\"command\":\"initializeUserMode\",\"argument\":\"ann\"}", "{\"command\":\"stop\"}" }) {
            // A null monitor is enough, since no case of execute reads it.
            decoder.decode(frame(json)).execute(null, client);
        }
        // The callback is not a manager command, so it reaches the client through
        // CallbackToManagerTask instead.
        new CallbackToManagerTask(client).run();
        assertEquals(List.of("log hällo", "setPassword x1", "initializeUserMode ann", "stop", "callback"), client.calls);
    }

    @Test
    void rejectsUnknownCommandsAndNonJson() throws Exception {
        CSAppServerCommand.CommandDecoder decoder = new CSAppServerCommand.CommandDecoder();
        // An unknown name still decodes; only execute rejects it.
        CSAppServerCommand unknown = decoder.decode(frame("{\"command\":\"format\"}"));
        assertThrows(IllegalArgumentException.class, () -> unknown.execute(null, new RecordingClient()));
        // Whatever runtime failure the parse or the cast to a map raises comes back as a
        // DecodeException.
        assertThrows(DecodeException.class, () -> decoder.decode(frame("not json")));
    }
}
