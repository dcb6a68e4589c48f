/*
 * SYS_PROPERTY function: its constant argument is a property name, and calculate reads that JVM
 * system property and parses it as a double.
 */
package com.zalrizo.util.expr.math.functions;

import com.zalrizo.util.expr.math.operations.IUnaryOperation;
import com.zalrizo.util.expr.visitor.IExprVisitor;

/**
 * SYS_PROPERTY('name'): numeric value of a system property, NaN when it is not set or not a
 * number.
 */
public class SystemPropertyFunction extends StringArgFunction {

	public SystemPropertyFunction(String sysPropertyName, IUnaryOperation unaryOperation) {
		super(sysPropertyName, unaryOperation);
	}

	public String getSysPropertyName() {
		return (String) getArg();
	}

	public String getStringPresentation() {
		return "SYS_PROPERTY";
	}

	protected double calculate(String propertyName) {
		// The name reaches calculate through the constant-text path of StringArgFunction.evaluate;
		// a property that is not set gives NaN.
		String value = System.getProperty(propertyName);
		if (value == null)
			return Double.NaN;
		try {
			// Surrounding spaces are trimmed, so ' 42 ' gives 42.0; text that does not parse gives
			// NaN rather than an error.
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	public void accept(IExprVisitor visitor) {
		visitor.visit(this);
	}
}
