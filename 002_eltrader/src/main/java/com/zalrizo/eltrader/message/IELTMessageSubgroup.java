/*
 * Subgroup with fields and nested subgroups, reporting its tag in its container.
 */
package com.zalrizo.eltrader.message;

public interface IELTMessageSubgroup extends IELTMessageFields, IELTMessageSubgroupContainer {
	
	int getTagInContainer();

}
