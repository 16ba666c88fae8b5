package dranolio;

/**
 * Sizes of the tiles in the tileset files. A tile is one bit a pixel, each row padded to a byte.
 */
public interface Constants {
	public static final short TILE_WIDTH = 16;
	public static final short TILE_HEIGHT = 16;
	public static final short TILE_BYTES = 32;
	public static final short TYPO_WIDTH = 8;
	public static final short TYPO_HEIGHT = 8;
	public static final short TYPO_BYTES = 8;
}
