/*
 * Holds the identifier of the sum-of-weights field that a weighted mean field uses as weights and
 * divisor.
 */
package com.zalrizo.report.tree.fields;

/**
 * Metadata structure for a weighted mean field
 */
public class RPTWeightedMeanFieldMetaData extends RPTTreeFieldMetaData
{
	/**
	 * Stays null until the setter is called.
	 */
	private String sumOfWeightsFieldId;

	public void setSumOfWeightsFieldId(String sumOfWeightsFieldId)
	{
		this.sumOfWeightsFieldId = sumOfWeightsFieldId;
	}

	public String getSumOfWeightsFieldId()
	{
		return sumOfWeightsFieldId;
	}
}
