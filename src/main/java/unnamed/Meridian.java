package unnamed;

/**
 * A map or battle entity: what kind of object it is, its id, tile helpers and the direction
 * code table shared by every entity.
 * <p>
 * Direction codes (facing and movement): 0 down, 1 left, 2 up, 3 right, in clockwise order, so
 * turning clockwise by one step is (d + 1) &amp; 3. In battle only two codes are used: 1 faces
 * left (heroes), 0 is the other side (monsters; BattleScene mirrors their effects).
 */
public abstract class Meridian extends MapEntity {

    /** 1 map object (Enemy), 2 hero, 3 battle monster (Fighter), 5 number label, 7 text label. */
    public byte objectType = 0;

    /** Entity id: map object id or monster id, as scripts and tables refer to it. */
    public int id = 0;

    /** Size of the drawn sprite in pixels, used to place effects and UI around it. */
    public int spriteWidth = 0;
    public int spriteHeight = 0;

    /** Pixel step of one unit in each direction code. */
    public static final int[] DX = {0, -1, 0, 1};
    /**
     * DY grows downward as screen coordinates do; both tables are indexed by direction code.
     */
    public static final int[] DY = {1, 0, -1, 0};

    /** Direction code of each A* step code of TileMap.findPath (0 left, 1 right, 2 up, 3 down). */
    private static final byte[] FROM_PATH = {1, 3, 2, 0};

    public Meridian() {
    }

    public Meridian(byte objectType) {
        this.objectType = objectType;
    }

    public final int getTileX() {
        // Arithmetic shift, 16 px per tile; negative positions floor, so posX -1 is tile -1, not
        // 0.
        return posX >> 4;
    }

    public final int getTileY() {
        return posY >> 4;
    }

    /** The tile the entity stands on, {tileX, tileY}. */
    public final int[] getPosition() {
        return new int[]{getTileX(), getTileY()};
    }

    /** Maps an A* step code (0 left, 1 right, 2 up, 3 down) to a direction code. */
    public static int encodeDirection(int pathDir) {
        // Codes outside 0..3 map to 0 (down) instead of throwing.
        return pathDir >= 0 && pathDir < 4 ? FROM_PATH[pathDir] : 0;
    }

    /**
     * Turns a facing by way quarter turns clockwise (negative: anticlockwise); four turns of 1
     * give the start facing again.
     */
    public static int turn(int facing, int way) {
        // & 3 wraps negatives too: turn(0, -1) is 3 (right).
        return (facing + way) & 3;
    }
}
