/*
 * Declares the user-facing engine API. Most calls take a `UserTicket` and an `ELTConnectionName`
 * and declare `ELTConnectionUnknownException`, `ELTConnectionUnavailableException` and
 * `SecurityException`, so each call names its caller and looks up its connection by name. The
 * operations parallel those of `IELTDispatcher`: connect, reset, ping, send, resend, retrieve, raw
 * log access, hold, standby, maintenance and mute, each with the ticket and name added. Two nested
 * settings classes bundle the values for cursor-based log reads and hand them to an
 * `IELTMessageLogFacility` through their own `getMessages`; the fill subclass calls the facility's
 * fill query instead.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.message.ELTInvalidLogonException;
import com.zalrizo.eltrader.message.ELTInvalidMessageException;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr;
import com.zalrizo.security.SecurityException;
import com.zalrizo.util.IComponentBase;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.xml.XMLData;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Extends `IELTConnectionPropertyManager` and `IComponentBase`. Of the methods declared here, only
 * `setMessagePreprocessor` declares no checked exception.
 */
public interface IELTEngine
	extends IELTConnectionPropertyManager, IComponentBase {

	/**
	 * The two `connect` forms differ only in the extra `Object` of connection properties. They are
	 * the only methods here that declare `ELTInvalidLogonException`.
	 */
	public void connect(
		UserTicket user,
		ELTConnectionName ELTConnectionName
	) throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		SecurityException,
		ELTInvalidLogonException;

	public void connect(
		UserTicket user,
		ELTConnectionName connectionName,
		Object connectionProperties
	)
		throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		SecurityException,
		ELTInvalidLogonException;

    /**
     * Takes a reason string, which `forceDisconnect` below does not.
     */
    public void disconnect(
        UserTicket user,
        ELTConnectionName connectionName,
        String reason
    )
        throws
        ELTConnectionUnknownException,
        ELTConnectionUnavailableException,
        SecurityException;

	/**
	 * Force disconnects the connection.
	 */
	public void forceDisconnect(
	        UserTicket user,
	        ELTConnectionName connectionName
	    )
	        throws
	        ELTConnectionUnknownException,
	        ELTConnectionUnavailableException,
	        SecurityException;

	/**
	 * Unlike ping and `isConnected`, reset declares `ELTNotConnectedException`.
	 */
	public void resetConnection(
		UserTicket user,
		ELTConnectionName connectionName
	)
		throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		ELTNotConnectedException,
		SecurityException;

	/**
	 * Reports the ping outcome only as a boolean; beyond the lookup and security exceptions, no
	 * failure is declared.
	 */
	public boolean pingConnection(
		UserTicket user,
		ELTConnectionName connectionName,
		int testRequestReceiveTimeout
	)
		throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		SecurityException;

	public boolean isConnected(
		UserTicket user,
		ELTConnectionName connectionName
	)
		throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		SecurityException;

    /**
     * `subscribe` and `unsubscribe` take no connection name. Their parameters come in `XMLData`,
     * and they declare `ELTInvalidConfigPropertiesException` in place of the connection-lookup
     * exceptions.
     */
    public void subscribe(UserTicket user, IEventListener subscriber,
            XMLData data) throws ELTInvalidConfigPropertiesException, SecurityException;

    public void unsubscribe(UserTicket user, IEventListener subscriber,
            XMLData data) throws ELTInvalidConfigPropertiesException, SecurityException;
	
	/**
	 * `sendAdminMessage`, `sendMessage` and `postInternalMessage` all take an untyped `Object` and
	 * return an int. Only the two send calls declare `ELTNotConnectedException`.
	 */
	public int sendAdminMessage(
		UserTicket user,
		ELTConnectionName connectionName,
		Object message
	)
		throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		SecurityException,
		ELTNotConnectedException,
		ELTInvalidMessageException,
		PersistentStorageException;

	/**
	 * Selects messages in the time window, filters them in memory, then resends. It needs a
	 * connected link, since it declares `ELTNotConnectedException`.
	 */
	public int resendMessages(
		UserTicket user,
		ELTConnectionName connectionName,
		Date startTime,
		Date endTime,
		ELTMessageBoolExpr inMemoryMessageFilter
	)
		throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		SecurityException,
		ELTNotConnectedException,
		PersistentStorageException;

	/**
	 * The array-returning retrieve overloads mirror the dispatcher's set one for one, with the
	 * ticket and connection name placed first.
	 */
	public ELTMessage[] retrieveMessages(
		UserTicket user,
		ELTConnectionName connectionName,
		Date startTime,
		Date endTime,
		ELTMessageBoolExpr inMemoryMessageFilter,
		boolean forApplication
	)
		throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		SecurityException,
		PersistentStorageException;

	public ELTMessage[] retrieveMessages(
		UserTicket user,
		ELTConnectionName connectionName,
		int direction,
		Date startTime,
		Date endTime,
		ELTMessageBoolExpr inMemoryMessageFilter,
		boolean forApplication
	)
		throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		SecurityException,
		PersistentStorageException;

	public ELTMessage[] retrieveMessages(
		UserTicket user,
		ELTConnectionName connectionName,
		int direction,
		int startId,
		int endId,
		ELTMessageBoolExpr inMemoryMessageFilter,
		boolean forApplication
	)
		throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		SecurityException,
		PersistentStorageException;

	public ELTMessage[] retrieveMessages(
		UserTicket user,
		ELTConnectionName connectionName,
		int direction,
		int startId,
		int endId,
		String dbQuery,
		ELTMessageBoolExpr inMemoryMessageFilter,
		boolean forApplication
	)
		throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		SecurityException,
		PersistentStorageException;

	/**
	 * Takes an array of start ids rather than a single start and end id.
	 */
	public ELTMessage[] retrieveMessages(
		UserTicket user,
		ELTConnectionName connectionName,
		int direction,
		int[] startIds,
		ELTMessageBoolExpr inMemoryMessageFilter,
		boolean forApplication
	)
		throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		SecurityException,
		PersistentStorageException;

    /**
     * Finds the starting message by `startMessageFilter` rather than by id or time.
     */
    public ELTMessage[] retrieveMessages(
        UserTicket user,
        ELTConnectionName connectionName,
        int direction,
        ELTMessageBoolExpr startMessageFilter,
        ELTMessageBoolExpr inMemoryMessageFilter,
        boolean forApplication
    )
        throws
        ELTConnectionUnknownException,
        ELTConnectionUnavailableException,
        SecurityException,
        PersistentStorageException;

	/**
	 * Selects messages by field ids and values plus a `dbQuery` string, rather than by time or id
	 * range.
	 */
	public ELTMessage[] retrieveMessageChain(
		UserTicket user,
		ELTConnectionName connectionName,
		int[] fieldIds,
		String[] values,
		String dbQuery,
		boolean forApplication
	)
		throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		SecurityException,
		PersistentStorageException;

	/**
	 * Takes an id range and filter but no direction or `forApplication` flag.
	 */
	public ELTMessage[] retrieveMessagesForResend(
		UserTicket user,
		ELTConnectionName connectionName,
		int startId,
		int endId,
		ELTMessageBoolExpr inMemoryMessageFilter
	)
		throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		SecurityException,
		PersistentStorageException;

	/**
	 * Returns a two-dimensional `Object` array instead of messages. The query is built from three
	 * SQL string pieces: a retrieve part, a static condition and a suffix.
	 */
	public Object[][] retrieveMessageLogData(
		UserTicket user,
		ELTConnectionName connectionName,
		int direction,
		String sqlRetrievePart,
		String sqlStaticCond,
		String sqlRetrieveSuff
	)
		throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		SecurityException,
		PersistentStorageException;

	/**
	 * Takes no separate ticket or connection name; both travel inside the settings object.
	 */
	public IELTMessageLogIterator getMessages(RetrievingSettings settings)
		throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		SecurityException,
		PersistentStorageException;

	/**
	 * The raw-log writers take SQL fragments like the dispatcher's versions, plus the ticket and
	 * connection name, and return an int.
	 */
	public int updateMessageLogData(
		UserTicket user,
		ELTConnectionName connectionName,
		int direction,
		String sqlSetPart,
		String sqlStaticCond
	)
		throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		SecurityException,
		PersistentStorageException;

	public int insertMessageLogData(
		UserTicket user,
		ELTConnectionName connectionName,
		Object[] messageLogData
	)
		throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		SecurityException,
		PersistentStorageException;

	public int deleteMessageLogData(
		UserTicket user,
		ELTConnectionName connectionName,
		int direction,
		String sqlStaticCond
	)
		throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		SecurityException,
		PersistentStorageException;

	/**
	 * Declares no storage exception, unlike the message-log calls.
	 */
	public ELTConnectionState getConnectionState(
			UserTicket user,
			ELTConnectionName connectionName
		) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException;

	/**
	 * Returns the ids of the messages with the given sequence number; isOutgoing picks sent or
	 * received ones.
	 */
	public int[] getMessageIds(
		UserTicket user,
		ELTConnectionName connectionName,
		int msgSeqNum,
		boolean isOutgoing
	)
		throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		SecurityException,
		PersistentStorageException;

	public int getLastRoutedMessageId(
		UserTicket user,
		ELTConnectionName connectionName,
		int messageIdBase
	)
		throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		SecurityException,
		PersistentStorageException;

	/**
	 * Looks up by the original connection name recorded with the sent message, which may differ
	 * from `connectionName`.
	 */
	public int getLastSentAppMessageId(
		UserTicket user,
		ELTConnectionName connectionName,
		String origConnName
	)
		throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		SecurityException,
		PersistentStorageException;

	/**
	 * Declares no checked exceptions at all, so an unknown connection cannot be reported through
	 * the signature.
	 */
	public void setMessagePreprocessor(
		UserTicket user,
		ELTConnectionName connectionName,
		String className
	);

    /**
     * Hold, mute and maintenance each pair a setter that takes a reason with a getter that returns
     * it.
     */
    public void putOnHold(
        UserTicket user,
        ELTConnectionName connectionName,
        String holdReason
    )
        throws
        ELTConnectionUnknownException,
        ELTConnectionUnavailableException,
        SecurityException;

    public String getHoldReason(
        UserTicket user,
        ELTConnectionName connectionName
    )
        throws
        ELTConnectionUnknownException,
        ELTConnectionUnavailableException,
        SecurityException;

    public void removeFromHold(
        UserTicket user,
        ELTConnectionName connectionName
    )
        throws
        ELTConnectionUnknownException,
        ELTConnectionUnavailableException,
        SecurityException;

    public boolean isOnHold(
			UserTicket user,
			ELTConnectionName connectionName
	)
			throws
			ELTConnectionUnknownException,
			ELTConnectionUnavailableException,
			SecurityException;

    /**
     * Has no counterpart in `IELTDispatcher`.
     */
    public int getSendingQueueCurrentSize(
        UserTicket user,
        ELTConnectionName connectionName
    )
        throws
        ELTConnectionUnknownException,
        ELTConnectionUnavailableException,
        SecurityException;

    /**
     * Returns a boolean from the setter, as `setMaintenanceMode` does.
     */
    public boolean setStandbyMode(
        UserTicket user,
        ELTConnectionName connectionName,
        boolean mode
    )
        throws
        ELTConnectionUnknownException,
        ELTConnectionUnavailableException,
        SecurityException;

    public boolean getStandbyMode(
        UserTicket user,
        ELTConnectionName connectionName
    ) throws
        ELTConnectionUnknownException,
        ELTConnectionUnavailableException,
        SecurityException;


	public boolean setMaintenanceMode(
		UserTicket user,
		ELTConnectionName connectionName,
		boolean mode,
		String reason
	) throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		SecurityException;

	public boolean isMaintenanceMode(
		UserTicket user,
		ELTConnectionName connectionName
	) throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		SecurityException;

	public String getMaintenanceReason(
		UserTicket user,
		ELTConnectionName connectionName
	) throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		SecurityException;

    /**
     * Besides the lookup and security exceptions, it can fail with `ELTNotConnectedException`,
     * `ELTInvalidMessageException` or `PersistentStorageException`.
     */
    public int sendMessage(
        UserTicket user,
        ELTConnectionName connectionName,
        Object message
    )
        throws
        ELTConnectionUnknownException,
        ELTConnectionUnavailableException,
        SecurityException,
        ELTNotConnectedException,
        ELTInvalidMessageException,
        PersistentStorageException;

	/**
	 * The batch form sends an array of messages to one connection and returns an int array.
	 * Failures come through `ELTSendMessagesException` instead of the per-message exceptions that
	 * `sendMessage` declares.
	 */
	public int[] sendMultipleMessages(
		UserTicket user,
		ELTConnectionName connectionName,
		Object[] messages)
		throws
			ELTConnectionUnknownException,
			ELTConnectionUnavailableException,
			SecurityException, ELTSendMessagesException;

	/**
	 * Takes no connection name; the list of `ELTEngineRequest` replaces both the name and the
	 * message array.
	 */
	public int[] sendMultipleMessages(
		UserTicket user,
		List<ELTEngineRequest> requests)
		throws
			ELTConnectionUnknownException,
			ELTConnectionUnavailableException,
			SecurityException, ELTSendMessagesException;

	public int postInternalMessage(
	    UserTicket user,
	    ELTConnectionName connectionName,
	    Object message
	)
	    throws
	    ELTConnectionUnknownException,
	    ELTConnectionUnavailableException,
	    SecurityException,
	    ELTInvalidMessageException,
	    PersistentStorageException;

	/**
	 * Batch posts follow the same pair of shapes as `sendMultipleMessages`: an array for one
	 * connection, or a request list.
	 */
	public int[] postMultipleInternalMessages(
			UserTicket user,
			ELTConnectionName connectionName,
			Object[] messages)
			throws
				ELTConnectionUnknownException,
				ELTConnectionUnavailableException,
				SecurityException, ELTSendMessagesException;

	public int[] postMultipleInternalMessages(
			UserTicket user,
			List<ELTEngineRequest> requests)
			throws
				ELTConnectionUnknownException,
				ELTConnectionUnavailableException,
				SecurityException, ELTSendMessagesException;

	/**
	 * Takes a reason, which `getMuteReason` later returns; `unmute` takes none.
	 */
	public void mute(
	    UserTicket user,
	    ELTConnectionName connectionName,
	    String reason
	)
	    throws
	    ELTConnectionUnknownException,
	    ELTConnectionUnavailableException,
	    SecurityException;

	public String getMuteReason(
	    UserTicket user,
	    ELTConnectionName connectionName
    )
        throws
        ELTConnectionUnknownException,
        ELTConnectionUnavailableException,
        SecurityException;

	public void unmute(
	    UserTicket user,
	    ELTConnectionName connectionName
	)
	    throws
	    ELTConnectionUnknownException,
	    ELTConnectionUnavailableException,
	    SecurityException;

    public boolean isMuted(
        UserTicket user,
        ELTConnectionName connectionName
    )
        throws
        ELTConnectionUnknownException,
        ELTConnectionUnavailableException,
        SecurityException;

    // ------------------------------------------------
    // ----------------------------------- nested classes
    // ------------------------------------------------

    public static class RetrievingSettings implements Serializable {

        /**
         * Java compares this value when deserializing, so changing it makes settings serialized
         * under the old value fail to load.
         */
        private static final long serialVersionUID = -5603039216584041704L;

        private UserTicket userTicket;

        private ELTConnectionName connectionName;

        /**
         * The constructor and setter store the caller's array object itself, so later changes to
         * that array are seen here.
         */
        private int[] startMessageIds;

        private String dbQuery;

        /**
         * The in-memory filter is kept as a `String` expression here, not as an
         * `ELTMessageBoolExpr`.
         */
        private String inMemoryFilter;

        /**
         * Passed unchanged as the facility's last count argument; it is 0 when the no-arg
         * constructor is used and the setter never runs.
         */
        private int maxMsgCount;

        public int getMaxMsgCount() {
			return maxMsgCount;
		}
		public void setMaxMsgCount(int maxMsgCount) {
			this.maxMsgCount = maxMsgCount;
		}
		/**
		 * Leaves the ticket, name, ids, query and filter null and the count 0. Until the setters
		 * fill them, `getMessages` passes those nulls and 0 straight to the facility.
		 */
		public RetrievingSettings() {
        }
        public RetrievingSettings(
            UserTicket userTicket,
            ELTConnectionName connectionName,
            int[] startMessageIds,
            String dbQuery,
            String inMemoryFilter,
			int maxMsgCount
        ) {
            this.userTicket = userTicket;
            this.connectionName = connectionName;
            this.startMessageIds = startMessageIds;
            this.dbQuery = dbQuery;
            this.inMemoryFilter = inMemoryFilter;
            this.maxMsgCount = maxMsgCount;
        }
        public UserTicket getUserTicket() {
            return userTicket;
        }
        public void setUserTicket(UserTicket userTicket) {
            this.userTicket = userTicket;
        }
        public ELTConnectionName getConnectionName() {
            return connectionName;
        }
        public void setConnectionName(ELTConnectionName connectionName) {
            this.connectionName = connectionName;
        }
        public int[] getStartMessageIds() {
            return startMessageIds;
        }
        public void setStartMessageIds(int[] startMessageIds) {
            this.startMessageIds = startMessageIds;
        }
        public String getDbQuery() {
            return dbQuery;
        }
        public String getInMemoryFilter() {
			return inMemoryFilter;
		}
		public void setDbQuery(String dbQuery) {
            this.dbQuery = dbQuery;
        }
        public void setInMemoryFilter(String inMemoryFilter) {
			this.inMemoryFilter = inMemoryFilter;
		}

        /**
         * Hands the stored start ids, query, filter string and count limit, in that order, to the
         * facility's `getMessages` with the given connection config. The ticket and connection
         * name are not used here.
         */
        public IELTMessageLogIterator getMessages(
            IELTMessageLogFacility facility, IELTConnectionConfig connectionConfig
        ) throws PersistentStorageException {

            return facility.getMessages(connectionConfig, getStartMessageIds(),
                getDbQuery(), getInMemoryFilter(), getMaxMsgCount());
        }
    }

    /**
     * A subclass for fill queries. It adds a time window, an `isActualOnly` flag and an int
     * `fieldIsActiveFill`, and its `getMessages` calls the facility's `getFillMessages` instead.
     */
    public static class FillsRetrievingSettings
        extends RetrievingSettings
    {
		/**
		 * It has its own serial version value, separate from the base class's.
		 */
		private static final long serialVersionUID = -663358239547859792L;

        /**
         * These fields have getters but no setters. After the no-arg constructor they stay 0 and
         * false for the life of the object.
         */
        private long startTime;
        private long endTime;
        private boolean isActualOnly;

		private int fieldIsActiveFill;

        /**
         * Leaves `startMessageIds` null, whereas the full constructor sets it to a one-element
         * array.
         */
        public FillsRetrievingSettings() {}
        public FillsRetrievingSettings(
            UserTicket userTicket,
            ELTConnectionName connectionName,
            String dbQuery,
            String inMemoryFilter,
            long startTime,
            long endTime,
			int maxMsgCount,
			boolean isActualOnly,
			int fieldIsActiveFill
        ) {
            // Start ids are fixed to the single value 0 rather than taken from the caller; the
            // time window bounds the query instead.
            super(userTicket, connectionName, new int[] {0}, dbQuery, inMemoryFilter, maxMsgCount);
            this.startTime = startTime;
            this.endTime = endTime;
            this.isActualOnly = isActualOnly;
			this.fieldIsActiveFill = fieldIsActiveFill;
        }
        public long getStartTime() {
            return startTime;
        }
        public long getEndTime() {
            return endTime;
        }
        public boolean getIsActualOnly() {
            return isActualOnly;
        }
		public int getFieldIsActiveFill() {
			return fieldIsActiveFill;
		}
		/**
		 * Passes the same config, ids, query and filter as the base class. It then adds the start
		 * and end time, the count limit, `isActualOnly` and `fieldIsActiveFill`, in that order.
		 */
		@Override
        public IELTMessageLogIterator getMessages(
            IELTMessageLogFacility facility, IELTConnectionConfig connectionConfig
        ) throws PersistentStorageException {

            return facility.getFillMessages(connectionConfig, getStartMessageIds(),
                getDbQuery(), getInMemoryFilter(), getStartTime(), getEndTime(), getMaxMsgCount(),
				getIsActualOnly(), getFieldIsActiveFill());
        }
    }
}
