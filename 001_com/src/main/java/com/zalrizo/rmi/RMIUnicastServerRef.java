/*
 * A server ref whose client stubs carry an RMIUnicastRef, so their calls get logged and counted.
 */
package com.zalrizo.rmi;

import java.rmi.server.RemoteRef;

import sun.rmi.server.UnicastServerRef;

public class RMIUnicastServerRef extends UnicastServerRef {

	/**
	 * Creates a server ref.
	 */	
	public RMIUnicastServerRef(int port){
		super(port);
	}
	
	/**
	 * Wraps this server's live reference in a new RMIUnicastRef.
	 */
	protected RemoteRef getClientRef() {
		return new RMIUnicastRef(super.ref);
	}
}
