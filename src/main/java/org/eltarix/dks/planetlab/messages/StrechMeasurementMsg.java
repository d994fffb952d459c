package org.eltarix.dks.planetlab.messages;

import org.eltarix.dks.dks_comm.DKSRef;
import org.eltarix.dks.dks_marshal.DKSMessage;

/** A stretch measurement of a node that cannot reach the database, sent to one that can. */
public class StrechMeasurementMsg extends DKSMessage {

	public static final String NAME = "STRECH_MEASUREMENT";

	private final String fromHostname;

	private final DKSRef fromDKSRef;

	private final long fromIp;

	private final long toIp;

	private final int dksRttMs;

	private final int ipRttMs;

	/** A measurement from the source with these values. */
	public StrechMeasurementMsg(String fromHostname, DKSRef fromDKSRef, long fromIp, long toIp, int dksRttMs,
			int ipRttMs) {
		this.fromHostname = fromHostname;
		this.fromDKSRef = fromDKSRef;
		this.fromIp = fromIp;
		this.toIp = toIp;
		this.dksRttMs = dksRttMs;
		this.ipRttMs = ipRttMs;
	}

	/** @return the hostname of the source. */
	public String getFromHostname() {
		return fromHostname;
	}

	/** @return the DKSRef of the source. */
	public DKSRef getFromDKSRef() {
		return fromDKSRef;
	}

	/** @return integer IP address of source. */
	public long getFromIp() {
		return fromIp;
	}

	/** @return integer IP address of destination. */
	public long getToIp() {
		return toIp;
	}

	/** @return round-trip-time in milliseconds as measured in the DKS overlay. */
	public int getDksRttMs() {
		return dksRttMs;
	}

	/** @return round-trip-time in milliseconds using the direct IP link. */
	public int getIpRttMs() {
		return ipRttMs;
	}
}
