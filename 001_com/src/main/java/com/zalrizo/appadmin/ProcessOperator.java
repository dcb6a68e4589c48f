/*
 * Links this process to AppAdmin over JMS topics: it publishes periodic process info, runs command
 * lines through a CmdInterpreter and listens on the AppAdmin topic. The constructor converts the
 * configured interval to milliseconds, registers, then calls completeJMSInitialization. That call
 * creates the publishers and the subscriber and, when handshaking is on, blocks, resending an init
 * event with doubling waits until onMessage receives a complete init event for this handle. Each
 * timed send lets the registered providers add properties before publishing. An unavailability
 * event for this handle and start time marks the operator unavailable, which suppresses unregister
 * and can restart the process.
 */
package com.zalrizo.appadmin;

import com.zalrizo.appadmin.configprovider.ProcessOperatorConfigProvider;
import com.zalrizo.appadmin.esevent.AppAdminJMSUtil;
import com.zalrizo.appadmin.esevent.ComponentIsUnavailableEvent;
import com.zalrizo.appadmin.esevent.ComponentOperatorInitializeEvent;
import com.zalrizo.appadmin.esevent.ProcessInfoEvent;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.CmdInterpreter;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.StringBuilderOutputStream;
import com.zalrizo.util.SystemUtilities;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class ProcessOperator extends ComponentOperatorBase implements MessageListener {
	public static final String PROCESS_INFO_TOPIC = "processInfo";
	
	private CmdInterpreter cmdInterpreter;
	private ICommandExecutionListener executionListener;
	/**
	 * A value of 0 or less keeps initializeProcessInfoPublisher from creating the publisher or
	 * starting the timer.
	 */
	int processInfoInterval_ = 0; // milliseconds
	private TimerTask processInfoTimer = null;
	private TopicPublisher processInfoPublisher = null;
	private TopicPublisher appAdminPublisher = null;
	private TopicSubscriber appAdminSubscriber = null;
	/**
	 * Starts true when no handshaking is configured. Otherwise only onMessage sets it, on a
	 * complete init event for this handle.
	 */
	private boolean handshakeComplete = false;
	private Object initLock = new Object();
	/**
	 * The copy-on-write set lets applyProviderInfo iterate over a snapshot while other threads
	 * register or unregister providers.
	 */
	private CopyOnWriteArraySet<IProcessInfoProvider> processInfoProviders = null;
	/**
	 * Once set, unregister no longer calls the base unregister.
	 */
	private boolean unavailable = false;
	
	public ProcessOperator( ProcessOperatorConfigProvider pocp ) {
		this( pocp, new CmdInterpreter() );
	}
	
	public ProcessOperator( ProcessOperatorConfigProvider pocp, CmdInterpreter interpreter ) {
		super( pocp );
		
		cmdInterpreter = interpreter;
		
		// The configured value is in seconds; for example, 30 becomes 30000 ms.
		processInfoInterval_ = pocp.getProcessInfoInterval() * 1000;
		 
		// With handshaking off, the wait loop in initializeCommunicationsWithAppAdmin never runs.
		handshakeComplete = !pocp.isPerformingHandshakingWithAppAdmin();
		
		processInfoProviders = new CopyOnWriteArraySet<IProcessInfoProvider>();
		
		register();
		
		completeJMSInitialization();
		
		// Falls back to the default listener when the global app admin is not an AppAdmin.
		executionListener = (GlobalSystem.getAppAdmin() instanceof AppAdmin) ?
				(AppAdmin)GlobalSystem.getAppAdmin() : ICommandExecutionListener.DefaultListener_;
	}
	
	public synchronized void completeJMSInitialization() {
		// n.b. these initialization functions do nothing unless the underlying JMS components are present
		initializeProcessInfoPublisher();
		// The publisher and subscriber must exist before the handshake loop. The loop does nothing
		// without the publisher, and the subscriber is what delivers AppAdmin's reply to
		// onMessage.
		initializeAppAdminPublisher();
		initializeAppAdminSubscriber();
		initializeCommunicationsWithAppAdmin();
	}
	
	/**
	 * Executes a command string and returns the output as a String
	 */
	public String executeCommand( UserTicket uticket, String command ) throws CannotConnectException {
		// Returns this message as the result instead of throwing.
		if ( !isHandleCommands() ) {
			return "Commands are not handled by this component";
		}
		
		String commandline = command;
		StringBuilderOutputStream outputBuffer = new StringBuilderOutputStream();
		OutputStreamWriter commandOutput = new OutputStreamWriter( outputBuffer );
		String results = "";
		
		try {
			String componentName = GlobalSystem.getProcessHandle();
			
			executionListener.beforeExecution( componentName, uticket, commandline );
			
			cmdInterpreter.interpretLine( commandOutput, commandline, true );
			
			results = outputBuffer.toString();
			
			// Runs only if interpretation finished without an IOException. On that exception the
			// error is logged and an empty string is returned.
			executionListener.afterExecution( componentName, uticket, commandline, results );
		}
		catch (IOException e) {GlobalSystem.getLogFacility().error().write(e.getMessage()); } 
		
		return results;
	}

	/**
	 * Implements the MessageListener interface so that appadmin can tell us its come up yet
	 */
	public void onMessage(Message msg) {
		try {
			Object obj = null;
			
			// With the ES provider, the message itself is the event; otherwise the event is
			// unwrapped from an ObjectMessage.
			if ( GlobalSystem.isTopicProviderES() ) {
				obj = msg;
			} else {
				obj = ((ObjectMessage)msg).getObject();
			}
			
			// While the handshake is pending, init events are checked here. Every other message
			// falls through to the initialized branch.
			if ( !handshakeComplete && obj instanceof ComponentOperatorInitializeEvent ) {
				ComponentOperatorInitializeEvent initEvent = (ComponentOperatorInitializeEvent)obj;
				
				GlobalSystem.getLogFacility().debug().write( "****** " + getHandle() + " received ComponentOperatorInitializeEvent for " + initEvent.getHandle() + ", initEvent.isComplete()=" + initEvent.isComplete() );
				
				if ( initEvent.isComplete() ) {
					// The topic is shared, so complete events for other handles are only logged.
					if ( initEvent.getHandle().equals( getHandle() ) ) {
						handshakeComplete = true;
						
						synchronized ( initLock ) {
							// Wakes the handshake loop at once instead of letting it wait out its
							// current backoff.
							initLock.notify();
						}
					}
				}
			}
			else if ( GlobalSystem.isInitialized() ) {
				try {
					if ( obj instanceof ComponentIsUnavailableEvent ) {
						ComponentIsUnavailableEvent unavailableEvent = (ComponentIsUnavailableEvent)obj;
						
						// Matching the initialization start time as well as the handle ignores
						// events about an earlier run that had the same handle.
						if ( getHandle().equals( unavailableEvent.getHandle() ) &&
							unavailableEvent.getInitializationStartTime() == GlobalSystem.getInitializationStartTime() ) {
							
							GlobalSystem.getLogFacility().warning().write( "Component operator with handle " + getHandle() + " has detected an unregistration event sent by AppAdmin because it encoutered a ping failure!" );
							
							unavailable = true;
							
							// Restarts only when no view configuration is present and exit is
							// enabled. Stacks are dumped before uninitializing.
							if ( !GlobalSystem.isViewConfigurationPresent() && getExitEnabled() ) {
								UtilityFunctions.dumpAllStacks();
								
								GlobalSystem.uninitialize();
								
								SystemUtilities.restartProcessIfPossible(); 
							}
						}
					}
				} catch ( Exception e ) {
					// ignored
				}
			}
		}
		catch ( JMSException e ) {
			GlobalSystem.getLogFacility().error().write( e );
		}
	}
	
	/**
	 * Registers an IProcessInfoProvider that will be notified before process
	 * infos are sent allowing the provider to add additional properties and do
	 * assorted things
	 * @param providerTarget the provider instance to register
	 */
	public void registerProcessInfoProvider( IProcessInfoProvider providerTarget ) {
		processInfoProviders.add( providerTarget );
	}
	
	/**
	 * Unregisters a single IProcessInfoProvider instance
	 * @param providerTarget the provider instance to unregister
	 */
	public void unregisterProcessInfoProvider( IProcessInfoProvider providerTarget ) {
		processInfoProviders.remove( providerTarget );
	}
	
	/**
	 * Returns an iterator over the currently registered IProcessInfoProvider instances
	 * @return an iterator that can be used to iterate over the IProcessInfoProvider instances
	 */
	public Iterator<IProcessInfoProvider> processInfoProvidersIterator() {
		return processInfoProviders.iterator();
	}
	
	/**
	 * Forces the process operator to send out process information to topic to notify AppAdmin
	 * of its last recorded state ahead of schedule
	 */
	public void forceSendProcessInfo() {
		sendProcessInfo();
	}
	
	/**
	 * Unregisters this process operator
	 */
	public void unregister() {
		// After AppAdmin has declared this component unavailable, the base unregister is skipped.
		if ( !unavailable ) {
			super.unregister();
		}
	}
	
	protected void initializeProcessInfoPublisher() {
		// create a JMS publisher for sending the process info of this process
		TopicSession session = GlobalSystem.getDefaultTopicSession();
		
		// The publisher null check makes repeat calls no-ops. If createPublisher throws, the timer
		// still starts, but sendProcessInfo skips every tick while the publisher is null.
		if ( getUseDefault() && session != null && processInfoPublisher == null && processInfoInterval_ > 0 ) {
	    	String processInfoTopicName = buildProcessInfoDestinationName( getHandle() );
	    	
	    	try {
	    		processInfoPublisher = session.createPublisher( session.createTopic( processInfoTopicName ) );
	    	} catch ( JMSException e ) {
	    		GlobalSystem.getLogFacility().error().write( e );
	    	}
	    	
	    	GlobalSystem.getLogFacility().debug().write( "Starting to send process info for " + getHandle() );
	
	    	startSendingProcessInfo();
		}
	}
	
	protected void initializeAppAdminPublisher() {
		if ( null == appAdminPublisher ) {
			TopicSession session = GlobalSystem.getDefaultTopicSession();
			
			if ( null != session ) {
				try {
					appAdminPublisher = session.createPublisher( session.createTopic( AppAdminJMSUtil.getAppAdminDestination() ) );
				}
				catch ( JMSException e ) {
	    			GlobalSystem.getLogFacility().error().write( e );
	    		}
			}
		}
	}
	
	protected void initializeAppAdminSubscriber() {
		if ( null == appAdminSubscriber ) {
			TopicSession session = GlobalSystem.getDefaultTopicSession();
			
			if ( null != session ) {
				try {
					appAdminSubscriber = session.createSubscriber( session.createTopic( AppAdminJMSUtil.getAppAdminDestination() ) );
					
					appAdminSubscriber.setMessageListener( this );
				}
				catch ( JMSException e ) {
	    			GlobalSystem.getLogFacility().error().write( e );
	    		}
			}
		}
	}
	
	protected void initializeCommunicationsWithAppAdmin() {
		if ( null != appAdminPublisher ) {
			// Backoff starts at one second and doubles with no upper limit.
			long sleepAmount = 1000;
			
			synchronized ( initLock ) {
				// The wait inside the loop releases initLock, so onMessage can take it and notify.
				// An interrupt is swallowed and the loop goes on.
				while ( !handshakeComplete ) {
					ComponentOperatorInitializeEvent initEvent = new ComponentOperatorInitializeEvent( getType(), getName(), getReportedNumericId(), GlobalSystem.getInitializationStartTime(), false );
					
					try {
						if ( GlobalSystem.isTopicProviderES() ) {
							appAdminPublisher.publish( initEvent );
						} else {
							appAdminPublisher.publish( GlobalSystem.getDefaultTopicSession().createObjectMessage( initEvent ) );
						}
					}
					catch ( JMSException e ) {
						GlobalSystem.getLogFacility().error().write( e );
					}
					
					GlobalSystem.getLogFacility().info().write( "Process operator " + getHandle() + " is attempting to establishing communication with AppAdmin, will wait " + sleepAmount + " msec before trying again." );
					
					try {
						initLock.wait( sleepAmount );
					}
					catch ( InterruptedException e ) {
						
					}
					
					// For example, four unanswered attempts wait 1000, 2000, 4000 and 8000 ms.
					sleepAmount *= 2;
				}
			}
		}
	}
	
	public void startSendingProcessInfo() {
		processInfoTimer = new TimerTask() {
			protected void onTimerEvent() {
				sendProcessInfo();
			}
		};
		
		// The first send comes one interval after scheduling, then one follows every interval; for
		// example, 30000 ms apart.
		GlobalSystem.getTimer().scheduleAtFixedRate( processInfoTimer, processInfoInterval_, processInfoInterval_ );
	}
	
	public void stopSendingProcessInfo() {
		// Only valid after startSendingProcessInfo; before that, processInfoTimer is null.
		processInfoTimer.cancel();
		processInfoTimer = null;
	}
	
	private int getReportedNumericId() {
		// Reports 0 unless unique process handles are generated.
		return getGenerateUniqueProcessHandle() ? getNumericId() : 0;
	}
	
	/**
	 * Builds a ProcessInfoEvent using the most current available data, lets the registered
	 * providers add their properties and publishes it to the process info topic.
	 */
	private synchronized void sendProcessInfo() {
		// This method locks the same monitor as completeJMSInitialization, so timer sends wait
		// until any handshake in progress ends.
		if ( processInfoPublisher != null ) {
			ProcessInfoEvent event = new ProcessInfoEvent( getType(), getName(), getReportedNumericId(), GlobalSystem.getInitializationStartTime() );
			
			event.calculateProcessInfo();
			
			// Providers change the event's property map in place before it is published.
			applyProviderInfo( event.getProperties() );
			
			try {
				if ( GlobalSystem.isTopicProviderES() ) {
					processInfoPublisher.publish( event );
				} else {
					processInfoPublisher.publish( GlobalSystem.getDefaultTopicSession().createObjectMessage( event ) );
				}
			} catch ( JMSException e ) {
				GlobalSystem.getLogFacility().error().write( e );
			}
		}
	}
	
	public CmdInterpreter getCmdInterpreter() {
		return cmdInterpreter;
	}
	
	public String getName() {
		return GlobalSystem.getProcessName();
	}
	
	public String getType() {
		return GlobalSystem.getProcessType();
	}
	
	public static String buildProcessInfoDestinationName( String handle ) {
		// The handle is the only argument used to build the process info destination.
		return AppAdminJMSUtil.buildProcessInfoDestination( new Object[] { handle } );
	}
	
	private void applyProviderInfo( Map<String, Object> properties ) {
		for ( IProcessInfoProvider target : processInfoProviders ) {
			target.updateProcessInfo( properties );
		}
	}
}
