/*
 * Base report exception whose localized messages come from a resource provider loaded once for the
 * class. The value provider lets message templates refer to "error", which resolves to the
 * triggering exception's message. For collected exceptions that message is expanded into one line
 * per inner message.
 */
package com.zalrizo.report;

import com.zalrizo.util.CheckedResourceMessageProvider;
import com.zalrizo.util.CollectedException;
import com.zalrizo.util.ExceptionBase;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IStringResourceProvider;
import com.zalrizo.util.IValueProvider;

import java.io.FileNotFoundException;

public class RPTException extends ExceptionBase
{
	private static final long serialVersionUID = -8723614859899906385L;

	protected static final String ERROR = "error";
	
	protected static IStringResourceProvider MessageProvider_;

	static
	{
		try
		{
			MessageProvider_ = new CheckedResourceMessageProvider(RPTException.class);
		}
		catch (FileNotFoundException ex)
		{
			// When the resources are missing, the code falls back to a provider built without a
			// class and logs the failure, so class initialization still completes.
			MessageProvider_ = new CheckedResourceMessageProvider();
			GlobalSystem.getLogFacility().error().write(ex);
		}
	}
	
	protected RPTException()
	{
	}
	
	protected RPTException(String message)
	{
		super(message);
	}
	
	protected RPTException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	protected RPTException(Throwable cause)
	{
		super(cause);
	}
	
	@Override
	protected IStringResourceProvider getMessageProvider()
	{
		return MessageProvider_;
	}
	
	@Override
    protected IValueProvider<String, Object> getValueProvider()
    {
        return new IValueProvider<String, Object>()
        {
        	public Object getValue(String id)
            {
	        	if (id.equals(ERROR))
	        	{
	        		return getTriggeringExceptionMessage();
	        	}
				else
				{
					return null;
				}
            }
        };
    }

	@Override
	public String getTriggeringExceptionMessage()
	{
		String triggeringExceptionMessage = null;
		if(getTriggeringException() instanceof CollectedException)
		{
			Throwable[] exceptions = ((CollectedException)getTriggeringException()).getExceptions();
			// Example: a CollectedException holding "a" and "b" yields "\na\nb"; with one inner
			// exception or none, the superclass message is used.
			if(exceptions.length > 1)
			{
				StringBuilder sb = new StringBuilder();
				for(Throwable exception : exceptions)
				{
					sb.append("\n").append(exception.getMessage());
				}
				triggeringExceptionMessage = sb.toString();
			}
		}
		if(triggeringExceptionMessage == null)
		{
			triggeringExceptionMessage = super.getTriggeringExceptionMessage();
		}
		return triggeringExceptionMessage;
	}	
		/**
		 * The body is empty; calling it forces class initialization, which runs the static block.
		 */
		public static void initialize(){}
}
