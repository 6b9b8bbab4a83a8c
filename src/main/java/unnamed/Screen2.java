/*
 * Base class for blocking screens kept on one static stack shared by all instances. run calls
 * show, which pushes the screen and clears keys, then calls update about every 33 ms until it
 * returns true, then calls hide. hide removes the screen, repaints what is left on the stack and
 * flushes. paintLayers redraws from the topmost screen whose layer is 1 to 4 upward, so screens
 * with other layers are painted over the nearest such screen below them.
 */
package unnamed;

import game.GameScreen;
import java.util.Stack;
import javax.microedition.lcdui.Graphics;

public abstract class Screen2 {

    /**
     * Holds screens in the order they were shown; current() peeks at the last one.
     */
    private static Stack screenStack = new Stack();
    private int layer = -1;
    public int leftSoftKeyIcon = 0;
    public int rightSoftKeyIcon = 0;
    public int x = 0;
    public int y = 0;

    public Screen2(int layer) {
        this.layer = layer;
    }

    public void show() {
        screenStack.push(this);
        GameScreen.clearKeys();
    }

    public void hide() {
        screenStack.removeElement(this);
        paintLayers(GameScreen.graphics);
        GameScreen.instance.flushGraphics();
    }

    public abstract boolean update();

    public abstract void paint(Graphics g, int x, int y);

    public final void paintAtPosition(Graphics g) {
        this.paint(g, this.x, this.y);
    }

    /**
     * Blocks the calling thread until update reports completion.
     */
    public final void run() {

        this.show();

        while (true) {
            long startTime = System.currentTimeMillis();
            if (this.update()) {
                break;
            }
            long elapsed = System.currentTimeMillis() - startTime;
            // Pads each frame to about 33 ms with a 5 ms floor: an update taking 10 ms sleeps 23,
            // and one taking 40 ms sleeps 5.
            GraphicsUtils.sleep(Math.max(5L, 33L - elapsed));
        }
        this.hide();
    }

    public final void repaint() {
        this.paintAtPosition(GameScreen.graphics);
        GameScreen.instance.flushGraphics();
    }

    public static void paintLayers(Graphics g) {

        if (screenStack.isEmpty()) {
            return;
        }

        int layerStartIndex;
        // Scans from the top of the stack down for the first screen with a layer of 1 to 4.
        for (layerStartIndex = screenStack.size() - 1; layerStartIndex >= 0; --layerStartIndex) {
            Screen2 screen = (Screen2) screenStack.elementAt(layerStartIndex);

            boolean isFullscreenLayer = false;
            if (screen.layer == 3 || screen.layer == 1 || screen.layer == 4 || screen.layer == 2) {
                isFullscreenLayer = true;
            }

            if (isFullscreenLayer) {
                break;
            }
        }

        // When no screen on the stack has such a layer, nothing is painted at all.
        if (layerStartIndex < 0) {
            return;
        }

        // Paints upward from that screen, so later-shown screens overlap earlier ones.
        for (int i = layerStartIndex; i < screenStack.size(); i++) {
            ((Screen2) screenStack.elementAt(i)).paintAtPosition(g);
        }
    }

    public static void drawIcon(Graphics g, int iconType, int x, int y, int anchor) {

        switch (iconType) {
            default:
                break;

            // Icon codes 1 and 2 share the same image; codes not listed here draw nothing.
            case 1:
            case 2:
                g.drawImage(SaveManager.rImage, x, y, anchor);
                break;

            case 3:
                g.drawImage(SaveManager.meImage, x, y, anchor);
                break;

            case 4:
                g.drawImage(SaveManager.oImage, x, y, anchor);
                break;

            case 5:
                g.drawImage(SaveManager.inImage, x, y, anchor);
                break;

        }
    }

    public static Screen2 current() {
        return screenStack.isEmpty() ? null : (Screen2) screenStack.peek();
    }

    public final void clearSoftKeyIcons() {
        this.leftSoftKeyIcon = 0;
        this.rightSoftKeyIcon = 0;
    }
}
