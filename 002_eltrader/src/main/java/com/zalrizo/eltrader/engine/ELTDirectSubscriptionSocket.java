/*
 * Carries engine subscriptions and messages between two peers over one socket, using frames that
 * each start with an int type: message, subscribe or unsubscribe. start opens a buffered object
 * output stream and launches a Worker thread that reads the peer's frames. Incoming messages go to
 * the local subscription manager's listeners, and incoming subscribe or unsubscribe frames update
 * remoteSubscriptions, which sendDirectMessage checks before forwarding anything. subscribe and
 * unsubscribe track in subscriptionStates what this side has already requested from the peer, so
 * only changes are sent. This object's monitor guards socket, worker and the streams; stop nulls
 * the streams as the worker's exit signal, and the worker clears state and notifies waiters when
 * it ends.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.fieldgroup.ELTFieldGroupContentIndexed;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTMessageCache;
import com.zalrizo.eltrader.message.filter.IELTMessageFilter;
import com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.NoSynchBufferedInputStream;
import com.zalrizo.util.NoSynchBufferedOutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.HashMap;

final class ELTDirectSubscriptionSocket {
    private static final boolean DEBUG_ENABLED = false;

    /**
     * The first int of every frame; the worker's switch dispatches on these values.
     */
    private static final int MSG_TYPE_MESSAGE = 0;
    private static final int MSG_TYPE_SUBSCRIBE = 1;
    private static final int MSG_TYPE_UNSUBSCRIBE = 2;

    /**
     * Assigned by start; set back to null by stop or by the worker when it ends.
     */
    private Socket socket;
    /**
     * Local listeners; the worker hands each incoming message to them through updateSubscribers.
     */
    private ELTSubscriptionManager subscriptionManager = new ELTSubscriptionManager();
    /**
     * Keyed by connection name: what the peer asked this side to send. The worker writes it and
     * sendDirectMessage reads it, both under this map's own lock.
     */
    private HashMap remoteSubscriptions = new HashMap();
    /**
     * Keyed by connection name: the admin and app flags already requested from the peer. It is
     * cleared whenever the socket is torn down, so the next resubscribe sends every subscription
     * again.
     */
    private HashMap subscriptionStates = new HashMap();

    /**
     * Non-null exactly while running; isRunning and the guards in the send methods test it.
     */
    private Worker worker = null;
    /**
     * Created by start; stop sets it to null, after which sendDirectMessage writes nothing.
     */
    private ObjectOutput output = null;
    /**
     * Created by the worker; stop sets it to null, and the worker's loop checks for that before
     * each read.
     */
    private ObjectInput input = null;

    /** The adapter that owns this object. If non-<tt>null</tt>, it is disconnected when the worker thread
     *  terminates because of an exception.
     */
    ELTOutwardEngineAdapterBase owner_ = null;

    /**
     * Leaves owner_ null, so a worker failure disconnects nothing.
     */
    ELTDirectSubscriptionSocket() {}

    //-------------------------- Secondary Ctor ---------------------------------------------------------------------//

    /** Equivalent to:
     *   <pre>
     *     ELTDirectSubscriptionSocket();
     *     owner_ = owner;
     *   </pre>
     *
     * @see #ELTDirectSubscriptionSocket()
     */
    ELTDirectSubscriptionSocket(ELTOutwardEngineAdapterBase owner) {
        this();
        owner_ = owner;
    }

    //-------------------------- start() ----------------------------------------------------------------------------//

    synchronized void start(Socket socket) throws IOException {
        // A second start is refused only while a worker is set; once stop or the worker's exit
        // clears it, start may be called again.
        if (worker != null) throw new IllegalStateException("Already started.");
        if (socket == null) throw new IllegalArgumentException();

        this.socket = socket;
        worker = new Worker();

        // The output stream is created and flushed before the worker starts, so its serialization
        // header reaches the peer at once; the peer's ObjectInputStream constructor blocks until
        // that header arrives, just as this side's worker does in turn.
        output = new ObjectOutputStream(new NoSynchBufferedOutputStream(this.socket.getOutputStream(), 1000));
        output.flush();

        // Once started, the worker's first step is a notify under this monitor, which wakes the
        // wait below; wait also releases the monitor so the worker can enter that block.
        worker.start();

        try {
            while (!worker.isAlive()) wait();
        } catch (InterruptedException ie) {
            // The thread is already running at this point, and worker stays assigned when the
            // interruption is reported as IllegalStateException.
            ELTSystem.getLogFacility().error().write(ie);
            throw new IllegalStateException("Cannot start worker thread.");
        }
    }

    //-------------------------- isRunning() ------------------------------------------------------------------------//

    synchronized boolean isRunning() {
        // True as soon as start has created the worker, even before the worker has opened its
        // input stream.
        return worker != null;
    }

    //-------------------------- stop() -----------------------------------------------------------------------------//

    void stop() {
        // Stops and waits for the worker thread to finish.
        stop(true);
    }

    /**
     * With join false, as after a write failure in sendDirectMessage, only the finally block runs:
     * the socket closes, the worker's pending read fails, and because input is already null the
     * worker skips its warning.
     */
    synchronized void stop(boolean join) {
        if (worker == null) return;

        // Nulling the streams is the stop signal: the worker checks input before each read, and
        // its exception handler uses it to tell an expected failure from one worth logging.
        output = null;
        input = null;

        try {
            if (join && worker.isAlive()) {
                // The socket is closed first to end a blocked read, and wait releases this
                // monitor so the worker can reach its exit check and clear worker.
                try {
                    socket.close();
                } catch (Throwable ex) {
                }
                while (worker != null) wait();
            }
        } catch (InterruptedException ie) {
            // An interrupted join is logged at debug level only; the finally block still tears
            // everything down.
            ELTSystem.getLogFacility().debug().write(ie);
        } finally {
            // Repeats the close for the non-join path; a second close of the same socket has no
            // further effect.
            if (socket != null) try {
                socket.close();
            } catch (Throwable ex) {
            }
            socket = null;
            worker = null;

            // With the requested flags forgotten, the next resubscribe sends each local
            // subscription afresh.
            subscriptionStates.clear();
        }
    }

    //-------------------------- sendDirectMessage() ----------------------------------------------------------------//

    synchronized void sendDirectMessage(ELTMessage message) {
        // Returns silently when not running, or when stop has already nulled output.
        if (worker == null) return;
        if (output != null) {
            try {
                // Forwarding depends on the peer's request for this connection name: with no entry
                // nothing is sent, admin messages need sendAdminMsgs_, and all others need
                // sendAppMsgs_.
                synchronized (remoteSubscriptions) {
                    RemoteSubscription subscription = (RemoteSubscription) remoteSubscriptions.get(message.connectionName());
                    if (subscription == null) return;
                    if (message.isAdminType() && !subscription.sendAdminMsgs_) return;
                    if (!message.isAdminType() && !subscription.sendAppMsgs_) return;
                }

                // Frame layout: type, message metadata id, then the indexed field content. The
                // peer's worker reads them in this order and uses the id to get a message object
                // from its cache.
                output.writeInt(MSG_TYPE_MESSAGE);
                output.writeInt(message.getMessageMetaDataId());
                ((ELTFieldGroupContentIndexed) message.getFields().getInternalContent()).writeExternal(output);
                output.flush();
            } catch (IOException ioe) {
                // A failed write is logged, and the socket stops without waiting for the worker.
                ELTSystem.getLogFacility().warning().write(2, ioe);
                stop(false);
            }
        }
    }

    //-------------------------- subscribe() ------------------------------------------------------------------------//

    synchronized void subscribe(IEventListener listener, String connectionName, IELTMessageFilter filter,
                                boolean listenAdminMsgs, boolean listenAppMsgs) {
        // The subscription is registered locally even when not running, and is then sent by a
        // later resubscribe. A frame goes out only when the request widens what was already asked
        // for.
        synchronized (subscriptionManager) {
            subscriptionManager.subscribe(listener, connectionName, filter, listenAdminMsgs, listenAppMsgs, false);
            sendSubscriptionUpdate(connectionName, listenAdminMsgs, listenAppMsgs);
        }
    }

    /**
     * Returns when not running; the caller's subscription stays registered and is sent by
     * resubscribe.
     */
    private synchronized void sendSubscriptionUpdate(String connectionName, boolean listenAdminMsgs, boolean listenAppMsgs) {
        if (worker == null) return;

        try {
            SubscriptionState ss = (SubscriptionState) subscriptionStates.get(connectionName);
            if (ss == null) {
                // A connection seen for the first time starts with neither kind requested.
                ss = new SubscriptionState(connectionName, false, false);
                subscriptionStates.put(connectionName, ss);
            }

            // Example: with admin already requested and app not, an admin-only request returns
            // here, while an app request sends admin=true and app=true. The frame always carries
            // the union of flags, because the peer's worker replaces both flags on every
            // subscribe.
            if ((!listenAdminMsgs || ss.listenAdminMsgs_) && (!listenAppMsgs || ss.listenAppMsgs_)) return;

            output.writeInt(MSG_TYPE_SUBSCRIBE);
            ELTAsciiUtilityFunctions.writeStringAsAscii(output, connectionName);
            output.writeBoolean(listenAdminMsgs || ss.listenAdminMsgs_);
            output.writeBoolean(listenAppMsgs || ss.listenAppMsgs_);
            output.flush();

            // The flags are updated only after a successful flush, so a failed write leaves the
            // previous state in place.
            if (listenAdminMsgs) ss.listenAdminMsgs_ = true;
            if (listenAppMsgs) ss.listenAppMsgs_ = true;
        } catch (IOException ioe) {
            ELTSystem.getLogFacility().error().write(ioe);
        }
    }

    //-------------------------- resubscribe() ----------------------------------------------------------------------//

    synchronized void resubscribe() {
        // Replays every local subscription; after teardown, the first visit for a connection sends
        // a frame, and later visits send only if they widen it.
        synchronized (subscriptionManager) {
            ELTSubscriptionManager.SubscriptionVisitor visitor = new ELTSubscriptionManager.SubscriptionVisitor() {
                public void visit(IEventListener listener, String connectionName,
                                  boolean listenAdminMsgs, boolean listenAppMsgs, boolean hasFilter) {
                    sendSubscriptionUpdate(connectionName, listenAdminMsgs, listenAppMsgs);
                }
            };
            subscriptionManager.visitSubscriptions(visitor);
        }
    }

    //-------------------------- unsubscribe() ----------------------------------------------------------------------//

    synchronized void unsubscribe(IEventListener listener, String connectionName, IELTMessageFilter filter,
                                  boolean listenAdminMsgs, boolean listenAppMsgs) {
        try {
            synchronized (subscriptionManager) {
                // Counts are read before removal: counters[0] is paired with admin and counters[1]
                // with app. A count of 1 means this listener is the last of that kind.
                int[] counters = subscriptionManager.getSubscribersCount(connectionName);
                subscriptionManager.unsubscribe(listener, connectionName, filter, listenAdminMsgs, listenAppMsgs, true);

                // Example: admin count 1, app count 3, and a listener on both kinds gives
                // dropAdmin true and dropApp false. The frame then tells the peer to clear only
                // its admin flag.
                boolean dropAdmin = counters[0] == 1 && listenAdminMsgs;
                boolean dropApp = counters[1] == 1 && listenAppMsgs;
                if (!(dropAdmin || dropApp)) return;

                // The last listener of the given message type on connectionName is gone: update the state and
                // send an unsubscription.
                SubscriptionState ss = (SubscriptionState) subscriptionStates.get(connectionName);
                // No recorded state means nothing was ever requested from the peer, for example
                // after a subscribe while not running, so no frame is sent.
                if (ss == null) return;

                if (dropAdmin) ss.listenAdminMsgs_ = false;
                if (dropApp) ss.listenAppMsgs_ = false;

                // The entry goes once neither kind is wanted, so a later subscribe starts from
                // both flags false.
                if (!ss.listenAdminMsgs_ && !ss.listenAppMsgs_) subscriptionStates.remove(connectionName);

                output.writeInt(MSG_TYPE_UNSUBSCRIBE);
                ELTAsciiUtilityFunctions.writeStringAsAscii(output, connectionName);
                // In an unsubscribe frame, the flags name the kinds to drop, not the kinds kept.
                output.writeBoolean(dropAdmin);
                output.writeBoolean(dropApp);
                output.flush();
            }
        } catch (IOException ioe) {
            ELTSystem.getLogFacility().error().write(ioe);
        }
    }

    //-------------------------- getSubscribedConnectionsCount() ----------------------------------------------------//

    int getSubscribedConnectionsCount() {
        // Holds only the manager's lock, not this object's monitor.
        synchronized (subscriptionManager) {
            return subscriptionManager.getSubscribedConnectionsCount();
        }
    }

    //-------------------------- WORKER CLASS -----------------------------------------------------------------------//

    private class Worker extends Thread {
        Worker() {
            // Built inside start after socket is assigned, so the thread name includes the
            // socket's string form.
            super("Engine direct subscription socket : " + socket);
        }

        public void run() {
            ObjectInput tempIn = null;

            // This synch. also ensures that "input" is visible in this thread (i.e. there's a MEM-BAR at the sync. exit)
            synchronized (ELTDirectSubscriptionSocket.this) {
                // start cannot continue until this block exits and releases the monitor.
                ELTDirectSubscriptionSocket.this.notify();

                try {
                    // Building this stream reads the peer's serialization header, which the peer
                    // sends when it opens its output stream; the buffer is 8096 bytes.
                    input = new ObjectInputStream(new NoSynchBufferedInputStream(socket.getInputStream(), 8096));
                    // Reads go through this local copy, because stop nulls the field, which serves
                    // only as the exit signal.
                    tempIn = input;
                } catch (IOException ioe) {
                    // On failure, the same teardown as stop runs, and notifyAll wakes a stop that
                    // is waiting for worker to become null.
                    try {
                        socket.close();
                    } catch (IOException ex) {
                    }
                    socket = null;
                    worker = null;
                    subscriptionStates.clear();
                    ELTDirectSubscriptionSocket.this.notifyAll();
                    return;
                }
            }

            // Supplies the message object for each incoming metadata id.
            ELTMessageCache messageCache = ELTMessageCache.createCache();
            int msgType = -1;

            // Work buffer for ASCII string reads
            StringBuilder sb = new StringBuilder();
            String connectionName = null;
            boolean listenAdminMsgs = false;
            boolean listenAppMsgs = false;

            ELTMessage message = null;

            try {
                while (true) {
                    // Checking before each blocking read lets stop end the loop between frames;
                    // the return still passes through the finally block.
                    synchronized (ELTDirectSubscriptionSocket.this) {
                        if (input == null) return;
                    }

                    msgType = tempIn.readInt();

                    switch (msgType) {
                        case MSG_TYPE_MESSAGE:
                            // Further checks between the reads of one frame let a stop take effect
                            // partway through a frame.
                            synchronized (ELTDirectSubscriptionSocket.this) {
                                if (input == null) return;
                            }

                            message = messageCache.getMessage(tempIn.readInt());

                            synchronized (ELTDirectSubscriptionSocket.this) {
                                if (input == null) return;
                            }

                            ((ELTFieldGroupContentIndexed) message.getFields().getInternalContent()).readExternal(tempIn, sb);
                            // Listeners run on this worker thread, without this object's monitor
                            // held.
                            subscriptionManager.updateSubscribers(message);
                            break;
                        case MSG_TYPE_SUBSCRIBE:
                        case MSG_TYPE_UNSUBSCRIBE:
                            synchronized (ELTDirectSubscriptionSocket.this) {
                                if (input == null) return;
                            }

                            // Subscribe and unsubscribe frames share one layout: ASCII connection
                            // name, admin flag, app flag.
                            connectionName = ELTAsciiUtilityFunctions.readStringAsAscii(tempIn, sb);
                            listenAdminMsgs = tempIn.readBoolean();
                            listenAppMsgs = tempIn.readBoolean();

                            synchronized (remoteSubscriptions) {
                                // A subscribe replaces both flags. An unsubscribe clears only the
                                // flagged kinds and removes the entry once neither remains; an
                                // unsubscribe with both flags false removes the entry outright.
                                if (msgType == MSG_TYPE_SUBSCRIBE) {
                                    RemoteSubscription rs = (RemoteSubscription) remoteSubscriptions.get(connectionName);
                                    if (rs == null) {
                                        rs = new RemoteSubscription(connectionName, listenAdminMsgs, listenAppMsgs);
                                        remoteSubscriptions.put(connectionName, rs);
                                    } else {
                                        rs.sendAdminMsgs_ = listenAdminMsgs;
                                        rs.sendAppMsgs_ = listenAppMsgs;
                                    }
                                } else if (listenAdminMsgs || listenAppMsgs) {
                                    RemoteSubscription rs = (RemoteSubscription) remoteSubscriptions.get(connectionName);
                                    if (rs != null) {
                                        if (listenAdminMsgs) rs.sendAdminMsgs_ = false;
                                        if (listenAppMsgs) rs.sendAppMsgs_ = false;
                                        if (!rs.sendAdminMsgs_ && !rs.sendAppMsgs_) remoteSubscriptions.remove(connectionName);
                                    }
                                } else {
                                    remoteSubscriptions.remove(connectionName);
                                }
                            }

                            break;
                        // Any other type value reads no payload; the loop reads the next int as a
                        // new type.
                        default:
                    }
                }
            } catch (Exception ex) {
                synchronized (ELTDirectSubscriptionSocket.this) {
                    // Any exception ends the loop. A warning is logged only if not stopped and not
                    // end of stream, since a stop closes the socket and makes the read fail.
                    if (input != null && !(ex instanceof EOFException))
                        ELTSystem.getLogFacility().warning().write(2, ex);
                }

                // The owner is disconnected on a separate daemon thread rather than on this worker
                // thread.
                if (owner_ != null) {
                    ELTThreadGroup.createThreadAsDaemon(new Runnable() {
                        public void run() { owner_.disconnect(); }
                    }, "Outward adapter disconnector: " + owner_.getComponentName()).start();
                }
            } finally {
                synchronized (ELTDirectSubscriptionSocket.this) {
                    // If stop has already nulled socket, it also did the teardown; either way,
                    // notifyAll wakes a stop waiting for worker to become null.
                    if (socket != null) {
                        try {
                            socket.close();
                            socket = null;
                            worker = null;

                            subscriptionStates.clear();
                        } catch (Exception ex) {
                        }
                    }
                    ELTDirectSubscriptionSocket.this.notifyAll();
                }
            }
        }
    }

    //-------------------------- Remote Subscription Class ----------------------------------------------------------//

    private static class RemoteSubscription {
        /**
         * What the peer asked this side to send for one connection.
         */
        final String connectionName_;
        boolean sendAdminMsgs_;
        boolean sendAppMsgs_;

        RemoteSubscription(String connectionName, boolean listenAdminMsgs, boolean listenAppMsgs) {
            connectionName_ = connectionName;
            sendAdminMsgs_ = listenAdminMsgs;
            sendAppMsgs_ = listenAppMsgs;
        }
    }

    //-------------------------- Subscription State Class -----------------------------------------------------------//

    private static class SubscriptionState {
        /**
         * What this side has asked the peer to send for one connection.
         */
        final String connectionName_;
        boolean listenAdminMsgs_;
        boolean listenAppMsgs_;

        SubscriptionState(String connectionName, boolean listenAdminMsgs, boolean listenAppMsgs) {
            connectionName_ = connectionName;
            listenAdminMsgs_ = listenAdminMsgs;
            listenAppMsgs_ = listenAppMsgs;
        }
    }
}
