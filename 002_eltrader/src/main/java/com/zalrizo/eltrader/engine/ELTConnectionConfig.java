/*
 * Builds a read-only snapshot of one connection's settings from an XMLData element, mostly by
 * reading named attributes with defaults. The constructor also settles conflicts between
 * attributes, writes a default protocol version back into the data, parses the schedule intervals
 * and resolves the authenticator. It rejects contradictory resend settings. After construction,
 * the getters return the stored values. Excluded field names are turned into field ids only when
 * first requested.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.schedule.ELTConnectionInterval;
import com.zalrizo.eltrader.engine.schedule.ELTConnectionScheduleUtils;
import com.zalrizo.eltrader.engine.util.ELTConnectionAuthenticatorAlwaysFail;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.value.datetime.SubSecondPrecision;
import com.zalrizo.util.xml.XMLData;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Configuration for the engine connection
 */
public final class ELTConnectionConfig implements IELTConnectionConfig
{
  private final ELTConnectionName               connectionName;
  private final ELTConnectionMode               mode;
  private final String                          protocolVersion;

  private final String                          wireFormat;

  private final String                          publishFormat;
  private final boolean                         useSendingQueue;
  private final SubSecondPrecision              subSecondPrecision;
  private final int                             limitOutgoingSpeed;
  private final boolean                         putOnHoldWhenOutgoingSpeedLimitReached;
  private final boolean                         throwExceptionWhenOutgoingSpeedLimitReached;
  private final int                             limitIncomingSpeed;
  private final boolean                         putOnHoldWhenIncomingSpeedLimitReached;
  private final int                             speedLimitTimeIntervalInUnits;
  private final ELTSpeedLimitDetectorTimeUnit   speedLimitTimeIntervalUnit;
  /**
   * Set before connectionIntervals in the constructor, because getConnectionIntervalList reads it
   * through getTimeZoneID to pick the time formatter.
   */
  private String                                timeZoneID;
  private List<ELTConnectionInterval>           connectionIntervals;
  private final boolean                         publishSentAppMessages;
  private final boolean                         handleResendRequest;
  private final boolean                         publishPendingAppMessages;
  private final boolean                         releasePendingAppMessagesOnConnect;
  private final IELTConnectionAuthenticator     authenticator;
  private final boolean                         statsEnabled;
  private final boolean                         fixCancelReplaceLatestClOrdID;
  private final String[]                        fieldsToExcludeFromChainQuery;
  /**
   * Cache for the ids resolved from fieldsToExcludeFromChainQuery; it stays null until
   * getFieldsToExcludeFromChainQuery is first called.
   */
  private int[]                                 fieldIdsToExcludeFromChainQuery;

  private final boolean                         resetSeqNumOnConnect;

  private final boolean                         resendOrderAndModify;
  private final boolean                         sendResendRequest;
  private final int                             delayedDeliveryFlagTag;
  private final boolean                         requestResendTillInfinity;
  private final int                             maxResendRequestMessageCount;
  private final int                             outgoingSeqNumIncrement;
  private final boolean                         enableNextExpectedMsgSeqNumHandling;

  /**
   * Each value comes from one attribute of data, with a default when the attribute is absent. The
   * constructor can throw IllegalStateException when the resend options conflict, and it can
   * change data by adding protocolVersion.
   */
  ELTConnectionConfig( XMLData data )
  {
    this.connectionName = new ELTConnectionName( data.getAttributeStringValue( "name" ) );
    // getConnectionModeByName does a case-sensitive comparison against "client", "server" and
    // "loopback", and maps any other name to UNKNOWN.
    this.mode = ELTConnectionMode.getConnectionModeByName( data.getAttributeStringValue( "connectionMode" ) );

    this.useSendingQueue = data.getAttributeBooleanValue( "useSendingQueue", false );

    // The legacy sendMilliseconds flag is used only when subsecondPrecision is absent. For
    // example, sendMilliseconds=true alone gives MILLISECONDS and sendMilliseconds=false alone
    // gives NONE. When both are present, a warning is logged and subsecondPrecision wins.
    if ( data.isAttributeSet( "sendMilliseconds" ) )
    {
      boolean sendMillis = data.getAttributeBooleanValue( "sendMilliseconds", false );
      if ( data.isAttributeSet( "subsecondPrecision" ) )
      {
        ELTSystem.getLogFacility().warning().write( connectionName, ": both attributes ", "sendMilliseconds",
            " and ", "subsecondPrecision", " are set. ", "subsecondPrecision", " takes precedence." );
        this.subSecondPrecision = data.getAttributeEnumValue( "subsecondPrecision", ELTEngineDefs.DFLT_SUB_SECOND_PRECISION );
      }
      else
      {
        this.subSecondPrecision = sendMillis ? SubSecondPrecision.MILLISECONDS : SubSecondPrecision.NONE;
      }
    }
    else
    {
      // Without sendMilliseconds, the precision comes from subsecondPrecision, or from the engine
      // default when that is also absent.
      this.subSecondPrecision = data.getAttributeEnumValue( "subsecondPrecision", ELTEngineDefs.DFLT_SUB_SECOND_PRECISION );
    }
    this.limitOutgoingSpeed = data.getAttributeIntegerValue( "limitOutgoingSpeed", 0 );
    this.putOnHoldWhenOutgoingSpeedLimitReached = data.getAttributeBooleanValue( "putOnHoldWhenOutgoingSpeedLimitReached", false );
    this.throwExceptionWhenOutgoingSpeedLimitReached = data.getAttributeBooleanValue( "throwExceptionWhenOutgoingSpeedLimitReached", false );
    this.limitIncomingSpeed = data.getAttributeIntegerValue( "limitIncomingSpeed", 0 );
    this.putOnHoldWhenIncomingSpeedLimitReached = data.getAttributeBooleanValue( "putOnHoldWhenIncomingSpeedLimitReached", false );
    // Together with the unit read on the next line, this gives the length of the speed-limit
    // window; the count defaults to 1.
    this.speedLimitTimeIntervalInUnits = data.getAttributeIntegerValue( "speedLimitTimeIntervalInUnits", 1 );
    this.speedLimitTimeIntervalUnit = data.getAttributeEnumValue( "speedLimitTimeIntervalUnit", ELTEngineDefs.DFLT_SPEED_LIMIT_TIME_INTERVAL_UNIT );

    // The attribute is named resendInEngine, but it is stored as handleResendRequest and defaults
    // to true.
    this.handleResendRequest = data.getAttributeBooleanValue( "resendInEngine", true );

    // A process-wide no-publish-sent option overrides the attribute and forces false whatever the
    // XML says.
    this.publishSentAppMessages = ( ELTSystem.isNoPublishSentOptionSet() ) ? false : data.getAttributeBooleanValue( "publishSentAppMessages", false );
    this.publishPendingAppMessages = data.getAttributeBooleanValue( "publishPendingAppMessages", false );
    // The default depends on the mode parsed above: false for CLIENT and true for SERVER, LOOPBACK
    // and UNKNOWN. An explicit attribute overrides it.
    this.releasePendingAppMessagesOnConnect = data.getAttributeBooleanValue( "releasePendingMessagesOnConnect", mode != ELTConnectionMode.CLIENT );


    // Passing null as the default lets the code tell an absent attribute from a present one.
    String v = data.getAttributeStringValue( "protocolVersion", null );
    if ( v == null )
    {
      v = "FIX.4.1";
      // The default is stored back into data, so later readers of the same XMLData see the same
      // protocol version this object uses.
      data.setAttributeValue( "protocolVersion", v );
    }
    this.protocolVersion = v;

    this.wireFormat = data.getAttributeStringValue( "wireFormat", "FIX" );
    this.publishFormat = data.getAttributeStringValue( "publishFormat", "FIX" );
    this.timeZoneID = data.getAttributeStringValue( "timezone", "GMT" );
    // This call must stay after the timezone assignment, because the interval parser reads
    // timeZoneID through getTimeZoneID.
    this.connectionIntervals = getConnectionIntervalList( data );

    String authenticatorClassName = data.getAttributeStringValue( "connectionAuthenticatorImplementationClass", ELTEngineDefs.DFLT_CONNECTION_AUTHENTICATOR_IMPL_CLASS );

    IELTConnectionAuthenticator tmp = null;
    // Any exception from the registry lookup is caught. Construction then goes on with the
    // always-fail authenticator instead of aborting, and the error is logged with the connection
    // name and class name.
    try
    {
      tmp = ELTConnectionAuthenticatorRegistry.getInstance().getAuthenticator( authenticatorClassName );
    }
    catch ( Exception e )
    {
      ELTSystem.getLogFacility().error().write( "Connection '", connectionName, "' failed to insantiate authenticator of class '" , authenticatorClassName , "'. Authentication will always fail for this connection." );
      tmp = ELTConnectionAuthenticatorAlwaysFail.getInstance();
    }

    this.authenticator = tmp;
    
    this.statsEnabled = data.getAttributeBooleanValue( "enableStats", ELTEngineDefs.DFLT_ENABLE_STATS );    
    
    this.fixCancelReplaceLatestClOrdID = data.getAttributeBooleanValue( "cancelReplaceLatestClOrdID40", false );
    // Only the names are kept here; getFieldsToExcludeFromChainQuery converts them to ids on first
    // use.
    this.fieldsToExcludeFromChainQuery = data.getAttributeArrayValue( "fieldsToExcludeFromChainQuery", EmptyArrays.STRING_ARRAY );
    
    this.resetSeqNumOnConnect = data.getAttributeBooleanValue( "resetOnConnect", false);

    this.resendOrderAndModify = data.getAttributeBooleanValue( "resendOrderAndModify", false);
    this.sendResendRequest = data.getAttributeBooleanValue( "sendResendRequest", true);
    this.delayedDeliveryFlagTag = data.getAttributeIntegerValue( "delayedDeliveryFlagTag", 0);
    this.requestResendTillInfinity = data.getAttributeBooleanValue( "requestResendTillInfinity", true);
    this.maxResendRequestMessageCount = data.getAttributeIntegerValue( "maxResendRequestMessageCount", 0);
    // requestResendTillInfinity defaults to true, so setting maxResendRequestMessageCount=5 alone
    // throws. It must be paired with requestResendTillInfinity=false. With both left at their
    // defaults (true and 0) the check passes.
    if ( requestResendTillInfinity && maxResendRequestMessageCount != 0 )
      throw new IllegalStateException( "Conflicting configuration for connection '" +
                                       connectionName + "'. Either " +
                                       "requestResendTillInfinity" + " or " +
                                       "maxResendRequestMessageCount" + " option should be specified, but not both." );

    this.outgoingSeqNumIncrement = data.getAttributeIntegerValue( "outgoingSeqNumIncrement", 0 );
    this.enableNextExpectedMsgSeqNumHandling = data.getAttributeBooleanValue( "enableNextExpectedMsgSeqNumHandling", false );
  }

  /**
   * @return connectionName.
   * @see com.zalrizo.eltrader.engine.IELTConnectionConfig#getConnectionName()
   */
  public final ELTConnectionName getConnectionName()
  {
    return connectionName;
  }

  /**
   * @return protocol version.
   * @see com.zalrizo.eltrader.engine.IELTConnectionConfig#getProtocolVersion()
   */
  public final String getProtocolVersion()
  {
    return protocolVersion;
  }
  
  public final String getWireFormat()
  {
    return wireFormat;
  } 
  
  public final String getPublishFormat() {
    return publishFormat;
  }  

  /**
   * @return mode.
   * @see com.zalrizo.eltrader.engine.IELTConnectionConfig#getMode()
   */
  public final ELTConnectionMode getMode()
  {
    return mode;
  }

  /**
   * @return useSendingQueue.
   * @see com.zalrizo.eltrader.engine.IELTConnectionConfig#getUseSendingQueue()
   */
  public final boolean getUseSendingQueue()
  {
    return useSendingQueue;
  }

  /**
   * @return subSecondPrecision.
   * @see com.zalrizo.eltrader.engine.IELTConnectionConfig#getSubSecondPrecision()
   */
  public final SubSecondPrecision getSubSecondPrecision()
  {
    return subSecondPrecision;
  }

  /**
   * @return limitOutgoingSpeed.
   * @see com.zalrizo.eltrader.engine.IELTConnectionConfig#getLimitOutgoingSpeed()
   */
  public final int getLimitOutgoingSpeed()
  {
    return limitOutgoingSpeed;
  }

  /**
   * @return putOnHoldWhenOutgoingSpeedLimitReached.
   * @see com.zalrizo.eltrader.engine.IELTConnectionConfig#getPutOnHoldWhenOutgoingSpeedLimitReached()
   */
  public boolean getPutOnHoldWhenOutgoingSpeedLimitReached()
  {
    return putOnHoldWhenOutgoingSpeedLimitReached;
  }

  /**
   * @return throwExceptionWhenOutgoingSpeedLimitReached.
   * @see com.zalrizo.eltrader.engine.IELTConnectionConfig#getThrowExceptionWhenOutgoingSpeedLimitReached()
   */
  public boolean getThrowExceptionWhenOutgoingSpeedLimitReached()
  {
    return throwExceptionWhenOutgoingSpeedLimitReached;
  }

  /**
   * @return limitIncomingSpeed.
   * @see com.zalrizo.eltrader.engine.IELTConnectionConfig#getLimitIncomingSpeed()
   */
  public int getLimitIncomingSpeed()
  {
    return limitIncomingSpeed;
  }

  /**
   * @return putOnHoldWhenIncomingSpeedLimitReached.
   * @see com.zalrizo.eltrader.engine.IELTConnectionConfig#getPutOnHoldWhenIncomingSpeedLimitReached()
   */
  public boolean getPutOnHoldWhenIncomingSpeedLimitReached()
  {
    return putOnHoldWhenIncomingSpeedLimitReached;
  }

  /**
   * @return speedLimitTimeIntervalInUnits.
   * @see com.zalrizo.eltrader.engine.IELTConnectionConfig#getSpeedLimitTimeIntervalInUnits()
   */
  public int getSpeedLimitTimeIntervalInUnits()
  {
    return speedLimitTimeIntervalInUnits;
  }

  /**
   * @return speedLimitTimeIntervalUnit.
   * @see com.zalrizo.eltrader.engine.IELTConnectionConfig#getSpeedLimitTimeIntervalUnit()
   */
  public ELTSpeedLimitDetectorTimeUnit getSpeedLimitTimeIntervalUnit()
  {
    return speedLimitTimeIntervalUnit;
  }

  /**
   * @return publishSentAppMessages
   * @see com.zalrizo.eltrader.engine.IELTConnectionConfig#getPublishSentAppMessages()
   */
  public boolean getPublishSentAppMessages()
  {
    return publishSentAppMessages;
  }

  /**
   * @return publishPendingAppMessages
   * @see com.zalrizo.eltrader.engine.IELTConnectionConfig#getPublishPendingAppMessages()
   */
  public boolean getPublishPendingAppMessages()
  {
    return publishPendingAppMessages;
  }

  /**
   * @return releasePendingAppMessagesOnConnect
   * @see IELTConnectionConfig#getReleasePendingAppMessagesOnConnect()
   */
  public boolean getReleasePendingAppMessagesOnConnect()
  {
    return releasePendingAppMessagesOnConnect;
  }

  /**
   * @return handleResendRequest
   * @see com.zalrizo.eltrader.engine.IELTConnectionConfig#getHandleResendRequest()
   */
  public boolean getHandleResendRequest()
  {
    return handleResendRequest;
  }

  /**
   * @return authenticator
   * @see IELTConnectionConfig#getAuthenticator()
   */
  public IELTConnectionAuthenticator getAuthenticator()
  {
    return authenticator;
  }

  /**
   * @return timeZoneID
   * @see com.zalrizo.eltrader.engine.IELTConnectionConfig#getTimeZoneID()
   */
  public String getTimeZoneID()
  {
    return timeZoneID;
  }

  /**
   * @return connectionIntervals
   * @see com.zalrizo.eltrader.engine.IELTConnectionConfig#getConnectionIntervalsIterator()
   */
  public Iterator<ELTConnectionInterval> getConnectionIntervalsIterator()
  {
    // Returns the iterator of the list built in the constructor, not of a copy, so each call
    // starts again from the first interval.
    return connectionIntervals.iterator();
  }

  public String toString()
  {
    return '[' + UtilityFunctions.toStringFromGetMethods( this ) + ']';
  }

  /**
   * Builds the schedule from the connectionIntervals attribute, split on commas and semicolons and
   * taken in start/end pairs. For example, "08:00,12:00;13:00,17:00" yields two intervals, each
   * parsed with the formatter for the configured timezone.
   */
  protected List<ELTConnectionInterval> getConnectionIntervalList( XMLData data )
  {
    // The null default marks a missing attribute, which takes the empty-list branch below without
    // looking up a formatter.
    String[] dataArray = data.getAttributeArrayValue( "connectionIntervals", ",;", true, null );
    List<ELTConnectionInterval> list;
    if ( dataArray == null )
      list = new ArrayList<ELTConnectionInterval>( 0 );
    else
    {
      DateFormat lockTimeFormatter = ELTConnectionScheduleUtils.getTimeFormatterForZone( getTimeZoneID() );
      // The formatter is locked for the whole parsing loop, because DateFormat instances keep
      // mutable parse state and are not safe for concurrent use.
      synchronized ( lockTimeFormatter )
      {
        // One interval per two entries; for example, 4 entries give a capacity of 2.
        list = new ArrayList<ELTConnectionInterval>( dataArray.length / 2 );
        // The loop reads dataArray[i + 1] on each step, so the attribute must hold an even number
        // of entries, one end for every start.
        for ( int i = 0; i < dataArray.length; i += 2 )
          list.add( new ELTConnectionInterval( dataArray[i], dataArray[i + 1], lockTimeFormatter ) );
      }
    }
    return list;
  }
  
  public boolean isStatsEnabled()
  {
    return statsEnabled;
  }
  
  public boolean isFIX40CancelReplaceLatestClOrdID()
  {
    return fixCancelReplaceLatestClOrdID;
  }

  /**
   * The field names are resolved once, on the first call. Later calls return the same cached int
   * array; when no names were configured, it is built from the empty string array.
   */
  public int[] getFieldsToExcludeFromChainQuery()
  {
    if ( fieldIdsToExcludeFromChainQuery == null )
      fieldIdsToExcludeFromChainQuery = ELTUtilityFunctions.getFieldsByNames( fieldsToExcludeFromChainQuery );

    return fieldIdsToExcludeFromChainQuery;
  }

  public boolean getResetSeqNumOnConnect()
  {
    return resetSeqNumOnConnect;
  }

  public boolean getResendOrderAndModify()
  {
    return resendOrderAndModify;
  }

  public boolean getSendResendRequest()
  {
    return sendResendRequest;
  }

  public int getDelayedDeliveryFlagTag()
  {
    return delayedDeliveryFlagTag;
  }

  public boolean getRequestResendTillInfinity()
  {
    return requestResendTillInfinity;
  }

  public int getMaxResendRequestMessageCount()
  {
    return maxResendRequestMessageCount;
  }

  public int getOutgoingSeqNumIncrement()
  {
    return outgoingSeqNumIncrement;
  }

  public boolean getEnableNextExpectedMsgSeqNumHandling()
  {
    return enableNextExpectedMsgSeqNumHandling;
  }
}
