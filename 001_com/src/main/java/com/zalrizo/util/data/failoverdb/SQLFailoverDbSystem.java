/*
 * Keeps one failover database per alias, creating it on first request, and coordinates
 * reconfiguration and database switches across processes through an optional notification wire.
 * Connections are tracked per URL by weak references, so a URL can be invalidated in bulk or MS
 * SQL connections can be reconnected. A reconfiguration runs in two steps: askForReconfig
 * invalidates an alias's connections and raises its flag, and doReconfig reloads the
 * configuration, reinitializes the databases, clears the flags and wakes callers blocked in
 * waitForReconfig. Events from other processes arrive as serialized SQLFailoverEvent objects and
 * run against this instance, while events carrying this instance's own sourceId are ignored.
 * Console commands grouped under the database command expose reload, switch, status, connection
 * count, reconnect and ad hoc SQL.
 */
package com.zalrizo.util.data.failoverdb;

import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.util.AlertEvent;
import com.zalrizo.util.CmdGroupHandler;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IAutonomicCmdHandler;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.IHiddenCmdHandler;
import com.zalrizo.util.IUninitializer;
import com.zalrizo.util.ReflectionUtils;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.data.DataUtils;
import com.zalrizo.util.data.ISQLDatabaseSystem;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.data.behaviour.MssqlDbBehaviour;
import com.zalrizo.util.data.behaviour.SQLdbBehaviourFactory;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SQLFailoverDbSystem implements ISQLDatabaseSystem
{
	/**
	 * Keyed by the alias after DataUtils.adjustAlias and read or written under this object's
	 * monitor; getDatabase adds a matching flag to reconfigFlags for each entry it stores.
	 */
	private final Map<String, SQLFailoverDB> dbsByAlias = new HashMap(3, 1.0F);

	/**
	 * Boolean system property; when true, switch and reconfig-request events are not published and
	 * alerts go only to the current user.
	 */
	private final static String disableNotificationProperty = "disableFailoverDbNotification";

	private final static String viewProcessType = "view";

	/**
	 * Integer system property in seconds; when it is set, the reconnect command is registered and
	 * secureMsSqlConnection sets a socket read timeout.
	 */
	private final static String sqlSocketTimeoutProperty = "MSSQLConnectionSocketTimeout";

	/**
	 * With a null wire this instance neither publishes nor receives events. On global
	 * uninitialize, every database known at that moment closes all its connections.
	 */
	public SQLFailoverDbSystem(String sourceId, ISQLFailoverNotificatonWire notificationWire)
	{
		connectionsByUrl = new HashMap();
		this.sourceId = sourceId;
		this.notificationWire = notificationWire;
		if (notificationWire != null)
		{
			this.notificationWire.setListener(new InterprocessProblemListener());
		}
		com.zalrizo.util.GlobalSystem.registerUninitializer(new IUninitializer()
															  {
																  public void uninitialize()
																  {
																	  SQLFailoverDB[] dbs = getAllDatabases();
																	  for (SQLFailoverDB db : dbs)
																	  {
																		  db.closeAllConnections();
																	  }

																  }

															  }
		);
	}

	/**
	 * Sent inside every published event so that this instance can recognise and skip its own
	 * events when they come back over the wire.
	 */
	private final String sourceId;

	private final ISQLFailoverNotificatonWire notificationWire;

	public final static String DBCMD_NAME = "database";

	final static String DBCMD_DESCRIPTION = "Database command group";

	final static String DBCMD_ALIAS = "db";

	public IAutonomicCmdHandler createDbGroupHandler()
	{
		return new DbCmdHandler();
	}

	/**
	 * Commands are registered in the constructor; reconnect is added only when the socket timeout
	 * property is set, and it has no alias.
	 */
	private class DbCmdHandler extends CmdGroupHandler implements IAutonomicCmdHandler
	{
		public DbCmdHandler()
		{
			registerCmdHandler(
					ReloadConfigAndForceReconnectCmdHandler.COMMAND,
					SQLFailoverDbSystem.this.new ReloadConfigAndForceReconnectCmdHandler(),
					ReloadConfigAndForceReconnectCmdHandler.DESCRIPTION,
					new String[] { ReloadConfigAndForceReconnectCmdHandler.ALIAS }
			);

			registerCmdHandler(
					SwitchToNextDatabaseCmdHandler.COMMAND,
					SQLFailoverDbSystem.this.new SwitchToNextDatabaseCmdHandler(),
					SwitchToNextDatabaseCmdHandler.DESCRIPTION,
					new String[] { SwitchToNextDatabaseCmdHandler.ALIAS }
			);

			registerCmdHandler(
					ShowCurrentDbCmdHandler.COMMAND,
					SQLFailoverDbSystem.this.new ShowCurrentDbCmdHandler(),
					ShowCurrentDbCmdHandler.DESCRIPTION,
					new String[] { ShowCurrentDbCmdHandler.ALIAS }
			);

			registerCmdHandler(
					ConnectionsCountCmdHandler.COMMAND,
					SQLFailoverDbSystem.this.new ConnectionsCountCmdHandler(),
					ConnectionsCountCmdHandler.DESCRIPTION,
					new String[] { ConnectionsCountCmdHandler.ALIAS }
			);
			// Reconnect only makes sense when a socket timeout is configured for MS SQL connections
			if (Integer.getInteger(sqlSocketTimeoutProperty) != null)
			{
				registerCmdHandler(
						ReconnectCmdHandler.COMMAND,
						SQLFailoverDbSystem.this.new ReconnectCmdHandler(),
						ReconnectCmdHandler.DESCRIPTION,
						null
				);
			}

			registerCmdHandler(
					RunSqlCmdHandler.COMMAND,
					SQLFailoverDbSystem.this.new RunSqlCmdHandler(),
					RunSqlCmdHandler.DESCRIPTION,
					new String[] { RunSqlCmdHandler.ALIAS }
			);
		}

		/**
		 * Returns the same text as DBCMD_NAME, just as the next two getters match
		 * DBCMD_DESCRIPTION and DBCMD_ALIAS.
		 */
		public String getCommand()
		{
			return "database";
		}

		public String getDescription()
		{
			return "Database command group";
		}

		public String[] getCommandAliases()
		{
			return new String[] { "db" };
		}
	}

	/**
	 * Returns null for a null or empty alias, and also when SQLFailoverDB rejects the alias with
	 * IllegalArgumentException, which is logged. The first request for an alias creates and stores
	 * the database with a cleared reconfig flag under this object's lock, then asks it for a first
	 * connection after the lock is released, so a slow connect does not block other lookups. Later
	 * calls return the stored instance.
	 */
	public SQLdb getDatabase(String alias)
	{
		if ((null == alias) || (0 == alias.length())) {
			return null;
		}
		String internalAlias = DataUtils.adjustAlias(alias);
		SQLFailoverDB result;
		boolean connectionNeeded = false;
		synchronized (this)
		{
			result = this.dbsByAlias.get(internalAlias);
			if (result == null) {
				try
				{
					result = new SQLFailoverDB(this, internalAlias);
					this.dbsByAlias.put(internalAlias, result);
					this.reconfigFlags.put(internalAlias, new AtomicBoolean(false));
					connectionNeeded = true;
				}
				catch (IllegalArgumentException e)
				{
					GlobalSystem.getLogFacility().error().write(0, e.getMessage());
				}
			}
		}
		if (connectionNeeded) {
			result.getConnection();
		}
		return result;
	}

	/**
	 * Does nothing unless the timeout property is set and the product name maps to the MS SQL
	 * behaviour. The driver's socket is reached by reflection and given a read timeout in
	 * milliseconds, so a property of 30 gives setSoTimeout(30000). Failures are logged and never
	 * thrown, leaving the connection without the timeout.
	 */
	public static void secureMsSqlConnection(Connection connection, String dbProductName)
	{
		Integer timeOut = Integer.getInteger(sqlSocketTimeoutProperty);
		if ((timeOut != null) && (isMssqlProduct(dbProductName))) {
			try
			{
				// Reach the driver's underlying TCP socket via reflection to set its read timeout
				Object descriptor = ReflectionUtils.getFieldValue(connection, "tdsChannel");
				Socket socket = (Socket)ReflectionUtils.getFieldValue(descriptor, "tcpSocket");
				socket.setSoTimeout(timeOut.intValue() * 1000);

				GlobalSystem.getLogFacility().debug().write("For MS SQL connection socket(Port:" + socket.getPort() + ", LocalPort:" + socket.getLocalPort() + ", InetAddress:" + socket.getInetAddress() + ", LocalAddress:" + socket.getLocalAddress() + ", LocalSocketAddress:" + socket.getLocalSocketAddress() + ") set SO_TIMEOUT to " + timeOut + " seconds.");
			}
			catch (SocketException e)
			{
				GlobalSystem.getLogFacility().error().write("Can not set SO_TIMEOUT for MS SQL connection socket: " + e.getMessage());
			}
			catch (Exception e)
			{
				GlobalSystem.getLogFacility().error().write("Can not get access to MS SQL connection socket: " + e.getMessage());
			}
		}
	}

	/**
	 * True when the behaviour factory resolves the product name to a MssqlDbBehaviour.
	 */
	private static boolean isMssqlProduct(String productName)
	{
		return SQLdbBehaviourFactory.getInstance().getSQLBehaviour(productName) instanceof MssqlDbBehaviour;
	}

	/**
	 * Guards connectionsByUrl; it is separate from this object's monitor, which guards dbsByAlias.
	 */
	private final Object connectionsLock = new Object();

	/**
	 * Weak references let connections be collected without being unregistered; cleared references
	 * are pruned on the next registration for the same URL.
	 */
	private final Map<String, List<WeakReference<SQLFailoverConnection>>> connectionsByUrl;

	/**
	 * Before adding, cleared references are removed walking from the end, so each removal does not
	 * shift entries not yet visited.
	 */
	void registerConnection(String url, SQLFailoverConnection connection)
	{
		synchronized (this.connectionsLock)
		{
			List connections = (List)this.connectionsByUrl.get(url);
			if (null == connections)
			{
				connections = new ArrayList();
				this.connectionsByUrl.put(url, connections);
			}
			else
			{
				for (int i = connections.size() - 1; i >= 0; i--)
				{
					WeakReference wr = (WeakReference)connections.get(i);
					if (wr.get() == null)
					{
						connections.remove(i);
					}
				}
			}
			connections.add(new WeakReference(connection));
		}
	}

	/**
	 * Marks each still-reachable connection for the URL invalid and then empties the list, so
	 * later registrations for that URL start fresh. An unknown URL is ignored.
	 */
	void markUrlAsInvalid(String url)
	{
		synchronized (this.connectionsLock)
		{
			List urlConnections = (List)this.connectionsByUrl.get(url);
			if (null != urlConnections)
			{
				for (WeakReference cr : (List<WeakReference>)urlConnections)
				{
					SQLFailoverConnection connection = (SQLFailoverConnection)cr.get();
					if (connection != null) {
						connection.markAsInvalid();
					}
				}
				urlConnections.clear();
			}
		}
	}

	/**
	 * Holds connectionsLock around the lookup as well; the nested acquisition in markUrlAsInvalid
	 * is reentrant. The alias must already be in dbsByAlias, since the found database is used
	 * without a null check.
	 */
	private void invalidateAliasConnections(String alias)
	{
		synchronized (this.connectionsLock)
		{
			markUrlAsInvalid(findDatabaseByAlias(alias).getURL());
		}
	}

	/**
	 * Walks every tracked URL and reconnects only live connections whose owner reports an MS SQL
	 * product; a failing reconnect is logged at debug level and the loop goes on.
	 */
	void reconnectAllMsSqlConnections()
	{
		synchronized (this.connectionsLock)
		{
			for (List<WeakReference<SQLFailoverConnection>> connections : this.connectionsByUrl.values())
			{
				for (WeakReference<SQLFailoverConnection> wconnection : connections)
				{
					SQLFailoverConnection connection = wconnection.get();
					if ((connection != null) && (isMssqlProduct(connection.owner_.getDBProductName())))
					{
						try
						{
							connection.reconnect();
						}
						catch (SQLException e)
						{
							GlobalSystem.getLogFacility().debug().write(e);
						}
					}
				}
			}
		}
	}

	/**
	 * One flag per alias, added by getDatabase; true means a reconfiguration was requested and not
	 * yet done. Each flag is also the monitor that waitForReconfig waits on and doReconfig
	 * notifies.
	 */
	private final HashMap<String, AtomicBoolean> reconfigFlags = new HashMap();

	/**
	 * Unknown aliases are ignored. Only the first request while the flag is false invalidates the
	 * alias's connections and raises the flag; repeated requests, local or remote, do nothing
	 * until doReconfig clears it. broadcast is false when the call comes from a remote event, so
	 * the request is not sent back out.
	 */
	void askForReconfig(boolean broadcast, String alias)
	{
		AtomicBoolean reconfigFlag = this.reconfigFlags.get(alias);
		if (reconfigFlag != null)
		{
			synchronized (reconfigFlag)
			{
				if (!reconfigFlag.get())
				{
					invalidateAliasConnections(alias);
					reconfigFlag.set(true);
					if ((broadcast) && (isNotificationEnabled())) {
						publishEvent(new AskForReconfigEvent(this.sourceId, alias));
					}
				}
			}
		}
	}

	/**
	 * Blocks while the alias's flag is true; interruptions are swallowed and the wait resumes, so
	 * only a cleared flag after doReconfig's notifyAll ends it. Returns at once for an unknown
	 * alias or a flag that is already false.
	 */
	void waitForReconfig(String alias)
	{
		AtomicBoolean reconfigFlag = this.reconfigFlags.get(alias);
		if (reconfigFlag != null)
		{
			synchronized (reconfigFlag)
			{
				while (reconfigFlag.get()) {
					try
					{
						reconfigFlag.wait();
					}
					catch (InterruptedException ignored) {}
				}
			}
		}
	}

	/**
	 * Reloads the global database configuration only when GlobalSystem is initialized, then for
	 * each alias reinitializes its database and clears its flag under that flag's monitor, so
	 * waiters wake only after reinitialize returns. broadcast is false for remote events, which
	 * keeps the reload from being echoed.
	 */
	void doReconfig(boolean broadcast)
	{
		GlobalSystem.getLogFacility().info().write("Start database configuration reloading...");
		if (com.zalrizo.util.GlobalSystem.isInitialized()) {
			com.zalrizo.util.GlobalSystem.reloadDatabaseConfig();
		}
		for (Map.Entry<String, AtomicBoolean> entry : this.reconfigFlags.entrySet())
		{
			AtomicBoolean reconfigFlag = entry.getValue();
			synchronized (reconfigFlag)
			{
				findDatabaseByAlias(entry.getKey()).reinitialize();
				reconfigFlag.set(false);
				reconfigFlag.notifyAll();
			}
		}
		if (broadcast) {
			publishEvent(new DoReconfigEvent(this.sourceId));
		}
		GlobalSystem.getLogFacility().info().write("Database configuration was reloaded.");
	}

	private synchronized SQLFailoverDB findDatabaseByAlias(String alias)
	{
		return this.dbsByAlias.get(alias);
	}

	/**
	 * Returns an array copied under the lock, so callers can iterate it without holding the lock
	 * while the map changes.
	 */
	private synchronized SQLFailoverDB[] getAllDatabases()
	{
		Collection<SQLFailoverDB> values = this.dbsByAlias.values();
		return values.toArray(new SQLFailoverDB[values.size()]);
	}

	class ReloadConfigAndForceReconnectCmdHandler implements ICmdHandler
	{
		static final String COMMAND = "reloadConfigAndForceReconnect";
		static final String DESCRIPTION = "Reloads database configuration from storage and reconnect wait connections.";
		static final String ALIAS = "rcfr";

		ReloadConfigAndForceReconnectCmdHandler() {}

		/**
		 * Reloads locally and broadcasts the reload to other processes; always returns 0.
		 */
		public int commandEntered(Writer output, String commandLine, String[] commandLineParts)
		{
			SQLFailoverDbSystem.this.doReconfig(true);
			return 0;
		}
	}

	class SwitchToNextDatabaseCmdHandler implements ICmdHandler
	{
		static final String COMMAND = "switchToNextDatabase";
		static final String USAGE = "Usage: switchToNextDatabase <alias>";
		static final String DESCRIPTION = "Switch to next database.\nUsage: switchToNextDatabase <alias>";
		static final String ALIAS = "snd";

		SwitchToNextDatabaseCmdHandler() {}

		/**
		 * Only the first argument is used, as an alias looked up among databases already created;
		 * extra arguments are ignored.
		 */
		public int commandEntered(Writer output, String commandLine, String[] commandLineParts)
		{
			if (commandLineParts.length > 0)
			{
				SQLFailoverDB db = SQLFailoverDbSystem.this.findDatabaseByAlias(commandLineParts[0]);
				if (db != null)
				{
					db.switchToNextDatabase();
					UtilityFunctions.writeln(output, "Done.");
				}
				else
				{
					UtilityFunctions.writeln(output, "Alias with name '" + commandLineParts[0] + "' is absent. Switching to the next database is not executed.");
				}
			}
			else
			{
				UtilityFunctions.writeln(output, "Alias is not specified. Usage: switchToNextDatabase <alias>");
			}
			return 0;
		}
	}

	class ShowCurrentDbCmdHandler implements ICmdHandler
	{
		static final String COMMAND = "showCurrentDb";
		static final String DESCRIPTION = "Show current DB indexes.";
		static final String ALIAS = "scdi";

		ShowCurrentDbCmdHandler() {}

		/**
		 * Prints one tab-separated row per created database: alias, current config provider index
		 * and current URL.
		 */
		public int commandEntered(Writer output, String commandLine, String[] commandLineParts)
		{
			UtilityFunctions.writeln(output, "Alias\tIndex\tURL");
			UtilityFunctions.writeln(output, "-----\t-----\t---");
			for (SQLFailoverDB db : SQLFailoverDbSystem.this.getAllDatabases()) {
				UtilityFunctions.writeln(output, db.getAlias() + "\t" + db.getCurrentDbConfigProviderIdx() + "\t" + db.getURL());
			}
			return 0;
		}
	}

	class ReconnectCmdHandler implements ICmdHandler
	{
		static final String COMMAND = "reconnect";
		static final String DESCRIPTION = "Force reconnect all MS SQL DB connections.";

		ReconnectCmdHandler() {}

		public int commandEntered(Writer output, String commandLine, String[] commandLineParts)
		{
			SQLFailoverDbSystem.this.reconnectAllMsSqlConnections();
			return 0;
		}
	}

	class ConnectionsCountCmdHandler implements ICmdHandler
	{
		static final String COMMAND = "connectionsCount";
		static final String DESCRIPTION = "Provides number of DB connections used by this process.";
		static final String ALIAS = "cc";

		ConnectionsCountCmdHandler() {}

		/**
		 * A SQLException from any database stops the listing, and its stack trace is written to
		 * the command output.
		 */
		public int commandEntered(Writer output, String commandLine, String[] commandLineParts)
		{
			try
			{
				UtilityFunctions.writeln(output, "Connections count currently used by DBs in this process");
				for (SQLFailoverDB db : SQLFailoverDbSystem.this.getAllDatabases()) {
					UtilityFunctions.writeln(output, db.getAlias() + ": " + db.getUsedConnectionsCount() + " (of " + db.getMaxAllowedConnectionCount() + " maximum allowed)");
				}
			}
			catch (SQLException e)
			{
				e.printStackTrace(new PrintWriter(output, true));
			}
			return 0;
		}
	}

	/**
	 * Hidden command; it needs exactly an alias and a query, optionally followed by a result file
	 * path, and otherwise prints the usage.
	 */
	class RunSqlCmdHandler implements IHiddenCmdHandler
	{
		static final String COMMAND = "runSql";
		static final String ALIAS = "rs";
		static final String USAGE = "runSql <DB alias> <SQL query> [<result file>]";
		static final String DESCRIPTION = "Runs SQL query on specified DB.\nrunSql <DB alias> <SQL query> [<result file>]";

		RunSqlCmdHandler() {}

		public int commandEntered(Writer output, String commandLine, String[] commandLineParts)
		{
			if ((commandLineParts.length != 2) && (commandLineParts.length != 3))
			{
				UtilityFunctions.writeln(output, "Usage error: runSql <DB alias> <SQL query> [<result file>]");
				return 0;
			}
			// Goes through getDatabase, so an alias not used before is created and connected here.
			SQLdb db = SQLFailoverDbSystem.this.getDatabase(commandLineParts[0]);
			if (db == null)
			{
				UtilityFunctions.writeln(output, "Invalid DB alias: \"" + commandLineParts[0] + "\".");
				return 0;
			}
			try
			{
				Connection connection = db.getConnection();
				Statement statement = connection.createStatement();
				statement.execute(commandLineParts[1]);

				// After execute(), an update count of -1 means the result is a result set or there
				// is none; 0 or more means rows were changed.
				int updateCount = statement.getUpdateCount();
				if (updateCount > -1)
				{
					UtilityFunctions.writeln(output, "Updated " + updateCount + " row(s).");
				}
				else
				{
					ResultSet resultSet = statement.getResultSet();
					if (resultSet != null)
					{
						// The first next() both tests for any row and moves onto row one, which is
						// why the loop below is a do-while.
						if (resultSet.next())
						{
							Writer writer;
							if (commandLineParts.length == 3)
							{
								FileWriter fileWriter = new FileWriter(commandLineParts[2]);
								writer = new BufferedWriter(fileWriter);
							}
							else
							{
								writer = output;
							}
							// The header is '#' followed by the column labels, and each row starts
							// with its 1-based number. For columns id and name the lines are '#',
							// 'id', 'name' and then '1', '7', 'abc', each joined by tabs.
							StringBuilder topLine = new StringBuilder();
							topLine.append('#');

							ResultSetMetaData rsmd = resultSet.getMetaData();
							int colCount = rsmd.getColumnCount();
							for (int i = 1; i <= colCount; i++) {
								topLine.append('\t').append(rsmd.getColumnLabel(i));
							}
							// echo is true only when rows go to the console output rather than to
							// a file.
							boolean echo = writer == output;
							UtilityFunctions.writeln(writer, topLine.toString(), echo);

							int rowNum = 1;
							do
							{
								StringBuilder row = new StringBuilder();
								row.append(rowNum++);
								for (int i = 1; i <= colCount; i++) {
									row.append('\t').append(resultSet.getObject(i));
								}
								UtilityFunctions.writeln(writer, row.toString(), echo);
							}
							while (resultSet.next());
							// Only the file writer is closed here; the console output stays open
							// for the caller.
							if (writer != output)
							{
								writer.close();
								UtilityFunctions.writeln(output, "Result stored to file \"" + commandLineParts[2] + "\".");
							}
						}
						else
						{
							UtilityFunctions.writeln(output, "No result retrieved.");
						}
					}
					else {
						UtilityFunctions.writeln(output, "Result is unknown.");
					}
				}
			}
			catch (SQLException | IOException e)
			{
				// SQL and file errors are printed to the command output instead of being thrown,
				// and the command still returns 0.
				e.printStackTrace(new PrintWriter(output, true));
			}
			return 0;
		}
	}

	/**
	 * Notification is on unless the system property is set to true.
	 */
	private boolean isNotificationEnabled()
	{
		return !Boolean.getBoolean(disableNotificationProperty);
	}

	/**
	 * Does nothing before GlobalSystem is initialized. With notification enabled the alert goes to
	 * every user for each process type of the view kind, and a failed user lookup is logged at
	 * debug level with no alert sent. With notification disabled it goes only to the current user
	 * in the current process type.
	 */
	void postAlert(AlertEvent event)
	{
		if (com.zalrizo.util.GlobalSystem.isInitialized()) {
			if (isNotificationEnabled()) {
				try
				{
					SecuritySystem ss = SecuritySystem.getInstance();
					String[] users = ss.getAdminAssistant().getUsers(
							UserTicket.getSystemTicket());

					String[] processIds = com.zalrizo.util.GlobalSystem.getProcessNamesProvider().getPossibleProcessTypes("view");
					for (String processId : processIds) {
						com.zalrizo.util.GlobalSystem.postAlertMessageToUsers(
								users, processId, true, event);
					}
				}
				catch (SecurityAssistantException e)
				{
					GlobalSystem.getLogFacility().debug().write(e);
				}
			} else {
				com.zalrizo.util.GlobalSystem.postAlertMessageToUser(GlobalSystem
						.getUserTicket().getUserId(), GlobalSystem
						.getProcessType(), true, event);
			}
		}
	}

	/**
	 * Publishes the new provider index so other processes set the same index for the alias;
	 * skipped when notification is disabled.
	 */
	void notifyAboutDbSwitch(String alias, int newDbIndex)
	{
		if (isNotificationEnabled()) {
			publishEvent(new DatabaseSwitchEvent(this.sourceId, alias, newDbIndex));
		}
	}

	/**
	 * Without a wire, publishing does nothing.
	 */
	private void publishEvent(SQLFailoverEvent event)
	{
		if (this.notificationWire != null) {
			this.notificationWire.publish(event);
		}
	}

	/**
	 * Sent serialized over the wire; execute runs in the receiving process against that process's
	 * own system. InterprocessProblemListener reads sourceId to skip self-sent events.
	 */
	private abstract static class SQLFailoverEvent implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private final String sourceId;

		SQLFailoverEvent(String sourceId)
		{
			this.sourceId = sourceId;
		}

		abstract void execute(SQLFailoverDbSystem system);

		/**
		 * Produces text such as DatabaseSwitchEvent[source=A; alias=main; index=2], which is
		 * written to the debug log on receipt.
		 */
		public String toString()
		{
			return getClass().getSimpleName() + '[' + getParameters() + ']';
		}

		protected String getParameters()
		{
			return "source=" + this.sourceId;
		}
	}

	private static class DatabaseSwitchEvent extends SQLFailoverDbSystem.SQLFailoverEvent
	{
		private static final long serialVersionUID = 1L;
		private final String alias;
		private final int dbIndex;

		DatabaseSwitchEvent(String sourceId, String alias, int dbIndex)
		{
			super(sourceId);
			this.alias = alias;
			this.dbIndex = dbIndex;
		}

		/**
		 * Only sets the index for an alias the receiver has already created, and does not publish
		 * again.
		 */
		void execute(SQLFailoverDbSystem system)
		{
			SQLFailoverDB db = system.findDatabaseByAlias(this.alias);
			if (db != null) {
				db.setCurrentDbConfigProviderIdx(this.dbIndex);
			}
		}

		protected String getParameters()
		{
			return super.getParameters() + "; alias=" + this.alias + "; index=" + this.dbIndex;
		}
	}

	private static class AskForReconfigEvent extends SQLFailoverDbSystem.SQLFailoverEvent
	{
		private static final long serialVersionUID = 1L;
		private String alias;

		AskForReconfigEvent(String sourceId, String alias)
		{
			super(sourceId);
			this.alias = alias;
		}

		/**
		 * Passes broadcast false so the receiver raises its flag without publishing the request
		 * again.
		 */
		void execute(SQLFailoverDbSystem system)
		{
			system.askForReconfig(false, this.alias);
		}
	}

	private static class DoReconfigEvent extends SQLFailoverDbSystem.SQLFailoverEvent
	{
		private static final long serialVersionUID = 1L;

		DoReconfigEvent(String sourceId)
		{
			super(sourceId);
		}

		/**
		 * Reloads without broadcasting, so the chain ends at the receiving process.
		 */
		void execute(SQLFailoverDbSystem system)
		{
			system.doReconfig(false);
		}
	}

	private class InterprocessProblemListener implements IEventListener
	{
		private InterprocessProblemListener() {}

		/**
		 * Messages that are not SQLFailoverEvent instances are ignored.
		 */
		public void onEvent(Object messageContent)
		{
			if ((messageContent instanceof SQLFailoverDbSystem.SQLFailoverEvent))
			{
				SQLFailoverDbSystem.SQLFailoverEvent event = (SQLFailoverDbSystem.SQLFailoverEvent)messageContent;
				// Ignore events published by this instance itself
				if (!event.sourceId.equals(SQLFailoverDbSystem.this.sourceId))
				{
					GlobalSystem.getLogFacility().debug().write("SQLFailoverDbSystem received event: " + messageContent);
					event.execute(SQLFailoverDbSystem.this);
				}
			}
		}
	}
}
