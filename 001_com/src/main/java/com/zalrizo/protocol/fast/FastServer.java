package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.IAcceptor;
import com.zalrizo.protocol.IConnectionHandlerSpec;
import com.zalrizo.protocol.ProtocolUtils;
import com.zalrizo.protocol.fast.api.IFastListener;
import com.zalrizo.protocol.fast.api.IFastListenerAssigner;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastProtocolStackFactory;
import com.zalrizo.protocol.fast.api.IFastServer;
import com.zalrizo.protocol.fast.diagnose.FastCmdHandler;
import com.zalrizo.protocol.fast.diagnose.FastTraceLevel;
import com.zalrizo.protocol.fast.error.FastException;
import com.zalrizo.protocol.fast.error.FastSessionResetException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Implements FAST protocol server.
 * 
 */
public class FastServer implements IFastServer {

	/**
	 * Creates FAST protocol server.
	 * <p>
	 * <b>Implementation note:</b> one listener is used for all sessions.
	 * <p>
	 * Reads the {@code ConnectionHandler} and {@code Acceptor} sections from the configuration data.
	 * 
	 * @param data
	 *            contains configuration for the connection handler and the acceptor
	 * @param listener
	 *            a response listener for all sessions
	 * @param templates
	 *            client and server FAST templates
	 * @throws Exception
	 *             if any kind of problem occurs during the server creation
	 */
	public FastServer(XMLData data, IFastListener listener, FastMessageTemplate[] templates)
			throws Exception {
		// Wraps the single listener in an assigner so that every session gets the same listener
		// instance.
		this(data, new FastSingleListenerAssigner(listener), templates);
	}

	/**
	 * Creates FAST protocol server.
	 * <p>
	 * Reads the {@code ConnectionHandler} and {@code Acceptor} sections from the configuration data.
	 * 
	 * @param data
	 *            contains configuration for the connection handler and the acceptor
	 * @param assigner
	 *            a response listener assigner
	 * @param templates
	 *            client and server FAST templates
	 * @throws Exception
	 *             if any kind of problem occurs during the server creation
	 */
	public FastServer(XMLData data, IFastListenerAssigner assigner, FastMessageTemplate[] templates)
			throws Exception {
		// A null factory makes FastServerHandler fall back to
		// DefaultFastServerProtocolStackFactory.
		this(data, null, assigner, templates);
	}

	/**
	 * Creates FAST protocol server.
	 * 
	 * @param data
	 *            contains configuration for the connection handler and the acceptor
	 * @param factory protocol stack factory
	 * @param assigner
	 *            a response listener assigner
	 * @param templates
	 *            client and server FAST templates
	 * @throws Exception
	 *             if any kind of problem occurs during the server creation
	 */
	public FastServer(XMLData data, IFastProtocolStackFactory factory, IFastListenerAssigner assigner, FastMessageTemplate[] templates)
			throws Exception {
		// The data is checked first because both required sections are read from it below.
		if (null == data) {
			throw new IllegalArgumentException("Config data cannot be null");
		}

		// The second argument is false, and a null result is treated as a missing section, so the
		// server fails at construction instead of on first use.
		XMLData chd = data.getDocumentPart("ConnectionHandler", false);
		if (null == chd) {
			throw new IllegalArgumentException(
					"Config data is missing ConnectionHandler configuration section");
		}
		XMLData ad = data.getDocumentPart("Acceptor", false);
		if (null == ad) {
			throw new IllegalArgumentException("Config data is missing Acceptor configuration section");
		}
		// The connection handler spec is built before the handler, because the handler and every
		// protocol stack it creates are configured from it.
		final IConnectionHandlerSpec spec = ProtocolUtils.createConnectionHandlerSpec(chd);
		final FastServerHandler ch = new FastServerHandler(spec, factory, assigner, templates);

		// The handler field is assigned before the acceptor is created, and the acceptor receives
		// the same handler, so connections it accepts reach this server's sessions.
		handler = ch;
		// Creating the acceptor does not open it; connections are accepted only after open() is
		// called.
		acceptor = ProtocolUtils.createAcceptor(ProtocolUtils.createAcceptorSpec(ad), ch);

		// Registration happens last, after both fields are set, so the diagnostic command handler
		// never sees a half-built server. closeServer undoes it.
		FastCmdHandler.register(this);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		return acceptor.toString();
	}
	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#registerTemplate(com.zalrizo.protocol.fast.FastMessageTemplate)
	 */
	@Override
	public final void registerTemplate(FastMessageTemplate template) throws FastException, FastSessionResetException,
	IOException {
		handler.registerTemplate(template);
	}
	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#registerTemplate(com.zalrizo.protocol.fast.FastMessageTemplate, java.util.List)
	 */
	@Override
	public final void registerTemplate(FastMessageTemplate template, List<IFastSessionHandle> sessions) throws FastException,
	FastSessionResetException, IOException {
		handler.registerTemplate(template, sessions);
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#sendTemplates(java.util.List, java.util.List)
	 */
	@Override
	public final void sendTemplates(List<FastMessageTemplate> templates, List<IFastSessionHandle> sessions) throws FastException, FastSessionResetException,
	IOException {
		handler.sendTemplates(templates, sessions);
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#sendMessage(com.zalrizo.protocol.fast.FastMessageTemplate, com.zalrizo.protocol.fast.api.IFastMessage, java.util.Collection, boolean, boolean)
	 */
	@Override
	public final int sendMessage(FastMessageTemplate template, IFastMessage message, Collection<IFastSessionHandle> sessions, boolean async, boolean queue)
	throws FastException, FastSessionResetException, IOException {
		// A null or empty session collection sends nothing and reports 0, without calling the
		// handler.
		if (null != sessions && !sessions.isEmpty()) {
			return handler.send(template, message, sessions, async, queue);
		}
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#sendMessageToAll(com.zalrizo.protocol.fast.FastMessageTemplate, com.zalrizo.protocol.fast.api.IFastMessage, boolean, boolean)
	 */
	@Override
	public final int sendMessageToAll(FastMessageTemplate template, IFastMessage message, boolean async, boolean queue)
			throws FastException,
			FastSessionResetException, IOException {
		// Sends to every session currently held by the handler.
		return handler.send(template, message, async, queue);
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#open()
	 */
	@Override
	public final void open() throws Exception {
		// Opens only the acceptor. The handler's open state is reported separately by isOpen().
		acceptor.open();
	}
	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#isOpen()
	 */
	@Override
	public final boolean isOpen() {
		// Reports the handler state, not the acceptor state; after closeServer the handler is
		// closed even if closing the acceptor failed.
		return handler.isOpen();
	}
	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#closeSession(com.zalrizo.protocol.fast.IFastSessionHandle)
	 */
	@Override
	public final void closeSession(IFastSessionHandle session) {
		handler.close(session);
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#closeServer()
	 */
	@Override
	public final synchronized void closeServer() {
		// Unregistering first stops diagnostic commands from reaching a server that is shutting
		// down.
		FastCmdHandler.unregister(this);
		// The handler is closed before the acceptor. A connection that arrives in between is
		// rejected by the handler's closed check in onConnection.
		if (handler.isOpen()) {
			handler.close();
		}
		if (acceptor.isOpen()) {
			// An acceptor failure is logged and not rethrown, so closeServer always completes. It
			// is synchronized so concurrent calls close each part only once.
			try {
				acceptor.close();
			} catch (Exception ex) {
				GlobalSystem.getLogFacility().error().write(ex);
			}
		}
	}

	/**
	 * Returns current acceptor
	 * 
	 * @return current acceptor
	 */
	final IAcceptor getAcceptor() { return acceptor; }

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#startAllStatsMesurements()
	 */
	@Override
	public final void startAllStatsMesurements() {
		handler.startAllStatsMesurements();
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#resetAllStatsMeasurements()
	 */
	@Override
	public final void resetAllStatsMeasurements() {
		handler.resetAllStatsMeasurements();
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#stopAllStatsMeasurements()
	 */
	@Override
	public final void stopAllStatsMeasurements() {
		handler.stopAllStatsMeasurements();
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#startEncoderStatsMesurement()
	 */
	@Override
	public final void startEncoderStatsMesurement() {
		handler.startEncoderStatsMesurement();
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#resetEncoderStatsMeasurement()
	 */
	@Override
	public final void resetEncoderStatsMeasurement() {
		handler.resetEncoderStatsMeasurement();
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#stopEncoderStatsMeasurement()
	 */
	@Override
	public final void stopEncoderStatsMeasurement() {
		handler.stopEncoderStatsMeasurement();
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#startAllDecoderStatsMesurements()
	 */
	@Override
	public final void startAllDecoderStatsMesurements() {
		handler.startAllDecoderStatsMesurements();
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#resetAllDecoderStatsMeasurements()
	 */
	@Override
	public final void resetAllDecoderStatsMeasurements() {
		handler.resetAllDecoderStatsMeasurements();
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#stopAllDecoderStatsMeasurements()
	 */
	@Override
	public final void stopAllDecoderStatsMeasurements() {
		handler.stopAllDecoderStatsMeasurements();
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#startDecoderStatsMesurement(com.zalrizo.protocol.fast.IFastSessionHandle)
	 */
	@Override
	public final void startDecoderStatsMesurement(IFastSessionHandle handle) {
		handler.startDecoderStatsMesurement(handle);
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#resetDecoderStatsMeasurement(com.zalrizo.protocol.fast.IFastSessionHandle)
	 */
	@Override
	public final void resetDecoderStatsMeasurement(IFastSessionHandle handle) {
		handler.resetDecoderStatsMeasurement(handle);
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#stopDecoderStatsMeasurement(com.zalrizo.protocol.fast.IFastSessionHandle)
	 */
	@Override
	public final void stopDecoderStatsMeasurement(IFastSessionHandle handle) {
		handler.stopDecoderStatsMeasurement(handle);
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#getEncoderTraceLevel()
	 */
	@Override
	public final FastTraceLevel getEncoderTraceLevel() {
		return handler.getEncoderTraceLevel();
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#getDecoderTraceLevel(com.zalrizo.protocol.fast.IFastSessionHandle)
	 */
	@Override
	public final FastTraceLevel getDecoderTraceLevel(IFastSessionHandle handle) {
		return handler.getDecoderTraceLevel(handle);
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#getAllSessionHandles()
	 */
	@Override
	public final IFastSessionHandle[] getAllSessionHandles() {
		return handler.getAllSessionHandles();
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#getSessionHandle(int)
	 */
	@Override
	public final IFastSessionHandle getSessionHandle(int id) {
		return handler.getSessionHandle(id);
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#setTraceLevelForAll(com.zalrizo.protocol.fast.diagnose.FastTraceLevel)
	 */
	@Override
	public final void setTraceLevelForAll(FastTraceLevel level) {
		handler.setTraceLevelForAll(level);
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#setEncoderTraceLevel(com.zalrizo.protocol.fast.diagnose.FastTraceLevel)
	 */
	@Override
	public final void setEncoderTraceLevel(FastTraceLevel level) {
		handler.setEncoderTraceLevel(level);
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#setTraceLevelForAllDecoders(com.zalrizo.protocol.fast.diagnose.FastTraceLevel)
	 */
	@Override
	public final void setTraceLevelForAllDecoders(FastTraceLevel level) {
		handler.setTraceLevelForAllDecoders(level);
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#setDecoderTraceLevel(com.zalrizo.protocol.fast.diagnose.FastTraceLevel, com.zalrizo.protocol.fast.IFastSessionHandle)
	 */
	@Override
	public final void setDecoderTraceLevel(FastTraceLevel level, IFastSessionHandle handle) {
		handler.setDecoderTraceLevel(level, handle);
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.fast.api.IFastServer#reportState(java.lang.StringBuilder, java.lang.String, boolean)
	 */
	@Override
	public final void reportState(StringBuilder out, String indent, boolean abbreviation) {
		handler.reportState(out, indent, abbreviation);
	}

	private final FastServerHandler handler;

	private final IAcceptor acceptor;

}
