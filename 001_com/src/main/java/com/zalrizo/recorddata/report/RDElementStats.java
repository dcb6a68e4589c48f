package com.zalrizo.recorddata.report;

import com.zalrizo.report.RPTDefaultElementStats;

/**
 * Statistics of a specific record data report element.
 */
public class RDElementStats extends RPTDefaultElementStats {
	private static final long serialVersionUID = 1L;
	private long rootRecordNameCount = 0;

	/**
	 * Record statistics of a single event processing.
	 * @param start start time of event processing
	 * @param finish finish time of event processing
	 * @param evenFiringTime event firing time
	 * @param listenersNotified number of listener notified
	 */
	public void addEventProcessingTime(
		long start,
		long finish,
		long evenFiringTime,
		int listenersNotified
	) {
		// listenersNotified is not passed on; each processed event counts as one fired event at
		// its firing time.
		super.addEventProcessingTime(start, finish, evenFiringTime);
		super.addFiredEventCount(evenFiringTime, 1);
	}

	/**
	 * Returns count of root record names.
	 */
	public final long getRootRecordNameCount() {
		return rootRecordNameCount;
	}

	/**
	 * Increments the count of root record names.
	 */
	protected final void addRootRecord(String recordName) {
		// The recordName argument is not used; only a running count is kept, so duplicate names
		// are counted once per call.
		rootRecordNameCount++;
	}

	/**
	 * Decrements the count of root record names.
	 */
	protected final void removeRootRecord(String recordName) {
		// Nothing stops this from going below zero if removals outnumber additions.
		rootRecordNameCount--;
	}

	/**
	 * Resets record name stats.
	 */
	protected final void resetRecordNameCounts() {
		rootRecordNameCount = 0;
	}

	/**
	 * Gets tab separated report tracker string header.
	 */
	@Override
	public String getTabSeparatedStatHeader() {
		StringBuffer sb = new StringBuffer(super.getTabSeparatedStatHeader());
		// The parent header ends with a newline; it is dropped so the extra column joins the same
		// line before the newline is added back.
		sb.deleteCharAt(sb.length() - 1);
		sb.append("Root Record Name Count\t");
		sb.append("\n");
		return sb.toString();
	}

	/**
	 * Gets tab separated report tracker string data.
	 */
	@Override
	public String getTabSeparatedStatData() {
		StringBuffer sb = new StringBuffer(super.getTabSeparatedStatData());
		// The trailing newline of the parent data is removed so the count sits on the same row as
		// the header column above.
		sb.deleteCharAt(sb.length() - 1);
		sb.append(getRootRecordNameCount() + "\n");
		return sb.toString();
	}

	/**
	 * Override the default toString method.
	 */
	@Override
	public String toString() {
		String result =
			"\n  RDF Report Statistics:" +
			"\n  - Root Record Name count:\t\t" + getRootRecordNameCount();
		return super.toString() + result;
	}

}
