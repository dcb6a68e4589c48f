package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.esevent.ELTAdminMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTAppMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTConnectionStateEvent;
import com.zalrizo.eltrader.engine.esevent.ELTMessageEvent;
import com.zalrizo.eltrader.engine.hybriddb.ELTHybridMessageLogFacility;
import com.zalrizo.eltrader.engine.stats.ELTConnectionStats;
import com.zalrizo.eltrader.message.ELTAdminMessage;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.ThresholdQueue;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.thread.MutexEvent;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.jms.JMSException;

public abstract class ELTDispatcher extends ELTDispatcherBase
{

	private static final boolean debugEnabled;

	private static final String writeAppMessagesKey = ELTDispatcher.class.getPackage().getName()
			+ ".writeAppMessagesToSocket";

	private static final String hashCodeKey = "hashCode";

	private volatile Socket socket;

	private Sender sender;

	private final Timer timer;
	private volatile ThresholdQueue sendingQueue;
	protected IELTDispatcherRep rep_;
	protected IELTConnectionHandler connectionHandler_;
	private volatile boolean sessionActive;
	private String lastMessageReceived = ELT.msgInvalid, lastMessageSent = ELT.msgInvalid;
	private String awaitedMessage = ELT.msgInvalid;
	private MutexEvent outgoingMutexEvent = new MutexEvent(false, true), incomingMutexEvent = new MutexEvent(false,
			true);
	private int incomingSeqNumber;

	private int outgoingSeqNumber;

	private long idleMillis = 0, lastSendTime = 0;
	private String badSequenceNumberInfo;

	protected Date lastResetTime_;

	protected Date tradingDayStartTime_;

	protected Object helperLock_ = new Object();

	private final ThreadLocal<MessagePublisher> localMessagePublisherHolder =
			ThreadLocal.withInitial(() -> new MessagePublisher());

	private final IELTMessagePublisher eventServiceMsgPublisher = new IELTMessagePublisher() {

		@Override
		public void publish(ELTMessage message, boolean registerTimeRecord) {
			updateSubscribers(message, registerTimeRecord);
		}
	};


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
		if (!isLinkActive()) {
			return;
		}
		if (!isLogFacilitySubstitute_ && incomingSeqNumber <= outgoingSeqNumber) {
			try {
				Date lastReleaseTimestamp = tradingDayStartTime_;
				// If a reset happened after the trading day started, messages from before the
				// reset are excluded, so the later of the two dates is used as the cutoff.
				if (lastResetTime_ != null && tradingDayStartTime_.getTime() < lastResetTime_.getTime()) {
					lastReleaseTimestamp = lastResetTime_;
					ELTSystem.getLogFacility().info().write(this,
							"Pending messages dated before last reset (" + lastReleaseTimestamp
									+ ") won't be released.");
				}
				// The hybrid log facility is read in batches that walk backwards from
				// outgoingSeqNumber down to incomingSeqNumber. Other facilities hand back a single
				// iterator over the whole range.
				if (getMessageLogFacility() instanceof ELTHybridMessageLogFacility) {
					int messageLogFacilityBatchSize = ELTLogFacilityUtil.getMessageLogFacilityBatchSize();
					int totalRead = 0, totalReleased = 0;
					int from, to = 0;
					to = outgoingSeqNumber;
					ELTSystem.getLogFacility().debug().write(this, 2,
							"Retrieving pending messages with batches by " + messageLogFacilityBatchSize);
					while (true) {
						// Each batch covers batchSize numbers ending at 'to', clamped so it never
						// goes below incomingSeqNumber. For example, with to=250, batch=100 and
						// incoming=120, the batches are 151..250 and then 120..150.
						from = to - messageLogFacilityBatchSize + 1;
						if (from < incomingSeqNumber) {
							from = incomingSeqNumber;
						}
						String range = "in range [" + to + "..." + from + "]";
						Vector pendingAppMessages = null;
						ELTSystem.getLogFacility().debug().write(this, "Retrieving pending messages " + range + "...");
						try {
							try {
								// The range is passed as min/max because 'from' and 'to' are
								// ordered descending here, while the reader takes a low and a high
								// bound.
								pendingAppMessages = getMessageLogFacility().readPendingMessagesForRelease(
										connectionName_, lastReleaseTimestamp, Math.min(to, from), Math.max(to, from),
										getProtocolVersion());
							} catch (PersistentStorageException storageException) {
								ELTSystem.getLogFacility().error().write(storageException);
								// On a storage error no batch is returned, so this pass counts
								// zero. The finally block still moves 'to' down, so the loop goes
								// on to the next lower range.
								deactivateEngineProxy();
							}
						} finally {
							// This runs in finally so the window always advances. Without it, a
							// failed read would repeat the same range forever.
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

							// Releasing stops early once the link drops or a logout starts, so no
							// further batches are sent to a departing counter-party.
							if (state_.hasDisconnected()
									|| getState().isStateActive(ELTEngineDefs.CONNECTION_STATE_LOGOUT_IN_PROGRESS)) {
								break;
							}
						}
						// The loop ends when the batch just read reached the lower bound. If
						// incomingSeqNumber exceeds outgoingSeqNumber, the outer check keeps this
						// loop from being entered at all.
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
				// Start/resume is completed only after a release pass finishes. A socket or
				// storage failure stops the connection instead.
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
	 * This returns {released, read}. Admin messages, messages the release controller filters out,
	 * and messages left unsent after an early stop are counted as read but not as released.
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
				// Admin messages from the log are never resent here; only application messages are
				// released.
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
				// State is rechecked for every message so that a logout or link loss partway
				// through the pass stops further sends.
				if (getState().isStateActive(ELTEngineDefs.CONNECTION_STATE_LOGOUT_IN_PROGRESS)
						|| !getState().isStateActive(ELTEngineDefs.CONNECTION_STATE_LINK_ACTIVE)) {
					break;
				}
				// Field 97 is set to YES on every released message before it is sent or queued.
				msg.setFieldValue(97, ELTValue.YES);
				if (useSendingQueue_) {
					addToSendQueue(msg);
				} else {
					setConnectionUniformMessageId(msg);
					// Field 16577 is cleared before a direct send. Queued messages skip this step
					// and the unique-id assignment here.
					msg.getFieldValue(16577).clear();
					try {
						rep_.send(msg, msgPublisher, publisher);
					} finally {
						// Direct subscribers are updated in finally, so they still see the message
						// even when the send throws.
						msgPublisher.updateDirectSubscribers();
					}
				}
				pendingMessagesReleasedCount++;
			}
		} finally {
			// The iterator is always finished, even on exceptions or an early break, so that
			// whatever it holds is released.
			iter.finish();
		}
		return new int[] {pendingMessagesReleasedCount, pendingAppMessageCount};
	}

	private final void getTextField(final ELTMessage msg) {
		addToSendQueue(msg);
		sender.wakeup();
		if (ELTSystem.getLogFacility().debug().isEnabled()
				&& ELTSystem.getLogFacility().debug().getOutputLevel() == 2) {
			int size = sendingQueue.size();
			// The queue size is logged only at level 2, on multiples of 50, to keep the log volume
			// low.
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
		updateSubscribers(msg, false);
	}

	protected ELTMessage updateSubscribers(ELTMessage msg, boolean registerTimeRecord) {
		// A null message or the empty connection name publishes nothing and returns null. The name
		// is compared by reference against the EMPTY_CONNECTION_NAME constant.
		if (null != msg && connectionName_ != ELTConnectionName.EMPTY_CONNECTION_NAME) {
			final ELTConnectionStats connectionStats = getConnectionStats();

			// A timestamp of 0 means no stats are available, and the measurement at the end of
			// this method is skipped.
			long timeStamp = connectionStats != null ? connectionStats.getUpdateEventServiceSubscribersTimeRecord()
					.makeTimeStamp() : 0L;

			msg.getFields().setFieldValue(16576, connectionName_.getName());
			msg.getFields().setFieldValue(16601, state_.getState());

			if (registerTimeRecord) {
				if (ELTUtilityFunctions.isMessageFromCounterParty(msg)) {
					updateStateWithReceivedMessageInfo(msg);
				} else {
					updateStateWithSentMessageInfo(msg);
				}
			}
			int messageType;
			// Connection message ids in (1610612735, Integer.MAX_VALUE] are published as category
			// 4, even for admin messages. Other messages use 1 for admin and 2 for application
			// messages.
			if (msg.connectionMsgId() > 1610612735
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
						// If conversion yields null, the message is dropped: nothing is published
						// and no internal posting is reported.
						if (processedMessage == null) {
							return null;
						}
					}
					
					// In-process and filtered subscribers receive a clone when the message is
					// still the caller's original object and no sending queue is used. This keeps
					// the dispatcher's later changes from being seen through the event.
					if (!getUseSendingQueue() && processedMessage == msg
							&& (enginePublisher_.getInprocessSubscriberCount(messageType) > 0
									|| filteredEventServiceSubscribers_ > 0)) {
						processedMessage = (ELTMessage) processedMessage.clone();
					}
					
					ELTMessageEvent event = null;
					if (msg.connectionMsgId() > 1610612735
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
			// The elapsed time is recorded even when a JMSException was logged, but not when the
			// method returned early because conversion failed.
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
				synchronized (state_) {
					// The state is cloned under its own lock so that the published event holds a
					// consistent snapshot rather than a live, changing object.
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
	 * This must be called before the message is sent. It resets outgoingMutexEvent and records the
	 * expected type, so that waitForMessage can check that it matches.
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
				// The wait loop guards against spurious wakeups. It waits again until the time is
				// used up or some message has been recorded. An interrupt ends the wait early and
				// is then treated like a timeout.
				do {
					wait(millis);
				} while (System.currentTimeMillis() - start < millis && lastMessageReceived == ELT.msgInvalid);
			} catch (InterruptedException e) {
			}
			awaitedMessage = ELT.msgInvalid;
			// Receiving any type other than the awaited one counts as a timeout: the state enters
			// TIMED_OUT and the connection is stopped.
			if (!lastMessageReceived.equals(msgType)) {
				ELTSystem.getLogFacility().info().write(this, 0,
						new Object[] {"Didn't receive awaited message ", msgType, " within ", new Long(millis / 1000),
								" seconds; last received message ",
								lastMessageReceived.equals(ELT.msgInvalid) ? "" : lastMessageReceived});
				state_.enterState(ELTEngineDefs.CONNECTION_STATE_TIMED_OUT);
				isConnectionIdle = true;
			}
		}
		// stopRunning is called outside the monitor so it does not run while holding this
		// dispatcher's lock.
		if (isConnectionIdle) {
			stopRunning(publisher);
		}
		// incomingMutexEvent is signalled in every case, timeout included.
		incomingMutexEvent.setEvent();
	}

	public void stopWaitingForMessage() {
		synchronized (this) {
			awaitedMessage = ELT.msgInvalid;
			this.notify();
		}
	}

	public void pauseSender() {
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
		// Positive incoming values become 0; only zero or negative values are kept. The lower
		// bound is then raised to outgoing+1 when it lies above outgoing, which makes the range
		// empty and means nothing is released.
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
			seqNumInfo = getMessageLogFacility().getSeqNumRangeOfPendingMessages(getConnectionName(),
					tradingDayStartTime_);
		} catch (PersistentStorageException ex) {
			ELTSystem.getLogFacility().error().write(ex);
			// On a storage failure the range falls back to {0,0}, and the connection is put on
			// hold if pending messages would otherwise be released on connect.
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
		// The pending range is recomputed before leaving standby, so that the release on reconnect
		// uses current log contents.
		setPendingSeqNumbers(publisher);
		super.leaveStandbyMode(publisher);
	}

	@Override
	public void setConnectionHandler(IELTConnectionHandler connectionHandler) {
		connectionHandler_ = connectionHandler;
	}

	@Override
	public void setMessageLogFacilityImpl(IELTMessageLogFacility messageLogFacility, IELTConnectionStatePublisher publisher) {
		super.setMessageLogFacilityImpl(messageLogFacility, publisher);
		if (useSendingQueue_) {
			// The pending queue is created before the range is computed, so it exists by the time
			// messages are released.
			createPendingQueue();
		}
		setPendingSeqNumbers(publisher);
	}

	
	public void setSessionActive(boolean value) {
		// The flag is written before the state change, so isSessionActive may report the new value
		// slightly before state_ does.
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
		// Equality compares names only and also accepts a String. This makes equals asymmetric
		// with String.equals, and hashCode is not overridden here.
		if (other instanceof ELTDispatcher) {
			return getName().equals(((ELTDispatcher) other).getName());
		} else if (other instanceof String) {
			return getName().equals(other);
		} else
			return false;
	}

	
	public final boolean isLinkActive() {
		// The link counts as active while a socket is set, whether or not a session is
		// established.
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
		if (useSendingQueue_ && sendingQueue != null) {
			return sendingQueue.size();
		} else
			return 0;
	}
}
