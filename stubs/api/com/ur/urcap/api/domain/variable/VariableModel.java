// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.domain.variable;

import java.util.Collection;

public interface VariableModel {
    VariableFactory getVariableFactory();

    Collection<Variable> get(VariableFilter filter);
}
