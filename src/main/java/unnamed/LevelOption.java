package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Item type 1: the weapon, worn in slot 0. Its values feed Player.recalcStats; it may carry an
 * element, a status it can put on the target at the first hit of an exchange (BattleScene).
 * <p>
 * Record in /i.dat: byte type (1), the head of Item, then
 * <pre>
 *   byte  requiredLevel  minimum hero level to equip
 *   short attackBonus    flat attack rating
 *   short attack         attack points (five rating each)
 *   short defense
 *   short speed          aptitude (agility)
 *   short health         vitality
 *   short magic          luck
 *   byte  combo          combo rate
 *   byte  counter        counter-attack rate
 *   byte  critical       critical rate
 *   byte  damageBonus    damage percent
 *   byte  rateBonus      hit chance added to 80 for class-2 heroes
 *   byte  element        status code 1..4 the weapon inflicts, 0 none
 *   byte  elementChance  percent per exchange
 *   byte  elementTurns   turns the status lasts
 * </pre>
 */
public class LevelOption extends Item {
    private byte requiredLevel;
    private short attackBonus;
    private short attack;
    private short defense;
    private short speed;
    private short health;
    private short magic;
    private byte combo;
    private byte counter;
    private byte critical;
    private byte damageBonus;
    private byte rateBonus;
    private byte element;
    private byte elementChance;
    private byte elementTurns;

    public LevelOption(byte type) {
        super(type);
    }

    protected void loadBody(DataInputStream in) throws IOException {
        // Reads follow the record order exactly; moving one read misreads every field after it.
        this.requiredLevel = in.readByte();
        this.attackBonus = in.readShort();
        this.attack = in.readShort();
        this.defense = in.readShort();
        this.speed = in.readShort();
        this.health = in.readShort();
        this.magic = in.readShort();
        // readByte is signed, so each byte field holds -128..127: a rate stored as 200 reads back
        // as -56.
        this.combo = in.readByte();
        this.counter = in.readByte();
        this.critical = in.readByte();
        this.damageBonus = in.readByte();
        this.rateBonus = in.readByte();
        this.element = in.readByte();
        this.elementChance = in.readByte();
        this.elementTurns = in.readByte();
    }

    public byte getRequiredLevel() {
        return this.requiredLevel;
    }

    public int getAttackBonus() {
        return this.attackBonus;
    }

    public int getBaseAttackValue() {
        return this.attack;
    }

    public int getDefenseValue() {
        return this.defense;
    }

    public int getSpeedValue() {
        return this.speed;
    }

    public int getHealthValue() {
        return this.health;
    }

    public int getMagicValue() {
        return this.magic;
    }

    public int getComboValue() {
        return this.combo;
    }

    public int getCounterValue() {
        return this.counter;
    }

    public int getCriticalValue() {
        return this.critical;
    }

    public int getDamageBonusValue() {
        return this.damageBonus;
    }

    public int getRateBonus() {
        return this.rateBonus;
    }

    /** The status code the weapon may inflict, 0 for none. */
    public int getElement() {
        return this.element;
    }

    /**
     * Rolls the element on the defender and applies it: the status code when it took, 7 when the
     * defender resisted, 0 otherwise.
     */
    public byte elementFor(Player defender) {
        // Narrowed to a byte; the codes it returns (0, 1..4, 7) fit.
        return (byte) Item.inflict(defender, this.element, this.elementChance, this.elementTurns);
    }

    protected String[] statLabels() {
        // Labels pair by position with statValues(); both arrays must keep the same length
        // (twelve) and order.
        return new String[]{"攻击", "攻击力", "防御", "悟性", "体质", "幸运", "连击", "反击", "暴击", "伤害%", "命中", "等级要求"};
    }

    protected int[] statValues() {
        // attack comes before attackBonus here, unlike the record, and requiredLevel is last, to
        // match statLabels().
        return new int[]{this.attack, this.attackBonus, this.defense, this.speed, this.health, this.magic,
                this.combo, this.counter, this.critical, this.damageBonus, this.rateBonus, this.requiredLevel};
    }
}
