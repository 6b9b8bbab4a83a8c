package unnamed;

/**
 * Item type 10: a special or quest item, listed in the bag's 特殊 tab, never sold or used.
 * Record in /i.dat: byte type (10) and the head of Item, nothing more.
 */
public class Gem extends Item {
    /**
     * No body follows the common head, so the inherited empty loadBody is kept and load reads only
     * the head.
     */
    public Gem(byte type) {
        super(type);
    }
}
