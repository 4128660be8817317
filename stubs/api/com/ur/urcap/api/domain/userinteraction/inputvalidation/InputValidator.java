// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.domain.userinteraction.inputvalidation;

public interface InputValidator<T> {
    boolean isValid(T value);

    String getMessage(T value);
}
