package com.zalrizo.util;

import com.zalrizo.util.value.Value;

/**
 * StyledValueProvider provides value formatting depending on value style.
 */ 
public class StyledValueProvider implements IStyledValueProvider {

	/**
	 * Returns field value according to metadata using specified style.
	 * 
	 * @param fieldId field identifier.
	 * @param value raw value in internal format for the field.
	 * @param style style of {@link ValueStyle} enum or null for default style.
	 * @param fieldsMetaData result set metadata.
	 * 
	 * @return field value formatted according to metadata, or the raw value's string form.
	 */
	@Override
	public String getStyledValue(String fieldId, Object value,
			ValueStyle style, IFieldsMetaData fieldsMetaData) {
		
		// Without metadata the value is returned as its plain string form, or as "" for null.
		IFieldMetaData md = null;
		if (fieldsMetaData != null) {
			md = fieldsMetaData.getFieldMetaDataById(fieldId);
		}
		if (style != null) {
			switch(style) {
			case DESCRIPTION:
				// the description is used only if it belongs to exactly one value
				if (md != null) {
					Object valueDescription = md.getValueDescription(value);
					// If the raw value has no description, the lookup is retried with its string
					// form.
					if ((valueDescription == null || valueDescription.equals("")) && value != null) 
						valueDescription = md.getValueDescription(value.toString());
					// A description shared by several values would be ambiguous, so the formatted
					// value is used instead.
					if (valueDescription != null && md.getValueCountForDescription(valueDescription) == 1)
						return valueDescription.toString();
				}
				break;
			default:
				break;
			}
		}
		if (md != null) {
			// A single Value instance is reused across calls, so concurrent use of one provider is
			// not isolated.
			if (formattingValue == null) {
				formattingValue = new Value();
			}
			formattingValue.setType(md.getType());
			try {
				formattingValue.setValue(value);
				return formattingValue.toString();
			} catch (Exception ex) {
				// If formatting rejects the value, the raw string form is returned.
				return value != null ? value.toString() : "";
			}
		}

		return value != null ? value.toString() : "";
	}
	
	private Value formattingValue;
}
