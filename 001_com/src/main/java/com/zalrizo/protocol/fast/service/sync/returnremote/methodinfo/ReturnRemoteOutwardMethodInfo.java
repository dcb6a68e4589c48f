/*
 * Outward synchronous method info that carries the remote-class provider for its return type; it
 * is set by ReturnRemoteOutwardMethodInfoProvider and stays null until then.
 */
package com.zalrizo.protocol.fast.service.sync.returnremote.methodinfo;

import com.zalrizo.protocol.fast.service.sync.FastServiceSyncOutwardMethodInfo;
import com.zalrizo.protocol.fast.service.sync.returnremote.ReturnRemoteOutwardInterceptor;

public class ReturnRemoteOutwardMethodInfo extends
		FastServiceSyncOutwardMethodInfo implements IReturnRemoteOutwardMethodInfo{
	private ReturnRemoteOutwardInterceptor.CallRemoteMethodInfoProvider methodInfoProvider;

	public void setReturnRemoteMethodInfoProvider(
			ReturnRemoteOutwardInterceptor.CallRemoteMethodInfoProvider methodInfoProvider2) {
		methodInfoProvider = methodInfoProvider2;
	}

	@Override
	public ReturnRemoteOutwardInterceptor.CallRemoteMethodInfoProvider getReturnRemoteMethodInfoProvider() {
		return methodInfoProvider;
	}

}
