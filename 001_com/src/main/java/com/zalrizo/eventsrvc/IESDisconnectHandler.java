package com.zalrizo.eventsrvc;

/**
 * Notified with the broker name when a broker disconnects.
 */
public interface IESDisconnectHandler
{
  /**
   * @param  eventBrokerName        The <code>String</code> name of the
   *                                EventBroker to disconnect.
   */
  public abstract void onDisconnect(String eventBrokerName);
}
