package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.esevent.ELTConnectionStateEvent;
import com.zalrizo.jms.JMSSystem;
import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.jms.methodinvoke.JMSInvokeTimeoutException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.thread.pool.ITask;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * The ELTEngineProxyClusterManager class encapsulates the
 * management of a cluster of proxies. This class MUST be constructed
 * with the data for at least one proxy.
 * 
 */
final class ELTEngineProxyClusterManager implements MessageListener
	{

	public ELTEngineProxyClusterManager(ELTAssistantForEngineProxies assistant, XMLData clusterData, ELTEngineProxyController controller)
		{
		ISizedIterator proxies;

		proxies = clusterData.getDocumentPartsByTagName("EngineProxy");
		if (null == proxies || 0 == proxies.size())
			{
			// clusterName is not yet assigned at this point, so the message shows null instead of
			// the configured name.
			throw new IllegalStateException("Cluster '"+clusterName+"' MUST have at least one memeber");
			}

		// Assigned after the member check, so a cluster without members fails before any field is
		// set.
		this.clusterName = clusterData.getAttributeStringValue("name");
		this.clusterData = clusterData;
		this.assistant = assistant;
		this.registeredProxies = new ArrayList(proxies.size());
		this.controller = controller;

		// Runs inside the constructor, so the connection subscriptions exist before any member
		// registers.
		monitorConnections(proxies);
		}
	
	/**
	 * Returns true if, from the perspective of this cluster manager, <proxy>
	 * is the currently active/primary member. A proxy-cluster has
	 * only one active/primary member at a time.
	 * 
	 * @param proxy
	 *           the proxy to check for activity
	 * 
	 * @return true if the specified <proxy> is currently the
	 *         active member.
	 */
	synchronized final boolean isActive(ELTEngineProxyConfig proxy)
		{
		// This is a reference comparison, not equals(), so a copy of the active config does not
		// count as active.
		return this.activeProxy == proxy;
		}

	/**
	 * Returns the current active proxy or null if there is no active proxy.
	 * 
	 * @return current active proxy
	 */
	final ELTEngineProxyConfig getActiveProxy()
		{
		return this.activeProxy;
		}
		
	/**
	 * Returns the list of the registered proxies.
	 * 
	 * @return List of registered proxies.
	 */
	final List getRegisteredProxies()
		{
		return this.registeredProxies;
		}
		
	/**
	 * Reinitialize the connection cluster monitoring
	 */
	final void reinitialize()
		{
		monitorConnections(this.clusterData.getDocumentPartsByTagName("EngineProxy"));
		}
		
	/**
	 * MessageListener implementation
	 */
	public final void onMessage(Message message)
		{
		try {
			Object data;	
			
			// With the ES provider the message itself is the event; other providers wrap it in an
			// ObjectMessage.
			if (this.topicProviderIsES)
				data = message;
				
			else data = ((ObjectMessage)message).getObject();
				
			if (data instanceof ELTConnectionStateEvent)
				{
				ELTConnectionStateEvent	cse;
				ELTConnectionState			state;
				String							clusterMessage;
				
				cse = (ELTConnectionStateEvent)data;
				state = cse.getConnectionState();
				
				// Locked on the set because this method runs on JMS delivery threads, apart from
				// the cluster's monitor.
				synchronized (this.activeConnections)
					{			
					if (state.isSessionActive())
						{
						this.activeConnections.add(cse.getConnectionName());
						clusterMessage = "ACTIVE";
						}
						
					else
						{
						this.activeConnections.remove(cse.getConnectionName());
						clusterMessage = "INACTIVE";
						}
					}

				ELTSystem.getLogFacility().debug().write(
					2,
					new Object[]{"FaultToleranceCluster", " '", this.clusterName, "' detected that ",
							"Connection", " '", cse.getConnectionName(),
							"' is ", clusterMessage, "."});						
				}				
			
			} catch (JMSException jmse)
					{
					ELTSystem.getLogFacility().error().write(jmse);
					}

		}
		
	/**
	 * Close down the JMS subscribers and session. Any JMSException
	 * is logged.
	 */
	final void close()
		{
		try {

				if (null != this.subscribers && 0 < this.subscribers.length)
					{
					for (int x = this.subscribers.length-1; 0 <= x; x--)
						{
						if (null != this.subscribers[x])
							this.subscribers[x].close();
						}
					}
					
				if (null != this.session)
					{
					this.session.close();				
					}				
					
			} catch(JMSException jmse)
					{
					ELTSystem.getLogFacility().error().write(jmse);
					}
		}
		
	/**
	 * Returns a Set containing the names of all the currently active 
	 * connections.
	 * 
	 * @return set of active connections in the system
	 */
	final Set getActiveConnections()
		{
		// Returns the live set, which onMessage changes under its own lock, so callers iterating
		// it should lock it too.
		return this.activeConnections;
		}
		
	/**
	 * Returns the configured name of this cluster.
	 * 
	 * @return configured name of this cluster
	 */
	final String getClusterName()
		{
		return this.clusterName;
		}
		
	/**
	 * Returns true if and only if <proxy> is a member of the engine
	 * proxy cluster.
	 * 
	 * @param proxy
	 * 				the proxy to be examined.
	 * 
	 * @return true if and only if it is a member
	 */
	final boolean isMemberOfCluster(ELTEngineProxyConfig proxy)
		{
		// The lookup is by name, so a proxy matches if its name appears among the configured
		// members.
		return (null != this.clusterData.getDocumentPart(new XMLDataPathElement(
				"EngineProxy", "name", proxy.getProxyName()), false));
		}
	
	/**
	 * Initializes the cluster information for proxy. All of
	 * the initial values required for
	 * the proxy would be obtained from this.clusterData (some of the attributes
	 * are also optionally allowed to be specified in the individual proxies data).
	 * Therefore, it is recommended that the cluster information be initialized
	 * for an ELTEngineProxyConfig only after it is know that the proxy is a
	 * member of the cluster. (see isMemberOfCluster(...)
	 * 
	 * @param proxy
	 *              the proxy for which to initialize a base set of cluster info
	 * 
	 * @return true only if this cluster is successfully initialized.
	 * 
	 * @see isMemberOfCluster(ELTEngineProxyConfig)
	 */
	final boolean initializeClusterConfig(ELTEngineProxyConfig proxy)
		{
		XMLData proxyData;
		
		proxyData = this.clusterData.getDocumentPart(new XMLDataPathElement(
				"EngineProxy", "name", proxy.getProxyName()), false);
		
		if (null != proxyData)
			{
			// Writes the cluster name into the member element, so later reads of that element
			// carry it.
			proxyData.setAttributeValue("clusterName", this.clusterName);
			// The cluster attributes are applied first and the member's own attributes second, so
			// settings on the member override those of the cluster.
			proxy.initializeClusterInfo(this.clusterData);
			proxy.initializeClusterInfo(proxyData);			
			return true;
			}
		
		return false;
		}
		
	/**
	 * Fully registers this process as a member of the cluster.  If the
	 * cluster has not been activated yet, then this method starts a timer to
	 * verify that the cluster has a primary within a reasonable time period.
	 * 
	 * @param proxyConfig
	 *              the configuration for this proxy
	 *              
	 * Precondition: <clusterConfiguration> MUST be configured for the
	 *                            <proxyConfig>
	 */
	final synchronized void registerClusterMember(final ELTEngineProxyConfig proxyConfig) throws JMSInvokeTimeoutException
		{
		addClusterMember(proxyConfig);

		/*
		 * If we have not yet activated this cluster and no active member
		 * has been found, launch a timer to wait for a reasonable time for
		 * one to start up.  If there is no active proxy, activateCluster.
		 */
		if (! this.activated)
			{
			// This fallback activates the cluster if no primary has come up within
			// reasonableClusterInitTime, which defaults to 180000 ms (3 minutes).
			GlobalSystem.getTimer().schedule(new TimerTask()
				{
				protected void onTimerEvent()
					{
					// The activation info is fetched before taking the lock, so a slow assistant
					// call does not block the manager.
					XMLData activationInfo = assistant.getActivationInfo(null);

					synchronized (ELTEngineProxyClusterManager.this)
						{
						if (! activated || null == activeProxy)
							{
							activateCluster(activationInfo, true);
							}
						}
					}
				}, 
					this.clusterData.getAttributeLongValue("reasonableClusterInitTime", 180000l));
			}

		// A rank 0 member, or any member once the cluster is already activated, triggers an
		// immediate activation attempt when there is no primary.
		if ( (null == this.activeProxy) &&
					(0 == proxyConfig.getClusterMemeberRank() ||
						this.activated) )
			{
			GlobalSystem.getThreadPool().runTask(new ITask()
				{
				public void run()
					{
					XMLData activationInfo = assistant.getActivationInfo(null);

					synchronized (ELTEngineProxyClusterManager.this)
						{
						// Checked again under the lock because another thread may have activated a
						// proxy since the task was queued.
						if ( (null == activeProxy) &&
								(0 == proxyConfig.getClusterMemeberRank() ||
									activated) )
							{
							activateCluster(activationInfo, true);
							}
						}
					}
				});
			}
		}


	/**
	 * Include <proxyConfig> in the list of cluster members.
	 * 
	 * @param proxyConfig
	 */
	final synchronized void addClusterMember(ELTEngineProxyConfig proxyConfig)
		{
		if (null != proxyConfig)
			{
			// equals() compares names, so this removes an earlier entry for the same proxy before
			// the new one is inserted.
			if (this.registeredProxies.remove(proxyConfig))
				{
				if (proxyConfig == this.activeProxy)
					{
					// Re-registering the active proxy clears it, so the next activation picks a
					// primary again.
					this.activeProxy = null;
					ELTSystem.getLogFacility().info().write(
						2,
						new Object[]{"The current active proxy ('", proxyConfig.getProxyName(), "') in cluster '",
							this.getClusterName(), "' is RE-registering forcing the manager to initiate a fail-over action."});
					}
					
				else ELTSystem.getLogFacility().warning().write(2,
					new Object[]{"Cluster '", this.getClusterName(), "' is replacing the entry for proxy '",
						proxyConfig.getProxyName(), "'."});
				}
				
			/*
 			 * Preserve the configured order of the registered members but do not allow
 			 * anything to override the current active member.
 			 */
			int slot;
			
			for (slot = 0; slot < this.registeredProxies.size(); slot++)
				{
				ELTEngineProxyConfig	config;
				
				config = (ELTEngineProxyConfig)this.registeredProxies.get(slot);				
				// The active member keeps its slot, and the scan always moves past it.
				if (config == this.activeProxy) continue;
				
				/*
				 * We insert the new member in front of the first proxy with lower priority,
				 * higher rank.  Rank 0 is a real special slot.
				 */				
				if (proxyConfig.getClusterMemeberRank() < config.getClusterMemeberRank()) break;								
				}

			// Example: with ranks [0, 2] and a new rank 1, the scan stops at slot 1, giving [0, 1,
			// 2]. Equal ranks go after the existing ones.
			ELTSystem.getLogFacility().info().write(2,
				new Object[]{"Cluster '", this.getClusterName(), "' is adding proxy '",
					proxyConfig.getProxyName(), "' in slot ", new Integer(slot), "."});
			
			this.registeredProxies.add(slot, proxyConfig);
			this.assistant.persistClusterStateInfo(this);
			}
		}

		
	/**
	 * Restore enough fail-over state from the AssistantForEngineProxies
	 * to operate as a proxy member of this cluster.
	 * 
	 */
	final synchronized void restoreActiveState()
		{
		if (! this.registeredProxies.isEmpty())
			{
			// Treats the head of the list as the primary, relying on the active proxy being kept
			// first.
			this.activeProxy = (ELTEngineProxyConfig)this.registeredProxies.get(0);
			this.activated = true;
			}
		}

	/**
	 * Called when <proxyConfig> is stopping and deactivateProxy
	 * determines if the proxy should be deactivated first. If deactivateProxy
	 * and <proxyConfig> is the active proxy,
	 * then an attempt will be made to de-activate the proxy. Note that the
	 * proxy is always unregistered if it is the active proxy. Any problems
	 * encountered while attemting to de-activate the proxy will only result
	 * in an error log, but not a failure to unregister the proxy or activate
	 * a new proxy in the cluster if this is the current active proxy.
	 * 
	 * If this is not the active proxy, then it is only unregistered as part
	 * of the cluster. Note, if this is called with a proxy that is not a
	 * part of the cluster, an error is logged but no action is taken.
	 *
	 * @param process
	 *           the process data for the proxy that is stopping
	 *           
	 * @param proxyConfig
	 *           the proxy that is stopping
	 *           
	 * @param deactivateProxy
	 *           forces a de-activate action on the active proxy if true.
	 */
	final synchronized void unregisterClusterMember(XMLData process, ELTEngineProxyConfig proxyConfig, boolean deactivateProxy)
		{
		if (this.activeProxy == proxyConfig)
			{
			try {
				ELTSystem.getLogFacility().warning().write(2,
					new Object[]{"Primary proxy '", this.activeProxy.getProxyName(), "' in cluster '",
					this.clusterName, "' is unregistering."});
				
				// Removes index 0 on the assumption that the active proxy is at the head of the
				// list.
				this.registeredProxies.remove(0);

				if (deactivateProxy)
					this.controller.deactivate(this.activeProxy);

				} catch (JMSInvokeTimeoutException ite) { }
					 catch (Throwable t) { ELTSystem.getLogFacility().error().write(t); }
			
			/*
			 * We want to activate the fail-over cluster member regardless of
			 * the problems un-registering or de-actiavting this member.
			 */
			activateCluster(process);
			}
			
		else if (this.registeredProxies.remove(proxyConfig))
			{
			this.assistant.persistClusterStateInfo(this);
			
			ELTSystem.getLogFacility().warning().write(2,
				new Object[]{"Non-primary proxy '", proxyConfig.getProxyName(), "' has unregistered from cluster '",
				this.clusterName, "'"});
			}
			
		else ELTSystem.getLogFacility().error().write(0,
			new Object[]{"Unknown proxy '", proxyConfig.getProxyName(), "' attempted to unregister from cluster '",
				this.clusterName, "'"});
		}
		
	/**
	 * Subscribes to the connection info topics of the connections of the
	 * selected proxy and drops subscriptions no longer configured.
	 */
	final private void monitorConnections(Iterator proxies)
		{
		XMLData	proxyData;
		String	initialProxy;
		List		connections;
		int		lowestRank;
		
		/*
		 * Use the proxy with the 'highest' rank to determine which connections to
		 * subscribe to.  NOTE: it is assumed that an invalid proxy elements
		 * are 'cached' prior to being passed to this method.
		 */
		proxyData = null;
		// Picks the member with the smallest rank; a rank of 0 stops the scan early, since no rank
		// can be lower.
		lowestRank = Integer.MAX_VALUE;
		while (proxies.hasNext())
			{
			XMLData	proxy;
			int		rank;
		
			proxy = (XMLData)proxies.next();
			rank = proxy.getAttributeIntValue("rank");
			if (rank >= lowestRank) continue;
			
			proxyData = proxy;
			lowestRank = rank;
			if (0 == rank) break;
			}

		// Throws a NullPointerException if no member has a rank below Integer.MAX_VALUE, because
		// proxyData stays null.
		initialProxy = proxyData.getAttributeStringValue("name");
		connections = this.assistant.getConnectionList(initialProxy);
		
		if (null != connections && ! connections.isEmpty())
			{
			try {
				// A new session is created on every call, including reinitialize, and the field is
				// replaced without closing the old one.
				this.session = ELTSystem.getTopicConnection().createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
				if (this.session instanceof ESSession)
					{
					((ESSession)this.session).initialize(initialProxy+" manager session");
					}
					
				this.topicProviderIsES = ELTSystem.isTopicProviderES();
				this.subscribers = new TopicSubscriber[connections.size()];
				
				if (null == this.activeConnections)
					this.activeConnections = new HashSet(connections.size());

				// The previous map keeps subscribers that should be reused, so connections that
				// are still configured are not subscribed twice.
				HashMap sbcrs = this.subscribersByConnection;
				this.subscribersByConnection = new HashMap(connections.size());				
				if (null == sbcrs)
					sbcrs = new HashMap();
			
				Iterator it = connections.iterator();
				for (int x = 0; it.hasNext(); x++)
					{
					String 	connName;
					Object[] customizers = {null};

					connName = (String)it.next();
					// Reused subscribers are not stored in the new subscribers array, so close()
					// only reaches the ones created in this pass.
					if (sbcrs.containsKey(connName))
						{
						this.subscribersByConnection.put(connName, sbcrs.get(connName));
						}
						
					else
						{
						customizers[0] = connName;
						String name = JMSSystem.getDestinationNameBuilderManager().getDestinationNameBuilder(ELTEngineJMSUtil.TOPICTYPE_CONNECTION_INFO).buildDestinationName(customizers);
						Topic connInfo = this.session.createTopic(name);
					
						this.subscribers[x] = this.session.createSubscriber(connInfo);
						this.subscribers[x].setMessageListener(this);
						this.subscribersByConnection.put(connName, this.subscribers[x]);
						ELTSystem.getLogFacility().info().write(
							2,
							new Object[]{"FaultToleranceCluster", " '", this.clusterName, "' is monitoring the status of ",
									"Connection", " '", connName, "'."});						
						}
					}
					
				/*
				 * Close the subscriptions of connections that are no longer configured.
				 */
				it = sbcrs.keySet().iterator();
				// Closes subscribers for connections that are no longer in the configured list.
				while (it.hasNext())
					{
					String 	connName;					
					
					connName = (String)it.next();
					if (! this.subscribersByConnection.containsKey(connName))
						{
						((TopicSubscriber)sbcrs.get(connName)).close();
						ELTSystem.getLogFacility().info().write(
							2,
							new Object[]{"FaultToleranceCluster", " '", this.clusterName, "' stop monitoring the status of ",
								"Connection", " '", connName, "' due to removing from configuration."});							
						}
					}
										
				} catch (JMSException jmse)
						{
						ELTSystem.getLogFacility().error().write(jmse);
						}
			}
		}

	/**
	 * Activates the cluster without re-storing the supplied activation info.
	 * 
	 * @param activationInfo
	 *           the activation informtion to be persisted for this cluster.
	 */
	final private void activateCluster(XMLData activationInfo)
		{
		activateCluster(activationInfo, false);
		}
	
	/**
	 * Activates this cluster as a whole by activating the first registered
	 * member and broadcasting the fail-over info. Members that fail to
	 * activate are de-activated and removed in turn. The proxy
	 * that is the active proxy upon termination of this method is the
	 * bonefied active proxy for this cluster.
	 * 
	 * @param activationInfo
	 *           the activation informtion to be persisted for this cluster.
	 *           
	 * @param reStoreState
	 *           specifies that the supplied activation info is to be stored with the assistant
	 */   
	private void activateCluster(XMLData activationInfo, boolean reStoreState)
		{
		boolean providedActivationInfo = (null != activationInfo);

		// Clears the primary first, so isActive is false for every member while activation runs.
		this.activeProxy = null;
		if (! this.registeredProxies.isEmpty())
			{
			while (true)
				{
				try {
					// Always tries the head of the list; members that fail are removed, so the
					// next one moves to the head.
					this.activeProxy = (ELTEngineProxyConfig)this.registeredProxies.get(0);						
					ELTSystem.getLogFacility().warning().write(2,
						new Object[]{"Cluster '", this.clusterName, "' is attempting to activate proxy '",
							this.activeProxy.getProxyName(), "'."});
					
					/*
					 * If the activation info is not supplied, use the assistant to get it.
					 */
					if (! providedActivationInfo)
						{
						activationInfo = this.assistant.getActivationInfo(this.activeProxy);
						}
						
					else if (reStoreState)
						{
						this.assistant.updateActivationInfo(activationInfo, this); // persist cluster state
						}

					// Needs activationInfo to be non-null here, either passed in by the caller or
					// obtained from the assistant.
					this.controller.activate(this.activeProxy, activationInfo.stringValue());
					ELTSystem.getLogFacility().warning().write(2,
						new Object[]{"Proxy '", this.activeProxy.getProxyName(), "' is now the primary for cluster '",
						this.clusterName, "'."});
						
					XMLData failoverInfo = XMLData.valueOf("<?xml version=\"1.0\"?>\n<EngineProxyFailoverInfo/>");
					failoverInfo.setAttributeValue("clusterName", this.clusterName);
					failoverInfo.setAttributeValue("proxyName", this.activeProxy.getProxyName());
					
					this.controller.broadcastProxyFailover(failoverInfo.stringValue());
					
					this.activated = true;
					// The new state is saved only after the failover broadcast succeeds.
					this.assistant.persistClusterStateInfo(this); // persist the new activated cluster state
														
					break;					
					
					} catch(JMSInvokeTimeoutException ite)
							{
							
							ELTSystem.getLogFacility().error().write(0,
								new Object[]{"Proxy '", this.activeProxy.getProxyName(), "' in cluster '",
								this.clusterName, "' failed to activate in ",
								new Long(this.activeProxy.getReasonableProxyActivateTime()),
								" msec."});
								
							/*
							 * We force the a de-activation of the proxy as fail-over is awaiting 
							 * cluster activation.
							 */
							this.controller.deactivateAsynchronously(this.activeProxy);
							
							// Removing the failed member means the loop ends, since each pass
							// either succeeds or makes the list shorter.
							this.registeredProxies.remove(0);							
							this.activeProxy = null;								
							
							} catch(Throwable t)
									{
									ELTSystem.getLogFacility().error().write(t);
									
									ELTSystem.getLogFacility().error().write(0,
										new Object[]{"Proxy '", this.activeProxy.getProxyName(), "' in cluster '",
										this.clusterName, "' failed to activate in ",
										new Long(this.activeProxy.getReasonableProxyActivateTime()),
										" msec."});
										
									/*
									 * We force the a de-activation of the proxy as fail-over is awaiting 
									 * cluster activation.
									 */
									this.controller.deactivateAsynchronously(this.activeProxy);
									
									this.registeredProxies.remove(0);
									this.activeProxy = null;
									}
				
				if (this.registeredProxies.isEmpty())
					{
					ELTSystem.getLogFacility().error().write(0,
						new Object[]{"Unable to activate cluster '", this.clusterName,
						"' because none of it's members are able to activate"});
					break;
					}
				}
			}

			else ELTSystem.getLogFacility().error().write(0,
						new Object[]{"Unable to activate cluster '", this.clusterName,
						"' because no members are registered"});		

		// Set even when no member activated, so the registration timer does not start again.
		this.activated = true;
		}
	
	private boolean	activated;

	/***************************************************************
	 * The currently active/primary proxy member
	 */
	private ELTEngineProxyConfig activeProxy;
	
	/***************************************************************
	 * The set of connections that are currently active.
	 */
	private Set							activeConnections;
	
	/***************************************************************
	 * The name of this cluster
	 */
	private String						clusterName;

	/***************************************************************
	 * The assistant
	 */
	private ELTAssistantForEngineProxies	assistant;

	/***************************************************************
	 * The cluster node element tree for this cluster
	 */
	private XMLData						clusterData;

	/***************************************************************
	 * The list of registered proxies in this cluster. The first
	 * elements of the list is order by the rank and the first-now-started
	 * status of the proxy. If there is an active proxy in this list
	 * then the active proxy is first. 
	 */
	private List 						registeredProxies;
	
	/***************************************************************
	 * The proxy controller use for activation and de-activation
	 * within the cluster.
	 */
	private ELTEngineProxyController	controller;

	/***************************************************************
	 * Used to close the JMS objects.
	 */
	private TopicSubscriber[]	subscribers;
	private HashMap				subscribersByConnection;
	private TopicSession			session;
	
	private boolean				topicProviderIsES;
	

	}
