/*
 * Tests the main menu of a started game by injecting keys and pointer events, in name order. Each
 * test begins on the main menu, screen 2, which toMainMenu restores with up to three -7 presses
 * (the code BoardTest calls BACK). press waits for the open list to stand still, sends a press and
 * a release, waits for the host's queue to empty, and then checks under the lock that no error
 * text was recorded. choose moves down with -2 until the wanted entry is selected and takes it
 * with -5. Settings and statistics are checked both on screen and in the settings.dat record.
 */
package unnamed;

import static unnamed.Started.*;

import static org.junit.Assert.*;

import com.ea.monopoly.MonopolyMIDlet;
import harness.Midp;
import java.lang.reflect.Field;
import java.util.Arrays;
import javax.microedition.midlet.MIDlet;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

/** The main menu's entries as the started MIDlet runs them: options, help, about, statistics, more games, exit. */
@RunWith(Midp.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameState2 screen;
    static Object lock;

    @BeforeClass
    public static void start() throws Exception {
        Started.start();
        screen = Started.screen;
        lock = Started.lock;
        // The first -5 after start must land on the main menu, screen 2.
        press(-5);
        assertEquals(2, screen.screenId);
    }

    @AfterClass
    public static void stop() {
        AppHost.shutdown();
    }

    @Before
    public void toMainMenu() throws Exception {
        for (int i = 0; i < 3 && screen.screenId != 2; i++)
            press(-7);
    }

    /** Sends a key once the open list (question or main menu) stands still; returns when the game thread has handled it. */
    static void press(int code) throws Exception {
        // Picks the list to wait for: the question panel while it has a title, otherwise the main
        // menu list on screen 2, otherwise none. It tries up to 500 times at 10 ms.
        for (int i = 0; i < 500; i++) {
            synchronized (lock) {
                ItemList l = screen.panel.titleText != null ? screen.panel : screen.screenId == 2 ? screen.list : null;
                if (l == null || l.layoutValid && (Integer) get(ItemList.class, l, "animFrames") == 0)
                    break;
            }
            Thread.sleep(10);
        }
        AppHost.instance.keyPressed(code);
        AppHost.instance.keyReleased(code);
        // The queue wait is capped at about five seconds. After it, the error message must still
        // hold its no-error text.
        for (int i = 0; i < 500 && (Integer) get(AppHost.class, null, "queueSize") > 0; i++)
            Thread.sleep(10);
        synchronized (lock) {
            assertEquals("no error", "no error string set", AppHost.midlet.errorMessage);
        }
    }

    /** Moves down the main menu to the entry of this value and chooses it. */
    static void choose(int value, int screenId) throws Exception {
        // Makes at most ten downs, so the assertion that follows fails if the value is never
        // reached. After -5, the expected screen id must show.
        for (int i = 0; i < 10 && screen.list.getSelectedValue() != value; i++)
            press(-2);
        assertEquals(value, screen.list.getSelectedValue());
        press(-5);
        assertEquals(screenId, screen.screenId);
    }

    static byte[] settings() throws Exception {
        synchronized (lock) {
            // Reads record 1 of settings.dat under the lock, so the read does not run beside the
            // game thread's handling.
            return ResourceManager.loadRecord("settings.dat", 1);
        }
    }

    @Test
    public void a_optionsReachSettingsAndRecord() throws Exception {
        for (int i = 0; i < 7; i++)
            AppHost.unlocked[i] = true; // the defaults; other classes' runs share the record store
        choose(3, 3);
        // Column 3 of rows 0, 2 and 3 holds the current choice for music, vibration and sound
        // effects. They start at 1, 1 and 2.
        assertArrayEquals(new int[] {1, 1, 2}, new int[] {screen.slotData[0][3], screen.slotData[2][3], screen.slotData[3][3]});
        press(-4); // music: On -> Off
        assertFalse(AppHost.unlocked[0]);
        press(-2);
        press(-2); // row 1 is free: vibration, then sound effects
        assertEquals(3, screen.slotIndex);
        press(-3); // sound effects: High -> Low
        assertEquals(1, screen.slotData[3][3]);
        // The sound-effects change shows in the flags: flag 5 stays set and flag 6 is cleared.
        assertTrue(AppHost.unlocked[5]);
        assertFalse(AppHost.unlocked[6]);
        press(-7);
        assertEquals(2, screen.screenId);
        // settings.dat: header, music, sfx, 3 x (played, won), language, then the 7 flags at 44
        byte[] d = settings();
        // From byte 44: flag 0 is now 0 after the music change, flags 1 to 5 are set and flag 6 is
        // cleared. 44 + 7 = 51 bytes in all.
        assertEquals(51, d.length);
        assertArrayEquals(new byte[] {0, 1, 1, 1, 1, 1, 0}, Arrays.copyOfRange(d, 44, 51));
    }

    static int topIndex() throws Exception {
        // topIndex is the first visible line of the text scroller, read by reflection.
        return (Integer) get(ScrollableList.class, screen.textScroller, "topIndex");
    }

    /**
     * Presses, drags and releases at x 120 under the lock, so the game thread takes the gesture as
     * one step.
     */
    static void drag(int fromY, int toY) {
        synchronized (lock) {
            AppHost.instance.pointerPressed(120, fromY);
            AppHost.instance.pointerDragged(120, toY);
            AppHost.instance.pointerReleased(120, toY);
        }
    }

    @Test
    public void b_helpScrollsAboutFits() throws Exception {
        // Help opens at topIndex 1, and -2 moves down one line. The 30 px drag from 100 to 130
        // moves two lines, from 2 to 4. Dragging back up 15 px gives 3, and -1 gives 2.
        choose(4, 4);
        assertSame(screen.textScroller, AppHost.scroller);
        assertEquals(1, topIndex());
        press(-2);
        assertEquals(2, topIndex());
        drag(100, 130); // every 15 px down is one line on
        assertEquals(4, topIndex());
        drag(130, 115);
        assertEquals(3, topIndex());
        press(-1);
        assertEquals(2, topIndex());
        press(-7);
        // About, entry 5 on screen 5, must show string 457 in the same scroller.
        choose(5, 5);
        assertTrue(AppHost.equalStrings(AppHost.getString(457), (Bitmap) get(ScrollableList.class, screen.textScroller, "target")));
        // the about text fits on one page: nothing to scroll
        assertEquals((int) ((short[]) get(ScrollableList.class, screen.textScroller, "lines"))[0],
                get(ScrollableList.class, screen.textScroller, "visibleCount"));
        // Neither a key nor a 60 px drag moves the about text off topIndex 1.
        press(-2);
        drag(100, 160);
        assertEquals(1, topIndex());
        press(-7);
        assertEquals(2, screen.screenId);
    }

    /**
     * Reads the eight statistic rows in the order given by the note in the statistics test.
     */
    static int[] stats() {
        int[] s = new int[8];
        for (int i = 0; i < 8; i++)
            s[i] = GameState.getStat(i);
        return s;
    }

    @Test
    public void c_statisticsShowCountsAndReset() throws Exception {
        synchronized (lock) {
            // Seeds the counts: easy 4 played and 3 won, medium 0 played and 1 won, hard 2 played
            // and 0 won. The total rows must come to 6 games and 4 wins.
            AppHost.playCounts[0] = 4;
            AppHost.playCounts[2] = 2;
            AppHost.winCounts[0] = 3;
            AppHost.winCounts[1] = 1;
        }
        choose(6, 8);
        // rows 442-449: easy games, easy wins, medium.., hard.., all games, all wins
        assertArrayEquals(new int[] {4, 3, 0, 1, 2, 0, 6, 4}, stats());
        press(-7);
        // In options, three downs reach slot 4, the reset entry. -5 asks with no preselected, -1
        // moves to the other answer, and -5 confirms.
        choose(3, 3);
        press(-2);
        press(-2);
        press(-2);
        assertEquals(4, screen.slotIndex);
        press(-5); // asks; "no" is chosen at first
        assertNotNull(screen.panel.titleText);
        assertEquals(0, screen.panel.getSelectedValue());
        press(-1);
        press(-5);
        assertArrayEquals(new int[8], stats());
        // Bytes 16 to 39 of the record, 24 bytes in the place the layout note gives to the played
        // and won counts, must be zeroed too.
        assertArrayEquals(new byte[24], Arrays.copyOfRange(settings(), 16, 40));
        press(-7);
        choose(6, 8);
        press(-7);
    }

    static boolean menuHas(int value) throws Exception {
        // Only the first itemCount entries of itemValues count as menu items.
        int[] v = (int[]) get(ItemList.class, screen.list, "itemValues");
        for (int i = 0; i < (Integer) get(ItemList.class, screen.list, "itemCount"); i++)
            if (v[i] == value)
                return true;
        return false;
    }

    @Test
    public void d_moreGamesFollowDescriptor() throws Exception {
        // Entry 7 is absent at first. The test writes MG_Impl, MG_PRODUCTS and one URI for each
        // product straight into the emulator's descriptor attributes, then reloads the product
        // config under the lock.
        assertFalse(menuHas(7));
        JadProperties jad = (JadProperties) get(Common.class, MIDletBridge.getMicroEmulator(), "jad");
        jad.getMainAttributes().putValue("MG_Impl", "wap");
        jad.getMainAttributes().putValue("MG_PRODUCTS", "SCR,TET");
        jad.getMainAttributes().putValue("MG_BUYURI_SCR", "http://localhost/buy");
        jad.getMainAttributes().putValue("MG_CATURI_TET", "http://localhost/list");
        synchronized (lock) {
            screen.menuPanel.loadProductConfig(); // as loading step 17 does
        }
        // Entry 7 is looked for only after leaving to statistics and coming back.
        choose(6, 8);
        press(-7);
        assertTrue(menuHas(7));
        // Entry 7 opens screen 44. Product SCR is index 0 and has only a buy URI, so option 1 is
        // disabled and focus starts at 0.
        choose(7, 44);
        MenuPanel m = screen.menuPanel;
        assertEquals(0, m.selectedIndex);
        assertEquals(0, m.focusIndex); // first product: only its buy link is set
        assertFalse(m.isOptionEnabled(1));
        // -5 on the link opens a question, pageMode 4. -2 moves the focus to 1, and -5 there
        // answers no, returning to pageMode 0 with focus 0.
        press(-5); // the link asks first
        assertEquals(4, m.pageMode);
        press(-2);
        assertEquals(1, m.focusIndex);
        press(-5); // no: back to the page
        assertEquals(0, m.pageMode);
        assertEquals(0, m.focusIndex);
        // -4 moves to TET, index 1, whose only link is the catalogue one, so focus lands on 1.
        press(-4);
        assertEquals(1, m.selectedIndex);
        assertEquals(1, m.focusIndex); // second product: only its catalogue link
        Thread.sleep(500); // the slide is painted
        press(-7);
        assertEquals(2, screen.screenId);
    }

    @Test
    public void e_exitAnsweredNoBringsTheMenuBack() throws Exception {
        // Exit, value 8, stays on screen 2 but opens a question with value 0 selected. -5 on that
        // answer closes the panel, and the menu still has its entries 1 and 8.
        choose(8, 2);
        assertEquals(0, screen.panel.getSelectedValue());
        press(-5);
        assertNull(screen.panel.titleText);
        assertTrue(menuHas(1) && menuHas(8));
        choose(3, 3);
        press(-7);
        assertEquals(2, screen.screenId);
    }

    @Test
    public void f_exitAsksThenDestroysMidlet() throws Exception {
        choose(8, 2);
        assertNotNull(screen.panel.titleText);
        assertEquals(0, screen.panel.getSelectedValue());
        // -1 moves the selection to 99 and -2 moves it back to 0. The tap below hits the centre of
        // the row holding value 99 while 0 stays selected.
        press(-1);
        assertEquals(99, screen.panel.getSelectedValue());
        press(-2);
        MIDlet midlet = AppHost.midlet;
        // a tap on "Yes" with "No" highlighted answers Yes
        int row = SaveTouchTest.rowOf(screen.panel, 99);
        AppHost.Region r = AppHost.regions[row];
        synchronized (lock) {
            assertEquals(row, r.id);
            assertEquals(0, screen.panel.getSelectedValue());
            AppHost.instance.pointerPressed((r.left + r.right) / 2, (r.top + r.bottom) / 2);
            AppHost.instance.pointerReleased((r.left + r.right) / 2, (r.top + r.bottom) / 2);
        }
        // Waits up to about five seconds for the MIDlet's destroyed flag, read by reflection, then
        // checks the host's exitRequested flag and the exit message.
        for (int i = 0; i < 500 && !(Boolean) get(MIDlet.class, midlet, "destroyed"); i++)
            Thread.sleep(10);
        assertTrue((Boolean) get(MIDlet.class, midlet, "destroyed"));
        assertTrue((Boolean) get(AppHost.class, null, "exitRequested"));
        assertEquals("exit No Error", AppHost.midlet.errorMessage);
    }
}
