/*
 * Contract for adding, counting, fetching and removing subgroups, keyed by group tag and then
 * position.
 */
package com.zalrizo.eltrader.message;

public interface IELTMessageSubgroupContainer {
	
	IELTMessageSubgroup addSubgroup(int groupTag);
	int getSubgroupCount(int groupTag);
	IELTMessageSubgroup getSubgroupAt(int groupTag, int subgroupIdx);
	boolean removeSubgroupAt(int groupTag, int subgroupIdx);
	void removeSubgroups(int groupTag);

}
