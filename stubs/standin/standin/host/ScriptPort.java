// Part of the host program stand-in (the teach pendant program is not rebuilt here): the robot
// controller's script port, which receives whole URScript programs.
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScriptPort {
    public static final int PORT = 30002;
    /** Every program received, in order. */
    public final List<String> programs = new CopyOnWriteArrayList<>();

    public ScriptPort() throws IOException {
        ServerSocket serverSocket = new ServerSocket(PORT, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket client = serverSocket.accept(); InputStream in = client.getInputStream()) {
                    String program = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
                    programs.add(program);
                    System.out.println("Script port received:\n" + program);
                } catch (IOException e) {
                    System.out.println("Script port: " + e.getMessage());
                }
            }
        }, "script port");
        thread.setDaemon(true);
        thread.start();
    }
}
