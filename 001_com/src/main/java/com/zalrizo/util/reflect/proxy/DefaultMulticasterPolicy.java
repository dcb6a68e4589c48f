/*
 * A multicast policy that sends each call to every listener and, for mapped methods, unwinds after
 * a failure. Unmapped calls to handler methods go from last listener to first; other calls start
 * from the first. Each listener exception is recorded and passed to exceptionOccured while
 * dispatch continues, and finish rethrows the first one or returns the return type's default, so
 * listener results are discarded.
 */
package com.zalrizo.util.reflect.proxy;

import com.zalrizo.util.ReflectionUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DefaultMulticasterPolicy implements IMulticasterPolicy {
	private final Class<?>                targetInterface;
	private final Map<Method, Method>     methodMappings = new LinkedHashMap<Method, Method>();
	private final Set<Method>             handlerMethods = new LinkedHashSet<Method>();

	public DefaultMulticasterPolicy(Class<?> targetInterface) {
		if(!targetInterface.isInterface()) {
			throw new IllegalArgumentException(targetInterface + " is not an interface");
		}
		this.targetInterface = targetInterface;
	}

	/**
	 * The handler must take no parameters or exactly the target's, and both must be declared by
	 * the interface or one of its supertypes.
	 */
	public DefaultMulticasterPolicy add(Method target, Method handler) {
		Class<?>[] targetPTypes = target.getParameterTypes(), handlerPTypes = handler.getParameterTypes();

		if(!target.getDeclaringClass().isAssignableFrom(this.targetInterface)) {
			throw new IllegalArgumentException(target + " is not a method of " + this.targetInterface);
		} else if(!handler.getDeclaringClass().isAssignableFrom(this.targetInterface)) {
			throw new IllegalArgumentException(handler + " is not a method of " + this.targetInterface);
		} else if(handlerPTypes.length != 0 && !Arrays.equals(handlerPTypes, targetPTypes)) {
			throw new IllegalArgumentException(handler + " does not match " + target);
		}

		// A second mapping for the same target replaces the first; the handler set keeps each
		// handler once.
		this.methodMappings.put(target, handler);
		this.handlerMethods.add(handler);

		return this;
	}

	public DefaultMulticasterPolicy add(String targetMethodName, String handlerMethodName, boolean noArgHandler, Class<?>... parameterTypes) {
		try {
			return add(this.targetInterface.getMethod(targetMethodName, parameterTypes), this.targetInterface.getMethod(handlerMethodName, noArgHandler ? new Class<?>[0] : parameterTypes));
		} catch(NoSuchMethodException e) {
			throw (NoSuchMethodError)new NoSuchMethodError(e.getMessage()).initCause(e);
		}
	}

	public IProcessor start(Method method, Object[] args) {
		Method fallbackMethod = this.methodMappings.get(method);

		return fallbackMethod == null ? new DefaultProcessor(!handlerMethods.contains(method), method, args) : new InitializeProcessor(true, method, fallbackMethod, args);
	}

	class DefaultProcessor implements IProcessor {
		protected boolean    forward_;
		protected Method     method_;
		protected Object[]   args_;
		protected Throwable  exc_;

		DefaultProcessor(boolean fwDir, Method method, Object[] args) {
			this.forward_ = fwDir;
			this.method_ = method;
			this.args_ = args;
		}

		public boolean forward() {
			return this.forward_;
		}

		public Method method() {
			return this.method_;
		}

		public Object[] args() {
			return this.args_;
		}

		/**
		 * Only the first exception is kept for finish, but the hook sees every one; returning
		 * false keeps dispatch going.
		 */
		public boolean exception(Throwable e) {
			if(this.exc_ == null) {
				exc_ = e;
			}
			exceptionOccured(e);
			return false;
		}

		public boolean normal(Object rc) {
			return false;
		}

		public Object finish() throws Throwable {
			if(this.exc_ != null) {
				throw this.exc_;
			} else {
				return ReflectionUtils.getDefaultReturnValue(this.method_.getReturnType());
			}
		}
	}

	/**
	 * On a mapped call the first failure reverses direction and switches to the handler: with
	 * listeners 0, 1, 2 and 1 throwing, the loop next calls the handler on 0, then finish
	 * rethrows.
	 */
	class InitializeProcessor extends DefaultProcessor {
		private Method fallbackMethod;

		InitializeProcessor(boolean fwDir, Method targetMethod, Method fallbackMethod, Object[] args) {
			super(fwDir, targetMethod, args);
			this.fallbackMethod = fallbackMethod; 
		}

		public boolean forward() {
			// != binds tighter than ^, so this is forward_ XOR whether an exception happened.
			return this.forward_ ^ this.exc_ != null;
		}

		public Method method() {
			return this.exc_ == null ? this.method_ : this.fallbackMethod;
		}

		public boolean exception(Throwable e) {
			// A no-argument handler gets an empty argument array, set once at the first failure.
			if(this.exc_ == null && fallbackMethod.getParameterTypes().length == 0) {
				this.args_ = new Object[0];
			}
			return super.exception(e);
		}
	};

	/**
	 * Hook for subclasses; runs for every listener exception.
	 */
	protected void exceptionOccured(Throwable exc) {}
}
