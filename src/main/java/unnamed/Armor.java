package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Item type 5: a hidden weapon (暗器), equipped in slot 4 as a reference while the stock stays
 * in the bag; each throw takes stock from the bag (BattleScene). It adds no stats.
 * <p>
 * Record in /i.dat: byte type (5), the head of Item, then
 * <pre>
 *   short skillId       item (skill) the hero must have learned to equip it, 0 none
 *   short power         base damage of one throw
 *   byte  status        status code 1..4 it may inflict, 0 none
 *   byte  statusChance  percent per throw
 *   byte  statusTurns   turns the status lasts
 * </pre>
 */
public class Armor extends Item {
    public int skillId;
    private short power;
    private byte status;
    private byte statusChance;
    private byte statusTurns;

    public Armor(byte type) {
        super(type);
    }

    protected void loadBody(DataInputStream in) throws IOException {
        this.skillId = in.readShort();
        this.power = in.readShort();
        this.status = in.readByte();
        this.statusChance = in.readByte();
        this.statusTurns = in.readByte();
    }

    /**
     * One throw at the target, which takes the damage itself. Damage is power plus a quarter of
     * the user's attack rating, minus half the target's defense but at least a quarter of that
     * sum, doubled when the user holds passive 806, times 95..105 percent, at least 1. The
     * status roll follows. Returns {effect code (Item), damage}.
     */
    public int[] apply(Player user, Fighter target) {
        // Integer division truncates. For example, power 50 and attack 40 give base 60. Against
        // defense 80 that leaves 20, above the floor of 15. Passive 806 doubles it to 40, and the
        // roll gives 38..42.
        int base = this.power + user.getAttack() / 4;
        int damage = Math.max(base - target.getDefense() / 2, base / 4);
        if (user.hasSkill(SaveManager.findPassive(806))) {
            damage <<= 1;
        }
        damage = Math.max(1, damage * GraphicsUtils.randomNear100(95, 105) / 100);
        // A negative heal deals the damage.
        target.heal(-damage);
        return new int[]{Item.inflict(target, this.status, this.statusChance, this.statusTurns), damage};
    }

    protected String[] statLabels() {
        return new String[]{"威力", "状态几率%"};
    }

    protected int[] statValues() {
        // With no status, the chance is shown as 0 whatever the record holds.
        return new int[]{this.power, this.status == 0 ? 0 : this.statusChance};
    }
}
