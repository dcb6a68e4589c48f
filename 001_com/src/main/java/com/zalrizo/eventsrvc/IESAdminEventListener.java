package com.zalrizo.eventsrvc;

/**
 * Listener for admin events of a topic. initialize binds it to a non-null broker and topic, and
 * close releases it.
 */
public interface IESAdminEventListener extends IESEventListener
{
  /**
   * Initialize this event listener for the specified <code>eventBroker</code>
   * and <code>topic</code>.
   * 
   * @param eventBroker the <code>ESEventBroker</code> that this listener will in
   *        turn listen to <code>topic</code> for. Cannot be <code>null</code>.
   *        
   * @param topic the <code>String</code> topic that the listener will listen to.
   *        Cannot be <code>null</code>   
   */
  public abstract void initialize(ESEventBroker eventBroker, String topic);

  public abstract void close();
}
