/*
 * Forwards each IFieldsMetaData call unchanged to the instance given to the constructor and keeps
 * no state of its own. Lookups, counts and resource-info changes all act on that delegate.
 */
package com.zalrizo.util;

import com.zalrizo.util.resourceloader.IResourceInfo;

public class FieldsMetaDataWrapper implements IFieldsMetaData {
    /**
     * Set only in the constructor and never reassigned. A null value is accepted there and fails
     * only on the first forwarded call.
     */
    private IFieldsMetaData delegate;

    public FieldsMetaDataWrapper(IFieldsMetaData delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns the delegate's own answer rather than this wrapper, so callers can reach the wrapped
     * object through it.
     */
    public IFieldsMetaData getFieldsMetaData() {
        return delegate.getFieldsMetaData();
    }

    public IFieldMetaData getFieldMetaDataById(Object fieldId) {
        return delegate.getFieldMetaDataById(fieldId);
    }

    public IFieldMetaData getFieldMetaDataByTag(int fieldTag) {
        return delegate.getFieldMetaDataByTag(fieldTag);
    }

    public IFieldMetaData[] getAllFieldMetaDatas() {
        return delegate.getAllFieldMetaDatas();
    }

    public <T extends IFieldMetaData> T[] getAllFieldMetaDatasByClass(
            Class<T> metaClass) {
        return delegate.getAllFieldMetaDatasByClass(metaClass);
    }

    public boolean fieldExists(Object fieldId) {
        return delegate.fieldExists(fieldId);
    }

    public Object[] getAllFieldIds() {
        return delegate.getAllFieldIds();
    }

    public int[] getFieldTags() {
        return delegate.getFieldTags();
    }

    public int getFieldCount() {
        return delegate.getFieldCount();
    }

    public Object getIdentifier() {
        return delegate.getIdentifier();
    }

    public void setResourceInfo(IResourceInfo resourceInfo) {
        delegate.setResourceInfo(resourceInfo);
    }

    public IResourceInfo getResourceInfo() {
        return delegate.getResourceInfo();
    }
    public String getName(){
    	return delegate.getName();
    }

	public boolean fieldExists(int fieldTag) {
		return delegate.fieldExists(fieldTag);
	}

	public int getFieldTagById(Object fieldId) {
		return delegate.getFieldTagById(fieldId);
	}

	public Object getFieldIdByTag(int fieldTag) {
		return delegate.getFieldIdByTag(fieldTag);
	}
}
