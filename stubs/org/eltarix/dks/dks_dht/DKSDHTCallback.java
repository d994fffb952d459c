// Stand-in for the overlay library.
package org.eltarix.dks.dks_dht;

import org.eltarix.dks.DKSObject;
import org.eltarix.dks.dks_marshal.DKSMessage;

/** What the overlay calls on the application for broadcast and routed messages. */
public interface DKSDHTCallback {

	/** @param value the value broadcast to every node. */
	void dhtBroadcastCallback(DKSObject value);

	/**
	 * @param identifier the key the message was routed to.
	 * @param msg the routed message.
	 * @return the answer to the sender, or null.
	 */
	DKSMessage dhtRouteCallback(long identifier, DKSMessage msg);

	/**
	 * @param identifier the key the message was routed to.
	 * @param msg the routed message, needing no answer.
	 */
	void dhtRouteCallbackAsync(long identifier, DKSMessage msg);
}
