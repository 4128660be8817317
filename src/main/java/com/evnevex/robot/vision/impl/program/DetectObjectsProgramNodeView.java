package com.evnevex.robot.vision.impl.program;

import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView;
import com.evnevex.robot.vision.impl.GenericComponents;
import com.evnevex.robot.vision.impl.Style;
import com.evnevex.robot.vision.impl.installation.CalibInstallationNodeContribution;
import com.evnevex.robot.vision.impl.installation.CalibInstallationNodeView;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Swing view for Detect Objects. It offers a test detection button and a feedback text area.
 */
public class DetectObjectsProgramNodeView implements SwingProgramNodeView<DetectObjectsProgramNodeContribution>
{
    /**
     * Input field for the object height, not added to the user interface
     */
    final JTextField inputFieldObjectHeight = new JTextField();
    
    /**
     * Panel for success, fail and info messages to the user
     */
    private final JTextArea feedbackLabel = new JTextArea();
    
    @Override
    public void buildUI(JPanel panel, ContributionProvider<DetectObjectsProgramNodeContribution> provider)
    {        
        // Set Layout of main panel
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        
        // First row - short description of module
        panel.add(createModuleDescriptionLabel());
        
        // Small space
        panel.add(GenericComponents.createSmallVerticalSpacer());
        
        // second row - description of Button
        panel.add(createTestDetectionDescription());
        
        // Small space
        panel.add(GenericComponents.createTinyVerticalSpacer());
        
        // Third row - test detection button
        panel.add(testDetectObjectsButton(provider));
        
        // Small space
        panel.add(GenericComponents.createSmallVerticalSpacer());
        
        // Fourth row - feedback
        panel.add(GenericComponents.createFeedbackLabel(feedbackLabel));
    }
    
    private static Box createModuleDescriptionLabel()
    {
        Box box = Box.createHorizontalBox();
        box.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        String description = "This module will trigger a new detection and update the shape model and object pose list when called. <br>" +
                                "The tree generated with this module is just a template how the multi detection can be used.";
        
        box.add(GenericComponents.createImagePreview(new JLabel(), GenericComponents.getInfoIcon()));        
        box.add(GenericComponents.createTinyHorizontalSpacer());
        box.add(GenericComponents.createGenericDescription(description));
        
        return box;
    }
    
    private static Box createTestDetectionDescription()
    {
        String description = "Test the detection with the button below. The result will be displayed in the feedback message field below the button.";
        return GenericComponents.createGenericDescription(description);
    }
    
    /**
     * Method to add test detection button to user interface
     * @param provider provider of object of type DetectObjectsProgramNodeContribution
     */
    Box testDetectObjectsButton(ContributionProvider<DetectObjectsProgramNodeContribution> provider)
    {
        // Create box element with button
        Box box = GenericComponents.createGenericButton(new JButton(), Style.BUTTON_SIZE, "Test detection", 
                                                        (actionEvent) ->
                                                        {
                                                            // check if button callback is already locked and lock if not
                                                            if(!CalibInstallationNodeContribution.isButtonLocked())
                                                            {
                                                                // lock button logic, but allow to unlock from anwhere in this URCap using the method CalibInstallationNodeContribution.releaseButtonCallback()
                                                                CalibInstallationNodeContribution.lockButtonCallback("testing object detection");
                                                                // This runs the detect objects in the background while the gui is able to update
                                                                GenericComponents.runInBackground(() ->
                                                                {
                                                                    // The lock is released in finally, once the detection
                                                                    // has ended, whether or not it throws.
                                                                    try
                                                                    {
                                                                        (provider.get()).detectObjects();
                                                                    }
                                                                    finally
                                                                    {
                                                                        // Unlock button logic
                                                                        CalibInstallationNodeContribution.releaseButtonCallback();
                                                                    }
                                                                });
                                                            }
                                                            else // show error feedback label
                                                            {
                                                                // While locked, a press only reports which action
                                                                // holds the lock.
                                                                updateFeedbackLabel("testDetectObjectsButton", 
                                                                                        "Button logic for " + CalibInstallationNodeContribution.getButtonLockReason() + " is already active", 
                                                                                        null);
                                                            }
                                                        });
        
        return box;
    }
    
    void updateInputFieldObjectHeight(String textInput)
    {
        inputFieldObjectHeight.setText(textInput);
    }
    
    /**
     * Method to update the feedback label in this view
     * @param context Name of method that is writing the feedback message
     * @param message message to be shown on UI
     * @param consoleMessage message to be written to teach pendant console and logfile
     */
    void updateFeedbackLabel(String context, String message, String consoleMessage)
    {
        // A null or empty context or message leaves the label unchanged and only writes a console
        // note.
        if(context != null && !context.isEmpty())
        {
            if(message != null && !message.isEmpty())
            {
                if(consoleMessage == null || consoleMessage.isEmpty())
                {
                    // When no console text is given, the UI message is also written to the
                    // console.
                    consoleMessage = message;
                }
                
                GenericComponents.stampedPrint(context, consoleMessage);
                // message is never reassigned, which lets the lambda capture it. consoleMessage is
                // reassigned above, so it could not be captured.
                GenericComponents.updateGui(() -> feedbackLabel.setText(CalibInstallationNodeView.formatFeedbackMessage(message)));
            }
            else
            {
                GenericComponents.stampedPrint("updateFeedbackLabel", "No message was provided, feedback label will not be updated");
            }
        }
        else
        {
            GenericComponents.stampedPrint("updateFeedbackLabel", "No context was provided, feedback label will not be updated");
        }
    }    
}
