package com.zalrizo.eventsrvc;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.IntToObjectHashMap;
import com.zalrizo.util.xml.XMLData;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class maintains the collection of ESEventBrokerProxy objects for an ESEventBroker
 * object.
 */
public class ESEventBrokerProxyManager {
    /**
     * Parameter types the connector classes must declare a public constructor for;
     * createConnectors looks it up reflectively and passes this manager and the connector's own
     * config element.
     */
    private static final Class[] connectorConstructorTypes = {ESEventBrokerProxyManager.class, XMLData.class};

    private final ESEventBroker localEventBroker; // Never NULL.

    /**
     * Map of ESEventBrokerProxy objects for the names of the adjacent eventbrokers.
     */
    private final Map<String, ESEventBrokerProxy> proxiesByName; //modification protected by LocalEventBroker.

    /**
     * Map of the names of the singleton root proxies to the names of the active non-rooted proxies that point to the singleton.
     */
    private final Map<String, String> singletonProxyNames; //modification protected by LocalEventBroker.

    /**
     * Map of XMLData objects for the names of the adjacent eventbrokers
     */
    private final Map<String, XMLData> adjacencyConfigs;

    /**
     * Map of ESEventBrokerProxy objects for the IDs of the adjacent eventbrokers
     */
    private final IntToObjectHashMap<ESEventBrokerProxy> proxiesById;

    /**
     * Map of ESEventBrokerProxy objects for the IDs of the adjacent eventbrokers which are to be used as remove caching proxies
     */
    private final IntToObjectHashMap<ESEventBrokerProxy> removedCachingProxies;

    /**
     * Proxies from the same exclusion group as the localBroker
     */
    private final IntToObjectHashMap<ESEventBrokerProxy> exclusionGroupProxies;

    /**
     * Root names of the eventbrokers listed in the "nonIntraRoutingEBGroup" attribute.
     */
    private volatile String [] nonIntraRoutingGroups;

    // List of current connectors for this eventbroker.
    private final Map<String, IESEventBrokerConnector> connectorsByKind;

    // Lock used to synchronize access to the variables at the bottom of the declarations.
    private final Object handlerLock;

    /**
     * Array of the ESEventBrokerProxy objects that have been created for this object.
     */
    private volatile ESEventBrokerProxy[] adjacentProxies; //copyOnWrite of Proxies, protected by LocalEventBroker.

    /**
     * Map of IESConnectionEstablishedHandler objects, one for each connection.
     */
    private final IntToObjectHashMap<IESConnectionEstablishedHandler> connectionEstablishedHandlers; // protected by handlerLock.

    /**
     * Map of IESDisconnectHandler objects, one for each connection.
     */
    private final IntToObjectHashMap<IESDisconnectHandler> disconnectHandlers; // protected by handlerLock.

    /**
     * All maps start empty. handlerLock is assigned after EventService.connectToEventBrokerManager
     * runs, so nothing reached from that call may touch the handler maps through this object.
     */
    public ESEventBrokerProxyManager(ESEventBroker eventBroker, XMLData eventBrokerConfig){
        localEventBroker                = eventBroker;

        connectionEstablishedHandlers   = new IntToObjectHashMap<IESConnectionEstablishedHandler>();
        disconnectHandlers              = new IntToObjectHashMap<IESDisconnectHandler>();

        removedCachingProxies       = new IntToObjectHashMap<ESEventBrokerProxy>();
        proxiesById                 = new IntToObjectHashMap<ESEventBrokerProxy>();
        exclusionGroupProxies       = new IntToObjectHashMap<ESEventBrokerProxy>();
        connectorsByKind            = new HashMap<String, IESEventBrokerConnector>();
        adjacencyConfigs            = new HashMap<String, XMLData>();
        singletonProxyNames         = new HashMap<String, String>();
        proxiesByName               = new HashMap<String, ESEventBrokerProxy>();

        // Have EventService create a link between this manager and the EventBrokerManager so that connectivity can be managed.
        EventService.connectToEventBrokerManager(eventBrokerConfig);
        handlerLock = new Object();
    }

    /**
     * Builds "<local>_to_<adjacent>"; for local "A" and adjacent "B" the result is "A_to_B". This
     * is the key used in proxiesByName, so connectToAdjacentEventBroker can find an existing proxy
     * by it.
     */
    public String generateEventBrokerProxyName(String adjacentEventBrokerName) {
        String localEventBrokerName = getLocalEventBroker().getName();
        int length = localEventBrokerName.length() + "_to_".length() + adjacentEventBrokerName.length();
        StringBuilder result = new StringBuilder(length);
        result
            .append(localEventBrokerName)
            .append("_to_")
            .append(adjacentEventBrokerName);
        return result.toString();
    }

    /**
     * Get the XMLData object that contains the configuration data associated with this
     * local ESEventBroker.
     * @param eventBrokerName Name of the local ESEventBroker.
     * @return XMLData object that represents the data defining the local ESEventBroker configuration.
     */
    public final XMLData getLocalEventBrokerProperties(String eventBrokerName) {
        // Also fills adjacencyConfigs as a side effect, keyed by each AdjacencyEntry's "name"
        // attribute. An entry with a duplicate name replaces the earlier one.
        XMLData eventBrokerConfig = EventService.getEventBrokerManager().getEventBrokerProperties(eventBrokerName);
        XMLData adjacencyEntryList = eventBrokerConfig.getDocumentPart("AdjacencyEntryList", false);
        if(null != adjacencyEntryList){
            ISizedIterator entryIter = adjacencyEntryList.getDocumentPartsByTagName("AdjacencyEntry");
            if(null != entryIter && 0 < entryIter.size()){
                while(entryIter.hasNext()){
                    XMLData entry = (XMLData)entryIter.next();
                    adjacencyConfigs.put(entry.getAttributeStringValue("name"), entry);
                }
            }
        }
        return eventBrokerConfig;
    }

    /**
     * Get the configuration object for the adjacency being attached to.
     * @param adjacentEventBrokerName Name of the eventbroker being attached to.
     * @return XMLData object with the configuration data for the requested eventbroker.
     * If an object cannot be found, then the method returns NULL.
     */
    public final XMLData getAdjacencyConfig(String adjacentEventBrokerName) {
        if (null != adjacencyConfigs) {
            String rootName = EventService.extractRootNameFromFullName(adjacentEventBrokerName);
            return adjacencyConfigs.get(rootName);
        } else {
            return null;
        }
    }

    /**
     * Make this eventbroker an adjacent of the other eventbrokers listed in the
     * contact list of the provided configuration data.
     * @param registeredEventBrokerConfig XMLData that contains the configuration data
     * for this eventbroker.
     */
    public final void attachToEventBrokerNetwork(XMLData registeredEventBrokerConfig) {
        // The exclusion group is set up before any connection is attempted, because
        // addAdjacentEventBrokerProxy consults nonIntraRoutingGroups for every proxy it adds.
        // Connectors are created before registration so that the adjacents returned can be
        // connected at once.
        initExclusionGroup(registeredEventBrokerConfig);
        createConnectors(registeredEventBrokerConfig);

        // Include the handle for this process so that it can be checked for a match if two ESEventBrokers
        // attempt to communiate with one another within the same process.
        registeredEventBrokerConfig.setAttributeValue("processHandle", GlobalSystem.getProcessHandle());

        // Add the initialization time so that it can be returned to all adjacent ESEventBrokers
        registeredEventBrokerConfig.setAttributeValue("processInitStartTime", GlobalSystem.getInitializationStartTime());

        // Register the local eventbroker
        XMLData[] adjacentEventBrokerConfigs = EventService.getEventBrokerManager().registerEventBroker(localEventBroker.getName(), registeredEventBrokerConfig);
        // The configs returned by registration are connected one by one, on this thread.
        connectAdjacentBrokers(adjacentEventBrokerConfigs);
    }

    public final ESEventBroker getLocalEventBroker() {
        return localEventBroker;
    }

    /**
     * A null proxy is ignored. proxiesById is updated outside the localEventBroker lock, while the
     * name map, the snapshot array and the singleton map are updated together under it.
     */
    public final void addAdjacentEventBrokerProxy(ESEventBrokerProxy eventBrokerProxy) {
        if (eventBrokerProxy != null) {
            // Initialize the configuration data to prevent an unexpected NullPointerException
            // being generating while a remote broker is configuring itself when the this broker's
            // configuration has not been initialized.
            eventBrokerProxy.initializeAdjacencyConfig();
            // Ensure the proxy knows it is connected.
            eventBrokerProxy.setRemoteEventBrokerIsConnected(true);
            synchronized (proxiesById) {
                proxiesById.put(eventBrokerProxy.getAdjacentEventBrokerId(), eventBrokerProxy);
            }
            synchronized (localEventBroker) {
                proxiesByName.put(eventBrokerProxy.getName(), eventBrokerProxy);
                // The array is rebuilt as a copy on every add so that
                // getAllAdjacentEventBrokerProxies can return it without locking.
                adjacentProxies = proxiesByName.values().toArray(new ESEventBrokerProxy[proxiesByName.size()]);
                // Handle singletons
                if (eventBrokerProxy.isConnectionToSingleton()) {
                    String rootName = EventService.extractRootNameFromFullName(eventBrokerProxy.getAdjacentEventBrokerName());
                    // Maps the singleton's root name to this proxy's name. isSingletonLinkActive
                    // resolves it through proxiesByName.
                    singletonProxyNames.put(rootName, eventBrokerProxy.getName());
                }
                addToExclusionGroup(eventBrokerProxy);
            }
            EventService.getLogFacility().info().write(new Object[]{
                "Connection established ", eventBrokerProxy.getName(), (eventBrokerProxy.isCritical() ? " [critical " : " [non-critical "),
                (eventBrokerProxy.isNotReconnecting() ? "never initiate reconnection to " :
                 (eventBrokerProxy.isAlwaysInitiatingReconnection() ? "always initiate reconnection to ":
                  (eventBrokerProxy.initiatedConnection() ? "initiate reconnection to " : "receiving reconnections from "))),
                (eventBrokerProxy.isConnectionToSingleton() ? "singleton]":"non-singleton]")
            });
            // The handler runs outside the localEventBroker lock. Any Throwable it throws is
            // logged and swallowed, so a failing handler leaves the proxy registered.
            if (null != eventBrokerProxy.getConnectionEstablishedHandler()) {
                try {
                    eventBrokerProxy.getConnectionEstablishedHandler().onConnectionEstablished(eventBrokerProxy);
                } catch (Throwable t) {
                    EventService.getLogFacility().error().write(t); // Log any exceptions generated by the handler.
                }
            }
        }
    }

    /**
     * Takes a root name. The result is false when no proxy is recorded for it, or when the
     * recorded proxy is no longer in proxiesByName.
     */
    private boolean isSingletonLinkActive(String adjacentEventBrokerName) {
        boolean isActive;
        synchronized (localEventBroker) {
            String nonRootName = singletonProxyNames.get(adjacentEventBrokerName);
            ESEventBrokerProxy singletonProxy = proxiesByName.get(nonRootName);
            isActive = (null != singletonProxy) && singletonProxy.isLinkActive();
        }
        return isActive;
    }

    /**
     * The whole teardown runs under the localEventBroker lock, so no add can interleave with it.
     * The singleton entry for the proxy's root name is removed even when the proxy was not a
     * singleton.
     */
    public final void removeAdjacentEventBroker(ESEventBrokerProxy adjacentEventBrokerProxy) {
        synchronized (localEventBroker) {
            EventService.getLogFacility().info().write(new Object[]{"Attempting to remove ", adjacentEventBrokerProxy.getName()});
            localEventBroker.removeAdjacentEventBroker(adjacentEventBrokerProxy);
            removeFromExclusionGroup(adjacentEventBrokerProxy);

            adjacentEventBrokerProxy.setRemoteEventBrokerIsConnected(false);
            adjacentEventBrokerProxy.stopDispatching();
            synchronized (proxiesById) {
                proxiesById.remove(adjacentEventBrokerProxy.getAdjacentEventBrokerId());
            }
            proxiesByName.remove(adjacentEventBrokerProxy.getName());

            String rootName = EventService.extractRootNameFromFullName(adjacentEventBrokerProxy.getAdjacentEventBrokerName());
            singletonProxyNames.remove(rootName);

            // An empty map leaves the snapshot null rather than an empty array, which callers of
            // getAllAdjacentEventBrokerProxies must handle.
            adjacentProxies = proxiesByName.isEmpty() ? null : proxiesByName.values().toArray(new ESEventBrokerProxy[proxiesByName.size()]);
            adjacentEventBrokerProxy.disconnect(); // Disconnect the connection in case it was not done earlier.
            adjacentEventBrokerProxy.close();
            EventService.getLogFacility().info().write(new Object[]{"Completed removal of ", adjacentEventBrokerProxy.getName()});
        } // synchronized (localEventBroker).
    }

    public final ESEventBrokerProxy getEventBrokerProxy(String eventBrokerProxyName)
    {
        synchronized (localEventBroker) {
            return proxiesByName.get(eventBrokerProxyName);
        }
    }

    /**
     * Reads proxiesById under its own lock, without the localEventBroker lock, matching the put in
     * addAdjacentEventBrokerProxy.
     */
    public final ESEventBrokerProxy getEventBrokerProxy(int eventBrokerId) {
        synchronized (proxiesById) {
            return proxiesById.get(eventBrokerId);
        }
    }

    public final ESEventBrokerProxy getRemovedCachingEventBrokerProxy(int eventBrokerId) {
        return removedCachingProxies.get(eventBrokerId);
    }

    public boolean isExclusionGroupDefined() {
        return null != exclusionGroupProxies && !exclusionGroupProxies.isEmpty();
    }

    /**
     * True only when both ids are in the group. The local broker's own id may be present with a
     * null value, which is why containsKey is used rather than get.
     */
    public boolean isGroupExcluded(int destProxyId, int routedFromProxyId) {
        return null != exclusionGroupProxies
            && exclusionGroupProxies.containsKey(destProxyId)
            && exclusionGroupProxies.containsKey(routedFromProxyId);
    }

    /**
     * Get a list of all adjacent ESEventBrokerProxy objects.
     * @return Array of ESEventBrokerProxy objects, or NULL if there are none.
     */
    public final ESEventBrokerProxy[] getAllAdjacentEventBrokerProxies()
    {
        return adjacentProxies;
    }

    /**
     * Establish a connection to another eventbroker using the provided eventbroker information.
     * @param adjacentEventBrokerName Name of the adjacent eventbroker to connect to.
     */
    final void connectToAdjacentEventBroker(String adjacentEventBrokerName) {
        // Compares the local root name with the argument as given, so the argument is expected to
        // be a root name.
        if (EventService.extractRootNameFromFullName(localEventBroker.getName()).equals(adjacentEventBrokerName)) {
            EventService.getLogFacility().debug().write(new Object[]{"EventBroker '", localEventBroker.getName(), "' is not permited to connect to itself."});
            return;
        }
        String proxyName = generateEventBrokerProxyName(adjacentEventBrokerName);
        // The lock covers only this check. Two threads can both pass it before either proxy is
        // added.
        synchronized(localEventBroker)  {
            if (proxiesByName.containsKey(proxyName)) {
                EventService.getLogFacility().debug().write(new Object[]{localEventBroker.getName(), " already registered a connection to ", adjacentEventBrokerName});
                return;
            }
        }
        EventService.getLogFacility().debug().write(new Object[]{"'", localEventBroker.getName(), "' registering a connection to '", adjacentEventBrokerName, "'"});
        // This local eventbroker will register its intent to talk with the requested eventbroker.

        // Register the connection and get the configuration information for the remote eventbrokers.
        XMLData[] adjacentEventBrokerConfigs = EventService.getEventBrokerManager().registerEventBrokerConnection(localEventBroker.getName(), adjacentEventBrokerName);
        connectAdjacentBrokers(adjacentEventBrokerConfigs);
    }

    /**
     * Establish a connection to multiple eventbrokers using the provided eventbroker information.
     * @param multipleAdjacentEventBrokerName Names of the adjacent eventbrokers to connect to.
     */
    final void connectToMultipleAdjacentEventBrokers(String[] multipleAdjacentEventBrokerName) {
        // A null or empty list is logged and ignored, with no call to the manager.
        if (multipleAdjacentEventBrokerName == null || multipleAdjacentEventBrokerName.length == 0) {
            EventService.getLogFacility().debug().write(new Object[]{localEventBroker.getName(), " connectToMultipleAdjacentEventBrokers() requires a list of adjacent eventbrokers"});
            return;
        }

        // This local eventbroker will register its intent to talk with the requested eventbrokers.
        // Register the connection and get the configuration information for the remote eventbrokers.
        XMLData[] adjacentEventBrokerProxies
            = EventService.getEventBrokerManager().registerMultipleEventBrokerConnections(localEventBroker.getName(),
                                                                                          multipleAdjacentEventBrokerName);
        connectAdjacentBrokers(adjacentEventBrokerProxies);
    }

    final void unregisterLocalEventBroker() {
        EventService.getEventBrokerManager().unregisterEventBroker(localEventBroker.getName());
        // Reads the snapshot once, so proxies added or removed while disconnecting do not affect
        // this loop.
        ESEventBrokerProxy[] proxies = adjacentProxies;
        if (null != proxies && 0 < proxies.length) {
            for (ESEventBrokerProxy proxy : proxies) {
                proxy.disconnect();
            }
        }
    }

    private void createConnectors(XMLData eventBrokerConfig) {
        // The ConnectorList part is wrapped in a new XMLData and put back into the config at the
        // end. An unsupported kind is skipped with a warning, and any construction failure is
        // logged so the remaining connectors are still created.
        XMLData connectorListPart = new XMLData(eventBrokerConfig.getDocumentPart("ConnectorList", false));
        ISizedIterator connectors = connectorListPart.getDocumentPartsByTagName("Connector");
        while(connectors.hasNext()){
            String className = null;
            XMLData currConnector = (XMLData)connectors.next();
            String kind = currConnector.getAttributeStringValue("kind");
            if("RMI".equals(kind)){
                className = "com.zalrizo.eventsrvc.rmi.ESRmiEventBrokerConnector";
            }else if("SOCKETS".equals(kind)){
                className = "com.zalrizo.eventsrvc.sockets.ESSocketEventBrokerConnector";
            }
            else{
                EventService.getLogFacility().warning().write(0, new Object[]{"Unable to create ESEventBrokerConnector because ", kind, " is not supported."});
                continue;
            }
            try{
                Class connectorClass = Class.forName(className);
                Constructor connectorConstructor = connectorClass.getConstructor(connectorConstructorTypes);
                IESEventBrokerConnector connector = (IESEventBrokerConnector)connectorConstructor.newInstance(this, currConnector);
                // A later connector of the same kind replaces the earlier one.
                connectorsByKind.put(kind, connector);
            }catch(ClassNotFoundException ex){
                EventService.getLogFacility().error().write(ex);
            }catch(NoSuchMethodException ex){
                EventService.getLogFacility().error().write(ex);
            }catch(InvocationTargetException ex){
                EventService.getLogFacility().error().write(ex);
            }catch(IllegalAccessException ex){
                EventService.getLogFacility().error().write(ex);
            }catch(InstantiationException ex){
                EventService.getLogFacility().error().write(ex);
            }catch(Exception ex){
                EventService.getLogFacility().error().write(ex);
            }
        }
        eventBrokerConfig.removeChildNode("ConnectorList");
        eventBrokerConfig.addData(connectorListPart);
    }

    public final boolean reconnectToAdjacentEventBroker(XMLData adjacentEventBrokerConfig) {
        if (null == adjacentEventBrokerConfig) {
            EventService.getLogFacility().error().write(new Object[]{localEventBroker.getName(), " attempted to re-connect to an adjacent eventbroker using NULL configData."});
            return false;
        }
        // Setting the flag makes connectToAdjacentConfig skip the immediate first attempt and go
        // straight to the wait-and-retry path.
        adjacentEventBrokerConfig.setAttributeValue("isReconnecting", true);
        return connectToAdjacentConfig(adjacentEventBrokerConfig);
    }

    private boolean connectToAdjacentConfig(XMLData adjacentEventBrokerConfig) {
        if (null == adjacentEventBrokerConfig) {
            EventService.getLogFacility().error().write(new Object[]{localEventBroker.getName(), " attempted to connect to an adjacent eventbroker using NULL configData."});
            return false;
        }

        {
            String adjacentEventBrokerName = EventService.extractRootNameFromFullName(adjacentEventBrokerConfig.getAttributeStringValue("name"));
            XMLData adjacencyEntry = getAdjacencyConfig(adjacentEventBrokerName);
            // A server-only adjacency entry stops this side from initiating the connection at all.
            if (null != adjacencyEntry && adjacencyEntry.getAttributeBooleanValue("isServerOnly", false)) {
                EventService.getLogFacility().info().write(new Object[]{
                    "Connection to ", adjacentEventBrokerConfig.getAttributeStringValue("name"),
                    " will not be initiated because ", getLocalEventBroker().getName(), " is designated as server only."
                });
                return false;
            }
        }

        IESEventBrokerConnector connector = findConnector(adjacentEventBrokerConfig);
        if(null != connector){
            ESEventBrokerProxy proxy = null;
            // In the reconnect case proxy stays null here, so the retry logic below always runs.
            final boolean isReconnecting = adjacentEventBrokerConfig.getAttributeBooleanValue("isReconnecting", false);
            if (false == isReconnecting) {
                proxy = connector.connectAdjacentEventBroker(adjacentEventBrokerConfig);
            }
            if(null == proxy){
                final String adjacentEventBrokerName = EventService.extractRootNameFromFullName(adjacentEventBrokerConfig.getAttributeStringValue("name"));
                XMLData adjacencyEntry = getAdjacencyConfig(adjacentEventBrokerName);
                // Without an adjacency entry, reconnection is allowed.
                boolean isNotReconnecting = null != adjacencyEntry ? adjacencyEntry.getAttributeBooleanValue("doNotAttemptReconnect", false) : false;
                if(isNotReconnecting){
                    EventService.getLogFacility().info().write(getLocalEventBroker().getName() + " to " + adjacentEventBrokerConfig.getAttributeStringValue("name") + " is a non-reconnecting connection");
                }else{
                    if(isReconnecting){
                        EventService.getLogFacility().debug().write(new Object[]{getLocalEventBroker().getName(), " RECONNECTING TO ADJACENT USING: ", adjacentEventBrokerConfig});
                    }
                    // Limits come from the adjacency entry when one exists, otherwise from the
                    // connector defaults. Singleton handling applies only when an adjacency entry
                    // says so.
                    long maxWaitTime = 0;
                    long waitInterval = 0;
                    boolean isSingletonConnection = false;
                    if (null != adjacencyEntry) {
                        maxWaitTime = adjacencyEntry.getAttributeLongValue("timeAllowedToEstablishConnection", 0);
                        waitInterval = adjacencyEntry.getAttributeLongValue("timeAllowedPerConnectionAttempt", 0);
                        isSingletonConnection = adjacencyEntry.getAttributeBooleanValue("isSingleton", false);
                    } else {
                        maxWaitTime = connector.getTimeAllowedToEstablishConnection();
                        waitInterval = connector.getTimeAllowedPerConnectionAttempt();
                    }
                    if(0 < waitInterval && 0 < maxWaitTime){
                        // One attempt plus the number of intervals, rounded up. For maxWaitTime
                        // 10000 and waitInterval 3000 that is 1 + 3 + 1 = 5. It is used only in
                        // the log text.
                        long totalNumberOfAttempts = 1 + ((maxWaitTime / waitInterval) + ((maxWaitTime % waitInterval) > 0 ? 1 : 0));
                        long timeConnectionIsBeingAttempted = System.currentTimeMillis();
                        long startConnectAttemptsAt = timeConnectionIsBeingAttempted;

                        // The proxy will be kept as NULL when the reconnection attempts start.
                        long attemptNumber = isReconnecting ? 0 : 1;
                        // Each loop sleeps before trying, so the last attempt can start shortly
                        // before maxWaitTime expires and finish after it.
                        while ((null == proxy) && ((timeConnectionIsBeingAttempted - startConnectAttemptsAt) < maxWaitTime)) {
                            if(0 < attemptNumber){
                                EventService.getLogFacility().warning().write(
                                    0, // The first 'level' parameter is zero so that all the messages get logged.
                                    "Attempt " + attemptNumber + " of " + totalNumberOfAttempts + " failed."
                                    + ((attemptNumber < totalNumberOfAttempts) ? " Will try again in "+waitInterval+" msec" : "")
                                );
                            }else{
                                EventService.getLogFacility().warning().write(0, "Reconnect attempt will begin in " + waitInterval + " msec");
                            }
                            try{
                                Thread.sleep(waitInterval);
                            }catch(InterruptedException ex){
                                // We don't care about interrupts here.
                            }
                            timeConnectionIsBeingAttempted = System.currentTimeMillis();
                            ++attemptNumber;
                            // If this is a singleton link and the link has been reestablished, do not proceed with the retry.
                            if(isSingletonConnection && isSingletonLinkActive(adjacentEventBrokerName)){
                                return true;
                            }
                            proxy = connector.connectAdjacentEventBroker(adjacentEventBrokerConfig);
                        }
                    }else{
                        // When a connection is reinitiated and the reconnection is unsuccessful
                        // at the first attempt, try again once more. This method will be used
                        // for critial connections that did not establish connections at
                        // initialization for some reason, or for a connection that has been
                        // reinitiated by an interbroker connection by trying to establish
                        // another successful two-way connection.
                        if(isReconnecting){
                            // If this is a singleton link and the link has been reestablished, do not proceed with the retry.
                            if(isSingletonConnection && isSingletonLinkActive(adjacentEventBrokerName)){
                                return true;
                            }
                            proxy = connector.connectAdjacentEventBroker(adjacentEventBrokerConfig);
                        }
                    }
                }
            }
            if(null != proxy){
                addAdjacentEventBrokerProxy(proxy);
                return true;
            }else{
                EventService.getLogFacility().error().write(new Object[]{localEventBroker.getName(), " was unable to connect to adjacent broker using: ", adjacentEventBrokerConfig});
            }
        }else{
            EventService.getLogFacility().error().write(new Object[]{localEventBroker.getName(), " was unable to find an appropriate connector using config data ", adjacentEventBrokerConfig});
        }
        return false;
    }

    private void connectAdjacentBrokers(XMLData[] adjacentEventBrokerConfigs) {
        int numberOfAdjacents = (adjacentEventBrokerConfigs == null ? 0 : adjacentEventBrokerConfigs.length);
        if(numberOfAdjacents == 0) return;

        // The null check repeats the early return and cannot fail inside the loop.
        for (int i = 0; (adjacentEventBrokerConfigs != null && i < numberOfAdjacents); ++i) {
            if (adjacentEventBrokerConfigs[i] != null) {
                connectToAdjacentConfig(adjacentEventBrokerConfigs[i]);
            }
        }
    }

    /**
     * Returns the first local connector kind, in HashMap iteration order, that also appears among
     * the adjacent's Connector elements. When several kinds match, which one is chosen is not
     * fixed.
     */
    private IESEventBrokerConnector findConnector(XMLData adjacentEventBrokerConfig) {
        String connectorKind = null;
        for (String kind : connectorsByKind.keySet()) {
            connectors:
            for (final ISizedIterator connectors = adjacentEventBrokerConfig.getDocumentPartsByTagName("Connector"); connectors.hasNext();) {
                XMLData eventBrokerConfig = (XMLData)connectors.next();
                String eventBrokerKind = eventBrokerConfig.getAttributeStringValue("kind");
                if(kind.equals(eventBrokerKind)) {
                    connectorKind = kind;
                    break connectors;
                }
            }
            if (connectorKind != null) {
                return connectorsByKind.get(connectorKind);
            }
        }
        EventService.getLogFacility().error().write(new Object[]{"connector not found."});
        return null;
    }

    private void initExclusionGroup(XMLData eventBrokerConfig) {
        // The separators are comma, semicolon, tab and pipe. The result is null when the attribute
        // is absent.
        nonIntraRoutingGroups = eventBrokerConfig.getAttributeArrayValue("nonIntraRoutingEBGroup", ",;\t|", true, (String [])null);
        if (null != nonIntraRoutingGroups) {
            final String localEventBrokerName = EventService.extractRootNameFromFullName(getLocalEventBroker().getName());
            for (int i = nonIntraRoutingGroups.length - 1; 0 <= i; --i) {
                if (localEventBrokerName.equals(nonIntraRoutingGroups[i])) {
                    // Add the localBroker to the exclusion group so it is automatically excluded whenever
                    //isGroupExcluded() is called.
                    exclusionGroupProxies.put(getLocalEventBroker().getId(), null);
                    break;
                }
            }
        }
    }

    /**
     * If the adjacent eventbroker of the proxy is in the same group as the LocalEventBroker, it is added to the exclusion group.
     * @param proxy The proxy for an adjacent eventbroker to add to the exclusion group.
     */
    private void addToExclusionGroup(ESEventBrokerProxy proxy) {
        if (null != nonIntraRoutingGroups) {
            final String adjacentEventBrokerName = EventService.extractRootNameFromFullName(proxy.getAdjacentEventBrokerName());
            for (int i = nonIntraRoutingGroups.length - 1; 0 <= i; --i) {
                if (adjacentEventBrokerName.equals(nonIntraRoutingGroups[i])) {
                    exclusionGroupProxies.put(proxy.getAdjacentEventBrokerId(), proxy);
                    break;
                }
            }
        }
    }

    /**
     * Removes the adjacent eventbroker of the proxy from the exclusion group.
     * @param proxy The proxy for an adjacent eventbroker to remove from the exclusion group.
     */
    private void removeFromExclusionGroup(ESEventBrokerProxy proxy) {
        if (null != exclusionGroupProxies) {
            exclusionGroupProxies.remove(proxy.getAdjacentEventBrokerId());
        }
    }

    public final IESDisconnectHandler getDisconnectHandler(int eventBrokerId) {
        synchronized(handlerLock) {
            return disconnectHandlers.get(eventBrokerId);
        }
    }

    public final IESConnectionEstablishedHandler getConnectionEstablishedHandler(int eventBrokerId) {
        synchronized(handlerLock) {
            return connectionEstablishedHandlers.get(eventBrokerId);
        }
    }

    /**
     * Handlers are created at most once per broker id. When no specific disconnect or connect
     * handler is configured, the generic connection handler fills the gap, and one instance may
     * serve both roles.
     */
    public void createConnectionHandlersIfNecessary(String logPrefix, int eventBrokerId, XMLData loadedAdjacentEventBroker) {
        synchronized(handlerLock) {
            IESConnectionHandler connectionHandler = null;
            if (! disconnectHandlers.containsKey(eventBrokerId)) {
                IESDisconnectHandler disconnectHandler = createOnDisconnectHandler(logPrefix, loadedAdjacentEventBroker);
                if (null != disconnectHandler) {
                    disconnectHandlers.put(eventBrokerId, disconnectHandler);
                } else {
                    connectionHandler = createConnectionHandler(logPrefix, loadedAdjacentEventBroker);
                    if (null != connectionHandler) {
                        disconnectHandlers.put(eventBrokerId, connectionHandler);
                    }
                }
            }
            if (! connectionEstablishedHandlers.containsKey(eventBrokerId)) {
                IESConnectionEstablishedHandler connHandler = createOnConnectHandler(logPrefix, loadedAdjacentEventBroker);
                if (null != connHandler) {
                    connectionEstablishedHandlers.put(eventBrokerId, connHandler);
                } else if (null != connectionHandler) {
                    connectionEstablishedHandlers.put(eventBrokerId, connectionHandler);
                } else {
                    connectionHandler = createConnectionHandler(logPrefix, loadedAdjacentEventBroker);
                    if (null != connectionHandler) {
                        connectionEstablishedHandlers.put(eventBrokerId, connectionHandler);
                    }
                }
            }
        }
    }

    private IESConnectionHandler createConnectionHandler(String logPrefix, XMLData eventBrokerConfig) {
        String connectionHandlerName = eventBrokerConfig.getAttributeStringValue("connectionHandler", ESDefs.DFLT_CONNECTION_HANDLER);
        Object obj = null;
        if (null != connectionHandlerName && 0 < connectionHandlerName.length()) {
            EventService.getLogFacility().info().write(2, logPrefix + " creating " + "connectionHandler" + " " + connectionHandlerName);
            obj = UtilityFunctions.instantiateObject(connectionHandlerName);
        }
        // A configured class that does not implement the interface fails here with
        // ClassCastException.
        return (IESConnectionHandler)obj;
    }

    protected IESConnectionEstablishedHandler createOnConnectHandler(String logPrefix, XMLData eventBrokerConfig) {
        String connectionHandlerName = eventBrokerConfig.getAttributeStringValue("onConnectHandler", ESDefs.DFLT_CONNECTION_ON_CONNECT_HANDLER);
        Object obj = null;
        if (null != connectionHandlerName && 0 < connectionHandlerName.length()) {
            EventService.getLogFacility().info().write(2, logPrefix + " creating " + "onConnectHandler" + " " + connectionHandlerName);
            obj = UtilityFunctions.instantiateObject(connectionHandlerName);
        }
        return (IESConnectionEstablishedHandler)obj;
    }

    protected IESDisconnectHandler createOnDisconnectHandler(String logPrefix, XMLData eventBrokerConfig) {
        String connectionHandlerName = eventBrokerConfig.getAttributeStringValue("onDisconnectHandler", ESDefs.DFLT_CONNECTION_ON_DISCONNECT_HANDLER);
        Object obj = null;
        if (null != connectionHandlerName && 0 < connectionHandlerName.length()) {
            EventService.getLogFacility().info().write(2, logPrefix + " creating " + "onDisconnectHandler" + " " + connectionHandlerName);
            obj = UtilityFunctions.instantiateObject(connectionHandlerName);
        }
        return (IESDisconnectHandler)obj;
    }
}
