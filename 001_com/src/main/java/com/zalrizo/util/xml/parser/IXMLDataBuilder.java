package com.zalrizo.util.xml.parser;

/**
 * Told by {@link XMLParser} about the elements and attributes of XML data in document order.
 */
public interface IXMLDataBuilder
{
    /**
     * An element starts; its attributes follow, then its child elements.
     */
    void elementStartMet(String elementName);

    /**
     * Called after the element's attributes and all of its child elements.
     */
    void elementEndMet(String elementName);

    void attributeMet(String elementName, String attributeName, String attributeValue);
}
