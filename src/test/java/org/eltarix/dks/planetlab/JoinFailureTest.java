package org.eltarix.dks.planetlab;

import static org.eltarix.dks.planetlab.PlanetLabDKSTest.log;
import static org.eltarix.dks.planetlab.PlanetLabDKSTest.start;
import static org.eltarix.dks.planetlab.PlanetLabDKSTest.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The joining DCN's error path: no live node answers.
 */
public class JoinFailureTest {

	/**
	 * A DCN whose only live node in connectivity does not answer gives up with exit 1.
	 */
	@Test
	public void noActiveNodeAnswers() throws Exception {
		update("DELETE FROM connectivity");
		update("INSERT INTO connectivity(LONGIP, HOSTNAME, IP, PORT, ID, LAST_SEEN, DC) "
				+ "VALUES(2130706441, 'dead', '127.0.0.9', 7000, 1, now(), true)");
		assertEquals(1, start("node4", "127.0.0.4", "10", "127.0.0.1").waitFor());
		assertTrue(log("node4").contains("Could not contact any active nodes"));
	}
}
