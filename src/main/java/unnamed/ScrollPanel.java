/*
 * Full-screen scrolling text with an optional image (mode 0) or animation (mode 1) above it. Both
 * public constructors first call the private one, which fills the screen and counts the wrapped
 * lines. Each handleKey call lowers scrollY by one pixel until the text has moved far enough. Then
 * it returns true, or in mode 1 it waits for the animation to finish. A -7 key or null text
 * returns true at once.
 */
package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollPanel extends Panel {

    private String text = null;
    private int lineCount = 0;
    private int scrollY = 0;
    /**
     * -1 means text only; 0 means image; 1 means animation. paint and handleKey switch on this.
     */
    private byte mode = -1;
    private Animation animation = null;
    private Image image = null;
    private int contentHeight = 0;

    public ScrollPanel(String text, Animation animation) {
        this(text);

        if (animation != null) {
            this.mode = 1;
            this.animation = animation;
            // Matches the y position of 128 at which paint draws the animation, so the text starts
            // below it.
            this.contentHeight = 128;
        }
    }

    public ScrollPanel(String text, Image image) {
        this(text);

        if (image != null) {
            this.mode = 0;
            this.image = image;
            this.contentHeight = image.getHeight();
        }
    }

    private ScrollPanel(String text) {
        this.x = this.y = 0;
        this.width = GameScreen.screenWidth;
        this.height = GameScreen.screenHeight;
        // Starting at the panel height, scrollY counts down by one per handleKey call.
        this.scrollY = this.height;
        this.text = text;
        this.lineCount = GraphicsUtils.countRichLines(text, this.width);
    }

    public final boolean handleKey(int keyCode, int heldKey) {

        if (this.text == null) {
            return true;
        }

        if (keyCode == -7) {
            return true;
        }

        if (this.mode == 1) {
            this.animation.advance();
        }

        // Reduces to scrollY < contentHeight - fontHeight * lineCount. With height 320,
        // contentHeight 128, fontHeight 12 and 20 lines, the limit is -112, reached after 433
        // calls.
        if (this.y + this.scrollY < this.y + this.contentHeight - GraphicsUtils.fontHeight * this.lineCount) {

            if (this.mode == 1) {
                return this.animation.isFinished();
            }
            return true;
        }

        --this.scrollY;
        return false;
    }

    public final void paint(Graphics g, int x, int y) {

        if (this.text == null) {
            return;
        }

        // Fill background
        GameScreen.fillRect(g, 0, x, y, this.width, this.height);

        // Draw image or animation at top
        switch (this.mode) {
            default:
                break;

            case 0:
                if (this.image.getHeight() < this.height / 2) {
                    g.drawImage(this.image, this.width / 2, this.height / 4, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.drawImage(this.image, this.width / 2, 0, Graphics.HCENTER | Graphics.TOP);
                }
                break;

            case 1:
                this.animation.paint(g, this.width / 2, 128);
                break;

        }

        int drawY = y + this.contentHeight;
        // An image shorter than half the screen is centred at a quarter of the height, so the text
        // starts at mid-screen. Otherwise the text starts just below contentHeight.
        if (this.image != null && this.image.getHeight() < this.height / 2) {
            drawY = y + this.height / 2;
        }

        GraphicsUtils.drawRichText(g, this.text, 0xFFFFFF, y + this.scrollY, 0, drawY, this.width, this.height - drawY);
    }
}
