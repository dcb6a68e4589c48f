/*
 * Reacts to one configured severity level by loading command lines from a directory resource and
 * running them through the global command interpreter whenever a watched component becomes
 * unavailable or unregisters, or a watched system alert arrives. Before running them it logs and
 * republishes a severe-error event. The constructor loads the commands first. Then, only if JMS is
 * initialized, it subscribes to component events when a component list is set and to alerts when
 * alert IDs are set. A non-empty load also registers the shared call and
 * loadSeverityHandlerCommands commands, and uninitialize closes whichever subscribers exist.
 */
package com.zalrizo.appadmin.sysmon;

import com.zalrizo.appadmin.IComponentOperator;
import com.zalrizo.appadmin.esevent.AppAdminJMSUtil;
import com.zalrizo.appadmin.esevent.ComponentIsUnavailableEvent;
import com.zalrizo.appadmin.esevent.ComponentUnregisteredEvent;
import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.IDirectoryResource;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.jms.JMSSystem;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.esevent.GlobalSystemJMSUtil;
import com.zalrizo.util.esevent.SevereSystemErrorEvent;
import com.zalrizo.util.esevent.SystemAlertEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class DefaultSeverityHandler {

	public DefaultSeverityHandler(DefaultSeverityHandlerConfigProvider configProvider) {
		configProvider_ = configProvider;
		loadCommandList();
		// Without an initialized JMS system no listeners are made, so the handler holds its
		// commands but nothing triggers them from messages.
		if (JMSSystem.isInitialized()) {
			String[] componentList = configProvider_.getComponentList();
			if (null != componentList && 0 < componentList.length) {
				createAppAdminListener ();
			 }
			
			String[] systemAlerts = configProvider_.getSystemAlerts();
			if (null != systemAlerts && 0 < systemAlerts.length) {
				createSystemAlertListener();
			 }
		 }
	 }
	
	/**
	 * The null checks cover listeners that were never created: JMS was not initialized, the list
	 * was empty, there was no topic session, or creation threw.
	 */
	public void uninitialize() {
		 if (systemAlertListener_ != null) systemAlertListener_.uninitialize();
		 if (appAdminListener_     != null) appAdminListener_.uninitialize();
	}

 	/**
 	 * Subclasses can override this to supply another session; a null session makes both create
 	 * methods skip their listener.
 	 */
 	protected TopicSession getTopicSession() {
		return GlobalSystem.getDefaultTopicSession();
	}
	
	/**
	 * Loads from the resource named in configuration; used by the constructor and by
	 * loadSeverityHandlerCommands when it gets no argument.
	 */
	protected String[] loadCommandList() { return loadCommandList(configProvider_.getCommandResource());}
	/**
	 * Returns the non-empty lines of the resource as an array and stores them in commandList_. It
	 * returns null when the name is null, the resource is missing, no line is non-empty, or
	 * reading fails, and in those cases the previous commandList_ stays in place. Example: a
	 * resource with the lines "stop a", "" and "start b" yields two commands.
	 */
	protected String[] loadCommandList(String commandResource) {
		String[] result = null;

		if (commandResource != null) {
			try {
				IDirectoryResource directoryResource = SimpleDirectoryAccess.retrieveResource(commandResource);
				if (directoryResource != null) {
					BufferedReader resourceReader = new BufferedReader(new StringReader(UtilityFunctions.bytesToString(directoryResource.getDirectoryValue())));
					try {
						String commandLine = null;
						// The first line is read before the list is created, so an empty resource
						// produces no list and no log line.
						if ((commandLine = resourceReader.readLine()) != null) {
							List commands = new ArrayList();
							do {
								// Blank lines are dropped, so they never reach the interpreter.
								if (commandLine.length() > 0) {
									commands.add(commandLine);
								}
							} while ((commandLine = resourceReader.readLine()) != null);
							
							if (!commands.isEmpty()) {
								result = (String [])commands.toArray(new String[commands.size()]);
								commandList_ = result;
								// The command handlers are registered only after a load that found
								// commands.
								registerCallHandler();
								GlobalSystem.getLogFacility().info().write("SeverityHandler '" + configProvider_.getSeverity() + "' loaded commands from resource " + commandResource);
							}
						}
					} catch (IOException ex) {
						GlobalSystem.getLogFacility().error().write(ex);
					}
				} else {
					GlobalSystem.getLogFacility().warning().write("SeverityHandler '" + configProvider_.getSeverity() + "' failed to loaded commands from resource " + commandResource);
				}
			} catch (DirectoryException e) {
				GlobalSystem.getLogFacility().warning().write(e);
			}
		}
		
		return result;
	}
	
	protected String[] getCommandList() {
		return commandList_;
	}

	/**
	 * Runs on the listener thread that delivered the message: it logs, republishes the event
	 * through GlobalSystem, then interprets each command in array order. An IOException from one
	 * command is logged and the remaining commands still run.
	 */
	protected void onSevereSystemError(SevereSystemErrorEvent anEvent) {
		GlobalSystem.getLogFacility().error().write("Severe system error has occurred: severity='" + configProvider_.getSeverity() + "' error='" + anEvent + "'");
		
		GlobalSystem.publishSevereSystemErrorEvent(anEvent);

		// Read through getCommandList so a subclass can supply its own list; null means nothing
		// was loaded.
		String[] commands = getCommandList();
		if (null != commands) {
			for (int i = 0; i < commands.length; i++) {
				try {
					GlobalSystem.getCmdInterpreter().interpretLine(commands[i]);
				} catch (IOException ex) {
					GlobalSystem.getLogFacility().error().write(ex);
				}
			}
		}
	}

	/**
	 * Each command is registered only if no handler with that name exists yet, so several severity
	 * handlers share the first registrations, and loadSeverityHandlerCommands reloads into
	 * whichever handler registered it.
	 */
	protected void registerCallHandler() {
		if (null == GlobalSystem.getCmdInterpreter().getCommand("call")) {
			GlobalSystem.getCmdInterpreter().registerCmdHandler("call", new ICmdHandler() {
						public int commandEntered(Writer out, String commandLine, String[] arguments) {
							// With fewer than two arguments the call does nothing. Each argument
							// after the second is wrapped in double quotes and appended after a
							// space, so call opA stop x y sends the text stop "x" "y" to operator
							// opA.
							if (arguments.length >= 2) {
								try {
									String componentOperatorHandle = arguments[0];
									IComponentOperator   	componentOperator 	= 	null;
									componentOperator = GlobalSystem.getAppAdmin().getComponentOperator(componentOperatorHandle);
									StringBuffer argsBuffer = new StringBuffer(arguments[1]);
									for (int i = 2; i < arguments.length; i += 1) {
										argsBuffer.append(" \"");
										argsBuffer.append(arguments[i]);
										argsBuffer.append("\"");
									}
									UtilityFunctions.writeln(out, componentOperator.executeCommand(GlobalSystem.getUserTicket(), argsBuffer.toString()));
								} catch (Exception e) {
									UtilityFunctions.writeln(out, e.toString());
								}
							}
							return 0;
						}
					}, "call command on remote interpreter.\nUsage: call <interpreter name> <command text>");
		}
		
		if (null == GlobalSystem.getCmdInterpreter().getCommand("loadSeverityHandlerCommands")) {
			GlobalSystem.getCmdInterpreter().registerCmdHandler("loadSeverityHandlerCommands", new ICmdHandler() {
						public int commandEntered(Writer out, String commandLine, String[] arguments) {
							try {
								// Zero arguments reload the configured resource, one argument
								// names another resource, and more arguments are ignored.
								if (0 == arguments.length) {
									loadCommandList();
								} else if (1 == arguments.length) {
									loadCommandList(arguments[0]);
								}
							} catch (Exception e) {
								UtilityFunctions.writeln(out, e.toString());
							}
							return 0;
						}
					}, "load severity handler commands from file.\nUsage: load severity handler commands {resourceName}");
		}
	}
	
	protected void createAppAdminListener () {
        try {
        	// A null session or a JMSException leaves appAdminListener_ null, which uninitialize
        	// tolerates.
        	if (null != getTopicSession()) {
        		appAdminListener_ = new AppAdminListener(getTopicSession(), GlobalSystem.isTopicProviderES());
        	}
        } catch (JMSException ex) {
        	GlobalSystem.getLogFacility().error().write(ex);
        }
    }
	
	protected void createSystemAlertListener () {
        try {
        	if (null != getTopicSession()) {
        		systemAlertListener_ = new SystemAlertListener(getTopicSession(), GlobalSystem.isTopicProviderES());
        	}
        } catch (JMSException ex) {
        	GlobalSystem.getLogFacility().error().write(ex);
        }
    }
	
	/**
	 * Subscribes to the app-admin topic and turns matching component events into severe-error
	 * events.
	 */
	protected class AppAdminListener implements MessageListener {
        
		private TopicSubscriber subscriber;
		private boolean rawMessages;
        
		AppAdminListener (TopicSession topicSession, boolean raw) throws JMSException {
			GlobalSystem.getLogFacility().info().write (this, new Object[] { "SeverityHandler '", configProvider_.getSeverity(),
				"' is monitoring components = ", Arrays.asList(configProvider_.getComponentList()) } );
			subscriber = topicSession.createSubscriber(topicSession.createTopic(AppAdminJMSUtil.getAppAdminDestination()));
			subscriber.setMessageListener (this);
			rawMessages = raw;
		}
		
		public void onMessage (Message message) {        	
			try {
	            Object event;
				// In raw mode the Message object itself is tested against the event types;
				// otherwise it is cast to ObjectMessage and its payload is the event.
				if (rawMessages) {
					event = message;
				} else {
					event = ((ObjectMessage)message).getObject();
				}
	            if (event instanceof ComponentIsUnavailableEvent) {
	            	ComponentIsUnavailableEvent componentIsUnavailable = (ComponentIsUnavailableEvent) event;
					String[] componentList = configProvider_.getComponentList();
					// The handle is compared against every entry, so a handle listed twice raises
					// two severe errors; unlisted handles and other event types are ignored.
					for (int i = componentList.length - 1; i >= 0; --i) {
						if ( componentList[i].equals(componentIsUnavailable.getHandle())) {
			            	SevereSystemErrorEvent sseev = new SevereSystemErrorEvent();
			                sseev.setErrorSeverity(configProvider_.getSeverity());
			                sseev.setErrorMessage(componentIsUnavailable.getHandle() + " is unavailable");
			                onSevereSystemError(sseev);
			            }
					}
				} else if (event instanceof ComponentUnregisteredEvent) {
					ComponentUnregisteredEvent componentUnregistered = (ComponentUnregisteredEvent)event;
					String[] componentList = configProvider_.getComponentList();
					for (int i = componentList.length - 1; i >= 0; --i) {
						if (componentList[i].equals(componentUnregistered.getHandle())) {
			            	SevereSystemErrorEvent sseev = new SevereSystemErrorEvent();
			                sseev.setErrorSeverity(configProvider_.getSeverity());
			                sseev.setErrorMessage(componentUnregistered.getHandle() + " unregistered");
			                onSevereSystemError(sseev);
			            } 
			        }
	            }
			} catch ( JMSException ex) {
				GlobalSystem.getLogFacility().error().write(ex);
			}
		}
		
		void uninitialize(){
			try {
				subscriber.close();
			} catch (JMSException ex) {
				GlobalSystem.getLogFacility().error().write(ex);
			}
		}
    }

	/**
	 * Follows the same pattern as AppAdminListener but on the system-alert topic: it matches alert
	 * IDs and carries the alert's data into the severe-error event.
	 */
	protected class SystemAlertListener implements MessageListener {
		private TopicSubscriber	subscriber;
		private boolean 		rawMessages;
		
		SystemAlertListener (TopicSession topicSession, boolean raw) throws JMSException {
			GlobalSystem.getLogFacility().info().write(
					"SeverityHandler '" + configProvider_.getSeverity() + "' is monitoring alerts " + 
					Arrays.asList(configProvider_.getSystemAlerts()));
			subscriber = topicSession.createSubscriber(topicSession.createTopic(GlobalSystemJMSUtil.getSystemAlertDestination()));
			subscriber.setMessageListener(this);
			rawMessages = raw;
		}
		
		public void onMessage(Message message) {
			try {
            	Object event;
				if (rawMessages) {
					event = message;
				} else {
					event = ((ObjectMessage)message).getObject();
				}
				if (event instanceof SystemAlertEvent) {
					SystemAlertEvent systemAlert = (SystemAlertEvent)event;
					final String[] systemAlerts = configProvider_.getSystemAlerts();					
					for (int i = systemAlerts.length - 1; i >= 0; --i) {
						if (systemAlerts[i].equals(systemAlert.getAlertId())) {
			            	SevereSystemErrorEvent sseev = new SevereSystemErrorEvent();
			                sseev.setErrorSeverity(configProvider_.getSeverity());
			                sseev.setErrorMessage(systemAlert.getAlertId());
			                sseev.setData(systemAlert.getData());
			                onSevereSystemError(sseev);
			            } 
			        }
	            }
			} catch ( JMSException ex) {
				GlobalSystem.getLogFacility().error().write(ex);
			}
		}
		
		void uninitialize(){
			try {
				subscriber.close();
			} catch (JMSException ex) {
				GlobalSystem.getLogFacility().error().write(ex);
			}
		}
    }

	protected DefaultSeverityHandlerConfigProvider	configProvider_;
	protected SystemAlertListener					systemAlertListener_;
	protected AppAdminListener						appAdminListener_;
	
	/**
	 * Set only by a load that found commands, and replaced as a whole by later loads.
	 */
	protected String[] 								commandList_;
}
