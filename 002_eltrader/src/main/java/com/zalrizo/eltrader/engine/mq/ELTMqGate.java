/*
 * Manages one IBM MQ gate's life cycle. initialize copies the gate config into the static
 * MQEnvironment, optionally sets up a last-consumed-message-id persister, opens an error queue,
 * and creates one ELTMqDispatcher per connection config, keyed by connection name. The error and
 * status queues each have their own lock object: puts reconnect lazily when the queue reference is
 * null, and timer pingers are wired to the ping and reconnect helpers. Connections that publish
 * their state register with an up/down trigger whose callbacks put a formatted state message on
 * the status queue. uninitialize cancels pingers, closes queues and managers, and shuts
 * dispatchers down on parallel threads.
 */
package com.zalrizo.eltrader.engine.mq;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineException;
import com.zalrizo.eltrader.engine.ELTThreadGroup;
import com.zalrizo.eltrader.engine.util.ELTLastConsumedMessageIdPersisterFactory;
import com.zalrizo.eltrader.engine.util.ELTMultiConnectionsUpDownTrigger;
import com.zalrizo.eltrader.engine.util.IELTLastConsumedMessageIdPersister;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.sockets.ISocketFactory;
import com.zalrizo.util.sockets.JSSESocketFactory;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.text.TextFormatter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Class of IBM WebSphere MQ gate.
 */
class ELTMqGate {
    /**
     * The given config is handed to a new ELTMqGateConfig, and that object, not the argument, is
     * what getConfig and getEditableConfig return; the two put-options objects are created once
     * and reused for every put.
     */
    public ELTMqGate(IELTMqGateConfig config) {
        this.config = new ELTMqGateConfig(config);
        errorQueuePutOptions = new MQPutMessageOptions();
        statusQueuePutOptions = new MQPutMessageOptions();
        if (ELTMqUtils.DEBUG_) {
            ELTMqUtils.debug("Created MQ gate with config: " + getConfig());
        }
    }

    public IELTMqGateConfig getConfig() {
        return config;
    }

    ELTMqGateConfig getEditableConfig() {
        return config;
    }

    /**
     * initialized is set only after every step has run, so when failFast makes a step throw part
     * way, isInitialized stays false and a later call runs the whole sequence again; without
     * failFast, each failure is logged as a warning and initialization goes on.
     */
    public synchronized void initialize(boolean failFast) throws ELTEngineException {
        if (isInitialized()) {
            return;
        }

        ELTSystem.getLogFacility().info().write(2, "Initializing MQ gate ...");

        // A port of -1 means none was configured, so MQEnvironment keeps whatever port it already
        // had.
        if (getConfig().getPort() != -1) {
            MQEnvironment.port = getConfig().getPort();
        }
        // MQEnvironment fields are static, so these values apply to every queue manager connection
        // made afterwards in this JVM, including those opened by the dispatchers.
        MQEnvironment.hostname = getConfig().getHost();
        MQEnvironment.userID = getConfig().getUserId();
        MQEnvironment.password = getConfig().getUserPassword();
        MQEnvironment.channel = getConfig().getChannel();
        //below is necessary and cannot be customized as long as
        //we use IBM MQ classes for Java library:
        MQEnvironment.properties.put("transport", "MQSeries");

        // The configured MQ properties are put after "transport", so a "transport" key in the
        // config replaces that value.
        getConfig().getMqProperties().forEach(MQEnvironment.properties::put);

        String socketFactoryName = getConfig().getSSLSocketFactory();
        if (socketFactoryName != null) {
            ISocketFactory socketFactory = SocketFactoryManager.getSocketFactory(socketFactoryName);
            // Only a JSSESocketFactory exposes the SSLContext used below; any other type throws
            // IllegalArgumentException whatever failFast is set to.
            if (!(socketFactory instanceof JSSESocketFactory))
                throw new IllegalArgumentException("Socket factory specified in sslSocketFactory attribute (" +
                    socketFactoryName + ") should be instance of " + JSSESocketFactory.class.getSimpleName());
            MQEnvironment.properties.put("SSL Socket Factory",
                ((JSSESocketFactory) socketFactory).getSSLContext().getSocketFactory());
        }

        ELTMqUtils.setMqTraceLevel(getConfig().getMqTraceLevel());

        // With no persister implementation configured, getPersister returns null; after a
        // PersistentStorageException or BadConfigInfoException during initialization, the
        // persister is likewise discarded.
        if (getConfig().getPersisterImpl() != null) {
            persister = ELTLastConsumedMessageIdPersisterFactory.getInstance().createPersister(
                    getConfig().getPersisterImpl());
            Exception exception = null;
            try {
                persister.initialize(getConfig().getPersisterUrl());
            } catch (PersistentStorageException e) {
                exception = e;
            } catch (BadConfigInfoException e) {
                exception = e;
            } finally {
                // The exception is handled in finally after being captured, so the persister is
                // cleared before it is either rethrown as an ELTMqException or logged.
                if (exception != null) {
                    persister = null;
                    if (failFast) {
                        throw ELTMqExceptionFactory.createMqException(exception);
                    } else {
                        ELTSystem.getLogFacility().warning().write(exception);
                    }
                }
            }
        }

        MQQueueManager queueManager = null;
        errorQueue = null;
        // On a failed open, both manager and queue are closed and errorQueue is left null, so the
        // first reportToErrorQueue tries to connect again.
        if (getConfig().getErrorQueue() != null) {
            try {
                queueManager = ELTMqUtils.connectToManager(getConfig().getQManager());
                errorQueue = ELTMqUtils.connectToWriteQueue(queueManager, getConfig().getErrorQueue());
            } catch (MQException e) {
                ELTMqUtils.closeMQManagedObject(queueManager);
                ELTMqUtils.closeMQManagedObject(errorQueue);
                errorQueue = null;
                if (failFast) {
                    throw ELTMqExceptionFactory.createMqException(e);
                } else {
                    ELTSystem.getLogFacility().warning().write(e);
                }
            }

            // The interval check sits outside the try, so the pinger is scheduled even when
            // opening the queue failed; 0 disables pinging, and the same value serves as first
            // delay and period.
            int interval = getConfig().getWriteQueuePingInterval();
            if (interval != 0) {
                // Routes the pinger's hooks to the helpers that hold errorQueueLock, so pings and
                // reconnects never interleave with a put.
                errorQueuePinger = new ELTMqPinger("error") {
                    @Override
                    protected boolean pingQueue() {
                        return pingErrorQueue();
                    }

                    @Override
                    protected void reconnectToQueue() throws MQException {
                        reconnectErrorQueue();
                    }
                };
                GlobalSystem.getTimer().schedule(errorQueuePinger, interval, interval);
            }
        }
        if (getConfig().getConnectionConfigsCount() > 0) {
            ELTMqDispatcher dispatcher = null;
            for (IELTMqConnectionConfig config : getConfig().getConnectionConfigs()) {
                dispatcher = new ELTMqDispatcher(this, config);
                // A dispatcher goes into the map only after its initialize returns; one that
                // throws there is not registered, and the loop moves on when failFast is off.
                try {
                    dispatcher.initialize();
                    String connectionName = dispatcher.getConfig().getConnectionName();
                    dispatchers.put(connectionName, dispatcher);
                    if (dispatcher.getConfig().getPublishConnectionState() == ELTMqHandleMode.ON) {
                        // The status queue is opened lazily, on the first connection that asks to
                        // publish its state; later connections reuse it.
                        if (statusQueue == null)
                            initializeStatusQueue();
                        // initializeStatusQueue logs its failures instead of throwing, and
                        // upDownTrigger is only created when the queue opened, so a null here
                        // means no state listening for this connection.
                        if (statusQueue != null) { //if all exceptions was suppressed in initializeStatusQueue
                            ELTSystem.getLogFacility().debug().write(2,
                                    "Start listening for '" + connectionName + "' connection state change...");
                            upDownTrigger.startListening(new ELTConnectionName(connectionName));
                        }
                    }
                } catch (Exception e) {
                    if (failFast) {
                        throw ELTMqExceptionFactory.createMqException(e);
                    } else {
                        ELTSystem.getLogFacility().warning().write(0, e);
                    }
                }
            }
        }

        // Having zero dispatchers is only a warning; the gate is still marked initialized.
        if (dispatchers.size() < 1) {
            ELTSystem.getLogFacility().warning().write(0, "There were no MQ dispatchers created.");
        }

        ELTSystem.getLogFacility().info().write(2, "Done with initializing MQ gate.");
        initialized = true;
    }

    /**
     * initialized is reset here, so a later initialize call sets the gate up again.
     */
    public synchronized void uninitialize() {
        if (!isInitialized()) {
            return;
        }
        ELTSystem.getLogFacility().info().write(2, "Uninitializing MQ gate ...");
        // Each queue's connectionReference, the queue manager it was opened on, is closed before
        // the queue itself.
        if (errorQueuePinger != null) {
            errorQueuePinger.cancel();
        }

        if (errorQueue != null) {
            ELTMqUtils.closeMQManagedObject(errorQueue.connectionReference);
        }
        ELTMqUtils.closeMQManagedObject(errorQueue);
        errorQueue = null;

        if (statusQueuePinger != null) {
            statusQueuePinger.cancel();
        }

        if (statusQueue != null) {
            ELTMqUtils.closeMQManagedObject(statusQueue.connectionReference);
        }
        ELTMqUtils.closeMQManagedObject(statusQueue);
        statusQueue = null;

        // upDownTrigger is null when no connection ever got a status queue opened.
        if (upDownTrigger != null)
            upDownTrigger.stopListeningAll();

        // Dispatchers are shut down before the map is cleared, because uninitializeDispatchers
        // walks the map.
        uninitializeDispatchers();
        dispatchers.clear();
        initialized = false;

        ELTSystem.getLogFacility().info().write(2, "Done with uninitializing MQ gate.");
    }

    /**
     * Holds errorQueueLock across reconnect and put so a pinger reconnect cannot replace the queue
     * mid-put; an MQException from either reaches the caller.
     */
    void reportToErrorQueue(MQMessage errorMessage) throws MQException {
        synchronized (errorQueueLock) {
            if (errorQueue == null)
                reconnectErrorQueue();
            errorQueue.put(errorMessage, errorQueuePutOptions);
        }
    }

    /**
     * Connects to the gate's queue manager and opens the write queue on it; when the queue can't be
     * opened, the manager is closed again instead of left connected.
     */
    private MQQueue connectToWriteQueue(String queueName) throws MQException {
        MQQueueManager manager = ELTMqUtils.connectToManager(getConfig().getQManager());
        try {
            return ELTMqUtils.connectToWriteQueue(manager, queueName);
        } catch (MQException e) {
            ELTMqUtils.closeMQManagedObject(manager);
            throw e;
        }
    }

    /**
     * errorQueue is set to null before reconnecting, so if connecting throws it stays null and the
     * next report or ping retries from scratch.
     */
    private void reconnectErrorQueue() throws MQException {
        synchronized (errorQueueLock) {
            if (errorQueue != null) {
                ELTMqUtils.closeMQManagedObject(errorQueue.connectionReference);
            }
            ELTMqUtils.closeMQManagedObject(errorQueue);
            errorQueue = null;
            errorQueue = connectToWriteQueue(getConfig().getErrorQueue());
        }
    }

    /**
     * Same pattern as reconnectErrorQueue: close manager and queue, null the field, then reopen,
     * leaving null when the reopen throws.
     */
    private void reconnectStatusQueue() throws MQException {
        synchronized (statusQueueLock) {
            if (statusQueue != null) {
                ELTMqUtils.closeMQManagedObject(statusQueue.connectionReference);
            }
            ELTMqUtils.closeMQManagedObject(statusQueue);
            statusQueue = null;
            statusQueue = connectToWriteQueue(getConfig().getStatusQueue());
        }
    }

    /**
     * Helper method for pinger task.
     */
    private boolean pingErrorQueue() {
        // getInhibitPut reads a queue attribute from the queue manager, so it fails with
        // MQException when the connection is broken; a null queue also counts as not alive.
        synchronized (errorQueueLock) {
            if (errorQueue != null) {
                try {
                    errorQueue.getInhibitPut();
                } catch (MQException e) {
                    return false;
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Helper method for pinger task.
     */
    private boolean pingStatusQueue() {
        synchronized (statusQueueLock) {
            if (statusQueue != null) {
                try {
                    statusQueue.getInhibitPut();
                } catch (MQException e) {
                    return false;
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Each dispatcher is shut down on its own daemon thread so slow ones run in parallel; every
     * finished thread calls notifyAll on the engine proxy, waking the wait loop below.
     */
    private void uninitializeDispatchers() {
        if (dispatchers.size() > 0) {
            final Thread[] threads = new Thread[dispatchers.size()];
            int i = 0;
            for (final ELTMqDispatcher dispatcher : dispatchers.values()) {
                threads[i++] = ELTThreadGroup.createThreadAsDaemon(new Runnable() {
                    public void run() {
                        String connectionName = dispatcher.getConfig().getConnectionName();
                        dispatcher.uninitialize();
                        synchronized (ELTSystem.getEngineProxy()) {
                            ELTSystem.getEngineProxy().notifyAll();
                        }
                        ELTSystem.getLogFacility().debug().write(2,
                                "Completed uninitialization of MQ dispatcher for connection " + connectionName);
                    }
                }, "MQ connection uninitializer: '" + dispatcher.getConnectionName() + "'");
                // i was already incremented when storing the thread, so i - 1 indexes the thread
                // just created.
                threads[i - 1].start();
            }

            boolean oneMoreCycle = true;

            // Each cycle waits at most 300 ms or until a notify, then scans for live threads.
            // Example: three dispatchers, two finishing at once and one taking about a second:
            // early notifies wake the loop, it sees the slow thread alive, and it keeps polling
            // about every 300 ms until that thread ends. There is no overall limit: the loop ends
            // only when every thread has finished.
            while (oneMoreCycle) {
                synchronized (ELTSystem.getEngineProxy()) {
                    try {
                        ELTSystem.getEngineProxy().wait(300);
                    } catch (InterruptedException e) {
                        //ignore
                    }
                    // Reset here and set back to true by the scan below when any thread is still
                    // alive; interrupts are swallowed, so they only shorten one wait.
                    oneMoreCycle = false;
                }
                for (i = 0; i < threads.length; i++) {
                    if (threads[i].isAlive()) {
                        oneMoreCycle = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns null for a name that had no dispatcher registered.
     */
    protected ELTMqDispatcher getDispatcher(String connectionName) {
        return dispatchers.get(connectionName);
    }

    /**
     * Unlike the error queue, failures here are logged and never thrown, whatever failFast is; a
     * missing queue name logs an error and leaves statusQueue null.
     */
    private void initializeStatusQueue() {
        MQQueueManager queueManager = null;
        statusQueue = null;
        if (getConfig().getStatusQueue() != null) {
            try {
                queueManager = ELTMqUtils.connectToManager(getConfig().getQManager());
                statusQueue = ELTMqUtils.connectToWriteQueue(queueManager, getConfig().getStatusQueue());
                // The trigger is created only after both manager and queue opened, which is why
                // uninitialize checks it for null.
                upDownTrigger = new FIXConnectionsUpDownTrigger();
            } catch (MQException e) {
                ELTMqUtils.closeMQManagedObject(queueManager);
                ELTMqUtils.closeMQManagedObject(statusQueue);
                statusQueue = null;
                ELTSystem.getLogFacility().warning().write(e);
            }

            int interval = getConfig().getWriteQueuePingInterval();
            // The pinger is scheduled only when the queue actually opened, with interval 0 again
            // disabling it.
            if (statusQueue != null && interval != 0) {
                statusQueuePinger = new ELTMqPinger("status") {
                    @Override
                    protected boolean pingQueue() {
                        return pingStatusQueue();
                    }

                    @Override
                    protected void reconnectToQueue() throws MQException {
                        reconnectStatusQueue();
                    }
                };
                GlobalSystem.getTimer().schedule(statusQueuePinger, interval, interval);
            }
        } else {
            ELTSystem.getLogFacility().error().write(this,
                    "Could not initilize status queue: queue name is not specified");
        }
    }

    public IELTLastConsumedMessageIdPersister getPersister() {
        return persister;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    private class FIXConnectionsUpDownTrigger extends ELTMultiConnectionsUpDownTrigger {
        /**
         * Sentinel passed for up events, telling the Description placeholder to produce an empty
         * string instead of a reason name.
         */
        private static final int noReason = Integer.MIN_VALUE;

        protected void up(ELTConnectionName cname) {
            publishConnectionState(cname, true, noReason);
        }

        protected void down(ELTConnectionName cname, int reason) {
            publishConnectionState(cname, false, reason);
        }

        /**
         * Builds the message with the dispatcher's message format and write-queue encoding, fills
         * the gate's state-message template, and puts it on the status queue. Example: connection
         * "A" going down with reason r formats ConnectionName "A", State "disconnected",
         * Description from getDefaultReasonName(r); other placeholder names resolve to null.
         */
        private void publishConnectionState(ELTConnectionName connection, boolean ok, int reason) {
            IELTMqConnectionConfig config = getConfig().getConnectionConfig(connection.getName());
            ELTMqDispatcher dispatcher = getDispatcher(connection.getName());
            MQMessage mqMessage = ELTMqUtils.createPutMQMessage(dispatcher.getMessageFormat());
            byte[] correlId = config.getCorrelationId();
            // The connection's correlation id is copied only when configured; otherwise the
            // message keeps the one createPutMQMessage gave it.
            if (correlId != null) {
                mqMessage.correlationId = correlId;
            }
            final String messageString = TextFormatter.defaultFormat(getConfig().getStateMessageFormat(),
                    new IValueProvider() {
                        public Object getValue(Object parameter) {
                            if (parameter.equals("ConnectionName")) {
                                return connection.getName();
                            } else if (parameter.equals("State")) {
                                return ok ? "connected" : "disconnected";
                            } else if (parameter.equals("StateChangeTime")) {
                                // The time is taken when the formatter asks for it, not when the
                                // state changed upstream.
                                return new Date();
                            } else if (parameter.equals("Description")) {
                                return reason != noReason ? ELTMultiConnectionsUpDownTrigger.getDefaultReasonName(reason)
                                        : "";
                            }
                            return null;
                        }
                    });

            try {
                ELTMqUtils.writeFullAsString(mqMessage, messageString, dispatcher.getWriteQueueEncoding());
                if (ELTMqUtils.DEBUG_) {
                    ELTMqUtils.debug("Posting message to STATUS queue: " + messageString);
                }
                // Same lazy reconnect as the error queue, under statusQueueLock so it cannot race
                // the status pinger.
                synchronized (statusQueueLock) {
                    if (statusQueue == null)
                        reconnectStatusQueue();
                    statusQueue.put(mqMessage, statusQueuePutOptions);
                }
            } catch (Exception e) {
                ELTSystem.getLogFacility().error().write(0, e);
            }
        }
    }

    private ELTMqGateConfig config;

    /**
     * Keyed by connection name; a later connection config with the same name replaces the earlier
     * map entry.
     */
    private Map<String, ELTMqDispatcher> dispatchers = new HashMap<String, ELTMqDispatcher>();
    private boolean initialized;
    private IELTLastConsumedMessageIdPersister persister;

    private MQQueue errorQueue;
    /**
     * Guards errorQueue across reportToErrorQueue, reconnectErrorQueue and pingErrorQueue,
     * separately from the gate's own monitor used by initialize and uninitialize.
     */
    private Object errorQueueLock = new Object();
    private ELTMqPinger errorQueuePinger;
    private MQPutMessageOptions errorQueuePutOptions;

    private MQQueue statusQueue;
    /**
     * Plays the same role for statusQueue: the status pinger, reconnectStatusQueue and state
     * publishing all take it.
     */
    private Object statusQueueLock = new Object();
    private ELTMqPinger statusQueuePinger;
    private MQPutMessageOptions statusQueuePutOptions;

    /**
     * Assigned only in initializeStatusQueue, once a status queue has opened.
     */
    private ELTMultiConnectionsUpDownTrigger upDownTrigger;
}
