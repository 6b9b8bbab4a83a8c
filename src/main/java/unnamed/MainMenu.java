package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MainMenu screen - the main system menu with options like Save, Load, Tasks, etc.
 * Extends Screen to provide a menu interface.
 */
public final class MainMenu extends Screen {
    
    /** The menu list */
    private ItemList menu = null;
    
    /** Background image */
    private Image background = null;

    /**
     * Creates a new main menu with icons
     */
    public MainMenu() {
        // The two images are passed as the normal and selected menu icons.
        super(GraphicsUtils.loadImage("/m_system.png"), 
              GraphicsUtils.loadImage("/m_system_s.png"));
    }

    /**
     * Enters the menu and sets up items
     */
    public final void enter() {
        // Load background
        this.background = GraphicsUtils.loadImage("/k.png");
        
        // Create menu with background
        this.menu = new ItemList(this.background);
        this.menu.x = 3;
        this.menu.y = 3;
        this.menu.width = this.width - 6;
        this.menu.height = this.height - 6;

        // Add menu items
        this.menu.addItem(Localizer.get("任务"), null);
        this.menu.addItem(Localizer.get("存档"), null);
        this.menu.addItem(Localizer.get("读档"), null);
        this.menu.addItem(Localizer.get("音乐"), null);
        this.menu.addItem(Localizer.get("无情剑详解"), null);
        this.menu.addItem(Localizer.get("返回标题"), null);

        this.addChild(this.menu);
    }

    /**
     * Paints the main menu
     * @param g Graphics context
     * @param x X position offset
     * @param y Y position offset
     */
    public final void paint(Graphics g, int x, int y) {
        super.paintChildren(g, x, y);
    }

    /**
     * Handles key input for menu selection
     * @param keyCode Key code
     * @param gameAction Game action
     * @return true if menu should close
     */
    public final boolean keyPressed(int keyCode, int gameAction) {
        // Returns true only after a successful load or a confirmed return to title; every other
        // choice keeps the menu open.
        switch (keyCode) {
            case Canvas.KEY_NUM2: // Up
                this.menu.moveUp();
                break;

            case Canvas.KEY_NUM5: // Select
                String selectedItem = this.menu.getSelectedText();
                if (selectedItem != null) {
                    if (selectedItem.equals(Localizer.get("存档"))) {
                        // Save game
                        if (ChoiceMenu.askYesNo(true)) {
                            // Saving is refused on maps whose world is not savable, even after the
                            // player confirms.
                            if (!GameState.current.map.outdoor) {
                                new MessageDialog2(Localizer.get("本地图无法存档!"), 2000L).run();
                            } else {
                                SaveManager.saveGame(GameState.current);
                                new MessageDialog2(Localizer.get("存档成功!"), 2000L).run();
                            }
                        }
                    } else if (selectedItem.equals(Localizer.get("读档"))) {
                        // Load game
                        if (ChoiceMenu.askYesNo(true)) {
                            // A null result means no save exists and is shown as a message instead
                            // of being loaded.
                            SaveData saveData = SaveManager.loadSavedGame();
                            if (saveData != null) {
                                GameState.current.load(saveData);
                                // Set after load so the caller can tell the state was replaced.
                                GameState.current.loaded = true;
                                return true;
                            } else {
                                new MessageDialog2(Localizer.get("无存档!"), 2000L).run();
                            }
                        }
                    } else if (selectedItem.equals(Localizer.get("任务"))) {
                        // View tasks
                        ActionNode[] tasks = GameState.current.actions;
                        // Only tasks with action type 1 are shown; each one opens its own modal
                        // dialog in array order.
                        if (tasks != null && tasks.length != 0) {
                            for (int i = 0; i < tasks.length; i++) {
                                ActionNode task = tasks[i];
                                if (task.actionType == 1) {
                                    Player character = GameState.current.map.findEntity(task.targetId);

                                    // Update task text if not overridden
                                    if ((task.count & 1) == 0) {
                                        task.text = (character == null) ? "" : character.name;
                                    }

                                    // Update task kind if not overridden
                                    if ((task.count & 2) == 0) {
                                        task.kind = (character == null) ? -1 : character.roleIndex;
                                    }

                                    // Load animation
                                    Animation2 anim2 = Animation2.load("h_r" + task.kind);
                                    Animation anim = null;
                                    if (anim2 != null) {
                                        // Bit 8 of slot selects the flipped animation variant.
                                        if ((task.slot & 8) != 0) {
                                            anim = anim2.copyPart(task.mode, true);
                                        } else {
                                            anim = anim2.copyPart(task.mode, false);
                                        }
                                        // A loop count of -1 keeps the portrait animating for as
                                        // long as the dialog is open.
                                        anim.setLoops(-1);
                                    }

                                    // Show message dialog
                                    new MessageDialog(task.text, task.name, anim, task.slot).run();
                                }
                            }
                        }
                    } else if (selectedItem.equals(Localizer.get("返回标题"))) {
                        // Return to title screen
                        if (ChoiceMenu.askYesNo(true)) {
                            // Sets the flag and returns true so the game loop leaves to the title
                            // screen.
                            GameState.current.exitRequested = true;
                            return true;
                        }
                    } else if (selectedItem.equals(Localizer.get("音乐"))) {
                        // Open music selector
                        SplashScreen.runMusicSelector();
                    } else if (selectedItem.equals(Localizer.get("无情剑详解"))) {
                        // Open help menu
                        String helpText = GraphicsUtils.readText("/help2.dat");
                        HelpMenu helpMenu = new HelpMenu(Localizer.get("帮助"), helpText);
                        // The help screen fills the game area at the game's offset.
                        new FramePanel(helpMenu, 
                                      GameScreen.offsetX, 
                                      GameScreen.offsetY, 
                                      GameScreen.gameWidth, 
                                      GameScreen.gameHeight).run();
                    }
                }
                return false;

            case Canvas.KEY_NUM8: // Down
                this.menu.moveDown();
                break;
        }

        return false;
    }

    /**
     * Loads the menu (no-op)
     */
    public final void load() {
    }

    /**
     * Unloads the menu (no-op)
     */
    public final void unload() {
    }
}
