/*
 * Builds the Swing panel for the calibrate-to-target node: a description, a target combo box, a
 * test button and a feedback text area, stacked vertically. The combo box writes every new
 * selection to the contribution through saveTargetIndex. When the view opens, the contribution
 * pushes the stored index back through setCalibTargetSelectorIndex. The test button is guarded by
 * a lock shared with the installation node and runs the contribution's calibrateTarget in the
 * background. Messages from both sides end up in the feedback area through updateFeedbackLabel.
 */
package com.evnevex.robot.vision.impl.program;

import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView;
import com.evnevex.robot.vision.impl.GenericComponents;
import com.evnevex.robot.vision.impl.Style;
import com.evnevex.robot.vision.impl.installation.CalibInstallationNodeContribution;
import com.evnevex.robot.vision.impl.installation.CalibInstallationNodeView;

import java.awt.event.ItemEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class CalibrateTargetProgramNodeView implements SwingProgramNodeView<CalibrateTargetProgramNodeContribution> {

    private final JTextArea feedbackLabel = new JTextArea();
    /**
     * Replaced in createCalibTargetSelector, so setCalibTargetSelectorIndex acts on the visible
     * selector only after buildUI has run.
     */
    private JComboBox<String> _targetSelector = new JComboBox<>();

    @Override
    public void buildUI(JPanel panel, ContributionProvider<CalibrateTargetProgramNodeContribution> contribution) {
        // Y_AXIS stacks the components top to bottom in the order they are added below.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.add(createModuleDescriptionLabel());
        panel.add(GenericComponents.createSmallVerticalSpacer());

        panel.add(createCalibTargetSelector(contribution));
        panel.add(GenericComponents.createSmallVerticalSpacer());

        panel.add(createTestCalibrationDescription());
        panel.add(GenericComponents.createTinyVerticalSpacer());

        panel.add(testCalibrationButton(contribution));
        panel.add(GenericComponents.createSmallVerticalSpacer());

        panel.add(GenericComponents.createFeedbackLabel(feedbackLabel));
    }

    private static Box createModuleDescriptionLabel() {
        Box box = Box.createHorizontalBox();
        box.setAlignmentX(Box.LEFT_ALIGNMENT);

        String description =
                "This module will trigger a new recalibrate the camera to ground relation. <br>"
                        + "This command wil not create a new calibration file, as result is just saved in the cache.";

        box.add(GenericComponents.createImagePreview(new JLabel(), GenericComponents.getInfoIcon()));
        box.add(GenericComponents.createTinyHorizontalSpacer());
        box.add(GenericComponents.createGenericDescription(description));

        return box;
    }

    private Box createCalibTargetSelector(ContributionProvider<CalibrateTargetProgramNodeContribution> provider) {
        Box box = GenericComponents.createLeftHorizontalBox();

        _targetSelector = GenericComponents.createTargetSelector();
        // Item listeners fire for both the deselected and the newly selected item; checking for
        // SELECTED saves only once per change, and provider.get() resolves the contribution at
        // event time.
        _targetSelector.addItemListener(itemEvent -> {
            if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
                provider.get().saveTargetIndex(_targetSelector.getSelectedIndex());
                updateFeedbackLabel("createCalibTargetSelector", "Set calibration target " + itemEvent.getItem().toString(), null);
            }
        });

        box.add(_targetSelector);

        return box;
    }

    void setCalibTargetSelectorIndex(int calibTargetIndex) {
        _targetSelector.setSelectedIndex(calibTargetIndex);
    }

    private static Box createTestCalibrationDescription() {
        String description = "Test the calibration with the button below. " +
                "The result will be displayed in the feedback message field below the button.";

        return GenericComponents.createGenericDescription(description);
    }

    private Box testCalibrationButton(ContributionProvider<CalibrateTargetProgramNodeContribution> provider) {
        return GenericComponents.createGenericButton(new JButton(), Style.BUTTON_SIZE, "Test calibration", event -> {
            // The lock state is read statically from CalibInstallationNodeContribution, so a
            // button action already running elsewhere blocks this one and the user is shown the
            // stored reason instead.
            if (!CalibInstallationNodeContribution.isButtonLocked()) {
                CalibInstallationNodeContribution.lockButtonCallback("testing target calibration");
                // Running the calibration off the button handler keeps the panel responsive
                // while the direct call runs. The lock is released once the calibration has ended.
                GenericComponents.runInBackground(() -> {
                    try {
                        provider.get().calibrateTarget();
                    } finally {
                        CalibInstallationNodeContribution.releaseButtonCallback();
                    }
                });
            } else {
                updateFeedbackLabel("testCalibrationButton", "Button logic for " + CalibInstallationNodeContribution.getButtonLockReason() + " is already active", null);
            }
        });
    }

    void updateFeedbackLabel(String context, String message, String consoleMessage) {
        // A missing context or message leaves the label untouched and only prints a note.
        if (context == null || context.isEmpty())
            GenericComponents.stampedPrint("updateFeedbackLabel", "No context was provided, feedback label will not be updated");
        else if (message == null || message.isEmpty())
            GenericComponents.stampedPrint("updateFeedbackLabel", "No message was provided, feedback label will not be updated");
        else {
            // Without separate console text the shown message is printed, so every update is also
            // logged under its context.
            if (consoleMessage == null || consoleMessage.isEmpty())
                consoleMessage = message;
            GenericComponents.stampedPrint(context, consoleMessage);
            // The formatted text is handed to updateGui instead of being set directly, because
            // calibrateTarget calls this from its background task.
            GenericComponents.updateGui(() -> feedbackLabel.setText(CalibInstallationNodeView.formatFeedbackMessage(message)));
        }
    }

}
