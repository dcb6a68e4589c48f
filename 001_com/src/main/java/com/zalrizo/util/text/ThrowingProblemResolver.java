/*
 * Makes an absent key or failed expression abort formatting, reporting the syntax position and,
 * for evaluation errors, the expression and its cause.
 */
package com.zalrizo.util.text;

/**
 * Throws IllegalArgumentException if it's called.
 */
public class ThrowingProblemResolver implements IEvaluationProblemResolver {
    @Override
	public String onAbsentKey(SyntaxPosition position, Object keyName) {
		throw new IllegalArgumentException("Absent key " + position);
	}

    @Override
	public String onEvaluationError(SyntaxPosition position, Object expression, Throwable cause) {
		throw new IllegalArgumentException("Expression evaluation error "
               + position + " Expression: " + expression, cause);
	}
}
