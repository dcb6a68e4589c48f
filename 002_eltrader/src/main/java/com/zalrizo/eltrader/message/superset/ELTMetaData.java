package com.zalrizo.eltrader.message.superset;

import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.fix.FIXFolderBasedPVEntries;
import com.zalrizo.eltrader.engine.fix.FIXProtocolVersionEntriesFactory;
import com.zalrizo.eltrader.engine.fix.IFIXProtocolVersionEntries;
import com.zalrizo.eltrader.util.xml.fields.ELTXMLFieldsMetaData;
import com.zalrizo.util.ConfigElement;
import com.zalrizo.util.EventListenerList;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.fields.XMLFieldsMetaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.ErrorHandler;

/**
 * This class keeps FIX protocol meta data information. It consist fields information, messages information and version
 * descriptions information.
 */
public class ELTMetaData {
    /** Name of presentation for user defined field, messages and comments files to be passed to UI. */
    public static String USER_DEFINED_RESOURCE_PRESENTATION = "User Defined";
    /** Resource name for description resource */
    public static String COMMENTS_RESOURCE = "_comments_resource_";
    /** Resource name for fields metadata resource */
    public static String FIELDS_RESOURCE = "_fields_resource_";
    /** Resource name for messages metadata resource */
    public static String MESSAGES_RESOURCE = "_messages_resource_";
    /** Resource name for messages information metadata resource */
    public static String MESSAGES_INFO_RESOURCE = "_messages_info_resource_";
    /** Name of superset fields resource */
    public static String XML_FIELDS_RESOURCE = "FIXFieldsSuperset.xml";
    /** Name prefix of custom fields. */
    public static final String CUSTOM_FIELD_NAME_PREFIX = "Field_";
    /** Type of custom fields. */
    public static final int CUSTOM_FIELD_TYPE = 3;
    /** Valid style of custom fields. */
    public static final int CUSTOM_FIELD_VALID_STYLE = 0;

    /** Index of fields. Used to navigate the resource path array built while saving a version. */
    protected static final int FIELDS_INDEX = 1;
    /** Index of messages. Used to navigate the resource path array built while saving a version. */
    protected static final int MESSAGES_INDEX = 2;
    /** Index of descriptions. Used to navigate the resource path array built while saving a version. */
    protected static final int DESCRIPTIONS_INDEX = 3;
    /** Number of managed by this class XML resources. */
    protected static final int NUMBER_OF_RESOURCE_FILES = 4;
    /** XML resource name of fix metadata xml file. */
    protected String xmlResourceName_ = null;
    /** Base resource folder, where all FIX resources are stored. */
    protected String xmlResourcePath_ = "";
    /** XML data, containing information about protocol versions and resource files. */
    protected XMLData fixMetadata_ = null;
    /** Fix metadata event listeners hold in support object. */
    protected EventListenerList listenerList_ = new EventListenerList();
    private ResourceManager resourceManager = null;

    /** Container for fix metadata. */
    protected Map<String, Object> dataContainer_ = new HashMap<String, Object>();

    private IFIXProtocolVersionEntries protocolVersionEntries;

    /**
     * Creates simple ConfigElement with name "ProtocolVersion".
     * 
     * @return simple ConfigElement with name "ProtocolVersion"
     */
    public static ConfigElement createProtocolElement() {
        return ConfigElement.createConfigElement("ProtocolVersion");
    }

    /**
     * Creates an instance of this class. Adds new ResourceManager to listeners list. Protocol version entries are
     * initially folder based.
     */
    public ELTMetaData() {
        fixMetadata_ = new XMLData(new XMLData().createNewElement("FIXMetaData"));
        protocolVersionEntries = new FIXFolderBasedPVEntries();
        resourceManager = new ResourceManager();
        addFixMetaDataListener(resourceManager);
    }

    /**
     * Adds FIX metadata listener.
     * 
     * @param listener
     *            specified listener
     */
    public void addFixMetaDataListener(IELTMetaDataListener listener) {
        listenerList_.add(IELTMetaDataListener.class, listener);
    }

    /**
     * Removes FIX metadata listener.
     * 
     * @param listener
     *            specified listener
     */
    public void removeFixMetaDataListener(IELTMetaDataListener listener) {
        listenerList_.remove(IELTMetaDataListener.class, listener);
    }

    /**
     * Returns XMLData containing messages metadata. If version is null, null returned. If data for the specified
     * version is not cached yet, it is loaded from storage.
     * 
     * @param version
     *            specified version
     * 
     * @return XMLData containing messages metadata
     * 
     * @throws ELTMetadataException
     *             if data cannot be loaded
     */
    public XMLData getMessages(String version) throws ELTMetadataException {
        XMLData messages = null;
        synchronized (this) {
            if (version != null) {
                // The cache key is the resource constant followed by the version, so each resource
                // type keeps its own entry per version.
                messages = (XMLData) dataContainer_.get(MESSAGES_RESOURCE + version);
                if (messages == null) {
                    // A missing or unreadable resource gives an empty "Messages" element, not an
                    // error, and that empty element is then cached.
                    messages = loadMessagesMetaData(getMessagesResourceName(version), false);
                    dataContainer_.put(MESSAGES_RESOURCE + version, messages);
                }
            }
        }
        return messages;
    }

    /**
     * Returns Field comment List containing comments on fields metadata.
     * 
     * @param version
     *            specified version
     * 
     * @return ConfigElement containing field comments metadata
     * 
     * @throws ELTMetadataException
     *             if data cannot be loaded
     */
    public ConfigElement getFieldCommentList(String version) throws ELTMetadataException {
        ConfigElement element = null;
        ConfigElement descriptions = getDescriptions(version);
        if (descriptions != null) {
            element = descriptions.getChild("FieldCommentList");
            if (element == null) {
                element = ConfigElement.createConfigElement("FieldCommentList");
                descriptions.addChild(element);
            }
        }
        return element;
    }

    /**
     * Returns Message Comment List containing comments on messages metadata.
     * 
     * @param version
     *            specified version
     * 
     * @return ConfigElement containing messages comments metadata
     * 
     * @throws ELTMetadataException
     *             if data cannot be loaded
     */
    public ConfigElement getMessageCommentList(String version) throws ELTMetadataException {
        ConfigElement element = null;
        ConfigElement descriptions = getDescriptions(version);
        if (descriptions != null) {
            element = descriptions.getChild("MessageCommentList");
            if (element == null) {
                element = ConfigElement.createConfigElement("MessageCommentList");
                descriptions.addChild(element);
            }
        }
        return element;
    }

    /**
     * Returns descriptions of protocol version.
     * 
     * @param version
     *            specified version
     * 
     * @return string containing descriptions for protocol
     * @throws ELTMetadataException
     *             if data cannot be loaded
     */
    public String getVersionDescription(String version) throws ELTMetadataException {
        String description = null;
        ConfigElement descriptions = getDescriptions(version);
        if (descriptions != null) {
            ConfigElement child = descriptions.getChild("ProtocolComment");
            if (child == null) {
                child = ConfigElement.createConfigElement("ProtocolComment");
                descriptions.addChild(child);
            }
            description = child.getPropStringValue("commentText", "");
        }
        return description;
    }

    /**
     * Returns descriptions for the specified protocol version.
     * 
     * @param version
     *            specified version
     * 
     * @return ConfigElement containing comments metadata
     */
    public ConfigElement getDescriptions(String version) throws ELTMetadataException {
        ConfigElement element = null;
        synchronized (this) {
            if (version != null) {
                element = (ConfigElement) dataContainer_.get(COMMENTS_RESOURCE + version);
                if (element == null) {
                    // Comments are read as XML and wrapped in a ConfigElement; the cached element
                    // is edited in place by the comment setters, and nothing is written until
                    // saveVersion.
                    element = ConfigElement.createConfigElement(loadCommentsMetaData(
                            getCommentsResourceName(version), false));
                    dataContainer_.put(COMMENTS_RESOURCE + version, element);
                }
            }
        }
        return element;
    }

    /**
     * Sets messages metadata for the specified version.
     * 
     * @param messages
     *            data containing messages metadata
     * @param version
     *            specified version
     */
    public void setMessages(XMLData messages, String version) {
        if (version != null) {
            dataContainer_.put(MESSAGES_RESOURCE + version, messages);
        }
    }

    /**
     * Sets list with comments for fields in metadata.
     * 
     * @param element
     *            data containing comments on fields
     * @param version
     *            specified version
     * 
     * @throws ELTMetadataException
     *             if comments cannot be obtained for specified version.
     */
    public void setFieldCommentList(ConfigElement element, String version) throws ELTMetadataException {
        // getDescriptions returns null for a null version, so these setters throw
        // NullPointerException when given one.
        ConfigElement descriptions = getDescriptions(version);

        // Any existing list is removed before the new one is added, so the descriptions hold at
        // most one list of each kind.
        if (descriptions.getChild("FieldCommentList") != null)
            descriptions.removeChild("FieldCommentList", null);
        descriptions.addChild(element);
    }

    /**
     * Sets list with comments for messages in metadata.
     * 
     * @param element
     *            data containing comments on messages
     * @param version
     *            specified version
     * 
     * @throws ELTMetadataException
     *             if comments cannot be obtained for specified version.
     */
    public void setMessageCommentList(ConfigElement element, String version) throws ELTMetadataException {
        ConfigElement descriptions = getDescriptions(version);

        if (descriptions.getChild("MessageCommentList") != null)
            descriptions.removeChild("MessageCommentList", null);
        descriptions.addChild(element);
    }

    /**
     * Sets descriptions of protocol version.
     * 
     * @param description
     *            description string
     * @param version
     *            specified version
     * 
     * @throws ELTMetadataException
     *             if description does not exist for version
     */
    public void setVersionDescription(String description, String version) throws ELTMetadataException {
        ConfigElement descriptions = getDescriptions(version);
        ConfigElement child = descriptions.getChild("ProtocolComment");
        if (child == null) {
            child = ConfigElement.createConfigElement("ProtocolComment");
            descriptions.addChild(child);
        }
        child.setPropStringValue("commentText", description);
    }

    /**
     * Sets metadata containing comments for specified version.
     * 
     * @param comments
     *            data containing comments metadata
     * @param version
     *            specified version
     */
    public void setComments(XMLData comments, String version) {
        if (version != null)
            dataContainer_.put(COMMENTS_RESOURCE + version, ConfigElement.createConfigElement(comments));
    }

    /** Resets the messages info. */
    public synchronized void resetMessagesInfo() {
        // This removes an attribute of the root metadata and the messages info cached under the
        // same key in dataContainer_, so the next getMessagesInfo call loads it again.
        fixMetadata_.removeAttribute(MESSAGES_INFO_RESOURCE);
        dataContainer_.remove(MESSAGES_INFO_RESOURCE);
    }

    /**
     * Returns XmlData containing messages information metadata.
     * 
     * @return XmlData containing messages information metadata.
     * @throws ELTMetadataException
     *             if the resource exists but cannot be loaded or parsed
     */
    public XMLData getMessagesInfo() throws ELTMetadataException {
        XMLData data = null;
        synchronized (this) {
            data = (XMLData) dataContainer_.get(MESSAGES_INFO_RESOURCE);
            if (data == null) {
                String xmlResourceName = getMessageInfoResourceName();
                if (xmlResourceName != null && doesResourceExist(xmlResourceName))
                    try {
                        byte[] xmlBody = ResourceLoader.load(xmlResourceName);
                        data = XMLData.valueOfWithException(UtilityFunctions.bytesToString(xmlBody));
                    } catch (Exception e) {
                        // Nothing is cached, so a later save cannot write empty data over the
                        // resource.
                        throw ELTMetadataException.createLoadingError(xmlResourceName, e);
                    }
                else
                    data = createEmptyMessagesXmlData();
                dataContainer_.put(MESSAGES_INFO_RESOURCE, data);
            }
        }
        return data;
    }

    /**
     * Method returns FieldsMetaData for specified version.
     * 
     * @param version
     *            specified version
     * 
     * @return FieldsMetaData for specified version
     * @throws ELTMetadataException
     *             if fields cannot be obtained
     */
    public IFieldsMetaData getFields(String version) throws ELTMetadataException {
        // A new FieldsMetaData is passed on every call, but it is used only when the version is
        // not cached yet.
        return getFields(version, new FieldsMetaData(), null);
    }

    /**
     * Method returns FieldsMetaData for specified version. If data is not present in cache, object loaded from resource
     * based on externally specified fields metadata and error handler.
     * 
     * @param version
     *            specified version
     * @param fieldsMetaData
     *            externally specified fields metadata
     * @return FieldsMetaData for specified version
     * 
     * @throws ELTMetadataException
     *             if fields cannot be obtained
     */
    public IFieldsMetaData getFields(String version, FieldsMetaData fieldsMetaData, ErrorHandler handler)
            throws ELTMetadataException {
        IFieldsMetaData fields = null;
        ELTXMLFieldsMetaData xmlFields = null;
        synchronized (this) {
            if (version != null) {
                String key = FIELDS_RESOURCE + version;
                fields = (IFieldsMetaData) dataContainer_.get(key);
                if (fields == null) {
                    String resourceName = getFieldsResourceName(version);
                    xmlFields = loadFieldsMetaDataResource(resourceName, false, handler);
                    try {
                        fields = xmlFields.getFieldsMetaData(fieldsMetaData);
                    } catch (XMLBadDataException e) {
                        // The error is thrown before the put, so a failed conversion caches
                        // nothing and the next call tries again.
                        throw ELTMetadataException.createLoadingError(resourceName, e);
                    }
                    dataContainer_.put(key, fields);
                }
            }
        }
        return fields;
    }

    /**
     * Returns fields superset containing information that integrates fields information for all protocol versions. It
     * might be used as source for generated messages.
     * 
     * @return fields superset containing information that integrates fields information for all protocol versions
     * 
     * @throws ELTMetadataException
     *             if fields superset cannot be obtained
     */
    public synchronized ELTFieldsSuperset getFields() throws ELTMetadataException {
        // The superset is built once and cached under the "Superset" key; load calls this so that
        // a bad fields resource fails the load itself.
        ELTFieldsSuperset superset = (ELTFieldsSuperset) dataContainer_.get(FIELDS_RESOURCE + "Superset");
        if (superset == null) {
            superset = new ELTFieldsSuperset(this);
            dataContainer_.put(FIELDS_RESOURCE + "Superset", superset);
        }
        return superset;
    }

    /**
     * Returns latest version number.
     * 
     * @return latest version number
     */
    public String getLatestVersion() {
        return fixMetadata_.getAttributeStringValue("latestVersion", "");
    }

    /**
     * Method sets fields metadata for specified version.
     * 
     * @param fields
     *            fields metadata to set as specified version
     * @param version
     *            specified version
     */
    public void setFields(IFieldsMetaData fields, String version) {
        if (version != null)
            dataContainer_.put(FIELDS_RESOURCE + version, fields);
    }

    /**
     * Collect paths to all resources, used by specified version.
     * 
     * @param version
     *            specified FIX version
     * @return set of paths
     */
    private Set<String> collectVersionResourcePaths(String version) {
        Set<String> pathSet = new LinkedHashSet<String>();
        String resourceName = protocolVersionEntries.getFieldsResource(version);
        if (resourceName != null) {
            pathSet.add(adjustPath(resourceName));
            // The DTD path is derived from the fields resource name, so it is collected only when
            // a fields resource exists.
            pathSet.add(adjustPath(XMLFieldsMetaData.getFieldsDtdResourceName(resourceName)));
        }
        resourceName = protocolVersionEntries.getMessagesResource(version);
        if (resourceName != null)
            pathSet.add(adjustPath(resourceName));
        resourceName = protocolVersionEntries.getCommentsResource(version);
        if (resourceName != null)
            pathSet.add(adjustPath(resourceName));
        return pathSet;
    }

    /**
     * Removes specified version from FIX metadata.
     * 
     * @param version
     *            version to remove
     */
    public void removeProtocol(String version) {
        fireProtocolVersionRemoved(version, collectVersionResourcePaths(version));
        protocolVersionEntries.removeProtocolVersion(version);
    }

    /**
     * Method renames version.
     * 
     * @param oldVersionName
     *            old version name
     * @param newVersionName
     *            new version name
     * 
     * @throws ELTMetadataException
     *             if fields metadata cannot be obtained for old version name
     */
    public void renameProtocol(String oldVersionName, String newVersionName) throws ELTMetadataException {
        // The rename event must fire before the data is read and the old version is removed,
        // because the resource paths are collected while the old name is still known to the
        // protocol version entries.
        fireProtocolVersionRenamed(oldVersionName, collectVersionResourcePaths(oldVersionName), newVersionName);
        // Fields, messages and comments are read into local variables before removeProtocol,
        // because afterwards the old name no longer resolves to resource names and the data could
        // not be loaded.
        IFieldsMetaData fields = getFields(oldVersionName);
        XMLData messages = getMessages(oldVersionName);
        XMLData comments = getDescriptions(oldVersionName).getAsXml();
        // removeProtocol and addProtocol fire their own remove and add events after the rename
        // event; the listener relies on this order to track the new name as added.
        removeProtocol(oldVersionName);
        addProtocol(newVersionName);
        setFields(fields, newVersionName);
        setMessages(messages, newVersionName);
        setComments(comments, newVersionName);
    }

    /**
     * Adds new version into FIX metadata.
     * 
     * @param versionName
     *            new version name
     */
    public void addProtocol(String versionName) {
        // Removing first fires a removal event with the version's current resource paths, so
        // adding a name that already exists replaces it with empty data.
        removeProtocol(versionName);
        protocolVersionEntries.addProtocolVersion(versionName);
        // The null entries are put in the cache on purpose: getFields and getMessages treat a null
        // value as not cached, so the next read loads from the version's resource names instead of
        // returning null.
        setFields(null, versionName);
        setMessages(null, versionName);
        // Comments get an empty "Comments" element rather than null, because the comment setters
        // call getDescriptions and use its result without a null check.
        setComments(new XMLData(new XMLData().createNewElement("Comments")), versionName);
        fireProtocolVersionAdded(versionName);
    }

    /**
     * Method loads all metadata from resource.
     * 
     * @param xmlResourceName
     *            resource name
     * 
     * @throws ELTMetadataException
     *             if metadata cannot be loaded
     */
    public void load(String xmlResourceName) throws ELTMetadataException {
        try {
            // The resource name and path are set before parsing, so after a failed load they point
            // at the new resource while the metadata stays as before.
            xmlResourceName_ = xmlResourceName;
            xmlResourcePath_ = UtilityFunctions.getFilePath(xmlResourceName_);
            fixMetadata_ = XMLData.valueOfUrlWithException(xmlResourceName_);
            // The folder based entries set up by the constructor are replaced here by entries
            // built from the loaded metadata and its folder.
            protocolVersionEntries = FIXProtocolVersionEntriesFactory.newFIXProtocolVersionEntries(fixMetadata_, xmlResourcePath_, ResourceLoader.getInstance(), GlobalSystem.getLogFacility());
            getFields();
        } catch (Exception e) {
            throw ELTMetadataException.createLoadingError(xmlResourceName, e);
        }
    }

    /**
     * Process promotion event listeners
     * 
     * @param version
     *            new version name
     */
    public void fireProtocolVersionAdded(String version) {
        Object[] listeners = listenerList_.getListenerList();
        // The listener array holds pairs of class and listener, so the loop steps by two and casts
        // the element after each matching class.
        for (int i = 0; i < listeners.length; i += 2)
            if (listeners[i] == IELTMetaDataListener.class)
                ((IELTMetaDataListener) listeners[i + 1]).protocolVersionAdded(version);
    }

    /**
     * Process promotion event listeners
     * 
     * @param version
     *            version name
     * @param resourcePathSet
     *            set of all removed resource paths
     */
    public void fireProtocolVersionRemoved(String version, Set<String> resourcePathSet) {
        Object[] listeners = listenerList_.getListenerList();
        for (int i = 0; i < listeners.length; i += 2)
            if (listeners[i] == IELTMetaDataListener.class)
                ((IELTMetaDataListener) listeners[i + 1]).protocolVersionRemoved(version, resourcePathSet);
    }

    /**
     * Process promotion event listeners
     * 
     * @param oldVersion
     *            old version name
     * @param set
     *            set of resource paths of the old version
     * @param newVersion
     *            new version name
     */
    public void fireProtocolVersionRenamed(String oldVersion, Set<String> set, String newVersion) {
        Object[] listeners = listenerList_.getListenerList();
        for (int i = 0; i < listeners.length; i += 2)
            if (listeners[i] == IELTMetaDataListener.class)
                ((IELTMetaDataListener) listeners[i + 1]).protocolVersionRenamed(oldVersion, set, newVersion);
    }

    /**
     * Process promotion event listeners
     */
    public void fireFixMetaDataSaved() {
        Object[] listeners = listenerList_.getListenerList();
        for (int i = 0; i < listeners.length; i += 2)
            if (listeners[i] == IELTMetaDataListener.class)
                ((IELTMetaDataListener) listeners[i + 1]).fixMetaDataSaved();
    }

    /**
     * This method merge to pieces of metadata describing messages by rewriting message entries. Merging is performed by
     * adding message entries from sourceMessages to the targetMessages. if the message type of child element of
     * sourceMessages is found in targetMessages, message element will replace previous document in targetMessages.
     * 
     * @param sourceMessages
     *            source metadata
     * @param targetMessages
     *            target metadata
     * @param removeOnly
     *            there is indication to perform only removal
     */
    protected void mergeMessages(XMLData sourceMessages, XMLData targetMessages, boolean removeOnly) {
        if (sourceMessages != null && targetMessages != null) {
            ISizedIterator iterator = sourceMessages.getChildElements();
            // A single filter map is reused for every child and cleared each time; it holds only
            // the "type" key.
            HashMap<String, String> filter = new HashMap<String, String>(1, (float) 1);
            while (iterator.hasNext()) {
                XMLData messageData = (XMLData) iterator.next();
                filter.clear();
                filter.put("type", messageData.getAttributeStringValue("type", ""));
                // Every target "Message" with the same type is removed first, so a source entry
                // replaces the target entries instead of being added next to them; with removeOnly
                // the target just loses them.
                targetMessages.removeChildNode("Message", filter);
                if (!removeOnly)
                    targetMessages.addData(messageData);
            }
        }
    }

    /**
     * The method merges source comments to target comments.
     * 
     * @param sourceComments
     *            source comments
     * @param targetComments
     *            target comments
     * @param removeOnly
     *            indication to perform only removal
     */
    protected void mergeComments(XMLData sourceComments, XMLData targetComments, boolean removeOnly) {
        if (sourceComments != null && targetComments != null) {
            ISizedIterator iterator = sourceComments.getChildElements();
            HashMap<String, String> filter = new HashMap<String, String>(1, (float) 1);
            while (iterator.hasNext()) {
                XMLData messageData = (XMLData) iterator.next();
                filter.clear();
                filter.put("type", messageData.getAttributeStringValue("type", ""));
                // Only "MessageComment" children are matched by type; other comment elements in
                // the target stay as they are.
                targetComments.removeChildNode("MessageComment", filter);
                if (!removeOnly)
                    targetComments.addData(messageData);
            }
        }
    }

    /**
     * Method checks if the resource exists.
     * 
     * @param resourceName
     *            resource name
     * @return true if the resource exists and false otherwise
     */
    protected boolean doesResourceExist(String resourceName) {
        boolean result;
        try {
            // Resources are looked up first through ResourceLoader and then through the directory;
            // any exception counts as not found.
            result = ResourceLoader.doesResourceExist(resourceName, true);
            if (!result) {
                result = SimpleDirectoryAccess.containsResource(resourceName);
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Loads and parses (xml) fields metadata. If resource cannot be loaded or parsed, empty metadata is created. This
     * method may merge obtained fields metadata with base parent.
     * 
     * @param resourceName
     *            resource of metadata to load.
     * @param withBaseResources
     *            flag indicating that base metadata resource must be loaded and merged with.
     * @param handler
     *            error handler
     * 
     * @return fields metadata.
     */
    protected ELTXMLFieldsMetaData loadFieldsMetaDataResource(String resourceName, boolean withBaseResources,
            ErrorHandler handler) {
        ELTXMLFieldsMetaData xmlFields = null;
        try {
            if (resourceName != null && doesResourceExist(resourceName)) {
                byte[] xmlBody = ResourceLoader.load(resourceName);
                xmlFields = (ELTXMLFieldsMetaData) ELTXMLFieldsMetaData.valueOf(UtilityFunctions.bytesToString(xmlBody),
                        handler);
                if (withBaseResources) {
                    FieldsMetaData fields = xmlFields.getFieldsMetaData();
                    String baseResourceName = xmlFields.getAttributeStringValue("baseMetaDataResource", "");
                    // With base resources, the chain is followed through "baseMetaDataResource";
                    // the fields of this resource are given to the base metadata, which becomes
                    // the result.
                    if (!baseResourceName.equals("")) {
                        ELTXMLFieldsMetaData baseXmlFields = loadFieldsMetaDataResource(baseResourceName, true,
                                handler);
                        baseXmlFields.giveFieldsMetaData(fields);
                        xmlFields = baseXmlFields;
                    }
                }
            }
        } catch (Exception e) {
            GlobalSystem
                    .getLogFacility()
                    .error()
                    .write(
                            new Object[] { "Cannot create fields metadata from resource: ", resourceName, ". ",
                                    e.getMessage() != null ? e.getMessage() : "" });
        }
        if (xmlFields == null) {
            xmlFields = new ELTXMLFieldsMetaData();
            // The fallback has an empty FieldsMetaData attached, so callers can read fields from
            // it without a null check.
            xmlFields.setFieldsMetaData(new FieldsMetaData());
        }
        return xmlFields;
    }

    /**
     * Loads and parses (xml) comments metadata. If resource cannot be loaded, empty metadata is created.
     * 
     * @param resourceName
     *            resource name
     * @param withBase
     *            flag indicating that base metadata must be loaded and merged with
     * 
     * @return metadata containing comments
     */
    protected XMLData loadCommentsMetaData(String resourceName, boolean withBase) {
        XMLData comments = null;
        try {
            if (resourceName != null && doesResourceExist(resourceName)) {
                byte[] xmlBody = ResourceLoader.load(resourceName);
                comments = XMLData.valueOf(UtilityFunctions.bytesToString(xmlBody));
                if (withBase) {
                    String baseResourceName = comments.getAttributeStringValue("baseMetaDataResource", "");
                    if (!baseResourceName.equals("")) {
                        XMLData baseComments = loadCommentsMetaData(baseResourceName, true);
                        // Entries of this resource replace entries of the same type in its base,
                        // and the merged base is returned.
                        mergeComments(comments, baseComments, false);
                        comments = baseComments;
                    }
                }
            }
        } catch (ResourceLoaderException e) {
            GlobalSystem
                    .getLogFacility()
                    .error()
                    .write(
                            new Object[] { "Cannot create comments from resource: ", resourceName, ". ",
                                    e.getMessage() != null ? e.getMessage() : "" });
        }
        if (comments == null)
            comments = new XMLData(new XMLData().createNewElement("Comments"));
        return comments;
    }

    /**
     * Loads and parses (xml) messages metadata. If resource cannot be loaded or parsed, empty metadata is created.
     * 
     * @param resourceName
     *            resource name
     * @param withBase
     *            flag indicating that base metadata must be loaded and merged with
     * 
     * @return metadata containing information about messages
     */
    protected XMLData loadMessagesMetaData(String resourceName, boolean withBase) {
        XMLData messages = null;
        try {
            if (resourceName != null && doesResourceExist(resourceName)) {
                byte[] xmlBody = ResourceLoader.load(resourceName);
                messages = XMLData.valueOf(UtilityFunctions.bytesToString(xmlBody));
                if (withBase) {
                    String baseResourceName = messages.getAttributeStringValue("baseMetaDataResource", "");
                    if (!baseResourceName.equals("")) {
                        XMLData baseMessages = loadMessagesMetaData(baseResourceName, true);
                        mergeMessages(messages, baseMessages, false);
                        messages = baseMessages;
                    }
                }
            }
        } catch (Exception e) {
            GlobalSystem
                    .getLogFacility()
                    .error()
                    .write(
                            new Object[] { "Cannot create messages metadata from resource: ", resourceName, ". ",
                                    e.getMessage() != null ? e.getMessage() : "" });
        }
        if (messages == null)
            messages = createEmptyMessagesXmlData();
        return messages;
    }

    /**
     * Method creates empty XmlData for MessageInfo.
     * 
     * @return empty XmlData
     */
    public static XMLData createEmptyMessagesXmlData() {
        return XMLData.newInstance("Messages");
    }

    /**
     * Returns list of protocol version supported by this class.
     * 
     * @return list of protocol version supported by this class
     */
    public List<String> getProtocolVersions() {
        List<String> versions = new ArrayList<String>();

        // The user defined entry comes first whenever either resource name is not null; the names
        // fall back to defaults under the current path, so once the metadata exists they are not
        // null.
        if (getUserDefinedFieldsResourceName() != null || getUserDefinedMessagesResourceName() != null)
            versions.add(USER_DEFINED_RESOURCE_PRESENTATION);

        versions.addAll(protocolVersionEntries.getAllSupportedVersions());

        return versions;
    }

    /**
     * Returns protocol element, specified by name.
     * 
     * @param versionName
     *            name of protocol
     * @return ConfigElement with specified name
     */
    public ConfigElement getProtocolElement(String versionName) {
        ConfigElement element = null;
        // The user defined pseudo-version always gets an element with an empty wire protocol
        // version; any other name gets one only if it is a supported version, and null otherwise.
        if (versionName.equals(USER_DEFINED_RESOURCE_PRESENTATION)) {
            element = ConfigElement.createConfigElement("ProtocolVersion");
            element.setPropStringValue("version", USER_DEFINED_RESOURCE_PRESENTATION);
            element.setPropStringValue("wireProtocolVersion", "");
        } else {
            if (protocolVersionEntries.getAllSupportedVersions().contains(versionName)) {
                element = ConfigElement.createConfigElement("ProtocolVersion");
                element.setPropStringValue("version", versionName);
                element.setPropStringValue("wireProtocolVersion", protocolVersionEntries
                        .getWireProtocolVersion(versionName));
            }
        }
        return element;
    }

    /**
     * Returns resource name for this class. Resource name is set with load() or saveAs() call.
     * 
     * @return resource name
     */
    public String getResourceName() {
        return xmlResourceName_;
    }

    /**
     * Returns name of the messages information metadata resource.
     * 
     * @return name of the messages information metadata resource
     */
    public String getMessageInfoResourceName() {
        return fixMetadata_.getAttributeStringValue("messagesInfoResource",
                createMessagesInfoResourceName(xmlResourcePath_));
    }

    /**
     * Method returns messages resource name for specified version.
     * 
     * @param version
     *            specified version name
     * 
     * @return messages resource name for specified version
     */
    public String getMessagesResourceName(String version) {
        String resourceName = null;
        // A null version throws NullPointerException here; the cached getters check for null
        // before calling these methods.
        if (version.equals(USER_DEFINED_RESOURCE_PRESENTATION))
            resourceName = getUserDefinedMessagesResourceName();
        else
            resourceName = protocolVersionEntries.getMessagesResource(version);
        return resourceName;
    }

    /**
     * Method returns comments resource name for specified version.
     * 
     * @param version
     *            specified version name
     * 
     * @return comments resource name for specified version
     */
    public String getCommentsResourceName(String version) {
        String resourceName = null;
        if (version.equals(USER_DEFINED_RESOURCE_PRESENTATION))
            resourceName = getUserDefinedCommentsResourceName();
        else
            resourceName = protocolVersionEntries.getCommentsResource(version);
        return resourceName;
    }

    /**
     * Method returns user defined messages resource name.
     * 
     * @return messages user defined resource name
     */
    public String getUserDefinedMessagesResourceName() {
        String resourceName = null;
        if (fixMetadata_ != null)
            resourceName = fixMetadata_.getAttributeStringValue("userDefinedMessagesResource",
                    createUserDefinedMessagesResourceName(xmlResourcePath_));
        return resourceName;
    }

    /**
     * Method returns user defined comments resource name.
     * 
     * @return comments user defined resource name
     */
    public String getUserDefinedCommentsResourceName() {
        String resourceName = null;
        if (fixMetadata_ != null)
            resourceName = fixMetadata_.getAttributeStringValue("commentsResource",
                    createUserDefinedCommentsResourceName(xmlResourcePath_));
        return resourceName;
    }

    /**
     * Method returns fields resource name for specified version.
     * 
     * @param version
     *            specified version name
     * 
     * @return fields resource name for specified version
     */
    public String getFieldsResourceName(String version) {
        String resourceName = null;
        if (version.equals(USER_DEFINED_RESOURCE_PRESENTATION))
            resourceName = getUserDefinedFieldsResourceName();
        else
            resourceName = protocolVersionEntries.getFieldsResource(version);
        return resourceName;
    }

    /**
     * Returns fields resource name.
     * 
     * @return fields resource name
     */
    public String getFieldsResourceName() {
        return fixMetadata_.getAttributeStringValue("fieldsResource", XML_FIELDS_RESOURCE);
    }

    /**
     * Method returns user defined fields resource name.
     * 
     * @return fields user defined resource name
     */
    public String getUserDefinedFieldsResourceName() {
        String resourceName = null;
        if (fixMetadata_ != null)
            resourceName = fixMetadata_.getAttributeStringValue("userDefinedFieldsResource",
                    createUserDefinedFieldsResourceName(xmlResourcePath_));
        return resourceName;
    }

    /**
     * Returns class name of superset fields metadata implementation. Returns null, if class name was not specified in
     * FIX metadata.
     * 
     * @return class name of superset fields metadata implementation
     */
    public String getSupersetFieldMetadataImplClassName() {
        String className = null;
        if (fixMetadata_ != null)
            className = fixMetadata_.getAttributeStringValue("supersetFieldMetaDataImplClass", null);
        return className;
    }

    /**
     * Sets fields resource name.
     * 
     * @param resourceName
     *            fields resource name to set
     */
    public void setFieldsResourceName(String resourceName) {
        fixMetadata_.setAttributeValue("fieldsResource", resourceName);
    }

    /**
     * Method build messages information resource name based on specified prefix.
     * 
     * @param prefix
     *            prefix to build name
     * 
     * @return messages information resource name based on specified prefix
     */
    public String createMessagesInfoResourceName(String prefix) {
        return prefix + "FIXMessagesInfo.xml";
    }

    /**
     * Method build user defined fields resource name based on specified prefix.
     * 
     * @param prefix
     *            prefix to build name
     * 
     * @return user defined fields resource name based on specified prefix
     */
    public String createUserDefinedFieldsResourceName(String prefix) {
        return prefix + "FIXUserDefinedFields.xml";
    }

    /**
     * Method build user defined messages resource name based on specified prefix.
     * 
     * @param prefix
     *            prefix to build name
     * 
     * @return user defined messages resource name based on specified prefix
     */
    public String createUserDefinedMessagesResourceName(String prefix) {
        return prefix + "FIXUserDefinedMessages.xml";
    }

    /**
     * Method build user defined comments resource name based on specified prefix.
     * 
     * @param prefix
     *            prefix to build name
     * 
     * @return user defined comments resource name based on specified prefix
     */
    public String createUserDefinedCommentsResourceName(String prefix) {
        return prefix + "FIXUserDefinedComments.xml";
    }

    /**
     * Method build user resource name based on current resource path.
     * 
     * @param resourceName
     *            resource name
     * 
     * @return current resource path concatenated with resourceName
     */
    public String adjustPath(String resourceName) {
        // Any folder part of the given name is dropped, so "a/b/FIXFields.xml" becomes the current
        // path plus "FIXFields.xml".
        return xmlResourcePath_ + UtilityFunctions.getFileName(resourceName);
    }

    /**
     * Saves specified version into resources specified by current resource names.
     * 
     * @param version
     *            specified version
     * @throws ELTMetadataException
     *             if metadata cannot be loaded or saved
     */
    public void saveVersion(String version) throws ELTMetadataException {
        String resourceName = "";
        byte[] value;
        // Slot 0 is never filled; only FIELDS_INDEX, MESSAGES_INDEX and DESCRIPTIONS_INDEX are
        // used, so the DTD path written below is not recorded.
        String pathes[] = new String[NUMBER_OF_RESOURCE_FILES];
        try {
            // adjustPath keeps only the file name and puts it under the current folder, so saving
            // to a new location moves every resource there.
            String fieldsResourceName = adjustPath(getFieldsResourceName(version));
            IFieldsMetaData f = getFields(version);

            // The cast needs the cached fields to be a FieldsMetaData; a different IFieldsMetaData
            // set through setFields fails here with a ClassCastException.
            ELTXMLFieldsMetaData x = new ELTXMLFieldsMetaData((FieldsMetaData) f, ELTXMLFieldsMetaData
                    .getFieldsDtdResourceName(fieldsResourceName));
            // resourceName is updated before each save so that a saving error names the resource
            // that failed.
            resourceName = fieldsResourceName;
            pathes[FIELDS_INDEX] = resourceName;
            value = UtilityFunctions.stringToBytes(x.stringValue(true, true));
            ResourceLoader.save(resourceName, value);

            resourceName = adjustPath(ELTXMLFieldsMetaData.getFieldsDtdResourceName(fieldsResourceName));
            value = UtilityFunctions.stringToBytes(x.stringValue());
            ResourceLoader.save(resourceName, value);

            XMLData messages = getMessages(version);
            resourceName = adjustPath(getMessagesResourceName(version));
            pathes[MESSAGES_INDEX] = resourceName;
            value = UtilityFunctions.stringToBytes(messages.stringValue(true, true));
            ResourceLoader.save(resourceName, value);

            XMLData comments = getDescriptions(version).getAsXml();
            resourceName = adjustPath(getCommentsResourceName(version));
            pathes[DESCRIPTIONS_INDEX] = resourceName;
            value = UtilityFunctions.stringToBytes(comments.stringValue(true, true));
            ResourceLoader.save(resourceName, value);

            // Only the user defined pseudo-version stores its paths in the root metadata; real
            // versions take their resource names from the protocol version entries.
            if (version.equals(USER_DEFINED_RESOURCE_PRESENTATION)) {
                fixMetadata_.setAttributeValue("userDefinedFieldsResource", pathes[FIELDS_INDEX]);
                fixMetadata_.setAttributeValue("userDefinedMessagesResource", pathes[MESSAGES_INDEX]);
                fixMetadata_.setAttributeValue("commentsResource", pathes[DESCRIPTIONS_INDEX]);
            }
        } catch (ResourceLoaderException e) {
            throw ELTMetadataException.createSavingError(resourceName, e);
        }
    }

    /** Saves this metadata in resource, from which this metadata was loaded. */
    public void save() throws ELTMetadataException {
        saveAs(xmlResourceName_);
    }

    /**
     * Sets string value of attribute with specified name.
     * 
     * @param name
     *            specified attribute name
     * @param value
     *            property string value to set
     */
    public void setPropStringValue(String name, String value) {
        fixMetadata_.setAttributeValue(name, value);
    }

    /**
     * Saves the metadata into specified resource.
     * 
     * @param xmlResourceName
     *            specified resource name
     * @throws ELTMetadataException
     *             if metadata cannot be loaded or saved
     */
    public void saveAs(String xmlResourceName) throws ELTMetadataException {
        String resourceName = "";
        // The old path is kept so a failed save can restore it; every resource name below is built
        // from xmlResourcePath_ through adjustPath.
        String previousPath = xmlResourcePath_;
        xmlResourcePath_ = UtilityFunctions.getFilePath(xmlResourceName);
        try {
            // The user defined pseudo-version is part of this list whenever its fields or messages
            // resource name is not null, so it is saved along with the real versions.
            List<String> versions = getProtocolVersions();
            for (String version : versions) {
                saveVersion(version);
            }

            XMLData messagesInfo = getMessagesInfo();
            resourceName = adjustPath(getMessageInfoResourceName());
            byte[] value = UtilityFunctions.stringToBytes(messagesInfo.stringValue(true, true));
            ResourceLoader.save(resourceName, value);
            // The attribute records the adjusted path, so a later load reads the messages info
            // from the folder it was saved to.
            fixMetadata_.setAttributeValue("messagesInfoResource", resourceName);

            getFields().save();

            resourceName = adjustPath(xmlResourceName);
            // The attribute is written back with its own current value, with "" when it is
            // missing, so after the save it is always present in the file.
            fixMetadata_.setAttributeValue("latestVersion", getLatestVersion());
            ResourceLoader.save(resourceName, UtilityFunctions.stringToBytes(fixMetadata_.stringValue(true, true)));

            // The resource name changes only after every save call has succeeded; on a
            // ResourceLoaderException the path is restored and the name stays as before.
            xmlResourceName_ = xmlResourceName;

            // Listeners are told only after a complete save, and only then does the resource
            // manager delete the files of removed versions, so a failed save deletes nothing.
            fireFixMetaDataSaved();
        } catch (ResourceLoaderException e) {
            // Only ResourceLoaderException restores the previous path; any other exception leaves
            // xmlResourcePath_ pointing at the new folder.
            xmlResourcePath_ = previousPath;
            throw ELTMetadataException.createSavingError(resourceName, e);
        }
    }

    /**
     * @return always true
     */
    protected boolean performCheck() {
        return true;
    }

    /**
     * Listener for this class. It observes on protocol promotion and tracks resources that cannot be observed on the
     * fly. Resources are removed when the metadata is saved.
     */
    private static class ResourceManager implements IELTMetaDataListener {
        /** Set of protocol versions to add or update content (delete and add again). */
        private Set<String> addedVersions = new HashSet<String>();
        /** Map protocols to their resources paths that have to be removed when the metadata is saved. */
        private Map<String, Set<String>> pendingRemovalResources = new LinkedHashMap<String, Set<String>>();

        /** Removes pending resources. */
        @Override
        public void fixMetaDataSaved() {
            removeAllVersionsResources();
        }

        /**
         * Performs adds event.
         * 
         * @param version
         *            new version name
         */
        @Override
        public void protocolVersionAdded(String version) {
            if (!addedVersions.contains(version))
                addedVersions.add(version);
            // Adding a version again cancels any pending removal of its resources, so removing and
            // then re-adding a version before a save keeps its files.
            pendingRemovalResources.remove(version);
        }

        /**
         * Performs protocol version remove event.
         * 
         * @param version
         *            version name
         * @param set
         *            set of removed resources
         */
        @Override
        public void protocolVersionRemoved(String version, Set<String> set) {
            // A version added since the last save has no saved resources to delete, so it is only
            // dropped from the added set; any other version has its resource paths queued for
            // deletion on the next save.
            if (addedVersions.contains(version))
                addedVersions.remove(version);
            else
                pendingRemovalResources.put(version, set);
        }

        /**
         * Performs rename event for specified protocol.
         * 
         * @param oldVersion
         *            old protocol version name
         * @param resourcePathSet
         *            set of resource paths to be removed
         * @param newVersion
         *            new name
         */
        @Override
        public void protocolVersionRenamed(String oldVersion, Set<String> resourcePathSet, String newVersion) {
            if (addedVersions.contains(oldVersion)) {
                addedVersions.remove(oldVersion);
                addedVersions.add(newVersion);
            }
            // The old name is queued for removal even when it was added since the last save, so
            // its resource paths are deleted once the metadata is saved, while the new name stays
            // tracked as added.
            pendingRemovalResources.put(oldVersion, resourcePathSet);
        }

        /** Removes all resources specified by path in sets. And clears sets. */
        public void removeAllVersionsResources() {
            Set<String> pathSet;
            for (Set<String> set : pendingRemovalResources.values()) {
                pathSet = set;
                removeVersionResources(pathSet);
            }
            // Both sets are cleared after a save, so every version present at that point counts as
            // saved and its resources will be queued again if it is removed later.
            pendingRemovalResources.clear();
            addedVersions.clear();
        }

        /**
         * Removes directory resources. The part of each path up to "://" is cut off, keeping one '/' of the separator,
         * before the resource is removed.
         * 
         * @param resourcePathSet
         *            set, describing resources.
         */
        protected void removeVersionResources(Set<String> resourcePathSet) {
            for (String path : resourcePathSet) {
                int ix = path.indexOf("://");
                if (ix >= 0)
                    path = path.substring(ix + 2, path.length());
                try {
                    // A failure to delete one path is logged and the loop goes on with the rest,
                    // so one locked file does not stop the others from being removed.
                    SimpleDirectoryAccess.removeResource(path);
                } catch (DirectoryException e) {
                    StringBuilder sb = new StringBuilder().append("File ").append(path).append(
                            " was not removed because of access error.").append(
                            " You can remove it manually at any time");
                    ELTSystem.getLogFacility().error().write(sb.toString());
                    ELTSystem.getLogFacility().error().write(e);
                }
            }
        }
    }
}
