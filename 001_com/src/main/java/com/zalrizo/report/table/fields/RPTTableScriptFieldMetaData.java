/*
 * Configures a script field: the expression text, given directly or loaded from a resource, and
 * the dependency names parsed from text. The dependencies are also reported as parameter ids. The
 * expression is used as the description when none is set.
 */
package com.zalrizo.report.table.fields;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IParameterProvider;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;

import java.util.Collection;
import java.util.Collections;

public class RPTTableScriptFieldMetaData extends RPTTableFieldMetaData implements IParameterProvider
{

	private IFieldsMetaData fieldsMetaData;
	private String expression;
	private String[] dependencies;

	public void setFieldsMetaData(IFieldsMetaData fieldsMetaData_)
	{
		this.fieldsMetaData = fieldsMetaData_;
	}

	public IFieldsMetaData getFieldsMetaData()
	{
		return fieldsMetaData;
	}

	public void setExpression(String expression_)
	{
		this.expression = expression_;
	}

	public void setExpressionResource(String expressionResource_) throws ResourceLoaderException
	{
		// The resource bytes are converted to text. A load failure throws before the assignment,
		// so the previous expression stays in place.
		this.expression = UtilityFunctions.bytesToString(ResourceLoader.load(expressionResource_));
	}

	public String getExpression()
	{
		return expression;
	}

	public String[] getDependencies()
	{
		return dependencies;
	}

	public void setDependencies(String expressionDependencies_)
	{
		// Tokenizes with the delimiter string ",;"; no dependencies remain null until this is
		// called.
		this.dependencies = UtilityFunctions.getTokens(expressionDependencies_, ",;", true);
	}

	@Override
	public <C extends Collection<Object>> C getParameterIds(C parameters_)
	{
		// Without dependencies set, the collection is returned unchanged.
		if ( getDependencies() != null )
			Collections.addAll(parameters_, getDependencies());

		return parameters_;
	}

	public String getDescription()
	{
		String description = super.getDescription();
		// Falls back to the expression text, so a field without a description still shows what it
		// computes.
		if ( description == null )
			description = expression;

		return description;
	}
}
