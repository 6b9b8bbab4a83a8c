/*
 * Holds one saved game and converts it to and from a byte record; read and serialize handle the
 * fields in the same order, so a change to one needs the same change in the other. The record
 * starts with the version and play time, which read stores into SaveManager statics rather than
 * the object. Lists are written as a count followed by entries, through helpers for maps, cells,
 * the blob, heroes and quests. Both directions report failure by printing the exception and
 * returning null.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class SaveData {

    public int mapId = 0;
    public int money = 0;
    public int achievement = 0;
    public int volumeLevel = 2;
    public String playerName = "";
    public String saveName = "";
    public int flags = 0;
    public byte[][] maps = null;
    public byte[] blob = null;
    public Player[] heroes = null;
    /**
     * Slots that may be null; each non-null slot has a count and an item.
     */
    public Cell[] cells = null;
    public Vector events = new Vector();
    public ActionNode[] quests = null;
    public boolean enabled = true;
    private int leaderX = 0;
    private int leaderY = 0;
    private int leaderFacing = 0;
    public boolean locked = false;
    /**
     * Stored and restored as is; nothing here computes it.
     */
    public short checkSum = 0;

    /** The save of the live world; its blob holds the story variables while the game runs. */
    public static SaveData instance = null;

    /** Story variable i (a byte of blob); 0 when it is out of range or there is no blob. */
    public final int getFlag(int i) {
        return blob != null && i >= 0 && i < blob.length ? blob[i] : 0;
    }

    /**
     * Stores the leader's tile and facing in the three spare bytes (leaderX, leaderY,
     * leaderFacing) of the record. Tiles go up to 255 and are read back unsigned.
     */
    public final void setPosition(int tileX, int tileY, int facing) {
        leaderX = tileX;
        leaderY = tileY;
        leaderFacing = facing;
    }

    public final int getTileX() {
        // Example: tile 200 is written as byte -56, read back as -56 and masked to 200; the facing
        // is returned as stored.
        return leaderX & 0xFF;
    }

    public final int getTileY() {
        return leaderY & 0xFF;
    }

    public final int getFacing() {
        return leaderFacing;
    }

    public static SaveData read(DataInputStream is) {
        SaveData result = new SaveData();
        try {
            SaveManager.version = is.readInt();
            SaveManager.playTime = is.readLong();

            result.mapId = is.readInt();
            result.playerName = is.readUTF();
            result.saveName = is.readUTF();
            result.money = is.readInt();
            result.achievement = is.readInt();
            result.volumeLevel = is.readByte();

            result.flags = is.readInt();
            // Map and cell counts are read unsigned, matching toSignedByte in the writers, so
            // counts up to 255 survive a round trip.
            result.maps = new byte[
                    GraphicsUtils.toUnsigned(is.readByte())][];
            for (int i = 0; i < result.maps.length; i++) {
                result.maps[i] = new byte[is.readInt()];
                is.read(result.maps[i]);
            }

            result.cells = new Cell[
                    GraphicsUtils.toUnsigned(is.readByte())];
            for (int i = 0; i < result.cells.length; i++) {
                // A false flag marks an empty slot, which stays null.
                if (is.readBoolean()) {
                    result.cells[i] = new Cell();
                    result.cells[i].count = GraphicsUtils.toUnsigned(is.readByte());
                    result.cells[i].item = SaveManager.getItem(is.readShort());
                }
            }
            // The length is read unsigned, as writeBlob's writeShort keeps lengths up to 65535.
            result.blob = new byte[is.readUnsignedShort()];
            for (int i = 0; i < result.blob.length; i++) {
                result.blob[i] = is.readByte();
            }

            byte size = 0;

            // A zero or negative count leaves heroes or quests null instead of making an empty
            // array.
            if ((size = is.readByte()) > 0) {
                result.heroes = new Player[size];
                for (int i = 0; i < result.heroes.length; i++) {
                    result.heroes[i] = new Player();
                    result.heroes[i].deserialize(is);
                }
            }

            if ((size = is.readByte()) > 0) {
                result.quests = new ActionNode[size];
                for (int i = 0; i < result.quests.length; i++) {
                    // Each quest is parsed straight from the stream, so its bytes must match what
                    // toBytes produces in writeQuests.
                    result.quests[i] = ActionNode.read(is, null);
                }
            }
            result.enabled = is.readBoolean();
            result.leaderX = is.readByte();
            result.leaderY = is.readByte();
            result.leaderFacing = is.readByte();
            result.locked = is.readBoolean();
            result.checkSum = is.readShort();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return result;
    }

    public final byte[] serialize() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        try {
            dos.writeInt(SaveManager.version);
            // The elapsed time is added and the start mark reset before writing, so each call adds
            // only the time since the previous markStartTime.
            SaveManager.playTime += SaveManager.elapsedSinceStart();
            dos.writeLong(SaveManager.playTime);
            SaveManager.markStartTime();

            dos.writeInt(mapId);
            dos.writeUTF(playerName);
            dos.writeUTF(saveName);
            dos.writeInt(money);
            dos.writeInt(achievement);
            dos.writeByte(volumeLevel);
            dos.writeInt(flags);
            writeMaps(dos);
            writeCells(dos);
            writeBlob(dos);
            writeHeroes(dos);
            writeQuests(dos);
            dos.writeBoolean(enabled);
            dos.writeByte(leaderX);
            dos.writeByte(leaderY);
            dos.writeByte(leaderFacing);
            dos.writeBoolean(locked);
            dos.writeShort(checkSum);
            return out.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closing the byte stream leaves the array already returned by toByteArray intact.
            GraphicsUtils.closeQuietly(out);
            GraphicsUtils.closeQuietly(dos);
        }
        return null;
    }

    private void writeQuests(DataOutputStream dos) throws IOException {
        if (quests == null || quests.length == 0) {
            dos.writeByte(0);
        } else {
            // The count is a signed byte and read builds quests only for counts above 0, so up to
            // 127 quests load back.
            dos.writeByte(quests.length);
            for (int i = 0; i < quests.length; i++) {
                dos.write(quests[i].toBytes());
            }
        }
    }

    /**
     * The count is written as a signed byte; a null heroes array, which read leaves for a zero
     * count, is written as a zero count.
     */
    private void writeHeroes(DataOutputStream dos) throws IOException {
        if (heroes == null) {
            dos.writeByte(0);
        } else {
            dos.writeByte(heroes.length);
            for (int i = 0; i < heroes.length; i++) {
                dos.write(heroes[i].serialize());
            }
        }
    }

    private void writeBlob(DataOutputStream dos) throws IOException {
        // blob must not be null; writeShort keeps lengths up to 65535.
        dos.writeShort(blob.length);
        for (int i = 0; i < blob.length; i++) {
            dos.writeByte(blob[i]);
        }
    }

    private void writeMaps(DataOutputStream dos) throws IOException {
        // Each map is its length as an int followed by its raw bytes.
        dos.writeByte(GraphicsUtils.toSignedByte(maps.length));
        for (int i = 0; i < maps.length; i++) {
            dos.writeInt(maps[i].length);
            dos.write(maps[i]);
        }
    }

    private void writeCells(DataOutputStream dos) throws IOException {
        dos.writeByte(GraphicsUtils.toSignedByte(cells.length));
        for (int i = 0; i < cells.length; i++) {
            Cell cell = cells[i];
            // Each slot is a presence flag; present slots add their count as one byte and the item
            // as a short, which read passes to SaveManager.getItem.
            if (cells[i] == null) {
                dos.writeBoolean(false);
            } else {
                dos.writeBoolean(true);
                dos.writeByte(GraphicsUtils.toSignedByte(cell.count));
                dos.writeShort(cell.item.toShort());
            }
        }
    }
}
