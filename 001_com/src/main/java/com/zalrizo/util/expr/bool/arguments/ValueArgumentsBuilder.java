package com.zalrizo.util.expr.bool.arguments;

import com.zalrizo.util.value.Value;

/**
 * Builds literal arguments as {@link Value}s of the type of the left argument.
 */
public class ValueArgumentsBuilder extends DefaultArgumentsBuilder {

	/**
	 * Shared by all builders; the comparator has no fields, so sharing it between threads keeps no
	 * state.
	 */
	private static final ValueArgumentsComparator comparator = new ValueArgumentsComparator();

	public Object constructArgument(String arg, int type) throws ArgumentConstructionException {
		Value value;
		try {
			value = new Value(arg, type);
		} catch (RuntimeException e) {
			// Any runtime failure of the conversion becomes a checked exception naming the text
			// and the type code.
			throw new ArgumentConstructionException("Argument " + arg + " with type " + type + " cannot be constructed", e);
		}
		// an empty numeric value means the text was not a number
		if (value.isNull() && Value.isTypeNumeric(type) && !"NaN".equals(arg)) {
			// The text "NaN" is let through even though it gives an empty number.
			throw new ArgumentConstructionException("Argument " + arg + " cannot be converted to " + Value.convertTypeToString(type));
		}
		return value;
	}

	public Object constructDefaultStringArgument(String arg) {
		return new Value(arg, Value.typeAlphaNumeric);
	}

	public IArgumentsComparator getComparator() {
		return comparator;
	}
}
