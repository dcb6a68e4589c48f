/*
 * Builds a client proxy for a service interface. connect creates an
 * RMIInvocationHandlerOutwardAdapter through the overridable createOutwardAdapter, connects it
 * unless clientSideOnly is set, then wraps it with ServiceUtils.createProxy2 together with the
 * method info provider and any interceptors. The static helpers build a factory by adapter name,
 * and test or unwrap proxies.
 */
package com.zalrizo.rmi;

import com.zalrizo.net.service.IServiceProxyFactory;
import com.zalrizo.net.service.ServiceUtils;
import com.zalrizo.net.service.interceptor.IServiceInterceptor;
import com.zalrizo.rmi.service.IRMIServiceOutwardMethodInfo;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.reflect.proxy2.DefaultMethodInfoProvider;
import com.zalrizo.util.reflect.proxy2.IMethodInfoProvider;

public class RMIServiceProxyFactory<T> implements IServiceProxyFactory<T, Object> {
	public RMIServiceProxyFactory(Class<T> serviceInterface, RMIOutwardAdapterConfigProvider configProvider){
		this.serviceInterface = serviceInterface;
		this.outwardAdapterConfigProvider = configProvider;
	}

	public RMIServiceProxyFactory(Class<T> serviceInterface, String adapterName){
		this.serviceInterface = serviceInterface;
		// The no-arg config provider takes registry host and port from the RMI middleware
		// settings, falling back to localhost and 1099 when there are none.
		this.outwardAdapterConfigProvider = new RMIOutwardAdapterConfigProvider();
		this.outwardAdapterConfigProvider.setAdapterName(adapterName);
	}	

	@Override
	public void setServiceInterface(Class<? extends T> serviceInterface){
		this.serviceInterface = serviceInterface;
	}

	@Override
	public final void setInterceptors(IServiceInterceptor... interceptors) {
		this.interceptors = interceptors;
	}

	public <MI extends IRMIServiceOutwardMethodInfo> void setMethodInfoProvider(IMethodInfoProvider<MI> methodInfoProvider){
		this.methodInfoProvider = methodInfoProvider;
	}

	public T connect(boolean clientSideOnly) throws CannotConnectException {
		RMIInvocationHandlerOutwardAdapter outAdapter = createOutwardAdapter(this.outwardAdapterConfigProvider);
		outAdapter.setServiceInterface(serviceInterface);
		// With clientSideOnly the adapter is never connected here; only the proxy is built around
		// it.
		if (!clientSideOnly){
			outAdapter.connect();
		}
		try {
			if (this.methodInfoProvider == null){
				this.methodInfoProvider = new DefaultMethodInfoProvider();
			}
			// Interceptors are passed as they stand, null if setInterceptors was never called; any
			// failure while building the proxy is wrapped in CannotConnectException, while
			// failures from the adapter's own connect propagate unwrapped.
			return (T) ServiceUtils.createProxy2(serviceInterface, this.methodInfoProvider, outAdapter, this.interceptors);
		} catch (Exception e) {
			throw new CannotConnectException(e);
		}
	}

	/**
	 * Subclasses can override this to supply their own outward adapter for the given
	 * configuration.
	 */
	protected RMIInvocationHandlerOutwardAdapter createOutwardAdapter(RMIOutwardAdapterConfigProvider config){
		return new RMIInvocationHandlerOutwardAdapter(config);
	}

	public static <T> T connect(Class<T> serviceInterface, String adapterName, boolean clientSideOnly) throws CannotConnectException{
		RMIServiceProxyFactory<T> factory = new RMIServiceProxyFactory(serviceInterface, adapterName);
		return factory.connect(clientSideOnly);
	}

	public static boolean isProxy(Object obj){
		return ServiceUtils.isProxy2(obj);
	}

	public static RMIOutwardAdapterBase getProxyAdapter(Object obj){
		// The invocation handler behind the proxy is cast to RMIOutwardAdapterBase; an object with
		// any other handler raises ClassCastException.
		return (RMIOutwardAdapterBase)ServiceUtils.getInvocationHandler2(obj);
	}

	private Class<? extends T> serviceInterface;
	private RMIOutwardAdapterConfigProvider outwardAdapterConfigProvider;
	private IServiceInterceptor[] interceptors;

	private IMethodInfoProvider methodInfoProvider;
}
