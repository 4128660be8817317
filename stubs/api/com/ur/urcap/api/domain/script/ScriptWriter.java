// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.domain.script;

public interface ScriptWriter {
    void assign(String variableName, String expression);

    void appendLine(String line);

    void writeChildren();

    void ifCondition(String expression);

    void end();

    void defineFunction(String functionName);
}
