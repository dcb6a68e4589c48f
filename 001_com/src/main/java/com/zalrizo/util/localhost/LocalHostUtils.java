/*
 * Returns the local machine's host name; if the lookup fails it logs the error and returns
 * "<unknown>". main prints the result.
 */
package com.zalrizo.util.localhost;

import com.zalrizo.util.GlobalSystem;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class LocalHostUtils {

	public static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException ex) {

			GlobalSystem.getLogFacility().error().write(ex);
			return "<unknown>";
		}
	}

	public static void main(String[] args) {
		System.out.println(getLocalHostName());
	}
}
