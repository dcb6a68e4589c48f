/*
 * A cloneable calculatable that can also be reset.
 */
package com.zalrizo.report.fields;

public interface IRPTIndicesCachingField extends IRPTDataSharingCalculatable{
	public void reset();
}
