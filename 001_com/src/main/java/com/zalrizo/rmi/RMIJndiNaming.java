/*
 * Thin wrapper over JndiNaming that fixes the protocol to "rmi" for register, unregister and
 * lookup. lookup casts the result to Remote, so a bound object of any other type fails with
 * ClassCastException.
 */
package com.zalrizo.rmi;

import com.zalrizo.util.JndiNaming;

import java.rmi.Remote;

public class RMIJndiNaming {

	private static final String protocol = "rmi";

	public static void register(String url, Remote serviceObject) throws Exception {
		JndiNaming.register(url, protocol, serviceObject);
	}

	public static void unregister(String url) throws Exception {
		JndiNaming.unregister(url, protocol);
	}

	public static Remote lookup(String url) throws Exception {
		Object serviceObject = JndiNaming.lookup(url, protocol);
		return (Remote)serviceObject;
	}
	
	public static Remote lookup(String url, int lookupTimeout) throws Exception {
		Object serviceObject = JndiNaming.lookup(url, protocol, lookupTimeout);
		return (Remote)serviceObject;
	}

}
