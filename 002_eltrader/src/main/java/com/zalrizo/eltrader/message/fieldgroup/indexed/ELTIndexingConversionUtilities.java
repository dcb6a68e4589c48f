/*
 * Turns tag-based field and message metadata into indexed objects: one ELTIndexedProtocolVersion
 * holding version-specific field metadata, and one ELTIndexedMessageMetaData per message type,
 * each with a tree of ELTIndexedFieldGroupMetaData for its repeating groups. createProtocolVersion
 * builds the version object first and only then calls completeConstruction with the message
 * metadata, because each message object is constructed with a reference to that version and each
 * group with a reference to its parent. Every message is processed as header, body and trailer, in
 * that order, for tag lists, required-field data and subgroups alike. Helper methods extract the
 * required tags, flags and conditions, the default values, and the subset of tags listed in the
 * message's whole-message arrays.
 */
package com.zalrizo.eltrader.message.fieldgroup.indexed;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTAllMessagesMetaData;
import com.zalrizo.eltrader.message.ELTFieldGroupMetaData;
import com.zalrizo.eltrader.message.ELTFieldVersionSpecificMetaData;
import com.zalrizo.eltrader.message.ELTMessageMetaData;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.map.IntToIntHashMap;
import com.zalrizo.util.value.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Utilities class that contains methods to parse non-indexed metadata and transform it to indexed metadata,
 * which splits on different metadata entities.
 */

public final class ELTIndexingConversionUtilities {
    /**
     * Private constructor; only the static methods are used.
     */
    private ELTIndexingConversionUtilities() {}

    /* ============================================== PROTOCOL INDEXING ================================================= */

    public static ELTIndexedProtocolVersion createProtocolVersion(final String                        protocolName,
                                                                  final String                        wireProtocolVersion,
                                                                  final IFieldsMetaData               allFieldsMetaData,
                                                                  final IFieldsMetaData               versionFieldsMetaData,
                                                                  final ELTAllMessagesMetaData messagesMetaData) {
        // The superset field metadata is initialized once, from the first allFieldsMetaData that
        // arrives here; later protocol versions reuse it as it is.
        if (!ELTIndexedFieldsSuperSetMetaData.isInitialzied()) {
            ELTIndexedFieldsSuperSetMetaData.intialize(allFieldsMetaData);
        }

        ELTSystem.getLogFacility().info().write("Indexing "+protocolName+" ...");
        final long startTime = System.currentTimeMillis();
        // The version is constructed with its field metadata only, because the message metadata
        // built next needs this object as its owner.
        final ELTIndexedProtocolVersion protocolVersion = new ELTIndexedProtocolVersion(protocolName,
                                                                                  wireProtocolVersion,
                                                                                  convertToVersionSpecific(versionFieldsMetaData.getAllFieldMetaDatas()));
        // Second construction step: the message metadata array is attached once every message has
        // been built against protocolVersion.
        protocolVersion.completeConstruction(createMessageMetadatas(protocolVersion, allFieldsMetaData, versionFieldsMetaData, messagesMetaData));
        final long endTime = System.currentTimeMillis();
        ELTSystem.getLogFacility().info().write("Indexing "+protocolName+" done in "+(endTime-startTime)+" ms.");
        return protocolVersion;
    }

    /* ============================================== MESSAGE INDEXING ================================================= */

    static/*package*/ELTIndexedMessageMetaData[] createMessageMetadatas(final ELTIndexedProtocolVersion protocolVersion,
                                                                     final IFieldsMetaData               allFieldsMetaData,
                                                                     final IFieldsMetaData               versionFieldsMetaData,
                                                                     final ELTAllMessagesMetaData messagesMetaData) {
        // Message metadata ids run 0, 1, 2, … in the order in which the iterator yields message
        // types.
        int msgMetaIdGenerator = 0;
        final ArrayList messageMetadatas = new ArrayList(100);

        final Iterator         iter              = messagesMetaData.getMessageTypeIterator();
        // Reused for every message; its three slots are overwritten on each pass before being
        // read.
        final Object[]         requiredInfoSrc   = new Object[3];
        int[]                  header_mainGroupTagsList;
        int[]                  body_mainGroupTagsList;
        int[]                  trailer_mainGroupTagsList;
        int[]                  allTagsFromMessage;
        Object[]               requiredFieldsProperties;
        Object[]               bodyRequiredFieldsProperties;
        Object[]               tailerRequiredFieldsProperties;
        ELTIndexedMessageMetaData  msgMeta;
        ELTMessageMetaData header; //local cash value
        ELTMessageMetaData trailer; //local cash value
        while (iter.hasNext()) {
            final String            messageType      = (String)iter.next();
            final ELTMessageMetaData messageMetaData = messagesMetaData.getMessageMetaData(messageType);
                                                                                              header      = messageMetaData.getHeaderMetaData();
                                                                                              trailer     = messageMetaData.getTrailerMetaData();
            // Each section's main-group tags are its group-0 fields plus its user-defined fields;
            // see getMainGroupTagsList.
            header_mainGroupTagsList  = getMainGroupTagsList(header);
            body_mainGroupTagsList    = getMainGroupTagsList(messageMetaData);
            trailer_mainGroupTagsList = getMainGroupTagsList(trailer);
            // The full tag list joins header, body and trailer in that order.
            allTagsFromMessage        = UtilityFunctions.uniteArrays(header_mainGroupTagsList,
                                                                     UtilityFunctions.uniteArrays(body_mainGroupTagsList,
                                                                                                  trailer_mainGroupTagsList));
            // Each section's required tags are checked against that section's own metadata,
            // because the required flags and conditions are looked up there.
            requiredFieldsProperties       = getRequiredFieldsProperties(header_mainGroupTagsList, header);
            bodyRequiredFieldsProperties   = getRequiredFieldsProperties(body_mainGroupTagsList, messageMetaData);
            tailerRequiredFieldsProperties = getRequiredFieldsProperties(trailer_mainGroupTagsList, trailer);
            // Tags, flags and conditions are each joined in the same header, body, trailer order
            // as the tag list.
            requiredInfoSrc[0]    = UtilityFunctions.uniteArrays((int[])requiredFieldsProperties[0],
                                                  UtilityFunctions.uniteArrays((int[])bodyRequiredFieldsProperties[0],
                                                                               (int[])tailerRequiredFieldsProperties[0]));
            requiredInfoSrc[1]    = UtilityFunctions.uniteArrays((int[])requiredFieldsProperties[1],
                                                  UtilityFunctions.uniteArrays((int[])bodyRequiredFieldsProperties[1],
                                                                               (int[])tailerRequiredFieldsProperties[1]));
            requiredInfoSrc[2] = UtilityFunctions.uniteArrays((BoolExpr[])requiredFieldsProperties[2],
                                                   UtilityFunctions.uniteArrays((BoolExpr[])bodyRequiredFieldsProperties[2],
                                                                                (BoolExpr[])tailerRequiredFieldsProperties[2]));

            // The body's required tags are passed on their own, alongside the required data joined
            // across all three sections.
            msgMeta = new ELTIndexedMessageMetaData(protocolVersion,
                                               msgMetaIdGenerator++,
                                               messageType,
                                               allTagsFromMessage,
                                               getDefaultValues(allTagsFromMessage, allFieldsMetaData, versionFieldsMetaData, messageMetaData),
                                               (int[])bodyRequiredFieldsProperties[0], (int[])requiredInfoSrc[0], (int[])requiredInfoSrc[1], (BoolExpr[])requiredInfoSrc[2],
                                               getUnencriptedTagList(allTagsFromMessage, messageMetaData));

            messageMetadatas.add(msgMeta);

            // Repeating groups are collected starting at group tag 0, the main group, for the
            // header, then the body, then the trailer, all attached to the same message metadata.
            parseSubgroupMetadatas(msgMeta, 0, allFieldsMetaData, versionFieldsMetaData, messageMetaData.getHeaderMetaData());
            parseSubgroupMetadatas(msgMeta, 0, allFieldsMetaData, versionFieldsMetaData, messageMetaData);
            parseSubgroupMetadatas(msgMeta, 0, allFieldsMetaData, versionFieldsMetaData, messageMetaData.getTrailerMetaData());

        }
        return (ELTIndexedMessageMetaData[])messageMetadatas.toArray(new ELTIndexedMessageMetaData[messageMetadatas.size()]);
    }

    static /*package*/void parseSubgroupMetadatas(final ELTIndexedFieldGroupMetaData    parent,
                                                        final int                         subgroupTag,
                                                        final IFieldsMetaData             allFieldsMetaData,
                                                        final IFieldsMetaData             versionFieldsMetaData,
                                                        final ELTMessageMetaData msgMeta) {
        // Recursive, depth-first walk. For each field of group subgroupTag that is a
        // number-of-groups field, it builds a group metadata from that field's own fields,
        // attaches it to parent, and then descends into it. For example, if main-group field 100
        // counts a group of {101,102} and 102 counts a group of {103}, a group 100 is added under
        // the message and a group 102 under group 100. The recursion stops at groups that contain
        // no nested groups.
        final ELTFieldGroupMetaData originalMetadata = msgMeta.getFieldGroupMetadata();
        if (originalMetadata.containsGroups(subgroupTag)) {
            final int[] groupFields = originalMetadata.getGroupFields(subgroupTag);
            for (int i = 0, l = groupFields.length; i < l; i++) {
                if (originalMetadata.isNumOfGroupsField(groupFields[i])) {
                    final int[] subgroupFields = originalMetadata.getGroupFields(groupFields[i]);
                    Object[] requiredFieldsProperties = getRequiredFieldsProperties(subgroupFields, msgMeta);
                    // Group metadata is keyed by the counting field's tag and gets the same kinds
                    // of data as a message: tags, defaults, required tags, flags and conditions,
                    // and the filtered tag list.
                    ELTIndexedFieldGroupMetaData fieldGroupMetadata = new ELTIndexedFieldGroupMetaData(groupFields[i],
                                                                                                 parent,
                                                                                                 subgroupFields,
                                                                                                 getDefaultValues(subgroupFields, allFieldsMetaData, versionFieldsMetaData, msgMeta),
                                                                                                 (int[])          requiredFieldsProperties[0],
                                                                                                 (int[])          requiredFieldsProperties[1],
                                                                                                 (BoolExpr[])requiredFieldsProperties[2],
                                                                                                 getUnencriptedTagList(subgroupFields, msgMeta));
                    // The group is attached to its parent before its own subgroups are parsed, so
                    // children are added under an already attached group.
                    parent.addSubgroupMetadata(fieldGroupMetadata);
                    parseSubgroupMetadatas(fieldGroupMetadata, groupFields[i], allFieldsMetaData, versionFieldsMetaData, msgMeta);
                }
            }
        }
    }

    /* ============================================== UTILITY METHODS ================================================= */

    /* Create versionSpecific FieldMetaData array based on IFieldMetaData array */
    static/*package*/ELTFieldVersionSpecificMetaData[] convertToVersionSpecific(final IFieldMetaData[] in) {
        // System.arraycopy checks each element's runtime type and throws ArrayStoreException if
        // any element is not an ELTFieldVersionSpecificMetaData.
        final ELTFieldVersionSpecificMetaData[] out = new ELTFieldVersionSpecificMetaData[in.length];
        System.arraycopy(in, 0, out, 0, out.length);
        return out;
    }

    /* Create int array with list of tags that should be presented in message */
    static/*package*/int[] getMainGroupTagsList(final ELTMessageMetaData messageMetaData) {
        return UtilityFunctions.uniteArrays(messageMetaData.getFieldGroupMetadata().getGroupFields(0),
                                            messageMetaData.getUserDefinedMessageFields());
    }

    /* Returns an array of three elements:
       [0] - arrayOfRequiredTags
       [1] - arrayOfRequiredFlags
       [2] - arrayOfCondition */
    static/*package*/Object[] getRequiredFieldsProperties(final int[] tagsList, final ELTMessageMetaData messageMetaData) {
        // Required tags are collected into a map keyed by tag, so the output follows the map's key
        // iteration order, not the order of tagsList.
        final IntToIntHashMap    required         = new IntToIntHashMap(tagsList.length);
        // Field types are looked up in the protocol's full field set, not in the version's own
        // fields.
        final FieldsMetaData fieldsMetaData = ELTSystem.protocol().getFieldsMetaData();
        for (int i = 0; i < tagsList.length; i++) {
            final int fieldRequiredFlag = messageMetaData.getFieldRequiredFlag(tagsList[i]);
            final int tag             = tagsList[i];
            final int type            = fieldsMetaData.getFieldMetaData(tag).getType();
            // Keeps fields with a nonzero required flag, excluding tags 9 and 10 and fields of
            // type typeRawDataLen or typeLength. For example, tags {35 flag 1, 44 flag 2, 9 flag
            // 1} keep 35 and 44, giving flags {1,2} and conditions {null, condition of 44}, in map
            // order.
            if (0 != fieldRequiredFlag
                      && tag != 9
                      && tag != 10
                      && type != Value.typeRawDataLen
                      && type != Value.typeLength) {
                required.put(tag, fieldRequiredFlag);
            }
        }
        // The three arrays share the same length and position, so element i of each describes the
        // same tag.
        final int[]      arrayOfRequiredTags  = new int[required.size()];
        final int[]      arrayOfRequiredFlags = new int[required.size()];
        final BoolExpr[] arrayOfCondition     = new BoolExpr[required.size()];
        Arrays.fill(arrayOfCondition, null);
        final IIntIterator iter = required.intKeyIterator();
        int i = 0;
        while (iter.hasNext()) {
            arrayOfRequiredTags[i] = iter.next();
            arrayOfRequiredFlags[i] = required.get(arrayOfRequiredTags[i]);
            // flag 2 marks a conditionally required field
            if (2 == arrayOfRequiredFlags[i]) {
                // Conditions are read from the group metadata of the section passed in; fields
                // with other flags keep a null condition.
                arrayOfCondition[i] = messageMetaData.getFieldGroupMetadata().getCondition(arrayOfRequiredTags[i]);
            }
            i++;
        }
        // Returned untyped; callers cast slot 0 to int[], slot 1 to int[] and slot 2 to
        // BoolExpr[].
        return new Object[]{arrayOfRequiredTags, arrayOfRequiredFlags, arrayOfCondition};
    }

    /* Create array of default values for the tags from the parameter */
    static/*package*/ELTValue[] getDefaultValues(final int[]                  tags,
                                               final IFieldsMetaData        allFieldsMetaData,
                                               final IFieldsMetaData        versionFieldsMetaData,
                                               final ELTMessageMetaData msgMeta) {

        // One slot per tag, in tag order; every slot stays null when msgMeta or its field group
        // metadata is null.
        final ELTValue[] values = new ELTValue[tags.length];
        Arrays.fill(values, null);
        final ELTFieldGroupMetaData fieldGroupMetaData;
        if (null != msgMeta && null != (fieldGroupMetaData = msgMeta.getFieldGroupMetadata())) {
            for (int i = 0, l = tags.length; i < l; i++) {
                // The version's own field metadata takes precedence, and the full field set is
                // used only when the version has no entry for the tag.
                AbstractFieldMetaData fieldMetaDataForTag = (AbstractFieldMetaData)versionFieldsMetaData.getFieldMetaDataByTag(tags[i]);
                if (null == fieldMetaDataForTag) {
                    fieldMetaDataForTag = (AbstractFieldMetaData)allFieldsMetaData.getFieldMetaDataByTag(tags[i]);
                }
                // The default is looked up by field name in the group's metadata and wrapped with
                // the field's type.
                values[i] = new ELTValue(fieldGroupMetaData.getDefaultFieldStringValue(fieldMetaDataForTag.getName()),
                                     fieldMetaDataForTag.getType());
            }
        }
        return values;
    }

    static/*package*/int[] getUnencriptedTagList(final int[]                  tags,
                                               final ELTMessageMetaData msgMeta) {
        int[] result;
        // When the message has no such arrays, the result is an empty array rather than null.
        final int[][] wholeMessageUnencryptedFields = msgMeta.getWholeMessageUnencryptedFields();
        if (null == wholeMessageUnencryptedFields) {
            result = new int[0];
        } else {
            // Joins the four arrays into one lookup list.
            final int[] encriptedTags = UtilityFunctions.uniteArrays(wholeMessageUnencryptedFields[0],
                                                                     UtilityFunctions.uniteArrays(wholeMessageUnencryptedFields[1],
                                                                                                  UtilityFunctions.uniteArrays(wholeMessageUnencryptedFields[2],
                                                                                                                               wholeMessageUnencryptedFields[3])));
            // Sorted so that Arrays.binarySearch below returns correct results.
            Arrays.sort(encriptedTags);
            int count = 0;
            boolean[] inclusionMask = new boolean[tags.length];
            Arrays.fill(inclusionMask, false);
            // First pass: records which input tags appear in the lookup list and counts them, so
            // the result can be allocated at its exact size.
            for (int i = 0, l = tags.length; i < l; i++) {
                if (true == (inclusionMask[i] = (Arrays.binarySearch(encriptedTags, tags[i]) >= 0))) {
                    count++;
                }
            }
            result = new int[count];
            // Second pass: copies the marked tags, keeping their input order; for example, tags
            // {35,49,56} with a lookup list containing 49 and 56 give {49,56}.
            for (int i = 0, j = 0, l = tags.length; i < l; i++) {
                if (inclusionMask[i])
                    result[j++] = tags[i];
            }
        }
        return result;
    }

}
