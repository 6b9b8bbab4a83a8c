package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The title menu's new game: the creation dialogue, the talent, then walking the start map. */
public class NewGameTest {

    @Test
    public void newGameRunsTheCreationThenPlacesThePartyAndAStepMovesTheLeader() throws Exception {
        // Key code 53 is the 5 key; once the splash is on top it leaves the splash's music
        // selector for the title.
        Emu.startMidlet();
        assertTrue(Emu.waitTop(SplashScreen.class, 5000));
        Emu.keys(new int[] {53});
        assertTrue(Emu.waitTop(TitleScreen.class, 20000));
        // 5 on new game (the cursor starts there without a save), through the dialogues, on the
        // first talent and on its confirmation, until the map shows.
        long end = System.currentTimeMillis() + 60000;
        // One press a round, each waited on until taken, so every dialogue step gets a single 5.
        // The one deadline bounds the whole creation at 60 s.
        while (!(Screen2.current() instanceof GameScene) && System.currentTimeMillis() < end) {
            Emu.press(53);
            Emu.waitTaken(2000);
        }
        GameScene world = GameScene.state;
        assertSame(world, Screen2.current());
        // The map can be on top before entry has finished. The position checks wait for the camera
        // to follow the leader and for entry to be done.
        while ((SaveManager.cameraTarget != world.party[0] || world.entryPending) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Player lead = world.party[0];
        assertEquals(1, world.map.mapId);
        assertEquals("only hero 0 starts in the party", 1, world.party.length);
        assertEquals(0, lead.heroId);
        assertEquals(4, lead.getTileX());
        assertEquals(4, lead.getTileY());
        assertNotNull("leader's map sprite", lead.anim);
        assertNotNull("NPC sprite", world.map.getObject(1).anim);
        // Talent 1 (幸运的宠儿): classStats row 0 on the hero, its number in variable 1.
        assertEquals(3, lead.growthAttack);
        assertEquals(20, lead.baseSpeed);
        assertEquals(50, lead.baseMagic);
        assertEquals(1, world.getVariable(GameScene.TALENT_VARIABLE));

        // 56 is the 8 key. It steps the leader one tile: y goes from 4 to 5 and x stays 4.
        Emu.press(56);
        // The step takes frames, so the test polls up to 3 s.
        for (end = System.currentTimeMillis() + 3000; lead.getTileY() != 5 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(4, lead.getTileX());
        assertEquals(5, lead.getTileY());
    }
}
