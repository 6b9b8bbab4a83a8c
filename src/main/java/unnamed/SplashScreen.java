/*
 * Runs the startup sequence as a layer-4 Screen2 whose single update call does all the work. It
 * shows each logo image it finds on white for two seconds. It then loads shared images, mostly
 * from one resource pack, into static fields of Panel and SaveManager, stepping the progress bar.
 * Next it loads strings, sets up the speech loader, pads the loading time and clears the screen.
 * It opens the music selector before returning true, so run ends after one pass. paint is empty
 * because update draws straight to GameScreen.graphics and flushes it itself.
 */
package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SplashScreen extends Screen2 {

    /**
     * Each name becomes "/" + name + ".png"; a name whose image fails to load is skipped without a
     * pause.
     */
    private static String[] splashNames = {"startup", "logo1"};

    public SplashScreen() {
        super(4);
    }

    public final void paint(Graphics graphics, int x, int y) {
    }

    public final boolean update() {
        for (int i = 0; i < splashNames.length; i++) {
            Image logo;
            if ((logo = GraphicsUtils.loadImage("/" + splashNames[i] + ".png")) != null) {
                GameScreen.graphics.setColor(0xFFFFFF);
                GameScreen.graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                GameScreen.graphics.drawImage(logo, GameScreen.centerX, GameScreen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                GameScreen.instance.flushGraphics();
                GraphicsUtils.sleep(2000L);
            }
        }
        // The timer starts after the logos, so their two-second pauses are not counted in the
        // padding below.
        long startTime = System.currentTimeMillis();
        
        // Load tips
        GameScreen.loadTips();
        GameScreen.drawProgress(10);
        GameScreen.drawProgress(20);
        
        // Load dialog corners
        ResourcePack pack = ResourcePack.open("/c.pak");
        // These static images are set once here and read later by Screen2.drawIcon,
        // runMusicSelector and other drawing code.
        Panel.dialogCorner = pack.loadImage("/dialogcor.png");
        
        // Load number images
        SaveManager.numImage = pack.loadImage("/num.png");
        SaveManager.numImage.getWidth();
        SaveManager.numBigImage = pack.loadImage("/num_big.png");
        SaveManager.numBigImage.getWidth();
        
        // Load icons
        SaveManager.arrowImage = pack.loadImage("/arrow.png");
        SaveManager.meImage = pack.loadImage("/me.png");
        SaveManager.inImage = pack.loadImage("/in.png");
        SaveManager.rImage = pack.loadImage("/r.png");
        SaveManager.oImage = pack.loadImage("/o.png");
        
        pack.loadImage("/a1.png");
        pack.loadImage("/b1.png");
        pack.loadImage("/c1.png");
        
        SaveManager.tabBgCorner = pack.loadImage("/tbgcor.png");
        SaveManager.listCorner = pack.loadImage("/listcomcor.png");
        // Unlike the images above, these two are loaded through GraphicsUtils, not from the pack.
        SaveManager.juanTop = GraphicsUtils.loadImage("/juantop.png");
        SaveManager.juanMid = GraphicsUtils.loadImage("/juanmid.png");
        GameScreen.drawProgress(30);
        
        // Load resource panels and icons
        SaveManager.loadPanels();
        GameScreen.drawProgress(40);
        SaveManager.loadItems();
        GameScreen.drawProgress(80);
        
        // Load strings
        Localizer.loadStrings();
        GameScreen.drawProgress(100);
        GraphicsUtils.sleep(1000L);
        
        // Initialize resource loader
        SaveManager.speechCursor = new Loader("rb");
        SaveManager.speechCursor.load();
        
        System.gc();
        GraphicsUtils.sleep(200L);

        long elapsed = System.currentTimeMillis() - startTime;
        // Pads the loading phase to 2000 ms from startTime. The 1000 and 200 ms pauses fall inside
        // that span, so, for example, 1500 ms elapsed leaves 500 ms more.
        GraphicsUtils.sleep(2000 - elapsed);
        GameScreen.tip = null;
        GameScreen.clearScreen(GameScreen.graphics);
        GameScreen.instance.flushGraphics();
        // The player picks a volume before the splash screen ends, since this call blocks until
        // key 5.
        runMusicSelector();
        return true;
    }

    /**
     * A blocking loop that draws a centred volume picker straight to the screen each frame. It
     * takes one pending key per frame: 4 and 6 cycle through the soundLevels indices with
     * wraparound. Key 5 stores the chosen index and applies it, then returns. There is no other
     * way out, so callers wait here until then.
     */
    public static void runMusicSelector() {

        // Two rows of fontHeight plus 2 pixels each: with fontHeight 12, that gives 28, and the
        // panel is 34 high.
        int elementHeight = (GraphicsUtils.fontHeight + 2) << 1;
        int panelWidth = 100;
        int panelHeight = elementHeight + 6;
        int panelX = (GameScreen.screenWidth - panelWidth) / 2;
        int panelY = (GameScreen.screenHeight - panelHeight) / 2;

        int animationCounter = 0;
        int selectedIndex = SaveManager.volumeLevel;
        String selectedLabel = SaveManager.getVolumeName(selectedIndex);
        Graphics g = GameScreen.graphics;

        while (true) {
            // Increment animation counter
            animationCounter = (animationCounter + 1) % 20;

            long startTime = System.currentTimeMillis();
            int key = GameScreen.takePendingKey();

            // Handle navigation
            switch (key) {
                case Canvas.KEY_NUM4: // Left
                    // Adding the length before the modulo keeps the index non-negative: with 3
                    // levels, index 0 goes to (0 - 1 + 3) % 3 = 2.
                    selectedIndex = (selectedIndex - 1 + SaveManager.soundLevels.length) % SaveManager.soundLevels.length;
                    selectedLabel = SaveManager.getVolumeName(selectedIndex);
                    break;
                case Canvas.KEY_NUM5: // Select
                    SaveManager.volumeLevel = selectedIndex;
                    SaveManager.setVolumeLevel(selectedIndex);
                    return;
                case Canvas.KEY_NUM6: // Right
                    // An empty soundLevels array would make this modulo divide by zero.
                    selectedIndex = (selectedIndex + 1 + SaveManager.soundLevels.length) % SaveManager.soundLevels.length;
                    selectedLabel = SaveManager.getVolumeName(selectedIndex);
                    break;
            }

            int bgY = panelY + 3;

            // Draw panel background and frame
            GraphicsUtils.drawFrameMain(g, panelX - 4, bgY - 15, panelWidth + 4 + 3, (GraphicsUtils.fontHeight << 1) + 18 + 7);
            GraphicsUtils.drawFrameMainBorder(g, panelX - 4, bgY - 15, panelWidth + 4 + 3, (GraphicsUtils.fontHeight << 1) + 18 + 7);

            // Draw label highlight background
            g.setColor(0xE54B0B);
            g.fillRect(panelX + 1, bgY - 1, panelWidth - 3, GraphicsUtils.fontHeight + 2);

            // Draw label
            TileMap.drawOutlinedText(g, 0, 0xFFFFFF, Localizer.get("\u97f3\u4e50"), panelX + panelWidth / 2, bgY, Graphics.HCENTER | Graphics.TOP);

            // Draw selected item
            bgY += GraphicsUtils.fontHeight + 2;
            TileMap.drawOutlinedText(g, 0, 0xFDCA67, selectedLabel, panelX + panelWidth / 2, bgY, Graphics.HCENTER | Graphics.TOP);

            // Draw navigation arrows
            int arrowY = bgY + (GraphicsUtils.fontHeight / 2 + 1);
            // The left arrow is drawn unmirrored, and the right one mirrored, each drifting away
            // from the label by animationCounter / 4.
            GraphicsUtils.drawImage(g, SaveManager.arrowImage, Sprite.TRANS_NONE, panelX + 3 + 5 - animationCounter / 4, arrowY, Graphics.LEFT | Graphics.VCENTER);
            GraphicsUtils.drawImage(g, SaveManager.arrowImage, Sprite.TRANS_MIRROR, panelX + panelWidth - 3 - 5 + animationCounter / 4, arrowY, Graphics.RIGHT | Graphics.VCENTER);

            GameScreen.instance.flushGraphics();

            // Frame rate control
            long elapsed = System.currentTimeMillis() - startTime;
            GraphicsUtils.sleep(Math.max(5L, 33L - elapsed));
        }
    }
}
