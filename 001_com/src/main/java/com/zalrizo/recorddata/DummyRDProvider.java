/*
 * Provider backed by no real feed. It starts in the "connected" status and only logs subscribe,
 * unsubscribe and resubscribe calls, at medium diagnostics level or above. It accepts every
 * command. Disconnecting fires a disconnected event, and reconnecting fires a disconnected event
 * and then a reconnected event.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

public class DummyRDProvider extends RDProvider {
  @Override
  protected String getInitialStatus() {
    return "connected";
  }

  @Override
  public void subscribe(IRDRecord pRecord) {
    logDebug("Subscribing to record " + pRecord.getName());
  }

  @Override
  protected void unsubscribe(String pRecordName) {
    logDebug("Unsubscribing from record " + pRecordName);
  }

  @Override
  protected void resubscribe(IRDRecord pRecord) {
    logDebug("Resubscribing to record " + pRecord.getName());
  }

  @Override
  protected void onRecordUpdate(IRDRecord pRecord, Object pSourceRecord) {
  }

  @Override
  protected boolean disconnectImpl() throws Exception {
    fireDataFeedDisconnected(null, null);

    return false;
  }

  @Override
  protected void reconnectImpl() throws Exception {
    fireDataFeedDisconnected(null, null);
    fireDataFeedReconnected();
  }

  @Override
  protected void createAliveWatcher(XMLData pConfig) {}

  @Override
  protected boolean isSupportedCommand(String pCommand) {
    return true;
  }

  @Override
  protected void executeCommandImpl(String pCommand, Configurator pProperties) throws Exception {
    // The base class runs the command first; the debug line then includes the properties only at
    // medium diagnostics level or above.
    super.executeCommandImpl(pCommand, pProperties);

    GlobalSystem.getLogFacility().debug().write(getName(),
      "Executed command '" + pCommand + "'" + (isMediumDiagnosticsLevel() ? " with properties " + pProperties : "."));
  }

  @Override
  protected void setInitialDataImpl(IRDRecord pRecord) {
    // Base initial data is set first, then tag 1141 is written on top with the name returned by
    // RDRecordFacilityProxyBase.getL1RecordName.
    super.setInitialDataImpl(pRecord);

    setFieldValue(pRecord, 1141, RDRecordFacilityProxyBase.getL1RecordName(pRecord.getName()));
  }

  /**
   * Checks whether the diagnostics level is at least medium.
   */
  private boolean isMediumDiagnosticsLevel() {
    return getRecordFacility().getDiagnosticsLevel() >= IRDRecordFacility.MEDIUM_DIAGNOSTICS_LEVEL;
  }

  /**
   * Messages go out under "facility::provider" naming and are dropped below medium diagnostics
   * level.
   */
  private void logDebug(Object pMessage) {
    if (isMediumDiagnosticsLevel()) {
      GlobalSystem.getLogFacility().debug().write(getRecordFacility().getName() + "::" + getName(), pMessage);
    }
  }
}
