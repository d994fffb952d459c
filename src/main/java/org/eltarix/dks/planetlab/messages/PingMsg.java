package org.eltarix.dks.planetlab.messages;

import org.eltarix.dks.dks_marshal.DKSMessage;

/** A PING sent directly to a node to measure the IP round-trip time. */
public class PingMsg extends DKSMessage {

	public static final String NAME = "PING";

	/** The sending time in milliseconds. */
	private final long timestamp;

	/** The id of the sender's pending operation. */
	private final long msgId;

	/** A PING sent at timestamp for the sender's pending operation msgId. */
	public PingMsg(long timestamp, long msgId) {
		this.timestamp = timestamp;
		this.msgId = msgId;
	}

	/** @return the sending time in milliseconds. */
	public long getTimestamp() {
		return timestamp;
	}

	/** @return the id of the sender's pending operation. */
	public long getMsgId() {
		return msgId;
	}
}
