/*
 * Reads a packed sum from the field this one depends on in the same node and shows its number part
 * only when the packed counter is zero, otherwise NaN. Construction requires
 * RPTTreeDependentFieldMetaData.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.util.IFieldsMetaData;

public class RPTAllOrNoneSummationField extends RPTTreeFieldBase {
	
	public RPTAllOrNoneSummationField(IRPTTreeFieldMetaData metaData) {
		super(metaData);
		if(!(metaData instanceof RPTTreeDependentFieldMetaData))
			throw new IllegalStateException("Field meta data should be of \"" + RPTTreeDependentFieldMetaData.class.getName() + "\" type");
	}

	public static String getTypeDescription(){
		return "All or none summation fieldr";
	}
	
	public Object[] getSameLevelDependencies(RPTTreeElementSpec treeElementSpec, Object levelIdentifier){
		// The only same-level dependency is the field named in the metadata.
		return new Object[]{((RPTTreeDependentFieldMetaData)getFieldMetaData()).getDependsOnField()};
	}	
	
	public Object[] getLowerLevelDependencies(RPTTreeElementSpec treeElementSpec, Object levelIdentifier){
		return NO_FIELD_DEPENDENCIES;
	}	
	
	public String getStringValue(RPTNode parent, RPTTreeElement treeElement, RPTEvent event){
		throw new IllegalStateException("Field " + getIdentifier() + " has a non string type.");
	}

	public double getNumericValue(RPTNode parent, RPTTreeElement treeElement, RPTEvent event) {
		// Needs initializeDependentFieldTags to have run first, since the tag is -2 until then.
		// Example: a packed value with counter 0 gives its masked number, while a counter of 3
		// gives NaN.
		double originalValue = parent.getNumericFieldValue(dependsOnTag);
		long counter = RPTAllOrNoneSummationHelperFieldBase.getCounterPart(originalValue);
		double ret = Double.NaN;
		// a value is shown only when no child is missing a number
		if(counter == 0)
			ret = RPTAllOrNoneSummationHelperFieldBase.getNumberPart(originalValue);
		return ret;
	}	
	
	public void initializeDependentFieldTags(IFieldsMetaData fieldsMetaData){
		// Resolves the depended-on field's identifier to its tag through the fields metadata.
		dependsOnTag = fieldsMetaData.getFieldTagById(((RPTTreeDependentFieldMetaData)getFieldMetaData()).getDependsOnField());
	}
	
	private int dependsOnTag = -2;	
}
