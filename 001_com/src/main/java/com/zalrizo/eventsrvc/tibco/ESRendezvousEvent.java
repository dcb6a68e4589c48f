package com.zalrizo.eventsrvc.tibco;

import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.eventsrvc.extern.ESExtEventTypeNotRegisterException;
import com.zalrizo.eventsrvc.extern.ESExtIllegalTopicFormatException;
import com.zalrizo.eventsrvc.extern.ESExtUtilityFunctions;
import com.zalrizo.eventsrvc.extern.IESExtExportableEvent;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;

import javax.jms.JMSException;

/**
 * <p>Converts events to and from Rendezvous messages.</p>
 *
 * <p>The event type is stored in the string field 'EVENT_TYPE_ID' and the
 *	event data in the string field 'DATA'. The topic is the message's send
 *	subject.</p>
 *
 * <p>An event whose data needs to be sent in Rendezvous should implement
 *	the IESExtExportableEvent interface.</p>
 *
 */
public class ESRendezvousEvent {
	public final static String FIELD_EVENT_TYPE_ID = "EVENT_TYPE_ID";
	public final static String FIELD_DATA = "DATA";


	/**
	 * Convert internal event to external rendezvous message. Errors are logged and thrown: a
	 * Rendezvous error or an event type that is not registered as TibrvException, a topic that
	 * cannot be converted as ESExtIllegalTopicFormatException.
	 */
	public final static TibrvMsg eventToExtern(final ESEventBase event)
		throws TibrvException, ESExtIllegalTopicFormatException {
		TibrvMsg msg = null;
		try {
			msg = new TibrvMsg();
			// set topic:
			msg.setSendSubject(ESRendezvousTopic.topicToExtern(
				event.getTopic()));

			// set event properties:
			msg.add(FIELD_EVENT_TYPE_ID,
				ESExtUtilityFunctions.getEventType(event.getClass()),
				TibrvMsg.STRING);

			// check if the event implements rendezvous exportable interface:
			if (event instanceof IESExtExportableEvent) {
				// store the event data:
				msg.add(FIELD_DATA,
					((IESExtExportableEvent)event).getDataForExternal(),
					TibrvMsg.STRING);
			} else {
				// Events that are not exportable are still sent with only their type field, so the
				// receiver gets null data.
				EventService.getLogFacility().warning().write(
					"Exporting event of type: " + event.getClass().getName() +
					"not implements the IESExtExportableEvent " +
					"interface. It's data won't be send!");
			}

		} catch (TibrvException e) {
			EventService.getLogFacility().error().write(new Object[] {
				"Converting to Rendezvous message failed: ", e});
			throw e;
		} catch (ESExtIllegalTopicFormatException e) {
			EventService.getLogFacility().error().write(e);
			throw e;
		} catch (ESExtEventTypeNotRegisterException e) {
			EventService.getLogFacility().error().write(e);
			throw new TibrvException(e.getMessage());
		}
		return msg;
	}


	/**
	 * Convert external rendezvous message to internal event.
	 */
	public final static ESEventBase eventToInternal(final TibrvMsg msg) {
		ESEventBase event = null;
		try {
			String aTopic = msg.getSendSubject(); // rv topic
			String eventType = (String)msg.get(FIELD_EVENT_TYPE_ID);
			String data = (String)msg.get(FIELD_DATA);
			event = ESExtUtilityFunctions.createEvent(eventType,
				ESRendezvousTopic.topicToInternal(aTopic).getTopicName(), data);
		} catch (JMSException e) {
			EventService.getLogFacility().error().write(e);
		} catch (TibrvException e) {
			EventService.getLogFacility().error().write(e);
		} catch (ESExtIllegalTopicFormatException e) {
			EventService.getLogFacility().error().write(e);
		} catch (ESExtEventTypeNotRegisterException e) {
			EventService.getLogFacility().error().write(e);
		}
		return event;
	}
}
