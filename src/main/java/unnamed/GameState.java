package unnamed;

import game.GameScreen;
import java.util.Vector;

/**
 * The world's data and its API: every hero and the party, the current map and the stored state
 * of the maps left behind, the bag (cells and money), the story variables, the quest log, the
 * achievement value and the flags the screens and scripts set. GameScene adds the frame loop.
 * <p>
 * The code reaches the one live world under several static names (GameState.instance, current,
 * player, inventory; GameScene.state, gameState, bag; ActionNode.gameState); GameScene.activate()
 * sets them all together.
 * <p>
 * Story variables: 256 signed bytes, the blob of the current SaveData (so SaveData.getFlag(i)
 * reads variable i). Scripts change them with op 12 (addToVariable/subtractFromVariable) and test
 * them with op 16 kind 0 (getVariable). Variable 20 set to 1 unlocks the meridian tab of the menu.
 * <p>
 * Result codes of the bag and trade methods: 0 done; -1 no such item; -2 not enough items;
 * -3 bag full; -4 not enough money. getErrorMessage gives their texts.
 */
public abstract class GameState extends Screen2 {

    /** The live world, under the names its callers use. */
    public static GameScene instance = null;
    /**
     * These are aliases that GameScene.activate() sets together.
     */
    public static GameScene current = null;
    public static GameScene player = null;
    public static GameScene inventory = null;

    /** Number of bag cells. */
    public static final int BAG_SIZE = 60;
    /** Most items one cell holds (the save keeps a count in one byte). */
    public static final int STACK_MAX = 255;
    /** Number of story variables. */
    public static final int VARIABLE_COUNT = 256;
    /** Pass to enterMap for "no object": place the leader on the given tile instead. */
    protected static final int NO_OBJECT = Integer.MIN_VALUE;

    /** The map the party is on. */
    public TileMap map = null;
    /** Every hero, in and out of the party (all are saved). */
    public Player[] allHeroes = new Player[0];
    /** The heroes in the party (ready ones), leader first. */
    public Player[] party = new Player[0];
    /** Followers walk behind the leader and are drawn (script op 42). */
    public boolean followLeader = false;
    /** Sprites of the current map, searched by SaveManager's frame and sprite-set caches; never holds null. */
    public Loader[] loaders = new Loader[0];
    /** Another scene whose loaders the caches also search; the single world has none (null). */
    public GameState subScene = null;
    /** Message dialogs opened by the running script. */
    public Vector dialogs = new Vector();
    /** Loaders drawn over the map at their posX/posY in screen pixels (speech cursor, overlays, faces). */
    public Vector entities = new Vector();
    /** The quest log: type-1 nodes set by script op 66 and saved with the game. */
    public ActionNode[] actions = null;
    /** Achievement points, 0..1000 (script ops 48, 67, 68). */
    public short achievementValue = 0;
    /** Game over: the loop goes back to the title. */
    public boolean halted = false;
    /** Script op 75 asks for a save at the next frame without a running script. */
    public boolean saveRequested = false;
    /** MainMenu "return to title". */
    public boolean exitRequested = false;
    /** MainMenu loaded a save into this world; the loop enters the loaded map. */
    public boolean loaded = false;
    /** SaveManager.saveGame writes nothing while set. */
    public boolean saveDisabled = false;
    /** Set by BattleScene while a battle runs. */
    public boolean inBattle = false;
    /** Doubles the drop chance in battle. */
    public boolean hardMode = false;
    /** While set, ServiceMenu's code 1 offers no save; nothing sets it. */
    public boolean dirty = false;
    /** Gold. */
    public int money = 0;
    /** The bag; null cells are empty. */
    public Cell[] cells = new Cell[BAG_SIZE];

    /** The save this world reads from and writes to; its blob holds the story variables. */
    protected SaveData saveData = new SaveData();
    /** TileMap.serialize() blobs of the maps visited, first byte = map id (SaveData.maps). */
    protected byte[][] mapStore = new byte[0][];
    /** A new map was entered; GameScene runs its entry script on the next frame. */
    protected boolean entryPending = false;
    /**
     * Map to enter on the next frame (-1: none), with the leader's tile and facing: set by a new
     * game and by loading a save, taken by GameScene.
     */
    protected int pendingMapId = -1;
    protected int pendingX = 0;
    protected int pendingY = 0;
    protected int pendingFacing = 0;

    public GameState(int layer) {
        super(layer);
        // A fresh blob sized for all 256 variables, so a new game can set variables before any
        // save replaces it.
        saveData.blob = new byte[VARIABLE_COUNT];
    }

    // ---- heroes ----

    /** The hero with this hero id, in the party or not; null if there is none. */
    public Player getPlayer(int heroId) {
        for (int i = 0; i < allHeroes.length; i++) {
            if (allHeroes[i] != null && allHeroes[i].heroId == heroId) {
                return allHeroes[i];
            }
        }
        return null;
    }

    /** Puts the hero into the party (script op 35). */
    public void addMember(Player hero) {
        // Sprites load on demand, so a hero who was out of the party may have none yet.
        if (hero.getSprite() == null) {
            hero.load();
        }
        hero.setReady(true);
        rebuildParty();
    }

    /** Takes the hero out of the party; the leader stays. */
    public void removeMember(Player hero) {
        // This is refused only when the hero is the sole member, so this call never empties the
        // party. Removing the leader of a larger party hands leadership to the next ready hero.
        if (party.length > 1 || party[0] != hero) {
            hero.setReady(false);
            rebuildParty();
        }
    }

    /**
     * The party is the ready heroes in hero order. A leader that changes takes over the old
     * leader's place, facing and camera.
     */
    protected void rebuildParty() {
        Player oldLeader = party.length > 0 ? party[0] : null;
        party = SaveManager.filterReady(allHeroes);
        // The new leader takes the old one's pixel position and facing, so the party does not jump
        // on screen.
        if (party.length > 0 && oldLeader != null && party[0] != oldLeader) {
            party[0].posX = oldLeader.posX;
            party[0].posY = oldLeader.posY;
            party[0].setDirection(oldLeader.getFacing());
            // The camera moves over only if it was following the old leader.
            if (SaveManager.cameraTarget == oldLeader) {
                SaveManager.cameraTarget = party[0];
            }
        }
        rebuildLoaders();
    }

    /**
     * Script op 36: puts party member index on tile (tileX, tileY) of the current map, standing
     * (follower places are only kept while following is off).
     */
    public void placeMember(int index, int tileX, int tileY) {
        if (index < 0 || index >= party.length) {
            return;
        }
        // Tiles are 16 pixels square, so tile 3 is pixel 48.
        party[index].posX = tileX << 4;
        party[index].posY = tileY << 4;
        party[index].setAnimating(false);
    }

    // ---- story variables ----

    /** Variable varId plus delta, kept within a signed byte (script op 12, add). */
    public void addToVariable(int varId, byte delta) {
        // The sum is taken as an int and then clamped, so 120 + 10 gives 127 rather than a wrapped
        // -126.
        setVariable(varId, getVariable(varId) + delta);
    }

    /** Variable varId minus delta, kept within a signed byte (script op 12, subtract). */
    public void subtractFromVariable(int varId, byte delta) {
        setVariable(varId, getVariable(varId) - delta);
    }

    /** The value of story variable varId (script op 16 kind 0); 0 when out of range. */
    public int getVariable(int varId) {
        return saveData.getFlag(varId);
    }

    private void setVariable(int varId, int value) {
        if (varId >= 0 && varId < saveData.blob.length) {
            // Out-of-range ids are ignored, and values clamp to -128..127 instead of wrapping.
            saveData.blob[varId] = (byte) Math.max(-128, Math.min(127, value));
        }
    }

    // ---- money and bag ----

    /** Adds gold (negative pays); money never goes below 0. */
    public void addGold(int amount) {
        // Overpaying floors at 0: paying 50 with 30 gold leaves 0, not -20.
        money = Math.max(0, money + amount);
    }

    /**
     * Adds count of the item: fills the cells already holding it up to STACK_MAX, then empty
     * cells. Nothing is added unless all of it fits. Returns 0, -1 for no item or a count below
     * 1, or -3 when the bag is too full.
     */
    public int addItem(Item item, int count) {
        if (item == null || count < 1) {
            return -1;
        }
        // All free room is counted first so the add is all or nothing. Each empty cell counts
        // STACK_MAX, and each stack of this item counts its free part.
        int room = 0;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == null) {
                room += STACK_MAX;
            } else if (cells[i].item == item) {
                room += STACK_MAX - cells[i].count;
            }
        }
        if (room < count) {
            return -3;
        }
        // Pass 0 tops up existing stacks and pass 1 opens empty cells. Adding 300 to an empty bag
        // gives one cell of 255 and one of 45.
        for (int pass = 0; pass < 2 && count > 0; pass++) {
            for (int i = 0; i < cells.length && count > 0; i++) {
                if (pass == 1 && cells[i] == null) {
                    cells[i] = new Cell();
                    cells[i].item = item;
                }
                if (cells[i] != null && cells[i].item == item) {
                    int add = Math.min(count, STACK_MAX - cells[i].count);
                    cells[i].count += add;
                    count -= add;
                }
            }
        }
        return 0;
    }

    /** addItem by item id. */
    public int addItem(int itemId, int count) {
        return addItem(SaveManager.getItem(itemId), count);
    }

    /**
     * Takes count of the item out of the bag, emptying cells that reach 0. Returns 0, -1 for no
     * item (null is allowed), or -2 when the bag holds fewer (then nothing is taken).
     */
    public int removeItem(Item item, int count) {
        if (item == null) {
            return -1;
        }
        // The check comes before any cell is touched, so a shortfall leaves the bag unchanged. A
        // count of 0 or less takes nothing and returns 0.
        if (countItem(item) < count) {
            return -2;
        }
        // The last cells are taken from first, so the earliest stacks are emptied last.
        for (int i = cells.length - 1; i >= 0 && count > 0; i--) {
            if (cells[i] != null && cells[i].item == item) {
                int take = Math.min(count, cells[i].count);
                cells[i].count -= take;
                count -= take;
                if (cells[i].count <= 0) {
                    cells[i] = null;
                }
            }
        }
        return 0;
    }

    /** Drops the whole cell from the bag. */
    public void removeItem(Cell cell) {
        for (int i = 0; i < cells.length; i++) {
            // Cells are compared by identity, and every slot holding this very object is emptied.
            if (cells[i] == cell) {
                cells[i] = null;
            }
        }
    }

    /** How many of the item the bag holds; 0 for null. */
    public int countItem(Item item) {
        int total = 0;
        for (int i = 0; item != null && i < cells.length; i++) {
            if (cells[i] != null && cells[i].item == item) {
                total += cells[i].count;
            }
        }
        return total;
    }

    /** How many items with this id the bag holds. */
    public int countItemById(int itemId) {
        return countItem(SaveManager.getItem(itemId));
    }

    /** Uses up count hidden weapons (type 5) with this id; as many as there are when fewer. */
    public void consumeArmor(int itemId, int count) {
        Item item = SaveManager.getItem(itemId);
        // The count is capped at what the bag holds, so removeItem cannot fail with -2, and a
        // missing item changes nothing.
        removeItem(item, Math.min(count, countItem(item)));
    }

    public boolean isBagFull() {
        return getFreeSlots() == 0;
    }

    /** Number of empty cells. */
    public int getFreeSlots() {
        int free = 0;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == null) {
                free++;
            }
        }
        return free;
    }

    /** A fresh Vector of the live cells holding items of this type code. */
    public Vector getItemsOfType(int type) {
        return getItemsOfTypes(type, type);
    }

    private Vector getItemsOfTypes(int low, int high) {
        Vector out = new Vector();
        for (int i = 0; i < cells.length; i++) {
            // Both type bounds are inclusive, and cells without an item are skipped.
            if (cells[i] != null && cells[i].item != null && cells[i].item.type >= low && cells[i].item.type <= high) {
                out.addElement(cells[i]);
            }
        }
        return out;
    }

    /** The consumables (type 6). */
    public Vector getMedicines() {
        return getItemsOfType(6);
    }

    /** The equipment (types 1 to 5). */
    public Vector getEquipment() {
        return getItemsOfTypes(1, 5);
    }

    /** The equipment of one type code the hero could put on (EquipPanel filters it further). */
    public Vector findEquipment(Player hero, byte type) {
        return getItemsOfType(type);
    }

    /** The books (type 7); never null. */
    public Vector getBooks(Player hero) {
        return getItemsOfType(7);
    }

    // ---- script trades (ops 43 and 69) ----

    /**
     * Whether a change of delta of kind is possible: kind -1 is money, any other kind an item id.
     * A negative delta needs that many owned, a positive one needs room in the bag. Returns 0 or
     * a negative result code.
     */
    public int tryPay(int kind, int delta) {
        if (kind == -1) {
            // Receiving money always succeeds; paying needs at least -delta gold.
            return delta < 0 && money < -delta ? -4 : 0;
        }
        Item item = SaveManager.getItem(kind);
        if (item == null) {
            return -1;
        }
        if (delta < 0) {
            return countItem(item) < -delta ? -2 : 0;
        }
        int room = 0;
        for (int i = 0; i < cells.length; i++) {
            // This uses the same room count as addItem.
            room += cells[i] == null ? STACK_MAX : cells[i].item == item ? STACK_MAX - cells[i].count : 0;
        }
        return room < delta ? -3 : 0;
    }

    /** Pays amount of kind (money or an item id), as checked by tryPay. */
    public void spend(int kind, int amount) {
        if (kind == -1) {
            // addGold floors at 0, so paying more than is owned empties the purse instead of
            // failing.
            addGold(-amount);
        } else {
            removeItem(SaveManager.getItem(kind), amount);
        }
    }

    /** Receives amount of kind (money or an item id). */
    public void gain(int kind, int amount) {
        if (kind == -1) {
            addGold(amount);
        } else {
            addItem(kind, amount);
        }
    }

    /** The text for a negative result code of the bag and trade methods. */
    public static String getErrorMessage(int code) {
        switch (code) {
            case -1:
                return Localizer.get("没有这种物品!");
            case -2:
                return Localizer.get("物品数量不足!");
            case -3:
                return Localizer.get("背包已满!");
            case -4:
                return Localizer.get("金钱不足!");
            default:
                // An unknown code is appended to a generic failure text.
                return Localizer.get("操作失败!") + code;
        }
    }

    // ---- maps ----

    /** The stored state of the map with this id (a TileMap.serialize() blob), or null. */
    public byte[] readMapBytes(int mapId) {
        for (int i = 0; i < mapStore.length; i++) {
            // Map ids are compared as bytes, so only their low 8 bits count.
            if (mapStore[i] != null && mapStore[i].length > 0 && mapStore[i][0] == (byte) mapId) {
                return mapStore[i];
            }
        }
        return null;
    }

    /** Keeps the current map's object state, replacing what was stored for that map. */
    protected void storeMap() {
        if (map == null) {
            return;
        }
        byte[] blob = map.serialize();
        // Nothing is stored without a blob, since its first byte is the map id.
        if (blob == null || blob.length == 0) {
            return;
        }
        for (int i = 0; i < mapStore.length; i++) {
            // There is one entry per map: an existing entry is replaced, not duplicated.
            if (mapStore[i] != null && mapStore[i].length > 0 && mapStore[i][0] == blob[0]) {
                mapStore[i] = blob;
                return;
            }
        }
        // With no entry for this map yet, the store grows by one.
        byte[][] grown = new byte[mapStore.length + 1][];
        System.arraycopy(mapStore, 0, grown, 0, mapStore.length);
        grown[mapStore.length] = blob;
        mapStore = grown;
    }

    /** Before a battle: the map's object state is stored, to be restored when it ends. */
    public void prepareBattle() {
        storeMap();
    }

    /** Moves the party to tile (tileX, tileY) of map mapId (script op 9). */
    public void transfer(int mapId, int tileX, int tileY) {
        enterMap(mapId, tileX, tileY, NO_OBJECT, -1);
    }

    /** Moves the party to the tile of object objectId of map mapId (script op 9). */
    public void transfer(int mapId, int objectId) {
        enterMap(mapId, 0, 0, objectId, -1);
    }

    /**
     * Leaves the current map (its state stored, its tiles freed) and enters map mapId: reads it,
     * restores its stored state, loads the sprites of its present objects and its tiles, puts
     * the party on the tile (or on object objectId's tile unless that is NO_OBJECT), turns it to
     * facing (unless negative), and centres the camera on the leader. The entry script runs on
     * the next frame.
     */
    protected void enterMap(int mapId, int tileX, int tileY, int objectId, int facing) {
        GameScreen.drawProgress(10);
        if (map != null) {
            // The leaving map's state is stored before its tiles are freed.
            storeMap();
            map.unloadTiles();
        }
        map = new TileMap(mapId);
        map.load();
        GameScreen.drawProgress(40);
        // readMapBytes gives null for a map that was never stored.
        map.restore(readMapBytes(mapId));
        map.refreshObjects();
        GameScreen.drawProgress(70);
        map.loadTiles();
        if (objectId != NO_OBJECT) {
            // An object missing from the map leaves the given tile in place, which is 0, 0 for
            // transfer(mapId, objectId).
            Enemy marker = map.getObject(objectId);
            if (marker != null) {
                tileX = marker.getTileX();
                tileY = marker.getTileY();
            }
        }
        for (int i = 0; i < party.length; i++) {
            if (party[i].getSprite() == null) {
                party[i].load();
            }
            // The whole party is placed on the one tile.
            party[i].posX = tileX << 4;
            party[i].posY = tileY << 4;
            if (facing >= 0) {
                party[i].setDirection(facing);
            }
            party[i].setAnimating(false);
        }
        rebuildLoaders();
        // The old map's dialogs and overlays are dropped.
        dialogs.removeAllElements();
        entities.removeAllElements();
        SaveManager.cameraMode = 1;
        SaveManager.cameraTarget = party[0];
        map.centerOn(party[0]);
        // The entry script is left to GameScene's next frame rather than run here.
        entryPending = true;
        GameScreen.drawProgress(100);
    }

    /** The sprites the caches may reuse: the party and the map objects. */
    protected void rebuildLoaders() {
        // Collects every hero, in the party or not, then the map's non-null objects.
        Vector all = new Vector();
        for (int i = 0; i < allHeroes.length; i++) {
            if (allHeroes[i] != null) {
                all.addElement(allHeroes[i]);
            }
        }
        for (int i = 0; map != null && map.npcs != null && i < map.npcs.length; i++) {
            if (map.npcs[i] != null) {
                all.addElement(map.npcs[i]);
            }
        }
        Loader[] out = new Loader[all.size()];
        all.copyInto(out);
        loaders = out;
    }

    /** Script op 9 / menu lookups by object id (TileMap.getObject); null for a null list. */
    public static Meridian findEntityById(Enemy[] list, int id) {
        // Stops at the first match and skips null entries.
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i] != null && list[i].id == id) {
                return list[i];
            }
        }
        return null;
    }

    // ---- saving ----

    /**
     * Fills the save from the world: map id and leader position, leader name, time stamp, money,
     * achievement value, music volume, flag bits (bit 0 followLeader, 1 the black screen of script
     * op 51, 2 noEncounter, 3 hardMode), the map states, the bag, the variables, every hero and
     * the quest log. The leader's tile and facing go to SaveData.setPosition.
     */
    public void prepareSave() {
        // The current map is stored first, so mapStore, which the save shares by reference,
        // includes it.
        storeMap();
        saveData.mapId = map == null ? 0 : map.mapId;
        Player leader = party.length > 0 ? party[0] : null;
        saveData.playerName = leader == null ? "" : leader.name;
        saveData.saveName = GraphicsUtils.currentTimestamp();
        saveData.money = money;
        saveData.achievement = achievementValue;
        saveData.volumeLevel = SaveManager.volumeLevel;
        // For example, following on and hard mode on give flags 1 | 8 = 9.
        saveData.flags = (followLeader ? 1 : 0) | (SaveManager.blackScreen ? 2 : 0) | (SaveManager.noEncounter ? 4 : 0)
                | (hardMode ? 8 : 0);
        saveData.maps = mapStore;
        saveData.cells = cells;
        saveData.heroes = allHeroes;
        saveData.quests = actions;
        if (leader != null) {
            // Without a leader, the stored position is left as it was.
            saveData.setPosition(leader.getTileX(), leader.getTileY(), leader.getFacing());
        }
    }

    public SaveData getSaveData() {
        return saveData;
    }

    /**
     * Takes over a save read from the record store: heroes, party, bag, variables, map states,
     * quest log, money and the rest of prepareSave's fields. The current map is dropped without
     * storing its state; GameScene enters the saved map at the saved place on its next frame.
     * The play-time mark restarts, since SaveData.read has replaced the total.
     */
    public void load(SaveData s) {
        saveData = s;
        if (s.heroes != null) {
            allHeroes = s.heroes;
        }
        party = SaveManager.filterReady(allHeroes);
        // The bag is rebuilt with BAG_SIZE cells; save cells past that and cells whose item is
        // missing are dropped.
        cells = new Cell[BAG_SIZE];
        for (int i = 0; s.cells != null && i < s.cells.length && i < cells.length; i++) {
            cells[i] = s.cells[i] != null && s.cells[i].item != null ? s.cells[i] : null;
        }
        mapStore = s.maps == null ? new byte[0][] : s.maps;
        actions = s.quests;
        money = s.money;
        achievementValue = (short) s.achievement;
        SaveManager.volumeLevel = s.volumeLevel;
        followLeader = (s.flags & 1) != 0;
        SaveManager.blackScreen = (s.flags & 2) != 0;
        SaveManager.noEncounter = (s.flags & 4) != 0;
        hardMode = (s.flags & 8) != 0;
        halted = false;
        saveRequested = false;
        // The map is dropped without storeMap, so the loaded map states are not overwritten by the
        // map being left.
        if (map != null) {
            map.unloadTiles();
            map = null;
        }
        // GameScene's next frame enters this map at the saved tile and facing.
        pendingMapId = s.mapId;
        pendingX = s.getTileX();
        pendingY = s.getTileY();
        pendingFacing = s.getFacing();
        SaveManager.markStartTime();
        activate();
    }

    /** Points every static name of the live world (and SaveData.instance) at this world. */
    protected abstract void activate();
}
