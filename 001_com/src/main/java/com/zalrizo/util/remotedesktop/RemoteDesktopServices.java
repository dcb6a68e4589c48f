package com.zalrizo.util.remotedesktop;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The client of the remote desktop session this process runs in. The client's host name is the
 * remoteDesktopClientName system property, else the CLIENTNAME variable the remote desktop host
 * sets for the session, else this host's name; its address is the remoteDesktopClientAddress
 * system property, else the address of that host name.
 */
public final class RemoteDesktopServices {

	public static final String CLIENT_NAME_PROPERTY = "remoteDesktopClientName";
	public static final String CLIENT_ADDRESS_PROPERTY = "remoteDesktopClientAddress";

	private RemoteDesktopServices() {
	}

	public static String getClientName() throws UnknownHostException {
		String name = System.getProperty(CLIENT_NAME_PROPERTY);
		// An empty value is treated as missing at every step.
		if (name == null || name.isEmpty())
			name = System.getenv("CLIENTNAME");
		if (name == null || name.isEmpty())
			name = InetAddress.getLocalHost().getHostName();
		return name;
	}

	public static InetAddress getClientAddress() throws UnknownHostException {
		String address = System.getProperty(CLIENT_ADDRESS_PROPERTY);
		// A name that does not resolve throws UnknownHostException. An address literal is parsed
		// without a lookup.
		return InetAddress.getByName(address != null && !address.isEmpty() ? address : getClientName());
	}
}
