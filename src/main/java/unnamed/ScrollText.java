/*
 * Draws one line of text that scrolls from right to left inside the component's bounds, where
 * inline '#rrggbb' markers change the color. setText measures the text with the small font and
 * starts it at the right edge. Each paint clips to the component, draws characters from scrollX,
 * restores the previous clip and then moves the text one pixel left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollText extends Component {
    private int scrollX = 0;
    private String text = null;
    private int textWidth = 0;
    private int[] clipState = new int[4];

    public final void setText(String text) {
        this.text = text;
        this.textWidth = GraphicsUtils.smallFont.stringWidth(text);
        this.scrollX = width;
    }

    public final void paint(Graphics g, int ox, int oy) {
        if (text == null) return;
        if (g != null) {
            this.clipState[0] = g.getClipX();
            this.clipState[1] = g.getClipY();
            this.clipState[2] = g.getClipWidth();
            this.clipState[3] = g.getClipHeight();
        }
        g.setClip(ox, oy, width, height);
        g.setColor(0xffffff);
        int startX = ox + scrollX;

        int defaultColor = 0xffffff;
        if (text != null) {
            int cursorX = 0;
            g.setColor(defaultColor);
            StringBuffer colorBuffer = new StringBuffer();
            // "#rrggbb" switches the drawing color
            scan:
            for (int c = 0; c < text.length(); c++) {
                char ch = text.charAt(c);
                // Character 35 is '#'. The six characters after it must each lie in the character
                // range '0'..'f'; otherwise the color resets and only the '#' is skipped.
                // Characters in that range that are not hex digits make parseColor fall back to
                // white.
                if (ch == 35) {
                    colorBuffer.delete(0, colorBuffer.length());
                    for (int i = 1; i < 7; i++) {
                        if (c + i >= text.length()) {
                            g.setColor(defaultColor);
                            continue scan;
                        }
                        char hex;
                        if ((hex = text.charAt(c + i)) < 48 || hex > 102) {
                            g.setColor(defaultColor);
                            continue scan;
                        }
                        colorBuffer.append(hex);
                    }
                    // Skips the six color digits.
                    c += 6;
                    g.setColor(parseColor(colorBuffer.toString(), defaultColor));
                    colorBuffer.delete(0, colorBuffer.length());
                } else {
                    int charWidth = GraphicsUtils.smallFont.charWidth(ch);
                    // Character 10, a newline, draws nothing and does not advance the cursor.
                    if (ch != 10) {
                        if (oy > oy - GraphicsUtils.fontHeight) {
                            if (oy >= oy + height) break;
                            g.drawChar(ch, cursorX + startX, oy, Graphics.TOP | Graphics.LEFT);
                        }
                        cursorX += charWidth;
                    }
                }
            }
        }
        if (this.clipState != null) GraphicsUtils.setClipRect(g, this.clipState);
        // With width 100 and text 200 px wide, scrollX runs from 100 down to -206 and then returns
        // to 100.
        if (this.text != null && --this.scrollX < -(this.textWidth + 5))
            this.scrollX = width;
    }

    /**
     * Falls back to the default color on null or any text that is not a hex number.
     */
    private static int parseColor(String hexStr, int defaultColor) {
        if (hexStr == null) return defaultColor;
        try {
            return Integer.parseInt(hexStr, 16);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultColor;
        }
    }
}
