/*
 * Checks the rules for the bag, equipment, levels and skills directly on a new game, mostly
 * without screens. setUp loads only the panel and item tables and empties the lead's five slots,
 * so stats start from the bare hero. One test runs equip on a second thread, because a full bag
 * makes equip show a MessageDialog2 that the test closes with key 53.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules the menu screens rest on: the bag's stacks, equipping, skill and meridian costs. */
public class MenuRulesTest {
    private GameScene world;
    private Player hero;

    @Before
    public void setUp() throws Exception {
        // Emu.screen gives only the device and canvas, so the panel and item tables are loaded by
        // hand instead of by the splash.
        Emu.screen();
        SaveManager.loadPanels();
        SaveManager.loadItems();
        world = new GameScene(3);
        world.prepare();
        hero = world.party[0];
        // Clearing the slots and then calling recalcStats leaves attack, defence and max HP at the
        // unequipped values the tests compare against.
        for (int i = 0; i < 5; i++) {
            hero.getSlots()[i] = null;
        }
        hero.recalcStats();
    }

    @Test
    public void bagStacksUpTo255AddsAllOrNothingAndRemovesFromTheLastStack() {
        Item pill = SaveManager.getItem(30);
        // 200 and then 100 of item 30 fill cells[0] to 255 and put the other 45 in cells[1].
        assertEquals(0, world.addItem(pill, 200));
        assertEquals(0, world.addItem(30, 100));
        assertEquals(255, world.cells[0].count);
        assertEquals(45, world.cells[1].count);
        // 60 stacks of 255 cannot fit, so addItem returns -3 and the 300 already held stay as they
        // were.
        assertEquals("no room for all: nothing added", -3, world.addItem(pill, 60 * 255));
        assertEquals(300, world.countItem(pill));
        // Removing 301 of 300 gives -2. Removing 250 takes the 45 in cells[1] first and then 205
        // from cells[0], which leaves 50 and an empty cells[1].
        assertEquals(-2, world.removeItem(pill, 301));
        assertEquals(0, world.removeItem(pill, 250));
        assertEquals(50, world.cells[0].count);
        assertNull(world.cells[1]);
        assertEquals(-1, world.removeItem(null, 1));
        assertEquals(0, world.countItem(null));
        // BagPanel empties the Vector it was given when it switches tabs.
        world.getItemsOfType(6).removeAllElements();
        // Emptying one returned Vector must not touch a later getMedicines, so each call must give
        // its own list.
        assertEquals(1, world.getMedicines().size());
    }

    @Test
    public void equipTakesFromTheBagAndReturnsTheOldPieceHiddenWeaponsStayInTheBag() {
        int attack = hero.getAttack();
        int maxHp = hero.getMaxHp();
        int defense = hero.getDefense();
        // Item 2, the sword, goes to cells[0] and item 1 to cells[1].
        world.addItem(2, 1);
        world.addItem(1, 1);
        LevelOption sword = (LevelOption) SaveManager.getItem(2);
        assertEquals(0, hero.equip(world.cells[0]));
        assertSame(sword, hero.getSlot((byte) 0));
        assertEquals(0, world.countItem(sword));
        // The sword adds five times its base attack plus its bonus.
        assertEquals(attack + 5 * sword.getBaseAttackValue() + sword.getAttackBonus(), hero.getAttack());
        hero.equip(world.cells[1]);
        assertEquals("old sword back", 1, world.countItem(sword));
        hero.unequip(0);
        assertNull(hero.getSlot((byte) 0));
        assertEquals(attack, hero.getAttack());
        // After the unequip, both pieces are back in the bag.
        assertEquals(2, world.getEquipment().size());

        world.addItem(11, 1);
        hero.equip(world.cells[2]);
        assertEquals("hp 50 + 10 per defense", maxHp + 50 + 30, hero.getMaxHp());
        assertEquals("rating 8 + 2 per defense", defense + 8 + 6, hero.getDefense());

        // Equipping the darts makes them the hidden weapon but leaves all five in the bag.
        world.addItem(20, 5);
        Cell darts = (Cell) world.getItemsOfType(5).elementAt(0);
        hero.equip(darts);
        assertSame(darts.item, hero.getHiddenWeapon());
        assertEquals(5, world.countItem(darts.item));
        world.addItem(30, 1);
        // -6 is equip's answer for an item that is not equipment.
        assertEquals("not equipment", -6, hero.equip((Cell) world.getMedicines().elementAt(0)));
    }

    @Test
    public void equippingOverAPieceWithTheBagFullKeepsBoth() throws Exception {
        // The sword is equipped at once, and the free cells are then filled with full stacks of
        // item 30, so swapping in item 1 leaves no room for the sword.
        world.addItem(2, 1);
        world.addItem(1, 1);
        hero.equip(world.cells[0]);
        world.addItem(30, world.getFreeSlots() * 255);
        final int[] code = new int[1];
        // equip runs on its own thread because it waits on the bag-full dialog; the test closes
        // that dialog with 53 and then joins.
        Thread equip = new Thread() {
            public void run() {
                code[0] = hero.equip(world.cells[1]);
            }
        };
        equip.start();
        assertTrue("bag full said", Emu.waitTop(MessageDialog2.class, 5000));
        Emu.press(53);
        equip.join(5000);
        // With -3, the sword stays equipped and item 1 stays in the bag.
        assertEquals(-3, code[0]);
        assertSame(SaveManager.getItem(2), hero.getSlot((byte) 0));
        assertEquals(1, world.countItemById(1));
        assertEquals(0, world.countItemById(2));
    }

    @Test
    public void staminaReachingCapacityGivesALevelAndKeepsWhatIsOver() {
        int level = hero.getLevel();
        hero.currentExp = 0;
        hero.expToNext = 100;
        // 130 added to 0 of the 100 needed gives one level, and 130 - 100 = 30 carries into
        // currentExp.
        hero.applyEffect(1, 0, 130);
        assertEquals(level + 1, hero.getLevel());
        assertEquals(30, hero.currentExp);
    }

    @Test
    public void skillCostAndExpGrowPerLevelAndMeridianRowsGiveTheirGainsAndRewards() {
        InventoryEntry entry = new InventoryEntry();
        // Skill 51 costs 10 at level 1. 30 exp raises it to level 2, where it costs 12.
        entry.skill = SaveManager.getActiveSkill(51);
        assertEquals(10, entry.getCost());
        entry.exp = 30;
        assertTrue(entry.tryLevelUp());
        assertEquals(2, entry.level);
        assertEquals(12, entry.getCost());
        // At its top level, no amount of exp raises the skill further.
        entry.maximize();
        entry.exp = 9999;
        assertTrue(!entry.tryLevelUp());

        GrowthData[] rows = MeridianScreen.loadSkillData();
        for (int slot = 0; slot < 5; slot++) {
            for (int level = 1; level <= Player.maxSkillLevel; level++) {
                // Every slot's row at every level costs 20 x level.
                assertEquals(20 * level, MeridianScreen.findSkill(rows, slot, level).getCost());
            }
        }
        hero.getMeridianLevels()[0] = 0;
        int maxHp = hero.getMaxHp();
        int counter = hero.getCounterRate();
        // Eleven raises from level 0; the level must stop at Player.maxSkillLevel.
        for (int i = 0; i < 11; i++) {
            hero.upgradeMeridian(0);
        }
        assertEquals("capped", Player.maxSkillLevel, hero.getMeridianLevel(0));
        // Over the capped levels, max HP grows by 300 and the counter rate by 10 plus 20.
        assertEquals(maxHp + 300, hero.getMaxHp());
        assertEquals(counter + 10 + 20, hero.getCounterRate());
        assertTrue("level 5 reward", hero.hasSkill(SaveManager.findPassive(805)));
        assertNotNull("level 10 reward", SaveManager.findPassive(814));
        assertTrue(hero.hasSkill(SaveManager.findPassive(814)));
    }
}
