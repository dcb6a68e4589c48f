/*
 * Builds a FAST client from XML configuration and routes its public calls to one
 * FastClientHandler. The constructor reads the ConnectionHandler and Connector sections and turns
 * the first into the handler. It turns the second into a connector that reports connections to
 * that handler, then registers the client with FastCmdHandler. open gives the connector the
 * ConnectionHolder, which exposes set for the connection it makes. Sending, template registration,
 * statistics and trace settings all go to the handler, and closeSession undoes the FastCmdHandler
 * registration before closing the handler.
 */
package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.IConnection;
import com.zalrizo.protocol.IConnectionHandlerSpec;
import com.zalrizo.protocol.IConnectionHolder;
import com.zalrizo.protocol.IConnector;
import com.zalrizo.protocol.IConnectorListener;
import com.zalrizo.protocol.ProtocolUtils;
import com.zalrizo.protocol.fast.api.IFastClient;
import com.zalrizo.protocol.fast.api.IFastListener;
import com.zalrizo.protocol.fast.api.IFastListenerAssigner;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastProtocolStackFactory;
import com.zalrizo.protocol.fast.diagnose.FastCmdHandler;
import com.zalrizo.protocol.fast.diagnose.FastTraceLevel;
import com.zalrizo.protocol.fast.error.FastException;
import com.zalrizo.protocol.fast.error.FastSessionResetException;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;

public class FastClient implements IFastClient {

    /**
     * Passed to the connector in open and read by getConnection and isOpen, so it reflects
     * whatever connection was last set on it.
     */
    private final ConnectionHolder connectionHolder;
    /**
     * Target of every delegated call; it is also the handler the connector was built with, so it
     * sees the connection the connector makes.
     */
    private final FastClientHandler clientHandler;
    private final IConnector connector;

    /**
     * Wraps the single listener in FastSingleListenerAssigner so every template is served by that
     * one listener.
     */
    public FastClient(XMLData configData, IFastListener listener, FastMessageTemplate[] templates)
            throws Exception {

        this(configData, new FastSingleListenerAssigner(listener), templates);
    }

    /**
     * Passes a null stack factory, which makes FastClientHandler fall back to
     * DefaultFastClientProtocolStackFactory.
     */
    public FastClient(XMLData configData, IFastListenerAssigner listenerAssigner,
            FastMessageTemplate[] templates) throws Exception {

        this(configData, null, listenerAssigner, templates);
    }

    /**
     * Both configuration sections are checked before anything is built, so a missing section
     * throws IllegalArgumentException and leaves no handler or connector behind.
     */
    public FastClient(XMLData configData, IFastProtocolStackFactory protocolStackFactory,
            IFastListenerAssigner listenerAssigner, FastMessageTemplate[] templates) throws Exception {

        if (null == configData) throw new IllegalArgumentException("Config data cannot be null");
        final XMLData connectionHandlerData = configData.getDocumentPart("ConnectionHandler", false);
        if (null == connectionHandlerData) {
            throw new IllegalArgumentException(
                    "Config data is missing ConnectionHandler configuration section"
            );
        }
        final XMLData connectorData = configData.getDocumentPart("Connector", false);
        if (null == connectorData) {
            throw new IllegalArgumentException(
                    "Config data is missing Connector configuration section"
            );
        }
        IConnectionHandlerSpec connectionHandlerSpec = ProtocolUtils.createConnectionHandlerSpec(connectionHandlerData);

        clientHandler = new FastClientHandler(connectionHandlerSpec, protocolStackFactory, listenerAssigner, templates);
        connector = ProtocolUtils.createConnector(ProtocolUtils.createConnectorSpec(connectorData), clientHandler);
        connectionHolder = new ConnectionHolder();
        // Registration comes after all three fields are assigned, so FastCmdHandler only ever gets
        // a fully built client; closeSession is the matching unregister.
        FastCmdHandler.register(this);
    }

    public final void registerTemplate(FastMessageTemplate template) throws FastException,
            FastSessionResetException, IOException {

        clientHandler.registerTemplate(template);
    }

    /**
     * The handler throws IOException when it is already closed, and the returned int is whatever
     * the handler's send produces.
     */
    public final int sendMessage(FastMessageTemplate template, IFastMessage message,
            boolean waitForEncoderLock, boolean startNewSequence) throws FastException,
            FastSessionResetException, IOException {

        return clientHandler.send(template, message, waitForEncoderLock, startNewSequence);
    }

    public final void open() throws Exception {

        this.open(null);
    }

    /**
     * A null listener, as passed by open(), is handed to the connector unchanged.
     */
    public void open(IConnectorListener connectorListener) throws Exception {

        connector.connect(connectionHolder, connectorListener);
    }

    /**
     * Both parts must agree: an open handler with no connection yet, or with a closed one, reports
     * false.
     */
    public final boolean isOpen() {

        return clientHandler.isOpen() && connectionHolder.isOpen();
    }

    /**
     * The connector is not touched here; closing the handler closes the current session's protocol
     * stack, if one was ever created.
     */
    public final void closeSession() {

        FastCmdHandler.unregister(this);
        clientHandler.close();
    }

    final IConnector getConnector() {

        return connector;
    }

    final IConnection getConnection() {

        return connectionHolder.getConnection();
    }

    /**
     * Returns null until the handler has initialized a session from an incoming connection.
     */
    public final IFastSessionHandle getSession() {

        return clientHandler.getSession();
    }

    public final void startAllStatsMesurements() {

        clientHandler.startAllStatsMesurements();
    }

    public final void resetAllStatsMeasurements() {

        clientHandler.resetAllStatsMeasurements();
    }

    public final void stopAllStatsMeasurements() {

        clientHandler.stopAllStatsMeasurements();
    }

    public final void startEncoderStatsMesurement() {

        clientHandler.startEncoderStatsMesurement();
    }

    public final void resetEncoderStatsMeasurement() {

        clientHandler.resetEncoderStatsMeasurement();
    }

    public final void stopEncoderStatsMeasurement() {

        clientHandler.stopEncoderStatsMeasurement();
    }

        /**
         * Also sets a flag in the handler so a session created later starts its decoder statistics
         * at once.
         */
        public final void startAllDecoderStatsMesurements() {

        clientHandler.startAllDecoderStatsMesurements();
    }

    public final void resetAllDecoderStatsMeasurements() {

        clientHandler.resetAllDecoderStatsMeasurements();
    }

    public final void stopAllDecoderStatsMeasurements() {

        clientHandler.stopAllDecoderStatsMeasurements();
    }

    public final void startDecoderStatsMesurement(IFastSessionHandle session) {

        clientHandler.startDecoderStatsMesurement(session);
    }

    public final void resetDecoderStatsMeasurement(IFastSessionHandle session) {

        clientHandler.resetDecoderStatsMeasurement(session);
    }

    public final void stopDecoderStatsMeasurement(IFastSessionHandle session) {

        clientHandler.stopDecoderStatsMeasurement(session);
    }

    public final FastTraceLevel getEncoderTraceLevel() {

        return clientHandler.getEncoderTraceLevel();
    }

    /**
     * With a null session the handler returns the level last set for all decoders instead of a
     * session's own level.
     */
    public final FastTraceLevel getDecoderTraceLevel(IFastSessionHandle session) {

        return clientHandler.getDecoderTraceLevel(session);
    }

    public final void setTraceLevelForAll(FastTraceLevel traceLevel) {

        clientHandler.setTraceLevelForAll(traceLevel);
    }

    public final void setEncoderTraceLevel(FastTraceLevel traceLevel) {

        clientHandler.setEncoderTraceLevel(traceLevel);
    }

    public final void setTraceLevelForAllDecoders(FastTraceLevel traceLevel) {

        clientHandler.setTraceLevelForAllDecoders(traceLevel);
    }

    public final void setDecoderTraceLevel(FastTraceLevel traceLevel, IFastSessionHandle session) {

        clientHandler.setDecoderTraceLevel(traceLevel, session);
    }

    public final void reportState(final StringBuilder sb, final String prefix, final boolean detail) {

        clientHandler.reportState(sb, prefix, detail);
    }

    public final String toString() {

        IFastSessionHandle session = this.getSession();
        // The text falls back to a fixed message while no session exists.
        return null != session ? session.toString() : "Unconnected fast client";
    }

    /**
     * Holds the connection the connector makes for this client.
     */
    protected static class ConnectionHolder implements IConnectionHolder {

        /**
         * Volatile so a connection set on one thread is seen by getConnection and isOpen on
         * another.
         */
        private volatile IConnection connection;

        public final void set(IConnection connection) {
            this.connection = connection;
        }
        public final IConnection getConnection() {
            return connection;
        }

        public final boolean isOpen() {
            // A null connection means nothing has been set yet and counts as not open.
            return null != connection && connection.isOpen();
        }
    }
}
