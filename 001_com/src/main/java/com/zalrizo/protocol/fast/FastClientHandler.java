/*
 * Serves the single connection of a FAST client. onConnection builds a protocol stack through the
 * factory and finds the FastClientSession in it. initialize makes that the current session and the
 * only entry in sessionHolder_, then onConnection opens the stack. Sends go through the superclass
 * with sessionHolder_ as the target list. Decoder trace level and the statistics flag are kept in
 * fields so a session created later inherits them in initialize. When the current session closes,
 * the holder is emptied and the handler is closed, which also closes the session's protocol stack.
 */
package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.IConnection;
import com.zalrizo.protocol.IConnectionHandlerSpec;
import com.zalrizo.protocol.IProtocol;
import com.zalrizo.protocol.IProtocolStack;
import com.zalrizo.protocol.fast.api.IFastListenerAssigner;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastProtocolStackFactory;
import com.zalrizo.protocol.fast.diagnose.FastTraceLevel;
import com.zalrizo.protocol.fast.error.FastException;
import com.zalrizo.protocol.fast.error.FastSessionResetException;
import com.zalrizo.util.GlobalSystem;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A fast client connection handler. Accepts a single connection.
 */
public class FastClientHandler extends FastConnectionHandler {

    /**
     * Copy-on-write list that holds at most one session, because initialize clears it before
     * adding; send can iterate it while initialize or onSessionClosed changes it.
     */
    protected final List<IFastSessionHandle> sessionHolder_;
    /**
     * Guards only the check-and-close in close, separately from the monitor on this used by
     * initialize and onSessionClosed, which calls close after leaving that monitor.
     */
    protected final Object closeLockObject_ = new Object();
    /**
     * Never reset to null, so after closing it still names the last session for getSession and
     * reportState.
     */
    protected volatile FastClientSession session_;
    /**
     * Level given to each new session in initialize and returned when a null session is queried.
     */
    protected volatile FastTraceLevel traceLevelForAllSessions_;
    /**
     * When true, initialize starts decoder statistics on the new session.
     */
    protected volatile boolean startStatsOnAllSessions_;

    public FastClientHandler(IConnectionHandlerSpec spec,
            IFastListenerAssigner listenerAssigner, FastMessageTemplate[] templates) {

        this(spec, null, listenerAssigner, templates);
    }

    /**
     * A null factory is replaced by DefaultFastClientProtocolStackFactory, so
     * protocolStackFactory_ is never null here.
     */
    public FastClientHandler(IConnectionHandlerSpec spec,
            IFastProtocolStackFactory protocolStackFactory, IFastListenerAssigner listenerAssigner,
            FastMessageTemplate[] templates) {

        super(
                spec,
                null != protocolStackFactory
                        ? protocolStackFactory
                        : new DefaultFastClientProtocolStackFactory(),
                listenerAssigner, templates
        );

        sessionHolder_ = new CopyOnWriteArrayList<IFastSessionHandle>();

        traceLevelForAllSessions_ = FastTraceLevel.OFF;

        startStatsOnAllSessions_ = false;
    }

    public final int send(FastMessageTemplate template, IFastMessage message,
            boolean waitForEncoderLock, boolean startNewSequence) throws FastException,
            FastSessionResetException, IOException {

        // Checks the handler's own open state, not the connection; a closed handler rejects the
        // send before any encoding.
        if (!isOpen()) {
            throw new IOException("Session is closed");
        }

        return send(template, message, sessionHolder_, waitForEncoderLock, startNewSequence);
    }

    /**
     * When the handler is already closed, the new connection is closed if open, any failure of
     * that close is only logged, and IllegalStateException is thrown naming the connection.
     */
    public void onConnection(IConnection connection) throws Exception {

        if (!isOpen()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Unable to handle client connection");
            if (connection.isOpen()) {
                sb.append(' ').append(connection);
                try {
                    connection.close();
                } catch (Throwable th) {
                    GlobalSystem.getLogFacility().error().write(th);
                }
            }
            sb.append("; handler is already closed.");
            throw new IllegalStateException(sb.toString());
        }

        IProtocolStack protocolStack = protocolStackFactory_.createProtocolStack(spec_, connection);

        // The session becomes the stack's listener and the holder's entry before the stack is
        // opened, so it is in place when the stack starts working.
        initialize(findClientFastSession(protocolStack));

        protocolStack.open();
    }

    /**
     * Synchronized with onSessionClosed; if the handler closed after onConnection's check, this
     * only logs a warning and keeps the previous session_.
     */
    protected synchronized void initialize(FastClientSession clientSession) throws Exception {

        if (isOpen()) {
            session_ = clientSession;
            session_.setDecoderTraceLevel(traceLevelForAllSessions_);
            if (startStatsOnAllSessions_) {
                session_.startDecoderStatsMesurement();
            }
            session_.getProtocolStack().setListener(session_);
            // Clearing first keeps the holder at one session when a new connection replaces an
            // earlier one.
            sessionHolder_.clear();
            sessionHolder_.add(session_);
            session_.initialize(this);
        } else {
            GlobalSystem.getLogFacility().warning().write(
                    "Fast client handler failed because isOpen() is false"
            );
        }
    }

    /**
     * Scans from the highest index down, so with three protocols it checks indexes 2, 1, 0 and the
     * highest FastClientSession wins; none at all throws IllegalStateException.
     */
    protected FastClientSession findClientFastSession(IProtocolStack protocolStack) {

        for (int index = protocolStack.getProtocolCount() - 1; 0 <= index; index--) {
            IProtocol protocol = protocolStack.getProtocol(index);
            if (protocol instanceof FastClientSession) {
                return (FastClientSession)protocol;
            }
        }

        throw new IllegalStateException(
                FastClientSession.class.getName() + " is not found in the protocol stack"
        );
    }

    public void onReadyForConnection() {

    }

    /**
     * The open check and super.close run under closeLockObject_, so a second caller that finds the
     * handler closed returns without touching the stack; closing the stack happens outside the
     * lock and its failure is only logged.
     */
    public final void close() {
        synchronized (closeLockObject_) {
            if (!isOpen()) {
                return;
            }
            super.close();
        }

        if (null != session_) {
            try {
                session_.getProtocolStack().close();
            } catch (Exception e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
    }

    /**
     * Notices for any session other than the current one are ignored, and an already empty holder
     * means this session's close was handled, so a duplicate notice returns early.
     */
    public void onSessionClosed(FastSession session) {

        synchronized (this) {
            if (session != session_) {
                return;
            }

            if (sessionHolder_.isEmpty()) {
                return;
            }

            sessionHolder_.clear();
        }

        // Runs outside the monitor on this, so close does not hold it while shutting the protocol
        // stack.
        close();
        super.onSessionClosed(session);
    }

    protected final List<IFastSessionHandle> getAllSessions() {

        return sessionHolder_;
    }

    final IFastSessionHandle getSession() {

        return session_;
    }

        /**
         * The flag makes sessions created later start statistics too, not only the current one.
         */
        public final void startAllDecoderStatsMesurements() {

        startStatsOnAllSessions_ = true;
        startDecoderStatsMesurement(session_);
    }

    public final void startDecoderStatsMesurement(IFastSessionHandle session) {

        // A null session, as before any connection, is ignored; a non-null one must be a
        // FastSession or the cast fails.
        if (null != session) {
            ((FastSession)session).startDecoderStatsMesurement();
        }
    }

    public final void resetAllDecoderStatsMeasurements() {

        resetDecoderStatsMeasurement(session_);
    }

    public final void resetDecoderStatsMeasurement(IFastSessionHandle session) {

        if (null != session) {
            ((FastSession)session).resetDecoderStatsMeasurement();
        }
    }

    public final void stopAllDecoderStatsMeasurements() {

        startStatsOnAllSessions_ = false;
        stopDecoderStatsMeasurement(session_);
    }

    public final void stopDecoderStatsMeasurement(IFastSessionHandle session) {

        if (null != session) {
            ((FastSession)session).stopDecoderStatsMeasurement();
        }
    }

    public final FastTraceLevel getDecoderTraceLevel(IFastSessionHandle session) {

        // A null session yields the all-sessions level, e.g. OFF until setTraceLevelForAllDecoders
        // changes it.
        return null != session ? ((FastSession)session).getDecoderTraceLevel() : traceLevelForAllSessions_;
    }

    /**
     * Stores the level for future sessions and applies it to the current one, if any.
     */
    public final void setTraceLevelForAllDecoders(FastTraceLevel traceLevel) {

        traceLevelForAllSessions_ = traceLevel;
        setDecoderTraceLevel(traceLevelForAllSessions_, session_);
    }

    public void setDecoderTraceLevel(FastTraceLevel traceLevel, IFastSessionHandle session) {

        if (null != session) {
            ((FastSession)session).setDecoderTraceLevel(traceLevel);
        }
    }

    public final void reportState(final StringBuilder sb, final String prefix, final boolean detail) {

        // One header line with the session or "not connected", then handler measurements and
        // session state indented four spaces past the prefix.
        sb.append(prefix).append(null != session_ ? session_.toString() : "not connected").append("\n");

        final String DETAIL_PREFIX = prefix + "    ";

        measurement_.reportState(sb, DETAIL_PREFIX, detail);

        if (null != session_) {
            session_.reportState(sb, DETAIL_PREFIX, detail);
        }
    }
}
