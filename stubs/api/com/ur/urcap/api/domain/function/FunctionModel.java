// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.domain.function;

public interface FunctionModel {
    Function getFunction(String name);

    Function addFunction(String name, String... argumentNames) throws FunctionException;
}
