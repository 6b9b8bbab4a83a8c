package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Panel that hosts Screens (FramePanel, ItemStrip) and the battle command wheel; a hosted
 * Screen reaches it through Screen.parent.
 */
public abstract class Container extends Panel {

    /** Backdrop image drawn centred behind the hosted screen (usually /bg.png); may be null. */
    public Image background = null;
    /** Pending screen switch taken from Panel.nextScreen when a tab opens. */
    public Screen2 next = null;
}
