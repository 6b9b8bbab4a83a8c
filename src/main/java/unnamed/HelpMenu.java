/*
 * Shows one block of text in a scrolling ScrollText2 child. enter sizes the view from this
 * screen's width and height, gives it the stored text and adds it as a child. paint draws only the
 * children. The key handler scrolls the view, and on -7 it returns true.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * HelpMenu screen - displays help text using ScrollText2
 */
public final class HelpMenu extends Screen {
    
    private String helpText = null;
    public ScrollText2 textView = new ScrollText2();

    public HelpMenu(String title, String content) {
        super(title);
        this.helpText = content;
        this.textView.textColor = 0x000000;
    }

    public final void paint(Graphics g, int x, int y) {
        super.paintChildren(g, x, y);
    }

    public final void enter() {
        this.textView.x = 6;
        this.textView.y = 3;
        // Leaves 6-pixel side margins: the view is 12 pixels narrower than the screen and 12
        // pixels shorter, starting 3 pixels down.
        this.textView.width = this.width - 12;
        this.textView.height = this.height - 12;
        this.textView.setText(this.helpText);
        this.addChild(this.textView);
    }

    public final boolean keyPressed(int keyCode, int gameAction) {
        // The switch tests the second argument, which FramePanel.handleKey passes through as
        // heldKey, not the key code.
        switch (gameAction) {
            case -7: // Back
                return true;

            case Canvas.KEY_NUM2: // Up
                this.textView.scrollUp();
                break;

            case Canvas.KEY_NUM8: // Down
                this.textView.scrollDown();
                break;
        }

        return false;
    }

    public final void load() {
    }

    public final void unload() {
    }
}
