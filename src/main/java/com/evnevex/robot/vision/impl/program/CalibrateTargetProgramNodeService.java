/*
 * Registers the calibrate-to-target node type with the URCap framework. It supplies the node's id
 * and title, forbids child nodes, and for every node builds a fresh view plus a contribution bound
 * to that view and the node's DataModel.
 */
package com.evnevex.robot.vision.impl.program;

import com.ur.urcap.api.contribution.ViewAPIProvider;
import com.ur.urcap.api.contribution.program.ContributionConfiguration;
import com.ur.urcap.api.contribution.program.CreationContext;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService;
import com.ur.urcap.api.domain.data.DataModel;

import java.util.Locale;

public class CalibrateTargetProgramNodeService implements SwingProgramNodeService<CalibrateTargetProgramNodeContribution, CalibrateTargetProgramNodeView> {

    @Override
    public String getId() {
        // Identifier the framework uses to tell this node type apart from others.
        return "CalibrateTarget";
    }

    @Override
    public void configureContribution(ContributionConfiguration configuration) {
        // Children are disallowed, so the node stays a leaf in the program tree.
        configuration.setChildrenAllowed(false);
    }

    @Override
    public String getTitle(Locale locale) {
        return "Calibrate to target";
    }

    @Override
    public CalibrateTargetProgramNodeView createView(ViewAPIProvider apiProvider) {
        return new CalibrateTargetProgramNodeView();
    }

    @Override
    public CalibrateTargetProgramNodeContribution createNode(ProgramAPIProvider apiProvider, CalibrateTargetProgramNodeView view, DataModel model, CreationContext context) {
        // The CreationContext is not used; a new node and a loaded one are built the same way.
        return new CalibrateTargetProgramNodeContribution(apiProvider, view, model);
    }
}
