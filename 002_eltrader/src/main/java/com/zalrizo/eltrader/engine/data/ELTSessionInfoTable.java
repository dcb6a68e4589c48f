/*
 * Stores per-connection session state in a SQL table: the live "SessionInfo" table, or the
 * "HistSessionInfo" dump variant. Each row is found by a connection name and a sent-or-received
 * flag. It holds the last timestamp, sequence number, uniform id, priority-over-log flag, last
 * reset time and five message-id columns. The static initializer builds the column names from
 * protocol field metadata before any instance exists. Each constructor then calls init, which
 * creates the table and, outside dump mode, prepares two UPDATE statements. Writers run an UPDATE
 * first and INSERT a full row when it touches nothing; readers run SELECTs and map the first
 * matching row into return values or holders.
 */
package com.zalrizo.eltrader.engine.data;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineDefs;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.ELTLogFacilityUtil;
import com.zalrizo.eltrader.engine.ELTLogTimestampFormat;
import com.zalrizo.eltrader.engine.ELTMessageLogFacility;
import com.zalrizo.eltrader.engine.util.ELTConnectionMessageIdType;
import com.zalrizo.eltrader.engine.util.ELTConnectionMessageIds;
import com.zalrizo.eltrader.engine.util.ELTConnectionMessageIdsMap;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.ObjectHolder;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.SQLTable;
import com.zalrizo.util.data.SQLdb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * createRecordData returns null, so rows are never turned into record objects; readers pull typed
 * values straight from the ResultSet.
 */
public class ELTSessionInfoTable extends SQLTable<Object>
{
    /**
     * Built by initFieldNames: the adjusted names of the metadata fields come first, then the
     * seven extra names; the COL_ constants index into this array.
     */
    public static String[] TBL_FIELDNAMES;
    /**
     * Set only when USE_OPTIMIZED_STATE_STORING is on while the class loads; otherwise it stays
     * null.
     */
    private static String[] optimizedMessageIdColumns;
	/**
	 * Names of the fields listed in ELTEngineDefs.TBL_SESSIONINFO_PRIMARYKEY_FIELDS. Every WHERE
	 * clause built against it supplies the connection name first and the sent-or-received flag
	 * second.
	 */
	public static String[] TBL_PRIMARYKEY_FIELDNAMES;
	public static final String PRIORITY_OVERLOG_COLUMN_NAME = "PriorityOverLog";
	public static final String RESET_TIME_COLUMN_NAME = "LastResetTime";
    public static final String ADMIN_FROM_CP_ID_COLUMN_NAME = "AdminFromCounterPartyId";
    public static final String ADMIN_TO_CP_ID_COLUMN_NAME = "AdminToCounterPartyId";
    public static final String APP_FROM_CP_ID_COLUMN_NAME = "AppFromCounterPartyId";
    public static final String APP_TO_CP_ID_COLUMN_NAME = "AppToCounterPartyId";
    public static final String RESENT_MESSAGE_ID_COLUMN_NAME = "ResentMessageId";

	/**
	 * Every column except the trailing five message-id columns; it is the column list for the
	 * full-row INSERT in the message-based update.
	 */
	protected static String[] TBL_BASE_FIELDNAMES;

	protected static String PRIORITY_OVERLOG_COLUMN_TYPE = "SMALLINT";
	protected static String RESET_TIME_COLUMN_TYPE = "VARCHAR(24)";
	protected static String MESSAGE_ID_COLUMN_TYPE = "INTEGER";

	/**
	 * These positions line up with TBL_FIELDNAMES only when METADATA_FIELDS holds exactly five
	 * fields. The two extra columns then land at 5 and 6, and the message-id columns at 7 to 11.
	 */
	protected static final int COL_CONNECTION_NAME = 0;
	public static final int COL_TIMESTMP = 1;
	protected static final int COL_SENT_OR_RECEIVED = 2;
	protected static final int COL_SEQNUM = 3;
	protected static final int COL_UNIFORM_ID = 4;
	protected static final int COL_PRIORITY_OVER_LOG = 5;
	protected static final int COL_RESET_TIMESTMP = 6;
	protected static final int COL_ADMIN_FROM_CP_ID = 7;
	protected static final int COL_ADMIN_TO_CP_ID = 8;
	protected static final int COL_APP_FROM_CP_ID = 9;
	protected static final int COL_APP_TO_CP_ID = 10;
	protected static final int COL_RESENT_MESSAGE_ID = 11;

	/**
	 * The order must match COL_ADMIN_FROM_CP_ID through COL_RESENT_MESSAGE_ID, because
	 * extraFieldNames appends these names in this order.
	 */
	protected static final String[] MESSAGE_ID_FIELDS = new String[] 
	{
		ADMIN_FROM_CP_ID_COLUMN_NAME,
		ADMIN_TO_CP_ID_COLUMN_NAME,
		APP_FROM_CP_ID_COLUMN_NAME,
		APP_TO_CP_ID_COLUMN_NAME,
		RESENT_MESSAGE_ID_COLUMN_NAME
	};

	protected static final int[] METADATA_FIELDS = ELTEngineDefs.TBL_SESSIONINFO_FIELDS;
	
	/**
	 * Two plain extra columns followed by the five message-id columns, seven names in all.
	 */
	private static final String[] extraFieldNames = UtilityFunctions.uniteArrays(new String[]
	{
		PRIORITY_OVERLOG_COLUMN_NAME,
		RESET_TIME_COLUMN_NAME
	}, MESSAGE_ID_FIELDS);
	
	/**
	 * Filled in the static block: SMALLINT, then VARCHAR(24), then INTEGER for each of the five
	 * message-id columns.
	 */
	private static final String[] extraColumnTypes = new String[extraFieldNames.length];
	/**
	 * Five SQL NULL literals appended to INSERT values, so rows created by the statement-based
	 * overloads leave every message-id column empty.
	 */
	private static final String[] messageIdDefaults = new String[MESSAGE_ID_FIELDS.length];

	/**
	 * Table structure ctor
	 * @param parentMessageLogFacility
	 * @param db
	 */
	public ELTSessionInfoTable(ELTMessageLogFacility parentMessageLogFacility, SQLdb db)
	{
		// The live table gets the index and primary key below, and its UPDATE statements are
		// prepared.
		super(db,"SessionInfo");
		parentMessageLogFacility_ = parentMessageLogFacility;
		init(TBL_FIELDNAMES, getMetaDataColumnTypes(), 
			"SessionInfoIndex", // index name
			TBL_PRIMARYKEY_FIELDNAMES, // primary key
			false);
	}
	
	/**
	 * History table structure ctor
	 * @param parentMessageLogFacility
	 * @param db
	 * @param dump
	 */
	public ELTSessionInfoTable(ELTMessageLogFacility parentMessageLogFacility, SQLdb db, boolean dump)
	{
		// Dump mode passes no index name and no primary key, and it skips preparing the UPDATE
		// statements, so updateStmt_ and updateResetStmt_ stay null for this table.
		super(db, "HistSessionInfo");
		parentMessageLogFacility_ = parentMessageLogFacility;
		init(TBL_FIELDNAMES, getMetaDataColumnTypes(), null, null, true);
	}
	
	/**
	 * A SQLException here is logged and not rethrown, so the constructor returns normally even
	 * when the table or a statement could not be set up.
	 */
	protected void init(String[] fieldnames, String[] sqlTypes, String indexName, String[] primaryKeys, 
						boolean dump)
	{
		try
		{
            super.initialize(fieldnames, sqlTypes, indexName, primaryKeys);
			ELTMessageLogFacility.createTableIfAbsent(this, db_);

			if (!dump)
			{
				// Parameters 1 to 3 set the timestamp, sequence number and priority flag;
				// parameters 4 and 5 match the primary key columns, bound as connection name and
				// then sent-or-received flag.
				updateStmt_ = connection_.prepareStatement(makeUPDATE_WHERE(
						new String[] {TBL_FIELDNAMES[COL_TIMESTMP], TBL_FIELDNAMES[COL_SEQNUM], TBL_FIELDNAMES[COL_PRIORITY_OVER_LOG]},
						new String[] {"?", "?", "?"}, 
						TBL_PRIMARYKEY_FIELDNAMES,
						new String[] {" = ", " = "},
						new String[] { "?", "?"}));
				// Parameter 1 is the reset timestamp; parameters 2 and 3 are the two primary key
				// values.
				updateResetStmt_ = connection_.prepareStatement(makeUPDATE_WHERE(
						new String[] {TBL_FIELDNAMES[COL_RESET_TIMESTMP]},
						new String[] {"?"}, 
						TBL_PRIMARYKEY_FIELDNAMES,
						new String[] {" = ", " = "},
						new String[] { "?", "?"}));

			}
		}
		catch (SQLException e)
		{
			ELTSystem.getLogFacility().error().write(0, e);
		}
	}
	
    /**
     * Update persistent storage with last outgoing/incoming message info (without 
     * changing session info)
     * @param connName connection name
     * @param msg set of fields excluding header/trailer
     * @param isOutgoing
	 * @throws PersistentStorageException 
     */
	public synchronized void update(ELTConnectionName connName, ELTMessage msg, boolean isOutgoing) 
		throws PersistentStorageException
	{
		String[] metadataColumnNames;
		String[] metadataColumnValues;
		
		// Optimized mode first records the message id in the parent's shared map, then writes the
		// current id of every id type, so one row holds a full snapshot of ids.
		if (ELTMessageLogFacility.USE_OPTIMIZED_STATE_STORING)
		{
			ELTConnectionMessageIdsMap cmin = parentMessageLogFacility_.getConnectionIdsMap();
			cmin.setMessageId(connName, msg.connectionMsgId());
			
			metadataColumnValues = new String[ELTConnectionMessageIdType.values().length];			
			metadataColumnNames = new String[ELTConnectionMessageIdType.values().length];			
	
			//-----------------------------------------------------
			// Update of message id columns
			int i = 0;
			for (ELTConnectionMessageIdType idt : ELTConnectionMessageIdType.values())
			{
				// get the last used id of the given type
				int messageId = cmin.getMessageId(connName, idt);
				
				// converting into database column value and its name
				metadataColumnValues[i] = String.valueOf(messageId);
				// The column is picked from the range the stored id falls in, not from the id type
				// itself.
				metadataColumnNames[i] = TBL_FIELDNAMES[getColumnIndexForMessageId(messageId)];
				++i;
			}
		}
		else
		{			
			// Non-optimized mode writes only the one column that matches this message's id range.
			int id = msg.connectionMsgId();
			metadataColumnValues = new String[] { String.valueOf(id) };			
			metadataColumnNames = new String[] { TBL_FIELDNAMES[getColumnIndexForMessageId(id)] };			
		}
		
		String connectionNameValue = Database.inquote(connName.getName());
		String timestampValue = Database.inquote(
				formatTimestamp(System.currentTimeMillis()));
		String sentOrReceivedValue = Database.inquote(
				Database.booleanToString(!isOutgoing));
		String seqNumValue = String.valueOf(msg.msgSeqNum());
		String uniformIdValue = String.valueOf(msg.getFieldValue(16589).intValue());
		// The priority and reset values are used only by the INSERT path; the UPDATE leaves these
		// columns as they were on an existing row.
		String priorityOverLogValue = "0";
		String resetTimestampValue = Database.inquote(formatTimestamp(0));
		
		// Sets the timestamp, sequence number, uniform id and the chosen message-id columns on the
		// row for this connection and direction.
		String updateSQL = makeUPDATE_WHERE(
				UtilityFunctions.uniteArrays(new String[] {
						TBL_FIELDNAMES[COL_TIMESTMP], 
						TBL_FIELDNAMES[COL_SEQNUM], 
						TBL_FIELDNAMES[COL_UNIFORM_ID]
				}, metadataColumnNames),
				UtilityFunctions.uniteArrays(new String[] 
				{ 
						timestampValue,					  
						seqNumValue, 
						uniformIdValue
				}, metadataColumnValues), 
				TBL_PRIMARYKEY_FIELDNAMES,
				new String[] { " = ", " = "},
				new String[] { connectionNameValue, sentOrReceivedValue});

		Statement stmt = null;
		try
		{						
			stmt = connection_.createStatement();
			
			if (ELTMessageLogFacility.isInDebugMode())
			{
				ELTSystem.getLogFacility().debug().write(tableName() + " - UPDATE: " + updateSQL);
			}

			int rowsAffected = db_.executeUpdate(stmt, updateSQL);

			// Zero affected rows means no row exists yet for this connection and direction. The
			// INSERT values must follow TBL_BASE_FIELDNAMES order: name, timestamp, flag, seqnum,
			// uniform id, priority, reset time, then the id columns.
			if (rowsAffected == 0)
			{
				// nothing was updated => need to insert because there are no such entry
				String insertSQL = makeINSERT_INTO(
						UtilityFunctions.uniteArrays(TBL_BASE_FIELDNAMES, metadataColumnNames),
						UtilityFunctions.uniteArrays(new String[] 
						{ 
								connectionNameValue,
								timestampValue,
								sentOrReceivedValue,
								seqNumValue, 
								uniformIdValue,
								priorityOverLogValue, 
								resetTimestampValue
						}, metadataColumnValues));

				if (ELTMessageLogFacility.isInDebugMode())
				{
					ELTSystem.getLogFacility().debug().write(tableName() + " - INSERT: " + insertSQL);
				}
				
				db_.executeUpdate(stmt, insertSQL);
			}

		}
		catch (Exception e)
		{
			// This logs the Statement object, not the SQL text; the SQL text appears only in debug
			// mode.
			ELTSystem.getLogFacility().error().write(new Object[] {
					"Failed to update session info for connection: ", connName,
					"\tSQL statement: ", stmt
				});
			ELTSystem.getLogFacility().error().write(0, e);
			throw new PersistentStorageException(connName.getName(), e);
		}
		finally
		{
			// Closing failures are swallowed so they cannot hide the exception thrown from the
			// catch block.
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e)
				{
					// ignore this
				}
				
			}		
		}
	}
	
	/**
	 * Update persistent storage with new outgoing/incoming message info
	 * @param sentTimestmp SQL-formatted timestamp
	 * @param connName
	 * @param seqNum
	 * @param isOutgoing to inverse (received message from client connection) 
	 * out_/in_ prefix ordering/mapping
	 * @param priorityOverLog
	 * @throws PersistentStorageException 
	 */
	public synchronized void update(String sentTimestmp, ELTConnectionName connName, int seqNum, 
									boolean isOutgoing, boolean priorityOverLog) 
		throws PersistentStorageException
	{
		try
		{
			// update statement
			if (sentTimestmp == null)
			{
				// A null timestamp becomes the current time in the shared log format.
				sentTimestmp = formatTimestamp(System.currentTimeMillis());
			}
			updateStmt_.setString(1, sentTimestmp);
			updateStmt_.setInt(2, seqNum);
			// Priority is stored as the SMALLINT 1 or 0; getLastGoodMsgSeqNum reads it back with
			// an == 1 test.
			updateStmt_.setInt(3, priorityOverLog ? 1 : 0);
			updateStmt_.setString(4, connName.getName());
			updateStmt_.setString(5, Database.booleanToString(!isOutgoing));
			int rowsAffected = db_.executeUpdate(updateStmt_);

			if (rowsAffected == 0)
			{
				// nothing was updated => need to insert because there are no such entry
				insertRow(UtilityFunctions.uniteArrays(new String[] 
				{ 
						Database.inquote(connName.getName()),
						Database.inquote(sentTimestmp),
						Database.inquote(Database.booleanToString(!isOutgoing)),
						String.valueOf(seqNum), "0", priorityOverLog ? "1" : "0", Database.inquote(
								formatTimestamp(0))
				}, messageIdDefaults));
			}
		}
		catch (Exception e)
		{
			ELTSystem.getLogFacility().error().write(new Object[] {
				"Failed to update session info for connection: ", connName,
				"\tSQL statement: ", updateStmt_
			});
			ELTSystem.getLogFacility().error().write(0, e);
			throw new PersistentStorageException(connName.getName(), e);
		}
	}
		
	/**
	 * Update persistent storage with reset time info
	 * @param connName
	 * @param timeStmpGmt SQL-formatted timestamp
	 * @throws PersistentStorageException 
	 */
	public synchronized void update(ELTConnectionName connName, String timeStmpGmt) 
		throws PersistentStorageException
	{
		try
		{
			// update statement		
			updateResetStmt_.setString(1, timeStmpGmt);
			updateResetStmt_.setString(2, connName.getName());
			updateResetStmt_.setString(3, String.valueOf(Database.NO));
			int rowsAffected = db_.executeUpdate(updateResetStmt_);

			if (rowsAffected == 0)
			{
				// nothing was updated => need to insert because there are no such entry
				insertRow(UtilityFunctions.uniteArrays(new String[] 
				{ 
						Database.inquote(connName.getName()),
						Database.inquote(formatTimestamp(System.currentTimeMillis())),
						Database.inquote(Database.NO),
						"0", "0", "0", Database.inquote(timeStmpGmt)
				}, messageIdDefaults));
			}
			
		}
		catch (Exception e)
		{
			ELTSystem.getLogFacility().error().write(new Object[] {
				"Failed to update session info for connection: ", connName,
				"\tSQL statement: ", updateResetStmt_
			});
			ELTSystem.getLogFacility().error().write(0, e);
			throw new PersistentStorageException(connName.getName(), e);
		}
	}
	
	/**
	 * @return full session state - list (vector) of field values (also vectors) 
	 */
	public synchronized Vector<Vector<Object>> get()
	{
		Vector<Vector<Object>> sessionVec = new Vector<Vector<Object>>();
		if (!parentMessageLogFacility_.isActive())
		{
			return sessionVec;
		}
		String query = null;
	    Statement stmt = null;
	    try
	    {
	    	query = this.makeSELECT_ALL();
	    	stmt = connection_.createStatement();
	    	ResultSet rs = db_.executeQuery(stmt, query);
	    	while (rs.next())
	    	{
	    		Vector<Object> fieldVals = new Vector<Object>();
	    		fieldVals.add(rs.getString(COL_CONNECTION_NAME + 1)); 
	    		fieldVals.add(rs.getString(COL_TIMESTMP + 1)); 
	    		// Elements 3 and 5 are Booleans that are true only when the integer column equals
	    		// 1; elements 1, 2 and 4 hold the name, the timestamp string and the sequence
	    		// number.
	    		fieldVals.add(rs.getInt(COL_SENT_OR_RECEIVED + 1) == 1); 
	    		fieldVals.add(rs.getInt(COL_SEQNUM + 1)); 
	    		fieldVals.add(rs.getInt(COL_UNIFORM_ID + 1) == 1); 
	    		sessionVec.add(fieldVals);
	    	}
	    }
	    catch (SQLException e)
	    {
	    	ELTSystem.getLogFacility().error().write(0, e);
	    }
	    finally
	    {	    	
	    	try
	    	{
		    	if (stmt != null)
		    	{
		    		stmt.close();
		    	}	    	
	    	}
	    	catch (SQLException e)
	    	{
	    		ELTSystem.getLogFacility().error().write(0, e);
	    	}
	    }
		
		return sessionVec;
	}
	
	/**
	 * Return persistent last seqNum and other stored state variables
	 * @param out_ for outgoing
	 * @param connName
	 * @param startFrom: if null - from the very beginning
	 * @param isPriorityOverLog - stored in table value is filled out 
	 * on return (return only!)
	 * @param timestamp that was stored formerly and updated last 
	 * with new seqNum ( filled out on return - return only!). Has 
	 * to be updated if new message is stored.
	 * @return last seqNum at time and thus storing POL/GMT TS values as well
	 * @throws PersistentStorageException
	 */
	public int getLastGoodMsgSeqNum(boolean out_, ELTConnectionName connName, 
									Date startFrom, ObjectHolder<Boolean> isPriorityOverLog, 
									ObjectHolder<String> timestamp) 
		throws PersistentStorageException
	{
		int seqNum = 0;
	    try
	    {
	    	// Passing "0" as the lower bound matches any row. The >= test compares formatted
	    	// timestamp strings, so it depends on the format ordering the same way as the times.
	    	String timestampFrom = "0";	    	
	    	if (startFrom != null)
	    	{ 
	    		timestampFrom = formatTimestamp(startFrom.getTime());	    		
	    	}
	    	String query = makeSELECT_WHERE(
	    			new String[] {TBL_FIELDNAMES[COL_SEQNUM], 
	    					TBL_FIELDNAMES[COL_PRIORITY_OVER_LOG], 
	    					TBL_FIELDNAMES[COL_TIMESTMP]}, 
	    			new String[] {TBL_FIELDNAMES[COL_TIMESTMP], 
	    					TBL_FIELDNAMES[COL_SENT_OR_RECEIVED], 
	    					TBL_FIELDNAMES[COL_CONNECTION_NAME]},
					new String[] {" >= ", " = ", " = "}, 
					new String[] { Database.inquote(timestampFrom), 
							Database.inquote(Database.booleanToString(!out_)),
							Database.inquote(connName.getName()), 
					});
	    	Statement stmt = connection_.createStatement();
	    	ResultSet rs = db_.executeQuery(stmt, query);
	    	if (rs.next())
	    	{
	    		seqNum = rs.getInt(1); 
	    		isPriorityOverLog.setObject(rs.getInt(2) == 1 ? Boolean.TRUE : Boolean.FALSE);
	    		timestamp.setObject(rs.getString(3));
	    	}
		    rs.close();
		    stmt.close();
	    }
	    catch (SQLException e)
	    {
	    	ELTSystem.getLogFacility().error().write(0, e);
	    	throw new PersistentStorageException(connName.getName(), e);
	    }

	    return seqNum;
	}

	/**
	 * @param connName
	 * @return last reset timestamp, could be null if no was row stored 
	 * earlier for this connection
	 * @throws PersistentStorageException
	 */
	public Date getLastResetTime(ELTConnectionName connName) 
		throws PersistentStorageException
	{
		String timestamp = null;
	    try
	    {	    	
	    	String query = makeSELECT_WHERE(
	    			new String[] {TBL_FIELDNAMES[COL_RESET_TIMESTMP]}, 
	    			new String[] {TBL_FIELDNAMES[COL_SENT_OR_RECEIVED], TBL_FIELDNAMES[COL_CONNECTION_NAME]}, 
	    			new String[] {" = ", " = "}, 
					new String[] { 
						Database.inquote(Database.NO),
						Database.inquote(connName.getName()), 
					});
	    	Statement stmt = connection_.createStatement();
	    	ResultSet rs = db_.executeQuery(stmt, query);
	    	if (rs.next())
	    	{
	    		timestamp = rs.getString(1); 
	    		ELTSystem.getLogFacility().info().write(connName, "Retrieved last reset GMT timestamp: " + timestamp);
	    	}
		    rs.close();
		    stmt.close();
	    }
	    catch (SQLException e)
	    {
	    	ELTSystem.getLogFacility().error().write(0, e);
	    	throw new PersistentStorageException(connName.getName(), e);
	    }
	    
	    // Only strings of ELTLogTimestampFormat.LENGTH or six characters longer are passed to
	    // parseGMT; any other length is treated as absent.
	    if (timestamp != null && 
	    	(timestamp.length() == ELTLogTimestampFormat.LENGTH || timestamp.length() == (ELTLogTimestampFormat.LENGTH + 6)))
	    {
	    	try
	    	{
	    		return new Date(ELTLogTimestampFormat.parseGMT(timestamp));	    		
	    	}
	    	catch (ParseException pe)
	    	{
	    		ELTSystem.getLogFacility().error().write(0, pe);
	    	}
	    }

	    return null;
	}
	
	/**
	 * Returns last message uniform id
	 * used in case of autorestoring id after restart
	 * @param connName
	 * @return common message id regardless message type (sent/received)
	 * @throws PersistentStorageException
	 */
	public int getLastConnectionUniformMessageId(ELTConnectionName connName)
		throws PersistentStorageException
	{
	    String query =
	    	new StringBuilder("SELECT MAX(").append(TBL_FIELDNAMES[COL_UNIFORM_ID]).append(")").
	    	append(" FROM ").append(tableName()).append(" WHERE ").
	    	append(TBL_FIELDNAMES[COL_CONNECTION_NAME]).append(" = ").
	    	append(Database.inquote(connName.getName())).toString();	    	
	    
		try
		{
			int uniformMessageId = 0;
			Statement stmt = connection_.createStatement();
			ResultSet rs = db_.executeQuery(stmt, query);
			if (rs.next())
			{
				int id = rs.getInt(1);
				if (!rs.wasNull())
				{
					uniformMessageId = id;
				}
			}
			
			rs.close();
			stmt.close();
			
			return uniformMessageId;
		}
		catch (SQLException e)
		{
			ELTSystem.getLogFacility().error().write(0, e);
			throw new PersistentStorageException(connName.getName(), e);
		}
	}
	
	/**
	 * gets IDs values from the record having the given Uniform ID 
	 * @param connName
	 * @param uniformMessageId 
	 * @return last message ids regardless message type (sent/received)
	 * @throws PersistentStorageException
	 */
	public ELTConnectionMessageIds getLastMessageIds(ELTConnectionName connName, 
		int uniformMessageId)
		throws PersistentStorageException
	{
		if (!ELTMessageLogFacility.USE_OPTIMIZED_STATE_STORING)
		{
			throw new PersistentStorageException(connName.getName(), 
				new IllegalStateException("Optimized message ids storing is not enabled."));
		}
		
		String query = makeSELECT_WHERE(optimizedMessageIdColumns, 
				new String[] { TBL_FIELDNAMES[COL_CONNECTION_NAME], TBL_FIELDNAMES[COL_UNIFORM_ID] }, 
				new String[] { " = ", " = " }, 
				new String[] { Database.inquote(connName.getName()), 
					String.valueOf(uniformMessageId)});
		
		try
		{
			Statement stmt = connection_.createStatement();
			ResultSet rs = db_.executeQuery(stmt, query);
			ELTConnectionMessageIds ids = null;
			try
			{
				if (rs.next())
				{
					int[] values = new int[optimizedMessageIdColumns.length];
					boolean sawNull = false;
					// The loop stops at the first NULL; the values already read are discarded
					// because ids stays null.
					for (int i = 0; i < values.length; ++i)
					{
						int id = rs.getInt(i+1);
						values[i] = id;
						if (rs.wasNull())
						{
							sawNull = true;
							break;
						}
					}
			
					if (!sawNull)
					{
						// Argument order follows optimizedMessageIdColumns: admin from, admin to,
						// app from, app to, resent.
						ids = new ELTConnectionMessageIds(
							values[0], values[1], values[2], values[3], values[4]);
					}
				}
				else
				{
					throw new PersistentStorageException(connName.getName(), 
						new IllegalStateException(
							"Could not retrieve last message ids from table " + 
							name() + " for " + TBL_FIELDNAMES[COL_UNIFORM_ID] + 
							" = " + uniformMessageId));								
				}
			}
			finally
			{
				rs.close();
				stmt.close();
			}
							
			return ids;
		}
		catch (SQLException e)
		{
			ELTSystem.getLogFacility().error().write(0, e);
			throw new PersistentStorageException(connName.getName(), e);
		}
	}

	/**
	 * Returns msgId unchanged when no row exists or the column is NULL. msgId picks both the
	 * column (by range) and the direction.
	 */
	public int getLastMessageId(ELTConnectionName connName, int msgId)
		throws PersistentStorageException
	{
		int minMsgId = msgId;
		// This is true only for an exact match with the initial from-counterparty admin or app id.
		// Writers store the negated isOutgoing, so rows written for incoming messages have this
		// flag set.
		boolean isOutgoing = msgId == ELTEngineDefs.INITIAL_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID || 
			msgId == ELTEngineDefs.INITIAL_APP_MESSAGE_FROM_COUNTER_PARTY_ID;
		
		String query = makeSELECT_WHERE(
			new String[] { TBL_FIELDNAMES[getColumnIndexForMessageId(msgId)] }, 
			new String[] { TBL_FIELDNAMES[COL_CONNECTION_NAME], TBL_FIELDNAMES[COL_SENT_OR_RECEIVED] }, 
			new String[] { " = ", " = " }, 
			new String[] { Database.inquote(connName.getName()), Database.inquote(
					Database.booleanToString(isOutgoing))});
		
		if (ELTMessageLogFacility.isInDebugMode())
		{
			ELTSystem.getLogFacility().debug().write(tableName() + " - SELECT: " + query);
		}
		
		try
		{
			Statement stmt = connection_.createStatement();
			ResultSet rs = db_.executeQuery(stmt, query);
			if (rs.next())
			{
				int id = rs.getInt(1);
				if (!rs.wasNull())
				{
					minMsgId = id;
				}
			}
			
			rs.close();
			stmt.close();
		}
		catch (SQLException e)
		{
			ELTSystem.getLogFacility().error().write(0, e);
			throw new PersistentStorageException(connName.getName(), e);
		}
		
		return minMsgId;
	}
	
	public Object createRecordData(ResultSet rs)
	{
		return null;
	}

	/**
	 * Maps the id range a message id belongs to onto its message id column
	 */
	protected static int getColumnIndexForMessageId(int id)
	{
		int columnIndex;
		switch (ELTEngineUtil.getMinMessageId(id))
		{
			case ELTEngineDefs.INITIAL_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID:
				columnIndex = COL_ADMIN_FROM_CP_ID;
				break;
			case ELTEngineDefs.INITIAL_ADMIN_MESSAGE_TO_COUNTER_PARTY_ID:
				columnIndex = COL_ADMIN_TO_CP_ID;
				break;
			case ELTEngineDefs.INITIAL_APP_MESSAGE_FROM_COUNTER_PARTY_ID:
				columnIndex = COL_APP_FROM_CP_ID;
				break;
			case ELTEngineDefs.INITIAL_APP_MESSAGE_TO_COUNTER_PARTY_ID:
				columnIndex = COL_APP_TO_CP_ID;
				break;
			case ELTEngineDefs.INITIAL_RESENT_MESSAGE_ID:
				columnIndex = COL_RESENT_MESSAGE_ID;
				break;
			default:
				columnIndex = -1;
				break;
		}
		
		return columnIndex;
	}
	
	/**
	 * Runs once from the static block. A missing field definition throws IllegalStateException
	 * during class initialization, which makes the class unusable. The primary key lookup has no
	 * null check.
	 */
	private static synchronized void initFieldNames()
	{
		FieldsMetaData md = ELTSystem.protocol().getFieldsMetaData();		
			
		int mnum = METADATA_FIELDS.length;
		TBL_FIELDNAMES = new String[mnum + extraFieldNames.length];
		for (int i = 0; i < mnum; ++i)
		{
			AbstractFieldMetaData fmd = md.getFieldMetaData(METADATA_FIELDS[i]);
			if (null == fmd)
			{
				throw new IllegalStateException(
					"failed to obtain metadata for field with id=" + METADATA_FIELDS[i] + 
					" from superset (" + md.getFieldCount() + " fields)");
			}
			TBL_FIELDNAMES[i] = SQLTable.adjustName(fmd.getName());
		}

		for (int i = 0; i < extraFieldNames.length; ++i)
		{
			TBL_FIELDNAMES[mnum + i] = SQLTable.adjustName(extraFieldNames[i]);
		}

		// Dropping the last five names leaves the seven base columns when the metadata has five
		// fields.
		TBL_BASE_FIELDNAMES = new String[TBL_FIELDNAMES.length - MESSAGE_ID_FIELDS.length];
		System.arraycopy(TBL_FIELDNAMES, 0, TBL_BASE_FIELDNAMES, 0, TBL_BASE_FIELDNAMES.length);
		
		int[] primaryKeyFields = ELTEngineDefs.TBL_SESSIONINFO_PRIMARYKEY_FIELDS;
		TBL_PRIMARYKEY_FIELDNAMES = new String[primaryKeyFields.length]; 
		for (int i = 0; i < primaryKeyFields.length; ++i)
		{
			AbstractFieldMetaData fmd = md.getFieldMetaData(primaryKeyFields[i]);
			TBL_PRIMARYKEY_FIELDNAMES[i] = SQLTable.adjustName(fmd.getName());
		}
			
		if (ELTMessageLogFacility.USE_OPTIMIZED_STATE_STORING)
		{
			// The order here fixes the column order of the SELECT in getLastMessageIds and, with
			// it, the constructor argument order there.
			optimizedMessageIdColumns = new String[] 
			{
				TBL_FIELDNAMES[getColumnIndexForMessageId(
					ELTConnectionMessageIdType.ADMIN_FROM_COUNTERPARTY.getInitialId())],
				TBL_FIELDNAMES[getColumnIndexForMessageId(
					ELTConnectionMessageIdType.ADMIN_TO_COUNTERPARTY.getInitialId())],
				TBL_FIELDNAMES[getColumnIndexForMessageId(
					ELTConnectionMessageIdType.APP_FROM_COUNTERPARTY.getInitialId())],
				TBL_FIELDNAMES[getColumnIndexForMessageId(
					ELTConnectionMessageIdType.APP_TO_COUNTERPARTY.getInitialId())],
				TBL_FIELDNAMES[getColumnIndexForMessageId(
					ELTConnectionMessageIdType.RESENT.getInitialId())]
			};
		}		
	}
	
	/**
	 * @return column types obtained from metadata
	 */
	private String[] getMetaDataColumnTypes()
	{
		String[] metaDataSQLTypes = new String[METADATA_FIELDS.length];
		FieldsMetaData md = ELTSystem.protocol().getFieldsMetaData();
		for (int i = 0; i < METADATA_FIELDS.length; ++i)
		{
			metaDataSQLTypes[i] = ELTLogFacilityUtil.mapValueTypeToSql(db_, 
					md.getFieldMetaData(METADATA_FIELDS[i]));
		}
		
		return UtilityFunctions.uniteArrays(metaDataSQLTypes, extraColumnTypes);
	}
	
    // WARNING!!!! Do not change timestamp format without other parts.
    private static String formatTimestamp(long time)
    {
        // Stored timestamps are compared as strings in getLastGoodMsgSeqNum and parsed by length
        // in getLastResetTime, so both depend on this exact format.
        return ELTMessageLogFacility.format(time);
    }
    
	/**
	 * Owned by this instance and prepared once in init; they stay null in dump mode or after an
	 * init failure.
	 */
	protected PreparedStatement updateStmt_ = null;
	protected PreparedStatement updateResetStmt_ = null;

	/**
	 * Runs after the static field initializers above, in textual order, so extraColumnTypes and
	 * messageIdDefaults already exist. They are filled before initFieldNames runs and before any
	 * constructor reads them.
	 */
	static
	{
		if (TBL_FIELDNAMES == null)
		{
			extraColumnTypes[0] = PRIORITY_OVERLOG_COLUMN_TYPE;
			extraColumnTypes[1] = RESET_TIME_COLUMN_TYPE;
			// Indexes 2 to 6 are the five message-id columns that follow the two plain extra
			// columns.
			Arrays.fill(extraColumnTypes, 2, extraColumnTypes.length, MESSAGE_ID_COLUMN_TYPE);
			Arrays.fill(messageIdDefaults, "NULL");
			initFieldNames();
		}
	}

	/**
	 * Supplies the shared message-id map and the active flag used by get().
	 */
	protected ELTMessageLogFacility parentMessageLogFacility_;	
}
