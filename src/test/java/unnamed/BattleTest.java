/*
 * Drives whole battles on a live new game. Each fight test builds a BattleScene from monster ids
 * and runs it on the test thread, while a daemon pilot thread reads the battle's private fields by
 * reflection and types keys through Emu. The pilot answers every dialog or choice with 53 and
 * plays one planned key sequence at each command-wheel turn, falling back to ATTACK once the plan
 * runs out. newGame rebuilds the world and hero before each test, and leave hides the world again.
 * The last test calls the damage and status rules directly, without a fight.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Battle: fights made from /m.dat as script op 31 makes them, run through BattleScene.run on a
 * live world (a new game on map 1) and played with keys at the command wheel; then the rules of a
 * hit and of status effects the fights rest on.
 */
public class BattleTest {
    /** Wheel turns: skill, item, hidden weapon, escape, attack. 0 waits for the menu to open. */
    private static final int[] SKILL = {52, 53, 0, 53, 53};
    private static final int[] ITEM = {52, 52, 53, 0, 53, 53};
    private static final int[] THROW = {54, 53, 53};
    /**
     * ESCAPE has no 0 step, so it never waits for a picker to open.
     */
    private static final int[] ESCAPE = {52, 52, 52, 53};
    private static final int[] ATTACK = {53, 53};

    /**
     * hero is party[0], the member every plan and assertion acts on.
     */
    private GameScene world;
    private Player hero;

    @Before
    public void newGame() throws Exception {
        // Emu.loaded runs the game's start-up only once per test class; later calls only make sure
        // the canvas exists.
        Emu.loaded();
        world = new GameScene(3);
        world.prepare();
        // show here and hide in leave bracket each test's map.
        world.show();
        hero = world.party[0];
    }

    @After
    public void leave() {
        world.hide();
    }

    @Test
    public void scriptFightIsWonWithSkillItemAndThrowThenRewardsAndBackToTheMap() throws Exception {
        // The ITEM turn uses up item 36. Item 20 gives ten darts, and the THROW turn spends one of
        // them.
        world.addItem(36, 1);
        world.addItem(20, 10);
        // Equips the stack in cells[1], where item 20 went, so that THROW has a hidden weapon.
        hero.equip(world.cells[1]);
        // 5000 HP keeps the hero up through the monsters' turns. expToNext 100 fixes the level
        // arithmetic checked below.
        hero.maxHp = 5000;
        hero.setHp(5000);
        hero.expToNext = 100;
        // The position and map sprite key are taken before the fight, to check that the hero comes
        // back unchanged.
        int x = hero.posX;
        String mapSprite = hero.getTypeKey();
        // The test then expects to find this value unchanged after the fight.
        world.map.npcs[0].blocking = false;
        // Id 0 gives no fighter, so {1, 2, 0, 0} yields two.
        Fighter[] fighters = SaveManager.loadMonsters(new int[] {1, 2, 0, 0});
        assertEquals("unknown ids skipped", 2, fighters.length);

        // SKILL, ITEM and THROW are played on the first three wheel turns; any later turn attacks.
        BattleScene battle = fight(fighters, false, new int[][] {SKILL, ITEM, THROW});

        assertEquals("won", 1, battle.battleResult);
        assertTrue(fighters[0].handleDeath() && fighters[1].handleDeath());
        assertTrue("skill used: its exp grew", ((InventoryEntry) hero.getItems().elementAt(0)).exp > 0);
        assertEquals("item used up", 0, world.countItemById(36));
        assertEquals("one dart thrown", 9, world.countItemById(20));
        // 100 + 120 exp halved without the boost: level 2 with 10 over; potential and gold are
        // then scaled by the new level gap: (45 - 9) / 2 and (50 - 10) / 2.
        assertEquals(2, hero.getLevel());
        assertEquals(10, hero.currentExp);
        assertEquals(18, hero.potential);
        assertEquals(20, world.money);
        assertFalse(world.inBattle || world.halted);
        assertEquals("back on the map", x, hero.posX);
        assertEquals(mapSprite, hero.getTypeKey());
        // Eight ticks give any walk animation left over from the battle a chance to change the
        // frame.
        int frame = hero.frameIndex();
        for (int i = 0; i < 8; i++) {
            hero.tick();
        }
        assertEquals("stands still", frame, hero.frameIndex());
        assertFalse("map objects as they were", world.map.npcs[0].blocking);
    }

    @Test
    public void lostFightEndsTheGameUnlessDefeatIsAllowedAndTheReviveStaysUnpaid() throws Exception {
        // At 1 HP, monster 3 wins. With defeat not allowed, result 2 must halt the game.
        hero.setHp(1);
        BattleScene battle = fight(SaveManager.loadMonsters(new int[] {3}), false, new int[0][]);
        assertEquals(2, battle.battleResult);
        assertTrue("game over", world.halted);

        // halted is cleared by hand before the second fight, which allows defeat.
        world.halted = false;
        hero.setHp(1);
        battle = fight(SaveManager.loadMonsters(new int[] {3}), true, new int[0][]);
        assertEquals(2, battle.battleResult);
        assertFalse("defeat allowed", world.halted);
        assertEquals("up again with 1 HP", 1, hero.getCurrentHp());
        assertEquals("no longer down", 0, hero.statusMode);
    }

    @Test
    public void escapeEndsTheFight() throws Exception {
        hero.maxHp = 5000;
        hero.setHp(5000);
        BattleScene battle = fight(SaveManager.loadMonsters(new int[] {1}), false,
                new int[][] {ESCAPE, ESCAPE, ESCAPE, ESCAPE, ESCAPE, ESCAPE, ESCAPE, ESCAPE});
        assertEquals(3, battle.battleResult);
        assertFalse(world.inBattle);
        assertNull("the monsters left standing are not drawn in the next fight", hero.next);
    }

    @Test
    public void aCureThatHealsNothingShowsItsLabelOnce() throws Exception {
        hero.maxHp = 19;
        hero.setHp(19);
        // The hero is at full HP (19) with status 1 for 9, so item 33 cures the status without
        // healing anything.
        hero.setStatus(1, 9);
        world.addItem(33, 1);
        // Built here rather than through fight(fighters, ...), so that floatingLabels can be
        // replaced before run.
        BattleScene battle = new BattleScene(SaveManager.loadMonsters(new int[] {1}), 1, 0, true, true);
        final int[] twice = new int[1];
        Field labels = BattleScene.class.getDeclaredField("floatingLabels");
        labels.setAccessible(true);
        // This Vector subclass counts, in twice[0], each label that is already present (by equals)
        // when it is added again. A result of 0 means every label appeared once.
        labels.set(battle, new java.util.Vector() {
            public synchronized void addElement(Object label) {
                twice[0] += contains(label) ? 1 : 0;
                super.addElement(label);
            }
        });
        // ITEM uses item 33 on the first turn, and the ESCAPE turns that follow are there to end
        // the fight.
        fight(battle, new int[][] {ITEM, ESCAPE, ESCAPE, ESCAPE, ESCAPE});
        assertEquals("cured", 0, world.countItemById(33));
        assertEquals(0, twice[0]);
    }

    @Test
    public void hitDamageAndStatusRules() {
        Fighter[] f = SaveManager.loadMonsters(new int[] {1, 2, 3});
        // The new hero: attack 40, defence 12, level 1. 山贼: 0 defence. 山贼头目: level 3, damage
        // +10 % and -10 %. Monster defence is 0. Each hit is then scaled by 95..105 %.
        for (int i = 0; i < 50; i++) {
            // Fifty runs let the random 95..105 % scale vary on every call.
            assertBetween(38, 42, hero.calcDamageTo(f[0]));
            // 40 x 90 % = 36; two levels above cost 2 x 6 / 100 = 0.
            assertBetween(34, 37, hero.calcDamageTo(f[2]));
            // 56 x 110 % = 61, less 12.
            assertBetween(46, 51, f[2].calcDamageTo(hero));
        }
        // Defence above the attack: a quarter of 山贼's 32.
        hero.speed = 1000;
        assertBetween(7, 8, f[0].calcDamageTo(hero));

        // inflict returns 7 when the target is immune and 1 when the status takes hold.
        assertEquals("immune to poison", 7, Item.inflict(f[1], 1, 100, 3));
        assertEquals(0, f[1].statusMode);
        assertEquals(1, Item.inflict(f[0], 1, 100, 2));
        assertEquals(1, f[0].getStatusEffects()[0]);
        assertEquals("5% of max HP", 86, f[0].getCurrentHp());
        // The fourth argument of inflict is the duration: two tickStatus calls clear a status
        // given with 2.
        f[0].tickStatus();
        f[0].tickStatus();
        assertEquals("worn off", 0, f[0].statusMode);
        Item.inflict(f[0], 3, 100, 2);
        assertEquals(-3, Item.cure(f[0], -3));
        assertEquals(0, f[0].statusMode);
    }

    private static void assertBetween(int low, int high, int value) {
        assertTrue(value + " not in " + low + ".." + high, value >= low && value <= high);
    }

    /**
     * Runs the fight as op 31 does, answering each dialog with 5 and playing one planned turn
     * (then attacks) each time the wheel waits for a command.
     */
    private BattleScene fight(Fighter[] fighters, boolean lossAllowed, final int[][] plan) throws Exception {
        // The arguments 1, 0 and true are passed as op 31 passes them. lossAllowed decides whether
        // a lost fight halts the game.
        return fight(new BattleScene(fighters, 1, 0, true, lossAllowed), plan);
    }

    private BattleScene fight(final BattleScene battle, final int[][] plan) throws Exception {
        // A one-element array lets the anonymous pilot see the flag that the test thread sets once
        // run returns.
        final boolean[] over = new boolean[1];
        Thread pilot = new Thread() {
            public void run() {
                try {
                    // The loop's update step sleeps 20 ms between polls. turn counts wheel turns,
                    // not loop passes.
                    for (int turn = 0; !over[0]; Thread.sleep(20)) {
                        Screen2 top = Screen2.current();
                        // Any dialog or choice is answered with 53 (Canvas.KEY_NUM5) after a short
                        // pause, and the pilot then waits for the canvas to read it.
                        if (top instanceof MessageDialog2 || top instanceof ChoiceMenu) {
                            Thread.sleep(100);
                            Emu.press(53);
                            Emu.waitTaken(2000);
                        } else if (atWheel(battle)) {
                            Thread.sleep(150);
                            // Past the end of the plan, every turn attacks.
                            int[] keys = turn < plan.length ? plan[turn] : ATTACK;
                            turn++;
                            for (int i = 0; i < keys.length; i++) {
                                // A 0 in the plan waits up to 3 s for a FramePanel picker to be on
                                // top instead of pressing a key.
                                if (keys[i] == 0) {
                                    Emu.waitTop(FramePanel.class, 3000);
                                    Thread.sleep(150);
                                } else {
                                    Emu.press(keys[i]);
                                    Emu.waitTaken(2000);
                                }
                            }
                            // Waits up to 150 x 20 ms = 3 s for the wheel to be left, so that one
                            // wheel wait is not played twice.
                            for (int i = 0; i < 150 && atWheel(battle); i++) {
                                Thread.sleep(20);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // As a daemon, a pilot still polling cannot keep the JVM alive.
        pilot.setDaemon(true);
        pilot.start();
        try {
            // run blocks the test thread until the battle ends. The finally stops the pilot even
            // when run throws.
            battle.run();
        } finally {
            over[0] = true;
        }
        return battle;
    }

    /** The hero's turn waits at the command wheel (its label is the status text). */
    private static boolean atWheel(BattleScene battle) throws Exception {
        // statusText and commandMenu are private fields of BattleScene, read by reflection.
        Object text = field(battle, "statusText");
        RotaryWheel wheel = (RotaryWheel) field(battle, "commandMenu");
        // True only while the battle itself is the top screen and the wheel's selected label
        // equals the status text.
        return Screen2.current() == battle && wheel != null && text != null
                && text.equals(wheel.getSelectedLabel());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so inherited fields are not
        // found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
