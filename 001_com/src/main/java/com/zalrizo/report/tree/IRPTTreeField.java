/*
 * Field evaluated on a tree node, returning string or numeric values for a node, tree element and
 * event.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.fields.IRPTField;

public interface IRPTTreeField extends IRPTField {
	
	public String getStringValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event);
	
	public double getNumericValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event);
	
    /**
     * Dependencies are given per element spec and level, split into same, lower and upper levels.
     */
    public Object[] getSameLevelDependencies(RPTTreeElementSpec elementSpec, Object levelIdentifier);
    
    public Object[] getLowerLevelDependencies(RPTTreeElementSpec elementSpec, Object levelIdentifier);
    
    public Object[] getUpperLevelDependencies(RPTTreeElementSpec elementSpec, Object levelIdentifier);
}
