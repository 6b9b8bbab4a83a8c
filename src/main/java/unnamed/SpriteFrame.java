package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A frame sheet of sprite pieces, /sprite/&lt;name&gt;.fra: one PNG and the clip rectangles of
 * the pieces in it. SpriteLayer draws pieces from it by piece index.
 * <p>
 * File layout (big-endian):
 * <pre>
 * UTF imageName     the sheet is /sprite/&lt;imageName&gt;.png
 * u8  n
 * n x { u8 id; s16 x; s16 y; s16 w; s16 h }   piece id and its rectangle in the sheet
 * </pre>
 * A .ani layer names a piece by its id; resolveId turns that id into the piece index.
 */
public final class SpriteFrame {

    /** Resource name (without path and extension); Animation2.findFrame compares it. */
    public String name;

    private Image image = null;
    /**
     * The arrays start empty rather than null, so resolveId, getWidth and draw can run before load
     * and just find no piece.
     */
    private byte[] ids = new byte[0];
    private short[] rects = new short[0];

    public SpriteFrame(String name) {
        this.name = name;
    }

    public final void load(DataInputStream in) throws IOException {
        image = GraphicsUtils.loadImage("/sprite/" + in.readUTF() + ".png");
        int n = in.readUnsignedByte();
        ids = new byte[n];
        // Each piece takes four shorts at index * 4: x, y, w, h.
        rects = new short[n * 4];
        for (int i = 0; i < n; i++) {
            // The id is kept as a byte and resolveId compares byte to byte, so ids 128-255 still
            // match.
            ids[i] = in.readByte();
            for (int k = 0; k < 4; k++) {
                rects[i * 4 + k] = in.readShort();
            }
        }
    }

    /** Index of the piece with the given id, or -1 when the sheet has none. */
    public final int resolveId(byte storedId) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == storedId) {
                return i;
            }
        }
        return -1;
    }

    /** Width of piece index after the transform (height for the quarter turns). */
    public final int getWidth(byte index, byte transform) {
        if (index < 0 || index >= ids.length) {
            return 0;
        }
        // Offset 2 is w and offset 3 is h. A quarter turn swaps them, so the drawn width is the
        // stored height.
        return rects[index * 4 + (swapsSides(transform) ? 3 : 2)];
    }

    /**
     * Draws piece index with its top-left corner at (x, y) using a Sprite transform; flipX adds a
     * left-right mirror on top of it.
     */
    public final void draw(Graphics g, byte index, int x, int y, boolean flipX, byte transform) {
        // An out-of-range index, including -1 from a failed resolveId, draws nothing.
        if (image == null || index < 0 || index >= ids.length) {
            return;
        }
        int t = flipX ? GraphicsUtils.flipDirection(transform) : transform;
        int r = index * 4;
        // With TOP | LEFT, (x, y) is the top-left corner of the region after the transform.
        g.drawRegion(image, rects[r], rects[r + 1], rects[r + 2], rects[r + 3], t, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    private static boolean swapsSides(int transform) {
        return transform == Sprite.TRANS_ROT90 || transform == Sprite.TRANS_ROT270
                || transform == Sprite.TRANS_MIRROR_ROT90 || transform == Sprite.TRANS_MIRROR_ROT270;
    }
}
