// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.domain.userinteraction.keyboard;

import com.ur.urcap.api.domain.userinteraction.inputvalidation.InputValidator;

import javax.swing.JTextField;

public interface KeyboardNumberInput<T> {
    void setInitialValue(T value);

    void setErrorValidator(InputValidator<T> validator);

    void show(JTextField textField, KeyboardInputCallback<T> callback);
}
