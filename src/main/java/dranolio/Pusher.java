/*
 * A pushable block that stands on a 2x2 group of height cells in GameCanvas.cellData, tracked by a
 * tile on an 8-wide grid and by cellIndex, its top-left cell on a 16-wide grid. update runs a
 * state machine: 0 idle, 1 sliding one tile over seven updates, 2 falling one 896 floor step per
 * update, 3 destroyed and counting down. Up to two idle pushers stacked on the same tile are
 * recorded in links and carried with the mover. Each pusher saves the cell heights under it, puts
 * them back when it leaves, and raises them to its stack top when it settles.
 */
package dranolio;

public class Pusher implements Constants {
	//Members
	private static byte linkCount = 2;
	public short dx;			//Offset
	public short dy;
	public short targetTile;	//End destination
	public short posY;			//Height
	public short offset;		//Height added on top
	public short savedA;
	public short savedB;
	public short savedC;
	public short savedD;
	public short speedValue;
	public short tile;
	public short cellIndex;
	public byte kindId;		//Pusher family
	public byte timer;
	public byte blocked;
	/**
	 * Indexes into GameCanvas.pushers; 127 marks an empty slot.
	 */
	public byte[] links = new byte[linkCount];
	public byte enabled;
	public byte dir;
	public byte state;

	//Compute the sliding offset from the remaining timer
	public void applyVelocity() {
		// The offset points from the destination back toward the origin and shrinks as timer
		// counts down: at timer 7 it is 1792, one whole tile, and at 0 the pusher sits on its new
		// tile. With dir 2 the target is tile + 1, so dx is negative.
		int amount = (timer << 8);
		dx = 0;
		dy = 0;
		if (dir == 2)
			dx -= amount; // dX
		else if (dir == 1)
			dx += amount; // dX
		else if (dir == 3)
			dy += amount; // dY
		else if (dir == 4)
			dy -= amount;
	}

	public boolean canMove(byte dir) {
		boolean can = false;
		// Any non-idle pusher gets false. On success the neighbour is also stored in targetTile,
		// which startMove relies on, so canMove must be called first.
		if (state != 0) return can;
		// Any dir other than 1, 3 or 4 steps one tile right.
		int next = tile + 1;
		if (dir == 1)
			next = tile - 1;
		else if (dir == 3)
			next = tile - 8;
		else if (dir == 4)
			next = tile + 8;
        int cell = (next % 8);
        cell = cell * 2;
		// Top-left cell of the 2x2 block: tile 10 is row 1, column 2, giving 1 * 32 + 4 = 36.
		short targetCell = (short) ((next / 8) * 2 * 16 + cell);
		//Target floor not higher than own + no wall
		if (posY >= GameCanvas.floorLevel(next, (byte)0)) {
			byte ch = GameCanvas.tileAt(posY, targetCell, 0);
			if (ch != 1) {
				//Remember the destination
				targetTile = (short) next;
				can = true;
			}
		}
		return can;
	}

	public void handleHit() {
		// Checks the top-left cell under the pusher: type 10 marks that cell collected, type 4
		// destroys the pusher and disables every linked pusher.
		byte ch = GameCanvas.tileAt(posY, cellIndex, 0);
		if (ch == 0xa) {
			GameCanvas.collected[GameCanvas.cellIndexAt(posY, cellIndex, 0)] = 1;
			GameCanvas.pendingAction = -1;
		}
		else if (ch == 0x4) {
			//Destroyed along with the linked pushers
			state = 3;
			timer = 4;
			for (int g = 0; g < linkCount; g++)
				if (links[g] != 127) GameCanvas.pushers[links[g]].enabled = 0;
			return;
		}
	}

	public void initFromData(short index, short spriteIndex, short typ, short floorStep, short offsetSteps) {
		//Compute grid position
        short cell = (short)(index % 16);
        cell = (short)(cell / 2);
        tile = (short)((index / 16) / 2);
        tile = (short)((tile * 8) + cell);
        cell = (short)(tile % 8);
    	cell = (short)(cell * 2);
		cellIndex = (short) ((tile / 8) * 2 * 16 + cell);
		//Set parameters
		speedValue = spriteIndex;
		kindId = (byte) typ;
		posY = (short) (floorStep * 896);
		offset = offsetSteps;
		state = 0;
		enabled = 1;
		dx = 0;
		dy = 0;
		blocked = 0;
		for (int g = 0; g < linkCount; g++)
			links[g] = 127;
		//Save bricks
		savedA = GameCanvas.cellData[cellIndex * 5];
		savedB = GameCanvas.cellData[(cellIndex + 1) * 5];
		savedC = GameCanvas.cellData[(cellIndex + 16) * 5];
		savedD = GameCanvas.cellData[(cellIndex + 1 + 16) * 5];
	}
	
	public void startMove(byte dir) {
		if (state != 0) return;
		for (int g = 0; g < linkCount; g++)
			links[g] = 127;
		byte n = 0;
		// Only enabled, idle pushers on the same tile and higher than this one are linked, at most
		// two; blocked makes their own idle update skip them while carried.
		for (int h = 0; h < GameCanvas.pusherCount; h++) {
			if (GameCanvas.pushers[h].enabled == 0) continue;
			if (GameCanvas.pushers[h].state == 0) {
				if ((posY < GameCanvas.pushers[h].posY) && (tile == GameCanvas.pushers[h].tile)) {
					GameCanvas.pushers[h].blocked = 1;
					links[n++] = (byte) h;
					if (n >= linkCount) break;
				}
			}
		}
		//Restore tiles	
		GameCanvas.cellData[cellIndex * 5] = savedA;
		GameCanvas.cellData[(cellIndex + 1) * 5] = savedB;
		GameCanvas.cellData[(cellIndex + 16) * 5] = savedC;
		GameCanvas.cellData[(cellIndex + 1 + 16) * 5] = savedD;
		timer = 7;
		tile = targetTile;
        short cell = (short)(tile % 8);
    	cell = (short)(cell * 2);
    	cellIndex = (short)((tile / 8) * 2 * 16 + cell);
		applyVelocity();
		// Linked pushers jump to the destination at once and save its cell heights; this pusher
		// saves them only when it arrives.
		for (int g = 0; g < linkCount; g++) {
			if (links[g] == 127) continue;
			GameCanvas.pushers[links[g]].tile = tile;
			GameCanvas.pushers[links[g]].cellIndex = cellIndex;
			GameCanvas.pushers[links[g]].dx = dx;
			GameCanvas.pushers[links[g]].dy = dy;
			//Save the new tile's bricks
			GameCanvas.pushers[links[g]].savedA = GameCanvas.cellData[cellIndex * 5];
			GameCanvas.pushers[links[g]].savedB = GameCanvas.cellData[(cellIndex + 1) * 5];
			GameCanvas.pushers[links[g]].savedC = GameCanvas.cellData[(cellIndex + 16) * 5];
			GameCanvas.pushers[links[g]].savedD = GameCanvas.cellData[(cellIndex + 1 + 16) * 5];
		}
		state = 1;
		this.dir = dir;
	}

	public void update() {
		if (enabled == 0) return;
		if (state == 0 && blocked == 0) {
			// Only the top-left cell height is compared: a lower value means nothing supports the
			// pusher and it starts falling.
			if (GameCanvas.cellData[cellIndex * 5] < posY) state = 2;
			else handleHit();
		}
		//Move platform
		else if (state == 1) {
			timer--;
			applyVelocity();
			for (int g = 0; g < linkCount; g++) {
				if (links[g] == 127) continue;
				GameCanvas.pushers[links[g]].tile = tile;
				GameCanvas.pushers[links[g]].cellIndex = cellIndex;
				GameCanvas.pushers[links[g]].dx = dx;
				GameCanvas.pushers[links[g]].dy = dy;
			}
			if (timer == 0) {
				// State is reset to 0 before handleHit and canMove, because canMove refuses any
				// non-idle pusher and handleHit may switch to state 3.
				state = 0;
				savedA = GameCanvas.cellData[cellIndex * 5];
				savedB = GameCanvas.cellData[(cellIndex + 1) * 5];
				savedC = GameCanvas.cellData[(cellIndex + 16) * 5];
				savedD = GameCanvas.cellData[(cellIndex + 1 + 16) * 5];
				if (GameCanvas.cellData[cellIndex * 5] < posY)
					state = 2;
				else {
					handleHit();
					pushLinks(cellIndex);
					//Check if platform can move
					if ((!canMove(dir)) || (kindId != 7)) {
						for (int g = 0; g < linkCount; g++) {
							if (links[g] != 127)
								GameCanvas.pushers[links[g]].blocked = 0;
						}
						return;
					}
					startMove(dir);
					applyVelocity();
				}
			}
		}
		else if (state == 2) {
			// Falls one floor step per update together with its links until it reaches the cell
			// height, then settles as after a slide.
			posY -= 896;
			for (int g = 0; g < linkCount; g++) {
				if (links[g] == 127) continue;
				GameCanvas.pushers[links[g]].posY -= 896;
			}
			if (posY <= GameCanvas.cellData[cellIndex * 5]) {
				state = 0;
				handleHit();
				pushLinks(cellIndex);
				//Check if platform can move
				if ((!canMove(dir)) || (kindId != 7)) {
					for (int g = 0; g < linkCount; g++) {
						if (links[g] != 127)
							GameCanvas.pushers[links[g]].blocked = 0;
					}
					return;
				}
				startMove(dir);
				applyVelocity();
			}
		}
		//Die if timer expired
		else if (state == 3) {
			// handleHit sets timer to 4, so a destroyed pusher stays enabled for four more
			// updates.
			timer--;
			if (timer == 0) enabled = 0;
		}
	}

	public void pushLinks(int cell) {
		if (state != 0) return;
		// Height of the stack top: own posY plus every offset in floor steps. posY 1792 with
		// offset 1 and one link of offset 1 gives 3584.
		int a = posY + offset * 896;
		for (int g = 0; g < linkCount; g++) {
			if (links[g] == 127) continue;
			a += GameCanvas.pushers[links[g]].offset * 896;
		}
		// Cells are only raised, never lowered.
		if (GameCanvas.cellData[cell * 5] < a)
			GameCanvas.cellData[cell * 5] = (short) a;
		if (GameCanvas.cellData[(cell + 1) * 5] < a)
			GameCanvas.cellData[(cell + 1) * 5] = (short) a;
		if (GameCanvas.cellData[(cell + 16) * 5] < a)
			GameCanvas.cellData[(cell + 16) * 5] = (short) a;
		if (GameCanvas.cellData[(cell + 1 + 16) * 5] < a)
			GameCanvas.cellData[(cell + 1 + 16) * 5] = (short) a;
	}
}
