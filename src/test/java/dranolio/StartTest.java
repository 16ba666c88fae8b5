/*
 * Starts the game in the emulator, then checks stage 1's pushers, walkers and code 10 tiles, and
 * the first fields of the saved record.
 */
package dranolio;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTheFirstStageAndCreatesTheRecord() throws Exception {
		GameCanvas c = PlayTest.start();
		assertEquals(1, c.stage);
		assertEquals(2, GameCanvas.pusherCount);
		assertEquals(2, c.walkers.length);
		assertEquals(3, GameCanvas.codeCount);
		// Opening the HiScore store with create set to false throws unless startup has already
		// made it.
		DataInputStream d = PlayTest.record();
		//Stage and world
		assertEquals(1, d.readInt());
		assertEquals(1, d.readInt());
	}
}
