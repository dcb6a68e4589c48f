package com.zalrizo.recorddata.report;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.table.IRPTTableRecord;
import com.zalrizo.report.table.RPTAbstractTableElement;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.report.table.fields.IRPTTableFieldMetaData;
import com.zalrizo.report.table.fields.RPTTableFieldBase;

/**
 * RDTableQuoteTimestampField provides the LastQuote Timestamp field for 
 * RDTable elements.  This field provides the time data of the last quote 
 * received for a row in the table
 * 
 * <p/>
 * 
 */
public class RDTableQuoteTimestampField extends RPTTableFieldBase
{
	
	
	/**
	 * constructs a field to go into a report table element using the given
	 * field specification
	 * 
	 * @param fieldMetaData the specification of the field
	 */
	public RDTableQuoteTimestampField(IRPTTableFieldMetaData fieldMetaData)
	{
		super(fieldMetaData);
	}// RDTableQuoteTimestampField
	
	/**
	 * (non-Javadoc)
	 * @see com.zalrizo.report.table.fields.IRPTTableField#getSourceRecordDependency(com.zalrizo.report.table.RPTTableElementSpec)
	 */
	public Object getSourceRecordDependency(RPTTableElementSpec tableSpec)
	{
		// Depends on every source field, since the record timestamp is not tied to a single field.
		return ALL_SOURCE_FIELD_DEPENDENCY;
	}// getSourceRecordDependency

	/**
	 * (non-Javadoc)
	 * @see com.zalrizo.report.table.fields.RPTTableFieldBase#getStringValue(com.zalrizo.report.table.IRPTTableRecord, com.zalrizo.report.table.RPTAbstractTableElement, com.zalrizo.report.RPTEvent)
	 */
	public String getStringValue(IRPTTableRecord tableRecord, RPTAbstractTableElement tableElement, RPTEvent sourceEvent)
	{
		// This field gives only a numeric value; asking for a string always throws.
		throw new UnsupportedOperationException();
	}// getStringValue

	/**
	 * (non-Javadoc)
	 * @see com.zalrizo.report.table.fields.IRPTTableField#getNumericValue(com.zalrizo.report.table.IRPTTableRecord, com.zalrizo.report.table.RPTAbstractTableElement, com.zalrizo.report.RPTEvent)
	 */
	public double getNumericValue(IRPTTableRecord tableRecord, RPTAbstractTableElement tableElement, RPTEvent source)
	{
		long recTimestamp = 0;
		IRPTRecord sourceRecord = tableRecord.getSourceRecord();
		if (sourceRecord instanceof IRDRecord)
		{
			IRDRecord record = (IRDRecord)sourceRecord;
			recTimestamp = record.getTimestamp();
		}// end if (sourceRecord is IRDRecord)
		// Records that are not IRDRecord, or that have a timestamp of 0 or less, give NaN, which
		// marks the value as missing rather than as time zero.
		return (0 < recTimestamp) ? recTimestamp : Double.NaN;
	}//getNumericValue

}// RDTableQuoteTimestampField
