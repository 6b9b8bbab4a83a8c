package unnamed;

/**
 * Game balance limits: caps on levels and stats, hit chance and damage bounds, and the active
 * skill level cap.
 */
public final class Balance {

    /** Highest hero level (level is a byte). */
    public static final int maxLevel = 99;

    /** Caps of the base stats (stored as shorts). */
    public static final int maxAttack = 9999;
    /**
     * Each stat cap fits in a signed short (at most 32767), so a capped stat survives being stored
     * as one.
     */
    public static final int maxDefense = 9999;
    public static final int maxAgility = 9999;
    public static final int maxSpeed = 9999;
    public static final int maxHealth = 9999;
    public static final int maxMagic = 9999;

    /** Cap of the exp needed for the next level. */
    public static final int maxExpToNext = 9999999;

    /** Cap of a hero's shared header byte (stat 12). */
    public static final int maxSlotValue = 100;

    /** Bounds of a hit chance in percent. */
    public static final int minHitChance = 5;
    public static final int maxHitChance = 95;

    /** Bounds of one blow's damage: every hit deals at least 1. */
    public static final int minDamage = 1;
    /**
     * Unlike the stat caps, 99999 does not fit in a short.
     */
    public static final int maxDamage = 99999;

    /** Level every active skill must reach (the active skill level cap). */
    public static final int requiredCount = 10;

    /** Active skill level cap. */
    public static final int maxSkillLevel = 10;

    /**
     * No instances; the class only holds constants.
     */
    private Balance() {
    }
}
