package com.zalrizo.util.reflect.proxy2;

/**
 * Main interface of proxy
 */
public interface IProxy2 {

	/**
	 * @return Returns invocation handler for this proxy
	 */
	public IInvocationHandler getInvocationHandler();

}
