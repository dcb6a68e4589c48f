/*
 * A summation field whose leaf values come from a compiled expression evaluated on a node. At the
 * bottom level its same-level dependencies are the expression's field names, and it has no
 * lower-level dependencies. At other levels both questions go to RPTSummationFieldBase. Each
 * instance owns its expression, which clone copies and reset clears.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.fields.IRPTIndicesCachingField;
import com.zalrizo.report.fields.RPTCompilableExpression;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;

public class RPTTreeExprSummationField extends RPTSummationFieldBase implements IRPTIndicesCachingField {
    /**
     * Reassigned in clone, so each copy holds the result of expression.clone() rather than the
     * original reference.
     */
    private volatile RPTCompilableExpression expression = null;

    public RPTTreeExprSummationField(IRPTTreeFieldMetaData fieldMetaData) throws Exception {
        super(fieldMetaData);

        IRPTTreeFieldMetaData data = fieldMetaData;

        // Any other metadata type is rejected, but only after the base constructor has already
        // run.
        if (data instanceof RPTTreeExprFieldMetaData) {
            RPTTreeExprFieldMetaData theData = (RPTTreeExprFieldMetaData) data;
            expression = new RPTCompilableExpression (theData);
        } else {
            throw new IllegalStateException("Field meta data should be of \"" + RPTTreeExprFieldMetaData.class.getName() + "\" type");
        }
    }

    /** @see IRPTTreeField */
    public Object[] getSameLevelDependencies(RPTTreeElementSpec treeSpec, Object groupingIdentifier) {
        if (treeSpec == null) {
            throw new IllegalArgumentException("Tree specification cannot be null");
        }

        // Bottom-level values are computed from the expression, so they depend on its fields;
        // higher levels defer to the base class.
        return treeSpec.isBottomLevel(groupingIdentifier) ? getExprDependencies() : super.getSameLevelDependencies(treeSpec, groupingIdentifier);
    }

    protected Object[] getExprDependencies() {
        return expression.getFieldNames();
    }

    /** @see IRPTTreeField */
    public Object[] getLowerLevelDependencies(RPTTreeElementSpec treeSpec, Object groupingIdentifier) {
        if (treeSpec == null) {
            throw new IllegalArgumentException("Tree specification cannot be null");
        }

        // The bottom level has nothing below it to depend on.
        return treeSpec.isBottomLevel(groupingIdentifier) ? NO_FIELD_DEPENDENCIES : super.getLowerLevelDependencies(treeSpec, groupingIdentifier);
    }

    public Object clone() {
        RPTTreeExprSummationField result = (RPTTreeExprSummationField) super.clone();
        // Without this, the shallow copy from super.clone() would share the expression with the
        // original.
        result.expression = expression.clone();
        return result;
    }

    protected double getLeafNumericValue(RPTNode contextNode, RPTTreeElement treeElement, RPTEvent event) {
        // treeElement and event are ignored; only the context node feeds the expression.
        return expression.getNumericValue (contextNode);
    }

    /** @see IRPTIndicesCachingField */
    public void reset() {
        expression.reset();
    }
}
