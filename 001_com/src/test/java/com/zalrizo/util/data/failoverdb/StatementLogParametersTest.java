/*
 * Writes prepared-statement parameters of six kinds with SetParameter.save after a count, reads
 * them back with SetParameter.restore, and compares values and indexes. Separately, it checks that
 * SQLLiveDBRecoveryInputStream returns a string written by writeUTF. The reading side must follow
 * exactly the order the writing side used: the count first, then each parameter in turn.
 */
package com.zalrizo.util.data.failoverdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The parameters of a prepared statement are written to the statement log and read back by the
 * recovery unchanged.
 */
public class StatementLogParametersTest {

	/**
	 * Gives restore a DataInputStream over in-memory bytes that also satisfies the recovery stream
	 * interface. closeStream has nothing to release.
	 */
	static class LogInput extends DataInputStream implements ISQLDBRecoveryInputStream {
		LogInput(byte[] bytes) {
			super(new ByteArrayInputStream(bytes));
		}

		public void closeStream() {
		}
	}

	@Test
	public void parametersSurviveTheLog() throws Exception {
		// Nine digits of nanoseconds check that the timestamp keeps precision below the
		// millisecond through the log.
		Timestamp ts = Timestamp.valueOf("2026-12-12 11:00:00.123456789");
		StringBuilder longText = new StringBuilder();
		// A 30000-character string of the letters a to z repeated checks that long text comes back
		// whole.
		for (int i = 0; i < 30000; i++)
			longText.append((char) ('a' + i % 26));
		List<SQLFailoverPreparedStatement.SetParameter> parameters = new ArrayList<SQLFailoverPreparedStatement.SetParameter>();
		parameters.add(new SQLFailoverPreparedStatement.SetParameter(1, SQLFailoverPreparedStatement.SetParameter.INT, 11));
		parameters.add(new SQLFailoverPreparedStatement.SetParameter(2, SQLFailoverPreparedStatement.SetParameter.STRING, longText.toString()));
		parameters.add(new SQLFailoverPreparedStatement.SetParameter(3, SQLFailoverPreparedStatement.SetParameter.BIG_DECIMAL, new BigDecimal("7.25")));
		parameters.add(new SQLFailoverPreparedStatement.SetParameter(4, SQLFailoverPreparedStatement.SetParameter.TIMESTAMP, ts));
		// For the NULL kind the value given is the SQL type, and restore yields a null value.
		parameters.add(new SQLFailoverPreparedStatement.SetParameter(5, SQLFailoverPreparedStatement.SetParameter.NULL, Types.VARCHAR));
		parameters.add(new SQLFailoverPreparedStatement.SetParameter(6, SQLFailoverPreparedStatement.SetParameter.BYTES, new byte[] {1, 2, 3}));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The count is written before the parameters because the reading side reads it first to
		// know how many restores to make.
		out.writeInt(parameters.size());
		for (SQLFailoverPreparedStatement.SetParameter p : parameters)
			p.save(out);
		out.flush();

		LogInput in = new LogInput(bytes.toByteArray());
		int count = in.readInt();
		assertEquals(parameters.size(), count);
		List<SQLFailoverPreparedStatement.SetParameter> read = new ArrayList<SQLFailoverPreparedStatement.SetParameter>();
		for (int i = 0; i < count; i++)
			read.add(SQLFailoverPreparedStatement.SetParameter.restore(in));

		assertEquals(11, read.get(0).getValue());
		assertEquals(longText.toString(), read.get(1).getValue());
		assertEquals(new BigDecimal("7.25"), read.get(2).getValue());
		assertEquals(ts, read.get(3).getValue());
		assertEquals(123456789, ((Timestamp) read.get(3).getValue()).getNanos());
		assertNull(read.get(4).getValue());
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) read.get(5).getValue());
		for (int i = 0; i < count; i++)
			assertEquals(i + 1, read.get(i).index_);
	}

	/**
	 * The timeout makes a read that keeps waiting for more data fail the test instead of hanging
	 * it.
	 */
	@Test(timeout = 10000)
	public void liveLogReadsAStringOnceItIsWhole() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF("INSERT INTO trades VALUES (1)");
		// The stream holds a single writeUTF record, its two-byte length followed by the text, so
		// the read must return once the whole string is there.
		SQLLiveDBRecoveryInputStream in = new SQLLiveDBRecoveryInputStream(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals("INSERT INTO trades VALUES (1)", in.readUTF());
	}
}
