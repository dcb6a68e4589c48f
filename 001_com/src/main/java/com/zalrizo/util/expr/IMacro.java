/*
 * Contract for a named macro node, written in text as $(name).
 */
package com.zalrizo.util.expr;

import com.zalrizo.util.expr.visitor.IExprVisitable;

public interface IMacro extends IExprVisitable {
	  public static final String MACRO_PREFIX = "$(";
	    public static final String MACRO_POSTFIX = ")";
	    public String getName();
}
