package com.zalrizo.report.tree.fields;

import com.zalrizo.report.fields.IRPTTextFormatFieldMetaData;
import com.zalrizo.report.fields.RPTTextFormatFieldMetaDataDependencyHelper;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IParameterProvider;
import com.zalrizo.util.UtilityFunctions;

import java.util.Collection;

/**
 * Meta data holding the template string and the fields meta data used to resolve its variables.
 */
public class RPTTreeTextFormatFieldMetaData extends RPTTreeFieldMetaData implements
		IRPTTextFormatFieldMetaData, IParameterProvider
{
	/**
	 * Template string with variables and some literal strings
	 */
	protected String templateString_;

	/**
	 * Fields meta data as source of field values substitution functions definition
	 */
	protected IFieldsMetaData fieldsMetaData_;

	public RPTTreeTextFormatFieldMetaData()
	{
		super();
	}

	public RPTTreeTextFormatFieldMetaData(Object identifier)
	{
		super(identifier);
	}

	/**
	 * Type description
	 * @return helpful string
	 */
	public static String getTypeDescription()
	{
		return "Text format field";
	}

	/**
	 * Return template string
	 * @return template string 
	 */
	public String getTemplateString()
	{
		return templateString_;
	}

	/**
	 * Template string setter
	 * @param s - new template string 
	 */
	public void setTemplateString(String s)
	{
		templateString_ = s;
	}

	/**
	 * Fields meta data setter
	 * @param meta - fields meta data 
	 */
	public void setFieldsMetaData(IFieldsMetaData meta)
	{
		fieldsMetaData_ = meta;
	}

	/**
	 * Field meta data getter
	 * @return fields meta data
	 */
	public IFieldsMetaData getFieldsMetaData()
	{
		return fieldsMetaData_;
	}

	/**
	 * From IParameterProvider. Support collection population with template string parameters ids
	 * @param result collection this method should populate and return back
	 * @return the passed collection 
	 */
	public <C extends Collection<Object>> C getParameterIds(C result)
	{
		// Lists the ids of the template's parameters, letting other code see which fields this
		// template reads.
		return RPTTextFormatFieldMetaDataDependencyHelper.getParameterIds(this, result);
	}

	/**
	 * Checks if the other field meta data is the same as this field meta data
	 * @param other field meta data to compare with this one
	 * @return true if the same
	 */
	public boolean equals(Object other)
	{
		// Only the template string is compared beyond the base class; the fields meta data is
		// ignored. The cast assumes super.equals already rejected other types.
		return super.equals(other)
			&& UtilityFunctions.propertiesEqual(
				templateString_,
				((RPTTreeTextFormatFieldMetaData) other).templateString_);
	}
}
