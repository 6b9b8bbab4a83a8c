package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One row of the meridian table /mai.dat: what raising meridian slot (0..4) to a level (1..10)
 * costs and gives (Player.upgradeMeridian, MeridianScreen).
 * <p>
 * /mai.dat: byte count, then count rows of
 * <pre>
 *   byte  slot       meridian 0..4
 *   byte  level      level reached, 1..10
 *   short cost       potential points spent
 *   short primary    first stat gain (slot 0 max HP, 1 max MP, 2 attack, 3 defense, 4 dodge)
 *   short secondary  second stat gain (slot 0 counter, 1 combo, 3 critical, 4 assist; 2 none)
 *   short itemId     reward skill (type 8 or 9), 0 none
 * </pre>
 * Every (slot, level) pair that can be reached needs a row.
 */
public final class GrowthData {
    private byte slot;
    private byte level;
    private short cost;
    private short primary;
    private short secondary;
    private short itemId;

    /**
     * Reads one row in file order: byte slot, byte level, then four shorts. A change in this order
     * shifts every later row of /mai.dat.
     */
    public void read(DataInputStream in) throws IOException {
        this.slot = in.readByte();
        this.level = in.readByte();
        this.cost = in.readShort();
        this.primary = in.readShort();
        this.secondary = in.readShort();
        this.itemId = in.readShort();
    }

    /**
     * Widened from the stored byte; slot values 0..4 and levels 1..10 fit without sign trouble.
     */
    public int getSlot() {
        return this.slot;
    }

    public int getLevel() {
        return this.level;
    }

    public short getCost() {
        return this.cost;
    }

    /**
     * Which stat this raises depends on the slot (see the class comment).
     */
    public short getStatGain() {
        return this.primary;
    }

    public short getSecondaryGain() {
        return this.secondary;
    }

    public int getItemId() {
        return this.itemId;
    }
}
