/*
 * Wraps the cause of a failed query-to-string or string-to-query conversion.
 */
package com.zalrizo.report.queryconverters;

import com.zalrizo.report.RPTException;

public class RPTQueryConversionException extends RPTException {
	private static final long serialVersionUID = 1L;

	public RPTQueryConversionException(Throwable cause) {
		super(cause);
	}
}
