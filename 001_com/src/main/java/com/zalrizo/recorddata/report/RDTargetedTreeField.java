package com.zalrizo.recorddata.report;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.targeting.IRPTTargetedFieldMetaData;
import com.zalrizo.report.tree.fields.IRPTTreeFieldMetaData;
import com.zalrizo.report.tree.targetedtree.RPTTreeTargetedField;

/**
 * RDTargetedTreeField is a specialized tree field for fields which provide values
 * from a named field of the source RDRecord object.  The field is said to be targeted to the 
 * unique name of the source record field from which values are obtained.
 * 
 * <p/>
 * 
 */
public class RDTargetedTreeField extends RPTTreeTargetedField
{
	/**
	 * the identifier of the source record field from which values
	 * are obtained
	 */
	private String			recordFieldId;

	/**
	 * constructs an instance of RDTargetedTreeField using the given 
	 * configuration data
	 * 
	 * @param fieldMetaData defines the defininition of the field
	 */
	public RDTargetedTreeField(IRPTTreeFieldMetaData fieldMetaData)
	{
		super(fieldMetaData);
		// The metadata must also implement IRPTTargetedFieldMetaData and return a String id, or
		// the constructor throws ClassCastException.
		recordFieldId =  (String)((IRPTTargetedFieldMetaData)fieldMetaData).getRecordFieldId();
	}// RDTargetedTreeField
	

	@Override
	protected int getFieldIndex(IRPTRecord sourceRecord, Object fieldIdentifier)
	{
		// Always looks up the stored record field id and ignores the fieldIdentifier argument.
		return sourceRecord.getRecordContext().getFieldIndex(recordFieldId);
	}// getFieldIndex
	
}// RDTargetedTreeField
