/*
 * Groups by another grouper whose id comes from a parameter of the tree spec: initialize reads the
 * parameter named in the metadata, turns its value into a string and fetches that grouper from the
 * tree's factory. Both other methods just forward to it.
 */
package com.zalrizo.report.tree.grouping;

import com.zalrizo.report.IRPTParameterizedElementSpec;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.IRPTGrouper;
import com.zalrizo.report.tree.IRPTGrouperMetaData;
import com.zalrizo.report.tree.RPTGrouperFactoryRegistry;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;

/**
 * Grouper that allows to define group criteria using report settings parameter
 */
public class RPTParameterGrouper extends RPTGrouperBase implements
		IRPTSpecDrivenGrouper {

	private IRPTGrouper grouper;
	
	public RPTParameterGrouper(IRPTGrouperMetaData grouperMetaData) {
		super(grouperMetaData);
	}

	/**
	 * @see com.zalrizo.report.tree.grouping.IRPTSpecDrivenGrouper#initialize(com.zalrizo.report.tree.RPTTreeElementSpec)
	 */
	public void initialize(RPTTreeElementSpec spec) {
		try {
			if(spec instanceof IRPTParameterizedElementSpec){
				// String.valueOf turns a null parameter value into the id "null".
				String param = String.valueOf(((IRPTParameterizedElementSpec)spec).getParameterValue(((RPTParameterGouperMetaData)getGrouperMetaData()).getParameter()));
				this.grouper = RPTGrouperFactoryRegistry.getInstance().getGrouperFactory(spec.getTreeMetaDataIdentifier()).getGrouper(param, spec);
			}
		} catch (IllegalArgumentException e) {
			// If the spec carries no parameters or the lookup throws IllegalArgumentException, the
			// grouper is not replaced; when it was never set, getGroupValue returns null and no
			// record fields are reported.
			GlobalSystem.getLogFacility().error().write(e);
		}
		
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.report.tree.IRPTGrouper#getGroupValue(com.zalrizo.report.record.IRPTRecord)
	 */
	public Object getGroupValue(IRPTRecord record) {
		return this.grouper != null ? this.grouper.getGroupValue(record) : null;
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.report.tree.IRPTGrouper#getSourceRecordDependencies()
	 */
	public Object[] getSourceRecordDependencies() {
		return this.grouper != null ? this.grouper.getSourceRecordDependencies() : EmptyArrays.OBJECT_ARRAY;
	}

}
