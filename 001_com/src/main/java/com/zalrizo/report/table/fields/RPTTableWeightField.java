/*
 * Computes a row's share of a total: the contributed field's value divided by a total held in the
 * table element's summary, optionally rounded. The summary index for the total is resolved on
 * first use and then cached. Dependencies list the contributed field, the total field and an
 * optional grouping field. The total field is also reported as the only summary dependency. String
 * values are not supported.
 */
package com.zalrizo.report.table.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.fields.IRPTStatefulField;
import com.zalrizo.report.table.IRPTTableRecord;
import com.zalrizo.report.table.IRPTTableSummaryDependentField;
import com.zalrizo.report.table.RPTAbstractTableElement;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.report.table.RPTTableSummary;
import com.zalrizo.util.UtilityFunctions;

import java.util.HashSet;
import java.util.Set;

public class RPTTableWeightField extends RPTTableFieldBase implements IRPTStatefulField, IRPTTableSummaryDependentField
{
	public RPTTableWeightField( IRPTTableFieldMetaData metaData_ ) throws Exception
	{
		super(metaData_);
		if ( !(metaData_ instanceof RPTTableWeightFieldMetaData) )
			throw new IllegalStateException("Field meta data should be of \""+RPTTableWeightFieldMetaData.class.getName()+"\" type");
	}

	public Object[] getDependencies(RPTTableElementSpec forElementSpec_)
	{
		RPTTableWeightFieldMetaData md = (RPTTableWeightFieldMetaData) getFieldMetaData();
		// A set is used because the total field defaults to the contributed field, so a shared id
		// appears only once.
		Set<Object> ret = new HashSet<Object>(3);
		ret.add(md.getContributedFieldId());
		ret.add(md.getTotalFieldId());
		if ( md.getGroupingCriteria() != null )
			ret.add(md.getGroupingCriteria());

		return ret.toArray();
	}

	public double getNumericValue(IRPTTableRecord record_, RPTAbstractTableElement tableElement_, RPTEvent event_)
	{
		RPTTableWeightFieldMetaData md = (RPTTableWeightFieldMetaData) getFieldMetaData();
		RPTTableSummary summary = tableElement_.getSummary();
		// -1 means not yet resolved; the index is looked up once and reused for later rows.
		if ( totalValueIndex == -1 )
			totalValueIndex = summary.getTotalValueIndex(this, md.getTotalFieldId());

		double value = Double.NaN;
		double totalValue = summary.getTotalValueAt(totalValueIndex, record_);
		// A NaN total leaves the result NaN. A zero total is not checked, so IEEE division gives
		// infinity or NaN. E.g. a contributed 25 over a total of 200 gives 0.125 before any
		// rounding.
		if ( !Double.isNaN(totalValue) )
		{
			value = record_.getNumericFieldValueAt(record_.getRecordContext().getFieldIndex(md.getContributedFieldId())) / totalValue;
			if ( md.shouldRoundValue() )
				value = UtilityFunctions.roundToPrecision(value, md.getPrecision());
		}

		return value;
	}

	public String getStringValue(IRPTTableRecord record_, RPTAbstractTableElement tableElement_, RPTEvent event_)
	{
		throw new IllegalStateException("Weight field cannot be applied to the strings");
	}

	/**
	 * Cached per instance, so every call is assumed to use a summary with the same layout.
	 */
	private int totalValueIndex = -1;

	public Object[] getSummaryDependencies()
	{
		// Only the total field is listed; the contributed value is read from the row itself.
		return new String[]{((RPTTableWeightFieldMetaData) getFieldMetaData()).getTotalFieldId()};
	}

	public Object getGroupingFieldIdentifier()
	{
		return ((RPTTableWeightFieldMetaData) getFieldMetaData()).getGroupingCriteria();
	}
}
