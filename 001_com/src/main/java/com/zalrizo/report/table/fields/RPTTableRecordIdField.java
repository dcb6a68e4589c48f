/*
 * Exposes the identifier of the record behind a table row as a string field. The value comes from
 * the source record when there is one, otherwise from the source record update. It is null when
 * the row has neither, and the numeric value is always NaN. The field reports a dependency on all
 * source fields rather than on a single column.
 */
package com.zalrizo.report.table.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.table.IRPTTableRecord;
import com.zalrizo.report.table.RPTAbstractTableElement;
import com.zalrizo.report.table.RPTTableElementSpec;

public class RPTTableRecordIdField extends RPTTableFieldBase
{
	public RPTTableRecordIdField( IRPTTableFieldMetaData metaData_ )
	{
		super(metaData_);
		if ( !(metaData_ instanceof RPTTableRecordValueFieldMetaData) )
			throw new IllegalStateException("Field meta data should be \""+RPTTableRecordValueFieldMetaData.class.getName()+"\"");
	}

	@Override
	public double getNumericValue(IRPTTableRecord record_, RPTAbstractTableElement forElement_, RPTEvent event_)
	{
		return Double.NaN;
	}

	@Override
	public String getStringValue(IRPTTableRecord record_, RPTAbstractTableElement forElement_, RPTEvent event_)
	{
		IRPTRecord sourceRecord = record_.getSourceRecord();
		if ( sourceRecord != null )
			return String.valueOf(sourceRecord.getIdentifier());
		else
		{
			IRPTRecordUpdate sourceUpdate = record_.getSourceRecordUpdate();
			if ( sourceUpdate != null )
				return String.valueOf(sourceUpdate.getIdentifier());
		}

		return null;
	}

	@Override
	public Object getSourceRecordDependency(RPTTableElementSpec elementSpec_)
	{
		// Returns the all-source-fields marker instead of one field identifier.
		return ALL_SOURCE_FIELD_DEPENDENCY;
	}
}
