package unnamed;

/**
 * CRC-32 as PNG chunks use it (reflected polynomial 0xEDB88320, start value and final XOR
 * 0xFFFFFFFF), used to fix the PLTE chunk after a palette patch.
 */
public final class Crc {

    private static int[] table = null;

    private Crc() {
    }

    private static int[] getTable() {
        // The table is built on first use and kept for every later call.
        if (table == null) {
            int[] t = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    // Eight reflected shifts per byte value give that value's table entry.
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                t[n] = c;
            }
            table = t;
        }
        return table;
    }

    /**
     * Returns the CRC of len bytes of buf starting at off; for a PNG chunk that is its 4-byte type
     * followed by its data.
     */
    public static int computeCrc(byte[] buf, int off, int len) {
        int[] t = getTable();
        int c = 0xFFFFFFFF;
        for (int i = off; i < off + len; i++) {
            // The & 0xFF drops the sign extension of the Java byte before indexing, so bytes above
            // 127 index 128..255.
            c = t[(c ^ buf[i]) & 0xFF] ^ (c >>> 8);
        }
        // The final XOR pairs with the 0xFFFFFFFF start value, as PNG requires.
        return c ^ 0xFFFFFFFF;
    }
}
