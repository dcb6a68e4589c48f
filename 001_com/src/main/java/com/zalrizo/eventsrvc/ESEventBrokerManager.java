package com.zalrizo.eventsrvc;

import com.zalrizo.appadmin.esevent.AppAdminJMSUtil;
import com.zalrizo.appadmin.esevent.ComponentIsUnavailableEvent;
import com.zalrizo.appadmin.esevent.ComponentOperatorEvent;
import com.zalrizo.appadmin.esevent.ComponentUnregisteredEvent;
import com.zalrizo.recovery.RecoverySystem;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.CmdInterpreter;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IUninitializer;
import com.zalrizo.util.mutabletypes.MutableBoolean;
import com.zalrizo.util.xml.XMLData;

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
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Manages configuration and metadata for EventBroker components.
 * 
 */
public class ESEventBrokerManager implements IESEventBrokerManager {

    /**
     * Creates a manager without bootstrap configuration.
     */
    public ESEventBrokerManager() {
        this(null);
    }

    /**
     * Constructor
     * 
     * @param bootStrap
     *            Contains information on how to bootstrap the eventservice. May
     *            be <code>null</code>.
     */
    public ESEventBrokerManager(XMLData bootStrap) {
        if (null == bootStrap)
            EventService.getLogFacility().warning().write(
                "BootStrap configuration for EventBrokerManager is absent, creating default");
        brokerPropsMap = new HashMap<String, XMLData>();
        concreteInstanceMap = new HashMap<String,List<String>>();
        processHandleMap = new HashMap<String,List<String>>();
        adjacencyMap = new HashMap<String,List<ESAdjacencyEntry>>();
        neighborDataBuffer = new ArrayList<XMLData>();
        readyFlag = new MutableBoolean();
        instantiationTime = System.currentTimeMillis();
        configFacility = new EventManagerConfigFacility(bootStrap);
        configFacility.setConfiguredManager(this);
    }

    /**
     * Method invoked by the GlobalSystem to initialize this component.
     */
    public final void initialize() throws Exception{
       configFacility.configure();
       // Brokers still recorded under this process's own id (handle plus initialization start
       // time) are left over from an earlier run, so they are unregistered before the manager
       // serves requests.
       List brokerNames = (List)processHandleMap.get(GlobalSystem.getProcessId(
           GlobalSystem.getProcessHandle(),GlobalSystem.getInitializationStartTime()));
       if(null != brokerNames && !brokerNames.isEmpty()){
           Iterator brokerIter = new ArrayList(brokerNames).iterator();
           while(brokerIter.hasNext()){
               this.unregisterEventBroker((String)brokerIter.next());
           }
       }
       // Registered last, after configuration and the stale-broker cleanup succeeded.
       GlobalSystem.registerUninitializer(new UnInitializer());
    }

    /**
     * @param map
     *            Adjacency map.
     */
    public void setAdjacencyMap(Map<String,List<ESAdjacencyEntry>> map) {
        adjacencyMap = map;
    }

    /**
     * @param map
     *            Map of Concretions.
     */
    public void setConcreteInstanceMap(Map<String,List<String>> map) {
        concreteInstanceMap = map;
    }

    /**
     * @param map
     *            Map of Configuration data.
     */
    public void setBrokerPropsMap(Map<String,XMLData> map) {
        brokerPropsMap = map;
    }

    /**
     * @param map
     *            Mapping of Remotes processes to their eventbroker instances.
     */
    public void setProcessHandleMap(Map<String,List<String>> map) {
        processHandleMap = map;
    }

    /**
     * Any requests for configuration information made after this method is
     * invoked will be serviced.
     */
    public final void setReadyToReceiveRequests() {
        // Readiness work runs while holding readyFlag, so callers of getEventBrokerProperties stay
        // blocked until adapters are created and recovery has finished.
        synchronized (readyFlag) {
            configFacility.createEventBrokerManagerInwardAdapters();
            try {
                if (null != RecoverySystem.getRecoveryServer())
                    RecoverySystem.getRecoveryServer().recover("EventService");
            }
            finally {
                readyFlag.setValue(true);
                readyFlag.notifyAll();
            }
        }
    }

    /**
     * Obtain configuration properties for this EventBroker. Blocks until
     * {@link #setReadyToReceiveRequests()} has been invoked.
     * 
     * @param managerName
     *            The name of the eventbroker
     * 
     * @return Data required to initialize an EventBroker, carrying the
     *         <code>id</code>, <code>name</code>, <code>isTransient</code>
     *         and <code>mgrTimeOfInstantiation</code> attributes and, if
     *         neighbors are defined, an AdjacencyEntryList.
     */
    public final XMLData getEventBrokerProperties(String managerName) {
        EventService.getLogFacility().warning().write("EventBroker "+managerName+" is attempting to get properties");
        synchronized (readyFlag) {
            // The loop re-checks the flag after every wake-up, so spurious wake-ups and interrupts
            // only log and keep waiting; a caller cannot leave this method until
            // setReadyToReceiveRequests has run.
            while (false == readyFlag.getValue()) {
                try {
                    readyFlag.wait();
                }
                catch (InterruptedException ie) {
                    EventService.getLogFacility().error().write(ie);
                }
            }
        }
        return this.getEventBrokerPropertiesImpl(managerName);
    }

    /**
     * Implementation for retrieving eventbroker properties without waiting
     * for the manager to become ready.
     * <p>
     * This method will create a default set of configuration properties if the
     * requested eventbroker is NOT recognized.
     * 
     * @param managerName
     *            the eventbroker name
     * @return The configuration for an eventbroker.
     */
    protected final synchronized XMLData getEventBrokerPropertiesImpl(String  managerName) {
        XMLData configData = brokerPropsMap.get(managerName);
        boolean temporal = false;
        // Registered properties are cloned so the id, name and adjacency entries added below never
        // change the stored copy.
        if (configData != null)
            configData = configData.clone();
        else {
            // An unknown name gets default configuration and is marked transient.
            configData = configFacility.initializeEventBrokerConfigData(null);
            temporal = true;
        }
        // Each call consumes a new id, so asking twice for the same name yields two different ids
        // and names.
        int eventBrokerId = getEventBrokerId();
        String eventBrokerName = EventService.generateNewEventBrokerName(
            managerName, Integer.toString(eventBrokerId));
        configData.setAttributeValue("id", eventBrokerId);
        configData.setAttributeValue("name", eventBrokerName);
        configData.setAttributeValue("isTransient", temporal);
        configData.setAttributeValue("mgrTimeOfInstantiation", instantiationTime);
        appendAdjacencyEntries(managerName, configData);
        EventService.getLogFacility().info().write(
            new Object[] { temporal ? "Transient eventbroker '" : "Eventbroker '", eventBrokerName, "' has obtained config." });
        return configData;
    }

    /**
     * Invoked by an EventBroker to register itself.
     * 
     * @param managerName
     *            The configuration key for this eventbroker.
     * @param properties
     *            Properties of this eventbroker instance.
     * 
     * @return A list of EventBrokerData elements to which to bootstrap quorum
     *         notification. Can be null. The EventBroker(s) defined in this
     *         list represent the new neighbors of this eventbroker.
     */
    public final synchronized XMLData[] registerEventBroker(
            String managerName, XMLData properties) {
        int idFromBroker = properties.getAttributeIntValue("id");
        // Keeps the counter at least as high as any id a broker reports, so ids handed out later
        // cannot collide with one that survived a manager restart; e.g. counter 5 and reported id
        // 9 gives 9, and the next getEventBrokerId returns 10.
        if (setEventBrokerIdIfGreater(idFromBroker)) {
            EventService.getLogFacility().warning().write(
                new Object[] { "Eventbroker ID counter was changed to ", idFromBroker });
        }
        // Instances are grouped by root name, while adjacency is keyed by root name too, so
        // neighbor lookup below works across all instances of a root.
        String rootName = EventService.extractRootNameFromFullName(managerName);
        List list = (List) concreteInstanceMap.get(rootName);
        if (null == list) {
            list = new ArrayList();
            concreteInstanceMap.put(rootName, list);
        }

        // Checks prevent a duplicate entry when a broker registers again without unregistering
        // first.
        if (!list.contains(managerName)) //If (re)-registering without being unregistered first
            list.add(managerName);
        
        brokerPropsMap.put(managerName, properties);
        EventService.getLogFacility().debug().write(
            new Object[] { "Eventbroker '", managerName, "' is registering with data ", properties });
        // The shared buffer is reused across calls; this is safe only because every user of it is
        // synchronized on this manager.
        neighborDataBuffer.clear();
        collectNeighborData(rootName, neighborDataBuffer);
        XMLData[] neighborProps = null;
        // Returns null rather than an empty array when no neighbor instances are registered.
        if (!neighborDataBuffer.isEmpty())
            neighborProps = neighborDataBuffer
                    .toArray(new XMLData[neighborDataBuffer.size()]);
        String processHandle = properties
                .getAttributeStringValue("processHandle");
        long startupTime = properties
                .getAttributeLongValue("processInitStartTime");
        // Processes are keyed by handle combined with start time, so a restarted process with the
        // same handle gets a separate entry.
        processHandle = GlobalSystem.getProcessId(processHandle, startupTime);
        List processList = (List) processHandleMap.get(processHandle);
        if (null == processList) {
            processList = new ArrayList();
            processHandleMap.put(processHandle, processList);
        }
        if (!processList.contains(managerName)) //If (re)registering without being unregistered first
            processList.add(managerName);
        return neighborProps;
    }

    /**
     * Invoked by an eventbroker to unregister itself. This will perform a full
     * removal and the named eventbroker will no longer be a member of the
     * system.
     * 
     * @param managerName
     *            The configuration key for this eventbroker.
     */
    public final synchronized void unregisterEventBroker(String managerName) {
        XMLData propData;
        // Removal from brokerPropsMap comes first and decides whether the broker is known; an
        // unknown name returns before the other maps are touched.
        propData = brokerPropsMap.remove(managerName);
        if (null == propData) {
            EventService.getLogFacility().error().write(
                new Object[] { "Unable to unregister '", managerName, "' because it is NOT a recognized eventbroker." });
            return;
        }
        String rootName = EventService.extractRootNameFromFullName(managerName);
        List list = (List) concreteInstanceMap.get(rootName);
        // Assumes the root and process lists exist whenever the broker had properties, since
        // registerEventBroker creates both.
        if(list.remove(managerName))
            EventService.getLogFacility().info().write(managerName+" has been removed as an instance of "+rootName);
        else
            EventService.getLogFacility().error().write(managerName+" is not recognized as an instance of "+rootName);
        String processHandle = propData
                .getAttributeStringValue("processHandle");
        long startupTime = propData
                .getAttributeLongValue("processInitStartTime");
        String processId = GlobalSystem.getProcessId(processHandle, startupTime);
        list = (List) processHandleMap.get(processId);
        if(list.remove(managerName))
            EventService.getLogFacility().info().write(managerName+" has been removed as an eventbroker in process "+processHandle);
        else
            EventService.getLogFacility().error().write(managerName+" is not recognized as an eventbroker in process "+processHandle);
        EventService.getLogFacility().info().write(new Object[] { "EventBroker '", managerName, "' sucessfully unregistered." });
    }

    /**
     * Invoked by an EventBroker to establish a neighbor relationship.
     * 
     * @param managerName
     *            The configuration key for this eventbroker.
     * @param neighborHandle
     *            The managerName that identifies the new neighbor.
     * @return The EventBrokerData properties of the new neighbor.
     */
    public final synchronized XMLData[] registerEventBrokerConnection(
            String managerName, String neighborHandle) {
        EventService.getLogFacility().info().write(new Object[] {
            "EventBroker '", managerName, "' registering a connection to '", neighborHandle, "'" });
        neighborDataBuffer.clear();
        // Connections are recorded between root names, so connecting one instance connects every
        // instance of both roots.
        connectBrokers(EventService.extractRootNameFromFullName(managerName),
                new ESAdjacencyEntry(EventService.extractRootNameFromFullName(neighborHandle)),
                neighborDataBuffer);
        XMLData[] neighborProps = null;
        if (!neighborDataBuffer.isEmpty())
            neighborProps = neighborDataBuffer
                    .toArray(new XMLData[neighborDataBuffer.size()]);
        else
            EventService.getLogFacility().warning().write(new Object[] {
                "'", managerName, "' does not need to establish any NEW eventbroker connections" });
        return neighborProps;
    }

    /**
     * Register multiple eventbroker connections.
     * 
     * @param managerName
     *            The configuration key for this eventbroker.
     * @param neighborHandles
     *            An array of eventbroker managerNames.
     * @return The EventBrokerData properties of the new neighbors.
     */
    public final synchronized XMLData[] registerMultipleEventBrokerConnections(
            String managerName, String[] neighborHandles) {
        // A null or empty handle array returns null after a warning and leaves the adjacency map
        // unchanged.
        if (null != neighborHandles && 0 != neighborHandles.length) {
            String rootName = EventService
                    .extractRootNameFromFullName(managerName);
            neighborDataBuffer.clear();
            // Visits handles from last to first, so the returned neighbor data is in reverse order
            // of neighborHandles.
            for (int i = neighborHandles.length - 1; i >= 0; --i) {
                connectBrokers(rootName, new ESAdjacencyEntry(EventService
                        .extractRootNameFromFullName(neighborHandles[i])),
                        neighborDataBuffer);
            }
            XMLData[] neighborProps = null;
            if (!neighborDataBuffer.isEmpty())
                neighborProps = neighborDataBuffer
                        .toArray(new XMLData[neighborDataBuffer.size()]);
            else
                EventService.getLogFacility().warning().write(
                    new Object[] { "No NEW neighbors were defined for eventBroker '", managerName, "'" });
            return neighborProps;
        } else {
            EventService.getLogFacility().warning().write(
                    new Object[] { managerName,
                            " attempted to register a list containing no adjacent eventbrokers " });
            return null;
        }
    }

    /**
     * Return a unique topicId for the named topic.
     * 
     * @param topicName
     *            The name of the topic to return an ID for.
     * @return An ID for the named topic.
     */
    public final int getTopicId(String topicName) {
        return EventService.getTopic(topicName).getTopicId();
    }

    /**
     * Obtain unique topic IDs for the elements in the specified array.
     * 
     * @param topicNames
     *            An array of topic names
     * @return An array of topic IDs. The elements in the array correspond to
     *         the entries in <i>topicNames</i>, with respect to their
     *         location.
     */
    public final int[] getTopicIds(String[] topicNames) {
        return EventService.getTopicIds(topicNames);
    }

    /**
     * Obtain the name of the topic associated with the specified identifier.
     * 
     * @param topicId
     *            The identifier to look up.
     * @return The name of the topic identified.
     */
    public final String getTopicName(int topicId) {
        try{
            return EventService.getTopic(topicId).getTopicName();
        }
        catch(JMSException jmse){
            EventService.getLogFacility().error().write(jmse);
        }
        // Null is returned only when the topic lookup throws JMSException.
        return null;
    }

    /**
     * Obtain topic names for the elements in the specified array.
     * 
     * @param topicIds
     *            An array of topic ids.
     * @return An array of topic names. The elements in the array correspond to
     *         the entries in <i>topicIds</i>, with respect to their location.
     */
    public final String[] getTopicNames(int[] topicIds) {
        String[] result = null;
        if(null != topicIds && 0 != topicIds.length){
            result = new String[topicIds.length];
            // A topic id whose lookup fails leaves null at that index; a null or empty input
            // yields null rather than an empty array.
            for(int i=topicIds.length-1;i>=0;--i){
                try{
                    result[i] = EventService.getTopic(topicIds[i]).getTopicName();
                }
                catch(JMSException jmse){
                    EventService.getLogFacility().error().write(jmse);
                }
            }
        }
        return result;
    }

    /**
     * Register a new topic with a specified ID. An find operation on the topic
     * will then return the specified id for this topic.
     * 
     * @param newId
     *            The id of the topic.
     * @param topicName
     *            The name of the topic.
     */
    public final void registerTopic(int newId, String topicName) {
        EventService.registerTopic(newId, topicName);
    }

    /**
     * Register an array of topics.
     * 
     * @param newIds
     *            An array of topic IDs.
     * @param names
     *            An array of topic names.
     */
    public final void registerTopics(int[] newIds, String[] names) {
        EventService.registerTopics(newIds, names);
    }

    public ESInitializationInfoHolder getInitializationInfo(){
        ESInitializationInfoHolder holder = new ESInitializationInfoHolder();
        List topics = EventService.getAllTopics();
        if(null != topics && !topics.isEmpty()){
            String[] topicNames = new String[topics.size()];
            int[] topicIds = new int[topics.size()];
            // Topic names and ids are filled at matching indexes so position i of each array
            // describes the same topic.
            for(int i=topics.size()-1;i>=0;--i){
                ESTopic topic = (ESTopic)topics.get(i);
                topicNames[i] = topic.getName();
                topicIds[i] = topic.getTopicId();
            }
            holder.setTopicInfo(topicNames, topicIds);
        }
        if(!objectImpls.isEmpty()){
            holder.setObjectImpl(objectImpls.toArray(new String[objectImpls.size()]));
        }
        return holder;
    }

    /**
     * Initializes the {@link AppAdminListener} if it is not already initialized.
     */
    final synchronized void initializeAppAdminListener(){
        // Created at most once, so repeated calls never add a second subscriber.
        if(null == appAdminListener)
            appAdminListener = new AppAdminListener();
    }

    void addObjectImpl(Class clazz){
        // A class name added twice is logged as an error and kept only once.
        if(objectImpls.contains(clazz.getName())){
            EventService.getLogFacility().error().write(new StringBuilder().append(clazz.getName()).append(" is specified twice in the ").
                append("ExternalizableDataImplPrecache").toString());
        }
        else
            objectImpls.add(clazz.getName());
    }

    /**
     * This method retrieves the entries in the adjacencyMap for the indicated
     * Broker Name. This data is then added to and returned as the
     * EventBrokerProperties, Neighbor Field.
     * 
     * @param managerName
     *            Configuration name of eventbroker.
     * @param properties
     *            EventBroker properties.
     */
    private void appendAdjacencyEntries(String managerName, XMLData properties) {
        List list = (List) adjacencyMap.get(managerName);
        if (null != list && false == list.isEmpty()) {
            Iterator iter = list.iterator();
            XMLData adjList = XMLData.valueOf("<?xml version=\"1.0\"?>\n<AdjacencyEntryList/>");
            while (iter.hasNext()) {
                ESAdjacencyEntry adjEntry = (ESAdjacencyEntry) iter.next();
                XMLData adjData = adjEntry.toXMLData();
                XMLData neighbor = brokerPropsMap.get(adjEntry.getName());
                // Marks the adjacency entry as singleton only when the neighbor's registered
                // properties say so; unregistered neighbors default to not singleton.
                if(null != neighbor && neighbor.getAttributeBooleanValue("isSingleton",false))
                    adjData.setAttributeValue("isSingleton", true);
                adjList.addData(adjData);
            }
            properties.addData(adjList);
        } else {
            EventService.getLogFacility().warning().write(
                new Object[] { "EventBroker '", managerName, "' has no neighbors defined." });
        }
    }

    /**
     * Generate eventbroker properties for established adjacent neighbors.
     * 
     * @param managerName
     *            Configuration name of eventbroker.
     * @param neighborBuffer
     *            Buffer to store neighbor data in.
     */
    private void collectNeighborData(String managerName,
            List<XMLData> neighborBuffer) {
        List list = (List) adjacencyMap.get(managerName);
        if (null != list && false == list.isEmpty()) {
            String handle;
            List concretionList;
            Iterator iter = list.iterator();
            Iterator concreteIter;
            XMLData nProps;
            while (iter.hasNext()) {
                handle = ((ESAdjacencyEntry) iter.next()).getName();
                // Adjacency holds root names; each root is expanded to its registered instances,
                // and instances without properties are skipped.
                concretionList = (List) concreteInstanceMap.get(handle);
                if (null != concretionList && false == concretionList.isEmpty()) {
                    concreteIter = concretionList.iterator();
                    while (concreteIter.hasNext()) {
                        nProps = brokerPropsMap.get(concreteIter.next());
                        if (null != nProps)
                            neighborBuffer.add(nProps.clone());
                    }
                }
            }
            if (neighborBuffer.isEmpty())
                EventService.getLogFacility().warning().write(
                        new Object[]{ "EventBroker '",
                                managerName, "' has no active neighbors." });
        } else {
            EventService.getLogFacility().warning().write(
                    new Object[]{ "EventBroker '",
                            managerName, "' has no neighbors defined." });
        }
    }

    /**
     * Adds a new connection to the adjacencymap.
     * 
     * @param sourceBroker
     *            Name of Broker from which adjacency originates.
     * @param adjEntry
     *            The adjacent eventbroker
     * @param neighborBuffer
     *            Buffer to place properties of new neighbor into.
     */
    private void connectBrokers(String sourceBroker, ESAdjacencyEntry adjEntry,
            List<XMLData> neighborBuffer) {
        List adjList = (List) adjacencyMap.get(sourceBroker);
        if(null == adjList){
            adjList = new ArrayList();
            adjacencyMap.put(sourceBroker, adjList);
        }
        // An edge already present ends the call without touching the reverse edge or the buffer,
        // which is how only NEW neighbors are reported.
        if (adjList.contains(adjEntry))
            return;
        adjList.add(adjEntry);
        adjList = (List) adjacencyMap.get(adjEntry.getName());
        if(null == adjList){
            adjList = new ArrayList();
            adjacencyMap.put(adjEntry.getName(), adjList);
        }
        // Adds the reverse edge so adjacency stays symmetric between the two root names.
        adjList.add(new ESAdjacencyEntry(sourceBroker));
        adjList = (List) concreteInstanceMap.get(adjEntry.getName());
        if (null != adjList && false == adjList.isEmpty()) {
            String brokerName;
            Iterator iter = adjList.iterator();
            while (iter.hasNext()) {
                brokerName = (String) iter.next();
                // Adds the stored properties directly, not a clone, and may add null if an
                // instance has no properties.
                neighborBuffer.add(brokerPropsMap.get(brokerName));
            }
        }
    }

    /**
     * Sets the counter that holds the last used EventBroker Id.
     * 
     * @param newId the new value of the counter.
     */
    final synchronized void setEventBrokerId(int newId) {
        eventBrokerIdCounter = newId;
    }

    /**
     * Obtains the next available EventBrokerId
     * @return the incremented EventBroker Id counter.
     */
    public final synchronized int getEventBrokerId() {
        // Pre-increments, so with the counter starting at 0 the first id handed out is 1.
        eventBrokerIdCounter++;
        return eventBrokerIdCounter;
    }

    /**
     * Sets the counter that holds the last used EventBrokerId IF GREATER than the
     * current value of the counter. 
     * 
     * @param newId value passed back to the EventService Manager
     * component from an initializing EventBroker.
     * @return <code>true</code> if the newId was greater than the currentvalue of
     * the counter.
     */
    final synchronized boolean setEventBrokerIdIfGreater(int newId){
        // Equal or smaller ids leave the counter unchanged and return false.
        if (newId <= eventBrokerIdCounter) 
            return false;
        else {
            eventBrokerIdCounter = newId;
            return true;
        }
    }

    private int eventBrokerIdCounter = 0;

    private final MutableBoolean readyFlag;

    private final long instantiationTime;

    private final EventManagerConfigFacility configFacility;

    private AppAdminListener appAdminListener;
    
    private Map<String,XMLData> brokerPropsMap;

    private Map<String,List<String>> concreteInstanceMap;

    private Map<String,List<String>> processHandleMap;

    private Map<String,List<ESAdjacencyEntry>> adjacencyMap;

    private Set<String> objectImpls = new HashSet<String>();

    private final List<XMLData> neighborDataBuffer;

    /**
     * Command-line entry point.
     */
    public static void main(String[] args) {
        try {
            CmdArgParser parser = new CmdArgParser(args);
            // Each option maps to its minimum and maximum argument counts: bootstrapDataFile takes
            // exactly one value, h takes none.
            Map<String,int[]> map = new HashMap<String,int[]>(5, 1);
            map.put("bootstrapDataFile", new int[] { 1, 1 });
            map.put("h", new int[] { 0, 0 });
            parser.setValidOptionMetaData(map);
            // The command interpreter starts only for valid arguments without -h; otherwise usage
            // is printed.
            if (true == parser.isValid() && false == parser.isOptionSet("h")) {
                XMLData bootstrap = new XMLData(parser
                        .getOptionValue("bootstrapDataFile"));
                GlobalSystem.initialize(bootstrap, "EventBrokerManagerComponent");
                CmdInterpreter ci = GlobalSystem.getCmdInterpreter();
                System.out.println(ci.getHelp());
                ci.start();
            } else {
                System.out.println("Usage: vbj "
                        + CmdArgParser.generateValidSyntax(map));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listens for disconnection events from AppAdmin to unregister eventbrokers
     * running in a process that has become unavailable.
     */
    private class AppAdminListener implements MessageListener {
        
        /**
         * Subscribes to the AppAdmin destination to listen for component
         * events.
         */
        AppAdminListener() {
            TopicSession session = GlobalSystem.getDefaultTopicSession();
            // Without a default topic session no subscription is made and AppAdmin events are
            // never received.
            if (null != session) {
                try {
                    Topic topic = session.createTopic(AppAdminJMSUtil.getAppAdminDestination());
                    subscriber = session.createSubscriber(topic);
                    subscriber.setMessageListener(this);
                    EventService.getLogFacility().info().write(
                            "ESEventBrokerManager is listening for AppAdmin events on topic '"
                                    + topic.getTopicName() + "'");
                } catch (JMSException je) {
                    GlobalSystem.getLogFacility().error().write(je);
                }
            }
        }
        
        /**
         * Examines incoming AppAdmin events to determine if they represent a
         * process failure. If they do, it removes all registered eventbrokers
         * that were in that process.
         * 
         * @param message
         *            The incoming AppAdmin event.
         */
        public void onMessage(Message message) {
            try {
                Object payload;
                // With the ES topic provider the message object itself is the event; otherwise the
                // event travels as the payload of an ObjectMessage.
                if(GlobalSystem.isTopicProviderES())
                    payload = message;
                else
                    payload = ((ObjectMessage)message).getObject();
                if(payload instanceof ComponentUnregisteredEvent ||
                        payload instanceof ComponentIsUnavailableEvent){
                    ComponentOperatorEvent coe = (ComponentOperatorEvent)payload;
                    // Locks the outer manager so the process lookup and the unregistrations are
                    // atomic with respect to the manager's other synchronized methods.
                    synchronized(ESEventBrokerManager.this){
                        List list = (List) processHandleMap.get(GlobalSystem.getProcessId(
                            coe.getHandle(),coe.getInitializationStartTime()));
                        if(null != list && !list.isEmpty()){
                            //Operate upon a copy to avoid a ConcurrentModificationException.
                            list = new ArrayList(list);
                            EventService.getLogFacility().warning().write(
                                new Object[]{"AppAdmin detected that '",coe.getHandle(),
                                "' is unavailable, ESEventBrokerManager will unregister eventbroker(s) ",list.toString()});
                            Iterator listIter = list.iterator();
                            while(listIter.hasNext()){
                                unregisterEventBroker((String)listIter.next());
                            }
                        }
                    }
                }
            } catch (JMSException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }

        /**
         * The incoming event topic subscriber.
         */
        private TopicSubscriber subscriber;
    }

    protected static class UnInitializer implements IUninitializer{
        public final void uninitialize(){
            try{
                EventService.getLogFacility().warning().write("EventBrokerManager is uninitializing.");
            }
            catch(Exception ex){
                EventService.getLogFacility().warning().write(ex);
            }
        }
    }
}
