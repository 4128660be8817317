// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.domain.userinteraction.inputvalidation;

public interface InputValidationFactory {
    InputValidator<Integer> createIntegerRangeValidator(int minValue, int maxValue);

    InputValidator<Double> createDoubleRangeValidator(double minValue, double maxValue);
}
