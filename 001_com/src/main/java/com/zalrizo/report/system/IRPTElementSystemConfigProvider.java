package com.zalrizo.report.system;

public interface IRPTElementSystemConfigProvider {
	
	/***
	 * Returns additional initialization for RPT system
	 * @return true if RPTsystem need to be additional initialized, otherwise false
	 */
	public boolean isAdditionalInitialization();
}
