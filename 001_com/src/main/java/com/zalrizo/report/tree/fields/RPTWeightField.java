package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.tree.IRPTParentValueAccessorField;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;

/**
 * Calculates the contribution of a node value to the total of its parent node 
 */
public class RPTWeightField extends RPTTreeFieldBase implements IRPTParentValueAccessorField
{
	/**
	 * Tag of a parent node total value used to divide node value
	 */
	private int totalFieldTag = -1;

	/**
	 * Tag of a node value (to fit in parent's total) 
	 */
	private int contributedFieldTag = -1;

	/**
	 * Constructor
	 * @param meta - RPTWeightFieldMetaData instance 
	 */
	public RPTWeightField(IRPTTreeFieldMetaData meta)
	{
		super(meta);

		if (!(meta instanceof RPTWeightFieldMetaData))
		{
			throw new IllegalStateException("Field meta data should be of \""
					+ RPTWeightFieldMetaData.class.getName() + "\" type");
		}
	}

	/**
	 * Requires the contributed field on the same level.
	 * @param treeElementSpec template spec for current field (RPTTreeElementSpec)
	 * @param levelIdentifier identifier of the level the dependencies are asked for
	 * @return array with contributed field identifier
	 */
	public Object[] getSameLevelDependencies(RPTTreeElementSpec treeElementSpec, Object levelIdentifier)
	{
		String contributedId = ((RPTWeightFieldMetaData) getFieldMetaData()).getContributedFieldId();
		return new String[] { contributedId };
	}

	/**
	 * Requires the total field on the upper level
	 * @param treeElementSpec template spec for current field (unused)
	 * @param levelIdentifier identifier of the level the dependencies are asked for (unused)
	 * @return array with total field identifier
	 */
	public Object[] getUpperLevelDependencies(RPTTreeElementSpec treeElementSpec, Object levelIdentifier)
	{
		String totalId = ((RPTWeightFieldMetaData) getFieldMetaData()).getTotalFieldId();
		return new String[] { totalId };
	}

	/**
	 * This field asks for nothing in the subtree.
	 * @param treeElementSpec template spec for current field 
	 * @param levelIdentifier identifier of the level the dependencies are asked for 
	 * @return no field dependencies
	 */
	public Object[] getLowerLevelDependencies(RPTTreeElementSpec treeElementSpec, Object levelIdentifier)
	{
		return NO_FIELD_DEPENDENCIES;
	}

	/**
	 * Main field method, calculation and filling with value 
	 * @param node currently processed node of the tree
	 * @param treeElement corresponding template element
	 * @param event to response to
	 * @return weight of the field on the current level
	 */
	public double getNumericValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event)
	{
		double result = Double.NaN;

		// extract parent - not a rootNode, fetch total from there if valid

		RPTNode parent = (RPTNode) node.getParent();
		// Children of the root, and nodes without a parent, get NaN, since the root total is not
		// used as a denominator.
		double denominator = parent != null && !parent.isRoot() 
			? parent.getNumericFieldValue(totalFieldTag)
			: Double.NaN;
		if (!Double.isNaN(denominator))
		{
			// A zero total gives an infinite or NaN result here; only a NaN total is screened out.
			// For example, 30 / 120 gives 0.25.
			result = node.getNumericFieldValue(contributedFieldTag) / denominator;
			RPTWeightFieldMetaData meta = (RPTWeightFieldMetaData) getFieldMetaData();
			// Rounding applies only for a positive precision; with precision 2, 0.33333 becomes
			// 0.33.
			if (meta.shouldRoundValue())
			{
				result = UtilityFunctions.roundToPrecision(result, meta.getPrecision());
			}
		}
		return result;
	}

	public String getStringValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event)
	{
		throw new IllegalStateException("RPTWeightField field cannot be applied to the strings");
	}

	/**
	 * Resolves the tags of the total and contributed fields
	 * @param dataTag resolver to get field tags
	 */
	public void initializeDependentFieldTags(IFieldsMetaData dataTag)
	{
		// Tags start at -1, so this must run before getNumericValue reads any field values.
		totalFieldTag = dataTag.getFieldTagById(((RPTWeightFieldMetaData) getFieldMetaData())
				.getTotalFieldId());
		contributedFieldTag = dataTag
				.getFieldTagById(((RPTWeightFieldMetaData) getFieldMetaData())
						.getContributedFieldId());
	}

	/**
	 * No additional level needed
	 * @return null to not add level
	 */
	public Object getAccessedLevelIdentifier()
	{
		return null;
	}

	/**
	 * Calculation mode of this field.
	 * @return 2
	 */
	public int getCalculationMode()
	{
		return 2;
	}
}
