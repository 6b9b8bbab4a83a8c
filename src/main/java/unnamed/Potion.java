package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Item type 8: the definition of an active martial-art skill (招式). A character holds it in an
 * InventoryEntry with a level (1..10) and exp; the entry computes cost, exp and power from the
 * per-level values here and resolves the skill on a target (InventoryEntry.apply).
 * <p>
 * Record in /i.dat: byte type (8), the head of Item, then
 * <pre>
 *   byte    kindId        0 attack (damage), 1 support (heal); SELF_TARGET = 1
 *   byte    targetType    1 the hostile side, 0 the own side
 *   byte    count         number of targets; 0 with kind 1 means the caster alone
 *   boolean includeDead   knocked-out units may be chosen (a revive)
 *   byte    consumeCount  hidden weapons (slot 4 stock) each cast uses, 0 none
 *   short   animId        effect animation "r" + animId
 *   byte    status        on the first hit: 1..4 inflicts that status, -1..-4 cures it,
 *                         -5 revives; 0 none
 *   byte    statusChance  percent, for inflicting
 *   byte    statusTurns
 *   short   baseCost      MP cost at level 1
 *   short   costPerLevel  added per level above 1
 *   short   basePower     at level 1: percent of a plain hit (attack) or HP restored (support)
 *   short   powerPerLevel added per level above 1
 *   short   baseExp       exp from level 1 to 2
 *   short   expPerLevel   added per level above 1
 * </pre>
 * Monsters (Fighter) always aim their skills at the heroes, so give them attack skills only.
 */
public class Potion extends Item {
    /** kindId of support skills; with count 0 the caster is the only target. */
    public static final int SELF_TARGET = 1;
    public byte kindId;
    public byte consumeCount;
    private byte targetType;
    private byte count;
    private boolean includeDead;
    private short animId;
    /**
     * Package-private, read within the package without getters.
     */
    byte status;
    byte statusChance;
    byte statusTurns;
    private short baseCost;
    private short costPerLevel;
    private short basePower;
    private short powerPerLevel;
    private short baseExp;
    private short expPerLevel;

    public Potion(byte type) {
        super(type);
    }

    protected void loadBody(DataInputStream in) throws IOException {
        this.kindId = in.readByte();
        this.targetType = in.readByte();
        this.count = in.readByte();
        // Any nonzero byte reads as true.
        this.includeDead = in.readBoolean();
        this.consumeCount = in.readByte();
        this.animId = in.readShort();
        this.status = in.readByte();
        this.statusChance = in.readByte();
        this.statusTurns = in.readByte();
        this.baseCost = in.readShort();
        this.costPerLevel = in.readShort();
        this.basePower = in.readShort();
        this.powerPerLevel = in.readShort();
        this.baseExp = in.readShort();
        this.expPerLevel = in.readShort();
    }

    /** Number of targets. */
    public int getCount() {
        // Read as a signed byte; 0 with kind 1 targets the caster alone.
        return this.count;
    }

    /** Whether knocked-out units may be chosen as targets. */
    public boolean includesDead() {
        return this.includeDead;
    }

    /** 1 for the hostile side, anything else for the own side. */
    public int getTargetType() {
        return this.targetType;
    }

    public int getAnimId() {
        return this.animId;
    }

    /** MP cost at a level (levels below 1 count as 1). */
    int costAt(int level) {
        // baseCost 10, costPerLevel 3 at level 4 costs 10 + 3 * 3 = 19; level 0 counts as 1 and
        // costs 10. A negative sum becomes 0.
        return Math.max(0, this.baseCost + this.costPerLevel * (Math.max(level, 1) - 1));
    }

    /** Power at a level. */
    int powerAt(int level) {
        // Same scheme as costAt: basePower 100, powerPerLevel 20 at level 3 gives 140.
        return Math.max(0, this.basePower + this.powerPerLevel * (Math.max(level, 1) - 1));
    }

    /** Exp needed to go from a level to the next, at least 1. */
    int expAt(int level) {
        // Never below 1, even when expPerLevel is negative; baseExp 50, expPerLevel 10 at level 2
        // needs 60.
        return Math.max(1, this.baseExp + this.expPerLevel * (Math.max(level, 1) - 1));
    }
}
