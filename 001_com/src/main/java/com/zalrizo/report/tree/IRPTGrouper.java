/*
 * Declares a grouper that maps a record to a group value and exposes an identifier, a type code
 * and the source record fields it depends on.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.fields.IRPTDataSharingCalculatable;
import com.zalrizo.report.record.IRPTRecord;

public interface IRPTGrouper extends IRPTDataSharingCalculatable {

    /**
     * Constant group value string, also reused by the multi-grouper's default result.
     */
    public static final String DEFAULT_GROUP_VALUE = "Undefined";

    public Object getIdentifier();

    public Object getGroupValue(IRPTRecord record);

    public int getType();
    
    public Object[] getSourceRecordDependencies();    

    public boolean isApplicableFor(Class<? extends RPTTreeElementSpec> specClass);

    /**
	 * Interface for entities that are reference to the grouper meta data.
	 */
	public interface IGrouperMetaDataReference {
		
		public IRPTGrouperMetaData getGrouperMetaData();
		
	}
}
