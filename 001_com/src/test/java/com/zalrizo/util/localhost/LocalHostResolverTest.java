/*
 * Builds fake network interfaces in memory and checks which address LocalHostResolver picks from
 * XML settings that select by subnet list or by an interface-name pattern. An ambiguous subnet
 * leaves the host null after construction and fails only when the check method is called. An
 * ambiguous interface name fails already in the constructor.
 */
package com.zalrizo.util.localhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.xml.XMLData;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * The local address is the single IPv4 address of the interfaces in the configured subnets, or of
 * the interfaces whose name matches the configured pattern; none or several is a configuration
 * error.
 */
public class LocalHostResolverTest {

	private static LocalHostResolver.INetworkDataProvider interfaces(final String... nameAndAddresses) throws Exception {
		final List<LocalHostResolver.INetworkInterface> list = new ArrayList<LocalHostResolver.INetworkInterface>();
		for (String nic : nameAndAddresses) {
			final String[] parts = nic.split(" ");
			final List<InetAddress> addresses = new ArrayList<InetAddress>();
			for (String address : Arrays.copyOfRange(parts, 1, parts.length))
				addresses.add(InetAddress.getByName(address));
			list.add(new LocalHostResolver.INetworkInterface() {
				public String getName() {
					return parts[0];
				}

				public List<InetAddress> getAddresses() {
					return addresses;
				}
			});
		}
		// The provider hands out a new iterator over the same list on each call, so one provider
		// serves every resolver below.
		return new LocalHostResolver.INetworkDataProvider() {
			public Iterator<LocalHostResolver.INetworkInterface> iterator() {
				return list.iterator();
			}
		};
	}

	@Test
	public void addressIsPickedBySubnetOrInterfaceName() throws Exception {
		LocalHostResolver.INetworkDataProvider nics = interfaces("lo 127.0.0.1 ::1", "eth0 10.1.2.3", "eth1 192.168.7.5 10.2.0.9");
		assertEquals("10.1.2.3", new LocalHostResolver(XMLData.valueOf("<Net localHost=\"172.16.0.0/12,10.1.0.0/16\"/>"), nics).getHost().getHostAddress());
		assertEquals("192.168.7.5", new LocalHostResolver(XMLData.valueOf("<Net localHost=\"192.168.7.0/24\"/>"), nics).getHost().getHostAddress());
		assertEquals("127.0.0.1", new LocalHostResolver(XMLData.valueOf("<Net localNetworkInterface=\"l.*\"/>"), nics).getHost().getHostAddress());
		// A /0 subnet holds every address.
		assertEquals("10.1.2.3", new LocalHostResolver(XMLData.valueOf("<Net localHost=\"0.0.0.0/0\"/>"), interfaces("eth0 10.1.2.3")).getHost().getHostAddress());

		LocalHostResolver ambiguous = new LocalHostResolver(XMLData.valueOf("<Net localHost=\"10.0.0.0/8\"/>"), nics);
		assertNull(ambiguous.getHost());
		try {
			ambiguous.checkAndLogToFileResolvedLocalHostBySubnet();
			fail("two addresses in the subnet accepted");
		} catch (BadConfigInfoException e) {
			// expected
		}
		try {
			// eth1 has two IPv4 addresses, and this selection by name is rejected while the
			// resolver is being built.
			new LocalHostResolver(XMLData.valueOf("<Net localNetworkInterface=\"eth1\"/>"), nics);
			fail("two addresses of the interface accepted");
		} catch (BadConfigInfoException e) {
			// expected
		}
	}
}
