/*
 * Custom function provider that looks up a class name for a function name in the map given to
 * setFunctions. It instantiates that class as an ICheckExpressionFunction and initializes it with
 * the call's name and arguments.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.math.functions.ICustomFunctionProvider;

import java.util.Map;

public class CheckExpressionFunctionProvider implements ICustomFunctionProvider {

	private Map<String, String> functions;

	public void setFunctions(Map<String, String> functions) {
		this.functions = functions;
	}

	@Override
	public ICheckExpressionFunction createFunction(String functionName, Object... arguments) throws Exception {
		String className = functions.get(functionName);
		ICheckExpressionFunction function = null;
		// An unknown name yields null rather than an exception; setFunctions must have been called
		// first.
		if (className != null) {
			function = (ICheckExpressionFunction) UtilityFunctions.instantiateObject(className);
			function.initialize(functionName, arguments);
		}
		return function;
	}
}
