package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.engine.IELTEngineProxyActivationHandler;

/**
 * The Class ELTAbstractEngineProxyActivationHandler is a subclass of the
 * {@link IELTEngineProxyActivationHandler} interface that avoids forcing
 * implementation of all the methods in the interface. <br>
 * <br>
 * Note: one can define derived of several abstract derived classes that
 * implement {@link IELTEngineProxyActivationHandler} with <tt>null</tt>
 * methods. But it does not seem correct to do so, because typed derived class
 * must know which methods are implemented and <tt>onPost</tt>/
 * <tt>onPreProxyActivation</tt> / <tt>onPreProxyDeactivation</tt> / <tt>onPostProxyDeactivation</tt> 
 * are not the methods that must be implemented often.<br>
 * 
 */
public abstract class ELTAbstractEngineProxyActivationHandler implements IELTEngineProxyActivationHandler {

	/**
	 * Empty bodies let a subclass override only the activation or deactivation phases it cares
	 * about.
	 */
	@Override
	public void onPreEngineProxyActivation() {}
	@Override
	public void onPostEngineProxyActivation() {}
	@Override
	public void onPreEngineProxyDeactivation() {}
	@Override
	public void onPostEngineProxyDeactivation() {}
}
