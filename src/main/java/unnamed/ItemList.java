package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Selectable list of rows, each a label on the left and an optional value (count, price, level)
 * on the right. Moving wraps around both ends and keeps the selected row in view; a scroll bar is
 * drawn when the rows do not fit. Row indices are insertion order.
 */
public final class ItemList extends Component {

    private static final int SELECTED_FILL = 0xE54B0B;
    private static final int SELECTED_TEXT = 0xFFFFFF;
    private static final int TEXT = 0xFDCA67;
    private static final int OUTLINE = 0x000000;
    /** Room kept at the right for the scroll bar. */
    private static final int BAR_WIDTH = 6;

    private Vector labels = new Vector();
    private Vector values = new Vector();
    private Image background = null;
    private int selected = 0;
    private int topRow = 0;

    public ItemList() {
    }

    /**
     * A list drawn over background, which is centred in the list's box.
     */
    public ItemList(Image background) {
        this.background = background;
    }

    /**
     * Appends a row; value may be null.
     */
    public final void addItem(String label, String value) {
        // Labels and values stay at the same indices, so every change touches both vectors.
        this.labels.addElement(label);
        this.values.addElement(value);
    }

    public final void setRow(int index, String label, String value) {
        if (index < 0 || index >= this.labels.size()) {
            return;
        }
        this.labels.setElementAt(label, index);
        this.values.setElementAt(value, index);
    }

    /**
     * Removes one row; the selection stays on the same index, or on the new last row.
     */
    public final void removeRow(int index) {
        if (index < 0 || index >= this.labels.size()) {
            return;
        }
        this.labels.removeElementAt(index);
        this.values.removeElementAt(index);
        this.clampSelection();
    }

    /**
     * Removes every row; the selection is kept (callers reset or clamp it).
     */
    public final void clear() {
        this.labels.removeAllElements();
        this.values.removeAllElements();
    }

    public final void resetSelection() {
        this.selected = 0;
        this.topRow = 0;
    }

    /**
     * Keeps the selection on an existing row after the list shrank.
     */
    public final void clampSelection() {
        int n = this.labels.size();
        // On an empty list this gives -1, which the next check turns into 0.
        if (this.selected >= n) {
            this.selected = n - 1;
        }
        if (this.selected < 0) {
            this.selected = 0;
        }
        this.scrollIntoView();
    }

    public final void moveUp() {
        int n = this.labels.size();
        if (n == 0) {
            return;
        }
        // Adding n keeps the remainder non-negative: moving up from row 0 of 5 selects row 4.
        this.selected = (this.selected - 1 + n) % n;
        this.scrollIntoView();
    }

    public final void moveDown() {
        int n = this.labels.size();
        if (n == 0) {
            return;
        }
        // Moving down from the last row selects row 0.
        this.selected = (this.selected + 1) % n;
        this.scrollIntoView();
    }

    /**
     * The selected row, or -1 when the list is empty.
     */
    public final int getSelectedIndex() {
        // The selection can still hold 0, or an old index after clear, on an empty list, so
        // emptiness is checked first.
        if (this.labels.size() == 0) {
            return -1;
        }
        return this.selected;
    }

    /**
     * The label of the selected row, or null when there is none.
     */
    public final String getSelectedText() {
        int i = this.getSelectedIndex();
        // After clear the stored selection may point past the end, so the index is checked against
        // the size as well.
        if (i < 0 || i >= this.labels.size()) {
            return null;
        }
        return (String) this.labels.elementAt(i);
    }

    public final int getRowCount() {
        return this.labels.size();
    }

    private static int rowHeight() {
        return GraphicsUtils.fontHeight + 2;
    }

    private int visibleRows() {
        return Math.max(1, this.height / rowHeight());
    }

    /**
     * Scrolls as little as possible: 4 visible rows with row 6 selected and top 0 set the top to
     * 3.
     */
    private void scrollIntoView() {
        int visible = this.visibleRows();
        if (this.selected < this.topRow) {
            this.topRow = this.selected;
        } else if (this.selected >= this.topRow + visible) {
            this.topRow = this.selected - visible + 1;
        }
        // The top never passes the point where the last row sits at the bottom: 10 rows with 4
        // visible cap the top at 6.
        int maxTop = Math.max(0, this.labels.size() - visible);
        if (this.topRow > maxTop) {
            this.topRow = maxTop;
        }
        if (this.topRow < 0) {
            this.topRow = 0;
        }
    }

    public final void paint(Graphics g, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect narrows the caller's clip to the list box. The saved clip is put back at the
        // end so later drawing is not cut.
        g.clipRect(x, y, this.width, this.height);
        if (this.background != null) {
            GraphicsUtils.drawImage(g, this.background, 0, x + this.width / 2, y + this.height / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        // The height may have been set after the last move, so the view is checked again here.
        this.scrollIntoView();
        int n = this.labels.size();
        int visible = this.visibleRows();
        boolean scrollable = n > visible;
        // Values are right-aligned before the bar only when the bar is shown.
        int right = x + this.width - (scrollable ? BAR_WIDTH : 0);
        int rh = rowHeight();
        for (int row = this.topRow; row < n && row < this.topRow + visible; row++) {
            int rowY = y + (row - this.topRow) * rh;
            boolean isSelected = row == this.selected;
            if (isSelected) {
                g.setColor(SELECTED_FILL);
                // The highlight is inset 1 pixel on each side of the row.
                g.fillRect(x + 1, rowY, right - x - 2, rh);
            }
            int color = isSelected ? SELECTED_TEXT : TEXT;
            TileMap.drawOutlinedText(g, OUTLINE, color, (String) this.labels.elementAt(row),
                    x + 4, rowY + 1, Graphics.TOP | Graphics.LEFT);
            String value = (String) this.values.elementAt(row);
            if (value != null) {
                TileMap.drawOutlinedText(g, OUTLINE, color, value, right - 4, rowY + 1,
                        Graphics.TOP | Graphics.RIGHT);
            }
        }
        if (scrollable) {
            GraphicsUtils.drawProgressBar(g, n, this.topRow, visible, x + this.width - BAR_WIDTH, y, this.height);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
