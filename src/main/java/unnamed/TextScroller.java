/*
 * Full-screen typewriter text. The constructor wraps the text to the screen width. Each handleKey
 * call reveals one more character and moves to the next line at the end of the current one. Once
 * every line is shown, any nonzero key code returns true. paint draws the page that holds the
 * current line, with earlier lines in full and the current one up to charIndex.
 */
package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Graphics;

public final class TextScroller extends Panel {

    private String[] lines = null;
    private int lineIndex = 0;
    private int charIndex = 0;
    private int linesPerPage = 0;

    public TextScroller(String text) {
        this.x = this.y = 0;
        this.width = GameScreen.screenWidth;
        this.height = GameScreen.screenHeight;
        // With a screen height of 320 and fontHeight 16, a page holds 20 lines.
        this.linesPerPage = this.height / GraphicsUtils.fontHeight;
        if (text != null) {
            this.lines = GraphicsUtils.wrapText(text, GraphicsUtils.smallFont, this.width);
        }
    }

    public final boolean handleKey(int keyCode, int gameAction) {

        if (this.lines == null) {
            return true;
        }

        if (this.lineIndex >= this.lines.length) {

            // A key code of 0 keeps the finished text on screen.
            if (keyCode != 0) {
                return true;
            }
        } else {

            charIndex++;
            // An empty line still costs one call: charIndex becomes 1, which is at least 0, so the
            // next line starts.
            if (charIndex >= this.lines[this.lineIndex].length()) {
                charIndex = 0;
                this.lineIndex++;
            }
        }

        return false;
    }

    public final void paint(Graphics g, int x, int y) {

        if (this.lines == null) {
            return;
        }

        GameScreen.fillRect(g, 0, x, y, this.width, this.height);
        g.setColor(0xFFFFFF);

        int startLine = (Math.min(this.lineIndex, this.lines.length - 1) / this.linesPerPage) * this.linesPerPage;
        int lineY = y;

        for (int i = 0; i < this.linesPerPage; i++) {
            if (startLine >= this.lines.length) {
                break;
            }

            // After all lines are revealed, lineIndex equals lines.length and never matches here,
            // so the whole last page is drawn.
            if (startLine == this.lineIndex) {
                String visibleText = this.lines[startLine].substring(0, this.charIndex);
                g.drawString(visibleText, x, lineY, Graphics.TOP | Graphics.LEFT);
                return;
            }

            g.drawString(this.lines[startLine], x, lineY, Graphics.TOP | Graphics.LEFT);
            lineY += GraphicsUtils.fontHeight;
            startLine++;
        }
    }
}
