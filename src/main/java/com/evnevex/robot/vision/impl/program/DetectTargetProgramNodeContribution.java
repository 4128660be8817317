/*
 * Program node that, at runtime, fills we_target_pose, we_pose_valid and we_custom_value from
 * XML-RPC calls to the daemon for the calibration target chosen in the view. The chosen target is
 * stored as an index in the node's data model and written through the undo/redo manager.
 * getSelectedTarget maps that index to a CalibrationTargets constant, which both generateScript and
 * detectTarget use. The constructor registers the three globals and, for a new node, attaches an
 * invalid-pose check subtree. detectTarget, run from the view's test button, holds the ServerCom
 * lock while it fetches the pose, updates the installation's reference frame feature and reports
 * the result.
 */
package com.evnevex.robot.vision.impl.program;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.CreationContext;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.undoredo.UndoRedoManager;
import com.evnevex.robot.vision.impl.GenericComponents;
import com.evnevex.robot.vision.impl.RobotVisionAPIHandler;
import com.evnevex.robot.vision.impl.installation.CalibInstallationNodeContribution;
import com.evnevex.robot.vision.impl.runtime.daemon.ServerCom;
import com.evnevex.robot.vision.impl.runtime.daemon.ServerCom.MainConnectionState;
import com.evnevex.robot.vision.impl.runtime.daemon.XmlRpcRuntimeDaemonInterface;

import java.io.IOException;
import java.util.Arrays;

import javax.management.BadAttributeValueExpException;

/**
 * This node will be used to detect the calibration target
 */
public class DetectTargetProgramNodeContribution implements ProgramNodeContribution
{


  final DetectTargetProgramNodeView _view;
  final DataModel _dataModel;
  private final ProgramAPIProvider _apiProvider;
  private final UndoRedoManager _undoRedoManager;
  private static final String TARGET_INDEX_KEY = "targetSelectorDetectTargetIndexKey";


  DetectTargetProgramNodeContribution(ProgramAPIProvider apiProvider, DetectTargetProgramNodeView view, DataModel dataModel, CreationContext context)
  {

    _undoRedoManager = apiProvider.getProgramAPI().getUndoRedoManager();
    _apiProvider = apiProvider;
    _view = view;
    _dataModel = dataModel;



    // The starting values are a zero pose and False, matching the result the view's warning
    // describes when no target is found. The custom value is a script string literal, hence the
    // escaped quotes.
    GlobalVariableHelper.createGlobalVariableInitialValue(apiProvider, "we_target_pose", "p[0.0,0.0,0.0,0.0,0.0,0.0]", dataModel);
    GlobalVariableHelper.createGlobalVariableInitialValue(apiProvider, "we_custom_value", "\"0\"", dataModel);
    GlobalVariableHelper.createGlobalVariableInitialValue(apiProvider, "we_pose_valid", "False", dataModel);

    // A loaded or pasted node comes with the children saved with it.
    if (context.getNodeCreationType() == CreationContext.NodeCreationType.NEW)
    {
      NodeBuilder.createInvalidPoseCheckSubtree(_apiProvider, this);
    }

  }


  @Override
  public void openView()
  {
    // The stored index is copied into the combo box each time the view opens, so the box shows the
    // choice of the node being opened.
    setComboBoxToDataModel();
    if (ServerCom.INSTANCE.getConnectionState() != MainConnectionState.UNIVISION_CONNECTED)
    {
        _view.updateFeedbackLabel("DetectTargetProgram - openView"
          , "No connection to uniVision, establish connection on URCap installation page first", null);
    }
  }

  @Override
  public void closeView()
  {
  }

  @Override
  public String getTitle()
  {
    return "Get target pose";
  }


  @Override
  public boolean isDefined()
  {
    boolean univisionConnected 	= ServerCom.INSTANCE.getConnectionState() == MainConnectionState.UNIVISION_CONNECTED;
    boolean calibDataAvailable	= _apiProvider.getProgramAPI()
    		.getInstallationNode(CalibInstallationNodeContribution.class).isCalibDataSet();
    return univisionConnected && calibDataAvailable;
  }

  @Override
  public void generateScript(ScriptWriter writer)
  {
    String xmlRpcPrefix = XmlRpcRuntimeDaemonInterface.getXmlRpcPrefix();
    // The target name is quoted so the script passes it as a string argument, for example
    // get_target_pose("NAME").
    writer.assign("we_target_pose", xmlRpcPrefix + "get_target_pose("
                                                  + "\""+ getSelectedTarget().toString() + "\")");
    writer.assign("we_pose_valid", xmlRpcPrefix + "get_pose_valid()");        
    writer.assign("we_custom_value", xmlRpcPrefix + "get_target_id()");
    // The invalid-pose check subtree runs after the assignments, so it sees the fresh we_pose_valid.
    writer.writeChildren();
  }

  CalibInstallationNodeContribution.CalibrationTargets getSelectedTarget()
  {
	  // The stored index is used directly into values(), so an index outside the enum's range
	  // throws ArrayIndexOutOfBoundsException. The combo box order must therefore match the enum
	  // order.
	  return CalibInstallationNodeContribution.CalibrationTargets.values()[getPreviousTargetFromDataModel()];
  }


  /**
   * Trigger the detection of the target
   */
  void detectTarget()
  {
    try {
      ServerCom.INSTANCE.lockServerCom("detectTarget - For detecting the target, not xmlrpc");

      Double[] poseBuffer = RobotVisionAPIHandler.getTargetPose(getSelectedTarget().toString());
      
      // Update the reference frame feature with the detected pose
      CalibInstallationNodeContribution calibrationNode	= _apiProvider.getProgramAPI().getInstallationNode(CalibInstallationNodeContribution.class);
      // Returns early on failure. The finally block still releases the lock.
      if (!calibrationNode.updateReferenceFrameFeature(poseBuffer))
      {
    	  _view.updateFeedbackLabel("DetectTargetProgramNode - detectTarget", "Failed to update reference frame feature", null);
    	  return;
      }
      
      // Index 0 fetches the first custom value, which is reported as the target code next to the
      // pose.
      String customValuesString = RobotVisionAPIHandler.getValue(0);
      String poseString			= Arrays.toString(poseBuffer);
      String message			= "Detected target pose: " + poseString + " | Target code: " + customValuesString;
      _view.updateFeedbackLabel("DetectTargetProgramNode - detectTarget", message, null);
      
    } catch (IOException | IllegalStateException | IllegalArgumentException | IndexOutOfBoundsException | BadAttributeValueExpException e){
      GenericComponents.stampedPrint("detectTarget", e.getMessage());
      _view.updateFeedbackLabel("DetectTargetProgramNode - detectTarget", e.getMessage(), null);
    } finally {
        // Ensure to release the server communication lock
        ServerCom.INSTANCE.unlockServerCom();
    }
  }

  /**
   * Saving the index just read also writes the default 0 into the data model the first time a
   * node's view is opened.
   */
  private void setComboBoxToDataModel()
  {
	// Get index from the data model and set combo box to it
	int initialSelection	= getPreviousTargetFromDataModel();
	_view.setCalibTargetSelectorIndex(initialSelection);
	// Store the index in the data model
	saveTargetIndex(initialSelection);
  }


  void saveTargetIndex(int calibTargetIndex)
  {
	  // Data model changes made from the UI go through recordChanges so that they can be undone as
	  // one step.
	  _undoRedoManager.recordChanges((() -> {
		  _dataModel.set(TARGET_INDEX_KEY, calibTargetIndex);
	  }));
  }

  /**
   *
   * @return The stored index if it exists, 0 otherwise
   */
  int getPreviousTargetFromDataModel()
  {
    return _dataModel.get(TARGET_INDEX_KEY, 0);
  }

}
