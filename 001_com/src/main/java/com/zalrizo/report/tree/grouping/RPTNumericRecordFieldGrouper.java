package com.zalrizo.report.tree.grouping;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.IRPTGrouperMetaData;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.value.Value;

/**
 * numeric fields grouping support in cases when it's not needed to show all possible values
 * 
 *
 */
public class RPTNumericRecordFieldGrouper extends RPTGrouperBase {
		
	protected static final Object DEFAULT_GROUP_VALUE = "Undefined";

	/**
	 * create a new grouper based on supplied metadata
	 * @param grouperMetaData - metadata instance to be used by grouper
	 */
	public RPTNumericRecordFieldGrouper(IRPTGrouperMetaData grouperMetaData) {
		super(grouperMetaData);		
	}
    
    public Object getRecordFieldIdentifier() {
        return ((RPTRecordFieldGrouperMetaData)getGrouperMetaData()).getRecordFieldId();
    }
    
    
	/**
	 * @param record -- record provided from the query to be examined for the group value
	 * @return the group value for this report tree element, which is based on record field indentified by getRecordFieldIdentifier
	 *  or DEFAULT_GROUP_VALUE value of record field specified does not exists or has no value(null). 
	 */
	public Object getGroupValue(IRPTRecord record){
		Object result = DEFAULT_GROUP_VALUE;
		if(RPTUtilityFunctions.isFieldSetInRecord(record, getRecordFieldIdentifier())){
			int fi = record.getRecordContext().getFieldIndex(getRecordFieldIdentifier());
			if(Value.canHaveNumericRepresentation(record.getRecordContext().getFieldTypeAt(fi))){
				double val = record.getNumericFieldValueAt(fi);
				if(!Double.isNaN(val) && !Double.isInfinite(val)){
					result = new Long((long)val);
				}
			} else{
				String sval = record.getStringFieldValueAt(fi);
				if(sval != null && sval.toString().trim().length() > 0){
					result = sval;
				}
			}
		}
		
		
		return result;
	}
	
	/**
	 * returns array of record fields that are needed
	 * @return
	 */
	public Object[] getSourceRecordDependencies(){
		return ((RPTRecordFieldGrouperMetaData)getGrouperMetaData()).getRecordFieldDependencies();
	}

}
