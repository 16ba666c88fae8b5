package dranolio;

/**
 * Moves on a grid 8 tiles wide. A tile is 1792 world units across, and 896 is half a tile or one
 * floor step.
 */
public class Walker implements Constants {
	public short tileIndex;		//Current tile
	public short lastTile;
	public short pixelX;		//World coordinates
	public short pixelY;
	public byte direction;		//1 = left, 2 = right, 3 = up, 4 = down
	public byte turnMode;
	public short speed;
	public short floorHeight;
	public byte active;
	public byte kind;			//0 = animates in place, otherwise moves along the grid
	public byte pauseTimer;
	private byte restDelay;
	public byte stepDelay;
	public byte animCounter;
	//Set up a new walker from the spawn table
	//mode: kind of walker
	//index: spawn table entry
	public void setup(short mode, short index) {
		kind = (byte) mode;
		tileIndex = GameCanvas.spawnTable[index * 3 + 1];
		lastTile = tileIndex;
		//Floor determined by input
		floorHeight = (short) (((GameCanvas.spawnTable[index * 3 + 2] >> 0x4) & 15) * 896);
		// Tile 10 is column 2, row 1, so the centre is (2*1792+896, 1792+896) = (4480, 2688). A
		// spawn high nibble of 3 gives floor height 2688.
		pixelX = (short) ((tileIndex % 8) * 1792 + 896);
		pixelY = (short) ((tileIndex / 8) * 1792 + 896);
		active = 1;
		direction = 0;
		stepDelay = 2;
		animCounter = 0;
		if (kind == 0) {
			//Stationary
			short v = GameCanvas.lookupItem(index);
			pauseTimer = GameCanvas.itemTable[v * 4 + 2];
			restDelay = GameCanvas.itemTable[v * 4 + 3];
			stepDelay = 6;
			turnMode = 0;
		}
		else {
			short k = GameCanvas.lookupItem(index);
			direction = GameCanvas.itemTable[k * 4 + 2];
			turnMode = (byte)(GameCanvas.itemTable[k * 4 + 3] & 15);
			// Units per frame. The high nibble of item byte 3 halves the speed when it is 1, and
			// the low nibble is turnMode.
			speed = 200;
			if ((GameCanvas.itemTable[k * 4 + 3] >> 0x4) == 1)
				speed = 100;
		}
	}
	
	public void update() {
		if (active == 0) return;
		if (kind == 0) {
			//Stationary: animate, then rest
			if (pauseTimer == 0) {
				// Animates on every other frame. After stepDelay steps it waits restDelay frames
				// before animating again.
				if ((GameCanvas.frameCount % 2) == 0) {
					animCounter++;
					if (animCounter == stepDelay) {
						animCounter = 0;
						pauseTimer = restDelay;
					}
				}
			}
			else
				pauseTimer--;
		}
		else {
	        animCounter++;
	        if (animCounter == stepDelay)
	            animCounter = 0;
	        if (direction == 2)
	            pixelX += speed;
	        else if (direction == 1)
	            pixelX -= speed;
	        else if (direction == 3)
	        	pixelY -= speed;
	        else if (direction == 4)
	        	pixelY += speed;
	        tileIndex = (short)((pixelY / 1792) * 8 + (pixelX / 1792));
	        // Turning is checked only once per new tile, when the centre comes within one frame's
	        // speed. Updating lastTile stops a second check on the same tile.
	        if (isAlignedToTile()) {
	            lastTile = tileIndex;
	            int tileOffset = 1;
	            if (direction == 1)
	                tileOffset = -1;
	            else if (direction == 3)
	                tileOffset = -8;
	            else if (direction == 4)
	                tileOffset = 8;
	            if (isBlocked(tileOffset))
	                updateDirection();
	        }
	        //Behavior based on type
	        if (kind == 1) {
	        	//Marks type 10 cells it passes over as collected
        		short cell = (short) ((tileIndex / 8) * 2 * 16 + (tileIndex % 8) * 2);
	        	// Each tile covers 2x2 cells in a grid 16 cells wide. Tile 10 maps to cell 1*32 +
	        	// 2*2 = 36.
	        	byte ch = GameCanvas.tileAt(floorHeight, cell, 0);
				if (ch == 0xa) GameCanvas.collected[GameCanvas.cellIndexAt(floorHeight, cell, 0)] = 1;
	        }
		}
	}
	
	private void updateDirection() {
        if (turnMode == 0) {
        	direction = pickDirection();
        }
        else {
        	if (turnMode == 1) {
        		//Prefer clockwise turns
        		byte sp = tryTurnRight();
	        	// 127 means that turn is blocked.
	        	if (sp != 127)
	        		direction = sp;
	        	else {
					sp = tryTurnLeft();
	            	if (sp != 127)
	            		direction = sp;
	            	else
	            		direction = pickDirection();
	        	}
        	}
        	else if (turnMode == 2) {
        		//Prefer counter-clockwise turns
        		byte sp = tryTurnLeft();
	        	if (sp != 127) {
	        		direction = sp;
	        	}
	        	else {
	        		sp = tryTurnRight();
		        	if (sp != 127)
		        		direction = sp;
		        	else
		        		direction = pickDirection();
	        	}
        	}
        }
        // Snaps to the tile centre so the overshoot of up to one speed step does not build up.
        pixelX = (short)((tileIndex % 8) * 1792 + 896);
        pixelY = (short)((tileIndex / 8) * 1792 + 896);
	}
	
	/**
	 * Direction 1 or 0 falls through to 2, so a stopped walker starts moving right.
	 */
	private byte pickDirection() {
		//Reverse direction
		int dir = 2;
		if (direction == 2)
			dir = 1;
		else if (direction == 4)
			dir = 3;
		else if (direction == 3)
			dir = 4;
		return (byte) dir;
	}

	//Returns the direction after a left turn, or 127 if that way is blocked
	private byte tryTurnLeft() {
		// Left of right (2) is up (3), left of down (4) is right (2), left of left (1) is down
		// (4), and left of up (3) is left (1).
		int dir = 1;
		int tileOffset = -1;
		if (direction == 2) {
			tileOffset = -8;
			dir = 3;
		}
		else if (direction == 4) {
			tileOffset = 1;
			dir = 2;
		}
		else if (direction == 1) {
			tileOffset = 8;
			dir = 4;
		}
		if (isBlocked(tileOffset))
			return 127;
		else
			return (byte) dir;
	}
	
	//Returns the direction after a right turn, or 127 if that way is blocked
	private byte tryTurnRight() {
		// Right of right (2) is down (4), right of down (4) is left (1), right of left (1) is up
		// (3), and right of up (3) is right (2).
		int dir = 2;
		int tileOffset = 1;
		if (direction == 2) {
			tileOffset = 8;
			dir = 4;
		}
		else if (direction == 4) {
			tileOffset = -1;
			dir = 1;
		}
		else if (direction == 1) {
			tileOffset = -8;
			dir = 3;
		}
		if (isBlocked(tileOffset))
			return 127;
		else
			return (byte) dir;
	}
	
	/**
	 * Kind 1 is blocked by any other floor height or by cell codes 1, 4, 5 and 13. Kind 2 is
	 * blocked only by higher floors or ceilings. Any other kind is never blocked.
	 */
	private boolean isBlocked(int tileOffset) {
		//Determines if the next tile in the selected direction is blocked, to determine whether to turn
        	int next = tileIndex + tileOffset;
    		short cell = (short) ((next / 8) * 2 * 16 + (next % 8) * 2);
        	if (kind == 1) {
        		//Must stay on the same floor
    			if (floorHeight != GameCanvas.floorLevel(next, (byte)0)) return true;
    			byte ch = GameCanvas.tileAt(floorHeight, cell, 0);
				if (ch == 4 || ch == 5 || ch == 1 || ch == 0xd) return true;
        	}
        	else if (kind == 2) {
        		//Blocked only by higher floors or ceilings
        		if (floorHeight < GameCanvas.floorLevel(next, (byte)0)) return true;
        		if (floorHeight < GameCanvas.ceilingAt(next)) return true;
        	}
        	return false;
	}
	
    /**
     * Kind 0 never reports alignment, so it never turns.
     */
    private boolean isAlignedToTile() {
        boolean flag = false;
        if (kind == 0) return flag;
        if (lastTile != tileIndex) {
            short targetX = (short)((tileIndex % 8) * 1792 + 896);
            short targetY = (short)((tileIndex / 8) * 1792 + 896);
            if ((direction == 2) || (direction == 1)) {
                if (Math.abs(targetX - pixelX) <= speed)
                    flag = true;
            }
            else if (Math.abs(targetY - pixelY) <= speed)
                flag = true;
        }
        return flag;
    }

}
