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

/**
 * This abstract class represents a class which receives ELT messages through some transport
 * protocol and (depending on the message type) processes them in an appropriate manner.
 */
public abstract class ELTDispatcher extends ELTDispatcherBase
{

    /**
     * Task executed by the timer every second; advances the time counters and
     * lets the dispatcher representation do its periodic work.
     */
    protected class TimerHandler extends TimerTask
    {
        protected final void onTimerEvent()
        {
            // Both counters are changed under the dispatcher monitor, the same one that guards the
            // synchronized methods of this class.
            synchronized ( ELTDispatcher.this)
            {
                // The timer only adds to these counters; anything that measures time since the
                // last send or since activity must reset them to zero itself.
                lastSendTime = lastSendTime + 1000L;
                idleMillis = idleMillis + 1000L;
            }
            // The publisher is closed at the end of the block, so whatever the representation
            // queues during the tick is published once here.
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
         * The field is neither volatile nor synchronized, so a reader on another thread may not
         * see the latest value; the flag is meant to be read by the thread that set it.
         */
        private Thread owner = null;

        public final boolean get()
        {
            // The owner check makes the flag true only on the thread that set it; any other thread
            // sees false even while it is set.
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
        // The property defaults to true, so messages are written unless the property is set to
        // something other than "true", case ignored.
        debugEnabled = Boolean.parseBoolean( System.getProperty(writeAppMessagesKey,
                                                                Boolean.TRUE.toString()));

        if (!debugEnabled)
        {
            // This is logged whether or not logging is enabled, framed by two lines of 80 '!'
            // characters, so the changed behaviour is noticed.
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

    private String lastMessageReceived = ELT.msgInvalid;

    private String lastMessageSent = ELT.msgInvalid;

    private String awaitedMessage = ELT.msgInvalid;

    private MutexEvent outgoingMutexEvent = new MutexEvent( false, true);

    private MutexEvent incomingMutexEvent = new MutexEvent( false, true);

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

    private String badSequenceNumberInfo;

    protected String[] resetTimeList_;

    protected String timeZoneId_ = "GMT";

    /**
     * Time of the last connection reset.
     */
    protected Date lastResetTime_;

    protected Date tradingDayStartTime_;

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

    protected boolean addDebugInfoToMessages_ = false;

    /**
     * The flag indicating whether the activity watcher is used while the threads run.
     */
    private boolean activityWatcherActive = false;
    private ActivityWatcher activityWatcher = null;

    /**
     * The flag indicating whether the socket write duration watcher is used while the threads run.
     */
    private boolean enableSocketWriteDurationWatcher = false;

    private SocketWriteDurationWatcher socketWriteDurationWatcher = null;

    private boolean forceDisconnectionIfInactive = ELTEngineDefs.DFLT_FORCE_DISCONNECTION_IF_INACTIVE;

    private final Permit connectingPermit = new Permit();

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
        // The timer thread is a daemon, so a pending timer does not keep the JVM alive.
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
        // A name already held by another dispatcher in the peer is refused without changing any
        // state.
        if ( null != peer_.getDispatcher( connectionName))
        {
            return false;
        }
        // The name is set before adding to the peer and parsing properties, because both read the
        // connection name and its config.
        setConnectionName( connectionName);
        peer_.addDispatcher( this);
        XMLData connectionProperties = getConnectionProperties();
        parsePropertiesImpl( connectionProperties, publisher);
        configureMessageFormatParameters( connectionName, connectionProperties);
        ELTSystem.getLogFacility().debug().write( this
                               , 1
                               , new Object[]{"Registering dispatcher with name: ", connectionName});
        publisher.publish();

        // The watchers are initialized here only when the sender already runs; otherwise
        // startThreads initializes them.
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
        super.activate();
        rep_.activate();
    }

    /**
     * Starts dispatcher shutdown sequence.
     */
    @Override
    public void deactivate()
    {
        // The publisher is closed after stopRunning, so the explicit-logout state and the stop are
        // published together.
        try (ConnectionStatePublisher publisher = getLocalConnectionStatePublisher())
        {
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
        // The field is read once into a local and set to null before closing, so a second caller
        // finds null and does not close it again.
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
            // Pending messages are dropped with the queue; a new queue is made by the next
            // startThreads.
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

        // States are cleared only when an engine publisher exists, because publishState needs one.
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
        state_.enterState( ELTEngineDefs.CONNECTION_STATE_EXPLICIT_LOGOUT);
        if (isSessionActive())
        {
            try
            {
                // The second argument is true only when the logout is not run on the receiver
                // thread, so the receiver is never asked to wait on itself.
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
        // The stop runs whether or not the logout could be sent.
        stopRunning( publisher);
    }

    /**
     * Stops both threads if they are alive and closes the socket and its streams.
     *
     */
    public synchronized void stopRunning( IELTConnectionStatePublisher publisher)
    {
        // Socket and thread cleanup runs only while the link is active; the intermediate states
        // are cleared in every case.
        if ( isLinkActive())
        {
            try
            {
                if ( isSessionActive())
                {
                    // Has-disconnected is entered only when a session was active, so a link that
                    // never logged on does not report a disconnect.
                    state_.enterState( ELTEngineDefs.CONNECTION_STATE_HAS_DISCONNECTED);
                }
                setSessionActive( false);
                // The call wakes a thread waiting on this dispatcher so it sees that the session
                // has ended.
                this.notify();

                // Threads are stopped before the streams close so they are not left mid-read or
                // mid-write on a closed stream.
                stopThreads();

                Socket socket = this.socket;
                this.socket = null;
                try
                {
                    // Only the input stream is closed; the output stream is closed with the socket
                    // below.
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
                        // The socket is closed in finally so a failure while logging never leaves
                        // it open.
                        socket.close();
                    }
                }
            }
            catch ( IOException ioe)
            { // We don't report an error here. We just want to make sure that socket is closed.
            }
            // The link-active state is left even when closing threw, because the IOException is
            // caught above.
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
        // Threads are started only while a socket is set, since setSocket is what enters the
        // link-active state.
        if ( !isLinkActive())
        {
            return;
        }
        // Speed limit detectors are reset even when the threads already run, so each call starts a
        // fresh measuring window.
        resetSpeedLimitDetectors();

        // Returns early only when all three parts run; if any one is missing, the steps below
        // rebuild just the missing parts and reuse live ones.
        if ( sender != null && sender.isAlive() && receiver != null && receiver.isAlive() && timerHandlerTask != null)
        {
            ELTSystem.getLogFacility().debug().write( this, 1, "Dispatcher is already started.");
            return;
        }

        if ( sendingQueue == null)
        {
            createPendingQueue();
        }

        if ( sender == null)
        {
            sender = new Sender( getName());
        }

        // A leftover task is cancelled so only one tick runs per second.
        if ( timerHandlerTask != null)
        {
            timerHandlerTask.cancel();
            timerHandlerTask = null;
        }

        timerHandlerTask = new TimerHandler();
        // The first run comes one interval after scheduling, so the counters first move about a
        // second after start.
        timer.schedule( timerHandlerTask, MIN_TIME_INTERVAL, MIN_TIME_INTERVAL);

        if ( !sender.isAlive())
        {
            sender.start();
        }
        if ( receiver == null)
        {
            receiver = new Receiver( getName(), suspendReceiverThread_);
        }

        if ( !receiver.isAlive())
        {
            receiver.start();
        }
        // The watchers are uninitialized before initializing so a restart does not leave a second
        // registration behind.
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

        // Queued messages can be persisted only when the message log facility implements
        // IQueuePersister; otherwise they live only in memory.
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
        // An existing publisher is kept; otherwise the one shared for this connection is used, and
        // a new one is made only when none exists.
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

        connectionStatsRef = ELTConnectionStatsRegistry.getInstance()
                .getConnectionStatsReference( connectionName_);

        // The timer thread is renamed from inside a task, since a thread can only rename itself
        // here; it runs after a delay of 1 ms.
        timer.schedule( new TimerTask()
        {

            public void onTimerEvent()
            {
                Thread.currentThread().setName( connectionName_ + " - timer");
            }
        }, 1);

        setConnectionConfig( connectionName);

        // The buffer is made only for a positive tag; with no such tag it stays null.
        if ( getConnectionConfig().getDelayedDeliveryFlagTag() > 0)
        {
            delayedDeliveryBuffer_ = new AccessibleByteArrayOutputStream( 1000);
        }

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

        // The parser's protocol version follows the connection name, so renaming updates it too.
        if ( null != connectionName && fixParser_ != null)
        {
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

        this.socket = socket;

        // An SSL socket gets no read timeout, and its cipher suite is shown as undefined until the
        // handshake ends.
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
        // Both streams use 8096-byte buffers and no synchronization, so each must be used by one
        // thread at a time.
        inputStream = new NoSynchBufferedInputStream( socket.getInputStream(), 8096);
        outputStream = new NoSynchBufferedOutputStream( socket.getOutputStream(), 8096);

        state_.setLocalAddress( formatAddress( socket.getLocalAddress()) + ":" +
                                                                               socket.getLocalPort());
        state_.setRemoteAddress( formatAddress( socket.getInetAddress()) + ":" + socket.getPort());

        // The link becomes active only once the streams and addresses are set, and startThreads
        // relies on that state.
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
                // If the local name cannot be found, the error is logged and the address's own
                // host name is used instead.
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
        if (isSessionActive())
        {
            final Date date;
            // The representation is locked before this dispatcher, in both branches, so the two
            // locks are always taken in the same order.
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
                        // When the reset time cannot be stored during an active session, the
                        // engine proxy is deactivated but the reset still goes on.
                        deactivateEngineProxy();
                    }
                    rep_.resetConnection(publisher);
                }
            }
        }
        else
        {
            synchronized ( rep_)
            {
                synchronized ( this)
                {
                    // With no active session, both sequence numbers go back to 1 at once, without
                    // any exchange with the other side.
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
                        // In this branch a failed save is only logged; the numbers stay reset and
                        // the time stays set in memory.
                        ELTSystem.getLogFacility().error().write( pse);
                    }
                }
            }
        }
    }

}
