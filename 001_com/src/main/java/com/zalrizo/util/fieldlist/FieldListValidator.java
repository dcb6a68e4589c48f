/*
 * Checks a field list's values against each field's metadata. isValid goes through every field,
 * testing non-null values against the field's range and checking required and conditionally
 * required fields, and appends one message per failure to the caller's StringBuilder.
 * checkRequiredFields checks only the required rules and stops at the first failure without
 * writing messages. Fields without list metadata are skipped, and values must be Value instances
 * because both methods cast them.
 */
package com.zalrizo.util.fieldlist;

import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.value.Value;

public class FieldListValidator implements IFieldListValidator {
	/**
	 * Created once, lazily, by the first constructor call and shared by all validators; it is used
	 * only to format range bounds for messages.
	 */
	protected static RangeParcer RangeParcer_;
	public FieldListValidator() {
		initializeRangeParcer();
	}
	/**
	 * If not valid, construct error message.
	 */
	public boolean isValid(StringBuilder errorInfo, IFieldListValueProvider vc) {
		boolean valid = true;
		Object[] ids = vc.getFieldIds();
		for (int i = 0; i < ids.length; ++i) {
			IFieldListFieldMetaData metaData = vc.getFieldMetadata(ids[i]);
			if (null == metaData) continue;
			
			Value value = (Value) vc.getValue(ids[i]);
			if (null != value && !value.isNull()) {
				String range = metaData.getRange();
				// Only values that are present and non-null are range-checked, so a missing value
				// never produces a range error.
				if (null != range && !value.isValid(range, 2)) {
					valid = false;
					addNotInARangeValueError(errorInfo, ids[i], checkRange(range, value.type()));
				}
			}

			// 1 = always required, 2 = required on condition
			switch (metaData.getRequiredFlag()) {
			case 1:
				if (null == value || value.isNull()) {
					valid = false;
					addRequiredMustHaveAValueError(errorInfo, ids[i]);
				}
				break;
			case 2:
				BoolExpr condition = metaData.getCondition();
				try {
					// The value test comes first, so the condition is evaluated only for empty
					// fields; flag 2 fields have a condition because
					// FieldListFieldMetaData.initialize throws otherwise.
					if ((null == value || value.isNull()) && condition.evaluate(vc)) {
						valid = false;
						addConditionalMustHaveAValueError(errorInfo, ids[i], condition.toSQLString());
					}
				} catch (ExprException ex) {
					// condition could not be evaluated; the field is treated as invalid
					valid = false;
					addConditionalMustHaveAValueError(errorInfo, ids[i], condition.toSQLString());
				}
				break;
			default:
				break;
			}

		}
		return valid;
	}
	public final boolean checkRequiredFields(IFieldListValueProvider vc) {
		Object[] ids = vc.getFieldIds();
		for (int i = 0; i < ids.length; ++i) {
			IFieldListFieldMetaData metaData = vc.getFieldMetadata(ids[i]);
			if (null == metaData) continue;

			switch (metaData.getRequiredFlag()) {
			case 1:
				Value value = (Value) vc.getValue(ids[i]);
				if (null == value || value.isNull()) {
					return false;
				}
				break;
			case 2:
				value = (Value) vc.getValue(ids[i]);
				BoolExpr condition = metaData.getCondition();
				try {
					if ((null == value || value.isNull()) && condition.evaluate(vc)) {
						return false;
					}
				} catch (ExprException ex) {
					// condition could not be evaluated; the field is treated as invalid
					return false;
				}
				break;
			default:
				break;
			}
		}
		return true;
	}
	protected void addError(StringBuilder errorSB, String text) {
		// A newline goes only between messages, so none is added before the first message.
		if (0 < errorSB.length()) errorSB.append('\n');
		errorSB.append(text);
	}
	protected void addNotInARangeValueError(StringBuilder errorSB,Object id, String rangeBounds) {
		addError(errorSB, "'"+id+"' field value is not in allowable range '"+rangeBounds+"'.");
	}
	protected void addRequiredMustHaveAValueError(StringBuilder errorSB, Object id) {
		addError(errorSB, "Field '"+id+"' must have a value.");
	}
	protected void addConditionalMustHaveAValueError(StringBuilder errorSB, Object id, String conditionString) {
		addError(errorSB, "Conditional field '"+id+"' must have a value.\nCondition: "+conditionString+".");
	}
	protected static String checkRange(String range, int type) { return RangeParcer_.getBoundsMessage(range,type); }

	protected static void initializeRangeParcer() {
		synchronized (FieldListValidator.class) {
			if (null == RangeParcer_) RangeParcer_ = new RangeParcer();
		}
	}
	/**
	 * Extends Value only to call the inherited getRangeBounds. The two numbers it writes into
	 * result are joined with '..', so bounds 1 and 10 print as 1.0..10.0 because they are doubles.
	 */
	protected static class RangeParcer extends Value {
		RangeParcer() {}
		String getBoundsMessage(String range, int type) {
			double[] result = new double[2];
			getRangeBounds(range,result,type);
			return result[0]+".."+result[1];
		}
	}
}
