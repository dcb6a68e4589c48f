/*
 * Fills a field value for the current record by first asking a plain delegate filler. When that
 * fails, it treats the field as packed inside a composite field whose helper unpacks the record
 * into a fields container. getInstance sets the record and resets the composite cache, so it must
 * be called before fillValue; the delegate is handed the record and purged on every call. The last
 * unpacked container is cached by composite identifier, so several packed fields of the same
 * composite on one record are unpacked only once.
 */
package com.zalrizo.report.util;

import com.zalrizo.report.fields.IRPTCompositeFieldHelper;
import com.zalrizo.report.fields.IRPTCompositeFieldMetaData;
import com.zalrizo.report.fields.IRPTPackedFieldMetaData;
import com.zalrizo.report.fields.RPTCompositeFieldException;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.util.FieldsContainer;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.value.Value;

/**
 * Implementation of IRPTRecordFieldValueFiller that knows about packed and
 * composite fields in record and uses IRPTCompositeFieldHelper for unpacking
 * information.
 */
public class RPTCompositeFieldValueFiller<T extends IRPTRecord> implements IRPTRecordFieldValueFiller<T> {
    private IRPTRecordFieldValueFiller<T> delegate;
    private IFieldsMetaData fieldsMetaData;
    private T record;

    /**
     * Identifier of the composite whose unpacked values are held in cachedContainer; null means
     * nothing is cached for the current record.
     */
    private Object compositeIdentifier;
    private FieldsContainer cachedContainer;

    /**
     * Creates instance from delegate (must be simple) and fields meta data
     *
     * @param delegate       delegate, simple IRPTRecordFieldValueFiller
     * @param fieldsMetaData meta data used to look up packed & composite fields
     */
    public RPTCompositeFieldValueFiller(IRPTRecordFieldValueFiller<T> delegate, IFieldsMetaData fieldsMetaData) {
        this.delegate = delegate;
        this.fieldsMetaData = fieldsMetaData;
    }

    /**
     * Replaces fields meta data
     *
     * @param fieldsMetaData the new fields meta data
     */
    public void setFieldsMetaData(IFieldsMetaData fieldsMetaData) {
        this.fieldsMetaData = fieldsMetaData;
    }

    /**
     * Returns current record
     *
     * @return the current record
     */
    public T getRecord() {
        return record;
    }

    @Override
    public IValueFiller getInstance(T record) {
        this.record = record;
        // Clearing the identifier forces a fresh unpack for the new record, since the cached
        // container belongs to the previous one.
        this.compositeIdentifier = null;
        return this;
    }

    @Override
    public void purge() {
        // Only the record is dropped; the cached container and its identifier stay until the next
        // getInstance.
        this.record = null;
    }

    @Override
    public boolean fillValue(Object fieldId, Value value) {
        boolean filled;
        try {
            filled = delegate.getInstance(record).fillValue(fieldId, value);
        } finally {
            // Purging in finally leaves the delegate without a record even if its fillValue
            // throws.
            delegate.purge();
        }

        if (!filled) {
            // The field counts as packed only if its meta data is IRPTPackedFieldMetaData;
            // otherwise compositeFieldData stays null and the delegate's false is returned.
            IFieldMetaData packedFieldMetaData = fieldsMetaData.getFieldMetaDataById(fieldId);
            IFieldMetaData compositeFieldData = null;

            if (packedFieldMetaData instanceof IRPTPackedFieldMetaData) {
                Object compositeFieldId = ((IRPTPackedFieldMetaData)packedFieldMetaData).getCompositeField();
                compositeFieldData = fieldsMetaData.getFieldMetaDataById(compositeFieldId);
            }

            if (compositeFieldData instanceof IRPTCompositeFieldMetaData) {
                FieldsContainer container = null;
                // A cache hit needs the same composite identifier as the last unpack; e.g. packed
                // fields A and B of composite C on one record unpack C for A, then B reads the
                // cached container.
                if (compositeIdentifier != null && compositeIdentifier.equals(compositeFieldData.getIdentifier())) {
                    value.setType(packedFieldMetaData.getType());
                    container = cachedContainer;
                    filled = true;
                } else {
                    IRPTCompositeFieldHelper helper =
                            ((IRPTCompositeFieldMetaData)compositeFieldData).getHelper();
                    value.setType(packedFieldMetaData.getType());

                    //unpack record values to fields container
                    try {
                        container = helper.unpackFieldValues(record);
                        filled = true;
                    } catch (RPTCompositeFieldException e) {
                        // On failure the error is logged, filled stays false and container stays
                        // null. That null is still cached below, so later fields of the same
                        // composite on this record take the cache branch, report filled and get a
                        // cleared value.
                        GlobalSystem.getLogFacility().error().write(new Object[]{e.getMessage() + "\n", e});
                    }

                    compositeIdentifier = compositeFieldData.getIdentifier();
                    cachedContainer = container;
                }

                // A null container, from a failed unpack, clears the value.
                if (container != null)
                    if (Value.canHaveNumericRepresentation(packedFieldMetaData.getType())) {
                        if (container.containsNumericField(fieldId))
                            value.setValue(container.getNumericFieldValue(fieldId));
                        else
                            value.clear();
                    } else
                        value.setValue(container.getStringFieldValue(fieldId));
                else value.clear();
            }
        }
        return filled;
    }
}
