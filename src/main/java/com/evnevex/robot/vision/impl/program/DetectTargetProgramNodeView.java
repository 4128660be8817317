/*
 * Swing view for the Detect target node, stacking from top to bottom a description, a combo box of
 * calibration targets, a test button, a warning about the zero pose and a feedback text area.
 * Selecting a target saves its index through the contribution, and the contribution writes the
 * stored index back into the box in openView. The test button hands the contribution's
 * detectTarget to a background runner, guarded by a class-wide button lock in
 * CalibInstallationNodeContribution. Every message goes through updateFeedbackLabel.
 */
package com.evnevex.robot.vision.impl.program;

import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView;
import com.evnevex.robot.vision.impl.GenericComponents;
import com.evnevex.robot.vision.impl.Style;
import com.evnevex.robot.vision.impl.installation.CalibInstallationNodeContribution;
import com.evnevex.robot.vision.impl.installation.CalibInstallationNodeView;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class DetectTargetProgramNodeView implements SwingProgramNodeView<DetectTargetProgramNodeContribution>
{

  private final JTextArea feedbackLabel	= new JTextArea();
  /**
   * This field is replaced in createCalibTargetSelector, so setCalibTargetSelectorIndex always
   * acts on the box most recently built by buildUI.
   */
  private JComboBox<String> _targetSelector	= new JComboBox<String>();

  public DetectTargetProgramNodeView()
  {
  }

  @Override
  public void buildUI(JPanel panel, final ContributionProvider<DetectTargetProgramNodeContribution> contribution)
  {
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(createModuleDescriptionLabel());
    panel.add(GenericComponents.createSmallVerticalSpacer());
    panel.add(createCalibTargetSelector(contribution));
    panel.add(GenericComponents.createSmallVerticalSpacer());
    panel.add(createTestDetectionDescription());
    panel.add(GenericComponents.createTinyVerticalSpacer());
    panel.add(testDetectTargetButton(contribution));
    panel.add(GenericComponents.createSmallVerticalSpacer());
    panel.add(createWarningLabel());
    panel.add(GenericComponents.createSmallVerticalSpacer());
    panel.add(GenericComponents.createFeedbackLabel(feedbackLabel));
  }

  private static Box createModuleDescriptionLabel()
  {
    Box descriptionLabelContainer = Box.createHorizontalBox();
    descriptionLabelContainer.setAlignmentX(Component.LEFT_ALIGNMENT);

    String description = "This module will trigger a new detection"
    						+", creates and assigns the variables we_custom_value, we_target_pose and we_pose_valid"
    						+". <br>we_custom_value represents the additional value linked in uniVision from device robot vision"
    						+". <br>This module will also update the installation feature we_ref_frame.";
    descriptionLabelContainer.add(GenericComponents.createImagePreview(new JLabel(), GenericComponents.getInfoIcon()));
    descriptionLabelContainer.add(GenericComponents.createTinyHorizontalSpacer());
    descriptionLabelContainer.add(GenericComponents.createGenericDescription(description));
    
  	return descriptionLabelContainer;
  }
  
  public Box createCalibTargetSelector(final ContributionProvider<DetectTargetProgramNodeContribution> contribution)
  {
    Box calibTargetContainer = GenericComponents.createLeftHorizontalBox();

    _targetSelector	= GenericComponents.createTargetSelector();
    
    // Only SELECTED events are handled, because a change also fires a DESELECTED event for the
    // previous item. The listener also fires when setCalibTargetSelectorIndex changes the index in
    // openView, which saves that index again.
    _targetSelector.addItemListener(new ItemListener() {
		
		@Override
		public void itemStateChanged(ItemEvent itemEvent) {
			
			if (itemEvent.getStateChange() == ItemEvent.SELECTED)
			{
			  // contribution.get() returns the contribution of the node whose view is currently
			  // open, so the index is stored in that node's data model.
			  contribution.get().saveTargetIndex(_targetSelector.getSelectedIndex());
			  updateFeedbackLabel("createCalibTargetSelector", "Set calibration target " + itemEvent.getItem().toString(), null);
			}
		}
	});
    
    calibTargetContainer.add(_targetSelector);
    return calibTargetContainer;
  }

  void setCalibTargetSelectorIndex(int calibTargetIndex)
  {
	  // JComboBox throws IllegalArgumentException for an index below -1 or at least the item
	  // count.
	  _targetSelector.setSelectedIndex(calibTargetIndex);
  }
  
  private static Box createTestDetectionDescription()
  {
	  String description = "Test the detection with the button below."
	  						+" The result will be displayed in the feedback message field below the button.";
	  return GenericComponents.createGenericDescription(description);
  }
  
  Box testDetectTargetButton(final ContributionProvider<DetectTargetProgramNodeContribution> contribution)
  {
	return GenericComponents.createGenericButton(new JButton(), Style.BUTTON_SIZE, "Test detection", new ActionListener()
    {

        @Override
        public void actionPerformed(ActionEvent event)
        {
        	// Only one button action may run at a time across the classes that share this lock.
        	// While it is held, the reason for the active lock is shown instead.
        	if (!CalibInstallationNodeContribution.isButtonLocked())
        	{
        		CalibInstallationNodeContribution.lockButtonCallback("testing target detection");
                GenericComponents.runInBackground( () -> {
                	// The button lock is released in finally once the detection has ended, whether
                	// or not it throws.
                	try {
                		contribution.get().detectTarget();
                	} finally {
                		CalibInstallationNodeContribution.releaseButtonCallback();
                	}
                });
        	} else {
        		updateFeedbackLabel("testDetectTargetButton"
        				, "Button logic for " + CalibInstallationNodeContribution.getButtonLockReason() + " is already active", null);
        	}
        	
        }

    });
  }

  private static Box createWarningLabel()
  {
    Box warningLabelContainer = Box.createHorizontalBox();
    warningLabelContainer.setAlignmentX(Component.LEFT_ALIGNMENT);

    String description = "When no target was found, we_pose_valid is set to False and the pose p[0,0,0,0,0,0] is returned. This is an unsafe pose if not handled properly, so ensure to add error handling.";
    warningLabelContainer.add(GenericComponents.createImagePreview(new JLabel(), GenericComponents.getWarningIcon()));
    warningLabelContainer.add(GenericComponents.createTinyHorizontalSpacer());
    warningLabelContainer.add(GenericComponents.createGenericDescription(description));
    
    return warningLabelContainer;
  }

  /**
   * A call with a null or empty context or message only prints a notice and leaves the label
   * unchanged. Otherwise the console gets consoleMessage, or message when consoleMessage is null
   * or empty, and the formatted message is written to the label through
   * GenericComponents.updateGui.
   */
  void updateFeedbackLabel(final String context, final String message, String consoleMessage)
  {
	  if (context == null || context.isEmpty())
	  {
		  GenericComponents.stampedPrint("updateFeedbackLabel", "No context was provided, feedback label will not be updated");
	  }
	  else if (message == null || message.isEmpty())
	  {
		  GenericComponents.stampedPrint("updateFeedbackLabel", "No message was provided, feedback label will not be updated");
	  }
	  else
	  {
		  if(consoleMessage == null || consoleMessage.isEmpty())
		  {
			  consoleMessage = message;
		  }
		  GenericComponents.stampedPrint(context, consoleMessage);
		  GenericComponents.updateGui(() -> { feedbackLabel.setText(CalibInstallationNodeView.formatFeedbackMessage(message)); });
	  }
  }

}
