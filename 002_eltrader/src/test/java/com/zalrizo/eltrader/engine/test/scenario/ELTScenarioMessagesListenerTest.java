/*
 * Tests ELTScenarioMessagesListener: getMatchMessage must flag a message with fewer legs than its
 * reference, and waitForMessage must return an already queued message even with a zero timeout.
 * Orders are built with the order helper, one repeating group per leg symbol.
 */
package com.zalrizo.eltrader.engine.test.scenario;

import static org.junit.Assert.assertNotNull;

import com.zalrizo.eltrader.engine.ELTEngineUtilTest;
import com.zalrizo.eltrader.engine.esevent.ELTAppMessageEvent;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.GlobalSystem;

import java.lang.reflect.Field;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ELTScenarioMessagesListenerTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		ELTEngineUtilTest.initializeBehindLicenceCheck("ScenarioTest", null);
	}

	@AfterClass
	public static void tearDown()
	{
		GlobalSystem.uninitialize();
	}

	/**
	 * Message type D and CLIENT1 in tag 16576, plus one group under 555 with field 600 for each
	 * symbol; with no symbols, no groups are added.
	 */
	private static ELTFieldGroup order(String... legSymbols)
	{
		ELTFieldGroup order = new ELTFieldGroup();
		order.setFieldValue(35, "D");
		order.setFieldValue(16576, "CLIENT1");
		for (String symbol : legSymbols)
			order.addFieldGroup(555).setFieldValue(600, symbol);
		return order;
	}

	@Test
	public void fewerGroupsThanReferenceIsNoMatch()
	{
		ELTFieldGroup message = order("A");
		message.setFieldValue(555, 2); // two legs counted, one received
		// A non-null result means a mismatch: the message holds one leg against the reference's
		// two.
		assertNotNull(ELTScenarioMessagesListener.getMatchMessage(message, order("A", "B")));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void zeroTimeoutReturnsQueuedMessage() throws Exception
	{
		ELTScenarioMessagesListener listener = new ELTScenarioMessagesListener();
		// The set of subscribed connections is reached by reflection; without CLIENT1 in it, the
		// event below would not be queued for that connection.
		Field subscribed = ELTScenarioMessagesListener.class.getDeclaredField("subscribedConnections");
		subscribed.setAccessible(true);
		((Set<String>) subscribed.get(listener)).add("CLIENT1");
		// The message is queued before the wait starts, so a zero timeout needs no waiting.
		listener.onEvent(new ELTAppMessageEvent((ELTAppMessage) ELTMessage.valueOf(order())));
		assertNotNull(listener.waitForMessage("CLIENT1", order(), 0, true, true));
	}
}
