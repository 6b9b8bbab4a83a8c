/*
 * Holds a list of sprite parts, each with a frame source, frame id, pixel offset and transform,
 * read from a binary stream by load and drawn around an origin by draw. The frame sources come
 * from the Animation2 given to load, which also turns each stored id into the id that draw passes
 * back. Until load reads a nonzero count the arrays stay null and draw paints nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteLayer {

    /**
     * Parallel arrays with one entry per part, all sized to the count read in load and filled at
     * the same index.
     */
    private SpriteFrame[] frames;
    private byte[] frameIds;
    private byte[] offsetX;
    private byte[] offsetY;
    private byte[] transforms;

    public SpriteLayer() {
        this.frames = null;
        this.frameIds = null;
        this.offsetX = null;
        this.offsetY = null;
        this.transforms = null;
    }

    /**
     * With flipX the part is mirrored about originX; for origin 100, offset 10 and width 20 it
     * spans 110 to 130 unflipped and 70 to 90 flipped.
     */
    public final void draw(Graphics g, int originX, int originY, boolean flipX) {
        if (frameIds == null || frames == null) {
            return;
        }
        for (int i = 0; i < frames.length; i++) {
            int drawX = originX;
            if (flipX) {
                // Subtracting the width makes the part's right edge, not its left, land at the
                // mirrored offset.
                drawX = originX - offsetX[i] - frames[i].getWidth(frameIds[i], transforms[i]);
            } else {
                drawX += offsetX[i];
            }
            frames[i].draw(g, frameIds[i], drawX, originY + offsetY[i], flipX, transforms[i]);
        }
    }

    public final void load(DataInputStream in, Animation2 animation) {
        try {
            short frameCount;
            // The count byte is read unsigned; a count of zero leaves every array null.
            if ((frameCount = GraphicsUtils.toUnsignedShort(in.readByte())) <= 0) {
                return;
            }
            frameIds = new byte[frameCount];
            frames = new SpriteFrame[frameCount];
            offsetX = new byte[frameCount];
            offsetY = new byte[frameCount];
            transforms = new byte[frameCount];
            for (int i = 0; i < frameCount; i++) {
                byte resourceFrameId;
                short spriteFrameId;

                // Each part takes five bytes in order: resource frame id, unsigned sprite frame
                // id, signed x offset, signed y offset, transform code.
                resourceFrameId = in.readByte();
                spriteFrameId = GraphicsUtils.toUnsignedShort(in.readByte());
                frames[i] = animation.getFrame(spriteFrameId);
                frameIds[i] = (byte) frames[i].resolveId(resourceFrameId);

                offsetX[i] = in.readByte();
                offsetY[i] = in.readByte();

                // map the stored transform code to the sprite's own flag value
                switch (in.readByte()) {
                    case 1:
                        transforms[i] = Sprite.TRANS_MIRROR;
                    break;
                    case 2:
                        transforms[i] = Sprite.TRANS_MIRROR_ROT180;
                    break;
                    case 3:
                        transforms[i] = Sprite.TRANS_ROT90;
                    break;
                    case 4:
                        transforms[i] = Sprite.TRANS_ROT180;
                    break;
                    case 5:
                        transforms[i] = Sprite.TRANS_ROT270;
                    break;
                    // Codes outside 1 to 5, zero included, draw the frame untransformed.
                    default:
                        transforms[i] = Sprite.TRANS_NONE;
                    break;
                }
            }
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }
}
