/*
 * Returns a field of the node's parent as this node's own value. The parent field is named by the
 * record field id in the metadata. initializeDependentFieldTags turns that id into a tag that both
 * getters read, so it must run before any value is requested. The only dependency declared is on
 * the upper level, the parent's record field.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.tree.IRPTParentValueAccessorField;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.util.IFieldsMetaData;

public class RPTParentLevelValueField extends RPTTreeFieldBase<RPTTreeRecordValueFieldMetaData> implements IRPTParentValueAccessorField {

    /**
     * Stays 0, the Java default, until initializeDependentFieldTags sets it.
     */
    private int parentFieldTag;

    public RPTParentLevelValueField(IRPTTreeFieldMetaData fieldMetaData) {
        super(fieldMetaData);

        // Other metadata types are rejected at construction, because the dependency and tag
        // lookups read the record field id from RPTTreeRecordValueFieldMetaData.
        if (!(fieldMetaData instanceof RPTTreeRecordValueFieldMetaData))
        	throw new IllegalStateException("Field meta data should be of \"" +
        			RPTTreeRecordValueFieldMetaData.class.getName() + "\" type");
    }

    public String getStringValue(RPTNode node, RPTTreeElement ownerElement, RPTEvent event) {
        // Casts the parent to RPTNode and reads it by the cached tag, so the node must have a
        // parent of that type.
        return ((RPTNode)node.getParent()).getStringFieldValue(parentFieldTag);
    }

    public double getNumericValue(RPTNode node, RPTTreeElement ownerElement, RPTEvent event) {
        return ((RPTNode)node.getParent()).getNumericFieldValue(parentFieldTag);
    }

    public Object[] getSameLevelDependencies(RPTTreeElementSpec element, Object levelIdentifier) {
        return NO_FIELD_DEPENDENCIES;
    }

    public Object[] getLowerLevelDependencies(RPTTreeElementSpec element, Object levelIdentifier) {
        return NO_FIELD_DEPENDENCIES;
    }

    /**
     * @see com.zalrizo.report.tree.IRPTParentValueAccessorField#getUpperLevelDependencies(RPTTreeElementSpec, Object)
     */
    public Object[] getUpperLevelDependencies(RPTTreeElementSpec element, Object levelIdentifier) {
        // The same record field id resolved into parentFieldTag is reported as the upper-level
        // dependency, which keeps ordering and lookup in step.
        return new Object[] { getFieldMetaData().getRecordFieldId() };
    }

    public void initializeDependentFieldTags(IFieldsMetaData fieldsMetaData) {
        parentFieldTag = fieldsMetaData.getFieldTagById(getFieldMetaData().getRecordFieldId());
    }

    /**
     * @see com.zalrizo.report.tree.IRPTParentValueAccessorField#getAccessedLevelIdentifier()
     */
    public Object getAccessedLevelIdentifier() {
        return null;
    }

    public int getCalculationMode() {
        return 2;
    }
}
