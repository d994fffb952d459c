package org.eltarix.dks.planetlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of PlanetLabDKS, each node started as the README starts it, in its own JVM, and checked through its log
 * and the database.
 */
public class PlanetLabDKSTest {

	/** The nodes started by the tests. */
	private static final ArrayList<Process> nodes = new ArrayList<Process>();

	/**
	 * Start on empty tables the first DCN, a second DCN, and an IDC whose database setting names a port where nothing
	 * listens, its first REQUEST coming while the bootstrap node cannot read its table.
	 */
	@BeforeClass
	public static void startNetwork() throws Exception {
		update("DELETE FROM connectivity");
		update("DELETE FROM address_strech");
		nodes.add(start("node1", "127.0.0.1", "0b4c3243", "127.0.0.1"));
		waitFor(() -> log("node1").contains("COMPLETED JOIN"));
		nodes.add(start("node2", "127.0.0.2", "8f000000", "127.0.0.1"));
		waitFor(() -> log("node2").contains("COMPLETED JOIN"));
		update("RENAME TABLE connectivity TO connectivity_away");
		try {
			nodes.add(start("node3", "127.0.0.3", "4a000000", "127.0.0.1:9"));
			waitFor(() -> log("node1").contains("doesn't exist"));
		} finally {
			update("RENAME TABLE connectivity_away TO connectivity");
		}
	}

	/** Stop the nodes. */
	@AfterClass
	public static void stopNetwork() {
		for (Process node : nodes)
			node.destroyForcibly();
	}

	/** Any other number of arguments than four prints the usage line and exits 1. */
	@Test
	public void usage() throws Exception {
		Process node = start("usage", "127.0.0.1", "1", "127.0.0.1", "extra");
		assertEquals(1, node.waitFor());
		assertTrue(log("usage").contains("Usage: PlanetLabDKS"));
	}

	/** The first DCN creates the ring and writes its own row with DC true. */
	@Test
	public void firstDirectlyConnectedNode() throws Exception {
		assertTrue(log("node1").contains("COMPLETED JOIN"));
		assertEquals(1, count("SELECT COUNT(*) FROM connectivity WHERE IP = '127.0.0.1' AND ID = 189542979 AND DC"));
	}

	/** The second DCN joins the ring through the first and writes its row; its lookups reach another node. */
	@Test
	public void joiningDirectlyConnectedNode() throws Exception {
		assertEquals(1, count("SELECT COUNT(*) FROM connectivity WHERE IP = '127.0.0.2' AND DC"));
		waitFor(() -> count("SELECT COUNT(*) FROM address_strech WHERE FROM_IP = 2130706434") > 0);
	}

	/**
	 * The IDC gets the live DCNs from the bootstrap node, joins through one, and its row is written
	 * by that DCN with DC false.
	 */
	@Test
	public void nonConnectedNodeThroughItsDirectlyConnectedNode() throws Exception {
		waitFor(() -> count("SELECT COUNT(*) FROM connectivity WHERE IP = '127.0.0.3' AND NOT DC") == 1);
		assertTrue(log("node3").contains("COMPLETED JOIN"));
	}

	/**
	 * A DCN and the IDC (through its DCN) store measurements to another node, whose PONG gave the IP RTT,
	 * with stretch = overlay RTT / IP RTT.
	 */
	@Test
	public void measurements() throws Exception {
		for (long from : new long[] { 2130706433L, 2130706435L })
			waitFor(() -> count("SELECT COUNT(*) FROM address_strech WHERE FROM_IP = " + from) > 0);
		assertEquals(0, count("SELECT COUNT(*) FROM address_strech WHERE TO_IP = FROM_IP OR TO_IP NOT BETWEEN "
				+ "2130706433 AND 2130706435 OR ABS(STRECH - DKS_RTT / IP_RTT) > 1e-6"));
	}

	/** Start a node as the README starts it, its output going to target/NAME.log. */
	static Process start(String name, String ip, String id, String mysqlHost, String... more) throws IOException {
		ArrayList<String> command = new ArrayList<String>(List.of("java", "-cp",
				"target/classes:target/dependency/*", "-Dorg.apache.log4j.config.file=log4j.properties",
				"-Dorg.eltarix.dks.planetlab.bootstrap.ip=127.0.0.1", "-Dorg.eltarix.dks.planetlab.mysql.host=" + mysqlHost,
				"org.eltarix.dks.planetlab.PlanetLabDKS", name, ip, "7000", id));
		command.addAll(List.of(more));
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("target", name + ".log"))
				.start();
	}

	/** @return what a node has logged so far. */
	static String log(String name) throws IOException {
		return Files.readString(new File("target", name + ".log").toPath());
	}

	/** Wait up to two minutes for a condition, failing when it stays false. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 120000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(500);
		}
	}

	/** @return the first value of a query on the dks database. */
	static int count(String sql) throws Exception {
		try (Connection c = connect(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/** Run a statement on the dks database. */
	static void update(String sql) throws Exception {
		try (Connection c = connect()) {
			c.createStatement().executeUpdate(sql);
		}
	}

	/** @return a connection to the dks database. */
	private static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1/dks?user=dks&password=DB_PASSWORD_PLACEHOLDER");
	}
}
