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
 * The trade screen (23) through the canvas's keys: GameState2, MenuPanel.handleTradeKey, GameState's
 * trade and Player2.evaluateTrade. Player 0 trades from the turn menu; a position n < 40 is a
 * square on player 0's side, 40 + n the same square on the partner's. Keys: -5 select, -7 right
 * soft (back), -1..-4 up, down, left, right. Squares: 1, 3 brown; 5 station; 6 light blue; 37, 39
 * dark blue.
 */
@RunWith(Midp.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TradeTest {
    /**
     * The starting cash a new game gives; the cash checks count from it.
     */
    static final int START = 15000;
    static GameState2 s;
    static Object lock;
    static Player2 p0, p1;

    @BeforeClass
    public static void start() throws Exception {
        Started.start();
        s = screen;
        lock = Started.lock;
        p0 = GameState.getPlayer(0);
        p1 = GameState.getPlayer(1);
    }

    @AfterClass
    public static void stop() {
        AppHost.shutdown();
    }

    /** Presses and releases a key once the open dialog stands still, and lets the loop take it. */
    static void key(int code) throws Exception {
        // No dialog counts as still. Otherwise the rows must be laid out and done animating before
        // a key reaches them.
        until("dialog still", new C() { public boolean ok() { return s.panel.titleText == null || s.panel.layoutValid && (Integer) get(ItemList.class, s.panel, "animFrames") == 0; } });
        AppHost.instance.keyPressed(code);
        AppHost.instance.keyReleased(code);
        // An empty queue means the keys were taken. Entering the lock then waits for any loop pass
        // holding it to end.
        until("keys taken", new C() { public boolean ok() { return (Integer) get(AppHost.class, null, "queueSize") == 0; } });
        synchronized (lock) {
        }
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++)
            key(code);
    }

    /** Presses down until the cursor is at one of the positions. */
    static void downTo(int... positions) throws Exception {
        for (int i = 0; i < 25; i++) {
            for (int p : positions)
                if (s.playerPosition == p)
                    return;
            key(-2);
        }
        fail("cursor at " + s.playerPosition);
    }

    /** The open dialog's title and rows, a row wrapped over several (flag 8) joined again. */
    static String texts() {
        int n = (Integer) get(ItemList.class, s.panel, "itemCount");
        Bitmap[] t = (Bitmap[]) get(ItemList.class, s.panel, "itemTexts");
        int[] flags = (int[]) get(ItemList.class, s.panel, "itemFlags");
        StringBuilder b = new StringBuilder(s.panel.titleText + "|");
        for (int i = 0; i < n; i++) {
            // A continuation row drops the separator before it: "A|B|" followed by a flagged "C"
            // gives "A|BC|".
            if ((flags[i] & 8) != 0)
                b.setLength(b.length() - 1);
            b.append(t[i]).append('|');
        }
        return b.toString();
    }

    static boolean shows(int id) {
        // The bars on both sides match whole rows only, not a row that merely contains the text.
        return s.panel.titleText != null && texts().contains("|" + AppHost.getString(id) + "|");
    }

    static boolean has(int v) {
        // With no dialog open no rows are counted, whatever the arrays still hold.
        int n = s.panel.titleText == null ? 0 : (Integer) get(ItemList.class, s.panel, "itemCount");
        int[] values = (int[]) get(ItemList.class, s.panel, "itemValues");
        for (int i = 0; i < n; i++)
            if (values[i] == v)
                return true;
        return false;
    }

    /** Waits for a dialog with the row of value v, moves down to it and selects it. */
    static void choose(final int v) throws Exception {
        until("a dialog with " + v, new C() { public boolean ok() { return has(v); } });
        // At most 12 presses; the assert then reports a row that was never reached.
        for (int i = 0; i < 12 && s.panel.getSelectedValue() != v; i++)
            key(-2);
        assertEquals(v, s.panel.getSelectedValue());
        key(-5);
    }

    /**
     * A new game of players of these types (1 human, 2.. a computer level + 2), player 0 to play,
     * each player owning the squares listed for it; then the turn menu's trade (value 4).
     */
    static void trade(int[] types, int[]... owned) throws Exception {
        // Owners are set under the same lock as the new game, so the loop never runs on a
        // half-built game.
        synchronized (lock) {
            Started.newGame(types);
            for (int i = 0; i < owned.length; i++)
                for (int q : owned[i])
                    GameState.setOwner(i, q);
        }
        choose(4);
        // Dialog state 0 is choosing the partner, 1 the cash, 2 the squares, as d_ walks back
        // through them.
        assertEquals(23, s.screenId);
        assertEquals(0, s.dialogState);
    }

    /** From the cash: marks these positions (reached from position 1 going right), then offers. */
    static void offer(int... positions) throws Exception {
        // Select moves from the cash to the squares with the cursor on square 1.
        key(-5);
        assertEquals(1, s.playerPosition);
        for (int p : positions) {
            // At most six presses right per position, so each must lie within six steps of the
            // last.
            for (int i = 0; i < 6 && s.playerPosition != p; i++)
                key(-4);
            assertEquals(p, s.playerPosition);
            key(-5);
            // p % 40 turns a partner-side position 40 + n into square n.
            assertTrue(GameState.isTradeProperty(p % 40));
        }
        // Row 0 holds the offer button; its question's row 30 sends the offer.
        downTo(0);
        key(-5);
        choose(30);
    }

    @Test
    public void a_makeAnOffer() throws Exception {
        trade(new int[] {1, 1, 1, 1}, new int[] {1, 3}, new int[] {6});
        synchronized (lock) {
            // Player 2 out tests the partner skip. The house on 3 and the mortgage on 6 raise
            // texts 188 and 189 below.
            GameState.getPlayer(2).eliminated = true;
            GameState.setHouses(3, 1);
            GameState.setMortgaged(6, true);
        }
        // the partner: right and left skip player 0 and the eliminated player 2
        key(-4);
        assertEquals(3, GameState.getTradePlayer(1));
        key(-4);
        assertEquals(1, GameState.getTradePlayer(1));
        key(-3);
        assertEquals(3, GameState.getTradePlayer(1));
        key(-3);
        assertEquals(1, GameState.getTradePlayer(1));
        // the cash in steps of 100, then the squares: the hint names each with owner and rent
        key(-5);
        // Two presses right from 0 make 200.
        keys(-4, 2);
        assertEquals(200, GameState.getTradeCash());
        key(-5);
        String hint = s.hintText.toString();
        // Text 251 + seat names the owner, here player 0.
        assertTrue(hint, hint.startsWith(AppHost.getString(284).toString()) && hint.contains(AppHost.getString(251 + p0.seat).toString()));
        key(-5);
        // Two right and one down from square 1 reach 46, the partner's square 6.
        keys(-4, 2);
        key(-2);
        assertEquals(46, s.playerPosition);
        key(-5);
        assertTrue(GameState.isTradeProperty(1) && GameState.isTradeProperty(6));
        // the offer's question warns of the buildings sold and the mortgaged square
        downTo(0);
        key(-5);
        until("question", new C() { public boolean ok() { return has(30); } });
        assertTrue(texts(), shows(184) && shows(188) && shows(189));
        choose(0);
        // clearing keeps the trade open; then leaving asks first
        key(-2);
        // Position 10 is the row whose select clears the cash and the squares.
        assertEquals(10, s.playerPosition);
        key(-5);
        assertFalse(GameState.isTradeProperty(1) || GameState.getTradeCash() != 0);
        assertTrue(GameState.isTradeOpen());
        key(-5);
        choose(32);
        assertEquals(13, s.screenId);
        assertFalse(GameState.isTradeOpen());
        // Leaving gives nothing away: square 1 stays with player 0.
        assertEquals(0, GameState.getOwner(1));
    }

    @Test
    public void b_computerAnswersYesOrNo() throws Exception {
        // brown 2 for $3M: yes, and the trade is done
        trade(new int[] {1, 2}, new int[] {6, 16}, new int[] {3, 37});
        key(-5);
        // Thirty steps of 100 make the 3000 paid, hence START - 3000.
        keys(-4, 30);
        offer(43);
        until("answer", new C() { public boolean ok() { return shows(81); } });
        choose(0);
        assertEquals(13, s.screenId);
        assertEquals(0, GameState.getOwner(3));
        assertEquals(START - 3000, p0.cash);
        // dark blue 2 out of its full set: no, and the offer stays on the screen
        trade(new int[] {1, 2}, new int[] {6}, new int[] {37, 39});
        key(-5);
        // Twenty steps offer 2000; down to 77, the partner's 37, then right to 79, its 39.
        keys(-4, 20);
        key(-5);
        keys(-4, 2);
        downTo(77);
        key(-4);
        assertEquals(79, s.playerPosition);
        key(-5);
        downTo(0);
        key(-5);
        choose(30);
        until("answer", new C() { public boolean ok() { return shows(82); } });
        choose(0);
        assertEquals(23, s.screenId);
        // A refusal leaves the offer marked on the screen for another try.
        assertTrue(GameState.isTradeOpen() && GameState.isTradeProperty(39));
        assertEquals(1, GameState.getOwner(39));
    }

    @Test
    public void c_humanAcceptsAndEverythingMoves() throws Exception {
        trade(new int[] {1, 1}, new int[] {1, 3}, new int[] {6});
        synchronized (lock) {
            GameState.setHouses(3, 1);
            p1.setPending(1, true);
        }
        key(-5);
        // Player 0 pays 500 and gives square 1 for the partner's square 6 and its card.
        keys(-4, 5);
        key(-5);
        key(-5);
        keys(-4, 2);
        key(-2);
        key(-5);
        // the partner's get-out card (slot 22 on the right: 62)
        downTo(7, 22, 47, 62);
        for (int i = 0; i < 4 && s.playerPosition != 62; i++)
            key(-4);
        key(-5);
        assertTrue(GameState.isTradeAgreed(1));
        downTo(0);
        key(-5);
        choose(30);
        // the phone goes to the partner, whose side now has the buttons
        until("hand over", new C() { public boolean ok() { return shows(168); } });
        assertEquals(1, s.activeIndex);
        choose(0);
        assertEquals(40, s.playerPosition);
        // Select opens the answer, where 31 accepts.
        key(-5);
        choose(31);
        until("hand back", new C() { public boolean ok() { return shows(168); } });
        choose(0);
        assertEquals(13, s.screenId);
        assertEquals(1, GameState.getOwner(1));
        assertEquals(0, GameState.getOwner(6));
        assertEquals("house sold first", 0, GameState.getHouses(3));
        // The house on 3, in square 1's group, is sold before square 1 moves: 15000 - 500 + 250 =
        // 14750.
        assertEquals(START - 500 + 250, p0.cash);
        assertEquals(START + 500, p1.cash);
        assertTrue(p0.isPending(1) && !p1.isPending(1));
    }

    @Test
    public void d_emptyOfferRefusedAndBackLeaves() throws Exception {
        trade(new int[] {1, 1}, new int[] {1}, new int[] {3});
        key(-5);
        key(-5);
        downTo(0);
        key(-5);
        until("message", new C() { public boolean ok() { return shows(190); } });
        assertFalse(has(30));
        choose(0);
        assertEquals(2, s.dialogState);
        // back to the cash, back to the partner: with two players that leaves
        key(-7);
        assertEquals(1, s.dialogState);
        key(-7);
        choose(0);
        until("turn", new C() { public boolean ok() { return s.screenId == 13; } });
        assertFalse(GameState.isTradeOpen());
    }

    @Test
    public void e_cashLimitedToWhatThePayerHolds() throws Exception {
        // No squares owned, so only cash can be offered.
        trade(new int[] {1, 1});
        synchronized (lock) {
            p0.cash = 1550;
            p1.cash = 750;
        }
        // Twenty presses right would make 2000, but the payer holds 1550, so the cash stops there.
        // Left from that limit lands back on a multiple of 100. Below zero the partner pays,
        // capped at its 750, and right from -750 gives -700.
        key(-5);
        keys(-4, 20);
        assertEquals(1550, GameState.getTradeCash());
        key(-3);
        assertEquals(1500, GameState.getTradeCash());
        keys(-3, 30);
        assertEquals(-750, GameState.getTradeCash());
        key(-4);
        assertEquals(-700, GameState.getTradeCash());
    }

    /** Taps the middle of the canvas's touch region r once it is registered. */
    static void tap(final int r) throws Exception {
        // The slot object is fetched once and watched until it carries id r, which means it is
        // registered.
        final Object g = ((Object[]) get(AppHost.class, null, "regions"))[r];
        until("region " + r, new C() { public boolean ok() { return (Integer) get(g.getClass(), g, "id") == r; } });
        // The middle of the region's left, right, top and bottom bounds.
        int x = ((Integer) get(g.getClass(), g, "left") + (Integer) get(g.getClass(), g, "right")) / 2;
        int y = ((Integer) get(g.getClass(), g, "top") + (Integer) get(g.getClass(), g, "bottom")) / 2;
        AppHost.instance.pointerPressed(x, y);
        AppHost.instance.pointerReleased(x, y);
        until("keys taken", new C() { public boolean ok() { return (Integer) get(AppHost.class, null, "queueSize") == 0; } });
        synchronized (lock) {
        }
    }

    @Test
    public void f_touchMarksASquareAndRaisesTheCash() throws Exception {
        trade(new int[] {1, 1}, new int[0], new int[] {3});
        key(-5);
        key(-5);
        // Region 26 + n marks position n: 69 is the partner's square 3.
        tap(26 + 43);
        assertEquals(43, s.playerPosition);
        assertTrue(GameState.isTradeProperty(3));
        // Region 7 raises the cash by one step of 100.
        tap(7);
        assertEquals(100, GameState.getTradeCash());
    }

    @Test
    public void g_counterOfferAccepted() throws Exception {
        trade(new int[] {1, 2}, new int[] {6, 1, 16}, new int[] {3, 37});
        key(-5);
        // brown 2 for nothing: the computer asks $800K more
        offer(43);
        until("counter-offer", new C() { public boolean ok() { return shows(185); } });
        // Accepting the counter-offer puts its 800 in the offer with the cursor on the offer row.
        // Sending it then settles at START - 800.
        choose(0);
        assertEquals(800, GameState.getTradeCash());
        assertEquals(0, s.playerPosition);
        key(-5);
        choose(31);
        assertEquals(13, s.screenId);
        assertEquals(0, GameState.getOwner(3));
        assertEquals(START - 800, p0.cash);
    }

    @Test
    public void h_counterOfferRefused() throws Exception {
        trade(new int[] {1, 2}, new int[] {6, 1, 16}, new int[] {3, 37});
        key(-5);
        offer(43);
        choose(0);
        assertEquals(800, GameState.getTradeCash());
        // Row 32 leaves the trade, so the counter-offer is dropped and nothing moves.
        key(-2);
        key(-5);
        choose(32);
        assertEquals(13, s.screenId);
        assertEquals(1, GameState.getOwner(3));
        assertEquals(START, p0.cash);
    }

    @Test
    public void i_computerOffersAndTheHumanAccepts() throws Exception {
        // Player 1, a level 1 computer, is to play with its move already made. The counters at 9
        // are the state this test gives Player2.tryExchange.
        synchronized (lock) {
            s.panel.reset();
            p0.setHuman(true);
            p0.setStrategy(0);
            p1.setHuman(false);
            p1.setStrategy(1);
            GameState.setPlayerCount(2);
            GameState.setCurrentIndex(1);
            s.setState(9);
            // Square 3 goes to player 0, squares 1 and 5 to player 1: the offer asks brown 2 for
            // the station and 700.
            GameState.setOwner(0, 3);
            GameState.setOwner(1, 1);
            GameState.setOwner(1, 5);
            java.util.Arrays.fill((int[]) get(GameState.class, null, "moveCounter"), 9);
            Field f = Player2.class.getDeclaredField("turnCounter");
            f.setAccessible(true);
            f.set(p1, 9);
            p1.hasPendingMove = true;
        }
        // Player2.tryExchange asks for brown 2 with the station and $700K: player 0 answers on screen 23
        until("hand over", new C() { public boolean ok() { return shows(168); } });
        assertEquals(23, s.screenId);
        assertTrue(GameState.isTradeProperty(3) && GameState.isTradeProperty(5));
        choose(0);
        // The answering human's cursor starts on the offer row.
        assertEquals(0, s.playerPosition);
        key(-5);
        choose(31);
        assertEquals(13, s.screenId);
        assertEquals(1, GameState.getOwner(3));
        assertEquals(0, GameState.getOwner(5));
        assertEquals(START - 700, p0.cash);
    }
}
