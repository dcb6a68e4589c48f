/*
 * Check-expression function that compares a comma-separated list, produced by its first argument,
 * with the remaining arguments taken as an unordered set of tokens. It yields 1 for a match and 0
 * otherwise. initialize must run before evaluation. evaluate captures the first argument's value
 * as a string through a custom number converter, and accept renders the call back to its text
 * form.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.ObjectHolder;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.IExpression;
import com.zalrizo.util.expr.INumberConverter;
import com.zalrizo.util.expr.math.IMathEvaluatable;
import com.zalrizo.util.expr.math.operations.IUnaryOperation;
import com.zalrizo.util.expr.visitor.ExprToStringVisitor;
import com.zalrizo.util.expr.visitor.IExprVisitable;
import com.zalrizo.util.expr.visitor.IExprVisitor;

public class ListEqualsFunction implements ICheckExpressionFunction {

	private String functionName;
    private Object[] arguments;
    private IMathEvaluatable firstArgument;
    private String[] expectedTokens;

	@Override
	public void initialize(String functionName, Object... arguments) {
		this.functionName = functionName;
		this.arguments = arguments;
		// At least one argument is required, and the first must be an IMathEvaluatable.
		firstArgument = (IMathEvaluatable) arguments[0];
		// Expected tokens are the string forms of arguments 1 to n-1; with a single argument the
		// array is empty.
		expectedTokens = new String[arguments.length - 1];
		for (int i = 1; i < arguments.length; i++) {
			expectedTokens[i - 1] = arguments[i].toString();
		}
	}

	@Override
	public double evaluate(IValueProvider context, INumberConverter numberConverter) throws ExprException {
		ObjectHolder<String> componentListHolder = new ObjectHolder<>();
		// captures the string form of the first argument instead of converting it to a number
		INumberConverter converter = o -> {
			componentListHolder.setObject(o.toString());
			return 0d;
		};
		// The converter's 0 result is discarded; only the captured string form is compared.
		firstArgument.evaluate(context, converter);
		return matchesExpectedTokens(componentListHolder.getObject());
	}

	@Override
	public double evaluate(IValueFiller context) throws ExprException {
		throw new ExprException("Not implemented");
	}
	
	private double matchesExpectedTokens(String componentListString) {
		// An empty list counts as one empty token. So a call with no expected tokens never matches
		// an empty value, while one expected argument whose string form is empty does.
		String[] componentList = componentListString.isEmpty() ? new String[] { "" }
				: UtilityFunctions.getTokens(componentListString, ",", true, false);
		// Lengths must be equal and every expected token must occur in the list; order is ignored.
		// Example: "b,a" against a, b gives 1, while "a,a" against a, b gives 0 since b is
		// missing. Duplicates are not counted, so "a,b" against a, a gives 1.
		if (componentList.length != expectedTokens.length) {
			return 0;
		}
		for (String expected : expectedTokens) {
			if (UtilityFunctions.indexOfInArray(expected, componentList) < 0) {
				return 0;
			}
		}
		return 1;
	}

	@Override
	public IExpression clone() throws CloneNotSupportedException {
		throw new UnsupportedOperationException();
	}

	@Override
	public IUnaryOperation getUnaryOperation() {
		return null;
	}

	@Override
	public void accept(IExprVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public void accept(ExprToStringVisitor visitor) {
		visitor.append(functionName);
		visitor.append("(");
		// This local flag shadows the firstArgument field and only controls the comma separator.
		boolean firstArgument = true;
		for (Object argument : arguments) {
			if (!firstArgument) {
				visitor.append(", ");
			}
			firstArgument = false;
			// Expression arguments render themselves; plain values go through the visitor's string
			// quoting.
			if (argument instanceof IExprVisitable) {
				((IExprVisitable) argument).accept(visitor);
			} else {
				visitor.append(visitor.getQuotedStringArg(argument));
			}
		}
		visitor.append(")");
	}

}
