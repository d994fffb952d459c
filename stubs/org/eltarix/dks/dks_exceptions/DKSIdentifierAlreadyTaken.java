// Stand-in for the overlay library.
package org.eltarix.dks.dks_exceptions;

/** Thrown by a join when the node responsible for the joining ID has that same ID. */
public class DKSIdentifierAlreadyTaken extends Exception {

	/** @param message what happened. */
	public DKSIdentifierAlreadyTaken(String message) {
		super(message);
	}
}
