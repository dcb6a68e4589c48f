/*
 * Holds the expected string values of one case and its CaseType, deriving the type from the array
 * when none is given. Cases are compared by type and by array contents.
 */
package com.zalrizo.util.defaulting.rules.conditions;

import java.util.Arrays;

public class DefaulterCase implements IDefaulterCase {
	public DefaulterCase(String[] expectedValues) {
		this(expectedValues, resolveCaseType(expectedValues));
	}

	public DefaulterCase(String[] expectedValues, CaseType type) {
		values = expectedValues;
		this.type = type;
	}

	public String[] getValues() {
		return values;
	}

	public CaseType getType() {
		return type;
	}

	/**
	 * An empty non-null array adds nothing after "Case ". One value is printed quoted, and two or
	 * more print the whole array.
	 */
	public String toString() {
		StringBuilder result = new StringBuilder();

		result.append("Case ");
		if (values == null) {
			result.append("unconditional");
		} else if (values.length == 1) {
			result.append("value equals to \"" + values[0] + "\"");
		} else if (values.length > 1) {
			result.append("value equals to one of " + Arrays.toString(values));
		}

		return result.toString();
	}

	public int hashCode() {
		int prime = 31;
		int result = 1;
		result = 31 * result + (type == null ? 0 : type.hashCode());
		result = 31 * result + Arrays.hashCode(values);
		return result;
	}

	/**
	 * Equality needs the exact same class, the same type constant and element-wise equal arrays,
	 * which are the fields that hashCode combines.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DefaulterCase other = (DefaulterCase) obj;
		if (type != other.type)
			return false;
		if (!Arrays.equals(values, other.values))
			return false;
		return true;
	}

	/**
	 * A null array gives Unconditional and two or more values give MultipleValues. Anything else,
	 * including an empty array, gives SingleValue.
	 */
	private static CaseType resolveCaseType(String[] expectedValues) {
		if (expectedValues == null) {
			return CaseType.Unconditional;
		}
		if (expectedValues.length > 1) {
			return CaseType.MultipleValues;
		}
		return CaseType.SingleValue;
	}

	private String[] values;
	private CaseType type;
}
