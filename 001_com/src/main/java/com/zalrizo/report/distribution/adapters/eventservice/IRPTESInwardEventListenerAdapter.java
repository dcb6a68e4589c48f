/*
 * Joins the inward event listener adapter with the package-private event-service marker interface
 * and adds two shared string constants.
 */
package com.zalrizo.report.distribution.adapters.eventservice;

import com.zalrizo.report.distribution.adapters.IRPTInwardEventListenerAdapter;

public interface IRPTESInwardEventListenerAdapter extends IRPTInwardEventListenerAdapter, IRPTESEventListenerAdapter {

	String EVENT_SOURCE_PREFIX = "RPT";
	String ES_THREAD_NAME = "Shared inward adapter for all report proxies";
}
