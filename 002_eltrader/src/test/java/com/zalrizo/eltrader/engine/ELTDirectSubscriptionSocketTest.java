/*
 * Joins two subscription sockets through a loopback socket pair. One end registers listeners that
 * collect events into queues, and the other end sends messages. Each listener subscribes to one
 * kind of message, admin or application. The test checks that adding the second subscription does
 * not remove the first kind, and that removing the admin listener still leaves application
 * messages flowing. Subscriptions travel over the link, so the first send is repeated until an
 * event arrives, and the unsubscribe is given time before the check that follows it.
 */
package com.zalrizo.eltrader.engine;

import static org.junit.Assert.assertNotNull;

import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.ELTMessageFactory;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventListener;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The two ends of a direct subscription link on 127.0.0.1: the engine end sends the kinds of
 * messages (admin, application) that the listeners at the other end subscribed to. Run from the
 * module folder.
 */
public class ELTDirectSubscriptionSocketTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		// Builds the FIX 4.2 metadata without FIXML, which `ELTMessageFactory` needs to create the
		// messages below.
		ELTEngineUtilTest.initializeBehindLicenceCheck("DirectSubscriptionTest", null);
	}

	@AfterClass
	public static void tearDown()
	{
		GlobalSystem.uninitialize();
	}

	@Test(timeout = 30000)
	public void eachKindIsSentWhileAListenerWantsIt() throws Exception
	{
		ELTDirectSubscriptionSocket listeners = new ELTDirectSubscriptionSocket();
		ELTDirectSubscriptionSocket engine = new ELTDirectSubscriptionSocket();
		// Port 0 takes a free port, bound to the loopback address with a backlog of 1. Closing the
		// server socket at the end of the block leaves the two connected sockets open.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			// The client connects before `accept` is called. The pending connection waits in the
			// backlog, so `accept` returns at once.
			Socket socket = new Socket("127.0.0.1", server.getLocalPort());
			engine.start(server.accept());
			listeners.start(socket);
		}
		BlockingQueue<Object> admin = new LinkedBlockingQueue<Object>();
		BlockingQueue<Object> app = new LinkedBlockingQueue<Object>();
		IEventListener adminListener = admin::add;
		// With `true, false` this listener subscribes to admin messages only. The next
		// subscription takes application messages only.
		listeners.subscribe(adminListener, "CLIENT1", null, true, false);
		listeners.subscribe(app::add, "CLIENT1", null, false, true);
		ELTMessage heartbeat = ELTMessageFactory.createMessage("0", "FIX.4.2");
		// Field 16576 is set to CLIENT1, the same value the subscriptions were made with.
		heartbeat.setFieldValue(16576, "CLIENT1");
		ELTMessage order = ELTMessageFactory.createMessage("D", "FIX.4.2");
		order.setFieldValue(16576, "CLIENT1");

		// The second subscription does not take the first one's kind away.
		assertNotNull("no application message", sendUntilReceived(engine, order, app));
		engine.sendDirectMessage(heartbeat);
		assertNotNull("admin messages no longer sent", admin.poll(5, TimeUnit.SECONDS));

		// The last admin listener leaves: application messages still go on.
		listeners.unsubscribe(adminListener, "CLIENT1", null, true, false);
		Thread.sleep(500);
		engine.sendDirectMessage(order);
		assertNotNull("application messages no longer sent", app.poll(5, TimeUnit.SECONDS));

		listeners.stop();
		engine.stop();
	}

	/**
	 * Sends up to 50 times, 100 ms apart (about 5 s), and returns the first event or null.
	 */
	private static Object sendUntilReceived(ELTDirectSubscriptionSocket engine, ELTMessage message, BlockingQueue<Object> events)
		throws InterruptedException
	{
		Object event = null;
		for (int i = 0; i < 50 && event == null; i++)
		{
			engine.sendDirectMessage(message);
			event = events.poll(100, TimeUnit.MILLISECONDS);
		}
		return event;
	}
}
