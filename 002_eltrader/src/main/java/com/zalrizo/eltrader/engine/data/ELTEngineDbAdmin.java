package com.zalrizo.eltrader.engine.data;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTMessageLogFacility;
import com.zalrizo.recorddata.RDConfigurationException;
import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.SQL;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

/**
 * Standalone admin utility program for engine's database tables.
 * Allows the following data manipulations on tables used by <code>ELTEngine</code>:
 * <ul>
 * <li>drop table;
 * <li>truncate table;
 * <li>clear table;
 * <li>backup (to historical tables) subset of existing tables.
 * </ul>
 * 
 */
public class ELTEngineDbAdmin {
    protected static final String WHERE_BEGIN_STR			= " WHERE ";
    protected static final String DBALIAS_OPTION			= "dbalias";
    protected static final String BACKUP_TABLES_OPTION		= "backupTables";
    protected static final String CLEAR_TABLES_OPTION		= "clearTables";
    protected static final String DROP_TABLES_OPTION		= "dropTables";
    protected static final String TRUNCATE_TABLES_OPTION	= "truncateTables";
    protected static final String MESSAGE_LOG_OPTION		= "messageLog";
    protected static final String TABLE_NAMES_OPTION		= "tableNames";
    protected static final String SESSION_INFO_OPTION		= "sessionInfo";
    protected static final String SESSION_OPTION	        = "session";
    protected static final String WHERE_CLAUSE_OPTION		= "whereClause";
    protected static final String HIST_MESSAGE_LOG_OPTION	= "histMessageLog";
    protected static final String RESTORE_TABLE_OPTION		= "restoreTable";
    protected static final String ROLLBACK_OPTION			= "rollback";
    protected static final String HELP_OPTION				= "h";
    
    protected static final String DEFAULT_PROCESS_TYPE		= "Admin";

    protected SQLdb					sdb_;
    protected ELTMessageLogFacility	messageLogFacility_;

    protected static String getAdditionalValidSyntaxString(){
        return "where:\n\n\tvalues for '-session' are: \n\t\tconnectionName msgSeqNum isSent hasPriorityOverLog\n\tExample: CLIENT1 1 true false\n\n\tvalues for '-restoreTable' are: \n\t\tfromTable toTable"; 
    }
	
    /**
     * Copies all the data from the specified <code>'sourceTable'</code> to the
     * pre-existing specified <code>'targetTable'</code>.
     * <code>'BackupTable'</code> does NOT delete records in <code>'sourceTable'</code>.
     * 
     * @param sourceTable	name of the table whose data is to be backed up
     * @param targetTable	name of the table to which data is to be backed up
     * 
     */
    public void backupTable(String sourceTable, String targetTable) {
    	backupTable(sourceTable, targetTable, "");
    }
    
    /**
     * Copies data from specified <code>'sourceTable'</code> to the
     * pre-existing specified <code>'targetTable'</code>. If <code>'whereClause'</code>
     * is non-empty, selection of data from the <code>'sourceTable'</code> is restricted
     * by specified <code>'whereClause'</code>; else all date is selected.
     * <code>'BackupTable'</code> does NOT delete records in <code>'sourceTable'</code>.
     * 
     * @param sourceTable	name of the table whose data is to be backed up
     * @param targetTable	name of the table to which data is to be backed up
     * @param whereClause	Where SQL clause to use for query. Should start not with "Where".
     * 						If empty string, whereClause isn't applied.
     */
    public void backupTable(String sourceTable, String targetTable
    	, String whereClause) {
    	
    	try {
    		// Both tables must already exist; nothing is created. A missing table is reported
    		// through the catch as a logged error, not thrown to the caller.
    		if (!sdb_.tableExists(sourceTable) || !sdb_.tableExists(targetTable) ) {
    			throw new BadConfigInfoException("Expected tables which did not exist");
    		}
    		ELTSystem.getLogFacility().info().write(new Object[] {
    				"Backing up ", sourceTable
    	 		});
    		
    		// SELECT * relies on the target having the same columns in the same order as the
    		// source. restoreTable is the variant that matches columns by name.
    		String query = "INSERT INTO " + targetTable + " SELECT * FROM " + sourceTable;

    		// Only the empty string means "no filter". A null whereClause throws here, and the
    		// catch below logs it as a failed backup.
    		if (whereClause.length() > 0) {
    			// The clause is appended verbatim after " WHERE ". Passing a clause that already
    			// starts with "WHERE" produces "WHERE WHERE".
    			query += " WHERE " + whereClause;
    		}
    		
    		// executeUpdate returns number of records affected.
    		int nres = sdb_.executeUpdate(sdb_.getConnection().createStatement(), query);
    		ELTSystem.getLogFacility().info().write("Done backign up table "
    			+ "'" + sourceTable + "'. " + nres + " records were stored.");
    	} catch (Exception ex) {
			ELTSystem.getLogFacility().error().write(new Object[] {
				"Failed to backup ", sourceTable, " ", ex
			});
    	}		
    }

    /**
     * Deletes ALL records from the specified <code>'tableName'</code>.
     * 
     * @param tableName	name of the table whose content is to be cleared
     */
    public void clearTable(String tableName) {
    	clearTable(tableName, "");
    }

    /**
     * Deletes all records from the specified <code>'tableName'</code>
     * satisfying optional <code>'whereClause'</code>.
     * If <code>'whereClause'</code> is empty string,
     * deletes ALL records from the specified <code>'tableName'</code>.
     * 
     * @param tableName		name of the table whose content is to be cleared
     * @param whereClause	Optional "Where" clause. Should start not with "Where".
     * 						If empty string, whereClause isn't applied.
     */
    public void clearTable(String tableName, String whereClause) {
    	try {
    		ELTSystem.getLogFacility().info().write(new Object[] {
 				"Clearing ", tableName
 			});
    		
    		// Without a clause this deletes every row. clearTable(name) passes "" for exactly that
    		// purpose.
    		String query = "DELETE FROM " + tableName;
    		
    		if (whereClause.length() > 0) {
    			query += " WHERE " + whereClause;
    		}
    		// executeUpdate returns number of records affected.
    		int nres = sdb_.executeUpdate(sdb_.getConnection().createStatement(), query);
    		ELTSystem.getLogFacility().info().write("Done clearing table "
    			+ tableName + ". " + nres + " records were removed.");

		} catch (Exception ex) {
    		ELTSystem.getLogFacility().error().write(new Object[] {
    			"Failed to clear ", tableName, " ", ex
    		});
		}
    }
    
    /**
     * Drops specified <code>'tableName'</code> from the database.
     * 
     * @param tableName	name of the table to drop
     */
    public void dropTable(String tableName) {
    	try {
    		ELTSystem.getLogFacility().info().write(new Object[] {
 				"Dropping ", tableName
 			});

    		// Errors such as a missing table are only logged. Callers cannot tell a drop failed.
    		String query = "DROP TABLE " + tableName;
    		sdb_.executeUpdate(sdb_.getConnection().createStatement(), query);
    		ELTSystem.getLogFacility().info().write("...Done dropTable.");
 		} catch (Exception ex) {
 			ELTSystem.getLogFacility().error().write(new Object[] {
 				"Failed to drop ", tableName, " ", ex
 			});
 		}
    }

    /**
     * Truncates specified <code>'tableName'</code>, i.e. deletes all records from
     * the <code>'tableName'</code>.
     * 
     * @param tableName	name of the table to truncate
     */
    public void truncateTable(String tableName) {
    	try {
    		ELTSystem.getLogFacility().info().write(new Object[] {
 				"Truncating ", tableName
 			});

    		String query = "TRUNCATE TABLE " + tableName;
    		sdb_.executeUpdate(sdb_.getConnection().createStatement(), query);
    		ELTSystem.getLogFacility().info().write("...Done truncateTable.");
 		} catch (Exception ex) {
 			ELTSystem.getLogFacility().error().write(new Object[] {
 				"Failed to truncate ", tableName, " ", ex
 			});
 		}
    }
    
    /**
     * Restores table <code>'fromTable'</code> into table <code>'toTable'</code>.
     * 
     * @param fromTable		name of the table
     * @param toTable 		name of the table
     */
    public void restoreTable(String fromTable, String toTable) {
    	HashMap fromFields = new HashMap();
    	HashMap toFields = new HashMap();
    	try {
			if (!sdb_.tableExists(fromTable) || !sdb_.tableExists(toTable) ) {
				throw new BadConfigInfoException("Expected tables which did not exist");
			}
			
			ELTSystem.getLogFacility().info().write(new Object[] {
				"Restoring from ", fromTable, " to ", toTable
			});
			
			//Retrieve a list of the columns from both tables
			//and store these columns to collections
			Connection conn = sdb_.getConnection();
			DatabaseMetaData meta = conn.getMetaData();
			ResultSet fromColumns = meta.getColumns(null, null, fromTable, null);
			while (fromColumns.next()) {
				// Column 4 of DatabaseMetaData.getColumns is COLUMN_NAME. The table name is passed
				// as an exact pattern, so its case must match how the database stores names.
				String columnName = fromColumns.getString(4);
				fromFields.put(columnName, columnName);
			}
			ResultSet toColumns = meta.getColumns(null, null, toTable, null);
			while (toColumns.next()) {
				String columnName = toColumns.getString(4);
				toFields.put(columnName, columnName);
			}
			
			//only columns present in both tables are copied
			StringBuffer commaSeparatedCols = new StringBuffer(1024);
			// Column order comes from the HashMap key set, so it is arbitrary. It is still
			// consistent, because the same csCols string is used for both the INSERT column list
			// and the SELECT list.
			for (String toField : (Set<String>) toFields.keySet()) {
				if (fromFields.containsKey(toField)) {
					commaSeparatedCols.append(SQL.adjustName(toField));
					commaSeparatedCols.append(",");
				}
			}
			String csCols = commaSeparatedCols.toString();
			// Drop the trailing comma after the last shared column. When the two tables share no
			// column the buffer is empty, substring(0, -1) throws, and the catch only logs the
			// failure.
			csCols = csCols.substring(0, csCols.length()-1);
			
			String query = "INSERT INTO " + toTable + " (" + csCols + ")";
			query += " SELECT " + csCols + " FROM " + fromTable;
			Statement st = conn.createStatement();
			sdb_.executeUpdate(st, query);
    		ELTSystem.getLogFacility().info().write("...Done restoreTable.");
    				
		} catch (Exception ex) {
 			ELTSystem.getLogFacility().error().write(new Object[] {
 				"Failed to restrore from " + fromTable + " to " + toTable
 			});
 		}
    }    
    
    /**
     * For each connection listed in the <code>Rollback</code> configuration part,
     * records its "last received sequence number" and "last sent sequence number"
     * in the <code>SessionInfo</code> table.
     *
     */
    public void rollBack() {
		ELTSystem.getLogFacility().info().write("Rolling back...");

		XMLData rollbackData = ELTSystem.getConfigData().getDocumentPart("Rollback");
		String sessionInfoTable = UtilityFunctions.adjustForGlobalNameSpace("SessionInfo");

		String connectionListDataURL = rollbackData.getAttributeStringValue("configDataResource"); 
		XMLData counterPartyConnectionList = new XMLData(connectionListDataURL).getDocumentPart("ConnectionList");
		
		// One timestamp is shared by every row inserted in this run, so all rollback records for
		// all connections carry the same TimeStmp.
		String st = ELTMessageLogFacility.format(System.currentTimeMillis());
		
		try {
			Statement stat = sdb_.getConnection().createStatement();
			ISizedIterator connectionSnapshotIterator = rollbackData.getChildElements();
			while(connectionSnapshotIterator.hasNext()){
				XMLData connectionSnapshot = (XMLData)connectionSnapshotIterator.next();
				String connectionName = connectionSnapshot.getName();
				// Each child element of the Rollback part is named after a connection, and that
				// name must match a Connection entry in the ConnectionList resource.
				XMLData counterPartyConnection = counterPartyConnectionList.getDocumentPart(new XMLDataPathElement("Connection", "name", connectionName));
				String counterPartyCompanyID = counterPartyConnection.getAttributeStringValue("counterCompanyId");
				// The sub IDs default to null. A null sub ID omits both the column and its value,
				// keeping the column list and the values list the same length.
				String counterPartyCompanySubID = counterPartyConnection.getAttributeStringValue("counterCompanySubId", null);
				String companyID = counterPartyConnection.getAttributeStringValue("companyId");
				String companySubID = counterPartyConnection.getAttributeStringValue("companySubId", null);
				int ansnumber = connectionSnapshot.getAttributeIntValue("receivedSeqNumber");
				// This row records the last received sequence number. The counterparty is the
				// sender, the local company is the receiver, and IsFromCounterParty is NO.
				String strAnswer = "INSERT INTO " + sessionInfoTable + " (";
				strAnswer += "TimeStmp,";
				strAnswer += "IsFromCounterParty,";
				strAnswer += "SenderCompID,";
				if (counterPartyCompanySubID != null) strAnswer += "SenderSubID,";
				strAnswer += "ReceiverCompID,";
				if (companySubID != null) strAnswer += "ReceiverSubID,";
				strAnswer += "SeqNum,";
				strAnswer += "PriorityOverLog)";
				strAnswer += " values('" + st + "', "
							+ Database.inquote(Database.NO) + ", ";
				strAnswer +="'" + counterPartyCompanyID + "', ";
				if (counterPartyCompanySubID != null) strAnswer += "'" + counterPartyCompanySubID
										+ "', "; 
				strAnswer +="'" + companyID + "', ";
				if (companySubID != null) strAnswer += "'" + companySubID + "', ";
				// PriorityOverLog is always written as 1.
				strAnswer += "'" + ansnumber + "', "
							+ "'" + 1 + "')";
				int bknumber = connectionSnapshot.getAttributeIntValue("sentSeqNumber");
				// This row records the last sent sequence number. The local company is the sender,
				// the counterparty is the receiver, and IsFromCounterParty is YES. The sub IDs
				// swap roles to match.
				String strBack = "INSERT INTO " + sessionInfoTable + " (";
				strBack += "TimeStmp,";
				strBack += "IsFromCounterParty,";
				strBack += "SenderCompID,";
				if (companySubID != null) strBack += "SenderSubID,";
				strBack += "ReceiverCompID,";
				if (counterPartyCompanySubID != null) strBack += "ReceiverSubID,";
				strBack += "SeqNum,";
				strBack += "PriorityOverLog)";
				strBack += " values('" + st + "', "
							+ Database.inquote(Database.YES) + ", ";
				strBack +="'" + companyID + "', ";
				if (companySubID != null) strBack += "'" + companySubID + "', ";
				strBack +="'" + counterPartyCompanyID + "', ";
				if (counterPartyCompanySubID != null) strBack += "'" + counterPartyCompanySubID
										+ "', ";
				strBack += "'" + bknumber + "', "
							+ "'" + 1 + "')";
				// Each insert is tried separately, so a failure in one does not stop the other or
				// the remaining connections.
				try {
					stat.execute(strAnswer);
				} catch (Exception ex) {
					ELTSystem.getLogFacility().error().write("Error while executing query " + strAnswer);
					ELTSystem.getLogFacility().error().write(ex);
				}
				try {
					stat.execute(strBack);
				} catch (Exception ex) {
					ELTSystem.getLogFacility().error().write("Error while executing query " + strBack);
					ELTSystem.getLogFacility().error().write(ex);
				}
			}
		} catch (SQLException se){se.printStackTrace();}
    	
        ELTSystem.getLogFacility().info().write("...Done rollBack.");
    }
    

    /**
     * Revise value of <code>SessionInfo</code> table, which is current.
     * @param connectionName connection whose session info is set
     * @param msgSeqNum message sequence number
     * @param isSent send message or recieve it
     * @param hasPriorityOverLog has priority with MessageLog table
     */
    
    public void setSessionInfo(ELTConnectionName connectionName, int msgSeqNum,
    		boolean isSent, boolean hasPriorityOverLog){
        try{
        	messageLogFacility_.setSessionInfo(connectionName, msgSeqNum, isSent, hasPriorityOverLog);
        }catch (PersistentStorageException ex){
            ELTSystem.getLogFacility().error().write(ex);
        }
        ELTSystem.getLogFacility().info().write("...Done session.");
    }	

    /**
     * The command-line path runs the whole job in the constructor. parse, initialize, process and
     * uninitialize must run in this order, because process needs the database and the logs that
     * initialize sets up.
     */
    protected ELTEngineDbAdmin(String[] args)
    	throws BadConfigInfoException, BadConfigFileException {

    	CmdArgParser args_ = parseArguments(args);
        initialize(args_);
        process(args_);
        uninitialize();

		// The JVM exits with status 0 even if individual table operations failed, because those
		// failures are only logged.
		System.exit(0);
    }

/** 
 * Initializes database (<code>sdb_</code>). Used by <code>initialize()</code>.
*/
	protected void initializeDb(CmdArgParser args_) {

		String dbAlias = args_.getOptionValue(DBALIAS_OPTION);
		sdb_ = Database.getDB(dbAlias);
		if (null == sdb_) throw new BadConfigInfoException(
			"Log configuration information is not specified");

		// force connection
		sdb_.getConnection();
		
		// The messageLog values are positional: participation code, connection name,
		// sequence-number group. Missing positions default to "".
		String[] messageLog = args_.getOptionValues(MESSAGE_LOG_OPTION, null);
		String participationCode = (null != messageLog && 1 <= messageLog.length)?
			messageLog[0] : "";
		String connName = (null != messageLog && 2 <= messageLog.length)?
			messageLog[1] : "";
		String seqNumGroupName = (null != messageLog && 3 <= messageLog.length)?
			messageLog[2] : "";
		messageLogFacility_ = new ELTMessageLogFacility(
			dbAlias, participationCode, connName, seqNumGroupName);
	}
	
	
    protected void initialize(CmdArgParser args) throws BadConfigFileException, BadConfigInfoException {

		XMLData bootstrapData = new XMLData(
				args.getOptionValue("bootstrapDataFile"));
    	String processType = args.getOptionValue("type", null);
    	String configuredEntityName = args.getOptionValue("name", null);

    	try {
    		// GlobalSystem must be initialized before ELTSystem and before the database lookup,
    		// because both read from it.
    		GlobalSystem.initialize(bootstrapData, (processType!=null ? processType : DEFAULT_PROCESS_TYPE), configuredEntityName);
    	} catch (RDConfigurationException ex) {
    		GlobalSystem.getLogFacility().error().write(ex);
    		throw new BadConfigInfoException();
    	}
    	ELTSystem.initialize();
        
        initializeDb(args);
    }
    
    protected void uninitialize() {

    	GlobalSystem.uninitialize();
    }

	/**
	 * This constructor only initializes. The caller must invoke the operations itself, and it
	 * never calls uninitialize or System.exit.
	 */
	public ELTEngineDbAdmin(CmdArgParser args)  throws BadConfigInfoException, BadConfigFileException {

		initialize(args);
	}
    
    protected void process(CmdArgParser args)
		throws BadConfigInfoException, BadConfigFileException {
		
		if (	args.isOptionSet(BACKUP_TABLES_OPTION)
		)	{
			
			boolean isWhereClause = args.isOptionSet(WHERE_CLAUSE_OPTION);

			if (args.isOptionSet(MESSAGE_LOG_OPTION)) {
				// For backups, the whereClause value is applied to every MessageLog backup. It is
				// never applied to SessionInfo.
				String targetTable = "";
				if (isWhereClause) {
					targetTable = args.getOptionValue(WHERE_CLAUSE_OPTION, "");
				}
				
				String[] participationCodes
					= args.getOptionValues(MESSAGE_LOG_OPTION);
				// With no participation codes, the unprefixed MessageLog table is used. Otherwise
				// each code is prepended, for example code "A" selects "AMessageLog".
				if (null != participationCodes) {
					for (int i = 0; i < participationCodes.length; i++) {
							backupTable(UtilityFunctions.adjustForGlobalNameSpace(
									participationCodes[i] + "MessageLog")
									,UtilityFunctions.adjustForGlobalNameSpace(
									"HistMessageLog")
									, targetTable);
					}
				} else {
					backupTable(UtilityFunctions.adjustForGlobalNameSpace(
					"MessageLog")
					,UtilityFunctions.adjustForGlobalNameSpace(
					"HistMessageLog")
					, targetTable);
				}
				//no Where clause for SessoinInfo table
				backupTable(UtilityFunctions.adjustForGlobalNameSpace(
						"SessionInfo")
						,UtilityFunctions.adjustForGlobalNameSpace(
						"HistSessionInfo")
						, "");
				}
		}
		
		if (	args.isOptionSet(CLEAR_TABLES_OPTION)
		)	{
			
			boolean isWhereClause = args.isOptionSet(WHERE_CLAUSE_OPTION);
			boolean isMessageLogOption = args.isOptionSet(MESSAGE_LOG_OPTION);
			boolean isSessionInfoOption = args.isOptionSet(SESSION_INFO_OPTION);
			boolean isHistMessageLogOption
				= args.isOptionSet(HIST_MESSAGE_LOG_OPTION);

			if (args.isOptionSet(TABLE_NAMES_OPTION)) {
				String[] tableNames = args.getOptionValues(TABLE_NAMES_OPTION);
				if(null != tableNames) {
					for (int i = 0; i < tableNames.length; i++) {
						// Tables listed in tableNames are always cleared completely. whereClause
						// is not applied to them.
						clearTable(UtilityFunctions.adjustForGlobalNameSpace(tableNames[i]));
					}
				}
			}
			
			if (isMessageLogOption) {
				String targetTable = "";
				if (isWhereClause) {
					// A where clause may target only one table. Combining it with another table
					// option stops the entire remaining process() run, including the drop,
					// truncate, restore, rollback and session steps.
					if (isSessionInfoOption || isHistMessageLogOption) {
						ELTSystem.getLogFacility().error().write(
							"'whereClause' option could be set only if you clear one table.");
						return;
					}
					targetTable = args.getOptionValue(WHERE_CLAUSE_OPTION, "");
				}
				
				String[] participationCodes
					= args.getOptionValues(MESSAGE_LOG_OPTION);
				if (null != participationCodes) {
					for (int i = 0; i < participationCodes.length; i++) {
						clearTable(UtilityFunctions.adjustForGlobalNameSpace(
							participationCodes[i] + "MessageLog")
							, targetTable);
					}
				} else {
					clearTable(UtilityFunctions.adjustForGlobalNameSpace(
						"MessageLog")
						, targetTable);
				}
			} 
			
			if (isSessionInfoOption) {
				String targetTable = "";
				if (isWhereClause) {
					if (isMessageLogOption || isHistMessageLogOption) {
						ELTSystem.getLogFacility().error().write(
							"'whereClause' option could be set only if you clear one table.");
						return;
					}
					targetTable = args.getOptionValue(WHERE_CLAUSE_OPTION, "");
				}
				clearTable(UtilityFunctions.adjustForGlobalNameSpace(
					"SessionInfo")
					, targetTable);
			}
			
			if (isHistMessageLogOption) {
				if (isWhereClause) {
					ELTSystem.getLogFacility().error().write(
						"'whereClause' option couldn't be used for '" +
						HIST_MESSAGE_LOG_OPTION + "'.");
					return;
				}
				// The histMessageLog value is a number of days. A non-numeric value throws
				// NumberFormatException, which ends the run.
				int daysAgo = Integer.valueOf(
					args.getOptionValue(HIST_MESSAGE_LOG_OPTION));
				Calendar calendar = Calendar.getInstance();

				// For example, a value of 30 moves the cutoff back 30 days from the current local
				// date and time.
				calendar.add(Calendar.DATE, (-1) * daysAgo);
				// The first 8 characters of the formatted timestamp are the day part. The
				// comparison is a string "<" on field [1] of the SessionInfo field names, so it
				// deletes rows from days strictly before the cutoff day.
				String time = ELTMessageLogFacility.format(
					calendar.getTimeInMillis()).substring(0, 8);
				
				String targetTable = ELTSessionInfoTable.TBL_FIELDNAMES[ELTSessionInfoTable.COL_TIMESTMP]
					+ "<'" + time +"'";
					
				clearTable(UtilityFunctions.adjustForGlobalNameSpace(
					"HistMessageLog")
					, targetTable);

				// The same cutoff condition is used for HistSessionInfo, so that table must have
				// the same field name as field [1].
				clearTable(UtilityFunctions.adjustForGlobalNameSpace(
					"HistSessionInfo")
					, targetTable);
			}
		}
		
		// Drop and truncate act only when tableNames is also set. Each name is adjusted for the
		// global namespace before use.
		if (	args.isOptionSet(DROP_TABLES_OPTION)
				&& args.isOptionSet(TABLE_NAMES_OPTION)
		)	{
			String[] tableNames = args.getOptionValues(TABLE_NAMES_OPTION);
			if(null != tableNames) {
				for (int i = 0; i < tableNames.length; i++) {
					dropTable(UtilityFunctions.adjustForGlobalNameSpace(tableNames[i]));
				}
			}
		}
		if (	args.isOptionSet(TRUNCATE_TABLES_OPTION)
				&& args.isOptionSet(TABLE_NAMES_OPTION)
		)	{
			String[] tableNames = args.getOptionValues(TABLE_NAMES_OPTION);
			if(null != tableNames) {
				for (int i = 0; i < tableNames.length; i++) {
					truncateTable(UtilityFunctions.adjustForGlobalNameSpace(tableNames[i]));
				}
			}
		}
		if (	args.isOptionSet(RESTORE_TABLE_OPTION)
		)	{
			String[] values = args.getOptionValues(RESTORE_TABLE_OPTION);
			// The parser declares exactly two values for restoreTable: fromTable, then toTable.
			// The names are used without namespace adjustment.
			restoreTable(values[0],values[1]);
		}
		
		if (	args.isOptionSet(ROLLBACK_OPTION)
		)	{
			rollBack();
		}
		if (	args.isOptionSet(SESSION_OPTION)
		)	{
			String[] parameters = args.getOptionValues(SESSION_OPTION);
			// The order is connection name, sequence number, isSent, hasPriorityOverLog.
			// Boolean.valueOf returns false for anything other than "true", ignoring case.
			setSessionInfo(new ELTConnectionName(parameters[0]), Integer.valueOf(parameters[1])
					,Boolean.valueOf(parameters[2]).booleanValue(), Boolean.valueOf(parameters[3]).booleanValue());
		}
		
	}
		
	
	protected void fillValidOptions(HashMap map) {
		// option name -> int[] metadata for CmdArgParser
		map.put("bootstrapDataFile", new int[] {1, 1});
		map.put("type", new int[] {1, 0});
		map.put("name", new int[] {1, 0});
		map.put(DBALIAS_OPTION, new int[] {1, 0});
		map.put(BACKUP_TABLES_OPTION, new int[] {0, 0});
		map.put(CLEAR_TABLES_OPTION, new int[] {0, 0});
		map.put(DROP_TABLES_OPTION, new int[] {1, 0});
		map.put(TRUNCATE_TABLES_OPTION, new int[] {1, 0});
		map.put(MESSAGE_LOG_OPTION, new int[] {0, 0});
		map.put(TABLE_NAMES_OPTION, new int[] {0, 0});
		map.put(SESSION_OPTION, new int[] {4, 0});
		map.put(SESSION_INFO_OPTION, new int[] {0, 0});
		map.put(WHERE_CLAUSE_OPTION, new int[] {1, 0});
		map.put(HIST_MESSAGE_LOG_OPTION, new int[] {1, 0});
		map.put(RESTORE_TABLE_OPTION, new int[] {2, 0});
		map.put(ROLLBACK_OPTION, new int[] {0, 0});
		map.put(HELP_OPTION, new int[] {0, 0});
	}

	/**
	 * Parses and validates the command line; prints usage and exits if it is invalid,
	 * prints usage and additional syntax if help is requested.
	 * 
	 * @param args java.lang.String[]
	 * @exception BadConfigFileException
	 */
	private CmdArgParser parseArguments(String[] args) throws BadConfigFileException {

		CmdArgParser workArgs = new CmdArgParser(args);
		
		// 17 entries fit with load factor 1.0, so the map never rehashes.
		HashMap argMap = new HashMap(17, 1.0f);
		fillValidOptions(argMap);
		workArgs.setValidOptionMetaData(argMap);
		if(!workArgs.isValid()) {
			System.out.println("Usage: java " + ELTEngineDbAdmin.class.getName()
				+ CmdArgParser.generateValidSyntax(argMap)
				);
			// An invalid command line exits with status 1 before any initialization.
			System.exit(1);
		}
		// Help prints usage but does not exit, so any other options given are still processed.
		if(workArgs.isOptionSet(HELP_OPTION)){
			System.out.println("Usage: java " + ELTEngineDbAdmin.class.getName()
			+ CmdArgParser.generateValidSyntax(argMap));
			System.out.println(getAdditionalValidSyntaxString());
		}
		return workArgs;
	}
    
    /**
	 * main entrypoint - starts the part when it is run as an application
	 * 
	 * @param args java.lang.String[]
	 */
	public static void main(String[] args) {

		try {
			new ELTEngineDbAdmin(args);
			
		} catch (Throwable exc) {
			
			exc.printStackTrace();
			ELTSystem.getLogFacility().error().write(exc);
		}
	}
}
