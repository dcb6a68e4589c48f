/*
 * Server-side endpoint that receives RMI invocations by method ID and runs them on a target object
 * through a chain of service interceptors. The constructor builds an RMIHandshake for the class
 * and stores, for each method ID, the method info from the given provider. Callers fetch the
 * handshake and then send RMIRemoteInvocation objects. invoke maps the ID back to its method info
 * and passes that info, the arguments and the invocation's attributes to the chain.
 */
package com.zalrizo.rmi;

import com.zalrizo.net.service.ServiceUtils;
import com.zalrizo.net.service.interceptor.IServiceInterceptor;
import com.zalrizo.net.service.interceptor.IServiceInterceptorChain;
import com.zalrizo.net.service.interceptor.ServiceInterceptorChainContext;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.IntToObjectHashMap;
import com.zalrizo.util.reflect.proxy2.DefaultMethodInfoProvider;
import com.zalrizo.util.reflect.proxy2.IMethodInfoProvider;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Map;

class RMIInvocationHandlerInwardAdapter<MI> extends RMIInwardAdapterBase implements IRMIInvocationHandler {

	private Object target;
	private RMIHandshake handshakeInfo;
	private IServiceInterceptor[] interceptors;
	private IServiceInterceptorChain interceptorChain;
	private IntToObjectHashMap<MI> methodInfos;

	@Deprecated
	private boolean useDefaultMethodInfo = false;
	
	public RMIInvocationHandlerInwardAdapter(Object target, Class<?> clazz, RMIInwardAdapterConfigProvider configProvider, IMethodInfoProvider<MI> methodInfoProvider) {
		super(configProvider);
		this.handshakeInfo = new RMIHandshake(clazz);
		this.target = target;
		this.useDefaultMethodInfo = methodInfoProvider instanceof DefaultMethodInfoProvider;
		Method[] methods = clazz.getMethods();
		this.methodInfos = new IntToObjectHashMap<MI>(methods.length);
		for (Method method : methods) {
			int methodId = handshakeInfo.getMethodId(method);
			MI methodInfo = methodInfoProvider.getMethodInfo(method); 
			methodInfos.put(methodId, methodInfo);
		}
	}


	@Override
	public RMIHandshake handshake() throws RemoteException {
		return handshakeInfo;
	}

	public void setInterceptors(IServiceInterceptor[] interceptors) {
		this.interceptors = interceptors;
	}
	
	@Override
	public Object invoke(RMIRemoteInvocation invocation) throws Throwable {
		// The chain is built on the first call, so setInterceptors must be called before then to
		// take effect. The provider type chosen in the constructor decides which chain factory is
		// used.
		if (interceptorChain == null) {
			@SuppressWarnings("deprecation")
			final IServiceInterceptorChain theChain = useDefaultMethodInfo ?
				ServiceUtils.createMethodInvokeServiceInterceptorChain(target, interceptors) :
				ServiceUtils.createMethodInvokeService2InterceptorChain(target, interceptors);
			interceptorChain = theChain;
		}
		try {
			// An ID missing from this map, e.g. one sent by a caller built against another
			// interface, fails with an RMIException that lists the ID and the arguments.
			Object methodInfo = methodInfos.get(invocation.getMethodId()); 
			if (methodInfo == null) {
				throw new RMIException("Method with ID="+invocation.getMethodId()+" and arguments "+UtilityFunctions.objectArrayToString(invocation.getArguments())+" is not found");
			}
			Object[] arguments = invocation.getArguments();
			Map<String, Object> attributes = invocation.getAttributes();
			return interceptorChain.invoke(methodInfo, arguments, new ServiceInterceptorChainContext(attributes));
		} catch (Throwable t) {
			// Every failure, including the unknown-ID case, is logged at error level and then
			// rethrown unchanged.
			GlobalSystem.getLogFacility().error().write(t);
			throw t;
		}
	}

}
