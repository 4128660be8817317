/*
 * Builds a Polyscope program node that, at runtime, asks the vision daemon over XML-RPC how many
 * objects were detected, prints the daemon's detection log when logging is on, and then runs its
 * child loop. The constructor registers the we_num_objects and we_logging_on globals and then, for
 * a new node, builds a loop subtree. The loop repeats while the count is above zero: it runs a
 * GetObjectPose node and then, if the variable was found, decrements the count. openView and
 * isDefined both read the shared ServerCom connection state and the calibration installation node.
 * detectObjects is the test path: it holds the ServerCom lock while it sends one detection request
 * and reads every section of the reply in order.
 */
package com.evnevex.robot.vision.impl.program;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.CreationContext;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.ProgramAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.program.ProgramModel;
import com.ur.urcap.api.domain.program.nodes.ProgramNodeFactory;
import com.ur.urcap.api.domain.program.nodes.builtin.AssignmentNode;
import com.ur.urcap.api.domain.program.nodes.builtin.LoopNode;
import com.ur.urcap.api.domain.program.structure.TreeNode;
import com.ur.urcap.api.domain.program.structure.TreeStructureException;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.value.expression.Expression;
import com.ur.urcap.api.domain.value.expression.ExpressionBuilder;
import com.ur.urcap.api.domain.value.expression.InvalidExpressionException;
import com.ur.urcap.api.domain.variable.Variable;
import com.evnevex.robot.vision.impl.GenericComponents;
import com.evnevex.robot.vision.impl.installation.CalibInstallationNodeContribution;
import com.evnevex.robot.vision.impl.runtime.daemon.ServerCom;
import com.evnevex.robot.vision.impl.runtime.daemon.ServerCom.MainConnectionState;
import com.evnevex.robot.vision.impl.runtime.daemon.XmlRpcRuntimeDaemonInterface;

import java.io.IOException;

/**
 * This creates a program node in Polyscope to detect objects and to loop over the detected objects,
 * getting the pose of each one
 */
public class DetectObjectsProgramNodeContribution implements ProgramNodeContribution
{

  final DetectObjectsProgramNodeView _view;
  private final ProgramAPI _programAPI;

  /**
   * Data model key that createSubtree uses to look up the we_num_objects variable, so that the
   * loop and the decrement can refer to it.
   */
  private static final String DETECTED_OBJECTS_VARIABLE_KEY = GlobalVariableHelper.getVariableKey("we_num_objects");

  DetectObjectsProgramNodeContribution(ProgramAPIProvider apiProvider, DetectObjectsProgramNodeView view, DataModel dataModel, CreationContext context)
  {
    _programAPI = apiProvider.getProgramAPI();
    _view = view;

    // Registered before createSubtree runs, so that the lookup there can find we_num_objects.
    // we_logging_on starts as False, so the generated log printing stays off unless the program
    // sets it to True.
    GlobalVariableHelper.createGlobalVariableInitialValue(apiProvider, "we_num_objects", "0", dataModel);
    GlobalVariableHelper.createGlobalVariableInitialValue(apiProvider, "we_logging_on", "False", dataModel);

    // A loaded or pasted node comes with the children saved with it.
    if (context.getNodeCreationType() == CreationContext.NodeCreationType.NEW)
    {
      createSubtree(dataModel);
    }
  }


  @Override
  public void openView()
  {
    // The connection is checked first, so the calibration message appears only while uniVision is
    // connected. When both checks pass, no message is shown.
    if (ServerCom.INSTANCE.getConnectionState() != MainConnectionState.UNIVISION_CONNECTED)
    {
      _view.updateFeedbackLabel("DetectObjectsProgramNode", "No connection to uniVision"
          + ", establish connection on URCap installation page first", null);
    }
    // Calibration is not done. Give the user an error.
    else if(!_programAPI
            .getInstallationNode(CalibInstallationNodeContribution.class).isCalibDataSet())
    {
      _view.updateFeedbackLabel("DetectObjectsProgramNode", "No calibration data found"
          + ", perform calibration on URCap Installation page first", null);
    }
  }

  @Override
  public void closeView()
  {
  }

  @Override
  public String getTitle()
  {
    return "Detect Objects";
  }


  @Override
  public boolean isDefined()
  {
    // The node counts as defined only when the shared connection is up and calibration data
    // exists. If either is missing, the node stays undefined.
    boolean univisionConnected	= (ServerCom.INSTANCE.getConnectionState() == MainConnectionState.UNIVISION_CONNECTED);
    boolean calibDataAvailable 	= _programAPI
  		  .getInstallationNode(CalibInstallationNodeContribution.class).isCalibDataSet();
    return univisionConnected && calibDataAvailable;
  }

  @Override
  public void generateScript(ScriptWriter writer)
  {
    String log_message_variable_name = "we_log_message";

    String xmlRpcPrefix = XmlRpcRuntimeDaemonInterface.getXmlRpcPrefix();
    // we_num_objects is overwritten on every run with the daemon's count, and the child loop's
    // condition and decrement then work on that value. For example, a count of 3 gives three
    // passes through the GetObjectPose node before the condition 0 > 0 ends the loop.
    writer.assign("we_num_objects", xmlRpcPrefix + "detect_objects()");
    writer.assign(log_message_variable_name, xmlRpcPrefix + "detection_state_to_log()");

    // call log message only if logging is turned on
    String conditionToCheck = "we_logging_on" +" == "+ "True";
    // The two nested ifs print a message only when logging is on and the daemon returned a
    // non-empty string. Each ifCondition is closed by its own end call below.
    writer.ifCondition(conditionToCheck);

    // Create conditional message only if message string length is greater than 0
    String logMessageLength = "str_len(" + log_message_variable_name +") > 0";

    writer.ifCondition(logMessageLength);

    // Concatenate the log message
    String functionCall = "textmsg(str_cat(\"evnevex - detect objects: \",we_log_message))";
    writer.appendLine(functionCall);

    writer.end(); // End if
    writer.end(); // End if

    // Write the script of the child nodes (the loop over the detected objects)
    writer.writeChildren();
  }


  /**
   * Adds a loop under this node's root with the condition "<name> > 0". Inside the loop it adds a
   * GetObjectPose URCap node, then an assignment "<name> = <name> - 1" when the variable is found
   * in the data model, so that each pass consumes one object. If the variable is missing, the loop
   * still uses the plain name but gets no decrement, and the missing key is only printed. A tree
   * or expression error is printed, and the children added before it stay in place.
   */
  private void createSubtree(DataModel dataModel)
  {
    ProgramModel programModel = _programAPI.getProgramModel();
    ProgramNodeFactory nodeFactory = programModel.getProgramNodeFactory();
    TreeNode root = programModel.getRootTreeNode(this);

    Variable detectedObjects;
    try {
      detectedObjects = GlobalVariableHelper.getVariableFromDataModel(dataModel, DETECTED_OBJECTS_VARIABLE_KEY);
      String detectedObjectsVarName = "we_num_objects";
      if (detectedObjects != null)
      {
        // The expressions below are built from text, so the name inserted here must be the one the
        // program knows the variable by.
        detectedObjectsVarName = detectedObjects.getDisplayName();
      }

      LoopNode loopNode = nodeFactory.createLoopNode();

      ExpressionBuilder expressionBuilderLoop = _programAPI.getValueFactoryProvider().createExpressionBuilder();
      Expression loopVal = expressionBuilderLoop.append(detectedObjectsVarName + " > 0").build();

      // Passing false means the condition is checked at the start of each pass rather than
      // evaluated continuously while the children run.
      loopNode.setConfig(loopNode.getConfigFactory().createExpressionConfig(loopVal, false));

      TreeNode loopRootNode = root.addChild(loopNode);
      loopRootNode.addChild(nodeFactory.createURCapProgramNode(GetObjectPoseProgramNodeService.class));

      if (detectedObjects == null)
      {
        GenericComponents.stampedPrint("getVariableFromDataModel", "Variable (" + DETECTED_OBJECTS_VARIABLE_KEY + ") is not set in data model");
      }
      else
      {
        // The assignment is added after the pose node, so the count drops only after that pass has
        // fetched its pose.
        AssignmentNode assignmentNode = nodeFactory.createAssignmentNode();
        ExpressionBuilder expressionBuilderAssign = _programAPI.getValueFactoryProvider().createExpressionBuilder();
        Expression assignMinus1 = expressionBuilderAssign.append(detectedObjects.getDisplayName() + " - 1").build();
        assignmentNode.setConfig(assignmentNode.getConfigFactory().createExpressionConfig(detectedObjects, assignMinus1));
        loopRootNode.addChild(assignmentNode);
      }
    } catch (TreeStructureException | InvalidExpressionException e) {
      GenericComponents.stampedPrint("createSubtree", e.getMessage());
    }
  }

 /**
  * Asks the calibration installation node to refresh its calibration case, then returns the stored
  * static case. If the refresh throws IllegalStateException, the message is shown and the last
  * stored case is still returned.
  */
 CalibInstallationNodeContribution.CalibrationCase getCalibrationCase()
  {
	  try
	  {
		  CalibInstallationNodeContribution calibrationNode =  _programAPI
						.getInstallationNode(CalibInstallationNodeContribution.class);

		  calibrationNode.updateCalibrationCase();

	  } catch (IllegalStateException e) {
		  _view.updateFeedbackLabel("DetectObjects - getCalibrationCase", e.getMessage(), null);
	  }

	  return CalibInstallationNodeContribution.getCalibrationCase();
  }

  /**
   * Splits a string of custom values, separated by commas and ended by ';', into numObjectsFound
   * entries. Each pass parses up to the next comma, then deletes that value plus one comma from
   * the front; for example, the value "ab" removes three characters. When the comma parse throws,
   * the value is parsed up to ';' instead. A string with no ';' throws IllegalArgumentException
   * before any parsing.
   */
  private static String[] splitCustomValuesString(String fullString, int numObjectsFound) throws IllegalArgumentException
  {
	  String delimiter 	= ",";
	  String postamble 	= ";";
	  String[] customValues;
	  if (fullString.contains(";"))
	  {
		  customValues						= new String[numObjectsFound];
		  String shortenedString 	= fullString;
		  for (int i = 0; i < numObjectsFound; i++)
		  {
			  try
			  {
				  customValues[i] = GenericComponents.parseMessage(shortenedString, null, delimiter);

				  StringBuilder stringBuilder	= new StringBuilder(shortenedString);
				  stringBuilder.delete(0, customValues[i].length()+delimiter.length());
				  shortenedString = stringBuilder.toString();
			  }
			  catch (IllegalArgumentException notContainedError)
			  {
				  customValues[i] = GenericComponents.parseMessage(shortenedString, null, postamble);
			  }
		  }
	  }
	  else
	  {
		  throw new IllegalArgumentException("Cannot find \"" + postamble + "\" in message \"" + fullString + "\"");
	  }
	  return customValues;
  }

  /**
   * Trigger the detection of objects
   */
  void detectObjects()
  {
    try {
      // The lock spans the request and every read that follows, because the reply arrives as
      // several sections that are read one after another from the same connection.
      ServerCom.INSTANCE.lockServerCom("detectObjects - For detecting objects, not xmlrpc");

      String poseInfoMsg = ServerCom.INSTANCE.sendDetectObjects(getCalibrationCase());
      if (ServerCom.isResponseOK(poseInfoMsg))
      {
          XmlRpcRuntimeDaemonInterface.PoseInformation poseInformation = XmlRpcRuntimeDaemonInterface.getPoseInformationFromServerResponse(poseInfoMsg);
          _view.updateFeedbackLabel("DetectObjectsProgramNode - detectObjects", poseInformation.numObjectsDetected + " Object detected", null);
          // Reads one pose block per object, then all the shape model data in one read sized
          // shapeModelSize times the count, then the custom value string. For example, 2 objects
          // with a shapeModelSize of 100 read 200. The returned data is not kept here.
          for (int i = 0; i < poseInformation.numObjectsDetected; i++) {
              ServerCom.INSTANCE.receiveObjectPoses(poseInformation.poseSize);
          }
          ServerCom.INSTANCE.readShapeModelData(poseInformation.shapeModelSize * poseInformation.numObjectsDetected);
          String customValuesString = ServerCom.INSTANCE.readCustomValue(poseInformation.customValueSize);
          // Called for its check only: a string with no ';' throws, which the catch below reports
          // in the feedback label.
          splitCustomValuesString(customValuesString, poseInformation.numObjectsDetected);
      } else {
          String shortServerResponse = ServerCom.shortenFeedbackMessage(poseInfoMsg);
          _view.updateFeedbackLabel("DetectObjectsProgramNode - detectObjects", shortServerResponse, null);
          GenericComponents.stampedPrint("detect_objects", shortServerResponse);
      }
    } catch (IOException | IllegalStateException | IllegalArgumentException | IndexOutOfBoundsException e){
      GenericComponents.stampedPrint("detect_objects", e.getMessage());
      _view.updateFeedbackLabel("DetectObjectsProgramNode - detectObjects", e.getMessage(), null);
    } finally {
      // Ensure to release the server communication lock
      ServerCom.INSTANCE.unlockServerCom();
    }
  }


}
