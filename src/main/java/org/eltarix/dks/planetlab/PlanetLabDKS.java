package org.eltarix.dks.planetlab;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Random;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.eltarix.dks.DKSObject;
import org.eltarix.dks.dks_comm.ConnectionManager;
import org.eltarix.dks.dks_comm.DKSOverlayAddress;
import org.eltarix.dks.dks_comm.DKSRef;
import org.eltarix.dks.dks_dht.DKSDHTCallback;
import org.eltarix.dks.dks_dht.DKSDHTImpl;
import org.eltarix.dks.dks_exceptions.DKSIdentifierAlreadyTaken;
import org.eltarix.dks.dks_exceptions.DKSRefNoResponse;
import org.eltarix.dks.dks_exceptions.DKSTooManyRestartJoins;
import org.eltarix.dks.dks_marshal.DKSMessage;
import org.eltarix.dks.dks_node.DKSNode;
import org.eltarix.dks.planetlab.messages.KeepAliveMsg;
import org.eltarix.dks.planetlab.messages.LiveNodesMsg;
import org.eltarix.dks.planetlab.messages.PingMsg;
import org.eltarix.dks.planetlab.messages.PongMsg;
import org.eltarix.dks.planetlab.messages.StrechMeasurementMsg;
import org.eltarix.dks.util.AsyncOperation;
import org.eltarix.dks.util.OperationType;

/**
 * Main class for the DKS Planetlab deployment
 *
 */
public class PlanetLabDKS implements DKSDHTCallback {

	private static Logger log = Logger.getLogger(PlanetLabDKS.class);

	/** The DKS ID for this node. */
	private static long myID;

	/** The port to listen on. */
	private static int myPort;

	/** The IP address to listen on. */
	private static String myIP;

	/** The hostname of this node. */
	private static String myHostname;

	/** The integer value of my IP. */
	private static long myLongIp;

	/** The bootstrap address and ID. */
	private static final String bootstrapIp = System.getProperty("org.eltarix.dks.planetlab.bootstrap.ip", "203.0.113.10");
	private static final long bootstrapID = Long.parseLong("0b4c3243", 16);

	/** Nodes seen within the last "aliveSeconds" seconds are eligible to be entry points. */
	private static final int aliveSeconds = 900; // 15 minutes

	/** Interval in seconds between refreshing a node's liveness entry. */
	private static final int keepAliveInterval = 300; // 5 minutes

	/** Ping timeout in seconds. */
	private static final int pingTimeout = 60;

	/** Minimum and maximum sleeping times in seconds before starting a measurement. */
	private static final int minRandomSleep = 10;
	private static final int maxRandomSleep = 20;

	/** The connection manager for DKS connections. */
	private ConnectionManager cm = null;

	/** The DKS topology object. */
	private DKSDHTImpl dks = null;

	/** My address/port on which to listen. */
	private DKSOverlayAddress myOA = null;
	private DKSRef myDKSRef = null;

	/** The DCN that this non-connected node joined through. */
	private DKSRef myDCNDKSRef = null;

	/** The bootstrap node reference. */
	private DKSRef bootDKSRef = null;
	
	private boolean direct = false;
	
	private PreparedStatement psConnSelect = null;
	private PreparedStatement psConnReplace = null;
	private PreparedStatement psConnIncLoad = null;
	private PreparedStatement psStrech = null;

	/** Used as wait/notify lock for delivery of LiveNodesMsg reply to this non-connected node. */
	private Object lock = null;

	/** A live nodes message. */
	private LiveNodesMsg message = null;

	/** Used to generate random DKS IDs. */
	private Random random = null;

	/** Current lookup responsible node. */
	private DKSRef currentResponsible = null;

	// ===========================================================================

	public static void main(String[] args) {
		PlanetLabDKS.checkUsage(args);
		PropertyConfigurator.configure(System.getProperty("org.apache.log4j.config.file"));
		log.info("log4j properly configured");
		PlanetLabDKS object = new PlanetLabDKS();
		object.go();
	}

	private void go() {
		try {
			cm = ConnectionManager.getInstanceMultiHome(myPort, InetAddress.getByName(myIP));
			cm.getWebServer().setHostname(myHostname);
			cm.getWebServer().setIp(myIP);
			cm.getWebServer().setPort(Integer.toString(myPort));
			myDKSRef = DKSRef.valueOf("dksref://" + myIP + ":" + myPort + "/0/" + myID + "/0/0");
			bootDKSRef = DKSRef.valueOf("dksref://" + bootstrapIp + ":" + myPort + "/0/" + bootstrapID + "/0/0");
			myOA = new DKSOverlayAddress("DKSOverlay://" + "0/" + myID + "/" + "0");
			dks = new DKSDHTImpl(cm, myOA, this);
		} catch (Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
		random = new Random();

	    Connection connection = checkMySQLConnectivity();

		if (connection != null)
			actAsDirectlyConnectedNode(connection);
		else
			actAsNonConnectedNode();
	}

	/**
	 * This method runs on nodes which can connect directly to MySQL server.
	 * 
	 * @param connection
	 *            the open connection to the MySQL server.
	 */
	private void actAsDirectlyConnectedNode(Connection connection) {
		log.debug("ACTING AS DIRECT-CONNECTED");
		direct = true;
		prepareMySQLStatements(connection);
		installMessageHandlers();
		// randomly choose a node from live nodes table to connect to...
		ArrayList<DKSRef> activeNodes = getActiveNodes(aliveSeconds);
		if (activeNodes == null)
			System.exit(1);
		if (activeNodes.size() != 0) {
			boolean joined = false;

			// pick nodes at random until join is successfull...
			do {
				int which = random.nextInt(activeNodes.size());
				DKSRef ref = activeNodes.get(which);

				try {
					dks.join(ref);
					joined = true;
				} catch (DKSTooManyRestartJoins e) {
					log.error(e.getMessage());
				} catch (DKSIdentifierAlreadyTaken e) {
					log.error(e.getMessage());
				} catch (DKSRefNoResponse e) {
					log.error(e.getMessage());
				}
				activeNodes.remove(which);
			} while (joined == false && !activeNodes.isEmpty());

			if (joined == false) {
				log.fatal("Could not contact any active nodes");
				System.exit(1);
			}
		} else
			// create a new DKS ring
			dks.create();
		log.info("COMPLETED JOIN");

		keepAlive(myLongIp, myHostname, myIP, myPort, myID, true);
		work();
	}

	/**
	 * This method runs on nodes which cannot connect directly to MySQL server.
	 */
	private void actAsNonConnectedNode() {
		log.debug("ACTING AS NON-CONNECTED");
		direct = false;
		lock = new Object();
		installMessageHandlers();
		
		// (1) send REQUEST to boostrap ref, wait for RESPONSE
		LiveNodesMsg request = new LiveNodesMsg(LiveNodesMsg.Type.REQUEST, 0, null);
		boolean joined = false;

		// in some cases bootstrap node will have mysql problems -- retry
		while (true) {
			// forget the previous reply so that we wait for a fresh one
			synchronized (lock) {
				message = null;
			}
			dks.send(bootDKSRef, request);
			synchronized (lock) {  // (2)
				while (message == null)
					try {
						lock.wait();
					} catch (InterruptedException e) {
					}
			}

			ArrayList<DKSRef> refs = message.getRefs();

			if (refs.size() != 0) {
				do {
					int which = random.nextInt(refs.size());
					DKSRef ref = refs.get(which);

					try {
						dks.join(ref);
						myDCNDKSRef = ref;
						joined = true;
					} catch (DKSTooManyRestartJoins e) {
						log.error(e.getMessage());
					} catch (DKSIdentifierAlreadyTaken e) {
						log.error(e.getMessage());
					} catch (DKSRefNoResponse e) {
						log.error(e.getMessage());
					}
					refs.remove(which);
				} while (!joined && !refs.isEmpty());
				if (joined)
					break;
			}
		}

		// tell the chosen node that it was used as entry point
		ArrayList<DKSRef> list = new ArrayList<DKSRef>();
		list.add(myDCNDKSRef);
		LiveNodesMsg choice = new LiveNodesMsg(LiveNodesMsg.Type.CHOICE, 1, list);
		dks.send(myDCNDKSRef, choice);

		log.info("COMPLETED JOIN");
		keepAlive(myLongIp, myHostname, myIP, myPort, myID, false);

		work();
	}

	private void work() {
		// start keep alive thread...
		new KeepAliveThread(keepAliveInterval, this).start();

		while (true) {
			// (1) sleep random before initiating lookup..
			sleepRandom();

			int dksRtt = -1;
			// (2) send random lookup...

			// Be sure not to receive our own DKS info for our own DKS IDs
			// (may happen just after joining network).
			do {
				dksRtt = sendRandomLookup();
			} while (currentResponsible == null || currentResponsible.equals(myDKSRef));

			// (3) send ping to current responsible...
			int directRtt = sendDirectPing(currentResponsible);
			if (directRtt == -1) /* we had a timeout, try again */
				continue;

			// (4) store measurement
			storeMeasurement(myLongIp, HostUtils.getIpAsLong(currentResponsible.getIP()), dksRtt, directRtt, myDKSRef, myHostname);
		}
	}

	/**
	 * Generate a random DKS identifier and perform DKSNode.findResponsible() on it.
	 * 
	 * @return the RTT in milliseconds of the lookup.
	 */
	private int sendRandomLookup() {
		long key = random.nextLong() % DKSNode.N;
		log.info("SENDING RANDOM LOOKUP (" + key + ")");
		long sentTime = System.currentTimeMillis();
		currentResponsible = dks.findResponsible(key);
		long receivedTime = System.currentTimeMillis();
		return (int)(receivedTime - sentTime);
	}

	/**
	 * Send a direct ping to the IP address of the given DKS reference.
	 * 
	 * @param target
	 *            the remote node to send PING to.
	 * @return the RTT in milliseconds of the ping, -1 if timeout.
	 */
	public int sendDirectPing(DKSRef target) {
		long sentTime = System.currentTimeMillis();
		AsyncOperation pingOp = AsyncOperation.start(OperationType.FINDTYPE);
		PingMsg pingMsg = new PingMsg(sentTime, pingOp.getKey());
		dks.send(target, pingMsg);
		log.info("Sent PING to " + target.getIP());

		Integer rtt = null;
		try {
			rtt = (Integer) pingOp.waitOn(pingTimeout * 1000L);
		} catch (Exception e) {
			pingOp.cancel();
			log.error("***PING TIMEOUT***");
			return -1;
		}

		if (rtt == null)
			return -1;

		return rtt.intValue();
	}

	/**
	 * Prepare static SQL statements that we use again and again.
	 */
	private void prepareMySQLStatements(Connection connection) {
		try {
			psConnSelect = connection
					.prepareStatement("SELECT c.IP, c.PORT, c.ID FROM connectivity c WHERE TIME_TO_SEC(TIMEDIFF(LAST_SEEN, now())) <= ? "
							+ " AND c.DC=true ORDER BY c.LOAD ASC");
			psConnReplace = connection
					.prepareStatement("INSERT INTO connectivity(LONGIP, HOSTNAME, IP, PORT, ID, LAST_SEEN, DC) VALUES(?, ?, ?, ?, ?, now(), ?)"
							+ " ON DUPLICATE KEY UPDATE LAST_SEEN=now()");
			psConnIncLoad = connection.prepareStatement("UPDATE connectivity SET LOAD=LOAD+1 WHERE LONGIP = ?");
			psStrech = connection.prepareStatement("INSERT INTO address_strech VALUES(?, ?, ?, ?, ?)");
		} catch (SQLException e) {
			log.error("Exception preparing statements: " + e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Set up my own message handlers.
	 */
	private void installMessageHandlers() {
		DKSMessage.addMessageTypePrefixed(PingMsg.NAME, "planetlab.messages.PingMsg");
		dks.myDKSImpl.getDKSMarshal().addMsgHandlerPrefixed(myOA, "planetlab.messages.PingMsg", "planetlab.PlanetLabDKS",
				"pingMsgHandler", this);

		DKSMessage.addMessageTypePrefixed(PongMsg.NAME, "planetlab.messages.PongMsg");
		dks.myDKSImpl.getDKSMarshal().addMsgHandlerPrefixed(myOA, "planetlab.messages.PongMsg", "planetlab.PlanetLabDKS",
				"pongMsgHandler", this);

		DKSMessage.addMessageTypePrefixed(StrechMeasurementMsg.NAME, "planetlab.messages.StrechMeasurementMsg");
		dks.myDKSImpl.getDKSMarshal().addMsgHandlerPrefixed(myOA, "planetlab.messages.StrechMeasurementMsg",
				"planetlab.PlanetLabDKS", "strechMeasurementMsgHandler", this);

		DKSMessage.addMessageTypePrefixed(LiveNodesMsg.NAME, "planetlab.messages.LiveNodesMsg");
		dks.myDKSImpl.getDKSMarshal().addMsgHandlerPrefixed(myOA, "planetlab.messages.LiveNodesMsg",
				"planetlab.PlanetLabDKS", "liveNodesMsgHandler", this);

		DKSMessage.addMessageTypePrefixed(KeepAliveMsg.NAME, "planetlab.messages.KeepAliveMsg");
		dks.myDKSImpl.getDKSMarshal().addMsgHandlerPrefixed(myOA, "planetlab.messages.KeepAliveMsg",
				"planetlab.PlanetLabDKS", "keepAliveMsgHandler", this);
	}

	/**
	 * Either store the measurement (IPs, DKS RTT, IP RTT and strech) in MySQL, or send it to somebody that can.
	 * 
	 * @param fromIp integer IP address of source.
	 * @param toIp integer IP address of destination.
	 * @param dksRttMs
	 *            round-trip-time in milliseconds as measured in the DKS overlay.
	 * @param ipRttMs
	 *            round-trip-time in milliseconds using the direct IP link.
	 * @param from the DKSRef from which this measurement comes.
	 * @param hostname the hostname of the source.
	 */
	synchronized private void storeMeasurement(long fromIp, long toIp, int dksRttMs, int ipRttMs, DKSRef from, String hostname) {
		if (direct) { // store info locally
			double strech = ((double) dksRttMs) / ((double) ipRttMs);
			try {
				psStrech.setLong(1, fromIp);
				psStrech.setLong(2, toIp);
				psStrech.setInt(3, dksRttMs);
				psStrech.setInt(4, ipRttMs);
				psStrech.setDouble(5, strech);
				psStrech.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else { // send info to DCN for storage
			StrechMeasurementMsg msg = new StrechMeasurementMsg(hostname, from, fromIp, toIp, dksRttMs, ipRttMs);
			dks.send(myDCNDKSRef, msg);
		}
	}

	/**
	 * Either store liveness info of a node in MySQL or send it to somebody that can.
	 * 
	 * @param longIp the integer IP address.
	 * @param hostname the node's hostname.
	 * @param ip the node's IP address.
	 * @param port the node's port number.
	 * @param id the node's DKS ID.
	 * @param dc the node's direct-connection status.
	 */
	synchronized private void keepAlive(long longIp, String hostname, String ip, int port, long id, boolean dc) {
		if (direct) { // store info locally
			try {
				psConnReplace.setLong(1, longIp);
				psConnReplace.setString(2, hostname);
				psConnReplace.setString(3, ip);
				psConnReplace.setInt(4, port);
				psConnReplace.setLong(5, id);
				psConnReplace.setBoolean(6, dc);
				psConnReplace.executeUpdate();
			} catch (SQLException e) {
				log.error(e.getMessage());
			}
		} else { // send info to DCN for storage
			KeepAliveMsg msg = new KeepAliveMsg(longIp, hostname, ip, port, id, dc);
			dks.send(myDCNDKSRef, msg);
		}
	}

	/**
	 * For periodic KeepAliveThread.
	 */
	public void sendKeepAlive() {
		keepAlive(myLongIp, myHostname, myIP, myPort, myID, direct);
	}

	/**
	 * Return a list of all active nodes (seen less than "seconds" seconds ago).
	 * 
	 * @param seconds
	 *            the cut-off value for nodes to consider.
	 * @return the list of nodes to use as bootstrap, null on error.
	 */
	synchronized private ArrayList<DKSRef> getActiveNodes(int seconds) {
		try {
			psConnSelect.setInt(1, seconds);
			ArrayList<DKSRef> activeNodes = new ArrayList<DKSRef>();
			ResultSet rs = psConnSelect.executeQuery();

			while (rs.next()) {
				String ip = rs.getString(1);
				int port = rs.getInt(2);
				long id = rs.getLong(3);
				activeNodes.add(DKSRef.valueOf("dksref://" + ip + ":" + port + "/0/" + id + "/0/0"));
			}
			return activeNodes;
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return null;
	}

	/**
	 * Increment the load of the "chosen" node's record.
	 * 
	 * @param ref the "chosen" node to join to.
	 */
	synchronized private void incrementLoad(DKSRef ref) {
		long longIp = HostUtils.getIpAsLong(ref.getIP());
		try {
			psConnIncLoad.setLong(1, longIp);
			psConnIncLoad.executeUpdate();
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
	}

	// ===========================================================================
	// Message handlers
	// ===========================================================================

	/**
	 * Message handler for delivery of PING messages.
	 * 
	 * @param source
	 *            the sender of the message.
	 * @param msg
	 *            the message received.
	 */
	public void pingMsgHandler(DKSRef source, PingMsg msg) {
		dks.myDKSImpl.send(source, new PongMsg(msg.getTimestamp(), msg.getMsgId()));
		log.info("Replied to PING from " + source.getIP());
	}

	/**
	 * Message handler for delivery of PONG messages.
	 * 
	 * @param source
	 *            the sender of the message.
	 * @param msg
	 *            the message received.
	 */
	public void pongMsgHandler(DKSRef source, PongMsg msg) {
		long rtt = System.currentTimeMillis() - msg.getTimestamp();
		AsyncOperation.complete(msg.getMsgId(), (int) rtt);
		log.info("Received PONG from " + source.getIP());
	}

	/**
	 * Message handler for delivery of STRECH_MEASUREMENT messages.
	 * 
	 * @param source
	 *            the sender of the message.
	 * @param msg
	 *            the message received.
	 */
	public void strechMeasurementMsgHandler(DKSRef source, StrechMeasurementMsg msg) {
		storeMeasurement(msg.getFromIp(), msg.getToIp(), msg.getDksRttMs(), msg.getIpRttMs(), source, msg.getFromHostname());
	}

	/**
	 * Message handler for delivery of LIVE_NODES messages.
	 * 
	 * @param source
	 *            the sender of the message.
	 * @param msg
	 *            the message received.
	 */
	public void liveNodesMsgHandler(DKSRef source, LiveNodesMsg msg) {
		log.debug("***LiveNodesMsg received from " + source);
		if (direct) { // i am DCN
			if (msg.getType() == LiveNodesMsg.Type.REQUEST) {
				// (1) send live nodes as response
				ArrayList<DKSRef> refs = getActiveNodes(aliveSeconds);
				if (refs == null) // mysql problem: an empty reply makes the IDC retry
					refs = new ArrayList<DKSRef>();
				LiveNodesMsg reply = new LiveNodesMsg(LiveNodesMsg.Type.REPLY, refs.size(), refs);
				dks.send(source, reply);
			} else if (msg.getType() == LiveNodesMsg.Type.CHOICE) {
				if (msg.getSize() > 0) {
					DKSRef ref = msg.getRefs().get(0);
					incrementLoad(ref);
				}
			} else
				log.fatal("DCN received REPLY msg.");
		} else { // i am IDC
			if (msg.getType() == LiveNodesMsg.Type.REPLY)
				synchronized (lock) {
					message = msg;
					lock.notify();
				}
			else
				log.fatal("IDC received REQUEST or CHOICE msg.");
		}
	}
	
	/**
	 * Message handler for delivery of KEEP_ALIVE messages.
	 * 
	 * @param source
	 *            the sender of the message.
	 * @param msg
	 *            the message received.
	 */
	public void keepAliveMsgHandler(DKSRef source, KeepAliveMsg msg) {
		if (direct) {	// i am DCN
			keepAlive(msg.getLongIp(), msg.getHostname(), msg.getIp(), msg.getPort(), msg.getId(), msg.isDc());
		} else {	// i am IDC
			log.fatal("IDC received KEEP_ALIVE message!");
		}
	}
	
	// ===========================================================================
	// DKSDHTCallback
	// ===========================================================================

	/**
	 * @see org.eltarix.dks.dks_dht.DKSDHTCallback#dhtBroadcastCallback(DKSObject)
	 */
	@Override
	public void dhtBroadcastCallback(DKSObject value) {
	}

	/**
	 * @see org.eltarix.dks.dks_dht.DKSDHTCallback#dhtRouteCallback(long, DKSMessage)
	 */
	@Override
	public DKSMessage dhtRouteCallback(long identifier, DKSMessage msg) {
		if (msg instanceof StrechMeasurementMsg) {
			StrechMeasurementMsg strechMsg = (StrechMeasurementMsg) msg;
			storeMeasurement(strechMsg.getFromIp(), strechMsg.getToIp(), strechMsg.getDksRttMs(), strechMsg.getIpRttMs(), strechMsg
					.getFromDKSRef(), strechMsg.getFromHostname());
		} else
			log.fatal("*********Received unknown message********");
		return null;
	}

	/**
	 * @see org.eltarix.dks.dks_dht.DKSDHTCallback#dhtRouteCallbackAsync(long, DKSMessage)
	 */
	@Override
	public void dhtRouteCallbackAsync(long identifier, DKSMessage msg) {
		if (msg instanceof StrechMeasurementMsg) {
			StrechMeasurementMsg strechMsg = (StrechMeasurementMsg) msg;
			storeMeasurement(strechMsg.getFromIp(), strechMsg.getToIp(), strechMsg.getDksRttMs(), strechMsg.getIpRttMs(), strechMsg
					.getFromDKSRef(), strechMsg.getFromHostname());
		} else
			log.fatal("*********Received unknown message********");
	}

	// ===========================================================================
	// Connectivity methods and misc
	// ===========================================================================

	/**
	 * Check if we are directly connected to the MySQL server.
	 * 
	 * @return the open connection if direct connect; null otherwise.
	 */
	private Connection checkMySQLConnectivity() {
		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			return DriverManager.getConnection("jdbc:mysql://"
					+ System.getProperty("org.eltarix.dks.planetlab.mysql.host", "203.0.113.20") + "/dks?user=dks&password=DB_PASSWORD_PLACEHOLDER");
		} catch (SQLException ex) {
			log.error(ex.getMessage());
		} catch (IllegalAccessException ex) {
			log.error("Can't load com.mysql.jdbc.Driver class!");
		} catch (ClassNotFoundException ex) {
			log.error("Can't load com.mysql.jdbc.Driver class!");
		} catch (InstantiationException ex) {
			log.error("Can't load com.mysql.jdbc.Driver class!");
		}
		return null;
	}

	/**
	 * Just sleep for a while.
	 */
	private void sleepRandom() {
		int rand = random.nextInt(maxRandomSleep - minRandomSleep) + minRandomSleep;
		try {
			log.info("SLEEPING(" + rand + ") secs");
			Thread.sleep(rand * 1000);
		} catch (InterruptedException e) {
			// interrupt ok
		}
	}

	private static void checkUsage(String[] args) {
		if (args.length != 4) {
			System.err.println("Usage: PlanetLabDKS <hostname> <bindIP> <bindPort> <dksID>");
			System.exit(1);
		}
		myHostname = args[0];
		myIP = args[1];
		myPort = Integer.parseInt(args[2]);
		myID = Long.parseLong(args[3], 16);
		myLongIp = HostUtils.getIpAsLong(myIP);
	}
}
