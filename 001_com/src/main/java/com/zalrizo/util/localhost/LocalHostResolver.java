/*
 * Picks the local IPv4 address from configuration. It reads the "localHost" setting first and the
 * "localNetworkInterface" setting second, each taken from a system property before the XML data.
 * If the first comma-separated token of localHost is address/prefix, that value is matched against
 * every interface address; otherwise it is resolved as a hostname. The interface setting is a
 * regular expression over interface names. Subnet resolution only records its matches, so
 * checkAndLogToFileResolvedLocalHostBySubnet must be called after construction to log them and to
 * fail on none or several.
 */
package com.zalrizo.util.localhost;

import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class LocalHostResolver {

	private final INetworkDataProvider dataProvider;

	private final InetAddress host;

	/**
	 * Holds whichever setting was used, for log and error messages; it is null when neither
	 * setting is present.
	 */
	private String configuredHost;

	private List<Map.Entry<InetMask, INetworkInterface>> acceptedEntries;

	private List<Map.Entry<InetMask, INetworkInterface>> rejectedEntries;

	private List<InetAddress> matchedAddresses;

	/**
	 * Set by resolveBySubnet. The three lists above are created only on that path, so they stay
	 * null otherwise.
	 */
	private boolean resolvingBySubnet = false;

	public LocalHostResolver(XMLData xmlData) {
		this(xmlData, new RealNetworkDataProvider());
	}

	LocalHostResolver(XMLData xmlData, INetworkDataProvider dataProvider) {

		this.dataProvider = dataProvider;

		this.configuredHost = getSetting(xmlData, "localHost");

		if (this.configuredHost != null) {
			if (InetMask.isMask(UtilityFunctions.getTokens(
					this.configuredHost, ",")[0])) {
				this.host = resolveBySubnet(this.configuredHost);
			} else {
				this.host = resolveByName(this.configuredHost);
			}
		} else {
			this.configuredHost = getSetting(xmlData, "localNetworkInterface");
			if (this.configuredHost != null) {
				this.host = resolveByInterface(this.configuredHost);
			} else {
				this.host = null;
			}
		}
	}

	public InetAddress getHost() {
		return this.host;
	}

	/**
	 * Does nothing unless subnet resolution ran. When it did, it logs each accepted and rejected
	 * pairing and throws when the match count is not exactly one, which is the case where the
	 * constructor left host null.
	 */
	public void checkAndLogToFileResolvedLocalHostBySubnet() {
		if (resolvingBySubnet) {
			GlobalSystem.getLogFacility().debug().write(
					"Trying to resolve local IP by subnet: "
							+ this.configuredHost, false);

			this.acceptedEntries
					.stream()
					.forEach(
							acceptedEntry -> GlobalSystem
									.getLogFacility()
									.debug()
									.write(
											"Found NIC: "
													+ acceptedEntry.getValue()
															.getName() + " IP:"
													+ acceptedEntry.getValue()
															.getAddresses()
													+ " Accepted by subnet:"
													+ acceptedEntry.getKey(),
											false));

			this.rejectedEntries
					.stream()
					.forEach(
							rejectedEntry -> GlobalSystem
									.getLogFacility()
									.debug()
									.write(
											"Found NIC: "
													+ rejectedEntry.getValue()
															.getName() + " IP:"
													+ rejectedEntry.getValue()
															.getAddresses()
													+ " Not accepted by subnet:"
													+ rejectedEntry.getKey(),
											false));

			// An address matched by two listed subnets is counted twice and lands in the "many"
			// branch.
			if (this.matchedAddresses.isEmpty()) {
				throw new BadConfigInfoException(
						"Cannot find local host address for subnet "
								+ this.configuredHost);
			} else if (this.matchedAddresses.size() > 1) {
				throw new BadConfigInfoException(
						"There are many local addresses for subnet "
								+ this.configuredHost + ": "
								+ this.matchedAddresses.toString());
			} else {
				GlobalSystem.getLogFacility().debug().write(
						"LocalHost: " + this.matchedAddresses.get(0), false);
			}
		}
	}

	/**
	 * A system property of the same name overrides the XML attribute; a null xmlData leaves only
	 * the property.
	 */
	private static String getSetting(XMLData xmlData, String paramName) {
		String param = System.getProperty(paramName, null);
		if (param == null) {
			if (xmlData != null) {
				param = xmlData.getAttributeStringValue(paramName, null);
			}
		}
		return param;
	}

	/**
	 * Every subnet is tried against every IPv4 address of every interface, and all matches are
	 * collected rather than stopping at the first. Non-IPv4 addresses are skipped without being
	 * logged as rejected. Zero or several matches return null here; the error is raised later by
	 * checkAndLogToFileResolvedLocalHostBySubnet.
	 */
	private InetAddress resolveBySubnet(String value) {
		try {
			resolvingBySubnet = true;
			String[] tokens = UtilityFunctions.getTokens(value, ",");
			this.matchedAddresses = new ArrayList<InetAddress>();
			this.acceptedEntries = new ArrayList<Map.Entry<InetMask, INetworkInterface>>();
			this.rejectedEntries = new ArrayList<Map.Entry<InetMask, INetworkInterface>>();
			for (String subnet : tokens) {
				InetMask mask = InetMask.getMask(subnet);
				GlobalSystem.getLogFacility().debug().write(
						"Trying to resolve local IP by subnet: " + mask);
				for (INetworkInterface nic : this.dataProvider) {
					for (InetAddress address : nic.getAddresses()) {
						if (address instanceof Inet4Address) {
							Inet4Address inet4 = (Inet4Address) address;
							if (mask.matches(inet4)) {
								GlobalSystem.getLogFacility().debug().write(
										"Found NIC: " + nic.getName()
												+ ", IP: "
												+ address.getHostAddress()
												+ " Accepted by subnet: "
												+ mask);
								this.matchedAddresses.add(inet4);
								this.acceptedEntries.add(new AbstractMap.SimpleEntry(mask,
										nic));
							} else {
								GlobalSystem.getLogFacility().debug().write(
										"Found NIC: " + nic.getName()
												+ ", IP: "
												+ address.getHostAddress()
												+ " Not accepted by subnet: "
												+ mask);
								this.rejectedEntries.add(new AbstractMap.SimpleEntry<InetMask, INetworkInterface>(
										mask, nic));
							}
						}
					}
				}
			}
			if (this.matchedAddresses.isEmpty()) {
				return null;
			} else if (this.matchedAddresses.size() > 1) {
				return null;
			} else {
				return this.matchedAddresses.get(0);
			}
		} catch (UnknownHostException ex) {
			// Only a failed host lookup in a subnet token lands here; a bad prefix escapes as
			// NumberFormatException.
			throw new BadConfigInfoException("Incorrect subnet mask '" + value
					+ "'");
		}
	}

	/**
	 * A name that cannot be resolved is logged as a warning and leaves host null instead of
	 * failing construction.
	 */
	private InetAddress resolveByName(String hostname) {
		try {
			return InetAddress.getByName(hostname);
		} catch (UnknownHostException ex) {
			GlobalSystem.getLogFacility().warning().write(0, ex);
			return null;
		}
	}

	/**
	 * The pattern must match the whole name. With the real provider that name is "name: display
	 * name", so a value like "eth0.*" is needed to select eth0. Unlike subnet resolution, zero or
	 * several IPv4 addresses fail here at once.
	 */
	private InetAddress resolveByInterface(String value) {
		List<InetAddress> addresses = new ArrayList<InetAddress>();
		Pattern pattern = Pattern.compile(value);
		for (INetworkInterface nic : this.dataProvider) {
			if (pattern.matcher(nic.getName()).matches()) {
				for (InetAddress address : nic.getAddresses()) {
					if (address instanceof Inet4Address) {
						addresses.add(address);
					}
				}
			}
		}
		if (addresses.isEmpty()) {
			throw new BadConfigInfoException(
					"Cannot find local network interface for interface name '"
							+ value + "'");
		} else if (addresses.size() > 1) {
			throw new BadConfigInfoException(
					"There are many local addresses for interface name '"
							+ value + "': " + addresses);
		} else {
			return addresses.get(0);
		}
	}

	/**
	 * Takes one snapshot of the interface list at construction, while each getAddresses call reads
	 * that interface's current addresses. If enumeration throws SocketException, the error is
	 * logged and the provider iterates an empty list.
	 */
	private static class RealNetworkDataProvider implements
			INetworkDataProvider {

		private final List<INetworkInterface> interfaces;

		RealNetworkDataProvider() {
			this.interfaces = new ArrayList<INetworkInterface>();
			try {
				for (final NetworkInterface ni : Collections.list(NetworkInterface
						.getNetworkInterfaces())) {
					this.interfaces.add(new INetworkInterface() {

						@Override
						public List<InetAddress> getAddresses() {
							return Collections.list(ni.getInetAddresses());
						}

						@Override
						public String getName() {
							return ni.getName() + ": " + ni.getDisplayName();
						}

					});
				}
			} catch (SocketException ex) {
				GlobalSystem.getLogFacility().error().write(0, ex);
			}
		}

		@Override
		public Iterator<INetworkInterface> iterator() {
			return this.interfaces.iterator();
		}
	}

	static interface INetworkDataProvider extends
			Iterable<INetworkInterface> {
	}

	static interface INetworkInterface {

		public String getName();

		public List<InetAddress> getAddresses();

	}

	/**
	 * Prints every interface name and its addresses as this class sees them, which helps when
	 * writing a localNetworkInterface pattern.
	 */
	public static void main(String... args) {
		System.out.println("----- Begin of the list -----");
		for (INetworkInterface nic : new RealNetworkDataProvider()) {
			System.out.println("Name: " + nic.getName());
			if (!nic.getAddresses().isEmpty()) {
				System.out.println("Addrs: " + nic.getAddresses());
			}
			System.out.println();
		}
		System.out.println("----- End of the list -----");
	}

}
