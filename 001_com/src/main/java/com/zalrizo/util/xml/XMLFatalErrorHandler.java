/*
 * Drops SAX warnings and recoverable errors through empty overrides, so only fatal errors reach
 * the behavior inherited from XMLDefaultErrorHandler.
 */
package com.zalrizo.util.xml;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

class XMLFatalErrorHandler extends XMLDefaultErrorHandler
{
    @Override
    public void warning(SAXParseException exception) throws SAXException
    {

    }

    @Override
    public void error(SAXParseException exception) throws SAXException
    {

    }
}
