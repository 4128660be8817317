// Part of the host program stand-in (the teach pendant program is not rebuilt here): loads the
// plug-in as the host does, in an OSGi framework, and takes its services from the registry.
package standin.host;

import com.evnevex.robot.vision.impl.Activator;
import com.ur.urcap.api.contribution.installation.swing.SwingInstallationNodeService;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService;

import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

public class PluginLoader {
    public final SwingInstallationNodeService<?, ?> installationService;
    /** In the order of registration. */
    public final List<SwingProgramNodeService<?, ?>> programServices;

    public PluginLoader() throws Exception {
        Framework framework = new FrameworkFactory().newFramework(Map.of(
                Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi-cache").toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        framework.start();
        BundleContext context = framework.getBundleContext();
        new Activator().start(context);
        installationService = context.getService(context.getServiceReference(SwingInstallationNodeService.class));
        programServices = context.getServiceReferences(SwingProgramNodeService.class, null).stream()
                .sorted(Comparator.comparing((ServiceReference<?> reference) -> (Long) reference.getProperty(Constants.SERVICE_ID)))
                .<SwingProgramNodeService<?, ?>>map(context::getService)
                .collect(Collectors.toList());
    }
}
