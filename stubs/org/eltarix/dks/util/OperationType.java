// Stand-in for the overlay library.
package org.eltarix.dks.util;

/** The kinds of pending operation. */
public enum OperationType {
	FINDTYPE
}
