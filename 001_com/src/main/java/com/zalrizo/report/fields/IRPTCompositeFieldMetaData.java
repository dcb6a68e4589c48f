/*
 * Metadata for a field built from inner fields, giving their metadata, the helper that unpacks
 * them and its dependencies.
 */
package com.zalrizo.report.fields;

import com.zalrizo.util.IFieldsMetaData;

public interface IRPTCompositeFieldMetaData extends IRPTFieldMetaData {
    public IFieldsMetaData getInnerFieldsMetaData();

    public IRPTCompositeFieldHelper getHelper();

    public Object[] getHelperDependencies();
}
