package com.zalrizo.report.tree.fields.aon;

import com.zalrizo.report.fields.aon.RPTAoNConstants;
import com.zalrizo.report.tree.fields.RPTTreeRecordValueFieldMetaData;

/**
 * Meta data of an AoN field that returns the value of a node if all records have the same value,
 * otherwise it returns a specific value printed when the field is in a multi state.
 */
public class RPTAoNTreeRecordValueFieldMetaData extends RPTTreeRecordValueFieldMetaData implements IRPTAoNTreeFieldMetaData {
	
	// Default value for the multi state of the field.
	private String multiValue = RPTAoNConstants.getMultiStringValue();
	
	/**
	 * Getter
	 * 
	 * @return  <code>String</code>
	 */
	@Override
	public String getMultiValue() {
		// Defaults to the constant multi string value unless a setter overrides it; null is
		// allowed.
		return multiValue;
	}

	/**
	 * Setter
	 * 
	 * @param aMultiValue
	 */
	public void setMultiValue( String aMultiValue ) {
		multiValue = aMultiValue;
	}

}
