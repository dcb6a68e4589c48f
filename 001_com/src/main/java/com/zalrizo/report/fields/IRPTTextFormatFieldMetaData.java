/*
 * Dependent field metadata whose value comes from a text template string.
 */
package com.zalrizo.report.fields;

import com.zalrizo.util.IDependentFieldMetaData;

public interface IRPTTextFormatFieldMetaData extends IDependentFieldMetaData {
    public String getTemplateString();
}
