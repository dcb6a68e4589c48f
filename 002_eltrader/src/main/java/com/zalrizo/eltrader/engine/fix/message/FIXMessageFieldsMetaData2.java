/*
 * Loads field metadata for FIX protocol versions and caches it per version name, with "Superset"
 * as the default key. getFieldsMetaData resolves a resource name, parses it and follows
 * base-resource chains, then merges user-defined fields. For a specific version it also copies,
 * from the superset metadata, any field that a message definition references. The XML metadata
 * root and the protocol-version entries are created lazily under the class lock and shared by all
 * callers. reloadMetadata empties the cache and the shared user fields, then reloads the superset
 * first and then every version that had been cached.
 */
package com.zalrizo.eltrader.engine.fix.message;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.fix.FIXProtocolVersionEntriesFactory;
import com.zalrizo.eltrader.engine.fix.IFIXProtocolVersionEntries;
import com.zalrizo.eltrader.message.ELTAllMessagesMetaData;
import com.zalrizo.eltrader.message.ELTFieldVersionSpecificMetaData;
import com.zalrizo.eltrader.message.ELTMessageMetaData;
import com.zalrizo.eltrader.message.xml.ELTMessagesXMLMetaData;
import com.zalrizo.eltrader.util.xml.fields.ELTXMLFieldsMetaData;
import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.RunningProfile;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Facade class for FIX structures
 */
public class FIXMessageFieldsMetaData2 {

    /**
     * Off unless the system property is set, with a default that follows
     * RunningProfile.isCodeChecked(). When on, user-defined fields parsed for one specific version
     * are reused by later specific versions instead of being parsed again.
     */
    private static final boolean shareUserFields = Boolean.parseBoolean(
            System.getProperty("FIXMessageFieldsMetaData2.SHARE_USER_FIELDS", String.valueOf(RunningProfile.isCodeChecked())));

    /**
     * Keyed by protocol version name. A version whose load failed is never stored, so each later
     * request for it tries the load again.
     */
    private static final Map<String, FieldsMetaData> fieldsMetaDataCache = Collections.synchronizedMap(new HashMap<String, FieldsMetaData>());
    private static XMLData fixMetaDataXml;    

    private static IFIXProtocolVersionEntries pvEntries;

    /**
     * Filled only when sharing is on and parse mode 2 was used; reloadMetadata clears it so the
     * next specific version parses the user resource again.
     */
    private static FieldsMetaData sharedUserFieldsMetaData;


    /**
     * The first call builds the entries from the FIX metadata XML and its file path; later calls
     * return that same instance.
     */
    static synchronized IFIXProtocolVersionEntries getPVEntries() throws ResourceLoaderException {
        if (pvEntries == null) {
            pvEntries = FIXProtocolVersionEntriesFactory.newFIXProtocolVersionEntries(getFixMetaData(),
                    UtilityFunctions.getFilePath(ELTSystem.getFixMetaDataResourceName()),
                    ResourceLoader.getInstance(),
                    ELTSystem.getLogFacility());
        }
        return pvEntries;
    }

    public static FieldsMetaData getFieldsMetaData() {
        return getFieldsMetaData("Superset");
    }

    /**
     * Returns null, after logging, when no resource name is found, parsing yields nothing or one
     * of the caught exceptions occurs; these exceptions are never passed to the caller.
     */
    public static FieldsMetaData getFieldsMetaData(String protocolVersion) {
        FieldsMetaData fieldsMetaData = fieldsMetaDataCache.get(protocolVersion);
        if (null == fieldsMetaData) {
            ELTSystem.getLogFacility().debug().write("Loading " + protocolVersion + " fields metadata");
            try {
                String fieldsMetaDataResource = getMetaDataResource(protocolVersion);
                if (fieldsMetaDataResource != null) {
                    // parse mode 1 is used for the superset, 2 for a specific protocol version
                    int parseMode = isSuperset(protocolVersion) ? 1 : 2;
                    ELTXMLFieldsMetaData fieldsMetaDataFile = createFieldsMetaData(fieldsMetaDataResource, parseMode, false);
                    if (fieldsMetaDataFile != null) {
                        fieldsMetaData = fieldsMetaDataFile.getFieldsMetaData();
                        // User fields are merged before message fields, so addMessageFields only
                        // copies from the superset the tags that are still missing after the
                        // merge.
                        addUserDefinedMetadata(fieldsMetaData, protocolVersion, parseMode);
                        if (!isSuperset(protocolVersion)) {
                            // A version's message definitions can name fields its own resource
                            // lacks; addMessageFields fills them from the superset, loading and
                            // caching the superset on first use.
                            ELTAllMessagesMetaData messagesMetaData =
                                    FIXMessagesMetaData2.getMetaData(protocolVersion);
                            addMessageFields(fieldsMetaData, messagesMetaData);
                        }
                        // Stored only after all merging has finished, so a cached entry is always
                        // complete.
                        fieldsMetaDataCache.put(protocolVersion, fieldsMetaData);
                    }
                }
                if (fieldsMetaData == null) {
                    ELTSystem.getLogFacility().debug().write("NULL obtained as fields metadata resource for version: \"" + protocolVersion + "\"");
                }
            } catch (XMLBadDataException e) {
                ELTSystem.getLogFacility().error().write(e);
            } catch (ResourceLoaderException e) {
                ELTSystem.getLogFacility().error().write(e);
            } catch (IOException e) {
                fieldsMetaData = null;
                ELTSystem.getLogFacility().error().write(e);
            }
            ELTSystem.getLogFacility().debug().write("Loading " + protocolVersion + " fields metadata - done");
        }

        return fieldsMetaData;
    }

    /**
     * Version names are copied out before clearing, because clearing also empties the key set. The
     * superset is reloaded first so that reloaded specific versions copy missing fields from fresh
     * superset data. A "Superset" entry in the copied list is then found in the cache instead of
     * being loaded twice.
     */
    public static void reloadMetadata() {
        String[] versions = fieldsMetaDataCache.keySet().toArray(new String[fieldsMetaDataCache.size()]);
        fieldsMetaDataCache.clear();
        sharedUserFieldsMetaData = null;
        getFieldsMetaData();
        for (String version : versions) {
            getFieldsMetaData(version);
        }
    }

    /**
     * Does nothing when no user-defined fields resource is configured. Throws IOException when the
     * user resource cannot be parsed; getFieldsMetaData catches it, so that version is not cached.
     */
    protected static void addUserDefinedMetadata(FieldsMetaData fieldsMetaData, String protocolVersion, int parseMode) throws IOException {
        String userDefinedFieldsResourceName = getUserDefinedMetaDataResource();
        if (userDefinedFieldsResourceName != null) {
            try {
                // get user-defined fields
                boolean shareFields = shareUserFields && parseMode == 2;
                FieldsMetaData mergedFromOtherMetaData;
                if (shareFields && sharedUserFieldsMetaData != null) {
                    mergedFromOtherMetaData = sharedUserFieldsMetaData;
                } else {
                    ELTXMLFieldsMetaData customFieldsXml = createFieldsMetaData(userDefinedFieldsResourceName, parseMode, shareFields);
                    if (customFieldsXml == null) {
                        throw new IOException("Cannot load user-defined fields metadata " + userDefinedFieldsResourceName);
                    }
                    mergedFromOtherMetaData = customFieldsXml.getFieldsMetaData();
                    // The first specific version to load keeps its parsed user fields here for
                    // reuse by later versions.
                    if (shareFields) {
                        sharedUserFieldsMetaData = mergedFromOtherMetaData;
                    }
                }

                // merge with fix metadata excluding msg type field (35) which should be taken care of!
                for (Iterator it = mergedFromOtherMetaData.iterator(); it.hasNext();) {
                    AbstractFieldMetaData fmd = (AbstractFieldMetaData) it.next();
                    // Tag 35 is handled separately below, so that its list of values can be
                    // combined with the existing list rather than taken from the user entry.
                    if (fmd.getTag() != 35) {
                        fieldsMetaData.addFieldMetaData(fmd);
                    }
                }

                // process special case merging msgType valueArrays
                // get user-defined msgType
                AbstractFieldMetaData userDefined =
                        mergedFromOtherMetaData.getFieldMetaData(35);
                // get common msgType
                AbstractFieldMetaData common =
                        fieldsMetaData.getFieldMetaData(35);
                // With no common tag 35 entry, the user entry is added as a whole and then read
                // back from the merged metadata.
                if (common == null) {
                    fieldsMetaData.addFieldMetaData(userDefined);
                    common = fieldsMetaData.getFieldMetaData(35);
                } else if (userDefined != null) {
                    // merge valueArrays
                    String[] commonValueArray =
                            common.getArrayOfValues().clone();
                    String[] userDefinedValues =
                            userDefined.getArrayOfValues().clone();
                    // Holds the user values to be added to the common value list; each one is
                    // appended together with the description the user entry gives it.
                    String[] difference =
                                    UtilityFunctions.excludeFromArray(userDefinedValues,
                                                                      commonValueArray);
                    for (int i = 0; i < difference.length; i++) {
                        common.addValueInfo(difference[i],
                                            userDefined.getValueDescription(difference[i]));
                    }
                }

                // sort msgType valueArray using intrinsic comparator
                String[] valueArray = common.getArrayOfValues().clone();
                // Sorted because Arrays.binarySearch below needs ascending order to report a value
                // as present or absent.
                Arrays.sort(valueArray);

                // User message types are added only for specific versions, and the user messages
                // resource is parsed in superset mode.
                if (!isSuperset(protocolVersion)) {
                    String userDefinedMessagesResourceName = FIXMessagesMetaData2.getUserDefinedMetadataResource();
                    if (userDefinedMessagesResourceName != null) {
                        ELTMessagesXMLMetaData userDefinedMessages =
                                FIXMessagesMetaData2
                                        .createMessagesMetaData(userDefinedMessagesResourceName, "Superset");
                        if (userDefinedMessages != null) {
                            ELTAllMessagesMetaData userDefinedMessagesMetaData = userDefinedMessages.getMetaData();
                            // fill val array with additional msg types defined by user
                            for (Iterator it = userDefinedMessagesMetaData.getMessageMetaDataIterator(); it.hasNext();) {
                                ELTMessageMetaData msg = (ELTMessageMetaData) it.next();
                                // A negative index means the message's group id is not yet among
                                // the msgType values, so it is added with the message name as its
                                // description.
                                int index = Arrays.binarySearch(valueArray, msg.getFieldGroupMetadata().getGroupId());
                                if (index < 0) {
                                    common.addValueInfo(msg.getFieldGroupMetadata().getGroupId(), msg.getMessageName());
                                }
                            }
                            // Fields referenced by user messages are copied from the superset in
                            // the same way as those of the standard messages.
                            addMessageFields(fieldsMetaData, userDefinedMessagesMetaData);
                        } else {
                            ELTSystem.getLogFacility().error().write("Cannot load user defind messages metadata " + userDefinedMessagesResourceName);
                        }
                    }
                }
            } catch (XMLBadDataException e) {
                ELTSystem.getLogFacility().error().write(e);
            }
        }
    }

    /**
     * For each message field tag missing from the target, builds a version-specific entry from the
     * superset entry, copying tag, representation settings, validation style, name, type and every
     * value with its description. It is reached only for specific versions, so loading the
     * superset never re-enters here.
     */
    private static void addMessageFields(FieldsMetaData fieldsMetaData, ELTAllMessagesMetaData messagesMetaData) {
        FieldsMetaData supersetMetaData = getFieldsMetaData();
        for (Iterator it = messagesMetaData.getMessageMetaDataIterator(); it.hasNext();) {
            ELTMessageMetaData msg = (ELTMessageMetaData) it.next();
            // Messages without a field list are skipped.
            if (msg.getMessageFields() != null) {
                int[] ids = msg.getMessageFields();
                for (int i=0;i<ids.length;i++) {
                    if (!fieldsMetaData.fieldExists(ids[i])) {
                        AbstractFieldMetaData fm = supersetMetaData.getFieldMetaData(ids[i]);
                        ELTFieldVersionSpecificMetaData fieldMetaData =
                            new ELTFieldVersionSpecificMetaData(fm.getTag(),
                                                                fm.getRepresentationTag(),
                                                                fm.getRepresentationTagMode(),
                                                                fm.getValidationStyle(),
                                                                "",
                                                                fm.getName());
                        fieldMetaData.setType(fm.getType());

                        Object[] values = fm.getValueArray();
                        for (int j=0;j<values.length;j++) {
                            fieldMetaData.addValueInfo(values[j],
                                                       fm.getValueDescription(values[j]));
                        }
                        fieldsMetaData.addFieldMetaData(fieldMetaData);
                    }
                }
            }
        }
    }

    /**
     * Returns null when the metadata XML is missing or has no userDefinedFieldsResource attribute.
     */
    protected static String getUserDefinedMetaDataResource() throws IOException {
        String userDefinedMetaDataResource = null;
        XMLData data = getFixMetaData();
        if (data != null) {
            userDefinedMetaDataResource = data.getAttributeStringValue("userDefinedFieldsResource", null); 
        }
        return userDefinedMetaDataResource;
    }

    /**
     * The superset name comes from the fieldsResource attribute of the metadata root, with an
     * error logged when it is absent; other versions ask the protocol-version entries.
     */
    protected static String getMetaDataResource(String protocolVersion) throws ResourceLoaderException {
        String fieldsMetaDataResource;
        if (isSuperset(protocolVersion)) {
            fieldsMetaDataResource = getFixMetaData().getAttributeStringValue("fieldsResource", null);
            if (fieldsMetaDataResource == null) {
                ELTSystem.getLogFacility().error().write(new Object[] {"fieldsResource", " attribute is required for ", "FIXMetaData", " section"});
            }
        } else {
            fieldsMetaDataResource = getPVEntries().getFieldsResource(protocolVersion);
        }

        return fieldsMetaDataResource;
    }


    /**
     * Fetched from ELTSystem once; while ELTSystem returns null, each call tries again and logs
     * the error again.
     */
    public synchronized static XMLData getFixMetaData() {
        if (fixMetaDataXml == null) {
            fixMetaDataXml = ELTSystem.getFixMetaData();
            // check fix metadata
            if (fixMetaDataXml == null) {
                ELTSystem.getLogFacility().error().write("MessageFieldsMetaData: fixMetaDataResource attribute is required for ELTSystem section");
            }
        }
        return fixMetaDataXml;
    }

    /**
     * When the parsed resource names a baseMetaDataResource, the base is loaded recursively with
     * the same settings, receives this resource's fields, and is returned in its place. Chains of
     * bases resolve the same way. Any exception is logged: a failure during parsing returns null,
     * while a later failure returns the object parsed so far.
     */
    protected static ELTXMLFieldsMetaData createFieldsMetaData(String resourceName, int parseMode, boolean createUpdatedBefore) {
        ELTXMLFieldsMetaData fieldsMetaData = null;
        try {
            String xmlContent =
                    UtilityFunctions.bytesToString(ResourceLoader.load(resourceName));
            fieldsMetaData =
                    (ELTXMLFieldsMetaData)ELTXMLFieldsMetaData.valueOf(xmlContent, null, parseMode, createUpdatedBefore);
            String baseResourceName =
                    fieldsMetaData.getAttributeStringValue("baseMetaDataResource", null);
            if (baseResourceName != null) {
                // loads extended metadata via recursion
                ELTXMLFieldsMetaData baseFieldsMetaData =
                        createFieldsMetaData(baseResourceName, parseMode, createUpdatedBefore);
                baseFieldsMetaData.giveFieldsMetaData(fieldsMetaData.getFieldsMetaData());
                fieldsMetaData = baseFieldsMetaData;
            }
        } catch (Exception e) {
            ELTSystem.getLogFacility().error().write(new Object[]{"Cannot create fields metadata from resource ",
                                                                  resourceName, ". ",
                                                                  e.getMessage() != null ? e.getMessage() : ""});
        }

        return fieldsMetaData;
    }

    private static boolean isSuperset(String version) {
        return "Superset".equals(version);
    }
}
