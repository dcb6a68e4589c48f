/*
 * Holds read-only facts about one custom implementation: its type, class name, description and the
 * class names of its two parameter editors, all set in the constructor. toString renders all five
 * as comma-separated name: value pairs, printing null for any that are missing.
 */
package com.zalrizo.util.defaulting;

public class DefaulterCustomImplementationInfo implements IDefaulterCustomImplementationInfo
{
	private Type type;
	private String className;
	private String description;
	private String parameterEditorClassName;
	private String advancedParametersEditorClassName;

	public DefaulterCustomImplementationInfo(Type type, String className,
											 String description,
											 String parameterEditorClassName,
											 String advancedParametersEditorClassName)
	{
		this.type	=	type;
		this.className	=	className;
		this.description	=	description;
		this.parameterEditorClassName	=	parameterEditorClassName;
		this.advancedParametersEditorClassName	=	advancedParametersEditorClassName;
	}
	
	public Type getType()
	{
		return type;
	}

	public String getDescription()
	{
		return description;
	}

	public String getClassName()
	{
		return className;
	}

	public String getParameterEditorClassName()
	{
		return parameterEditorClassName;
	}

	public String getAdvancedParametersEditorClassName()
	{
		return advancedParametersEditorClassName;
	}

	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		
		str.append("type: ").append(type).append(", ");
		str.append("className: ").append(className).append(", ");
		str.append("description: ").append(description).append(", ");
		// The labels here shorten the names, so the parameter editor appears as
		// "paramEditorClassName".
		str.append("paramEditorClassName: ").append(parameterEditorClassName).append(", ");
		str.append("advancedParamEditorClassName: ").append(advancedParametersEditorClassName);
		
		return str.toString();
	}
}
