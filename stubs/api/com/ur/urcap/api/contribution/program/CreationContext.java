// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.contribution.program;

public interface CreationContext {
    /** Whether the host creates the node as a new one, or for a node loaded with a program or pasted. */
    NodeCreationType getNodeCreationType();

    enum NodeCreationType {
        NEW, LOADED, PASTED
    }
}
