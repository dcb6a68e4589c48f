package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.util.IFieldsMetaData;

/**
 * Weighted mean over children, where each child value is weighted by its sum-of-weights field.
 */
public abstract class RPTWeightedMeanFieldBase extends RPTParentUpdatingFieldBase
{

	/**
	 * Tag of sum of weight child field
	 */
	protected int sumOfWeightsFieldTag_;
	public RPTWeightedMeanFieldBase(IRPTTreeFieldMetaData meta)
	{
		super(meta);
		if (!(meta instanceof RPTWeightedMeanFieldMetaData))
		{
			throw new IllegalArgumentException("Field meta data should be \""
					+ RPTWeightedMeanFieldMetaData.class.getName() + "\"");
		}
	}

	public void initializeDependentFieldTags(IFieldsMetaData dataTag)
	{
		super.initializeDependentFieldTags(dataTag);
		sumOfWeightsFieldTag_ = dataTag.getFieldTagById(getSumOfWeightsFieldId());
	}
	
	public Object[] getSameLevelDependencies(RPTTreeElementSpec treeElementSpec, Object levelIdentifier)
	{
		return new Object[] { getSumOfWeightsFieldId() };
	}

	public double getNumericValue(
		RPTEvent event,
		RPTTreeElement treeElement,
		RPTNode parentNode,
		RPTNode node,
		int updateMode)
	{
		// first of all check if sum of weight is zero or does not exists, in this case result will be NaN
		double newSumOfWeights = parentNode.getNumericFieldValue(getSumOfWeightsFieldTag());
		// An empty or zero parent weight total yields NaN rather than dividing by zero.
		if (Double.isNaN(newSumOfWeights) || 0 == newSumOfWeights)
		{
			return Double.NaN;
		}

		// find out if there is and old value of sum of weights in a node, if fieldChanged then
		// for it there is an old value and new one. Old value is needed for correct calculation 
		// of a child fields constant parts.
		boolean fieldChanged = parentNode.getLevelData().isFieldChanged(getSumOfWeightsFieldTag());
		// If the weight total did not change in this pass, old and new values are the same.
		double oldSumOfWeights = fieldChanged
			? parentNode.getOldNumericFieldValue(getSumOfWeightsFieldTag())
			: parentNode.getNumericFieldValue(getSumOfWeightsFieldTag());
		
		// new and old sum of weights of the child
		double newChildNSumOfWeights = getActualNumericChildValue(getSumOfWeightsFieldTag(), node, updateMode);
		double oldChildNSumOfWeights = fieldChanged
			? getPreviousNumericChildValue(getSumOfWeightsFieldTag(), node, updateMode)
			: getActualNumericChildValue(getSumOfWeightsFieldTag(), node, updateMode);
		// remaining old/new parent elements of the formular
		double oldParentValue = parentNode.getNumericFieldValue(getTag());
		double newChildValue = getActualNumericChildValue(getTag(), node, updateMode);
		double oldChildValue = getPreviousNumericChildValue(getTag(), node, updateMode);
		// Result = weighted mean recalculated by replacing the old child contribution with the new one
		double typicalPart = oldParentValue;
		// Undoes the mean to a weighted sum, swaps the child's old term for its new one, then
		// divides by the new total. For example, mean 10 over weight 4 gives 40; child 5×2 becomes
		// 8×2, giving 46; 46/6 ≈ 7.67.
		// A zero or missing old weight total left the parent NaN; its weighted sum was zero.
		if (Double.isNaN(oldSumOfWeights) || 0 == oldSumOfWeights)
		{
			typicalPart = 0;
		}
		else
		{
			typicalPart *= oldSumOfWeights;
		}
		if (!Double.isNaN(oldChildValue))
		{
			typicalPart -= oldChildValue * oldChildNSumOfWeights;
		}
		typicalPart += newChildValue * newChildNSumOfWeights;
		return typicalPart/newSumOfWeights;
	}
	
	public double getNodeNumericValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event)
	{
		// Recalculate everything from children values
		double sw_tot = node.getNumericFieldValue(getSumOfWeightsFieldTag());
		if (Double.isNaN(sw_tot) || 0 == sw_tot)
		{
			return Double.NaN;
		}
		double result = 0;
		for (int i = node.getChildCount() - 1; 0 <= i; i--)
		{
			RPTNode childNode = (RPTNode) node.getChildAt(i);
			double value = childNode.getNumericFieldValue(getTag());
			// Children with a NaN or zero value, or a NaN or zero weight, add nothing to the sum,
			// though their weight still stays in the node total.
			if (Double.isNaN(value) || 0 == value)
			{
				continue;
			}
			double sw = childNode.getNumericFieldValue(getSumOfWeightsFieldTag());
			if (Double.isNaN(sw) || 0 == sw)
			{
				continue;
			}
			// Each term is divided by the total separately, so the result equals the sum of value
			// × weight over sw_tot.
			result += value * sw / sw_tot;
		}
		return result;
	}

	protected Object getSumOfWeightsFieldId()
	{
		return ((RPTWeightedMeanFieldMetaData) getFieldMetaData()).getSumOfWeightsFieldId();
	}

	protected int getSumOfWeightsFieldTag()
	{
		return sumOfWeightsFieldTag_;
	}
	
	protected String getNodeStringValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event)
	{
		throw new IllegalStateException("Weighted field is not implemented for strings");
	}
	protected String getLeafStringValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event)
	{
		throw new IllegalStateException("Weighted field is not implemented for strings");
	}
	public String getStringValue(RPTEvent event, RPTTreeElement treeElement, RPTNode parentNode, RPTNode node, int updateMode)
	{
		throw new IllegalStateException("Weighted field is not implemented for strings");
	}
}
