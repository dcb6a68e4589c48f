/*
 * Routes a message log across two stores: a file-db facility that takes message writes and session
 * updates, and an SQL facility that serves queries, iterators and updates. The SQL facility is an
 * inner subclass that runs over one JDBC connection. Methods that need the file db call
 * requireFileDb first, so they fail in SQL-only mode, when no file db exists. Last-id and session
 * lookups go to the file db when it is present and to SQL otherwise. waitUntilInSynch polls both
 * stores until the SQL ids catch up with the file-db ids, and replayAppMessages runs it before
 * replaying from SQL.
 */
package com.zalrizo.eltrader.engine.hybriddb;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.ELTMessageLogFacility;
import com.zalrizo.eltrader.engine.IELTConnectionConfig;
import com.zalrizo.eltrader.engine.IELTMessageLogFacility;
import com.zalrizo.eltrader.engine.IELTMessageLogIterator;
import com.zalrizo.eltrader.engine.filedb.ELTFdbLogFacility;
import com.zalrizo.eltrader.engine.util.ELTConnectionMessageIds;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.Pair;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.data.behaviour.ISQLdbBehaviour;
import com.zalrizo.util.map.ILongCollection;
import com.zalrizo.util.map.IntToIntHashMap;
import com.zalrizo.util.map.LongToIntHashMap;
import com.zalrizo.util.map.ObjectToLongHashMap;
import com.zalrizo.util.xml.XMLData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import javax.annotation.Nonnull;

public class ELTHybridMessageLogFacility implements IELTMessageLogFacility
{
	/**
	 * One minute (60 * 1000 ms), the timeout replayAppMessages gives waitUntilInSynch before it
	 * gives up on a replay.
	 */
	private static final long SYNC_TIMEOUT_MS = 1000 * 60;
	
	/**
	 * Null only when the constructor skips it for connection type 1; isSqlOnly and requireFileDb
	 * test this, and no other code assigns it.
	 */
	private ELTFdbLogFacility fileDbFacility;
	private ELTMessageLogFacility sqlFacility;
    /**
     * The single JDBC connection set by SQLMessageLogFacility.createDbConnections; autocommit is
     * turned off on it, so executeUpdate must commit it explicitly.
     */
    private Connection connection;
    /**
     * Configured connection name, used only in the SQL-only error from requireFileDb and in the
     * replay failure log.
     */
    private final String connectionName;

	public ELTHybridMessageLogFacility(XMLData configData) 
	{
		String fileDbAlias = configData.getAttributeStringValue("fileDbAlias");
		connectionName = configData.getAttributeStringValue("Connection");
        // connection type 1 runs in SQL-only mode, without a file db
        if (ELTEngineUtil.getConnectionType(connectionName) != 1) {
            this.fileDbFacility = new ELTFdbLogFacility(configData, fileDbAlias);
        }
		// The inner class writes this object's connection field in createDbConnections and
		// configures it in its constructor, so executeUpdate depends on this facility having been
		// built.
		this.sqlFacility = new SQLMessageLogFacility(configData);
	}

	public ISQLdbBehaviour getDbBehaviour(){
		return sqlFacility.getDbBehaviour();
	}


	public String getInTableName(){
		return sqlFacility.getInTableName();
	}

	public String getOutTableName(){
		return sqlFacility.getOutTableName();
	}

	public String getPendingTableName(){
		return sqlFacility.getPendingTableName();
	}

	public void writeMessage(IELTConnectionConfig connConfig, ELTMessage message, int pendingStatus, boolean isOutgoing)
			throws PersistentStorageException 
    {
    	// File-db only: in SQL-only mode this throws IllegalStateException instead of writing,
    	// because messages are logged only to the file db.
    	requireFileDb();
		fileDbFacility.writeMessage(connConfig, message, pendingStatus, isOutgoing);
	}

	public void writeMessage(IELTConnectionConfig connConfig, ELTMessage message, int pendingStatus, boolean isOutgoing, final byte[] qBuffer, final int idsOffset, final int idsLength, final byte[] vBuffer, final int valsOffset, final int valsLength)
			throws PersistentStorageException 
    {
    	requireFileDb();
		// Same routing as the overload above; the buffer, offset and length arguments are passed
		// to the file db unchanged.
		fileDbFacility.writeMessage(connConfig, message, pendingStatus, isOutgoing, qBuffer, idsOffset, idsLength, vBuffer, valsOffset, valsLength);
	}

	public Vector<ELTMessage> readMessages(boolean isOutgoing, ELTConnectionName connection,
			Date startTime, Date endTime, int startSeqNum, int endSeqNum, String version)
			throws PersistentStorageException 
    {
		// Read queries go straight to the SQL facility in every mode, so results hold only what is
		// already in SQL.
		return sqlFacility.readMessages(isOutgoing, connection, startTime, endTime, startSeqNum, endSeqNum, version);
	}

	public Vector<ELTMessage> readMessages(ELTConnectionName connection, int direction, Date startTime, Date endTime, String version)
			throws PersistentStorageException 
    {
		return sqlFacility.readMessages(connection, direction, startTime, endTime, version);
	}

	public Vector<ELTMessage> readMessages(ELTConnectionName connection, int direction, int firstId, int endLimit, String version)
			throws PersistentStorageException 
    {
		return sqlFacility.readMessages(connection, direction, firstId, endLimit, version);
	}

	public Vector<ELTMessage> readMessages(ELTConnectionName connection, int direction, int lowerId, int upperId, String filter, String version) throws PersistentStorageException 
	{
		return sqlFacility.readMessages(connection, direction, lowerId, upperId, filter, version);
	}

	public Vector<ELTMessage> readMessages(ELTConnectionName connection, int direction, int[] ids, String version) throws PersistentStorageException 
	{
		return sqlFacility.readMessages(connection, direction, ids, version);
	}
	
	public Vector<ELTMessage> readMessages(ELTConnectionName connection, int direction,
			String filter, String version) throws PersistentStorageException 
	{
		return sqlFacility.readMessages(connection, direction, filter, version);
	}
	

	public Vector<ELTMessage> readMessages(ELTConnectionName connection, String filter, String version, int readMode)  throws PersistentStorageException 
	{
		return sqlFacility.readMessages(connection, filter, version, readMode);
	}

	public ELTMessage[] readMessageChain(ELTConnectionName connection, int[] fieldIds, String[] values,
			String filter) throws PersistentStorageException 
    {
		return sqlFacility.readMessageChain(connection, fieldIds, values, filter);
	}

	public Object[][] executeAdvancedQuery(ELTConnectionName connection,
			int direction, String selectExpr, String whereExpr,
			String orderExpr) throws PersistentStorageException 
    {
		return sqlFacility.executeAdvancedQuery(connection, direction, selectExpr, whereExpr, orderExpr);
	}
	
	public int executeUpdate(ELTConnectionName connection, int direction, String setClause, String whereClause)
			throws PersistentStorageException 
    {
			// The parameter named connection shadows the JDBC field, so the field is reached via
			// this.connection, while connection.getName() below names the logical connection.
			int retVal = sqlFacility.executeUpdate(connection, direction, setClause, whereClause);
			try 
			{
				// Needed because autocommit is off on the shared connection; without this commit
				// the update would stay pending in the open transaction.
				this.connection.commit();
			}
			catch (SQLException e) 
			{
				ELTSystem.getLogFacility().error().write(0, e);
				// The SQL error is logged, then rethrown wrapped with the logical connection's
				// name, and the update count is not returned.
				throw new PersistentStorageException(connection.getName(), e);
			}
			return retVal;
	}
	
	public int executeInsert(ELTConnectionName connection, ELTMessage message) throws PersistentStorageException 
	{
		// Always throws; the hybrid log offers no single-message insert, and messages are written
		// through writeMessage.
		throw new UnsupportedOperationException();
	}
	

	public int executeDelete(ELTConnectionName connection, int direction, String whereExpr) throws PersistentStorageException 
	{
		// Always throws UnsupportedOperationException, like executeInsert.
		throw new UnsupportedOperationException();
	}
	

	public int[] getMessageIds(ELTConnectionName connection, int msgSeqNum, boolean isOutgoing)
			throws PersistentStorageException 
    {
		// When a file db exists it answers, since writes land there and waitUntilInSynch treats
		// SQL ids above file ids as an error; in SQL-only mode the SQL facility answers. The other
		// last-id, reset-time and seq-num lookups below follow the same rule.
		return isSqlOnly() ? sqlFacility.getMessageIds(connection, msgSeqNum, isOutgoing)
				: fileDbFacility.getMessageIds(connection, msgSeqNum, isOutgoing);
	}

	public int getLastMessageId(ELTConnectionName connection, int messageIdBase) throws PersistentStorageException 
    {
		return isSqlOnly() ? sqlFacility.getLastMessageId(connection, messageIdBase)
				: fileDbFacility.getLastMessageId(connection, messageIdBase);
	}

	public int getLastRoutedMessageId(ELTConnectionName connection, int messageIdBase) throws PersistentStorageException {
		return isSqlOnly() ? sqlFacility.getLastRoutedMessageId(connection, messageIdBase)
				: fileDbFacility.getLastRoutedMessageId(connection, messageIdBase);
	}

	@Override
	public void populateClOrdIDtoTransactionIdMap(ELTConnectionName connection, int sentReceivedFlag,
	                                              ObjectToLongHashMap<String> clOrdIDtoTransactionIdMap,
	                                              ILongCollection knownCleanedOrderIds) throws PersistentStorageException {
		// Same file-db-first rule, written as an if because both calls take the caller's map and
		// collection and return nothing.
		if (!isSqlOnly()) {
			fileDbFacility.populateClOrdIDtoTransactionIdMap(connection, sentReceivedFlag, clOrdIDtoTransactionIdMap,
					knownCleanedOrderIds);
		} else {
			sqlFacility.populateClOrdIDtoTransactionIdMap(connection, sentReceivedFlag, clOrdIDtoTransactionIdMap,
					knownCleanedOrderIds);
		}
	}

	@Override
	public void populateCleanedOrderIds(ELTConnectionName connection,
	                                    int orderManagerId,
	                                    @Nonnull ILongCollection knownCleanedOrderIds) throws PersistentStorageException {
		if (!isSqlOnly()) {
			fileDbFacility.populateCleanedOrderIds(connection, orderManagerId, knownCleanedOrderIds);
		} else {
			sqlFacility.populateCleanedOrderIds(connection, orderManagerId, knownCleanedOrderIds);
		}
	}

	public int getLastSentAppMessageId(ELTConnectionName connection, String origConnName)
			throws PersistentStorageException 
    {
		return isSqlOnly() ? sqlFacility.getLastSentAppMessageId(connection, origConnName)
				: fileDbFacility.getLastSentAppMessageId(connection, origConnName);
	}


	public boolean isMessageForLog(ELTMessage message) 
    {
		return sqlFacility.isMessageForLog(message);
	}

	public int getLastGoodMsgSeqNum(boolean isOutgoing, ELTConnectionName connection, Date beforeDate) throws PersistentStorageException 
    {
		return isSqlOnly() ? sqlFacility.getLastGoodMsgSeqNum(isOutgoing, connection, beforeDate)
				: fileDbFacility.getLastGoodMsgSeqNum(isOutgoing, connection, beforeDate);
	}

	public int[] getSeqNumRangeOfPendingMessages(ELTConnectionName connection, Date runDate) throws PersistentStorageException {
		return isSqlOnly() ? sqlFacility.getSeqNumRangeOfPendingMessages(connection, runDate)
				: fileDbFacility.getSeqNumRangeOfPendingMessages(connection, runDate);
	}
	
	public void stopLogging(){
		// Only the file db has logging to stop, so SQL-only mode throws IllegalStateException
		// here.
		requireFileDb();
		fileDbFacility.stopLogging();
	}
	
	public void stopLoggingFrom(ELTConnectionName connection){
		requireFileDb();
		fileDbFacility.stopLoggingFrom(connection);
	}
	
	public void setSessionInfo(ELTConnectionName connection, int msgSeqNum, boolean isOutgoing, boolean priorityOverLog)
			throws PersistentStorageException{
		// Session info is stored only in the file db, and this throws IllegalStateException in
		// SQL-only mode.
		requireFileDb();
		fileDbFacility.setSessionInfo(connection, msgSeqNum, isOutgoing, priorityOverLog);
	}
	
	public void setSessionInfo(String date,
            ELTConnectionName connection, int msgSeqNum, boolean isOutgoing,
            boolean priorityOverLog) throws PersistentStorageException{
		requireFileDb();
		fileDbFacility.setSessionInfo(date,connection, msgSeqNum, isOutgoing, priorityOverLog);
	}
	
	public void setResetConnectionTime(ELTConnectionName connection, Date time) throws PersistentStorageException 
    {
    	// The reset time is written only to the file db, yet getLastResetTime falls back to SQL in
    	// SQL-only mode.
    	requireFileDb();
		fileDbFacility.setResetConnectionTime(connection, time);
	}

	public Date getLastResetTime(ELTConnectionName connection)
			throws PersistentStorageException {
		return isSqlOnly() ? sqlFacility.getLastResetTime(connection)
				: fileDbFacility.getLastResetTime(connection);
	}
	

	public int getLastConnectionUniformMessageId(ELTConnectionName connection)
			throws PersistentStorageException 
    {
		return isSqlOnly() ? sqlFacility.getLastConnectionUniformMessageId(connection)
				: fileDbFacility.getLastConnectionUniformMessageId(connection);
	}


	public Pair<Integer, ELTConnectionMessageIds> getLastMessageIds(ELTConnectionName connection) throws PersistentStorageException 
    {
		return isSqlOnly() ? sqlFacility.getLastMessageIds(connection)
				: fileDbFacility.getLastMessageIds(connection);
	}

	public int getLastInConnectionUniformMessageId(ELTConnectionName connection) throws PersistentStorageException 
    {
		return isSqlOnly() ? sqlFacility.getLastInConnectionUniformMessageId(connection)
				: fileDbFacility.getLastInConnectionUniformMessageId(connection);
	}
	
	public int getLastOutConnectionUniformMessageId(ELTConnectionName connection)
			throws PersistentStorageException
	{
		return isSqlOnly() ? sqlFacility.getLastOutConnectionUniformMessageId(connection)
				: fileDbFacility.getLastOutConnectionUniformMessageId(connection);
	}

	public int getLastPendConnectionUniformMessageId(ELTConnectionName connection)
			throws PersistentStorageException
	{
		return isSqlOnly() ? sqlFacility.getLastPendConnectionUniformMessageId(connection)
				: fileDbFacility.getLastPendConnectionUniformMessageId(connection);
	}
	
	public int getLastSessionConnectionUniformMessageId(ELTConnectionName connection)
			throws PersistentStorageException 
    {
		return isSqlOnly() ? sqlFacility.getLastSessionConnectionUniformMessageId(connection)
				: fileDbFacility.getLastSessionConnectionUniformMessageId(connection);
	}

	public IELTMessageLogIterator getMessagesToResend(
			IELTConnectionConfig connection, Date fromDate, int fromSeqNum,
			int toSeqNum) throws PersistentStorageException {
		// Resend and release iterators come from SQL even when a file db exists, so messages not
		// yet in SQL are not included.
		return sqlFacility.getMessagesToResend(connection, fromDate, fromSeqNum,
				toSeqNum);
	}

	public IELTMessageLogIterator getPendingAppMessagesToRelease(
			IELTConnectionConfig connection, Date fromDate, int fromSeqNum,
			int toSeqNum) throws PersistentStorageException {
		return sqlFacility.getPendingAppMessagesToRelease(connection, fromDate, fromSeqNum, toSeqNum);
	}


	public IELTMessageLogIterator getMessages(IELTConnectionConfig connection,
			int[] idRange, String filter) throws PersistentStorageException {
		return sqlFacility.getMessages(connection, idRange, filter);
	}

	public IELTMessageLogIterator getMessages(IELTConnectionConfig connection,
			int[] idRange, String filter, int maxMessageCount)
			throws PersistentStorageException {
		return sqlFacility.getMessages(connection, idRange, filter, maxMessageCount);
	}

	public IELTMessageLogIterator getMessages(IELTConnectionConfig connection,
			int[] idRange, String filter, String inMemoryFilter, int maxMessageCount ) throws PersistentStorageException {
		return sqlFacility.getMessages(connection, idRange, filter, inMemoryFilter, maxMessageCount);
	}

	public IELTMessageLogIterator getMessages(IELTConnectionConfig connection,
	                                          int[] idRange, String filter, String inMemoryFilter, int maxMessageCount,
	                                          boolean filterReleasedMessages
	                                          ) throws PersistentStorageException {
		return sqlFacility.getMessages(connection, idRange, filter, inMemoryFilter, maxMessageCount, filterReleasedMessages);
	}
	
	public IELTMessageLogIterator getFillMessages(IELTConnectionConfig connection,
			int[] idRange, String filter, String inMemoryFilter, long fromTime, long toTime, int maxMessageCount, boolean allowOnlyActiveFills, int activeFillFieldId)
			throws PersistentStorageException {

		return sqlFacility.getFillMessages(connection, idRange, filter, inMemoryFilter, fromTime, toTime, maxMessageCount, allowOnlyActiveFills, activeFillFieldId);
	}


	public IELTMessageLogIterator getMessagesInPublishingOrder(
			IELTConnectionConfig connection, int[] startMsgIds, int[] endMsgIds, String filter)
			throws PersistentStorageException {
		return sqlFacility.getMessagesInPublishingOrder(connection, startMsgIds, endMsgIds, filter);
	}
	
	public Map<String, Integer> getLastRoutedMessageIdPerConnectionMap(
			ELTConnectionName connection)
		throws PersistentStorageException 
	{
		return sqlFacility.getLastRoutedMessageIdPerConnectionMap(connection);
	}
	
	public IntToIntHashMap getLastRoutedMessageIdPerOrderManagerId(
			ELTConnectionName connection)
		throws PersistentStorageException 
	{
		return sqlFacility.getLastRoutedMessageIdPerOrderManagerId(connection);
	}
	
	public LongToIntHashMap getMessageCountPerOrderMap(ELTConnectionName connectionName, int orderManagerId, int upToRouterMsgId)
		throws PersistentStorageException 
	{
		return sqlFacility.getMessageCountPerOrderMap(connectionName, orderManagerId, upToRouterMsgId);
	}
	
	public Vector<ELTMessage> readPendingMessagesForRelease(
            ELTConnectionName connection, Date fromDate, int startSeqNum, int endSeqNum,
            String version) throws PersistentStorageException 
    {
		requireFileDb();
		// Unlike getMessagesToResend, these Vector-returning reads use the file db and require it.
		return fileDbFacility.readPendingMessagesForRelease(connection, fromDate, startSeqNum, endSeqNum, version);
	}
	
	public Vector<ELTMessage> readMessagesForResend(
            ELTConnectionName connection, Date fromDate, int startSeqNum, int endSeqNum, String version)
			throws PersistentStorageException
	{
		requireFileDb();
		return fileDbFacility.readMessagesForResend(connection, fromDate, startSeqNum, endSeqNum, version);
	}

    /**
     * Returns true once the SQL ids have caught up with the file-db ids and false on timeout; a
     * timeout of 0 waits without limit. It throws PersistentStorageException if any file-db id is
     * lower than its SQL id.
     */
    public boolean waitUntilInSynch(ELTConnectionName connection, long timeout) throws PersistentStorageException {
        // SQL-only mode has nothing to compare against, so it reports success after a warning, and
        // replayAppMessages then proceeds.
        if (fileDbFacility == null) {
            ELTSystem.getLogFacility().warning().write("Connection " + connection + " is in 'SQL only' mode. Cannot wait until in synch.");
            return true;
        }
        long startTime = System.currentTimeMillis();
        long elapsed = 0;
        int counter = 0;

        int sqlLastInId = 0, sqlLastOutId = 0, sqlLastPendId = 0;
        int fileLastInId = 0, fileLastOutId = 0, filePendId =0;
        // Stays -1 unless the session check below runs, and then shows as -1 in the log messages.
        int lastSessionId = -1;

        boolean synched = false;

        // Elapsed is measured only after each one-second sleep, so a 60000 ms timeout gives about
        // 60 rounds; both stores are re-read each round.
        while (timeout == 0 || elapsed < timeout) {
            sqlLastInId = this.sqlFacility.getLastInConnectionUniformMessageId(connection);
            sqlLastOutId = this.sqlFacility.getLastOutConnectionUniformMessageId(connection);
            sqlLastPendId = this.sqlFacility.getLastPendConnectionUniformMessageId(connection);
            fileLastInId = this.fileDbFacility.getLastInConnectionUniformMessageId(connection);
            fileLastOutId = this.fileDbFacility.getLastOutConnectionUniformMessageId(connection);
            filePendId = this.fileDbFacility.getLastPendConnectionUniformMessageId(connection);

            // The file db is expected never to be behind SQL, so any lower file id is an error
            // rather than a reason to wait.
            if (fileLastInId < sqlLastInId || fileLastOutId < sqlLastOutId || filePendId < sqlLastPendId) {
                throw new PersistentStorageException("Last uniform message ids in filedb less than in SQL db. " +
                        "Connection: " + connection.getName() + ", " + formatIds("file ids", fileLastInId, fileLastOutId, filePendId) + ", " +
                        formatIds("SQL ids", sqlLastInId, sqlLastOutId, sqlLastPendId));
            }

            synched = (fileLastInId == sqlLastInId && fileLastOutId == sqlLastOutId && filePendId == sqlLastPendId);

            if (!synched){
                // there could be a situation where there are no messages in sql database after startSession but new session has started
                // in synched method it will stuck as filedb has at least session message and sql none.
                // to check if we have to stop waiting we compare session ID from sql with last message ID from filedb and
                // if they are equal then we assume filedb is synced with sql
                lastSessionId = this.sqlFacility.getLastSessionConnectionUniformMessageId(connection);
                // Example: SQL in=10, out=12, pend=8 and session id 15, with file in=15. All SQL
                // ids are below 15 and one file id equals it, so the stores count as synched
                // although their ids differ.
                synched = sqlLastInId < lastSessionId && sqlLastOutId < lastSessionId && sqlLastPendId < lastSessionId &&
                        (fileLastInId == lastSessionId || fileLastOutId == lastSessionId || filePendId == lastSessionId);
            }

            if (synched) {
                break;
            }
            try {
                // Polls once per second between reads.
                Thread.sleep(1000);
            } catch (InterruptedException e) {

            }
            elapsed = System.currentTimeMillis() - startTime;

            // The counter starts at 0, so the first warning comes after the first sleep and then
            // one every 15 rounds, about every 15 seconds; elapsed/1000 rounds down to whole
            // seconds.
            if (counter % 15 == 0) {
                ELTSystem.getLogFacility().warning().write(0,
                        "ELTHybridMessageLogFacility for connection " + connection.getName() + " has been waiting for synch " + (elapsed/1000) + " seconds, " +
                        formatIds("fileIds", fileLastInId, fileLastOutId, filePendId) + ", " + formatIdsWithSession("sqlIds", sqlLastInId, sqlLastOutId, sqlLastPendId, lastSessionId));
            }
            counter++;
        }

        // Reached with synched false only on timeout; the last ids read are logged so the gap is
        // visible.
        if (!synched) {
            ELTSystem.getLogFacility().warning().write(0, 
                        "ELTHybridMessageLogFacility for connection " + connection.getName() + " timed out after " + (elapsed/1000) + " seconds, " +
                        formatIds("fileIds", fileLastInId, fileLastOutId, filePendId) + ", " + formatIdsWithSession("sqlIds", sqlLastInId, sqlLastOutId, sqlLastPendId, lastSessionId));
        }

        return synched;
    }

    /**
     * Example: formatIds("file ids", 5, 7, 0) gives "file ids: [inId=5; outId=7; pendId=0]".
     */
    private String formatIds(String prefix, int in, int out, int pend){
        return formatIdsOpen(prefix, in, out, pend) + "]";
    }

    /**
     * Same text with the session id inside the brackets, such as "...; pendId=0; sessionId=15]".
     */
    private String formatIdsWithSession(String prefix, int in, int out, int pend, int session){
        return formatIdsOpen(prefix, in, out, pend) + "; sessionId=" + session + "]";
    }

    /**
     * Builds the shared prefix without its closing bracket; both callers add it.
     */
    private String formatIdsOpen(String prefix, int in, int out, int pend){
        StringBuilder sb = new StringBuilder();
        sb.append(prefix).append(": [")
                .append("inId=").append(in).append("; ")
                .append("outId=").append(out).append("; ")
                .append("pendId=").append(pend);
        return sb.toString();
    }

    private boolean isSqlOnly(){
        return this.fileDbFacility == null;
    }

    /**
     * Guard for the file-db-only operations; its message names the configured connection.
     */
    private void requireFileDb(){
        if (isSqlOnly()) {
            throw new IllegalStateException("HybridDB for '" + this.connectionName + "' is in SQL-only mode");
        }
    }

	/**
	 * SQL facility subclass that makes every connection slot the outer object's single JDBC
	 * connection, so executeUpdate's commit on that field covers work done through any slot.
	 */
	private class SQLMessageLogFacility extends ELTMessageLogFacility 
	{
		public SQLMessageLogFacility(XMLData configData) 
		{
			super(configData);
            // Isolation is set and autocommit turned off on the outer connection field. An
            // SQLException here is only logged, so construction continues with whatever settings
            // the connection had.
            try {
			    getDbBehaviour().setTransactionIsolation(ELTHybridMessageLogFacility.this.connection, 1);
                ELTHybridMessageLogFacility.this.connection.setAutoCommit(false);
            } catch (SQLException e) {
                ELTSystem.getLogFacility().error().write(0, e);
            }
		}
		
	    protected Connection [] createDbConnections(XMLData configData, boolean useLocalConnection)
	    {
	        String atrDatabaseAlias = configData.getAttributeStringValue("databaseAlias");
	        // Looks up the database by the configuration's databaseAlias attribute.
	        SQLdb db = getDbForAlias(atrDatabaseAlias);
            ELTHybridMessageLogFacility.this.connection = db.createConnection();
	        // Three entries, all the same connection object, so work on any of them shares one
	        // transaction, commit and rollback.
	        return new Connection []{
                    ELTHybridMessageLogFacility.this.connection,
                    ELTHybridMessageLogFacility.this.connection,
                    ELTHybridMessageLogFacility.this.connection
            };
	    }
	}

    /**
     * Gives callers direct access to the SQL side, bypassing the file-db routing above.
     */
    public ELTMessageLogFacility getSQLMessageLogFacility() {
        return this.sqlFacility;
    }

	@Override
	public void replayAppMessages(ELTConnectionName connectionName, int sentReceivedFlag, int sentFromId, int receivedFromId,
			String filter, String version, IEventListener eventListener) 
					throws PersistentStorageException 
	{
        // Replay reads from SQL, so it first waits up to SYNC_TIMEOUT_MS for SQL to hold
        // everything the file db has; in SQL-only mode the wait returns true at once.
        if (waitUntilInSynch(connectionName, SYNC_TIMEOUT_MS)) {
            getSQLMessageLogFacility().replayAppMessages(connectionName, sentReceivedFlag, sentFromId, receivedFromId, filter, version, eventListener);
        }
        else {
            // On timeout the method logs an error and returns normally without replaying. A
            // PersistentStorageException from the wait still propagates to the caller.
            ELTSystem.getLogFacility().error().write("Message log facility for '" + this.connectionName + "'",
                    "Failed to synchronize, could not replay app messages.");
        }
	}

    @Override
    public int replaceMessage(ELTConnectionName connectionName,
            ELTMessage msg, boolean retainOriginalMessage)
            throws PersistentStorageException {
        // Always throws; the hybrid log offers no message replacement.
        throw new UnsupportedOperationException();
    }

    @Override
    public Vector<ELTMessage> readReplacedMessages(ELTConnectionName connectionName, String filter,
            String version) throws PersistentStorageException {
        throw new UnsupportedOperationException();
    }
}
