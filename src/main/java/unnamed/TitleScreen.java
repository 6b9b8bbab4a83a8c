/*
 * Runs the title menu: show restores saved settings, picks the default entry, loads the title
 * images and version text and starts music, then update is called repeatedly to read one key, move
 * the selection or run the chosen entry, and repaint. Entries are identified by comparing their
 * text with freshly localized strings. Starting a game builds a GameScene, runs the
 * character-creation dialog loop, drops the title images while the scene runs, then reloads them
 * and restarts the music. The dialogOpen flag is shared between that loop and paint so the title
 * art is not drawn under the dialogs.
 */
package unnamed;

import game.GameScreen;
import game.MainMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TitleScreen
extends Screen2 {

    /**
     * Replaced in show by the MIDlet-Version application property; paint skips drawing it when
     * that property is absent and null.
     */
    private String versionText = "null";
    private Image titleImage = null;
    private Image taImage = null;
    private int selectedIndex = 0;
    private int animTick = 0;
    /**
     * Vertical centre of the selection band, four fifths down the screen, fixed from the screen
     * height at construction.
     */
    private int titleY = GameScreen.screenHeight * 4 / 5;
    /**
     * Height of the selection band; it is also the divisor for the gradient steps, so zero
     * disables the gradient.
     */
    private int itemHeight = GraphicsUtils.fontHeight + 2;
    private static String[] menuItems;
    private static String welcomeText;
    private static String storyText;
    private static String growthPrefix;
    private static String startSuffix;
    private static String[] confirmOptions;
    private static String[] talentNames;
    private static String[] talentDescriptions;
    /**
     * While true, paint only clears the screen so the character-creation dialogs draw on black.
     */
    private boolean dialogOpen = false;

    static {
        // Built once when the class loads; update and runCharacterCreation find entries by
        // comparing against localize results of the same literals, so any change here must be
        // mirrored there, including the trailing space on the download entry.
        TitleScreen.menuItems = new String[] {
                 Localizer.localize("\u518d\u7eed\u524d\u7f18"), // 再续前缘
                 Localizer.localize("\u521d\u51fa\u8305\u5e90"), // 初出茅庐
                 Localizer.localize("\u65E0\u60C5\u5251\u4E0B\u8F7D "), // 无情剑下载 
                 Localizer.localize("\u8BBE\u7F6E"), // 设置
                 Localizer.localize("\u6E38\u620F\u793E\u533A"), // 游戏社区
                 Localizer.localize("\u65E0\u60C5\u5251\u8BE6\u89E3"), // 无情剑详解
                 Localizer.localize("\u5173\u4E8E"), // 关于
                 Localizer.localize("\u9000\u51FA\u6C5F\u6E56") // 退出江湖
        };
        TitleScreen.welcomeText = Localizer.localize("\u6B22\u8FCE\u8D4F\u73A9,\u793A\u4F8B\u516C\u53F8\u793A\u4F8B\u56E2\u961F\u7684\u6700\u65B0\u529B\u4F5C"
                + "<<\u65E0\u60C5\u5251\u5916\u4F20-\u68A6\u65AD\u5371\u60C5>>!");
        TitleScreen.storyText = Localizer.localize("\u5728\u6E38\u620F\u7684\u5F00\u59CB\u65F6\u671F,\u4F60\u53EF\u51B3\u5B9A\u4E3B\u89D2\u7684\u6210"
                + "\u957F\u65B9\u5411,\u4E0D\u540C\u7684\u6210\u957F\u65B9\u5411,\u4E3B\u89D2\u7684\u6218\u6597"
                + "\u7B56\u7565\u5C06\u5B8C\u5168\u4E0D\u4E00\u6837\u54E6!");
        TitleScreen.growthPrefix = Localizer.localize("\u4F60\u9009\u62E9\u7684\u6210\u957F\u65B9\u5411\u662F");
        TitleScreen.startSuffix = Localizer.localize(", \u5192\u9669\u9A6C\u4E0A\u5F00\u59CB\u4E86!");
        TitleScreen.confirmOptions = new String[] { Localizer.localize("\u51B3\u5B9A\u4E86"), Localizer.localize("\u518D\u8003\u8651\u4E00\u4E0B") };
        // The order of these names sets the index used for talentDescriptions and for the rows of
        // Player.classStats.
        TitleScreen.talentNames = new String[] { Localizer.localize("\u5E78\u8FD0\u7684\u5BA0\u513F"), Localizer.localize("\u5929\u8D44\u806A\u9896"), Localizer.localize("\u5E73\u5E73\u5EB8\u5EB8") };
        TitleScreen.talentDescriptions = new String[] {
                 Localizer.localize("\u53D7\u5E78\u8FD0\u4E4B\u795E\u795D\u798F\u7684\u4ED6,\u6709\u7740\u76F8\u5F53\u53EF\u89C2"
                        + "\u7684\u798F\u7F18\u6307\u6570,\u6B66\u6797\u7EDD\u5B66\u76F8\u5F53\u5BB9\u6613\u5F97\u5230.\u53EF"
                        + "\u60DC\u5929\u8D44\u7565\u504F\u4F4E,\u5B66\u4E60\u529F\u592B\u8981\u6BD4\u522B\u4EBA\u591A\u51FA"
                        + "\u534A\u5206\u529B(\u609F\u602720,\u798F\u7F1850).\u5E78\u8FD0\u7684\u5BA0\u513F\u7B49"
                        + "\u7EA7\u63D0\u5347\u65F6\u5C06\u83B7\u5F973\u70B9\u529B\u91CF,2\u70B9\u6839\u9AA8,"
                        + "1\u70B9\u8EAB\u6CD5," ),
                 Localizer.localize("\u81EA\u5C0F\u624D\u667A\u8FC7\u4EBA\u7684\u4ED6,\u5B66\u4E60\u8D77\u6765\u4E8B\u534A"
                        + "\u529F\u500D.\u53EF\u60DC\u5E78\u8FD0\u6307\u6570\u76F8\u5BF9\u6BD4\u8F83\u4F4E,\u5F97"
                        + "\u5230\u6B66\u6797\u7EDD\u5B66\u7684\u673A\u4F1A\u4E5F\u76F8\u5BF9\u6BD4\u8F83\u5C11(\u609F"
                        + "\u602750,\u798F\u7F1820).\u5929\u8D44\u806A\u9896\u7684\u4ED6\u7B49\u7EA7\u63D0"
                        + "\u5347\u65F6\u5C06\u83B7\u5F97\u529B\u91CF,\u6839\u9AA8,\u8EAB\u6CD5\u54042\u70B9." ),
                 Localizer.localize("\u81EA\u51FA\u5A18\u80CE,\u65E2\u4E0D\u7B97\u9E3F\u8FD0\u5F53\u5934,\u4E5F\u4E0D\u9709\u795E\u7F20"
                        + "\u8EAB,\u5B66\u4E60\u80FD\u529B\u4EA6\u5E73\u5E73\u5EB8\u5EB8,\u8BF4\u597D\u4E0D\u7B97\u597D,\u8BF4"
                        + "\u5DEE\u4E0D\u7B97\u5DEE(\u609F\u602735,\u798F\u7F1835).\u5E73\u5E73\u5EB8\u5EB8\u7684\u4ED6"
                        + "\u7B49\u7EA7\u63D0\u5347\u65F6\u5C06\u83B7\u5F971\u70B9\u529B\u91CF,3\u70B9\u6839\u9AA8,2"
                        + "\u70B9\u8EAB\u6CD5." )
        };
    }

    public TitleScreen() {
        super(2);
    }

    @Override
    public final void paint(final Graphics graphics, final int x, final int y) {
        GameScreen.fillScreen(graphics, 0);
        // Returning here leaves only the black fill while a dialog sequence is running.
        if (this.dialogOpen) {
            return;
        }
        if (this.titleImage != null) {
            graphics.drawImage(this.titleImage, GameScreen.centerX, GameScreen.centerY, Graphics.HCENTER | Graphics.VCENTER);
        }
        // vertical colour gradient behind the selected menu entry
        final int bandTop = this.titleY - this.itemHeight / 2;
        // Start colour 4982791 is red 76, green 8, blue 7 and endColor 1181958 is red 18, green 9,
        // blue 6, matching the base components used below.
        final int endColor = 1181958;
        int color = 4982791;
        if (this.itemHeight != 0) {
            // Steps are per-line deltas scaled by 100 so the band moves red by -58, green by +1
            // and blue by -1 in total; with itemHeight 20 they are -290, 5 and -5, and at i = 20
            // the colour becomes 18, 9, 6.
            final int redStep = -5800 / this.itemHeight;
            final int greenStep = 100 / this.itemHeight;
            final int blueStep = -100 / this.itemHeight;
            for (int i = 0; i <= this.itemHeight; ++i) {
                graphics.setColor(color);
                graphics.drawLine(0, bandTop + i, GameScreen.screenWidth, bandTop + i);
                // The colour computed from i is used for the next line; once it equals endColor no
                // further recalculation is done.
                if (color != endColor) {
                    int red;
                    // Dividing by 100 truncates toward zero, so for itemHeight 20 at i = 10 blue
                    // stays 7 because -50 / 100 is 0.
                    if ((red = 76 + i * redStep / 100) > 255) {
                        red = 255;
                    }
                    else if (red < 0) {
                        red = 0;
                    }
                    int green;
                    if ((green = 8 + i * greenStep / 100) > 255) {
                        green = 255;
                    }
                    else if (green < 0) {
                        green = 0;
                    }
                    int blue;
                    if ((blue = 7 + i * blueStep / 100) > 255) {
                        blue = 255;
                    }
                    else if (blue < 0) {
                        blue = 0;
                    }
                    color = (red << 16 | green << 8 | blue);
                }
            }
        }
        graphics.setColor(16641217);
        // Only the selected entry is shown, its top aligned with the top of the band.
        graphics.drawString(TitleScreen.menuItems[this.selectedIndex], GameScreen.centerX, this.titleY - this.itemHeight / 2, Graphics.HCENTER | Graphics.TOP);
        // animTick cycles 0 to 19, so the two side images drift outward by 0 to 3 pixels over each
        // 20 paints.
        this.animTick = (this.animTick + 1) % 20;
        GraphicsUtils.drawImage(graphics, this.taImage, Sprite.TRANS_NONE, GameScreen.centerX - 60 - this.animTick / 5, this.titleY, Graphics.HCENTER | Graphics.VCENTER);
        GraphicsUtils.drawImage(graphics, this.taImage, Sprite.TRANS_MIRROR, GameScreen.centerX + 60 + this.animTick / 5, this.titleY, Graphics.HCENTER | Graphics.VCENTER);
        TileMap.drawOutlinedText(graphics, 1902345, 16777215, "\u00A9 2010 \u793A\u4F8B\u516C\u53F8", GameScreen.centerX, GameScreen.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
        if (this.versionText != null) {
            // Subtracting the string width right-aligns the version text against the screen's
            // right edge.
            TileMap.drawOutlinedText(graphics, 0, 16711680, this.versionText, GameScreen.screenWidth - GraphicsUtils.smallFont.stringWidth(this.versionText), 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    @Override
    public final void show() {
        super.show();
        // With no saved game the selection starts on the new-game entry at index 1, otherwise on
        // the continue entry at index 0.
        ServiceMenu.loadState();
        if (SaveManager.loadSavedGame() == null) {
            this.selectedIndex = 1;
        }
        else {
            this.selectedIndex = 0;
        }
        this.titleImage = GraphicsUtils.loadImage("/title.png");
        this.taImage = GraphicsUtils.loadImage("/ta.png");
        this.versionText = MainMIDlet.instance.getAppProperty("MIDlet-Version");
        // Starts the title music each time the title is shown or returned to.
        SaveManager.playMusic(0, -1, SaveManager.volumeLevel);
    }

    @Override
    public final boolean update() {
        boolean exitGame = false;
        // Each call consumes at most one pending key; codes not handled here just fall through to
        // the repaint.
        switch (GameScreen.takePendingKey()) {
            case Canvas.KEY_NUM5:
            case -6: {
                final String s;
                // The chosen action runs to completion inside update, since GameScene.run and the
                // FramePanel runs return before the repaint below.
                if ((s = TitleScreen.menuItems[this.selectedIndex]).equals(Localizer.localize("\u521D\u51FA\u8305\u5e90"))) {
                    // Play time and saved state are reset before the new scene is prepared.
                    SaveManager.playTime = 0L;
                    SaveManager.reset();
                    final GameScene gameScene;
                    (gameScene = new GameScene(3)).prepare();
                    // Character creation runs before the images are released, and the title images
                    // and music are restored only after the scene returns.
                    this.runCharacterCreation(gameScene);
                    this.releaseImages();
                    gameScene.run();
                    this.loadTitleImages();
                }
                else if (s.equals(Localizer.localize("\u518D\u7EED\u524D\u7F18"))) {
                    // Reset comes before loading the save, and the save is read again here rather
                    // than trusting the result seen in show.
                    SaveManager.reset();
                    final SaveData currentSave = SaveManager.loadSavedGame();
                    if (currentSave != null) {
                        this.releaseImages();
                        final GameScene gameScene = new GameScene(1);
                        gameScene.loadSave(currentSave);
                        gameScene.run();
                        this.loadTitleImages();
                    }
                    else {
                        // Without a save, two timed messages are shown and a yes answer starts a
                        // new game through the same prepare, creation and run steps.
                        new MessageDialog2(Localizer.localize("\u65E0\u5B58\u6863"), 2000L).run(); // 无存档
                        new MessageDialog2(Localizer.localize("\u662F\u5426\u5F00\u59CB\u65B0\u6E38\u620F?"), 2000L).run(); // 是否开始新游戏?
                        if (ChoiceMenu.askYesNo(true)) {
                            final GameScene gameScene;
                            (gameScene = new GameScene(3)).prepare();
                            this.runCharacterCreation(gameScene);
                            this.releaseImages();
                            gameScene.run();
                            this.loadTitleImages();
                        }
                    }
                }
                else if (s.equals(Localizer.localize("\u9000\u51FA\u6C5F\u6E56"))) { // 退出江湖
                    Launcher.mode = 1;
                    Launcher.setMode((byte)2);
                    Launcher.openPortal(MainMIDlet.instance, GameScreen.instance, "0124", Localizer.localize("\u65E0\u60C5\u5251\u5916\u4F20"), // 无情剑外传
                            "10", GameScreen.screenWidth, GameScreen.screenHeight, -6, -7, "file://q.lk");
                    // This is the only branch that makes update return true.
                    exitGame = true;
                }
                else if (s.equals(Localizer.localize("\u5173\u4E8E"))) { // 关于
                    final HelpMenu helpMenu = new HelpMenu(Localizer.localize("\u5173\u4E8E"), // 关于
                            "#ff0000\u65E0\u60C5\u5251\u5916\u4F20-\u68A6\u65AD\u5371\u60C5#" // 无情剑外传-梦断危情#
                            + " "
                            + "\n\u793A\u4F8B\u516C\u53F8\u51FA\u54C1\n\u00A9 2010 Example Works" // 出品
                            + "\n\n\u90AE\u7BB1:\nservice@mail.example" // 邮箱
                            + "\n\u7535\u8BDD:\n4000000000" // 电话
                            + "\n\n\u5236\u4F5C\u7FA4:\n\u793A\u4F8B\u56E2\u961F" // 制作群
                            + "\n\u9879\u76EE\u8D1F\u8D23:\u7532" // 项目负责
                            + "\n\u6E38\u620F\u7B56\u5212:\u4E59,\u4E19" // 游戏策划
                            + "\n\u4E3B\u7A0B\u5E8F:\u7532" // 主程序
                            + "\n\u7A0B\u5E8F:\u4E01" // 程序
                            + "\n\u4EBA\u7269\u52A8\u753B:\u620A" // 人物动画
                            + "\n\u5730\u56FE\u5236\u4F5C:\u5DF1" // 地图制作
                            + "\n\u6280\u80FD\u6548\u679C:\u5E9A" // 技能效果
                            + "\n\u6E38\u620F\u754C\u9762:\u8F9B" // 游戏界面
                            + "\n\u8D28\u91CF\u76D1\u63A7:\u58EC,\u7678,\u5B50"); // 质量监控
                    new FramePanel(helpMenu, GameScreen.screenWidth, GameScreen.screenHeight).run();
                }
                else if (s.equals(Localizer.localize("\u65E0\u60C5\u5251\u8BE6\u89E3"))) {
                    // The help text joins two resource files with a blank line between them.
                    final String helpText = GraphicsUtils.readText("/help.dat") + "\n\n" + GraphicsUtils.readText("/help2.dat");
                    final HelpMenu helpMenu = new HelpMenu(Localizer.localize("\u5E2E\u52A9"), helpText);
                    new FramePanel(helpMenu, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight).run();
                }
                else if (s.equals(Localizer.localize("\u8BBE\u7F6E"))) {
                    final SettingsMenu settingsMenu = new SettingsMenu();
                    new FramePanel(settingsMenu, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight).run();
                }
                else if (s.equals(Localizer.localize("\u6E38\u620F\u793E\u533A"))) {
                    Launcher.setMode((byte)0);
                    Launcher.openPortal(MainMIDlet.instance, GameScreen.instance, "0124", Localizer.localize("\u65E0\u60C5\u5251\u5916\u4F20"), "10", GameScreen.screenWidth, GameScreen.screenHeight);
                }
                else if (s.equals(Localizer.localize("\u65E0\u60C5\u5251\u4E0B\u8F7D "))) {
                    Downloader.runLoop(MainMIDlet.instance, GameScreen.instance, GameScreen.screenWidth, GameScreen.screenHeight, -6);
                }
                break;
            }
            case Canvas.KEY_NUM6: {
                // Adding the length before the modulo keeps the index in range; with eight
                // entries, moving back from 0 gives 7 and moving forward from 7 gives 0.
                this.selectedIndex = (this.selectedIndex + 1 + TitleScreen.menuItems.length) % TitleScreen.menuItems.length;
                break;
            }
            case Canvas.KEY_NUM4: {
                this.selectedIndex = (this.selectedIndex - 1 + TitleScreen.menuItems.length) % TitleScreen.menuItems.length;
                break;
            }
        }
        // The menu is repainted and flushed on every call, also after an action has returned.
        this.paint(GameScreen.graphics, 0, 0);
        GameScreen.instance.flushGraphics();
        return exitGame;
    }

    /**
     * Shows the intro dialogs, then loops until a talent is picked and confirmed, copying that
     * talent's row of Player.classStats into the first party member and the scene's start values.
     */
    private void runCharacterCreation(final GameScene gameScene) {
        this.dialogOpen = true;
        this.repaint();
        final Animation2 portraitSet;
        Animation portrait = null;
        // If the portrait set fails to load, portrait stays null and the dialogs are given null.
        if ((portraitSet = Animation2.load("h_r0")) != null) {
            (portrait = portraitSet.copyPart(0, false)).setLoops(-1);
        }
        new MessageDialog(Localizer.localize("\u674E\u4E91\u751F"), TitleScreen.welcomeText, portrait, 36).run(); // 李云生
        new MessageDialog(Localizer.localize("\u674E\u4E91\u751F"), TitleScreen.storyText, portrait, 36).run();
        final ChoiceMenu choiceMenu = new ChoiceMenu(TitleScreen.talentNames, 4, 0, false);

        while (true) {
            // Frame start time, used below to pace the loop at about 33 ms per frame.
            final long currentTimeMillis = System.currentTimeMillis();
            switch (GameScreen.takePendingKey()) {
                case Canvas.KEY_NUM2: {
                    choiceMenu.scrollUp();
                    break;
                }
                case Canvas.KEY_NUM8: {
                    choiceMenu.scrollDown();
                    break;
                }
                case Canvas.KEY_NUM5: {
                    // The screen is cleared before the description so the choice menu does not
                    // remain under it.
                    GameScreen.clearScreen(GameScreen.graphics);
                    GameScreen.instance.flushGraphics();
                    final String selectedText;
                    if ((selectedText = choiceMenu.getSelectedText()).equals(Localizer.localize("\u5E78\u8FD0\u7684\u5BA0\u513F"))) { // 幸运的宠儿
                        new MessageDialog(Localizer.localize("\u674E\u4E91\u751F"), TitleScreen.talentDescriptions[0], portrait, 36).run();
                    }
                    else if (selectedText.equals(Localizer.localize("\u5929\u8D44\u806A\u9896"))) { // 天资聪颖
                        new MessageDialog(Localizer.localize("\u674E\u4E91\u751F"), TitleScreen.talentDescriptions[1], portrait, 36).run();
                    }
                    else if (selectedText.equals(Localizer.localize("\u5E73\u5E73\u5EB8\u5EB8"))) { // 平平庸庸
                        new MessageDialog(Localizer.localize("\u674E\u4E91\u751F"), TitleScreen.talentDescriptions[2], portrait, 36).run();
                    }
                    final ChoiceMenu confirmMenu;
                    (confirmMenu = new ChoiceMenu(TitleScreen.confirmOptions, 4, 0, false)).run();
                    // Only the first confirm option applies the choice; the second falls to the
                    // break and the talent menu is shown again.
                    if (confirmMenu.getSelectedText().equals(TitleScreen.confirmOptions[0])) {
                        // Columns 0 to 4 of the chosen row set growth and base stats, recalcStats
                        // then derives the rest, and columns 5 and 6 go to setStartValues.
                        gameScene.party[0].growthAttack = Player.classStats[choiceMenu.getSelectedIndex()][0];
                        gameScene.party[0].growthDefense = Player.classStats[choiceMenu.getSelectedIndex()][1];
                        gameScene.party[0].growthHealth = Player.classStats[choiceMenu.getSelectedIndex()][2];
                        gameScene.party[0].baseSpeed = Player.classStats[choiceMenu.getSelectedIndex()][3];
                        gameScene.party[0].baseMagic = Player.classStats[choiceMenu.getSelectedIndex()][4];
                        gameScene.party[0].recalcStats();
                        gameScene.setStartValues(Player.classStats[choiceMenu.getSelectedIndex()][5], Player.classStats[choiceMenu.getSelectedIndex()][6]);
                        new MessageDialog(Localizer.localize("\u674E\u4E91\u751F"), // 李云生
                                TitleScreen.growthPrefix + "#990033" + TitleScreen.talentNames[choiceMenu.getSelectedIndex()] + "#" + TitleScreen.startSuffix, portrait, 36).run();
                        // Clearing the flag restores normal title painting after the game scene
                        // returns.
                        this.dialogOpen = false;
                        return;
                    }
                    break;
                }
            }
            choiceMenu.paintAtPosition(GameScreen.graphics);
            GameScreen.instance.flushGraphics();
            // A frame that took 40 ms still sleeps 5 ms, since 33 minus 40 is below the floor.
            GraphicsUtils.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - currentTimeMillis)));
        }
    }

    /**
     * Counterpart of releaseImages, called after a game scene returns; it also restarts the title
     * music.
     */
    private void loadTitleImages() {
        this.titleImage = GraphicsUtils.loadImage("/title.png");
        this.taImage = GraphicsUtils.loadImage("/ta.png");
        SaveManager.playMusic(0, -1, SaveManager.volumeLevel);
    }

    /**
     * Drops the title image references so they can be reclaimed while a game scene runs.
     */
    private void releaseImages() {
        this.titleImage = null;
        this.taImage = null;
    }

}
