/*
 * Wraps a Screen in a framed panel with a 30-pixel title strip above it. The constructors size the
 * content to fit below that strip and make this panel its parent. paint draws the background
 * clipped to the frame, then the content's title centred in the strip, the content shifted down 30
 * pixels, and the border. Keys go to the content, except key -7 or a missing content, which return
 * true at once; show runs the content's enter before its load.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class FramePanel extends Container {

    private Screen content = null;
    /**
     * Only the three-size constructor sets this; when set and a background image exists, paint
     * fills with bgColor instead of drawing the image.
     */
    private boolean solidBackground = false;

    public FramePanel(Screen content, int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.content = content;

        if (content != null) {
            // headerHeight is used as the 30 pixel title bar height, which is also taken off the
            // content height.
            content.headerHeight = 30;
            content.width = width;
            content.height = height - content.headerHeight;
            content.parent = this;
        }

        this.bgColor = 0xECC564;
        this.leftSoftKeyIcon = 4;
        this.rightSoftKeyIcon = 1;
    }

    /**
     * Places the frame at the origin and turns on solidBackground; otherwise it matches the
     * five-argument constructor.
     */
    public FramePanel(Screen content, int width, int height) {
        this.x = this.y = 0;
        this.width = width;
        this.height = height;
        this.content = content;

        if (content != null) {
            content.headerHeight = 30;
            content.width = width;
            content.height = height - content.headerHeight;
            content.parent = this;
        }

        this.bgColor = 0xECC564;
        this.leftSoftKeyIcon = 4;
        this.rightSoftKeyIcon = 1;
        this.solidBackground = true;
    }

    public final void paint(Graphics g, int x, int y) {

        // Save original clipping
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        // Narrows the existing clip to the frame so a large centred background image cannot spill
        // outside it.
        g.clipRect(x, y, this.width, this.height);

        if (this.background != null) {

            if (!this.solidBackground) {
                int srcWidth = this.background.getWidth();
                int srcHeight = this.background.getHeight();
                GraphicsUtils.drawImageRegion(g, this.background, 0, 0, srcWidth, srcHeight,
                        Sprite.TRANS_NONE, x + this.width / 2, y + this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.setColor(this.bgColor);
                g.fillRect(x, y, this.width, this.height);
            }
        } else {
            g.setColor(0xEDEFE8);
            g.fillRect(x, y, this.width, this.height);
        }

        // Restores the caller's clip, so the title, content and border are not limited to the
        // frame rectangle.
        g.setClip(cx, cy, cw, ch);

        if (this.content != null) {
            // Centres the title in the 30-pixel strip: with fontHeight 12 the text top sits at y +
            // 15 - 6 = y + 9.
            TileMap.drawOutlinedText(g, 0, 0xFFFFFF, this.content.title, x + this.width / 2, y + 15 - GraphicsUtils.fontHeight / 2, Graphics.HCENTER | Graphics.TOP);
            this.content.paint(g, x, y + 30);
            Panel.drawBorder(g, x, y, this.width, this.height);
        }
    }

    public final boolean handleKey(int keyCode, int heldKey) {

        if (this.content == null) {
            return true;
        }

        if (keyCode == -7) {
            return true;
        }

        return this.content.keyPressed(keyCode, heldKey);
    }

    @Override
    public final void show() {
        
        // enter comes before load, and it may rely on the width and height the constructor gave
        // the content.
        super.show();
        if (this.content != null) {
            this.content.enter();
            this.content.load();
        }
    }
}
