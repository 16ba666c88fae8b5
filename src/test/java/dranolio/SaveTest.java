package dranolio;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

public class SaveTest {
	@Test
	public void exitSavesTheGameAndTheNextStartResumesIt() throws Exception {
		GameCanvas c = PlayTest.start();
		PlayTest.stage(1);
		PlayTest.playStage1();
		c.commandAction(null, c);
		assertNull(MainClass.instance);
		//Stage, world, progress, timer and score
		DataInputStream d = PlayTest.record();
		assertEquals(2, d.readInt());
		assertEquals(1, d.readInt());
		assertEquals(1, d.readInt());
		d.readInt();
		assertEquals(120, d.readInt());
		new MainClass().startApp();
		c = PlayTest.shown();
		assertEquals(2, c.stage);
		assertEquals(120, c.score);
		assertEquals(1, c.progress);
		//The score of the next clear goes first, the one before second
		PlayTest.playStage2();
		assertEquals(250, MainClass.instance.savedScores[0]);
		assertEquals(120, MainClass.instance.savedScores[1]);
	}
}
