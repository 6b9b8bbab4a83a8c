/*
 * Scrollable block of rich text. setText caches the wrapped line count. scrollUp and scrollDown
 * move scrollOffset one line at a time within 0..lineCount-visibleLines. paint draws the text
 * shifted up by scrollOffset lines and adds a bar at the right edge when not all lines fit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollText2 extends Component
{
    private int scrollOffset = 0;
    public int textColor = 4601904;
    private String text = null;
    private int lineCount = 0;

    public final void setText(String txt)
    {
        text = txt;
        // Wraps to width - 6, leaving the strip the bar uses, so width must be set before text is.
        lineCount = GraphicsUtils.countRichLines(
                                        txt, width - 6);
    }

    public final boolean scrollUp()
    {
        if (scrollOffset > 0)
        {
            scrollOffset--;
            return true;
        }
        return false;
    }

    public final boolean scrollDown()
    {
        if (text == null)
        {
            return false;
        }
        int visibleLines = height / GraphicsUtils.fontHeight;
        // Stops once the last line is visible: with height 48 and fontHeight 12 there are 4
        // visible lines, so 6 lines allow offsets 0..2.
        if (scrollOffset + visibleLines < lineCount)
        {
            scrollOffset++;
            return true;
        }
        return false;
    }

    public final void paint(Graphics g, int x, int y)
    {
        if (text == null)
        {
            return;
        }
        int visibleLines = height / GraphicsUtils.fontHeight;
        if (visibleLines == 0)
        {
            return;
        }
        boolean scrollable = visibleLines < lineCount;
        GraphicsUtils.drawRichText(
                            g, text, textColor,
                            y - scrollOffset
                             * GraphicsUtils.fontHeight,
                            x, y, width - 6, height);
        if (scrollable)
        {
            GraphicsUtils.drawProgressBar(g, lineCount,
                                           scrollOffset,
                                           visibleLines,
                                           x + width - 6, y, height);
        }
    }
}
