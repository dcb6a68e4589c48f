/*
 * Lets a summation field choose, for each node, between its own calculation and the plain node
 * value. getNumericValue asks the subclass's shouldCalculationBePerformed and, when it returns
 * true, uses getNodeCalculatedNumericValue. Otherwise it falls back to getNodeNumericValue. The
 * leaf value path throws on every call.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.util.value.Value;

/**
 * A base for more complex summation fields.
 */
public abstract class RPTExtendedSummationFieldBase extends RPTSummationFieldBase {

    public RPTExtendedSummationFieldBase(IRPTTreeFieldMetaData fieldMetaData) {
        super(fieldMetaData);
    }

    protected abstract boolean shouldCalculationBePerformed(RPTNode node);

    protected abstract void calculateNode(RPTNode node, Value v);

    public abstract Object[] getSameLevelDependencies(RPTTreeElementSpec element, Object levelIdentifier);

    /**
     * Every call throws IllegalStateException, so nothing that reaches this class may take the
     * leaf branch unless a subclass overrides it.
     */
    protected double getLeafNumericValue(RPTNode node, RPTTreeElement ownerElement, RPTEvent event) {
        throw new IllegalStateException("This method should never be called");
    }

    /**
     * The choice is made again on each call, so the same node can move between the two paths as
     * its state changes.
     */
    public double getNumericValue(RPTNode node, RPTTreeElement ownerElement, RPTEvent event) {
        if (shouldCalculationBePerformed(node)) {
            return getNodeCalculatedNumericValue(node, ownerElement, event);
        }
        return getNodeNumericValue(node, ownerElement, event);
    }

    protected abstract double getNodeCalculatedNumericValue(RPTNode node, RPTTreeElement ownerElement, RPTEvent event);
}
