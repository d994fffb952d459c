// Stand-in for the overlay library.
package org.eltarix.dks.dks_exceptions;

/** Thrown by a join when the node to join through does not answer. */
public class DKSRefNoResponse extends Exception {

	/** @param message what happened. */
	public DKSRefNoResponse(String message) {
		super(message);
	}
}
