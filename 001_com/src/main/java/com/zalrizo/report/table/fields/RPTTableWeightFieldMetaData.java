/*
 * Configures a weight field: the contributed field, the field totalled for the denominator, an
 * optional grouping field and a rounding precision. It also marks the field's values as
 * aggregatable.
 */
package com.zalrizo.report.table.fields;

import com.zalrizo.util.IAggregatableFieldMetaData;

public class RPTTableWeightFieldMetaData extends RPTTableFieldMetaData implements IAggregatableFieldMetaData
{
	public boolean canAggregateValues()
	{
		return true;
	}

	public String getGroupingCriteria()
	{
		return groupingCriteria_;
	}

	public void setGroupingCriteria(String groupingCriteria_)
	{
		this.groupingCriteria_ = groupingCriteria_;
	}

	public String getContributedFieldId()
	{
		return contributedFieldId_;
	}

	public void setContributedFieldId( String contributedFieldId_ )
	{
		this.contributedFieldId_ = contributedFieldId_;
	}

	public void setTotalFieldId(String totalFieldId_)
	{
		this.totalFieldId_ = totalFieldId_;
	}

	public String getTotalFieldId()
	{
		// When no total field is set, the contributed field is totalled, e.g. contributed "sales"
		// alone gives each row's share of total sales.
		return totalFieldId_ == null ? contributedFieldId_ : totalFieldId_;
	}

	public boolean shouldRoundValue()
	{
		// A precision of 0, the default, or below it, disables rounding.
		return precision_ > 0;
	}

	public void setPrecision(String precision_)
	{
		// Integer.valueOf throws NumberFormatException for non-numeric text, including null.
		this.precision_ = Integer.valueOf(precision_);
	}

	public int getPrecision()
	{
		return precision_;
	}

	protected String contributedFieldId_;
	protected String totalFieldId_;
	protected String groupingCriteria_;
	protected int precision_;
}
