/*
 * Buffers record events for each event source and sends them on as batched RPTBufferedRecordsEvent
 * instances. Single RPTRecordEvent and batched RPTBufferedRecordsEvent input both pass through
 * processKnownEvent, which puts records and field updates into a container for the event's source,
 * kept in a WeakHashMap. Each container folds repeated events for the same record identifier into
 * one entry and keeps updates for unbuffered records as pending updates. A flush fires one batched
 * event per non-empty container, either all of it through flushBuffer or up to a count through
 * flushAndStopBuffering, and an update that touches a significant field forces an immediate flush.
 * The cached significant field indexes are shared by all containers and reset on each state event.
 */
package com.zalrizo.report.buffered.record;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.buffered.RPTBufferedElement;
import com.zalrizo.report.buffered.RPTBufferedElementSpec;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTDefaultRecordUpdate;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.OrderedMap;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 
 * RPTBufferedRecordsElement stores incoming RPTRecordEvent and RPTBufferedRecordsEvent
 * and passes them out via buffered RPTBufferedRecordsEvent.
 * 
 * 
 */
public class RPTBufferedRecordsElement extends RPTBufferedElement {


  /**
   * Factory that ties this element class to RPTBufferedRecordsElementSpec; a structure failure
   * while building the element surfaces as an RPTReportCreationException wrapping it.
   */
  private static IRPTElementCreator elementCreator = new RPTAbstractElementCreator() {

    public Class getElementClass() {
      return RPTBufferedRecordsElement.class;
    }

    public Class getElementSpecClass() {
      return RPTBufferedRecordsElementSpec.class;
    }

    public IRPTElement createReportElement(IRPTElementSpec spec) throws RPTReportCreationException {
      try {
        return new RPTBufferedRecordsElement((RPTBufferedElementSpec) spec);
      }
      catch (RPTElementStructureException e) {
        throw new RPTReportCreationException(e);
      }
    }
  };

  /**
   * Containers keyed by event source, created in prepare, so this is null until prepare has run;
   * weak keys let a container be dropped once its source is no longer strongly referenced
   * elsewhere.
   */
  private Map dataContainers;
  /**
   * Incremented for each newly buffered record identifier, decremented for each record taken by
   * createBufferedEventWithRemoving, and reset to zero by clearState.
   */
  private int recordCount = 0;
  /**
   * Refreshed on every processRecord call: true only while the global diagnostics center exists
   * and reports event diagnostics enabled for the calling container.
   */
  private boolean diagnosticsEnabled = false;
  /**
   * Record positions of the spec's significant field names, resolved lazily from the first update
   * checked and shared by every container; null means not yet resolved.
   */
  private int[] significantFieldIndexes;

  public RPTBufferedRecordsElement(RPTBufferedElementSpec spec) throws RPTElementStructureException {
    super(spec);
  }

  protected void prepare() {
    super.prepare();
    dataContainers = new WeakHashMap();
  }

  /**
   * True as soon as any container holds a record or a pending update; the loop stops at the first
   * non-empty one.
   */
  synchronized public boolean isFilled() {
    Iterator iter = dataContainers.values().iterator();
    boolean res = false;
    while (!res && iter.hasNext()) {
      res = !((SingleSourceEventFlowDataContainer) iter.next()).isEmpty();
    }
    return res;
  }

  /**
   * Snapshots every container as individual record events without clearing anything: for each
   * container, its records with their stored actions first, then its pending updates.
   */
  synchronized public RPTRecordEvent[] asRecordEvents() {
    List records = new ArrayList();
    Set entries = dataContainers.entrySet();
    for (Iterator iter = entries.iterator(); iter.hasNext();) {
      java.util.Map.Entry entry = (java.util.Map.Entry) iter.next();
      ((SingleSourceEventFlowDataContainer) entry.getValue()).asRecordEvents(records, entry.getKey());
    }
    return (RPTRecordEvent[]) records.toArray(new RPTRecordEvent[records.size()]);
  }

  // synchronization of flush&stop and flush&clear is a mean to pick up
  // curent state in synchronized way
  // and atomicity of operation
  synchronized public void flushAndStopBuffering(int recordCount) {
    // Emits at most recordCount buffered items, counting records and pending updates alike, and a
    // count of zero or less fires nothing. A container that fits whole is fired and cleared; the
    // first one that does not fit is trimmed by the remaining count and the loop ends. Example:
    // limit 5, container A with 3 items and B with 4: A is fired whole leaving 2, then 2 items are
    // taken from B and 2 stay buffered.
    int recordsCountLeft = recordCount;
    Iterator iterator = dataContainers.entrySet().iterator();
    while (iterator.hasNext() && recordsCountLeft > 0) {
      Map.Entry entry = (Map.Entry) iterator.next();
      SingleSourceEventFlowDataContainer dataContainer = (SingleSourceEventFlowDataContainer) entry.getValue();
      int dataContainerSize = dataContainer.size();
      if (dataContainerSize <= recordsCountLeft) {
        RPTBufferedRecordsEvent event = dataContainer.createBufferedEvent(entry.getKey());
        fireRPTEvent(event);
        dataContainer.clear();
        recordsCountLeft -= dataContainerSize;
      }
      else {
        RPTBufferedRecordsEvent event = dataContainer.createBufferedEventWithRemoving(recordsCountLeft, entry.getKey());
        fireRPTEvent(event);
        recordsCountLeft = 0;
      }
    }
    // Buffering stops, via the inherited no-argument flushAndStopBuffering, only when no container
    // holds anything after the partial flush.
    if (!isFilled()) {
      flushAndStopBuffering();
    }
  }

  synchronized public void flushBuffer() {
    // Fires one full batched event per non-empty container, then clearState empties every
    // container and resets recordCount; nothing happens when all containers are empty.
    if (isFilled()) {
      Set entries = dataContainers.entrySet();
      for (Iterator iter = entries.iterator(); iter.hasNext();) {
        java.util.Map.Entry entry = (java.util.Map.Entry) iter.next();
        SingleSourceEventFlowDataContainer dataContainer = (SingleSourceEventFlowDataContainer) entry.getValue();
        if (!dataContainer.isEmpty()) {
          RPTBufferedRecordsEvent event = dataContainer.createBufferedEvent(entry.getKey());
          fireRPTEvent(event);
        }
      }
      clearState();
    }
  }

  /**
   * Extends the base reset by emptying each container in place; the containers stay mapped to
   * their sources.
   */
  protected void clearState() {
    super.clearState();
    for (Iterator iterator = dataContainers.values().iterator(); iterator.hasNext();) {
      ((SingleSourceEventFlowDataContainer) iterator.next()).clear();
    }
    recordCount = 0;
  }

  protected void processStateEvent(RPTStateEvent event) {
    super.processStateEvent(event);
    // Drops the cached significant field indexes so the next significant-field check resolves them
    // again from that update's record context.
    significantFieldIndexes = null;
  }

  /**
   * Returns false for any event that is neither a single nor a batched record event, leaving it
   * unhandled; otherwise it buffers the event, keeps its event context, overwriting the previous
   * one, and returns true.
   */
  protected boolean processKnownEvent(RPTEvent e) {
    boolean significantFieldsOccured = false;
    if (!(e instanceof RPTRecordEvent)) {
      if (e instanceof RPTBufferedRecordsEvent) {
        SingleSourceEventFlowDataContainer dataContainer = getDataContainerForSource(e.getSource());
        RPTBufferedRecordsEvent event = (RPTBufferedRecordsEvent) e;
        IRPTRecordUpdate[] recordUpdates = event.getRecordUpdates();
        for (IRPTRecordUpdate update : recordUpdates) {
          // The significant-field check runs over the incoming updates before any of them is
          // applied; one match is enough.
          if (dataContainer.areSignificantFieldsUpdated(update)) {
            significantFieldsOccured = true;
            break;
          }
        }
        IRPTRecord[] records = event.getRecords();
        int[] actions = event.getActions();
        // Records go in before updates, so an update for a record in the same batch is applied to
        // that record instead of becoming pending.
        for (int i = 0; i < records.length; i++) {
          dataContainer.processRecord(records[i], actions[i], event.isRecordFilteredOutAt(i), e.isEventDataVolatile());
        }
        for (int i = 0; i < recordUpdates.length; i++) {
          dataContainer.processRecordUpdate(recordUpdates[i], e.isEventDataVolatile());
        }
      } else {
        return false;
      }
    }
    else {
      SingleSourceEventFlowDataContainer dataContainer = getDataContainerForSource(e.getSource());
      RPTRecordEvent event = (RPTRecordEvent) e;
      // action 3 carries a field update instead of a whole record
      if (event.getAction() == RPTRecordEvent.EVENT_RECORD_UPDATED) {
        dataContainer.processRecordUpdate(event.getRecordUpdate(), e.isEventDataVolatile());
        significantFieldsOccured = dataContainer.areSignificantFieldsUpdated(event.getRecordUpdate());
      }
      else {
        dataContainer.processRecord(event.getNewRecord(), event.getAction(), event.isFilteredOut(), e.isEventDataVolatile());
      }
    }
    eventContext_ = (RPTRecordEventContext) e.getEventContext();
    if (significantFieldsOccured) {
      // A significant field change flushes every container, not only the one for this event's
      // source.
      flushBuffer();
    }
    return true;
  }

  /**
   * Creates and registers a container the first time a source is seen.
   */
  protected SingleSourceEventFlowDataContainer getDataContainerForSource(Object source) {
    SingleSourceEventFlowDataContainer dataContainer = (SingleSourceEventFlowDataContainer) dataContainers.get(source);
    if (dataContainer == null) {
      dataContainer = new SingleSourceEventFlowDataContainer(source);
      dataContainers.put(source, dataContainer);
    }
    return dataContainer;
  }

  protected String getAdditionalFlushDiagnostic() {
    return null;
  }

  /**
   * Buffer for one event source: records kept by identifier in arrival order, with actions and
   * filtered flags stored at the same positions, plus updates for identifiers that have no
   * buffered record.
   */
  class SingleSourceEventFlowDataContainer {
    private OrderedMap<Object, IRPTRecord> records = new OrderedMap<Object, IRPTRecord>();
    private IntArrayList actions = new IntArrayList();
    private Map<Object, IRPTRecordUpdate> pendingUpdates = new HashMap<Object, IRPTRecordUpdate>();
    /**
     * Bit i marks the record at position i in records as filtered out; positions must move in step
     * with records and actions.
     */
    private BitSet filteredIndexes = new BitSet();

    public SingleSourceEventFlowDataContainer(Object source) {
    }

    /**
     * Returns false when the spec names no significant fields; otherwise checks each updated field
     * position of the update against the cached index array.
     */
    public boolean areSignificantFieldsUpdated(IRPTRecordUpdate update) {
      String[] significantFields = getBufferedSpec().getSignificantFieldNames();
      if (significantFields == null) {
        return false;
      }
      // Indexes are resolved from this update's record context and reused for all later updates
      // until a state event clears them.
      if (significantFieldIndexes == null) {
        IRPTRecordContext context = update.getRecordContext();
        significantFieldIndexes = new int[significantFields.length];
        for (int i = 0; i < significantFields.length; i++) {
          significantFieldIndexes[i] = context.getFieldIndex(significantFields[i]);
        }
      }
      boolean res = false;
      int count = update.getUpdatedNumericFieldCount() + update.getUpdatedStringFieldCount();
      int i = 0;
      while (!res && i < count) {
        res = UtilityFunctions
            .indexOfInArray(update.getUpdatedFieldIndexInRecord(i), significantFieldIndexes) >= 0;
        i++;
      }
      return res;
    }

    /**
     * Applies an update to the buffered record with the same identifier, or else stores it or
     * merges it into a pending update. updateFieldValues and merge only change instances this
     * container made: a foreign record is first copied into an RPTDefaultRecord, and a foreign
     * pending update is converted with createDefaultUpdate.
     */
    public void processRecordUpdate(IRPTRecordUpdate update, boolean isInstanceBeingReused) {
      IRPTRecord record = records.get(update.getIdentifier());
      if (record != null) {
        if (!(record instanceof RPTDefaultRecord)) {
          record = new RPTDefaultRecord(record);
          records.put(record.getIdentifier(), record);
        }
        ((RPTDefaultRecord)record).updateFieldValues(update);
      }
      else {
        IRPTRecordUpdate pendingUpdate = pendingUpdates.get(update.getIdentifier());
        if (pendingUpdate != null) {
          if (!(pendingUpdate instanceof RPTDefaultRecordUpdate)) {
            pendingUpdate = pendingUpdate.createDefaultUpdate();
            pendingUpdates.put(pendingUpdate.getIdentifier(), pendingUpdate);
          }
          ((RPTDefaultRecordUpdate)pendingUpdate).merge(update);
        }
        else {
          // A reused instance may still be changed by its producer, and an incoming
          // RPTDefaultRecordUpdate could later be merged into, so both are copied before being
          // kept.
          if (isInstanceBeingReused || (update instanceof RPTDefaultRecordUpdate)) {
            update = update.createDefaultUpdate();
          }
          pendingUpdates.put(update.getIdentifier(), update);
        }
      }
    }

    public void processRecord(IRPTRecord record, int action, boolean filteredOut, boolean isInstanceBeingReused) {
      if (GlobalSystem.getDiagnosticsCenter() != null) {
        if (GlobalSystem.getDiagnosticsCenter().isEventDiagnosticsEnabled(this)) {
          if (!diagnosticsEnabled) {
            diagnosticsEnabled = true;
          }
        }
        else {
          diagnosticsEnabled = false;
        }
      }
      else {
        diagnosticsEnabled = false;
      }
      // Copies instances the producer may reuse, and incoming RPTDefaultRecord instances, because
      // processRecordUpdate changes any stored RPTDefaultRecord in place.
      if (isInstanceBeingReused || (record instanceof RPTDefaultRecord)) {
        record = new RPTDefaultRecord(record);
      }
      int index = records.indexOfKey(record.getIdentifier());
      // New identifier: appended at the end with its action and filtered flag, and any pending
      // update for it is discarded because the full record supersedes it.
      if (index < 0) {
        records.put(record.getIdentifier(), record);
        actions.add(action);
        if (filteredOut) {
          filteredIndexes.set(records.indexOfKey(record.getIdentifier()));
        }
        recordCount++;
        pendingUpdates.remove(record.getIdentifier());
      }
      else {
        int prevAction = actions.get(index);
        // An insert followed by a remove cancels out: the entry is dropped and the filtered bits
        // above it shift down one position.
        if (action == RPTRecordEvent.EVENT_RECORD_REMOVED && prevAction == RPTRecordEvent.EVENT_RECORD_INSERTED) {
          records.remove(index);
          actions.remove(index);
          UtilityFunctions.removeFromBitSet(filteredIndexes, index);
        }
        else {
          // A remove followed by an insert is reported as a change; in every other case the latest
          // record and action replace the earlier ones and keep the original position.
          if (action == RPTRecordEvent.EVENT_RECORD_INSERTED && prevAction == RPTRecordEvent.EVENT_RECORD_REMOVED) {
            action = RPTRecordEvent.EVENT_RECORD_CHANGED;
          }
          records.put(record.getIdentifier(), record);
          actions.set(index, action);
          if (filteredOut) {
            filteredIndexes.set(index);
          }
          else {
            filteredIndexes.clear(index);
          }
        }
      }
    }

    /**
     * Snapshots the whole container into one event without clearing it; the bit set is cloned so
     * later changes to filteredIndexes do not reach the event.
     */
    public RPTBufferedRecordsEvent createBufferedEvent(Object source) {
      return new RPTBufferedRecordsEvent(source, getEventContext(), records.values().toArray(
              new IRPTRecord[records.size()]), actions.toArray(), pendingUpdates.values().
              toArray(new IRPTRecordUpdate[pendingUpdates.size()]), (BitSet) filteredIndexes.clone(), false);
    }

    /**
     * Takes up to count items, records first and then pending updates. Records are removed from
     * the end, so the event lists them in reverse order, and filtered bits are moved to event
     * positions. Example: records r0 to r3 and count 2: the event gets r3 then r2, and r0 and r1
     * stay. Updates are taken only when count exceeds the record count; otherwise the updates
     * array is null.
     */
    public RPTBufferedRecordsEvent createBufferedEventWithRemoving(int count, Object source) {
      int dataContainerSize = records.size();
      int eventSize = Math.min(count, dataContainerSize);
      IRPTRecord[] eventRecords = new IRPTRecord[eventSize];
      int[] eventActions = new int[eventSize];
      BitSet eventFilteredIndexes = new BitSet();
      for (int i = 0; i < eventRecords.length; i++) {
        dataContainerSize--;
        eventRecords[i] = records.remove(dataContainerSize);
        eventActions[i] = actions.remove(dataContainerSize);
        if (filteredIndexes.get(dataContainerSize)) {
          eventFilteredIndexes.set(i);
        }
        // Clearing the bit of the removed last position keeps the bit set aligned with the shorter
        // record list.
        filteredIndexes.clear(dataContainerSize);
        recordCount--;
      }
      IRPTRecordUpdate[] eventUpdates = null;
      if (count > eventSize) {
        // HashMap iteration order decides which pending updates are taken.
        eventUpdates = new IRPTRecordUpdate[Math.min(count - eventSize, pendingUpdates.size())];
        Iterator<IRPTRecordUpdate> iterator = pendingUpdates.values().iterator();
        for (int i = 0; i < eventUpdates.length; i++) {
          eventUpdates[i] = iterator.next();
          iterator.remove();
        }
      }
      return new RPTBufferedRecordsEvent(source, getEventContext(),
              eventRecords, eventActions, eventUpdates, eventFilteredIndexes, false);
    }

    public void asRecordEvents(List<RPTRecordEvent> records, Object source) {
      if (this.records.size() + pendingUpdates.size() > 0) {
        IRPTEventContext context = getEventContext();
        for (int i = 0, icound = this.records.size(); i < icound; i++) {
          records.add(new RPTRecordEvent(source, context, actions.get(i), this.records.get(i), false));
        }
        for (Iterator iter = pendingUpdates.values().iterator(); iter.hasNext();) {
          records.add(new RPTRecordEvent(source, context, (IRPTRecordUpdate) iter.next(), false));
        }
      }
    }

    public boolean isEmpty() {
      return records.size() == 0 && pendingUpdates.size() == 0;
    }

    /**
     * Counts records and pending updates together; the limit in flushAndStopBuffering uses this
     * measure.
     */
    public int size() {
      return records.size() + pendingUpdates.size();
    }

    public void clear() {
      records.clear();
      actions.clear();
      pendingUpdates.clear();
      filteredIndexes = new BitSet();
    }
  }

  /**
   * Shared creator that builds this element from an RPTBufferedRecordsElementSpec.
   */
  public static IRPTElementCreator getDefaultElementCreator() {
    return elementCreator;
  }


}
