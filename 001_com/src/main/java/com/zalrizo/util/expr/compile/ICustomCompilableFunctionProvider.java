package com.zalrizo.util.expr.compile;

import com.zalrizo.util.expr.math.functions.ICustomFunctionProvider;

/**
 * Custom function provider whose functions can also be compiled: each function is a static
 * method of a library class, called with the extra parameters first, then the arguments of the
 * expression.
 */
public interface ICustomCompilableFunctionProvider extends ICustomFunctionProvider {

    /**
     * Class holding the static method of the function, or null when it cannot be compiled.
     */
    Class getCompilableFunctionLibrary(String functionName);

    /**
     * Java text of the parameters passed before the expression's arguments.
     */
    String[] getCompilableFunctionExtraParams(String functionName);
}
