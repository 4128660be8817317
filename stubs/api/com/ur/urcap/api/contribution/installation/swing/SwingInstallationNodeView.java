// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.contribution.installation.swing;

import com.ur.urcap.api.contribution.InstallationNodeContribution;

import javax.swing.JPanel;

public interface SwingInstallationNodeView<C extends InstallationNodeContribution> {
    void buildUI(JPanel panel, C contribution);
}
