package com.zalrizo.report.fast;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;

/**
 * A listener on the {@link IRPTFastRemoteReportAdapter}.
 */
public interface IRPTFastRecordListener
{
	/**
	 * Listen for state record processing.
	 * @param record A record about the state of the backing report.
	 * @param messageId as set on the message from the server.
	 */
	public void processStateRecord(IRPTRecord record, long messageId);

	/**
	 * Process the record.
	 *
	 * @param rec Record.
	 * @param action Action to the record.
	 */
	public void processRecord(IRPTRecord rec, int action);

	/**
	 * Process an update of the record.
	 *
	 * @param update Update for the record.
	 */
	public void processRecordUpdate(IRPTRecordUpdate update);

	/**
	 * Process the fact the record was filtered out.
	 * @param rec the record that was filtered out.
	 */
	public void onRecordFilteredOut(IRPTRecord rec);

	/**
	 * Notified that the report was flushed.
	 * 
	 * @param willReinitiate True if report was flushed and will be re-initiated.
	 */
	public void onReportFlushed(boolean willReinitiate);
}
