/*
 * Wraps one configured JDBC database. It reads the driver, URL, credentials and pool sizes from
 * XML config, then opens connections lazily through one static factory shared by all instances.
 * Connections fall into three groups: a fixed set of dedicated ones, a set of shared ones handed
 * out in rotation, and caller-owned ones tracked only weakly. The first connection records the
 * product name, which selects a cached behaviour object used for quote escaping, deadlock
 * detection, collation and type mapping. Updates and batches retry on deadlock, up to three
 * attempts in all. Static helpers move Value objects between result sets, prepared statement slots
 * and literal SQL text, and BatchMappingContext caches per-column read decisions across rows.
 */
package com.zalrizo.util.data;

import com.zalrizo.util.CircularIterator;
import com.zalrizo.util.GlobalDefs;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.StringConvertUtilityFunctions;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.crypt.CryptUtilities;
import com.zalrizo.util.data.behaviour.ISQLdbBehaviour;
import com.zalrizo.util.data.behaviour.OracleDbBehaviour;
import com.zalrizo.util.data.behaviour.SQLdbBehaviourFactory;
import com.zalrizo.util.value.PackageFriend;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.value.datetime.SubSecondPrecision;
import com.zalrizo.util.xml.XMLData;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"deprecation", "UnusedDeclaration"})
public class SQLdb {
    private static final boolean DEBUG_ENABLED = false;

    // Alias used when the config has no alias attribute.
    protected static final String UNKNOWN_DB_ALIAS = "UNKNOWN_DB_ALIAS";
    // Config attribute name; when true, strings read through the STRING mapping are trimmed, and
    // blank ones become null.
    protected static final String CFG_TRIM_STRING_VALUES= "trimStringValues";
    /**
    * Maximum number of retry attempts for update, insert and delete statements
    */
    private static final int NUMBER_OF_WRITE_ATTEMPTS = 3;
    /** Delay before retry of operation in case of deadlock */
    private static final int DEADLOCK_RETRY_DELAY_MS = 250;

    // Shared by every instance and created by the first loadDriver call only, so the driver
    // location passed on that first call decides which factory all later instances use.
    protected static ISQLConnectionFactory ConnectionFactory_ = null;
    /**
     * @deprecated
     */
    @Deprecated
    protected Connection con_;      // Used by connection() for backward-compatibility
    // Normalised through DataUtils.adjustAlias; initialize sets it only while it is still null, so
    // a repeated initialize call keeps the existing alias.
    protected String     alias_;
    // Slots addressed by getConnection(int); each is null until first requested, and the length
    // comes from numberOfDedicatedConnections, clamped to at least zero.
    protected Connection [] dedicatedConnections_;
    // Slots handed out in rotation by getConnection(); there is always at least one, and each is
    // filled on first visit.
    protected Connection [] nonDedicatedConnections_;
    // Connections from createConnection, held weakly so the caller owns them; cleared references
    // are pruned on each new creation, and closeAllConnections closes whatever is still reachable.
    protected List<WeakReference<Connection>> nonsharedConnections_;
    // Null until the first successful makeConnection; connect and makeConnection use this null
    // test to recognise the first connection.
    private String dbProductName;
    // Cached result of SQLdbBehaviourFactory for dbProductName; makeConnection resets it to null
    // when the product name is first learned.
    private ISQLdbBehaviour behaviour;
    protected String     driver_;
    protected String     driverLocation_;
    // Kept, together with user and password, so makeConnection can open further connections with
    // the same settings at any time.
    protected String     url_;
    protected String     user_;
    protected String     password_;
    // Created over nonDedicatedConnections_; getConnection reads slots through it and stores new
    // connections back into the array at its current index.
    private CircularIterator<Connection> nonDedicatedIterator;
    // Written before each quote by convertToSQLString; set from the behaviour when the product
    // name is learned, and holds the char default of zero before that.
    private char quoteEscapingChar;
    private boolean trimStringValues = false;

    // Normalises the alias, looks up its config and initialises from it.
    protected SQLdb(String alias) {
        this(DataUtils.getDbConfig(DataUtils.adjustAlias(alias)));
    }

    protected SQLdb(XMLData dbConfig) {
        initialize(dbConfig);
    }

    // Must run before any connection is requested: it loads the driver, which also creates the
    // shared factory if needed, and sizes the three connection groups. No connection is opened
    // here.
    protected void initialize(XMLData dbConfig) {
        if (alias_ == null) {
            alias_ = dbConfig.getAttributeStringValue("alias", UNKNOWN_DB_ALIAS);
            alias_ = DataUtils.adjustAlias(alias_);
        }
        // driver and url have no default here, while user and password default to empty text.
        driver_         = dbConfig.getAttributeStringValue("driver");
        driverLocation_ = dbConfig.getAttributeStringValue("classpath", null);
        url_            = dbConfig.getAttributeStringValue("url");
        user_           = dbConfig.getAttributeStringValue("user", "");
        trimStringValues = dbConfig.getAttributeBooleanValue(CFG_TRIM_STRING_VALUES, false);

        // The attribute is first tried as encrypted text; if decryption throws, the raw attribute
        // value becomes the password.
        String password = dbConfig.getAttributeStringValue("password", "");
        try {
            this.password_ = CryptUtilities.decryptString(password);
        } catch (Exception e) {
            this.password_ = password;
        }

        try {
            loadDriver(driverLocation_, driver_);
            // Turns off DriverManager logging for all drivers in the JVM, not just this one.
            DriverManager.setLogWriter(null);
        }
        catch (ClassNotFoundException e) {
            // A missing driver class is logged and turned into an IllegalArgumentException, so
            // construction fails.
            GlobalSystem.getLogFacility().error().write(0, e);
            throw new IllegalArgumentException("Cannot find class for " + driver_);
        }

        // The default is no dedicated connections, and negative counts are clamped to zero.
        int cnt = dbConfig.getAttributeIntValue("numberOfDedicatedConnections", 0);
        if (cnt < 0) {
            cnt = 0;
        }

        dedicatedConnections_ = new Connection[cnt];
        // Defaults to one, and zero or negative values are raised to one, so getConnection always
        // has a slot to fill.
        cnt = dbConfig.getAttributeIntValue("numberOfNonDedicatedConnections", 1);
        if (cnt <= 0) {
            cnt = 1;
        }
        nonDedicatedConnections_ = new Connection[cnt];
        nonDedicatedIterator = new CircularIterator<Connection>(nonDedicatedConnections_);
        // Initial capacity only; the list grows as createConnection is called.
        nonsharedConnections_ = new ArrayList<WeakReference<Connection>>(11);
    }

    // Builds an instance from explicit settings without XML config and opens a connection at once,
    // storing it in con_. Any failure other than a missing driver class is logged and rethrown as
    // IllegalArgumentException naming the URL and user.
    @Deprecated
    public SQLdb(String driver, String url, String user, String password) {
        driver_         = driver;
        driverLocation_ = null;
        url_            = url;
        user_           = user;
        password_       = password;
        try {
            loadDriver(driverLocation_, driver_);
            DriverManager.setLogWriter(null);
           con_ = connect();
        }
        catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("OMS: Cannot find  class for " + driver);
        }
        catch (Throwable e) {
            GlobalSystem.getLogFacility().error().write(0, e);
            throw new IllegalArgumentException("OMS:Cannot connect to a database " + url + ", user " + user);
        }
    }

    public final String getAlias() {
        return alias_ ;
    }

    public final String toString() {
        return "DB alias '" + getAlias() + "'";
    }

    public final String getDriver() {
        return driver_;
    }

    public final String getURL()    {
        return url_;
    }

    public final String getUser() {
        return user_;
    }

    public final String getPassword() {
        return password_;
    }

    public final String getDBProductName() {
        return dbProductName;
    }

    // Also refreshes quoteEscapingChar from getBehaviour, so behaviour must already be cleared for
    // a new name; makeConnection does this just before calling.
    protected void setDbProductName(String dbProductName) {
        this.dbProductName = dbProductName;
        quoteEscapingChar = getBehaviour().getQuoteEscapingChar();
    }

    // Returns the dedicated connection in slot idx, opening it on first use. An out-of-range idx,
    // such as 2 when there are two slots, is logged and gives null. A connect failure is also
    // logged and gives null rather than throwing. Being synchronized, two threads cannot both fill
    // the same empty slot.
    public synchronized Connection getConnection(int idx) {
        Connection c = null;
        try {
            if (idx < 0 || idx >= dedicatedConnections_.length) {
                GlobalSystem.getLogFacility().error().write(this, 0, new Object[] {"Requested dedicated connection ", new Integer(idx), " is not available"});
                return null;
            }
            else {
                c = dedicatedConnections_[idx];
                if (null == c) {
                    c = connect();
                    dedicatedConnections_[idx] = c;
                }
            }
            return c;
        }
        catch (Throwable e) {
            GlobalSystem.getLogFacility().error().write(this, 0, e);
        }

        return null;
    }

    public synchronized Connection getConnection() {
        Connection c = null;
        try {
            // The iterator may return an empty slot; that null is what triggers opening a
            // connection for it.
            c = nonDedicatedIterator.next();
            if (null == c) {
                c = connect();
                // The iterator's current index tells which slot the null came from, so the new
                // connection is stored back in that slot.
                int idx = nonDedicatedIterator.getCurrentIndex();
                if (idx == -1) {
                    // CircularIterator may return the first item in an unlikely situation when
                    // another parallel thread has created this connection since the last CircularIterator.next() call
                    nonDedicatedIterator.next();
                    idx = nonDedicatedIterator.getCurrentIndex();
                }
                nonDedicatedConnections_[idx] = c;
            }
            return c;
        }
        catch (Throwable e) {
            GlobalSystem.getLogFacility().error().write(this, 0, e);
        }

        return null;
    }

    // Opens a connection that is not wrapped as shared and belongs to the caller; only a weak
    // reference is kept. Before the new one is added, entries whose connection was already
    // collected are removed, walking backwards so each removal does not shift indexes still to be
    // visited. Errors are logged and give null.
    public synchronized Connection createConnection() {
        Connection c = null;
        try {
            c = connect(false); // not shared
            List<WeakReference<Connection>> stash = nonsharedConnections_;
            for (int i = stash.size() - 1; i >= 0 ; i--) {
                if (stash.get(i).get() == null) {
                    stash.remove(i);
                }
            }

            stash.add(new WeakReference<Connection>(c));
            return c;
        }
        catch (Throwable e) {
            GlobalSystem.getLogFacility().error().write(this, 0, e);
        }

        return null;
    }

    // Closes every connection in all three groups. When auto-commit is off, it first rolls back so
    // pending work is discarded. Each slot is cleared before closing, so later getConnection calls
    // open fresh connections. An SQLException on one connection is logged and the loop goes on
    // with the rest.
    public synchronized void closeAllConnections() {
        Connection c = null;

        for (int i = 0; i < dedicatedConnections_.length; ++i) {
            c = dedicatedConnections_[i];
            dedicatedConnections_[i] = null;
            try {
                if (null != c && !c.isClosed()) {
                    if (!c.getAutoCommit()) {
                        c.rollback();
                    }
                    c.close();
                }
            } catch (SQLException e) {
                GlobalSystem.getLogFacility().error().write(this, 0, e);
            }
        }

        for (int i = 0; i < nonDedicatedConnections_.length; ++i) {
            c = nonDedicatedConnections_[i];
            nonDedicatedConnections_[i] = null;
            try {
                if (null != c && !c.isClosed()) {
                    if (!c.getAutoCommit()) {
                        c.rollback();
                    }
                    c.close();
                }
            } catch (SQLException e) {
                GlobalSystem.getLogFacility().error().write(this, 0, e);
            }
        }

        for (int i = nonsharedConnections_.size() - 1; i >= 0 ; i--) {
            // remove returns the weak reference, and get() gives null if the connection was
            // already collected, which the null check below skips.
            c = nonsharedConnections_.remove(i).get();
            try {
                if (null != c && !c.isClosed()) {
                    if (!c.getAutoCommit()) {
                        c.rollback();
                    }
                    c.close();
                }
            } catch (SQLException e) {
                GlobalSystem.getLogFacility().error().write(this, 0, e);
            }
        }

        GlobalSystem.getLogFacility().info().write(getClass().getSimpleName()
                + " closed all connections. Alias: " + getAlias());
    }

    // Closes only con_; neither con_ nor any pool slot is cleared.
    @Deprecated
    public void closeConnection() throws SQLException {
        con_.close();
    }

    // Opens a connection wrapped as shared.
    protected Connection connect() throws Throwable {
        return connect(true);
    }

    // The first connection is detected by a product name that is still null before makeConnection
    // sets it. That connection is also kept in con_, which executeQuery and executeUpdateAttempts
    // use for nativeSQL.
    protected Connection connect(boolean sharable) throws Throwable {
        boolean firstTime = getDBProductName() == null;
        Connection dbConnection = makeConnection(sharable);

        if (firstTime) {
            con_ = dbConnection;
        }

        return dbConnection;
    }

    /**
     * Can be overridden to check db properties after connection is established
     * @param conn connection to the DB
     */
    protected void checkDbSettings(Connection conn) {
        // Only logs and never throws. A null collation, or a case-insensitive one whose name ends
        // in _ci or contains _ci_ (for example latin1_general_ci), is reported as an error; any
        // other collation is logged at debug level.
        final String collation = getBehaviour().getCollation(conn);
        if (collation == null) {
            GlobalSystem.getLogFacility().error().write("Can't get collation of " + url_);
        } else {
            if (collation.toLowerCase().endsWith("_ci") || collation.toLowerCase().contains("_ci_")) {
                GlobalSystem.getLogFacility().error().write("Collation " + collation + " of " + url_ + " is case-insensitive.");
            } else {
                GlobalSystem.getLogFacility().debug().write("Collation of " + url_ + " is " + collation + ".");
            }
        }
    }

    // Logs the alias, URL, driver name and version, and product name and version as one info
    // entry; null metadata logs nothing.
    protected static void reportConnection(final DatabaseMetaData dbmd,
                                           final String alias,
                                           final String dbType) throws SQLException {
        if (dbmd == null) {
            return;
        }
        GlobalSystem.getLogFacility().info().write(0, new Object []{
                GlobalDefs.EOL,
                "Db alias:            ", alias,
                GlobalDefs.EOL,
                "Connected to URL:    ", dbmd.getURL(),
                GlobalDefs.EOL,
                "JDBC Driver:         ", dbmd.getDriverName(),
                GlobalDefs.EOL,
                "JDBC Driver version: ", dbmd.getDriverVersion(),
                GlobalDefs.EOL,
                "DB Product:          ", dbType,
                GlobalDefs.EOL,
                "DB Product version:  ", dbmd.getDatabaseProductVersion(),
                GlobalDefs.EOL
        });
    }

    // Uses the configured URL and credentials; subclasses can override this to connect
    // differently.
    protected Connection makeConnection(final boolean sharedConnection) throws SQLException {
        return makeConnection(url_, user_, password_, sharedConnection);
    }

    // Gets a connection from the shared factory. On the first connection it also clears the cached
    // behaviour, records the product name and checks settings. The connection is then wrapped, its
    // warnings are logged and its details reported. If any step throws, the connection (raw or
    // already wrapped) is closed before the exception propagates.
    protected final Connection makeConnection(final String url, final String user, final String password, final boolean sharedConnection) throws SQLException {
        Connection dbConnection = ConnectionFactory_.getConnection(url, user, password);
        try {
            DatabaseMetaData  dbmd = dbConnection.getMetaData();
            if (null == getDBProductName()) {
                // Cleared before setDbProductName because that method asks getBehaviour for the
                // quote char, which must be built for the new name.
                behaviour = null; // clean up cached behaviour
                setDbProductName(dbmd.getDatabaseProductName());
                checkDbSettings(dbConnection);
            }

            dbConnection = wrapConnection(dbConnection, sharedConnection);

            checkForWarning(dbConnection.getWarnings());

            reportConnection(dbmd, getAlias(), getDBProductName());
        } catch (Throwable e) {
            try {
                dbConnection.close();
            } catch (SQLException e1) {
                GlobalSystem.getLogFacility().error().write(e1);
            }
            throw e;
        }
        return dbConnection;
    }

    // When the behaviour is an OracleDbBehaviour, sets the session date format on the raw
    // connection before any wrapping. Shared connections are wrapped in SQLSharedConnection. A
    // keep-alive wrapper goes on top when SQLKeepAliveConnection.isApplicable accepts it, so the
    // order is keep-alive outside shared outside raw.
    private Connection wrapConnection(Connection dbConnection, boolean sharedConnection) throws SQLException {
        if (dbConnection == null) {
            return null;
        }

        Connection wrapper = dbConnection;
        if (getBehaviour() instanceof OracleDbBehaviour) {
            Statement st = wrapper.createStatement();
            try {
                // The statement is closed in finally, so a failing ALTER does not leave it open.
                st.execute("alter session set NLS_DATE_FORMAT='YYYYMMDD-HH24:MI:SS'");
            } finally {
                st.close();
            }
        }

        if (sharedConnection) {
            wrapper = new SQLSharedConnection(wrapper);
        }
        if (SQLKeepAliveConnection.isApplicable(wrapper)) {
            wrapper = new SQLKeepAliveConnection(wrapper);
        }
        return wrapper;
    }

    /**
     * @return <code>true</code> if a warning was issued
     */
    protected static boolean checkForWarning(SQLWarning warn) throws SQLException {
        // Walks the whole chain via getNextWarning, logging the SQL state, message and vendor code
        // of each warning. Returns true when the chain held at least one warning and false for
        // null.
        boolean rc = false;

        if (warn != null) {
            // Synchronizing on the warning writer keeps this chain's entries together against
            // other code that locks the same object.
            synchronized (GlobalSystem.getLogFacility().warning()) {
                rc = true;
                while (warn != null) {
                    GlobalSystem.getLogFacility().warning().write(0, new Object [] {
                                                                                    "\nSQLState: ", warn.getSQLState(),
                                                                                    "\nMessage:  ", warn.getMessage(),
                                                                                    "\nVendor:   ", new Integer(warn.getErrorCode()),
                                                                                    "\n" });
                    warn = warn.getNextWarning();
                }
            }
        }

        return rc;
    }

    /**
     * @deprecated Use (final) SQL method
     */
    @Deprecated
    public static void checkTableName(final String name) throws SQLException {
        SQL.checkTableName(name);
    }

    /**
     * @deprecated Use (final) SQL method
     */
    @Deprecated
    public static void checkFieldName(final String name) throws SQLException {
        SQL.checkFieldName(name);
    }

    /**
     * @deprecated Use (final) SQL method
     */
    @Deprecated
    public static void checkIdentifier(final String name) throws SQLException {
        SQL.checkIdentifier(name);
    }

    // Returns con_, filling it from the shared rotation when it is still null.
    @Deprecated
    public synchronized Connection connection() {
        if (null == con_) {
            con_ = getConnection();
        }
        return con_;
    }

    // Total attempts, first try included, used by both retry loops.
    public final int getNumberOfWriteAttempts() {
        return NUMBER_OF_WRITE_ATTEMPTS;
    }

    // Converts the SQL to the driver's native form through con_, then runs it once with no retry.
    // On failure the SQL text is logged and the exception rethrown.
    public ResultSet executeQuery(Statement stmt, String sql) throws SQLException {
        sql = con_.nativeSQL(sql);
        try {
            checkStatement(sql);
            return stmt.executeQuery(sql);
        }
        catch (SQLException e) {
            GlobalSystem.getLogFacility().error().write(new Object [] {"Sql query failed: ", sql});
            throw e;
        }
    }

    public final int executeUpdate(Statement stmt, String sql) throws SQLException {
        return executeUpdateAttempts(stmt, sql);
    }

    // Passing null sql tells executeUpdateAttempts to call executeUpdate() on the prepared
    // statement itself.
    public final int executeUpdate(PreparedStatement stmt) throws SQLException {
        return executeUpdateAttempts(stmt, null);
    }

    // Runs the update, retrying only on errors the behaviour classes as deadlock. attemptsLeft
    // starts at 2 for three attempts: a deadlock while it is 2 or 1 logs a warning, sleeps 250 ms
    // and loops, while at 0 the error is logged and thrown. Any other SQLException is thrown at
    // once. Returns the row count of the successful attempt.
    protected int executeUpdateAttempts(Statement stmt, String sql) throws SQLException {
        // A null sql marks a prepared statement; native conversion applies only to plain SQL text.
        if (null != sql) {
            sql = con_.nativeSQL(sql);
            checkStatement(sql);
        }
        int ret = 0;
        int attemptsLeft = getNumberOfWriteAttempts() - 1;
        mainLoop:
        while (attemptsLeft >= 0) {
            try {
                if (null == sql) {
                    ret = ((PreparedStatement) stmt).executeUpdate();
                }
                else {
                    ret = stmt.executeUpdate(sql);
                }
                // The labelled break leaves the retry loop on success, skipping the sleep below.
                break mainLoop;
            }
            catch (SQLException e) {
                if (getBehaviour().isDeadLockError(e) && attemptsLeft > 0) {
                    GlobalSystem.getLogFacility().warning().write(1, new Object[] { "Database deadlock occurred: ",
                            e.getMessage(), "\nWill retry ", new Integer(attemptsLeft), " more times." });
                } else {
                    if (null == sql) {
                        GlobalSystem.getLogFacility().error().write("Sql update failed with error code " +
                                e.getErrorCode() + ": " + stmt);
                    } else {
                        GlobalSystem.getLogFacility().error().write(new Object[]{
                                "Sql update failed with error code ", new Integer(e.getErrorCode()), ": ", sql});
                    }
                    throw e;
                }
            }
            // Reached only after a retriable deadlock; an interrupt cuts the sleep short and the
            // retry goes ahead.
            try {
                Thread.sleep(DEADLOCK_RETRY_DELAY_MS);
            } catch (InterruptedException e) {
                // ignore
            }
            --attemptsLeft;
        }
        return ret;
    }

    // Follows the same deadlock rule as executeUpdateAttempts, but the sleep sits inside the
    // catch. Each retry calls executeBatch again on the same statement. Returns the update counts
    // of the successful call.
    public final int[] executeBatch(Statement stmt) throws SQLException {
        int ret[] = null;
        boolean retry = true;
        int attemptsLeft = getNumberOfWriteAttempts() - 1;
        while (retry && attemptsLeft >= 0) {
            try {
                ret = stmt.executeBatch();
                retry = false;
            }
            catch (SQLException e) {
                if (getBehaviour().isDeadLockError(e) && attemptsLeft > 0) {
                    GlobalSystem.getLogFacility().warning().write(1, new Object[] { "Database deadlock occurred: ",
                            e.getMessage(), "\nWill retry ", new Integer(attemptsLeft), " more times." });
                    try {
                        Thread.sleep(DEADLOCK_RETRY_DELAY_MS);
                    } catch (InterruptedException e1) {
                        // ignore
                    }
                } else {
                    // For a BatchUpdateException, the per-command counts are added to the log, for
                    // example ". Result Codes: [#0=1, #1=EXECUTE_FAILED]", with the two special
                    // JDBC status values spelled out.
                    String resultMessage = "";
                    if (e instanceof BatchUpdateException) {
                        BatchUpdateException be = (BatchUpdateException) e;
                        int[] rc = be.getUpdateCounts();
                        StringBuilder sb = new StringBuilder(100);
                        sb.append(". Result Codes: [");
                        for (int i = 0; i < rc.length; i++) {
                            if (i > 0) {
                                sb.append(", ");
                            }
                            sb.append("#").append(i).append("=");
                            int res = rc[i];
                            if (res == Statement.SUCCESS_NO_INFO) {
                                sb.append("SUCCESS_NO_INFO");
                            } else if (res == Statement.EXECUTE_FAILED ) {
                                sb.append("EXECUTE_FAILED");
                            } else {
                                sb.append(res);
                            }
                        }
                        sb.append("]");
                        resultMessage = sb.toString();
                    }
                    GlobalSystem.getLogFacility().error().write("Sql executeBatch failed with error code " +
                            e.getErrorCode() + resultMessage + ": " + stmt);
                    throw e;
                }
            }
            // Counts down after every pass; success ends the loop by clearing retry.
            --attemptsLeft;
        }
        return ret;
    }

    /**
     * @param tablePattern can contain wild characters "_" and percent sign
     * @return an array of full table names while there can easily be empty array
     */
    public String[] listTables(String tablePattern) {
        // This and the next lookups each take a shared connection from the rotation and leave the
        // dialect-specific query to the behaviour.
        return getBehaviour().listTables(getConnection(), tablePattern);
    }

    public boolean tableExists(String ptrn) {
        return getBehaviour().tableExists(getConnection(), ptrn);
    }

    public boolean viewExists(String viewName) {
        return getBehaviour().viewExists(getConnection(), viewName);
    }

    public String adjustSelectToRowLimit(String sql, int limit) {
        return getBehaviour().adjustSelectToRowLimit(sql, limit);
    }

    // Built lazily and cached. If called before any connection, it passes a null product name to
    // the factory.
    public ISQLdbBehaviour getBehaviour() {
        if (behaviour == null) {
            behaviour = SQLdbBehaviourFactory.getInstance().getSQLBehaviour(getDBProductName());
        }
        return behaviour;
    }

    // Creates the static factory on the first call only, so later calls reuse it whatever their
    // driverLocation. It then has the factory load the named driver class and logs the class name
    // of the factory's class loader.
    protected static void loadDriver(final String driverLocation,
                                     final String driverName) throws ClassNotFoundException {
        if (null == ConnectionFactory_) {
            ConnectionFactory_ = DataUtils.getConnectionFactory(driverLocation);
        }

        ConnectionFactory_.loadDriver(driverLocation, driverName);
        GlobalSystem.getLogFacility().info().write(0, driverName + " loaded by " +
            ConnectionFactory_.getClass().getClassLoader().getClass().getName());
    }

    private static void checkStatement(String sql){
        // no checks are performed
    }

    // Escapes text for a quoted SQL literal by writing quoteEscapingChar before each single quote
    // and before each escape char itself. The builder is created only at the first such char,
    // copying the prefix, so text without them is returned as the same object. With ' as escape
    // char, it's becomes it''s; with backslash, a\b becomes a\\b. Null and empty input come back
    // unchanged.
    public String convertToSQLString(String str) {
        final int len = str != null ? str.length() : 0;
        if (len > 0) {
            StringBuilder result = null;
            for (int i = 0; i < len; i++) {
                final char c = str.charAt(i);
                if ('\'' == c || quoteEscapingChar == c) {
                    if (result == null) {
                        result = new StringBuilder(len);
                        if (i > 0) {
                            result.append(str, 0, i);
                        }
                    }
                    result.append(quoteEscapingChar);
                }
                if (result != null) {
                    result.append(c);
                }
            }
            if (result != null) {
                str = result.toString();
            }
        }
        return str;
    }

    /**
     * Returns SQL type out of a value type defined in Value class
     * @param valueType value type defined in Value class
     * @param size
     * @param defaultStringSize
     * @param simpleMode - in advanced mode truncates precise types to represent less applicable
     * objects out of them. For example double value type represents numeric types, in simplified
     * mode it just return doublePrecision.
     * @return appropriate sql type like character, boolean, number etc. - one of defined in SQL constants
     */
    public String mapValueTypeToSql(int valueType, int size, int defaultStringSize, boolean simpleMode) {
        // Simple mode first collapses the value type through getSimpleModeType; a size of zero or
        // less falls back to defaultStringSize.
        return getBehaviour().mapValueTypeToSql(simpleMode ? getSimpleModeType(valueType) : valueType,
                size > 0 ? size : defaultStringSize);
    }

    /**
     * Returns SQL type out of a value type defined in Value class
     * @param valueType value type defined in Value class
     * @param size
     * @return appropriate sql type like character, boolean, number etc.
     */
    public String mapValueTypeToSql(int valueType, int size) {
        // Uses SQL.DEFAULT_VARCHAR_SIZE when size is not positive, and keeps the value type as
        // given.
        return mapValueTypeToSql(valueType, size, SQL.DEFAULT_VARCHAR_SIZE, false);
    }

    /**
     * @param fieldsMetaData
     * @param fieldID
     * @return size of field or 0 if not applicable
     */
    public static int getTypeSize(IFieldsMetaData fieldsMetaData, Object fieldID) {
        // Null metadata and an unknown field id both give 0.
        if (fieldsMetaData == null) {
            return 0;
        }
        IFieldMetaData fmd = fieldsMetaData.getFieldMetaDataById(fieldID);
        if (fmd == null ) {
            return 0;
        }
        return fmd.getTypeSize();
    }

    // Collapses value types to four outcomes: long, big char and XML data are kept;
    // nanosecond-based types become long; other types with a numeric form become double;
    // everything else becomes alphanumeric. The checks run in this order, so a type passing more
    // than one test takes the first match.
    public static int getSimpleModeType(int valueType) {
        if (valueType == Value.typeLong || Value.typeBigChar == valueType ||
                Value.typeXMLData == valueType) {
            // these value types are kept as they are
            return valueType;
        } else if (Value.isNanosRepresentation(valueType)) {
            return Value.typeLong;
        } else if (Value.canHaveNumericRepresentation(valueType)) {
            return Value.typeDouble;
        }

        return Value.typeAlphaNumeric;
    }

    // Passes this instance's trim setting. The context caches column indexes by name, so one
    // context belongs to one result set and is reused across its rows.
    public Value getValue(String colName, ResultSet rs, int valueType, BatchMappingContext mappingContext) throws SQLException {
        return getValue(this, colName, rs, valueType, mappingContext, trimStringValues);
    }

    // Reads colName from the current row into the cached Value of its FieldDesc and returns that
    // same object. The next call for the column overwrites it, so a caller that keeps values
    // across rows must copy them.
    static Value getValue(SQLdb caller, String colName, ResultSet rs, int valueType, BatchMappingContext mappingContext, boolean trimValue) throws SQLException {
        FieldDesc desc = mappingContext.getDesc(colName, rs, valueType, caller);

        switch (desc.mappingType) {
        case TIMESTAMP: {
            Timestamp time = rs.getTimestamp(desc.columnIndex);
            if (time != null) {
                long dateTimeMillis = time.getTime();
                int nanoseconds = time.getNanos();

                // Treats POWERS_OF_TEN[9] as nanoseconds per second. getTime already includes
                // milliseconds, so it is cut to whole seconds and getNanos, the full fraction, is
                // added. Example: 1 000 500 ms with nanos 500 000 000 gives 1000 × 10^9 + 500 000
                // 000.
                long timeNanos = (dateTimeMillis / 1000) * UtilityFunctions.POWERS_OF_TEN[9] + nanoseconds;
                // Nanosecond-based types store the count directly; other types receive it through
                // setValue(long).
                if (Value.isNanosRepresentation(valueType)) {
                    PackageFriend.Value_setNanosSinceEpoch(desc.value, timeNanos);
                } else {
                    desc.value.setValue(timeNanos);
                }
            } else {
                // SQL NULL clears the value.
                desc.value.clear();
            }
        } break;
    case NUMERIC: {
            // A numeric column read into a nanosecond type is taken as a nanosecond count; NULL
            // stores NaN here rather than clearing.
            if (Value.isNanosRepresentation(valueType)) {
                long timeNanos = rs.getLong(desc.columnIndex);
                if (!rs.wasNull()) {
                    PackageFriend.Value_setNanosSinceEpoch(desc.value, timeNanos);
                } else {
                    desc.value.setValue(Double.NaN);
                }
            } else {
                // getDouble returns 0 for SQL NULL, so wasNull is checked to store NaN instead.
                double val = rs.getDouble(desc.columnIndex);
                if (rs.wasNull()) {
                        val = Double.NaN;
                    }
                desc.value.setValue(val);
            }
        } break;
    case STRING: {
            // With trimming on, text that is blank after trimming is stored as null, the same as
            // SQL NULL.
            String strval = rs.getString(desc.columnIndex);
            if (rs.wasNull()) {
                strval = null;
            }
            else if (trimValue && strval != null) {
                strval = strval.trim();
                if ("".equals(strval)) {
                    strval = null;
                }
            }
            desc.value.setValue(strval);
        } break;
    case CHAR: {
            // Only the first character is kept; null or empty text stores NaN.
            String strval = rs.getString(desc.columnIndex);
            desc.value.setValue(strval != null && strval.length() > 0 ? strval.charAt(0) : Double.NaN);
        } break;
    case BOOLEAN: {
            // Text is trimmed and parsed by Database.stringToBoolean; null or blank text clears
            // the value.
            String str = rs.getString(desc.columnIndex);
            if (str != null && str.trim().length() > 0) {
                desc.value.setValue(Database.stringToBoolean(str.trim()));
            } else {
                desc.value.clear();
            }
        } break;
        // Each MappingType constant has a case above, so only a descriptor without a mapping type
        // reaches here.
        default:
            throw new SQLException("Type of column \"" + colName +
                                   "\" can't be cast to the expected type");
        }
        return desc.value;
    }

    /**
     * Retrieves normalized SQL type out of user provided one
     * @param type - SQL type name
     * @return normalized SQL type code defined in java.sql.Types
     */
    public int getNormalizedSqlType(String type) {
        // Resolves a type name through the behaviour to a java.sql.Types code.
        return getBehaviour().getNormalizedSqlType(type);
    }

    // Binds val at position pos as the given JDBC column type. A null Value, an isNull value and
    // an infinite number all count as null and are bound with setNull. On any SQLException, all
    // parameters of the statement are cleared, then the error is logged and rethrown, so the
    // statement keeps no earlier bindings.
    public static void fillPreparedStatementSlot(PreparedStatement stmt, int pos, Value val, int type, int size, SubSecondPrecision subSecondPrecision, Object originalLogData) throws SQLException {
        try {
            boolean valueIsNull = val == null || val.isNull() || (Value.canHaveNumericRepresentation(val.type()) && Double.isInfinite(val.doubleValue()));
            switch (type) {
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
                if (valueIsNull) {
                    stmt.setNull(pos, type);
                } else {
                    // VARCHAR text longer than size is cut and logged with originalLogData;
                    // LONGVARCHAR passes through unchanged because truncateToColumnSize cuts only
                    // VARCHAR.
                    stmt.setString(pos, truncateToColumnSize(val.stringValue(), type, size, originalLogData));
                }
                break;
            case Types.CHAR:
                if (valueIsNull) {
                    stmt.setNull(pos, Types.CHAR);
                } else if (val.type() == Value.typeBoolean) { // boolean value type
                    stmt.setString(pos, Database.booleanToString(val.booleanValue()));
                } else {
                    stmt.setString(pos, String.valueOf(val.charValue()));
                }
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
                if (valueIsNull) {
                    stmt.setNull(pos, type);
                } else {
                    // All four numeric types are bound as double, so DECIMAL and NUMERIC columns
                    // receive a binary double value.
                    stmt.setDouble(pos, val.doubleValue());
                }
                break;
            case Types.DATE:
            case Types.TIMESTAMP:
                // A null value carries no JDBC type, so the value type decides between TIMESTAMP
                // and DATE for setNull; any other value type is rejected. A null val has no
                // value type, so it is written as NULL of the column type.
                if (val == null) {
                    stmt.setNull(pos, type);
                } else if (valueIsNull) {
                    int fieldType = val.type();
                    if (Value.isTypeRepresentedAsTimeOnly(fieldType) || Value.isTypeRepresentedAsTime(fieldType)) {
                        stmt.setNull(pos, Types.TIMESTAMP);
                    } else if (Value.isTypeRepresentedAsDate(fieldType) || Value.isTypeRepresentedAsMonthYear(fieldType)) {
                        stmt.setNull(pos, Types.DATE);
                    } else {
                        throw new SQLException("Could not fill prepared statement slot: "
                                + pos + ", value type is incompatible: " + fieldType);
                    }
                } else if (Value.isNanosRepresentation(val.type())) {
                    // Splits the nanosecond count into whole seconds and a fraction, and rounds
                    // the fraction down to subSecondPrecision digits. With precision 3, 1 500 123
                    // 456 789 ns gives 1500 s and fraction 123 000 000. Division truncates toward
                    // zero, so a negative fraction is lifted by one second: -1 500 000 000 ns
                    // gives -1 s and -500 000 000, adjusted to -2 s and 500 000 000.
                    long valNanos = PackageFriend.Value_getNanosSinceEpoch(val);
                    long secondsPower = UtilityFunctions.POWERS_OF_TEN[9];
                    long seconds = valNanos / secondsPower;
                    long unit = UtilityFunctions.POWERS_OF_TEN[9 - subSecondPrecision.getPrecision()];
                    long nanos = valNanos - seconds * secondsPower;
                    nanos = (nanos / unit) * unit;
                    if (nanos < 0) {
                        nanos += secondsPower;
                        --seconds;
                    }
                    Timestamp timestamp = new Timestamp(seconds * 1000);
                    timestamp.setNanos((int) nanos);
                    stmt.setTimestamp(pos, timestamp);
                } else {
                    // Other time values are bound as java.sql.Date of timeValue; with NONE
                    // precision the milliseconds are cut first, so 12 345 becomes 12 000.
                    long time = val.timeValue();
                    if (subSecondPrecision == SubSecondPrecision.NONE) {
                        time = (time / 1000) * 1000;
                    }
                    stmt.setDate(pos, new java.sql.Date(time));
                }
                break;
            case Types.INTEGER:
            case Types.SMALLINT:
                if (valueIsNull) {
                    stmt.setNull(pos, type);
                } else {
                    stmt.setInt(pos, val.integerValue());
                }
                break;
            case Types.BLOB:
                if (valueIsNull) {
                    stmt.setNull(pos, type);
                } else {
                    // The BLOB content is the string's bytes in the platform default charset.
                    String strVal = val.stringValue();
                    stmt.setBlob(pos, new ByteArrayInputStream(strVal.getBytes()));
                }
                break;
            case Types.CLOB:
                if (valueIsNull) {
                    stmt.setNull(pos, type);
                } else {
                    String strVal = val.stringValue();
                    stmt.setClob(pos, new StringReader(strVal));
                }
                break;
            case Types.BIGINT:
                if (valueIsNull) {
                    stmt.setNull(pos, type);
                } else {
                    // Nanosecond types are rounded down to the precision as in the TIMESTAMP
                    // branch (toward zero for negative counts) and bound as a raw nanosecond
                    // count; other values bind longValue.
                    if (Value.isNanosRepresentation(val.type())) {
                        // truncating nanoseconds
                        long nanos = PackageFriend.Value_getNanosSinceEpoch(val);
                        long unit = UtilityFunctions.POWERS_OF_TEN[9 - subSecondPrecision.getPrecision()];
                        nanos = (nanos / unit) * unit;
                        stmt.setLong(pos, nanos);
                   } else {
                       stmt.setLong(pos, val.longValue());
                   }
                }
                break;
            default:
                // Any other JDBC type is rejected, and through the catch below this also clears
                // the statement's parameters.
                throw new SQLException("Encountered unexpected column type " + type + " filling prepared statement.");
            }
        } catch (SQLException e) {
            stmt.clearParameters();
            GlobalSystem.getLogFacility().error().write(0, "Could not fill prepared statement");
            GlobalSystem.getLogFacility().error().write(0, e);
            throw e;
        }
    }

    // Renders a value as SQL literal text, with the same null rules as fillPreparedStatementSlot;
    // null gives the unquoted word NULL. The result carries no quotes or escaping.
    public static String convertFieldValueToDBValue(Value fieldValue, int type, int size, SubSecondPrecision subSecondPrecision) throws SQLException {
        boolean valueIsNull = fieldValue == null || fieldValue.isNull() || (Value.canHaveNumericRepresentation(fieldValue.type()) && Double.isInfinite(fieldValue.doubleValue()));
        if (!valueIsNull) {
            switch (type) {
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
                return truncateToColumnSize(fieldValue.stringValue(), type, size);
            case Types.CHAR:
                if (fieldValue.type() == Value.typeBoolean) { // boolean value type
                    return Database.booleanToString(fieldValue.booleanValue());
                }
                return fieldValue.stringValue();
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return String.valueOf(fieldValue.doubleValue());
            case Types.BIGINT:
                if (Value.isNanosRepresentation(fieldValue.type())) {
                    long nanos = PackageFriend.Value_getNanosSinceEpoch(fieldValue);
                    long unit = UtilityFunctions.POWERS_OF_TEN[9 - subSecondPrecision.getPrecision()];
                    nanos = (nanos / unit) * unit;
                    return String.valueOf(nanos);
                } else {
                    return String.valueOf(fieldValue.longValue());
                }
            case Types.DATE:
            case Types.TIMESTAMP:
                // Time values are formatted as ODBC date-time text, and dates and month-year
                // values as ODBC date text; other value types throw. With NONE precision the
                // milliseconds are removed first, so 12 345 becomes 12 000.
                long time = fieldValue.timeValue();
                int fieldType = fieldValue.type();
                if (subSecondPrecision == SubSecondPrecision.NONE) {
                    time -= time % 1000;
                }
                if (Value.isTypeRepresentedAsTimeOnly(fieldType) || Value.isTypeRepresentedAsTime(fieldType)) {
                    return StringConvertUtilityFunctions.dateToOdbcDateTimeString(new java.sql.Date(time));
                } else if (Value.isTypeRepresentedAsDate(fieldType) || Value.isTypeRepresentedAsMonthYear(fieldType)) {
                    return StringConvertUtilityFunctions.dateToOdbcDateString(new java.sql.Date(time));
                } else {
                    throw new SQLException("Could convert field value to db value, field value type is incompatible: " + fieldType);
                }
            case Types.INTEGER:
            case Types.SMALLINT:
                return String.valueOf(fieldValue.integerValue());
            case Types.BLOB:
            case Types.CLOB:
                throw new IllegalArgumentException("LOB types can be persisted only with prepared statement");
            default:
                throw new SQLException("Encountered unexpected column type " +type+" filling prepared statement.");
            }
        } else {
            return "NULL";
        }
    }

    // NaN and infinity give NULL. INTEGER and SMALLINT cast to int and BIGINT to long, dropping
    // the fraction (3.9 gives 3). Other types use Java's double text, for example 3.0.
    public static String convertFieldValueToDBValue(double dval, int type, int size) {
        String ret = null;

        if (Double.isNaN(dval) || Double.isInfinite(dval)) {
            ret = "NULL";
        }
        else {
            if (type == Types.INTEGER || type == Types.SMALLINT) {
            	ret = String.valueOf((int) dval);
            }
            else if (type == Types.BIGINT) {
            	ret = String.valueOf((long) dval);
            }
            else {
            	ret = String.valueOf(dval);
            }
        }

        return ret;
    }

    // Writes the decimal text of the value for any type and size.
    public static String convertFieldValueToDBValue(long lval, int type, int size) {
    	return String.valueOf(lval);
    }

    // LOB types throw at once, even for null. Null gives NULL; VARCHAR text is cut to size with a
    // logged error, and other text is returned as is.
    public static String convertFieldValueToDBValue(String sval, int type, int size) {
        String ret = null;

        if (type == Types.CLOB || type == Types.BLOB) {
            throw new IllegalArgumentException("LOB types can be persisted only with prepared statement");
        } 

        if (sval != null) {
            ret = truncateToColumnSize(sval, type, size);
        }
        else {
            ret = "NULL";
        }
        return ret;
    }

    // Truncation is logged without an extra detail object.
    public static void fillPreparedStatementSlot(PreparedStatement stmt, int pos, String val, int type, int size) throws SQLException {
        fillPreparedStatementSlot(stmt, pos, val, type, size, null);
    }

    // Binds text: null as setNull of the type, CLOB through a reader, BLOB as default-charset
    // bytes, and anything else with setString after VARCHAR truncation. A failure clears all
    // parameters before it is rethrown.
    public static void fillPreparedStatementSlot(PreparedStatement stmt, int pos, String val, int type, int size, Object originalLogData) throws SQLException {
        try {
            if (val == null) {
                stmt.setNull(pos, type);
            } else if (type == Types.CLOB) {
                stmt.setClob(pos, new StringReader(val));
            } else if (type == Types.BLOB) {
                stmt.setBlob(pos, new ByteArrayInputStream(val.getBytes()));
            } else {
                stmt.setString(pos, truncateToColumnSize(val, type, size, originalLogData));
            }
        } catch (SQLException e) {
            stmt.clearParameters();
            GlobalSystem.getLogFacility().error().write(0, "Could not fill prepared statement");
            GlobalSystem.getLogFacility().error().write(0, e);
            throw e;
        }
    }

    // NaN and infinity bind NULL. INTEGER and SMALLINT truncate to int and BIGINT to long, so 2.7
    // binds 2. Other types bind the double.
    public static void fillPreparedStatementSlot(PreparedStatement stmt, int pos, double dval, int type) throws SQLException {
        try {
            if (Double.isNaN(dval) || Double.isInfinite(dval)) {
                stmt.setNull(pos, type);
            } else if (type == Types.INTEGER || type == Types.SMALLINT) {
                stmt.setInt(pos, (int) dval);
            } else if (type == Types.BIGINT) {
                stmt.setLong(pos, (long) dval);
            } else {
                stmt.setDouble(pos, dval);
            }
        } catch (SQLException e) {
            stmt.clearParameters();
            GlobalSystem.getLogFacility().error().write(0, "Could not fill prepared statement");
            GlobalSystem.getLogFacility().error().write(0, e);
            throw e;
        }
    }

    // Long.MIN_VALUE marks null. INTEGER and SMALLINT bind the int cast, which keeps the low 32
    // bits, so 4 294 967 297 binds 1. Types other than BIGINT bind the value as double.
    public static void fillPreparedStatementSlot(PreparedStatement stmt, int pos, long lval, int type) throws SQLException {
        try {
            if (lval == Long.MIN_VALUE) {
                stmt.setNull(pos, type);
            } else if (type == Types.INTEGER || type == Types.SMALLINT) {
                stmt.setInt(pos, (int) lval);
            } else if (type == Types.BIGINT) {
                stmt.setLong(pos, lval);
            } else {
                stmt.setDouble(pos, (double) lval);
            }
        } catch (SQLException e) {
            stmt.clearParameters();
            GlobalSystem.getLogFacility().error().write(0, "Could not fill prepared statement");
            GlobalSystem.getLogFacility().error().write(0, e);
            throw e;
        }
    }

    // Uses the data itself as the log detail.
    private static String truncateToColumnSize(String data, int type, int size) {
        return truncateToColumnSize(data, type, size, data);
    }

    // Cuts only VARCHAR text, and only when size is positive, so a size of 0 means no limit. With
    // size 5, abcdefg stores abcde and logs an error holding the full text and the detail object.
    private static String truncateToColumnSize(String data, int type, int size, Object originalLogData) {
        if (type == Types.VARCHAR &&  data != null && data.length() > size && size > 0) {
            StringBuilder sb = new StringBuilder(data.length() * 2);
            sb.append("Value \"").append(data).append("\" is too long to store in DB. Only first ").append(size)
                    .append(" characters will be stored.");
            if (null != originalLogData) {
                sb.append(" Details: \"").append(originalLogData.toString()).append("\".");
            }
            GlobalSystem.getLogFacility().error().write(new SQLException(sb.toString()));
            data = data.substring(0, size);
        }
        return data;
    }


    // How getValue reads a column; BatchMappingContext picks one per column.
    enum MappingType {
        TIMESTAMP,
        NUMERIC,
        STRING,
        CHAR,
        BOOLEAN,
    }

    // One column's cached read plan: its index in the result set, its mapping type and the Value
    // object that every read fills and returns.
    static class FieldDesc {
        private Value value;
        private int columnIndex;
        private MappingType mappingType;

        /**
         * Builds a descriptor from the given parts without consulting result set metadata.
         */
        static FieldDesc createFieldDesc(Value value, int columnIndex, MappingType mappingType) {
            FieldDesc fieldDesc = new FieldDesc();
            fieldDesc.value = value;
            fieldDesc.columnIndex = columnIndex;
            fieldDesc .mappingType = mappingType;
            return fieldDesc;

        }
    }

    // Caches one FieldDesc per column name, so findColumn, the metadata lookup and the type
    // decision happen once per column rather than once per row. Entries never expire, and the
    // first valueType seen for a name is kept even if later calls pass another.
    public static class BatchMappingContext {
        private Map<String, FieldDesc> descCache = new HashMap<String, FieldDesc>();

        /**
         * A numeric-capable value type on a numeric column reads as NUMERIC, except a calendar
         * value type on a TIMESTAMP column, which reads as TIMESTAMP. When exactly one side is
         * numeric, only a char value type on a non-numeric column (CHAR) or a boolean value type
         * (BOOLEAN) is allowed, and other mixes throw. When neither side is numeric, the column
         * reads as STRING.
         */
        public FieldDesc getDesc(String colName, ResultSet rs, int valueType, SQLdb caller) throws SQLException {
            FieldDesc desc = descCache.get(colName);
            if (desc == null) {
                desc = new FieldDesc();
                desc.columnIndex = rs.findColumn(colName);
                desc.value = new Value(valueType);

                // The behaviour normalises the driver's column type to a java.sql.Types code
                // before the checks below.
                int colType = caller.getBehaviour().getNormalizedSqlType(rs.getMetaData(), desc.columnIndex);
                if (Value.canHaveNumericRepresentation(valueType) && SQL.isNumericType(colType)) {
                    if (!Value.isCalendarRepresentation(valueType) || colType != Types.TIMESTAMP) {
                        desc.mappingType = MappingType.NUMERIC;
                    } else {
                        desc.mappingType = MappingType.TIMESTAMP;
                    }
                } else if (Value.canHaveNumericRepresentation(valueType) || SQL.isNumericType(colType)) {
                    if (valueType == Value.typeChar && !SQL.isNumericType(colType)) {
                        desc.mappingType = MappingType.CHAR;
                    } else if (valueType == Value.typeBoolean) { // boolean value type
                        desc.mappingType = MappingType.BOOLEAN;
                    } else {
                        throw new SQLException("Type of column \"" + colName +
                                "\" can't be cast to the expected type");
                    }
                } else {
                    desc.mappingType = MappingType.STRING;
                }
                // Only successful decisions are cached; a column whose decision threw is looked up
                // again on the next call.
                descCache.put(colName, desc);
            }

            return desc;
        }

    }
}
