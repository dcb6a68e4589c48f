/*
 * Handles record names the user is not entitled to by passing every request straight to the record
 * facility proxy named at construction, with no entitlement logic of its own. setProxy ignores the
 * entitled proxy it is given.
 */
package com.zalrizo.recorddata.entitlement;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordFacilityListener;
import com.zalrizo.recorddata.IRDRecordFacilityProxy;
import com.zalrizo.recorddata.RDException;
import com.zalrizo.util.GlobalSystem;

import java.util.Set;

public class RDForwardingNonEntitledNamesHandler implements IRDNonEntitledNamesHandler {
  /**
   * The proxy is resolved once here, and an RDException from the lookup aborts construction.
   */
  public RDForwardingNonEntitledNamesHandler( String recordFacility ) throws RDException {
    this.recordFacilityProxy = GlobalSystem.getRecordFacilityProxy( recordFacility );
  }

  private final IRDRecordFacilityProxy recordFacilityProxy;

  @Override
  public void setProxy( RDEntitledRecordFacilityProxy entitledProxy ) {
  }

  @Override
  public void subscribe( IRDRecordFacilityListener listener, String... recordNames ) {
    recordFacilityProxy.subscribe( listener, recordNames );
  }

  @Override
  public void unsubscribe( IRDRecordFacilityListener listener, String... recordNames ) {
    recordFacilityProxy.unsubscribe( listener, recordNames );
  }

  @Override
  public void unsubscribeListener( IRDRecordFacilityListener listener ) {
    recordFacilityProxy.unsubscribeListener( listener );
  }

  @Override
  public void unsubscribeAllListeners( String... recordNames ) {
    recordFacilityProxy.unsubscribeAllListeners( recordNames );
  }

  @Override
  public IRDRecord[] getCachedRecords( String... recordNames ) {
    return recordFacilityProxy.getCachedRecords( recordNames );
  }

  @Override
  public IRDRecord[] getRemoteRecords( long timeout, String... recordNames ) {
    // The target takes the names first and the timeout last, the reverse of this method's
    // parameter order.
    return recordFacilityProxy.getRemoteRecords( recordNames, timeout );
  }

  @Override
  public IRDRecord[] getRecordsAndSubscribe( IRDRecordFacilityListener listener, String... recordNames ) {
    return recordFacilityProxy.getRecordsAndSubscribe( listener, recordNames );
  }

  @Override
  public String[] getChildRecordNames( String recordName ) {
    return recordFacilityProxy.getChildRecordNames( recordName );
  }

  @Override
  public Set<String> getAllRecordNames() {
    return recordFacilityProxy.getAllRecordNames();
  }
}
