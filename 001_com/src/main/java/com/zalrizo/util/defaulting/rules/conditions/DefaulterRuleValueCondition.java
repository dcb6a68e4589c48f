/*
 * Condition that is true when one field's value equals a single expected value, compared through
 * compareValue by reference or by toString text, then XORed with the inverted flag. Its
 * description can replace the expected value with the text from the field metadata. Field listings
 * receive the field with its one expected value.
 */
package com.zalrizo.util.defaulting.rules.conditions;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;

import java.util.HashMap;
import java.util.Map;

public class DefaulterRuleValueCondition extends AbstractDefaulterRuleCondition {

	public DefaulterRuleValueCondition(Object fld, Object val, boolean invert) throws DefaulterException {
		super(invert);
		// A null or blank field name is rejected. The expected value may be null, in which case it
		// matches only a null field value.
		if ((fld != null) && (fld.toString().trim().length() > 0)) {
			this.fieldName = fld;
			this.value = val;
		} else {
			throw DefaulterException.createFieldNameIsEmptyError();
		}
	}

	public boolean evaluateImpl(IDefaulterDataProvider data) {
		return compareValue(data, this.fieldName, this.value) ^ isInverted();
	}

	public Object getFieldName() {
		return this.fieldName;
	}

	public Object getValue() {
		return this.value;
	}

	public String toString() {
		return toString(null, null);
	}

	public boolean equals(Object object) {
		if (object == this)
			return true;
		if ((object instanceof DefaulterRuleValueCondition)) {
			DefaulterRuleValueCondition that = (DefaulterRuleValueCondition) object;
			return (super.equals(object)) && (UtilityFunctions.propertiesEqual(this.fieldName, that.fieldName)) && (UtilityFunctions.propertiesEqual(this.value, that.value));
		}
		return false;
	}

	public String toString(IFieldsMetaData metaData, IDefaulterDataProvider data) {
		Object descriptionValue = null;
		// The metadata lookup needs metadata, a non-null expected value and an entry for the
		// field; the value is passed as text.
		if ((metaData != null) && (this.value != null) && (metaData.getFieldMetaDataById(getFieldName()) != null)) {
			descriptionValue = metaData.getFieldMetaDataById(getFieldName()).getValueDescription(this.value.toString());
		}
		// Falls back to the raw value when metadata has no non-blank description. When value is
		// null, descriptionValue stays null and is described as null below.
		descriptionValue = (descriptionValue != null) && (descriptionValue.toString().trim().length() > 0) ? descriptionValue : getValue();

		// When data is given, the bracketed part shows the current field value, for example
		// "status"[N].
		String fieldDescription = "\"" + getFieldName() + "\"" + (data != null ? "[" + data.getValue(getFieldName()) + "]" : "");
		return "if " + fieldDescription + " " + (isInverted() ? "does not equal" : "equals") + " to '" + String.valueOf(descriptionValue) + "'";
	}

	/**
	 * The map always holds exactly one entry, because the constructor guarantees a field name.
	 */
	public Map<Object, Object[]> getFieldsAndValues(IDefaulterDataProvider data) {
		Map<Object, Object[]> result = new HashMap();
		if (getFieldName() != null)
			result.put(getFieldName(), new Object[] { getValue() });
		return result;
	}

	private Object fieldName;
	private Object value;
}
