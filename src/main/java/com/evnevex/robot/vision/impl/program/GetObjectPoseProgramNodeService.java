/*
 * Registers the "Get object pose" Swing program node under the id "GetObjectPose" and allows child
 * nodes beneath it. It follows the same pattern as the detect-objects service. Its view is built
 * with no arguments, and each node gets its own contribution built from the API provider, data
 * model and creation context.
 */
package com.evnevex.robot.vision.impl.program;

import com.ur.urcap.api.contribution.ViewAPIProvider;
import com.ur.urcap.api.contribution.program.ContributionConfiguration;
import com.ur.urcap.api.contribution.program.CreationContext;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService;
import com.ur.urcap.api.domain.data.DataModel;

import java.util.Locale;

public class GetObjectPoseProgramNodeService implements SwingProgramNodeService<GetObjectPoseProgramNodeContribution, GetObjectPoseProgramNodeView>
{

    @Override
    public String getId()
    {
        return "GetObjectPose";
    }

    @Override
    public void configureContribution(ContributionConfiguration configuration)
    {
        // Children are allowed so that program nodes can run nested under this one.
        configuration.setChildrenAllowed(true);
    }

    @Override
    public String getTitle(Locale locale)
    {
        return "Get object pose";
    }

    @Override
    public GetObjectPoseProgramNodeView createView(ViewAPIProvider apiProvider)
    {
        return new GetObjectPoseProgramNodeView();
    }

    @Override
    public GetObjectPoseProgramNodeContribution createNode(ProgramAPIProvider apiProvider, GetObjectPoseProgramNodeView view, DataModel model, CreationContext context)
    {
        // Unlike the detect-objects node, only the API provider, model and context reach the
        // contribution, so it holds no reference to the view passed here.
        return new GetObjectPoseProgramNodeContribution(apiProvider, model, context);
    }
}
