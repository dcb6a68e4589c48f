/*
 * Subscribes a list to CLIENT1 through a filter that passes only message type 8, pushes one
 * connection info event through updateSubscribers, and expects the list to hold exactly that
 * event.
 */
package com.zalrizo.eltrader.engine;

import static org.junit.Assert.assertEquals;

import com.zalrizo.eltrader.engine.esevent.ELTConnectionInfoEvent;
import com.zalrizo.eltrader.message.filter.ELTMessageFilterByType;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Direct subscribers of a connection: a subscriber with a message filter gets the connection's
 * info events as well.
 */
public class ELTSubscriptionManagerTest
{
	@Test
	public void filteredSubscriberGetsConnectionInfo() throws Exception
	{
		ELTMessageFilterByType filter = new ELTMessageFilterByType();
		filter.configure(XMLData.valueOf("<MessageFilter msgTypes=\"8\"/>"));
		List<Object> events = new ArrayList<Object>();
		ELTSubscriptionManager subscriptions = new ELTSubscriptionManager();
		// events::add serves as the listener, so every delivered event lands in the list in
		// delivery order.
		subscriptions.subscribe(events::add, "CLIENT1", filter, false, true, true);

		ELTConnectionInfoEvent info = new ELTConnectionInfoEvent(new ELTConnectionName("CLIENT1"), "LoopProxy");
		subscriptions.updateSubscribers(info);
		// Comparing with a one-element list fails if the event was dropped, delivered twice or
		// joined by anything else.
		assertEquals(Collections.singletonList(info), events);
	}
}
