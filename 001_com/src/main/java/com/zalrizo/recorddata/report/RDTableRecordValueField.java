package com.zalrizo.recorddata.report;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.table.fields.IRPTTableFieldMetaData;
import com.zalrizo.report.table.fields.RPTTableRecordValueField;

/**
 * RDTableRecordValueField is an atomic element (i.e. non-composite) field 
 * used to provide values from fields of RDRecord objects to table elements.  
 * This type of field retrieves values from the field of a record data source 
 * that match the field name of the RDTableRecordValueField.
 * 
 * <p/>
 * 
 */
public class RDTableRecordValueField extends RPTTableRecordValueField
{

	/**
	 * Found once in the constructor; each index lookup reuses it.
	 */
	private Object recordFieldIdentifier;

	
	/**
	 * constructs an instance of RDTableRecordValueField using the given 
	 * configuration data to initialize the field
	 * 
	 * @param recordFieldMetaData
	 *            the meta data describing the field
	 */
	public RDTableRecordValueField(IRPTTableFieldMetaData recordFieldMetaData)
	{
		super(recordFieldMetaData);
		
		// Must run after super() so the identifier comes from the fully set-up parent field.
		recordFieldIdentifier = getRecordFieldIdentifier();		

	}// RDTableRecordValueField
	
	/**
	 * gets the field ordinal position of the field in the source record
	 * 
	 * @param sourceRecord the source record whose context is used to derive 
	 *   the field ordinal position
	 * @param fieldIdentifier the identifier of the field
	 * @return the ordinal position of the field in the source record
	 */
	protected final int getFieldIndex(IRPTRecord sourceRecord, Object fieldIdentifier)
	{
		// The fieldIdentifier argument is ignored; the lookup always uses the identifier cached at
		// construction.
		return  sourceRecord.getRecordContext().getFieldIndex(recordFieldIdentifier);
	}// getFieldIndex	
		
}// RDTableRecordValueField
