/*
 * Builds the Swing panel of the "Change job" program node, stacked top to bottom: a description, a
 * job-name field that opens the robot keyboard when pressed, a button that asks the contribution
 * to load the job, a hint and a feedback area. The test button relies on a static lock kept by
 * CalibInstallationNodeContribution and is refused while another button action holds it.
 * updateJobNameField and updateFeedbackLabel are package-private, so other code in this package
 * can refresh the view.
 */
package com.evnevex.robot.vision.impl.program;

import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardTextInput;
import com.evnevex.robot.vision.impl.GenericComponents;
import com.evnevex.robot.vision.impl.Style;
import com.evnevex.robot.vision.impl.installation.CalibInstallationNodeContribution;
import com.evnevex.robot.vision.impl.installation.CalibInstallationNodeView;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ChangeJobProgramNodeView implements SwingProgramNodeView<ChangeJobProgramNodeContribution>{

    /**
     * Package-private so that other code in this package can reach it; the keyboard opens over
     * this field, and updateJobNameField writes into it.
     */
    final JTextField jobNameField = new JTextField();
    /**
     * Wrapped by createFeedbackLabel at the bottom of the panel and written only through
     * updateFeedbackLabel.
     */
    private final JTextArea feedbackField = new JTextArea();

    @Override
    public void buildUI(JPanel panel, final ContributionProvider<ChangeJobProgramNodeContribution> provider) {
        // A Y_AXIS BoxLayout stacks children in the order they are added, so the order of the add
        // calls below is the on-screen order.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.add(createNodeInfoLabel());
        panel.add(GenericComponents.createSmallVerticalSpacer());
        panel.add(createJobNameDescription());
        panel.add(GenericComponents.createTinyVerticalSpacer());
        panel.add(createJobNameInputField(provider));
        panel.add(GenericComponents.createSmallVerticalSpacer());
        panel.add(createTestLoadJobDescription());
        panel.add(GenericComponents.createTinyVerticalSpacer());
        panel.add(createTestLoadingJobButton(provider));
        panel.add(GenericComponents.createSmallVerticalSpacer());
        panel.add(createFunctionDropDownHint());
        panel.add(GenericComponents.createSmallVerticalSpacer());
        // Two small spacers in a row leave a double gap above the feedback area.
        panel.add(GenericComponents.createSmallVerticalSpacer());
        panel.add(GenericComponents.createFeedbackLabel(feedbackField));
    }

    private static Box createNodeInfoLabel() {
        String description =
                "The node loads the uniVision job only if it is not already loaded. " +
                "The response message is provided to the robots log.";
        return GenericComponents.createGenericDescription(description);
    }

    private static Box createJobNameDescription() {
        String description = "Click on the field below and enter the uniVision job that shall be loaded";
        return GenericComponents.createGenericDescription(description);
    }

    private Box createJobNameInputField(final ContributionProvider<ChangeJobProgramNodeContribution> provider) {
        return GenericComponents.createInputField(
                jobNameField,
                new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent mouseEvent) {
                        // The contribution is fetched from the provider on each press instead of
                        // being stored, so both the keyboard and its callback come from the
                        // contribution in place at that moment.
                        KeyboardTextInput keyboardInput = provider.get()
                                .provideKeyboardForJobName();
                        keyboardInput.show(jobNameField, provider.get()
                                .callbackForJobName());
                    }
                });
    }

private static Box createTestLoadJobDescription() {
    String description = "You can check the validity of the name by loading the job with the button below";
    return GenericComponents.createGenericDescription(description);
}

    private Box createTestLoadingJobButton(final ContributionProvider<ChangeJobProgramNodeContribution> provider) {
        return GenericComponents.createGenericButton(new JButton(), Style.BUTTON_SIZE, "Test loading job", action -> {
            // If another action already holds the shared lock, the click does not load anything
            // and only reports which action is active.
            if (!CalibInstallationNodeContribution.isButtonLocked()) {
                CalibInstallationNodeContribution.lockButtonCallback("loading uniVision job");

                // The installation's loadUnivisionJob releases the lock once the load has ended,
                // also when loading throws, so it cannot block every button that uses it.
                provider.get().loadUnivisionJob();
            } else {
                // Passing null makes updateFeedbackLabel log the feedback text itself; with the
                // lock reason "loading uniVision job", both read "Button logic for loading
                // uniVision job is already active".
                updateFeedbackLabel("createTestLoadingJobButton",
                        "Button logic for " + CalibInstallationNodeContribution.getButtonLockReason() + " is already active",
                        null);
            }
        });
    }

    void updateJobNameField(String jobName) {
        // Only changes the text shown in the field.
        jobNameField.setText(jobName);
    }

    private static Box createFunctionDropDownHint() {
        Box box = Box.createHorizontalBox();
        // Left alignment lines this horizontal row up on the left inside the vertical BoxLayout.
        box.setAlignmentX(Component.LEFT_ALIGNMENT);

        String description = "When using the corresponding function from the function drop down in the script module the function " +
                "returns the message as a string, so consider using a variable if the message shall be used";

        box.add(GenericComponents.createImagePreview(new JLabel(), GenericComponents.getInfoIcon()));
        box.add(GenericComponents.createTinyHorizontalSpacer());
        box.add(GenericComponents.createGenericDescription(description));
        return box;
    }

    /**
     * Logs consoleMessage under the given context, or message when consoleMessage is null or
     * empty, then shows the formatted message in the feedback area. Both context and message must
     * be non-empty; otherwise only a note is logged and the area keeps its old text. message is
     * final because the lambda captures it, while consoleMessage is reassigned and used only
     * outside the lambda.
     */
    void updateFeedbackLabel(final String context, final String message, String consoleMessage) {
        if (context != null && !context.isEmpty()) {
            if (message != null && !message.isEmpty()) {
                if (consoleMessage == null || consoleMessage.isEmpty()) {
                    consoleMessage = message;
                }

                GenericComponents.stampedPrint(context, consoleMessage);
                // The area is changed through GenericComponents.updateGui, and the text uses the
                // same formatFeedbackMessage as CalibInstallationNodeView.
                GenericComponents.updateGui(() -> feedbackField.setText(CalibInstallationNodeView.formatFeedbackMessage(message)));
            } else {
                GenericComponents.stampedPrint("updateFeedbackLabel", "No message was provided, feedback label will not be updated");
            }
        } else {
            GenericComponents.stampedPrint("updateFeedbackLabel", "No context was provided, feedback label will not be updated");
        }
    }
}
