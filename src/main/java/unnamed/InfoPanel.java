package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Multi-line rich-text info box under a menu list (item or service description). It scrolls by
 * whole lines and shows a scroll bar when the text is taller than the box. It draws no backdrop:
 * the host screen draws a dark panel behind it, so the text is light.
 */
public final class InfoPanel extends Component {

    /** Default height of an info box: three text lines plus 6 pixels of margin. */
    public static int standardHeight = GraphicsUtils.fontHeight * 3 + 6;

    private static final int TEXT_COLOR = 0xFFFFFF;
    /** Room kept at the right for the scroll bar. */
    private static final int BAR_WIDTH = 6;
    /**
     * Room kept at the left of the text: hosts place the box 1 or 2 pixels inside the frame that
     * Panel.drawBorder paints over it afterwards (4 outline lines, 8-pixel corner pieces).
     */
    private static final int MARGIN = 8;

    private String text = null;
    private int scrollOffset = 0;
    /** Wrapped line count, or -1 while it still has to be counted at the current width. */
    private int lineCount = -1;
    private int countedWidth = 0;

    /**
     * Shows text (null shows nothing) from its first line.
     */
    public final void setText(String text) {
        this.text = text;
        this.scrollOffset = 0;
        // Marks the count stale so the new text is wrapped again before scrolling or the bar uses
        // it.
        this.lineCount = -1;
    }

    /**
     * Goes back to the first line; the text stays.
     */
    public final void resetScroll() {
        this.scrollOffset = 0;
    }

    /**
     * Scrolls one line down while lines remain below the box; returns whether it moved.
     */
    public final boolean scrollDown() {
        if (this.text == null) {
            return false;
        }
        // Stops once the last line is at the bottom of the box: 5 lines with 3 visible allow
        // offsets 0, 1 and 2 only.
        if (this.scrollOffset + this.visibleLines() < this.getLineCount()) {
            this.scrollOffset++;
            return true;
        }
        return false;
    }

    /**
     * Advances one line, going back to the first line after the last.
     */
    public final void flip() {
        // At the bottom scrollDown returns false, so the text starts again from the top.
        if (!this.scrollDown()) {
            this.resetScroll();
        }
    }

    private int visibleLines() {
        // At least 1, so scrolling still moves on a box shorter than one line.
        return Math.max(1, this.height / GraphicsUtils.fontHeight);
    }

    /** The width may be set after setText, so lines are counted at the width in use. */
    private int getLineCount() {
        // Also recounts when the width changed since the last count, since wrapping depends on it.
        if (this.lineCount < 0 || this.countedWidth != this.width) {
            this.countedWidth = this.width;
            // Text width leaves out the bar and margin: a 120-pixel box wraps at 106.
            this.lineCount = GraphicsUtils.countRichLines(this.text, this.width - BAR_WIDTH - MARGIN);
        }
        return this.lineCount;
    }

    public final void paint(Graphics g, int x, int y) {
        // A box shorter than one line draws nothing, not even the bar.
        if (this.text == null || this.height < GraphicsUtils.fontHeight) {
            return;
        }
        // The text starts scrollOffset lines above the box top, so line scrollOffset is the first
        // one seen.
        GraphicsUtils.drawRichText(g, this.text, TEXT_COLOR, y - this.scrollOffset * GraphicsUtils.fontHeight,
                x + MARGIN, y, this.width - BAR_WIDTH - MARGIN, this.height);
        int lines = this.getLineCount();
        int visible = this.visibleLines();
        if (lines > visible) {
            GraphicsUtils.drawProgressBar(g, lines, this.scrollOffset, visible, x + this.width - BAR_WIDTH, y, this.height);
        }
    }
}
