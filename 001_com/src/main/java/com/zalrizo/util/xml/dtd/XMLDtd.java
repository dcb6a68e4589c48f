/*
 * Collects the element and attribute declarations of a DTD in declaration order and writes them
 * back as DTD text. Declarations arrive in one of two ways: a SAX parser reports them through the
 * DeclHandler methods, or callers add them directly. valueOfWithException wraps the text as the
 * internal subset of a throwaway document so the parser reports each declaration to a fresh
 * instance. Elements sit in one insertion-ordered map keyed by name. Attributes sit in a second
 * map keyed by element name, then attribute name, so an ATTLIST may exist for an element that has
 * no ELEMENT declaration. The root name is either set explicitly or taken from the first declared
 * element.
 */
package com.zalrizo.util.xml.dtd;

import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLImplemenation;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;

import org.xml.sax.InputSource;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.DefaultHandler2;

/**
 * The element and attribute declarations of a DTD, in the order they were declared.
 */
public class XMLDtd implements DeclHandler, Serializable
{
    private static final long serialVersionUID = 1L;

    public XMLDtd()
    {
    }

    /**
     * Parses DTD text; text that cannot be parsed gives the declarations read up to the error.
     */
    public static XMLDtd valueOf(String dtdText)
    {
        try
        {
            return valueOfWithException(dtdText);
        }
        catch (XMLBadDataException e)
        {
            // Turns the checked XMLBadDataException into an unchecked one, keeping it as the
            // cause; the partly filled instance is not returned.
            throw new IllegalArgumentException("Bad DTD: " + e.getMessage(), e);
        }
    }

    public static XMLDtd valueOfWithException(String dtdText) throws XMLBadDataException
    {
        final XMLDtd dtd = new XMLDtd();
        // The wrapper root name is built from the clock, so it does not come from the DTD text. It
        // is never declared, so it never enters the element map.
        final String root = "DtdRoot" + Long.toHexString(System.nanoTime());
        // A leading XML declaration is removed because one is not allowed inside an internal
        // subset. For example, "<?xml version="1.0"?><!ELEMENT a EMPTY>" becomes "<!DOCTYPE
        // DtdRoot… [\n<!ELEMENT a EMPTY>\n]><DtdRoot…/>". Null text throws NullPointerException
        // here, before the try.
        final String doc = "<!DOCTYPE " + root + " [\n" + dtdText.replaceFirst("^\\s*<\\?xml[^?]*\\?>", "") + "\n]><" + root + "/>";
        try
        {
            SAXParser parser = XMLImplemenation.createSAXParserFactory().newSAXParser();
            // The handler must be set before parse; it is what routes each declaration into
            // elementDecl and attributeDecl of this new instance.
            parser.setProperty("http://xml.org/sax/properties/declaration-handler", dtd);
            // The content handler ignores the events of the empty wrapper element; only the
            // declarations matter.
            parser.parse(new InputSource(new StringReader(doc)), new DefaultHandler2());
        }
        catch (Exception e)
        {
            // Factory, property and SAX failures alike end here.
            throw new XMLBadDataException("Cannot parse DTD: " + e.getMessage(), e);
        }
        return dtd;
    }

    public String getRootName()
    {
        // An explicitly set name wins. Otherwise the first element in declaration order is used,
        // and null is returned when there is neither.
        if (null != rootName_)
            return rootName_;
        return elements_.isEmpty() ? null : elements_.keySet().iterator().next();
    }

    public void setRootName(String rootName)
    {
        rootName_ = rootName;
    }

    public Iterator<String> makeElementList()
    {
        // The iterator runs over a copy, so later declarations do not affect it and its remove
        // touches only the copy.
        return new ArrayList<String>(elements_.keySet()).iterator();
    }

    public boolean isElementDeclared(String elementName)
    {
        return elements_.containsKey(elementName);
    }

    public XMLDtdElementDecl getElementDeclaration(String elementName)
    {
        return elements_.get(elementName);
    }

    /**
     * The names of the attributes declared for the element (none if it has no ATTLIST).
     */
    public Iterator<String> getAttributeList(String elementName)
    {
        Map<String, XMLDtdAttributeDecl> attrs = attributes_.get(elementName);
        return null == attrs ? Collections.<String>emptyList().iterator() : new ArrayList<String>(attrs.keySet()).iterator();
    }

    public boolean isAttributeDeclared(String elementName, String attributeName)
    {
        return null != getAttributeDeclaration(elementName, attributeName);
    }

    public XMLDtdAttributeDecl getAttributeDeclaration(String elementName, String attributeName)
    {
        Map<String, XMLDtdAttributeDecl> attrs = attributes_.get(elementName);
        // Null when either the element has no ATTLIST or the attribute is not in it.
        return null == attrs ? null : attrs.get(attributeName);
    }

    /**
     * Declares the element, replacing an earlier declaration of it.
     */
    public void addElementDecl(String elementName, String contentModel)
    {
        // Replacing a key in a LinkedHashMap keeps its first position, so a redeclared element
        // keeps its place in the output order.
        elements_.put(elementName, new XMLDtdElementDecl(elementName, contentModel));
    }

    /**
     * Declares the attribute, replacing an earlier declaration of it.
     */
    public void addAttributeDecl(String elementName, String attributeName, String attributeType, String[] options,
        String defaultValue, boolean fixed, boolean required)
    {
        Map<String, XMLDtdAttributeDecl> attrs = attributes_.get(elementName);
        if (null == attrs)
        {
            // The inner map is created on the first attribute of an element, so a stored inner map
            // is never empty.
            attrs = new LinkedHashMap<String, XMLDtdAttributeDecl>();
            attributes_.put(elementName, attrs);
        }
        attrs.put(attributeName,
            new XMLDtdAttributeDecl(elementName, attributeName, attributeType, options, defaultValue, fixed, required));
    }

    /**
     * The DTD text: each element declaration followed by its attribute list.
     *
     * @param oneAttributePerLine whether each attribute of a list is put on a line of its own
     */
    public String stringValue(boolean oneAttributePerLine)
    {
        final String nl = "\n";
        StringBuilder sb = new StringBuilder();
        List<String> names = new ArrayList<String>(elements_.keySet());
        // Elements with only an ATTLIST follow the declared ones, in the order their first
        // attribute was added.
        for (String element : attributes_.keySet())
        {
            if (!names.contains(element))
                names.add(element);
        }
        for (String element : names)
        {
            XMLDtdElementDecl decl = elements_.get(element);
            // Names that have only attributes get no ELEMENT line.
            if (null != decl)
                sb.append("<!ELEMENT ").append(element).append(' ').append(decl.getContentModel()).append('>').append(nl);
            Map<String, XMLDtdAttributeDecl> attrs = attributes_.get(element);
            if (null == attrs || attrs.isEmpty())
                continue;
            sb.append("<!ATTLIST ").append(element);
            for (XMLDtdAttributeDecl a : attrs.values())
                sb.append(oneAttributePerLine ? nl + "   " : " ").append(a.stringValue());
            sb.append(oneAttributePerLine ? nl + ">" : ">").append(nl);
        }
        return sb.toString();
    }

    public String stringValue()
    {
        return stringValue(true);
    }

    //---------------------------------------------------------------------------
    //  DeclHandler: the parser reports declarations here
    //---------------------------------------------------------------------------

    public void elementDecl(String name, String model)
    {
        addElementDecl(name, model);
    }

    /**
     * @param type CDATA, ID, ... or an enumeration such as "(a|b)" or "NOTATION (a|b)"
     * @param mode #IMPLIED, #REQUIRED, #FIXED or null
     */
    public void attributeDecl(String eName, String aName, String type, String mode, String value)
    {
        String[] options = null;
        String attrType = type;
        // The text before the parenthesis becomes the type, and the parts between it and the last
        // ')' become the options. "NOTATION (a|b)" gives type NOTATION with options a and b; "( a
        // | b )" gives an empty type with options a and b. A type with no parenthesis is kept as
        // it is, with no options.
        int open = type.indexOf('(');
        if (open >= 0)
        {
            attrType = type.substring(0, open).trim();
            options = type.substring(open + 1, type.lastIndexOf(')')).split("\\|");
            for (int i = 0; i < options.length; i++)
                options[i] = options[i].trim();
        }
        // A null or #IMPLIED mode gives neither flag; the value is passed on as the default either
        // way.
        addAttributeDecl(eName, aName, attrType, options, value, "#FIXED".equals(mode), "#REQUIRED".equals(mode));
    }

    /**
     * Entity declarations are not kept.
     */
    public void internalEntityDecl(String name, String value)
    {
    }

    public void externalEntityDecl(String name, String publicId, String systemId)
    {
    }

    /**
     * Null unless setRootName was called.
     */
    private String rootName_;
    private final Map<String, XMLDtdElementDecl> elements_ = new LinkedHashMap<String, XMLDtdElementDecl>();
    private final Map<String, Map<String, XMLDtdAttributeDecl>> attributes_ =
        new LinkedHashMap<String, Map<String, XMLDtdAttributeDecl>>();
}
