/*
 * Takes the group value straight from the record field that the metadata names: a numeric field is
 * boxed as a Double, any other is read as a string. A field missing from the record context, or a
 * null string, gives "Undefined". The needed record fields come from the same metadata.
 */
package com.zalrizo.report.tree.grouping;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.IRPTGrouperMetaData;

public class RPTDefaultFieldGrouper extends RPTGrouperBase {

	public RPTDefaultFieldGrouper(IRPTGrouperMetaData grouperMetaData) {
		super(grouperMetaData);
		// Fails at construction rather than with a ClassCastException on the first record, since
		// both methods cast the metadata.
		if(!(grouperMetaData instanceof RPTRecordFieldGrouperMetaData)){
			throw new IllegalStateException("Grouper meta data should be of \""+RPTRecordFieldGrouperMetaData.class.getName()+"\" type");
		}
	}

	
	/* (non-Javadoc)
	 * @see com.zalrizo.report.tree.IRPTGrouper#getGroupValue(com.zalrizo.report.record.IRPTRecord)
	 */
	public Object getGroupValue(IRPTRecord record) {
		Object groupValue = null;
		
		int fieldIndex = record.getRecordContext().getFieldIndex(((RPTRecordFieldGrouperMetaData)getGrouperMetaData()).getRecordFieldId());
		if(fieldIndex >= 0){
			groupValue = record.getRecordContext().isFieldNumericAt(fieldIndex) ? 
					(Object)new Double(record.getNumericFieldValueAt(fieldIndex)) :
					record.getStringFieldValueAt(fieldIndex);
		}
		
		if(groupValue == null){
			groupValue = "Undefined";
		}
		
		return groupValue;
	}
	
	/**
	 * returns array of record fields that are needed
	 * @return
	 */
	public Object[] getSourceRecordDependencies(){
		return ((RPTRecordFieldGrouperMetaData)getGrouperMetaData()).getRecordFieldDependencies();
	}

}
