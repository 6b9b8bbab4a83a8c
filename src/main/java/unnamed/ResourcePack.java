package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A pack of named resources in one classpath file (/c.pak, /i.pak, /battle.pak, /m0.pak, ...).
 * The whole file is read into memory when opened; entries are plain copies of the original
 * files (PNG bytes for images), so they can be palette-patched and decoded as they are.
 * <p>
 * Format (big-endian, java.io.DataInputStream):
 * <pre>
 * s16 count                                 ; number of entries, 0 or more
 * count x { UTF  name                       ; entry name, stored without a leading '/'
 *           s32  offset                     ; start of the entry, from the start of the data block
 *           s32  length }                   ; entry size in bytes
 * data block                                ; every entry's bytes, the rest of the file
 * </pre>
 * Lookups ignore a leading '/' in the name asked for, so "/pointer.png" and "pointer.png" find the
 * same entry.
 */
public final class ResourcePack {

    private String[] names;
    private int[] offsets;
    private int[] lengths;
    /** The data block: everything after the table. */
    private byte[] data;

    private ResourcePack() {
    }

    /**
     * Reads the pack at the given classpath path. Returns null when the file is missing or
     * malformed, which TileMap relies on to fall back to loose /map/*.png files.
     */
    public static ResourcePack open(String path) {
        byte[] raw = GraphicsUtils.readResource(path);
        if (raw == null) {
            return null;
        }
        ByteArrayInputStream bytes = new ByteArrayInputStream(raw);
        DataInputStream in = new DataInputStream(bytes);
        try {
            ResourcePack pack = new ResourcePack();
            // The count is a signed 16-bit value, so a pack holds at most 32767 entries; 0 gives
            // empty arrays and every lookup then misses.
            int count = in.readShort();
            pack.names = new String[count];
            pack.offsets = new int[count];
            pack.lengths = new int[count];
            for (int i = 0; i < count; i++) {
                // Names are kept without the leading '/', so indexOf can compare them directly
                // against a query stripped the same way.
                pack.names[i] = stripSlash(in.readUTF());
                pack.offsets[i] = in.readInt();
                pack.lengths[i] = in.readInt();
            }
            // What is left in the stream is the data block.
            int tableSize = raw.length - in.available();
            // available() here is the number of unread bytes in the array, so tableSize is what
            // the table used. For example, a 100-byte file with 70 bytes left has a 30-byte table
            // and a 70-byte data block.
            pack.data = new byte[raw.length - tableSize];
            System.arraycopy(raw, tableSize, pack.data, 0, pack.data.length);
            return pack;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            GraphicsUtils.closeQuietly(in);
            GraphicsUtils.closeQuietly(bytes);
        }
    }

    private static String stripSlash(String name) {
        return name != null && name.startsWith("/") ? name.substring(1) : name;
    }

    private int indexOf(String name) {
        // The query is stripped as well, so "/a.png" and "a.png" find the same entry. A null name
        // gives -1.
        name = stripSlash(name);
        if (name == null) {
            return -1;
        }
        for (int i = 0; i < names.length; i++) {
            // The scan is linear, and with duplicate names the first entry wins.
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** A fresh copy of the entry's bytes, or null if the pack has no such entry. */
    public byte[] readEntry(String name) {
        int i = indexOf(name);
        if (i < 0) {
            return null;
        }
        byte[] out = new byte[lengths[i]];
        // Offsets count from the start of the data block, not from the start of the file.
        System.arraycopy(data, offsets[i], out, 0, out.length);
        return out;
    }

    /** Decodes the entry as an image; null if it is absent. */
    public Image readImage(String name) {
        int i = indexOf(name);
        if (i < 0) {
            return null;
        }
        // Decodes straight from the shared data block; unlike readEntry, no copy of the entry is
        // made.
        return Image.createImage(data, offsets[i], lengths[i]);
    }

    /** Same as readImage. */
    public Image loadImage(String name) {
        return readImage(name);
    }

    /** Same as readImage. */
    public Image getImage(String name) {
        return readImage(name);
    }
}
