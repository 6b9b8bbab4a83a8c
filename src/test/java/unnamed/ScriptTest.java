package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import game.GameScreen;

/**
 * Map scripts run by the world as the player meets them: 萧月 joining on map 1 (dialogue, choice,
 * party, quest log, achievement) and the woodcutter's scene on map 2 (condition, camera, emote,
 * walk); the ranking upload of the 英雄榜; then the branches the events rest on, on scripts read
 * from bytes.
 */
public class ScriptTest {
    private GameScene world;
    private Thread game;

    /** Loads what the game loads at start: the splash, left by 5 at its music selector. */
    @BeforeClass
    public static void load() throws Exception {
        Emu.loaded();
    }

    @Before
    public void newGame() {
        // SaveManager holds static state, so each test resets it.
        SaveManager.reset();
        SaveManager.noEncounter = true;
        world = new GameScene(3);
        world.prepare();
        world.setStartValues(1, 1);
    }

    @After
    public void leave() throws Exception {
        // Ends world.run(). The join keeps two game threads from running into the next test.
        world.exitRequested = true;
        if (game != null) {
            game.join(5000);
        }
    }

    /** Runs the world on its own thread as the game thread does, the leader on tile (x, y) of map 1. */
    private void play(int x, int y, int facing) throws Exception {
        // run() applies the pending tile and facing on entry. The loop waits until the map exists
        // and entry is done.
        world.pendingX = x;
        world.pendingY = y;
        world.pendingFacing = facing;
        game = new Thread() {
            public void run() {
                world.run();
            }
        };
        game.setDaemon(true);
        game.start();
        for (long end = System.currentTimeMillis() + 10000; (world.map == null || world.entryPending)
                && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
    }

    /** Presses key once the top screen is of the given class and waits until it is taken. */
    private static void key(Class top, int code) throws Exception {
        assertTrue(top.getName() + " not " + Screen2.current(), Emu.waitTop(top, 5000));
        // Short pause so the new top screen is taking keys before the press.
        Thread.sleep(100);
        Emu.press(code);
        Emu.waitTaken(2000);
    }

    /** Walks steps tiles in the key's direction, one press a tile. */
    private void walk(int code, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            key(GameScene.class, code);
            // Lets each one-tile step finish before the next press.
            Thread.sleep(200);
        }
    }

    @Test
    public void xiaoYueJoinsAndTheWoodcutterComesToTellWhereTheBanditsAre() throws Exception {
        // Starts on tile 13,6 facing 3, so the 5 press fires 萧月's script.
        play(13, 6, 3);
        key(GameScene.class, 53);
        key(MessageDialog.class, 53);
        key(ChoiceMenu.class, 53);
        key(MessageDialog2.class, 53);
        assertTrue(Emu.waitTop(GameScene.class, 5000));
        assertEquals("萧月 in the party", 2, world.party.length);
        assertEquals(1, world.party[1].heroId);
        assertTrue(world.followLeader);
        assertFalse("her map figure gone", world.map.getObject(6).blocking);
        assertEquals(1, world.getVariable(10));
        assertEquals(10, world.achievementValue);
        assertEquals("去镇外小路找樵夫, 打听山贼的消息.", world.actions[0].name);

        // Out of town by the east road, then onto the scene's tile on map 2.
        walk(54, 5);
        walk(56, 4);
        walk(54, 1);
        // The map change takes frames, so the walk on map 2 waits for mapId 2.
        for (long end = System.currentTimeMillis() + 5000; world.map.mapId != 2 && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        walk(54, 2);
        assertTrue("the woodcutter speaks", Emu.waitTop(MessageDialog.class, 15000));
        key(MessageDialog.class, 53);
        key(MessageDialog.class, 53);
        assertTrue(Emu.waitTop(GameScene.class, 5000));
        Enemy woodcutter = world.map.getObject(2);
        assertEquals("walked up to the leader", "4,5", woodcutter.getTileX() + "," + woodcutter.getTileY());
        assertEquals(1, woodcutter.getFacing());
        assertEquals(3, world.party[0].getFacing());
        assertSame("the camera follows the leader again", world.party[0], SaveManager.cameraTarget);
        assertEquals(1, SaveManager.cameraMode);
        // Object 5 stops blocking, which keeps the scene from running again.
        assertFalse("the scene runs once", world.map.getObject(5).blocking);
        assertEquals(1, world.getVariable(12));
        assertEquals("山贼躲在镇外小路北边的山洞里.", world.actions[0].name);
    }

    /** Fire on the 英雄榜 ahead (op 76): its question, then 参与竞争; the answer shown. */
    private String enterRanking() throws Exception {
        key(GameScene.class, 53);
        key(MessageDialog2.class, 53);
        key(ChoiceMenu.class, 53);
        assertTrue(Emu.waitTop(MessageDialog2.class, 10000));
        Field message = MessageDialog2.class.getDeclaredField("message");
        message.setAccessible(true);
        String answer = (String) message.get(Screen2.current());
        key(MessageDialog2.class, 53);
        return answer;
    }

    /**
     * The ranking upload to portal.example:8081, which the test run's hosts file (pom.xml) maps to
     * this machine; a server there takes the form.
     */
    @Test
    public void rankingBoardUploadsTheGamesFiguresAndTellsWhetherItWorked() throws Exception {
        final String[] received = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8081), 0);
        server.createContext("/portal/gameupdata", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                received[0] = exchange.getRequestMethod() + " "
                        + new java.util.Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
                // A length of 2 matches the "ok" body.
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("ok".getBytes());
                exchange.close();
            }
        });
        server.start();
        // This value is sent as id:1, "30" in the form checked below.
        world.achievementValue = 30;
        play(17, 12, 3);
        try {
            assertEquals("上传成功", enterRanking());
        } finally {
            // Stopped in finally so a failed assert still frees the port. The second entry below
            // then finds no server.
            server.stop(0);
        }
        // Only the head and tail are checked; the value of id:3 is left open.
        assertTrue(received[0], received[0].startsWith("POST k=&data=[{id:1,value:\"30\"},{id:2,value:\"1\"},{id:3,value:\""));
        assertTrue(received[0], received[0].endsWith(",{id:4,value:\"1\"},{id:5,value:\"1.0\"}]&gc=0124"));
        assertEquals("no server", "上传失败", enterRanking());
    }

    /** The node tree of the bytes (opcode and operands as ActionNode.read reads them). */
    private static ActionNode read(ByteArrayOutputStream bytes) {
        return ActionNode.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);
    }

    /** Op 12: variable var plus (op 1) or minus (op 2) value. */
    private static void var(DataOutputStream out, int var, int value, int op) throws Exception {
        out.write(new byte[] {12, (byte) var, (byte) value, (byte) op});
    }

    @Test
    public void conditionsAndPaymentsPickTheirBranches() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The short 6 counts the top-level nodes written below: two variable ops, three op 16s and
        // one op 43.
        out.writeByte(18);
        out.writeShort(6);
        // Variable 5 ends at 3 - 1 = 2 on the first run.
        var(out, 5, 3, 1);
        var(out, 5, 1, 2);
        // Op 16 on variable 5: > 1 adds to 6, == 2 to 7, < 3 to 8.
        for (int cmp = 0; cmp < 3; cmp++) {
            out.write(new byte[] {16, 0, 5, (byte) cmp, 0, (byte) (cmp + 1), 0, 1});
            var(out, 6 + cmp, 1, 1);
        }
        // Op 43: can 100 gold be paid? Then variable 9 plus 1, else minus 1.
        out.write(new byte[] {43, -1, -1, -1, -100, 0, 2, 19, 0, 1});
        var(out, 9, 1, 1);
        out.write(new byte[] {20, 0, 1});
        var(out, 9, 1, 2);

        // Variables carry over between runs. Run 0 sets variable 5 to 2, so all three tests hold
        // (6, 7, 8 = 1) and 50 gold fails (9 = -1). Run 1 sets variable 5 to 4: only > 1 holds, so
        // 6 = 2, and 150 gold passes, so 9 = -1 + 1 = 0.
        int[][] expected = {{2, 1, 1, 1, -1}, {4, 2, 1, 1, 0}};
        for (int run = 0; run < 2; run++) {
            world.money = run == 0 ? 50 : 150;
            ActionNode script = read(bytes);
            // 50 frames bound the run in case the script never finishes.
            for (int frame = 0; frame < 50 && !script.isDone(); frame++) {
                script.update(0);
            }
            assertTrue(script.isDone());
            for (int v = 0; v < 5; v++) {
                assertEquals("run " + run + " variable " + (5 + v), expected[run][v], world.getVariable(5 + v));
            }
        }
        assertEquals("only asked, not paid", 150, world.money);
    }

    @Test
    public void theChosenOptionRunsAndADialogueKeepsTheKeyThatOpenedIt() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {2, 2});
        for (int option = 0; option < 2; option++) {
            out.writeByte(3);
            out.writeUTF(option == 0 ? "好" : "不");
            out.writeShort(1);
            var(out, 20 + option, 1, 1);
        }
        final ActionNode menu = read(bytes);
        // The choice waits for a key inside update, so the script runs on its own thread while
        // this one presses keys.
        Thread script = new Thread() {
            public void run() {
                for (int frame = 0; frame < 50 && !menu.isDone(); frame++) {
                    menu.update(0);
                }
            }
        };
        script.setDaemon(true);
        script.start();
        // 8 moves to the second option and 5 picks it, so only variable 21 is raised.
        key(ChoiceMenu.class, 56);
        key(ChoiceMenu.class, 53);
        script.join(5000);
        assertTrue(menu.isDone());
        assertEquals(0, world.getVariable(20));
        assertEquals(1, world.getVariable(21));

        // A key pressed in the frame the village head's one-line dialogue opens leaves its text shown.
        world.show();
        bytes.reset();
        out.writeByte(1);
        out.writeUTF("你好");
        out.write(new byte[] {1, 0, 0, 0});
        ActionNode say = read(bytes);
        // The 5 arrives in the same frame the dialogue opens. It must not close it, so the text is
        // still drawn afterwards.
        say.update(53);
        for (int frame = 0; frame < 10; frame++) {
            say.update(0);
        }
        MessageDialog dialog = (MessageDialog) world.dialogs.elementAt(0);
        int w = GameScreen.screenWidth;
        int lineHeight = GraphicsUtils.fontHeight;
        Image shown = Image.createImage(w, GameScreen.screenHeight);
        Screen2.paintLayers(shown.getGraphics());
        int[] line = new int[w * lineHeight];
        // Reads one font line starting 5 px below the dialogue's top.
        shown.getRGB(line, 0, w, 0, dialog.y + 5, w, lineHeight);
        int ink = 0;
        for (int i = 0; i < line.length; i++) {
            // A pixel whose red channel is below 0x40 counts as ink. More than 10 such pixels
            // means text was drawn.
            ink += (line[i] >> 16 & 0xFF) < 0x40 ? 1 : 0;
        }
        assertTrue("text drawn: " + ink, ink > 10);
        // A later 5 closes the dialogue.
        say.update(53);
        assertTrue(say.isDone());
        world.hide();
    }
}
