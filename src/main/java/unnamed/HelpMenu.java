package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * HelpMenu screen - displays help text using ScrollText2
 */
public final class HelpMenu extends Screen {
    
    private String helpText = null;
    public ScrollText2 menu = new ScrollText2();

    /**
     * Help screen that shows the given text in a scrolling view; it closes on the back key.
     */
    public HelpMenu(String title, String content) {
        super(title);
        this.helpText = content;
        this.menu.textColor = 0x000000;
    }

    public final void paint(Graphics g, int x, int y) {
        super.paintChildren(g, x, y);
    }

    public final void enter() {
        this.menu.x = 6;
        this.menu.y = 3;
        // Leaves a 6 pixel margin at the sides and 12 pixels in total vertically.
        this.menu.width = this.width - 12;
        this.menu.height = this.height - 12;
        this.menu.setText(this.helpText);
        this.addChild(this.menu);
    }

    public final boolean keyPressed(int keyCode, int gameAction) {
        // Switches on gameAction, not keyCode, unlike the other menus.
        switch (gameAction) {
            case -7: // Back
                return true;

            case Canvas.KEY_NUM2: // Up
                this.menu.scrollUp();
                break;

            case Canvas.KEY_NUM8: // Down
                this.menu.scrollDown();
                break;
        }

        return false;
    }

    public final void load() {
    }

    public final void unload() {
    }
}
