package org.eltarix.dks.planetlab.messages;

/** The answer to a PING, carrying its timestamp and id back. */
public class PongMsg extends PingMsg {

	public static final String NAME = "PONG";

	/**
	 * @param timestamp the PING's sending time in milliseconds.
	 * @param msgId the PING's id.
	 */
	public PongMsg(long timestamp, long msgId) {
		super(timestamp, msgId);
	}
}
