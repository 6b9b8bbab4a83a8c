package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

import game.GameScreen;
import game.MainMIDlet;

/**
 * Test set-up: MicroEmulator's J2SE device, headless, the way org.microemu.app.Headless prepares it,
 * with an in-memory record store; the game's canvas on it; and keys typed into that canvas
 * from a feeder thread, so that blocking screens (Screen2.run) can be driven from a test.
 */
final class Emu {
    /**
     * The device is set up once per JVM; screen() is synchronized, so two callers cannot both do
     * it.
     */
    private static boolean ready = false;

    private Emu() {
    }

    /** The device and the game canvas, without starting the game thread. */
    static synchronized void screen() throws Exception {
        if (!ready) {
            Headless headless = new Headless();
            // Headless keeps its Common in the private field "emulator", which is read here by
            // reflection.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common common = (Common) field.get(headless);
            common.initParams(new ArrayList(),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            // Record stores live in memory, so every test class starts with no save.
            MemoryRecordStoreManager store = new MemoryRecordStoreManager();
            // The store is in memory, so nothing written survives the JVM.
            store.init(common);
            common.setRecordStoreManager(store);
            MIDletBridge.setThreadMIDletContext(new MIDletContext());
            ready = true;
        }
        // Only created when missing; startMidlet clears it before starting the MIDlet.
        if (GameScreen.instance == null) {
            GameScreen.instance = new GameScreen();
        }
    }

    /**
     * The device and canvas, then what the game loads at start, by the game's own splash (its
     * music selector answered with 5); once per test class.
     */
    static synchronized void loaded() throws Exception {
        screen();
        // speechCursor still null is taken to mean the start-up loading has not run yet.
        if (SaveManager.speechCursor == null) {
            // The feeder starts before the splash, so the 53 is waiting when the splash's music
            // selector reads keys.
            keys(new int[] {53});
            new SplashScreen().run();
        }
    }

    /** Starts the MIDlet as the host does: splash, then the title menu on the game thread. */
    static MIDlet startMidlet() throws Exception {
        screen();
        GameScreen.instance = null;
        MIDlet midlet = new MainMIDlet();
        // startApp is protected in MIDlet, so it is called by reflection.
        Method start = MIDlet.class.getDeclaredMethod("startApp");
        start.setAccessible(true);
        start.invoke(midlet);
        return midlet;
    }

    /** Presses and releases each key in turn, each once the previous one has been taken. */
    static void keys(final int[] codes) {
        Thread feeder = new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < codes.length; i++) {
                        // Waits before pressing, so a key is never sent over one the game has not
                        // read yet.
                        waitTaken(10000);
                        press(codes[i]);
                        waitTaken(10000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        feeder.setDaemon(true);
        feeder.start();
    }

    /** Sends one key press and release to the canvas, as a handset would. */
    static void press(int code) throws Exception {
        Method pressed = GameScreen.class.getDeclaredMethod("keyPressed", new Class[] {int.class});
        Method released = GameScreen.class.getDeclaredMethod("keyReleased", new Class[] {int.class});
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(GameScreen.instance, new Object[] {new Integer(code)});
        // 40 ms between press and release, so the game's loop sees the key as held.
        Thread.sleep(40);
        released.invoke(GameScreen.instance, new Object[] {new Integer(code)});
    }

    /** Waits until the canvas has no pending key, that is until the game has read the last one. */
    static void waitTaken(long timeout) throws Exception {
        // lastKeyCode is static (read with getInt(null)); 0 means no key is pending.
        Field last = GameScreen.class.getDeclaredField("lastKeyCode");
        last.setAccessible(true);
        long end = System.currentTimeMillis() + timeout;
        while (last.getInt(null) != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Runs even after a timeout, which returns with no error; the pause gives the game time to
        // act on the key.
        Thread.sleep(60);
    }

    /** Waits until the screen on top of the stack is of the given class; false on timeout. */
    static boolean waitTop(Class type, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            Screen2 top = Screen2.current();
            // isInstance, so a subclass of the given type also counts.
            if (top != null && type.isInstance(top)) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Waits until the title menu is on top and its show() has placed the cursor (it loads the
     * title image after that); the title, or null on timeout.
     */
    static TitleScreen waitTitle(long timeout) throws Exception {
        Field image = TitleScreen.class.getDeclaredField("titleImage");
        image.setAccessible(true);
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            Screen2 top = Screen2.current();
            // A non-null titleImage is the sign that show() has finished placing the cursor.
            if (top instanceof TitleScreen && image.get(top) != null) {
                return (TitleScreen) top;
            }
            Thread.sleep(20);
        }
        return null;
    }
}
