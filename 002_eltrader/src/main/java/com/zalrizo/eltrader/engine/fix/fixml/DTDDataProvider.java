package com.zalrizo.eltrader.engine.fix.fixml;

import com.zalrizo.util.xml.dtd.XMLDtd;
import com.zalrizo.util.xml.dtd.XMLDtdAttributeDecl;
import com.zalrizo.util.xml.dtd.XMLDtdElementDecl;

public class DTDDataProvider
{
    protected XMLDtd dtd_;

    public DTDDataProvider(XMLDtd dtd)
    {
        this.dtd_ = dtd;
    }
    
    
	/**
	 * Method 'getValuesArray'. Returns the options of the element's Value attribute,
	 * or its default value if no options are declared.
	 * 
	 * @param elementName
	 * @return
	 */
    public String[] getValuesArray(String elementName)
    {
    	
        String value[] = null;
        // Throws a NullPointerException if the element declares no Value attribute.
        XMLDtdAttributeDecl decl = dtd_.getAttributeDeclaration(elementName,FixmlConverterDefs.VALUE_ATTRIBUTE);
        value = decl.getOptions();
        if (value == null)
        {
            value = new String[] {decl.getDefaultValue()};
        }
        return value;
    }

    /**
     * Method 'getFixTag'
     * 
     * @param elementName
     * @return
     */
    public String getFixTag(String elementName)
    {
        XMLDtdAttributeDecl fixTagDecl = dtd_.getAttributeDeclaration(elementName,FixmlConverterDefs.FIXTAG_ATTRIBUTE);
        String fixTag = null;
        if (fixTagDecl != null)
        {
            fixTag = fixTagDecl.getDefaultValue();
        }
        return fixTag;
    }

    /**
     * Method 'getMessageTypeFor'
     * 
     * @param elementName
     * @return
     */
    public String getMessageTypeFor(String elementName)
    {
        XMLDtdAttributeDecl fixTagDecl;
        String value = null;
        fixTagDecl = dtd_.getAttributeDeclaration(elementName, FixmlConverterDefs.FIXTAG_ATTRIBUTE);
        // Only elements whose FIXTag default is the message tag carry a message type; they must
        // also declare Value.
        if (fixTagDecl != null && fixTagDecl.getDefaultValue().equals(FixmlConverterDefs.MESSAGE_TAG))
        {
        	// Throws if the element lacks a Value declaration.
        	value = dtd_.getAttributeDeclaration(elementName, FixmlConverterDefs.VALUE_ATTRIBUTE).getDefaultValue();
        }
        return value;
    }

    /**
     * Method 'getRootName'
     * 
     * @return
     */
    public String getRootName()
    {
        return dtd_.getRootName();
    }
    
    /**
     * Method 'getAttributeDeclaration'
     * 
     * @param elementName
     * @param attributeName
     * @return
     */
    public XMLDtdAttributeDecl getAttributeDeclaration(String elementName, String attributeName)
    {
    	return dtd_.getAttributeDeclaration(elementName,attributeName);
    }
    
    /**
     * Method 'getElementDeclaration'
     * 
     * @param elementName
     * @return
     */
    public XMLDtdElementDecl getElementDeclaration(String elementName)
    {
    	return dtd_.getElementDeclaration(elementName);
    }
    
	/**
	 * Method 'isElementDeclared'
	 * 
	 * @param elementName
	 * @return
	 */
    public boolean isElementDeclared(String elementName)
    {
        return dtd_.isElementDeclared(elementName);
    }

    /**
     * Method 'isAttributeDeclared'
     * 
     * @param elementName
     * @param attributeName
     * @return
     */
    public boolean isAttributeDeclared(String elementName, String attributeName)
    {
        return dtd_.isAttributeDeclared(elementName, attributeName);
    }

    /**
     * Method 'hasValidValues'
     * 
     * @param elementName
     * @return
     */
    public boolean hasValidValues(String elementName)
    {
        return isAttributeDeclared(elementName, FixmlConverterDefs.VALUE_ATTRIBUTE);
    }

    /**
     * Method 'hasFixTag'
     * 
     * @param elementName
     * @return
     */
    public boolean hasFixTag(String elementName)
    {
        return isAttributeDeclared(elementName, FixmlConverterDefs.FIXTAG_ATTRIBUTE);
    }

}
