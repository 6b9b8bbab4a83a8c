package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Item type 7: a book (秘笈) that teaches a hero an active (type 8) or passive (type 9) skill
 * for potential points (BookMenu). It stays in the bag.
 * <p>
 * Record in /i.dat: byte type (7), the head of Item, then
 * <pre>
 *   short itemId             the item taught
 *   byte  requiredRole       hero index 0..3 who may learn it, 127 (Player.unsetMarker) anyone
 *   int   cost               potential (Player.potential) spent
 *   short prerequisiteId     skill that must be known first, 0 none
 *   byte  prerequisiteLevel  level that skill must have; ignored (0) without a prerequisite
 * </pre>
 */
public class BookData extends Item {
    public int itemId;
    public byte requiredRole;
    public int cost;
    public int prerequisiteId;
    public int prerequisiteLevel;

    public BookData(byte type) {
        super(type);
    }

    /**
     * Fields are read in record order after Item's head, so this order must match /i.dat exactly.
     */
    protected void loadBody(DataInputStream in) throws IOException {
        this.itemId = in.readShort();
        this.requiredRole = in.readByte();
        this.cost = in.readInt();
        this.prerequisiteId = in.readShort();
        this.prerequisiteLevel = in.readByte();
        // readShort is signed, so an id of 0 or below counts as no prerequisite, and its level
        // byte is zeroed so it cannot matter.
        if (this.prerequisiteId <= 0) {
            this.prerequisiteLevel = 0;
        }
    }
}
