// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.domain.program.nodes.builtin;

import com.ur.urcap.api.domain.program.nodes.ProgramNode;
import com.ur.urcap.api.domain.value.expression.Expression;
import com.ur.urcap.api.domain.variable.Variable;

public interface AssignmentNode extends ProgramNode {
    ConfigFactory getConfigFactory();

    void setConfig(Config config);

    interface ConfigFactory {
        Config createExpressionConfig(Variable variable, Expression expression);
    }

    interface Config {
    }
}
