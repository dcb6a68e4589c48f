/*
 * Condition that is true when a field's value equals any one of a non-empty list of expected
 * values, each compared through compareValue; the result is then XORed with the inverted flag. Its
 * description can replace each expected value with its metadata text. Field listings receive the
 * field with its whole list of values.
 */
package com.zalrizo.util.defaulting.rules.conditions;

import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DefaulterRuleValuesCondition extends AbstractDefaulterRuleCondition {

	public DefaulterRuleValuesCondition(Object fld, Object[] valuesToCompare, boolean invert) throws DefaulterException {
		super(invert);
		if ((fld != null) && (fld.toString().trim().length() > 0)) {
			this.fieldName = fld;
			// A null or empty list is rejected, so evaluateImpl always has at least one value to
			// try.
			if ((valuesToCompare != null) && (valuesToCompare.length > 0)) {
				this.values = valuesToCompare;
			} else {
				throw DefaulterException.createValuesAreEmptyError();
			}
		} else {
			throw DefaulterException.createFieldNameIsEmptyError();
		}
	}

	public boolean evaluateImpl(IDefaulterDataProvider data) {
		boolean result = false;

		// The loop stops at the first match. With values {"A","B"} and field value "A", it ends
		// after one comparison. With field value "C", it tries both values and returns false, or
		// true when inverted.
		for (int i = 0; i < this.values.length; i++) {
			if (compareValue(data, this.fieldName, this.values[i])) {
				result = true;
				break;
			}
		}

		return result ^ isInverted();
	}

	public Object getFieldName() {
		return this.fieldName;
	}

	public Object[] getValues() {
		return this.values;
	}

	public boolean equals(Object object) {
		if (object == this)
			return true;
		if ((object instanceof DefaulterRuleValuesCondition)) {
			DefaulterRuleValuesCondition that = (DefaulterRuleValuesCondition) object;
			return (super.equals(object)) && (UtilityFunctions.propertiesEqual(this.fieldName, that.fieldName)) && (UtilityFunctions.propertiesEqual(this.values, that.values));
		}
		return false;
	}

	public String toString() {
		return toString(null, null);
	}

	public String toString(IFieldsMetaData metaData, IDefaulterDataProvider data) {
		String fieldDescription = "\"" + getFieldName() + "\"" + (data != null ? "[" + data.getValue(getFieldName()) + "]" : "");
		return "if " + fieldDescription + " " + (isInverted() ? "does not equal" : "equals") + " to one of " + Arrays.asList(getDescribedValues(metaData));
	}

	private Object[] getDescribedValues(IFieldsMetaData metaData) {
		// Without metadata, the stored array itself is returned for display.
		if (metaData == null) {
			return getValues();
		}

		Object[] descriptionValues = new Object[this.values.length];
		IFieldMetaData fmd = metaData.getFieldMetaDataById(getFieldName());
		for (int i = 0; i < descriptionValues.length; i++) {
			// Each value's own metadata description is used when it is non-blank, otherwise the
			// value itself. If the field has no metadata entry, every value is shown as it is.
			Object descriptionValue = fmd != null ? fmd.getValueDescription(this.values[i].toString()) : null;
			descriptionValue = (descriptionValue != null) && (descriptionValue.toString().trim().length() > 0) ? descriptionValue : this.values[i];
			descriptionValues[i] = descriptionValue;
		}

		return descriptionValues;
	}

	public Map<Object, Object[]> getFieldsAndValues(IDefaulterDataProvider data) {
		Map<Object, Object[]> result = new HashMap();
		// The stored array is put into the map directly, not as a copy, so changes made to it
		// through the map also alter this condition.
		if (getFieldName() != null)
			result.put(getFieldName(), getValues());
		return result;
	}

	private Object fieldName;
	private Object[] values;
}
