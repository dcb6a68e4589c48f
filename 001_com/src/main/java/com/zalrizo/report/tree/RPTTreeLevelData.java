package com.zalrizo.report.tree;

import com.zalrizo.report.fields.IRPTIndicesCachingField;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTDefaultRecordUpdate;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.tree.fields.RPTTreeFieldBase;
import com.zalrizo.util.ArrayUtilityFunctions;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.IItemFilter;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.iterator.IIntResettableSizedIterator;
import com.zalrizo.util.iterator.IIntSizedIterator;
import com.zalrizo.util.iterator.IResettableAbstractIterator;
import com.zalrizo.util.iterator.IteratorUtils;
import com.zalrizo.util.map.ObjectToIntHashMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Holds information about a tree level.
 */
@SuppressWarnings({"ArrayEquals"})
public class RPTTreeLevelData extends RPTRecordContext implements IRPTNodeContext {

    private static final long serialVersionUID = 1L;

    protected static final IIntResettableSizedIterator EMPTY_CALCULATION_ITERATOR = IteratorUtils.EMPTY_INT_ITERATOR;

    /** Level this data corresponds to */
    protected Object levelIdentifier_;

    /** Type of the data that can be used in this level of a tree (grouping).* */
    protected int levelGrouperType_;

    // Maps a field tag to its position in fields_; -1 marks tags that are not present at this
    // level.
    private transient int[] fieldIndexByTag;

    /** Array used to reference recalculation function of the field from field index */
    protected transient IRPTTreeField[] fields_;

    /** Indices of same level value fields, which are dependencies for corresponding value field */
    private transient int[][] sameLevelDependencyIndices;

    /** Indices of lower level value fields, which are dependencies for corresponding value field */
    private transient int[][] lowerLevelDependencyIndices;

    /** Indices of upper level value fields, change of which causes corresponding value field to be recalculated  */
    private transient int[][] upperLevelDependencyIndices;

    /** Array which preserves field changed status. Reset after each except that at events generation */
    private transient boolean[] fieldChanged;

    /** Array which preserves field changed status. Reset only on event generation */
    private transient boolean[] fieldChangedSinceReset;

    /** Preserves OR metastate of <em>fieldChanged</em> array */
    private transient boolean anyFieldChanged;

    /** Flag which indicates that value container can share orderValues with another value container from the same purpose*/
    private transient boolean shareFieldValuesFlag;

    /** Order regular calculation iterator */
    private transient IIntResettableSizedIterator regularCalculationOrderIterator;

    /** Order top-down calculation iterator */
    private transient IIntResettableSizedIterator topDownCalculationOrderIterator;

    // Built lazily on first request and cached after that; never rebuilt.
    private transient IIntResettableSizedIterator nodeUpdateCalculationOrderIterator;

    /** Contains field indices of changed fields in the associated value container, in the order they were changed */
    private transient int[] changedFieldIndicesInRecord;

    /** Numbers of changed numeric and string fields */
    protected transient int changedNumericFieldCount_;
    protected transient int changedStringFieldCount_;

    /** Node corresponding to this level data -- new values of which are to be calculated */
    protected transient RPTNode calculatedNode_;

    /** This map contains references from a field of a record on this level to the node field which depends on this record field */
    protected transient ObjectToIntHashMap recordFieldNameToNodeFieldIndexMap_ = new ObjectToIntHashMap(3);

    /** Field - container holding new calculated value, it allows to check if new value diff from existing */
    protected transient RecordFieldUpdate recordFieldUpdateValueContainer_ = new RecordFieldUpdate();

    /** Lower level data to evaluate lower level dependencies for value fields */
    protected transient RPTTreeLevelData lowerLevelData_;

    /** Reference to the upper level data for upper level dependencies*/
    protected transient RPTTreeLevelData upperLevelData_;

    // Null until the first lifecycle-aware field is found, so levels without such fields pay
    // nothing on node removal.
    @Nullable
    private transient IntArrayList lifecycleAwareFieldIndices;


    protected RPTTreeLevelData(final Object levelIdentifier) {
        levelIdentifier_ = levelIdentifier;
    }

    public RPTTreeLevelData(final RPTTreeElementSpec spec, final int levelIndex,
                            final RPTTreeLevelData lowerLevelData) {
        initialize(spec, levelIndex, lowerLevelData);
    }

    /**
     * Each argument is not null
     * @param spec element spec which declares fields
     * @param levelIndex index of a level for this value container
     * @param lowerLevelData value container for lower level
     */
    protected void initialize(final RPTTreeElementSpec spec, final int levelIndex,
                              final RPTTreeLevelData lowerLevelData) {
        levelIdentifier_ = spec.getGroupingConditionIdentifierAt(levelIndex);
        levelGrouperType_ = spec.getTreeMetaData().getGroupersMetaData().
                getGrouperMetaData(levelIdentifier_).getType();
        final IFieldsMetaData fieldsMetaData = spec.getFieldsMetaData(levelIdentifier_);

        final int maxTagValue = UtilityFunctions.getMaxTagValue(fieldsMetaData);
        // Sized as the largest tag plus one so any valid tag can index it directly, e.g. a largest
        // tag of 7 gives 8 slots.
        fieldIndexByTag = new int[maxTagValue + 1];
        Arrays.fill(fieldIndexByTag, -1);

        final Object[] fieldIds = buildFieldOrder(spec, levelIndex);
        final int fieldCount = fieldIds.length;
        fields_ = new IRPTTreeField[fieldCount];
        sameLevelDependencyIndices = new int[fieldCount][];
        lowerLevelDependencyIndices = new int[fieldCount][];
        fieldChanged = new boolean[fieldCount];
        fieldChangedSinceReset = new boolean[fieldCount];
        anyFieldChanged = false;
        changedFieldIndicesInRecord = new int[fieldCount];
        changedNumericFieldCount_ = 0;
        changedStringFieldCount_ = 0;

        final int[] variantTypes = new int[fieldCount];

        // step 1: collect field types
        for (int i = 0; i < variantTypes.length; i++) {
            // The types must be known before the record context is initialized, because the
            // context is set up from ids and types together.
            variantTypes[i] = spec.getFieldFactory().getFieldInternal(fieldIds[i], levelIdentifier_).getType();
        }

        // step 2: initialize the record context with field ids and types
        super.initialize(fieldIds, variantTypes);

        for (int i = 0; i < fieldCount; i++) {
            final Object tag = fieldIds[i];
            final int value = fieldsMetaData.getFieldTagById(tag);

            // step 3 get recalculation function by tag from spec
            final IRPTTreeField field = spec.getFieldFactory().getField(tag, levelIdentifier_);

            // step 4: immediately initialize dependent on other fields
            if (field instanceof RPTTreeFieldBase) {
                ((RPTTreeFieldBase) field).initializeDependentFieldTags(fieldsMetaData);
            }

            // This check runs after the RPTTreeFieldBase cast, which is skipped for null, so an
            // unregistered field still reaches this exception.
            if (field == null) {
                throw new IllegalArgumentException("Field with identifier " + tag + " is not registered");
            }

            processField(spec, levelIndex, lowerLevelData, tag, field, value, i);
        }

        shareFieldValuesFlag = spec.getLevelSpecAt(levelIndex).isShareFieldValues();
        // Must run after buildFieldOrder, which may set the top-down iterator that this range
        // leaves out.
        regularCalculationOrderIterator = createCalculationOrder();

        // Upper-level dependencies of the lower level can only be resolved once this level's field
        // indices exist.
        if (lowerLevelData != null) {
            lowerLevelData.initializeUpperLevelDependencies(spec, this);
        }
        setLowerLevelData(lowerLevelData);
    }

    /**
     * Creates Iterator order for regular calculation.
     * @return an iterator over the indices of fields calculated in the regular order
     */
    protected IIntResettableSizedIterator createCalculationOrder() {
        // Regular order covers the fields before the top-down block at the end. For example, 10
        // fields with 3 top-down give indices 0 to 6.
        return getFieldCount() > 0 ?
               (topDownCalculationOrderIterator != null ?
                IteratorUtils.createIntIterator(0, getFieldCount() - topDownCalculationOrderIterator.size() - 1) :
                IteratorUtils.createIntIterator(0, getFieldCount() - 1)) :
               EMPTY_CALCULATION_ITERATOR;
    }

    /**
     * Create list of field IDs according to field order (if set).
     * Derived class might return different order
     * @param spec element spec for a tree
     * @param levelIndex index of the level, for which a value container is created
     * @return list of field id for level at levelIndex
     */
    protected Object[] buildFieldOrder(final RPTTreeElementSpec spec, final int levelIndex) {
        final Object[] result = spec.getLevelSpecAt(levelIndex).getCalculationFieldOrder(spec);
        if (result.length > 0) {
            ArrayList order = new ArrayList();
            UtilityFunctions.addAll(order, result);
            processFieldOrder(order, spec);
            return order.toArray();
        }
        return result;
    }

    /**
     * Put fields, which depend on upper levels (top-down fields) in the end of list
     * @param order list of field
     * @param spec element spec a container is created for
     */
    protected void processFieldOrder(final List order, final RPTTreeElementSpec spec) {
        // put fields, which depend on upper levels in the end
        final IItemFilter topDownFilter = new IItemFilter() {
            public boolean accept(final Object field) {
                if (!(field instanceof IRPTTreeField)) {
                    return false;
                }
                final Object[] upperLevelDependencies =
                        ((IRPTTreeField) field).getUpperLevelDependencies(spec, levelIdentifier_);
                // A null result means "depends on any upper field" and so counts as top-down, the
                // same as a non-empty list.
                return upperLevelDependencies == null || upperLevelDependencies.length > 0;
            }
        };

        List fieldsToBeCalculatedInBottomUpApproach = new ArrayList();
        final Iterator orderIterator = order.iterator();
        while (orderIterator.hasNext()) {
            final Object fieldId = orderIterator.next();
            // Once any top-down field has been found, later fields are also checked through their
            // same-level dependencies. A field that is not top-down itself is therefore kept
            // before the block only if nothing it uses moves down.
            final boolean isTopDown = checkDependency(fieldId, topDownFilter, spec,
                                                      !fieldsToBeCalculatedInBottomUpApproach.isEmpty());
            if (isTopDown) {
                fieldsToBeCalculatedInBottomUpApproach.add(fieldId);
            }
        }

        if (!fieldsToBeCalculatedInBottomUpApproach.isEmpty()) {
            // Moving the top-down fields to the end keeps their relative order; the iterator below
            // covers exactly that tail.
            order.removeAll(fieldsToBeCalculatedInBottomUpApproach);
            order.addAll(fieldsToBeCalculatedInBottomUpApproach);
            topDownCalculationOrderIterator = IteratorUtils.createIntIterator(order.size() - fieldsToBeCalculatedInBottomUpApproach.size(),
                                                                              order.size() - 1);

        }

    }

    /**
     * Checks if a field depends on upper levels, directly or through its same level dependencies
     * @param fieldId an id of a field to be checked
     * @param topDownFilter filter selecting upper level 'depending' fields
     * @param spec element spec a container is created for
     * @param topDownChecked true if a dependent field from this level is already in the top-down list
     * @return true if the field should be calculated top-down, false otherwise
     */
    protected boolean checkDependency(final Object fieldId, final IItemFilter topDownFilter,
                                      final RPTTreeElementSpec spec, final boolean topDownChecked) {
        boolean top_down = false;
        final IRPTTreeField field = spec.getFieldFactory().getFieldInternal(fieldId, levelIdentifier_);
        if (topDownFilter.accept(field)) {
            top_down = true;
        } else if (topDownChecked) {
            final Object[] sameLevelDeps = field.getSameLevelDependencies(spec, levelIdentifier_);
            if (sameLevelDeps == null) {
                // Unknown (null) same-level dependencies are treated as top-down, so the field can
                // depend on anything in the block.
                top_down = true;
            }
            if (sameLevelDeps != null) {
                for (int depCount = 0; depCount < sameLevelDeps.length; depCount++) {
                    final Object headerId = sameLevelDeps[depCount];
                    // Recursive check with no guard against repeats, so a cycle among same-level
                    // dependencies would not terminate.
                    if (checkDependency(headerId, topDownFilter, spec, topDownChecked)) {
                        return true; // if the particular dependency is top down then whole field also should be in top down section
                    }
                }
            }
        }
        return top_down;
    }

    /**
     * Sets a value container of the lower level
     * @param lowerLevelData value container of the lower level
     */
    protected void setLowerLevelData(final RPTTreeLevelData lowerLevelData) {
        lowerLevelData_ = lowerLevelData;
        if (lowerLevelData != null) {
            // Back-link used by the upper-level recalculation checks of the lower level.
            lowerLevelData.upperLevelData_ = this;
        }
    }

    /**
     * Each argument is not null (except lowerLevelData, which can be null for root level)
     * @param spec element spec contains fields for a tree
     * @param levelIndex level index for which a value container is created
     * @param lowerLevelData value container for lower level
     * @param fieldId field identifier
     * @param field field implementation
     * @param fieldTag field tag
     * @param index field index in the array 'fields_'
     */
    protected void processField(final RPTTreeElementSpec spec, final int levelIndex,
                                final RPTTreeLevelData lowerLevelData, final Object fieldId,
                                final IRPTTreeField field, final int fieldTag, final int index) {

        // The returned level spec is not used here.
        spec.getLevelSpecAt(levelIndex);
        fields_[index] = field;

        // A tag outside the range from 0 to the largest tag would throw
        // ArrayIndexOutOfBoundsException here.
        fieldIndexByTag[fieldTag] = index;
        fieldChanged[index] = false;
        fieldChangedSinceReset[index] = false;

        // calculate dependencies map
        // add 1: same level deps
        sameLevelDependencyIndices[index] = extractSameLevelDependencies(spec, field);

        // add 2: lower level deps
        lowerLevelDependencyIndices[index] = extractLowerLevelDependencies(spec, field, lowerLevelData);

        // add 2.5 : record field deps
        if (field instanceof IRPTTreeRecordValueField) {
            final Object recFieldDep = ((IRPTTreeRecordValueField) field).getSourceRecordDependency(spec, getLevelIdentifier());
            if (recFieldDep != null) {
                // When several fields depend on the same record field, the last one processed
                // wins.
                recordFieldNameToNodeFieldIndexMap_.put(recFieldDep, index);
            }
        }

        if (field instanceof IRPTNodeLifecycleAwareTreeField) {
            if (lifecycleAwareFieldIndices == null) {
                lifecycleAwareFieldIndices = new IntArrayList();
            }
            lifecycleAwareFieldIndices.add(index);
        }
    }

    /**
     * Get a field index in this level value container for a record field
     * @param recordFieldIdentifier record field name
     * @return index of the node field which depends on the record field
     */
    public int getDependentNodeFieldIndexForRecordField(Object recordFieldIdentifier) {
        return recordFieldNameToNodeFieldIndexMap_.get(recordFieldIdentifier);
    }

    /**
     * Report that a node is removed
     *
     * @param node the node being removed
     */
    void onNodeRemoved(RPTNode node) {
        if (lifecycleAwareFieldIndices != null) {
            for (int i = 0; i < lifecycleAwareFieldIndices.size(); i++) {
                ((IRPTNodeLifecycleAwareTreeField) getFieldAt(lifecycleAwareFieldIndices.get(i))).onNodeRemoved(node);
            }
        }
    }

    /**
     * Initializes indices of upper level fields on which the fields of this level depend
     * @param spec element spec which declares fields
     * @param upperLevelDataType value container for the upper level
     */
    protected void initializeUpperLevelDependencies(final RPTTreeElementSpec spec,
                                                    final RPTTreeLevelData upperLevelDataType) {
        final int fieldCount = getFieldCount();
        upperLevelDependencyIndices = new int[fieldCount][];

        for (int i = 0; i < fieldCount; i++) {
            final IRPTTreeField field = getFieldAt(i);
            upperLevelDependencyIndices[i] = extractUpperLevelDependencies(spec, field, upperLevelDataType);
        }
    }

    /**
     * Return indices of dependent fields on the upper levels' fields
     * @param spec Spec which contains field declaration
     * @param field field to be calculated
     * @param upperLevelData Value Containers for upper levels
     * @return collection of corresponding upper level field indices
     */
    protected int[] extractUpperLevelDependencies(final RPTTreeElementSpec spec, final IRPTTreeField field,
                                                  final RPTTreeLevelData upperLevelData) {
        // A null list stays null and means "depends on every field" in the recalculation checks.
        return upperLevelData.convertFieldIdsToIndices(field.getUpperLevelDependencies(spec, getLevelIdentifier()));
    }

    /**
     * Return indices of fields on the same level on which the given field depends
     * @param spec Spec which contains field declaration
     * @param field field to be calculated
     * @return corresponding same level field indices
     */
    protected int[] extractSameLevelDependencies(final RPTTreeElementSpec spec, final IRPTTreeField field) {
        return convertFieldIdsToIndices(field.getSameLevelDependencies(spec, getLevelIdentifier()));
    }

    /**
     * Return indices of dependent fields on the lower levels
     * @param spec spec most probably field is taken from.
     * @param field interesting field
     * @param lowerLevelValueContainer lower level value container to be the source of fields
     * @return array of lower level dependency indices or empty array if there is no lower level
     */
    protected int[] extractLowerLevelDependencies(final RPTTreeElementSpec spec, final IRPTTreeField field,
                                                  final RPTTreeLevelData lowerLevelValueContainer) {
        // With no lower level there are no lower-level dependencies, so an empty array is used. An
        // empty array means "never recalculate because of the lower level", unlike null.
        return lowerLevelValueContainer != null ? lowerLevelValueContainer.convertFieldIdsToIndices(
                field.getLowerLevelDependencies(spec, getLevelIdentifier())) : EmptyArrays.INT_ARRAY;
    }

    /**
     * Converts dependencies list to integer array
     * @param dependencies field identifiers
     * @return array of indices
     */
    protected int[] convertFieldIdsToIndices(final Object[] dependencies) {
        // Null is kept as null because callers read it as "depends on all fields". Ids that are
        // unknown at the target level become -1.
        if (dependencies != null) {
            final int dependencyCount = dependencies.length;
            int[] dependencyIndices = ArrayUtilityFunctions.intArray(dependencyCount);
            for (int j = 0; j < dependencyCount; j++) {
                dependencyIndices[j] = getFieldIndex(dependencies[j]);
            }
            return dependencyIndices;
        }
        return null;
    }

    /**
     * @return map with a field identifier mapped to an integer representing its index.
     */
    protected final ObjectToIntHashMap getFieldIdToPositionMap() {
        return fieldIdToIndex_;
    }

    public Object getLevelIdentifier() {
        return levelIdentifier_;
    }

    public int getLevelGrouperType() {
        return levelGrouperType_;
    }

    public IRPTTreeField getFieldAt(final int index) {
        return fields_[index];
    }

    public final int getFieldIndex(final int id) {
        // Tags that are negative or beyond the table give -1 instead of throwing.
        return (id < 0 || id >= fieldIndexByTag.length) ? -1 : fieldIndexByTag[id];
    }

    public final boolean isFieldChanged(final int id) {
        final int fid = getFieldIndex(id);
        return fid >= 0 ? isFieldChangedAt(fid) : false;
    }

    public final boolean isFieldChangedAt(final int index) {
        return fieldChanged[index];
    }

    public final boolean isFieldChangedAt(final int index, boolean includeSinceReset) {
        return fieldChanged[index] || (includeSinceReset && fieldChangedSinceReset[index]);
    }

    public final void setFieldChanged(final int id) {
        final int index = getFieldIndex(id);
        if (index >= 0) {
            setFieldChangedAt(index);
        }
    }

    public void setFieldChangedAt(final int index) {
        // Each field is recorded only once per reset, so changedFieldIndicesInRecord cannot
        // overflow; its length equals the field count.
        if (!fieldChanged[index]) { // set flag up
            fieldChanged[index] = true;
            if (fieldChangedSinceReset != null) {
                fieldChangedSinceReset[index] = true;
            }

            final int changedFieldIndices = changedNumericFieldCount_ + changedStringFieldCount_;
            // The next free slot is the sum of the two counters, so the slots keep the order in
            // which fields were changed.
            changedFieldIndicesInRecord[changedFieldIndices] = index;
            if (isFieldNumericAt(index)) {
                changedNumericFieldCount_++;
            } else {
                changedStringFieldCount_++;
            }
            anyFieldChanged = true;
        }
    }

    public final boolean wereFieldsChanged() {
        return anyFieldChanged;
    }


    /**
     * Set fields to unchanged state
     */
    public void markAllFieldsNonChanged() {
        markAllFieldsNonChanged(true);
    }

    // Passing false keeps the since-reset flags so they outlive intermediate resets; only event
    // generation should pass true.
    public void markAllFieldsNonChanged(boolean resetSinceReset) {
        // fieldChangedSinceReset is still null after deserialization, as in setFieldChangedAt.
        if (resetSinceReset && fieldChangedSinceReset != null) {
            Arrays.fill(fieldChangedSinceReset, false);
        }
        // Skipped when nothing changed, since the flags and counters are already clear.
        if (anyFieldChanged) {
            Arrays.fill(fieldChanged, false);
            changedNumericFieldCount_ = 0;
            changedStringFieldCount_ = 0;
            anyFieldChanged = false;
        }
    }

    /**
     * Set all fields to changed state
     */
    protected void markAllFieldsChanged() {
        // changedFieldIndicesInRecord is refilled in field order, so createUpdate reads every
        // field.
        for (int i = 0; i < changedFieldIndicesInRecord.length; i++) {
            changedFieldIndicesInRecord[i] = i;
        }
        Arrays.fill(fieldChanged, true);
        Arrays.fill(fieldChangedSinceReset, true);
        changedNumericFieldCount_ = getNumericFieldCount();
        changedStringFieldCount_ = getStringFieldCount();
        anyFieldChanged = true;
    }

    public final boolean shouldRecalculateField(final int id) {
        final int index = getFieldIndex(id);
        return index >= 0 ? shouldRecalculateFieldAt(index) : false;
    }

    public final boolean shouldRecalculateFieldBecauseOfUpperLevelChanged(final int index, boolean includeSinceReset) {
        if (upperLevelData_ != null) {
            final int[] uld = upperLevelDependencyIndices[index];
            // Null dependencies mean any upper-level change forces recalculation.
            if (uld == null) {
                return true;
            } else {
                // check all dependent field indices
                final int count = uld.length;
                for (int i = 0; i < count; i++) {
                    if (upperLevelData_.isFieldChangedAt(uld[i], includeSinceReset)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final boolean shouldRecalculateFieldBecauseOfLowerLevelChanged(final int index, boolean includeSinceReset) {
        if (lowerLevelData_ != null) {
            final int[] lld = lowerLevelDependencyIndices[index];
            // Null means any lower-level change forces recalculation; an empty array means it
            // never does.
            if (lld == null) {
                return true;
            } else {
                // check all dependent field indices
                final int count = lld.length;
                for (int i = 0; i < count; i++) {
                    if (lowerLevelData_.isFieldChangedAt(lld[i], includeSinceReset)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final boolean shouldRecalculateFieldBecauseOfThisLevelChanged(final int index, boolean includeSinceReset) {
        final int[] dependencies = getSameLevelDependenciesForFieldAt(index);
        if (dependencies == null) {
            return true;
        } else {
            // check all dependent field indices
            int count = dependencies.length;
            for (int i = 0; i < count; i++) {
                if (isFieldChangedAt(dependencies[i], includeSinceReset)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean shouldRecalculateFieldBecauseOfAnotherFieldChanged(final int fieldIndex,
                                                                            final int thisFieldIndex) {
        final int[] dependencies = getSameLevelDependenciesForFieldAt(fieldIndex);
        if (dependencies == null) {
            return true;
        } else {
            // check all dependent field indices
            int count = dependencies.length;
            for (int i = 0; i < count; i++) {
                if (dependencies[i] == thisFieldIndex) {
                    return true;
                }
            }

        }
        return false;
    }


    // Upper-level changes are left out here; they are checked separately for the top-down fields.
    public boolean shouldRecalculateFieldAt(int index) {
        return shouldRecalculateFieldBecauseOfLowerLevelChanged(index, false) ||
               shouldRecalculateFieldBecauseOfThisLevelChanged(index, false);
    }

    public boolean shouldCalculateUpperDependentFields() {
        // Only the top-down fields can depend on the upper level. Since-reset flags are included
        // so changes that happened before an intermediate reset still count.
        if(hasUpperFieldsDependencies()) {
            IIntIterator it = getTopDownCalculationOrderIterator();
            while(it.hasNext()) {
                if(shouldRecalculateFieldBecauseOfUpperLevelChanged(it.next(), true)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Set a node corresponding to this level which is a source for event
     * @param node a tree node
     */
    public void setCalculatedNode(RPTNode node) {
        calculatedNode_ = node;
    }

    protected RPTNode getCalculatedNode() {
        return calculatedNode_;
    }

    protected void resetIndicesCachingFields() {
        for (int i = 0, count = fields_.length; i < count; i++) {
            if (fields_[i] instanceof IRPTIndicesCachingField) {
                ((IRPTIndicesCachingField) fields_[i]).reset();
            }
        }
    }

    public int getChangedNumericFieldCount() {
        return changedNumericFieldCount_;
    }

    public int getChangedStringFieldCount() {
        return changedStringFieldCount_;
    }

    public int getChangedFieldIndexInRecord(int orderIndex) {
        return changedFieldIndicesInRecord[orderIndex];
    }

    public boolean isShareFieldValues() {
        return shareFieldValuesFlag;
    }

    public boolean hasUpperFieldsDependencies() {
        return topDownCalculationOrderIterator != null;
    }

    public IIntSizedIterator getRegularCalculationOrderIterator() {
        return resetAndGetCalculationOrderIterator(regularCalculationOrderIterator);
    }

    public IIntSizedIterator getTopDownCalculationOrderIterator() {
        return resetAndGetCalculationOrderIterator(topDownCalculationOrderIterator);
    }

    public IIntSizedIterator getNodeUpdateCalculationOrderIterator() {
        if (nodeUpdateCalculationOrderIterator == null) {
            IntArrayList nodeFieldIndices = new IntArrayList();
            for (int i = 0; i < sameLevelDependencyIndices.length; i++) {
                // A field is added once per kind of dependency, so a field with both same-level
                // and lower-level dependencies appears twice.
                if (sameLevelDependencyIndices[i] == null || sameLevelDependencyIndices[i].length != 0) {
                    nodeFieldIndices.add(i); // all node dependent fields
                }
                if (lowerLevelData_ != null &&
                    (lowerLevelDependencyIndices[i] == null || lowerLevelDependencyIndices[i].length != 0)) {
                    nodeFieldIndices.add(i); // all lower level dependent fields
                }
            }
            nodeUpdateCalculationOrderIterator = IteratorUtils.createIntIterator(nodeFieldIndices.toArray());
        }
        return resetAndGetCalculationOrderIterator(nodeUpdateCalculationOrderIterator);
    }

    // Shared cached iterators are reset on every request, so only one traversal of a given
    // iterator may be active at a time.
    protected static <I extends IResettableAbstractIterator> I resetAndGetCalculationOrderIterator(I iter) {
        if (iter != null) {
            iter.reset();
        }
        return iter;
    }

    protected Set getRecordFieldDependencies() {
        return recordFieldNameToNodeFieldIndexMap_.keySet();
    }

    protected final int[] getSameLevelDependenciesForFieldAt(final int index) {
        return sameLevelDependencyIndices[index];
    }

    protected final int[] getLowerLevelDependenciesForFieldAt(final int index) {
        return lowerLevelDependencyIndices[index];
    }

    /** Class to inform a node about possibly new value (container here serves as an update to value) without updating data  */
    protected static class RecordFieldUpdate {
        private double numericValue;
        private String stringValue;
        private boolean valueSet;

        public RecordFieldUpdate() {
            valueSet = false;
        }

        public void setNumericValue(double newValue) {
            valueSet = true;
            numericValue = newValue;
        }
        public void setStringValue(String newValue) {
            valueSet = true;
            stringValue = newValue;
        }

        public String getStringValue() {
            return stringValue;
        }
        public double getNumericValue() {
            return numericValue;
        }

        public boolean isSet() { return valueSet; }
        public void clear() { valueSet = false; }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int size = getNumericFieldCount() + getStringFieldCount();
        fieldChanged = new boolean[size];
        changedFieldIndicesInRecord = new int[size];
        // Transient change tracking is rebuilt with every field marked changed, so the first
        // events after deserialization carry all values. This reads fieldChangedSinceReset, which
        // is still null after deserialization, which is why setFieldChangedAt checks it for null.
        for (int i = 0; i < size; i++) {
            setFieldChangedAt(i);
        }
    }

    public int hashCode() {
        return super.hashCode() ^ levelIdentifier_.hashCode();
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RPTTreeLevelData)) {
            return false;
        }
        return super.equals(obj) && levelIdentifier_.equals(((RPTTreeLevelData) obj).levelIdentifier_);
    }

    protected String paramString() {
        return "Level: " + levelIdentifier_ + "; " + Arrays.toString(indexToArrays_);
    }

    public RPTDefaultRecordUpdate createUpdate(Long recordId, RPTNode calculatedNode_, IRPTRecord rec) {
        // Fields are split into numeric and string arrays, in the order they were changed. For
        // example, a change order of 4, 1, 2, where only 1 is a string, gives numeric positions
        // {4, 2} and string positions {1}.
        int changedNumericFieldCount = changedNumericFieldCount_;
        int changedStringFieldCount = changedStringFieldCount_;
        int changedFldCount = changedStringFieldCount + changedNumericFieldCount;
        int[] stringFieldPositions = ArrayUtilityFunctions.intArray(changedStringFieldCount);
        int[] numericFieldPositions = ArrayUtilityFunctions.intArray(changedNumericFieldCount);
        double[] numericValues = ArrayUtilityFunctions.doubleArray(changedNumericFieldCount);
        String[] stringValues = ArrayUtilityFunctions.stringArray(changedStringFieldCount);
        int numericValueIndex = 0;
        int stringValueIndex = 0;
        for (int changedFieldIndex = 0; changedFieldIndex < changedFldCount; changedFieldIndex++) {
            final int positionIndex = getChangedFieldIndexInRecord(changedFieldIndex); // note : it might be not simple return of changedFieldIndex !!!!
            if (isFieldNumericAt(positionIndex)) {
                numericFieldPositions[numericValueIndex] = positionIndex;
                numericValues[numericValueIndex] = rec.getNumericFieldValueAt(positionIndex);
                numericValueIndex++;
            } else {
                stringFieldPositions[stringValueIndex] = positionIndex;
                stringValues[stringValueIndex] = rec.getStringFieldValueAt(positionIndex);
                stringValueIndex++;
            }
        }
        return new RPTDefaultRecordUpdate(recordId, numericFieldPositions, stringFieldPositions, numericValues,
                                          stringValues, calculatedNode_, rec.getRecordContext());

    }

    /**
     * Marks the field at the given index as changed if requested.
     * @param fieldIndex index of the field that should be marked
     * @param changed changed state of the field to set
     */
    void markFieldValueContainerAsChanged(int fieldIndex, boolean changed) {
        // A false value never clears an existing changed flag.
        if (changed) {
            setFieldChangedAt(fieldIndex);
        }
    }

    String changedFields() {
        StringBuilder builder = new StringBuilder();
        int count = getFieldCount();
        for (int i = 0; i < count; i++) {
            // Fields changed only since the last full reset are marked with "+".
            if (fieldChanged[i] || fieldChangedSinceReset[i]) {
                if(i>0) builder.append("|");
                if (fieldChangedSinceReset[i]) {
                    builder.append("+");
                }
                builder.append(getFieldIdentifierAt(i));
            }
        }
        return builder.toString();
    }
}
