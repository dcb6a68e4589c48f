/*
 * A tree field that reports a report parameter instead of data from the nodes. The value comes
 * from the tree spec when that spec is an IParametersContainer, looked up by the parameter name in
 * the metadata. It has no dependencies at any level and uses calculation mode 0.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.util.IParametersContainer;
import com.zalrizo.util.value.Value;

public class RPTTreeParameterField extends RPTTreeFieldBase {

    public RPTTreeParameterField(IRPTTreeFieldMetaData fieldMetaData) {
        super(fieldMetaData);

        if (!(fieldMetaData instanceof RPTTreeParameterFieldMetaData)) {
            throw new IllegalStateException("Field meta data should be \"" + RPTTreeParameterFieldMetaData.class.getName() + "\"");
        }
    }

    protected int getFieldIndex(IRPTRecord record, Object fieldIdentifier) {
        // Resolves the index through the record's context rather than through the tree.
        return record.getRecordContext().getFieldIndex(fieldIdentifier);
    }

    /** @see IRPTField */
    public double getNumericValue(RPTNode contextNode, RPTTreeElement treeElement, RPTEvent event) {
        // NaN is the result when the spec holds no parameters or the named parameter is absent.
        double result = Double.NaN;

        if (treeElement.getTreeSpec() instanceof IParametersContainer) {
            // The value is looked up on every call; the field caches nothing.
            Value parameterValue = ((IParametersContainer) treeElement.getTreeSpec()).getParameterValue(getParameterName());

            if (parameterValue != null) {
                result = parameterValue.doubleValue();
            }
        }

        return result;
    }

    public String getStringValue(RPTNode contextNode, RPTTreeElement treeElement, RPTEvent event) {
        // null plays the role for text that NaN plays for numbers.
        String result = null;

        if (treeElement.getTreeSpec() instanceof IParametersContainer) {
            Value parameterValue = ((IParametersContainer) treeElement.getTreeSpec()).getParameterValue(getParameterName());

            if (parameterValue != null) {
                result = parameterValue.stringValue();
            }
        }

        return result;
    }

    protected String getParameterName() {
        return ((RPTTreeParameterFieldMetaData) getFieldMetaData()).getParameterName();
    }

    /** @see IRPTTreeField */
    public Object[] getSameLevelDependencies(RPTTreeElementSpec treeSpec, Object groupingIdentifier) {
        // Values come only from the spec, so no fields are listed at any level.
        return NO_FIELD_DEPENDENCIES;
    }

    /** @see IRPTTreeField */
    public Object[] getLowerLevelDependencies(RPTTreeElementSpec treeSpec, Object groupingIdentifier) {
        return NO_FIELD_DEPENDENCIES;
    }

    public int getCalculationMode() {
        return 0;
    }
}
