/*
 * MIDlet entry point: on start it turns the backlight on, allocates the save buffers, reads or
 * creates the persisted "HiScore" record, and loads three tone sounds, the stage data and two
 * tilesets into GameCanvas statics. Only after all that does it create and show the canvas. The
 * static instance lets quit() end the app from anywhere. saveHiScore and loadHiScore must write
 * and read the fields in the same order, since the record holds raw values with no field markers.
 */
package dranolio;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainClass extends MIDlet implements Constants{
	private GameCanvas canvas;
	public static MainClass instance;
	//Hi-score variables
	public short[] savedScores;
	public short[] savedGrid;
	public byte[] savedFlags;
	public byte[] savedBytes;
	public int savedProgress;
	public int savedTimer;
	public int savedWorld;
	public int savedStage;
	public int savedScore;
	/**
	 * Opened and closed inside each save or load call rather than held open between them.
	 */
	public static RecordStore hiScoreStore;
	static {
		System.gc();
	}
	public MainClass()	{
		instance = this;
	}

	public void destroyApp(boolean unconditional) {
		// Turns the backlight off; startApp sets it back to level 100.
		DeviceControl.setLights(0, 0);
	}

	public void pauseApp() {}

	public static void quit() {
		// destroyApp runs first so the lights go off, then the platform is told the MIDlet is
		// finished and the static reference is dropped.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	//type 1 creates the record, any other value overwrites record 1
	public void saveHiScore(byte type) {
		// Serialises one record of 570 bytes: five ints (20), 240 shorts (480), 6 flag bytes, 60
		// bytes and two shorts (4). Any exception, including a store error, is swallowed, so a
		// failed save is silent.
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(o);
		try {
			d.writeInt(savedStage);
			d.writeInt(savedWorld);
			d.writeInt(savedProgress);
			d.writeInt(savedTimer);
			d.writeInt(savedScore);
			for (int i = 0; i < 240; i++)
				d.writeShort(savedGrid[i]);
			for (int i = 0; i < 0x6; i++)
				d.writeByte(savedFlags[i]);
			for (int i = 0; i < 0x3c; i++)
				d.writeByte(savedBytes[i]);
			for (int i = 0; i < 0x2; i++)
				d.writeShort(savedScores[i]);
			d.close();
			byte[] b = o.toByteArray();
			hiScoreStore = RecordStore.openRecordStore("HiScore", true);
			// Type 1 is used when the store is empty; the first added record gets ID 1, which
			// every later overwrite and every load use.
			if (type == 1)
				hiScoreStore.addRecord(b, 0, b.length);
			else
				hiScoreStore.setRecord(1, b, 0, b.length);
			hiScoreStore.closeRecordStore();
		}
		catch (Exception e) {}
	}

	public void startApp() {
		DeviceControl.setLights(0, 100);
		System.gc();
		
		// The buffers must exist before loadHiScore, which reads straight into them.
		savedGrid = new short[240];
		savedFlags = new byte[0x6];
		savedBytes = new byte[0x3c];
		savedScores = new short[0x2];
		
		loadHiScore();

		// Created after loading, so the sounds, stage data and tilesets are already assigned when
		// the canvas is built.
		canvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(canvas);
	}
	
	private void loadHiScore() {
		try {
			hiScoreStore = RecordStore.openRecordStore("HiScore", true);
				//Check to see if data is available, if not set to default values
					if (hiScoreStore.getNumRecords() != 0) 			{
						// An empty store means first run: defaults are set and written as a new
						// record, so later saves can overwrite record 1.
						byte[] b = hiScoreStore.getRecord(1);
						ByteArrayInputStream bi = new ByteArrayInputStream(b);
						DataInputStream di = new DataInputStream(bi);
					
						// Reads back in exactly the order saveHiScore writes.
						savedStage = di.readInt();
						savedWorld = di.readInt();
						savedProgress = di.readInt();
						savedTimer = di.readInt();
						savedScore = di.readInt();
						for (int i = 0; i < 240; i++) savedGrid[i] = di.readShort();
						for (int i = 0; i < 0x6; i++) savedFlags[i] = di.readByte();
						for (int i = 0; i < 0x3c; i++) savedBytes[i] = di.readByte();
						for (int i = 0; i < 0x2; i++) savedScores[i] = di.readShort();
						
						di.close();
						hiScoreStore.closeRecordStore() ;
					}
					else {
						//Set default values
						savedStage = 1;
						savedWorld = 1;
						savedProgress = 0;
						//We're done working with the records for now
						hiScoreStore.closeRecordStore();
						//Create the record store in the RMS
						saveHiScore((byte) 1);
					}
			}
		catch (Exception e) {}
		
		//Sound effects
		byte[] buffer = new byte[128];
		// One resource holds all three tone sequences followed by the stage data; each new
		// DataInputStream wraps the same stream, so every read continues where the previous one
		// stopped.
		InputStream is = getClass().getResourceAsStream("/dranolio/Resources/Ficheros_suma.bin");
		try {
			new DataInputStream(is).readFully(buffer);
			GameCanvas.collectSound = new Sound(buffer, Sound.FORMAT_TONE);
			byte[] buffer2 = new byte[114];
			new DataInputStream(is).readFully(buffer2);
			GameCanvas.clearSound = new Sound(buffer2, Sound.FORMAT_TONE);
			byte[] buffer3 = new byte[28];
			new DataInputStream(is).readFully(buffer3);
			GameCanvas.destroyedSound = new Sound(buffer3, Sound.FORMAT_TONE);
		}
   	 	catch (IOException ex) {}

		try {
			DataInputStream d = new DataInputStream(is);
			int byteCount = d.readInt();
			// The stage data starts with its length in bytes, turned here into a count of shorts:
			// a byteCount of 1000 gives 500 entries.
			GameCanvas.stageData = new short[byteCount >> 1];
			for (int i = 0; i < byteCount >> 1; i++) GameCanvas.stageData[i] = d.readShort();
			is.close();
			is = null;
		}
   	 	catch (Exception e) {}
   	 	
   	 	GameCanvas.topgamTiles = new Tileset(null, "/dranolio/Resources/topgam_total.bin", (short) 3, (short) 0, Constants.TILE_WIDTH, Constants.TILE_HEIGHT, (byte)0x6, Constants.TILE_BYTES);
   	 	GameCanvas.typoTiles = new Tileset(null, "/dranolio/Resources/typo.bin", (short) 91, (short) 0, Constants.TYPO_WIDTH, Constants.TYPO_HEIGHT, (byte)0x8, Constants.TYPO_BYTES);
	}
}
