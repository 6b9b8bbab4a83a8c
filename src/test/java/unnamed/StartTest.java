/*
 * Boots the MIDlet and follows the start path: it waits for the splash, answers the music selector
 * with key 5 (code 53), then waits for the title screen and checks that the shared image and
 * cursor fields are loaded. It then reads the title menu's private cursor by reflection and steps
 * it with keys 6 and 4, checking each move and the wrap past the top.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The start path: splash and loading, the music selector, then the title menu and its keys. */
public class StartTest {

    @Test
    public void splashLoadsThenTitleMenuStepsThroughItsEntries() throws Exception {
        Emu.startMidlet();
        assertTrue("splash", Emu.waitTop(SplashScreen.class, 5000));
        // The music selector waits for 5 once loading is done.
        Emu.keys(new int[] {53});
        TitleScreen title = Emu.waitTitle(20000);
        assertNotNull("title", title);
        assertNotNull("c.pak loaded", SaveManager.numImage);
        assertNotNull("speech cursor", SaveManager.speechCursor);

        Field selected = TitleScreen.class.getDeclaredField("selectedIndex");
        selected.setAccessible(true);
        // Without a save the cursor starts at 1; key 6 moves it to 2, two presses of key 4 bring
        // it back through 1 to 0, and one more wraps it to 7.
        assertEquals("no save: cursor on new game", 1, selected.getInt(title));
        Emu.press(54);
        Emu.waitTaken(2000);
        assertEquals(2, selected.getInt(title));
        Emu.press(52);
        Emu.waitTaken(2000);
        Emu.press(52);
        Emu.waitTaken(2000);
        assertEquals(0, selected.getInt(title));
        Emu.press(52);
        Emu.waitTaken(2000);
        assertEquals("wraps to exit", 7, selected.getInt(title));
    }
}
