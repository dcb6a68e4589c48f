/*
 * Table element whose records take values from targeting events as well as from ordinary record
 * events. Each record's subscription with the targeting event processor is updated when the record
 * is added, removed, or changed in fields that drive subscriptions, and
 * setTargetedFieldsSubscribed switches all records at once. A targeting event is matched to
 * subscribed records, and each of those records recalculates its targeted fields. Changed records
 * are sent either as one RPTTableEvent each or, once their count reaches the spec's buffering
 * threshold, as one RPTBufferedRecordsEvent. prepare must run before events arrive, because it
 * creates the processor.
 */
package com.zalrizo.report.table.targetedtable;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTGroupEvent;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.buffered.record.RPTBufferedRecordsEvent;
import com.zalrizo.report.chainreport.RPTChainReport;
import com.zalrizo.report.chainreport.RPTInternalChainReportEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.table.IRPTTableRecord;
import com.zalrizo.report.table.RPTCalculationReason;
import com.zalrizo.report.table.RPTTableData;
import com.zalrizo.report.table.RPTTableElement;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.report.table.RPTTableEvent;
import com.zalrizo.report.targeting.IRPTTargetedEventListener;
import com.zalrizo.report.targeting.RPTTargetingEventProcessor;
import com.zalrizo.report.targeting.RPTTargetingRecordEvent;
import com.zalrizo.report.targeting.RPTTargetingRecordGroupEvent;
import com.zalrizo.report.targeting.RPTTargetingRecordSubscriptions;
import com.zalrizo.util.EmptyArrays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class RPTTargetedTableElement<Spec extends RPTTargetedTableElementSpec> extends RPTTableElement<Spec>
	implements IRPTTargetedEventListener {
	
	/**
	 * Default creator: it builds this element from a RPTTargetedTableElementSpec and rethrows
	 * structure errors as report creation errors.
	 */
	private static IRPTElementCreator elementCreator = new RPTAbstractElementCreator() {

		@Override
		public Class getElementClass() {
			return RPTTargetedTableElement.class;
		}

		@Override
		public Class getElementSpecClass() {
			return RPTTargetedTableElementSpec.class;
		}

		@Override
		public IRPTElement createReportElement(IRPTElementSpec elementSpec)	throws RPTReportCreationException {
			try {
				return new RPTTargetedTableElement( (RPTTargetedTableElementSpec)elementSpec );
			} catch (RPTElementStructureException e) {
				throw new RPTReportCreationException( e );
			}
		}
		
	};
	
	public static IRPTElementCreator getDefaultElementCreator() {
		return elementCreator;
	}
	
	public RPTTargetedTableElement(RPTTableElementSpec tableElementSpec)
		throws RPTElementStructureException {
		// A plain table spec is wrapped in a new targeted spec, so spec_ can later be cast to
		// RPTTargetedTableElementSpec; a targeted spec is used as is.
		super((Spec) (tableElementSpec instanceof RPTTargetedTableElementSpec ? 
			(RPTTargetedTableElementSpec)tableElementSpec : new RPTTargetedTableElementSpec(tableElementSpec)));
	}
	
	@Override
	public synchronized void processEvent(RPTEvent reportEvent) {
		// Chain report events are not passed to the base class. They set the containing chain
		// report when an element was added and clear it to null for any other action.
		if (reportEvent instanceof RPTInternalChainReportEvent)
			chainReport_ = ((RPTInternalChainReportEvent)reportEvent).getAction()==RPTInternalChainReportEvent.ACTION_ELEMENT_ADDED ?
					((RPTInternalChainReportEvent)reportEvent).getSourceChainReport() : null;
		else
			super.processEvent(reportEvent);
		// Pending targeting requests run after every event except a state event that is not the
		// last one, so a run of state events triggers them once, at its end.
		if (!(reportEvent instanceof RPTStateEvent) || ((RPTStateEvent)reportEvent).isLast())
			targetingEventProcessor.executeRequest();
	}
	
    @Override
	protected void processGroupEventImpl(RPTGroupEvent event) {
		if (event instanceof RPTTargetingRecordGroupEvent)
			processGroupTargetingRecordEvent( (RPTTargetingRecordGroupEvent)event );
		else
			super.processGroupEventImpl( event );
	}

	@Override
	public void processSingleEvent(RPTEvent reportEvent) {
		if (reportEvent instanceof RPTTargetingRecordEvent)
			processTargetingRecordEvent( (RPTTargetingRecordEvent)reportEvent );
		else
			super.processSingleEvent( reportEvent );
	}

	@Override
	public RPTChainReport getContainingChainReport() {
		return chainReport_;
	}

	@Override
	protected void onRecordAdded(IRPTTableRecord tableRecord) {
		super.onRecordAdded(tableRecord);
		//update subscription on new record
		updateRecordSubscription((RPTTargetedTableRecord)tableRecord,true,false);
	}

	@Override
	protected void onRecordRemoved(IRPTTableRecord tableRecord) {
		super.onRecordRemoved(tableRecord);
		// Removal passes subscribe false, which updateRecordSubscription lets through even when
		// subscriptions are switched off, so a removed record is always unsubscribed from the
		// processor.
		updateRecordSubscription((RPTTargetedTableRecord)tableRecord, false, true);
	}

	@Override
	protected synchronized void changeRecordImpl(IRPTRecord newRecord,@Nonnull IRPTTableRecord oldRecord, RPTEvent changeEvent) {
		super.changeRecordImpl(newRecord,oldRecord,changeEvent);
		updateRecordSubscriptionIfNeeded(oldRecord,changeEvent);
	}

	@Override
	protected synchronized IRPTRecordUpdate updateRecord(IRPTRecordUpdate recordUpdate, RPTEvent updateEvent) {
		recordUpdate = super.updateRecord(recordUpdate,updateEvent);
		// The base update may return null, and then no subscription check is made.
		if (recordUpdate!=null)
			updateRecordSubscriptionIfNeeded((IRPTTableRecord)recordUpdate,updateEvent);
		return recordUpdate;
	}
	
	protected void updateRecordSubscriptionIfNeeded(IRPTTableRecord tableRecord, RPTEvent reportEvent) {
		// Targeting events are skipped here because processTargetingRecordEvent handles their
		// records. For other events the subscription is refreshed only if a field that drives
		// subscriptions changed.
		if (!(reportEvent instanceof RPTTargetingRecordEvent)) {
			RPTTargetedTableData tableData = (RPTTargetedTableData)getTableData();
			boolean subscriptionFieldsChanged = tableData.wereSubscriptionFieldsChanged();
			if (subscriptionFieldsChanged)
				updateRecordSubscription((RPTTargetedTableRecord)tableRecord,false,false);
		}
	}

	@Override
	protected void prepare() {
		super.prepare();
		// Created in prepare, so processEvent and the subscription methods need prepare to have
		// run first.
		targetingEventProcessor = new RPTTargetingEventProcessor<RPTTargetedTableElement>(this);
	}

	@Override
	protected RPTTableData createTableData() {
		return new RPTTargetedTableData(getTableSpec());
	}

	@Override
    protected IRPTTableRecord createTableRecord(IRPTRecord record, RPTEvent contextEvent) {
		RPTTargetedTableData tableData = (RPTTargetedTableData)getTableData();
    	RPTTargetedTableRecord tableRecord = new RPTTargetedTableRecord(tableData,record);
        // Flags are cleared first, so afterwards they come only from the RECORD_CREATED
        // calculation.
        tableData.markAllFieldsNonChanged();
        tableRecord.calculateFieldValues(this,contextEvent,RPTCalculationReason.RECORD_CREATED);
        tableRecord.setSourceRecord(null);
        // The default comes from isRecordSubscribedByDefault, which is true here and can be
        // overridden.
        tableRecord.subscribed_ = isRecordSubscribedByDefault();
        return tableRecord;
    }
	
	protected void processTargetingRecordEvent(RPTTargetingRecordEvent targetingRecordEvent) {
		// The event is handled when table-wide subscription is on, or when it is marked as
		// requested even though subscription is off.
		if (getTargetedFieldsSubscribed() || targetingRecordEvent.isRequested()) {
			Collection<RPTTargetingRecordSubscriptions> recordsSubscriptions = targetingEventProcessor.getSubscriptionsForTargetingEvent(targetingRecordEvent);
			// Buffering depends on the number of matched subscriptions. With the default threshold
			// of 10, 12 matches produce one buffered event, while 9 matches produce up to nine
			// single table events.
			List<IRPTRecordUpdate> bufferList = recordsSubscriptions.size() >= ((RPTTargetedTableElementSpec)spec_).getTargetingBufferingThreshold() ? 
					new ArrayList<IRPTRecordUpdate>(recordsSubscriptions.size()) : null;
			RPTTargetedTableData tableData = (RPTTargetedTableData)getTableData();
			for (RPTTargetingRecordSubscriptions recordSubscriptions : recordsSubscriptions) {
				RPTTargetedTableRecord tableRecord = (RPTTargetedTableRecord)recordSubscriptions.getRecord();
				// A record whose own targeted subscription is off is skipped even if the processor
				// matched it.
				if (tableRecord.areTargetedFieldsSubscribed()) {
					tableRecord.processTargetingDataSourceEvent(targetingRecordEvent,recordSubscriptions,this);
					// wereFieldsChanged reads the shared table data flags left by this record's
					// processing, so only records whose values changed are reported.
					if (tableData.wereFieldsChanged())
						if (bufferList!=null)
							bufferList.add(tableRecord);
						else
							fireRPTEvent(new RPTTableEvent(this,getEventContext(),tableRecord,true));
				}
			}
			
			// The buffered event carries no added records and no removed indices, only the
			// updates. It is not fired when no record changed.
			if (bufferList!=null && !bufferList.isEmpty()) {
				fireRPTEvent(new RPTBufferedRecordsEvent(this,getEventContext(),IRPTRecord.EMPTY_ARRAY,EmptyArrays.INT_ARRAY,bufferList.toArray(new IRPTRecordUpdate[bufferList.size()]),true));
			}
		}
	}
	
	/**
	 * Same matching and recalculation as processTargetingRecordEvent, but no events are fired.
	 * Changed records go into recordUpdateMap keyed by identifier, so a record changed several
	 * times appears only once.
	 */
	protected void processTargetingRecordEventQuietly(RPTTargetingRecordEvent targetingRecordEvent,Map<Object,IRPTRecordUpdate> recordUpdateMap) {
		if (getTargetedFieldsSubscribed() || targetingRecordEvent.isRequested()) {
			Collection<RPTTargetingRecordSubscriptions> recordsSubscriptions = targetingEventProcessor.getSubscriptionsForTargetingEvent(targetingRecordEvent);
			RPTTargetedTableData tableData = (RPTTargetedTableData)getTableData();
			for (RPTTargetingRecordSubscriptions recordSubscriptions : recordsSubscriptions) {
				RPTTargetedTableRecord tableRecord = (RPTTargetedTableRecord)recordSubscriptions.getRecord();
				if (tableRecord.areTargetedFieldsSubscribed()) {
					tableRecord.processTargetingDataSourceEvent(targetingRecordEvent,recordSubscriptions,this);
					if (tableData.wereFieldsChanged())
						recordUpdateMap.put(tableRecord.getIdentifier(),tableRecord);
				}
			}
		}
	}

	protected void processGroupTargetingRecordEvent(RPTTargetingRecordGroupEvent groupEvent) {
		int eventCount = groupEvent.getEventCount();
		int recordCountEstimate = -1;
		List<IRPTRecordUpdate> bufferList = null;
		RPTTargetedTableData tableData = (RPTTargetedTableData)getTableData();
		for (int i=0; i<eventCount; i++) {
			RPTTargetingRecordEvent targetingRecordEvent = groupEvent.getEventAt(i);
			if (getTargetedFieldsSubscribed() || targetingRecordEvent.isRequested()) {
				Collection<RPTTargetingRecordSubscriptions> recordsSubscriptions = targetingEventProcessor.getSubscriptionsForTargetingEvent(targetingRecordEvent);
				// Buffering is decided once, from the first handled event. For example, 5 events
				// with 3 subscriptions on the first event give an estimate of 15, which with
				// threshold 10 buffers the whole group into one event.
				if (recordCountEstimate<0) {
					recordCountEstimate = eventCount*recordsSubscriptions.size();
					if (recordCountEstimate>0 && recordCountEstimate>=((RPTTargetedTableElementSpec)spec_).getTargetingBufferingThreshold())
						bufferList = new ArrayList<IRPTRecordUpdate>(recordCountEstimate);
				}
				
				for (RPTTargetingRecordSubscriptions recordSubscriptions : recordsSubscriptions) {
					RPTTargetedTableRecord tableRecord = (RPTTargetedTableRecord)recordSubscriptions.getRecord();
					if (tableRecord.areTargetedFieldsSubscribed()) {
						tableRecord.processTargetingDataSourceEvent(targetingRecordEvent,recordSubscriptions,this);
						if (tableData.wereFieldsChanged()) {
							if (bufferList!=null)
								bufferList.add(tableRecord);
							else
								fireRPTEvent(new RPTTableEvent(this,getEventContext(),tableRecord,true));
						}
					}
				}
			}
		}
		
		if (bufferList!=null && !bufferList.isEmpty()) {
			fireRPTEvent(new RPTBufferedRecordsEvent(this,getEventContext(),IRPTRecord.EMPTY_ARRAY,EmptyArrays.INT_ARRAY,bufferList.toArray(new IRPTRecordUpdate[bufferList.size()]),true));
		}
	}

	protected void updateRecordSubscription(RPTTargetedTableRecord tableRecord, boolean subscribe, boolean unsubscribe) {
		// Subscribing needs both table-wide and record-level subscription to be on. Unsubscribing,
		// or a refresh with subscribe false, always reaches the processor.
		if (!subscribe || (getTargetedFieldsSubscribed() && tableRecord.areTargetedFieldsSubscribed())) {
			RPTTargetedTableData tableData = (RPTTargetedTableData)getTableData();
			targetingEventProcessor.updateSubscriptions(this,tableRecord,tableData,subscribe,unsubscribe);
		}
	}

    @Override
	protected synchronized void clearState() {
		super.clearState();
		// Base state and processor subscriptions are cleared together under the element lock.
		targetingEventProcessor.clearState();
	}

	public boolean getTargetedFieldsSubscribed() {
		return targetedFieldsSubscribed_;
	}

	public void setTargetedFieldsSubscribed(boolean forcedSubscription) {
		// The records are walked only when the flag really changes: turning it on subscribes each
		// record, and turning it off unsubscribes each.
		if (targetedFieldsSubscribed_!=forcedSubscription) {
			targetedFieldsSubscribed_ = forcedSubscription;
			for (IRPTRecord record : this)
				updateRecordSubscription((RPTTargetedTableRecord)record,targetedFieldsSubscribed_,!targetedFieldsSubscribed_);
		}
	}

	public boolean isRecordSubscribedByDefault() {
		return true;
	}

	private RPTTargetingEventProcessor<RPTTargetedTableElement> targetingEventProcessor;
	/**
	 * Starts true, so a new record subscribes unless this is switched off or the record's own flag
	 * is off.
	 */
	private boolean targetedFieldsSubscribed_ = true;
	/**
	 * Set only by chain report events in processEvent, and returned by getContainingChainReport.
	 */
	private RPTChainReport chainReport_;
}
