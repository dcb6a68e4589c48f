/*
 * Keeps field metadata reachable by tag and by identifier, using three indexes inherited from
 * BaseFieldsMetaData: identifier to metadata, tag to metadata and identifier to tag. Entries enter
 * through addFieldMetaData or the copying constructor, and both fill the indexes from the same
 * objects. The getters narrow the base class results to AbstractFieldMetaData, the one type this
 * class accepts, because only that type supplies a tag.
 */
package com.zalrizo.util;

import com.zalrizo.util.map.IntToObjectHashMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

public class FieldsMetaData extends BaseFieldsMetaData {
    public FieldsMetaData() {
    }

    /**
     * @param initialCapacity
     * @param loadFactor
     */
    public FieldsMetaData(int initialCapacity, float loadFactor) {
        super(PrimeNumbers.getNearestGreaterPrime(initialCapacity), loadFactor);
    }

    /**
     * @param map
     */
    public FieldsMetaData(IntToObjectHashMap map) {
        // The tag map is copied, and the identifier indexes are then built from its values, so
        // every index starts from the same entries.
        tagMetaDataMap_ = new IntToObjectHashMap(map);
        idMetaDataMap_ = new HashMap(PrimeNumbers
                .getNearestGreaterPrime(idMetaDataMap_.size()), 1);
        for (IFieldMetaData af : tagMetaDataMap_
                .values()) {
            idMetaDataMap_.put(af.getIdentifier(), af);
            idTagMap_.put(af.getIdentifier(), ((AbstractFieldMetaData) af)
                    .getTag());
        }
    }

    /**
     * @param fields
     * @return AbstractFieldMetaData[]
     */
    public AbstractFieldMetaData[] getFieldsMetaData(int[] fields) {
        // Slot i holds the lookup for fields[i], so the result has the input's length and order,
        // and an empty array gives an empty result.
        final int len = fields.length;
        final AbstractFieldMetaData[] res = new AbstractFieldMetaData[len];
        for (int i = 0; i < len; i++)
            res[i] = getFieldMetaData(fields[i]);
        return res;
    }

    /**
     * @param fields
     * @return AbstractFieldMetaData[]
     */
    public AbstractFieldMetaData[] getFieldsMetaData(String[] fields) {
        final int len = fields.length;
        final AbstractFieldMetaData[] res = new AbstractFieldMetaData[len];
        for (int i = 0; i < len; i++)
            res[i] = getFieldMetaData(fields[i]);
        return res;
    }

    /**
     * The identifier is cast to String, so this works only while identifiers are Strings.
     */
    public String getFieldName(int fieldTag) {
        return (String) super.getFieldIdByTag(fieldTag);
    }

    public int getFieldTag(String fieldName) {
        return super.getFieldTagById(fieldName);
    }

    public AbstractFieldMetaData getFieldMetaData(int fieldTag) {
        return (AbstractFieldMetaData) super.getFieldMetaDataByTag(fieldTag);
    }

    public AbstractFieldMetaData getFieldMetaData(String fieldName) {
        return (AbstractFieldMetaData) super.getFieldMetaDataById(fieldName);
    }

    public AbstractFieldMetaData getFieldMetaDataByName(String fieldName) {
        return getFieldMetaData(fieldName);
    }

    public AbstractFieldMetaData removeFieldMetaData(int fieldTag) {
        return (AbstractFieldMetaData) super.removeFieldMetaDataByTag(fieldTag);
    }

    public IFieldMetaData removeFieldMetaDataByName(String fieldName) {

        return super.removeFieldMetaDataById(fieldName);

    }

    /**
     * Any other IFieldMetaData type is rejected because the tag can only be read through
     * AbstractFieldMetaData.getTag.
     */
    @Override
    public void addFieldMetaData(IFieldMetaData metaData) {
        if (!(metaData instanceof AbstractFieldMetaData))
            throw new IllegalArgumentException(
                    "This class operates only with AbstractFieldMetaData");
        AbstractFieldMetaData fmd = (AbstractFieldMetaData) metaData;
        int tag = fmd.getTag();
        // Each index is written with put, so a repeated identifier or tag replaces the older entry
        // under that key. Nothing here removes an entry left under a metadata object's previous
        // tag.
        idMetaDataMap_.put(fmd.getIdentifier(), metaData);
        tagMetaDataMap_.put(tag, metaData);
        idTagMap_.put(metaData.getIdentifier(), tag);
    }

    public String[] getFieldsNames() {
        return UtilityFunctions.toStringArray(getAllFieldIds());
    }

    @Override
    public String toString() {
        // Keys are sorted so entries print in identifier order, one per line; Arrays.sort needs
        // the identifiers to be mutually Comparable.
        Object[] keys = idMetaDataMap_.keySet().toArray();
        Arrays.sort(keys);
        StringBuffer f = new StringBuffer();
        for (int i = 0; i < keys.length; i++) {
            f.append(((AbstractFieldMetaData) idMetaDataMap_.get(keys[i]))
                    .toString());
            f.append("\n");
        }
        return f.toString();
    }

}
