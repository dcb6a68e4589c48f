/*
 * A weighted mean whose leaf value is another field read from the node itself. At the bottom level
 * it depends on that node field; at every other level it depends on the sum-of-weights field. The
 * rest of the computation is handled by RPTWeightedMeanFieldBase.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;

public class RPTTreeNodeValueWeightedMeanField extends RPTWeightedMeanFieldBase {
    public RPTTreeNodeValueWeightedMeanField(IRPTTreeFieldMetaData fieldMetaData) {
        super(fieldMetaData);

        if (!(fieldMetaData instanceof RPTTreeNodeValueWeightedMeanFieldMetaData)) {
            throw new IllegalStateException("Field meta data should be \"" + RPTTreeNodeValueWeightedMeanFieldMetaData.class.getName() + "\"");
        }
    }

    /** @see IRPTField */
    public Object[] getSameLevelDependencies(RPTTreeElementSpec treeSpec, Object groupingIdentifier) {
        // The bottom level is the last level spec: with three levels, only index 2's identifier
        // selects the node field.
        return treeSpec.getLevelSpecAt(treeSpec.getLevelCount() - 1).getGroupingConditionIdentifier().equals(groupingIdentifier) ?
                new Object[] { getNodeFieldIdentifier() } :
                new Object[] { getSumOfWeightsFieldId() };
    }

    /** @see RPTWeightedMeanFieldBase */
    protected double getLeafNumericValue(RPTNode contextNode, RPTTreeElement treeElement, RPTEvent event) {
        // treeElement and event are ignored.
        return contextNode.getNumericFieldValue(getNodeFieldIdentifier());
    }

    protected Object getNodeFieldIdentifier() {
        return ((RPTTreeNodeValueWeightedMeanFieldMetaData) getFieldMetaData()).getNodeFieldId();
    }
}
