/*
 * Records measurements whose values are counts of items rather than times, so reports print values
 * such as "5 items". An optional state lock can be shared with other records.
 */
package com.zalrizo.util.execstats;

public class ExecStatsRecordCount extends ExecStatsRecord<ExecStatsRecordCount>{

	public ExecStatsRecordCount( String checkPointName ) {
		super( checkPointName, ExecStatsTimeUnit.ITEMS );
	}

	public ExecStatsRecordCount( String checkPointName, Object stateLock ) {
		super( checkPointName, ExecStatsTimeUnit.ITEMS, stateLock );
	}
}
