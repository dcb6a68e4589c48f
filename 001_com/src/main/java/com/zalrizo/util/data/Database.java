package com.zalrizo.util.data;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.data.failoverdb.SQLFailoverDbSystem;
import com.zalrizo.util.data.failoverdb.SQLFailoverNotificatonWire;

import javax.jms.TopicSession;

/**
 * Entry to the databases of the process: gets a database by its alias (configured in the
 * DatabaseList of the configuration data) and holds the conventions of the SQL text the tables
 * write (flags stored as YES/NO characters, quoted literals).
 */
public class Database {

	/** Character stored for true; a product may set its own. */
	public static char YES = 'Y';
	/** Character stored for false; a product may set its own. */
	public static char NO = 'N';

	public static final String DB_TYPE_UNKNOWN = "unknown";

	/**
	 * Each system is created on first use under the class lock and then kept for the life of the
	 * process.
	 */
	private static SQLDbSystem dbSystem;
	private static SQLFailoverDbSystem failoverDbSystem;

	private Database() {
	}

	/**
	 * Database of the alias, with plain connections; null when the alias is not configured.
	 */
	public static SQLdb getDB(String alias) {
		return getDbSystem().getDatabase(alias);
	}

	/**
	 * Database of the alias that switches to the next configured URL when its connection fails;
	 * null when the alias is not configured.
	 */
	public static SQLdb getFailoverDB(String alias) {
		return getFailoverDbSystem().getDatabase(alias);
	}

	private static synchronized SQLDbSystem getDbSystem() {
		if (dbSystem == null)
			dbSystem = new SQLDbSystem();
		return dbSystem;
	}

	/**
	 * Created on first use. Processes are told about failovers of each other over the default
	 * topic session when there is one and notification is not disabled; the database command
	 * group is registered with the command interpreter.
	 */
	private static synchronized SQLFailoverDbSystem getFailoverDbSystem() {
		if (failoverDbSystem == null) {
			SQLFailoverNotificatonWire wire = null;
			// Needs the global system to be up; the system property
			// disableFailoverDbNotification=true turns notification off.
			if (!Boolean.getBoolean("disableFailoverDbNotification") && GlobalSystem.isInitialized()) {
				try {
					TopicSession session = GlobalSystem.getDefaultTopicSession();
					if (session != null)
						wire = new SQLFailoverNotificatonWire(session);
				} catch (Exception e) {
					// A failure to get the session is only logged and leaves the wire null.
					GlobalSystem.getLogFacility().warning().write(new Object[] {"Failover DB notification is not available: ", e});
				}
			}
			failoverDbSystem = new SQLFailoverDbSystem(GlobalSystem.getProcessName(), wire);
			// Registered only when a command interpreter exists at the first call.
			if (GlobalSystem.getCmdInterpreter() != null)
				GlobalSystem.getCmdInterpreter().registerCmdHandler(failoverDbSystem.createDbGroupHandler());
		}
		return failoverDbSystem;
	}

	/**
	 * Puts the value between single quotes; the value must already be escaped for SQL.
	 */
	public static String inquote(Object value) {
		return "'" + value + "'";
	}

	public static String booleanToString(boolean value) {
		// YES and NO are read at each call, so a product's change applies to later conversions.
		return String.valueOf(value ? YES : NO);
	}

	public static boolean stringToBoolean(String value) {
		// Only a one-character string equal to YES is true; null, "" and "YES" are false.
		return value != null && value.length() == 1 && value.charAt(0) == YES;
	}
}
