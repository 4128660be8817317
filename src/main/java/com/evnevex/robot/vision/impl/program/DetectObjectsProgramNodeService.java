/*
 * Registers the "Detect objects" Swing program node under the fixed id "ContactServer" and lets
 * other program nodes be nested beneath it. createView builds a fresh view with no arguments.
 * createNode then receives a view of that type and hands it, along with the API provider, data
 * model and creation context, to the new contribution.
 */
package com.evnevex.robot.vision.impl.program;

import com.ur.urcap.api.contribution.ViewAPIProvider;
import com.ur.urcap.api.contribution.program.ContributionConfiguration;
import com.ur.urcap.api.contribution.program.CreationContext;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService;
import com.ur.urcap.api.domain.data.DataModel;

import java.util.Locale;

public class DetectObjectsProgramNodeService implements SwingProgramNodeService<DetectObjectsProgramNodeContribution, DetectObjectsProgramNodeView>
{
    @Override
    public String getId()
    {
        return "ContactServer";
    }

    @Override
    public void configureContribution(ContributionConfiguration configuration)
    {
        // With children allowed, nodes can be placed under this one in the program tree.
        configuration.setChildrenAllowed(true);
    }

    @Override
    public String getTitle(Locale locale)
    {
        return "Detect objects";
    }

    @Override
    public DetectObjectsProgramNodeView createView(ViewAPIProvider apiProvider)
    {
        return new DetectObjectsProgramNodeView();
    }

    @Override
    public DetectObjectsProgramNodeContribution createNode(ProgramAPIProvider apiProvider, DetectObjectsProgramNodeView view, DataModel model, CreationContext context) 
    {
        // The view goes into the contribution so that detection results can be written back to
        // this node's screen.
        return new DetectObjectsProgramNodeContribution(apiProvider, view, model, context);
    }
}
