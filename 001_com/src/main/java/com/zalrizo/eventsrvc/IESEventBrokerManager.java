package com.zalrizo.eventsrvc;

import com.zalrizo.util.xml.XMLData;

/**
 * Interface for an EventBroker manager, allows
 * <code>EventBroker</code>'s to register for external
 * connections and retrieve information about other
 * <code>EventBroker</code>'s in a distributed, remote
 * environment where the <code>EventBroker</code> topology
 * is not known.
 */
public interface IESEventBrokerManager 
{
  /**
   * Initialize this EventBroker manager instance.
   * Allows this implementing class with specific
   * state to initialize in a pluggable way.
   * 
   * @exception Exception if can't initialize this EventBroker manager
   */
  void initialize() throws Exception ;
  
  /**
   * Returns the stored properties for the named broker.
   */
  public abstract XMLData getEventBrokerProperties( String eventBrokerName );

  /**
   * Register an <code>EventBroker</code> with the <code>EventBrokerManager</code>.
   * 
   * @param eventBrokerName The <code>String</code> name of the
   *                        <code>EventBroker</code> to register.
   *                        
   * @param brokerProps <code>XMLData</code> declaring properties for 
   *                    adapter instance to allow complete communication with the
   *                    client <code>EventBroker</code>.
   *                    
   * @return Array of <code>XMLData</code> representing properties for adapter instances
   *         to be used if initiating an outgoing connection to adjacent <code>EventBroker</code>'s. 
   */
  public abstract XMLData[] registerEventBroker( String eventBrokerName, XMLData brokerProps );

  /**
   * Removes the registration of the named broker.
   */
  public abstract void unregisterEventBroker( String eventBrokerName );

  /**
   * Registers a connection between two named brokers and returns adapter properties as XMLData
   * entries.
   */
  public abstract XMLData[] registerEventBrokerConnection(String endPointA, String endPointB );
  
  /**
   * Registers connections from one broker to each of the listed destinations in a single call.
   */
  public abstract XMLData[] registerMultipleEventBrokerConnections(String eventBrokerName, String [] destinationEventBrokers);


  /**
   * Get the unique ID of a topic over all
   * <code>EventBroker</code> <code>topics</code>.
   * 
   * @param topicName Topic name whose ID to return.
   * 
   * @return <code>int</code> topic ID
   */
  public abstract int getTopicId( String topicName );
  /**
   * Bulk forms of the topic lookups, taking and returning arrays.
   */
  public abstract int [] getTopicIds( String [] topicNames );

  public abstract String getTopicName( int topicId );
  public abstract String [] getTopicNames( int [] topicIds );

  /**
   * Registers a topic id for a name. The bulk form takes arrays of ids and names.
   */
  public abstract void registerTopic( int topicId, String topicName );
  public abstract void registerTopics( int [] topicIds, String [] topicNames );

  /**
   * The remaining queries return initialization info and an EventBroker id.
   */
  public abstract ESInitializationInfoHolder getInitializationInfo();
  public abstract int getEventBrokerId();
}
