/*
 * Decodes FAST messages from a stream connection as one protocol layer. Both receiveUpFromBelow
 * and pullUpFromAbove call readMessage, which reads a presence map and a template id, looks up the
 * template in the decoder context and decodes the message. A template-transfer message registers a
 * new template instead of being returned. Decoded messages go to the layer above or to the stack
 * listener, whose onUpdate hands them to the IFastListener. initialize must run before open or
 * close, since both use handler_. Stats calls swap measurement_ between a no-op and an active
 * recorder, and the trace level picks one of two input streams built over the same connection
 * stream.
 */
package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.IProtocolSpec;
import com.zalrizo.protocol.IProtocolStackListener;
import com.zalrizo.protocol.IStreamBasedConnection;
import com.zalrizo.protocol.ProtocolBase;
import com.zalrizo.protocol.fast.api.IFastListener;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.context.FastDecoderContext;
import com.zalrizo.protocol.fast.context.IFastDecoderContext;
import com.zalrizo.protocol.fast.diagnose.FastInputStream;
import com.zalrizo.protocol.fast.diagnose.FastNoTraceInputStream;
import com.zalrizo.protocol.fast.diagnose.FastTraceLevel;
import com.zalrizo.protocol.fast.diagnose.FastTracingInputStream;
import com.zalrizo.protocol.fast.util.BitVectorReader;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.execstats.ExecStatsRecord;
import com.zalrizo.util.execstats.ExecStatsRecordNanos;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal representation of a session for the server
 */
public abstract class FastSession
    extends ProtocolBase
    implements IProtocolStackListener, IFastSession, IFastSessionHandle {

    /**
     * Built once by createDecoderContext; holds the registered templates and per-message decode
     * state, and is passed to both input streams.
     */
    protected final IFastDecoderContext decoderContext_;
    /**
     * Set by initialize; open and close dereference it.
     */
    protected volatile FastConnectionHandler handler_;
    protected volatile IFastListener listener_;

    /**
     * Makes the isOpen check and super.close one step, so concurrent close calls do not both run
     * super.close.
     */
    protected final Object closeLockObject_ = new Object();

    protected final NoOpMeasurement noOp_;
    protected final FastSession.ActiveMeasurement active_;
    /**
     * Points at either noOp_ or active_; volatile so a switch made by the stats methods on another
     * thread reaches the decoding thread.
     */
    protected volatile FastSession.IFastDecoderMeasurement measurement_;

    protected volatile FastTracingInputStream traceStream_;
    protected volatile FastNoTraceInputStream noTrace_;
    /**
     * Null until the connection has an input stream; otherwise one of traceStream_ or noTrace_,
     * chosen by trace level.
     */
    protected volatile FastInputStream inStream_;

    public FastSession(final IProtocolSpec spec) {
        super(spec);
        decoderContext_ = createDecoderContext(spec);

        active_ = new FastSession.ActiveMeasurement();
        noOp_ = new FastSession.NoOpMeasurement();
        // Statistics start disabled.
        measurement_ = noOp_;
    }

    /**
     * Only valid as the bottom layer. Returns null if waitForOpenIfNecessary reports false, and
     * returns inMsg when readMessage yields null (unknown template or template definition).
     */
    public Object pullUpFromAbove(final Object inMsg) throws Exception {
        if (null != protocolBelow_) {
            throw new UnsupportedOperationException("Pull data method can only be " +
                "used if " + getClass() + " is the bottom of the protocol stack." +
                "  Currently " + protocolBelow_.getClass() + " is below " +
                getClass());
        }

        if (!waitForOpenIfNecessary()) {
            return null;
        }

        final IFastMessage msg = readMessage();

        return ((null != msg) ? msg : inMsg);
    }

    /**
     * Receives data from below.
     * @param inMsg The data from below.
     * @return The data pushed up the stack.
     */
    public Object receiveUpFromBelow(final Object inMsg) throws Exception {
        if (!waitForOpenIfNecessary()) {
            return null;
        }

        final IFastMessage msg = readMessage();

        // A decoded message replaces inMsg; without one, inMsg is passed on unchanged.
        if (null != protocolAbove_) {
            return protocolAbove_.receiveUpFromBelow(
                (null != msg) ? msg : inMsg);
        }

        // With no layer above, the stack listener gets the message; its exceptions are logged and
        // turn the result into null.
        final IProtocolStackListener listener = stack_.getListener();

        if (null != listener) {
            try {
                return listener.onUpdate((null != msg) ? msg : inMsg);
            }
            catch (final Throwable t) {
                GlobalSystem.getLogFacility().error().write(t);
                return null;
            }
        }

        return ((null != msg) ? msg : inMsg);
    }

    /**
     * Method reads message from connected input stream and decodes
     * it to {@link IFastMessage}
     *
     * @return Decoded message, or null if the template is not registered
     * or the message was a template definition
     * @throws Exception if some error occurs during message decoding
     */
    protected IFastMessage readMessage() throws Exception {
        // Closes out the previous message first: with active stats, this records the time the
        // application spent since the last decode ended.
        measurement_.finishProcessingMsg();

        // Streams are built lazily on the first read.
        if (null == inStream_) {
            initializeStreamsIfPossible();
        }

        final IFastDecoderContext decoderContext = getDecoderContext();

        try {
            // Start new message
            decoderContext.startDecodingMessage();

            // The presence map comes before the template id, so it is decoded first into the
            // context's reader, which the template's decode then consumes.
            final BitVectorReader pmapReader = decoderContext.getMessagePresenceMapReader();

            inStream_.decodePresenceMap(pmapReader);

            // The clock starts after the presence map, so decoder time excludes reading it.
            measurement_.startDecodingMsg();

            // Get the template to decode the message from template with the id
            int templateId = inStream_.decodeTemplateId();

            final boolean skipResetTemplate;

            // A negative id carries a flag: -5 selects template 5 with skipResetTemplate true; 5
            // selects template 5 with it false.
            if (0 > templateId) {
                skipResetTemplate = true;
                templateId = -templateId;
            }
            else {
                skipResetTemplate = false;
            }

            FastMessageTemplate template;
            template = decoderContext.get(templateId);

            // Unknown ids are logged and yield null; the finally block still ends the decode.
            if (null == template) {
                // Template not registered
                GlobalSystem.getLogFacility().error().write("Template with id " + templateId + " is not registered.");

                return null;
            }

            // Create Message for the template
            final IFastMessage result =
                template.decode(
                    inStream_,
                    decoderContext,
                    pmapReader,
                    getListener(),
                    skipResetTemplate);

            if (null == result) {
                return null;
            }

            // Identity check: only the context's own template-transfer template is treated as a
            // definition.
            if (decoderContext.getTemplateTransferTemplate() != template) {
                return result;
            }
            else {
                try {
                    // Converts the decoded definition into a template and registers it, so later
                    // messages with its id resolve; the listener is told, its errors logged, and
                    // null is returned so callers fall back to inMsg.
                    final FastMessageTemplate newTemplate =
                        (
                            (TemplateTransferTemplate) template).getTemplate(
                            result);

                    decoderContext.register(newTemplate);

                    try {
                        getListener().onTemplateReceived(newTemplate);
                    }
                    catch (final Throwable t) {
                        GlobalSystem.getLogFacility().error().write(t);
                    }

                    return null;
                }
                finally {
                    // The transfer message is cleared once the template has been extracted,
                    // whether or not that succeeded.
                    result.clear();
                }
            }
        }
        finally {
            // Runs on every exit, including unknown templates and exceptions, so per-message state
            // and the decode end stamp are always closed.
            decoderContext.finishDecodingMessage();
            inStream_.finishDecodingMessage();
            measurement_.finishDecodingMsg();
        }
    }

    /**
     * Order: open the base, send the encoder's initialization templates to this session alone, run
     * onOpen, then notify the listener, logging its errors.
     */
    public void open() throws Exception {
        super.open();

        final List<FastMessageTemplate>initializationTemplates = handler_.getEncoderContext().getInitializationTemplates();

        if ((null != initializationTemplates) && !initializationTemplates.isEmpty()) {
            final List<IFastSessionHandle> msgs = new ArrayList<IFastSessionHandle>(1);

            msgs.add(this);

            handler_.sendTemplates(initializationTemplates, msgs);
        }

        onOpen();

        try {
            getListener().onSessionOpened(this);
        }
        catch (final Throwable t) {
            GlobalSystem.getLogFacility().error().write(t);
        }
    }

    /**
     * Subclass hook; runs after initialization templates are sent and before the listener hears of
     * the open.
     */
    protected void onOpen() throws Exception {
    }

    /**
     * Only IFastMessage values reach the listener; its exceptions are logged, and the message is
     * returned unchanged either way.
     */
    public Object onUpdate(final Object message) {
        if (message instanceof IFastMessage) {
            try {
                getListener().onMessageReceived((IFastMessage) message, this);
            }
            catch (final Throwable t) {
                GlobalSystem.getLogFacility().error().write(getClass().getSimpleName() + " listener " +
                    "could not process message: " + message);
                GlobalSystem.getLogFacility().error().write(t);
            }
        }

        return message;
    }

    public void close() throws Exception {
        synchronized (closeLockObject_) {
            if (!isOpen()) {
                return;
            }

            super.close();
        }

        // Runs outside the lock and only when this call found the session open.
        handler_.onSessionClosed(this);
    }

    public void startDecoderStatsMesurement() {
        // active_ keeps samples from earlier runs until resetDecoderStatsMeasurement is called.
        measurement_ = active_;
    }

    public void resetDecoderStatsMeasurement() {
        active_.reset();
    }

    /**
     * After a restart, the zeroed start stamp makes the first finishProcessingMsg skip the stale
     * interval from before the pause.
     */
    public void stopDecoderStatsMeasurement() {
        measurement_ = noOp_;
        active_.stop();
    }

    public final FastTraceLevel getDecoderTraceLevel() {
        return decoderContext_.getTraceLevel();
    }

    public final void setDecoderTraceLevel(final FastTraceLevel traceLevel) {

        // Re-selecting the stream is needed only when the level actually changes.
        if (traceLevel == decoderContext_.getTraceLevel()) {
            return;
        }

        decoderContext_.setTraceLevel(traceLevel);
        initializeStreamsIfPossible();
    }

    /**
     * Returns untouched if the connection has no input stream yet. Both streams are built once;
     * each call then picks noTrace_ for OFF and traceStream_ for any other level.
     */
    protected final synchronized void initializeStreamsIfPossible() {
        if (null == getStreamBasedConnection().getInputStream()) {
            return;
        }

        if (null == inStream_) {
            traceStream_ =
                    new FastTracingInputStream(
                            getStreamBasedConnection().getInputStream(),
                            getDecoderContext());

            noTrace_ =
                    new FastNoTraceInputStream(
                            getStreamBasedConnection().getInputStream(),
                            getDecoderContext());
        }

        inStream_ =
                (FastTraceLevel.OFF == decoderContext_.getTraceLevel()) ?
                                             noTrace_ : traceStream_;
    }

    protected final IFastDecoderContext getDecoderContext() {
        return decoderContext_;
    }

    /**
     * Called from the constructor, so an override runs before subclass fields are initialized.
     */
    protected IFastDecoderContext createDecoderContext(final IProtocolSpec spec) {
        return new FastDecoderContext();
    }

    public Object sendDownFromAbove(final Object msg) throws Exception {
        // Outgoing data goes through IFastSession.write instead.
        throw new UnsupportedOperationException("sendDownFromAbove is not supported.  " +
            "Instead call IFastSession::write(...) directly");
    }

    public final IStreamBasedConnection getStreamBasedConnection() {
        // Throws ClassCastException if the stack's connection is not an IStreamBasedConnection.
        return (IStreamBasedConnection) getProtocolStack().getConnection();
    }

    /**
     * Must precede open: stores the handler, takes the listener the assigner picks for this stack
     * (null is rejected), then gives it the template-transfer template before any message arrives.
     */
    protected void initialize(
        final FastConnectionHandler handler) throws Exception {
        handler_ = handler;

        final IFastListener listener = handler_.getListenerAssigner().getListener(getProtocolStack());

        if (null == listener) {
            throw new IllegalStateException(IFastListener.class.getName() + " cannot be null");
        }

        setListener(listener);

        getListener().onTemplateReceived(decoderContext_.getTemplateTransferTemplate());
    }

    public final IFastListener getListener() {
        return listener_;
    }

    public final void setListener(final IFastListener listener) {
        listener_ = listener;
    }

    public String toString() {
        return getStreamBasedConnection().toString();
    }

    public void reportState(
        final StringBuilder builder,
        final String indentation,
        final boolean detailed
    ) {
        // Delegates to the current recorder, so a disabled session reports that statistics are not
        // active.
        measurement_.reportState(builder, indentation, detailed);
    }

    /**
     * Per message the calls run finishProcessingMsg (for the previous message), startDecodingMsg,
     * then finishDecodingMsg.
     */
    protected static interface IFastDecoderMeasurement {
        public void finishProcessingMsg();

        public void startDecodingMsg();

        public void finishDecodingMsg();

        public void reportState(
            final StringBuilder builder,
            final String indentation,
            final boolean detailed
        );
    }

    protected static final class NoOpMeasurement
        implements IFastDecoderMeasurement {
        public final void finishProcessingMsg() {
        }

        public final void startDecodingMsg() {
        }

        public final void finishDecodingMsg() {
        }

        public final void reportState(
            final StringBuilder builder,
            final String indentation,
            final boolean detailed
        ) {
            builder.append(indentation).append("Decoder: statistics not active\n");
        }
    }

    /**
     * Records decoder time and application time per message in two nanosecond statistics.
     */
    protected static final class ActiveMeasurement
        implements IFastDecoderMeasurement {
        private final ExecStatsRecordNanos decoderStats =
            ExecStatsRecord.createNanosRecord("Decoder", this);

        private final ExecStatsRecordNanos applicationStats =
            ExecStatsRecord.createNanosRecord("Application", this);

        private long decodeStartNanos;
        private long decodeEndNanos;

        private ActiveMeasurement() {
        }

        /**
         * Example: start 1000, end 1400, now 2000 records 400 ns decoding and 600 ns application
         * time. Nothing is recorded while the start stamp is 0, such as before the first decode or
         * after reset or stop.
         */
        public final synchronized void finishProcessingMsg() {
            if (0 < decodeStartNanos) {
                applicationStats.processMeasurement(
                    applicationStats.makeTimeStamp() - decodeEndNanos);

                decoderStats.processMeasurement(decodeEndNanos - decodeStartNanos);
            }
        }

        public final synchronized void startDecodingMsg() {
            decodeStartNanos = decoderStats.makeTimeStamp();
        }

        public final void finishDecodingMsg() {
            decodeEndNanos = applicationStats.makeTimeStamp();
        }

        public final synchronized void reset() {
            // Zeroing the start stamp makes the next finishProcessingMsg skip its sample.
            decodeStartNanos = 0;
            decoderStats.reset();
            applicationStats.reset();
        }

        public final synchronized void stop() {
            decodeStartNanos = 0;
        }

        public final synchronized void reportState(
            final StringBuilder builder,
            final String indentation,
            final boolean detailed
        ) {
            // Both records are printed only once at least one decoder sample exists.
            if (0 < decoderStats.getCount()) {
                builder.append(decoderStats.reportState(indentation, detailed));
                builder.append(applicationStats.reportState(indentation, detailed));
            }
            else {
                builder.append(indentation).append("Decoder: no statistics collected yet\n");
            }
        }
    }
}
