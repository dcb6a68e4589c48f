/*
 * Read side returns a new Value built from the field's metadata type; write side stores nothing
 * and only checks that the field exists in the helper's fields metadata.
 */
package com.zalrizo.util.defaulting.dryrun;

import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.value.Value;

public abstract class AbstractDryRunDefaulterHelper implements IDefaulterHelper
{
	public Object getValue(Object fieldId)
	{
		IFieldMetaData fieldMetaData = getFieldsMetaData().getFieldMetaDataById(fieldId);
		return fieldMetaData != null ? new Value(fieldMetaData.getType()) : null;
	}

	public void setValue(Object fieldId, Object newValue)
	{
		IFieldMetaData fieldMetaData = getFieldsMetaData().getFieldMetaDataById(fieldId);
		// Unknown fields throw so that a dry run reports defaulters writing fields absent from the
		// metadata, whereas getValue simply returns null for them.
		if (fieldMetaData == null)
			throw new IllegalArgumentException("Field " + fieldId + " is unknown in metadata \"" + getFieldsMetaDataIdentifier() + "\".");
	}

	public abstract Object getFieldsMetaDataIdentifier();
}
