/*
 * Named macro node of an expression: it prints as its name wrapped in the macro prefix and
 * postfix, and hands itself to visitors.
 */
package com.zalrizo.util.expr;

import com.zalrizo.util.expr.visitor.IExprVisitor;

public class DefaultMacro implements IMacro {

	private String name = null;

	public DefaultMacro(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// For the name "X" this gives "$(X)".
		return MACRO_PREFIX + getName() + MACRO_POSTFIX;
	}

	@Override
	public void accept(IExprVisitor vistor) {
		vistor.visit(this);
	}
}
