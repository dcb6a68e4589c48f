/*
 * Adapts a FieldsContainer to IDefaulterHelper. setValue stores a Double as a numeric field and
 * any other value as its toString text, and getValue reads the field back. The metadata passed to
 * the constructor is returned unchanged.
 */
package com.zalrizo.util;

import com.zalrizo.util.defaulting.IDefaulterHelper;

public class FieldsContainerDefaulterHelper implements IDefaulterHelper {

	private final FieldsContainer container;
	
	private final IFieldsMetaData metaData;

	public FieldsContainerDefaulterHelper(FieldsContainer container, IFieldsMetaData metaData) {
		this.container = container;
        this.metaData = metaData;
	}
	
	@Override
	public void setValue(Object key, Object value) {
		storeValue(key, value, container);
	}

	@Override
	public IFieldsMetaData getFieldsMetaData() {
		return metaData;
	}

	@Override
	public Object getValue(Object key) {
		return findValue(key, container);
	}

	private void storeValue(Object key, Object value, FieldsContainer container) {
		if(value instanceof Double) {
			container.setFieldValue(key, ((Double) value).doubleValue());
        	} else { 
			container.setFieldValue(key, value.toString());
		}
	}
	
	private Object findValue(Object key, FieldsContainer container) {
		// Numeric fields are checked first, so a key held in both maps yields its numeric value,
		// boxed as a Double. Null means neither map holds the key.
		if(container.containsNumericField(key)) {
			return container.getNumericFieldValue(key);
		}
		if(container.containsStringField(key)) {
			return container.getStringFieldValue(key);
		}
		return null;
	}

}
