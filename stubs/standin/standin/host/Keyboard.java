// Part of the host program stand-in (the teach pendant program is not rebuilt here): the on-screen
// keyboards, as an input dialog prefilled with the initial value.
package standin.host;

import com.ur.urcap.api.domain.userinteraction.inputvalidation.InputValidator;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputCallback;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardNumberInput;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardTextInput;

import java.util.function.Function;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class Keyboard<T> implements KeyboardNumberInput<T> {
    private final Function<String, T> parser;
    private T initialValue;
    private InputValidator<T> errorValidator;

    Keyboard(Function<String, T> parser) {
        this.parser = parser;
    }

    @Override
    public void setInitialValue(T value) {
        initialValue = value;
    }

    @Override
    public void setErrorValidator(InputValidator<T> validator) {
        errorValidator = validator;
    }

    /** OK hands the parsed value to onOk; a rejected value shows why and asks again. */
    @Override
    public void show(JTextField textField, KeyboardInputCallback<T> callback) {
        String text = initialValue == null ? "" : initialValue.toString();
        while ((text = JOptionPane.showInputDialog(textField, "Enter a value", text)) != null) {
            String rejection = check(text);
            if (rejection == null) {
                callback.onOk(parser.apply(text));
                return;
            }
            JOptionPane.showMessageDialog(textField, rejection, "Invalid value", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Why the keyboard rejects the text, or null when OK takes it. */
    public String check(String text) {
        T value;
        try {
            value = parser.apply(text);
        } catch (RuntimeException notParsed) {
            return "Not a valid value: " + text;
        }
        return errorValidator == null || errorValidator.isValid(value) ? null : errorValidator.getMessage(value);
    }

    static class Text extends Keyboard<String> implements KeyboardTextInput {
        Text() {
            super(text -> text);
        }
    }
}
