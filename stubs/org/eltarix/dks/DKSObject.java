// Stand-in for the overlay library.
package org.eltarix.dks;

/** A value carried by the overlay; only a parameter type here. */
public class DKSObject {
}
