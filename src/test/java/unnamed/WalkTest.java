/*
 * Builds a fresh scene on each test and drives it with key presses followed by a fixed run of
 * update frames, then checks tile positions, facing, dialog count, map id and the current screen.
 * Pixel positions are tiles shifted left by 4, so tile 5 is pixel 80. One test paints the scrolled
 * map and a freshly loaded copy at the same view offset and compares them pixel by pixel. The
 * encounter test walks on a daemon thread while this thread escapes the battle with presses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import game.GameScreen;

/**
 * The rules walking rests on, on the data's two maps: walls and present objects stop the leader,
 * fire on a facing NPC runs its script, followers keep behind, transfer points keep each map's
 * object state, and random encounters only without the no-encounter flag.
 */
public class WalkTest {
    private GameScene world;
    private Player lead;

    @Before
    public void newGame() throws Exception {
        Emu.loaded();
        SaveManager.reset();
        world = new GameScene(3);
        world.prepare();
        world.setStartValues(1, 1);
        world.show();
        // Encounters stay off so walking tests never drop into a battle; only the encounter test
        // clears this flag.
        SaveManager.noEncounter = true;
        lead = world.party[0];
    }

    @After
    public void leave() {
        world.hide();
    }

    /** Presses a key as the player does and runs the frames of a step and what it starts. */
    private void key(int code) throws Exception {
        Emu.press(code);
        // Ten frames give a step, and any dialog or map transfer it starts, time to run before the
        // test asserts.
        for (int i = 0; i < 10; i++) {
            world.update();
        }
    }

    private static void at(Player p, int x, int y) {
        // Compares "x,y" strings so that a failure shows both coordinates at once.
        assertEquals(x + "," + y, p.getTileX() + "," + p.getTileY());
    }

    @Test
    public void wallsAndObjectsStopTheLeaderFireTalksFollowersKeepBehind() throws Exception {
        at(lead, 4, 4);
        // Four presses of key 2 from row 4 move only three rows; the fourth is stopped by the wall
        // but still sets facing 2.
        for (int i = 0; i < 4; i++) {
            key(50);
        }
        at(lead, 4, 1);
        assertEquals("turned to the wall", 2, lead.getFacing());

        lead.posX = 5 << 4;
        lead.posY = 4 << 4;
        // The object on tile 6,4 keeps the leader on 5,4, yet the press turns it to facing 3,
        // towards the NPC that key 5 then talks to.
        key(54);
        at(lead, 5, 4);
        assertEquals(3, lead.getFacing());
        key(53);
        assertEquals("the NPC's talk is open", 1, world.dialogs.size());
        // Each press of 5 advances the talk; the loop stops once no dialog is open, with a bound
        // of six presses.
        for (int i = 0; i < 6 && world.dialogs.size() > 0; i++) {
            key(53);
        }
        assertEquals(0, world.dialogs.size());

        // The second member starts on the leader's tile; after two steps down the leader reaches
        // 5,6 and the follower stays one tile behind on 5,5.
        world.addMember(world.getPlayer(1));
        Player second = world.party[1];
        second.posX = lead.posX;
        second.posY = lead.posY;
        world.followLeader = true;
        key(56);
        key(56);
        at(lead, 5, 6);
        at(second, 5, 5);
    }

    @Test
    public void theCameraFollowsTheLeaderAndTheScrolledMapLooksAsWhenDrawnWhole() throws Exception {
        for (int i = 0; i < 9; i++) {
            key(56);
        }
        for (int i = 0; i < 8; i++) {
            key(54);
        }
        // Nine steps down and eight right from 4,4 give 12,13.
        at(lead, 12, 13);
        // Adding 8, half a 16-pixel tile, to posX gives the leader's centre, which must equal the
        // screen's centre column.
        assertEquals("leader centred", GameScreen.centerX, lead.posX + 8 - world.map.viewX);
        // The view stops where its bottom meets the map's last row, so the leader is not centred
        // vertically there.
        assertEquals("bottom edge reached", (world.map.rows << 4) - GameScreen.screenHeight, world.map.viewY);
        int w = GameScreen.screenWidth;
        int h = GameScreen.screenHeight;
        Image shown = Image.createImage(w, h);
        world.map.paint(shown.getGraphics());
        TileMap whole = new TileMap(1);
        whole.load();
        whole.loadTiles();
        whole.npcs = world.map.npcs;
        whole.viewX = world.map.viewX;
        whole.viewY = world.map.viewY;
        Image drawn = Image.createImage(w, h);
        whole.paint(drawn.getGraphics());
        int[] a = new int[w * h];
        int[] b = new int[w * h];
        shown.getRGB(a, 0, w, 0, 0, w, h);
        drawn.getRGB(b, 0, w, 0, 0, w, h);
        for (int i = 0; i < a.length; i++) {
            assertEquals("pixel " + i % w + "," + i / w, b[i], a[i]);
        }
    }

    @Test
    public void transferPointsKeepEachMapsObjectState() throws Exception {
        // Object 1 is moved to 7,5 and made untalkable, then one step right from 18,10 transfers
        // the leader to map 2 at 1,5.
        Enemy elder = world.map.getObject(1);
        elder.posX = 7 << 4;
        elder.posY = 5 << 4;
        elder.talkable = false;
        lead.posX = 18 << 4;
        lead.posY = 10 << 4;
        key(54);
        assertEquals(2, world.map.mapId);
        at(lead, 1, 5);
        // Only the x of map 2's object 2 changes; its y of 7 must survive the round trip, as
        // checked on the second visit.
        world.map.getObject(2).posX = 13 << 4;

        key(52);
        assertEquals(1, world.map.mapId);
        at(lead, 18, 10);
        elder = world.map.getObject(1);
        at(elder, 7, 5);
        assertFalse(elder.talkable);
        assertNotNull("sprite reloaded", elder.anim);

        key(54);
        assertEquals(2, world.map.mapId);
        at(world.map.getObject(2), 13, 7);
    }

    @Test
    public void encountersStartOnlyWithoutTheNoEncounterFlag() throws Exception {
        world.transfer(2, 5, 3);
        world.map.getObject(3).flags = 100;
        key(54);
        at(lead, 6, 3);
        assertSame("no battle", world, Screen2.current());

        SaveManager.noEncounter = false;
        // A large HP lets the leader survive the battle while trying to escape.
        lead.maxHp = 5000;
        lead.setHp(5000);
        // key() runs on a daemon thread so that this thread can press keys in the battle it
        // starts; a hung walk cannot keep the JVM alive.
        Thread walk = new Thread() {
            public void run() {
                try {
                    key(54);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        walk.setDaemon(true);
        walk.start();
        assertTrue("battle", Emu.waitTop(BattleScene.class, 10000));
        // Escape (three turns left on the command wheel, then 5) until the battle is over.
        int[] escape = {52, 52, 52, 53};
        long end = System.currentTimeMillis() + 60000;
        // Key presses cycle through the escape sequence until the map screen is current again, for
        // at most 60 seconds.
        for (int i = 0; Screen2.current() != world && System.currentTimeMillis() < end; i++) {
            Emu.press(escape[i % escape.length]);
            Emu.waitTaken(1000);
        }
        walk.join(5000);
        assertFalse(walk.isAlive());
        assertSame("back on the map", world, Screen2.current());
        assertEquals(2, world.map.mapId);
        // The interrupted step completes after the battle, taking the leader from 6,3 to 7,3.
        at(lead, 7, 3);
    }
}
