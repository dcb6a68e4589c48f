/*
 * Lets field meta data supply the value an AoN tree field reports when its children's values
 * differ.
 */
package com.zalrizo.report.tree.fields.aon;

public interface IRPTAoNTreeFieldMetaData
{
	/**
	 * Null keeps the defaults; numeric fields parse this as a double, logging and using the
	 * default if parsing fails.
	 */
	public abstract String getMultiValue();
}
