package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Anything drawn in a depth-sorted render list: a position in pixels and a link to the next
 * node. On the map posX/posY is the entity's pixel position (tile = pos >> 4); in battle it is
 * the screen position of the unit's feet. The list is kept sorted by posY, back to front.
 */
public abstract class MapEntity {

    /** Next node of the render list; null at the end. */
    public MapEntity next = null;

    public int posX = 0;
    public int posY = 0;

    /** Draws this entity with its anchor (the feet) at (x, y). */
    public abstract void paint(Graphics g, int x, int y);

    /**
     * Inserts node into the list that starts at head, keeping the list sorted by ascending posY
     * (nodes of equal posY keep their order, the new one goes after them), and returns the new
     * head. A node already in the list is unlinked first, so a list rebuilt from stale links
     * never holds a node twice and never forms a cycle.
     */
    public static MapEntity prepend(MapEntity head, MapEntity node) {
        if (node == null) {
            return head;
        }
        // The node is unlinked first; when it is the head, the list starts at its successor.
        if (head == node) {
            head = node.next;
        } else {
            for (MapEntity e = head; e != null; e = e.next) {
                if (e.next == node) {
                    e.next = node.next;
                    break;
                }
            }
        }
        // Cleared so the node's old link cannot splice its former tail back into the list.
        node.next = null;
        // Strictly less, so a node with an equal posY goes after the nodes already there:
        // inserting 32 into 16, 32, 48 gives 16, 32, 32 (new), 48.
        if (head == null || node.posY < head.posY) {
            node.next = head;
            return node;
        }
        MapEntity before = head;
        // <= steps past equal posY, which keeps the insertion stable.
        while (before.next != null && before.next.posY <= node.posY) {
            before = before.next;
        }
        node.next = before.next;
        before.next = node;
        return head;
    }
}
