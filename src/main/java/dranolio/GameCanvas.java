package dranolio;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The screen: builds the stage from stageData, runs its frames and paints them.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {
	//Stage
	public static short[] cellData;		//5 shorts a cell: floor, code, height of the code, ceiling, index in collected
	public static byte[] itemTable;		//4 bytes a row: kind, flags, two parameters
	public static byte[] spawnTable;	//3 bytes a walker: item table row, tile, floor step << 4
	public static byte[] collected;
	public static short[] emitted;		//Draw list of items
	public static int emittedCount;
	public static short screenId;
	public static byte pendingAction;
	public static Pusher[] pushers;
	public static int pusherCount;
	public static int rows;				//Tile rows, 8 tiles a row
	public static int codeCount;		//Code 10 tiles in the stage
	public static int frameCount;
	public Item[] items;
	public Walker[] walkers;
	private int pos;
	//Loaded by MainClass
	public static Sound collectSound;
	public static Sound clearSound;
	public static Sound destroyedSound;
	public static short[] stageData;
	public static Tileset topgamTiles;
	public static Tileset typoTiles;
	//Game
	public int stage;
	public int world;
	public int progress;
	public int score;
	public byte key;		//Direction asked for by the arrow keys
	public Thread loop;

	public GameCanvas() {
		MainClass m = MainClass.instance;
		stage = m.savedStage;
		world = m.savedWorld;
		progress = m.savedProgress;
		frameCount = m.savedTimer;
		score = m.savedScore;
		buildStage();
		addCommand(new Command("Exit", Command.EXIT, 1));
		setCommandListener(this);
		loop = new Thread(this);
		loop.start();
	}

	private short next() {
		return stageData[pos++];
	}

	//Leaves the current stage and builds the one numbered stage.
	//stageData holds the stages back to back. A stage is its length in shorts, its tile rows,
	//3 shorts a tile (floor step, code, ceiling step), the item table (rows, then 4 shorts a row),
	//the items (count, then initFromData's 5 arguments each), the pushers (count, then
	//initFromData's 5 arguments each) and the walkers (count, then a spawn table row each).
	public void buildStage() {
		if (items != null)
			for (int i = 0; i < items.length; i++) items[i].restoreTiles();
		pos = 0;
		for (int s = 1; s < stage; s++) {
			pos += stageData[pos];
			//After the last stage the first comes again, in the next world
			if (pos >= stageData.length) {
				pos = 0;
				stage = 1;
				world++;
				break;
			}
		}
		pos++;
		rows = next();
		cellData = new short[rows * 32 * 5];
		collected = new byte[rows * 8];
		codeCount = 0;
		for (int t = 0; t < rows * 8; t++) {
			short floor = (short) (next() * 896);
			short code = next();
			short ceiling = (short) (next() * 896);
			for (int k = 0; k < 4; k++) {
				int e = (tileCell(t) + (k & 1) + (k >> 1) * 16) * 5;
				cellData[e] = floor;
				cellData[e + 1] = code;
				cellData[e + 2] = floor;
				cellData[e + 3] = ceiling;
				cellData[e + 4] = (short) codeCount;
			}
			if (code == 10) codeCount++;
		}
		itemTable = new byte[next() * 4];
		for (int i = 0; i < itemTable.length; i++) itemTable[i] = (byte) next();
		items = new Item[next()];
		emitted = new short[items.length];
		emittedCount = 0;
		for (int i = 0; i < items.length; i++) {
			items[i] = new Item();
			items[i].initFromData(next(), next(), next(), next(), next());
			items[i].emit(i);
		}
		pusherCount = next();
		pushers = new Pusher[pusherCount];
		for (int i = 0; i < pusherCount; i++) {
			pushers[i] = new Pusher();
			pushers[i].initFromData(next(), next(), next(), next(), next());
			//Raises its cells to its top, so pushers placed on it stand there
			pushers[i].pushLinks(pushers[i].cellIndex);
		}
		spawnTable = new byte[next() * 3];
		for (int i = 0; i < spawnTable.length; i++) spawnTable[i] = (byte) next();
		walkers = new Walker[spawnTable.length / 3];
		for (short i = 0; i < walkers.length; i++) {
			walkers[i] = new Walker();
			walkers[i].setup(itemTable[lookupItem(i) * 4], i);
		}
	}

	//Item table row of a spawn table entry
	public static short lookupItem(short index) {
		return spawnTable[index * 3];
	}

	//Top-left cell of a tile, or -1 off the grid
	private static int tileCell(int tile) {
		if (tile < 0 || tile >= rows * 8) return -1;
		return (tile / 8) * 32 + (tile % 8) * 2;
	}

	//corner: cell of the tile, 0 top-left, 1 top-right, 16 bottom-left, 17 bottom-right
	public static short floorLevel(int tile, byte corner) {
		int c = tileCell(tile);
		if (c < 0) return Short.MAX_VALUE;
		return cellData[(c + corner) * 5];
	}

	public static short ceilingAt(int tile) {
		int c = tileCell(tile);
		if (c < 0) return Short.MAX_VALUE;
		return cellData[c * 5 + 3];
	}

	//Code of the cell, for what stands at height on it
	public static byte tileAt(short height, short cell, int offset) {
		int e = (cell + offset) * 5;
		if (e < 0 || e >= cellData.length) return 1;
		if (cellData[e + 2] != height) return 0;
		if (cellData[e + 1] == 10 && collected[cellData[e + 4]] != 0) return 0;
		return (byte) cellData[e + 1];
	}

	public static short cellIndexAt(short height, short cell, int offset) {
		return cellData[(cell + offset) * 5 + 4];
	}

	//One frame
	public synchronized void step() {
		frameCount++;
		if (pushers[0].state == 0) {
			if (key != 0 && pushers[0].canMove(key)) pushers[0].startMove(key);
			key = 0;
		}
		for (int i = 0; i < walkers.length; i++) walkers[i].update();
		for (int i = 0; i < pusherCount; i++) pushers[i].update();
		if (pendingAction != 0) {
			pendingAction = 0;
			score += 10;
			collectSound.play(1);
		}
		int n = 0;
		for (int i = 0; i < codeCount; i++) n += collected[i];
		if (pushers[0].enabled == 0) {
			destroyedSound.play(1);
			buildStage();
		}
		else if (n == codeCount) {
			clearSound.play(1);
			stage++;
			progress++;
			score += 100;
			buildStage();
			save();
		}
	}

	public void run() {
		while (loop == Thread.currentThread()) {
			step();
			repaint();
			try {
				Thread.sleep(70);
			}
			catch (InterruptedException e) {}
		}
	}

	//Puts the game in MainClass's saved fields and overwrites the record
	public void save() {
		MainClass m = MainClass.instance;
		m.savedStage = stage;
		m.savedWorld = world;
		m.savedProgress = progress;
		m.savedTimer = frameCount;
		m.savedScore = score;
		//The two best scores, best first
		short[] best = m.savedScores;
		if (score > best[0]) {
			best[1] = best[0];
			best[0] = (short) score;
		}
		else if (score > best[1] && score != best[0])
			best[1] = (short) score;
		m.saveHiScore((byte) 0);
	}

	public synchronized void commandAction(Command c, Displayable d) {
		loop = null;
		save();
		MainClass.quit();
	}

	protected void keyPressed(int keyCode) {
		int a = getGameAction(keyCode);
		key = (byte) (a == LEFT ? 1 : a == RIGHT ? 2 : a == UP ? 3 : a == DOWN ? 4 : 0);
	}

	protected synchronized void paint(Graphics g) {
		int ts = getWidth() / 8;
		int h = ts / 2;
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		//Cells shaded by floor height, codes and ceilings marked
		for (int c = 0; c < rows * 32; c++) {
			int x = (c % 16) * h;
			int y = (c / 16) * h;
			int v = Math.min(255, 40 + cellData[c * 5] / 896 * 30);
			g.setColor(v, v, v);
			g.fillRect(x, y, h, h);
			byte code = tileAt(cellData[c * 5 + 2], (short) c, 0);
			if (code != 0) {
				g.setColor(code == 10 ? 0xffff00 : code == 4 ? 0xff0000 : 0x8080ff);
				g.fillRect(x + 2, y + 2, h - 4, h - 4);
			}
			if (cellData[c * 5 + 3] != 0) {
				g.setColor(0x00ffff);
				g.drawRect(x, y, h - 1, h - 1);
			}
		}
		g.setColor(0x00c000);
		for (int i = 0; i < emittedCount; i++) {
			Item it = items[emitted[i]];
			g.drawRect((it.tile % 8) * ts + 1, (it.tile / 8) * ts + 1, ts - 3, ts - 3);
			topgamTiles.drawTile(g, 2, (it.tile % 8) * ts, (it.tile / 8) * ts);
		}
		for (int i = 0; i < pusherCount; i++) {
			Pusher p = pushers[i];
			if (p.enabled == 0) continue;
			//Stacked pushers are drawn smaller on top
			int in = 2 + p.posY / 896 * 2;
			int x = (p.tile % 8) * ts + p.dx * ts / 1792;
			int y = (p.tile / 8) * ts + p.dy * ts / 1792;
			g.setColor(p.state == 3 ? 0xff0000 : i == 0 ? 0x40a0ff : 0x2040a0);
			g.fillRect(x + in, y + in, ts - in * 2, ts - in * 2);
			topgamTiles.drawTile(g, 0, x, y);
		}
		g.setColor(0xff40ff);
		for (int i = 0; i < walkers.length; i++) {
			Walker w = walkers[i];
			int x = w.pixelX * ts / 1792;
			int y = w.pixelY * ts / 1792;
			g.fillArc(x - ts / 3, y - ts / 3, ts * 2 / 3, ts * 2 / 3, 0, 360);
			topgamTiles.drawTile(g, 1, x - ts / 2, y - ts / 2);
		}
		g.setColor(0xffffff);
		typoTiles.drawText(g, "SCORE " + score + " STAGE " + stage, 0, rows * ts + 2);
	}
}
