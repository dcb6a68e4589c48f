/*
 * Routes messages that arrive on this process's local engine connections to other connections, and
 * sends rejects back to the sender when routing fails. One instance, built by initialize, first
 * checks that the local connections meet gateway prerequisites. It then sets up an optional
 * many-to-one gateway controller, a connection name provider and a routing info persister, replays
 * the latest logged message of each local connection, and subscribes to app, admin and
 * connection-state events. Live messages go from onEvent through processMessage into handlers by
 * message kind, which pick destinations, rebuild the message with getMessageForRouting and send it
 * with sendMessageToConnection. Replayed messages take the same path with the database flag set,
 * and the message logs are checked so that nothing is sent twice.
 */
package com.zalrizo.eltrader.engine.router;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTConnectionUnavailableException;
import com.zalrizo.eltrader.engine.ELTConnectionUnknownException;
import com.zalrizo.eltrader.engine.ELTEngineDefs;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.ELTInvalidConfigPropertiesException;
import com.zalrizo.eltrader.engine.ELTLogFacilityUtil;
import com.zalrizo.eltrader.engine.ELTNotConnectedException;
import com.zalrizo.eltrader.engine.IELTMessageLogFacility;
import com.zalrizo.eltrader.engine.esevent.ELTConnectionStateEvent;
import com.zalrizo.eltrader.engine.esevent.ELTMessageEvent;
import com.zalrizo.eltrader.engine.util.ELTConnectionUpDownTrigger;
import com.zalrizo.eltrader.message.ELTAdminMessage;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTInvalidMessageException;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedProtocolVersion;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedProtocolVersionRegistry;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTMessageCache;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The routing mechanism is used to route a message from one connection to
 * another. This is achieved by subscribing to <code>ELTConnectionStateEvent</code>
 * and <code>ELTMessageEvent</code> events produced by the engine.
 *
 * <p>
 * The class uses IELTConnectionNameProvider to determine the destination connection for the particular message.
 */
public class ELTEngineRouter implements IEventListener<Object> {
	/**
	 * Falls back to "\n" when the system property is absent; used only to separate the lines of
	 * the prerequisite report.
	 */
	private static final String lineSeparator = System.getProperty(
			"line.separator", "\n"); //$NON-NLS-1$
	/**
	 * Name of the config part read by createConnectionNameProvider; its implementationClass
	 * attribute selects the provider class.
	 */
	private static final String connectionNameProviderTag = "ConnectionNameProvider"; //$NON-NLS-1$
	/**
	 * Name of the config part read by createRoutingInfoPersister, handled the same way as the
	 * connection name provider part.
	 */
	private static final String routingInfoPersisterTag = "RoutingInfoPersister"; //$NON-NLS-1$

	/**
	 * Set once by initialize; getInstance returns null until then.
	 */
	private static ELTEngineRouter instance;

	/**
	 * Either the gateway controller itself or a provider built from config; asked for the
	 * destination of every routed message.
	 */
	private final IELTConnectionNameProvider connectionNameProvider;
	/**
	 * Null unless gatewayPrimaryConnection is configured and names an existing local connection.
	 */
	private final ELTManyToOneGatewayController manyToOneGatewayController;
	/**
	 * Stores and reads the originating connection name and related routing data inside messages,
	 * so that reports can find their way back to where the request came from.
	 */
	private final IELTEngineRoutingInfoPersister routingInfoPersister;

	/**
	 * Each thread lazily gets its own map from local connection name to message cache, so
	 * getMessageForRouting never shares a cache between threads. A name that is not a local
	 * connection has no entry, and the lookup returns null.
	 */
	private final ThreadLocal<Map<String, ELTMessageCache>> messageCaches = new ThreadLocal<Map<String, ELTMessageCache>>(){
		@Override
		protected Map<String, ELTMessageCache> initialValue() {
			// The map is filled when a thread first calls get(), using the local connection list
			// as it stands at that moment.
			Map<String, ELTMessageCache> cacheMap = new HashMap<String, ELTMessageCache>();
			ELTConnectionName[] localConnectionNames = getLocalConnectionNames();
			for (ELTConnectionName localConnectionName : localConnectionNames) {
				cacheMap.put(localConnectionName.getName(), ELTMessageCache.createCache());
			}
			return cacheMap;
		}
	};
	/**
	 * Storage for connection state listeners for all the engines.
	 *
	 * key: connection name, value: UpDownTriggerForRecovery
	 */
	private final Map<ELTConnectionName, UpDownTriggerForRecovery> recoveryTriggers = new HashMap<ELTConnectionName, UpDownTriggerForRecovery>();

	/**
	 * Returns the instance of ELTEngineRouter.
	 *
	 * @return single instance of ELTEngineRouter.
	 */
	public static ELTEngineRouter getInstance() {
		// Callers must run initialize first; the field is never reset.
		return instance;
	}

	/**
	 * Creates instance of ELTEngineRouter based on the given XMLData configuration.
	 *
	 * @param config XMLData configuration
	 */
	public static void initialize(XMLData config) {
		// A second call throws instead of replacing the running router, because its constructor
		// has already subscribed to engine events.
		if (instance == null) {
			instance = new ELTEngineRouter(config);
		} else {
			throw new IllegalStateException("Already initialized"); //$NON-NLS-1$
		}
	}

	/**
	 * Package-level access point to the calling thread's cache for one connection name.
	 */
	final ELTMessageCache getMessageCache(String connectionName) {
		return messageCaches.get().get(connectionName);
	}

	/**
	 * Private constructor
	 *
	 * @param config XMLData configuration.
	 */
	@SuppressWarnings("nls")
	private ELTEngineRouter(XMLData config) {
		// Runs before anything else, so a prerequisite failure throws IllegalStateException before
		// any listener is started or any message is replayed.
		verifyGatewayPrerequisites();

		ELTConnectionName[] localConnNames = getLocalConnectionNames();

		// The controller must be assigned before createConnectionNameProvider runs, because that
		// method reads this field to decide whether the controller becomes the provider.
		manyToOneGatewayController = createManyToOneGatewayController(config.getAttributeStringValue("gatewayPrimaryConnection", null), localConnNames);
		connectionNameProvider = createConnectionNameProvider(config);
		routingInfoPersister = createRoutingInfoPersister(config);

		// Recovery replays logged messages before this listener is subscribed, so the replayed
		// messages are processed with isMessageFromDatabase true ahead of any live event delivered
		// to onEvent.
		recoverAllLocalConnections();
		// Also fills recoveryTriggers; connection-state events for names without a trigger are
		// ignored by onEvent.
		subscribeToEvents(localConnNames);
	}

	protected IELTConnectionNameProvider createConnectionNameProvider(XMLData config) {
		IELTConnectionNameProvider connectionNameProvider = null;
		XMLData connectionNameProviderConfig = config.getDocumentPart(connectionNameProviderTag);

		// The gateway controller takes precedence: it becomes the provider even when the config
		// part also names an implementationClass, and it is initialized with that part, which may
		// be null.
		if (manyToOneGatewayController != null) {
			connectionNameProvider = manyToOneGatewayController;
			connectionNameProvider.initialize(connectionNameProviderConfig);
		} else if (connectionNameProviderConfig != null) {
			String className = connectionNameProviderConfig.getAttributeStringValue("implementationClass"); //$NON-NLS-1$
			if (className != null) {
				Object o = UtilityFunctions.instantiateObject(className);
				// A class that cannot be cast to the provider interface leaves the provider null,
				// which leads to the exception below, as does a missing implementationClass
				// attribute.
				if (o instanceof IELTConnectionNameProvider) {
					connectionNameProvider = (IELTConnectionNameProvider)o;
					connectionNameProvider.initialize(connectionNameProviderConfig);
				}
			}
			if (connectionNameProvider == null) {
				throw new IllegalArgumentException("Wrong configuration data for connection name provider: " + connectionNameProviderConfig.stringValue(false)); //$NON-NLS-1$
			}
		} else {
			// With no config part and no gateway, routing falls back to the default provider.
			connectionNameProvider = new ELTDefaultConnectionNameProvider();
		}
		return connectionNameProvider;
	}

	protected IELTEngineRoutingInfoPersister createRoutingInfoPersister(XMLData config) {
		IELTEngineRoutingInfoPersister routingInfoPersister = null;
		XMLData routingInfoPersisterConfig = config.getDocumentPart(routingInfoPersisterTag);

		// Same pattern as the provider: a present but unusable config part is an error, and an
		// absent one selects the default persister.
		if (routingInfoPersisterConfig != null) {
			String className = routingInfoPersisterConfig.getAttributeStringValue("implementationClass"); //$NON-NLS-1$
			if (className != null) {
				Object o = UtilityFunctions.instantiateObject(className);
				if (o instanceof IELTEngineRoutingInfoPersister) {
					routingInfoPersister = (IELTEngineRoutingInfoPersister)o;
					routingInfoPersister.initialize(routingInfoPersisterConfig);
				}
			}
			if (routingInfoPersister == null) {
				throw new IllegalArgumentException("Wrong configuration data for routing info persister: " + routingInfoPersisterConfig.stringValue(false)); //$NON-NLS-1$
			}
		} else {
			routingInfoPersister = new ELTDefaultEngineRoutingInfoPersister();
		}
		return routingInfoPersister;
	}

	/**
	 * Returns null, logging an error, when no primary is configured, the primary is not a known
	 * connection, or it is not local; construction then continues with the configured provider
	 * instead.
	 */
	protected ELTManyToOneGatewayController createManyToOneGatewayController(String gatewayPrimaryConnection, ELTConnectionName[] localConnNames) {
		ELTManyToOneGatewayController manyToOneGatewayController = null;

		if (gatewayPrimaryConnection != null) {
			ELTConnectionName primaryConnection = new ELTConnectionName(gatewayPrimaryConnection);
			if (UtilityFunctions.indexOfInArray(primaryConnection, getConnectionNames()) < 0) {
				ELTSystem.getLogFacility().error()
					.write("Unable to create ManyToOneGatewayController: connection '" + primaryConnection + "' specified as primary does not exist"); //$NON-NLS-1$
			} else if (ELTEngineUtil.getConnectionType(primaryConnection) != 0) {
				ELTSystem.getLogFacility().error()
					.write("Unable to create ManyToOneGatewayController: primary connection '" + primaryConnection + "' should be local for this process"); //$NON-NLS-1$
			} else {
				// Every other local connection becomes a secondary; for example, locals A, B and C
				// with primary B give secondaries A and C.
				ELTConnectionName[] secondaryConnections = UtilityFunctions.excludeFromArray(localConnNames, new ELTConnectionName[]{primaryConnection});
				manyToOneGatewayController = new ELTManyToOneGatewayController(primaryConnection, secondaryConnections);
				// Listening starts here, before the router has finished building its other
				// collaborators.
				manyToOneGatewayController.startListening();
			}
		}
		return manyToOneGatewayController;
	}

	@SuppressWarnings("nls")
	private void verifyGatewayPrerequisites() {
		ELTConnectionName[] localConnNames = getLocalConnectionNames();
		StringBuilder sb = new StringBuilder();

		//Check whether the sending queue is turned off for all local connections
		for (ELTConnectionName localConnName : localConnNames) {
			// Any local connection with the sending queue on is reported as a violation.
			if (ELTEngineUtil.getUseSendingQueue(localConnName)) {
				sb.append("Connection ").append(localConnName).append(" should have sending queue turned off.").append(lineSeparator);
			}
		}

		//Collect the distinct protocol versions used by local connections
		Map<String, String> uniqueProtocolVersions = new HashMap<String, String>();
		for (ELTConnectionName localConnName : localConnNames) {
			String protocolVersion = ELTEngineUtil.getProtocolVersion(localConnName);
			// The map acts as a set of distinct version strings; two connections on the same
			// version yield one entry and need no comparison.
			uniqueProtocolVersions.put(protocolVersion, protocolVersion);
		}

		//Check compatibility between all the protocol versions
		String[] versions = uniqueProtocolVersions.keySet().toArray(new String[uniqueProtocolVersions.size()]);
		// Compares each unordered pair once; for versions A, B and C the pairs are (A,B), (A,C)
		// and (B,C). A single version produces no pairs.
		for (int i = 0, length = versions.length - 1; i < length; i++) {
			String version = versions[i];
			ELTIndexedProtocolVersion v1 = ELTIndexedProtocolVersionRegistry.getInstance().getProtocolVersion(version);
			for (int j = i + 1, length2 = versions.length; j < length2; j++) {
				String anotherVersion = versions[j];
				ELTIndexedProtocolVersion v2 = ELTIndexedProtocolVersionRegistry.getInstance().getProtocolVersion(anotherVersion);
				ELTSystem.getLogFacility().info().write(2, "Comparing " + version + " and " + anotherVersion + " ..."); //$NON-NLS-1$
				long startTime = System.currentTimeMillis();
				// compareStructure receives the shared builder; anything it appends counts as a
				// failure in the length check below.
				v1.compareStructure(v2, sb);
				long endTime = System.currentTimeMillis();
				// Elapsed time is reported in whole seconds after integer division, so a
				// comparison that takes 1999 ms is logged as 1sec.
				ELTSystem.getLogFacility().info().write(2, "Comparing " + version + " and " + anotherVersion + " took " + ((endTime - startTime) / 1000L) + "sec."); //$NON-NLS-1$
			}
		}
		if (sb.length() > 0) {
			ELTSystem.getLogFacility().error().write(new Object[]{"Gateway prerequisites were not met.", sb.toString()}); //$NON-NLS-1$
			// Thrown with no message; the details were already written to the error log on the
			// line above.
			throw new IllegalStateException();
		}
	}

	/**
	 * Processes events received from the engine process.
	 *
	 * @param event Event received from the engine process.
	 */
	@Override
	public void onEvent(Object event) {
		// Message events are always routed as live traffic (database flag false); replay only
		// happens through recoverConnection.
		if (event instanceof ELTMessageEvent) {
			processMessage(((ELTMessageEvent) event).getBaseMessage(), false);
		} else if (event instanceof ELTConnectionStateEvent) {
			ELTConnectionStateEvent connStateEvent = (ELTConnectionStateEvent) event;
			// Only local connections registered in subscribeToEvents have triggers; state events
			// for any other connection are dropped.
			UpDownTriggerForRecovery recoveryTrigger = recoveryTriggers.get(connStateEvent.getConnectionName());
			if (recoveryTrigger != null) {
				recoveryTrigger.processNewStateEvent(connStateEvent);
			}
		}
	}

	/**
	 * Processes application and admin messages received from the engine process.
	 *
	 * @param baseMessage Message received from the engine process.
	 * @param isMessageFromDatabase Flag indicating whether the message was loaded from database.
	 */
	protected void processMessage(ELTMessage baseMessage, boolean isMessageFromDatabase) {
		// messages carrying internal field 16584 are not routed
		if (baseMessage != null && baseMessage.getFieldValueIfSet(16584) != null) {
			return;
		}

		// A null message, or one that is neither admin nor app, falls through both branches and is
		// silently ignored.
		if (baseMessage instanceof ELTAdminMessage) {
			processAdminMessage((ELTAdminMessage)baseMessage, isMessageFromDatabase);
		} else if (baseMessage instanceof ELTAppMessage) {
			processAppMessage((ELTAppMessage)baseMessage, isMessageFromDatabase);
		}
	}

	/**
	 * Processes admin message.
	 *
	 * @param message Admin message received from the engine process.
	 * @param isMessageFromDatabase Flag indicating whether the message was loaded from database.
	 */
	protected void processAdminMessage(ELTAdminMessage message, boolean isMessageFromDatabase) {
		// Only admin messages received from the counterparty are considered, and among those only
		// rejects are handled.
		if(message != null && ELTUtilityFunctions.isMessageFromCounterParty(message)) {
			String msgType = message.msgType();

			if (ELT.MSGTYPE_REJECT.equals(msgType)) {
				processRejectMessage(message, isMessageFromDatabase);
			}
		}
	}

	/**
	 * Processes reject message (from exchange or broker).
	 *
	 * @param rejectMessage Reject message received from the engine process.
	 * @param isMessageFromDatabase Flag indicating whether the message was loaded from database.
	 */
	@SuppressWarnings("nls")
	protected void processRejectMessage(ELTMessage rejectMessage, boolean isMessageFromDatabase) {
		// When this field, read as refSeqNumObj, is set, the reject refers to an earlier message
		// by sequence number on the same connection.
		ELTValue refSeqNumObj = rejectMessage.getFieldValueIfSet(45);

		if (refSeqNumObj != null) {
			String originalMessageConnName = rejectMessage.connectionName();
			int originalMessageSeqNum = refSeqNumObj.integerValue();

			// The referenced message is looked up in the reject's own connection log; a null
			// result covers lookup errors, an admin message at that sequence number, or no message
			// found.
			ELTAppMessage originalMessage = retrieveMessageBySeqNum(originalMessageConnName, originalMessageSeqNum);
			if (originalMessage != null) {
				if (ELTAppMessage.isOrder(originalMessage)
						|| ELTAppMessage.isOrderStatusRequest(originalMessage)
						|| ELTAppMessage.isOrderMultileg(originalMessage)
						|| ELTAppMessage.isExecutionReport(originalMessage)
						|| ELTAppMessage.isCancelOrderReject(originalMessage)) {

					// Field 16578 is the originating connection name that getMessageForRouting
					// wrote when the message was routed here; without it there is nowhere to send
					// the reject.
					if (originalMessage.isFieldSet(16578)) {
						String rejectText = rejectMessage.getFieldValue(58).stringValue();
						// A text "T" on a reject of type "M" becomes "T (routed from MsgType=M)";
						// an empty or null text becomes "Routed from MsgType=M".
						if (rejectText == null || rejectText.length() == 0) {
							rejectText = "Routed from MsgType=" + rejectMessage.msgType(); //$NON-NLS-1$
						} else {
							rejectText = rejectText + " (routed from MsgType=" + rejectMessage.msgType() + ")"; //$NON-NLS-1$
						}
						// The stored routing data is cleared before the reject is built from the
						// original's fields.
						routingInfoPersister.removeStoredInfoFromMessage(originalMessage);
						sendRejectBack(originalMessage, rejectText, isMessageFromDatabase);
					} else {
						ELTSystem.getLogFacility().error().write("Unable to route reject message (MsgType=" + rejectMessage.msgType() //$NON-NLS-1$
								+ ") for '" + originalMessage.msgType() + "' due to unknown originating connection name."); //$NON-NLS-1$
					}
				} else {
					ELTSystem.getLogFacility().error().write("Unable to route session to app level reject for '" + originalMessage.msgType() + "'."); //$NON-NLS-1$
				}
			} else {
				ELTSystem.getLogFacility().error().write("Corresponding message with SeqNum=" + refSeqNumObj.integerValue() //$NON-NLS-1$
						+ " for reject message (MsgType=" + rejectMessage.msgType() + ") is not found."); //$NON-NLS-1$
			}
		} else if (rejectMessage instanceof ELTAppMessage && ELTAppMessage.isBusinessMessageReject((ELTAppMessage)rejectMessage)) {
			// A business message reject with no reference sequence number is routed like any
			// non-order message, through the provider's destination list.
			processNonOrderFlowMessage((ELTAppMessage)rejectMessage, isMessageFromDatabase);
		} else {
			ELTSystem.getLogFacility().error().write("Unable to route reject message (MsgType=" + rejectMessage.msgType() + "), RefSeqNum is not set."); //$NON-NLS-1$
		}
	}


	/**
	 * Processes application messages.
	 *
	 * @param message Application message received from the engine process.
	 * @param isMessageFromDatabase Flag indicating whether the message was loaded from database.
	 */
	protected void processAppMessage(ELTAppMessage message, boolean isMessageFromDatabase) {
		if (message != null && ELTUtilityFunctions.isMessageFromCounterParty(message)) {
			// Dispatch by message kind: requests go to the provider's order destination, reports
			// go back to the stored origin, and anything unmatched is fanned out as
			// non-order-flow.
			if (ELTAppMessage.isOrder(message) || ELTAppMessage.isOrderStatusRequest(message) || ELTAppMessage.isOrderMultileg(message)) {
				processOrderRequestMessage(message, isMessageFromDatabase);
			} else if (ELTAppMessage.isExecutionReport(message) || ELTAppMessage.isCancelOrderReject(message)) {
				processOrderReportMessage(message, isMessageFromDatabase);
			} else if (ELTAppMessage.isDK(message)) {
				processDKMessage(message, isMessageFromDatabase);
			} else if (ELTAppMessage.isBusinessMessageReject(message)) {
				processRejectMessage(message, isMessageFromDatabase);
			} else {
				processNonOrderFlowMessage(message, isMessageFromDatabase);
			}
		}
	}

	/**
	 * In replay, a request that was never delivered is rejected rather than resent, and one that
	 * was delivered needs no action. Live requests are routed, and any failure is turned into a
	 * reject back to the sender.
	 */
	protected void processOrderRequestMessage(ELTAppMessage message, boolean isMessageFromDatabase) {
		String errorMessage = null;
		// Get Destination
		ELTConnectionName destinationConnectionName = connectionNameProvider.getDestinationForOrderMessage(message);

		// Field 16572 is filled before any destination check, using origClOrdID when the boolean
		// field 16573 is true and clOrdID otherwise.
		message.setFieldValue(16572, message.getFieldValue(16573).booleanValue() ?
				message.origClOrdID()  : message.clOrdID());

		if (destinationConnectionName != null) {
			if (isMessageFromDatabase) {
				// The replay check compares logged ids only, so a request whose send was logged
				// counts as delivered and is left alone.
				if (!wasMessageAlreadySent(destinationConnectionName, message)) {
					sendRejectBack(message, "Too late to deliver request.", isMessageFromDatabase); //$NON-NLS-1$
				}
			} else {
				String originalMessageConnName = message.connectionName();

				try {
					ELTMessage messageForRouting = getMessageForRouting(message);
					// The persister records both the origin and the destination in the outgoing
					// copy, so that later reports can be routed back by processOrderReportMessage.
					routingInfoPersister.storeConnectionNameInMessage(messageForRouting, new ELTConnectionName(originalMessageConnName), destinationConnectionName);
					sendMessageToConnection(destinationConnectionName, messageForRouting, false);
				} catch (Exception ex) {
					// Any exception from building, tagging or sending ends up here; the reject
					// sent back to the sender carries the exception's message text.
					errorMessage = "Error routing '" + message.msgType() + "' with " + "clOrdID = '" + message.clOrdID() + "' to '" + destinationConnectionName.getName() + "': " + ex.getMessage();//$NON-NLS-1$
					ELTSystem.getLogFacility().error().write(ex);
				}
			}
		} else {
			errorMessage = "Unable to determine outgoing destination for '" + message.msgType() + "' with clOrdID = '" + message.clOrdID() + "'.";//$NON-NLS-1$
		}
		if (errorMessage != null) {
			ELTSystem.getLogFacility().error().write(errorMessage);
			sendRejectBack(message, errorMessage, isMessageFromDatabase);
		}
	}


	/**
	 * Processes order report messages (execution reports, cancel order reject messages).
	 *
	 * @param message Order report message received from the engine process.
	 * @param isMessageFromDatabase Flag indicating whether the message was loaded from database.
	 */
	protected void processOrderReportMessage(ELTAppMessage message, boolean isMessageFromDatabase) {
		// The origin comes from routing data that the persister wrote into the earlier request;
		// reports without it are treated as non-order-flow.
		ELTConnectionName originalMessageConnName = routingInfoPersister.getStoredConnectionNameFromMessage(message);
		if (originalMessageConnName != null) {
			// In replay, a report already found in the origin's or its own connection log is
			// skipped, so it is never delivered twice.
			if (isMessageFromDatabase && wasMessageAlreadySent(originalMessageConnName, message)) {
				return;
			}

			try {
				ELTMessage messageForRouting = getMessageForRouting(message);
				// Injected cancel requests have no requester on the origin side, so their reports
				// are adapted or dropped instead of being forwarded as they are.
				if (routingInfoPersister.isReportForInjectedCancelRequest(message)) {
					// This is the report on injected cancel request;
					if (ELTAppMessage.isCancelOrderReject(message)) {
						ELTSystem.getLogFacility().warning().write("Injected cancel request with clOrdID = '" //$NON-NLS-1$
								+ message.clOrdID() + "' is rejected by broker."); //$NON-NLS-1$
						// A broker reject of an injected cancel is posted to the origin as an
						// internal message rather than sent out on the wire.
						routingInfoPersister.removeStoredInfoFromMessage(messageForRouting);
						sendMessageToConnection(originalMessageConnName, messageForRouting, true);
						return;
					} else if (ELTAppMessage.isExecutionReport(message)) {
						if (ELTAppMessage.isOrderConfirmation(message)) {
							// Confirmations for injected cancels are not forwarded at all.
							return;
						}
						String originalOrderClOrdId = routingInfoPersister.getStoredOrigClOrdIdForInjectedCancelReport(message);
						if (originalOrderClOrdId == null) {
							ELTSystem.getLogFacility().error().write("Unable to route 'Canceled' report for injected cancel request, " //$NON-NLS-1$
									+ routingInfoPersister.getClass().getName() + " doesn't provide original ClOrdID for 'unsolicited cancel' report."); //$NON-NLS-1$
							return;
						}
						routingInfoPersister.removeStoredInfoFromMessage(messageForRouting);

						// The report is made to look like a cancel of the original order: field 11
						// takes the stored original ClOrdID and field 41 is removed.
						messageForRouting.setFieldValue(11, originalOrderClOrdId);
						messageForRouting.getFields().removeField(41);
					} else {
						ELTSystem.getLogFacility().error().write("Unable to process message: " + message); //$NON-NLS-1$
						return;
					}
				} else {
					// Remove stored meta data
					routingInfoPersister.removeStoredInfoFromMessage(messageForRouting);
				}
				sendMessageToConnection(originalMessageConnName, messageForRouting, false);
			} catch (Exception e) {
				ELTSystem.getLogFacility().error().write(e);
				// A failed report is turned into a reject that is built from the report itself and
				// sent back to its own connection.
				sendRejectBack(message, "Error routing '" + message.msgType() + "' to '" + originalMessageConnName.getName() + "': " + e.getMessage(), isMessageFromDatabase); //$NON-NLS-1$
			}
			// Returns after a routed report, so the non-order fallback below only runs when no
			// origin was stored.
			return;
		} else {
			processNonOrderFlowMessage(message, isMessageFromDatabase);
		}
	}

	/**
	 * DK messages use the order-destination lookup but, unlike requests, a failure is only logged
	 * and no reject is sent back.
	 */
	protected void processDKMessage(ELTAppMessage message, boolean isMessageFromDatabase) {
		ELTConnectionName destinationConnectionName = this.connectionNameProvider.getDestinationForOrderMessage(message);

		if (destinationConnectionName != null) {
			if (isMessageFromDatabase && wasMessageAlreadySent(destinationConnectionName, message)) {
				return;
			}
			try {
				ELTMessage messageForRouting = getMessageForRouting(message);
				// Stored routing data is stripped before the copy leaves for the destination.
				routingInfoPersister.removeStoredInfoFromMessage(messageForRouting);
				sendMessageToConnection(destinationConnectionName, messageForRouting, false);
			} catch (Exception e) {
				ELTSystem.getLogFacility().error().write(e);
			}
		} else {
			ELTSystem.getLogFacility().error().write("Unable to determine outgoing destination for '" + message.msgType() + "'."); //$NON-NLS-1$
		}
	}

	/**
	 * Processes other application messages that are not related to an orders flow.
	 *
	 * @param message Non order flow message received from the engine process.
	 * @param isMessageFromDatabase Flag indicating whether the message was loaded from database.
	 */
	protected void processNonOrderFlowMessage(ELTAppMessage message, boolean isMessageFromDatabase) {
		// Each destination is handled on its own: a replayed message is skipped only where it was
		// already sent, and one destination failing does not stop the others.
		ELTConnectionName[] destinationConnectionNames = this.connectionNameProvider.getDestinationsForNonOrderMessage(message);
		if (destinationConnectionNames != null && destinationConnectionNames.length > 0) {
			for (ELTConnectionName destinationConnectionName : destinationConnectionNames) {
				if (!isMessageFromDatabase
						|| !wasMessageAlreadySent(destinationConnectionName, message)) {
					try {
						// The routing copy is rebuilt for every destination, because
						// sendMessageToConnection may switch its metadata to that destination's
						// protocol version.
						ELTMessage messageForRouting = getMessageForRouting(message);
						sendMessageToConnection(destinationConnectionName, messageForRouting, false);
					} catch (Exception e) {
						ELTSystem.getLogFacility().error().write(e);
					}
				}
			}
		} else {
			String errorMessage = "Unable to determine outgoing destination for '" + message.msgType() + "'."; //$NON-NLS-1$
			ELTSystem.getLogFacility().error().write(errorMessage);

			// Only execution reports with no destination are rejected back to the sender; other
			// message types are just logged.
			if (ELTAppMessage.isExecutionReport(message)) {
				// Send back reject for the execution report
				sendRejectBack(message, errorMessage, isMessageFromDatabase);
			}
		}
	}

	@SuppressWarnings("nls")
	private void subscribeToEvents(ELTConnectionName[] localConnNames) {
		StringBuilder connNamesSB = new StringBuilder(50);
		for (ELTConnectionName name : localConnNames) {
			// Builds a comma-separated list; locals A and B give "A, B".
			connNamesSB.append(connNamesSB.length() > 0 ? ", " : "").append(name.getName());
			// Creating a trigger for each local connection here is what makes onEvent react to
			// that connection's state changes.
			recoveryTriggers.put(name, new UpDownTriggerForRecovery(name));
		}
		XMLData config = new XMLData();

		config.setAttributeValue("connectionNames", connNamesSB.toString());
		config.setAttributeValue("subscribeForAppMsgs", true);
		config.setAttributeValue("subscribeForAdminMsgs", true);
		config.setAttributeValue("subscribeForConnInfo", true);
		// Requests app messages, admin messages and connection info for the local connections
		// only.
		config.setAttributeValue("subscribeDirectly", true);
		try {
			ELTSystem.getEngineProxy().subscribe(GlobalSystem.getUserTicket(), this, config);
		} catch (ELTInvalidConfigPropertiesException e) {
			// An invalid subscription config is only logged; the router then receives no events,
			// though recovery has already run.
			ELTSystem.getLogFacility().error().write(e);
		}
	}

	private void recoverAllLocalConnections() {
		ELTConnectionName[] localConnNames = getLocalConnectionNames();
		for (ELTConnectionName name : localConnNames) {
			recoverConnection(name);
		}
	}

	@SuppressWarnings("unchecked")
	private void recoverConnection(ELTConnectionName connectionName) {
		try {
			IELTMessageLogFacility msgLogFacility = ELTLogFacilityUtil.getMessageLogFacility(connectionName);

			//Retrieve the ids of the last routed messages
			int lastRoutedOrderSeqNum;
			int lastRoutedProductsSeqNum;
			Vector messages;
			// Holds the facility's monitor across both id lookups and the read, so they act as one
			// step for any other code that synchronizes on the same object.
			synchronized(msgLogFacility) {
				lastRoutedOrderSeqNum = msgLogFacility.getLastRoutedMessageId(connectionName, ELTEngineDefs.INITIAL_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID);
				lastRoutedProductsSeqNum = msgLogFacility.getLastRoutedMessageId(connectionName, ELTEngineDefs.INITIAL_APP_MESSAGE_FROM_COUNTER_PARTY_ID);
				messages = msgLogFacility.readMessages(connectionName, 1,
						new int[]{lastRoutedOrderSeqNum, lastRoutedProductsSeqNum}, ELTEngineUtil.getProtocolVersion(connectionName));
			}
			ELTEngineUtil.preprocessMessagesFromDB(connectionName, messages);
			if (messages != null && messages.size() > 0) {
				// Index 0 is taken as the last routed admin-side message and index 1, when
				// present, as the app-side one, matching the order of the ids passed to
				// readMessages.
				ELTMessage latestBaseMessage = (ELTMessage)messages.get(0);
				ELTMessage latestAppMessage = (messages.size() > 1) ? (ELTMessage)messages.get(1) : null;

				ELTMessage message = chooseLatestMessage(latestBaseMessage, latestAppMessage);
				// Goes through processMessage so the replayed message is handled exactly like a
				// live one, except for the duplicate checks.
				processMessage(message, true);
			}
		} catch (Exception ex) {
			ELTSystem.getLogFacility().error().write(ex);
		}
	}

	@SuppressWarnings("nls")
	private void sendRejectBack(ELTAppMessage originalMessage, String errorMessage, boolean isMessageFromDatabase) {
		// Get Destination
		ELTConnectionName destinationConnName = new ELTConnectionName(originalMessage.isFieldSet(16578) ?
			originalMessage.getFieldValue(16578).stringValue() :
				originalMessage.connectionName());

		// The id for the reject is derived from the original's clOrdID through generateOrderId.
		String otherAuthorityBasedOnClOrdID = ELTUtilityFunctions.generateOrderId(originalMessage.clOrdID());
		ELTFieldGroup rejectMessage;
		// New orders and new multileg orders get an order reject report, other order messages get
		// an order cancel reject, and any other message gets a don't-know-trade report.
		if (ELTAppMessage.isOriginalOrder(originalMessage) || ELTAppMessage.isOriginalOrderMultileg(originalMessage)) {
			rejectMessage = ELTUtilityFunctions.createOrderRejectReport(originalMessage.getFields(),
					errorMessage,
					otherAuthorityBasedOnClOrdID, ELT.ORDREJREASON_BROKER_OPTION);
		} else if (ELTAppMessage.isOrder(originalMessage)) {
			rejectMessage = ELTUtilityFunctions.createOrderCancelReject(originalMessage.getFields(), errorMessage,
				otherAuthorityBasedOnClOrdID, ELT.CXLREJREASON_TOO_LATE_TO_CANCEL);
		} else {
			rejectMessage = ELTUtilityFunctions.createDontKnowTradeReport(originalMessage.getFields(), ELT.DKREASON_OTHER, errorMessage);
		}
		if (isMessageFromDatabase) {
			// Rejects produced during replay are flagged in field 97.
			rejectMessage.setFieldValue(97, true);
		}
		if (ELTAppMessage.isOriginalOrderMultileg(originalMessage)) {
			rejectMessage.setFieldValue(442, '3');
		}
		// These two fields tag the reject with its destination and with the original's connection
		// message id, which is what isMessageSentWithId later matches when deciding whether a
		// replayed message was already handled.
		rejectMessage.setFieldValue(16578, destinationConnName.getName());
		rejectMessage.setFieldValue(16579, originalMessage.connectionMsgId());

		try {
			// Send message to the queue
			if (originalMessage.getFieldValue(16573).booleanValue()) {
				ELTSystem.getEngineProxy().postInternalMessage(GlobalSystem.getUserTicket(),
					destinationConnName, rejectMessage);
			} else {
				ELTSystem.getEngineProxy().sendMessage(GlobalSystem.getUserTicket(),
					destinationConnName, rejectMessage);
			}
		} catch (Exception ex) {
			ELTSystem.getLogFacility().error().write(ex);
		}
	}

	/**
	 * Checks the destination's log first and then the message's own connection log. The second
	 * check finds a reject already sent back, since sendRejectBack sends to the origin and tags
	 * the reject with the original's message id. Lookup errors count as not sent.
	 */
	private boolean wasMessageAlreadySent(ELTConnectionName destinationName, ELTAppMessage message) {
		boolean result = false;
		String nameFromMessage = message.connectionName();
		int idFromMessage = message.connectionMsgId();
		try {
			result = isMessageSentWithId(destinationName, nameFromMessage, idFromMessage);
		} catch (Exception ex) {
			ELTSystem.getLogFacility().error().write(ex);
		}
		if (!result) {
			try {
				result = isMessageSentWithId(new ELTConnectionName(nameFromMessage), nameFromMessage, idFromMessage);
			} catch (Exception ex) {
				ELTSystem.getLogFacility().error().write(ex);
			}
		}
		return result;
	}

	/**
	 * Looks only at the single last app message sent on the destination for the given origin name;
	 * older messages are never consulted. For example, with id 42 it returns true only if that
	 * last message carries 42 in field 16579.
	 */
	@SuppressWarnings("unchecked")
	private boolean isMessageSentWithId(ELTConnectionName destinationName, String nameFromMessage, int idFromMessage) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, com.zalrizo.security.SecurityException, PersistentStorageException {
		boolean result = false;

		IELTMessageLogFacility msgLogFacility = ELTLogFacilityUtil.getMessageLogFacility(destinationName);

		//Find the messageId that was used last time for sending
		ELTMessage[] messages = null;
		synchronized(msgLogFacility) {
			int lastSentMessageId = msgLogFacility.getLastSentAppMessageId(destinationName, nameFromMessage);
			messages = ELTLogFacilityUtil.retrieveMessages(
					msgLogFacility, destinationName,
					0,
					lastSentMessageId, lastSentMessageId, null);
		}

		if (messages != null && messages.length > 0 && messages[0] != null) {
			result = messages[0].isFieldSet(16579)
					&& messages[0].getFieldValue(16579).integerValue() == idFromMessage;
		}
		return result;
	}

	/**
	 * Returns the message with the later time in field 52. On equal times the higher msgSeqNum
	 * wins, equal sequence numbers favour message2, and two nulls give null. For example, equal
	 * times with sequence numbers 10 and 12 pick message2.
	 */
	private ELTMessage chooseLatestMessage(ELTMessage message1, ELTMessage message2) {
		ELTMessage latestMessage = null;
		if (message1 != null && message2 == null) {
			latestMessage = message1;
		} else if (message1 == null && message2 != null) {
			latestMessage = message2;
		} else if (message1 != null && message2 != null) {
			long sendingTime1 = message1.getFieldValue(52).getNanosSinceEpoch();
			long sendingTime2 = message2.getFieldValue(52).getNanosSinceEpoch();

			if (sendingTime1 > sendingTime2) {
				latestMessage = message1;
			} else if (sendingTime2 > sendingTime1) {
				latestMessage = message2;
			} else {
				if (message1.msgSeqNum() > message2.msgSeqNum()) {
					latestMessage = message1;
				} else {
					latestMessage = message2;
				}
			}
		}
		return latestMessage;
	}

	/**
	 * Prepares given ELTMessage for resending through another connection
	 * using the metadata version for the destination connection.
	 *
	 * @param message Message to prepare for routing
	 *
	 * @return ELTMessage instance conforming to the protocol version used by the destination connection.
	 */
	protected ELTMessage getMessageForRouting(ELTMessage message) {
		String originalMessageConnName = message.connectionName();
		ELTValue possDupObj = message.getFieldValue(43);
		ELTValue possResendObj = message.getFieldValue(97);

		ELTMessageCache cache = getMessageCache(originalMessageConnName);
		ELTAppMessage messageForRouting = (ELTAppMessage)cache.getMessage(message.getMessageMetaDataId());
		messageForRouting.getFields().addNonEmptyFieldsFromGroup(message.getFields());
		// Session-critical fields copied from the source are removed so the destination session
		// can supply its own values.
		ELTEngineUtil.removeSessionCriticalFields(messageForRouting.getFields());
		messageForRouting.setFieldValue(8, message.protocolVersion());
		// Fields 16578 and 16579 record the source connection and its message id; later report
		// routing, rejects and duplicate checks all rely on them.
		messageForRouting.setFieldValue(16578, originalMessageConnName);
		messageForRouting.setFieldValue(16579, message.connectionMsgId());
		// Field 16594 is true only when the source message had a non-zero sequence number.
		messageForRouting.setFieldValue(16594, message.msgSeqNum() != 0);
		messageForRouting.setFieldValue(16574, 1);
		// Field 97 is set when either the source's field 97 or its possDupObj field (43) is true;
		// otherwise it is left as copied.
		if ((possResendObj != null && possResendObj.booleanValue()) || (possDupObj != null && possDupObj.booleanValue())) {
			messageForRouting.setFieldValue(97, true);
		}
		return messageForRouting;
	}

	/**
	 * Reads only the given sequence number from the connection's log, starting at the last reset
	 * time, so a number from before the last reset is not found.
	 */
	protected ELTAppMessage retrieveMessageBySeqNum(String originalMessageConnName, int seqNum) {
		ELTAppMessage message = null;
		try {
			ELTConnectionName originalMessageConnectionName = new ELTConnectionName(originalMessageConnName);

			IELTMessageLogFacility msgLogFacility = ELTLogFacilityUtil.getMessageLogFacility(originalMessageConnectionName);
			Vector result;
			synchronized (msgLogFacility) {
				result = msgLogFacility.readMessages(true, originalMessageConnectionName,
						msgLogFacility.getLastResetTime(originalMessageConnectionName),
						null, seqNum, seqNum,
						ELTEngineUtil.getProtocolVersion(originalMessageConnectionName));
			}
			ELTEngineUtil.preprocessMessagesFromDB(originalMessageConnectionName, result);
			// Every message read back is marked with field 43, has its sending time copied to the
			// original sending time, and loses fields 16580 and 16581 before it is examined.
			for (int i = 0, len = result.size(); i < len; i++) {
				ELTMessage aMessage = (ELTMessage) result.get(i);
				// Set PossDup to true
				aMessage.setFieldValue(43, true);
				// Set OrigSendingTime
				aMessage.copySendingTimeToOrigSendingTime();
				// Remove routing fields
				aMessage.getFields().removeField(16580);
				aMessage.getFields().removeField(16581);
			}
			// Only the first result counts, and only if it is an app message; otherwise the result
			// is null, and callers report the message as not found.
			message = (result != null && result.size() > 0 && result.get(0) instanceof ELTAppMessage) ?
					(ELTAppMessage)result.get(0) : null;
		} catch (Exception ex) {
			ELTSystem.getLogFacility().error().write(ex);
		}
		return message;
	}

	/**
	 * Connection type 0 is what this class treats as local, the same test
	 * createManyToOneGatewayController applies to the primary.
	 */
	protected ELTConnectionName[] getLocalConnectionNames() {
		List<ELTConnectionName> localConnectionNames = new ArrayList<ELTConnectionName>();
		ELTConnectionName[] connections = getConnectionNames();

		for (ELTConnectionName connection : connections) {
			if (ELTEngineUtil.getConnectionType(connection) == 0) {
				localConnectionNames.add(connection);
			}
		}
		return localConnectionNames.toArray(new ELTConnectionName[localConnectionNames.size()]);
	}

	/**
	 * Re-runs recovery each time its connection comes up, so the newest logged message is routed
	 * again after a reconnect, with the usual duplicate checks.
	 */
	private class UpDownTriggerForRecovery extends ELTConnectionUpDownTrigger {
		UpDownTriggerForRecovery(ELTConnectionName connName) {
			super(connName);
		}

		@Override
		protected void up() {
			// The base class handles the state change before recovery starts.
			super.up();
			recoverConnection(getConnectionName());
		}
	}

	/**
	 * Fails with ELTConnectionUnknownException when the engine has no adapter for the destination,
	 * before the message is touched.
	 */
	private void sendMessageToConnection(ELTConnectionName destinationConnectionName,
			ELTMessage message, boolean internalMessage) throws ELTConnectionUnknownException,
			ELTConnectionUnavailableException,
			com.zalrizo.security.SecurityException, ELTNotConnectedException, ELTInvalidMessageException, PersistentStorageException {

		if (ELTSystem.getEngineProxy().getEngineAdapter(destinationConnectionName) == null) {
			throw new ELTConnectionUnknownException(destinationConnectionName.getName());
		}

		String originalProtocolVersion = message.protocolVersion();
		String newProtocolVersion = ELTEngineUtil.getProtocolVersion(destinationConnectionName);

		// The metadata is switched only when the version strings differ, and switched back after
		// sending so the caller's message returns to its source version.
		boolean needConversion = !originalProtocolVersion.equals(newProtocolVersion);
		if (needConversion) {
			message.switchToCompatibleMetadata(newProtocolVersion);
		}
		// Internal messages are posted to the engine rather than sent on the wire; only the
		// injected-cancel reject path uses this.
		if (internalMessage) {
			ELTSystem.getEngineProxy().postInternalMessage(GlobalSystem.getUserTicket(), destinationConnectionName, message);
		} else {
			ELTSystem.getEngineProxy().sendMessage(GlobalSystem.getUserTicket(), destinationConnectionName, message);
		}
		if (needConversion) {
			message.switchToCompatibleMetadata(originalProtocolVersion);
		}

	}

	/**
	 * Lists every connection known to the engine proxy, local or not; getLocalConnectionNames
	 * filters this list.
	 */
	private ELTConnectionName[] getConnectionNames() {
		return ELTEngineProxy.getInstance().getConnectionNameList(GlobalSystem.getUserTicket());
	}
}
