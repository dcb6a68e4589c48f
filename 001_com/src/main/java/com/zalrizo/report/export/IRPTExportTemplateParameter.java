package com.zalrizo.report.export;

import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.value.Value;

/**
 * One user-facing parameter of an export template, built from a non-system parameter of the
 * compiled jasperreports template.
 */
public interface IRPTExportTemplateParameter
{
	/** @return the name of export template parameter */
	public String getParameterName();

	/** @return true if the parameter have default value */
	public boolean isDefaultValue();

	/** @return the default value for parameter, if exists */
	public Value getDefaultValue();

	/** @return the type of parameter value */
	public Class getParameterClass();

	/** @return true if the parameter is hidden for user */
	public boolean isHidden();

	/** @return metadata of parameter */
	public IFieldMetaData getFieldMetaData();

	/** @return if the parameter values should be quoted when passed to SQL query. */
	public boolean shouldBeQuoted();

	/** @return if the parameter should be unique on filters page or not */
	public boolean shouldBeUnique();
}
