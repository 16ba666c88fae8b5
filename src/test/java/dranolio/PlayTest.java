package dranolio;

import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class PlayTest {
	static GameCanvas c;
	static StringBuffer played = new StringBuffer();

	//Starts the MIDlet in MicroEmulator
	static GameCanvas start() throws Exception {
		Headless.main(new String[] {"--appclassloader", "system", "dranolio.MainClass"});
		return shown();
	}

	//The canvas once the host shows it, its frame loop stopped so that the test steps the frames
	static GameCanvas shown() throws Exception {
		final CountDownLatch l = new CountDownLatch(1);
		Display d = Display.getDisplay(MainClass.instance);
		d.callSerially(new Runnable() {
			public void run() {
				l.countDown();
			}
		});
		l.await();
		c = (GameCanvas) d.getCurrent();
		Thread t = c.loop;
		c.loop = null;
		t.join();
		GameCanvas.collectSound = sound("A");
		GameCanvas.clearSound = sound("B");
		GameCanvas.destroyedSound = sound("C");
		return c;
	}

	static Sound sound(final String name) {
		return new Sound(new byte[0], Sound.FORMAT_TONE) {
			public void play(int loop) {
				played.append(name);
			}
		};
	}

	static DataInputStream record() throws Exception {
		RecordStore r = RecordStore.openRecordStore("HiScore", false);
		byte[] b = r.getRecord(1);
		r.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(b));
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) c.step();
	}

	//Presses the arrow and steps until the player's pusher stops
	static void move(int action) {
		c.keyPressed(c.getKeyCode(action));
		c.step();
		for (int i = 0; i < 100 && GameCanvas.pushers[0].state != 0 && GameCanvas.pushers[0].state != 3; i++) c.step();
	}

	static void moves(int action, int n) {
		for (int i = 0; i < n; i++) move(action);
	}

	static void stage(int s) {
		c.stage = s;
		c.buildStage();
		played.setLength(0);
	}

	//Takes the three code 10 tiles of stage 1, the walker taking the one on its floor
	static void playStage1() {
		moves(Canvas.RIGHT, 3);
		moves(Canvas.LEFT, 3);
		moves(Canvas.DOWN, 4);
		moves(Canvas.RIGHT, 2);
	}

	static void playStage2() {
		move(Canvas.RIGHT);
		move(Canvas.UP);
		move(Canvas.RIGHT);
		move(Canvas.DOWN);
		move(Canvas.LEFT);
	}

	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	@Test
	public void pushSlidesOneTileCarryingTheStackedPusher() {
		stage(1);
		Pusher p = GameCanvas.pushers[0];
		Pusher top = GameCanvas.pushers[1];
		//It stands on the player's pusher
		frames(1);
		assertEquals(1792, top.posY);
		move(Canvas.RIGHT);
		assertEquals(10, p.tile);
		assertEquals(10, top.tile);
		assertEquals(0, top.blocked);
		//Raised to the top of the stack
		assertEquals(2688, GameCanvas.floorLevel(10, (byte) 0));
		assertEquals(896, GameCanvas.floorLevel(9, (byte) 0));
		//Walls stop it
		move(Canvas.UP);
		assertEquals(10, p.tile);
	}

	@Test
	public void pusherFallsWhereTheFloorIsLower() {
		stage(1);
		moves(Canvas.DOWN, 4);
		assertEquals(41, GameCanvas.pushers[0].tile);
		assertEquals(0, GameCanvas.pushers[0].posY);
		assertEquals(896, GameCanvas.pushers[1].posY);
		//Out of the pit is too high
		move(Canvas.UP);
		assertEquals(41, GameCanvas.pushers[0].tile);
		//The stacked pusher, moved alone, puts back the pit's cells and not those it started on
		Pusher top = GameCanvas.pushers[1];
		top.canMove((byte) 3);
		top.startMove((byte) 3);
		assertEquals(0, GameCanvas.floorLevel(41, (byte) 0));
	}

	@Test
	public void kind7KeepsSlidingUntilBlocked() {
		stage(2);
		//The lift on tile 27 stops it
		move(Canvas.RIGHT);
		assertEquals(26, GameCanvas.pushers[0].tile);
		move(Canvas.UP);
		assertEquals(10, GameCanvas.pushers[0].tile);
	}

	@Test
	public void code4DestroysThePusherAndRestartsTheStage() {
		stage(1);
		move(Canvas.DOWN);
		moves(Canvas.RIGHT, 5);
		assertEquals(3, GameCanvas.pushers[0].state);
		assertEquals(0, GameCanvas.pushers[1].enabled);
		frames(4);
		assertEquals("C", played.toString());
		assertEquals(9, GameCanvas.pushers[0].tile);
		assertEquals(1, GameCanvas.pushers[0].enabled);
	}

	@Test
	public void code10IsTakenOnce() {
		stage(1);
		int score = c.score;
		moves(Canvas.RIGHT, 3);
		frames(5);
		assertEquals(score + 10, c.score);
		assertEquals("A", played.toString());
		assertEquals(0, GameCanvas.tileAt((short) 896, (short) 8, 0));
	}

	@Test
	public void walkerTurnsByItsTurnModeAndBackAtADeadEnd() {
		stage(1);
		Walker w = c.walkers[0];
		int turns = 0;
		String dirs = "" + w.direction;
		for (int i = 0; i < 200 && turns < 4; i++) {
			c.step();
			if (w.direction != dirs.charAt(dirs.length() - 1) - '0') {
				dirs += w.direction;
				turns++;
			}
		}
		//Right, clockwise down at the wall, back up at the dead end, left along its floor and back
		assertEquals("24312", dirs);
		//It takes the code 10 tile on its floor
		assertEquals(0, GameCanvas.tileAt((short) 1792, (short) 104, 0));
	}

	@Test
	public void kind2WalkerTurnsBackBeforeACeiling() {
		stage(2);
		Walker w = c.walkers[0];
		for (int i = 0; i < 40; i++) {
			c.step();
			assertTrue(w.tileIndex != 34);
		}
		assertEquals(2, w.direction);
	}

	@Test
	public void liftRaisesItsCellsUntilTheStageIsLeft() {
		stage(2);
		short[] cells = GameCanvas.cellData;
		assertEquals(2688, cells[102 * 5]);
		assertEquals(2688, cells[119 * 5]);
		stage(1);
		assertEquals(896, cells[102 * 5]);
		assertEquals(896, cells[119 * 5]);
	}

	@Test
	public void takingEveryCode10TileClearsTheStage() {
		stage(1);
		playStage1();
		assertEquals("AAB", played.toString());
		assertEquals(2, c.stage);
		playStage2();
		assertEquals(1, c.stage);
		assertEquals(2, c.world);
	}
}
