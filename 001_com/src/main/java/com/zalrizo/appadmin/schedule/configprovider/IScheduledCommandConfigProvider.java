/*
 * Supplies a ScheduledCommand's task name, command, operator handle and scheduler settings, and
 * can persist them.
 */
package com.zalrizo.appadmin.schedule.configprovider;

import com.zalrizo.util.configprovider.ISchedulerConfigProvider;

public interface IScheduledCommandConfigProvider {
	void save();

	String getComponentOperatorHandle();
	String getTaskName();
	String getCommand();
	ISchedulerConfigProvider getSchedulercofigProvider();
}
