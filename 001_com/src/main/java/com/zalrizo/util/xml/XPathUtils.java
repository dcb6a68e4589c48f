/*
 * Evaluates XPath expressions against a DOM node using one shared XPathFactory, creating a new
 * XPath object on each call.
 */
package com.zalrizo.util.xml;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathUtils
{
    private static final XPathFactory xPathFactory = XPathFactory.newInstance();

    /**
     * Returns every match as a NodeList, which may be empty.
     */
    public static NodeList findNodes( Node domRoot, String xpath ) throws XPathExpressionException
    {
        XPath path = xPathFactory.newXPath();
        return (NodeList) path.evaluate( xpath, domRoot, XPathConstants.NODESET);
    }

    /**
     * Returns the first match in document order, or null when nothing matches.
     */
    public static Node findNode( Node domRoot, String xpath ) throws XPathExpressionException
    {
        XPath path = xPathFactory.newXPath();
        return (Node) path.evaluate( xpath, domRoot, XPathConstants.NODE);
    }
}
