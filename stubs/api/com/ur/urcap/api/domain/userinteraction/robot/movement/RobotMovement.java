// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.domain.userinteraction.robot.movement;

import com.ur.urcap.api.domain.value.Pose;

public interface RobotMovement {
    void requestUserToMoveRobot(Pose pose, RobotMovementCallback callback);
}
