/*
 * Filters record events against the spec's row filter, keeps the base class's set of records that
 * currently pass, and sends inserted, removed, updated or moved records downstream. Single events
 * go through the base event filter, which uses the hooks overridden here. Buffered events are
 * handled here instead: each record goes through filterRecord and then each update goes through
 * filterRecordUpdate, and the output is gathered into aligned record, action and deletion
 * structures before one new buffered event is fired. One value filler, rebound to each record,
 * lets the row filter read fields. A cached movingFieldsChanged flag is set from the first record
 * checked and is cleared only in wasRemovedFromSource.
 */
package com.zalrizo.report.record;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventSource;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTEventFilterElement;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.buffered.record.RPTBufferedRecordsEvent;
import com.zalrizo.report.filter.BoolExprRowFilter;
import com.zalrizo.report.filter.IRowFilter;
import com.zalrizo.report.util.IRPTRecordFieldValueFiller;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.expr.math.functions.AbstractFunction;
import com.zalrizo.util.expr.math.functions.AgeFunction;
import com.zalrizo.util.expr.visitor.RecursiveExprVisitor;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * This element filters events containing objects implementing the IRPTRecord interface.
 * Record event actions used here: 0 - add, 1 - delete, 3 - update, 4 - moving.
 */
public class RPTRecordFilterElement extends RPTEventFilterElement
{
    /**
     * Shared by every caller of getDefaultElementCreator; the Factory builds a new element per
     * spec.
     */
    private static IRPTElementCreator defaultElementCreator = new RPTRecordFilterElement.Factory();

    /**
     * A single instance serves every record; isRecordSatisfied rebinds it through getInstance
     * before each check, so it only ever holds the record last checked.
     */
    private IRPTRecordFieldValueFiller recordFieldValueFiller;
    /* this flag is require to prevent extra examination in case of
     * few moving properties and can be used only for one
     * input record(otherwise it will produce invalid behavior),
     * for second we should do the full checking again.
     * Currently it's automatically handled.
     */
    private Boolean movingFieldsChanged;

    /**
     * Copy constructor.
     */
    public RPTRecordFilterElement(RPTRecordFilterElement other) throws RPTElementStructureException
    {
        // The other element's spec object is reused as it is, not cloned, so both elements share
        // it.
        this(other.getFilterSpec());
    }

    /**
     * Regular constructor.
     */
    public RPTRecordFilterElement(RPTRecordFilterElementSpec spec) throws RPTElementStructureException
    {
        super(spec);
    }

    static public IRPTElementCreator getDefaultElementCreator()
    {
        return defaultElementCreator;
    }

    /**
     * The filler is rebuilt every time a spec is applied, after the base class has stored the
     * spec.
     */
    protected void applySpec(IRPTElementSpec spec)
    {
        super.applySpec(spec);
        recordFieldValueFiller = createRecordValueFiller();
    }

    /**
     * Subclasses can override this to supply a filler that resolves field identifiers differently;
     * by default a new RPTRecordFieldValueFiller with no record bound.
     */
    protected IRPTRecordFieldValueFiller createRecordValueFiller()
    {
        return new RPTRecordFieldValueFiller();
    }

    /**
     * Returns the filter spec associated with this element.
     */
    public RPTRecordFilterElementSpec getFilterSpec()
    {
        return (RPTRecordFilterElementSpec) spec_;
    }

    /**
     * An event that yields no record (not a record event, or an update event with no update) is
     * never satisfied.
     */
    synchronized protected boolean isEventSatisfied(RPTEvent event)
    {
        IRPTRecord record = getRecordFromEvent(event);
        return record != null ? isRecordSatisfied(record) : false;
    }

    protected boolean isEntitySatisfied(Object entity)
    {
        // The entity must be an IRPTRecord; any other type fails the cast with ClassCastException.
        return isRecordSatisfied((IRPTRecord) entity);
    }

    protected Object getEntityIdentifier(Object entity)
    {
        return ((IRPTRecord) entity).getIdentifier();
    }

    protected Object getEntityFromEvent(RPTEvent event)
    {
        return getRecordFromEvent(event);
    }

    protected RPTEvent createEntityAddingEvent(Object source, IRPTEventContext context, Object entity, RPTEvent sourceEvent)
    {
        // The new event takes its data-volatility flag from the source event; with no source event
        // it is marked volatile.
        return new RPTRecordEvent(source, context, RPTRecordEvent.EVENT_RECORD_INSERTED, (IRPTRecord) entity, sourceEvent != null ? sourceEvent.isEventDataVolatile() : true);
    }

    protected RPTEvent createEntityRemovingEvent(Object source, IRPTEventContext context, Object entity, RPTEvent sourceEvent)
    {
        return RPTRecordEvent.createFilteredOutRecordEvent(source, (IRPTRecord) entity, sourceEvent != null ? sourceEvent.isEventDataVolatile() : true);
    }

    protected boolean isEventRemoving(RPTEvent event)
    {
        return ((RPTRecordEvent) event).getAction() == RPTRecordEvent.EVENT_RECORD_REMOVED;
    }

    protected boolean isRecordSatisfied(IRPTRecord record)
    {
        return isRecordSatisfied(record, true);
    }

    /**
     * result starts as true, so a spec whose filter is null or empty passes every record. If the
     * filter throws ExprException, the error is logged, diagnostics are skipped, and the record
     * still counts as satisfied.
     */
    protected boolean isRecordSatisfied(IRPTRecord record, boolean checkEventDiagnosticsEnabled)
    {
        boolean result = true;

        try
        {
            if (getFilterSpec().canFilter())
            {
                IRowFilter filter = getFilterSpec().getRowFilter();
                // getInstance binds the shared filler to this record and returns it, so the filter
                // reads this record's fields.
                result = filter.check(recordFieldValueFiller.getInstance(record));
            }

            // Buffered processing passes false here, because processBufferedRecordEvent logs the
            // expression once per batch rather than once per record.
            if (checkEventDiagnosticsEnabled && GlobalSystem.getDiagnosticsCenter().isEventDiagnosticsEnabled(this))
            {
                StringBuilder text = new StringBuilder(getClass().getName());

                text.append("    expression=");
                text.append(getFilterSpec().getRowFilter());
                text.append("    result=");
                text.append(result);

                GlobalSystem.getLogFacility().debug().write(text.toString(), GlobalSystem.getDiagnosticsCenter().getEventDiagnosticsToStandartOutput());
            }
        }
        catch (ExprException e)
        {
            GlobalSystem.getLogFacility().error().write(new Object[] { "Record " + record + " cannot be filtered:", e });
        }

        return result;
    }

    /**
     * Determines which record is contained in an incoming event.
     * In the current implementation returns either a record from an event
     * or a record from an record update.
     * Subclasses can override the method and
     * revise behaviour of a default implementation.
     *
     * @param event incoming event.
     * @return new record of an incoming event, or null if there is none.
     */
    protected IRPTRecord getRecordFromEvent(RPTEvent event)
    {
        IRPTRecord record = null;

        if (event instanceof RPTRecordEvent)
        {
            // For any action other than update, the event's new record is used. For an update it
            // is the update's updated record, and null when the event carries no update.
            if (((RPTRecordEvent) event).getAction() != RPTRecordEvent.EVENT_RECORD_UPDATED)
            {
                record = ((RPTRecordEvent) event).getNewRecord();
            }
            else if (((RPTRecordEvent) event).getRecordUpdate() != null)
            {
                record = ((RPTRecordEvent) event).getRecordUpdate().getUpdatedRecord();
            }
        }

        return record;
    }

    protected void onRecordContextChanged()
    {

    }

    protected boolean shouldGenerateRemovingEvents()
    {
        return getFilterSpec().getShouldGenerateRemoveEvents();
    }

    protected boolean shouldSendUpdatingEvents()
    {
        return getFilterSpec().shouldSendUpdatingEvents();
    }

    /**
     * Returns true as soon as one updated field identifier is among the spec's moving identifiers.
     * Indices 0 to count-1 cover numeric and string updates together. Example: moving ids {price},
     * an update to qty and price gives count 2; index 0 misses, index 1 matches, so the result is
     * true. With no moving identifiers, no updated fields or no updated record, the result is
     * false.
     */
    protected boolean checkMovingFieldsChanged(IRPTRecordUpdate recordUpdate)
    {
        boolean result = false;
        if (getFilterSpec().canSendMovingEvents())
        {
            int count = recordUpdate.getUpdatedNumericFieldCount() + recordUpdate.getUpdatedStringFieldCount();
            if (count <= 0 || recordUpdate.getUpdatedRecord() == null)
                return result;
            for (int i = 0; i < count; ++i)
            {
                if (UtilityFunctions.indexOfInArray(RPTUtilityFunctions.getUpdatedFieldIdentifierAt(recordUpdate, i), getFilterSpec().getMovingFieldIdentifiers()) >= 0)
                {
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * Unlike the update overload, this checks only that some moving field exists in the record's
     * context, not that its value changed. The answer is cached from the first record checked and
     * reused for every later record until wasRemovedFromSource clears it.
     */
    protected boolean checkMovingFieldsChanged(IRPTRecord record)
    {
        /*
         * we should check that at least one moving field are present
         * in output record record context (moved fields can be projected out).
         */
        if (movingFieldsChanged == null)
        {
            boolean result = false;
            if (getFilterSpec().canSendMovingEvents())
            {

                Object[] identifiers = getFilterSpec().getMovingFieldIdentifiers();

                for (Object id : identifiers)
                {
                    if (record.getRecordContext().getFieldIndex(id) >= 0)
                    {
                        result = true;
                        break;
                    }
                }
            }
            movingFieldsChanged = result;
        }

        // The assignment above always leaves the cache non-null, so this returns the cached value.
        if (movingFieldsChanged != null)
            return movingFieldsChanged.booleanValue();
        else
            return false;
    }

    /**
     * For record events, update actions are forwarded only when the spec asks for updating events;
     * every other action is always forwarded. Before forwarding, an update that touched a moving
     * field, or a non-removal entity update whose record's context has a moving field, is replaced
     * by a moved event carrying the updated record. Events that are not record events go to the
     * base class unchanged.
     */
    protected void notifySatisfiedEntity(RPTEvent event, boolean entityUpdated)
    {
        if (event instanceof RPTRecordEvent)
        {
            int eventAction = ((RPTRecordEvent) event).getAction();

            if (shouldSendUpdatingEvents() || eventAction != RPTRecordEvent.EVENT_RECORD_UPDATED) //Here is a case of filtering instruction.
            {
                if (getFilterSpec().canSendMovingEvents()) //First of all we should check that we should send RPTMovingRecord.
                {
                    if (eventAction == RPTRecordEvent.EVENT_RECORD_UPDATED)
                    {
                        IRPTRecordUpdate recordUpdate = ((RPTRecordEvent) event).getRecordUpdate();
                        if (checkMovingFieldsChanged(recordUpdate))
                        {
                            event = new RPTRecordEvent(event.getSource(), event.getEventContext(), RPTRecordEvent.EVENT_RECORD_MOVED, recordUpdate.getUpdatedRecord(), event.isEventDataVolatile());
                        }
                    }
                    else if (entityUpdated && eventAction != RPTRecordEvent.EVENT_RECORD_REMOVED)  /* shouldSendUPdatingEvents =false returns the old behaviour. In another case
                                         * we will send information about the update When entity event contains earlier updated record.
                                         * In any case it's the first point of filtering where we pass only notification about update.
                                         * If can be that we had an update and don't should send and update special event ->
                                         * in this case we should process new entity directly.
                                         */
                    {
                        IRPTRecord record = ((RPTRecordEvent) event).getNewRecord();
                        if (checkMovingFieldsChanged(record))
                        {
                            event = new RPTRecordEvent(event.getSource(), event.getEventContext(), RPTRecordEvent.EVENT_RECORD_MOVED, record, event.isEventDataVolatile());
                        }
                    }
                }

                super.notifySatisfiedEntity(event, entityUpdated);
            }
        }
        else
        {
            super.notifySatisfiedEntity(event, entityUpdated);
        }
    }

    /**
     * Buffered batches skip the base class's single-event handling and are filtered record by
     * record here.
     */
    protected void processSingleEvent(RPTEvent rptEvent)
    {
        if (rptEvent instanceof RPTBufferedRecordsEvent)
        {
            processBufferedRecordEvent((RPTBufferedRecordsEvent) rptEvent);
        }
        else
        {
            super.processSingleEvent(rptEvent);
        }
    }

    protected void processBufferedRecordEvent(RPTBufferedRecordsEvent event)
    {
        // Diagnostics here log the expression text once for the whole batch.
        if (GlobalSystem.getDiagnosticsCenter().isEventDiagnosticsEnabled(this))
        {
            IRowFilter filter = getFilterSpec().getRowFilter();

            StringBuilder text = new StringBuilder(getClass().getName());
            text.append("    expression=");
            text.append(filter != null ? filter.getExpressionText() : null);

            GlobalSystem.getLogFacility().debug().write(text.toString(), GlobalSystem.getDiagnosticsCenter().getEventDiagnosticsToStandartOutput());
        }

        IRPTRecord[] records = event.getRecords();
        int[] actions = event.getActions();

        // Fast path with no filter and no moving fields: every non-removal is added to the
        // satisfied set, removals drop records that are in it, and the original event, including
        // its updates, is forwarded unchanged.
        if (!getFilterSpec().canSendMovingEvents() && !getFilterSpec().canFilter())
        {
            for (int i = 0; i < records.length; i++)
            {
                int action = actions[i];

                if (action != RPTRecordEvent.EVENT_RECORD_REMOVED)
                {
                    addSatisfiedEntity(records[i]);
                }
                else if (isSatisfiedEntityAdded(records[i]))
                {
                    removeSatisfiedEntity(records[i]);
                }
            }

            fireRPTEvent(event);
        }
        else
        {
            // Filtering or moving detection is needed, so a new batch is built from the records
            // and updates that survive.
            IRPTRecordUpdate[] recordUpdates = event.getRecordUpdates();

            try
            {
                List<IRPTRecord> recordList = new ArrayList<IRPTRecord>(records.length);
                IntArrayList actionList = new IntArrayList(records.length);

                // A null list means pass-through updates are dropped. Only the inserted, moved or
                // removed records derived from updates reach the output.
                List<IRPTRecordUpdate> recordUpdateList = shouldSendUpdatingEvents() ? new ArrayList<IRPTRecordUpdate>(recordUpdates.length) : null;

                // Bit i is set when output record i is a removal, so indices stay aligned with
                // recordList and actionList.
                BitSet deletions = new BitSet();

                // Plain records are processed before updates, so they come first in the output
                // batch.
                for (int i = 0; i < records.length; i++)
                {
                    filterRecord(records[i], actions[i], recordList, actionList, deletions);
                }

                for (IRPTRecordUpdate update : recordUpdates)
                {
                    filterRecordUpdate(update, recordUpdateList, recordList, actionList, deletions);
                }

                int recordCount = recordList.size();
                int updateCount = recordUpdateList != null ? recordUpdateList.size() : 0;

                // Nothing is fired when no record or update survives filtering.
                if (recordCount > 0 || updateCount > 0)
                {
                    IRPTRecordUpdate[] updates = new IRPTRecordUpdate[updateCount];

                    if (updateCount > 0)
                    {
                        recordUpdateList.toArray(updates);
                    }

                    fireRPTEvent(new RPTBufferedRecordsEvent(event.getSource(), event.getEventContext(), recordList.toArray(new IRPTRecord[recordCount]), actionList.toArray(), updates,
                        deletions, event.isEventDataVolatile()));
                }
            }
            catch (ExprException e)
            {
                // If an ExprException escapes, the error is logged and no batch is fired, though
                // changes already made to the satisfied set remain.
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
    }

    /**
     * A null updated record is ignored. A passing record already tracked has its update forwarded,
     * or is emitted as moved when a moving field changed. A passing untracked record is added and
     * emitted as inserted. A failing tracked record is emitted as removed and dropped from the
     * set. A failing untracked record is ignored.
     */
    private void filterRecordUpdate(IRPTRecordUpdate rur, List<IRPTRecordUpdate> recordUpdateList, List<IRPTRecord> recordList, IntArrayList actionList, BitSet deletions) throws ExprException
    {
        IRPTRecord record = rur.getUpdatedRecord();
        if (record != null)
        {
            if (isRecordSatisfied(record, false))
            {
                if (isSatisfiedEntityAdded(record))
                {
                    if (!suppressNotification_)
                    {
                        if (!checkMovingFieldsChanged(rur)) //Here is the filtration on the level of records
                        {
                            if (recordUpdateList != null)
                            {
                                recordUpdateList.add(rur);
                            }
                        }
                        else
                        {
                            /* output change is happened and we will send moving record
                             * with the updated version of record. In this case we should not
                             * send record update(not allowed by contract implementation
                             * of other elements will fail.
                             */
                            recordList.add(record);
                            actionList.add(RPTRecordEvent.EVENT_RECORD_MOVED);
                        }
                    }
                    // The satisfied set is updated even when notification is suppressed, so
                    // tracking stays correct while output is silenced.
                    satisfiedEntityUpdated(record);
                }
                else
                {
                    addSatisfiedEntity(record);

                    if (!suppressNotification_)
                    {
                        recordList.add(record);
                        actionList.add(RPTRecordEvent.EVENT_RECORD_INSERTED);
                    }
                }
            }
            else
            {
                if (isSatisfiedEntityAdded(record))
                {
                    if (!suppressNotification_)
                    {
                        recordList.add(record);
                        actionList.add(RPTRecordEvent.EVENT_RECORD_REMOVED);
                        // size() - 1 is the index of the removal just appended.
                        deletions.set(recordList.size() - 1);
                    }

                    removeSatisfiedEntity(record);
                }
            }
        }
    }

    /**
     * A passing tracked record keeps its own action: a removal drops it from the set, and any
     * other action becomes moved when the record's context has a moving field. A passing untracked
     * non-removal is added and emitted as inserted, while a passing untracked removal is ignored.
     * A failing tracked record is emitted as removed, with its deletion bit set. A failing
     * untracked record is ignored.
     */
    private void filterRecord(IRPTRecord record, int action, List<IRPTRecord> recordList, IntArrayList actionList, BitSet deletions) throws ExprException
    {
        if (isRecordSatisfied(record, false))
        {
            if (isSatisfiedEntityAdded(record))
            {
                if (action == RPTRecordEvent.EVENT_RECORD_REMOVED)
                {
                    removeSatisfiedEntity(record);
                }
                else
                {
                    // This uses the cached context check, so once it is true, every tracked
                    // non-removal record is reported as moved until the cache is cleared.
                    if (checkMovingFieldsChanged(record))
                    {
                        // We update the event type as we want to notify user about moving of the record.
                        action = RPTRecordEvent.EVENT_RECORD_MOVED;
                    }
                    // Set changes happen before the suppression check, so they apply even when no
                    // output is produced.
                    satisfiedEntityUpdated(record);
                }

                if (!suppressNotification_)
                {
                    recordList.add(record);
                    actionList.add(action);
                }
            }
            else
            {
                if (action != RPTRecordEvent.EVENT_RECORD_REMOVED)
                {
                    addSatisfiedEntity(record);

                    if (!suppressNotification_)
                    {
                        recordList.add(record);
                        actionList.add(RPTRecordEvent.EVENT_RECORD_INSERTED);
                    }
                }
            }
        }
        else
        {
            if (isSatisfiedEntityAdded(record))
            {
                if (!suppressNotification_)
                {
                    recordList.add(record);
                    actionList.add(RPTRecordEvent.EVENT_RECORD_REMOVED);
                    deletions.set(recordList.size() - 1);
                }

                removeSatisfiedEntity(record);
            }
        }
    }

    /**
     * Only a BoolExprRowFilter whose expression contains an age function requests periodic
     * refiltering; any other filter type returns false.
     */
    protected boolean isPeriodicRefilteringRequired(IRPTElementSpec currSpec)
    {
        IRowFilter rowFilter = getFilterSpec().getRowFilter();

        if (rowFilter instanceof BoolExprRowFilter)
        {
            if (AgeFunctionExprVisitor.hasAgeFunction(((BoolExprRowFilter) rowFilter).getBoolExpr()))
                return true;

        }
        return false;
    }

    public String toString()
    {
        return "Record fields filter: [" + (spec_ != null ? spec_.toString() : "Specification is absent.") + " ]";
    }

    protected boolean hasFilter()
    {
        // A null filter or an empty filter both count as having no filter.
        IRowFilter rowFilter = getFilterSpec().getRowFilter();
        return rowFilter != null && !rowFilter.isEmpty();
    }

    protected void wasRemovedFromSource(IRPTEventSource source)
    {
        super.wasRemovedFromSource(source);
        // Clearing the cache makes the next record recompute the moving-field flag against its own
        // context.
        movingFieldsChanged = null;
    }

    /**
     * Factory for creating a RPTRecordFilterElement instance.
     */
    static private class Factory extends RPTAbstractElementCreator
    {
        public Class getElementClass()
        {
            return RPTRecordFilterElement.class;
        }

        public Class getElementSpecClass()
        {
            return RPTRecordFilterElementSpec.class;
        }

        /**
         * A structure error from the constructor is wrapped so callers see only
         * RPTReportCreationException.
         */
        public IRPTElement createReportElement(IRPTElementSpec spec) throws RPTReportCreationException
        {
            try
            {
                return new RPTRecordFilterElement((RPTRecordFilterElementSpec) spec);
            }
            catch (RPTElementStructureException e)
            {
                throw new RPTReportCreationException(e);
            }
        }
    }

    /**
     * Walks a boolean expression and records whether any function in it is an age function.
     */
    private static class AgeFunctionExprVisitor extends RecursiveExprVisitor
    {
        private boolean agePresent = false;

        public void visit(AbstractFunction abstractFunction)
        {
            // The base visit runs before the check, so functions reached through it are also
            // inspected.
            super.visit(abstractFunction);
            // A function counts when it is an AgeFunction instance or its string presentation is
            // exactly AGE.
            if (abstractFunction instanceof AgeFunction || abstractFunction.getStringPresentation().equals("AGE"))
            {
                agePresent = true;
            }
        }

        public boolean isPresent()
        {
            return agePresent;
        }

        public static boolean hasAgeFunction(BoolExpr expr)
        {
            // A new visitor is made for each call, so the flag never carries over between
            // expressions.
            AgeFunctionExprVisitor afev = new AgeFunctionExprVisitor();
            afev.accept(expr);
            return afev.isPresent();
        }
    }

}
