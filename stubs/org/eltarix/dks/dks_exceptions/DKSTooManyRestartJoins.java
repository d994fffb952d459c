// Stand-in for the overlay library.
package org.eltarix.dks.dks_exceptions;

/** Thrown by a join when a join was refused too often because the ring changed under it. */
public class DKSTooManyRestartJoins extends Exception {

	/** @param message what happened. */
	public DKSTooManyRestartJoins(String message) {
		super(message);
	}
}
