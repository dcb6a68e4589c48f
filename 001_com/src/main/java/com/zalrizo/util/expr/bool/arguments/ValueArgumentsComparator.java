/*
 * Implements the argument operations a boolean expression needs: ordering, case-insensitive
 * equality, null tests, mask matching and list matching, plus conversion to and from numbers. A
 * Value argument is handled through its own compareTo, stringValue, isNull or doubleValue. Any
 * other object falls back to its toString text, or to its double value when it is a Number. A
 * plain null and a null Value both count as missing, and a missing number converts to NaN.
 */
package com.zalrizo.util.expr.bool.arguments;

import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.value.Value;

/**
 * Compares arguments that are {@link Value}s; other objects are compared by their text.
 */
public class ValueArgumentsComparator implements IArgumentsComparator {

	public int compare(Object arg1, Object arg2) {
		// Nulls are ordered with the Value constants before any type check, so Value.compareTo is
		// never called with a null argument.
		if (arg1 == null)
			return arg2 == null ? 0 : Value.COMPARE_FIRST_IS_NULL;
		if (arg2 == null)
			return Value.COMPARE_SECOND_IS_NULL;
		if (arg1 instanceof Value)
			return ((Value) arg1).compareTo(arg2);
		if (arg2 instanceof Value)
			return -((Value) arg2).compareTo(arg1);
		int c = arg1.toString().compareTo(arg2.toString());
		// The text comparison is clamped to -1, 0 or 1. For example, "c" against "a" gives 1
		// rather than the character distance 2.
		return c > 0 ? 1 : (c < 0 ? -1 : 0);
	}

	public boolean compareIgnoringCase(Object arg1, Object arg2) {
		// Two nulls are equal, and a null is never equal to a non-null.
		if (arg1 == null || arg2 == null)
			return arg1 == arg2;
		String s1 = arg1 instanceof Value ? ((Value) arg1).stringValue() : arg1.toString();
		String s2 = arg2 instanceof Value ? ((Value) arg2).stringValue() : arg2.toString();
		return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
	}

	public boolean isArgumentNull(Object arg) {
		return arg == null || (arg instanceof Value && ((Value) arg).isNull());
	}

	public boolean isArgumentLike(Object arg, String mask, boolean ignoreCase) {
		if (isArgumentNull(arg))
			return false;
		String str = arg instanceof Value ? ((Value) arg).stringValue() : arg.toString();
		return UtilityFunctions.isStringLike(str, mask, ignoreCase, true);
	}

	public boolean isArgumentInCommaSeparatedString(Object arg, String commaSeparatedString) {
		if (isArgumentNull(arg) || commaSeparatedString == null)
			return false;
		String str = arg instanceof Value ? ((Value) arg).stringValue() : arg.toString();
		for (String item : commaSeparatedString.split(",")) {
			// Each item is trimmed but the argument is not. So "b" is found in "a, b", while " b"
			// is not.
			if (item.trim().equals(str))
				return true;
		}
		return false;
	}

	public boolean isArgumentTypeNumeric(Object arg) {
		if (arg instanceof Value)
			return Value.canHaveNumericRepresentation(((Value) arg).type());
		return arg instanceof Number;
	}

	public Object convertToValue(double d) {
		return Value.valueOf(d);
	}

	public Object convertToValue(double d, Value valueToFill) {
		if (valueToFill == null)
			return convertToValue(d);
		valueToFill.setType(Value.typeDouble);
		valueToFill.setValue(d);
		return valueToFill;
	}

	public double convertToNumber(Object obj) throws ExprException {
		if (obj == null)
			return Double.NaN;
		if (obj instanceof Value) {
			Value v = (Value) obj;
			if (v.isNull())
				return Double.NaN;
			if (Value.canHaveNumericRepresentation(v.type()))
				return v.doubleValue();
			obj = v.stringValue();
		}
		if (obj instanceof Number)
			return ((Number) obj).doubleValue();
		try {
			// The text is trimmed before parsing. Text that is not a number, such as "abc", raises
			// ExprException rather than giving NaN.
			return Double.parseDouble(obj.toString().trim());
		} catch (NumberFormatException e) {
			throw new ExprException("Value " + obj + " cannot be converted to number");
		}
	}
}
