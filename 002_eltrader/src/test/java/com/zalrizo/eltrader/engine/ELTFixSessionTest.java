package com.zalrizo.eltrader.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.engine.esevent.ELTAppMessageEvent;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.xml.XMLData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FIX sessions on 127.0.0.1: a client engine and a server engine (logon, a NewOrderSingle
 * answered by an ExecutionReport, logout, a reconnect that keeps the sequence numbers; a dropped
 * link that the client engine connects again by itself), then the session rules of the server
 * engine, driven by a counterparty that writes FIX over a plain socket: a sequence gap, a
 * possible duplicate, a silent counterparty, messages that break the metadata and an order on a
 * connection with a sending queue.
 */
public class ELTFixSessionTest
{
	private static final char SOH = '\u0001';
	private static final UserTicket TICKET = UserTicket.getSystemTicket();

	// The counterparty of the session rule tests.
	private Socket socket;
	private boolean socketClosed;
	private int seq;
	private String sender;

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

	@After
	public void close() throws IOException
	{
		if (socket != null)
		{
			socket.close();
		}
	}

	@Test(timeout = 30000)
	public void logonOrderExecutionReportLogoutAndReconnect() throws Exception
	{
		final ELTEngineProxy engine = ELTLoopbackEngines.engine();
		// The server side answers each order with an execution report (new).
		engine.subscribe(TICKET, new IEventListener()
		{
			public void onEvent(Object event)
			{
				if (event instanceof ELTAppMessageEvent && ((ELTAppMessageEvent) event).getMessage().msgType().equals(ELT.msgOrderSingle))
				{
					ELTAppMessage order = ((ELTAppMessageEvent) event).getMessage();
					ELTFieldGroup report = new ELTFieldGroup(ELT.msgExecutionReport, "FIX.4.2");
					report.setFieldValue(ELT.fieldOrderID, "B." + order.clOrdID());
					report.setFieldValue(ELT.fieldClOrdID, order.clOrdID());
					report.setFieldValue(ELT.fieldExecID, "E.1");
					report.setFieldValue(ELT.fieldExecTransType, '0');
					report.setFieldValue(ELT.fieldExecType, '0');
					report.setFieldValue(ELT.fieldOrdStatus, '0');
					report.setFieldValue(ELT.fieldSymbol, order.getFieldValue(ELT.fieldSymbol).stringValue());
					report.setFieldValue(ELT.fieldSide, order.getFieldValue(ELT.fieldSide).charValue());
					report.setFieldValue(ELT.fieldLeavesQty, order.getFieldValue(ELT.fieldOrderQty).doubleValue());
					report.setFieldValue(ELT.fieldCumQty, 0);
					report.setFieldValue(ELT.fieldAvgPx, 0);
					try
					{
						engine.sendMessage(TICKET, ELTLoopbackEngines.SERVER_CONNECTION, report);
					}
					catch (Exception e)
					{
						throw new IllegalStateException(e);
					}
				}
			}
		}, listener(ELTLoopbackEngines.SERVER_CONNECTION));
		final BlockingQueue<ELTAppMessage> reports = new LinkedBlockingQueue<ELTAppMessage>();
		engine.subscribe(TICKET, new IEventListener()
		{
			public void onEvent(Object event)
			{
				if (event instanceof ELTAppMessageEvent)
				{
					reports.add(((ELTAppMessageEvent) event).getMessage());
				}
			}
		}, listener(ELTLoopbackEngines.CLIENT_CONNECTION));

		engine.connect(TICKET, ELTLoopbackEngines.CLIENT_CONNECTION);
		assertTrue(engine.isConnected(TICKET, ELTLoopbackEngines.CLIENT_CONNECTION));

		engine.sendMessage(TICKET, ELTLoopbackEngines.CLIENT_CONNECTION, order("Order.1", 1000));

		ELTAppMessage report = reports.poll(10, TimeUnit.SECONDS);
		assertNotNull("no execution report", report);
		assertEquals(ELT.msgExecutionReport, report.msgType());
		assertEquals("Order.1", report.clOrdID());
		assertEquals("B.Order.1", report.getFieldValue(ELT.fieldOrderID).stringValue());

		// Next expected numbers: logon 1 and order 2 out, logon 1 and report 2 in.
		assertArrayEquals(new int[] {3, 3}, engine.getSeqNum(TICKET, ELTLoopbackEngines.CLIENT_CONNECTION));

		engine.disconnect(TICKET, ELTLoopbackEngines.CLIENT_CONNECTION, "end of day");
		assertFalse(engine.isConnected(TICKET, ELTLoopbackEngines.CLIENT_CONNECTION));

		// The server side closes the session a little after confirming the logout.
		for (int i = 0; i < 50 && ELTLoopbackEngines.serverLinkActive(); i++)
		{
			Thread.sleep(100);
		}

		// The second logon goes on with the numbers of the first session on both sides: the first
		// session took 1 to 4 each way (logon, order / report, test request / heartbeat, logout),
		// the new logons are 5.
		engine.connect(TICKET, ELTLoopbackEngines.CLIENT_CONNECTION);
		assertTrue(engine.isConnected(TICKET, ELTLoopbackEngines.CLIENT_CONNECTION));
		assertArrayEquals(new int[] {6, 6}, engine.getSeqNum(TICKET, ELTLoopbackEngines.CLIENT_CONNECTION));
		assertArrayEquals(new int[] {6, 6}, engine.getSeqNum(TICKET, ELTLoopbackEngines.SERVER_CONNECTION));

		engine.disconnect(TICKET, ELTLoopbackEngines.CLIENT_CONNECTION, "end of day");
		assertFalse(engine.isConnected(TICKET, ELTLoopbackEngines.CLIENT_CONNECTION));
	}

	@Test(timeout = 20000)
	public void droppedSessionReconnectsWithTheSameNumbers() throws Exception
	{
		ELTEngineProxy engine = ELTLoopbackEngines.engine();
		ELTConnectionName client = new ELTConnectionName("CLIENT2");
		ELTConnectionName server = new ELTConnectionName("SERVER_CLIENT2");
		engine.connect(TICKET, client);
		assertArrayEquals(new int[] {2, 2}, engine.getSeqNum(TICKET, client));
		// The link drops without a logout; the client engine (autoReconnect) logs on again.
		ELTLoopbackEngines.serverDispatcher(server).getSocket().close();
		for (int i = 0; i < 100 && !(engine.isConnected(TICKET, server) && engine.getSeqNum(TICKET, client)[0] > 2); i++)
		{
			Thread.sleep(100);
		}
		assertTrue("not reconnected", engine.isConnected(TICKET, client));
		assertArrayEquals(new int[] {3, 3}, engine.getSeqNum(TICKET, client));
		assertArrayEquals(new int[] {3, 3}, engine.getSeqNum(TICKET, server));
		engine.disconnect(TICKET, client, "end of day");
	}

	@Test(timeout = 20000)
	public void sequenceGapGetsResendRequest() throws Exception
	{
		logon("GAP", 30);
		seq = 5;
		send("0", "");
		Map<String, String> resend = readUntil("2", 5000);
		assertNotNull("no resend request", resend);
		assertEquals("2", resend.get("7"));
	}

	@Test(timeout = 20000)
	public void gapFillNamesTheFirstMessageToAccept() throws Exception
	{
		logon("FILL", 30);
		// Messages 2 to 4 are skipped: the SequenceReset-GapFill carries 34=2 and NewSeqNo 5.
		ELTLoopbackEngines.serverDispatcher(new ELTConnectionName("SERVER_FILL")).fillMessageGap(2, 5);
		Map<String, String> reset = readUntil("4", 5000);
		assertNotNull("no gap fill", reset);
		assertEquals("2", reset.get("34"));
		assertEquals("5", reset.get("36"));
	}

	@Test(timeout = 20000)
	public void possibleDuplicateIsIgnoredButLowSequenceEndsSession() throws Exception
	{
		logon("DUP", 30);
		send("0", "");
		// MsgSeqNum 2 again, marked as a possible duplicate: dropped, the session goes on.
		seq = 2;
		send("0", "43=Y" + SOH + "122=" + now() + SOH);
		send("1", "112=still there" + SOH);
		Map<String, String> heartbeat = readUntil("0", 5000);
		assertNotNull("session ended on a possible duplicate", heartbeat);
		assertEquals("still there", heartbeat.get("112"));
		// The same number without PossDupFlag is a fatal error: logout and disconnect.
		seq = 3;
		send("0", "");
		Map<String, String> logout = readUntil("5", 5000);
		assertNotNull("no logout on a too low sequence number", logout);
		assertTrue(logout.get("58"), logout.get("58").contains("3"));
	}

	@Test(timeout = 20000)
	public void silentCounterpartyGetsTestRequestThenIsDisconnected() throws Exception
	{
		logon("HB", 1);
		// No answer is given: the engine asks with a TestRequest, then drops the connection.
		assertNotNull("no test request", readUntil("1", 5000));
		assertNull("connection kept", readUntil("never", 8000));
		assertTrue(socketClosed);
	}

	@Test(timeout = 20000)
	public void messageBreakingMetadataIsRejected() throws Exception
	{
		logon("BAD", 30);
		// A NewOrderSingle without Symbol (55), which the FIX 4.2 metadata requires.
		send("D", "11=Bad.1" + SOH + "21=1" + SOH + "54=1" + SOH + "60=" + now() + SOH + "38=100" + SOH + "40=1" + SOH);
		Map<String, String> reject = readUntil("3", 5000);
		assertNotNull("no reject", reject);
		assertEquals("2", reject.get("45"));
		assertTrue(reject.get("58"), reject.get("58").contains("55"));
		// A value that cannot be parsed as the field's type (OrderQty) is rejected as well.
		send("D", "11=Bad.2" + SOH + "21=1" + SOH + "55=MSFT" + SOH + "54=1" + SOH + "60=" + now() + SOH + "38=many" + SOH + "40=1" + SOH);
		reject = readUntil("3", 5000);
		assertNotNull("no reject of a bad value", reject);
		assertEquals("3", reject.get("45"));
		// Both rejected messages are counted: the session goes on with MsgSeqNum 4.
		send("1", "112=after rejects" + SOH);
		Map<String, String> heartbeat = readUntil("0", 5000);
		assertNotNull("session ended after rejects", heartbeat);
		assertEquals("after rejects", heartbeat.get("112"));
	}

	@Test(timeout = 20000)
	public void queuedMessageIsSentAtOnce() throws Exception
	{
		logon("QUEUE", 30);
		ELTLoopbackEngines.engine().sendMessage(TICKET, new ELTConnectionName("SERVER_QUEUE"), order("Queued.1", 100));
		Map<String, String> sent = readUntil("D", 5000);
		assertNotNull("queued order not sent", sent);
		assertEquals("Queued.1", sent.get("11"));
	}

	//------------------------------------------------------------------------------------------
	/** A FIX.4.2 market order to buy MSFT. */
	private static ELTFieldGroup order(String clOrdId, int qty)
	{
		ELTFieldGroup order = new ELTFieldGroup(ELT.msgOrderSingle, "FIX.4.2");
		order.setFieldValue(ELT.fieldClOrdID, clOrdId);
		order.setFieldValue(ELT.fieldHandlInst, '1');
		order.setFieldValue(ELT.fieldSymbol, "MSFT");
		order.setFieldValue(ELT.fieldSide, '1');
		order.setFieldValue(ELT.fieldTransactTime, "20260505-11:25:00");
		order.setFieldValue(ELT.fieldOrderQty, qty);
		order.setFieldValue(ELT.fieldOrdType, '1');
		return order;
	}

	private void logon(String compId, int heartBtInt) throws Exception
	{
		sender = compId;
		seq = 1;
		socket = new Socket("127.0.0.1", ELTLoopbackEngines.serverPort());
		send("A", "98=0" + SOH + "108=" + heartBtInt + SOH);
		Map<String, String> logon = readUntil("A", 5000);
		assertNotNull("no logon reply", logon);
	}

	private void send(String msgType, String body) throws IOException
	{
		String text = "35=" + msgType + SOH + "49=" + sender + SOH + "56=SERVER" + SOH + "34=" + (seq++) + SOH + "52=" + now() + SOH + body;
		text = "8=FIX.4.2" + SOH + "9=" + text.length() + SOH + text;
		int sum = 0;
		for (byte b : text.getBytes(StandardCharsets.US_ASCII))
		{
			sum += b;
		}
		text += "10=" + String.format("%03d", sum % 256) + SOH;
		socket.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
		socket.getOutputStream().flush();
	}

	/**
	 * Reads messages until one of the given type arrives (returned), the time is up or the socket
	 * is closed (null).
	 */
	private Map<String, String> readUntil(String msgType, long millis) throws IOException
	{
		long end = System.currentTimeMillis() + millis;
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream field = new ByteArrayOutputStream();
		Map<String, String> message = new LinkedHashMap<String, String>();
		while (System.currentTimeMillis() < end)
		{
			socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
			int b;
			try
			{
				b = in.read();
			}
			catch (SocketTimeoutException e)
			{
				return null;
			}
			if (b < 0)
			{
				socketClosed = true;
				return null;
			}
			if (b != SOH)
			{
				field.write(b);
				continue;
			}
			String f = new String(field.toByteArray(), StandardCharsets.US_ASCII);
			field.reset();
			int eq = f.indexOf('=');
			message.put(f.substring(0, eq), f.substring(eq + 1));
			if (f.startsWith("10="))
			{
				if (msgType.equals(message.get("35")))
				{
					return message;
				}
				message = new LinkedHashMap<String, String>();
			}
		}
		return null;
	}

	private static XMLData listener(ELTConnectionName connection)
	{
		return XMLData.valueOf("<?xml version=\"1.0\"?>\n<EngineListener connectionNames=\"" + connection.getName() + "\" subscribeForAppMsgs=\"true\"/>");
	}

	private static String now()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}
}
