/*
 * Static helpers over java.rmi.Naming. register replaces any existing binding. lookup keeps
 * retrying while the name is unbound, until a timeout in milliseconds has passed.
 */
package com.zalrizo.rmi;

import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;

public final class RMINaming {
	
	private static final int defaultSleepTimeout = 5;
	private static final int defaultLookupTimeout = 50;

	private static long sleepTimeoutMillis = defaultSleepTimeout*1000/*millis*/;  


	public static void register(String url, Remote serviceObject) throws Exception {
		Naming.rebind(url, serviceObject);
	}

	public static void unregister(String url) throws Exception {
		Naming.unbind(url);
	}

	public static Remote lookup(String url) throws Exception {
		return lookup(url, defaultLookupTimeout);
	}
	
	public static Remote lookup(String url, int timeoutMillis) throws Exception {
		long start = System.currentTimeMillis(); 

		// retries while the name is not bound until the timeout expires
		while (true) {
			// Only NotBoundException is retried, immediately and with no pause; any other failure
			// ends the call at once. With the default 50 ms, a name bound 20 ms after the start is
			// found; otherwise the exception is rethrown once 50 ms have passed.
			try {
				return Naming.lookup(url);
			}
			catch (NotBoundException e) {
				if (start + timeoutMillis < System.currentTimeMillis()) {
					throw e;
				}
			}
		}
	}

	/** returns seconds */
	public static int getSleepTimeout() {
		// The timeout is stored in milliseconds, and integer division returns whole seconds, e.g.
		// 5000 becomes 5.
		long millisToSeconds = sleepTimeoutMillis/1000;
		return (int) millisToSeconds;
	}

	public static void setSleepTimeout(int sleepTimeout) {
		RMINaming.sleepTimeoutMillis = sleepTimeout * 1000;
	}

}
