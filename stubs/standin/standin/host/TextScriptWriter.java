// Part of the host program stand-in (the teach pendant program is not rebuilt here): writes the
// robot program as indented URScript text.
package standin.host;

import com.ur.urcap.api.domain.script.ScriptWriter;

public class TextScriptWriter implements ScriptWriter {
    private final StringBuilder text = new StringBuilder();
    private int indent;
    /** The node whose script is being written, whose children writeChildren writes. */
    ProgramTree.Node current;

    @Override
    public void assign(String variableName, String expression) {
        appendLine(variableName + " = " + expression);
    }

    /** "end" closes a block and a line ending in ":" opens one. */
    @Override
    public void appendLine(String line) {
        if (line.trim().equals("end")) {
            indent = Math.max(0, indent - 1);
        }
        text.append("  ".repeat(indent)).append(line).append('\n');
        if (line.trim().endsWith(":")) {
            indent++;
        }
    }

    @Override
    public void writeChildren() {
        if (current != null) {
            for (ProgramTree.Node child : current.children) {
                child.write(this);
            }
        }
    }

    @Override
    public void ifCondition(String expression) {
        appendLine("if " + expression + ":");
    }

    @Override
    public void end() {
        appendLine("end");
    }

    @Override
    public void defineFunction(String functionName) {
        appendLine("def " + functionName + "():");
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
