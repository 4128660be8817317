/*
 * Drives the running daemon end to end through one XML-RPC client, sending each call as "evnevex."
 * plus a method name to the local endpoint on port 32007. connect waits for Rig.INSTALLATION to be
 * set before configuring that client, and JUnit runs it before any test. The daemon keeps
 * detection state between calls: detect_objects fills it, and the later getters and
 * detection_state_to_log read from it. The tests also share DEVICE, so the test that empties its
 * "objects" entry puts "a,b" back afterwards.
 */
package com.evnevex.robot.vision.impl.runtime.daemon;

import static com.evnevex.robot.vision.impl.Rig.DEVICE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.evnevex.robot.vision.impl.Rig;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Calls the daemon over HTTP as the robot program's rpc_factory("xmlrpc", ...) does. */
class XmlRpcDaemonTest {
    /**
     * One client is configured once in connect and shared by every test.
     */
    private static final XmlRpcClient ROBOT_PROGRAM = new XmlRpcClient();

    @BeforeAll
    static void connect() throws Exception {
        Rig.await(() -> Rig.INSTALLATION != null);
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL("http://127.0.0.1:32007/RPC2"));
        // Extensions let the client accept a nil result, which calibrate_to_target returns below.
        config.setEnabledForExtensions(true);
        ROBOT_PROGRAM.setConfig(config);
    }

    /**
     * Tests pass only the bare method name, and the parameters go through unchanged.
     */
    private static Object call(String method, Object... parameters) throws XmlRpcException {
        return ROBOT_PROGRAM.execute("evnevex." + method, parameters);
    }

    @Test
    void detectObjectsThenThePoseLoopHandsOutEachObjectUntilNoneIsLeft() throws Exception {
        assertEquals(2, call("detect_objects"));
        List<String> objects = new ArrayList<>();
        // Each round reads the current object's shape model, custom value and pose, then asks
        // whether that pose is valid; the first invalid answer ends the loop, and that pose's x is
        // 0.0.
        while (true) {
            Object shapeModel = call("get_shape_model_id");
            Object customValue = call("get_custom_value");
            Map<?, ?> pose = (Map<?, ?>) call("get_latest_pose");
            if (!(Boolean) call("get_pose_valid")) {
                assertEquals(0.0, pose.get("x"));
                break;
            }
            objects.add(shapeModel + " " + customValue + " " + pose.get("x") + " " + pose.get("y") + " " + pose.get("z")
                    + " " + pose.get("rx") + " " + pose.get("ry") + " " + pose.get("rz"));
        }
        // The two objects must come out in this order, each as shape model, custom value and the
        // six pose values.
        assertEquals(List.of("7 red 0.4 -0.1 0.02 0.0 0.0 1.5", "9 blue 0.5 0.1 0.03 0.0 0.0 0.5"), objects);
        assertEquals("Object detection: No objects are left", call("detection_state_to_log"));
    }

    @Test
    void anEmptySceneDetectsNothingAndSaysSo() throws Exception {
        DEVICE.set("objects", "");
        try {
            assertEquals(0, call("detect_objects"));
            // With nothing detected, the getters answer -1 and "Error" instead of raising a fault.
            assertEquals(-1, call("get_shape_model_id"));
            assertEquals("Error", call("get_custom_value"));
            assertEquals("Object detection: No objects were found", call("detection_state_to_log"));
        } finally {
            // Restores the value the other tests rely on, even when an assertion above fails.
            DEVICE.set("objects", "a,b");
        }
    }

    @Test
    void theTargetCallsAnswerTheTargetsPoseAndCodeAndCalibrateToTargetAnswersNothing() throws Exception {
        Map<?, ?> pose = (Map<?, ?>) call("get_target_pose", "ZVZJ002_ZVZJ006_9x12_90x120");
        assertEquals(List.of(0.5, -0.15, 0.005, 0.0, 0.0, 1.5708),
                List.of(pose.get("x"), pose.get("y"), pose.get("z"), pose.get("rx"), pose.get("ry"), pose.get("rz")));
        // get_pose_valid follows the last get_target_pose call: true here, false after the second
        // target, whose pose comes back with x at 0.0.
        assertEquals(true, call("get_pose_valid"));
        assertEquals("4712", call("get_target_id"));
        // A nil reply arrives as null, which is why extensions are enabled in connect.
        assertNull(call("calibrate_to_target", "ZVZJ002_ZVZJ006_9x12_90x120"));

        assertEquals(0.0, ((Map<?, ?>) call("get_target_pose", "ZVZJ004_14x18_252x324")).get("x"));
        assertEquals(false, call("get_pose_valid"));
    }

    @Test
    void loadUnivisionJobAnswersTheDevicesReply() throws Exception {
        // The device's reply text comes back as the result, for both a successful load and an
        // error.
        assertEquals("Reply OK: Job pick.u3p loaded", call("load_univision_job", "pick.u3p"));
        assertEquals("Reply ERROR: Job none.u3p is not on the device", call("load_univision_job", "none.u3p"));
    }
}
