/*
 * Contract for building a message id from a message, a session identifier and the next sequence
 * number, after setup from XML data.
 */
package com.zalrizo.eltrader.util;

import com.zalrizo.eltrader.message.IELTMessage;
import com.zalrizo.util.xml.XMLData;

public interface IELTGlobalMessageIdGenerator {
	
	void initialize(XMLData xmlData);
	
	String generateMessageId(IELTMessage message, String sessionIdentifier, int nextMessageSequence);

}
