/*
 * Hands out XML factories built directly from the JDK's internal Xerces and Xalan classes instead
 * of through the JAXP newInstance lookup, so system properties and service files that choose
 * another implementation have no effect here. Each create method returns a new factory. The
 * DOMImplementationSource is a single instance made when the class loads and shared by all
 * callers.
 */
package com.zalrizo.util.xml;

import com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl;
import com.sun.org.apache.xerces.internal.dom.DOMXSImplementationSourceImpl;
import com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl;
import com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.DOMImplementationSource;

public class XMLImplemenation
{
    private static final DOMImplementationSource domImplementationSource = new DOMXSImplementationSourceImpl( );

    public static SAXParserFactory createSAXParserFactory()
    {
        return new SAXParserFactoryImpl();
    }
    
    public static DocumentBuilderFactory createDocumentBuilderFactory()
    {
        return new DocumentBuilderFactoryImpl();
    }
    
    public static TransformerFactory createTransformerFactory()
    {
        return new TransformerFactoryImpl();
    }

    public static DOMImplementationSource getDOMImplementationSource()
    {
        return domImplementationSource;
    }
}
