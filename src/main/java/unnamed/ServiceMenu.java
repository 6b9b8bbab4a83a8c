/*
 * Shows a menu of paid in-game services and, when the launcher reports the game as online, a
 * second tab of community entries, then runs whichever entry the player picks. enter lays out the
 * item list, the info panel and the tab strip. fillItems rebuilds three parallel lists (menu rows,
 * info texts in labels, numeric codes in actionCodes), so one selected row index finds its text
 * and its code. Pressing 5 on the first tab sends the row's code to purchase, which asks the
 * player to confirm, pays through payForItem, applies the reward and may set a bought flag. The
 * bought flags and boughtItems are static and shared by every instance, and saveState and
 * loadState keep them in a single record store entry.
 */
package unnamed;

import game.GameScreen;
import game.MainMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ServiceMenu extends Screen {
    /**
     * Read once in the static initializer from Launcher.isOnline. It decides whether the community
     * tab exists and whether enter reserves a font-height row above the list for the tab names.
     */
    private static boolean isOnline;
    /**
     * Holds Integer ids with no duplicates, because addBought checks isBought first; saveState
     * writes them and loadState restores them.
     */
    private static Vector boughtItems;
    /**
     * potionBought, expBoostBought, goldBoostBought and dropBoostBought are set by purchase codes
     * 9, 2, 7 and 8 after a successful payment. Once a flag is true, fillItems hides that row and
     * purchase shows an already-bought notice and returns true without charging.
     */
    public static boolean potionBought;
    public static boolean expBoostBought;
    public static boolean goldBoostBought;
    public static boolean dropBoostBought;
    /**
     * Set only after code 5 has been paid; from then on toggleEncounterFree flips
     * SaveManager.noEncounter without charging again.
     */
    private static boolean encounterFree;
    public static boolean smartCapsuleUsed;
    private static String bagFullMessage;
    private static String successMessage;
    /**
     * Prompt texts indexed by purchase codes 0 to 10; purchase shows the entry for its code, and
     * fillItems reuses it as the info text of each service row.
     */
    public static String[] itemNames;
    /**
     * Info texts for the four community rows, in the same order fillItems adds those rows.
     */
    private static String[] helpTexts;
    /**
     * Names passed to PayHelper.pay, indexed by codes 0 to 11; payForItem refuses any code outside
     * this array.
     */
    private static String[] purchaseNames;
    /**
     * labels and actionCodes run parallel to the menu rows: entry k holds the info text and the
     * code for row k. All three are rebuilt together in fillItems.
     */
    private Vector labels = new Vector();
    private Vector actionCodes = new Vector();
    private ItemList menu = new ItemList();
    private InfoPanel infoPanel = new InfoPanel();
    /**
     * 0 is the services tab and 1 the community tab; it only changes while online, because only
     * then does keyPressed cycle it.
     */
    private int selectedTab;
    private int tabWidth = 0;
    private static String[] tabNames;
    /**
     * Text height of the info panel, fontHeight*5/2 from the static initializer, so a 12-pixel
     * font gives 30.
     */
    private static int panelHeight;
    /**
     * Flips between 0 and 1 on every key press, so infoPanel.flip runs on every second press.
     */
    private int toggle = 0;

    public ServiceMenu() {
        super(Localizer.localize("服务"));
    }

    /**
     * The tab strip is drawn only when online, with the selected tab in white and the others in a
     * second colour. Each name is centred in a slot tabWidth wide, starting at x+3.
     */
    public final void paint(Graphics g, int x, int y) {
        int i;
        int tabX;
        if (isOnline) {
            GraphicsUtils.drawInsetBox(g, x, y, width - 2, GraphicsUtils.fontHeight);
            i = 0;
            for (tabX = x + 3; i < tabNames.length; ++i, tabX += tabWidth) {
                if (i == selectedTab) {
                    g.setColor(16777215);
                } else {
                    g.setColor(5579264);
                }
                g.drawString(tabNames[i], tabX + tabWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // The info panel frame is drawn before paintChildren so that the panel's text lands on top
        // of it.
        GraphicsUtils.drawPanel(g, x + 3, y + height - 3 - infoPanel.height - 18, infoPanel.width + 12, infoPanel.height + 20);
        super.paintChildren(g, x, y);
    }

    /**
     * Sizes the list to leave room for the info panel below it, and for a tab row above it when
     * online. Example with height 200, font 12, gap 4, panelHeight 30, online: list height
     * 200-6-30-4-20-12 = 128, row2Top 3+128+4 = 135, infoPanel.y 135+7+12 = 154, and panel height
     * 34.
     */
    public final void enter() {
        if (isOnline) {
            menu.y = 3 + GraphicsUtils.fontHeight;
            menu.height = height - 6 - panelHeight - Layout.gap - 20 - GraphicsUtils.fontHeight;
            tabNames = new String[2];
            tabNames[0] = Localizer.localize("服务");
            tabNames[1] = Localizer.localize("社区");
        } else {
            menu.y = 3;
            menu.height = height - 6 - panelHeight - Layout.gap - 20;
            tabNames = new String[1];
            tabNames[0] = Localizer.localize("服务");
        }
        menu.x = 3;
        menu.width = width - 6;
        // Fills the rows before updateInfo runs, so labels already matches the menu when the
        // selection is read.
        this.fillItems();
        this.addChild(menu);
        int row2Top = 3 + menu.height + Layout.gap;
        infoPanel.x = 7;
        if (isOnline) {
            infoPanel.y = row2Top + 7 + GraphicsUtils.fontHeight;
        } else {
            infoPanel.y = row2Top + 7;
        }
        infoPanel.width = width - 6 - 12;
        infoPanel.height = panelHeight + 4;
        this.addChild(infoPanel);
        this.updateInfo();
        // Computed only after tabNames is built; with width 176 and two tabs, each slot is
        // (176-6)/2 = 85 pixels.
        tabWidth = (width - 6) / tabNames.length;
    }

    /**
     * Clears the menu and both vectors together so row k always matches labels[k] and
     * actionCodes[k]. Tab 0 lists services in a fixed order and skips bought ones, so row indices
     * shift: once the exp boost is bought, row 0 becomes the gold entry with code 7. Tab 1 adds
     * four rows with codes 0 to 3.
     */
    private void fillItems() {
        menu.clear();
        labels.removeAllElements();
        actionCodes.removeAllElements();
        if (selectedTab == 0) {
            // one-time services are hidden once bought
            if (!expBoostBought) {
                menu.addItem(Localizer.localize("双倍经验"), null);
                labels.addElement(itemNames[2]);
                actionCodes.addElement(new Integer(2));
            }
            if (!goldBoostBought) {
                menu.addItem(Localizer.localize("双倍金钱"), null);
                labels.addElement(itemNames[7]);
                actionCodes.addElement(new Integer(7));
            }
            if (!potionBought) {
                menu.addItem(Localizer.localize("双倍潜能"), null);
                labels.addElement(itemNames[9]);
                actionCodes.addElement(new Integer(9));
            }
            // Codes 1, 5 and 4 are always listed; code 5 stays after it is paid because it then
            // acts as the no-encounter on/off switch.
            menu.addItem(Localizer.localize("兑换金钱"), null);
            labels.addElement(itemNames[1]);
            actionCodes.addElement(new Integer(1));
            menu.addItem(Localizer.localize("不遇敌 "), null);
            labels.addElement(itemNames[5]);
            actionCodes.addElement(new Integer(5));
            if (!dropBoostBought) {
                menu.addItem(Localizer.localize("人品爆发"), null);
                labels.addElement(itemNames[8]);
                actionCodes.addElement(new Integer(8));
            }
            menu.addItem(Localizer.localize("连升5级"), null);
            labels.addElement(itemNames[4]);
            actionCodes.addElement(new Integer(4));
        } else {
            menu.addItem(Localizer.localize("交流中心"), null);
            labels.addElement(helpTexts[0]);
            actionCodes.addElement(new Integer(0));
            menu.addItem(Localizer.localize("在线求助"), null);
            labels.addElement(helpTexts[1]);
            actionCodes.addElement(new Integer(1));
            menu.addItem(Localizer.localize("游戏攻略"), null);
            labels.addElement(helpTexts[2]);
            actionCodes.addElement(new Integer(2));
            menu.addItem(Localizer.localize("排行榜"), null);
            labels.addElement(helpTexts[3]);
            actionCodes.addElement(new Integer(3));
        }
    }

    /**
     * Returns early when nothing is selected or the index is past labels, so the panel keeps its
     * previous text.
     */
    private void updateInfo() {
        int idx;
        if ((idx = menu.getSelectedIndex()) < 0 || idx >= labels.size()) {
            return;
        }
        infoPanel.setText((String)labels.elementAt(idx));
    }

    /**
     * Reacts only to keypad digits and returns false on every path.
     */
    public final boolean keyPressed(int key, int action) {
        toggle = 1 - toggle;
        if (toggle == 1) {
            infoPanel.flip();
        }
        int idx;
        // keypad digits: 2 up, 8 down, 4/6 switch tab, 5 select
        switch (key) {
            case Canvas.KEY_NUM2: {
                menu.moveUp();
                this.updateInfo();
                return false;
            }
            case Canvas.KEY_NUM8: {
                menu.moveDown();
                this.updateInfo();
                return false;
            }
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6: {
                if (isOnline) {
                    // Steps the tab index back by one and wraps around; with two tabs this
                    // alternates 0 and 1 whichever of 4 or 6 is pressed.
                    selectedTab = (selectedTab - 1 + tabNames.length) % tabNames.length;
                    this.fillItems();
                    // The rows are refilled before the selection is reset, so the new selection
                    // indexes the new list.
                    menu.resetSelection();
                    this.updateInfo();
                }
                return false;
            }
            case Canvas.KEY_NUM5: {
                if ((idx = menu.getSelectedIndex()) < 0) break;
                if (idx >= actionCodes.size()) break;
                Integer code = (Integer)actionCodes.elementAt(idx);
                if (selectedTab == 0) {
                    // Code 5 goes to toggleEncounterFree, which charges only on first use and
                    // switches the feature afterwards.
                    if (code.intValue() == 5) {
                        ServiceMenu.toggleEncounterFree();
                        return false;
                    }
                    ServiceMenu.purchase(code.intValue());
                    return false;
                }
                if (selectedTab != 1) break;
                // Community rows dispatch on the row index rather than the code; the two agree
                // because tab 1 rows are added with codes 0 to 3 in order.
                Launcher.setMode((byte)1);
                switch (idx) {
                    case 0: {
                        Launcher.launch(MainMIDlet.instance, GameScreen.instance, "0124", Localizer.localize("无情剑外传"), "10", GameScreen.screenWidth, GameScreen.screenHeight);
                        break;
                    }
                    case 1: {
                        Launcher.launch(MainMIDlet.instance, GameScreen.instance, "0124", Localizer.localize("无情剑外传"), "10", GameScreen.screenWidth, GameScreen.screenHeight, -6, -7, "/lkt/sns/help/index.do");
                        break;
                    }
                    case 2: {
                        Launcher.launch(MainMIDlet.instance, GameScreen.instance, "0124", Localizer.localize("无情剑外传"), "10", GameScreen.screenWidth, GameScreen.screenHeight, -6, -7, "/lkt/sns/gonglue/index.do");
                        break;
                    }
                    case 3: {
                        Launcher.launch(MainMIDlet.instance, GameScreen.instance, "0124", Localizer.localize("无情剑外传"), "10", GameScreen.screenWidth, GameScreen.screenHeight, -6, -7, "/lkt/sns/achieve/index.do");
                    }
                }
                // After the launcher call returns, marks the battle scene for redraw, repaints the
                // layers and flushes so the game screen is shown again.
                BattleScene.needsRedraw = true;
                Screen2.paintLayers(GameScreen.graphics);
                GameScreen.instance.flushGraphics();
            }
        }
        return false;
    }

    /**
     * The first call requires buying code 5, and does nothing if that purchase fails or is
     * declined. Later calls just invert SaveManager.noEncounter. The result message is shown in both
     * cases.
     */
    public static void toggleEncounterFree() {
        boolean newers = false;
        if (!encounterFree) {
            // first use requires buying the feature
            if (!ServiceMenu.purchase(5)) {
                return;
            }
            newers = true;
        } else {
            newers = !SaveManager.noEncounter;
        }
        // Both branches store their result here, and the message that follows reports the new
        // state.
        SaveManager.noEncounter = newers;
        if (SaveManager.noEncounter) {
            new MessageDialog2(new StringBuffer().append(Localizer.localize("不遇敌已")).append(Localizer.localize("开启")).toString(), 2000L).run();
        } else {
            new MessageDialog2(new StringBuffer().append(Localizer.localize("不遇敌已")).append(Localizer.localize("关闭")).toString(), 2000L).run();
        }
    }

    public final void load() {
    }

    public final void unload() {
    }

    /**
     * Runs the confirm, pay and reward steps for one code and returns true when the player ends up
     * with the service. That includes the already-bought cases of codes 2, 7, 8 and 9, which
     * return true without charging. Codes not handled by the switch, such as 11, return false. Any
     * true result writes the flags through saveState.
     */
    public static boolean purchase(int purchase) {
        boolean flag = false;
        switch (purchase) {
            case 0: {
                // Each case shows its itemNames prompt and asks yes or no; a "no" or a failed bag
                // check returns false without ever calling payForItem.
                new MessageDialog2(itemNames[0], -1L).run();
                if (ChoiceMenu.askYesNo(true)) {
                    // Code 0 asks for at least two free slots instead of testing isBagFull.
                    if (GameScene.state.getFreeSlots() < 2) {
                        new MessageDialog2(Localizer.localize("背包剩余空间不足!"), -1L).run();
                        flag = false;
                    } else {
                        flag = ServiceMenu.payForItem(0);
                        if (flag) {
                            GameScene.state.addItem(37, 3);
                            new MessageDialog2(successMessage, 2000L).run();
                            new MessageDialog2(Localizer.localize("潜力丸x3已经放到背包之中!"), 2000L).run();
                            new MessageDialog2(Localizer.localize("请记得保存游戏!"), 2000L).run();
                            new MessageDialog2(Localizer.localize("是否存档?"), 2000L).run();
                            if (ChoiceMenu.askYesNo(true)) {
                                SaveManager.saveGame(GameScene.state);
                                new MessageDialog2(Localizer.localize("存档成功!"), 2000L).run();
                            }
                        }
                    }
                } else {
                    flag = false;
                }
                break;
            }
            case 1:
            // Code 12 shares the flow of code 1 and is charged under code 1.
            case 12: {
                new MessageDialog2(itemNames[1], -1L).run();
                if (ChoiceMenu.askYesNo(true)) {
                    if (GameScene.state.isBagFull()) {
                        new MessageDialog2(bagFullMessage, -1L).run();
                        flag = false;
                    } else {
                        flag = ServiceMenu.payForItem(1);
                        if (flag) {
                            GameScene.state.addGold(10000);
                            GameScene.state.addItem(35, 1);
                            new MessageDialog2(successMessage, 2000L).run();
                            new MessageDialog2(Localizer.localize("智慧丸已经放到背包之中!"), 2000L).run();
                            new MessageDialog2(Localizer.localize("请记得保存游戏!"), 2000L).run();
                            // The save prompt is skipped when GameScene.state.dirty is true.
                            if (!GameScene.state.dirty) {
                                new MessageDialog2(Localizer.localize("是否存档?"), 2000L).run();
                                if (ChoiceMenu.askYesNo(true)) {
                                    SaveManager.saveGame(GameScene.state);
                                    new MessageDialog2(Localizer.localize("存档成功!"), 2000L).run();
                                }
                            }
                        }
                    }
                } else {
                    flag = false;
                }
                break;
            }
            case 2: {
                // Already bought: the notice is shown and true is returned, so callers treat the
                // service as owned.
                if (expBoostBought) {
                    new MessageDialog2(Localizer.localize("您已购买双倍经验服务!"), -1L).run();
                    flag = true;
                    break;
                }
                new MessageDialog2(itemNames[2], -1L).run();
                if (ChoiceMenu.askYesNo(true)) {
                    if (GameScene.state.isBagFull()) {
                        new MessageDialog2(bagFullMessage, -1L).run();
                        flag = false;
                    } else {
                        flag = ServiceMenu.payForItem(2);
                        if (flag) {
                            expBoostBought = true;
                            GameScene.state.addItem(35, 1);
                            new MessageDialog2(successMessage, 2000L).run();
                            new MessageDialog2(Localizer.localize("智慧丸已经放到背包之中!"), 2000L).run();
                        }
                    }
                } else {
                    flag = false;
                }
                break;
            }
            case 3: {
                new MessageDialog2(itemNames[3], -1L).run();
                if (ChoiceMenu.askYesNo(true)) {
                    if (GameScene.state.isBagFull()) {
                        new MessageDialog2(bagFullMessage, -1L).run();
                        flag = false;
                    } else {
                        flag = ServiceMenu.payForItem(3);
                        if (flag) {
                            // Code 3 sets smartCapsuleUsed but is still listed for sale, since no
                            // check reads the flag before charging.
                            smartCapsuleUsed = true;
                            GameScene.state.addItem(35, 1);
                            new MessageDialog2(successMessage, 2000L).run();
                            new MessageDialog2(Localizer.localize("智慧丸已经放到背包之中!"), 2000L).run();
                        }
                    }
                } else {
                    // Only code 3 shows an extra message when the player declines.
                    new MessageDialog2(Localizer.localize("太可惜了,通常宝箱里的物品是商店里买不到的!"), 2000L).run();
                    flag = false;
                }
                break;
            }
            case 4: {
                int i;
                int j;
                // Code 4 is refused only when a party exists and every member is already at
                // Balance.maxLevel; a single member below the cap is enough to offer it. After
                // payment each member gets five levelUp calls.
                if (GameScene.state.party != null) {
                    boolean maxed = true;
                    for (i = 0; i < GameScene.state.party.length; ++i) {
                        if (GameScene.state.party[i].getLevel() < Balance.maxLevel) {
                            maxed = false;
                            break;
                        }
                    }
                    if (maxed) {
                        new MessageDialog2(Localizer.localize("所有角色都已达到最高等级!"), 2000L).run();
                        flag = false;
                        break;
                    }
                }
                new MessageDialog2(itemNames[4], -1L).run();
                if (ChoiceMenu.askYesNo(true)) {
                    flag = ServiceMenu.payForItem(4);
                    if (flag) {
                        for (i = 0; i < GameScene.state.party.length; ++i) {
                            for (j = 0; j < 5; ++j) {
                                GameScene.state.party[i].levelUp();
                            }
                        }
                        new MessageDialog2(successMessage, 2000L).run();
                        new MessageDialog2(Localizer.localize("请记得保存游戏!"), 2000L).run();
                        new MessageDialog2(Localizer.localize("是否存档?"), 2000L).run();
                        if (ChoiceMenu.askYesNo(true)) {
                            SaveManager.saveGame(GameScene.state);
                            new MessageDialog2(Localizer.localize("存档成功!"), 2000L).run();
                        }
                    }
                } else {
                    flag = false;
                }
                break;
            }
            case 5: {
                new MessageDialog2(itemNames[5], -1L).run();
                if (ChoiceMenu.askYesNo(true)) {
                    if (GameScene.state.isBagFull()) {
                        new MessageDialog2(bagFullMessage, -1L).run();
                        flag = false;
                    } else {
                        flag = ServiceMenu.payForItem(5);
                        if (flag) {
                            // toggleEncounterFree relies on this flag to skip charging on later
                            // calls.
                            encounterFree = true;
                            GameScene.state.addItem(35, 1);
                            new MessageDialog2(successMessage, 2000L).run();
                            new MessageDialog2(Localizer.localize("智慧丸已经放到背包之中!"), 2000L).run();
                        }
                    }
                } else {
                    flag = false;
                }
                break;
            }
            // Code 6 charges and thanks the player; nothing else in this method changes for it.
            case 6: {
                new MessageDialog2(itemNames[6], -1L).run();
                if (ChoiceMenu.askYesNo(true)) {
                    flag = ServiceMenu.payForItem(6);
                    if (flag) {
                        new MessageDialog2(successMessage, 2000L).run();
                    }
                } else {
                    flag = false;
                }
                break;
            }
            case 7: {
                if (goldBoostBought) {
                    new MessageDialog2(Localizer.localize("您已购买双倍金钱服务!"), -1L).run();
                    flag = true;
                    break;
                }
                new MessageDialog2(itemNames[7], -1L).run();
                if (ChoiceMenu.askYesNo(true)) {
                    if (GameScene.state.isBagFull()) {
                        new MessageDialog2(bagFullMessage, -1L).run();
                        flag = false;
                    } else {
                        flag = ServiceMenu.payForItem(7);
                        if (flag) {
                            goldBoostBought = true;
                            GameScene.state.addItem(35, 1);
                            new MessageDialog2(successMessage, 2000L).run();
                            new MessageDialog2(Localizer.localize("智慧丸已经放到背包之中!"), 2000L).run();
                        }
                    }
                } else {
                    flag = false;
                }
                break;
            }
            case 8: {
                if (dropBoostBought) {
                    new MessageDialog2(Localizer.localize("您已购买双倍爆率服务!"), -1L).run();
                    flag = true;
                    break;
                }
                new MessageDialog2(itemNames[8], -1L).run();
                if (ChoiceMenu.askYesNo(true)) {
                    // Code 8 adds no item, so no bag check comes before payment.
                    flag = ServiceMenu.payForItem(8);
                    if (flag) {
                        dropBoostBought = true;
                        new MessageDialog2(successMessage, 2000L).run();
                    }
                } else {
                    flag = false;
                }
                break;
            }
            case 9: {
                if (potionBought) {
                    new MessageDialog2(Localizer.localize("您已购买双倍潜能服务!"), -1L).run();
                    flag = true;
                    break;
                }
                new MessageDialog2(itemNames[9], -1L).run();
                if (ChoiceMenu.askYesNo(true)) {
                    flag = ServiceMenu.payForItem(9);
                    if (flag) {
                        potionBought = true;
                        GameScene.state.addItem(35, 1);
                        new MessageDialog2(successMessage, 2000L).run();
                        new MessageDialog2(Localizer.localize("智慧丸已经放到背包之中!"), 2000L).run();
                    }
                } else {
                    flag = false;
                }
                break;
            }
            // Code 10 is refused when every member's hasAllItemsEnough is true. After payment,
            // maximize is called three times on every entry of each member's getItems.
            case 10: {
                int i;
                int j;
                if (GameScene.state.party != null) {
                    boolean maxed = true;
                    for (i = 0; i < GameScene.state.party.length; ++i) {
                        if (!GameScene.state.party[i].hasAllItemsEnough()) {
                            maxed = false;
                            break;
                        }
                    }
                    if (maxed) {
                        new MessageDialog2(Localizer.localize("所有角色的技能都已达到最高等级!"), 2000L).run();
                        flag = false;
                        break;
                    }
                }
                new MessageDialog2(itemNames[10], -1L).run();
                if (ChoiceMenu.askYesNo(true)) {
                    flag = ServiceMenu.payForItem(10);
                    if (flag) {
                        for (i = 0; i < GameScene.state.party.length; ++i) {
                            Vector items = GameScene.state.party[i].getItems();
                            for (j = 0; j < items.size(); ++j) {
                                InventoryEntry item = (InventoryEntry)items.elementAt(j);
                                item.maximize();
                                item.maximize();
                                item.maximize();
                            }
                        }
                        new MessageDialog2(successMessage, 2000L).run();
                        new MessageDialog2(Localizer.localize("请记得保存游戏!"), 2000L).run();
                        new MessageDialog2(Localizer.localize("是否存档?"), 2000L).run();
                        if (ChoiceMenu.askYesNo(true)) {
                            SaveManager.saveGame(GameScene.state);
                            new MessageDialog2(Localizer.localize("存档成功!"), 2000L).run();
                        }
                    }
                } else {
                    flag = false;
                }
                break;
            }
        }
        // Persists the flags after any success, including the already-bought returns.
        if (flag) {
            ServiceMenu.saveState();
        }
        return flag;
    }

    /**
     * Charges code i under purchaseNames[i] and passes the code as a decimal string, so code 7
     * becomes "7". A successful charge is recorded through PayHelper.markPaid. Codes outside
     * purchaseNames return false without paying. The layers are repainted and flushed after the
     * payment call whether it succeeded or not.
     */
    private static boolean payForItem(int i) {
        if (i < 0 || i >= purchaseNames.length) {
            return false;
        }
        boolean result = PayHelper.pay(MainMIDlet.instance, GameScreen.instance, purchaseNames[i], "0124", new StringBuffer().append("").append(i).toString(), "0", 200, false);
        if (result) {
            PayHelper.markPaid(new StringBuffer().append("").append(i).toString(), 0);
        }
        BattleScene.needsRedraw = true;
        Screen2.paintLayers(GameScreen.graphics);
        GameScreen.instance.flushGraphics();
        return result;
    }

    /**
     * Same confirm and pay steps for callers outside the menu: name is both the prompt and the
     * payment name. No flag changes and no saveState call happen here. A "no" returns false
     * without repainting.
     */
    public static boolean purchaseByCode(String name, int i) {
        new MessageDialog2(name, -1L).run();
        boolean flag = false;
        if (ChoiceMenu.askYesNo(true)) {
            flag = PayHelper.pay(MainMIDlet.instance, GameScreen.instance, name, "0124", new StringBuffer().append("").append(i).toString(), "0", 200, false);
            if (flag) {
                PayHelper.markPaid(new StringBuffer().append("").append(i).toString(), 0);
            }
            Screen2.paintLayers(GameScreen.graphics);
            GameScreen.instance.flushGraphics();
            if (flag) {
                new MessageDialog2(successMessage, 2000L).run();
            }
            return flag;
        }
        return false;
    }

    /**
     * Writes the record "wqjwz_pl" as six booleans in a fixed order, then a count byte and one
     * byte per id; loadState reads the same order. writeByte keeps only the low 8 bits, so the
     * count and ids come back unchanged only in the range -128 to 127.
     */
    public static boolean saveState() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            int i;
            // record layout: six purchase flags, then a count and the bought ids
            dos.writeBoolean(expBoostBought);
            dos.writeBoolean(goldBoostBought);
            dos.writeBoolean(encounterFree);
            dos.writeBoolean(smartCapsuleUsed);
            dos.writeBoolean(dropBoostBought);
            dos.writeBoolean(potionBought);
            int n = boughtItems.size();
            dos.writeByte(n);
            // Ids are written from the last to the first, so after loadState re-adds them through
            // addBought the list order is reversed.
            for (i = n - 1; i >= 0; --i) {
                dos.writeByte(((Integer)boughtItems.elementAt(i)).byteValue());
            }
            GraphicsUtils.saveRecord("wqjwz_pl", baos.toByteArray());
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            return false;
        }
        finally {
            // Both streams are closed whether or not writing throws; false is returned only on
            // IOException.
            GraphicsUtils.closeQuietly(baos);
            GraphicsUtils.closeQuietly(dos);
        }
        return true;
    }

    /**
     * With no record, the static defaults stay. If the data ends early, the DataInputStream reads
     * throw EOFException, an IOException, which is printed and leaves the fields read so far
     * already set.
     */
    public static void loadState() {
        DataInputStream dis;
        byte[] data = GraphicsUtils.loadRecord("wqjwz_pl");
        if (data == null) {
            return;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        dis = new DataInputStream(bais);
        try {
            ServiceMenu.expBoostBought = dis.readBoolean();
            ServiceMenu.goldBoostBought = dis.readBoolean();
            ServiceMenu.encounterFree = dis.readBoolean();
            ServiceMenu.smartCapsuleUsed = dis.readBoolean();
            ServiceMenu.dropBoostBought = dis.readBoolean();
            ServiceMenu.potionBought = dis.readBoolean();
            byte n = dis.readByte();
            // addBought drops duplicate ids, so a repeated id in the record adds nothing.
            for (int i = 0; i < n; ++i) {
                ServiceMenu.addBought(dis.readByte());
            }
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
        finally {
            GraphicsUtils.closeQuietly(bais);
            GraphicsUtils.closeQuietly(dis);
        }
    }

    /**
     * Linear check through isBought, so adding costs time in proportion to the list size.
     */
    public static void addBought(int i) {
        if (!ServiceMenu.isBought(i)) {
            boughtItems.addElement(new Integer(i));
        }
    }

    /**
     * Scans from the end of the list and returns on the first matching id.
     */
    public static boolean isBought(int i) {
        for (int j = boughtItems.size() - 1; j >= 0; --j) {
            if (((Integer)boughtItems.elementAt(j)).intValue() != i) continue;
            return true;
        }
        return false;
    }

    static {
        // isOnline is fixed once the class loads, so enter and keyPressed see the same value for
        // the whole run.
        ServiceMenu.isOnline = Launcher.isOnline(MainMIDlet.instance);
        ServiceMenu.boughtItems = new Vector();
        ServiceMenu.potionBought = false;
        ServiceMenu.expBoostBought = false;
        ServiceMenu.goldBoostBought = false;
        ServiceMenu.dropBoostBought = false;
        ServiceMenu.encounterFree = false;
        ServiceMenu.smartCapsuleUsed = false;
        ServiceMenu.bagFullMessage = Localizer.localize("背包已满");
        ServiceMenu.successMessage = Localizer.localize("购买成功.谢谢!");
        // The array order must line up with purchase codes 0 to 10, which purchase and fillItems
        // use as indexes.
        ServiceMenu.itemNames = new String[]{Localizer.localize(Localizer.nameKey0), Localizer.localize(Localizer.nameKey1), Localizer.localize(Localizer.nameKey2), Localizer.localize(Localizer.nameKey3), Localizer.localize(Localizer.nameKey4), Localizer.localize(Localizer.nameKey5), Localizer.localize(Localizer.nameKey6), Localizer.localize(Localizer.nameKey7), Localizer.localize(Localizer.nameKey8), Localizer.localize(Localizer.nameKey10), Localizer.localize(Localizer.nameKey9)};
        ServiceMenu.helpTexts = new String[]{Localizer.localize("一边玩游戏,一边与其他玩家在线交流心得,探讨攻略,获取帮助."), Localizer.localize("直接在游戏社区提出自己的游戏难点,获取游戏其他玩家的游戏帮助,或者帮助其他玩家解答游戏疑难."), Localizer.localize("查看其他玩家发表的游戏攻略,或者自己发表游戏攻略."), Localizer.localize("查看自己已获得并上传的游戏成就,并查看游戏的成就排行榜.")};
        // Twelve names, one for each code 0 to 11 that payForItem accepts.
        ServiceMenu.purchaseNames = new String[]{Localizer.localize("购买潜能"), Localizer.localize("兑换10000金币!"), Localizer.localize("经验永久双倍!"), Localizer.localize("收费宝箱!"), Localizer.localize("全体连升5级!"), Localizer.localize("激活不遇敌功能!"), Localizer.localize("全体复活!"), Localizer.localize("双倍金钱!"), Localizer.localize("双倍爆率!"), Localizer.localize("双倍潜能"), Localizer.localize("升级技能"), Localizer.localize("剧情收费")};
        // Stays null until enter builds it, and paint and keyPressed read tabNames.length, so
        // enter must run first.
        ServiceMenu.tabNames = null;
        ServiceMenu.panelHeight = GraphicsUtils.fontHeight * 5 / 2;
    }
}
