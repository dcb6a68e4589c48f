package com.zalrizo.util.expr.math.functions;

/**
 * Creates the functions that the expression grammar does not know by name,
 * e.g. <code>myFunc(field, 'text')</code>.
 */
public interface ICustomFunctionProvider {

	/**
	 * @param functionName name used in the expression
	 * @param arguments    the arguments: MathExpr for math arguments, String for quoted ones
	 * @return the function, or null when the name is unknown
	 */
	public IFunction createFunction(String functionName, Object... arguments) throws Exception;
}
