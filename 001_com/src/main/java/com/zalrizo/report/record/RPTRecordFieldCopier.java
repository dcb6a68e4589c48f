package com.zalrizo.report.record;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.IntToIntHashMap;

import java.util.Map;

/**
 * Convenience class used to copy data from one record or update to another where a move between schemas is used: 
 * - a generic schema to a view-specific one
 * - a view-specific to generic schema
 *
 * It can also be used to build updates with the proper (view-specific) ordering of fields out of input updates expressed
 * in a generic ordering of the fields in the updates.
 */
public final class RPTRecordFieldCopier implements Cloneable 
{
    /**
     * Holds all field mappings; copies made by getThreadLocalCopy deep-copy it, but clone shares
     * it.
     */
    private final RPTRecordFieldMapper mapper;

    /**
     * Ctor.
     *
     * @param sourceContext
     * @param destinationContext
     */
    public RPTRecordFieldCopier(IRPTRecordContext sourceContext, IRPTRecordContext destinationContext)
    {
        mapper = new RPTRecordFieldMapper(sourceContext, destinationContext);
    }
    
    /**
     * Ctor.
     *
     * @param sourceContext
     * @param destinationContext
     * @param fieldMap source to destination field map
     */
    public RPTRecordFieldCopier(IRPTRecordContext sourceContext, IRPTRecordContext destinationContext, Map<Object, Object> fieldMap)
    {
        this(sourceContext, destinationContext);

        // Pairs whose ids are unknown or whose kinds differ are skipped by mapField without an
        // error.
        for (Object key : fieldMap.keySet()) {
            mapper.mapField(key, fieldMap.get(key));
        }
    }

    /**
     * Clone ctor.
     *
     * @param source
     */
    public RPTRecordFieldCopier(RPTRecordFieldCopier source) {
        mapper = new RPTRecordFieldMapper(source.mapper);
    }

    /**
     *
     * @return a thread-local copy of self.
     */
    public RPTRecordFieldCopier getThreadLocalCopy() {
        return threadLocalCopier.get();
    }

    /**
     * Each thread gets its own deep copy, built under this instance's lock so the source mapper is
     * not read while another thread copies it. Mappings added later to this instance do not reach
     * copies that already exist.
     */
    private final ThreadLocal<RPTRecordFieldCopier> threadLocalCopier =
            new ThreadLocal<RPTRecordFieldCopier> () {
                protected RPTRecordFieldCopier initialValue() {
                    synchronized(RPTRecordFieldCopier.this) {
                        return new RPTRecordFieldCopier(RPTRecordFieldCopier.this);
                    }
                }
            };

    /**
     *
     * @return a clone of self.
     */
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy: the clone shares the same mapper, so mappings added to either one show up
        // in both.
        return super.clone();
    }

    /**
     *
     * @param sourceFieldId
     * @param destFieldId
     * @return self
     */
    public RPTRecordFieldCopier mapField(Object sourceFieldId, Object destFieldId) {
        mapper.mapField(sourceFieldId, destFieldId);
        return this;
    }

    /**
     *
     * @return self
     */
    public RPTRecordFieldCopier mapAllFieldsWithSameIds() {
        mapper.mapAllFieldsWithSameIds();
        return this;
    }

    /**
     * Convenience method to map fields that are the same in the source and destination schemas.
     * @param sdo
     * @return self
     */
    public RPTRecordFieldCopier mapFieldsWithSameIds(IFieldsMetaData sdo) {
        mapper.mapFieldsWithSameIds(sdo);
        return this;
    }

    /**
     * Utility method to copy the mapped field values between two records.
     *
     * @param source
     * @param destination
     */
    public void copy(IRPTRecord source, IRPTMutableRecord destination) {
        copy(source, destination, false);
    }

    /**
     * Utility method to copy the mapped field values between two records.
     *
     * @param source
     * @param destination
     * @param onlyUpdate if true, only values that differ are written to the destination
     */
    public void copy(IRPTRecord source, IRPTMutableRecord destination, boolean onlyUpdate) 
    {
        IRPTRecordContext sourceContext = mapper.getSourceContext();
        // Walks the shared hash map iterator, so two concurrent copies on the same instance
        // interfere; use getThreadLocalCopy per thread.
        for (IntToIntHashMap.Entry mapEntry = mapper.getFirstEntry(); mapEntry != null; mapEntry = mapper.getNextEntry()) {
            int srcIndex = mapEntry.getKey();
            int dstIndex = mapEntry.getValue();

            if (sourceContext.isFieldNumericAt(srcIndex))
            {
                // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, so
                // onlyUpdate skips a NaN write but still writes -0.0 over 0.0.
                if ( !onlyUpdate || Double.compare(source.getNumericFieldValueAt(srcIndex), destination.getNumericFieldValueAt(dstIndex)) != 0)
                    destination.setNumericFieldValueAt(source.getNumericFieldValueAt(srcIndex), dstIndex);
            }
            else 
            {
                if ( !onlyUpdate || !UtilityFunctions.eq(source.getStringFieldValueAt(srcIndex),destination.getStringFieldValueAt(dstIndex)))
                    destination.setStringFieldValueAt(source.getStringFieldValueAt(srcIndex),dstIndex);
            }
        }
    }

    /**
     * Convenience method to apply a record update to a record.
     *
     * @param update
     * @param destination
     */
    public void applyUpdateToRecord(IRPTRecordUpdate update, IRPTMutableRecord destination) 
    {
        // An update entry i spans both kinds; getUpdatedFieldIndexInRecord gives its index in the
        // source record, which is then mapped to the destination.
        int updCount = update.getUpdatedStringFieldCount() + update.getUpdatedNumericFieldCount();
        for (int i = 0; i < updCount; i++)
        {
            int updatedFieldIndex = update.getUpdatedFieldIndexInRecord(i);
            int destinationFieldIndex = mapper.getDestinationIndex(updatedFieldIndex);
            if (destinationFieldIndex != RPTRecordFieldMapper.UNDEFINED_VALUE)
            {
                if (update.isUpdatedFieldNumericAt(i)) 
                {
                    // This is a numeric field.
                    destination.setNumericFieldValueAt(update.getUpdatedNumericFieldValueAt(i), destinationFieldIndex);
                }
                else 
                {
                    // This is a string field.
                    destination.setStringFieldValueAt(update.getUpdatedStringFieldValueAt(i), destinationFieldIndex);
                }
            }
        }
    }

    /**
     * Convenience method to create a record update from another record update.
     *
     * @return a new record update that contains all updated fields in the source update that have a mapping defined,
     * or null if there are none.
     */
    public IRPTRecordUpdate createRecordUpdate(IRPTRecordUpdate update) 
    {
        int numDataCount = 0;
        int stringDataCount = 0;
        // First pass only counts mapped fields by kind, so the arrays below can be sized exactly.
        // For example 3 numeric and 2 string updates with one string unmapped give sizes 3 and 1.
        int updCount = update.getUpdatedStringFieldCount() + update.getUpdatedNumericFieldCount();
        for (int i = 0; i < updCount; i++) 
        {
            int updatedFieldIndex = update.getUpdatedFieldIndexInRecord(i);
            if (mapper.getDestinationIndex(updatedFieldIndex) != RPTRecordFieldMapper.UNDEFINED_VALUE)
                if (update.isUpdatedFieldNumericAt(i))
                    numDataCount++; 
                else
                    stringDataCount++;
        }
        // When no updated field is mapped, no empty update is created and callers get null.
        if (numDataCount > 0 || stringDataCount > 0) {
            // There are some fields that need to be updated.
            int[] destinationNumericFieldIndices = new int[numDataCount];
            int[] destinationStringFieldIndices = new int[stringDataCount];
            double[] numericData = new double[numDataCount];
            String[] stringData = new String[stringDataCount];
            // The counters are reset so they can serve as write positions in the second pass,
            // which must apply the same filter as the first.
            numDataCount = 0;
            stringDataCount = 0;
            updCount = update.getUpdatedStringFieldCount() + update.getUpdatedNumericFieldCount();
            for (int i = 0; i < updCount; i++) 
            {
                int updatedFieldIndex = update.getUpdatedFieldIndexInRecord(i);
                int destinationFieldIndex = mapper.getDestinationIndex(updatedFieldIndex);
                if (destinationFieldIndex != RPTRecordFieldMapper.UNDEFINED_VALUE)
                    if (update.isUpdatedFieldNumericAt(i)) {
                        destinationNumericFieldIndices[numDataCount] = destinationFieldIndex;
                        numericData[numDataCount++] = update.getUpdatedNumericFieldValueAt(i);
                    }
                    else {
                        destinationStringFieldIndices[stringDataCount] = destinationFieldIndex;
                        stringData[stringDataCount++] = update.getUpdatedStringFieldValueAt(i);
                    }
            }
            // The new update keeps the source identifier but is expressed in the destination
            // context.
            return new RPTDefaultRecordUpdate(update.getIdentifier(), destinationNumericFieldIndices, destinationStringFieldIndices, numericData,
                    stringData, mapper.getDestinationContext());
        }

        return null;
    }

    public String toString() {
        StringBuilder strBuf = new StringBuilder("RPT Record Field Copier: ");
        strBuf.append(mapper);
        return strBuf.toString();
    }
}
