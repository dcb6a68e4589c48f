/*
 * When configured to, keeps for each parent name the child records seen changing, rebuilds the
 * parent through updateParentRecord after each child change, and publishes the parent too.
 * Children share their parent's lock object, and config decides whether children also go to
 * subscribers. A timer task writes only parentless record names to the cache resource file.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.TimerTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Record facility that can populate parent records from their child records.
 */
public abstract class RDChainedRecordFacility extends RDRecordFacility { 

    private boolean autoPopulateParentRecords = true;

    private boolean sentChildRecords = true;

    /**
     * Created only when auto-population is on; every use is guarded by
     * isAutoPopulateParentRecords, so it stays null otherwise.
     */
    private Map<String, List<IRDRecord>> childRecordsByParent2;

    public RDChainedRecordFacility(RDConfigProvider configProvider, RDMultiRecordContext templateContext) throws BadConfigFileException {
        super(configProvider, templateContext);
        autoPopulateParentRecords = configProvider.getAutoPopulateParentRecord();
        if (autoPopulateParentRecords) {
            childRecordsByParent2 = new HashMap<String, List<IRDRecord>>();
            sentChildRecords = configProvider.isSentChildRecords();
        }
    }

    /**
     * A child whose parent is cached joins the parent's list once, the parent is rebuilt from all
     * children seen so far, and recordChanged recurses on the parent, climbing until a record has
     * no parent or its parent isn't cached.
     */
    @Override
    public void recordChanged(IRDRecord record) {
        super.recordChanged(record);
        IRDRecord parentRecord = null;
        String parentRecordName = record.getParentRecordName();
        if (isAutoPopulateParentRecords() && parentRecordName != null) {
            parentRecord = getCachedRecord(parentRecordName);
            if (parentRecord != null) {
                List<IRDRecord> childRecords = childRecordsByParent2.get(parentRecordName);
                if (childRecords == null) {
                    childRecords = new ArrayList<IRDRecord>();
                    childRecords.add(record);
                    childRecordsByParent2.put(parentRecordName, childRecords);
                }
                else if (!childRecords.contains(record)) {
                    childRecords.add(record);
                }
                updateParentRecord(parentRecord, childRecords);
                // propagate the updated parent record as well
                recordChanged(parentRecord); 
            }
        }
    }

    /**
     * Returns the cached parent as the lock for its children, so child writes and
     * updateParentRecord share one lock; only one level is climbed.
     */
    @Override
    public Object getLockObjForRecord(IRDRecord record) {
        IRDRecord targetRecord = record;
        String parentRecordName = record.getParentRecordName();
        if (isAutoPopulateParentRecords() && parentRecordName != null) {
            IRDRecord parentRecord = getCachedRecord(parentRecordName);
            if (parentRecord != null) {
                targetRecord = parentRecord;
            }
        }
        return targetRecord;
    }

    protected abstract void updateParentRecord(IRDRecord parentRecord, List<IRDRecord> childRecords);

    /**
     * Child records reach subscribers only when isSentChildRecords is true; parents, and all
     * records without auto-population, always do.
     */
    @Override
    protected void updateSubscribers(IRDRecord record) {
        if (!isAutoPopulateParentRecords() 
                || (record.getParentRecordName() == null 
                    || isSentChildRecords())) {
            super.updateSubscribers(record);
        }
    }
    
    protected boolean isAutoPopulateParentRecords() {
        return autoPopulateParentRecords;
    }
    
    protected boolean isSentChildRecords() {
        return sentChildRecords;
    }
    
    @Override
    public FacilityMode getFacilityMode() {
        return autoPopulateParentRecords ? FacilityMode.L1: super.getFacilityMode();
    }

    /**
     * The map is keyed by parent name, so a child list is dropped only when recordName is a
     * parent.
     */
    @Override
    protected boolean unsubscribe(String recordName, boolean publishEvent) {
        boolean retVal = super.unsubscribe(recordName, publishEvent);
        if (retVal && isAutoPopulateParentRecords()) {
            childRecordsByParent2.remove(recordName);
        }
        return retVal;
    }
    
    @Override
    protected TimerTask createCacheResourceTask(final String cacheResourceFile) {
        return new TimerTask() {
            @Override
            protected void onTimerEvent() {
                // Names are collected under the recordsName_ lock, the file is written after it is
                // released, and nothing is written when no parentless record exists.
                List<String> quotes = new ArrayList<String>();
                synchronized (recordsName_) {
                    for (IRDRecord record : recordsName_.values()) {
                        // Write only L1 records
                        String parentRecordName = record.getParentRecordName();
                        if (parentRecordName == null) {
                            quotes.add(record.getName());
                        }
                    }
                }
                if (quotes.size() > 0) {
                    writeSymbolList(cacheResourceFile, quotes.toArray(new String[quotes.size()]));
                }
            }
        };
    }
}
