/*
 * Three tests replay a statement log into a backup schema on a PostgreSQL server, and a fourth
 * needs only a reachable server. Each works in fresh schemas named with a nanoTime suffix and
 * drops them in finally. Writing goes through a GlobalSystem whose failover database has a
 * statementLogPath. Recovery then reads the log in one of two ways: a child JVM started on
 * SQLFailoverDBRecoveryComponent's main and polled until the backup matches, or replay in this
 * JVM, which hands the component the log bytes directly. Two tests build logs by hand with
 * DataOutputStream to fix the exact record layout. GlobalSystem is initialized per use and
 * uninitialized in finally before the next initialize.
 */
package com.zalrizo.util.data.failoverdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.xml.XMLData;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What a process writes through a failover database with a statement log is replayed by
 * SQLFailoverDBRecoveryComponent (its own process: it never returns) into the backup database,
 * also an autocommit statement of a second connection made while a transaction is open.
 * PostgreSQL as in BackupDbTest; the two databases are two schemas of it.
 */
public class FailoverDbRecoveryTest {

	/**
	 * Each setting comes from a system property, with the given default when the property is
	 * unset.
	 */
	private static final String URL = System.getProperty("pg.url", "jdbc:postgresql://127.0.0.1:5432/zalrizo");
	private static final String USER = System.getProperty("pg.user", "zalrizo");
	private static final String PASSWORD = System.getProperty("pg.password", "zalrizo");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The schema goes into the JDBC URL as currentSchema, joined with & when the URL already has a
	 * query part and with ? otherwise; the & is written as &amp; because it sits in an XML
	 * attribute. Example: with the default URL and schema s, the URL ends zalrizo?currentSchema=s.
	 */
	private static String database(String alias, String schema, String logPath) {
		return "<DatabaseList><Database alias=\"" + alias + "\" driver=\"org.postgresql.Driver\" url=\"" + URL
				+ (URL.contains("?") ? "&amp;" : "?") + "currentSchema=" + schema + "\" user=\"" + USER + "\" password=\"" + PASSWORD
				+ "\" statementLogPath=\"" + logPath + "\"/></DatabaseList>";
	}

	/**
	 * Renders rows ordered by id as "id sym qty" lines, so two tables compare as strings: the row
	 * 1, ABC, 101 becomes "1 ABC 101\n".
	 */
	private static String rows(Connection c, String table) throws SQLException {
		StringBuilder sb = new StringBuilder();
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT id, sym, qty FROM " + table + " ORDER BY id")) {
			while (rs.next())
				sb.append(rs.getInt(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getInt(3)).append('\n');
		}
		return sb.toString();
	}

	@Test
	public void statementLogIsReplayedIntoTheBackup() throws Exception {
		Connection admin = adminConnection();
		// The suffix, at most six digits, keeps schema names of different runs apart on a shared
		// server.
		String suffix = String.valueOf(System.nanoTime() % 1000000);
		String primary = "ft_primary_" + suffix, backup = "ft_backup_" + suffix;
		Process recovery = null;
		File recoveryOut = new File(folder.getRoot(), "recovery.out");
		try (Statement s = admin.createStatement()) {
			for (String schema : new String[] {primary, backup}) {
				s.execute("CREATE SCHEMA " + schema);
				s.execute("CREATE TABLE " + schema + ".trades (id integer PRIMARY KEY, sym varchar(8), qty integer)");
			}
			// The writer keeps its log under a subdirectory named after its alias; the recovery
			// bootstrap and the autocommit test read it there.
			String logs = new File(folder.getRoot(), "logs").getPath();

			GlobalSystem.initialize(XMLData.valueOf("<Bootstrap><writer><GlobalSystem processName=\"w\"/>"
					+ database("primary", primary, logs) + "</writer></Bootstrap>"), "writer");
			// These steps log a plain and a prepared statement in autocommit, a transaction mixing
			// both, an autocommit delete, and an open transaction during which a second connection
			// writes.
			try (Connection c = Database.getFailoverDB("primary").createConnection()) {
				Statement st = c.createStatement();
				st.executeUpdate("INSERT INTO trades VALUES (1, 'ABC', 100)");
				PreparedStatement ps = c.prepareStatement("INSERT INTO trades VALUES (?, ?, ?)");
				ps.setInt(1, 2);
				ps.setString(2, "XYZ");
				ps.setInt(3, 20);
				ps.executeUpdate();
				// The insert of row 3 and the update of row 1 form one transaction, ended by the
				// commit.
				c.setAutoCommit(false);
				ps.setInt(1, 3);
				ps.setString(2, "QQQ");
				ps.setInt(3, 7);
				ps.executeUpdate();
				st.executeUpdate("UPDATE trades SET qty = qty + 1 WHERE id = 1");
				c.commit();
				c.setAutoCommit(true);
				st.executeUpdate("DELETE FROM trades WHERE id = 2");
				c.setAutoCommit(false);
				st.executeUpdate("UPDATE trades SET qty = 8 WHERE id = 3");
				// c2 inserts row 4 in autocommit while c still holds its uncommitted update of row
				// 3; the backup must end with both.
				try (Connection c2 = Database.getFailoverDB("primary").createConnection()) {
					c2.createStatement().executeUpdate("INSERT INTO trades VALUES (4, 'TWO', 5)");
				}
				c.commit();
			} finally {
				// Runs even when a statement fails, so GlobalSystem is not left initialized for
				// the next test.
				GlobalSystem.uninitialize();
			}
			// Traced from the steps: row 1 went from 100 to 101, row 2 was deleted, row 3 was set
			// to 8, and row 4 came from c2.
			String expected = "1 ABC 101\n3 QQQ 8\n4 TWO 5\n";
			assertEquals(expected, rows(admin, primary + ".trades"));

			File bootstrap = new File(folder.getRoot(), "bootstrap.xml");
			// The recovery bootstrap uses another alias and schema but points statementLogPath at
			// the primary alias directory, so it reads what primary wrote.
			Files.write(bootstrap.toPath(), ("<Bootstrap><recovery><GlobalSystem processName=\"r\"/>"
					+ database("backup", backup, logs + File.separator + "primary") + "</recovery></Bootstrap>").getBytes(StandardCharsets.UTF_8));
			List<String> command = new ArrayList<String>();
			// The child uses this JVM's java binary and class path; any --add-exports options are
			// passed on so it has the same module access.
			command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
			for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments())
				if (arg.startsWith("--add-exports"))
					command.add(arg);
			command.add("-cp");
			command.add(System.getProperty("java.class.path"));
			command.add(SQLFailoverDBRecoveryComponent.class.getName());
			command.add("-bootstrapDataFile");
			command.add(bootstrap.getPath());
			command.add("-type");
			command.add("recovery");
			// Output and errors go to one file, which becomes the failure message if the backup
			// never matches.
			recovery = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(recoveryOut).start();

			String replayed = "";
			// Polls every 200 ms, up to 100 times (about 20 seconds), and stops early on a match
			// or when the child has exited.
			for (int i = 0; i < 100 && !replayed.equals(expected) && recovery.isAlive(); i++) {
				Thread.sleep(200);
				replayed = rows(admin, backup + ".trades");
			}
			assertEquals(new String(Files.readAllBytes(recoveryOut.toPath()), StandardCharsets.UTF_8), expected, replayed);
		} finally {
			// The child is destroyed in every case and given up to five seconds to end before its
			// schemas are dropped.
			if (recovery != null) {
				recovery.destroy();
				recovery.waitFor(5, TimeUnit.SECONDS);
			}
			// IF EXISTS lets cleanup run even when creation failed partway; CASCADE also removes
			// the tables.
			try (Statement s = admin.createStatement()) {
				s.execute("DROP SCHEMA IF EXISTS " + primary + " CASCADE");
				s.execute("DROP SCHEMA IF EXISTS " + backup + " CASCADE");
			}
			admin.close();
		}
	}

	/** A connection to PostgreSQL; without one the test is skipped. */
	private static Connection adminConnection() {
		try {
			return DriverManager.getConnection(URL, USER, PASSWORD);
		} catch (SQLException e) {
			// assumeNoException throws to mark the test skipped, so null is never returned to a
			// caller.
			Assume.assumeNoException(e);
			return null;
		}
	}

	/** Replays the log into the schema in this process, as the recovery's own thread does. */
	private void replay(String alias, String schema, byte[] log) throws Exception {
		// The schema sits in the component's connection URL, so the replay writes into that
		// schema.
		GlobalSystem.initialize(XMLData.valueOf("<Bootstrap><recovery><GlobalSystem processName=\"r\"/>"
				+ database(alias, schema, folder.getRoot().getPath()) + "</recovery></Bootstrap>"), "recovery");
		try {
			SQLFailoverDBRecoveryComponent recovery = new SQLFailoverDBRecoveryComponent(alias, null, null);
			// An empty registry suits logs without prepared-statement records; both callers pass
			// such logs.
			recovery.setStatementRegistryInputStream(new StatementLogParametersTest.LogInput(new byte[0]));
			recovery.setLogInputStream(new StatementLogParametersTest.LogInput(log));
			recovery.performRecovery();
		} finally {
			GlobalSystem.uninitialize();
		}
	}

	@Test
	public void transactionEndedBySwitchingAutoCommitOnIsReplayed() throws Exception {
		Connection admin = adminConnection();
		String suffix = String.valueOf(System.nanoTime() % 1000000);
		String primary = "ft_acprimary_" + suffix, backup = "ft_acbackup_" + suffix;
		try (Statement s = admin.createStatement()) {
			for (String schema : new String[] {primary, backup}) {
				s.execute("CREATE SCHEMA " + schema);
				s.execute("CREATE TABLE " + schema + ".trades (id integer PRIMARY KEY, sym varchar(8), qty integer)");
			}
			String logs = new File(folder.getRoot(), "aclogs").getPath();
			GlobalSystem.initialize(XMLData.valueOf("<Bootstrap><writer><GlobalSystem processName=\"w\"/>"
					+ database("acprimary", primary, logs) + "</writer></Bootstrap>"), "writer");
			try (Connection c = Database.getFailoverDB("acprimary").createConnection()) {
				// This transaction is ended only by turning autocommit back on, with no commit
				// call; the insert must still reach the backup.
				c.setAutoCommit(false);
				c.createStatement().executeUpdate("INSERT INTO trades VALUES (1, 'ABC', 100)");
				c.setAutoCommit(true);
			} finally {
				GlobalSystem.uninitialize();
			}
			// Reads the writer's log for alias acprimary and replays its first .log file in this
			// JVM.
			File[] log = new File(logs, "acprimary").listFiles((dir, name) -> name.endsWith(".log"));
			replay("acbackup", backup, Files.readAllBytes(log[0].toPath()));
			assertEquals("1 ABC 100\n", rows(admin, backup + ".trades"));
		} finally {
			try (Statement s = admin.createStatement()) {
				s.execute("DROP SCHEMA IF EXISTS " + primary + " CASCADE");
				s.execute("DROP SCHEMA IF EXISTS " + backup + " CASCADE");
			}
			admin.close();
		}
	}

	@Test
	public void restartKeepsWhatCommittedBehindAnOpenTransaction() throws Exception {
		Connection admin = adminConnection();
		String backup = "ft_restart_" + System.nanoTime() % 1000000;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream log = new DataOutputStream(bytes);
		// record header: transaction time, number, flag (0 begin, 1 commit, 4 process restart)
		log.writeLong(1); log.writeLong(1); log.writeInt(SQLFailoverDB.MARKER_TRANSACTION_START); log.writeLong(-1); log.writeUTF("INSERT INTO trades VALUES (1, 'OPEN', 1)");
		// Transaction 1 begins with an insert and is never ended; transaction 2 inserts and
		// commits. Where the prepared-statement log writes a registry time, these records write -1
		// followed by the SQL text.
		log.writeLong(2); log.writeLong(2); log.writeInt(SQLFailoverDB.MARKER_TRANSACTION_START); log.writeLong(-1); log.writeUTF("INSERT INTO trades VALUES (2, 'DONE', 2)");
		log.writeLong(2); log.writeLong(2); log.writeInt(SQLFailoverDB.MARKER_TRANSACTION_END);
		// Transaction number 0 at time 0 runs one insert and is ended right away.
		log.writeLong(0); log.writeLong(0); log.writeInt(SQLFailoverDB.MARKER_TRANSACTION_START); log.writeLong(-1); log.writeUTF("INSERT INTO trades VALUES (3, 'AUTO', 3)");
		log.writeLong(0); log.writeLong(0); log.writeInt(SQLFailoverDB.MARKER_TRANSACTION_END);
		// The restart marker arrives while transaction 1 is still open; the expected rows show
		// that its insert is dropped while rows 2 and 3 stay.
		log.writeLong(0); log.writeLong(0); log.writeInt(SQLFailoverDB.MARKER_PROCESS_RESTART);
		try (Statement s = admin.createStatement()) {
			s.execute("CREATE SCHEMA " + backup);
			s.execute("CREATE TABLE " + backup + ".trades (id integer PRIMARY KEY, sym varchar(8), qty integer)");
			replay("restored", backup, bytes.toByteArray());
			assertEquals("2 DONE 2\n3 AUTO 3\n", rows(admin, backup + ".trades"));
		} finally {
			try (Statement s = admin.createStatement()) {
				s.execute("DROP SCHEMA IF EXISTS " + backup + " CASCADE");
			}
			admin.close();
		}
	}

	@Test
	public void preparingOnALostConnectionIsReportedNotCached() throws Exception {
		// Only checks that a server can be reached, skipping otherwise.
		adminConnection().close();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream log = new DataOutputStream(bytes);
		// a standalone run of prepared statement (time 5, number 1) with no parameters
		log.writeLong(0); log.writeLong(0); log.writeInt(SQLFailoverDB.MARKER_TRANSACTION_START); log.writeLong(5); log.writeInt(1); log.writeInt(0);
		// The run is ended at once, so its only statement is the prepared one with zero
		// parameters.
		log.writeLong(0); log.writeLong(0); log.writeInt(SQLFailoverDB.MARKER_TRANSACTION_END);
		ByteArrayOutputStream registry = new ByteArrayOutputStream();
		DataOutputStream stmt = new DataOutputStream(registry);
		// The registry entry uses the same keys as the log record, time 5 and number 1, with its
		// SQL text.
		stmt.writeLong(5); stmt.writeInt(1); stmt.writeUTF("SELECT 1");
		GlobalSystem.initialize(XMLData.valueOf("<Bootstrap><recovery><GlobalSystem processName=\"r\"/>"
				+ database("lost", "public", folder.getRoot().getPath()) + "</recovery></Bootstrap>"), "recovery");
		try {
			SQLFailoverDBRecoveryComponent recovery = new SQLFailoverDBRecoveryComponent("lost", null, null);
			recovery.setStatementRegistryInputStream(new StatementLogParametersTest.LogInput(registry.toByteArray()));
			recovery.setLogInputStream(new StatementLogParametersTest.LogInput(bytes.toByteArray()));
			// The component's connection is closed through reflection before recovery, so
			// preparing the registry statement fails.
			Field connection = SQLFailoverDBRecoveryComponent.class.getDeclaredField("connection_");
			connection.setAccessible(true);
			((Connection) connection.get(recovery)).close();
			try {
				recovery.performRecovery();
				fail("recovery went on without the prepared statement");
			} catch (SQLException expected) {
			}
			Exception again = null;
			try {
				// Asking again for the same keys must raise SQLException again, not hand back a
				// stored result of the failed attempt.
				recovery.getPrepStmtFromRegistry(5, 1);
			} catch (Exception e) {
				again = e;
			}
			assertTrue("a failed preparation was cached", again instanceof SQLException);
		} finally {
			GlobalSystem.uninitialize();
		}
	}
}
