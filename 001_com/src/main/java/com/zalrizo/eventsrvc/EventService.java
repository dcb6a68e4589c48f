/*
 * Keeps the JVM-wide event service state in static fields: a broker manager that is either a
 * reflectively loaded remote adapter or an in-process instance, the topic manager that every topic
 * call here delegates to, the default broker, the broker list, and implementation classes indexed
 * by id. A manager-creating call must come first, and it ends in registerObjectImpls, which loads
 * predefined topics and implementation ids. initializeEventBroker builds the default broker and
 * registers the console handler. Implementation tables and the per-thread instance cache are
 * replaced and published through volatile fields. The nested handler parses es console options for
 * dumps, filtering, per-broker debug and stats, and timing tests.
 */
package com.zalrizo.eventsrvc;

import com.zalrizo.recovery.IRecoveryNotificationHandler;
import com.zalrizo.recovery.RecoverySystem;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.log.ILogFacility;
import com.zalrizo.util.map.ObjectToIntHashMap;
import com.zalrizo.util.xml.XMLData;

import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.JMSException;

/**
 * <p>
 * EventService provides the following function:
 * <ol>
 * <li/>Holds the mangers and event brokers</li>
 * <li/>Maintains the shared Topic information for details see IESTopicManager</li>
 * <li/>Provides a Cmd Interpreter interface for debugging options</li>
 * </ol>
 */
public final class EventService
{
    /**
     * Contains all of the possible debug levels that the ESEventBroker 
     * can print debug and error messages at.
     */
    public static int NO_DEBUG_LEVEL   = 0;
    /**
     * The debug levels are plain public ints ordered from quiet to verbose; the es -debug command
     * parses the requested level as an integer and hands it to the broker unchanged, so a value
     * between these constants, such as 4, is passed through as it is.
     */
    public static int MIN_DEBUG_LEVEL  = 1;
    public static int LOW_DEBUG_LEVEL  = 3;
    public static int MED_DEBUG_LEVEL  = 5;
    public static int HIGH_DEBUG_LEVEL = 8;
    public static int MAX_DEBUG_LEVEL  = 10;
    
    /**
     * <ul>
     * <li/>Empty Class[] array, for Constructor injection</li>
     * </ul>
     */
    private final static Class<?>[] CLASS_ARRAY_NONE = new Class[] {};

    /**
     * <ul>
     * <li/>Empty Object[] array, for Constructor injection</li>
     * </ul>
     */
    private final static Object[] OBJECT_ARRAY_NONE = new Object[] {};

    // --------------------------------------------------------------------------------------------
    // StringConstants:
    //  - Command name, options and usage texts of the eventService command handler.
    // --------------------------------------------------------------------------------------------

    private static final String SERVICE_NAME        = "eventService";
    /**
     * SHORT_NAME is given to the command interpreter as the only alias when initializeEventBroker
     * registers the handler, so "es -topicCount" and "eventService -topicCount" reach the same
     * commandEntered call.
     */
    private static final String SHORT_NAME          = "es";
    /**
     * The -topicCount result goes to the debug log, not to the console writer that issued the
     * command.
     */
    private static final String TOPIC_COUNT_OPTION  = "-topicCount";
    private static final String TOPIC_DUMP_OPTION   = "-topicDump";
    /**
     * Printed by dumpTopicMap when more than one filter token follows -topicDump.
     */
    private static final String TOPIC_DUMP_USAGE    = "usage: es -topicDump [filter]";
    /**
     * Printed by filter() for a help request (?, h or help) and for any subcommand it does not
     * recognise; the pattern itself is handed to TopicFilter for parsing.
     */
    private static final String FILTER_USAGE        = "usage: es -filter [-add|-rmv] [[-topicId <topicId>|<topicId,...>] | [-topicName <topicName>|<topicName,...>]]\n" +
                                                      "                -pattern 'Perl5 regular expression' (For example: TMP.\\d+.\\d+)\n" +
                                                      "                -clear [topics|pattern]\n";
    private static final String FILTER_OPTION       = "-filter";
    /**
     * Printed by setDebugLevel for a help request or when four or more tokens follow -debug.
     */
    private static final String DEBUG_USAGE         = "usage: es -debug <level> <toConsole> <eventBrokerId>";
    private static final String DEBUG_OPTION        = "-debug";
    /**
     * Printed by setStatsMeasurement for a help request, after an unknown operation word, or when
     * three or more tokens follow -stats.
     */
    private static final String STATS_USAGE         = "usage: es -stats <reset|start|stop> <eventBrokerId>";
    private static final String STATS_OPTION        = "-stats";
    private static final String EVENT_IMPL_DUMP_OPTION = "-eventImplDump";
    /**
     * FULL_USAGE is given to the interpreter at registration and is written to the console
     * whenever commandEntered gets no tokens or a first token that matches none of its branches;
     * the timing-test options handled there (create, local, vol, atomic, sync, unfair, fair, all,
     * dummy) are not listed in it.
     */
    private static final String FULL_USAGE          = "usage: " + SERVICE_NAME + " " + TOPIC_DUMP_OPTION + " [filter] |\n" +
                                                      "                    " + FILTER_OPTION + " [-add|-rmv] [[-topicId <topicId>|<topicId,...>] | [-topicName <topicName>|<topicName,...>]]\n" +
                                                      "                            -pattern 'Perl5 regular expression' (For example: TMP.\\d+.\\d+)\n" +
                                                      "                            -clear [topics|pattern] |\n" +
                                                      "                    " + DEBUG_OPTION + " [<level>] [<toConsole>] [<eventBrokerId>] |\n" +
                                                      "                    " + STATS_OPTION + " [reset|start|stop] [<eventBrokerId>] |\n" +
                                                      "                    " + EVENT_IMPL_DUMP_OPTION;

    //
    // The following are the EventService static member fields shared within the same JVM.
    //
    private static IESEventBrokerManager eventBrokerManager;
    /**
     * Assigned only through setDefaultFieldsMetaData; nothing in this class gives it a default, so
     * getDefaultFieldsMetaData returns null until a caller sets it.
     */
    private static FieldsMetaData        defaultFieldsMetaData;
    /**
     * Every topic method below dereferences this field, so one of initializeEventBrokerManager,
     * initializeForTestingOnly or connectToEventBrokerManager must have run first. It holds an
     * ESDefaultTopicManager for an in-process manager and an ESTopicManagerProxy built on the
     * remote manager when the outward adapter connects.
     */
    private static IESTopicManager       topicManager;

    // The default event broker, created by initializeEventBroker().
    private static IESEventBroker        eventBroker;

    // The following fields are volatile and replaced as a whole (copy on write) so that
    // readers always see a consistent array / map.
    /**
     * <ul>
     * <li/>Implementation Constructors, indexed by implementation id.</li>
     * </ul>
     */
    private static volatile Constructor<?>[] implConstructors;
    
    /**
     * <ul>
     * <li/>Implementation Ids<br/>
     * <li/>Maps an implementation class to its unique array index value, which is also
     * <li/>used to reference the array of locally cached instances.
     * </ul>
     */
    private static volatile ObjectToIntHashMap<Class<?>> implIds;
    
    /**
     * <ul>
     * <li/>Cached instances referenced by implId index value.
     * <li/>Entries are never removed from the array.
     * </ul>
     */
    private static volatile ThreadLocal<?> cachedInstances[];

    /**
     * <ul>
     * <li/>Cached instances stored by class name.
     * <li/>Holds the same ThreadLocal that is stored in the cachedInstances array
     * <li/>when the class has an implId.
     * </ul>
     */
    private static volatile Map<String, ThreadLocal<Object>> cachedInstancesByName;

    /**
     * Returns the broker built by initializeEventBroker, or null before that call; it is not
     * looked up in the eventBrokers list.
     */
    public final static IESEventBroker getEventBroker()
    {
        return eventBroker;
    }
    
    /**
     * <ul>
     * <li/>Returns the registered eventbroker with the given id, or null (logged) if none.
     * </ul>
     * 
     * @param evtBrkrId
     * @return 
     */
    public final static IESEventBroker getEventBroker(int evtBrkrId)
    {
        // Scans the copy-on-write broker list, so concurrent registerEventBroker calls cannot
        // disturb the iteration. The 0 < evtBrkrId test means an id of zero or below never
        // matches: getEventBroker(0) walks the whole list, finds nothing, logs an error and
        // returns null. If two brokers share an id, the first one in registration order wins.
        IESEventBroker retVal = null;

        for (ESEventBroker evtBrkr : eventBrokers)
        {
            if (0 < evtBrkrId && evtBrkr.getId() == evtBrkrId)
            {
                retVal = evtBrkr;
                break;
            }
        }
        
        // A miss is only logged; callers get null and have to check for it.
        if (retVal == null)
        {
            getLogFacility().error().write("Unable to retrieve eventbroker with id=" + evtBrkrId);
        }
        
        return retVal;
    }

    public final static FieldsMetaData getDefaultFieldsMetaData()
    {
        return defaultFieldsMetaData;
    }

    /**
     * The facility is fetched from GlobalSystem on every call instead of being held in a field, so
     * each log call here uses whatever GlobalSystem returns at that moment.
     */
    public final static ILogFacility getLogFacility()
    {
        return GlobalSystem.getLogFacility();
    }

    /**
     * <ul>
     * <li/>Creates a local instance of the EventBrokerManager together with the default topic manager,
     * unless an EventBrokerManager already exists.
     * <li/>Initializes the manager and registers the object implementations, so that objects can be
     * referenced via the object to int indexed cache.
     * </ul>
     * 
     * @param dataElement
     */
    public final static synchronized void initializeEventBrokerManager(XMLData dataElement)
    {
        // Only the first successful call builds anything; later calls return at once even if they
        // pass different XML. Being static synchronized, it also excludes a concurrent
        // connectToEventBrokerManager, which guards on the same field.
        if (null == eventBrokerManager)
        {
            // The default topic manager is created first because registerObjectImpls, reached at
            // the end, registers the predefined topics on it. It stays assigned even when the
            // manager's initialize fails below.
            topicManager           = new ESDefaultTopicManager();
            
            //@ Initialize the eventBrokerManager... 
            eventBrokerManager     = new ESEventBrokerManager(dataElement);
            
            try
            {            
                // initialize may throw any Exception; the field was assigned before the call, so
                // the catch block has to reset it.
                eventBrokerManager.initialize();
            }
            catch (Exception ex)
            {
                // @note, eventBrokerManager must be set to null, otherwise
                // you are hosed on next method call...
                eventBrokerManager = null;
                getLogFacility().error().write(ex);
        
                // The underlying exception is only logged; callers see an IllegalStateException
                // without a cause. Because the field is null again, a later call starts over with
                // a fresh manager.
                throw new IllegalStateException("EventBroker manager was unable to inialize.");
            }
            
            // Reached only after initialize succeeded, so implementation ids and predefined topics
            // come from a working manager.
            registerObjectImpls();
        }
    }

    //----------------------------------------------------------------------------------------------
    // Creates only the default topic manager - for unit testing purposes!!!
    //----------------------------------------------------------------------------------------------
    public final static synchronized void initializeForTestingOnly()
    {
        // Creates only the topic manager; no broker manager is built and registerObjectImpls never
        // runs, so the implementation tables stay empty and getObjectImplId returns
        // Integer.MIN_VALUE for every object. An existing topic manager is kept.
        if (null == topicManager)
        {
            topicManager           = new ESDefaultTopicManager();
        }
    }

    /**
     * In-process Registrar
     * <ul>
     * <li/>Creates the default eventBroker and registers the eventService command handler.
     * </ul>
     * 
     * @param dataElement
     */
    public final static synchronized void initializeEventBroker (XMLData dataElement)
    {
        // A second call is a no-op, so there is one default broker and one command handler
        // registration per JVM.
        if (null == eventBroker)
        {
            // Assigning this field is what makes isInitialized return true and lets
            // initializeEventBrokerManagerAppAdminListener do its work.
            eventBroker = new ESEventBroker(dataElement);
        
            getLogFacility().debug().write("Finished initializing EventService");

            // register debug monitor, and set up command message handler.
            GlobalSystem.getCmdInterpreter().registerCmdHandler(SERVICE_NAME, new ESCmdHandler(),
                                                                FULL_USAGE,
                                                                new String[] {SHORT_NAME});
        }
    }
    
    /**
     * To be called no earlier than the time when the local eventBroker is created.
     * 
     * <ul>
     * <li/>Initializes the appAdminListener of a local eventBrokerManager; does nothing while
     * the eventBroker has not been created yet.
     * </ul>
     */
    public final static synchronized void initializeEventBrokerManagerAppAdminListener() 
    {
        // Does nothing before initializeEventBroker has stored the default broker, so a call made
        // too early has no effect and must be repeated later.
        if (null != eventBroker)
        {
            // A remote outward adapter does not start the listener; only the in-process
            // ESEventBrokerManager has initializeAppAdminListener.
            if (eventBrokerManager instanceof ESEventBrokerManager)
            {
                ((ESEventBrokerManager) eventBrokerManager).initializeAppAdminListener();
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Returns a reference to the eventBrokerManager
    //----------------------------------------------------------------------------------------------
    public final static IESEventBrokerManager getEventBrokerManager()
    {
        return eventBrokerManager;
    }

    /**
     *  A helper method to generate the full name of an ESEventBroker based on the rootName
     * and the id: "<rootName>.<id>"
     * 
     * @param rootName
     * @param id
     * @return
     */
    public final static String generateNewEventBrokerName(String rootName, String id)
    {
        // Joins with NAME_SEPARATOR: generateNewEventBrokerName("Broker", "7") returns "Broker.7".
        // Neither part is checked, so a root name that itself contains '.' produces a name that
        // extractRootNameFromFullName cuts at that first dot.
        return rootName + NAME_SEPARATOR + id;
    }

    /**
     *  A helper method to extract the rootName from a provided eventbroker 
     * full name: "<rootName>.<id>"
     * 
     * @param fullName
     * @return
     */
    public final static String extractRootNameFromFullName(String fullName)
    {
        // Null or empty input yields null rather than an empty string.
        String retVal = null;

        if ((null != fullName) && (0 != fullName.length()))
        {
            // Splits at the first separator: "Broker.7" gives "Broker", "A.B.7" gives "A", and a
            // name without any '.' is returned whole.
            int idx = fullName.indexOf(NAME_SEPARATOR);

            if (-1 == idx)
            {
                retVal = fullName;
            }
            else
            {
                retVal = fullName.substring(0, idx);
            }
        }

        return retVal;
    }

    /**
     * A helper method to extract the id from a provided eventbroker 
     * full name: "<rootName>.<id>"
     * 
     * @param fullName
     * @return
     */
    public final static String extractIdFromFullName(String fullName)
    {
        // Null or empty input yields null, as in extractRootNameFromFullName.
        String retVal = null;

        if ((null != fullName) && (0 != fullName.length()))
        {
            // Splits at the last separator, unlike the root-name extractor: "A.B.7" gives "7", so
            // for names with more than one '.' the middle segment "B" belongs to neither result.
            int idx = fullName.lastIndexOf(NAME_SEPARATOR);

            // With no separator, or one at the very end, the whole name is returned: "Broker"
            // gives "Broker" and "Broker." gives "Broker.", never an empty id.
            if (-1 == idx || ((fullName.length() - 1) == idx))
            {
                retVal = fullName;
            }
            else
            {
                retVal = fullName.substring(idx + 1);
            }
        }

        return retVal;
    }

    /**
     * @return false if eventBroker is null otherwise true
     */
    public final static boolean isInitialized()
    {
        // Tracks only the default broker; a broker manager can already exist while this still
        // returns false.
        return eventBroker != null;
    }
    
    public final static void setDefaultFieldsMetaData(FieldsMetaData aFieldsMetaData)
    {
        defaultFieldsMetaData = aFieldsMetaData;
    }

    /**
     * Passes the shared empty argument array, which matches the public no-argument constructors
     * that registerObjectImpls looks up.
     */
    public final static Object instantiateObject(int objectImplId)
        throws InvocationTargetException, IllegalAccessException,
        InstantiationException
    {
        return instantiateObject(objectImplId, OBJECT_ARRAY_NONE);
    }

    //----------------------------------------------------------------------------------------------
    // Allows all objects of a particular Class to be cached within a ThreadLocal so that only one 
    // instance is instantiated for each Thread.
    //----------------------------------------------------------------------------------------------
    public final static synchronized void useThreadLocalCachedInstance(final Class<?> cls)
    {
        // set up a ThreadLocal that will "instantiate" the object of the specified type
        ThreadLocal threadLocal = new ThreadLocal<Object>()
                {
                    // Runs lazily the first time each thread calls get on this ThreadLocal, so
                    // every thread gets its own instance, built by class name through
                    // UtilityFunctions.
                    protected Object initialValue()
                    {
                        Object object;
                        try
                        {
                            object = UtilityFunctions.instantiateObject(cls.getName());
                        }
                        catch (Throwable th)
                        {
                            // Any Throwable during construction is logged and null becomes that
                            // thread's value; ThreadLocal keeps that null, so the same thread gets
                            // null on later gets without a new attempt.
                            getLogFacility().error().write(th);
                            object = null;
                        }
                        return object;
                    }
                };
        
        // store the ThreadLocal in the map
        Map stringnameMap = cachedInstancesByName;
        
        // Copy on write: the current map is copied, the entry is added to the copy, and only then
        // is the copy published with one volatile write, so instantiateObject(String) sees either
        // the old or the new map, never one in the middle of a put. The method is synchronized and
        // is the only writer of both cache fields, so two registrations cannot lose each other's
        // entries.
        if (null != stringnameMap)
        {
            stringnameMap = new HashMap(stringnameMap);
        }
        else
        {
            stringnameMap = new HashMap();
        }
        
        // Registering the same class again replaces its ThreadLocal; instances that threads
        // already built through the old one are no longer returned.
        stringnameMap.put(cls.getName(), threadLocal);
        
        cachedInstancesByName = stringnameMap;
        
        // next snippet makes sure that "local instances" are used if this class has an implId
        if (null != implIds)
        {
            // Before registerObjectImpls has filled implIds, only the by-name map is updated, and
            // nothing later copies the entry into the id array; for instantiateObject(int) to
            // reuse instances, call this after registration.
            int implId = implIds.get(cls);
            
            // Integer.MIN_VALUE is the value this code treats as "class has no implementation id",
            // the same value getObjectImplId returns for unknown objects.
            if (Integer.MIN_VALUE != implId)
            {
                // @note includes expansion of the array...
                ThreadLocal[] tlArray = cachedInstances;
                if (null != tlArray)
                {
                    // The array is always copied, even when it need not grow, so readers holding
                    // the old array are unaffected. Growth reaches exactly implId + 1: with a
                    // current length of 4 and implId 6 the copy has length 7, slots 4 and 5 stay
                    // null and slot 6 gets the ThreadLocal; with implId 2 the length stays 4.
                    tlArray = Arrays.copyOf(tlArray, (tlArray.length <= implId) ? (implId + 1) : tlArray.length, ThreadLocal[].class);
                }
                else
                {
                    // The first registration sizes the array to implId + 1, so an id of 0 gives a
                    // one-slot array.
                    tlArray = new ThreadLocal[implId + 1];
                }
                
                // The slot index is the same id under which implConstructors holds the class's
                // constructor, so instantiateObject(int) finds this ThreadLocal for that id.
                tlArray[implId] = threadLocal;
                
                cachedInstances = tlArray;
            }
        }
    }
    
    //----------------------------------------------------------------------------------------------
    // Returns the ThreadLocal cached instance if one is registered for the class name, otherwise
    // a new instance of the class.
    //----------------------------------------------------------------------------------------------
    public final static Object instantiateObject(String className)
    {
        Object rv = null;
        
        // Reads the volatile map once into a local so the null check and the lookup work on the
        // same map.
        Map stringnameMap = cachedInstancesByName;
        
        if (null != stringnameMap)
        {
            ThreadLocal tl = (ThreadLocal)stringnameMap.get(className);
            if (null != tl)
            {
                // A registered class yields the calling thread's single cached instance: two calls
                // on the same thread return the same object, while calls from two threads return
                // two objects.
                rv = tl.get();
            }
            else
            {
                // Class names without a registered ThreadLocal get a fresh instance on every call;
                // failures are whatever UtilityFunctions.instantiateObject does with them.
                rv = UtilityFunctions.instantiateObject(className);
            }
        }
        else
        {
            rv = UtilityFunctions.instantiateObject(className);
        }
        
        return rv;
    }

    public final static Object instantiateObject(int objectImplId,
                                                 Object[] constructorArguments)
        throws InvocationTargetException, IllegalAccessException,
        InstantiationException
    {
        Object retVal;
        
        // Ids below zero, ids at or past the table length, and any id before registerObjectImpls
        // has built the table all give null instead of an exception; with three registered
        // classes, for example, id 3 returns null.
        if ((0 <= objectImplId) &&
            (implConstructors != null) && (objectImplId < implConstructors.length))
        {
            // The volatile array is read once into a local so its length check and the indexing
            // below use the same array even if useThreadLocalCachedInstance publishes a larger one
            // meanwhile.
            ThreadLocal cachedInstance[] = cachedInstances;
            
            if ((cachedInstance != null) && (objectImplId < cachedInstance.length) &&
                (cachedInstance[objectImplId] != null))
            {
                // A class with a per-thread cache ignores constructorArguments and returns the
                // current thread's instance.
                retVal = cachedInstance[objectImplId].get();
            }
            else
            {
                // The stored constructors were looked up with an empty parameter list, so only an
                // empty argument array fits them; an exception thrown inside the constructor
                // reaches the caller wrapped in InvocationTargetException.
                retVal = implConstructors[objectImplId].newInstance(constructorArguments);
            }
        }
        else
        {
            retVal = null;
        }
        return retVal;
    }

    public final static int getObjectImplId(Object anObject)
    {
        int implId;
        
        // Both a null object and a table not yet built give Integer.MIN_VALUE.
        if ((implIds != null) && (anObject != null))
        {
           // Looks up the exact runtime class, so a subclass of a registered class is not found
           // under its parent's id.
           implId = implIds.get(anObject.getClass());
        }
        else
        {
            implId = Integer.MIN_VALUE;
        }
        return implId;
    }

    //==============================================================================================
    // delegate Topic management to topicManager...
    //==============================================================================================

    public final static ESTopic getTopic(String topicName)
    {
        // All topic calls in this block pass straight to the current topicManager, which is a
        // local manager or a proxy on the remote manager depending on how the manager was set up;
        // before any topic manager exists they throw NullPointerException.
        return topicManager.getTopic(topicName);
    }

    public final static ESTopic[] getTopics(String[] topicNames)
    {
        // testCreate uses this with brand-new names to time creating many topics in one call.
        return topicManager.getTopics(topicNames);
    }

    public final static int[] getTopicIds(String[] topicNames)
    {
        return topicManager.getTopicIds(topicNames);
    }

    public final static ESTopic getTopic(int topicId)
    {
        return topicManager.getTopic(topicId);
    }

    protected final static int getTopicArraySize()
    {
        return topicManager.getTopicArraySize();
    }

    public final static int getTopicCount()
    {
        return topicManager.getTopicCount();
    }

    /**
     * <ul>
     * <li/>Sets up caching of all implementation objects.
     * <li/>Called once the EventBrokerManager has been created.
     * </ul>
     */
    private final static void registerObjectImpls()
    {
        // register the built-in event implementations with a local manager
        if (eventBrokerManager instanceof ESEventBrokerManager)
        {
            ((ESEventBrokerManager)eventBrokerManager).addObjectImpl(com.zalrizo.eventsrvc.event.ESAdvancedEvent.class);
            ((ESEventBrokerManager)eventBrokerManager).addObjectImpl(com.zalrizo.eventsrvc.event.ESAdvertiseEvent.class);
            ((ESEventBrokerManager)eventBrokerManager).addObjectImpl(com.zalrizo.eventsrvc.event.ESEvent.class);
            ((ESEventBrokerManager)eventBrokerManager).addObjectImpl(com.zalrizo.eventsrvc.event.ESHeartbeatEvent.class);
            ((ESEventBrokerManager)eventBrokerManager).addObjectImpl(com.zalrizo.eventsrvc.event.ESInitializationCompleteEvent.class);
            ((ESEventBrokerManager)eventBrokerManager).addObjectImpl(com.zalrizo.eventsrvc.event.ESInitializeEvent.class);
            ((ESEventBrokerManager)eventBrokerManager).addObjectImpl(com.zalrizo.eventsrvc.event.ESPublisherAdminEvent.class);
            ((ESEventBrokerManager)eventBrokerManager).addObjectImpl(com.zalrizo.eventsrvc.event.ESPublisherAdvertiseAdminEvent.class);
            ((ESEventBrokerManager)eventBrokerManager).addObjectImpl(com.zalrizo.eventsrvc.event.ESPublisherUnadvertiseAdminEvent.class);
            ((ESEventBrokerManager)eventBrokerManager).addObjectImpl(com.zalrizo.eventsrvc.event.ESSubscribeEvent.class);
            ((ESEventBrokerManager)eventBrokerManager).addObjectImpl(com.zalrizo.eventsrvc.event.ESSubscriberAdminEvent.class);
            ((ESEventBrokerManager)eventBrokerManager).addObjectImpl(com.zalrizo.eventsrvc.event.ESSubscriberSubscribeAdminEvent.class);
            ((ESEventBrokerManager)eventBrokerManager).addObjectImpl(com.zalrizo.eventsrvc.event.ESSubscriberUnsubscribeAdminEvent.class);
            ((ESEventBrokerManager)eventBrokerManager).addObjectImpl(com.zalrizo.eventsrvc.event.ESSubscriptionNotificationEvent.class);
            ((ESEventBrokerManager)eventBrokerManager).addObjectImpl(com.zalrizo.eventsrvc.event.ESUnadvertiseEvent.class);
            ((ESEventBrokerManager)eventBrokerManager).addObjectImpl(com.zalrizo.eventsrvc.event.ESUnsubscribeEvent.class);

            // the JMS message implementations as well
            ((ESEventBrokerManager)eventBrokerManager).addObjectImpl(com.zalrizo.jms.eventsrvc.message.ESBytesMessage.class);
            ((ESEventBrokerManager)eventBrokerManager).addObjectImpl(com.zalrizo.jms.eventsrvc.message.ESMapMessage.class);
            ((ESEventBrokerManager)eventBrokerManager).addObjectImpl(com.zalrizo.jms.eventsrvc.message.ESMessage.class);
            ((ESEventBrokerManager)eventBrokerManager).addObjectImpl(com.zalrizo.jms.eventsrvc.message.ESObjectMessage.class);
            ((ESEventBrokerManager)eventBrokerManager).addObjectImpl(com.zalrizo.jms.eventsrvc.message.ESStreamMessage.class);
            ((ESEventBrokerManager)eventBrokerManager).addObjectImpl(com.zalrizo.jms.eventsrvc.message.ESTextMessage.class);
        }
        
        // @note, this gets the topic information from the EventBrokerManager because with multiple eventbrokers
        // on one JVM, we still want to have only 1 copy of topic information...  (i.e. the Init Data)...
        ESInitializationInfoHolder initializationInfo = getEventBrokerManager().getInitializationInfo();

        // A manager that supplies no initialization info leaves topics and implementation tables
        // untouched, but the topic filter is still initialized below and an in-process manager is
        // still marked ready for requests.
        if (null != initializationInfo)
        {
            //
            // Add any predefined topics and the corresponding topic ids to the local topic manager.
            //
            topicManager.registerTopics(initializationInfo.getTopicIds(), 
                                        initializationInfo.getTopicNames());

            // Register all implementation Objects with their class counterparts, indexed by implementation id.
            String objectImpl[] = initializationInfo.getObjectImpl();

            // A null or empty implementation list keeps whatever tables existed, which after a
            // first initialization means none, so getObjectImplId keeps returning
            // Integer.MIN_VALUE.
            if ((objectImpl != null) && (0 < objectImpl.length))
            {
                // An implementation id is the class's position in the list from the initialization
                // info: for ["A","B","C"], A gets 0 and C gets 2. Both tables are sized to that
                // list.
                implConstructors = new Constructor<?>[objectImpl.length];
                implIds = new ObjectToIntHashMap<Class<?>>(objectImpl.length);

                // The loop runs from the last entry down. A class listed twice fills both
                // constructor slots, but implIds keeps the lower index because that put happens
                // last: with ["A","B","A"], getObjectImplId on an A returns 0.
                for (int impldx = objectImpl.length - 1; (0 <= impldx); impldx--)
                {
                    try
                    {
                        // A name that cannot be resolved ends registration at that entry.
                        Class<?> anImplClass = Class.forName(objectImpl[impldx]);

                        // getConstructor with no parameter types finds only a public no-argument
                        // constructor; a class with only private or parameterized constructors
                        // fails with NoSuchMethodException.
                        implConstructors[impldx] = anImplClass.getConstructor(CLASS_ARRAY_NONE);
                        implIds.put(anImplClass, impldx);
                    }
                    catch (ClassNotFoundException ex)
                    {
                        // Either failure is logged twice, as a message and as the exception, then
                        // turned into an IllegalStateException that escapes to the caller of the
                        // initializing method. Entries above the failing index are already
                        // registered and those below are not, and the manager field keeps its
                        // value, so a later initialize call returns at its null check without
                        // coming back here.
                        getLogFacility().error()
                            .write(objectImpl[impldx] + ' ' +
                                   "is an unknown event implementation, id=" + impldx);
                        getLogFacility().error().write(ex);
                        throw new IllegalStateException(objectImpl[impldx] +
                                ' ' + "is an unknown event implementation, id=" +
                                impldx);
                    }
                    catch (NoSuchMethodException ex)
                    {
                        getLogFacility().error()
                            .write(objectImpl[impldx] + ' ' +
                                   "does not implement a default constructor, id=" + impldx);
                        getLogFacility().error().write(ex);
                        throw new IllegalStateException(objectImpl[impldx] +
                                ' ' + "does not implement a default constructor, id=" +
                                impldx);
                    }
                }
            }
        }

        // initialize the topic filter
        TopicFilter.initialize();
        
        // set to indicate that we are ready to receive requests from remote machines...
        if (eventBrokerManager instanceof ESEventBrokerManager)
        {
            ((ESEventBrokerManager)eventBrokerManager).setReadyToReceiveRequests();
        }
    }

    /**
     * <ul>
     * <li/>Convenience method for registering predetermined knowledge about a specific remote Topic
     * with the local EventService.
     * </ul>
     * 
     * @param topicId
     * @param topicName
     * 
     * @return 
     */
    public final static ESTopic registerTopic(int topicId, String topicName)
    {
        // Passes the pair to the current topic manager and returns its result; registerObjectImpls
        // uses the bulk form of the same manager call for the predefined topics.
        return topicManager.registerTopic(topicId, topicName);
    }

    /**
     * <ul>
     * <li/>Convenience method for registering predetermined knowledge about a set of remote Topic(s)
     * with the local EventService.
     * </ul>
     * 
     * @param topicId[]
     * @param topicName[]
     */
    public final static void registerTopics(int topicId[],
                                            String topicName[])
    {
        // The two arrays are passed on as they are and paired by index; the recovery handler
        // builds such pairs in batches of 1000 for the remote manager.
        topicManager.registerTopics(topicId, topicName);
    }

    //
    //----------------------------------------------------------------------------------------------
    // INTERNAL API
    //----------------------------------------------------------------------------------------------
    //
    
    /**
     * <ul>
     * <li/>See getTopic(name)
     * <ul>
     * 
     * @param initTopic
     */
    static final ESTopic registerTopic(ESTopic initTopic)
    {
        return topicManager.registerTopic(initTopic);
    }

    /**
     * <ul>
     * <li/>See getTopic(name)
     * <ul>
     *
     * @return list of all topics known to the topic manager.
     */
    static final List<ESTopic> getAllTopics()
    {
        // Supplies the list that the recovery handler re-registers and that dumpTopicMap sorts and
        // prints.
        return topicManager.getAllTopics();
    }

    static final void registerEventBroker(ESEventBroker eb)
    {
        // Appends without a duplicate check; the list is copy-on-write so the command handler and
        // the recovery handler can iterate it while brokers are added, and nothing in this class
        // removes entries.
        eventBrokers.add(eb);
    }
    
    /**
     * <ul>
     * <li/>Connects to the EventBrokerManager through an outward adapter, or creates an
     * in-process EventBrokerManager if that is not possible and allowed.
     * </ul>
     * 
     * @param ebmxmld
     */
    static final synchronized void connectToEventBrokerManager(XMLData ebmxmld)
    {
        // Like initializeEventBrokerManager, returns at once when a manager already exists; both
        // are static synchronized, so only one of them builds the manager.
        if (null == eventBrokerManager)
        {
            XMLData evtBrkrMngrData;

            // A null configuration is allowed and means defaults throughout, including falling
            // back to a local manager if the remote one cannot be created.
            if (null == ebmxmld)
            {
                evtBrkrMngrData = null;
            }
            else
            {
                evtBrkrMngrData = ebmxmld.getDocumentPart("EventBrokerManager",
                                                          false);
            }
            
            XMLData evtBrkrMngrOutboundAdapterCfg;
            
            if (null == evtBrkrMngrData)
            {
                // Without an EventBrokerManager element, a minimal document is built and given a
                // default OutwardAdapter child, which is read back out; with one, its own
                // OutwardAdapter child, possibly null, is merged with the middleware defaults.
                // Either way the result carries a kind source and a name.
                XMLData evtBrkrMngrCfg =
                    XMLData.valueOf("<?xml version=\"1.0\"?>\n<EventBrokerManager/>");
                
                evtBrkrMngrCfg.addData(createOutwardAdapterData(null));
                evtBrkrMngrOutboundAdapterCfg = evtBrkrMngrCfg.getDocumentPart("OutwardAdapter",
                                                                               false);
            }
            else
            {
                evtBrkrMngrOutboundAdapterCfg = 
                    createOutwardAdapterData(evtBrkrMngrData.getDocumentPart("OutwardAdapter",
                                                                             false));
            }
            
            // The adapter's kind attribute picks the transport, falling back to GlobalSystem's
            // default middleware; only the exact string "RMI" is handled below.
            String objMidStr = evtBrkrMngrOutboundAdapterCfg.getAttributeStringValue("kind",
                    GlobalSystem.getDefaultObjectMiddleware());
            
            boolean createMgrIfNotPresent;
            
             // Note: config setting giving users an option of not creating
             // a local eventBrokerMgr and only using a remote one...
             if (null == ebmxmld)
             {
                 createMgrIfNotPresent = true;
             }
             else
             {
                 // Defaults to true; when false, this method keeps retrying the remote manager
                 // instead of creating an in-process one.
                 createMgrIfNotPresent = ebmxmld.getAttributeBooleanValue("createManagerIfNotPresent", true);
             }
            
            // The body runs at least once and repeats only while no manager was obtained and
            // falling back is forbidden, so with the default setting a failed attempt goes
            // straight to the in-process fallback.
            do
            {
                try
                {
                    if (objMidStr.equals("RMI"))
                    {
                        // The adapter class is resolved by name at run time and built through its
                        // single XMLData constructor; each reflective failure lands in one of the
                        // catch blocks below.
                        eventBrokerManager = (IESEventBrokerManager)Class.forName("com.zalrizo.eventsrvc.rmi.ESRmiOutwardEventBrokerManagerAdapter")
                                                                         .getConstructor(new Class[]{XMLData.class})
                                                                         .newInstance(new Object[]{evtBrkrMngrOutboundAdapterCfg});
                        // The field is already assigned when initialize runs; if initialize
                        // throws, the matching catch below resets it to null.
                        eventBrokerManager.initialize();
                        
                        // From here topic lookups go through a proxy built on the remote manager.
                        topicManager = new ESTopicManagerProxy(eventBrokerManager);
                        
                        getLogFacility().info().write(0, new Object[] {"Successfully created '", objMidStr, "' adapter to the EventBrokerManager."});
                        
                        // for the benefit of fail-over, we register a notification handler, to be called 
                        // when the fail-over event occurs.
                        if (null != RecoverySystem.getNotificationHandlerRegistry())
                        {
                            // The recovery handler is registered under "EventService" only on the
                            // remote path and only when a registry exists; without a registry
                            // nothing is re-registered after fail-over.
                            RecoverySystem.getNotificationHandlerRegistry().register("EventService", new IRecoveryNotificationHandler()
                            {
                                //------------------------------------------------------------------
                                // After recovery, re-register the known topics and the local
                                // eventbrokers with the EventBrokerManager.
                                //------------------------------------------------------------------
                                public void onRecovery()
                                {
                                    // re-register topics...
                                    List<ESTopic> topics = topicManager.getAllTopics();

                                    // A null or empty topic list skips straight to the broker
                                    // re-registration. The handler reads topicManager and the
                                    // manager through the static fields when recovery fires, not
                                    // the values current when it was created.
                                    if ((null != topics) && (!topics.isEmpty()))
                                    {
                                        // batching it 1K at a time so that we don't end up building large sets of the
                                        // arrays etc.. 
                                        final int batchSize = 1000;
                                        // Batches of 1000: with 2500 topics the loop registers
                                        // [0,1000), [1000,2000) and [2000,2500) and logs 1000,
                                        // 1000 and 500; endPos is clamped to topicSize so the last
                                        // batch never runs past the end.
                                        final int topicSize = topics.size();
                                        int index = 0;
                                        int endPos;
                                        
                                        while (index < topicSize)
                                        {
                                            if ((index + batchSize) <= topicSize)
                                            {
                                                endPos = index + batchSize;
                                            }
                                            else
                                            {
                                                endPos = topicSize;
                                            }
                                            
                                            // subList is a view on the topics list; the arrays
                                            // below are filled from it before index moves to the
                                            // next batch.
                                            List<ESTopic> topicsSub = topics.subList(index, endPos);
                                            
                                            int[] ids = new int[topicsSub.size()];
                                            String[] names = new String[topicsSub.size()];
                                            
                                            // Filling from the end keeps ids[i] and names[i]
                                            // describing the same topic, which is how
                                            // registerTopics pairs them.
                                            for (int i = topicsSub.size() - 1; 0 <= i; i--)
                                            {
                                                ESTopic topic = topicsSub.get(i);
                                                ids[i] = topic.getTopicId();
                                                names[i] = topic.getName();
                                            }
                                            
                                            // register...
                                            getEventBrokerManager().registerTopics(ids, names);
                                            
                                            getLogFacility().info().write("Completed registration of " + ids.length + " recovered topics");
                                            
                                            index = endPos;
                                        }
                                    }
                                    
                                    // Each registered broker is announced again by name with a
                                    // copy of its configuration; getCopyOfEventBrokerConfigData is
                                    // called a second time just for the log line.
                                    if (!eventBrokers.isEmpty())
                                    {
                                        // re-register eventBrokers
                                        for (ESEventBroker evtBrkr : eventBrokers)
                                        {
                                            getEventBrokerManager().registerEventBroker(evtBrkr.getName(), evtBrkr.getCopyOfEventBrokerConfigData());
                                            getLogFacility().info().write("Re-register of eventbroker " + evtBrkr.getName() + " using " +
                                                                          evtBrkr.getCopyOfEventBrokerConfigData());
                                        }
                                    }
                                }
                            });
                        }
                    }
                    else
                    {
                        // Any kind other than "RMI" raises an IllegalArgumentException that the
                        // Throwable catch below turns into a warning and a null manager; with
                        // createManagerIfNotPresent false the loop then repeats every 5 seconds
                        // for as long as the kind stays the same.
                        String errMsg = "Unable to create ESEventBrokerManager outward adapter" +
                            " because " + objMidStr +
                            " is not supported, creating an inprocess EventBrokerManager instead!!!!";
                        
                        getLogFacility().error().write(errMsg);
                        throw new IllegalArgumentException(errMsg);
                    }
                }
                catch (ClassNotFoundException ex)
                {
                    // Each failed attempt clears the field so the loop test and the fallback see
                    // no manager, including the case where the adapter was built but initialize
                    // threw.
                    eventBrokerManager = null;
                    getLogFacility().error().write(ex);
                }
                catch (NoSuchMethodException ex)
                {
                    eventBrokerManager = null;
                    getLogFacility().error().write(ex);
                }
                catch (InvocationTargetException ex)
                {
                    eventBrokerManager = null;
                    // Exceptions from the adapter's constructor arrive wrapped in
                    // InvocationTargetException; only the message is logged, at warning level,
                    // while the other reflective failures log the full exception at error level.
                    getLogFacility().warning().write(ex.getMessage());
                }
                catch (IllegalAccessException ex)
                {
                    eventBrokerManager = null;
                    getLogFacility().error().write(ex);
                }
                catch (InstantiationException ex)
                {
                    eventBrokerManager = null;
                    getLogFacility().error().write(ex);
                }
                catch (Throwable th)
                {
                    // Takes everything else, including the unsupported-kind exception and failures
                    // from initialize or from the recovery registration.
                    eventBrokerManager = null;
                    getLogFacility().warning().write(th.getMessage());
                }
                
                // Pausing happens only when falling back is forbidden; otherwise the loop ends
                // after one attempt.
                if (null == eventBrokerManager && !createMgrIfNotPresent)
                {
                    if (0 <= getLogFacility().warning().getOutputLevel())
                    {
                        getLogFacility().warning().write(0, new Object[] {"Unable to create '", objMidStr,
                                                         "' adapter to the remote EventBrokerManager, will try again in 5 seconds."});
                    }
    
                    try
                    {
                        // An interrupt only ends the current 5-second pause early; the loop still
                        // tries again.
                        Thread.sleep(5000);
                    }
                    catch (InterruptedException iex)
                    {
                        // @do nothing as any thrown exceptions for an InterruptedException can be ignored...
                    }
                }
            }
            while (null == eventBrokerManager && 
                   !createMgrIfNotPresent);
            
            // Reached without a manager only when falling back is allowed.
            if (null == eventBrokerManager)
            {
                getLogFacility().warning().write(0, new Object[] {"Unable to create ", objMidStr,
                                                 " EventBrokerManager outward adapter" +
                                                 ", creating an inprocess EventBrokerManager instead!!!!"});

                // The fallback also replaces the topic manager, dropping an ESTopicManagerProxy
                // that a partly successful remote attempt may have installed.
                topicManager       = new ESDefaultTopicManager();
                // Built with the no-argument constructor, so none of the passed configuration
                // reaches the local manager.
                eventBrokerManager = new ESEventBrokerManager();

                try
                {
                    eventBrokerManager.initialize();
                }
                catch (Exception exc)
                {
                    getLogFacility().error().write(exc);
                    // The failure is logged and turned into an IllegalStateException, so
                    // registerObjectImpls below is not reached.
                    throw new IllegalStateException("EventBroker manager was unable to initialize");
                }
            }
            
            // Runs for both outcomes; with a remote adapter the built-in implementation classes
            // are not added locally and the initialization info comes from the adapter.
            registerObjectImpls();
        }
    }
    
    /**
     * <ul>
     * <li/>Creates the default &lt;OutwardAdapter&gt; configuration data.
     * <ul>
     * 
     * @param oadata
     */
    private final static XMLData createOutwardAdapterData(XMLData oadata)
    {
        // Builds a fresh OutwardAdapter element and copies into it first the defaults for the
        // chosen middleware kind, then the caller's element. With a null argument the kind comes
        // from GlobalSystem's default.
        XMLData retVal = XMLData.valueOf("<?xml version=\"1.0\"?>\n<OutwardAdapter/>");
        XMLData outAdapterDefaults = 
            GlobalSystem.getObjectMiddleware(null == oadata ? GlobalSystem.getDefaultObjectMiddleware() :
                                             oadata.getAttributeStringValue("kind",
                                                                            GlobalSystem.getDefaultObjectMiddleware()));
                
        // A kind with no defaults leaves only what the caller supplied.
        if (null != outAdapterDefaults)
        {
            retVal.copyData(outAdapterDefaults);
        }
        
        if (null != oadata)
        {
            retVal.copyData(oadata);
        }
        
        // An adapter without a name attribute is named "EventBrokerManager".
        if (!retVal.isAttributeSet("name"))
        {
            retVal.setAttributeValue("name", "EventBrokerManager");
        }
        
        return retVal;
    }

    //
    //----------------------------------------------------------------------------------------------
    // Local STATIC fields
    //----------------------------------------------------------------------------------------------
    //

    //
    // keep track of all the eventBrokers.  It is used by getEventBroker(int), the fail-over
    // re-registration and the ESCmdHandler debug and stats commands.
    //
    private final static List<ESEventBroker> eventBrokers = new CopyOnWriteArrayList<ESEventBroker>();
    /**
     * Separates root name and id in broker full names; the root name is cut at its first
     * occurrence and the id taken after its last.
     */
    private final static char NAME_SEPARATOR   = '.';

    //
    //----------------------------------------------------------------------------------------------
    // CMD HANDLER START
    //----------------------------------------------------------------------------------------------
    //    
    // Console command handler for the eventService (es) command.
    //
    public static class ESCmdHandler
        implements ICmdHandler
    {

        //=========================================================================================
        // ICmdHandler  
        //=========================================================================================

        /**
         * @param outCmd - console stream from which the admin client entered the command.
         * @param aCmd   - complete user entered command string exactly as is from the console.
         * @param params - the command specific tokens, the first being the option.
         * 
         * @return 
         */
        public int commandEntered(Writer outCmd,
                                  String aCmd,
                                  String[] params)
        {
            // An empty token array falls through to the full usage text. Every branch, including
            // the usage fallback, returns 0, so the interpreter cannot tell a rejected command
            // from a good one by the return value.
            if (1 <= params.length)
            {
                if (params[0].equals(TOPIC_COUNT_OPTION))
                {
                    // Written to the debug log, not to outCmd, so the caller's console shows
                    // nothing for this option.
                    getLogFacility().debug().write(topicManager.getTopicCount() + " topics", true);
                    return 0;
                }
                else if (params[0].equals(TOPIC_DUMP_OPTION))
                {
                    dumpTopicMap(outCmd, params);
                    return 0;
                }
                else if (params[0].equals(DEBUG_OPTION))
                {
                    setDebugLevel(outCmd, params);
                    return 0;
                }
                else if (params[0].equals(STATS_OPTION))
                {
                    setStatsMeasurement(outCmd, params);
                    return 0;
                }
                else if (params[0].equals(EVENT_IMPL_DUMP_OPTION))
                {
                    dumpEventImplDump(outCmd);
                    return 0;
                }
                else if (params[0].equals(FILTER_OPTION))
                {
                    filter(outCmd, params);
                    return 0;
                }
                else if (params[0].equals("create"))
                {
                    // create expects two more tokens: a count parsed with Integer.parseInt, which
                    // throws NumberFormatException on a non-number, and a flag parsed with
                    // Boolean.parseBoolean, where anything other than "true" in any case means
                    // false. For example "es create 500 true" times the creation of 500 topics in
                    // one call.
                    testCreate(outCmd, Integer.parseInt(params[1]), Boolean.parseBoolean(params[2]));
                    return 0;
                }
                else if (params[0].equals("local"))
                {
                    localTest(params);
                    return 0;
                }
                else if (params[0].equals("vol"))
                {
                    volatileTest(params);
                    return 0;
                }
                else if (params[0].equals("atomic"))
                {
                    atomicTest(params);
                    return 0;
                }
                else if (params[0].equals("sync"))
                {
                    syncTest(params);
                    return 0;
                }
                else if (params[0].equals("unfair"))
                {
                    unfairTest(params);
                    return 0;
                }
                else if (params[0].equals("fair"))
                {
                    fairTest(params);
                    return 0;
                }
                else if (params[0].equals("all"))
                {
                    // "all" runs the six timing tests one after another with the same tokens, so a
                    // mode token "r" or "w" applies to each of them.
                    localTest(params);
                    volatileTest(params);
                    atomicTest(params);
                    syncTest(params);
                    unfairTest(params);
                    fairTest(params);
                    return 0;
                }
                else if (params[0].equals("dummy"))
                {
                    // dummy prints the current values of the test fields and clears both atomic
                    // references with getAndSet(null). It uses rl_ and wl_, which only unfairTest
                    // and fairTest create, so one of those must have run earlier on this handler.
                    dummy_ = new Object();
                    System.out.println("<!><!><!><!><!> vol_=" + dummy_);
                    
                    vol_ = new Object();
                    System.out.println("<!><!><!><!><!> vol_=" + vol_);
                    
                    sync_ = new Object();
                    System.out.println("<!><!><!><!><!> rar_=" + rar_.getAndSet(null));
                    System.out.println("<!><!><!><!><!> war_=" + war_.getAndSet(null));
                    
                    try
                    {
                        rl_.lock();
                        System.out.println("<!><!><!><!><!> sync_=" + sync_);
                    }
                    finally
                    {
                        rl_.unlock();
                    }
                    
                    try
                    {
                        wl_.lock();
                        System.out.println("<!><!><!><!><!> sync_=" + sync_);
                    }
                    finally
                    {
                        wl_.unlock();
                    }
                    
                    synchronized (ws_)
                    {
                        System.out.println("<!><!><!><!><!> sync_=" + sync_);
                    }
                    
                    synchronized (rs_)
                    {
                        System.out.println("<!><!><!><!><!> sync_=" + sync_);
                    }
                    return 0;
                }
            }

            // Print some info about the option...
            UtilityFunctions.writeln(outCmd,
                                     FULL_USAGE);

            return 0;
        }

        protected void testCreate(Writer outCmd, int  loopCount, boolean useAdd)
        {
            UtilityFunctions.writeln(outCmd, "Start creating " + loopCount + " topics" + (useAdd ? " as group" : " individually") + ", " + topicManager.getTopicCount() + " topics before");
            
            long startTime = System.nanoTime();
            
            if (useAdd)
            {
                // create all of the topics via bulk registration
                String[] names = new String[loopCount];

                // Names carry the start time in nanoseconds, so each run uses names no earlier run
                // created: with loopCount 3 and startTime 42 the names are TEST_TOPIC_2_42,
                // TEST_TOPIC_1_42 and TEST_TOPIC_0_42.
                for (int x = loopCount - 1; x >= 0; x--)
                {
                    names[x] = "TEST_TOPIC_" + x + '_' + startTime;
                }
                
                // One getTopics call with the whole array, against one getTopic call per name in
                // the other branch.
                EventService.getTopics(names); // should create all topics...
            }
            else
            {
                for (int x = loopCount - 1; x >= 0; x--)
                {
                    EventService.getTopic("TEST_TOPIC_" + x + '_' + startTime); // should create all individually! 
                }
            }
            
            long endTime = System.nanoTime();
            
            // The elapsed time is the difference of two System.nanoTime readings and in the group
            // case includes building the name array.
            UtilityFunctions.writeln(outCmd, "Finished creating " + loopCount + " topics" + (useAdd ? " as group" : " individually") + " total time: " + (endTime - startTime) + "nsec, " + topicManager.getTopicCount() + " topics after");
        }
        
        // temporary debug type tests
        protected final AtomicReference<Object> rar_ = new AtomicReference<Object>();
        /**
         * The test fields belong to this handler instance and keep their values between commands.
         * rar_ is read only by the atomic reader and war_ written only by the atomic writer, so
         * the two threads never touch the same reference.
         */
        protected final AtomicReference<Object> war_ = new AtomicReference<Object>();

        /**
         * rl_ guards the reader and wl_ the writer in the lock tests; each lock test creates new
         * ones, fair or unfair, before its threads start.
         */
        protected ReentrantLock rl_;
        protected ReentrantLock wl_;

        /**
         * lock_ coordinates starting and finishing the worker threads; rs_ and ws_ are separate
         * monitors for the reader and the writer in syncTest, so the two never compete for one.
         */
        protected Object lock_ = new Object();
        protected Object rs_ = new Object();
        protected Object ws_ = new Object();

        /**
         * The flags are volatile because the worker threads set the done flags outside any
         * synchronized block and the coordinator reads them after waking.
         */
        protected volatile boolean readerIsReady_;
        protected volatile boolean writerIsReady_;
        protected volatile boolean readerIsDone_;
        protected volatile boolean writerIsDone_;
        
        /**
         * vol_ is the target of volatileTest; sync_ is the plain field read and written in the
         * local, sync and lock tests; dummy_ is the value written.
         */
        protected volatile Object vol_;
        
        protected Object sync_;
        
        protected Object dummy_;

        // -------------------------------------------------------------
        // Times plain field reads / writes.
        
        protected void localTest(String[] params)
        {
            // attempt to clear out the VM first for the 1st use...
            UtilityFunctions.runFullGarbageCollection();
            
            // Without a mode token both threads run. With one, the reader runs only for "r" and
            // the writer only for "w", ignoring case; any other token runs neither, and the waits
            // below end at once.
            boolean doReader = true;
            boolean doWriter = true;
            
            if (3 <= params.length)
            {
                doReader = params[2].equalsIgnoreCase("r");
                doWriter = params[2].equalsIgnoreCase("w");
            }

            // prep...
            dummy_ = new Object();
            
            // params[1] supplies the iteration count; Integer.parseInt throws
            // NumberFormatException if it is not a number, and a count of 0 runs empty loops.
            final int total = Integer.parseInt(params[1]);
            
            // prep...
            readerIsReady_ = false;
            // The flags must be reset before the threads start, since they can still be true from
            // a previous test.
            writerIsReady_ = false;
            readerIsDone_ = false;
            writerIsDone_ = false;
            
            if (doReader)
            {
                Thread reader = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // block until told to proceed...
                        synchronized (lock_)
                        {
                            // The ready flag is set while lock_ is held and the thread then waits
                            // on lock_. The coordinator can only see the flag after taking lock_,
                            // which this worker gives up inside wait, so the coordinator's
                            // notifyAll cannot fire before this worker is waiting.
                            readerIsReady_ = true;
                            
                            try
                            {
                                lock_.wait();
                            }
                            catch (InterruptedException pe)
                            {
                                pe.printStackTrace();
                            }
                        }
                        
                        // Assigning each read to localVar and printing it afterwards keeps the
                        // loop's result in use.
                        Object localVar = null;
                        
                        long beginTS = System.nanoTime();
                        
                        for (int i = 1; i <= total; i++)
                        {
                            localVar = sync_; // hint that the value isn't thrown away...
                        }
                        
                        long endTS = System.nanoTime();

                        // The %,d format groups digits, so 1234567 nanoseconds prints as
                        // 1,234,567ns.
                        System.out.println("<!><!><!><!><!> " + total + " local reads  in " + String.format("%,d", (endTS - beginTS)) + "ns (" + localVar + ")");

                        // let everyone know that we are done...
                        readerIsDone_ = true;
                        // The done flag is set before notifyAll, and the coordinator rechecks it
                        // every second anyway, so the result is seen even if this notification
                        // comes before the coordinator waits.
                        synchronized (lock_)
                        {
                            lock_.notifyAll();
                        }
                    }
                }, "LocalReader");
                // As daemon threads, the workers do not keep the JVM alive if it shuts down during
                // a long run.
                reader.setDaemon(true);
                reader.start();
            }
            
            if (doWriter)
            {
                Thread writer = new Thread(new Runnable() 
                {
                    @Override
                    public void run()
                    {
                        // block until told to proceed...
                        synchronized (lock_)
                        {
                            writerIsReady_ = true;
                            
                            try
                            {
                                lock_.wait();
                            }
                            catch (InterruptedException pe)
                            {
                                pe.printStackTrace();
                            }
                        }
                        
                        long beginTS = System.nanoTime();
                        
                        for (int i = 1; i <= total; i++)
                        {
                            // Each iteration is a plain, unsynchronized write of dummy_ into
                            // sync_.
                            sync_ = dummy_;
                        }
                        
                        long endTS = System.nanoTime();

                        System.out.println("<!><!><!><!><!> " + total + " local writes in " + String.format("%,d", (endTS - beginTS)) + "ns");

                        // let everyone know that we are done...
                        writerIsDone_ = true;
                        synchronized (lock_)
                        {
                            lock_.notifyAll();
                        }
                    }
                }, "LocalWriter");
                writer.setDaemon(true);
                writer.start();
            }
            
            // wait until the reader & writer are ready...
            synchronized (lock_)
            {
                // First phase: waits in one-second steps until every requested worker has
                // announced it is ready.
                while ((doReader && !readerIsReady_) || 
                       (doWriter && !writerIsReady_))
                {
                    try
                    {
                        lock_.wait(1000);
                    }
                    catch (InterruptedException pe)
                    {
                        pe.printStackTrace();
                    }
                }
                
                // One notifyAll releases both workers together so their timed loops overlap.
                lock_.notifyAll();
                
                // Second phase: holds the console command until every requested worker reports
                // done, so the command returns only after the results were printed.
                while ((doReader && !readerIsDone_) ||
                       (doWriter && !writerIsDone_))
                {
                    try
                    {
                        lock_.wait(1000);
                    }
                    catch (InterruptedException pe)
                    {
                        pe.printStackTrace();
                    }
                }
            }
        }

        // -------------------------------------------------------------
        // Times volatile field reads / writes.
        
        protected void volatileTest(String[] params)
        {
            // attempt to clear out the VM first for the 1st use...
            UtilityFunctions.runFullGarbageCollection();
            
            // Same mode-token and count rules as localTest.
            boolean doReader = true;
            boolean doWriter = true;
            
            if (3 <= params.length)
            {
                doReader = params[2].equalsIgnoreCase("r");
                doWriter = params[2].equalsIgnoreCase("w");
            }

            // prep...
            dummy_ = new Object();
            
            final int total = Integer.parseInt(params[1]);
            
            // prep...
            readerIsReady_ = false;
            writerIsReady_ = false;
            readerIsDone_ = false;
            writerIsDone_ = false;
            
            if (doReader)
            {
                Thread reader = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // block until told to proceed...
                        synchronized (lock_)
                        {
                            readerIsReady_ = true;
                            
                            try
                            {
                                lock_.wait();
                            }
                            catch (InterruptedException pe)
                            {
                                pe.printStackTrace();
                            }
                        }
                        
                        Object localVar = null;
                        
                        long beginTS = System.nanoTime();
                        
                        for (int i = 1; i <= total; i++)
                        {
                            // Each iteration is a volatile read of vol_, to compare with the plain
                            // read of sync_ in localTest.
                            localVar = vol_; // hint that the value isn't thrown away...
                        }
                        
                        long endTS = System.nanoTime();

                        System.out.println("<!><!><!><!><!> " + total + " volatile reads  in " + String.format("%,d", (endTS - beginTS)) + "ns (" + localVar + ")");

                        // let everyone know that we are done...
                        readerIsDone_ = true;
                        synchronized (lock_)
                        {
                            lock_.notifyAll();
                        }
                    }
                }, "VolatileReader");
                reader.setDaemon(true);
                reader.start();
            }
            
            if (doWriter)
            {
                Thread writer = new Thread(new Runnable() 
                {
                    @Override
                    public void run()
                    {
                        // block until told to proceed...
                        synchronized (lock_)
                        {
                            writerIsReady_ = true;
                            
                            try
                            {
                                lock_.wait();
                            }
                            catch (InterruptedException pe)
                            {
                                pe.printStackTrace();
                            }
                        }
                        
                        long beginTS = System.nanoTime();
                        
                        for (int i = 1; i <= total; i++)
                        {
                            // Each iteration is a volatile write of vol_.
                            vol_ = dummy_;
                        }
                        
                        long endTS = System.nanoTime();

                        System.out.println("<!><!><!><!><!> " + total + " volatile writes in " + String.format("%,d", (endTS - beginTS)) + "ns");

                        // let everyone know that we are done...
                        writerIsDone_ = true;
                        synchronized (lock_)
                        {
                            lock_.notifyAll();
                        }
                    }
                }, "VolatileWriter");
                writer.setDaemon(true);
                writer.start();
            }
            
            // wait until the reader & writer are ready...
            synchronized (lock_)
            {
                // Same two-phase ready/done wait as in localTest.
                while ((doReader && !readerIsReady_) || 
                       (doWriter && !writerIsReady_))
                {
                    try
                    {
                        lock_.wait(1000);
                    }
                    catch (InterruptedException pe)
                    {
                        pe.printStackTrace();
                    }
                }
                
                lock_.notifyAll();
                
                while ((doReader && !readerIsDone_) ||
                       (doWriter && !writerIsDone_))
                {
                    try
                    {
                        lock_.wait(1000);
                    }
                    catch (InterruptedException pe)
                    {
                        pe.printStackTrace();
                    }
                }
            }
        }

        // -------------------------------------------------------------
        // Times AtomicReference reads / writes.
        
        protected void atomicTest(String[] params)
        {
            // attempt to clear out the VM first for the 1st use...
            UtilityFunctions.runFullGarbageCollection();
            
            boolean doReader = true;
            boolean doWriter = true;
            
            if (3 <= params.length)
            {
                doReader = params[2].equalsIgnoreCase("r");
                doWriter = params[2].equalsIgnoreCase("w");
            }

            // prep...
            dummy_ = new Object();
            
            final int total = Integer.parseInt(params[1]);
            
            // prep...
            readerIsReady_ = false;
            writerIsReady_ = false;
            readerIsDone_ = false;
            writerIsDone_ = false;
            
            if (doReader)
            {
                Thread reader = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // block until told to proceed...
                        synchronized (lock_)
                        {
                            readerIsReady_ = true;
                            
                            try
                            {
                                lock_.wait();
                            }
                            catch (InterruptedException pe)
                            {
                                pe.printStackTrace();
                            }
                        }
                        
                        Object localVar = null;
                        
                        // rar_ is set once before timing so the reads return a non-null value; the
                        // set happens after release and before beginTS, so it is not part of the
                        // measurement.
                        rar_.set(dummy_);
                        
                        long beginTS = System.nanoTime();
                        
                        for (int i = 1; i <= total; i++)
                        {
                            // AtomicReference.get has volatile read semantics, so this loop
                            // measures roughly the same kind of access as volatileTest through one
                            // extra call.
                            localVar = rar_.get(); // hint that it isn't thrown away...
                        }
                        
                        long endTS = System.nanoTime();

                        System.out.println("<!><!><!><!><!> " + total + " atomic reads  in " + String.format("%,d", (endTS - beginTS)) + "ns (" + localVar + ")");

                        // let everyone know that we are done...
                        readerIsDone_ = true;
                        synchronized (lock_)
                        {
                            lock_.notifyAll();
                        }
                    }
                }, "AtomicReader");
                reader.setDaemon(true);
                reader.start();
            }
            
            if (doWriter)
            {
                Thread writer = new Thread(new Runnable() 
                {
                    @Override
                    public void run()
                    {
                        // block until told to proceed...
                        synchronized (lock_)
                        {
                            writerIsReady_ = true;
                            
                            try
                            {
                                lock_.wait();
                            }
                            catch (InterruptedException pe)
                            {
                                pe.printStackTrace();
                            }
                        }
                        
                        long beginTS = System.nanoTime();
                        
                        for (int i = 1; i <= total; i++)
                        {
                            // AtomicReference.set has volatile write semantics; war_ is a
                            // different object from rar_, so reader and writer do not share a
                            // reference.
                            war_.set(dummy_);
                        }
                        
                        long endTS = System.nanoTime();

                        System.out.println("<!><!><!><!><!> " + total + " atomic writes in " + String.format("%,d", (endTS - beginTS)) + "ns");

                        // let everyone know that we are done...
                        writerIsDone_ = true;
                        synchronized (lock_)
                        {
                            lock_.notifyAll();
                        }
                    }
                }, "AtomicWriter");
                writer.setDaemon(true);
                writer.start();
            }
            
            // wait until the reader & writer are ready...
            synchronized (lock_)
            {
                while ((doReader && !readerIsReady_) || 
                       (doWriter && !writerIsReady_))
                {
                    try
                    {
                        lock_.wait(1000);
                    }
                    catch (InterruptedException pe)
                    {
                        pe.printStackTrace();
                    }
                }
                
                lock_.notifyAll();
                
                while ((doReader && !readerIsDone_) ||
                       (doWriter && !writerIsDone_))
                {
                    try
                    {
                        lock_.wait(1000);
                    }
                    catch (InterruptedException pe)
                    {
                        pe.printStackTrace();
                    }
                }
            }
        }

        // -------------------------------------------------------------
        // Times synchronized reads / writes.
        
        protected void syncTest(String[] params)
        {
            // attempt to clear out the VM first for the 1st use...
            UtilityFunctions.runFullGarbageCollection();
            
            boolean doReader = true;
            boolean doWriter = true;
            
            if (3 <= params.length)
            {
                doReader = params[2].equalsIgnoreCase("r");
                doWriter = params[2].equalsIgnoreCase("w");
            }

            // prep...
            dummy_ = new Object();
            
            final int total = Integer.parseInt(params[1]);
            
            // prep...
            readerIsReady_ = false;
            writerIsReady_ = false;
            readerIsDone_ = false;
            writerIsDone_ = false;
            
            if (doReader)
            {
                Thread reader = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // block until told to proceed...
                        synchronized (lock_)
                        {
                            readerIsReady_ = true;
                            
                            try
                            {
                                lock_.wait();
                            }
                            catch (InterruptedException pe)
                            {
                                pe.printStackTrace();
                            }
                        }
                        
                        Object localVar = null;
                        
                        long beginTS = System.nanoTime();
                        
                        for (int i = 1; i <= total; i++)
                        {
                            // Each read enters and leaves the monitor of rs_ while the writer uses
                            // ws_, so the numbers show the cost of taking an uncontended monitor
                            // rather than contention between the two threads.
                            synchronized (rs_)
                            {
                                localVar = sync_; // hint that the value isn't thrown away...
                            }
                        }
                        
                        long endTS = System.nanoTime();

                        System.out.println("<!><!><!><!><!> " + total + " sync reads  in " + String.format("%,d", (endTS - beginTS)) + "ns (" + localVar + ")");

                        // let everyone know that we are done...
                        readerIsDone_ = true;
                        synchronized (lock_)
                        {
                            lock_.notifyAll();
                        }
                    }
                }, "SyncReader");
                reader.setDaemon(true);
                reader.start();
            }
            
            if (doWriter)
            {
                Thread writer = new Thread(new Runnable() 
                {
                    @Override
                    public void run()
                    {
                        // block until told to proceed...
                        synchronized (lock_)
                        {
                            writerIsReady_ = true;
                            
                            try
                            {
                                lock_.wait();
                            }
                            catch (InterruptedException pe)
                            {
                                pe.printStackTrace();
                            }
                        }
                        
                        long beginTS = System.nanoTime();
                        
                        for (int i = 1; i <= total; i++)
                        {
                            // Each write enters and leaves the monitor of ws_, which no other
                            // thread in this test uses.
                            synchronized (ws_)
                            {
                                sync_ = dummy_;
                            }
                        }
                        
                        long endTS = System.nanoTime();

                        System.out.println("<!><!><!><!><!> " + total + " sync writes in " + String.format("%,d", (endTS - beginTS)) + "ns");

                        // let everyone know that we are done...
                        writerIsDone_ = true;
                        synchronized (lock_)
                        {
                            lock_.notifyAll();
                        }
                    }
                }, "SyncWriter");
                writer.setDaemon(true);
                writer.start();
            }
            
            // wait until the reader & writer are ready...
            synchronized (lock_)
            {
                while ((doReader && !readerIsReady_) || 
                       (doWriter && !writerIsReady_))
                {
                    try
                    {
                        lock_.wait(1000);
                    }
                    catch (InterruptedException pe)
                    {
                        pe.printStackTrace();
                    }
                }
                
                lock_.notifyAll();
                
                while ((doReader && !readerIsDone_) ||
                       (doWriter && !writerIsDone_))
                {
                    try
                    {
                        lock_.wait(1000);
                    }
                    catch (InterruptedException pe)
                    {
                        pe.printStackTrace();
                    }
                }
            }
        }

        // -------------------------------------------------------------
        // Times reads / writes guarded by unfair ReentrantLocks.
        
        protected void unfairTest(String[] params)
        {
            // attempt to clear out the VM first for the 1st use...
            UtilityFunctions.runFullGarbageCollection();
            
            boolean doReader = true;
            boolean doWriter = true;
            
            if (3 <= params.length)
            {
                doReader = params[2].equalsIgnoreCase("r");
                doWriter = params[2].equalsIgnoreCase("w");
            }

            // prep...
            dummy_ = new Object();
            
            final int total = Integer.parseInt(params[1]);
            
            // prep...
            rl_ = new ReentrantLock(false);
            // New locks are made on every run, with false asking for non-fair ordering; as in
            // syncTest the reader and writer each have their own lock.
            wl_ = new ReentrantLock(false);
            readerIsReady_ = false;
            writerIsReady_ = false;
            readerIsDone_ = false;
            writerIsDone_ = false;
            
            if (doReader)
            {
                Thread reader = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // block until told to proceed...
                        synchronized (lock_)
                        {
                            readerIsReady_ = true;
                            
                            try
                            {
                                lock_.wait();
                            }
                            catch (InterruptedException pe)
                            {
                                pe.printStackTrace();
                            }
                        }
                        
                        Object localVar = null;
                        
                        long beginTS = System.nanoTime();
                        
                        for (int i = 1; i <= total; i++)
                        {
                            try
                            {
                                // Each iteration takes and releases rl_ once, with the release in
                                // finally so the lock is given back after the read.
                                rl_.lock();
                                localVar = sync_; // hint that the value isn't thrown away...
                            }
                            finally
                            {
                                rl_.unlock();
                            }
                        }
                        
                        long endTS = System.nanoTime();

                        System.out.println("<!><!><!><!><!> " + total + " unfair lock reads  in " + String.format("%,d", (endTS - beginTS)) + "ns (" + localVar + ")");

                        // let everyone know that we are done...
                        readerIsDone_ = true;
                        synchronized (lock_)
                        {
                            lock_.notifyAll();
                        }
                    }
                }, "LockReader");
                // fairTest uses the same thread names, so only the printed line, which names the
                // test, tells the two runs apart.
                reader.setDaemon(true);
                reader.start();
            }
            
            if (doWriter)
            {
                Thread writer = new Thread(new Runnable() 
                {
                    @Override
                    public void run()
                    {
                        // block until told to proceed...
                        synchronized (lock_)
                        {
                            writerIsReady_ = true;
                            
                            try
                            {
                                lock_.wait();
                            }
                            catch (InterruptedException pe)
                            {
                                pe.printStackTrace();
                            }
                        }

                        long beginTS = System.nanoTime();
                        
                        for (int i = 1; i <= total; i++)
                        {
                            try
                            {
                                wl_.lock();
                                sync_ = dummy_;
                            }
                            finally
                            {
                                wl_.unlock();
                            }
                        }
                        
                        long endTS = System.nanoTime();

                        System.out.println("<!><!><!><!><!> " + total + " unfair lock writes in " + String.format("%,d", (endTS - beginTS)) + "ns");

                        // let everyone know that we are done...
                        writerIsDone_ = true;
                        synchronized (lock_)
                        {
                            lock_.notifyAll();
                        }
                    }
                }, "LockWriter");
                writer.setDaemon(true);
                writer.start();
            }
            
            // wait until the reader & writer are ready...
            synchronized (lock_)
            {
                while ((doReader && !readerIsReady_) || 
                       (doWriter && !writerIsReady_))
                {
                    try
                    {
                        lock_.wait(1000);
                    }
                    catch (InterruptedException pe)
                    {
                        pe.printStackTrace();
                    }
                }
                
                lock_.notifyAll();
                
                while ((doReader && !readerIsDone_) ||
                       (doWriter && !writerIsDone_))
                {
                    try
                    {
                        lock_.wait(1000);
                    }
                    catch (InterruptedException pe)
                    {
                        pe.printStackTrace();
                    }
                }
            }
        }
        
        // -------------------------------------------------------------
        // Times reads / writes guarded by fair ReentrantLocks.
        
        protected void fairTest(String[] params)
        {
            // attempt to clear out the VM first for the 1st use...
            UtilityFunctions.runFullGarbageCollection();
            
            boolean doReader = true;
            boolean doWriter = true;
            
            if (3 <= params.length)
            {
                doReader = params[2].equalsIgnoreCase("r");
                doWriter = params[2].equalsIgnoreCase("w");
            }

            // prep...
            dummy_ = new Object();
            
            final int total = Integer.parseInt(params[1]);
            
            // prep...
            rl_ = new ReentrantLock(true);
            // true asks for fair ordering; with one thread per lock there is never a queue, so the
            // run shows the cost of the fair lock path without contention.
            wl_ = new ReentrantLock(true);
            readerIsReady_ = false;
            writerIsReady_ = false;
            readerIsDone_ = false;
            writerIsDone_ = false;
            
            if (doReader)
            {
                Thread reader = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // block until told to proceed...
                        synchronized (lock_)
                        {
                            readerIsReady_ = true;
                            
                            try
                            {
                                lock_.wait();
                            }
                            catch (InterruptedException pe)
                            {
                                pe.printStackTrace();
                            }
                        }
                        
                        Object localVar = null;
                        
                        long beginTS = System.nanoTime();
                        
                        for (int i = 1; i <= total; i++)
                        {
                            try
                            {
                                // Same per-iteration lock and unlock as in unfairTest, on a fair
                                // lock.
                                rl_.lock();
                                localVar = sync_; // hint that the value isn't thrown away...
                            }
                            finally
                            {
                                rl_.unlock();
                            }
                        }
                        
                        long endTS = System.nanoTime();

                        System.out.println("<!><!><!><!><!> " + total + " fair lock reads  in " + String.format("%,d", (endTS - beginTS)) + "ns (" + localVar + ")");

                        // let everyone know that we are done...
                        readerIsDone_ = true;
                        synchronized (lock_)
                        {
                            lock_.notifyAll();
                        }
                    }
                }, "LockReader");
                reader.setDaemon(true);
                reader.start();
            }
            
            if (doWriter)
            {
                Thread writer = new Thread(new Runnable() 
                {
                    @Override
                    public void run()
                    {
                        // block until told to proceed...
                        synchronized (lock_)
                        {
                            writerIsReady_ = true;
                            
                            try
                            {
                                lock_.wait();
                            }
                            catch (InterruptedException pe)
                            {
                                pe.printStackTrace();
                            }
                        }

                        long beginTS = System.nanoTime();
                        
                        for (int i = 1; i <= total; i++)
                        {
                            try
                            {
                                wl_.lock();
                                sync_ = dummy_;
                            }
                            finally
                            {
                                wl_.unlock();
                            }
                        }
                        
                        long endTS = System.nanoTime();

                        System.out.println("<!><!><!><!><!> " + total + " fair lock writes in " + String.format("%,d", (endTS - beginTS)) + "ns");

                        // let everyone know that we are done...
                        writerIsDone_ = true;
                        synchronized (lock_)
                        {
                            lock_.notifyAll();
                        }
                    }
                }, "LockWriter");
                writer.setDaemon(true);
                writer.start();
            }
            
            // wait until the reader & writer are ready...
            synchronized (lock_)
            {
                while ((doReader && !readerIsReady_) || 
                       (doWriter && !writerIsReady_))
                {
                    try
                    {
                        lock_.wait(1000);
                    }
                    catch (InterruptedException pe)
                    {
                        pe.printStackTrace();
                    }
                }
                
                lock_.notifyAll();
                
                while ((doReader && !readerIsDone_) ||
                       (doWriter && !writerIsDone_))
                {
                    try
                    {
                        lock_.wait(1000);
                    }
                    catch (InterruptedException pe)
                    {
                        pe.printStackTrace();
                    }
                }
            }
        }

        //=========================================================================================
        //----------------------------------------------------------------------------------------
        // Utility methods/functions used above...
        //----------------------------------------------------------------------------------------
        //=========================================================================================
        
        protected void dumpTopicMap(Writer outCmd,
                                    String[] params)
        {
            // Accepts at most one filter token; "-topicDump a b" prints the usage instead.
            if (2 < params.length)
            {
                //-----------------------------
                // Print some info on options...
                //-----------------------------
                UtilityFunctions.writeln(outCmd,
                                         TOPIC_DUMP_USAGE);
            }
            else
            {
                // The list the manager returns is sorted in place by Collections.sort below.
                List<ESTopic> aTopicEntrySet = topicManager.getAllTopics();

                if (null != aTopicEntrySet && !aTopicEntrySet.isEmpty())
                {
                    // Ascending by topic id; comparing rather than subtracting avoids int
                    // overflow, since 2147483647 - (-1) would wrap to a negative number and sort
                    // the larger id first.
                    Collections.sort(aTopicEntrySet,
                                     new Comparator<ESTopic>()
                                     {
                                         public int compare(ESTopic left,
                                                            ESTopic right)
                                         {
                                             int retVal;

                                             if (left.getTopicId() == right.getTopicId())
                                             {
                                                 retVal = 0;
                                             }
                                             else
                                             {
                                                 retVal = (left.getTopicId() < right.getTopicId()) ?
                                                     -1 :
                                                     1;
                                             }

                                             return retVal;
                                         }
                                     });

                    // Timestamps are printed in GlobalSystem's local time zone; one Date object is
                    // reused with setTime for every entry.
                    DateFormat dFmt = new SimpleDateFormat("yyyy-MM-dd z HH:mm:ss.SSS");

                    dFmt.setTimeZone(GlobalSystem.getLocalTimeZone());

                    Date dt = new Date(0);
                    StringBuilder foo = new StringBuilder();
                    // The filter is a regular expression matched by String.matches against the
                    // whole name, so "TMP" does not select "TMP.1.2" while "TMP.*" does; an empty
                    // filter token means no filtering.
                    String filterPat = (2 == params.length) ? params[1] : null;

                    getLogFacility().debug().write("Topic mapping:", true);

                    for (ESTopic anEntry : aTopicEntrySet)
                    {
                        // Only JMSException from the topic getters is caught, per entry, so one
                        // failing topic is logged and the dump goes on with the next.
                        try
                        {
                            // Check for filter parameter.
                            if ((null != filterPat) && (0 < filterPat.length()))
                            {
                                String aTopicName = anEntry.getTopicName();

                                // The check comes before anything is appended, so skipping with
                                // continue leaves the reused buffer empty even though the
                                // setLength below is not reached.
                                if (!aTopicName.matches(filterPat))
                                {
                                    // Didn't match, skip this topic.
                                    continue;
                                }
                            }

                            //------------------------------------------------
                            // Store the timestamp if one is set...
                            //------------------------------------------------
                            if (0 < anEntry.getTimestamp())
                            {
                                // The timestamp is shown only when positive; an entry with 0
                                // prints just id and name, for example "17 ---> ORDERS".
                                foo.append('[');
                                dt.setTime(anEntry.getTimestamp());
                                foo.append(dFmt.format(dt));
                                foo.append("] ");
                            }

                            //------------------------------------------------
                            // store the rest of the info and send to log...
                            //------------------------------------------------
                            foo.append(anEntry.getTopicId());
                            foo.append(" ---> ");
                            foo.append(anEntry.getTopicName());

                            // Each line goes to the debug log; outCmd receives only the final
                            // "Done.", and only when it is not null.
                            getLogFacility().debug().write(foo.toString(), true);
                        }
                        catch (JMSException jex)
                        {
                            getLogFacility().error().write(jex);
                        }

                        // The trace buff can be recycled...
                        foo.setLength(0);
                    }

                    if (null != outCmd)
                    {
                        UtilityFunctions.writeln(outCmd,
                                                 "Done.");
                    }
                }
                else
                {
                    // A null or empty topic list logs a note and writes nothing to outCmd.
                    getLogFacility().debug().write("Topic map is empty.", true);
                }
            }
        }

        protected void dumpEventImplDump(Writer outCmd)
        {
            // The cached-instance array is read once; implConstructors is read directly and must
            // already have been built by registerObjectImpls.
            ThreadLocal[] cachedArray = cachedInstances;
            StringBuilder foo = new StringBuilder();

            for (int idx = 0, numClass = implConstructors.length;
                 (idx < numClass);
                 idx++)
            {
                // The printed name is the constructor's declaring class, which is the registered
                // implementation class for that id.
                String aClassName = implConstructors[idx].getDeclaringClass().getName();

                // An id whose slot holds a ThreadLocal is printed with the prefix, for example
                // "Cached Reused Object 3 ---> " followed by the class name.
                if ((null != cachedArray) && (null != cachedArray[idx]))
                {
                    foo.append("Cached Reused ");
                }

                foo.append("Object ");
                foo.append(idx);
                foo.append(" ---> ");
                foo.append(aClassName);

                getLogFacility().debug().write(foo.toString(), true);

                // re-use is ok...
                foo.setLength(0);
            }

            // The second pass lists classes cached by name that have no implementation id; each
            // name is loaded again with Class.forName so it can be looked up in implIds.
            Map aMap = cachedInstancesByName;

            if ((null != aMap) && (!aMap.isEmpty()))
            {
                for (String aName : (Set<String>)aMap.keySet())
                {
                    try
                    {
                        // A cached name whose class cannot be loaded is logged as an error and
                        // skipped.
                        Class aClass = Class.forName(aName);

                        if (!implIds.containsKey(aClass))
                        {
                            foo.append("Reused Cached Object ").append(aName);

                            getLogFacility().debug().write(foo, true);

                            foo.setLength(0);
                        }
                    }
                    catch (ClassNotFoundException e)
                    {
                        getLogFacility().error().write(e);
                    }
                }
            }

            if (null != outCmd)
            {
                UtilityFunctions.writeln(outCmd, "Done.");
            }
            
        }
        
        protected void filter(Writer outCmd, String[] params)
        {
            // With no further token the current filter is dumped to outCmd.
            if (1 == params.length)
            {
                TopicFilter tf = TopicFilter.getInstance();

                tf.dumpFilter(outCmd);
            }
            else if (2 == params.length &&
                     (params[1].equals("?") ||
                      params[1].equalsIgnoreCase("h") ||
                      params[1].equalsIgnoreCase("help")))
            {
                //-----------------------------
                // Print some info on options...
                //-----------------------------
                UtilityFunctions.writeln(outCmd,
                                         FILTER_USAGE);
            }
            else if (1 < params.length && params[1].equals("-clear"))
            {
                // -clear takes an optional target: "topics" or "pattern", in any case, clears just
                // that part and dumps the filter; no target clears both without dumping; any other
                // word only prints a message.
                if (2 < params.length)
                {
                    if (params[2].equalsIgnoreCase("topics"))
                    {
                        TopicFilter.getInstance().clearTopics();
                        UtilityFunctions.writeln(outCmd, "es debug topic list cleared.");
                        TopicFilter.getInstance().dumpFilter(outCmd);
                    }
                    else if (params[2].equalsIgnoreCase("pattern"))
                    {
                        TopicFilter.getInstance().clearPattern();
                        UtilityFunctions.writeln(outCmd, "es debug topic pattern cleared.");
                        TopicFilter.getInstance().dumpFilter(outCmd);
                    }
                    else
                    {
                        UtilityFunctions.writeln(outCmd, "'" +params[2] + "' is not a valid paramter for ---> es -filter -clear");
                    }
                }
                else
                {
                    TopicFilter.getInstance().clearTopics();
                    TopicFilter.getInstance().clearPattern();
                    UtilityFunctions.writeln(outCmd, "es debug topic filter cleared.");
                }
            }
            else if (1 < params.length && params[1].equals("-pattern"))
            {
                if (2 < params.length)
                {
                    // The pattern text and outCmd go to TopicFilter, which parses the expression;
                    // the resulting filter is then dumped.
                    TopicFilter.getInstance().initializePatternParser(params[2], outCmd);
                    TopicFilter.getInstance().dumpFilter(outCmd);
                }
                else
                {
                    UtilityFunctions.writeln(outCmd, "pattern must be specified for ---> es -filter -pattern");
                }
            }
            else if (1 < params.length && params[1].equals("-add"))
            {
                if (2 < params.length)
                {
                    // -add and -rmv share the same shape: a selector, -topicId or -topicName in
                    // any case, followed by one comma-separated list token, e.g. "es -filter -add
                    // -topicId 3,7".
                    if (params[2].equalsIgnoreCase("-topicId"))
                    {
                        if (3 < params.length)
                        {
                            // For a list with no ids parseTopicIds returns null after writing its
                            // own message, and that null is still passed on to addTopics.
                            TopicFilter.getInstance().addTopics(parseTopicIds(params[3], outCmd));
                            TopicFilter.getInstance().dumpFilter(outCmd);
                        }
                        else
                        {
                            UtilityFunctions.writeln(outCmd, "Missing parameter for es -add -topicId please include the list of topicIds [<topicId>|<topicId,...>]");
                        }
                    }
                    else if (params[2].equalsIgnoreCase("-topicName"))
                    {
                        if (3 < params.length)
                        {
                            TopicFilter.getInstance().addTopics(parseTopicNames(params[3], outCmd));
                            TopicFilter.getInstance().dumpFilter(outCmd);
                        }
                        else
                        {
                            UtilityFunctions.writeln(outCmd, "Missing parameter for es -add -topicName please include the list of topicNames [-topicName <topicName>|<topicName,...>]");
                        }
                    }
                    else
                    {
                        UtilityFunctions.writeln(outCmd, params[2] + " is an invalid parameter for es -add, please include the following ---> [-topicId <topicId>|<topicId,...>] | [-topicName <topicName>|<topicName,...>]");
                    }
                }
                else
                {
                    UtilityFunctions.writeln(outCmd, "Missing parameter for es -add please include the following ---> [-topicId <topicId>|<topicId,...>] | [-topicName <topicName>|<topicName,...>]");
                }
            }
            else if (1 < params.length && params[1].equals("-rmv"))
            {
                if (2 < params.length)
                {
                    if (params[2].equalsIgnoreCase("-topicId"))
                    {
                        if (3 < params.length)
                        {
                            TopicFilter.getInstance().rmvTopics(parseTopicIds(params[3], outCmd));
                            TopicFilter.getInstance().dumpFilter(outCmd);
                        }
                        else
                        {
                            UtilityFunctions.writeln(outCmd, "Missing parameter for es -rmv -topicId please include the list of topicIds [<topicId>|<topicId,...>]");
                        }
                    }
                    else if (params[2].equalsIgnoreCase("-topicName"))
                    {
                        if (3 < params.length)
                        {
                            TopicFilter.getInstance().rmvTopics(parseTopicNames(params[3], outCmd));
                            TopicFilter.getInstance().dumpFilter(outCmd);
                        }
                        else
                        {
                            UtilityFunctions.writeln(outCmd, "Missing parameter for es -rmv -topicName please include the list of topicNames [-topicName <topicName>|<topicName,...>]");
                        }
                    }
                    else
                    {
                        UtilityFunctions.writeln(outCmd, params[2] + " is an invalid parameter for es -rmv, please include the following ---> [-topicId <topicId>|<topicId,...>] | [-topicName <topicName>|<topicName,...>]");
                    }
                }
                else
                {
                    UtilityFunctions.writeln(outCmd, "Missing parameter for es -rmv please include the following ---> [-topicId <topicId>|<topicId,...>] | [-topicName <topicName>|<topicName,...>]");
                }
            }
            else
            {
                UtilityFunctions.writeln(outCmd, FILTER_USAGE);
            }
        }

        protected String[] parseTopicNames(String srcLine,
                                           Writer outCmd)
        {
            String[] retVal;

            // Commas separate names and StringTokenizer drops empty tokens, so "A,,B" gives two
            // names and "," gives none.
            StringTokenizer looper = new StringTokenizer(srcLine, ",", false);
            int numToks = looper.countTokens();

            if (0 < numToks)
            {
                retVal = new String[numToks];

                for (int idx = 0; (looper.hasMoreElements()); idx++)
                {
                    // Names are trimmed, so "A, B" yields "A" and "B".
                    retVal[idx] = looper.nextToken().trim();
                }
            }
            else
            {
                // Returns null rather than an empty array when no names were found, after telling
                // the console.
                retVal = null;
                UtilityFunctions.writeln(outCmd, "No topic names derived from [" + srcLine + "]");
            }

            return retVal;
        }
        
        protected int[] parseTopicIds(String srcLine,
                                      Writer outCmd)
        {
            int[] retVal;

            // Split the same way as names but not trimmed: "3,7" gives {3, 7}, while "3, 7" makes
            // Integer.parseInt throw NumberFormatException on " 7".
            StringTokenizer looper = new StringTokenizer(srcLine, ",", false);
            int numToks = looper.countTokens();

            if (0 < numToks)
            {
                retVal = new int[numToks];

                for (int idx = 0; (looper.hasMoreElements()); idx++)
                {
                    retVal[idx] = Integer.parseInt(looper.nextToken());
                }
            }
            else
            {
                retVal = null;
                UtilityFunctions.writeln(outCmd, "No topic ids derived from [" + srcLine + "]");
            }

            return retVal;
        }

        protected void setDebugLevel(Writer outCmd, String[] params)
        {
            // Up to three tokens after -debug are accepted; four or more print the usage.
            if (5 > params.length)
            {
                // With no tokens, each broker's id, level, console flag and name are listed and
                // nothing is changed.
                if (1 == params.length)
                {
                    // Dump all debug values for all eventBrokers...
                    for (ESEventBroker evtBrkr : eventBrokers)
                    {
                        UtilityFunctions.writeln(outCmd, "evtBrkrId=" + evtBrkr.getId() + ", "
                                + "level=" + evtBrkr.getDebugLevel() + ", "
                                + "toConsole=" + evtBrkr.isDebugOutputToConsole() + ", "
                                + "name=" + evtBrkr.getName());
                    }
                    UtilityFunctions.writeln(outCmd, "Done.");
                }
                else if (2 == params.length &&
                         (params[1].equals("?") ||
                          params[1].equalsIgnoreCase("h") ||
                          params[1].equalsIgnoreCase("help")))
                {
                    //-----------------------------
                    // Print some info on options...
                    //-----------------------------
                    UtilityFunctions.writeln(outCmd,
                                             DEBUG_USAGE);
                }
                else
                {
                    // Otherwise the tokens are level, console flag and broker id; the level is
                    // parsed with Integer.parseInt, and a missing id becomes 0, which means every
                    // broker.
                    int newDbgLvl = (2 <= params.length ? Integer.parseInt(params[1]) : MAX_DEBUG_LEVEL);
                    int evtBrkrId = (4 == params.length ? Integer.parseInt(params[3]) : 0);

                    // @note, if the id is not set, all of the eventBrokers within this JVM
                    // are modified via the following code!!!
                    for (ESEventBroker evtBrkr : eventBrokers)
                    {
                        // For example "es -debug 5 true 2" sets only broker 2 to level 5 with
                        // console output, while "es -debug 5" sets every broker to level 5 and
                        // keeps each console flag.
                        if (0 < evtBrkrId)
                        {
                            if (evtBrkr.getId() != evtBrkrId)
                            {
                                continue;
                            }
                        }
    
                        // Boolean.valueOf treats anything but "true", in any case, as false, so
                        // "yes" turns console output off.
                        evtBrkr.setIsDebugOutputToConsole((3 <= params.length ? Boolean.valueOf(params[2]).booleanValue() : evtBrkr.isDebugOutputToConsole()));
                        evtBrkr.setDebugLevel(newDbgLvl);

                        UtilityFunctions.writeln(outCmd, "evtBrkrId=" + evtBrkr.getId() + ", "
                                + "level=" + evtBrkr.getDebugLevel() + ", "
                                + "toConsole=" + evtBrkr.isDebugOutputToConsole() + ", "
                                + "name=" + evtBrkr.getName());
                    }

                    UtilityFunctions.writeln(outCmd, "Done.");
                }
            }
            else
            {
                //-----------------------------
                // Print some info on options...
                //-----------------------------
                UtilityFunctions.writeln(outCmd,
                                         DEBUG_USAGE);
            }
        }
        
        protected void setStatsMeasurement(Writer outCmd, String[] params)
        {
            // At most two tokens after -stats are accepted; three or more print the usage.
            if (4 > params.length)
            {
                if (2 == params.length &&
                       (params[1].equals("?") ||
                        params[1].equalsIgnoreCase("h") ||
                        params[1].equalsIgnoreCase("help")))
                {
                    //-----------------------------
                    // Print some info on options...
                    //-----------------------------
                    UtilityFunctions.writeln(outCmd,
                                             STATS_USAGE);
                }
                else
                {
                    // op is 0 to report, 1 to reset, 2 to stop and 3 to start measuring; with no
                    // operation word op stays 0 and every broker's state is printed.
                    int op = 0;
                    
                    if (1 < params.length)
                    {
                        if (params[1].equals("reset"))
                        {
                            op = 1;
                        }
                        else if (params[1].equals("stop"))
                        {
                            op = 2;
                        }
                        else if (params[1].equals("start"))
                        {
                            op = 3;
                        }
                        else
                        {
                            UtilityFunctions.writeln(outCmd, params[1] + " is an invalid param, " + STATS_USAGE);
                            // An unknown operation word prints the usage and stops here; no broker
                            // is touched.
                            op = -1;
                        }
                    }

                    if (-1 < op)
                    {
                        // Unlike -debug, a missing id becomes -1 and means every broker, so "es
                        // -stats start 0" targets only a broker whose id is 0.
                        int evtBrkrId = (3 == params.length ? Integer.parseInt(params[2]) : -1);

                        for (ESEventBroker evtBrkr : eventBrokers)
                        {
                            if (-1 < evtBrkrId)
                            {
                                if (evtBrkr.getId() != evtBrkrId)
                                {
                                    continue;
                                }
                            }

                            switch (op)
                            {
                                case 0: // print stats to console            
                                    UtilityFunctions.writeln(outCmd, evtBrkr.getName() + "\n" + evtBrkr.reportState("\t", true));
                                    break;
                                case 1: // reset stats measurement
                                    evtBrkr.resetStatsMeasurement();
                                    UtilityFunctions.writeln(outCmd, evtBrkr.getName() + " reset stats measurement");
                                    break;
                                case 2: // stop stats measurement
                                    evtBrkr.setStatsMeasurement(false);
                                    UtilityFunctions.writeln(outCmd, evtBrkr.getName() + " stopped stats measurement");
                                    break;
                                case 3: // start stats measurement
                                    evtBrkr.setStatsMeasurement(true);
                                    UtilityFunctions.writeln(outCmd, evtBrkr.getName() + " started stats measurement");
                                    break;
                            }
                        }
                        
                        UtilityFunctions.writeln(outCmd, "Done.");
                    }
                }
            }
            else
            {
                UtilityFunctions.writeln(outCmd, STATS_USAGE);
            }
        } // end setStatsMeasurement
        
    } // end CMD Handler
}
