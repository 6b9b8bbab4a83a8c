package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Child widget of a Screen: a plain positioned box that the host Screen lays out (x, y relative
 * to the Screen's origin, width, height) and paints through Screen.paintChildren.
 */
public abstract class Component {

    public int x = 0;
    public int y = 0;
    /**
     * The size in pixels stays 0 until the host Screen lays the component out.
     */
    public int width = 0;
    public int height = 0;

    /**
     * Draws the component with its top-left corner at the absolute position (x, y).
     */
    public abstract void paint(Graphics g, int x, int y);
}
