/*
 * Builds, once per process, a tag-to-index table over the full set of field tags from a field
 * metadata source, the matching index-to-tag table, and two per-index flag arrays marking raw-data
 * fields and their length fields. intialize creates the single instance, and getInstance returns
 * it; getInstance returns null before that and again after uninitialize. The flag arrays are
 * indexed by field index, so the by-tag lookups go through fieldIndexList first. getDataTag and
 * getDataLengthTag pair each length tag with its data tag.
 */
package com.zalrizo.eltrader.message.fieldgroup.indexed;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.value.Value;

import java.util.Arrays;

final class ELTIndexedFieldsSuperSetMetaData {

    private static ELTIndexedFieldsSuperSetMetaData instance = null;

    private int[] fieldIndexList;
    private int[] reverseFieldIndexList;

    private boolean[] dataLengthFlags;
    private boolean[] dataFlags;

    /**
     * Synchronized so that concurrent first calls build a single instance; once built, later calls
     * return at once and ignore their argument, so the first metadata passed stays in use until
     * uninitialize.
     */
    public static synchronized void intialize(IFieldsMetaData fieldGroupedMetaData) {
        if (isInitialzied()) {
            return;
        }
        ELTSystem.getLogFacility().info().write("Indexing FieldsSuperSet ...");
        long start = System.currentTimeMillis();
        instance = new ELTIndexedFieldsSuperSetMetaData(fieldGroupedMetaData);
        long end = System.currentTimeMillis();
        ELTSystem.getLogFacility().info().write("Indexing FieldsSuperSet done in " + (end-start)
                + " ms.");
    }

    public static void uninitialize() {
        if (isInitialzied()) {
            instance = null;
        }
    }

    public static boolean isInitialzied() {
        return null != instance;
    }

    public static ELTIndexedFieldsSuperSetMetaData getInstance() {
        return instance;
    }

    public int[] getFieldIndexList() {
        return fieldIndexList;
    }

    public int[] getReverseFieldIndexesList() {
        return reverseFieldIndexList;
    }

    public boolean isItDataLengthFieldByTag(int tag) {
        // Only tags from 1 up to getMaxTag are looked up; tag 0, negatives and larger tags give
        // false without touching the arrays.
        if (tag > 0 && tag < fieldIndexList.length) {
            return dataLengthFlags[fieldIndexList[tag]];
        } else {
            return false;
        }
    }

    public boolean isItDataLengthFieldByIndex(int index) {
        if (index >= 0 && index < dataLengthFlags.length) {
            return dataLengthFlags[index];
        } else {
            return false;
        }
    }

    public boolean isItDataFieldByTag(int tag) {
        if (tag > 0 && tag < fieldIndexList.length) {
            return dataFlags[fieldIndexList[tag]];
        } else {
            return false;
        }
    }

    public boolean isItDataFieldByIndex(int index) {
        if (index >= 0 && index < dataFlags.length) {
            return dataFlags[index];
        } else {
            return false;
        }
    }

    /**
     * The data tag is normally the length tag plus one, e.g. 95 gives 96; 93 is the one exception
     * and maps to 89. getDataLengthTag below goes the other way: 96 gives 95 and 89 gives 93.
     */
    public int getDataTag(int tag) {
        return (tag == 93) ? 89 : (tag + 1);
    }

    public int getDataLengthTag(int tag) {
        return (tag == 89) ? 93 : (tag - 1);
    }

    /**
     * -1 marks a tag outside the range the table covers.
     */
    public int getFieldTagIndex(int tag) {
        if (tag > 0 && tag < fieldIndexList.length) {
            return fieldIndexList[tag];
        } else {
            return -1;
        }
    }

    /**
     * fieldIndexList is indexed directly by tag, so its length minus one is the highest tag it can
     * hold.
     */
    public int getMaxTag() {
        return fieldIndexList.length - 1;
    }

    /**
     * Unlike the by-index flag lookups there is no range check here; an index outside
     * reverseFieldIndexList throws ArrayIndexOutOfBoundsException.
     */
    public int getFieldTag(int index) {
        return reverseFieldIndexList[index];
    }

    private static boolean[] computeDataLengthFlags(
            IFieldsMetaData fieldGroupMetaData, int[] reverseIndexes) {
        final boolean[] flags = new boolean[reverseIndexes.length];
        Arrays.fill(flags, false);
        final int maxIndex = reverseIndexes.length - 1;
        // Index 0 is skipped and stays false; each other index is mapped back to its tag to fetch
        // that field's metadata, and a tag with no metadata stays false. Tag 9 is left false even
        // when its type is a length type.
        for (int i = 1; i <= maxIndex; i++) {
            ELTFieldMetaData fieldData =
                (ELTFieldMetaData) fieldGroupMetaData.getFieldMetaDataByTag(reverseIndexes[i]);
            if (null != fieldData) {
                if (9 != fieldData.getTag()) {
                    flags[i] = (Value.typeRawDataLen == fieldData.getType() || Value.typeLength == fieldData.getType());
                }
            }
        }
        return flags;
    }

    private static boolean[] computeDataFlags(
            IFieldsMetaData fieldGroupMetaData, int[] reverseIndexes) {
        final boolean[] flags = new boolean[reverseIndexes.length];
        Arrays.fill(flags, false);
        final int maxIndex = reverseIndexes.length - 1;
        for (int i = 1; i <= maxIndex; i++) {
            ELTFieldMetaData fieldData =
                (ELTFieldMetaData) fieldGroupMetaData.getFieldMetaDataByTag(reverseIndexes[i]);
            if (null != fieldData) {
                // Only fields of type typeRawData are marked, and unlike the length flags no tag
                // is excluded.
                flags[i] = (Value.typeRawData == fieldData.getType());
            }
        }
        return flags;
    }

    private ELTIndexedFieldsSuperSetMetaData(IFieldsMetaData fieldGroupMetaData) {
        // Order matters: the reverse table is derived from the primary one, and both flag arrays
        // are built over the reverse table so they share its index positions.
        this.fieldIndexList = ELTIndexingUtilityFunctions.createPrimaryIndexesList(fieldGroupMetaData.getFieldTags());
        this.reverseFieldIndexList = ELTIndexingUtilityFunctions.createReverseIndexesList(fieldIndexList);
        this.dataLengthFlags = computeDataLengthFlags(fieldGroupMetaData, reverseFieldIndexList);
        this.dataFlags = computeDataFlags(fieldGroupMetaData, reverseFieldIndexList);
    }

}
