/*
 * Turns configuration text into field tags and typed values using field metadata: getKey maps a
 * field name to its integer tag, and getValue maps the text to a Value of that field's type. Both
 * lookups throw NullPointerException when the field has no metadata.
 */
package com.zalrizo.util;

import com.zalrizo.util.value.Value;

public abstract class ValueMapAttributesUnfolder<V> extends MapAttributesUnfolder<Integer, Value, V>{
	
	private FieldsMetaData fieldsMetaData;
	
	protected ValueMapAttributesUnfolder(FieldsMetaData fieldsMetaData){
		this.fieldsMetaData = fieldsMetaData;
	}
	
	protected Integer getKey(String key){
		
		AbstractFieldMetaData fieldMetaData = fieldsMetaData.getFieldMetaData(key);
		if (fieldMetaData == null){
			throw new NullPointerException("Field '" + key + "' has no metadata and cannot be used in configuration");
		}
		return fieldMetaData.getTag();
	}
	
	protected Value getValue(String value, String key, Integer tag){
		
		AbstractFieldMetaData fieldMetaData = fieldsMetaData.getFieldMetaData(tag.intValue());
		if (fieldMetaData == null){
			throw new NullPointerException("Field '" + key + "' has no metadata and cannot be used in configuration");
		}
		
		return createValue(value, fieldMetaData);
	}
	
	private static Value createValue(String value, AbstractFieldMetaData fieldMetaData){
		
		int type = fieldMetaData.getType();

		// For fields with an enumerated value list, a known description is replaced by its stored
		// value; when the lookup gives null or "", the text is used as given.
		if (fieldMetaData.hasValues()){
			
			String tmpStrValue = fieldMetaData.getValueForDescription(value);
			if (tmpStrValue != null && !tmpStrValue.equals("")){
				value = tmpStrValue.toString();
			}
		}
		return new Value(value, type);		
	}
}
