/*
 * Reads and writes a datetime field as nanoseconds since the epoch through the record's double
 * numeric slot, after a type check. The check overloads chain record to context to type, and throw
 * IllegalFieldUsageException when the type is not a nanos representation.
 */
package com.zalrizo.report.record;

import com.zalrizo.util.value.IllegalFieldUsageException;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.value.ValueBits;

public class RPTRecordDefaultMethodUtil {
	public static void checkNanosType(IRPTRecord record, int index) {
		checkNanosType(record.getRecordContext(), index);
	}

	public static void checkNanosType(IRPTRecordContext context, int index) {
		checkNanosType(context.getFieldTypeAt(index), index);
	}
	
	public static void checkNanosType(final int type, final int index) {
		if(!Value.isNanosRepresentation(type)) {
			throw new IllegalFieldUsageException("Field at index " + index + 
					" has type " + Value.convertTypeToString(type) + "(" + type + 
					"), which is not datetime");
		}
	}
	
	public static long getNanosSinceEpochAt(IRPTRecord record, int index) {
		checkNanosType(record, index);
		return ValueBits.doubleToNanos(record.getNumericFieldValueAt(index));
	}
	
	/**
	 * Returns what setNumericFieldValueAt reports; if the type check throws, nothing is written.
	 */
	public static boolean setNanosSinceEpochAt(IRPTMutableRecord record, long nanos, int index) {
		checkNanosType(record, index);
		return record.setNumericFieldValueAt(ValueBits.nanosToDouble(nanos), index);
	}
}
