/*
 * Builds message ids by joining the session identifier and the next sequence number with an
 * underscore, ignoring the message; one shared instance is exposed, and its XML initialization
 * does nothing.
 */
package com.zalrizo.eltrader.util;

import com.zalrizo.eltrader.message.IELTMessage;
import com.zalrizo.util.xml.XMLData;

public class ELTDefaultGlobalMessageIdGenerator implements IELTGlobalMessageIdGenerator{
	
	private static final String separator = "_";
	private static final IELTGlobalMessageIdGenerator defaultInstance = new ELTDefaultGlobalMessageIdGenerator();
	
	public static IELTGlobalMessageIdGenerator getDefaultInstance() {
		return defaultInstance;
	}
	
	public void initialize(XMLData xmlData) {
	}
	
	public String generateMessageId(IELTMessage message, String sessionIdentifier, int nextMessageSequence) {
		// Session "S1" with sequence 42 yields "S1_42"; a null session identifier becomes the text
		// "null" by string concatenation.
		return sessionIdentifier + separator + nextMessageSequence; 
	}

}
