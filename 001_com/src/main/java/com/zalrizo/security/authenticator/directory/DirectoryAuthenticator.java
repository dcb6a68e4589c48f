package com.zalrizo.security.authenticator.directory;

import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.IDirectoryResource;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.authenticator.Authenticator;
import com.zalrizo.security.esevents.SecurityAllDataIsChangedEvent;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.util.Iterator;

/**
 * This is an implementation of
 * {@link com.zalrizo.security.authenticator.IAuthenticator} which keeps the
 * security state persistently in an auxiliary directory resource.
 * 
 * 
 */
public class DirectoryAuthenticator extends Authenticator {

	/**
	 * Name of a configuration attribute which contains the name of a persistence resource.
	 */
	static final String ATTR_SECURITY_PERSISTENCE_RESOURCE = "securityStatePersistenceResource";

	/**
	 * Name of an element which contains the security state.
	 */
	static final String ATTR_SECURITY_STATE = "SecurityState";

	/**
	 * Name of an element which describes one session.
	 */
	static final String ATTR_SESSION = "Session";

	/**
	 * Name of an attribute which contains the identifier of a sesssion.
	 */
	static final String ATTR_SESSION_ID = "sessionId";

	/**
	 * Name of a persistence resource.
	 */
	private String persistenceResourceName;

	/**
	 * Constructor.
	 */
	public DirectoryAuthenticator() {
		// Must run first: the restore and notify branches below depend on the resource name it
		// sets.
		initializePersistenceResource();
		if (persistenceResourceName != null) {
			try {
				final IDirectoryResource resource = SimpleDirectoryAccess
						.retrieveResource(persistenceResourceName);
				// A missing resource is not an error; the authenticator simply starts with no
				// restored sessions.
				if (resource != null) { // The resource may not exist.
					restoreState(XMLData.createOnResource(resource));
				}
			} catch (DirectoryException e) {
				// A failed restore is logged and the constructor still completes, leaving the
				// authenticator with no restored sessions.
				GlobalSystem.getLogFacility().error().write(e);
			}
		} else {
			// Without a persistence resource, no sessions survive a restart, so listeners are told
			// that all security data has changed.
			notifyAboutRefreshAll();
		}
	}

	/**
	 * Tries to get the name of a persistence resource from the global system
	 * configuration.
	 */
	protected void initializePersistenceResource() {
		final XMLData bootstrapConfigData = GlobalSystem
				.getBootstrapConfigData();
		if (bootstrapConfigData != null) {
			final XMLData globalSystemConfigData = bootstrapConfigData
					.getDocumentPart("GlobalSystem");
			if (globalSystemConfigData != null) {
				final XMLData securityConfigData = globalSystemConfigData
						.getDocumentPart("Security");
				// Returns null when the attribute is absent, which switches off persistence for
				// the whole instance; a missing Security part leaves persistence off as well.
				if (securityConfigData != null) {
					persistenceResourceName = securityConfigData
							.getAttributeStringValue(
									ATTR_SECURITY_PERSISTENCE_RESOURCE, null);
				}
			}
		}
	}

	/**
	 * Implementation of {@link Authenticator#uninitialize()}.
	 */
	@Override
	public void uninitialize() {
		// Listeners are notified before the persisted state is removed, and a failed removal is
		// only logged.
		notifyAboutRefreshAll();
		if (persistenceResourceName != null) {
			try {
				SimpleDirectoryAccess.removeResource(persistenceResourceName);
			} catch (Exception e) {
				GlobalSystem.getLogFacility().error().write(e);
			}
		}
	}

	/**
	 * Notifies about a global destruction of security entities.
	 */
	protected void notifyAboutRefreshAll() {
		SecuritySystem.getInstance().fireSecurityDataChanged(
				new SecurityAllDataIsChangedEvent());
	}

	/**
	 * Overrides {@link Authenticator#storeSessionId(String, LoginInfo)} to
	 * persist the state after storing a session.
	 */
	@Override
	synchronized protected void storeSessionId(String sessionId,
			LoginInfo loginInfo) {
		// The in-memory map is updated first, so the snapshot written next already includes the
		// new session.
		super.storeSessionId(sessionId, loginInfo);
		persistState();
	}

	/**
	 * Overrides {@link Authenticator#removeSessionId(String)} to
	 * persist the state after removing a session.
	 */
	@Override
	synchronized protected void removeSessionId(String sessionId) {
		// Same order as in storeSessionId: remove first, then persist the reduced set.
		super.removeSessionId(sessionId);
		persistState();
	}

	/**
	 * Persists the state of the security using the {@link #persistenceResourceName} resource.
	 */
	synchronized protected void persistState() {
		// The whole session set is rewritten on every change; with no resource name nothing is
		// stored.
		if (persistenceResourceName != null) {
			final XMLData stateData = XMLData
					.valueOf("<?xml version=\"1.0\"?>\n<" + ATTR_SECURITY_STATE
							+ "/>");
			final Iterator iterator = sessionIds_.keyIterator();
			while (iterator.hasNext()) {
				final String sessionId = (String) iterator.next();
				// The session id is inserted into the attribute text as it stands, so the
				// resulting XML is only well formed when the id holds no quote or markup
				// characters.
				final XMLData sessionData = XMLData.valueOf("<" + ATTR_SESSION
						+ " " + ATTR_SESSION_ID + "=\"" + sessionId + "\"> </"
						+ ATTR_SESSION + ">");
				sessionData.addData(sessionIds_.getValue(sessionId)
						.toXMLData());
				stateData.addData(sessionData);
			}
			try {
				// A save failure is logged and not rethrown, so the in-memory state and the stored
				// state can diverge.
				stateData.saveToDirectory(persistenceResourceName);
			} catch (DirectoryException e) {
				GlobalSystem.getLogFacility().error().write(e);
			}
		}
	}

	/**
	 * Restores the state of the security.
	 * 
	 * @param stateData
	 *            security state data.
	 */
	synchronized protected void restoreState(XMLData stateData) {
		// Reads back the layout written by persistState: one Session element per id, each with a
		// LoginInfo child.
		final Iterator iterator = stateData.getDocumentPartsByTagName(ATTR_SESSION);
		while (iterator.hasNext()) {
			final XMLData sessionData = (XMLData) iterator.next();
			final String sessionId = sessionData.getAttributeStringValue(ATTR_SESSION_ID);
			final XMLData loginData = sessionData.getDocumentPart("LoginInfo");
			
			// Absent string attributes restore as empty strings and absent times as 0.
			String userName = loginData.getAttributeStringValue("userName", "");
			
			String processType = loginData.getAttributeStringValue("processType", "");
			
			String processName = loginData.getAttributeStringValue("processName", "");
			
			String processHandle = loginData.getAttributeStringValue("processHandle", "");
			
			String securityProcessId = loginData.getAttributeStringValue("securityProcessId", "");
			
			String hostId = loginData.getAttributeStringValue("hostId", "");
			
			final long initStartTime = loginData.getAttributeLongValue("initStartTime", 0);
			final long loginTime = loginData.getAttributeLongValue("loginTime", 0);
			// Calls the superclass method directly so that restoring does not trigger persistState
			// for every session.
			super.storeSessionId(sessionId, new LoginInfo(userName, processType, processName, processHandle, 
			securityProcessId, hostId, initStartTime, loginTime));
		}
	}
}
