/*
 * Builds inward method infos that record whether each method's return type is a remote class.
 * createMethodInfo supplies a ReturnRemoteInwardMethodInfo. initMethodInfo first runs the base
 * initialization, then asks the given ReturnRemoteInwardInterceptor about the method's declared
 * return type and stores the answer as the flag.
 */
package com.zalrizo.protocol.fast.service.sync.returnremote.methodinfo;

import com.zalrizo.protocol.fast.service.FastServiceInwardMethodInfo;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;
import com.zalrizo.protocol.fast.service.sync.FastServiceSyncInwardMethodInfoProvider;
import com.zalrizo.protocol.fast.service.sync.returnremote.ReturnRemoteInwardInterceptor;

import java.lang.reflect.Method;

public class ReturnRemoteInwardMethodInfoProvider<MI extends ReturnRemoteInwardMethodInfo> extends
		FastServiceSyncInwardMethodInfoProvider<MI> {
	private final ReturnRemoteInwardInterceptor<MI> interceptor;
	
	public ReturnRemoteInwardMethodInfoProvider(ReturnRemoteInwardInterceptor<MI> interceptor, Class serviceInterface,
			IFastServiceParameterSerializer serializer) {
		super(serviceInterface, serializer);
		this.interceptor = interceptor;
	}

	public ReturnRemoteInwardMethodInfoProvider(ReturnRemoteInwardInterceptor<MI> interceptor, String methodPrefix,
			Class serviceInterface, IFastServiceParameterSerializer serializer) {
		super(methodPrefix, serviceInterface, serializer);
		this.interceptor = interceptor;
	}

	@Override
	protected FastServiceInwardMethodInfo createMethodInfo() {
		return new ReturnRemoteInwardMethodInfo();
	}

	@Override
	protected void initMethodInfo(MI methodInfo, Method method) {
		super.initMethodInfo(methodInfo, method);
		// Uses the declared return type, so a method declared to return Object is judged as
		// Object, not by what it returns at run time.
		methodInfo.setReturnRemote(interceptor.isRemoteClass(method.getReturnType()));
	} 
}
