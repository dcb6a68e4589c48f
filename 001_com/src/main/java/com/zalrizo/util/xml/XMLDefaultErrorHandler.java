package com.zalrizo.util.xml;

import com.zalrizo.util.GlobalSystem;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Logs parser warnings and errors and stops the parse on a fatal error.
 */
public class XMLDefaultErrorHandler implements ErrorHandler
{
    /**
     * The kinds of events a SAX error handler is told about.
     */
    public static enum EventType
    {
        WARNING, ERROR, FATAL_ERROR
    }

    public void warning(SAXParseException exception) throws SAXException
    {
        GlobalSystem.getLogFacility().warning().write(describe(EventType.WARNING, exception));
    }

    public void error(SAXParseException exception) throws SAXException
    {
        GlobalSystem.getLogFacility().error().write(describe(EventType.ERROR, exception));
    }

    public void fatalError(SAXParseException exception) throws SAXException
    {
        throw exception;
    }

    protected static String describe(EventType type, SAXParseException exception)
    {
        return "XML " + type + " at line " + exception.getLineNumber() + ", column "
            + exception.getColumnNumber()
            + (null != exception.getSystemId() ? " of " + exception.getSystemId() : "") + ": "
            + exception.getMessage();
    }
}
