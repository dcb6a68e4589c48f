package com.zalrizo.report.fast;

import com.zalrizo.protocol.fast.error.FastException;
import com.zalrizo.protocol.fast.error.FastSessionResetException;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;

import java.io.IOException;

public interface IRPTFastRemoteReportAdapter
{
	/**
	 * Get name of the report
	 */
	public String getName();

	/**
	 * connects to the feed.
	 * @exception Exception thrown if was not successful in connection.
	 */
	public void connect()
		throws Exception;

	/**
	 * disconnect from feed
	 */
	public void disconnect()
		throws Exception;

	/**
	 * Each record change is sent over the session and can fail with a session reset or an IO
	 * error.
	 */
	public void addRecord(IRPTRecord record)
		throws FastException, FastSessionResetException, IOException;

	public void updateRecord(IRPTRecordUpdate update)
		throws FastException, FastSessionResetException, IOException;

	/**
	 * Records are removed by key instead of by record object.
	 */
	public void removeRecord(Object key)
		throws FastException, FastSessionResetException, IOException;
}
