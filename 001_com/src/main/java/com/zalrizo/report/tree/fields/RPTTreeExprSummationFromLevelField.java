/*
 * Sums an expression from designated grouping levels upward, not from the bottom of the tree. A
 * node at a designated level takes its value straight from the expression. A node above the lowest
 * designated level uses getNodeNumericValue from the base class, and nodes below it yield NaN. The
 * dependency methods follow the same split: designated levels depend on the expression fields,
 * levels above depend on this same field, and the rest depend on nothing. Level positions are
 * found by scanning the tree spec from the last level.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.util.UtilityFunctions;

public class RPTTreeExprSummationFromLevelField extends RPTTreeExprSummationField {
    public RPTTreeExprSummationFromLevelField(IRPTTreeFieldMetaData fieldMetaData) throws Exception {
        super(fieldMetaData);

        // Runs after the superclass constructor, which has already built the expression.
        if (!(fieldMetaData instanceof RPTTreeExprFromLevelFieldMetaData)) {
            throw new IllegalArgumentException(fieldMetaData.getClass().getName() + " is not a valid type of meta data");
        }
    }

    /** @see IRPTTreeField */
    public Object[] getSameLevelDependencies(RPTTreeElementSpec treeSpec, Object groupingIdentifier) {
        if (treeSpec == null) {
            throw new IllegalArgumentException("Tree specification cannot be null");
        }

        return isGrouperIdentifierOfDesignatedLevel (groupingIdentifier.toString()) ? getExprDependencies() : NO_FIELD_DEPENDENCIES;
    }

    /** @see IRPTTreeField */
    public Object[] getLowerLevelDependencies(RPTTreeElementSpec treeSpec, Object groupingIdentifier) {
        if (treeSpec == null) {
            throw new IllegalArgumentException("Tree specification cannot be null");
        }

        if (isGrouperIdentifierOfDesignatedLevel(groupingIdentifier.toString())) {
            return NO_FIELD_DEPENDENCIES;
        }

        // Above a designated level the value is built from this field's own values lower down,
        // hence the self-reference.
        return isAboveDesignatedLevel(treeSpec, groupingIdentifier) ? new Object[] { getIdentifier() } : NO_FIELD_DEPENDENCIES;
    }

    protected int getDesignatedLevelIndex(RPTTreeElementSpec treeSpec) {
        int designatedLevel = -1;

        // Scanning from the last index means the lowest designated level wins: with levels A, B, C
        // and A and B designated, the result is 1. If no level matches, the result is -1.
        for (int i = treeSpec.getLevelCount() - 1; 0 <= i; --i) {
            if (isGrouperIdentifierOfDesignatedLevel(treeSpec.getLevelSpecAt(i).getGroupingConditionIdentifier().toString())) {
                designatedLevel = i;
                break;
            }
        }

        return designatedLevel;
    }

    protected static boolean isFieldLevelAboveDesignatedLevel(int fieldLevelIndex, int designatedLevelIndex) {
        // With no designated level in the tree, every level counts as above it.
        if (designatedLevelIndex == -1) {
            return true;
        }

        // A smaller index is higher up, so index 0 with designated index 2 is above; an equal or
        // larger index is not.
        if (fieldLevelIndex < designatedLevelIndex) {
            return true;
        }

        return false;
    }

    protected boolean isAboveDesignatedLevel(RPTTreeElementSpec treeSpec, Object groupingIdentifier) {
        int fieldLevelIndex = -1;

        for (int i = treeSpec.getLevelCount() - 1; 0 <= i; --i) {
            // Uses equals on the raw identifier, unlike the designated check, which compares
            // strings. A level that is not found leaves -1, and -1 counts as above any designated
            // index.
            if (treeSpec.getLevelSpecAt(i).getGroupingConditionIdentifier().equals(groupingIdentifier)) {
                fieldLevelIndex = i;
                break;
            }
        }

        return isFieldLevelAboveDesignatedLevel(fieldLevelIndex, getDesignatedLevelIndex(treeSpec));
    }

    public double getNumericValue(RPTNode contextNode, RPTTreeElement treeElement, RPTEvent event) {
        // A designated node is treated as a leaf and evaluated directly.
        if (isGrouperIdentifierOfDesignatedLevel(contextNode.getGrouperIdentifier().toString())) {
            return getLeafNumericValue (contextNode, treeElement, event);
        }

        int designatedLevelIndex = getDesignatedLevelIndex(treeElement.getTreeSpec());

        // The node level minus one is compared as a level index: a node at level 1 with designated
        // index 2 gives 0 < 2 and is aggregated, while deeper nodes get NaN.
        return isFieldLevelAboveDesignatedLevel(contextNode.getLevel() - 1, designatedLevelIndex) ?
                getNodeNumericValue (contextNode, treeElement, event) :
                Double.NaN;
    }

    public double getNumericValue(RPTEvent event, RPTTreeElement treeElement, RPTNode parentNode, RPTNode childNode, int updateMode) {
        // On the update path, designated levels re-evaluate the expression on the parent instead
        // of passing childNode and updateMode to the superclass.
        if (isGrouperIdentifierOfDesignatedLevel(parentNode.getGrouperIdentifier().toString())) {
            return getLeafNumericValue (parentNode, treeElement, event);
        }

        return super.getNumericValue(event, treeElement, parentNode, childNode, updateMode);
    }

    protected boolean isGrouperIdentifierOfDesignatedLevel(String grouperIdentifier) {
        // Exact string match against the split array. The cast relies on the constructor's
        // metadata type check.
        return 0 <= UtilityFunctions.indexOfInArray(grouperIdentifier, ((RPTTreeExprFromLevelFieldMetaData) getFieldMetaData()).getGrouperIdentifiersOfDesignatedLevel());
    }
}
