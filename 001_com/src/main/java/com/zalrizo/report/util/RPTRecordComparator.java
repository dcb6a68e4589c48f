/*
 * Orders report records for sorting. With no sorting conditions it compares record identifiers;
 * otherwise it walks the conditions in order, and the first field whose two values differ decides,
 * with the result negated for a descending condition.
 */
package com.zalrizo.report.util;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTRecordFieldValueFiller;
import com.zalrizo.util.value.Value;

import java.util.Comparator;

/**
 * Класс RecordComparator реализует функции сравнения, двух записей типа
 * IRPTRecord.
 *
 */
public class RPTRecordComparator implements Comparator<IRPTRecord> {

	private RPTSortingCondition[] sortingConditions;
	private boolean useDefaultOrder;
	/**
	 * Scratch values and fillers reused by every compare call, which overwrites them, so one
	 * instance cannot serve two sorts at once.
	 */
	private com.zalrizo.util.value.Value leftValue, rightValue;
	private RPTRecordFieldValueFiller leftFiller, rightFiller;

	public RPTRecordComparator() {
		this(null);
	}

	public RPTRecordComparator(RPTSortingCondition[] conditions) {
		sortingConditions = conditions;
		useDefaultOrder = sortingConditions == null || sortingConditions.length == 0;
		if (!useDefaultOrder) {
			leftValue = new com.zalrizo.util.value.Value();
			rightValue = new com.zalrizo.util.value.Value();

			leftFiller = new RPTRecordFieldValueFiller();
			rightFiller = new RPTRecordFieldValueFiller();
		}
	}

	@Override
	public int compare(IRPTRecord left, IRPTRecord right) {
		if (useDefaultOrder) {
			Object leftId = left.getIdentifier();
			// Identifiers that are not Comparable are compared by their toString text.
			return (leftId instanceof Comparable ? ((Comparable) leftId).compareTo(right.getIdentifier()) : leftId.toString().compareTo(
					right.getIdentifier().toString()));
		} else {
			leftFiller.setRecord(left);
			rightFiller.setRecord(right);

			for (RPTSortingCondition currFieldId : sortingConditions) {
				String currFieldKey = currFieldId.getFieldName();
				// A condition is skipped when either record cannot supply the field, and records
				// equal on every usable field compare as 0.
				if (leftFiller.fillValue(currFieldKey, leftValue) && rightFiller.fillValue(currFieldKey, rightValue)) {
					int result = leftValue.compareTo(rightValue);
					if (result != 0) {
						return (currFieldId.sortAscending() ? result : -result);
					}
				}
			}
			return 0;
		}
	}

}
