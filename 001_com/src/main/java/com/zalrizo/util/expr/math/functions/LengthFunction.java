package com.zalrizo.util.expr.math.functions;

import com.zalrizo.util.expr.math.operations.IUnaryOperation;

/**
 * LENGTH(field): number of characters of the field's value, 0 when the field has no value.
 */
public class LengthFunction extends StringArgFunction {

	public LengthFunction(Object field, IUnaryOperation unaryOperation) {
		super(field, unaryOperation);
	}

	public String getStringPresentation() {
		return "LENGTH";
	}

	protected double calculate(String str) {
		// Counts UTF-16 chars, so a character outside the BMP counts as 2.
		return str == null ? 0 : str.length();
	}
}
