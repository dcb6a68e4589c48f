/*
 * Forwards diagnostic events and periodic heartbeats from this process to one or more Horus
 * servers over XML-RPC. initialize reads the XML config, builds one XmlRpcClient per valid
 * ServerInfo element and hands them to SrvProxy. SrvProxy gives each server its own event queue,
 * dispatcher and connection state. sendEvent, reached through getInstance, and a daemon timer that
 * fires every heartbeat period only post wrapped items to those queues, and the dispatchers do the
 * sending with up to five attempts. On failure a server moves from NORMAL to TROUBLE to
 * DISCONNECTED and configured addresses are emailed; a DISCONNECTED server gets nothing until the
 * "connect" command of the "horus" group sets it back to NORMAL.
 */
package com.zalrizo.util.horus;

import com.zalrizo.horus.common.HorusEvent;
import com.zalrizo.horus.common.IDiagnosticsServer;
import com.zalrizo.util.CmdGroupHandler;
import com.zalrizo.util.Event;
import com.zalrizo.util.EventQueue;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.Queue;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcCommonsTransportFactory;

/**
 * Implements the client side of Horus.
 * <p>
 * Events and heartbeats are sent to Horus server(s). Keeping queue of events is used to prevent
 * blocking application threads in case, for example, Horus server is unreachable.
 */
public class HorusClient
{
	/**
	 * Attribute names read from the root config element; each ServerInfo child element carries its
	 * own serverUrl, userName and password attributes.
	 */
	private static final String heartbeatPeriodKey = "heartbeatPeriodMillis";
	private static final String maxEventQueueSizeKey = "maxEventQueueSize";
	private static final String addrToMessageOnSendingErrorKey = "addrToMessageOnSendingError";
	private static final String serverInfoTag = "ServerInfo";
	private static final String serverUrlKey = "serverUrl";
	private static final String userNameKey = "userName";
	private static final String passwordKey = "password";
	private static final long defaultHeartbeatPeriodMillis = 60000;
	private static final int defaultMaxEventQueueSize = 100;

	/**
	 * Singleton set by initialize and cleared by uninitialize; getInstance throws while it is
	 * null.
	 */
	private static HorusClient instance;
	private final SrvProxy proxy;
	private final String deploymentId;
	private final String hostName = GlobalSystem.getHostName();
	private Timer heartbeatTimer;
	/**
	 * Read and incremented only by the timer task, so heartbeats carry sequence 0, 1, 2 and so on
	 * from construction.
	 */
	private int heartbeatSequence = 0;

	/**
	 * A second call without an uninitialize in between throws IllegalStateException, so
	 * re-initialization must go through uninitialize first.
	 */
	public static void initialize(XMLData config)
	{
		if (instance == null)
			instance = new HorusClient(config);
		else
			throw new IllegalStateException("HorusClient is already initialized");
	}

	public static boolean isInitialized()
	{
		return instance != null;
	}

	/**
	 * Tears down in order: the alert listener, then every per-server queue, then the singleton,
	 * after which isInitialized is false and getInstance throws; does nothing when not
	 * initialized.
	 */
	public static void uninitialize()
	{
		if (instance != null)
		{
			HorusAlertListener.uninitialize();
			instance.proxy.stopDispatching2();
			instance = null;
		}
	}

	private HorusClient(XMLData config)
	{
		deploymentId = GlobalSystem.getDeploymentId();

		// Values below 1 fall back to the default with an error log, e.g. 0 or -5 becomes 100.
		int maxEventQueueSize = config.getAttributeIntValue(maxEventQueueSizeKey, defaultMaxEventQueueSize);
		if (maxEventQueueSize < 1)
		{
			GlobalSystem.getLogFacility().error().write("Wrong " + maxEventQueueSizeKey + " in ServerInfo: " +
					maxEventQueueSize + "." + " Default (" + defaultMaxEventQueueSize + ") will be used.");
			maxEventQueueSize = defaultMaxEventQueueSize;
		}

		// Passed unchecked to Timer.schedule, which rejects a period of zero or less with
		// IllegalArgumentException.
		long heartbeatPeriodMillis = config.getAttributeLongValue(heartbeatPeriodKey, defaultHeartbeatPeriodMillis);
		// Null when absent; then no notification addresses are parsed by SrvProxy.
		String addrToMessageOnSendingError = config.getAttributeStringValue(addrToMessageOnSendingErrorKey, null);

		XMLData[] serverInfos = config.getChildrenByTagName(serverInfoTag);

		List<XmlRpcClient> xmlRpcClients = new ArrayList<XmlRpcClient>();
		if (serverInfos.length != 0)
		{
			// Each ServerInfo is validated on its own; an invalid one is logged and skipped, so
			// the proxy can end up with fewer servers than elements, or none.
			for (int i = 0; i < serverInfos.length; i++)
			{
				try
				{
					String serverUrl = serverInfos[i].getAttributeStringValue(serverUrlKey, null);
					if (serverUrl == null || serverUrl.length() <= 0)
					{
						GlobalSystem.getLogFacility().error().write("Missing/empty " + serverUrlKey +
								" in ServerInfo. ServerInfo is skipped.");
						continue;
					}

					String userName = serverInfos[i].getAttributeStringValue(userNameKey, null);
					if (userName == null || userName.length() <= 0)
					{
						GlobalSystem.getLogFacility().error().write("Missing/empty username" +
								" in ServerInfo. ServerInfo is skipped.");
						continue;
					}

					// Only presence is required here; an empty password is accepted, unlike
					// serverUrl and userName.
					String password = serverInfos[i].getAttributeStringValue(passwordKey, null);
					if (password == null)
					{
						GlobalSystem.getLogFacility().error().write("Missing " + passwordKey +
								" in ServerInfo. ServerInfo is skipped.");
						continue;
					}

					XmlRpcClientConfigImpl clientConfig = new XmlRpcClientConfigImpl();
					// A malformed URL throws MalformedURLException here, which the catch below
					// logs before moving on, so that server is skipped.
					clientConfig.setServerURL(new URL(serverUrl));
					clientConfig.setBasicUserName(userName);
					clientConfig.setBasicPassword(password);
					// Enables Apache XML-RPC extensions, which allow argument types beyond the
					// standard XML-RPC set, such as the HorusEvent object sent by processEvent.
					clientConfig.setEnabledForExtensions(true);

					// quicker http request timeout
					clientConfig.setConnectionTimeout(1000);
					// With 1000 ms timeouts and five attempts per item, an unreachable server
					// holds its own dispatcher for about five seconds per event or heartbeat.
					clientConfig.setReplyTimeout(1000);

					XmlRpcClient rpcClient = new XmlRpcClient();
					// Uses the Commons HttpClient based transport instead of the library default.
					rpcClient.setTransportFactory(new XmlRpcCommonsTransportFactory(rpcClient));
					rpcClient.setConfig(clientConfig);

					xmlRpcClients.add(rpcClient);
				}
				catch (Exception e)
				{
					GlobalSystem.getLogFacility().error().write(e);
				}
			}
		}
		else
		{
			// The proxy is still built, with zero clients, so posting events and heartbeats then
			// reaches no queue at all.
			GlobalSystem.getLogFacility().error().write("HorusClient confing contains no SeverInfo" +
					" elements. Horus client will not be connected to any Horus server.");
		}

		proxy = new SrvProxy(xmlRpcClients.toArray(
				new XmlRpcClient[xmlRpcClients.size()]),
				addrToMessageOnSendingError,
				hostName,
				deploymentId,
				maxEventQueueSize);

		// A daemon thread, so it does not keep the JVM alive; the zero delay below sends the first
		// heartbeat at once.
		heartbeatTimer = new Timer("Horus client heartbeat timer", true);
		heartbeatTimer.schedule(
				new TimerTask() {
					@Override
					public void run()
					{
						// Post-increment passes the current number and then advances it, so the
						// first heartbeat is sequence 0.
						proxy.sendHeartbeat(hostName, deploymentId, heartbeatSequence++);
					}
				},
				0, heartbeatPeriodMillis);

		HorusAlertListener.initialize();

		// Only logged; construction goes on, and sendErrorEmail later logs each failure instead of
		// mailing.
		if (GlobalSystem.getMailClient() == null && addrToMessageOnSendingError != null)
		{
			GlobalSystem.getLogFacility().error().write("Mail client is not configured. Mail client will be" +
					" needed for Horus client to send messages if sending events to server fails");
		}
	}

	/**
	 * Package-level access used by HorusJMXHandler.handleNotification; throws until initialize has
	 * run.
	 */
	static HorusClient getInstance()
	{
		if (instance != null)
			return instance;
		throw new IllegalStateException("HorusClient is not initialized");
	}

	void sendEvent(Map<String, String> event)
	{
		// The caller's map is modified in place, overwriting any existing "Host" entry.
		event.put("Host", hostName);
		// The timestamp is the time of posting, not of delivery, which can happen later or be
		// retried.
		HorusEvent horusEvent = new HorusEvent("HorisClient", deploymentId, System.currentTimeMillis(), event);
		proxy.processEvent(horusEvent);
	}

	/**
	 * Sends events to multiple Horus servers. If sending fails to some server it reports problem by setting
	 * state of connection to TROUBLE and than to DISCONNECTED. When connection is in DISCONNECTED state
	 * no error-reporting email is sent but all events/heartbeats are just discarded.
	 */
	private static class SrvProxy implements IDiagnosticsServer
	{
		private static final String horusEmailAddress = "horus@sender.example";
		private static final String senderName = "Horus";
		private static final String sendEventFailedMessage = "Sending event to Horus server failed";
		private static final String eventPrefix = "Event: ";
		private static final String sendHeartbeatFailedMessage = "Sending heartbeat to Horus server failed";
		private static final String heartbeatSequencePrefix = "Heartbeat sequence number: ";
		/**
		 * Type codes stored in each wrapper Event; dispatchEvent tells the two apart by class, not
		 * by these codes.
		 */
		private static final int EVENT_WRAP_TYPE = 1;
		private static final int HEARTBEAT_WRAP_TYPE = 2;

		private final int maxQueueSize;
		private final String installationName;
		private final String hostName;
		/**
		 * Stays null when no address is configured or parsing fails; sendErrorEmail passes it on
		 * as it is.
		 */
		private InternetAddress[] serverAddresses;
		private XmlRpcClient[] xmlRpcClients;
		private ConnStateContainer[] connStates;
		private EventQueue[] eventQueues;
		private HorusNotificationQueue[] notificationQueues;

		SrvProxy(XmlRpcClient[] xmlRpcClients, String addrToMessageOnSendingError, String hostName,
				String installationName, int maxQueueSize)
		{
			this.hostName = hostName;
			this.installationName = installationName;
			this.maxQueueSize = maxQueueSize;

			this.xmlRpcClients = xmlRpcClients;
			try
			{
				if (addrToMessageOnSendingError != null)
					serverAddresses = InternetAddress.parse(addrToMessageOnSendingError);
			}
			catch (AddressException e)
			{
				GlobalSystem.getLogFacility().error().write("Could not parse email address(es) that should be " +
						"used to send message if sending event/heartbeat fails.");
			}

			// Parallel arrays: index i in notificationQueues, eventQueues, connStates and
			// xmlRpcClients always refers to the same server.
			notificationQueues = new HorusNotificationQueue[xmlRpcClients.length];
			eventQueues = new EventQueue[xmlRpcClients.length];
			connStates = new ConnStateContainer[xmlRpcClients.length];
			for (int i = 0; i < xmlRpcClients.length; i++)
			{
				notificationQueues[i] = new HorusNotificationQueue();

				connStates[i] = new ConnStateContainer();
				// Every server starts NORMAL, so it receives both events and heartbeats until a
				// send fails.
				connStates[i].setState(State.NORMAL);

				// The dispatcher and this queue share connStates[i], so a state change made while
				// sending is seen by the posting methods for that server.
				eventQueues[i] = new EventQueue<Event>(new HorusEvtDispatcher(xmlRpcClients[i], connStates[i]),
						"Horus client event queue (server: " +
						((XmlRpcClientConfigImpl) xmlRpcClients[i].getConfig()).getServerURL() + ")",
						notificationQueues[i]);
				// Dispatching starts here and runs until stopDispatching2 is called from
				// uninitialize.
				eventQueues[i].startDispatching();
			}

			GlobalSystem.getLogFacility().debug().write("Horus client is initalized. " +
					"Horus server count: " + xmlRpcClients.length);

			GlobalSystem.getCmdInterpreter().registerCmdHandler(HorusCmdGroup.CMD_GROUP_NAME,
					new HorusCmdGroup(), HorusCmdGroup.CMD_GROUP_DESCRIPTION);
		}

		/**
		 * @see com.zalrizo.horus.common.IDiagnosticsServer#processEvent(com.zalrizo.horus.common.HorusEvent)
		 */
		@Override
		public int processEvent(HorusEvent event)
		{
			// Returns 0 right after posting; delivery results surface only through logs, emails
			// and connection state, never to the caller.
			postEventToAll(new Object[]{event});
			return 0;
		}

		/**
		 * @see com.zalrizo.horus.common.IDiagnosticsServer#processEvent(java.lang.Object[], java.lang.Object[])
		 */
		@Override
		public int processEvent(Object[] names, Object[] values)
		{
			postEventToAll(new Object[]{names, values});
			return 0;
		}

		/**
		 * @see com.zalrizo.horus.common.IDiagnosticsServer#sendHeartbeat(java.lang.String, java.lang.String, int)
		 */
		@Override
		public int sendHeartbeat(String host, String deploymentId, int heartbeatSequence)
		{
			// Argument order matches the server's sendHeartbeat; sendHeartbeatWithRetry reads the
			// sequence back from index 2.
			Object[] args = new Object[]{host, deploymentId, heartbeatSequence};
			for (int i = 0; i < eventQueues.length; i++)
			{
				// Heartbeats go only to NORMAL servers, while events also go to TROUBLE ones, so
				// heartbeats pause while a server is retrying.
				if (connStates[i].getState() == State.NORMAL)
					eventQueues[i].postEvent(new HeartbeatWrap(args));
			}
			return 0;
		}

		private void stopDispatching2()
		{
			for (int i = 0; i < eventQueues.length; i++)
				eventQueues[i].stopDispatching();
		}

		private void postEventToAll(Object[] args)
		{
			for (int i = 0; i < eventQueues.length; i++)
			{
				// Each queue gets its own EventWrap, but all wraps share the same args array.
				if (connStates[i].getState() != State.DISCONNECTED)
					eventQueues[i].postEvent(new EventWrap(args));
			}
		}

		/**
		 * Only UnsupportedEncodingException from building the sender's display name is caught
		 * here.
		 */
		private void sendErrorEmail(String subject, String body)
		{
			if (GlobalSystem.getMailClient() != null)
			{
				try
				{
					InternetAddress from = new InternetAddress(horusEmailAddress,
							senderName + " (Host: " + hostName + "; Installation: " + installationName + ")");

					GlobalSystem.getMailClient().send(from, subject, body, serverAddresses, true);
				}
				catch (UnsupportedEncodingException e)
				{
					GlobalSystem.getLogFacility().error().write("Unable to report error " +
							"about communicating with Horus server via email.");
					GlobalSystem.getLogFacility().error().write(e);
				}
			}
			else
			{
				GlobalSystem.getLogFacility().error().write("Unable to report error " +
						"about communicating with Horus server via email: mail client is not configured.");
			}
		}

		/**
		 * Reports by email that an event could not be sent to the given server.
		 */
		private void reportEventFailure(XmlRpcClient xmlRpcClient, Object[] args)
		{
			String eventText;
			// The shape of args depends on the processEvent overload that posted it: one element
			// is a HorusEvent, two are a names array and a values array.
			if (args.length == 1)
			{
				eventText = args[0].toString();
			}
			else
			{
				StringBuilder sb = new StringBuilder();
				// The arrays must be String[] at runtime and values at least as long as names;
				// names {"A","B"} with values {"1","2"} gives "A - 1\nB - 2\n".
				String[] names = (String[]) args[0];
				String[] values = (String[]) args[1];
				for (int i = 0; i < names.length; i++)
					sb.append(names[i]).append(" - ").append(values[i]).append("\n");
				eventText = sb.toString();
			}
			sendErrorEmail(sendEventFailedMessage, "Server: " +
					((XmlRpcClientConfigImpl) xmlRpcClient.getConfig()).getServerURL() + "\n" +
					eventPrefix + "\n" + eventText);
		}

		/**
		 * Dispatches events and heartbeats to a Horus server. Each one is tried several times
		 * in case of errors.
		 */
		private class HorusEvtDispatcher implements IEventDispatcher
		{
			/**
			 * Total attempts per item, including the first.
			 */
			private static final int maxRetries = 5;

			private volatile XmlRpcClient client;
			/**
			 * The same container as SrvProxy.connStates for this server, shared with the posting
			 * methods and the connect command.
			 */
			private ConnStateContainer connState;

			HorusEvtDispatcher(XmlRpcClient xmlRpcClient, ConnStateContainer connState)
			{
				this.client = xmlRpcClient;
				this.connState = connState;
			}

			/**
			 * @see com.zalrizo.util.IEventDispatcher#dispatchEvent(java.lang.Object)
			 */
			@Override
			public void dispatchEvent(Object event)
			{
				// The data is the Object[] built by sendHeartbeat or postEventToAll, passed
				// straight on as the XML-RPC argument list.
				if (event instanceof EventWrap)
					sendEventWithRetry(client, (Object[]) ((EventWrap) event).getData());
				else if (event instanceof HeartbeatWrap)
					sendHeartbeatWithRetry(client, (Object[]) ((HeartbeatWrap) event).getData());
				else
					throw new IllegalArgumentException("Unknown event class: " + event.getClass().getName());
			}

			/**
			 * Send heartbeat to Horus server with retry in case of errors and changing
			 * of connection state.
			 *
			 * @param xmlRpcClient  xml-rpc client for Horus server
			 * @param args  heartbeat event data
			 * @return 0 if success, 1 otherwise
			 */
			private int sendHeartbeatWithRetry(XmlRpcClient xmlRpcClient, Object[] args)
			{
				// Items queued before the server became DISCONNECTED are dropped here without any
				// attempt.
				if (connState.getState() == State.DISCONNECTED)
					return 1;

				Object hbSequence = args[2];
				boolean rc = true;
				// rc true means the last attempt failed, so the loop stops at the first success or
				// after five failures.
				for (int i = 0; rc && i < maxRetries; i++)
				{
					try
					{
						// server returns 1 in case of error
						rc = (Integer) xmlRpcClient.execute("IDiagnosticsServer.sendHeartbeat", args) == 1;
						if (rc)
						{
							GlobalSystem.getLogFacility().error().write("Failed (attempt " + (i + 1) + " of " +
									maxRetries + ") to send heartbeat to Horus server with sequnce " +
									"number = " + hbSequence + " to server " +
									((XmlRpcClientConfigImpl) xmlRpcClient.getConfig()).getServerURL());
							// Emails go out on every failed attempt, so one heartbeat can produce
							// up to five messages.
							sendErrorEmail(sendHeartbeatFailedMessage,
									heartbeatSequencePrefix + hbSequence + "; server: " +
									((XmlRpcClientConfigImpl) xmlRpcClient.getConfig()).getServerURL());
						}
					}
					catch (Exception e)
					{
						GlobalSystem.getLogFacility().error().write("Failed (attempt " + (i + 1) +
								" of " + maxRetries + ") to send heartbeat to Horus server with sequnce number = " +
								hbSequence + " to server " +
								((XmlRpcClientConfigImpl) xmlRpcClient.getConfig()).getServerURL());
						GlobalSystem.getLogFacility().error().write(e);
						rc = true;
						sendErrorEmail(sendHeartbeatFailedMessage,
								heartbeatSequencePrefix + hbSequence + "; server: " +
								((XmlRpcClientConfigImpl) xmlRpcClient.getConfig()).getServerURL());
					}

					if (rc)
					{
						// Set on each failed attempt, so the state is TROUBLE while retries are
						// still running.
						connState.setState(State.TROUBLE);
						GlobalSystem.getLogFacility().warning().write("Connection to Horus server " +
								((XmlRpcClientConfigImpl) xmlRpcClient.getConfig()).getServerURL() +
								" has now TROUBLE state");
					}
				}

				// True only when all five attempts failed, for example on five timeouts in a row.
				if (rc)
				{
					connState.setState(State.DISCONNECTED);
					GlobalSystem.getLogFacility().error().write("Connection to Horus server " +
							((XmlRpcClientConfigImpl) xmlRpcClient.getConfig()).getServerURL() +
							" has now DISCONNECTED state");
				}
				else if (connState.getState() == State.TROUBLE)
				{
					connState.setState(State.NORMAL);
					GlobalSystem.getLogFacility().info().write("Connection to Horus server " +
							((XmlRpcClientConfigImpl) xmlRpcClient.getConfig()).getServerURL() +
							" has now NORMAL state");
				}

				return rc ? 1 : 0;
			}

			/**
			 * Sends event to Horus server with retry in case of errors.
			 *
			 * @param xmlRpcClient  xml-rpc client for Horus server
			 * @param args  event data
			 * @return 0 if success, 1 otherwise
			 */
			private int sendEventWithRetry(XmlRpcClient xmlRpcClient, Object[] args)
			{
				// Same retry and state rules as sendHeartbeatWithRetry; only the remote method and
				// the failure email body differ.
				if (connState.getState() == State.DISCONNECTED)
					return 1;

				boolean rc = true;
				for (int i = 0; rc && i < maxRetries; i++)
				{
					try
					{
						// server returns 1 in case of error
						rc = (Integer) xmlRpcClient.execute("IDiagnosticsServer.processEvent", args) == 1;
						if (rc)
						{
							GlobalSystem.getLogFacility().error().write("Failed (attempt " + (i + 1) +
									" of " + maxRetries + ") to send event to Horus server " +
									((XmlRpcClientConfigImpl) xmlRpcClient.getConfig()).getServerURL());
							// The email body includes the event text built by reportEventFailure,
							// once per failed attempt.
							reportEventFailure(xmlRpcClient, args);
						}
					}
					catch (Exception e)
					{
						GlobalSystem.getLogFacility().error().write("Failed (attempt " + (i + 1) +
								" of " + maxRetries + ") to send event to Horus server " +
								((XmlRpcClientConfigImpl) xmlRpcClient.getConfig()).getServerURL());
						GlobalSystem.getLogFacility().error().write(e);
						rc = true;
						reportEventFailure(xmlRpcClient, args);
					}

					if (rc)
					{
						connState.setState(State.TROUBLE);
						GlobalSystem.getLogFacility().warning().write("Connection to Horus server " +
								((XmlRpcClientConfigImpl) xmlRpcClient.getConfig()).getServerURL() +
								" has now TROUBLE state");
					}
				}

				if (rc)
				{
					connState.setState(State.DISCONNECTED);
					GlobalSystem.getLogFacility().error().write("Connection to Horus server " +
							((XmlRpcClientConfigImpl) xmlRpcClient.getConfig()).getServerURL() +
							" has now DISCONNECTED state");
				}
				else if (connState.getState() == State.TROUBLE)
				{
					connState.setState(State.NORMAL);
					GlobalSystem.getLogFacility().info().write("Connection to Horus server " +
							((XmlRpcClientConfigImpl) xmlRpcClient.getConfig()).getServerURL() +
							" has now NORMAL state");
				}

				return rc ? 1 : 0;
			}
		}

		/**
		 * Caps how many items are held for one server, trimming on every push that goes over
		 * maxQueueSize.
		 */
		private class HorusNotificationQueue extends Queue
		{
			/**
			 * @see com.zalrizo.util.Queue#push(java.lang.Object)
			 */
			@Override
			public void push(Object obj)
			{
				// The item is added first, then the size check and trim run under this queue's own
				// lock.
				super.push(obj);
				synchronized (this)
				{
					if (size() > maxQueueSize)
					{
						// Drop 10th of events from queue in case
						// queue size exceeds max limit.
						blockPop(maxQueueSize > 10 ? maxQueueSize / 10 : 1);
					}
				}
			}

			void blockPop(int num)
			{
				// Copies the last num entries, because subList is a view of list_, then removes
				// from list_ every element equal to one of them; when num is not below the size,
				// everything is cleared.
				if (num < size())
					list_.removeAll(new ArrayList<Object>(list_.subList(size() - num, size())));
				else
					clear();
			}
		}

		private class HorusCmdGroup extends CmdGroupHandler
		{
			static final String CMD_GROUP_NAME = "horus";
			static final String CMD_GROUP_DESCRIPTION = "Horus client command group";

			HorusCmdGroup()
			{
				// The connect command is reachable by its name or by the alias "c".
				registerCmdHandler(HorusCmdConnect.CMD_NAME, new HorusCmdConnect(),
						HorusCmdConnect.CMD_DESCRIPTION, new String[]{HorusCmdConnect.CMD_ALIAS});
			}
		}

		/**
		 * Connects (change the state to NORMAL when it is in DISCONNECTED state) to Horus server that
		 * is identified by URL.
		 */
		private class HorusCmdConnect implements ICmdHandler
		{
			static final String CMD_NAME = "connect";
			static final String CMD_ALIAS = "c";
			static final String CMD_DESCRIPTION =
					"Sets the NORMAL state to given connection when it is in DISCONNECTED state. If it is " +
					"impossible to send next event/heartbeat connection will return to TROUBLE, than to " +
					"DISCONNECTED state";
			static final String CMD_USAGE = "connect<Horus server url>";

			/**
			 * @see com.zalrizo.util.ICmdHandler#commandEntered(java.io.Writer, java.lang.String, java.lang.String[])
			 */
			@Override
			public int commandEntered(Writer ostream, String command, String[] args)
					throws IllegalArgumentException
			{
				// Exactly one argument, the URL, is expected; it must equal the configured URL's
				// toString text character for character.
				if (args.length == 1)
				{
					for (int i = 0; i < xmlRpcClients.length; i++)
						if (((XmlRpcClientConfigImpl) xmlRpcClients[i].getConfig()).getServerURL().toString().equals(args[0]))
						{
							// Sets NORMAL whatever the current state; the method returns 0 in
							// every case and reports problems only in its output.
							connStates[i].setState(State.NORMAL);
							UtilityFunctions.writeln(ostream, "Ok.");
							return 0;
						}

					UtilityFunctions.writeln(ostream, "Error: wrong URL.");
				}
				else
				{
					UtilityFunctions.writeln(ostream, "Usage: " + CMD_USAGE);
				}

				return 0;
			}
		}

		/**
		 * NORMAL receives events and heartbeats, TROUBLE only events, and DISCONNECTED nothing
		 * until the connect command resets it.
		 */
		private static enum State {
			NORMAL, TROUBLE, DISCONNECTED
		}

		private static class ConnStateContainer
		{
			/**
			 * volatile because it is written by the dispatcher and the connect command and read by
			 * the posting methods.
			 */
			private volatile State state;

			void setState(State state)
			{
				this.state = state;
			}

			State getState()
			{
				return state;
			}
		}

		/**
		 * Serves as a container for event data (meaning all data that is passed to
		 * Horus server IDiagnosticsServer interface) and event type.
		 */
		private class EventWrap extends Event
		{
			private static final long serialVersionUID = 1L;

			EventWrap(Object[] data)
			{
				super(SrvProxy.this, EVENT_WRAP_TYPE, data);
			}
		}

		/**
		 * Serves as a container for heartbeat data and heartbeat type.
		 */
		private class HeartbeatWrap extends Event
		{
			private static final long serialVersionUID = 1L;

			HeartbeatWrap(Object[] data)
			{
				super(SrvProxy.this, HEARTBEAT_WRAP_TYPE, data);
			}
		}
	}
}
