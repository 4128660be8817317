// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.domain;

import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.domain.program.ProgramModel;
import com.ur.urcap.api.domain.undoredo.UndoRedoManager;
import com.ur.urcap.api.domain.variable.VariableModel;

public interface ProgramAPI {
    ProgramModel getProgramModel();

    ValueFactoryProvider getValueFactoryProvider();

    VariableModel getVariableModel();

    UndoRedoManager getUndoRedoManager();

    <T extends InstallationNodeContribution> T getInstallationNode(Class<T> installationNodeClass);
}
