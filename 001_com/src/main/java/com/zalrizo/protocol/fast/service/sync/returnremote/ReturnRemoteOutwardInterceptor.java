/*
 * Turns the result of a synchronous outward service call into a client-side proxy when the called
 * method returns a registered remote class. registerRemoteClass builds a
 * CallRemoteMethodInfoProvider for each remote class, hooks its sync interceptor, reply listeners
 * and request template into the proxy factory, and stores these parts under the remote class.
 * During a call, invoke lets the chain run first, reads a long service id from the result, and
 * then getProxy returns a cached or newly built proxy whose calls go out as messages carrying that
 * id. All remote classes share one proxy cache, which is cleared when a session closes.
 */
package com.zalrizo.protocol.fast.service.sync.returnremote;

import com.zalrizo.net.service.ServiceUtils;
import com.zalrizo.net.service.interceptor.IServiceInterceptor;
import com.zalrizo.net.service.interceptor.IServiceInterceptorChain;
import com.zalrizo.net.service.interceptor.IServiceInterceptorChainContext;
import com.zalrizo.net.service.interceptor.ServiceInterceptorChainContext;
import com.zalrizo.protocol.fast.DefaultFastMessage;
import com.zalrizo.protocol.fast.FastListenerBase;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.service.FastServiceProxyFactory;
import com.zalrizo.protocol.fast.service.IFastServiceOutwardInterceptor;
import com.zalrizo.protocol.fast.service.IFastServiceOutwardMethodInfo;
import com.zalrizo.protocol.fast.service.serializer.FastServiceDefaultExceptionSerializer;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceTagProvider;
import com.zalrizo.protocol.fast.service.sync.FastServiceSyncExceptionMessageListener;
import com.zalrizo.protocol.fast.service.sync.FastServiceSyncOutwardInterceptor;
import com.zalrizo.protocol.fast.service.sync.FastServiceSyncOutwardMethodInfo;
import com.zalrizo.protocol.fast.service.sync.FastServiceSyncOutwardMethodInfoProvider;
import com.zalrizo.protocol.fast.service.sync.FastServiceSyncProxyFactory;
import com.zalrizo.protocol.fast.service.sync.FastServiceSyncSuccessMessageListener;
import com.zalrizo.protocol.fast.service.sync.returnremote.methodinfo.IReturnRemoteOutwardMethodInfo;
import com.zalrizo.protocol.fast.service.visitor.FastServiceOutwardSyncInterfaceVisitorWrapper;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceClientVisitor;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceInterfaceVisitor;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.LongToObjectHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * MI is the method info of the calls this interceptor wraps; RMI is the method info type used by
 * the proxies built for remote classes.
 */
public class ReturnRemoteOutwardInterceptor<MI extends IReturnRemoteOutwardMethodInfo, RMI extends FastServiceSyncOutwardMethodInfo> extends FastListenerBase
		implements IServiceInterceptor<MI> {
	private FastServiceProxyFactory proxyFactory;
	/**
	 * Maps a remote service id to its proxy. The key is the id alone, not the remote class, and
	 * access goes through this map's own monitor in getProxy.
	 */
	private final LongToObjectHashMap<Object> proxyCache = new LongToObjectHashMap<Object>();
	/**
	 * Keyed by remote class and insertion-ordered, so accept visits classes in registration order.
	 * Registering the same class again replaces its provider and listeners here and in the two
	 * maps below.
	 */
	private Map<Class, CallRemoteMethodInfoProvider> methodInfoProviders = new LinkedHashMap<Class, CallRemoteMethodInfoProvider>();
	
	private Map<Class, FastServiceSyncSuccessMessageListener> successListeners = new HashMap<Class, FastServiceSyncSuccessMessageListener>();
	private Map<Class, FastServiceSyncExceptionMessageListener> exceptionListeners = new HashMap<Class, FastServiceSyncExceptionMessageListener>();
	public ReturnRemoteOutwardInterceptor(
			FastServiceSyncProxyFactory<?, ?> proxyFactory) {
		this.proxyFactory = proxyFactory;
		// Registers this object with no template name; its onSessionClosed is what empties
		// proxyCache.
		this.proxyFactory.registerListener(null, this);
	}
	
	/**
	 * Exact-class lookup: returns null for a class never passed as remoteClass, including subtypes
	 * or interfaces of a registered class.
	 */
	public CallRemoteMethodInfoProvider getMethodInfoProvider(Class<?> clazz) {
		return methodInfoProviders.get(clazz);
	}
	/**
	 * Same as the five-argument overload, with a new FastServiceDefaultExceptionSerializer as the
	 * exception serializer.
	 */
	@SafeVarargs
	public final void registerRemoteClass(Class serviceInterface, Class remoteClass, IFastServiceParameterSerializer paramSerializer, IServiceInterceptor<RMI> ... interceptors) {
		IFastServiceParameterSerializer exceptionSerializer  = new FastServiceDefaultExceptionSerializer();
		registerRemoteClass(serviceInterface, remoteClass, paramSerializer, exceptionSerializer, interceptors);
	}
	/**
	 * Derives every name from the simple name of remoteClass: for a class Foo the request methods
	 * are prefixed Foo, the success template is Foo_Result and the exception template is
	 * Foo_Exception, so two classes with the same simple name get the same template names.
	 */
	@SafeVarargs
	public final void registerRemoteClass(Class serviceInterface, Class remoteClass, IFastServiceParameterSerializer paramSerializer, IFastServiceParameterSerializer exceptionSerializer, IServiceInterceptor<RMI> ... interceptors) {
		String methodPrefix = remoteClass.getSimpleName();
		CallRemoteMethodInfoProvider methodInfoProvider = new CallRemoteMethodInfoProvider(methodPrefix, serviceInterface, remoteClass, paramSerializer);
		// setInterceptors puts a RemoteOutwardInterceptor ahead of the given ones in the base
		// provider; the loop below fills the provider's own list, which createProxy hands to each
		// proxy.
		methodInfoProvider.setInterceptors(interceptors);
		FastServiceSyncOutwardInterceptor syncInterceptor = new FastServiceSyncOutwardInterceptor<RMI>();
		FastServiceSyncSuccessMessageListener successListener = new FastServiceSyncSuccessMessageListener(methodPrefix + "_Result",
				syncInterceptor, methodInfoProvider);
		
		FastServiceSyncExceptionMessageListener exceptionListener = new FastServiceSyncExceptionMessageListener(methodPrefix + "_Exception", syncInterceptor, exceptionSerializer);
		for (IServiceInterceptor interceptor : interceptors) {
			methodInfoProvider.addInterceptor(interceptor);
		}
		// Added after the caller's interceptors, so it is last in the list that createProxy uses.
		methodInfoProvider.addSyncInterceptor(syncInterceptor);
		// Builds a proxy with id -1 and no factory that is not kept; the call runs reset() on the
		// provider before its request template is registered below.
		methodInfoProvider.createProxy(-1, null);
		// The sync interceptor, both reply listeners (each under its own template name) and the
		// request template all go to the same factory.
		proxyFactory.registerListener(null, syncInterceptor);
		proxyFactory.registerListener(successListener.getTemplateName(), successListener);
		proxyFactory.registerListener(exceptionListener.getTemplateName(), exceptionListener);
		proxyFactory.registerMessageTemplate(methodInfoProvider.getRequestMessageTemplate());
		// Stored per remote class so that invoke, accept and getMethodInfoProvider can find them.
		methodInfoProviders.put(remoteClass, methodInfoProvider);
		successListeners.put(remoteClass, successListener);
		exceptionListeners.put(remoteClass, exceptionListener);
	}
	
	/**
	 * Takes prebuilt parts instead of creating them. Unlike the other overload, it adds the sync
	 * interceptor before the caller's interceptors, and it does not register the two listeners
	 * with the factory but only stores them for accept.
	 */
	@SafeVarargs
	public final void registerRemoteClass(Class remoteClass, FastServiceSyncOutwardInterceptor<RMI> syncInterceptor, CallRemoteMethodInfoProvider<RMI> methodInfoProvider, 
			FastServiceSyncSuccessMessageListener successListener, 
			FastServiceSyncExceptionMessageListener exceptionListener,
			IServiceInterceptor<RMI> ... interceptors) {
		methodInfoProvider.setInterceptors(interceptors);
		methodInfoProvider.addSyncInterceptor(syncInterceptor);
		for (IServiceInterceptor interceptor : interceptors) {
			methodInfoProvider.addInterceptor(interceptor);
		}
		methodInfoProvider.createProxy(-1, null);
		proxyFactory.registerListener(null, syncInterceptor);
		proxyFactory.registerMessageTemplate(methodInfoProvider.getRequestMessageTemplate());
		methodInfoProviders.put(remoteClass, methodInfoProvider);
		successListeners.put(remoteClass, successListener);
		exceptionListeners.put(remoteClass, exceptionListener);
	}

	/**
	 * Runs the rest of the chain first. When the method's return type was registered, the raw
	 * result is taken as a service id and replaced by its proxy; otherwise the result passes
	 * through unchanged.
	 */
	@Override
	public Object invoke(MI methodInfo, Object[] params,
			IServiceInterceptorChain<MI> next,
			IServiceInterceptorChainContext context) throws Throwable {
		Object result = next.invoke(methodInfo, params, context);
		CallRemoteMethodInfoProvider methodInfoProvider = methodInfo.getReturnRemoteMethodInfoProvider();
		if (methodInfoProvider != null) {
			result = getProxy(methodInfoProvider.remoteClass, methodInfoProvider, result);
		}
		return result;
	}

	// Proxies are cached per remote service id until the session closes
	protected Object getProxy(Class remoteClass, CallRemoteMethodInfoProvider methodInfoProvider, Object serviceId) throws Exception {
		// The result must be a Long: null fails here with NullPointerException and any other type
		// fails with ClassCastException.
		long longValue = (Long) serviceId;
		Object proxy;
		// Lookup and creation happen under one lock, so concurrent calls with the same id share
		// one proxy. For id 7 the first call builds and stores the proxy, and each later call gets
		// it back until the cache is cleared, even if that later call is for another remote class.
		synchronized(proxyCache) {
			proxy = proxyCache.get(longValue);
			if (proxy == null) {
				proxy = methodInfoProvider.createProxy(longValue, proxyFactory);
				proxyCache.put(longValue, proxy);
			}
		}
		return proxy;
	}

	@Override
	public void onMessageReceived(IFastMessage message,
			IFastSessionHandle sessionHandle) {
	}

	@Override
	public void onSessionClosed(IFastSessionHandle sessionHandle) {
		// Drops every cached proxy at once, so a later result with an id already seen builds a new
		// proxy.
		proxyCache.clear();
	}
	
	/**
	 * For each registered remote class, in registration order, visits the interface, then the
	 * success and exception templates, then the method infos through a sync wrapper, and ends with
	 * visitEnd.
	 */
	public void accept(IFastServiceClientVisitor visitor) {
		for (CallRemoteMethodInfoProvider methodInfoProvider : methodInfoProviders.values()) {
			Class remoteClass = methodInfoProvider.remoteClass;
			IFastServiceInterfaceVisitor interfaceVisitor = visitor.visitInterface(remoteClass);
			FastServiceSyncSuccessMessageListener successListener = successListeners.get(remoteClass);
			FastServiceSyncExceptionMessageListener exceptionListener = exceptionListeners.get(remoteClass);
			successListener.getMessageTemplate().accept(interfaceVisitor);
			exceptionListener.getMessageTemplate().accept(interfaceVisitor);
			methodInfoProvider.accept(new FastServiceOutwardSyncInterfaceVisitorWrapper(interfaceVisitor));
			interfaceVisitor.visitEnd();
		}
	}
	
	/**
	 * Method info provider for one remote class. It keeps its own interceptor list, separate from
	 * the one set on the base class, and the tag number of the service id field.
	 */
	public static class CallRemoteMethodInfoProvider<RMI extends FastServiceSyncOutwardMethodInfo> 
			extends FastServiceSyncOutwardMethodInfoProvider<RMI> {
		private final Class remoteClass;
		/**
		 * Tag of the returnRemote_ServiceId field; it is set only when
		 * RemoteOutwardInterceptor.initialize runs and is zero until then.
		 */
		private int serviceId;
		private List<IServiceInterceptor> interceptors = new ArrayList<IServiceInterceptor>();
		public CallRemoteMethodInfoProvider(String methodPrefix,
				Class serviceInterface, Class remoteClass, IFastServiceParameterSerializer paramSerializer) {
			super(methodPrefix, serviceInterface, paramSerializer);
			this.remoteClass = remoteClass;
		}
		@Override
		@SafeVarargs
		public final void setInterceptors(IServiceInterceptor<? extends RMI> ... interceptors) {
			// With caller interceptors A and B, the base provider gets [RemoteOutwardInterceptor,
			// A, B].
			super.setInterceptors(UtilityFunctions.uniteArrays(new IServiceInterceptor[]{new RemoteOutwardInterceptor()}, interceptors));
		}
		protected void addSyncInterceptor(FastServiceSyncOutwardInterceptor<RMI> syncInterceptor) {
			addInterceptor(syncInterceptor);
		}
		protected void addInterceptor(IServiceInterceptor interceptor) {
			interceptors.add(interceptor);
		}
		/**
		 * Builds a proxy over remoteClass whose last step sends each call as a message and returns
		 * null; proxyId is written into every message that proxy sends.
		 */
		protected Object createProxy(final long proxyId,
				final FastServiceProxyFactory serviceProxyFactory) {
			// Sends each call as a message tagged with the remote service id
			IServiceInterceptor serviceInterceptor = new IServiceInterceptor<RMI>() {
				@Override
				public Object invoke(RMI methodInfo,
						Object[] params, IServiceInterceptorChain<RMI> next,
						IServiceInterceptorChainContext context)
						throws Throwable {
					// Attributes come from the chain context when there is one and are null
					// otherwise; the context must be a ServiceInterceptorChainContext for the cast
					// to succeed.
					Map attributes = context != null ? ((ServiceInterceptorChainContext)context).getAttributesImpl() : null;
					DefaultFastMessage message = methodInfo.createMessage(serviceProxyFactory.getSession(), params, attributes);
					// Writes proxyId into the field whose tag initialize looked up; with proxyId
					// 7, every message from this proxy carries 7 there.
					message.setNumericValueByFieldTag(serviceId, proxyId);
					serviceProxyFactory.sendMessage(message);
					// This final step never supplies a value itself; any result the caller sees
					// comes from the interceptors ahead of it.
					return null;
				}
			};
			try {
				// reset() runs each time a proxy is built.
				reset();
				IServiceInterceptor[] array = interceptors.toArray(new IServiceInterceptor[interceptors.size()]);
				return ServiceUtils.createProxy2(remoteClass, this, serviceInterceptor, array);
			} catch (Exception e) {
				// On failure the error is logged and null is returned in place of a proxy.
				GlobalSystem.getLogFacility().error().write(e);
			}
			return null;
		}
		/**
		 * Its work is in initialize, which captures the service id tag; serializeAttributes adds
		 * nothing and invoke forwards the call unchanged.
		 */
		private class RemoteOutwardInterceptor implements IFastServiceOutwardInterceptor<IFastServiceOutwardMethodInfo> {
			@Override
			public void initialize(IFastServiceTagProvider tagProvider) {
				serviceId = tagProvider.getTag("returnRemote_ServiceId", FastFieldType.SIGNED);
			}

			@Override
			public void serializeAttributes(IFastMessage message, Map<String, Object> attributes) {
			}

			@Override
			public Object invoke(IFastServiceOutwardMethodInfo methodInfo,
					Object[] params,
					IServiceInterceptorChain<IFastServiceOutwardMethodInfo> next,
					IServiceInterceptorChainContext context) throws Throwable {
				return next.invoke(methodInfo, params, context);
			}
			
		}
	}
}
