/*
 * Common base for tree fields. It holds the metadata and caches whether the field's type can have
 * a numeric representation. It also supplies defaults: no upper-level dependencies, calculation
 * mode 0 and an empty dependent-tag hook. Subclasses get a shallow clone through Object.clone.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.tree.IRPTTreeField;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.value.Value;

public abstract class RPTTreeFieldBase<MetaData extends IRPTTreeFieldMetaData> implements IRPTTreeField {
    private MetaData fieldMetaData;
    private boolean numeric;

    public RPTTreeFieldBase(IRPTTreeFieldMetaData metaData) {
        // The cast is unchecked, so a mismatched type surfaces only when the value is used as
        // MetaData.
        setFieldMetaData((MetaData) metaData);
    }

    public MetaData getFieldMetaData() {
        return fieldMetaData;
    }

    public final Object getIdentifier() {
        return fieldMetaData.getIdentifier();
    }

    public int getType() {
        return fieldMetaData.getType();
    }

    public boolean isNumeric() {
        return numeric;
    }

    protected void setFieldMetaData(MetaData fieldMetaData) {
        if (fieldMetaData == null) {
            throw new IllegalArgumentException("Field metadata cannot be null");
        }
        this.fieldMetaData = fieldMetaData;
        // numeric is recomputed on every replacement, because getType now reads the new metadata.
        numeric = Value.canHaveNumericRepresentation(getType());
    }

    public void initializeDependentFieldTags(IFieldsMetaData fieldsMetaData) {
    }

    public int getCalculationMode() {
        return 0;
    }

    /** @see IRPTTreeField */
    public Object[] getUpperLevelDependencies(RPTTreeElementSpec treeSpec, Object groupingIdentifier) {
        return NO_FIELD_DEPENDENCIES;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // The error is logged and null is returned, so subclass clone methods would then cast
            // and use null.
            GlobalSystem.getLogFacility().error().write(e);
        }
        return null;
    }
}
