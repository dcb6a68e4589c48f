/*
 * Makes an IESEventBrokerManager callable over RMI. Each method hands its call straight to the
 * manager. XMLData results travel as text, through stringValue or
 * RMIUtilityFunctions.convertXMLDataToRMI, and incoming XML text is parsed with XMLData.valueOf.
 * Any exception is logged and rethrown as a RemoteException, so remote callers see the failure
 * instead of a default value.
 */
package com.zalrizo.eventsrvc.rmi;

import com.zalrizo.eventsrvc.ESInitializationInfoHolder;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.IESEventBrokerManager;
import com.zalrizo.rmi.RMIInwardAdapterBase;
import com.zalrizo.rmi.RMIInwardAdapterConfigProvider;
import com.zalrizo.rmi.RMIUtilityFunctions;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.xml.XMLData;

import java.rmi.RemoteException;

/**
 * Exposes an IESEventBrokerManager to remote callers using RMI.
 *
 */
public final class ESRmiInwardEventBrokerManagerAdapter extends RMIInwardAdapterBase implements IESRmiEventBrokerManager {
	/**
	 * Assigned before connect() is called.
	 */
	private final IESEventBrokerManager eventBrokerManager;
	
	public ESRmiInwardEventBrokerManagerAdapter(IESEventBrokerManager eventBrokerManager, XMLData properties) throws CannotConnectException {
		super(new RMIInwardAdapterConfigProvider(properties));
		this.eventBrokerManager = eventBrokerManager;
		connect();
	}

        @Override
        public final String getEventBrokerProperties(String eventBrokerName) throws RemoteException {
            try {
                // A null result from the manager fails here and is reported as a RemoteException.
                return eventBrokerManager.getEventBrokerProperties(eventBrokerName).stringValue();
            } catch (Exception e) {
                EventService.getLogFacility().error().write(e);
                // The original exception is kept as the cause, so the caller sees both the message
                // and the stack.
                throw new RemoteException(e.getMessage(), e);
            }
        }

        @Override
	public final String [] registerEventBroker(String eventBrokerName, String propertiesXml) throws RemoteException {
            try {
                // Invalid XML fails here and reaches the caller as a RemoteException.
                XMLData properties = XMLData.valueOf(propertiesXml);
                // The manager's XMLData array is returned as strings for transport.
                return RMIUtilityFunctions.convertXMLDataToRMI(eventBrokerManager.registerEventBroker(eventBrokerName, properties));
            } catch (Exception e) {
            	EventService.getLogFacility().error().write(e);
                throw new RemoteException(e.getMessage(), e);
            }
        }
	
	@Override
	public final void unregisterEventBroker(String eventBrokerName) throws RemoteException {
            try {
                // Failures from the manager are rethrown remotely in the same way as the other
                // calls.
                eventBrokerManager.unregisterEventBroker(eventBrokerName);
            } catch (Exception e) {
            	EventService.getLogFacility().error().write(e);
                throw new RemoteException(e.getMessage(), e);
            }
	}

	@Override
	public final String [] registerEventBrokerConnection(String eventBrokerName, String adjacentEventBrokerName) throws RemoteException {
            try {
                // Registers the link between the two named brokers and returns the resulting
                // XMLData as strings.
                return RMIUtilityFunctions.convertXMLDataToRMI(eventBrokerManager.registerEventBrokerConnection(eventBrokerName, adjacentEventBrokerName));
            } catch (Exception e) {
            	EventService.getLogFacility().error().write(e);
                throw new RemoteException(e.getMessage(), e);
            }
        }

	public final String [] registerMultipleEventBrokerConnections(String eventBrokerName, String[] destinationEventBrokers) throws RemoteException {
            try {
                // Same as the single connection call, but for a whole array of destination broker
                // names at once.
                return RMIUtilityFunctions.convertXMLDataToRMI(eventBrokerManager.registerMultipleEventBrokerConnections(eventBrokerName, destinationEventBrokers));
            } catch (Exception e) {
            	EventService.getLogFacility().error().write(e);
                throw new RemoteException(e.getMessage(), e);
            }
    }
	
	@Override
	public final int getTopicId(String topicName) throws RemoteException {
        try {
            // Maps a topic name to its numeric id as kept by the manager.
            return eventBrokerManager.getTopicId(topicName);
        } catch (Exception e) {
        	EventService.getLogFacility().error().write(e);
            throw new RemoteException(e.getMessage(), e);
        }
 	}
	
	@Override
	public final int[] getTopicIds(String[] topics) throws RemoteException {
        try {
            // The arrays pass through unchanged, so their order and length are whatever the
            // manager returns.
            return eventBrokerManager.getTopicIds(topics);
        } catch (Exception e) {
        	EventService.getLogFacility().error().write(e);
            throw new RemoteException(e.getMessage(), e);
        }
	}
	
	@Override
	public final String getTopicName(int topicId) throws RemoteException {
        try {
            // Reverse of getTopicId: maps an id back to its topic name.
            return eventBrokerManager.getTopicName(topicId);
        } catch (Exception e) {
        	EventService.getLogFacility().error().write(e);
            throw new RemoteException(e.getMessage(), e);
        }
 	}
	
	@Override
	public final String[] getTopicNames(int[] topicIds) throws RemoteException {
        try {
            // Batch form of getTopicName, also passed through unchanged.
            return eventBrokerManager.getTopicNames(topicIds);
        } catch (Exception e) {
        	EventService.getLogFacility().error().write(e);
            throw new RemoteException(e.getMessage(), e);
        }
	}
	@Override
    public void registerTopic(int topicId, String topicName) throws RemoteException {
        try {
            eventBrokerManager.registerTopic(topicId, topicName);
        } catch (Exception e) {
            EventService.getLogFacility().error().write(e);
            // This method and registerTopics attach only the message, not the cause, so the remote
            // caller does not get the original exception.
            throw new RemoteException(e.getMessage());
        }
    }

	@Override
    public void registerTopics(int[] topicIds, String[] topicNames) throws RemoteException {
        try {
            // The paired arrays go to the manager as given; any mismatch is the manager's to
            // reject.
            eventBrokerManager.registerTopics(topicIds, topicNames);
        } catch (Exception e) {
            EventService.getLogFacility().error().write(e);
            throw new RemoteException(e.getMessage());
        }
    }

	@Override
	public final ESInitializationInfoHolder getInitializationInfo() throws RemoteException {
        try {
            // The holder is returned as an object, so under RMI rules it must be serializable to
            // reach the caller.
            return eventBrokerManager.getInitializationInfo();
        } catch (Exception e) {
            EventService.getLogFacility().error().write(e);
            throw new RemoteException(e.getMessage(), e);
        }
	}

	@Override
	public final int getEventBrokerId() throws RemoteException {
        try {
            // The id reported here is the one the manager holds.
            return eventBrokerManager.getEventBrokerId();
        } catch (Exception e) {
            EventService.getLogFacility().error().write(e);
            throw new RemoteException(e.getMessage(), e);
        }
	}

}
