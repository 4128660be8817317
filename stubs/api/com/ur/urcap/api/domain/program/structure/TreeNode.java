// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.domain.program.structure;

import com.ur.urcap.api.domain.program.nodes.ProgramNode;

public interface TreeNode {
    TreeNode addChild(ProgramNode programNode) throws TreeStructureException;
}
