package com.zalrizo.eltrader.engine;

import static org.junit.Assert.assertTrue;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.log.ILogFacility;
import com.zalrizo.util.log.LogFacilityManager;
import com.zalrizo.util.xml.XMLData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FIXMessagingApp on the loopback engines: its MessageProcessor, subscribed as its main subscribes
 * it (every connection; application messages, admin messages and connection states), logs the
 * order that the server engine receives and the confirmation that the client engine receives.
 */
public class FIXMessagingAppTest
{
	private static final UserTicket TICKET = UserTicket.getSystemTicket();

	@BeforeClass
	public static void startEngines() throws Throwable
	{
		ELTLoopbackEngines.start();
	}

	@AfterClass
	public static void stopEngines() throws IOException
	{
		ELTLoopbackEngines.stop();
	}

	@Test(timeout = 30000)
	public void messageProcessorReceivesOrderAndConfirmation() throws Exception
	{
		// The processor logs through ELTSystem's log facility: one that writes to a buffer.
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The facility is built while System.out writes into the buffer, and the console stream is
		// put back right after, so only that facility's output goes to the buffer.
		PrintStream out = System.out;
		System.setOut(new PrintStream(log, true));
		ILogFacility engineLog = ELTSystem.getLogFacility();
		ELTSystem.setLogFacility(new LogFacilityManager.ConfiguredLogFacility());
		System.setOut(out);
		// The try/finally puts the engine's own log facility back even when an assertion fails, so
		// later tests log as before.
		try
		{
			// FIXMessagingApp.main after ELTEngineComponent.initialize:
			ELTEngineProxy.waitForActivation();
			ELTEngineProxy engine = ELTSystem.getEngineProxy();
			XMLData data = new XMLData();
			data.setAttributeValue("connectionNames", "*");
			data.setAttributeValue("subscribeForAppMsgs", true);
			data.setAttributeValue("subscribeForAdminMsgs", true);
			data.setAttributeValue("subscribeForConnInfo", true);
			// The processor class is in the default package and its constructor is not public, so
			// it is loaded by name and opened with setAccessible before being instantiated.
			Constructor<?> processor = Class.forName("FIXMessagingApp$MessageProcessor").getDeclaredConstructor();
			processor.setAccessible(true);
			engine.subscribe(GlobalSystem.getUserTicket(), (IEventListener) processor.newInstance(), data);

			engine.connect(TICKET, ELTLoopbackEngines.CLIENT_CONNECTION);
			ELTFieldGroup order = new ELTFieldGroup(ELT.msgOrderSingle, "FIX.4.2");
			order.setFieldValue(ELT.fieldClOrdID, "App.1");
			order.setFieldValue(ELT.fieldHandlInst, '1');
			order.setFieldValue(ELT.fieldSymbol, "MSFT");
			order.setFieldValue(ELT.fieldSide, '1');
			order.setFieldValue(ELT.fieldTransactTime, "20260505-11:25:00");
			order.setFieldValue(ELT.fieldOrderQty, 100);
			order.setFieldValue(ELT.fieldOrdType, '1');
			engine.sendMessage(TICKET, ELTLoopbackEngines.CLIENT_CONNECTION, order);
			// The order travels from CLIENT1 to SERVER_CLIENT1; the processor's line for it
			// carries the ClOrdID App.1. On failure the message shows the whole buffer.
			assertTrue(log.toString(), waitFor(log, ">>> Processed order: App.1"));

			ELTFieldGroup report = new ELTFieldGroup(ELT.msgExecutionReport, "FIX.4.2");
			report.setFieldValue(ELT.fieldOrderID, "B.App.1");
			report.setFieldValue(ELT.fieldClOrdID, "App.1");
			report.setFieldValue(ELT.fieldExecID, "E.App.1");
			report.setFieldValue(ELT.fieldExecTransType, '0');
			report.setFieldValue(ELT.fieldExecType, '0');
			report.setFieldValue(ELT.fieldOrdStatus, '0');
			report.setFieldValue(ELT.fieldSymbol, "MSFT");
			report.setFieldValue(ELT.fieldSide, '1');
			report.setFieldValue(ELT.fieldLeavesQty, 100);
			report.setFieldValue(ELT.fieldCumQty, 0);
			report.setFieldValue(ELT.fieldAvgPx, 0);
			// Sent on the server connection so that the client engine receives it; ClOrdID App.1
			// ties it to the order sent above.
			engine.sendMessage(TICKET, ELTLoopbackEngines.SERVER_CONNECTION, report);
			assertTrue(log.toString(), waitFor(log, ">>> Received confirmation for: App.1"));
			// Not polled, because by this point the connect has already produced a state event for
			// the subscriber.
			assertTrue(log.toString(), log.toString().contains(">>> Processing connection state event: "));
			engine.disconnect(TICKET, ELTLoopbackEngines.CLIENT_CONNECTION, "end of day");
		}
		finally
		{
			ELTSystem.setLogFacility(engineLog);
		}
	}

	/**
	 * Polls up to 100 times at 100 ms, about 10 seconds in all, which stays inside the test's 30
	 * second timeout; the result is checked once more after the loop.
	 */
	private static boolean waitFor(ByteArrayOutputStream log, String line) throws InterruptedException
	{
		for (int i = 0; i < 100 && !log.toString().contains(line); i++)
		{
			Thread.sleep(100);
		}
		return log.toString().contains(line);
	}
}
