package com.zalrizo.report.distribution.adapters.eventservice;

import com.zalrizo.eventsrvc.ESEventBrokerProxy;
import com.zalrizo.eventsrvc.IESConnectionEstablishedHandler;
import com.zalrizo.eventsrvc.IESDisconnectHandler;
import com.zalrizo.report.util.RPTReportListenerReconnectingWrapper;
import com.zalrizo.util.CollectedException;
import com.zalrizo.util.GlobalSystem;

/**
 * The instance of that class is responsible to reconnect and disconnect remote
 * listeners when connection restored or disconnected.
 */
public class RPTESReportListenerReconnector implements IESConnectionEstablishedHandler, IESDisconnectHandler {

  /** Called when connection to the event service restored. Try to reconnect all listeners. */
  @Override
  public void onConnectionEstablished(ESEventBrokerProxy p) {
    // reconnect all listeners
    RPTReportListenerReconnectingWrapper.reconnectAll();
  }

  /**
   * Report all listeners being disconnected. When some of listeners cannot be disconnected
   * collected exception being logged.
   */
  @Override
  public void onDisconnect(String reason) {
    try {
      // Passes true to disconnectAll. Failures from individual listeners are collected into one
      // exception, which is logged, not rethrown, so the disconnect callback never fails.
      RPTReportListenerReconnectingWrapper.disconnectAll(true);
    } catch (CollectedException e) {
      GlobalSystem.getLogFacility().error().write(new Object[]{"Cannon disconnect some of listeners\n", e});
    }
  }
}
