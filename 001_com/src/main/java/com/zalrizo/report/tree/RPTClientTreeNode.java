/*
 * Tree node that by default recalculates only local fields, and after the inherited field
 * calculation runs a field processor rule chosen by the event source. The local, stable and
 * changed flags come from the node's level data. The rule comes from that level's per-source
 * cache, so the level data must be an RPTClientTreeLevelData.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.fields.processor.IRPTFieldProcessorRule;
import com.zalrizo.report.record.IRPTMutableRecord;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTRecordDefaultMethodUtil;
import com.zalrizo.report.tree.targetedtree.RPTTargetedNode;
import com.zalrizo.report.tree.targetedtree.RPTTargetedTreeLevelData;
import com.zalrizo.util.UtilityFunctions;

public class RPTClientTreeNode
	extends RPTTargetedNode
	implements IRPTMutableRecord
{
	private static final long serialVersionUID = 4944718550297937716L;

	/**
	 * This flag shows whether only local fields should be recalculated (default value). 
	 */
	private boolean onlyLocalFieldsRecalculated = true;
	
	public RPTClientTreeNode()
	{
	}
	
	/**
	 * @param levelData
	 * @param uid
	 * @param value
	 */
	public RPTClientTreeNode(RPTTargetedTreeLevelData levelData, long uid, Object value)
	{
		super(levelData, uid, value);
	}

	/**
	 * @param levelData
	 * @param sourceNode
	 * @param uid
	 * @param shareFieldValues
	 */
	public RPTClientTreeNode(
			RPTTargetedTreeLevelData levelData,
			RPTNode sourceNode,
			long uid,
			boolean shareFieldValues)
	{
		super(levelData, sourceNode, uid, shareFieldValues);
	}
	
	public void calculateAllFieldValues()
	{
		throw new UnsupportedOperationException("Mechanism of local editable fields is not implemented yet");
	}
	
	/* (non-Javadoc)
	 * @see com.zalrizo.report.tree.RPTNode#calculateFieldValues(com.zalrizo.report.RPTEvent, com.zalrizo.report.tree.RPTTreeElement, com.zalrizo.report.tree.RPTNode, int)
	 */
	public void calculateFieldValues(RPTEvent event, RPTTreeElement treeElement, RPTNode sourceNode, int calculationFlag)
	{
		super.calculateFieldValues(event, treeElement, sourceNode, calculationFlag);
		// The level looks the rule up by the identity hash code of the event source and caches the
		// result, a null included, so a source without a rule is looked up only once.
		IRPTFieldProcessorRule rule = getFieldProcessorRule(event.getSource());
		if (rule != null)
		{
			// The rule is refreshed for this node's record context before its affected field
			// indices are read.
			rule.updateForContext(getRecordContext());
			int[] affectedIndices = rule.getAffectedFieldIndices();
			if (affectedIndices.length > 0)
			{
				boolean affected = false;
				int i = 0;

				// The loop scans updated field slots until one maps to a record field index in the
				// rule's affected list. For example, with 2 numeric and 1 string updated fields it
				// checks at most slots 0 to 2 and stops at the first hit.
				int totalFieldsCount = getUpdatedNumericFieldCount() + getUpdatedStringFieldCount(); 

				while(i < totalFieldsCount && !affected)
					affected = UtilityFunctions.indexOfInArray(getUpdatedFieldIndexInRecord(i++), affectedIndices) >= 0;
				
				if (affected)
					rule.applyRuleIfNeeded(this);
			}
		}
	}

	public void updateFieldValues(IRPTRecord src)
	{
		super.updateFieldValues(src);
	}
	
	public boolean updateFieldValues(IRPTRecordUpdate updater)
	{
		return super.updateFieldValues(updater);
	}
	
	public boolean setStringFieldValueAt(String value, int i)
	{
		return super.setStringFieldValueAt(value, i);
	}
	
	public boolean setNumericFieldValueAt(double value, int i)
	{
		return super.setNumericFieldValueAt(value, i);
	}
	
	public boolean setNanosSinceEpochAt(long value, int i)
	{
		return RPTRecordDefaultMethodUtil.setNanosSinceEpochAt(this, value, i);
	}
	
	protected boolean shouldRecalculateFieldAt(int changeType, int fieldIndex)
	{
		boolean recalculate = false;
		RPTClientTreeLevelData levelData = (RPTClientTreeLevelData) getLevelData();
		boolean fieldIsLocal = levelData.isFieldLocalAt(fieldIndex);
		
		// While only local fields are recalculated, a non-local field is skipped at once, even on
		// total recalculation.
		if (onlyLocalFieldsRecalculated && !fieldIsLocal)
			return false;
		
		if(changeType == REASON_TOTAL_RECALCULATION)
			return true;
		
		// With no same-level dependency list the field is recalculated. Otherwise it is
		// recalculated only when a dependency changed and either this field is local or that
		// dependency is stable, so a non-local field whose changed dependency is not stable keeps
		// its value.
		int[] affectedFieldIndices = levelData.getSameLevelDependenciesForFieldAt(fieldIndex);
		
		if(affectedFieldIndices == null)
			return true;

		int length = affectedFieldIndices.length;
		for(int i = 0; i < length; i++)
		{
			if (levelData.isFieldChangedAt(affectedFieldIndices[i]) && 
					(fieldIsLocal || levelData.isFieldStableAt(affectedFieldIndices[i])))
			{
				recalculate = true;
				break;
			}
		}

		return recalculate;		
	}
	
	IRPTFieldProcessorRule getFieldProcessorRule(Object source)
	{
		return ((RPTClientTreeLevelData) getLevelData()).getFieldProcessingRuleForSource(source);
	}
}
