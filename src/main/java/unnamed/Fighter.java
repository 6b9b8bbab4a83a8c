/*
 * Holds a battle opponent's figures, which load reads from a stream, and makes its turn choices.
 * chooseSkill picks a random skill index. The first time hp is below 30% of the maximum, it also
 * adds the reserved low-hp skill. rollAttackHit decides whether an attack lands. battleSkills and
 * skillUses are parallel vectors, so each skill sits at the same index as its remaining uses.
 * damageTaken sums damage per hero index through addDamageTaken.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Fighter extends Player {

	private short attack = 0;

	private int speedBonus = 0;

	private int agility = 0;

	public byte damageReturn = 0;

	public int expReward = 0;
	public int potentialReward = 0;

	public int slotIndex = -1;

	public int dropChance = 0;

	// skill added once the hp falls below 30%
	private InventoryEntry lowHpSkill = null;

	private byte lowHpSkillUses = 0;

	public short goldReward = 0;

	public byte targetRule = 0;

	private boolean lowHpSkillChecked = false;

	public Vector battleSkills = new Vector();

	public Vector skillUses = new Vector();

	public int[] damageTaken = new int[4];

	/** Immunity in percent to each status code 1..5 (entry code - 1), 100 from the mask in /m.dat. */
	public int[] immunities = new int[6];

	public Fighter() {
		objectType = 3;
	}

	/**
	 * Fields are read in the fixed order of the data layout, so reordering any read shifts every
	 * later value.
	 */
	public final void load(DataInputStream stream) throws IOException {

		id = stream.readShort();
		name = stream.readUTF();
		spriteWidth = stream.readShort();
		spriteHeight = stream.readShort();

		setResource("r" + stream.readShort());
		setImmunities(stream.readByte());
		comboRate = stream.readByte();
		counterRate = stream.readByte();
		firstStrikeRate = stream.readByte();
		damageReturn = stream.readByte();
		level = stream.readByte();
		maxHp = currentHp = stream.readInt();

		attack = stream.readShort();

		expReward = stream.readShort();
		potentialReward = stream.readShort();
		goldReward = stream.readShort();
		slotIndex = stream.readShort();
		dropChance = stream.readByte();
		targetRule = stream.readByte();
		damageBonus = stream.readByte();
		damageReduction = stream.readByte();
		// At most two regular entries (id, level, uses) are read. An entry is dropped when no
		// active skill has its id or its uses are 0 or below, but its bytes are still consumed.
		byte skills = stream.readByte();
		if (skills > 0) {
			{
				// at most two regular skills are kept
				final int max = 2;
				byte kept = skills > max ? max : skills;

				for (int i = 0; i < kept; i++) {
					short id = stream.readShort();
					byte skillLevel = stream.readByte();
					byte uses = stream.readByte();

					{
						Potion potion = null;
						if ((potion = SaveManager.getActiveSkill(id)) != null) {
							InventoryEntry entry = new InventoryEntry();
							entry.skill = potion;
							entry.level = skillLevel;

							if (uses > 0) {
								battleSkills.addElement(entry);
								skillUses.addElement(new Integer(uses));
							}
						}
					}
				}
				// a third entry is the low-hp skill
				if (skills >= 3) {
					final short id = stream.readShort();
					byte skillLevel = stream.readByte();
					// The uses are kept even when the skill lookup fails; lowHpSkill then stays
					// null and chooseSkill adds nothing.
					lowHpSkillUses = stream.readByte();
					Potion potion = null;
					if ((potion = SaveManager.getActiveSkill(id)) != null) {
						lowHpSkill = new InventoryEntry();
						lowHpSkill.skill = potion;
						lowHpSkill.level = skillLevel;
					}

				}

			}
		}

		// Caps the stats at Balance limits; speed is capped by maxDefense because getDefense
		// returns it.
		attack = (short) Math.min(attack, Balance.maxAttack);
		speed = (short) Math.min(speed, Balance.maxDefense);
		agility = (short) Math.min(agility, Balance.maxAgility);
		speedBonus = (short) Math.min(speedBonus, Balance.maxSpeed);

	}

	/**
	 * Bit i of the mask sets entry i to 100: mask 5 sets entries 0 and 2 and leaves the rest
	 * unchanged.
	 */
	private void setImmunities(int mask) {
		for (int i = 0; i < immunities.length; i++) {
			int bit = ((mask) >> i);
			if ((bit & 1) == 1) {
				immunities[i] = 100;
			}
		}
	}

	/**
	 * Returns -1 before the hp check when there are no skills, so a fighter with none never gains
	 * the low-hp skill.
	 */
	public final int chooseSkill() {
		if (battleSkills.size() <= 0)
			return -1;

		// Integer math: with maxHp 100 the threshold is 30. lowHpSkillChecked is set even with no
		// low-hp skill, so the check runs once.
		if (currentHp < maxHp * 3 / 10 && !lowHpSkillChecked) {
			lowHpSkillChecked = true;
			if (lowHpSkill != null && lowHpSkillUses > 0) {
				battleSkills.addElement(lowHpSkill);
				skillUses.addElement(new Integer(lowHpSkillUses));
			}
		}

		// Returns a random index into battleSkills, or -1 when there are no skills.
		return GraphicsUtils.randomBelow(battleSkills.size());
	}

	public final boolean rollAttackHit(Player target) {
		if (target == null)
			return false;

		// Targets of type 3 get a fixed 80. Targets of a type other than 2 or 3 start at 0 and are
		// raised to Balance.minHitChance by the clamp.
		int rate = 0;
		if (target.objectType == 3)
			rate = 80;
		else if (target.objectType == 2) {
			// Against type 2 the target's dodge chance lowers the hit rate, e.g.
			// dodge chance 20 gives 80 before clamping.
			rate = 100 - target.getDodgeChance();
		}
		rate = Math.max(Math.min(rate, Balance.maxHitChance), Balance.minHitChance);
		// Status 4 with turns left halves the rate, so 80 becomes 40.
		if (statusMode == 4 && statusTurns > 0) {
			rate = rate / 2;
		}

		if (GraphicsUtils.randomBelow(100) < rate) {
			return true;
		}
		return false;
	}

	public final int getDefense() {
		return speed;
	}

	public final int getAttack() {
		return attack;
	}

	public final int getAgility() {
		return agility;
	}

	/**
	 * heroIndex must be 0 to 3 because damageTaken has four entries.
	 */
	public final void addDamageTaken(int heroIndex, int value) {
		damageTaken[heroIndex] += value;
	}

}
