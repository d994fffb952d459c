package org.eltarix.dks.planetlab.messages;

import java.util.ArrayList;

import org.eltarix.dks.dks_comm.DKSRef;
import org.eltarix.dks.dks_marshal.DKSMessage;

/** A request for the live directly-connected nodes, the reply listing them, or the choice of one as entry point. */
public class LiveNodesMsg extends DKSMessage {

	public static final String NAME = "LIVE_NODES";

	/** The kinds of live nodes message. */
	public enum Type {
		REQUEST, REPLY, CHOICE
	}

	private final Type type;

	private final int size;

	private final ArrayList<DKSRef> refs;

	/** A message of this type holding size nodes in refs, null in a REQUEST. */
	public LiveNodesMsg(Type type, int size, ArrayList<DKSRef> refs) {
		this.type = type;
		this.size = size;
		this.refs = refs;
	}

	/** @return the kind of message. */
	public Type getType() {
		return type;
	}

	/** @return the number of nodes. */
	public int getSize() {
		return size;
	}

	/** @return the nodes. */
	public ArrayList<DKSRef> getRefs() {
		return refs;
	}
}
