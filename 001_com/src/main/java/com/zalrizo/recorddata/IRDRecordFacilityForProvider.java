package com.zalrizo.recorddata;

import com.zalrizo.recorddata.event.RDFeedEvent;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Facility view used by providers to publish records and report failures.
 */
public interface IRDRecordFacilityForProvider extends IRDRecordFacility {
    void recordChanged(IRDRecord pRecord);

    /**
     * Never returns null.
     */
    @Nonnull
    IRDRecord getRecordForPublishing(String pName, String pProviderName);

    void onProviderFailure(RDProvider pProvider);

    void fireRDEvent(RDFeedEvent pEvent);

    boolean isRecordForProvider(String pRecordName, String pProviderName);

    /**
     * Returns the object to lock on for the given record.
     */
    Object getLockObjForRecord(IRDRecord pRecord);

    String getName();

    /**
     * The boolean flag selects the names that should be subscribed on the provider instead of the
     * names already subscribed on it.
     */
    Set<String> getRecordNamesForProvider(RDProvider pProvider, boolean pNamesForSubscription);

    IRDRecordContext getContext();

    IRDRecordCleaner getCustomRecordCleaner();

    int getDiagnosticsLevel();

    void addPropertyListener(IRDPropertyListener pListener);

    void removePropertyListener(IRDPropertyListener pListener);
}
