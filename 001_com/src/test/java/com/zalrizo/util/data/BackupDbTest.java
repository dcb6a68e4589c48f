/*
 * Runs against a PostgreSQL database named by system properties, and is skipped when no connection
 * can be made. It creates a table through SqlTool and exports the database with DBUtil into a
 * backup folder. It then converts that table's backup file to delimited text with
 * ConvertBackupDbUtil. Finally it drops the table and imports the backup while every other
 * backed-up table is preserved. The table is dropped in finally whatever happens.
 */
package com.zalrizo.util.data;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SqlTool, DBUtil and ConvertBackupDbUtil on a PostgreSQL database: pg.url, pg.user and
 * pg.password (system properties) name it, by default the database zalrizo on 127.0.0.1.
 */
public class BackupDbTest {

	private static final String URL = System.getProperty("pg.url", "jdbc:postgresql://127.0.0.1:5432/zalrizo");
	private static final String USER = System.getProperty("pg.user", "zalrizo");
	private static final String PASSWORD = System.getProperty("pg.password", "zalrizo");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs SqlTool's main with the query and returns what it printed, minus carriage returns.
	 * Query results come as a tab-separated header line of column names followed by rows.
	 */
	private static String sqlTool(String query) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			SqlTool.main(new String[] {"-driver", "org.postgresql.Driver", "-url", URL, "-user", USER, "-password", PASSWORD, "-query", query});
		} finally {
			System.setOut(out);
		}
		return buffer.toString().replace("\r", "");
	}

	@Test
	public void backupIsConvertedToText() throws Exception {
		try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD)) {
			// no database here: nothing to check
		} catch (SQLException e) {
			// assumeNoException marks the test as skipped rather than failed when the database
			// cannot be reached.
			Assume.assumeNoException(e);
		}
		// The nanoTime suffix makes a clash with a table left by another run unlikely.
		String table = "bkp_test_" + System.nanoTime() % 1000000;
		sqlTool("CREATE TABLE " + table + " (id integer PRIMARY KEY, sym varchar(12) NOT NULL, qty numeric(12,2), note text)");
		try {
			sqlTool("INSERT INTO " + table + " VALUES (1, 'IBM', 100.5, 'first'), (2, 'MSFT', 20, NULL)");
			assertEquals("id\tsym\n1\tIBM\n2\tMSFT\n", sqlTool("SELECT id, sym FROM " + table + " ORDER BY id"));

			File backup = folder.newFolder("backup");
			File text = folder.newFolder("text");
			DBUtil.main(new String[] {"-command", "export", "-tempPath", backup.getPath(), "-url", URL, "-user", USER, "-password", PASSWORD});
			// Converts only the test table from the backup folder into the text folder, with | as
			// the delimiter.
			ConvertBackupDbUtil.startConverting(backup.getPath(), false, text.getPath(), "|", false, table, "");

			List<String> lines = Files.readAllLines(new File(text, table + ".txt").toPath(), StandardCharsets.UTF_8);
			// Each line is framed by the delimiter at both ends. numeric(12,2) values keep two
			// decimals, so 100.5 becomes 100.50, and SQL NULL is written as the word null.
			assertEquals("|id|sym|qty|note|", lines.get(0));
			assertEquals("|1|IBM|100.50|first|", lines.get(1));
			assertEquals("|2|MSFT|20.00|null|", lines.get(2));
			// Only one table was requested, so exactly one text file is produced.
			assertEquals(1, text.list().length);

			// restoring the backup creates the table again with its rows
			sqlTool("DROP TABLE " + table);
			// The other backed-up tables are passed as preserved, so the import recreates only the
			// dropped test table and its rows.
			DBUtil.main(new String[] {"-command", "import", "-tempPath", backup.getPath(), "-url", URL, "-user", USER, "-password", PASSWORD,
					"-preservedTables", otherTables(backup, table)});
			assertEquals("id\tsym\tqty\n1\tIBM\t100.50\n2\tMSFT\t20.00\n", sqlTool("SELECT id, sym, qty FROM " + table + " ORDER BY id"));
		} finally {
			sqlTool("DROP TABLE IF EXISTS " + table);
		}
	}

	/** Tables of the backup other than the one of the test, which the import must leave alone. */
	private static String otherTables(File backup, String table) {
		// Strips the table file extension from each backup file name and joins every name other
		// than the test table with commas. With none left, it returns a dash.
		StringBuilder sb = new StringBuilder();
		for (String name : backup.list()) {
			String t = name.substring(0, name.length() - SQLdbProcessor.TABLE_FILE_EXTENSION.length());
			if (!t.equals(table))
				sb.append(sb.length() > 0 ? "," : "").append(t);
		}
		return sb.length() > 0 ? sb.toString() : "-";
	}
}
