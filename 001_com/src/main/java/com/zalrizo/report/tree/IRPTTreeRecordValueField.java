/*
 * Tree field that names one source record dependency per element spec and level.
 */
package com.zalrizo.report.tree;

public interface IRPTTreeRecordValueField extends IRPTTreeField {

	public Object getSourceRecordDependency(RPTTreeElementSpec elementSpec, Object levelIdentifier);
	
}
