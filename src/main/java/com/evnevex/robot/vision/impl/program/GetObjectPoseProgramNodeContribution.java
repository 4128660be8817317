/*
 * Defines a robot program node that, when the program runs, takes the next detected object from
 * the runtime daemon into four global variables and then runs its child nodes. The constructor
 * registers those variables with default values in the node's data model and, for a new node, adds
 * an invalid-pose check subtree under it, so every new node starts with error handling as its
 * children. The node counts as defined only while the shared server connection is up and the
 * calibration installation node reports calibration data.
 */
package com.evnevex.robot.vision.impl.program;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.CreationContext;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.evnevex.robot.vision.impl.installation.CalibInstallationNodeContribution;
import com.evnevex.robot.vision.impl.runtime.daemon.ServerCom;
import com.evnevex.robot.vision.impl.runtime.daemon.XmlRpcRuntimeDaemonInterface;

public class GetObjectPoseProgramNodeContribution implements ProgramNodeContribution {

	private final ProgramAPIProvider _apiProvider;

	GetObjectPoseProgramNodeContribution(ProgramAPIProvider apiProvider, DataModel model, CreationContext context) {
		this._apiProvider = apiProvider;

		// Each default is a URScript expression of the variable's later type: a zero pose, an
		// integer, a quoted string and a boolean.
		GlobalVariableHelper.createGlobalVariableInitialValue(apiProvider, GlobalVariableHelper.LATEST_OBJECT_VARIABLE_NAME,
				"p[0.0,0.0,0.0,0.0,0.0,0.0]", model);
		GlobalVariableHelper.createGlobalVariableInitialValue(apiProvider, GlobalVariableHelper.SHAPE_MODEL_ID_VARIABLE_NAME,
				"0", model);
		GlobalVariableHelper.createGlobalVariableInitialValue(apiProvider, GlobalVariableHelper.CUSTOM_VALUE_VARIABLE_NAME,
				"\"0\"", model);
		GlobalVariableHelper.createGlobalVariableInitialValue(apiProvider, GlobalVariableHelper.POSE_VALID_VARIABLE_NAME,
				"False", model);
		// A loaded or pasted node comes with the children saved with it.
		if (context.getNodeCreationType() == CreationContext.NodeCreationType.NEW) {
			NodeBuilder.createInvalidPoseCheckSubtree(_apiProvider, this);
		}
	}

	@Override
	public void openView() {

	}

	@Override
	public void closeView() {

	}

	@Override
	public String getTitle() {
		return "Get object pose from list";
	}

	@Override
	public boolean isDefined() {
		boolean connectionEstablished = ServerCom.INSTANCE.getConnectionState()
				== ServerCom.MainConnectionState.UNIVISION_CONNECTED;
		boolean calibrationDone = _apiProvider.getProgramAPI()
				.getInstallationNode(CalibInstallationNodeContribution.class).isCalibDataSet();
		return connectionEstablished && calibrationDone;
	}

	@Override
	public void generateScript(ScriptWriter writer) {

		String prefix = XmlRpcRuntimeDaemonInterface.getXmlRpcPrefix();

        // The order matters because get_latest_pose advances the daemon's list index. The shape
        // model and custom value are read first so they match the pose returned after them.
        // get_pose_valid is read last so it reflects that same pose.
        writer.assign(GlobalVariableHelper.SHAPE_MODEL_ID_VARIABLE_NAME, prefix + "get_shape_model_id()");
        writer.assign(GlobalVariableHelper.CUSTOM_VALUE_VARIABLE_NAME, prefix + "get_custom_value()");
		writer.assign(GlobalVariableHelper.LATEST_OBJECT_VARIABLE_NAME, prefix + "get_latest_pose()");
		writer.assign(GlobalVariableHelper.POSE_VALID_VARIABLE_NAME, prefix + "get_pose_valid()");
		// Children run after the assignments, so the generated invalid-pose check sees the fresh
		// we_pose_valid value.
		writer.writeChildren();
	}
}
