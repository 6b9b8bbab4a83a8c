/*
 * Shows the meridian page for one party member: a column of meridian labels, a body figure with
 * the points of the selected meridian lit up to the member's level, and a description box at the
 * bottom. load must run before the first paint or key press. It reads the growth table into
 * Player.growthTable, loads the images and calls selectHero, which creates the sprite and binds
 * filledCounts to the member's own level array. Keys 2 and 8 move selectedSlot, and 4 and 6 move
 * selectedIndex and reselect the member. Key 5 opens a menu that either upgrades the meridian
 * after a stat comparison and a potential check, or lists the skills that meridian teaches.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import game.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MeridianScreen extends Screen {
    private Image[] maiImages = null;
    private Image[] bodyImages = null;
    private Image[] mstrImages = null;
    private Image[] mstrUpImages = null;
    private Image selectImage = null;
    private Image unselectImage = null;
    private Image maiBgImage = null;
    /**
     * One pair per slot. Element [0] picks from maiImages (0..3) and element [1] from bodyImages
     * (0..1); for example, slot 3 draws mai2 beside body1. There are five rows, one for each slot
     * selectedSlot can reach.
     */
    private final byte[][] slotImageIndex = {
            {0, 1}, {0, 1}, {1, 0}, {2, 1}, {3, 0}};
    /**
     * Point positions on the body figure, relative to the figure origin; slots 0 and 1 share this
     * table. Each table has 10 entries, so Player.maxSkillLevel must not exceed 10 or paint
     * indexes past the end.
     */
    private final byte[][] posGroup01 = {
            {28, 96}, {28, 86}, {28, 76}, {28, 67}, {28, 57}, {28, 49}, {28, 42}, {28, 34}, {28, 26}, {28, 18}};
    /**
     * Positions for slot 2, in the same {x, y} form as posGroup01; paint adds x to pointX and y to
     * iconY.
     */
    private final byte[][] posGroup2 = {
            {44, 78}, {42, 92}, {32, 84}, {24, 88}, {21, 75}, {20, 59}, {18, 48}, {25, 36}, {32, 27}, {25, 19}};
    private final byte[][] posGroup3 = {
            {21, 90}, {28, 83}, {33, 76}, {35, 67}, {34, 56}, {34, 44}, {35, 33}, {32, 21}, {23, 24}, {13, 28}};
    private final byte[][] posGroup4 = {
            {39, 83}, {36, 67}, {27, 54}, {16, 83}, {19, 67}, {27, 42}, {28, 31}, {15, 42}, {40, 42}, {28, 21}};
    /**
     * Holds whatever Player.growthTable is at construction; load replaces both with the freshly
     * read table, and unload clears both.
     */
    private GrowthData[] skills = Player.growthTable;
    private Player selectedHero = null;
    private Loader heroSprite = null;
    /**
     * Captured once at construction and used as the row height of each slot box and for the
     * sprite's vertical position.
     */
    private int lineHeight = GraphicsUtils.fontHeight;
    /**
     * Height reserved for the description panel; it is 0 until enter sets it to 55, and paint uses
     * it to place the panel frame.
     */
    private int panelOffset = 0;
    /**
     * Index into GameState.current.party; selectedSlot below indexes every per-slot array in this
     * class.
     */
    private int selectedIndex = 0;
    private int selectedSlot = 0;

    private InfoPanel textBox = new InfoPanel();

    private Image skillPointIcon = null;

    /**
     * Cycles 0..19, advancing once per paint, and drives the arrow blink.
     */
    private int frameCounter = 0;

    /**
     * Per-slot level of the selected character; replaced by the character's own array in
     * selectHero, so paint reads live levels.
     */
    private byte[] filledCounts = new byte[5];

    /**
     * Titles handed to SkillListScreen by the detail action, indexed by selectedSlot.
     */
    private String[] slotLabels = {Localizer.localize("\u4efb\u8109"), Localizer.localize("\u7763\u8109"), Localizer.localize("\u5e26\u8109"), Localizer.localize("\u51b2\u8109"),
            Localizer.localize("\u5916\u7ecf\u8109")};

    /**
     * Width of the label boxes; each inset box is drawn 8 px wider and starts 5 px left of slotX.
     */
    private int contentWidth = 38;

    public MeridianScreen() {
        // Passes the normal and selected tab icons to Screen.
        super(GraphicsUtils.loadImage("/m_mai.png"), GraphicsUtils.loadImage("/m_mai_s.png"));
        int[] arrowColors = {16711424, 16746240, 11031808};
        // One text per slot for the description box; it uses the same '#rrggbb ... #' color
        // markers as the upgrade comparison.
        slotDescriptions = new String[]{
                Localizer.localize("\u4efb\u8109->\u5f71\u54cd\u4eba\u7269#ff0000\u751f\u547d#\u548c#ff0000\u53cd\u51fb#\u673a\u7387"),
                Localizer.localize("\u7763\u8109->\u5f71\u54cd\u4eba\u7269#ff0000\u5185\u529b#\u548c#ff0000\u8fde\u51fb#\u673a\u7387"),
                Localizer.localize("\u5e26\u8109->\u5f71\u54cd\u4eba\u7269#ff0000\u653b\u51fb\u529b#"),
                Localizer.localize("\u51b2\u8109->\u5f71\u54cd\u4eba\u7269#ff0000\u66b4\u51fb#\u673a\u7387\u548c#ff0000\u9632\u5fa1#"),
                Localizer.localize("\u5916\u7ecf\u8109->\u5f71\u54cd\u4eba\u7269#ff0000\u56de\u907f#\u548c#ff0000\u8f85\u52a9\u653b\u51fb#\u673a\u7387")};
    }

    public final void enter() {
        // The text box sits inside the 55 px panel; with a width of 176 it becomes 176 - 18 = 158
        // wide and 55 - 9 = 46 high.
        panelOffset = 55;
        textBox.x = 9;
        textBox.y = height - panelOffset;
        textBox.width = width - 6 - 12;
        textBox.height = panelOffset - 3 - 6;
        addChild(textBox);
        updateDescription();
    }

    public final void paint(Graphics g, int ox, int oy) {
        final int startX = 5;
        int iconHeight = skillPointIcon.getHeight();
        // The icon is vertically centred at half its own height below the 5 px margin, and the
        // potential counter shares that centre line.
        GraphicsUtils.drawImage(g, skillPointIcon, Sprite.TRANS_NONE, ox + startX, oy + startX + iconHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        GraphicsUtils.drawNumber(g, SaveManager.numImage, GameState.current.party[this.selectedIndex].potential,
                ox + startX + 3 + skillPointIcon.getWidth(), oy + startX + iconHeight / 2, Graphics.VCENTER | Graphics.LEFT);

        // The null check comes after the counter above already read potential from the same
        // entry, so a null entry still fails there first.
        Meridian hero;
        if ((hero = GameState.current.party[this.selectedIndex]) == null)
            return;
        if (selectedHero != null) {
            // The sprite is drawn at a fixed x of 32 and five text lines down.
            heroSprite.paint(g, ox + 32, oy + lineHeight * 5);
            if (GameState.current.party.length > 1) {
                // blinking arrows to switch between characters
                frameCounter = (frameCounter + 1) % 20;
                // For the first 10 of every 20 frames, both arrows move 5 px inward (the left one
                // right, the mirrored right one left), so they pulse toward each other.
                int arrowShift = frameCounter < 10 ? 5 : 0;
                int arrowY = oy + 90 - GraphicsUtils.fontHeight - 2;
                g.drawImage(SaveManager.arrowImage, ox + 3 + arrowShift, arrowY + 20, Graphics.BOTTOM | Graphics.LEFT);
                GraphicsUtils.drawImage(g, SaveManager.arrowImage, Sprite.TRANS_MIRROR, ox + 90 + 3 - arrowShift - 35, arrowY + 20, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

        // column of meridian names
        int slotX = ox + hero.spriteWidth + 7;
        // Removes one line height per slot from 107 px and splits the rest into slotKinds.length +
        // 2 gaps; with 5 slots and lineHeight 12 this gives (107 - 60) / 7 = 6.
        int gap = (107 - Player.slotKinds.length * lineHeight) / (Player.slotKinds.length + 2);
        int slotY = oy + gap + 3 + lineHeight - 5;
        int slot = 0;
        // The row count follows filledCounts, which selectHero replaces with the member's level
        // array. mstrImages and mstrUpImages hold five images each, so that array must not be
        // longer than five.
        while (slot < filledCounts.length) {
            GraphicsUtils.drawInsetBox(g, slotX - 5, slotY, contentWidth + 8, lineHeight);

            // The selected slot draws from mstrImages and the others from mstrUpImages.
            if (selectedSlot == slot)
                g.drawImage(mstrImages[slot], slotX, slotY + 3, Graphics.TOP | Graphics.LEFT);
            else
                g.drawImage(mstrUpImages[slot], slotX, slotY + 3, Graphics.TOP | Graphics.LEFT);

            slot++;

            slotY += lineHeight + gap;
        }

        // body figure with the points of the selected meridian
        int current = this.selectedSlot;
        int iconY = oy + 8;
        int figureX = ox + 95;

        // Anchor 0 is treated as TOP | LEFT under MIDP.
        g.drawImage(maiBgImage, figureX + 8, iconY, 0);

        // The left half of the figure comes from maiImages. The right half is placed at that
        // image's width plus 11 instead of 14, so the two halves overlap by 3 px.
        GraphicsUtils.drawImage(g, maiImages[slotImageIndex[current][0]], Sprite.TRANS_NONE, figureX + 14, iconY + 9, Graphics.TOP | Graphics.LEFT);

        // Only slot 1 mirrors the right half.
        if (current == 1)
            GraphicsUtils.drawImage(g, bodyImages[slotImageIndex[current][1]], Sprite.TRANS_MIRROR, figureX + 11 + maiImages[slotImageIndex[current][0]].getWidth(), iconY + 9, Graphics.TOP | Graphics.LEFT);
        else
            GraphicsUtils.drawImage(g, bodyImages[slotImageIndex[current][1]], Sprite.TRANS_NONE, figureX + 11 + maiImages[slotImageIndex[current][0]].getWidth(), iconY + 9, Graphics.TOP | Graphics.LEFT);
        int pointX = figureX + 5;
        byte[][] posArray = null;
        // Slots 0 and 1 share one table. A slot past 4 leaves posArray null for the loops below.
        switch (current) {
            case 0:
            case 1:
                posArray = posGroup01;
                break;
            case 2:
                posArray = posGroup2;
                break;
            case 3:
                posArray = posGroup3;
                break;
            case 4:
                posArray = posGroup4;
                break;
            default:
                break;
        }
        // The first filledCounts[current] points are drawn filled and the rest, up to
        // maxSkillLevel, empty; level 3 with a maximum of 10 gives 3 filled and 7 empty.
        for (int i = 0; i < filledCounts[current]; i++) {
            GraphicsUtils.drawImage(g, selectImage, Sprite.TRANS_NONE, pointX + posArray[i][0], iconY + posArray[i][1], Graphics.VCENTER | Graphics.HCENTER);
        }
        for (int skillIdx = filledCounts[current]; skillIdx < Player.maxSkillLevel; skillIdx++) {
            GraphicsUtils.drawImage(g, unselectImage, Sprite.TRANS_NONE, pointX + posArray[skillIdx][0], iconY + posArray[skillIdx][1], Graphics.VCENTER | Graphics.HCENTER);
        }

        // The frame is 10 px taller than panelOffset; the children, which here means the text box,
        // are painted over it.
        GraphicsUtils.drawPanel(g, ox + 3, oy + height - panelOffset - 10, width - 6, panelOffset + 10);
        paintChildren(g, ox, oy);
    }

    public final boolean keyPressed(int keyCode, int gameAction) {
        // Each key press restarts the description scroll.
        textBox.resetScroll();
        // Advances the sprite animation once per key press; heroSprite is only created in
        // selectHero, so load must have run first.
        heroSprite.tick();
        switch (keyCode) {
            case Canvas.KEY_NUM2: // previous meridian
                // Adding the length before the modulo keeps the result non-negative; with 5 kinds,
                // slot 0 moves to 4.
                selectedSlot = (selectedSlot - 1 + Player.slotKinds.length) % Player.slotKinds.length;
                updateDescription();
                break;
            case Canvas.KEY_NUM4: // previous character
                if (GameState.current.party.length > 1) {
                    selectedIndex = (selectedIndex - 1 + GameState.current.party.length) % GameState.current.party.length;
                    selectHero(selectedIndex);
                    updateDescription();
                }
                break;
            case Canvas.KEY_NUM6: // next character
                if (GameState.current.party.length > 1) {
                    // From the last member, the index wraps to 0; the added length does not change
                    // the result.
                    selectedIndex = (selectedIndex + 1 + GameState.current.party.length) % GameState.current.party.length;
                    selectHero(selectedIndex);
                    updateDescription();
                }
                break;
            case Canvas.KEY_NUM8: // next meridian
                selectedSlot = (selectedSlot + 1 + Player.slotKinds.length) % Player.slotKinds.length;
                updateDescription();
                break;
            case Canvas.KEY_NUM5: // open the action menu
                // A result of 0 means an entry was chosen. The action is then matched by its
                // localized text, not by its index.
                ChoiceMenu choice = new ChoiceMenu(menuItems, 4, 1, true);
                choice.run();
                if (choice.getResult() == 0) {
                    String action = choice.getSelectedText();
                    if (action.equals(Localizer.localize("\u5347\u7ea7"))) {
                        Player hero = selectedHero;
                        int skillslot = selectedSlot;
                        // Every path through this branch returns false. A meridian already at
                        // maxSkillLevel only shows a message.
                        if (hero == null || skillslot < 0) return false;
                        if (hero.getMeridianLevel(skillslot) >= Player.maxSkillLevel) {
                            new MessageDialog2(Localizer.localize("\u5df2\u7ecf\u8fbe\u5230\u6700\u9ad8\u7b49\u7ea7!"), -1L).run();
                            return false;
                        }
                        int nextLevel = hero.getMeridianLevel(skillslot) + 1;
                        // The entry looked up is for the next level; a meridian at level 2 looks
                        // up slot and level 3.
                        GrowthData upgrade = findSkill(skills, skillslot, nextLevel);
                        short primary = upgrade.getStatGain();
                        short secondary = upgrade.getSecondaryGain();
                        StringBuffer desc = new StringBuffer();
                        // Each slot lists the current value and the value after the gain, and zero
                        // gains are omitted. Slot 2 shows only the primary gain.
                        switch (skillslot) {
                            case 0:
                                if (primary != 0) {
                                    desc.append(Localizer.localize("\u751f\u547d\u6700\u5927\u503c"));
                                    desc.append(": ");
                                    desc.append(hero.getMaxHp());
                                    // The red marker colors the arrow and the new value, and the
                                    // trailing '#' ends the colored run.
                                    desc.append("#ff0000 -> ");
                                    desc.append(hero.getMaxHp() + primary);
                                    desc.append("#\n");
                                }
                                if (secondary != 0) {
                                    desc.append(Localizer.localize("\u53cd\u51fb"));
                                    desc.append(": ");
                                    desc.append(hero.getCounterRate());
                                    desc.append("#ff0000 -> ");
                                    desc.append(hero.getCounterRate() + secondary);
                                    desc.append("#");
                                }
                                break;
                            case 1:
                                if (primary != 0) {
                                    desc.append(Localizer.localize("\u5185\u529b\u6700\u5927\u503c"));
                                    desc.append(": ");
                                    desc.append(hero.getMaxMp());
                                    desc.append("#ff0000 -> ");
                                    desc.append(hero.getMaxMp() + primary);
                                    desc.append("#\n");
                                }
                                if (secondary != 0) {
                                    desc.append(Localizer.localize("\u8fde\u51fb"));
                                    desc.append(": ");
                                    desc.append(hero.getComboRate());
                                    desc.append("#ff0000 -> ");
                                    desc.append(hero.getComboRate() + secondary);
                                    desc.append("#");
                                }
                                break;
                            case 2:
                                if (primary != 0) {
                                    desc.append(Localizer.localize("\u653b\u51fb"));
                                    desc.append(": ");
                                    desc.append(hero.getAttack());
                                    desc.append("#ff0000 -> ");
                                    desc.append(hero.getAttack() + primary);
                                    desc.append("#\n");
                                }
                                break;
                            case 3:
                                if (primary != 0) {
                                    desc.append(Localizer.localize("\u9632\u5fa1"));
                                    desc.append(": ");
                                    desc.append(hero.getDefense());
                                    desc.append("#ff0000 -> ");
                                    desc.append(hero.getDefense() + primary);
                                    desc.append("#\n");
                                }
                                if (secondary != 0) {
                                    desc.append(Localizer.localize("\u66b4\u51fb"));
                                    desc.append(": ");
                                    desc.append(hero.getCriticalRate());
                                    desc.append("#ff0000 -> ");
                                    desc.append(hero.getCriticalRate() + secondary);
                                    desc.append("#");
                                }
                                break;
                            case 4:
                                if (primary != 0) {
                                    desc.append(Localizer.localize("\u95ea\u8eb2"));
                                    desc.append(": ");
                                    desc.append(hero.getDodgeChance());
                                    desc.append("#ff0000 -> ");
                                    desc.append(hero.getDodgeChance() + primary);
                                    desc.append("#\n");
                                }
                                if (secondary != 0) {
                                    desc.append(Localizer.localize("\u8f85\u52a9\u653b\u51fb"));
                                    desc.append(": ");
                                    desc.append(hero.getAssistRate());
                                    desc.append("#ff0000 -> ");
                                    desc.append(hero.getAssistRate() + secondary);
                                    desc.append("#");
                                }
                                break;
                        }
                        Item learnedSkill;
                        // An item id above 0 that resolves to an item adds the skill learned at
                        // this level.
                        if (upgrade.getItemId() > 0 && (learnedSkill = SaveManager.getItem(upgrade.getItemId())) != null) {
                            desc.append("\n");
                            desc.append(Localizer.localize("\u4e60\u5f97\u6280\u80fd"));
                            desc.append(": ");
                            desc.append("#ff0000");
                            desc.append(learnedSkill.getName());
                            desc.append("#");
                        }
                        String descString = desc.toString();
                        Graphics graphics = GameScreen.graphics;
                        // The comparison text is shown in a HelpMenu inside a FramePanel that
                        // covers the game area and reuses the parent's background.
                        HelpMenu statsScreen = new HelpMenu(Localizer.localize("\u5347\u7ea7") + Localizer.localize("\u5bf9\u6bd4"), descString);
                        FramePanel statsFrame = new FramePanel(
                                statsScreen,
                                GameScreen.offsetX,
                                GameScreen.offsetY,
                                GameScreen.gameWidth,
                                GameScreen.gameHeight);
                        statsFrame.background = parent.background;
                        statsFrame.show();
                        // The potential is taken before the dialogs run. The cost is looked up
                        // again for the same next level.
                        int leftPoints = hero.potential;
                        short cost = MeridianScreen.findSkill(skills, skillslot, hero.getMeridianLevel(skillslot) + 1).getCost();
                        StringBuffer confirmMsg = new StringBuffer();
                        confirmMsg.append(Localizer.localize("\u5f53\u524d\u6f5c\u80fd:"));
                        confirmMsg.append("#2D84E6");
                        confirmMsg.append(leftPoints);
                        confirmMsg.append("#\n");
                        confirmMsg.append(Localizer.localize("\u5347\u7ea7\u6240\u9700\u8981\u6f5c\u80fd:"));
                        confirmMsg.append("#2D84E6");
                        confirmMsg.append(cost);
                        confirmMsg.append("#\n");
                        confirmMsg.append("#ff0000");
                        confirmMsg.append(Localizer.localize("\u662f\u5426\u5347\u7ea7?"));
                        confirmMsg.append("#");
                        // show the comparison until a key is pressed
                        while (true) {
                            long startTime = System.currentTimeMillis();
                            if (GameScreen.takePendingKey() != 0) break;
                            statsFrame.paintAtPosition(graphics);
                            GameScreen.instance.flushGraphics();
                            GraphicsUtils.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - startTime)));
                        }
                        MessageDialog2 msgScreen = new MessageDialog2(confirmMsg.toString(), -1L);
                        msgScreen.run();
                        // On yes with too little potential, this shows a message, calls
                        // ServiceMenu.purchase(0) and closes the frame without upgrading.
                        // Otherwise it deducts the cost before upgrading the slot.
                        if (ChoiceMenu.askYesNo(true)) {
                            if (leftPoints < cost) {
                                new MessageDialog2(Localizer.localize("\u6f5c\u80fd\u4e0d\u8db3!"), -1L).run();
                                ServiceMenu.purchase(0);
                                statsFrame.hide();
                                return false;
                            }
                            hero.potential -= cost;
                            hero.upgradeMeridian(skillslot);
                        }
                        statsFrame.hide();
                        return false;
                    }
                    // Builds the cells for the selected slot and runs SkillListScreen modally in a
                    // full game-area frame.
                    if (action.equals(Localizer.localize("\u8be6\u7ec6")) && selectedHero != null) {
                        Cell[] learnedSkills = getLearnedSkills(selectedSlot);
                        SkillListScreen skillScreen = new SkillListScreen(slotLabels[selectedSlot], selectedHero, learnedSkills);
                        FramePanel detailFrame = new FramePanel(skillScreen, GameScreen.offsetX, GameScreen.offsetY, GameScreen.gameWidth, GameScreen.gameHeight);
                        detailFrame.background = parent.background;
                        detailFrame.run();
                        return false;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Works in two passes: the first counts table entries for this slot with an item id above 0,
     * and the second fills them. The second pass also requires SaveManager.getItem to return an
     * item, so failed lookups leave trailing elements null. Each cell's count is the level at
     * which its skill is learned.
     */
    private Cell[] getLearnedSkills(int skillslot) {
        int sumCount = 0;
        GrowthData curSkill = null;
        for (int i = 0; i < skills.length; i++) {
            if ((curSkill = skills[i]).getItemId() > 0
                    && curSkill.getSlot() == skillslot) sumCount++;
        }

        Cell[] learnedSkills = new Cell[sumCount];
        int arrayIndex = 0;
        for (int i = 0; i < skills.length; i++) {
            Item skillItem;
            if ((curSkill = skills[i]).getItemId() > 0
                    && curSkill.getSlot() == skillslot
                    && (skillItem = SaveManager.getItem(curSkill.getItemId())) != null) {
                learnedSkills[arrayIndex] = new Cell();
                learnedSkills[arrayIndex].item = skillItem;
                learnedSkills[arrayIndex].count = curSkill.getLevel();
                arrayIndex++;
            }
        }
        return learnedSkills;
    }

    /**
     * Linear search that returns the first entry matching both slot and level, or null when none
     * does.
     */
    public static GrowthData findSkill(GrowthData[] skills, int slot, int level) {
        for (int i = 0; i < skills.length; i++) {
            GrowthData skill = skills[i];
            if (slot == skill.getSlot() && level == skill.getLevel())
                return skill;
        }
        return null;
    }

    /**
     * Out-of-range indexes are ignored. Each call builds a new animated Loader facing direction 0,
     * and filledCounts then refers to the member's own level array, not to a copy made here.
     */
    private void selectHero(int index) {
        if (index < 0 || index >= GameState.current.party.length)
            return;
        heroSprite = new Loader(GameState.current.party[index].getSprite());
        heroSprite.setDirection(0);
        heroSprite.setAnimating(true);
        selectedHero = GameState.current.party[index];
        filledCounts = selectedHero.getMeridianLevels();
    }

    /**
     * The growth table is read into the shared Player.growthTable so other code sees the same
     * data. selectHero runs here, so the sprite and level counts exist before the first paint.
     */
    public final void load() {
        // The chained assignment stores one table in both the field and Player.growthTable.
        skills = Player.growthTable = loadSkillData();
        ResourcePack resPak = ResourcePack.open("/i.pak");
        maiImages = new Image[4];
        bodyImages = new Image[2];
        for (int i = 0; i < maiImages.length; i++)
            maiImages[i] = resPak.getImage("/mai" + i + ".png");
        for (int i = 0; i < bodyImages.length; i++)
            bodyImages[i] = resPak.getImage("/body" + i + ".png");
        mstrImages = new Image[5];
        for (int i = 0; i < mstrImages.length; i++)
            mstrImages[i] = resPak.getImage("/mstr" + i + ".png");
        mstrUpImages = new Image[5];
        for (int i = 0; i < mstrUpImages.length; i++)
            mstrUpImages[i] = resPak.getImage("/mstr_u" + i + ".png");
        skillPointIcon = resPak.getImage("/skillpoint.png");
        // The background image is loaded on its own, outside the resource pack.
        maiBgImage = GraphicsUtils.loadImage("/mai_bg.png");
        // selectHero does not use the images, so its place among the image loads does not matter.
        selectHero(selectedIndex);
        selectImage = resPak.getImage("/select.png");
        unselectImage = resPak.getImage("/unselect.png");
    }

    /**
     * Looks up the resource from the classpath root. The first byte is the entry count and is
     * signed, so a count of 0 or above 127 returns null. Each GrowthData reads its own fields from
     * the stream. Any exception is printed and returns null, and both streams are closed in
     * finally either way.
     */
    public static GrowthData[] loadSkillData() {
        InputStream skillFile;
        if ((skillFile = "".getClass().getResourceAsStream("/mai.dat")) == null)
            return null;
        DataInputStream dis = new DataInputStream(skillFile);
        try {
            byte skillCount;
            if ((skillCount = dis.readByte()) <= 0)
                return null;
            GrowthData[] skills = new GrowthData[skillCount];
            for (int i = 0; i < skillCount; i++) {
                skills[i] = new GrowthData();
                skills[i].read(dis);
            }
            return skills;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            GraphicsUtils.closeQuietly(dis);
            GraphicsUtils.closeQuietly(skillFile);
        }
        return null;
    }

    /**
     * Player.growthTable is cleared too, so a later load must read the table again before paint or
     * key handling.
     */
    public final void unload() {
        selectedHero = null;
        heroSprite = null;
        skills = null;
        maiImages = null;
        bodyImages = null;
        maiBgImage = null;
        Player.growthTable = null;
        skillPointIcon = null;
    }

    /**
     * Shared by all instances. The key handler compares the chosen text against the first two
     * labels, and any other choice does nothing.
     */
    private static String[] menuItems = {
            Localizer.localize("\u5347\u7ea7"), Localizer.localize("\u8be6\u7ec6"), Localizer.localize("\u8fd4\u56de")};

    private String[] slotDescriptions;

    /**
     * Requires selectedSlot to be within 0..4.
     */
    private void updateDescription() {
        textBox.setText(slotDescriptions[selectedSlot]);
    }
}
