/*
 * Static helpers for the record-data layer: diagnostic logging of records, polling until requested
 * records hold data, building record-facility proxies and record contexts from configuration,
 * reading symbol lists, splitting record names and topic handles, and resetting quote fields. At
 * class load, two provider-to-facility accessors are built: one from the bootstrap configuration
 * and one from every top-level element of the processes bootstrap configuration. Most public
 * lookups ask the bootstrap accessor first and fall back to the processes accessor when it returns
 * null. Each accessor parses RecordFacility elements, loads each provider list once per
 * providersResource, and then derives its lookup maps in rebuildIndexes. After construction no
 * method here writes to those maps again.
 */
package com.zalrizo.recorddata;

import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.directory.IDirectoryResource;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.recorddata.entitlement.RDEntitledRecordFacilityProxy;
import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.Pair;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.SystemUtilities;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * All members are static, and the provider indexes below are built in the static initializer, so
 * the first use of this class reads the bootstrap and processes configurations.
 */
public class RDUtilityFunctions {

    /**
     * getBaseName, addSuffix, getSuffix and the L2 helpers split on the first occurrence of this
     * separator, so "ABC.X.Y" has the base "ABC".
     */
    public static final String SYMBOL_SEPARATOR = ".";

    /**
     * isPriceValid treats any price whose absolute value is below this as zero: 5e-9 is rejected
     * and 1e-7 is accepted.
     */
    public static final double EPS = 1e-8;  // zero tick precision

    /**
     * Joins a process handle and a topic suffix. The split helpers cut at the last occurrence, so
     * "p::x::admin" yields the handle "p::x" and the suffix "admin".
     */
    public static final String TOPIC_SUFFIX_SEPARATOR = "::";

    /**
     * Event topic name prefix.
     */
    public static final String TOPIC_PREFIX_EVENT  = "event";

    /**
     * Event topic suffix for admin events.
     */
    public static final String TOPIC_NAME_ADMIN = "admin";

    /**
     * Event topic suffix for handshake events.
     */
    public static final String TOPIC_NAME_HANDSHAKE = "handshake";

    /**
     * Event topic suffix for replication events.
     */
    public static final String TOPIC_NAME_REPLICATION = "replication";

    /**
     * All helper topic suffixes.
     */
    public static final String[] ALL_HELPER_TOPIC_NAMES = {
        TOPIC_NAME_ADMIN,
        TOPIC_NAME_HANDSHAKE,
        TOPIC_NAME_REPLICATION
    };

    /**
     * Logs only when diagLevel is at least 1 and the record passes the symbol filter; a null
     * symbols array lets every record through. Without a record context, and at every level other
     * than 2, the record is printed with toString(diagLevel). Level 2 with a context prints only
     * the chosen field tags, or all tags when fieldNames is null. The record must not be null once
     * the level check passes.
     */
    static void printDiagnosticsMessage(
            String srcType, Object srcData, Object evtType, Object event,
            IRDRecord record, int diagLevel,
            String[] symbols, String[] fieldNames)
    {
        boolean errorDiag = diagLevel >= 1;
        if (!errorDiag) {
            return;
        }
        // The record name is only read when a filter is given, so a null filter skips the name
        // lookup entirely.
        boolean symbolImportant =
            symbols == null || UtilityFunctions.indexOfInTemplateArray(record.getName(), symbols) >= 0;
        if (!symbolImportant) {
            return;
        }
        IRDRecordContext ctx = record.getContext();
        if (ctx == null) {
            GlobalSystem.getLogFacility().debug().write(
                    srcType + " facility: " + srcData + evtType +
                    event + record.toString(diagLevel));
        }
        else if (diagLevel == 2) {
            // Names the context does not know are dropped, so a fieldNames list with no known
            // names prints a record with no fields.
            int[] fieldTags;
            if (fieldNames != null) {
                IntArrayList tags = new IntArrayList(fieldNames.length);
                for (String fieldName : fieldNames) {
                    int tag = ctx.getFieldTag(fieldName);
                    // Integer.MIN_VALUE is treated here as the context's answer for an unknown
                    // field name.
                    if (tag != Integer.MIN_VALUE) {
                        tags.add(tag);
                    }
                }
                fieldTags = tags.toArray();
            }
            else {
                fieldTags = ctx.getFieldTags();
            }
            GlobalSystem.getLogFacility().debug().write(
                    srcType + " facility: " + srcData + evtType +
                    event + record.toString(fieldTags));
        }
        else {
            GlobalSystem.getLogFacility().debug().write(
                    srcType + " facility: " + srcData + evtType +
                    event + record.toString(diagLevel));
        }
    }

    /**
     * Thresholds in milliseconds that getPollInterval uses to split a wait into roughly one,
     * three, six or ten polls.
     */
    private static final long LOW_WAIT_LIMIT = 150;
    private static final long MID_WAIT_LIMIT = 400;
    private static final long HIGH_WAIT_LIMIT = 700;

    /**
     * Integer division gives the step: 100 stays 100 (one poll), 150 gives 50, 300 gives 100, 600
     * gives 100 and 1000 gives 100. Values at or above a limit fall into the next bracket, so 150
     * is split three ways.
     */
    private static long getPollInterval(long waitInterval) {
        if (waitInterval < LOW_WAIT_LIMIT) {
            return waitInterval;        // just wait the same our time
        }
        else if (waitInterval < MID_WAIT_LIMIT) {
            return waitInterval / 3;    // wait three times
        }
        else if (waitInterval < HIGH_WAIT_LIMIT) {
            return waitInterval / 6;    // wait six times
        }
        else {
            return waitInterval / 10;    // wait ten times
        }
    }

    /**
     * A slot counts as not yet filled when it is null or its timestamp is below 1. An empty array
     * returns false, so getRecords returns it at once.
     */
    private static boolean hasInvalidRecords(IRDRecord[] records) {
        for (IRDRecord record : records) {
            if (record == null || record.getTimestamp() < 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first fetch when waitTimeout is below 1 or every record already holds data.
     * Otherwise it starts listening and polls until all records are filled or the deadline passes;
     * the last fetch is returned even if it still holds empty slots. For a 500 ms timeout the poll
     * step is 500 / 6 = 83 ms, so about six fetches happen.
     */
    public static IRDRecord[] getRecords(
            RDRecordFacility recordFacility,
            String[] symbols, long waitTimeout)
    {
        IRDRecord[] records = recordFacility.getRecords(symbols);
        if (waitTimeout < 1 || !hasInvalidRecords(records)) {
            return records;
        }

        // Lets start listening, some records are in empty state
        try {
            // The records this call returns are not used; the loop below fetches them again after
            // each sleep. A failure is only logged, and polling still runs until the deadline.
            recordFacility.getRecordsAndStartListening(symbols);
        }
        catch (RDException ex) {
            String msg = recordFacility.getName() + ": Failed to start listening " + Arrays.toString(symbols);
            GlobalSystem.getLogFacility().error().write(msg, ex);
        }

        // The deadline is fixed before the first sleep, so time spent in the listening call counts
        // toward the timeout.
        final long deadline = System.currentTimeMillis() + waitTimeout;
        final long pollInterval = getPollInterval(waitTimeout);

        // Now wait for the records to come
        while (true) {
            try {
                Thread.sleep(pollInterval);
            }
            catch (InterruptedException ex) {
            }
            // The deadline is checked after the sleep. When time runs out, the records are fetched
            // once more and returned, even if some are still invalid.
            long timeLeft = deadline - System.currentTimeMillis();
            if (timeLeft < 1) {
                return recordFacility.getRecords(symbols);
            }

            // Each pass makes a fresh call to getRecords(symbols), so records that arrived during
            // the sleep are seen.
            records = recordFacility.getRecords(symbols);

            if (!hasInvalidRecords(records)) {
                return records;
            }
        }
    }

    /**
     * Lookup tables between record facilities, facility groups and providers, built from one
     * configuration tree. In every Pair, the first value is the provider name and the second is
     * its display alias, as loadProviderList creates them. The maps are filled by initialize,
     * derived by rebuildIndexes, and then mostly wrapped read-only by the constructor.
     */
    private static class ProviderToFacilityRelationsInfoAccessor {
        /**
         * Facility name to the union of provider pairs from every providersResource registered for
         * it through InwardAdapterList or ProcessList. Only facilities that belong to some group
         * get an entry.
         */
        private Map<String, Set<Pair<String, String>>> facilityProviders;
        /**
         * Facility name to the provider pairs of the single providersResource of a facility
         * declared without InwardAdapterList.
         */
        private Map<String, Set<Pair<String, String>>> facilityProviderSets;
        /**
         * Same keys as facilityProviderSets, holding the aliases in the order of the provider
         * list, duplicates included.
         */
        private Map<String, String[]> providerAliasesByFacility;

        /**
         * Group name to the union of facilityProviders of all its member facilities.
         */
        private Map<String, Set<Pair<String, String>>> groupProviders;
        /**
         * Group name to the distinct aliases found in groupProviders for that group.
         */
        private Map<String, String[]> groupProviderAliases;

        /**
         * Group name to the names given by its AdjacentRecordFacility children. Only
         * RecordFacility elements with at least one such child become keys.
         */
        private Map<String, Set<String>> groupFacilities = new HashMap<String, Set<String>>();

        /**
         * Alias to every provider name that uses it, collected across all provider lists this
         * accessor loaded.
         */
        private Map<String, Set<String>> providerNamesByAlias;

        /**
         * Facility name to the providersResource references registered for it by inward-adapter
         * elements and their ProcessList entries.
         */
        private Map<String, Set<String>> facilityProviderAliases = new HashMap<String, Set<String>>();
        /**
         * Facility name to its own providersResource, for facilities without InwardAdapterList. A
         * later element with the same name replaces the earlier value.
         */
        private Map<String, String> facilityProvidersResource = new HashMap<String, String>();

        /**
         * Cache of parsed provider lists keyed by resource reference, so each resource is loaded
         * once per accessor.
         */
        private Map<String, List<Pair<String, String>>> providersByResource =
                new HashMap<String, List<Pair<String, String>>>();

        private Set<Pair<String, String>> getFacilityProviders(String facilityName) {
            return facilityProviders.get(facilityName);
        }

        private Set<Pair<String, String>> getFacilityProviderSets(String facilityName) {
            return facilityProviderSets.get(facilityName);
        }

        /**
         * Returns the keys of groupFacilities, that is, the names of RecordFacility elements that
         * listed adjacent facilities.
         */
        private String[] getFacilityGroupNames2() {
            return groupFacilities.keySet().toArray(new String[groupFacilities.size()]);
        }

        /**
         * Adds each facilityProviders key whose provider set holds the alias, at most once per
         * key. The list is not cleared first, so callers can gather results from both accessors
         * into one list.
         */
        private void collectGroupsForProviderAlias(String providerAlias, List<String> groups) {
            for (Map.Entry<String, Set<Pair<String, String>>> entry : facilityProviders.entrySet()) {
                String group = entry.getKey();
                for (Pair<String, String> pair : entry.getValue()) {
                    if (UtilityFunctions.eq(providerAlias, pair.getSecond())) {
                        groups.add(group);
                        break;
                    }
                }
            }
        }

        /**
         * Merges the member facilities of every group into result, so a facility listed in several
         * groups appears once in a set.
         */
        private void collectAllFacilityNames(Set<String> result) {
            for (Set<String> goupFacilities : groupFacilities.values()) {
                result.addAll(goupFacilities);
            }
        }

        private boolean hasProviderAliases(String facilityName) {
            return providerAliasesByFacility.containsKey(facilityName);
        }

        private String[] getProviderAliases(String facilityName) {
            return providerAliasesByFacility.get(facilityName);
        }

        /**
         * Returns the alias of the first pair whose name matches, or null when the facility or the
         * name is unknown. If one name appears with several aliases, the set's iteration order
         * decides which alias is returned.
         */
        private String getProviderAliasForFacility(String facilityName, String providerName) {
            String result = null;
            Set<Pair<String, String>> pairs = facilityProviderSets.get(facilityName);
            if (pairs != null) {
                for (Pair<String, String> value : pairs) {
                    if (value.getFirst().equals(providerName)) {
                        result = value.getSecond();
                        break;
                    }
                }
            }
            return result;
        }

        /**
         * Same scan as getProviderAliasForFacility, but over the group-wide union in
         * groupProviders.
         */
        private String getProviderAliasForGroup(String facilityName, String providerName) {
            String result = null;
            Set<Pair<String, String>> pairs = groupProviders.get(facilityName);
            if (pairs != null) {
                for (Pair<String, String> value : pairs) {
                    if (value.getFirst().equals(providerName)) {
                        result = value.getSecond();
                        break;
                    }
                }
            }
            return result;
        }

        /**
         * Expects facilityName to be a key of groupProviders. It scans the whole set without
         * stopping and keeps the last matching name in iteration order.
         */
        private String getProviderNameForAlias(String facilityName, String providerAlias) {
            String providerName = null;
            Set<Pair<String, String>> providerNames = groupProviders.get(facilityName);
            for (Pair<String, String> providerData : providerNames) {
                if (providerData.getSecond().equals(providerAlias)) {
                    providerName = providerData.getFirst();
                }
            }
            return providerName;
        }

        private String[] getGroupProviderAliases(String facilityName) {
            return groupProviderAliases.get(facilityName);
        }

        private Set<Pair<String, String>> getProvidersForFacility(String facilityName) {
            return facilityProviderSets.get(facilityName);
        }

        private Set<Pair<String, String>> getProvidersForGroup(String facilityName) {
            return groupProviders.get(facilityName);
        }

        /**
         * Returns the first key, in HashMap order, whose alias array contains the alias. When
         * several facilities share an alias, any one of them may be returned.
         */
        private String findFacilityForProviderAlias(String providerAlias) {
            String result = null;
            for (Map.Entry<String, String[]> entry : providerAliasesByFacility.entrySet()) {
                String[] providerAliases = entry.getValue();
                if (UtilityFunctions.indexOfInArray(providerAlias, providerAliases) != -1) {
                    result = entry.getKey();
                    break;
                }
            }
            return result;
        }

        /**
         * Same as findFacilityForProviderAlias but over the group alias arrays, with the same
         * ordering caveat.
         */
        private String findGroupForProviderAlias(String providerAlias) {
            String result = null;
            for (Map.Entry<String, String[]> entry : groupProviderAliases.entrySet()) {
                String[] providerAliases = entry.getValue();
                if (UtilityFunctions.indexOfInArray(providerAlias, providerAliases) != -1) {
                    result = entry.getKey();
                    break;
                }
            }
            return result;
        }

        /**
         * Null facility names are ignored. One facility can collect several resources when it
         * appears in more than one element or process list.
         */
        private void addFacilityProviderAlias(String originalRecordFacilityName, String resourceRef) {
            if (originalRecordFacilityName != null) {
                Set<String> aliases = facilityProviderAliases.get(originalRecordFacilityName);
                if (aliases == null) {
                    aliases = new HashSet<String>();
                    facilityProviderAliases.put(originalRecordFacilityName, aliases);
                }
                aliases.add(resourceRef);
            }
        }

        /**
         * Ignores null facility names. A repeated facility name overwrites the earlier resource.
         */
        private void addFacilityProvidersResource(String originalRecordFacilityName, String providersResource) {
            if (originalRecordFacilityName != null) {
                facilityProvidersResource.put(originalRecordFacilityName, providersResource);
            }
        }

        /**
         * Parses the XML at providersResource and turns each RecordFacilityProvider element into a
         * (name, alias) pair. The name defaults to implementationClass and the alias defaults to
         * the name, so an element with only implementationClass "a.B" gives ("a.B", "a.B"). As a
         * side effect it records every name under its alias in providerNamesByAlias. A null
         * resource and any loading or parsing error surface as BadConfigFileException.
         */
        private List<Pair<String, String>> loadProviderList(String providersResource) throws BadConfigFileException {
            if (providersResource == null) {
                throw new BadConfigFileException("'providersResource' attribute must be set.");
            }
            XMLData providers = null;
            try {
                providers = XMLData.valueOfUrlWithException(providersResource);
            }
            catch (ResourceLoaderException ex) {
                throw new BadConfigFileException(ex);
            }
            catch (XMLBadDataException ex) {
                throw new BadConfigFileException(ex);
            }
            Iterator<XMLData> iter = providers.getDocumentPartsByTagName("RecordFacilityProvider");
            List<Pair<String, String>> providerNames = new ArrayList<Pair<String, String>>();
            while (iter.hasNext()) {
                XMLData provider = iter.next();
                String implClass = provider.getAttributeStringValue("implementationClass");
                String name = provider.getAttributeStringValue("name", implClass);
                String alias = provider.getAttributeStringValue("displayAlias", name);
                providerNames.add(new Pair<String, String>(name, alias));
                Set<String> names = providerNamesByAlias.get(alias);
                if (names == null) {
                    names = new HashSet<String>();
                    providerNamesByAlias.put(alias, names);
                }
                names.add(name);
            }
            return providerNames;
        }

        /**
         * Must run after every initialize call, because it reads the finished raw maps. The first
         * pass builds per-facility and per-group provider sets from groupFacilities. The second
         * pass builds the tables for facilities that declared their own providersResource. Every
         * resource looked up here is present in providersByResource, because initialize caches a
         * list before registering its resource.
         */
        private void rebuildIndexes() {
            groupProviders = new HashMap<String, Set<Pair<String, String>>>();
            facilityProviders = new HashMap<String, Set<Pair<String, String>>>();

            groupProviderAliases = new HashMap<String, String[]>();

            for (Map.Entry<String, Set<String>> entry : groupFacilities.entrySet()) {
                String groupName = entry.getKey();
                Set<String> facilityNames = entry.getValue();
                Set<Pair<String, String>> providers = new HashSet<Pair<String, String>>();
                for (String facility : facilityNames) {
                    // A facility that belongs to several groups has its provider set computed once
                    // and then reused from facilityProviders.
                    Set<Pair<String, String>> set = facilityProviders.get(facility);
                    if (set == null) {
                        Set<String> facilityAliases;
                        facilityAliases = facilityProviderAliases.get(facility);
                        // A member facility with no registered inward-adapter resources adds
                        // nothing to the group, but the group still gets an entry, possibly an
                        // empty set.
                        if (facilityAliases != null) {
                            set = new HashSet<Pair<String, String>>();
                            for (String providerAlias : facilityAliases) {
                                set.addAll(providersByResource.get(providerAlias));
                            }
                            facilityProviders.put(facility, set);
                        }
                    }
                    if (set != null) {
                        providers.addAll(set);
                    }
                }
                groupProviders.put(groupName, providers);
                Set<String> aliases = new HashSet<String>();
                for (Pair<String, String> value : providers) {
                    aliases.add(value.getSecond());
                }
                String[] aliasesArray = aliases.toArray(new String[aliases.size()]);
                groupProviderAliases.put(groupName, aliasesArray);
            }

            facilityProviderSets = new HashMap<String, Set<Pair<String, String>>>();
            providerAliasesByFacility = new HashMap<String, String[]>();
            for (Map.Entry<String, String> entry : facilityProvidersResource.entrySet()) {
                String providerAlias = entry.getValue();
                Set<String> aliases = facilityProviderAliases.get(entry.getKey());
                if (aliases != null) {
                    String[] aliasesList = aliases.toArray(new String[aliases.size()]);
                    // Skips a facility whose own providersResource is also its single
                    // inward-adapter resource, because facilityProviders already covers it. For
                    // example, facility F with resource R in both roles gets no entry in these two
                    // maps.
                    if (aliasesList.length == 1 && aliasesList[0].equals(providerAlias)) {
                        continue;
                    }
                }
                List<Pair<String, String>> pairs = providersByResource.get(providerAlias);
                // Keeps list order and duplicates, unlike the de-duplicated group alias arrays.
                String[] providerAliases = new String[pairs.size()];
                int i = 0;
                for (Pair<String, String> value : pairs) {
                    providerAliases[i] = value.getSecond();
                    i++;
                }
                providerAliasesByFacility.put(entry.getKey(), providerAliases);
                facilityProviderSets.put(entry.getKey(), new HashSet<Pair<String, String>>(pairs));
            }
        }

        /**
         * Walks every RecordFacility element, including those from included documents, and fills
         * the raw maps without building derived indexes. A facility with InwardAdapterList, or a
         * facility with implementationClass in the bootstrap document itself, has its provider
         * list loaded and registered. Any other facility with AdjacentRecordFacility children is
         * recorded as a group. Configuration errors are logged at debug level, and the loop
         * continues with the next element.
         */
        void initialize(XMLData connectionConfig) {
            ISizedIterator<XMLData> iter = connectionConfig.getDocumentPartsByTagNameWithIncludes("RecordFacility");
            while (iter.hasNext()) {
                XMLData terminal = iter.next();
                String originalRecordFacilityName = terminal.getAttributeStringValue("name", null);
                XMLData inwardAdapters = terminal.getDocumentPart(new XMLDataPathElement("InwardAdapterList"));
                // True when there is no InwardAdapterList, in which case the resource is
                // registered as the facility's own list rather than as an inward-adapter resource.
                boolean addProvidersAsAliases = inwardAdapters == null;
                // Because && binds tighter than ||, this reads as: InwardAdapterList present, or
                // (implementationClass set and this document is the bootstrap configuration).
                if (inwardAdapters != null
                        || terminal.getAttributeStringValue("implementationClass", null) != null
                        && GlobalSystem.getBootstrapConfigData().equalsDocument(connectionConfig)) {
                    try {
                        String providersResource = terminal.getAttributeStringValue("providersResource", null);
                        // A null resource is not found, so loadProviderList throws; the error is
                        // logged below and the element registers nothing.
                        if (providersByResource.get(providersResource) == null) {
                            providersByResource.put(providersResource, loadProviderList(providersResource));
                        }
                        if (addProvidersAsAliases) {
                            addFacilityProvidersResource(originalRecordFacilityName, providersResource);
                        } else {
                            String recordFacilityName = originalRecordFacilityName;
                            addFacilityProviderAlias(recordFacilityName, providersResource);
                            XMLData processList = terminal.getDocumentPart("ProcessList");
                            if (processList != null) {
                                ISizedIterator<XMLData> sourceIter = processList.getChildElements();
                                while (sourceIter.hasNext()) {
                                    XMLData process = sourceIter.next();
                                    // The variable is overwritten for each process, so after the
                                    // loop it holds the last process's name, or the element's own
                                    // name when the list is empty.
                                    recordFacilityName = process.getAttributeStringValue("recordFacilityName", null);
                                    addFacilityProviderAlias(recordFacilityName, providersResource);
                                }
                            }
                            // Only that final value is checked. If the last ProcessList child
                            // lacks recordFacilityName, the exception is raised after the earlier
                            // names were registered, and those registrations remain.
                            if (recordFacilityName == null) {
                                throw new BadConfigFileException("facility name cannot be undefined");
                            }
                        }
                    } catch (BadConfigFileException ex) {
                        GlobalSystem.getLogFacility().debug().write(ex.getMessage());
                    }
                } else {
                    ISizedIterator<XMLData> sourceIter = terminal.getDocumentPartsByTagName("AdjacentRecordFacility");
                    // Elements with no AdjacentRecordFacility children and no provider-bearing
                    // attributes are ignored.
                    if (sourceIter.size() != 0) {
                        // The group key is the element's own name attribute, and the adjacent
                        // names become its members.
                        Set<String> groups = getOrCreateFacilityGroup(originalRecordFacilityName);
                        while (sourceIter.hasNext()) {
                            XMLData source = sourceIter.next();
                            String adjacentFacilityGroupName = source.getAttributeStringValue("name", null);
                            if (adjacentFacilityGroupName == null) {
                                String msg = "facility name cannot be undefined for " + originalRecordFacilityName +
                                        " facility group name:" + source;
                                GlobalSystem.getLogFacility().error().write(msg);
                            }
                            else {
                                groups.add(adjacentFacilityGroupName);
                            }
                        }
                    }
                }
            }
        }

        /**
         * The bootstrap accessor reads only the bootstrap configuration. The other reads each
         * child of the processes bootstrap configuration in turn, and all of them share the same
         * maps. providerNamesByAlias is created here, not as a field initializer, and it must
         * exist before initialize runs because loadProviderList writes to it. The indexes are
         * rebuilt once after all inputs are read, and then the maps are wrapped read-only.
         */
        private ProviderToFacilityRelationsInfoAccessor(boolean isBootstrap) {
            providerNamesByAlias = new HashMap<String, Set<String>>();
            if (isBootstrap) {
                initialize(GlobalSystem.getBootstrapConfigData());
            } else {
                ISizedIterator<XMLData> topLevelProcesses = GlobalSystem.getProcessesBootstrapConfigData().getChildElements();
                XMLData topConnectionConfig;
                while (topLevelProcesses.hasNext()) {
                    topConnectionConfig = topLevelProcesses.next();
                    initialize(topConnectionConfig);
                }
            }

            rebuildIndexes();

            providerNamesByAlias = Collections.unmodifiableMap(providerNamesByAlias);
            groupFacilities = Collections.unmodifiableMap(groupFacilities);
            providersByResource = Collections.unmodifiableMap(providersByResource);
            facilityProviderAliases = Collections.unmodifiableMap(facilityProviderAliases);
            groupProviders = Collections.unmodifiableMap(groupProviders);
            facilityProviders = Collections.unmodifiableMap(facilityProviders);
            groupProviderAliases = Collections.unmodifiableMap(groupProviderAliases);
        }

        /**
         * Returns the member set for a group, creating and storing an empty one on first use.
         * Repeated elements with the same name therefore add to one set.
         */
        private Set<String> getOrCreateFacilityGroup(String groupName) {
            Set<String> res = groupFacilities.get(groupName);
            if (res == null) {
                res = new HashSet<String>();
                groupFacilities.put(groupName, res);
            }
            return res;
        }
    }

    /**
     * Index over all processes configurations, used as the fallback by most public lookups.
     */
    private static ProviderToFacilityRelationsInfoAccessor processesAccessor;
    /**
     * Index over the bootstrap configuration, asked first by most public lookups.
     */
    private static ProviderToFacilityRelationsInfoAccessor bootstrapAccessor;
    static {
        // Built once during class initialization, the bootstrap accessor first. Every static
        // method below reads these fields.
        synchronized (RDUtilityFunctions.class) {
            bootstrapAccessor = new ProviderToFacilityRelationsInfoAccessor(true);
            processesAccessor = new ProviderToFacilityRelationsInfoAccessor(false);
        }
    }

    /**
     * Get the aliases of the providers for the specified facility group name defined
     * in the bootstrap.
     *
     * @param facilityGroupName the name of the facility group in the bootstrap.
     * @return the aliases of the providers defined in the specified facility
     * of the bootstrap.
     */
    public static String[] getProviderAliasesForFacilityGroup(String facilityGroupName) {
        // First looks for a facility with its own providers resource in the bootstrap, then for a
        // group alias array in the processes configuration. Returns null when neither knows the
        // name.
        String[] aliases = bootstrapAccessor.getProviderAliases(facilityGroupName);
        if (aliases == null) {
            aliases = processesAccessor.getGroupProviderAliases(facilityGroupName);
        }
        return aliases;
    }

    /**
     * Returns the providers defined in the all facilities of the specified facility group
     * of the bootstrap and processes bootstraps.
     *
     * @param facilityGroupName the name of the facility group in the bootstrap.
     * @return the providers defined in the specified group.
     */
    public static Set<Pair<String, String>> getProvidersForTheFacilityGroup(String facilityGroupName) {
        // Returns the stored set, not a copy, and returns null when neither accessor knows the
        // name.
        Set<Pair<String, String>> providers = bootstrapAccessor.getProvidersForFacility(facilityGroupName);
        if (providers == null) {
            providers = processesAccessor.getProvidersForGroup(facilityGroupName);
        }
        return providers;
    }

    /**
     * Returns the providers defined in the specified facility of processes bootstrap.
     *
     * @param facilityName the name of the facility in processes bootstrap.
     * @return the providers defined in the specified facility.
     */
    public static Set<Pair<String, String>> getProvidersForTheRemoteFacility(String facilityName) {
        // Answers only from the processes configuration's inward-adapter union; facilities outside
        // any group yield null.
        return processesAccessor.getFacilityProviders(facilityName);
    }

    /**
     * Get all available provider facility group names.
     * (All for current process configuration)
     * @return all available provider facility group names.
     */
    public static String[] getFacilityGroupNames() {
        // The names come from the processes configuration only, in HashMap order.
        return processesAccessor.getFacilityGroupNames2();
    }

    /**
     * Get all available provider facility names for the specified facility group name.
     * (All for current process configuration)
     *
     * @param facilityGroupName the given RecordFacility group name.
     * @return all available provider facility names of the
     * each facility that is member of the given RecordFacility group name.
     */
    public static String[] getFacilityNames(String facilityGroupName) {
        // A bootstrap facility with its own providers resource counts as a group that contains
        // only itself, so "F" returns {"F"}. An unknown name returns an empty array, never null.
        if (bootstrapAccessor.hasProviderAliases(facilityGroupName)){
            return new String[]{facilityGroupName};
        }
        // the group map is read-only after initialization
        Set<String> facilities =
                processesAccessor.groupFacilities.get(facilityGroupName);
        if (facilities == null) {
            return new String[0];
        }
        return facilities.toArray(new String[facilities.size()]);
    }

    /**
     * Get all available provider facility names for current process.
     *
     * @return all available provider facility names.
     */
    public static String[] getFacilityNames() {
        // Members are gathered into a set, so a facility listed in several groups is returned
        // once.
        Set<String> names = new HashSet<String>();
        processesAccessor.collectAllFacilityNames(names);
        return names.toArray(new String[names.size()]);
    }

    /**
     * Find providers in the current configuration bootstrap for the specified provider alias.
     *
     * @param providerAlias the alias of the provider.
     * @return providers found for the specified provider alias.
     */
    public static Set<String> getProviderNames(String providerAlias) {
        // The stored set is returned as is, not a copy; null means neither configuration uses the
        // alias.
        Set<String> providerNames = bootstrapAccessor.providerNamesByAlias.get(providerAlias);
        if (providerNames == null) {
            providerNames = processesAccessor.providerNamesByAlias.get(providerAlias);
        }
        return providerNames;
    }

    /**
     * Find the provider alias that is alias of the specified provider name
     * for the given facility group name in the current configuration bootstrap.
     *
     * @param facilityGroupName the name of the facility group in current configuration.
     * @param providerName the name of the provider.
     * @return provider alias for the specified provider name.
     */
    public static String getProviderAliasForAFacilityGroup(
            String facilityGroupName, String providerName){
        // The bootstrap accessor is asked about a facility with its own providers resource; the
        // processes accessor is asked about the group-wide union.
        String alias = bootstrapAccessor.getProviderAliasForFacility(facilityGroupName, providerName);
        if (alias == null) {
            alias = processesAccessor.getProviderAliasForGroup(facilityGroupName, providerName);
        }
        return alias;
    }

    /**
     * Reverse lookup from alias to name over one set: the first match wins, and a null set or no
     * match gives null.
     */
    private static String getProviderNameFromAliasSet(
            String providerAlias, Set<Pair<String, String>> providers)
    {
        String result = null;
        if (providers != null) {
            for (Pair<String, String> value : providers) {
                if (value.getSecond().equals(providerAlias)) {
                    result = value.getFirst();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Find the provider name that is name of the specified provider alias
     * for the given facility name in the current configuration bootstrap.
     *
     * @param facilityName the name of the facility in current configuration.
     * @param providerAlias the alias of the provider.
     * @return provider name for the specified provider alias.
     */
    public static String getProviderNameForFacility(
            String facilityName, String providerAlias)
    {
        // Looks first in the processes facility's own provider list and then in its inward-adapter
        // union; the bootstrap accessor is not consulted.
        String providerName =
                getProviderNameFromAliasSet(providerAlias,
                    processesAccessor.facilityProviderSets.get(facilityName));
        if (providerName == null) {
            providerName =
                    getProviderNameFromAliasSet(providerAlias,
                        processesAccessor.facilityProviders.get(facilityName));
        }
        return providerName;
    }

    /**
     * Find the provider alias that is alias of the specified provider name
     * for the given facility name in the processes configuration bootstrap.
     *
     * @param processFacilityName the name of the facility in processes configuration.
     * @param providerName the name of the provider.
     * @return provider alias for the specified provider name.
     */
    public static String getProviderAliasForARemoteFacility(
            String processFacilityName, String providerName){
	    // Linear scan that returns the alias of the first pair whose provider name matches; an
	    // unknown facility or name gives null.
	    Set<Pair<String, String>> providers = processesAccessor.getFacilityProviders(processFacilityName);
	    if (providers != null) {
	    	for (Pair<String, String> value : providers) {
	    		if (value.getFirst().equals(providerName)) {
	    			return value.getSecond();
	    		}
	    	}
	    }
        return null;
    }

    /**
     * Find the facility group in the current configuration bootstrap that contains
     * the specified provider alias.
     *
     * @param providerAlias the alias of the provider.
     * @return the facility group in the current configuration that
     * contains the specified provider alias or <code>null</code> otherwise.
     */
    public static String getFacilityGroupByProviderAlias(
            String providerAlias){
        // The bootstrap answer is a facility with its own providers resource; the fallback
        // searches processes group alias arrays.
        String providerGroup = bootstrapAccessor.findFacilityForProviderAlias(providerAlias);
        if (providerGroup == null) {
            providerGroup = processesAccessor.findGroupForProviderAlias(providerAlias);
        }
        return providerGroup;
    }

    /**
     * Find the facilities in the current configuration bootstrap that contains
     * the specified provider alias.
     *
     * @param providerAlias the alias of the provider.
     * @return a not null object array of facilities in the current configuration that
     * contains the specified provider alias.
     */
    public static String[] getFacilityByProviderAlias(String providerAlias){
        // Bootstrap matches come before processes matches, and the same facility name can appear
        // twice if both configurations list it. A null or empty alias returns an empty array.
        List<String> facilities = new ArrayList<String>();
        if (providerAlias == null || providerAlias.length() == 0) {
            return new String[]{};
        }
        bootstrapAccessor.collectGroupsForProviderAlias(providerAlias, facilities);
        processesAccessor.collectGroupsForProviderAlias(providerAlias, facilities);
        return facilities.toArray(new String[facilities.size()]);
    }

    /**
     * Builds the proxy in a fixed order: config provider and contexts, then the optional local
     * facility, then the proxy, then the optional entitlement wrapper. A local facility is created
     * only when an implementation class is configured or inward adapters are installed. A custom
     * facility class needs a (RDConfigProvider, RDMultiRecordContext) constructor, and a custom
     * proxy class needs (RDConfigProvider, IRDRecordFacility, RDMultiRecordContext). A
     * configuration error while creating the facility is logged, and the proxy is still built with
     * a null facility.
     */
    public static IRDRecordFacilityProxy getRDRecordFacilityProxy(XMLData connectionConfig)
            throws RDConfigurationException
    {
        RDConfigProvider configProvider = new RDConfigProvider(connectionConfig);
        RDMultiRecordContext defaultContext = createMultiRecordContext(configProvider);

        IRDRecordFacility recordFacility = null;
        if (configProvider.getFacilityImplementationClass() != null ||
            configProvider.isInstallInwardAdapters()) {
            try {
                if(configProvider.getFacilityImplementationClass() == null) {
                    recordFacility = new RDRecordFacility(configProvider, defaultContext);
                } else {
                    recordFacility = (IRDRecordFacility)UtilityFunctions.instantiateObject(configProvider.getFacilityImplementationClass(),
                            new Class[] { RDConfigProvider.class, RDMultiRecordContext.class },
                            new Object[] { configProvider, defaultContext });
                }
            } catch (BadConfigFileException ex) {
                GlobalSystem.getLogFacility().error().write(
                        new Object[] { "Cannot connect to RecordFacility, exception: ", ex });
            }
        }

        IRDRecordFacilityProxy proxy = null;
        if (configProvider.getProxyImplementationClass() == null) {
            // Without adjacent facilities the proxy serves the local facility in-process and is
            // registered as its event dispatcher; with adjacent facilities an
            // RDRecordFacilityProxy is used and no local facility is passed.
            if (configProvider.getAdjacentRecordFacilityConfigProviders() == null) {
                proxy =
                    new RDRecordFacilityInprocessProxy(configProvider, recordFacility, defaultContext);
                if (recordFacility instanceof RDRecordFacility) {
                    ((RDRecordFacility)recordFacility).setInprocessEventDispatcher(proxy);
                }
            }
            else {
                proxy = new RDRecordFacilityProxy(configProvider, defaultContext);
            }
        }
        else {
            proxy = (IRDRecordFacilityProxy)UtilityFunctions.
                    instantiateObject(configProvider.getProxyImplementationClass(),
                        new Class[] { RDConfigProvider.class, IRDRecordFacility.class, RDMultiRecordContext.class },
                        new Object[] { configProvider, recordFacility, defaultContext });
            // The custom proxy is wired as dispatcher under the same rule as the default
            // in-process proxy.
            if (configProvider.getAdjacentRecordFacilityConfigProviders() == null &&
                    recordFacility instanceof RDRecordFacility ) {
                ((RDRecordFacility)recordFacility).setInprocessEventDispatcher(proxy);
            }
        }

        if (configProvider.isReplayMode()) {
            String msg = configProvider.getName() +
                " RecordFacility was initialized in replay mode.";
            GlobalSystem.getLogFacility().warning().write(msg);
        }

        // Wrapping happens after the dispatcher is set, so the facility keeps dispatching to the
        // inner proxy while callers receive the entitlement wrapper.
        boolean isEntitled =
                configProvider.isEnableEntitlementChecks();
        if (isEntitled) {
            proxy =
                    RDEntitledRecordFacilityProxy.newRegisteredInstance(
                    proxy, GlobalSystem.getEntitlementSubsystem(),
                    configProvider, defaultContext);
        }

        return proxy;
    }

    /**
     * Checks only the outermost object; unlike getTypedProxy it does not walk wrapper delegates.
     */
    public static boolean isEntitlingProxy(IRDRecordFacilityProxy proxy) {
        return proxy instanceof RDEntitledRecordFacilityProxy;
    }

    /**
     * Adds each non-blank line, trimmed, to result; lines starting with '#' after trimming are
     * skipped, so "  ABC  " adds "ABC". An IOException is logged at warning, and symbols read
     * before the failure stay in result.
     */
    public static void readSymbolList(String symbolFile, Collection<String> result) {
        try {
            Reader fileReader = null;
            try {
                // The directory is preferred when it is initialized and holds the resource. The
                // file system is used otherwise, and when the directory lookup throws; no name reads nothing.
                if (DirectorySystem.isInitialized() && SimpleDirectoryAccess.containsResource(symbolFile)) {
                    IDirectoryResource resource = SimpleDirectoryAccess.retrieveResource(symbolFile);
                    if (resource != null) {
                        String value = UtilityFunctions.bytesToString(resource.getDirectoryValue());
                        fileReader = new StringReader(value);
                    }
                }
            } catch (DirectoryException ex) {
                // the file system is read below
            }
            // The file is opened only when the directory gave nothing; a null name with no
            // directory hit reads nothing and adds nothing.
            if (fileReader == null && symbolFile != null) {
                fileReader = new FileReader(symbolFile);
            }
            if (fileReader != null) {
                BufferedReader reader = new BufferedReader(fileReader);
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0 || line.charAt(0) == '#') {
                        continue;
                    }
                    result.add(line);
                }
                reader.close();
                fileReader.close();
            }
        } catch (IOException ex) {
            GlobalSystem.getLogFacility().warning().write("Canot load symbols list ", ex);
        }
    }

    /**
     * Builds the default context from its own field list, then builds one context for every name
     * in the map, the default name included, as children. Each field name is resolved against the
     * facility's field metadata.
     */
    public static RDMultiRecordContext createMultiRecordContext(RDConfigProvider configProvider) {
        String defaultContext = configProvider.getDefaultContextName();
        IFieldsMetaData fieldsMetaData = configProvider.getFieldsMetaData();
        Map<String, List<String>> contextsAndFields = configProvider.getContextNameToFieldNamesMap();
        IRDRecordContext defaultContextObj = createRecordContext(fieldsMetaData,
                contextsAndFields.get(defaultContext), defaultContext, configProvider.getName());
        Map<String, IRDRecordContext> childContexts = new HashMap<String, IRDRecordContext>(contextsAndFields.size());
        for (Map.Entry<String, List<String>> entry : contextsAndFields.entrySet()) {
            childContexts.put(entry.getKey(),
                    createRecordContext(fieldsMetaData, entry.getValue(),
                    entry.getKey(), configProvider.getName()));
        }
        return new RDMultiRecordContext(defaultContextObj, defaultContext, childContexts);
    }

    /**
     * Linear scan over all field metadata; returns the first entry whose attribute equals the
     * value, or null.
     */
    private static IFieldMetaData findFieldMetaData(IFieldsMetaData fieldsMetaData,
            String attribute, @Nonnull Object attributeValue) {
        for (IFieldMetaData fieldMetaData : fieldsMetaData.getAllFieldMetaDatas()) {
            if (attributeValue.equals(fieldMetaData.getAttribute(attribute))) {
                return fieldMetaData;
            }
        }
        return null;
    }

    /**
     * Turns field names into field infos sorted by ascending tag; names without metadata are
     * logged at error level and left out. For example, names with tags 7 and 3 give the order 3
     * then 7.
     */
    private static IRDRecordContext createRecordContext(IFieldsMetaData fieldsMetaData,
            List<String> fieldNames, String contextName, String defaultName) {
        List<RDRecordFieldInfo> fields =
                new ArrayList<RDRecordFieldInfo>(fieldNames.size());
        for (String name : fieldNames) {
            IFieldMetaData metaData = findFieldMetaData(fieldsMetaData, "name", name);
            if (metaData == null) {
                GlobalSystem.getLogFacility().error().write(
                        "Field name '" + name + "' for '" + contextName + "' context " +
                        "is absent in metadata for '" + defaultName + "' facility");
                continue;
            }
            // The metadata identifier must be a String holding a decimal integer, otherwise the
            // cast or parseInt throws.
            int fieldTag = Integer.parseInt((String) metaData.getIdentifier());
            fields.add(
                new RDRecordFieldInfo(fieldTag, (String) metaData.getAttribute("name"), metaData.getType()));
        }
        Collections.sort(fields, new Comparator<RDRecordFieldInfo>() {

            @Override
            public int compare(RDRecordFieldInfo arg0, RDRecordFieldInfo arg1) {
                return arg0.tag - arg1.tag;
            }
        });
        return new RDRecordContext(fields.toArray(new RDRecordFieldInfo[fields.size()]));
    }


    /**
     * Uses the process's default proxy; a failure to obtain it is logged and yields NaN.
     */
    public static double getDoubleValue(String symbol, int fieldTag) {
        IRDRecordFacilityProxy proxy;
        try {
            proxy = GlobalSystem.getRecordFacilityProxy();
            return getDoubleValue(symbol, proxy, fieldTag);
        } catch (RDException ex) {
            GlobalSystem.getLogFacility().error().write(
                    "Could not get default record facility proxy", ex);
            return Double.NaN;
        }
    }

    /**
     * Same as the default-proxy form, but asks for the proxy registered under source.
     */
    public static double getDoubleValue(String symbol, String source, int fieldTag) {
        IRDRecordFacilityProxy proxy;
        try {
            proxy = GlobalSystem.getRecordFacilityProxy(source);
            return getDoubleValue(symbol, proxy, fieldTag);
        } catch (RDException ex) {
            GlobalSystem.getLogFacility().error().write(
                    "Could not get '" + source + "' record facility proxy", ex);
            return Double.NaN;
        }
    }

    /**
     * Requests exactly one remote record. NaN is returned when proxy or symbol is null, when no
     * single non-null record comes back, or when the field is not in the record's context.
     */
    public static double getDoubleValue(String symbol,
                                        IRDRecordFacilityProxy proxy, int fieldTag){
        double res = Double.NaN;
        if (proxy != null && symbol != null) {
            IRDRecord record[] = proxy.getRemoteRecords(new String[] { symbol }, 1000);
            if (record != null && record.length == 1 && record[0] != null) {
                if (record[0].isFieldInContext(fieldTag)) {
                    res = record[0].getDoubleFieldValue(fieldTag);
                }
            }
        }
        return res;
    }

    /**
     * For example, "proc1" with suffix "admin" gives "proc1::admin".
     */
    public static String getProcessHandleEx(String processHandle, String topicSuffix) {
        return processHandle + TOPIC_SUFFIX_SEPARATOR + topicSuffix;
    }

    /**
     * Cuts at the last separator. A string without it, or one that starts with it (index 0), is
     * returned whole.
     */
    public static String getProcessHandleFromEx(String processHandleEx) {
        int sep = processHandleEx.lastIndexOf(TOPIC_SUFFIX_SEPARATOR);
        return sep > 0 ? processHandleEx.substring(0, sep) : processHandleEx;
    }

    /**
     * Returns the text after the last separator, and "" when getProcessHandleFromEx would return
     * the whole string.
     */
    public static String getTopicSuffixFromEx(String processHandleEx) {
        int sep = processHandleEx.lastIndexOf(TOPIC_SUFFIX_SEPARATOR);
        return sep > 0 ? processHandleEx.substring(sep + TOPIC_SUFFIX_SEPARATOR.length()) : "";
    }

    public static RDRecordFacilityProxy getRDProxy(IRDRecordFacilityProxy proxy) {
        return getTypedProxy(proxy, RDRecordFacilityProxy.class);
    }

    /**
     * Follows getDelegate through RDRecordFacilityProxyWrapper layers until an instance of type is
     * found. It returns null on a null proxy or on a non-wrapper that is not of the type.
     */
    public static <T> T getTypedProxy(IRDRecordFacilityProxy proxy, Class<T> type) {
        T res = null;
        while (res == null && proxy != null) {
            if(type.isInstance(proxy)) {
                res = type.cast(proxy);
            } else if (proxy instanceof RDRecordFacilityProxyWrapper) {
                proxy = ((RDRecordFacilityProxyWrapper)proxy).getDelegate();
            } else {
                break;
            }
        }
        return res;
    }

    /**
     * Text before the first separator, or the whole name when there is none.
     */
    private static String getBaseName(String recordName) {
        int dotPosition = recordName.indexOf(SYMBOL_SEPARATOR);
        return dotPosition >= 0 ? recordName.substring(0, dotPosition) : recordName;
    }

    /**
     * Strips the suffix from the L1 record name that RDRecordFacilityProxyBase.getL1RecordName
     * returns.
     */
    public static String getL1NameWithoutSuffix(String recordName) {
        return getBaseName(RDRecordFacilityProxyBase.getL1RecordName(recordName));
    }

    /**
     * Treats the L1 name as a prefix of recordName: its suffix is removed and any remaining tail
     * is kept. If the L1 part is "A.S" and the full name is "A.S" plus T, the result is "A" plus
     * T. Null or empty input is returned unchanged.
     */
    public static String getL2NameWithoutSuffix(String recordName) {
        if (UtilityFunctions.isEmpty(recordName)) {
            return recordName;
        }
        String l1Name = RDRecordFacilityProxyBase.getL1RecordName(recordName);
        String base = getBaseName(l1Name);
        return recordName.length() == l1Name.length() ? base :
                base + recordName.substring(l1Name.length());
    }

    /**
     * Appends only when the suffix is non-empty and the name has no separator yet: "ABC" with "X"
     * gives "ABC.X", while "ABC.Y" stays unchanged.
     */
    public static String addSuffix(String recordName, String suffix) {
        if (UtilityFunctions.isEmpty(suffix) || recordName.indexOf(SYMBOL_SEPARATOR) >= 0) {
            return recordName;
        }
        else {
            return recordName + SYMBOL_SEPARATOR + suffix;
        }
    }

    /**
     * Inserts the suffix right after the L1 part and keeps the tail, so a name already holding a
     * separator is returned unchanged.
     */
    public static String addSuffixToL2Name(String recordName, String suffix) {
        if (suffix == null || suffix.length() <= 0 || recordName.indexOf(SYMBOL_SEPARATOR) >= 0) {
            return recordName;
        }
        String l1Name = RDRecordFacilityProxyBase.getL1RecordName(recordName);
        return l1Name + SYMBOL_SEPARATOR + suffix + recordName.substring(l1Name.length());
    }

    /**
     * Looks only inside the L1 part and returns the text after its first separator, or "" when it
     * has none.
     */
    public static String getSuffix(String recordName) {
        recordName = RDRecordFacilityProxyBase.getL1RecordName(recordName);
        int index = recordName.indexOf(RDUtilityFunctions.SYMBOL_SEPARATOR);
        return index >= 0 ? recordName.substring(index + 1) : "";
    }

    /**
     * Negative prices pass: -2.5 is valid, while 0, NaN and the infinities are not.
     */
    public static final boolean isPriceValid(double price) {
        if (Double.isNaN(price) || Double.isInfinite(price) || Math.abs(price) < EPS) {
            return false;
        }
        return true;
    }

    /**
     * Zero is a valid size; negatives, NaN and the infinities are not.
     */
    public static final boolean isSizeValid(double size) {
        if (Double.isNaN(size) || Double.isInfinite(size) || size < 0) {
            return false;
        }
        return true;
    }

    /**
     * The result is parallel to getAllFieldMetaDatas, index for index. Each attribute value is
     * cast to String, so any other type throws.
     */
    public static String[] getAllAttributeStringValues(IFieldsMetaData fieldsMetaData, String attributeKey) {
        IFieldMetaData fields[] = fieldsMetaData.getAllFieldMetaDatas();
        String[] res = new String[fields.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = (String)fields[i].getAttribute(attributeKey);
        }
        return res;
    }

    /**
     * Clears bid fields at every position from position up to 9; a position of 10 or more clears
     * nothing.
     */
    public static void clearBidsFromPosition(IRDRecord record, int position) {
        for (int i = position; i < 10; i++) {
            clearQuotes(record, i, true, false);
        }
    }

    /**
     * Clears ask fields at every position from position up to 9; a position of 10 or more clears
     * nothing.
     */
    public static void clearAsksFromPosition(IRDRecord record, int position) {
        for (int i = position; i < 10; i++) {
            clearQuotes(record, i, false, true);
        }
    }

    /**
     * Resets the bid and/or ask quote fields at the given depth position.
     */
    public static void clearQuotes(IRDRecord record, int position, boolean clearBids, boolean clearAsks) {
        // Marker written into the two string fields of each side; every double field of that side
        // is set to negative infinity.
        final String DELETED_QUOTE_IDENTIFIER = "@clean@";

        // Every tag on each side is a fixed base plus position, and the ask bases sit 10 above the
        // matching bid bases, so positions 0 to 9 stay within each block.
        if (clearBids) {
            record.setDoubleFieldValue(1027 + position, Double.NEGATIVE_INFINITY);
            record.setDoubleFieldValue(1047 + position, Double.NEGATIVE_INFINITY);
            record.setStringFieldValue(1181 + position, DELETED_QUOTE_IDENTIFIER);
            record.setStringFieldValue(1087 + position, DELETED_QUOTE_IDENTIFIER);
            record.setDoubleFieldValue(1067 + position, Double.NEGATIVE_INFINITY);
            record.setDoubleFieldValue(1157 + position, Double.NEGATIVE_INFINITY);
            record.setDoubleFieldValue(1285 + position, Double.NEGATIVE_INFINITY);
            record.setDoubleFieldValue(1370 + position, Double.NEGATIVE_INFINITY);
            record.setDoubleFieldValue(1334 + position, Double.NEGATIVE_INFINITY);
            record.setDoubleFieldValue(1390 + position, Double.NEGATIVE_INFINITY);
            record.setDoubleFieldValue(1410 + position, Double.NEGATIVE_INFINITY);
            record.setDoubleFieldValue(1430 + position, Double.NEGATIVE_INFINITY);
        }
        if (clearAsks) {
            record.setDoubleFieldValue(1037 + position, Double.NEGATIVE_INFINITY);
            record.setDoubleFieldValue(1057 + position, Double.NEGATIVE_INFINITY);
            record.setStringFieldValue(1191 + position, DELETED_QUOTE_IDENTIFIER);
            record.setStringFieldValue(1097 + position, DELETED_QUOTE_IDENTIFIER);
            record.setDoubleFieldValue(1077 + position, Double.NEGATIVE_INFINITY);
            record.setDoubleFieldValue(1167 + position, Double.NEGATIVE_INFINITY);
            record.setDoubleFieldValue(1295 + position, Double.NEGATIVE_INFINITY);
            record.setDoubleFieldValue(1380 + position, Double.NEGATIVE_INFINITY);
            record.setDoubleFieldValue(1344 + position, Double.NEGATIVE_INFINITY);
            record.setDoubleFieldValue(1400 + position, Double.NEGATIVE_INFINITY);
            record.setDoubleFieldValue(1420 + position, Double.NEGATIVE_INFINITY);
            record.setDoubleFieldValue(1440 + position, Double.NEGATIVE_INFINITY);
        }
    }

    /**
     * Builds one log line with the listener, the operation, the names and the calling thread's
     * stack. It returns the text for the caller to log rather than writing it.
     */
    public static String getDumpStackOnSubscriptionOutput(
            IRDRecordFacilityListener listener, String operation, String...symbols)
    {
        StringBuilder message = new StringBuilder(1000);
        message.append(".dumpStackOnSubscription");
        message.append(": listener=");
        message.append(listener);
        message.append(", ");
        message.append(operation);
        message.append(", names=");
        message.append(Arrays.toString(symbols));
        message.append(", ");
        message.append(SystemUtilities.getCurrentThreadStack());
        return message.toString();
    }
}
