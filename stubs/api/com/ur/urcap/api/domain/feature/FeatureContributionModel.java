// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.domain.feature;

import com.ur.urcap.api.domain.value.Pose;

public interface FeatureContributionModel {
    Feature getFeature(String key);

    Feature addFeature(String key, String suggestedName, Pose pose);

    void updateFeature(String key, Pose newPose);

    void removeFeature(String key);
}
