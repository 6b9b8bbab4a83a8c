/*
 * Shows a vertical list of text choices in a framed panel and reports whether the player confirmed
 * or cancelled. Each choice is wrapped to 100 pixels, so an item can span several rows; selected
 * counts items, while the window is kept as a starting item plus rows of it hidden above the top.
 * Up and down keys move the selection with wrap-around and call updateScroll, render draws from
 * that window, and handleKey sets result 0 on confirm or 1 on cancel. askYesNo covers the common
 * two-option case.
 */
package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ChoiceMenu extends Panel {

    /**
     * Rows left after 36 pixels; with a 208-pixel screen and 12-pixel font, (208-36)/12 = 14.
     */
    private int visibleRows = (GameScreen.screenHeight - 30 - 6) / GraphicsUtils.fontHeight;
    private boolean allowCancel = true;
    private String[][] items = null;
    private int itemWidth = 0;
    private int totalRows = 0;
    private boolean scrollable = false;
    private int selected = 0;
    private int topItem = 0;
    private int topOffset = 0;

    public static boolean askYesNo(boolean allowCancel) {
        ChoiceMenu cm = new ChoiceMenu(new String[]{
            Localizer.text("好的"), Localizer.text("不了")
        }, 4, 1, true);
        cm.run();
        // Confirming while the second option is selected also sets result 0, so the selected text
        // is checked as well.
        if (cm.getResult() == 0 && cm.getSelectedText().equals(Localizer.text("好的"))) {
            return true;
        }
        return false;
    }

    public ChoiceMenu(String[] items, int type, int rightIcon, boolean allowCancel) {
        this.allowCancel = allowCancel;
        // The type is always 4, whatever is passed in.
        this.leftSoftKeyIcon = 4;
        this.rightSoftKeyIcon = rightIcon;
        bgColor = 0xECC564;
        borderColor = 0x801810;

        int wrapWidth = 100;

        this.itemWidth = wrapWidth;
        if (items != null) {
            this.items = new String[items.length][];
            for (int i = 0; i < items.length; i++) {
                this.items[i] = GraphicsUtils.wrapText(
                        items[i], GraphicsUtils.smallFont,
                        this.itemWidth);

                this.totalRows += this.items[i].length;
            }
        }

        int maxRows = (GameScreen.screenHeight - 30 - 6) / GraphicsUtils.fontHeight;
        int listHeight = 0;
        int menuWidth = 116;

        // Example: two one-row options with a 12-pixel font give listHeight 6+2*12 = 30 and height
        // 58; when rows exceed maxRows the list is cut to maxRows and 10 pixels are added for the
        // scroll bar.
        if (totalRows > maxRows) {
            listHeight = 6 + maxRows * GraphicsUtils.fontHeight;
            scrollable = true;
            menuWidth += 10;
        } else {
            listHeight = 6 + totalRows * GraphicsUtils.fontHeight;
            scrollable = false;
        }

        // On a 176-pixel screen offsetX is 0 and x is 30, so the 116-pixel menu leaves 30 pixels
        // on each side.
        x =  (GameScreen.screenWidth - 176) + 30 - GameScreen.offsetX;
        y = (GameScreen.screenHeight - listHeight) / 2;
        width = menuWidth;
        this.height = listHeight + 28;
    }

    public final void render(Graphics g, int mx, int my) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, width, height);
        GraphicsUtils.drawFrameMain(g, mx, my, width - 1, height - 1);
        if (totalRows == 0) {
            g.setClip(clipX, clipY, clipW, clipH);
            return;
        }

        int selectedItemSize = GraphicsUtils.fontHeight * items[selected].length;
        int rowCount = Math.min(visibleRows, totalRows);
        int itemIndex = topItem;
        int rowInItem = topOffset;

        // Walks rows from topItem at row topOffset, moving to the next item when one's rows run
        // out; the highlight is drawn at the selected item's first row, so it is left out when
        // that row is above the window.
        for (int i = 0; i < rowCount; i++) {
            int itemY = 3 + y + i * GraphicsUtils.fontHeight + 15;
            if (itemIndex == selected && rowInItem == 0) {
                g.setColor(0xE54B0B);
                g.fillRect(x + 5, itemY - 1,
                        width - 11,
                        selectedItemSize + 2);
            }

            if (itemIndex == selected) {
                TileMap.drawOutlinedText(g, 0, 0xFFFFFF, items[itemIndex][rowInItem],
                        x + width / 2, itemY, Graphics.HCENTER | Graphics.TOP);
            } else {
                TileMap.drawOutlinedText(g, 0, 0xFDCA67, items[itemIndex][rowInItem],
                        x + width / 2, itemY, Graphics.HCENTER | Graphics.TOP);
            }

            rowInItem++;
            if (rowInItem >= items[itemIndex].length) {
                rowInItem = 0;
                itemIndex++;
            }
        }
        if (scrollable) {
            // The bar position is the number of rows above the window: all rows of items before
            // topItem plus topOffset.
            GraphicsUtils.drawProgressBar(g, totalRows, calcScrollLen(topItem) + topOffset, visibleRows, x + width - 6, y, height);
        }

        GraphicsUtils.drawFrameMainBorder(g, mx, my, width - 1, height - 1);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Scrolling returns false so the menu stays open; true means result now holds 0 for confirm or
     * 1 for cancel.
     */
    public final boolean handleKey(int keyCode, int heldKey) {
        switch (keyCode) {
            case Canvas.KEY_NUM2:
                scrollUp();
                break;
            case Canvas.KEY_NUM8:
                scrollDown();
                break;
            case Canvas.KEY_NUM5:
            case -6:
                result = 0;
                return true;
            case -7:
                if (allowCancel) {
                    result = 1;
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Example: items of 2, 1 and 3 rows with start 2 give 2+1 = 3.
     */
    private int calcScrollLen(int start) {
        if (items == null || start < 0 || start >= items.length) {
            return 0;
        }

        int result = 0;
        for (int i = 0; i < start; i++) {
            result += items[i].length;
        }
        return result;
    }

    /**
     * Keeps the selected item's rows inside the window; topItem is the first item shown and
     * topOffset is the number of that item's rows hidden above the top.
     */
    private void updateScroll() {
        // Covers wrapping from the last item to the first and reselecting a partly hidden top
        // item: the window then starts at the selected item's first row.
        if (selected < topItem || (selected == topItem && topOffset != 0)) {
            topItem = selected;
            topOffset = 0;
            return;
        }

        int scrollLen = calcScrollLen(topItem, selected, topOffset);
        if (scrollLen <= visibleRows) {
            return;
        }

        // Walk back from the selected item until the visible rows are filled.
        int len = visibleRows;
        // Example: items of 2, 1 and 3 rows, selected 2, visibleRows 5: item 2 takes 3 rows and
        // item 1 takes 1, leaving 1 for item 0, so topItem becomes 0 with topOffset 1.
        topItem = selected + 1;
        while (len > 0) {
            topItem--;
            if (len < items[topItem].length) {
                topOffset = items[topItem].length - len;
                break;
            } else {
                len -= items[topItem].length;
                topOffset = 0;
            }
        }
    }

    public final void scrollUp() {
        selected = (selected - 1 + items.length) % items.length;
        updateScroll();
    }

    public final void scrollDown() {
        selected = (selected + 1) % items.length;
        updateScroll();
    }

    /**
     * Counts rows from row offset of start through the last row of end; -1 marks bad input, which
     * updateScroll treats as fitting. Example: rows 2, 1, 3, start 0, offset 1, end 2 give 1+1+3 =
     * 5.
     */
    private int calcScrollLen(int start, int end, int offset) {
        if (start < 0 || start >= items.length
                || end < 0 || end >= items.length
                || offset < 0 || offset >= items[start].length) {
            return -1;
        }
        int result = 0;
        result += items[start].length - offset;
        for (int i = start + 1; i < end; i++) {
            result += items[i].length;
        }
        // With start equal to end, that item's rows are counted above already.
        return start == end ? result : result + items[end].length;
    }

    /**
     * Joins the wrapped rows with no separator; askYesNo compares this with the unwrapped option
     * text.
     */
    public final String getSelectedText() {
        if (selected < 0 || selected >= items.length || items == null) {
            return null;
        }

        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < items[selected].length; i++) {
            buffer.append(items[selected][i]);
        }

        return buffer.toString();
    }

    public final int getSelectedIndex() {
        return selected;
    }
}
