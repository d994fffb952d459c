// Stand-in for the overlay library.
package org.eltarix.dks.dks_dht;

import org.eltarix.dks.dks_comm.ConnectionManager;
import org.eltarix.dks.dks_comm.DKSOverlayAddress;
import org.eltarix.dks.dks_node.DKSNode;

/** The overlay as the application sees it: a ring node that listens from the start. */
public class DKSDHTImpl extends DKSNode {

	/** The ring node. */
	public final DKSNode myDKSImpl = this;

	/**
	 * @param cm the connection manager, whose socket the node listens on.
	 * @param address the node's overlay address, holding its ID.
	 * @param callback the application.
	 */
	public DKSDHTImpl(ConnectionManager cm, DKSOverlayAddress address, DKSDHTCallback callback) {
		super(cm.getServerSocket(), address.getId());
	}
}
