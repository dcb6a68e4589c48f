/*
 * Converts component operator events to and from FAST messages published on the application
 * administrator destination. prepare resolves a numeric tag for each of the six fields and must
 * run before either direction, since the tag fields otherwise stay at zero. serializeMessage
 * writes an event code, the numeric id, name, type, and the properties as two parallel string
 * arrays. unserializeMessage scans the fields by tag and rebuilds an event chosen by the code.
 * Only ready, unavailable and initialize events have a code, so other subclasses are rejected.
 */
package com.zalrizo.appadmin.esevent;

import com.zalrizo.jms.fast.IJMSFastMessageSerializer;
import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastMessageExtension;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceTagProvider;
import com.zalrizo.util.GlobalSystem;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.jms.TopicSession;

public class ComponentEventFastMessageSerializer implements IJMSFastMessageSerializer<ComponentOperatorEvent> {

	/**
	 * Set by prepare; unserializeMessage compares each incoming field tag against these.
	 */
	private int eventTag;
	private int numericIdTag;
	private int nameTag;
	private int typeTag;
	private int propertyNameTag;
	private int propertyValueTag;
	
	public ComponentEventFastMessageSerializer() {
	}

	public String getId() {
		return "ComponentOperatorEvent";
	}

	public TopicSession getTopicSession() {
		return GlobalSystem.getDefaultTopicSession();
	}

	public String[] getTopicNames() {
		return new String[] {
				AppAdminJMSUtil.getAppAdminDestination()
		};
	}

	public void prepare(IFastServiceTagProvider tagProvider) {
		eventTag = tagProvider.getTag("Event", FastFieldType.SIGNED_DELTA);
		numericIdTag = tagProvider.getTag("NumericId", FastFieldType.SIGNED_DELTA);
		nameTag = tagProvider.getTag("Name", FastFieldType.ASCII_DICTIONARY);
		typeTag = tagProvider.getTag("Type", FastFieldType.ASCII_DICTIONARY);
		propertyNameTag = tagProvider.getTag("PropertyName", FastFieldType.ASCII_ARRAY);
		propertyValueTag = tagProvider.getTag("PropertyValue", FastFieldType.ASCII_ARRAY);
	}

	public boolean serializeMessage(ComponentOperatorEvent message, IFastMessage fastMessage) {
		int eventCode = ComponentEventFastMessageSerializer.eventTypeCode(message);
		// Events without a code, such as a registered event, are refused and nothing is written to
		// the message.
		if (eventCode < 0) return false;
		
		fastMessage.setNumericValueByFieldTag(eventTag, eventCode);
		fastMessage.setNumericValueByFieldTag(numericIdTag, message.getNumericId());
		fastMessage.setStringValueByFieldTag(nameTag, message.getName());
		fastMessage.setStringValueByFieldTag(typeTag, message.getType());
	
		// The properties are split into two arrays of equal length, so index i of each array holds
		// one key and its value; for {a=1, b=2} this gives names [a, b] and values [1, 2] in
		// iteration order.
		Map properties = message.getProperties();
		String[] propertyNames = new String[properties.size()];
		String[] propertyValues = new String[properties.size()];
		
		int i = 0;
		for (Iterator iter = properties.entrySet().iterator(); iter.hasNext(); ++i ) {
			Entry entry = (Entry) iter.next();
			
			Object name = entry.getKey();
			propertyNames[i] = String.valueOf(name);
			Object value = entry.getValue();
			propertyValues[i] = String.valueOf(value);
		}
		((IFastMessageExtension)fastMessage).setArrayValueByFieldTag(propertyNameTag, propertyNames);
		((IFastMessageExtension)fastMessage).setArrayValueByFieldTag(propertyValueTag, propertyValues);
		
		return true;
	}

	public ComponentOperatorEvent unserializeMessage(IFastMessage fastMessage) {
		// These defaults remain when a field is absent, and a missing event code ends in the
		// default branch below.
		int eventCode = -1;
		int numericId = -1;
		String name = null;
		String type = null;
		String[] propertyNames = null;
		String[] propertyValues = null;
		
		int count = fastMessage.getValueCount();
		// Fields are matched by tag, not by position, and unknown tags are ignored.
		for (int i = 0; i < count; ++i) {
			int tag = fastMessage.getFieldTagAt(i);
			if (tag == eventTag) {
				eventCode = (int)fastMessage.getNumericLongValueAt(i);
			} else if (tag == numericIdTag) {
				numericId = (int)fastMessage.getNumericLongValueAt(i);
			} else if (tag == nameTag) {
				name = fastMessage.getStringValueAt(i);
			} else if (tag == typeTag) {
				type = fastMessage.getStringValueAt(i);
			} else if (tag == propertyNameTag) {
				propertyNames = ((IFastMessageExtension)fastMessage).getStringArrayValueAt(i);
			} else if (tag == propertyValueTag) {
				propertyValues = ((IFastMessageExtension)fastMessage).getStringArrayValueAt(i);
			}
		}
		
		ComponentOperatorEvent result = null;
		switch (eventCode) {
			case 0 :
				result = new ComponentIsReadyEvent(type, name, numericId, 0);
				break;
			case 2 :
				result = new ComponentOperatorInitializeEvent(type, name, numericId, 0, true);
				break;
			case 1 :
				result = new ComponentIsUnavailableEvent(type, name, numericId, 0);
				break;
			default :
				// Unknown or missing codes are logged, and the caller gets null instead of an
				// event.
				GlobalSystem.getLogFacility().error().write("Event with type " + eventCode + " is not defined");
				return null;
		}
		
		// Names and values are paired by index, in the same order serializeMessage built the
		// arrays.
		if (propertyNames != null) {
			for (int i = 0; i < propertyNames.length; ++i) {
				result.setProperty(propertyNames[i], propertyValues[i]);
			}
		}
		
		return result;
	}
	
	/**
	 * These codes must match the switch in unserializeMessage (0 ready, 1 unavailable, 2
	 * initialize); any other event gives -1.
	 */
	private static int eventTypeCode(ComponentOperatorEvent event) {
		if (event instanceof ComponentIsReadyEvent) {
			return 0;
		} else if (event instanceof ComponentIsUnavailableEvent) {
			return 1;
		} else if (event instanceof ComponentOperatorInitializeEvent) {
			return 2;
		}
		return -1;
	}
}
