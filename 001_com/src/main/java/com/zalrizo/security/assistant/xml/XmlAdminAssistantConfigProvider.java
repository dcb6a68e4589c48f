/*
 * Gives the admin assistant's name and storage type, read once from the "name" and "storageType"
 * attributes of an XML element. Each attribute falls back to its default, "adminAssistantServer"
 * or "directory", when the element lacks it. With no element at all, both defaults are used. The
 * getters only return the stored values.
 */
package com.zalrizo.security.assistant.xml;

import com.zalrizo.security.assistant.IAdminAssistantConfigProvider;
import com.zalrizo.util.xml.XMLData;

/**
 * configure admin server via XMLData 
 */
public class XmlAdminAssistantConfigProvider implements IAdminAssistantConfigProvider
{
    protected static final String ATTR_NAME = "name";
    protected static final String ATTR_STORAGE_TYPE = "storageType";
    
    protected static final String DEFAULT_ADMIN_ASSISTANT_NAME = "adminAssistantServer"; 
    protected static final String DEFAULT_STORAGE_TYPE = "directory";
        
    
	protected String adminAssistantName_;
	protected String storageType_;
	
	/**
	 * Constructs configuration provider.
	 * 
	 * @param xmlConfigurator configuration element, or null to use the defaults
	 */
	public XmlAdminAssistantConfigProvider(XMLData xmlConfigurator)
    {
	    if (xmlConfigurator != null)
	    {
	        // The default passed here is used per attribute, so an element may set one value and
	        // leave the other at its default.
	        adminAssistantName_ = 
                xmlConfigurator.getAttributeStringValue(ATTR_NAME,DEFAULT_ADMIN_ASSISTANT_NAME);
	        
	        storageType_ = 
                xmlConfigurator.getAttributeStringValue(ATTR_STORAGE_TYPE,DEFAULT_STORAGE_TYPE);
	    }
	    else
	    {
	        adminAssistantName_ = DEFAULT_ADMIN_ASSISTANT_NAME;
	        storageType_ = DEFAULT_STORAGE_TYPE;
	    }
    }
	
	/**
	 * @see com.zalrizo.security.assistant.IAdminAssistantConfigProvider#getAdminAssistantName()
	 */
	@Override
	public String getAdminAssistantName()
	{
		return adminAssistantName_;
	}
	
	/**
	 * @see com.zalrizo.security.assistant.IAdminAssistantConfigProvider#getStorageType()
	 */
	@Override
	public String getStorageType()
	{
		return storageType_;
	}
}
