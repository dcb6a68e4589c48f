/*
 * Fallback handler for record names that fail entitlement. It holds no records and ignores
 * subscription calls. Every record lookup returns an array of nulls, one slot per requested name.
 * Child and full-name lookups return empty results, and the proxy passed to setProxy is only
 * stored.
 */
package com.zalrizo.recorddata.entitlement;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordFacilityListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class RDDefaultNonEntitledNamesHandler implements	IRDNonEntitledNamesHandler {

	protected RDEntitledRecordFacilityProxy proxy_;	

    /**
     * Shared read-only empty set returned by getAllRecordNames, so callers can't add names to it.
     */
    protected static final Set<String> EMPTY_RECORD_NAMES = Collections.unmodifiableSet(new HashSet<String>(1));

    public RDDefaultNonEntitledNamesHandler() {}

    public RDDefaultNonEntitledNamesHandler(String serviceName) {
        
    }

    @Override
    public void setProxy(RDEntitledRecordFacilityProxy proxy) {
        this.proxy_ = proxy;
    }

    @Override
    public IRDRecord[] getCachedRecords(String... recordNames) {
        return prepareRecords(recordNames);
    }

    @Override
    public IRDRecord[] getRemoteRecords(long timeoutMillis, String... recordNames) {
        return prepareRecords(recordNames);
    }

    @Override
    public IRDRecord[] getRecordsAndSubscribe(IRDRecordFacilityListener listener, String... recordNames) {
        return prepareRecords(recordNames);
    }

    @Override
    public void subscribe(IRDRecordFacilityListener listener, String ... recordNames) {
    }

    @Override
    public void unsubscribe(IRDRecordFacilityListener listener, String ... recordNames) {
    }

    @Override
    public void unsubscribeListener(IRDRecordFacilityListener listenerToRemove) {
    }

    @Override
    public void unsubscribeAllListeners(String ... recordNames) {
    }

    @Override
    public String[] getChildRecordNames(String parentName) {
        // A new empty array on each call.
        return new String[0];
    }

    @Override
    public Set<String> getAllRecordNames() {
        return EMPTY_RECORD_NAMES;
    }

    /**
     * Slot i stands for recordNames[i], and each slot stays null, so callers see no record for any
     * name; an empty request gives an empty array.
     */
    IRDRecord[] prepareRecords(String[] recordNames) {
        IRDRecord[] resultRecords = new IRDRecord[recordNames.length];
        for (int i = resultRecords.length; --i >= 0;) {
            resultRecords[i] = null;
        }
        return resultRecords;
    }
}
