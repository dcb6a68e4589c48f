/*
 * Per call, a processor chooses direction, method and arguments for each listener, reacts to
 * results, and supplies the proxy's return value.
 */
package com.zalrizo.util.reflect.proxy;

import java.lang.reflect.Method;

public interface IMulticasterPolicy {
	public interface IProcessor {
		public boolean     forward();
		public Method      method();
		public Object[]    args();
		public boolean     normal(Object rc);
		public boolean     exception(Throwable exc);
		public Object      finish() throws Throwable;
	}

	public IProcessor start(Method meth, Object[] ar);
}
