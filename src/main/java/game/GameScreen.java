/*
 * Sets up the full-screen canvas that the game draws on and runs on. The constructor fixes the
 * screen metrics, a 176-pixel-wide game area centred on the screen and the shared Graphics, then
 * loads an optional key remap. Key events are turned into number-key codes and kept in static
 * state that screens poll through getRealKeyStates and takePendingKey. run plays the splash and
 * title screens on the thread MainMIDlet starts, and flushGraphics counts frames per second and
 * overlays the current screen's soft-key icons before each flush.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.GraphicsUtils;
import unnamed.PayHelper;
import unnamed.Screen2;
import unnamed.SplashScreen;
import unnamed.TileMap;
import unnamed.TitleScreen;

public final class GameScreen extends GameCanvas implements Runnable {

    public static GameScreen instance = null;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int centerX = 0;
    public static int centerY = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int gameWidth = 0;
    public static int gameHeight = 0;
    public static Graphics graphics = null;
    private static int lastKeyCode = 0;

    //* 按键状态与按键映射
    private static int key = 0;
    /**
     * Seven key codes as decimal strings: keyPressed turns entry 0 into -6, entry 1 into -7, and
     * entries 2 to 6 into KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6 and KEY_NUM5.
     */
    private static String[] keyMap = null;
    private static boolean keyMapEnabled = false;
    private int framesThisSecond = 0;
    public static int frameNumberOfSec = 0;
    private long lastFrame = 0L;
    public static String tip = null;

    public GameScreen() {
        super(false);

        //* 全屏
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        // The game area is 176 wide and at most 208 high, centred; on a 240x320 screen offsetX is
        // (240-176)/2 = 32 and offsetY is (320-208)/2 = 56, and on a screen narrower than 176
        // offsetX goes negative.
        gameWidth = 176;
        gameHeight = Math.min(screenHeight, 208);
        offsetX = (screenWidth - gameWidth) / 2;
        offsetY = (screenHeight - gameHeight) / 2;
        graphics = getGraphics();
        graphics.setFont(GraphicsUtils.smallFont);

        //* Initial key map.
        loadKeyMap(PayHelper.loadKeyMapStrings());

    }

    /**
     * A null array leaves remapping off. The equal-neighbour check runs from index 2 to the end of
     * the array; then indexes 2 to 8 fill the seven entries, and a "0" entry turns the map off
     * with keyMap holding only the entries copied so far.
     */
    private static void loadKeyMap(String[] keyMapStrings) {
        if (keyMapStrings == null) {
            keyMapEnabled = false;
            return;
        }
        // Key codes start at index 2; neighbouring duplicates disable the map.
        for (int i = 2; i < keyMapStrings.length - 1; i++) {
            if (keyMapStrings[i].equals(keyMapStrings[i + 1])) {
                keyMapEnabled = false;
                return;
            }
        }

        keyMap = new String[7];
        for (int i = 0; i < keyMap.length; i++) {
            keyMap[i] = keyMapStrings[i + 2];

            if ("0".equals(keyMap[i])) {
                keyMapEnabled = false;
                return;
            }
        }

        keyMapEnabled = true;
    }

    /**
     * Each screen's run returns only when that screen ends, so the splash plays fully before the
     * title screen, and the MIDlet asks to be destroyed once the title screen returns.
     */
    public final void run() {
        new SplashScreen().run();
        new TitleScreen().run();
        MainMIDlet.instance.notifyDestroyed();
    }

    public static void fillScreen(Graphics g, int color) {
        fillRect(g, color, 0, 0, screenWidth, screenHeight);
    }

    public static void fillRect(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void clearScreen(Graphics g) {
        fillScreen(g, 0);
    }

    /**
     * Two stages: an enabled map first turns a matching raw code into -6, -7 or a number key; then
     * any other code goes through getGameAction, so arrow keys and number keys both arrive as
     * KEY_NUM2, 4, 6, 8 or 5, and a code with no direction or fire action is stored unchanged.
     */
    protected final void keyPressed(int keyCode) {
        if (keyMapEnabled && keyMap != null) {
            if (keyMap[0].equals("" + keyCode)) {
                keyCode = -6;
            } else {
                if (keyMap[1].equals("" + keyCode)) {
                    keyCode = -7;
                } else {
                    if (keyMap[2].equals("" + keyCode)) {
                        keyCode = Canvas.KEY_NUM2;
                    } else {
                        if (keyMap[3].equals("" + keyCode)) {
                            keyCode = Canvas.KEY_NUM8;
                        } else {
                            if (keyMap[4].equals("" + keyCode)) {
                                keyCode = Canvas.KEY_NUM4;
                            } else {
                                if (keyMap[5].equals("" + keyCode)) {
                                    keyCode = Canvas.KEY_NUM6;
                                } else {
                                    if (keyMap[6].equals("" + keyCode)) {
                                        keyCode = Canvas.KEY_NUM5;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (keyCode != -6 && keyCode != -7) {
            int gameAction = getGameAction(keyCode);

            switch (gameAction) {
                case Canvas.UP:
                    keyCode = Canvas.KEY_NUM2;
                    break;
                case Canvas.LEFT:
                    keyCode = Canvas.KEY_NUM4;
                    break;
                case Canvas.RIGHT:
                    keyCode = Canvas.KEY_NUM6;
                    break;
                case Canvas.DOWN:
                    keyCode = Canvas.KEY_NUM8;
                    break;
                case Canvas.FIRE:
                    keyCode = Canvas.KEY_NUM5;
                    break;

            }

            // Both fields are set, so the press is seen by getRealKeyStates while held and by
            // takePendingKey once.
            key = keyCode;
            lastKeyCode = key;

            return;
        }

        lastKeyCode = keyCode;
        key = lastKeyCode;
    }

    /**
     * Only the held-key state is cleared; lastKeyCode survives until takePendingKey reads it, so a
     * short press is still seen once.
     */
    protected final void keyReleased(int keyCode) {
        key = 0;
    }

    /**
     * Hands out each press once; 0 means nothing was pressed since the last call or clearKeys.
     */
    public static int takePendingKey() {
        int pendingKey = lastKeyCode;
        lastKeyCode = 0;
        return pendingKey;
    }

    public static void clearKeys() {
        lastKeyCode = 0;
        key = 0;
    }

    public static int getRealKeyStates() {
        return key;
    }

    /**
     * Example: if 30 flushes follow lastFrame and the next comes more than 1000 ms later,
     * frameNumberOfSec becomes 30 and that flush restarts the count at 0. The icons are drawn over
     * whatever the screen drew.
     */
    public final void flushGraphics() {
        if (lastFrame + 1000 < System.currentTimeMillis()) {
            frameNumberOfSec = framesThisSecond;
            framesThisSecond = 0;
            lastFrame = System.currentTimeMillis();
        } else {
            framesThisSecond++;
        }

        Screen2 currentScreen = null;
        if ((currentScreen = Screen2.current()) != null) {
            Screen2.drawIcon(graphics,
                    currentScreen.leftSoftKeyIcon, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);

            Screen2.drawIcon(graphics,
                    currentScreen.rightSoftKeyIcon, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
        }

        super.flushGraphics();
    }

    public static void loadTips() {
        String[] s = null;

        if ((s = GraphicsUtils.readStringArray("/tips.dat")) == null) {
            return;
        }

        tip = s[GraphicsUtils.randomBelow(s.length)];
    }

    /**
     * Draws a whole loading frame and flushes it at once, so it can be called between loading
     * steps with no game loop; instance must already be set.
     */
    public static void drawProgress(int percent) {
        fillScreen(graphics, 0);

        TileMap.drawOutlinedText(
                graphics,
                0, 0xFFFFFF, percent + "%",
                centerX, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);

        if (tip != null) {
            GraphicsUtils.drawRichText(graphics, tip,
                    0xFFFFFF, 0, 0, 0, screenWidth, screenHeight);
        }
        instance.flushGraphics();
    }
}
