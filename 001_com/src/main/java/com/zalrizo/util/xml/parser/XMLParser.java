package com.zalrizo.util.xml.parser;

import com.zalrizo.util.xml.AttrsIterator;
import com.zalrizo.util.xml.XMLData;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Walks XML data and tells a builder about each element (start, attributes, children, end).
 */
public class XMLParser
{
    public XMLParser()
    {
        // A null builder is allowed here, but parseData then fails unless createXMLDataBuilder is
        // overridden.
        this(null);
    }

    public XMLParser(IXMLDataBuilder builder)
    {
        builder_ = builder;
    }

    /**
     * The builder told about the data; by default the one given to the constructor.
     */
    protected IXMLDataBuilder createXMLDataBuilder()
    {
        return builder_;
    }

    /**
     * Tells the builder about the data; what the builder throws reaches the caller.
     */
    public void parseData(XMLData data)
    {
        IXMLDataBuilder builder = createXMLDataBuilder();
        // Checked before the walk, so that no event is sent without a builder.
        if (null == builder)
            throw new IllegalStateException("No builder for the XML data");
        walk(data.getDocumentRoot(), builder);
    }

    /**
     * Recursion depth equals the nesting depth of the elements.
     */
    private static void walk(Element element, IXMLDataBuilder builder)
    {
        String name = element.getTagName();
        builder.elementStartMet(name);
        for (AttrsIterator it = new AttrsIterator(element); it.hasNext();)
        {
            Attr a = it.next();
            // Null attributes from the iterator are skipped.
            if (null != a)
                builder.attributeMet(name, a.getName(), a.getValue());
        }
        for (Node n = element.getFirstChild(); null != n; n = n.getNextSibling())
        {
            // Only element children are walked; text and comments send no event.
            if (Node.ELEMENT_NODE == n.getNodeType())
                walk((Element) n, builder);
        }
        builder.elementEndMet(name);
    }

    private final IXMLDataBuilder builder_;
}
