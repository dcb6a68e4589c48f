/*
 * Base for tree fields that depend on no other field at the same or lower levels; subclasses
 * supply the values.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.tree.RPTTreeElementSpec;

public abstract class RPTConstantField extends RPTTreeFieldBase {

	
	public RPTConstantField(IRPTTreeFieldMetaData metaData){
		super(metaData);
	}
	
	public Object[] getSameLevelDependencies(RPTTreeElementSpec treeElementSpec, Object levelIdentifier){
		return NO_FIELD_DEPENDENCIES;
	}	
	
	public Object[] getLowerLevelDependencies(RPTTreeElementSpec treeElementSpec, Object levelIdentifier){
		return NO_FIELD_DEPENDENCIES;
	}	
	
}
