package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.engine.schedule.ELTConnectionInterval;
import com.zalrizo.util.value.datetime.SubSecondPrecision;

import java.util.Iterator;

/**
 * <code>IELTConnectionConfig</code> defines interface of connection configuration data structure.
 * 
 *
 */
public interface IELTConnectionConfig
{
    /**
     * Returns connection name.
     * 
     * @return connection name.
     */
    ELTConnectionName getConnectionName();
    
    /**
     * Returns protocol version used by connection.
     * 
     * @return protocol version used by connection.
     */
    String getProtocolVersion();
    
    /**
     * Returns wire format used by connection.
     * 
     * @return wire format used by connection.
     */
    String getWireFormat();
    
    /**
     * Returns publishing format used by connection.
     * 
     * @return publishing format used by connection.
     */
    String getPublishFormat();
    
    /**
     * Returns connection mode.
     * 
     * @return connection mode.
     */
    ELTConnectionMode getMode();

    /**
     * Returns <code>true</code> if sending queue is used by connection.
     * 
     * @return <code>true</code> if sending queue is used by connection.
     */
    boolean getUseSendingQueue();
    
    /**
     * Returns precision scale used in date/time encoding (value YYYYMMDD-HH:MM:SS.sss, where '.sss' affected)
     * 
     */    
    SubSecondPrecision getSubSecondPrecision();

    /**
     * Return the limitation for outgoing speed.
     * 
     * @return limit value for outgoing speed, 0 for unlimited.
     */
    int getLimitOutgoingSpeed();
    
    /**
     * Returns whether sending of message must be put on hold if limit for outgoing message
     * speed is reached.
     * 
     * @return <code>true</code> if sending of message must be put on hold if limit for outgoing
     * message speed is reached.
     */
    boolean getPutOnHoldWhenOutgoingSpeedLimitReached();


    /**
     * Returns whether sending of message must be cancelled if limit for outgoing message
     * speed is reached.
     * 
     * @return <code>true</code> if sending of message must be cancelled if limit for outgoing message
     * speed is reached.
     */
    boolean getThrowExceptionWhenOutgoingSpeedLimitReached();

    
    /**
     * Return the limitation for incoming speed.
     * 
     * @return  the limitation value for incoming speed, 0 for unlimited.
     */
    int getLimitIncomingSpeed();

    /**
     * Returns configured time interval (in interval units) during which speed limit of incoming messages
     * must be checked.
     *
     * @return time interval during which speed limit of incoming messages must be checked, 0 if
     *         the period is equal to limit value period.
     * @see #getLimitIncomingSpeed()
     */
    int getSpeedLimitTimeIntervalInUnits();

    /**
     * Returns time interval unit during which speed limit of incoming messages must be checked.
     *
     * @return time interval unit during which speed limit of incoming messages must be checked.
     *         Is equal to <code>ELTSpeedLimitDetectorTimeUnit.second</code> if
     *         engine must ensure that message frequency limit is not exceeded during any sliding period of
     *         1 second (similarly for <code>minute</code>).
     * @see #getLimitIncomingSpeed()
     */
    ELTSpeedLimitDetectorTimeUnit getSpeedLimitTimeIntervalUnit();

    /**
     * Returns whether receiving of message must be put on hold if limit for incoming message
     * speed is reached.
     * 
     * @return <code>true</code> if receiving of message must be put on hold if limit for incoming
     * message speed is reached.
     */
    boolean getPutOnHoldWhenIncomingSpeedLimitReached();
    
    /**
     * Return <code>true</code> if application messages sent on the connection must be published,
     * <code>false</code> otherwise.
     * 
     * @return return <code>true</code> if application messages sent on the connection must be published,
     *         <code>false</code> otherwise.
     */
    boolean getPublishSentAppMessages();

    /**
     * Return <code>true</code> if application messages pending on the connection must be published,
     * <code>false</code> otherwise.
     * 
     * @return return <code>true</code> if application messages pending on the connection must be published,
     *         <code>false</code> otherwise.
     * @see #getPublishSentAppMessages()
     */
    boolean getPublishPendingAppMessages();
    
    /**
     * Return <code>true</code> if application messages pending on the connection must be automatically
     * released on connection establishment, <code>false</code> otherwise.
     * 
     * @return return <code>true</code> if application messages pending on the connection must be automatically
     *         released on connection establishment, <code>false</code> otherwise.
     * @see #getPublishSentAppMessages()
     * @see #getPublishPendingAppMessages()
     */
    boolean getReleasePendingAppMessagesOnConnect();
    
    /**
     * Returns whether this connection must be registered to handle resend requests.
     * 
     * @return <code>true</code> if HandleResendRequest option is enabled for this connection and can handle
     *         resend requests from other engine connections; <code>false</code> otherwise.
     */
    boolean getHandleResendRequest();
    
    /**
     * Returns connection authenticator or <code>null</code> if connection authenticator hasn't been defined.
     * 
     * @return connection authenticator or <code>null</code> if connection authenticator hasn't been defined.
     */
    IELTConnectionAuthenticator getAuthenticator();
    
    /**
     * Returns the name of the time zone of times specified in connection schedule.
     * 
     * @return the name of the time zone of times specified in schedule.
     * @see    #getConnectionIntervalsIterator()
     */
    String getTimeZoneID();
    
    /**
     * Returns connection intervals defined in session schedule. These intervals must be considered
     * as connection activity periods in which connection must remain established. Intervals are
     * non-overlapping, in ascending chronological order.
     * 
     * @return connection intervals defined in session schedule.
     * @see    #getTimeZoneID()
     */
    Iterator<ELTConnectionInterval> getConnectionIntervalsIterator();

    /**
     * Returns whether statistics is enabled for the connection.
     * 
     * @return <code>true</code> if statistics is enabled for the connection; <code>false</code> otherwise.
     */
    boolean isStatsEnabled();

    /**
     * FIX 4.0 specific.
     * This flag indicates whether attribute OrigClOrdID (41) in Cancel/Replace messages
     * is filled by engine with ClOrdID of latest order in the modification chain
     * (Note: in this case, value of attribute ClOrdID (11) in cancel/replace message must
     * be different to value of attribute OrigClOrdID field, because tag 11 is specified as unique on day).
     *
     * @return is field OrigClOrdID in cancel/replace messages
     *         must be filled with value of ClOrdID of latest order in modification chain.
     */
    boolean isFIX40CancelReplaceLatestClOrdID();


    /**
     * Request CHAINID is sent as fields 299/300 in FIX only and this config
     * contains the fields which are to be excluded in History Query request
     *
     * @return fields which are to be excluded in History Query request
     */
    int[] getFieldsToExcludeFromChainQuery();

    
    /**
     * Whether sequence number must be reseted on connection establishment.
     *
     * @return <code>true</code> if sequence number must be reseted on connection establishment;
     *         <code>false</code> otherwise.
     */
    boolean getResetSeqNumOnConnect();    
    /**
     * Returns whether all modified and canceled orders must be removed from resend buffer.
     * 
     * @return <code>true</code> if all modified and canceled orders must be removed from resend buffer;
     * <code>false</code> otherwise.
     */
    boolean getResendOrderAndModify();

    /**
     * Returns whether resend request messages will be sent on this
     * connection to fill the sequence gaps at connect.
     *
     * @return <code>true</code> if a resend request message will be sent;
     *         otherwise <code>false</code>
     *
     */    
    boolean getSendResendRequest();
    
    /**
     * Returns the tag number that contains delayed delivery flag.
     *
     * @return tag number that contains delayed delivery flag.
     */
    int getDelayedDeliveryFlagTag();

    /**
     * Returns whether engine should resend all requested messages continuously till end of output queue.
     *
     * @return <code>true</code> if all messages should be requested, instead of value that is set in Request Resend option,
     *         <code>false</code> otherwise.
     */
    boolean getRequestResendTillInfinity();

    /**
     * Returns max count of resend requested messages that will be handled for each single Request Resend,
     *
     * @return number of messages that will be requested for one resend request.
     */
    int getMaxResendRequestMessageCount();

    /**
     * Returns message sequence increment that engine should use when makes a new sequence number.
     *
     * @return message sequence increment
     */
    int getOutgoingSeqNumIncrement();

    /**
     * Says whether handling of the next expected sequence number is enabled for this connection.
     */
    boolean getEnableNextExpectedMsgSeqNumHandling();
}
