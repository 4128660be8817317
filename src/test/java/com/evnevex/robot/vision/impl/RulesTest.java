/*
 * Checks rules the plug-in keeps apart from the screen. These cover how negative device replies
 * become exceptions carrying their messages, how a target pose is parsed from text, how device
 * feedback is shortened, and how a connection state code sets the two state enums. They also cover
 * how custom values line up with detected objects and how job names gain and lose their ending.
 * All tests share Rig's device; a test that changes a device value through DEVICE.set puts it back
 * in a finally block, so later tests see the scene as loaded.
 */
package com.evnevex.robot.vision.impl;

import static com.evnevex.robot.vision.impl.Rig.DEVICE;
import static com.evnevex.robot.vision.impl.Rig.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnevex.robot.vision.impl.installation.CalibInstallationNodeContribution;
import com.evnevex.robot.vision.impl.runtime.daemon.ServerCom;
import com.evnevex.robot.vision.impl.runtime.daemon.ServerCom.DeviceRobotVisionModuleState;
import com.evnevex.robot.vision.impl.runtime.daemon.ServerCom.MainConnectionState;
import com.evnevex.robot.vision.impl.runtime.daemon.XmlRpcRuntimeDaemonInterface;

import java.security.InvalidKeyException;

import javax.management.BadAttributeValueExpException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RulesTest {
    private static final String TARGET = "ZVZJ001_ZVZJ005_8x10_48x60";
    private static final String OTHER_TARGET = "ZVZJ002_ZVZJ006_9x12_90x120";

    /**
     * Reading Rig.INSTALLATION runs Rig's initializer, which already waits for the connection, so
     * this wait returns at once.
     */
    @BeforeAll
    static void connected() {
        await(() -> Rig.INSTALLATION != null);
    }

    @Test
    void negativeDeviceRepliesBecomeTheMessagesOfTheirCodes() throws Exception {
        // A target the device does not see must fail with "No object found". The next call then
        // fetches TARGET, after which getValue at index 0 gives "4711" and index 1 fails with
        // "Index error".
        assertEquals("No object found", assertThrows(BadAttributeValueExpException.class,
                () -> RobotVisionAPIHandler.getTargetPose("ZVZJ004_14x18_252x324")).getMessage());
        RobotVisionAPIHandler.getTargetPose(TARGET);
        assertEquals("4711", RobotVisionAPIHandler.getValue(0));
        assertEquals("Index error", assertThrows(BadAttributeValueExpException.class, () -> RobotVisionAPIHandler.getValue(1)).getMessage());
    }

    @Test
    void aTargetPoseIsReadFromItsTextAndMalformedTextIsRejected() throws Exception {
        // The pose comes back as boxed Doubles, so assertArrayEquals compares them with equals,
        // exactly and with no tolerance.
        assertArrayEquals(new Double[] {0.35, 0.12, 0.005, 0.0, 0.0, 0.0}, RobotVisionAPIHandler.getTargetPose(TARGET));
        // A non-numeric second field must fail the parse. The expected message quotes "0.5, x,"
        // while the device holds "0.5,x", so the message carries the values joined with ", "
        // rather than the raw reply.
        DEVICE.set("target." + OTHER_TARGET + ".pose", "0.5,x,0.0,0.0,0.0,0.0");
        try {
            String message = assertThrows(IllegalStateException.class, () -> RobotVisionAPIHandler.getTargetPose(OTHER_TARGET)).getMessage();
            assertTrue(message.startsWith("Failed to parse target pose from response: '0.5, x,"), message);
        } finally {
            DEVICE.set("target." + OTHER_TARGET + ".pose", "0.5,-0.15,0.005,0.0,0.0,1.5708");
        }
    }

    /**
     * The error reply keeps its attributes after DIR, including one space before the dropped "/>",
     * under a fixed prefix. A reply whose tag is followed by ":" or by nothing keeps only what
     * follows the tag. Text with no prefix is only trimmed, and an empty reply gives a fixed
     * message instead of an empty string.
     */
    @Test
    void feedbackIsShortenedToTheDevicesMessage() {
        assertEquals("uniVision error = ErrorNumber = \"8\" Firmware=\"X 1.0\" ",
                ServerCom.shortenFeedbackMessage("Reply ERROR: <LIMA DIR=\"Error\" ErrorNumber = \"8\" Firmware=\"X 1.0\" />   "));
        assertEquals("done", ServerCom.shortenFeedbackMessage("Reply OK: <LOAD_JOB>:done"));
        assertEquals("done", ServerCom.shortenFeedbackMessage("Reply ERROR: <LOAD_JOB>done"));
        assertEquals("no prefix", ServerCom.shortenFeedbackMessage("  no prefix  "));
        assertEquals("uniVision device response is undefined or empty", ServerCom.shortenFeedbackMessage(""));
    }

    @Test
    void theDevicesConnectionStateCodeSetsTheConnectionAndModuleStates() {
        // The finally puts back code 3, the connected pair that every other test relies on, even
        // when an earlier expectation times out.
        try {
            expectStates("0", MainConnectionState.SERVER_CONNECTED, DeviceRobotVisionModuleState.NOT_FOUND);
            expectStates("1", MainConnectionState.UNIVISION_CONNECTED, DeviceRobotVisionModuleState.NOT_FOUND);
            expectStates("2", MainConnectionState.SERVER_CONNECTED, DeviceRobotVisionModuleState.FOUND);
            expectStates("7", MainConnectionState.SERVER_CONNECTED, DeviceRobotVisionModuleState.NO_UNIVISION);
        } finally {
            expectStates("3", MainConnectionState.UNIVISION_CONNECTED, DeviceRobotVisionModuleState.FOUND);
        }
    }

    /**
     * The code reaches ServerCom asynchronously, so both states are polled together until they
     * match or the 15 second limit runs out.
     */
    private static void expectStates(String code, MainConnectionState connection, DeviceRobotVisionModuleState module) {
        DEVICE.set("connection_state", code);
        await(() -> ServerCom.INSTANCE.getConnectionState() == connection
                && ServerCom.INSTANCE.getDeviceRobotVisionConnectionState() == module);
    }

    @Test
    void customValuesAreSplitOnePerObjectAnEmptyOneIncluded() {
        XmlRpcRuntimeDaemonInterface daemon = new XmlRpcRuntimeDaemonInterface();
        // Object a's custom value is set empty to check that an empty value still keeps its place.
        // Otherwise the second object's "blue" would slide onto the first.
        DEVICE.set("object.a.custom_value", "");
        try {
            // Two objects are detected. get_custom_value first gives the first object's empty
            // value, and gives "blue" only after get_latest_pose has moved on to the next object.
            assertEquals(2, daemon.detect_objects());
            assertEquals("", daemon.get_custom_value());
            daemon.get_latest_pose();
            assertEquals("blue", daemon.get_custom_value());
        } finally {
            DEVICE.set("object.a.custom_value", "red");
        }
    }

    @Test
    void jobNamesGetTheU3pEndingAndLoseItForTheKeyboard() throws Exception {
        // validateJobName keeps what comes before the first dot and appends ".u3p", so "a.b.c"
        // becomes "a.u3p" and "cal.bmp" becomes "cal.u3p". An empty name throws
        // InvalidKeyException. shortenUnivisionJobName strips only a ".u3p" ending.
        assertEquals("cal.u3p", CalibInstallationNodeContribution.validateJobName("cal"));
        assertEquals("cal.u3p", CalibInstallationNodeContribution.validateJobName("cal.u3p"));
        assertEquals("cal.u3p", CalibInstallationNodeContribution.validateJobName("cal.bmp"));
        assertEquals("a.u3p", CalibInstallationNodeContribution.validateJobName("a.b.c"));
        assertThrows(InvalidKeyException.class, () -> CalibInstallationNodeContribution.validateJobName(""));
        assertEquals("cal", CalibInstallationNodeContribution.shortenUnivisionJobName("cal.u3p"));
        assertEquals("cal.bmp", CalibInstallationNodeContribution.shortenUnivisionJobName("cal.bmp"));
    }
}
