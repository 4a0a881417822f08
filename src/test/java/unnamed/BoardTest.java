/*
 * Drives the board screen with real key presses against a started game, in name order, so that
 * each test begins where the one before left the screens. start sets up a two-human game under the
 * shared lock and gives the current player squares 1, 3 and 6. key waits for any open dialog list
 * to settle, injects a press and a release, waits for the host's queue to empty, then takes the
 * lock once so that the handling has finished. The tests check screen ids, focus squares, cash and
 * house counts, some read through reflection.
 */
package unnamed;

import static unnamed.Started.*;

import static org.junit.Assert.*;

import com.ea.monopoly.MonopolyMIDlet;
import harness.Midp;
import java.lang.reflect.Field;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The board view (screen 24), square menu, build screen (25) and mortgages, driven by keys on a
 * two-human game whose current player owns squares 1 and 3 (a full set) and 6.
 */
@RunWith(Midp.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardTest {
    /**
     * Character codes of keypad digits 2, 8, 4, 6 and 5 are used as moves and fire, and BACK is
     * the negative code that leaves a screen.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, BACK = -7;
    static GameState2 screen;
    static Object lock;
    static int me;
    static Player2 pl;

    /**
     * setAccessible lifts Java's access check. Passing null as the target works only for a static
     * field; an instance field would make setInt throw.
     */
    static void set(String name, int value) throws Exception {
        Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(null, value);
    }

    @BeforeClass
    public static void start() throws Exception {
        Started.start();
        screen = Started.screen;
        lock = Started.lock;
        // Setup runs under the lock that key also takes to wait for the game thread, so these
        // steps reach the game together.
        synchronized (lock) {
            GameState.setPlayerCount(2);
            GameState.getPlayer(0).setHuman(true);
            GameState.getPlayer(1).setHuman(true);
            screen.setState(9);
            // me is read after setState, so it names whoever the game made current. Owning squares
            // 1 and 3 gives the full set that the build tests need.
            me = GameState.getCurrentIndex();
            pl = GameState.getPlayer(me);
            GameState.setOwner(me, 1);
            GameState.setOwner(me, 3);
            GameState.setOwner(me, 6);
        }
    }

    @AfterClass
    public static void stop() {
        AppHost.shutdown();
    }

    /** Waits until the dialog list, if open, stands still; sends the key and waits for it to be handled. */
    static void key(int code) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds. It stops once no dialog is open
        // (titleText null) or its list has laid out and finished animating, so that a moving list
        // does not swallow the key. If the list never settles, the key is sent anyway.
        for (int i = 0; i < 500; i++) {
            synchronized (lock) {
                if (screen.panel.titleText == null || (Boolean) get(ItemList.class, screen.panel, "layoutValid")
                        && (Integer) get(ItemList.class, screen.panel, "animFrames") == 0)
                    break;
            }
            Thread.sleep(10);
        }
        AppHost.instance.keyPressed(code);
        AppHost.instance.keyReleased(code);
        // Blocks until the host's key queue is empty.
        while ((Integer) get(AppHost.class, null, "queueSize") > 0)
            Thread.sleep(5);
        // Taking and releasing the lock waits out any handling that still holds it after the queue
        // has emptied.
        synchronized (lock) {
        }
    }

    /** From the turn menu (Roll dice, Trade, Board) to the board view, focus moved to square 1. */
    static void toSquare1() throws Exception {
        // Waits up to about five seconds for the turn menu's list to open before moving.
        for (int i = 0; i < 500 && screen.panel.titleText == null; i++)
            Thread.sleep(10);
        // Two downs and fire pick the third turn-menu entry, Board. That opens screen 24 focused
        // on the player's square, 0.
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertEquals(24, screen.screenId);
        assertEquals("the player's square", 0, screen.focusTile);
        key(LEFT);
        assertEquals("the bottom row runs right to left", 1, screen.focusTile);
    }

    @Test
    public void a_boardViewFollowsTheFocus() throws Exception {
        toSquare1();
        String hint = screen.hintText.toString();
        assertTrue(hint, hint.startsWith(AppHost.getString(284).toString()));
        assertTrue(hint, hint.contains(AppHost.getString(251 + pl.seat).toString()));
        // targetX is read before UP, so the comparison afterwards shows that the view scrolls when
        // the focus jumps from square 1 to square 29.
        Object x = get(BoardRenderer.class, screen.board, "targetX");
        key(UP);
        assertEquals("across the board", 29, screen.focusTile);
        assertNotEquals("the view moves", x, get(BoardRenderer.class, screen.board, "targetX"));
        key(RIGHT);
        key(DOWN);
        assertEquals(31, screen.focusTile);
        // BACK leaves the board for screen 13, the screen from which the next test's toSquare1
        // starts.
        key(BACK);
        assertEquals(13, screen.screenId);
    }

    @Test
    public void b_squareDetails() throws Exception {
        toSquare1();
        // FIRE on an owned square opens its menu. With squares 1 and 3 both owned, the first entry
        // carries value 6, build.
        key(FIRE);
        assertEquals(AppHost.getString(71).toString(), screen.panel.titleText.toString());
        assertEquals("build", 6, screen.panel.getSelectedValue());
        // The third entry opens a panel titled with the same string the board hint starts with.
        // FIRE closes it and leaves the bare board.
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertEquals(AppHost.getString(284).toString(), screen.panel.titleText.toString());
        key(FIRE);
        assertNull(screen.panel.titleText);
        assertEquals(24, screen.screenId);
    }

    @Test
    public void c_buildConfirmedThenSaleCancelled() throws Exception {
        // Starts where b left off, on the board at square 1. The first FIRE opens the square menu
        // and the second picks build, reaching screen 25.
        int cash = pl.cash;
        key(FIRE);
        key(FIRE);
        assertEquals(25, screen.screenId);
        // The second UP on square 1 can only stand if square 3 gets a house too. The preview is
        // therefore 2 and 1, and the charge later is 1500: three houses at 500 each.
        key(UP);
        key(UP);
        assertEquals(2, GameState.getHousesPreview(1));
        assertEquals("built evenly", 1, GameState.getHousesPreview(3));
        // Confirming opens a question whose selected value is 64. DOWN then FIRE answers no: the
        // preview is kept, but nothing is charged or built.
        key(FIRE);
        assertEquals(64, screen.panel.getSelectedValue());
        key(DOWN);
        key(FIRE);
        assertEquals("no: back to building", 25, screen.screenId);
        assertEquals(cash, pl.cash);
        assertEquals(0, GameState.getHouses(1));
        // FIRE reopens the question and FIRE takes the preselected yes. The game returns to the
        // board on square 1 with the houses built and 1500 paid.
        key(FIRE);
        key(FIRE);
        assertEquals(24, screen.screenId);
        assertEquals(1, screen.focusTile);
        assertEquals(cash - 1500, pl.cash);
        assertEquals(2, GameState.getHouses(1));
        assertEquals(1, GameState.getHouses(3));

        // Back in building, DOWN previews selling one house off square 1. BACK abandons the
        // screen, which must restore the preview to 2 and leave cash and the pending payment
        // untouched.
        key(FIRE);
        key(FIRE);
        key(DOWN);
        assertEquals(1, GameState.getHousesPreview(1));
        key(BACK);
        assertEquals(24, screen.screenId);
        assertEquals(cash - 1500, pl.cash);
        assertEquals(2, GameState.getHousesPreview(1));
        assertEquals(0, GameState.getPendingPayment());
    }

    @Test
    public void d_mortgageAndPayOff() throws Exception {
        int cash = pl.cash;
        // The second entry of square 1's menu is mortgage. With houses standing on the square,
        // choosing it changes neither the square nor cash.
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertFalse("houses stand on it", GameState.isMortgaged(1));
        assertEquals(cash, pl.cash);
        // Five LEFTs walk the focus along the bottom row from 1 to 6.
        for (int i = 0; i < 5; i++)
            key(LEFT);
        assertEquals(6, screen.focusTile);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertTrue(GameState.isMortgaged(6));
        assertEquals(cash + GameState.getMortgage(6), pl.cash);
        assertEquals("no rent", 0, GameState.getPropertyRent(6));
        // The same entry on a mortgaged square pays it off. Cash ends at the mortgage value
        // received less the payoff cost.
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertFalse(GameState.isMortgaged(6));
        assertEquals(cash + GameState.getMortgage(6) - GameState.getUnmortgageCost(6), pl.cash);
        key(BACK);
        assertEquals(13, screen.screenId);
    }

    @Test
    public void e_hotelPoolsAndHotelSoldBackToHouses() throws Exception {
        // Calls GameState directly under the lock instead of sending keys. The reflected counters
        // paidB and paidA are set to the values the asserted messages describe: paidB 0 stops
        // buildOne from making a hotel, and paidA 3 stops sellOne from breaking one, while paidA 4
        // lets it refund 250.
        synchronized (lock) {
            GameState.setStrictBuild(true);
            GameState.setHouses(1, 4);
            GameState.setHouses(3, 4);
            set("paidB", 0);
            GameState.beginTransaction(me);
            assertEquals("no hotel left", 0, GameState.buildOne(1));
            GameState.cancelTransaction();

            GameState.setHouses(1, 5);
            GameState.setHouses(3, 5);
            set("paidA", 3);
            GameState.beginTransaction(me);
            assertEquals("4 houses needed", 0, GameState.sellOne(1));
            set("paidA", 4);
            assertEquals(-250, GameState.sellOne(1));
            assertTrue(GameState.commitTransaction());
            assertEquals(4, GameState.getHouses(1));
            assertTrue(GameState.isHotel(3));
            // After the commit, square 1 is back to 4 houses and square 3 is still a hotel. A new
            // transaction then reports 0 and 1 from the two counters.
            GameState.beginTransaction(me);
            assertEquals(0, GameState.getCashFlowA());
            assertEquals(1, GameState.getCashFlowB());
        }
    }
}
