package com.zalrizo.util.data.failoverdb;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.crypt.CryptUtilities;
import com.zalrizo.util.data.DataUtils;
import com.zalrizo.util.data.SQLDbConfigProvider;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.log.ILogger;
import com.zalrizo.util.map.IntToObjectHashMap;
import com.zalrizo.util.xml.XMLData;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * SQLdb implementation, which provides automatic reconnect when connection to
 * the database server was broken. Also provides way to implicitly reconnect to
 * another database server instance when primary server is not reachable.
 * <p>
 * Behavior is also driven by the following System properties:
 * <ol>
 * <li>minAllowedDbmsConnections - default value is 200. A warning is logged
 * when the DBMS allows fewer simultaneous connections.
 * <li>failIfLostDbConnection - default value is false. If true, then losing
 * all databases of the alias raises an exception instead of waiting for
 * reconfiguration.
 * <li>performStatementLogging - when set, enables or disables statement
 * logging.
 * </ol>
 * <p>
 * Backup databases are defined in the <b>BackupList</b> element of the alias
 * configuration. Every <b>Backup</b> element has <b>url</b>, <b>user</b>,
 * <b>password</b>, <b>reconnectAttempts</b> and <b>reconnectInterval</b>
 * attributes. Backups without URL are ignored.
 * <p>
 * Databases are tried in the following order:
 * <ol>
 * <li>Primary database URL.
 * <li>If Primary database cannot be reached, then databases from the backup
 * list in the order of their definition.
 * </ol>
 * Database does not switch back to the primary.
 * <p>
 * Every database is retried as specified by its <b>reconnectAttempts</b> and
 * <b>reconnectInterval</b>. When all configured databases were tried with no
 * success, then system will stall and an alias failure alert will be sent.
 * Fix the issue and use <b>db rcfr</b> command to re-read configuration and
 * try to reconnect again.
 * <p>
 * Statement logging is enabled by specifying path in the statementLogPath
 * attribute of the alias. In this path system will create directory with the
 * name equal to the alias name and will create two files there, named after
 * the process handle: the statement log with extension <code>log</code> and
 * the statement registry with extension <code>stmt</code>.
 */
public class SQLFailoverDB extends SQLdb {

	/** This constant designates that statement operation is not logged. */
	public static final long UNDEFINED_STATEMENT_ID = -1;

	/** Marker type code of the statements, that designates start of transaction. */
	public static final int MARKER_TRANSACTION_START = 0;
	/** Marker type code of the statements, that designates end of transaction. */
	public static final int MARKER_TRANSACTION_END = 1;
	/**
	 * Marker type code of the statements, that designates rollback of
	 * transaction.
	 */
	public static final int MARKER_TRANSACTION_ROLLBACK = 2;
	/** Marker type code of the statements, that are transaction body. */
	public static final int MARKER_TRANSACTION_BODY = 3;
	/**
	 * Marker type code of the statements, that designates restart of the
	 * process.
	 */
	public static final int MARKER_PROCESS_RESTART = 4;

	/**
	 * Name of the configuration option keeping comma separated list of the
	 * error codes. Present code means that connection to current database
	 * is broken and reconnect has to be performed.
	 */
	public static final String CFG_DB_ERRORS_FOR_RECONNECT = "dbErrorsForReconnect";

	/**
	 * Name of the configuration option keeping comma separated list of the
	 * error codes. Present code means that backup database has to be
	 * connected.
	 */
	public static final String CFG_DB_ERRORS_FOR_FAILOVER = "dbErrorsForFailover";

	/**
	 * Name of the configuration option keeping flag that indicates to the
	 * system to reconnect on any exception received from DBMS.
	 */
	public static final String CFG_DB_RECONNECT_ON_ANY_EXCEPTION = "reconnectOnAnyException";

	/**
	 * Name of the configuration option keeping flag that indicates to the
	 * system to failover on any exception received from DBMS.
	 */
	public static final String CFG_DB_FAILOVER_ON_ANY_EXCEPTION = "failoverOnAnyException";

	/**
	 * Name of the configuration option keeping number of the failed attempts of
	 * operations after which alert has to be sent.
	 */
	public static final String CFG_DB_FAILED_ATTEMPTS_BEFORE_ALERT = "failedAttemptsBeforeAlert";

	/**
	 * Name of the configuration section keeping list of backup databases.
	 */
	public static final String CFG_DB_BACKUP_LIST = "BackupList";

	/**
	 * Name of the configuration option keeping one backup database configuration.
	 */
	public static final String CFG_DB_BACKUP = "Backup";
	
	/**
	 * Name of the configuration attribute of the Backup element that specifies
	 * number of reconnect attempts to the backup database.
	 */
	public static final String CFG_DB_BACKUP_RECONNECT_ATTEMPTS = "reconnectAttempts";

	/**
	 * Name of the configuration attribute of the Backup element specifying an
	 * interval between reconnect attempts.
	 */
	public static final String CFG_DB_BACKUP_RECONNECT_INTERVAL = "reconnectInterval";
	
	/**
	 * Attribute name of the log statement path used in the alias configuration.
	 * Path is relative to the server working directory.
	 */
	public static final String CFG_DB_STATEMENT_LOG_DIRECTORY = "statementLogPath";
	
	/**
	 * Name of the system property named flag of statement logging.
	 */
	public static final String CFG_PERFORM_STATEMENT_LOGGING = "performStatementLogging";

	/** Filename extension of the statement log file. */
	public static final String LOG_FILENAME_EXTENSION = "log";
	
	/** Filename extension of the statement registry. */
	public static final String STATEMENT_LOG_FILENAME_EXTENSION = "stmt";

	/**
	 * Default comma separated list of error codes. Present code means
	 * that database connection is broken and reconnect has to be performed.
	 */
	public static final String DFLT_DB_ERRORS_FOR_RECONNECT = "";

	/**
	 * Default comma separated list of error codes. Present code means
	 * that database connection is broken and backup database has to be
	 * connected.
	 */
	public static final String DFLT_DB_ERRORS_FOR_FAILOVER = "";

	/**
	 * Default value indicating to the system to reconnect on any exception
	 * received from DBMS.
	 */
	public static final boolean DFLT_DB_RECONNECT_ON_ANY_EXCEPTION = false;

	/**
	 * Default value indicating to the system to failover on any exception
	 * received from DBMS.
	 */
	public static final boolean DFLT_DB_FAILOVER_ON_ANY_EXCEPTION = false;

	/**
	 * Number of the failed attempts of operation after which system should send
	 * alert.
	 */
	public static final int DFLT_DB_FAILED_ATTEMPTS_BEFORE_ALERT = 1;
	
	/** Number of reconnects to the database by default. */
	public static final int DFLT_RECONNECT_ATTEMPTS = 3;
	/** Period to wait in milliseconds before next reconnect attempt. */
	public static final int DFLT_RECONNECT_INTERVAL = 5000;

	/**
	 * Least acceptable number of simultaneous connections allowed by the DBMS.
	 * A warning is logged when the DBMS allows fewer.
	 */
	private final static int minAllowedConnections = 
		Integer.getInteger("minAllowedDbmsConnections", 200);

	/**
	 * If true then an exception is thrown when all databases of the alias are
	 * lost, instead of waiting for reconfiguration.
	 */
	private final static boolean failIfLostDbConnection = 
		Boolean.getBoolean("failIfLostDbConnection");

	/** System Object. */
	private final SQLFailoverDbSystem failoverDbSystem;

	/**
	 * If true then a failure alert was posted and no connect success alert
	 * was posted after it.
	 */
	private boolean alertActive;

	/**
	 * If true then system should perform reconnect on any exception. If false
	 * -- on according to the error codes from the database vendor.
	 */
	private boolean reconnectOnAnyException;

	/**
	 * If true then system should perform failover on any exception.
	 */
	private boolean failoverOnAnyException;

	/**
	 * Number of failed attempts of operation after which system should send
	 * alert.
	 */
	private int failedAttemptsBeforeAlert;

	/**
	 * Set of the error codes. When error code matches one of the codes, then
	 * system should perform reconnect to DBMS.
	 */
	private IntToObjectHashMap<String> reconnectErrorCodes;

	/**
	 * Set of the error codes. When error code matches one of the codes, then
	 * system should start working with backup database.
	 */
	private IntToObjectHashMap<String> failoverErrorCodes;
	
	/** 
	 * Path, where statement logs of the database operations should be
	 * written. If this parameter is present then log file will be created.
	 * When parameter is null then it means, that statement logging is
	 * disabled.
	 */
	private String statementLogPath;

	/**
	 * Holder of the configuration providers and utility methods to access
	 * function of only one provider.
	 */
	private volatile SQLDbConfigHolder configHolder;

	/** Local statement log stream. */
	private DataOutputStream logOutputStream;
	
	/** Statement registry stream. */
	private DataOutputStream statementRegistryOutputStream;

	/**
	 * Number of the transaction issued by this database.
	 */
	private long transactionGlobalNumber = 0;

	/**
	 * Number of prepared statement. This number is globally unique for this
	 * database.
	 */
	private int preparedStatementGlobalNumber = 0;

	/** 
	 * Max number of simultaneous connections allowed by the DBMS, -1 if
	 * unknown.
	 */
	private int maxAllowedConnections;

	/**
	 * Tells whether the statement has to be written to the statement log.
	 * Creation and select statements are not logged.
	 * 
	 * @param statement
	 *            SQL statement text.
	 * @return true if the statement has to be logged.
	 */
	public static boolean hasToBeLogged(String statement) {
		// Only all-upper or all-lower prefixes are recognized, with no leading whitespace.
		// Mixed-case or indented CREATE/SELECT text is logged.
		return !statement.startsWith("CREATE") && !statement.startsWith("create")
				&& !statement.startsWith("SELECT") && !statement.startsWith("select");
	}

	/**
	 * Constructor.
	 * 
	 * @param failoverDbSystem
	 * @param alias
	 */
	protected SQLFailoverDB(SQLFailoverDbSystem failoverDbSystem, String alias) {
		super(alias);
		this.failoverDbSystem = failoverDbSystem;
		
		if (statementLogPath != null) {
			// Layout: <statementLogPath>/<alias>/<process handle>.log, with the registry beside it
			// as .stmt.
			String logPath = statementLogPath + "/" + alias_ + "/" +
				GlobalSystem.getProcessHandle() + "." + LOG_FILENAME_EXTENSION;
			// create necessary directories or subdirectories
			new File(logPath).getAbsoluteFile().getParentFile().mkdirs();
			String statementPath = statementLogPath + "/" + alias_ + "/" +
				GlobalSystem.getProcessHandle() + "." + STATEMENT_LOG_FILENAME_EXTENSION;
			try {
				// Both files are opened in append mode, so runs of several processes or restarts
				// accumulate in one file.
				logOutputStream = 
						new DataOutputStream(
								new BufferedOutputStream(
										new FileOutputStream(logPath, true)
								)
						);
				statementRegistryOutputStream = 
						new DataOutputStream(
								new BufferedOutputStream(
										new FileOutputStream(statementPath, true)
								)
						);
				// Two zero longs followed by the restart code mark where a new process run begins
				// in the appended log.
				logOutputStream.writeLong(0);
				logOutputStream.writeLong(0);
				logOutputStream.writeInt(MARKER_PROCESS_RESTART); // process restart marker
			} catch (IOException e) {
				// On failure the streams may stay null, which getLogOutputStream callers read as
				// logging disabled.
				GlobalSystem.getLogFacility().error().write(0, e);
			}
		}
	}
	
	@Override
	protected void initialize(XMLData data) {
		super.initialize(data);
		List<SQLDbConfigProvider> providers = new ArrayList<SQLDbConfigProvider>();
		reconnectOnAnyException = data.getAttributeBooleanValue(
			CFG_DB_RECONNECT_ON_ANY_EXCEPTION, DFLT_DB_RECONNECT_ON_ANY_EXCEPTION);

		failoverOnAnyException = data.
			getAttributeBooleanValue(CFG_DB_FAILOVER_ON_ANY_EXCEPTION,
					DFLT_DB_FAILOVER_ON_ANY_EXCEPTION);

		failedAttemptsBeforeAlert = data.
			getAttributeIntegerValue(CFG_DB_FAILED_ATTEMPTS_BEFORE_ALERT,
					DFLT_DB_FAILED_ATTEMPTS_BEFORE_ALERT);

		String reconnectErrors = 
			data.getAttributeStringValue(CFG_DB_ERRORS_FOR_RECONNECT,
				DFLT_DB_ERRORS_FOR_RECONNECT);
		if (reconnectErrors != null && reconnectErrors.length() > 0) {
			// Codes may be separated by commas or spaces. If none parse, the map stays null and
			// reconnect decisions fall back to the DBMS behaviour.
			int[] tokens = UtilityFunctions.getIntTokens(reconnectErrors, ", ");
			if (tokens != null) {
				reconnectErrorCodes = new IntToObjectHashMap<String>(
						tokens.length);
				for (int idx = 0, count = tokens.length; idx < count; ++idx) {
					reconnectErrorCodes.put(tokens[idx], "");
				}
				GlobalSystem.getLogFacility()
						.info()
						.write(this,
								0,
								new Object[] { "DB errors for reconnect are: ",
										reconnectErrorCodes.keySet(), "." });
			}
		}

		String failoverErrors = data.
			getAttributeStringValue(CFG_DB_ERRORS_FOR_FAILOVER,
					DFLT_DB_ERRORS_FOR_FAILOVER);
		if (failoverErrors != null && failoverErrors.length() > 0) {
			// Unlike reconnect, failover has no behaviour fallback: without codes (or
			// failoverOnAnyException) it is never requested.
			int[] tokens = UtilityFunctions.getIntTokens(failoverErrors, ", ");
			if (tokens != null) {
				failoverErrorCodes = new IntToObjectHashMap<String>(tokens.length);
				for (int idx = 0, count = tokens.length; idx < count; ++idx) {
					failoverErrorCodes.put(tokens[idx], "");
				}
				GlobalSystem.getLogFacility().info().
					write(this, 0, new Object[] { "DB errors for failover are: ",
							failoverErrorCodes.keySet(), "." });
			}
		}

		int reconnectAttempts = data.getAttributeIntegerValue(
				CFG_DB_BACKUP_RECONNECT_ATTEMPTS, -1);
		// -1 is the "absent" sentinel, so an explicit -1 in the configuration also gets the
		// default.
		if (-1 == reconnectAttempts) {
			reconnectAttempts = DFLT_RECONNECT_ATTEMPTS;
			GlobalSystem.getLogFacility().warning().
				write(this, 0, 
						new Object[] {
							"Reconnect attempts count is not specified. " +
							"Using default ", new Integer(reconnectAttempts), 
							" attempts."});
		}
		int reconnectInterval = data.getAttributeIntegerValue(
				CFG_DB_BACKUP_RECONNECT_INTERVAL, -1);
		if (-1 == reconnectInterval) {
			reconnectInterval = DFLT_RECONNECT_INTERVAL;
			GlobalSystem.getLogFacility().warning().
				write(this, 0, 
						new Object[] {
							"Reconnect interval to primary DB is not specified. " +
							"Using default ", new Integer(reconnectInterval), 
							" milliseconds."
						});
		}
		
		statementLogPath = 
			data.getAttributeStringValue(CFG_DB_STATEMENT_LOG_DIRECTORY, null);
		String loggingProperty = System.getProperty(CFG_PERFORM_STATEMENT_LOGGING);
		boolean loggingEnabled = true;
		// An absent property keeps logging on. When it is present, only a value equal to "true"
		// (ignoring case) keeps it on.
		if (loggingProperty != null)
			loggingEnabled = Boolean.getBoolean(CFG_PERFORM_STATEMENT_LOGGING);
		if (loggingEnabled == false)
			statementLogPath = null;
		
		// The primary is added first, so its index is 0 and backups follow in document order,
		// which is the failover order.
		providers.add(new SQLDbConfigProvider(driver_, url_, user_, password_, 
				reconnectAttempts, reconnectInterval));

		XMLData backupListData = data.getDocumentPart(CFG_DB_BACKUP_LIST);
		if (null != backupListData) {
			int index = 0;
			for (Iterator it = backupListData.getDocumentPartsByTagName(CFG_DB_BACKUP); it.hasNext();) {
				XMLData backupData = (XMLData) it.next();
				if (null != backupData) {
					// The number counts every Backup element, including skipped ones, so warning
					// numbers match the position in the configuration.
					++index;
					String backupUrl = backupData.getAttributeStringValue(
						"url", null);
					if (null == backupUrl) {
						GlobalSystem.getLogFacility().warning().
							write(this, 0, new Object [] {
								"URL is not specified for backup #", 
								new Integer(index),
								". Ignoring this backup DB"});
						continue;
					}
					String backupUser = backupData.getAttributeStringValue(
						"user", "");
					String backupPassword = backupData.getAttributeStringValue(
						"password", "");
					// A password that does not decrypt is used as written.
					try {
						backupPassword = CryptUtilities.decryptString(backupPassword);
					} catch (Exception e) {
						// just leave it as is
					}
					reconnectAttempts = backupData.getAttributeIntegerValue(
							CFG_DB_BACKUP_RECONNECT_ATTEMPTS, -1);
					if (-1 == reconnectAttempts) {
						reconnectAttempts = DFLT_RECONNECT_ATTEMPTS;
						GlobalSystem.getLogFacility().warning().
							write(this, 0, 
									new Object[] {
										"Reconnect attempts count is not " +
										"specified for backup #", 
										new Integer(index),
										". Using default ", 
										new Integer(reconnectAttempts), 
										" attempts."});
					}
					reconnectInterval = backupData.getAttributeIntegerValue(
							CFG_DB_BACKUP_RECONNECT_INTERVAL, -1);
					if (-1 == reconnectInterval) {
						reconnectInterval = DFLT_RECONNECT_INTERVAL;
						GlobalSystem.getLogFacility().warning().
							write(this, 0, 
									new Object[] {
										"Reconnect interval is not " +
										"specified for backup #", 
										new Integer(index),
										". Using default ", 
										new Integer(reconnectInterval), 
										" milliseconds."});
					}
					SQLDbConfigProvider provider =
						new SQLDbConfigProvider(driver_, backupUrl, backupUser,
								backupPassword, reconnectAttempts,
								reconnectInterval);
					providers.add(provider);
				}
			}
		}
		// This replaces the provider list and resets the index, which sets the changed flag for
		// threads in connectWithRetries.
		getConfigHolder().initialize(providers);
	}

	/**
	 * Re-reads the DB configurations.
	 */
	void reinitialize() {
		// Invalidate before reinitializing, because initialize resets the index and the old
		// current URL would no longer be reachable.
		markCurrentDbAsInvalid();
		initialize(DataUtils.getDbConfig(alias_));
	}

	@Override
	protected void checkDbSettings(Connection connection) {
		super.checkDbSettings(connection);
		ILogger logger;
		maxAllowedConnections = getBehaviour().getMaxAllowedConnectionsNumber(connection);
		// -1 means the behaviour could not determine the limit. Values below
		// minAllowedDbmsConnections are logged as warnings.
		if (maxAllowedConnections == -1) {
			GlobalSystem.getLogFacility().warning().write(
					"Can't get maximum number of simultaneous " +
					"connections allowed by " + url_ + ".");
		} else {
			if (maxAllowedConnections < minAllowedConnections) {
				logger = GlobalSystem.getLogFacility().warning();
			} else {
				logger = GlobalSystem.getLogFacility().debug();
			}
			logger.write("Maximum number of simultaneous " +
					"connections allowed by " + url_ + " is " +
					maxAllowedConnections + ".");
		}
	}

	/**
	 * @return Unique ID for the next transaction for this database.
	 */
	public synchronized long getNextTransactionGlobalNumber() {
		// The counter is pre-incremented, so the first transaction gets 1.
		return ++transactionGlobalNumber;
	}

	/**
	 * @param statement
	 * @return Global unique number of the issued prepared statement.
	 */
	public synchronized int getNextPreparedStatementGlobalNumber(String statement) {
		// Pre-incremented under the object lock, so numbers start at 1 and are never handed out
		// twice.
		return ++preparedStatementGlobalNumber;
	}
	
	/**
	 * @return Statement log stream, null if statement logging is disabled.
	 */
	public DataOutputStream getLogOutputStream() {
		return logOutputStream;
	}
	
	/**
	 * @return Statement registry stream, null if statement logging is disabled.
	 */
	public DataOutputStream getStatementRegistryOutputStream() {
		return statementRegistryOutputStream;
	}

	/**
	 * Returns index of the currently active configurations provider.
	 * @return index of the current provider.
	 */
	int getCurrentDbConfigProviderIdx() {
		return getConfigHolder().getCurrentConfigIndex();
	}

	/**
	 * Switches to the next available database if there is one. Makes no attempt
	 * to check that it has something to switch to.
	 */
	void switchToNextDatabase() {
		switchDatabase(true);
	}

	/**
	 * Makes an attempt to switch database.
	 * 
	 * @param notifyAboutSwitch
	 *            If true, then tells failover system to switch database.
	 */
	private void switchDatabase(boolean notifyAboutSwitch) {
		// The failure alert and the invalidation both read the current URL, so they must run
		// before gotoNextConfig, which moves the index past the failed database.
		synchronized(getConfigHolder()) {
			failoverDbSystem.postAlert(SQLFailoverAlertEvent
					.createDatabaseFailureAlert(alias_,
							getConfigHolder().getCurrentConfigUrl()));
			alertActive = true;
			if (notifyAboutSwitch) {
				failoverDbSystem.notifyAboutDbSwitch(alias_,
						getConfigHolder().getCurrentConfigIndex());
			}
			// treat all known connections as corrupted by notifying them about
			// deactivation of current database
			markCurrentDbAsInvalid();
			getConfigHolder().gotoNextConfig();
		}
	}

	/**
	 * Sets currently used configuration provider. It will not post alert about
	 * database failure, it will just switch database usage.
	 * 
	 * @param providerIdx
	 *            Zero based index of the provider.
	 */
	void setCurrentDbConfigProviderIdx(int providerIdx) {
		synchronized(getConfigHolder()) {
			// The loop advances past providerIdx, so the current index ends at providerIdx + 1.
			// For example, from index 0 with providerIdx 1, two databases are invalidated and
			// index 2 becomes current. The given index names the failed database, matching what
			// notifyAboutDbSwitch receives. Nothing happens if the holder is already beyond it.
			while (getConfigHolder().getCurrentConfigIndex() <= providerIdx) {
				// treat all known connections as corrupted by notifying them
				// about deactivation of current database
				markCurrentDbAsInvalid();
				getConfigHolder().gotoNextConfig();
			}
		}
	}

	/**
	 * Connects to the current database of the alias, switching to the next
	 * database when connecting fails, and wraps the connection into
	 * {@link SQLFailoverConnection}.
	 * @see com.zalrizo.util.data.SQLdb#makeConnection(boolean)
	 */
	@Override
	protected synchronized Connection makeConnection(boolean readOnly) throws SQLException {
		Connection connection = null;
		boolean productNotSet = (getDBProductName() == null);
		// Before the first successful connect (product name still unknown), the loop stops once
		// every provider has been tried, so the caller gets an exception. After that,
		// awaitCurrentConfig blocks for reconfiguration instead.
		while (connection == null && !(productNotSet && getConfigHolder().isExhausted())) {
			SQLDbConfigProvider provider = awaitCurrentConfig();
			try {
				connection = connectWithRetries(provider, readOnly);
			} catch (SQLCannotReconnectException e) {
				// configuration is exhausted - will switch
				connection = null;
			} catch (SQLRecoverableException e) {
				// configuration was changed - simply reconnect
				continue;
			} catch (SQLException e) {
			    GlobalSystem.getLogFacility().debug().write(
			            this, 0, e.getMessage());
			}
			if (connection == null) {
				// switch to the next database
				switchDatabase(!productNotSet);
			} else {
				url_ = provider.getUrl();
				user_ = provider.getUser();
				password_ = provider.getPassword();
			}
		}

		if (productNotSet) {
			if (connection == null) {
				// all configurations failed
				throw new SQLException("Could not connect to '" + alias_ +
						"' database alias.");
			} else if (getConfigHolder().getCurrentConfigIndex() > 0) {
				// Index minus one is the provider tried just before the one that connected. For
				// example, if the primary fails and backup #1 connects at index 1, the failover
				// system is told about index 0.
				failoverDbSystem.notifyAboutDbSwitch(alias_, 
						getConfigHolder().getCurrentConfigIndex() - 1);
			}
		}
		return new SQLFailoverConnection(this, connection, readOnly);
	}

	/**
	 * Connects to the current database, switching to the next database until
	 * a connection is made.
	 * 
	 * @param readOnly
	 *            Access mode flag: true - read only; false - read/write.
	 * @return Newly created connection to the current database.
	 * @throws SQLException
	 *             Thrown when was not able to connect to any available database.
	 */
	synchronized Connection reconnect(boolean readOnly) throws SQLException {
		Connection connection = null;
		SQLDbConfigProvider provider;
		do {
			provider = awaitCurrentConfig();
			try {
				connection = connectWithRetries(provider, readOnly);
			} catch (SQLCannotReconnectException e) {
				// configuration is exhausted - will switch
				connection = null;
			} catch (SQLRecoverableException e) {
				// configuration was changed - simply reconnect from scratch
				continue;
			} catch (SQLException e) {
                GlobalSystem.getLogFacility().debug().write(
                        this, 0, e.getMessage());
			}
			if (connection == null) {
				switchToNextDatabase();
			}
		} while (connection == null);
		// The loop exits only with a connection, so provider is the one that produced it.
		url_ = provider.getUrl();
		user_ = provider.getUser();
		password_ = provider.getPassword();
		return connection;
	}
	
	/**
	 * If current configuration index doesn't point to the valid database, then
	 * it will either throw SQLException (when failIfLostDbConnection is set) or
	 * post an alias failure alert and ask for reconfiguration. Then it waits
	 * for reconfiguration and returns the current {@link SQLDbConfigProvider}.
	 * 
	 * @return Current <code>SQLDbConfigProvider</code> object.
	 * @throws SQLException
	 *             Because all configuration providers were exhausted.
	 */
	private SQLDbConfigProvider awaitCurrentConfig() throws SQLException {
		// With every provider used up, either fail at once (failIfLostDbConnection) or raise an
		// alias alert and ask for reconfiguration, then block below.
		if (getConfigHolder().isExhausted()) {
			String message = "Lost connection to '" + alias_ + "' database alias.";
			if (failIfLostDbConnection)
				throw new SQLException(message);
			GlobalSystem.getLogFacility().error().
				write(message + " Administrator assistance is required." +
					  "To reload database configuration and attempt to reconnect run " +
					  "db rcfr");
			failoverDbSystem.postAlert(SQLFailoverAlertEvent.
					createAliasFailureAlert(alias_));
			alertActive = true;
			failoverDbSystem.askForReconfig(true, alias_);
		}
		// This is called on every pass, not only when exhausted, so a pending reconfiguration of
		// the alias is waited for before a provider is picked.
		failoverDbSystem.waitForReconfig(alias_);
		// will take newly initialized configuration
		return getConfigHolder().getCurrentConfig();
	}

	/**
	 * Registers connection in the failover system under the URL of the
	 * current database.
	 * 
	 * @param connection
	 *            Connection to register.
	 */
	void registerConnection(SQLFailoverConnection connection) {
		failoverDbSystem.registerConnection(getURL(), connection);
	}
	
	/**
	 * Inactivates current URL from the configuration options.
	 */
	void markCurrentDbAsInvalid() {
		String currentConfigUrl = getConfigHolder().getCurrentConfigUrl();
		if (currentConfigUrl != null)
			failoverDbSystem.markUrlAsInvalid(currentConfigUrl);
	}

	/**
	 * Switches to backup database if there is one.
	 * 
	 * @throws SQLException
	 *             Unable to failover database, because there is no more backup
	 *             DB in the list of configurations.
	 */
	void failover() throws SQLException {
		synchronized (getConfigHolder()) {
			// The check and the switch run under one lock, so two threads cannot both pass the
			// check and skip two databases.
			if (getConfigHolder().hasNextConfig()) {
				switchToNextDatabase();
			} else
				throw new SQLCannotFailoverException("There is no more backup servers" +
						" for '" + alias_ + "' DB alias.");
		}
	}

	/**
	 * Tries to connect to the database of the given provider as many times as
	 * its reconnect attempts allow.
	 * 
	 * @param configProvider
	 * @param readOnly
	 * @return Connection to the database.
	 * @throws SQLException
	 *             When failed to connect the database.
	 */
	private Connection connectWithRetries(SQLDbConfigProvider configProvider,
			boolean readOnly) throws SQLException {
		Connection connection = null;
		int reconnectAttempts = configProvider.getReconnectAttempts();
		for (int idx = 0; connection == null && idx < reconnectAttempts; ++idx) {
			try {
				connection = makeConnection(configProvider.getUrl(),
						configProvider.getUser(), configProvider.getPassword(),
						readOnly);
			} catch (SQLException e) {
				// sleep and try again
				boolean retry = (idx < reconnectAttempts - 1);
				GlobalSystem
						.getLogFacility()
						.debug()
						.write(
								this,
								0,
								new Object[] {
										"\nAttempt " + (idx + 1) + " of "
												+ reconnectAttempts + " failed"
												+ " to connect to ",
										configProvider.getUrl(),
										"\nSQLException: ",
										e,
										"\nVendor Code = " + e.getErrorCode(),
										"\nSQL State = " + e.getSQLState(),
										retry ? "\nWill try again in "
												+ configProvider
														.getReconnectInterval()
												+ " milliseconds" : "" });
				// The connect-failure alert is raised only for the primary (index 0), and once per
				// call, on the attempt whose number equals failedAttemptsBeforeAlert. With the
				// default of 1 it fires on the first failure. If the threshold is larger than
				// reconnectAttempts, it never fires.
				if (getConfigHolder().getCurrentConfigIndex() == 0
						&& (idx + 1) == failedAttemptsBeforeAlert) {
					failoverDbSystem.postAlert(SQLFailoverAlertEvent
							.createConnectFailureAlert(alias_, getURL()));
					alertActive = true;
				}
				// wasConfigChanged clears the flag as it reads it. The flag is set both by
				// reinitialization and by gotoNextConfig, so the first failed attempt after any
				// switch also unwinds to the caller's loop, which restarts with the current
				// provider.
				if (getConfigHolder().wasConfigChanged()) {
					// configuration was changed - need to roll back
					throw new SQLRecoverableException();
				}
				if (retry) {
					// time to sleep
					try {
						// An interrupt only cuts the wait short; the loop still makes the
						// remaining attempts, and the interrupt status stays cleared.
						Thread.sleep(configProvider.getReconnectInterval());
					} catch (InterruptedException e1) {
					}
				}
			}
		}
		// Callers treat this exception type as "this provider is used up" and move to the next
		// database.
		if (connection == null) {
			throw new SQLCannotReconnectException("'" + alias_ + "' failed to connect to '" +
					configProvider.getUrl() + "' " + configProvider.getReconnectAttempts() + " times.");
		}
		// A success alert is posted only to close an earlier failure alert. No URL is reported
		// when the holder is exhausted.
		if (alertActive) {
			String currentConfigUrl = getConfigHolder().getCurrentConfigUrl();
			if (currentConfigUrl != null) {
				failoverDbSystem.postAlert(SQLFailoverAlertEvent
						.createConnectSuccessAlert(alias_, currentConfigUrl));
			}
			alertActive = false;
		}
		return connection;
	}

	/**
	 * Analyzes received SQLException to determine if it is an exception that
	 * requires database reconnect.
	 * 
	 * @param exception
	 *            Received exception to analyze.
	 * @return true if it is seems that network problem took place.
	 */
	boolean isErrorRequiringReconnect(SQLException exception) {
		boolean result = false;
		if (reconnectOnAnyException) {
			result = true;
		} else {
			if (reconnectErrorCodes != null) {
				// Configured codes replace the behaviour's own reconnect rules entirely; an empty
				// list does not create the map.
				result = reconnectErrorCodes.containsKey(exception.getErrorCode());
			} else {
				result = getBehaviour().isErrorRequiringReconnect(exception);
			}
		}			
		return result;
	}

	/**
	 * Analyzes received SQLException to determine if it is an exception that
	 * requires failing over to the backup server.
	 * 
	 * @param exception
	 *            Received exception to analyze.
	 * @return true if db failover is required.
	 */
	boolean isErrorRequiringFailover(SQLException exception) {
		return (failoverOnAnyException
				|| (failoverErrorCodes != null && failoverErrorCodes
						.containsKey(exception.getErrorCode())));
	}

	/**
	 * Analyzes received SQL exception to determine if it is an exception that
	 * leaded us to the attempt to insert or update record that already exists in
	 * the table.
	 * 
	 * @param exception
	 *            Received SQL exception.
	 * @return True if SQL state indicates duplicate key error.
	 */
	boolean isDuplicateKeyError(SQLException exception) {
		return getBehaviour().isDuplicateKeyError(exception);
	}

	/**
	 * Instantiates configuration of providers if it wasn't instantiated
	 * before and returns it.
	 * 
	 * @return inner instance of configuration holder.
	 */
	private SQLDbConfigHolder getConfigHolder() {
		// The double-checked creation relies on configHolder being volatile, so other threads see
		// a fully built holder.
		if (configHolder == null) {
			synchronized (this) {
				if (configHolder == null)
					configHolder = new SQLDbConfigHolder();
			}
		}
		return configHolder;
	}

	/**
	 * Returns number of used connections to the database. It can be compared
	 * to the value returned by {@link #getMaxAllowedConnectionCount()} method
	 * to understand if the DBMS allows enough simultaneous connections.
	 * 
	 * @return Current number of used connections.
	 * @throws SQLException
	 */
	synchronized int getUsedConnectionsCount() throws SQLException {
		int count = 0;
		// Only open connections are counted. Cleared weak references are skipped.
		for (Iterator<Connection> i = java.util.Arrays.asList(nonDedicatedConnections_).iterator(); i.hasNext();) {
			Connection conn = i.next();
			if (conn != null && !conn.isClosed()) {
				++count;
			}
		}
		Connection conn;
		for (Iterator<WeakReference<Connection>> i = nonsharedConnections_.iterator();
			i.hasNext();) {
			WeakReference reference = i.next();
			conn = (Connection) reference.get();
			if (conn != null && !conn.isClosed()) {
				++count;
			}
		}
		return count;
	}

	/**
	 * @return Max number of simultaneous connections allowed by the DBMS, -1
	 *         if unknown.
	 */
	int getMaxAllowedConnectionCount() {
		return maxAllowedConnections;
	}

	/**
	 * Holder of the database configuration data providers. Access to the data
	 * is synchronized.
	 */
	private static class SQLDbConfigHolder {
		/**
		 * List of the configuration providers.
		 */
		private SQLDbConfigProvider[] configProviders;
		/** Index of the current provider. */
		private int currentIndex;
		/** True if configuration was changed already */
		private boolean configChanged;

		/**
		 * Initialize configuration holder.
		 * 
		 * @param providers
		 *            List of the providers.
		 */
		synchronized void initialize(List<SQLDbConfigProvider> providers) {
			// The changed flag is raised only on re-initialization, so a first initialize does not
			// make connectWithRetries unwind.
			if (configProviders != null) {
				configChanged = true;
			}
			configProviders = new SQLDbConfigProvider[providers.size()];
			providers.toArray(configProviders);
			// Every (re)initialization starts again from the primary at index 0.
			currentIndex = 0;
		}

		/**
		 * @return Current configuration.
		 */
		synchronized SQLDbConfigProvider getCurrentConfig() {
			// This fails with an index error when exhausted, so callers check isExhausted first.
			return configProviders[currentIndex];
		}

		/**
		 * @return Current data database URL.
		 */
		synchronized String getCurrentConfigUrl() {
			return isExhausted() ? null : getCurrentConfig().getUrl();
		}

		/**
		 * @return Current configuration index.
		 */
		synchronized int getCurrentConfigIndex() {
			return currentIndex;
		}

		/**
		 * On every call this method will return previous value and set flag
		 * back to false. Test result can be seen only in one thread.
		 * 
		 * @return True if configuration was changed on this call.
		 */
		synchronized boolean wasConfigChanged() {
			boolean result = configChanged;
			configChanged = false;
			return result;
		}

		/**
		 * Forwards configuration index to the next provider.
		 */
		synchronized void gotoNextConfig() {
			++currentIndex;
			configChanged = true;
		}

		/**
		 * @return true if index is out of bounds of the array.
		 */
		private boolean isExhausted() {
			// Exhausted means every provider, including the last backup, has been skipped. This is
			// not synchronized itself; callers hold the holder lock.
			return currentIndex >= configProviders.length;
		}

		/**
		 * @return true if there is still option to switch database.
		 */
		private boolean hasNextConfig() {
			// With three providers this is true at indexes 0 and 1 only, so failover from the last
			// backup throws instead of exhausting the holder.
			return (currentIndex < configProviders.length - 1);
		}
	}
}
