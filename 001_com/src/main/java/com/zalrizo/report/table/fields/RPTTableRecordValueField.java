/*
 * Copies one column of a table row's underlying data into this table field. The code looks first
 * in the source record, then in a pending source record update, and finally in the table record
 * itself. Both getters follow the same three steps and differ only in reading string or numeric
 * values. The record field identifier from the meta data names the source column. The table
 * record's own column is found by this field's identifier, and its index is cached once per
 * instance.
 */
package com.zalrizo.report.table.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.fields.IRPTStatefulField;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.table.IRPTTableRecord;
import com.zalrizo.report.table.RPTAbstractTableElement;
import com.zalrizo.report.table.RPTTableElementSpec;

public class RPTTableRecordValueField extends RPTTableFieldBase implements IRPTStatefulField
{
	public RPTTableRecordValueField( IRPTTableFieldMetaData metaData_ )
	{
		super(metaData_);
		if ( !(metaData_ instanceof RPTTableRecordValueFieldMetaData) )
			throw new IllegalStateException("Field meta data should be \""+RPTTableRecordValueFieldMetaData.class.getName()+"\"");
	}

	@Override
	public Object getSourceRecordDependency( RPTTableElementSpec forElementSpec_ )
	{
		return getRecordFieldIdentifier();
	}

	protected int getFieldIndex( IRPTRecord record_, Object identifier_ )
	{
		// A null record gives -1, which the getters treat like an unknown column and skip.
		return record_ == null ? -1 : record_.getRecordContext().getFieldIndex(identifier_);
	}

	@Override
	public String getStringValue(IRPTTableRecord record_, RPTAbstractTableElement forElement_, RPTEvent event_)
	{
		String r = null;
		IRPTRecord sourceRecord = record_.getSourceRecord();
		if ( sourceRecord != null )
		{
			int fieldIndex = getFieldIndex(sourceRecord, getRecordFieldIdentifier());
			// A negative index leaves r null; the getter does not fall back to the table record in
			// this branch.
			if ( fieldIndex >= 0 )
				r = sourceRecord.getStringFieldValueAt(fieldIndex);
		}
		else
		{
			IRPTRecordUpdate sourceRecordUpdate = record_.getSourceRecordUpdate();
			boolean processed = false;
			if ( sourceRecordUpdate != null )
			{
				// A negative index means the update's context has no such column, so the scan
				// below is skipped.
				int recordFieldIndex = sourceRecordUpdate.getRecordContext().getFieldIndex(getRecordFieldIdentifier());
				if ( recordFieldIndex >= 0 )
				{
					// Updated entries share one position range covering both kinds, e.g. 2 numeric
					// and 3 string updates give positions 0 to 4.
					int fieldCount = sourceRecordUpdate.getUpdatedNumericFieldCount()+sourceRecordUpdate.getUpdatedStringFieldCount();
					for ( int i=0; !processed && i < fieldCount; i++ )
					{
						// Only string entries are matched here. A numeric update of the same
						// column is passed over, and the value then falls through to the table
						// record.
						if ( !sourceRecordUpdate.isUpdatedFieldNumericAt(i) )
						{
							int fieldIndex = sourceRecordUpdate.getUpdatedFieldIndexInRecord(i);
							if ( fieldIndex == recordFieldIndex )
							{
								processed = true;
								r = sourceRecordUpdate.getUpdatedStringFieldValueAt(i);
							}
						}
					}
				}
			}

			// Reached when there is no update, or when the update lacks the column: the value
			// already stored in the table record is used.
			if ( !processed )
			{
				// -2 marks the index as not yet resolved and is kept apart from the negative
				// results of a failed lookup. The lookup therefore runs at most once per instance.
				if ( cachedFieldIndex == -2 )
					cachedFieldIndex = record_.getRecordContext().getFieldIndex(getIdentifier());

				r = record_.getStringFieldValueAt(cachedFieldIndex);
			}
		}

		return r;
	}

	@Override
	public double getNumericValue(IRPTTableRecord record_, RPTAbstractTableElement forElement_, RPTEvent event_)
	{
		double r = Double.NaN;
		IRPTRecord sourceRecord = record_.getSourceRecord();
		if ( sourceRecord != null )
		{
			int fieldIndex = getFieldIndex(sourceRecord, getRecordFieldIdentifier());
			if ( fieldIndex >= 0 )
				r = sourceRecord.getNumericFieldValueAt(fieldIndex);
		}
		else
		{
			IRPTRecordUpdate sourceRecordUpdate = record_.getSourceRecordUpdate();
			boolean processed = false;
			if ( sourceRecordUpdate != null )
			{
				int recordFieldIndex = sourceRecordUpdate.getRecordContext().getFieldIndex(getRecordFieldIdentifier());
				if ( recordFieldIndex >= 0 )
				{
					int fieldCount = sourceRecordUpdate.getUpdatedNumericFieldCount()+sourceRecordUpdate.getUpdatedStringFieldCount();
					for ( int i=0; !processed && i < fieldCount; i++ )
					{
						// Mirror of the string path: only numeric update entries are matched.
						if (sourceRecordUpdate.isUpdatedFieldNumericAt(i))
						{
							int fieldIndex = sourceRecordUpdate.getUpdatedFieldIndexInRecord(i);
							if ( fieldIndex == recordFieldIndex )
							{
								processed = true;
								r = sourceRecordUpdate.getUpdatedNumericFieldValueAt(i);
							}
						}
					}
				}
			}

			if ( !processed )
			{
				if ( cachedFieldIndex == -2 )
					cachedFieldIndex = record_.getRecordContext().getFieldIndex(getIdentifier());

				r = record_.getNumericFieldValueAt(cachedFieldIndex);
			}
		}

		return r;
	}

	protected Object getRecordFieldIdentifier()
	{
		return ((RPTTableRecordValueFieldMetaData) getFieldMetaData()).getRecordFieldId();
	}

	/**
	 * Shared by both getters. It stays correct only while every table record passed to this
	 * instance uses the same field layout.
	 */
	private int cachedFieldIndex = -2;

	public RPTTableRecordValueField clone()
	{
		RPTTableRecordValueField clone = (RPTTableRecordValueField) super.clone();
		// super.clone copies the cached index; resetting it makes the clone resolve the index
		// again on first use.
		clone.cachedFieldIndex = -2;
		return clone;
	}
}
