package com.zalrizo.util.expr.bool.arguments;

import com.zalrizo.util.expr.IField;

/**
 * Builds the arguments of boolean expression elements while an expression is parsed.
 */
public interface IArgumentsBuilder {

	/**
	 * Builds a literal argument of the given type (a type code of Value) from its text.
	 */
	public Object constructArgument(String arg, int type) throws ArgumentConstructionException;

	/**
	 * Builds a string argument, used for the patterns of LIKE and MATCHES.
	 */
	public Object constructDefaultStringArgument(String arg);

	/**
	 * Builds a field known to the fields metadata.
	 */
	public IField constructField(String fieldName, int fieldTag);

	/**
	 * Builds a field that the fields metadata does not know.
	 */
	public IField constructArbitraryField(String fieldName);

	/**
	 * Comparator for the arguments this builder creates.
	 */
	public IArgumentsComparator getComparator();
}
