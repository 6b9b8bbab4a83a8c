/*
 * Static helpers for a MIDP game. They wrap and measure text, including inline "#" colour codes,
 * and read resources and text tables. They load images, optionally recolouring a PNG by
 * overwriting its palette, and keep one save record in RMS. They draw panels, frames, digit
 * strips, progress bars and screen wipes, and provide integer maths: table-driven sine and cosine,
 * clamping, easing and random values. SIN_TABLE is filled once by the static initialiser before
 * any sin or cos call, and smallFont with fontHeight is shared by the three rich-text routines.
 * drawPanel reads SaveManager's corner and edge images, and the wipes repaint and flush through
 * GameScreen.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import game.GameScreen;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

//
// Graphics Helpers: RMS, UI, Resources, Text, Rendering, Utilities
//
public final class GraphicsUtils {

    /**
     * The one font that drawRichText, measureRichText and countRichLines measure and draw with, so
     * their widths and line counts agree.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Vertical advance per line in the rich-text routines, with no extra leading.
     */
    public static final int fontHeight = smallFont.getHeight();
    /**
     * Solid fill used by drawFrameMain inside the 4-pixel margin that colorsYellow's bands occupy.
     */
    private static int colorYellow = 0xf9eeae;
    /**
     * These four colors are drawn outermost first, one pixel each, by drawBorderWithCorners and
     * drawRectOutline.
     */
    private static int[] colorsYellow = new int[] {0x68291a, 0xf8b473, 0x6a281a, 0x91766f};
    /**
     * Solid fill for drawFrameSecondary and drawGradientBox; colorsRed supplies their four edge
     * bands.
     */
    private static int colorRed = 0x932b2c;
    private static int[] colorsRed = new int[] {0x612c0d, 0xf2b795, 0x612c0d, 0x9e6a6c};

    /**
     * Shared by randomBelow, randomSigned and randomNear100.
     */
    private static Random random = new Random();
    /**
     * Indexed by whole degree 0 to 359; each entry is the sine times 1024.
     */
    private static short[] SIN_TABLE = null;
    private static int ANGLE_NUM = 360;
    /**
     * Quarter turn in table steps, so that cos(deg) reads SIN_TABLE at deg + 90.
     */
    private static int ANGLE_OFFSET = 0;
    // Sine table for whole degrees, scaled by 1024
    static {
        // 360 halved twice gives 90.
        ANGLE_OFFSET = (ANGLE_NUM >> 1) >> 1;
        SIN_TABLE = new short[ANGLE_NUM];
        int PI = 31415;
        int F = 10000;
        // Integer approximation of degrees per radian: 1800000 / 31415 truncates to 57.
        int DEGREES_PER_RADIAN = (ANGLE_NUM * F / 2) / PI;
        // Starts the rotating vector at cosine 1, scaled by both 1024 and 57, giving 58368.
        int cosTheta = DEGREES_PER_RADIAN << 10;
        int sinTheta = 0;
        // Steps an integer rotation one degree per pass: the stored sine is sinTheta / 57,
        // cosTheta shrinks by that sine, and sinTheta grows by the new cosTheta / 57. At i = 0 the
        // entry is 0 and sinTheta becomes 58368 / 57 = 1024. At i = 1 the entry is 1024 / 57 = 17.
        for (int i = 0; i < 360; i++) {
            short sin = (short)(sinTheta / DEGREES_PER_RADIAN);
            SIN_TABLE[i] = sin;
            cosTheta -= sin;
            sinTheta += cosTheta / DEGREES_PER_RADIAN;
        }
        // Sets the exact scaled values for 180 and 270 degrees over whatever the truncating
        // recurrence produced.
        SIN_TABLE[180] = 0;
        SIN_TABLE[270] = -1024;
    }

    /**
     * Breaks text so that each line's width stays within maxWidth, counting each character as
     * font.charWidth plus one pixel, and keeps the newlines already present. Breaks go into a
     * copy, and moved counts those inserted so far, so i + moved is the copy's position of
     * original index i. For example, with maxWidth 10 and 4-pixel characters, "abc" reaches 5, 10
     * and then 15 at 'c'. A break goes before 'c', and the result is ["ab", "c"].
     */
    public static String[] wrapText(String text, Font font, int maxWidth) {
        // Null text or font yields a single marker line instead of an exception.
        if (text == null || font == null) return new String[] { "BUG split: " + text};
        StringBuffer sb = new StringBuffer(text);
        int len = text.length();
        char[] charAry = text.toCharArray();
        int width = 0;
        int row = 0;
        int moved = 0;
        for (int i = 0; i < len; i++) {
            // An existing newline starts a new row and resets the running width.
            if (charAry[i] == 0x0a) {
                row++;
                width = 0;
            } else if (charAry[i] != 0x0a) {
                width += font.charWidth(charAry[i]) + 1;
                // The character that overflows starts the new line, so its own width becomes that
                // line's starting width.
                if (width > maxWidth) {
                    sb.insert(i + moved, '\n');
                    row++;
                    moved++;
                    width = font.charWidth(charAry[i]) + 1;
                }
            }
        }
        // Counts the final line, and the trailing newline gives splitLines a terminator for every
        // row.
        row++;
        sb.append('\n');
        return splitLines(sb.toString(), '\n', row);
    }

    /**
     * Cuts text into exactly row pieces at each newline. A row of zero or less is first replaced
     * by the number of newlines plus one.
     */
    private static String[] splitLines(String text, char ch, int row) {
        if (row <= 0) {
            row = 1;
            int offset = -1;
            while ((offset = text.indexOf(0x0a, offset + 1)) >= 0) {
                row++;
            }
            if (row < 0) {
                return new String[] { text};
            }
        }

        String[] splits = new String[row];
        for (int i = 0; i < row; i++) {
            // Each pass takes the text up to the first newline and drops it together with that
            // newline. Once no newline is left, the remainder fills this slot and any later ones.
            int offset = text.indexOf(0x0a);
            if (offset == -1) {
                splits[i] = text;
            } else {
                splits[i] = text.substring(0, offset);
                text = text.substring(offset + 1);
            }
        }
        return splits;
    }

    /**
     * Non-positive durations return at once; an interruption is printed and the call returns early
     * rather than throwing.
     */
    public static void sleep(long duration) {
        if (duration <= 0) return;
        try {
            Thread.sleep(duration);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Null is ignored and any failure while closing is discarded.
     */
    public static void closeQuietly(InputStream is) {
        if (is == null) return;
        try {
            is.close();
        } catch (Exception ex) {
        }

    }

    public static void closeQuietly(OutputStream os) {
        if (os == null) return;
        try {
            os.close();
        } catch (Exception ex) {
        }

    }

    /**
     * Reads a whole classpath resource into memory in 1000-byte chunks. Null comes back for a null
     * name, a missing resource or a read error.
     */
    public static byte[] readResource(String filename) {
        if (filename == null) return null;
        // Resolved through String's Class, so a name without a leading slash is looked up relative
        // to String's package; callers pass absolute paths.
        InputStream is = "".getClass().getResourceAsStream(filename);
        if (is == null) return null;
        byte[] buf = new byte[1000];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            int byteSize = 0;
            while ((byteSize = is.read(buf)) != -1) {
                bos.write(buf, 0, byteSize);
            }
            return bos.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs after the return value has been built, so both streams are closed on success as
            // well as on error.
            GraphicsUtils.closeQuietly(is);
            GraphicsUtils.closeQuietly(bos);
        }
        return null;
    }

    // Skips a null image
    public static void drawImage(Graphics g, Image image, int transform, int x, int y, int anchor) {
        if (image == null) return;
        drawImageRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    /**
     * Example for the swap: TRANS_ROT90 (5) on a 10 by 20 region gives w 20 and h 10, and a RIGHT
     * anchor at x 100 then draws from 80.
     */
    public static void drawImageRegion(Graphics g, Image image, int x_src, int y_src, int width, int height, int transform,
            int x_dest, int y_dest, int anchor) {
        if (image == null) return;
        // The anchor is resolved to TOP|LEFT here as MIDP defines it: MicroEmulator's drawRegion
        // subtracts size - 1 for RIGHT/BOTTOM (and (size - 1) / 2 for the centres), which left
        // one-pixel seams between the map's scrolled buffer quarters. Transforms 4-7 swap w and h.
        int w = (transform & 4) != 0 ? height : width;
        int h = (transform & 4) != 0 ? width : height;
        x_dest -= (anchor & Graphics.RIGHT) != 0 ? w : (anchor & Graphics.HCENTER) != 0 ? w / 2 : 0;
        y_dest -= (anchor & Graphics.BOTTOM) != 0 ? h : (anchor & Graphics.VCENTER) != 0 ? h / 2 : 0;
        g.drawRegion(image, x_src, y_src, width, height, transform, x_dest, y_dest, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sum of horizontal and vertical distance, such as 3 + 4 = 7 from (0, 0) to (3, 4).
     */
    public static int manhattanDistance(int x1, int y1, int x2, int y2) {
        return Math.abs(x1 - x2) + Math.abs(y1 - y2);
    }

    public static int absDiff(int m, int n) {
        return Math.abs(m - n);
    }

    /**
     * clip holds x, y, width and height in that order, so it needs at least four entries.
     */
    public static void setClipRect(Graphics g, int[] clip) {
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * Fills a rectangle by repeating an untransformed-size image in a grid. Clipping is narrowed
     * to the rectangle so edge tiles are cut off, and the caller's clip is restored afterwards.
     * The image's width and height must be non-zero, because they are divisors.
     */
    private static void tileImage(Graphics g, Image image, int transform, int x, int y, int width, int height) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, width, height);
        int imgWidth = 0;
        int imgHeight = 0;
        // Transforms 4 to 7 rotate by a quarter turn, so each tile occupies the image's height as
        // its width.
        if (transform == 5 || transform == 6 || transform == 7 || transform == 4) {
            imgWidth = image.getHeight();
            imgHeight = image.getWidth();
        } else {
            imgWidth = image.getWidth();
            imgHeight = image.getHeight();
        }
        // Tile counts round up; width 50 with 16-pixel tiles gives 4 columns, the last covering 48
        // to 63 and clipped at 50.
        int wCount = width / imgWidth;
        int hCount = height / imgHeight;
        if (width % imgWidth != 0) {
            wCount++;
        }
        if (height % imgHeight != 0) {
            hCount++;
        }
        for (int wIndex = 0; wIndex < wCount; wIndex++) {
            for (int hIndex = 0; hIndex < hCount; hIndex++) {
                drawImageRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), transform, x + imgWidth * wIndex, y + imgHeight
                        * hIndex, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Needs SaveManager.cornerImage and SaveManager.edgeImage to be loaded, because their sizes are
     * read without null checks. The -2 and +4 offsets stretch the fill and side edges 2 pixels
     * into each corner's height.
     */
    public static void drawPanel(Graphics g, int left, int top, int width, int height) {
        // Fills the area between the corners: from the corner width in on each side, and from 2
        // pixels above the top corner's lower edge to 2 pixels below the bottom corner's upper
        // edge.
        g.setColor(0x6a281a);
        g.fillRect(left + SaveManager.cornerImage.getWidth(), top + SaveManager.cornerImage.getHeight() - 2, width - (SaveManager.cornerImage.getWidth() << 1),
                height - (SaveManager.cornerImage.getHeight() << 1) + 4);

        // The left edge strip is tiled down the same vertical span as the fill; the right one is
        // mirrored and placed so its right side meets left + width.
        GraphicsUtils.tileImage(g, SaveManager.edgeImage, Sprite.TRANS_NONE, left, top + SaveManager.cornerImage.getHeight() - 2,
                SaveManager.edgeImage.getWidth(), height - (SaveManager.cornerImage.getHeight() << 1) + 4);
        GraphicsUtils.tileImage(g, SaveManager.edgeImage, Sprite.TRANS_MIRROR, left + width - SaveManager.edgeImage.getWidth(),
                top + SaveManager.cornerImage.getHeight() - 2, SaveManager.edgeImage.getWidth(), height - (SaveManager.cornerImage.getHeight() << 1)
                        + 4);

        // top
        g.setColor(0x88 << 16 | 0x52 << 8 | 0x30);
        // Four one-pixel rows at corner height minus 6 to minus 3, stacked directly above the fill
        // that starts at minus 2, with the lightest row touching the fill.
        g.fillRect(left + SaveManager.cornerImage.getWidth(), top + SaveManager.cornerImage.getHeight() - 6, width
                - (SaveManager.cornerImage.getWidth() << 1), 1);// the border
        g.setColor(0x8d << 16 | 0x57 << 8 | 0x35);
        g.fillRect(left + SaveManager.cornerImage.getWidth(), top + SaveManager.cornerImage.getHeight() - 5, width
                - (SaveManager.cornerImage.getWidth() << 1), 1);// the border
        g.setColor(0x9e << 16 | 0x69 << 8 | 0x47);
        g.fillRect(left + SaveManager.cornerImage.getWidth(), top + SaveManager.cornerImage.getHeight() - 4, width
                - (SaveManager.cornerImage.getWidth() << 1), 1);// the border
        g.setColor(0xc0 << 16 | 0xa2 << 8 | 0x5a);
        g.fillRect(left + SaveManager.cornerImage.getWidth(), top + SaveManager.cornerImage.getHeight() - 3, width
                - (SaveManager.cornerImage.getWidth() << 1), 1);// the border
        //bottom
        g.setColor(0x88 << 16 | 0x52 << 8 | 0x30);
        // The bottom rows mirror the top: the fill's last row is at corner height minus 3 plus the
        // span, so these four rows run from minus 2 to plus 1, lightest first.
        g.fillRect(left + SaveManager.cornerImage.getWidth(), top + SaveManager.cornerImage.getHeight() + 1 + (height - (SaveManager.cornerImage.getHeight() << 1) + 4), width - (SaveManager.cornerImage.getWidth() << 1), 1);// the border
        g.setColor(0x8d << 16 | 0x57 << 8 | 0x35);
        g.fillRect(left + SaveManager.cornerImage.getWidth(), top + SaveManager.cornerImage.getHeight() + (height - (SaveManager.cornerImage.getHeight() << 1) + 4), width - (SaveManager.cornerImage.getWidth() << 1), 1);
        g.setColor(0x9e << 16 | 0x69 << 8 | 0x47);
        g.fillRect(left + SaveManager.cornerImage.getWidth(), top + SaveManager.cornerImage.getHeight() - 1 + (height - (SaveManager.cornerImage.getHeight() << 1) + 4), width - (SaveManager.cornerImage.getWidth() << 1), 1);
        g.setColor(0xc0 << 16 | 0xa2 << 8 | 0x5a);
        g.fillRect(left + SaveManager.cornerImage.getWidth(), top + SaveManager.cornerImage.getHeight() - 2 + (height - (SaveManager.cornerImage.getHeight() << 1) + 4), width - (SaveManager.cornerImage.getWidth() << 1), 1);

        // Corners are drawn last so they cover the ends of the stripes and edge strips. The top
        // pair keep the image's orientation, and the bottom pair are turned 180 degrees and
        // anchored through drawImageRegion.
        g.drawImage(SaveManager.cornerImage, left, top, 0);
        g.drawImage(SaveManager.cornerImage, left + width, top, Graphics.TOP | Graphics.RIGHT);
        GraphicsUtils.drawImage(g, SaveManager.cornerImage, Sprite.TRANS_ROT180, left + width, top + height, Graphics.BOTTOM | Graphics.RIGHT);
        GraphicsUtils.drawImage(g, SaveManager.cornerImage, Sprite.TRANS_ROT180, left, top + height, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Paints only the interior; the border and corners come from drawFrameMainBorder.
     */
    public static void drawFrameMain(Graphics g, int x, int y, int width, int height) {
        GraphicsUtils.fillGradientFrame(g, colorYellow, colorsYellow, x, y, width, height);
    }

    public static void drawFrameMainBorder(Graphics g, int x, int y, int width, int height) {
        // If frameImage is not loaded, drawImage skips the corners and only the bands are drawn.
        GraphicsUtils.drawBorderWithCorners(g, colorsYellow, SaveManager.frameImage, x, y, width, height);
    }

    public static void drawFrameSecondary(Graphics g, int x, int y, int width, int height) {
        GraphicsUtils.fillGradientFrame(g, colorRed, colorsRed, x, y, width, height);
    }

    public static void drawFrameSecondaryBorder(Graphics g, int x, int y, int width, int height) {
        // Same border built from the red bands and panelImage.
        GraphicsUtils.drawBorderWithCorners(g, colorsRed, SaveManager.panelImage, x, y, width, height);
    }

    /**
     * Paints color inside a 4-pixel margin, which is exactly where the four bands of
     * drawBorderWithCorners go. With x 10 and width 100, the fill covers 14 to 105, leaving 10 to
     * 13 and 106 to 109 for the bands. A null g or gradient draws nothing.
     */
    public static void fillGradientFrame(Graphics g, int color, int[] gradient, int x, int y, int width, int height) {
        if (g == null || gradient == null) return;
        g.setColor(color);
        g.fillRect(x + 4, y + 4, width - 8, height - 8);
    }

    /**
     * Entry i of gradient is drawn as a one-pixel band i pixels in from every edge, so the first
     * entry is outermost. Horizontal and vertical bands stop 4 pixels short of each corner,
     * leaving room for the corner images. A null gradient throws, while a null image only skips
     * the corners.
     */
    public static void drawBorderWithCorners(Graphics g, int[] gradient, Image cornerImage, int x, int y, int width, int height) {
        for (int i = 0; i < gradient.length; i++) {
            g.setColor(gradient[i]);

            g.fillRect(x + 4, y + i, width - 8, 1);

            g.fillRect(x + 4, y + height - 1 - i, width - 8, 1);

            g.fillRect(x + i, y + 4, 1, height - 8);

            g.fillRect(x + width - 1 - i, y + 4, 1, height - 8);
        }

        // One corner asset serves all four corners by rotating it a further quarter turn at each
        // corner in clockwise order.
        drawImage(g, cornerImage, Sprite.TRANS_NONE, x, y, 0);

        drawImage(g, cornerImage, Sprite.TRANS_ROT90, x + width, y, Graphics.TOP | Graphics.RIGHT);

        drawImage(g, cornerImage, Sprite.TRANS_ROT180, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);

        drawImage(g, cornerImage, Sprite.TRANS_ROT270, x, y + height, Graphics.BOTTOM | Graphics.LEFT);

    }

    /**
     * The caller's clip is saved and restored at the end. While drawing, the clip in effect is the
     * full GameScreen area.
     */
    public static void drawInsetBox(Graphics g, int x, int y, int width, int height) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(x, y, width, height);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(0xdaa258);
        g.fillRect(x, y, width, height);
        g.setColor(0xa64638);
        // drawRect spans width + 1 pixels, so the two darker outlines sit on the box edge and one
        // pixel in. The lighter outline is 3 pixels in, leaving one fill-coloured row and column
        // between them.
        g.drawRect(x, y, width, height);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(0xbf779d);
        g.drawRect(x + 3, y + 3, width - 6, height - 6);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Fills the whole box with colorRed, then paints colorsRed as full-width rows from the top and
     * bottom edges inward, with no side bands.
     */
    public static void drawGradientBox(Graphics g, int x, int y, int width, int height) {
        if (g == null || colorsRed == null) return;
        g.setColor(colorRed);
        g.fillRect(x, y, width, height);

        for (int i = 0; i < colorsRed.length; i++) {
            g.setColor(colorsRed[i]);
            g.fillRect(x, y + i, width, 1);

            g.fillRect(x, y + height - 1 - i, width, 1);
        }
    }

    public static Image loadImage(String imgPath) {
        if (imgPath == null) return null;
        // Prefixing a slash makes the name resolve from the root of the resources rather than
        // relative to a package.
        if (!imgPath.startsWith("/")) imgPath = "/" + imgPath;
        Image ret = null;
        try {
            // A missing or unreadable image is reported as null rather than thrown.
            ret = Image.createImage(imgPath);
        } catch (IOException e) {
        }
        return ret;
    }

    /**
     * A blank or unreadable patch falls back to the plain image. If the image bytes themselves
     * cannot be read, null is returned. The image path goes to readResource unchanged, so it needs
     * its own leading slash.
     */
    public static Image loadImageWithPatch(String imgPath, String patchFile) {

        if (patchFile == null || patchFile.trim().length() == 0) {
            return GraphicsUtils.loadImage(imgPath);
        }
        byte[] patchBuf = GraphicsUtils.readResource(patchFile);
        if (patchBuf == null) {
            return GraphicsUtils.loadImage(imgPath);
        }
        byte[] imageData = GraphicsUtils.readResource(imgPath);
        if (imageData == null) return null;
        return GraphicsUtils.patchImageData(imageData, patchBuf);
    }

    public static Image patchImageData(byte[] imgData, byte[] patchData) {
        if (imgData == null || patchData == null) return null;
        {
            // Overwrites the PNG palette with the patch and recomputes the chunk CRC
            int[] blocks = scanPLTE(imgData);
            // Without a palette chunk the data is decoded unchanged.
            if (blocks != null) {
                if (patchData != null) {
                    // Patch bytes overwrite the palette data from its start; the chunk's length
                    // field is not touched. A patch running past the end of imgData throws.
                    System.arraycopy(patchData, 0, imgData, blocks[0], patchData.length);
                    // The CRC covers the 4 type bytes plus the data, so it starts 4 bytes before
                    // blocks[0]. It is stored big-endian immediately after the data, where PNG
                    // places it.
                    int crc = Crc.computeCrc(imgData, blocks[0] - 4, 4 + blocks[1]);
                    imgData[blocks[0] + blocks[1]] = (byte)(crc >> 24);
                    imgData[blocks[0] + blocks[1] + 1] = (byte)(crc >> 16);
                    imgData[blocks[0] + blocks[1] + 2] = (byte)(crc >> 8);
                    imgData[blocks[0] + blocks[1] + 3] = (byte)crc;
                }
            }
        }
        // Image.createImage throws if the bytes do not decode.
        return Image.createImage(imgData, 0, imgData.length);
    }

    /**
     * Maps the signed byte range -128 to -1 onto 128 to 255; values of zero or more come back
     * unchanged.
     */
    public static int toUnsigned(int b) {
        if (b < 0) b += (1 << 8);
        return b;
    }

    public static short toUnsignedShort(byte b) {
        return (short)(b < 0 ? b + 256 : b);
    }

    /**
     * Keeps the low 8 bits and reads them as two's complement, so 200 gives -56 and 0x1ff gives
     * -1.
     */
    public static byte toSignedByte(int b) {
        int c = b & 0xff;
        c = c > 127 ? -(256 - c) : c;
        return (byte)c;
    }

    /**
     * number is a strip of 13 equal cells: cells 0 to 9 hold the digits and cell 10 holds the
     * minus sign. Digits are drawn right to left from the least significant, and the total width
     * drawn is returned. For example, -45 with 8-pixel cells and a LEFT anchor at x 10 has len 2
     * and total 24. The right edge becomes 34, so '5' lands at 26, '4' at 18 and '-' at 10.
     */
    public static int drawNumber(Graphics g, Image number, int v, int x, int y, int anchor) {
        if (number == null) return 0;
        final int itemWidth = number.getWidth() / 13;
        final int itemHeight = number.getHeight();
        int tmpV = v;
        int len = 1;
        // Counts digits by repeated division; 0 still counts as one digit and the sign is not
        // counted.
        while ((tmpV = tmpV / 10) != 0) {
            len++;
        }

        int total = itemWidth * (len + (v < 0 ? 1 : 0));
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= itemHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= itemHeight / 2;
        }
        // Turns x into the right edge of the whole number; with neither LEFT nor HCENTER set, x is
        // already that right edge.
        if ((anchor & Graphics.LEFT) != 0) {
            x += total;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x += total / 2;
        }
        tmpV = v;
        v = Math.abs(v);
        for (int i = 0; i < len; i++) {
            int digit = v % 10;
            v = v / 10;
            drawImageRegion(g, number, digit * itemWidth, 0, itemWidth, itemHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.RIGHT);
            x -= itemWidth;
        }
        if (tmpV < 0) {
            drawImageRegion(g, number, 10 * itemWidth, 0, itemWidth, itemHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.RIGHT);
        }
        return total;
    }

    /**
     * Draws cell 12 of the same 13-cell strip, centred horizontally on x with its top at y, and
     * returns one cell's width.
     */
    public static int drawSymbol(Graphics g, Image symbol, int x, int y, int anchor) {
        if (symbol == null) return 0;
        final int itemWidth = symbol.getWidth() / 13;
        drawImageRegion(g, symbol, 12 * itemWidth, 0, itemWidth, symbol.getHeight(), Sprite.TRANS_NONE, x, y,
                Graphics.TOP | Graphics.HCENTER);
        return itemWidth;
    }

    /**
     * A Java remainder takes the sign of the dividend, so the absolute value is needed to give 0
     * to |m| - 1. For example, with m 5, -13 % 5 is -3, which returns 3.
     */
    public static int randomBelow(int m) {
        if (m == 0) return 0;
        return Math.abs(m > 0 ? random.nextInt() % m : random.nextInt() % m);
    }

    /**
     * Returns a value from -(|m| - 1) to |m| - 1, with the sign coming from the random int.
     */
    public static int randomSigned(int m) {
        if (m == 0) return 0;
        return m > 0 ? random.nextInt() % m : random.nextInt() % m;
    }

    /**
     * Always returns 95 + randomBelow(11), so a value from 95 to 105 inclusive.
     */
    public static int randomNear100(int n1, int n2) {
        int min = Math.min(95, 105);
        int max = Math.max(95, 105);
        return min + randomBelow(max + 1 - min);
    }

    /**
     * list must be sorted ascending. If values repeat, any one matching index may come back, and
     * -1 means absent or a null list.
     */
    public static int binarySearch(short[] list, int target) {
        if (list == null) return -1;
        int low = 0, high = list.length - 1;
        while (low <= high) {
            int mid = (low + high) / 2;
            if (list[mid] == target) return mid;
            if (list[mid] < target) low = mid + 1;
            else high = mid - 1;
        }
        return -1;
    }

    /**
     * Reads a big-endian short count followed by that many DataInputStream UTF strings. A missing
     * resource, a count of zero or less, or a read error gives null.
     */
    public static String[] readStringArray(String filename) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = "".getClass().getResourceAsStream(filename);
            if (is == null) {
                return null;
            }
            dis = new DataInputStream(is);
            short totalCount = dis.readShort();
            if (totalCount > 0) {
                String[] strArray = new String[totalCount];
                for (int i = 0; i < totalCount; i++) {
                    strArray[i] = dis.readUTF();
                }
                return strArray;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeQuietly(is);
            closeQuietly(dis);
        }
        return null;
    }

    /**
     * Same resource format as readStringArray, with the strings joined by newlines and no newline
     * after the last; for example, "a" and "b" give "a\nb".
     */
    public static String readText(String path) {
        String strRet = null;
        InputStream reader = null;
        DataInputStream dis = null;
        try {
            reader = "".getClass().getResourceAsStream(path);
            if (reader == null) {
                return null;
            }
            dis = new DataInputStream(reader);
            short count = dis.readShort();
            if (count > 0) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < count; i++) {
                    String str = dis.readUTF();
                    sb.append(str);
                    if (i != count - 1) {
                        sb.append("\n");
                    }
                }
                strRet = sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(reader);
            closeQuietly(dis);
        }
        return strRet;
    }

    /**
     * Keeps a single record per store: the first save adds it as record 1 of the newly created
     * store, and later saves overwrite record 1. Failures are printed and dropped.
     */
    public static void saveRecord(String record, byte[] buf) {
        if (buf == null) return;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(record, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(buf, 0, buf.length);
            } else {
                rs.setRecord(1, buf, 0, buf.length);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeStore(rs);
        }

    }

    /**
     * Each successful open must be matched by a close, because RMS keeps a store open until its
     * opens are balanced.
     */
    private static void closeStore(RecordStore rs) {
        if (rs == null) return;
        try {
            rs.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static byte[] loadRecord(String record) {
        RecordStore rs = null;
        try {
            // Opens without creating; a missing store or record surfaces as an exception and comes
            // back as null, and the finally block still closes the store.
            rs = RecordStore.openRecordStore(record, false);
            return rs.getRecord(1);
        } catch (Exception ex) {
            return null;
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Only the magnitude of step_v counts, and the result never passes the target: cur 10, target
     * 13 and step 5 give 13.
     */
    public static int moveToward(int cur_v, int target_v, int step_v) {
        if (step_v < 0) step_v = -step_v;
        if (cur_v > target_v) {
            cur_v -= step_v;
            if (cur_v < target_v) cur_v = target_v;
        } else if (cur_v < target_v) {
            cur_v += step_v;
            if (cur_v > target_v) cur_v = target_v;
        }
        return cur_v;
    }

    /**
     * Halves the remaining gap per call and snaps once within 2. From 0 toward 100 this gives 50,
     * 75, 87, 93, 96, 98 and then 100. Integer division truncates toward zero, so moving downward
     * behaves the same way.
     */
    public static int easeStep(int cur, int target) {
        if (cur != target) {
            int diff = target - cur;
            if (Math.abs(diff) <= 2) {
                cur = target;
            } else {
                cur += diff / 2;
            }
        }
        return cur;
    }

    /**
     * Eases both axes independently and returns a new two-element array on each call.
     */
    public static int[] easePoint(int x, int y, int targetX, int targetY) {
        x = easeStep(x, targetX);
        y = easeStep(y, targetY);
        return new int[] { x, y};
    }

    /**
     * Draws a vertical 4-pixel track with a highlighted segment whose start and length are
     * curValue and curStop as fractions of maxValue. For example, height 102, maxValue 10,
     * curValue 2 and curStop 5 give start 20 and length 50. maxValue must be non-zero.
     */
    public static void drawProgressBar(Graphics g, int maxValue, int curValue, int curStop, int x, int y, int height) {
        g.setColor(0xb86840);
        g.fillRect(x + 1, y + 1, 4, height - 2);

        int segmentStart = (height - 2) * curValue / maxValue;
        int segmentLength = (height - 2) * curStop / maxValue;

        g.setColor(0xf8f8b8);
        g.fillRect(x + 1, y + 1 + segmentStart, 4, segmentLength);

        g.setColor(0x000000);
        // drawRect adds one pixel, so this outline spans 6 pixels across, around the 4-pixel
        // track.
        g.drawRect(x, y, 5, height - 2);
    }

    /**
     * The maximum is tested before the minimum, so if minValue exceeds maxValue the minimum wins.
     * curValue 5 with offset 10 and range 0 to 12 gives 12.
     */
    public static int clampRange(int curValue, int offset, int maxValue, int minValue) {
        int value = curValue + offset;
        if (value > maxValue) value = maxValue;
        if (value < minValue) value = minValue;
        return value;
    }

    /**
     * Clamps value itself into 0 to maxValue.
     */
    public static int clampNonNegative(int value, int maxValue) {
        return clampRange(0, value, maxValue, 0);
    }

    /**
     * Builds "month/day hour:minute" in local time. Calendar months are 0-based, hence the +1;
     * month and day are unpadded, while hour and minute are padded to two digits.
     */
    public static String currentTimestamp() {
        StringBuffer sb = new StringBuffer();
        Calendar cd = Calendar.getInstance();
        cd.setTime(new Date());
        sb.append(cd.get(Calendar.MONTH) + 1);
        sb.append('/');
        sb.append(cd.get(Calendar.DAY_OF_MONTH));
        sb.append(' ');
        int hour = cd.get(Calendar.HOUR_OF_DAY);
        sb.append(hour < 10 ? "0" : "");
        sb.append(hour);
        int minute = cd.get(Calendar.MINUTE);
        sb.append(':');
        sb.append(minute < 10 ? "0" : "");
        sb.append(minute);
        return sb.toString();
    }

    /**
     * Pairs each transform with the one that also mirrors the result horizontally, so applying
     * this twice returns the original. Unknown values give TRANS_NONE.
     */
    public static int flipDirection(int dir) {
        switch (dir) {
            case Sprite.TRANS_NONE:
                return Sprite.TRANS_MIRROR;
            case Sprite.TRANS_ROT90:
                return Sprite.TRANS_MIRROR_ROT270;
            case Sprite.TRANS_ROT180:
                return Sprite.TRANS_MIRROR_ROT180;
            case Sprite.TRANS_ROT270:
                return Sprite.TRANS_MIRROR_ROT90;
            case Sprite.TRANS_MIRROR:
                return Sprite.TRANS_NONE;
            case Sprite.TRANS_MIRROR_ROT90:
                return Sprite.TRANS_ROT270;
            case Sprite.TRANS_MIRROR_ROT180:
                return Sprite.TRANS_ROT180;
            case Sprite.TRANS_MIRROR_ROT270:
                return Sprite.TRANS_ROT90;
            default:
                return Sprite.TRANS_NONE;
        }
    }

    /**
     * Draws nested rectangles, each entry one pixel further in. drawRect spans width + 1 pixels,
     * so the -1 makes the outer one exactly width wide; width 20 gives 20 pixels, then 18 starting
     * at startX + 1.
     */
    public final static void drawRectOutline(Graphics g,
            int[] barColors, int startX, int startY, int width, int height) {
        if (barColors == null) return;
        for (int i = 0; i < barColors.length; i++) {
            g.setColor(barColors[i]);
            g.drawRect(startX + i, startY + i,
                    width - 1 - (i << 1), height - 1 - (i << 1));
        }
    }

    /**
     * The same outline in the brown frame colours of drawFrameMain.
     */
    public static void drawRectOutline(Graphics g, int x, int y, int width, int height) {
        drawRectOutline(g, colorsYellow, x, y, width, height);
    }

    /**
     * Negative angles are lifted by whole turns before the modulo, so sin(-90) reads index 270,
     * which is -1024.
     */
    public static short sin(int deg) {
        while (deg < 0) {
            deg += 360;
        }
        deg = deg % 360;
        return SIN_TABLE[deg];
    }

    public static short cos(int deg) {
        while (deg < 0) {
            deg += 360;
        }
        // Reads the sine a quarter turn ahead, since cos(d) equals sin(d + 90).
        deg = (deg + ANGLE_OFFSET) % 360;
        return SIN_TABLE[deg];
    }

    public static void wipeBlackOver(Graphics g, Screen2 curScreen, GameScreen gs) {
        GraphicsUtils.wipeBlackOverSteps(g, curScreen, gs, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Plays 16 frames with black stripes every 15 pixels, narrowing from 15 pixels to 0. Each
     * frame first repaints curScreen, so the screen is revealed as the stripes shrink. The calling
     * thread is blocked for all frames.
     */
    public static void wipeBlackOverSteps(Graphics g, Screen2 curScreen, GameScreen gs, int x, int y, int w, int h) {
        int step = 15;
        for (int stripeWidth = step; stripeWidth >= 0; stripeWidth--) {
            curScreen.paint(g, curScreen.x, curScreen.y);
            g.setColor(0);
            for (int i = 0; i < w; i += step) {
                g.fillRect(i, 0, stripeWidth, h);
            }
            gs.flushGraphics();
        }
    }

    public static void wipeBlack(Graphics g, GameScreen gs) {
        GraphicsUtils.wipeBlackSteps(g, gs, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Stripes widen from 0 to 15 pixels without repainting underneath, so black builds up frame by
     * frame. The final 15-pixel stripes every 15 pixels cover the whole width.
     */
    public static void wipeBlackSteps(Graphics g, GameScreen gs, int x, int y, int w, int h) {
        int step = 15;
        for (int stripeWidth = 0; stripeWidth <= step; stripeWidth++) {
            g.setColor(0);
            for (int i = 0; i < w; i += step) {
                g.fillRect(i, 0, stripeWidth, h);
            }
            gs.flushGraphics();
        }
    }

    /**
     * Draws one horizontal line per grad entry, stacked downward from top, out to the given
     * percentage of maxWidth. Percent is capped at 100, and zero or less draws nothing. maxWidth
     * 80 at 50 percent gives cur 39, and drawLine includes both ends, so lines are 40 pixels long.
     */
    public static void drawProgressBar(Graphics g, int maxWidth, int left,
            int top, int percent, int[] grad) {
        if (grad == null) return;
        if (percent <= 0) return;
        if (percent > 100) percent = 100;
        int cur = maxWidth * percent / 100 - 1;
        for (int i = 0; i < grad.length; i++) {
            g.setColor(grad[i]);
            g.drawLine(left, top + i, left + cur, top + i);
        }
    }

    // "#" followed by six hex digits switches the text color
    public static final boolean drawRichText(Graphics g, String content, int color,
            int top, int left, int startY, int wordWrap, int boxHeight) {
        // Lays text out from y = top and draws only the rows that fall within startY to startY +
        // boxHeight; top may lie above startY to scroll. Returns true when every character was
        // laid out, or false when layout stopped at the box bottom.
        if (content == null) return true;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The caller's clip is narrowed to the box for drawing and restored before returning.
        g.clipRect(left, startY, wordWrap, boxHeight);
        int offsetX = 0;
        g.setColor(color);
        StringBuffer sb = new StringBuffer();
        int i = 0;
        char ch;
        nextChar:
        for (i = 0; i < content.length(); i++) {
            ch = content.charAt(i);
            if (ch == '#') {
                sb.delete(0, sb.length());
                for (int k = 1; k < 7; k++) {
                    // A "#" without six following characters in '0' to 'f' restores the base color
                    // and is itself not drawn. Uppercase A to F pass this check, and any code that
                    // Integer.parseInt rejects also falls back to color.
                    if (i + k >= content.length()) {
                        g.setColor(color);
                        continue nextChar;
                    }
                    ch = content.charAt(i + k);
                    if (ch < '0' || ch > 'f') {
                        g.setColor(color);
                        continue nextChar;
                    }
                    sb.append(ch);
                }
                // Skips the six digits so that they are not drawn as text.
                i = i + 6;
                g.setColor(GraphicsUtils.parseHexColor(sb.toString(), color));
                sb.delete(0, sb.length());
                continue;
            }
            int charWidth = smallFont.charWidth(ch);
            if (ch == '\n') {
                offsetX = 0;
                top += GraphicsUtils.fontHeight;
                continue;
            }
            // On overflow the same character is processed again on the next line, because of i--.
            if (offsetX + charWidth > wordWrap) {
                offsetX = 0;
                top += GraphicsUtils.fontHeight;
                i--;
                continue;
            }
            // Rows ending above startY are advanced through without drawing, and the first row
            // starting at or below the box bottom ends layout.
            if (top > startY - GraphicsUtils.fontHeight) {
                if (top >= startY + boxHeight) {
                    break;
                }
                g.drawChar(ch, offsetX + left, top, Graphics.LEFT | Graphics.TOP);
            }
            offsetX += charWidth;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // i reaches the length only when the loop ran to completion rather than breaking at the
        // box bottom.
        if (i >= content.length()) {
            return true;
        }
        return false;
    }

    /**
     * Sums character widths on a single line, with no wrapping and colour codes excluded. A "#"
     * that does not start a valid code adds no width, while the characters after it do.
     */
    public static final int measureRichText(String content) {
        if (content == null) return 0;
        int maxWidth = 0;
        int charWidth = 0;
        char ch;
        for (int i = 0; i < content.length(); i++) {
            ch = content.charAt(i);
            if (ch == '#') {
                boolean isColor = true;
                for (int k = 1; k < 7; k++) {
                    if (i + k >= content.length()) {
                        isColor = false;
                        break;
                    }
                    ch = content.charAt(i + k);
                    if (ch < '0' || ch > 'f') {
                        isColor = false;
                        break;
                    }
                }
                if (isColor) {
                    i = i + 6;
                }
            } else {
                charWidth = smallFont.charWidth(ch);
                maxWidth += charWidth;
            }
        }
        return maxWidth;
    }

    /**
     * Applies drawRichText's wrapping rule without drawing and returns the number of lines.
     * Counting starts at 1, so an empty string gives 1.
     */
    public static final int countRichLines(String content, int wordWrap) {
        if (content == null) return 0;
        StringBuffer sb = new StringBuffer();
        int left = 0;
        int line = 1;
        int charWidth = 0;
        char ch;
        for (int i = 0; i < content.length(); i++) {
            ch = content.charAt(i);
            if (ch == '#') {
                boolean isColor = true;
                for (int k = 1; k < 7; k++) {
                    if (i + k >= content.length()) {
                        isColor = false;
                        break;
                    }
                    ch = content.charAt(i + k);
                    if (ch < '0' || ch > 'f') {
                        isColor = false;
                        break;
                    }
                    sb.append(ch);
                }
                if (isColor) {
                    i = i + 6;
                }
                sb.delete(0, sb.length());
            } else {
                charWidth = smallFont.charWidth(ch);
                if (ch == '\n') {
                    line++;
                    left = 0;
                } else {
                    if (left + charWidth > wordWrap) {
                        line++;
                        left = 0;
                    }
                    left += charWidth;
                }
            }
        }
        return line;
    }


    /**
     * Reads the six digits as hex, so "ff0000" gives 0xff0000; on failure the error is printed and
     * defColor is returned.
     */
    private static int parseHexColor(final String content, final int defColor) {
        if (content == null) return defColor;
        int colorValue = defColor;
        try {
            colorValue = Integer.parseInt(content, 16);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return colorValue;
    }

    // Finds the PNG PLTE chunk; returns {offset of its data, its data length}
    private static int[] scanPLTE(byte[] bufFile) {
        if (bufFile == null) return null;
        for (int i = 0; i < bufFile.length; i++) {
            if (bufFile[i] == 0x50 && bufFile[i+1] == 0x4c &&
                    bufFile[i+2] == 0x54 && bufFile[i+3] == 0x45) {
                // The 4 bytes before the chunk type are the big-endian data length. The returned
                // offset points just past the type, and the first match anywhere in the file is
                // used.
                int size = ((bufFile[i - 4] & 0xFF) << 24) | ((bufFile[i - 3] & 0xFF) << 16) | ((bufFile[i - 2] & 0xFF) << 8) | (bufFile[i - 1] & 0xFF);
                return new int[] { i + 4, size };

            }
        }
        return null;
    }
}
