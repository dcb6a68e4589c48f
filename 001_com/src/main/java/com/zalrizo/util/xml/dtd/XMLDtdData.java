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

    /**
     * @throws IOException if the data cannot be read or parsed
     */
    public XMLDtdData(Reader reader) throws IOException
    {
        super(reader, null);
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

    /**
     * The text with the XML declaration and the DOCTYPE, in the given format and indent.
     */
    @Override
    public String stringValue(int format, int indent)
    {
        return stringValue(format, true, indent);
    }

    @Override
    protected String getInternalSubset()
    {
        return internalSubset_;
    }

    @Override
    protected DeclHandler createDeclHandler(DefaultHandler2 builder)
    {
        parsedDtd_ = new XMLDtd();
        parsedSubset_ = null;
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

            @Override
            public void startEntity(String name)
            {
                // the parser reads the external subset after the internal one
                if ("[dtd]".equals(name))
                    parsedSubset_ = parsedDtd_.stringValue();
            }

            @Override
            public void endDTD()
            {
                if (null == parsedSubset_)
                    parsedSubset_ = parsedDtd_.stringValue();
            }
        });
    }

    @Override
    protected void parsed(DefaultHandler2 builder)
    {
        dtd_ = hasDoctype_ ? parsedDtd_ : null;
        internalSubset_ = hasDoctype_ && parsedSubset_.length() > 0 ? parsedSubset_ : null;
        parsedDtd_ = null;
        hasDoctype_ = false;
    }

    private transient XMLDtd parsedDtd_;
    private transient boolean hasDoctype_;
    private transient String parsedSubset_;
    private XMLDtd dtd_;
    private String internalSubset_;
}
