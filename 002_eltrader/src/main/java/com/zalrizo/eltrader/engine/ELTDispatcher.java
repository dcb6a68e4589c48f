/*
 * Runs one connection's wire session. A Receiver thread parses inbound messages from the socket,
 * logs and persists them, runs the optional preprocessor hooks, hands them to rep_ and publishes
 * them; outbound application messages are validated, may be stored in the pend table, and are then
 * either written at once through rep_ or queued for the Sender thread. A one-second TimerHandler
 * and the optional activity and socket-write-duration watchers run on timers beside these threads.
 * The threads share state_, the socket and stream fields, the pending sequence range and the
 * per-thread PreprocessingFlag fields, guarded by nested locks taken in the order connecting
 * permit, then sendingLock_ or connectionMsgIdLock_ or rep_, then this. setSocket must run before
 * startThreads, which does nothing until the link is active, and stopRunning stops the threads
 * before it closes the socket.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.stats.ELTConnectionStats;
import com.zalrizo.eltrader.engine.stats.ELTConnectionStatsRegistry;
import com.zalrizo.eltrader.message.ELTInvalidLogonException;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.AccessibleByteArrayOutputStream;
import com.zalrizo.util.BasicThresholdQueue;
import com.zalrizo.util.GlobalDefs;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IQueuePersister;
import com.zalrizo.util.NoSynchBufferedInputStream;
import com.zalrizo.util.NoSynchBufferedOutputStream;
import com.zalrizo.util.PersistableThresholdQueue;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.ThresholdQueue;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.sockets.SocketUtils;
import com.zalrizo.util.thread.MutexEvent;
import com.zalrizo.util.thread.Permit;
import com.zalrizo.util.xml.XMLData;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReference;
import javax.net.ssl.SSLSocket;
import com.zalrizo.eltrader.engine.esevent.ELTAdminMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTAppMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTConnectionStateEvent;
import com.zalrizo.eltrader.engine.esevent.ELTMessageEvent;
import com.zalrizo.eltrader.engine.hybriddb.ELTHybridMessageLogFacility;
import com.zalrizo.eltrader.engine.schedule.ELTConnectionScheduler;
import com.zalrizo.eltrader.engine.util.ELTFixMessageLogFacility;
import com.zalrizo.eltrader.message.ELTAdminMessage;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTBadCRCException;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTIllegalFieldDataException;
import com.zalrizo.eltrader.message.ELTIllegalFieldException;
import com.zalrizo.eltrader.message.ELTInvalidMessageException;
import com.zalrizo.eltrader.message.ELTMessageFactory;
import com.zalrizo.eltrader.message.ELTMessageSendException;
import com.zalrizo.eltrader.message.ELTMessageTypeInfo;
import com.zalrizo.eltrader.message.fieldgroup.ELTFieldGroupContentIndexed;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFixFormatter;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFixParser;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFixParserException;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedProtocolVersion;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTNonMetaDataFieldCollectionStats;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr;
import com.zalrizo.util.ArrayUtilityFunctions;
import com.zalrizo.util.BadInputStreamException;
import com.zalrizo.util.ObjectHolder;
import com.zalrizo.util.RunningProfile;
import com.zalrizo.util.crypt.CryptException;
import com.zalrizo.util.diagnostics.IDiagnosable;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.mutabletypes.MutableBoolean;
import java.io.EOFException;
import java.io.InterruptedIOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;
import javax.jms.JMSException;
import javax.net.ssl.SSLSession;

/**
 * This abstract class represents a class which receives ELT messages through some transport
 * protocol and (depending on the message type) processes them in an appropriate manner.
 * <p>
 * It sends application messages on one connection. It can pend them in the
 * message log when the session is not started, and it resolves missed scheduled resets.
 * <p>
    ELTDispatcher provides mechanisms for
    
    1. Receiving/processing/forwarding/publishing network messages.
    2. Dispatching new outbound messages,
 */
public abstract class ELTDispatcher extends ELTDispatcherBase
{

    /**
     * Task executed by the timer every second; advances the time counters and
     * lets the dispatcher representation do its periodic work.
     */
    protected class TimerHandler extends TimerTask
    {
        /**
         * Both counters grow by 1000 on each tick because the task runs every MIN_TIME_INTERVAL
         * ms, and setLastMessageSent and setTimeSinceLastReceive set them back to zero, so each
         * holds the time since the last send or receive, rounded to whole seconds. Example: three
         * ticks after a send, getTimeSinceLastSend returns 3000.
         */
        protected final void onTimerEvent()
        {
            synchronized ( ELTDispatcher.this)
            {
                lastSendTime = lastSendTime + 1000L;
                idleMillis = idleMillis + 1000L;
            }
            // The monitor on this is released before rep_.timerHandler runs, so the
            // representation's periodic work is not done while the dispatcher's monitor is held.
            try (ConnectionStatePublisher publisher = getLocalConnectionStatePublisher())
            {
                rep_.timerHandler( publisher);
            }
        }
    }

    /**
     * A flag that is set only for the thread that has set it.
     */
    protected static class PreprocessingFlag
    {
        /**
         * Holds the thread that called set(); no other thread sees the flag as set, so one
         * thread's preprocessing never blocks another thread's sends or posts.
         */
        private Thread owner = null;

        public final boolean get()
        {
            // A null owner, or any thread other than the recorded one, reads as not set.
            return owner != null && owner == Thread.currentThread();
        }

        public final void set()
        {
            owner = Thread.currentThread();
        }

        public final void clear()
        {
            owner = null;
        }
    }

    /**
     * Lock that every thread-local MessagePublisher acquires with the sequence number it reserved
     * at publish time before it notifies direct subscribers; toString adds the dispatcher name so
     * diagnostics can tell which connection's lock is meant.
     */
    private class DirectMessagePublisherLock extends ELTSequenceNumberLock
    {
        @Override
        public String toString()
        {
            return DirectMessagePublisherLock.class.getSimpleName() + " " + ELTDispatcher.this.getName();
        }
    }

    /**
     * Cipher suite reported while the SSL handshake is in progress.
     */
    static final String UNDEFINED_CIPHER_SUITE = "<handshake in progress>";

    /**
     * Exception message used when a second application message is attempted to be posted
     * while another one is currently being pre-processed.
     */
    public static final String ILLEGAL_CONCURRENT_MESSAGE_POSTING_EXCEPTION_MESSAGE =
            "Cannot post an application message as received while preprocessing another posted one.";

    /**
     * Whether application messages are written to the socket, as read from the system
     * property named by {@link #writeAppMessagesKey}.
     */
    private static final boolean debugEnabled;
    private static final String writeAppMessagesKey =
        ELTDispatcher.class.getPackage().getName() + ".writeAppMessagesToSocket";
    static
    {
        // The property defaults to "true", so application messages reach the socket unless the
        // property holds something other than "true" (Boolean.parseBoolean ignores case). When it
        // is off, writeMessage still formats, persists and publishes application messages but
        // writes only admin messages to the stream.
        debugEnabled = Boolean.parseBoolean( System.getProperty(writeAppMessagesKey,
                                                                Boolean.TRUE.toString()));

        if (!debugEnabled)
        {
            // The warning banner is framed by two rows of 80 '!' characters, built by replacing
            // the NUL characters of a new 80-character array.
            GlobalSystem.logForcedly(
                GlobalDefs.EOL
                + new String(new char[80]).replace('\0', '!')
                + GlobalDefs.EOL
                + "NO APP MESSAGES WILL BE WRITTEN TO SOCKET"
                + GlobalDefs.EOL
                + new String(new char[80]).replace('\0', '!'));
        }
    }
    /**
     * The interval, in milliseconds, at which the timer handler task runs.
     */
    final static long MIN_TIME_INTERVAL = 1000;

    final static boolean DEBUG_WAIT_FOR_MESSAGE = false;

    static final int BEST_KNOWN_STRING_VALUE_ADJUSTMENT_FOR_SENT_MESSAGES = 200;

    /**
     * Keys under which addThreadDebugInfo records the current thread's name, its id and the
     * message's identity hash when addDebugInfoToMessages_ is set.
     */
    private final static String threadNameKey = "threadName";

    private final static String threadIdKey = "threadId";

    private final static String hashCodeKey = "hashCode";

    /**
     * The socket associated with this dispatcher.
     */
    private volatile Socket socket;

    /**
     * The input stream associated with this dispatcher.
     */
    private volatile InputStream inputStream;

    /**
     * The output stream associated with this dispatcher.
     */
    private volatile OutputStream outputStream;

    /**
     * Thread used to process outgoing messages.
     */
    private Sender sender;

    /**
     * Thread used to process incoming messages.
     */
    private Receiver receiver;

    /**
     * Task intended to execute specific actions which must execute regularly at one
     * second interval.
     */
    private TimerTask timerHandlerTask;

    /**
     * Timer used to run timer handler task.
     */
    private final Timer timer;

    /**
     * The queue of pending outgoing messages.
     */
    private volatile ThresholdQueue sendingQueue;

    /**
     * Protocol-specific representation that performs the actual send, receive, logout, session
     * sequence numbering and encryption. When both it and this dispatcher are locked, rep_ is
     * taken first, as in resetConnectionImpl, sendAdminMessageImpl and resendMessagesLocked.
     */
    protected IELTDispatcherRep rep_;

    protected IELTConnectionHandler connectionHandler_;

    /**
     * The threshold value for the number of messages in the pending queue.
     */
    protected int pendingQueueThreshold_;

    /**
     * Flag passed to the <tt> Receiver </tt> thread when it is created.
     */
    protected boolean suspendReceiverThread_;

    // This flag shows whether current session is active or not
    private volatile boolean sessionActive;

    /**
     * Message types used by the waitForMessage handshake; ELT.msgInvalid means none.
     * awaitedMessage is set by prepareToWaitForMessage and put back to ELT.msgInvalid by
     * stopWaitingForMessage or at the end of waitForMessage.
     */
    private String lastMessageReceived = ELT.msgInvalid;

    private String lastMessageSent = ELT.msgInvalid;

    private String awaitedMessage = ELT.msgInvalid;

    /**
     * The two events hand control between a thread in waitForMessage and the receiver: the
     * receiver blocks on outgoingMutexEvent until the waiter is ready, then blocks on
     * incomingMutexEvent until the waiter is done. reinitializeReceiverThreadVariables replaces
     * both and sets the old ones so a blocked thread is released.
     */
    private MutexEvent outgoingMutexEvent = new MutexEvent( false, true);

    private MutexEvent incomingMutexEvent = new MutexEvent( false, true);

    /**
     * Bounds of the pending-message range in the message log, set by setPendingSeqNumbers; the
     * session counters are kept by rep_. releasePendingMessages releases sequence numbers from
     * incomingSeqNumber up to outgoingSeqNumber, and sendMessageImpl decrements incomingSeqNumber
     * to number each new pending message, so the range grows downward.
     */
    private int incomingSeqNumber;

    private int outgoingSeqNumber;

    /**
     * Increased by the timer handler every second.
     */
    private long idleMillis = 0;

    /**
     * Increased by the timer handler every second.
     */
    private long lastSendTime = 0;

    /**
     * Holds "incoming|outgoing" as written by setBadSequenceNumberInfo, for example "12|15" for 12
     * and 15; null after clearBadSequenceNumberInfo.
     */
    private String badSequenceNumberInfo;

    /**
     * GMT reset times as "HH:mm:ss" strings, sorted ascending by parsePropertiesImpl; plain string
     * order equals time order because every field is two zero-padded digits. Null when no reset
     * times are configured, which makes getMissedResetTime report no missed reset.
     */
    protected String[] resetTimeList_;

    /**
     * Zone in which configured reset times are read before conversion to GMT; the "timezone"
     * attribute overrides this default.
     */
    protected String timeZoneId_ = "GMT";

    /**
     * Time of the last connection reset.
     */
    protected Date lastResetTime_;

    /**
     * Start of the current trading day; releasePendingMessages and setPendingSeqNumbers ignore
     * pending messages stored before it.
     */
    protected Date tradingDayStartTime_;

    /**
     * helperLock_ guards lastMessageSent and lastSendTime. connectionMsgIdLock_ serializes the
     * receiver's numbering and persisting with inbound posts, sendingLock_ serializes sends with
     * outbound posts. new String yields objects distinct from any interned literal, so no other
     * code that synchronizes on an equal literal shares these monitors.
     */
    protected Object helperLock_ = new Object();

    protected Object connectionMsgIdLock_ = new String( "ConnectionMsgIdLock");

    protected String sendingLock_ = new String( "sendingLock");

    /**
     * Flags marking the thread that currently preprocesses the respective kind of message.
     */
    protected final PreprocessingFlag isPreprocessingSentAppMsg_ = new PreprocessingFlag(),
            isPreprocessingReceivedAppMsg_ = new PreprocessingFlag(),
            isPreprocessingPostedAsSentAppMsg_ = new PreprocessingFlag(),
            isPreprocessingPostedAsReceivedAppMsg_ = new PreprocessingFlag(),
            isPreprocessingSentAdminMsg_ = new PreprocessingFlag(),
            isPreprocessingReceivedAdminMsg_ = new PreprocessingFlag();

    /**
     * Read from the "addDebugInfoToMessages" attribute; when true, addThreadDebugInfo stamps
     * thread details on sent and received messages.
     */
    protected boolean addDebugInfoToMessages_ = false;

    /**
     * The flag indicating whether the activity watcher is used while the threads run.
     */
    private boolean activityWatcherActive = false;
    /**
     * Created by parsePropertiesImpl only when activityWatcherActive is true; every use is guarded
     * by that flag.
     */
    private ActivityWatcher activityWatcher = null;

    /**
     * The flag indicating whether the socket write duration watcher is used while the threads run.
     */
    private boolean enableSocketWriteDurationWatcher = false;

    /**
     * Created by parsePropertiesImpl only when enableSocketWriteDurationWatcher is true; every use
     * is guarded by that flag.
     */
    private SocketWriteDurationWatcher socketWriteDurationWatcher = null;

    /**
     * Passed to the activity watcher's second stack dumper; when true it closes the socket and
     * stops the connection after the inactivity limit is exceeded.
     */
    private boolean forceDisconnectionIfInactive = ELTEngineDefs.DFLT_FORCE_DISCONNECTION_IF_INACTIVE;

    /**
     * sendMessageImpl synchronizes on this permit so an application send does not run at the same
     * time as the connect sequence; completeStart and completeStartAndResume release it when start
     * finishes.
     */
    private final Permit connectingPermit = new Permit();

    /**
     * Defaults reported until putOnHoldImpl or muteImpl receives a non-empty reason.
     */
    protected String holdReason_ = "Connection is put on hold.";

    protected String muteReason_ = "Connection is muted.";

    /**
     * Reference to the statistics of the connection, taken from the statistics registry.
     */
    private volatile AtomicReference<ELTConnectionStats> connectionStatsRef;

    /**
     * Buffer created when the connection config defines a delayed delivery flag tag.
     */
    protected AccessibleByteArrayOutputStream delayedDeliveryBuffer_;

    /**
     * Shared by all thread-local MessagePublisher instances, so direct-subscriber notifications
     * from the receiver, the sender and callers of sendMessage are ordered through one lock.
     */
    private final DirectMessagePublisherLock directMessagePublisherLock = new DirectMessagePublisherLock();

    /**
     * Holder of thread-specific message publishers.
     */
    private final ThreadLocal<MessagePublisher> localMessagePublisherHolder =
            ThreadLocal.withInitial(MessagePublisher::new);

    /**
     * Publisher that passes messages on to the subscribers of this dispatcher.
     */
    private final IELTMessagePublisher eventServiceMsgPublisher = new IELTMessagePublisher()
    {

        @Override
        public void publish(final ELTMessage message, final boolean sent)
        {
            updateSubscribers(message, sent);
        }
    };

    /**
     * Creates the dispatcher for the given peer.
     *
     * @param peer Peer instance that executes the dispatcher.
     */
    ELTDispatcher( ELTPeer peer)
    {
        super( peer);
        // The timer's thread is a daemon, so it does not keep the JVM alive; it runs TimerHandler,
        // the thread-renaming task, delayed pending release and the SSL handshake check, one task
        // at a time.
        timer = new Timer( peer.getName() + " ( peer )", true);
    }

    /**
     * Stops the threads before the object is finalized.
     *
     * @throws Throwable if an error occurs during finalization.
     */
    @Override
    protected void finalize() throws Throwable
    {
        ELTSystem.getLogFacility().debug().write( this, 2, "finalize()");
        // stopThreads runs before the superclass finalizer; when finalization happens at all is up
        // to the garbage collector.
        stopThreads();
        super.finalize();
    }

    /**
     * Registers the dispatcher in the peer.
     *
     * @param connectionName ELT connection name for the dispatcher.
     * @return <tt>true</tt> if dispatcher is registered successfully,
     *         otherwise returns <tt>false</tt>.
     */
    public synchronized boolean register( ELTConnectionName connectionName
            , IELTConnectionStatePublisher publisher)
    {
        // A second dispatcher under the same name is refused with false and nothing changed.
        if ( null != peer_.getDispatcher( connectionName))
        {
            return false;
        }
        // The name is set first because setConnectionName binds the connection config that
        // parsePropertiesImpl and configureMessageFormatParameters read.
        setConnectionName( connectionName);
        peer_.addDispatcher( this);
        XMLData connectionProperties = getConnectionProperties();
        parsePropertiesImpl( connectionProperties, publisher);
        configureMessageFormatParameters( connectionName, connectionProperties);
        ELTSystem.getLogFacility().debug().write( this
                               , 1
                               , new Object[]{"Registering dispatcher with name: ", connectionName});
        publisher.publish();

        // Watchers are started here only when the sender thread is already running; otherwise
        // startThreads starts them once the link is up.
        if ( sender() != null && sender().isAlive())
        {
            if ( activityWatcherActive)
            {
                activityWatcher.initialize();
            }
            if ( enableSocketWriteDurationWatcher)
            {
                socketWriteDurationWatcher.initialize();
            }
        }
        return true;
    }


    @Override
    public void activate()
    {
        // The base class is activated before rep_.
        super.activate();
        rep_.activate();
    }

    /**
     * Starts dispatcher shutdown sequence.
     */
    @Override
    public void deactivate()
    {
        try (ConnectionStatePublisher publisher = getLocalConnectionStatePublisher())
        {
            // EXPLICIT_LOGOUT is entered before stopRunning, so it is already set when stopRunning
            // publishes the link change.
            super.deactivate();
            state_.enterState( ELTEngineDefs.CONNECTION_STATE_EXPLICIT_LOGOUT);
            stopRunning( publisher);
        }
    }

    /**
     * Deactivates the engine proxy of the peer.
     */
    public void deactivateEngineProxy()
    {
        getPeer().getEngineProxy().deactivate();
    }

    /**
     * Forcedly stops all threads and closes the socket.
     * <tt>clearStates</tt> flag can be used to clean all current states of the dispatcher
     * and publish the resulting state.
     *
     * @param clearStates Flag which indicates whether current states of the dispatcher have to
     *                    be cleaned up.
     */
    @Override
    public void forceDeactivate( boolean clearStates)
    {
        // Unlike stopRunning this takes no lock on this and sends no logout. The socket field is
        // cleared before close so isLinkActive reports false at once, and any exception from close
        // is swallowed.
        Socket socket = this.socket;
        if ( null != socket)
        {
            this.socket = null;
            try
            {
                state_.enterState( ELTEngineDefs.CONNECTION_STATE_EXPLICIT_LOGOUT);
                socket.close();
            }
            catch ( Throwable e)
            {
            }
        }
        if ( sender != null)
        {
            sender.stopRunning();
            sender = null;
            sendingQueue.clear();
            sendingQueue = null;
        }
        if ( receiver != null)
        {
            receiver.stopRunning();
            receiver = null;
        }
        if ( timerHandlerTask != null)
        {
            timerHandlerTask.cancel();
            timerHandlerTask = null;
        }
        if ( activityWatcherActive)
        {
            activityWatcher.uninitialize();
        }
        if ( enableSocketWriteDurationWatcher)
        {
            socketWriteDurationWatcher.uninitialize();
        }

        // The connection-phase flags are cleared and the result published only when an engine
        // publisher exists and clearStates is true.
        if ( clearStates && enginePublisher_ != null)
        {
            state_.leaveState( ELTEngineDefs.CONNECTION_STATE_LINK_ACTIVE);
            state_.leaveState( ELTEngineDefs.CONNECTION_STATE_SESSION_ACTIVE);
            state_.leaveState( ELTEngineDefs.CONNECTION_STATE_STARTING);
            state_.leaveState( ELTEngineDefs.CONNECTION_STATE_STOPPING);
            state_.leaveState( ELTEngineDefs.CONNECTION_STATE_EXPLICIT_LOGOUT);
            publishState();
        }
    }

    /**
     * Starts the dispatcher running.
     *
     * @param publisher Publisher of connection state changes.
     */
    @Override
    public abstract void startRunningImpl( IELTConnectionStatePublisher publisher)
    throws ELTInvalidLogonException;

    /**
     * Sends a logout if the session is active and stops running.
     *
     * @param logoutText Last logout text.
     */
    @Override
    public void stopRunningImpl( String logoutText, IELTConnectionStatePublisher publisher)
    {
        // EXPLICIT_LOGOUT is entered first so the stop counts as requested even when no logout can
        // be sent. The second argument to rep_.logout tells it whether the caller is a thread
        // other than the receiver. Socket and storage failures during logout are ignored because
        // the connection is stopped right after.
        state_.enterState( ELTEngineDefs.CONNECTION_STATE_EXPLICIT_LOGOUT);
        if (isSessionActive())
        {
            try
            {
                rep_.logout( logoutText, Thread.currentThread() != receiver(), publisher);
            }
            catch ( SocketException e)
            {
                // too late.
            }
            catch ( PersistentStorageException e)
            {
                // too late.
            }
        }
        else if ( logoutText != null && logoutText.length() > 0)
        {
            ELTSystem.getLogFacility().debug().write( this, new Object[]
                                   { "Session is not active. Logout will not be send. Logout text: '", logoutText, "'."});
        }
        stopRunning( publisher);
    }

    /**
     * Stops both threads if they are alive and closes the socket and its streams.
     *
     */
    public synchronized void stopRunning( IELTConnectionStatePublisher publisher)
    {
        // Teardown runs only while a socket is held; otherwise only the intermediate flags are
        // cleared. HAS_DISCONNECTED is entered only when a session was active.
        if ( isLinkActive())
        {
            try
            {
                if ( isSessionActive())
                {
                    state_.enterState( ELTEngineDefs.CONNECTION_STATE_HAS_DISCONNECTED);
                }
                setSessionActive( false);
                // Wakes one thread waiting on this monitor, such as a caller in waitForMessage, so
                // it rechecks its condition after the session flag has dropped.
                this.notify();

                // Threads are told to stop before the socket and streams are closed.
                stopThreads();

                // The field is cleared before closing so isLinkActive turns false for other
                // threads; close failures are ignored because only closing matters here.
                Socket socket = this.socket;
                this.socket = null;
                try
                {
                    inputStream.close();
                }
                catch ( IOException ioe)
                {
                }
                inputStream = null;
                outputStream = null;

                if ( socket != null)
                {
                    try
                    {
                        ELTSystem.getLogFacility().info().write( this,
                            new Object[]{"Closing socket [local address:", state_.getLocalAddress(),
                            ", remote address: ", state_.getRemoteAddress(), "].", });
                    }
                    finally
                    {
                        socket.close();
                    }
                }
            }
            catch ( IOException ioe)
            { // We don't report an error here. We just want to make sure that socket is closed.
            }
            state_.leaveState( ELTEngineDefs.CONNECTION_STATE_LINK_ACTIVE);
            if ( enginePublisher_ != null)
            {
                publisher.publish();
            }
        }
        clearIntermediateStates();
    }

    protected void clearIntermediateStates()
    {
        // Error and gap flags from the previous connection are cleared so they do not carry into
        // the next one; this runs on every stopRunning, with or without a link.
        state_.leaveState( ELTEngineDefs.CONNECTION_STATE_TIMED_OUT);
        state_.leaveState( ELTEngineDefs.CONNECTION_STATE_BROKEN_PIPE);
        state_.leaveState( ELTEngineDefs.CONNECTION_STATE_DB_ERROR);
        state_.leaveState( ELTEngineDefs.CONNECTION_STATE_CRYPT_ERROR);
        state_.leaveState( ELTEngineDefs.CONNECTION_STATE_REACHED_LIMIT_OUT_OF_SEQ_MSGS);
        state_.leaveState( ELTEngineDefs.CONNECTION_STATE_OUT_OF_SEQ_GAP_FILL);
    }

    /**
     * Starts sender and receiver threads if is this necessary.
     * Resets all speed limit detectors.
     */
    synchronized void startThreads()
    {
        // Does nothing without a socket; the speed limit detectors are reset even when the threads
        // already run.
        if ( !isLinkActive())
        {
            return;
        }
        resetSpeedLimitDetectors();

        // Sender and receiver alive with a timer task present means the dispatcher is already
        // running.
        if ( sender != null && sender.isAlive() && receiver != null && receiver.isAlive() && timerHandlerTask != null)
        {
            ELTSystem.getLogFacility().debug().write( this, 1, "Dispatcher is already started.");
            return;
        }

        // The queue must exist before the sender starts, since sendQueuedMessages returns as soon
        // as it finds no queue.
        if ( sendingQueue == null)
        {
            createPendingQueue();
        }

        if ( sender == null)
        {
            sender = new Sender( getName());
        }

        // Any previous TimerHandler is cancelled so only one ticks at a time; the new one first
        // runs one interval after scheduling.
        if ( timerHandlerTask != null)
        {
            timerHandlerTask.cancel();
            timerHandlerTask = null;
        }

        timerHandlerTask = new TimerHandler();
        timer.schedule( timerHandlerTask, MIN_TIME_INTERVAL, MIN_TIME_INTERVAL);

        if ( !sender.isAlive())
        {
            sender.start();
        }
        // The receiver takes suspendReceiverThread_ when constructed; setSuspendReceiverThread
        // updates a receiver that already exists.
        if ( receiver == null)
        {
            receiver = new Receiver( getName(), suspendReceiverThread_);
        }

        if ( !receiver.isAlive())
        {
            receiver.start();
        }
        // uninitialize before initialize drops the old timer task, so checking restarts from now,
        // and the activity watcher reloads its limit from the current heartbeat interval.
        if ( activityWatcherActive)
        {
            activityWatcher.uninitialize();
            activityWatcher.initialize();
        }
        if ( enableSocketWriteDurationWatcher)
        {
            socketWriteDurationWatcher.uninitialize();
            socketWriteDurationWatcher.initialize();
        }
        ELTSystem.getLogFacility().debug().write( this, 2
                               , new Object[]{"Started: sender - ", sender.isAlive(), "; receiver - ", receiver.isAlive()});
    }

    /**
     * Creates the sending queue, which is persistable in case the message log facility
     * can persist queues.
     */
    private void createPendingQueue()
    {

        // The persistable queue is used only when the message log facility can persist queues; the
        // threshold comes from the "pendingQueueThreshold" attribute, 0 when absent.
        if ( getMessageLogFacility() instanceof IQueuePersister)
        {

            sendingQueue = new PersistableThresholdQueue(
                                                         (IQueuePersister) getMessageLogFacility(), pendingQueueThreshold_);

            ( (PersistableThresholdQueue) sendingQueue).setPersistOnAdd( false);
        }
        else
        {
            sendingQueue = new BasicThresholdQueue( pendingQueueThreshold_);
        }
    }

    /**
     * Stops sender and receiver threads if they are alive, sets them to null
     * and clears and drops the sending queue.
     */
    synchronized void stopThreads()
    {
        // stopRunning calls this with this locked. The threads' stopRunning only sets a flag and
        // wakes them without joining, so the logged isAlive may still be true.
        if ( sender != null)
        {
            sender.stopRunning();
            ELTSystem.getLogFacility().debug().write( this, 2, new Object[]{"sender alive - ", sender.isAlive()});
            sender = null;
            sendingQueue.clear();
            sendingQueue = null;
        }
        if ( receiver != null)
        {
            receiver.stopRunning();
            ELTSystem.getLogFacility().debug().write( this, 2
                                   , new Object[]{"receiver alive - ", receiver.isAlive()});
            receiver = null;
        }
        if ( timerHandlerTask != null)
        {
            timerHandlerTask.cancel();
            timerHandlerTask = null;
        }
        if ( activityWatcherActive)
        {
            activityWatcher.uninitialize();
        }
        if ( enableSocketWriteDurationWatcher)
        {
            socketWriteDurationWatcher.uninitialize();
        }
    }

    /**
     * Initializes engine publisher.
     */
    protected void initializeEngineEventPublisher()
    {
        // Reuses a publisher already registered for this connection name, else creates one for
        // categories 0 to 4; updateSubscribers publishes under 1, 2 and 4 and publishAdvancedState
        // under 3.
        if ( enginePublisher_ == null)
        {
            if ( ( enginePublisher_ = ELTEnginePublisher.getPublisherForConnection( connectionName_)) == null)
            {
                final int[] messages = {0, 1, 2, 3, 4};
                enginePublisher_ = new ELTEnginePublisher( connectionName_, messages);
            }
        }
    }

    /**
     * Puts new connection name and sets name for sender and receiver threads.
     *
     * @param connectionName ELT connection name.
     */
    public final void setConnectionName( ELTConnectionName connectionName)
    {
        connectionName_ = connectionName;

        // The stats reference is looked up per name, so renaming the dispatcher also switches the
        // statistics it records into.
        connectionStatsRef = ELTConnectionStatsRegistry.getInstance()
                .getConnectionStatsReference( connectionName_);

        // Runs once on the timer thread one ms later and renames that thread after the connection;
        // java.util.Timer runs all tasks on one thread, so the name stays for later tasks.
        timer.schedule( new TimerTask()
        {

            public void onTimerEvent()
            {
                Thread.currentThread().setName( connectionName_ + " - timer");
            }
        }, 1);

        setConnectionConfig( connectionName);

        // A positive delayed-delivery tag needs the buffer in which writeMessage collects delayed
        // messages; 1000 is its initial size.
        if ( getConnectionConfig().getDelayedDeliveryFlagTag() > 0)
        {
            delayedDeliveryBuffer_ = new AccessibleByteArrayOutputStream( 1000);
        }

        // Both thread names and the permit name follow the connection name so diagnostics show
        // which connection they serve.
        initializeEngineEventPublisher();
        if ( null != sender)
        {
            sender.setName( getName() + " - sender");
        }
        if ( null != receiver)
        {
            receiver.setName( getName() + " - receiver");
        }

        getConnectingPermit().setName( connectionName_.getName());

        if ( null != connectionName && fixParser_ != null)
        {
            // The parser's protocol version follows the connection, so later parsing uses the
            // version configured for this name.
            fixParser_.setProtocolVersion( ELTEngineUtil.getProtocolVersion( connectionName));
        }
    }

    /**
     * Sets socket associated with the dispatcher.
     *
     * @param socket Socket to be used by the dispatcher.
     * @throws IOException If there is an error in socket.
     */
    void setSocket( Socket socket) throws IOException
    {

        // Must be called before startThreads: isLinkActive reports whether this field is non-null,
        // and LINK_ACTIVE is entered only after the streams and addresses are set.
        this.socket = socket;

        // An SSL socket's read timeout is cleared (0 means no timeout in java.net.Socket) and the
        // cipher suite shows the handshake placeholder, which completeSslHandshake replaces on the
        // receiver thread and scheduleHandshakeTimeoutCheck tests for.
        if ( socket instanceof SSLSocket)
        {
            socket.setSoTimeout( 0);
            state_.setCipherSuite( ELTDispatcher.UNDEFINED_CIPHER_SUITE);
        }
        else
        {
            state_.setCipherSuite( null);
        }

        GlobalSystem.getLogFacility().debug()
        .write( "ELTDispatcher.setSocket(): " + SocketUtils.getSocketInfo( socket));
        // The streams are wrapped in unsynchronized buffers of 8096 bytes each.
        inputStream = new NoSynchBufferedInputStream( socket.getInputStream(), 8096);
        outputStream = new NoSynchBufferedOutputStream( socket.getOutputStream(), 8096);

        state_.setLocalAddress( formatAddress( socket.getLocalAddress()) + ":" +
                                                                               socket.getLocalPort());
        state_.setRemoteAddress( formatAddress( socket.getInetAddress()) + ":" + socket.getPort());

        state_.enterState( ELTEngineDefs.CONNECTION_STATE_LINK_ACTIVE);
    }

    /**
     * Returns the address as "hostName/ip-address". For a loopback address the
     * host name of the local machine is used instead of "localhost".
     *
     * @param address The address to format.
     * @return the address formatted into a String.
     */
    private final static String formatAddress( InetAddress address)
    {
        StringBuffer buf = new StringBuffer( 50);
        if ( UtilityFunctions.getHostName( address).equalsIgnoreCase( "localhost") ||
                                                                                   UtilityFunctions.getHostName( address).equals( "127.0.0.1"))
        {
            try
            {
                buf.append( InetAddress.getLocalHost().getHostName());
            }
            catch ( UnknownHostException uhe)
            {
                ELTSystem.getLogFacility().error().write( 0, uhe);
                buf.append( UtilityFunctions.getHostName( address));
            }
        }
        else
            buf.append( UtilityFunctions.getHostName( address));
        buf.append( '/');
        buf.append( address.getHostAddress());
        return buf.toString();
    }

    @Override
    public final void resetConnection()
    {
        try (ConnectionStatePublisher publisher = getLocalConnectionStatePublisher())
        {
            resetConnectionImpl( publisher);
        }
    }

    /**
     * Resets the connection if the session is active; otherwise sets sequence numbers
     * for incoming and outgoing messages to 1. The reset time is stored in both cases.
     */
    public void resetConnectionImpl(IELTConnectionStatePublisher publisher)
    {
        // rep_ is locked before this, the order also used by sendAdminMessageImpl and
        // resendMessagesLocked. With an active session the reset time is stored and rep_ resets
        // the live session; a storage failure deactivates the engine proxy, yet
        // rep_.resetConnection still runs.
        if (isSessionActive())
        {
            final Date date;
            synchronized ( rep_)
            {
                synchronized ( this)
                {
                    lastResetTime_ = date = new Date( System.currentTimeMillis());
                    try
                    {
                        getMessageLogFacility().setResetConnectionTime( connectionName_, date);
                    }
                    catch ( PersistentStorageException pse)
                    {
                        ELTSystem.getLogFacility().error().write( pse);
                        deactivateEngineProxy();
                    }
                    rep_.resetConnection(publisher);
                }
            }
        }
        else
        {
            // Without a session both counters are set to 1 directly and the reset time is stored;
            // a storage failure here is only logged.
            synchronized ( rep_)
            {
                synchronized ( this)
                {
                    setIncomingSeqNumber( 1);
                    setOutgoingSeqNumberImpl( 1, publisher);
                    final Date date = new Date( System.currentTimeMillis());
                    lastResetTime_ = date;
                    try
                    {
                        getMessageLogFacility().setResetConnectionTime( connectionName_, date);
                    }
                    catch ( PersistentStorageException pse)
                    {
                        ELTSystem.getLogFacility().error().write( pse);
                    }
                }
            }
        }
    }



    public Date getMissedResetTime() {
        // Without configured reset times only lastResetTime_ is refreshed from storage and no
        // missed reset is ever reported; a storage failure leaves it null and deactivates the
        // engine proxy.
        if (resetTimeList_ == null) {
            Date lastResetTime = null;
            try {
                lastResetTime = getMessageLogFacility().getLastResetTime(connectionName_);
            } catch (PersistentStorageException sse) {
                ELTSystem.getLogFacility().error().write(sse);
                deactivateEngineProxy();
            }
            lastResetTime_ = lastResetTime;
            return null;
        } else {
            try {
                //synchronized around the accessing of the static.
                //parsing and such might not be thread safe
                synchronized (ELTConnectionScheduler.DefaultTimeFormatter_) {
                    SimpleDateFormat sdTest = ELTConnectionScheduler.DefaultTimeFormatter_;
                    Date timeNow = new Date(java.lang.System.currentTimeMillis());
                    String timeStringGMT = sdTest.format(timeNow);
                    // time of day only, as parsed back by the formatter
                    long millisecondsNow = sdTest.parse(timeStringGMT).getTime();

                    // The loop stops at the first reset time later than now, leaving count as the
                    // number of reset times already passed today and millisecondsPrev as the
                    // latest of them. Example: reset times 06:00 and 18:00 at 12:00 give count 1
                    // and prev 06:00; at 05:00 count stays 0.
                    long milliseconds = 0;
                    long millisecondsPrev = 0;
                    long count = 0;
                    while (count < resetTimeList_.length) {
                        milliseconds = sdTest.parse(resetTimeList_[(int) count]).getTime();
                        if (milliseconds > millisecondsNow) {
                            break;
                        } else {
                            millisecondsPrev = milliseconds;
                        }

                        count++;
                    }

                    Date timePrev = null;

                    // count above zero means a reset time has already passed today; the latest
                    // such time, resetTimeList_[count - 1], is the reset that may have been
                    // missed.
                    if (0 <= count - 1) {
                        timePrev = sdTest.parse(resetTimeList_[(int) count - 1]);

                        ELTSystem.getLogFacility().info().write(this, "Reset was requested at GMT time: " + resetTimeList_[(int) count - 1]);
                        Date lastResetTime = null;
                        try {
                            lastResetTime = getMessageLogFacility().getLastResetTime(connectionName_);
                        } catch (PersistentStorageException sse) {
                            ELTSystem.getLogFacility().error().write(sse);
                            deactivateEngineProxy();
                        }

                        // The stored reset counts only if it happened today by day and month; its
                        // time of day is then rebuilt in ms from Date's hour, minute and second.
                        // Example: 06:30:15 gives 1000 * (6*3600 + 30*60 + 15) = 23,415,000.
                        boolean bLastResetTimeWasPastReset = true;
                        long millisecondsLastReset = 0;
                        if (lastResetTime == null) {
                            bLastResetTimeWasPastReset = false;
                        } else if (getDayOfMonthOf(timeNow) == getDayOfMonthOf(lastResetTime)
                            && getMonthOf(
                            timeNow) == getMonthOf(lastResetTime)) {
                            millisecondsLastReset = 1000 *
                                (getHourOf(lastResetTime) * 60 * 60 + getMinuteOf(lastResetTime) * 60
                                + getSecondOf(lastResetTime));
                        } else {
                            bLastResetTimeWasPastReset = false;
                        }

                        if (bLastResetTimeWasPastReset) {

                            ELTSystem.getLogFacility().info().write(this, "Last reset was done today at GMT time: " +
                                                           sdTest.format(new Date(millisecondsLastReset)));
                        } else {

                            ELTSystem.getLogFacility().info().write(this, "There were no resets today.");
                        }

                        // No reset is needed when today's stored reset lies between the latest
                        // passed reset time and now, for example reset time 06:00, stored reset
                        // 07:10 and now 12:00; lastResetTime_ then takes the stored value.
                        if (bLastResetTimeWasPastReset) {
                            if (millisecondsPrev <= millisecondsLastReset && millisecondsLastReset <= millisecondsNow) {
                                ELTSystem.getLogFacility().info().write(this, "No reset is required at this time");
                                lastResetTime_ = lastResetTime;
                                return null;
                            }
                        }
                        ELTSystem.getLogFacility().info().write(this, "Reset will be performed at this time");

                        // Builds today's date at the missed reset's hour, minute and second with
                        // the deprecated Date constructor, whose year is counted from 1900 just as
                        // getYearOf returns it.
                        Date DateTimeToLastReset = new Date(getYearOf(
                            timeNow), getMonthOf(timeNow),
                                                            getDayOfMonthOf(timeNow), getHourOf(
                            timePrev), getMinuteOf(timePrev), getSecondOf(timePrev));

                        // If that moment still lies in the future it is moved back one day; Date
                        // normalizes day 0 to the last day of the previous month.
                        if (DateTimeToLastReset.getTime() > timeNow.getTime()) {
                            setDayOfMonth(DateTimeToLastReset,
                                          getDayOfMonthOf(
                                DateTimeToLastReset) - 1);
                        }

                        return DateTimeToLastReset;

                    } else { // count - 1 < 0 means last reset was yesterday
                        // No reset time has passed yet today, so yesterday's last configured reset
                        // time is the candidate; DateTimeToLastReset puts that time on yesterday's
                        // date.
                        ELTSystem.getLogFacility().info().write(this, "Reset was requested yesterday at GMT time: " + resetTimeList_[resetTimeList_.length - 1]);
                        Date timeLastResetOfYesterday = sdTest.parse(resetTimeList_[
                            resetTimeList_.length - 1]);
                        long millisecondsLastResetOfYesterday = timeLastResetOfYesterday.getTime();

                        Date Yesterday = getYesterday();
                        Date DateTimeToLastReset = new Date(getYearOf(
                            Yesterday), getMonthOf(Yesterday),
                                                            getDayOfMonthOf(Yesterday), getHourOf(
                            timeLastResetOfYesterday), getMinuteOf(
                            timeLastResetOfYesterday), getSecondOf(
                            timeLastResetOfYesterday));

                        // check whether last session has performed the reset
                        Date LastResetTime = null;
                        try {
                            LastResetTime = getMessageLogFacility().getLastResetTime(connectionName_);
                        } catch (PersistentStorageException sse) {
                            ELTSystem.getLogFacility().error().write(sse);
                            deactivateEngineProxy();
                        }

                        // With nothing stored the candidate is returned, so the caller performs
                        // the reset.
                        if (LastResetTime == null) {
                            // last reset was not performed. perform the reset now
                            ELTSystem.getLogFacility().info().write(this,
                                                           "Yesterday's reset was not performed. Reset will be performed at this time");

                            return DateTimeToLastReset;
                        }
                        else {
                            // last reset was performed, compare time with last reset time
                            long millisecondsLastRreset = 1000 *
                                (getHourOf(
                                LastResetTime) * 60 * 60 +
                                 getMinuteOf(
                                LastResetTime) * 60 +
                                 getSecondOf(LastResetTime));
                            // A reset stored today already covers yesterday's reset time.
                            if (getDayOfMonthOf(
                                timeNow) == getDayOfMonthOf(
                                LastResetTime) && getMonthOf(
                                timeNow) == getMonthOf(
                                LastResetTime)) {
                                ELTSystem.getLogFacility().info().write(this, new Object[] {
                                                               "Last reset was done today at GMT time: ",
                                                               sdTest.format(new
                                    Date(millisecondsLastRreset)),
                                                               ". No reset is required at this time"
                                }) ;
                                lastResetTime_ = LastResetTime;
                                return null;
                            }
                            else {
                                // last reset was done not today
                                ELTSystem.getLogFacility().info().write(
                                    this,
                                    "Last reset was done on a previous day at GMT time: " +
                                    sdTest.format(new Date(millisecondsLastRreset))) ;
                                // A reset stored yesterday at or after the candidate time covers
                                // it. Example: candidate 22:00 with a stored reset yesterday at
                                // 22:05 returns null; stored at 21:00 yesterday, or on an earlier
                                // day, returns the candidate.
                                boolean bLastResetYesterday = getDayOfMonthOf(LastResetTime) == getDayOfMonthOf(Yesterday)
                                    &&
                                    getMonthOf(LastResetTime) == getMonthOf(Yesterday);
                                if (millisecondsLastResetOfYesterday <= millisecondsLastRreset
                                    && bLastResetYesterday) {
                                    ELTSystem.getLogFacility().info().write(this, "No reset is required at this time");
                                    lastResetTime_ = LastResetTime;
                                    return null;
                                }
                                else {
                                    // reset is needed
                                    ELTSystem.getLogFacility().info().write(this, "Reset will be performed at this time");
                                    return DateTimeToLastReset;
                                }
                            }
                        }
                    }
                }
            } catch (ParseException e) {
                // A reset time the formatter cannot parse is logged and treated as no missed
                // reset.
                ELTSystem.getLogFacility().error().write(this, 0,
                                         e);
                return null;
            }
        }
    }


    /**
     * Same time of day one calendar day earlier; on the 1st, setDate(0) rolls back to the last day
     * of the previous month.
     */
    private static Date getYesterday() {
        Date Now = new Date();
        return setDayOfMonth(Now, Now.getDate() - 1);
    }


    /**
     * Changes the given Date in place and returns it.
     */
    private static Date setDayOfMonth(Date Now, int day) {
        Now.setDate(day);
        return Now;
    }


    /**
     * Thin wrappers over the deprecated Date getters, which read fields in the JVM default time
     * zone; getYear counts from 1900 and getMonth is zero-based.
     */
    private static int getYearOf(Date time) {
        return time.getYear();
    }


    private static int getMonthOf(Date time) {
        return time.getMonth();
    }


    private static int getDayOfMonthOf(Date time) {
        return time.getDate();
    }


    private static int getHourOf(Date time) {
        return time.getHours();
    }


    private static int getMinuteOf(Date time) {
        return time.getMinutes();
    }


    private static int getSecondOf(Date time) {
        return time.getSeconds();
    }


    /**
     * Parses the time of day in the given zone on the formatter's base date (1970-01-01), then
     * shifts it by the difference between the zone's offset now and its offset on that date, so
     * today's daylight-saving rule applies. Example: a zone at -6h on the base date and -5h today
     * gives +3,600,000, and 08:00 local becomes 13:00 GMT instead of 14:00.
     */
    private static String convertTimeToGmt(String localizedTime, String timeZone) throws ParseException {
        TimeZone tz = UtilityFunctions.getTimeZone(timeZone);
        TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

        SimpleDateFormat sdFormatter = new SimpleDateFormat("HH:mm:ss");
        sdFormatter.setTimeZone(tz);

        Date localTime = sdFormatter.parse(localizedTime);
        long dstSavingsMillis = tz.getOffset(java.lang.System.currentTimeMillis())
            - tz.getOffset(localTime.getTime());
        if (dstSavingsMillis != 0) {
            localTime = new Date(localTime.getTime() - dstSavingsMillis);
        }
        sdFormatter.setTimeZone(gmtTimeZone);
        return sdFormatter.format(localTime);
    }


    @Override
    public boolean pingConnection( int timeoutMins )
    {
        // A connection without an active session is reported as not alive without asking rep_.
        if (!isSessionActive()) {
            return false;
        }

        try (ConnectionStatePublisher statePublisher = getLocalConnectionStatePublisher()) {
            return rep_.pingConnection(timeoutMins, statePublisher);
        }
    }


    public void createAndSendMessage(String text)
        throws IOException, ELTInvalidMessageException, ELTNotConnectedException,
               PersistentStorageException {
        // The message type comes from the text itself; an empty protocol version falls back to the
        // connection's version.
        ELTMessageTypeInfo info = ELTSystem.protocol().determineMessageType(text);

        if (null == info.protocolVersion || 0 == info.protocolVersion.length()) {

            info.protocolVersion = getProtocolVersion();
        }

        ELTMessage msg = ELTMessageFactory.createMessageWithoutFieldGroup(info.msgType,
            info.protocolVersion);

        if (null == msg) {
            throw ELTInvalidMessageException.createMessageCreateException(getConnectionName().getName(),
                text, null);
        }

        // Create a FieldGroup from the contents of the text buffer
        try {
            // Any failure while parsing the text into fields is wrapped in a creation exception
            // that carries the original text; the message then takes the normal sendMessage path.
            ELTFieldGroup fields = new ELTFieldGroup(info.msgType, info.protocolVersion);
            fields.setFields(text);

            msg.giveFields(fields);
        } catch (Exception e) {
            throw ELTInvalidMessageException.createMessageCreateException(getConnectionName().getName(),
                text, e);
        }

        sendMessage(msg);

    }


    public void createAndSendMessage(ELTFieldGroup fields)
        throws ELTInvalidMessageException, ELTNotConnectedException, PersistentStorageException {

        // Field 35 of the group supplies the type passed to the factory, and the message is built
        // in the connection's protocol version.
        ELTValue msgType = fields.getFieldValue(35);

        ELTMessage msg = ELTMessageFactory.createMessageWithoutFieldGroup(msgType.stringValue(),
            getProtocolVersion());

        if (null == msg) {
            throw ELTInvalidMessageException.createMessageCreateException(getConnectionName().getName(),
                fields, null);
        }

        // check if fields in message format and if so simply set them
        if (fields.getInternalContent() instanceof ELTFieldGroupContentIndexed) {

            msg.giveFields(fields);

            // a message that wasn't in message format so we need to copy as we go
        } else {
            ELTFieldGroup msgFields = new ELTFieldGroup(msg.msgType(), this.getProtocolVersion());

            msgFields.addFieldsFromGroup(fields);

            msg.giveFields(msgFields);
        }

        sendMessage(msg);
    }



    @Override
    public final int sendMessage(Object msg)
        throws ELTInvalidMessageException, ELTNotConnectedException, PersistentStorageException {
        // Both thread-local publishers are closed after sendMessageImpl returns, so
        // direct-subscriber delivery happens after every lock taken inside it has been released.
        try (
            MessagePublisher msgPublisher = getLocalMessagePublisher();
            ConnectionStatePublisher statePublisher = getLocalConnectionStatePublisher();
        ) {
            return sendMessageImpl(msg, msgPublisher, statePublisher);
        }
    }


    /**
     * Responsible for transmission and processing of a message to be sent on this connection.  Message expected
     * to have a valid type (referenced in protocol dictionary) as well as valid field contents.
     *
     * @param msg - Object that represents a message to be sent to the target system; it is converted to an
     * ELTMessage before processing.
     * @return - the connection message id assigned to the message.
     */
    protected int sendMessageImpl( Object msg, IELTMessagePublisher msgPublisher, IELTConnectionStatePublisher statePublisher )
            throws ELTInvalidMessageException, ELTNotConnectedException, PersistentStorageException
    {
        // Flow: early connection checks, conversion and the controller check; then, under the
        // connecting permit, sendingLock_ and this, numbering, preprocessing, validation, id
        // assignment, format conversion, pend-table write and local publishing; finally, still
        // under the first two locks, the message is queued or written. Returns the id from
        // setConnectionMessageId.
        int sequenceId;
        // If the connection is not currently active, the only thing you want to do is store the message to pend
        boolean isReleasePending = getConnectionConfig().getReleasePendingAppMessagesOnConnect();
        // While starting without release-on-connect nothing can be held for later, so the message
        // is refused before any conversion.
        if (state_.isStateActive(ELTEngineDefs.CONNECTION_STATE_STARTING) && !isReleasePending) {
            reportNotConnected(msg);
            throw new ELTNotConnectedException(getConnectionName().getName());
        }

        int port = -1;
        //whether or not we wrote this out to pend
        boolean bSavedToPend = false;
        ELTMessage msgTmp = ELTEngineUtil.convertToMessage(msg, getProtocolVersion(), false);

        if (msgTmp == null) {
            throw new ELTInvalidMessageException(getConnectionName().getName());
        }

        // Field 16601 receives the current state value, as postInternalMessage, send and
        // updateSubscribers also do.
        msgTmp.setFieldValue(16601, state_.getState());

        // Throws IllegalStateException when the send controller rejects the message or, without a
        // controller, when the connection is muted.
        verifySendAllowed( msgTmp, false);

        // while starting, only messages that can be saved in the pend table are accepted
        if (state_.isStateActive(ELTEngineDefs.CONNECTION_STATE_STARTING) && isReleasePending
            && !canBeSavedInPendTable( msgTmp ))
        {
                // Even with release-on-connect, a message the pend table cannot hold is refused
                // while starting.
                reportNotConnected(msgTmp);
                throw new ELTNotConnectedException(getConnectionName().getName());
        }

        // Stats are used only for non-admin messages that carry a send-entry timestamp; null turns
        // off the timing below.
        ELTConnectionStats stats = getStatsForMessage( msgTmp );

        synchronized( getConnectingPermit() )// don't allow login to manifest concurrently
        {
            synchronized (sendingLock_) {

                ELTMessage msgOut = null;
                ELTMessage msgInOut = null;

                byte[] fixHeaderTmp = null, fixBodyTmp = null;
                int fixHeaderLengthTmp = 0, fixBodyLengthTmp = 0;
                // Lock order is permit, sendingLock_, this; postInternalMessage takes sendingLock_
                // then this for outbound posts, so the two paths lock in the same order.
                synchronized (this) {

                    // A preprocessor hook running on this thread cannot send another application
                    // message; the flags are per thread, so other threads may still send.
                    if (isPreprocessingSentAppMsg_.get()) {
                        throw new IllegalStateException(createConnectionErrorMessage("Cannot send an application message while preprocessing "
                            +
                            "another sent one."));
                    }
                    if (isPreprocessingPostedAsSentAppMsg_.get()) {
                        throw new IllegalStateException(createConnectionErrorMessage("Cannot send an application message while preprocessing "
                            +
                            "another posted one."));
                    }

                    boolean bPossibleDupResend = false;

                    addThreadDebugInfo(msgTmp);

                    ELTValue migratedValue = msgTmp.getFieldValueIfSet(16574) ;
                    // The message's protocol version must match the connection's unless field
                    // 16574 holds 1.
                    if (!msgTmp.protocolVersion().equals(getProtocolVersion()) && (migratedValue == null ||
                            migratedValue.intValue() != 1)) {
                        throw ELTInvalidMessageException.createProtocolMismatchException(getConnectionName().getName(),
                            msgTmp, getProtocolVersion());
                    }

                    // readMessage sets field 16575 to true on received messages; removing it here
                    // keeps a message built from a received one from carrying that mark.
                    msgTmp.getFields().removeField(16575);

                    if (msgTmp instanceof ELTAdminMessage) {
                        // Admin Messages aren't pumped through this call
                        ELTSystem.getLogFacility().error().write(this, 0, new Object[] {
                                                    "sendMessage() cannot be used to send admin message ",
                                                    msgTmp});
                        throw new ELTInvalidMessageException(getConnectionName().getName(),
                            msgTmp.msgType());
                    }

                    // Passes when the session is started, or when release-on-connect is on and
                    // canBeSavedInPendTable accepts the message.
                    if (!((state_.isStarted()) ||
                          (isReleasePending && (!isReleasePending || canBeSavedInPendTable(msgTmp))))) {
                        reportNotConnected(msgTmp);
                        //just throw the same exception as you would if you were not connected.
                        throw new ELTNotConnectedException(getConnectionName().getName());
                    }

                    // Protocol specific hook to set sender and target fields
                    setSenderAndTargetMessageInfo(msgTmp, true);

                    // Set connection name
                    msgTmp.setFieldValue(16576, getConnectionName().getName());
                    // Sending time is filled after the sender and target fields and the connection
                    // name are set.
                    msgTmp.populateSendingTime();

                    // A possible duplicate with a positive sequence number keeps it and is handled
                    // as a resend. Otherwise the duplicate flag is removed and the message takes
                    // the next pending number, one below the previous: with incomingSeqNumber at
                    // 0, the first gets -1 and the next -2.
                    if (msgTmp.isPossibleDup()) {

                        if (msgTmp.msgSeqNum() > 0) {
                            bPossibleDupResend = true;
                        } else {
                            msgTmp.getFields().removeField(43);
                            msgTmp.setFieldValue(34, --incomingSeqNumber);
                        }

                    } else {
                        msgTmp.setFieldValue(34, --incomingSeqNumber);
                    }

                    // The preprocessor can veto local publication; false only leaves msgOut null,
                    // while the message still goes to the pend table and the wire.
                    boolean bSend = filterSentAppMessage((ELTAppMessage) msgTmp, /*addToDupDetect*/true);

                    ELTValidationMode validationMode = getValidateOutgoingMessages();

                    // Validation is timed only when stats exist; an invalid message throws with
                    // the offending field name from the holder, before any connection id is
                    // assigned.
                    if (validationMode != ELTValidationMode.OFF) {
                        ObjectHolder invalidFieldName = new ObjectHolder();
                        long timeRecordStamper = 0;
                        if (null != stats) {
                            timeRecordStamper = stats.getValidationTimeRecord().makeTimeStamp();
                        }

                        // validate the message
                        boolean legalMessage = msgTmp.isValid(invalidFieldName, validationMode);

                        if (timeRecordStamper > 0) {
                            stats.getValidationTimeRecord()
                                .processMeasurement(stats.getValidationTimeRecord().makeTimeStamp() - timeRecordStamper);
                        }

                        if (!legalMessage) {
                            ELTSystem.getLogFacility().error().write(this, new Object[] {
                                                        "failed to send message: ",
                                                        msgTmp});
                            throw new ELTInvalidMessageException(getConnectionName().getName(),
                                msgTmp.msgType(),
                                msgTmp.protocolVersion(), (String) invalidFieldName.getObject());
                        }
                    }

                    // The id is assigned only after every check above has passed.
                    sequenceId = setConnectionMessageId(msgTmp, bPossibleDupResend);

                    // If this is null, I won't be locally published
                    msgOut = bSend ? msgTmp : null;
                    msgInOut = msgTmp;

                    // With a converter, msgOut (publish format) and msgInOut (wire format) may be
                    // separate objects, and either is null when its conversion fails.
                    if (null != formatConverter_) {
                        // Check for and perform format conversion...both for wire and publish formats
                        msgOut = bSend ? convertMessageIfNecessary(msgTmp, publishFormat_) : null;
                        msgInOut = convertMessageIfNecessary(msgTmp, wireFormat_);
                    }

                    // If both message are returned null, the conversion failed!
                    if (msgOut == null && msgInOut == null) {
                        ELTSystem.getLogFacility().error().write(this, new Object[] {
                                                    "Message was neither sent nor published: ",
                                                    msgTmp});

                        throw ELTInvalidMessageException.createFormatConversionException(getConnectionName().getName(),
                            msgInOut == null ? wireFormat_ : publishFormat_, msgTmp);
                    }

                    // true when the session is not started or a logout is in progress
                    boolean bShouldWriteToPend =
                        !(state_.isStarted() &&
                          !state_.isStateActive(ELTEngineDefs.CONNECTION_STATE_LOGOUT_IN_PROGRESS));

                    // The message is written to the pend table when a real log facility exists and
                    // either the sending queue is used or release-on-connect must hold it; the
                    // formatted header and body are kept for logDeferredSend.
                    if (!isLogFacilitySubstitute_ && (getUseSendingQueue() || isReleasePending && bShouldWriteToPend && canBeSavedInPendTable( msgTmp ))) {
                        // Record the message in the pend table

                        try {
                            pendingMsgLogFixFormatter_.formatMessageWithBodyLengthAndCheckSumGeneration(
                                (ELTFieldGroupContentIndexed)msgInOut.getFields().getInternalContent(),
                                getConnectionConfig().getSubSecondPrecision(), ELTEngineUtil.getTimePrecisionSchema(msgInOut));
                            fixHeaderTmp = pendingMsgLogFixFormatter_.getHeader();
                            fixHeaderLengthTmp = pendingMsgLogFixFormatter_.getHeaderSize();
                            fixBodyTmp = pendingMsgLogFixFormatter_.getBody();
                            fixBodyLengthTmp = pendingMsgLogFixFormatter_.getBodySize();

                            // Possible-duplicate resends are formatted but not written to the pend
                            // table again.
                            if (!bPossibleDupResend) {

                                long timeRecordStamper = 0;
                                if (null != stats) {
                                    timeRecordStamper = stats.getPendTableWriteTimeRecord().makeTimeStamp();
                                }
                                getMessageLogFacility().writeMessage(getConnectionConfig(), msgInOut,
                                                                     0,
                                                                     /*force*/true,
                                                                     fixHeaderTmp,
                                                                     0,
                                                                     fixHeaderLengthTmp,
                                                                     fixBodyTmp,
                                                                     0,
                                                                     fixBodyLengthTmp
                                                                     );
                                bSavedToPend = true;
                                // The write time is booked as a pend-table write when the log
                                // facility logs this message, else as a session-info update unless
                                // field 16585 is true.
                                if (timeRecordStamper > 0) {
                                    long delta =
                                        stats.getPendTableWriteTimeRecord().makeTimeStamp() - timeRecordStamper;
                                    if (getMessageLogFacility().isMessageForLog(msgInOut) ) {
                                        stats.getPendTableWriteTimeRecord().processMeasurement(delta);
                                    } else if (!msgInOut.getFieldValue(16585).booleanValue()) {
                                        stats.getSessionInfoTableUpdateTimeRecord()
                                            .processMeasurement(delta);
                                    }
                                }

                                ELTSystem.getLogFacility().debug().write(this, 2, new Object[] {
                                    "Message was saved in PEND table: ",
                                    msgInOut.getFieldValue(16581).toString()});

                                ELTNonMetaDataFieldCollectionStats.process(msgInOut);
                            }

                            if (null != msgOut && msgInOut != msgOut) {
                                // copy the stored value over to the published copy
                                ELTValue value = msgInOut.getFieldValue(16577);
                                if (null != value && !value.isNull()) {
                                    msgOut.getFieldValue(16577).setValue(value);
                                }
                            }
                        } catch (PersistentStorageException sse) {

                            // disconnect here if disconnect on db error
                            ELTSystem.getLogFacility().error().write(this, 2, new Object[] {
                                sse.getClass().toString(), ": ", sse.getMessage()});
                            if (disconnectOnDBError_) {
                                state_.enterState(ELTEngineDefs.CONNECTION_STATE_EXPLICIT_LOGOUT);
                                state_.enterState(ELTEngineDefs.CONNECTION_STATE_DB_ERROR);
                                lastException_ = sse;
                                stopRunning(statePublisher);
                            }

                            deactivateEngineProxy();
                            throw sse;
                        }
                    }

                    // Publishes here only messages that are queued or pended; messages written
                    // straight to the wire are published later by writeMessage.
                    if (publishPendingAppMessages_) {
                        if ((getUseSendingQueue() || bShouldWriteToPend) &&
                            null != msgOut) {
                            // Make a copy here if the message is going to be published and the message being processed otherwise isn't
                            // a copy
                            if (msgOut == msgInOut && isSessionActive()) {
                                msgInOut = (ELTMessage) msgOut.clone();
                            }

                            msgPublisher.publish(msgOut, /* bQueue */false); // the FALSE means "don't make a copy!"
                        }
                    }
                }

                // Runs outside the monitor on this but still under the permit and sendingLock_, so
                // queuing and direct writes keep the order in which sends were numbered.
                if (state_.isStarted()) {
                    if (getUseSendingQueue()) {

                        // The queue receives a clone, so the queued object differs from msgTmp.
                        if (msgInOut == msgTmp) {
                            msgInOut = (ELTMessage) msgTmp.clone();
                        }

                        if (null != stats) {
                            msgInOut.setSendingQueuePutTimestamp(stats.getInSendingQueueTimeRecord().makeTimeStamp());
                        }
                        addToSendQueue(msgInOut);
                        // The sender field is read once into a local because stopThreads can set
                        // it to null at any time.
                        final Sender queueSender = sender;
                        if (queueSender != null) {
                            queueSender.wakeup();
                        }
                    } else {
                        try {
                            msgTmp.setFieldValue(34, Integer.MIN_VALUE);
                            // A -1 result from rep_.send is accepted only for a message saved to
                            // the pend table under release-on-connect, which is then logged as
                            // deferred; otherwise the caller gets ELTNotConnectedException.
                            if ( -1 == rep_.send(msgInOut, msgPublisher, statePublisher) ) {
                                if (isReleasePending && bSavedToPend) {
                                    logDeferredSend( msgInOut,
                                                    ELTAsciiUtilityFunctions.toString(fixHeaderTmp, 0, fixHeaderLengthTmp) +
                                                    ELTAsciiUtilityFunctions.toString(fixBodyTmp, 0, fixBodyLengthTmp));
                                } else {
                                    reportNotConnected(msgInOut);
                                    throw new ELTNotConnectedException(getConnectionName().getName());
                                }
                            }
                        } catch (SocketException e) {
                            // Socket errors are swallowed when the message was pended under
                            // release-on-connect, or when resend requests are handled and the
                            // error is an ELTSocketException; any other case is reported as not
                            // connected.
                            boolean bELTSocketException = e instanceof ELTSocketException;
                            if (!(
                                    (isReleasePending && bSavedToPend) ||
                            (getConnectionConfig().getHandleResendRequest() && bELTSocketException)
                            )) {
                                throw new ELTNotConnectedException(getConnectionName().getName());
                            }
                        }
                    }
                } else {
                    // Not started: with the substitute log nothing was stored, so only a warning
                    // is logged; otherwise the message sits in the pend table and is logged as
                    // deferred.
                    if (isLogFacilitySubstitute_) {
                        ELTSystem.getLogFacility().warning().write(this, 0, new Object[] {
                            "Message logging is off. Message won't be sent when connection is up: ",
                            msgInOut});
                    } else {
                        logDeferredSend( msgInOut,
                                    ELTAsciiUtilityFunctions.toString(fixHeaderTmp, 0, fixHeaderLengthTmp) +
                                    ELTAsciiUtilityFunctions.toString(fixBodyTmp, 0, fixBodyLengthTmp));
                    }
                }
            }
        }

        return sequenceId;
    }


    private void reportNotConnected(Object msg) {
        ELTSystem.getLogFacility().error().write(this, 2, new Object[] {
            "Cannot send message because not connected and it is not configured to release pending messages when session becomes active: ",
            msg
        }) ;
    }



    /**
     * Detail depends on the warning output level: 2 adds the formatted wire text, 1 the full
     * message, any other level only the protocol summary. The second parameter carries that header
     * and body text, not a connection name.
     */
    private void logDeferredSend(ELTMessage msg, String connection)
    {
	if (ELTSystem.getLogFacility().warning().isEnabled()) {
	    int level = ELTSystem.getLogFacility().warning().getOutputLevel();
	    if (level == 2) {
		ELTSystem.getLogFacility().warning().write(this,
			new Object[] { "Message will be sent when connection is up: [", connection, "] ", msg });
	    } else if (level == 1) {
		ELTSystem.getLogFacility().warning().write(this, new Object[] { "Message will be sent when connection is up: ", msg });
	    } else {
		ELTSystem.getLogFacility().warning().write(this, 0,
			new Object[] { "Message will be sent when connection is up: ", ELTSystem.protocol().userFunctions().messageSummary(msg) });
	    }
	}
    }


    @Override
    public final int sendAdminMessage(Object poMsg) throws ELTInvalidMessageException, ELTNotConnectedException, PersistentStorageException
    {
	// The thread-local state publisher is closed when the admin send returns.
	try (ConnectionStatePublisher localConnectionStatePublisher = getLocalConnectionStatePublisher()) {
	    return sendAdminMessageImpl(poMsg, localConnectionStatePublisher);
	}
    }

    
    protected int sendAdminMessageImpl(Object poMsg, IELTConnectionStatePublisher localConnectionStatePublisher)
	    throws ELTInvalidMessageException, ELTNotConnectedException, PersistentStorageException
    {
	// A preprocessor hook for a sent admin message cannot send another admin message on the same
	// thread.
	if (isPreprocessingSentAdminMsg_.get()) {
	    throw new IllegalStateException(createConnectionErrorMessage("Cannot send an admin message while preprocessing another sent one."));
	}
	
	int connectionMsgId;

	ELTMessage msg = ELTEngineUtil.convertToMessage(poMsg, getProtocolVersion(), false);

	if (null == msg) {
	    throw new ELTInvalidMessageException(getConnectionName().getName());
	}
	// Same removal of field 16575 as for application messages. Only admin messages are accepted,
	// and only while a session is active; unlike application messages nothing is pended.
	msg.getFields().removeField(16575);
	if (!(msg instanceof ELTAdminMessage)) {
	    ELTSystem.getLogFacility().error().write(this, 0, new Object[] { "sendAdminMessage() will not send non-admin message ", msg });
	    throw new ELTInvalidMessageException(getConnectionName().getName(), msg.msgType());
	}

	if (!isSessionActive()) {
	    ELTSystem.getLogFacility().info().write(this, 0, new Object[] { "Not connected. Cannot send admin message: ", msg });
	    throw new ELTNotConnectedException(getConnectionName().getName());
	}

	setSenderAndTargetMessageInfo(msg, true);
	msg.setFieldValue(16576, getConnectionName().getName());
	msg.populateSendingTime();

	ObjectHolder oh = new ObjectHolder();
	ELTValidationMode level = getValidateOutgoingMessages();
	// Validation runs before any lock is taken, so an invalid admin message never reaches rep_.
	if (level != ELTValidationMode.OFF) {
	    if (!msg.isValid(oh, level)) {
		ELTSystem.getLogFacility().error().write(this, new Object[] { "Failed to send message: ", msg });
		throw new ELTInvalidMessageException(getConnectionName().getName(), msg.msgType(), msg.protocolVersion(), (String) oh.getObject());
	    }
	}
	
	// rep_ then this, as in resetConnectionImpl; a socket failure stops the connection and is
	// reported as not connected.
	synchronized (rep_) {
	    synchronized (this) {
		try {
		    connectionMsgId = rep_.send(msg, getEventServiceMsgPublisher(), localConnectionStatePublisher);
		} catch (SocketException e) {
		    ELTSystem.getLogFacility().error().write(this, 2, e);
		    stopRunning(localConnectionStatePublisher);
		    throw new ELTNotConnectedException(getConnectionName().getName());
		}
	    }
	}

	return connectionMsgId;
    }


    @Override
    public int postInternalMessage(Object poMsg) throws ELTInvalidMessageException, PersistentStorageException {

	// Convert poMsg into an ELTMessage.
	ELTMessage msg = ELTEngineUtil.convertToMessage(poMsg, getProtocolVersion(), true);
	if (null == msg) {
	    throw new ELTInvalidMessageException(getConnectionName().getName());
	}

	// Do not post Admin Messages.
	if (msg instanceof ELTAdminMessage) {
	    ELTSystem.getLogFacility().error().write(this, 0, new Object[] { "postMessage() cannot be used to post admin message ", msg });
	    throw new ELTInvalidMessageException(getConnectionName().getName(), msg.msgType());
	}

	Object lockObj = connectionMsgIdLock_;
	msg.setFieldValue(16601, state_.getState());
	// Direction decides the checks and the lock: outbound posts must pass verifySendAllowed and
	// share sendingLock_ with sends, inbound posts share connectionMsgIdLock_ with the receiver.
	boolean outgoing = !ELTUtilityFunctions.isMessageFromCounterParty(msg);
	if (outgoing) {
	    verifySendAllowed(msg, true);
	    lockObj = sendingLock_;
	}
	// Both thread-local publishers are closed after the post, delivering any pending
	// direct-subscriber message outside the locks.
	try (MessagePublisher localMessagePublisher = getLocalMessagePublisher();
		ConnectionStatePublisher localConnectionStatePublisher = getLocalConnectionStatePublisher()) {
	    return postMessageLocked(lockObj, msg, localMessagePublisher, localConnectionStatePublisher);
	}
    }

    
    private int postMessageLocked(Object lockObj, ELTMessage msg, 
			IELTMessagePublisher localMessagePublisher, IELTConnectionStatePublisher localConnectionStatePublisher)
    		throws ELTInvalidMessageException, PersistentStorageException
    {
	int connectionMsgId;

	synchronized (lockObj) {
	    synchronized (this) {

		// A hook preprocessing a message of the same direction on this thread cannot post another
		// one.
		boolean inbound = ELTUtilityFunctions.isMessageFromCounterParty(msg);
		if (inbound) {
		    if (isPreprocessingReceivedAppMsg_.get()) {
			throw new IllegalStateException(createConnectionErrorMessage("Cannot post an application message as received while preprocessing another received one."));
		    }
		    if (isPreprocessingPostedAsReceivedAppMsg_.get()) {
			throw new IllegalStateException(createConnectionErrorMessage("Cannot post an application message as received while preprocessing another posted one."));
		    }		    
		} else {
		    if (isPreprocessingSentAppMsg_.get()) {
			throw new IllegalStateException(createConnectionErrorMessage("Cannot post an application message as sent while preprocessing another sent one."));
		    }
		    if (isPreprocessingPostedAsSentAppMsg_.get()) {
			throw new IllegalStateException(createConnectionErrorMessage("Cannot post an application message as sent while preprocessing another posted one."));
		    }
		}
		
		// Sender and target info is set with false, where sends pass true.
		setSenderAndTargetMessageInfo(msg, false);
		if (null != getConnectionName()) {
		    msg.setFieldValue(16576, getConnectionName().getName());
		}

		// Posted messages get 0 in field 34 and keep any sending time they already carry.
		msg.setFieldValue(34, 0);
		if (!msg.isFieldSet(52)) {
		    msg.populateSendingTime();
		}

		connectionMsgId = setConnectionMessageId(msg, false);

		// Set the correct connection name to a message.
		msg.getFields().setFieldValue(16576, connectionName_.getName());

		// The preprocessor decides whether the posted message is published; a validation failure
		// here only logs a warning, where sends throw.
		boolean publishInbound = filterPostedAppMessage((ELTAppMessage) msg, true);
		ELTValidationMode level = getValidateOutgoingMessages();
		if (level != ELTValidationMode.OFF) {
		    ObjectHolder oh = new ObjectHolder(null);
		    if (!msg.isValid(oh, level)) {
			ELTSystem.getLogFacility().warning().write("Message Failed Validity Check during the posting. Reason: " + ((String)oh.getObject()).toString());		    
		    }		    
		}

		// Direction is read again after the hooks above have run; inbound posts also get the
		// before-DB hook the receiver runs on received messages.
		boolean outgoing = !ELTUtilityFunctions.isMessageFromCounterParty(msg);
		if (!outgoing) {
		    preprocessReceivedBeforeDB(msg);
		}

		ELTMessage publishMsg = publishInbound ? msg : null;

		ELTMessage pendingMsg = msg;
		if (formatConverter_ != null && !msg.isAdminType()) {
		    publishMsg = publishInbound ? convertMessageIfNecessary(msg, publishFormat_) : null;
		    pendingMsg = convertMessageIfNecessary(msg, wireFormat_);
		}

		// Fails when a wanted publish copy or the stored copy cannot be converted; the exception
		// names the format that failed.
		if ((publishInbound && publishMsg == null) || pendingMsg == null) {
		    ELTSystem.getLogFacility().error().write(this, new Object[] { "Message was not posted: ", msg });
		    if (pendingMsg == null) {
			throw ELTInvalidMessageException.createFormatConversionException(getConnectionName().getName(),
				wireFormat_, msg);
		    } else {
			throw ELTInvalidMessageException.createFormatConversionException(getConnectionName().getName(),
				publishFormat_, msg);
		    }
		}


		try {
		    // The stored copy is formatted and written with the direction flag; with the
		    // substitute log nothing is written.
		    if (!isLogFacilitySubstitute_) {
			// persist the message
			pendingMsgLogFixFormatter_.formatMessageWithBodyLengthAndCheckSumGeneration(
				(ELTFieldGroupContentIndexed) pendingMsg.getFields().getInternalContent(),
				getConnectionConfig().getSubSecondPrecision(),
				ELTEngineUtil.getTimePrecisionSchema(pendingMsg)
				);
			getMessageLogFacility().writeMessage(
				getConnectionConfig(),
				pendingMsg,
				0,
				outgoing,
				pendingMsgLogFixFormatter_.getHeader(), 0,
				pendingMsgLogFixFormatter_.getHeaderSize(),
				pendingMsgLogFixFormatter_.getBody(), 0,
				pendingMsgLogFixFormatter_.getBodySize()
				);
		    }
		    
		    if (null != publishMsg) {
			// copy the correlation field from pending to publish, if it is set
			if (pendingMsg != publishMsg) {
			    ELTValue corrValue = pendingMsg.getFieldValue(16577);
			    if (null != corrValue && !corrValue.isNull()) {
				ELTValue publCorrValue = publishMsg.getFieldValue(16577);
				publCorrValue.setValue(corrValue);
			    }
			}
			// Send a message to sending queue.
			if (publishSentAppMessages_ && state_.isStarted() && outgoing && getUseSendingQueue()) {
			    queueForPublishing(publishMsg);
			} else if (
				!outgoing // we inbound notify all appMsgs received
				|| publishSentAppMessages_ // or we outbound notify sent msgs if this option is set 
			) {
			    localMessagePublisher.publish(publishMsg, true);
			}
		    }
		}catch (PersistentStorageException e) {
		    ELTSystem.getLogFacility().error().write(this, 2, new Object[] { ((Object) e).getClass().toString(), ": ", e.getMessage() });
		    if (disconnectOnDBError_) {
			state_.enterState(ELTEngineDefs.CONNECTION_STATE_EXPLICIT_LOGOUT);
			lastException_ = e;
			stopRunning(localConnectionStatePublisher);
		    }
		    deactivateEngineProxy();
		    throw e;
		}
	    }
	}
	return connectionMsgId;
    }



    @Override
    public final int resendMessages(Date startDate, Date endDate, ELTMessageBoolExpr filterExpr)
	    throws ELTNotConnectedException, PersistentStorageException
    {

	// The thread-local state publisher is closed after the resend finishes.
	try (ConnectionStatePublisher localConnectionStatePublisher = getLocalConnectionStatePublisher()) {
	    return resendMessagesLocked(startDate, endDate, filterExpr, localConnectionStatePublisher);
	}
    }

    
    // Locked while read from db, but unlocked while sent out.   
    private int resendMessagesLocked(Date startDate, Date endDate, ELTMessageBoolExpr filterExpr,
				IELTConnectionStatePublisher localConnectionStatePublisher)
		throws ELTNotConnectedException, PersistentStorageException        	
    {

	// Needs both link and session.
	if (!isConnected()) {
	    ELTSystem.getLogFacility().info().write(this, 0, new Object[] { "Not connected. Cannot resend messages." });
	    throw new ELTNotConnectedException(getConnectionName().getName());
	}

	int resendCount = 0;
	boolean origSendingPref;
	Vector messages;
	// Reading and filtering run under this only; sending below takes rep_ and then this, so the
	// monitor on this is released between the two phases.
	synchronized (this) {
	    try {
		// Reads this connection's messages in the date range for sequence numbers 1 to
		// Integer.MAX_VALUE, then applies the preprocessor used for messages loaded from the
		// database.
		messages = getMessageLogFacility().readMessages(true, connectionName_, startDate, endDate, 1, Integer.MAX_VALUE,
			getProtocolVersion());
		ELTEngineUtil.preprocessMessagesFromDB(messages, messagePreprocessor_);
	    }
	    catch (PersistentStorageException pse) {
		deactivateEngineProxy();
		throw pse;
	    }


	    // Messages failing the filter are dropped; an invalid expression aborts with 0, while any
	    // other evaluation error drops only that message.
	    if (null != filterExpr && !filterExpr.isEmpty()) {
		Iterator iterator = messages.iterator();
		while (iterator.hasNext()) {
		    try {
			if (!filterExpr.evaluate((ELTMessage) iterator.next())) {
			    iterator.remove();
			}
		    }
		    catch (ExprException ee) {
			ELTSystem.getLogFacility().error().write(this, new Object[] { "Invalid filter expression: ",
				ee.getMessage() });
			return 0;
		    }
		    catch (Exception e) {
			//cant search it ignore
			iterator.remove();
		    }
		}
	    }

	    // An empty result returns before any preference is changed, so nothing needs restoring.
	    if (0 == messages.size()) {
		return 0;
	    }

	    ELTSystem.getLogFacility().debug().write(this, 1, new Object[] { "Resending ", new Integer(messages.size()),
		    " messages" });

	    // publishSentAppMessages_ is switched off and the sender paused during the resend; the
	    // finally below restores the flag and resumes the sender even when sending throws.
	    origSendingPref = publishSentAppMessages_;
	    this.publishSentAppMessages_ = false;

	    // Pause the sending queue while resending.
	    sender.pauseRunning();
	}

	
	synchronized (rep_) {
	    synchronized (this) {
		try {
		    Enumeration messsagesEnum = messages.elements();
		    while (messsagesEnum.hasMoreElements()) {
			ELTMessage msg = (ELTMessage) messsagesEnum.nextElement();

			// Do not resend admin messages other than rejects.
			if (msg.isAdminType() && !msg.msgType().equals(ELT.MSGTYPE_REJECT)) {
			    continue;
			}

			// Set Possible Duplicate Flag.
			msg.setFieldValue(43, ELT.POSSDUPFLAG_POSSIBLE_DUPLICATE);

			// Sender and target info and the connection name are refreshed, a missing or null
			// connection-name field being filled in.
			setSenderAndTargetMessageInfo(msg, true);
			if (null != getConnectionName()) {
			    ELTValue senderSubId = msg.getFieldValueIfSet(16576);
			    if (senderSubId == null) {
				msg.setFieldValue(16576, getConnectionName().getName());
			    } else if (senderSubId.isNull()) {
				senderSubId.setValue(getConnectionName().getName());
			    }
			}
			msg.populateSendingTime();

			// A message that fails validation is skipped and the remaining ones are still resent.
			ELTValidationMode level = getValidateOutgoingMessages();
			if (level != ELTValidationMode.OFF && !msg.isValid(level)) {
			    ELTSystem.getLogFacility().error().write(this, new Object[] { "Failed to resend message: ", msg });
			    continue;
			}
			// Ids are assigned with true as the second argument, as sendMessageImpl does for
			// possible-duplicate resends.
			setConnectionMessageId(msg, true);

			// Resent messages are stored again only when areResentMessagesRecoverable and a real
			// log exist; a storage failure ends the resend with 0 under disconnectOnDBError_,
			// otherwise only this message is skipped.
			if (areResentMessagesRecoverable() && !isLogFacilitySubstitute_) {
			    pendingMsgLogFixFormatter_.formatMessageWithBodyLengthAndCheckSumGeneration(
				    (ELTFieldGroupContentIndexed) msg.getFields().getInternalContent(),
				    getConnectionConfig().getSubSecondPrecision(),
				    ELTEngineUtil.getTimePrecisionSchema(msg)
				    );

			    try {
				getMessageLogFacility().writeMessage(
					getConnectionConfig(),
					msg,
					0,
					true,
					pendingMsgLogFixFormatter_.getHeader(), 0,
					pendingMsgLogFixFormatter_.getHeaderSize(),
					pendingMsgLogFixFormatter_.getBody(), 0,
					pendingMsgLogFixFormatter_.getBodySize()
					);
			    } catch (PersistentStorageException e) {
				ELTSystem.getLogFacility().error().write(this, 2, new Object[] { ((Object) e).getClass().toString(), ": ", e.getMessage() });
				if (disconnectOnDBError_) {
				    state_.enterState(ELTEngineDefs.CONNECTION_STATE_EXPLICIT_LOGOUT);
				    state_.enterState(ELTEngineDefs.CONNECTION_STATE_DB_ERROR);
				    lastException_ = e;
				    stopRunning(localConnectionStatePublisher);
				    deactivateEngineProxy();
				    return 0;
				}
				deactivateEngineProxy();
				continue;
			    }
			}

			// resendCount counts the messages rep_.send returned from; a socket failure stops the
			// connection and throws after the finally has run.
			try {
			    rep_.send(msg, getEventServiceMsgPublisher(), localConnectionStatePublisher);
			    ++resendCount;
			}
			catch (SocketException se) {
			    ELTSystem.getLogFacility().error().write(this, 2, se);
			    stopRunning(localConnectionStatePublisher);
			    throw new ELTNotConnectedException(getConnectionName().getName());
			}
		    }
		} finally {
		    // Restore all original prefs.
		    this.publishSentAppMessages_ = origSendingPref;
		    resumeSender();
		}
	    }
	}
	
	return resendCount;
    }



    /**
     * Wire-level send for both kinds. Admin messages get header info, validation, an id,
     * preprocessor filtering and an optional log write before writeMessage; application messages
     * only get a fresh sending time. Returns the connection id, or -1 for an invalid admin
     * message.
     */
    public int send(ELTMessage msg, int sendingFrom, IELTMessagePublisher localMessagePublisher, IELTConnectionStatePublisher localConnectionStatePublisher)
	throws SocketException,
	       ELTMessageSendException,
	       PersistentStorageException
    {
	// Connection ID.
	int connectionMsgId;

	// Admin messages cannot be sent while the link is inactive.
	if (!isLinkActive() && msg.isAdminType()) {
	    // Without a socket, admin messages fail at once with a plain SocketException.
	    throw new SocketException();
	}

	// Non-admin messages without a MsgSeqNum are only published.
	if (0 == msg.msgSeqNum() && !msg.isAdminType()) {
	    localMessagePublisher.publish(msg, true);
	    return msg.connectionMsgId();
	}

	// Set EltTrader State.
	msg.setFieldValue(16601, state_.getState());

	/* Do additional reworking of the message if it's an admin one.
	 * Note that since connectionMsgId_ is getting incremented here, this
	 * code cannot be coded to be idempotent as the resendMessage() routine is.
	 */
	boolean needPost = true;
	if (msg.isAdminType()) {
	    setSenderAndTargetMessageInfo(msg, true);
	    if (null != getConnectionName()) {
		ELTValue senderSubId = msg.getFieldValueIfSet(16576);
		if (senderSubId == null) {
		    msg.setFieldValue(16576, getConnectionName().getName());
		} else if (senderSubId.isNull()) {
		    senderSubId.setValue(getConnectionName().getName());
		}
	    }
	    msg.populateSendingTime();

	    ELTValidationMode level = getValidateOutgoingMessages();
	    if (level != ELTValidationMode.OFF && !msg.isValid(level)) {
		ELTSystem.getLogFacility().error().write(this, new Object[] { "Failed to send message over the wire: ", msg });
		return -1;
	    }


	    // needPost starts true, so without a preprocessor every admin message stays eligible for
	    // publication.
	    connectionMsgId = setConnectionMessageId(msg, false);
	    
	    // Decide whether the sent admin message is posted to registered subscribers.
	    needPost = filterSentAdminMessage((ELTAdminMessage)msg, needPost);
	    
	    //didn't want to change the global msg seq num
	    int tempNum = msg.msgSeqNum();
	    msg.setFieldValue(34, -1 * tempNum);

	    // The admin log write happens only with the sending queue and a real log facility; a
	    // storage failure here is only logged.
	    try {

		// Log message.
		if (!isLogFacilitySubstitute_ && useSendingQueue_ ) {
		    pendingMsgLogFixFormatter_.formatMessageWithBodyLengthAndCheckSumGeneration(
			    (ELTFieldGroupContentIndexed) msg.getFields().getInternalContent(),
			    getConnectionConfig().getSubSecondPrecision(),
			    ELTEngineUtil.getTimePrecisionSchema(msg)
			    );

		    getMessageLogFacility().writeMessage(
			    getConnectionConfig(),
			    msg,
			    0,
			    true,
			    pendingMsgLogFixFormatter_.getHeader(), 0,
			    pendingMsgLogFixFormatter_.getHeaderSize(),
			    pendingMsgLogFixFormatter_.getBody(), 0,
			    pendingMsgLogFixFormatter_.getBodySize()
			    );
		}

	    } catch (PersistentStorageException e) {
		ELTSystem.getLogFacility().error().write(this, 2, new Object[] { ((Object) e).getClass().toString(), ": ", e.getMessage() });
	    }

	    msg.setFieldValue(34, tempNum);
	    sendingFrom = -1 * tempNum;

	} else {
	    msg.populateSendingTime();
	    connectionMsgId = msg.connectionMsgId();
	}

	// Published to the top client only when the preprocessor allowed it, observers want this type,
	// and the message is admin or publishSentAppMessages_ is on.
	writeMessage(msg, sendingFrom,
		needPost && ELTSystem.protocol().isMessageForObservers(msg.msgType()) && (publishSentAppMessages_ || msg.isAdminType()),
		localMessagePublisher, localConnectionStatePublisher);

	// The last sent type and send timer are updated only while a socket exists, since writeMessage
	// stops the connection on an IO error.
	if (isLinkActive()) {
	    // Record the last message sent.
	    setLastMessageSent(msg.msgType());
	}

	return connectionMsgId;
    }


    public void resumeReceiverThread()
    {
	// The receiver field is read once into a local because stopThreads can set it to null
	// concurrently.
	Receiver scapedReceiver = receiver;
	if(scapedReceiver != null)
	    scapedReceiver.resumeThread();
    }


    public void setSuspendReceiverThread(boolean bValue)
    {
	// The flag is stored for receivers created later and also passed to the current one.
	suspendReceiverThread_ = bValue;
	Receiver scapedReceiver = receiver;
	if(scapedReceiver != null)
	    scapedReceiver.setSuspendThread(bValue);
    }


    public final boolean getSuspendReceiverThread()
    {
	return suspendReceiverThread_;
    }




	public void releasePendingMessagesWithDelay(int delayMillis) {
		// release pending messages from the timer thread after the given delay
		TimerTask messageReleaser = new TimerTask() {
			@Override
			protected void onTimerEvent() {
				try (ConnectionStatePublisher localConnectionStatePublisher = getLocalConnectionStatePublisher()) {
					releasePendingMessages(localConnectionStatePublisher);
				}
			}
		};
		timer.schedule(messageReleaser, delayMillis);
	}


	public void releasePendingMessages(IELTConnectionStatePublisher publisher) {
		// Without a socket nothing happens and start is not completed.
		if (!isLinkActive()) {
			return;
		}
		// With the substitute log or an empty range, where incomingSeqNumber exceeds
		// outgoingSeqNumber, nothing is read and start completes at once.
		if (!isLogFacilitySubstitute_ && incomingSeqNumber <= outgoingSeqNumber) {
			try {
				// Messages stored before the later of trading day start and last reset are
				// skipped. Example: day start 00:00 and reset 06:00 release only messages from
				// 06:00 on.
				Date lastReleaseTimestamp = tradingDayStartTime_;
				if (lastResetTime_ != null && tradingDayStartTime_.getTime() < lastResetTime_.getTime()) {
					lastReleaseTimestamp = lastResetTime_;
					ELTSystem.getLogFacility().info().write(this,
							"Pending messages dated before last reset (" + lastReleaseTimestamp
									+ ") won't be released.");
				}
				// The hybrid facility is read in batches from the highest number down. Example:
				// range 0..250 with batch 100 reads 151..250, then 51..150, then 0..50 (from
				// clamped to incomingSeqNumber), and stops because from reached the lower bound.
				if (getMessageLogFacility() instanceof ELTHybridMessageLogFacility) {
					int messageLogFacilityBatchSize = ELTLogFacilityUtil.getMessageLogFacilityBatchSize();
					int totalRead = 0, totalReleased = 0;
					int from, to = 0;
					to = outgoingSeqNumber;
					ELTSystem.getLogFacility().debug().write(this, 2,
							"Retrieving pending messages with batches by " + messageLogFacilityBatchSize);
					while (true) {
						from = to - messageLogFacilityBatchSize + 1;
						if (from < incomingSeqNumber) {
							from = incomingSeqNumber;
						}
						String range = "in range [" + to + "..." + from + "]";
						Vector pendingAppMessages = null;
						ELTSystem.getLogFacility().debug().write(this, "Retrieving pending messages " + range + "...");
						try {
							try {
								pendingAppMessages = getMessageLogFacility().readPendingMessagesForRelease(
										connectionName_, lastReleaseTimestamp, Math.min(to, from), Math.max(to, from),
										getProtocolVersion());
							} catch (PersistentStorageException storageException) {
								ELTSystem.getLogFacility().error().write(storageException);
								deactivateEngineProxy();
							}
						} finally {
							// to moves below the batch in finally, so a batch whose read fails is
							// skipped rather than retried.
							to = from - 1;
						}
						int pendingMessagesCount = (pendingAppMessages != null ? pendingAppMessages.size() : 0);
						totalRead += pendingMessagesCount;
						ELTSystem.getLogFacility().debug().write(this,
								"..." + pendingMessagesCount + " pending messages were retrieved from DB");
						if (pendingAppMessages != null && pendingAppMessages.size() != 0) {
							ELTSystem.getLogFacility().debug().write(this, 1,
									new Object[] {"Releasing ", new Integer(pendingMessagesCount),
											" pending messages..."});
							int pendingAppMessages_releasedCount = releasePendingFromIterator(
									new IELTMessageLogIterator.CollectionIterator(pendingAppMessages), publisher)[0];
							totalReleased += pendingAppMessages_releasedCount;
							ELTSystem.getLogFacility().debug().write(this, 2,
									pendingAppMessages_releasedCount + " pending messages (out of "
											+ pendingMessagesCount + " read from DB) " + range
											+ " were released to the counter-party");

							// Further batches are not read once the session disconnects or logout
							// starts.
							if (state_.hasDisconnected()
									|| getState().isStateActive(ELTEngineDefs.CONNECTION_STATE_LOGOUT_IN_PROGRESS)) {
								break;
							}
						}
						if (from <= incomingSeqNumber) {
							break;
						}
					}
					if (totalRead > 0) {
						ELTSystem.getLogFacility().debug().write(this, "Totally " + totalReleased
								+ " pending messages (out of " + totalRead + " read from DB in range ["
								+ outgoingSeqNumber + "..." + incomingSeqNumber + "]) were released to the counter-party");
					}
				} else {
					// Other facilities return one iterator over the whole range.
					IELTMessageLogIterator iter = getMessageLogFacility().getPendingAppMessagesToRelease(
							getConnectionConfig(), lastReleaseTimestamp, incomingSeqNumber, outgoingSeqNumber);
					ELTSystem.getLogFacility().info().write(this, "Starting releasing pending messages on connect.");
					int[] releaseResult = releasePendingFromIterator(iter, publisher);
					int pendingMessagesReleasedCount = releaseResult[0];
					int pendingAppMessageCount = releaseResult[1];
					ELTSystem.getLogFacility().debug().write(this,
							new Object[] {"Finished releasing pending messages on connect. ",
									new Integer(pendingMessagesReleasedCount), " pending messages were released out of ",
									new Integer(pendingAppMessageCount), " retrieved from DB."});
				}
				// Start completes only after a successful release; a socket or storage error stops
				// the connection instead, and the permit is not released here.
				completeStartAndResume(publisher);
			} catch (SocketException e) {
				ELTSystem.getLogFacility().error().write(this, 0, e);
				stopRunning(publisher);
			} catch (PersistentStorageException e) {
				ELTSystem.getLogFacility().error().write(this, 0, e);
				stopRunning(publisher);
			}
		} else {
			ELTSystem.getLogFacility().debug().write(this, "No pending messages to release");
			completeStartAndResume(publisher);
		}
	}

	
	/**
	 * Returns {released, read}. Admin messages and those the release controller rejects count as
	 * read but not released; the loop stops when logout starts or the link drops, and iter.finish
	 * runs in any case.
	 */
	private int[] releasePendingFromIterator(IELTMessageLogIterator iter, IELTConnectionStatePublisher publisher)
			throws SocketException, PersistentStorageException {
		int pendingAppMessageCount = 0;
		int pendingMessagesReleasedCount = 0;
		try {
			MessagePublisher msgPublisher = getLocalMessagePublisher();
			while (iter.hasNext()) {
				final ELTMessage msg = iter.next();
				pendingAppMessageCount++;
				if (msg.isAdminType()) {
					ELTSystem.getLogFacility().debug().write(this, 2, new Object[] {
							"Ignoring release of a pending admin message: ",
							ELTSystem.protocol().userFunctions().messageSummary(msg)});
					continue;
				}
				ELTEngineUtil.preprocessSingleMessageFromDB(msg, messagePreprocessor_);
				if (!canBeReleasedOnConnect(msg)) {
					ELTSystem.getLogFacility().debug().write(this, 2,
							"Message (msgType=" + msg.msgType() + ", seqNum=" + msg.msgSeqNum()
									+ ") is not sent due to " + "ReleasePendingOnConnectController" + " filter.");
					continue;
				}
				if (getState().isStateActive(ELTEngineDefs.CONNECTION_STATE_LOGOUT_IN_PROGRESS)
						|| !getState().isStateActive(ELTEngineDefs.CONNECTION_STATE_LINK_ACTIVE)) {
					break;
				}
				// Field 97 is set to ELTValue.YES on every released message; with the sending
				// queue the sender writes it later, otherwise it is sent here with its id
				// refreshed and field 16577 cleared.
				msg.setFieldValue(97, ELTValue.YES);
				if (useSendingQueue_) {
					addToSendQueue(msg);
				} else {
					setConnectionUniformMessageId(msg);
					msg.getFieldValue(16577).clear();
					try {
						rep_.send(msg, msgPublisher, publisher);
					} finally {
						// Direct subscribers are updated after each direct send, even when it
						// throws.
						msgPublisher.updateDirectSubscribers();
					}
				}
				pendingMessagesReleasedCount++;
			}
		} finally {
			iter.finish();
		}
		return new int[] {pendingMessagesReleasedCount, pendingAppMessageCount};
	}


	private final void queueForPublishing(final ELTMessage msg) {
		addToSendQueue(msg);
		// The sender is woken after every add, since it waits when it finds the queue empty.
		sender.wakeup();
		if (ELTSystem.getLogFacility().debug().isEnabled()
				&& ELTSystem.getLogFacility().debug().getOutputLevel() == 2) {
			// At debug level 2 the queue size is logged at every positive multiple of 50, for
			// example 50 and 100.
			int size = sendingQueue.size();
			if (size > 0 && (size % 50 == 0)) {
				ELTSystem.getLogFacility().debug().write(this,
						new Object[] {"Send queue size - ", new Integer(size)});
			}
		}
	}


	private final void addToSendQueue(final ELTMessage msg) {
		sendingQueue.add(msg);
	}


	public final MessagePublisher getLocalMessagePublisher() {
		return localMessagePublisherHolder.get();
	}


	public final IELTMessagePublisher getEventServiceMsgPublisher() {
		return eventServiceMsgPublisher;
	}


	@Override
	public void updateSubscribers(ELTMessage msg) {
		// False skips the state update and the internal-posting report.
		updateSubscribers(msg, false);
	}


	/**
	 * Stamps connection name and state, picks category 4 for ids above INITIAL_RESENT_MESSAGE_ID,
	 * 1 for admin and 2 otherwise, converts to the publish format and publishes to plain and
	 * filtered subscribers. Returns what was published, the message itself when nobody subscribes,
	 * or null without a connection name or when conversion fails.
	 */
	protected ELTMessage updateSubscribers(ELTMessage msg, boolean registerTimeRecord) {
		if (null != msg && connectionName_ != ELTConnectionName.EMPTY_CONNECTION_NAME) {
			final ELTConnectionStats connectionStats = getConnectionStats();

			long timeStamp = connectionStats != null ? connectionStats.getUpdateEventServiceSubscribersTimeRecord()
					.makeTimeStamp() : 0L;

			msg.getFields().setFieldValue(16576, connectionName_.getName());
			msg.getFields().setFieldValue(16601, state_.getState());

			// With registerTimeRecord the connection state is updated as received or sent by
			// direction, and the posting is reported after publication.
			if (registerTimeRecord) {
				if (ELTUtilityFunctions.isMessageFromCounterParty(msg)) {
					updateStateWithReceivedMessageInfo(msg);
				} else {
					updateStateWithSentMessageInfo(msg);
				}
			}
			int messageType;
			if (msg.connectionMsgId() > ELTEngineDefs.INITIAL_RESENT_MESSAGE_ID
					&& msg.connectionMsgId() <= Integer.MAX_VALUE) {
				messageType = 4;
			} else if (msg.isAdminType()) {
				messageType = 1;
			} else {
				messageType = 2;
			}
			ELTMessage processedMessage = msg;
			try {
				int eventServiceSubscribers_ = enginePublisher_.getSubscribersCount(messageType);
				int filteredEventServiceSubscribers_ = ELTEnginePublisher
						.getFilteredSubscribersCount(connectionName_, messageType);
				if (eventServiceSubscribers_ > 0 || filteredEventServiceSubscribers_ > 0) {
					// need to convert message to requested format
					if (formatConverter_ != null && !msg.isAdminType()) {
						processedMessage = convertMessageIfNecessary(msg, publishFormat_);
						if (processedMessage == null) {
							return null;
						}
					}
					
					// Without a sending queue an unconverted message is cloned for in-process or
					// filtered subscribers, so they get a separate object from the one the caller
					// keeps using.
					if (!getUseSendingQueue() && processedMessage == msg
							&& (enginePublisher_.getInprocessSubscriberCount(messageType) > 0
									|| filteredEventServiceSubscribers_ > 0)) {
						processedMessage = (ELTMessage) processedMessage.clone();
					}
					
					ELTMessageEvent event = null;
					if (msg.connectionMsgId() > ELTEngineDefs.INITIAL_RESENT_MESSAGE_ID
							&& msg.connectionMsgId() <= Integer.MAX_VALUE) {
						event = new ELTAppMessageEvent((ELTAppMessage) processedMessage);
					} else if (msg.isAdminType()) {
						event = new ELTAdminMessageEvent((ELTAdminMessage) processedMessage);
					} else {
						event = new ELTAppMessageEvent((ELTAppMessage) processedMessage);
					}
					if (eventServiceSubscribers_ > 0) {
						enginePublisher_.publishEvent(messageType, event);
					}
					if (filteredEventServiceSubscribers_ > 0) {
						ELTEnginePublisher.publishToFilteredSubscribers(connectionName_, messageType, event);
					}
				}
				if (registerTimeRecord) {
					reportInternalPosting(processedMessage);
				}
			} catch (JMSException e) {
				ELTSystem.getLogFacility().error().write(this, 0, e);
			}
			if (timeStamp > 0L) {
				connectionStats.getUpdateEventServiceSubscribersTimeRecord()
						.processMeasurement(connectionStats.getUpdateEventServiceSubscribersTimeRecord().makeTimeStamp()
								- timeStamp);
			}
			return processedMessage;
		} else {
			return null;
		}
	}


	public void publishAdvancedState() {
		try {
			try {
				ELTConnectionState state = null;
				// The state is cloned under its own lock, so the published event does not change
				// when state_ changes later.
				synchronized (state_) {
					state = (ELTConnectionState) state_.clone();
				}
				enginePublisher_.publishEvent(3,
						new ELTConnectionStateEvent(getConnectionName(), state));
			} catch (JMSException e) {
				ELTSystem.getLogFacility().error()
						.write("Error publishing advanced connection state: " + e.getMessage());
			}
		} catch (Throwable thrown) {
			// rethrows any other throwable without declaring it
			throw rethrow(thrown);
		}
	}


	/**
	 * Throws the throwable as it is, checked or not, without declaring it. The return type only
	 * lets callers write "throw rethrow(t)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * First half of a wait: record the awaited type and reset outgoingMutexEvent, so the receiver
	 * blocks on its next message until waitForMessage signals.
	 */
	public void prepareToWaitForMessage(String msgType) {
		synchronized (this) {
			awaitedMessage = msgType;
			outgoingMutexEvent.resetEvent();
		}
	}


	public final synchronized boolean isWaitingForMessage() {
		return !awaitedMessage.equals(ELT.msgInvalid);
	}


	/**
	 * Second half, on the waiting thread: clears lastMessageReceived, lets the receiver go and
	 * waits on this. A different msgType than prepared is only logged. If the awaited type did not
	 * arrive, TIMED_OUT is entered and the connection stopped outside the lock; incomingMutexEvent
	 * is then set so the receiver continues.
	 */
	public void waitForMessage(String msgType, int millis, IELTConnectionStatePublisher publisher) {
		boolean isConnectionIdle = false;
		synchronized (this) {
			lastMessageReceived = ELT.msgInvalid;
			if (!awaitedMessage.equals(msgType)) {
				ELTSystem.getLogFacility().error().write(this, 0,
						new Object[] {"Trying to wait for message ", msgType, " while prepared to wait for ",
								awaitedMessage});
			}
			outgoingMutexEvent.setEvent();
			try {
				long start = System.currentTimeMillis();
				// Waits again while time remains and nothing was received; each wait call may last
				// the full millis.
				do {
					wait(millis);
				} while (System.currentTimeMillis() - start < millis && lastMessageReceived == ELT.msgInvalid);
			} catch (InterruptedException e) {
			}
			awaitedMessage = ELT.msgInvalid;
			if (!lastMessageReceived.equals(msgType)) {
				ELTSystem.getLogFacility().info().write(this, 0,
						new Object[] {"Didn't receive awaited message ", msgType, " within ", new Long(millis / 1000),
								" seconds; last received message ",
								lastMessageReceived.equals(ELT.msgInvalid) ? "" : lastMessageReceived});
				state_.enterState(ELTEngineDefs.CONNECTION_STATE_TIMED_OUT);
				isConnectionIdle = true;
			}
		}
		if (isConnectionIdle) {
			stopRunning(publisher);
		}
		incomingMutexEvent.setEvent();
	}


	public void stopWaitingForMessage() {
		synchronized (this) {
			// Called by the receiver when the awaited message arrives; notify wakes the thread
			// waiting in waitForMessage.
			awaitedMessage = ELT.msgInvalid;
			this.notify();
		}
	}


	public void pauseSender() {
		// pauseRunning does not wake the sender; it notices the flag on its next pass.
		if (null != sender) {
			sender.pauseRunning();
		}
	}


	public void resumeSender() {
		if (null != sender) {
			sender.resumeRunning();
		}
	}


	@Override
	public final void setOutgoingSeqNumber(int number) {
		try (ConnectionStatePublisher localConnectionStatePublisher = getLocalConnectionStatePublisher()) {
			setOutgoingSeqNumberImpl(number, localConnectionStatePublisher);
		}
	}


	/**
	 * Session sequence counters live in rep_; the dispatcher's own incomingSeqNumber and
	 * outgoingSeqNumber fields hold only the pending range.
	 */
	public final void setOutgoingSeqNumberImpl(int number, IELTConnectionStatePublisher publisher) {
		rep_.setOutgoingSeqNumber(number, publisher);
	}


	@Override
	public final void setIncomingSeqNumber(int number) {
		rep_.setIncomingSeqNumber(number);
	}


	@Override
	public final int getIncomingSeqNumber() {
		return rep_.getIncomingSeqNumber();
	}


	@Override
	public final int getOutgoingSeqNumber() {
		return rep_.getOutgoingSeqNumber();
	}

    
	public final void fillMessageGap(int fromSeq, int toSeq) {
		try (ConnectionStatePublisher localConnectionStatePublisher = getLocalConnectionStatePublisher()) {
			rep_.fillMessageGap(fromSeq, toSeq, localConnectionStatePublisher);
		}
	}


	public void setPendingSeqNumbers(int incomingSeq, int outgoingSeq) {
		// The lower bound is clamped to zero or below and kept at most one above the upper.
		// Examples: (5, 120) gives 0..120; (-3, 120) gives -3..120; (5, -10) gives -9..-10, an
		// empty range that releasePendingMessages skips.
		incomingSeqNumber = incomingSeq > 0 ? 0 : incomingSeq;
		outgoingSeqNumber = outgoingSeq;
		if (incomingSeqNumber > outgoingSeq) {
			incomingSeqNumber = outgoingSeq + 1;
		}
		ELTSystem.getLogFacility().debug().write(this, 1,
				new Object[] {"Set pending sequence numbers to ", new Integer(incomingSeqNumber), "...",
						new Integer(outgoingSeq)});
	}


	protected void setPendingSeqNumbers(IELTConnectionStatePublisher publisher) {
		int[] seqNumInfo;
		try {
			// Reads the pending range since trading day start; a storage failure uses {0, 0},
			// deactivates the engine proxy and puts the connection on hold when release-on-connect
			// is configured.
			seqNumInfo = getMessageLogFacility().getSeqNumRangeOfPendingMessages(getConnectionName(),
					tradingDayStartTime_);
		} catch (PersistentStorageException ex) {
			ELTSystem.getLogFacility().error().write(ex);
			seqNumInfo = new int[] {0, 0};
			deactivateEngineProxy();
			if (getConnectionConfig().getReleasePendingAppMessagesOnConnect()) {
				putOnHoldImpl("Connection is put on hold.", publisher);
			}
		}
		setPendingSeqNumbers(seqNumInfo[0], seqNumInfo[1]);
	}


	@Override
	protected void leaveStandbyMode(IELTConnectionStatePublisher publisher) {
		// The pending range is refreshed before the base class leaves standby.
		setPendingSeqNumbers(publisher);
		super.leaveStandbyMode(publisher);
	}


	@Override
	public void setConnectionHandler(IELTConnectionHandler connectionHandler) {
		connectionHandler_ = connectionHandler;
	}


	@Override
	public void setMessageLogFacilityImpl(IELTMessageLogFacility messageLogFacility, IELTConnectionStatePublisher publisher) {
		// A new log facility can change queue persistence, so the queue is recreated when the
		// sending queue is used, replacing the existing queue object, and the pending range is
		// reloaded from the new facility.
		super.setMessageLogFacilityImpl(messageLogFacility, publisher);
		if (useSendingQueue_) {
			createPendingQueue();
		}
		setPendingSeqNumbers(publisher);
	}


	
	public void setSessionActive(boolean value) {
		// The volatile flag is written before the state under this; isSessionActive reads only the
		// flag.
		sessionActive = value;
		synchronized (this) {
			if (value) {
				state_.enterState(ELTEngineDefs.CONNECTION_STATE_SESSION_ACTIVE);
			} else {
				state_.leaveState(ELTEngineDefs.CONNECTION_STATE_SESSION_ACTIVE);
			}
		}
	}


	
	public void setBadSequenceNumberInfo(int incomingSeqNum, int outgoingSeqNum) {
		badSequenceNumberInfo = String.valueOf(incomingSeqNum) + '|' + String.valueOf(outgoingSeqNum);
	}


	public void clearBadSequenceNumberInfo() {
		badSequenceNumberInfo = null;
	}


	@Override
	public boolean equals(Object other) {
		// Equal to another dispatcher or to a String with the same name.
		if (other instanceof ELTDispatcher) {
			return getName().equals(((ELTDispatcher) other).getName());
		} else if (other instanceof String) {
			return getName().equals(other);
		} else
			return false;
	}


	
	public final boolean isLinkActive() {
		// stopRunning and forceDeactivate clear the socket field before closing it, so this turns
		// false before the socket is closed.
		return socket != null;
	}


	
	public final boolean isSessionActive() {
		return sessionActive;
	}


	@Override
	public final boolean isConnected() {
		return isLinkActive() && isSessionActive();
	}


	
	public final synchronized String getLastMessageReceived() {
		return lastMessageReceived;
	}


	
	public final String getLastMessageSent() {
		synchronized (helperLock_) {
			return lastMessageSent;
		}
	}


	
	public final long getTimeSinceLastReceive() {
		return idleMillis;
	}


	
	public final long getTimeSinceLastSend() {
		synchronized (helperLock_) {
			return lastSendTime;
		}
	}


	@Override
	public String toString() {
		return "Dispatcher " + getName();
	}


	@Override
	public final IELTConnectionHandler getConnectionHandler() {
		return connectionHandler_;
	}


	public final Socket getSocket() {
		return socket;
	}


	@Override
	public final Date getLastResetTime() {
		return lastResetTime_;
	}


	public final Date getTradingDayStartTime() {
		return tradingDayStartTime_;
	}


	
	public String getBadSequenceNumberInfo() {
		return badSequenceNumberInfo;
	}


	
	public int getSendingQueueCurrentSize() {
		// 0 when the sending queue is not used or not created yet.
		if (useSendingQueue_ && sendingQueue != null) {
			return sendingQueue.size();
		} else
			return 0;
	}


	
	
	/**
	 * Writes a message to the wire.
	 *
	 * @param message the message to write.
	 * @param fixToTopClientDir the direction passed to the message log facility.
	 * @param sendMsgToTopClient whether the message is also published to the client.
	 * @param publisher the publisher used for sending the message to the client.
	 * @param connectionStatePublisher the publisher of connection state changes.
	 *
	 * @exception ELTMessageSendException When the message can't be sent.
	 */
	protected final void writeMessage ( ELTMessage message, int fixToTopClientDir, boolean sendMsgToTopClient, IELTMessagePublisher publisher, IELTConnectionStatePublisher connectionStatePublisher )
		throws SocketException, ELTMessageSendException, PersistentStorageException
	{
		// set once the message has been saved in the OUT table
		boolean logged = false;
		
		// Non-admin messages without a send-entry timestamp get null stats and no timing.
		ELTConnectionStats stats = getStatsForMessage(message);
		
		// Application messages are speed limited in one of three modes. Hold mode ticks, then puts
		// the connection on hold and fails once the limit is reached. Throw mode checks
		// willLimitBeExceeded before ticking, so a refused message is not counted. Block mode
		// ticks and lets enforceSpeedLimit wait; an interrupt becomes ELTMessageSendException.
		if(getOutgoingSpeedLimitDetector()!=null && (!message.isAdminType() ) )// admin messages are not speed limited
		{
			try 
			{
				if(getConnectionConfig().getPutOnHoldWhenOutgoingSpeedLimitReached())
				{
					getOutgoingSpeedLimitDetector().tick();
					if(getOutgoingSpeedLimitDetector().isLimitReached())
					{
						putOnHoldImpl (describeSpeedLimit("sent"), connectionStatePublisher);
						throw new ELTMessageSendException (new ELTNotConnectedException (getConnectionName().toString())) ;
					}
				}
				else
				if(getConnectionConfig().getThrowExceptionWhenOutgoingSpeedLimitReached() )
				{
					if(getOutgoingSpeedLimitDetector().willLimitBeExceeded())
					{
						throw new ELTMessageSendException(new IllegalStateException(describeSpeedLimit("sent")));
					}
					getOutgoingSpeedLimitDetector().tick();
				}
				else//block
				{
					getOutgoingSpeedLimitDetector().tick();
					getOutgoingSpeedLimitDetector().enforceSpeedLimit();
				}
			}
			catch (InterruptedException e) 
			{
				
				ELTSystem.getLogFacility().error().write(e);

				throw new ELTMessageSendException(e);
			}
		}
		
		// With the sending queue the uniform id is assigned at write time.
		if(useSendingQueue_)
		{
			setConnectionUniformMessageId(message);
		}
		
		boolean preprocessBeforeSendingImplemented = false;
		boolean preprocessBeforeWritingToSocketImplemented = false;
		
		if(messagePreprocessor_!=null)
		{
			preprocessBeforeSendingImplemented = messagePreprocessor_.isPreprocessBeforeSendingImplemented();
			preprocessBeforeWritingToSocketImplemented = messagePreprocessor_.isPreprocessBeforeWritingToSocketImplemented();
		}
		
		byte [] header = null;
		int headerSize = 0;
		byte [] body = null;
		int bodySize = 0;
		
		try 
		{
			
			long t0;
			
			// the client gets a copy when preprocessing may alter the message
			boolean clonePublicationMsg = sendMsgToTopClient && ( preprocessBeforeSendingImplemented || preprocessBeforeWritingToSocketImplemented );
			
			// The copy taken before preprocessing is what subscribers receive, so preprocessor
			// changes reach the log and the wire but not subscribers.
			ELTMessage fixMessage2Process = clonePublicationMsg ? (ELTMessage)message.clone () : message ;
			
			if(preprocessBeforeSendingImplemented)
			{
				preprocessBeforeSending(message);//this might alter some fields in the message
			}
			
			// Formatted in the wire protocol version; the client version is set again before
			// publishing and before fix logging.
			message.setAppProtocolVersion(rep_.getWireProtocolVersion());//set the wire protocol version for formatting
			
			//formatting to bytes.
			t0 = 0;
			
			if(stats!=null && !message.isAdminType())
			{
				t0 = stats.getFormattingTimeRecord().makeTimeStamp();
			}
			
			// the time precision schema is taken from the message
			wireFixFormatter_.formatMessageWithBodyLengthAndCheckSumGeneration ( (ELTFieldGroupContentIndexed)message.getFields().getInternalContent (),
			getConnectionConfig().getSubSecondPrecision(), ELTEngineUtil.getTimePrecisionSchema(message));
			header = wireFixFormatter_.getHeader();
			headerSize = wireFixFormatter_.getHeaderSize();
			body = wireFixFormatter_.getBody();
			bodySize = wireFixFormatter_.getBodySize();
			
			if(t0>0)
			{
				stats.getFormattingTimeRecord().processMeasurement(stats.getFormattingTimeRecord().makeTimeStamp() - t0);
			}
			
			try 
			{
				// The OUT-table write stores the bytes formatted before any write-to-socket
				// preprocessing or encryption.
				if ( ! isLogFacilitySubstitute_ )
				{
					t0 = 0;
					
					if(stats!=null && !message.isAdminType())
					{
						t0 = stats.getOutTableWriteTimeRecord().makeTimeStamp();
					}
					
					
					getMessageLogFacility ().writeMessage ( getConnectionConfig(), message, 
					fixToTopClientDir, true, header, 0, headerSize, body, 0, bodySize) ;
					
					if(t0>0)
					{
						if(getMessageLogFacility().isMessageForLog(message))
						{
							stats.getOutTableWriteTimeRecord().processMeasurement(stats.getOutTableWriteTimeRecord().makeTimeStamp() - t0);
						}
						else
						if(!message.getFieldValue(16585).booleanValue())
						{
							stats.getSessionInfoTableUpdateTimeRecord().processMeasurement(stats.getOutTableWriteTimeRecord().makeTimeStamp() - t0);
						}
					}
					
					ELTSystem.getLogFacility ().debug ().write ( this , 2 , 
					"Message was saved in OUT table: ", 
					message.getFieldValue ( 16581 ).toString ()  ) ;
					
					logged = true;
				}
				
				ELTNonMetaDataFieldCollectionStats.process ( message ) ;
				
			}
			catch ( PersistentStorageException fatal ) 
			{
				ELTSystem.getLogFacility ().error().write ( this , 2 , fatal ) ;
				if ( disconnectOnDBError_ )
				{
					state_.enterState ( ELTEngineDefs.CONNECTION_STATE_EXPLICIT_LOGOUT ) ;
					
					state_.enterState ( ELTEngineDefs.CONNECTION_STATE_DB_ERROR ) ;
					lastException_ = fatal;
					stopRunning ( connectionStatePublisher ) ;
					deactivateEngineProxy ( ) ;
					
					
					return;
				}
				else
				{
					deactivateEngineProxy ( ) ;
				}
			}
			
			updateStateWithSentMessageInfo(message);
			
			// Sending a Logon publishes the state at once.
			if(message.msgType().equals(ELT.msgLogon))
			{
				publishState();
			}
			
			if(sendMsgToTopClient)
			{
				fixMessage2Process.setAppProtocolVersion(rep_.getProtocolVersion());//protocol version requested by the client
				publisher.publish ( fixMessage2Process, false ) ;
			}
			
			// The write-to-socket hook may change fields, so an unencrypted message is formatted
			// again; encrypted messages are formatted again below in any case.
			if(preprocessBeforeWritingToSocketImplemented)
			{
				this.preprocessBeforeWritingToSocket(message);
				
				//fields may have changed in preprocessing, so the message is formatted again
				if(rep_.getEncryptionMethod()<=ELT.ENCRYPTMETHOD_NONE_OR_OTHER)
				{
					wireFixFormatter_.formatMessageWithBodyLengthAndCheckSumGeneration(
					(ELTFieldGroupContentIndexed)message.getFields().getInternalContent(),
					getConnectionConfig().getSubSecondPrecision(), ELTEngineUtil.getTimePrecisionSchema(message)); //reformatting after message preprocessing
				}
			}
			
			// Encryption formats the encrypted copy into wireFixFormatter_, so the formatter, not
			// message, holds the bytes that are written.
			if(rep_.getEncryptionMethod() > ELT.ENCRYPTMETHOD_NONE_OR_OTHER)
			{
				message.setAppProtocolVersion(rep_.getProtocolVersion());
				ELTMessage encryptedMessage = rep_.encryptMessage(message);
				//reformatting after message encryption
				wireFixFormatter_.formatMessageWithBodyLengthAndCheckSumGeneration ( (ELTFieldGroupContentIndexed)encryptedMessage.getFields().getInternalContent (),
				getConnectionConfig().getSubSecondPrecision(), ELTEngineUtil.getTimePrecisionSchema(encryptedMessage));
			}
			
			message.setAppProtocolVersion(rep_.getProtocolVersion());
			writeToFixLogger(message, wireFixFormatter_);
			
			
			t0 = 0;
			
			if(stats!=null && !message.isAdminType())
			{
				t0 = stats.getSocketWritingTimeRecord().makeTimeStamp();
			}
			
			OutputStream actualOutput = ostream();
			
			// Written only when the stream exists and the message is admin or the
			// write-application-messages property is on.
			if(actualOutput!=null && (message.isAdminType() || debugEnabled)) 
			{
				if(enableSocketWriteDurationWatcher)
				{
					socketWriteDurationWatcher.socketWriteStarted();
				}
				try
				{
					// With a delayed-delivery tag, a message whose flag is set to anything but "N"
					// goes only into delayedDeliveryBuffer_; the next message with the flag absent
					// or "N" is appended to the buffer and everything goes out in one write.
					// Example: A(Y), B(Y), C(N) writes nothing, nothing, then A, B and C together.
					int delayedFlagTag = getConnectionConfig().getDelayedDeliveryFlagTag();
					if(delayedFlagTag>0)
					{
						ELTValue fv = message.getFieldValueIfSet(delayedFlagTag);
						message.getFields().removeField(delayedFlagTag);
						
						AccessibleByteArrayOutputStream additionalOutput = delayedDeliveryBuffer_;
						
						if(fv==null || "N".equals(fv.stringValue()))
						{
							// not delayed: the buffered messages go out together with this one
							if (additionalOutput.size() > 0)
							{
								wireFixFormatter_.writeMessage(additionalOutput);
								ELTSystem.getLogFacility().debug().write(
										"Flashing delayed delivery buffer [",
										additionalOutput.size(),
										"]: [",
										new String(additionalOutput.getBuffer(), 0,  additionalOutput.size(),"ISO-8859-1"),
										"]");
								try {
									actualOutput.write(additionalOutput.getBuffer(), 0, additionalOutput.size());
								} finally {
									// The buffer is reset even when the write fails, so delayed
									// messages are not sent twice.
									additionalOutput.reset();
								}
							} 
							else 
							{
								wireFixFormatter_.writeMessage(actualOutput);
							}                        
							
						} else {
							// delayed: the message is kept in the buffer
							wireFixFormatter_.writeMessage(additionalOutput);
						}   
					}
					else { 
						wireFixFormatter_.writeMessage(actualOutput);
					}
					
					// Flushed even when the message only went into the delayed buffer.
					actualOutput.flush();
				}
				finally
				{
					// finally keeps the watcher from seeing a write that never ends after an
					// exception.
					if(enableSocketWriteDurationWatcher)
					{
						socketWriteDurationWatcher.socketWriteFinished();
					}
				}
			}
			
			// Records socket write time, total in-process time since send entry and, when the
			// message has a parse-start timestamp, the time since then.
			if(t0>0)
			{
				long t00 = stats.getSocketWritingTimeRecord().makeTimeStamp();
				stats.getSocketWritingTimeRecord().processMeasurement(t00 - t0);
				stats.getInProcessSendingTotalTimeRecord().processMeasurement(t00 - message.getSendMessageEntryTimestamp());
				if(message.getStartParsingTimestamp()>0)
				{
					stats.getReplyTimeRecord().processMeasurement(t00 - message.getStartParsingTimestamp());
				}
			}
			
			if(activityWatcherActive)
			{
				this.activityWatcher.activityOccurred();
			}
			
			// The after-write and after-retrieval hooks run here only without the sending queue.
			if(!getUseSendingQueue() && preprocessBeforeWritingToSocketImplemented)
			{
				this.preprocessAfterWritingToSocket(message);
			}
			
			if ( ELTSystem.getLogFacility ().debug ().isEnabled () ) //don't serialize if there will be no output
			{
				int ll = ELTSystem.getLogFacility ().debug ().getOutputLevel () ;
				
				switch ( ll )
				{
					case 0 :
						ELTSystem.getLogFacility ().debug ().write ( this , ll ,
							"Message sent: " , ELTSystem.protocol ().userFunctions ().messageSummary ( message ) ) ;
						break ;
						
					case 1 :
						if ( getMessageLogFacility() != null && getMessageLogFacility().isMessageForLog ( message ) )
						{
							ELTSystem.getLogFacility ().debug ().write ( this , ll , "Message sent: " , message.toString () ) ;
						}
						break ;
						
					case 2 :
						ELTSystem.getLogFacility ().debug ().write ( this , ll ,
							"Message sent to wire: [",
							com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions.toString(wireFixFormatter_.getHeader(), 0, wireFixFormatter_.getHeaderSize()) ,
							com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions.toString(wireFixFormatter_.getBody(), 0, wireFixFormatter_.getBodySize()) ,
							"]" ) ;
						
						if(rep_.getEncryptionMethod() > ELT.ENCRYPTMETHOD_NONE_OR_OTHER)
						{
							ELTSystem.getLogFacility ().debug ().write ( this , ll , "Sent message written to DB: [" ,
								com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions.toString(header, 0, headerSize),
								com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions.toString(body, 0, bodySize), "]" ) ;
						}
						ELTSystem.getLogFacility ().debug ().write ( this , ll , "Message sent: " , message.toString () ) ;
						break ;
						
				}
			}
			
			if(!getUseSendingQueue() && preprocessBeforeSendingImplemented)
			{
				this.preprocessAfterRetrieval(message);//this might alter some fields in the message
				
			}
			
		}
		catch ( IOException e ) 
		{
			// A Logout that cannot be sent is logged at info level with its bytes, any other
			// message as an error.
			if ( ! message.msgType ().equals ( ELT.msgLogout ) ) 
			{
				ELTSystem.getLogFacility ().error().write ( this , 2 , e ) ;
			}
			else
			{
				ELTSystem.getLogFacility ().info().write ( this, 2, "Message: [",  ELTAsciiUtilityFunctions.toString(header, 0, headerSize), ELTAsciiUtilityFunctions.toString(body, 0, bodySize), "] was not sent due to: ", e );
				  
			}
			
			// a broken socket stops the dispatcher
			state_.enterState ( ELTEngineDefs.CONNECTION_STATE_BROKEN_PIPE ) ;
			// A broken socket enters BROKEN_PIPE and stops the connection; ELTSocketException is
			// then thrown when no session remains active, carrying whether the message was logged.
			stopRunning ( connectionStatePublisher ) ;
			
			if ( !isSessionActive() )
			{
				ELTSocketException.throwSocketException ( e.getMessage (), logged ) ;
			}
		}
		catch ( Exception uex ) 
		{
			ELTSystem.getLogFacility ().error().write ( this, 0, uex ) ;
			// Other failures are rethrown wrapped only when the message was not logged; once
			// logged, the caller sees no error.
			if ( !logged ) // rethrown only if the message was not saved
			{
				throw new ELTMessageSendException ( uex ) ;
			}
		}
	}


    private static final String hashCodeMethodName = "hashCode";


    /**
     * One receiver step: parse, rate-limit, decrypt, log, persist, preprocess, hand to rep_ and
     * publish. Failures enter BROKEN_PIPE, DB_ERROR or CRYPT_ERROR and set uninitInProgress, which
     * the finally turns into stopRunning; a Logon is numbered, persisted and published in the
     * finally, after rep_ has received it.
     */
    protected final void readMessage(IELTMessagePublisher messagePublisher_, IELTConnectionStatePublisher statePublisher_) {
        ELTMessage msg = null;
        String msgType = null;
        ELTConnectionStats connectionStats = getConnectionStats();
        boolean uninitInProgress = false;
        boolean mustLogPartialMessage = false;
        boolean publishMessage = true;
        long parsingTimeStamp = 0;
        boolean mustPutOnHold = false;

        // Fields are copied into locals at entry because reinitializeReceiverThreadVariables may
        // replace them; the comparison after waiting detects a replaced event.
        MutexEvent outgoingMutexEvent = this.outgoingMutexEvent;
        MutexEvent incomingMutexEvent = this.incomingMutexEvent;
        ELTIndexedFixParser fixParser_ = this.fixParser_;
        ELTConnectionState state_=this.state_;
        try {

            try {
                // parse blocks on the input stream; the second argument asks for parse timing only
                // when stats exist.
                msg = fixParser_.parse(istream(), connectionStats != null);
                if (connectionStats != null
                        && !msg.isAdminType()) {
                    parsingTimeStamp = connectionStats.getParsingTimeRecord()
                            .makeTimeStamp();
                    connectionStats.getParsingTimeRecord().processMeasurement(
                            parsingTimeStamp
                                    - msg.getStartParsingTimestamp());
                }
                msgType = msg.msgType();

                // Application messages tick the incoming limit; hold mode only sets mustPutOnHold,
                // applied in finally after the message is processed, otherwise enforceSpeedLimit
                // may block the receiver.
                if (getIncomingSpeedLimitDetector() != null
                        && !msg.isAdminType()) {
                    getIncomingSpeedLimitDetector().tick();
                    if (getConnectionConfig()
                            .getPutOnHoldWhenIncomingSpeedLimitReached()) {
                        mustPutOnHold = getIncomingSpeedLimitDetector()
                                .isLimitReached();
                    } else {
                        getIncomingSpeedLimitDetector().enforceSpeedLimit();
                    }
                }

                if (activityWatcherActive)
                  activityWatcher.activityOccurred();

            } catch (ELTIndexedFixParserException e) {
                // A partly read message with a nested cause has that cause rethrown to the outer
                // handlers, otherwise it goes to handleWrongMessage; with nothing read only the
                // raw data is logged. In every case the finally still runs.
                msg = e.getReadMessage();
                if (msg != null) {
                    msgType = msg.msgType();
                    if (e.getNestedException() != null)
                        throw e.getNestedException();
                    uninitInProgress = handleWrongMessage(msg, e, fixParser_.getMessageString(), fixParser_, statePublisher_);
                } else {
                    ELTSystem.getLogFacility().error().write(
                            this,
                            0,
                            new Object[] {
                                    e,
                                    "Last read data from wire: ",
                                    new String(fixParser_.getReadData()
                                            .getBuffer(), 0, fixParser_
                                            .getReadData().size()) });
                }
                return;
            } catch (EOFException x) {
                // End of stream is ignored during global shutdown or once the socket is gone;
                // otherwise it is logged with both endpoints and the connection stops.
                if (GlobalSystem.isUninitializing())
                    return;
                if (ELTSystem.getLogFacility().info().isEnabled()) {
                    Socket socket = getSocket();
                    if(socket==null)
                      return;
                          ELTSystem.getLogFacility().info().write(this,0,new Object[]{
                                    "End of file read on socket. ",
                                    "Socket from ",
                                    UtilityFunctions.getHostName(socket.getLocalAddress()) + ":" + socket.getLocalPort(),
                                    " to ",
                                    UtilityFunctions.getHostName(socket.getInetAddress()) + ":" + socket.getPort(),
                                    " was closed. ",
                                    "Last received buffer was: ",
                                    fixParser_.getMessageString(),
                          });
                }

                stopRunning(statePublisher_);
                return;
            } catch (NullPointerException e) {
                // Null pointers and IO errors during parse reach the outer handlers only while the
                // link is active and the system is not shutting down; otherwise the call just
                // returns.
                if (isLinkActive()&& !GlobalSystem.isUninitializing()) {
                    throw e;
                }
                return;
            } catch (IOException e) {
                if (isLinkActive()&& !GlobalSystem.isUninitializing()) {
                    throw e;
                }
                return;
            }

            // If the link dropped during parsing the message is discarded.
            if (isLinkActive()) {
                if (rep_.getEncryptionMethod() > ELT.ENCRYPTMETHOD_NONE_OR_OTHER) {
                    msg = rep_.decryptMessage(msg, fixParser_.getReadData());
                }

                addThreadDebugInfo(msg);
                if (ELTSystem.getLogFacility().debug().isEnabled()) {
                    int logLevel = ELTSystem.getLogFacility().debug()
                            .getOutputLevel();

                    switch (logLevel) {
                    case 0:
                        ELTSystem.getLogFacility().debug().write(
                                this,0,
                                new Object[] {
                                        "Message received: ",
                                        ELTSystem.protocol().userFunctions()
                                                .messageSummary(msg) });
                        break;
                    case 1:
                        if (getMessageLogFacility() == null
                                || getMessageLogFacility()
                                        .isMessageForLog(msg)) {
                            ELTSystem.getLogFacility().debug().write(
                                    this, logLevel,
                                    new Object[] { "Message received: ",
                                                   msg.toString() });
                        }
                        break;
                    case 2:
                        ELTSystem.getLogFacility().debug().write(
                                this, 2,
                                new Object[] {
                                        "Received from wire: [",
                                        ELTAsciiUtilityFunctions.toString(
                                                fixParser_.getReadData().getBuffer(),
                                                fixParser_.getGarbageSize(),
                                                fixParser_.getReadData()
                                                        .getLength()
                                                        - fixParser_.getGarbageSize()),
                                        "]" });

                        ELTSystem.getLogFacility().debug().write(
                                this, logLevel,
                                new Object[] { "Message received: ",
                                               msg.toString() });
                        break;
                    }
                }
                // Taken together with inbound posts, so numbering and persisting of received and
                // posted-as-received messages do not interleave.
                synchronized (connectionMsgIdLock_) {
                    // Field 16575 marks the message as received; sends remove it.
                    msg.setFieldValue(16575, true);
                    setTimeSinceLastReceive(0);
                    rep_.setLastReceivedHadIncorrectProtocolVersion(false);
                    rep_.setLastReceivedMessageWasInvalid(false);
    
                    boolean hasWrongProtocolVersion = false;
    
                    // A version mismatch counts only when a wire version is known and incoming
                    // validation is on; a mismatched message then keeps its own application
                    // version.
                    if (rep_.getWireProtocolVersion() != null)
                        if (getValidateIncommingMessages() != ELTValidationMode.OFF)
                            hasWrongProtocolVersion = !rep_.getWireProtocolVersion().equals(msg.wireProtocolVersion());
    
                    if (hasWrongProtocolVersion)
                        rep_.setLastReceivedHadIncorrectProtocolVersion(true);
    
                    if (rep_.getProtocolVersion() != null
                            && !rep_.lastReceivedHadIncorrectProtocolVersion())
                        
                        msg.setAppProtocolVersion(rep_.getProtocolVersion());
    
                    updateStateWithReceivedMessageInfo(msg);
                    // A Logon only publishes the state here; its numbering, persisting and
                    // preprocessing happen in the finally.
                    if (msgType.equals(ELT.msgLogon)) {
                      statePublisher_.publish();
                    }
                    if (!msgType.equals(ELT.msgLogon)) {
                        setConnectionMessageId(msg, false);
                        updateStateWithReceivedMessageInfo(msg);
    
                        if (getConnectionName() != null)
                            msg.setFieldValue(16576,getConnectionName().getName());

                        // Out-of-sequence messages get field 16585 set to true, which keeps them
                        // out of the session-info timing in persistReceivedMessage.
                        if (rep_.isMessageOutOfSequence(msg))
                            msg.setFieldValue(16585, true);
                        msg.setFieldValue(16601,this.state_.getState());
                        // A storage failure with disconnectOnDBError_ enters DB_ERROR and leaves
                        // the stop, with explicit logout, to the finally; the message is still
                        // processed.
                        try {
                            persistReceivedMessage(msg, fixParser_,
                                    connectionStats);
                        } catch (PersistentStorageException e) {
                            ELTSystem.getLogFacility().error().write(this, 2,
                                    new Object[]{((Object) e).getClass().toString(), ": ",
                                            e.getMessage()});
                            if (disconnectOnDBError_) {
                                this.state_.enterState(ELTEngineDefs.CONNECTION_STATE_DB_ERROR);
                                lastException_ = e;
                                uninitInProgress = true;
                                mustLogPartialMessage = true;
                            }
                            deactivateEngineProxy();
                        }
                        // Admin messages pass their publish decision through
                        // preprocessReceivedAdminMessage, application messages through
                        // filterReceivedAppMessage.
                        if (messagePreprocessor_ != null) {
                            preprocessAfterReceiving(msg);
                            if (msg.isAdminType()) {
                                publishMessage = preprocessReceivedAdminMessage(
                                        (ELTAdminMessage) msg, publishMessage);
                            } else {
                                publishMessage = filterReceivedAppMessage(
                                        (ELTAppMessage) msg, publishMessage);
                            }
                        }
    
                        writeToFixLogger(msg, fixParser_);
                        // Observable admin messages other than Logon are published here and not
                        // again below: a Reject through the thread-local publisher, the rest
                        // through the event-service publisher.
                        if (enginePublisher_!=null && msg.isAdminType()
                                && ELTSystem.protocol()
                                        .isMessageForObservers(msgType)
                                && publishMessage && !msgType.equals(ELT.msgLogon)) {
                            if (msgType.equals(ELT.msgReject)) {
                              messagePublisher_.publish(msg, false);
                            } else {
                              getEventServiceMsgPublisher().publish(msg, false);
                            }
                            publishMessage = false;
                        }
                        ELTNonMetaDataFieldCollectionStats.process(msg);
                    }
    
                    // Handshake with waitForMessage: block until the waiter is ready, record the
                    // type, then wake the waiter if this is the awaited type, or release both
                    // events if not. rep_ receives a clone of state_ taken under this.
                    if (isWaitingForMessage()) {
                        outgoingMutexEvent.waitForSingleObject();
                        if (outgoingMutexEvent != this.outgoingMutexEvent) {
                            msgType = ELT.msgInvalid; // the event was replaced while waiting for it
                            return;
                        }

                        setLastMessageReceived(msgType);
                        synchronized (this) {
                            if (getLastMessageReceived().equals(awaitedMessage)) {
                                if (!msgType.equals(ELT.msgLogon)) {
                                    incomingMutexEvent.resetEvent();
                                    stopWaitingForMessage();
                                }
                                
                            } else {
                                outgoingMutexEvent.setEvent();
                                incomingMutexEvent.setEvent();
                            }
                            // state_ is the local variable, so the finally's hold and maintenance
                            // checks also see this clone.
                            state_ = (ELTConnectionState)this.state_.clone();
                        }
                        rep_.receive(msg, state_, statePublisher_);
                        synchronized (this) {
                            // For a Logon the waiter is woken only after rep_ has processed it and
                            // only while the link is still up.
                            if (msgType.equals(ELT.msgLogon) && isLinkActive()) {
                                incomingMutexEvent.resetEvent();
                                stopWaitingForMessage();
                            }

                        }
    
                        // Blocks until waitForMessage sets incomingMutexEvent at its end.
                        incomingMutexEvent.waitForSingleObject();
                    } else {
                        setLastMessageReceived(msgType);
                        rep_.receive(msg, this.state_, statePublisher_);
                    }
    
                    // Application messages are published here, with parse-to-publish and total
                    // receive time measured when parse timing exists.
                    if (enginePublisher_!=null
                            && ELTSystem.protocol().isMessageForObservers(msgType)
                            && publishMessage && !msgType.equals(ELT.msgLogon)) {

                        if (parsingTimeStamp > 0) {
                            long listPutTime = connectionStats
                                    .getFromParsingToPublishTimeRecord()
                                    .makeTimeStamp();
                            connectionStats
                                    .getFromParsingToPublishTimeRecord()
                                    .processMeasurement(
                                            listPutTime - parsingTimeStamp);
                            connectionStats
                                    .getInProcessReceivingTotalTimeRecord()
                                    .processMeasurement(
                                            listPutTime
                                                    - msg.getStartParsingTimestamp());
                        }
                        messagePublisher_.publish(msg, false);
                    }
    
                 }
            } else {
                return;
            }

        } catch (ELTIllegalFieldException e) {
            // Field errors and bad checksums go to handleWrongMessage, which answers with a Reject
            // or asks for a stop.
            uninitInProgress = handleWrongMessage(msg, e, fixParser_.getMessageString(), fixParser_,statePublisher_);
            return;
        } catch (ELTIllegalFieldDataException e) {
            uninitInProgress = handleWrongMessage(msg, e, fixParser_.getMessageString(), fixParser_,statePublisher_);
            return;
        } catch (ELTBadCRCException e) {
            uninitInProgress = handleWrongMessage(msg, e, fixParser_.getMessageString(), fixParser_,statePublisher_);
            return;
        } catch (SocketException e) {
            // Socket errors while stopping or after the link dropped only return; otherwise
            // BROKEN_PIPE is entered and a stop requested.
            if (!(this.state_.isStateActive(ELTEngineDefs.CONNECTION_STATE_STOPPING)) && isLinkActive()) {
                ELTSystem.getLogFacility().error().write(this, 0, e);
                this.state_.enterState(ELTEngineDefs.CONNECTION_STATE_BROKEN_PIPE);
                uninitInProgress = true;
                logPartiallyReceivedMessage(msg, fixParser_);
            }
            return;
        } catch (PersistentStorageException e) {
            ELTSystem.getLogFacility().error().write(this, 0, e);
            if (disconnectOnDBError_)
            {
                this.state_.enterState(ELTEngineDefs.CONNECTION_STATE_DB_ERROR);
                lastException_ = e;
                uninitInProgress = true;
                mustLogPartialMessage = true;
            }
            logPartiallyReceivedMessage(msg, fixParser_);
            return;
        } catch (BadInputStreamException e) {
            ELTSystem.getLogFacility().error().write(this, 0, e);
            this.state_.enterState(ELTEngineDefs.CONNECTION_STATE_BROKEN_PIPE);
            uninitInProgress = true;
            logPartiallyReceivedMessage(msg, fixParser_);
            return;
        } catch (InterruptedIOException x) {
            // A read interruption is logged without stopping the connection.
            ELTSystem.getLogFacility().error().write(this, 0, x);
            logPartiallyReceivedMessage(msg, fixParser_);
            return;
        } catch (IOException e) {
            ELTSystem.getLogFacility().error().write(this, 0, e);
            this.state_.enterState(ELTEngineDefs.CONNECTION_STATE_BROKEN_PIPE);
            uninitInProgress = true;
            logPartiallyReceivedMessage(msg, fixParser_);
            return;
        } catch (CryptException e) {
            ELTSystem.getLogFacility().error().write(this, 0, e);
            this.state_.enterState(ELTEngineDefs.CONNECTION_STATE_CRYPT_ERROR);
            uninitInProgress = true;
            logPartiallyReceivedMessage(msg, fixParser_);
            return;
        } catch (Exception e) {
            ELTSystem.getLogFacility().error().write(this, 0, e);
            logPartiallyReceivedMessage(msg, fixParser_);
            return;
        } finally {
             // The Logon tail runs only for a parsed Logon on a named connection that is neither
             // on hold nor in maintenance; storage and IO failures here deactivate the engine
             // proxy but do not stop the connection.
             if(msg!=null && msgType.equals(ELT.msgLogon)
                     && getConnectionName()!=null
                     && getConnectionName()!=ELTConnectionName.EMPTY_CONNECTION_NAME
                     && !state_.isOnHold()
                     && !state_.isMaintenance())
                 synchronized(connectionMsgIdLock_){
                    setConnectionMessageId(msg, false);
    
                    msg.setFieldValue(16576, getConnectionName().getName());
    
                    if(rep_.isMessageOutOfSequence(msg))
                        msg.setFieldValue(16585, true);
                    msg.setFieldValue(16601,this.state_.getState());
                    try{
                        persistReceivedMessage(msg, fixParser_,connectionStats);
                    }catch(PersistentStorageException e){
                        ELTSystem.getLogFacility().error().write(e);
                        deactivateEngineProxy();
                    }
                    catch(IOException e){
                        ELTSystem.getLogFacility().error().write(e);
                        deactivateEngineProxy();
                    }
                    if(messagePreprocessor_!=null){
                        preprocessAfterReceiving(msg);
                        preprocessReceivedAdminMessage((ELTAdminMessage) msg,false);
                    }
                    writeToFixLogger(msg,fixParser_);
                    if(publishMessage)
                      getEventServiceMsgPublisher().publish(msg,false);

                ELTNonMetaDataFieldCollectionStats.process(msg);
                 }

            // The stop runs after everything else; explicit logout is added only for storage
            // failures, the only cases that set mustLogPartialMessage.
            if (uninitInProgress) {
                if (mustLogPartialMessage)
                    this.state_.enterState(ELTEngineDefs.CONNECTION_STATE_EXPLICIT_LOGOUT);
                stopRunning(statePublisher_);
            }

            // Hold is applied last, after the message has been fully processed.
            if (mustPutOnHold) {
                putOnHoldImpl(describeSpeedLimit("received"), statePublisher_);
            }

        }
    }


    /**
     * Example: outgoing limit 100 with an interval of 1 unit u gives "Max allowed limit of 100
     * msgs/u has been sent."; an interval of 5 gives "Max allowed limit of 100 msgs( per 5 u) has
     * been sent.".
     */
    private final String describeSpeedLimit(String direction_) {
        StringBuilder sb = new StringBuilder(1000);
        sb.append("Max allowed limit of ").append("sent".equals(direction_) ? getConnectionConfig().getLimitOutgoingSpeed() : getConnectionConfig().getLimitIncomingSpeed()).append(" msgs");
        if (getConnectionConfig().getSpeedLimitTimeIntervalInUnits() == 1) {
            sb.append('/').append(getConnectionConfig().getSpeedLimitTimeIntervalUnit().abbreviation_);
        } else {
            sb.append("( per ").append(getConnectionConfig().getSpeedLimitTimeIntervalInUnits()).append(' ').append(getConnectionConfig().getSpeedLimitTimeIntervalUnit().abbreviation_).append(')');
        }
        
        sb.append(" has been ").append(direction_).append('.');
        return sb.toString();
    }


    protected final void setLastMessageSent(String msgType) {
        // Also restarts the send idle counter that TimerHandler advances.
        synchronized (helperLock_) {
            lastMessageSent = msgType;
            lastSendTime = 0;
        }
    }


    protected final synchronized void setLastMessageReceived(String msgType) {
        lastMessageReceived = msgType;
    }



    /**
     * The old events are set after being replaced, so a thread blocked on them is released and
     * readMessage sees the replacement. The new parser drops any buffered partial input but keeps
     * the factory, garbage handler and protocol version.
     */
    protected final void reinitializeReceiverThreadVariables() {
        // setting and replacing the event buster
        MutexEvent eventBuster = outgoingMutexEvent;
        outgoingMutexEvent = new MutexEvent(false, true);
        eventBuster.setEvent();

        eventBuster = incomingMutexEvent;
        incomingMutexEvent = new MutexEvent(false, true);
        eventBuster.setEvent();

        // release the existing fix parser container and recreate it
        ELTIndexedProtocolVersion version = fixParser_.getProtocolVersion();
        fixParser_ = new ELTIndexedFixParser(fixParser_.getFieldGroupFactory(),
                fixParser_.getGarbageHandler());
        fixParser_.setProtocolVersion(version);
    }


    protected final synchronized void setTimeSinceLastReceive(long millis) {
        idleMillis = millis;
    }


    protected final void setTimeSinceLastSend(long time) {
        synchronized (helperLock_) {
            lastSendTime = time;
        }
    }


    public final void setLastResetTime(Date time) {
        lastResetTime_ = time;
    }


    public final void setTradingDayStartTime(Date time) {
        tradingDayStartTime_ = time;
    }


    /**
     * Sets the start of the trading day based on a reference time and the
     * configured reset time(s). If there are multiple reset times, the start of
     * day will be calculated relative to the last reset time.
     *
     * @param now_ The reference time to calculate start-of-day
     */
    public final void calculateTradingDayStartForCurrentTime(Date now_) {
        long nowInMillis = now_.getTime();
        Calendar startCalendar = Calendar.getInstance();
        if (resetTimeList_ == null) {
            long tradingDayStart = ELTSystem.getTradingDayStartTime(nowInMillis);
            startCalendar.setTimeInMillis(tradingDayStart);
        } else {
            try {
                // Uses the last, latest sorted reset time: today's date at that time, or
                // yesterday's when now is earlier. Example: last reset 22:00 at 23:00 gives today
                // 22:00; at 10:00 gives yesterday 22:00.
                String resetTimeString = resetTimeList_[resetTimeList_.length
                        - 1];
                Date resetTimeDate = null;
                synchronized (ELTConnectionScheduler.DefaultTimeFormatter_) {
                    resetTimeDate = ELTConnectionScheduler.DefaultTimeFormatter_
                            .parse(resetTimeString);
                }
                startCalendar.setTime(now_);

                int year = startCalendar.get(Calendar.YEAR);
                int month = startCalendar.get(Calendar.MONTH);
                int day = startCalendar.get(Calendar.DAY_OF_MONTH);
                startCalendar.setTime(resetTimeDate);
                startCalendar.set(year, month, day);
                if (nowInMillis < startCalendar.getTimeInMillis()) {
                    startCalendar.add(Calendar.DATE, -1);
                }
            } catch (ParseException e) {
                // An unparseable reset time falls back to the system-wide trading day start.
                ELTSystem.getLogFacility().error().write(0, e
                        );
                long tradingDayStart = ELTSystem.getTradingDayStartTime(nowInMillis);
                startCalendar.setTimeInMillis(tradingDayStart);
            }
        }
        tradingDayStartTime_ = startCalendar.getTime();
        ELTSystem.getLogFacility().info().write("Set start of trading day to " + tradingDayStartTime_);
    }


    /**
     * Logs the message string the parser had processed when an exception
     * occurred.
     *
     * @param msg The message being processed.
     * @param parser_ The parser that read the message.
     */
    public void logPartiallyReceivedMessage(ELTMessage msg,
            ELTIndexedFixParser parser_) {
        try {
            // Logs only when a message with fields exists; a failure while logging is itself
            // logged and never thrown.
            if (msg != null && msg.getFields() != null) {
                ELTSystem.getLogFacility().error().write(
                        this,
                        0,
                        new Object[] {
                                "Message string processed at the time of exception: [",
                                parser_.getMessageString(), "]", });
            }
        } catch (Exception e) {
            ELTSystem.getLogFacility().error().write(this, 0,
                    "Error while logging partial message.");
            ELTSystem.getLogFacility().error().write(this, 0, e);
        }
    }


    public IELTDispatcherRep getRep() {
      return rep_;
    }


    protected final InputStream istream() {
        return inputStream;
    }


    protected final OutputStream ostream() {
        return outputStream;
    }


    protected final Sender sender() {
        return sender;
    }


    protected final Receiver receiver() {
        return receiver;
    }


    /**
     * Logs a malformed message and, if it carries a sequence number, answers it
     * with a Reject.
     *
     * @return true if the connection has to be stopped
     */
    protected final boolean handleWrongMessage(ELTMessage msg, Exception e, String messageString,
            ELTIndexedFixParser parser_, IELTConnectionStatePublisher statePublisher_) {
        ELTSystem.getLogFacility().error().write(this, 0,
                new Object[] { e, "\tLast read message data: ", messageString });
        logPartiallyReceivedMessage(msg, parser_);
        boolean mustStop;
        // A Reject is possible only when the bad message has field 34; it carries that number in
        // field 45 and the error text, with SOH codes replaced, in field 58. The expected incoming
        // number moves past the bad message when it was the one expected, for example 10 becomes
        // 11.
        if (msg != null && msg.getFieldValueIfSet(34) != null) {
            ELTMessage reject = ELTMessageFactory.createMessage(ELT.MSGTYPE_REJECT, getProtocolVersion());
            reject.setFieldValue(45, msg.msgSeqNum());
            reject.setFieldValue(58, ELTAsciiUtilityFunctions.replaceSOHCodeWithAbbreviation(e.getMessage()));
            try {
                rep_.send(reject, getEventServiceMsgPublisher(), statePublisher_);
                if (getIncomingSeqNumber() == msg.msgSeqNum()) {
                    setIncomingSeqNumber(getIncomingSeqNumber() + 1);
                }
                mustStop = false;
            } catch (Exception sendException) {
                ELTSystem.getLogFacility().error().write(this, 0,
                        new Object[] { "Cannot send reject to wrong message :", msg });
                mustStop = true;
            }
        } else {
            mustStop = true;
        }
        return mustStop;
    }


    public ELTIndexedFixParser getParser() {
      return fixParser_;
    }



  @Override
  protected void parsePropertiesImpl( XMLData xmlData, IELTConnectionStatePublisher publisher )
  {
    super.parsePropertiesImpl( xmlData, publisher );

    // The zone is read first because the reset times below are converted from it.
    timeZoneId_ = xmlData.getAttributeStringValue( "timezone", timeZoneId_ );
    // connectionResetTimes is split on ',' or ';', each time converted to GMT, then sorted.
    // Example: "17:00:00;08:00:00" in a zone at +01:00 with no daylight-saving difference gives
    // {"07:00:00", "16:00:00"}.
    String resetTimesString[] = xmlData.getAttributeArrayValue( "connectionResetTimes", ",;", true, null );
    if( resetTimesString != null )
    {
      resetTimeList_ = new String[ resetTimesString.length ];
      for( int i = 0; i < resetTimesString.length; ++i )
      {
        try
        {
          resetTimeList_[ i ] = convertTimeToGmt( resetTimesString[ i ], timeZoneId_ );
        } catch( ParseException pex )
        {
          ELTSystem.getLogFacility().error().write( 0, pex );
        }
      }
      Arrays.sort( resetTimeList_ );
    }
    else
    {
      resetTimeList_ = null;
    }

    // Threshold defaults to 0 and is also applied to a queue that already exists.
    pendingQueueThreshold_ = xmlData.getAttributeIntValue( "pendingQueueThreshold", 0 );
    // The receiver suspends after start by default exactly when release-on-connect is configured.
    suspendReceiverThread_ = xmlData.getAttributeBooleanValue( "suspendReceiverUntilPendingMessagesAreReleased", getConnectionConfig( ).getReleasePendingAppMessagesOnConnect() );
    if( sendingQueue != null )
    {
      sendingQueue.setThreshold( pendingQueueThreshold_ );
    }
    if( ! getUseSendingQueue() )
    {
      fixParser_.setFieldGroupFactory( ELTFieldGroupContentIndexed.createCachingFactory() );
    }
    activityWatcherActive = xmlData.getAttributeBooleanValue( "watchActivity", ELTEngineDefs.DFLT_WATCH_ACTIVITY );
    if( activityWatcherActive )
    {
      activityWatcher = new ActivityWatcher();
    }

    // Needs socketWriteDurationLimitMillis; the watcher's constructor rejects a limit of 0 or
    // less.
    enableSocketWriteDurationWatcher = xmlData.getAttributeBooleanValue("enableSocketWriteDurationWatcher", false);
    if (enableSocketWriteDurationWatcher)
    {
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
    // Marks rep_'s invalid flag false only when isValid and rep_.validateReceivedMessage both
    // pass; the latter sees the raw bytes after any leading garbage. A version mismatch is
    // appended to field 16584 after "; ", for example "X" becomes "X; Incorrect protocol version.
    // The correct version is: V".
    final ELTValidationMode validationMode = getValidateIncommingMessages();
    if( validationMode != ELTValidationMode.OFF )
    {
      final long validationStartTime = stats != null && !msg.isAdminType() ? stats.getValidationTimeRecord().makeTimeStamp() : 0L;
      if (msg.isValid(validationMode)) {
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
    // The raw received bytes after the garbage are stored unless the before-DB hook changed the
    // message or encryption is on; then the message is formatted again.
    boolean preprocessedReceived = preprocessReceivedBeforeDB(msg);
    if( ! isLogFacilitySubstitute_ )
    {
      byte[] headerBytes;
      int headerStart;
      int headerLength;
      byte[] bodyBytes;
      int bodyStart;
      int bodyLength;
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
        headerLength = fixParser.getReadData().getLength() - headerStart;
        bodyBytes = null;
        bodyStart = 0;
        bodyLength = 0;
      }
      final long persistingStartTime = stats != null && !msg.isAdminType() ? stats.getInTableWriteTimeRecord().makeTimeStamp() : 0L;
      getMessageLogFacility().writeMessage( getConnectionConfig(), msg, 0, false, headerBytes, headerStart, headerLength, bodyBytes, bodyStart, bodyLength );

      // Write time counts as an IN-table write when the log facility logs the message, else as a
      // session-info update unless field 16585 is true.
      if( persistingStartTime > 0L )
      {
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
    // Written only when the FIX log facility is enabled and started; the parser variant logs the
    // raw read bytes after the garbage as the header with no body.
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
    // A send controller, when present, decides alone and the mute check is skipped; the reason
    // comes from field 16584 or a default text.
    if( sendMessageController_ != null )
    {
      if( ! sendMessageController_.accept( msg ) )
      {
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
   * Each filter sets this thread's flag around the hook, so a send or post from inside the hook on
   * the same thread is refused, and finally clears it even when the hook throws. Without a
   * preprocessor doIt comes back unchanged.
   */
  private boolean filterSentAppMessage( ELTAppMessage msg, boolean doIt )
  {
    if( messagePreprocessor_ != null )
    {
      try
      {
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
      // The flag is chosen by direction, so a posted-as-received hook blocks only inbound posts on
      // this thread.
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
   * Called only when isPreprocessBeforeSendingImplemented returned true, which requires a
   * preprocessor; the admin or application sent flag is set by message kind.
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
   * Returns false without a preprocessor, so persistReceivedMessage stores the raw received bytes.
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


  /**
   * Wakes the sender so queued messages flow, enters STARTED unless disconnected or logging out,
   * and always releases the permit; the receiver resumes only after direct subscribers are
   * updated.
   */
  private void completeStartAndResume( IELTConnectionStatePublisher publisher )
  {
    synchronized( this )
    {
      if( sender != null )
      {
        sender.wakeup();
      }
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
    publisher.runAfterDirectSubscribersUpdate( this::resumeReceiverThread );
  }


  /**
   * Same as completeStartAndResume without waking the sender and locking state_ instead of this;
   * the caller schedules the receiver's resume.
   */
  private void completeStart( IELTConnectionStatePublisher publisher )
  {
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
    // With release-on-connect or a release controller, start completes after the delayed release
    // (attribute "releasePendingMessagesDelay", default 3000 ms); otherwise it completes at once.
    if( getConnectionConfig().getReleasePendingAppMessagesOnConnect() || getReleasePendingOnConnectController() != null )
    {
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
    // Read once into a local because setConnectionName can replace the reference.
    final AtomicReference<ELTConnectionStats> ref = connectionStatsRef;
    return ref == null ? null : ref.get();
  }


  private ELTConnectionStats getStatsForMessage( ELTMessage msg )
  {
    final AtomicReference<ELTConnectionStats> ref = connectionStatsRef;
    return ref != null && msg.getSendMessageEntryTimestamp() > 0L && !msg.isAdminType() ? ref.get() : null;
  }


  /**
   * Daemon thread that drains sendingQueue through rep_.send. wakeupPending avoids lost wakeups:
   * wakeup sets it under the monitor, and the loop waits only if no wakeup arrived since it last
   * cleared the flag.
   */
  protected class Sender extends Thread
  {
    IDiagnosable diagnosable_;
    private volatile boolean stopped = false;
    private volatile boolean paused = false;
    private boolean wakeupPending = true;

    Sender( String ownerName )
    {
      super( ELTThreadGroup.getInstance(), ownerName + " - sender" );
      setDaemon( true );
      setPriority( Thread.NORM_PRIORITY );
      // A queue size of -1 means no queue; that is reported only when onlyIfProblem is false, and
      // an empty queue stays silent in problem mode.
      diagnosable_ = new IDiagnosable()
      {
        public String getName()
        {
          return ELTDispatcher.this.getName() + " FIX sending queue";
        }

        public String getDiagnosticMessage( boolean onlyIfProblem )
        {
          final ThresholdQueue localQueue = sendingQueue;
          final int queueSize = ! getUseSendingQueue() || localQueue == null ? -1 : localQueue.size();
          return queueSize < 0 ? ( onlyIfProblem ? null : "Sending queue is not created yet." ) :
              onlyIfProblem && queueSize == 0 ? null : ( "Queued messages number: " + queueSize );
        }

      };
      GlobalSystem.getDiagnosticsCenter().registerDiagnosable( diagnosable_ );
    }

    @Override
    public void run()
    {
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
          synchronized( this )
          {
            wakeupPending = false;
          }
          // The queue is read afresh on each pass; stopThreads setting it to null ends the thread.
          final ThresholdQueue localQueue = ELTDispatcher.this.sendingQueue;

          if( localQueue == null )
          {
            return;
          }

          if( localQueue.isEmpty() || paused )
          {
            synchronized( this )
            {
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
            // Stop is checked after each wait, since stopRunning wakes the thread for exactly
            // this.
            if( stopped )
            {
              return;
            }
            if( localQueue.isEmpty() || paused )
            {
              continue;// just in case.
            }
          }
          // get FIX message from the queue:
          ELTMessage msg = ( ELTMessage ) localQueue.pop();

          // Time spent in the queue is measured only for messages stamped when added.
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
              // Direct subscribers are updated after each message, even when sending fails.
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
        ELTDispatcher.this.stopRunning( statePublisher );
      } finally
      {
        // The diagnosable is unregistered whenever the thread ends.
        GlobalSystem.getDiagnosticsCenter().unregisterDiagnosable( diagnosable_ );
      }
    }

    synchronized void wakeup()
    {
      notify();
      // Set under the monitor, so a wakeup arriving before the sender waits is not lost.
      wakeupPending = true;
    }

    void stopRunning()
    {
      stopped = true;
      wakeup();
    }

    void pauseRunning()
    {
      paused = true;
    }

    void resumeRunning()
    {
      paused = false;
      wakeup();
    }
  }



    private MutexEvent mutexEvent = new MutexEvent(false, true);


	/**
	 * Processes data received from connected socket.
	 */
	protected class Receiver extends Thread {

		/**
		 * Set when the thread is asked to stop.
		 */
		private volatile boolean stopRequested = false;

		/**
		 * Latch.
		 */
		private final MutableBoolean suspendFlag;

		/**
		 * When true, the receiver waits on suspendFlag after processing one message until
		 * resumeThread clears it; the flag then flips, so the thread suspends only once.
		 */
		private boolean suspendOnStart;

		/**
		 * Creates thread object
		 */
		Receiver(String name, boolean suspend) {
			super(ELTThreadGroup.getInstance(), name + " - receiver");
			setDaemon(true);
			setPriority(Thread.NORM_PRIORITY);
			this.suspendOnStart = suspend;
			// Starts true, so the receiver really waits unless resumeThread ran earlier.
			this.suspendFlag = new MutableBoolean(true);
		}

		@Override
		public void run() {
			MessagePublisher localMessagePublisher = getLocalMessagePublisher();
			ConnectionStatePublisher localConnectionStatePublisher = getLocalConnectionStatePublisher();
			try {
				// The SSL handshake completes on this thread before any reading, watched by a
				// timeout check.
				completeSslHandshake();

				checking:
				while (isLinkActive() && ! stopRequested) {
					try {
						readMessage(localMessagePublisher, localConnectionStatePublisher);
					} finally {
						// DO NOT SKIP PUBLISHING
						localMessagePublisher.updateDirectSubscribers();
						localConnectionStatePublisher.updateDirectSubscribers();
					}

					if (!suspendOnStart)
						continue;

					try {
						waitWhileSuspended();
					} catch (InterruptedException ex) {
						// The interrupt is restored and the loop left.
						Thread.currentThread().interrupt();
						break checking;
	 			    }
					suspendOnStart = !suspendOnStart;
				}
			} finally {
				ELTSystem.getLogFacility().debug().write(
						ELTDispatcher.this, " exiting receiver thread");
			}
		}

		public void setSuspendThread( boolean suspendOnStart ) {
			this.suspendOnStart = suspendOnStart;
		}

		public void resumeThread() {
			synchronized (suspendFlag) {
				suspendFlag.setValue(false);
				suspendFlag.notifyAll();
			}
		}

		private void waitWhileSuspended() throws InterruptedException {
			synchronized (suspendFlag) {
				while (suspendFlag.getValue()) {
					suspendFlag.wait();
				}
			}
		}

		/**
		 * Signals thread to stop running on it's own.
		 */
		void stopRunning() {
			stopRequested = true;
			// resumeThread also ends a suspended wait, so the thread can see the stop flag.
			resumeThread();
		}
	}



	
	
	
	
	
	/**
	 * Converts three CST times of day to GMT and prints both lists to standard output.
	 */
	private static void printTimeZoneSamples() throws ParseException {
		String timeZone = "CST";
		String[] buf = {"00:00:00", "22:00:00", "02:00:00"};
		String[] test = new String[buf.length];
		for (int i=0; i < buf.length; i++) {
			test[i] = convertTimeToGmt(buf[i], timeZone);
		}
		System.out.println(timeZone+": "+ArrayUtilityFunctions.asList(buf));
		System.out.println("GMT: "+ArrayUtilityFunctions.asList(test));
	}


	
	/**
	 * Closes the socket when a single write lasts longer than durationLimit ms; writeMessage
	 * brackets each write with socketWriteStarted and socketWriteFinished, and a task on the
	 * global timer checks.
	 */
	protected class SocketWriteDurationWatcher {

		private final long durationLimit;
		private final boolean dumpStacksOnExceed;
		
		private TimerTask checkTask = null;
		private volatile long writeStartTime = 0;
		
		public SocketWriteDurationWatcher(
				long durationLimit, 
				boolean dumpStacksOnExceed)
		{
			if (durationLimit <=0) {
				throw new IllegalArgumentException("Illegal duration limit: "+durationLimit);
			}
			this.durationLimit = durationLimit;
			this.dumpStacksOnExceed = dumpStacksOnExceed; 
		}

		/**
		 * The first check comes after durationLimit, then one every durationLimit/2: a limit of
		 * 10000 checks at 10 s, then every 5 s. A second initialize does nothing.
		 */
		public synchronized void initialize() {
			
			if (checkTask == null) {
				writeStartTime = 0;
				checkTask = createCheckTask();
				// start checking twice as often as timeout
				GlobalSystem.getTimer().schedule(
					checkTask, durationLimit, durationLimit/2);
				ELTSystem.getLogFacility().debug().write(1,
						"'"+getConnectionName()
						+ "' socket write duration watcher has been scheduled"
						+ " to close socket if the duration exceeds limit "
						+ durationLimit +" ms.");
			}
		}

		public synchronized void uninitialize() {

			if (checkTask != null) {
				checkTask.cancel();
				checkTask = null;
				ELTSystem.getLogFacility().debug().write(1, 
						"'"+getConnectionName()
						+ "' socket write duration watcher has been stopped.");
			}
		}

		public void socketWriteStarted() {
			writeStartTime = System.currentTimeMillis();
		}

		public void socketWriteFinished() {
			writeStartTime = 0;
		}

		/**
		 * A write older than half the limit but within it moves the next check to just after the
		 * limit. Example: limit 10000 and a write 6000 ms old reschedules the check to 4001 ms
		 * from now.
		 */
		private synchronized void checkDuration() {

			if (checkTask == null) {
				// we're stopped
				return;
			}
			if (rep_ != null) {
				long wt = writeStartTime;
				if (wt > 0) {
					long wdt = System.currentTimeMillis() - wt;
					if (wdt > durationLimit) {
						// forcibly close the connection in a separate thread
						ELTSystem.getLogFacility().warning().write(0, 
								"Connection '"+getConnectionName()
									+ "' exceeded socket write duration limit "
									+durationLimit +" ms.");
						// The watcher stops itself before closing, so it fires once until
						// initialized again.
						uninitialize();
						closeSocketForcibly();
					} else if (wdt > durationLimit/2) {
						checkTask.cancel();
						checkTask = createCheckTask();
						long newDelay = durationLimit - wdt + 1;
						GlobalSystem.getTimer().schedule(
							checkTask, newDelay, durationLimit/2);
					}
				}
			}
		}

		private TimerTask createCheckTask() {
			return new TimerTask() {
				@Override
				protected void onTimerEvent() {
					checkDuration();
				}
			};
		}

		/**
		 * A separate daemon thread keeps stack dumps and the close off the timer thread; it closes
		 * whatever socket the field holds at that moment.
		 */
		private void closeSocketForcibly() {
			Thread t = ELTThreadGroup.createThreadAsDaemon(
				new Runnable() 
				{
					@Override
					public void run() 
					{
						if (dumpStacksOnExceed) {
							UtilityFunctions.dumpAllStacks();
						}
						try {
							Socket s = socket;
							if (s != null) {
								s.close();
								ELTSystem.getLogFacility().warning().write(0,
										"Socket for connection '"+getConnectionName()
										+ "' was closed forcedly"
										+ " after write duration exceeded limit "
										+ durationLimit +" ms.");
							}
						} catch (Throwable t) {
							// shouldn't happen
						}
					}
				},
			
				getConnectionName()+" disconnecting thread");
			t.start();
		}

	}


	
	
	/**
	 * Warns when nothing was sent or received for twice the heartbeat interval, then dumps stacks
	 * three times and, with forceDisconnectionIfInactive, closes the socket.
	 */
	protected class ActivityWatcher {
		
		private long lastActivityTime = 0;
		private long inactivityLimit = 0;
		private TimerTask checkTask = null;  

		public synchronized void initialize() {
			
			if (checkTask == null) {
				// Example: a heartbeat interval of 30000 gives a limit of 60000, which is also the
				// check period.
				inactivityLimit = 2 * rep_.getHeartbeatInterval();
				checkTask = new TimerTask() {
					@Override
					protected void onTimerEvent() {
						check();
					}
				};
				GlobalSystem.getTimer().schedule(
					checkTask, inactivityLimit, inactivityLimit);
				ELTSystem.getLogFacility().debug().write(2,
						"'"+getConnectionName()
						+ "' activity watcher has been scheduled to"
						+ " check activity every "+inactivityLimit +" ms.");
			}
		}
		
		public synchronized void uninitialize() {

			if (checkTask != null) {
				try {
					checkTask.cancel();
				}
				catch (Exception ex)
				{
				ELTSystem.getLogFacility().warning().write(2, ex);
				}

				ELTSystem.getLogFacility().debug().write(2, 
						"'"+getConnectionName()+"' activity watcher has been stopped.");
				checkTask = null;
			}
		}

		synchronized void activityOccurred() {
			lastActivityTime = System.currentTimeMillis();
		}

		synchronized void check() {

			if (checkTask == null) {
				// we're stopped
				return;
			}
			if (rep_ != null) {
				if (System.currentTimeMillis() - lastActivityTime > inactivityLimit) {
					ELTSystem.getLogFacility().warning().write(0, 
							"Connection '"+getConnectionName()
								+ "' did neither send nor received a single messages for "
								+inactivityLimit +" ms.");
					// Stops itself, so the warning fires once per initialize.
					uninitialize();
					UtilityFunctions.dumpAllStacks();
					// Further dumps follow after 2 and 4 seconds; only the second may force a
					// disconnection.
					GlobalSystem.getTimer().schedule(createDumper(false), 2000); 
					GlobalSystem.getTimer().schedule(createDumper(forceDisconnectionIfInactive), 4000); 
				} else {
					ELTSystem.getLogFacility().debug().write(2, 
							"'"+getConnectionName()
							+ "' activity watcher: connection is operating properly.");
				}
			}
		}

		TimerTask createDumper(final boolean checkForDisconnection) {
			return new TimerTask() {
				@Override
				protected final void onTimerEvent() {
					UtilityFunctions.dumpAllStacks();
					if (checkForDisconnection) {
						Thread t = ELTThreadGroup.createThreadAsDaemon(
							new Runnable() 
							{
								@Override
								public void run() 
								{
									// The receiver is captured before closing; stopRunning is
									// called only when the same receiver is still installed after
									// the 2-second pause.
									Receiver rt = receiver();
									try {
										ELTDispatcher.this.socket.close();
										ELTSystem.getLogFacility().warning().write(0,
												"Socket for connection '"+getConnectionName()
												+ "' was closed forcedly"
												+ " after "+inactivityLimit
												+ " ms. of inactivity");
										// give the receiver thread time to recover by itself
										Thread.sleep(2000);
									} catch (Throwable t) {
										// shouldn't happen
									}
									if (rt != null && rt == receiver()) {
										// the receiver thread is still the same, so stop the connection

										try( 
											ConnectionStatePublisher localConnectionStatePublisher = 
												getLocalConnectionStatePublisher() )
										{
											stopRunning(localConnectionStatePublisher);
										}

										ELTSystem.getLogFacility().warning().write(0,
												"Connection '"+getConnectionName()
												+ "' was disconnected forcedly"
												+ " after "+inactivityLimit
												+ " ms. of inactivity");
									}
								}
							},
										
							ELTDispatcher.this.getName()+" disconnecting thread");
						t.start();
					}
				}
			};
		}
	}



	/**
	 * Per-thread publisher: publish reaches event-service subscribers at once and keeps the latest
	 * inbound message for direct subscribers. updateDirectSubscribers delivers it under
	 * directMessagePublisherLock with the sequence number reserved at publish time; close delivers
	 * too.
	 */
	private class MessagePublisher implements IELTMessagePublisher, AutoCloseable {

		private ELTMessage pendingMessage = null;
		private int sequenceNumber;

		@Override
		public final void close() {
			updateDirectSubscribers();
		}

		public final void updateDirectSubscribers() {
			if(pendingMessage == null)
				return;

			ELTMessage message = pendingMessage;
			pendingMessage = null;

			try {
				directMessagePublisherLock.acquire(sequenceNumber);
				try {
					notifyEngineProxy(message);
				} finally {
					directMessagePublisherLock.release();
				}
			} catch (InterruptedException e) {
				// The interrupt is restored; the pending message was already taken and is not
				// delivered.
				Thread.currentThread().interrupt();
			}
		}

		private ELTMessage convertForPublish(final ELTMessage message) {
			if( formatConverter_ == null || message.isAdminType())
				return message;

			final ELTMessage result = convertMessageIfNecessary(message, publishFormat_);
			return result == null ? message : result;
		}

		@Override
		public final void publish(ELTMessage m, boolean msgExpected) {

			ELTMessage prepared = updateSubscribers(m, msgExpected);

			if (m != null && ELTUtilityFunctions.isMessageFromCounterParty(m)) {

				// A second inbound publish before delivery first delivers the earlier message;
				// with extra checking on, that case is logged as publishing inside locks.
				int snum = directMessagePublisherLock.getNextSequenceNumber();

				if(pendingMessage != null) {
					if (RunningProfile.isExtraCheckingOn()) {
						ELTSystem.getLogFacility().error()
							.write(ELTDispatcher.this, 2,
									"@[publish] A message is published to direct subscribers inside locks!",
									new Exception("stack trace"));
					}
					updateDirectSubscribers();
				}
				sequenceNumber = snum;
				// Reuses the converted copy when updateSubscribers returned a different object;
				// otherwise converts here, keeping the original when conversion yields null.
				pendingMessage = prepared == null || prepared == m ? convertForPublish(m) : prepared;
			}
		}

		private void notifyEngineProxy(final ELTMessage message) {
			if( connectionName_ != ELTConnectionName.EMPTY_CONNECTION_NAME ) {
				final ELTEngineProxy engineProxy = ELTEngineProxy.getInstance();
				if(engineProxy != null)
					engineProxy.updateDirectSubscribers(message, getConnectionStats());
			}
		}
	}


	
	@SuppressWarnings("boxing")
	@Override
	public final void putOnHold( String reason ) {

		// The thread-local state publisher is closed when the hold is in place.
		try(ConnectionStatePublisher localConnectionStatePublisher = 
					getLocalConnectionStatePublisher() ) 
		{
			putOnHoldImpl(reason, localConnectionStatePublisher);
		}
	}

	/**
	 * Puts the connection on hold and stops an active session.
	 */
	public void putOnHoldImpl( String reason, IELTConnectionStatePublisher 
			connectionStatePublisher) 
	{
		// The reason is kept only when non-empty. ON_HOLD is entered and published only once, and
		// an active session is logged out with the hold reason; the log line ends with "." when
		// reason is null.
		if(null != reason && reason.length() > 0)
			holdReason_ = reason;
		
		synchronized (this) {
			synchronized (state_) {
				if (!isOnHold()) {
					state_.enterState(ELTEngineDefs.CONNECTION_STATE_ON_HOLD);
					connectionStatePublisher.publish();
				}
			}
		}
		
		if ( isSessionActive()) {
			// disconnect the active session
			stopRunningImpl(holdReason_, connectionStatePublisher);
		}
		
		ELTSystem.getLogFacility().info().write(0,
				"Connection '"+getConnectionName()+"' was put on hold" 
				+ (reason == null ? "." : ": "+reason));
	}

	
	/**
	 * 
	 * @return the reason for which this connection has been put on hold
	 */
	@Override
	public synchronized String getHoldReason() {
		return holdReason_;
	}


	@SuppressWarnings("boxing")
	@Override
	public final void removeFromHold() {

		try (ConnectionStatePublisher localConnectionStatePublisher = 
					getLocalConnectionStatePublisher() )
		{
			removeFromHoldImpl(localConnectionStatePublisher);
		}
	}
 
	public synchronized void removeFromHoldImpl(IELTConnectionStatePublisher localConnectionStatePublisher) {
		synchronized (state_) {

			// Refused, with nothing changed, while in standby or maintenance.
			if (getStandbyMode() || isMaintenanceMode()) {
				ELTSystem.getLogFacility().error().write(0, 
					"Connection '"+getConnectionName()
					+"' cannot be removed from hold until it is in "
					+(getStandbyMode()? "standby" : "maintenance")
					+" mode.");
				return;
			}
			if (isOnHold()) {
				state_.leaveState(ELTEngineDefs.CONNECTION_STATE_ON_HOLD);
				localConnectionStatePublisher.publish();
			}
		}
		ELTSystem.getLogFacility().info().write(0,
			"Connection '"+getConnectionName()+"' was removed from hold");
	}


	@Override
	public synchronized boolean isOnHold() {
		synchronized (state_) {
			return state_.isOnHold();
		}
	}
 
	
	@Override
	public synchronized void uninitialize() {
		
		super.uninitialize();
		// The event-service publisher and connection handler are uninitialized after the base
		// class.
		if(getEventServicePublisher() != null)
			getEventServicePublisher().uninitialize();
		if(getConnectionHandler() != null)
			getConnectionHandler().uninitialize();
	}

	
	public void stopTimer() {
		// A cancelled java.util.Timer cannot schedule again, so later calls that schedule on it
		// throw IllegalStateException.
		this.timer.cancel();
	}


	private void addThreadDebugInfo(ELTMessage message) {
		// Example: thread id 26 is recorded as "0x1a"; the hash is the message's identity hash in
		// the same form.
		if (this.addDebugInfoToMessages_) {
			Thread t = Thread.currentThread();
			message.addDebugInfo(threadNameKey, t.getName());
			message.addDebugInfo(threadIdKey  , "0x"+Long.toHexString(t.getId()));
			message.addDebugInfo(hashCodeKey  , "0x"+Integer.toHexString(System.identityHashCode(message)));
		}
	}


	@SuppressWarnings("boxing")
	@Override
	public final void mute( String reason ) {

		try( ConnectionStatePublisher localConnectionStatePublisher = 
				getLocalConnectionStatePublisher() ) 
		{
			muteImpl(reason, localConnectionStatePublisher);
		}
	}

	/**
	 * Mutes the connection.
	 */
	protected void muteImpl( String reason, IELTConnectionStatePublisher 
			connectionStatePublisher)
	{
		// Muting does not end the session; without a send controller, verifySendAllowed refuses
		// sends and outbound posts while muted.
		if(null != reason && reason.length() > 0)
			muteReason_ = reason;

		synchronized (this) {
			synchronized (state_) {
				if (!isMuted()) {
					state_.enterState(ELTEngineDefs.CONNECTION_STATE_MUTED);
					connectionStatePublisher.publish();
				}
			}
		}
		ELTSystem.getLogFacility().info().write(0,
			"Connection '"+getConnectionName()+"' was muted"
			+ (reason == null ? "." : ": "+reason));
	}


	/**
	 * 
	 * @return the reason for which this connection has been muted
	 */
	@Override
	public synchronized String getMuteReason() {
		return muteReason_;
	}


	@SuppressWarnings("boxing")
	@Override
	public final void unmute() {

		try( ConnectionStatePublisher localConnectionStatePublisher = 
				getLocalConnectionStatePublisher() ) 
		{
			unmuteImpl(localConnectionStatePublisher);
		}
	}
 
	protected synchronized void unmuteImpl(IELTConnectionStatePublisher localConnectionStatePublisher) {
		synchronized (state_) {

			// Refused, with nothing changed, while in standby or maintenance.
			if (getStandbyMode() || isMaintenanceMode()) {
				ELTSystem.getLogFacility().error().write(0, 
						"Connection '"+getConnectionName()
						+"' cannot be unmuted until it is in "
						+(getStandbyMode() ? "standby" : "maintenance")
						+" mode.");
				return;
			}
			if (isMuted()) {
				state_.leaveState(ELTEngineDefs.CONNECTION_STATE_MUTED);
				localConnectionStatePublisher.publish();
			}
		}
		ELTSystem.getLogFacility().info().write(0,
			"Connection '"+getConnectionName()+"' was unmuted");
	}


	@Override
	public synchronized boolean isMuted() {
		synchronized (state_) {
			return state_.isMuted();
		}
	}
 
	
	/**
	 * After 30 s the handshake check closes the socket if the cipher suite still shows the
	 * placeholder; the placeholder text equals UNDEFINED_CIPHER_SUITE, which setSocket stores.
	 */
	private final static long sslHandshakeTimeoutMillis = 30000; // 30 secs.
	private final static String sslHandshakeInProgressCipherSuite = "<handshake in progress>";

	
	private void completeSslHandshake() {
		Socket s = getSocket();
		ELTConnectionState cs = state_;
		
		if (s instanceof SSLSocket) {
			// The check is armed before getSession blocks, so a handshake that never ends still
			// closes the socket after the timeout.
			TimerTask task = scheduleHandshakeTimeoutCheck();

			// GETTING THE SESSION FORCES HANDSHAKE TO COMPLETE!!
			SSLSession session = ((SSLSocket) s).getSession();
			
			// Replacing the placeholder disarms the check even if it runs late.
			cs.setCipherSuite(session.getCipherSuite());
			
			// java.util.TimerTask.cancel returns true only when the task had not run yet, so
			// success is logged only for a handshake that beat the timeout.
			if (task != null && task.cancel()) {
				ELTSystem.getLogFacility().debug().write(this, "SSL handshake has completed successfully.");
			}
		}
	}


	
	private TimerTask scheduleHandshakeTimeoutCheck() {
		Socket s = getSocket();
		// Without a socket no check is scheduled and null is returned.
		if (s == null)
			return null;
		// State and socket are captured at scheduling, so the check acts on this socket even if
		// the field changes later.
		final ELTConnectionState cs = state_;
		final Socket socket = s;
		final long timeout = sslHandshakeTimeoutMillis;
		final String socketInfo = 
				"[local address:"+formatAddress(s.getLocalAddress()) +':'+s.getLocalPort()
				+", remote address:"+formatAddress(s.getInetAddress()) +':'+s.getPort()
				+"]";
		TimerTask o = new TimerTask() {
			@Override
			protected void onTimerEvent() {
				if (sslHandshakeInProgressCipherSuite.equals(cs.getCipherSuite()) ) {
					ELTSystem.getLogFacility().error().write(this, 
						"SSL handshake didn't complete in ", timeout, "ms. Closing socket ", socketInfo);
					try {
						socket.close();
					} catch (IOException ex) {
						// ignore
					}
				}
			}};
		timer.schedule(o, timeout);
		ELTSystem.getLogFacility().debug().write(this, 
			"SSL handshake completion checker is set to check socket ", socketInfo,
			"in ", timeout, "ms.");
		return o;
	}
}
