package com.zalrizo.util.expr.compile.composite;

import com.zalrizo.util.expr.compile.CompiledExpression;

/**
 * Compiled row filter expression evaluated on the records a composite value filler holds. The
 * records always give their fields by position, so the compiled code never uses the low-level
 * access.
 */
public class CompositeCompiledExpression extends CompiledExpression {

	public CompositeCompiledExpression(String sourceExpression) {
		super(sourceExpression);
		// Set after super, so this choice holds whatever the base constructor sets.
		setUseLowLevelFieldAccess(false);
	}
}
