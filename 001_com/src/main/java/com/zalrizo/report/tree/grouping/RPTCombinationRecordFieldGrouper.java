package com.zalrizo.report.tree.grouping;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.IRPTGrouperMetaData;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.value.Value;

public class RPTCombinationRecordFieldGrouper extends RPTRecordFieldGrouper{
	/**
	 * create a new grouper based on supplied metadata
	 * @param grouperMetaData - metadata instance to be used by grouper
	 */
	public RPTCombinationRecordFieldGrouper(IRPTGrouperMetaData grouperMetaData) {
		super(grouperMetaData);
		
		initialize();
	}
	
	/**
	 * Returned as Object, but getGroupValue parses it as an int string, so it must be a decimal
	 * integer in string form.
	 */
	public Object getSubstringIndex() {
		return ((RPTCombinationRecordFieldGrouperMetaData) getGrouperMetaData()).getParam();
	}
	
	public String getSeparator() {
		return (String)((RPTCombinationRecordFieldGrouperMetaData) getGrouperMetaData()).getSeparator();
	}
	
	/**
	 * @param record -- record provided from the query to be examined for the group value
	 * @return the group value for this report tree element, which is based on record field indentified by getRecordFieldIdentifier
	 *  or DEFAULT_GROUP_VALUE value of record field specified does not exists or has no value(null). 
	 */
	public Object getGroupValue(IRPTRecord record){
		Object result = null;
		if(RPTUtilityFunctions.isFieldSetInRecord(record, getRecordFieldIdentifier())){
			int fi = record.getRecordContext().getFieldIndex(getRecordFieldIdentifier());
			int fieldType = record.getRecordContext().getFieldTypeAt(fi);
			value_.setType(fieldType);
			String groupFieldValue = record.getStringFieldValueAt(fi); //read value as string, because value can be of string or numeric type
			String extractedValue = (String)DEFAULT_GROUP_VALUE; 
			// A non-numeric or null parameter makes this throw on every record.
			int index = Integer.parseInt((String)getSubstringIndex());
			int currentIndex = 0;
			String separator = getSeparator();
			int position;
			
			// A negative index skips the loop and leaves the default group value.
			while(currentIndex <= index){
				position = groupFieldValue.indexOf(separator);
				if(position > -1){
					extractedValue = groupFieldValue.substring(0, position);
					// Skips the whole separator after the match.
					groupFieldValue = groupFieldValue.substring(position+separator.length());
				} else{//no more separators, return the rest
					extractedValue = groupFieldValue;
				}
				currentIndex++;
			}
			
			// For numeric fields the extracted segment has to parse as a double, or this throws
			// NumberFormatException.
			if(Value.canHaveNumericRepresentation(fieldType)){
				//TODO: N.B: handle parse exceptions, such as "abc"
				value_.setValue(Double.parseDouble(extractedValue)); //this casts from string to double 
			} else{
	    		value_.setValue(extractedValue); //no casting needed, value is of string type
	    	}
			  result = value_.stringValue();
		}//end if
		// Blank results, including whitespace-only ones, fall back to the default group value.
		if(result == null || result.toString().trim().length() <= 0){
			result = DEFAULT_GROUP_VALUE;
		}
		return result;	//result can be set only to stringvalue or to DEFAULT_GROUP_VALUE -> it's string, no need to cast
	}
	/**
	 * provides deep copy semantics for this object
	 * @see com.zalrizo.report.tree.IRPTGrouper#clone()
	 */	
	public Object clone() {
		// Clones would otherwise share the mutable value_ holder with the original, so initialize
		// is re-run on each copy.
		RPTCombinationRecordFieldGrouper cloned = (RPTCombinationRecordFieldGrouper) super.clone();
		cloned.initialize();
		return cloned;
	}
}
