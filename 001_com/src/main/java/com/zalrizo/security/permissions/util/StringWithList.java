/*
 * Holds a current string plus a list of allowed strings; when the onlyPredefined flag is set,
 * setValue keeps the old value and returns false for any string not in the list. clone gives the
 * copy its own array of allowed strings, and toString returns the current value.
 */
package com.zalrizo.security.permissions.util;

import com.zalrizo.util.UtilityFunctions;

import java.io.Serializable;

public class StringWithList implements Serializable, Cloneable
{
	private static final long serialVersionUID = -5863658655117886970L;
	private String value;
	private String[] predefinedValues;//list of values
	private boolean onlyPredefined;

	/**
	 * The initial value is stored unchecked, even when only predefined values are allowed.
	 */
	public StringWithList(String value, String[] predefinedValues, boolean onlyPredefined)
	{
		this.value = value;
		this.predefinedValues = predefinedValues;
		this.onlyPredefined = onlyPredefined;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * @return <code>true</code> if <code>value</code> was sets,
	 *         <code>false</code> if <code>value</code> is incorrect
	 */
	public boolean setValue(String value)
	{
		boolean result = true;
		if (useOnlyPredefined())
		{
			// Membership means indexOfInArray found the string; with the flag off the check is
			// skipped, so any string, null included, is accepted.
			result = UtilityFunctions.indexOfInArray(value, getPredefinedValues()) >= 0;
		}
		if (result)
			this.value = value;
		return result;
	}

	public String[] getPredefinedValues()
	{
		return predefinedValues;
	}

	public boolean useOnlyPredefined()
	{
		return onlyPredefined;
	}

	public Object clone()
	{
		try
		{
			StringWithList s = (StringWithList) super.clone();
			s.predefinedValues = new String[predefinedValues.length];
			System.arraycopy(predefinedValues, 0, s.predefinedValues, 0,
			                 predefinedValues.length);
			return s;
		}
		catch (CloneNotSupportedException ex)
		{
			// should never happen 'cause Cloneable implemented
			throw new InternalError();
		}
	}

	public String toString()
	{
		return value;
	}
}
