/*
 * Reads messages from one configured MQ read queue on a dedicated daemon thread and hands each
 * one, with the current queue manager, to the dispatcher. initialize opens the manager and the
 * queue. start creates a Worker whose run loop gets a message, records timing statistics when the
 * connection has a stats entry, and calls processMQMessage. stop sets the worker's stop flag; a
 * synchronous stop then waits on the worker's monitor, which isStopRequested notifies once it sees
 * the flag, while an asynchronous stop closes the connection at once. A get failure other than "no
 * message available" drops the manager and retries connecting until it succeeds or the dispatcher
 * reports isUninitilaized.
 */
package com.zalrizo.eltrader.engine.mq;

import com.ibm.mq.MQC;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTThreadGroup;
import com.zalrizo.eltrader.engine.stats.ELTConnectionStats;
import com.zalrizo.eltrader.engine.stats.ELTConnectionStatsRegistry;
import com.zalrizo.util.execstats.ExecStatsRecordMillis;
import com.zalrizo.util.execstats.ExecStatsRecordNanos;

import java.io.IOException;

class ELTMqMessageReader {
    /**
     * Added to the read wait interval to form the grace period a synchronous stop waits for; a
     * 5000 ms wait interval gives 6000 ms.
     */
    private static final int STOP_GRACE_MS = 1000;
    private ELTMqDispatcher dispatcher;
    /**
     * Null means not connected, or that uninitialize or a reconnect has just cleared it;
     * handleMQgetFailure relies on this to tell shutdown from a lost connection.
     */
    private volatile MQQueueManager queueManager;
    private MQQueue queue;
    /**
     * Null until the first start; it is replaced only after the current worker has been asked to
     * stop.
     */
    private Worker worker = null;

    private int readerNumber;

    public ELTMqMessageReader(ELTMqDispatcher dispatcher, int readerNumber) {
        this.dispatcher = dispatcher;
        this.readerNumber = readerNumber;
    }

    public void initialize() throws MQException {
        MQQueueManager queueManager0 = null;                                    // will be assigned on successful return, otherwise used for cleanup
        MQQueue queue0 = null;

        try {
            queueManager0 = ELTMqUtils.connectToManager(dispatcher.getOwner().getConfig().getQManager());
            queue0 = ELTMqUtils.connectToReadQueue(queueManager0, dispatcher.getConfig().getReadQueue());

            this.queueManager = queueManager0;
            this.queue = queue0;
        } catch (MQException e) {
            ELTMqUtils.closeMQManagedObject(queue0);
            ELTMqUtils.closeMQManagedObject(queueManager0);
            throw e;
        }
    }

    public void uninitialize() {
        // The field is cleared before closing so the worker's finally block and
        // handleMQgetFailure, which read it, see null rather than a manager being closed.
        MQQueueManager queueManager = this.queueManager;
        this.queueManager = null;
        ELTMqUtils.closeMQManagedObject(queueManager);
        ELTMqUtils.closeMQManagedObject(queue);
        queue = null;
    }

    public synchronized void start() {
        // a new worker is only created when there is none or the current one was asked to stop
        if (null != worker) {
        	// Reads the flag under the worker's monitor, the same lock stopWork and
        	// isStopRequested use, so a concurrent stop request is seen consistently.
        	synchronized (worker){
        		if (false == worker.stopRequested) return;
        	}
        }
        worker = new Worker();

        worker.startWork();
    }

    /**
     * Holds the reader lock and then the worker lock; worker.wait below releases only the worker
     * lock.
     */
    public synchronized void stop(boolean async) {
        if (null == worker) return;

        synchronized (worker) {
            // Returns when the thread has already ended, so stopping twice does nothing.
            if (null == worker || !worker.isWorking()) return;

            try {
                int graceMs = dispatcher.getReadOptions().waitInterval + STOP_GRACE_MS;

                ELTSystem.getLogFacility()
                         .info()
                         .write(this, 0,
                                "Trying to stop read from MQ queue '" + dispatcher.getConfig().getReadQueue() +
                                "' (0x" + Integer.toHexString(System.identityHashCode(queue)) + ")" +
                                (async ? " asynchronously." : ". Waiting for " + graceMs + " ms ..."));

                // The worker sees the flag only at its next check, which for a blocking get comes
                // after the get returns; that is why the grace period is built from the read wait
                // interval.
                worker.stopWork();

                if (!async) {
                    long startWaiting = System.currentTimeMillis();
                    long waiting = 0;

                    final int LOOP_TIMES = 10;
                    // Waits in tenths of the grace period, for example 600 ms steps for 6000 ms,
                    // and wakes early on notify from isStopRequested. The loop rechecks because
                    // notify comes before the thread has actually ended.
                    do {
                        worker.wait(graceMs / LOOP_TIMES);
                        waiting = System.currentTimeMillis() - startWaiting;
                    } while (worker.isWorking() && waiting < graceMs);

                    if (!worker.isWorking()) {
                        ELTSystem.getLogFacility()
                                 .info()
                                 .write(this, 0,
                                        "Reading from MQ queue '" + dispatcher.getConfig().getReadQueue() +
                                        "' (0x" + Integer.toHexString(System.identityHashCode(queue)) +
                                        ") stopped succesfully");
                    } else {
                        ELTSystem.getLogFacility()
                                 .warning()
                                 .write(this, 0,
                                        "Cannot stop reading from MQ queue '" + dispatcher.getConfig().getReadQueue() +
                                        "' (0x" + Integer.toHexString(System.identityHashCode(queue)) + ").");
                    }
                }
            } catch (InterruptedException ignore)
            {
            }
        }

        // An asynchronous stop closes the connection immediately; a get that then fails with an
        // MQException sees the flag in its catch block and leaves the loop.
        if (async) {
            uninitialize();
        }
    }

    @Override
    public String toString() {
        return "MQReader #" + readerNumber + " for " + dispatcher.getConfig().getConnectionName();
    }

    /**
     * Owns one reader thread; its monitor guards stopRequested and is the object a synchronous
     * stop waits on.
     */
    private class Worker implements Runnable {
        private boolean stopRequested = false;
        private Thread thread = null;

        public Worker() {
            // The daemon thread is created here but runs only after startWork.
            thread = ELTThreadGroup.createThreadAsDaemon(this, "MQReader - '" +
                                                                ELTMqMessageReader.this.dispatcher.getConfig()
                                                                                  .getReadQueue() + "' queue");
        }

        public synchronized void startWork() {
            thread.start();
        }

        public synchronized void stopWork() {
            stopRequested = true;
        }

        /**
         * Reports whether the thread is alive, not the flag, so it stays true until run returns.
         */
        public synchronized boolean isWorking() {
            return thread.isAlive();
        }

        @Override
        public void run() {
            if (ELTMqUtils.DEBUG_) ELTMqUtils.debug(thread.getName() + " - started.");

            // One message object is reused for every get; prepareMessageToReuse resets it on each
            // pass.
            MQMessage mqMessage = new MQMessage();
            boolean gotMqMessage = false;

            byte[] correlationId = dispatcher.getConfig().getCorrelationId();

            // Falls back to MQCI_NONE; the id is set again before every get because a get writes
            // the received message's fields back into the object.
            if (null == correlationId) correlationId = MQC.MQCI_NONE;

            while (true) {
                try {
                    // Reset on every pass so the finally block backs out only when this pass
                    // actually received a message.
                    gotMqMessage = false;

                    synchronized (this)
                    {
                        if (stopRequested) break;
                    }

                    ELTMqUtils.prepareMessageToReuse(mqMessage);

                    mqMessage.correlationId = correlationId;

                    // detailed time measurement
                    ELTConnectionStats stats = ELTConnectionStatsRegistry.getInstance()
                                                                         .getConnectionStats(dispatcher.getConnectionName());
                    ExecStatsRecordMillis timeTakenOnMqGettingLocally = null;
                    ExecStatsRecordNanos timeTakenInPureMqGettingLocally = null;

                    if (null != stats) {
                        timeTakenOnMqGettingLocally = stats.getMqGateReadingFromMqTimeRecord();
                        timeTakenInPureMqGettingLocally = stats.getMqGatePureReadingFromMqTimeRecord();
                    }

                    // A timestamp of 0 means no stats are recorded, and the measurement block
                    // below is skipped.
                    long startTimeForGetLocal = (timeTakenOnMqGettingLocally != null)
                                                ? timeTakenOnMqGettingLocally.makeTimeStamp() : 0;
                    long startTimeForPureGetLocal = (timeTakenInPureMqGettingLocally != null)
                                                    ? timeTakenInPureMqGettingLocally.makeTimeStamp() : 0;


                    if (ELTMqUtils.DEBUG_)
                        ELTMqUtils.debug(thread.getName() + ": " + ELTMqMessageReader.this + " is starting reading...");

                    queue.get(mqMessage, dispatcher.getReadOptions());

                    gotMqMessage = true;

                    // A message that arrives after a stop request is not processed; the finally
                    // block backs it out instead.
                    if (isStopRequested()) break;

                    // detailed time measurement
                    if (startTimeForGetLocal > 0) {
                        long timeOnMessageArrived = timeTakenOnMqGettingLocally.makeTimeStamp();
                        long onMessageArrivedInNanos = timeTakenInPureMqGettingLocally.makeTimeStamp();

                        // putDateTime is a calendar, so this gives the put time in epoch
                        // milliseconds, the same clock makeTimeStamp is compared with.
                        long putDateTime = mqMessage.putDateTime.getTime().getTime();

                        // reading time starts at the later of the start time and the put time
                        long startTimeForReading = (startTimeForGetLocal < putDateTime)
                                                   ? putDateTime : startTimeForGetLocal;

                        // Example: get started at 1000 ms, message put at 1200 ms, arrived at 1500
                        // ms; reading time is 300, sitting time is 1000 - 1200 = -200 because the
                        // message was put during the wait, and put-to-end time is 300.
                        timeTakenOnMqGettingLocally.processMeasurement(timeOnMessageArrived - startTimeForReading);
                        stats.getMqMessageSittingInQueueTimeRecord()
                             .processMeasurement(startTimeForGetLocal - putDateTime);
                        stats
                                .getMqGatePutToEndReadingFromMqTimeRecord()
                                .processMeasurement(timeOnMessageArrived - putDateTime);

                        timeTakenInPureMqGettingLocally.processMeasurement(onMessageArrivedInNanos -
                                                                           startTimeForPureGetLocal);
                    }

                    if (ELTMqUtils.DEBUG_)
                        ELTMqUtils.debug(thread.getName() + ": message received by " + ELTMqMessageReader.this);

                    if (isStopRequested()) break;

                    // The manager is read from the volatile field on each pass, so after a
                    // reconnect the new manager is passed on.
                    dispatcher.processMQMessage(queueManager, mqMessage);
                } catch (MQException e) {
                    // After a stop request a failing get is expected, for example once an
                    // asynchronous stop has closed the queue, so it is not treated as an error.
                    if (isStopRequested()) break;

                    // Reconnects on this worker thread; the loop then continues with the reopened
                    // queue.
                    handleMQgetFailure(e);
                } catch (Exception e) {
                    // Any other exception, including one from message processing, is logged and
                    // the loop goes on to the next message.
                    ELTSystem.getLogFacility().warning().write(0, e);
                } finally {
                    // Runs after every pass; only when a stop was requested does it back out the
                    // unit of work for a received message and end the loop.
                    if (isStopRequested()) {
                        MQQueueManager queueManager0;

                        // The manager is read once from the volatile field because uninitialize may
                        // be clearing it at the same moment.
                        queueManager0 = ELTMqMessageReader.this.queueManager;

                        if (gotMqMessage && queueManager0 != null) {
                            try {
                                queueManager0.backout();
                            } catch (MQException e) {
                                String msgId;
                                try {
                                    // For the log entry, the message body is read as a string; if
                                    // that fails, the raw message id bytes are decoded with the
                                    // platform charset.
                                    msgId = ELTMqUtils.readFullAsString(mqMessage);
                                } catch (IOException e1) {
                                    msgId = new String(mqMessage.messageId);
                                }

                                ELTSystem.getLogFacility()
                                         .error()
                                         .write(0, new Object[]{ "Queue ", thread.getName(),
                                                " failed to undo reading message ", msgId, ": ", e });
                            }
                        }

                        break;
                    }
                }
            }
        }

        /**
         * Both this method and stop hold the worker monitor, so the notify here is allowed, and it
         * wakes a synchronous stop each time the flag is seen.
         */
        private synchronized boolean isStopRequested() {
            if (stopRequested) {
                notify();

                if (ELTMqUtils.DEBUG_) ELTMqUtils.debug(thread.getName() + ": finish reading from MQ queue.");
            }

            return stopRequested;
        }
    }

    void handleMQgetFailure(MQException e) {
        // MQRC_NO_MSG_AVAILABLE is the normal end of a get wait and is only debug-logged in the
        // else branch.
        if (e.reasonCode != MQException.MQRC_NO_MSG_AVAILABLE) {
            // A null manager means uninitialize cleared it, so no reconnect is attempted.
            if (queueManager == null) {
                ELTSystem.getLogFacility()
                         .warning()
                         .write(0, new Object[]{ e, "Getting from MQ queue failed. Uninitialization is in progress." });
                return;
            } else {
                ELTSystem.getLogFacility()
                         .warning()
                         .write(0, new Object[]{ e, "Getting from MQ queue failed. Trying to reconnect to MQ." });
            }

            String queueMgrName = dispatcher.getOwner().getConfig().getQManager();
            String readQueueName = dispatcher.getConfig().getReadQueue();
            int timeoutInterval = dispatcher.getConfig().getReadTimeoutInterval();

            ELTSystem.getLogFacility().info().write(0, "Reinit read queue manager: " + queueMgrName);
            // Cleared first so other readers of the field see no connection, and so the retry loop
            // starts.
            queueManager = null;

            // Each attempt first sleeps the configured read timeout, for example 5000 ms; an
            // interrupt only shortens that sleep.
            while (queueManager == null) {
                ELTSystem.getLogFacility().info().write(this, 2, "Waiting " + timeoutInterval +
                                                                 " ms for queue manager: " + queueMgrName + " ...");

                try {
                    Thread.sleep(timeoutInterval);
                } catch (InterruptedException e1)
                {
                }

                // Leaves the manager null, which leads to the synchronous stop below.
                if (dispatcher.isUninitilaized()) break;

                try {
                    queueManager = ELTMqUtils.connectToManager(queueMgrName);

                    ELTSystem.getLogFacility()
                             .info()
                             .write(this, 0, "Read queue manager: " + queueMgrName + " was reinit successfully.");

                    try {
                        ELTSystem.getLogFacility().info().write(this, 0, "Reinit read queue: " + readQueueName);

                        queue = ELTMqUtils.connectToReadQueue(queueManager, readQueueName);

                        ELTSystem.getLogFacility()
                                 .info()
                                 .write(0, "Read queue: " + readQueueName + " was reinit succefully.");
                    } catch (MQException e2) {
                        ELTSystem.getLogFacility()
                                 .error()
                                 .write(this, 0,
                                        new Object[]{ "Reinit read queue: " + readQueueName + " failed.", e2 });
                        // If opening the queue fails, the new manager is closed and cleared so the
                        // next attempt reconnects both.
                        ELTMqUtils.closeMQManagedObject(queueManager);
                        queueManager = null;
                    }
                } catch (MQException e1)
                {
                }
            }

            // The manager is still null only when the loop ended through the dispatcher check; the
            // reader is then stopped synchronously.
            if (queueManager == null)
                stop(false);


        } else
        {
            if (ELTMqUtils.DEBUG_)
                ELTMqUtils.debug("...no messages available for " + ELTMqMessageReader.this);
        }
    }
}
