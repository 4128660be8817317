/*
 * Loads the plug-in through PluginLoader, as the host does, and checks the installation service's
 * class and English title and the English titles of its program services.
 */
package com.evnevex.robot.vision.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evnevex.robot.vision.impl.installation.CalibCameraInstallationNodeService;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import standin.host.PluginLoader;

class ActivatorTest {
    @Test
    void startingTheBundleRegistersTheInstallationAndTheFiveProgramNodes() throws Exception {
        PluginLoader plugin = new PluginLoader();
        assertEquals(CalibCameraInstallationNodeService.class, plugin.installationService.getClass());
        assertEquals("evnevex robot Vision", plugin.installationService.getTitle(Locale.ENGLISH));
        // List.equals compares in order, so the program services must come out in exactly this
        // order, not merely include these five titles.
        assertEquals(List.of("Detect objects", "Detect target", "Calibrate to target", "Get object pose", "Change job"),
                plugin.programServices.stream().map(service -> service.getTitle(Locale.ENGLISH)).toList());
    }
}
