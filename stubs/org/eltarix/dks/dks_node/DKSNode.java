// Stand-in for the overlay library.
package org.eltarix.dks.dks_node;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.eltarix.dks.dks_comm.DKSRef;
import org.eltarix.dks.dks_exceptions.DKSIdentifierAlreadyTaken;
import org.eltarix.dks.dks_exceptions.DKSRefNoResponse;
import org.eltarix.dks.dks_exceptions.DKSTooManyRestartJoins;
import org.eltarix.dks.dks_marshal.DKSMarshal;
import org.eltarix.dks.dks_marshal.DKSMessage;

/**
 * A ring node: it answers for the keys in (its predecessor, itself], and talks to other nodes over TCP, one request
 * a connection.
 */
public class DKSNode {

	/** The size of the identifier space. */
	public static final long N = 1L << 32;

	private static Logger log = Logger.getLogger(DKSNode.class);

	/** Connect timeout in milliseconds. */
	private static final int connectTimeout = 5000;

	/** Joins refused more often than this give up. */
	private static final int maxRestartJoins = 3;

	private final DKSRef myRef;

	private final DKSMarshal marshal = new DKSMarshal();

	private DKSRef successor = null;

	private DKSRef predecessor = null;

	/** Start listening on the bound serverSocket, as the node with this id. */
	public DKSNode(ServerSocket serverSocket, long id) {
		myRef = DKSRef.valueOf("dksref://" + serverSocket.getInetAddress().getHostAddress() + ":"
				+ serverSocket.getLocalPort() + "/0/" + Math.floorMod(id, N) + "/0/0");
		new Thread(() -> {
			while (true)
				try {
					Socket socket = serverSocket.accept();
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					log.error(e.getMessage());
				}
		}).start();
	}

	/** @return the marshal that hands arriving messages to their handlers. */
	public DKSMarshal getDKSMarshal() {
		return marshal;
	}

	/** Make a new ring of this node alone. */
	public synchronized void create() {
		successor = myRef;
		predecessor = myRef;
	}

	/**
	 * Join the ring through ref: the node responsible for this node's ID takes it as predecessor, and the old
	 * predecessor takes it as successor.
	 */
	public void join(DKSRef ref) throws DKSRefNoResponse, DKSIdentifierAlreadyTaken, DKSTooManyRestartJoins {
		try {
			for (int restarts = 0; restarts <= maxRestartJoins; restarts++) {
				DKSRef responsible = walk(ref, myRef.getId());
				if (responsible.getId() == myRef.getId())
					throw new DKSIdentifierAlreadyTaken("ID " + myRef.getId() + " is taken by " + responsible);
				DKSRef oldPredecessor = (DKSRef) call(responsible, "predecessor", null);
				if (oldPredecessor != null) {
					synchronized (this) {
						successor = responsible;
						predecessor = oldPredecessor;
					}
					call(oldPredecessor, "successor", null);
					return;
				}
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new DKSRefNoResponse("No response joining through " + ref + ": " + e.getMessage());
		}
		throw new DKSTooManyRestartJoins("Join of " + myRef + " refused more than " + maxRestartJoins + " times");
	}

	/** @return the node responsible for the key, null when a node on the way does not answer. */
	public DKSRef findResponsible(long key) {
		try {
			return walk(myRef, Math.floorMod(key, N));
		} catch (IOException | ClassNotFoundException e) {
			log.error("Lookup of " + key + " failed: " + e.getMessage());
			return null;
		}
	}

	/** Send a message one way to ref; when ref does not answer the message is dropped. */
	public void send(DKSRef ref, DKSMessage msg) {
		try {
			call(ref, "message", msg);
		} catch (IOException | ClassNotFoundException e) {
			log.error("Dropped " + msg.getClass().getSimpleName() + " to " + ref + ": " + e.getMessage());
		}
	}

	/** Walk the ring from a node, successor by successor, to the node responsible for a key. */
	private DKSRef walk(DKSRef from, long key) throws IOException, ClassNotFoundException {
		DKSRef next;
		while (!(next = (DKSRef) call(from, "find", key)).equals(from))
			from = next;
		return from;
	}

	/** @return the answer of the node to one request, null for a message. */
	private Object call(DKSRef ref, String request, Object argument) throws IOException, ClassNotFoundException {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(ref.getIP(), ref.getPort()), connectTimeout);
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(new Object[] { request, myRef, argument });
			out.flush();
			return request.equals("message") ? null : new ObjectInputStream(socket.getInputStream()).readObject();
		}
	}

	/** Answer one request, or hand one message to its handler. */
	private void serve(Socket socket) {
		try (socket) {
			Object[] request = (Object[]) new ObjectInputStream(socket.getInputStream()).readObject();
			DKSRef source = (DKSRef) request[1];
			Object answer = null;
			switch ((String) request[0]) {
			case "find":
				answer = answer((Long) request[2]);
				break;
			case "predecessor":
				answer = takePredecessor(source);
				break;
			case "successor":
				synchronized (this) {
					successor = source;
				}
				break;
			default:
				marshal.deliver(source, (DKSMessage) request[2]);
				return;
			}
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(answer);
			out.flush();
		} catch (IOException | ClassNotFoundException e) {
			log.error("Bad request: " + e.getMessage());
		}
	}

	/** @return this node when it is responsible for the key, else its successor. */
	private synchronized DKSRef answer(long key) {
		return between(key, predecessor.getId(), myRef.getId()) ? myRef : successor;
	}

	/** @return the old predecessor, replaced by the joining node when it lies between them, else null. */
	private synchronized DKSRef takePredecessor(DKSRef joining) {
		if (!between(joining.getId(), predecessor.getId(), myRef.getId()))
			return null;
		DKSRef old = predecessor;
		predecessor = joining;
		return old;
	}

	/** @return whether key lies in (from, to] on the ring; (x, x] is the whole ring. */
	private static boolean between(long key, long from, long to) {
		return from < to ? from < key && key <= to : key > from || key <= to;
	}
}
