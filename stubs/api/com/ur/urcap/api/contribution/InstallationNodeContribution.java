// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.contribution;

import com.ur.urcap.api.domain.script.ScriptWriter;

public interface InstallationNodeContribution {
    void openView();

    void closeView();

    void generateScript(ScriptWriter writer);
}
