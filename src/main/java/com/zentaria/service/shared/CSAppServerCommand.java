/*
 * Turns binary messages from the service manager into a command name and argument, and calls the
 * client method of that name. CommandDecoder skips the leading 4-byte type, parses the rest as a
 * UTF-8 JSON object and reads its "command" and "argument" strings. execute then switches on the
 * name. Decoding checks only the format, so an unknown name still decodes and fails later in
 * execute.
 */
package com.zentaria.service.shared;

import com.zentaria.systemutils.MessageDecoder;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.websocket.DecodeException;
import javax.websocket.Decoder;
import javax.websocket.EndpointConfig;

/**
 * A command from the service manager: the name of the client method to call ("command") and its
 * argument ("argument").
 */
public class CSAppServerCommand {
    private final String command;
    private final String argument;

    public CSAppServerCommand(String command, String argument) {
        this.command = command;
        this.argument = argument;
    }

    /**
     * The argument goes to every method except stop, which ignores it. A message without a command
     * key gives a null name, and a switch on null throws NullPointerException.
     */
    public void execute(ZentariaMonitorMBean monitor, AppServerManagerClient client) {
        switch (command) {
        case "log":
            client.log(argument);
            break;
        case "setPassword":
            client.setPassword(argument);
            break;
        case "initializeUserMode":
            client.initializeUserMode(argument);
            break;
        case "stop":
            client.stop();
            break;
        default:
            throw new IllegalArgumentException("Unknown command: " + command);
        }
    }

    /**
     * Reads a manager message: a 4-byte big-endian message type, then the UTF-8 JSON map.
     */
    public static class CommandDecoder implements Decoder.Binary<CSAppServerCommand> {

        @Override
        public CSAppServerCommand decode(ByteBuffer bytes) throws DecodeException {
            // Reading from a duplicate leaves the caller's buffer position where it was.
            ByteBuffer message = bytes.duplicate();
            try {
                message.getInt();
                Map<String, Object> map = MessageDecoder.decode(StandardCharsets.UTF_8.decode(message).toString());
                return new CSAppServerCommand((String) map.get("command"), (String) map.get("argument"));
            } catch (RuntimeException e) {
                throw new DecodeException(bytes, "Not a manager command", e);
            }
        }

        @Override
        public boolean willDecode(ByteBuffer bytes) {
            return bytes.remaining() >= Integer.BYTES;
        }

        @Override
        public void init(EndpointConfig config) {
        }

        @Override
        public void destroy() {
        }
    }
}
