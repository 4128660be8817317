/*
 * Builds the node's static help panel: three info paragraphs stacked vertically with small spacers
 * between them, then a warning row with an icon. The text takes the four global variable names
 * from the helper constants, so renaming a constant also updates the help text. It explains that
 * repeated runs step through the list filled by the "Detect objects" node. The panel has no input
 * widgets, so it holds no state and uses nothing from the contribution provider.
 */
package com.evnevex.robot.vision.impl.program;

import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView;
import com.evnevex.robot.vision.impl.GenericComponents;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GetObjectPoseProgramNodeView implements SwingProgramNodeView<GetObjectPoseProgramNodeContribution> {

	@Override
	public void buildUI(JPanel panel, ContributionProvider<GetObjectPoseProgramNodeContribution> provider) {

		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		final String first_description_par = "This module creates and assigns the variables " + GlobalVariableHelper.SHAPE_MODEL_ID_VARIABLE_NAME
				+ ", " + GlobalVariableHelper.CUSTOM_VALUE_VARIABLE_NAME + ", "
				+ GlobalVariableHelper.LATEST_OBJECT_VARIABLE_NAME + " and "
				+ GlobalVariableHelper.POSE_VALID_VARIABLE_NAME
				+ ". The shape model represents the object ID linked in uniVision.";
		final String second_description_par = "The corresponding object_pose is a pose type, not joint angles type.";
		// The embedded <br> is a line-break tag, so it only takes effect if the description
		// component renders its text as HTML.
		final String third_description_par = "The shape model and object pose are taken from a list which is updated by calling the module \"Detect objects\"."
				+ "<br> When calling this module again the index for the list is increased and the next entry pair from the list is returned. "
				+ "The index is reset when \"Detect objects\" is called. This way this module can be used in a loop for multi detection or single detection.";

		panel.add(GenericComponents.createIconAndDescription(first_description_par, GenericComponents.DescriptionIcons.INFO));
		panel.add(GenericComponents.createSmallVerticalSpacer());
		panel.add(GenericComponents.createIconAndDescription(second_description_par, GenericComponents.DescriptionIcons.INFO));
		panel.add(GenericComponents.createSmallVerticalSpacer());
		panel.add(GenericComponents.createIconAndDescription(third_description_par, GenericComponents.DescriptionIcons.INFO));
		panel.add(GenericComponents.createSmallVerticalSpacer());
		panel.add(createWarningLabel());
	}

	/**
	 * Returns a horizontal box rather than a plain label so the warning icon and its text sit side
	 * by side. The left X alignment sets how the vertical BoxLayout places this row.
	 */
	private static Box createWarningLabel() {
		Box warning = Box.createHorizontalBox();
		warning.setAlignmentX(Component.LEFT_ALIGNMENT);

		// The message restates the runtime rule: when no pose is available the daemon returns all
		// zeros and get_pose_valid reports false.
		String warningMessageText = "When no object was found or no object pose is left, we_pose_valid is set to False and the pose p[0,0,0,0,0,0] is returned."
				+ " This is an unsafe pose if not handled properly, so ensure to add error handling.";
		warning.add(GenericComponents.createImagePreview(new JLabel(), GenericComponents.getWarningIcon()));
		warning.add(GenericComponents.createTinyHorizontalSpacer());
		warning.add(GenericComponents.createGenericDescription(warningMessageText));

		return warning;
	}
}
