/*
 * Builds one shared fixture in a static initializer, so every test class that reads a Rig field
 * gets the same running device, plug-in, host and connected installation. It also offers helpers
 * that poll for state reached on other threads and that search a Swing tree for components and the
 * texts they show. The order of steps matters: the device runs before its port goes into the data
 * model, the view opens before anything waits on the connection, and the initializer ends only
 * once ServerCom reports UNIVISION_CONNECTED. If that wait times out, the class fails to
 * initialise and every test that uses it fails.
 */
package com.evnevex.robot.vision.impl;

import com.evnevex.robot.vision.impl.installation.CalibInstallationNodeContribution;
import com.evnevex.robot.vision.impl.runtime.daemon.ServerCom;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.text.JTextComponent;

import standin.device.DeviceStandIn;
import standin.host.HostApi;
import standin.host.MapDataModel;
import standin.host.PluginLoader;
import standin.host.ScriptPort;

/**
 * One plug-in for all tests, as the host loads it: its services from the OSGi registry, the
 * installation created through its service with ip 127.0.0.1 and the port of a device stand-in
 * with the tests' scene, its screen built, and connected by auto connect.
 */
public final class Rig {
    public static final DeviceStandIn DEVICE;
    public static final PluginLoader PLUGIN;
    public static final HostApi HOST = new HostApi();
    public static final ScriptPort SCRIPT_PORT;
    public static final JPanel SCREEN = new JPanel();
    public static final CalibInstallationNodeContribution INSTALLATION;

    static {
        try {
            // The device is started before anything reads DEVICE.getPort() for the data model. The
            // scene resource is turned into a Path through its URI, which works when it is a plain
            // file on the test class path.
            DEVICE = new DeviceStandIn(0, DeviceStandIn.readScene(Path.of(Rig.class.getResource("/scene.properties").toURI()))).start();
            PLUGIN = new PluginLoader();
            SCRIPT_PORT = new ScriptPort();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        // HOST gets the plug-in's program services here, and ProgramNodesTest walks that list to
        // insert nodes by title.
        HOST.programServices.addAll(PLUGIN.programServices);
        MapDataModel model = new MapDataModel();
        model.set("ip", "127.0.0.1");
        model.set("port", DEVICE.getPort());
        // The host builds the installation's widgets into SCREEN, which await's failure message
        // and the search helpers read.
        INSTALLATION = (CalibInstallationNodeContribution) HOST.install(PLUGIN.installationService, model, SCREEN);
        // The view is opened before the wait, as showing the screen would; the wait then blocks
        // until auto connect has reached the device.
        INSTALLATION.openView();
        await(() -> ServerCom.INSTANCE.getConnectionState() == ServerCom.MainConnectionState.UNIVISION_CONNECTED);
    }

    private Rig() {
    }

    /**
     * Polls every 50 ms until 15 seconds of wall-clock time have passed. The condition is checked
     * before the deadline, so one that already holds returns at once without sleeping. On timeout
     * it fails with SCREEN's texts, whatever root the caller was searching. An interrupt also ends
     * the wait with an AssertionError.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not met in time; screen shows: " + texts(SCREEN));
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Depth-first, a parent before its children, so results come in tree order. The root itself is
     * never tested, only its descendants. A matching Container is both added and searched, so
     * nested matches are all returned.
     */
    public static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> filter) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && filter.test(type.cast(child))) {
                found.add(type.cast(child));
            }
            if (child instanceof Container container) {
                found.addAll(all(container, type, filter));
            }
        }
        return found;
    }

    /**
     * The first match in that depth-first order wins when several match; for example, a filter of
     * box -> true returns the first JComboBox in the tree.
     */
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> filter) {
        return all(root, type, filter).stream().findFirst().orElseThrow(() -> new AssertionError("No such " + type.getSimpleName()));
    }

    /** Every text the screen shows, one per line. */
    public static String texts(Container root) {
        // Only JLabel and JTextComponent texts are collected, in tree order. Button and radio
        // button texts are left out, and a null label text is appended as "null".
        StringBuilder texts = new StringBuilder();
        all(root, Component.class, c -> c instanceof JLabel || c instanceof JTextComponent).forEach(c ->
                texts.append(c instanceof JLabel label ? label.getText() : ((JTextComponent) c).getText()).append('\n'));
        return texts.toString();
    }

    public static void selectCalibrationCase(String radioText) {
        // The radio is found by its exact text, and an AssertionError is thrown if none has it.
        // setSelected fires the radio's item and change listeners, but not its action listeners as
        // a click would.
        find(SCREEN, JRadioButton.class, radio -> radioText.equals(radio.getText())).setSelected(true);
    }
}
