/*
 * Writes each table of the connected database to its own binary file and reads such files back.
 * Export works from JDBC metadata. It lists the tables, then for each one writes its column
 * descriptions, primary key and indexes, then every row; each cell takes the form that kindOf
 * picks from the column's SQL type. Import reads the files in name order and fires the
 * ISQLTableImporter callbacks in a fixed sequence: onImportStarted, the format callbacks,
 * onFormatDataFinished, the row and cell callbacks, onTableDataFinished, and finally
 * onImportFinished, which runs in every case. The reader mirrors the writer field for field, so a
 * change to one side needs the same change on the other.
 */
package com.zalrizo.util.data;

import com.zalrizo.util.GlobalSystem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Backup of a database through JDBC. Each table goes to a file "table.tbl" of the backup folder
 * holding (DataOutputStream): the text "ZDBTABLE", the format version, the table name, its
 * columns (name, type name, SQL type, size, precision, scale, nullable), its primary key, its
 * indexes, then the rows, each cell as a null flag and a value of the column's kind.
 * <p>
 * An import reads the files back and hands their content to an {@link ISQLTableImporter}; by
 * default one that creates each table again in the database and inserts its rows.
 */
public class SQLdbProcessor implements IDBProcessor {

	/**
	 * Names the files on export and filters the folder on import, so only files ending in .tbl are
	 * read.
	 */
	public static final String TABLE_FILE_EXTENSION = ".tbl";
	/**
	 * Together with FORMAT_VERSION this forms the header that importTable checks. A file whose
	 * first string or version differs is rejected before anything is handed to the importer.
	 */
	private static final String MAGIC = "ZDBTABLE";
	private static final int FORMAT_VERSION = 1;
	/**
	 * Rows added to the insert batch before it is executed. With 2500 rows, the batch runs after
	 * rows 1000 and 2000, and the last 500 run in onTableDataFinished.
	 */
	private static final int BATCH_SIZE = 1000;
	/**
	 * Characters per writeUTF chunk. One char takes at most 3 bytes in modified UTF-8, so a chunk
	 * is at most 49152 bytes, below the 65535 bytes writeUTF accepts.
	 */
	private static final int UTF_CHUNK = 16384;

	private final DBUtil dbUtil;
	private final String jdbcUrl;
	/**
	 * Null when the processor was built with connect false, and after close. Export and the
	 * default importer both need it.
	 */
	private Connection connection;
	/**
	 * When null, importTables uses a new SQLTableImporter that writes into the connection.
	 */
	private ISQLTableImporter importer;

	/**
	 * @param connect false when the processor works on backup files only (no database)
	 */
	public SQLdbProcessor(DBUtil dbUtil, String jdbcUrl, boolean connect) throws SQLException, IOException {
		this.dbUtil = dbUtil;
		this.jdbcUrl = jdbcUrl;
		if (connect) {
			if (jdbcUrl == null)
				throw new SQLException("No database URL is given");
			// User and password come from the DBUtil passed in.
			connection = DriverManager.getConnection(jdbcUrl, dbUtil.getUser(), dbUtil.getPassword());
		}
	}

	/**
	 * The importer the next import hands the tables to, instead of the database.
	 */
	public void setImporter(ISQLTableImporter importer) {
		this.importer = importer;
	}

	public void close() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				GlobalSystem.getLogFacility().warning().write(e);
			}
			// Cleared so that a second close does nothing. A failing close is only logged as a
			// warning.
			connection = null;
		}
	}

	// export ----------------------------------------------------------------------------------

	public void exportTables(File folder) throws Exception {
		DatabaseMetaData md = connection.getMetaData();
		String schema = connection.getSchema();
		// Table names are collected first, so the metadata result set is closed before the
		// per-table queries run on the same connection.
		List<String> tables = new ArrayList<String>();
		// Only objects of type TABLE in the connection's catalog and schema are listed; the
		// pattern "%" matches every name.
		try (ResultSet rs = md.getTables(connection.getCatalog(), schema, "%", new String[] {"TABLE"})) {
			while (rs.next())
				tables.add(rs.getString("TABLE_NAME"));
		}
		for (String table : tables) {
			File file = new File(folder, table + TABLE_FILE_EXTENSION);
			// One file per table, named after the table. FileOutputStream overwrites a file that
			// is already there.
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
				int rows = exportTable(md, schema, table, out);
				GlobalSystem.getLogFacility().info().write("Table " + table + ": " + rows + " rows exported to " + file);
			}
		}
	}

	private int exportTable(DatabaseMetaData md, String schema, String table, DataOutputStream out) throws SQLException, IOException {
		out.writeUTF(MAGIC);
		out.writeInt(FORMAT_VERSION);
		out.writeUTF(table);
		// The result set of this query supplies the column descriptions through its metadata and
		// then the rows themselves.
		try (Statement stmt = connection.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT * FROM " + SQL.adjustName(table))) {
			ResultSetMetaData rsmd = rs.getMetaData();
			int columns = rsmd.getColumnCount();
			// SQL types are kept so each cell is written in the kind that readCell will derive
			// again from the stored type.
			int[] types = new int[columns];
			out.writeInt(columns);
			for (int i = 0; i < columns; i++) {
				types[i] = rsmd.getColumnType(i + 1);
				out.writeUTF(rsmd.getColumnName(i + 1));
				out.writeUTF(rsmd.getColumnTypeName(i + 1));
				out.writeInt(types[i]);
				// The display size is written as a long, and importTable reads a long in this
				// position.
				out.writeLong(rsmd.getColumnDisplaySize(i + 1));
				out.writeInt(rsmd.getPrecision(i + 1));
				out.writeInt(rsmd.getScale(i + 1));
				// Only columnNoNulls writes false; columnNullableUnknown counts as nullable. A
				// false value makes the default importer add NOT NULL.
				out.writeBoolean(rsmd.isNullable(i + 1) != ResultSetMetaData.columnNoNulls);
			}
			// The key name is returned so that writeIndexes can leave out the index of the same
			// name.
			String pkName = writePrimaryKey(md, schema, table, out);
			writeIndexes(md, schema, table, pkName, out);
			int rows = 0;
			while (rs.next()) {
				// Each row starts with marker 1, and a 0 after the last row ends the table. The
				// import loop tests this marker with readByte, and an empty table is just the 0.
				out.writeByte(1);
				for (int i = 0; i < columns; i++)
					writeCell(rs, i + 1, types[i], out);
				rows++;
			}
			out.writeByte(0);
			return rows;
		}
	}

	private String writePrimaryKey(DatabaseMetaData md, String schema, String table, DataOutputStream out) throws SQLException, IOException {
		String pkName = null;
		// The TreeMap is keyed on KEY_SEQ, so key columns come out in their position within the
		// key, whatever order the driver returns.
		Map<Short, String> columns = new java.util.TreeMap<Short, String>();
		try (ResultSet rs = md.getPrimaryKeys(connection.getCatalog(), schema, table)) {
			while (rs.next()) {
				pkName = rs.getString("PK_NAME");
				columns.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
			}
		}
		out.writeBoolean(!columns.isEmpty());
		if (!columns.isEmpty()) {
			// A key without a PK_NAME from the driver is named table + "_pk", for example
			// orders_pk.
			out.writeUTF(pkName != null ? pkName : table + "_pk");
			writeStrings(out, columns.values().toArray(new String[columns.size()]));
		}
		return pkName;
	}

	private void writeIndexes(DatabaseMetaData md, String schema, String table, String pkName, DataOutputStream out) throws SQLException, IOException {
		Map<String, List<String>> columns = new LinkedHashMap<String, List<String>>();
		Map<String, Boolean> unique = new LinkedHashMap<String, Boolean>();
		// unique=false asks for every index, not only unique ones; approximate=false asks for
		// exact data.
		try (ResultSet rs = md.getIndexInfo(connection.getCatalog(), schema, table, false, false)) {
			while (rs.next()) {
				String name = rs.getString("INDEX_NAME");
				String column = rs.getString("COLUMN_NAME");
				// Rows without an index or column name are skipped. So is the index named like the
				// primary key, because the CONSTRAINT clause of CREATE TABLE builds it again. When
				// pkName is null, no index is skipped by name.
				if (name == null || column == null || name.equals(pkName))
					continue;
				// LinkedHashMap keeps the indexes, and the columns within each index, in the order
				// the result set delivers them.
				columns.computeIfAbsent(name, k -> new ArrayList<String>()).add(column);
				unique.put(name, !rs.getBoolean("NON_UNIQUE"));
			}
		}
		out.writeInt(columns.size());
		for (Map.Entry<String, List<String>> index : columns.entrySet()) {
			out.writeUTF(index.getKey());
			out.writeBoolean(unique.get(index.getKey()));
			writeStrings(out, index.getValue().toArray(new String[index.getValue().size()]));
		}
	}

	private static void writeCell(ResultSet rs, int column, int type, DataOutputStream out) throws SQLException, IOException {
		// Each case calls the getter before writeNull, because wasNull reports on the last getter
		// call. For a null cell, the getter's default (0, false or null) is never written.
		switch (kindOf(type)) {
		case LONG:
			long l = rs.getLong(column);
			if (writeNull(rs, out))
				return;
			out.writeLong(l);
			break;
		case DOUBLE:
			double d = rs.getDouble(column);
			if (writeNull(rs, out))
				return;
			out.writeDouble(d);
			break;
		case BOOLEAN:
			boolean b = rs.getBoolean(column);
			if (writeNull(rs, out))
				return;
			out.writeBoolean(b);
			break;
		case DATE:
			Date date = rs.getDate(column);
			if (writeNull(rs, out))
				return;
			out.writeLong(date.getTime());
			break;
		case TIME:
			Time time = rs.getTime(column);
			if (writeNull(rs, out))
				return;
			out.writeLong(time.getTime());
			break;
		case TIMESTAMP:
			Timestamp ts = rs.getTimestamp(column);
			if (writeNull(rs, out))
				return;
			out.writeLong(ts.getTime());
			out.writeInt(ts.getNanos());
			break;
		case BYTES:
			byte[] bytes = rs.getBytes(column);
			if (writeNull(rs, out))
				return;
			out.writeInt(bytes.length);
			out.write(bytes);
			break;
		// DECIMAL, NUMERIC, character types and every other type not matched by kindOf are written
		// as text. readCell turns DECIMAL and NUMERIC back into BigDecimal.
		default:
			String s = rs.getString(column);
			if (writeNull(rs, out))
				return;
			writeLongUTF(out, s);
			break;
		}
	}

	private static boolean writeNull(ResultSet rs, DataOutputStream out) throws SQLException, IOException {
		boolean isNull = rs.wasNull();
		// True means a value follows. readCell reads this same flag before anything else.
		out.writeBoolean(!isNull);
		return isNull;
	}

	// import ----------------------------------------------------------------------------------

	public void importTables(File folder) throws Exception {
		// listFiles returns null when the folder does not exist or cannot be listed.
		File[] files = folder.listFiles((dir, name) -> name.endsWith(TABLE_FILE_EXTENSION));
		if (files == null)
			throw new IOException("Cannot read the backup folder " + folder.getAbsolutePath());
		// Sorting by file name gives the same table order on every run.
		Arrays.sort(files);
		ISQLTableImporter tableImporter = importer != null ? importer : new SQLTableImporter();
		for (File file : files) {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
				importTable(in, file, tableImporter);
			}
		}
	}

	private void importTable(DataInputStream in, File file, ISQLTableImporter tableImporter) throws Exception {
		// The || short-circuits, so a file whose first string is not the marker is rejected
		// without reading a version.
		if (!MAGIC.equals(in.readUTF()) || in.readInt() != FORMAT_VERSION)
			throw new IOException(file + " is not a table backup file");
		String table = in.readUTF();
		try {
			// False, for example for a preserved table, skips the rest of this file. The finally
			// block still calls onImportFinished.
			if (!tableImporter.onImportStarted(table))
				return;
			tableImporter.onFormatDataStarted(table);
			int columns = in.readInt();
			int[] types = new int[columns];
			for (int i = 0; i < columns; i++) {
				String name = in.readUTF();
				String typeName = in.readUTF();
				types[i] = in.readInt();
				long size = in.readLong();
				int precision = in.readInt();
				int scale = in.readInt();
				boolean nullable = in.readBoolean();
				// Size, precision and scale are boxed because the callback takes objects.
				tableImporter.onColumnMetaData(i, name, typeName, Long.valueOf(size), Integer.valueOf(precision), Integer.valueOf(scale), nullable);
			}
			if (in.readBoolean()) {
				String pkName = in.readUTF();
				tableImporter.onPrimaryKeyMetaData(pkName, readStrings(in));
			}
			int indexes = in.readInt();
			for (int i = 0; i < indexes; i++) {
				String name = in.readUTF();
				boolean unique = in.readBoolean();
				tableImporter.onIndexMetaData(name, readStrings(in), unique);
			}
			tableImporter.onFormatDataFinished();
			tableImporter.onTableDataStarted();
			// Reads rows while the marker is nonzero. A file cut short throws EOFException, which
			// is rethrown as an IOException naming the file and table.
			while (in.readByte() != 0) {
				tableImporter.onRowDataStarted();
				for (int i = 0; i < columns; i++)
					tableImporter.onCellData(i, types[i], readCell(in, types[i]));
				tableImporter.onRowDataFinished();
			}
			tableImporter.onTableDataFinished();
		} catch (EOFException e) {
			throw new IOException(file + " ends before the end of table " + table, e);
		} finally {
			// Runs on success, on a skipped table and on failure, so the importer can release what
			// it opened.
			tableImporter.onImportFinished();
		}
	}

	private static Object readCell(DataInputStream in, int type) throws IOException {
		// A false flag returns null without reading a value, so the importer gets null for null
		// cells.
		if (!in.readBoolean())
			return null;
		switch (kindOf(type)) {
		case LONG:
			return Long.valueOf(in.readLong());
		case DOUBLE:
			return Double.valueOf(in.readDouble());
		case BOOLEAN:
			return Boolean.valueOf(in.readBoolean());
		case DATE:
			return new Date(in.readLong());
		case TIME:
			return new Time(in.readLong());
		case TIMESTAMP:
			Timestamp ts = new Timestamp(in.readLong());
			ts.setNanos(in.readInt());
			return ts;
		case BYTES:
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			return bytes;
		default:
			String s = readLongUTF(in);
			// The kind comes from the stored type, so reading matches writing. For example,
			// DECIMAL text "12.50" becomes BigDecimal 12.50, while a VARCHAR value stays a String.
			return type == Types.DECIMAL || type == Types.NUMERIC ? new BigDecimal(s) : s;
		}
	}

	/**
	 * Creates the table again in the database (dropping the one there) and inserts its rows.
	 * Preserved tables are left as they are.
	 */
	private class SQLTableImporter implements ISQLTableImporter {
		/**
		 * Holds the state of one table at a time. onImportStarted resets it, so one instance
		 * serves every file of an import.
		 */
		private String table;
		private final List<String> columnDefinitions = new ArrayList<String>();
		private final List<String> columnNames = new ArrayList<String>();
		private final List<String> indexStatements = new ArrayList<String>();
		private String primaryKey;
		private PreparedStatement insert;
		private int batched;

		public boolean onImportStarted(String tableName) throws Exception {
			// A preserved table is neither dropped nor filled.
			if (dbUtil.isTablePreserved(tableName))
				return false;
			table = tableName;
			columnDefinitions.clear();
			columnNames.clear();
			indexStatements.clear();
			primaryKey = null;
			batched = 0;
			// The table is looked up by name in the connection's catalog and schema and dropped
			// only when found, so importing into an empty database does not run a DROP.
			try (ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), connection.getSchema(), tableName, new String[] {"TABLE"});
					Statement stmt = connection.createStatement()) {
				if (rs.next())
					stmt.executeUpdate("DROP TABLE " + SQL.adjustName(tableName));
			}
			return true;
		}

		public void onFormatDataStarted(String tableName) {
		}

		public void onColumnMetaData(int columnIndex, String columnLabel, String columnType, Long columnLength, Integer precision,
				Integer scale, boolean nullable) {
			// Example: column price, type numeric, precision 10, scale 2, not nullable gives
			// "price numeric(10,2) NOT NULL", with the name as SQL.adjustName returns it.
			StringBuilder sb = new StringBuilder(SQL.adjustName(columnLabel)).append(' ').append(columnType);
			String type = columnType.toLowerCase();
			if (type.equals("numeric") || type.equals("decimal")) {
				if (precision.intValue() > 0)
					sb.append('(').append(precision).append(',').append(scale).append(')');
			} else if (type.endsWith("char") || type.equals("character varying") || type.equals("bpchar") || type.equals("character")) {
				// The size is left out when precision is 0 or Integer.MAX_VALUE. Types outside
				// these two groups get only their type name.
				if (precision.intValue() > 0 && precision.intValue() < Integer.MAX_VALUE)
					sb.append('(').append(precision).append(')');
			}
			if (!nullable)
				sb.append(" NOT NULL");
			columnDefinitions.add(sb.toString());
			columnNames.add(SQL.adjustName(columnLabel));
		}

		public void onPrimaryKeyMetaData(String primaryKeyName, String[] primaryKeyColumns) {
			// Key columns are listed in the order writePrimaryKey wrote them, that is, by KEY_SEQ.
			primaryKey = "CONSTRAINT " + SQL.adjustName(primaryKeyName) + " PRIMARY KEY (" + names(primaryKeyColumns) + ")";
		}

		public void onIndexMetaData(String indexName, String[] indexColumns, boolean indexUnique) {
			// Index statements are only collected here; onFormatDataFinished runs them after the
			// table has been created.
			indexStatements.add("CREATE " + (indexUnique ? "UNIQUE " : "") + "INDEX " + SQL.adjustName(indexName) + " ON "
					+ SQL.adjustName(table) + " (" + names(indexColumns) + ")");
		}

		private String names(String[] columns) {
			StringBuilder sb = new StringBuilder();
			for (String column : columns)
				sb.append(sb.length() > 0 ? ", " : "").append(SQL.adjustName(column));
			return sb.toString();
		}

		public void onFormatDataFinished() throws SQLException {
			// Example: "CREATE TABLE t (a int, b varchar(5), CONSTRAINT t_pk PRIMARY KEY (a))".
			StringBuilder create = new StringBuilder("CREATE TABLE ").append(SQL.adjustName(table)).append(" (");
			create.append(String.join(", ", columnDefinitions));
			if (primaryKey != null)
				create.append(", ").append(primaryKey);
			create.append(')');
			try (Statement stmt = connection.createStatement()) {
				stmt.executeUpdate(create.toString());
				for (String index : indexStatements)
					stmt.executeUpdate(index);
			}
		}

		public void onTableDataStarted() throws SQLException {
			StringBuilder sql = new StringBuilder("INSERT INTO ").append(SQL.adjustName(table)).append(" (")
					.append(String.join(", ", columnNames)).append(") VALUES (");
			// One placeholder per column, so three columns give "VALUES (?, ?, ?)".
			for (int i = 0; i < columnNames.size(); i++)
				sql.append(i > 0 ? ", ?" : "?");
			insert = connection.prepareStatement(sql.append(')').toString());
		}

		public void onRowDataStarted() {
		}

		/**
		 * columnIndex counts from 0 and JDBC parameters from 1. A null cell is bound with the SQL
		 * type stored in the file.
		 */
		public void onCellData(int columnIndex, int sqlType, Object value) throws SQLException {
			if (value == null)
				insert.setNull(columnIndex + 1, sqlType);
			else
				insert.setObject(columnIndex + 1, value);
		}

		public void onRowDataFinished() throws SQLException {
			insert.addBatch();
			// batched counts every row of the table, and its final value is logged in
			// onTableDataFinished.
			if (++batched % BATCH_SIZE == 0)
				insert.executeBatch();
		}

		public void onTableDataFinished() throws SQLException {
			insert.executeBatch();
			// Commits only when auto-commit is off; with auto-commit on, the driver commits as the
			// batches execute.
			if (!connection.getAutoCommit())
				connection.commit();
			GlobalSystem.getLogFacility().info().write("Table " + table + ": " + batched + " rows imported");
		}

		public void onImportFinished() throws SQLException {
			// insert is still null when the table was skipped or failed before onTableDataStarted.
			if (insert != null) {
				insert.close();
				insert = null;
			}
		}
	}

	// file format -----------------------------------------------------------------------------

	private static final int LONG = 1, DOUBLE = 2, BOOLEAN = 3, DATE = 4, TIME = 5, TIMESTAMP = 6, BYTES = 7, STRING = 8;

	/**
	 * The kind itself is never stored. The file keeps the SQL type and kindOf maps it again on
	 * import, so changing this mapping changes how files already written are read.
	 */
	private static int kindOf(int sqlType) {
		switch (sqlType) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			return LONG;
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return DOUBLE;
		case Types.BIT:
		case Types.BOOLEAN:
			return BOOLEAN;
		case Types.DATE:
			return DATE;
		case Types.TIME:
			return TIME;
		case Types.TIMESTAMP:
			return TIMESTAMP;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return BYTES;
		default:
			return STRING;
		}
	}

	/**
	 * The count goes first so that readStrings knows how many strings follow.
	 */
	private static void writeStrings(DataOutputStream out, String[] strings) throws IOException {
		out.writeInt(strings.length);
		for (String s : strings)
			out.writeUTF(s);
	}

	private static String[] readStrings(DataInputStream in) throws IOException {
		String[] strings = new String[in.readInt()];
		for (int i = 0; i < strings.length; i++)
			strings[i] = in.readUTF();
		return strings;
	}

	/** Text in chunks, as writeUTF takes at most 64K bytes. */
	private static void writeLongUTF(DataOutputStream out, String s) throws IOException {
		// Ceiling division: 40000 chars give 3 chunks of 16384, 16384 and 7232. An empty string
		// gives 0 chunks and reads back as "".
		int chunks = (s.length() + UTF_CHUNK - 1) / UTF_CHUNK;
		out.writeInt(chunks);
		for (int i = 0; i < chunks; i++)
			out.writeUTF(s.substring(i * UTF_CHUNK, Math.min(s.length(), (i + 1) * UTF_CHUNK)));
	}

	private static String readLongUTF(DataInputStream in) throws IOException {
		int chunks = in.readInt();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < chunks; i++)
			sb.append(in.readUTF());
		return sb.toString();
	}

	@Override
	public String toString() {
		return "SQL processor of " + (jdbcUrl != null ? jdbcUrl : "backup files");
	}
}
