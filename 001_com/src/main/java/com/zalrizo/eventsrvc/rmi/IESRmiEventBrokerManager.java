package com.zalrizo.eventsrvc.rmi;

import com.zalrizo.eventsrvc.ESInitializationInfoHolder;

/* RMI interface to the event broker manager.
 * XML data is passed as strings.
 */

public interface IESRmiEventBrokerManager extends java.rmi.Remote
{
    /**
     * XML is sent as strings; callers parse the reply with XMLData.valueOf.
     */
    public String getEventBrokerProperties( String arg1 ) throws java.rmi.RemoteException;

    public String[] registerEventBroker( String eventBrokerName,
                                           String inputDataAsString )
        throws java.rmi.RemoteException;

    /**
     * The adapter passes the broker name it was given.
     */
    public void unregisterEventBroker( String eventBrokerName ) throws java.rmi.RemoteException;

    /**
     * The adapter passes the local broker name and the adjacent broker name in these two slots.
     */
    public String[] registerEventBrokerConnection( String eventBrokerName,
                                                   String adjacentEventBrokerName )
        throws java.rmi.RemoteException;

    public String[] registerMultipleEventBrokerConnections( String eventBrokerName,
                                                            String[] destinationEventBrokers )
        throws java.rmi.RemoteException;

    public int getTopicId( String topicName ) throws java.rmi.RemoteException;
    /**
     * The returned ids are expected to be in the same order as the names passed in.
     */
    public int[] getTopicIds( String[] topicName ) throws java.rmi.RemoteException;
    public String getTopicName( int topicId ) throws java.rmi.RemoteException;
    public String[] getTopicNames( int[] topicId ) throws java.rmi.RemoteException;
    public void registerTopic( int topicId, String topicName ) throws java.rmi.RemoteException;
    public void registerTopics( int[] topicId, String[] topicName ) throws java.rmi.RemoteException;

    /**
     * The holder is returned by value over RMI, so it must be serializable.
     */
    public ESInitializationInfoHolder getInitializationInfo( ) throws java.rmi.RemoteException;

    public int getEventBrokerId() throws java.rmi.RemoteException;
}
