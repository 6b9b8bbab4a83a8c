package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Paid services: the billing gate of ServiceMenu (the map's right soft key), the story paywall
 * (script op 49) and the paid chest (op 38 kind 1).
 */
public class ServiceTest {
    private GameScene world;

    /** Loads what the game loads at start: the splash, left by 5 at its music selector. */
    @BeforeClass
    public static void load() throws Exception {
        Emu.loaded();
    }

    /** A new world, double EXP not bought and no purchase record. */
    @Before
    public void setUp() {
        // Purchases live in a static flag and the "wqjwz_pl" record, so both are cleared before
        // each test.
        ServiceMenu.expBoostBought = false;
        try {
            RecordStore.deleteRecordStore("wqjwz_pl");
        } catch (RecordStoreException none) {
        }
        world = new GameScene(2);
        world.prepare();
    }

    @After
    public void unpaid() {
        // Every test starts with the billing answer set to unpaid.
        PayHelper.answerPaid(false);
    }

    /** Runs the blocking call on its own thread, as the game thread would. */
    private static Thread start(final Runnable body) {
        Thread thread = new Thread(body);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Presses key once the top screen is ready for it. */
    private static void key(Class top, int code) throws Exception {
        assertTrue(top.getName() + " not " + Screen2.current(), Emu.waitTop(top, 5000));
        Thread.sleep(150);
        Emu.press(code);
        Emu.waitTaken(2000);
    }

    private static Object field(Object owner, String name) throws Exception {
        // The field is looked up on ServiceMenu only; pass null as owner for a static field.
        Field field = ServiceMenu.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Opens the service page as the map's right soft key does; entry 0 is double EXP (code 2). */
    private Thread openMenu(final ServiceMenu menu) {
        return start(new Runnable() {
            public void run() {
                new FramePanel(menu, 0, 0, 176, 208).run();
            }
        });
    }

    /** Selects entry 0 and answers yes to its description; leaves the menu open. */
    private static void buyFirstEntry() throws Exception {
        key(FramePanel.class, 53);
        key(MessageDialog2.class, 53);
        key(ChoiceMenu.class, 53);
    }

    @Test
    public void unpaidAnswerGrantsNothingFromMenuOrChest() throws Exception {
        ServiceMenu menu = new ServiceMenu();
        Thread page = openMenu(menu);
        buyFirstEntry();
        assertTrue(Emu.waitTop(FramePanel.class, 5000));
        // Offline: the service tab only, every entry with its description.
        assertEquals(1, ((String[]) field(null, "tabNames")).length);
        Vector labels = (Vector) field(menu, "labels");
        assertEquals(7, labels.size());
        for (int i = 0; i < labels.size(); i++) {
            assertTrue(((String) labels.elementAt(i)).length() > 0);
        }
        key(FramePanel.class, -7);
        page.join(5000);
        // Unpaid: no flag is set and no item 35 is given.
        assertFalse(ServiceMenu.expBoostBought);
        assertEquals(0, world.countItemById(35));

        // A paid chest (op 38: gold 500, kind 1) asks for service 3; unpaid it gives nothing.
        final ActionNode chest = ActionNode.read(new DataInputStream(new ByteArrayInputStream(
                new byte[] {38, -1, -1, 1, (byte) 244, 1})), null);
        Thread script = start(new Runnable() {
            public void run() {
                // One update is enough: the chest asks, gets the answer and finishes in that call.
                chest.update(0);
            }
        });
        key(MessageDialog2.class, 53);
        key(ChoiceMenu.class, 53);
        script.join(5000);
        assertTrue(chest.isDone());
        assertEquals(0, world.money);
        // An unpaid answer writes no purchase record.
        assertNull(GraphicsUtils.loadRecord("wqjwz_pl"));
    }

    @Test
    public void paidAnswerGrantsAndIsKeptInTheRecord() throws Exception {
        PayHelper.answerPaid(true);
        Thread page = openMenu(new ServiceMenu());
        buyFirstEntry();
        // The paid path shows two messages before the menu is back on top.
        key(MessageDialog2.class, 53);
        key(MessageDialog2.class, 53);
        key(FramePanel.class, -7);
        page.join(5000);
        assertTrue(ServiceMenu.expBoostBought);
        assertEquals(1, world.countItemById(35));
        ServiceMenu.expBoostBought = false;
        // loadState reads the flag back from the record.
        ServiceMenu.loadState();
        assertTrue("read back as the title does", ServiceMenu.expBoostBought);
    }

    /** Op 49 asks once: the locked branch (two steps) runs without asking again each frame. */
    @Test
    public void storyPaywallAsksOnceAndKeepsThePurchase() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(49);
        out.writeUTF("剧情收费");
        out.writeByte(11);
        out.writeShort(2);
        for (int branch = 19; branch <= 20; branch++) {
            // Branch 19 adds 1 to variable 30 (unlocked), branch 20 twice 1 to variable 31.
            out.writeByte(branch);
            // Branch 19 has one step and branch 20 has two. Each step adds 1 to variable 11 +
            // branch, which is 30 or 31.
            out.writeShort(branch - 18);
            for (int i = 0; i < branch - 18; i++) {
                out.write(new byte[] {12, (byte) (11 + branch), 1, 1});
            }
        }
        byte[] script = bytes.toByteArray();

        // Unpaid: the locked branch runs once, adding 2 to variable 31, and nothing is recorded as
        // bought.
        runToEnd(script, true, false);
        assertEquals(2, world.getVariable(31));
        assertFalse(ServiceMenu.isBought(11));

        PayHelper.answerPaid(true);
        // Paid: branch 19 adds 1 to variable 30, and service 11 is kept as bought.
        runToEnd(script, true, true);
        PayHelper.answerPaid(false);
        assertTrue(ServiceMenu.isBought(11));
        // Already bought, so nothing is asked. Branch 19 runs again (variable 30 = 2) and variable
        // 31 stays 2.
        runToEnd(script, false, false);
        assertEquals(2, world.getVariable(30));
        assertEquals(2, world.getVariable(31));
        assertTrue(GraphicsUtils.loadRecord("wqjwz_pl") != null);
    }

    private void runToEnd(byte[] script, boolean asks, boolean paid) throws Exception {
        final ActionNode node = ActionNode.read(new DataInputStream(new ByteArrayInputStream(script)), null);
        Thread game = start(new Runnable() {
            public void run() {
                // With the frames bounded, a script that asked again would wait for a key that
                // never comes and fail the isDone check.
                for (int frame = 0; frame < 100 && !node.isDone(); frame++) {
                    node.update(0);
                }
            }
        });
        if (asks) {
            key(MessageDialog2.class, 53);
            key(ChoiceMenu.class, 53);
            if (paid) {
                key(MessageDialog2.class, 53);
            }
        }
        game.join(5000);
        assertTrue("script ended without asking again", node.isDone());
    }
}
