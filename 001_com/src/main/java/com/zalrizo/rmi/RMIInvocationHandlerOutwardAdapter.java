/*
 * Client-side interceptor that forwards service calls to a remote IRMIInvocationHandler. connect
 * looks the handler up through RMIUtilityFunctions, fetches its handshake and checks that
 * handshake against the service interface, so setServiceInterface must be called first. invoke
 * turns the method info into a handshake method ID, sends an RMIRemoteInvocation, and reconnects
 * lazily whenever the handler has been cleared.
 */
package com.zalrizo.rmi;

import com.zalrizo.net.service.interceptor.IServiceInterceptor;
import com.zalrizo.net.service.interceptor.IServiceInterceptorChain;
import com.zalrizo.net.service.interceptor.IServiceInterceptorChainContext;
import com.zalrizo.net.service.interceptor.ServiceInterceptorChainContext;
import com.zalrizo.rmi.service.IRMIServiceOutwardMethodInfo;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Map;

public class RMIInvocationHandlerOutwardAdapter <MI> extends RMIOutwardAdapterBase implements IServiceInterceptor<MI> {

	private final static int maxAttempts = 3;

	private IRMIInvocationHandler handler;
	private RMIHandshake handshake;
	private Class<?> serviceInterface;

	public RMIInvocationHandlerOutwardAdapter(final RMIOutwardAdapterConfigProvider configProvider) {
		super(configProvider);
	}

	public void setServiceInterface(Class<?> serviceInterface) {
		this.serviceInterface = serviceInterface;
	}

	@Override
	public synchronized void connect() throws CannotConnectException {
		try {
			handler = (IRMIInvocationHandler)RMIUtilityFunctions.lookup(this);
		} catch (CannotConnectException e) {
			handler = null;
			throw e;
		}
		try {
			handshake = handler.handshake();
			handshake.checkMethods(this.serviceInterface);
		} catch (Exception e) {
			handler = null;
			throw new CannotConnectException(e);
		}
	}

	@Override
	public void disconnect() {
		// Do nothing
	}

	@Override
	public String getStringReference() {
		return RMIUtilityFunctions.object_to_string(handler);
	}

	@Override
	public Object invoke(
			MI methodInfo, 
			Object[] arguments,
			IServiceInterceptorChain<MI> chain,
			IServiceInterceptorChainContext context) throws Throwable {
		RMIException rmiException = null;
		int attempt = 0;
		// Retries happen only when the configuration has no remote reference; with a reference, a
		// single attempt is made. Example: the first call throws RemoteException and the handler
		// is cleared. attempt becomes 1, and with no reference a second attempt reconnects. After
		// three failures, the last exception is thrown.
		do {
			final IRMIInvocationHandler theHandler;
			final RMIHandshake theHandshake;
			synchronized(this) {
				if (handler == null) {
					try {
						connect();
					} catch (CannotConnectException e) {
						reportCannotConnectException(e);
						rmiException = new RMICannotConnectException(e);
					}
				}
				theHandler = handler;
				theHandshake = handshake;
			}
			// Copied under the lock, so another thread clearing handler does not affect this call.
			if (theHandler != null) {
				try {
					@SuppressWarnings("unchecked")
					final Map<String, Object> theAttributes =
						context != null ? ((ServiceInterceptorChainContext)context).getAttributesImpl() : null;
					int methodId;
					// Plain Method objects are resolved by name and parameter types; any other
					// method info computes its own ID from the handshake.
					if (methodInfo instanceof Method) {
						methodId = theHandshake.getMethodId((Method)methodInfo);
					} else {
						@SuppressWarnings("unchecked")
						final IRMIServiceOutwardMethodInfo theMI = (IRMIServiceOutwardMethodInfo)methodInfo;
						methodId = theMI.getMethodId(theHandshake);
					}
					RMIRemoteInvocation invocation = new RMIRemoteInvocation(methodId, arguments, theAttributes);
					return theHandler.invoke(invocation);
				}
				catch (CannotConnectException e) {
					GlobalSystem.getLogFacility().warning().write(e);
					rmiException = new RMICannotConnectException(e);
				}
				catch (RemoteException e) {
					GlobalSystem.getLogFacility().warning().write(e);
					rmiException = new RMIException(e);
					synchronized(this) {
						// Clears the handler only if no other thread has already replaced it
						// through a reconnect.
						if (handler == theHandler) {
							handler = null;
						}
					}
				} catch (Throwable t) {
					// Errors thrown by the remote method itself, and any other failure, propagate
					// at once without a retry.
					throw t;
				}
			}
		} while (++attempt < maxAttempts && isRemoteReferenceMissing());
		throw rmiException;
	}

	protected void reportCannotConnectException(CannotConnectException e) {
		GlobalSystem.getLogFacility().warning().write(e);
	}

	/**
	 * True when the remote reference is null or empty, the only case in which invoke retries.
	 */
	private boolean isRemoteReferenceMissing() {
		return configProvider_.getRemoteReference() == null ||
			configProvider_.getRemoteReference().length() == 0;
	}
}
