package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Item types 2, 3 and 4: defensive gear for slots 1 to 3. Its values feed Player.recalcStats;
 * only slot 3 uses slotType/slotValue.
 * <p>
 * Record in /i.dat: byte type (2..4), the head of Item, then
 * <pre>
 *   byte  requiredLevel       minimum hero level to equip
 *   short hpBonus             max HP
 *   short mpBonus             max MP
 *   short defenseBonus        defense rating (getDefense)
 *   short attack
 *   short defense
 *   short speed               aptitude (agility)
 *   short health              vitality
 *   short magic               luck
 *   short dodgeBonus          dodge
 *   byte  counterResist       lowers the attacker's counter-attack rate
 *   byte  comboResist         lowers the attacker's combo rate
 *   byte  criticalResist      lowers the attacker's critical rate
 *   byte  firstStrikeResist   lowers the attacker's first-strike rate
 *   byte  damageReturnResist  defence against damage return
 *   byte  slotType            1..7: the Player.slotValues entry set by slotValue, 0 none
 *   byte  slotValue
 * </pre>
 */
public class Accessory extends Item {
    public byte requiredLevel;
    public short hpBonus;
    public short mpBonus;
    public short defenseBonus;
    public short dodgeBonus;
    public byte slotType;
    public byte slotValue;
    private short attack;
    private short defense;
    private short speed;
    private short health;
    private short magic;
    private byte counterResist;
    private byte comboResist;
    private byte criticalResist;
    private byte firstStrikeResist;
    private byte damageReturnResist;

    public Accessory(byte type) {
        super(type);
    }

    /**
     * Reads in the exact record order of /i.dat. That order differs from the field declarations:
     * dodgeBonus comes after magic, not beside defenseBonus. Moving any read shifts every later
     * value.
     */
    protected void loadBody(DataInputStream in) throws IOException {
        // readByte is signed, so byte fields hold -128..127. A stored byte above 127 reads back
        // negative, and the int getters keep that sign.
        this.requiredLevel = in.readByte();
        this.hpBonus = in.readShort();
        this.mpBonus = in.readShort();
        this.defenseBonus = in.readShort();
        this.attack = in.readShort();
        this.defense = in.readShort();
        this.speed = in.readShort();
        this.health = in.readShort();
        this.magic = in.readShort();
        this.dodgeBonus = in.readShort();
        this.counterResist = in.readByte();
        this.comboResist = in.readByte();
        this.criticalResist = in.readByte();
        this.firstStrikeResist = in.readByte();
        this.damageReturnResist = in.readByte();
        this.slotType = in.readByte();
        this.slotValue = in.readByte();
    }

    public int getAttackValue() {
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

    public int getCounterResist() {
        return this.counterResist;
    }

    public int getComboResist() {
        return this.comboResist;
    }

    public int getCriticalResist() {
        return this.criticalResist;
    }

    public int getFirstStrikeResist() {
        return this.firstStrikeResist;
    }

    public int getDamageReturnResist() {
        return this.damageReturnResist;
    }

    /**
     * Must stay index-aligned with statValues: 15 entries in the same order. requiredLevel is read
     * first but shown last.
     */
    protected String[] statLabels() {
        return new String[]{"气血", "内力", "防御力", "攻击", "防御", "悟性", "体质", "幸运", "闪避",
                "防反击", "防连击", "防暴击", "防先制", "防反伤", "等级要求"};
    }

    /**
     * Same length and order as statLabels. Bytes and shorts widen to int with their sign.
     */
    protected int[] statValues() {
        return new int[]{this.hpBonus, this.mpBonus, this.defenseBonus, this.attack, this.defense, this.speed,
                this.health, this.magic, this.dodgeBonus, this.counterResist, this.comboResist, this.criticalResist, this.firstStrikeResist,
                this.damageReturnResist, this.requiredLevel};
    }
}
