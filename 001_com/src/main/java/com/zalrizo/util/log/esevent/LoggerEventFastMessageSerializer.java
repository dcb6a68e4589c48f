/*
 * Maps LoggerEvent objects to and from FAST messages for JMS publishing. initialize reads the
 * topic names and an optional message prefix from XML configuration. prepare obtains three unicode
 * field tags from a tag provider. serializeMessage and unserializeMessage both match fields by
 * those tags, so prepare has to run before either of them.
 */
package com.zalrizo.util.log.esevent;

import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.jms.fast.IJMSFastMessageSerializer;
import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceTagProvider;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IInitializable;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TopicSession;

public class LoggerEventFastMessageSerializer implements IJMSFastMessageSerializer<LoggerEvent>, IInitializable
{
	private String [] topicNames;
	private String messagePrefix;
	private int messageTag;
	private int loggerNameTag;
	private int loggerTypeTag;

	@Override
	public void initialize( XMLData config )
	{
		List<String> topicNameValues = new ArrayList<String>();
		// Collects the value attribute of every Value child under every TopicNames element, in
		// document order. With no TopicNames element, the topic array is empty.
		for(XMLData fueltanksData : config.getChildrenByTagName("TopicNames"))
		{
			for(XMLData valueData : fueltanksData.getChildrenByTagName("Value"))
			{
				topicNameValues.add( valueData.getAttributeStringValue( "value" ) );
			}
		}

		this.topicNames = topicNameValues.toArray(new String[topicNameValues.size()]);
		this.messagePrefix = config.getAttributeStringValue("messagePrefix", "");
	}
	
	@Override
	public String getId()
	{
		return "LoggerEvent";
	}

	@Override
	public TopicSession getTopicSession() throws JMSException
	{
      TopicSession ts = GlobalSystem.getTopicConnection().createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
      // Only an event-service session gets initialize called before use. Any other session is
      // returned as created: non-transacted, with automatic acknowledgement.
      if (ts instanceof ESSession)
      {
	      ((ESSession)ts).initialize();
      }
      return ts;
	}

	@Override
	public String[] getTopicNames()
	{
		return this.topicNames;
	}

	@Override
	public void prepare( IFastServiceTagProvider tagProvider )
	{
		// declare the fast messages
		this.messageTag = tagProvider.getTag("Message", FastFieldType.UNICODE);
		this.loggerNameTag = tagProvider.getTag("LoggerName", FastFieldType.UNICODE);
		this.loggerTypeTag = tagProvider.getTag("LoggerType", FastFieldType.UNICODE);
	}

	@Override
	public boolean serializeMessage( LoggerEvent event, IFastMessage fastMessage )
	{
		// toString yields the message text, so the prefix goes in front of it. unserializeMessage
		// does not strip the prefix, so a round trip returns the prefixed message.
		fastMessage.setStringValueByFieldTag(this.messageTag, this.messagePrefix + event.toString());
		fastMessage.setStringValueByFieldTag(this.loggerNameTag, event.getLoggerName());
		fastMessage.setStringValueByFieldTag(this.loggerTypeTag, event.getLoggerType());
		return true;
	}

	@Override
	public LoggerEvent unserializeMessage( IFastMessage msg )
	{
		String message = null;
		String loggerName = null;
		String loggerType = null;
		
		int length = msg.getValueCount();
		// Checks each field by position against the three tags. A field whose tag matches none is
		// ignored, a missing field leaves its value null, and a repeated tag keeps the last value
		// seen.
		for(int i = 0; i < length; ++i)
		{
			int tag = msg.getFieldTagAt(i);
			if(tag == this.messageTag)
			{
				message = msg.getStringValueAt(i);				
			}
			else if (tag == this.loggerNameTag)
			{
				loggerName = msg.getStringValueAt( i );
			}
			else if (tag == this.loggerTypeTag)
			{
				loggerType = msg.getStringValueAt( i );
			}
		}

		return new LoggerEvent(message, loggerName, loggerType);
	}
}
