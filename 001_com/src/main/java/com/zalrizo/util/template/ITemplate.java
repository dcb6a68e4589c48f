package com.zalrizo.util.template;

/**
 * This is marker interface which defines kind of object and it is implemented by objects which can be used as templates.
 * Template may have non-transparent inner structure which can be transformed into real object via
 * {@link com.zalrizo.util.template.config.ITemplateConverter}, also it may contain all properties which couldn't be transformed.
 * @see com.zalrizo.util.template.config.ITemplateConverter
 */
public interface ITemplate {
	/**
	 * Gets identifier of this template.
	 * @return identifier of this template.
	 */
	Object getIdentifier();
	
	/**
	 * Sets identifier for this template.
	 * @param identifier - template identifier which should be set.
	 */
	void setIdentifier(Object identifier);
	
	/**
	 * Gets type of this template. If converters and consumers support this type of 
	 * template, will be succeed.  
	 * @return the type of this template.
	 */
	Object getType();
}
