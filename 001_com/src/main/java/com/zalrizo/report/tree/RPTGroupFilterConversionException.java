package com.zalrizo.report.tree;

import com.zalrizo.report.RPTException;

/**
 * Exception which is thrown when converting between GroupFilter and String representation.
 *
 */
public class RPTGroupFilterConversionException
	extends RPTException
{
	// Private Static Constants
	
	/** Class version: {@value}. */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates new <code>RPTGroupFilterConversionException</code>.
	 * 
	 * @param cause The original exception which should be wrapped.
	 */
	public RPTGroupFilterConversionException(Throwable cause)
	{
		// Wraps the converter's failure as the cause.
		super(cause);
	}
}
