/*
 * Drives the in-game menu as a player would. openTab starts GameScene's private openMenu on a
 * daemon thread and presses keys on the tab strip. The helpers wait for a given screen class to be
 * on top before each key, and for the key to be read after it. Each test then reads the screens'
 * private fields by reflection and checks the party and the bag. setUp builds a party of two,
 * giving the second member active skill 52 and the lead empty slots. closeAll presses -7 until the
 * menu thread ends, so that no menu outlives its test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The in-game menu (the map's left soft key): its tab strip and each screen's job on a live party
 * of two and the bag, driven by keys as a player would.
 */
public class MenuTest {
    private GameScene world;
    private Player lead;
    private Player second;
    /**
     * The thread hosting the screen under test. closeAll presses keys while it is alive, and the
     * battle picker test joins it to wait for a choice.
     */
    private Thread running;

    @Before
    public void setUp() throws Exception {
        Emu.loaded();
        world = new GameScene(3);
        world.prepare();
        // getPlayer(1) becomes party[1]. The lead is reloaded with load before its slots are
        // emptied.
        world.addMember(world.getPlayer(1));
        lead = world.party[0];
        lead.load();
        second = world.party[1];
        second.addActiveSkill(SaveManager.getActiveSkill(52), 1);
        for (int i = 0; i < 5; i++) {
            lead.getSlots()[i] = null;
        }
        lead.recalcStats();
    }

    @After
    public void closeAll() throws Exception {
        // At most 20 presses of -7, waiting up to 500 ms each, so a menu that does not close
        // cannot hang the run.
        for (int i = 0; running != null && running.isAlive() && i < 20; i++) {
            Emu.press(-7);
            Emu.waitTaken(500);
        }
    }

    /** Opens the menu as the map's left soft key does and opens tab number tab (0 status ... 5 meridians). */
    private void openTab(int tab) throws Exception {
        // openMenu is private and blocks until the menu closes, so it is called by reflection on a
        // thread of its own.
        final Method open = GameScene.class.getDeclaredMethod("openMenu");
        open.setAccessible(true);
        running = new Thread() {
            public void run() {
                try {
                    open.invoke(world);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        running.setDaemon(true);
        running.start();
        // From tab 0, 54 (Canvas.KEY_NUM6) moves along the strip tab times, and 53 then opens the
        // tab.
        for (int i = 0; i < tab; i++) {
            key(ItemStrip.class, 54);
        }
        key(ItemStrip.class, 53);
    }

    /** Presses a key once the top screen is of the given class and waits until it is taken. */
    private static void key(Class top, int code) throws Exception {
        assertTrue(top.getName(), Emu.waitTop(top, 5000));
        // A short pause after the screen appears, before the key is pressed.
        Thread.sleep(120);
        Emu.press(code);
        Emu.waitTaken(3000);
    }

    private static void keys(Class top, int[] codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            key(top, codes[i]);
        }
    }

    /** Waits until the menu is back on top and the action of the last key has run. */
    private static void settle() throws Exception {
        assertTrue(Emu.waitTop(ItemStrip.class, 5000));
        Thread.sleep(150);
    }

    /** Checks the message on top and closes it. */
    private static void dialog(String part) throws Exception {
        assertTrue(Emu.waitTop(MessageDialog2.class, 5000));
        // The dialog's private message field must contain part; an empty part accepts any text.
        String text = (String) field(Screen2.current(), "message");
        assertTrue(text, text.indexOf(part) >= 0);
        key(MessageDialog2.class, 53);
    }

    /** Hosts a screen as BattleScene hosts its pickers. */
    private void host(Screen screen) {
        // A 176 x 208 frame at the origin. Its run blocks until the frame closes, so it runs on
        // running.
        final FramePanel frame = new FramePanel(screen, 0, 0, 176, 208);
        running = new Thread() {
            public void run() {
                frame.run();
            }
        };
        running.setDaemon(true);
        running.start();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void statusPagesThroughTheMembersAndTheMeridianTabStaysLocked() throws Exception {
        openTab(0);
        // The items of the ItemStrip on top hold the tab panels in order, and index 0 is the
        // StatusPanel.
        StatusPanel status = (StatusPanel) ((Vector) field(Screen2.current(), "items")).elementAt(0);
        key(ItemStrip.class, 54);
        settle();
        // On the status tab, 54 moves heroIndex to the next member, and from the last member it
        // wraps back to 0.
        assertEquals(1, field(status, "heroIndex"));
        key(ItemStrip.class, 54);
        settle();
        assertEquals("wraps", 0, field(status, "heroIndex"));
        // These keys reach the locked meridian tab. Its dialog is closed with 53, and opened must
        // stay false.
        keys(ItemStrip.class, new int[] {-7, 52, 52, 53});
        key(MessageDialog2.class, 53);
        settle();
        assertFalse("variable 20 unset", ((Boolean) field(Screen2.current(), "opened")).booleanValue());
    }

    @Test
    public void equipPanelEquipsFromTheBagRefusesTooHighALevelAndUnequips() throws Exception {
        world.addItem(2, 1);
        world.addItem(4, 1);
        Item sword = SaveManager.getItem(2);
        int attack = lead.getAttack();
        openTab(1);
        // Presses of 53 through the equip tab, its choice menu, the list and the FramePanel equip
        // the sword.
        key(ItemStrip.class, 53);
        key(ChoiceMenu.class, 53);
        key(ItemStrip.class, 53);
        key(FramePanel.class, 53);
        settle();
        assertSame(sword, lead.getSlot((byte) 0));
        assertEquals(0, world.countItem(sword));
        assertTrue(lead.getAttack() > attack);

        // 玄铁重剑 needs level 20.
        keys(ItemStrip.class, new int[] {53});
        // The same path for item 4 ends in a MessageDialog2 that is closed; the sword stays
        // equipped and item 4 stays in the bag.
        key(ChoiceMenu.class, 53);
        key(ItemStrip.class, 53);
        key(FramePanel.class, 53);
        key(MessageDialog2.class, 53);
        settle();
        assertSame(sword, lead.getSlot((byte) 0));
        assertEquals(1, world.countItemById(4));

        key(ItemStrip.class, 53);
        // The second option of the slot's choice menu unequips: the slot empties, the sword
        // returns to the bag and attack falls back.
        keys(ChoiceMenu.class, new int[] {56, 53});
        settle();
        assertNull(lead.getSlot((byte) 0));
        assertEquals(1, world.countItem(sword));
        assertEquals(attack, lead.getAttack());
    }

    @Test
    public void bagPanelUsesOnTheChosenMemberOrTheWholePartyDropsAndSwitchesTabs() throws Exception {
        // Items 30 and 31 are used up below, while 90 and 2 sit on other bag tabs. Both members
        // start at 1 HP.
        world.addItem(30, 2);
        world.addItem(31, 1);
        world.addItem(90, 1);
        world.addItem(2, 1);
        lead.setHp(1);
        second.setHp(1);
        openTab(2);
        key(ItemStrip.class, 53);
        key(ChoiceMenu.class, 53);
        // The second entry of the member choice gives item 30 to the second member: 1 + 100 HP,
        // capped at max. The lead stays at 1.
        keys(ChoiceMenu.class, new int[] {56, 53});
        settle();
        assertEquals(1, lead.getCurrentHp());
        assertEquals(Math.min(101, second.getMaxHp()), second.getCurrentHp());
        assertEquals(1, world.countItemById(30));

        int hp = second.getCurrentHp();
        // Item 31 used on the first choice, the whole party, raises each member by half of their
        // max HP, capped at max.
        keys(ItemStrip.class, new int[] {56, 53});
        key(ChoiceMenu.class, 53);
        key(ChoiceMenu.class, 53);
        settle();
        assertEquals("全部", 1 + lead.getMaxHp() / 2, lead.getCurrentHp());
        assertEquals(Math.min(second.getMaxHp(), hp + second.getMaxHp() / 2), second.getCurrentHp());
        assertEquals(0, world.countItemById(31));

        key(ItemStrip.class, 53);
        // The third option drops the remaining item 30.
        keys(ChoiceMenu.class, new int[] {56, 56, 53});
        settle();
        assertEquals("dropped", 0, world.countItemById(30));
        // With both medicines gone, this tab's list is empty. Each press of 54 switches the bag
        // tab: the first shows one entry, the next shows item 90.
        BagPanel bag = (BagPanel) ((Vector) field(Screen2.current(), "items")).elementAt(2);
        assertEquals(0, ((Vector) field(bag, "items")).size());
        key(ItemStrip.class, 54);
        settle();
        assertEquals(1, ((Vector) field(bag, "items")).size());
        key(ItemStrip.class, 54);
        settle();
        assertSame(SaveManager.getItem(90), ((Cell) ((Vector) field(bag, "items")).elementAt(0)).item);
    }

    @Test
    public void skillPanelListsSkillsAndPassivesPerMemberAndItsUpgradeStaysBehindPayment() throws Exception {
        // Passive 801 is learned so that the list holds passives as well as active skills.
        lead.learnSkill(SaveManager.findPassive(801));
        openTab(3);
        SkillPanel panel = (SkillPanel) ((Vector) field(Screen2.current(), "items")).elementAt(3);
        ItemList list = (ItemList) field(panel, "skillList");
        // The list has one row more than the member's skills and passives together.
        assertEquals(1 + lead.getItems().size() + lead.getSkillList().size(), list.getRowCount());
        // 56 moves to the first skill, whose description the panel then shows.
        key(ItemStrip.class, 56);
        settle();
        InventoryEntry first = (InventoryEntry) lead.getItems().elementAt(0);
        assertEquals(first.getDescription(lead), field(field(panel, "description"), "text"));
        // 54 switches the panel to the second member, whose list is counted the same way.
        key(ItemStrip.class, 54);
        settle();
        assertEquals(1 + second.getItems().size() + second.getSkillList().size(), list.getRowCount());
        // 53 on skill 52 opens a dialog with any text and then a choice. Its first option leaves
        // the skill at level 1.
        key(ItemStrip.class, 53);
        dialog("");
        key(ChoiceMenu.class, 53);
        settle();
        assertEquals("unpaid: not raised", 1, ((InventoryEntry) second.getItems().elementAt(0)).level);
    }

    @Test
    public void battlePickersRefuseASkillBeyondTheMpAndReturnTheChosenSkillOrItem() throws Exception {
        // The lead keeps only skill 51 and passive 806. Its MP is drained and then set to 15.
        lead.getItems().removeAllElements();
        lead.addActiveSkill(SaveManager.getActiveSkill(51), 1);
        lead.learnSkill(SaveManager.findPassive(806));
        lead.restoreMp(-9999);
        lead.restoreMp(15);
        SkillMenu skills = new SkillMenu(lead);
        host(skills);
        // At 15 MP the pick is refused with a dialog. After 100 more MP, the same pick closes the
        // picker.
        key(FramePanel.class, 53);
        dialog("内力不足");
        lead.restoreMp(100);
        key(FramePanel.class, 53);
        // Joining the hosting thread waits for the FramePanel to close before the choice is read.
        running.join(3000);
        assertSame(lead.getItems().elementAt(0), skills.getChosen());

        world.addItem(30, 2);
        world.addItem(31, 1);
        ItemListMenu items = new ItemListMenu();
        host(items);
        // 56 and then 53 pick the second entry, item 31.
        keys(FramePanel.class, new int[] {56, 53});
        running.join(3000);
        assertSame(SaveManager.getItem(31), items.getSelected());
    }

    @Test
    public void meridianScreenRaisesALevelWithPotentialRefusesAShortfallAndListsItsSkills() throws Exception {
        // Variable 20 unlocks the meridian tab that the status test finds locked.
        world.addToVariable(20, (byte) 1);
        lead.getMeridianLevels()[0] = 0;
        // 30 potential pays the first level's 20 and leaves 10, short of the next level's 40.
        lead.potential = 30;
        int maxHp = lead.getMaxHp();
        openTab(5);
        // The meridian is opened, the raise is chosen and then confirmed; the dialog quotes the
        // cost, and the choice after it pays.
        key(ItemStrip.class, 53);
        key(ChoiceMenu.class, 53);
        key(FramePanel.class, 53);
        dialog("20");
        key(ChoiceMenu.class, 53);
        settle();
        assertEquals(1, lead.getMeridianLevel(0));
        assertEquals(10, lead.potential);
        // The raise adds 30 max HP.
        assertEquals(maxHp + 30, lead.getMaxHp());

        key(ItemStrip.class, 53);
        key(ChoiceMenu.class, 53);
        key(FramePanel.class, 53);
        dialog("40");
        key(ChoiceMenu.class, 53);
        // A shortfall shows two dialogs. The second option of the choice that follows leaves the
        // level and potential as they were.
        dialog("潜能不足");
        dialog("潜力丸");
        keys(ChoiceMenu.class, new int[] {56, 53});
        settle();
        assertEquals(1, lead.getMeridianLevel(0));
        assertEquals(10, lead.potential);

        key(ItemStrip.class, 53);
        // The second option opens the list of skills this meridian teaches; the first is 805,
        // shown with its level label.
        keys(ChoiceMenu.class, new int[] {56, 53});
        assertTrue(Emu.waitTop(FramePanel.class, 5000));
        SkillListScreen taught = (SkillListScreen) field(Screen2.current(), "content");
        assertSame(SaveManager.getItem(805), ((Cell[]) field(taught, "skills"))[0].item);
        assertEquals("5级习得", ((String[]) field(taught, "itemLabels"))[0]);
        // -7 closes the list and returns to the strip.
        key(FramePanel.class, -7);
        settle();
    }

    @Test
    public void bookMenuTeachesForPotentialAndGivesEachRefusal() throws Exception {
        // Four books go in the bag; the lead knows no skills and has 60 potential.
        world.addItem(40, 1);
        world.addItem(42, 1);
        world.addItem(43, 1);
        world.addItem(44, 1);
        lead.getItems().removeAllElements();
        lead.potential = 60;
        openTab(4);
        // The book picked here teaches skill 51 for 60 - 10 = 50 potential.
        key(ItemStrip.class, 56);
        key(ItemStrip.class, 53);
        key(ChoiceMenu.class, 53);
        dialog("学会了");
        settle();
        assertTrue(lead.hasSkill(SaveManager.getItem(51)));
        assertEquals(10, lead.potential);

        // Picking the same book again is refused because the skill is already learned.
        keys(ItemStrip.class, new int[] {56, 53});
        key(ChoiceMenu.class, 53);
        dialog("已习得");
        lead.potential = 150;
        // At 150 potential, the next book is refused for level and the one after it for potential.
        // The choice after the second refusal's dialogs leaves potential at 150.
        keys(ItemStrip.class, new int[] {56, 56, 53});
        key(ChoiceMenu.class, 53);
        dialog("等级不够");
        keys(ItemStrip.class, new int[] {56, 53});
        key(ChoiceMenu.class, 53);
        dialog("潜能不足");
        dialog("潜力丸");
        keys(ChoiceMenu.class, new int[] {56, 53});
        settle();
        assertEquals(150, lead.potential);

        // 54 switches to the second member, who cannot learn skill 56 from the book chosen.
        keys(ItemStrip.class, new int[] {54, 56, 56, 53});
        key(ChoiceMenu.class, 53);
        dialog("不能学习");
        settle();
        assertFalse(second.hasSkill(SaveManager.getItem(56)));
    }
}
