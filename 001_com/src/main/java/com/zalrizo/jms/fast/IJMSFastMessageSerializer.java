package com.zalrizo.jms.fast;

import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceTagProvider;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TopicSession;

/**
 * This interface implemented by classes which serve transformation from FAST messages
 * to jms bodystream messages and backkward
 * 
 * Note that prepare method may be called several times 
 * unserializer may be prepared after serializer, and backkward
 */
public interface IJMSFastMessageSerializer<MESSAGE extends Message> {
	/** All registered serializers have to has the id which is provided by this method*/
	String getId();
	/**
	 * The listener subscribes and the sender publishes through this session for every name
	 * returned by getTopicNames.
	 */
	TopicSession getTopicSession() throws JMSException;
	String[] getTopicNames();
	
	void prepare( IFastServiceTagProvider fieldsRegistar);
	/**
	 * Return false to skip a message; only messages that return true are queued for sending over
	 * FAST.
	 */
	boolean serializeMessage( MESSAGE message,IFastMessage fastMessage);
	MESSAGE unserializeMessage( IFastMessage fastMessage);
}
