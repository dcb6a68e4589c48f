package com.zalrizo.util.xml.parser;

/**
 * A builder that ignores everything; subclasses override what they need.
 */
public class XMLDataBuilderAdapter implements IXMLDataBuilder
{
    /**
     * Each method is empty, so a subclass overrides only the events it needs.
     */
    public void elementStartMet(String elementName)
    {
    }

    public void elementEndMet(String elementName)
    {
    }

    public void attributeMet(String elementName, String attributeName, String attributeValue)
    {
    }
}
