import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTConnectionState;
import com.zalrizo.eltrader.engine.ELTEngineDefs;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.eltrader.engine.ELTGuaranteedEngineMessageListener;
import com.zalrizo.eltrader.engine.esevent.ELTAdminMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTAppMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTConnectionStateEvent;
import com.zalrizo.eltrader.message.ELTAdminMessage;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.service.ELTEngineComponent;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.log.ILogFacility;
import com.zalrizo.util.xml.XMLData;

/**
 * This simple application demonstrates how to create a simple FIX messaging client.
 * Usage:
 * java FIXMessagingApp <engineInstanceName> <engineConfigFileName> <fixClientConfigFileName> [recoveryMode]
 * If recovery mode is "1", then app would try to consume messages using
 * Guaranteed Message Delivery mechanism
 *
 */
public class FIXMessagingApp
{
	public static void main(String args[])
	{
		try
		{
			// Arguments are read by index with no length check, so fewer than three arguments
			// throws ArrayIndexOutOfBoundsException, which the catch below prints before main
			// returns.
			ELTEngineComponent.initialize(args[0], args[1], args[2]);
			// Blocks until the engine is active; getting the proxy or subscribing before this
			// point would reach an engine that is not ready.
			ELTEngineProxy.waitForActivation();

			// Subscribe to engine
			String recovery;
			// The fourth argument is optional; any value other than "1", including a missing one,
			// selects plain subscription without recovery.
			if (args.length > 3)
				recovery = args[3];
			else
				recovery = "0";
			ELTEngineProxy engine = ELTSystem.getEngineProxy();
			XMLData data = new XMLData();
			// "*" subscribes to every connection, and the three flags ask for application
			// messages, admin messages and connection state events, which are the three event
			// types MessageProcessor handles.
			data.setAttributeValue("connectionNames", "*");
			data.setAttributeValue("subscribeForAppMsgs", true);
			data.setAttributeValue("subscribeForAdminMsgs", true);
			data.setAttributeValue("subscribeForConnInfo", true);
			if (recovery.equals("1"))
			{
				ELTSystem.getLogFacility().info().write("Registering guaranteed message listener.");
				ELTGuaranteedEngineMessageListener listener =
						new ELTGuaranteedEngineMessageListener(new MessageProcessor());
				ELTConnectionName[] cnNames = engine.getConnectionNameList(GlobalSystem.getUserTicket());
				// Each connection name gets its last-consumed counters set before
				// retrievePotentiallyLostMessages runs, because that call works from these
				// counters.
				for (int i = cnNames.length - 1; i >= 0; i--)
				{
					// Application must persist appId -> lastProcessedAppMessageProcessedId mapping.
					// Ideally, this mapping should be updated from OnEvent method in the same
					// transaction in which the information contained in the event is processed.
					listener.setLastConsumedAppMessageFromCounterPartyId(cnNames[i], ELTEngineDefs.INITIAL_APP_MESSAGE_FROM_COUNTER_PARTY_ID);
					// A value of 0 for messages sent to the counterparty marks none as consumed
					// yet.
					listener.setLastConsumedAppMessageToCounterPartyId(cnNames[i], 0);
				}
				// Recovery runs before subscribe, so the listener is already primed when live
				// events start to arrive.
				listener.retrievePotentiallyLostMessages();

				engine.subscribe(GlobalSystem.getUserTicket(), listener, data);
			}
			else
				engine.subscribe(GlobalSystem.getUserTicket(), new MessageProcessor(), data);

			// Start command interpreter
			GlobalSystem.getCmdInterpreter().start();
			System.out.println(GlobalSystem.getCmdInterpreter().getHelp());

			// Joining the current thread never returns, which keeps the process alive so events
			// and console commands keep being handled.
			Thread.currentThread().join();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Logs each engine event by its type; events of any other type are ignored silently.
	 */
	private static class MessageProcessor
			implements IEventListener
	{
		@Override
		public void onEvent(Object event)
		{
			ILogFacility logFacility = ELTSystem.getLogFacility();

			// A null event is logged as an error and then dropped, so the instanceof checks below
			// never see null.
			if (null == event)
				logFacility.error().write("MessageProcessor received null event");

			else if (event instanceof ELTAppMessageEvent) {
				ELTAppMessage message = ((ELTAppMessageEvent) event).getMessage();

				// Handle different types of application messages:
				// Order messages reach this engine as "Original Orders"
				if (ELTAppMessage.isOriginalOrder(message)) {
					// Field 11 is the FIX ClOrdID, which keys orders, confirmations and fills to
					// the same client order.
					logFacility.info().write(">>> Processed order: " + message.getFieldValue(11));
				}
				else if (ELTAppMessage.isOrderConfirmation(message)) {
					logFacility.info().write(">>> Received confirmation for: " + message.getFieldValue(11));
				}
				else if (ELTAppMessage.isOrderFillReport(message)) {
					logFacility.info().write(">>> Received fill for: " + message.getFieldValue(11));
				}
				else {
					logFacility.info().write(">>> Received app message: " + message);
				}
			}

			else if (event instanceof ELTAdminMessageEvent)
			{
				ELTAdminMessage message = ((ELTAdminMessageEvent) event).getMessage();
				logFacility.info().write(">>> Processing admin message: " + message);
			}

			else if (event instanceof ELTConnectionStateEvent)
			{
				ELTConnectionState connectionState = ((ELTConnectionStateEvent) event).getConnectionState();
				logFacility.info().write(">>> Processing connection state event: " + connectionState);
			}
		}
	}
}
