/*
 * Holds a table's identifier and fields metadata, both set only by a constructor, plus a resource
 * info and a groupers metadata name that setters can change later. No value is checked, so any of
 * them may be null.
 */
package com.zalrizo.report.table;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.resourceloader.IResourceInfo;

/**
 * Table report metadata: the fields of a table under one identifier, with the name of the
 * groupers' metadata the table refers to.
 */
public class RPTTableMetaData implements IRPTTableMetaData {

    private Object identifier;
    private IFieldsMetaData fieldsMetaData;
    private IResourceInfo resourceInfo;
    /**
     * Stays null until setGroupersMetaDataName is called, because neither constructor sets it.
     */
    private Object groupersMetaDataName;

    /**
     * Same as passing a null resource info.
     */
    public RPTTableMetaData(Object identifier, IFieldsMetaData fieldsMetaData) {
        this(identifier, fieldsMetaData, null);
    }

    public RPTTableMetaData(Object identifier, IFieldsMetaData fieldsMetaData, IResourceInfo resourceInfo) {
        this.identifier = identifier;
        this.fieldsMetaData = fieldsMetaData;
        this.resourceInfo = resourceInfo;
    }

    public Object getIdentifier() {
        return identifier;
    }

    public IFieldsMetaData getFieldsMetaData() {
        return fieldsMetaData;
    }

    public IResourceInfo getResourceInfo() {
        return resourceInfo;
    }

    public void setResourceInfo(IResourceInfo resourceInfo) {
        this.resourceInfo = resourceInfo;
    }

    public Object getGroupersMetaDataName() {
        return groupersMetaDataName;
    }

    public void setGroupersMetaDataName(Object groupersMetaDataName) {
        this.groupersMetaDataName = groupersMetaDataName;
    }

    /**
     * The resource info is left out of this text, and null values print as "null".
     */
    public String toString() {
        return "Identifier: " + this.getIdentifier() +
               " fieldsMetaData: " + this.getFieldsMetaData() +
               " groupersMetaDataName: " + this.getGroupersMetaDataName();
    }
}
