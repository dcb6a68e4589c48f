package com.zalrizo.util.data;

import com.zalrizo.util.ReflectionUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Wrapper;

/**
 * Implements threadsafe wrapper for any wrapped object. In fact only
 * able to wrap some specific well-known types (Connection object and objects produced from it).
 * Uses dynamic proxying internally.
 */
public class SQLSynchronizedConnection implements InvocationHandler {
	
	private Wrapper target;
	private Object lock;
	
	/**
	 * @param target
	 */
	public SQLSynchronizedConnection(Object target) {
		// The target itself becomes the lock. The cast throws ClassCastException when the target
		// is not a java.sql.Wrapper.
		this((Wrapper)target, target);
	}
	
	/**
	 * @param target
	 * @param guard
	 */
	public SQLSynchronizedConnection(Wrapper target, Object guard) {
		this.target = target;
		this.lock = guard;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method, java.lang.Object[])
	 */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// execute synchronized
		Object result = null;
		try {
			// Every proxy derived from one connection shares this lock, so calls on the
			// connection, its statements and their result sets are serialized against each other.
			synchronized(this.lock) {
				result = method.invoke(this.target, args);
			}
		} catch (InvocationTargetException e) {
		    // This unwraps the reflective exception so callers see the original SQLException or
		    // runtime exception.
		    throw e.getTargetException();
		}
		// check return value and embed it to synchronized wrapper if needed
		Class returnType = method.getReturnType();
		// Wrapping depends on the declared return type, not the runtime class. createStatement,
		// prepareStatement and executeQuery results get wrapped; null results and methods declared
		// to return Object are returned unwrapped.
		if (null != result && 
			(Statement.class.isAssignableFrom(returnType) || 
			 ResultSet.class.isAssignableFrom(returnType))) {
			// The proxy implements every interface of the actual result class, so casts to
			// driver-specific interfaces keep working.
			result = Proxy.newProxyInstance(
					Thread.currentThread().getContextClassLoader(),
					ReflectionUtils.getAllImplementedInterfaces(result.getClass()),
					new SQLSynchronizedConnection((Wrapper)result, this.lock));
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// This describes the handler, not the proxy or the wrapped target.
		return identify(this);
	}
	
	/**
	 * @param object
	 * @return simple class name and identity hash code of the object
	 */
	private String identify(Object object) {
		return 	new StringBuilder(64)
			.append(object.getClass().getSimpleName())
			.append("@")
			.append(Integer.toHexString(System.identityHashCode(object)))
			.toString();
	}
	
}
