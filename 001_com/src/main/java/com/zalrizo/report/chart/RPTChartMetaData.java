/*
 * Pairs a chart identifier with field metadata and passes resource info reads and writes through
 * to that field metadata.
 */
package com.zalrizo.report.chart;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.resourceloader.IResourceInfo;

public class RPTChartMetaData implements IRPTChartMetaData {

    private Object identifier;
    private IFieldsMetaData fieldsMetaData;

    public RPTChartMetaData(Object identifier, IFieldsMetaData fieldsMetaData) {
        this.identifier = identifier;
        this.fieldsMetaData = fieldsMetaData;
    }

    public Object getIdentifier() {
        return identifier;
    }

    public IFieldsMetaData getFieldsMetaData() {
        return fieldsMetaData;
    }

    /**
     * Needs non-null field metadata, because both resource info methods call straight through to
     * it.
     */
    public IResourceInfo getResourceInfo() {
        return fieldsMetaData.getResourceInfo();
    }

    public void setResourceInfo(IResourceInfo resourceInfo) {
        fieldsMetaData.setResourceInfo(resourceInfo);
    }

    /**
     * The field metadata part of the text comes from its own toString.
     */
    public String toString() {
        return "Chart metadata [Identifier: " + getIdentifier() +
               " fieldsMetaData: " + getFieldsMetaData() + "]";
    }
}
