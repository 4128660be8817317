/*
 * Backs the vision calibration installation screen. It keeps connection settings, calibration
 * case, taught poses, job names, target choice and safety offset in the installation DataModel,
 * and drives the vision server through the ServerCom singleton. Two static java.util.Timer loops
 * do the polling: a connection check every 300 ms while the connection slider is on, and a
 * preview-image livestream every 500 ms on the pose tab; starting one stops the other. Socket work
 * runs between ServerCom.lockServerCom and unlockServerCom so these loops, job loads and the
 * calibration thread do not interleave. It also registers and generates URScript functions that
 * forward to a local XML-RPC server.
 */
package com.evnevex.robot.vision.impl.installation;

import com.jbm.urcap.sample.scriptCommunicator.communicator.ScriptCommand;
import com.jbm.urcap.sample.scriptCommunicator.communicator.ScriptSender;
import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.installation.InstallationAPIProvider;
import com.ur.urcap.api.domain.SoftwareVersion;
import com.ur.urcap.api.domain.SystemAPI;
import com.ur.urcap.api.domain.UserInterfaceAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.feature.Feature;
import com.ur.urcap.api.domain.feature.FeatureContributionModel;
import com.ur.urcap.api.domain.feature.FeatureNotFoundException;
import com.ur.urcap.api.domain.function.FunctionException;
import com.ur.urcap.api.domain.function.FunctionModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.userinteraction.RobotPositionCallback2;
import com.ur.urcap.api.domain.userinteraction.inputvalidation.InputValidationFactory;
import com.ur.urcap.api.domain.userinteraction.inputvalidation.InputValidator;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputCallback;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputFactory;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardNumberInput;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardTextInput;
import com.ur.urcap.api.domain.userinteraction.robot.movement.MovementCompleteEvent;
import com.ur.urcap.api.domain.userinteraction.robot.movement.MovementErrorEvent;
import com.ur.urcap.api.domain.userinteraction.robot.movement.RobotMovementCallback;
import com.ur.urcap.api.domain.value.Pose;
import com.ur.urcap.api.domain.value.PoseFactory;
import com.ur.urcap.api.domain.value.jointposition.JointPositions;
import com.ur.urcap.api.domain.value.robotposition.PositionParameters;
import com.ur.urcap.api.domain.value.simple.Angle;
import com.ur.urcap.api.domain.value.simple.Length;
import com.evnevex.robot.vision.impl.GenericComponents;
import com.evnevex.robot.vision.impl.program.GlobalVariableHelper;
import com.evnevex.robot.vision.impl.runtime.daemon.ServerCom;
import com.evnevex.robot.vision.impl.runtime.daemon.VisionXmlRpcServer;

import java.awt.IllegalComponentStateException;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.SocketException;
import java.security.InvalidKeyException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.apache.xmlrpc.XmlRpcException;

public class CalibInstallationNodeContribution implements InstallationNodeContribution {
  /**
   * Used twice: startXmlRpcServer listens on this port, and generateScript builds the rpc_factory
   * URL for rpc_daemon from it, so the generated script and the server always agree.
   */
  private static final int XMLRPC_PORT = 32007;

  /**
   * Static, so every instance sees the same count. The constructor loads it from
   * NUM_CALIB_POSES_KEY, defaulting to the minimum of 5, and updateNumCalibPosesCallback rewrites
   * it. The pose key arrays are sized by the maximum of 11, so the count must stay within these
   * two bounds.
   */
  private static int numCalibrationPoses;
  private static final int MIN_NUM_CALIBRATION_POSES = 5;
  private static final int MAX_NUM_CALIBRATION_POSES = 11;

  /**
   * Resolved once at class load from GlobalVariableHelper and handed out unchanged by
   * getEnableLoggingVariableName.
   */
  private static final String ENABLE_LOGGING_VARIABLE_NAME = GlobalVariableHelper.getEnableLoggingVariableName();

  /**
   * Names of the URScript functions. The constructor registers each one in the installation
   * FunctionModel and generateScript emits a def for each, both from these same constants, so a
   * rename keeps registration and definition in step.
   */
  private static final String CHANGE_UNIVISION_JOB_FUNC_NAME = "we_change_job";
  private static final String DETECT_OBJECTS_FUNC_NAME = "we_detect_objects";
  private static final String GET_DETECTION_LOG_MSG_FUNC_NAME = "we_get_detection_log_msg";
  private static final String GET_OBJECT_POSE_FUNC_NAME = "we_get_object_pose";
  private static final String GET_SHAPE_MODEL_FUNC_NAME = "we_get_shape_model_id";
  private static final String GET_CUSTOM_VALUE_FUNC_NAME = "we_get_custom_value";
  private static final String CALIBRATE_TARGET_FUNC_NAME = "we_calibrate_to_target";
  private static final String GET_TARGET_POSE_FUNC_NAME = "we_get_target_pose";
  private static final String GET_TARGET_ID_FUNC_NAME = "we_get_target_id";

  /** Data Model Key definitions start */
  private static final String IP_ADDRESS_KEY = "ip";
  /**
   * These key strings are stored in saved installations; changing one leaves previously saved
   * values unreachable, and the readers below then fall back to their defaults.
   */
  private static final String PORT_KEY = "port";
  private static final String UNIVISION_WITH_ROBOT_KEY = "uniVisionWithRobotKey";
  private static final String STARTUP_CONNECTION_KEY = "startupConnectionKey";

  /**
   * The radio-button callbacks always write both case flags together, so only one is true. On an
   * unset model the defaults (ETH true, EIH false) select the camera-not-on-robot case.
   */
  private static final String CALIB_CASE_ETH_KEY = "calibCaseEthKey";
  private static final String CALIB_CASE_EIH_KEY = "calibCaseEihKey";

  private static final String NUM_CALIB_POSES_KEY = "numCalibPosesKey";

  private static final String EIH_CALIB_JOB_NAME_KEY = "eihCalibJobNameKey";
  private static final String ETH_CALIB_JOB_NAME_KEY = "ethCalibJobNameKey";

  /**
   * Holds the CalibrationTargets ordinal chosen in the view; getSelectedCalibTarget indexes
   * values() with it.
   */
  private static final String CALIB_TARGET_INDEX_KEY = "calibSelectorIndexKey";
  private static final String SAFETY_OFFSET_KEY = "safetyOffsetKey";

  /**
   * Used both as feature keys in the FeatureContributionModel and as data model keys for the
   * Feature objects that addFeature returns.
   */
  private static final String DETECTION_POSE_FEATURE_KEY = "detectionPoseKey";
  private static final String REFERENCE_FRAME_FEATURE_KEY = "referenceFrameKey";

  /** Data Model Key definitions end */

  private static final ScriptSender _scriptSender = new ScriptSender("127.0.0.1");

  /**
   * Counts live instances. The constructor starts the XML-RPC server only when this is zero and
   * increments it at its end; finalize decrements it.
   */
  private static int numInstances = 0;
  /**
   * Static lock flag with a reason text, set by lockButtonCallback and cleared by
   * releaseButtonCallback. calibrationStarter always clears it when its thread ends, and a failed
   * verification dialog start clears it too.
   */
  private static boolean buttonLocked = false;
  private static String buttonLockReason;

  /**
   * Static, so one connection loop exists across all instances. The flag mirrors whether the timer
   * holds a live task; a cancelled Timer cannot take new tasks, so resetConnectionTimerObject
   * replaces it before each new schedule.
   */
  private static boolean backgroundConnectionTimerScheduled = false;
  private static java.util.Timer backgroundConnectionTimer;

  /**
   * Same pattern for the livestream: cancelLivestream cancels the timer and clears the flag, and
   * resetLivestream builds a fresh Timer before each new schedule.
   */
  private static boolean livestreamTimerScheduled = false;
  private static java.util.Timer livestreamTimer;

  /**
   * Worker that runs runCalibration; isCalibrationWorkerDead treats null or a finished thread as
   * free for another run.
   */
  private static Thread calibrationThread;

  /**
   * Shared by all instances and handed to runtime code through getCalibrationCase. The
   * radio-button callbacks and updateCalibrationCase write it through the synchronized setter.
   */
  static CalibrationCase calibrationCase = CalibrationCase.CAMERA_NOT_ON_ROBOT;

  /**
   * Most recently constructed instance, reached by updateReferenceFrameFeatureFromRuntime; set and
   * cleared under the class lock.
   */
  private static CalibInstallationNodeContribution activeContribution;

  /**
   * Order matters: isCalibDataSet treats LOADED and NEW, the last two constants, as calibrated by
   * comparing ordinals. A new constant must go before LOADED, or that check changes meaning.
   */
  enum CalibrationStateEthRobotToCamera {
    ETH_ROBOT_TO_CAMERA_NOT_INITIALIZED,
    ETH_ROBOT_TO_CAMERA_NOT_SET,
    ETH_ROBOT_TO_CAMERA_CORRUPT,
    ETH_ROBOT_TO_CAMERA_LOADED,
    ETH_ROBOT_TO_CAMERA_NEW
  }

  /**
   * Same ordinal rule as the robot-to-camera states: isCalibDataSet counts LOADED and NEW, so they
   * must stay the last two constants.
   */
  enum CalibrationStateEthCamToGround {
    ETH_CAMERA_TO_GROUND_NOT_INITIALIZED,
    ETH_CAMERA_TO_GROUND_NOT_SET,
    ETH_CAMERA_TO_GROUND_CORRUPT,
    ETH_CAMERA_TO_GROUND_LOADED,
    ETH_CAMERA_TO_GROUND_NEW
  }

  /**
   * NOT_INITIALIZED until the server reports. NOT_SET and LOADED come from the server response;
   * NEW and CORRUPT come from a local calibration run.
   */
  enum CalibrationStateEih {
    EIH_NOT_INITIALIZED,
    EIH_NOT_SET,
    EIH_CORRUPT,
    EIH_LOADED,
    EIH_NEW
  }

  /**
   * saveCalibTargetIndex stores a constant's ordinal, so reordering or inserting constants changes
   * which target a saved installation selects.
   */
  public enum CalibrationTargets {
    ZVZJ001_ZVZJ005_8x10_48x60,
    ZVZJ002_ZVZJ006_9x12_90x120,
    ZVZJ003_12x15_168x210,
    ZVZJ004_14x18_252x324
  }

  /**
   * Synchronized on the class together with getCalibrationCase, so readers on other threads, such
   * as the calibration worker and runtime code, see the latest case.
   */
  private static synchronized void setCalibrationCase(CalibrationCase calibCase) {
    calibrationCase = calibCase;
  }

  /**
   * CAMERA_ON_ROBOT pairs with the EIH state and EIH job-name key; CAMERA_NOT_ON_ROBOT pairs with
   * the two ETH states and the ETH job-name key.
   */
  public enum CalibrationCase {
    CAMERA_ON_ROBOT,
    CAMERA_NOT_ON_ROBOT
  }

  /**
   * Combines isConnectionSliderOn with _viewActive; liveStreamCallback fetches images only in
   * SLIDER_ON_AND_INSTALLATION_VIEW.
   */
  private enum GuiState {
    NO_SLIDER_NO_INSTALLATION_VIEW,
    SLIDER_ON_BUT_NO_INSTALLATION_VIEW,
    NO_SLIDER_BUT_INSTALLATION_VIEW,
    SLIDER_ON_AND_INSTALLATION_VIEW
  }

  /**
   * The two-by-two result of getSystemState: whether all configured calibration poses are stored,
   * and whether ServerCom reports UNIVISION_CONNECTED.
   */
  enum SystemState {
    NO_CALIB_POSE_NO_UNIVISION,
    NO_CALIB_POSE_BUT_UNIVISION,
    CALIB_POSE_NO_UNIVISION,
    CALIB_POSE_AND_UNIVISION
  }

  public static synchronized CalibrationCase getCalibrationCase() {
    return calibrationCase;
  }

  CalibrationStateEih getCalibrationStateEih() {
    return _calibrationStateEih;
  }

  /**
   * Adds or removes detection pose "detection_pose" from the installation based on the current
   * calibration case The feature is created or deleted or kept depending on the current calibration
   * case detection_pose is only needed if the calibration case is EIH Function is called after a
   * change of the calibration case
   */
  void updateFeaturePointToCalibCase() {
    // If feature is set, check if the calib case changed since the last check
    if (isFeatureSet()) {
      // calib case is ETH, so the detection_pose is no longer needed and must be removed
      if (calibrationCase == CalibrationCase.CAMERA_NOT_ON_ROBOT) {
        // Removal runs only when the feature resolves and the case is ETH. A feature that exists
        // but does not resolve makes isFeatureSet false, and createFeature then leaves it alone
        // because getFeature is not null. Removal failures are only logged.
        try {
          _featureContributionModel.removeFeature(DETECTION_POSE_FEATURE_KEY);
        } catch (FeatureNotFoundException e) {
          GenericComponents.stampedPrint(
              "updateFeaturePointToCalibCase",
              "Feature \"" + DETECTION_POSE_FEATURE_KEY + "\" does not exist in the current installation");
        } catch (NullPointerException nullPointerException) {
          GenericComponents.stampedPrint(
              "updateFeaturePointToCalibCase",
              "Caught NullPointerException while removing Feature \""
                  + DETECTION_POSE_FEATURE_KEY
                  + "\"");
        }
      }
      // calib case is EIH, so the detection_pose needs to be created and is currently missing
    } else {
      // Creation needs calibration pose 1. Without it createFeature only posts feedback, and the
      // feature is added later by UserDefinedRobotPoseCallback once pose 1 is taught.
      if (calibrationCase == CalibrationCase.CAMERA_ON_ROBOT) {
        createFeature();
      }
    }
  }

  public static String getEnableLoggingVariableName() {
    return ENABLE_LOGGING_VARIABLE_NAME;
  }

  /**
   * EIH counts as set for LOADED or NEW. ETH needs both robot-to-camera and camera-to-ground at
   * LOADED or NEW; for example, robot-to-camera NEW with camera-to-ground NOT_SET gives false.
   */
  public boolean isCalibDataSet() {
    boolean calibDataSet = false;
    if (calibrationCase == CalibrationCase.CAMERA_ON_ROBOT) {
      calibDataSet =
          _calibrationStateEih == CalibrationStateEih.EIH_LOADED
              || _calibrationStateEih == CalibrationStateEih.EIH_NEW;
    } else if (calibrationCase == CalibrationCase.CAMERA_NOT_ON_ROBOT) {
      // If cam-to-ground calibration is done without knowledge of robot-to-camera
      // the camera would not be calibrated in the predetermined robot / work cell coordinate system
      // So calibration data is only done, if both are calibrated
      boolean camToRobotSet =
          _calibStateRobotCam.ordinal()
              >= CalibrationStateEthRobotToCamera.ETH_ROBOT_TO_CAMERA_LOADED.ordinal();
      boolean camToGroundSet =
          _calibStateCamGround.ordinal()
              >= CalibrationStateEthCamToGround.ETH_CAMERA_TO_GROUND_LOADED.ordinal();
      calibDataSet = camToRobotSet && camToGroundSet;
    }
    return calibDataSet;
  }

  CalibrationStateEthRobotToCamera getCalibStateRobotCam() {
    return _calibStateRobotCam;
  }

  CalibrationStateEthCamToGround getCalibStateCamToGround() {
    return _calibStateCamGround;
  }

  /**
   * Auto-unboxing means a null argument throws NullPointerException here.
   */
  private static void setNumCalibrationPoses(Integer numPoses) {
    CalibInstallationNodeContribution.numCalibrationPoses = numPoses;
  }

  public static Integer getNumCalibrationPoses() {
    return numCalibrationPoses;
  }

  public static Integer getMinNumCalibrationPoses() {
    return MIN_NUM_CALIBRATION_POSES;
  }

  public static Integer getMaxNumCalibrationPoses() {
    return MAX_NUM_CALIBRATION_POSES;
  }

  /**
   * Plain static writes without synchronization. The reason text stays until the next lock, so
   * releaseButtonCallback logs the reason of the lock it releases.
   */
  public static void lockButtonCallback(String context) {
    buttonLocked = true;
    buttonLockReason = context;
    GenericComponents.stampedPrint("lockButtonCallback", buttonLockReason);
  }

  public static void releaseButtonCallback() {
    buttonLocked = false;
    GenericComponents.stampedPrint("releaseButtonCallback", buttonLockReason);
  }

  /**
   * Logs on every call. getButtonLockReason also logs that a click was ignored, so that message
   * appears whenever the reason is read.
   */
  public static boolean isButtonLocked() {
    GenericComponents.stampedPrint("isButtonLocked", Boolean.toString(buttonLocked));
    return buttonLocked;
  }

  public static String getButtonLockReason() {
    GenericComponents.stampedPrint(
        "getButtonLockReason", "button click was ignored because of " + buttonLockReason);
    return buttonLockReason;
  }

  /**
   * The string may include the filetype after a dot delimiter. It checks, whether the ending is
   * correct for a univision job file We check for the string, to be exactly .u3p
   *
   * <p>If no filetype is provided, the appropriate filetype is simply concatenated. If a different
   * filetype is provided, it is replaced by the correct one.
   *
   * @param jobName univision job name
   * @return String containing the proper filetype
   */
  public static String validateJobName(String jobName) throws InvalidKeyException {
    // Empty input throws InvalidKeyException. Examples: "cal" becomes "cal.u3p"; "cal.u3p" is
    // returned as is; "cal.bmp" becomes "cal.u3p". For "a.b.c" the ending is taken from the first
    // dot, ".b.c", and replaced, giving "a.u3p".
    if (jobName.isEmpty()) {
      throw new InvalidKeyException("No job name was provided");
    }

    String correctJobName = jobName;
    final String correctFileEnding = ".u3p";
    // Check for filetype
    int indexDelimiterFileEnding = correctJobName.indexOf('.');
    // No filetype found, simply concatenating it without modifying filename
    if (indexDelimiterFileEnding == -1) {
      correctJobName = correctJobName + correctFileEnding;
    } else {
      // Getting only the filetype, so removing everything before
      String readFileEnding = correctJobName.substring(indexDelimiterFileEnding);
      // Filetype does not match correct filetype, so correct it to be correct type
      if (!readFileEnding.equals(correctFileEnding)) {
        correctJobName = correctJobName.replace(readFileEnding, correctFileEnding);
      }
    }
    return correctJobName;
  }

  /**
   * Order matters. The shared timer is cancelled first because its task still calls
   * backgroundConnection on the previous instance and its view; openView later reschedules it for
   * this instance. ServerCom is then seeded with any saved host and port, so the first connection
   * attempt uses this installation's values.
   */
  CalibInstallationNodeContribution(InstallationAPIProvider apiProvider,
                                    CalibInstallationNodeView installationNodeView, DataModel model)
  {
    // The following steps need to be run firstly
    cancelBackgroundConnectionTimer("New installation, so cancel and restart at end of gui setup");
    _view = installationNodeView;
    _dataModel = model;
    _userInterfaceAPI = apiProvider.getUserInterfaceAPI();
    _systemAPI = apiProvider.getSystemAPI();
    _keyboardInputFactory = apiProvider.getUserInterfaceAPI().getUserInteraction().getKeyboardInputFactory();
    _inputValidationFactory = apiProvider.getUserInterfaceAPI().getUserInteraction().getInputValidationFactory();
    _featureContributionModel = apiProvider.getInstallationAPI().getFeatureContributionModel();
    _functionModel = apiProvider.getInstallationAPI().getFunctionModel();
    _poseFactory = apiProvider.getInstallationAPI().getValueFactoryProvider().getPoseFactory();

    // Failures here are only logged. ServerCom keeps whatever host or port it had, while the data
    // model still holds the stored values.
    try {
      if (_dataModel.isSet(IP_ADDRESS_KEY))
        ServerCom.INSTANCE.setHost(getIpAddressFromDataModel());
      if (_dataModel.isSet(PORT_KEY))
        ServerCom.INSTANCE.setPort(getPortFromDataModel());
    } catch(Exception e) {
      GenericComponents.stampedPrint("CalibInstallationNodeContribution",e.getMessage());
      e.getStackTrace();
    }

    // Loads the static pose count before anything reads it; without a stored value this is
    // MIN_NUM_CALIBRATION_POSES.
    setNumCalibrationPoses(readNumCalibPosesFromDataModel());

    // There can be multiple instances of this class, so only create the xmlRpc server if there
    // is only one active instance
    if (numInstances == 0) {
      // Only the first live instance starts the server on XMLRPC_PORT. Later instances rely on it,
      // since a second server on the same port could not bind.
      startXmlRpcServer();
    } else {
      GenericComponents.stampedPrint(
          "CalibInstallationNodeContribution",
          "xmlrpc server was not started, because there are " + numInstances + " objects active");
    }

    // Initialize data model keys for calibration poses
    for (int i = 0; i < MAX_NUM_CALIBRATION_POSES; i++) {
      // Keys are 1-based in text but 0-based in the arrays: index 0 gives calibrationPose1 and
      // calibrationJointPosition1, and index 10 gives calibrationPose11.
      _calibrationPoseKeys[i] = "calibrationPose" + (i + 1);
      _calibrationJointPositionKeys[i] = "calibrationJointPosition" + (i + 1);
    }

    // Add Functions to the UR program for connection with the Device Robot Vision program
    addFunction(CHANGE_UNIVISION_JOB_FUNC_NAME, "job_name");
    addFunction(DETECT_OBJECTS_FUNC_NAME);
    addFunction(GET_DETECTION_LOG_MSG_FUNC_NAME);
    addFunction(GET_OBJECT_POSE_FUNC_NAME);
    addFunction(GET_SHAPE_MODEL_FUNC_NAME);
    addFunction(GET_CUSTOM_VALUE_FUNC_NAME);
    addFunction(CALIBRATE_TARGET_FUNC_NAME);
    addFunction(GET_TARGET_POSE_FUNC_NAME);
    addFunction(GET_TARGET_ID_FUNC_NAME);

    // Store active instance for runtime-callable functions
    synchronized (CalibInstallationNodeContribution.class) {
      // Published under the class lock so that updateReferenceFrameFeatureFromRuntime, which reads
      // it from another thread, sees the reference.
      activeContribution = this;
    }

    // Counted last, so the numInstances check above saw the count from before this instance
    // existed.
    increaseNumInstances();
  }

  /**
   * Runs only when the garbage collector reclaims this object. It clears activeContribution only
   * if no newer instance has replaced it, then lowers the live count that gates startXmlRpcServer.
   */
  @Override
  protected void finalize() {
    synchronized (CalibInstallationNodeContribution.class) {
      if (activeContribution == this) {
        activeContribution = null;
      }
    }
    decreaseNumInstances();
  }

  static synchronized void increaseNumInstances() {
    numInstances++;
  }

  static synchronized void decreaseNumInstances() {
    numInstances--;
  }

  /**
   * Marks the view active before checkCurrentTab, which does nothing while _viewActive is false.
   * The pose buttons are synced to the data model only on the first open of this instance.
   */
  public void openView() {
    // TODO: Check if connect and update of calibration state is necessary
    _viewActive = true;
    scheduleBackgroundConnectionTimer(false);
    checkCurrentTab();
    if (_firstRunFlag) {
      _view.updatePoseButtonsToDataModel(this);
      _firstRunFlag = false;
    }
  }

  /**
   * Stops only the livestream. The background connection timer keeps running while the slider is
   * on, and getGuiState then reports a no-view state, so liveStreamCallback only logs.
   */
  public void closeView() {
    _viewActive = false;
    cancelLivestream("closeView");
  }

  /**
   * Emits the rpc_daemon handle, then one URScript def per name constant, each returning the
   * matching XML-RPC method. we_change_job appends ".u3p" at run time when the argument lacks it,
   * so "cal" is sent as "cal.u3p". The two target functions pass calibration_target through.
   */
  public void generateScript(ScriptWriter writer) {
    writer.assign("rpc_daemon", "rpc_factory(\"xmlrpc\", \"http://127.0.0.1:" + XMLRPC_PORT + "/RPC2\")");

    // generate change_job
    String returnPrefix = "return ";
    String change_job_param_name = "job_name";
    writer.appendLine("def " + CHANGE_UNIVISION_JOB_FUNC_NAME + "(" + change_job_param_name + "):");
    writer.ifCondition("str_find(" + change_job_param_name + ", \".u3p\") == -1");
    writer.assign(change_job_param_name, "str_cat(" + change_job_param_name + ", \".u3p\")");
    writer.end();
    writer.appendLine(
        returnPrefix + "rpc_daemon.evnevex.load_univision_job(" + change_job_param_name + ")");
    writer.appendLine("end");

    // generate detect_objects
    writer.appendLine("def " + DETECT_OBJECTS_FUNC_NAME + "(" + "):");
    writer.appendLine(returnPrefix + "rpc_daemon.evnevex.detect_objects()");
    writer.appendLine("end");

    // generate get_detection_log_msg
    writer.defineFunction(GET_DETECTION_LOG_MSG_FUNC_NAME);
    writer.appendLine(returnPrefix + "rpc_daemon.evnevex.detection_state_to_log()");
    writer.end();

    // generate get_object_pose
    writer.defineFunction(GET_OBJECT_POSE_FUNC_NAME);
    writer.appendLine(returnPrefix + "rpc_daemon.evnevex.get_latest_pose()");
    writer.end();

    // generate get_shape_model_id
    writer.defineFunction(GET_SHAPE_MODEL_FUNC_NAME);
    writer.appendLine(returnPrefix + "rpc_daemon.evnevex.get_shape_model_id()");
    writer.end();

    // generate get_custom_value
    writer.defineFunction(GET_CUSTOM_VALUE_FUNC_NAME);
    writer.appendLine(returnPrefix + "rpc_daemon.evnevex.get_custom_value()");
    writer.end();

    // generate calibrate_to_target
    String targetIdName = "calibration_target";
    writer.appendLine("def " + CALIBRATE_TARGET_FUNC_NAME + "(calibration_target):");
    writer.appendLine(returnPrefix + "rpc_daemon.evnevex.calibrate_to_target(" + targetIdName + ")");
    writer.end();

    // generate get_target_pose
    writer.appendLine("def " + GET_TARGET_POSE_FUNC_NAME + "(calibration_target):");
    writer.appendLine(returnPrefix + "rpc_daemon.evnevex.get_target_pose(" + targetIdName + ")");
    writer.end();

    // generate get_target_id
    writer.defineFunction(GET_TARGET_ID_FUNC_NAME);
    writer.appendLine(returnPrefix + "rpc_daemon.evnevex.get_target_id()");
    writer.end();
  }

  /**
   * Failures are only logged and the constructor carries on without a running server.
   */
  private static void startXmlRpcServer() {
    try {
      VisionXmlRpcServer visionXmlRpcServer =
          new VisionXmlRpcServer(XMLRPC_PORT);
      visionXmlRpcServer.start();
      GenericComponents.stampedPrint("startXmlRpcServer", "XmlRpcServer start successful");
    } catch (XmlRpcException | IOException e) {
      GenericComponents.stampedPrint(
          "startXmlRpcServer", "Could not start xmlRpcServer: " + e.getMessage());
    }
  }

  /**
   * Adds the function only when the name is absent. A FunctionException is logged, and the
   * installation then lacks that function.
   */
  private void addFunction(String name, String... argumentNames) {
    if (_functionModel.getFunction(name) == null) {
      try {
        _functionModel.addFunction(name, argumentNames);
      } catch (FunctionException e) {
        GenericComponents.stampedPrint("addFunction - " + name, e.getMessage());
      }
    }
  }

  /**
   * Same as the varargs overload with an empty argument list; Java picks this exact-arity overload
   * when only a name is passed.
   */
  private void addFunction(String name) {
    if (_functionModel.getFunction(name) == null) {
      try {
        _functionModel.addFunction(name, new String[] {});
      } catch (FunctionException e) {
        GenericComponents.stampedPrint("addFunction - " + name, e.getMessage());
      }
    }
  }

  /**
   * Falls back to ServerCom's current host when no IP is stored, so a fresh installation shows
   * whatever host ServerCom already holds.
   */
  String getIpAddressFromDataModel() {
    String defaultHost = ServerCom.INSTANCE.getHost();
    return _dataModel.get(IP_ADDRESS_KEY, defaultHost);
  }

  /**
   * Creates a keyboard input for the hostname
   *
   * <p>The default value is read from the data model
   */
  KeyboardTextInput getKeyboardForIpAddress() {
    KeyboardTextInput keyboard = _keyboardInputFactory.createIPAddressKeyboardInput();
    keyboard.setInitialValue(getIpAddressFromDataModel());
    return keyboard;
  }

  /** Callback from the ip address input field keyboard */
  KeyboardInputCallback<String> getCallbackForIpAddress() {
    // The confirmed value goes to the view with isUserAction true; checkCurrentTab uses the same
    // view method with false when it restores saved values.
    return new KeyboardInputCallback<String>() {
      @Override
      public void onOk(String value) {
        _view.updateInputFieldIp(value, CalibInstallationNodeContribution.this, true);
      }
    };
  }

  /**
   * This function gets called when ipAddress input field changes. Makes sure the serverCom object
   * has the new ip address and the data model is updated
   *
   * @param value the new ip address in the input field
   */
  void ipAddressChangedCallback(String value, boolean isUserAction) {
    // Runs off the calling thread and holds the ServerCom lock, so the host does not change in the
    // middle of a connection check or livestream frame. The data model is written only after
    // setHost returns, so a rejected host leaves the saved value untouched. Only a user action
    // gets the success message.
    GenericComponents.runInBackground(
        () -> {
          try {
            ServerCom.INSTANCE.lockServerCom("getCallbackForIpAddress - change of hostname");
            ServerCom.INSTANCE.setHost(value);
            _dataModel.set(IP_ADDRESS_KEY, value);
            if (isUserAction) {
              _view.updateFeedbackLabel("getCallbackForIpAddress", "Updated IP address", null);
            }
          } catch (Exception e) {
            _view.updateFeedbackLabel("getCallbackForIpAddress", e.getMessage(), null);
          } finally {
            ServerCom.INSTANCE.unlockServerCom();
          }
        });
  }

  int getPortFromDataModel() {
    int defaultPort = ServerCom.INSTANCE.getPort();
    return _dataModel.get(PORT_KEY, defaultPort);
  }

  KeyboardNumberInput<Integer> getKeyboardForPort() {
    KeyboardNumberInput<Integer> keyboard = _keyboardInputFactory.createPositiveIntegerKeypadInput();
    // Range 1 to 65535 covers the valid TCP port numbers; 0 is excluded.
    keyboard.setErrorValidator(_inputValidationFactory.createIntegerRangeValidator(1, 65535));
    keyboard.setInitialValue(getPortFromDataModel());
    return keyboard;
  }

  KeyboardInputCallback<Integer> getCallbackForPort() {
    return new KeyboardInputCallback<Integer>() {
      @Override
      public void onOk(Integer value) {
        _view.updateInputFieldPort(value, CalibInstallationNodeContribution.this, true);
      }
    };
  }

  void portChangedCallback(final Integer value, boolean isUserAction) {
    // Same locking and ordering as ipAddressChangedCallback. The Integer is stored as a primitive
    // int, so a null value ends in an exception that is shown in the feedback label.
    GenericComponents.runInBackground(
        () -> {
          try {
            ServerCom.INSTANCE.lockServerCom("getCallbackForPort - change of port");
            ServerCom.INSTANCE.setPort(value);
            _dataModel.set(PORT_KEY, value.intValue());
            if (isUserAction) {
              _view.updateFeedbackLabel("getCallbackForPort", "Updated Port", null);
            }
          } catch (Exception e) {
            _view.updateFeedbackLabel("getCallbackForPort", e.getMessage(), null);
          } finally {
            ServerCom.INSTANCE.unlockServerCom();
          }
        });
  }

  void autoConnectCheckboxCallback(boolean checkBoxSelected) {
    _dataModel.set(STARTUP_CONNECTION_KEY, checkBoxSelected);
  }

  boolean isAutoConnectEnabledInDataModel() {
    // Auto-connect counts as enabled when nothing has been stored yet.
    return _dataModel.get(STARTUP_CONNECTION_KEY, true);
  }

  /**
   * Synchronized so cancel-and-replace happens as one step. A new non-daemon Timer is required
   * because a cancelled java.util.Timer rejects further schedule calls with IllegalStateException.
   */
  private static synchronized void resetConnectionTimerObject() {
    cancelBackgroundConnectionTimer("scheduleBackgroundConnectionTimer");
    backgroundConnectionTimer = new Timer(false);
  }

  /**
   * Cancels only when the flag says a task is scheduled; with the flag false it does nothing, so
   * the constructor's first call never touches a null timer.
   */
  private static void cancelBackgroundConnectionTimer(String context) {
    if (backgroundConnectionTimerScheduled) {
      backgroundConnectionTimer.cancel();
      GenericComponents.stampedPrint(context, "backgroundConnectionTimer canceled");
      setBackgroundConnectionTimerScheduled(false);
    }
  }

  private static void setBackgroundConnectionTimerScheduled(boolean timerScheduled) {
    backgroundConnectionTimerScheduled = timerScheduled;
  }

  /**
   * The slider decides. Off means nothing is scheduled. On with a running timer and restartTimer
   * false changes nothing. Otherwise the timer is replaced, and backgroundConnection runs at once
   * and then repeats with a 300 ms fixed delay. Slider-on passes restartTimer true to force a
   * fresh start.
   */
  void scheduleBackgroundConnectionTimer(boolean restartTimer) {
    boolean connectionSliderOn = isConnectionSliderOn();
    if (connectionSliderOn) {
      // No need to continue, when the background connection was already started before
      // However, when the connection slider was switched on, the background connection must be
      // restarted
      if (backgroundConnectionTimerScheduled && !restartTimer) {
        GenericComponents.stampedPrint(
            "scheduleBackgroundConnectionTimer", "Background connection timer is already active");
      } else {
        try {
          resetConnectionTimerObject();
          backgroundConnectionTimer.schedule(
              new TimerTask() {
                @Override
                public void run() {
                  backgroundConnection();
                }
              },
              0,
              ServerCom.BACKGROUND_CONNECTION_INTERVAL_MS);
          setBackgroundConnectionTimerScheduled(true);
          GenericComponents.stampedPrint(
              "scheduleBackgroundConnectionTimer", "backgroundConnection timer task was scheduled");
        } catch (Exception e) {
          GenericComponents.stampedPrint("scheduleBackgroundConnectionTimer", e.getMessage());
        }
      }
    } else {
      GenericComponents.stampedPrint(
          "scheduleBackgroundConnectionTimer", "Timer was not scheduled as connection slider is off");
    }
  }

  /**
   * Refreshes the GUI only when ServerCom reaches SERVER_CONNECTED or a later constant; this
   * comparison relies on the declaration order of MainConnectionState. Exceptions from
   * connectToServer propagate to connectWithServer.
   */
  void initConnectionWithServer()
      throws IOException, SecurityException, IllegalArgumentException {
    ServerCom.INSTANCE.connectToServer();
    if (ServerCom.INSTANCE.getConnectionState().ordinal()
            >= ServerCom.MainConnectionState.SERVER_CONNECTED.ordinal()) {
      updateGUItoConnectionStates();
    }
  }

  /**
   * Must run before _previousDeviceRobotVisionState is overwritten, because its console text
   * reports the old value next to the new one.
   */
  private void updateFeedbackMessageToDeviceRobotVisionStatus(
      String loggingContext, ServerCom.DeviceRobotVisionModuleState deviceRobotVisionState) {
    String consoleMessage =
        "Changed Device Robot Vision state from "
            + _previousDeviceRobotVisionState
            + " to "
            + deviceRobotVisionState;
    switch (deviceRobotVisionState) {
      case NOT_INITIALIZED:
        _view.updateFeedbackLabel(
            loggingContext,
            "Connection to uniVision was not established yet. Connect first ",
            consoleMessage);
        break;

      case NO_UNIVISION:
        _view.updateFeedbackLabel(
            loggingContext, "No connection to uniVision. Establish connection first", consoleMessage);
        break;

      case NOT_FOUND:
        _view.updateFeedbackLabel(
            loggingContext,
            "Cannot find a Device Robot Vision module in current uniVision job",
            consoleMessage);
        break;

      case FOUND:
        _view.updateFeedbackLabel(loggingContext, "Device Robot Vision module was found", consoleMessage);
        break;

      default:
        _view.updateFeedbackLabel(
            loggingContext, "Unknown Device Robot Vision module status", consoleMessage);
    }
  }

  /**
   * Gets called when the connection slider is switched off. Sets the data model value to "false".
   */
  void connectionSliderOffCallback() {
    // The slider value is cleared and the timer cancelled before disconnecting, so the timer
    // schedules no further connection attempts. updateGUItoConnectionStates then shows the closed
    // state. Only IllegalStateException and NullPointerException are caught and shown.
    String loggingContext = "connectionSliderOffCallback";

    _dataModel.set(UNIVISION_WITH_ROBOT_KEY, false);

    // The background connection should only run while connection slider is on
    cancelBackgroundConnectionTimer("connectionSliderOffCallback");
    try {
      _view.updateFeedbackLabel(
          loggingContext, "Trying to close connection to uniVision device", null);
      ServerCom.INSTANCE.disconnectFromServer();
      _view.updateFeedbackLabel(loggingContext, "Closed connection to uniVision device", null);
      updateGUItoConnectionStates();
    } catch (IllegalStateException | NullPointerException e) {
      _view.updateFeedbackLabel(loggingContext, e.getMessage(), null);
    }
  }

  /** Gets called when the connection slider is switched on. Sets the data model value to "true". */
  void connectionSliderOnCallback() {
    // Passes true so the timer restarts even when the flag says one is already scheduled.
    _dataModel.set(UNIVISION_WITH_ROBOT_KEY, true);
    scheduleBackgroundConnectionTimer(true);
  }

  /**
   * Only "on and not off" counts. If reading the switch throws NullPointerException, for example
   * before it is built, the persisted slider value is used instead, defaulting to false.
   */
  boolean isConnectionSliderOn() {
    try {
      boolean connectionSliderOn = _view.isConnectionSliderOn();
      boolean connectionSliderOff = _view.isConnectionSliderOff();
      return connectionSliderOn && !connectionSliderOff;
    } catch (NullPointerException e) {
      return _dataModel.get(UNIVISION_WITH_ROBOT_KEY, false);
    }
  }

  /**
   * Pure combination of the slider and _viewActive; for example, slider off with the view open
   * gives NO_SLIDER_BUT_INSTALLATION_VIEW.
   */
  GuiState getGuiState() {
    GuiState state;
    boolean connectionSliderOn = isConnectionSliderOn();
    if (connectionSliderOn) {
      if (_viewActive) {
        state = GuiState.SLIDER_ON_AND_INSTALLATION_VIEW;
      } else {
        state = GuiState.SLIDER_ON_BUT_NO_INSTALLATION_VIEW;
      }
    } else {
      if (_viewActive) {
        state = GuiState.NO_SLIDER_BUT_INSTALLATION_VIEW;
      } else {
        state = GuiState.NO_SLIDER_NO_INSTALLATION_VIEW;
      }
    }
    return state;
  }

  /**
   * Reads _previousConnectionState for the console text, so it must run before that field is
   * updated. SERVER_CONNECTED is still reported as no vision connection; only UNIVISION_CONNECTED
   * is shown as established.
   */
  private void updateFeedbackLabelToConnectionState(ServerCom.MainConnectionState connectionState) {
    String context = "backgroundConnection";
    String consoleMessage = "Changed from " + _previousConnectionState + " to " + connectionState;
    switch (connectionState) {
      case NOT_INITIALIZED:
        _view.updateFeedbackLabel(
            context, "Connection to uniVision has not been initialized", consoleMessage);
        break;
      case SOCKET_CLOSED:
        _view.updateFeedbackLabel(context, "No connection to uniVision device", consoleMessage);
        break;
      case SERVER_CONNECTED:
        _view.updateFeedbackLabel(context, "No connection to uniVision", consoleMessage);
        break;
      case UNIVISION_CONNECTED:
        _view.updateFeedbackLabel(
            context, "Connection to uniVision successfully established", consoleMessage);
        break;
      default:
        _view.updateFeedbackLabel(context, "Unknown connection state", consoleMessage);
    }
  }

  /**
   * Updates the GUI (state) to the connection states gotten from uniVision / server. These are: the
   * main connection state, the device robot vision connection state, the processing instance state
   * and the processing instance information strings.
   *
   * <p>Only updates GUI to states when they have changed to reduce side effects
   */
  void updateGUItoConnectionStates() {
    // Each view update runs only when its state differs from the stored previous value. The
    // previous fields start at NOT_INITIALIZED, so a first call that also sees NOT_INITIALIZED
    // changes nothing, and the first real change triggers the label and status updates.
    ServerCom.MainConnectionState mainConnectionState =
        ServerCom.INSTANCE.getConnectionState();
    ServerCom.ProcessingInstanceState processingInstanceState =
        ServerCom.INSTANCE.getProcessingInstanceState();
    List<String> processingInstanceInfoMsgs =
        ServerCom.INSTANCE.getProcessingInstanceInfoStrings();
    ServerCom.DeviceRobotVisionModuleState deviceRobotVisionModuleState =
        ServerCom.INSTANCE.getDeviceRobotVisionConnectionState();

    // Only do the time expensive operations when there was a change of states.
    if (_previousConnectionState != mainConnectionState) {
      _view.updateGuiToMainConnectionState(mainConnectionState);
      updateFeedbackLabelToConnectionState(mainConnectionState);
      _view.updateSystemStatus(this);

      // Stored after the label update, since updateFeedbackLabelToConnectionState prints the old
      // value.
      _previousConnectionState = mainConnectionState;
    }

    // TODO: Discuss if updating is only allowed when Device Robot Vision module is found?
    if (_previousDeviceRobotVisionState != deviceRobotVisionModuleState) {
      _view.updateDeviceRobotVisionConnectionState(deviceRobotVisionModuleState);
      updateFeedbackMessageToDeviceRobotVisionStatus("updateGUItoConnectionStates", deviceRobotVisionModuleState);

      _previousDeviceRobotVisionState = deviceRobotVisionModuleState;
    }

    if (processingInstanceState != _previousProcessingInstanceState) {
      _view.updateProcessingInstanceState(processingInstanceState);
      updateFeedbackMessageToProcessingInstanceStatus("updateGUItoConnectionStates", processingInstanceState);

      _previousProcessingInstanceState = processingInstanceState;
    }

    // Update the processing instance info strings irrespective whether the processing instance state
    // has changed. That way, when an Error appears several times in a row, it can be tracked via the
    // info strings. It will only be displayed, when processing instance info messages are available
    if (processingInstanceInfoMsgs != null && !processingInstanceInfoMsgs.isEmpty()) {
      // Info messages are pushed on every call, even without a state change, so a repeated error
      // stays visible. A null or empty list leaves the field as it was.
      _view.updateTextFieldProcessingInstanceStatus(processingInstanceInfoMsgs, mainConnectionState);
    }
  }

  /**
   * Gets called at a fixed rate while the connection slider is on. Locks the serverComLock to not
   * mix plain socket and xmlrpc calls.
   */
  void backgroundConnection() {
    // Only logs when run on the event dispatch thread; the check itself still proceeds.
    if (SwingUtilities.isEventDispatchThread()) {
      GenericComponents.stampedPrint("backgroundConnection", "On Event dispatched thread");
    }
    // Safety check: Check if GUI building was finished before proceeding.
    // If not, a lot of NullPointerExceptions would be thrown, that do not have to be
    if (_view.is_view_build_done()) {
      // The whole check runs under the ServerCom lock. The connection state is refreshed and the
      // GUI updated, then one action is chosen by state: reconnect when closed or uninitialized;
      // read the calibration state once per connection when the server answers; and, once the
      // vision application is connected, also read the firmware once.
      try {
        // Lock so that when the livestream is running, no socket command (only plain socket) is done
        ServerCom.INSTANCE.lockServerCom("Background connection check");
        ServerCom.INSTANCE.updateConnectionStateToServerAndUnivision();
        ServerCom.MainConnectionState mainConnectionState =
            ServerCom.INSTANCE.getConnectionState();

        updateGUItoConnectionStates();

        switch(mainConnectionState) {
          case NOT_INITIALIZED:
          case SOCKET_CLOSED:
            // reset flags when connection is lost / not established, so that the calibration state and the firmware
            // version of the uniVision device are up to date when connected
            if(_uniVisionDeviceKnown) {
              // Clearing both flags on loss makes the next successful connection read the
              // calibration state and the firmware again.
              _uniVisionDeviceKnown = false;
              _uniVisionVersionKnown = false;
            }
            // A failed attempt only posts a retry message; the next timer tick, about 300 ms
            // later, tries again.
            connectWithServer();
            break;
          case SERVER_CONNECTED:
            if(!_uniVisionDeviceKnown) {
              setCalibrationStateToServerData();
              _uniVisionDeviceKnown = true;
            }
            break;
          case UNIVISION_CONNECTED:
            if(!_uniVisionDeviceKnown) {
              setCalibrationStateToServerData();
              _uniVisionDeviceKnown = true;
            }
            if(!_uniVisionVersionKnown) {
              receiveFirmwareVersion();
              _uniVisionVersionKnown = true;
            }
            break;
          default:
            _view.updateFeedbackLabel(
                    "backgroundConnection", "Unknown connection state " + mainConnectionState, null);
        }
      } catch (Exception e) {
        // On any failure the GUI is still brought in line with the state ServerCom now reports,
        // and the exception text is shown.
        updateGUItoConnectionStates();
        _view.updateFeedbackLabel("backgroundConnection", e.getMessage(), null);
      } finally {
        ServerCom.INSTANCE.unlockServerCom();
      }
    } else if (!_view.is_view_build_done()) {
      GenericComponents.stampedPrint("backgroundConnection", "GUI setup not done, yet");
    }
  }

  /** Reads the firmware version from server and updates the installation GUI */
  void receiveFirmwareVersion() {
    try {
      // Only OK responses are shown, shortened and trimmed; any other response is quoted in the
      // label. backgroundConnection calls this once per connection.
      String firmwareVersion = ServerCom.INSTANCE.sendGetFirmwareVersion();
      if (ServerCom.isResponseOK(firmwareVersion)) {
        _view.updateTextFieldFirmwareVersion(
            ServerCom.shortenFeedbackMessage(firmwareVersion).trim());
      } else {
        _view.updateFeedbackLabel(
            "receiveFirmwareVersion", "Could not interpret firmware version: " + firmwareVersion, null);
      }
    } catch (SocketException | IllegalStateException readFirmwareError) {
      _view.updateFeedbackLabel("receiveFirmwareVersion", readFirmwareError.getMessage(), null);
    }
  }

  /**
   * Retrieves the calibration state if it has been done before, so it can carry on if the GUI has
   * been closed or the connection was lost.
   */
  private void setCalibrationStateToServerData() {
    // A non-OK response leaves the three calibration states unchanged and posts an error. An OK
    // response is shortened by ServerCom before the fields are parsed.
    try {
      String serverResponse = ServerCom.INSTANCE.sendRequestCalibrationState();
      if (!ServerCom.isResponseOK(serverResponse)) {
        _view.updateFeedbackLabel(
            "setCalibrationStateToServerData",
            "Could not read calibration state",
            ("Bad uniVision device response: " + serverResponse));
        _view.updateFeedbackLabel(
            "setCalibrationStateToServerData",
            "Could not read calibration state",
            ("Bad device response: " + serverResponse));
      } else {
        String shortenedResponse = ServerCom.shortenFeedbackMessage(serverResponse);
        setCalibrationStateToServerData(shortenedResponse);
      }
    } catch (SocketException | IllegalStateException e) {
      _view.updateFeedbackLabel("setCalibrationStateToServerData", e.getMessage(), null);
    }
  }

  /**
   * Initializes the internal calibration state handler variables to the calibration status gotten
   * from the univision device. Also updates the GUI to match the machine state
   *
   * @param serverResponseWithCalibState univision response (string) containing EIH and ETH
   *     calibration results each with a "1" if set. The expected fields are:
   *     eih_set:<bool>;eth_rob_to_cam_set:<bool>;eth_cam_to_ground_set:<bool>;
   */
  private void setCalibrationStateToServerData(String serverResponseWithCalibState) {
    // Example: "eih_set:1;eth_rob_to_cam_set:0;eth_cam_to_ground_set:1;" gives EIH_LOADED,
    // ETH_ROBOT_TO_CAMERA_NOT_SET and ETH_CAMERA_TO_GROUND_LOADED.
    String eihSetKey = "eih_set:";
    String ethRobToCamSetKey = "eth_rob_to_cam_set:";
    String ethCamToGroundSetKey = "eth_cam_to_ground_set:";
    String fieldDelimiter = ";";

    // Parse and compute EIH setting state
    String eihFieldString =
        GenericComponents.parseMessage(serverResponseWithCalibState, eihSetKey, fieldDelimiter);
    // Only the exact text "1" counts as set; "0", an empty field or a missing key all give false.
    boolean eihSet = "1".equals(eihFieldString);

    // Compute ETH robot-to-camera calibration settings
    String ethRtcFieldString =
        GenericComponents.parseMessage(
            serverResponseWithCalibState, ethRobToCamSetKey, fieldDelimiter);
    boolean ethRobToCamSet = "1".equals(ethRtcFieldString);

    // Compute ETH camera-to-ground (Object ground) calibration settings
    String ethCtgFieldString =
        GenericComponents.parseMessage(
            serverResponseWithCalibState, ethCamToGroundSetKey, fieldDelimiter);
    boolean ethCamToGroundSet = "1".equals(ethCtgFieldString);

    // Initialize class-internal variables for calibration state
    if (eihSet) {
      // Server data yields only LOADED or NOT_SET. NEW and CORRUPT come only from local runs in
      // runCalibration and calibCamToObjGroundCallback.
      _calibrationStateEih = CalibrationStateEih.EIH_LOADED;
    } else {
      _calibrationStateEih = CalibrationStateEih.EIH_NOT_SET;
    }

    if (ethRobToCamSet) {
      _calibStateRobotCam = CalibrationStateEthRobotToCamera.ETH_ROBOT_TO_CAMERA_LOADED;
    } else {
      _calibStateRobotCam = CalibrationStateEthRobotToCamera.ETH_ROBOT_TO_CAMERA_NOT_SET;
    }

    if (ethCamToGroundSet) {
      _calibStateCamGround = CalibrationStateEthCamToGround.ETH_CAMERA_TO_GROUND_LOADED;
    } else {
      _calibStateCamGround = CalibrationStateEthCamToGround.ETH_CAMERA_TO_GROUND_NOT_SET;
    }

    // Update the status overview row to reflect the current calibration state
    _view.updateCalibStatusRow(this);
  }

  boolean wasCalibCaseEthSetInDataModel() {
    // With nothing stored, the model reads as ETH selected and EIH not selected.
    return _dataModel.get(CALIB_CASE_ETH_KEY, true);
  }

  boolean wasCalibCaseEihSetInDataModel() {
    return _dataModel.get(CALIB_CASE_EIH_KEY, false);
  }

  /** Function is only callable when ETH calibration case is selected. */
  ItemListener calibCaseEthCallback() {
    // Reacts only to SELECTED and ignores the DESELECTED event the other button fires, so one
    // switch runs one handler. The case is set before updateFeaturePointToCalibCase, which reads
    // it to remove detection_pose. The job-name field is then filled from the ETH key, or with
    // placeholder text when nothing is stored.
    return itemEvent -> {
      if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
        _dataModel.set(CALIB_CASE_ETH_KEY, true);
        _dataModel.set(CALIB_CASE_EIH_KEY, false);
        setCalibrationCase(CalibrationCase.CAMERA_NOT_ON_ROBOT);
        _view.updateGUIToCalibCase(this);
        updateFeaturePointToCalibCase();
        // Update GUI elements to reflect ETH calibration case
        String jobName = _dataModel.get(ETH_CALIB_JOB_NAME_KEY, "Enter job name here");
        _view.updateCalibJobNameField(jobName, this, false);
      }
    };
  }

  /** Function is only callable when EIH calibration case is selected */
  ItemListener calibCaseEihCallback() {
    // Mirror of the ETH handler. Here updateFeaturePointToCalibCase adds detection_pose when it is
    // missing, and the job field shows the EIH job name.
    return itemEvent -> {
      if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
        _dataModel.set(CALIB_CASE_ETH_KEY, false);
        _dataModel.set(CALIB_CASE_EIH_KEY, true);
        setCalibrationCase(CalibrationCase.CAMERA_ON_ROBOT);
        _view.updateGUIToCalibCase(this);
        updateFeaturePointToCalibCase();
        // Update GUI elements to reflect EIH calibration case
        String jobName = _dataModel.get(EIH_CALIB_JOB_NAME_KEY, "Enter job name here");
        _view.updateCalibJobNameField(jobName, this, false);
      }
    };
  }

  int readNumCalibPosesFromDataModel() {
    // Defaults to MIN_NUM_CALIBRATION_POSES (5) when no count is saved.
    return _dataModel.get(NUM_CALIB_POSES_KEY, getMinNumCalibrationPoses().intValue());
  }

  /**
   * The static count is updated first because areCalibPosesSet and runCalibration read the static
   * value. The data model write persists it for the next load.
   */
  void updateNumCalibPosesCallback(int sliderValue) {
    setNumCalibrationPoses(sliderValue);
    _dataModel.set(NUM_CALIB_POSES_KEY, sliderValue);
    _view.updateSetPosesPageToNumCalibPoses();
    _view.updatePoseButtonsToDataModel(this);
    _view.updateSystemStatus(this);
  }

  KeyboardTextInput getKeyboardForJobName() {
    KeyboardTextInput keyboardInput = _keyboardInputFactory.createStringKeyboardInput();
    // Rejects only the empty string; validateJobName adds the file ending later.
    keyboardInput.setErrorValidator(
        new InputValidator<String>() {
          @Override
          public boolean isValid(String value) {
            return !value.isEmpty();
          }

          @Override
          public String getMessage(String value) {
            return "String length > 0 required";
          }
        });
    // Use an empty initial value if no job name was saved for the current calibration case
    if (calibrationCase == CalibrationCase.CAMERA_ON_ROBOT) {
      // The initial text is the saved name for the active case with ".u3p" removed, so "cal.u3p"
      // shows as "cal". An unsaved case starts empty rather than with the placeholder that
      // readCalibJobNameFromDataModel returns.
      if (!_dataModel.isSet(EIH_CALIB_JOB_NAME_KEY)) {
        keyboardInput.setInitialValue("");
      } else {
        String fullJobName = readCalibJobNameFromDataModel();
        keyboardInput.setInitialValue(shortenUnivisionJobName(fullJobName));
      }
    } else if (calibrationCase == CalibrationCase.CAMERA_NOT_ON_ROBOT) {
      if (!_dataModel.isSet(ETH_CALIB_JOB_NAME_KEY)) {
        keyboardInput.setInitialValue("");
      } else {
        String fullJobName = readCalibJobNameFromDataModel();
        keyboardInput.setInitialValue(shortenUnivisionJobName(fullJobName));
      }
    }
    return keyboardInput;
  }

  /**
   * Removes the file ending from the job name, if it is present.
   *
   * <p>The following modified job name (string without file ending) is returned. If the original
   * job name string had no proper filetype, it is returned unmodified.
   *
   * @param fullName string containing filetype.
   * @return String without filetype. If no universion jobname ending is detected, it is returned
   *     unmodified.
   */
  public static String shortenUnivisionJobName(String fullName) {
    // Cuts at the first ".u3p": "a.u3p" gives "a", and "a.u3p.b" also gives "a". A name without
    // it, such as "a.bmp", is returned unchanged.
    String fileEnding = ".u3p";
    int indexOfEnding = fullName.indexOf(fileEnding);
    String shortenedString;
    if (indexOfEnding != -1) {
      shortenedString = fullName.substring(0, indexOfEnding);
    } else {
      shortenedString = fullName;
    }
    return shortenedString;
  }

  String readCalibJobNameFromDataModel() {
    try {
      // Syncs calibrationCase with the radio buttons before choosing the key; if the buttons are
      // not built, the previous case is kept. Returns placeholder text rather than null when
      // nothing is stored.
      updateCalibrationCase();
      switch (calibrationCase) {
        case CAMERA_ON_ROBOT:
          return _dataModel.get(EIH_CALIB_JOB_NAME_KEY, "Enter job name here");
        case CAMERA_NOT_ON_ROBOT:
          return _dataModel.get(ETH_CALIB_JOB_NAME_KEY, "Enter job name here");
        default:
          return "Invalid Calibration Case \"" + calibrationCase.name() + "\"";
      }
    } catch (IllegalStateException e) {
      _view.updateFeedbackLabel("readCalibJobNameFromDataModel", e.getMessage(), null);
      return "Could not read calib. case";
    }
  }

  KeyboardInputCallback<String> callbackForJobName() {
    return new KeyboardInputCallback<String>() {
      @Override
      public void onOk(String value) {
        _view.updateCalibJobNameField(value, CalibInstallationNodeContribution.this, true);
      }
    };
  }

  void jobNameChangedCallback(String value, boolean isUserAction) {
    try {
      // Normalises the name before storing, so the data model always holds a name ending in
      // ".u3p". An empty name is reported and nothing is written.
      String validJobName = validateJobName(value);
      writeCalibJobToDataModel(validJobName);
      if (isUserAction) {
        _view.updateFeedbackLabel(
                "callbackForJobName", "uniVision job name \"" + validJobName + "\" successfully set", null);
      }
    } catch (InvalidKeyException e) {
      _view.updateFeedbackLabel("callbackForJobName", e.getMessage(), null);
    }
  }

  void writeCalibJobToDataModel(String jobName) {
    try {
      // Writes under the key of the case the radio buttons show now, so EIH and ETH keep separate
      // job names. If neither or both buttons are selected, nothing is written and the error is
      // shown.
      updateCalibrationCase();
      if (calibrationCase == CalibrationCase.CAMERA_ON_ROBOT) {
        _dataModel.set(EIH_CALIB_JOB_NAME_KEY, jobName);
      } else if (calibrationCase == CalibrationCase.CAMERA_NOT_ON_ROBOT) {
        _dataModel.set(ETH_CALIB_JOB_NAME_KEY, jobName);
      }
    } catch (IllegalStateException e) {
      _view.updateFeedbackLabel("writeCalibJobToDataModel", e.getMessage(), null);
    }
  }

  void saveCalibTargetIndex(int calibTargetIndex) {
    _dataModel.set(CALIB_TARGET_INDEX_KEY, calibTargetIndex);
  }

  int getPreviousCalibTargetFromDataModel() {
    // Returns Integer.MAX_VALUE when no index is stored; getSelectedCalibTarget checks isSet first
    // and so never indexes with it.
    return _dataModel.get(CALIB_TARGET_INDEX_KEY, Integer.MAX_VALUE);
  }

  CalibrationTargets getSelectedCalibTarget() throws IllegalStateException {
    // Throws IllegalStateException when no target was chosen; calibrationStarter and
    // calibCamToObjGroundCallback catch and show it. A stored index picks the matching constant;
    // for example, 2 selects the third target.
    if (!_dataModel.isSet(CALIB_TARGET_INDEX_KEY)) {
      throw new IllegalStateException("CalibrationTarget has not been selected, yet");
    }
    return CalibrationTargets.values()[getPreviousCalibTargetFromDataModel()];
  }

  /**
   * Lets the static loadUnivisionJob report to any feedback label without needing a contribution
   * instance.
   */
  public interface UpdateFeedbackLabel {
    void updateFeedbackLabel(String context, String message, String consoleMessage);
  }

  /**
   * Loads a uniVision job in the background and reports the progress to the feedback label.
   *
   * @param feedbackLabel Receives the progress and result messages
   * @param jobName Name of the job that will be loaded
   */
  public static void loadUnivisionJob(
          final UpdateFeedbackLabel feedbackLabel, final String jobName) {
    // Runs in the background under the ServerCom lock. It posts a loading message before the
    // request and the raw response afterwards. The name is sent as given, without validateJobName.
    // The button lock that the calling button took is released once the load has ended.
    GenericComponents.runInBackground(
            () -> {
              try {
                ServerCom.INSTANCE.lockServerCom("loadUnivisionJob");
                feedbackLabel.updateFeedbackLabel(
                        "loadUnivisionJob", "Loading uniVision job " + jobName + " ...", null);
                String response = ServerCom.INSTANCE.sendLoadUnivisionJob(jobName);
                feedbackLabel.updateFeedbackLabel("loadUnivisionJob", response, null);
              } catch (IOException | IllegalStateException e) {
                feedbackLabel.updateFeedbackLabel("loadUnivisionJob", e.getMessage(), null);
              } finally {
                ServerCom.INSTANCE.unlockServerCom();
                releaseButtonCallback();
              }
            });
  }

  /**
   * Gets current radio buttons state and changes calibration case accordingly
   *
   * @throws IllegalStateException Both cases are not allowed / one must be selected. This public
   *     function is called from other public functions
   */
  public void updateCalibrationCase() throws IllegalStateException {
    // Exactly one radio button must be selected; neither or both throws IllegalStateException,
    // which callers such as readCalibJobNameFromDataModel turn into feedback. A
    // NullPointerException from unbuilt buttons is only logged, leaving calibrationCase as it was.
    try {
      final boolean calibCaseEih = _view.isCalibCaseEihRadioSelected();
      final boolean calibCaseEth = _view.isCalibCaseEthRadioSelected();
      if ((calibCaseEih && calibCaseEth) || (!calibCaseEih && !calibCaseEth)) {
        throw new IllegalStateException("No or both calibration cases are selected which is invalid");
      }
      if (calibCaseEih) {
        setCalibrationCase(CalibrationCase.CAMERA_ON_ROBOT);
      } else {
        setCalibrationCase(CalibrationCase.CAMERA_NOT_ON_ROBOT);
      }
      // If the calibration view was not built yet, the selected radio buttons will be null
    } catch (final NullPointerException e) {
      GenericComponents.stampedPrint("updateCalibrationCase", e.getMessage());
    }
  }

  /**
   * Requests an image from univision and returns it. Can take a while to receive the image
   *
   * @return the received image
   */
  static BufferedImage requestImageCallback(int imageWidth)
      throws SocketException,
          IllegalStateException,
          IllegalArgumentException,
          IndexOutOfBoundsException,
          NullPointerException {

    // The info response describes the frame: byte size, rows, columns and channels. The pixels are
    // then read by receivePreviewImage using that size. A non-OK info response becomes an
    // IllegalArgumentException carrying the response text.
    String imageInfo = ServerCom.INSTANCE.sendReceiveImage(imageWidth);
    if (ServerCom.isResponseOK(imageInfo)) {
      ImageInformation imageInformation;

      int colorModel = 0;
      imageInformation = ImageInfoHandler.parseInfoString(imageInfo);

      // Grayscale (one channel) and color (three channels) images are supported
      if (imageInformation._channels == 1) {
        // One channel maps to 8-bit grey and three to BGR. Any other count leaves type 0, which
        // the BufferedImage constructor rejects with IllegalArgumentException, as it also rejects
        // zero rows or columns.
        colorModel = BufferedImage.TYPE_BYTE_GRAY;
      } else if (imageInformation._channels == 3) {
        colorModel = BufferedImage.TYPE_INT_BGR;
      }

      // Placeholder image, replaced by the received preview image
      BufferedImage bufferedImage =
          new BufferedImage(imageInformation._cols, imageInformation._rows, colorModel);

      // A failed read is logged and rethrown, so the caller reports it instead of showing the
      // blank image. Only a null result from receivePreviewImage ends in NullPointerException.
      try {
        bufferedImage = ServerCom.INSTANCE.receivePreviewImage(imageInformation._size);
      } catch (IOException | IllegalArgumentException | IllegalComponentStateException e) {
        GenericComponents.stampedPrint("requestImageCallback", e.getMessage());
        throw e;
      }
      if (bufferedImage == null) {
        throw new NullPointerException("Image is null");
      }

      return bufferedImage;
    } else {
      throw new IllegalArgumentException(imageInfo);
    }
  }

  /**
   * Detects which tab is active and runs operations based on that profile. If a view is not active,
   * then this method does nothing.
   *
   * <p>In more detail: It checks what currently page is active. It does following things
   * <li>Connection
   * <ul>
   *   Stops the livestream
   *   Reads the saved ip and port information and shows it in the keyboard input fields
   *   Starts the background connection.
   * </ul>
   * <li>Calibration Setup
   * <ul>
   *   Stops livestream, starts the background connection and updates the calibration options
   * </ul>
   * <li>Saving Poses
   * <ul>
   *   Starts the livestream, unless it is already active or a calibration is ongoing
   * </ul>
   * <li>Calibration
   * <ul>
   *   Stops the livestream
   *   Updates the text field safety offset input value
   * </ul>
   * <li>Information Page
   * <ul>
   *   Stops the livestream
   * </ul>
   */
  void checkCurrentTab() {
    // Safety check to prevent NullPointerExceptions in _view when no installation view is active
    if (_viewActive) {
      // Every tab except the pose tab stops the livestream and makes sure the background timer
      // runs, so the two loops are not active together. The pose tab starts the livestream
      // instead, unless it already runs or a calibration thread is alive, since that thread holds
      // the ServerCom lock for its whole run.
      CalibInstallationNodeView.TabId id = _view.getSelectedInstallationTab();
      switch (id) {
        case CONNECTION:
          cancelLivestream("checkCurrentTab - CONNECTION");

          // Both fields are refilled from the data model as non-user updates, so no success
          // message appears.
          _view.updateInputFieldIp(getIpAddressFromDataModel(), this, false);
          _view.updateInputFieldPort(getPortFromDataModel(), this, false);
          scheduleBackgroundConnectionTimer(false);
          break;

        case INFORMATION:
          cancelLivestream("checkCurrentTab - INFORMATION");
          scheduleBackgroundConnectionTimer(false);
          break;

        // Calibration setup Tab
        case CALIBRATION_OPTIONS:
          cancelLivestream("checkCurrentTab - CALIBRATION_OPTIONS");
          scheduleBackgroundConnectionTimer(false);

          _view.updateCalibOptionsPanel(true);
          _view.updateCalibJobNameField(readCalibJobNameFromDataModel(), this, false);
          break;

          // Set Poses Tab
        case SET_CALIBRATION_POSES:
          if (livestreamTimerScheduled) {
            _view.updateFeedbackLabel(
                "checkCurrentTab",
                "livestream already active",
                "Livestream already active, livestream start was ignored");
            break;
          }
          // While a calibration thread is alive the livestream is not started; returning to the
          // tab after the run starts it.
          if (!isCalibrationWorkerDead()) {
            _view.updateFeedbackLabel(
                "checkCurrentTab", "Calibration is currently ongoing, livestream was temporarily disabled", null);
            break;
          }

          // The livestream also requests the univision state, so the background
          // connection timer does not have to be started
          scheduleLivestreamTimerTask();
          break;

          // Calibration Tab
        case CALIBRATION:
          cancelLivestream("checkCurrentTab - CALIBRATION");
          _view.updateSafetyOffsetInputField(readSafetyOffsetFromDataModel(), this, false);
          scheduleBackgroundConnectionTimer(false);
          break;

        default:
          break;
      }
    } else {
      GenericComponents.stampedPrint(
          "checkCurrentTab", "No active installation checking of current tab was aborted");
    }
  }

  /**
   * Synchronized cancel-and-replace, needed because the cancelled Timer cannot be scheduled again.
   */
  private static synchronized void resetLivestream() {
    cancelLivestream("resetLivestream");
    livestreamTimer = new Timer(false);
  }

  private static synchronized void cancelLivestream(String context) {
    if (livestreamTimerScheduled) {
      livestreamTimer.cancel();
      GenericComponents.stampedPrint(context, "livestreamTimer canceled");
      setLivestreamTimerScheduled(false);
    }
  }

  private static synchronized void setLivestreamTimerScheduled(boolean timerScheduled) {
    livestreamTimerScheduled = timerScheduled;
  }

  /**
   * Replaces the livestream Timer and stops the background timer, then runs liveStreamCallback at
   * once and every 500 ms with fixed delay. If scheduling throws, the background timer is
   * restarted so connection polling does not stop.
   */
  private void scheduleLivestreamTimerTask() {
    try {
      resetLivestream();
      cancelBackgroundConnectionTimer("scheduleLivestreamTimerTask");
      livestreamTimer.schedule(
          new TimerTask() {
            public void run() {
              liveStreamCallback();
            }
          },
          0,
          500);
      setLivestreamTimerScheduled(true);
      GenericComponents.stampedPrint("scheduleLivestreamTimerTask", "livestream timer task was scheduled");

    } catch (Exception e) {
      scheduleBackgroundConnectionTimer(false);
      GenericComponents.stampedPrint("scheduleLivestreamTimerTask", e.getMessage());
    }
  }

  /**
   * Checks whether uniVision is successfully connected, the uniVision is in a fine state and the
   * Device Robot Vision Module is found.
   */
  private boolean isUniVisionFine() {
    // All three checks always run, and each failing one posts its own message. The result is true
    // only when the vision application is connected, the module is FOUND and the processing state
    // is ALL_FINE.
    boolean uniVisionConnected = false;
    boolean processingInstanceStatusFine = false;
    boolean deviceRobotVisionFound = false;

    if (ServerCom.INSTANCE.getConnectionState()
        == ServerCom.MainConnectionState.UNIVISION_CONNECTED) {
      uniVisionConnected = true;
    } else {
      _view.updateFeedbackLabel("isUniVisionFine", "No connection to uniVision. Establish connection first", "No connection to uniVision");
    }

    if (ServerCom.INSTANCE.getDeviceRobotVisionConnectionState()
        == ServerCom.DeviceRobotVisionModuleState.FOUND) {
      deviceRobotVisionFound = true;
    } else {
      _view.updateFeedbackLabel("isUniVisionFine", "No connection to Device Robot Vision module. Establish connection first", "No connection to Device Robot Vision. Current state "+ServerCom.INSTANCE.getDeviceRobotVisionConnectionState().toString());
    }

    if (ServerCom.INSTANCE.getProcessingInstanceState()
        == ServerCom.ProcessingInstanceState.ALL_FINE) {
      processingInstanceStatusFine = true;
    } else {
      _view.updateFeedbackLabel(
          "isUniVisionFine", "Device error. Check \"Information\" tab", "Device error. Fix device error first. Current state = "+ServerCom.INSTANCE.getProcessingInstanceState());
    }

    return uniVisionConnected && processingInstanceStatusFine && deviceRobotVisionFound;
  }

  /**
   * Requests a preview image and shows it in the view. Locks the serverComLock to not mix plain
   * socket and xmlrpc calls.
   */
  void feedLivestream() {
    // When a precondition fails, no image is requested. backgroundConnection runs instead, which
    // refreshes the states and reconnects if needed; this matters because the background timer is
    // stopped while the livestream runs.
    if (isUniVisionFine()) {
      try {
        // Image width requested from the server for each preview frame.
        final int desiredImageWidth = 380;
        ServerCom.INSTANCE.lockServerCom("Preview image");
        BufferedImage bufferedImage = requestImageCallback(desiredImageWidth);
        _view.updatePreviewImage(new ImageIcon(bufferedImage));
      } catch (SocketException | IllegalComponentStateException | IllegalArgumentException e) {
        // Socket and format errors mark the processing instance as ERROR, so the next GUI update
        // reports it and isUniVisionFine blocks further frames until ServerCom reports ALL_FINE
        // again.
        ServerCom.INSTANCE
            .getProcessingInstanceHandler()
            .setProcessingInstanceState(ServerCom.ProcessingInstanceState.ERROR);
        _view.updateFeedbackLabel("liveStreamCallback - UNIVISION_AND_VIEW", e.getMessage(), null);
      } catch (IndexOutOfBoundsException e) {
        _view.updateFeedbackLabel("liveStreamCallback - UNIVISION_AND_VIEW", e.getMessage(), null);
      } catch (NullPointerException nullPointerException) {
        GenericComponents.stampedPrint("feedLivestream",  nullPointerException.getMessage());
      } finally {
        ServerCom.INSTANCE.unlockServerCom();
      }
    } else {
      // Update status, so that the reasons can be found out, why the the picture cannot be
      // received
      backgroundConnection();
    }
  }

  /**
   * This function requests univision images at a fixed rate, when the view is built and shows it on
   * the calibration poses view. Furthermore it checks, if the conditions for livestream are
   * fulfilled. When they are fine, it will feed the livestream
   */
  void liveStreamCallback() {
    // With the view closed it only logs. A frame is fetched only when the slider is on, the view
    // is open and the pose tab is selected; slider off with the view open shows a message instead.
    GuiState state = getGuiState();
    switch (state) {
      case NO_SLIDER_NO_INSTALLATION_VIEW:
      case SLIDER_ON_BUT_NO_INSTALLATION_VIEW:
        GenericComponents.stampedPrint("liveStreamCallback", state.name());
        break;
      case NO_SLIDER_BUT_INSTALLATION_VIEW:
        _view.updateFeedbackLabel("liveStreamCallback - NO_UNIVISION_BUT_VIEW", "No livestream because connection slider is set to OFF", null);
        break;
      case SLIDER_ON_AND_INSTALLATION_VIEW:
        if (_view.getSelectedInstallationTab() == CalibInstallationNodeView.TabId.SET_CALIBRATION_POSES) {
          feedLivestream();
        }
        break;
    }
  }

  /**
   * Opens the platform's position-teaching dialog; UserDefinedRobotPoseCallback stores the taught
   * result under the keys for this index.
   */
  void setCalibrationPose(int calibPoseNumber) throws NullPointerException {
    // Sends a request to the user to teach the robot a position
    _userInterfaceAPI
        .getUserInteraction()
        .getUserDefinedRobotPosition(new UserDefinedRobotPoseCallback(calibPoseNumber));
  }

  Pose getCalibrationPose(String key) throws NullPointerException {
    // Throws NullPointerException for a missing pose, which isCalibPoseSet uses as its signal for
    // "not set".
    final Pose calibrationPose = _dataModel.get(key, (Pose) null);
    if (calibrationPose != null) {
      return calibrationPose;
    } else {
      throw new NullPointerException(key + " could not be read from data model");
    }
  }

  void checkCalibrationJointPositions(String key) throws NullPointerException {
    final JointPositions calibJointPosition = _dataModel.get(key, (JointPositions) null);
    if (calibJointPosition == null) {
      throw new NullPointerException(key + " could not be read from data model");
    }
  }

  /**
   * Checks if calibration pose values (
   * CalibInstallationNodeContribution.calibrationPoseKeys) are set. First index is 0
   *
   * @return True if calibration pose is set.
   */
  boolean isCalibPoseSet(int calibPoseNumber) {
    // A pose counts as set only when both the Pose and the JointPositions for the index are
    // stored. calibPoseNumber is 0-based, so 0 checks calibrationPose1.
    boolean isPoseSet = false;
    try {
      getCalibrationPose(_calibrationPoseKeys[calibPoseNumber]);
      checkCalibrationJointPositions(_calibrationJointPositionKeys[calibPoseNumber]);
      isPoseSet = true;
    } catch (NullPointerException e) {
      // Pose or joint positions are not set
    }
    return isPoseSet;
  }

  /**
   * Checks only the first getNumCalibrationPoses indexes; with 5 poses, a missing calibrationPose6
   * does not matter. All indexes are visited even after a miss.
   */
  boolean areCalibPosesSet() {
    boolean arePosesSet = true;
    int numCalibPoses = getNumCalibrationPoses();
    for (int poseNum = 0; poseNum < numCalibPoses; poseNum++) {
      if (!isCalibPoseSet(poseNum)) {
        arePosesSet = false;
      }
    }
    return arePosesSet;
  }

  boolean isFeatureSet() {
    // A detection_pose feature that exists but does not resolve counts as not set.
    boolean isSet = false;
    Feature detectionPose = _featureContributionModel.getFeature(DETECTION_POSE_FEATURE_KEY);
    if (detectionPose != null) {
      isSet = detectionPose.isResolvable();
    }
    return isSet;
  }

  /**
   * Updates or creates the reference frame feature with the supplied pose values.
   *
   * @param pose The pose values of the reference frame as a Double array.
   */
  public boolean updateReferenceFrameFeature(Double[] pose) throws IllegalArgumentException {
    // Expects exactly six values: x, y and z in metres, then the rotation in radians, as the
    // createPose call reads them. A missing feature is first created at the zero pose and then
    // moved. Returns false only when updateFeature reports the feature as missing.
    if (pose == null || pose.length != 6) {
      throw new IllegalArgumentException("Pose is not valid");
    }

    if (_featureContributionModel.getFeature(REFERENCE_FRAME_FEATURE_KEY) == null) {
      createReferenceFrameFeature();
    }
    if (_featureContributionModel.getFeature(REFERENCE_FRAME_FEATURE_KEY) == null) {
      throw new IllegalArgumentException("Reference Frame feature is not set");
    }

    final Pose newPose = _poseFactory.createPose(pose[0], pose[1], pose[2], pose[3], pose[4], pose[5], Length.Unit.M, Angle.Unit.RAD);
    try {
      _featureContributionModel.updateFeature(REFERENCE_FRAME_FEATURE_KEY, newPose);
    } catch (FeatureNotFoundException e) {
      GenericComponents.stampedPrint("updateReferenceFrameFeature", e.getMessage());
      return false;
    }
    return true;
  }

  /**
   * Updates the reference frame feature from runtime context.
   *
   * @param pose The pose values of the reference frame as a Double array.
   */
  public static boolean updateReferenceFrameFeatureFromRuntime(Double[] pose) {
    // Reads activeContribution under the class lock, then calls outside it. An invalid pose or a
    // missing instance is logged and returns false instead of throwing.
    CalibInstallationNodeContribution contribution;
    synchronized (CalibInstallationNodeContribution.class) {
      contribution = activeContribution;
    }
    if (contribution == null) {
      GenericComponents.stampedPrint("updateReferenceFrameFeatureFromRuntime",
          "No active installation contribution available");
      return false;
    }
    try {
      return contribution.updateReferenceFrameFeature(pose);
    } catch (IllegalArgumentException e) {
      GenericComponents.stampedPrint("updateReferenceFrameFeatureFromRuntime", e.getMessage());
      return false;
    }
  }

  /**
   * Creates the reference frame feature if it is not present in the feature context.
   */
  void createReferenceFrameFeature() {
    // Adds a feature named w_ref_frame at the zero pose and keeps the returned Feature in the data
    // model under the same key. An existing feature is left as it is, so its pose is not reset.
    // Make sure no feature is removed if it already exists
    if (_featureContributionModel.getFeature(REFERENCE_FRAME_FEATURE_KEY) == null) {
      Feature referenceFrameFeature =
          _featureContributionModel.addFeature(
              REFERENCE_FRAME_FEATURE_KEY,
              "w_ref_frame",
              _poseFactory.createPose(0, 0, 0, 0, 0, 0, Length.Unit.M, Angle.Unit.RAD));
      _dataModel.set(REFERENCE_FRAME_FEATURE_KEY, referenceFrameFeature);
    }
  }

  void createFeature() {
    // detection_pose is placed at calibration pose 1 and its Feature is stored in the data model.
    // Without pose 1 only a feedback message is posted, and an existing feature is never replaced.
    int calibPoseIndex = 0;
    if (_featureContributionModel.getFeature(DETECTION_POSE_FEATURE_KEY) == null) {
      if (isCalibPoseSet(calibPoseIndex)) {
        Feature feature =
            _featureContributionModel.addFeature(
                DETECTION_POSE_FEATURE_KEY, "detection_pose", getCalibrationPose(_calibrationPoseKeys[calibPoseIndex]));
        _dataModel.set(DETECTION_POSE_FEATURE_KEY, feature);
      } else {
        _view.updateFeedbackLabel("createFeature", "Calibration pose 1 not set", null);
      }
    }
  }

  void updateFeature(Pose newPose) {
    // Moves detection_pose only when it resolves, so callers need not check first.
    if (isFeatureSet()) {
      _featureContributionModel.updateFeature(DETECTION_POSE_FEATURE_KEY, newPose);
    }
  }

  /**
   * Asks the user to move the robot to the first calibration pose and starts the calibration dialog
   * when it is reached.
   */
  void moveToFirstCalibPoseStartCalibration() throws IllegalStateException {
    // Asks the user to move the robot to pose 1 through the platform's movement screen. The
    // calibration dialog opens only once that move completes, so the robot already stands at pose
    // 1 when the run begins.
    int calibPoseIndex = 0;
    if (isCalibPoseSet(calibPoseIndex)) {
      Pose calibrationPose = getCalibrationPose(_calibrationPoseKeys[calibPoseIndex]);

      _userInterfaceAPI
          .getUserInteraction()
          .getRobotMovement()
          .requestUserToMoveRobot(
              calibrationPose,
              new RobotMovementCallback() {

                /** After reaching the first calibration pose, the calibration dialog is started. */
                public void onComplete(MovementCompleteEvent event) {
                  _view.startCalibrationDialog(CalibInstallationNodeContribution.this);
                }
              });
    } else {
      _view.updateFeedbackLabel("moveToFirstCalibPoseStartCalibration", "Calibration pose 1 not set", null);
    }
  }

  void guideAboveCalibTargetVerification(double heightOffset)
      throws IllegalStateException, InterruptedException {
    int calibPoseIndex = 0;
    if (isCalibPoseSet(calibPoseIndex)) {
      Pose calibrationPose = getCalibrationPose(_calibrationPoseKeys[calibPoseIndex]);
      // The target pose is requested from the server with pose 1 and the current calibration case;
      // the later verification dialog receives this unraised pose.
      final Double[] calibTargetPoseData =
          ServerCom.INSTANCE.requestCalibrationTargetPose(calibrationPose, calibrationCase);

      // Copy, so that the original target pose stays unchanged
      Double[] aboveCalibTargetPoseData = calibTargetPoseData.clone();
      // heightOffset is added unchanged to z (index 2) of the copy, which createPose reads as
      // metres; for example, z 0.20 with offset 0.05 gives 0.25.
      aboveCalibTargetPoseData[2] += heightOffset;

      final Pose aboveCalibTargetPose =
          _poseFactory.createPose(
              aboveCalibTargetPoseData[0],
              aboveCalibTargetPoseData[1],
              aboveCalibTargetPoseData[2],
              aboveCalibTargetPoseData[3],
              aboveCalibTargetPoseData[4],
              aboveCalibTargetPoseData[5],
              Length.Unit.M,
              Angle.Unit.RAD);

      _userInterfaceAPI
          .getUserInteraction()
          .getRobotMovement()
          .requestUserToMoveRobot(
              aboveCalibTargetPose,
              new RobotMovementCallback() {

                @Override
                public void onError(MovementErrorEvent event) {
                  MovementErrorEvent.ErrorType errorType = event.getErrorType();
                  if (errorType == MovementErrorEvent.ErrorType.UNREACHABLE_POSE) {
                    _view.updateFeedbackLabel("guideAboveCalibTargetVerification", "Target pose cannot be reached.", null);
                  } else {
                    _view.updateFeedbackLabel(
                        "guideAboveCalibTargetVerification", event.getErrorType().toString(), null);
                  }
                }

                @Override
                public void onComplete(MovementCompleteEvent event) {
                  try {
                    CalibInstallationNodeView.startVerifyCalibrationDialog(
                        calibTargetPoseData, CalibInstallationNodeContribution.this);
                  } catch (InterruptedException e) {
                    // If the verification dialog cannot start, the button lock is released here
                    // and the reason is shown.
                    releaseButtonCallback();
                    _view.updateFeedbackLabel("guideAboveCalibTargetVerification", e.getMessage(), null);
                  }
                }
              });
    } else {
      _view.updateFeedbackLabel("moveToFirstCalibPoseStartCalibration", "Calibration pose 1 not set", null);
    }
  }

  /**
   * Builds the pose from the first six values in metres and radians; only a completed user move
   * posts "Verification done".
   */
  void moveToCalibrationTargetVerification(Double[] calibTargetPoseData) {
    Pose calibTargetPose =
        _poseFactory.createPose(
            calibTargetPoseData[0],
            calibTargetPoseData[1],
            calibTargetPoseData[2],
            calibTargetPoseData[3],
            calibTargetPoseData[4],
            calibTargetPoseData[5],
            Length.Unit.M,
            Angle.Unit.RAD);
    _userInterfaceAPI
        .getUserInteraction()
        .getRobotMovement()
        .requestUserToMoveRobot(
            calibTargetPose,
            new RobotMovementCallback() {

              @Override
              public void onComplete(MovementCompleteEvent event) {
                _view.updateFeedbackLabel("moveToCalibrationTargetVerification", "Verification done", null);
              }
            });
  }

  Double readSafetyOffsetFromDataModel() {
    // Defaults to 5.0. The keypad accepts -100 to 100, and the success message labels the value in
    // mm.
    return _dataModel.get(SAFETY_OFFSET_KEY, 5.0);
  }

  KeyboardNumberInput<Double> getKeyboardForSafetyOffset() {
    KeyboardNumberInput<Double> keyboardInput = _keyboardInputFactory.createDoubleKeypadInput();
    keyboardInput.setInitialValue(readSafetyOffsetFromDataModel());
    keyboardInput.setErrorValidator(_inputValidationFactory.createDoubleRangeValidator(-100, 100));
    return keyboardInput;
  }

  KeyboardInputCallback<Double> callbackForSafetyOffset() {
    return new KeyboardInputCallback<Double>() {
      @Override
      public void onOk(Double value) {
        _view.updateSafetyOffsetInputField(value, CalibInstallationNodeContribution.this, true);
      }
    };
  }

  void safetyOffsetChangedCallback(Double value, boolean isUserAction) {
    // The Double is unboxed. Only user actions get a success message, so restores from
    // checkCurrentTab stay silent.
    _dataModel.set(SAFETY_OFFSET_KEY, value);
    if (isUserAction) {
      _view.updateFeedbackLabel("callbackForSafetyOffset", "Safety offset of " + value + " mm successfully set", null);
    }
  }

  /**
   * True when no thread was ever started or the last one has ended.
   */
  private static boolean isCalibrationWorkerDead() {
    return calibrationThread == null
        || (calibrationThread != null && !calibrationThread.isAlive());
  }

  /**
   * Checks wether the calibrationThread is still alive or not. If it is, the button click is
   * ignored, else a new thread is created and will be started, that will run the calibration
   */
  void calibrationStartCallback() {
    // A click while the worker is alive is ignored; otherwise a new thread runs
    // calibrationStarter.
    if (isCalibrationWorkerDead()) {
      calibrationThread = new Thread(this::calibrationStarter);
      calibrationThread.start();
    }
  }

  /**
   * The Thread will exit, as soon as all calibration is set or an Exception was thrown. This
   * requires the use of the serverComLock. The lock will prevent that no socket message was
   * interrupted by an xmlrpc message.
   */
  private void calibrationStarter() {
    // The ServerCom lock is held for the entire run, so the background timer and the livestream
    // wait while calibration talks to the server. Errors end the thread with a message, and
    // finally always clears the button lock and releases the ServerCom lock.
    ServerCom.INSTANCE.lockServerCom("Calibration process ongoing");
    try {
      runCalibration();
    } catch (IOException | IllegalStateException | InterruptedException e) {
      _view.updateFeedbackLabel("run - calibrationThread", e.getMessage(), null);
      return;
    } finally {
      CalibInstallationNodeContribution.releaseButtonCallback();
      ServerCom.INSTANCE.unlockServerCom();
    }
  }

  /**
   * Error detection when a socket request was done. The response of the univision device is checked
   * in the utility method in ServerCommunication
   *
   * @param serverResponse the device response string
   * @throws InterruptedException reason why the device could not be exectued some error message
   *     from the device
   */
  static void abortCalibrationWhenError(String serverResponse) throws InterruptedException {
    // Turns any non-OK response into an InterruptedException carrying the shortened device
    // message, which ends runCalibration at that step.
    if (!ServerCom.isResponseOK(serverResponse)) {
      throw new InterruptedException(ServerCom.shortenFeedbackMessage(serverResponse));
    }
  }

  /**
   * Runs the calibration. First the calibration job will be loaded. Then all set calibration poses
   * are sent and visited. After finishing the calibration poses, the results are send to the
   * server.
   *
   * @throws IOException socket could not be initalized.
   * @throws IllegalStateException The socket was not connected to the server / univision device
   * @throws InterruptedException calibration error from the univision device. The exception message
   *     is from the device
   */
  void runCalibration() throws IOException, IllegalStateException, InterruptedException {
    // One job-load step plus one step per pose. With 5 poses the labels start at "Step 01/6", pose
    // i+1 is labelled "Step i+1/6", and the final result step is "Step 6/6".
    int numSteps = getNumCalibrationPoses() + 1;

    _view.updateFeedbackLabel("runCalibration", "Step 01/" + numSteps + ": Loading uniVision calibration job ...", null);
    final String uniVisionJobName = readCalibJobNameFromDataModel();
    // The job name is read for the current radio-button case; a non-OK load response aborts before
    // any pose is sent.
    CalibInstallationNodeContribution.abortCalibrationWhenError(
        ServerCom.INSTANCE.sendLoadUnivisionCalibrationJob(uniVisionJobName));
    _view.updateFeedbackLabel("runCalibration", "Step 01/" + numSteps + ": uniVision calibration job successfully loaded", null);

    // For each stored pose: send it to the server, drive there, then have the server save the
    // robot pose and take an image. Missing poses are skipped with a message and the loop
    // continues.
    for (int i = 0; i < getNumCalibrationPoses(); i++) {
      if (isCalibPoseSet(i)) {
        Pose calibrationPose = getCalibrationPose(_calibrationPoseKeys[i]);

        CalibInstallationNodeContribution.abortCalibrationWhenError(
            ServerCom.INSTANCE.sendTargetCalibrationPoses(calibrationPose));
        _view.updateFeedbackLabel("runCalibration", "Step " + (i + 1) + "/" + numSteps + ": Move to calibration pose " + (i + 1), null);
        // Pose 1 is not driven to, because moveToFirstCalibPoseStartCalibration already moved the
        // robot there before the dialog opened.
        if (i != 0) {
          sendMoveJCommand(calibrationPose);
        }
        CalibInstallationNodeContribution.abortCalibrationWhenError(
            ServerCom.INSTANCE.sendSaveRobotPoseAndTakeImage());
      } else {
        _view.updateFeedbackLabel("moveToFirstCalibPoseStartCalibration", "Calibration pose " + (i + 1) + " not set", null);
      }
    }
    _view.updateFeedbackLabel("runCalibration", "Step " + numSteps + "/" + numSteps + ": All calibration data collected. Calculating results. Please wait until finished...", null);
    // The case is re-read from the radio buttons before the final request, and a selected target
    // must exist, otherwise IllegalStateException ends the run. Success marks the EIH or ETH
    // robot-to-camera state NEW and failure marks it CORRUPT; camera-to-ground is left untouched.
    updateCalibrationCase();
    final String serverResponse =
        ServerCom.INSTANCE.sendAllDataCollected(calibrationCase, getSelectedCalibTarget());
    if (ServerCom.isResponseOK(serverResponse)) {
      _view.updateFeedbackLabel("runCalibration", ServerCom.shortenFeedbackMessage(serverResponse), null);
      if (calibrationCase == CalibrationCase.CAMERA_ON_ROBOT) {
        _calibrationStateEih = CalibrationStateEih.EIH_NEW;
      } else if (calibrationCase == CalibrationCase.CAMERA_NOT_ON_ROBOT) {
        _calibStateRobotCam = CalibrationStateEthRobotToCamera.ETH_ROBOT_TO_CAMERA_NEW;
      }
      _view.updateCalibStatusRow(this);
    } else {
      if (calibrationCase == CalibrationCase.CAMERA_ON_ROBOT) {
        _calibrationStateEih = CalibrationStateEih.EIH_CORRUPT;
      } else if (calibrationCase == CalibrationCase.CAMERA_NOT_ON_ROBOT) {
        _calibStateRobotCam = CalibrationStateEthRobotToCamera.ETH_ROBOT_TO_CAMERA_CORRUPT;
      }
      _view.updateCalibStatusRow(this);
      _view.updateFeedbackLabel("runCalibration", "Error during calibration: " + ServerCom.shortenFeedbackMessage(serverResponse), null);
    }
  }

  /** Move the robot to the taught pose, when the move pose button is pressed. */
  void moveToTaughtPose(int calibPoseNumber) throws NullPointerException {
    // Uses the same user-confirmed move as the other pose moves; finishing it has no further
    // effect, and an unset pose only posts a message.
    if (isCalibPoseSet(calibPoseNumber)) {
      Pose calibrationPose = getCalibrationPose(_calibrationPoseKeys[calibPoseNumber]);
      _userInterfaceAPI
          .getUserInteraction()
          .getRobotMovement()
          .requestUserToMoveRobot(
              calibrationPose,
              new RobotMovementCallback() {

                /**
                 * When the robot reached the pose and the dialog was accepted, just do nothing
                 */
                public void onComplete(MovementCompleteEvent event) {
                  // do nothing
                }
              });
    } else {
      _view.updateFeedbackLabel("moveToFirstCalibPoseStartCalibration", "Calibration pose " + (calibPoseNumber + 1) + " not set", null);
    }
  }

  /**
   * Calls "movej" by sending a ScriptSender
   *
   * @param targetCalibPose Calibration pose, where the robot should move to.
   */
  private static void sendMoveJCommand(Pose targetCalibPose) {
    // Builds one movej line on the inverse kinematics of the pose, with acceleration 1.4 and
    // velocity 1.0, inserting the Pose through its string form. The line is sent through the
    // static ScriptSender.
    ScriptCommand scriptCommand = new ScriptCommand("calibrationDrive");
    final double defaultVelocity = 1.0;
    final double defaultAcceleration = 1.4;
    final String moveCmd =
            "movej(get_inverse_kin("
                    + targetCalibPose
                    + "), a="
                    + defaultAcceleration
                    + ", v="
                    + defaultVelocity
                    + ")";
    scriptCommand.appendLine(moveCmd);
    _scriptSender.sendScriptCommand(scriptCommand);
  }

  void calibCamToObjGroundCallback() {
    // The response is always shown. An OK response marks the camera-to-ground state NEW and any
    // other response CORRUPT. A missing target selection throws IllegalStateException, which is
    // caught and shown.
    String serverResponse = "";

    try {
      serverResponse = ServerCom.INSTANCE.sendCalibrateObjectGround(getSelectedCalibTarget());
      _view.updateFeedbackLabel("calibCamToObjGroundCallback", ServerCom.shortenFeedbackMessage(serverResponse), null);

      if (ServerCom.isResponseOK(serverResponse)) {
        _calibStateCamGround = CalibrationStateEthCamToGround.ETH_CAMERA_TO_GROUND_NEW;
      } else {
        _calibStateCamGround = CalibrationStateEthCamToGround.ETH_CAMERA_TO_GROUND_CORRUPT;
      }
      _view.updateCalibStatusRow(this);
    } catch (SocketException | IllegalStateException e) {
      _view.updateFeedbackLabel("calibCamToObjGroundCallback",  e.getMessage(), null);
    }
  }

  /**
   * For example, all poses stored but only SERVER_CONNECTED gives CALIB_POSE_NO_UNIVISION.
   */
  SystemState getSystemState() {
    SystemState systemState;

    boolean calibPosesSet = areCalibPosesSet();
    ServerCom.MainConnectionState state = ServerCom.INSTANCE.getConnectionState();

    if (calibPosesSet) {
      if (state == ServerCom.MainConnectionState.UNIVISION_CONNECTED) {
        systemState = SystemState.CALIB_POSE_AND_UNIVISION;
      } else {
        systemState = SystemState.CALIB_POSE_NO_UNIVISION;
      }
    } else {
      if (state == ServerCom.MainConnectionState.UNIVISION_CONNECTED) {
        systemState = SystemState.NO_CALIB_POSE_BUT_UNIVISION;
      } else {
        systemState = SystemState.NO_CALIB_POSE_NO_UNIVISION;
      }
    }
    return systemState;
  }

  /** Read polyscope version as String and return it */
  String getPolyscopeVersion() {
    // Joins the four numbers of the running platform software version with dots, in the order
    // major.minor.bugfix.build.
    SoftwareVersion versionHandler = _systemAPI.getSoftwareVersion();

    int majorVersion = versionHandler.getMajorVersion();
    int minorVersion = versionHandler.getMinorVersion();
    int bugfixVersion = versionHandler.getBugfixVersion();
    int buildNumber = versionHandler.getBuildNumber();

    return majorVersion + "." + minorVersion + "." + bugfixVersion + "." + buildNumber;
  }

  static String getUrCapVersion() {
    // Reads Implementation-Version from the package's jar manifest;
    // Package.getImplementationVersion returns null when the manifest lacks it.
    return CalibInstallationNodeContribution.class.getPackage().getImplementationVersion();
  }

  private void updateFeedbackMessageToProcessingInstanceStatus(String loggingContext, ServerCom.ProcessingInstanceState processingInstanceState) {
    // NOT_INITIALIZED clears the label text with an empty string, while the console text still
    // records the transition. Must run before _previousProcessingInstanceState is updated.
    String consoleMessage = "Changed processingInstanceStatus from " + _previousProcessingInstanceState + " to " + processingInstanceState;
    switch (processingInstanceState) {
      case NOT_INITIALIZED:
        _view.updateFeedbackLabel(loggingContext, "", consoleMessage);
        break;

      case ERROR:
        _view.updateFeedbackLabel(loggingContext, "Error in processing instance status, check \"Information\" tab", consoleMessage);
        break;

      case NO_UNIVISION:
        _view.updateFeedbackLabel(loggingContext, "No connection to uniVision, establish connection first", consoleMessage);
        break;

      case CONNECTED_NO_STRING:
        _view.updateFeedbackLabel(loggingContext, "No processing instance status information received by uniVision", consoleMessage);
        break;

      case ALL_FINE:
        _view.updateFeedbackLabel(loggingContext, "Processing instance status fine", consoleMessage);
        break;

      case WARNING:
        _view.updateFeedbackLabel(loggingContext, "Warning in processing instance status, check \"Information\" tab", consoleMessage);
        break;

      default:
        _view.updateFeedbackLabel(loggingContext, "Unknown processing instance status", consoleMessage);
    }
  }

  /**
   * Plain holder for the four parsed image fields; all stay zero until parseInfoString fills them.
   */
  private static class ImageInformation {
    int _size = 0;
    int _rows = 0;
    int _cols = 0;
    int _channels = 0;
  }

  private static class ImageInfoHandler {

    ImageInfoHandler() {}

    /** Parses the String coming from univision and write it to new ImageInformation class */
    static ImageInformation parseInfoString(String infoString)
        throws IllegalArgumentException, IndexOutOfBoundsException {
      // Takes the text between "<" and ">", then each "KEY:value;" field. For example,
      // "<SIZE:1024;ROWS:32;COLS:32;CHANNELS:1;>" gives size 1024, a 32 by 32 frame and one
      // channel. A non-numeric field makes Integer.parseInt throw NumberFormatException, which is
      // an IllegalArgumentException.
      final ImageInformation imageInformation = new ImageInformation();
      final String onlyDataString = GenericComponents.parseMessage(infoString, "<", ">");
      String sizeInfo = GenericComponents.parseMessage(onlyDataString, "SIZE:", ";");
      String rowsInfo = GenericComponents.parseMessage(onlyDataString, "ROWS:", ";");
      String colsInfo = GenericComponents.parseMessage(onlyDataString, "COLS:", ";");
      String channelInfo = GenericComponents.parseMessage(onlyDataString, "CHANNELS:", ";");

      imageInformation._size = Integer.parseInt(sizeInfo);
      imageInformation._rows = Integer.parseInt(rowsInfo);
      imageInformation._cols = Integer.parseInt(colsInfo);
      imageInformation._channels = Integer.parseInt(channelInfo);
      return imageInformation;
    }
  }
  /**
   * Swallows every exception from the attempt and posts a retry message; the next background timer
   * tick makes the retry.
   */
  private void connectWithServer() {
    String feedbackMessage = "Connecting to uniVision device not successful. Please check connection. Retrying in approx. 300 ms";
    try {
      initConnectionWithServer();
    } catch (Exception e) {
      _view.updateFeedbackLabel("connectWithServer", feedbackMessage, null);
    }
  }

  /**
   * Holds the 0-based pose index so that onOk writes the right pair of keys.
   */
  private class UserDefinedRobotPoseCallback extends RobotPositionCallback2 {
    private final int calibPoseNumber;

    public UserDefinedRobotPoseCallback(int calibPoseNumberInput) {
      calibPoseNumber = calibPoseNumberInput;
    }

    public void onOk(PositionParameters parameters) {
      // Both values are checked before anything is written, so a failed teach leaves the previous
      // pose and joint positions together.
      if (parameters.getPose() == null)
        throw new NullPointerException("Can't read pose position from position parameters");
      if (parameters.getJointPositions() == null)
        throw new NullPointerException("Can't read pose joint position from position parameters");
      _dataModel.set(_calibrationPoseKeys[calibPoseNumber], parameters.getPose());
      _dataModel.set(_calibrationJointPositionKeys[calibPoseNumber], parameters.getJointPositions());

      // Update the system status to reflect the new pose
      _view.updateSystemStatus(CalibInstallationNodeContribution.this);

      // only create the feature when a feature callback to the first calibration pose was done
      if (calibPoseNumber == 0 && calibrationCase == CalibrationCase.CAMERA_ON_ROBOT) {
        // Only pose 1 in the EIH case affects detection_pose: the feature is created if missing,
        // and otherwise moved to the newly taught pose.
        if (!isFeatureSet()) {
          createFeature();
        } else {
          // The feature exists already, so move it to the new pose
          updateFeature(parameters.getPose());
        }
      }
      // Update the pose status in the view
      _view.updatePoseStatusByNewPose(CalibInstallationNodeContribution.this, calibPoseNumber);
    }
  }

  /**
   * Set once in the constructor; timer and worker threads call into it as well as the GUI.
   */
  final CalibInstallationNodeView _view;

  /** Keys for calibration pose values. First index is 0 */
  final String[] _calibrationPoseKeys = new String[MAX_NUM_CALIBRATION_POSES];

  /** Keys for joint positions of the calibration poses. First index is 0 */
  final String[] _calibrationJointPositionKeys = new String[MAX_NUM_CALIBRATION_POSES];
/**
 * Platform handles taken from the API provider in the constructor and kept for the lifetime of
 * this instance.
 */
private final UserInterfaceAPI _userInterfaceAPI;

  private final SystemAPI _systemAPI;

  private final KeyboardInputFactory _keyboardInputFactory;

  private final FeatureContributionModel _featureContributionModel;
private final FunctionModel _functionModel;
private final PoseFactory _poseFactory;
private final InputValidationFactory _inputValidationFactory;
  /**
   * The calibration states start NOT_INITIALIZED and are replaced by server data on the first
   * connection, or by local results from runCalibration and calibCamToObjGroundCallback.
   */
  private CalibrationStateEih _calibrationStateEih = CalibrationStateEih.EIH_NOT_INITIALIZED;

  private CalibrationStateEthRobotToCamera _calibStateRobotCam =
          CalibrationStateEthRobotToCamera.ETH_ROBOT_TO_CAMERA_NOT_INITIALIZED;

  private CalibrationStateEthCamToGround _calibStateCamGround =
          CalibrationStateEthCamToGround.ETH_CAMERA_TO_GROUND_NOT_INITIALIZED;
  /**
   * Last states shown in the GUI. updateGUItoConnectionStates uses them to skip unchanged updates,
   * and the feedback methods print them as the old state.
   */
  private ServerCom.ProcessingInstanceState _previousProcessingInstanceState =
          ServerCom.ProcessingInstanceState.NOT_INITIALIZED;
  private ServerCom.DeviceRobotVisionModuleState _previousDeviceRobotVisionState =
          ServerCom.DeviceRobotVisionModuleState.NOT_INITIALIZED;
  private ServerCom.MainConnectionState _previousConnectionState =
          ServerCom.MainConnectionState.NOT_INITIALIZED;

  /**
   * True between openView and closeView; gates checkCurrentTab and feeds getGuiState.
   */
  private boolean _viewActive = false;

  /**
   * Set once the calibration state has been read for the current connection, and cleared when the
   * connection is lost.
   */
  private boolean _uniVisionDeviceKnown = false;

  /**
   * Same rule for the firmware version, which is read only in the UNIVISION_CONNECTED state.
   */
  private boolean _uniVisionVersionKnown = false;

  /**
   * Makes openView sync the pose buttons to the data model only once per instance.
   */
  private boolean _firstRunFlag = true;
  /**
   * Installation storage behind every key above; set in the constructor and read by the runtime
   * and GUI paths alike.
   */
  final DataModel _dataModel;
}
