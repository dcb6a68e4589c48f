package com.zalrizo.util.test.scenario.action;

/**
 * Interface used to notify that a process is reloaded
 */
public interface IScenarioProcessReloadListener {

	/**
	 * @return the name of the process to listen
	 */
	String getProcessName();

	/**
	 * Callback method called when the reload is performed
	 */
	void onProcessReloaded();

}
