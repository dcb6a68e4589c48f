/*
 * Holds a table's fields in calculation order, together with a tag-to-index lookup, each field's
 * dependency indices, and whether each field depends on the source record. It also tracks which
 * fields have changed. The constructor runs a fixed sequence: init builds the fields and
 * dependencies, prepareCalculationOrders turns the dependencies into one reusable iterator per
 * calculation reason, the total-changes bitset is then created only if summary-dependent fields
 * exist, and stack 0 is selected. Change queries go to the current changes stack.
 * setFieldChangedAt also accumulates changes into the total bitset, which the shouldRecalculate
 * checks and createUpdate read. clone copies the mutable tracking state so a copy can track
 * changes on its own.
 */
package com.zalrizo.report.table;

import com.zalrizo.collections.set.BitSet;
import com.zalrizo.report.fields.IRPTDataSharingCalculatable;
import com.zalrizo.report.fields.IRPTIndicesCachingField;
import com.zalrizo.report.record.RPTDefaultRecordUpdate;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.util.fields.RPTFieldChangesStack;
import com.zalrizo.util.ArrayUtilityFunctions;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.iterator.BitSetIntIterator;
import com.zalrizo.util.iterator.IIntResettableIterator;
import com.zalrizo.util.iterator.IIntResettableSizedIterator;
import com.zalrizo.util.iterator.IIntSizedIterator;
import com.zalrizo.util.iterator.IteratorUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * Table data holds the table's field definitions, calculation orders, dependencies info
 * and the field changes.
 */
public class RPTTableData extends RPTRecordContext {


	private static final long serialVersionUID = 1L;

	/**
	 * Index of the stack the constructor selects through setCurrentFieldChangesStack(0).
	 */
	public static final int CHANGES_STACK_PRIMARY = 0;

	// field tag -> field index
	private transient int[] fieldIndexByTag;
	/**
	 * Indexed by position in the calculation field order, the same index used by dependencies_ and
	 * sourceRecordDependencies.
	 */
	private transient IRPTTableField[] fields;
	/**
	 * Per field, the indices of the fields it reads. A null entry means the dependencies are
	 * unknown, and every check below then treats the field as dependent and needing recalculation.
	 */
	protected transient int[][] dependencies_;
	private transient boolean[] sourceRecordDependencies;// whether a field uses (directly or indirectly - i.e. through another field) in calculation any field from the source data record? 

	// field changes stacks, indexed by stack number
	private transient RPTFieldChangesStack[] changesStacks = new RPTFieldChangesStack[2];

	/**
	 * One of the entries of changesStacks. Every per-field change query and the changed-fields
	 * iterator go through it.
	 */
	protected transient RPTFieldChangesStack currentChangesStack_;
	/**
	 * Null unless summary-dependent fields exist. It keeps changed bits across
	 * markAllFieldsNonChanged(false), so summary-dependent checks can see changes from earlier
	 * passes.
	 */
	protected transient BitSet changedFieldsTotal_;

	/**
	 * Kept equal to the number of set bits in changedFieldsTotal_, and reported as size() by the
	 * total-changes iterator.
	 */
	private transient int totalChangedFieldCount;

	/**
	 * Created lazily over changedFieldsTotal_ and reused on every call after a reset.
	 */
	private transient BitSetSizedIterator totalChangesIterator;

	/** fields with indices below calculationStartIndex_ are never calculated */
	protected transient int calculationStartIndex_;

	/**
	 * Shared iterator instances. Each get resets the same object, so two traversals for one reason
	 * cannot run at once.
	 */
	protected transient EnumMap<RPTCalculationReason, IIntResettableIterator> calculationOrderByReason_;

	private transient boolean hasSummaryDependencies;

	/**
	 * The order matters: prepareCalculationOrders reads the fields and dependencies built by init,
	 * and shouldAccumulateTotalChanges reads the flag that prepareCalculationOrders sets.
	 */
	public RPTTableData(RPTTableElementSpec spec){
		init(spec);
		prepareCalculationOrders();
		if (shouldAccumulateTotalChanges()){
			changedFieldsTotal_ = new BitSet(getFieldCount());
		}
		setCurrentFieldChangesStack(0);
	}

	protected void init(RPTTableElementSpec spec) {
		IFieldsMetaData fieldsMetaData = spec.getTableMetaData().getFieldsMetaData();
		// Sized to the largest tag plus one and filled with -1, so any tag that no field claims
		// maps to -1.
		fieldIndexByTag = new int[UtilityFunctions.getMaxTagValue(fieldsMetaData) + 1];
		Arrays.fill(fieldIndexByTag, -1);
		Object[] orderedFieldIds = spec.getCalculationFieldOrder();
		int numFields = orderedFieldIds.length;
		int []types = new int[numFields];
		this.fields = new IRPTTableField[numFields];
		this.dependencies_ = new int[numFields][];
		sourceRecordDependencies = new boolean[numFields];
		this.calculationStartIndex_ = -1;
		RPTTableFieldFactory fieldFactory = spec.getFieldFactory();
		// Finds the first field that can be recalculated. For example, if fields 0 and 1 are never
		// recalculated and field 2 can be, the start index becomes 2.
		for (int i=0; i< numFields; i++){
			IRPTTableField field = fieldFactory.getField(orderedFieldIds[i]);
			types[i] = field.getType();
			if (calculationStartIndex_ == -1){
				if (!RPTTableFieldUtil.isFieldNeverRecalculated(field, spec)){
					calculationStartIndex_ = i;
				}
			}
		}
		// If every field is never recalculated, the index is still -1 here, and clamping it to 0
		// makes the REGULAR order cover all fields.
		calculationStartIndex_ = Math.max(calculationStartIndex_, 0);
		initialize(orderedFieldIds, types);
		// This runs after initialize because it reads the ids back from fieldIds_ and resolves
		// dependency ids into indices through convertFieldIdsToIndices.
		for (int i=0; i<numFields; i++){
			Object fieldId = fieldIds_[i];
			IRPTTableField field = fieldFactory.getField(fieldId);
			processField(spec,fieldId, field, fieldsMetaData.getFieldTagById(fieldId),  i);
		}
	}

	protected void prepareCalculationOrders() {
		int numFields = getFieldCount();
		calculationOrderByReason_ = new EnumMap<RPTCalculationReason, IIntResettableIterator>(RPTCalculationReason.class);
		IntArrayList summaryDependentFields = new IntArrayList();
		// Collects local fields whose summary-dependency list is non-empty.
		for (int i=0; i< fields.length; i++){
			if (isFieldLocalAt(i)){
				if (fields[i] instanceof IRPTTableSummaryDependentField){
					Object[] deps = ((IRPTTableSummaryDependentField)fields[i]).getSummaryDependencies();
					if (deps != null && deps.length > 0){
						summaryDependentFields.add(i);
					}
				}
			}
		}
		hasSummaryDependencies = !summaryDependentFields.isEmpty();
		if (hasSummaryDependencies){
			//all dependent fields + all fields that depend on them
			for (int i=0; i< summaryDependentFields.size(); i++){
				int dependantFieldIndex = summaryDependentFields.get(i);
				for (int j=0; j<numFields; j++){
					if (doesFieldDependOn(j, dependantFieldIndex)){
						summaryDependentFields.add(j);
					}
				}
			}
			calculationOrderByReason_.put(RPTCalculationReason.SUMMARY_UPDATED, IteratorUtils.createIntIterator(summaryDependentFields.toArray()));
		}
		IntArrayList regularOrder = new IntArrayList();
		// REGULAR runs in ascending calculation order from calculationStartIndex_, skipping
		// anything in the summary set, because that set has its own order.
		for (int i=calculationStartIndex_; i< numFields; i++){
			if (!summaryDependentFields.contains(i)){
				regularOrder.add(i);
			}
		}
		calculationOrderByReason_.put(RPTCalculationReason.REGULAR,
				IteratorUtils.createIntIterator(regularOrder.toArray()));
		regularOrder.clear();
		//all fields that are calculated on new record, ommit SUMMARY_DEPENDANT fields
		for (int i=0; i< numFields; i++){
			if (getFieldAt(i).getCalculationMode() != -1){
				if (!summaryDependentFields.contains(i)){
					regularOrder.add(i);
				}
			}
		}
		calculationOrderByReason_.put(RPTCalculationReason.RECORD_CREATED,
				IteratorUtils.createIntIterator(regularOrder.toArray()));

	}

	protected boolean doesFieldDependOn(int dependant, int dependency) {
		// Each query gets a fresh visited set, so results from earlier queries do not affect it.
		return doesFieldDependOn(dependant, dependency, new BitSet(getFieldCount()));
	}

	/**
	 * Depth-first search over dependencies_. For example, with 7 reading [5] and 5 reading [3], a
	 * call with (7, 3) recurses into (5, 3), finds 3 among the dependencies of 5 and returns true.
	 */
	private boolean doesFieldDependOn(int dependant, int dependency, BitSet visited) {
		if (dependency == dependant){
			return false;//fields in the cycle do not depend on summary anyway
		}
		// getAndSet returns the previous bit, so a node reached a second time stops the search;
		// without this, cyclic dependencies would recurse forever.
		if (visited.getAndSet(dependant)){
			return false;
		}
		int []deps = dependencies_[dependant];
		if (deps == null){//dependencies not initialized yet: assume the field depends on it
			return true;
		}
		if (deps.length > 0){
			for (int j: deps){
				if (j == dependency || doesFieldDependOn(j, dependency, visited)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * In this class it reports every field as local, so every summary-dependent field is
	 * considered.
	 */
	public boolean isFieldLocalAt(int fieldIndex) {
		return true;
	}

	protected boolean shouldAccumulateTotalChanges() {
		return hasSummaryDependentFields();
	}

	public boolean hasSummaryDependentFields() {
		return hasSummaryDependencies;
	}

	/**
	 * Sets current fields changes stack, creating it on first use.
	 */
	public void setCurrentFieldChangesStack(int stackIndex) {
		// The index must be 0 or 1, because the array has two slots. A stack is created the first
		// time its index is used and kept afterwards.
		if (changesStacks[stackIndex] == null){
			this.currentChangesStack_ = createFieldChangesStack();
			changesStacks[stackIndex] = this.currentChangesStack_;
		} else {
			currentChangesStack_ = changesStacks[stackIndex];
		}
	}

	protected RPTFieldChangesStack createFieldChangesStack() {
		return new RPTFieldChangesStack(this);
	}

	public IRPTTableField getFieldAt(int fieldIndex) {
		return fields[fieldIndex];
	}

	public final int getFieldIndex(int fieldTag) {
		// Negative tags, tags beyond the table and unclaimed tags all give -1.
		return fieldTag>=0&& fieldTag < fieldIndexByTag.length ? fieldIndexByTag[fieldTag] : -1;
	}

	public boolean isFieldChangedAt(int fieldIndex){
		return currentChangesStack_.isFieldChangedAt(fieldIndex);
	}

	public final boolean isFieldWithTotalChangesChangedAt(int fieldIndex){
		return isFieldChangedAt(fieldIndex)|| (changedFieldsTotal_ != null && changedFieldsTotal_.get(fieldIndex));
	}

	public boolean isFieldDependsOnSourceRecordAt(int fieldIndex) {
		return sourceRecordDependencies[fieldIndex];
	}

	/**
	 * If total changes are accumulated registers changes in this stack to, otherwise just 
	 * registers it in {@linkplain #currentChangesStack_}.
	 */
	public void setFieldChangedAt(int fieldIndex) {
		// The total bit is touched only when the stack's setFieldChangedAt returns true. getAndSet
		// then stops a field that is already in the total from being counted twice.
		if (currentChangesStack_.setFieldChangedAt(fieldIndex) && changedFieldsTotal_ != null){
			if (!changedFieldsTotal_.getAndSet(fieldIndex)){
				totalChangedFieldCount++;
			}
		}
	}

	public void markAllFieldsNonChanged() {
		markAllFieldsNonChanged(false);
	}

	public void markAllFieldsNonChanged(boolean resetTotalChanges) {
		// Totals are cleared only on request. The no-argument form keeps them, so changes
		// accumulate across several passes of the current stack.
		if (resetTotalChanges&& changedFieldsTotal_ != null){
			changedFieldsTotal_.clear();
			totalChangedFieldCount = 0;
		}
		currentChangesStack_.markAllFieldsNonChanged();
	}

	public void markAllFieldsChanged() {
		currentChangesStack_.markAllFieldsChanged();
		if (changedFieldsTotal_ != null){
			// A bit is set for every field, and totalChangedFieldCount is updated to match, so
			// size() of the total-changes iterator agrees with the bits.
			changedFieldsTotal_.set(0, getFieldCount());
			totalChangedFieldCount = getFieldCount();
		}
	}

	public boolean shouldRecalculateFieldAt(int fieldIndex) {
		// A field that reads the source record is always recalculated, whatever the changes show.
		if (sourceRecordDependencies[fieldIndex]){
			return true;
		}
		int[] deps = dependencies_[fieldIndex];
		if (deps == null){//wait for them to initialize
			return true;
		}
		// Only direct dependencies are checked against the current stack. Indirect ones count
		// through their own change marks set during the pass.
		for (int i: deps){
			if (isFieldChangedAt(i)){
				return true;
			}
		}
		return false;
	}

	public boolean shouldRecalculateSummaryDependentFieldAt(int fieldIndex) {
		if (sourceRecordDependencies[fieldIndex]){
			return true;
		}
		int[] deps = dependencies_[fieldIndex];
		if (deps == null){//wait for them to initialize
			return true;
		}
		for (int i: deps){
			// The same check as shouldRecalculateFieldAt, except that a dependency also counts if
			// it changed in an earlier pass recorded in the total bitset.
			if (isFieldWithTotalChangesChangedAt(i)){
				return true;
			}
		}
		return false;
	}

	public final boolean wereFieldsChanged() {
		return currentChangesStack_.wereFieldsChanged();
	}

	protected int[] getFieldDependenciesAt(int fieldIndex) {
		return dependencies_[fieldIndex];
	}

	public IIntIterator getCalculationOrderIterator(RPTCalculationReason updateReason) {
		// SUMMARY_UPDATED has an entry only when hasSummaryDependentFields() is true. For other
		// reasons the lookup returns null and reset throws a NullPointerException.
		IIntResettableIterator iter = calculationOrderByReason_.get(updateReason);
		iter.reset();
		return iter;
	}

	protected void processField(RPTTableElementSpec spec, Object fieldIdentifier, IRPTTableField field, int fieldHashcode, int index) {
		fields[index] = field;
		// The tag is used directly as an index, so it must lie within the range sized in init.
		fieldIndexByTag[fieldHashcode] = index;
		dependencies_[index] = extractDependencies(spec, field);
		sourceRecordDependencies[index] = extractRecordDependency(spec, field);
	}

	protected int[] extractDependencies(RPTTableElementSpec spec,
			IRPTTableField field) {
		try{
			// A null id list gives null dependencies, which the checks above treat as dependent on
			// everything.
			return convertFieldIdsToIndices(field.getDependencies(spec));
		} catch (RuntimeException ex){
			// The message names the field, the spec's class and identity hash, and the metadata
			// identifier, so the failing table can be located.
			throw new IllegalStateException(
					"Could not init dependecies info for field \"" + field.getIdentifier()+"\" in "+spec.getClass().getName()+"@"+Integer.toHexString(System.identityHashCode(spec))
					+"(metadata = \""+spec.getTableMetaDataIdentifier()+"\")", ex);
		}
	}

	protected static boolean extractRecordDependency(RPTTableElementSpec spec,
			IRPTTableField field) {
		return field.getSourceRecordDependency(spec) != IRPTTableField.NO_SOURCE_FIELD_DEPENDENCY;
	}

	protected int[] convertFieldIdsToIndices(Object[] identifiers) {
		int[] res;
		if (identifiers != null){
			int numIds = identifiers.length;
			res = ArrayUtilityFunctions.intArray(numIds);
			for (int i=0; i< numIds; i++){
				// Any id that does not resolve throws rather than storing -1, so every stored
				// dependency is a valid index.
				res[i] = getFieldIndex(identifiers[i]);
				if (res[i] < 0){
					throw new IllegalStateException("Field \"" + identifiers[i] + "\" is missing from "+getClass().getName()+"@"+Integer.toHexString(System.identityHashCode(this)));
				}
			}
		} else res = null;
		return res;
	}

	protected void resetIndicesCachingFields() {
		for (IRPTTableField f: fields){
			if (f instanceof IRPTIndicesCachingField){
				((IRPTIndicesCachingField)f).reset();
			}
		}
	}

	public int getChangedNumericFieldCount() {
		return currentChangesStack_.getChangedNumericFieldCount();
	}

	public int getChangedStringFieldCount() {
		return currentChangesStack_.getChangedStringFieldCount();
	}

	public int getChangedFieldIndexInRecord(int changedFieldIndex) {
		return currentChangesStack_.getChangedFieldIndexInRecord(changedFieldIndex);
	}

	public RPTDefaultRecordUpdate createUpdate(Object recordIdentifier, IRPTTableRecord record) {
		// For example, with 2 numeric and 1 string change, the loop runs over changed positions 0
		// to 2. Each position is mapped to its record index and routed by isFieldNumericAt into
		// the matching pair of index and value arrays.
		int numericFieldCount = this.getChangedNumericFieldCount();
		int stringFieldCount = this.getChangedStringFieldCount();
		int changedFieldsTotal = stringFieldCount + numericFieldCount;
		int[] stringFieldIndices = ArrayUtilityFunctions.intArray(stringFieldCount);
		int[] numericFieldIndices = ArrayUtilityFunctions.intArray(numericFieldCount);
		double[] numericNewValues = ArrayUtilityFunctions.doubleArray(numericFieldCount);
		String[] stringNewValues = ArrayUtilityFunctions.stringArray(stringFieldCount);
		//split changed fields into numeric and string ones:
		int numericIndex = 0;
		int stringIndex = 0;
		for (int i = 0; i < changedFieldsTotal; i++) {
			int iv = getChangedFieldIndexInRecord(i);

			if (isFieldNumericAt(iv)) {
				numericFieldIndices[numericIndex] = iv;
				numericNewValues[numericIndex] = record.getNumericFieldValueAt(iv);
				numericIndex++;
			} else {
				stringFieldIndices[stringIndex] = iv;
				stringNewValues[stringIndex] = record.getStringFieldValueAt(iv);
				stringIndex++;
			}
		}
		return new RPTDefaultRecordUpdate(recordIdentifier,
				numericFieldIndices, stringFieldIndices, numericNewValues, stringNewValues, record, this);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		RPTTableData clone = (RPTTableData)super.clone();
		// Each stack is cloned, and the clone's current stack points to the copy in the same slot,
		// so changes made in the copy do not reach the original.
		clone.changesStacks = new RPTFieldChangesStack[2];
		for (int i=0; i< changesStacks.length; i++){
			clone.changesStacks[i] = changesStacks[i] != null ? changesStacks[i].clone() : null;
			if (currentChangesStack_ == changesStacks[i]){
				clone.currentChangesStack_ = clone.changesStacks[i];
			}
		}
		clone.changedFieldsTotal_ = changedFieldsTotal_ != null ? (BitSet)changedFieldsTotal_.clone() : null;
		// The inner iterator is bound to this instance's bitset and count, so it is cleared here
		// and recreated over the clone's state.
		clone.totalChangesIterator = null;
		clone.calculationOrderByReason_ = new EnumMap<RPTCalculationReason, IIntResettableIterator>(RPTCalculationReason.class);
		for (Map.Entry<RPTCalculationReason, IIntResettableIterator> e: calculationOrderByReason_.entrySet()){
			// The iterators are cloned because the map holds shared iterator objects that are
			// reset and advanced in place.
			clone.calculationOrderByReason_.put(e.getKey(), (IIntResettableIterator)e.getValue().clone());
		}
		clone.fields = new IRPTTableField[fields.length];
		for (int i=0; i< fields.length; i++){
			// Only data-sharing fields are cloned. All other field objects are shared between the
			// original and the clone.
			if (fields[i] instanceof IRPTDataSharingCalculatable){
				IRPTTableField item = (IRPTTableField)((IRPTDataSharingCalculatable) fields[i]).clone();
				clone.fields[i] = item;
			} else {
				clone.fields[i] = fields[i];
			}
		}
		return clone;
	}

	public final boolean shouldRecalculateFieldBecauseOfAnotherFieldChanged(int fieldToCheck, int changedField){
		int[] deps = getFieldDependenciesAt(fieldToCheck);
		// Unknown dependencies count as a match, just as in shouldRecalculateFieldAt.
		if (deps == null){//dependencies not initialized yet
			return true;
		}
		for (int i: deps){
			if (i == changedField){
				return true;
			}
		}
		return false;
	}

	public String changedFields(boolean showAll) {
		StringBuilder sb = new StringBuilder();
		if (showAll) {
			int l = getNumericFieldCount() + getStringFieldCount();
			for (int i=0; i<l; i++) {
				boolean changedTotal = changedFieldsTotal_ != null &&changedFieldsTotal_.get(i);
				// The markers are "!" for a field changed both now and in the total, "+" for the
				// total only, and "-" for the current stack only, followed by the field
				// identifier, so a result might read "!a|+b".
				if (currentChangesStack_.isFieldChangedAt(i) || changedTotal){
					if (i > 0){
						sb.append("|");
					}
					if (currentChangesStack_.isFieldChangedAt(i) && changedTotal){
						sb.append("!");
					} else if (changedTotal){
						sb.append("+");
					} else if (currentChangesStack_.isFieldChangedAt(i)){
						sb.append("-");
					}
					sb.append(getFieldIdentifierAt(i));
				}
			}
			sb.append("\n");
		}
		sb.append(currentChangesStack_.toString());
		return sb.toString();
	}

	public IIntSizedIterator getChangedFieldsIterator() {
		// Returns the stack itself as the iterator, reset, so callers share its position.
		currentChangesStack_.reset();
		return currentChangesStack_;
	}

	public IIntSizedIterator getTotalChangesIterator() {
		if (totalChangesIterator == null){
			totalChangesIterator = new BitSetSizedIterator(changedFieldsTotal_);
		}
		totalChangesIterator.reset();
		return totalChangesIterator;
	}

	private class BitSetSizedIterator extends BitSetIntIterator implements IIntResettableSizedIterator{

		public BitSetSizedIterator(BitSet bitSet_) {
			super(bitSet_);
		}

		@Override
		public int size() {
			// Reports the maintained counter instead of counting bits, which is why every change
			// to the bitset must keep totalChangedFieldCount in step.
			return totalChangedFieldCount;
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException{
		ois.defaultReadObject();
		// Every transient field is left at its default by deserialization. The tag lookup is set
		// to an empty array, so getFieldIndex returns -1 for every tag.
		this.fieldIndexByTag = EmptyArrays.INT_ARRAY;
	}

}
