/*
 * Runs a turn-based battle between the party and the Fighter monsters passed to the constructor.
 * show saves each party member's map state, places every unit on a fixed slot and builds the turn
 * order. update is then called repeatedly: each call either settles victory, defeat or escape and
 * returns true, or plays one unit's turn and returns false. hide puts the party back and rebuilds
 * the map. Every action (attack, skill, item, hidden weapon, status tick) runs its own blocking
 * loop of about 30 frames a second that ticks units and effects, repaints through paintAtPosition
 * and flushes the screen, so update returns only after the animations and floating numbers have
 * finished. The actions share the effect lists, comboCount, statusText and the static needsRedraw
 * flag.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import game.GameScreen;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The constructor only stores its arguments; images, sprites, slots and the turn order are all set
 * up in show, so show must run before update or paint.
 */
public final class BattleScene extends Screen2 {

    /**
     * Item ids offered by the in-battle shop command; the array is handed to BuyMenu unchanged.
     */
    private static int[] shopItemIds = {10, 11, 12, 13, 25, 26, 27, 29, 30, 31,
			33, 34, 602, 607, 608, 609, 610};
    /**
     * Map position (x, y) of the first party member when the battle opened; hide moves every
     * member back onto this one point.
     */
    private int[] heroPosition = new int[2];
    /**
     * Per-member sprite set key from getTypeKey, saved by show and passed back to setResource in
     * hide so each member gets its map sprites again.
     */
    private String[] heroSpriteSets = null;
    /**
     * Per-member animIndex saved before the battle. Together with the frame and looping flag
     * below, it lets hide call init with the same animation state the member had on the map.
     */
    private int[] heroAnimIds = null;
    private int[] heroFrames = null;
    private boolean[] heroLooping = null;
    /**
     * Facing of the first party member before the battle; hide applies this single value to every
     * member.
     */
    private int heroFacing = 2;

    /**
     * Enemy side as passed to the constructor; hide sets it to null, so nothing that reads it may
     * run after hide.
     */
    private Fighter[] monsters = null;
    /**
     * Set in show to the same array object as GameScene.gameState.party, so HP, MP, experience and
     * status changes here are changes to the party itself.
     */
    private Player[] heroes = null;

    /**
     * One portrait per hero, same index as heroes, drawn at the left of each slot in the bottom
     * panel.
     */
    private Image[] heroPortraits = null;

    /**
     * Name image of the hero whose command turn is running. takeTurn loads it and clears it when
     * the turn ends; while it is set, paint centers the top text in the space left of it.
     */
    private Image nameBanner = null;

    /**
     * Extra image passed with critical and damage-return numbers to createCritEffect.
     */
    private Image critImage = null;
    /**
     * Target pointer drawn by selectTargets, mirrored for kind 2 units.
     */
    private Image pointerImage = null;
    /**
     * All units ordered by base attack, highest first; its length is heroes plus monsters. update
     * rebuilds it after the last index has acted.
     */
    private Player[] turnOrder = null;
    /**
     * Index in turnOrder of the unit that acted last; -1 before the first turn, so the first
     * nextIndex call starts at 0.
     */
    private int currentTurnIndex = -1;
    /**
     * Selects /bg<id>.png; loadImages falls back to /bg0.png when that image does not load.
     */
    private int backgroundId = 0;
    /**
     * Music played during the battle; savedMusicId holds the track that was playing before, so
     * hide can resume it.
     */
    private int musicId = 0;
    private int savedMusicId = 0;
    /** 是否允许逃跑 */
    private boolean escapeAllowed = true;
    /** 是否允许失败 */
    private boolean lossAllowed = false;

    /**
     * Background given to the FramePanel menus opened from the command wheel (skills, items and
     * shop).
     */
    private Image menuBackground = null;
    /**
     * Battle backdrop drawn below the top bar; when null, paint fills that area instead.
     */
    private Image backgroundImage = null;

    /**
     * Shared animations loaded once in loadImages. hit is spawned as a Loader on each landed hit,
     * die plays when a unit without its own death animation dies, and return and counter mark
     * damage return, counters, first strikes and assists.
     */
    private Animation2 hitAnim = null;
    private Animation2 dieAnim = null;
    private Animation2 returnAnim = null;
    private Animation2 counterAnim = null;

    /**
     * Set by the escape command; the next update call clears it and rolls tryEscape.
     */
    private boolean escapeRequested = false;
    /**
     * Battle outcome: the victory path leaves it at 1, onDefeat sets 2 and a successful escape
     * sets 3.
     */
    public int battleResult = 1;

    /**
     * Hits landed in the current turn. update resets it, each damaging hit frame adds one, a
     * counter-attack resets it, and paint shows it once it is above 1.
     */
    private int comboCount = 0;
    /**
     * DrawableLabel objects that bounce in place; moveNumberEffects moves them and removes each
     * one once it rests on its ground line.
     */
    private Vector floatingLabels = new Vector();
    /**
     * Loader hit sprites. removeDoneSprites ticks them and removes each one when its animation has
     * finished.
     */
    private Vector spriteEffects = new Vector();
    /**
     * Text drawn in the top bar: the acting unit's name, the highlighted command or the skill or
     * item name. Actions set it and clear it around themselves.
     */
    private String statusText = null;
    /**
     * Six-command wheel built in loadImages and driven by the keypad in takeTurn.
     */
    private RotaryWheel commandMenu = null;
    /** 状态图标 */
    private Image[] statusIcons = null;
    /** 状态框背景 */
    private Image dialogBackground = null;

    /**
     * When true, the next paint redraws the party panel at the bottom and then clears the flag.
     * Code that can change HP, MP or status sets it.
     */
    public static boolean needsRedraw = true;
    /**
     * Pointer bob counter, 0 to 19; divided by 5 it shifts the pointer by 0 to 3 px.
     */
    private int pointerFrame = 0;

    /**
     * Gap between the three 54 px party slots in the bottom panel: the 162 px of slots are
     * subtracted and the rest split four ways. With a 240 px wide screen (240 - 162) / 4 = 19, so
     * the slots start at x 19, 92 and 165.
     */
    private static int slotStartX = (GameScreen.screenWidth - 162) / 4;
    /**
     * Hero column at 70% of the screen width; 168 on a 240 px wide screen.
     */
    private static int heroColumnX = GameScreen.screenWidth * 7 / 10;
    private static int topRowY = 107;
    /**
     * Spacing of the three hero rows in the height between the top row and the 50 px panel. On a
     * 320 px high screen (320 - 107 - 50) / 2 = 81.
     */
    private static int rowGap = (GameScreen.screenHeight - topRowY - 50) / 2;
    /**
     * Three hero slots, the middle one pushed a tenth of the width to the right. With 240x320 they
     * are (168,107), (192,188) and (168,269).
     */
    private static int[][] heroSlotPositions = new int[][]{
            {heroColumnX, topRowY},
            {heroColumnX + GameScreen.screenWidth / 10, (topRowY + rowGap)},
            {heroColumnX, ((topRowY + rowGap * 2))},
    };

    /**
     * Monster column at 40% of the width; the first and third monster slots sit a further fifth of
     * the width to the left.
     */
    private static int monsterColumnX = GameScreen.screenWidth * 2 / 5;
    /**
     * Spacing of four monster rows. On a 320 px high screen (320 - 107 - 50) / 3 = 54, giving rows
     * at y 107, 161, 215 and 269.
     */
    private static int sideRowGap = (GameScreen.screenHeight - topRowY - 50) / 3;
    /** monsters 各单元位置 [x,y] */
    private static int[][] monsterSlotPositions = new int[][]{
            {monsterColumnX - GameScreen.screenWidth / 5, topRowY},
            {monsterColumnX, topRowY + sideRowGap},
            {monsterColumnX - GameScreen.screenWidth / 5, (topRowY + sideRowGap * 2)},
            {monsterColumnX, (topRowY + sideRowGap * 3)},
    };
    /**
     * Head of the MapEntity chain that paint walks to draw every unit; built by
     * rebuildRenderOrder.
     */
    private MapEntity renderHead = null;
    /**
     * Command labels in wheel order, matching icons i0 to i5. runCommand compares the selected
     * label with the same localized texts, so a label changed here must also be changed there.
     */
    private static String[] commandNames = new String[]{Localizer.text("攻击"),
            Localizer.text("暗器"), Localizer.text("商店"), Localizer.text("逃跑"),
            Localizer.text("物品"), Localizer.text("技能")};
    /**
     * Tells rebuildRenderOrder to relink the draw chain. Actions set it before they play, and
     * update clears it when the turn is over.
     */
    private boolean sortNeeded = true;

    /**
     * monsters must be non-null; its Fighters are placed by position in layoutPlayers and read by
     * update, paint and every action loop.
     */
    public BattleScene(Fighter[] monsters, int backgroundId, int musicId,
            boolean escapeAllowed, boolean lossAllowed) {
        super(3);
        this.monsters = monsters;
        this.backgroundId = backgroundId;
        this.musicId = musicId;
        this.escapeAllowed = escapeAllowed;
        this.lossAllowed = lossAllowed;
    }

    /**
     * Loads the battle behind a loading screen, advancing the progress bar step by step. Each
     * party member's map state is copied before the member is moved onto its battle slot, so that
     * hide can restore it.
     */
    public final void show() {
        super.show();
        // Set before loading begins; update clears it when the battle ends.
        GameScene.gameState.inBattle = true;
        // Start time for the minimum two-second loading screen at the end of show.
        long startTime = System.currentTimeMillis();
        GameScreen.loadTips();
        GraphicsUtils.wipeBlack(GameScreen.graphics, GameScreen.instance);
        TileMap map = GameScene.gameState.map;
        // prepareBattle runs before the map is unloaded and reloaded; hide later rebuilds the map
        // from its saved bytes.
        GameScene.gameState.prepareBattle();
        GameScreen.drawProgress(10);
        map.unloadTiles();
        map.load();
        GameScreen.drawProgress(20);
        {
            // Snapshot of each member's map animation, frame, looping flag and sprite set, taken
            // before the units are switched to battle sprites in the next block.
            Player[] party = GameScene.gameState.party;
            this.heroPosition[0] = party[0].posX;
            this.heroPosition[1] = party[0].posY;
            this.heroFacing = party[0].getFacing();
            this.heroAnimIds = new int[party.length];
            this.heroFrames = new int[party.length];
            this.heroLooping = new boolean[party.length];
            this.heroSpriteSets = new String[party.length];
            for (int i = 0; i < party.length; i++) {
                Loader unit = party[i];
                this.heroAnimIds[i] = unit.animIndex;
                this.heroFrames[i] = unit.frameIndex();
                // A member without an anim object is recorded as not looping.
                this.heroLooping[i] = unit.anim == null
                        ? false
                        : unit.anim.isLooping();
                this.heroSpriteSets[i] = unit.getTypeKey();
            }
        }
        {
            // heroes is the same array as the game's party. Those units are moved to
            // heroSlotPositions, so there can be at most 3.
            heroes = GameScene.gameState.party;
            // Portraits are read before the battle sprites replace the map sprites.
            this.heroPortraits = new Image[this.heroes.length];
            for (int i = 0; i < this.heroes.length; i++) {
                Player hero = this.heroes[i];
                this.heroPortraits[i] = hero.getPortraitImage();
                // Battle sprites come from the animation named r<roleIndex>s.
                hero.setSpriteAnim(Animation2.load("r" + hero.roleIndex
                        + "s"));
                hero.posX = BattleScene.heroSlotPositions[i][0];
                hero.posY = BattleScene.heroSlotPositions[i][1];
                // Restarts the sprite at animation 0, frame 0, not looping, then sets direction 1
                // and resets the sprite at the new slot.
                hero.init(0, 0, -1, false, true);
                hero.setDirection(1);
                hero.resetSprite();
            }
        }
        GameScreen.drawProgress(30);
        // Order matters here: layoutPlayers gives monsters their sprites and slots, the render
        // chain needs both sides placed, and buildTurnOrder reads both arrays.
        this.layoutPlayers();
        GameScreen.drawProgress(40);
        this.rebuildRenderOrder();
        GameScreen.drawProgress(50);
        this.buildTurnOrder();
        GameScreen.drawProgress(60);
        this.loadImages();
        GameScreen.drawProgress(100);
        // Sleeps for whatever is left of two seconds: a load that took 700 ms waits 1300 ms more.
        GraphicsUtils.sleep(startTime + 2000L - System.currentTimeMillis());
        // The current track is saved before the battle music starts so hide can switch back to it.
        this.savedMusicId = SaveManager.currentMusicId;
        SaveManager.playMusic(this.musicId, -1, SaveManager.volumeLevel);
        // Forces the first paint to draw the party panel.
        BattleScene.needsRedraw = true;
        GameScreen.tip = null;
    }

    /**
     * Rebuilds the whole turn order from both sides: heroes first, then monsters, each
     * placed by base attack. The array length is the sum of both sides, so insertByPower never
     * runs out of room.
     */
    private void buildTurnOrder() {
        this.turnOrder = new Player[this.heroes.length
                + this.monsters.length];
        // filled counts units placed so far; insertByPower only looks at that occupied prefix.
        int filled = 0;
        int i = 0;
        while (i < this.heroes.length) {
            insertByPower(this.turnOrder, filled, this.heroes[i]);
            i++;
            filled++;
        }
        int j = 0;
        while (j < this.monsters.length) {
            insertByPower(this.turnOrder, filled, this.monsters[j]);
            j++;
            filled++;
        }
    }

    /**
     * Inserts unit into the first count entries, which stay sorted by getBaseAttack from highest
     * to lowest, shifting the tail one place to the right. The strict greater-than puts a new unit
     * after any with equal attack, so heroes stay ahead of monsters on ties. Example: [30, 20]
     * with 25 inserted moves 20 to index 2 and puts 25 at index 1. A null unit or a full array
     * leaves order as it was.
     */
    private static void insertByPower(Player[] order, int count, Player unit) {
        if (count < order.length && unit != null) {
            if (count == 0) {
                order[0] = unit;
                return;
            }
            // The first entry with lower attack marks the insertion point; without one the unit
            // goes at the end.
            for (int i = 0; i < count; i++)
                if (unit.getBaseAttack() > order[i].getBaseAttack()) {
                    for (; count > i; count--)
                        order[count] = order[count - 1];
                    order[i] = unit;
                    return;
                }
            order[count] = unit;
        } else {
            return;
        }
    }

    /**
     * Loads the shared images and animations, then builds the command wheel from the icons and
     * panels in /battle.pak.
     */
    private void loadImages() {
        this.critImage = GraphicsUtils.loadImage("/bo.png");
        this.menuBackground = GraphicsUtils.loadImage("/bg.png");
        this.backgroundImage = GraphicsUtils.loadImage("/bg" + this.backgroundId
                + ".png");
        if (this.backgroundImage == null)
            this.backgroundImage = GraphicsUtils.loadImage("/bg0.png");
        this.hitAnim = Animation2.load("hit");
        this.dieAnim = Animation2.load("die");
        this.counterAnim = Animation2.load("counter");
        this.returnAnim = Animation2.load("return");
        this.dialogBackground = GraphicsUtils.loadImage("/dialogbg.png");
        ResourcePack pak = ResourcePack.open("/battle.pak");
        // 指针图片
        this.pointerImage = pak.getImage("/pointer.png");
        // 状态图标
        this.statusIcons = new Image[6];

        // Status icons z0 to z5; paint indexes them with statusMode, so statusMode has to stay
        // within 0 to 5.
        for (int i = 0; i < this.statusIcons.length; i++)
            this.statusIcons[i] = pak.getImage("z" + i + ".png");

        Image[] unselectedIcons = new Image[6];
        Image[] selectedIcons = new Image[6];

        // Each command has a normal icon i<n>.png and a highlighted one i<n>_s.png, in the same
        // order as commandNames.
        for (int i = 0; i < unselectedIcons.length; i++) {
            unselectedIcons[i] = pak.getImage("i" + i + ".png");
            selectedIcons[i] = pak.getImage("i" + i + "_s.png");
        }

        Image[] panelImages = new Image[3];

        for (int i = 0; i < panelImages.length; i++)
            panelImages[i] = pak.getImage("bm" + i + ".png");

        // Wheel centered on the screen; its radius is half the height difference between panel bm0
        // and icon i0. Example: an 80 px panel and a 24 px icon give a radius of 28.
        this.commandMenu = new RotaryWheel(GameScreen.centerX,
                GameScreen.centerY, (panelImages[0].getHeight() - unselectedIcons[0]
                        .getHeight()) / 2, unselectedIcons, selectedIcons,
                        BattleScene.commandNames, panelImages);
    }

    /** 根据出战位置安放玩家. */
    private void layoutPlayers() {
        // Walks the Fighters in order; a Fighter can only share a sprite with one placed before
        // it.
        for (int i = 0; i < this.monsters.length; i++) {
            Fighter fighter = this.monsters[i];
            // When several earlier Fighters have the same type key, the last of them is the one
            // whose sprite is kept.
            for (int j = 0; j < i; j++)
                if (this.monsters[j].getTypeKey().equals(
                        fighter.getTypeKey()))
                    fighter.setSpriteAnim(this.monsters[j].getSprite());

            // Only a Fighter that got no shared sprite loads its own.
            if (fighter.getSprite() == null)
                fighter.load();

            // Each Fighter starts in state 0 and, a few lines down, direction 0.
            fighter.setState(0);
            // Fighters take monsterSlotPositions, so there can be at most 4. A Fighter with the same
            // type key as an earlier one reuses that Fighter's sprite instead of loading it again.
            fighter.posX = monsterSlotPositions[i][0];
            fighter.posY = monsterSlotPositions[i][1];
            fighter.setDirection(0);
        }
    }

    /**
     * Puts the party back on the map and reloads the map behind a loading screen of at least two
     * seconds, then restores the earlier music and fades back to the map.
     */
    public final void hide() {
        long startTime = System.currentTimeMillis();
        GameScreen.loadTips();
        GraphicsUtils.wipeBlack(GameScreen.graphics, GameScreen.instance);
        super.hide();
        GameScreen.drawProgress(10);
        {
            // Loops over heroes.length but reads gameState.party; both are the same array, set in
            // show.
            for (int i = 0; i < this.heroes.length; i++) {
                Player unit = GameScene.gameState.party[i];
                // Battle effects are dropped and the map sprite set is reloaded before the saved
                // animation state is applied.
                unit.effects.removeAllElements();
                unit.setResource(this.heroSpriteSets[i]);
                unit.load();
                // Every member goes back to the leader's saved position with the leader's facing.
                unit.posX = this.heroPosition[0];
                unit.posY = this.heroPosition[1];
                unit.init(this.heroAnimIds[i], this.heroFrames[i],
                        -1, this.heroLooping[i], true);
                unit.setDirection(this.heroFacing);
                unit.resetRound();
                unit.resetSprite();
                unit.pendingLabel = null;
                unit.actionText = null;
                // A member dead at the end of the battle returns to the map with 1 HP and no
                // status.
                if (unit.handleDeath()) {
                    unit.setHp(1);
                    unit.clearStatus();
                }
            }
        }
        GameScreen.drawProgress(20);
        // Both sides are dropped here, so update, paint and the action loops must not run after
        // hide.
        this.heroes = null;
        this.monsters = null;
        GameScreen.drawProgress(30);
        TileMap map = GameScene.gameState.map;
        // The map is rebuilt from its saved bytes, then serialize and loadTiles run in that order.
        map.restore(GameScene.gameState.readMapBytes(map.mapId));
        GameScreen.drawProgress(40);
        map.serialize();
        GameScreen.drawProgress(50);
        map.loadTiles();
        GameScreen.drawProgress(100);
        // Same minimum two-second loading time as in show.
        GraphicsUtils.sleep(startTime + 2000L - System.currentTimeMillis());
        SaveManager.playMusic(this.savedMusicId, -1, SaveManager.volumeLevel);
        GraphicsUtils.wipeBlackOver(GameScreen.graphics, GameScene.gameState, GameScreen.instance);
        GameScreen.tip = null;
    }

    /**
     * Draws the scene in layers: backdrop, top bar with text, the party panel only when
     * needsRedraw is set, then the units in render-chain order with floating labels and hit
     * sprites over them, and the combo counter last. The x and y arguments are not used.
     */
    public final void paint(Graphics graphics, int x, int y) {
        // Relinks the draw chain first if an action flagged a change.
        this.rebuildRenderOrder();
        {
            if (this.backgroundImage != null) {
                // Backdrop drawn at y 32, below the top bar, and cut to at most the screen width
                // and the height left above the 50 px panel; a 320 px high screen leaves 238 px.
                GraphicsUtils.drawImageRegion(
                        graphics,
                        this.backgroundImage,
                        0,
                        0,
                        Math.min(this.backgroundImage.getWidth(),
                                GameScreen.screenWidth),
                        Math.min(this.backgroundImage.getHeight(),
                                GameScreen.screenHeight
                                        - 32 - 50), 0,
                                0, 32,
                                Graphics.TOP | Graphics.LEFT);
            } else {
                // Without a backdrop image the area down to the panel is filled instead.
                GameScreen.fillRect(graphics, 0, 0, 0, GameScreen.screenWidth,
                        GameScreen.screenHeight - 50);
            }
        }
        {
            // Top bar, 32 px high, style 0, so no dialog image is drawn in it.
            this.drawPanel(graphics, 0, 0, GameScreen.screenWidth,
                    32, 0);
            if (this.nameBanner != null) {
                // Name banner drawn 10 px in from the right edge, centered on the bar's middle at
                // y 16.
                graphics.drawImage(this.nameBanner, GameScreen.screenWidth
                        - 3 - 7, 16, Graphics.VCENTER
                        | Graphics.RIGHT);
                // Text is centered in the width left of the banner and vertically on y 16.
                TileMap.drawText(
                        GameScreen.graphics,
                        2049024,
                        this.statusText,
                        (GameScreen.screenWidth - this.nameBanner.getWidth())
                        / 2,
                        16
                        - GraphicsUtils.fontHeight
                        / 2);
            } else {
                TileMap.drawText(GameScreen.graphics,
                        2049024, this.statusText,
                        GameScreen.centerX - 7,
                        16 - GraphicsUtils.fontHeight / 2);
            }
        }
        {
            // The panel is redrawn only when flagged and the flag is cleared afterwards, so frames
            // where nothing changed skip it.
            if (BattleScene.needsRedraw) {
                int panelY = GameScreen.screenHeight - 50;
                this.drawPanel(graphics, 0, panelY, GameScreen.screenWidth, 50, 1);
                int index = 0;
                int slotX = BattleScene.slotStartX;
                // One 54 px slot per hero, each next slot starting 54 px plus the gap further
                // right.
                while (index < this.heroes.length) {
                    {
                        int rowY = panelY + 3;
                        if (index < this.heroes.length) {
                            Player unit = this.heroes[index];
                            // Slot center: slot start plus half of 54.
                            int centerX = slotX + 27;
                            Image portrait;
                            // A missing portrait leaves the status icon at a fixed 10 px below the
                            // row instead of at the portrait's middle.
                            if ((portrait = index >= this.heroPortraits.length ? null
                                    : this.heroPortraits[index]) != null)
                                graphics.drawImage(portrait, centerX - 27 + 2, rowY,
                                        Graphics.LEFT | Graphics.TOP);
                            // statusMode picks one of the six status icons, drawn at the slot's
                            // right edge.
                            int typeIndex = unit.statusMode;
                            graphics.drawImage(this.statusIcons[typeIndex], centerX
                                    + 27 - 2, rowY + (portrait == null ? 10 : portrait.getHeight() / 2),
                                    Graphics.VCENTER | Graphics.RIGHT);
                            // Bars start 20 px below the top; a dark 54x23 box is filled behind
                            // them and the bars start one pixel inside it.
                            rowY += 20;
                            graphics.setColor(0x443A39);
                            graphics.fillRect(slotX, rowY, 54, 23);
                            rowY++;
                            // HP bar 51 px wide. Its height is taken as the length of hpBarColors,
                            // which is why the HP numbers start that far below it.
                            GraphicsUtils.drawProgressBar(graphics, 51, slotX + 1, rowY,
                                    unit.getHpPercent(), StatusPanel.hpBarColors);
                            int hpTextY = rowY + StatusPanel.hpBarColors.length;
                            // Numbers read current/max: the slash is centered on centerX, and its
                            // returned width places current right-aligned before it and max
                            // left-aligned after it.
                            int hpSlashWidth = GraphicsUtils.drawSymbol(graphics,
                                    SaveManager.numImage, centerX, hpTextY,
                                    Graphics.TOP | Graphics.HCENTER);
                            GraphicsUtils.drawNumber(graphics, SaveManager.numImage,
                                    unit.getCurrentHp(), centerX - hpSlashWidth / 2, hpTextY,
                                    Graphics.TOP | Graphics.RIGHT);
                            GraphicsUtils.drawNumber(graphics, SaveManager.numImage,
                                    unit.getMaxHp(), centerX + hpSlashWidth / 2, hpTextY,
                                    Graphics.TOP | Graphics.LEFT);
                            // The MP bar sits one digit height below the HP numbers, drawn the
                            // same way as the HP bar.
                            int mpBarY = hpTextY + SaveManager.numImage.getHeight();
                            GraphicsUtils.drawProgressBar(graphics, 51, slotX + 1, mpBarY,
                                    unit.getMpPercent(), StatusPanel.mpBarColors);
                            int mpTextY = mpBarY + StatusPanel.hpBarColors.length;
                            int mpSlashWidth = GraphicsUtils.drawSymbol(graphics,
                                    SaveManager.numImage, centerX, mpTextY,
                                    Graphics.TOP | Graphics.HCENTER);
                            GraphicsUtils.drawNumber(graphics, SaveManager.numImage,
                                    unit.getCurrentMp(), centerX - mpSlashWidth / 2, mpTextY,
                                    Graphics.TOP | Graphics.RIGHT);
                            GraphicsUtils.drawNumber(graphics, SaveManager.numImage,
                                    unit.getMaxMp(), centerX + mpSlashWidth / 2, mpTextY,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    index++;
                    slotX += 54 + BattleScene.slotStartX;
                }
                BattleScene.needsRedraw = false;
            }
        }
        {
            // Units drawn in chain order from renderHead, then labels and hit sprites on top of
            // them.
            for (MapEntity entity = this.renderHead; entity != null; entity = entity.next)
                entity.paint(graphics, entity.posX, entity.posY);
            this.drawNumberEffects(graphics);
            this.drawSpriteEffects(graphics);
        }
        {
            // The combo count shows only from the second hit of a turn, at the top right under the
            // bar.
            if (comboCount > 1)
                TileMap.drawOutlinedText(
                        graphics,
                        0,
                        0xFF0000,
                        this.comboCount + " "
                        + Localizer.text("连击"),
                        GameScreen.screenWidth,
                        32,
                        Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Draws hit sprites at their own positions; removeDoneSprites ticks and removes them.
     */
    private void drawSpriteEffects(Graphics graphics) {
        for (int i = 0; i < this.spriteEffects.size(); i++) {
            MapEntity effect = (MapEntity) this.spriteEffects
                    .elementAt(i);
            effect.paint(graphics, effect.posX, effect.posY);
        }
    }

    /**
     * Draws floating labels at their current positions; moveNumberEffects moves and removes them.
     */
    private void drawNumberEffects(Graphics graphics) {
        for (int i = 0; i < this.floatingLabels.size(); i++) {
            MapEntity effect = (MapEntity) this.floatingLabels.elementAt(i);
            effect.paint(graphics, effect.posX, effect.posY);
        }
    }

    /**
     * Draws a bar from the left screen edge at y. The clip is saved first and restored at the end
     * because the dialog image and border are drawn under narrower clips.
     */
    private void drawPanel(Graphics graphics, int x, int y, int w, int h,
            int style) {
        graphics.setColor(0xEAF0E6);
        graphics.fillRect(0, y, w, h);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        Panel.drawBackdrop(graphics, 0, y, w, h);
        // The dialog image for style 1 is kept 4 px inside the edges, drawn at the bottom right.
        graphics.clipRect(4, y + 4, w - 8, h - 8);
        if (style == 1)
            GraphicsUtils.drawImage(graphics, this.dialogBackground, 0, w, y + h - 2,
                    Graphics.BOTTOM | Graphics.RIGHT);
        // The border is drawn with the whole bar as its clip.
        graphics.setClip(0, y, w, h);
        Panel.drawBorder(graphics, 0, y, w, h);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Plays one step of the battle and returns true once it is over. End checks come first: all
     * monsters dead is a victory with rewards, all heroes dead goes to onDefeat, and a pending
     * escape is rolled. Otherwise the next living unit in turnOrder acts, Fighters on their own
     * and heroes through takeTurn, and the call blocks until that action's animations end.
     */
    public final boolean update() {
        // The combo counter covers only the turn played in this call.
        this.comboCount = 0;
        boolean finished = false;
        needsRedraw = true;
        if (allDefeated(this.monsters)) {
            {
                // Every monster is dead at this point, so the whole count is added.
                SaveManager.killCount += this.monsters.length;
                this.statusText = Localizer.text("战斗胜利!");
                this.battleResult = 1;

                // Every hero, alive or dead, is set to action 10 and the loop waits until all of
                // their sprites finish.
                for (int i = 0; i < this.heroes.length; i++)
                    this.heroes[i].setAction(10, 0);
                this.waitForSprites(this.heroes);

                int expGain;
                {
                    int expSum = 0;
                    for (int i = 0; i < this.monsters.length; i++)
                        expSum += this.monsters[i].expReward;
                    // averageLevel gives one level for each side; the gap between them scales the
                    // reward below.
                    int monsterLevel = Player.averageLevel(this.monsters);
                    int heroLevel = Player.averageLevel(this.heroes);

                    int exp;
                    // Experience scales with the level gap. If monsterLevel is more than 5 above
                    // heroLevel, the sum is doubled. Otherwise each level of difference moves it by
                    // 20%. Example: expSum 100, monsterLevel 10, heroLevel 12 gives
                    // -2 * 100 / 5 + 100 = 60, or 30 without the boost.
                    if (monsterLevel - 5 > heroLevel)
                        exp = expSum << 1;
                    else
                        exp = (monsterLevel - heroLevel) * expSum / 5 + expSum;
                    // Without the experience purchase the award is halved before it is clamped.
                    if (!ServiceMenu.expBoostBought)
                        exp /= 2;
                    // A large gap the other way can make exp negative (monsterLevel 4, heroLevel 10
                    // gives -20), so it is clamped to 0.
                    expGain = Math.max(0, exp);
                    new MessageDialog2(Localizer.text("经验值增加") + expGain, 2000).run();
                    // Dead heroes get no experience.
                    for (int i = 0; i < this.heroes.length; i++) {
                        Player unit = this.heroes[i];
                        if (!unit.handleDeath()) {
                            unit.currentExp += expGain;
                            // One award can raise several levels. The loop only ends if expToNext
                            // is positive.
                            while (unit.currentExp >= unit.expToNext) {
                                unit.currentExp -= unit.expToNext;
                                unit.levelUp();
                                new MessageDialog2(unit.name + Localizer.text("升至了")
                                        + unit.getLevel() + Localizer.text("等级"), 2000).run();
                            }
                        }
                    }
                }
                // Potential goes to living heroes only, same as experience.
                int potentialGain = this.calcPotentialGain();
                new MessageDialog2(Localizer.text("潜能增加 ") + potentialGain, 2000).run();
                for (int i = 0; i < this.heroes.length; i++) {
                    Player unit = this.heroes[i];
                    if (!unit.handleDeath())
                        unit.addPotential(potentialGain);
                }

                // Gold goes once into the shared purse, not per hero.
                int gold = this.calcGoldGain();
                new MessageDialog2(Localizer.text("金钱增加") + gold, 2000).run();
                GameScene.gameState.addGold(gold);

                Item[] drops;
                // Drops are only rolled when some reward is nonzero; otherwise rollDrops is not
                // called.
                if ((potentialGain != 0 || gold != 0 || expGain != 0)
                        && (drops = this.rollDrops()) != null) {
                    for (int i = 0; i < drops.length; i++) {
                        Item drop = drops[i];
                        String dropName = drop.getName();
                        new MessageDialog2(Localizer.text("怪物掉落") + dropName, 2000)
                                .run();
                        // addItem returns a negative code when the item cannot be added, and the
                        // code is turned into an error message.
                        int count = GameScene.gameState.addItem(drop, 1);
                        if (count < 0)
                            new MessageDialog2(GameScene.getErrorMessage(count), 2000).run();
                    }
                }
                // Heroes that hold passive 805 end with 105% of their current HP, rounded down: 80
                // becomes 84.
                Skill bonusSkill = SaveManager.findPassive(805);
                for (int i = 0; i < this.heroes.length; i++) {
                    Player unit = this.heroes[i];
                    if (unit.hasSkill(bonusSkill))
                        unit.setHp(unit.getCurrentHp() * 105 / 100);
                }

            }
            finished = true;
        } else if (allDefeated(this.heroes)) {
            // onDefeat returns false after a revive purchase, and the battle goes on.
            finished = this.onDefeat();
        } else if (this.escapeRequested) {
            // The flag is cleared before rolling, so a failed attempt does not repeat on the next
            // call.
            this.escapeRequested = false;
            if (this.tryEscape()) {
                this.battleResult = 3;
                new MessageDialog2(Localizer.text("逃跑成功"), 2000).run();
                finished = true;
            } else {
                new MessageDialog2(Localizer.text("逃跑失败"), 2000).run();
                finished = false;
            }
        }

        // On any ending, an equipped hidden weapon in slot 4 with no stock left is unequipped and
        // a message is shown.
        if (finished) {
            for (int i = 0; i < this.heroes.length; i++) {
                Player unit = this.heroes[i];
                Armor armor = (Armor) unit.getSlot((byte) 4);
                if (armor != null
                        && GameScene.gameState.countItem(armor) == 0) {
                    unit.unequip(4);
                    new MessageDialog2(Localizer.text("暗器")
                            + Localizer.text("耗光") + ","
                            + unit.name + Localizer.text("卸下暗器!"), 2000).run();
                }
            }
            GameScene.gameState.inBattle = false;
            return true;
        }
        {
            // Finds the next living unit after the one that acted last, going round to the start.
            this.currentTurnIndex = nextIndex(this.turnOrder,
                    this.currentTurnIndex, false);
            // The guard lets a call with no valid index return without acting.
            if (this.currentTurnIndex != -1
                    && this.currentTurnIndex < this.turnOrder.length) {
                needsRedraw = true;

                // Both heroes and Fighters are read from turnOrder as Player; objectType decides
                // which path runs.
                Player actor = this.turnOrder[this.currentTurnIndex];

                // objectType 3 is a Fighter and is cast as one; any other unit takes the player
                // command path.
                if (actor.objectType == 3) {
                    Fighter fighter = (Fighter) actor;
                    {
                        this.statusText = fighter.name;
                        // applyTurnStatus returning true means a status or death took the turn, so
                        // no action is chosen.
                        if (!this.applyTurnStatus(fighter)) {
                            // chooseSkill returns a skill index. With a 60% chance, and only
                            // if status bit 4 is clear, the Fighter uses that skill; otherwise it
                            // makes a plain attack on pickBestTarget.
                            int skillIndex = fighter.chooseSkill();
                            if (skillIndex >= 0 && GraphicsUtils.randomBelow(100) < 60 &&
                                    (fighter.statusMode & 4) == 0) {
                                InventoryEntry entry;
                                // The index is checked again before battleSkills and skillUses are
                                // read, because they are parallel Vectors.
                                if (skillIndex >= 0 && skillIndex < fighter.battleSkills.size() &&
                                        fighter.battleSkills.size() != 0) {
                                    int usesLeft = ((Integer) fighter.skillUses
                                            .elementAt(skillIndex))
                                            .intValue();
                                    entry = (InventoryEntry) fighter.battleSkills
                                            .elementAt(skillIndex);
                                    // Each use takes one from the skill's remaining count. At zero
                                    // the skill and its uses entry are removed together, keeping
                                    // battleSkills and skillUses aligned by index.
                                    if (--usesLeft <= 0) {
                                        if (skillIndex >= 0 && skillIndex < fighter.battleSkills.size()) {
                                            fighter.battleSkills.removeElementAt(skillIndex);
                                            fighter.skillUses.removeElementAt(skillIndex);
                                        }
                                    } else {
                                        fighter.skillUses.setElementAt(
                                                new Integer(usesLeft), skillIndex);
                                    }
                                } else {
                                    entry = null;
                                }
                                // The skill's count sets how many targets; pickTargetsBy chooses
                                // living heroes by the Fighter's targetRule.
                                Player[] targets = this.pickTargetsBy(
                                        this.heroes,
                                        entry.skill.getCount(),
                                        fighter);
                                this.sortNeeded = true;
                                {
                                    {
                                        if (fighter != null && targets != null &&
                                                targets.length != 0 && entry != null) {
                                            this.statusText = entry.skill
                                                    .getName();
                                            // Action 4 plays when the Fighter has it, otherwise
                                            // action 1.
                                            if (fighter.hasAnimation(4))
                                                fighter
                                                        .setAction(4, 0);
                                            else
                                                fighter
                                                        .setAction(1, 0);
                                            // Waits for the wind-up, resets the pose, repaints
                                            // once and only then runs the skill.
                                            this.waitForUnit(fighter);
                                            fighter.setState(0);
                                            this.flushFrame();
                                            this.castSkill(
                                                    fighter,
                                                    entry,
                                                    targets);
                                            this.flushFrame();
                                            this.statusText = null;
                                        }
                                    }
                                }
                            } else {
                                // Plain attack on one hero chosen by the Fighter's targetRule.
                                this.sortNeeded = true;
                                this.resolveMonsterAttack(
                                        fighter,
                                        pickBestTarget(
                                                this.heroes,
                                                fighter),
                                        false);
                            }
                        }
                        // End of the Fighter's turn: effects finish, counters and statuses tick,
                        // and a Fighter that died from them is set to state -1.
                        this.waitEffects();
                        fighter.decrementCounters();
                        fighter.tickStatus();
                        if (fighter.handleDeath())
                            fighter.setState(-1);
                        this.statusText = null;
                    }
                } else {
                    this.takeTurn(actor);
                }
                // After the last slot has acted, the order is rebuilt so changed base attack
                // counts in the next round. currentTurnIndex stays at the end, so the next call
                // wraps to 0.
                if (this.currentTurnIndex == this.turnOrder.length - 1)
                    this.buildTurnOrder();
                // Cleared so paint stops relinking until the next action flags it again.
                this.sortNeeded = false;
            }
            return false;
        }
    }

    /** 处理行动前的一些准备工作. */
    private boolean applyTurnStatus(Player unit) {
        // Runs start-of-turn status effects and returns true when the unit loses its turn. Nothing
        // happens unless the unit has a status mode with turns left.
        if (unit != null && unit.statusMode != 0
                && unit.statusTurns != 0) {
            // isStatusActive decides whether the status itself costs the turn; death from the
            // effects below costs it too.
            boolean losesTurn = unit.isStatusActive();
            // effects[1] is an amount shown as a number and effects[0] a status code shown by
            // name.
            int[] effects = unit.getStatusEffects();
            DrawableLabel label = null;
            if (effects[1] > 0) {
                label = createNumberEffect(
                        effects[1],
                        SaveManager.numBigImage,
                        unit.posX, unit.posY, unit.getFacing());
                this.floatingLabels.addElement(label);
            }
            if (effects[0] != 0) {
                label = createStatusEffect(effects[0], unit.posX,
                        unit.posY);
                // A code with no name returns here, skipping the wait, any forced attack and the
                // death check.
                if (label == null)
                    return losesTurn;
                this.floatingLabels.addElement(label);
            }
            needsRedraw = true;
            {
                // Waits frame by frame until the last label created here has left both lists;
                // earlier labels may still be moving when it returns.
                if (label != null) {
                    if (this.floatingLabels.contains(label)
                            || this.spriteEffects.contains(label)) {
                        while (true) {
                            long frameStart = System.currentTimeMillis();
                            this.updateEffects();
                            this.flushFrame();
                            if (!this.floatingLabels.contains(label)
                                    && !this.spriteEffects.contains(label))
                                break;
                            GraphicsUtils.sleep(Math.max(5, 33L
                                    - (System.currentTimeMillis() - frameStart)));
                        }
                    }
                }
            }
            // Status code 2 makes the unit attack a random living unit of either side, one side or
            // the other chosen by a roll against 50, through the forced path that neither moves
            // the unit nor allows counters.
            if (effects[0] == 2)
                if (unit.objectType == 3)
                    if (GraphicsUtils.randomSigned(100) < 50)
                        resolveMonsterAttack((Fighter) unit,
                                pickRandomAlive(monsters),
                                true);
                    else
                        resolveMonsterAttack((Fighter) unit,
                                pickRandomAlive(heroes),
                                true);
                else if (GraphicsUtils.randomSigned(100) < 50)
                    resolveAttack(unit, pickRandomAlive(heroes), true);
                else
                    resolveAttack(unit, pickRandomAlive(monsters), true);
            // Death from the status: a kind 2 unit plays action 7, others get state 3 and the
            // shared die animation at their position.
            if (unit.handleDeath()) {
                if (unit.objectType == 2) {
                    unit.setAction(7, 0);
                } else {
                    unit.setState(3);
                    playAnim(dieAnim.copyPart(0, false), unit.posX, unit.posY);
                }
                return true;
            }
            return losesTurn;
        }
        return false;
    }

    /** 让单位行动. */
    private void takeTurn(Player unit) {
        // Runs a hero's command turn: a key loop that keeps drawing until a command reports that
        // the turn is used.
        this.statusText = unit.name;
        // Name banner image for this role, /name<roleIndex>.png.
        this.nameBanner = GraphicsUtils
                .loadImage("/name" + unit.roleIndex + ".png");
        if (!this.applyTurnStatus(unit)) {
            // The wheel starts on its first command each turn and the top bar shows that label.
            this.commandMenu.reset();
            this.statusText = this.commandMenu.getSelectedLabel();
            // Keys pressed during earlier animations are discarded so they cannot choose a
            // command.
            GameScreen.clearKeys();
            commandLoop:
            while (true) {
                long frameStart = System.currentTimeMillis();
                int action = GameScreen.takePendingKey();
                switch (action) {
                // Key -7 resets the wheel instead of leaving the turn.
                case -7:
                    this.commandMenu.reset();
                    this.statusText = this.commandMenu.getSelectedLabel();
                    break;
                // Keys 2 and 4 rotate the wheel one way, 6 and 8 the other.
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM4:
                    this.commandMenu.rotateBackward();
                    this.statusText = this.commandMenu.getSelectedLabel();
                    break;
                case Canvas.KEY_NUM5:
                    // A command that returns false (cancelled, refused, or not costing the turn)
                    // keeps the loop running.
                    if (!this.runCommand(this.commandMenu.getSelectedLabel(),
                            unit))
                        break;
                    break commandLoop;
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM8:
                    this.commandMenu.rotateForward();
                    this.statusText = this.commandMenu.getSelectedLabel();
                }
                // handleKey(0, 0) is called each frame so the wheel keeps animating without input.
                this.commandMenu.handleKey(0, 0);
                this.updateEffects();
                paintAtPosition(GameScreen.graphics);
                this.commandMenu.paintAtPosition(GameScreen.graphics);
                GameScreen.instance.flushGraphics();
                // About 30 frames a second: a frame that took 20 ms asks for 13 ms of sleep, and
                // the request is never below 5 ms.
                GraphicsUtils.sleep(Math.max(5, 33L
                        - (System.currentTimeMillis() - frameStart)));
            }
        }
        // After the command, the same end-of-turn steps run as for Fighters.
        this.waitEffects();
        unit.decrementCounters();
        unit.tickStatus();
        this.statusText = null;
        this.nameBanner = null;
    }

    /** 等待所有飘字与特效播放完毕. */
    private void waitEffects() {
        // Returns at once, with no repaint, when nothing is playing.
        if (this.floatingLabels.isEmpty() && this.spriteEffects.isEmpty())
            return;
        while (true) {
            long frameStart = System.currentTimeMillis();
            this.updateEffects();
            this.flushFrame();
            if (this.floatingLabels.isEmpty() && this.spriteEffects.isEmpty())
                return;
            GraphicsUtils.sleep(Math.max(5, 33L
                    - (System.currentTimeMillis() - frameStart)));
        }
    }

    /** 执行菜单指令. */
    private boolean runCommand(String command, Player unit) {
        // Returns true when the command used up the hero's turn. A null label counts as done.
        if (command == null) {
            return true;
        }
        if (command.equals(Localizer.text("攻击"))) {
            // One living monster; a cancelled choice returns false and the hero picks a command
            // again.
            Player[] targets = selectTargets(this.monsters, false, 1);
            if (targets == null)
                return false;
            Fighter target = (Fighter) targets[0];
            if (target == null)
                return false;
            this.sortNeeded = true;
            this.resolveAttack(unit, target, false);
            return true;
        } else if (command.equals(Localizer.text("逃跑"))) {
            // Escape is only flagged here; update rolls it at its next call.
            if (this.escapeAllowed) {
                this.escapeRequested = true;
                return true;
            }
            // A refused escape falls through to return false.
            new MessageDialog2(Localizer.text("无法逃跑"), 2000).run();
        } else if (command.equals(Localizer.text("技能"))) {
            // statusMode 4 blocks skills here and hidden weapons further down.
            if (unit.statusMode == 4) {
                new MessageDialog2(Localizer.text("盲目中,无法使用技能!"), 2000).run();
                return false;
            }
            // 检查特技是否有暗器需求
            {
                InventoryEntry entry;
                if (unit == null) {
                    entry = null;
                } else {
                    // The skill list runs in a 176x208 frame; getChosen is null when nothing was
                    // picked, which ends in return false.
                    SkillMenu menu = new SkillMenu(unit);
                    FramePanel frame = new FramePanel(menu, GameScreen.offsetX,
                            GameScreen.offsetY, 176, 208);
                    frame.background = this.menuBackground;
                    frame.run();
                    needsRedraw = true;
                    entry = menu.getChosen();
                }
                if (entry != null) {
                    Potion potion = entry.skill;
                    // A skill with consumeCount needs an item equipped in slot 4 and enough of it
                    // in stock.
                    if (entry.skill.consumeCount != 0
                            && unit.getSlot((byte) 4) == null) {
                        new MessageDialog2(
                                Localizer.text("该技能需要暗器,需要装备暗器才能使用!"), -1)
                        .run();
                        return false;
                    }
                    if (entry.skill.consumeCount != 0
                            && unit.getSlot((byte) 4) != null) {
                        if (GameScene.gameState.countItemById(unit.getSlot(
                                (byte) 4).getId()) < entry.skill.consumeCount) {
                            new MessageDialog2(Localizer.text(
                                    "该技能需要暗器,暗器数量不足!")
                            , -1)
                                    .run();
                            return false;
                        }
                        // With passive 806 the stock must cover twice the count, because
                        // consumption is doubled below.
                        if (unit.hasSkill(SaveManager
                                .findPassive(806)))
                            if (GameScene.gameState.countItemById(unit
                                    .getSlot((byte) 4).getId()) < entry.skill.consumeCount << 1) {
                                new MessageDialog2(Localizer.text(
                                        "该技能需要暗器,暗器数量不足!")
                                , -1)
                                        .run();
                                return false;
                            }
                    }
                    Player[] targets;
                    // A self-target skill with count 0 skips selection and targets the caster.
                    if (entry.skill.kindId == Potion.SELF_TARGET
                            && entry.skill.getCount() == 0) {
                        targets = new Player[]{unit};
                    } else
                        targets = selectTargets(potion.getTargetType() == 1 ? this.monsters
                                : this.heroes, potion.includesDead(),
                                potion.getCount());
                    if (targets == null)
                        return false;
                    int consume = entry.skill.consumeCount;
                    int cost = entry.getCost();
                    // Passive 806 doubles consumption and MP cost, then passive 808 cuts the cost
                    // to 80%, rounded down. Example: cost 25 becomes 50, then 400 / 10 = 40.
                    if (unit.hasSkill(SaveManager.findPassive(806))) {
                        consume <<= 1;
                        cost <<= 1;
                    }
                    if (unit.hasSkill(SaveManager
                            .findPassive(808)))
                        cost = (cost << 3) / 10;
                    // Stock and MP are taken before the animation plays.
                    if (consume > 0)
                        GameScene.gameState.consumeArmor(
                                unit.getSlot((byte) 4).getId(),
                                consume);
                    // restoreMp with a negative amount spends MP.
                    unit.restoreMp(-cost);
                    this.sortNeeded = true;
                    {

                        {
                            if (unit != null && targets != null &&
                                    targets.length != 0 && entry != null) {
                                this.statusText = entry.skill.getName();
                                unit.setAction(1, 0);
                                this.waitForUnit(unit);
                                unit.setState(0);
                                this.flushFrame();
                                this.castSkill(unit, entry, targets);
                                // Kind 2 casters earn skill experience by agility band of 25
                                // points: agility 60 gives 3, and 225 or more gives 10. Skills at
                                // level 10 gain no more.
                                if (unit.objectType == 2) {
                                    int level;
                                    if (unit.getAgility() < 25)
                                        level = 1;
                                    else if (unit.getAgility() < 50)
                                        level = 2;
                                    else if (unit.getAgility() < 75)
                                        level = 3;
                                    else if (unit.getAgility() < 100)
                                        level = 4;
                                    else if (unit.getAgility() < 125)
                                        level = 5;
                                    else if (unit.getAgility() < 150)
                                        level = 6;
                                    else if (unit.getAgility() < 175)
                                        level = 7;
                                    else if (unit.getAgility() < 200)
                                        level = 8;
                                    else if (unit.getAgility() < 225)
                                        level = 9;
                                    else
                                        level = 10;
                                    if (entry.level < 10)
                                        entry.exp += level;
                                    // The message only shows when tryLevelUp succeeds.
                                    if (entry.exp >= entry.getExpToNext() &&
                                            entry.level < 10 && entry.tryLevelUp())
                                        new MessageDialog2(
                                                unit.name
                                                + Localizer.text("的") +
                                                entry.skill.getName()
                                                + Localizer
                                                .text("升级"),
                                                2000).run();
                                }
                                this.flushFrame();
                                this.statusText = null;
                            }
                        }
                    }
                    return true;
                }
            }
        } else if (command.equals(Localizer.text("物品"))) {
            {
                // Item list in a 176x208 frame; no selection falls through to return false.
                ItemListMenu itemMenu = new ItemListMenu();
                FramePanel frame = new FramePanel(itemMenu,
                        GameScreen.offsetX, GameScreen.offsetY,
                        176, 208);
                frame.background = this.menuBackground;
                frame.run();
                needsRedraw = true;
                {
                    BagItem bagItem;
                    if ((bagItem = itemMenu.getSelected()) != null) {
                        Player[] targets;
                        // Items target heroes; targetType -5 lets dead heroes be chosen, and
                        // singleTarget limits the choice to one, otherwise as many as there are
                        // heroes.
                        if ((targets = selectTargets(
                                this.heroes,
                                bagItem.targetType == -5,
                                bagItem.singleTarget ? 1
                                        : this.heroes.length)) == null)
                            return false;
                        // One item is removed once targets are confirmed, before its effect plays.
                        GameScene.gameState.removeItem(bagItem, 1);
                        this.sortNeeded = true;

                        {
                            {
                                if (unit != null && targets != null &&
                                        targets.length != 0 && bagItem != null) {
                                    this.statusText = bagItem.getName();
                                    unit.setAction(5, 0);
                                    this.waitForUnit(unit);
                                    unit.setState(0);
                                    this.flushFrame();
                                    this.useItem(unit, bagItem, targets);
                                    this.flushFrame();
                                    this.statusText = unit.name;
                                }
                            }
                        }
                        // An item with consumesTurn false gives the hero another command.
                        if (bagItem.consumesTurn)
                            return true;
                    }
                }
            }
        } else {
            if (command.equals(Localizer.text("商店"))) {
                // The shop opens at full game size with shopItemIds and never ends the turn.
                BuyMenu buy = new BuyMenu(
                        BattleScene.shopItemIds, true);
                FramePanel frame = new FramePanel(buy, GameScreen.offsetX,
                        GameScreen.offsetY, GameScreen.gameWidth,
                        GameScreen.gameHeight);
                frame.background = this.menuBackground;
                frame.run();
                needsRedraw = true;
                return false;
            }
            if (command.equals(Localizer.text("暗器"))) {
                if (unit.statusMode == 4) {
                    new MessageDialog2(Localizer.text("盲目中,无法使用暗器!"), 2000)
                    .run();
                    return false;
                }
                // The hidden weapon must be equipped and in stock.
                Armor armor = (Armor) unit.getHiddenWeapon();
                if (armor == null) {
                    new MessageDialog2(
                            Localizer.text("身上没有装备暗器,不能使用!")
                            , -1).run();
                    return false;
                }
                if (GameScene.gameState.countItem(armor) == 0) {
                    new MessageDialog2(armor.getName()
                            + Localizer.text("的数量不够!")
                            , -1).run();
                    return false;
                }
                this.statusText = armor.getName() + Localizer.text("剩余")
                        + GameScene.gameState.countItem(armor)
                        + Localizer.text("个");
                // Targets: 1, or 2 with passive 819, or every monster with passive 818; 818 is
                // checked last, so it wins when both are held.
                int targetCount = 1;
                if (unit.hasSkill(SaveManager
                        .findPassive(819)))
                    targetCount = 2;
                if (unit.hasSkill(SaveManager
                        .findPassive(818)))
                    targetCount = this.monsters.length;
                Player[] targets;
                if ((targets = selectTargets(this.monsters, false,
                        targetCount)) == null)
                    return false;
                // Targets are cast to Fighter for applyItemEffect; they all come from monsters.
                Fighter[] fighters = new Fighter[targets.length];
                {
                    for (int i = 0; i < fighters.length; i++)
                        fighters[i] = (Fighter) targets[i];
                    // With passive 806 each throw takes two from stock instead of one.
                    int perTarget = 1;
                    if (unit.hasSkill(SaveManager
                            .findPassive(806)))
                        perTarget = 2;
                    GameScene.gameState.removeItem(armor,
                            perTarget);
                    this.sortNeeded = true;

                    {
                        {
                            if (unit != null &&
                                    fighters.length != 0 &&
                                    armor != null) {
                                this.statusText = armor
                                        .getName();
                                unit.setAction(4, 0);
                                this.waitForUnit(unit);
                                unit.setState(0);
                                this.flushFrame();
                                this.applyItemEffect(
                                        unit,
                                        armor,
                                        fighters,
                                        false);
                                this.flushFrame();
                                this.statusText = null;
                            }
                        }
                    }
                }
                return true;
            }
            if (command.equals(Localizer.text("待机"))) {
                return true;
            }
        }

        // Any other outcome, such as a skill menu closed without a choice or an item that does not
        // end the turn, keeps the turn going.
        return false;
    }

    /** 将暗器伤害展示出来. */
    private void applyItemEffect(Player user, Armor item, Fighter[] targets,
            boolean closeUp) {
        // Plays the hidden-weapon animation r701 over every target, mirrored when the user faces
        // direction 0, and applies item.apply to every target at each new trigger frame.
        if (user == null || item == null || targets == null) {
            return;
        }
        Animation2 anim = Animation2.load("r701");
        Animation animInstance = null;
        if (anim != null) {
            animInstance = anim.copyPart(0,
                    user.getFacing() == 0);
            animInstance.start(0);
        }
        int lastFrame = -1;
        // Works like castSkill: each new trigger frame hits every target once. With closeUp set,
        // only the user and the targets are drawn, on a cleared screen.
        while (animInstance != null && !animInstance.isFinished()) {
            long frameStart = System.currentTimeMillis();
            this.updateEffects();
            animInstance.advance();
            // comboCount grows once per trigger frame, not once per target.
            if (animInstance.triggered() && lastFrame != animInstance.currentFrame()) {
                this.comboCount++;
                needsRedraw = true;
                for (int i = 0; i < targets.length; i++) {
                    Fighter target = targets[i];
                    if (target.objectType == 3) {
                        target.setAction(2, 0);
                        target.playAnimation(0, -1);
                    } else {
                        target.setAction(6, 0);
                        target.playAnimation(0, -1);
                    }
                    lastFrame = animInstance.currentFrame();
                    Loader loader = new Loader(this.hitAnim);
                    loader.play(0, 0, 0, target.getFacing() == 0);
                    loader.posX = target.posX;
                    loader.posY = target.posY
                            - target.spriteHeight / 2;
                    this.spriteEffects.addElement(loader);
                    // results[1] is the amount shown; when a kind 2 unit hits a kind 3 one it is
                    // also added to the Fighter's damageTaken under the user's roleIndex.
                    int[] results = item.apply(user, target);
                    if (user.objectType == 2 &&
                            target.objectType == 3)
                        ((Fighter) target)
                        .addDamageTaken(user.roleIndex,
                                results[1]);
                    if (results[1] != 0) {
                        DrawableLabel label = createNumberEffect(
                                results[1],
                                SaveManager.numBigImage,
                                target.posX, target.posY,
                                target.getFacing());
                        this.floatingLabels.addElement(label);
                    }
                    // Status codes 0 and 6 get no label.
                    if (results[0] != 0 &&
                            results[0] != 6) {
                        DrawableLabel label = createStatusEffect(
                                results[0],
                                target.posX, target.posY);
                        this.floatingLabels.addElement(label);
                    }
                }
            }
            {
                Graphics graphics = GameScreen.graphics;
                if (closeUp) {
                    for (int i = 0; i < targets.length; i++) {
                        Fighter target = targets[i];
                        GameScreen.clearScreen(graphics);
                        target.paint(graphics, target.posX, target.posY);
                        user.paint(graphics, user.posX, user.posY);
                        this.drawNumberEffects(graphics);
                        this.drawSpriteEffects(graphics);
                    }
                } else {
                    this.paintAtPosition(graphics);
                }
                // The effect animation is drawn over every target.
                for (int i = 0; i < targets.length; i++) {
                    Fighter target = targets[i];
                    animInstance.paint(graphics, target.posX, target.posY);
                }
                GameScreen.instance.flushGraphics();
                GraphicsUtils.sleep(Math.max(5, 33L
                        - (System.currentTimeMillis() - frameStart)));
            }
        }
        // When the animation had no trigger frame, each target is hit once after it: a
        // non-negative amount shows as a number, a negative one goes to createStatusEffect.
        if (lastFrame == -1) {
            for (int i = 0; i < targets.length; i++) {
                Fighter target = targets[i];
                int amount;
                DrawableLabel label;
                if ((amount = item.apply(user, target)[1]) >= 0)
                    label = createNumberEffect(amount,
                            SaveManager.numBigImage,
                            target.posX, target.posY,
                            user.getFacing());
                else
                    label = createStatusEffect(amount, target.posX,
                            target.posY);
                this.floatingLabels.addElement(label);
            }
        }
        // Death handling per target: kind 2 plays action 7 and waits, a unit with animation 3
        // plays it, others get state -1 and the die effect.
        for (int i = 0; i < targets.length; i++) {
            Fighter target = targets[i];
            if (target.handleDeath()) {
                if (target.objectType == 2) {
                    target.playAnimation(7, 0);
                    this.waitForUnit(target);
                } else if (target.hasAnimation(3))
                    target.playAnimation(3, 0);
                else {
                    target.setState(-1);
                    this.playAnim(
                            this.dieAnim.copyPart(0, false),
                            target.posX, target.posY);
                }
            } else {
                targets[i].playAnimation(0, -1);
            }
        }
    }

    /** 选择目标. */
    private Player[] selectTargets(Player[] units, boolean includeDead, int count) {
        // Interactive target choice over units, starting on the first unit that qualifies. Key 5
        // returns the highlighted group, key -7 returns null, and null is returned at once when
        // nothing qualifies.
        if (units == null)
            return null;
        int index = nextIndex(units, -1, includeDead);
        if (index == -1)
            return null;
        Player[] selected = pickTargets(units, index, count, includeDead);
        while (true) {
            long frameStart = System.currentTimeMillis();
            int action = GameScreen.takePendingKey();

            switch (action) {
            default:
                break;
            case -7:
                return null;
            case Canvas.KEY_NUM2:
                {
                    {
                        {
                            int found;
                            if (units != null) {
                                // Steps backwards, going round to the end. After a full lap
                                // without a match, the index stays as it was.
                                int k = (index - 1 + units.length) % units.length;
                                int tries = 0;
                                while (true) {
                                    if (tries >= units.length) {
                                        found = index;
                                        break;
                                    }
                                    Player candidate = units[k];
                                    if (candidate != null && (includeDead || !candidate.handleDeath())) {
                                        found = k;
                                        break;
                                    }
                                    tries++;
                                    k = (k - 1 + units.length) % units.length;
                                }
                            } else {
                                found = -1;
                            }
                            index = found;
                        }
                    }
                    // The group is rebuilt from the new index with the same count and filter.
                    selected = pickTargets(units, index, count, includeDead);
                    break;
                }
            case Canvas.KEY_NUM5:
                return selected;
            case Canvas.KEY_NUM8:
                // Key 8 moves forward to the next qualifying unit through nextIndex.
                index = nextIndex(units, index, includeDead);
                selected = pickTargets(units, index, count, includeDead);
                break;
            }
            updateEffects();
            paintAtPosition(GameScreen.graphics);
            // Each selected unit gets a pointer, and kind 3 units also get an HP bar.
            if (selected != null)
                for (int i = 0; i < selected.length; i++) {
                    {
                        Graphics graphics = GameScreen.graphics;
                        {
                            Player unit = selected[i];
                            {
                                {
                                    // The counter advances once per drawn unit, so the bob runs
                                    // faster with more targets.
                                    pointerFrame = (pointerFrame + 1) % 20;
                                    if (this.pointerImage != null &&
                                            unit != null) {
                                        switch (unit.objectType) {
                                        default:
                                            break;
                                        case 2:
                                            // Kind 2 units get the mirrored pointer at the left of
                                            // the sprite, kind 3 units the plain one at the right.
                                            GraphicsUtils.drawImage(
                                                    graphics,
                                                    this.pointerImage,
                                                    Sprite.TRANS_MIRROR,
                                                    unit.posX
                                                            - unit.spriteWidth
                                                            / 2
                                                            + this.pointerFrame
                                                            / 5,
                                                    unit.posY
                                                            - unit.spriteHeight
                                                            / 2,
                                                    Graphics.BOTTOM | Graphics.RIGHT);
                                            break;
                                        case 3:
                                            graphics.drawImage(
                                                    this.pointerImage,
                                                    unit.posX
                                                            + unit.spriteWidth
                                                            / 2
                                                            - this.pointerFrame
                                                            / 5,
                                                    unit.posY
                                                            - unit.spriteHeight
                                                            / 2,
                                                    Graphics.BOTTOM
                                                    | Graphics.LEFT);
                                        }
                                        if (unit.objectType == 3) {
                                            {
                                                if (unit != null) {
                                                    // 40 px HP bar above the Fighter: the fill is 40 *
                                                    // hp% / 100 - 2 wide, so 50% gives 18 px inside a
                                                    // 39x6 frame.
                                                    int bx = unit.posX - 20;
                                                    int by = unit.posY - 7;
                                                    graphics.setColor(0xff00);
                                                    graphics.fillRect(bx + 1, by + 1,
                                                            40 * unit.getHpPercent()
                                                            / 100 - 2, 5);
                                                    graphics.setColor(0);
                                                    graphics.drawRect(bx, by, 39, 6);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            GameScreen.instance.flushGraphics();
            GraphicsUtils.sleep(Math.max(5, 33L
                    - (System.currentTimeMillis() - frameStart)));
        }
    }

    /**
     * Walks forward from start, going back to the start after the end, and collects up to count
     * units, skipping dead ones unless includeDead is set. start must be a valid index. Returns
     * null when nothing qualifies.
     */
    private static Player[] pickTargets(Player[] units, int start, int count,
            boolean includeDead) {
        if (units == null || count <= 0) {
            return null;
        }
        Vector picked = new Vector();
        int added = 0;
        int k = 0;
        // k counts visited slots so the walk stops after one lap even when fewer than count
        // qualify.
        while (k < units.length) {
            Player unit = units[start];
            if (includeDead
                    || !unit.handleDeath()) {
                picked.addElement(unit);
                if (++added == count)
                    break;
            }
            k++;
            start = (start + 1) % units.length;
        }
        if (picked.size() == 0) {
            return null;
        }
        Player[] result = new Player[picked.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = (Player) picked.elementAt(i);
        return result;
    }

    /**
     * Returns a random living unit chosen with randomBelow, or null when none is alive.
     */
    private static Player pickRandomAlive(Player[] units) {
        Vector alive;
        if ((alive = aliveUnits(units)) == null || alive.size() == 0)
            return null;
        return (Player) alive.elementAt(GraphicsUtils
                .randomBelow(alive.size()));
    }

    /**
     * Picks count distinct living units: all of them when count covers the living, otherwise one
     * pickBestTarget call per slot, with each chosen unit removed before the next pick.
     */
    private Player[] pickTargetsBy(Player[] units, int count, Fighter source) {
        Vector alive;
        if ((alive = aliveUnits(units)) == null || alive.size() == 0)
            return null;
        if (count >= alive.size()) {
            Player[] result = new Player[alive.size()];
            for (int i = 0; i < result.length; i++)
                result[i] = (Player) alive.elementAt(i);
            return result;
        }
        Player[] result = new Player[count];
        for (int i = 0; i < result.length; i++) {
            Player[] candidates = new Player[alive.size()];
            for (int j = 0; j < alive.size(); j++)
                candidates[j] = (Player) alive.elementAt(j);
            result[i] = pickBestTarget(candidates, source);
            alive.removeElement(result[i]);
        }

        return result;
    }

    /**
     * Target choice depends on source.targetRule: 1 is the highest current HP, 2 is the lowest
     * defense, 3 is a unit whose roleIndex is the index of the source's largest damageTaken (the
     * last such unit wins), and any other value is random. For 1 and 2, ties keep the earlier unit.
     */
    private static Player pickBestTarget(Player[] units, Fighter source) {
        Vector alive;
        if ((alive = aliveUnits(units)) == null || alive.size() == 0)
            return null;
        // aliveUnits fills the list from the end of units backwards, so a tie in rules 1 and 2
        // goes to the later unit in units, and rule 3's last match is the earliest one in units.
        Player[] list = new Player[alive.size()];
        for (int i = 0; i < list.length; i++)
            list[i] = (Player) alive.elementAt(i);
        if (list.length == 0)
            return null;
        if (list.length == 1)
            return list[0];
        Player best = list[0];
        switch (source.targetRule) {
        default:
            best = list[GraphicsUtils.randomBelow(list.length)];
            break;
        case 1:
            for (int i = 0; i < list.length; i++)
                if (list[i].getCurrentHp() > best.getCurrentHp())
                    best = list[i];
            break;
        case 2:
            for (int i = 0; i < list.length; i++)
                if (list[i].getDefense() < best.getDefense())
                    best = list[i];
            break;
        case 3:
            {
                // Index of the largest damageTaken, the first one on ties; it is compared with
                // roleIndex, so damageTaken is read as indexed by role.
                int bestStat = 0;
                for (int i = 1; i < source.damageTaken.length; i++)
                    if (source.damageTaken[i] > source.damageTaken[bestStat])
                        bestStat = i;
                for (int i = 0; i < list.length; i++)
                    if (list[i].roleIndex == bestStat)
                        best = list[i];
            }
            break;
        }
        return best;
    }

    /**
     * Collects non-null living units from last to first. A null or empty array gives null; an
     * array with no living unit gives an empty Vector.
     */
    private static Vector aliveUnits(Player[] units) {
        if (units == null || units.length == 0) {
            return null;
        }
        Vector alive = new Vector();
        for (int i = units.length - 1; i >= 0; i--) {
            if (units[i] != null && !units[i].handleDeath()) {
                alive.addElement(units[i]);
            }
        }
        return alive;
    }

    /** 获取下一个存活单位的索引. */
    private static int nextIndex(Player[] units, int current, boolean includeDead) {
        // Returns the index after current, going round to the start, of the first unit that is
        // alive, or of any unit when includeDead is set. With current -1 the search starts at 0.
        if (units == null) {
            return -1;
        }
        int next = (current + 1) % units.length;
        {
            int tries = 0;
            while (tries < units.length) {
                Player unit = units[next];
                if (includeDead
                        || !unit.handleDeath()) {
                    return next;
                }
                tries++;
                next = (next + 1) % units.length;
            }
            // After a full lap with no match, next is back where it started and that index is
            // returned rather than -1.
            return next;
        }
    }

    /**
     * A null array counts as defeated; the elements themselves must be non-null.
     */
    private static boolean allDefeated(Player[] units) {
        if (units == null) {
            return true;
        }
        for (int i = 0; i < units.length; i++)
            if (!units[i].handleDeath())
                return false;
        return true;
    }

    /** 失败该如何结算. */
    private boolean onDefeat() {
        // Handles a wiped party: a purchase through ServiceMenu.purchase(6) revives it and the
        // battle continues, otherwise the battle ends.
        this.statusText = Localizer.text("战斗失败!");
        this.battleResult = 2;
        // 判断是否可以失败
        if (this.lossAllowed)
            new MessageDialog2(Localizer.text("提示:本场战斗允许失败!")
            , -1).run();
        // 复活问题
        if (ServiceMenu.purchase(6)) {
            // Revive: every hero is fully restored and set back to state 0.
            for (int i = 0; i < this.heroes.length; i++) {
                this.heroes[i].fullRestore();
                this.heroes[i].resetSprite();
                this.heroes[i].setState(0);
            }
            // Living monsters lose half their current HP, rounded down: 81 HP loses 40.
            for (int i = 0; i < this.monsters.length; i++)
                if (!this.monsters[i].handleDeath())
                    this.monsters[i].heal(-this.monsters[i]
                            .getCurrentHp() / 2);
            return false;
        } else {
            // Losing a battle that does not allow it sets halted on the game state.
            if (!this.lossAllowed)
                GameScene.gameState.halted = true;
            return true;
        }
    }

    /** 获取战斗掉落物. */
    private Item[] rollDrops() {
        // 判断奖励是否可以获得
        if (this.heroes[0].getLevel() > Player.averageLevel(this.monsters) + 5)
            return null;
        // The drop table is loaded lazily the first time a roll succeeds, at most once per call.
        short[][] table = null;
        Vector drops = new Vector();
        for (int i = 0; i < this.monsters.length; i++) {
            Fighter fighter = this.monsters[i];
            // The chance is scaled by the first party member's base magic: up to 40 gives a third,
            // up to 60 two thirds, 61 to 80 unchanged, over 80 six fifths. The drop purchase and
            // hard mode then each double it. Example: 30 with magic 50 gives 20, and both
            // doublings give 80.
            int chance = fighter.dropChance;
            if (GameScene.gameState.party[0].getBaseMagic() <= 40)
                chance /= 3;
            else if (GameScene.gameState.party[0].getBaseMagic() <= 60)
                chance = (chance << 1) / 3;
            else if (GameScene.gameState.party[0].getBaseMagic() > 80 &&
                    GameScene.gameState.party[0]
                            .getBaseMagic() > 80)
                chance = chance * 6 / 5;
            if (ServiceMenu.dropBoostBought)
                chance <<= 1;
            if (GameScene.gameState.hardMode)
                chance <<= 1;
            // Each monster rolls on its own, and one success adds one random item from its table
            // row.
            if (GraphicsUtils.randomBelow(100) <= chance) {
                if (table == null)
                    table = BattleScene.loadDropTable();
                // If the table cannot be loaded, the method returns null and no drops are given,
                // including earlier successes.
                if (table == null)
                    return null;
                Vector candidates;
                // A monster with no row, or a row of unknown items, drops nothing.
                if ((candidates = BattleScene.dropsFor(fighter.id, table)) == null ||
                        candidates.size() <= 0)
                    continue;
                drops.addElement(candidates.elementAt(GraphicsUtils.randomBelow(candidates
                        .size())));
            }
        }

        // No successful roll gives null rather than an empty array, which update treats as no
        // drops.
        if (drops.size() == 0)
            return null;
        else {
            Item[] items = new Item[drops.size()];
            for (int i = 0; i < items.length; i++)
                items[i] = (Item) drops.elementAt(i);
            return items;
        }
    }

    /** 查找出id对应的条目. */
    private static Vector dropsFor(int id, short[][] table) {
        // Finds the first row whose first entry equals id and returns the items named in the rest
        // of it. Ids SaveManager.getItem cannot resolve are skipped, so the Vector may be empty;
        // null when no row matches.
        if (table == null)
            return null;
        for (int i = 0; i < table.length; i++) {
            short[] row;
            if ((row = table[i]) == null || row.length == 0 ||
                    row[0] != id)
                continue;

            {
                Vector items = new Vector();
                {
                    Item item;
                    for (int j = 1; j < row.length; j++)
                        if ((item = SaveManager.getItem(row[j])) != null)
                            items.addElement(item);

                    return items;
                }
            }
        }
        return null;
    }

    /** 加载掉落表. */
    private static short[][] loadDropTable() {
        // Reads /d.dat as a short row count, then per row a short id, a byte item count and that
        // many short item ids. A read error, a missing file or a count of zero or less gives null.
        byte[] data;
        if ((data = GraphicsUtils.readResource("/d.dat")) == null)
            return null;
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);

        {
            try {
                short count;
                if ((count = input.readShort()) <= 0) {
                    return null;
                } else {
                    short[][] table = new short[count][];
                    for (int i = 0; i < table.length; i++) {
                        short id = input.readShort();
                        short extra;
                        // readByte is signed, so a count byte above 127 reads as negative and the
                        // row keeps only its id.
                        if ((extra = input.readByte()) <= 0) {
                            table[i] = new short[1];
                            table[i][0] = id;
                            continue;
                        }
                        table[i] = new short[extra + 1];
                        table[i][0] = id;
                        for (int j = 1; j < table[i].length; j++)
                            table[i][j] = input.readShort();
                    }
                    return table;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Both streams are closed on every path, including the early return for a bad
                // count.
                GraphicsUtils.closeQuietly(stream);
                GraphicsUtils.closeQuietly(input);
            }
            return null;
        }
    }

    /** 潜能增加, 根据等级差距. */
    private int calcPotentialGain() {
        // Sums potentialReward over all monsters and scales it by the level gap the same way as
        // experience, but with no doubling. Scaling applies only while monsters average less than
        // 5 levels above the heroes. Example: total 50, monsters 8, heroes 10 gives -2 * 50 / 5 +
        // 50 = 30, or 15 without the purchase; monsters 14 against heroes 10 leave the plain 50.
        int total = 0;
        for (int i = 0; i < this.monsters.length; i++)
            total += this.monsters[i].potentialReward;
        int monsterLevel = Player.averageLevel(this.monsters);
        int heroLevel = Player.averageLevel(this.heroes);
        if (monsterLevel - 5 < heroLevel)
            total = (monsterLevel - heroLevel) * total / 5 + total;
        if (!ServiceMenu.potionBought)
            total /= 2;
        return Math.max(0, total);
    }

    /** 金币增加, 根据等级差距. */
    private int calcGoldGain() {
        // The gold sum is only reduced when monsters average below the heroes, never raised.
        // Example: 100 gold, monsters 7, heroes 10 gives -3 * 100 / 5 + 100 = 40, halved to 20
        // without the gold purchase. A gap of 5 or more gives 0 or less, clamped to 0.
        int total = 0;
        for (int i = 0; i < this.monsters.length; i++)
            total += this.monsters[i].goldReward;
        int monsterLevel = Player.averageLevel(this.monsters);
        int heroLevel = Player.averageLevel(this.heroes);
        if (monsterLevel < heroLevel)
            total = (monsterLevel - heroLevel) * total / 5 + total;
        if (!ServiceMenu.goldBoostBought)
            total /= 2;
        return Math.max(0, total);
    }

    /**
     * Full melee exchange: an optional assist throw, the step-in, the defender's first strike, the
     * main blow, then either damage return or a counter, up to two follow-up blows and the walk
     * back. A forced attack skips the assist, the movement, the first strike, the counter and the
     * follow-ups.
     */
    private void resolveAttack(Player attacker, Player defender, boolean forced) {
        if (attacker == null) {
            return;
        }
        boolean lands = false;
        int savedX = attacker.posX;
        int savedY = attacker.posY;
        Player helper = null;
        int helped = 0;
        // Assist check: the first other living, ready member of heroes whose equipped
        // accessory is still in stock throws it at the defender before the main attack. This only
        // happens on a normal attack (forced false).
        if (!forced)
            for (int i = 0; i < this.heroes.length; i++) {
                Player candidate;
                if ((candidate = this.heroes[i]).roleIndex != attacker.roleIndex &&
                        !candidate.handleDeath() &&
                        candidate.isReady() &&
                        GameScene.gameState.countItem(candidate.getHiddenWeapon()) > 0) {
                    helped = 1;
                    helper = candidate;
                    break;
                }
            }
        {
            boolean critical;
            if (helped != 0 &&
                    helper != null) {
                Armor armor = (Armor) helper.getHiddenWeapon();
                // One item is taken from stock for the assist.
                GameScene.gameState.removeItem(armor, 1);
                if (armor != null) {
                    this.statusText = helper.name + "来帮忙";
                    this.playAnim(this.counterAnim.copyPart(0, false),
                            helper.posX, helper.posY
                            - helper.spriteHeight / 2);
                    helper.setAction(4, 0);

                    {
                        {
                            this.waitForUnit(helper);
                            helper.setState(0);
                            this.flushFrame();
                            this.applyItemEffect(
                                    helper,
                                    armor,
                                    new Fighter[]{(Fighter) defender},
                                    true);
                            this.flushFrame();
                        }
                    }
                }
            }
            // If the assist killed the defender, the main attack is skipped before the attacker
            // moves.
            if (defender.handleDeath())
                return;
            if (!forced) {
                attacker.setAction(8, 0);
                waitForUnit(attacker);
                // The attacker is moved next to the defender for the attack: 70 px to the right
                // for kind 2 with roleIndex 3, otherwise 50 px. savedX and savedY put it back
                // afterwards on every exit path.
                if (attacker.objectType == 2 &&
                        attacker.roleIndex == 3)
                    attacker.posX = defender.posX + 70;
                else
                    attacker.posX = defender.posX + 50;
                attacker.posY = defender.posY;
            }
            critical = attacker.rollCritical(defender);
            // lands is true if either the hit roll or the critical roll succeeds. It is passed to
            // exchangeBlows as its hit flag, while critical is passed as the flag that doubles
            // damage.
            if (attacker.rollAttackHit(defender) || critical)
                lands = true;
            // A successful first strike plays before the attacker's blow; if it kills the
            // attacker, the attacker is put back, the method waits for sprites and ends.
            if (defender.rollFirstStrike(attacker) &&
                    !forced) {
                this.statusText = defender.name + Localizer.text("的先制反击");
                this.playAnim(this.counterAnim.copyPart(0, false),
                        defender.posX +
                                (defender.getFacing() == 0 ? defender.spriteWidth / 2
                                        : -defender.spriteWidth / 2),
                                defender.posY - defender.spriteHeight / 2);
                defender.setPhase(1);
                this.exchangeBlows(defender, attacker, false, true);
                defender.playAnimation(0, -1);
                if (attacker.handleDeath()) {
                    attacker.posX = savedX;
                    attacker.posY = savedY;
                    attacker.playAnimation(7, 0);
                    this.flushFrame();
                    this.waitEffects();
                    this.waitForUnit(attacker);
                    if (helped != 0 &&
                            helper != null)
                        this.waitForUnit(helper);
                    return;
                }
            }
            attacker.setPhase(1);
            this.exchangeBlows(attacker, defender, critical, lands);
            // The counter roll is made even when damage return runs instead, and a true roll still
            // blocks the follow-up blows.
            boolean countered = defender.rollCounter(attacker);
            // Damage return: a kind 3 defender whose damageReturn exceeds the attacker's resistance
            // sends back that many percent of the attacker's damage, unless the attacker holds
            // item 825. Example: damage 40, damageReturn 30, resistance 10 gives 40 * 20 / 100 = 8.
            if (!defender.handleDeath() &&
                    lands &&
                    defender.objectType == 3 &&
                    ((Fighter) defender).damageReturn -
                            attacker.getDamageReturnResist() > 0) {
                {
                    Item rebuke;
                    if ((rebuke = SaveManager.getItem(825)) == null ||
                            !attacker.hasSkill(rebuke)) {
                        this.playAnim(
                                this.returnAnim.copyPart(0, false),
                                defender.posX +
                                        (defender.getFacing() == 0 ? defender.spriteWidth / 2 : -defender.spriteWidth / 2),
                                        defender.posY - defender.spriteHeight / 2);
                        attacker.setAction(6, 0);
                        int dmg = attacker.calcDamageTo(defender) *
                                (((Fighter) defender).damageReturn -
                                        attacker.getDamageReturnResist()) / 100;
                        attacker.heal(-dmg);
                        {
                            DrawableLabel label = createCritEffect(
                                    dmg,
                                    SaveManager.numBigImage,
                                    this.critImage,
                                    attacker.posX, attacker.posY, attacker.getFacing());
                            this.floatingLabels.addElement(label);
                        }
                        if (!attacker.handleDeath())
                            attacker.playAnimation(0, -1);
                        else
                            attacker.playAnimation(7, 0);
                        needsRedraw = true;
                        this.waitForUnit(attacker);
                        this.waitEffects();
                    }
                }
            } else if (countered &&
                    !defender.handleDeath() &&
                    !forced) {
                this.comboCount = 0;
                this.statusText = defender.name + Localizer.text("的反击");
                this.playAnim(this.counterAnim.copyPart(0, false),
                        defender.posX,
                        defender.posY - defender.spriteHeight / 2);
                defender.setPhase(1);
                this.exchangeBlows(defender, attacker, false, true);
                this.waitEffects();
                defender.playAnimation(0, -1);
                this.statusText = attacker.name;
            }
            // Follow-up blows: each extra blow needs a new combo roll and the defender still
            // alive, so there are at most two extra blows after the first.
            if (!attacker.handleDeath() &&
                    attacker.rollCombo(defender) &&
                    !forced &&
                    !countered &&
                    !defender.handleDeath() &&
                    lands) {
                boolean critical2 = attacker.rollCritical(defender);
                boolean hit2 = attacker.rollAttackHit(defender)
                        || critical2;
                attacker.setPhase(2);
                this.exchangeBlows(attacker, defender, critical2, hit2);
                if (!attacker.handleDeath() &&
                        attacker.rollCombo(defender) &&
                        !defender.handleDeath() &&
                        hit2) {
                    boolean critical3 = attacker.rollCritical(defender);
                    boolean hit3 = attacker.rollAttackHit(defender)
                            || critical3;
                    attacker.setPhase(3);
                    this.exchangeBlows(attacker, defender, critical3, hit3);
                }
            }
            // A living attacker plays action 9, returns to its saved position and then plays
            // action 11.
            if (!forced &&
                    !attacker.handleDeath()) {
                attacker.setAction(9, 0);
                this.waitForUnit(attacker);
                {
                    attacker.posX = savedX;
                    attacker.posY = savedY;
                    attacker.setAction(11, 0);
                    this.waitForUnit(attacker);
                }
            }
            // A dead attacker plays action 7 at its saved position.
            if (!attacker.handleDeath())
                attacker.playAnimation(0, -1);
            else {
                attacker.playAnimation(7, 0);
                attacker.posX = savedX;
                attacker.posY = savedY;
            }
            // Final repaint, then the method waits for labels and for the attacker's and helper's
            // sprites.
            this.flushFrame();
            this.waitEffects();
            this.waitForUnit(attacker);
            if (helped != 0 &&
                    helper != null)
                this.waitForUnit(helper);
            return;
        }
    }

    /** 将当前画面刷新到屏幕上. */
    private void flushFrame() {
        this.paintAtPosition(GameScreen.graphics);
        GameScreen.instance.flushGraphics();
    }

    /**
     * This is the attack routine for Fighter units. With forced set it is an attack forced by a
     * status: the attacker does not move, and there is no pre-emptive strike, counter or chain.
     */
    private void resolveMonsterAttack(Fighter attacker, Player defender,
            boolean forced) {
        if (attacker == null)
            return;
        int savedX = attacker.posX;
        int savedY = attacker.posY;
        if (!forced) {
            // The Fighter steps to 50 px left of the defender, and one frame is drawn there before
            // any blow.
            attacker.posX = defender.posX - 50;
            attacker.posY = defender.posY;

            {
                this.paintAtPosition(GameScreen.graphics);
                GameScreen.instance.flushGraphics();
            }
        }
        {
            // One hit roll is made up front and used for the opening blow.
            boolean hitA = attacker.rollAttackHit(defender);
            boolean firstStrike = defender.rollFirstStrike(attacker);
            // The defender rolls its critical against the attacker for the pre-emptive strike.
            boolean counterCritical = defender.rollCritical(attacker);
            if (firstStrike && !forced) {
                statusText = defender.name + Localizer.text("的先制反击");
                playAnim(this.counterAnim.copyPart(0, false), defender.posX + (defender.getFacing() != 0 ? -(defender.spriteWidth / 2) : defender.spriteWidth / 2), defender.posY - defender.spriteHeight / 2);
                defender.setPhase(1);
                exchangeBlows(defender, attacker, counterCritical, hitA);
                // The defender is set back to state 0 after its strike; if the strike killed the
                // Fighter, the method returns before the Fighter is moved back.
                defender.setState(0);
                if (attacker.handleDeath()) {
                    return;
                }
            }
            attacker.setPhase(1);
            exchangeBlows(attacker, defender, false, hitA);
            boolean countered = defender.rollCounter(attacker);
            if (!forced && countered && !defender.handleDeath()) {
                comboCount = 0;
                statusText = defender.name + Localizer.text("的反击");
                playAnim(counterAnim.copyPart(0, false), defender.posX, defender.posY - defender.spriteHeight / 2);
                defender.setPhase(1);
                exchangeBlows(defender, attacker, false, true);
                waitEffects();
                defender.setState(0);
                flushFrame();
                statusText = attacker.name;
            }
            // A chain needs a landed first hit and no counter-attack. Each further link rolls
            // rollCombo again, so there are at most two extra blows.
            if (attacker.rollCombo(defender) && !forced && !defender.handleDeath() && !countered && hitA) {
                statusText = attacker.name + Localizer.text("的连击");
                boolean hitB = attacker.rollAttackHit(defender);
                attacker.setPhase(1);
                exchangeBlows(attacker, defender, false, hitB);
                if (attacker.rollCombo(defender) && !defender.handleDeath() && hitB) {
                    statusText = attacker.name + Localizer.text("的连击");
                    boolean hitC = attacker.rollAttackHit(defender);
                    attacker.setPhase(1);
                    exchangeBlows(attacker, defender, false, hitC);
                }
                statusText = attacker.name;
            }
            // Only non-forced attacks moved the Fighter, so only they restore its position.
            if (!forced) {
                attacker.posX = savedX;
                attacker.posY = savedY;
            }
            if (!attacker.handleDeath()) {
                attacker.setState(0);
            }
        }
    }

    /** 创建向上弹跳的数字飘字. */
    private static DrawableLabel createNumberEffect(int value, Image digits,
            int x, int y, int facing) {
        // The label starts at (x, y) with its ground line at y, rises at 8 px per step under
        // gravity 1, and drifts 1 px per step to the right when facing is 1, otherwise to the
        // left. With these values it peaks 28 px up, lands, bounces twice and is removed once at
        // rest.
        DrawableLabel label = new DrawableLabel(value, digits);
        label.posX = x;
        label.posY = y;
        label.groundY = y;
        label.velocityY = -8;
        label.gravity = 1;
        if (facing == 1)
            label.velocityX = 1;
        else
            label.velocityX = -1;
        return label;
    }

    /** 创建带附加图片的数字飘字. */
    private static DrawableLabel createCritEffect(int value, Image digits,
            Image overlay, int x, int y, int facing) {
        // Same motion as createNumberEffect; the only difference is that overlay is handed to the
        // label.
        DrawableLabel label = new DrawableLabel(value, digits, overlay);
        label.posX = x;
        label.posY = y;
        label.groundY = y;
        label.velocityY = -8;
        label.gravity = 1;
        if (facing == 1)
            label.velocityX = 1;
        else
            label.velocityX = -1;
        return label;
    }

    /**
     * Turns a status code into a label with its name; returns null when Item.effectName gives
     * null.
     */
    private static DrawableLabel createStatusEffect(int value, int x, int y) {
        return createTextEffect(Item.effectName(value), x, y);
    }

    /** 创建红色文字飘字. */
    private static DrawableLabel createTextEffect(String text, int x, int y) {
        if (text == null)
            return null;
        // Red text label with the same rise and gravity as number labels.
        DrawableLabel label = new DrawableLabel(text, 0xFF0000);
        label.posX = x;
        label.posY = y;
        label.groundY = y;
        label.velocityY = -8;
        label.gravity = 1;
        return label;
    }

    /** 攻击效果展示. */
    private void exchangeBlows(Player attacker, Player defender,
            boolean critical, boolean hit) {
        // Plays the attacker's current animation to its end and deals damage on its hit frames;
        // nothing happens when either unit is null or the defender is already dead.
        if (attacker == null || defender == null)
            return;
        if (defender.handleDeath())
            return;
        int lastHitFrame = -1;
        // This relies on attacker.anim being set, because its hit count is the divisor for
        // per-hit damage.
        int hits = attacker.anim.getHitCount();
        int elementRolled = 0;
        // Damage is split across the attack animation's hit frames. lastHitFrame holds the last
        // frame that dealt damage, so a hit frame that stays on screen for several ticks is only
        // counted once. Example: calcDamageTo 25 with 3 hits gives 8 per hit; with the critical
        // flag it is 50 / 3 = 16. Each hit deals at least 1.
        while (!attacker.isFinished()) {
            long frameStart = System.currentTimeMillis();
            updateEffects();
            if (attacker.isHitFrame() &&
                    lastHitFrame != attacker.frameIndex() &&
                    hit) {
                comboCount++;
                needsRedraw = true;
                // Kind 3 defenders flinch with action 2, others with action 6.
                if (defender.objectType == 3) {
                    defender.setAction(2, 0);
                    defender.playAnimation(0, -1);
                } else {
                    defender.setAction(6, 0);
                    defender.playAnimation(0, -1);
                }
                lastHitFrame = attacker.frameIndex();
                // A hit sprite is spawned at the defender's middle height.
                Loader loader = new Loader(hitAnim);
                loader.setAction(0, 0);
                loader.posX = defender.posX;
                loader.posY = defender.posY -
                        defender.spriteHeight / 2;
                spriteEffects.addElement(loader);

                int amount = Math.max(
                        1,
                        (critical ? attacker.calcDamageTo(defender) << 1 : attacker.calcDamageTo(defender))
                                / hits);
                if (attacker.objectType == 2 &&
                        defender.objectType == 3)
                    ((Fighter) defender).addDamageTaken(attacker.roleIndex,
                            amount);
                // The amount is at least 1, so every landed hit frame shows a number, crit-styled
                // when critical is set.
                if (amount > 0)
                    if (critical) {
                        DrawableLabel label = createCritEffect(amount,
                                SaveManager.numBigImage,
                                critImage,
                                defender.posX, defender.posY,
                                defender.getFacing());
                        floatingLabels.addElement(label);
                    } else {
                        DrawableLabel label = createNumberEffect(amount,
                                SaveManager.numBigImage,
                                defender.posX, defender.posY,
                                defender.getFacing());
                        floatingLabels.addElement(label);
                    }

                {
                    LevelOption weapon;
                    // Only kind 2 attackers whose slot 0 item has a nonzero element roll an
                    // element.
                    if (attacker.objectType == 2 &&
                            (weapon = (LevelOption) attacker.getSlot((byte) 0)) != null &&
                            weapon.getElement() != 0) {
                        byte element = 0;
                        // elementRolled limits the element roll and its label to the first hit of
                        // this exchange.
                        if (elementRolled == 0) {
                            element = weapon.elementFor(defender);
                            elementRolled = 1;
                        }
                        if (element != 0 &&
                                element != 6) {
                            DrawableLabel label = createTextEffect(
                                    Item.effectName(element),
                                    defender.posX, defender.posY);
                            floatingLabels.addElement(label);
                        }
                    }
                }
                // heal with a negative amount applies the damage after the labels are queued.
                defender.heal(-amount);
            }
            if (attacker.isHitFrame() &&
                    lastHitFrame == attacker.frameIndex() && !hit) {
                DrawableLabel label = createTextEffect("失误 ",
                        defender.posX, defender.posY);
                floatingLabels.addElement(label);
            }
            Graphics graphics = GameScreen.graphics;
            // Critical frames draw only the two units and effects on a cleared screen instead of
            // the whole scene.
            if (critical) {
                GameScreen.clearScreen(graphics);
                defender.paint(graphics, defender.posX, defender.posY);
                attacker.paint(graphics, attacker.posX, attacker.posY);
                this.drawNumberEffects(graphics);
                this.drawSpriteEffects(graphics);
            } else {
                this.paintAtPosition(graphics);
            }
            {
                GameScreen.instance.flushGraphics();
                GraphicsUtils.sleep(Math.max(5, 33L - (System.currentTimeMillis() - frameStart)));
            }
        }
        // When the animation never reached a hit frame, the full damage (doubled if critical) is
        // applied once here, so an attack always resolves.
        if (lastHitFrame == -1)
            if (hit) {
                int base = attacker.calcDamageTo(defender);
                int amount;
                DrawableLabel label = createNumberEffect(
                        amount = critical ? base << 1 : base,
                                SaveManager.numBigImage,
                                defender.posX, defender.posY,
                                defender.getFacing());
                floatingLabels.addElement(label);
                defender.heal(-amount);
                needsRedraw = true;
            } else {
                // A complete miss shows the localized miss text once.
                DrawableLabel label = createTextEffect(Localizer.text("失误"),
                        defender.posX, defender.posY);
                floatingLabels.addElement(label);
            }
        // Kind 2 defenders play action 7 and block until done; Fighters with animation 3 play it
        // without waiting; others get state -1 and the die effect.
        if (defender.handleDeath()) {
            if (defender.objectType == 2) {
                defender.playAnimation(7, 0);
                waitForUnit(defender);
                return;
            } else if (defender.hasAnimation(3)) {
                defender.playAnimation(3, 0);
                return;
            } else {
                defender.setState(-1);
                playAnim(dieAnim.copyPart(0, false), defender.posX, defender.posY);
                return;
            }
        } else
            return;
    }

    /** 施放技能. */
    private void castSkill(Player caster, InventoryEntry entry, Player[] targets) {
        // Plays the skill's animation r<animId> over every target, mirrored when the caster faces
        // 0, and applies entry.apply to every target at each new trigger frame.
        if (caster == null || entry == null || targets == null) {
            return;
        }
        Animation2 anim = Animation2.load("r" + entry.skill.getAnimId());
        Animation animInstance = null;
        if (anim != null) {
            animInstance = anim.copyPart(0, caster.getFacing() == 0);
            animInstance.start(0);
        }
        int lastFrame = -1;
        boolean firstHit = true;
        // touched marks targets already hit; firstHit is true only on each target's first hit, so
        // entry.apply is told which hit comes first.
        boolean[] touched = new boolean[targets.length];
        while (animInstance != null && !animInstance.isFinished()) {
            long frameStart = System.currentTimeMillis();
            updateEffects();
            animInstance.advance();
            // iconShown limits status labels: on the first trigger frame every target is new and
            // may show one, on later frames at most one status label appears per frame.
            int iconShown = 0;
            if (animInstance.triggered() && lastFrame != animInstance.currentFrame()) {
                comboCount++;
                needsRedraw = true;
                for (int i = 0; i < targets.length; i++) {
                    Player target = targets[i];
                    if (!touched[i]) {
                        iconShown = 0;
                        touched[i] = true;
                        firstHit = true;
                    }
                    if (target.objectType == 3) {
                        target.setAction(2, 0);
                        target.playAnimation(0, -1);
                    } else {
                        target.setAction(6, 0);
                        target.playAnimation(0, -1);
                    }
                    lastFrame = animInstance.currentFrame();
                    Loader loader = new Loader(hitAnim);
                    loader.play(0, 0, 0, target.getFacing() == 0);
                    loader.posX = target.posX;
                    loader.posY = target.posY - target.spriteHeight / 2;
                    spriteEffects.addElement(loader);
                    int[] results = entry.apply(caster, target, firstHit);
                    firstHit = false;
                    // Skill damage is also credited to the Fighter's damageTaken under the
                    // caster's roleIndex, which targetRule 3 reads later.
                    if (caster.objectType == 2 && target.objectType == 3)
                        ((Fighter) target).addDamageTaken(caster.roleIndex, results[1]);
                    if (results[1] != 0) {
                        DrawableLabel label = createNumberEffect(results[1],
                                SaveManager.numBigImage,
                                target.posX, target.posY,
                                target.getFacing());
                        floatingLabels.addElement(label);
                    }
                    if (results[0] != 0 && results[0] != 6 && iconShown == 0) {
                        DrawableLabel label = createStatusEffect(results[0],
                                target.posX, target.posY);
                        floatingLabels.addElement(label);
                        iconShown = 1;
                    }
                }
            }
            Graphics graphics = GameScreen.graphics;
            paintAtPosition(graphics);
            for (int i = 0; i < targets.length; i++)
                animInstance.paint(graphics, targets[i].posX, targets[i].posY);
            GameScreen.instance.flushGraphics();
            GraphicsUtils.sleep(Math.max(5, 33L
                    - (System.currentTimeMillis() - frameStart)));
        }
        // Fallback when the animation never triggered or did not load: one application per target
        // with firstHit true.
        if (lastFrame == -1) {
            for (int i = 0; i < targets.length; i++) {
                Player target = targets[i];
                int[] results;
                if ((results = entry.apply(caster, target, true))[1] != 0) {
                    DrawableLabel label = createNumberEffect(results[1],
                            SaveManager.numBigImage,
                            target.posX, target.posY,
                            caster.getFacing());
                    floatingLabels.addElement(label);
                }
                if (results[0] != 0) {
                    DrawableLabel label = createStatusEffect(results[0],
                            target.posX, target.posY);
                    floatingLabels.addElement(label);
                }
            }
        }
        // Same death handling as in exchangeBlows, applied to each target.
        for (int i = 0; i < targets.length; i++) {
            Player target = targets[i];
            if (target.handleDeath()) {
                if (target.objectType == 2) {
                    target.playAnimation(7, 0);
                    waitForUnit(target);
                } else if (target.hasAnimation(3))
                    target.playAnimation(3, 0);
                else {
                    target.setState(-1);
                    playAnim(dieAnim.copyPart(0, false), target.posX, target.posY);
                }
            } else {
                targets[i].playAnimation(0, -1);
            }
        }
    }

    /** 使用道具. */
    private void useItem(Player user, BagItem item, Player[] targets) {
        // Plays animation r121 over every target, then applies the item once per target after the
        // animation, not during it.
        if (user == null || item == null || targets == null) {
            return;
        }
        Animation2 anim = Animation2.load("r121");
        Animation animInstance = null;
        if (anim != null) {
            animInstance = anim.copyPart(0, false);
            animInstance.start(0);
        }
        while (animInstance != null && !animInstance.isFinished()) {
            long frameStart = System.currentTimeMillis();
            updateEffects();
            animInstance.advance();
            Graphics graphics = GameScreen.graphics;
            paintAtPosition(graphics);
            for (int i = 0; i < targets.length; i++) {
                Player target = targets[i];
                animInstance.paint(graphics, target.posX, target.posY);
            }
            GameScreen.instance.flushGraphics();
            GraphicsUtils.sleep(Math.max(5, 33L
                    - (System.currentTimeMillis() - frameStart)));
        }
        for (int i = 0; i < targets.length; i++) {
            Player target = targets[i];
            // 结算数据
            {
                // results[0] is a status code; results[1] to results[3] are amounts.
                int[] results = item.applyTo(target);
                DrawableLabel label = null;
                if (results[0] != 0) {
                    label = createStatusEffect(results[0],
                            target.posX, target.posY);
                    floatingLabels.addElement(label);
                }
                // When results[1] and results[2] are both positive, one label for code 98 stands
                // in for both numbers. Otherwise a later positive amount replaces an earlier one
                // in label, and results[3] replaces either, so only one number label per target is
                // added.
                if (results[1] > 0 &&
                        results[2] > 0) {
                    label = createStatusEffect(98,
                            target.posX, target.posY);
                } else {
                    if (results[1] > 0)
                        label = createNumberEffect(results[1],
                                SaveManager.numBigImage,
                                target.posX,
                                target.posY,
                                user.getFacing());
                    if (results[2] > 0)
                        label = createNumberEffect(results[2],
                                SaveManager.numBigImage,
                                target.posX,
                                target.posY,
                                user.getFacing());
                }
                if (results[3] > 0)
                    label = createNumberEffect(results[3],
                            SaveManager.numBigImage,
                            target.posX,
                            target.posY,
                            user.getFacing());
                // A status label that no amount replaced was added above already.
                if (label != null && !floatingLabels.contains(label))
                    floatingLabels.addElement(label);
            }
        }
        // The panel is flagged for redraw for HP and MP changes, living targets return to
        // animation 0, and the method waits until the labels settle.
        needsRedraw = true;
        for (int i = 0; i < targets.length; i++) {
            if (!targets[i].handleDeath()) {
                targets[i].playAnimation(0, -1);
            }
        }
        waitEffects();
    }

    /**
     * Blocks while anim plays once over the scene at (x, y). Units and labels are not ticked in
     * this loop, so they stay still meanwhile.
     */
    private void playAnim(Animation anim, int x, int y) {
        if (anim == null)
            return;
        anim.start(0);
        while (!anim.isFinished()) {
            long frameStart = System.currentTimeMillis();
            anim.advance();
            paintAtPosition(GameScreen.graphics);
            anim.paint(GameScreen.graphics, x, y);
            GameScreen.instance.flushGraphics();
            GraphicsUtils.sleep(Math.max(5, 33L
                    - (System.currentTimeMillis() - frameStart)));
        }
    }

    /** 刷新一个单位. */
    private void waitForUnit(Player unit) {
        // Blocks until the unit's sprite has finished and its effects list is empty.
        if (unit == null)
            return;

        {
            this.waitForSprites(new Loader[]{unit});
        }
    }

    /** 等待单体精灵结束. */
    private void waitForSprites(Loader[] units) {
        // Each frame checks units from last to first and returns only when every one is null or
        // finished with no pending effects; otherwise it ticks everything and repaints.
        if (units == null || units.length == 0) {
            return;
        }
        while (true) {
            {
                int result;
                if (units != null && units.length != 0) {
                    {
                        int k = units.length - 1;
                        while (true) {
                            if (k < 0) {
                                result = 1;
                                break;
                            } else {
                                Loader candidate;
                                if (units[k] == null ||
                                        units[k].isFinished() &&
                                                (((candidate = units[k])).effects == null ||
                                                candidate.effects.isEmpty())) {
                                    k--;
                                    continue;
                                }
                            }
                            result = 0;
                            break;
                        }
                    }
                } else {
                    result = 1;
                }
                if (result != 0) {
                    return;
                }
            }
            {
                long frameStart = System.currentTimeMillis();
                updateEffects();
                flushFrame();
                GraphicsUtils.sleep(Math.max(5, 33L
                        - (System.currentTimeMillis() - frameStart)));
            }
        }
    }

    /** 要刷新效果. */
    private void updateEffects() {
        // Advances every unit, label and hit sprite by one step. When GameScreen.frameNumberOfSec
        // is 15 or less, each of them is advanced twice per call.
        for (int i = 0; i < this.heroes.length; i++) {
            this.heroes[i].tick();
            if (GameScreen.frameNumberOfSec <= 15)
                this.heroes[i].tick();
        }
        for (int i = 0; i < this.monsters.length; i++) {
            this.monsters[i].tick();
            if (GameScreen.frameNumberOfSec <= 15)
                this.monsters[i].tick();
        }
        this.moveNumberEffects();
        if (GameScreen.frameNumberOfSec <= 15)
            this.moveNumberEffects();
        this.removeDoneSprites();
        if (GameScreen.frameNumberOfSec <= 15)
            this.removeDoneSprites();
    }

    private void removeDoneSprites() {
        // Finished sprites are gathered first and removed afterwards, so no element is skipped by
        // index shifts during the scan.
        Vector done = new Vector();
        for (int i = 0; i < this.spriteEffects.size(); i++) {
            Loader sprite;
            (sprite = (Loader) this.spriteEffects.elementAt(i)).tick();
            if (sprite.isFinished())
                done.addElement(sprite);
        }
        for (int i = 0; i < done.size(); i++)
            this.spriteEffects.removeElement(done.elementAt(i));
    }

    /** 移动数字效果. */
    private void moveNumberEffects() {
        // Moves each label by its velocity after adding gravity; on reaching its ground line it
        // bounces back up at half its speed, rounded toward zero.
        Vector done = new Vector();
        for (int i = 0; i < this.floatingLabels.size(); i++) {
            DrawableLabel label = (DrawableLabel) this.floatingLabels.elementAt(i);
            {
                {
                    if (label.posY != label.groundY ||
                            label.velocityY != 0) {
                        label.velocityY += label.gravity;
                        label.posX += label.velocityX;
                        label.posY += label.velocityY;
                        if (label.posY >= label.groundY) {
                            // Example: landing at speed 7 bounces at -3, the next landing at 2
                            // bounces at -1, and then the speed reaches 0 on the ground line and
                            // the label is removed.
                            label.velocityY = -Math.abs(label.velocityY / 2);
                            label.posY = label.groundY;
                        }
                    }
                }
                // A label at rest on its ground line is removed in the same pass.
                if (label.velocityY == 0 &&
                        label.groundY == label.posY) {
                    done.addElement(label);
                }
            }
        }
        for (int i = 0; i < done.size(); i++)
            this.floatingLabels.removeElement(done.elementAt(i));
    }

    /**
     * Escape chance is 50 plus 5 for each level the heroes average is above the monsters
     * average. Example: 12 against 10 gives 60. If any member of heroes holds item 806, escape
     * always succeeds.
     */
    private boolean tryEscape() {
        int monsterLevel = Player.averageLevel(this.monsters);
        int chance = 50
                + (Player.averageLevel(this.heroes) - monsterLevel) * 5;

        // The passive check runs after the chance is computed; the roll is skipped when any hero
        // holds item 806.
        for (int i = 0; i < this.heroes.length; i++)
            if (this.heroes[i].hasSkill(SaveManager
                    .findPassive(806)))
                return true;

        if (GraphicsUtils.randomSigned(100) <= chance)
            return true;
        else
            return false;
    }

    private void rebuildRenderOrder() {
        // Only re-sort when something has actually changed.
        if (!sortNeeded)
            return;
        // The chain starts from heroes[0], and every other non-null hero and then every non-null
        // monster is prepended; heroes[0] must be non-null.
        renderHead = heroes[0];
        for (int i = 1; i < heroes.length; i++) {
            if (heroes[i] != null)
                renderHead = MapEntity.prepend(renderHead, heroes[i]);
        }
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i] != null)
                renderHead = MapEntity.prepend(renderHead, monsters[i]);
        }
    }
}
