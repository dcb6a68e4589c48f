package com.zalrizo.report.tree;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.record.RPTRecordDefaultMethodUtil;
import com.zalrizo.report.record.RPTRecordExternalizationHelper;
import com.zalrizo.report.targeting.RPTTargetingRecordEvent;
import com.zalrizo.report.targeting.RPTTargetingRecordSubscriptions;
import com.zalrizo.report.tree.targetedtree.RPTTargetedNode;
import com.zalrizo.report.tree.targetedtree.RPTTargetedTreeElement;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.ArrayUtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * Lightweight implementation of {@link RPTNode} that keeps values of fields
 * shared among all nodes of its level in a shared container and stores only
 * values of its private fields itself.
 */
public class RPTLightNode extends RPTTargetedNode {
    /**
     * Fixed stream identifier for serialized nodes; changing it makes previously written node data
     * unreadable.
     */
    private static final long serialVersionUID = -3155534022944806127L;
    
    /**
     * Set by markAsStale while a grouping attribute change is in progress; cleared by revertData
     * or when a record is assigned for calculation.
     */
    private boolean stale;
    /**
     * True from construction until the first calculateFieldValues call completes, so shared fields
     * set in between are always reported as changed.
     */
    private boolean calculating;
    
    /**
     * Creates new lightweight node with given level data, identifier and grouping
     * value.
     * 
     * @param levelData {@link RPTMultiTreeLevelData level data} to be used for
     *      this node
     * @param id unique identifier for this node
     * @param value group value on which this node is based
     */
    public RPTLightNode(RPTMultiTreeLevelData levelData, long id, Object value) {
        this(
            levelData,
            new SharedFieldValueContainer(levelData.getSharedDataContext(), value),
            value,
            id
        );
    }

    /**
     * Creates new lightweight node with given level data, identifier and parent
     * node. New node will use grouping value and shared field value storage from
     * given node.
     * 
     * @param levelData {@link RPTMultiTreeLevelData level data} to be used for
     *      this node
     * @param parent node from which to take grouping value and shared field data
     * @param id unique identifier for this node
     */
    public RPTLightNode(RPTMultiTreeLevelData levelData, RPTLightNode parent, long id) {
        this(
            levelData,
            parent.getSharedValueContainer(),
            parent.getGroupValue(),
            id
        );
    }
    
    /**
     * Creates new lightweight node with given level data, identifier, field value
     * storage for shared values and grouping value. 
     * 
     * @param levelData {@link RPTMultiTreeLevelData level data} to be used for
     *      this node
     * @param values storage for values of fields that are shared among nodes
     *      of the level
     * @param value group value on which this node is based
     * @param id unique identifier for this node
     */
    private RPTLightNode(
        RPTMultiTreeLevelData levelData,
        IRPTFieldValueContainer values,
        Object value,
        long id
    ) {
        // The level supplies the identifier, field layout and subscription slot count below, so
        // nothing can be set up without it.
        if (levelData == null) {
            throw new IllegalArgumentException("level data cannot be null");
        }
        // A null group value would leave the node without a key in its level, so it is refused up
        // front with the level identifier in the message.
        if (value == null) {
            throw new IllegalArgumentException("group value for grouper " + levelData.getLevelIdentifier() +
                " cannot be null");
        }
        
        grouperIdentifier_ = levelData.getLevelIdentifier();
        groupValue_ = value;
        this.levelData_ = levelData;
        uniqueId_ = id;
        // The node's own container routes each field index either to the shared container or to
        // private arrays sized from the level.
        valueContainer_ = new CompoundFieldValueContainer(levelData, values);
        // One subscription slot per field set of the targeted context helper; an empty field set
        // array gives an empty slot array.
        subscriptionIds_ = new Object[levelData.getTargetedReportRecordContextHelper().getFieldSets().length];
        calculating = true;
    }

    /*
     * (non-Javadoc)
     * @see com.zalrizo.report.tree.RPTNode#calculateFieldValues(com.zalrizo.
     *      report.RPTEvent, com.zalrizo.report.tree.RPTTreeElement,
     *      com.zalrizo.report.tree.RPTNode, int)
     */
    public void calculateFieldValues(RPTEvent event, RPTTreeElement treeElement, RPTNode child, int kind) {
        // This method is overridden to avoid re-calculation of fields shared among
        // all nodes in its level - if a node has already calculated event
        
        // Call super version of the method if kind is 6 or if shared fields have
        // not yet been calculated for this event
        if (kind == REASON_PARENT_NODE_CHANGED || !(getSharedValueContainer() instanceof SharedFieldValueContainer) ||
            !((SharedFieldValueContainer)getSharedValueContainer()).hasCalculatedOnce(event)) {
            // Kind 6 always forces the shared fields to be recalculated. Otherwise, once one node
            // of the level has handled this event, its siblings skip that work. hasCalculatedOnce
            // also records the event, so the first caller pays and later callers skip.
            super.calculateFieldValues(event, treeElement, child, kind);
        }
        
        // Calculate those fields belonging to this level that are not shared
        // by all nodes
        calculateFieldValues(
            ((RPTMultiTreeLevelData)getLevelData()).getPrivateCalculationOrderIterator(),
            event,
            treeElement,
            child,
            kind
        );
        
        // From here on, writes to shared fields are reported as changed only when their value
        // actually differs.
        calculating = false;
    }
    
    /**
     * Same split as calculateFieldValues, but there is no kind override. Private fields are always
     * recalculated, with kind 5 and no child.
     */
    public void calculateFieldValuesForRecordUpdate(RPTEvent event, RPTTreeElement tree, IRPTRecordUpdate update) {
        if (!(getSharedValueContainer() instanceof SharedFieldValueContainer) ||
            !((SharedFieldValueContainer)getSharedValueContainer()).hasCalculatedOnce(event)) {
            super.calculateFieldValuesForRecordUpdate(event, tree, update);
        }
        
        // Calculate those fields belonging to this level that are not shared
        // by all nodes
        calculateFieldValues(
            ((RPTMultiTreeLevelData)getLevelData()).getPrivateCalculationOrderIterator(),
            event,
            tree,
            null,
            REASON_THIS_NODE_CHANGED
        );
    }

    /**
     * Targeting events reach shared state once per event per level; unlike calculation, no private
     * step follows.
     */
    public void processTargetingDataSourceEvent(
        RPTTargetingRecordEvent event,
        RPTTargetingRecordSubscriptions subscriptions,
        RPTTargetedTreeElement tree
    ) {
        // This check also records the event. Calling hasCalculatedOnce with the same event
        // elsewhere beforehand makes this call skip super.
        if (!(getSharedValueContainer() instanceof SharedFieldValueContainer) ||
            !((SharedFieldValueContainer)getSharedValueContainer()).hasCalculatedOnce(event)) {
            super.processTargetingDataSourceEvent(event, subscriptions, tree);
        }
    }
    
    /**
     * Returns the container itself when it is not compound, for example after revertData replaced
     * it with a backup.
     */
    protected IRPTFieldValueContainer getSharedValueContainer() {
        return  (valueContainer_ instanceof CompoundFieldValueContainer) ?
                ((CompoundFieldValueContainer)valueContainer_).getSharedValueContainer() : valueContainer_;
    }

    protected boolean isStale() {
        return stale;
    }
    
    /**
     * Only the first node marked stale on a level stores a backup, so the backup holds the shared
     * state from before any change. It is a clone, so later writes do not alter it.
     */
    protected void markAsStale() {
        try {
            // If there's no backup yet - create backup
            if (((RPTMultiTreeLevelData)levelData_).getDataBackup() == null) {
                ((RPTMultiTreeLevelData)levelData_).
                    setDataBackup((IRPTFieldValueContainer)getSharedValueContainer().clone());
            }
            
            stale = true;
        }
        catch (Throwable t) {
            // Passes on whatever clone throws, including checked exceptions, without wrapping it.
            throw rethrow(t);
        }
    }
    
    protected void revertData() {
        IRPTFieldValueContainer backup;
        
        // Retrieve backup for non-private fields of this level and replace
        // values container of this node with it
        backup = ((RPTMultiTreeLevelData)levelData_).getDataBackup();
        // With no backup, only the stale flag is reset; the node's data is left as it is.
        if (backup != null) {
            // The backup replaces only the shared part; private field values of a compound
            // container are kept.
            if (valueContainer_ instanceof CompoundFieldValueContainer) {
                ((CompoundFieldValueContainer)valueContainer_).setSharedValueContainer(backup);
            }
            else {
                valueContainer_ = backup;
            }
        }
        stale = false;
    }
    
    public void setRecordForCalculation(IRPTRecord record) {
        super.setRecordForCalculation(record);
        // A null record leaves the stale flag as it was.
        if (record != null) {
            stale = false;
        }
    }
    
    /**
     * Sets new value of field with specified index for this node. 
     *
     * @param value new double value to set
     * @param index index of field whose value should be changed
     * @return boolean flag indicating whether field value was indeed changed
     *      or stayed the same
     */
    protected boolean setNumericFieldValueAt(double value, int index) {
        // The result of super is kept, then may be forced to true below.
        boolean rv = super.setNumericFieldValueAt(value, index);
        
        // Until the first calculation of this node has finished - mark as
        // "changed" fields that are shared with other nodes on this level
        if (calculating && getLevelData().getNumericFieldValueIndexAt(index) < 
            ((RPTMultiTreeLevelData)getLevelData()).getSharedNumericFieldCount()) {
            // Forcing "changed" here lets parents see the initial shared values even when the
            // shared container already held equal values from a sibling.
            getLevelData().setFieldChangedAt(index);
            rv = true;
        }
        
        return rv;
    }

    /**
     * Sets new value of field with specified index for this node. 
     *
     * @param value new String value to set
     * @param index index of field whose value should be changed
     * @return boolean flag indicating whether field value was indeed changed
     *      or stayed the same
     */
    protected boolean setStringFieldValueAt(String value, int index) {
        // Same rule as for numeric fields: shared string fields count as changed until the first
        // calculation has finished.
        boolean rv = super.setStringFieldValueAt(value, index);
        
        // Until the first calculation of this node has finished - mark as
        // "changed" fields that are shared with other nodes on this level
        if (calculating && getLevelData().getStringFieldValueIndexAt(index) < 
            ((RPTMultiTreeLevelData)getLevelData()).getSharedStringFieldCount()) {
            getLevelData().setFieldChangedAt(index);
            rv = true;
        }
        
        return rv;
    }

    /**
     * Rethrows given throwable without wrapping it, even if it is a checked one.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the throwable is thrown as it is; the
        // RuntimeException return type only lets callers write "throw rethrow(t)".
        throw (T) thrown;
    }

    /**
     * Field value container that is unique to {@link RPTLightNode} and is used to
     * store values for non-shared fields.
     */
    static class CompoundFieldValueContainer implements IRPTFieldValueContainer {
        /**
         * Fixed stream identifier for this container class.
         */
        private static final long serialVersionUID = -6394413172966854832L;
        
        /**
         * Container of values for fields that are shared among all nodes of
         * this node's level.
         */
        private IRPTFieldValueContainer sharedValueContainer;

        /**
         * Record context that describes fields contained in container.
         */
        private RPTRecordContext recordContext;
        
        /**
         * Array of values for numeric fields whose values are not shared among 
         * nodes.
         */
        private double[] numericValues;
        
        /**
         * Array of values for string fields whose values are not shared among 
         * multiple nodes.
         */
        private String[] stringValues;
        
        /**
         * Array of old values for numeric fields whose values are not shared
         * among nodes.
         */
        private transient double[] oldNumericValues;
        
        /**
         * Array of old values for string fields whose values are not shared
         * among nodes.
         */
        private transient String[] oldStringValues;
        
        /**
         * Creates new container with given record context and container for
         * fields whose values are shared among nodes.
         * 
         * @param context record context
         * @param sharedValues container for fields whose values are shared
         *      among nodes
         */
        public CompoundFieldValueContainer(
            RPTMultiTreeLevelData context,
            IRPTFieldValueContainer sharedValues
        ) {
            // The shared container is held by reference, so all nodes built on the same parent
            // container see the same shared values.
            sharedValueContainer = sharedValues;
            recordContext = context;
            
            // Private arrays are sized from the level's private field counts; with zero counts
            // they are empty.
            prepare();
        }
        
        protected void prepare() {
            RPTMultiTreeLevelData level = (RPTMultiTreeLevelData)recordContext;
            
            int count;
            
            count = level.getPrivateNumericFieldCount();
            // Numeric index layout: level indices below getSharedNumericFieldCount go to the
            // shared container. Index shared+k goes to numericValues[k]; for example, with 3
            // shared fields, level index 5 maps to slot 2.
            numericValues = ArrayUtilityFunctions.doubleArray(count);

            count = level.getPrivateStringFieldCount();
            stringValues = ArrayUtilityFunctions.stringArray(count);

            oldNumericValues = ArrayUtilityFunctions.doubleArray(numericValues.length);
            oldStringValues = ArrayUtilityFunctions.stringArray(stringValues.length);
            
            // Clear all values
            Arrays.fill(numericValues, Double.NaN);
            // NaN marks "no value yet". Old string values start as null from the array allocation.
            Arrays.fill(oldNumericValues, Double.NaN);
        }
        
        public IRPTFieldValueContainer getSharedValueContainer() {
            return sharedValueContainer;
        }

        /**
         * Private to the outer class; only revertData uses it, to swap in a backup.
         */
        private void setSharedValueContainer(IRPTFieldValueContainer c) {
            sharedValueContainer = c;
        }
        
        public Object getIdentifier() {
            // The identifier comes from the shared container, so all nodes built on one shared
            // container report the same identifier.
            return sharedValueContainer.getIdentifier();
        }

        public boolean containsField(Object field) {
            return (recordContext.getFieldIndex(field) >= 0);
        }
        
        /**
         * index is a field index of the record context; the level maps it to a value slot and
         * decides whether the value is shared or private.
         */
        public boolean setNumericFieldValueAt(double value, int index) {
            boolean changed = false;
            RPTMultiTreeLevelData level = (RPTMultiTreeLevelData)recordContext;
            int fieldIndex = level.getNumericFieldValueIndexAt(index);
            
            if (fieldIndex < level.getSharedNumericFieldCount()) {
                changed = sharedValueContainer.setNumericFieldValueAt(value, index);
            }
            else {
                fieldIndex -= level.getSharedNumericFieldCount();
                // Compares the raw bits, so NaN replaced by NaN counts as unchanged. 0.0 and -0.0
                // count as different.
                changed = Double.doubleToLongBits(numericValues[fieldIndex]) != Double.doubleToLongBits(value);
                // The previous value is saved as the old value on every write, even when nothing
                // changed.
                oldNumericValues[fieldIndex] = numericValues[fieldIndex];
                numericValues[fieldIndex] = value;
            }
            
            if (changed) {
                // Changes in either part are reported to the level, so one change set covers both
                // shared and private fields.
                level.setFieldChangedAt(index);
            }
            
            return changed;
        }
        
        public boolean setNanosSinceEpochAt(long value, int index) {
             return RPTRecordDefaultMethodUtil.setNanosSinceEpochAt(this, value, index);
        }
        
        public boolean setStringFieldValueAt(String value, int index) {
            boolean changed = false;
            RPTMultiTreeLevelData level = (RPTMultiTreeLevelData)recordContext;
            int fieldIndex = level.getStringFieldValueIndexAt(index);
            
            if (fieldIndex < level.getSharedStringFieldCount()) {
                changed = sharedValueContainer.setStringFieldValueAt(value, index);
            }
            else {
                fieldIndex -= level.getSharedStringFieldCount();
                // Null-aware comparison: null to null is unchanged, and null to non-null either
                // way is a change.
                changed =   (value != null && !value.equals(stringValues[fieldIndex])) ||
                            (value == null && stringValues[fieldIndex] != null);
                oldStringValues[fieldIndex] = stringValues[fieldIndex];
                stringValues[fieldIndex] = value;
            }
            
            if (changed) {
                level.setFieldChangedAt(index);
            }
            
            return changed;
        }
        
        public void setOldNumericFieldValueAt(double oldValue, int index) {
            RPTMultiTreeLevelData level = (RPTMultiTreeLevelData)recordContext;
            int fieldIndex = level.getNumericFieldValueIndexAt(index);
            
            if (fieldIndex < level.getSharedNumericFieldCount()) {
                sharedValueContainer.setOldNumericFieldValueAt(oldValue, index);
            }
            else {
                oldNumericValues[fieldIndex - level.getSharedNumericFieldCount()] = oldValue;
            }
        }
        
        public void setOldStringFieldValueAt(String oldValue, int index) {
            RPTMultiTreeLevelData level = (RPTMultiTreeLevelData)recordContext;
            int fieldIndex = level.getStringFieldValueIndexAt(index);
            
            if (fieldIndex < level.getSharedStringFieldCount()) {
                sharedValueContainer.setOldStringFieldValueAt(oldValue, index);
            }
            else {
                oldStringValues[fieldIndex - level.getSharedStringFieldCount()] = oldValue;
            }
        }
        
        public IRPTRecordContext getRecordContext() {
            return recordContext;
        }
        
        public void setRecordContext(IRPTRecordContext context) {
            // A node container's layout is fixed by its level; rebinding the context or loading a
            // record wholesale is refused.
            throw new IllegalStateException("Cannot set IRPTRecordContext to " +
                "node value container");
        }
        
        public void updateFieldValues(IRPTRecord record) {
            throw new IllegalStateException("Node value container cannot be " +
                "updated with IRPTRecord directly");
        }
        
        public boolean updateFieldValues(IRPTRecordUpdate update) {
            throw new IllegalStateException("Node value container cannot be " +
                "updated with IRPTRecordUpdate directly");
        }
        
        public double getNumericFieldValueAt(int index) {
            RPTMultiTreeLevelData level = (RPTMultiTreeLevelData)recordContext;
            int fieldIndex = level.getNumericFieldValueIndexAt(index);
            
            if (fieldIndex < level.getSharedNumericFieldCount()) {
                return sharedValueContainer.getNumericFieldValueAt(index);
            }
            else {
                return numericValues[fieldIndex - level.getSharedNumericFieldCount()];
            }
        }
        
        public long getNanosSinceEpochAt(int index) {
            return RPTRecordDefaultMethodUtil.getNanosSinceEpochAt(this, index);
        }
              
        public String getStringFieldValueAt(int index) {
            RPTMultiTreeLevelData level = (RPTMultiTreeLevelData)recordContext;
            int fieldIndex = level.getStringFieldValueIndexAt(index);
            
            if (fieldIndex < level.getSharedStringFieldCount()) {
                return sharedValueContainer.getStringFieldValueAt(index);
            }
            else {
                return stringValues[fieldIndex - level.getSharedStringFieldCount()];
            }
        }
        
        public double getOldNumericFieldValueAt(int index) {
            RPTMultiTreeLevelData level = (RPTMultiTreeLevelData)recordContext;
            int fieldIndex = level.getNumericFieldValueIndexAt(index); 
            
            if (fieldIndex < level.getSharedNumericFieldCount()) {
                return sharedValueContainer.getOldNumericFieldValueAt(index);
            }
            else {
                return oldNumericValues[fieldIndex - level.getSharedNumericFieldCount()];
            }
        }
        
        public String getOldStringFieldValueAt(int index) {
            RPTMultiTreeLevelData level = (RPTMultiTreeLevelData)recordContext;
            int fieldIndex = level.getStringFieldValueIndexAt(index);
            
            if (fieldIndex < level.getSharedStringFieldCount()) {
                return sharedValueContainer.getOldStringFieldValueAt(index);
            }
            else {
                return oldStringValues[fieldIndex - level.getSharedStringFieldCount()];
            }
        }
        
        public void readExternal(ObjectInput in, StringBuilder sb) throws IOException, ClassNotFoundException {
            // Node containers can be written but never read back; both readExternal variants
            // always throw.
            throw new IllegalStateException("Node value container cannot be " +
                "deserialized");
        }
        
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            readExternal(in, new StringBuilder());
        }
        
        public void writeExternal(ObjectOutput out) throws IOException {
            RPTUtilityFunctions.writeRecord(out, this);
        }
        
        public void writeExternal(ObjectOutput out, RPTRecordExternalizationHelper helper) throws IOException {
            RPTUtilityFunctions.writeRecord(out, this, helper);
        }
        
        public Object clone() {
            CompoundFieldValueContainer copy = null;
            
            try {
                copy = (CompoundFieldValueContainer)super.clone();
            }
            catch (CloneNotSupportedException e) {
                // Cannot happen while this class implements Cloneable through its interface;
                // converted to an error with the cause kept.
                throw (InternalError)new InternalError(e.getMessage()).initCause(e);
            }
            
            // The value arrays are deep-copied, but sharedValueContainer is copied by reference,
            // so the clone still shares that state.
            copy.numericValues = numericValues.clone(); 
            copy.stringValues = stringValues.clone();

            copy.oldNumericValues = oldNumericValues.clone();
            copy.oldStringValues = oldStringValues.clone();

            return copy;
        } 
    }
    
    /**
     * Field value container shared among nodes of a level. It remembers the
     * last event for which shared fields were calculated, see
     * {@link SharedFieldValueContainer#hasCalculatedOnce(RPTEvent)}. 
     */
    static class SharedFieldValueContainer extends RPTFieldValueContainer {
        /**
         * Fixed stream identifier for this container class.
         */
        private static final long serialVersionUID = 4585332096847182737L;
        
        /**
         * Identity hash code of the last event that triggered calculation 
         * of field values - used to avoid re-calculation of fields multiple
         * times.
         */
        private int lastEventIdentity;
        
        public SharedFieldValueContainer(RPTRecordContext context, Object identifier) {
            super(context, identifier);
        }

        /**
         * Checks if this container has already calculated fields with respect
         * to given event.  
         * 
         * @param event fields will be calculated with respect to this event
         * @return boolean flag indicating that fields have already been
         *      calculated with respect to event
         */
        public boolean hasCalculatedOnce(RPTEvent event) {
            boolean rv = true;
            // Identity hash codes are not unique; two different events with equal hashes count as
            // the same event, and that event's calculation is skipped.
            int eventIdentity = System.identityHashCode(event);
            if  (lastEventIdentity != eventIdentity) {
                // Check and update in one call: only the first caller for a new event gets false.
                rv = false;
                lastEventIdentity = eventIdentity;
            }
            return rv;
        }
    };
}
