/*
 * Scenario action that parses the "expr" parameter as a boolean expression, using the injected
 * custom function provider, and evaluates it against the execution context. It fails with
 * ScenarioActionException when the result is false or when parsing or evaluation raises
 * ExprException.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.expr.math.functions.ICustomFunctionProvider;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;

/**
 * Scenario action that checks an expression string and throws an exception if it evaluates to {@code false}.
 */
public class CheckExpressionScenarioAction implements IScenarioAction {

	private ICustomFunctionProvider customFunctionProvider;

	public void setCustomFunctionProvider(ICustomFunctionProvider customFunctionProvider) {
		this.customFunctionProvider = customFunctionProvider;
	}

	@Override
	public void perform(IScenarioActionParameters parameters, IScenarioActionValues values, IScenarioExecutionContext context)
			throws InvalidActionParameterException, ScenarioActionException {
		String expression = parameters.getStringValue("expr");
		try {
			// The provider is whatever setCustomFunctionProvider stored, so functions such as
			// list-equality checks resolve only if it was set.
			BoolExpr expr = new BoolExpr(null, customFunctionProvider, expression);
			// The execution context is cast to IValueFiller, so a context without that interface
			// fails here with ClassCastException rather than ScenarioActionException.
			if (!expr.evaluate((IValueFiller) context))
				throw new ScenarioActionException("Expression evaluated to false");
		} catch (ExprException ee) {
			// Parse and evaluation errors are wrapped so callers see a single exception type.
			throw new ScenarioActionException(ee);
		}
	}

}
