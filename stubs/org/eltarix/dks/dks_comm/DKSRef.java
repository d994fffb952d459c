// Stand-in for the overlay library.
package org.eltarix.dks.dks_comm;

import java.io.Serializable;

/** The reference of a node: the IP and port it listens on, and its ID. */
public class DKSRef implements Serializable {

	private final String ip;

	private final int port;

	private final long id;

	/** A reference to the node with this id, listening on ip and port. */
	private DKSRef(String ip, int port, long id) {
		this.ip = ip;
		this.port = port;
		this.id = id;
	}

	/**
	 * @param ref a reference written as "dksref://IP:PORT/0/ID/0/0", the ID in decimal.
	 * @return the reference.
	 */
	public static DKSRef valueOf(String ref) {
		String[] parts = ref.split("/");
		String[] address = parts[2].split(":");
		return new DKSRef(address[0], Integer.parseInt(address[1]), Long.parseLong(parts[4]));
	}

	/** @return the IP address of the node. */
	public String getIP() {
		return ip;
	}

	/** @return the port the node listens on. */
	public int getPort() {
		return port;
	}

	/** @return the ID of the node. */
	public long getId() {
		return id;
	}

	/** @see java.lang.Object#equals(java.lang.Object) */
	@Override
	public boolean equals(Object other) {
		return other instanceof DKSRef && toString().equals(other.toString());
	}

	/** @see java.lang.Object#hashCode() */
	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	/** @see java.lang.Object#toString() */
	@Override
	public String toString() {
		return "dksref://" + ip + ":" + port + "/0/" + id + "/0/0";
	}
}
