/*
 * Callback that receives the proxy of an event broker once a connection is established.
 */
package com.zalrizo.eventsrvc;

public interface IESConnectionEstablishedHandler
{
  public abstract void onConnectionEstablished (ESEventBrokerProxy proxy);
}
