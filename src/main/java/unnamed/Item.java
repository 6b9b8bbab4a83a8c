package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An item definition: one shared, immutable object per id (compared by identity, so equals is
 * not overridden). Counts, levels and exp live in Cell and InventoryEntry.
 * <p>
 * Type codes (the byte SaveManager.readItem switches on): 1 LevelOption (weapon, slot 0),
 * 2-4 Accessory (defensive gear, slots 1-3), 5 Armor (hidden weapon, slot 4), 6 BagItem
 * (consumable), 7 BookData (book), 8 Potion (active skill), 9 Skill (passive, from /ps.dat),
 * 10 Gem (special or quest item).
 * <p>
 * Every record, in /i.dat and in /ps.dat, starts with the type byte (read by the caller, which
 * passes it to the constructor); load then reads the common head
 * <pre>
 *   short id          the item id (the /i.dat index points at this record by the same id)
 *   UTF   name
 *   UTF   description may hold "#rrggbb...#" colour runs
 *   int   price       buy price; the sale price is price / 2
 * </pre>
 * followed by the body of the subclass (see each class), read by loadBody.
 * <p>
 * Effect and status codes, shared by Player.statusMode, the apply methods and effectName:
 * 0 nothing; 1 poison; 2 confusion; 3 paralysis; 4 blindness; 5 knocked out; 6 restored (the
 * amount is shown as a number, no label); 7 immune (the status did not take); -1..-4 that
 * status cured; -5 revived; 98 HP and MP both restored.
 */
public abstract class Item {
    /** The type code, 1..10 (see the class comment). */
    public byte type;
    /** Buy price. */
    public int price;
    protected short id;
    protected String name = "";
    protected String description = "";

    /**
     * The type byte has already been read by the caller, which picks the subclass from it.
     */
    protected Item(byte type) {
        this.type = type;
    }

    public int getId() {
        return this.id;
    }

    /** The id as written to the save. */
    public short toShort() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    /** The matching code of Player.hasSkill and Player.learnSkill: the id (800-825 for passives). */
    public int getCode() {
        return this.id;
    }

    /** Ascending order of the book list: the id. */
    public int getSortKey() {
        return this.id;
    }

    /** Types 1 to 5 go into the five equipment slots (Player.equipTypes). */
    public boolean isEquippable() {
        return this.type >= 1 && this.type <= 5;
    }

    /**
     * Reads the common head and then the subclass body; the type byte has already been read.
     */
    public void load(DataInputStream in) throws IOException {
        // Field order must match the record head exactly; loadBody then starts right after the
        // price.
        this.id = in.readShort();
        this.name = in.readUTF();
        this.description = in.readUTF();
        this.price = in.readInt();
        this.loadBody(in);
    }

    /** Reads the bytes after the common head; nothing for types without a body. */
    protected void loadBody(DataInputStream in) throws IOException {
    }

    /** Writes byte type and short id, as Player.deserialize reads them back. */
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(this.type);
        out.writeShort(this.id);
    }

    /** Labels of the values statValues returns, for compareWith; null for non-equipment. */
    protected String[] statLabels() {
        return null;
    }

    /** The stat values shown by compareWith, in the order of statLabels. */
    protected int[] statValues() {
        return null;
    }

    /**
     * Rich text comparing this candidate with the item now in the slot (null when the slot is
     * empty): one line per stat either item has, "old -> new", the new value green when it is
     * higher and red when lower.
     */
    public String compareWith(Item equipped) {
        StringBuffer text = new StringBuffer(this.name);
        String[] labels = this.statLabels();
        if (labels == null) {
            return text.append('\n').append(this.description).toString();
        }
        int[] mine = this.statValues();
        // The item in the slot is compared only when it has the same class. Other classes have
        // value arrays that do not line up with these labels, so their values count as 0.
        int[] theirs = equipped != null && equipped.getClass() == this.getClass() ? equipped.statValues() : null;
        text.append(equipped == null ? " (未装备)" : " <-> " + equipped.name);
        for (int i = 0; i < labels.length; i++) {
            // An empty or unlike slot shows 0 as the old value, so every non-zero stat appears as
            // a gain.
            int old = theirs == null ? 0 : theirs[i];
            // Stats neither item has are left out, so weapons and gear show only their own lines.
            if (mine[i] == 0 && old == 0) {
                continue;
            }
            text.append('\n').append(labels[i]).append(": ").append(old).append(" -> ");
            if (mine[i] == old) {
                text.append(mine[i]);
            } else {
                // A colour run opened with "#rrggbb" needs the closing '#' or the colour runs on
                // into later lines.
                text.append(mine[i] > old ? "#00a000" : "#ff0000").append(mine[i]).append('#');
            }
        }
        return text.toString();
    }

    /** Floating label for an effect or status code (see the class comment); null for 0 or unknown. */
    public static String effectName(int code) {
        switch (code) {
        case 1:
            return "中毒";
        case 2:
            return "混乱";
        case 3:
            return "麻痹";
        case 4:
            return "盲目";
        case 5:
            return "倒下";
        case 6:
            return "恢复";
        case 7:
            return "免疫";
        case -1:
            return "解毒";
        case -2:
            return "清醒";
        case -3:
            return "解除麻痹";
        case -4:
            return "复明";
        case -5:
            return "复活";
        case 98:
            return "气血内力恢复";
        default:
            return null;
        }
    }

    /**
     * Tries to put status 1..4 on a living target for the given turns: a roll below chance
     * percent lands it, then a monster's immunity (Fighter.immunities, entry status - 1, a
     * percentage) may resist. Returns the status code when it took, 7 when resisted, 0 when the
     * roll missed or there is nothing to apply.
     */
    static int inflict(Player target, int status, int chance, int turns) {
        // Checks run in order: status range, then knockout, then the chance roll. A chance of 30
        // lands on rolls 0..29, and a chance of 0 never lands.
        if (status < 1 || status > 4 || target.handleDeath() || GraphicsUtils.randomBelow(100) >= chance) {
            return 0;
        }
        if (target instanceof Fighter) {
            int[] immune = ((Fighter) target).immunities;
            // The immunity table may be shorter than four entries; a status past its end meets no
            // resistance. The resistance roll is separate from the landing roll.
            if (immune != null && status - 1 < immune.length
                    && GraphicsUtils.randomBelow(100) < immune[status - 1]) {
                return 7;
            }
        }
        target.setStatus(status, turns);
        return status;
    }

    /**
     * Cures status -code (code -1..-4) when the target has it, or revives a knocked-out target
     * (code -5) with at least 1 HP. Returns the code when something changed, otherwise 0.
     */
    static int cure(Player target, int code) {
        if (code == -5) {
            // A revive does nothing to a target that is not knocked out.
            if (!target.handleDeath()) {
                return 0;
            }
            // HP is set to exactly 1 and all status cleared, so the revived target carries no old
            // effects.
            target.setHp(1);
            target.clearStatus();
            return -5;
        }
        // Cures only the status the target has: code -2 acts only when statusMode is 2, and any
        // other code returns 0.
        if (code < -4 || code > -1 || target.statusMode != -code) {
            return 0;
        }
        target.setStatus(code, 0);
        return code;
    }
}
