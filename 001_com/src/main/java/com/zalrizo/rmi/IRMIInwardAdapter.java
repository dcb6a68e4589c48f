/*
 * Middleware adapter that exposes its RMIInwardAdapterConfigProvider.
 */
package com.zalrizo.rmi;

import com.zalrizo.util.IMiddlewareAdapter;

public interface IRMIInwardAdapter extends IMiddlewareAdapter
{
	public RMIInwardAdapterConfigProvider getConfigProvider();
}
