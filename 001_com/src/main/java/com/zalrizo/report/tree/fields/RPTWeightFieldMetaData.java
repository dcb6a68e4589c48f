package com.zalrizo.report.tree.fields;

import com.zalrizo.util.IAggregatableFieldMetaData;

/**
 * Meta data of a field that finds the part of a contributed value
 * in the parent total.
 */
public class RPTWeightFieldMetaData extends RPTTreeFieldMetaData 
		implements IAggregatableFieldMetaData
{

	protected String contributedFieldId_;
	protected String totalFieldId_;
	protected int precision_;
	/**
	 * Null constructor
	 */
	public RPTWeightFieldMetaData()
	{
		super();
	}

	public RPTWeightFieldMetaData(Object identifier, String aDistributedFieldId_)
	{
		super(identifier);
		contributedFieldId_ = aDistributedFieldId_;
	}

	public String getContributedFieldId()
	{
		return contributedFieldId_;
	}

	public void setContributedFieldId(String contributedFieldId)
	{
		contributedFieldId_ = contributedFieldId;
	}

	public void setTotalFieldId(String totalId)
	{
		totalFieldId_ = totalId;
	}

	public String getTotalFieldId()
	{
		// With no total id set, the contributed field itself acts as the parent's total.
		return totalFieldId_ == null ? contributedFieldId_ : totalFieldId_;
	}

	/**
	 * 
	 * @return true if a positive precision is set
	 */
	public boolean shouldRoundValue()
	{
		return precision_ > 0;
	}

	public void setPrecision(String prec)
	{
		// A null or non-numeric string throws NumberFormatException.
		precision_ = Integer.valueOf(prec).intValue();
	}

	public int getPrecision()
	{
		return precision_;
	}
	public boolean canAggregateValues()
	{
		return true;
	}
}
