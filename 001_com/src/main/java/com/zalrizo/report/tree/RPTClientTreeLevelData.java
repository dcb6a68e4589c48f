package com.zalrizo.report.tree;

import com.zalrizo.report.fields.processor.IRPTFieldProcessorRule;
import com.zalrizo.report.targeting.IRPTTargetedField;
import com.zalrizo.report.targeting.IRPTTargetedReportRecordContext;
import com.zalrizo.report.targeting.RPTTargetedReportRecordContextHelper;
import com.zalrizo.report.tree.fields.RPTTreeFieldBase;
import com.zalrizo.report.tree.targetedtree.RPTTargetedTreeLevelData;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.util.Arrays;

public class RPTClientTreeLevelData
	extends RPTTargetedTreeLevelData
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * @param treeElementSpec
	 * @param level
	 * @param parentLevelData
	 */
	public RPTClientTreeLevelData(
		RPTClientTreeElementSpec treeElementSpec,
		int level,
		RPTTreeLevelData parentLevelData)
	{
		super(treeElementSpec, level, parentLevelData);
		// The flag array must exist before setStableFields, which clears and indexes it; it is
		// sized by field count so every level index has a slot.
		this.stableFieldFlags = new boolean[this.getFieldCount()];
		this.setStableFields(treeElementSpec.getStableFieldIds());
		// Local flags depend on the level spec being resolvable through levelIdentifier_, which
		// the super constructor sets up.
		this.initLocalFieldFlags(treeElementSpec);
	}
	
	protected RPTTargetedReportRecordContextHelper createTargetedReportRecordContextHelper()
	{
		// Only frontend fields are handed to the targeted processing; all other targeted fields
		// are skipped silently.
		return new RPTTargetedReportRecordContextHelper(this)
		{
			protected void processTargetedField(
				IRPTTargetedReportRecordContext targetedRecordContext,
				int i,
				IRPTTargetedField targetedField)
			{
				if(((RPTTreeFieldBase)targetedField).getFieldMetaData().isFrontendField())
					super.processTargetedField(targetedRecordContext, i, targetedField);
			}
		};
	}
	
	/**
	 * Marks the fields with the specified identifiers as stable.
	 * Stable fields are not recalculated by {@link #shouldRecalculateFieldAt(int)}.
	 * 
	 * @param stableFieldIds The identifiers of stable fields. 
	 * If the fields with specified identifiers are present at this level
	 * they will be marked as stable. Previously set stable flags
	 * are cleared.
	 */
	void setStableFields(Object[] stableFieldIds)
	{
		Arrays.fill(this.stableFieldFlags, false);
		
		// Null or empty input leaves every field unstable, since the flags were already cleared
		// above.
		if (stableFieldIds == null || stableFieldIds.length <= 0)
			return;

			
		// Mark all specified fields as stable
		for (int i = 0; i < stableFieldIds.length;  ++i)
		{
			int fieldIndex = this.getFieldIndex(stableFieldIds[i]);
			// Identifiers not present at this level give a negative index and are ignored, so ids
			// from other levels may be passed freely.
			if (fieldIndex >= 0)
				this.stableFieldFlags[fieldIndex] = true;
		}
	}	
		
	/**
	 * Verifies if the field with specified index is stable.
	 * 
	 * @param fieldIndex The index of field at the level.
	 * @return True if the field is stable, false otherwise.
	 */
	public boolean isFieldStableAt(int fieldIndex)
	{
		return this.stableFieldFlags[fieldIndex];
	}

	/**
	 * Verifies if the field with specified index is local.
	 * Local field means field, which can be changed in client.
	 * 
	 * @param fieldIndex The index of field at the level.
	 * @return True if the field is local, false otherwise.
	 */		
	public boolean isFieldLocalAt(int fieldIndex)
	{
		return this.localFieldFlags[fieldIndex];
	}

	/**
	 * Checks if the field with specified index must be recalculated
	 * during the tree aggregation process.
	 * 
	 * @param fieldIndex The index of the field to check.
	 * @return True if field should be recalculated, false otherwise.
	 */
	public boolean shouldRecalculateFieldAt(int fieldIndex)
	{
		// Stable fields never should be recalculated.
		if (this.isFieldStableAt(fieldIndex))
			return false;
		
		// Non-stable fields fall back to the inherited recalculation decision.
		return super.shouldRecalculateFieldAt(fieldIndex);
	}
	
	/**
	 * Returns the parsed representation of the processing rule (if there is no
	 * actual processing rule for the source object this method returns
	 * <code>null</code>).
	 */
	public IRPTFieldProcessorRule getFieldProcessingRuleForSource(Object source)
	{
		// Sources are keyed by identity hash, not equals, so two equal but distinct source objects
		// are parsed and cached separately, and distinct objects with the same identity hash share
		// one entry.
		int sourceId = System.identityHashCode(source);
		IRPTFieldProcessorRule parsed = null;
		// containsKey is checked rather than a null get because a null result is cached too, which
		// stops repeated parsing of sources that have no rule.
		if (fieldProcessingRuleCache.containsKey(sourceId))
			return (IRPTFieldProcessorRule) fieldProcessingRuleCache.get(sourceId);
		
		parsed = RPTUtilityFunctions.getFieldProcessingRuleForSource(source, this.getLevelIdentifier().toString(), false);
		
		fieldProcessingRuleCache.put(sourceId, parsed);
		
		return parsed;
	}	
	
// Private Methods
	
	private void initLocalFieldFlags(RPTTreeElementSpec treeSpec)
	{
		this.localFieldFlags = new boolean[this.getFieldCount()];
		
		// Assumes the level spec is an RPTClientTreeLevelSpec; any other spec type fails with
		// ClassCastException.
		RPTClientTreeLevelSpec levelSpec = (RPTClientTreeLevelSpec) treeSpec.getLevelSpec(this.levelIdentifier_);		
		Object[] localFieldIds = levelSpec.getLocalFieldIdentifiers(treeSpec);
		if (localFieldIds == null || localFieldIds.length <= 0)
		{
			return;
		}
		
		for(Object localId : localFieldIds)
		{
			int index = this.getFieldIndex(localId);
			if (index >= 0)
				this.localFieldFlags[index] = true;
		}
	}	
	
// Data Members
	
	/**
	 * Flags defining if the appropriate field is marked as stable
	 * or not.
	 */
	private transient boolean[] stableFieldFlags;
	
	/**
	 * Flags defining if the appropriate field is local or not. 
	 * The physical field is called local if and only if it is
	 * a field which can be changed in client.
	 */
	private transient boolean[] localFieldFlags;	

	
	/**
	 * Cache for keeping parsed representation of the field processor sources.
	 * Key is the id of the source object and the value is the parsed
	 * representation of the source.
	 */
	private transient IntToObjectHashMap fieldProcessingRuleCache = new IntToObjectHashMap();	
}
