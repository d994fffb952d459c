// Stand-in for the overlay library.
package org.eltarix.dks.dks_comm;

/** The overlay address of a node, written as "DKSOverlay://0/ID/0". */
public class DKSOverlayAddress {

	private final long id;

	/** @param address the overlay address. */
	public DKSOverlayAddress(String address) {
		id = Long.parseLong(address.split("/")[3]);
	}

	/** @return the ID of the node. */
	public long getId() {
		return id;
	}
}
