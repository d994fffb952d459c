package org.eltarix.dks.planetlab;

/** Refreshes a node's liveness entry periodically. */
public class KeepAliveThread extends Thread {

	/** Seconds between two refreshes. */
	private final int seconds;

	/** The node to refresh. */
	private final PlanetLabDKS node;

	/**
	 * @param seconds seconds between two refreshes.
	 * @param node the node to refresh.
	 */
	public KeepAliveThread(int seconds, PlanetLabDKS node) {
		this.seconds = seconds;
		this.node = node;
	}

	/** Call node.sendKeepAlive() every "seconds" seconds, for ever. */
	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(seconds * 1000L);
			} catch (InterruptedException e) {
				// interrupt ok
			}
			node.sendKeepAlive();
		}
	}
}
