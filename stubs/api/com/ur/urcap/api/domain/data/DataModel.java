// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.domain.data;

import com.ur.urcap.api.domain.feature.Feature;
import com.ur.urcap.api.domain.value.Pose;
import com.ur.urcap.api.domain.value.jointposition.JointPositions;
import com.ur.urcap.api.domain.variable.Variable;

/**
 * This stub declares no remove or getKeys, which the host API's DataModel has.
 */
public interface DataModel {
    boolean isSet(String key);

    void set(String key, int value);

    void set(String key, boolean value);

    void set(String key, double value);

    void set(String key, String value);

    void set(String key, Pose value);

    void set(String key, JointPositions value);

    void set(String key, Variable value);

    void set(String key, Feature value);

    int get(String key, int defaultValue);

    boolean get(String key, boolean defaultValue);

    String get(String key, String defaultValue);

    Double get(String key, Double defaultValue);

    Pose get(String key, Pose defaultValue);

    JointPositions get(String key, JointPositions defaultValue);

    Variable get(String key, Variable defaultValue);
}
