// Stand-in for the overlay library.
package org.eltarix.dks.dks_comm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/** The one TCP server socket of this process, on which the node gets its messages. */
public class ConnectionManager {

	private static ConnectionManager instance = null;

	private final ServerSocket serverSocket;

	private final WebServer webServer = new WebServer();

	/** A connection manager listening on serverSocket. */
	private ConnectionManager(ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
	}

	/**
	 * @param port the port to listen on.
	 * @param address the address to listen on.
	 * @return the connection manager of this process, bound on first call.
	 * @throws IOException when the socket cannot be bound.
	 */
	public static synchronized ConnectionManager getInstanceMultiHome(int port, InetAddress address) throws IOException {
		if (instance == null)
			instance = new ConnectionManager(new ServerSocket(port, 50, address));
		return instance;
	}

	/** @return the bound server socket. */
	public ServerSocket getServerSocket() {
		return serverSocket;
	}

	/** @return the node's status web server. */
	public WebServer getWebServer() {
		return webServer;
	}

	/** The node's status web server: it keeps what the program sets and serves nothing. */
	public static class WebServer {

		private String hostname, ip, port;

		/** @param hostname the node's hostname. */
		public void setHostname(String hostname) {
			this.hostname = hostname;
		}

		/** @param ip the node's IP address. */
		public void setIp(String ip) {
			this.ip = ip;
		}

		/** @param port the node's port. */
		public void setPort(String port) {
			this.port = port;
		}
	}
}
