package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.stats.ELTConnectionStats;
import com.zalrizo.eltrader.engine.util.ELTFixMessageLogFacility;
import com.zalrizo.eltrader.message.ELTAdminMessage;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.fieldgroup.ELTFieldGroupContentIndexed;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFixFormatter;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFixParser;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.ThresholdQueue;
import com.zalrizo.util.diagnostics.IDiagnosable;
import com.zalrizo.util.thread.MutexEvent;
import com.zalrizo.util.thread.Permit;
import com.zalrizo.util.xml.XMLData;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReference;

public abstract class ELTDispatcher extends ELTDispatcherBase
{
  private volatile Socket socket;
  private volatile InputStream inputStream;
  private volatile OutputStream outputStream;

  private Sender sender;

  private final Timer timer;

  private volatile ThresholdQueue sendingQueue;

  protected IELTDispatcherRep rep_;

  protected int pendingQueueThreshold_;

  protected boolean suspendReceiverThread_;

  private MutexEvent incomingMutexEvent = new MutexEvent( false, true );

  protected String[] resetTimeList_;

  protected String timeZoneId_ = "GMT";

  protected final PreprocessingFlag isPreprocessingSentAppMsg_ = new PreprocessingFlag();

  protected final PreprocessingFlag isPreprocessingReceivedAppMsg_ = new PreprocessingFlag();

  protected final PreprocessingFlag isPreprocessingPostedAsSentAppMsg_ = new PreprocessingFlag();

  protected final PreprocessingFlag isPreprocessingPostedAsReceivedAppMsg_ = new PreprocessingFlag();

  protected final PreprocessingFlag isPreprocessingSentAdminMsg_ = new PreprocessingFlag();

  protected final PreprocessingFlag isPreprocessingReceivedAdminMsg_ = new PreprocessingFlag();

  protected boolean addDebugInfoToMessages_ = false;

  /**
   * The setting determining if the full activity watcher functionality is enabled.
   */
  private boolean activityWatcherActive = false;

  /**
   * The activity watcher, its presence should be combined with the value in {@link #activityWatcherActive}.
   */
  private ActivityWatcher activityWatcher = null;

  private boolean enableSocketWriteDurationWatcher = false;
  private SocketWriteDurationWatcher socketWriteDurationWatcher = null;

  /**
   * Determines if the connection should be forcibly disconnected when it is inactive.
   */
  private boolean forceDisconnectionIfInactive = ELTEngineDefs.DFLT_FORCE_DISCONNECTION_IF_INACTIVE;

  /**
   * Released when starting completes, whether or not the started state was entered.
   */
  private final Permit connectingPermit = new Permit();

  protected String muteReason_ = "Connection is muted.";

  private final static boolean debugEnabled;

  private static final String writeAppMessagesKey = ELTDispatcher.class.getPackage().getName() + ".writeAppMessagesToSocket";

  private static final String threadNameKey = "threadName";

  private static final String threadIdKey = "threadId";

  private static final String hashCodeKey = "hashCode";

  /**
   * Null until stats are set up; readers copy the reference once before using it.
   */
  private volatile AtomicReference<ELTConnectionStats> connectionStatsRef;

  @Override
  protected void parsePropertiesImpl( XMLData xmlData, IELTConnectionStatePublisher publisher )
  {
    super.parsePropertiesImpl( xmlData, publisher );

    timeZoneId_ = xmlData.getAttributeStringValue( "timezone", timeZoneId_ );
    // Reset times are converted from the configured time zone to GMT, so "timezone" must be parsed
    // first.
    String resetTimesString[] = xmlData.getAttributeArrayValue( "connectionResetTimes", ",;", true, null );
    if( resetTimesString != null )
    {
      resetTimeList_ = new String[ resetTimesString.length ];
      for( int i = 0; i < resetTimesString.length; ++i )
      {
        try
        {
          // A time that fails to parse is logged and leaves a null entry in the array.
          resetTimeList_[ i ] = convertTimeToGmt( resetTimesString[ i ], timeZoneId_ );
        } catch( ParseException pex )
        {
          ELTSystem.getLogFacility().error().write( 0, pex );
        }
      }
      // Sorted so the reset times are in ascending order.
      Arrays.sort( resetTimeList_ );
    }
    else
    {
      resetTimeList_ = null;
    }

    pendingQueueThreshold_ = xmlData.getAttributeIntValue( "pendingQueueThreshold", 0 );
    suspendReceiverThread_ = xmlData.getAttributeBooleanValue( "suspendReceiverUntilPendingMessagesAreReleased", getConnectionConfig( ).getReleasePendingAppMessagesOnConnect() );
    // The queue may already exist when properties are re-parsed; its threshold is updated in
    // place.
    if( sendingQueue != null )
    {
      sendingQueue.setThreshold( pendingQueueThreshold_ );
    }
    // Without a sending queue a caching field group factory is installed on the parser.
    if( ! getUseSendingQueue() )
    {
      fixParser_.setFieldGroupFactory( ELTFieldGroupContentIndexed.createCachingFactory() );
    }
    activityWatcherActive = xmlData.getAttributeBooleanValue( "watchActivity", ELTEngineDefs.DFLT_WATCH_ACTIVITY );
    if( activityWatcherActive )
    {
      activityWatcher = new ActivityWatcher();
    }

    enableSocketWriteDurationWatcher = xmlData.getAttributeBooleanValue("enableSocketWriteDurationWatcher", false);
    if (enableSocketWriteDurationWatcher)
    {
      // Read only when the watcher is enabled; the limit is in milliseconds.
      long durationLimit = xmlData.getAttributeLongValue("socketWriteDurationLimitMillis");
      boolean dumpStacks = xmlData.getAttributeBooleanValue("dumpStacksWhenSocketWriteDurationLimitReached", false);
      socketWriteDurationWatcher = new SocketWriteDurationWatcher(durationLimit, dumpStacks);
    }

    forceDisconnectionIfInactive = xmlData.getAttributeBooleanValue(
        "forceDisconnectionIfInactive",
        ELTEngineDefs.DFLT_FORCE_DISCONNECTION_IF_INACTIVE );

    addDebugInfoToMessages_ = xmlData.getAttributeBooleanValue( "addDebugInfoToMessages", false );
  }

  public final boolean getUseSendingQueue()
  {
    return useSendingQueue_;
  }

  public final Permit getConnectingPermit()
  {
    return connectingPermit;
  }

  protected void persistReceivedMessage(ELTMessage msg, ELTIndexedFixParser fixParser, ELTConnectionStats stats )
      throws PersistentStorageException, IOException
  {
    final ELTValidationMode validationMode = getValidateIncommingMessages();
    if( validationMode != ELTValidationMode.OFF )
    {
      // A timestamp of 0 marks "not measured": stats are recorded only for application messages
      // when stats exist, and the later check skips timing on 0.
      final long validationStartTime = stats != null && !msg.isAdminType() ? stats.getValidationTimeRecord().makeTimeStamp() : 0L;
      if (msg.isValid(validationMode)) {
        // The last argument is size() - 1, so the range checked starts after the parser's garbage
        // prefix and stops one byte short of the read data size.
        boolean msgOK = rep_.validateReceivedMessage(msg, fixParser.getReadData().getBuffer(),
            fixParser.getGarbageSize(), fixParser.getReadData().size() - 1 );
        rep_.setLastReceivedMessageWasInvalid( ! msgOK );
      }
      else
      {
        rep_.setLastReceivedMessageWasInvalid( true );
      }
      if( validationStartTime > 0L )
      {
        stats.getValidationTimeRecord().processMeasurement( stats.getValidationTimeRecord().makeTimeStamp() - validationStartTime );
      }
      // When the peer used the wrong protocol version, the explanation is appended to any existing
      // text in field 16584, separated by "; ", rather than replacing it.
      if( rep_.lastReceivedHadIncorrectProtocolVersion() )
      {
        ELTValue stv = msg.getFieldValueIfSet( 16584 );
        msg.setFieldValue( 16584,
            (
                ( stv == null ? ""
                    : ( stv.stringValue() + "; " ) )
                    + "Incorrect protocol version. The correct version is: " + rep_.getWireProtocolVersion()
            ) );
      }
    }
    boolean preprocessedReceived = preprocessReceivedBeforeDB(msg);
    if( ! isLogFacilitySubstitute_ )
    {
      byte[] headerBytes;
      int headerStart;
      int headerLength;
      byte[] bodyBytes;
      int bodyStart;
      int bodyLength;
      // If a preprocessor changed the message or encryption is in use, the raw bytes no longer
      // match what is logged, so header and body are reformatted; otherwise the received bytes
      // after the garbage prefix are logged as one block.
      if( preprocessedReceived || rep_.getEncryptionMethod() > ELT.ENCRYPTMETHOD_NONE_OR_OTHER )
      {
        recievedMsgLogFixFormatter_.formatMessageWithBodyLengthAndCheckSumGeneration(
            (ELTFieldGroupContentIndexed) msg.getFields().getInternalContent( ),
            getConnectionConfig().getSubSecondPrecision(),
            ELTEngineUtil.getTimePrecisionSchema( msg ) );
        headerBytes = recievedMsgLogFixFormatter_.getHeader();
        headerStart = 0;
        headerLength = recievedMsgLogFixFormatter_.getHeaderSize();
        bodyBytes = recievedMsgLogFixFormatter_.getBody();
        bodyStart = 0;
        bodyLength = recievedMsgLogFixFormatter_.getBodySize();
      }
      else
      {
        headerBytes = fixParser.getReadData().getBuffer();
        headerStart = fixParser.getGarbageSize();
        // Example: 120 bytes read with 8 bytes of garbage gives a header of 112 bytes starting at
        // offset 8.
        headerLength = fixParser.getReadData().getLength() - headerStart;
        bodyBytes = null;
        bodyStart = 0;
        bodyLength = 0;
      }
      final long persistingStartTime = stats != null && !msg.isAdminType() ? stats.getInTableWriteTimeRecord().makeTimeStamp() : 0L;
      getMessageLogFacility().writeMessage( getConnectionConfig(), msg, 0, false, headerBytes, headerStart, headerLength, bodyBytes, bodyStart, bodyLength );

      if( persistingStartTime > 0L )
      {
        // Messages meant for the message log count toward in-table write time; others with field
        // 16585 false count toward session info table update time.
        if( getMessageLogFacility().isMessageForLog( msg ) )
        {
          stats.getInTableWriteTimeRecord().processMeasurement( stats.getInTableWriteTimeRecord().makeTimeStamp() - persistingStartTime );
        }
        else if( ! msg.getFieldValue( 16585 ).booleanValue() )
        {
          stats.getSessionInfoTableUpdateTimeRecord().processMeasurement( stats.getInTableWriteTimeRecord().makeTimeStamp() - persistingStartTime );
        }
      }
    }
  }

  protected void writeToFixLogger(ELTMessage msg, ELTIndexedFixFormatter fixFormatter) {
    if(ELTFixMessageLogFacility.FIX_LOG_ENABLED && (ELTFixMessageLogFacility.getInstance().isStarted()))
       ELTFixMessageLogFacility.getInstance().logMessage(msg,fixFormatter.getHeader(), 0, fixFormatter.getHeaderSize(),    //msg, header, headerOffset, length
       fixFormatter.getBody(), 0, fixFormatter.getBodySize());                                                        // body, bodyOffset, length
  }

   protected void writeToFixLogger(ELTMessage msg, ELTIndexedFixParser fixParser) {
    if(ELTFixMessageLogFacility.FIX_LOG_ENABLED && (ELTFixMessageLogFacility.getInstance().isStarted()))
       ELTFixMessageLogFacility.getInstance().logMessage(msg,fixParser.getReadData().getBuffer(), fixParser.getGarbageSize(),                   //msg, header, headerOffset, length
       fixParser.getReadData().getLength() - fixParser.getGarbageSize(), null, 0 , 0);                                                     // body, bodyOffset, length
  }

  private void verifySendAllowed( ELTMessage msg, boolean isForPostingWithoutSending )
  {
    // A send controller, when set, takes precedence: the mute state is then not checked at all.
    if( sendMessageController_ != null )
    {
      if( ! sendMessageController_.accept( msg ) )
      {
        // The controller may leave its reason in field 16584; an empty or missing reason falls
        // back to a generic text.
        String reason = msg.getStringFieldValue( 16584 );

        if( reason == null || reason.isEmpty() )
        {
          reason = "it is not allowed by send message controller";
        }

        throw new IllegalStateException(
            createConnectionErrorMessage(
                "Cannot " + (isForPostingWithoutSending ? "post" : "send")
                    + " message. Reason: " + reason
            ) );
      }
    }
    else if( state_.isMuted() )
    {
      throw new IllegalStateException(
          createConnectionErrorMessage(
              "Cannot " + (isForPostingWithoutSending ? "post" : "send")
                  + " message. Reason: " + muteReason_
          ) );
    }
  }

  /**
   * Without a preprocessor the caller's doIt is returned unchanged; with one, its answer replaces
   * doIt entirely.
   */
  private boolean filterSentAppMessage( ELTAppMessage msg, boolean doIt )
  {
    if( messagePreprocessor_ != null )
    {
      try
      {
        // The flag is set only for the duration of the preprocessor call and cleared in finally,
        // so it is never left set after an exception.
        isPreprocessingSentAppMsg_.set();
        doIt = messagePreprocessor_.preprocessSentAppMessage( msg );
      } finally
      {
        isPreprocessingSentAppMsg_.clear();
      }
    }
    return doIt;
  }

  private boolean filterReceivedAppMessage( ELTAppMessage msg, boolean doIt )
  {
    if( messagePreprocessor_ != null )
    {
      try
      {
        isPreprocessingReceivedAppMsg_.set();
        doIt = messagePreprocessor_.preprocessReceivedAppMessage( msg );
      } finally
      {
        isPreprocessingReceivedAppMsg_.clear();
      }
    }
    return doIt;
  }

  private boolean filterPostedAppMessage( ELTAppMessage msg, boolean doIt )
  {
    if( messagePreprocessor_ != null )
    {
      // Posted messages set the received or the sent flag depending on whether they come from the
      // counterparty.
      final boolean isPostedAsReceived = ELTUtilityFunctions.isMessageFromCounterParty( msg );
      try
      {
        if( isPostedAsReceived )
        {
          isPreprocessingPostedAsReceivedAppMsg_.set();
        }
        else
        {
          isPreprocessingPostedAsSentAppMsg_.set();
        }
        doIt = messagePreprocessor_.preprocessPostedAppMessage( msg );
      } finally
      {
        if( isPostedAsReceived )
        {
          isPreprocessingPostedAsReceivedAppMsg_.clear();
        }
        else
        {
          isPreprocessingPostedAsSentAppMsg_.clear();
        }
      }
    }
    return doIt;
  }

  private boolean filterSentAdminMessage( ELTAdminMessage msg, boolean doIt )
  {
    if( messagePreprocessor_ != null )
    {
      try
      {
        isPreprocessingSentAdminMsg_.set();
        doIt = messagePreprocessor_.preprocessSentAdminMessage( msg );
      } finally
      {
        isPreprocessingSentAdminMsg_.clear();
      }
    }
    return doIt;
  }

  public boolean preprocessReceivedAdminMessage( ELTAdminMessage msg, boolean doIt )
  {
    if( messagePreprocessor_ != null )
    {
      try
      {
        isPreprocessingReceivedAdminMsg_.set();
        doIt = messagePreprocessor_.preprocessReceivedAdminMessage( msg );
      } finally
      {
        isPreprocessingReceivedAdminMsg_.clear();
      }
    }
    return doIt;
  }

  /**
   * No null check here: callers must ensure messagePreprocessor_ is set.
   */
  private void preprocessBeforeSending( ELTMessage msg )
  {
    final boolean isAdmin = msg.isAdminType();
    try
    {
      if( isAdmin )
      {
        isPreprocessingSentAdminMsg_.set();
      }
      else
      {
        isPreprocessingSentAppMsg_.set();
      }
      messagePreprocessor_.preprocessBeforeSending( msg );
    } finally
    {
      if( isAdmin )
      {
        isPreprocessingSentAdminMsg_.clear();
      }
      else
      {
        isPreprocessingSentAppMsg_.clear();
      }
    }
  }

  private void preprocessBeforeWritingToSocket( ELTMessage msg )
  {
    final boolean isAdmin = msg.isAdminType();
    try
    {
      if( isAdmin )
      {
        isPreprocessingSentAdminMsg_.set();
      }
      else
      {
        isPreprocessingSentAppMsg_.set();
      }
      messagePreprocessor_.preprocessBeforeWritingToSocket( msg );
    } finally
    {
      if( isAdmin )
      {
        isPreprocessingSentAdminMsg_.clear();
      }
      else
      {
        isPreprocessingSentAppMsg_.clear();
      }
    }
  }

  private void preprocessAfterWritingToSocket( ELTMessage msg )
  {
    final boolean isAdmin = msg.isAdminType();
    try
    {
      if( isAdmin )
      {
        isPreprocessingSentAdminMsg_.set();
      }
      else
      {
        isPreprocessingSentAppMsg_.set();
      }
      messagePreprocessor_.preprocessAfterWritingToSocket( msg );
    } finally
    {
      if( isAdmin )
      {
        isPreprocessingSentAdminMsg_.clear();
      }
      else
      {
        isPreprocessingSentAppMsg_.clear();
      }
    }
  }

  private void preprocessAfterRetrieval( ELTMessage msg )
  {
    final boolean isAdmin = msg.isAdminType();
    try
    {
      if( isAdmin )
      {
        isPreprocessingSentAdminMsg_.set();
      }
      else
      {
        isPreprocessingSentAppMsg_.set();
      }
      messagePreprocessor_.preprocessAfterRetrieval( msg );
    } finally
    {
      if( isAdmin )
      {
        isPreprocessingSentAdminMsg_.clear();
      }
      else
      {
        isPreprocessingSentAppMsg_.clear();
      }
    }
  }

  /**
   * Returns false when no preprocessor is set, which makes persistReceivedMessage log the raw
   * received bytes.
   */
  private boolean preprocessReceivedBeforeDB( ELTMessage msg )
  {
    boolean doIt = false;
    if( messagePreprocessor_ != null )
    {
      final boolean isAdmin = msg.isAdminType();
      try
      {
        if( isAdmin )
        {
          isPreprocessingReceivedAdminMsg_.set();
        }
        else
        {
          isPreprocessingReceivedAppMsg_.set();
        }
        doIt = messagePreprocessor_.preprocessReceivedBeforeDB( msg );
      } finally
      {
        if( isAdmin )
        {
          isPreprocessingReceivedAdminMsg_.clear();
        }
        else
        {
          isPreprocessingReceivedAppMsg_.clear();
        }
      }
    }
    return doIt;
  }

  private void completeStartAndResume( IELTConnectionStatePublisher publisher )
  {
    // The sender is woken and the state switched under the dispatcher lock; the permit release and
    // the receiver resume run outside it, the resume only after direct subscribers are updated.
    synchronized( this )
    {
      if( sender != null )
      {
        sender.wakeup();
      }
      // A connection that already disconnected or is logging out must not be moved into the
      // started state, but the connecting permit is still released below.
      if( state_.hasDisconnected() || state_.isStateActive( ELTEngineDefs.CONNECTION_STATE_LOGOUT_IN_PROGRESS ) )
      {
        //skip entering started state
      }
      else
      {
        state_.leaveState( ELTEngineDefs.CONNECTION_STATE_STARTING );
        state_.enterState( ELTEngineDefs.CONNECTION_STATE_STARTED );
        publisher.publish();
      }
    }
    // Released on both branches so a later connect attempt waiting on the permit is never left
    // blocked.
    getConnectingPermit().release();
    publisher.runAfterDirectSubscribersUpdate( this::resumeReceiverThread );
  }

  private void completeStart( IELTConnectionStatePublisher publisher )
  {
    // Same state transition as completeStartAndResume, but without waking the sender; callers
    // resume the receiver themselves.
    synchronized( state_ )
    {
      if( state_.hasDisconnected() || state_.isStateActive( ELTEngineDefs.CONNECTION_STATE_LOGOUT_IN_PROGRESS ) )
      {
        //skip entering started state
      }
      else
      {
        state_.leaveState( ELTEngineDefs.CONNECTION_STATE_STARTING );
        state_.enterState( ELTEngineDefs.CONNECTION_STATE_STARTED );
        publisher.publish();
      }
    }
    getConnectingPermit().release();
  }


  public void releasePendingMessagesIfNeeded( IELTConnectionStatePublisher publisher )
  {
    final XMLData xmlData = getConnectionProperties();
    // Pending messages are released after a delay when the config asks for it or a controller is
    // set; otherwise the start completes at once and the receiver thread is resumed.
    if( getConnectionConfig().getReleasePendingAppMessagesOnConnect() || getReleasePendingOnConnectController() != null )
    {
      // Delay defaults to 3000 when the property is absent.
      releasePendingMessagesWithDelay( xmlData.getAttributeIntegerValue( "releasePendingMessagesDelay", 3000 ) );
    }
    else
    {
      completeStart( publisher );
      publisher.runAfterDirectSubscribersUpdate( this::resumeReceiverThread );
    }

  }

  public void preprocessAfterReceiving( ELTMessage msg )
  {
    if( messagePreprocessor_ != null )
    {
      final boolean isAdmin = msg.isAdminType();
      try
      {
        if( isAdmin )
        {
          isPreprocessingReceivedAdminMsg_.set();
        }
        else
        {
          isPreprocessingReceivedAppMsg_.set();
        }
        messagePreprocessor_.preprocessAfterReceiving( msg );
      } finally
      {
        if( isAdmin )
        {
          isPreprocessingReceivedAdminMsg_.clear();
        }
        else
        {
          isPreprocessingReceivedAppMsg_.clear();
        }
      }
    }
  }

  public ELTConnectionStats getConnectionStats()
  {
    final AtomicReference<ELTConnectionStats> ref = connectionStatsRef;
    return ref == null ? null : ref.get();
  }

  private ELTConnectionStats getStatsForMessage( ELTMessage msg )
  {
    final AtomicReference<ELTConnectionStats> ref = connectionStatsRef;
    // Stats apply only to application messages whose send entry timestamp is positive; otherwise
    // null.
    return ref != null && msg.getSendMessageEntryTimestamp() > 0L && !msg.isAdminType() ? ref.get() : null;
  }

  protected class Sender extends Thread
  {
    IDiagnosable diagnosable_;
    private volatile boolean stopped = false;
    private volatile boolean paused = false;
    /**
     * Starts true so the first pass does not block before checking the queue.
     */
    private boolean wakeupPending = true;

    Sender( String ownerName )
    {
      super( ELTThreadGroup.getInstance(), ownerName + " - sender" );
      // Daemon thread, so it does not keep the JVM alive on its own.
      setDaemon( true );
      setPriority( Thread.NORM_PRIORITY );
      diagnosable_ = new IDiagnosable()
      {
        public String getName()
        {
          return ELTDispatcher.this.getName() + " FIX sending queue";
        }

        public String getDiagnosticMessage( boolean onlyIfProblem )
        {
          final ThresholdQueue localQueue = sendingQueue;
          // -1 stands for "no queue": either queueing is disabled or the queue is not created yet.
          final int queueSize = ! getUseSendingQueue() || localQueue == null ? -1 : localQueue.size();
          // With onlyIfProblem set, an empty queue or missing queue reports nothing.
          return queueSize < 0 ? ( onlyIfProblem ? null : "Sending queue is not created yet." ) :
              onlyIfProblem && queueSize == 0 ? null : ( "Queued messages number: " + queueSize );
        }

      };
      GlobalSystem.getDiagnosticsCenter().registerDiagnosable( diagnosable_ );
    }

    @Override
    public void run()
    {
      // The connection state publisher is closed when the thread ends, however sending stops.
      try( final ELTDispatcherBase.ConnectionStatePublisher statePublisher = getLocalConnectionStatePublisher() )
      {
        sendQueuedMessages( statePublisher );
      }
    }

    private void sendQueuedMessages( IELTConnectionStatePublisher statePublisher )
    {
      final MessagePublisher localPublisher = getLocalMessagePublisher();
      try
      {
        while( ! stopped )
        {
          // Clearing the flag before checking the queue means a wakeup() arriving after this point
          // is remembered, so the wait below is skipped and no notification is lost between the
          // emptiness check and wait().
          synchronized( this )
          {
            wakeupPending = false;
          }
          final ThresholdQueue localQueue = ELTDispatcher.this.sendingQueue;

          // A null queue ends the thread; the queue reference is read once per pass so the rest of
          // the pass uses one consistent queue.
          if( localQueue == null )
          {
            return;
          }

          if( localQueue.isEmpty() || paused )
          {
            synchronized( this )
            {
              // wait() is entered only if no wakeup() arrived since the flag was cleared; a wakeup
              // that came earlier makes the loop recheck the queue instead of blocking.
              if( ! wakeupPending )
              {
                try
                {
                  wait();
                } catch( InterruptedException ix )
                {
                  // waiting interrupted
                  ELTSystem.getLogFacility().debug().write( 2, "Wait interrupted!?" );
                  continue;
                }
              }
            }
            if( stopped )
            {
              return;
            }
            // After waking, the queue may still be empty or paused (for example a stop-less wakeup
            // or an interrupt), so the loop goes round again rather than popping.
            if( localQueue.isEmpty() || paused )
            {
              continue;// just in case.
            }
          }
          // get FIX message from the queue:
          ELTMessage msg = ( ELTMessage ) localQueue.pop();

          // A positive put timestamp marks a message whose time in the sending queue is measured;
          // zero or less means no measurement was started.
          if( msg.getSendingQueuePutTimestamp() > 0L )
          {
            final ELTConnectionStats connectionStats = getConnectionStats();
            connectionStats.getInSendingQueueTimeRecord().processMeasurement(
                connectionStats.getInSendingQueueTimeRecord().makeTimeStamp() - msg.getSendingQueuePutTimestamp() );
          }
          try
          {
            try
            {
              rep_.send( msg, localPublisher, statePublisher );
            } finally
            {
              localPublisher.updateDirectSubscribers();
            }
          } catch( SocketException sex )
          {
            throw sex;
          } catch( Exception ex )
          {
            ELTSystem.getLogFacility().error().write(
                ELTDispatcher.this,
                0, ex );
            // ignore other exceptions.
          }
        }
      } catch( SocketException sex )
      {
        ELTSystem.getLogFacility().error().write(
            ELTDispatcher.this,
            2, sex );
        // A socket error ends sending for good: the dispatcher is stopped with the same state
        // publisher the thread opened.
        ELTDispatcher.this.stopRunning( statePublisher );
      } finally
      {
        // The diagnosable is unregistered on every exit path, including the early returns when the
        // queue is gone or the sender is stopped.
        GlobalSystem.getDiagnosticsCenter().unregisterDiagnosable( diagnosable_ );
      }
    }

    synchronized void wakeup()
    {
      // notify() and setting the flag run under the same monitor as the waiting code, so the
      // sender either sees the flag or is already waiting and gets notified.
      notify();
      wakeupPending = true;
    }

    void stopRunning()
    {
      // stopped is set before waking so the woken thread sees it and returns.
      stopped = true;
      wakeup();
    }

    void pauseRunning()
    {
      // Pausing does not wake the thread; it takes effect on the next check of the loop.
      paused = true;
    }

    void resumeRunning()
    {
      paused = false;
      wakeup();
    }
  }

}
