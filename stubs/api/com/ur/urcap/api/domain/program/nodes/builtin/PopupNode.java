// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.domain.program.nodes.builtin;

import com.ur.urcap.api.domain.program.nodes.ProgramNode;

public interface PopupNode extends ProgramNode {
    PopupNode setMessage(String message);

    void setType(Type type);

    enum Type {
        ERROR
    }
}
