/*
 * Narrows the level summation so that a node contributes its expression value only when its filter
 * expression evaluates to Value.YES; any other node contributes 0.0. The constructor builds the
 * filter from the metadata's level-node filter. It merges the filter's field names with the value
 * expression's into one dependency array, reported only at designated levels. Lower-level
 * dependencies and the rest of the aggregation come from RPTTreeExprSummationFromLevelField.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.fields.RPTCompilableExpression;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.value.Value;

import java.util.HashSet;
import java.util.Set;

public class RPTTreeExprSummationFromFilteredLevelField extends RPTTreeExprSummationFromLevelField {
    private RPTCompilableExpression filterExpression;
    /**
     * Union of the filter and value expression field names, built once in the constructor;
     * duplicates are dropped and the order follows the HashSet.
     */
    private Object[] dependencies;

    public RPTTreeExprSummationFromFilteredLevelField(IRPTTreeFieldMetaData fieldMetaData) throws Exception {
        super(fieldMetaData);

        // super has already checked the broader RPTTreeExprFromLevelFieldMetaData type; this
        // narrows it to the filtered metadata.
        if (!(fieldMetaData instanceof RPTTreeExprSummationFromFilteredLevelFieldMetaData)) {
            throw new IllegalArgumentException(fieldMetaData.getClass().getName() + " is not a valid type of meta data");
        }

        RPTTreeExprSummationFromFilteredLevelFieldMetaData data = (RPTTreeExprSummationFromFilteredLevelFieldMetaData) fieldMetaData;
        // The filter is built under this field's identifier and the metadata's field set, and the
        // metadata's compile flag decides whether it is compiled.
        this.filterExpression = new RPTCompilableExpression (
                getIdentifier (), data.getLevelNodeFilter(),
                11, data.getFieldsMetaData());
        filterExpression.setCompile(data.isCompile());
        Set d = new HashSet ();
        UtilityFunctions.addAll(d, filterExpression.getFieldNames());
        UtilityFunctions.addAll(d, getExprDependencies());
        this.dependencies = d.toArray();
    }

    /** @see IRPTTreeField */
    public Object[] getSameLevelDependencies(RPTTreeElementSpec treeSpec, Object groupingIdentifier) {
        if (treeSpec == null) {
            throw new IllegalArgumentException("Tree specification cannot be null");
        }

        // groupingIdentifier.toString() throws NullPointerException if the identifier is null.
        return isGrouperIdentifierOfDesignatedLevel (groupingIdentifier.toString()) ? dependencies : NO_FIELD_DEPENDENCIES;
    }

    protected double getLeafNumericValue(RPTNode contextNode, RPTTreeElement treeElement, RPTEvent event) {
        // A failing node yields 0.0 rather than NaN, so it adds nothing to the sums that include
        // it.
        return passesFilter (contextNode) ? super.getLeafNumericValue(contextNode, treeElement, event) : 0.0;
    }

    private boolean passesFilter(RPTNode contextNode) {
        // This is an exact comparison with Value.YES, so any other result, including NaN, counts
        // as failing.
        return (filterExpression.getNumericValue (contextNode) == Value.YES);
    }

    public Object clone() {
        RPTTreeExprSummationFromFilteredLevelField result = (RPTTreeExprSummationFromFilteredLevelField) super.clone();
        // The dependencies array stays shared with the original; only the filter is cloned here,
        // and the value expression is cloned in the superclass.
        result.filterExpression = filterExpression.clone();
        return result;
    }
}
