/*
 * Builds outward method infos and links each one to the CallRemoteMethodInfoProvider registered
 * for its return type. After the base initialization, initMethodInfo looks up the declared return
 * type in the interceptor, and this lookup matches the exact class only.
 */
package com.zalrizo.protocol.fast.service.sync.returnremote.methodinfo;

import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;
import com.zalrizo.protocol.fast.service.sync.FastServiceSyncOutwardMethodInfoProvider;
import com.zalrizo.protocol.fast.service.sync.returnremote.ReturnRemoteOutwardInterceptor;

import java.lang.reflect.Method;

public class ReturnRemoteOutwardMethodInfoProvider<MI extends ReturnRemoteOutwardMethodInfo> extends
		FastServiceSyncOutwardMethodInfoProvider<MI> {
	private final ReturnRemoteOutwardInterceptor interceptor;
	
	public ReturnRemoteOutwardMethodInfoProvider(ReturnRemoteOutwardInterceptor interceptor,
			Class serviceInterface, IFastServiceParameterSerializer serializer) {
		super(serviceInterface, serializer);
		this.interceptor = interceptor;
	}

	public ReturnRemoteOutwardMethodInfoProvider(ReturnRemoteOutwardInterceptor interceptor,
			String methodPrefix,
			Class serviceInterface, IFastServiceParameterSerializer serializer) {
		super(methodPrefix, serviceInterface, serializer);
		this.interceptor = interceptor;
	}

	@Override
	protected ReturnRemoteOutwardMethodInfo createMethodInfo(Method method) {
		return new ReturnRemoteOutwardMethodInfo();
	}

	@Override
	protected void initMethodInfo(MI methodInfo, Method method) {
		super.initMethodInfo(methodInfo, method);
		// For a method returning the registered class Foo, the info gets Foo's provider; for a
		// method returning String it gets null, and results pass through unchanged.
		methodInfo.setReturnRemoteMethodInfoProvider(interceptor.getMethodInfoProvider(method.getReturnType()));
	} 
}
