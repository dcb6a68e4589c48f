/*
 * Parses "address/prefix" text into an IPv4 address and a prefix mask, then tests other IPv4
 * addresses against it. The resolver calls isMask to decide whether a setting is a subnet, calls
 * getMask to build one, and then calls matches for each interface address. Host parts are resolved
 * through InetAddress.getByName, so a name rather than a literal may trigger a lookup.
 */
package com.zalrizo.util.localhost;

import com.zalrizo.bytes.ByteUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

final class InetMask {

	private final Inet4Address address;

	private final byte prefixLength;

	private final int network;

	private final int netmask;

	private InetMask(Inet4Address address, byte length) {

		this.address = address;
		this.prefixLength = length;
		this.network = toInt(address);
		// Keeps the top prefixLength bits, e.g. prefix 24 gives 0xFFFFFF00; at 32 the mask is all
		// ones, at 0 it is empty (shifted as a long: an int shift by 32 would not move).
		this.netmask = (int) (-1L << (32 - this.prefixLength));
	}

	/**
	 * True only when the text has a slash, the part before it resolves, and the part after it
	 * parses as a byte (-128..127); any exception, a failed lookup included, gives false.
	 */
	public static boolean isMask(String mask) {
		int index = mask.indexOf('/');
		if (index == -1) {
			return false;
		}
		try {
			InetAddress.getByName(mask.substring(0, index));
			Byte.parseByte(mask.substring(index + 1));
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Text without a slash becomes a single-host mask with prefix 32. An unparsable prefix throws
	 * NumberFormatException rather than UnknownHostException.
	 */
	public static InetMask getMask(String mask) throws UnknownHostException {
		String hostname;
		byte bits;
		int index = mask.indexOf('/');
		if (index == -1) {
			hostname = mask;
			bits = 32;
		} else {
			hostname = mask.substring(0, index);
			bits = Byte.parseByte(mask.substring(index + 1));
		}
		InetAddress address = InetAddress.getByName(hostname);
		return new InetMask((Inet4Address) address, bits);
	}

	/**
	 * Both sides pass through the same toInt, so only the bits kept by netmask are compared.
	 */
	public boolean matches(Inet4Address address) {
		int addr = toInt(address);
		return (this.network & this.netmask) == (addr & this.netmask);
	}

	public boolean matches(String host) throws UnknownHostException {
		Inet4Address address = (Inet4Address) InetAddress.getByName(host);
		return this.matches(address);
	}

	private static int toInt(Inet4Address address) {
		byte[] bytes = address.getAddress();
		return ByteUtils.bytesToInt(bytes, 0);
	}

	@Override
	public String toString() {
		return "[" + this.address.getHostAddress() + "/" + this.prefixLength
				+ "]";
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		InetMask other = (InetMask) obj;
		if ((this.network != other.network)
				|| (this.netmask != other.netmask)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return this.netmask + this.network;
	}

}
