/*
 * Carries export failures as an error code plus the template, parameter or output resource name
 * involved. It exposes those names through a key-based value provider that message text can
 * resolve. Factory methods build each coded variant.
 */
package com.zalrizo.report.export;

import com.zalrizo.report.RPTException;
import com.zalrizo.util.IValueProvider;

public class RPTExportException extends RPTException
{
	private static final long serialVersionUID = 1L;
	// -----------------
	// Error codes for exports
	protected static final String ERR_NO_SUCH_TEMPLATE		= "NoSuchExportTemplate"; 		// @i18n
	protected static final String ERR_PARAM_IS_UNDEFINED	= "ParamIsUndefined"; 			// @i18n
	protected static final String ERR_ILLEGAL_FILE_EXTESION	= "IllegalFileExtension"; 		// @i18n
	// -----------------
	// Error special variables
	protected static final String TEMPLATE					= "template";
	/**
	 * These are keys understood by the value provider. Each maps to one field below, and the error
	 * key maps to the triggering exception's message.
	 */
	protected static final String PARAMETER					= "parameter";
	protected static final String OUTPUT					= "outputResource";
	protected static final String ERROR						= "error";
	// -----------------
	// Variables for error logging
	protected String templateName_;
	protected String parameterName_;
	protected String outputResource_;

	//----------------
	// constructors
	//----------------
	protected RPTExportException()
	{
		super();
	}
	
	public RPTExportException(Throwable e)
	{
		super(e);
	}

	//----------------
	// creation methods
	//----------------

	public static RPTExportException createNoSuchExportTemplate(String templateName)
	{
		// Each factory sets the error code and only its own field, so the other two names stay
		// null and the provider returns null for their keys.
		RPTExportException e = new RPTExportException();
		e.setErrorCode(ERR_NO_SUCH_TEMPLATE);			
		e.templateName_ = templateName;
		return e;
	}

	public static RPTExportException createParamIsUndefined(String parameterName)
	{
		RPTExportException e = new RPTExportException();
		e.setErrorCode(ERR_PARAM_IS_UNDEFINED);			
		e.parameterName_ = parameterName;
		return e;
	}

	public static RPTExportException createIllegalFileExtension(String outputResource)
	{
		RPTExportException e = new RPTExportException();
		e.setErrorCode(ERR_ILLEGAL_FILE_EXTESION);			
		e.outputResource_ = outputResource;
		return e;
	}
	
	//----------------
	// Value provider
	//----------------
	public IValueProvider getValueProvider()
	{
		return new IValueProvider()
			{
				// Keys are resolved by string equality, and any key outside the four known ones
				// yields null. Fields are read at call time, so later changes to this exception
				// show through.
				public Object getValue(Object key)
				{
					if(key.equals(TEMPLATE))
						return templateName_;
					if(key.equals(PARAMETER))
						return parameterName_;
					if(key.equals(OUTPUT))
						return outputResource_;
					if(key.equals(ERROR))
						return getTriggeringExceptionMessage();
					
					return null;
				}
			};
	}
}
