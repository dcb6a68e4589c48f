package com.zalrizo.report.tree;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTOldValuesRecord;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTDefaultRecordUpdate;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordExternalizationHelper;
import com.zalrizo.report.util.IRPTNodeData;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IDebugStringProvider;
import com.zalrizo.util.IExternalizable;
import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.IRecord;
import com.zalrizo.util.IRecordUpdate;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.RunningProfile;
import com.zalrizo.util.TreeNode;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.diagnostics.MemoryMonitor;
import com.zalrizo.util.value.Value;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class represents a node of the hierarchical tree.
 * <tt>parent</tt> of this node is an object of the same class
 * (reference to the superclass)
 * <tt>children</tt> is a set (possibly empty) of objects of the same class
 * (collection of references to this class)
 * <LI>This class is <b>NOT</b> thread-safe and it is <b>NOT</b> expected to be
 * </LI>
 */
public class RPTNode
	extends TreeNode
	implements IRPTOldValuesRecord, 
		IRPTRecord, IRPTNodeUpdate, 
		IRPTNodeData, IDebugStringProvider,
		IExternalizable, IRecord, IRecordUpdate, IValueFiller, Cloneable
{
	public static final String LEVEL_IDENTIFIER_KEY = "Level Identifier";
	public static final String GROUP_VALUE_KEY = "Group Value";
	public static final int 
		REASON_CHILD_ADDED = 0, 
		REASON_CHILD_CHANGED = 1, 
		REASON_CHILD_REMOVED = 2, 
		REASON_RECORD_CHANGED = 3, 
		REASON_TOTAL_RECALCULATION = 4,
		REASON_THIS_NODE_CHANGED = 5,
		REASON_PARENT_NODE_CHANGED = 6; 

	/**
	 * Cache as system property to improve performance
	 */
	private static final boolean performConcurrencyChecks = Boolean
			.parseBoolean(System.getProperty(
					"RPTNode.performConcurrencyChecks", String
							.valueOf(RunningProfile.isCodeChecked())));

	private Object source;

	public static final RPTNode[] EMPTY_ARRAY = new RPTNode[0];
	protected Long uniqueId_;
	protected Object groupValue_ = null;
	protected Object grouperIdentifier_ = null;
	protected IRPTFieldValueContainer valueContainer_ = null;
	private transient IRPTRecord recordForCalculation = null;
	/**
	 * level data of this node;
	 * its value should be null for root or if extended information is unknown
	 */
	protected transient RPTTreeLevelData levelData_ = null;
	private transient Object sourceRecordId = null;
	private HashMap childGroupValueMap = null;
	private int minChildCountToStartUsingMap = 100;
	private int maxChildCountToStopUsingMap = 50;
	// transient should be enough,
	// since rollup value filler is expected to be local.
	private transient IValueFiller oldValuesFiller;
	 // was this node calculated on current level
	protected transient boolean hasCalculated_;
	
	/**
	 * For 'Externalizable' purpose only
	 */
	public RPTNode()
	{
		if (MemoryMonitor.EXTENDED_MEMORY_DEBUGGING
				&& GlobalSystem.getDiagnosticsCenter() != null)
			GlobalSystem.getDiagnosticsCenter().getMemoryMonitor().trackObject(
					this);
	}

    /**
     * Creates custom level identifier and data
     *
     * @param levelIdentifier either some String or RPTTreeLevelIdentifier object
     * @param groupValue      should be not null, assumed to be immutable java object (String, Number)
     * @param uniqueId        non-negative number which when connected with levelIdentifier should uniquely identify
     *                        this node on parent level. If not known set to -1 or 0 if current non-existence isn't an issue.
     */
    protected RPTNode(Object levelIdentifier, Object groupValue, Long uniqueId)
    {
        if (MemoryMonitor.EXTENDED_MEMORY_DEBUGGING
                && GlobalSystem.getDiagnosticsCenter() != null)
            GlobalSystem.getDiagnosticsCenter().getMemoryMonitor().trackObject(
                    this);
        if (groupValue == null)
        {
            throw new IllegalArgumentException("group value cannot be null");
        }
        grouperIdentifier_ = levelIdentifier;
        groupValue_ = groupValue;
        valueContainer_ = new RPTFieldValueContainer();
        uniqueId_ = uniqueId;
        oldValuesFiller = new OldValuesFiller();
    }

    /**
     * Creates standard (non-custom) level identifier and data
     *
     * @param groupValue should be not null, assumed to be immutable java object (String, Number)
     * @param uniqueId   non-negative number which when connected with levelIdentifier should uniquely identify
     *                   this node on parent level.
     */
    public RPTNode(Object groupValue, long uniqueId)
    {
        this("", groupValue, Long.valueOf(uniqueId));
    }

	public RPTNode(RPTTreeLevelData levelData, long uniqueId, Object groupValue)
	{
		super();
		if (MemoryMonitor.EXTENDED_MEMORY_DEBUGGING
				&& GlobalSystem.getDiagnosticsCenter() != null)
			GlobalSystem.getDiagnosticsCenter().getMemoryMonitor().trackObject(
					this);
		if (levelData == null)
		{
			throw new IllegalArgumentException("level data cannot be null");
		}
		if (groupValue == null)
		{
			throw new IllegalArgumentException("group value for grouper "
					+ levelData.getLevelIdentifier() + " cannot be null");
		}
		grouperIdentifier_ = levelData.getLevelIdentifier();
		groupValue_ = groupValue;
		valueContainer_ = new RPTFieldValueContainer(levelData, groupValue);
		levelData_ = levelData;
		uniqueId_ = uniqueId;
		oldValuesFiller = new OldValuesFiller();
	}

	/**
	 * Creates a copy of the given node on the target level
	 */
	public RPTNode(
		RPTTreeLevelData targetLevelData,
		RPTNode sourceNode,
		long uniqueId,
		boolean fieldValuesShared)
	{
		super();
		if (MemoryMonitor.EXTENDED_MEMORY_DEBUGGING
				&& GlobalSystem.getDiagnosticsCenter() != null)
			GlobalSystem.getDiagnosticsCenter().getMemoryMonitor().trackObject(
					this);
		// These assignments restate the field defaults before the real values are copied in.
		groupValue_ = null;
		grouperIdentifier_ = null;
		valueContainer_ = null;
		recordForCalculation = null;
		levelData_ = null;
		sourceRecordId = null;
		childGroupValueMap = null;
		minChildCountToStartUsingMap = 100;
		maxChildCountToStopUsingMap = 50;
		grouperIdentifier_ = sourceNode.getGrouperIdentifier();
		groupValue_ = sourceNode.getGroupValue();
		levelData_ = targetLevelData;
		uniqueId_ = uniqueId;
		// Checked only after fields are assigned, so a null level data still fails before any
		// container is built.
		if (levelData_ == null)
		{
			throw new IllegalArgumentException("levelData should not be null");
		}
		if (fieldValuesShared)
		{
			valueContainer_ = new RPTLightFieldValueContainer(targetLevelData,
					sourceNode.valueContainer_, groupValue_);
		}
		else
		{
			valueContainer_ = new RPTFieldValueContainer(
					targetLevelData,
					sourceNode,
					groupValue_);
			oldValuesFiller = new OldValuesFiller();
		}
	}

    /**
     * For internal use 
     */
    protected void setSource(Object source)
    {
        this.source = source;
        for (int i = 0; i<getChildCount(); i++)
        {
            ((RPTNode)getChildAt(i)).setSource(source);
        }
    }

    /**
     * A node counts as removed whenever no source has been assigned, including freshly built nodes
     * and nodes that were never attached through setSource.
     */
    public boolean isRemoved()
    {
        return source == null;
    }

	public boolean isFieldValuesShared()
	{
		return valueContainer_ instanceof RPTLightFieldValueContainer;
	}

	protected void setIdentifier(Long uniqueId)
	{
		this.uniqueId_ = uniqueId;
	}

	public void insertChildAt(TreeNode newChild, int index)
	{
		if (!(newChild instanceof RPTNode))
		{
			throw new IllegalArgumentException("cannot add not RPTNode instance as a child");
		}
		super.insertChildAt(newChild, index);
		// The map is built lazily once the child count reaches minChildCountToStartUsingMap
		// (default 100). After that every insert keeps it in step, so getChildByGroupValue never
		// falls back to the linear scan while the map exists.
		if (childGroupValueMap == null)
		{
			if (getChildCount() >= minChildCountToStartUsingMap)
			{
				childGroupValueMap = createChildGroupValueToChildMap();
			}
		}
		else
		{
			childGroupValueMap.put(((RPTNode)newChild).getGroupValue(), newChild);
		}
	}

	public void remove(TreeNode aChild)
	{
		if (!(aChild instanceof RPTNode))
		{
			throw new IllegalArgumentException("cannot remove not RPTNode instance child");
		}
		super.remove(aChild);
		if (childGroupValueMap != null)
		{
			// The map is dropped at maxChildCountToStopUsingMap (default 50), below the start
			// threshold of 100. The gap keeps a node hovering near one count from rebuilding and
			// discarding the map on every add or remove.
			if (getChildCount() <= maxChildCountToStopUsingMap)
			{
				childGroupValueMap = null;
			}
			else
			{
				childGroupValueMap.remove(((RPTNode)aChild).getGroupValue());
			}
		}
        // Runs after the child is detached. The removed node and all its descendants are
        // reported to their level data.
        notifyRemovedSubtree((RPTNode)aChild);
	}

    private final void notifyRemovedSubtree(RPTNode parent)
    {
        int count = parent.getChildCount();
        for (int i = 0; i<count; i++)
        {
            RPTNode child = (RPTNode)parent.getChildAt(i);
            notifyRemovedSubtree(child);
        }
        parent.getLevelData().onNodeRemoved(parent);
    }

	protected HashMap createChildGroupValueToChildMap()
	{
		int n = getChildCount();
		HashMap result = new HashMap(2 * n);
		for (int i = 0; i < n; i++)
		{
			RPTNode child = (RPTNode)getChildAt(i);
			result.put(child.getGroupValue(), child);
		}
		return result;
	}

	/**
	 * Walks one level per array element. It stops and returns null at the first missing group; an
	 * empty array returns this node.
	 */
	public RPTNode getNode(Object[] groups)
	{
		RPTNode currentNode = this;
		for (int i = 0; i < groups.length; i++)
		{
			currentNode = currentNode.getChildByGroupValue(groups[i]);
			if (currentNode == null)
			{
				break;
			}
		}
		return currentNode;
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.util.TreeNode#getPath()
	 */
	public TreeNode[] getPath()
	{
		int level = getLevel();
		// Root (level 0) uses the shared empty array.
		return getPath(level > 0 ? new RPTNode[level] : EMPTY_ARRAY);
	}

	/**
	 * Root itself has no parent, so its group value is never included. For root the result is an
	 * empty array; for a node two levels down it holds two values, ordered top to bottom.
	 */
	public Object[] getPathGroupValues()
	{
		ArrayList path = new ArrayList(11);
		for (
			RPTNode node = this;
			node.getParent() != null;
			node = (RPTNode)node.getParent())
		{
			path.add(0, node.getGroupValue());
		}
		return path.toArray();
	}

	/**
	 * Without the map this is a linear scan by equals. With the map it is a hash lookup, so group
	 * values must keep consistent equals and hashCode. Null is returned when no child matches.
	 */
	public RPTNode getChildByGroupValue(Object groupValue)
	{
		RPTNode result = null;
		if (childGroupValueMap == null)
		{
			int childCount = getChildCount();
			for (int i = 0; i < childCount; i++)
			{
				TreeNode child = getChildAt(i);
				if (child instanceof RPTNode && ((RPTNode)child).getGroupValue().equals(groupValue))
				{
					result = (RPTNode)child;
					break;
				}
			}
		}
		else
		{
			result = (RPTNode)childGroupValueMap.get(groupValue);
		}
		return result;
	}

	public void processRecord(RPTTreeElement treeElement, IRPTRecord record)
	{
		// empty
	}

	public boolean hasCalculated()
	{
		return hasCalculated_;
	}

	public void resetCalculatedFlag()
	{
		this.hasCalculated_ = false;
	}

	/**
	 * Default implementation. It is public to provide ability
	 * to recalculate nodes from different packages and after some time.
	 * But in commercial application it usually should used only
	 * after {@link IRPTQueueEntryProcessor} or {@link #processRecord(RPTTreeElement, IRPTRecord)}
	 * 
	 * @param reason Defines which fields need recalculation.
	 */
	public void calculateFieldValues(
		RPTEvent rptEvent,
		RPTTreeElement treeElement, 
		RPTNode updatingNode, 
		int reason)
	{
		IIntIterator indexIterator;
		// A parent change walks fields in top-down order; every other reason uses the regular
		// order. Which set of fields is actually recomputed is then decided per index by
		// shouldRecalculateFieldAt.
		if (reason == REASON_PARENT_NODE_CHANGED)
			indexIterator = getLevelData().getTopDownCalculationOrderIterator();
		else
			indexIterator = getLevelData().getRegularCalculationOrderIterator();
		calculateFieldValues(indexIterator, rptEvent, treeElement,
				updatingNode, reason);
	}

	/**
	 * @param iterator Defines indexes of fields that needed calculation.
	 * @param reason Defines which fields need recalculation.
	 */
	public void calculateFieldValues(IIntIterator iterator, RPTEvent rptEvent, 
			RPTTreeElement treeElement, RPTNode updatingNode, int reason)
	{
		// Marks this node as the one currently being calculated on its level. Field formulas that
		// reach the level data rely on this being set before any field is evaluated.
		getLevelData().setCalculatedNode(this);
		boolean toBeMeasured = treeElement.shouldCollectFieldTimeStats();
		while (iterator.hasNext())
		{
			int index = iterator.next();
			if (shouldRecalculateFieldAt(reason, index))
			{
				calculateFieldValue(rptEvent, treeElement, index, updatingNode,
						reason, toBeMeasured);
			}
		}
		hasCalculated_ = true;
	}

	/**
	 * This method allows decide if certain field in this node should be
	 * recalculated due to certain grouping-reason. 
	 * For example, in case of 'in post traversal' link over children,
	 * all rollups have to be recalculated, even if they are current
	 * on this level
	 * @param reason grouping reason
	 * @param index field index to check
	 */
	protected boolean shouldRecalculateFieldAt(int reason, int index)
	{
		boolean result;
		if (reason == REASON_PARENT_NODE_CHANGED)
		{
			result = getLevelData()
					.shouldRecalculateFieldBecauseOfUpperLevelChanged(index,
							true)
					|| getLevelData().shouldRecalculateFieldBecauseOfThisLevelChanged(
							index, true);
		}
		else
		{
			// A negative reason, a total recalculation, a record change, or an added or removed
			// child recalculates every field. Other reasons, such as a child change, recalculate
			// only fields in calculation mode 1 or ones the level data flags.
			result = reason < 0 || reason == REASON_TOTAL_RECALCULATION
					|| reason == REASON_RECORD_CHANGED
					|| reason == REASON_CHILD_REMOVED
					|| reason == REASON_CHILD_ADDED
					|| getLevelData().getFieldAt(index).getCalculationMode() == 1
					|| getLevelData().shouldRecalculateFieldAt(index);
		}
		return result;
	}

	/**
	 * Calculate single field value
	 * @param rptEvent processed event
	 * @param treeElement
	 * @param fieldIndex
	 * @param updatingNode parent node that is update,
	 * may be used within parent-updating fields
	 * @param reason calculation reason: one of Node.REASONX static constants
	 * @param toBeMeasured
	 */
	protected synchronized final void calculateFieldValue(RPTEvent rptEvent, RPTTreeElement treeElement,
			int fieldIndex, RPTNode updatingNode, int reason, boolean toBeMeasured)
	{
		RPTTreeLevelData levelData = getLevelData();
		IRPTTreeField field = null;
		try
		{
			// The start time is taken only when statistics are collected; -1 is never used
			// otherwise.
			long t = toBeMeasured ? System.currentTimeMillis() : -1;
			field = levelData.getFieldAt(fieldIndex);
			if (field.isNumeric())
			{
				double value;
				// For numeric fields, the parent-updating path is skipped on a total
				// recalculation. For string fields it is skipped for any negative reason, so the
				// two branches gate on different conditions.
				if (field instanceof IRPTParentUpdatingField &&
						updatingNode != null &&
						reason != REASON_TOTAL_RECALCULATION)
				{
					value = ((IRPTParentUpdatingField) field).getNumericValue(
							rptEvent, treeElement, this, updatingNode, reason);
				}
				else
				{
					value = field.getNumericValue(this, treeElement, rptEvent);
				}
				setNumericFieldValueAt(value, fieldIndex);
			}
			else
			{
				String value;
				if (field instanceof IRPTParentUpdatingField &&
						updatingNode != null &&
						reason >= 0)
				{
					value = ((IRPTParentUpdatingField) field)
							.getStringValue(rptEvent, treeElement, this, updatingNode, reason);
				}
				else
				{
					value = field.getStringValue(this, treeElement, rptEvent);
				}
				setStringFieldValueAt(value, fieldIndex);
			}
			if (toBeMeasured)
			{
				treeElement.updateFieldTimeStatistics(field.getIdentifier(),
						System.currentTimeMillis() - t);
			}
		}
		catch (Throwable thr)
		{
			Object fieldIdentifier = null;
			if (field != null)
			{
				fieldIdentifier = field.getIdentifier();
				try
				{
					if (field.isNumeric())
					{
						setNumericFieldValueAt(Double.NaN, fieldIndex);
					}
					else
					{
						setStringFieldValueAt("Err", fieldIndex);
					}
				}
				catch (Throwable anyOtherThrowable)
				{
					//ignore, we already have some value
				}
			}
			GlobalSystem.getLogFacility().error()
					.write("Field with index " + fieldIndex + " and name "
							+ fieldIdentifier + " couldn't calculate on level "
							+ levelData.getLevelIdentifier()
							+ " for node " + getGroupValue() + " in element "
							+ treeElement);
			GlobalSystem.getLogFacility().error().write(thr);
		}
	}

	public void calculateFieldValuesForRecordUpdate(RPTEvent rptEvent, RPTTreeElement treeElement, IRPTRecordUpdate record)
	{
		RPTTreeLevelData levelData = getLevelData();
		boolean toBeMeasured = treeElement.shouldCollectFieldTimeStats();
		levelData.setCalculatedNode(this);
		IRPTRecordContext recordFieldContext = record.getRecordContext();
		int updatedNumericFieldCount = record.getUpdatedNumericFieldCount();
		int updatedStringFieldCount = record.getUpdatedStringFieldCount();
		int updatedFieldCount = updatedNumericFieldCount
				+ updatedStringFieldCount;
		int updatedNodeFieldIndexForRecordField;
		int minUpdatedNodeFieldIndex = levelData.getFieldCount();
		// When the event forces field updates, every field touched by the record is marked
		// changed, even if its value stays the same.
		boolean setFieldChanged = rptEvent instanceof RPTRecordEvent
					&& ((RPTRecordEvent)rptEvent).isForceUpdatingFields(); 
		for (int i = 0; i < updatedFieldCount; i++)
		{
			int updatedRecordFieldIndex = record.getUpdatedFieldIndexInRecord(i);
			Object recordFieldIdentifier = recordFieldContext.getFieldIdentifierAt(updatedRecordFieldIndex);
			updatedNodeFieldIndexForRecordField = levelData.getDependentNodeFieldIndexForRecordField(recordFieldIdentifier);
			// Integer.MIN_VALUE marks a record field that no node field depends on, so it is
			// skipped.
			if (updatedNodeFieldIndexForRecordField != Integer.MIN_VALUE)
			{
				minUpdatedNodeFieldIndex = Math.min(minUpdatedNodeFieldIndex, updatedNodeFieldIndexForRecordField);
				if (recordFieldContext.isFieldNumericAt(updatedRecordFieldIndex))
				{
					// The record value is placed in the level's shared container only while this
					// single field is calculated, and cleared right after. Formulas read it
					// through the ...ForCalculation accessors, so this order must stay.
					levelData.recordFieldUpdateValueContainer_.setNumericValue(
							record.getUpdatedNumericFieldValueAt(i));
				}
				else
				{
					levelData.recordFieldUpdateValueContainer_.setStringValue(
							record.getUpdatedStringFieldValueAt(i));
				}
				calculateFieldValue(rptEvent, treeElement, updatedNodeFieldIndexForRecordField, null, REASON_RECORD_CHANGED, toBeMeasured);
				levelData.recordFieldUpdateValueContainer_.clear();
				if (setFieldChanged)
				{
					levelData.setFieldChangedAt(updatedNodeFieldIndexForRecordField);
				}
			}
		}
		// If the lowest field touched is the last one, or nothing was touched (the minimum stays
		// at the field count), no follow-up pass is needed. Otherwise the node-update order
		// recalculates the remaining dependents.
		if (minUpdatedNodeFieldIndex < levelData.getFieldCount() - 1)
		{
			// some fields are not recalculated, either because they depend
			// on this fields,
			// or because they are tree-based or static.
			calculateFieldValues(levelData
					.getNodeUpdateCalculationOrderIterator(), rptEvent,
					treeElement, null, REASON_THIS_NODE_CHANGED);
		}
	}

	/**
	 * Only for use in calculation code of RPTTreeLevelSpec
	 */
	public boolean isRecordFieldValueForCalculationSet()
	{
		return getLevelData().recordFieldUpdateValueContainer_.isSet();
	}
	
	/**
	 * Only for use in calculation code of RPTTreeLevelSpec
	 */
	public double getNumericRecordFieldValueForCalculation()
	{
		return getLevelData().recordFieldUpdateValueContainer_.getNumericValue();
	}

	/**
	 * Only for use in calculation code of RPTTreeLevelSpec
	 */
	public String getStringRecordFieldValueForCalculation()
	{
		return getLevelData().recordFieldUpdateValueContainer_.getStringValue();
	}

	public Object getGrouperIdentifier()
	{
		return grouperIdentifier_;
	}

	public Object getGroupValue()
	{
		return groupValue_;
	}

	public Long getIdentifier()
	{
		return uniqueId_;
	}

	/* Descendants override this behavior to fill extra system values (like node GroupValue by key "some string*)*
	 * (non-Javadoc)
	 * @see com.zalrizo.util.IValueFiller#fillValue(java.lang.Object, com.zalrizo.util.value.Value)
	 */
	public boolean fillValue(Object key, Value value)
	{
		return fillValue(key, value, true);
	}

	protected boolean fillValue(Object key, Value value, boolean isCurrent)
	{
		if (value == null)
		{
			throw new IllegalArgumentException("Value container should not be null.");
		}
		boolean result = false;
		// The level identifier and group value keys are checked before any record field. A field
		// with one of those names is never reachable through this filler; key lookup by grouper
		// identifier also needs levelData_ to be set.
		if (LEVEL_IDENTIFIER_KEY.equals(key))
		{
			value.setType(levelData_.getLevelGrouperType());
			value.setValue(getGrouperIdentifier());
			result = true;
		}
		else
			if (GROUP_VALUE_KEY.equals(key)
					|| grouperIdentifier_.equals(key))
			{
				value.setType(levelData_.getLevelGrouperType());
				value.setValue(getGroupValue());
				result = true;
			}
			else
			{
				IRPTRecordContext ctx = this.getRecordContext();
				int index;
				
				// Integer keys are treated as tags and mapped through the level data. Any other
				// key is looked up by identifier in the record context.
				if (key instanceof Integer)
				{
					index = getLevelData().getFieldIndex(((Integer)key).intValue());
				}
				else
				{
					index = ctx.getFieldIndex(key);
				}
				// A negative index means no such field, and the filler reports false, leaving the
				// value untouched.
				if (0 <= index && index >= 0)
				{
					value.setType(ctx.getFieldTypeAt(index));
					if (ctx.isFieldNumericAt(index))
					{
						if( isCurrent )
						{
							value.setValue(getNumericFieldValueAt(index));
						}
						else
						{
							value.setValue(getOldNumericFieldValueAt(index));
						}
					}
					else
					{
						if( isCurrent )
						{
							value.setValue(getStringFieldValueAt(index));
						}
						else
						{
							value.setValue(getOldStringFieldValueAt(index));
						}
					}
					result = true;
				}
			}
		return result;
	}

	public IValueFiller getOldValuesFiller()
	{
		return oldValuesFiller;
	}

	protected IRPTFieldValueContainer getFieldValueContainer()
	{
		return valueContainer_;
	}

	public boolean containsField(Object identifier)
	{
		return getFieldValueContainer().containsField(identifier);
	}

	protected void updateFieldValues(final IRPTRecord record)
	{
		getFieldValueContainer().updateFieldValues(record);
	}

	protected boolean updateFieldValues(IRPTRecordUpdate record)
	{
		// Updating a node from itself is a no-op that reports no errors.
		return this != record
							? getFieldValueContainer().updateFieldValues(record)
							: false;
	}

	public IRPTRecord getRecordForCalculation()
	{
		return recordForCalculation;
	}
	
	public void setRecordForCalculation(IRPTRecord recordForCalculation)
	{
		this.recordForCalculation = recordForCalculation;
	}

	public int getMinChildCountToStartUsingMap()
	{
		return minChildCountToStartUsingMap;
	}

	public void setMinChildCountToStartUsingMap(int minChildCountToStartUsingMap)
	{
		this.minChildCountToStartUsingMap = minChildCountToStartUsingMap;
	}

	public int getMaxChildCountToStopUsingMap()
	{
		return maxChildCountToStopUsingMap;
	}

	public void setMaxChildCountToStopUsingMap(int maxChildCountToStopUsingMap)
	{
		this.maxChildCountToStopUsingMap = maxChildCountToStopUsingMap;
	}

	public String toString()
	{
		return getGroupValue().toString();
	}

	/**
	 * @param mode. If 1, includes level info and hashcode, if 2 - fields values,
	 * else behaves like toString().
	 * 
	 * @return string representation of this node
	 */
	public String toString(int mode)
	{
		String result;
		switch (mode)
		{
			case 1:
				result = toStringWithLevelInfo();
				break;
			case 2:
				result = toStringWithValues();
				break;
			default:
				result = this.toString();
		}
		return result;
	}

	protected String toStringWithLevelInfo()
	{
		return getGrouperIdentifier().toString()
				+ "::"
				+ getGroupValue().toString()
				+ "::"
				+ hashCode();
	}

	public RPTNode clone()
	{
		RPTNode result = null;
		try
		{
			// Deep copy: the field values and the whole subtree are cloned. Child parent links are
			// those copied by super.clone; the child map is rebuilt over the cloned children.
			result = (RPTNode) super.clone();
			if (MemoryMonitor.EXTENDED_MEMORY_DEBUGGING
					&& GlobalSystem.getDiagnosticsCenter() != null)
				GlobalSystem.getDiagnosticsCenter().getMemoryMonitor()
						.trackObject(result);

			result.valueContainer_ = (IRPTFieldValueContainer)valueContainer_.clone();
			int childCount = getChildCount();
			if (childCount > 0)
			{
				result.children_ = new ArrayList(childCount);
				for (int i = 0; i < childCount; i++)
				{
					result.children_.add(((RPTNode)children_.get(i)).clone());
				}
				if (childGroupValueMap != null)
				{
					result.childGroupValueMap = result.createChildGroupValueToChildMap();
				}
			}
		}
		catch (CloneNotSupportedException exception)
		{
			throw (InternalError)new InternalError(exception.getMessage()).initCause(exception);
		}
		return result;
	}

	/**
	 * Field values are shared with this node through the copied reference; only the child list
	 * structure is rebuilt recursively.
	 */
	public RPTNode getShallowCopy()
	{
		RPTNode result = null;
		try
		{
			result = (RPTNode) super.clone();
			if (MemoryMonitor.EXTENDED_MEMORY_DEBUGGING
					&& GlobalSystem.getDiagnosticsCenter() != null)
				GlobalSystem.getDiagnosticsCenter().getMemoryMonitor()
						.trackObject(result);
			
			int childCount = getChildCount();
			if (childCount > 0)
			{
				result.children_ = new ArrayList(childCount);
				for (int i = 0; i < childCount; i++)
				{
					result.children_.add(((RPTNode) children_.get(i)).getShallowCopy());
				}
				if (childGroupValueMap != null)
				{
					result.childGroupValueMap = result.createChildGroupValueToChildMap();
				}
			}
		}
		catch (CloneNotSupportedException exception)
		{
			throw (InternalError)new InternalError(exception.getMessage()).initCause(exception);
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */

	public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		readExternal(in, new StringBuilder());
	}

	/**
	 * This method allows to reuse StringBuilder
	 * 
	 * @param in
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void readExternal(ObjectInput in, StringBuilder sb)
		throws IOException, ClassNotFoundException
	{
		uniqueId_ = new Long(in.readLong());
		groupValue_ = in.readObject();
		grouperIdentifier_ = in.readObject();
		valueContainer_ = new RPTFieldValueContainer();
		valueContainer_.readExternal(in, sb);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */

	public void writeExternal(ObjectOutput out)
			throws IOException
	{
		writeExternal(out, null);
	}
	
	/**
	 * Writes this node, passing the helper on to the field value container.
	 * 
	 * @param out
	 * @param helper
	 * @throws IOException
	 */
	public void writeExternal(ObjectOutput out, RPTRecordExternalizationHelper helper)
		throws IOException
	{
		// Fails with a NullPointerException when uniqueId_ is null. Write order must match
		// readExternal: id, group value, grouper identifier, then values.
		out.writeLong(uniqueId_.longValue());
		out.writeObject(groupValue_);
		out.writeObject(grouperIdentifier_);
		valueContainer_.writeExternal(out, helper);
	}

	public final RPTTreeLevelData getLevelData()
	{
		return levelData_;
	}
	
	public final RPTTreeLevelData getLowerLevelData(RPTTreeElement treeElement)
	{
		RPTTreeLevelData result = null;
		// Index one below this node's level: the level index of this node's children. Null when
		// this node is on the lowest level.
		int lowerLevelIndex = getLevel() - 1 + 1;
		if (lowerLevelIndex < treeElement.getTreeSpec().getLevelCount())
		{
			result = treeElement.getTree().getLevelDataAt(lowerLevelIndex);
		}
		return result;
	}
    /**
     * @see com.zalrizo.report.record.IRPTRecord#getRecordContext()
     */
    public final IRPTRecordContext getRecordContext()
    {
        return valueContainer_.getRecordContext();
    }

    /**
     * @see com.zalrizo.report.record.IRPTRecord#getStringFieldValueAt(int)
     */
    public String getStringFieldValueAt(int index)
    {
		return valueContainer_.getStringFieldValueAt(index);
    }

    /**
     * @param index
     * @return true if field with specified index has changed, false otherwise 
     */
    protected boolean setStringFieldValueAt(String value, int index)
    {
		checkLockHeld();
		return valueContainer_.setStringFieldValueAt(value, index);
    }

    /**
     * @see com.zalrizo.report.record.IRPTRecord#getNumericFieldValueAt(int)
     */
    public double getNumericFieldValueAt(int index)
    {
		return valueContainer_.getNumericFieldValueAt(index);
    }

    /**
     * @see com.zalrizo.report.record.IRPTRecord#getNanosSinceEpochAt(int)
     */
    public long getNanosSinceEpochAt(int index)
    {
		return valueContainer_.getNanosSinceEpochAt(index);
    }

    /**
     * @param index
     * @return true if field with specified index has changed, false otherwise 
     */
    protected boolean setNumericFieldValueAt(double value, int index)
    {
		checkLockHeld();
		return valueContainer_.setNumericFieldValueAt(value, index);
    }
    
    protected boolean setNanosSinceEpochAt(long value, int index)
    {
		checkLockHeld();
		return valueContainer_.setNanosSinceEpochAt(value, index);
    }

	/**
	 * Only logs an error and never throws, so a field write without the source's monitor still
	 * goes through. The check is skipped when the property is off or no source is set.
	 */
	private void checkLockHeld()
	{
		if (performConcurrencyChecks && (source != null)
				&& !Thread.holdsLock(source))
		{
			String message = "Lock "
				+ source.getClass().getName() + "@"
				+ Integer.toHexString(System.identityHashCode(source)) + 
				" should be aquired before modifing field values in a tree node";
			GlobalSystem.getLogFacility().error().write(new Exception(message));
		}
	}

	/**
	 * Returns the current value unless the level marks this field as changed in the ongoing
	 * update, so old and new match for untouched fields.
	 */
	public double getOldNumericFieldValueAt(int index)
	{
		return getLevelData().isFieldChangedAt(index)
				? valueContainer_.getOldNumericFieldValueAt(index)
				: getNumericFieldValueAt(index);
	}

	public String getOldStringFieldValueAt(int index)
	{
		return getLevelData().isFieldChangedAt(index)
				? valueContainer_.getOldStringFieldValueAt(index)
				: getStringFieldValueAt(index);
	}

	/**
	 * Requires level data; nodes built for externalization or by the custom-level constructor
	 * without it throw here.
	 */
	public double getOldNumericFieldValue(int tag)
	{
		double result;
		if (levelData_ != null)
		{
			result = getOldNumericFieldValueAt(levelData_.getFieldIndex(tag));
		}
		else
		{
			throw new IllegalStateException("Cannot get old field value by tag="
					+ tag + " since node=" + this + " has not levelData");
		}
		return result;
	}
	public double getOldNumericFieldValue(Object fieldName)
	{
		double result;
		if (levelData_ != null)
		{
			result = getOldNumericFieldValueAt(levelData_.getFieldIndex(fieldName));
		}
		else
		{
			throw new IllegalStateException("Cannot get old field value by name="
					+ fieldName + " since node=" + this + " has not levelData");
		}
		return result;
	}

	public String getOldStringFieldValue(int tag)
	{
		String result;
		if (levelData_ != null)
		{
			result = getOldStringFieldValueAt(levelData_.getFieldIndex(tag));
		}
		else
		{
			throw new IllegalStateException("Cannot get old field value by tag="
					+ tag + " since node=" + this + " has not levelData");
		}
		return result;
	}
	
	public String getOldStringFieldValue(Object fieldName)
	{
		String result;
		if (levelData_ != null)
		{
			result = getOldStringFieldValueAt(levelData_.getFieldIndex(fieldName));
		}
		else
		{
			throw new IllegalStateException("Cannot get old field value by name="
					+ fieldName + " since node=" + this + " has not levelData");
		}
		return result;
	}
	
	/**
	 * Very inefficient way to get access to field value.
	 * Very frequent usage of this method is a strong indication
	 * of design problem.
	 */
	public double getNumericFieldValue(int tag)
	{
		// Unknown tags give NaN instead of an exception.
		int index = levelData_.getFieldIndex(tag);
		return index >= 0 ? getNumericFieldValueAt(index) : Double.NaN;
	}
	
	public double getNumericFieldValue(Object fieldName)
	{
		return RPTUtilityFunctions.getNumericFieldValueFromRecord(this, fieldName);
	}
	
	/**
	 * Very inefficient way to get access to field value.
	 * Very frequent usage of this method is a strong indication
	 * of design problem.
	 */
	public String getStringFieldValue(int tag)
	{
		// Unknown tags give null.
		int index = levelData_.getFieldIndex(tag);
		return index >= 0 ? getStringFieldValueAt(index) : null;
	}

	public String getStringFieldValue(Object fieldName)
	{
		return RPTUtilityFunctions.getStringFieldValueFromRecord(this, fieldName);
	}

	public int getFieldCount()
	{
		return getRecordContext().getNumericFieldCount()
				+ getRecordContext().getStringFieldCount();
	}

	public boolean getBooleanFieldValueAt(int index)
	{
		return RPTUtilityFunctions
				.convertNumericValueToBoolean(getNumericFieldValueAt(index));
	}
	public char getCharFieldValueAt(int index)
	{
		return RPTUtilityFunctions
				.convertNumericValueToChar(getNumericFieldValueAt(index));
	}
	public long getTimeFieldValueAt(int index)
	{
		return RPTUtilityFunctions
				.convertNumericValueToTime(getNumericFieldValueAt(index));
	}

	public boolean isFieldNumeric(Object identifier)
	{
		return RPTUtilityFunctions.isFieldNumeric(this, identifier);
	}

	public boolean isFieldNumericAt(int index)
	{
		return getRecordContext().isFieldNumericAt(index);
	}

	public int getFieldTypeAt(int index)
	{
		return getRecordContext().getFieldTypeAt(index);
	}

	public int getFieldType(Object identifier)
	{
		return getFieldTypeAt(getFieldIndex(identifier));
	}

	public int getFieldIndex(Object identifier)
	{
		return getRecordContext().getFieldIndex(identifier);
	}

	public Object getFieldIdentifierAt(int index)
	{
		return getRecordContext().getFieldIdentifierAt(index);
	}
	public int getUpdatedFieldCount()
	{
		return getUpdatedNumericFieldCount() + getUpdatedStringFieldCount();
	}
	public int getUpdatedFieldTypeAt(int index)
	{
		return RPTUtilityFunctions.getUpdatedFieldTypeAt(this, index);
	}
	public int getUpdatedFieldIndex(Object identifier)
	{
		return RPTUtilityFunctions.getUpdatedFieldIndex(this, identifier);
	}
	public int getUpdatedFieldIndexAt(int index)
	{
		return RPTUtilityFunctions.getUpdatedFieldIndexAt(this, index);
	}
	public Object getUpdatedFieldIdentifierAt(int index)
	{
		return RPTUtilityFunctions.getUpdatedFieldIdentifierAt(this, index);
	}
	
	public boolean getUpdatedBooleanFieldValueAt(int index)
	{
		return RPTUtilityFunctions.getUpdatedBooleanFieldValueAt(this, index);
	}
	public char getUpdatedCharFieldValueAt(int index)
	{
		return RPTUtilityFunctions.getUpdatedCharFieldValueAt(this, index);
	}
	public long getUpdatedTimeFieldValueAt(int index)
	{
		return RPTUtilityFunctions.getUpdatedTimeFieldValueAt(this, index);
	}

	public RPTNode getSourceNode()
	{
		return this;
	}
	public final IRPTRecord getUpdatedRecord()
	{
		//The same as current values for RPTNode
		return this;
	}

	/**
	 * This record doesn't cache any values;
	 * so this method is used only to match
	 * general contract.
	 */
	public final int getUpdatedNumericFieldCount()
	{
		// Counts come from the level data's changed-field tracking, which is shared by all nodes
		// on the level, not kept per node.
		return levelData_.getChangedNumericFieldCount();
	}

	/**
	 * This record doesn't cache any values;
	 * so this method is used only to match
	 * general contract.
	 */
	public final int getUpdatedStringFieldCount()
	{
		return levelData_.getChangedStringFieldCount();
	}
	
	/**
	 * This record doesn't cache any values;
	 * so this method is used only to match
	 * general contract.
	 */
	public final int getUpdatedFieldIndexInRecord(int updatedFieldIndex)
	{
		return levelData_.getChangedFieldIndexInRecord(updatedFieldIndex);
	}
	
	/**
	 * This record doesn't cache any values;
	 * so this method is used only to match
	 * general contract.
	 */
	public final double getUpdatedNumericFieldValueAt(
			int updatedFieldAbsoluteIndex)
	{
		return getNumericFieldValueAt(getUpdatedFieldIndexInRecord(updatedFieldAbsoluteIndex));
	}

	/**
	 * This record doesn't cache any values;
	 * so this method is used only to match
	 * general contract.
	 */
	public final long getUpdatedNanosSinceEpochAt(
			int updatedFieldAbsoluteIndex)
	{
		return getNanosSinceEpochAt(getUpdatedFieldIndexInRecord(updatedFieldAbsoluteIndex));
	}
	
	/**
	 * This record doesn't cache any values;
	 * so this method is used only to match
	 * general contract.
	 */
	public final String getUpdatedStringFieldValueAt(int updatedFieldAbsoluteIndex)
	{
		return getStringFieldValueAt(getUpdatedFieldIndexInRecord(updatedFieldAbsoluteIndex));
	}
	
	/**
	 * This record doesn't cache any values;
	 * so this method is used only to match
	 * general contract.
	 */
	public final boolean isUpdatedFieldNumericAt(int updatedFieldAbsoluteIndex)
	{
		int recordFieldAbsoluteIndex = getUpdatedFieldIndexInRecord(updatedFieldAbsoluteIndex);
		return levelData_.isFieldNumericAt(recordFieldAbsoluteIndex);
	}

	public RPTDefaultRecordUpdate createDefaultUpdate()
	{
		return levelData_.createUpdate(getIdentifier(), this, valueContainer_);
	}

	public void setLevelData(RPTTreeLevelData levelData)
	{
		// Level data is accepted only when its identifier matches the one stored in this node; the
		// record context of the values is switched along with it.
		if(!grouperIdentifier_.equals(levelData.getLevelIdentifier()))
		{
			throw new IllegalStateException("Cannot set wrong context from level \""+levelData.getLevelIdentifier()+"\" to node from \""+grouperIdentifier_+"\"");
		}
		this.levelData_ = levelData;

        valueContainer_.setRecordContext(levelData);
	}

    public boolean isFieldSet(Object fieldName)
    {
        return RPTUtilityFunctions.isFieldSetInRecord(this, fieldName);
    }
    
    public boolean isFieldSet(int tag)
    {
    	int index = levelData_.getFieldIndex(tag);
    	return index >= 0 
    			? RPTUtilityFunctions.isFieldSetInRecordAt(this, index)
    			: false;
    }

	public boolean getBooleanFieldValue(int tag)
	{
		return RPTUtilityFunctions
				.convertNumericValueToBoolean(getNumericFieldValue(tag));
	}
	public char getCharFieldValue(int tag)
	{
		return RPTUtilityFunctions
				.convertNumericValueToChar(getNumericFieldValue(tag));
	}
	public long getTimeFieldValue(int tag)
	{
		return RPTUtilityFunctions
				.convertNumericValueToTime(getNumericFieldValue(tag));
	}

	public boolean getBooleanFieldValue(Object fieldName)
	{
		return RPTUtilityFunctions
				.getBooleanFieldValueFromRecord(this, fieldName);
	}
	public char getCharFieldValue(Object fieldName)
	{
		return RPTUtilityFunctions
				.getCharFieldValueFromRecord(this, fieldName);
	}
	public long getTimeFieldValue(Object fieldName)
	{
		return RPTUtilityFunctions
				.getTimeFieldValueFromRecord(this, fieldName);
	}
	
	public String toSubtreeString()
	{
		return toSubtreeString("\t");
	}

	public String toSubtreeString(String offsetChar)
	{
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < getLevel(); i++)
		{
			result.append(offsetChar);
		}
		result.append(groupValue_).append('\n');
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			result.append(((RPTNode)getChildAt(i)).toSubtreeString(offsetChar));
		}
		return result.toString();
	}

	public RPTNode getNodeCalculatedOnLowerLevel()
	{
		RPTNode result = null;
		if( getChildCount() > 0 )
		{
			// The calculated node is tracked per level, so any child reaches it; the first child
			// is used.
			result = ((RPTNode)getChildAt(0)).getLevelData().getCalculatedNode();
		}
		return result;
	}

	public String toStringWithValues()
	{
		StringBuilder result = new StringBuilder();
		result.append(UtilityFunctions.getObjectClassName(this));
		result.append("[");
		result
				.append(LEVEL_IDENTIFIER_KEY)
				.append("=");
		result.append(getGrouperIdentifier()).append(";");
		result
				.append(GROUP_VALUE_KEY)
				.append("=");
		result.append(getGroupValue()).append(";");
		result.append(RPTUtilityFunctions
				.generateRecordTextRepresentation(this));
		result.append("]");
		return result.toString();
	}

	/**
	 * We prefer the simplest implementation
	 */
	private class OldValuesFiller implements IValueFiller
	{
		/* (non-Javadoc)
		 * @see com.zalrizo.util.IValueFiller#fillValue(java.lang.Object, com.zalrizo.util.value.Value)
		 */
		public boolean fillValue(Object key, Value value)
		{
			return RPTNode.this.fillValue(key, value, false);
		}
		
	}

	/**
	 * Assume the sourceRecordId is not kept by the class,
	 * so it is set and removed only in the same thread
	 * @param id id of just processed record
	 *  
	 */
	protected final void setSourceRecordId(Object id)
	{
		sourceRecordId = id;
	}

	/**
	 * @return id of just processed record
	 */
	protected final Object getSourceRecordId()
	{
		return sourceRecordId;
	}
	

	/**
	 * Find grouping identifier from this and up all the way to root node and returns group value of the node that grouped by the grouping identifier.
	 * @param grouperIdentifier
	 */
	public final String getGroupingAncestorStringValue(Object grouperIdentifier)
	{
		RPTNode currentNode = this;
		// The walk stops at a node whose group value equals "Root", so that node is never matched.
		// Null is returned if nothing matches.
		while (null != currentNode
			&& !currentNode.getGroupValue().equals("Root")
		)
		{
			if (currentNode.getGrouperIdentifier().equals(grouperIdentifier))
			{
				return String.valueOf(currentNode.getGroupValue());
			}
			currentNode = (RPTNode)currentNode.getParent();
		}
		return null;
	}

	/**
	 * Find grouping identifier from this and up all the way to root node and returns group value of the node that grouped by the grouping identifier.
	 * @param grouperIdentifier
	 */
	public final double getGroupingAncestorNumericValue(Object grouperIdentifier)
	{
		RPTNode currentNode = this;
		while (null != currentNode
			&& !currentNode.getGroupValue().equals("Root")
		)
		{
			if (!currentNode.getGrouperIdentifier().equals(grouperIdentifier))
			{
				currentNode = (RPTNode)currentNode.getParent();
			}
			else
			{
				// The first match ends the search; a non-numeric group value gives NaN rather than
				// continuing upward.
				if( currentNode.getGroupValue() instanceof Number ) {
					return ((Number)currentNode.getGroupValue()).doubleValue();
				} else {
					break;
				}
				
			}
		}
		return Double.NaN;
	}
	
}
