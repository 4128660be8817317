/*
 * Registers the contribution's services with the OSGi framework when the bundle starts: one
 * installation node service and five program node services, each under the Swing service interface
 * that the host looks them up by. All registration happens in start, and stop does nothing.
 */
package com.evnevex.robot.vision.impl;

import com.ur.urcap.api.contribution.installation.swing.SwingInstallationNodeService;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService;
import com.evnevex.robot.vision.impl.installation.CalibCameraInstallationNodeService;
import com.evnevex.robot.vision.impl.program.CalibrateTargetProgramNodeService;
import com.evnevex.robot.vision.impl.program.ChangeJobProgramNodeService;
import com.evnevex.robot.vision.impl.program.DetectObjectsProgramNodeService;
import com.evnevex.robot.vision.impl.program.DetectTargetProgramNodeService;
import com.evnevex.robot.vision.impl.program.GetObjectPoseProgramNodeService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Used to register service implementations
 */
public class Activator implements BundleActivator {

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        // Each registerService call publishes a new service instance with no properties. The
        // installation node goes first, then the program nodes in the order shown.
        bundleContext.registerService(SwingInstallationNodeService.class, new CalibCameraInstallationNodeService(), null);
        bundleContext.registerService(SwingProgramNodeService.class, new DetectObjectsProgramNodeService(), null);
        bundleContext.registerService(SwingProgramNodeService.class, new DetectTargetProgramNodeService(), null);
        bundleContext.registerService(SwingProgramNodeService.class, new CalibrateTargetProgramNodeService(), null);
        bundleContext.registerService(SwingProgramNodeService.class, new GetObjectPoseProgramNodeService(), null);
        bundleContext.registerService(SwingProgramNodeService.class, new ChangeJobProgramNodeService(), null);
    }

    /**
     * Nothing is unregistered here, because OSGi removes a bundle's registered services itself
     * when the bundle stops.
     */
    @Override
    public void stop(BundleContext bundleContext) throws Exception {
    }
}
