/*
 * Converts an external tool entry to an XML string and back.
 */
package com.zalrizo.util.externaltools;

import com.zalrizo.util.BadResourceException;

public interface IExternalToolInfoConverter {

	String convert(ExternalToolInfo externalToolInfo);
	
	ExternalToolInfo convert(String xmlString) throws BadResourceException;

}
