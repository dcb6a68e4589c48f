/*
 * Supplies tree metadata and a field factory for a given element spec.
 */
package com.zalrizo.report.tree;

public interface IRPTTreeSpecFieldsCustomizer {
	
	public IRPTTreeMetaData getTreeMetaData(RPTTreeElementSpec elementSpec);
	
	public RPTTreeFieldFactory getFieldFactory(RPTTreeElementSpec elementSpec);	
}
