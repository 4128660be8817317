// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.domain.program.nodes;

import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService;
import com.ur.urcap.api.domain.program.nodes.builtin.AssignmentNode;
import com.ur.urcap.api.domain.program.nodes.builtin.IfNode;
import com.ur.urcap.api.domain.program.nodes.builtin.LoopNode;
import com.ur.urcap.api.domain.program.nodes.builtin.PopupNode;

public interface ProgramNodeFactory {
    IfNode createIfNode();

    PopupNode createPopupNode();

    LoopNode createLoopNode();

    AssignmentNode createAssignmentNode();

    CommentNode createCommentNode();

    HaltNode createHaltNode();

    URCapProgramNode createURCapProgramNode(Class<? extends SwingProgramNodeService<?, ?>> serviceClass);
}
