package com.zalrizo.report.record;

/**
 * This interface is designated to represent any form of collection of records.
 *
 */
public interface IRPTRecordHolder extends Iterable<IRPTRecord>{

	/**
	 * This method returns the count of records in <code>IRPTRecordHolder</code>.
	 * 
	 * @return the count of records in <code>IRPTRecordHolder</code>.
	 */
	public int getRecordCount();
}
