/*
 * Holds a composite field identifier that can be read and set.
 */
package com.zalrizo.report.fields;

public interface IRPTPackedFieldMetaData {
    Object getCompositeField();

    void setCompositeField(Object id);
}
