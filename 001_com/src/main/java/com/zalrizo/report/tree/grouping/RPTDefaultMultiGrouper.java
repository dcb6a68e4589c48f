package com.zalrizo.report.tree.grouping;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.IRPTGrouperMetaData;
import com.zalrizo.report.tree.IRPTMultiGrouper;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.util.EmptyArrays;

/**
 * Multi grouper wrapper around default field grouper allowing to define specific set of valid group
 * values 
 */
public class RPTDefaultMultiGrouper extends RPTDefaultFieldGrouper implements
		IRPTMultiGrouper {

	public RPTDefaultMultiGrouper(IRPTGrouperMetaData grouperMetaData) {
		super(grouperMetaData);
		
	}

	public Object[] getGroupValues(IRPTRecord currentRecord,RPTNode parent) {
		return getGrouperMetaData().getValueArray();
	}
	
	/**
	 * returns array of record fields that are needed
	 * @return
	 */
	public Object[] getSourceRecordDependencies(){
		return EmptyArrays.OBJECT_ARRAY;
	}

}
