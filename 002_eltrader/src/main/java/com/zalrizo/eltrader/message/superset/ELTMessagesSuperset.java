/*
 * Produces the message-metadata superset: for each message type, the union of its main-group field
 * tags across the selected protocol versions. loadMessagesMetadata reads a saved XML resource when
 * one exists; otherwise it generates the superset from the running protocol and saves it under the
 * same name, so later calls read it back. Field names and tags are resolved through a static
 * two-way cache filled lazily from the protocol's field metadata. The saved XML lists Header, then
 * Trailer, then the other types alphabetically. Fields within each element are sorted by name, and
 * each repeating-group count field is followed by its nested group.
 */
package com.zalrizo.eltrader.message.superset;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.IELTProtocol;
import com.zalrizo.eltrader.engine.fix.message.FIXMessagesMetaData2;
import com.zalrizo.eltrader.message.ELTAllMessagesMetaData;
import com.zalrizo.eltrader.message.ELTFieldGroupMetaData;
import com.zalrizo.eltrader.message.ELTMessageMetaData;
import com.zalrizo.eltrader.message.xml.ELTMessagesXMLMetaData;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.RunningProfile;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.IntHashSet;
import com.zalrizo.util.map.IntToObjectDualHashMap;
import com.zalrizo.util.xml.XMLData;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ELTMessagesSuperset {
    protected static final String HEADER   = "Header";
    protected static final String TRAILER  = "Trailer";
    
    /**
     * United into every version's type list, so Header and Trailer are always processed.
     */
    private static final String[] defaultSectionTypes = new String[] { HEADER, TRAILER };
    
    /**
     * Tag-to-name cache shared by all calls; created by initFieldCache on first use, with misses
     * filled from fieldsMetaData.
     */
    private static IntToObjectDualHashMap<String> fieldNamesByTag;
    private static FieldsMetaData fieldsMetaData;
    
    private ELTMessagesSuperset() {
    }
    
    /**
     * A ResourceLoaderException is logged and handled like a missing resource: the superset is
     * generated and saved, which replaces the unreadable resource.
     */
    public static final ELTAllMessagesMetaData loadMessagesMetadata(
            String supersetResourceName) {
        try {
            if (ResourceLoader.doesResourceExist(supersetResourceName)) {
                ELTMessagesXMLMetaData xmlMetaData = (ELTMessagesXMLMetaData) ELTMessagesXMLMetaData
                        .valueOf(UtilityFunctions.bytesToString(ResourceLoader
                                .load(supersetResourceName)));
                return xmlMetaData.getMetaData();
            }
        } catch (ResourceLoaderException ex) {
            ELTSystem.getLogFacility().error().write(
                    "Cannot create messages superset metadata from resource "
                            + supersetResourceName + ": "
                            + (ex.getMessage() != null ? ex.getMessage() : ""));
        }
        ELTSystem.getLogFacility().debug().write("Generating messages' superset...");
        long time = System.currentTimeMillis();
        ELTAllMessagesMetaData metaData = generateMessagesSupersetMetadata();
        saveMessagesSuperset(metaData, supersetResourceName);
        ELTSystem.getLogFacility().debug().write("Generating messages' superset - done in " + (System.currentTimeMillis() - time) + " ms.");
        
        return metaData;
    }
    
    /**
     * Gathers field tags per message type from every selected version into SupersetMessageInfo
     * sets, then turns each set into a single flat field group. User-defined message types are
     * kept out of the union and copied unchanged at the end.
     */
    protected static ELTAllMessagesMetaData generateMessagesSupersetMetadata() {
        String messageTitle = "Generating messages' superset";
        ELTAllMessagesMetaData userDefinedMetaData = FIXMessagesMetaData2.getUserDefinedMetaData();
        String[] userDefinedMessageTypes = userDefinedMetaData.getAllMessageTypes();
        String[] configurationSpecifiedMessageTypes = getSupersetTypes();
        ELTSystem.getLogFacility().debug().write(0, messageTitle + 
                (configurationSpecifiedMessageTypes.length > 0 ? " for message types: " + 
                        Arrays.toString(configurationSpecifiedMessageTypes) : " for all available message types"));
        IELTProtocol protocol = ELTSystem.protocol();
        Map messagesInfoMap = new HashMap<>(protocol.getMessagesInfo().getMessageInfoCount());
        // Header and Trailer are seeded up front so they appear in the result even if no version
        // supplies them; their name stays null.
        messagesInfoMap.put(HEADER, new SupersetMessageInfo(HEADER, 0));
        messagesInfoMap.put(TRAILER, new SupersetMessageInfo(TRAILER, 0));
        String[] supportedProtocolVersions = getSupersetVersions();
        String[] protocolVersionsToCheck = supportedProtocolVersions;
        ELTAllMessagesMetaData messagesMetaData;
        // With configuration checking on, every supported version's messages metadata is loaded,
        // but only versions in supportedProtocolVersions add fields.
        if (RunningProfile.isConfigurationChecked()) {
            protocolVersionsToCheck = ELTSystem.protocol().getSupportedVersions();
            ELTSystem.getLogFacility().debug().write(0, messageTitle + ": configuration check is ON. Loading all available messages' metadata...");
        }
        for (String protocolVersion : protocolVersionsToCheck) {
            if (!protocol.isVersionSupported(protocolVersion)) {
                ELTSystem.getLogFacility().debug().write(2, messageTitle + ": protocol version " + protocolVersion + " is not supported - skipping.");
                continue;
            }
            ELTSystem.getLogFacility().debug().write(2, messageTitle + ": scanning through " + protocolVersion + " protocol version...");
            messagesMetaData = protocol.getMessagesMetaData(protocolVersion);
            if (UtilityFunctions.indexOfInArray(protocolVersion, supportedProtocolVersions) != -1) {
                String[] messageTypes = configurationSpecifiedMessageTypes.length > 0 ?
                        configurationSpecifiedMessageTypes : messagesMetaData.getAllMessageTypes();
                // ensure that header and trailer types are never excluded from calculation
                messageTypes = UtilityFunctions.uniteArrays(messageTypes, defaultSectionTypes);
                // User-defined types are removed here and added unchanged after the loop.
                messageTypes = UtilityFunctions.excludeFromArray(messageTypes, userDefinedMessageTypes);
                for (String messageType : messageTypes) {
                    ELTMessageMetaData messageMetaData = messageType.equals(HEADER) ? messagesMetaData.getHeaderMetaData() :
                            (messageType.equals(TRAILER) ? messagesMetaData.getTrailerMetaData() :
                                    messagesMetaData.getMessageMetaData(messageType));
                    if (messageMetaData != null) {
                        int[] fields = messageMetaData.getFieldGroupMetadata().getMainGroupFields();
                        // The first version that has a type creates its info and supplies the
                        // name; later versions only add tags. The set removes duplicates, so
                        // {1,11,38} and {11,38,40} give {1,11,38,40}.
                        SupersetMessageInfo messageInfo = (SupersetMessageInfo) messagesInfoMap.get(messageType);
                        if (messageInfo == null) {
                            messageInfo = new SupersetMessageInfo(messageType, fields.length);
                            messageInfo.msgName_ = messageMetaData.getMessageName();
                            messagesInfoMap.put(messageType, messageInfo);
                        }
                        messageInfo.messageFieldsSuperset_.addAll(fields);
                    }
                }
            }
            ELTSystem.getLogFacility().debug().write(2, messageTitle + ": " + protocolVersion + " protocol version done");
        }
        ELTAllMessagesMetaData metaData = new ELTAllMessagesMetaData();
        for (SupersetMessageInfo messageInfo : (Collection<SupersetMessageInfo>) messagesInfoMap.values()) {
            String messageType = messageInfo.msgType_;
            // The group id is the message type and every superset tag is placed in it; build order
            // follows the IntHashSet iteration.
            ELTFieldGroupMetaData groupMetaData = new ELTFieldGroupMetaData();
            groupMetaData.setGroupId(messageType);
            groupMetaData.setGroupName(messageInfo.msgName_);
            int[] fieldsSuperset = messageInfo.messageFieldsSuperset_.toArray();
            for (int field : fieldsSuperset) {
                groupMetaData.addField(field, getFieldName(field));
            }
            ELTMessageMetaData messageMetaData = new ELTMessageMetaData(
                    fieldsSuperset);
            messageMetaData.setFieldGroupMetadata(groupMetaData);
            metaData.addMessageMetaData(messageType, messageMetaData);
            // Header and Trailer are stored both as ordinary message types and as the header and
            // trailer metadata.
            if (messageType.equals(HEADER)) {
                metaData.setHeaderMetaData(messageMetaData);
            }
            if (messageType.equals(TRAILER)) {
                metaData.setTrailerMetaData(messageMetaData);
            }
        }
        for (String messageType : userDefinedMessageTypes) {
            metaData.addMessageMetaData(messageType, userDefinedMetaData.getMessageMetaData(messageType));
        }
        return metaData;
    }
    
    /**
     * Saving failures are only logged; the caller still gets the generated metadata.
     */
    private static void saveMessagesSuperset(ELTAllMessagesMetaData messagesMetaData, String supersetResourceName) {
        XMLData messages = ELTMetaData.createEmptyMessagesXmlData();
        String[] messageTypes = messagesMetaData.getAllMessageTypes();
        Arrays.sort(messageTypes, new MessageTypeComparator());
        for (String messageType : messageTypes) {
            ELTFieldGroupMetaData messageFieldGroup = messagesMetaData
                    .getMessageMetaData(messageType).getFieldGroupMetadata();
            messages.addData(buildMessageXml(0, messageFieldGroup));
        }
        try {
            ResourceLoader.save(supersetResourceName,
                    UtilityFunctions.stringToBytes(messages.stringValue(true,
                            true)));
        } catch (ResourceLoaderException ex) {
            ELTSystem.getLogFacility().error().write(new Object[] {"Error while saving messages' superset: ", ex});
        }
    }

    /**
     * With groupTag 0, the element is the message root: Header and Trailer use their own element
     * name with no attributes, and any other type is a "Message" element with name and type
     * attributes. A nonzero tag gives a "Group" element named after that count field. Its fields
     * are written sorted by name, and a count field is followed by its nested group, built
     * recursively.
     */
    private static XMLData buildMessageXml(int groupTag, ELTFieldGroupMetaData fieldGroupMetaData) {
        XMLData xml;
        if (groupTag == 0) {
            String messageType = fieldGroupMetaData.getGroupId();
            xml = XMLData.newInstance(messageType.equals(HEADER) || messageType.equals(TRAILER) ? messageType :
                        "Message");
            if (!messageType.equals(HEADER) && !messageType.equals(TRAILER)) {
                xml.setAttributeValue("name", fieldGroupMetaData.getGroupName());
                xml.setAttributeValue("type", messageType);
            }
        } else {
            xml = XMLData.newInstance("Group");
            String groupName = getFieldName(groupTag);
            xml.setAttributeValue("name", groupName);
        }
        
        int[] fields = fieldGroupMetaData.getGroupFields(groupTag);
        String[] fieldNames = new String[fields.length];
        int field;
        for (int i = 0; i < fieldNames.length; i++) {
            field = fields[i];
            fieldNames[i] = getFieldName(field);
        }
        Arrays.sort(fieldNames);
        XMLData fieldXml;
        int fieldTag;
        for (String fieldName : fieldNames) {
            fieldXml = XMLData.newInstance("Field");
            fieldXml.setAttributeValue("name", fieldName);
            xml.addData(fieldXml);
            
            // The tag is looked up again by name because sorting the names lost the link to the
            // fields array.
            fieldTag = getFieldTag(fieldName);
            if (fieldGroupMetaData.isNumOfGroupsField(fieldTag)) {
                xml.addData(buildMessageXml(fieldTag, fieldGroupMetaData));
            }
        }
        return xml;
    }
    
    /**
     * Read from the "messagesSupersetVersions" attribute, split on comma, semicolon, tab or bar;
     * an empty value means every supported protocol version.
     */
    private static String[] getSupersetVersions() {
        String[] array = ELTSystem.getFixMetaData().getAttributeArrayValue(
                "messagesSupersetVersions", ",;\t|", true, EmptyArrays.STRING_ARRAY);
        return array.length > 0 ? array : ELTSystem.protocol().getSupportedVersions();
    }
    
    /**
     * An empty result means each version's own full list of message types is used.
     */
    private static String[] getSupersetTypes() {
        return ELTSystem.getFixMetaData().getAttributeArrayValue(
                "messagesSupersetTypes", ",;\t|", true, EmptyArrays.STRING_ARRAY);
    }
    
    private static String getFieldName(int field) {
        if (fieldNamesByTag == null) {
            initFieldCache();
        }
        String name = fieldNamesByTag.getValue(field);
        if (name == null) {
            // A miss is resolved and cached under the class lock; a hit reads the map without
            // locking.
            synchronized (ELTMessagesSuperset.class) {
                name = fieldsMetaData.getFieldName(field);
                fieldNamesByTag.put(field, name);
            }
        }
        return name;
    }
    
    private static int getFieldTag(String name) {
        if (fieldNamesByTag == null) {
            initFieldCache();
        }
        int tag = fieldNamesByTag.getKey(name);
        // Integer.MIN_VALUE means the name is not cached yet
        if (tag == Integer.MIN_VALUE) {
            synchronized (ELTMessagesSuperset.class) {
                tag = fieldsMetaData.getFieldTag(name);
                fieldNamesByTag.put(tag, name);
            }
        }
        return tag;
    }
    
    /**
     * Resets both the field metadata and the cache; callers invoke it only while the cache is
     * null.
     */
    private static synchronized void initFieldCache() {
        fieldsMetaData = ELTSystem.protocol().getFieldsMetaData();
        fieldNamesByTag = new IntToObjectDualHashMap();
    }
    
    /**
     * Accumulates one message type's field tags across versions; msgName_ comes from the first
     * version that defines the type.
     */
    private static class SupersetMessageInfo {
        public String msgType_;
        public String msgName_;
        public IntHashSet messageFieldsSuperset_;
        
        public SupersetMessageInfo(String msgType, int expectedSize) {
            msgType_ = msgType;
            messageFieldsSuperset_ = new IntHashSet(expectedSize);
        }
    }
    
    /**
     * Orders Header first, Trailer second, and all other types by String.compareTo; for example,
     * "D", "Trailer", "8" and "Header" sort to Header, Trailer, "8", "D".
     */
    private static class MessageTypeComparator implements Comparator<String> {
        @Override
        public int compare(String type1, String type2) {
            if (type1.equals(type2)) {
                return type1.compareTo(type2);
            }
            if (type1.equals(HEADER) || type2.equals(HEADER)) {
                return type1.equals(HEADER) ? -1 : 1;
            }
            if (type1.equals(TRAILER) || type2.equals(TRAILER)) {
                return type1.equals(TRAILER) ? -1 : 1;
            }
            return type1.compareTo(type2);
        }
    }
}
