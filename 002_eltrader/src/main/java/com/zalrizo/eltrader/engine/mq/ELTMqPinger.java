/*
 * Timer task that, on each tick, asks the subclass to ping its queue and, when the ping fails,
 * runs the subclass's reconnect on a separate daemon thread. The reconnecting flag keeps at most
 * one reconnect thread running: it is set just before start and cleared when the reconnect ends or
 * the thread fails to start. Any throwable from a tick is caught and logged.
 */
package com.zalrizo.eltrader.engine.mq;

import com.ibm.mq.MQException;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTThreadGroup;
import com.zalrizo.util.TimerTask;

import java.util.concurrent.atomic.AtomicBoolean;

abstract class ELTMqPinger extends TimerTask {

    private String queueName;

    private final AtomicBoolean reconnecting = new AtomicBoolean(false);

    public ELTMqPinger(String queueName) {
        super();

        this.queueName = queueName;
    }

    protected void onTimerEvent() {
        try {
            boolean queueIsOk = pingQueue();

            if (!queueIsOk) {
                // A failed ping starts a reconnector thread only if no earlier one is
                // still running.
                Thread queueReconnector = ELTThreadGroup.createThreadAsDaemon(new Runnable() {
                    @Override
                    public void run() {
                        ELTSystem.getLogFacility()
                                 .warning()
                                 .write("Connection to " + queueName + " queue is lost. Trying to reconnect ...");

                        try {
                            reconnectToQueue();
                            ELTSystem.getLogFacility()
                                     .warning()
                                     .write("Reconnect to " + queueName + " queue was successful.");
                        } catch (Exception e) {
                            ELTSystem.getLogFacility()
                                     .warning()
                                     .write(new Object[]{ "Reconnect to " + queueName + " queue was failed due to ",
                                                          e });
                        } finally {
                            // Cleared whether or not the reconnect succeeded, so a later failed
                            // ping can try again.
                            reconnecting.set(false);
                        }
                    }
                }, "MQ Dispatcher " + queueName + " queue reconnector");

                // A reconnector thread is built on every failed ping but started only when the
                // flag was false; compareAndSet checks and sets in one step, so two ticks cannot
                // both start one.
                if (reconnecting.compareAndSet(false, true)) {
                    boolean started = false;
                    try {
                        queueReconnector.start();
                        started = true;
                    } finally {
                        // If start throws, the flag is reset so future pings are not blocked from
                        // reconnecting.
                        if (!started) {
                            reconnecting.set(false);
                        }
                    }
                }
            }
        } catch (Throwable th) {
            Thread thisThread = Thread.currentThread();
            String oldName = thisThread.getName();
            // Renamed for the duration of the log write so the entry names the pinger; the old
            // name is restored afterwards.
            thisThread.setName("MQ Error Queue pinger");

            ELTSystem.getLogFacility().warning().write(th);

            thisThread.setName(oldName);
        }
    }

    /**
     * Returns false when the queue is unusable, which triggers a reconnect attempt.
     */
    protected abstract boolean pingQueue();

    protected abstract void reconnectToQueue() throws MQException;
}
