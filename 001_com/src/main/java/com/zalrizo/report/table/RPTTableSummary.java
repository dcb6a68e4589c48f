/*
 * Keeps running numeric totals of table fields, split by the value of a grouping field, and
 * updates them incrementally as records are added, updated and removed. The constructor reads the
 * table's summary-dependent fields and builds one GroupingUnit per distinct grouping field, each
 * owning a FieldSummary per summed field. Each record gets a RecordValuesCopy holding the group
 * value and numbers last counted for it, so a later update or removal can subtract exactly what
 * was added. Every change also collects the records whose displayed totals may differ; callers
 * read them through getAffectedRecords or wereChanged and then call clearChangeResult before the
 * next round.
 */
package com.zalrizo.report.table;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.mutabletypes.MutableDouble;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class RPTTableSummary {
	/**
	 * Bucket used when there is no grouping field, or the record's grouping value is null, NaN or
	 * infinite, so such records are totalled together.
	 */
	final static Object DEFAULT_GROUP_VALUE = "Undefined";

	/**
	 * Snapshot of one record as last counted: groupValues has one slot per grouping unit and
	 * summaryValues one slot per distinct summed field across all units.
	 */
	static class RecordValuesCopy {
		private Object[] groupValues;
		private double[] summaryValues;

		public RecordValuesCopy(int groupValuesLength, int summaryValuesLength) {
			this.groupValues = new Object[groupValuesLength];
			this.summaryValues = new double[summaryValuesLength];
		}

		public Object getGroupValueAt(int index) {
			return groupValues[index];
		}

		public void setGroupValueAt(Object value, int index) {
			groupValues[index] = value;
		}

		public double getSummaryNumericValueAt(int index) {
			return summaryValues[index];
		}

		public void setSummaryNumericValueAt(double value, int index) {
			summaryValues[index] = value;
		}
	}

	/**
	 * Totals of one summed field per group value within one grouping unit; fieldIndex addresses
	 * the table column, copyFieldIndex the slot in RecordValuesCopy, groupingIndex the owning unit
	 * and totalValueIndex this summary's position in the flat summaries array.
	 */
	static class FieldSummary {
		private Object fieldIdentifier;
		private int fieldIndex;
		private int copyFieldIndex;
		private HashMap<Object, MutableDouble> totals;
		private int groupingIndex;
		private int totalValueIndex;

		public FieldSummary(Object fieldIdentifier, int fieldIndex, int copyFieldIndex, int groupingIndex, int totalValueIndex) {
			this.fieldIdentifier = fieldIdentifier;
			this.fieldIndex = fieldIndex;
			this.copyFieldIndex = copyFieldIndex;
			this.groupingIndex = groupingIndex;
			this.totalValueIndex = totalValueIndex;
			this.totals = new HashMap<Object, MutableDouble>();
		}

		public Object getFieldIdentifier() {
			return fieldIdentifier;
		}

		public int getFieldIndex() {
			return fieldIndex;
		}

		public int getCopyFieldIndex() {
			return copyFieldIndex;
		}

		public int getGroupingIndex() {
			return groupingIndex;
		}

		public int getTotalValueIndex() {
			return totalValueIndex;
		}

		/**
		 * Returns NaN for a group value with no entry, for example one whose last record was
		 * removed.
		 */
		public double getTotal(Object groupValue) {
			MutableDouble total = totals.get(groupValue);
			return total != null ? total.getValue() : Double.NaN;
		}

		/**
		 * Adds value to the group's total, creating the entry on first use; reports a change when
		 * the group is new or when the added amount is positive.
		 */
		public boolean update(Object groupValue, double value) {
			MutableDouble total = totals.get(groupValue);
			boolean changed;
			if (total != null) {
				changed = value > 0;
				total.setValue(total.getValue() + value);
			}
			else {
				changed = true;
				totals.put(groupValue, new MutableDouble(value));
			}
			return changed;
		}

		public void remove(Object groupValue) {
			totals.remove(groupValue);
		}

		String debugInfo() {
			return totals.toString();
		}
	}

	/**
	 * Tracks, for one grouping field, which records sit in each group and keeps the group totals
	 * of every field summed under it; affectedGroups lists groups whose records have already been
	 * put in the affected set since the last clear.
	 */
	class GroupingUnit {
		private Object groupingFieldIdentifier;
		private int groupingFieldIndex;
		private int copyGroupValueIndex;
		private FieldSummary[] summaries;
		private HashMap<Object, FieldSummary> summariesByIdentifier;
		private HashMap<Object, Set<IRPTTableRecord>> recordsByGroupValue;
		private Set<Object> affectedGroups;

		public GroupingUnit(Object groupingFieldIdentifier, int groupingFieldIndex, int copyGroupValueIndex, FieldSummary[] summaries) {
			this.recordsByGroupValue = new HashMap<Object, Set<IRPTTableRecord>>();
			this.affectedGroups = new HashSet<Object>();
			this.groupingFieldIdentifier = groupingFieldIdentifier;
			this.groupingFieldIndex = groupingFieldIndex;
			this.copyGroupValueIndex = copyGroupValueIndex;
			this.summaries = summaries;
			this.summariesByIdentifier = new HashMap<Object, FieldSummary>(this.summaries.length);
			for (int i = 0; i < summaries.length; i++) {
				summariesByIdentifier.put(summaries[i].getFieldIdentifier(), summaries[i]);
			}
		}

		public Object getGroupingFieldIdentifier() {
			return groupingFieldIdentifier;
		}

		public int getGroupingFieldIndex() {
			return groupingFieldIndex;
		}

		public int getCopyGroupValueIndex() {
			return copyGroupValueIndex;
		}

		public FieldSummary getSummary(Object fieldIdentifier) {
			return summariesByIdentifier.get(fieldIdentifier);
		}

		public boolean isGroupingPossible() {
			return groupingFieldIndex >= 0;
		}

		public void recordAdded(IRPTTableRecord record, RecordValuesCopy copy) {
			addRecord(getGroupValue(record, groupingFieldIndex), record, copy);
		}

		public void recordUpdated(IRPTTableRecord record, RecordValuesCopy copy) {
			boolean summariesChanged = false;
			Object oldGroupValue = copy.getGroupValueAt(copyGroupValueIndex);
			// A change of the grouping field moves the record between groups: its copied numbers
			// are subtracted from the old group and its current numbers added to the new one.
			if (isGroupingPossible() && isFieldChanged(record, groupingFieldIndex)) {
				removeRecord(oldGroupValue, record, copy);
				addRecord(getGroupValue(record, groupingFieldIndex), record, copy);
				summariesChanged = true;
			}
			else {
				double oldNumericValue;
				double newNumericValue;
				for (int i = 0; i < summaries.length; i++) {
					if (isFieldChanged(record, summaries[i].getFieldIndex())) {
						oldNumericValue = copy.getSummaryNumericValueAt(summaries[i].getCopyFieldIndex());
						newNumericValue = record.getNumericFieldValueAt(summaries[i].getFieldIndex());
						// Only the difference is applied, with NaN counted as zero; e.g. a copied
						// 5 and a new 8 add 3 to the old group, and a new NaN subtracts 5.
						summaries[i].update(oldGroupValue, nanToZero(newNumericValue) - nanToZero(oldNumericValue));
						copy.setSummaryNumericValueAt(newNumericValue, summaries[i].getCopyFieldIndex());
						summariesChanged = true;
					}
				}
				// Every record in the group shows the group total, so all of them are marked once
				// per round.
				if (summariesChanged && !affectedGroups.contains(oldGroupValue)) {
					addAffectedRecords(recordsByGroupValue.get(oldGroupValue));
					affectedGroups.add(oldGroupValue);
				}
			}
		}

		public void recordRemoved(IRPTTableRecord record, RecordValuesCopy copy) {
			removeRecord(copy.getGroupValueAt(copyGroupValueIndex), record, copy);
		}

		/**
		 * Marks the group's existing records as affected before adding this one, then stores the
		 * group value in the copy and adds each summed field to that group's total.
		 */
		private void addRecord(Object groupValue, IRPTTableRecord record, RecordValuesCopy copy) {
			Set groupRecords = recordsByGroupValue.get(groupValue);
			if (groupRecords == null) {
				groupRecords = new HashSet();
				recordsByGroupValue.put(groupValue, groupRecords);
			}
			if (!affectedGroups.contains(groupValue)) {
				addAffectedRecords(groupRecords);
				affectedGroups.add(groupValue);
			}
			groupRecords.add(record);
			copy.setGroupValueAt(groupValue, copyGroupValueIndex);

			double numericFieldValue;
			for (int i = 0; i < summaries.length; i++) {
				numericFieldValue = record.getNumericFieldValueAt(summaries[i].getFieldIndex());
				// The copy is always updated; the changed flag is set only when the summary
				// reports a change.
				copy.setSummaryNumericValueAt(numericFieldValue, summaries[i].getCopyFieldIndex());
				// NaN is added as zero, but the copy keeps the raw NaN so later differences are
				// computed from the same value.
				if (summaries[i].update(groupValue, nanToZero(numericFieldValue))) {
					markFieldChanged(record, summaries[i]);
				}
			}
			addAffectedRecord(record);
		}

		/**
		 * Takes the record out of its group; when the group becomes empty its totals are dropped
		 * entirely, otherwise the copied numbers are subtracted and the remaining records are
		 * marked affected.
		 */
		private void removeRecord(Object groupValue, IRPTTableRecord record, RecordValuesCopy copy) {
			boolean groupRemoved = false;
			Set groupRecords = recordsByGroupValue.get(groupValue);
			if (groupRecords != null) {
				groupRecords.remove(record);
				if (groupRecords.isEmpty()) {
					recordsByGroupValue.remove(groupValue);
					groupRemoved = true;
				}
				if (!affectedGroups.contains(groupValue)) {
					addAffectedRecords(groupRecords);
					affectedGroups.add(groupValue);
				}
			}
			double numericFieldValue;
			for (int i = 0; i < summaries.length; i++) {
				if (groupRemoved) {
					summaries[i].remove(groupValue);
				}
				else {
					// The value is read from the copy, so the amount subtracted is the value
					// previously added to the group.
					numericFieldValue = copy.getSummaryNumericValueAt(summaries[i].getCopyFieldIndex());
					summaries[i].update(groupValue, -nanToZero(numericFieldValue));
					markFieldChanged(record, summaries[i]);
				}
			}
			// The removed record itself leaves the affected set even if it was added earlier in
			// the round.
			removeAffectedRecord(record);
		}

		/**
		 * Numeric grouping values are truncated to a Long, so 3.2 and 3.9 both fall in group 3 and
		 * -2.5 in group -2; a negative groupingIndex puts every record in the default group.
		 */
		public Object getGroupValue(IRPTRecord record, int groupingIndex) {
			Object groupValue = DEFAULT_GROUP_VALUE;
			if (groupingIndex >= 0) {
				if (record.getRecordContext().isFieldNumericAt(groupingIndex)) {
					double d = record.getNumericFieldValueAt(groupingIndex);
					if (!Double.isNaN(d) && !Double.isInfinite(d)) {
						groupValue = new Long((long) d);
					}
				}
				else {
					String s = record.getStringFieldValueAt(groupingIndex);
					if (s != null) {
						groupValue = s;
					}
				}
			}
			return groupValue;
		}

		public boolean isGroupAffected(Object groupValue) {
			return affectedGroups.contains(groupValue);
		}

		/**
		 * Called from the outer clearChangeResult so each round starts with no group marked.
		 */
		protected void clearChangeResult() {
			affectedGroups.clear();
		}

		private boolean isFieldChanged(IRPTTableRecord record, int fieldIndex) {
			return ((RPTTableData) record.getRecordContext()).isFieldChangedAt(fieldIndex);
		}

		private void markFieldChanged(IRPTTableRecord record, FieldSummary fieldSummary) {
			((RPTTableData) record.getRecordContext()).setFieldChangedAt(fieldSummary.getFieldIndex());
		}
	}

	private Set<IRPTTableRecord> affectedRecords;
	private RPTTableData tableData;
	/**
	 * Keyed by record identity, so each record object has its own copy regardless of equals.
	 */
	private IdentityHashMap<IRPTTableRecord, RecordValuesCopy> recordCopies;
	private GroupingUnit[] groupingUnits;
	private FieldSummary[] summaries;
	private HashMap<Object, GroupingUnit> groupingUnitsByIdentifier;

	public RPTTableSummary(RPTTableData tableData) {
		if (tableData == null) {
			throw new IllegalArgumentException("Table data cannot be null");
		}
		this.tableData = tableData;
		initialize();
	}


	/**
	 * Builds the units in two passes: first it gathers, per grouping field identifier, the set of
	 * fields summed under it, plus an ordered list of distinct summed fields across all groups;
	 * then it creates one GroupingUnit per grouping identifier.
	 */
	private void initialize() {
		this.recordCopies = new IdentityHashMap<IRPTTableRecord, RecordValuesCopy>();
		this.affectedRecords = new HashSet<IRPTTableRecord>();
		Map groups = new HashMap();
		ArrayList allSummaries = new ArrayList();
		//Combining summary dependencies by grouping field
		int count = tableData.getFieldCount();
		IRPTTableField field;
		for (int i = 0; i < count; i++) {
			field = tableData.getFieldAt(i);
			if (field instanceof IRPTTableSummaryDependentField) {
				Object groupingFieldIdentifier = ((IRPTTableSummaryDependentField) field).getGroupingFieldIdentifier();
				// Several dependent fields with the same grouping field merge their dependencies
				// into one set, so a field is summed once per grouping field.
				Set fields = (Set) groups.get(groupingFieldIdentifier);
				if (fields == null) {
					fields = new HashSet();
				}

				Object[] fieldDependencies = ((IRPTTableSummaryDependentField) field).getSummaryDependencies();

				for (int j = 0; j < fieldDependencies.length; j++) {
					// allSummaries fixes the slot order in RecordValuesCopy.summaryValues; a field
					// summed under two grouping fields shares one slot.
					if (!allSummaries.contains(fieldDependencies[j])) {
						allSummaries.add(fieldDependencies[j]);
					}
				}
				UtilityFunctions.addAll(fields, fieldDependencies);
				groups.put(groupingFieldIdentifier, fields);
			}
		}
		//Creating grouping units.
		Object[] allFields = new Object[allSummaries.size()];
		allSummaries.toArray(allFields);
		// copyGroupValueIndex is both the unit's position in groupingUnits and its slot in
		// RecordValuesCopy.groupValues.
		int copyGroupValueIndex = 0;
		int totalValueIndex = 0;
		FieldSummary[] unitSummaries;
		int index;
		ArrayList allUnitSummaries = new ArrayList();
		groupingUnits = new GroupingUnit[groups.size()];
		groupingUnitsByIdentifier = new HashMap<Object, GroupingUnit>();
		for (Iterator it = groups.entrySet().iterator(); it.hasNext();) {
			Entry curGroup = (Entry) it.next();
			index = 0;
			unitSummaries = new FieldSummary[((Set) curGroup.getValue()).size()];
			for (Iterator jt = ((Set) curGroup.getValue()).iterator(); jt.hasNext();) {
				Object identifier = jt.next();
				// E.g. units G summing {a,b} and H summing {b} give allFields [a,b]; b has copy
				// slot 1 in both units, while totalValueIndex counts 0, 1, 2 across units in
				// HashMap iteration order.
				unitSummaries[index++] = new FieldSummary(identifier, tableData.getFieldIndex(identifier), UtilityFunctions
						.indexOfInArray(identifier, allFields), copyGroupValueIndex, totalValueIndex++);
			}
			UtilityFunctions.addAll(allUnitSummaries, unitSummaries);
			groupingUnits[copyGroupValueIndex] = new GroupingUnit(curGroup.getKey(), tableData.getFieldIndex(curGroup.getKey()),
					copyGroupValueIndex, unitSummaries);
			groupingUnitsByIdentifier.put(curGroup.getKey(), groupingUnits[copyGroupValueIndex]);
			copyGroupValueIndex++;
		}
		// Flattened in creation order, so summaries[i] is the summary whose totalValueIndex is i.
		summaries = (FieldSummary[]) allUnitSummaries.toArray(new FieldSummary[allUnitSummaries.size()]);
	}

	private static double nanToZero(double value) {
		return Double.isNaN(value) ? 0 : value;
	}

	/**
	 * The second argument is looked up as a summed field identifier within the unit for the
	 * field's grouping field; returns -1 when no unit exists for that grouping identifier.
	 */
	public int getTotalValueIndex(IRPTTableSummaryDependentField field, Object groupingFieldValue) {
		int index = -1;
		GroupingUnit unit = groupingUnitsByIdentifier.get(field.getGroupingFieldIdentifier());
		if (unit != null) {
			index = unit.getSummary(groupingFieldValue).getTotalValueIndex();
		}
		return index;
	}

	public int getTotalValueCount() {
		return summaries.length;
	}

	public Object getTotalFieldIdentifierAt(int totalValueIndex) {
		return summaries[totalValueIndex].getFieldIdentifier();
	}

	public Object getTotalGroupingCriteriaAt(int totalValueIndex) {
		return groupingUnits[summaries[totalValueIndex].getGroupingIndex()].getGroupingFieldIdentifier();
	}

	/**
	 * Uses the group value stored when the record was last counted, so the record must have been
	 * passed to recordAdded.
	 */
	public double getTotalValueAt(int totalValueIndex, IRPTTableRecord record) {
		RecordValuesCopy copy = recordCopies.get(record);
		FieldSummary summary = summaries[totalValueIndex];
		return summary.getTotal(copy.getGroupValueAt(groupingUnits[summary.getGroupingIndex()].getCopyGroupValueIndex()));
	}

	public boolean wereChanged() {
		return !affectedRecords.isEmpty();
	}

	/**
	 * Ends a change round: the affected set and every unit's marked groups are emptied.
	 */
	public void clearChangeResult() {
		affectedRecords.clear();
		for (GroupingUnit unit : groupingUnits) {
			unit.clearChangeResult();
		}
	}

	public void recordAdded(IRPTTableRecord record) {
		// The copy is filled by each unit and only then registered under the record's identity.
		RecordValuesCopy copy = new RecordValuesCopy(groupingUnits.length, summaries.length);
		for (int i = 0; i < groupingUnits.length; i++) {
			groupingUnits[i].recordAdded(record, copy);
		}
		recordCopies.put(record, copy);
	}

	/**
	 * The record must already hold its new field values and the table data its changed-field
	 * flags; the copy still holds the old values.
	 */
	public void recordUpdated(IRPTTableRecord record) {
		RecordValuesCopy copy = recordCopies.get(record);
		for (int i = 0; i < groupingUnits.length; i++) {
			groupingUnits[i].recordUpdated(record, copy);
		}
	}

	public void recordRemoved(IRPTTableRecord record) {
		// The copy is taken out first and then used by each unit to subtract the record's last
		// counted values.
		RecordValuesCopy copy = recordCopies.remove(record);
		for (int i = 0; i < groupingUnits.length; i++) {
			groupingUnits[i].recordRemoved(record, copy);
		}
	}

	/**
	 * Returns the internal set itself, so clearChangeResult also empties a set a caller is
	 * holding.
	 */
	public Set<IRPTTableRecord> getAffectedRecords() {
		return affectedRecords;
	}

	private void addAffectedRecord(IRPTTableRecord record) {
		affectedRecords.add(record);
	}

	private void addAffectedRecords(Set<IRPTTableRecord> records) {
		for (IRPTTableRecord record : records) {
			addAffectedRecord(record);
		}
	}
	private void removeAffectedRecord(IRPTTableRecord record) {
		affectedRecords.remove(record);
	}

	@Override
	public String toString() {
		return debugInfo();
	}

	/**
	 * One line per summary: its field identifier, the grouping field when there is one, then the
	 * map of group value to total.
	 */
	String debugInfo() {
		StringBuilder b = new StringBuilder();
		for (FieldSummary fs : summaries) {
			b.append(fs.getFieldIdentifier());
			GroupingUnit unit = groupingUnits[fs.getGroupingIndex()];
			if (unit.isGroupingPossible()) {
				b.append(" (grouped by ");
				b.append(unit.getGroupingFieldIdentifier());
				b.append(")");
			}
			b.append(": ");
			b.append(fs.debugInfo());
			b.append('\n');
		}
		return b.toString();
	}
}
