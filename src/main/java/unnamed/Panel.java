package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Modal overlay widget (dialog, menu, frame) on the Screen2 stack. Layer 0 is not a full-screen
 * layer, so the scene below keeps being painted under the panel.
 * <p>
 * Contract: show() pushes the panel and calls onShow(); run() (Screen2) shows it and blocks,
 * calling update() every frame until it returns true, then hides it. update() feeds
 * handleKey(pending key or 0, held key) once per frame, so handleKey is also the panel's animation
 * tick; it returns true to close. close() ends the panel from inside or outside a run() loop.
 * The static helpers draw the shared dialog look: drawBackdrop (light dialog fill),
 * drawBackground (dark info-box fill) and drawBorder (outline with corner pieces).
 */
public abstract class Panel extends Screen2 {

    /** Corner piece of the dialog border, /dialogcor.png from /c.pak (set by SplashScreen). */
    public static Image dialogCorner = null;
    /** Border lines of drawBorder, outermost first: one 1-pixel line per colour. */
    public static int[] outlineColors = new int[] {0x68291a, 0xf8b473, 0x6a281a, 0x91766f};
    /**
     * Screen a tab strip should switch to when a tab opens (copied into Container.next); nothing
     * in the game requests a switch, so it stays null.
     */
    public static Screen2 nextScreen = null;

    /** Fill of the light dialog backdrop. */
    private static final int BACKDROP_COLOR = 0xEAF0E6;
    /** Fill of the dark info box, the same as the interior of GraphicsUtils.drawPanel. */
    private static final int BACKGROUND_COLOR = 0x6a281a;

    public int width = 0;
    public int height = 0;
    /** Solid fill colour (FramePanel's plain background, the default render's box). */
    public int bgColor = 0xECC564;
    /** Outline colour of the default render's box. */
    public int borderColor = 0x801810;
    /** Colour of title text drawn by the panel. */
    public int textColor = 0xFFFFFF;
    /** Entry 0 is the outline colour drawn around title text (TileMap.drawOutlinedText). */
    public int[] titleOutlineColors = new int[] {0x000000};
    /** Outcome read by getResult(): -1 until set; ChoiceMenu uses 0 = confirmed, 1 = cancelled. */
    protected int result = -1;
    private boolean closed = false;

    public Panel() {
        super(0);
    }

    /**
     * Handles one frame: keyCode is the key pressed since the last frame (0 for none) and
     * heldKey the key still held. Returns true when the panel should close.
     */
    public abstract boolean handleKey(int keyCode, int heldKey);

    public boolean update() {
        // handleKey always runs first, even after close(), so the panel still gets this frame's
        // input; the closed flag also ends the loop after a close() from outside.
        boolean done = this.handleKey(GameScreen.takePendingKey(), GameScreen.getRealKeyStates()) || this.closed;
        // Painted and flushed every frame after the input, so the shown frame reflects this
        // frame's key.
        Screen2.paintLayers(GameScreen.graphics);
        GameScreen.instance.flushGraphics();
        return done;
    }

    public void paint(Graphics g, int x, int y) {
        this.render(g, x, y);
    }

    /**
     * Draws the panel at (x, y). The default is a plain bgColor box outlined in borderColor.
     */
    public void render(Graphics g, int x, int y) {
        g.setColor(this.bgColor);
        g.fillRect(x, y, this.width, this.height);
        g.setColor(this.borderColor);
        // Minus one because drawRect covers width + 1 pixels; this keeps the outline inside width
        // by height.
        g.drawRect(x, y, this.width - 1, this.height - 1);
    }

    public void show() {
        // Reset before pushing, so a panel shown again after close() does not end on its first
        // frame.
        this.closed = false;
        super.show();
        // Runs after super.show(), so onShow sees the panel already on the stack.
        this.onShow();
    }

    /**
     * Called by show() once the panel is on the stack; subclasses load what they need here.
     */
    public void onShow() {
    }

    /**
     * Takes the panel off the stack at once and makes a running run() loop end after this frame.
     */
    public void close() {
        // The flag is set before hide(), so a run() loop still calling update() ends after this
        // frame even though the panel is off the stack.
        this.closed = true;
        this.hide();
    }

    public final int getResult() {
        return this.result;
    }

    /**
     * Light backdrop of a dialog, drawn first; the 4-pixel edge is left for drawBorder.
     */
    public static void drawBackdrop(Graphics g, int x, int y, int w, int h) {
        g.setColor(BACKDROP_COLOR);
        // Leaves a 4-pixel frame on each side: w = 100 fills 92 px from x + 4. A box under 8 px
        // gets no fill.
        g.fillRect(x + 4, y + 4, w - 8, h - 8);
    }

    /**
     * Dark backdrop of an info box (light InfoPanel text goes on it), drawn first; the 4-pixel
     * edge is left for drawBorder.
     */
    public static void drawBackground(Graphics g, int x, int y, int w, int h) {
        g.setColor(BACKGROUND_COLOR);
        g.fillRect(x + 4, y + 4, w - 8, h - 8);
    }

    /**
     * Border drawn last, over the content: the outline colours plus the corner piece.
     */
    public static void drawBorder(Graphics g, int x, int y, int w, int h) {
        GraphicsUtils.drawBorderWithCorners(g, outlineColors, dialogCorner, x, y, w, h);
    }
}
