// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.contribution.program.swing;

import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.ProgramNodeContribution;

import javax.swing.JPanel;

public interface SwingProgramNodeView<C extends ProgramNodeContribution> {
    void buildUI(JPanel panel, ContributionProvider<C> provider);
}
