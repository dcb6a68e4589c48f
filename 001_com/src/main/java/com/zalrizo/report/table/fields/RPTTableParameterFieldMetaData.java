/*
 * Holds a parameter field's configuration: the name of the parameter to read and an optional
 * dependency list parsed from comma-separated text.
 */
package com.zalrizo.report.table.fields;

import com.zalrizo.report.fields.IRPTField;
import com.zalrizo.util.UtilityFunctions;

public class RPTTableParameterFieldMetaData extends RPTTableFieldMetaData
{
	public static String getTypeDescription()
	{
		return "Parameter value field";
	}

	public String getParameterName()
	{
		return parameterName_;
	}

	public void setParameterName( String parameterName_ )
	{
		this.parameterName_ = parameterName_;
	}

	public Object[] getDependencies()
	{
		// Returns the shared empty dependency constant instead of null when no dependencies were
		// set.
		return dependencies_ != null ? dependencies_ : IRPTField.NO_FIELD_DEPENDENCIES;
	}

	public void setDependencies(String dependencies_)
	{
		// Splits the text on commas; the two flags are passed through to the tokenizer.
		this.dependencies_ = UtilityFunctions.getTokens(dependencies_, ",", true, true);
	}

	protected String parameterName_;
	protected Object[] dependencies_;
}
