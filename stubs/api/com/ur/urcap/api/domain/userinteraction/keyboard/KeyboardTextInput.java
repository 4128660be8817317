// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.domain.userinteraction.keyboard;

import com.ur.urcap.api.domain.userinteraction.inputvalidation.InputValidator;

import javax.swing.JTextField;

public interface KeyboardTextInput {
    void setInitialValue(String value);

    void setErrorValidator(InputValidator<String> validator);

    void show(JTextField textField, KeyboardInputCallback<String> callback);
}
