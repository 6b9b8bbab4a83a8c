/*
 * Holds a frame sheet and its grid layout, and draws one frame by index with the frame's
 * bottom-left corner at (x, y). Frames are numbered row by row across columns cells.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame2 {

    public TileMap map = null;
    public String imageName = null;
    public Image image = null;
    public int firstFrameId = 0;
    public int frameCount = 0;
    public int frameWidth = 0;
    public int frameHeight = 0;
    public int transform = 0;
    public int flags = 0;
    public String palette = "";
    public byte[] pixelData = null;
    public int columns = 0;

    public SpriteFrame2(TileMap map) {
        this.map = map;
    }

    public final void drawFrame(Graphics g, int frameIndex, int opacity, int x, int y) {

        if (this.image == null) {
            return;
        }

        int frameIndexUnsigned = GraphicsUtils.toUnsigned(frameIndex);
        // Index 255 and any index at or past frameCount draw nothing.
        if (frameIndexUnsigned == 255 || frameIndexUnsigned >= this.frameCount) {
            return;
        }

        // columns must be nonzero. With columns 4, frameWidth 16, frameHeight 24 and index 6, the
        // cell is at (32, 24).
        int srcX = frameIndexUnsigned % this.columns * this.frameWidth;
        int srcY = frameIndexUnsigned / this.columns * this.frameHeight;
        int drawWidth = this.frameWidth;
        int drawHeight = this.frameHeight;

        if (this.transform == 0) {
            GraphicsUtils.drawImageRegion(g, this.image, srcX, srcY, drawWidth, drawHeight, 0, x, y, Graphics.BOTTOM | Graphics.LEFT);
        } else {

            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            // For a transformed sheet, clips to the frame rectangle above (x, y) and draws the
            // whole transformed image, shifted so the chosen cell falls inside the clip; the
            // caller's clip is then restored.
            g.clipRect(x, y - drawHeight, drawWidth, drawHeight);

            GraphicsUtils.drawImageRegion(g, this.image, 0, 0, this.image.getWidth(), this.image.getHeight(),
                    this.transform, x - srcX, y - srcY - drawHeight, Graphics.TOP | Graphics.LEFT);

            g.setClip(cx, cy, cw, ch);
        }
    }
}
