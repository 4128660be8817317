// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.domain;

import com.ur.urcap.api.domain.value.PoseFactory;
import com.ur.urcap.api.domain.value.expression.ExpressionBuilder;

public interface ValueFactoryProvider {
    PoseFactory getPoseFactory();

    ExpressionBuilder createExpressionBuilder();
}
