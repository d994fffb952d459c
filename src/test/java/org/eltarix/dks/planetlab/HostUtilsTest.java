package org.eltarix.dks.planetlab;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rule of the integer IP address. */
public class HostUtilsTest {

	/** An address at or above 128.0.0.0 stays positive: its unsigned 32-bit value. */
	@Test
	public void highAddressStaysUnsigned() {
		assertEquals(4294967294L, HostUtils.getIpAsLong("255.255.255.254"));
	}
}
