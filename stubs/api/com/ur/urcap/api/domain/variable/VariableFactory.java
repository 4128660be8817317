// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.domain.variable;

import com.ur.urcap.api.domain.value.expression.Expression;

public interface VariableFactory {
    GlobalVariable createGlobalVariable(String name, Expression initialValue) throws VariableException;
}
