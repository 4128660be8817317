/*
 * Drives the installation screen and its contribution against the shared device. The tests cover
 * switching the connection through the unlabelled radio button, port and job name entry, teaching
 * poses, calibration runs, verification and script generation. All of them work on Rig's single
 * installation and device, so tests that change the connection, the selected target or device
 * values mostly put them back in finally blocks. Results that the contribution reaches on other
 * threads are awaited through Rig.await, watching ServerCom's states, the screen's texts or the
 * button lock.
 */
package com.evnevex.robot.vision.impl.installation;

import static com.evnevex.robot.vision.impl.Rig.DEVICE;
import static com.evnevex.robot.vision.impl.Rig.HOST;
import static com.evnevex.robot.vision.impl.Rig.SCREEN;
import static com.evnevex.robot.vision.impl.Rig.SCRIPT_PORT;
import static com.evnevex.robot.vision.impl.Rig.all;
import static com.evnevex.robot.vision.impl.Rig.await;
import static com.evnevex.robot.vision.impl.Rig.find;
import static com.evnevex.robot.vision.impl.Rig.selectCalibrationCase;
import static com.evnevex.robot.vision.impl.Rig.texts;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnevex.robot.vision.impl.GenericComponents;
import com.evnevex.robot.vision.impl.Rig;
import com.evnevex.robot.vision.impl.installation.CalibInstallationNodeContribution.CalibrationStateEih;
import com.evnevex.robot.vision.impl.installation.CalibInstallationNodeContribution.CalibrationStateEthCamToGround;
import com.evnevex.robot.vision.impl.installation.CalibInstallationNodeContribution.CalibrationStateEthRobotToCamera;
import com.evnevex.robot.vision.impl.runtime.daemon.ServerCom;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.Test;

import standin.host.Keyboard;
import standin.host.TextScriptWriter;
import standin.host.Values.ScriptPose;

class InstallationTest {
    /**
     * Reading this runs Rig's initializer first, so it holds the installation once it is
     * connected.
     */
    private static final CalibInstallationNodeContribution INSTALLATION = Rig.INSTALLATION;

    /**
     * The connection switch is taken as the first radio button with empty text in tree order; the
     * calibration case radios carry labels.
     */
    private static JRadioButton connectionSwitch() {
        return find(SCREEN, JRadioButton.class, radio -> radio.getText().isEmpty());
    }

    /**
     * The first combo box in tree order is the target selector, and tests put it back at index 0.
     */
    private static void selectTarget(int index) {
        find(SCREEN, JComboBox.class, box -> true).setSelectedIndex(index);
    }

    /**
     * Teaches five poses at indices 0 to 4, with x rising by 0.01 from 0.3 (0.30 to 0.34). Their
     * texts come back in index order for comparing with what the device receives.
     */
    private static List<String> teachPoses() {
        List<String> poses = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            HOST.robotPose = new ScriptPose(0.3 + i / 100.0, -0.1, 0.4, 0.0, 3.1416, 0.0);
            INSTALLATION.setCalibrationPose(i);
            poses.add(HOST.robotPose.toString());
        }
        return poses;
    }

    /** As the calibrate button does: take the button lock, which the calibration thread releases. */
    private static void calibrate() {
        // calibrationStartCallback expects the lock to be held already, and its thread releases
        // it. Waiting for the release therefore waits for the whole run.
        CalibInstallationNodeContribution.lockButtonCallback("starting calibration");
        INSTALLATION.calibrationStartCallback();
        await(() -> !CalibInstallationNodeContribution.isButtonLocked());
    }

    @Test
    void switchingTheConnectionOnReadsStatesFirmwareAndCalibrationFromTheDevice() {
        // The device values are changed before switching off, so the reconnect reads them. The new
        // firmware text appearing on the screen shows that the reconnect has finished reading the
        // device.
        DEVICE.set("eih_set", "1");
        DEVICE.set("eth_rob_to_cam_set", "1");
        DEVICE.set("eth_cam_to_ground_set", "0");
        DEVICE.set("firmware", "firmware after reconnecting");
        connectionSwitch().setSelected(false);
        // Waiting for SOCKET_CLOSED before switching on again makes the second selection start a
        // new connection instead of meeting the old one.
        await(() -> ServerCom.INSTANCE.getConnectionState() == ServerCom.MainConnectionState.SOCKET_CLOSED);
        connectionSwitch().setSelected(true);
        await(() -> texts(SCREEN).contains("firmware after reconnecting"));

        assertEquals(ServerCom.MainConnectionState.UNIVISION_CONNECTED, ServerCom.INSTANCE.getConnectionState());
        assertEquals(ServerCom.DeviceRobotVisionModuleState.FOUND, ServerCom.INSTANCE.getDeviceRobotVisionConnectionState());
        assertEquals(ServerCom.ProcessingInstanceState.ALL_FINE, ServerCom.INSTANCE.getProcessingInstanceState());
        assertEquals(List.of("ready", "armed"), ServerCom.INSTANCE.getProcessingInstanceInfoStrings());
        assertEquals(CalibrationStateEih.EIH_LOADED, INSTALLATION.getCalibrationStateEih());
        assertEquals(CalibrationStateEthRobotToCamera.ETH_ROBOT_TO_CAMERA_LOADED, INSTALLATION.getCalibStateRobotCam());
        assertEquals(CalibrationStateEthCamToGround.ETH_CAMERA_TO_GROUND_NOT_SET, INSTALLATION.getCalibStateCamToGround());
        // Camera on the robot needs its own calibration only; camera not on the robot needs both.
        selectCalibrationCase("Camera on robot");
        assertTrue(INSTALLATION.isCalibDataSet());
        selectCalibrationCase("Camera not on robot");
        assertFalse(INSTALLATION.isCalibDataSet());
    }

    @Test
    void switchingTheConnectionOffCancelsAJobLoadThatWaitsForTheDevice() throws Exception {
        // Feedback is added from the job load's thread while the test thread reads it, hence a
        // CopyOnWriteArrayList.
        List<String> feedback = new CopyOnWriteArrayList<>();
        // A 3 second job load keeps the device busy, so the switch is turned off in the middle of
        // the load.
        DEVICE.set("job_load_ms", "3000");
        try {
            CalibInstallationNodeContribution.lockButtonCallback("loading uniVision job");
            CalibInstallationNodeContribution.loadUnivisionJob((context, message, console) -> feedback.add(message), "pick.u3p");
            await(() -> feedback.contains("Loading uniVision job pick.u3p ..."));
            // The extra 300 ms gives the load time to be waiting on the device before the switch
            // goes off.
            Thread.sleep(300);
            long start = System.currentTimeMillis();
            connectionSwitch().setSelected(false);
            // Switching off must return within 1.5 seconds, well under the 3 second load, so it
            // must not wait for the job load to end.
            assertTrue(System.currentTimeMillis() - start < 1500, "switching off waited for the job load");
            await(() -> feedback.stream().anyMatch(message -> message.startsWith("Connection to the uniVision device was closed")));
        } finally {
            DEVICE.set("job_load_ms", "0");
            connectionSwitch().setSelected(true);
            await(() -> ServerCom.INSTANCE.getConnectionState() == ServerCom.MainConnectionState.UNIVISION_CONNECTED);
        }
    }

    @Test
    void aPortFromTheKeyboardIsRangeCheckedStoredAndConnectedTo() throws Exception {
        Keyboard<?> keyboard = (Keyboard<?>) INSTALLATION.getKeyboardForPort();
        // check returns null for accepted input and a message otherwise: 0 and 65536 are rejected,
        // and 65535 is accepted.
        assertNotNull(keyboard.check("0"));
        assertNotNull(keyboard.check("65536"));
        assertNull(keyboard.check("65535"));

        int closedPort;
        // Opening and closing a ServerSocket on port 0 yields a port that was just free and has no
        // listener, so the port is stored even though connecting to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        INSTALLATION.getCallbackForPort().onOk(closedPort);
        // The new port reaches ServerCom asynchronously, so the test waits for it before reading
        // the data model.
        await(() -> ServerCom.INSTANCE.getPort() == closedPort);
        assertEquals(closedPort, INSTALLATION.getPortFromDataModel());
        // Pointing back at the device's port restores the connection for later tests.
        INSTALLATION.getCallbackForPort().onOk(DEVICE.getPort());
        await(() -> ServerCom.INSTANCE.getConnectionState() == ServerCom.MainConnectionState.UNIVISION_CONNECTED);
        assertEquals(DEVICE.getPort(), INSTALLATION.getPortFromDataModel());
    }

    @Test
    void theCalibrationJobNameIsNormalisedKeptPerCaseAndLoadedOnTheDevice() {
        // Each calibration case keeps its own job name: "calib" goes to the camera-on-robot case,
        // and "pick.bmp", stored as "pick.u3p", goes to the case that is read back.
        selectCalibrationCase("Camera on robot");
        INSTALLATION.callbackForJobName().onOk("calib");
        selectCalibrationCase("Camera not on robot");
        INSTALLATION.callbackForJobName().onOk("pick.bmp");
        assertEquals("pick.u3p", INSTALLATION.readCalibJobNameFromDataModel());

        // The keyboard rejects an empty name, yet the callback can still be called with one. It
        // then shows "No job name was provided" and keeps the stored name.
        assertEquals("String length > 0 required", ((Keyboard<?>) INSTALLATION.getKeyboardForJobName()).check(""));
        INSTALLATION.callbackForJobName().onOk("");
        assertTrue(texts(SCREEN).contains("No job name was provided"));
        assertEquals("pick.u3p", INSTALLATION.readCalibJobNameFromDataModel());

        // The button loads the selected case's stored name, here pick.u3p.
        JButton loadJob = find(SCREEN, JButton.class, button -> button.getText().equals("Load uniVision job"));
        loadJob.doClick();
        await(() -> texts(SCREEN).contains("Job pick.u3p loaded"));
        selectCalibrationCase("Camera on robot");
        assertEquals("calib.u3p", INSTALLATION.readCalibJobNameFromDataModel());
        // A name the device lacks is still stored, as missing.u3p. The test waits for the button
        // lock to be free before clicking again, and only the load reports that the job is not on
        // the device.
        INSTALLATION.callbackForJobName().onOk("missing");
        await(() -> !CalibInstallationNodeContribution.isButtonLocked());
        loadJob.doClick();
        await(() -> texts(SCREEN).contains("Job missing.u3p is not on the device"));
        selectCalibrationCase("Camera not on robot");
    }

    @Test
    void thePoseCountSetsTheVisiblePoseRowsAndEveryCountHasItsExampleImages() {
        // Seven poses give seven visible "Move to pose" buttons, and isVisible leaves hidden rows
        // out of the count. The count goes back to five, the number that teachPoses fills.
        INSTALLATION.updateNumCalibPosesCallback(7);
        try {
            assertEquals(7, all(SCREEN, JButton.class, button -> button.getText().equals("Move to pose") && button.isVisible()).size());
        } finally {
            INSTALLATION.updateNumCalibPosesCallback(5);
        }
        // Every count from the minimum to the maximum, both included, must have one example image
        // per pose for both calibration cases.
        for (int count = CalibInstallationNodeContribution.getMinNumCalibrationPoses(); count <= CalibInstallationNodeContribution.getMaxNumCalibrationPoses(); count++) {
            assertEquals(count, GenericComponents.getCalibPoseExampleImagesEth(count).length);
            assertEquals(count, GenericComponents.getCalibPoseExampleImagesEih(count).length);
        }
    }

    @Test
    void aPoseTakenFromTheRobotIsStoredAndIsTheDetectionPoseWhileTheCameraIsOnTheRobot() {
        // In the camera-on-robot case, pose index 0, stored under the key calibrationPose1, also
        // becomes the detection_pose feature. Teaching it again moves the feature, and switching
        // to the other case removes it.
        selectCalibrationCase("Camera on robot");
        HOST.robotPose = ScriptPose.parse("p[0.3, -0.2, 0.5, 0.0, 3.14, 0.0]");
        INSTALLATION.setCalibrationPose(0);
        assertEquals("p[0.3, -0.2, 0.5, 0.0, 3.14, 0.0]", INSTALLATION.getCalibrationPose("calibrationPose1").toString());
        assertEquals("detection_pose", HOST.features.get("detectionPoseKey").name);
        assertEquals("p[0.3, -0.2, 0.5, 0.0, 3.14, 0.0]", HOST.features.get("detectionPoseKey").pose.toString());

        HOST.robotPose = ScriptPose.parse("p[0.6, -0.2, 0.5, 0.0, 3.14, 0.0]");
        INSTALLATION.setCalibrationPose(0);
        assertEquals("p[0.6, -0.2, 0.5, 0.0, 3.14, 0.0]", HOST.features.get("detectionPoseKey").pose.toString());

        selectCalibrationCase("Camera not on robot");
        assertFalse(HOST.features.containsKey("detectionPoseKey"));
    }

    @Test
    void theSetPosesTabShowsTheDevicesPreviewImageAtTheRequestedWidth() {
        // Selecting this tab must bring up a label icon of exactly 380 by 285. The finally goes
        // back to the connection tab.
        INSTALLATION._view._tabbedPanel.setSelectedIndex(CalibInstallationNodeView.TabId.SET_CALIBRATION_POSES.ordinal());
        try {
            await(() -> !all(SCREEN, JLabel.class, label -> label.getIcon() != null
                    && label.getIcon().getIconWidth() == 380 && label.getIcon().getIconHeight() == 285).isEmpty());
        } finally {
            INSTALLATION._view._tabbedPanel.setSelectedIndex(CalibInstallationNodeView.TabId.CONNECTION.ordinal());
        }
    }

    @Test
    void theCalibrationRunSendsEveryPoseDrivesTheRobotThereAndSetsTheNewState() {
        selectCalibrationCase("Camera not on robot");
        INSTALLATION.callbackForJobName().onOk("calib");
        selectTarget(0);
        List<String> poses = teachPoses();
        // Clearing the programs right before the run means every program counted below comes from
        // the run.
        SCRIPT_PORT.programs.clear();

        calibrate();

        // After the run the robot-to-camera state is NEW, and the device has received all five
        // taught poses in order.
        assertEquals(CalibrationStateEthRobotToCamera.ETH_ROBOT_TO_CAMERA_NEW, INSTALLATION.getCalibStateRobotCam());
        assertEquals(poses, DEVICE.getCalibrationPoses());
        // Four drive programs are expected, one for each of poses two to five, and none for the
        // first pose. Each moves with movej to the inverse kinematics of its pose at a=1.4 and
        // v=1.0. The programs arrive asynchronously, hence the wait.
        await(() -> SCRIPT_PORT.programs.size() == 4);
        for (int i = 1; i < 5; i++) {
            assertEquals("def calibrationDrive():\n  movej(get_inverse_kin(" + poses.get(i) + "), a=1.4, v=1.0)\nend\n",
                    SCRIPT_PORT.programs.get(i - 1));
        }
    }

    @Test
    void aDeviceErrorAtTheEndOfTheCalibrationRunMarksTheCalibrationCorrupt() {
        selectCalibrationCase("Camera not on robot");
        INSTALLATION.callbackForJobName().onOk("calib");
        teachPoses();
        // Index 3 is a target the device does not see, so the run ends with a device error. The
        // state becomes CORRUPT and the screen shows the error, and the finally puts target 0
        // back.
        selectTarget(3);
        try {
            calibrate();
            assertEquals(CalibrationStateEthRobotToCamera.ETH_ROBOT_TO_CAMERA_CORRUPT, INSTALLATION.getCalibStateRobotCam());
            assertTrue(texts(SCREEN).contains("Error during calibration: Calibration target ZVZJ004_14x18_252x324 was not found"));
        } finally {
            selectTarget(0);
        }
    }

    @Test
    void calibratingCameraToGroundIsNewForASeenTargetAndCorruptForAnUnseenOne() {
        selectCalibrationCase("Camera not on robot");
        selectTarget(0);
        // The state is asserted as soon as the callback returns, so the callback finishes its
        // device exchange before it returns.
        INSTALLATION.calibCamToObjGroundCallback();
        assertEquals(CalibrationStateEthCamToGround.ETH_CAMERA_TO_GROUND_NEW, INSTALLATION.getCalibStateCamToGround());
        // The target at index 2 must give CORRUPT. The assertion comes after the finally, so the
        // combo is back at index 0 before the state is checked.
        selectTarget(2);
        try {
            INSTALLATION.calibCamToObjGroundCallback();
        } finally {
            selectTarget(0);
        }
        assertEquals(CalibrationStateEthCamToGround.ETH_CAMERA_TO_GROUND_CORRUPT, INSTALLATION.getCalibStateCamToGround());
    }

    @Test
    void verificationGuidesTheRobotAboveTheCalibrationTargetByTheOffset() throws Exception {
        selectCalibrationCase("Camera not on robot");
        DEVICE.set("eth_rob_to_cam_set", "1");
        DEVICE.set("eth_cam_to_ground_set", "1");
        teachPoses();
        // With both calibrations reported as set, the robot goes to the detected target pose
        // raised by the offset: z 0.005 + 0.15 = 0.155, while x, y and the rotation stay as
        // detected, compared within 1e-9.
        INSTALLATION.guideAboveCalibTargetVerification(0.15);
        assertArrayEquals(new double[] {0.35, 0.12, 0.155, 0.0, 0.0, 0.0}, HOST.robotPose.values, 1e-9);
    }

    @Test
    void theInstallationRegistersItsFunctionsAndScriptsThemAgainstTheDaemon() {
        TextScriptWriter writer = new TextScriptWriter();
        // The script first builds the daemon proxy for the loopback address on port 32007, then
        // defines each registered function as a call through rpc_daemon. we_change_job appends
        // ".u3p" in the script only when the name contains no ".u3p".
        INSTALLATION.generateScript(writer);
        String script = writer.toString();
        assertTrue(script.startsWith("rpc_daemon = rpc_factory(\"xmlrpc\", \"http://127.0.0.1:32007/RPC2\")\n"), script);
        for (String function : List.of("we_change_job", "we_detect_objects", "we_get_detection_log_msg", "we_get_object_pose",
                "we_get_shape_model_id", "we_get_custom_value", "we_calibrate_to_target", "we_get_target_pose", "we_get_target_id")) {
            // Each function must be both registered with the host and defined in the script.
            assertNotNull(HOST.functions.get(function), function);
            assertTrue(script.contains("def " + function + "("), function);
        }
        assertArrayEquals(new String[] {"job_name"}, HOST.functions.get("we_change_job").arguments());
        assertTrue(script.contains("  if str_find(job_name, \".u3p\") == -1:\n    job_name = str_cat(job_name, \".u3p\")\n  end\n"
                + "  return rpc_daemon.evnevex.load_univision_job(job_name)\nend\n"), script);
        assertTrue(script.contains("def we_get_target_pose(calibration_target):\n  return rpc_daemon.evnevex.get_target_pose(calibration_target)\nend\n"), script);
    }
}
