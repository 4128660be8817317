/*
 * Inserts each program node as the insert button does and checks the subtree it builds, the script
 * it writes, and what its Test button shows. Buttons are pressed only once the installation's
 * button lock is free. pressTwiceWhileTheFirstRuns holds ServerCom's lock so that the first
 * press's action stays running and the second press has to report that it is already active. The
 * nodes read shared state: the installation's calibration case, Rig's device values and the
 * features on Rig's host. For that reason the calibrate test selects a case and sets device flags
 * before inserting its node.
 */
package com.evnevex.robot.vision.impl.program;

import static com.evnevex.robot.vision.impl.Rig.DEVICE;
import static com.evnevex.robot.vision.impl.Rig.HOST;
import static com.evnevex.robot.vision.impl.Rig.await;
import static com.evnevex.robot.vision.impl.Rig.find;
import static com.evnevex.robot.vision.impl.Rig.selectCalibrationCase;
import static com.evnevex.robot.vision.impl.Rig.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnevex.robot.vision.impl.installation.CalibInstallationNodeContribution;
import com.evnevex.robot.vision.impl.runtime.daemon.ServerCom;
import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.CreationContext;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView;

import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import standin.host.MapDataModel;
import standin.host.ProgramTree;
import standin.host.TextScriptWriter;

class ProgramNodesTest {
    /**
     * Every daemon call in the expected scripts goes through this proxy and handler prefix.
     */
    private static final String PREFIX = "rpc_daemon.evnevex.";
    /**
     * The block that nodes add after reading a pose: when we_pose_valid is False, it shows a
     * blocking error popup and halts.
     */
    private static final String INVALID_POSE_CHECK = "if we_pose_valid == False:\n  # Add error handling here\n"
            + "  popup(\"Pose not valid.\", title=\"Error\", error=True, blocking=True)\n  halt\nend\n";

    /** Inserts a node as the program's insert button does. */
    private static ProgramTree.Plugin insert(String title) {
        // The first service whose English title matches is used. Inserting through the program
        // tree lets the node build the children it builds on insertion.
        for (SwingProgramNodeService<?, ?> service : HOST.programServices) {
            if (service.getTitle(Locale.ENGLISH).equals(title)) {
                return HOST.programTree.insert(service);
            }
        }
        throw new AssertionError("No program node " + title);
    }

    /** Builds and opens the node's screen, as selecting the node does. */
    private static JPanel open(ProgramTree.Plugin node) {
        // Each node gets a fresh panel, so texts and find search only that node's widgets, not
        // Rig's SCREEN.
        JPanel screen = new JPanel();
        node.viewBuilder.accept(screen);
        node.contribution.openView();
        return screen;
    }

    private static void click(JPanel screen, String button) {
        // The click waits for the lock left by an earlier action, so it is not turned away.
        await(() -> !CalibInstallationNodeContribution.isButtonLocked());
        find(screen, JButton.class, candidate -> button.equals(candidate.getText())).doClick();
    }

    /** Presses the button twice while the device is busy: the second press finds the first one's action running. */
    private static void pressTwiceWhileTheFirstRuns(JPanel screen, String button, String action) {
        // Holding ServerCom's lock keeps the first action from finishing, so it is still active
        // when the second doClick arrives; that second click skips click's lock wait. Unlocking in
        // the finally lets the first action finish, and the callers then wait for its result.
        ServerCom.INSTANCE.lockServerCom("test: device busy");
        try {
            click(screen, button);
            find(screen, JButton.class, candidate -> button.equals(candidate.getText())).doClick();
            assertTrue(texts(screen).contains("Button logic for " + action + " is already active"), texts(screen));
        } finally {
            ServerCom.INSTANCE.unlockServerCom();
        }
    }

    /** Creates a node as the host does for one loaded with a saved program, which holds its children already. */
    private static <C extends ProgramNodeContribution, V extends SwingProgramNodeView<C>> ProgramTree.Node load(SwingProgramNodeService<C, V> service) {
        // NodeCreationType.LOADED marks the node as coming from a saved program, so it must not
        // build the subtree that insertion creates.
        C contribution = service.createNode(HOST, service.createView(HOST), new MapDataModel(), () -> CreationContext.NodeCreationType.LOADED);
        return (ProgramTree.Node) HOST.programTree.getRootTreeNode(contribution);
    }

    private static String script(ProgramTree.Node node) {
        TextScriptWriter writer = new TextScriptWriter();
        // The node is written with its children into a text writer, so scripts can be compared as
        // strings.
        node.write(writer);
        return writer.toString();
    }

    @Test
    void detectObjectsLoopsOverTheDetectedObjectsAndItsTestReportsThem() {
        ProgramTree.Plugin node = insert("Detect objects");
        // The inserted subtree is a loop over the object count, holding a Get object pose node and
        // a decrement, so each pass takes the next object.
        ProgramTree.Node loop = node.children.get(0);
        assertEquals("while we_num_objects > 0:", loop.toString());
        assertEquals("Get object pose", ((ProgramTree.Plugin) loop.children.get(0)).title);
        assertEquals("we_num_objects = we_num_objects - 1", loop.children.get(1).toString());
        String script = script(node);
        // The script detects first, reads a log message, and prints it only when logging is on and
        // the message is not empty.
        assertTrue(script.startsWith("we_num_objects = " + PREFIX + "detect_objects()\nwe_log_message = " + PREFIX
                + "detection_state_to_log()\nif we_logging_on == True:\n  if str_len(we_log_message) > 0:\n"), script);
        assertTrue(script.contains("while we_num_objects > 0:\n  we_shape_model = " + PREFIX + "get_shape_model_id()\n"), script);
        assertTrue(script.endsWith("  we_num_objects = we_num_objects - 1\nend\n"), script);

        JPanel screen = open(node);
        pressTwiceWhileTheFirstRuns(screen, "Test detection", "testing object detection");
        // The device scene holds two objects, which is what the Test button reports.
        await(() -> texts(screen).contains("2 Object detected"));
    }

    @Test
    void getObjectPoseTakesTheNextObjectThenChecksThePose() {
        ProgramTree.Plugin node = insert("Get object pose");
        // The node's only child is the pose check. Its script reads shape model, custom value,
        // pose and validity in that order, then runs the check.
        assertEquals(List.of("if we_pose_valid == False:"), node.children.stream().map(Object::toString).toList());
        assertEquals("we_shape_model = " + PREFIX + "get_shape_model_id()\nwe_custom_value = " + PREFIX + "get_custom_value()\n"
                + "we_object_pose = " + PREFIX + "get_latest_pose()\nwe_pose_valid = " + PREFIX + "get_pose_valid()\n"
                + INVALID_POSE_CHECK, script(node));
    }

    @Test
    void detectTargetScriptsTheTargetThenChecksItAndItsTestUpdatesTheReferenceFrame() {
        ProgramTree.Plugin node = insert("Detect target");
        JPanel screen = open(node);
        // The script names the target at combo index 0, then reads the pose's validity and the
        // target id.
        assertEquals("we_target_pose = " + PREFIX + "get_target_pose(\"ZVZJ001_ZVZJ005_8x10_48x60\")\nwe_pose_valid = " + PREFIX
                + "get_pose_valid()\nwe_custom_value = " + PREFIX + "get_target_id()\n" + INVALID_POSE_CHECK, script(node));

        pressTwiceWhileTheFirstRuns(screen, "Test detection", "testing target detection");
        // A successful test also sets the w_ref_frame feature to the detected pose.
        await(() -> texts(screen).contains("Detected target pose: [0.35, 0.12, 0.005, 0.0, 0.0, 0.0] | Target code: 4711"));
        assertEquals("w_ref_frame", HOST.features.get("referenceFrameKey").name);
        assertEquals("p[0.35, 0.12, 0.005, 0.0, 0.0, 0.0]", HOST.features.get("referenceFrameKey").pose.toString());
    }

    @Test
    void calibrateToTargetScriptsTheSelectedTargetAndItsTestReportsTheDevicesAnswer() {
        // The test selects the camera-not-on-robot case and has the device report both
        // calibrations as set before inserting the node.
        selectCalibrationCase("Camera not on robot");
        DEVICE.set("eth_rob_to_cam_set", "1");
        DEVICE.set("eth_cam_to_ground_set", "1");
        ProgramTree.Plugin node = insert("Calibrate to target");
        JPanel screen = open(node);
        assertEquals(PREFIX + "calibrate_to_target(\"ZVZJ001_ZVZJ005_8x10_48x60\")\n", script(node));
        pressTwiceWhileTheFirstRuns(screen, "Test calibration", "testing target calibration");
        await(() -> texts(screen).contains("Calibration to target successful"));

        // Selecting index 3 changes the scripted target at once. The device does not see this
        // target, so the test reports "No object found".
        find(screen, JComboBox.class, box -> true).setSelectedIndex(3);
        assertEquals(PREFIX + "calibrate_to_target(\"ZVZJ004_14x18_252x324\")\n", script(node));
        click(screen, "Test calibration");
        await(() -> texts(screen).contains("No object found"));
    }

    @Test
    void changeJobScriptsTheNormalisedJobNameAndItsTestLoadsIt() {
        ProgramTree.Plugin node = insert("Change job");
        JPanel screen = open(node);
        assertFalse(node.contribution.isDefined());
        ((ChangeJobProgramNodeContribution) node.contribution).callbackForJobName().onOk("pick");
        assertTrue(node.contribution.isDefined());
        assertEquals("we_log_message = " + PREFIX + "load_univision_job(\"pick.u3p\")\nif we_logging_on == True:\n"
                + "  textmsg(str_cat(\"evnevex - change uniVision job: \", we_log_message))\nend\n", script(node));
        pressTwiceWhileTheFirstRuns(screen, "Test loading job", "loading uniVision job");
        await(() -> texts(screen).contains("Job pick.u3p loaded"));
    }

    @Test
    void aNodeLoadedWithASavedProgramAddsNoSecondSubtree() {
        // Every service's node, created as if loaded from a saved program, has no children of its
        // own.
        for (SwingProgramNodeService<?, ?> service : HOST.programServices) {
            assertEquals(List.of(), load(service).children, service.getTitle(Locale.ENGLISH));
        }
    }
}
