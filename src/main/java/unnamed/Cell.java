package unnamed;

/**
 * A stack in the bag: an item definition and how many. Also used as a plain (item, number) pair:
 * a shop row (count 0) and, in MeridianScreen, a skill with the level at which it is learned.
 * Compared by identity.
 */
public class Cell {
    public Item item;
    /**
     * In the bag this is 1..GameState.STACK_MAX; a cell that reaches 0 is removed.
     */
    public int count;
}
