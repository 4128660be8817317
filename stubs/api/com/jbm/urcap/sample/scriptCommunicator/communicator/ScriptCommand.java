// Stand-in for the script communicator sample's ScriptCommand (third-party, served by no registry).
package com.jbm.urcap.sample.scriptCommunicator.communicator;

/**
 * The lines of one named URScript program.
 */
public class ScriptCommand {
    private final String name;
    private final StringBuilder lines = new StringBuilder();

    public ScriptCommand(String name) {
        this.name = name;
    }

    public void appendLine(String line) {
        lines.append("  ").append(line).append('\n');
    }

    String toProgram() {
        return "def " + name + "():\n" + lines + "end\n";
    }
}
