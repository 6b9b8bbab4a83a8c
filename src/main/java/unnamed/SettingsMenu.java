/*
 * A two-entry menu screen. enter lays out an ItemList with a 3-pixel inset and adds the two
 * entries. Keys 2 and 8 move the selection. Key 5 either opens the blocking music selector or
 * returns true. load and unload do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SettingsMenu extends Screen {

    private ItemList menu = new ItemList();

    public SettingsMenu() {
        super(Localizer.get("\u8bbe\u7f6e"));
    }

    /**
     * Depends on width and height already being set on this screen before it is entered.
     */
    public final void enter() {
        this.menu.x = 3;
        this.menu.y = 3;
        this.menu.width = this.width - 6;
        this.menu.height = this.height - 6;
        this.menu.addItem(Localizer.get("\u97f3\u4e50"), null);
        this.menu.addItem(Localizer.get("\u8fd4\u56de\u6807\u9898"), null);
        this.addChild(this.menu);
    }

    public final void paint(Graphics graphics, int x, int y) {
        super.paintChildren(graphics, x, y);
    }

    public final boolean keyPressed(int keyCode, int gameAction) {
        switch (keyCode) {
            case Canvas.KEY_NUM2:
                this.menu.moveUp();
                break;

            case Canvas.KEY_NUM5:
                String selectedItem = this.menu.getSelectedText();
                if (selectedItem != null) {
                    // Entries are matched by comparing localized strings, so the keys passed to
                    // addItem must localize to the same text compared here.
                    if (selectedItem.equals(Localizer.get("音乐"))) {
                        // Open music selector
                        SplashScreen.runMusicSelector();
                    } else if (selectedItem.equals(Localizer.get("返回标题"))) {
                        return true;
                    }
                }
                // Key 5 with no selected item, or with the music entry, keeps the screen open.
                return false;

            case Canvas.KEY_NUM8:
                this.menu.moveDown();
                break;
        }

        return false;
    }

    public final void load() {
    }

    public final void unload() {
    }
}
