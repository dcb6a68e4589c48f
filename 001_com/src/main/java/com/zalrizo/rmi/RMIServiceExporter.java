/*
 * Collects a service object, its interface, an inward config provider, interceptors and a method
 * info provider, then connect builds an RMIInvocationHandlerInwardAdapter from them and connects
 * it. disconnect, getRemoteReference and getInwardAdapter all act on that adapter, so they depend
 * on connect having run. Each connect builds a new adapter.
 */
package com.zalrizo.rmi;

import com.zalrizo.net.service.IServiceExporter;
import com.zalrizo.net.service.interceptor.IServiceInterceptor;
import com.zalrizo.rmi.service.IRMIServiceInwardMethodInfo;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.reflect.proxy2.DefaultMethodInfoProvider;
import com.zalrizo.util.reflect.proxy2.IMethodInfoProvider;

public class RMIServiceExporter implements IServiceExporter<Object> {

	public RMIServiceExporter(){
	}

	public <T> RMIServiceExporter(T service, Class<T> serviceInterface, RMIInwardAdapterConfigProvider configProvider){
		this.configProvider = configProvider;
		this.service = service;
		this.serviceInterface = serviceInterface;
	}

	/**
	 * The adapter name goes into a fresh RMIInwardAdapterConfigProvider created by setServiceName.
	 */
	public <T> RMIServiceExporter(T service, Class<T> serviceInterface, String adapterName){
		this.setServiceName(adapterName);
		this.serviceInterface = serviceInterface;
		this.service = service;
	}
	
	@Override
	public void setService(Object service){
		this.service = service;
	}

	@Override
	public void setServiceInterface(Class<?> serviceInterface){
		this.serviceInterface = serviceInterface;
	}

	public void setConfigProvider(RMIInwardAdapterConfigProvider configProvider){
		this.configProvider = configProvider;
	}

	public void setServiceName(String name){
		// Replaces any provider set earlier with a new one, so calling this after
		// setConfigProvider discards that provider.
		this.configProvider = new RMIInwardAdapterConfigProvider();
		configProvider.setAdapterName(name);
	}

	public <MI extends IRMIServiceInwardMethodInfo> void setMethodInfoProvider(IMethodInfoProvider<MI> methodInfoProvider){
		this.methodInfoProvider = methodInfoProvider;
	}

	@Override
	public void setInterceptors(IServiceInterceptor... interceptors) {
		this.interceptors = interceptors;
	}

	public void connect() throws CannotConnectException {
		// With no provider set, a DefaultMethodInfoProvider is created once and kept for later
		// connects.
		if (this.methodInfoProvider == null){
			this.methodInfoProvider = new DefaultMethodInfoProvider();
		}
		inwardAdapter = new RMIInvocationHandlerInwardAdapter(service, serviceInterface, configProvider, this.methodInfoProvider);
		inwardAdapter.setInterceptors(this.interceptors);
		inwardAdapter.connect();
	}

	public void disconnect(){
		inwardAdapter.disconnect();
	}

	/**
	 * The reference string is built from the adapter created by connect; before connect that
	 * adapter is null.
	 */
	public String getRemoteReference(){
		return RMIUtilityFunctions.object_to_string(this.inwardAdapter);
	}

	public RMIInwardAdapterBase getInwardAdapter() {
		return inwardAdapter;
	}

	private Object service;
	private RMIInwardAdapterConfigProvider configProvider;
	private IServiceInterceptor[] interceptors;
	private Class<?> serviceInterface;
	private RMIInvocationHandlerInwardAdapter inwardAdapter;

	private IMethodInfoProvider methodInfoProvider;
}
