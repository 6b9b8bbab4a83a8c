package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * MessageDialog - Dialog for displaying scrolling messages with optional portrait
 * Extends Panel to display text with scrolling
 */
public final class MessageDialog extends Panel {

    /**
     * Dialog at the bottom of the screen that scrolls rich text a line at a time, with an optional
     * portrait and title tag.
     */
    private String text = null;
    private String message = null;
    private Animation portrait = null;
    private Image background = null;

    private int flags = 0;
    private int scrollY = 0;
    private int targetY = 0;
    private int textWidth = 0;
    private boolean finished = false;

    /**
     * Visible lines of text; panel height is this times the font height plus 10.
     */
    private static int lineCount = 3;
    /**
     * Height of the title tag above the panel: font height plus 10 pixels.
     */
    private static int titleHeight = 2 + GraphicsUtils.fontHeight + 8;

    /**
     * Creates a message dialog
     * @param text Title text (displayed at side)
     * @param message Message content with rich text formatting
     * @param portrait Portrait animation (optional)
     * @param flags Layout flags (bit 2: portrait and title on the left)
     */
    public MessageDialog(String text, String message, Animation portrait, int flags) {
        if (text != null) {
            this.text = text;
            this.textWidth = GraphicsUtils.smallFont.stringWidth(this.text) + 15;
        }

        this.message = message;
        this.portrait = portrait;
        this.flags = flags;
        this.height = GraphicsUtils.fontHeight * lineCount + 10;
        this.y = GameScreen.screenHeight - this.height;
        // Both start equal, so no scroll animation runs until a key asks for one.
        this.targetY = this.scrollY = this.y + 5;
        this.width = GameScreen.screenWidth;
        this.background = GraphicsUtils.loadImage("/dialogbg.png");
    }

    /**
     * Handles key input for text advancement
     * @param keyCode Key code
     * @param heldKey Key still held
     * @return true if dialog should close
     */
    public final boolean handleKey(int keyCode, int heldKey) {
        if (this.portrait != null) {
            this.portrait.advance();
        }

        // While an ease step is in progress, keys are ignored until scrollY reaches targetY.
        if (this.targetY != this.scrollY) {
            this.scrollY = GraphicsUtils.easeStep(this.scrollY, this.targetY);
            return false;
        }

        // Pressing again after all text has been drawn closes the dialog; before that it scrolls
        // one line.
        if (keyCode == Canvas.KEY_NUM5 || heldKey == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_NUM8) {
            if (this.finished) {
                return true;
            }
            this.targetY = this.scrollY - GraphicsUtils.fontHeight;
        }

        return false;
    }

    /**
     * Paints the message dialog
     * @param g Graphics context
     * @param anchorX X anchor position
     * @param anchorY Y anchor position
     */
    public final void paint(Graphics g, int anchorX, int anchorY) {
        drawBackdrop(g, anchorX, anchorY, this.width, this.height);

        // Set clipping for panel bounds
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Clip to the panel so the background image is not drawn beyond it; the old clip is put
        // back afterwards.
        g.clipRect(anchorX, anchorY, this.width, this.height);

        // Flag 4 mirrors the layout: background, portrait and title go on the other side.
        if ((this.flags & 4) != 0) {
            GraphicsUtils.drawImage(g, this.background, Sprite.TRANS_NONE, anchorX + this.width - 5, anchorY + this.height - 3, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            GraphicsUtils.drawImage(g, this.background, Sprite.TRANS_MIRROR, anchorX + 5, anchorY + this.height - 3, Graphics.BOTTOM | Graphics.LEFT);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);

        // Render rich text with word wrapping
        int xOffset = this.x + 9;
        if ((this.flags & 8) == 0) {
            xOffset = this.x + 9;
        }
        int wrapWidth = this.width - 18;
        // finished comes from the drawing pass, so the key handler only sees it after at least one
        // paint.
        this.finished = GraphicsUtils.drawRichText(g, this.message, 0, this.scrollY, xOffset, this.y + 5, wrapWidth, this.height - 10);

        Panel.drawBorder(g, anchorX, anchorY, this.width, this.height);

        // Draw portrait animation
        if (this.portrait != null) {
            if ((this.flags & 4) != 0) {
                // The 127 pixel offset puts the portrait beside the side edge chosen by flag 4.
                this.portrait.paint(g, this.x + 5 + 127, this.y);
            } else {
                this.portrait.paint(g, this.x + this.width - 127 - 5, this.y);
            }
        }

        // Draw title text
        if (this.text != null) {
            if ((this.flags & 4) != 0) {
                this.drawText(g, this.x, this.y - titleHeight);
            } else {
                this.drawText(g, this.x + this.width - this.textWidth, this.y - titleHeight);
            }
        }
    }

    /**
     * Draws the title text
     * @param g Graphics context
     * @param x X position
     * @param y Y position
     */
    private void drawText(Graphics g, int x, int y) {
        int centerX = x + this.textWidth / 2;
        int centerY = y + titleHeight / 2;

        // With a portrait the title is drawn bare next to it; without one it gets its own filled
        // box.
        if (this.portrait != null) {
            if ((this.flags & 4) != 0) {
                TileMap.drawOutlinedText(g, titleOutlineColors[0], textColor, this.text, centerX + 101, centerY, Graphics.HCENTER | Graphics.TOP);
            } else {
                TileMap.drawOutlinedText(g, titleOutlineColors[0], textColor, this.text, centerX, centerY, Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            g.setColor(0xEAF0E6);
            g.fillRect(x, y, this.textWidth, titleHeight);
            GraphicsUtils.drawRectOutline(g, Panel.outlineColors, x, y, this.textWidth, titleHeight);
            TileMap.drawOutlinedText(g, titleOutlineColors[0], textColor, this.text, centerX, centerY - GraphicsUtils.fontHeight / 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Hides the dialog and clears resources
     */
    @Override
    public final void hide() {
        super.hide();
        // Dropping the animation reference means later key handling skips the animation update.
        this.portrait = null;
    }

    /**
     * Shows the dialog
     */
    @Override
    public final void show() {
        super.show();
        // Clears keys so the key that opened the dialog does not advance it at once.
        GameScreen.clearKeys();
    }
}
