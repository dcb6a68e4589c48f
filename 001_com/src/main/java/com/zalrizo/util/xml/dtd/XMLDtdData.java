package com.zalrizo.util.xml.dtd;

import com.zalrizo.util.xml.LexicalHandlerMultiplexor;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.Reader;

import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.ext.LexicalHandler;

/**
 * XML data together with the declarations of the DTD its document names.
 */
public class XMLDtdData extends XMLData
{
    private static final long serialVersionUID = 1L;

    public XMLDtdData()
    {
    }

    /**
     * Reads XML text or the named resource (see {@link XMLData#XMLData(String)}).
     */
    public XMLDtdData(String resourceOrText)
    {
        super(resourceOrText);
    }

    public XMLDtdData(Reader reader) throws IOException
    {
        super(reader);
    }

    public XMLDtdData(Reader reader, ErrorHandler errorHandler) throws IOException
    {
        super(reader, errorHandler);
    }

    public XMLDtdData(Element element)
    {
        super(element);
    }

    /**
     * The declarations read with the document, or null if it names no DTD.
     */
    public XMLDtd getDtd()
    {
        return dtd_;
    }

    public void setDtd(XMLDtd dtd)
    {
        dtd_ = dtd;
    }

    /**
     * The text with the XML declaration and the DOCTYPE, in the given format and indent.
     */
    @Override
    public String stringValue(int format, int indent)
    {
        return stringValue(format, true, indent);
    }

    @Override
    protected DeclHandler createDeclHandler(DefaultHandler2 builder)
    {
        parsedDtd_ = new XMLDtd();
        return parsedDtd_;
    }

    @Override
    protected LexicalHandler createLexicalHandler(LexicalHandler builderHandler)
    {
        return new LexicalHandlerMultiplexor(builderHandler, new DefaultHandler2()
        {
            @Override
            public void startDTD(String name, String publicId, String systemId)
            {
                parsedDtd_.setRootName(name);
                hasDoctype_ = true;
            }
        });
    }

    @Override
    protected void parsed(DefaultHandler2 builder)
    {
        dtd_ = hasDoctype_ ? parsedDtd_ : null;
        parsedDtd_ = null;
        hasDoctype_ = false;
    }

    private transient XMLDtd parsedDtd_;
    private transient boolean hasDoctype_;
    private XMLDtd dtd_;
}
