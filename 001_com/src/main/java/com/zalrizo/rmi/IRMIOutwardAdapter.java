/*
 * Middleware adapter that exposes its RMIOutwardAdapterConfigProvider.
 */
package com.zalrizo.rmi;

import com.zalrizo.util.IMiddlewareAdapter;

public interface IRMIOutwardAdapter extends IMiddlewareAdapter
{
	public RMIOutwardAdapterConfigProvider getConfigProvider();
}
