// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.domain.userinteraction;

import com.ur.urcap.api.domain.userinteraction.inputvalidation.InputValidationFactory;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputFactory;
import com.ur.urcap.api.domain.userinteraction.robot.movement.RobotMovement;

public interface UserInteraction {
    KeyboardInputFactory getKeyboardInputFactory();

    InputValidationFactory getInputValidationFactory();

    void getUserDefinedRobotPosition(RobotPositionCallback2 callback);

    RobotMovement getRobotMovement();
}
