// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.domain.userinteraction;

import com.ur.urcap.api.domain.value.robotposition.PositionParameters;

public abstract class RobotPositionCallback2 {
    public abstract void onOk(PositionParameters positionParameters);
}
