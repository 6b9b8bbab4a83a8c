/*
 * Tests saving and loading through the system menu as a player would use it. Each test builds a
 * fresh world shown on map 1, with encounters off. The save record store is deleted before and
 * after each test, so no save carries over. menu starts the menu frame on its own thread and
 * presses through to a choice; dialog checks the reply and closes the frame, joining that thread.
 * The checks then read the world, the stored record or a newly loaded scene.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Saving and loading through the system menu (MainMenu in its frame, keys as a player presses
 * them): the round trip of the whole world, then the branches it rests on.
 */
public class SaveTest {
    private GameScene world;
    /**
     * The thread running the current menu frame. menu sets it; dialog or the test joins it once
     * the frame is closed.
     */
    private Thread running;

    @Before
    public void newGame() throws Exception {
        Emu.loaded();
        // Runs before SaveManager.reset, so the reset and the new world start with no stored save.
        dropSave();
        SaveManager.reset();
        world = new GameScene(3);
        world.prepare();
        world.setStartValues(1, 1);
        world.show();
        world.update();
        SaveManager.noEncounter = true;
    }

    @After
    public void leave() throws Exception {
        world.hide();
        dropSave();
    }

    private static void dropSave() {
        try {
            // Deleting a store that does not exist throws, which is the normal case on a first
            // run, so the exception is ignored.
            RecordStore.deleteRecordStore("wqjwz");
        } catch (Exception e) {
            // no save yet
        }
    }

    /** Opens the system menu, moves to entry row and picks it, answering the yes/no with yes. */
    private void menu(int row) throws Exception {
        final FramePanel frame = new FramePanel(new MainMenu(), 0, 0, 176, 208);
        running = new Thread() {
            public void run() {
                frame.run();
            }
        };
        // Daemon, so a menu left open by a failed test cannot keep the JVM alive.
        running.setDaemon(true);
        running.start();
        // Each 56 moves the cursor down one row. Row 1 (one press) is save and row 2 (two presses)
        // is load.
        for (int i = 0; i < row; i++) {
            key(FramePanel.class, 56);
        }
        // 53 picks the row, then 53 again takes the first answer of the yes/no choice.
        key(FramePanel.class, 53);
        key(ChoiceMenu.class, 53);
    }

    private static void key(Class top, int code) throws Exception {
        assertTrue(top.getName(), Emu.waitTop(top, 5000));
        // A short pause after the screen comes on top, so it is ready to take the key.
        Thread.sleep(120);
        Emu.press(code);
        // Blocks until the key is consumed, so the next waitTop sees the screen that the key led
        // to.
        Emu.waitTaken(3000);
    }

    /** Checks the message on top, closes it and the menu. */
    private void dialog(String text) throws Exception {
        assertTrue(Emu.waitTop(MessageDialog2.class, 5000));
        // message is a private field, so it is read by reflection.
        java.lang.reflect.Field f = MessageDialog2.class.getDeclaredField("message");
        f.setAccessible(true);
        assertEquals(text, f.get(Screen2.current()));
        key(MessageDialog2.class, 53);
        // -7 closes the menu, which ends frame.run and lets the join return.
        key(FramePanel.class, -7);
        running.join(3000);
    }

    private void save() throws Exception {
        menu(1);
        dialog("存档成功!");
    }

    @Test
    public void menuSaveThenLoadBringsBackPartyStatsBagVariablesQuestsMapPlaceAndObjects() throws Exception {
        Player lead = world.party[0];
        world.addMember(world.getPlayer(1));
        lead.getSlots()[0] = SaveManager.getItem(2);
        lead.levelUp();
        lead.setHp(10);
        world.addItem(30, 3);
        world.addGold(777);
        world.addToVariable(10, (byte) 5);
        // The quest node read here must come back after loading with name "hi" and text "XY".
        world.actions = new ActionNode[] {ActionNode.read(new DataInputStream(new ByteArrayInputStream(
                new byte[] {1, 0, 2, 'h', 'i', 6, 1, 0, 2, 'X', 'Y', 1, 0})), null)};
        // Set on map 1 before leaving it, and checked after the later return to map 1, so the save
        // must keep objects of maps other than the current one.
        world.map.getObject(6).blocking = false;
        world.transfer(2, 5, 5);
        world.update();
        // Map 2, tile (5,5), facing 3: the "5,5,3" expected after loading.
        world.party[0].setDirection(3);
        world.map.getObject(2).blocking = false;
        int skills = lead.getItems().size();
        // A skill with id 999, which the data lacks. Loading must skip it, so the skill count
        // after loading equals skills, counted before it was added.
        Potion gone = new Potion((byte) 8);
        gone.id = 999;
        lead.addActiveSkill(gone, 1);
        lead.learnSkill(SaveManager.findPassive(822));
        // Read after the equipment and the level-up, so these values include both.
        int attack = lead.getAttack();
        int maxHp = lead.getMaxHp();
        save();

        // Walk on: back to town, spend, drop the quest; then load from the menu.
        world.transfer(1, 4, 4);
        world.update();
        world.addGold(-700);
        world.removeItem(SaveManager.getItem(30), 3);
        world.actions = null;
        world.addToVariable(10, (byte) 1);
        menu(2);
        running.join(3000);
        assertTrue(world.loaded);
        world.update();

        assertSame(world, GameState.current);
        assertEquals(2, world.map.mapId);
        Player back = world.party[0];
        assertEquals("5,5,3", back.getTileX() + "," + back.getTileY() + "," + back.getFacing());
        assertEquals(2, world.party.length);
        assertEquals(1, world.party[1].heroId);
        assertEquals(2, back.getLevel());
        assertEquals(10, back.getCurrentHp());
        assertEquals(maxHp, back.getMaxHp());
        assertEquals(attack, back.getAttack());
        assertSame(SaveManager.getItem(2), back.getSlot((byte) 0));
        // skills was counted before the id 999 skill was added, so this also shows the skills
        // after it are still read.
        assertEquals("a skill the data lacks is left out, the rest read on", skills, back.getItems().size());
        assertTrue(back.hasSkill(SaveManager.findPassive(822)));
        java.lang.reflect.Field guard = Player.class.getDeclaredField("damageBonusBase");
        guard.setAccessible(true);
        assertEquals("its damage bonus kept", 20, guard.getByte(back));
        assertEquals(3, world.countItemById(30));
        assertEquals(777, world.money);
        assertEquals(5, world.getVariable(10));
        assertEquals(5, SaveData.instance.getFlag(10));
        assertEquals(1, world.actions.length);
        assertEquals("hi", world.actions[0].name);
        assertEquals("XY", world.actions[0].text);
        assertFalse("map 2's object", world.map.getObject(2).blocking);
        assertSame(back, SaveManager.cameraTarget);
        world.transfer(1, 4, 4);
        world.update();
        // Object 6 keeps its saved state, while object 1, never changed, is still blocking.
        assertFalse("map 1's object, kept in the save", world.map.getObject(6).blocking);
        assertTrue(world.map.getObject(1).blocking);

        // Growth survives too: the next level adds the same as it did before saving.
        int magic = back.baseMagic;
        back.levelUp();
        // Each level adds 2 magic here, both before and after the save.
        assertEquals(magic + 2, back.baseMagic);
    }

    @Test
    public void noSaveYetIsSaidAndASecondSaveReplacesTheFirstPlayTimeCountedOnce() throws Exception {
        assertNull(SaveManager.loadSavedGame());
        world.addGold(5);
        menu(2);
        dialog("无存档!");
        // Loading with no save only shows the message: loaded stays false and the money is
        // untouched.
        assertFalse(world.loaded);
        assertEquals(5, world.money);

        // 60 seconds already played plus the time from markStartTime. If one stretch were added at
        // both saves, playTime would exceed played.
        SaveManager.playTime = 60000L;
        SaveManager.markStartTime();
        long start = System.currentTimeMillis();
        save();
        world.addGold(10);
        // Positions are in pixels, 16 to a tile: 7 << 4 = 112, which is tile 7.
        world.party[0].posX = 7 << 4;
        save();
        RecordStore store = RecordStore.openRecordStore("wqjwz", false);
        // Still one record after two saves, so the second save replaced the first.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        SaveData second = SaveManager.loadSavedGame();
        assertNotNull(second);
        assertEquals(15, second.money);
        assertEquals(7, second.getTileX());
        long played = 60000L + System.currentTimeMillis() - start;
        assertTrue("each moment counted once", SaveManager.playTime <= played && SaveManager.playTime > played - 1000);
    }

    @Test
    public void recordsWithPartsTheWorldLacksAreStillWrittenAndReadWhole() throws Exception {
        // A save read with no heroes is written again with a zero count.
        SaveManager.saveGame(world);
        SaveData data = SaveManager.loadSavedGame();
        data.heroes = null;
        // Writing must not fail on the missing heroes. Reading the bytes back gives null heroes
        // again.
        byte[] bytes = data.serialize();
        assertNotNull(bytes);
        assertNull(SaveData.read(new DataInputStream(new ByteArrayInputStream(bytes))).heroes);

        // A stored object this map lacks is read past, and the next one still gets its state.
        Enemy member = world.map.getObject(6);
        member.blocking = false;
        java.io.ByteArrayOutputStream blob = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(blob);
        // Two entries follow the two leading bytes: object 99, which map 1 lacks, then object 6
        // with blocking false.
        out.writeByte(1);
        out.writeByte(2);
        out.writeShort(99);
        out.write(member.toBytes());
        out.writeShort(6);
        out.write(member.toBytes());
        // Set to true before the restore, so the check passes only if the entry for object 6 was
        // applied after reading past the one for 99.
        member.blocking = true;
        world.map.restore(blob.toByteArray());
        assertFalse(member.blocking);
    }

    @Test
    public void continueOnTheTitleEntersTheSavedWorld() throws Exception {
        world.addGold(321);
        // Tile (5,5) in pixels, as 5 << 4 = 80.
        world.party[0].posX = 5 << 4;
        world.party[0].posY = 5 << 4;
        SaveManager.saveGame(world);
        // Hidden before the midlet starts, so only the loaded scene runs.
        world.hide();
        Emu.startMidlet();
        assertTrue(Emu.waitTop(SplashScreen.class, 5000));
        Emu.keys(new int[] {53});
        TitleScreen title = Emu.waitTitle(20000);
        java.lang.reflect.Field selected = TitleScreen.class.getDeclaredField("selectedIndex");
        selected.setAccessible(true);
        // With a save present, the cursor starts on index 0, continue.
        assertEquals("cursor on continue", 0, selected.getInt(title));
        key(TitleScreen.class, 53);
        assertTrue(Emu.waitTop(GameScene.class, 10000));
        GameScene loaded = GameScene.state;
        // Continuing builds a new GameScene instead of reusing the test's world.
        assertTrue(loaded != world);
        for (long end = System.currentTimeMillis() + 5000; SaveManager.cameraTarget != loaded.party[0]
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(1, loaded.map.mapId);
        assertEquals("5,5", loaded.party[0].getTileX() + "," + loaded.party[0].getTileY());
        assertEquals(321, loaded.money);
    }
}
