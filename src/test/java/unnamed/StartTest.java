/*
 * Starts the MIDlet under MicroEmulator once for the class and checks, in name order, that loading
 * ends on the title screen, that keys walk the main menu, that settings survive a save and load,
 * that text is measured, wrapped and formatted as expected, and that resource packages are read.
 * The tests share the game screen and the game loop's lock taken from Started. Later tests rely on
 * what earlier ones left: b_ sends its first key from the title screen that a_ waits for. Most
 * checks run under the lock so the game loop cannot change state halfway through an assertion.
 */
package unnamed;

import static unnamed.Started.*;

import static org.junit.Assert.*;

import com.ea.monopoly.MonopolyMIDlet;
import harness.Midp;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The MIDlet as MicroEmulator starts it: loading, keys on the canvas, settings, text layout. */
@RunWith(Midp.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    static GameState2 screen;
    static Object lock;

    @BeforeClass
    public static void start() throws Exception {
        Started.start();
        screen = Started.screen;
        lock = Started.lock;
    }

    @AfterClass
    public static void stop() {
        AppHost.shutdown();
    }

    /**
     * Sends a key once the main menu's list is laid out and stands still (a list swallows keys while it
     * opens); waits for the screen and, when chosen >= 0, the list's value.
     */
    static void key(int code, int screenId, int chosen) throws Exception {
        // Polls up to 500 times, 10 ms apart, for the main menu's list to be laid out with no
        // animation frames left. On any screen other than 2 it sends the key at once, and if the
        // list never settles it sends it anyway.
        for (int i = 0; i < 500; i++) {
            synchronized (lock) {
                if (screen.screenId != 2 || (Boolean) get(ItemList.class, screen.list, "layoutValid")
                        && (Integer) get(ItemList.class, screen.list, "animFrames") == 0)
                    break;
            }
            Thread.sleep(10);
        }
        AppHost.instance.keyPressed(code);
        AppHost.instance.keyReleased(code);
        // Polls without the lock for up to about 5 s. A timeout is not reported here; the
        // assertions below report it.
        for (int i = 0; i < 500 && (screen.screenId != screenId
                || chosen >= 0 && screen.list.getSelectedValue() != chosen); i++)
            Thread.sleep(10);
        assertEquals("screen after key " + code + ", " + AppHost.midlet.errorMessage, screenId, screen.screenId);
        if (chosen >= 0)
            assertEquals(chosen, screen.list.getSelectedValue());
    }

    @Test
    public void a_loadingEndsOnTitle() {
        assertNotNull("no game screen: " + AppHost.midlet.errorMessage, screen);
        assertEquals(AppHost.midlet.errorMessage, 1, screen.screenId);
    }

    @Test
    public void b_keysReachMainMenu() throws Exception {
        // Select on the title leads to the main menu with value 1 selected. Down then selects
        // value 3, and select on that row opens screen 3.
        key(-5, 2, 1);
        key(-2, 2, 3);
        key(-5, 3, -1);
    }

    @Test
    public void c_settingsRoundTripAndForeignReset() throws Exception {
        Method load = AppHost.class.getDeclaredMethod("loadSettings");
        load.setAccessible(true);
        synchronized (lock) {
            // Each value is set before the save and changed afterwards, so only a working load can
            // bring it back.
            AppHost.sfxSetting = 5;
            AppHost.winCounts[2] = 3;
            AppHost.languageIndex = 0;
            AppHost.unlocked[4] = false;
            assertTrue(AppHost.saveSettings());
            AppHost.sfxSetting = AppHost.winCounts[2] = 0;
            AppHost.unlocked[4] = true;
            assertEquals(true, load.invoke(null));
            assertEquals(5, AppHost.sfxSetting);
            assertEquals(3, AppHost.winCounts[2]);
            assertEquals(0, AppHost.languageIndex);
            assertFalse(AppHost.unlocked[4]);

            // A record of 60 zero bytes makes loadSettings return false and reset the values
            // asserted below: 0, 0, -1 and true.
            assertEquals(1, ResourceManager.saveRecord("settings.dat", 1, new byte[60]));
            assertEquals(false, load.invoke(null));
            assertEquals(0, AppHost.sfxSetting);
            assertEquals(0, AppHost.winCounts[2]);
            assertEquals(-1, AppHost.languageIndex);
            assertTrue(AppHost.unlocked[4]);
        }
    }

    /**
     * Fills a 10-entry table through Renderer.wrapText, with the width taken from the measured
     * sample string. It then trims the table to lines[0] + 2 entries: the count, each line's start
     * and the end. For example, {3, 0, 6, 12, 14} means three lines starting at 0, 6 and 12 and
     * ending at 14.
     */
    static short[] wrap(String text, String width, int maxLines) {
        short[] lines = new short[10];
        Renderer.wrapText(Bitmap.create(text, 0), lines, AppHost.getFont(0).measure(Bitmap.create(width, 0)), maxLines);
        return Arrays.copyOf(lines, lines[0] + 2);
    }

    @Test
    public void d_textLayout() throws Exception {
        synchronized (lock) {
            byte[] glyphs = ResourceManager.readResource(514);
            // The width of character c is read from glyphs[2 + c - glyphs[1]], and "Wi" must
            // measure as the sum of both widths.
            assertEquals(glyphs[2 + 'W' - glyphs[1]] + glyphs[2 + 'i' - glyphs[1]],
                    AppHost.getFont(0).measure(Bitmap.create("Wi", 0)));
            // lines: count, the start of each line, the end
            assertArrayEquals(new short[] {3, 0, 6, 12, 14}, wrap("aa aa aa aa\naa", "aa aa", 8));
            assertArrayEquals(new short[] {2, 0, 6, 12}, wrap("aa aa aa aa\naa", "aa aa", 2));
            // A word wider than the width is cut every two characters, so "aaaaa" gives lines
            // starting at 0, 2 and 4 and ending at 5.
            assertArrayEquals(new short[] {3, 0, 2, 4, 5}, wrap("aaaaa", "aa", 8));

            BitmapFont f = AppHost.getFont(0);
            f.measure(Bitmap.create("W", 0));
            AppHost.setFontDataIndex(1);
            f.measure(Bitmap.create("W", 0));
            assertSame("the active font's new glyph data", get(BitmapFont.class, f, "fontData"), get(Renderer.class, null, "font"));
            AppHost.setFontDataIndex(0);

            // a word wider than a row is cut where it stops fitting, also after a space
            ItemList list = new ItemList(AppHost.instance, screen, null);
            list.setItemFont(0);
            String word = "Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww";
            for (String text : new String[] {word, "W " + word}) {
                list.reset();
                list.insertText(Bitmap.create("title", 0), -1, 0);
                list.insertText(Bitmap.create(text, 0), 1, 0);
                Bitmap[] rows = (Bitmap[]) get(ItemList.class, list, "itemTexts");
                int n = (Integer) get(ItemList.class, list, "itemCount");
                String joined = "";
                for (int i = 0; i < n; i++)
                    joined += rows[i];
                assertTrue(n > 1);
                assertEquals(text, joined);
            }

            MenuPanel m = screen.menuPanel;
            assertEquals("$0", m.formatNumber(0, true).toString());
            assertEquals("$600K", m.formatNumber(600, false).toString());
            assertEquals("$1.5M", m.formatNumber(1500, true).toString());
            assertEquals("$1.234B", m.formatNumber(1234567, true).toString());
        }
    }

    @Test
    public void e_resourcePackages() throws Exception {
        try {
            // 99 << 8 names package 99, and the IOException message is its path, "/99.v".
            ResourceManager.readResource(99 << 8);
            fail("no package 99");
        } catch (java.io.IOException e) {
            assertEquals("/99.v", e.getMessage());
        }
        // a header of 4 bytes, no items, 200 groups of 200 members
        byte[] b = new byte[6 + 200 * 10 + 200 * 800];
        b[3] = 1;
        b[5] = (byte) 200;
        Arrays.fill(b, 6 + 200 * 8, 6 + 200 * 9, (byte) 200);
        LevelData d = new LevelData(new java.io.DataInputStream(new java.io.ByteArrayInputStream(b)));
        assertEquals(200, d.groupCount);
        assertEquals(200, d.groupIndices[199].length);
    }
}
