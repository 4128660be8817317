// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.domain.value.expression;

public interface ExpressionBuilder {
    ExpressionBuilder append(String expressionPart);

    Expression build() throws InvalidExpressionException;
}
