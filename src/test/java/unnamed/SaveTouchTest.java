package unnamed;

import static unnamed.Started.get;

import static org.junit.Assert.*;

import com.ea.monopoly.MonopolyMIDlet;
import harness.Midp;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Save and continue, pause and resume, touch, sound and vibration, with the MIDlet and canvas as
 * MicroEmulator runs them. The tests run in name order on one game: a_ starts it (two humans).
 */
@RunWith(Midp.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTouchTest {
    static GameState2 screen;
    static Object lock;

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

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

    interface Cond {
        boolean ok() throws Exception;
    }

    /**
     * Polls up to 1000 times, 10 ms apart, so about ten seconds before failing. Each check holds
     * the lock, and the sleep is outside it so the other side can take the lock in between.
     */
    static void until(String what, Cond c) throws Exception {
        for (int i = 0; i < 1000; i++) {
            synchronized (lock) {
                if (c.ok())
                    return;
            }
            Thread.sleep(10);
        }
        // The failure message carries the screen id and the MIDlet's error text, so a timeout
        // shows where the game stopped.
        fail(what + ", screen " + screen.screenId + ", " + AppHost.midlet.errorMessage);
    }

    static void screenIs(final int id) throws Exception {
        until("screen " + id, new Cond() {
            public boolean ok() {
                return screen.screenId == id;
            }
        });
    }

    /** Waits until a list is open, laid out and painted with its rows (a row region 7..25 is set), and stands still. */
    static void ready(final ItemList l) throws Exception {
        until("list ready", new Cond() {
            public boolean ok() throws Exception {
                boolean rows = false;
                // Rows count as painted once any of regions 7..25 carries its own index as id.
                for (int k = 7; k < 26; k++)
                    rows |= AppHost.regions[k].id == k;
                return l.titleText != null && l.layoutValid && (Integer) get(ItemList.class, l, "animFrames") == 0 && rows;
            }
        });
        // A short margin after the condition holds, before the caller sends input.
        Thread.sleep(50);
    }

    /** Sends a key and returns when the game loop has taken it. */
    static void key(int code) throws Exception {
        AppHost.instance.keyPressed(code);
        AppHost.instance.keyReleased(code);
        taken();
    }

    static void taken() throws Exception {
        until("keys taken", new Cond() {
            public boolean ok() throws Exception {
                // The key has been taken once the host's key queue is empty again.
                return (Integer) get(AppHost.class, null, "queueSize") == 0;
            }
        });
    }

    /** Taps, and returns when the game loop has taken the keys the tap sends. */
    static void tap(int x, int y) throws Exception {
        AppHost.instance.pointerPressed(x, y);
        AppHost.instance.pointerReleased(x, y);
        taken();
    }

    /** Taps the middle of touch region k, once the frame that paints it has registered it. */
    static void tapRegion(final int k) throws Exception {
        until("region " + k, new Cond() {
            public boolean ok() {
                return AppHost.regions[k].id == k;
            }
        });
        AppHost.Region r = AppHost.regions[k];
        // The tap goes to the centre: a region 10..30 by 100..120 gets a tap at 20, 110.
        tap((r.left + r.right) / 2, (r.top + r.bottom) / 2);
    }

    /** The region of the list row that answers value v (row n is region 7 + n). */
    static int rowOf(ItemList l, int v) throws Exception {
        // Only the first itemCount values are searched, and the first match wins.
        int[] values = (int[]) get(ItemList.class, l, "itemValues");
        for (int i = 0; i < (Integer) get(ItemList.class, l, "itemCount"); i++)
            if (values[i] == v)
                return 7 + i;
        throw new AssertionError("no row " + v);
    }

    static void tapSoftKey(boolean right) throws Exception {
        // The soft keys sit at the bottom corners; the tap is 4 px in from the side and 2 px above
        // the bottom edge.
        tap(right ? AppHost.screenWidth - 4 : 4, AppHost.screenHeight - 2);
    }

    static byte[] gameBytes() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The whole game state as bytes, so a save and a load can be compared byte for byte.
        GameState.writeState(new DataOutputStream(b));
        return b.toByteArray();
    }

    /** On screen 13 with the human's turn menu open. */
    static void turnMenu() throws Exception {
        screenIs(13);
        until("turn menu", new Cond() {
            public boolean ok() {
                // A message still open in trade mode also sets a panel title, so that mode must be
                // off too.
                return screen.panel.titleText != null && !AppHost.tradeMode;
            }
        });
        ready(screen.panel);
    }

    /** A new game of two humans at its first turn, whatever the test before left (where the dice put it). */
    static void freshTurn() throws Exception {
        synchronized (lock) {
            // Earlier tests may leave trade mode on, which would keep turnMenu waiting until it
            // times out.
            AppHost.tradeMode = false;
            Started.newGame(1, 1);
        }
        turnMenu();
    }

    /** From the main menu: down to "Continue" (value 2), choose it, wait for the turn menu. */
    static void continueGame() throws Exception {
        ready(screen.list);
        // The selection is checked by its value (2), not by its row, before choosing.
        key(-2);
        until("continue row", new Cond() {
            public boolean ok() {
                return screen.list.getSelectedValue() == 2;
            }
        });
        key(-5);
        turnMenu();
    }

    @Test
    public void a_saveAndQuitThenContinue() throws Exception {
        key(-5);
        screenIs(2);
        ready(screen.list);
        key(-5);
        screenIs(7);
        synchronized (lock) {
            screen.slotData[3][3] = 1; // player 2 human
        }
        key(-5);
        until("first player shown", new Cond() {
            public boolean ok() {
                return screen.menuMode == 3;
            }
        });
        key(-5);
        turnMenu();
        byte[] saved;
        // These changes are taken into the snapshot, so the save must carry them.
        synchronized (lock) {
            GameState.getPlayer(1).cash = 12340;
            GameState.getPlayer(0).position = 7;
            GameState.setOwner(1, 39);
            saved = gameBytes();
        }
        // Opens the game menu, whose title is string 470.
        key(-7);
        until("game menu", new Cond() {
            public boolean ok() {
                return screen.panel.titleText != null && AppHost.equalStrings(screen.panel.titleText, AppHost.getString(470));
            }
        });
        ready(screen.panel);
        key(-2);
        key(-5);
        screenIs(2);
        // After quitting to the menu the game still counts as running. The changes below must then
        // be undone by Continue reloading the save.
        synchronized (lock) {
            assertTrue(GameState.isRunning());
            GameState.getPlayer(1).cash = 1;
            GameState.setOwner(0, 39);
        }
        continueGame();
        synchronized (lock) {
            assertArrayEquals(saved, gameBytes());
            assertEquals(12340, GameState.getPlayer(1).cash);
            assertEquals(1, GameState.getOwner(39));
        }
    }

    @Test
    public void b_foreignHeaderRefusedAndLoadOverRunningGame() throws Exception {
        synchronized (lock) {
            byte[] saved = gameBytes();
            assertTrue(AppHost.saveGame());
            GameState.getPlayer(0).cash = 5;
            byte[] changed = gameBytes();
            byte[] record = ResourceManager.loadRecord("monopoly_savegame.dat", 1);
            byte[] foreign = record.clone();
            // One changed header byte makes the record foreign. The load must refuse it and leave
            // the running game as it was.
            foreign[3]++;
            ResourceManager.saveRecord("monopoly_savegame.dat", 1, foreign);
            assertFalse(AppHost.loadGame());
            assertArrayEquals(changed, gameBytes());
            // With the record put back, the load replaces the running game and undoes the cash
            // change.
            ResourceManager.saveRecord("monopoly_savegame.dat", 1, record);
            assertTrue(AppHost.loadGame());
            assertArrayEquals(saved, gameBytes());
        }
    }

    /**
     * As after a restart: GameState.attach -> initTables -> loadGame reads the save (the main menu then
     * offers Continue), with no piece sprites loaded yet; Continue goes on with the saved game.
     */
    @Test
    public void c_restartThenContinue() throws Exception {
        byte[] saved;
        synchronized (lock) {
            saved = gameBytes();
            assertTrue(AppHost.saveGame());
            // A fresh GameState attached to the canvas reads the save, as at a restart. Cash is
            // changed only after that, so Continue must read the save again.
            new GameState();
            GameState.attach(AppHost.instance, screen);
            assertTrue(GameState.isRunning());
            GameState.getPlayer(0).cash = 3;
            // No piece sprites are loaded yet, as after a restart; Continue must cope with that.
            Arrays.fill((Object[]) get(BoardRenderer.class, screen.board, "pieceSprites"), null);
            screen.panel.reset();
            screen.setState(2);
        }
        continueGame();
        synchronized (lock) {
            assertArrayEquals(saved, gameBytes());
        }
    }

    @Test
    public void d_pauseAndResume() throws Exception {
        final Field paused = field(AppHost.class, "paused");
        freshTurn();
        AppHost.instance.hideNotify();
        until("paused", new Cond() {
            public boolean ok() throws Exception {
                return (Boolean) paused.get(null);
            }
        });
        // Keys are dropped and no frames run while paused: total time and selection must stay as
        // they are over 100 ms.
        int time = ResourceManager.getTotalTime();
        int selected = screen.panel.selectedIndex;
        key(-2);
        Thread.sleep(100);
        assertEquals("no frames while paused", time, ResourceManager.getTotalTime());
        assertEquals("keys dropped while paused", selected, screen.panel.selectedIndex);
        AppHost.instance.showNotify();
        until("paused message", new Cond() {
            public boolean ok() throws Exception {
                // Resuming shows a message (string 84) in trade mode. Choosing it leads back to
                // the turn menu.
                return !(Boolean) paused.get(null) && AppHost.tradeMode && screen.menu.titleText != null
                        && AppHost.equalStrings(screen.menu.titleText, AppHost.getString(84));
            }
        });
        assertTrue(ResourceManager.getTotalTime() >= time);
        ready(screen.menu);
        key(-5);
        turnMenu();

        // Pausing from the MIDlet side must lead to the same pause and message as hideNotify.
        AppHost.midlet.pauseApp();
        until("paused by the MIDlet", new Cond() {
            public boolean ok() throws Exception {
                return (Boolean) paused.get(null);
            }
        });
        AppHost.instance.showNotify();
        until("paused message", new Cond() {
            public boolean ok() {
                return AppHost.tradeMode;
            }
        });
        ready(screen.menu);
        key(-5);
        turnMenu();
    }

    /**
     * Taps: a turn menu row, a board square, the soft-key bar, the game menu's "Save and quit", a main
     * menu row, an options row (vibration buzzes for its time), the back bar.
     */
    @Test
    public void e_touch() throws Exception {
        freshTurn();
        tapRegion(rowOf(screen.panel, 5));
        screenIs(24);
        // Board squares are regions from 26 up, so square 39 is region 65.
        tapRegion(26 + 39);
        until("square 39 chosen", new Cond() {
            public boolean ok() {
                return screen.focusTile == 39 && screen.panel.titleText != null;
            }
        });
        ready(screen.panel);
        tapSoftKey(true); // the square menu closes
        tapSoftKey(true); // the board view closes
        turnMenu();
        tapSoftKey(true);
        until("game menu", new Cond() {
            public boolean ok() {
                return screen.panel.titleText != null && AppHost.equalStrings(screen.panel.titleText, AppHost.getString(470));
            }
        });
        ready(screen.panel);
        // Value 101 is "Save and quit", which returns to the main menu.
        tapRegion(rowOf(screen.panel, 101));
        screenIs(2);
        ready(screen.list);
        // Value 3 opens the options, screen 3.
        tapRegion(rowOf(screen.list, 3));
        screenIs(3);

        final Field start = field(AppHost.class, "vibrateStart");
        // The tap toggles vibration, so one pass may switch it off. Each pass waits for the flag
        // to flip, and the loop stops once it is on.
        do {
            final boolean on = AppHost.unlocked[3];
            tapRegion(6 + 2); // vibration row, right half
            until("vibration switched", new Cond() {
                public boolean ok() {
                    return screen.slotIndex == 2 && AppHost.unlocked[3] != on;
                }
            });
        } while (!AppHost.unlocked[3]);
        // vibrateStart is non-zero while a buzz runs and goes back to 0 when it ends.
        assertTrue("buzzing", (Integer) start.get(null) > 0);
        until("buzz ended", new Cond() {
            public boolean ok() throws Exception {
                return (Integer) start.get(null) == 0;
            }
        });
        tapSoftKey(true);
        screenIs(2);
    }

    /** The sounds are loaded; the dice roll plays sound 1, and only while sound effects are on. */
    @Test
    public void f_soundOnEvents() throws Exception {
        final Field loop = field(ResourceManager.class, "loopCount");
        freshTurn();
        byte[][] sounds = (byte[][]) get(ResourceManager.class, null, "soundData");
        for (int i = 0; i < 12; i++)
            assertNotNull("sound " + i, sounds[i]);
        synchronized (lock) {
            AppHost.unlocked[5] = false;
            // 9 is a marker. With sound effects off, playSound must leave it untouched.
            loop.set(null, 9);
            screen.playSound(1);
            assertEquals(9, loop.get(null));
            AppHost.unlocked[5] = true;
            assertEquals(7, rowOf(screen.panel, 0)); // "Roll dice" is the first row
        }
        // Choosing "Roll dice" plays the dice sound, which sets loopCount to 0.
        key(-5);
        until("dice sound", new Cond() {
            public boolean ok() throws Exception {
                return (Integer) loop.get(null) == 0;
            }
        });
    }

    @Test
    public void g_tapOutsideAnyRegionArrowsAndVibrationOff() throws Exception {
        freshTurn();
        int selected = screen.panel.selectedIndex;
        Bitmap title = screen.panel.titleText;
        tap(1, 1);
        // A tap outside every region must change nothing: the screen, the title bitmap and the
        // selection stay the same.
        Thread.sleep(200);
        assertEquals(13, screen.screenId);
        assertSame(title, screen.panel.titleText);
        assertEquals(selected, screen.panel.selectedIndex);
        synchronized (lock) {
            screen.panel.reset();
            screen.panel.insertItem(470, -1, 0);
            // 24 rows make the list taller than the screen, so the scroll arrows get regions.
            for (int i = 0; i < 24; i++)
                screen.panel.addItem(471, 100);
            screen.panel.setSelectedIndex(0);
        }
        ready(screen.panel);
        AppHost.Region r = AppHost.regions[4]; // the down arrow of a list taller than the screen
        tap((r.left + r.right) / 2, r.top + 1); // its lower part is under the soft-key bar
        until("moved down", new Cond() {
            public boolean ok() {
                return screen.panel.selectedIndex == 1;
            }
        });
        synchronized (lock) {
            screen.panel.reset();
            AppHost.setVibrateEnabled(false);
            // With vibration off, vibrate must not start a buzz.
            AppHost.vibrate(500);
            assertEquals(0, get(AppHost.class, null, "vibrateStart"));
            // Switched back on for the tests after this one.
            AppHost.setVibrateEnabled(true);
        }
    }

    /** Music switched on in the options starts at once, even when all sound was off at the start. */
    @Test
    public void h_musicSwitchedOn() throws Exception {
        Field loop = field(ResourceManager.class, "loopCount");
        synchronized (lock) {
            AppHost.unlocked[0] = false;
            AppHost.unlocked[5] = false;
            AppHost.setSoundEnabled(false);
            screen.panel.reset();
            screen.setState(3);
            // The marker shows whether switching music on plays anything at once; -1 afterwards
            // proves it did.
            loop.set(null, 9);
        }
        key(-4); // right on row 0
        until("music row on", new Cond() {
            public boolean ok() {
                return AppHost.unlocked[0];
            }
        });
        assertEquals(-1, loop.get(null));
        key(-7);
        screenIs(2);
    }

    @Test
    public void i_dragScrollsHelp() throws Exception {
        synchronized (lock) {
            screen.panel.reset();
            screen.setState(2);
        }
        ready(screen.list);
        tapRegion(rowOf(screen.list, 4));
        screenIs(4);
        Field top = field(ScrollableList.class, "topIndex");
        int first = (Integer) top.get(screen.textScroller);
        AppHost.instance.pointerPressed(100, 100);
        // Reads happen right after each drag call, with no wait, so the drag must move topIndex
        // within the call.
        AppHost.instance.pointerDragged(100, 146);
        int down = (Integer) top.get(screen.textScroller);
        assertTrue("scrolled down: " + first + " -> " + down, down > first);
        // Dragging back to the press point restores the first row. The release is no tap: the help
        // screen stays open.
        AppHost.instance.pointerDragged(100, 100);
        AppHost.instance.pointerReleased(100, 100);
        assertEquals(first, top.get(screen.textScroller));
        assertEquals(4, screen.screenId);
        tapSoftKey(true);
        screenIs(2);
    }
}
