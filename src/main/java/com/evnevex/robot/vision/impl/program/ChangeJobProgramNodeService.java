/*
 * Registers the "Change job" program node with the URCap framework, giving it a fixed id, a title,
 * a Swing view and a contribution. The contribution receives that view and the node's data model,
 * and the creation context is ignored.
 */
package com.evnevex.robot.vision.impl.program;

import com.ur.urcap.api.contribution.ViewAPIProvider;
import com.ur.urcap.api.contribution.program.ContributionConfiguration;
import com.ur.urcap.api.contribution.program.CreationContext;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService;
import com.ur.urcap.api.domain.data.DataModel;

import java.util.Locale;

public class ChangeJobProgramNodeService
        implements SwingProgramNodeService<ChangeJobProgramNodeContribution, ChangeJobProgramNodeView> {

    @Override
    public String getId() {
        // This constant id identifies the node type to the framework, so it should stay stable.
        return "ChangeJob";
    }

    @Override
    public void configureContribution(ContributionConfiguration configuration) {
        // The node accepts no children, so no program nodes can be nested under it.
        configuration.setChildrenAllowed(false);
    }

    @Override
    public String getTitle(Locale locale) {
        // The same title is returned for every locale.
        return "Change job";
    }

    @Override
    public ChangeJobProgramNodeView createView(ViewAPIProvider apiProvider) {
        return new ChangeJobProgramNodeView();
    }

    @Override
    public ChangeJobProgramNodeContribution createNode(ProgramAPIProvider apiProvider,
            ChangeJobProgramNodeView view,
            DataModel model,
            CreationContext context) {
        return new ChangeJobProgramNodeContribution(apiProvider, view, model);
    }
}
