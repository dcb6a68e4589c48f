/*
 * Base for tree fields whose values come from targeting data sources. Normal value requests go to
 * two protected hooks that return NaN and null unless overridden. Subclasses list targeting event
 * source dependencies, whose subscription field identifiers become the field's same-level
 * dependencies; no lower-level dependencies are declared.
 */
package com.zalrizo.report.tree.targetedtree;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.targeting.RPTTargetingEventSourceDependency;
import com.zalrizo.report.tree.IRPTTreeField;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.report.tree.fields.IRPTTreeFieldMetaData;
import com.zalrizo.report.tree.fields.RPTTreeFieldBase;

import java.util.HashSet;

public abstract class RPTAbstractTargetedTreeField extends RPTTreeFieldBase implements IRPTTargetedTreeField {

    public RPTAbstractTargetedTreeField(IRPTTreeFieldMetaData metaData) {
        super(metaData);
    }

    @Override
    public abstract RPTTargetingEventSourceDependency[] getTargetingEventSourceDependencies();

    /**
     * Hook for the numeric value; getNumericValue returns it for the node alone, ignoring the tree
     * element and event.
     */
    protected double getNumericResultOnSubscriptionIdFieldWasChanged(RPTNode node) {
        return Double.NaN;
    }

    protected String getStringResultOnSubscriptionIdFieldWasChanged(RPTNode node) {
        return null;
    }

    @Override
    public double getNumericValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event) {
        return getNumericResultOnSubscriptionIdFieldWasChanged(node);
    }

    @Override
    public String getStringValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event) {
        return getStringResultOnSubscriptionIdFieldWasChanged(node);
    }

    /**
     * Collects subscription field ids from all sources into a set, removing duplicates; ids [A, B]
     * and [B, C] give A, B and C in unspecified order. Returns null when no sources are declared.
     */
    @Override
    public Object[] getSameLevelDependencies(RPTTreeElementSpec treeSpec, Object levelIdentifier) {
        RPTTargetingEventSourceDependency[] eventSources = getTargetingEventSourceDependencies();
        if(eventSources != null) {
            HashSet set = new HashSet();
            for(int i = 0; i < eventSources.length; i++) {
                Object[] fieldIds = eventSources[i].getSubscriptionFieldIdentifiers();
                for(int j = 0; j < fieldIds.length; j++) {
                    set.add(fieldIds[j]);
                }
            }
            return set.toArray();
        }
        return null;
    }

    @Override
    public Object[] getLowerLevelDependencies(RPTTreeElementSpec treeSpec, Object levelIdentifier) {
        return IRPTTreeField.NO_FIELD_DEPENDENCIES;
    }

    public boolean isDependentOnLowerLevelFields(RPTTreeElementSpec treeSpec, Object metaData, Object[] lowerLevelFieldIds) {
        return false;
    }

}
