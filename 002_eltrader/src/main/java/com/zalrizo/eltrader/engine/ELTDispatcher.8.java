package com.zalrizo.eltrader.engine;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.util.ArrayUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.RunningProfile;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.mutabletypes.MutableBoolean;
import com.zalrizo.util.thread.MutexEvent;
import java.io.IOException;
import java.net.Socket;
import java.text.ParseException;
import java.util.Timer;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public abstract class ELTDispatcher extends ELTDispatcherBase 
{
 	private static final boolean writeAppMessagesToSocket;
 	private static final String writeAppMessagesToSocketProperty =
 			ELTDispatcher.class.getPackage().getName() + ".writeAppMessagesToSocket";

 	private static final String threadNameKey = "threadName";
 	private static final String threadIdKey   = "threadId"  ;
 	private static final String hashCodeKey   = "hashCode"  ;
 	
    private volatile Socket socket;
    
    private Sender    sender;
 	   
	protected IELTDispatcherRep rep_;

    private final Timer timer;

    private MutexEvent mutexEvent = new MutexEvent(false, true);
    
    private long idleMillis = 0;
    private long lastSendTime = 0;


	protected boolean addDebugInfoToMessages_ = false;

	 
    private ActivityWatcher activityWatcher = null;
    private boolean forceDisconnectionIfInactive = ELTEngineDefs.DFLT_FORCE_DISCONNECTION_IF_INACTIVE;



	protected String holdReason_ = "Connection is put on hold.";
	protected String muteReason_ = "Connection is muted.";

	private final DirectMessagePublisherLock directMessagePublisherLock = new DirectMessagePublisherLock();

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

		private boolean suspendOnStart;

		/**
		 * Creates thread object
		 */
		Receiver(String name, boolean suspend) {
			super(ELTThreadGroup.getInstance(), name + " - receiver");
			setDaemon(true);
			setPriority(Thread.NORM_PRIORITY);
			this.suspendOnStart = suspend;
			this.suspendFlag = new MutableBoolean(true);
		}

		@Override
		public void run() {
			MessagePublisher localMessagePublisher = getLocalMessagePublisher();
			ConnectionStatePublisher localConnectionStatePublisher = getLocalConnectionStatePublisher();
			try {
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

					// Suspension happens at most once: after the first message the thread waits
					// for resumeThread(), and the flag is then flipped off.
					if (!suspendOnStart)
						continue;

					try {
						waitWhileSuspended();
					} catch (InterruptedException ex) {
						// The interrupt status is restored before leaving, so code further up the
						// stack can still see it.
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
			// A thread waiting in waitWhileSuspended is woken, so it can notice the stop request.
			// Otherwise it would stay parked.
			resumeThread();
		}
	}	// class Receiver

	
	// Timer task: advances the elapsed-time counters by one second and runs the rep's timer handler
	//
	protected class TimerHandler extends TimerTask {
		@SuppressWarnings("synthetic-access")
		@Override
		protected final void onTimerEvent() {
			// Each tick adds 1000 ms to both counters under the dispatcher's lock, which assumes a
			// one-second timer period.
			synchronized (ELTDispatcher.this) {
				lastSendTime += 1000;
				idleMillis   += 1000;
			}
	
			try (ConnectionStatePublisher localConnectionStatePublisher = getLocalConnectionStatePublisher()) {
	
				rep_.timerHandler(localConnectionStatePublisher);
	
			}  // try-with-resources
		}
	}


	/**
	 * get() is true only on the thread that called set(). Other threads see false while the flag
	 * is held.
	 */
	protected static class PreprocessingFlag {
		private Thread owner = null;

		public final boolean get() {
			return owner != null && owner == Thread.currentThread();
		}

		public final void set() {
			owner = Thread.currentThread();
		}

		public final void clear() {
			owner = null;
		}
	}


	
	
	
	
	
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

	
	protected class SocketWriteDurationWatcher {

		private final long durationLimit;
		private final boolean dumpStacksOnExceed;
		
		private TimerTask checkTask = null;
		private volatile long writeStartTime = 0;
		
		public SocketWriteDurationWatcher(
				long durationLimit, 
				boolean dumpStacksOnExceed)
		{
			// Zero or negative limits are rejected because the limit is both the first delay and,
			// halved, the check period.
			if (durationLimit <=0) {
				throw new IllegalArgumentException("Illegal duration limit: "+durationLimit);
			}
			this.durationLimit = durationLimit;
			this.dumpStacksOnExceed = dumpStacksOnExceed; 
		}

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
		 * Runs on the timer every durationLimit/2 ms. A value of zero in writeStartTime means no
		 * write is in progress.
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
						// The watcher is stopped before closing, so one overrun triggers at most
						// one forced close.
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
		 * The close runs on its own daemon thread, so the shared timer thread never blocks on the
		 * socket or on a stack dump. Errors from close are swallowed.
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

	
	
	protected class ActivityWatcher {
		
		private long lastActivityTime = 0;
		private long inactivityLimit = 0;
		private TimerTask checkTask = null;  

		public synchronized void initialize() {
			
			if (checkTask == null) {
				// The connection counts as inactive after two heartbeat intervals with no traffic.
				// For example, a 30000 ms heartbeat gives a check every 60000 ms.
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
				// lastActivityTime starts at 0, so if nothing has ever been recorded the first
				// check after the limit reports inactivity.
				if (System.currentTimeMillis() - lastActivityTime > inactivityLimit) {
					ELTSystem.getLogFacility().warning().write(0, 
							"Connection '"+getConnectionName()
								+ "' did neither send nor received a single messages for "
								+inactivityLimit +" ms.");
					// On inactivity the watcher stops itself and dumps stacks three times: now,
					// after 2 s and after 4 s. Only the last dump may force a disconnect,
					// depending on forceDisconnectionIfInactive.
					uninitialize();
					UtilityFunctions.dumpAllStacks();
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
									// After closing the socket and waiting 2 s, the connection is
									// stopped only if the same receiver thread is still
									// registered. A new receiver means the connection already
									// recovered or reconnected.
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
	 * Holds at most one message bound for direct subscribers and delivers it later, outside the
	 * caller's locks, in order of the sequence numbers taken in publish().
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
				// The lock admits holders in sequence-number order, so direct subscribers see
				// messages in the order they were published, even across threads.
				directMessagePublisherLock.acquire(sequenceNumber);
				try {
					notifyEngineProxy(message);
				} finally {
					directMessagePublisherLock.release();
				}
			} catch (InterruptedException e) {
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

				// The sequence number is taken before any older pending message is flushed, so
				// each message keeps its place in the order.
				int snum = directMessagePublisherLock.getNextSequenceNumber();

				// A second publish before a flush means publishing is happening inside locks. The
				// earlier message is delivered now so it is not lost.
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
				// If subscriber update produced no new message, or returned the same one, the
				// original is converted to the publish format. Admin messages and a missing
				// converter leave it unchanged.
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
	/************************************************************************/
	/* ------------------------- class MessagePublisher ------------------- */
	/************************************************************************/
	
	
	private class DirectMessagePublisherLock extends ELTSequenceNumberLock {
		@Override
		public String toString() {
			return DirectMessagePublisherLock.class.getSimpleName() + " " + ELTDispatcher.this.getName();
		}
	}

	
	@SuppressWarnings("boxing")
	@Override
	public final void putOnHold( String reason ) {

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
		// A null or empty reason keeps the previous hold reason. The log line below still shows
		// the raw argument.
		if(null != reason && reason.length() > 0)
			holdReason_ = reason;
		
		// Locks are taken as dispatcher first, then state_, the same order as in the other state
		// methods, which keeps them from deadlocking. The state change is published only once, on
		// the actual transition.
		synchronized (this) {
			synchronized (state_) {
				if (!isOnHold()) {
					state_.enterState(ELTEngineDefs.CONNECTION_STATE_ON_HOLD);
					connectionStatePublisher.publish();
				}
			}
		}
		
		// The session is stopped outside both locks, using the stored hold reason.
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

			// Hold cannot be lifted in standby or maintenance mode. The method returns before
			// touching the state.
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
		if(getEventServicePublisher() != null)
			getEventServicePublisher().uninitialize();
		if(getConnectionHandler() != null)
			getConnectionHandler().uninitialize();
	}
	
	public void stopTimer() {
		this.timer.cancel();
	}

	private void addThreadDebugInfo(ELTMessage message) {
		if (this.addDebugInfoToMessages_) {
			Thread t = Thread.currentThread();
			message.addDebugInfo(threadNameKey, t.getName());
			// The thread id and identity hash are written as hex with a 0x prefix, for example
			// 0x1f.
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
		// A null or empty reason keeps the previous mute reason.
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

			// Mute cannot be lifted in standby or maintenance mode. The state is left unchanged.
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
	
	private final static long sslHandshakeTimeoutMillis = 30000; // 30 secs.
	private final static String sslHandshakeInProgressCipherSuite = "<handshake in progress>";
	
	/**
	 * Runs on the receiver thread before any read. For an SSL socket it blocks until the handshake
	 * ends and stores the negotiated cipher suite in the connection state. A plain socket passes
	 * through untouched.
	 */
	private void completeSslHandshake() {
		Socket s = getSocket();
		ELTConnectionState cs = state_;
		
		if (s instanceof SSLSocket) {
			TimerTask task = scheduleHandshakeTimeoutCheck();

			// GETTING THE SESSION FORCES HANDSHAKE TO COMPLETE!!
			SSLSession session = ((SSLSocket) s).getSession();
			
			cs.setCipherSuite(session.getCipherSuite());
			
			// cancel() returns true only if the timeout task had not yet run, so success is logged
			// only when the handshake beat the 30 second limit.
			if (task != null && task.cancel()) {
				ELTSystem.getLogFacility().debug().write(this, "SSL handshake has completed successfully.");
			}
		}
	}

	
	/**
	 * Returns null when no socket is attached. The caller treats null as "no timeout armed".
	 */
	private TimerTask scheduleHandshakeTimeoutCheck() {
		Socket s = getSocket();
		if (s == null)
			return null;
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
				// The socket is closed only while the state still shows the in-progress marker.
				// Once a real cipher suite has been stored, a late firing does nothing.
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


} //ELTDispatcher



/* End of file. */
