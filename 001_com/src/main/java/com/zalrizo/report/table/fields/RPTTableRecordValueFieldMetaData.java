/*
 * Holds the identifier of the source record column that a record value field reads. It can be set
 * through the two-argument constructor or through the setter.
 */
package com.zalrizo.report.table.fields;

public class RPTTableRecordValueFieldMetaData extends RPTTableFieldMetaData
{
	public static String getTypeDescription()
	{
		return "Record value field";
	}

	public RPTTableRecordValueFieldMetaData()
	{
	}

	public RPTTableRecordValueFieldMetaData( Object identifier_, String recordFieldId_ )
	{
		// The table field identifier goes to the base class; the source column name is kept here.
		super(identifier_);
		this.recordFieldId_ = recordFieldId_;
	}

	public Object getRecordFieldId()
	{
		return recordFieldId_;
	}

	public void setRecordFieldId(String recordFieldId_)
	{
		this.recordFieldId_ = recordFieldId_;
	}

	protected String recordFieldId_;
}
