// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.domain;

import com.ur.urcap.api.domain.feature.FeatureContributionModel;
import com.ur.urcap.api.domain.function.FunctionModel;

public interface InstallationAPI {
    FeatureContributionModel getFeatureContributionModel();

    FunctionModel getFunctionModel();

    ValueFactoryProvider getValueFactoryProvider();
}
