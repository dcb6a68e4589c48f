package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.tree.IRPTParentUpdatingField;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.util.IFieldsMetaData;

/**
 * Common parent for fields that update their parent node's value.
 */
public abstract class RPTParentUpdatingFieldBase extends RPTTreeFieldBase implements IRPTParentUpdatingField {
    /**
     * Marks a tag that initializeDependentFieldTags has not set yet.
     */
    protected static final int TAG_NOT_INITIALIZED = -2;
    /**
     * Marks a field id with no tag in the field metadata.
     */
    protected static final int TAG_NOT_AVAILABLE = -1;
    
    private Object[] lowerLevelDependencyIds;
    private int tag = TAG_NOT_INITIALIZED;

    public RPTParentUpdatingFieldBase(IRPTTreeFieldMetaData fieldMetaData) {
        super(fieldMetaData);
        // By default the field depends on its own id one level lower, so children are computed
        // before parents.
        setLowerLevelDependencies(new Object[] { getIdentifier() });
    }

    public Object[] getSameLevelDependencies(RPTTreeElementSpec element, Object levelIdentifier) {
        return NO_FIELD_DEPENDENCIES;
    }

    public Object[] getLowerLevelDependencies(RPTTreeElementSpec element, Object levelIdentifier) {
        return lowerLevelDependencyIds;
    }


    /**
     * Returns the child's current numeric value, or 0 when update mode is 2.
     * @param sourceTag source field's tag to read value from
     * @param child child of the node
     */
    protected double getActualNumericChildValue(int sourceTag, RPTNode child, int updateMode) {
        // Mode 2 reports 0 as the actual child value.
        return updateMode == 2 ? 0 : child.getNumericFieldValue(sourceTag);
    }

    /**
     * Returns the child's current string value, or null when update mode is 2.
     */
    protected String getActualStringChildValue(int sourceTag, RPTNode child, int updateMode) {
        return updateMode == 2 ? null : child.getStringFieldValue(sourceTag);
    }

    /**
     * Returns the child's previous numeric value: 0 for update mode 0, the current
     * value for update mode 2, otherwise the old value.
     */
    protected double getPreviousNumericChildValue(int sourceTag, RPTNode child, int updateMode) {
        // Mode 0 has no previous value; mode 2 uses the current value; any other mode reads the
        // stored old value.
        return updateMode == 0 ? 0 : updateMode == 2 ? child.getNumericFieldValue(sourceTag) :
            child.getOldNumericFieldValue(sourceTag);
    }

    /**
     * Returns the child's previous string value: null for update mode 0, the current
     * value for update mode 2, otherwise the old value.
     */
    protected String getPreviousStringChildValue(int sourceTag, RPTNode child, int updateMode) {
        return updateMode == 0 ? null : updateMode == 2 ? child.getStringFieldValue(sourceTag) :
            child.getOldStringFieldValue(sourceTag);
    }

    public void initializeDependentFieldTags(IFieldsMetaData fieldsMetaData) {
        // Any negative tag is stored as TAG_NOT_AVAILABLE, so -1 is the single "missing" marker.
        tag = fieldsMetaData.getFieldTagById(getIdentifier());
        if (tag < 0) {
            tag = TAG_NOT_AVAILABLE;
        }
    }

    /**
     * @param lowerLevelDependencyIds new value of field: lower-level dependency ids
     */
    protected void setLowerLevelDependencies(Object[] lowerLevelDependencyIds) {
        this.lowerLevelDependencyIds = lowerLevelDependencyIds;
    }

    /**
     * @return Returns the tag.
     */
    protected final int getTag() {
        return tag;
    }

    public double getNumericValue(RPTNode node, RPTTreeElement ownerElement, RPTEvent event) {
        // Leaves and inner nodes are computed by separate subclass hooks.
        return node.isLeaf() ? getLeafNumericValue(node, ownerElement, event) : getNodeNumericValue(node, ownerElement, event);
    }

    public String getStringValue(RPTNode node, RPTTreeElement ownerElement, RPTEvent event) {
        return node.isLeaf() ? getLeafStringValue(node, ownerElement, event) : getNodeStringValue(node, ownerElement, event);
    }

    protected abstract double getNodeNumericValue(RPTNode node, RPTTreeElement ownerElement, RPTEvent event);

    protected abstract double getLeafNumericValue(RPTNode node, RPTTreeElement ownerElement, RPTEvent event);

    protected abstract String getNodeStringValue(RPTNode node, RPTTreeElement ownerElement, RPTEvent event);

    protected abstract String getLeafStringValue(RPTNode node, RPTTreeElement ownerElement, RPTEvent event);
}
