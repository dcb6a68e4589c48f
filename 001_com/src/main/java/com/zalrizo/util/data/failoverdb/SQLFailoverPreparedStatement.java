/*
 * Wraps a driver PreparedStatement and records every parameter set on it as a SetParameter, so the
 * statement can be rebuilt and its work repeated on another connection. Each setter reduces its
 * value to one SetParameter kind, reading streams and large objects fully and copying mutable
 * values. It then calls setParameter, which records the value before binding it to the driver
 * statement. The execute methods hand executeWithFailover a call object that snapshots the
 * parameters. initDeputy prepares the SQL again on the current connection and rebinds the batch
 * entries and the current parameters. logStatement and restore write and read the parameters
 * through SetParameter.save and SetParameter.restore.
 */
package com.zalrizo.util.data.failoverdb;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Prepared statement of a failover connection. It keeps the parameters set on it, so that after a
 * failover or reconnect the statement is prepared again on the new connection with the same
 * parameters, a transaction can be replayed, and the statement with its parameters can be written
 * to the statement log that SQLFailoverDBRecoveryComponent replays on a backup database.
 */
public class SQLFailoverPreparedStatement extends SQLFailoverStatement implements PreparedStatement {

	/**
	 * Used to prepare the statement again, to label calls and commands, and to decide whether
	 * executions are logged.
	 */
	private final String sql_;
	/**
	 * Creation time in milliseconds since the epoch.
	 */
	private final long preparedStatementTime_;
	/**
	 * Taken from the connection's owner for this SQL when the statement is created.
	 */
	private final int preparedStatementGlobalNumber_;

	/** Parameters currently set, in the order they were set; one per index. */
	ArrayList<SetParameter> setParameters_ = new ArrayList<SetParameter>();

	/** Parameter sets added to the batch. */
	private final List<List<SetParameter>> batchParameters_ = new ArrayList<List<SetParameter>>();

	public SQLFailoverPreparedStatement(SQLFailoverConnection connection, PreparedStatement statement, String sql) {
		super(connection, statement);
		sql_ = sql;
		preparedStatementTime_ = System.currentTimeMillis();
		preparedStatementGlobalNumber_ = connection.owner_.getNextPreparedStatementGlobalNumber(sql);
	}

	public long getPreparedStatementTime() {
		return preparedStatementTime_;
	}

	public int getPreparedStatementGlobalNumber() {
		return preparedStatementGlobalNumber_;
	}

	private PreparedStatement driverStatement() {
		return (PreparedStatement) statement_;
	}

	/**
	 * Prepares the statement again on the current connection with the current parameters and
	 * batch.
	 */
	@Override
	void initDeputy() throws SQLException {
		// Nothing is rebuilt once the connection was closed explicitly.
		if (!con_.isClosedExplicitly()) {
			// The new driver statement starts without parameters or batch; both come back from the
			// records below.
			statement_ = con_.prepareDriverStatement(sql_);
			// Batch entries are bound and added again in their original order, then the current
			// parameters are bound last. The new statement then holds the same pending batch and
			// the same values ready for the next execute or addBatch.
			for (List<SetParameter> parameters : batchParameters_) {
				resetStatementParameters(driverStatement(), parameters);
				driverStatement().addBatch();
			}
			resetStatementParameters(driverStatement(), setParameters_);
		}
	}

	/**
	 * Sets the current parameters on the driver statement again.
	 */
	public void resetStatementParameters() throws SQLException {
		resetStatementParameters(driverStatement(), setParameters_);
	}

	public static void resetStatementParameters(PreparedStatement statement, List<SetParameter> parameters) throws SQLException {
		// Clears first so no value from an earlier binding survives. A null list leaves the
		// statement cleared.
		statement.clearParameters();
		if (parameters != null) {
			for (SetParameter parameter : parameters) {
				parameter.apply(statement);
			}
		}
	}

	private void setParameter(SetParameter parameter) throws SQLException {
		// Drops an earlier record for the same index. Setting 1=a, 2=b and then 1=c gives [2=b,
		// 1=c]: one entry per index, newest last, and rebinding follows that order.
		for (int i = 0; i < setParameters_.size(); i++) {
			if (setParameters_.get(i).index_ == parameter.index_) {
				setParameters_.remove(i);
				break;
			}
		}
		// The value is recorded before binding, so it is kept even when binding fails.
		setParameters_.add(parameter);
		try {
			invalidate();
			parameter.apply(driverStatement());
		} catch (SQLException e) {
			// the statement is prepared again with all parameters on the next execution
			if (con_.isClosedExplicitly())
				throw e;
			// The binding error is swallowed unless the connection was closed explicitly.
			markAsInvalid();
		}
	}

	/**
	 * Writes the parameters to the statement log.
	 */
	public void logStatement(DataOutputStream out) throws IOException {
		// The count goes first; restore reads the count and then that many parameters.
		out.writeInt(setParameters_.size());
		for (SetParameter parameter : setParameters_) {
			parameter.save(out);
		}
	}

	/**
	 * Reads the parameters written by {@link #logStatement(DataOutputStream)} and makes them the
	 * current ones.
	 */
	public void restore(ISQLDBRecoveryInputStream in) throws IOException {
		int count = in.readInt();
		ArrayList<SetParameter> parameters = new ArrayList<SetParameter>(count);
		for (int i = 0; i < count; i++) {
			parameters.add(SetParameter.restore(in));
		}
		// Replaces the whole list but does not bind anything to the driver statement;
		// resetStatementParameters does that.
		setParameters_ = parameters;
	}

	@Override
	protected void logStatement(String query) {
		// Decides on the prepared SQL; the query argument is not used.
		if (SQLFailoverDB.hasToBeLogged(sql_)) {
			con_.logStatement(this);
		}
	}

	@Override
	protected String getAdditionalInfo() {
		return " Parameters: " + setParameters_;
	}

	@Override
	public String toString() {
		return "Failover prepared statement [" + sql_ + "] for " + con_;
	}

	private abstract class PreparedCall<T> extends AbstractSQLCall<T, PreparedStatement> {
		/**
		 * Copied when the call object is built, that is, when an execute method is entered.
		 * Setters called later do not change what this call shows or replays.
		 */
		private final List<SetParameter> parameters = new ArrayList<SetParameter>(setParameters_);

		PreparedCall() {
			super(sql_);
		}

		@Override
		public String getDetails() {
			return parameters.toString();
		}

		@Override
		ISQLCommand createTransactionCommand() {
			// The command carries the same SQL and parameter snapshot, and its executeImpl runs
			// this call's execute on whatever statement the command is given.
			return new SQLAbstractPreparedCommand(sql_, parameters) {
				@Override
				protected void executeImpl(java.sql.Statement statement) throws SQLException {
					PreparedCall.this.execute((PreparedStatement) statement);
				}
			};
		}
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		return executeWithFailover(new PreparedCall<ResultSet>() {
			public String getName() {
				return "executeQuery";
			}

			ResultSet execute(PreparedStatement statement) throws SQLException {
				return statement.executeQuery();
			}
		});
	}

	@Override
	public int executeUpdate() throws SQLException {
		return executeWithFailover(new PreparedCall<Integer>() {
			public String getName() {
				return "executeUpdate";
			}

			Integer execute(PreparedStatement statement) throws SQLException {
				return statement.executeUpdate();
			}
		});
	}

	@Override
	public boolean execute() throws SQLException {
		return executeWithFailover(new PreparedCall<Boolean>() {
			public String getName() {
				return "execute";
			}

			Boolean execute(PreparedStatement statement) throws SQLException {
				return statement.execute();
			}
		});
	}

	@Override
	public void addBatch() throws SQLException {
		// Records a copy of the current parameters. They stay set for the next row, as the driver
		// statement keeps them too.
		batchParameters_.add(new ArrayList<SetParameter>(setParameters_));
		invalidate();
		driverStatement().addBatch();
	}

	@Override
	public void clearBatch() throws SQLException {
		batchParameters_.clear();
		super.clearBatch();
	}

	@Override
	protected int getBatchSize() {
		// Counts the recorded batch entries.
		return batchParameters_.size();
	}

	@Override
	public int[] executeBatch() throws SQLException {
		// The snapshot is taken before execution. The finally block clears the records whether the
		// batch succeeds or throws.
		final List<List<SetParameter>> batches = new ArrayList<List<SetParameter>>(batchParameters_);
		try {
			return executeWithFailover(new AbstractSQLCall<int[], PreparedStatement>(sql_) {
				public String getName() {
					return "executeBatch";
				}

				int[] execute(PreparedStatement statement) throws SQLException {
					return statement.executeBatch();
				}

				ISQLCommand createTransactionCommand() {
					// The transaction command gets every batch entry, so a replay adds and runs
					// the whole batch again.
					return new SQLBatchPreparedCommand(sql_, batches);
				}
			});
		} finally {
			batchParameters_.clear();
		}
	}

	@Override
	public void clearParameters() throws SQLException {
		// Records are cleared along with the driver's parameters, so a later rebuild binds
		// nothing.
		setParameters_.clear();
		invalidate();
		driverStatement().clearParameters();
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		invalidate();
		return driverStatement().getMetaData();
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		invalidate();
		return driverStatement().getParameterMetaData();
	}

	// setters: each is kept as a SetParameter --------------------------------------------------

	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		setParameter(new SetParameter(parameterIndex, SetParameter.NULL, Integer.valueOf(sqlType)));
	}

	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		// Only sqlType is recorded, so a rebuild calls the two-argument setNull.
		setParameter(new SetParameter(parameterIndex, SetParameter.NULL, Integer.valueOf(sqlType)));
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		setParameter(new SetParameter(parameterIndex, SetParameter.BOOLEAN, Boolean.valueOf(x)));
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		setParameter(new SetParameter(parameterIndex, SetParameter.BYTE, Byte.valueOf(x)));
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		setParameter(new SetParameter(parameterIndex, SetParameter.SHORT, Short.valueOf(x)));
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		setParameter(new SetParameter(parameterIndex, SetParameter.INT, Integer.valueOf(x)));
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		setParameter(new SetParameter(parameterIndex, SetParameter.LONG, Long.valueOf(x)));
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		setParameter(new SetParameter(parameterIndex, SetParameter.FLOAT, Float.valueOf(x)));
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		setParameter(new SetParameter(parameterIndex, SetParameter.DOUBLE, Double.valueOf(x)));
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		// A null value is recorded as kind NULL with a matching SQL type, here DECIMAL, so apply
		// never passes null to a typed setter; the other nullable setters do the same.
		setParameter(x == null ? new SetParameter(parameterIndex, SetParameter.NULL, Integer.valueOf(java.sql.Types.DECIMAL))
				: new SetParameter(parameterIndex, SetParameter.BIG_DECIMAL, x));
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		setParameter(x == null ? new SetParameter(parameterIndex, SetParameter.NULL, Integer.valueOf(java.sql.Types.VARCHAR))
				: new SetParameter(parameterIndex, SetParameter.STRING, x));
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		setString(parameterIndex, value);
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		// The clone means a later change to the caller's array does not alter the recorded value.
		setParameter(x == null ? new SetParameter(parameterIndex, SetParameter.NULL, Integer.valueOf(java.sql.Types.VARBINARY))
				: new SetParameter(parameterIndex, SetParameter.BYTES, x.clone()));
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		// The date is kept as milliseconds in a Long, and apply builds a new Date from it each
		// time.
		setParameter(x == null ? new SetParameter(parameterIndex, SetParameter.NULL, Integer.valueOf(java.sql.Types.DATE))
				: new SetParameter(parameterIndex, SetParameter.DATE, Long.valueOf(x.getTime())));
	}

	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		// A null calendar behaves like setDate without one. Otherwise the shifted value is
		// recorded as a plain date.
		setDate(parameterIndex, x == null || cal == null ? x : new Date(toDefaultZone(x.getTime(), cal)));
	}

	/** The time whose fields in the default zone are the fields of the given time in the zone of cal. */
	private static long toDefaultZone(long time, Calendar cal) {
		// Works on a clone so that setTimeInMillis leaves the caller's calendar unchanged.
		Calendar source = (Calendar) cal.clone();
		source.setTimeInMillis(time);
		Calendar target = Calendar.getInstance();
		// Cleared so that fields not set below start from zero rather than from the current time;
		// ERA is set so dates before the common era keep their era. Example: with the default zone
		// at UTC and cal at UTC+2, 10:00 UTC reads 12:00 in cal, and the result is 12:00 UTC.
		target.clear();
		target.set(Calendar.ERA, source.get(Calendar.ERA));
		target.set(source.get(Calendar.YEAR), source.get(Calendar.MONTH), source.get(Calendar.DAY_OF_MONTH),
				source.get(Calendar.HOUR_OF_DAY), source.get(Calendar.MINUTE), source.get(Calendar.SECOND));
		target.set(Calendar.MILLISECOND, source.get(Calendar.MILLISECOND));
		return target.getTimeInMillis();
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		setParameter(x == null ? new SetParameter(parameterIndex, SetParameter.NULL, Integer.valueOf(java.sql.Types.TIME))
				: new SetParameter(parameterIndex, SetParameter.TIME, Long.valueOf(x.getTime())));
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		setTime(parameterIndex, x == null || cal == null ? x : new Time(toDefaultZone(x.getTime(), cal)));
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		if (x == null) {
			setParameter(new SetParameter(parameterIndex, SetParameter.NULL, Integer.valueOf(java.sql.Types.TIMESTAMP)));
		} else {
			// Timestamp is mutable, so a copy is recorded. The nanos are copied because the
			// constructor keeps only whole milliseconds.
			Timestamp copy = new Timestamp(x.getTime());
			copy.setNanos(x.getNanos());
			setParameter(new SetParameter(parameterIndex, SetParameter.TIMESTAMP, copy));
		}
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		if (x == null || cal == null) {
			setTimestamp(parameterIndex, x);
		} else {
			Timestamp shifted = new Timestamp(toDefaultZone(x.getTime(), cal));
			// toDefaultZone works in whole milliseconds, so the original nanos are put back;
			// 123456789 ns would otherwise become 123000000.
			shifted.setNanos(x.getNanos());
			setTimestamp(parameterIndex, shifted);
		}
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		// Null is recorded with Types.NULL. Known classes go through their typed setter and get
		// their own kind; anything else is recorded as OBJECT.
		if (x == null)
			setParameter(new SetParameter(parameterIndex, SetParameter.NULL, Integer.valueOf(java.sql.Types.NULL)));
		else if (x instanceof String)
			setString(parameterIndex, (String) x);
		else if (x instanceof Integer)
			setInt(parameterIndex, ((Integer) x).intValue());
		else if (x instanceof Long)
			setLong(parameterIndex, ((Long) x).longValue());
		else if (x instanceof Double)
			setDouble(parameterIndex, ((Double) x).doubleValue());
		else if (x instanceof Float)
			setFloat(parameterIndex, ((Float) x).floatValue());
		else if (x instanceof Short)
			setShort(parameterIndex, ((Short) x).shortValue());
		else if (x instanceof Byte)
			setByte(parameterIndex, ((Byte) x).byteValue());
		else if (x instanceof Boolean)
			setBoolean(parameterIndex, ((Boolean) x).booleanValue());
		else if (x instanceof BigDecimal)
			setBigDecimal(parameterIndex, (BigDecimal) x);
		else if (x instanceof Timestamp)
			setTimestamp(parameterIndex, (Timestamp) x);
		else if (x instanceof Date)
			setDate(parameterIndex, (Date) x);
		else if (x instanceof Time)
			setTime(parameterIndex, (Time) x);
		else if (x instanceof byte[])
			setBytes(parameterIndex, (byte[]) x);
		else
			setParameter(new SetParameter(parameterIndex, SetParameter.OBJECT, x));
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		// The target type is used only for null; a non-null value is dispatched by its Java class.
		if (x == null)
			setNull(parameterIndex, targetSqlType);
		else
			setObject(parameterIndex, x);
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		// scaleOrLength is not used.
		setObject(parameterIndex, x, targetSqlType);
	}

	// streams are read completely, so the value can be set again after a failover

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		// The stream is read fully and decoded as US-ASCII, so the value is recorded as a plain
		// string.
		setString(parameterIndex, x == null ? null : new String(readBytes(x, length), java.nio.charset.StandardCharsets.US_ASCII));
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		// The long length is narrowed to int.
		setAsciiStream(parameterIndex, x, (int) length);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		// A length of -1 makes readBytes read to the end of the stream.
		setAsciiStream(parameterIndex, x, -1);
	}

	@Override
	@Deprecated
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		setString(parameterIndex, x == null ? null : new String(readBytes(x, length), java.nio.charset.StandardCharsets.UTF_8));
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		setBytes(parameterIndex, x == null ? null : readBytes(x, length));
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		setBinaryStream(parameterIndex, x, (int) length);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		setBinaryStream(parameterIndex, x, -1);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		setString(parameterIndex, reader == null ? null : readChars(reader, length));
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		setCharacterStream(parameterIndex, reader, (int) length);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		setCharacterStream(parameterIndex, reader, -1);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		setCharacterStream(parameterIndex, value, (int) length);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		setCharacterStream(parameterIndex, value, -1);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		setCharacterStream(parameterIndex, reader, (int) length);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		setCharacterStream(parameterIndex, reader, -1);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		setCharacterStream(parameterIndex, reader, (int) length);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		setCharacterStream(parameterIndex, reader, -1);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		setBinaryStream(parameterIndex, inputStream, (int) length);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		setBinaryStream(parameterIndex, inputStream, -1);
	}

	// values bound to the driver: kept as objects, written to the statement log as text

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		// OBJECT values are bound with setObject. save logs them as their toString text, so a
		// restored one is a String.
		setParameter(new SetParameter(parameterIndex, SetParameter.OBJECT, x));
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		// Blob positions start at 1, so this reads the whole content. The bytes are recorded and
		// no longer depend on the Blob.
		setBytes(parameterIndex, x == null ? null : x.getBytes(1, (int) x.length()));
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		setString(parameterIndex, x == null ? null : x.getSubString(1, (int) x.length()));
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		setClob(parameterIndex, value);
	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
		setParameter(new SetParameter(parameterIndex, SetParameter.OBJECT, x));
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		setParameter(new SetParameter(parameterIndex, SetParameter.OBJECT, x));
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		setParameter(new SetParameter(parameterIndex, SetParameter.OBJECT, x));
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		// The XML is read once into text and recorded as a string.
		setString(parameterIndex, xmlObject == null ? null : xmlObject.getString());
	}

	private static byte[] readBytes(InputStream in, int length) throws SQLException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int total = 0;
			int n;
			// Stops when length bytes are read, or when read returns 0 or -1; a negative length
			// reads to the end. With length 10000, it reads 8192 and then 1808. A stream shorter
			// than length gives fewer bytes without an error.
			while ((length < 0 || total < length)
					&& (n = in.read(buffer, 0, length < 0 ? buffer.length : Math.min(buffer.length, length - total))) > 0) {
				out.write(buffer, 0, n);
				total += n;
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new SQLException("Cannot read the parameter stream", e);
		}
	}

	private static String readChars(Reader in, int length) throws SQLException {
		try {
			StringWriter out = new StringWriter();
			char[] buffer = new char[8192];
			int total = 0;
			int n;
			// Same loop as readBytes, counting chars instead of bytes.
			while ((length < 0 || total < length)
					&& (n = in.read(buffer, 0, length < 0 ? buffer.length : Math.min(buffer.length, length - total))) > 0) {
				out.write(buffer, 0, n);
				total += n;
			}
			return out.toString();
		} catch (IOException e) {
			throw new SQLException("Cannot read the parameter stream", e);
		}
	}

	/**
	 * A parameter set on the statement: its index, kind and value.
	 */
	public static class SetParameter {
		/**
		 * These codes are written to the statement log as one byte each, so changing them breaks
		 * reading logs already written.
		 */
		static final byte NULL = 0;
		static final byte BOOLEAN = 1;
		static final byte BYTE = 2;
		static final byte SHORT = 3;
		static final byte INT = 4;
		static final byte LONG = 5;
		static final byte FLOAT = 6;
		static final byte DOUBLE = 7;
		static final byte BIG_DECIMAL = 8;
		static final byte STRING = 9;
		static final byte BYTES = 10;
		static final byte DATE = 11;
		static final byte TIME = 12;
		static final byte TIMESTAMP = 13;
		/**
		 * Never appears in the log, because save writes STRING in its place.
		 */
		static final byte OBJECT = 14;

		final int index_;
		final byte type_;
		/**
		 * For kind NULL this holds the SQL type as an Integer, not a value.
		 */
		final Object value_;

		SetParameter(int index, byte type, Object value) {
			index_ = index;
			type_ = type;
			value_ = value;
		}

		public Object getValue() {
			// Kind NULL returns null rather than the stored SQL type.
			return type_ == NULL ? null : value_;
		}

		void apply(PreparedStatement statement) throws SQLException {
			switch (type_) {
			case NULL: statement.setNull(index_, ((Integer) value_).intValue()); break;
			case BOOLEAN: statement.setBoolean(index_, ((Boolean) value_).booleanValue()); break;
			case BYTE: statement.setByte(index_, ((Byte) value_).byteValue()); break;
			case SHORT: statement.setShort(index_, ((Short) value_).shortValue()); break;
			case INT: statement.setInt(index_, ((Integer) value_).intValue()); break;
			case LONG: statement.setLong(index_, ((Long) value_).longValue()); break;
			case FLOAT: statement.setFloat(index_, ((Float) value_).floatValue()); break;
			case DOUBLE: statement.setDouble(index_, ((Double) value_).doubleValue()); break;
			case BIG_DECIMAL: statement.setBigDecimal(index_, (BigDecimal) value_); break;
			case STRING: statement.setString(index_, (String) value_); break;
			case BYTES: statement.setBytes(index_, (byte[]) value_); break;
			// DATE and TIME are rebuilt from their milliseconds on each apply.
			case DATE: statement.setDate(index_, new Date(((Long) value_).longValue())); break;
			case TIME: statement.setTime(index_, new Time(((Long) value_).longValue())); break;
			case TIMESTAMP: statement.setTimestamp(index_, (Timestamp) value_); break;
			default: statement.setObject(index_, value_); break;
			}
		}

		void save(DataOutputStream out) throws IOException {
			out.writeInt(index_);
			// A local copy of the type, so the record keeps OBJECT while the log says STRING.
			byte type = type_;
			// objects without a form of their own are logged as their text
			if (type == OBJECT) {
				type = STRING;
			}
			out.writeByte(type);
			switch (type) {
			case NULL: out.writeInt(((Integer) value_).intValue()); break;
			case BOOLEAN: out.writeBoolean(((Boolean) value_).booleanValue()); break;
			case BYTE: out.writeByte(((Byte) value_).byteValue()); break;
			case SHORT: out.writeShort(((Short) value_).shortValue()); break;
			case INT: out.writeInt(((Integer) value_).intValue()); break;
			case LONG:
			case DATE:
			case TIME: out.writeLong(((Long) value_).longValue()); break;
			case FLOAT: out.writeFloat(((Float) value_).floatValue()); break;
			case DOUBLE: out.writeDouble(((Double) value_).doubleValue()); break;
			case TIMESTAMP:
				out.writeLong(((Timestamp) value_).getTime());
				out.writeInt(((Timestamp) value_).getNanos());
				break;
			case BYTES:
				byte[] bytes = (byte[]) value_;
				out.writeInt(bytes.length);
				out.write(bytes);
				break;
			// BIG_DECIMAL is written as its toString text and restore parses it with new
			// BigDecimal.
			default: // STRING, BIG_DECIMAL
				writeLongUTF(out, value_.toString());
				break;
			}
		}

		static SetParameter restore(ISQLDBRecoveryInputStream in) throws IOException {
			int index = in.readInt();
			byte type = in.readByte();
			Object value;
			switch (type) {
			case NULL: value = Integer.valueOf(in.readInt()); break;
			case BOOLEAN: value = Boolean.valueOf(in.readBoolean()); break;
			case BYTE: value = Byte.valueOf(in.readByte()); break;
			case SHORT: value = Short.valueOf(in.readShort()); break;
			case INT: value = Integer.valueOf(in.readInt()); break;
			case LONG:
			case DATE:
			case TIME: value = Long.valueOf(in.readLong()); break;
			case FLOAT: value = Float.valueOf(in.readFloat()); break;
			case DOUBLE: value = Double.valueOf(in.readDouble()); break;
			case TIMESTAMP:
				Timestamp ts = new Timestamp(in.readLong());
				ts.setNanos(in.readInt());
				value = ts;
				break;
			case BYTES:
				// The length comes first, then each byte is read one at a time from the recovery
				// stream.
				byte[] bytes = new byte[in.readInt()];
				for (int i = 0; i < bytes.length; i++)
					bytes[i] = in.readByte();
				value = bytes;
				break;
			case BIG_DECIMAL: value = new BigDecimal(readLongUTF(in)); break;
			case STRING: value = readLongUTF(in); break;
			// Any code not handled above, including OBJECT, fails the read.
			default: throw new IOException("Unknown parameter type " + type + " in the statement log");
			}
			// A parameter saved as OBJECT comes back with kind STRING and its text as the value.
			return new SetParameter(index, type, value);
		}

		/** Text in chunks, as writeUTF takes at most 64K bytes. */
		private static void writeLongUTF(DataOutputStream out, String s) throws IOException {
			final int chunk = 16384;
			// Same chunking as in SQLdbProcessor: 16384 chars take at most 49152 bytes, within
			// what writeUTF accepts.
			int chunks = (s.length() + chunk - 1) / chunk;
			out.writeInt(chunks);
			for (int i = 0; i < chunks; i++)
				out.writeUTF(s.substring(i * chunk, Math.min(s.length(), (i + 1) * chunk)));
		}

		private static String readLongUTF(ISQLDBRecoveryInputStream in) throws IOException {
			int chunks = in.readInt();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < chunks; i++)
				sb.append(in.readUTF());
			return sb.toString();
		}

		@Override
		public String toString() {
			Object value = getValue();
			// Byte arrays are shown by length, for example "3=12 bytes"; a NULL parameter shows as
			// "2=null".
			if (value instanceof byte[])
				value = ((byte[]) value).length + " bytes";
			return index_ + "=" + value;
		}
	}
}
