package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the operator's online portal (community pages, rankings, exit page), which cannot
 * be had here. It answers offline: the portal is never reachable and opening it returns at once.
 */
public class Launcher {
    public static int mode = 0;

    public static void setMode(byte m) {
        mode = m;
    }

    /** Offline: the community tab stays hidden. */
    public static boolean isOnline(MIDlet midlet) {
        return false;
    }

    public static void openPortal(MIDlet midlet, Canvas canvas, String gameCode, String gameName,
            String channel, int width, int height) {
    }

    public static void openPortal(MIDlet midlet, Canvas canvas, String gameCode, String gameName,
            String channel, int width, int height, int leftSoft, int rightSoft, String page) {
    }

    public static void launch(MIDlet midlet, Canvas canvas, String gameCode, String gameName,
            String channel, int width, int height) {
    }

    public static void launch(MIDlet midlet, Canvas canvas, String gameCode, String gameName,
            String channel, int width, int height, int leftSoft, int rightSoft, String page) {
    }
}
