package com.zalrizo.util;

import com.zalrizo.util.value.Value;

/**
 * Implementation of <tt>IValueFiller</tt> interface that uses <tt>FieldsContainer</tt> as backend. In order to be used
 * instance of this class should be initialized with fields metadata and their field container.
 */
public class FieldsContainerValueFiller implements IValueFiller
{

    /**
     * Fields metadata.
     */
    private final IFieldsMetaData metaData;

    /**
     * Fields container which is use to recover value data.
     */
    private FieldsContainer fieldsContainer;

    /**
     * Constructor - creates instance of value filler for data from <tt>FieldsContainer</tt>.
     * 
     * @param metaData
     *        metadata of filled fields. Such metadata is used to determine whether data is recovered in <tt>number</tt>
     *        or string field container. Note, metadata references are copied into filler.
     */
    public FieldsContainerValueFiller(IFieldsMetaData metaData) {
        // The metadata is required, while the container may be set later and may stay null.
        if (metaData == null) {
            throw new IllegalArgumentException("metaData is null");        //NOI18N
        }
        this.metaData = metaData;
    }

    /**
     * Getter for filler metadata.
     * 
     * @return metadata that was used to initialize filler instance.
     */
    public IFieldsMetaData getMetaData() {
        return this.metaData;
    }

    /**
     * Getter for active fields container. This container is used to get data about filled fields.
     * 
     * @return fields container.
     */
    public FieldsContainer getFieldsContainer() {
        return this.fieldsContainer;
    }

    /**
     * Setter for active fields container. This container is used to get data about filled fields.
     * 
     * @param fieldsContainer
     *        fields container to use.
     */
    public void setFieldsContainer(FieldsContainer fieldsContainer) {
        this.fieldsContainer = fieldsContainer;
    }

    @Override
    public boolean fillValue(Object fieldId, Value resultValue) {
        // Without a container no value can be filled, so false is returned rather than throwing.
        if (this.fieldsContainer == null) {
            return false;
        }
        boolean result = false;
        IFieldMetaData metaData = this.metaData.getFieldMetaDataById(fieldId);
        if (metaData != null) {
            int valueType = metaData.getType();
            // The metadata type decides which map is read, so a value stored in the other map is
            // treated as absent.
            if (Value.isTypeNumeric(valueType)) {
                if (this.fieldsContainer.containsNumericField(fieldId)) {
                    resultValue.setType(valueType);
                    resultValue.setValue(this.fieldsContainer.getNumericFieldValue(fieldId));
                    result = true;
                }
            } else {
                if (this.fieldsContainer.containsStringField(fieldId)) {
                    resultValue.setType(valueType);
                    resultValue.setValue(this.fieldsContainer.getStringFieldValue(fieldId));
                    result = true;
                }
            }
        }
        // When true, both the type and the value of resultValue have been overwritten. When false,
        // resultValue is left untouched.
        return result;
    }

    @Override
    public String toString() {
        return "FieldsContainerValueFiller [" +        // NOI18N
                "fieldsContainer: " + this.fieldsContainer +        // NOI18N
                ", metadata: " + (this.metaData != null ? this.metaData.getName() : null) +        // NOI18N
                "]"; //NOI18N
    }

}
