package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Item type 6: a consumable used from the bag (BagPanel) or in battle (BattleScene "物品").
 * <p>
 * Record in /i.dat: byte type (6), the head of Item, then
 * <pre>
 *   byte    targetType    status effect: -1..-4 cures that status, -5 revives a knocked-out
 *                         target (and lets battle pick dead allies), 0 none
 *   boolean singleTarget  true: one hero; false: the whole party
 *   boolean consumesTurn  using it in battle ends the hero's turn
 *   short   hp            HP restored
 *   byte    hpPercent     plus this percent of max HP
 *   short   mp            MP restored
 *   byte    mpPercent     plus this percent of max MP
 *   byte    stat          Player.applyEffect stat code raised for good, -1 none
 *   short   statAmount    amount added to that stat
 * </pre>
 */
public class BagItem extends Item {
    public byte targetType;
    public boolean singleTarget;
    public boolean consumesTurn;
    private short hp;
    private byte hpPercent;
    private short mp;
    private byte mpPercent;
    private byte stat;
    private short statAmount;

    public BagItem(byte type) {
        super(type);
    }

    protected void loadBody(DataInputStream in) throws IOException {
        this.targetType = in.readByte();
        this.singleTarget = in.readBoolean();
        this.consumesTurn = in.readBoolean();
        this.hp = in.readShort();
        this.hpPercent = in.readByte();
        this.mp = in.readShort();
        this.mpPercent = in.readByte();
        this.stat = in.readByte();
        this.statAmount = in.readShort();
    }

    /**
     * Applies the item to one hero, who changes itself. A knocked-out hero is only affected by
     * a revive item; the cure or revive comes first, then HP, MP and the stat. Returns
     * {effect code (Item), HP gained, MP gained, stat amount added}.
     */
    public int[] applyTo(Player target) {
        int[] result = new int[4];
        // A revive (-5) is always attempted. Other cures apply only to a hero still standing, so a
        // cure cannot affect a knocked-out hero.
        if (this.targetType == -5 || this.targetType < 0 && !target.handleDeath()) {
            result[0] = Item.cure(target, this.targetType);
        }
        // Checked again after the cure. A hero still down gets no HP, MP or stat, and only
        // result[0] is set.
        if (target.handleDeath()) {
            return result;
        }
        int before = target.getCurrentHp();
        // Flat plus percent, truncated. For example, hp 100 and 10% of max HP 500 make 150.
        target.heal(this.hp + target.getMaxHp() * this.hpPercent / 100);
        // The measured change, so it can be less than the amount asked for, for example when HP is
        // near its maximum.
        result[1] = target.getCurrentHp() - before;
        before = target.getCurrentMp();
        target.restoreMp(this.mp + target.getMaxMp() * this.mpPercent / 100);
        result[2] = target.getCurrentMp() - before;
        // Stat -1 means none. An amount of 0 is skipped too, so result[3] stays 0.
        if (this.stat >= 0 && this.statAmount != 0) {
            target.applyEffect(this.stat, 0, this.statAmount);
            result[3] = this.statAmount;
        }
        return result;
    }
}
