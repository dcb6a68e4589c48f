package com.zalrizo.rmi;

import com.zalrizo.util.CannotConnectException;

/**
 * Gets a remote reference by handing the actual connection work to the given algorithm.
 */
public interface IRMIReferenceObtainer
{
	/**
	 *	Method should perform implementation specific action for roughly initialise remote reference class.
	 */
	public void connect(IConnectAlgorithm connectAlgorithm) throws CannotConnectException;
}
