/*
 * Leaf level data of a multi tree that splits its ordered fields into three bands. Shared fields
 * come first, then private fields whose values depend on parent values and so differ per leaf
 * copy, then top-down fields last. processFieldOrder moves the private fields into their band and
 * records their index range. The constructor keeps any range already set and otherwise falls back
 * to an empty iterator, then derives the shared context from the fields left in front. A field
 * value backup can also be held between setDataBackup and clearDataBackup.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.tree.targetedtree.RPTTargetedTreeLevelData;
import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.IItemFilter;
import com.zalrizo.util.iterator.IIntResettableSizedIterator;
import com.zalrizo.util.iterator.IIntSizedIterator;
import com.zalrizo.util.iterator.IteratorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Level data of RPTMultiTree, which separates shared fields from private ones.
 */
public class RPTMultiTreeLevelData extends RPTTargetedTreeLevelData {

	private static final long serialVersionUID = 1L;

	/**
	 * Context over the leading shared fields only; it stays null only when the shared count is
	 * negative.
	 */
	private transient RPTRecordContext sharedDataContext;
	/**
	 * Index range of the private fields within the field order, or an empty iterator when there
	 * are none.
	 */
	private transient IIntResettableSizedIterator privateCalculationOrder;
	private transient IRPTFieldValueContainer dataBackup;

	/**
	 * Creates new instance.
	 * 
	 * @param treeSpec tree spec
	 * @param levelIdx level index
	 * @param previousLevelData previous level data or null
	 */
	public RPTMultiTreeLevelData(RPTTreeElementSpec treeSpec, int levelIdx, RPTTreeLevelData previousLevelData) {
		super(treeSpec, levelIdx, previousLevelData);

		// filling up shared data context.
		int sharedFieldCount = getSharedFieldCount();
		// Example: 10 fields, 2 top-down and 3 private leave 5 shared, so the context is built
		// from the first 5 ids and types, which are the shared ones in the ordered list.
		if (sharedFieldCount >= 0) {
			sharedDataContext = new RPTRecordContext(
					Arrays.copyOf(fieldIds_, sharedFieldCount), 
					Arrays.copyOf(fieldTypes_, sharedFieldCount)
				);
		}

		// filling up private calculation order iterator.
		if (privateCalculationOrder == null) {
			privateCalculationOrder = EMPTY_CALCULATION_ITERATOR;
		}
	}

	
	protected void processFieldOrder(List orderedList, RPTTreeElementSpec treeSpec) {
		super.processFieldOrder(orderedList, treeSpec);

		// detecting fields which use parent field values.
		IItemFilter parentValueAccessInfluenceFilter = new IItemFilter() {
			public boolean accept(Object item) {
				return (item instanceof IRPTParentValueAccessorField)
					&& (((IRPTParentValueAccessorField)item).getCalculationMode() != 2); 
			}
		};
		// Top-down fields sit at the end of the ordered list, so the scan below stops before them.
		IIntSizedIterator tdFieldIndexesIt = getTopDownCalculationOrderIterator();
		int tdFieldCount = (tdFieldIndexesIt != null) ? tdFieldIndexesIt.size() : 0;
		List individualFields = new ArrayList();
		for (int i = 0; i < (orderedList.size() - tdFieldCount); i++) {
			Object field = orderedList.get(i);
			// Collects fields that checkDependency accepts against the filter, which passes parent
			// value accessor fields whose calculation mode is not 2.
			if (checkDependency(field, parentValueAccessInfluenceFilter, treeSpec, !individualFields.isEmpty())) {
				individualFields.add(field);
			}
		}
		
		// reordering fields.
		if (!individualFields.isEmpty()) {
			orderedList.removeAll(individualFields);
			// inserting private field decision after all other evaluated fields, but before top down ones.
			int privateFieldMarkPosition = (tdFieldCount > 0) ? orderedList.size() - tdFieldCount : orderedList.size();
			orderedList.addAll(privateFieldMarkPosition, individualFields);
			privateCalculationOrder = IteratorUtils.createIntIterator(privateFieldMarkPosition, privateFieldMarkPosition + individualFields.size() - 1);
		}
	}

	/**
	 * With any shared fields, the regular calculation order runs only indexes 0 to
	 * sharedFieldCount-1, leaving private fields to getPrivateCalculationOrderIterator.
	 */
	protected IIntResettableSizedIterator createCalculationOrder() {
		int sharedFieldCount = getSharedFieldCount();
		return (sharedFieldCount > 0) ? IteratorUtils.createIntIterator(0, sharedFieldCount - 1) 
				: super.createCalculationOrder();
	}

	/**
	 * Private counts are the level's totals minus the shared context's counts.
	 */
	public int getPrivateNumericFieldCount() {
		return getNumericFieldCount() - getSharedNumericFieldCount();
	}
	
	public int getPrivateStringFieldCount() {
		return getStringFieldCount() - getSharedStringFieldCount();
	}

	public int getSharedNumericFieldCount() {
		return getSharedDataContext().getNumericFieldCount();
	}

	public int getSharedStringFieldCount() {
		return getSharedDataContext().getStringFieldCount();
	}

	public boolean hasIndividualFields() {
		return privateCalculationOrder.size() > 0;
	}

	private int getSharedFieldCount() {
		int result = getFieldCount();
		IIntSizedIterator tdOrder = getTopDownCalculationOrderIterator();
		if (tdOrder != null) {
			result -= tdOrder.size();
		}
		if (privateCalculationOrder != null) {
			result -= privateCalculationOrder.size();
		}
		return result;
	}

	public RPTRecordContext getSharedDataContext() {
		// Without a shared context, the level data itself serves as the context, so every field
		// counts as shared.
		return ((sharedDataContext != null) ? sharedDataContext : this);
	}

	public IIntIterator getPrivateCalculationOrderIterator() {
		// The iterator is reset before it is returned, so each call starts again from the first
		// private index.
		return resetAndGetCalculationOrderIterator(privateCalculationOrder);
	}

	/**
	 * The backup is transient and is not serialized with the level data.
	 */
	protected void setDataBackup(IRPTFieldValueContainer dataBackup) {
		this.dataBackup = dataBackup;
	}
	
	protected IRPTFieldValueContainer getDataBackup() {
		return dataBackup;
	}

	protected void clearDataBackup() {
		dataBackup = null;
	}
}
