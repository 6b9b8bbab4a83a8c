/*
 * Entry point: the constructor records the MIDlet and its Display, and startApp creates the
 * GameScreen, shows it and starts its thread.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {
    private static Display display = null;
    public static MainMIDlet instance = null;

    public MainMIDlet() {
        instance = this;
        display = Display.getDisplay(this);
    }

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        // The null check keeps a resume after pauseApp from starting a second screen and thread.
        if (GameScreen.instance == null) {
            GameScreen.instance = new GameScreen();

            display.setCurrent(GameScreen.instance);
            Thread gameThread = new Thread(GameScreen.instance);
            gameThread.start();
        }
    }
}
