package com.zalrizo.util.data;

import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/**
 * Backs up a database into a folder (one file per table, see {@link SQLdbProcessor}) and restores
 * it from there. Arguments:
 * <pre>
 * -command export|import   what to do (export by default)
 * -tempPath folder         the backup folder
 * -mainAlias alias         the database, configured in the DatabaseList, or
 * -url jdbcUrl -user user -password password [-driver class]
 * -preservedTables a,b     tables an import leaves as they are
 * </pre>
 */
public class DBUtil {

	public static final String EXPORT_COMMAND = "export";
	public static final String IMPORT_COMMAND = "import";

	protected Command command_;

	private String tempPath;
	private String url;
	private String user;
	private String password;
	private String[] preservedTables = new String[0];

	/**
	 * What the utility does with one database.
	 */
	public abstract static class Command {
		protected DBUtil dbUtil_;

		public void initialize(DBUtil dbUtil) {
			dbUtil_ = dbUtil;
		}

		public abstract String getName();

		/**
		 * Runs the command on the database of the utility.
		 */
		public void execute() throws IOException {
			String dbFullName = dbUtil_.getDbFullName();
			GlobalSystem.getLogFacility().info().write(getName() + " of " + dbFullName + " started");
			IDBProcessor processor;
			try {
				// The connection is opened before the try, so a failed connect has nothing to
				// close; the IOException keeps the SQL cause.
				processor = dbUtil_.createDbProcessor(dbUtil_.getUrl());
			} catch (SQLException e) {
				throw new IOException("Cannot connect to " + dbFullName, e);
			}
			try {
				executeImpl(processor, dbFullName);
			} catch (IOException | RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(getName() + " of " + dbFullName + " failed: " + e, e);
			} finally {
				// The connection is released on success and failure alike; the finished line is
				// logged only on success.
				processor.close();
			}
			GlobalSystem.getLogFacility().info().write(getName() + " of " + dbFullName + " finished");
		}

		public abstract void executeImpl(IDBProcessor dbProcessor, String dbFullName) throws Exception;
	}

	/**
	 * Writes the tables of the database into the temporary folder.
	 */
	public static class ExportCommand extends Command {
		public String getName() {
			return "Export";
		}

		public void executeImpl(IDBProcessor dbProcessor, String dbFullName) throws Exception {
			File folder = new File(dbUtil_.getTempPath());
			// Creates the folder with missing parents; table files of the same names already there
			// are overwritten.
			folder.mkdirs();
			dbProcessor.exportTables(folder);
		}
	}

	public final void initialize(String[] args) {
		CmdArgParser parser = new CmdArgParser(args);
		tempPath = parser.getOptionValue("tempPath", "admin/temp");
		String alias = parser.getOptionValue("mainAlias", "");
		// With an alias, URL, user, password and driver all come from the database configuration
		// and the connection options on the command line are ignored.
		if (alias.length() > 0) {
			XMLData dbConfig = DataUtils.getDbConfig(alias);
			url = dbConfig.getAttributeStringValue("url");
			user = dbConfig.getAttributeStringValue("user", "");
			password = dbConfig.getAttributeStringValue("password", "");
			loadDriver(dbConfig.getAttributeStringValue("driver", null));
		} else {
			url = parser.getOptionValue("url", null);
			user = parser.getOptionValue("user", "");
			password = parser.getOptionValue("password", "");
			loadDriver(parser.getOptionValue("driver", null));
		}
		String preserved = parser.getOptionValue("preservedTables", "");
		// Comma-separated names, compared with table names ignoring case by isTablePreserved.
		preservedTables = UtilityFunctions.getTokens(preserved, ",", true);

		String command = parser.getOptionValue("command", EXPORT_COMMAND);
		if (EXPORT_COMMAND.equalsIgnoreCase(command))
			command_ = new ExportCommand();
		else if (IMPORT_COMMAND.equalsIgnoreCase(command))
			command_ = new ImportCommand();
		else
			throw new BadConfigInfoException("Unknown command " + command + ", export or import is expected.");
		// The command is bound to this utility before initializeImpl runs, so a subclass can
		// adjust or replace it there.
		command_.initialize(this);
		initializeImpl();
	}

	private static void loadDriver(String driver) {
		if (driver != null && driver.length() > 0) {
			try {
				// Loading the class lets a JDBC driver register itself with DriverManager.
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				throw new BadConfigInfoException("Cannot load the database driver " + driver);
			}
		}
	}

	/**
	 * Called at the end of initialize; subclasses set up their commands here.
	 */
	protected void initializeImpl() {
	}

	protected IDBProcessor createDbProcessor(String jdbcUrl) throws SQLException, IOException {
		return new SQLdbProcessor(this, jdbcUrl, true);
	}

	public Command getCommand() {
		return command_;
	}

	public String getTempPath() {
		return tempPath;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public boolean isTablePreserved(String tableName) {
		for (String preserved : preservedTables) {
			if (preserved.equalsIgnoreCase(tableName))
				return true;
		}
		return false;
	}

	/**
	 * Name of the database in messages: its URL, or the backup folder when there is none.
	 */
	public String getDbFullName() {
		// Without a URL the backup folder names the job in log lines and errors.
		return url != null ? url : new File(tempPath).getAbsolutePath();
	}

	public static void main(String[] args) throws Exception {
		DBUtil util = new DBUtil();
		util.initialize(args);
		util.getCommand().execute();
	}
}
