/*
 * Builds a table field's string value from a text template filled with other fields of the same
 * row. prepare compiles the template into a quick formatter against the fields meta data and sizes
 * a caching value filler to the formatter's key count. It also derives the dependencies as the
 * template keys that are also known field ids. Each string request points the filler at the row
 * and formats it, and reset clears the filler's cache. Numeric values are not supported.
 */
package com.zalrizo.report.table.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.fields.IRPTIndicesCachingField;
import com.zalrizo.report.fields.IRPTTextFormatFieldMetaData;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTCachingRecordValueFiller;
import com.zalrizo.report.table.IRPTTableRecord;
import com.zalrizo.report.table.RPTAbstractTableElement;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.text.TextFormatter;

import java.util.HashSet;
import java.util.Set;

public class RPTTableTextFormatField extends RPTTableFieldBase<IRPTTableTextFormatFieldMetaData>
		implements IRPTIndicesCachingField
{
	public RPTTableTextFormatField(IRPTTableFieldMetaData fieldMetaData_)
	{
		super(fieldMetaData_);
		checkMetaData(fieldMetaData_);

		prepare();
	}

	/**
	 * Hook for subclasses; this class accepts any meta data type.
	 */
	@SuppressWarnings("rawtypes")
	protected void checkMetaData(IRPTTableFieldMetaData fieldMetaData_)
	{
	}

	protected void prepare()
	{
		IFieldsMetaData fieldsMetaData = ((IRPTTextFormatFieldMetaData) getFieldMetaData()).getFieldsMetaData();
		this.formatter = new TextFormatter(false).createQuickFormatter(readTemplateString(), fieldsMetaData);

		this.valueFiller_ = new RPTCachingRecordValueFiller(formatter.getKeyCount());

		// Without fields meta data no key can be matched to a field, so the field declares no
		// dependencies.
		this.dependencies = NO_FIELD_DEPENDENCIES;
		if ( fieldsMetaData != null )
		{
			Set<Object> usedFields = formatter.getKeyIdentifiers(new HashSet<Object>(), getIdentifier());
			// Keeps only the keys that name real fields, e.g. keys {price, label} against fields
			// {price, qty} give {price}.
			this.dependencies = UtilityFunctions.findIntersectionOfArrays(
					usedFields.toArray(new Object[usedFields.size()]), fieldsMetaData.getAllFieldIds());
		}
	}

	public Object[] getDependencies(RPTTableElementSpec forElementSpec_)
	{
		return dependencies;
	}

	public double getNumericValue(IRPTTableRecord record_, RPTAbstractTableElement tableElement_, RPTEvent event_)
	{
		throw new IllegalStateException("RPTTableTextFormatField cannot work with double values, only String can be used");
	}

	public String getStringValue(IRPTTableRecord record_, RPTAbstractTableElement tableElement_, RPTEvent event_)
	{
		String v = null;
		if ( record_ != null )
		{
			// The filler is shared state, so the record must be set before formatting for keys to
			// resolve against this row.
			this.valueFiller_.setRecord(record_);

			v = getFormatter(record_).format(this.valueFiller_);

			// When empty output may not override, an empty result is replaced by the value already
			// in the row's column for this field.
			if (!getFieldMetaData().isAllowToOverrideWithEmptyValue() && UtilityFunctions.isEmpty(v))
			{
				v = record_.getStringFieldValueAt(record_.getRecordContext().getFieldIndex(getIdentifier()));
			}
		}

		return v;
	}

	/**
	 * Hook that returns the single formatter built in prepare; the record argument is not
	 * consulted here.
	 */
	protected TextFormatter.QuickFormatter getFormatter(IRPTRecord record_)
	{
		return this.formatter;
	}

	private String readTemplateString()
	{
		return ((IRPTTextFormatFieldMetaData) getFieldMetaData()).getTemplateString();
	}

	public void reset()
	{
		this.valueFiller_.reset();
	}

	public Object clone()
	{
		RPTTableTextFormatField clone = (RPTTableTextFormatField) super.clone();
		// Rebuilds the formatter, filler and dependencies, so the clone does not share the
		// filler's per-record cache with the original.
		clone.prepare();

		return clone;
	}

	protected RPTCachingRecordValueFiller valueFiller_;
	private TextFormatter.QuickFormatter formatter;
	private Object[] dependencies;
}
