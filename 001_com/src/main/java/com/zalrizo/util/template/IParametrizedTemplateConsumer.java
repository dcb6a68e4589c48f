package com.zalrizo.util.template;

import java.util.Map;

/**
 * The interface to be implemented by parametrized template consumers.
 */
public interface IParametrizedTemplateConsumer extends ITemplateConsumer {
	/**
	 * Puts the given parameter to the properties table of this consumer
	 * 
	 * @param key     name of the property to set.
	 * @param value   value of the property.
	 * @return the previous value of the property.  
	 */
	Object setProperty(String key, Object value);
	
	/**
	 * Removes all mappings of the specified property key from this map,
	 * if present
	 * 
	 * @param key     the property key whose mapping is to be removed from the property map.
	 * @return the previous value associated with key, or null if there was no mapping for key. 
	 */
	Object removeProperty(String key);
	
	/**
	 * Gets properties of this template consumer. 
	 * 
	 * @return properties specified for this template consumer.
	 */
	Map<String, Object> getProperties();
}
