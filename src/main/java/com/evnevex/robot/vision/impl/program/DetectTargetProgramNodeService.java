/*
 * Registers the Detect target node with Polyscope. It supplies the node's id and title, a new
 * view, and a new DetectTargetProgramNodeContribution built with each node's data model. Children
 * are allowed, so the invalid-pose check subtree that the contribution builds can sit under this
 * node.
 */
package com.evnevex.robot.vision.impl.program;

import com.ur.urcap.api.contribution.ViewAPIProvider;
import com.ur.urcap.api.contribution.program.ContributionConfiguration;
import com.ur.urcap.api.contribution.program.CreationContext;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService;
import com.ur.urcap.api.domain.data.DataModel;

import java.util.Locale;

/**
 * This is a service for the node to detect the calibration target
 */
public class DetectTargetProgramNodeService implements SwingProgramNodeService<DetectTargetProgramNodeContribution, DetectTargetProgramNodeView>
{

  @Override
  public String getId() {
    // Saved programs refer to the node type by this id, so changing it breaks loading of existing
    // programs that use this node.
    return "DetectTarget";
  }

  @Override
  public void configureContribution(ContributionConfiguration configuration){
      configuration.setChildrenAllowed(true);
    // allow the program node to contain children
  }

  @Override
  public String getTitle(Locale locale) {
    return "Detect target";
  }

  @Override
  public DetectTargetProgramNodeView createView(ViewAPIProvider apiProvider) {
    return new DetectTargetProgramNodeView();
  }

  @Override
  public DetectTargetProgramNodeContribution createNode(ProgramAPIProvider apiProvider, DetectTargetProgramNodeView view,
                                                        DataModel model, CreationContext context) {
    return new DetectTargetProgramNodeContribution(apiProvider, view, model, context);
  }
}
