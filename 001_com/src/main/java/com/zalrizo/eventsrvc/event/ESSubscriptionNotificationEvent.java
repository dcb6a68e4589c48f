/*
 * Admin event with a compact topic header: type id, optional class name, broker id, topic id and
 * name, and publisher id. Reading restores ownership and registers the topic through the context.
 */
package com.zalrizo.eventsrvc.event;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutputStream;

import javax.jms.JMSException;

final public class ESSubscriptionNotificationEvent extends ESEventBase
{
	public ESSubscriptionNotificationEvent() { setIsAdminEvent(true); }
	public ESSubscriptionNotificationEvent(ESTopic a_topic)
	{
		super(a_topic);

		setIsAdminEvent(true);
	}

	protected final int calculateWeight() { return 0; }

	protected final void writeHeaderExternal(IESEventWriteExternalContext a_ctxt)
		throws IOException
	{
		ObjectOutputStream stream = a_ctxt.getHeaderObjectOutStream();

		// getImplId is not overridden here, so each write asks the base class, and a negative
		// value makes the class name follow.
		int implId = getImplId(); // Virtual call.
		stream.writeInt(implId);
		if (implId < 0)
			UtilityFunctions.writeString(stream, getClass().getName());

		stream.writeInt(getOriginatingEventBrokerId());
		stream.writeInt(getTopic().getTopicId());

		String topicName = null;
		// A failed lookup is logged and null is written, keeping the field order fixed.
		try { topicName = getTopic().getTopicName(); }
		catch (JMSException e) { EventService.getLogFacility().error().write(e); }
		UtilityFunctions.writeString(stream, topicName);

		stream.writeInt(getOriginatingPublisherId());
	}

	protected final void readHeaderExternal(IESEventReadExternalContext a_ctxt)
		throws IOException, ClassNotFoundException
	{
		ObjectInput stream = a_ctxt.getObjectIn();
		StringBuilder reusableBuffer = a_ctxt.getReusableBuffer();

		// Starts at the broker id and must follow write order; the type id and class name are not
		// read here.
		int evtBrokerId = stream.readInt();
		ESEventUtilities.setEventOwnership(this, a_ctxt.getOwner(), evtBrokerId);

		int id = stream.readInt();
		String topicName = UtilityFunctions.readString(stream, reusableBuffer);
		topic_ = a_ctxt.registerTopic(id, topicName);

		setOriginatingPublisherId(stream.readInt());
	}
}
