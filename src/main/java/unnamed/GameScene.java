package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The world loop: walking on the map, talking to objects, running map scripts, the in-game menu,
 * random encounters, saving and game over. TitleScreen starts it with prepare() (new game) or
 * loadSave(save) (continue), then run(); update() returns true to go back to the title.
 * <p>
 * Conventions of the map data (/map/&lt;id&gt;.m2) the loop relies on:
 * <ul>
 * <li>A new game starts on map setStartValues' first value (1 for every talent) at tile
 * (START_X, START_Y), facing down; the chosen talent (1..3) is kept in story variable 1.</li>
 * <li>Script index 0 of a map is its entry script: it runs each time the map is entered (new
 * game, transfer, loaded save). Scripts can guard a one-time intro with a story variable.</li>
 * <li>Map object ids start at 1 (id 0 is the leader), and an object's script is the script
 * whose index equals the object's id. The object's trigger mode (triggerMode): 0 no script; 2
 * runs on touch, when the leader steps onto the object's tile or bumps into it; any other value
 * runs when the leader faces the object and presses fire (the object must be talkable). Hidden
 * objects (not blocking) never trigger. ActionNode.scriptObjectId holds the object's id while its
 * script runs.</li>
 * <li>Random encounters: every map object of kind 2 is an encounter zone: flags bits 0-7 the
 * chance in percent per step, bits 8-15 the battle background, bits 16-23 the battle music;
 * fighterIds[0..3] the fighter ids (as script op 31); the zone covers tiles within rangeX/rangeY of
 * its home tile (both 0: the whole map). Such objects are usually hidden (not blocking), so
 * they are neither drawn nor in the way.
 * Encounters never start while a script runs or while SaveManager.noEncounter is set; the
 * party may escape, and a defeat is game over.</li>
 * </ul>
 * Keys on the map: 2/4/6/8 walk (held keys keep walking), 5 talks or examines, the left soft
 * key opens the menu (status, equipment, bag, skills, books, meridians, system), the right soft
 * key the service page.
 */
public class GameScene extends GameState {

    /** The live world under the names the battle, service and bag code use (see GameState). */
    public static GameScene state = null;
    /**
     * These are aliases of state; activate() sets all three together with GameState's names.
     */
    public static GameScene gameState = null;
    public static GameScene bag = null;

    /** Leader's tile on the start map of a new game. */
    public static final int START_X = 4;
    public static final int START_Y = 4;
    /** Story variable that holds the talent picked at the start. */
    public static final int TALENT_VARIABLE = 1;
    /** Pixels per frame of a walking step (a tile takes 16 / WALK_SPEED frames). */
    public static final int WALK_SPEED = 4;

    /** The script running now, null when the player has control. */
    private ActionNode script = null;
    /** The map objects BattleScene reloads; a new array means the sprites need loading again. */
    private Enemy[] knownObjects = null;

    public GameScene(int layer) {
        super(layer);
        // Left soft-key icon: the menu.
        this.leftSoftKeyIcon = 3;
    }

    /**
     * Sets up a new game: every hero from /c.dat, the party of the ready ones, an empty bag and
     * fresh variables, and the start map, entered when the scene is shown.
     */
    public void prepare() {
        allHeroes = SaveManager.loadHeroes();
        party = SaveManager.filterReady(allHeroes);
        saveData = new SaveData();
        saveData.blob = new byte[VARIABLE_COUNT];
        cells = new Cell[BAG_SIZE];
        mapStore = new byte[0][];
        money = 0;
        achievementValue = 0;
        actions = null;
        followLeader = false;
        // This is map 1 unless setStartValues replaces it; the map is entered by show(), not here.
        pendingMapId = 1;
        pendingX = START_X;
        pendingY = START_Y;
        pendingFacing = 0;
        // The static names point at this world at once, so code that runs before show() already
        // sees the new data.
        activate();
    }

    /**
     * The values the character creation picked: startMap is the map the new game starts on and
     * talent (1..3) goes to story variable TALENT_VARIABLE.
     */
    public void setStartValues(int startMap, int talent) {
        pendingMapId = startMap;
        // This must come after prepare(), which replaces saveData and its blob and would wipe the
        // talent.
        saveData.blob[TALENT_VARIABLE] = (byte) talent;
    }

    /** Continues a saved game; the saved map is entered when the scene is shown. */
    public void loadSave(SaveData save) {
        load(save);
    }

    protected void activate() {
        GameState.instance = this;
        GameState.current = this;
        GameState.player = this;
        GameState.inventory = this;
        GameScene.state = this;
        GameScene.gameState = this;
        GameScene.bag = this;
        ActionNode.gameState = this;
        SaveData.instance = saveData;
    }

    public void show() {
        super.show();
        activate();
        SaveManager.markStartTime();
        enterPendingMap();
    }

    /** Enters the map a new game or a loaded save asked for, if any. */
    private void enterPendingMap() {
        if (pendingMapId < 0) {
            return;
        }
        int mapId = pendingMapId;
        // The pending id is cleared before entering, so the further calls from show() and update()
        // do not enter the map again.
        pendingMapId = -1;
        script = null;
        enterMap(mapId, pendingX, pendingY, NO_OBJECT, pendingFacing);
        // These objects are marked as known because enterMap already loaded their sprites, so
        // update() does not refresh them a second time.
        knownObjects = map.npcs;
    }

    /**
     * One frame: input or the running script, the party's walk, the map objects, the camera,
     * painting, then saving, game over and leaving. Returns true to go back to the title.
     */
    public boolean update() {
        enterPendingMap();
        // key is a fresh press taken once per frame; held is the set of keys still down.
        int key = GameScreen.takePendingKey();
        int held = GameScreen.getRealKeyStates();
        Player leader = party[0];

        // The entry script waits for any running script to finish and runs with object id -1,
        // meaning the map itself.
        if (script == null && entryPending) {
            entryPending = false;
            startScript(0, -1);
        }
        // The save that op 75 requests is written only between scripts.
        if (script == null && saveRequested) {
            saveRequested = false;
            SaveManager.saveGame(this);
        }
        if (script != null) {
            script.update(key);
            if (script.isDone()) {
                script = null;
            }
        } else if (!leader.isWalking()) {
            // -6 and -7 are the left and right soft-key codes.
            if (key == -6) {
                openMenu();
            } else if (key == -7) {
                new FramePanel(new ServiceMenu(), GameScreen.offsetX, GameScreen.offsetY, GameScreen.gameWidth, GameScreen.gameHeight).run();
            } else if (key == Canvas.KEY_NUM5) {
                interact();
            } else {
                // A held key wins over a single press, so keeping a key down walks tile after
                // tile.
                int dir = directionOf(held != 0 ? held : key);
                if (dir >= 0) {
                    step(dir);
                }
            }
        }
        // MainMenu may have loaded a save during this frame's menu; its map is entered before
        // painting.
        if (loaded) {
            loaded = false;
            enterPendingMap();
        }
        // Leaves before painting when a return to the title or a game over was requested.
        if (exitRequested || halted) {
            return finish();
        }
        // A map entered or reloaded since the last frame (transfer, battle) gets its sprites.
        if (map.npcs != knownObjects) {
            map.refreshObjects();
            rebuildLoaders();
            knownObjects = map.npcs;
        }

        // Walking is sampled before the objects move; a change from true to false this frame means
        // the leader just finished a tile.
        boolean walking = party[0].isWalking();
        map.updateObjects();
        // There are no arrival effects while a script runs or while the entry script is still due.
        if (walking && !party[0].isWalking() && script == null && !entryPending) {
            arrived();
        }
        map.updateCamera();
        Screen2.paintLayers(GameScreen.graphics);
        GameScreen.instance.flushGraphics();
        // Requests made during this frame's object updates end the loop after the frame is shown.
        return (exitRequested || halted) && finish();
    }

    /** Ends the world: a game over is announced first. Always true. */
    private boolean finish() {
        if (halted) {
            // The message is shown for 3000 ms before returning to the title.
            new MessageDialog2(Localizer.get("胜败乃兵家常事, 请重新来过!"), 3000L).run();
        }
        script = null;
        return true;
    }

    /** The map, then the loaders drawn at screen positions; black while there is no map. */
    public void paint(Graphics g, int x, int y) {
        if (map == null) {
            GameScreen.fillScreen(g, 0);
            return;
        }
        map.paint(g);
        for (int i = 0; i < entities.size(); i++) {
            Loader e = (Loader) entities.elementAt(i);
            e.paint(g, e.posX, e.posY);
        }
    }

    /** Direction code of a walking key (2 up, 8 down, 4 left, 6 right), -1 for others. */
    private static int directionOf(int key) {
        // Direction codes are 0 down, 1 left, 2 up and 3 right, as setDirection and walk take
        // them.
        switch (key) {
            case Canvas.KEY_NUM2:
                return 2;
            case Canvas.KEY_NUM8:
                return 0;
            case Canvas.KEY_NUM4:
                return 1;
            case Canvas.KEY_NUM6:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Turns the leader to dir and steps one tile when the tile is free; followers step onto the
     * tile of the member ahead. Bumping into a touch object runs its script.
     */
    private void step(int dir) {
        Player leader = party[0];
        leader.setDirection(dir);
        int[] front = leader.getFrontTile();
        // A blocked tile cancels the step; if a touch object blocks it, the bump runs that
        // object's script.
        if (!map.isPassable(front[0], front[1])) {
            leader.setAnimating(false);
            runTouch(map.findObject(front[0], front[1], false));
            return;
        }
        if (followLeader) {
            // Followers are handled back to front, so each heads for the tile its predecessor
            // still stands on before that one moves.
            for (int i = party.length - 1; i > 0; i--) {
                follow(party[i], party[i - 1]);
            }
        }
        leader.walk(dir, WALK_SPEED);
    }

    /** Starts member walking onto the tile ahead's member stands on (jumps there when not adjacent). */
    private static void follow(Player member, Player ahead) {
        int dx = ahead.getTileX() - member.getTileX();
        int dy = ahead.getTileY() - member.getTileY();
        if (dx == 0 && dy == 0) {
            return;
        }
        // When the tile ahead is not a neighbour (after a transfer or placement), the follower
        // snaps there. Tiles are 16 pixels, so tile (3, 5) is pixel (48, 80).
        if (Math.abs(dx) + Math.abs(dy) != 1) {
            member.posX = ahead.getTileX() << 4;
            member.posY = ahead.getTileY() << 4;
            return;
        }
        // Uses directionOf's codes: dx -1 gives 1 (left), dx +1 gives 3 (right), dy -1 gives 2
        // (up), dy +1 gives 0 (down).
        member.walk(dx < 0 ? 1 : dx > 0 ? 3 : dy < 0 ? 2 : 0, WALK_SPEED);
    }

    /** Fire key: runs the script of the interactive object the leader faces. */
    private void interact() {
        int[] front = party[0].getFrontTile();
        Enemy obj = map.findObject(front[0], front[1], true);
        // Only a present (blocking) object whose mode is neither 0 (no script) nor 2 (touch)
        // answers the fire key.
        if (obj != null && obj.blocking && obj.triggerMode != 0 && obj.triggerMode != 2) {
            startScript(obj.id, obj.id);
        }
    }

    /** Runs the script of a present touch object (trigger mode 2). */
    private void runTouch(Enemy obj) {
        if (obj != null && obj.blocking && obj.triggerMode == 2) {
            startScript(obj.id, obj.id);
        }
    }

    /** The leader finished a step: a touch object on the tile, else perhaps an encounter. */
    private void arrived() {
        Player leader = party[0];
        // A touch object under the leader runs first; its script then suppresses the encounter
        // check below.
        runTouch(map.findObject(leader.getTileX(), leader.getTileY(), false));
        if (script == null && !SaveManager.noEncounter && map.npcs != null) {
            for (int i = 0; i < map.npcs.length; i++) {
                Enemy zone = map.npcs[i];
                // Zones are tried in array order and the first roll that succeeds starts a battle.
                // For example, flags 0x030205 means a 5% chance per step, background 2 and music
                // 3.
                if (zone.kind == 2 && (zone.flags & 0xFF) > 0 && inZone(zone, leader)
                        && GraphicsUtils.randomBelow(100) < (zone.flags & 0xFF)) {
                    encounter(zone);
                    return;
                }
            }
        }
    }

    private static boolean inZone(Enemy zone, Player leader) {
        // Two ranges of 0 cover the whole map; otherwise the zone is a box around the home tile,
        // so ranges 2 and 1 cover 5 by 3 tiles.
        return zone.rangeX == 0 && zone.rangeY == 0
                || Math.abs(leader.getTileX() - zone.homeX) <= zone.rangeX
                && Math.abs(leader.getTileY() - zone.homeY) <= zone.rangeY;
    }

    /** A random battle against the zone's fighters; escape is allowed, defeat is game over. */
    private void encounter(Enemy zone) {
        Fighter[] fighters = SaveManager.loadMonsters(zone.fighterIds);
        // There is no battle when the fighters cannot be loaded.
        if (fighters == null) {
            return;
        }
        party[0].setAnimating(false);
        new BattleScene(fighters, zone.flags >> 8 & 0xFF, zone.flags >> 16 & 0xFF, true, false).run();
    }

    /** Starts script index of the current map for object objectId (-1: the map itself). */
    private void startScript(int index, int objectId) {
        ActionNode root = map.loadScript(index, this);
        if (root != null) {
            // The object id is set only when the script exists; a missing script leaves the
            // previous id and starts nothing.
            ActionNode.scriptObjectId = objectId;
            script = root;
        }
    }

    /**
     * The in-game menu: a tab strip over the game area with the status page shown until a tab is
     * opened. The meridian tab (second to last) stays locked until variable 20 is 1.
     */
    private void openMenu() {
        party[0].setAnimating(false);
        StatusPanel status = new StatusPanel();
        ItemStrip strip = new ItemStrip(status, GameScreen.offsetX, GameScreen.offsetY, GameScreen.gameWidth, GameScreen.gameHeight);
        strip.addItem(status);
        EquipPanel equip = new EquipPanel();
        strip.addItem(equip);
        strip.addItem(new BagPanel());
        strip.addItem(new SkillPanel());
        strip.addItem(new BookMenu());
        strip.addItem(new MeridianScreen());
        strip.addItem(new MainMenu());
        strip.background = GraphicsUtils.loadImage("/bg.png");
        // The equipment comparison repaints its area with the menu's backdrop every frame.
        equip.backgroundImage = strip.background;
        strip.run();
    }
}
