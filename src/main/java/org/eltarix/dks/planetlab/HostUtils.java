package org.eltarix.dks.planetlab;

/** Helpers for host addresses. */
public class HostUtils {

	/**
	 * @param ip a dotted IPv4 address.
	 * @return the address as its unsigned 32-bit value.
	 */
	public static long getIpAsLong(String ip) {
		long value = 0;
		for (String part : ip.split("\\."))
			value = (value << 8) | Integer.parseInt(part);
		return value;
	}
}
