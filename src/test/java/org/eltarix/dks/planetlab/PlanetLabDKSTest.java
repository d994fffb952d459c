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

	/** Start the first DCN on empty tables. */
	@BeforeClass
	public static void startNetwork() throws Exception {
		update("DELETE FROM connectivity");
		update("DELETE FROM address_strech");
		nodes.add(start("node1", "127.0.0.1", "0b4c3243", "127.0.0.1"));
		waitFor(() -> log("node1").contains("COMPLETED JOIN"));
	}

	/** Stop the nodes. */
	@AfterClass
	public static void stopNetwork() {
		for (Process node : nodes)
			node.destroyForcibly();
	}

	/** Job 1: any other number of arguments than four prints the usage line and exits 1. */
	@Test
	public void usage() throws Exception {
		Process node = start("usage", "127.0.0.1", "1", "127.0.0.1", "extra");
		assertEquals(1, node.waitFor());
		assertTrue(log("usage").contains("Usage: PlanetLabDKS"));
	}

	/** Job 2: the first DCN creates the ring and writes its own row with DC true. */
	@Test
	public void firstDirectlyConnectedNode() throws Exception {
		assertTrue(log("node1").contains("COMPLETED JOIN"));
		assertEquals(1, count("SELECT COUNT(*) FROM connectivity WHERE IP = '127.0.0.1' AND ID = 189542979 AND DC"));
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

	private static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1/dks?user=dks&password=DB_PASSWORD_PLACEHOLDER");
	}
}
