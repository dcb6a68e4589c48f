/*
 * Tracks engine proxy processes as they register with and leave the engine manager, and keeps maps
 * that tie proxies to their connections, engines, process ids and fault-tolerance clusters. The
 * constructor loads the configured proxy-to-connection links, builds one cluster manager per
 * configured cluster, restores persisted proxy registrations into those clusters, then opens a
 * topic publisher per configured connection and subscribes to AppAdmin events. Registration
 * records the proxy, offers it to every cluster manager and activates unclustered proxies on a
 * pool thread. Unregistration, explicit or triggered by a component-unavailable event, publishes
 * connection-state events and hands clustered proxies back to their cluster manager. After
 * registration and unregistration the set of registered proxies is saved, so a restart can rebuild
 * it.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.appadmin.esevent.AppAdminJMSUtil;
import com.zalrizo.appadmin.esevent.ComponentIsUnavailableEvent;
import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.IDirectoryResource;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.esevent.ELTConnectionStateEvent;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.jms.eventsrvc.ESConnection;
import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.jms.methodinvoke.JMSInvokeTimeoutException;
import com.zalrizo.jmx.JMXSystem;
import com.zalrizo.util.ComponentManagerBase;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.InvalidLicenseKeyException;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.metrics.IntegerMetric;
import com.zalrizo.util.thread.pool.ITask;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataChangeRequest;
import com.zalrizo.util.xml.XMLDataPath;
import com.zalrizo.util.xml.XMLDataPathElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Assistant used by the engine manager for engine proxy components; most reads and writes of the
 * maps below are synchronized on this instance.
 */
class ELTAssistantForEngineProxies
implements ComponentManagerBase.IAssistantManager
{
	/**
	 * When true, events are published and received as message objects directly; otherwise they
	 * travel wrapped in an ObjectMessage.
	 */
	protected boolean isJMSProviderES_;
	private ELTEngineManager engineManager;
	
	/**
	 * Proxy name to the connection names associated with the engines in that proxy's local engine
	 * list; rebuilt by reinitialize.
	 */
	private Map<String, List<String>> connectionListsByProxy;
	private Map<String, ELTEngineProxyConfig> proxyConfigsByName;
	/**
	 * Keyed by GlobalSystem.getProcessId(processHandle, processStartTime), so a restarted process
	 * with the same handle gets a different key.
	 */
	private Map<Object, ELTEngineProxyConfig> proxyConfigsByProcessId;
	/**
	 * One publisher per configured connection name, used to announce connection-state changes for
	 * that connection.
	 */
	private Map<String, TopicPublisher> topicPublishers;
	/**
	 * Connection name to owning proxy name; when two proxies list the same connection, the one
	 * loaded last wins.
	 */
	private Map<String, String> proxyByConnection;
	private Map<String, String> proxyByEngine;
	/**
	 * Cluster name to its manager, filled once in the constructor from the configured cluster
	 * list.
	 */
	private Map<String, ELTEngineProxyClusterManager> clusterManagers;

	protected ELTEngineProxyController proxyController_;
	private TopicSubscriber appAdminSubscriber;
	private TopicSession topicSession;
	/**
	 * Set to the server-unavailable state in the constructor and not changed elsewhere in this
	 * class, so every published connection-state event carries that state.
	 */
	private ELTConnectionState connectionState;
	/**
	 * Distinct host addresses of registered proxies that run at least one local engine; its size
	 * is capped by the "default_history_depth" value and reported by FIXEnginesMetric.
	 */
	private Set<String> licensedHosts;
	private final ClusterStateInfoPersister clusterStateInfoPersister;
	
	/**
	* Constructor, throws JMSException.
	*/
	public ELTAssistantForEngineProxies(int aInitCap, ELTEngineManager engMgr) throws JMSException
	{
		clusterStateInfoPersister = new ClusterStateInfoPersister();
		engineManager = engMgr;
		isJMSProviderES_ = ELTSystem.isTopicProviderES();
		connectionListsByProxy = new HashMap<String, List<String>>(aInitCap, 1.0f);
		proxyConfigsByName = new HashMap<String, ELTEngineProxyConfig>(aInitCap, 1.0f);
		proxyByConnection = new HashMap<String, String>(aInitCap, 1.0f);
		proxyByEngine = new HashMap<String, String>(aInitCap, 1.0f);
		clusterManagers = new HashMap<String, ELTEngineProxyClusterManager>(aInitCap, 1.0f);		
		proxyConfigsByProcessId = new HashMap<Object, ELTEngineProxyConfig>(aInitCap, 1.0f);		
		// The same limit read later in registerLicensedHost is used here only to size the set.
		int hostLimit = ((Value) GlobalSystem.getConfigProperties().get("default_history_depth")).intValue();
		licensedHosts = new HashSet<String>(hostLimit, 1.0f);
		GlobalSystem.getMetricsCenter().register(new FIXEnginesMetric());
		this.connectionState = new ELTConnectionState();
		this.connectionState.enterState(ELTEngineDefs.CONNECTION_STATE_SERVER_UNAVAILABLE);
		// Proxy-to-connection links must exist before restorePersistedState and before any
		// unregistration can look up connections to notify.
		loadEngineProxyConnections();
		TopicConnection cn = ELTSystem.getTopicConnection();
		topicSession = cn.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
		if (topicSession instanceof ESSession)
		{
			((ESSession) topicSession).initialize("EngineManagerAssistant session");
		}
		// The controller must exist before initFaultToleranceClusters, which passes it to every
		// cluster manager it creates.
		proxyController_ = new ELTEngineProxyController(cn);
		initFaultToleranceClusters();
		restorePersistedState(); // Must be called after initFaultToleranceClusters()
		ELTConnectionName connectionNames[] = engMgr.getConfigManager().getConnectionNameList(UserTicket.getSystemTicket());		
		// Publishers are created only after the topic session exists; the destination name is
		// derived from each connection's name.
		topicPublishers = new HashMap<String, TopicPublisher>(connectionNames.length, 1.0f); 
		for (int i = 0, mi = connectionNames.length; i < mi; i++)
		{						
			String destName = ELTEngineJMSUtil.getDestinationName(0, new Object[] {connectionNames[i].getName()});
			Topic topic = topicSession.createTopic(destName);
			topicPublishers.put(connectionNames[i].getName(), topicSession.createPublisher(topic));
		}
		// Subscribing last means no component-unavailable event is handled before the maps and
		// publishers are ready.
		subscribeAppAdminEvents();
	}
	
	/**
	 * Reloads configuration-derived state after a config change, keeping registered proxies and
	 * their processes untouched.
	 */
	public final void reinitialize()
	{		
		connectionListsByProxy.clear(); // lets reuse this prop
		proxyByConnection.clear();
		loadEngineProxyConnections();		
		ELTConnectionName connectionNames[] = engineManager.getConfigManager().getConnectionNameList(UserTicket.getSystemTicket());
		// A copy of the old publishers lets still-configured connections keep their existing
		// publisher instead of creating a new one.
		Map<String, TopicPublisher> tempPublishers = new HashMap<String, TopicPublisher>(topicPublishers);
		topicPublishers = new HashMap<String, TopicPublisher>(connectionNames.length, 1.0f);
		for (int i = 0, mi = connectionNames.length; i < mi; i++)
		{
			if (tempPublishers.containsKey(connectionNames[i].getName()))
			{
				topicPublishers.put(connectionNames[i].getName(), tempPublishers.get(connectionNames[i].getName()));
			}
			else
			{
				// A publisher that cannot be created is logged and left out, so later
				// notifications for that connection are skipped.
				try
				{
					String destName = ELTEngineJMSUtil.getDestinationName(0, new Object[] {connectionNames[i].getName()});
					Topic topic = topicSession.createTopic(destName);
					topicPublishers.put(connectionNames[i].getName(), topicSession.createPublisher(topic));
				}
				catch (JMSException e)
				{
					ELTSystem.getLogFacility().error().write(e);
				}
			}
		}
		// Publishers whose connection no longer appears in the configuration are closed; closing
		// errors are logged and do not stop the loop.
		for (Iterator it = tempPublishers.keySet().iterator(); it.hasNext(); )
		{
			Object connectionName = it.next();
			if (!topicPublishers.containsKey(connectionName))
			{
				try
				{
					tempPublishers.get(connectionName).close();
				}
				catch (JMSException e)
				{
					ELTSystem.getLogFacility().error().write(e);
				}
			}
		}
		
		// Each cluster manager reloads its own settings, then every proxy is told through the
		// controller to reinitialize.
		for (Iterator it = clusterManagers.values().iterator(); it.hasNext(); )
		{
			((ELTEngineProxyClusterManager) it.next()).reinitialize();
		}
		proxyController_.broadcastReinitialize();
		JMXSystem.registerProdTimeJMXServerAndHandler(engineManager.isAnyProdTimeSet());
	}
	
	/**
	 * Interface implementation.
	 */
	public final void registerComponent(final String aProxyName, XMLData aActiveInfo)
	{
		// Every failure, including a license limit breach, is logged and swallowed so the caller's
		// registration flow never sees an exception.
		try
		{
			ELTSystem.getLogFacility().info().write(2,
						new Object[] { "ELTEngineProxy '", aProxyName, "' is registering with ELTEngineManager using info ",
						aActiveInfo.toString() });
			ELTEngineProxyClusterManager[] managers = null;
			final ELTEngineProxyConfig procConfig = new ELTEngineProxyConfig(aActiveInfo);
			// registerLicensedHost may throw an unchecked InvalidLicenseKeyException; it skips the
			// rest of this method, so the proxy is neither clustered, activated nor recorded.
			synchronized (this)
			{
				registerLicensedHost(procConfig);
				// With the built-in event broker and dynamic networking, a proxy running outside
				// the manager's process gets a broker link to its own broker.
				if (isJMSProviderES_ && engineManager.dynamicEventBrokerNetwork_&& false == aActiveInfo.getAttributeBooleanValue("engineManagerInprocess"))
				{					
					ESConnection esconn = (ESConnection)ELTSystem.getTopicConnection();
					esconn.getEventBroker().connectToAdjacentEventBroker(aProxyName);
				}
				// The managers are copied out under the lock so the cluster calls below run
				// without holding this monitor.
				managers = clusterManagers.values().toArray(new ELTEngineProxyClusterManager[clusterManagers.size()]);
			}
			try
			{
				if ((null != managers) && (0 < managers.length))
				{
					// Every cluster manager is offered the config; only those whose
					// initializeClusterConfig returns true register it as a member.
					for (int i = managers.length - 1; 0 <= i; --i)
					{
						if (managers[i].initializeClusterConfig(procConfig))
						{
							managers[i].registerClusterMember(procConfig);
						}
					}
				}
				// A proxy that no cluster claimed has no cluster name and is activated straight
				// away on a pool thread, with the current activation info rendered as a string.
				if (null == procConfig.getClusterName())
				{
					GlobalSystem.getThreadPool().runTask(new ITask()
					{
						public void run()
						{
							try
							{
								proxyController_.activate(procConfig, getActivationInfo(procConfig).stringValue());
							}
							catch (Throwable t)
							{
								ELTSystem.getLogFacility().error().write(t);
							}
						}
					});
				}
				// The proxy is recorded, and the state persisted, only if the cluster step above
				// did not throw; a timeout or other failure there leaves it unregistered here.
				synchronized (this)
				{
					proxyConfigsByName.put(aProxyName, procConfig);
					proxyConfigsByProcessId.put(GlobalSystem.getProcessId(procConfig.getProcessHandle(),
							procConfig.getProcessStartTime()), procConfig);
					persistState();
				}
			}
			catch (final JMSInvokeTimeoutException e) // Log error and proceed
			{
				ELTSystem.getLogFacility().error().write(e);
			}
			catch (final Throwable t2) // Log error and proceed
			{
				ELTSystem.getLogFacility().error().write(t2);
			}
		}
		catch (final Throwable t2)
		{
			ELTSystem.getLogFacility().error().write(t2);
		}
	}
	
	public final synchronized boolean isComponentRegistered(String aProxyAlias)
	{
		return proxyConfigsByName.containsKey(aProxyAlias);
	}
	
	/**
	 * Checks if a connection is currently associated with an active engine proxy.
	 *
	 * @param aConnectionName to check for use
	 * @return true if an active engine proxy is associated with this connection,
	 *         otherwise false
	 */
	public final boolean isConnectionInUse(String aConnectionName)
	{
		// The lookup is done under the lock, but the controller query runs outside it; unknown or
		// unregistered proxies give false without contacting the controller.
		ELTEngineProxyConfig proxyConfig = null;
		synchronized (this)
		{
			String proxyName = proxyByConnection.get(aConnectionName);
			if ((null != proxyName) && isComponentRegistered(proxyName))
			{
				proxyConfig = proxyConfigsByName.get(proxyName);
			}
		}
		return null != proxyConfig
				? proxyController_.isConnectionInUse(proxyConfig, aConnectionName) : false;
	}
	
	/**
	 * Checks if an engine is in use.
	 *
	 * @param aEngineName to check for use
	 * @return for a server mode engine, true if its engine proxy is registered;
	 *         otherwise true if any of its associated connections is not in maintenance mode
	 */
	public final synchronized boolean isEngineInUse(String aEngineName)
	{		
		// Example: a non-server engine with connections A in maintenance and B not in maintenance
		// returns true once B is reached; if all are in maintenance, or none are listed, the
		// result is false.
		boolean isInUse = false;		
		if (isServerConnectionMode(aEngineName))
		{
			String proxyName = proxyByEngine.get(aEngineName);		
			if (null != proxyName)
			{
				isInUse = isComponentRegistered(proxyName);
			}
		}
			
		else
		{			
			XMLData engineData = engineManager.getConfigManager().getEngineProperties(UserTicket.getSystemTicket(), aEngineName);			
			if (null != engineData)
			{
				XMLData associatedConnList = engineData.getDocumentPart("AssociatedConnectionList");			
				if (null != associatedConnList)
				{					
					ISizedIterator connList = associatedConnList.getDocumentPartsByTagName("AssociatedConnection");
					String connName = null;
					while (connList != null && connList.hasNext() && !isInUse)
					{		
						connName = ((XMLData)connList.next()).getAttributeStringValue("name");
						if (!engineManager.getMaintenanceInfo(connName).isMaintenanceMode())
						{														
							isInUse = true;						
						}
						
					}	
				}				
			}			
		}			
		return isInUse;
	}
	
	/**
	 * Interface implementation.
	 */
	public final void unregisterComponent(String aProxyAlias, XMLData aActiveInfo)
	{
		// The proxy is found by process id, not by alias, so a notice from a process that is not
		// the recorded one for that alias is rejected and logged.
		String procId = GlobalSystem.getProcessId(aActiveInfo.getAttributeStringValue("processHandle"), aActiveInfo.getAttributeLongValue("processStartTime"));
		ELTEngineProxyConfig procConfig;
		synchronized (this)
		{
			procConfig = proxyConfigsByProcessId.remove(procId);
			if (null != procConfig)
			{
				proxyConfigsByName.remove(aProxyAlias);
			}
		}
		if (null != procConfig)
		{
			ELTSystem.getLogFacility().warning().write(2,
					                    new Object[] { "Process '", procId, "' containing ELTEngineProxy '", aProxyAlias,
					                    "' is unregistering." });
			unregisterProxy(procConfig, false);
		}
		else
		{
			ELTSystem.getLogFacility().error().write(0, 
														new Object[] { "Unable to unregister unknown ELTEngineProxy '", procId, "'" });
		}
	}
	
	/**
	 * Builds an EngineProxyActivationInfo document: a FaultToleranceClusterList with one entry per
	 * cluster that currently has an active proxy, plus the active connections of the context
	 * proxy's cluster.
	 */
	final synchronized XMLData getActivationInfo(ELTEngineProxyConfig aContextConfig)
	{
		XMLData activationInfo = XMLData.valueOf(
				"<?xml version=\"1.0\"?>\n<EngineProxyActivationInfo/>");
		// When clusters exist, the list element is added even if no cluster has an active proxy,
		// leaving it empty.
		if ((null != clusterManagers) && (!clusterManagers.isEmpty()))
		{
			XMLData faultToleranceClusterList = XMLData.valueOf(
					"<?xml version=\"1.0\"?>\n<FaultToleranceClusterList/>");
			Map.Entry entry;
			for (Iterator i = clusterManagers.entrySet().iterator(); i.hasNext();)
			{
				entry = (Map.Entry) i.next();
				ELTEngineProxyClusterManager clusterManager = (ELTEngineProxyClusterManager) entry.getValue();
				ELTEngineProxyConfig proxyConfig = clusterManager.getActiveProxy();
				if (null != proxyConfig)
				{
					XMLData faultToleranceCluster = XMLData.valueOf("<?xml version=\"1.0\"?>\n<FaultToleranceCluster/>");
					faultToleranceCluster.setAttributeValue("clusterName", (String) entry.getKey());
					faultToleranceCluster.setAttributeValue("proxyName", proxyConfig.getProxyName());
					faultToleranceClusterList.addData(faultToleranceCluster);
				}
			}
			activationInfo.addData(faultToleranceClusterList);
		}
		if (aContextConfig != null)
		{
			// An unclustered context config has no cluster name, finds no manager, and gets no
			// ConnectionList.
			ELTEngineProxyClusterManager clusterManager = clusterManagers.get(aContextConfig.getClusterName());
			if (null != clusterManager)
			{
				XMLData connectionList = getActiveConnectionsData(clusterManager);
				if (connectionList != null)
				{
					activationInfo.addData(connectionList);
				}
			}
		}
		return activationInfo;
	}
	
	public final void updateActivationInfo(XMLData aSynchronizedInfo,
			ELTEngineProxyClusterManager aContextClusterMgr)
	{
		// Updates a document shaped like getActivationInfo's output in place. Example: if cluster
		// "C1" now has active proxy P2, an existing entry for C1 gets proxyName P2, or a new entry
		// is appended when none matches.
		XMLData faultToleranceClusterList = aSynchronizedInfo.getDocumentPart("FaultToleranceClusterList", false);
		if (faultToleranceClusterList != null)
		{
			String clusterName = aContextClusterMgr.getClusterName();
			ELTEngineProxyConfig activeProxy = aContextClusterMgr.getActiveProxy();
			if (activeProxy != null)
			{
				// Update the cluster's entry, or add one if there is none:
				boolean clusterListUpdated = false;
				for (ISizedIterator i = faultToleranceClusterList.getDocumentPartsByTagName("FaultToleranceCluster", false);
						i.hasNext();)
				{
					XMLData clusterData = (XMLData) i.next();
					if (clusterName.equals(clusterData.getAttributeStringValue("clusterName")))
					{
						clusterData.setAttributeValue("proxyName", activeProxy.getProxyName());
						clusterListUpdated = true;
						break;
					}
				}
				if (!clusterListUpdated)
				{
					XMLData faultToleranceCluster = XMLData.valueOf("<?xml version=\"1.0\"?>\n<FaultToleranceCluster/>");
					faultToleranceCluster.setAttributeValue("clusterName", clusterName);
					faultToleranceCluster.setAttributeValue("proxyName", activeProxy.getProxyName());
					faultToleranceClusterList.addData(faultToleranceCluster);
				}
			}
		}
		
		// The ConnectionList is always replaced, and is dropped altogether when the cluster has no
		// active connections.
		aSynchronizedInfo.removeChildNode("ConnectionList");
		XMLData connectionList = getActiveConnectionsData(aContextClusterMgr);
		if (connectionList != null)
		{
			aSynchronizedInfo.addData(connectionList);
		}
	}
	
	private final XMLData getActiveConnectionsData(ELTEngineProxyClusterManager aContextClusterMgr)
	{
		// Returns null for a missing or empty set, so callers add no ConnectionList element.
		Set activeConnections = aContextClusterMgr.getActiveConnections();
		if (activeConnections != null)
		{
			// Iteration holds the set's own monitor, which keeps out concurrent changes made by
			// code that also locks this set.
			synchronized(activeConnections)
			{
				if (activeConnections.isEmpty())
				{
					return null;
				}
				XMLData connectionList = XMLData.valueOf("<?xml version=\"1.0\"?>\n<ConnectionList/>");
				XMLData connectionData = null;
				for (Iterator i = activeConnections.iterator(); i.hasNext();)
				{
					connectionData = XMLData.valueOf("<?xml version=\"1.0\"?>\n<Connection/>"); 
					connectionData.setAttributeValue("name",(((ELTConnectionName) i.next()).getName()));
					connectionList.addData(connectionData);
				}
				
				return connectionList;
			}
	
		}
		else
		{
			return null;
		}
		
	}

	public final void persistClusterStateInfo(ELTEngineProxyClusterManager clusterMgr)
	{
		// Nothing is written unless a cluster-state resource is configured and at least one
		// cluster exists.
		String resourceName = engineManager.getConfigManager().getFaultToleranceClusterStateResourceName(UserTicket.getSystemTicket());
		if ((null != resourceName) && (!clusterManagers.isEmpty()))
		{
			clusterStateInfoPersister.persist(clusterMgr, resourceName);
		}
	}
	
	final List<String> getConnectionList(String aProxyName)
	{
		// Not synchronized; returns null for a proxy name not in the configuration.
		return connectionListsByProxy.get(aProxyName);
	}
	
	private final void initFaultToleranceClusters()
	{
		String[] clusterNames = engineManager.getConfigManager()
				.getFaultToleranceClusterNameList(UserTicket.getSystemTicket());
		if ((null != clusterNames) && (clusterNames.length > 0))
		{
			XMLData clusterData;
			ELTEngineProxyClusterManager clusterManager;
			for (int i = 0, mi = clusterNames.length; i < mi; i++)
			{
				clusterData = engineManager.getConfigManager()
						.getFaultToleranceClusterProperties(UserTicket.getSystemTicket(), clusterNames[i]);
				// Each manager is keyed by the cluster name it reports, not by the configured list
				// entry.
				clusterManager = new ELTEngineProxyClusterManager(this, clusterData.clone(), proxyController_);
				clusterManagers.put(clusterManager.getClusterName(), clusterManager);
			}
		}
	}
	
	private final void subscribeAppAdminEvents() throws JMSException
	{
		// Without AppAdmin no subscription is made, and dead processes are only removed through
		// unregisterComponent.
		if (null != GlobalSystem.getAppAdmin())
		{
			String destination = AppAdminJMSUtil.getAppAdminDestination();
			Topic topic = GlobalSystem.getDefaultTopicSession().createTopic(destination);
			appAdminSubscriber = GlobalSystem.getDefaultTopicSession().createSubscriber(topic);
			appAdminSubscriber.setMessageListener(new MessageListener()
			{
				public void onMessage(Message ev)
				{
					try
					{
						Object event;
						// The event broker delivers the event object as the message itself; other
						// providers wrap it, so the payload is unwrapped.
						if (isJMSProviderES_)
						{
							event = ev;				
						}
						else
						{
							event = ((ObjectMessage)ev).getObject();					
						}					
						// Other event types on the topic are ignored.
						if (event instanceof ComponentIsUnavailableEvent)
						{
							ComponentIsUnavailableEvent srvrIsDead = (ComponentIsUnavailableEvent) event;
							String srvrProcId = GlobalSystem.getProcessId(srvrIsDead.getHandle(),
									srvrIsDead.getInitializationStartTime());
							ELTSystem.getLogFacility().warning().write(2,
									              new Object[] { "ELTEngineManager received notification that process '",
									              srvrProcId, "' is terminating" });
							// The process id is rebuilt from handle and start time the same way as
							// registration keys, so it matches proxyConfigsByProcessId.
							unregisterProcess(srvrProcId, true);
						}
					}
					catch (JMSException e)
					{
						ELTSystem.getLogFacility().error().write(e);
					}
				}
			});
			ELTSystem.getLogFacility().info().write(2,
					              new Object[] { "ELTEngineManager is listening for AppAdmin events on topic '",
					              topic.getTopicName(), "'." });
		}
	}
	
	/**
	 * Unknown process ids are ignored silently, unlike unregisterComponent, which logs them.
	 */
	private final synchronized void unregisterProcess(String aProcId, boolean aProcessTerminating)
	{
		ELTEngineProxyConfig procConfig = proxyConfigsByProcessId.remove(aProcId);
		if (null != procConfig) 
		{
			proxyConfigsByName.remove(procConfig.getProxyName());
			unregisterProxy(procConfig, aProcessTerminating);
		}
	}
	
	private final void unregisterProxy(ELTEngineProxyConfig aProxyConfig, boolean aProcessTerminating)
	{
		// Clustered proxies trigger connection notices only when they are the cluster's active
		// member; unclustered proxies always trigger them.
		boolean wasActive = false;
		ELTEngineProxyClusterManager clusterManager = null;
		XMLData activeInfo = null;
		synchronized (this)
		{
			clusterManager = clusterManagers.get(aProxyConfig.getClusterName());
			if (null != clusterManager)
			{
				// Activation info is captured before the member is removed, so it still reflects
				// the cluster with the leaving proxy in it.
				activeInfo = getActivationInfo(aProxyConfig);
				if (clusterManager.isActive(aProxyConfig))
				{
					notifyConnectionsUnavailable(aProxyConfig);
				}
				// Set for any proxy of a known cluster, whether or not it was active, so every
				// clustered proxy is removed from its cluster manager.
				wasActive = true;
			}
			else
			{
				notifyConnectionsUnavailable(aProxyConfig);
			}			
		}
		// The cluster manager is called outside this monitor.
		if (wasActive)
		{
			clusterManager.unregisterClusterMember(activeInfo, aProxyConfig, aProcessTerminating);
		}
		persistState();
	}
		
	private final void notifyConnectionsUnavailable(ELTEngineProxyConfig aProxyConfig)
	{
		// Uses the proxy's configured connection list; a proxy with none sends no events.
		List connections = connectionListsByProxy.get(aProxyConfig.getProxyName());
		if ((null != connections) && (!connections.isEmpty()))
		{
			String connectionName;
			for (Iterator i = connections.iterator(); i.hasNext();)
			{
				connectionName = (String) i.next();								
				ELTSystem.getLogFacility().warning().write(2,
					                  new Object[] { "ELTEngineManager is notifying that connection '", connectionName,
					                  "' in proxy '", aProxyConfig.getProxyName(), "' is unavailable" });
				 // A connection with no publisher is skipped, since there is no topic to notify.
				 TopicPublisher publisher = topicPublishers.get(connectionName);
				 if (null != publisher)
				 {
					 publishEvent(publisher,new ELTConnectionStateEvent(new ELTConnectionName(connectionName),
							this.connectionState, aProxyConfig.getProxyName()));
				 }
			}
		}
	}
	
	private final void publishEvent(TopicPublisher publisher,final ESEventBase event)
	{
		try
		{
			// The event broker publishes event objects directly; other JMS providers need them
			// wrapped in an ObjectMessage from this session.
			if (isJMSProviderES_)
			{
				publisher.publish(event);
			}
			else
			{
				ObjectMessage mes = topicSession.createObjectMessage(event);
				publisher.publish(mes);
			}
		}
		catch (JMSException e)
		{
			ELTSystem.getLogFacility().error().write(e);
		}
	}
	
	private final synchronized void persistState()
	{
		// A new document is built on each call and saved over the previous one, so the resource
		// always holds exactly the currently registered proxies.
		if (null != engineManager.getConfigManager().getPersistenceResourceName(UserTicket.getSystemTicket()))
		{
			XMLData persistedState = XMLData.valueOf(
					"<?xml version=\"1.0\"?>\n<EngineManagerPersistedState/>");
			addProxyProcessInfo(persistedState);
			try
			{
				persistedState.saveToDirectory(engineManager.getConfigManager()
						.getPersistenceResourceName(UserTicket.getSystemTicket()));
			}
			catch (DirectoryException e)
			{
				ELTSystem.getLogFacility().error().write(e);
			}
		}
	}
	
	private final void addProxyProcessInfo(XMLData aPersistedState)
	{
		// With no registered proxies, the saved document has no EngineProxyProcessInfoList, and a
		// restore adds nothing.
		if (!proxyConfigsByName.isEmpty())
		{
			XMLData engProxyProcInfoList = XMLData.valueOf(
					"<?xml version=\"1.0\"?>\n<EngineProxyProcessInfoList/>");
			for (Iterator i = proxyConfigsByName.values().iterator(); i.hasNext();)
			{
				engProxyProcInfoList.addData(((ELTEngineProxyConfig) i.next()).toXMLData());
			}
			aPersistedState.addData(engProxyProcInfoList);
		}
	}
	
	private final void restorePersistedState()
	{
		// A missing resource or a read error leaves the maps empty; the error is only logged as a
		// warning.
		if (null != engineManager.getConfigManager().getPersistenceResourceName(UserTicket.getSystemTicket()))
		{
			XMLData persistedState = null;
			try
			{
				IDirectoryResource res = SimpleDirectoryAccess.retrieveResource(
						engineManager.getConfigManager().getPersistenceResourceName(UserTicket.getSystemTicket()));
				if (null != res)
				{
					persistedState = XMLData.createOnResource(res);
				}
			}
			catch (DirectoryException e)
			{
				ELTSystem.getLogFacility().warning().write(e);
			}
			if (null != persistedState)
			{
				XMLData engProxyProcInfoList = persistedState.getDocumentPart(
						"EngineProxyProcessInfoList", false);
				if (null != engProxyProcInfoList)
				{
					ISizedIterator procInfos = engProxyProcInfoList.getDocumentPartsByTagName(
							"EngineProxyProcessInfo");
					XMLData info;
					ELTEngineProxyConfig config;
					// Each saved entry is indexed by process id and name, and joins its cluster,
					// just as a live registration would.
					while (procInfos.hasNext())
					{
						info = (XMLData) procInfos.next();
						config = new ELTEngineProxyConfig(info);
						proxyConfigsByProcessId.put(GlobalSystem.getProcessId(config.getProcessHandle(),
								config.getProcessStartTime()), config);
						proxyConfigsByName.put(config.getProxyName(), config);
						ELTEngineProxyClusterManager manager = clusterManagers.get(config.getClusterName());
						if (null != manager)
						{
							manager.addClusterMember(config);
						}
					}
					
					// Active state is restored only after all members are back in their clusters.
					for (Iterator it = clusterManagers.values().iterator(); it.hasNext(); )
					{
						((ELTEngineProxyClusterManager) it.next()).restoreActiveState();
					}				
				}
			}
		}
	}
	
	private final void loadEngineProxyConnections() 
	{
		// Only connectionListsByProxy, proxyByConnection and proxyByEngine are filled; existing
		// entries are overwritten, not cleared.
		String engineProxyList[] = engineManager.getConfigManager().getEngineProxyNameList(UserTicket.getSystemTicket());
		ELTConnectionName connectionNames[] = engineManager.getConfigManager().getConnectionNameList(UserTicket.getSystemTicket());
			
		for (int epsize = engineProxyList.length, i = 0; i < epsize; i++)
		{			
			String colocatedProxy = null;
			XMLData engineProxyProperties = engineManager.getConfigManager().
											getEngineProxyProperties(UserTicket.getSystemTicket(), engineProxyList[i]);					
			// Follows the proxyToReplicate chain to the proxy that holds the engine list. Example:
			// P replicates Q, Q lists engine E with connection C; then E and C map to P and C
			// joins P's list.
			while (null != (colocatedProxy = engineProxyProperties.getAttributeStringValue(
					"proxyToReplicate", null)))			
			{
				 engineProxyProperties = engineManager.getConfigManager().getEngineProxyProperties(
									UserTicket.getSystemTicket(), colocatedProxy);	
			}		
			// Every configured proxy gets a list, possibly empty, sized for the largest possible
			// connection count.
			List<String>connections = new ArrayList<String>(connectionNames.length);
			connectionListsByProxy.put(engineProxyList[i], connections);			
			XMLData localEngineList = engineProxyProperties.getDocumentPart("LocalEngineList", false);
			
			if (localEngineList != null)
			{		
				ISizedIterator engineNames = localEngineList.getDocumentPartsByTagName("Engine");
				while (engineNames.hasNext())
				{
					String engineName = ((XMLData)engineNames.next()).getAttributeStringValue("name");					
					proxyByEngine.put(engineName, engineProxyList[i]);
					
					XMLData engineProperties = engineManager.getConfigManager().getEngineProperties(UserTicket.getSystemTicket(), engineName);
					
					if (engineProperties != null)
					{
						XMLData connectionList = engineProperties.getDocumentPart("AssociatedConnectionList");																					
					
						if (connectionList != null)
						{
							ISizedIterator iter = connectionList.getDocumentPartsByTagName("AssociatedConnection");
							// Each associated connection is added to the proxy's list and mapped
							// back to the proxy.
							if (iter.size() != 0)
							{
								while (iter.hasNext())
								{							
									// get the next connection name
									String connName = ((XMLData) iter.next()).getAttributeStringValue("name");								
									connections.add(connName);								
									proxyByConnection.put(connName, engineProxyList[i]);								
									ELTSystem.getLogFacility().info().write(2,
									                                           new Object[] { "Associating connection '", connName,
									                                           "' with proxy '", engineProxyList[i], "'" });
								}
							}
						}
					}
				}
			}
		}
	}
	
	private void registerLicensedHost(ELTEngineProxyConfig aProxyConfig)
	{
		// Only proxies whose own properties list at least one local engine count toward the limit;
		// a replicating proxy's chain is not followed here.
		XMLData proxyInfo = engineManager.getConfigManager().getEngineProxyProperties(UserTicket.getSystemTicket(),
				aProxyConfig.getProxyName());
		if (null != proxyInfo)
		{
			XMLData engineList = proxyInfo.getDocumentPart("LocalEngineList", false);
			if ((null != engineList) && (engineList.getChildrenByTagName("Engine").length > 0))
			{
				// Example: with a limit of 2 and hosts h1 and h2 registered, a proxy on h3 throws,
				// while another proxy on h1 changes nothing; this class never removes hosts from
				// the set.
				if (!licensedHosts.contains(aProxyConfig.getProxyHostAddress()))
				{
					int hostLimit = ((Value) GlobalSystem.getConfigProperties().get("default_history_depth")).intValue();
					if (licensedHosts.size() == hostLimit)
					{
						throw new InvalidLicenseKeyException(
								"The number of active hosts has exceeded the licensed limit of " + hostLimit);
					}
					else
					{
						licensedHosts.add(aProxyConfig.getProxyHostAddress());
						ELTSystem.getLogFacility().info().write(2,
								new Object[] { "Registering host '", aProxyConfig.getProxyHostAddress(), "', ",
								 new Integer(licensedHosts.size()), " out of ", new Integer(hostLimit),
								 " active licensed host(s) are now registered." });
					}
				}			
			}
		}
	}
	
	public XMLData getComponentProperties(String aComponentName)
	{
		// Returns the whole configuration, regardless of which component asks.
		ELTSystem.getLogFacility().info().write(
				                    new Object[] { aComponentName, " is obtaining its properties" });
		return engineManager.getConfigManager().getProperties(UserTicket.getSystemTicket());
	}
	
	public final void setComponentProperties(String aComponentName, XMLData aComponentProps)
	{
		// Replaces the EngineNetwork subtree whose name matches the root of the given data, then
		// reinitializes the config manager; root names other than the four below are ignored.
		XMLDataChangeRequest changeRequest = new XMLDataChangeRequest();
		String name = aComponentProps.getName();
		XMLData existingProps = engineManager.getConfigManager().getProperties(UserTicket.getSystemTicket());
		if (name.equals("ConnectionList"))
		{
			changeRequest.addReplaceInstruction(new XMLDataPath(new XMLDataPathElement[] {
					new XMLDataPathElement("EngineNetwork"),
					new XMLDataPathElement("ConnectionList") }), aComponentProps);
			existingProps.changeData(changeRequest);
			engineManager.getConfigManager().reinitialize();
		}		
		else if (name.equals("EngineList"))
		{
			changeRequest.addReplaceInstruction(new XMLDataPath(new XMLDataPathElement[] {
					new XMLDataPathElement("EngineNetwork"),
					new XMLDataPathElement("EngineList") }), aComponentProps);
			existingProps.changeData(changeRequest);
			engineManager.getConfigManager().reinitialize();
		}
		else if (name.equals("EngineProxyList"))
		{
			changeRequest.addReplaceInstruction(new XMLDataPath(new XMLDataPathElement[] {
					new XMLDataPathElement("EngineNetwork"),
					new XMLDataPathElement("EngineProxyList") }), aComponentProps);
			existingProps.changeData(changeRequest);
			engineManager.getConfigManager().reinitialize();
		}
		else if (name.equals("Defaults"))
		{
			changeRequest.addReplaceInstruction(new XMLDataPath(new XMLDataPathElement[] {
					new XMLDataPathElement("EngineNetwork"),
					new XMLDataPathElement("Defaults") }), aComponentProps);
			existingProps.changeData(changeRequest);
			engineManager.getConfigManager().reinitialize();
		}
	}
	
	public final void disseminateChangeRequest(XMLData aChangeRequest)
	{
	}
	
	private final boolean isServerConnectionMode(String engineName)
	{
		// True only when the engine's connectionMode attribute is exactly "server"; a missing
		// attribute gives false.
		boolean connectionMode = false;	
		XMLData engineData = engineManager.getConfigManager().getEngineProperties(UserTicket.getSystemTicket(), engineName);			
		
		String mode = engineData.getAttributeStringValue("connectionMode",null);
		
		if (null != mode)
		{
			connectionMode = ("server".equals(mode));
		}	
		return connectionMode;
	}
	
	/**
	 * Metric whose used value is the count of licensed hosts currently registered.
	 */
	private class FIXEnginesMetric
	extends IntegerMetric
	{
		FIXEnginesMetric()
		{
			super(264,
				 "default_history_depth");
		}

		protected int getUsedValue()
		{
			return licensedHosts.size();
		}
	}
	
	/**
	 * Merges one cluster's state into the shared cluster-state resource, which holds one
	 * FaultToleranceCluster node per cluster.
	 */
	private class ClusterStateInfoPersister
	{
		/**
		 * Synchronized on this persister so concurrent saves for different clusters do not
		 * interleave their read-modify-write of the shared resource.
		 */
		public final synchronized void persist(ELTEngineProxyClusterManager clusterMgr, String resourcepath)
		{
			XMLData ftClusterList = null;
			try
			{			
				if (SimpleDirectoryAccess.containsResource(resourcepath))				
					ftClusterList = new XMLData(resourcepath);
			}
			catch (DirectoryException e)
			{
				ELTSystem.getLogFacility().error().write(e);
			}
			// A missing, unreadable or rootless resource is replaced by a fresh empty cluster
			// list.
			if (ftClusterList == null || ftClusterList.isDummyRoot())
			{
				ftClusterList = XMLData.valueOf("<?xml version=\"1.0\"?>\n<FaultToleranceClusterList/>"); 
			}
			XMLData clusterNode = null;
			Set<String> serializedClusters = new HashSet<String>();
			// Find this cluster's node and collect the names of the clusters persisted in the file...
			for (ISizedIterator clustersToStore = ftClusterList.getDocumentPartsByTagName("FaultToleranceCluster", false);
					clustersToStore.hasNext();)
			{
				XMLData storedNode = (XMLData) clustersToStore.next();
				String nodeName = storedNode.getAttributeStringValue("name", null);
				if (clusterMgr.getClusterName().equals(nodeName))
				{
					clusterNode = storedNode;
				}
				serializedClusters.add(nodeName);
			}
			// ...then add all clusters not yet persisted
			XMLData addedClusterNode = null;
			// Placeholder nodes are added for every known cluster not yet stored, so the resource
			// lists all clusters after any save.
			for (Iterator it = clusterManagers.values().iterator(); it.hasNext();)
			{
				ELTEngineProxyClusterManager manager = (ELTEngineProxyClusterManager) it.next();
				if (!serializedClusters.contains(manager.getClusterName()))
				{
					addedClusterNode = XMLData.valueOf("<?xml version=\"1.0\"?>\n<FaultToleranceCluster/>"); 
					addedClusterNode.setAttributeValue("name", manager.getClusterName());
					ftClusterList.addData(addedClusterNode);
				}
			}
			// Look up this cluster's node among the newly added ones:
			if (null == clusterNode)
			{
				// The cluster was not stored before, so its node is among the placeholders just
				// added and is found by a second scan.
				for (ISizedIterator clustersToStore = ftClusterList.getDocumentPartsByTagName("FaultToleranceCluster", false);
						clustersToStore.hasNext();)
				{
					XMLData storedNode = (XMLData) clustersToStore.next();
					String nodeName = storedNode.getAttributeStringValue("name", null);
					if (clusterMgr.getClusterName().equals(nodeName))
					{
						clusterNode = storedNode;
					}
				}
			}
			// Persist the state information of this fault-tolerance cluster:
			if (null != clusterNode)
			{
				// Old active-proxy and member data are cleared first, so stale entries never
				// survive a save.
				clusterNode.removeAttribute("activeProxy");
				clusterNode.removeChildNode("EngineProxyList");
				// Holding the manager's monitor reads the active proxy and member list as one
				// consistent snapshot against other code that locks the manager.
				synchronized (clusterMgr)
				{
					ELTEngineProxyConfig activeProxy = clusterMgr.getActiveProxy();
					List proxyList = clusterMgr.getRegisteredProxies();
					if (null != activeProxy)
					{
						clusterNode.setAttributeValue("activeProxy",
								activeProxy.getProxyName());
					}
					if (!proxyList.isEmpty())
					{
						XMLData engineProxyList = XMLData.valueOf("<?xml version=\"1.0\"?>\n<EngineProxyList/>");
						// Members are written from the last registered to the first.
						for (int i = proxyList.size() - 1; i >= 0; i--)
						{
							ELTEngineProxyConfig procConfig = (ELTEngineProxyConfig) proxyList.get(i);
							XMLData engProxy = XMLData.valueOf("<?xml version=\"1.0\"?>\n<EngineProxy/>");
							engProxy.setAttributeValue("name", procConfig.getProxyName());	
							engProxy.setAttributeValue("serverAddress", procConfig.getProxyHostAddress());
							engineProxyList.addData(engProxy);
						}
						clusterNode.addData(engineProxyList);
					}
				}
			}
			
			try
			{
				ftClusterList.saveToDirectory(resourcepath);
			}
			catch (DirectoryException e)
			{
				ELTSystem.getLogFacility().error().write(e);
			}
		}		
	}
}
