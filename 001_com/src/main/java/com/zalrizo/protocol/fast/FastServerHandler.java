package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.IConnection;
import com.zalrizo.protocol.IConnectionHandlerSpec;
import com.zalrizo.protocol.IProtocol;
import com.zalrizo.protocol.IProtocolStack;
import com.zalrizo.protocol.fast.api.IFastListenerAssigner;
import com.zalrizo.protocol.fast.api.IFastProtocolStackFactory;
import com.zalrizo.protocol.fast.diagnose.FastTraceLevel;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles FAST protocol at server side.
 * 
 */
public class FastServerHandler extends FastConnectionHandler {

	/**
	 * Creates server handler with the {@link DefaultFastServerProtocolStackFactory default FAST protocol stack factory}.
	 * 
	 * @param sp handler spec
	 * @param listenerAssigner default listener assigner to be used for all sessions
	 * @param templates server templates
	 */
	public FastServerHandler(IConnectionHandlerSpec sp, IFastListenerAssigner listenerAssigner, FastMessageTemplate[] templates) {
		this(sp, null, listenerAssigner, templates);
	}

	/**
	 * Creates server handler with the specified protocol stack factory.
	 * 
	 * @param sp handler spec
	 * @param ptsf protocol stack factory; if {@code null}, then {@link DefaultFastServerProtocolStackFactory default FAST protocol stack factory} will be used
	 * @param listenerAssigner default listener assigner to be used for all sessions
	 * @param templates server templates
	 */
	public FastServerHandler(IConnectionHandlerSpec sp, IFastProtocolStackFactory ptsf, IFastListenerAssigner listenerAssigner, FastMessageTemplate[] templates) {
		// A null factory is replaced with the default server stack factory, so
		// protocolStackFactory_ is never null here.
		super(sp, null != ptsf ? ptsf : new DefaultFastServerProtocolStackFactory(), listenerAssigner, templates);
	}

	@Override
	public void onConnection(IConnection connection) throws Exception {
		// A connection that arrives after close is closed, if it is still open, and then rejected,
		// so it does not stay open without a session.
		if(!isOpen()) {
			StringBuilder msg = new StringBuilder();
			msg.append("Server is unable to handle client connection");
			if(connection.isOpen()) {
				msg.append(" from ").append(connection);
				// A close failure is only logged, so the IllegalStateException below is still
				// thrown.
				try { connection.close(); } catch(Throwable ex) { GlobalSystem.getLogFacility().error().write(ex); }
			}
			msg.append("; handler is already closed.");
			throw new IllegalStateException(msg.toString());
		}

		final IProtocolStack ps = protocolStackFactory_.createProtocolStack(spec_, connection);
		// Throws IllegalStateException if the created stack contains no FastServerSession.
		final FastServerSession fs = findServerFastSession(ps);
		int key = 0;
		boolean registered = false;

		// Under the same lock as the "for all" setters, a new session takes the current
		// server-wide trace level and stats flag, so it cannot miss a change made at the same
		// moment.
		synchronized(sessionsByIndex_) {
			if(isOpen()) {
				fs.setDecoderTraceLevel(serverTraceLevel_);
				if(startStatsOnAll_) fs.startDecoderStatsMesurement();
				// Identifiers start at 1 and increase by one per connection; they are not reused after
				// a session closes.
				key = ++sessionIndexCounter_;
				sessionsByIndex_.put(key, fs);

				//refresh the list of active sessions
				List<IFastSessionHandle> sessions = createSessionList(allSessions_);
				sessions.add(fs);
				allSessions_ = sessions;
				registered = true;
			}
		}
		if(!registered) {
			try { connection.close(); } catch(Throwable ex) { GlobalSystem.getLogFacility().error().write(ex); }
			throw new IllegalStateException("Server is unable to handle client connection from " + connection + "; handler is already closed.");
		}
		// Initialization and opening happen outside the lock, so a slow open does not block other
		// connections or the stats and trace setters.
		initialize(fs, key);
		// The stack is opened only after the session has its listener and identifier.
		ps.open();
	}

	@Override
	public void onReadyForConnection() {}

	@Override
	public void close() {
		if(isOpen()) {
			// The handler is marked closed before the sessions are collected, so onConnection
			// rejects any new connection from this point on.
			super.close();
			FastServerSession[] sessions;
			synchronized(sessionsByIndex_) {
				// Returning early when no sessions exist skips the rebuild of allSessions_.
				if(sessionsByIndex_.isEmpty()) return;
				sessions = sessionsByIndex_.values().toArray(new FastServerSession[sessionsByIndex_.size()]);
				allSessions_ = createSessionList();
				sessionsByIndex_.clear();
			}
			// Sessions are closed outside the lock, because closing a session calls
			// onSessionClosed, which takes the same lock.
			for(FastServerSession s: sessions) { close(s); }
		}
	}

	public void close(IFastSessionHandle s) {
		if(null != s) {
			// Handles must be FastServerSession instances. Closing the whole stack ends the
			// session, and any error is only logged.
			final FastServerSession session = (FastServerSession)s;
			try { session.getProtocolStack().close(); } catch(Throwable ex) { GlobalSystem.getLogFacility().error().write(ex); }
		}
	}

	@Override
	public void onSessionClosed(FastSession session) {
		synchronized(sessionsByIndex_) {
			// After close() has cleared the map, remove returns null here, so the list is not
			// rebuilt again. The superclass is still notified in every case.
			if(null != sessionsByIndex_.remove(session.getIdentifier())) {
				final List<IFastSessionHandle> sessions = createSessionList(allSessions_);
				sessions.remove(session);
				allSessions_ = sessions;
			}
		}
		super.onSessionClosed(session);
	}

	@Override
	protected List<IFastSessionHandle> getAllSessions() {
		// Returns the current snapshot without locking; the volatile field always refers to a
		// complete list.
		return allSessions_;
	}

	@Override
	public void startAllDecoderStatsMesurements() {
		synchronized(sessionsByIndex_) {
			// The flag is set even when no sessions exist, so sessions that connect later start
			// measuring too.
			startStatsOnAll_ = true;
			if(sessionsByIndex_.isEmpty()) return;
			for(FastSession s: sessionsByIndex_.values()) { s.startDecoderStatsMesurement(); }
		}
	}

	@Override
	public void resetAllDecoderStatsMeasurements() {
		synchronized(sessionsByIndex_) {
			if(sessionsByIndex_.isEmpty()) return;
			for(FastSession s: sessionsByIndex_.values()) { s.resetDecoderStatsMeasurement(); }
		}
	}

	@Override
	public void stopAllDecoderStatsMeasurements() {
		synchronized(sessionsByIndex_) {
			// Clearing the flag stops later sessions from measuring at connect time.
			startStatsOnAll_ = false;
			if(sessionsByIndex_.isEmpty()) return;
			for(FastSession s: sessionsByIndex_.values()) { s.stopDecoderStatsMeasurement(); }
		}
	}

	@Override
	public void startDecoderStatsMesurement(IFastSessionHandle s) {
		((FastSession)s).startDecoderStatsMesurement();
	}

	@Override
	public void resetDecoderStatsMeasurement(IFastSessionHandle s) {
		((FastSession)s).resetDecoderStatsMeasurement();
	}

	@Override
	public void stopDecoderStatsMeasurement(IFastSessionHandle s) {
		((FastSession)s).stopDecoderStatsMeasurement();
	}

	@Override
	public FastTraceLevel getDecoderTraceLevel(IFastSessionHandle s) {
		return ((FastSession)s).getDecoderTraceLevel();
	}

	/**
	 * Returns handles of all active sessions, {@code null} if none.
	 * 
	 * @return handles of all active sessions, {@code null} if none
	 */
	final IFastSessionHandle[] getAllSessionHandles() {
		synchronized(sessionsByIndex_) {
			// Returns null, not an empty array, when there are no sessions.
			return !sessionsByIndex_.isEmpty() ? sessionsByIndex_.values().toArray(new IFastSessionHandle[sessionsByIndex_.size()]) : null;
		}
	}

	/**
	 * Returns session for the identifier provided, {@code null} if there is no such session.
	 * 
	 * @param id session identifier
	 * @return session for the identifier provided, {@code null} if there is no such session
	 */
	final IFastSessionHandle getSessionHandle(int id) {
		synchronized(sessionsByIndex_) { return sessionsByIndex_.get(id); }
	}

	@Override
	public void setTraceLevelForAllDecoders(FastTraceLevel level) {
		synchronized(sessionsByIndex_) {
			// Stored so that sessions that connect later get the same level in onConnection.
			serverTraceLevel_ = level;
			if(sessionsByIndex_.isEmpty()) return;
			for(FastServerSession s: sessionsByIndex_.values()) { setDecoderTraceLevel(level, s); }
		}
	}
	
	@Override
	public void setDecoderTraceLevel(FastTraceLevel level, IFastSessionHandle ish) {
		((FastSession)ish).setDecoderTraceLevel(level);
	}

	@Override
	public void reportState(StringBuilder out, String indent, boolean abbreviation) {
		measurement_.reportState(out, indent, abbreviation);
		synchronized(sessionsByIndex_) {
			// The encoder measurement is reported first, then each session with a deeper indent of
			// four spaces.
			if(sessionsByIndex_.isEmpty()) out.append(indent).append("Decoder: no sessions present.");
			else {
				final String id = indent + "    ";
				for(FastServerSession s: sessionsByIndex_.values()) {
					out.append(indent).append(s.toString()).append("\n");
					s.reportState(out, id, abbreviation);
				}
			}
		}
	}

	/**
	 * Creates a new empty list of sessions
	 * 
	 * @return a new empty list of sessions
	 */
	protected List<IFastSessionHandle> createSessionList() { return createSessionList(null); }

	/**
	 * Creates a new list of sessions; contents of the {@code sessions} (if not {@code null}) is copied to the new list.
	 * 
	 * @param sessions current list of sessions, can be {@code null}
	 * @return a new list of sessions
	 */
	protected List<IFastSessionHandle> createSessionList(List<IFastSessionHandle> sessions) {
		// Always returns a new ArrayList, so a caller can change it without affecting the list it
		// was copied from.
		return null != sessions ? new ArrayList<IFastSessionHandle>(sessions) : new ArrayList<IFastSessionHandle>();
	}

	/**
	 * Initializes server session with the server handler and assigned identifier.
	 * 
	 * @param session
	 *            server FAST session
	 * @param identifierValue
	 *            assigned identifier
	 * @throws Exception
	 *             if any problem occurs during the initialization
	 */
	protected void initialize( FastServerSession session, int identifierValue) throws Exception {
		// The session becomes the stack's listener before it receives its identifier and handler.
		session.getProtocolStack().setListener(session);
		session.initialize(this, identifierValue);
	}

	/**
	 * Traverses protocol stack (from the end to the beginning) and retuns the first {@code FastServerSession} found.
	 * @param ps protocol stack to scan
	 * @return the first {@code FastServerSession} found
	 * @throws IllegalStateException if protocol stack does not contain {@code FastServerSession}
	 */
	protected FastServerSession findServerFastSession(IProtocolStack ps) {
		// Scans from the top of the stack down, so the FastServerSession nearest the top is the
		// one returned.
		for(int i = ps.getProtocolCount() - 1; 0 <= i; i--) {
			final IProtocol p = ps.getProtocol(i);
			if(p instanceof FastServerSession) return (FastServerSession)p;
		}
		throw new IllegalStateException(FastServerSession.class.getName() + " is not found in the protocol statck");
	}
	
	/**
	 * This map is also the lock for every session-set change, for startStatsOnAll_ and for
	 * serverTraceLevel_. Those two fields are not volatile and must only be touched under this
	 * lock.
	 */
	protected final IntToObjectHashMap<FastServerSession> sessionsByIndex_ = new IntToObjectHashMap<FastServerSession>();
	/**
	 * Replaced on each change and never modified in place. Kept in the order sessions connected.
	 */
	protected volatile List<IFastSessionHandle> allSessions_ = createSessionList();
	
	protected FastTraceLevel serverTraceLevel_ = FastTraceLevel.OFF;

	protected boolean startStatsOnAll_;

	protected int sessionIndexCounter_;
}
