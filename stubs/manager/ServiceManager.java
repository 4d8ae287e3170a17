/*
 * Stand-in for the service manager that runs application servers: a WebSocket server on loopback
 * (Java-WebSocket does the protocol) at the port given as the first argument. It prints each
 * binary message it gets as its type (the first 4 bytes, big-endian) and its decoded map (the
 * JSON text after them). A line typed on standard input is either `close <code>`, which closes
 * the connections with that close code, or `<command> [argument]`, which goes to every connection
 * as a command message: type 5, then {"command":...,"argument":...}, as
 * CSAppServerCommand.CommandDecoder reads it.
 *
 * Usage: java -cp 'target/manager/*' stubs/manager/ServiceManager.java PORT
 */
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class ServiceManager extends WebSocketServer {
    private static final int COMMAND_TYPE = 5;

    ServiceManager(int port) {
        super(new InetSocketAddress("localhost", port));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("connected: " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("closed: " + code);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("text: " + message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        int type = message.getInt();
        Map<?, ?> map = new Gson().fromJson(StandardCharsets.UTF_8.decode(message).toString(), Map.class);
        System.out.println("type " + type + ": " + map);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("error: " + ex);
    }

    @Override
    public void onStart() {
        System.out.println("service manager listening on ws://localhost:" + getPort());
    }

    public static void main(String[] args) throws Exception {
        ServiceManager manager = new ServiceManager(Integer.parseInt(args[0]));
        manager.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null) {
            String[] words = line.trim().split(" ", 2);
            if (words[0].isEmpty()) {
                continue;
            }
            if (words[0].equals("close")) {
                int code = Integer.parseInt(words[1]);
                manager.getConnections().forEach(conn -> conn.close(code));
                continue;
            }
            Map<String, String> command = new HashMap<>();
            command.put("command", words[0]);
            command.put("argument", words.length > 1 ? words[1] : null);
            byte[] text = new Gson().toJson(command).getBytes(StandardCharsets.UTF_8);
            manager.broadcast(ByteBuffer.allocate(4 + text.length).putInt(COMMAND_TYPE).put(text).array());
            System.out.println("sent: " + line);
        }
        manager.stop();
    }
}
