/*
 * Models one party member: base stats and growth values, five meridian levels, five equipment
 * slots, a list of active skill entries and a list of passive skills, plus the battle figures
 * derived from them. A hero starts from load, which reads a definition and then replays meridian
 * upgrades and level-ups. serialize and deserialize write and read a save record field for field
 * in the same order. Changes to bases, equipment, meridians or level end in recalcStats, which
 * rebuilds max HP and MP, attack, defense, dodge, rates and resistances from the bases plus slots
 * 0 to 3. Battle code reads those derived values through calcDamageTo, the roll methods and the
 * status methods, and the static header bytes are shared by every Player.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Player extends Loader {
   /**
    * Four bytes shared by every Player. They are written at the start of each save record and
    * overwritten by each deserialize. Stat code 12 reads or changes them at index heroId, so that
    * code needs heroId 0..3.
    */
   private static byte[] header = new byte[]{0, 0, 0, 0};
   private short baseAttack = 0;
   public byte level = 1;
   public short baseDefense = 0;
   public short baseSpeed = 0;
   public short baseHealth = 0;
   public short baseMagic = 0;
   public int currentHp = 0;
   public int maxHp = 0;
   public int currentExp = 0;
   public int potential = 0;
   /**
    * hpBonus and mpBonus start from the hero definition and grow with meridians 0 and 1.
    * recalcStats adds accessory HP and MP to them, plus ten or five times total defense, to get
    * the maxima.
    */
   public int hpBonus = 0;
   public short mpBonus = 0;
   private short currentMp = 0;
   private short attackRating = 0;
   /**
    * Holds the defense figure that recalcStats builds and getDefense returns, not a speed value;
    * the speed total is kept in agility.
    */
   protected short speed = 0;
   public short growthAttack = 0;
   public short growthDefense = 0;
   private short growthSpeed = 0;
   public short growthHealth = 0;
   private short growthMagic = 0;
   private byte growthCrit = 0;
   private byte growthDodge = 0;
   public byte damageReduction = 0;
   private short maxMp = 0;
   private short manaRegen = 0;
   public String name = "";
   /**
    * Meridian growth data shared by all players, loaded on the first upgradeMeridian call and
    * looked up by meridian index and level.
    */
   public static GrowthData[] growthTable = null;
   /**
    * One level per meridian, each 0..maxSkillLevel. load reaches them by replaying upgrades, while
    * deserialize sets them directly, because the gains they gave are already saved inside the
    * bonus fields.
    */
   private byte[] meridianLevels = new byte[5];
   private boolean ready = false;
   private boolean visible = true;
   private short baseAttackTotal = 0;
   private short baseDefenseTotal = 0;
   protected short firstStrikeRate = 0;
   private short agility = 0;
   private short vitality = 0;
   private short baseMagicTotal = 0;
   private short criticalRate = 0;
   private short dodgeChance = 0;
   private byte comboBase = 0;
   protected byte comboRate = 0;
   protected byte counterRate = 0;
   private byte assistRate = 0;
   public byte damageBonus = 0;
   private byte damageBonusBase = 0;
   private short attackBonus = 0;
   private short criticalBase = 0;
   private short defenseBonus = 0;
   private byte counterBase = 0;
   private short dodgeBase = 0;
   private short assistBase = 0;
   private byte counterResist = 0;
   private byte comboResist = 0;
   private byte criticalResist = 0;
   private byte firstStrikeResist = 0;
   private byte damageReturnResist = 0;
   /**
    * Seven values indexed 0..6. recalcStats fills them from the accessory in slot 3 and never
    * clears them, so an entry keeps its value after that accessory is removed.
    */
   protected byte[] slotValues = new byte[]{0, 0, 0, 0, 0, 0, 0};
   /**
    * Indexes into slotValues used for accessory slot types 2 to 7; slot type 1 writes index 0.
    */
   private static byte weaponSlot = 1;
   private static byte armorSlot = 2;
   private static byte helmSlot = 3;
   public static byte bodySlot = 4;
   public static byte footSlot = 5;
   public static byte accessorySlot = 6;
   /**
    * Highest level upgradeMeridian allows for any meridian.
    */
   public static byte maxSkillLevel = 10;
   private static int maxPotential = 999999;
   /**
    * Its value 127 matches the counter value that decrementCounters leaves untouched.
    */
   public static byte unsetMarker = 127;
   public static final byte[][] classStats = new byte[][]{{3, 2, 1, 20, 50, 1, 1}, {2, 2, 2, 50, 20, 1, 2}, {1, 3, 2, 35, 35, 1, 3}};
   public static final byte[] equipTypes = new byte[]{1, 2, 3, 4, 5};
   public short roleIndex = -1;
   /** Hero index 0..3 (c.dat record id): picks the portrait, battle set and header byte. */
   public short heroId = 0;
   /**
    * Only its length is used, to size the slots array to five.
    */
   public static final byte[] slotKinds = new byte[]{0, 1, 2, 3, 4};
   /**
    * Slot 0 must hold a LevelOption and slots 1 to 3 Accessory items, because recalcStats casts
    * them. Slot 4 is left out of stat totals and never passes through the bag.
    */
   private Item[] slots = new Item[slotKinds.length];
   public int expToNext = 0;
   /**
    * 0 means no status. Mode 1 drains HP in getStatusEffects, mode 4 halves the hit chance, mode 5
    * is set by handleDeath, and modes 2, 3 and 5 count as active.
    */
   public int statusMode = 0;
   public int statusTurns = 0;
   /**
    * Six turn counters counted down by decrementCounters and zeroed by clearCounters.
    */
   public int[] statusCounters = new int[6];
   /**
    * Active skill entries of type InventoryEntry, matched by item identity in hasSkill and
    * getActiveSkillLevel.
    */
   private Vector inventory = new Vector();
   /**
    * Passive Skill objects in learning order; learnSkill applies each one's bonus once, when it is
    * added.
    */
   private Vector skills = new Vector();

   /**
    * Sets the sprite size and object type 2. That type selects the class-2 branches of
    * rollAttackHit and rollFirstStrike for any Player that keeps it.
    */
   public Player() {
      this.spriteWidth = 52;
      this.spriteHeight = 73;
      this.objectType = 2;
   }

   public final void setReady(boolean ready) {
      this.ready = ready;
   }

   public final void setVisible(boolean visible) {
      this.visible = visible;
   }

   /**
    * Loads a hero definition rather than a save: base stats and growth values, the starting
    * equipment, meridian levels and up to five starting rewards, then raises the hero to the
    * stored level.
    */
   public void load(DataInputStream in) throws IOException {
      // heroId also serves as roleIndex, as the portrait number in getPortraitImage and as the
      // header index for stat code 12.
      this.heroId = in.readShort();
      this.roleIndex = this.heroId;
      this.name = in.readUTF();
      this.setResource(in.readUTF());
      // levelCount is the level the hero ends at. It is applied only after stats are built, by
      // levelCount - 1 calls to levelUp, so 5 gives four level-ups. That count assumes level is
      // still 1, as on a new Player.
      byte levelCount = in.readByte();
      this.ready = in.readBoolean();

      // Five item ids, one per slot. Slot 0 must resolve to a LevelOption and slots 1 to 3 to
      // Accessory items, or the cast in the later recalcStats fails.
      for(int index = 0; index < this.slots.length; ++index) {
         short itemId = in.readShort();
         this.slots[index] = SaveManager.getItem(itemId);
      }

      // Base and growth values are read in a fixed order with nothing marking field boundaries, so
      // the data must match this order exactly.
      this.baseAttack = in.readShort();
      this.baseDefense = in.readShort();
      this.baseSpeed = in.readShort();
      this.baseHealth = in.readShort();
      this.baseMagic = in.readShort();
      this.hpBonus = in.readShort();
      this.mpBonus = in.readShort();
      this.expToNext = in.readShort();
      this.growthAttack = in.readShort();
      this.growthDefense = in.readShort();
      this.growthSpeed = in.readShort();
      this.growthHealth = in.readShort();
      this.growthMagic = in.readShort();

      for(int index = 0; index < this.meridianLevels.length; ++index) {
         byte upgrades = in.readByte();

         // Meridian levels are reached by replaying upgradeMeridian, so the growth-table rewards and
         // stat gains of every intermediate level are applied, not just the final level.
         for(int count = 0; count < upgrades; ++count) {
            this.upgradeMeridian(index);
         }
      }

      // Exactly five reward ids follow; type 8 active skills are added at level 1 and
      // type 9 passive skills are learned, any other type is ignored.
      for(int index = 0; index < 5; ++index) {
         Item item;
         if ((item = SaveManager.getItem(in.readShort())) != null) {
            if (item.type == 8) {
               this.addActiveSkill((Potion)item, 1);
            }

            if (item.type == 9) {
               this.learnSkill((Skill)item);
            }
         }
      }

      // Stats are built before fullRestore so HP and MP fill to the new maxima; each following
      // levelUp recalculates and restores again.
      this.recalcStats();
      this.fullRestore();

      for(int count = 1; count < levelCount; ++count) {
         this.levelUp();
      }

      this.setDirection(2);
   }

   /**
    * deserialize reads this layout field for field, so any field added here must be read there at
    * the same position. Returns null if writing fails.
    */
   public final byte[] serialize() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         for(int index = 0; index < header.length; ++index) {
            // The shared header is written first in every record, whichever hero this is.
            out.writeByte(header[index]);
         }

         out.writeShort(this.heroId);
         out.writeUTF(this.name);
         // getTypeKey is stored in the place where load and deserialize read the string passed to
         // setResource.
         out.writeUTF(this.getTypeKey());
         out.writeBoolean(this.ready);
         out.writeBoolean(this.visible);
         out.writeByte(this.level);
         out.writeInt(this.potential);
         out.writeInt(this.currentHp);
         out.writeShort(this.currentMp);
         out.writeInt(this.currentExp);
         out.writeInt(this.expToNext);
         out.writeInt(this.hpBonus);
         out.writeShort(this.mpBonus);
         out.writeInt(this.maxHp);
         out.writeShort(this.maxMp);
         out.writeShort(this.baseAttack);
         out.writeShort(this.baseDefense);
         out.writeShort(this.baseSpeed);
         out.writeShort(this.baseHealth);
         out.writeShort(this.baseMagic);
         out.writeShort(this.manaRegen);
         // Growth values are shorts but are written as single bytes, so only values in -128..127
         // come back unchanged.
         out.writeByte(this.growthCrit);
         out.writeByte(this.growthMagic);
         out.writeByte(this.growthAttack);
         out.writeByte(this.growthDefense);
         out.writeByte(this.growthSpeed);
         out.writeByte(this.growthHealth);
         out.writeByte(this.comboBase);
         out.writeShort(this.attackBonus);
         out.writeShort(this.criticalBase);
         out.writeShort(this.defenseBonus);
         out.writeByte(this.counterBase);
         out.writeShort(this.dodgeBase);
         out.writeShort(this.assistBase);
         out.writeByte(this.damageBonusBase);

         // Meridian levels are saved as plain levels; their stat gains are already inside the
         // bonus fields written above.
         for(int index = 0; index < this.meridianLevels.length; ++index) {
            out.writeByte(this.meridianLevels[index]);
         }

         // A flag per slot, then the item's own write. After a set flag, deserialize skips one
         // byte and reads a short id.
         for(int index = 0; index < this.slots.length; ++index) {
            if (this.slots[index] == null) {
               out.writeBoolean(false);
            } else {
               out.writeBoolean(true);
               this.slots[index].write(out);
            }
         }

         // Counts are single bytes and deserialize reads them as signed, so each list must stay at
         // 127 entries or fewer to read back.
         if (this.inventory.size() == 0) {
            out.writeByte(0);
         } else {
            out.writeByte(this.inventory.size());

            for(int index = 0; index < this.inventory.size(); ++index) {
               ((InventoryEntry)this.inventory.elementAt(index)).write(out);
            }
         }

         // Passive skills follow the same pattern: a count byte, then each skill's own write.
         if (this.skills.size() == 0) {
            out.writeByte(0);
         } else {
            out.writeByte(this.skills.size());

            for(int index = 0; index < this.skills.size(); ++index) {
               ((Skill)this.skills.elementAt(index)).write(out);
            }
         }

         return bytes.toByteArray();
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      } finally {
         // Both streams are closed whether or not writing succeeded.
         GraphicsUtils.closeQuietly(bytes);
         GraphicsUtils.closeQuietly(out);
      }
   }

   /**
    * Inventory and skills are appended to, not replaced, so this expects a fresh Player. On any
    * read error the stack trace is printed, and the fields read so far stay set.
    */
   public final void deserialize(DataInputStream in) {
      try {
         // The four bytes go into the static header shared by every Player.
         for(int index = 0; index < header.length; ++index) {
            header[index] = in.readByte();
         }

         this.heroId = in.readShort();
         this.roleIndex = this.heroId;
         this.name = in.readUTF();
         this.setResource(in.readUTF());
         this.ready = in.readBoolean();
         this.visible = in.readBoolean();
         // Level and current values come straight from the record; unlike load, nothing is
         // replayed.
         this.level = in.readByte();
         this.potential = in.readInt();
         this.currentHp = in.readInt();
         this.currentMp = in.readShort();
         this.currentExp = in.readInt();
         this.expToNext = in.readInt();
         this.hpBonus = in.readInt();
         this.mpBonus = in.readShort();
         this.maxHp = in.readInt();
         this.maxMp = in.readShort();
         this.baseAttack = in.readShort();
         this.baseDefense = in.readShort();
         this.baseSpeed = in.readShort();
         this.baseHealth = in.readShort();
         this.baseMagic = in.readShort();
         this.manaRegen = in.readShort();
         this.growthCrit = in.readByte();
         this.growthMagic = in.readByte();
         this.growthAttack = in.readByte();
         this.growthDefense = in.readByte();
         this.growthSpeed = in.readByte();
         this.growthHealth = in.readByte();
         this.comboBase = in.readByte();
         this.attackBonus = in.readShort();
         this.criticalBase = in.readShort();
         this.defenseBonus = in.readShort();
         this.counterBase = in.readByte();
         this.dodgeBase = in.readShort();
         this.assistBase = in.readShort();
         this.damageBonusBase = in.readByte();

         for(int index = 0; index < this.meridianLevels.length; ++index) {
            this.meridianLevels[index] = in.readByte();
         }

         // The last slot is cast to Armor, slot 0 to LevelOption and the rest to Accessory. An id
         // of the wrong kind throws, which ends the load at this point.
         for(int index = 0; index < this.slots.length; ++index) {
            if (in.readBoolean()) {
               in.readByte();
               if (index == 0) {
                  this.slots[index] = (LevelOption)SaveManager.getItem(in.readShort());
               } else if (index == this.slots.length - 1) {
                  this.slots[index] = (Armor)SaveManager.getItem(in.readShort());
               } else {
                  this.slots[index] = (Accessory)SaveManager.getItem(in.readShort());
               }
            }
         }

         byte count;
         // Each inventory record is a short potion id, a byte level and a short exp.
         if ((count = in.readByte()) > 0) {
            for(int index = 0; index < count; ++index) {
               InventoryEntry entry = new InventoryEntry();
               entry.skill = SaveManager.getActiveSkill(in.readShort());
               entry.level = in.readByte();
               entry.exp = in.readShort();
               // An entry whose potion id no longer resolves is dropped after its fields are read.
               if (entry.skill != null) {
                  this.inventory.addElement(entry);
               }
            }
         }

         if ((count = in.readByte()) > 0) {
            for(int index = 0; index < count; ++index) {
               // A leading byte is skipped, then the passive is looked up by its short code; a
               // code that finds nothing is dropped.
               in.readByte();
               Skill skill;
               if ((skill = SaveManager.findPassive(in.readShort())) != null) {
                  this.skills.addElement(skill);
               }
            }
         }

         // Derived values such as maxHp, attack rating and dodge chance are rebuilt from the
         // loaded bases; current HP and MP are then capped to the new maxima.
         this.recalcStats();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final byte getMeridianLevel(int index) {
      return this.meridianLevels[index];
   }

   public final byte[] getMeridianLevels() {
      return this.meridianLevels;
   }

   public final int getLevel() {
      return this.level;
   }

   /**
    * Percent of max HP, rounded down: 45 of 180 gives 25. A maxHp of 0 throws ArithmeticException.
    */
   public final int getHpPercent() {
      return this.currentHp * 100 / this.maxHp;
   }

   /**
    * Works like getHpPercent for MP, so maxMp must not be 0.
    */
   public final int getMpPercent() {
      return this.currentMp * 100 / this.maxMp;
   }

   /**
    * A negative amount deals damage; getStatusEffects uses this for the mode 1 drain. The sum is
    * limited through clampNonNegative with maxHp as the bound.
    */
   public final void heal(int amount) {
      this.currentHp = GraphicsUtils.clampNonNegative(amount + this.currentHp, this.maxHp);
   }

   /**
    * Returns the amount computed from the percent, not the amount actually gained. With max HP
    * 300, 20 percent returns 60 even when only 10 points were missing.
    */
   public final int healPercent(int percent) {
      int amount = this.maxHp * percent / 100;
      this.currentHp = GraphicsUtils.clampNonNegative(amount + this.currentHp, this.maxHp);
      return amount;
   }

   /**
    * Works like healPercent for MP: max MP 80 at 25 percent returns 20.
    */
   public final int restoreMpPercent(int percent) {
      int amount = this.maxMp * percent / 100;
      this.currentMp = (short)GraphicsUtils.clampNonNegative(amount + this.currentMp, this.maxMp);
      return amount;
   }

   public final void restoreMp(int amount) {
      this.currentMp = (short)GraphicsUtils.clampNonNegative(amount + this.currentMp, this.maxMp);
   }

   public final void setHp(int value) {
      this.currentHp = GraphicsUtils.clampNonNegative(value, this.maxHp);
   }

   public final boolean isReady() {
      return this.ready;
   }

   public final boolean isVisible() {
      return this.visible;
   }

   public final void addActiveSkill(Potion skill, int level) {
      // A new entry is added even when the same skill is already held. hasSkill and
      // getActiveSkillLevel stop at the first match.
      if (skill != null) {
         InventoryEntry entry = new InventoryEntry();
         entry.skill = skill;
         entry.level = level;
         this.inventory.addElement(entry);
      }
   }

   /**
    * The skill is added to the list before its effect, so hasSkill sees it even for codes with no
    * effect. Each code adjusts one base value; the adjustment is kept in those fields and saved
    * with them.
    */
   public final void learnSkill(Skill skill) {
      if (skill != null) {
         this.skills.addElement(skill);
         switch(skill.getCode()) {
         case 801:
            this.baseDefense += 50;
            return;
         case 802:
            // Codes 802, 803 and 804 each add the same 10 assist, so learning all three adds 30.
            this.assistBase += 10;
            return;
         case 803:
            this.assistBase += 10;
            return;
         case 804:
            this.assistBase += 10;
            return;
         case 809:
            this.criticalBase += 20;
            return;
         case 810:
            this.baseHealth += 20;
            return;
         case 811:
            this.baseSpeed += 20;
            return;
         case 812:
            this.baseSpeed += 15;
            return;
         case 814:
            this.counterBase += 20;
            return;
         case 822:
            // Code 822 leaves with break instead of return; the result is the same, since nothing
            // follows the switch.
            this.damageBonusBase += 20;
            break;
         case 820:
            this.baseSpeed += 25;
            return;
         case 821:
            this.comboBase += 20;
            return;
         default:
            break;
         }
      }
   }

   /**
    * Keys 2, 4, 6 and 8 map to slots 3, 1, 0 and 2; any other key maps to slot 4.
    */
   public static int toSlotIndex(int keyCode) {
      switch(keyCode) {
      case Canvas.KEY_NUM2:
         return 3;
      case Canvas.KEY_NUM4:
         return 1;
      case Canvas.KEY_NUM6:
         return 0;
      case Canvas.KEY_NUM8:
         return 2;
      default:
         return 4;
      }
   }

   public final void drawSprite(Graphics graphics, int x, int y) {
      // Draws nothing until an animation has been set.
      if (this.anim != null) {
         this.anim.paint(graphics, x, y);
      }
   }

   public final int getStat(int stat) {
      // Codes without a case, including 6 for potential, return 0. Code 12 reads the shared header
      // byte for this hero.
      switch(stat) {
      case 0:
         return this.level;
      case 1:
         return this.currentExp;
      case 2:
         return this.currentHp;
      case 4:
         return this.currentMp;
      case 7:
         return this.baseMagicTotal;
      case 8:
         return this.baseAttackTotal;
      case 12:
         return header[this.heroId];
      default:
         return 0;
      }
   }

   /**
    * Mode 0 adds value to the stat and mode 1 sets it; a value of 0 is ignored in both modes. Stat
    * codes match getStat: 0 level, 1 exp, 2 HP, 4 MP, 7 magic, 8 attack total, 12 the header
    * byte indexed by heroId.
    */
   public final void applyEffect(int stat, int mode, int value) {
      switch(mode) {
      case 0:
         // add the value to the stat
         if (value != 0) {
            switch(stat) {
            case 0:
               // A negative value gives no levels. Each level is a full levelUp with growth and
               // restore, whereas mode 1 code 0 sets the level without touching stats.
               for(int count = 0; count < value; ++count) {
                  this.levelUp();
               }

               return;
            case 1:
               // Exp is added and then turned into levels, which needs expToNext above 0.
               this.currentExp += value;
               this.processLevelUps();
               return;
            case 2:
               this.heal(value);
               return;
            case 4:
               this.restoreMp(value);
               return;
            case 6:
               // Potential is added without the clamp used by addPotential.
               this.potential += value;
               break;
            case 7:
               // The change to base magic lasts, because recalcStats builds the magic total from
               // baseMagic.
               this.baseMagic = (short)GraphicsUtils.clampNonNegative(this.baseMagic + value, Balance.maxMagic);
               this.recalcStats();
               return;
            case 8:
               this.baseAttackTotal = (short)GraphicsUtils.clampNonNegative(this.baseAttackTotal + value, Balance.maxAttack);
               this.recalcStats();
               return;
            case 12:
               header[this.heroId] = (byte)GraphicsUtils.clampNonNegative(header[this.heroId] + value, Balance.maxSlotValue);
               return;
            default:
               break;
            }
         }

         return;
      case 1:
         // set the stat to the value
         if (value != 0) {
            switch(stat) {
            case 0:
               // Only the level byte changes; bases, expToNext and HP stay as they were.
               this.level = (byte)GraphicsUtils.clampNonNegative(value, Balance.maxLevel);
               return;
            case 1:
               // Setting exp also runs the level-up loop, so a value at or above expToNext turns
               // into levels at once.
               this.currentExp = value;
               this.processLevelUps();
               break;
            case 2:
               this.setHp(value);
               return;
            case 4:
               this.currentMp = (short)GraphicsUtils.clampNonNegative(value, this.maxMp);
               return;
            case 7:
               this.baseMagic = (short)GraphicsUtils.clampNonNegative(value, Balance.maxMagic);
               this.recalcStats();
               return;
            case 8:
               this.baseAttackTotal = (short)GraphicsUtils.clampNonNegative(value, Balance.maxAttack);
               this.recalcStats();
               return;
            case 12:
               header[this.heroId] = (byte)GraphicsUtils.clampNonNegative(value, Balance.maxSlotValue);
               return;
            default:
               break;
            }
         }

         break;
      default:
         break;
      }
   }

   /**
    * Converts exp into levels: while currentExp reaches expToNext, expToNext is subtracted and a
    * level is gained. levelUp then raises expToNext, so each step costs more; with an expToNext of
    * zero or less this loop does not end. The returned vector is always empty.
    */
   private Vector processLevelUps() {
      Vector result = new Vector();

      // At the level cap levelUp changes nothing, so exp keeps being spent at the unchanged
      // expToNext. With expToNext 500 and 1200 exp, two passes leave 200.
      while(this.currentExp >= this.expToNext) {
         this.currentExp -= this.expToNext;
         this.levelUp();
      }

      return result;
   }

   /**
    * Damage: attack scaled by (100 - target damageReduction + own damageBonus) percent minus the
    * target's defense, floored at a quarter of attack. For attack 40, percent 100 and defense 25
    * that gives 15, raised to the floor of 10 only when below it.
    */
   public final int calcDamageTo(Player target) {
      // A null target takes 0 damage.
      if (target == null) {
         return 0;
      } else {
         // The percent is 100 minus the target's reduction plus own bonus. Reduction 20 and bonus
         // 10 give 90, so an attack of 50 becomes 45 before defense is taken off.
         int percent = 100 - target.damageReduction + this.damageBonus;
         int damage;
         // The floor keeps at least a quarter of attack: attack 40 against defense 50 gives -10,
         // which is raised to 10.
         if ((damage = this.getAttack() * percent / 100 - target.getDefense()) < this.getAttack() / 4) {
            damage = this.getAttack() / 4;
         }

         // Drawn once by randomNear100 with bounds 95 and 105, and applied last as a percentage.
         int variance = GraphicsUtils.randomNear100(95, 105);
         int levelGap;
         int result;
         // Only a higher-level target lowers damage, by levelGap * 6 / 100 in integer math. A gap
         // of 16 or less subtracts nothing, and a gap of 20 subtracts 1.
         if ((levelGap = target.level - this.level) > 0) {
            result = damage - levelGap * 6 / 100;
         } else {
            result = damage;
         }

         // Passive 800 gives 1.5 times damage while HP is below a fifth of max, which is below 40
         // at max 200. Passive 806 then doubles the result, so both together give 3 times.
         if (this.currentHp < this.maxHp / 5 && this.hasSkill(SaveManager.findPassive(800))) {
            result = result * 3 / 2;
         }

         if (this.hasSkill(SaveManager.findPassive(806))) {
            result <<= 1;
         }

         // Variance is applied after the multipliers, and then the result is held between
         // Balance.minDamage and Balance.maxDamage. For example, 30 at variance 103 gives 3090 /
         // 100 = 30.
         int scaled = result * variance / 100;
         int capped = Math.min(Balance.maxDamage, scaled);
         return Math.max(Balance.minDamage, capped);
      }
   }

   public final Item[] getSlots() {
      // Returns the array itself, so writes by a caller change equipment without a recalcStats.
      return this.slots;
   }

   public final Item getSlot(byte index) {
      return this.slots[index];
   }

   public final Item getHiddenWeapon() {
      // Slot 4 is the one slot kept out of stat totals and out of the bag on equip and unequip.
      return this.slots[4];
   }

   /**
    * Returns 0 on success, -99 when the item type has no entry in equipTypes or the slot is out of
    * range, -6 for a missing or non-equippable item, and -3 when the bag is full. The slot index is
    * the position of the item's type in equipTypes, so type 1 goes to slot 0 and type 5 to slot 4.
    */
   public final int equip(Cell cell) {
      if (cell != null && cell.item != null && cell.item.isEquippable()) {
         byte type = cell.item.type;
         int index = 0;

         int slot;
         while(true) {
            if (index >= equipTypes.length) {
               slot = -1;
               break;
            }

            if (equipTypes[index] == type) {
               slot = index;
               break;
            }

            ++index;
         }

         // A type not found in equipTypes leaves slot at -1, so -99 is returned with nothing
         // changed.
         if (slot >= 0 && slot < this.slots.length) {
            // The old item goes back to the bag first. With the bag full, unequip shows the error
            // and leaves the slot filled, which the next check catches.
            this.unequip(slot);
            // With the bag full the current item stays, and so does the new one in the bag.
            if (this.slots[slot] != null) {
               return -3;
            }

            // Slot 4 items are not taken from the bag, matching unequip, which never returns them
            // to it.
            if (slot != 4) {
               GameScene.bag.removeItem(cell.item, 1);
            }

            // The cell's item object itself is stored, then stats are rebuilt.
            this.slots[slot] = cell.item;
            this.recalcStats();
            return 0;
         } else {
            return -99;
         }
      } else {
         return -6;
      }
   }

   /**
    * Always returns 0, even when the bag is full and nothing moved. Callers tell the outcomes
    * apart by checking the slot afterwards, as equip does.
    */
   public final int unequip(int slot) {
      if (this.slots[slot] == null) {
         return 0;
      } else if (slot != 4 && GameScene.bag.isBagFull()) {
         (new MessageDialog2(GameScene.getErrorMessage(-3), -1L)).run();
         return 0;
      } else {
         if (slot != 4) {
            GameScene.bag.addItem(this.slots[slot], 1);
         }

         this.slots[slot] = null;
         this.recalcStats();
         return 0;
      }
   }

   public final void recalcStats() {
      // Each total starts from its base field, which already holds meridian, passive skill and
      // level-up gains; equipment is added on top.
      int hpTotal = this.hpBonus;
      short mpTotal = this.mpBonus;
      short attack = this.baseAttack;
      short defense = this.baseDefense;
      short agilityTotal = this.baseSpeed;
      short vitalityTotal = this.baseHealth;
      short magic = this.baseMagic;
      short attackExtra = this.attackBonus;
      short defenseExtra = this.defenseBonus;
      byte combo = this.comboBase;
      short critical = this.criticalBase;
      byte counter = this.counterBase;
      short dodgeTotal = this.dodgeBase;
      short assist = this.assistBase;
      // Resistances come only from accessories, so their sums start at 0.
      byte counterResistSum = 0;
      byte comboResistSum = 0;
      byte criticalResistSum = 0;
      byte firstStrikeResistSum = 0;
      byte damageReturnResistSum = 0;
      byte damageBonusTotal = this.damageBonusBase;

      // the last slot does not contribute to the stats
      for(int index = 0; index < this.slots.length - 1; ++index) {
         // Slot 0's LevelOption adds attack extra, combo, counter, critical and damage bonus.
         // Slots 1 to 3 add HP, MP, defense extra, dodge and the resistances. Both kinds add
         // attack, defense, speed, health and magic.
         if (index == 0) {
            LevelOption option;
            if ((option = (LevelOption)this.slots[0]) != null) {
               attackExtra += option.getAttackBonus();
               attack += option.getBaseAttackValue();
               defense += option.getDefenseValue();
               agilityTotal += option.getSpeedValue();
               vitalityTotal += option.getHealthValue();
               magic += option.getMagicValue();
               combo += option.getComboValue();
               counter += option.getCounterValue();
               critical += option.getCriticalValue();
               damageBonusTotal += option.getDamageBonusValue();
            }
         } else {
            Accessory accessory;
            if ((accessory = (Accessory)this.slots[index]) != null) {
               hpTotal += accessory.hpBonus;
               mpTotal += accessory.mpBonus;
               defenseExtra += accessory.defenseBonus;
               attack += accessory.getAttackValue();
               defense += accessory.getDefenseValue();
               agilityTotal += accessory.getSpeedValue();
               vitalityTotal += accessory.getHealthValue();
               magic += accessory.getMagicValue();
               dodgeTotal += accessory.dodgeBonus;
               // These sums are bytes and wrap past 127, as do the combo, counter and damage bonus
               // totals.
               counterResistSum += accessory.getCounterResist();
               comboResistSum += accessory.getComboResist();
               criticalResistSum += accessory.getCriticalResist();
               firstStrikeResistSum += accessory.getFirstStrikeResist();
               damageReturnResistSum += accessory.getDamageReturnResist();
            }
         }
      }

      // Max HP is the HP total plus ten times total defense, so 100 with defense 12 gives 220.
      // Current HP is cut when the new maximum is lower and is never raised here.
      this.maxHp = hpTotal + defense * 10;
      if (this.currentHp > this.maxHp) {
         this.currentHp = this.maxHp;
      }

      // Max MP adds five times total defense, so 40 with defense 12 gives 100.
      this.maxMp = (short)(mpTotal + defense * 5);
      if (this.currentMp > this.maxMp) {
         this.currentMp = this.maxMp;
      }

      // Attack rating is five times total attack plus the extra: attack 8 with extra 3 gives 43,
      // which getAttack returns.
      this.attackRating = (short)(attack * 5 + attackExtra);
      this.baseAttackTotal = attack;
      this.baseDefenseTotal = defense;
      this.agility = agilityTotal;
      this.vitality = vitalityTotal;
      this.baseMagicTotal = magic;
      // getDefense returns this value: the defense extra plus twice total defense, so defense 12
      // with extra 5 gives 29.
      this.speed = (short)(defenseExtra + (this.baseDefenseTotal << 1));
      this.comboRate = combo;
      this.counterRate = counter;
      // The critical and assist totals are shorts narrowed to bytes, so values above 127 wrap.
      this.criticalRate = (byte)critical;
      this.assistRate = (byte)assist;
      this.counterResist = counterResistSum;
      this.comboResist = comboResistSum;
      this.criticalResist = criticalResistSum;
      this.firstStrikeResist = firstStrikeResistSum;
      this.damageReturnResist = damageReturnResistSum;
      this.damageBonus = damageBonusTotal;
      byte dodgeValue;
      // The sum is narrowed to a byte before the sign test, so totals above 127 wrap; a negative
      // result is stored as 0. For vitality 36 and dodge total 4 the value is 36/18 + 4 = 6.
      if ((dodgeValue = (byte)(this.vitality / 18 + dodgeTotal)) >= 0) {
         this.dodgeChance = dodgeValue;
      } else {
         this.dodgeChance = 0;
      }

      // Runs once, for slot 3 only. That accessory's slotType 1..7 picks slotValues index 0..6,
      // and its slotValue is copied there; any other type changes nothing.
      for(int index = 3; index < 4; ++index) {
         Accessory accessory;
         if ((accessory = (Accessory)this.slots[3]) != null) {
            switch(accessory.slotType) {
            case 1:
               this.slotValues[0] = accessory.slotValue;
               break;
            case 2:
               this.slotValues[weaponSlot] = accessory.slotValue;
               break;
            case 3:
               this.slotValues[armorSlot] = accessory.slotValue;
               break;
            case 4:
               this.slotValues[helmSlot] = accessory.slotValue;
               break;
            case 5:
               this.slotValues[bodySlot] = accessory.slotValue;
               break;
            case 6:
               this.slotValues[footSlot] = accessory.slotValue;
               break;
            case 7:
               this.slotValues[accessorySlot] = accessory.slotValue;
               break;
            default:
               break;
            }
         }
      }
   }

   /**
    * Three bars for exp, HP and MP are spread evenly down a 50-pixel-high panel, and the level
    * icon with its number is centred in the space to the right of the bars within 170 pixels of x.
    */
   public final void drawStatusPanel(Graphics graphics, int x, int y, Image energyIcon, Image hpIcon, Image mpIcon, Image levelIcon) {
      // barX ends up at x + 52, the left edge of the bar icons.
      int barX = x;
      ++barX;
      barX += 51;
      // rowHeight is the bar image height plus the HP colour count plus 3. With a row height of 12
      // the gap is (50 - 36) / 4 = 3, which puts the rows at y + 3, y + 18 and y + 33.
      int rowHeight = SaveManager.barImage.getHeight() + StatusPanel.hpBarColors.length + 3;
      int gap = (50 - rowHeight * 3) / 4;
      int rowY = y + gap;
      graphics.drawImage(energyIcon, barX - 3, rowY + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
      // Exp is drawn against expToNext, HP against maxHp and MP against maxMp, each as a 65-pixel
      // bar after its icon.
      StatusPanel.drawBar(graphics, SaveManager.barImage, barX + energyIcon.getWidth(), rowY, 65, StatusPanel.expBarColors, this.currentExp, this.expToNext);
      rowY += gap + rowHeight;
      graphics.drawImage(hpIcon, barX - 3, rowY + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
      StatusPanel.drawBar(graphics, SaveManager.barImage, barX + hpIcon.getWidth(), rowY, 65, StatusPanel.hpBarColors, this.currentHp, this.maxHp);
      rowY += gap + rowHeight;
      graphics.drawImage(mpIcon, barX - 3, rowY + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
      StatusPanel.drawBar(graphics, SaveManager.barImage, barX + mpIcon.getWidth(), rowY, 65, StatusPanel.mpBarColors, this.currentMp, this.maxMp);
      // levelX is the midpoint between the end of the HP bar and x + 170. With x at 0 and a
      // 10-pixel icon the bar ends at 127, so levelX is 170 - 21 = 149.
      int levelX = x + 170 - (x + 170 - barX - 65 - hpIcon.getWidth()) / 2;
      // The icon and the number split the 50-pixel height into three equal gaps.
      int levelGap = (50 - (levelIcon.getHeight() + SaveManager.numImage.getHeight())) / 3;
      int levelY = y + levelGap;
      graphics.drawImage(levelIcon, levelX, levelY, Graphics.TOP | Graphics.HCENTER);
      levelY += levelGap + levelIcon.getHeight();
      GraphicsUtils.drawNumber(graphics, SaveManager.numImage, this.level, levelX, levelY, Graphics.TOP | Graphics.HCENTER);
   }

   public final int getCurrentHp() {
      return this.currentHp;
   }

   public final int getCurrentMp() {
      return this.currentMp;
   }

   public final int getMaxHp() {
      return this.maxHp;
   }

   public final short getMaxMp() {
      return this.maxMp;
   }

   public final int getCurrentExp() {
      return this.currentExp;
   }

   public int getAttack() {
      return this.attackRating;
   }

   public int getDefense() {
      // Returns the defense figure that recalcStats stores in speed.
      return this.speed;
   }

   public final int getDamageReduction() {
      return this.damageReduction;
   }

   public final int getDamageBonus() {
      return this.damageBonus;
   }

   public final int getBaseAttack() {
      return this.baseAttackTotal;
   }

   public int getAgility() {
      return this.agility;
   }

   public final int getVitality() {
      return this.vitality;
   }

   public final int getCriticalRate() {
      return this.criticalRate;
   }

   public final int getDodgeChance() {
      return this.dodgeChance;
   }

   public static Vector cleanList(Vector list) {
      // Returns null for a null or empty list, and the list itself otherwise.
      if (list == null) {
         return null;
      } else if (list != null && list.size() != 0) {
         Vector removed = new Vector();

         for(int index = list.size() - 1; index >= 0; --index) {
            list.elementAt(index);
         }

         if (!removed.isEmpty()) {
            for(int index = removed.size() - 1; index >= 0; --index) {
               list.removeElement(removed.elementAt(index));
            }
         }

         return list;
      } else {
         return null;
      }
   }

   public final boolean handleDeath() {
      // HP at or below 0 replaces any status with mode 5 at 0 turns. tickStatus acts only on turns
      // above 0, so mode 5 stays until clearStatus or fullRestore runs.
      if (this.currentHp <= 0) {
         this.clearStatus();
         this.clearCounters();
         this.statusMode = 5;
         this.statusTurns = 0;
         return true;
      } else {
         return false;
      }
   }

   public static int averageLevel(Player[] players) {
      // Null entries are skipped and the mean is rounded down, so levels 3 and 4 give 3. A null
      // array, no players, or a level sum of 0 or less gives 1.
      if (players == null) {
         return 1;
      } else {
         int levelSum = 0;
         int count = 0;

         for(int index = players.length - 1; index >= 0; --index) {
            if (players[index] != null) {
               levelSum += players[index].level;
               ++count;
            }
         }

         if (count != 0 && levelSum > 0) {
            return levelSum / count;
         } else {
            return 1;
         }
      }
   }

   /**
    * Class 2 hits on 80 percent plus any rate bonus from the slot 0 option; other classes hit on
    * 100 minus the target's dodge chance. The chance is clamped to the Balance limits,
    * then halved while status 4 has turns left.
    */
   public boolean rollAttackHit(Player target) {
      if (target == null) {
         return false;
      } else {
         int chance;
         if (this.objectType == 2) {
            chance = 80;
            LevelOption option;
            if ((option = (LevelOption)this.slots[0]) != null) {
               chance = 80 + option.getRateBonus();
            }
         } else {
            chance = 100 - target.dodgeChance;
         }

         // The limits apply before the status 4 halving, so a clamped chance of 95 drops to 47.
         int limited = Math.max(Math.min(chance, Balance.maxHitChance), Balance.minHitChance);
         if (this.statusMode == 4 && this.statusTurns > 0) {
            limited /= 2;
         }

         return GraphicsUtils.randomBelow(100) < limited;
      }
   }

   public final Vector getItems() {
      return this.inventory;
   }

   public final Vector getSkillList() {
      return this.skills;
   }

   public final Image getPortraitImage() {
      // heroId 2 loads /headimg2.png.
      return GraphicsUtils.loadImage("/headimg" + this.heroId + ".png");
   }

   public final int getComboRate() {
      return this.comboRate;
   }

   public final int getCounterRate() {
      return this.counterRate;
   }

   public final int getSlotValue(int index) {
      return this.slotValues[index];
   }

   public final int getSlotValueByType(int type) {
      // The mapping differs from the one recalcStats writes. Type 1 reads index 1, which slotType
      // 2 fills, and type 4 reads index 0, which slotType 1 fills; other types give 0.
      switch(type) {
      case 1:
         return this.slotValues[weaponSlot];
      case 2:
         return this.slotValues[armorSlot];
      case 3:
         return this.slotValues[helmSlot];
      case 4:
         return this.slotValues[0];
      default:
         return 0;
      }
   }

   /**
    * Each roll succeeds when a draw in 0..99 falls below own rate minus the target's matching
    * resistance; a difference of zero or less never succeeds.
    */
   public final boolean rollCombo(Player target) {
      if (target == null) {
         return false;
      } else {
         return GraphicsUtils.randomBelow(100) < this.comboRate - target.comboResist;
      }
   }

   public final boolean rollCritical(Player target) {
      // Unlike rollCombo there is no null check, so target must not be null.
      return GraphicsUtils.randomBelow(100) < this.criticalRate - target.criticalResist;
   }

   /**
    * Class 2 needs item 813 held, and class 3 fails outright when item 824 is not defined or the
    * target holds it. Other classes roll against firstStrikeRate directly.
    */
   public final boolean rollFirstStrike(Player target) {
      if (this.objectType == 2) {
         Item required;
         if ((required = SaveManager.getItem(813)) == null) {
            return false;
         } else {
            // The class 2 roll uses counterRate, not firstStrikeRate, against the target's
            // firstStrikeResist, and only after the item check passes.
            return this.hasSkill(required) && GraphicsUtils.randomBelow(100) < this.counterRate - target.firstStrikeResist;
         }
      } else {
         if (this.objectType == 3) {
            Item blocker;
            if ((blocker = SaveManager.getItem(824)) == null) {
               return false;
            }

            if (target.hasSkill(blocker)) {
               return false;
            }
         }

         return GraphicsUtils.randomBelow(100) < this.firstStrikeRate - target.firstStrikeResist;
      }
   }

   public final boolean rollCounter(Player target) {
      if (target == null) {
         return false;
      } else if (target.hasSkill(SaveManager.getItem(823))) {
         return false;
      } else {
         return GraphicsUtils.randomBelow(100) < this.counterRate - target.counterResist;
      }
   }

   public final int getCounterResist() {
      return this.counterResist;
   }

   public final int getComboResist() {
      return this.comboResist;
   }

   public final int getCriticalResist() {
      return this.criticalResist;
   }

   public final int getDamageReturnResist() {
      return this.damageReturnResist;
   }

   /**
    * Potential is clamped to the range 0..999999.
    */
   public final void addPotential(int amount) {
      this.potential = GraphicsUtils.clampRange(this.potential, amount, maxPotential, 0);
   }

   /**
    * Each level adds the growth values to the base stats, each capped by its Balance maximum, and
    * raises expToNext by 11 percent, for example 1000 to 1110, capped at Balance.maxExpToNext. At
    * the level cap nothing changes. Stats are recalculated and HP, MP and status are fully
    * restored; the return value is always null.
    */
   public final Potion levelUp() {
      if (this.level >= Balance.maxLevel) {
         return null;
      } else {
         ++this.level;
         // Each stat is capped on its own, so a stat at its cap stops growing while the others go
         // on.
         this.baseAttack = (short)Math.min(this.baseAttack + this.growthAttack, Balance.maxAttack);
         this.baseDefense = (short)Math.min(this.baseDefense + this.growthDefense, Balance.maxDefense);
         this.baseSpeed = (short)Math.min(this.baseSpeed + this.growthSpeed, Balance.maxSpeed);
         // Base health grows by growthHealth and base magic by growthMagic.
         this.baseHealth = (short)Math.min(this.baseHealth + this.growthHealth, Balance.maxHealth);
         this.baseMagic = (short)Math.min(this.baseMagic + this.growthMagic, Balance.maxMagic);
         // The 11 percent is rounded down, so 95 becomes 95 + 10 = 105.
         this.expToNext = Math.min(this.expToNext + this.expToNext * 11 / 100, Balance.maxExpToNext);
         this.recalcStats();
         this.fullRestore();
         return null;
      }
   }

   public final void fullRestore() {
      // Uses the current maxima, so recalcStats must run first whenever bases or equipment
      // changed, as load and levelUp do.
      this.currentHp = this.maxHp;
      this.currentMp = this.maxMp;
      this.clearStatus();
      this.clearCounters();
   }

   public final void setStatusCounter(int index, int value) {
      // Negative values are stored as 0.
      this.statusCounters[index] = Math.max(0, value);
   }

   public final void decrementCounters() {
      for(int index = 0; index < this.statusCounters.length; ++index) {
         // Counters at 0 stay at 0, and a counter of 127 is never counted down.
         if (this.statusCounters[index] > 0 && this.statusCounters[index] != 127) {
            this.statusCounters[index] = Math.max(0, this.statusCounters[index] - 1);
         }
      }
   }

   public final void setStatus(int mode, int turns) {
      // The status clears when the current and new modes add up to 0, as when both are 0.
      // Otherwise the new mode replaces the old one, and negative turns become 0.
      if (this.statusMode + mode == 0) {
         this.clearStatus();
      } else {
         this.statusMode = mode;
         this.statusTurns = Math.max(0, turns);
      }
   }

   public final void tickStatus() {
      // The mode resets to 0 on the tick that takes turns from 1 to 0; a status with 0 turns is
      // left as it is.
      if (this.statusTurns > 0) {
         --this.statusTurns;
         if (this.statusTurns == 0) {
            this.statusMode = 0;
         }
      }
   }

   public final int[] getStatusEffects() {
      // Index 0 holds the active mode and index 1 the HP lost; both are 0 when no timed status
      // runs. Mode 1 takes 5 percent of max HP, 13 at 260, on every call. Turns are not counted
      // down here, so tickStatus is a separate step.
      int[] effects = new int[2];
      if (this.statusTurns > 0 && this.statusMode != 5) {
         switch(this.statusMode) {
         case 1:
            int damage = this.maxHp * 5 / 100;
            this.heal(-damage);
            effects[1] = damage;
            effects[0] = 1;
            break;
         case 2:
            effects[0] = 2;
            break;
         case 3:
            effects[0] = 3;
            break;
         case 4:
            effects[0] = 4;
            break;
         case 5:
            effects[0] = 5;
            break;
         default:
            break;
         }
      }

      return effects;
   }

   public final boolean isStatusActive() {
      // Modes 1 and 4 do not count as active here, even while their turns run.
      return this.statusMode == 2 || this.statusMode == 3 || this.statusMode == 5;
   }

   public final void clearStatus() {
      this.statusMode = 0;
      this.statusTurns = 0;
   }

   public final void clearCounters() {
      for(int index = 0; index < this.statusCounters.length; ++index) {
         this.statusCounters[index] = 0;
      }
   }

   public final boolean rollAssist() {
      // Succeeds when the draw is below assistRate, so 30 succeeds on 30 of the 100 possible
      // values.
      return GraphicsUtils.randomBelow(100) < this.assistRate;
   }

   public final byte getAssistRate() {
      return this.assistRate;
   }

   public final int getBaseMagic() {
      return this.baseMagicTotal;
   }

   public final int getBaseDefense() {
      return this.baseDefenseTotal;
   }

   /**
    * Active skill entries match by identity, passive skills by code, so any item whose code equals
    * a learned passive skill's code counts as held.
    */
   public final boolean hasSkill(Item item) {
      if (item == null) {
         return false;
      } else {
         for(int index = 0; index < this.inventory.size(); ++index) {
            if (((InventoryEntry)this.inventory.elementAt(index)).skill == item) {
               return true;
            }
         }

         for(int index = 0; index < this.skills.size(); ++index) {
            if (((Skill)this.skills.elementAt(index)).getCode() == item.getCode()) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Returns the level of the first active skill entry holding this exact item, 0 when there is none.
    */
   public final int getActiveSkillLevel(Item item) {
      if (item == null) {
         return 0;
      } else {
         for(int index = 0; index < this.inventory.size(); ++index) {
            InventoryEntry entry;
            if ((entry = (InventoryEntry)this.inventory.elementAt(index)).skill == item) {
               return entry.level;
            }
         }

         return 0;
      }
   }

   public final void upgradeMeridian(int index) {
      // An index outside 0..4 does nothing.
      if (index >= 0 && index < this.meridianLevels.length) {
         // A meridian already at maxSkillLevel is not raised further.
         if (this.meridianLevels[index] >= maxSkillLevel) {
            return;
         }

         // Loaded once on first use and then shared by all players.
         if (growthTable == null) {
            growthTable = MeridianScreen.loadSkillData();
         }

         ++this.meridianLevels[index];
         // The entry for the new level supplies the gains, so raising a meridian from 2 to 3
         // applies the level-3 entry. findSkill must return an entry here, because its result is
         // used directly.
         GrowthData growth = MeridianScreen.findSkill(growthTable, index, this.meridianLevels[index]);
         // Meridian 2 has no secondary gain. The gains go into bonus fields that serialize saves,
         // so they last without replaying.
         switch(index) {
         case 0:
            this.hpBonus += growth.getStatGain();
            this.counterBase += growth.getSecondaryGain();
            break;
         case 1:
            this.mpBonus += growth.getStatGain();
            this.comboBase += growth.getSecondaryGain();
            break;
         case 2:
            this.attackBonus += growth.getStatGain();
            break;
         case 3:
            this.defenseBonus += growth.getStatGain();
            this.criticalBase += growth.getSecondaryGain();
            break;
         case 4:
            this.dodgeBase += growth.getStatGain();
            this.assistBase += growth.getSecondaryGain();
            break;
         default:
            break;
         }

         Item reward;
         // A reward id of 0 or less grants nothing; otherwise type 8 adds the active skill at
         // level 1 and type 9 learns the passive skill.
         if (growth.getItemId() > 0 && (reward = SaveManager.getItem(growth.getItemId())) != null) {
            if (reward.type == 8) {
               this.addActiveSkill((Potion)reward, 1);
            }

            if (reward.type == 9) {
               this.learnSkill((Skill)reward);
            }
         }

         // Stats are rebuilt after every single level, so load's replay leaves them current.
         this.recalcStats();
      }
   }

   public final boolean hasAllItemsEnough() {
      // True for an empty list; otherwise every active skill entry must be at level
      // Balance.requiredCount or more.
      if (this.inventory != null && this.inventory.size() != 0) {
         for(int index = 0; index < this.inventory.size(); ++index) {
            if (((InventoryEntry)this.inventory.elementAt(index)).level < Balance.requiredCount) {
               return false;
            }
         }

         return true;
      } else {
         return true;
      }
   }
}
