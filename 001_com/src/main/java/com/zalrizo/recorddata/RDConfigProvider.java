/*
 * Reads a record facility's XML configuration element into fields once, while the object is built,
 * and exposes them through getters. Construction first resolves the facility name and server name
 * for the running process, then reads the inward adapter, provider list, symbol replacement, field
 * metadata, record class, context assigner, replay and limit settings. It ends with adjacent
 * facility outward adapters, pluggable handler classes and the subscription filter. Class names
 * taken from attributes are loaded by reflection, and several are also instantiated once so that a
 * bad class fails here with an RDConfigurationException. The adjacent facility step needs the
 * facility name resolved earlier, because it derives default server names from it. It also reads
 * the process bootstrap configuration through GlobalSystem to find which processes host each
 * adjacent facility.
 */
package com.zalrizo.recorddata;

import com.zalrizo.recorddata.entitlement.IRDNonEntitledNamesHandler;
import com.zalrizo.recorddata.util.RDDefaultSubscriptionFilter;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.configprovider.IInwardAdapterListConfigProvider;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLBaseFieldsMetaData;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;
import com.zalrizo.util.xml.XMLNoSuchAttributeException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * This class provides access to configuration of a record facility.
 */
public class RDConfigProvider
{
    /**
     * Attribute name read from the root element into preserveClearFlags, with false as the
     * fallback.
     */
    public final static String CFG_ATTR_PRESERVE_CLEAR_FLAGS = "preserveClearFlags";
    /**
     * Attribute name read from the root element into propertiesList, falling back to an empty
     * string rather than null.
     */
    public final static String CFG_ATTR_PROPERTIES_LIST = "propertiesList";
    /**
     * Looked up on the root element, on the ProcessList entry for the running process and on each
     * AdjacentRecordFacility element.
     */
    private final static String SERVER_NAME_ATTRIBUTE = "serverName";
    /**
     * Looked up in the same directory as providersResource by createSymbolsReplacementMap.
     */
    private final static String SYMBOL_REPLACEMENT_MAP_FILE = "SymbolReplacementMap.xml";
    private final static String REPLACEMENT_LIST_ELEMENT = "ReplacementList";
    private final static String REPLACEMENT_ELEMENT = "Replacement";
    private final static String FROM_ATTRIBUTE = "from";
    private final static String TO_ATTRIBUTE = "to";
    /**
     * Attribute of each Field element holding a comma-separated list of field name templates; also
     * reported when a context lacks a name.
     */
    private final static String NAMES_ATTRIBUTE = "names";
    private XMLData jmsSystemData;
    /**
     * Assigned only when an InwardAdapterList part exists; otherwise it stays null and
     * installInwardAdapters stays false.
     */
    private IInwardAdapterListConfigProvider inwardAdapterListConfigProvider;
    private String providersResource;
    private String fieldsMetadataResource;
    private boolean installInwardAdapters = false;
    private IFieldsMetaData fieldsMetaData;
    private String defaultContextName;
    /**
     * Filled by loadFieldsMetaData: one entry per Context element, or a single entry holding every
     * field when no Context is configured.
     */
    private HashMap<String, List<String>> contextNameToFieldNamesMap = new HashMap<String, List<String>>();
    private String name;
    /**
     * Falls back to name when no recordFacilityName attribute is set; used as the prefix when
     * deriving adjacent server names.
     */
    private String facilityName;
    private String serverName;
    private IRDContextAssigner contextAssigner;
    /**
     * Checked to be an IRDRecord and to be instantiable before it is stored.
     */
    private Class<? extends IRDRecord> recordImplementationClass;
    /**
     * Stays null when the configuration has no AdjacentRecordFacility element.
     */
    private RDAdjacentRecordFacilityConfigProvider[] adjacentRecordFacilityConfigProviders;
    private boolean propagateWholeRecord = false;
    /**
     * The initial value -1 is kept when monitorInterval is absent.
     */
    private int monitorInterval = -1;
    private boolean monitorDetailed = false;
    private boolean coalesceRecords = false;
    /**
     * Stays null unless coalescing is on and coalesceStartThreshold is explicitly defined.
     */
    private Integer coalesceStartThreshold = null;
    /**
     * Stays 0 unless coalescing is enabled.
     */
    private long coalesceUpdateDelay = 0;
    private boolean logRecords = false;
    private String recordsLogFileName = null;
    private boolean replayMode = false;
    private double accelerationRatio = 1.0;
    private long playbackInterval = -1;
    private long minSleepInterval = -1;
    /**
     * Stays null when headerLogFields is absent or blank.
     */
    private String[] headerLogFields = null;
    /**
     * This and the next two sets are null when their attribute is absent or yields no tokens; see
     * readTokenSet.
     */
    private Set<String> fieldsToLog;
    private Set<String> recordsToLog;
    private Set<String> recordsToReplay;
    private String timestampFormat = null;
    private boolean incrementalReplay = false;
    private String propertiesList;
    /**
     * 300 when the attribute is absent or negative.
     */
    private long subscriptionCleanupInterval;
    /**
     * Integer.MAX_VALUE when maxNameCount is absent or negative, so a negative setting means no
     * limit.
     */
    private int maxNamesCount;
    private String cacheResourceFile;
    /**
     * At most one of these two is non-null; setting both attributes fails construction.
     */
    private String facilityUpdatingFields, facilityNonUpdatingFields;
    private String proxyImplementationClass;
    private String providerAssignerConfig;
    private boolean autoPopulateParentRecords;
    private boolean sendChildRecords;
    private boolean checkNameAccessibility;
    private boolean resubscribeOnReconnect;
    /**
     * Holds the class only; the instance made during validation is not kept.
     */
    private Class<IRDRecordCleaner> customRecordCleanerClass;
    private boolean copyRecordBeforeSending;
    private boolean createSessionWithoutDispatchThread;
    private boolean singleThreadDispatching;
    private boolean enableEntitlementChecks;
    private Class<? extends IRDNonEntitledNamesHandler> nonEntitledNamesHandlerClass;
    private String nonEntitledNamesHandlerConfig;
    private Class<? extends IRDRecordCensor> recordCensorClass;
    private boolean serializeOnSocketSenderThread;
    private String topicNameSuffix;
    /**
     * Unmodifiable; after construction it holds a "*" entry in every case, as
     * createSymbolsReplacementMap shows.
     */
    private Map<String, String> replacementMap;
    /**
     * -1 when not configured; any other configured value is stored in milliseconds and is at least
     * 5000.
     */
    private long subscriptionPreservationTimeout;
    /**
     * Never null after construction: falls back to RDDefaultSubscriptionFilter when no class is
     * configured.
     */
    private IRDSubscriptionFilter subscriptionFilter;
    private boolean preserveClearFlags;
    private String facilityImplementationClass;


    /**
     * Default constructor.
     */
    public RDConfigProvider()
    {
    }

    /**
     * Constructs a RDF configuration provider.
     * 
     * @param data
     *            The XML configuration file to read from.
     * @throws RDConfigurationException
     *             if the configuration is invalid.
     */
    public RDConfigProvider(XMLData data) throws RDConfigurationException
    {
        // Resolved first because error messages and inward adapter setup use it; throws if no name
        // can be found for this process.
        name = getRDFName(data);

        // Local variable that shadows the field until it is copied below.
        String facilityName = getFacilityName(data);
        // Example: name "PricesA" with no recordFacilityName attribute gives facilityName
        // "PricesA".
        this.facilityName = (facilityName == null) ? name : facilityName;

        serverName = getRDFServerName(data);

        // JMS system configuration and optional inward adapters.
        jmsSystemData = data.getDocumentPart("JMSSystem", false);
        // Mere presence of the element turns inward adapters on; its content is handed to
        // RDInwardAdapterListConfigProvider together with the facility name.
        if (data.getDocumentPart(new XMLDataPathElement("InwardAdapterList")) != null)
        {
            installInwardAdapters = true;
            inwardAdapterListConfigProvider = new RDInwardAdapterListConfigProvider(name, data);
        }
        /*
         * Get core data we will use for all this provider's RD.
         */
        propagateWholeRecord = data.getAttributeBooleanValue("propagateWholeRecord", false);

        createSessionWithoutDispatchThread = data
            .getAttributeBooleanValue("createSessionWithoutDispatchThread", false);
        serializeOnSocketSenderThread = data.getAttributeBooleanValue("serializeOnSocketSenderThread", false);

        topicNameSuffix = data.getAttributeStringValue("topicNameSuffix", "");

        coalesceRecords = data.getAttributeBooleanValue("coalesceRecords", false);

        // Threshold and delay are read only when coalescing is enabled, so they keep null and 0
        // otherwise.
        if (coalesceRecords)
        {

            // The explicit check keeps the threshold null, rather than -1, when the attribute is
            // absent.
            if (data.isAttributeDefined("coalesceStartThreshold"))
            {
                coalesceStartThreshold = data.getAttributeIntegerValue("coalesceStartThreshold", -1);
            }

            // The field's current value, 0, serves as the fallback.
            coalesceUpdateDelay = data.getAttributeLongValue("coalesceUpdateDelay", coalesceUpdateDelay);

        }
        /*
         * Debugging parameters
         */
        monitorInterval = data.getAttributeIntegerValue("monitorInterval", monitorInterval);
        monitorDetailed = data.getAttributeBooleanValue("monitorDetailed", monitorDetailed);

        /*
         * Load provider list either from a separate resource or inline.
         */
        XMLData providersData = null;
        // When set, the provider list is loaded from this URL and the inline
        // RecordFacilityProviderList is not consulted.
        providersResource = data.getAttributeStringValue("providersResource", null);
        if (providersResource != null)
        {
            try
            {
                // On a load or parse failure providersData stays null, so providerAssignerConfig
                // is simply left null.
                providersData = XMLData.valueOfUrlWithException(providersResource);
            }
            catch (ResourceLoaderException | XMLBadDataException e)
            {
            }
        }
        else
        {
            // Inlined provider list.
            providersData = data.getDocumentPart("RecordFacilityProviderList");
        }
        if (providersData != null)
        {
            try
            {
                // Only the provider assigner setting is kept from the provider list here; a
                // missing attribute leaves it null.
                providerAssignerConfig = providersData.getAttributeStringValue("providerAssignerConfig", null);
            }
            catch (XMLNoSuchAttributeException error)
            {
            }
        }
        // Runs even when providersResource is null; then only the "*" entry ends up in the map.
        createSymbolsReplacementMap(providersResource);
        /*
         * Fields metadata
         */
        loadFieldsMetaData(data);

        /*
         * Record data
         */
        String recordClassName = data.getAttributeStringValue("recordImplementationClass", null);
        // Without an explicit class the library default record implementation is used.
        if (recordClassName == null)
        {
            recordClassName = RDDefs.DEFAULT_RECORD_IMPLEMENTATION_CLASS;
        }

        try
        {
            // asSubclass rejects classes that are not IRDRecord, and newInstance proves a
            // no-argument constructor works; both failures are wrapped in
            // RDConfigurationException.
            recordImplementationClass = Class.forName(recordClassName).asSubclass(IRDRecord.class);
            recordImplementationClass.newInstance();
        }
        catch (Exception ex)
        {
            throw RDConfigurationException.createRecordImplementationInstantiationException(ex);
        }

        String cleanerClassName = data.getAttributeStringValue("customRecordCleanerClass", null);
        // Optional; without the attribute customRecordCleanerClass stays null.
        if (cleanerClassName != null)
        {
            try
            {
                // The cast is unchecked; the following instantiation is what surfaces a wrong or
                // unloadable class.
                customRecordCleanerClass = (Class<IRDRecordCleaner>)Class.forName(cleanerClassName);
                IRDRecordCleaner cleaner = customRecordCleanerClass.newInstance();
            }
            catch (Exception ex)
            {
                throw RDConfigurationException.createRecordImplementationInstantiationException(ex);
            }
        }
        /*
         * Context data
         */
        String assignerClassName = data.getAttributeStringValue("contextAssignerClassName", null);
        // No class configured means DefaultContextAssigner; otherwise the class is instantiated by
        // reflection and must implement IRDContextAssigner.
        if (assignerClassName == null)
        {
            this.contextAssigner = new DefaultContextAssigner();
        }
        else
        {
            try
            {
                contextAssigner = (IRDContextAssigner)Class.forName(assignerClassName).newInstance();
            }
            catch (Exception ex)
            {
                throw RDConfigurationException.createContextAssignerInstantiationException(ex);
            }
        }
        this.facilityImplementationClass = data.getAttributeStringValue("implementationClass", null);
        this.facilityUpdatingFields = data.getAttributeStringValue("fieldsToTriggerUpdatesToSubscribers",
            null);
        this.facilityNonUpdatingFields = data.getAttributeStringValue("fieldsNotToTriggerUpdatesToSubscribers",
            null);
        // The two field lists are mutually exclusive; both set makes construction fail with both
        // attribute names reported.
        if (facilityUpdatingFields != null && facilityNonUpdatingFields != null)
        {
            throw RDConfigurationException.createMutuallyExclusiveAttributesException(new String[]
            {
                "fieldsToTriggerUpdatesToSubscribers", "fieldsNotToTriggerUpdatesToSubscribers"
            });
        }
        this.proxyImplementationClass = data.getAttributeStringValue("proxyImplementationClass", null);
        /*
         * Replay configuration
         */
        loadReplayConfiguration(data);
        /*
         * Properties list
         */
        propertiesList = data.getAttributeStringValue(CFG_ATTR_PROPERTIES_LIST, "");
        /*
         * subscription cleanup interval
         */
        subscriptionCleanupInterval = data.getAttributeLongValue("subscriptionCleanupInterval", 5 * 60);
        // Example: -10 becomes 300, while 0 is kept as 0.
        subscriptionCleanupInterval = (subscriptionCleanupInterval < 0) ? 5 * 60 : subscriptionCleanupInterval;
        /*
         * Maximum names count
         */
        maxNamesCount = data.getAttributeIntValue("maxNameCount", Integer.MAX_VALUE);
        // A negative maximum is treated as unlimited.
        if (maxNamesCount < 0)
        {
            maxNamesCount = Integer.MAX_VALUE;
        }
        /*
         * Get configuration for caching incoming record updates.
         */
        cacheResourceFile = data.getAttributeStringValue("cacheResourceFile", null);
        autoPopulateParentRecords = data.getAttributeBooleanValue("autoPopulateParentRecords", false);
        // Unlike the flags around it, sendChildRecords, checkNameAccessibility,
        // copyRecordBeforeSending and resubscribeOnReconnect default to true.
        sendChildRecords = data.getAttributeBooleanValue("sendChildRecords", true);
        checkNameAccessibility = data.getAttributeBooleanValue("checkNameAccessibility", true);
        copyRecordBeforeSending = data.getAttributeBooleanValue("copyRecordBeforeSending", true);
        resubscribeOnReconnect = data.getAttributeBooleanValue("resubscribeOnReconnect", true);
        singleThreadDispatching = data.getAttributeBooleanValue("singleThreadDispatching", false);
        enableEntitlementChecks = data.getAttributeBooleanValue("enableEntitlementChecks", false);
        /*
         * adjacent record facilities
         */
        ISizedIterator adjacentFacilities = data.getDocumentPartsByTagName("AdjacentRecordFacility");
        // The process map is built only when at least one adjacent facility is configured, since
        // it scans the whole bootstrap configuration.
        if (adjacentFacilities.size() > 0)
        {
            // Get facility->process map from configuration
            Map<String, ArrayList<String>> processNames = createProcessNameMap(GlobalSystem
                .getProcessesBootstrapConfigData());
            // Temporary list of adjacent configurations. Will be copied to
            // array.
            List<RDAdjacentRecordFacilityConfigProvider> adjacentProviders = new ArrayList<RDAdjacentRecordFacilityConfigProvider>();
            adjacentRecordFacilityConfigProviders = new RDAdjacentRecordFacilityConfigProvider[adjacentFacilities
                .size()];
            // Each element yields zero or more providers: none without a name or OutwardAdapter
            // part, one per hosting process otherwise.
            while (adjacentFacilities.hasNext())
            {
                XMLData adjacentData = (XMLData)adjacentFacilities.next();
                String adjacentName = adjacentData.getAttributeStringValue("name", null);
                // Elements without a name are skipped without any log entry.
                if (adjacentName == null)
                {
                    continue;
                }
                XMLData outwardAdapterData = adjacentData.getDocumentPart("OutwardAdapter", false);
                // Only adjacent facilities with an OutwardAdapter part are turned into providers.
                if (outwardAdapterData != null)
                {
                    String adjacentServerName = adjacentData.getAttributeStringValue(SERVER_NAME_ATTRIBUTE,
                        null);
                    if (adjacentServerName == null)
                    {
                        // Without an explicit serverName the adjacent name must start with this
                        // facility name; Example: facility "Prices" and adjacent "PricesBackup"
                        // give server "Backup", adjacent "Prices" gives an empty suffix and so
                        // "Primary", and adjacent "Quotes" throws.
                        if (adjacentName.indexOf(this.facilityName) != 0)
                        {
                            throw RDConfigurationException
                                .createNameNotSpecifiedException(SERVER_NAME_ATTRIBUTE);
                        }
                        // Get default server name for adjacent facilities
                        // which matches its name without facility name.
                        adjacentServerName = adjacentName.substring(this.facilityName.length());
                        if (adjacentServerName.isEmpty())
                        {
                            adjacentServerName = "Primary";
                        }
                    }
                    // For each process matching adjacent facility create
                    // a configuration provider pair.
                    ArrayList<String> processNamesForAdjacent = processNames.get(adjacentName);
                    if (processNamesForAdjacent != null)
                    {
                        // A separate RDOutwardAdapterConfigProvider is built for each process, so
                        // providers do not share adapter config objects.
                        for (String processName : processNamesForAdjacent)
                        {
                            RDOutwardAdapterConfigProvider provider = new RDOutwardAdapterConfigProvider(
                                adjacentName, outwardAdapterData);
                            adjacentProviders.add(new RDAdjacentRecordFacilityConfigProvider(processName,
                                adjacentName, adjacentServerName, provider));
                        }
                    }
                    else
                    {
                        // Just create single adjacent service using facility
                        // name.
                        GlobalSystem
                            .getLogFacility()
                            .warning()
                            .write(
                                "Could not obtain process name for '" + adjacentName
                                    + "' proxy. Assuming facility name matching proxy name.");
                        // Falls back to a single provider with process name "UNKNOWN" and a
                        // warning when no bootstrap process hosts the facility.
                        RDOutwardAdapterConfigProvider provider = new RDOutwardAdapterConfigProvider(
                            adjacentName, outwardAdapterData);
                        adjacentProviders.add(new RDAdjacentRecordFacilityConfigProvider("UNKNOWN",
                            adjacentName, adjacentServerName, provider));
                    }
                }
            }
            // Copy adjacent configuration list to array.
            adjacentRecordFacilityConfigProviders = new RDAdjacentRecordFacilityConfigProvider[adjacentProviders
                .size()];
            adjacentProviders.toArray(adjacentRecordFacilityConfigProviders);
        }
        // Only resolves and type-checks the class; null means no censor is configured.
        recordCensorClass = resolveClassAttribute("record censor", data, "recordCensorClass",
            IRDRecordCensor.class);

        nonEntitledNamesHandlerClass = resolveClassAttribute("non-entitled names handler", data,
            "nonEntitledNamesHandlerClass", IRDNonEntitledNamesHandler.class);
        nonEntitledNamesHandlerConfig = data.getAttributeStringValue("nonEntitledNamesHandlerConfig", null);
        subscriptionPreservationTimeout = data.getAttributeLongValue("subscriptionPreservationTimeoutSec",
            -1);
        preserveClearFlags = data.getAttributeBooleanValue(CFG_ATTR_PRESERVE_CLEAR_FLAGS, false);
        // -1 disables preservation; Example: 3 logs a warning and becomes 5 and then 5000, while
        // 30 becomes 30000; any other negative value is also raised to 5.
        if (subscriptionPreservationTimeout != -1)
        {
            if (subscriptionPreservationTimeout < 5)
            {
                GlobalSystem
                    .getLogFacility()
                    .warning()
                    .write(
                        "The 'subscriptionPreservationTimeoutSec' value in '" + name + "' configuration is too small ("
                            + subscriptionPreservationTimeout + " seconds). Will be increased to 5 seconds.");
                subscriptionPreservationTimeout = 5;
            }
            // Seconds are converted to milliseconds only after the minimum of 5 has been enforced.
            subscriptionPreservationTimeout *= 1000; // from seconds to
                                                     // milliseconds
        }

        Class<?> filterClass = resolveClassAttribute("subscription filter", data, "subscriptionFilterClass",
            IRDSubscriptionFilter.class);
        // Absent class means the default filter; a configured class is instantiated through
        // UtilityFunctions.createInstance and any reflective failure is wrapped.
        if (filterClass == null)
        {
            subscriptionFilter = new RDDefaultSubscriptionFilter();
        }
        else
        {
            try
            {
                subscriptionFilter = (IRDSubscriptionFilter)UtilityFunctions.createInstance(filterClass);
            }
            catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException
                | InstantiationException e)
            {
                throw RDConfigurationException.createInstantiationException("subscription filter", e);
            }
        }
    }

    /**
     * Loads field metadata from fieldsMetadataResource or, without it, from the inline
     * FieldsMetadata part, then builds the context map. It sets fieldsMetaData, defaultContextName
     * and contextNameToFieldNamesMap, and throws when no source exists, parsing fails, a name is
     * missing or no default context results.
     */
    private void loadFieldsMetaData(XMLData data) throws RDConfigurationException
    {
        XMLData fieldsData = null;
        // Check if we need to get it from separate reseource
        fieldsMetadataResource = data.getAttributeStringValue("fieldsMetadataResource", null);
        if (fieldsMetadataResource != null)
        {
            try
            {
                // Any exception while reading the separate resource is reported as a reading
                // failure naming the resource.
                fieldsData = new XMLData(fieldsMetadataResource);
            }
            catch (Exception ex)
            {
                throw RDConfigurationException.createFieldsMetaDataReadingException(fieldsMetadataResource);
            }
        }
        else
        {
            fieldsData = data.getDocumentPart("FieldsMetadata", false);
        }
        // Neither a resource attribute nor an inline part is configured.
        if (fieldsData == null)
        {
            throw RDConfigurationException.createFieldsMetaDataResourceNotSpecifiedException();
        }
        // Metadata is parsed from the FieldList child; parse errors and other failures are
        // reported as different exception kinds.
        XMLData fieldListData = fieldsData.getDocumentPart("FieldList", false);
        try
        {
            fieldsMetaData = new XMLBaseFieldsMetaData(fieldListData).getFieldsMetaData();
        }
        catch (XMLBadDataException ex)
        {
            throw RDConfigurationException.createFieldsMetaDataParsingException(ex);
        }
        catch (Exception ex)
        {
            throw RDConfigurationException.createFieldsMetaDataReadingException(fieldsMetadataResource);
        }
        // Names of every defined field; context templates are matched against this array.
        String[] allFieldNames = RDUtilityFunctions.getAllAttributeStringValues(fieldsMetaData, "name");
        // Read context configuration
        ISizedIterator contextDatas = fieldsData.getDocumentPartsByTagName("Context", false);
        // Example: no Context elements and metadata named "Fields" give default context "Fields"
        // mapped to all field names.
        if (contextDatas == null || contextDatas.size() == 0)
        {
            // No contexts defined - use all fields default context.
            defaultContextName = fieldsMetaData.getName();
            contextNameToFieldNamesMap.put(defaultContextName, Arrays.asList(allFieldNames));
            return;
        }
        // Names which context is the default; it is not checked here against the metadata.
        String defaultContext = fieldsData.getAttributeStringValue("defaultContextName", null);
        while (contextDatas.hasNext())
        {
            XMLData contextData = (XMLData)contextDatas.next();
            String contextName = contextData.getAttributeStringValue("name", null);
            if (contextName == null)
            {
                // Single context without name defaults to "all" context,
                // report error otherwise.
                if (contextDatas.size() != 1)
                {
                    GlobalSystem.getLogFacility().error()
                        .write(getName(), "Absent context name in context configuration: " + contextData);
                    throw RDConfigurationException.createNameNotSpecifiedException(NAMES_ATTRIBUTE);
                }
                contextName = (defaultContext == null) ? fieldsMetaData.getName() : defaultContext;
                defaultContextName = contextName;
            }
            // A named context whose name equals the defaultContextName attribute becomes the
            // default.
            if (contextName.equals(defaultContext))
            {
                defaultContextName = contextName;
            }

            // Collect field names included in the context
            ISizedIterator fieldDatas = contextData.getDocumentPartsByTagName("Field", false);
            // A set merges duplicate templates listed across several Field elements of one
            // context.
            Set<String> fieldNames = new HashSet<String>();
            while (fieldDatas.hasNext())
            {
                XMLData fieldData = (XMLData)fieldDatas.next();
                String fieldNamesList = fieldData.getAttributeStringValue(
                    NAMES_ATTRIBUTE, null);
                // Every Field element must carry a names list; otherwise construction fails.
                if (fieldNamesList == null)
                {
                    GlobalSystem.getLogFacility().error()
                        .write(getName(), "Absent field names list in '" + contextName
                            + "' context configuration: " + fieldData);
                    throw RDConfigurationException.createNameNotSpecifiedException(NAMES_ATTRIBUTE);
                }
                fieldNames.addAll(Arrays.asList(UtilityFunctions.getTokens(fieldNamesList, ",", true, true)));
            }
            // Glob all field names present in all fields metadata with list
            // from configuration context configuration, using default glob
            // rules.
            ArrayList<String> selectedFields = UtilityFunctions.selectStringsByTemplates(allFieldNames,
                fieldNames.toArray(new String[fieldNames.size()]), true, false);
            // A repeated context name overwrites the earlier entry in the map.
            contextNameToFieldNamesMap.put(contextName, selectedFields);
        }
        // Reached when defaultContextName is absent or matches no context; Example: contexts "A"
        // and "B" with defaultContextName "C" throw here.
        if (defaultContextName == null)
        {
            GlobalSystem.getLogFacility().error()
                .write(getName(), "Default context '" + defaultContext + "' is not defined.");
            throw RDConfigurationException.createNameNotSpecifiedException("defaultContextName");
        }

    }

    /**
     * replayMode is read from the root element; the remaining replay and logging settings come
     * from the ReplayConfiguration child when present and from the root otherwise. Each attribute
     * falls back to the field's initial value.
     */
    private void loadReplayConfiguration(XMLData data)
    {
        replayMode = data.getAttributeBooleanValue("replayMode", replayMode);
        XMLData replayData = data.getDocumentPart("ReplayConfiguration", false);
        if (replayData == null)
        {
            // Lets older configurations keep replay attributes directly on the root element.
            replayData = data;
        }
        logRecords = replayData.getAttributeBooleanValue("logRecords", logRecords);
        accelerationRatio = replayData.getAttributeDoubleValue("accelerationRatio", accelerationRatio);
        playbackInterval = replayData.getAttributeLongValue("playbackInterval", playbackInterval);
        minSleepInterval = replayData.getAttributeLongValue("minAllowedSleepInterval", minSleepInterval);
        // This fallback pattern is used when timestampFormat is absent.
        timestampFormat = replayData.getAttributeStringValue("timestampFormat",
            "yyyy/MM/dd HH:mm:ss:SSS zzz");
        incrementalReplay = replayData.getAttributeBooleanValue("incrementalReplay", incrementalReplay);
        recordsLogFileName = replayData.getAttributeStringValue("recordsLogFileName", recordsLogFileName);
        // A blank file name is normalised to null, the same as an absent one.
        if (recordsLogFileName != null && recordsLogFileName.trim().isEmpty())
        {
            recordsLogFileName = null;
        }
        String headerValue = replayData.getAttributeStringValue("headerLogFields", null);
        if (headerValue != null && !headerValue.trim().isEmpty())
        {
            headerLogFields = UtilityFunctions.getTokens(headerValue, ",", true, true);
        }
        fieldsToLog = readTokenSet(replayData, "fieldsToLog");
        recordsToLog = readTokenSet(replayData, "recordsToLog");
        recordsToReplay = readTokenSet(replayData, "recordsToReplay");
    }

    /**
     * Returns null when the attribute is absent or has no tokens; otherwise an insertion-ordered
     * set. Example: "A,B,A" yields the set A, B.
     */
    private Set<String> readTokenSet(XMLData data, String attributeName)
    {
        Set<String> tokenSet = null;
        String attributeValue = data.getAttributeStringValue(attributeName, null);
        if (attributeValue != null)
        {
            String[] tokens = UtilityFunctions.getTokens(attributeValue, ",", true, true);
            if (tokens.length > 0)
            {
                tokenSet = new LinkedHashSet<String>();
                tokenSet.addAll(Arrays.asList(tokens));
            }
        }
        return tokenSet;
    }

    /**
     * Loads the named class and checks that it is a subtype of superType without instantiating it;
     * returns null when the attribute is absent. Any failure is wrapped with the description so
     * the message names the role of the class.
     */
    private <T> Class<? extends T> resolveClassAttribute(String description, XMLData data,
        String attributeName, Class<T> superType) throws RDConfigurationException
    {
        String className = data.getAttributeStringValue(attributeName, null);
        Class<? extends T> result = null;
        if (className != null)
        {
            try
            {
                result = Class.forName(className).asSubclass(superType);
            }
            catch (Exception ex)
            {
                throw RDConfigurationException.createInstantiationException(description, ex);
            }
        }
        return result;
    }

    /**
     * Returns valid JMS data.
     * 
     * @return XMLData instance for JMSSystem element.
     */
    public XMLData getJMSData()
    {
        return jmsSystemData;
    }

    /**
     * Gets flag value for record coalescing.
     * 
     * @return Flag value indicating that updates should be coalesced.
     */
    public boolean isCoalesceRecords()
    {
        return coalesceRecords;
    }

    public Integer getCoalesceStartThreshold()
    {
        // Null unless coalescing is enabled and the threshold attribute is defined.
        return coalesceStartThreshold;
    }

    public long getCoalesceUpdateDelay()
    {
        return coalesceUpdateDelay;
    }

    public boolean isInstallInwardAdapters()
    {
        return installInwardAdapters;
    }

    public IInwardAdapterListConfigProvider getInwardAdapterListConfigProvider()
    {
        // Null when the configuration has no InwardAdapterList part.
        return inwardAdapterListConfigProvider;
    }

    public String getProvidersResource()
    {
        return providersResource;
    }

    public IFieldsMetaData getFieldsMetaData()
    {
        return fieldsMetaData;
    }

    public String getDefaultContextName()
    {
        return defaultContextName;
    }

    public Map<String, List<String>> getContextNameToFieldNamesMap()
    {
        // Returns the internal map itself, not a copy.
        return contextNameToFieldNamesMap;
    }

    public String getName()
    {
        return name;
    }

    public String getServerName()
    {
        return serverName;
    }

    public IRDContextAssigner getContextAssigner()
    {
        return contextAssigner;
    }

    /**
     * Gets custom record cleaner that should be used by this facility. May be
     * <code>null</code> to use default cleaner.
     * 
     * @return configured class for custom record cleaner.
     */
    public Class<IRDRecordCleaner> getCustomRecordCleanerClass()
    {
        return customRecordCleanerClass;
    }

    public String getFacilityImplementationClass()
    {
        return facilityImplementationClass;
    }

    public String getFacilityNonUpdatingFields()
    {
        return facilityNonUpdatingFields;
    }

    public String getFacilityUpdatingFields()
    {
        return facilityUpdatingFields;
    }

    public String getProxyImplementationClass()
    {
        return proxyImplementationClass;
    }

    /**
     * Returns a set of adjacent record facilities which are implemented as
     * outward adapters. Returned data can be used to create proxy record
     * facilities.
     * 
     * @return an array of contained outward adapters as RD service providers.
     * 
     */
    public RDAdjacentRecordFacilityConfigProvider[] getAdjacentRecordFacilityConfigProviders()
    {
        // Null when no AdjacentRecordFacility element was configured; otherwise holds only the
        // providers actually created.
        return adjacentRecordFacilityConfigProviders;
    }

    /**
     * Flag indicating if record updates should be completely propagated.
     * 
     * @return Flag value used to determine whether an update record to subscribed clients should contain all
     *         fields or a Field Delta (only the changed Fields) should be sent instead.
     * 
     */
    public boolean propagateWholeRecord()
    {
        return propagateWholeRecord;
    }

    /**
     * Gets monitor log interval.
     * 
     * @return Interval used to publish record facility statistics.
     */
    public int monitorInterval()
    {
        // -1 when the attribute is not configured.
        return monitorInterval;
    }

    /**
     * Gets flag value for detailed monitoring.
     * 
     * @return Flag value indicating if details should be included in record facility statistics.
     * 
     */
    public boolean monitorDetailed()
    {
        return monitorDetailed;
    }

    /**
     * Flag indicating if session created by the facility has own dispatch
     * thread.
     * 
     * @return Flag indicating if JMS session should be created without own
     *         dispatch thread.
     */
    public boolean createSessionWithoutDispatchThread()
    {
        return createSessionWithoutDispatchThread;
    }

    public boolean serializeOnSocketSenderThread()
    {
        return serializeOnSocketSenderThread;
    }

    /**
     * Indicates whether facility logs records to a file
     * 
     * @return logRecords flag.
     * 
     */
    public boolean logRecords()
    {
        return logRecords;
    }

    /**
     * Indicates name of the file used for logging record updates.
     * 
     * @return name of the log file.
     * 
     */
    public String getRecordsLogFileName()
    {
        return recordsLogFileName;
    }

    /**
     * Indicates whether replay mode is used.
     * 
     * @return replayMode flag.
     * 
     */
    public boolean isReplayMode()
    {
        return replayMode;
    }

    /**
     * Indicates whether incremental or fixed interval mode is used in replay
     * mode.
     * 
     * @return incrementalReplay flag.
     * 
     */
    public boolean incrementalReplayMode()
    {
        return incrementalReplay;
    }

    /**
     * Gets acceleration ratio.
     * 
     * @return ratio by which playback intervals will be multiplied.
     */
    public double getAccelerationRatio()
    {
        return accelerationRatio;
    }

    /**
     * Gets playback interval.
     * 
     * @return configured playback interval.
     */
    public long getPlaybackInterval()
    {
        return playbackInterval;
    }

    /**
     * 
     * Gets minimum sleeping interval in incremental replay mode.
     * 
     * @return Minimum sleep interval in incremental replay mode.
     * 
     */
    public long getMinSleepInterval()
    {
        return minSleepInterval;
    }

    /**
     * Returns set of field names which should be logged or <code>null</code> if all fields should be logged.
     * 
     * @return set of field names which should be logged or <code>null</code> if all fields should be logged.
     */
    public Set<String> getFieldsToLog()
    {
        return fieldsToLog;
    }

    /**
     * Returns set of record names for which updates should be logged or <code>null</code> if all records names
     * should be logged.
     * 
     * @return set of record names for which updates should be logged or <code>null</code> if all records names
     *         should be logged.
     */
    public Set<String> getRecordsToLog()
    {
        return recordsToLog;
    }

    /**
     * Returns set of record names for which updates should published to clients in replay mode or
     * <code>null</code> if all records names should be included.
     * 
     * @return set of record names for which updates should published to clients in replay mode or
     *         <code>null</code> if all records names should be included.
     */
    public Set<String> getRecordsToReplay()
    {
        return recordsToReplay;
    }

    /**
     * Gets array of log field names for which their values should be written in log file.
     * 
     * @return An array of log header field names.
     * 
     */
    public String[] getHeaderLogFields()
    {
        // Null when headerLogFields is absent or blank.
        return headerLogFields;
    }

    /**
     * Returns a Java Date/Time format string for displaying log file's interval header.
     * 
     * @return Java Date/Time format string.
     */
    public String getTimestampFormat()
    {
        return timestampFormat;
    }

    public long getSubscriptionCleanupInterval()
    {
        // 300 when not configured or negative.
        return subscriptionCleanupInterval;
    }

    public int getMaxNamesCount()
    {
        // Integer.MAX_VALUE when not configured or negative.
        return maxNamesCount;
    }

    public String getCacheResourceFile()
    {
        return cacheResourceFile;
    }

    public boolean getAutoPopulateParentRecord()
    {
        return autoPopulateParentRecords;
    }

    public boolean isSentChildRecords()
    {
        return sendChildRecords;
    }

    public boolean checkNameAccessibility()
    {
        return checkNameAccessibility;
    }

    public String getProviderAssignerConfig()
    {
        // Null when there is no provider list, when it cannot be loaded or when the attribute is
        // missing.
        return providerAssignerConfig;
    }

    public boolean resubscribeOnReconnect()
    {
        return resubscribeOnReconnect;
    }

    public String getTopicNameSuffix()
    {
        return topicNameSuffix;
    }

    public Class<? extends IRDRecord> getRecordImplementationClass()
    {
        return recordImplementationClass;
    }

    /**
     * Narrows the configured record class; asSubclass throws ClassCastException when it is not a
     * subtype of superType.
     */
    public <T extends IRDRecord> Class<? extends T> getRecordImplementationClass(Class<T> superType)
    {
        return (recordImplementationClass).asSubclass(superType);
    }

    /**
     * Indicates whethere records need to be copied before sending to subscribers.
     * 
     * @return a copy-before-sending flag.
     */
    protected boolean isCopyRecordBeforeSending()
    {
        return copyRecordBeforeSending;
    }

    /**
     * Flag is set when all JMS message listeners are activated from a single
     * dispatcher thread.
     * 
     * @return The singleThreadDispatching value.
     * 
     */
    public boolean isSingleThreadDispatching()
    {
        return singleThreadDispatching;
    }
    
    public boolean isEnableEntitlementChecks()
    {
        return enableEntitlementChecks;
    }

    public long getSubscriptionPreservationTimeout()
    {
        // -1 when not configured, otherwise a value in milliseconds of at least 5000.
        return subscriptionPreservationTimeout;
    }

    public boolean getPreserveClearFlags()
    {
        return preserveClearFlags;
    }

    Class<? extends IRDRecordCensor> getRecordCensorClass()
    {
        // Null when no record censor class is configured.
        return recordCensorClass;
    }

    /**
     * Returns mapping used to replace local symbols with compliant ones.
     * 
     * @return A map with symbol replacements
     */
    public Map<String, String> getReplacementMap()
    {
        // The map is unmodifiable and contains a "*" key in every case.
        return replacementMap;
    }

    public Class<? extends IRDNonEntitledNamesHandler> getNonEntitledNamesHandlerClass()
    {
        // Null when no handler class is configured.
        return nonEntitledNamesHandlerClass;
    }

    public String getNonEntitledNamesHandlerConfig()
    {
        return nonEntitledNamesHandlerConfig;
    }

    /**
     * Returns the filter used for subscriptions.
     * 
     * @return subscription filter.
     */
    @Nonnull
    public IRDSubscriptionFilter getSubscriptionFilter()
    {
        return subscriptionFilter;
    }

    public String getPropertiesList()
    {
        return propertiesList;
    }

    /**
     * Starts from the root name attribute but lets the ProcessList entry for the running process
     * override it with its recordFacilityName. Example: process "P1" whose entry lacks
     * recordFacilityName yields null and throws even if the root has a name. Only the first
     * matching entry counts because of the break.
     */
    protected String getRDFName(XMLData data) throws RDConfigurationException
    {
        String rdfName = data.getAttributeStringValue("name", null);
        XMLData processListData = data.getDocumentPart("ProcessList");
        if (processListData != null)
        {
            ISizedIterator childElements = processListData.getChildElements();
            while (childElements.hasNext())
            {
                XMLData processData = (XMLData)childElements.next();
                String processName = processData.getAttributeStringValue("name");
                if (GlobalSystem.getProcessName().equals(processName))
                {
                    rdfName = processData.getAttributeStringValue("recordFacilityName", null);
                    break;
                }
            }
        }
        if (rdfName == null)
        {
            throw RDConfigurationException.createNameNotSpecifiedException();
        }
        return rdfName;
    }

    protected String getFacilityName(XMLData data) throws RDConfigurationException
    {
        return data.getAttributeStringValue("recordFacilityName", null);
    }

    /**
     * Defaults to the root serverName or "Primary"; the ProcessList entry for the running process
     * overrides it with its own serverName or, without one, its process name. Example: entry "P1"
     * with no serverName gives server "P1".
     */
    protected String getRDFServerName(XMLData data)
    {
        // Assuming default server name is Primary.
        String serverName = data.getAttributeStringValue(SERVER_NAME_ATTRIBUTE, "Primary");
        XMLData processListData = data.getDocumentPart("ProcessList");
        if (processListData != null)
        {
            ISizedIterator childElements = processListData.getChildElements();
            while (childElements.hasNext())
            {
                XMLData processData = (XMLData)childElements.next();
                String processName = processData.getAttributeStringValue("name");
                if (GlobalSystem.getProcessName().equals(processName))
                {
                    String processServerName = processData.getAttributeStringValue(SERVER_NAME_ATTRIBUTE, null);
                    serverName = (processServerName == null) ? processName : processServerName;
                    break;
                }
            }
        }
        return serverName;
    }

    /**
     * Creates a map which maps facility names on their process names.
     * 
     * @param data
     *            Configuration data for all processes.
     * 
     * @return A map containing a list of process names per each facility.
     */
    protected Map<String, ArrayList<String>> createProcessNameMap(XMLData data)
    {
        ProcessNameMap processNameMap = new ProcessNameMap();

        ISizedIterator childElements = data.getChildElements();
        while (childElements.hasNext())
        {
            XMLData processElement = (XMLData)childElements.next();
            // The child element's tag name, not an attribute, serves as the process name.
            String elementName = processElement.getName();
            {
                ISizedIterator facilityDatas = processElement
                    .getDocumentPartsByTagNameWithIncludes("RecordFacility");
                while (facilityDatas.hasNext())
                {
                    XMLData facilityData = (XMLData)facilityDatas.next();
                    /*
                     * Only facilities with inward adapters are registered.
                     */
                    if (facilityData.getDocumentPart("InwardAdapterList") != null)
                    {
                        String facilityName = facilityData.getAttributeStringValue("name", null);
                        if (facilityName != null)
                        {
                            processNameMap.registerProcessName(facilityName, elementName);
                        }
                        XMLData processListData = facilityData.getDocumentPart("ProcessList");
                        if (processListData != null)
                        {
                            ISizedIterator childElements1 = processListData.getChildElements();
                            while (childElements1.hasNext())
                            {
                                XMLData processData = (XMLData)childElements1.next();
                                String processName = processData.getAttributeStringValue("name");
                                processNameMap.registerProcessName(
                                    processData.getAttributeStringValue("recordFacilityName"), processName);
                            }
                        }
                    }
                }
            }
        }
        return processNameMap;
    }

    /**
     * Builds an unmodifiable symbol replacement map from SymbolReplacementMap.xml beside the
     * providers resource, then ensures a "*" entry. The -Dsystem property
     * topicNameAsteriskReplacement wins over the file; otherwise the file entry is kept, and
     * "_ASTERISK_" is used when neither supplies one.
     */
    protected void createSymbolsReplacementMap(String providersPath)
    {
        HashMap<String, String> replacements = new HashMap<String, String>();
        if (providersPath != null)
        {
            // Prefers the platform separator and falls back to '/'; Example: "cfg/providers.xml"
            // gives "cfg/", and a path without separators gives an empty directory, so the file is
            // looked up by its bare name.
            int lastIndexOf = providersPath.lastIndexOf(File.separatorChar);
            if (lastIndexOf < 0)
            {
                lastIndexOf = providersPath.lastIndexOf("/");
            }
            String directory = providersPath.substring(0, lastIndexOf + 1);
            XMLData replacementListData = new XMLData(directory + SYMBOL_REPLACEMENT_MAP_FILE)
                .getDocumentPart(REPLACEMENT_LIST_ELEMENT, false);
            if (replacementListData != null)
            {
                ISizedIterator replacementDatas = replacementListData.getDocumentPartsByTagName(
                    REPLACEMENT_ELEMENT, false);
                while (replacementDatas != null && replacementDatas.hasNext())
                {
                    XMLData replacementData = (XMLData)replacementDatas.next();
                    String fromName = replacementData.getAttributeStringValue(FROM_ATTRIBUTE, null);
                    if (fromName != null)
                    {
                        // A Replacement without a to attribute maps its symbol to an empty string.
                        String toName = replacementData.getAttributeStringValue(TO_ATTRIBUTE, "");
                        boolean valid = true;
                        // The first forbidden symbol found rejects the entry and is logged; the
                        // rest of the list is not checked.
                        for (String forbiddenSymbol : RDRecordFacilityProxyBase.FORBIDDEN_ES_SYMBOLS)
                        {
                            if (toName.indexOf(forbiddenSymbol) >= 0)
                            {
                                valid = false;
                                GlobalSystem
                                    .getLogFacility()
                                    .error()
                                    .write(
                                        "Replacement string \"" + toName + "\"" + "contains forbidden symbol \""
                                            + forbiddenSymbol + "\". Ignoring replacement for \"" + fromName
                                            + "\".");
                                break;
                            }
                        }
                        if (valid)
                        {
                            // A repeated from value overwrites the earlier replacement.
                            replacements.put(fromName, toName);
                        }
                    }
                }
            }
        }
        String asteriskReplacement = System.getProperty("topicNameAsteriskReplacement", null);
        // The default is added only when neither the system property nor the file provides a "*"
        // entry.
        if (asteriskReplacement == null && !replacements.containsKey("*"))
        {
            asteriskReplacement = "_ASTERISK_";
        }
        if (asteriskReplacement != null)
        {
            replacements.put("*", asteriskReplacement);
        }
        replacementMap = Collections.unmodifiableMap(replacements);

    }

    /**
     * Maps record facility names to process names hosting the facilities. In
     * case multiple processes host the same facility their names are stored in
     * a list.
     * 
     */
    static protected class ProcessNameMap extends HashMap<String, ArrayList<String>>
    {

        private static final long serialVersionUID = 1L;

        /**
         * Creates the facility's list on first use and appends; the same process name may be added
         * more than once, and a null facility name becomes an ordinary key.
         */
        void registerProcessName(String facilityName, String processName)
        {
            ArrayList<String> processList = get(facilityName);
            if (processList == null)
            {
                processList = new ArrayList<String>();
                put(facilityName, processList);
            }
            processList.add(processName);
        }

    }
}
