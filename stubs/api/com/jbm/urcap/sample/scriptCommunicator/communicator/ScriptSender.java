// Stand-in for the script communicator sample's ScriptSender (third-party, served by no registry).
package com.jbm.urcap.sample.scriptCommunicator.communicator;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends a named URScript program as text to the robot controller's script port, which runs it.
 */
public class ScriptSender {
    /** The controller's secondary client interface takes whole programs. */
    static final int SCRIPT_PORT = 30002;

    private final String host;

    public ScriptSender(String host) {
        this.host = host;
    }

    public void sendScriptCommand(ScriptCommand command) {
        try (Socket socket = new Socket(host, SCRIPT_PORT)) {
            OutputStream out = socket.getOutputStream();
            out.write(command.toProgram().getBytes(StandardCharsets.US_ASCII));
            out.flush();
        } catch (IOException e) {
            System.out.println("ScriptSender: could not send program to " + host + ":" + SCRIPT_PORT + ": " + e.getMessage());
        }
    }
}
