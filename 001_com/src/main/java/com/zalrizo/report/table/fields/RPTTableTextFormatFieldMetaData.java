/*
 * Holds a text format field's template, the fields meta data the template is resolved against, and
 * whether an empty formatted result may replace the row's existing value. Parameter ids are
 * collected by a shared dependency helper.
 */
package com.zalrizo.report.table.fields;

import com.zalrizo.report.fields.RPTTextFormatFieldMetaDataDependencyHelper;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IParameterProvider;
import com.zalrizo.util.UtilityFunctions;

import java.util.Collection;

public class RPTTableTextFormatFieldMetaData extends RPTTableFieldMetaData
		implements IRPTTableTextFormatFieldMetaData, IParameterProvider
{

	public static String getTypeDescription()
	{
		return "Text format field";
	}

	public String getTemplateString()
	{
		return templateString_;
	}

	public void setTemplateString(String templateString_)
	{
		this.templateString_ = templateString_;
	}

	public void setFieldsMetaData(IFieldsMetaData fieldsMetaData_)
	{
		this.fieldsMetaData_ = fieldsMetaData_;
	}

	public IFieldsMetaData getFieldsMetaData()
	{
		return fieldsMetaData_;
	}

	public <C extends Collection<Object>> C getParameterIds(C parameters_)
	{
		return RPTTextFormatFieldMetaDataDependencyHelper.getParameterIds(this, parameters_);
	}

    @Override
    public boolean equals(Object aThat)
    {
        // Adds the template to the base comparison; fields meta data and the override flag are not
        // compared. The cast relies on super.equals returning false for objects of other types,
        // which makes && skip it.
        return super.equals(aThat) &&
				UtilityFunctions.propertiesEqual(templateString_, ((RPTTableTextFormatFieldMetaData) aThat).templateString_);
    }

	protected String templateString_;
	protected IFieldsMetaData fieldsMetaData_;

	public void setAllowToOverrideWithEmptyValue(String value)
	{
		// Only "true", in any letter case, gives true; any other text, or null, gives false.
		this.allowToOverrideWithEmptyValue = Boolean.parseBoolean(value);
	}

	@Override
	public boolean isAllowToOverrideWithEmptyValue()
	{
		return allowToOverrideWithEmptyValue;
	}

	/**
	 * Defaults to true, so an empty template result replaces the existing value unless this is
	 * configured otherwise.
	 */
	private boolean allowToOverrideWithEmptyValue = true;
}
