/*
 * Serves as the runtime XML-RPC handler that URScript reaches under XML_PREFIX to run object
 * detection and calibration-target requests on the vision server. The public snake_case methods
 * are the callable entry points, and each delegates to a static callback that works on shared
 * static state. detect_objects fetches all detection results at once into static arrays and resets
 * a list index. Each get_latest_pose call then returns the pose at that index and advances it,
 * while get_shape_model_id and get_custom_value read the current entry without advancing. A
 * detection state and a pose-valid flag tell the callbacks whether entries remain, and every
 * server exchange is wrapped in lockServerCom and unlockServerCom.
 */
package com.evnevex.robot.vision.impl.runtime.daemon;

import com.evnevex.robot.vision.impl.GenericComponents;
import com.evnevex.robot.vision.impl.RobotVisionAPIHandler;
import com.evnevex.robot.vision.impl.installation.CalibInstallationNodeContribution;

import java.io.IOException;
import java.net.SocketException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.BadAttributeValueExpException;

/**
 * This daemon is the main interface to the UR program. It provides all callbacks which the user can access.
 */
public class XmlRpcRuntimeDaemonInterface {
    public static final String DAEMON_NAME = "rpc_daemon";
    static final String HANDLER_NAME = "evnevex";
    public static final String XML_PREFIX = DAEMON_NAME + "." + HANDLER_NAME + ".";
    /**
     * Holds one pose per detected object, read from the server. It is null until the first
     * detection and is replaced with an empty array when detection fails.
     */
    private static Double[][] objectPoses;
    private static Integer[] shapeModels;
    private static String[] customValues;
    /**
     * Position of the next entry to return. It is reset to 0 on every detection and advanced only
     * by getLatestPoseCallback.
     */
    private static int objectPoseIndex = 0;
    /**
     * Gates every getter: the arrays are read only while the state is VALID_POSE_AVAILABLE.
     */
    private static DetectionState detectionState = DetectionState.INITIAL_STATE;
    /**
     * Read by get_pose_valid. It is set to true only when a real pose is returned and to false
     * whenever the zero pose is returned.
     */
    private static final AtomicBoolean lastPoseValid = new AtomicBoolean(false);

    private enum DetectionState {
        INITIAL_STATE, SERVER_COM_ERROR, NO_OBJECTS_DETECTED, NO_OBJECT_POSES_LEFT, VALID_POSE_AVAILABLE
    }

    /**
     * This class contains all the information required to update the internal and user visible information on objects
     * found by uniVision. It is, a Pose Information Frame, without pose and object ID.
     */
    public static class PoseInformation {
        /**
         * These counts and sizes come from the server's header response and size the reads that
         * follow it.
         */
        public int numObjectsDetected = 0;
        public int shapeModelSize = 0;
        public int customValueSize = 0;
        public int poseSize = 0;
    }

    /**
     * This is needed in order to access this daemons callbacks from URScript.
     *
     * @return Returns the XmlRpcPrefix
     */
    public static String getXmlRpcPrefix() {
        return XML_PREFIX;
    }

    /**
     * This is called from URScript and will inquire uniVision for the number of objects which uniVision has detected.
     * Likewise, the custom value and shape model IDs are sent from uniVision and stored on the robot.
     *
     * @return Returns the number of objects detected by uniVision.
     */
    public int detect_objects() {
        // The callback fills the arrays and resets the index first. updateDetectionState then
        // turns that result into VALID_POSE_AVAILABLE or NO_OBJECTS_DETECTED, or keeps
        // SERVER_COM_ERROR.
        int num_objects_found = detectObjectsCallback();
        updateDetectionState();
        return num_objects_found;
    }

    /**
     * uniVision may detect multiple objects, each having custom data, which can be used to identify a specific object.
     * For each object detected by uniVision, a custom data string is returned. In order to parse this data, a
     * delimiter of ';' or ',' is used. If the user uses the above characters in their custom data, this would backfire.
     * The single string is split and stored for each object.
     *
     * @param fullString  The custom value String which has been read from uniVision.
     *
     * @param numObjectsFound The number of detected objects.
     * @return An array of Strings for each detected object. Only returned
     * when the order of the elements in the custom value string is correct.
     * @throws IllegalArgumentException: When the order of the elements in the custom value string is not correct.
     */
    private static String[] splitCustomValuesString(String fullString, int numObjectsFound)
            throws IllegalArgumentException {

        final String delimiter = ",";
        final String postamble = ";";

        // Without the ';' nothing is parsed. The exception reaches detectObjectsCallback, which
        // records a communication error.
        if (fullString.contains(postamble)) {
            // If numObjectsFound is 0, an empty array is returned as long as ';' is present.
            String[] stringValues = new String[numObjectsFound];
            String shortenedString = fullString;
            for (int i = 0; i < numObjectsFound; i++) {
                try {
                    // After reading an entry up to the comma, that entry and the comma are deleted
                    // so the next pass starts at the following entry; e.g. a 3-character entry
                    // removes 4 characters.
                    stringValues[i] = GenericComponents.parseMessage(shortenedString, null, delimiter);
                    StringBuilder stringBuilder = new StringBuilder(shortenedString);
                    stringBuilder.delete(0, stringValues[i].length() + delimiter.length());
                    shortenedString = stringBuilder.toString();
                } catch (IllegalArgumentException notContainedError) {
                    // When reading up to a comma throws IllegalArgumentException, the entry is
                    // read up to ';' instead, as it is for the final entry.
                    stringValues[i] = GenericComponents.parseMessage(shortenedString, null, postamble);
                }
            }
            return stringValues;
        } else {
            throw new IllegalArgumentException("Cannot find \"" + postamble + "\" in message \"" + fullString + "\"");
        }
    }

    /**
     * This function makes the actual requests to uniVision in order to detect the objects on uniVision. It also
     * prepares the user visible information and stores the data required by the other UR callbacks.
     *
     * @return The number of detected objects.
     */
    private static int detectObjectsCallback() {
        // The index and state are reset before any server traffic, so a failure below does not
        // leave an earlier detection's state in force.
        objectPoseIndex = 0;
        int objectsDetected = 0;
        detectionState = DetectionState.INITIAL_STATE;
        try {
            // Holds the shared server connection for the whole multi-step exchange. The finally
            // block releases it on every path.
            ServerCom.INSTANCE.lockServerCom("detectObjects - For detecting objects, xmlrpc");
            String poseInformationMessage = ServerCom.INSTANCE
                    .sendDetectObjects(CalibInstallationNodeContribution.getCalibrationCase());
            if (ServerCom.isResponseOK(poseInformationMessage)) {
                PoseInformation poseInformation = getPoseInformationFromServerResponse(poseInformationMessage);
                objectsDetected = poseInformation.numObjectsDetected;
                // The header's object count sizes the pose list, and each pose is then read
                // separately with poseSize. Shape models are requested as one block of
                // shapeModelSize times the object count; e.g. 3 objects with size 4 request 12.
                objectPoses = new Double[poseInformation.numObjectsDetected][6];
                for (int i = 0; i < poseInformation.numObjectsDetected; i++) {
                    Double[] poseBuffer = ServerCom.INSTANCE.receiveObjectPoses(poseInformation.poseSize);
                    objectPoses[i] = poseBuffer;
                }
                shapeModels = ServerCom.INSTANCE
                        .readShapeModelData(poseInformation.shapeModelSize * poseInformation.numObjectsDetected);
                String customValuesString = ServerCom.INSTANCE.readCustomValue(poseInformation.customValueSize);
                // A malformed custom-value string throws here, after the poses were stored. The
                // catch then replaces the pose list with an empty one, so the partial result is
                // dropped.
                customValues = splitCustomValuesString(customValuesString, poseInformation.numObjectsDetected);
            } else {
                GenericComponents.stampedPrint("detectObjectsCallback", "Pose Data could not be read: " +
                        "Received message: " + poseInformationMessage);
                // This text separates an empty scene from other failures. The choice matters
                // because updateDetectionState keeps SERVER_COM_ERROR, and detection_state_to_log
                // reports the two cases differently.
                if (poseInformationMessage.contains("No object was found")) {
                    detectionState = DetectionState.NO_OBJECTS_DETECTED;
                } else {
                    detectionState = DetectionState.SERVER_COM_ERROR;
                }
                // Replacing the list drops poses from an earlier detection, so
                // updateDetectionState sees an empty list.
                objectPoses = new Double[0][6];
            }
        } catch (IOException | IllegalStateException | IllegalArgumentException | IndexOutOfBoundsException e) {
            detectionState = DetectionState.SERVER_COM_ERROR;
            objectPoses = new Double[0][6];
            objectsDetected = 0;
            GenericComponents.stampedPrint("detectObjectsCallback", e.getMessage());
        } finally {
            ServerCom.INSTANCE.unlockServerCom();
        }
        return objectsDetected;
    }

    /**
     * Parse the response containing the information frame.
     *
     * @param serverResponse The response received from uniVision.
     * @return A PoseInformation object containing the information taken from the server's response.
     * @throws IllegalArgumentException Throws IllegalArgumentException if objects found data is not interpretable.
     * @throws IndexOutOfBoundsException Throws IndexOutOfBoundsException when unexpected ';' delimiters are
     *                                  found in the server's response.
     */
    public static PoseInformation getPoseInformationFromServerResponse(String serverResponse)
            throws IllegalArgumentException, IndexOutOfBoundsException {
        final String objectsFoundKey = "Objects_Found:";
        final String posesSizeKey = "Pose_Size:";
        final String shapeModelKey = "Shape_Model_Size:";
        final String customValueKey = "Custom_Value_Size:";
        final String dataDelimiter = ";";

        PoseInformation poseInformation = new PoseInformation();
        // Each field is looked up by its key with ';' as the delimiter. Integer.parseInt throws
        // NumberFormatException, a subclass of IllegalArgumentException, on non-numeric text, and
        // detectObjectsCallback treats that as a communication error.
        poseInformation.numObjectsDetected = Integer
                .parseInt(GenericComponents.parseMessage(serverResponse, objectsFoundKey, dataDelimiter));
        poseInformation.poseSize = Integer
                .parseInt(GenericComponents.parseMessage(serverResponse, posesSizeKey, dataDelimiter));
        poseInformation.shapeModelSize = Integer
                .parseInt(GenericComponents.parseMessage(serverResponse, shapeModelKey, dataDelimiter));
        poseInformation.customValueSize = Integer
                .parseInt(GenericComponents.parseMessage(serverResponse, customValueKey, dataDelimiter));

        return poseInformation;
    }


    /**
     * @return Return the pose as a dictionary with keys 'x', 'y', 'z', 'rx', 'ry' and 'rz'. Array entry 0,1,2 are
     * the x, y, z values of the translation and 3,4,5 the rx, ry, rz rotation vector values.
     * Also, this sets a flag indicating whether the returned pose is valid.
     * Further, when the user has called this function more often than there are previously detected objects,
     * an invalid pose is returned
     */
    public Dictionary<String, Double> get_latest_pose() {
        return getLatestPoseCallback();
    }

    /**
     * Access the image of a calibration target and calculate the pose of the target.
     *
     * @param targetId The ID of the calibration target to be searched
     * @return Return the pose as a dictionary with keys 'x', 'y', 'z', 'rx', 'ry' and 'rz'.
     */
    public Dictionary<String, Double> get_target_pose(String targetId) {
        return getTargetPoseCallback(targetId);
    }

    /**
     * This is set to true every time the user gets a valid pose from uniVision.
     *
     * @return Returns true when the most recently returned pose was valid.
     */
    public boolean get_pose_valid() {
        // Reflects only the last call that returned a pose, from either get_latest_pose or
        // get_target_pose. detect_objects on its own does not change it.
        return lastPoseValid.get();
    }

    /**
     * @return Returns the integer ID of the shape model corresponding to the pose most recently extracted from the
     * list of poses. This is only valid when the daemon state is VALID_POSE_AVAILABLE -
     * (meaning a call on "detect_objects" was successful).
     */
    public int get_shape_model_id() {
        return getLatestShapeModelCallback();
    }

    /**
     * @return Returns the shape model index last taken from the list of shape models. The shape model data is
     * up-to-date with the pose data taken from uniVision. If the detection state is not VALID_POSE_AVAILABLE,
     * -1 is returned.
     */
    private static int getLatestShapeModelCallback() {
        int shapeModel = -1;
        // Reads at the current index without advancing it, so it must be called before
        // get_latest_pose to match that pose; e.g. right after detection, index 0 gives the first
        // object's shape model. The catch turns a missing array or an out-of-range index into -1.
        if (detectionState == DetectionState.VALID_POSE_AVAILABLE) {
            try {
                shapeModel = shapeModels[objectPoseIndex];
            } catch (Exception readingError) {
                GenericComponents.stampedPrint("get_shape_model_id",
                        "Something went wrong while reading shape model: " + readingError.getMessage());
            }
        }
        return shapeModel;
    }

    /**
     * @return Returns a string of the custom value string linked with the object at the current list index.
     * If the detection state is not VALID_POSE_AVAILABLE, Error is returned.
     */
    public String get_custom_value() {
        // Reads at the current index without advancing it, the same way as get_shape_model_id.
        if (detectionState == DetectionState.VALID_POSE_AVAILABLE) {
            return customValues[objectPoseIndex];
        } else {
            return "Error";
        }
    }

    /**
     * @return Returns the target ID as string
     */
    public String get_target_id() {
        try {
            // Failures from the API handler are logged and reported as the string Error, the same
            // marker get_custom_value uses.
            return RobotVisionAPIHandler.getValue(0);
        } catch (SocketException | BadAttributeValueExpException e) {
            GenericComponents.stampedPrint("get_target_id", e.getMessage());
            return "Error";
        }
    }

    /**
     * Activate the image of a calibration target
     *
     * @param targetId The ID of the calibration target to be activated
     * @return Return void
     */
    public Void calibrate_to_target(String targetId) {
        try {
            RobotVisionAPIHandler.calibrateTarget(targetId);
        } catch (SocketException | BadAttributeValueExpException e) {
            GenericComponents.stampedPrint("calibrate_to_target", e.getMessage());
        }
        // Always returns null; failures are only logged.
        return null;
    }

    /**
     * Prepare an invalid pose for URScript.
     * Also set the internal flag that the last URScript request did not contain a valid pose.
     *
     * @return An invalid pose as a dictionary with keys 'x', 'y', 'z', 'rx', 'ry' and 'rz'.
     */
    private static Dictionary<String, Double> returnInvalidPose() {
        // The flag is cleared here so that get_pose_valid agrees with the all-zero pose being
        // returned.
        lastPoseValid.set(false);
        Double[] invalidPose = {0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d};
        return preparePoseForURScript(invalidPose);
    }

    /**
     * Prepare an invalid pose for URScript and print an error message.
     *
     * @param context  String to identify the context of the error message
     * @param errorMsg The error message to be printed
     * @return An invalid pose as a dictionary with keys 'x', 'y', 'z', 'rx', 'ry' and 'rz'.
     */
    private static Dictionary<String, Double> returnInvalidPose(String context, String errorMsg) {
        // A null or empty message skips logging, but the invalid pose is still returned.
        if (errorMsg != null && !errorMsg.isEmpty()) {
            GenericComponents.stampedPrint(context, errorMsg);
        }
        return returnInvalidPose();
    }

    /**
     * Prepare the next pose from the list of previously detected objects to be sent to URScript.
     *
     * @return A pose as a dictionary with keys 'x', 'y', 'z', 'rx', 'ry' and 'rz' from the list of poses.
     * When the request is invalid, an invalid pose is returned. Reasons for this are:
     * * The user called this function more often than there are objects in the list.
     * * Objects could not be detected.
     */
    private static Dictionary<String, Double> getLatestPoseCallback() {
        if (detectionState == DetectionState.VALID_POSE_AVAILABLE) {
            // The index advances right after the read and the state is recomputed, so the call
            // that takes the last entry still returns valid. e.g. with 2 poses, calls 1 and 2
            // return indices 0 and 1, and call 3 finds NO_OBJECT_POSES_LEFT and gets the zero
            // pose.
            Double[] latestPose = objectPoses[objectPoseIndex];
            objectPoseIndex++;
            updateDetectionState();
            lastPoseValid.set(true);
            return preparePoseForURScript(latestPose);
        } else {
            return returnInvalidPose();
        }
    }

    /**
     * Prepare the single pose from the list of more calibration targets be sent to URScript.
     *
     * @param targetId The ID of the calibration target to be searched
     * @return A pose as a dictionary with keys 'x', 'y', 'z', 'rx', 'ry' and 'rz' from the list of poses.
     * When the request is invalid, an invalid pose is returned. Reasons for this are:
     * * Target could not be detected.
     */
    private static Dictionary<String, Double> getTargetPoseCallback(String targetId) {
        try {
            ServerCom.INSTANCE.lockServerCom("detectTarget - For detecting the target, xmlrpc");
            Double[] poseBuffer = RobotVisionAPIHandler.getTargetPose(targetId);
            // The pose counts as valid only if the calibration installation accepts it as the
            // reference-frame feature. Otherwise the zero pose is returned even though a pose was
            // read.
            if (CalibInstallationNodeContribution
                    .updateReferenceFrameFeatureFromRuntime(poseBuffer)) {
                lastPoseValid.set(true);
                return preparePoseForURScript(poseBuffer);
            }

            return returnInvalidPose("detectTarget", "Could not update reference frame feature");

        } catch (IOException | IllegalStateException | IllegalArgumentException | IndexOutOfBoundsException | BadAttributeValueExpException e) {
            return returnInvalidPose("detectTarget", e.getMessage());

        } catch (Exception e) {
            String message = e.getMessage();
            GenericComponents.stampedPrint("detectTarget", message);
            return returnInvalidPose("detectTarget", message);

        } finally {
            ServerCom.INSTANCE.unlockServerCom();
        }
    }

    /**
     * The received pose in Double[] format needs to be converted to a dictionary before being able to send it
     * to URScript.
     *
     * @param doublePose The received pose in Double[] format.
     * @return A dictionary with keys 'x', 'y', 'z', 'rx', 'ry' and 'rz'.
     */
    private static Dictionary<String, Double> preparePoseForURScript(Double[] doublePose) {
        // Expects at least six entries in x, y, z, rx, ry, rz order; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        Dictionary<String, Double> pose = new Hashtable<>();
        pose.put("x", doublePose[0]);
        pose.put("y", doublePose[1]);
        pose.put("z", doublePose[2]);
        pose.put("rx", doublePose[3]);
        pose.put("ry", doublePose[4]);
        pose.put("rz", doublePose[5]);
        return pose;
    }

    /**
     * Dummy function. Calls detectionStateToLogCallback in order to enable URScript to interpret
     * the return type.
     *
     * @return String describing a given error.
     */
    public String detection_state_to_log() {
        return detectionStateToLogCallback();
    }

    /**
     * Returns a descriptive String for the given error.
     *
     * @return Returns a descriptive String for the given error.
     */
    private static String detectionStateToLogCallback() {
        String msgPrefix = "Object detection: ";
        String logMessage;
        if (detectionState == DetectionState.SERVER_COM_ERROR) {
            logMessage = msgPrefix + "Communication error to uniVision device";
        } else if (detectionState == DetectionState.NO_OBJECTS_DETECTED) {
            logMessage = msgPrefix + "No objects were found";
        } else if (detectionState == DetectionState.NO_OBJECT_POSES_LEFT) {
            logMessage = msgPrefix + "No objects are left";
        } else {
            // INITIAL_STATE and VALID_POSE_AVAILABLE give an empty string, meaning there is
            // nothing to report.
            logMessage = "";
        }
        return logMessage;
    }

    /**
     * Updates detectionState depending on the next pose in the local pose variables (objectPoses [][]).
     */
    private static void updateDetectionState() {
        // SERVER_COM_ERROR is kept until the next detection resets the state. Otherwise the state
        // follows the index; e.g. with 3 poses, index 3 gives NO_OBJECT_POSES_LEFT and index 2
        // gives VALID_POSE_AVAILABLE. An empty or null list gives NO_OBJECTS_DETECTED.
        if (detectionState != DetectionState.SERVER_COM_ERROR) {
            if (objectPoses != null && objectPoses.length > 0) {
                if (objectPoseIndex >= objectPoses.length) {
                    detectionState = DetectionState.NO_OBJECT_POSES_LEFT;
                }
                if (objectPoseIndex < objectPoses.length) {
                    detectionState = DetectionState.VALID_POSE_AVAILABLE;
                }
            } else {
                detectionState = DetectionState.NO_OBJECTS_DETECTED;
            }
        }
    }

    /**
     * This is a call to load a uniVision job of a given name.
     *
     * @param job_name Name of the job which should be loaded
     * @return the trimmed uniVision response or an error message in form of string.
     */
    public String load_univision_job(String job_name) {
        return loadUniVisionCallback(job_name);
    }

    /**
     * This callback is used to change a job on uniVision. The communication protocol enables this option.
     *
     * @param jobName Name of the job which should be loaded
     * @return the trimmed uniVision response or an error message in form of string.
     */
    private static String loadUniVisionCallback(String jobName) {
        try {
            ServerCom.INSTANCE.lockServerCom("load_univision_job - XmlRpc");
            // A normal reply and the message of a SocketException or IllegalStateException both go
            // through the same trimming. The lock is released in finally either way.
            String result = ServerCom.INSTANCE.sendLoadUnivisionJob(jobName);
            return processGenericString(result);
        } catch (SocketException | IllegalStateException e) {
            return processGenericString(e.getMessage());
        } finally {
            ServerCom.INSTANCE.unlockServerCom();
        }
    }

    /**
     * Process function for a generic string, like the successfully obtained response string or an exception message
     * thrown from ServerCom.
     *
     * @param response The generic string input, like the successfully obtained response string or an exception message
     *                 thrown from ServerCom
     * @return response string without leading and trailing whitespace, or a custom error when input String is empty
     */
    private static String processGenericString(String response) {
        // A null or empty input, such as an exception without a message, becomes a fixed error
        // text. Anything else is logged and returned trimmed; e.g. "OK\n" becomes "OK".
        if (response == null || response.isEmpty()) {
            return "uniVision job change: Empty uniVision device response";
        }
        GenericComponents.stampedPrint("processGenericString", "processed String: " + response);
        return response.trim();
    }

}
