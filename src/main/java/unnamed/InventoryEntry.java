package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One active skill a character has learned: the Potion definition plus its level (1..10) and
 * the exp gathered toward the next level. Heroes keep these in Player.getItems(), monsters in
 * Fighter.battleSkills. Saved by write as short skill id, byte level, short exp.
 */
public class InventoryEntry {
    /** The skill definition. */
    public Potion skill;
    public int level = 1;
    public int exp;

    /** MP cost at the current level (before the 806/808 passives, which the callers apply). */
    public int getCost() {
        return this.skill.costAt(this.level);
    }

    /** Exp needed for the next level; never 0. */
    public int getExpToNext() {
        return this.skill.expAt(this.level);
    }

    /** Goes up one level when the exp suffices and the level is below the cap. */
    public boolean tryLevelUp() {
        // At the cap, exp keeps no use and the level never rises further.
        if (this.level >= Player.maxSkillLevel || this.exp < this.getExpToNext()) {
            return false;
        }
        // Exp is taken off before the level rises, because the cost depends on the level: needing
        // 50 with 70 gathered leaves 20 at the next level.
        this.exp -= this.getExpToNext();
        ++this.level;
        if (this.level >= Player.maxSkillLevel) {
            this.exp = 0;
        }
        return true;
    }

    /** Raises the skill to the top level. */
    public void maximize() {
        this.level = Player.maxSkillLevel;
        this.exp = 0;
    }

    /**
     * Resolves one hit of the skill on a target, which changes itself. Status effects (the
     * Potion's status byte) apply only on the first hit on each target; a knocked-out target is
     * affected only by a revive. An attack deals power percent of the caster's plain hit
     * (Player.calcDamageTo), at least 1; a support skill restores power HP. Returns {effect code
     * (see Item), amount}; a heal without a status change gives code 6.
     */
    public int[] apply(Player caster, Player target, boolean firstHit) {
        int code = 0;
        // A negative status is a cure code. It runs before the knockout check so a revive can act
        // on a knocked-out target.
        if (firstHit && this.skill.status < 0) {
            code = Item.cure(target, this.skill.status);
        }
        // Any target still knocked out after the cure gets no heal or damage.
        if (target.handleDeath()) {
            return new int[]{code, 0};
        }
        int power = this.skill.powerAt(this.level);
        if (this.skill.kindId == Potion.SELF_TARGET) {
            int before = target.getCurrentHp();
            target.heal(power);
            // Reports the HP actually gained, measured around heal instead of taken from power.
            return new int[]{code != 0 ? code : 6, target.getCurrentHp() - before};
        }
        // Power is a percentage of the plain hit: plain hit 40 at power 150 deals 60. Plain hit 1
        // at power 50 gives 0, raised to 1.
        int damage = Math.max(1, caster.calcDamageTo(target) * power / 100);
        // A negative heal is how damage is dealt.
        target.heal(-damage);
        if (firstHit && this.skill.status > 0) {
            // Runs after the damage, so inflict's own knockout check sees the HP this hit left.
            code = Item.inflict(target, this.skill.status, this.skill.statusChance, this.skill.statusTurns);
        }
        return new int[]{code, damage};
    }

    /** Help text: the skill's description, then level, MP cost against the character's MP, power and exp. */
    public String getDescription(Player owner) {
        StringBuffer text = new StringBuffer(this.skill.getDescription());
        text.append("\n等级: ").append(this.level).append("  内力: #2D84E6").append(this.getCost()).append('#');
        if (owner != null) {
            text.append('/').append(owner.getCurrentMp());
        }
        text.append("\n威力: ").append(this.skill.powerAt(this.level));
        if (this.skill.consumeCount > 0) {
            text.append("  暗器: ").append(this.skill.consumeCount);
        }
        if (this.level < Player.maxSkillLevel) {
            text.append("\n经验: ").append(this.exp).append('/').append(this.getExpToNext());
        }
        return text.toString();
    }

    /** Writes short skill id, byte level, short exp (Player.deserialize reads these). */
    public void write(DataOutputStream out) throws IOException {
        out.writeShort(this.skill.getId());
        out.writeByte(this.level);
        // Exp is saved as a short, so it has to stay within -32768..32767.
        out.writeShort(this.exp);
    }
}
