package com.zalrizo.util.fieldlist;

public interface IFieldListValidator{
	/**
     * Checks the values of the provider against its metadata. Problems found
     * are appended to the <code>errors</code> string builder.
     */
	boolean isValid(StringBuilder errors, IFieldListValueProvider valueProvider);
}
