package com.zalrizo.util.fieldlist;

import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.value.Value;

public interface IFieldListValueProvider extends IValueProvider<Object,Object>{
	public IFieldListFieldMetaData[] getAllFieldMetaDatas();
	
    /**
     * Returns the field meta data associated with the given field name.
     */
	public IFieldListFieldMetaData getFieldMetadata(Object fieldId);
	
	/**
	 * Identifiers of the fields that hold an entry, which can include fields filled in from
	 * defaults.
	 */
	public Object[] getFieldIds();
	
	/**
	 * Returns a Value holder initialized using the
	 * default value in the field meta data.
	 */
	Value getDefaultFieldValue(Object fieldId);
	
	/**
	 * Returns the value of the field identified by the provided fieldId.
	 */
    public Value getFieldValue(Object fieldId);
    
    /**
	 * Returns true if the field identified by the fieldId has a value that is not null.
	 */
	public boolean isValueSet(Object fieldId);
}
