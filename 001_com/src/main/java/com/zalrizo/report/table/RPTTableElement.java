/*
 * Keeps the rows of a report table, grouped by the event source that supplied them, and turns
 * incoming record, buffered, flush and state events into table changes that are passed on as table
 * events. Single record events go through processRecordEvent and batches through
 * processBufferedRecordsEvent. Both add, change or remove rows through addRecord, changeRecord,
 * updateRecord and removeRecord, which share one DefaultRecordHolder, and then fire events
 * describing what changed. Row updates rely on the change flags of RPTTableData: the flags are
 * reset, the row recomputes its fields from a temporarily attached source record or update, and
 * the flags then decide whether an event is due. A positive max row count from the spec is
 * enforced after each add by dropping the oldest rows and firing a removal event for each.
 */
package com.zalrizo.report.table;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventSource;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTFlushEvent;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.buffered.record.RPTBufferedRecordsEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.INamed;
import com.zalrizo.util.iterator.IteratorUtils;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Element showing data as a table.
 */
public class RPTTableElement<Spec extends RPTTableElementSpec>
        extends RPTAbstractCreatingTableElement<Spec> {
    /**
     * Read once at class load from the system property named "RPTTableElement.DEBUG"; when true,
     * failed update lookups are logged along with a dump of the holder's keys.
     */
    static final boolean Debug_ = Boolean.getBoolean(RPTTableElement.class.getSimpleName() + ".DEBUG");

    /**
     * Shared creator set up by the static block; it builds elements from an RPTTableElementSpec
     * and rethrows structure errors as RPTReportCreationException, so callers see a single
     * creation failure type.
     */
    private static IRPTElementCreator defaultElementCreator;
    /**
     * Holds every row of this element; each constructor assigns it only after super(...) returns.
     */
    private DefaultRecordHolder recordHolder;
    /**
     * Next generated row identifier; it starts at 0 and grows by one for each added
     * RPTDefaultTableRecord while the spec asks for generated identifiers, giving rows 0, 1, 2 and
     * so on. clearState does not reset it.
     */
    private long recordIdCounter;

    static {
        if (defaultElementCreator == null) {
            defaultElementCreator = new RPTAbstractElementCreator() {
                public Class getElementClass() {
                    return RPTTableElement.class;
                }

                public Class getElementSpecClass() {
                    return RPTTableElementSpec.class;
                }

                // The cast means a spec of another class fails with ClassCastException rather than
                // with the wrapped exception.
                public IRPTElement createReportElement(IRPTElementSpec spec) throws RPTReportCreationException {
                    try {
                        return new RPTTableElement((RPTTableElementSpec) spec);
                    } catch (RPTElementStructureException e) {
                        throw new RPTReportCreationException(e);
                    }
                }
            };

        }
    }

    public RPTTableElement(Spec elementSpec) throws RPTElementStructureException {
        super(elementSpec);
        recordHolder = new DefaultRecordHolder();
    }

    /**
     * Builds the spec from raw arguments and a name through createSpec before the superclass sees
     * it.
     */
    public RPTTableElement(Object[] specArguments, String elementName) throws RPTElementStructureException {
        super((Spec) createSpec(specArguments, elementName));
        recordHolder = new DefaultRecordHolder();
    }

    protected static RPTTableElementSpec createSpec(Object[] specArguments, String elementName) {
        return new RPTTableElementSpec(specArguments, elementName, null);
    }

    /**
     * When a spec with a lower max row count is applied to a live element, it takes effect at
     * once: the oldest excess rows are removed and a removal event is fired for each.
     */
    protected void applySpec(Spec elementSpec) {
        super.applySpec(elementSpec);
        if (this.recordHolder != null) {
            // The record holder is still null while the superclass constructor is running.
            trimExcessRecords();
        }
    }

    public static IRPTElementCreator getDefaultElementCreator() {
        return defaultElementCreator;
    }

    /**
     * Buffered batches are handled here; every other event type is left to the superclass.
     */
    public void processSingleEvent(RPTEvent event) {
        if (event instanceof RPTBufferedRecordsEvent) {
            processBufferedRecordsEvent((RPTBufferedRecordsEvent) event);
        } else {
            super.processSingleEvent(event);
        }
    }

    /**
     * A flush from an IRPTEventSource that does not ask to clear every source drops only the rows
     * that source supplied; any other flush is left to the superclass.
     */
    protected void processFlushEvent(final RPTFlushEvent flushEvent) {
        if (flushEvent.getSource() instanceof IRPTEventSource && !flushEvent.clearDataFromAllSources()) {
            // This flush event comes from the source.
            clearDataFromSource(flushEvent.getSource());
        } else {
            super.processFlushEvent(flushEvent);
        }
    }

    /**
     * State events are handled as group events through processGroupEvent.
     */
    protected void processStateEvent(RPTStateEvent stateEvent) {
        processGroupEvent(stateEvent);
    }

    /**
     * Clear all data received from a source.
     * If it is the only source, all records are removed and a flush event is fired;
     * otherwise a delete event is fired for each removed record.
     */
    protected void clearDataFromSource(Object eventSource) {
        // Both checks are needed: if the one registered source is a different one, the else branch
        // runs, removeRecords finds no map for this source and returns an empty array, so nothing
        // is fired. Example: with sources A and B, a flush from A removes only A's rows and fires
        // one removal event per row, leaving B's rows in place.
        if (recordHolder.getSourceCount() == 1 && recordHolder.isSourceRegistered(eventSource)) {
            // There is one source only - simply delete all records.
            // Fire global flush event.
            IRPTTableRecord[] removedRecords = recordHolder.removeAllRecords();
            // Each removed row goes through onRecordRemoved; then a single flush event stands in
            // for the per-row removal events.
            for (IRPTTableRecord removedRecord : removedRecords) {
                onRecordRemoved(removedRecord);
            }
            fireRPTEvent(createFlushEvent());
        } else {
            IRPTTableRecord[] removedRecords = recordHolder.removeRecords(eventSource);
            IRPTEventContext eventContext = getEventContext();
            for (IRPTTableRecord tableRecord : removedRecords) {
                onRecordRemoved(tableRecord);
                // 1 - delete
                fireRPTEvent(new RPTTableEvent(this, eventContext, RPTRecordEvent.EVENT_RECORD_REMOVED, tableRecord, true, false));
            }
        }
    }

    /**
     * Drops every row after the superclass state is cleared; onRecordRemoved runs for each row,
     * but no removal event is fired.
     */
    protected synchronized void clearState() {
        super.clearState();
        IRPTTableRecord[] records = recordHolder.removeAllRecords();
        for (IRPTTableRecord rec : records) {
            onRecordRemoved(rec);
        }
    }

    /**
     * Answers a complete state query by replaying the table as one insert event per current row,
     * in holder iteration order (source by source, insertion order within each), then converting
     * the list to state events.
     */
    protected RPTStateEvent[] createFullStateEventFlow(RPTCompleteStateQuery stateQuery) {
        // Create insert events for all records.
        List<RPTEvent> eventList = new ArrayList<RPTEvent>(recordHolder.getRecordCount());
        for (IRPTRecord rec : recordHolder) {
            eventList.add(new RPTTableEvent(this, getEventContext(), RPTRecordEvent.EVENT_RECORD_INSERTED, rec, true));
        }
        return RPTUtilityFunctions.convertEventsToStateEvents(this, stateQuery, eventList, true);
    }

    /**
     * Inserts and changes are treated alike: a row already known for the event's source is
     * recomputed in place, otherwise a new row is added. A removal fires an event only when the
     * row existed, and an update fires only when fields changed. processSummaryDependentFields
     * runs for every event, even when nothing was fired.
     */
    protected void processRecordEvent(RPTRecordEvent recEvent) {
        IRPTTableRecord tableRecord = null;
        IRPTRecordUpdate recordUpdate = null;
        IRPTRecord rec = recEvent.getNewRecord();
        // action is what the outgoing event carries; it differs from the incoming action only when
        // a potentially moved insert or change is turned into a MOVED event.
        int action = recEvent.getAction();

        switch (recEvent.getAction()) {
            case RPTRecordEvent.EVENT_RECORD_INSERTED:
            case RPTRecordEvent.EVENT_RECORD_CHANGED:
                // Insert or update.
                if (containsRecord(recEvent.getSource(), rec)) {
                    // Update records.
                    recordUpdate = updateRecord(rec, recEvent);
                } else {
                    // Add new record to table.
                    tableRecord = addRecord(rec, recEvent);
                }
                // MOVED reaches an event only when the row was newly added, because a recomputed
                // existing row fires through the record-update constructor, which takes no action.
                if (recEvent.isPotentiallyMoved()) {
                    // Move rows.
                    action = RPTRecordEvent.EVENT_RECORD_MOVED;
                }
                break;
            case RPTRecordEvent.EVENT_RECORD_REMOVED:
                // Delete.
                tableRecord = removeRecord(recEvent.getSource(), rec.getIdentifier());
                // Removal looks the row up by the identifier of the event's new record, so a
                // removal event must carry that record.
                break;

            case RPTRecordEvent.EVENT_RECORD_UPDATED:
                // Update in place.
                recordUpdate = updateRecord(recEvent.getRecordUpdate(), recEvent);
                break;
        }

        if (tableRecord != null) {
            fireRPTEvent(new RPTTableEvent(this, getEventContext(), action, tableRecord, true));
        } else if (recordUpdate != null) {
            fireRPTEvent(new RPTTableEvent(this, getEventContext(), recordUpdate, true));
        }

        processSummaryDependentFields(recEvent);
    }


    public synchronized int getTableRecordCount() {
        return recordHolder.getRecordCount();
    }

    public synchronized IRPTTableRecord getTableRecord(Object eventSource, Object recordIdentifier) {
        return recordHolder.getTableRecord(eventSource, recordIdentifier);
    }

    /**
     * Builds the row, optionally stamps it with the next generated identifier, stores it under the
     * source record's identifier (not the generated one) in the map of the event's source, and
     * then trims to the max row count. No insert event is fired here; callers fire it.
     */
    public synchronized IRPTTableRecord addRecord(IRPTRecord rec, RPTEvent event) {
        IRPTTableRecord tableRecord = createTableRecord(rec, event);
        if (tableRecord instanceof RPTDefaultTableRecord && getTableSpec().shouldGenerateRecordIdentifiers()) {
            ((RPTDefaultTableRecord) tableRecord).setIdentifier(new Long(recordIdCounter++));
        }
        // Adding a second row with the same identifier from the same source replaces the earlier
        // row in the LinkedHashMap but keeps the earlier position.
        recordHolder.addRecord(tableRecord, rec.getIdentifier(), event);
        onRecordAdded(tableRecord);
        trimExcessRecords();
        return tableRecord;
    }

    /**
     * Example: with a max of 100 and 103 rows, the three oldest rows are removed, each passing
     * through onRecordRemoved and firing its own removal event. A max of zero or less means there
     * is no limit.
     */
    private void trimExcessRecords() {
        int maxRecords = getTableSpec().getMaxRowCount();
        if (maxRecords > 0) {
            // Can have only maxRecords records - delete any extra first records.
            int extraRecordCount = recordHolder.getRecordCount() - maxRecords;
            if (extraRecordCount > 0) {
                IRPTTableRecord[] removedRecords = recordHolder.removeFirstRecords(extraRecordCount);
                IRPTEventContext eventContext = getEventContext();
                for (IRPTTableRecord tableRecord : removedRecords) {
                    onRecordRemoved(tableRecord);
                    // 1 - delete
                    fireRPTEvent(new RPTTableEvent(this, eventContext, RPTRecordEvent.EVENT_RECORD_REMOVED, tableRecord, true, false));
                }
            }
        }
    }

    /**
     * Remove specified record.
     *
     * @param eventSource      event source whose data is removed.
     * @param recordIdentifier unique record identifier.
     * @return removed record or null if not found.
     */
    public synchronized IRPTTableRecord removeRecord(Object eventSource, Object recordIdentifier) {
        // Fires no event; callers decide. Returns null when the source or the identifier is
        // unknown. The null check covers calls made before a constructor has assigned the holder.
        IRPTTableRecord removedRecord = null;
        if (recordHolder != null) {
            removedRecord = recordHolder.removeRecord(eventSource, recordIdentifier);
            if (removedRecord != null) {
                onRecordRemoved(removedRecord);
            }
        }
        return removedRecord;
    }

    /**
     * Modify existing record or add it to a table if does not exist.
     */
    public synchronized IRPTTableRecord changeRecord(IRPTRecord rec, RPTEvent event) {
        // Unlike updateRecord, this always goes on to a row: an existing row is recomputed even if
        // no field changes, and a missing one is added and trimmed as in addRecord.
        Object eventSource = event.getSource();
        IRPTTableRecord tableRecord = getTableRecord(eventSource, rec.getIdentifier());
        if (tableRecord != null) {
            changeRecordImpl(rec, tableRecord, event);
        } else {
            // add it
            tableRecord = addRecord(rec, event);
        }
        return tableRecord;
    }


    /**
     * Update the table record matching the given record from the event source.
     *
     * @return the updated record, or null if it was not found or no fields have been modified.
     */
    protected synchronized IRPTRecordUpdate updateRecord(IRPTRecord rec, RPTEvent event) {
        // The row is chosen by the event's source and rec's identifier; the result is the row
        // itself cast to IRPTRecordUpdate, or null when the row is not found or nothing changed.
        Object eventSource = event.getSource();
        IRPTTableRecord tableRecord = getTableRecord(eventSource, rec.getIdentifier());
        if (tableRecord != null) {
            tableRecord = updateRecordImpl(rec, tableRecord, event);
        }
        return (IRPTRecordUpdate) tableRecord;
    }

    /**
     * Update table record with the data from rec (matched by record identifier).
     * This implementation updates field values.
     *
     * @param rec         source record
     * @param tableRecord row to update
     * @return updated row or null if no fields have been modified.
     */
    @Nullable
    protected IRPTTableRecord updateRecordImpl(IRPTRecord rec, @Nonnull IRPTTableRecord tableRecord, RPTEvent event) {
        // markAllFieldsNonChanged must run before the recalculation so that wereFieldsChanged
        // afterwards reports only changes made by this row's recalculation.
        RPTTableData tableData = getTableData();
        tableData.markAllFieldsNonChanged();

        // We are currently updating table records from this event. Use this event.
        tableRecord.setSourceRecord(rec);
        tableRecord.calculateFieldValues(this, event, RPTCalculationReason.REGULAR);
        // Detaching the record after calculation keeps the row from holding on to the incoming
        // record.
        tableRecord.setSourceRecord(null);
        onRecordUpdated(tableRecord);
        if (!tableData.wereFieldsChanged()) {
            tableRecord = null;
        }
        return tableRecord;
    }

    /**
     * Update existing record from event source.
     *
     * @param update record update information
     * @return updated record update or null if the record was not found or no fields have been modified as the result of update.
     */
    protected synchronized IRPTRecordUpdate updateRecord(IRPTRecordUpdate update, RPTEvent event) {
        // When the row is missing and the debug flag is on, the miss is logged with the source
        // name, the classes involved and each source's row identifiers; otherwise the miss is
        // silent and null is returned.
        Object eventSource = event.getSource();
        IRPTTableRecord tableRecord = getTableRecord(eventSource, update.getIdentifier());
        IRPTRecordUpdate outputUpdate = null;
        if (tableRecord != null) {
            outputUpdate = updateRecordImpl(update, tableRecord, event);
        } else if (Debug_) {
            GlobalSystem.getLogFacility().debug().write(
                    "Cannot find table record for update.\n"
                    + "Source report:" + (eventSource instanceof INamed ? ((INamed) eventSource).getName() : "N/A")
                    + "; class=" + eventSource.getClass()
                    + "\nTable class:" + getClass()
                    + "\nEvent class: " + event.getClass()
                    + "\nUpdate: id=" + update.getIdentifier() + "; " + update
                    + "\nTable records:" + recordHolder);

        }
        return outputUpdate;
    }

    /**
     * Update table record with the data from update (matched by record identifier).
     * This implementation updates field values.
     *
     * @param update      source record update
     * @param tableRecord row to update
     * @return output record update or null if no fields have been modified.
     */
    @Nullable
    protected IRPTRecordUpdate updateRecordImpl(IRPTRecordUpdate update, @Nonnull IRPTTableRecord tableRecord,
                                                RPTEvent event) {
        RPTTableData tableData = getTableData();
        tableData.markAllFieldsNonChanged();

        // We are currently updating table records from this event. Use this event.
        tableRecord.setSourceRecordUpdate(update);
        tableRecord.calculateFieldValues(this, event, RPTCalculationReason.REGULAR);
        // The update is attached only for the duration of the calculation, as with the source
        // record above.
        tableRecord.setSourceRecordUpdate(null);
        onRecordUpdated(tableRecord);
        if (!tableData.wereFieldsChanged()) {
            tableRecord = null;
        }
        return (IRPTRecordUpdate) tableRecord;
    }

    /**
     * Matching uses the event source as well as the identifier, so equal identifiers from
     * different sources are different rows; a null source matches only when exactly one source map
     * exists.
     */
    protected synchronized boolean containsRecord(Object eventSource, IRPTRecord rec) {
        return recordHolder.getTableRecord(eventSource, rec.getIdentifier()) != null;
    }

    /**
     * Returns number of records in this element.
     *
     * @return number of table records.
     */
    public int getRecordCount() {
        return getTableRecordCount();
    }

    public Iterator<IRPTRecord> iterator() {
        // The holder iterator is cast without a check; its remove throws
        // UnsupportedOperationException, and the iteration is not synchronized on the element.
        return (Iterator<IRPTRecord>) (Iterator) recordHolder.iterator();
    }

    /**
     * Modify existing record with the data from received record.
     */
    protected synchronized void changeRecordImpl(IRPTRecord rec, @Nonnull IRPTTableRecord tableRecord, RPTEvent event) {
        // Same recalculation as updateRecordImpl, but the change flags are not checked, so callers
        // get the row whether or not any field changed.
        RPTTableData tableData = getTableData();
        tableData.markAllFieldsNonChanged();
        // We are currently updating table records from this event. Use this event.
        tableRecord.setSourceRecord(rec);
        tableRecord.calculateFieldValues(this, event, RPTCalculationReason.REGULAR);
        tableRecord.setSourceRecord(null);
        onRecordUpdated(tableRecord);
    }

    /**
     * Processes list of field updates and inserts from sub-report.
     */
    protected void processBufferedRecordsEvent(RPTBufferedRecordsEvent event) {
        // Applies each entry of a batch and collects the affected rows with their resulting
        // actions. It then drops missing and excess entries and fires one buffered event for the
        // rest. Record updates are applied afterwards and fire separate table events.
        IRPTRecord[] newRecords = event.getRecords();
        int[] actions = event.getActions();
        IRPTRecordUpdate[] recordUpdates = event.getRecordUpdates();
        Object eventSource = event.getSource();
        IRPTTableRecord[] addedTableRecords = null;
        int[] actionsCopy = null;

        int insertCount = 0;
        int skippedCount = 0;
        if (newRecords.length > 0) {
            // Switch inserts to updates when a matching row is found.
            addedTableRecords = new IRPTTableRecord[newRecords.length];
            actionsCopy = new int[newRecords.length];

            // Append/update records. Store affected records and corresponding actions.
            for (int i = 0; i < newRecords.length; i++) {
                // The copied action starts as the incoming one and changes only where an insert
                // hits an existing row; there it becomes 2.
                actionsCopy[i] = actions[i];        // Default
                // An unknown action aborts the batch with IllegalStateException after the earlier
                // entries have already been applied.
                switch (actions[i]) {
                    case RPTRecordEvent.EVENT_RECORD_INSERTED:
                        // Insert.
                        if (containsRecord(eventSource, newRecords[i])) {
                            // That's an update.
                            addedTableRecords[i] = changeRecord(newRecords[i], event);
                            actionsCopy[i] = 2;
                        } else {
                            addedTableRecords[i] = addRecord(newRecords[i], event);
                            insertCount++;
                        }
                        break;
                    case RPTRecordEvent.EVENT_RECORD_REMOVED:
                        // Delete.
                        addedTableRecords[i] = removeRecord(eventSource, newRecords[i].getIdentifier());
                        break;
                    case RPTRecordEvent.EVENT_RECORD_CHANGED:
                    case RPTRecordEvent.EVENT_RECORD_MOVED:
                        // Update or move.
                        addedTableRecords[i] = changeRecord(newRecords[i], event);
                        break;
                    default:
                        throw new IllegalStateException("Illegal action " + actions[i]);
                }
                // Null slots, such as a removal of a row that was not found, are counted here and
                // dropped below.
                if (addedTableRecords[i] == null) {
                    skippedCount++;
                }
            }
        }

        // Take into account any excess records
        int maxRecords = getTableSpec().getMaxRowCount();
        // Example: with a max of 3 and five new rows inserted by the batch, recordsToSkip is 2, so
        // the first two slots whose copied action is 0 are set to null and skippedCount grows by
        // 2. When the batch has no records, insertCount is 0 and the null actionsCopy is never
        // read.
        if (maxRecords > 0 && insertCount > maxRecords) {
            // More records were inserted than allowed, only the last maxRecords are reported.
            // Set earlier inserts to null.
            int recordsToSkip = insertCount - maxRecords;
            for (int i = 0; i < actionsCopy.length && recordsToSkip > 0; i++) {
                if (actionsCopy[i] == 0) {
                    addedTableRecords[i] = null;
                    recordsToSkip--;
                    skippedCount++;
                }
            }
        }

        // Compacts both arrays in step and keeps their order: five slots with two nulls give
        // arrays of three. skippedCount is 0 when the batch has no records, so the null arrays are
        // not touched.
        if (skippedCount > 0) {
            // Remove null entries (missing and excessive rows).
            IRPTTableRecord[] outputTableRecords = new IRPTTableRecord[addedTableRecords.length - skippedCount];
            int[] outputActions = new int[outputTableRecords.length];
            int j = 0;
            for (int i = 0; i < addedTableRecords.length; i++) {
                if (addedTableRecords[i] != null) {
                    outputTableRecords[j] = addedTableRecords[i];
                    outputActions[j] = actionsCopy[i];
                    j++;
                }
            }
            addedTableRecords = outputTableRecords;
            actionsCopy = outputActions;
        }

        if (addedTableRecords != null && addedTableRecords.length > 0) {
            // Create one event for all changes from the event.
            fireRPTEvent(new RPTBufferedRecordsEvent(this, getEventContext(), addedTableRecords, actionsCopy, true));
        }
        // Record updates come after the batch event, each firing its own table event only when
        // fields changed; summary-dependent fields are processed last, once per batch.
        processRecordUpdates(event, recordUpdates);
        processSummaryDependentFields(event);
    }

    /**
     * Each update is matched by its identifier among the rows of the event's source; updates for
     * unknown rows, or with no field change, fire nothing.
     */
    protected void processRecordUpdates(RPTEvent event, IRPTRecordUpdate[] recordUpdates) {
        for (IRPTRecordUpdate update : recordUpdates) {
            update = updateRecord(update, event);
            if
                    (update != null) {
                fireRPTEvent(new RPTTableEvent(this, getEventContext(), update, true));
            }
        }
    }

    /**
     * Maps an int key, System.identityHashCode of the source, to a LinkedHashMap from record
     * identifier to row; insertion order puts the oldest rows of each source first.
     */
    static class DefaultRecordHolder implements Iterable<IRPTTableRecord> {
        private IntToObjectHashMap<LinkedHashMap<Object, IRPTTableRecord>> recordsBySource;

        public DefaultRecordHolder() {
            recordsBySource = new IntToObjectHashMap<LinkedHashMap<Object, IRPTTableRecord>>();
        }


        /**
         * Counts source maps, including maps emptied row by row, since removeRecord leaves an
         * empty map in place.
         */
        public int getSourceCount() {
            return recordsBySource.size();
        }

        public boolean isSourceRegistered(Object eventSource) {
            int eventSourceIdentity = System.identityHashCode(eventSource);
            return recordsBySource.containsKey(eventSourceIdentity);
        }

        /**
         * Removes the whole map of the source; an unknown source gives the shared empty array.
         */
        public IRPTTableRecord[] removeRecords(Object eventSource) {
            int eventSourceIdentity = System.identityHashCode(eventSource);
            LinkedHashMap<Object, IRPTTableRecord> removedRecords = recordsBySource.remove(eventSourceIdentity);
            return removedRecords != null ? removedRecords.values().toArray(new IRPTTableRecord[removedRecords.size()])
                    : RPTDefaultTableRecord.EMPTY_ARRAY;
        }

        /**
         * Counts the rows first to size the array, then copies each source's rows in turn and
         * clears all maps.
         */
        public IRPTTableRecord[] removeAllRecords() {
            IRPTTableRecord[] records = new IRPTTableRecord[getRecordCount()];
            IntToObjectHashMap.Entry sourceEntry = recordsBySource.getFirstEntry();
            int i = 0;
            while (sourceEntry != null) {
                for (IRPTTableRecord tableRecord : ((LinkedHashMap<Object, IRPTTableRecord>) sourceEntry.getValue()).values()) {
                    records[i++] = tableRecord;
                }
                sourceEntry = recordsBySource.getNextEntry();
            }
            recordsBySource.clear();
            return records;
        }

        public Iterator<IRPTTableRecord> iterator() {
            return new TableRecordHolderIterator(recordsBySource.values().iterator());
        }

        /**
         * Returns null when the source has no map, when no single map can be chosen for a null
         * source, or when the identifier is absent.
         */
        public IRPTTableRecord getTableRecord(Object eventSource, Object recordIdentifier) {
            LinkedHashMap<Object, IRPTTableRecord> records = null;
            if (eventSource != null) {
                int eventSourceIdentity = System.identityHashCode(eventSource);
                records = recordsBySource.get(eventSourceIdentity);
            } else if (recordsBySource.size() == 1) {
                // If there is only one source map, just use it (otherwise,
                // we might have duplicates - records with the same id from different sources).
                records = recordsBySource.getAnyValue();
            }
            return records != null ? records.get(recordIdentifier) : null;
        }

        /**
         * Creates the source's map on its first row; the key comes from event.getSource().
         */
        public IRPTTableRecord addRecord(IRPTTableRecord rec, Object recordIdentifier, RPTEvent event) {
            int eventSourceIdentity = System.identityHashCode(event.getSource());
            LinkedHashMap<Object, IRPTTableRecord> records = recordsBySource.get(eventSourceIdentity);
            if (records == null) {
                // Create new hashmap
                records = new LinkedHashMap<Object, IRPTTableRecord>();
                recordsBySource.put(eventSourceIdentity, records);
            }
            records.put(recordIdentifier, rec);
            return rec;
        }

        /**
         * The source's map stays in place even when it becomes empty.
         */
        public IRPTTableRecord removeRecord(Object eventSource, Object recordIdentifier) {
            int eventSourceIdentity = System.identityHashCode(eventSource);
            LinkedHashMap<Object, IRPTTableRecord> records = recordsBySource.get(eventSourceIdentity);
            return records != null ? records.remove(recordIdentifier) : null;
        }

        /**
         * Sums the sizes of all source maps on each call, so the cost grows with the number of
         * sources.
         */
        public int getRecordCount() {
            int count = 0;
            IntToObjectHashMap.Entry sourceEntry = recordsBySource.getFirstEntry();
            while (sourceEntry != null) {
                count += ((LinkedHashMap<Object, IRPTTableRecord>) sourceEntry.getValue()).size();
                sourceEntry = recordsBySource.getNextEntry();
            }
            return count;
        }


        /**
         * recordCount must not exceed the rows of the single source, or next throws
         * NoSuchElementException; trimExcessRecords passes only the positive excess over the max,
         * which meets this. With any other number of sources an error is logged, nothing is
         * removed and an empty array is returned.
         */
        public IRPTTableRecord[] removeFirstRecords(int recordCount) {
            IRPTTableRecord[] removedRecords = RPTDefaultTableRecord.EMPTY_ARRAY;

            if (recordsBySource.size() == 1) {
                // One source - simply remove first elements.
                removedRecords = new IRPTTableRecord[recordCount];
                Iterator<IRPTTableRecord> tbRecIter = recordsBySource.getAnyValue().values().iterator();
                int i = 0;
                while (i != recordCount) {
                    removedRecords[i] = tbRecIter.next();
                    tbRecIter.remove();
                    i++;
                }
            } else {
                // Not supported for more than one source.
                GlobalSystem.getLogFacility().error().write("Max row count with mulitiple sources hasn't been implemented yet");
            }
            return removedRecords;
        }

        /**
         * Lists each source's identity key with the identifiers of its rows, as used in the debug
         * message for failed updates.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            for (int eventSourceKey : recordsBySource.intKeyArray()) {
                sb.append(eventSourceKey);
                sb.append("=");
                Map<Object,IRPTTableRecord> records = recordsBySource.get(eventSourceKey);
                if (records != null) {
                    sb.append(records.keySet().toString());
                }
                sb.append(", ");
            }
            sb.append("}");
            return sb.toString();
        }


        /**
         * Flattens the source maps into one row sequence: first_ walks the source maps and second_
         * walks the rows of the current map.
         */
        static class TableRecordHolderIterator implements Iterator<IRPTTableRecord> {
            Iterator<LinkedHashMap<Object, IRPTTableRecord>> first_;
            Iterator<IRPTTableRecord> second_;

            public TableRecordHolderIterator(Iterator<LinkedHashMap<Object, IRPTTableRecord>> sourceIterator) {
                this.first_ = sourceIterator;
                advanceToNonEmpty();
            }

            public boolean hasNext() {
                advanceToNonEmpty();
                return second_.hasNext();
            }

            public IRPTTableRecord next() {
                advanceToNonEmpty();
                return second_.next();
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }

            /**
             * Because && binds tighter than ||, the loop runs when second_ is null, or when it is
             * exhausted and more maps remain, so empty maps are skipped. Once the maps run out,
             * second_ becomes the empty iterator, which ends the loop and makes hasNext return
             * false.
             */
            private void advanceToNonEmpty() {
                while (second_ == null || !second_.hasNext() && first_.hasNext()) {
                    second_ = first_.hasNext() ?
                                     first_.next().values().iterator() : IteratorUtils.EMPTY_ITERATOR;
                }
            }
        }
    }
}
