package com.zalrizo.appadmin;

import com.zalrizo.appadmin.configprovider.AppAdminConfigProvider;
import com.zalrizo.appadmin.esevent.AppAdminJMSUtil;
import com.zalrizo.appadmin.esevent.ComponentFailPingEvent;
import com.zalrizo.appadmin.esevent.ComponentIsReadyEvent;
import com.zalrizo.appadmin.esevent.ComponentIsUnavailableEvent;
import com.zalrizo.appadmin.esevent.ComponentOperatorEvent;
import com.zalrizo.appadmin.esevent.ComponentOperatorInitializeEvent;
import com.zalrizo.appadmin.esevent.ComponentRegisteredEvent;
import com.zalrizo.appadmin.esevent.ComponentSuccessfullPingEvent;
import com.zalrizo.appadmin.esevent.ComponentUnregisteredEvent;
import com.zalrizo.appadmin.exception.OperatorNotFoundException;
import com.zalrizo.appadmin.schedule.ScheduledCommand;
import com.zalrizo.appadmin.schedule.configprovider.IScheduledCommandConfigProvider;
import com.zalrizo.appadmin.schedule.configprovider.IScheduledCommandListConfigProvider;
import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.IDirectoryResource;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.jms.eventsrvc.topic.ESTopicConnection;
import com.zalrizo.recovery.RecoverySystem;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IMiddlewareAdapter;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.IUninitializer;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.IntToObjectHashMap;
import com.zalrizo.util.mutabletypes.MutableBoolean;
import com.zalrizo.util.xml.XMLData;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Implementation of {@link com.zalrizo.appadmin.IAppAdmin}.
 * Provides mechanism for tracking state of the application components.
 *
 * @see com.zalrizo.appadmin.IAppAdmin
 */
public final class AppAdmin implements IAppAdmin, ICommandExecutionListener, MessageListener {
	
	//#region Constants (3)

	private static final String appAdminName = "AppAdmin";
	private static final String stateRootTag = "AppAdminState";
	private static final String handleAttributeName = "handle";

	//#endregion Constants 
	/**
	 * Create an instance of AppAdmin.
	 * @param configProvider
	 * the provider for configuration parameters.
	 */
	public AppAdmin(AppAdminConfigProvider configProvider) {
		
		// The ping watcher is created before JMS setup and state restore, because restoreState and
		// markComponentReady may add watches to it.
		pingWatcher = new ComponentOperatorWatcher(this, configProvider.getPingInterval(), configProvider.getPingerTimeout());
		completeJMSInitialization();

		monitoringAgent = configProvider.getSystemMonitoringAgent();
		
		scheduledCommandListProvider = configProvider.getScheduledCommandListConfigProvider();
		if (null != scheduledCommandListProvider) {
			scheduleCommands();
		}
		
		statePersistenceResource = configProvider.getStatePersistenceResource();
		if (null != statePersistenceResource) {
			try {
				IDirectoryResource resource = SimpleDirectoryAccess.retrieveResource(statePersistenceResource);
				if (null != resource) {
					// Restore runs after scheduling and JMS setup, so events published for stale
					// components during restore have a publisher to go out on.
					restoreState(configProvider, XMLData.createOnResource(resource));
				}
			} catch (DirectoryException e) {
				GlobalSystem.getLogFacility().warning().write(e);
			}
		}
		// restoreState may already have built the dependency manager from persisted data, so it is
		// only built from configuration when still missing.
		if (null == dependencyManager) {
			initDependencyManager(configProvider);
		}
		// A counter restored from persisted state is kept; only a fresh start with no saved
		// counter is seeded from the clock, so ids from a previous run are unlikely to be reused.
		if (0 == numericIdCounter) {
			numericIdCounter = currentSecondOfWeek();
		}
		GlobalSystem.registerUninitializer(new UnInitializer());
		
		GlobalSystem.getCmdInterpreter().registerCmdHandler(
				"appAdmin",
				new AppAdminCommandGroup(this),
				"AppAdmin command group",
				new String[] {"aa"});
		
		GlobalSystem.getLogFacility().debug().write("numericIdCounter_ is setup to " + numericIdCounter);
		
		
	}

	/**
	 * called when recovery is needed
	 * 
	 */
	public void recover() {
		// Publishes recovery completion to threads blocked in registerComponentOperator. The flag
		// is set in finally, so registrations are released even if recovery throws.
		synchronized (recoveryCompleted) {
			
			
			try {
				if (null != RecoverySystem.getRecoveryServer()) {
					RecoverySystem.getRecoveryServer().recover(appAdminName);
				}
			} finally {
				recoveryCompleted.setValue(true);
				recoveryCompleted.notifyAll();
			}

		}
	}

	/**
	 * Packs the local day-of-week, hour, minute and second into one number used to seed the id
	 * counter. For example, Monday (DAY_OF_WEEK 2) 10:30:15 gives 15 + 60 * (30 + 60 * (10 + 24 *
	 * 2)) = 210615. DAY_OF_WEEK runs 1 to 7, so the result lies between 86400 and 691199.
	 */
	private int currentSecondOfWeek() {
		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.SECOND)+ 
		60 * (calendar.get(Calendar.MINUTE) + 
		60 * (calendar.get(Calendar.HOUR_OF_DAY) + 
		24 * calendar.get(Calendar.DAY_OF_WEEK)));
	}

	/**
	 * This method will initialize the publisher and subscriber used for system events.
	 */
	public synchronized void completeJMSInitialization() {
		
		initializeAppAdminPublisher();
		initializeAppAdminSubscriber();
		
	}

	/**
	 * Called by a component operator implementation in order to register itself 
	 * as a running component.
	 * Waits until recover() has completed.
	 * 
	 * @param componentOperator
	 * component operator instance
	 * @param xmlData
	 * descriptor of operator, for example operator name, name of operator class, etc
	 * @return
	 * registration data holding the numeric id and the handle assigned by AppAdmin.
	 * 
	 */
	public XMLData registerComponentOperator(IComponentOperator componentOperator, XMLData xmlData) throws CannotConnectException {
		// Blocks until recover() has run at least once. An interrupt is logged and the wait
		// resumes, so interruption alone never ends the wait.
		synchronized (recoveryCompleted) {
			while (!recoveryCompleted.getValue()) {
				try {
					recoveryCompleted.wait();
				} catch (InterruptedException e) {
					GlobalSystem.getLogFacility().error().write(e);
				}
			}
		}
		return registerComponentOperatorImpl(componentOperator, xmlData);
	}
	
	/**
	 * Called by a component operator implementation from a recover system in order to register itself 
	 * as a running component.
	 * A component operator already registered under the same handle will be removed.
	 * Unlike registerComponentOperator, this method does not wait till recover() method is called.
	 * 
	 * @param componentOperator
	 * component operator instance
	 * @param xmlData
	 * descriptor of operator, for example operator name, name of operator class, etc
	 * @return
	 * registration data holding the numeric id and the handle assigned by AppAdmin.
	 * 
	 */
	public XMLData recoverComponentOperator(IComponentOperator componentOperator, XMLData xmlData) throws CannotConnectException {
		return registerComponentOperatorImpl(componentOperator, xmlData);
	}
	
	/**
	 * Called by a component operator implementation in order to register itself 
	 * as a running component.
	 * 
	 * @param componentOperator
	 * component operator instance
	 * @param xmlData
	 * descriptor of operator, for example operator name, name of operator class, etc
	 * @return
	 * registration data holding the numeric id and the handle assigned by AppAdmin.
	 * 
	 */
	protected synchronized XMLData registerComponentOperatorImpl(IComponentOperator componentOperator, XMLData xmlData) throws CannotConnectException 
	{
		boolean recoveryMode;
		int currentNumericId;
		
		// Result of registration
		XMLData xmlDataRetVal = null;
		
		// If AppAdmin has already tracked an operator component
		// with this numericId, then reset current value of
		// numericIdCounter_ to the higher value
		
		if (null != xmlData && xmlData.isAttributeSet("numericid")) {
			
			// This registration is for recovery purposes
			// AppAdmin numeric id is used for handle registered operator
			recoveryMode = true;
			
			currentNumericId = xmlData.getAttributeIntValue("numericid");
			// A recovered id at or above the counter moves the counter past it, so later ids
			// assigned here never collide with recovered ones.
			if (numericIdCounter <= currentNumericId) {
				numericIdCounter = currentNumericId + 1;
			}
			 
		} else {
			// This is normal registration. AppAdmin will use it's own numeric id for
			// new operator and operator should know it.
			
			
			recoveryMode = false;
			// The id is written back into the descriptor so it is persisted with the entry and a
			// later recovery re-registers under the same id.
			currentNumericId = numericIdCounter++;
			
			if (null != xmlData)  {
				xmlData.setAttributeValue("numericid", currentNumericId);
			}
		}
		
		// Prepare result xmlResult that will be returned back to component
		xmlDataRetVal = new XMLData();
		xmlDataRetVal.setAttributeValue("numericid", currentNumericId);

		ComponentOperatorData operatorData = new ComponentOperatorData(xmlData);
		
		boolean generateHandle = operatorData.shouldGenerateUniqueProcessHandle();
		
		// Set handle, e.g. operatorType::operatorName::numericId if generateUniqueHandle is set,
		// otherwise operatorType::operatorName
		String operatorTypesName = operatorData.getType();
		String operatorName = operatorData.getName();
		
		// Example: type "Gate", name "main", generateHandle true, id 42 gives "Gate::main::42".
		// Without the unique flag, a second operator with the same type and name replaces the
		// first.
		String handle = operatorTypesName + 
		                ((operatorName != null && operatorName.length() > 0)?"::"+operatorName:"") + 
						(generateHandle?"::"+currentNumericId:"");
		
		// Get component operator with the same name from collection
		// In case of recovery, remove previous instance
		ComponentOperatorEntry prevComponentOperatorEntry = entriesByHandle.remove(handle);
		if (prevComponentOperatorEntry != null)
		{
			// Component operator with this name was found
			
			// Clean up before adding new one
			cleanUpComponent(handle, prevComponentOperatorEntry);
		}

		// Register generated name in XML data, this handle will be used by AppAdmin for communication with component
		xmlDataRetVal.setAttributeValue(handleAttributeName, handle);
		
		// Set dependecies
		if (null != dependencyManager) {
			operatorData.setDependencies(dependencyManager.getComponentDependencyList(handle));
		}
		// Set genereated name for component operator data
		operatorData.setHandle(handle);
		
		// Add component operator to storages 
		ComponentOperatorEntry newComponentOperatorEntry = new ComponentOperatorEntry(componentOperator, operatorData);
		entriesByHandle.put(handle, newComponentOperatorEntry);
	
		handlesByNumericId.put(currentNumericId, handle);
		
		persistState(); // Persist

		// Create component registered event and publish
		GlobalSystem.getLogFacility().info().write(((recoveryMode)?"Re-register ":"Register ") + "component with numericId=" + currentNumericId + ", name=" + handle);
		publishEvent(new ComponentRegisteredEvent(operatorData));

		// If component use ES events provider, we need to add infomation about ES event broker
		if (GlobalSystem.isTopicProviderES()) {
			// Name of the event broker of the topic connection used by AppAdmin
			xmlDataRetVal.setAttributeValue("appAdminEventBrokerName", ((ESTopicConnection)GlobalSystem.getTopicConnection()).getEventBroker().getName());
		}

		// Watching starts 30 seconds after registration, giving the component time to come up. The
		// entry is looked up again under the AppAdmin lock, since it may have been unregistered or
		// replaced in the meantime.
		GlobalSystem.getTimer().schedule(new TimerTask() {
			
			protected void onTimerEvent() 
			{
				// Skips the watch if the system is shutting down or not yet initialized when the
				// timer fires.
				if(!GlobalSystem.isInitialized()){
					return;
				}
				synchronized(AppAdmin.this) 
				{
					ComponentOperatorEntry entry = entriesByHandle.get(handle);
					
					if(entry != null && entry.getOperatorData().isWatched()) {
						pingWatcher.addWatch(handle,entry.getAvgLengthOfTimeToPerformPing());
					}
					
				}
			}
		}, 30000);

		return xmlDataRetVal;
	}

	/**
	 * Called by component operator in order to notify AppAdmin about 
	 * initialization of component is completed successfully. 
	 * Component is ready to receive client requests.
	 * 
	 * @param componentOperatorName
	 * the handle assigned to the operator by AppAdmin.
	 * @param data - contains information specific to this operator type. Example: for message gate operator, it may be the subscribers list.
	 */
	public synchronized void notifyComponentOperatorIsReady(String componentOperatorName, XMLData data) throws CannotConnectException
	{
		ComponentOperatorEntry entry = entriesByHandle.get(componentOperatorName);

		// Readiness is recorded even for an unknown handle, so the dependency manager still learns
		// of it. The event then falls back to a bare handle with no type and startTime -1.
		this.markComponentReady(componentOperatorName);
		
		ComponentIsReadyEvent event; 
		if (entry != null) {
			event = new ComponentIsReadyEvent(entry.getOperatorData());
		} else {
			event =  new ComponentIsReadyEvent(
					componentOperatorName, // handle
					null, // type
					0, // generateUniqueHandle
					-1 // startTime
			);
		}
		event.setData(data);

		// Publish event about ready component operator
		publishEvent(event);
		GlobalSystem.getLogFacility().debug().write(0, "Component with handle: " + componentOperatorName + 
				" is ready at " + System.currentTimeMillis());
	}

	/**
	 * Get handle by numeric id of registered operator
	 * @param numericId - id assigned to the component by AppAdmin during registration
	 */
	public synchronized String getComponentOperatorHandle(int numericId) throws CannotConnectException, OperatorNotFoundException
	{
		String handle = (String)handlesByNumericId.get(numericId);
		
		if (handle == null)
		{
			// Component operator with this numric Id was not found
			throw new OperatorNotFoundException(numericId);
		}
	
		return handle;	
	}

	/**
	 * Called by component operator in order to notify AppAdmin the component 
	 * can't receive requests.
	 * 
	 * @param operatorHandle
	 * the operator handle
	 */
	public synchronized void notifyComponentOperatorIsUnavailable(String operatorHandle) throws CannotConnectException
	{
		ComponentOperatorEntry entry = entriesByHandle.get(operatorHandle);
		
		ComponentIsUnavailableEvent event; 
		if (entry != null) {
			event = new ComponentIsUnavailableEvent(entry.getOperatorData());
		} else {
			event =  new ComponentIsUnavailableEvent(
					operatorHandle, // handle
					null, // type
					0, // generateUniqueHandle
					-1 // startTime
			);
		}
	
		// Publish event about unavailable component operator
		publishEvent(event);
		GlobalSystem.getLogFacility().debug().write(0, "Component with handle: " + operatorHandle + 
				" became unavailable at " + System.currentTimeMillis());
	}

	private void markComponentReady(String componentOperatorName) {
		// The monitoring agent is started only when this process's own handle becomes ready.
		if (null != monitoringAgent && GlobalSystem.getProcessHandle().equals(componentOperatorName)) {
			monitoringAgent.initialize();
		}
		
		if(dependencyManager != null) {
			dependencyManager.setComponentIsReady(componentOperatorName);
		}
		
		ComponentOperatorEntry entry = entriesByHandle.get(componentOperatorName);
		if(entry != null) {
			entry.getOperatorData().setIsReady(true);
			
			if(entry.getOperatorData().isWatched()) {
				GlobalSystem.getLogFacility().debug().write(0, "AppAdmin will ping component with handle: " + componentOperatorName + 
						" at " + System.currentTimeMillis());
				// Seeds the ping timing with the full pinger timeout, so the first average is
				// conservative.
				entry.setLengthOfTimeToPerformLastPing(pingWatcher.getPingerTimeOutInterval());
				pingWatcher.addWatch(componentOperatorName, entry.getAvgLengthOfTimeToPerformPing());
			}
		}
		persistState(); // Persist
	}

	/**
	 * Called by component operator in order to unregister itself.
	 * 
	 * @param componentOperatorName
	 * @throws CannotConnectException
	 */
	public synchronized void unregisterComponentOperator(String componentOperatorName)
		throws CannotConnectException
	{
		ComponentOperatorEntry componentOperatorEntry = entriesByHandle.remove(componentOperatorName);
		if (null == componentOperatorEntry) {
			GlobalSystem.getLogFacility().warning().write(0, "Attempt to unregister an unknown component operator with handle '" + componentOperatorName + "'");
			return;
		}
		cleanUpComponent(componentOperatorName, componentOperatorEntry);
	}
	
	
	
	
	/**
	 * Get the entry of a registered component operator by its handle
	 * @param componentOperatorName
	 * @return the entry, or null if no operator is registered with this handle
	 */
	synchronized ComponentOperatorEntry getComponentOperatorEntry(String componentOperatorName) {
		return entriesByHandle.get(componentOperatorName);
	}


	/**
	 * publish an opeartor has failed the ping operation
	 * @param handle
	 */
	public synchronized void publishAboutFailedPing(String handle) 
	{
		ComponentOperatorEntry entry;
		entry = entriesByHandle.get(handle);
		ComponentOperatorData data;
		// The entry is dereferenced without a null check, so the handle must still be registered
		// when this is called.
		data = entry.getOperatorData();

		if(data != null) {
			
			publishEvent(new ComponentFailPingEvent(data));
		
		}
	}

	public synchronized void publishAboutSuccessfulPing(String handle) 
	{
		ComponentOperatorEntry entry;
		entry = entriesByHandle.get(handle);
		ComponentOperatorData data;
		data = entry.getOperatorData();

		if(data != null) {
			publishEvent(new ComponentSuccessfullPingEvent(data));
		}
	}

	/**
	 * Callers must have already removed the entry from entriesByHandle; this method only releases
	 * what hangs off it. State is persisted whether or not data is present.
	 */
	private void cleanUpComponent(String componentOperatorName, ComponentOperatorEntry componentOperatorEntry) throws CannotConnectException {
	
		GlobalSystem.getLogFacility().debug().write(0, "Unregistered component with name: " + componentOperatorName);
		
		boolean notifyUnregistered = false;
		ComponentOperatorData data = componentOperatorEntry.getOperatorData();
		if (null != data) {
			String reference = data.getRecoveryRef();
			if (null != reference) {
				try {
					if (SimpleDirectoryAccess.containsResource(reference)) {
						GlobalSystem.getLogFacility().info().write("Removing recovery reference " + reference + " for component with handle " + componentOperatorName);
						SimpleDirectoryAccess.removeResource(reference);
					}
				} catch (DirectoryException e) {
					GlobalSystem.getLogFacility().warning().write(
							"Removal of recovery reference " + reference + " for component with handle " + 
							componentOperatorName + " failed with error: " + e.getLocalizedMessage());
				}
			}
			handlesByNumericId.remove(data.getNumericId());
			if(data.isWatched()) {
				pingWatcher.removeWatch(componentOperatorName,componentOperatorEntry.getAvgLengthOfTimeToPerformPing());
			}
			if (null != dependencyManager) {
				dependencyManager.setComponentIsNotReady(componentOperatorName);
			}
			notifyUnregistered = true;
		}
		persistState();

		// Events are published only when operator data existed; an entry with no data just
		// triggers a persist.
		if (notifyUnregistered && null != publisher) {
			// Create component unregistered event and publish
			publishEvent(new ComponentIsUnavailableEvent(data));
			publishEvent(new ComponentUnregisteredEvent(data));
		}
	}
	
	public void onMessage(Message msg) 
	{

		try {
			
			// Extract object from message - in case of embedded server, the 
			// message is already our object
			Object obj;
			// With the ES provider, messages arrive as the event objects themselves. Otherwise the
			// event is carried inside a JMS ObjectMessage.
			if (GlobalSystem.isTopicProviderES()) {
				obj = msg;
			} else {
				obj = ((ObjectMessage)msg).getObject();
			}
			
			if (obj instanceof ComponentOperatorInitializeEvent)
			{
				ComponentOperatorInitializeEvent initEvent = (ComponentOperatorInitializeEvent)obj;
				// AppAdmin also receives its own completion replies on this topic. Only incomplete
				// init events are answered, which stops an endless echo.
				if (!initEvent.isComplete())
				{
					GlobalSystem.getLogFacility().debug().write("************ Appadmin received init event from " + initEvent.getHandle());
					
					// Send a complete event back
					ComponentOperatorInitializeEvent complete = new ComponentOperatorInitializeEvent(initEvent, true);
					publishEvent(complete);
				}
			}
		}
		catch (JMSException je)
		{
			GlobalSystem.getLogFacility().error().write(je);
		}
	}
	
	public void beforeExecution(String handle, UserTicket userTicket,
			String cmdToExec) {
		GlobalSystem.getLogFacility().info().write(("Command '" +
				cmdToExec + "' will be executed on operator '" +
				handle + "' as requested by user '" +
				userTicket.getUserId()+ "' from process '" +
				userTicket.getProcessHandle() + "' running at host '" +
				userTicket.getHostId()+ "'..."));
	}
	
	public void afterExecution(String handle, UserTicket userTicket,
			String cmdToExec, String dataToSend) {
		GlobalSystem.getLogFacility().info().write(("Command '" +
				cmdToExec + "' was executed on operator '" +
				handle + "' as requested by user '" +
				userTicket.getUserId()+ "' from process '" +
				userTicket.getProcessHandle() + "' running at host '" +
				userTicket.getHostId()+ "'.\nCommand output:\n" +
				dataToSend));
	}

	/**
	 * Initialize the topic appAdmin publisher
	 */
	protected void initializeAppAdminPublisher() {
		// Idempotent, so completeJMSInitialization can be called again after a session becomes
		// available without creating a second publisher.
		if(null == publisher) {
			TopicSession topicSession = GlobalSystem.getDefaultTopicSession();
			if (null != topicSession) {
				try {
					publisher = topicSession.createPublisher(topicSession.createTopic(AppAdminJMSUtil.getAppAdminDestination()));
				} catch (JMSException e) {
					GlobalSystem.getLogFacility().error().write(e);
				}
			}
		}
	}

	/**
	 * Initialize the topic appAdmin subscriber
	 */
	protected void initializeAppAdminSubscriber() {
		if (null == subscriber) {
			TopicSession topicSession = GlobalSystem.getDefaultTopicSession();
			if (null != topicSession) {
				try {
					subscriber = topicSession.createSubscriber(topicSession.createTopic(AppAdminJMSUtil.getAppAdminDestination()));
					subscriber.setMessageListener(this);
				} catch (JMSException e) {
					GlobalSystem.getLogFacility().error().write(e);
				}
			}
		}
	}
	

	/**
	 * User to start running scheduled commands
	 *
	 */
	protected void scheduleCommands()
	{
		// Start scheduled commands
		if (scheduledCommandListProvider != null)
		{
			Iterator it = scheduledCommandListProvider.getIterator();
			while (it.hasNext())
			{
				IScheduledCommandConfigProvider configProvider = (IScheduledCommandConfigProvider)it.next();
				ScheduledCommand command = new AppAdminScheduledCommand(configProvider, this);
				scheduledCommands.add(command);
				command.start();
			}
		}
	}
	
	
	/**
	 * Get component operator by the name
	 * 
	 * @param componentOperatorName
	 * @return
	 * @throws CannotConnectException
	 * @throws OperatorNotFoundException
	 */
	public synchronized IComponentOperator getComponentOperator(String componentOperatorName)
		throws CannotConnectException, OperatorNotFoundException {
	
		ComponentOperatorEntry componentOperatorEntry = getComponentOperatorEntry(
			componentOperatorName);
	
		if (componentOperatorEntry != null)
		{
			return componentOperatorEntry.getOperator();		
		}
		else
		{
			// Component operator with this name was not found
			throw new OperatorNotFoundException(componentOperatorName);
		}
	}


	/**
	 * Get all handles of registered Component Operator
	 */
	public synchronized String[] getComponentOperatorList()
		throws CannotConnectException
	{
		String[] keysArray = new String[entriesByHandle.keySet().size()];
		
		entriesByHandle.keySet().toArray(keysArray);

		return keysArray;
	}


	/**
	 * Get all registratin info's of registered Component Operator
	 */
	public synchronized ComponentOperatorData[] getComponentOperatorDataList() throws CannotConnectException
	{
		ComponentOperatorData[] registrationInfoArray = new ComponentOperatorData[entriesByHandle.values().size()];
		
		Iterator iterator = entriesByHandle.values().iterator();

		// The bound on both the array length and the iterator guards against a size mismatch
		// between sizing the array and iterating.
		for (int i = 0; i < registrationInfoArray.length && iterator.hasNext(); i++)
		{
			registrationInfoArray[i] = ((ComponentOperatorEntry)iterator.next()).getOperatorData();
		}

		return registrationInfoArray;
	}

	/**
	 * Get componentOpeatorData by handle
	 */
	public synchronized ComponentOperatorData getComponentOperatorData(String handle) throws CannotConnectException, OperatorNotFoundException
	{
		ComponentOperatorEntry cooe = entriesByHandle.get(handle);
				
		if (cooe != null)
		{
			return cooe.getOperatorData();
		} 
		else
		{
			// Component operator with this name was not found
			throw new OperatorNotFoundException(handle);
		}
	}

	/**
	 * Get component ready state list
	 */
	public synchronized ComponentReadyState[] getComponentReadyStateList() throws CannotConnectException {
		
		if(dependencyManager != null) {
			return dependencyManager.getComponentReadyStateList();
		} else {
			return new ComponentReadyState[0];
		}
	}
	
	/**
	 * get current system time with millisecond resolution.
	 * @return long.
	 */
	public long getServerTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Force a watch pass by the pingWatcher.
	 * 
	 * @return the result of the ping watcher, or -1 if there is no ping watcher.
	 */
	public int forcePingComponents() throws CannotConnectException {
		if(pingWatcher!=null) {
			return pingWatcher.forcePingComponents();
		} else {
			return -1;
		}
	}
	
	/**
	 * Get the list of the stale (inaccessible) components 
	 * @return
	 */
	public String [] getStaleComponentsList() {
		return pingWatcher.getStaleComponentsList();
	}

	private void initDependencyManager(AppAdminConfigProvider configProvider) {
		String filename = configProvider.getComponentDependencyMapResource();
		try {
			if(filename == null || filename.length() == 0) {
				dependencyManager = new ComponentDependencyManager();
			} else {
				dependencyManager = new ComponentDependencyManager(filename);
			}
		} catch (ParseException e) {
			GlobalSystem.getLogFacility().error().write("Invalid resource for component dependency manager: " + e);
		}
	}
	
	/**
	 * Rewrites the whole state document on every change: the id counter, the dependency map and
	 * every entry. A save failure is only logged.
	 */
	private void persistState() {
		if (null != statePersistenceResource) {
			XMLData state = XMLData.valueOf("<?xml version=\"1.0\"?>\n<" + stateRootTag + "/>");
			state.setAttributeValue("numericid", numericIdCounter);
			if (null != dependencyManager) {
				state.addData(dependencyManager.toXMLData());
			}
			Iterator iterator = entriesByHandle.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				state.addData(((ComponentOperatorEntry) entry.getValue()).toXMLData());
			}
			try {
				state.saveToDirectory(statePersistenceResource);		
			} catch (DirectoryException e) {
				GlobalSystem.getLogFacility().info().write(e);
			}
		}
	}

	/**
	 *  Restore local state.
	 */
	private synchronized void restoreState(AppAdminConfigProvider configProvider, XMLData statedata) {
		
		// A missing counter attribute in the saved state overwrites the counter; the constructor
		// reseeds it from the clock only when the value is 0.
		numericIdCounter = statedata.getAttributeIntValue("numericid");
		
		
		XMLData dependencyPart = statedata.getDocumentPart("ComponentDependencyMap",false);
		if (null != dependencyPart) {
			try {
				dependencyManager = new ComponentDependencyManager(dependencyPart);
			} catch (ParseException e) {
				GlobalSystem.getLogFacility().warning().write(e);
			}
		}
		if (null == dependencyManager) {
			initDependencyManager(configProvider);
		}
		ISizedIterator entryParts = statedata.getDocumentPartsByTagName("ComponentOperatorEntry");
		while (entryParts.hasNext()) {	
			XMLData entryPart = (XMLData) entryParts.next();
			String recoveryRef = entryPart.getAttributeStringValue("reference", null);
			// Only entries with a recovery reference are reconnected. Entries without one are
			// silently dropped from the restored state.
			if (null != recoveryRef) {
				XMLData operatorPart = entryPart.getDocumentPart("ComponentOperator");
				String handle = operatorPart.getAttributeStringValue(handleAttributeName);
				try {
					String className = entryPart.getAttributeStringValue("adapterClass");
					
					IComponentOperator operator = (IComponentOperator) UtilityFunctions.instantiateObject(
							className, 
								new Class[]{String.class},
								new Object[]{recoveryRef});
					
					if (null != operator) {
						((IMiddlewareAdapter) operator).connect();
						// recoverComponentOperator does not wait for recover(), so this call does not
						// block on recovery.
						recoverComponentOperator(operator, operatorPart);
						markComponentReady(handle);
						GlobalSystem.getLogFacility().info().write(0, new Object[] {
								"AppAdmin successfully restored access to '",
								handle,
								"'"});
						// On success, skips the not-ready marking and the unavailable event below.
						continue;
					} else {
						GlobalSystem.getLogFacility().error().write(0, new Object[] {
								"AppAdmin unable to access '",
								handle,
								"' using a '",
								className,
								"' adapter."});
						
					}
				} catch (CannotConnectException cannotConnect) {
					GlobalSystem.getLogFacility().warning().write("Appadmin cannot connect to operator '" + 
							handle + "' with a stale reference");
				}
				// Reached when the adapter could not be created or could not connect: the
				// component is marked not ready and an unavailable event is published.
				if (null != dependencyManager) {
					dependencyManager.setComponentIsNotReady(handle);
				}
				publishEvent(
					new ComponentIsUnavailableEvent(
							operatorPart.getAttributeStringValue("operatorType"),
							operatorPart.getAttributeStringValue("operatorName"),
							getUniqueHandleSuffix(operatorPart),
							operatorPart.getAttributeLongValue("initStartTime", 0)
					)	
				);
				
			}
		}
	}

	/**
	 * Returns the numeric id only when the operator used unique handles; otherwise 0, matching the
	 * generateUniqueHandle argument of the event constructors.
	 */
	private int getUniqueHandleSuffix(XMLData entryPart) {
		if (entryPart.getAttributeBooleanValue("generateUniqueHandle", false)) {
			return entryPart.getAttributeIntValue("numericid");
		}
		return 0;
	}

	/**
	 * Events are dropped silently when no publisher could be created, and a publish failure is
	 * only logged.
	 */
	private final void publishEvent(ComponentOperatorEvent event) {
		if (null != publisher) {
			try {
				if (GlobalSystem.isTopicProviderES()) {
					publisher.publish(event);
				} else {
					publisher.publish(GlobalSystem.getDefaultTopicSession().createObjectMessage(event));
				}
			} catch (JMSException jmse) {
				GlobalSystem.getLogFacility().error().write(jmse);
			}
		}
	}


	private Map<String,ComponentOperatorEntry> entriesByHandle = new HashMap<String,ComponentOperatorEntry>(); 
	private IntToObjectHashMap handlesByNumericId = new IntToObjectHashMap();
	private List scheduledCommands = new ArrayList();

	private ComponentOperatorWatcher pingWatcher;
	private TopicPublisher publisher;
	private TopicSubscriber subscriber;

	private IScheduledCommandListConfigProvider scheduledCommandListProvider = null;

	private ComponentDependencyManager  dependencyManager = null;

	private ISystemMonitoringAgent monitoringAgent;

	private String statePersistenceResource;

	/**
	 * Serves as both the recovery-done flag and the monitor that registration waits on.
	 */
	private final MutableBoolean recoveryCompleted = new MutableBoolean(false); 
	
	/**
	 * AppAdmin unInitializer
	 *
	 */
	protected class UnInitializer implements IUninitializer {
		/**
		 * Deletes the persisted state, so the next start does not restore operators from this run.
		 * Clearing the field also stops later persistState calls from recreating it.
		 */
		public final void uninitialize() {
			try {
				GlobalSystem.getLogFacility().warning().write("AppAdmin is uninitializing.");
				if (null != statePersistenceResource) {
					SimpleDirectoryAccess.removeResource(statePersistenceResource);
					statePersistenceResource = null;
				}
			} catch (Exception e) {
				GlobalSystem.getLogFacility().warning().write(e);
			}
		}
	}

	/**
	 * Static, so it is shared by every AppAdmin instance in the JVM and outlives any single
	 * instance.
	 */
	private static int numericIdCounter = 0;

}
