package com.zalrizo.report.api;

import com.zalrizo.report.RPTException;
import com.zalrizo.util.IRecord;
import com.zalrizo.util.IRecordUpdate;

/**
 * <p>Junction for communication between data feed implementation and Client side.</p>
 * <p>It has special methods to distinguish insert, update and delete records.</p>
 */
public interface IRPTRecordListener
{
	/**
	 * Handles incoming record.
	 */
	void onRecordAdded(IRecord record);

	/**
	 * Processes record update.
	 */
	void onRecordUpdated(IRecordUpdate update);

	/**
	 * Processes record removal from state.
	 * @param record original record representation
	 */
	void onRecordRemoved(IRecord record);

	/**
	 * Handles filtering out of the record.
	 */
	void onRecordFilteredOut(IRecord record);

	/**
	 * Handles disconnection of data feed.
	 */
	void onRecordDataFeedDisconnected();

	/**
	 * <p>Handles reconnection of data feed.</p>
	 */
	void onRecordDataFeedReconnected();

	/**
	 * Complete all requested data has been transferred.
	 */
	void onInitialStateReceived();

	/**
	 * Some error occurred.
	 */
	void onError(RPTException cause);
}
