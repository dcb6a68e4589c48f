package com.zalrizo.eltrader.engine.filedb;

import com.zalrizo.util.value.datetime.SubSecondPrecision;

/**
 * Specifies methods which provide output tables' configurations and some general properties of ELT facility
 */
/*package*/ interface IELTFdbLogFacilityConfig {

	/**
	 * Indicates whether this ELT facility uses output table
	 */
	boolean useOutTable ();

	/**
	 * Indicates whether this ELT facility uses table for messages pending resending (pending table)
	 */
	boolean usePendingTable ();

	/**
	 * Returns configuration of "input" file based DB table
	 */
	IELTFdbTableConfig getInTableConfig ();

	/**
	 * Returns configuration of "output" file based DB table
	 */
	IELTFdbTableConfig getOutTableConfig ();

	/**
	 * Returns configuration of file based DB table with pending input messages
	 */
	IELTFdbTableConfig getPendingTableConfig ();

    /**
     * Returns configuration of file based DB table with session information
     */
    IELTFdbTableConfig getSessionInfoTableConfig();

	/**
	 * Return logging level of this ELT facility
	 */
	int getLogLevel ();

	/**
	 * Returns policy regarding the order of sent messages.
	 * If true, messages are sent out by the message sending
	 * thread. If false, by the message appending thread.
	 */
	boolean getUseSendingQueue ();

    /**
     * Tells whether the test request id should be ignored; the shown code does not say where it is
     * used.
     */
    boolean ignoreTestReqId();

    /**
     * Message types listed here are left out by this facility; null or empty means no type is
     * excluded, as far as callers handle it.
     */
    String[] getExcludedMsgTypes ();

	String getConnectionName ();

    /**
     * Precision used for sub-second parts of stored timestamps.
     */
    SubSecondPrecision getSubSecondPrecision();
}
