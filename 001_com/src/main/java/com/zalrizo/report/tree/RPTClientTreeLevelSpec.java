package com.zalrizo.report.tree;

import com.zalrizo.report.fields.IRPTFieldMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.dependency.DependencyException;

/**
 * Level spec for client trees, where frontend fields are the local ones that may change on the
 * client.
 */
public class RPTClientTreeLevelSpec
	extends RPTLevelSpec
{
// Private Static Constants
	
	/** Class version: {@value}. */
	private static final long serialVersionUID = 1L;	
	
	/**
	 * @param sourceSpec RPTLevelSpec
	 */
    public RPTClientTreeLevelSpec(RPTLevelSpec sourceSpec)
    {
        // Copies only grouping condition, filter and field ids; the recalculation setting of the
        // source spec is not carried over and is always false.
        this(sourceSpec.getGroupingConditionIdentifier(), sourceSpec.getGroupFilter(), sourceSpec.getFieldIdentifiers());
    }
	
	/**
	 * @param groupingConditionIdentifier
	 * @param groupFilter
	 * @param fieldIds
	 */
	public RPTClientTreeLevelSpec(Object groupingConditionIdentifier,
								  IRPTGroupFilter groupFilter,
								  Object[] fieldIds)
	{
		super(groupingConditionIdentifier, groupFilter, fieldIds, false);
	}

	/**
	 * (non-Javadoc)
	 * @see com.zalrizo.report.tree.RPTLevelSpec#createSpec(java.lang.Object, com.zalrizo.report.tree.IRPTGroupFilter, java.lang.Object[], boolean)
	 */
	protected RPTLevelSpec createSpec(
		Object groupingConditionIdentifier,
		IRPTGroupFilter groupFilter,
		Object[] fieldIds,
		boolean recalculateAggregatedValues)
	{
		// The recalculateAggregatedValues argument is dropped so every derived spec stays
		// non-recalculating like this one.
		return new RPTClientTreeLevelSpec(groupingConditionIdentifier, 
										  groupFilter, 
										  fieldIds);
	}
	
	/* (non-Javadoc)
	 * @see com.zalrizo.report.tree.RPTLevelSpec#createCalculationFieldOrder(com.zalrizo.report.tree.RPTTreeElementSpec)
	 */
	protected Object[] createCalculationFieldOrder(RPTTreeElementSpec treeSpec)
	{
		// We should perform topological sorting of all fields of level,
		// because them dependencies can enlarge local field space, e.g.:
		//   local field  --> f1 --> f2 --> local field
		// We suppose that local field space does not contain cyclic dependencies.
		
		Object[] calculationFieldOrder = getFieldIdentifiers();
		try
		{
			Object[] localIds = getLocalFieldIdentifiers(treeSpec);
			
			// Without local fields the declared field order is kept and no dependency sorting is
			// done.
			if (localIds != null && localIds.length > 0)
				calculationFieldOrder = RPTTreeFieldUtil.buildFieldOrderForCalculation(treeSpec,
																					   getGroupingConditionIdentifier(),
																					   calculationFieldOrder,
																					   true);
		}
		catch (DependencyException exc)
		{
			// On a dependency failure the error is logged and the unsorted declared order is
			// returned instead of propagating.
			GlobalSystem.getLogFacility().error().write(exc);
		}	
		
		return calculationFieldOrder;
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.report.tree.RPTLevelSpec#isLocalField(com.zalrizo.report.tree.RPTTreeElementSpec, java.lang.Object)
	 */
	protected boolean isLocalField(RPTTreeElementSpec treeSpec, Object fieldId)
	{
		return ((IRPTFieldMetaData)treeSpec.getFieldsMetaData(getGroupingConditionIdentifier()).getFieldMetaDataById(fieldId)).isFrontendField();
	}

	protected Object[] getLocalFieldIdentifiers(RPTTreeElementSpec treeSpec)
	{
		// Computed once and cached; later changes to the tree spec's metadata are not reflected
		// for this instance.
		if (localFieldIdentifiers == null)
			localFieldIdentifiers = UtilityFunctions.findIntersectionOfArrays(RPTTreeFieldUtil.getFrontendFieldIds(treeSpec.getFieldsMetaData(getGroupingConditionIdentifier())),
																	  		  this.getFieldIdentifiers());

		return localFieldIdentifiers;
	}	
	
// Private Variables

	/**
	 * Identifiers of local fields of the spec. 
	 */
	private Object[] localFieldIdentifiers;
}
