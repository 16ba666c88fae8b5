package dranolio;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tiles read from a resource, one bit a pixel, drawn in the current colour.
 */
public class Tileset {
	public byte[] data;
	public short width;
	public short height;
	public short bytesPerTile;
	public byte advance;	//Pixels from one tile to the next in a row of text
	
	//image: unused, the tiles come from path
	//first: the first tile of the file that is read
	public Tileset(Image image, String path, short count, short first, short width, short height, byte advance, short bytesPerTile) {
		this.width = width;
		this.height = height;
		this.advance = advance;
		this.bytesPerTile = bytesPerTile;
		data = new byte[count * bytesPerTile];
		try {
			DataInputStream d = new DataInputStream(getClass().getResourceAsStream(path));
			d.skip(first * bytesPerTile);
			d.readFully(data);
			d.close();
		}
		catch (Exception e) {}
	}

	public void drawTile(Graphics g, int index, int x, int y) {
		int row = (width + 7) >> 3;
		for (int j = 0; j < height; j++)
			for (int i = 0; i < width; i++)
				if ((data[index * bytesPerTile + j * row + (i >> 3)] & (128 >> (i & 7))) != 0)
					g.fillRect(x + i, y + j, 1, 1);
	}

	//Draws text from the glyph of ' ' on
	public void drawText(Graphics g, String s, int x, int y) {
		for (int i = 0; i < s.length(); i++)
			drawTile(g, s.charAt(i) - ' ', x + i * advance, y);
	}
}
