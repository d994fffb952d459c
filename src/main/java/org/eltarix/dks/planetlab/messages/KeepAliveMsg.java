package org.eltarix.dks.planetlab.messages;

import org.eltarix.dks.dks_marshal.DKSMessage;

/** The liveness entry of a node that cannot reach the database, sent to one that can. */
public class KeepAliveMsg extends DKSMessage {

	public static final String NAME = "KEEP_ALIVE";

	private final long longIp;

	private final String hostname;

	private final String ip;

	private final int port;

	private final long id;

	private final boolean dc;

	/** A liveness entry of the node with these values. */
	public KeepAliveMsg(long longIp, String hostname, String ip, int port, long id, boolean dc) {
		this.longIp = longIp;
		this.hostname = hostname;
		this.ip = ip;
		this.port = port;
		this.id = id;
		this.dc = dc;
	}

	/** @return the integer IP address. */
	public long getLongIp() {
		return longIp;
	}

	/** @return the node's hostname. */
	public String getHostname() {
		return hostname;
	}

	/** @return the node's IP address. */
	public String getIp() {
		return ip;
	}

	/** @return the node's port number. */
	public int getPort() {
		return port;
	}

	/** @return the node's DKS ID. */
	public long getId() {
		return id;
	}

	/** @return the node's direct-connection status. */
	public boolean isDc() {
		return dc;
	}
}
