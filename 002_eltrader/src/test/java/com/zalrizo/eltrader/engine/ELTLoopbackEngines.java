package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.xml.XMLData;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Sets up a FIX server engine and a FIX client engine in one engine proxy (one process), the way
 * <code>ELTSystem.initialize()</code> and the engine manager do it, beginning behind their licence
 * checks: the licence checks themselves (the host limit in <code>ELTAssistantForEngineProxies</code>,
 * the checks at the end of <code>ELTSystem.initialize()</code> and the evaluation mode check in
 * <code>ELTServer</code>'s accept loop) are not run. The engine manager's configuration part is the
 * real <code>ELTConfigManager</code>; the proxy is activated through <code>ELTEngineProxyController</code>
 * as the manager's assistant does after registering a licensed host. Client sockets of the server
 * engine are accepted here on 127.0.0.1 (ephemeral port) and handed to an
 * <code>ELTServerDispatcher</code> as <code>ELTServer.run</code> does (the server engine's own accept
 * thread listens on an ephemeral port that nothing connects to). Unless <code>start(true)</code>
 * configures the SQL message log, no MessageLogFacility is configured, so the dispatchers keep
 * their messages and sequence numbers in the in-memory <code>ELTMessageLogSubstitute</code>.
 */
final class ELTLoopbackEngines
{
	static final ELTConnectionName SERVER_CONNECTION = new ELTConnectionName("SERVER_CLIENT1");
	static final ELTConnectionName CLIENT_CONNECTION = new ELTConnectionName("CLIENT1");

	private static ServerSocket acceptor;
	private static ELTServer server;
	private static XMLData proxyInfo;

	private ELTLoopbackEngines()
	{
	}

	static synchronized void start() throws Throwable
	{
		start(false);
	}

	/**
	 * With <code>sqlMessageLog</code>, CLIENT1 and SERVER_CLIENT1 keep their messages in a
	 * MessageLogFacility on the PostgreSQL database zalrizo on 127.0.0.1, in the tables
	 * LoopClient1MessageLog and LoopServer1MessageLog.
	 */
	static synchronized void start(boolean sqlMessageLog) throws Throwable
	{
		// A second call returns at once with the engines from the first call, so its sqlMessageLog
		// argument has no effect.
		if (acceptor != null)
		{
			return;
		}
		String metaData = ELTEngineUtilTest.writeFixMetaData(false);

		// Port 0 gives an ephemeral port on the loopback interface. The acceptor must be bound
		// before the manager configuration is built, because the client connections' ServerList
		// takes this port.
		acceptor = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		int port = acceptor.getLocalPort();

		XMLData bootstrap = XMLData.valueOf("<?xml version=\"1.0\"?>\n<Bootstrap><LoopbackEngine>"
			+ "<ELTSystem logFacilityName=\"engine\" fixMetaDataResource=\"" + metaData + "\" defaultProtocolVersion=\"FIX.4.2\">"
			+ "<Engine><EngineProxy name=\"LoopProxy\"/></Engine></ELTSystem>"
			+ (sqlMessageLog ? "<DatabaseList><Database alias=\"msglog\" driver=\"org.postgresql.Driver\" url=\"jdbc:postgresql://127.0.0.1:5432/zalrizo\" user=\"zalrizo\" password=\"zalrizo\"/></DatabaseList>" : "")
			+ "</LoopbackEngine></Bootstrap>");
		// Only SERVER_CLIENT1 and CLIENT1 get a MessageLogFacility element, and only with
		// sqlMessageLog. Every other connection has none in either mode. CLIENT2 reconnects by
		// itself after 200 ms. QUEUE gets useSendingQueue by a text replace, which works because "
		// heartbeatInterval" occurs exactly once in rawConnection's output.
		XMLData managerConfig = XMLData.valueOf("<?xml version=\"1.0\"?>\n<EngineManager name=\"LoopEngineManager\">"
			+ "<EngineProxyList><EngineProxy name=\"LoopProxy\"><LocalEngineList><Engine name=\"FIXServer\"/><Engine name=\"FIXClient\"/></LocalEngineList></EngineProxy></EngineProxyList>"
			+ "<Defaults><Connection connectionMode=\"client\"/><Connection connectionMode=\"server\"/></Defaults>"
			+ "<EngineList>"
			+ "<Engine name=\"FIXServer\" connectionMode=\"server\" serverAddress=\"127.0.0.1\" serverPort=\"0\" protocolVersion=\"FIX.4.2\"/>"
			+ "<Engine name=\"FIXClient\" connectionMode=\"client\" protocolVersion=\"FIX.4.2\"/>"
			+ "</EngineList><ConnectionList>"
			+ "<Connection name=\"SERVER_CLIENT1\" id=\"SERVER_CLIENT1\" engineName=\"FIXServer\" connectionMode=\"server\" protocolVersion=\"FIX.4.2\""
			+ " companyId=\"SERVER\" counterCompanyId=\"CLIENT1\" heartbeatInterval=\"30000\" releasePendingMessagesDelay=\"100\"><ClientList><Client ipAddress=\"127.0.0.1\" port=\"*\"/></ClientList>"
			+ messageLog(sqlMessageLog, "LoopServer1") + "</Connection>"
			+ "<Connection name=\"CLIENT1\" id=\"CLIENT1\" engineName=\"FIXClient\" connectionMode=\"client\" protocolVersion=\"FIX.4.2\""
			+ " companyId=\"CLIENT1\" counterCompanyId=\"SERVER\" heartbeatInterval=\"30000\">" + messageLog(sqlMessageLog, "LoopClient1") + "<ServerList><Server address=\"127.0.0.1\" port=\"" + port + "\"/></ServerList></Connection>"
			+ "<Connection name=\"SERVER_CLIENT2\" id=\"SERVER_CLIENT2\" engineName=\"FIXServer\" connectionMode=\"server\" protocolVersion=\"FIX.4.2\""
			+ " companyId=\"SERVER\" counterCompanyId=\"CLIENT2\" heartbeatInterval=\"30000\" releasePendingMessagesDelay=\"100\"><ClientList><Client ipAddress=\"127.0.0.1\" port=\"*\"/></ClientList></Connection>"
			+ "<Connection name=\"CLIENT2\" id=\"CLIENT2\" engineName=\"FIXClient\" connectionMode=\"client\" protocolVersion=\"FIX.4.2\""
			+ " companyId=\"CLIENT2\" counterCompanyId=\"SERVER\" heartbeatInterval=\"30000\" autoReconnect=\"true\" autoReconnectDelay=\"200\">"
			+ "<ServerList><Server address=\"127.0.0.1\" port=\"" + port + "\"/></ServerList></Connection>"
			+ rawConnection("GAP") + rawConnection("DUP") + rawConnection("HB") + rawConnection("BAD") + rawConnection("FILL")
			+ rawConnection("QUEUE").replace(" heartbeatInterval", " useSendingQueue=\"true\" heartbeatInterval")
			+ "</ConnectionList></EngineManager>");

		// ELTSystem.initialize(): log facility, configurator, metadata, engine manager, engine proxy.
		GlobalSystem.initialize(bootstrap, "LoopbackEngine", null);
		// The part is read back from GlobalSystem under the type "LoopbackEngine" given to
		// initialize, not from the local bootstrap variable.
		XMLData systemConfig = GlobalSystem.getBootstrapConfigData().getDocumentPart("ELTSystem", false);
		ELTSystem.setLogFacility(com.zalrizo.util.log.LogFacilityManager.getLogFacility(systemConfig.getAttributeStringValue("logFacilityName", null)));
		Configurator configurator = new Configurator(GlobalSystem.getConfigProperties());
		ELTEngineEventServiceUtil.initialize();

		// ELTEngineManager.prepareConfigData:
		managerConfig = ELTConfigManager.includeExternalLinks(managerConfig);
		// These steps run in the order ELTEngineManager.prepareConfigData uses. The consistency
		// check comes last, on the combined document with substituted attributes.
		ELTConfigManager.combineCustomParamsWithConnections(managerConfig);
		ELTConfigManager.substituteEnvVarsInConnectionAttributes(managerConfig);
		ELTConfigManager.buildAssociatedConnectionLists(managerConfig);
		ELTConfigManager.checkConfigurationConsistency(managerConfig);
		// setProperties receives the fully prepared document, which is also the document the event
		// broker reads its EngineProxyList from.
		final ELTConfigManager configManager = new ELTConfigManager();
		configManager.setProperties(UserTicket.getSystemTicket(), managerConfig);
		final ELTFilteredSubscriptionManager subscriptions = new ELTFilteredSubscriptionManager();
		// The engine manager is a dynamic proxy. Registration is recorded, and unregistering does
		// nothing. Filtered subscriptions are answered from a local manager, and authenticate
		// always returns 0. Every other method is looked up on ELTConfigManager by name and
		// parameter types and called on configManager.
		IELTEngineManager engineManager = (IELTEngineManager) Proxy.newProxyInstance(ELTLoopbackEngines.class.getClassLoader(),
			new Class[] {IELTEngineManager.class}, new InvocationHandler()
			{
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
				{
					String name = method.getName();
					if (name.equals("registerComponent"))
					{
						// activate and restart build their ELTEngineProxyConfig from this value.
						// It stays null until registerComponent has been called.
						proxyInfo = (XMLData) args[3];
						return null;
					}
					if (name.equals("unregisterComponent"))
					{
						return null;
					}
					if (name.equals("getFilteredSubscription"))
					{
						return subscriptions.getSubscription((ELTConnectionName) args[0], (com.zalrizo.eltrader.message.filter.IELTMessageFilter) args[1]);
					}
					if (name.equals("getAllFilteredSubscriptions"))
					{
						return subscriptions.getAllSubscription((ELTConnectionName) args[0]);
					}
					if (name.equals("authenticate"))
					{
						return Integer.valueOf(0);
					}
					try
					{
						return ELTConfigManager.class.getMethod(name, method.getParameterTypes()).invoke(configManager, args);
					}
					catch (NoSuchMethodException e)
					{
						// A manager method that ELTConfigManager does not have fails loudly by
						// name instead of returning null.
						throw new UnsupportedOperationException(name);
					}
					catch (InvocationTargetException e)
					{
						// The config manager's own exception is rethrown, so callers see it
						// without the reflection wrapper.
						throw e.getCause();
					}
				}
			});
		// The manager is set before the event broker and ELTSystem.initialize, following the order
		// described above.
		ELTSystem.setEngineManager(engineManager);
		ELTSystem.initializeEventBroker(systemConfig, "LoopEngineManager", managerConfig.getDocumentPart("EngineProxyList"));
		GlobalSystem.completeJMSInitialization();
		ELTSystem.initMetadata();
		ELTSystem.initialize(configurator, XMLData.EMPTY_DOCUMENT, true);
		ELTSystem.protocol().setDefaultVersion("FIX.4.2");
		ELTEngineProxy.initialize(systemConfig.getDocumentPart("Engine").getDocumentPart("EngineProxy"));

		// The engine manager's assistant activates a registered proxy this way.
		new ELTEngineProxyController(ELTSystem.getTopicConnection()).activate(new ELTEngineProxyConfig(proxyInfo), "<Activation/>");

		// This cast holds only while the server connection's engine runs in this process. The
		// accept thread below hands its sockets to this server.
		server = (ELTServer) ((ELTInprocessEngineAdapter) ELTSystem.getEngineProxy().getEngineAdapter(SERVER_CONNECTION)).getPeer();
		// The loop accepts each client socket on the loopback acceptor and gives it its own
		// ELTServerDispatcher, in place of the server engine's accept loop.
		Thread accepting = new Thread("loopback acceptor")
		{
			public void run()
			{
				try
				{
					while (true)
					{
						// accept throws once stop closes the acceptor, and that exception is what
						// ends the loop.
						Socket socket = acceptor.accept();
						new ELTServerDispatcher(server, socket);
					}
				}
				catch (Exception e)
				{
					// The acceptor was closed.
				}
			}
		};
		// The thread is a daemon, so it never keeps the JVM alive if stop is not called.
		accepting.setDaemon(true);
		accepting.start();
	}

	/**
	 * Stops the acceptor and uninitializes the process (GlobalSystem runs the engine proxy's
	 * uninitializer), so that other test classes in the same JVM start from a clean GlobalSystem.
	 */
	static synchronized void stop() throws java.io.IOException
	{
		// When start never ran, stop does nothing.
		if (acceptor != null)
		{
			acceptor.close();
			GlobalSystem.uninitialize();
		}
	}

	/**
	 * Stops the engines and starts them again, as the engine manager does through the proxy's
	 * controller.
	 */
	static void restart() throws Throwable
	{
		// This uses the proxy description recorded at registration, so start must have run first.
		ELTEngineProxyController controller = new ELTEngineProxyController(ELTSystem.getTopicConnection());
		controller.deactivate(new ELTEngineProxyConfig(proxyInfo));
		controller.activate(new ELTEngineProxyConfig(proxyInfo), "<Activation/>");
	}

	/**
	 * Client connections and raw socket tests connect to this port.
	 */
	static int serverPort()
	{
		return acceptor.getLocalPort();
	}

	static boolean serverLinkActive()
	{
		return serverDispatcher(SERVER_CONNECTION).isLinkActive();
	}

	static ELTDispatcher serverDispatcher(ELTConnectionName connection)
	{
		return (ELTDispatcher) server.getDispatcher(connection);
	}

	static ELTEngineProxy engine()
	{
		return ELTSystem.getEngineProxy();
	}

	private static String messageLog(boolean sql, String tablePrefix)
	{
		// All three table prefixes are the same, so incoming, outgoing and pending tables share
		// one prefix.
		return sql ? "<MessageLogFacility databaseAlias=\"msglog\" incomingTableNamePrefix=\"" + tablePrefix + "\" outgoingTableNamePrefix=\"" + tablePrefix
			+ "\" pendingTableNamePrefix=\"" + tablePrefix + "\"/>" : "";
	}

	/**
	 * A server connection for a counterparty that a test drives over a plain socket (SenderCompID
	 * = the name), with short timings.
	 */
	private static String rawConnection(String name)
	{
		// counterCompanyId is the name, so a test's logon on this connection must carry the name
		// as SenderCompID. The 500 ms transmission time keeps timing tests short.
		return "<Connection name=\"SERVER_" + name + "\" id=\"SERVER_" + name + "\" engineName=\"FIXServer\" connectionMode=\"server\" protocolVersion=\"FIX.4.2\""
			+ " companyId=\"SERVER\" counterCompanyId=\"" + name + "\" heartbeatInterval=\"30000\" reasonableTransmissionTime=\"500\" releasePendingMessagesDelay=\"100\">"
			+ "<ClientList><Client ipAddress=\"127.0.0.1\" port=\"*\"/></ClientList></Connection>";
	}
}
