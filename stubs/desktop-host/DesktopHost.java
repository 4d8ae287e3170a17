/*
 * Stand-in for the .NET desktop client that hosts the JVM in single-process mode: does the host's
 * part and no more. It makes the two pipes (on Linux plain FIFOs in the working directory, named
 * \\.\pipe\<cs.pipename>client2server and ...server2client), calls JavaBridge.init with the -Dcs.*
 * arguments, opens the other ends, sends INIT_SESSION and RUN_COMMAND frames (4-byte little-endian
 * length, then the message) and prints the answers, then calls DotNetBridge.callDotNet, whose
 * native method the JNI library (first argument) provides, and JavaBridge.exit.
 *
 * Usage: java DesktopHost /path/libdotnethost.so -Dcs.pipename=NAME -Dcs.root=DIR ...
 */
import com.zentaria.webbridge.DotNetBridge;
import com.zentaria.webbridge.JavaBridge;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

public class DesktopHost {

    public static void main(String[] args) throws Exception {
        System.load(args[0]);
        String[] bridgeArgs = Arrays.copyOfRange(args, 1, args.length);
        String pipeName = null;
        for (String arg : bridgeArgs) {
            if (arg.startsWith("-Dcs.pipename=")) {
                pipeName = arg.substring("-Dcs.pipename=".length());
            }
        }
        String prefix = "\\\\.\\pipe\\" + pipeName;
        for (String end : new String[] { "client2server", "server2client" }) {
            new ProcessBuilder("mkfifo", prefix + end).inheritIO().start().waitFor();
        }
        // JavaBridge.init opens its ends, which waits for ours.
        CompletableFuture<Void> init = CompletableFuture.runAsync(() -> {
            try {
                JavaBridge.init(bridgeArgs);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        OutputStream toServer = new FileOutputStream(prefix + "client2server");
        DataInputStream fromServer = new DataInputStream(new FileInputStream(prefix + "server2client"));
        init.get();

        send(toServer, message(1, "desktop", "host"));
        System.out.println("answer: " + describe(receive(fromServer)));
        send(toServer, message(2, 0, "hello from the desktop host"));
        System.out.println("answer: " + describe(receive(fromServer)));
        System.out.println("callDotNet: " + DotNetBridge.callDotNet("status"));
        JavaBridge.exit();
    }

    static ByteBuffer message(Object... fields) {
        ByteBuffer buffer = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        for (Object field : fields) {
            if (field instanceof Integer) {
                buffer.putInt((Integer) field);
            } else {
                byte[] bytes = ((String) field).getBytes(StandardCharsets.UTF_8);
                buffer.putInt(bytes.length).put(bytes);
            }
        }
        return buffer.flip();
    }

    static void send(OutputStream out, ByteBuffer message) throws Exception {
        ByteBuffer frame = ByteBuffer.allocate(4 + message.remaining()).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(message.remaining()).put(message);
        out.write(frame.array());
        out.flush();
    }

    static ByteBuffer receive(DataInputStream in) throws Exception {
        byte[] length = new byte[4];
        in.readFully(length);
        byte[] message = new byte[ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
        in.readFully(message);
        return ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
    }

    static String describe(ByteBuffer answer) {
        int type = answer.getInt();
        switch (type) {
        case 102:
            return "INIT_OK";
        case 101:
            return "INIT_FAILED " + string(answer);
        case 11:
            return "MSG_RESULT request " + answer.getInt() + ", " + answer.getInt() + " attachments, output '" + string(answer) + "'";
        default:
            return "message type " + type;
        }
    }

    static String string(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
