package dranolio;

/**
 * A placed object on the grid. Kind 17 raises the 2x2 cells it covers while it is drawn.
 */
public class Item implements Constants {
	public short tile;
	public short baseHeight;
	public short phase;
	public short savedD;
	public short savedC;
	public short savedB;
	public short savedA;
	public short typeIndex;
	public short group;
	public short cellIndex;
	public byte flags;
	public byte kind;
	public byte param;
	public byte param2;
	public byte active;
	
	//Restore original tiles after effect
	public void restoreTiles() {
		// Only kind 17 changed cells, so only kind 17 has cells to put back.
		if (kind == 17) {
			GameCanvas.cellData[cellIndex * 5] = savedA;
			GameCanvas.cellData[(cellIndex + 1) * 5] = savedB;
			GameCanvas.cellData[(cellIndex + 16) * 5] = savedC;
			GameCanvas.cellData[(cellIndex + 16 + 1) * 5] = savedD;
		}
		active = 0;
	}

	//Adds the item to the draw list when it is on the current screen
	public void emit(int flag) {
		if (active == 0) return;
		if (group != GameCanvas.screenId) return;
		if (kind == 17) {
			//Save the 2x2 cells and raise them
			savedA = GameCanvas.cellData[cellIndex * 5];
			savedB = GameCanvas.cellData[(cellIndex + 1) * 5];
			savedC = GameCanvas.cellData[(cellIndex + 16) * 5];
			savedD = GameCanvas.cellData[(cellIndex + 16 + 1) * 5];
			// Every entry is 5 shorts apart, and only the first of each is written. Phase 2 adds
			// 1792 to baseHeight.
			GameCanvas.cellData[cellIndex * 5] = (short) (baseHeight + phase * 896);
			GameCanvas.cellData[(cellIndex + 1) * 5] = (short) (baseHeight + phase * 896);
			GameCanvas.cellData[(cellIndex + 16) * 5] = (short) (baseHeight + phase * 896);
			GameCanvas.cellData[(cellIndex + 16 + 1) * 5] = (short) (baseHeight + phase * 896);
		}
		//Add to draw list
		GameCanvas.emitted[GameCanvas.emittedCount] = (short) flag;
		GameCanvas.emittedCount++;
	}
	//index: packed cell position
	public void initFromData(short index, short typ, short typeIndex, short floorStep, short grp) {
		this.typeIndex = typeIndex;
		//Compute grid position
        short cell = (short)(index % 16);
        // Converts the packed 16-wide cell index to its 8-wide tile, then to that tile's top-left
        // cell. Index 37 gives tile 10 and cellIndex 36.
        cell = (short)(cell / 2);
        tile = (short)((index / 16) / 2);
        tile = (short)((tile * 8) + cell);
        cell = (short)(tile % 8);
    	cell = (short)(cell * 2);
    	cellIndex = (short)((tile / 8) * 2 * 16 + cell);
		//Set parameters
		kind = GameCanvas.itemTable[this.typeIndex * 4];
		baseHeight = (short) (floorStep * 896);
		group = grp;
		flags = (byte) typ;
		// Bit 7 of item byte 1 is merged into the caller's flags.
		flags |= GameCanvas.itemTable[this.typeIndex * 4 + 1] & 128;
		phase = 0;
		if (kind == 0x8) {
			param = GameCanvas.itemTable[this.typeIndex * 4 + 2];
			param2 = GameCanvas.itemTable[this.typeIndex * 4 + 3];
		}
		else if(kind == 17) {
			// The high nibble of item byte 2 gives the starting raise in 896 steps.
			phase = (short) ((GameCanvas.itemTable[this.typeIndex * 4 + 2] >> 0x4) & 15);
		}
		else if (kind == 0xe) {
			param = GameCanvas.itemTable[this.typeIndex * 4 + 2];
		}
		active = 1;
	}

	//Place item in scene
	public void placeAt(short targetIndex, short height, short grp) {
        short cell = (short)(targetIndex % 16);
        cell = (short)(cell / 2);
        tile = (short)((targetIndex / 16) / 2);
        tile = (short)((tile * 8) + cell);
        cell = (short)(tile % 8);
    	cell = (short)(cell * 2);
    	cellIndex = (short)((tile / 8) * 2 * 16 + cell);
		baseHeight = height;
		group = grp;
		active = 1;
	}
}
