/*
 * Extends the element configuration with optional grouper and tree-field factory registries. It
 * also adds indexed lists of grouper factories, group filters, tree metadata and tree-field
 * factories, each read as a count and then lookups by index.
 */
package com.zalrizo.report.system.tree;

import com.zalrizo.report.system.IRPTElementSystemConfigProvider;
import com.zalrizo.report.tree.IRPTGroupFilter;
import com.zalrizo.report.tree.IRPTTreeMetaData;
import com.zalrizo.report.tree.RPTGrouperFactory;
import com.zalrizo.report.tree.RPTGrouperFactoryRegistry;
import com.zalrizo.report.tree.RPTTreeFieldFactory;
import com.zalrizo.report.tree.RPTTreeFieldFactoryRegistry;

public interface IRPTTreeSystemConfigProvider extends IRPTElementSystemConfigProvider {

	/**
	 * A null registry makes RPTTreeSystem create an empty one; the field registry is ignored on
	 * additional initialization.
	 */
	public RPTGrouperFactoryRegistry getGrouperFactoryRegistry();
	public RPTTreeFieldFactoryRegistry getFieldFactoryRegistry();	
	
	public int getGrouperFactoryCount();
	public RPTGrouperFactory getGrouperFactoryAt(int i);

	public int getGroupFilterCount();
	public IRPTGroupFilter getGroupFilterAt(int i);
	
	public int getTreeMetaDataCount();
	public IRPTTreeMetaData getTreeMetaDataAt(int i);
		
	public int getTreeFieldFactoryCount();
	public RPTTreeFieldFactory getTreeFieldFactoryAt(int i);
	
}
