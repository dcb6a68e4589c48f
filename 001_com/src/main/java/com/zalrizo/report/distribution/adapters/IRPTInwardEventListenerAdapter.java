package com.zalrizo.report.distribution.adapters;

import com.zalrizo.util.IMiddlewareAdapter;

/**
 * Class provide access to remote records in the report.
 */
public interface IRPTInwardEventListenerAdapter extends IMiddlewareAdapter {

	/**
	 * Return topic name for subscriber to get RPTStateEvent.
	 */
	public String getTopicNameForStateEvent();

}
