/*
 * Connects by handing the work to the given algorithm, unchanged.
 */
package com.zalrizo.rmi;

import com.zalrizo.util.CannotConnectException;

public class RMIReferenceObtainer implements IRMIReferenceObtainer {
	public void connect(IConnectAlgorithm connectAlgorithm)
			throws CannotConnectException {
		connectAlgorithm.connect();
	}
}
