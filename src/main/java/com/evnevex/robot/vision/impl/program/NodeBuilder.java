/*
 * Adds an error-handling branch under a program node. The branch is an If node testing whether the
 * pose-valid global equals False, and it holds a placeholder comment, an error popup and a Halt
 * node. The If node becomes a child of the contribution's root tree node, so it runs after the
 * node's own assignments when generateScript writes the children. Tree or expression errors are
 * only logged, and any nodes added before the failure stay in place.
 */
package com.evnevex.robot.vision.impl.program;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.program.ProgramModel;
import com.ur.urcap.api.domain.program.nodes.ProgramNodeFactory;
import com.ur.urcap.api.domain.program.nodes.builtin.IfNode;
import com.ur.urcap.api.domain.program.nodes.builtin.PopupNode;
import com.ur.urcap.api.domain.program.structure.TreeNode;
import com.ur.urcap.api.domain.program.structure.TreeStructureException;
import com.ur.urcap.api.domain.value.expression.Expression;
import com.ur.urcap.api.domain.value.expression.ExpressionBuilder;
import com.ur.urcap.api.domain.value.expression.InvalidExpressionException;
import com.evnevex.robot.vision.impl.GenericComponents;

final class NodeBuilder {
    static void createInvalidPoseCheckSubtree(ProgramAPIProvider apiProvider,
                                              ProgramNodeContribution contribution) {
        ProgramModel programModel = apiProvider.getProgramAPI().getProgramModel();
        ProgramNodeFactory nodeFactory = programModel.getProgramNodeFactory();

        // Get a pointer to the current node
        TreeNode root = programModel.getRootTreeNode(contribution);

        try {
            // Create the if-node and add it as a child
            IfNode ifPoseNotValid = nodeFactory.createIfNode();

            ExpressionBuilder expressionBuilderIf = apiProvider.getProgramAPI().getValueFactoryProvider().createExpressionBuilder();
            // The condition names the global directly. The contribution constructor creates that
            // variable before calling this method.
            Expression isPoseValidCondition =
                    expressionBuilderIf.append(GlobalVariableHelper.POSE_VALID_VARIABLE_NAME + " == False").build();
            ifPoseNotValid.setExpression(isPoseValidCondition);
            TreeNode ifRootNode = root.addChild(ifPoseNotValid);
            // Children are appended in order, so the placeholder comment sits above the popup and
            // the halt inside the branch.
            ifRootNode.addChild(nodeFactory.createCommentNode().setComment("Add error handling here"));

            // Popup to indicate error
            PopupNode badPosePopup = nodeFactory.createPopupNode().setMessage("Pose not valid.");
            badPosePopup.setType(PopupNode.Type.ERROR);
            ifRootNode.addChild(badPosePopup);

            // Halt program
            ifRootNode.addChild(nodeFactory.createHaltNode());

        } catch (TreeStructureException | InvalidExpressionException e) {
            GenericComponents.stampedPrint("createSubtree", e.getMessage());
        }
    }
}
