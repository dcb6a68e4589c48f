/*
 * Static helpers that flatten a record context's field types and field identifiers into plain
 * arrays. An RPTRecordContext supplies its arrays directly, and any other context is walked index
 * by index. The event overloads take the context from the event's new record, and getNan returns
 * Double.NaN.
 */
package com.zalrizo.report.cppgate;

import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;

public class RPTCppConverterHelper {
	/**
	 * Returns array containing field types for the given record context.
	 * This method is not void-safe: using it for 'void' will cause exception.
	 */
	public static int[] getFieldTypes(IRPTRecordContext rc) {		  		
		int[] fieldTypes = null;
		if(rc instanceof RPTRecordContext) {
			fieldTypes = ((RPTRecordContext)rc).getFieldTypes();
		}
		else {
			// The generic path sizes the array as numeric plus string field count and fills it by
			// index, so 3 numeric and 2 string fields give 5 entries read with getFieldTypeAt(0)
			// through getFieldTypeAt(4).
			fieldTypes = new int[rc.getNumericFieldCount() + rc.getStringFieldCount()];
			for(int i = 0; i < fieldTypes.length; ++i)
				fieldTypes[i] = rc.getFieldTypeAt(i);					
		}
		return fieldTypes;
	}
	  
	public static int[] getFieldTypes(RPTRecordEvent event) {	
		// Only the new record's context is used, so the event must carry a new record.
		IRPTRecordContext rc = event.getNewRecord().getRecordContext();
		return getFieldTypes(rc);			  		  		
	}
	
	public static Object[] getFieldIds(IRPTRecordContext rc) {
		Object[] result = null;
		if(rc instanceof RPTRecordContext)
			result = ((RPTRecordContext)rc).getFieldIds();
		else {
			// This uses the same count and index walk as getFieldTypes, so ids and types line up
			// position by position.
			int count = rc.getNumericFieldCount() + rc.getStringFieldCount();
			result = new Object[count];
			for(int i = 0; i < count; ++i)
				result[i] = rc.getFieldIdentifierAt(i);
		}
		return result;
	}
	  
	public static Object[] getFieldIds(RPTRecordEvent event) {
		IRPTRecordContext rc = event.getNewRecord().getRecordContext();
		return getFieldIds(rc);			  		  		
	}
	
   	/**
   	 * Returns the Not A Number value (NaN).
   	 */
   	public static double getNan() {
   		return Double.NaN;
   	}
}
