/*
 * Base for tabbed pages. A page gets either a title or a normal and selected icon, implements the
 * enter/load/unload/paint/keyPressed lifecycle, and registers Component children. paintChildren
 * draws those children in insertion order, each offset by its own x and y. The width, height and
 * parent fields are public and assigned from outside.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Screen {
    public String title = null;
    public Image icon = null;
    public Image selectedIcon = null;
    public Container parent = null;
    private Vector children = new Vector();
    public int headerHeight = 0;
    public int width = 0;
    public int height = 0;

    public Screen(String title) {
        this.title = title;
    }

    public Screen(Image icon, Image selectedIcon) {
        this.selectedIcon = selectedIcon;
        this.icon = icon;
    }

    public abstract void enter();

    public abstract void load();

    public abstract void unload();

    public abstract void paint(Graphics g, int x, int y);

    public abstract boolean keyPressed(int keyCode, int heldKey);

    public final void addChild(Component c) {
        // A null child is ignored.
        if (c != null) children.addElement(c);
    }

    protected final void paintChildren(Graphics g, int ox, int oy) {
        for (int i = 0; i < children.size(); i++) {
            Component c;
            (c = (Component) children.elementAt(i))
                    .paint(g, ox + c.x, oy + c.y);
        }
    }
}
