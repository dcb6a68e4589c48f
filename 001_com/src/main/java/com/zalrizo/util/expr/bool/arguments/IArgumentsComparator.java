package com.zalrizo.util.expr.bool.arguments;

import com.zalrizo.util.expr.INumberConverter;
import com.zalrizo.util.expr.bool.CompareDifferentTypesException;
import com.zalrizo.util.value.Value;

/**
 * Compares the resolved arguments of boolean expression elements.
 */
public interface IArgumentsComparator extends INumberConverter {

	/**
	 * Returns -1, 0 or 1 as the first argument is less than, equal to or greater than the second,
	 * or Value.COMPARE_FIRST_IS_NULL / Value.COMPARE_SECOND_IS_NULL when only one side is empty.
	 */
	public int compare(Object arg1, Object arg2) throws CompareDifferentTypesException;

	/**
	 * Tests equality of the texts regardless of case; it gives no ordering.
	 */
	public boolean compareIgnoringCase(Object arg1, Object arg2) throws CompareDifferentTypesException;

	/**
	 * True for a missing argument as well as for one that holds no value.
	 */
	public boolean isArgumentNull(Object arg);

	/**
	 * Like match: * or % stands for any chars, ? for one char.
	 */
	public boolean isArgumentLike(Object arg, String mask, boolean ignoreCase);

	/**
	 * True when the argument is one of the comma separated items of the string.
	 */
	public boolean isArgumentInCommaSeparatedString(Object arg, String commaSeparatedString);

	/**
	 * True when the argument can be compared as a number rather than as text.
	 */
	public boolean isArgumentTypeNumeric(Object arg);

	/**
	 * Turns the result of a math expression into an argument, filling valueToFill when given.
	 */
	public Object convertToValue(double d, Value valueToFill);
}
