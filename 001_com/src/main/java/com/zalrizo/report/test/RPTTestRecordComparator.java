/*
 * Compares a record event from an aggregator with a table event and reports whether they carry the
 * same data. compare is the only entry point: it checks that the actions match, then hands off
 * either to compareRecords, which matches whole records by identifier, field counts and string
 * form, or to compareRecordUpdates, which matches updated field values by field identifier. All
 * methods are static and keep no state, so they can be called in any order.
 */
package com.zalrizo.report.test;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.table.RPTTableEvent;

import java.util.Objects;

/***
 * This class is used to compare Records emitted by Table and Records emitted
 *  by Aggregator.
 * */
public class RPTTestRecordComparator {
	
	/**
	 * Returns true if records contained inside events are equal.<br>
	 * Notification types are compared, then either new records 
	 * or record updates.   
	 **/
	public static boolean compare(RPTRecordEvent aggrEvent, RPTTableEvent tableEvent) {
		boolean result = true;
		
		// A differing action ends the check at once, so the records of unequal events are never
		// read.
		if(aggrEvent.getAction() != tableEvent.getAction()) {
			return false;
		}
		
		// actions 2 and 3 carry record updates, all others carry new records
		if(aggrEvent.getAction() != RPTRecordEvent.EVENT_RECORD_UPDATED && 
				aggrEvent.getAction() != RPTRecordEvent.EVENT_RECORD_CHANGED) {
			result = compareRecords(aggrEvent.getNewRecord(), tableEvent.getNewRecord());
		} else {
			result = compareRecordUpdates(aggrEvent.getRecordUpdate(), tableEvent.getRecordUpdate());
		}
		
		
		return result;
	}
	
	private static boolean compareRecords(IRPTRecord aggrRecord, IRPTRecord tableRecord) {
		// The identifier and field-count checks return false before any record copy is built.
		if(!aggrRecord.getIdentifier().equals(tableRecord.getIdentifier())) {
			return false;
		}
		
		IRPTRecordContext leftRecordContext = aggrRecord.getRecordContext();
		IRPTRecordContext rightRecordContext = tableRecord.getRecordContext();
		
		if(leftRecordContext.getNumericFieldCount() != rightRecordContext.getNumericFieldCount())
			return false;
		
		if(leftRecordContext.getStringFieldCount() != rightRecordContext.getStringFieldCount())
			return false;
		
		// both records are copied into the same context so that their string forms are comparable
		RPTDefaultRecord copyOfAggrRecord = new RPTDefaultRecord(leftRecordContext, aggrRecord);
		RPTDefaultRecord copyOfTableRecord = new RPTDefaultRecord(leftRecordContext, tableRecord);
		
		return copyOfAggrRecord.toString().equals(copyOfTableRecord.toString());
	}

	private static boolean compareRecordUpdates(IRPTRecordUpdate leftRecordUpdate, IRPTRecordUpdate rightRecordUpdate) {

		if(leftRecordUpdate.getUpdatedNumericFieldCount() != rightRecordUpdate.getUpdatedNumericFieldCount())
			return false;
		
		if(leftRecordUpdate.getUpdatedStringFieldCount() != rightRecordUpdate.getUpdatedStringFieldCount())
			return false;

		// Each updated numeric field on the left is mapped to its field identifier and then to
		// that identifier's index in the right context. The right value is read from the right's
		// whole updated record, so the two update lists need not list their fields in the same
		// order.
		for(int i = 0; i < leftRecordUpdate.getUpdatedNumericFieldCount(); i++) {
			double leftValue = leftRecordUpdate.getUpdatedNumericFieldValueAt(i);		
			int updatedFieldIdx = leftRecordUpdate.getUpdatedFieldIndexInRecord(i);
			Object fieldId = leftRecordUpdate.getRecordContext().getFieldIdentifierAt(updatedFieldIdx);
			
			updatedFieldIdx = rightRecordUpdate.getRecordContext().getFieldIndex(fieldId);
			double rightValue = rightRecordUpdate.getUpdatedRecord().getNumericFieldValueAt(updatedFieldIdx);
			// Double.compare counts two NaN values as equal and treats 0.0 and -0.0 as different.
			if(Double.compare(leftValue, rightValue) != 0) 
				return false;
		}
		for(int i = 0; i < leftRecordUpdate.getUpdatedStringFieldCount(); i++) {
			String leftValue = leftRecordUpdate.getUpdatedStringFieldValueAt(i);		
			int updatedFieldIdx = leftRecordUpdate.getUpdatedFieldIndexInRecord(i);
			Object fieldId = leftRecordUpdate.getRecordContext().getFieldIdentifierAt(updatedFieldIdx);
			
			updatedFieldIdx = rightRecordUpdate.getRecordContext().getFieldIndex(fieldId);
			String rightValue = rightRecordUpdate.getUpdatedRecord().getStringFieldValueAt(updatedFieldIdx);
			// Objects.equals makes two null strings equal and a null string unequal to a non-null
			// one.
			if(!Objects.equals(leftValue, rightValue)) 
				return false;
		}	
		
		return true;
	}
}
