/*
 * SAX error handler whose callbacks never throw. Each warning, error or fatal error overwrites the
 * stored exception, so after parsing callers see only the latest one.
 */
package com.zalrizo.report.util.xml;

/**
 *	Remembers the last reported SAX parse exception
 */
public class RPTXmlErrorHandler implements org.xml.sax.ErrorHandler
{
	protected org.xml.sax.SAXParseException exception_;
	
	public void warning(org.xml.sax.SAXParseException exception) 
	{
		exception_=exception;
	}
	
	public void error(org.xml.sax.SAXParseException exception)
	{
		exception_=exception;
	}
	
	public void fatalError(org.xml.sax.SAXParseException exception)
	{
    	exception_=exception;
	}
	
	public boolean isExceptionOccurred()
	{
		return (exception_!=null);
	}
	
	public org.xml.sax.SAXParseException getException()
	{
		return exception_;
	}
}
