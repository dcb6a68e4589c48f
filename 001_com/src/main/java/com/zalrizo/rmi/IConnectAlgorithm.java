package com.zalrizo.rmi;

import com.zalrizo.util.CannotConnectException;

/**
 * Interface of algorithm for obtaining reference to remote object.
 *
 */
public interface IConnectAlgorithm
{
	/**
	  * Obtains reference to RMI object. 
	  * @throws CannotConnectException cannot get connected to server
	  *
	  */
	 public void connect() throws CannotConnectException;
}
