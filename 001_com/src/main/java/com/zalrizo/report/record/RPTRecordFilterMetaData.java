/*
 * Pairs a meta data identifier with a fields meta data object. Resource info reads and writes are
 * forwarded to that fields meta data, so both calls throw NullPointerException when it was given
 * as null.
 */
package com.zalrizo.report.record;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.resourceloader.IResourceInfo;

/**
 * Default implementation of {@code IRPTRecordFilterMetaData}.
 */

public class RPTRecordFilterMetaData implements IRPTRecordFilterMetaData
{
    private Object identifier;
    private IFieldsMetaData fieldsMetaData;

    public RPTRecordFilterMetaData(Object identifier, IFieldsMetaData fieldsMetaData)
    {
        this.identifier = identifier;
        this.fieldsMetaData = fieldsMetaData;
    }

    public Object getIdentifier()
    {
        return identifier;
    }

    public IFieldsMetaData getFieldsMetaData()
    {
        return fieldsMetaData;
    }

    public void setResourceInfo(IResourceInfo resourceInfo)
    {
        fieldsMetaData.setResourceInfo(resourceInfo);
    }

    public IResourceInfo getResourceInfo()
    {
        return fieldsMetaData.getResourceInfo();
    }

    public String toString()
    {
        return "Identifier: " + getIdentifier() + " fieldsMetaData: " + getFieldsMetaData();
    }
}
