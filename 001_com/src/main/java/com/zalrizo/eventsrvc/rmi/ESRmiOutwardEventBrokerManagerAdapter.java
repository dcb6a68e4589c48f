/*
 * Forwards each event broker manager operation to a remote manager over RMI, holding the looked-up
 * stub in one volatile field that is null whenever the adapter is not connected. Every remote
 * method follows the same pattern: connect if no stub is held, call through currentManager(), stop
 * the loop on success, and on a RemoteException clear the stub so the next pass looks it up again.
 * A CannotConnectException from a lookup ends the method at once, after logging. No failure
 * reaches the caller; each method instead returns its starting value (null, -1 or 0) or, for void
 * methods, just returns. XML data crosses the RMI boundary as strings and is converted on each
 * side of the call.
 */
package com.zalrizo.eventsrvc.rmi;

import com.zalrizo.eventsrvc.ESInitializationInfoHolder;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.IESEventBrokerManager;
import com.zalrizo.rmi.RMIOutwardAdapterBase;
import com.zalrizo.rmi.RMIOutwardAdapterConfigProvider;
import com.zalrizo.rmi.RMIUtilityFunctions;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.xml.XMLData;

import java.rmi.RemoteException;

/**
 * This class adapts IESEventBrokerManager to be usable over RMI.
 */
public final class ESRmiOutwardEventBrokerManagerAdapter extends RMIOutwardAdapterBase
                                                   implements IESEventBrokerManager {

    /**
     * Holds the remote stub: connect() and currentManager() set it; disconnect() and every
     * RemoteException handler clear it. Being volatile, a value cleared by one thread is seen by
     * the next isConnected() check in another.
     */
    private volatile IESRmiEventBrokerManager brokerManager;

    /**
     * Constructs a ESRmiOutwardEventBrokerManagerAdapter from the given
     * configuration.
     * 
     * @param config       The configuration settings to use when making the 
     *                     connection. 
     */
    public ESRmiOutwardEventBrokerManagerAdapter (XMLData config) {
        // Only stores the configuration; no lookup happens here, so the adapter starts
        // disconnected until initialize(), connect() or the first remote method looks up the
        // manager.
        super (new RMIOutwardAdapterConfigProvider (config));
    }

    /**
     * Given a configuration supplied during the constructor, this method 
     * will attempt to establish a connection to the remote manager.
     * @throws CannotConnectException if a connection cannot be established.
     */
    public final void initialize() throws Exception {
        // Unlike the remote methods, this lets a CannotConnectException from the lookup reach the
        // caller.
        connect();
    }

    /**
     * This method can be used to establish a connection to the far end.
     * @throws CannotConnectException
     */
    public final void connect() throws CannotConnectException {
        // Replaces any held stub with a fresh one; a failed lookup throws before assignment, so
        // the field keeps its earlier value.
        brokerManager = (IESRmiEventBrokerManager) RMIUtilityFunctions.lookup(this);
    }

    /**
     * This disconnects this adapter from the bound object.
     */
    public final void disconnect() {
        // Drops only the local reference; the next remote method finds isConnected() false and
        // looks the manager up again.
        brokerManager = null;
    }

    /**
     * Returns the manager's properties parsed into XMLData, or null if the remote call could not
     * be completed.
     */
    public final XMLData getEventBrokerProperties( String arg1 ) {
        XMLData result = null;

        // Both connecting and a failed call add one to attempts. Started connected: a failed call
        // makes attempts 1 (warning), the next pass reconnects to 2, and a second failure makes it
        // 3 (error), so at most two remote calls. Started disconnected: the connect makes it 1 and
        // a failed call makes it 2, so only one call is made before the error is logged.
        final int ATTEMPT_LIMIT = 2;
        try {
            int attempts = 0;

            String returnXMLString = null;
            while (attempts < ATTEMPT_LIMIT ){

                // A lookup failure here throws CannotConnectException, which skips the rest of the
                // loop and lands in the outer catch.
                if (!isConnected()) {
                    connect();
                    attempts++;
                }

                try {
                    // currentManager() reads the field once and re-looks it up if another thread
                    // cleared it after the isConnected() check, so the call is never made on a
                    // null reference.
                    returnXMLString = currentManager().getEventBrokerProperties(arg1);
                    // Set before the parse, so the loop ends after this pass even though the parse
                    // comes after it.
                    attempts = ATTEMPT_LIMIT; // if we succeed in this, stop trying.
                    result = XMLData.valueOf(returnXMLString);
                } catch (RemoteException e) {
                    // Clearing the stub makes the next pass's isConnected() false, forcing a new
                    // lookup instead of reusing a stub that just failed.
                    brokerManager = null;
                    attempts++;

                    // attempts of 2 or more means the loop will not run again, so the failure is
                    // logged as an error; otherwise it is logged as a warning and another pass
                    // follows.
                    if (attempts > (ATTEMPT_LIMIT-1)){
                        EventService.getLogFacility().
                            error().write(0,
                                          new Object[] {"getEventBrokerProperties() to ESEventBrokerManager has failed: ",
                                                        e.getMessage()});
                    } else {
                        EventService.getLogFacility().
                                warning().write(2,
                                              new Object[] {"Connection to ESEventBrokerManager has dropped, attempting to reconnect: ",
                                                            e.getMessage()});

                    }
                }
            }
        } catch (CannotConnectException ex) {
            // Reached when any lookup fails; result was only set after a successful call, and that
            // call ends the loop, so here it is still null.
            EventService.getLogFacility().
                error().write(0,
                              new Object[] {"ESEventBrokerManager inaccessible during getEventBrokerProperties(): ",
                                            ex.getMessage()});
        }

        return result;
    }

    public final XMLData[] registerEventBroker(String eventBrokerName, XMLData config) {
        XMLData[] result = null;
        // Converted once, before the loop, so a retry resends the same string and a conversion
        // happens even when no connection can be made.
        String inputConfig = RMIUtilityFunctions.convertXMLDataToRMI(config);

        final int ATTEMPT_LIMIT = 2;

        try {
            int attempts = 0;

            while (attempts < ATTEMPT_LIMIT ){

                if (!isConnected()) {
                    connect();
                    attempts++;
                }

                try {
                    String[] broker_infos = currentManager().registerEventBroker( eventBrokerName , inputConfig );
                    attempts = ATTEMPT_LIMIT; // if we succeed in this, stop trying.

                    // A null reply becomes an empty array, so a caller can tell "manager returned
                    // nothing" (length 0) from "call failed" (null).
                    result = new XMLData[(broker_infos == null) ? 0 : broker_infos.length];
                    for (int i = 0; i < result.length; i++) {
                        // Each returned string is parsed in order, so result[i] corresponds to
                        // broker_infos[i].
                        result[i] = XMLData.valueOf( broker_infos[i] );
                    }
                } catch (RemoteException e) {
                    brokerManager = null;
                    attempts++;

                    if (attempts > (ATTEMPT_LIMIT-1)){
                        EventService.getLogFacility().
                            error().write(0,
                                          new Object[] {"registerEventBroker() to ESEventBrokerManager has failed: ",
                                                        e.getMessage()});
                    } else {
                        EventService.getLogFacility().
                                warning().write(2,
                                              new Object[] {"Connection to ESEventBrokerManager has dropped, attempting to reconnect: ",
                                                            e.getMessage()});

                    }
                }
            }
         } catch (CannotConnectException ex) {
            EventService.getLogFacility().
                error().write(0,
                              new Object[] {"ESEventBrokerManager inaccessible during registerEventBroker(): ", ex.getMessage()});
        }

        return result;
    }

    /* unregister this event broker */
    public final void unregisterEventBroker(String eventBrokerName) {
        // Nothing is returned, so a caller cannot tell a failed unregistration from a successful
        // one; the failure is only logged.
        final int ATTEMPT_LIMIT = 2;

        try {
            int attempts = 0;

           while (attempts < ATTEMPT_LIMIT ){

                if (!isConnected()) {
                    connect();
                    attempts++;
                }

                try {
                    // If the first call failed after the manager had already acted on it, the
                    // retry sends the same name again.
                    currentManager().unregisterEventBroker(eventBrokerName);
                    attempts = ATTEMPT_LIMIT; // if we succeed in this, stop trying.
                } catch (RemoteException e) {
                    brokerManager = null;
                    attempts++;

                    if (attempts > (ATTEMPT_LIMIT-1)){
                        EventService.getLogFacility().
                            error().write(0,
                                          new Object[] {"unregisterEventBroker() to ESEventBrokerManager has failed: ",
                                                        e.getMessage()});
                    } else {
                        EventService.getLogFacility().
                                warning().write(2,
                                              new Object[] {"Connection to ESEventBrokerManager has dropped, attempting to reconnect: ",
                                                            e.getMessage()});

                    }
                }
            }
         } catch (CannotConnectException ex) {
            EventService.getLogFacility().
                error().write(0,
                              new Object[] {"ESEventBrokerManager inaccessible during unregisterEventBroker(): ", ex.getMessage()});
        }
    }

    /* connect the indicated brokers. */
    public final XMLData[] registerEventBrokerConnection(String eventBrokerName,
                                                         String adjacentEventBrokerName) {
        // Stays null unless a remote call succeeds, so null signals failure to the caller.
        XMLData[] result = null;

        final int ATTEMPT_LIMIT = 2;

        try {
            int attempts = 0;

            String[] rmiData;
            while (attempts < ATTEMPT_LIMIT ){

                if (!isConnected()) {
                    connect();
                    attempts++;
                }

                try {
                    rmiData = currentManager().registerEventBrokerConnection(eventBrokerName, adjacentEventBrokerName );
                    attempts = ATTEMPT_LIMIT; // if we succeed in this, stop trying.

                    // The reply strings are turned back into XMLData only after attempts is set,
                    // so the loop ends after this pass.
                    result = com.zalrizo.eventsrvc.rmi.ESRmiAdapterUtil.convertXMLDataToJava(rmiData);

                } catch (RemoteException e) {
                    brokerManager = null;
                    attempts++;

                    if (attempts > (ATTEMPT_LIMIT-1)){
                        EventService.getLogFacility().
                            error().write(0,
                                          new Object[] {"registerEventBrokerConnection() to ESEventBrokerManager has failed: ",
                                                        e.getMessage()});
                    } else {
                        EventService.getLogFacility().
                                warning().write(2,
                                              new Object[] {"Connection to ESEventBrokerManager has dropped, attempting to reconnect: ",
                                                            e.getMessage()});

                    }
                }
            }
         } catch (CannotConnectException ex) {
            EventService.getLogFacility().
                error().write(0,
                              new Object[] {"ESEventBrokerManager inaccessible during registerEventBrokerConnection(): ", ex.getMessage()});
        }

        return result;
    }

    public final XMLData[] registerMultipleEventBrokerConnections(String eventBrokerName,
                                                                  String[] destinationEventBrokers) {
        // Stays null unless the remote call succeeds.
        XMLData[] result = null;

        final int ATTEMPT_LIMIT = 2;

        try {
            int attempts = 0;

            String[] rmiData;
            while (attempts < ATTEMPT_LIMIT ){

                if (!isConnected()) {
                    connect();
                    attempts++;
                }

                try {
                    // The whole destination array goes in one remote call, so a retry resends all
                    // destination names.
                    rmiData = currentManager().registerMultipleEventBrokerConnections(eventBrokerName, destinationEventBrokers );
                    attempts = ATTEMPT_LIMIT; // if we succeed in this, stop trying.

                    result = com.zalrizo.eventsrvc.rmi.ESRmiAdapterUtil.convertXMLDataToJava(rmiData);

                } catch (RemoteException e) {
                    brokerManager = null;
                    attempts++;

                    if (attempts > (ATTEMPT_LIMIT-1)){
                        EventService.getLogFacility().
                            error().write(0,
                                          new Object[] {"registerMultipleEventBrokerConnections() to ESEventBrokerManager has failed: ",
                                                        e.getMessage()});
                    } else {
                        EventService.getLogFacility().
                                warning().write(2,
                                              new Object[] {"Connection to ESEventBrokerManager has dropped, attempting to reconnect: ",
                                                            e.getMessage()});

                    }
                }
            }
         } catch (CannotConnectException ex) {
            EventService.getLogFacility().
                error().write(0,
                              new Object[] {"ESEventBrokerManager inaccessible during registerMultipleEventBrokerConnections(): ", ex.getMessage()});
        }

        return result;
    }

    /* return the id of the topic name, or -1 if the manager cannot be reached */
    public final int getTopicId(String topicName) {
        // The value -1 is what comes back when both attempts fail or the manager cannot be looked
        // up.
        int result = -1;

        final int ATTEMPT_LIMIT = 2;

        try {
            int attempts = 0;

            while (attempts < ATTEMPT_LIMIT ){

                if (!isConnected()) {
                    connect();
                    attempts++;
                }

                try {
                    // The remote value is stored as received; a -1 returned by the manager itself
                    // looks the same as a failure.
                    result = currentManager().getTopicId(topicName);
                    attempts = ATTEMPT_LIMIT; // if we succeed in this, stop trying.
                } catch (RemoteException e) {
                    brokerManager = null;
                    attempts++;

                    if (attempts > (ATTEMPT_LIMIT-1)){
                        EventService.getLogFacility().
                            error().write(0,
                                          new Object[] {"getTopicId() to ESEventBrokerManager has failed: ",
                                                        e.getMessage()});
                    } else {
                        EventService.getLogFacility().
                                warning().write(2,
                                              new Object[] {"Connection to ESEventBrokerManager has dropped, attempting to reconnect: ",
                                                            e.getMessage()});

                    }
                }
            }
         } catch (CannotConnectException ex) {
            EventService.getLogFacility().
                error().write(0,
                              new Object[] {"ESEventBrokerManager inaccessible during getTopicId(): ", ex.getMessage()});
        }

        return result;
    }
    public final int[] getTopicIds(String[] topicNames) {
        // Null on failure; on success the manager's array is returned as received.
        int[] result = null;

        final int ATTEMPT_LIMIT = 2;

        try {
            int attempts = 0;

            while (attempts < ATTEMPT_LIMIT ){

                if (!isConnected()) {
                    connect();
                    attempts++;
                }

                try {
                    // The names array is passed in a single remote call, so a retry resends every
                    // name.
                    result = currentManager().getTopicIds(topicNames);
                    attempts = ATTEMPT_LIMIT; // if we succeed in this, stop trying.
                } catch (RemoteException e) {
                    brokerManager = null;
                    attempts++;

                    if (attempts > (ATTEMPT_LIMIT-1)){
                        EventService.getLogFacility().
                            error().write(0,
                                          new Object[] {"getTopicIds() to ESEventBrokerManager has failed: ",
                                                        e.getMessage()});
                    } else {
                        EventService.getLogFacility().
                                warning().write(2,
                                              new Object[] {"Connection to ESEventBrokerManager has dropped, attempting to reconnect: ",
                                                            e.getMessage()});

                    }
                }
            }
         } catch (CannotConnectException ex) {
            EventService.getLogFacility().
                error().write(0,
                              new Object[] {"ESEventBrokerManager inaccessible during getTopicIds(): ", ex.getMessage()});
        }

        return result;
    }
    public final String getTopicName(int topicId) {
        // Null when the manager is unreachable; a null returned by the manager itself looks the
        // same.
        String result = null;

        final int ATTEMPT_LIMIT = 2;

        try {
            int attempts = 0;

            while (attempts < ATTEMPT_LIMIT ){

                if (!isConnected()) {
                    connect();
                    attempts++;
                }

                try {
                    // The id is passed unchanged; any lookup of its meaning happens on the manager
                    // side.
                    result = currentManager().getTopicName(topicId);
                    attempts = ATTEMPT_LIMIT; // if we succeed in this, stop trying.
                } catch (RemoteException e) {
                    brokerManager = null;
                    attempts++;

                    if (attempts > (ATTEMPT_LIMIT-1)){
                        EventService.getLogFacility().
                            error().write(0,
                                          new Object[] {"getTopicName() to ESEventBrokerManager has failed: ",
                                                        e.getMessage()});
                    } else {
                        EventService.getLogFacility().
                                warning().write(2,
                                              new Object[] {"Connection to ESEventBrokerManager has dropped, attempting to reconnect: ",
                                                            e.getMessage()});

                    }
                }
            }
         } catch (CannotConnectException ex) {
            EventService.getLogFacility().
                error().write(0,
                              new Object[] {"ESEventBrokerManager inaccessible during getTopicName(): ", ex.getMessage()});
        }

        return result;
    }
    public final String[] getTopicNames(int[] topicIds){
        // Null on failure, otherwise the manager's array as received.
        String[] result = null;

        final int ATTEMPT_LIMIT = 2;

        try {
            int attempts = 0;

            while (attempts < ATTEMPT_LIMIT ){

                if (!isConnected()) {
                    connect();
                    attempts++;
                }

                try {
                    // The ids array goes in one remote call, so a failed attempt retries the whole
                    // set.
                    result = currentManager().getTopicNames(topicIds);
                    attempts = ATTEMPT_LIMIT; // if we succeed in this, stop trying.
                } catch (RemoteException e) {
                    brokerManager = null;
                    attempts++;

                    if (attempts > (ATTEMPT_LIMIT-1)){
                        EventService.getLogFacility().
                            error().write(0,
                                          new Object[] {"getTopicNames() to ESEventBrokerManager has failed: ",
                                                        e.getMessage()});
                    } else {
                        EventService.getLogFacility().
                               warning().write(2,
                                              new Object[] {"Connection to ESEventBrokerManager has dropped, attempting to reconnect: ",
                                                            e.getMessage()});

                    }
                }
            }
         } catch (CannotConnectException ex) {
            EventService.getLogFacility().
                error().write(0,
                              new Object[] {"ESEventBrokerManager inaccessible during getTopicNames(): ", ex.getMessage()});
        }

        return result;
    }
    /**
     * Failure is only logged; the caller gets no indication whether the topic was registered.
     */
    public final void registerTopic(int topicId, String topicName){
        final int ATTEMPT_LIMIT = 2;

        try {
            int attempts = 0;

           while (attempts < ATTEMPT_LIMIT ){

                if (!isConnected()) {
                    connect();
                    attempts++;
                }

                try {
                    // If a call fails after the manager applied it, the retry registers the same
                    // id and name again.
                    currentManager().registerTopic(topicId, topicName);
                    attempts = ATTEMPT_LIMIT; // if we succeed in this, stop trying.
                } catch (RemoteException e) {
                    brokerManager = null;
                    attempts++;

                    if (attempts > (ATTEMPT_LIMIT-1)){
                        EventService.getLogFacility().
                            error().write(0,
                                          new Object[] {"registerTopic() to ESEventBrokerManager has failed: ",
                                                        e.getMessage()});
                    } else {
                        EventService.getLogFacility().
                               warning().write(2,
                                              new Object[] {"Connection to ESEventBrokerManager has dropped, attempting to reconnect: ",
                                                            e.getMessage()});

                    }
                }
            }
         } catch (CannotConnectException ex) {
            EventService.getLogFacility().
                error().write(0,
                              new Object[] {"ESEventBrokerManager inaccessible during registerTopic(): ", ex.getMessage()});
        }
    }
    /**
     * Both arrays go in one remote call; any pairing of ids with names is left to the manager.
     */
    public final void registerTopics(int[] topicIds, String[] topicNames){
        final int ATTEMPT_LIMIT = 2;

        try {
            int attempts = 0;

           while (attempts < ATTEMPT_LIMIT ){

                if (!isConnected()) {
                    connect();
                    attempts++;
                }

                try {
                    // Like registerTopic, failure is only logged and a retry resends both whole
                    // arrays.
                    currentManager().registerTopics(topicIds, topicNames);
                    attempts = ATTEMPT_LIMIT; // if we succeed in this, stop trying.
                } catch (RemoteException e) {
                    brokerManager = null;
                    attempts++;

                    if (attempts > (ATTEMPT_LIMIT-1)){
                        EventService.getLogFacility().
                            error().write(0,
                                          new Object[] {"registerTopics() to ESEventBrokerManager has failed: ",
                                                        e.getMessage()});
                    } else {
                        EventService.getLogFacility().
                                warning().write(2,
                                              new Object[] {"Connection to ESEventBrokerManager has dropped, attempting to reconnect: ",
                                                            e.getMessage()});

                    }
                }
            }
         } catch (CannotConnectException ex) {
            EventService.getLogFacility().
                error().write(0,
                              new Object[] {"ESEventBrokerManager inaccessible during registerTopics(): ", ex.getMessage()});
        }
    }

    public final com.zalrizo.eventsrvc.ESInitializationInfoHolder getInitializationInfo() {
        // Null on failure; on success the holder comes back from the remote call as received.
        ESInitializationInfoHolder result = null;

        final int ATTEMPT_LIMIT = 2;

        try {
            int attempts = 0;

            while (attempts < ATTEMPT_LIMIT ){

                if (!isConnected()) {
                    connect();
                    attempts++;
                }

                try {
                    // The holder is returned from the remote call with no conversion step, unlike
                    // the XML-returning methods.
                    result = currentManager().getInitializationInfo();
                    attempts = ATTEMPT_LIMIT; // if we succeed in this, stop trying.
                } catch (RemoteException e) {
                    brokerManager = null;
                    attempts++;

                    if (attempts > (ATTEMPT_LIMIT-1)){
                        EventService.getLogFacility().
                            error().write(0,
                                          new Object[] {"getInitializationInfo() to ESEventBrokerManager has failed: ",
                                                        e.getMessage()});
                    } else {
                        EventService.getLogFacility().
                                warning().write(2,
                                              new Object[] {"Connection to ESEventBrokerManager has dropped, attempting to reconnect: ",
                                                            e.getMessage()});

                    }
                }
            }
         } catch (CannotConnectException ex) {
            EventService.getLogFacility().
                error().write(0,
                              new Object[] {"ESEventBrokerManager inaccessible during getInitializationInfo(): ", ex.getMessage()});
        }

        return result;
    }


    /**
     * Returns the event broker id supplied by the remote manager,
     * or 0 if the manager cannot be reached.
     */
    public final int getEventBrokerId() {
        int result = 0;

        final int ATTEMPT_LIMIT = 2;

        try {
            int attempts = 0;

            while (attempts < ATTEMPT_LIMIT ){

                if (!isConnected()) {
                    connect();
                    attempts++;
                }

                try {
                    // If the manager itself returns 0, the caller cannot tell it from the failure
                    // value by the return alone.
                    result = currentManager().getEventBrokerId();
                    attempts = ATTEMPT_LIMIT; // if we succeed in this, stop trying.
                } catch (RemoteException e) {
                    brokerManager = null;
                    attempts++;

                    if (attempts > (ATTEMPT_LIMIT-1)){
                        EventService.getLogFacility().
                            error().write(0,
                                          new Object[] {"getEventBrokerId() to ESEventBrokerManager has failed: ",
                                                        e.getMessage()});
                    } else {
                        EventService.getLogFacility().
                                warning().write(2,
                                              new Object[] {"Connection to ESEventBrokerManager has dropped, attempting to reconnect: ",
                                                            e.getMessage()});

                    }
                }
            }
         } catch (CannotConnectException ex) {
            EventService.getLogFacility().
                error().write(0,
                              new Object[] {"ESEventBrokerManager inaccessible during getEventBrokerId(): ", ex.getMessage()});
        }

        return result;
    }

   /**
     * Returns the object associated with the adapter as a readable String.
     */
    public final String getStringReference() {
        // Reads the field directly and does no lookup, so it reflects whatever stub is held now,
        // including none after disconnect() or a failed call.
        return RMIUtilityFunctions.object_to_string(brokerManager);
    }

    /**
     * Returns a single read of the current stub, looking it up again if it has been cleared.
     */
    private IESRmiEventBrokerManager currentManager() throws CannotConnectException {
        // One read of the volatile field, so the null check and the returned value refer to the
        // same stub even if another thread changes the field meanwhile.
        IESRmiEventBrokerManager manager = brokerManager;
        if (manager == null) {
            // A failed lookup throws CannotConnectException to the calling method, which ends its
            // loop in the outer catch.
            manager = (IESRmiEventBrokerManager) RMIUtilityFunctions.lookup(this);
            brokerManager = manager;
        }
        return manager;
    }

    private boolean isConnected(){
        // Only checks that a stub is held; a stale stub is found out only when a call on it throws
        // RemoteException.
        return (null != brokerManager);
    }

}
