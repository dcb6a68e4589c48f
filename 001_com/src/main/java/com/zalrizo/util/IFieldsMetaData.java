/*
 * Declares a set of field metadata in which each field can be reached by an identifier object or
 * by an int tag. getFieldTagById and getFieldIdByTag convert between the two keys. The set extends
 * IMetaData and can be given an IResourceInfo.
 */
package com.zalrizo.util;

import com.zalrizo.util.metadata.IMetaData;
import com.zalrizo.util.resourceloader.IResourceInfo;

/**
 * Set of field metadata, looked up by field identifier or by numeric tag.
 */
public interface IFieldsMetaData extends IMetaData
{
    public IFieldMetaData getFieldMetaDataById(Object fieldId);

    public IFieldMetaData getFieldMetaDataByTag(int fieldTag);

    public IFieldMetaData[] getAllFieldMetaDatas();

    /**
     * Returns the metadata entries that are instances of the given class, typed as an array of
     * that class.
     */
    public <T extends IFieldMetaData> T[] getAllFieldMetaDatasByClass(Class<T> metaClass);

    public boolean fieldExists(Object fieldId);

    public boolean fieldExists(int fieldTag);

    public Object[] getAllFieldIds();

    public int[] getFieldTags();

    public int getFieldCount();

    public int getFieldTagById(Object fieldId);

    public Object getFieldIdByTag(int fieldTag);

    public String getName();

    public void setResourceInfo(IResourceInfo resourceInfo);
}
