/*
 * Holds one attribute declaration as final fields and rebuilds its DTD text (name, type or
 * enumeration, keyword, quoted default); XMLDtd creates these from parsed or added declarations.
 */
package com.zalrizo.util.xml.dtd;

import java.io.Serializable;

/**
 * The declaration of one attribute of an element in a DTD ({@code <!ATTLIST ...>}).
 */
public class XMLDtdAttributeDecl implements Serializable
{
    private static final long serialVersionUID = 1L;

    public XMLDtdAttributeDecl(String elementName, String attributeName, String attributeType, String[] options,
        String defaultValue, boolean fixed, boolean required)
    {
        elementName_ = elementName;
        attributeName_ = attributeName;
        attributeType_ = attributeType;
        // A null array becomes an empty one, so the length test in stringValue never sees null. A
        // given array is stored as is, and getOptions hands out that same array.
        options_ = null == options ? new String[0] : options;
        defaultValue_ = defaultValue;
        fixed_ = fixed;
        required_ = required;
    }

    public String getElementName()
    {
        return elementName_;
    }

    public String getAttributeName()
    {
        return attributeName_;
    }

    /**
     * CDATA, ID, NMTOKEN... or, for an enumeration, the empty string (see {@link #getOptions()}).
     */
    public String getAttributeType()
    {
        return attributeType_;
    }

    /**
     * The values of an enumerated type, else none.
     */
    public String[] getOptions()
    {
        return options_;
    }

    /**
     * The default (or fixed) value, or null.
     */
    public String getDefaultValue()
    {
        return defaultValue_;
    }

    public boolean isFixed()
    {
        return fixed_;
    }

    public boolean isRequired()
    {
        return required_;
    }

    /**
     * The declaration as DTD text (name, type and default).
     */
    public String stringValue()
    {
        StringBuilder sb = new StringBuilder(attributeName_).append(' ');
        if (options_.length > 0)
        {
            // An empty type writes just the list, as in "(a|b)"; NOTATION writes "NOTATION (a|b)".
            sb.append(attributeType_.length() > 0 ? attributeType_ + " (" : "(");
            for (int i = 0; i < options_.length; i++)
                sb.append(i > 0 ? "|" : "").append(options_[i]);
            sb.append(')');
        }
        else
            sb.append(attributeType_);
        // #REQUIRED wins over #FIXED, and a required attribute drops its default value. #IMPLIED
        // is written only when there is no default. For a fixed attribute with default 1 the
        // result is "x CDATA #FIXED "1"".
        if (required_)
            sb.append(" #REQUIRED");
        else if (fixed_)
            sb.append(" #FIXED");
        else if (null == defaultValue_)
            sb.append(" #IMPLIED");
        if (null != defaultValue_ && !required_)
            sb.append(" \"").append(escape(defaultValue_)).append('"');
        return sb.toString();
    }

    private static String escape(String s)
    {
        // '&' is replaced first so the entity references added afterwards are not escaped again;
        // '%' would start a parameter-entity reference in a DTD, and '"' would end the quoted
        // value.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("%", "&#37;").replace("\"", "&quot;");
    }

    private final String elementName_;
    private final String attributeName_;
    private final String attributeType_;
    private final String[] options_;
    private final String defaultValue_;
    private final boolean fixed_;
    private final boolean required_;
}
