/*
 * Gives outward synchronous method info the CallRemoteMethodInfoProvider for its return type; when
 * this is null, ReturnRemoteOutwardInterceptor.invoke leaves the result as it is.
 */
package com.zalrizo.protocol.fast.service.sync.returnremote.methodinfo;

import com.zalrizo.protocol.fast.service.sync.IFastServiceSyncOutwardMethodInfo;
import com.zalrizo.protocol.fast.service.sync.returnremote.ReturnRemoteOutwardInterceptor;

public interface IReturnRemoteOutwardMethodInfo extends
		IFastServiceSyncOutwardMethodInfo {
	
	ReturnRemoteOutwardInterceptor.CallRemoteMethodInfoProvider getReturnRemoteMethodInfoProvider();
}
