/*
 * Metadata naming the parameter that a parameter field reads from the tree spec;
 * getTypeDescription returns a fixed label.
 */
package com.zalrizo.report.tree.fields;

public class RPTTreeParameterFieldMetaData extends RPTTreeFieldMetaData {
    protected String parameterName_;

    public static String getTypeDescription () {
        return "Parameter value field";
    }

    public String getParameterName() {
        return parameterName_;
    }

    public void setParameterName(String parameterName) {
        this.parameterName_ = parameterName;
    }
}
