/*
 * Supplies the URCap framework with this installation node: a title, a fresh Swing view, and a
 * contribution built from the API provider, that view and the node's data model. The view is
 * created first and passed into createInstallationNode. The creation context is not used.
 */
package com.evnevex.robot.vision.impl.installation;

import com.ur.urcap.api.contribution.ViewAPIProvider;
import com.ur.urcap.api.contribution.installation.ContributionConfiguration;
import com.ur.urcap.api.contribution.installation.CreationContext;
import com.ur.urcap.api.contribution.installation.InstallationAPIProvider;
import com.ur.urcap.api.contribution.installation.swing.SwingInstallationNodeService;
import com.ur.urcap.api.domain.data.DataModel;

import java.util.Locale;

public class CalibCameraInstallationNodeService
        implements SwingInstallationNodeService<CalibInstallationNodeContribution, CalibInstallationNodeView> {

    /**
     * The body is empty, so the framework's default configuration is left unchanged.
     */
    @Override
    public void configureContribution(ContributionConfiguration configuration) {
    }

    @Override
    public String getTitle(Locale locale) {
        // The same title is returned for every locale, so it is not translated.
        return "evnevex robot Vision";
    }

    @Override
    public CalibInstallationNodeView createView(ViewAPIProvider apiProvider) {
        return new CalibInstallationNodeView();
    }

    @Override
    public CalibInstallationNodeContribution createInstallationNode(InstallationAPIProvider apiProvider,
                                                                    CalibInstallationNodeView view, DataModel model, CreationContext context) {
        return new CalibInstallationNodeContribution(apiProvider, view, model);
    }
}
