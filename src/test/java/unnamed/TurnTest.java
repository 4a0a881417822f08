/*
 * Plays the game through its canvas the way a user would: it presses keys on the host, waits on
 * the screen object's fields, then checks GameState and Player2 against the rule each test names.
 * The screen, lock and three players are read once in start and shared by every test. Tests run in
 * name order, and each one starts from the screen the one before it left. Direct writes to game
 * state are made while holding the lock from Started. Dice are steered by finding a
 * java.util.Random seed whose first two draws give the wanted faces and writing it into
 * GameState's seed field.
 */
package unnamed;

import static unnamed.Started.*;

import static org.junit.Assert.*;

import com.ea.monopoly.MonopolyMIDlet;
import harness.Midp;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Setting up and playing turns through the canvas's keys: GameState2's screens, MenuPanel's setup,
 * turn menu and auction, GameState's and Player2's rules; then the branches they rest on that
 * RulesTest leaves out. Keys: -5 select (Return), -6/-7 soft keys, -1..-4 up, down, left, right.
 */
@RunWith(Midp.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TurnTest {
    /**
     * The screen from Started; tests read its screen id, dialog panel and setup slots to see what
     * the game shows.
     */
    static GameState2 s;
    /**
     * Held around every direct write to game state in this class.
     */
    static Object lock;
    static Player2 p0, p1, p2;

    /**
     * Reflection lets tests write private fields; o is null for the static fields used here.
     * getDeclaredField only finds fields declared on c itself, not inherited ones.
     */
    static void set(Class<?> c, Object o, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    @BeforeClass
    public static void start() throws Exception {
        // Must run first, because screen and lock are only read after Started has set them up.
        Started.start();
        s = screen;
        lock = Started.lock;
        p0 = GameState.getPlayer(0);
        p1 = GameState.getPlayer(1);
        p2 = GameState.getPlayer(2);
    }

    @AfterClass
    public static void stop() {
        // Runs once after all tests, so the host lives through the whole ordered sequence.
        AppHost.shutdown();
    }

    static boolean still(ItemList l) {
        // A list with no title counts as still. Because && binds tighter than ||, a titled list
        // must have a valid layout and zero animFrames.
        return l.titleText == null || l.layoutValid && (Integer) get(ItemList.class, l, "animFrames") == 0;
    }

    /** Presses and releases a key once the open lists stand still, and lets the loop take it. */
    static void key(int code) throws Exception {
        // s.list is only waited on for screen 2; on other screens only the dialog panel must stop
        // moving.
        until("lists still", new C() { public boolean ok() { return still(s.panel) && (s.screenId != 2 || still(s.list)); } });
        // Both press and release go to the host, so the game sees one complete keystroke.
        AppHost.instance.keyPressed(code);
        AppHost.instance.keyReleased(code);
        // The host's queueSize reaching 0 means the loop has taken both events; the 60 ms sleep
        // that follows gives it time to act on them.
        until("keys taken", new C() { public boolean ok() { return (Integer) get(AppHost.class, null, "queueSize") == 0; } });
        Thread.sleep(60);
    }

    static void keys(int... codes) throws Exception {
        for (int c : codes)
            key(c);
    }

    /** The open dialog's row values, or null when none is open. */
    static int[] rows() {
        // No title means no dialog, so has() then returns false for any value.
        if (s.panel.titleText == null)
            return null;
        // Only the first itemCount entries of itemValues are rows; the copy drops any later slots.
        int n = (Integer) get(ItemList.class, s.panel, "itemCount");
        int[] v = new int[n];
        System.arraycopy((int[]) get(ItemList.class, s.panel, "itemValues"), 0, v, 0, n);
        return v;
    }

    static boolean has(int v) {
        int[] r = rows();
        if (r != null)
            for (int x : r)
                if (x == v)
                    return true;
        return false;
    }

    /** Moves down the open dialog to the row of value v and selects it. */
    static void choose(int v) throws Exception {
        waitRow(v);
        // The bound of 12 presses stops an endless loop when v never gets selected; the assert
        // then reports the failure.
        for (int i = 0; i < 12 && s.panel.getSelectedValue() != v; i++)
            key(-2);
        assertEquals(v, s.panel.getSelectedValue());
        key(-5);
    }

    /** The text shown first under the open dialog's title is text id. */
    static boolean shows(int id) {
        Bitmap[] t = (Bitmap[]) get(ItemList.class, s.panel, "itemTexts");
        // The match passes when the first item's text is the start of string id, not only when the
        // two are equal.
        return s.panel.titleText != null && t[0] != null && AppHost.getString(id).toString().startsWith(t[0].toString());
    }

    /** The next roll of the dice (GameState.rollDice replays a saved seed). */
    static void dice(int a, int b) throws Exception {
        // Seeds are tried from 0 upward. Each gets a fresh Random, and its first two nextInt draws
        // become faces through abs(x % 6) + 1; for example a draw of -13 gives abs(-1) + 1 = 2. If
        // the first face misses, the second draw is skipped, which is harmless because the next
        // seed starts a new Random.
        for (int seed = 0;; seed++) {
            Random r = new Random(seed);
            if (Math.abs(r.nextInt() % 6) + 1 == a && Math.abs(r.nextInt() % 6) + 1 == b) {
                set(GameState.class, null, "seed", seed);
                return;
            }
        }
    }

    /** A new game, player 0 to play first with dice 2 + 3; a type is 1 human, 2.. computer level + 2. */
    static void newGame(int... types) throws Exception {
        // The seed is set after Started.newGame, so whatever newGame does to it is overwritten and
        // player 0's first roll is 2 + 3.
        synchronized (lock) {
            Started.newGame(types);
            dice(2, 3);
        }
    }

    /** Starts player p's turn on square pos (GameState.moveToNext as ending a turn does). */
    static void turn(int p, int pos) throws Exception {
        // The panel is reset and the doubles flag cleared before moveToNext runs. The position is
        // written afterwards, so the new square is the one the next roll starts from.
        synchronized (lock) {
            s.panel.reset();
            set(GameState.class, null, "doubles", false);
            GameState.setCurrentIndex(p);
            GameState.moveToNext();
            GameState.getPlayer(p).position = pos;
        }
        // Only a human turn opens the turn menu with row 0, so computer turns return without
        // waiting.
        if (GameState.getPlayer(p).isHuman)
            waitRow(0);
    }

    static void own(int p, int... squares) {
        for (int q : squares)
            GameState.setOwner(p, q);
    }

    /** Puts card e of deck d on top. */
    static void card(int d, int e) {
        // A deck holds 16 cards; the slot after cardPos[d] is the next one drawn, wrapping so that
        // cardPos 15 gives slot 0.
        int[] order = ((int[][]) get(GameState.class, null, "cardOrder"))[d];
        int next = (((int[]) get(GameState.class, null, "cardPos"))[d] + 1) % 16;
        // Card e is swapped with whatever is in the next slot, so the deck stays a permutation. If
        // e is not in the deck, nothing changes.
        for (int i = 0; i < 16; i++)
            if (order[i] == e) {
                order[i] = order[next];
                order[next] = e;
            }
    }

    static void waitRow(final int v) throws Exception {
        until("a dialog with " + v, new C() { public boolean ok() { return has(v) && still(s.panel); } });
    }

    static void waitTitle(final int id) throws Exception {
        until("dialog " + id, new C() { public boolean ok() {
            // Titles are compared as strings against host string id.
            return s.panel.titleText != null && s.panel.titleText.toString().equals(AppHost.getString(id).toString()); } });
    }

    static void waitText(final int id) throws Exception {
        until("text " + id, new C() { public boolean ok() { return shows(id) && still(s.panel); } });
    }

    static void waitMode(final int m) throws Exception {
        // Screen 7 is the setup screen; menuMode picks its page.
        until("setup page " + m, new C() { public boolean ok() { return s.screenId == 7 && s.menuMode == m; } });
    }

    static void waitScreen(final int id) throws Exception {
        until("screen " + id, new C() { public boolean ok() { return s.screenId == id; } });
    }

    /** Rolls (a, b) from the turn menu and waits for the walk to end on screen 13. */
    static void roll(int a, int b) throws Exception {
        // The seed is written under the lock, so the roll started by row 0 uses these faces.
        synchronized (lock) {
            dice(a, b);
        }
        choose(0);
        until("walk", new C() { public boolean ok() { return s.screenId == 13 && s.panel.titleText != null; } });
        // The total is checked after the walk, confirming the seed search gave the intended roll.
        assertEquals(a + b, GameState.getDiceTotal());
    }

    @Test
    public void a_setupChecksRulesAndFirstRoll() throws Exception {
        // From the first screen, select leads to screen 2 and then to setup page 0.
        key(-5);
        waitScreen(2);
        key(-5);
        waitMode(0);
        // player 2 off: too few players
        keys(-2, -2, -2, -3, -3, -3, -1, -1, -1, -5);
        // Each rejected setup shows its text, which select dismisses before the next attempt.
        waitText(103);
        key(-5);
        // player 1 and 2 computers: no human
        keys(-2, -2, -2, -4, -4, -1, -1, -4, -1, -5);
        waitText(102);
        key(-5);
        // players 1 and 3 human with one token, player 2 off between them
        keys(-2, -3, -2, -2, -3, -3, -2, -2, -4, -2, -3, -3, -1, -1, -1, -1, -1, -1, -5);
        waitText(101);
        key(-5);
        assertEquals(0, s.menuMode);
        // rules page: sealed bids, tax pot, start cash 5000; OK is the left soft key
        keys(-2, -2, -2, -2, -4, -1, -1, -1, -1, -1);
        assertEquals(9, s.slotIndex);
        key(-5);
        waitMode(1);
        // Ends with -6, the left soft key, which accepts the rules page and returns to page 0.
        keys(-3, -2, -2, -4, -2, -3, -3, -6);
        waitMode(0);
        assertEquals(1, GameState.getRules());
        assertEquals(-1, GameState.getPendingKind());
        assertEquals(5000, GameState.getTimeLimit());
        // read back; the reset row shows the defaults, cancel keeps the rules
        keys(-1, -5);
        waitMode(1);
        assertEquals(1, s.slotData[0][3]);
        assertEquals(1, s.slotData[2][3]);
        assertEquals(0, s.slotData[3][3]);
        // After the reset row, rows 0 and 3 read 2; -7 then cancels, and the 5000 time limit still
        // holds.
        keys(-1, -5);
        assertEquals(2, s.slotData[0][3]);
        assertEquals(2, s.slotData[3][3]);
        key(-7);
        waitMode(0);
        assertEquals(5000, GameState.getTimeLimit());
        // a new game's roll for order draws from the random stream, not from the seed the last game left
        int[][] rolls = new int[2][4];
        synchronized (lock) {
            for (int r = 0; r < 2; r++) {
                set(GameState.class, null, "seed", 7);
                ResourceManager.setRandomSeed(r + 1);
                s.menuPanel.setMenuMode(2);
                for (int i = 0; i < 4; i++)
                    rolls[r][i] = s.slotData[10 + i / 2][i % 2];
            }
            s.menuPanel.setMenuMode(0);
        }
        assertFalse(Arrays.equals(rolls[0], rolls[1]));
        // start: everyone rolls until the totals differ, then the first player is shown
        key(-5);
        waitMode(2);
        // Page 2 shows the order rolls, and the totals must differ before page 3 appears.
        int t0 = s.slotData[10][0] + s.slotData[10][1];
        assertNotEquals(t0, s.slotData[11][0] + s.slotData[11][1]);
        waitMode(3);
        // Page 3 names the first player in slotData[14][1]; the higher total goes first.
        int first = s.slotData[14][1];
        assertEquals(first, t0 > s.slotData[11][0] + s.slotData[11][1] ? 0 : 1);
        key(-5);
        waitRow(0);
        assertEquals(first, GameState.getCurrentIndex());
        assertEquals(2, GameState.getPlayerCount());
        assertTrue(p0.isHuman && p1.isHuman);
        assertEquals(5000, p0.cash);
        assertEquals(5000, p1.cash);
    }

    @Test
    public void b_turnWalksLandsRollsDoublesAndHandsOn() throws Exception {
        synchronized (lock) {
            // Set before newGame so the new game starts with 15000 cash under these settings.
            GameState.setTimeLimit(15000);
            GameState.setPendingKind(0);
            GameState.setRules(2);
        }
        newGame(1, 1);
        // From square 0 a roll of 3 lands on square 3; neither roll nor end rows are offered until
        // the square is dealt with.
        roll(1, 2);
        assertEquals(3, p0.position);
        assertFalse(has(0) || has(1));
        // square info, then back to the turn without a second roll
        choose(8);
        waitTitle(286);
        key(-5);
        choose(19);
        assertEquals(0, GameState.getOwner(3));
        assertEquals(15000 - 600, p0.cash);
        choose(1);
        waitRow(0);
        assertEquals(1, GameState.getCurrentIndex());
        // past GO onto player 0's square: salary, then rent, shown until OK
        p1.position = 38;
        roll(2, 3);
        waitTitle(461);
        int rent = GameState.getPropertyRent(3);
        assertEquals(15000 + 2000 - rent, p1.cash);
        assertEquals(15000 - 600 + rent, p0.cash);
        key(-5);
        waitRow(1);
        assertEquals(3, p1.position);
        // doubles roll again; the third double goes to jail
        turn(1, 10);
        own(1, 12, 16);
        roll(1, 1);
        waitRow(0);
        assertFalse(has(1));
        roll(2, 2);
        assertEquals(16, p1.position);
        roll(3, 3);
        waitTitle(460);
        assertTrue(p1.isJailed());
        assertEquals(10, p1.position);
        key(-5);
        choose(1);
        waitRow(0);
        assertEquals(0, GameState.getCurrentIndex());
    }

    @Test
    public void c_cardsTaxesJailSquareAndPot() throws Exception {
        synchronized (lock) {
            GameState.setPendingKind(-1);
        }
        newGame(1, 1);
        // 1 + 3 = 4; the 2000 paid there goes into the pot, as pending amount shows.
        turn(0, 1);
        roll(1, 2);
        waitTitle(466);
        assertEquals(15000 - 2000, p0.cash);
        assertEquals(2000, GameState.getPendingAmount());
        key(-5);
        waitRow(1);
        assertEquals("OK does not roll again", 4, p0.position);
        // a chance card moves the token and the new square is landed on
        turn(0, 4);
        // 4 + 3 = 7 draws card 2 of deck 1, which moves the token to 11; text ids here follow 323
        // + 16 × deck + card, so 323 + 16 + 2 = 341.
        card(1, 2);
        roll(1, 2);
        waitTitle(462);
        assertTrue(shows(323 + 16 + 2));
        assertEquals(11, p0.position);
        key(-5);
        waitRow(19);
        choose(19);
        assertEquals(0, GameState.getOwner(11));
        // community: 100 from each player
        turn(0, 14);
        // 14 + 3 = 17 draws card 6 of deck 0, text 323 + 6, and takes 100 from player 1.
        card(0, 6);
        roll(1, 2);
        waitTitle(463);
        assertTrue(shows(323 + 6));
        assertEquals(15000 - 100, p1.cash);
        key(-5);
        turn(0, 17);
        int cash = p0.cash;
        // 17 + 3 = 20 pays player 0 the 2000 pot collected above.
        roll(1, 2);
        waitTitle(464);
        assertEquals(cash + 2000, p0.cash);
        key(-5);
        // 27 + 3 = 30 jails player 0.
        turn(0, 27);
        roll(1, 2);
        waitTitle(465);
        assertTrue(p0.isJailed());
        key(-5);
        waitRow(1);
    }

    @Test
    public void d_jailFineCardDoublesAndThirdTurn() throws Exception {
        newGame(1, 1);
        p0.goToJail();
        turn(0, 10);
        // In jail the turn menu offers roll (0) and fine (2); row 3, the card, is only offered
        // while pending slot 1 is set.
        assertTrue(has(0) && has(2) && !has(3));
        choose(2);
        waitRow(0);
        assertFalse(p0.isJailed() || has(2));
        assertEquals(15000 - 500, p0.cash);

        p0.goToJail();
        p0.setPending(1, true);
        turn(0, 10);
        choose(3);
        waitRow(0);
        assertFalse(p0.isJailed() || p0.isPending(1) || has(3));

        // A roll of 1 + 2 in jail is no double, so p0 stays jailed on 10 and the turn ends.
        p0.goToJail();
        turn(0, 10);
        roll(1, 2);
        waitTitle(460);
        key(-5);
        waitRow(1);
        assertTrue(p0.isJailed());
        assertEquals(10, p0.position);

        // Doubles free p0 and move it 10 + 6 = 16, owned already, and the turn ends without
        // another roll.
        own(0, 13, 16);
        p0.goToJail();
        turn(0, 10);
        roll(3, 3);
        waitRow(1);
        assertFalse("no roll after leaving on doubles", has(0) || p0.isJailed());
        assertEquals(16, p0.position);

        // With jailTurns at 2, this failed roll is the third turn: the 500 fine is taken and p0
        // moves 10 + 3 = 13.
        p0.goToJail();
        p0.jailTurns = 2;
        turn(0, 10);
        int cash = p0.cash;
        roll(1, 2);
        waitRow(1);
        assertEquals("the third turn pays", cash - 500, p0.cash);
        assertEquals(13, p0.position);
    }

    /** Player 0 declines square 39 under rules r; 1 (a computer without cash) and 2 (human) bid. */
    static void decline(int r) throws Exception {
        synchronized (lock) {
            GameState.setRules(r);
        }
        // Types 1, 3, 1 make player 1 a computer between two humans; with 0 cash it must pass. 36
        // + 3 lands on 39, and row 21 declines it.
        newGame(1, 3, 1);
        p1.cash = 0;
        turn(0, 36);
        roll(1, 2);
        choose(21);
        // Rules 0 skip the auction, so no text is shown and e_ checks the square stays unowned.
        if (r > 0) {
            waitText(264);
            assertEquals("the computer passes", -1, GameState.getBid(1));
            key(-5);
        }
    }

    /** The hand-over to player p, then the bid menu. */
    static void handOver(int p) throws Exception {
        waitText(168);
        // The handover text names the next bidder in selectedPlayer; select opens the menu with
        // row 12.
        assertEquals(p, s.selectedPlayer);
        key(-5);
        waitRow(12);
    }

    /** Bids amount (steps of 100) from the bid list. */
    static void bid(int amount) throws Exception {
        // Row 10 opens the bid list; stepState 6 is the bidding step.
        choose(10);
        waitRow(-2);
        assertEquals(6, s.stepState);
        // Leading rows of value -1 are skipped; then each right press adds 100, so 300 takes
        // presses at i = 0, 100 and 200.
        while (s.panel.getSelectedValue() == -1)
            key(-2);
        for (int i = 0; i < amount; i += 100)
            key(-4);
        assertEquals(amount, s.panel.getSelectedValue());
        key(-5);
    }

    static void result(int text) throws Exception {
        waitText(text);
        key(-5);
        waitRow(1);
    }

    @Test
    public void e_auctionUnderEachRuleSet() throws Exception {
        decline(2);
        handOver(2);
        // Under rules 2 p0 answers 300 with the -1 row, which the message calls raising by one. p2
        // then takes row 12, and p0 pays 300 + 1 = 301.
        bid(300);
        assertEquals(300, GameState.getBid(2));
        handOver(0);
        choose(10);
        waitRow(-2);
        assertEquals("raise by one", -1, s.panel.getSelectedValue());
        key(-5);
        handOver(2);
        choose(12);
        result(263);
        assertEquals(0, GameState.getOwner(39));
        assertEquals(15000 - 301, p0.cash);

        // Under rules 1 the higher bid wins at the runner-up's bid plus 10: p2 bids 300 against
        // 200 and pays 210.
        decline(1);
        handOver(2);
        bid(300);
        handOver(0);
        bid(200);
        result(265);
        assertEquals(2, GameState.getOwner(39));
        assertEquals("runner-up plus 10", 15000 - 210, p2.cash);

        // Both humans take row 12 and the text 206 ends the auction with square 39 still unowned.
        decline(2);
        handOver(2);
        choose(12);
        handOver(0);
        choose(12);
        result(206);
        assertEquals(-1, GameState.getOwner(39));

        decline(0);
        waitRow(1);
        assertEquals(13, s.screenId);
        assertEquals(-1, GameState.getOwner(39));
    }

    @Test
    public void f_computerTurnShownStepByStep() throws Exception {
        synchronized (lock) {
            GameState.setRules(2);
        }
        // Type 4 makes player 0 a computer; its 2 + 3 roll lands on 5, which it buys for 2000. The
        // turn passes only after the result has been shown for over 1500 ms.
        newGame(4, 1);
        waitTitle(473);
        assertTrue(s.timerValue > 1000);
        long shown = System.currentTimeMillis();
        assertEquals(0, GameState.getOwner(5));
        assertEquals(15000 - 2000, p0.cash);
        waitRow(0);
        assertEquals(1, GameState.getCurrentIndex());
        assertTrue(System.currentTimeMillis() - shown > 1500);
        // with no human left, computers play on by themselves, their auctions too
        newGame(1, 2, 2);
        synchronized (lock) {
            p0.eliminated = true;
            p1.cash = 0;
            turn(1, 0);
            dice(2, 3);
        }
        until("an auction of computers", new C() { public boolean ok() {
            return GameState.getOwner(5) == 2 && s.screenId == 13; } });
    }

    @Test
    public void g_humanInDebtGivesUpToTheCreditor() throws Exception {
        // GameState's totals are read before the game so the end can be compared.
        int played = GameState.getTotalA(), won = GameState.getTotalB();
        newGame(1, 1);
        synchronized (lock) {
            // Five houses on 39 make the rent more than p0's 100, so the debt menu offers rows 1
            // and 27 but not 0, with 27 preselected.
            own(1, 39);
            own(0, 1);
            GameState.setHouses(39, 5);
            p0.cash = 100;
        }
        turn(0, 36);
        roll(1, 2);
        waitTitle(461);
        key(-5);
        waitRow(27);
        assertTrue(has(1) && !has(0));
        assertEquals("raise cash preselected", 27, s.panel.getSelectedValue());
        // Row 27 opens screen 24; -7 leaves it, and row 1 then gives up, handing square 1 to
        // creditor p1. Screen 41 follows.
        key(-5);
        waitScreen(24);
        key(-7);
        choose(1);
        waitScreen(41);
        assertTrue(p0.eliminated);
        assertEquals(1, GameState.getOwner(1));
        assertEquals(1, GameState.getCurrentIndex());
        assertEquals("two humans: not counted", played, GameState.getTotalA());
        assertEquals(won, GameState.getTotalB());
        key(-5);
        waitScreen(2);
    }

    /** Player 1 (a computer) owns square 1, owes the bank more than it has, and its turn begins. */
    static void bankruptComputerOnSquare1() {
        synchronized (lock) {
            own(1, 1);
            p1.cash = 0;
            // Creditor -1 is the bank, as h_ checks; 500 owed from 0 cash puts p1 in debt before
            // its turn starts.
            p1.payTo(-1, 500);
            s.panel.reset();
            GameState.setCurrentIndex(1);
            GameState.moveToNext();
        }
    }

    @Test
    public void h_computerBankruptToTheBankEndsTheGame() throws Exception {
        // Index 0 of the host's play and win counts goes up once for a game with a computer and
        // once for the computer's loss.
        int played = AppHost.playCounts[0], won = AppHost.winCounts[0];
        newGame(1, 2);
        assertEquals(played + 1, AppHost.playCounts[0]);
        bankruptComputerOnSquare1();
        waitScreen(41);
        assertTrue(p1.eliminated);
        assertEquals("to the bank", -1, GameState.getOwner(1));
        assertEquals(0, GameState.getCurrentIndex());
        assertEquals(won + 1, AppHost.winCounts[0]);
        synchronized (lock) {
            // Clearing the count and calling the private loadSettings shows the win count was
            // written out, not only held in memory.
            AppHost.winCounts[0] = 0;
            java.lang.reflect.Method load = AppHost.class.getDeclaredMethod("loadSettings");
            load.setAccessible(true);
            load.invoke(null);
            assertEquals("saved", won + 1, AppHost.winCounts[0]);
        }
        key(-5);
        waitScreen(2);
    }

    @Test
    public void l_squaresLeftWithoutOwnerAreAuctioned() throws Exception {
        newGame(1, 2, 1);
        synchronized (lock) {
            // Under rules 2 the bankrupt computer's square goes to auction on screen 29, and its
            // owner reads -2 while bidding is open.
            GameState.setRules(2);
        }
        bankruptComputerOnSquare1();
        waitScreen(29);
        assertTrue(p1.eliminated);
        assertEquals(1, GameState.getAuctionProperty());
        assertEquals("no owner until the auction ends", -2, GameState.getOwner(1));
    }

    /** Under the lock, off the game screens: a new game of these types, player 1 to play. */
    static void fresh(int... types) {
        // Only player 1's strategy is set, from its type minus 2; player 1 is the one these tests
        // act for.
        for (int i = 0; i < types.length; i++)
            GameState.getPlayer(i).setHuman(types[i] == 1);
        p1.setStrategy(types[1] - 2);
        GameState.setPlayerCount(types.length);
        GameState.setCurrentIndex(1);
        GameState.resetGame();
        GameState.moveToNext();
    }

    @Test
    public void i_eachDecideActionOutcome() throws Exception {
        synchronized (lock) {
            // fresh is only used on screen 2, where no game is being played.
            assertEquals(2, s.screenId);
            GameState.setRules(2);
            fresh(1, 2);
            // Codes come from decideAction's return: 7 both ends a turn and gives up. The calls
            // that buy, build, raise cash, use the card or pay the fine also change state, which
            // the following asserts check.
            assertEquals("roll", 0, p1.decideAction());
            p1.hasPendingMove = true;
            assertEquals("end the turn", 7, p1.decideAction());
            own(1, 3);
            p1.position = 1;
            GameState.landOnSquare();
            assertEquals("buy", 11, p1.decideAction());
            assertEquals(1, GameState.getOwner(1));
            p1.cash = 0;
            p1.position = 6;
            GameState.landOnSquare();
            assertEquals("decline", 12, p1.decideAction());
            assertEquals(-1, GameState.getOwner(6));
            p1.cash = 20000;
            assertEquals("build", 5, p1.decideAction());
            assertTrue(GameState.getHouses(1) > 0);
            p1.cash = -100;
            assertEquals("raise cash", 6, p1.decideAction());
            assertTrue(p1.cash >= 0);
            // With squares 1 and 3 back at the bank and no houses, p1 has nothing to sell and
            // gives up.
            own(-1, 1, 3);
            GameState.setHouses(1, 0);
            GameState.setHouses(3, 0);
            p1.cash = -100;
            assertEquals("give up", 7, p1.decideAction());
            p1.cash = 1000;
            p1.goToJail();
            p1.jailTurns = 3;
            p1.setPending(0, true);
            assertEquals("use the card", 2, p1.decideAction());
            assertFalse(p1.isJailed());
            p1.goToJail();
            p1.jailTurns = 3;
            assertEquals("pay the fine", 1, p1.decideAction());
            assertEquals(500, p1.cash);
        }
    }

    @Test
    public void j_raisingCashThatFallsShort() throws Exception {
        synchronized (lock) {
            fresh(1, 2);
            own(1, 1, 3);
            GameState.setHouses(1, 1);
            GameState.setHouses(3, 1);
            p1.cash = 0;
            // Returns -1 when the amount can't be raised: 2000 is beyond what p1 owns. With
            // critical true the houses are kept, so 1000 fails too and cash and houses stay
            // unchanged. Without it, the call returns 6 and sells enough.
            assertEquals("more than it owns", -1, p1.tryRaiseCash(2000, false));
            assertEquals("houses kept when critical", -1, p1.tryRaiseCash(1000, true));
            assertEquals(0, p1.cash);
            assertEquals(1, GameState.getHouses(1));
            assertEquals(6, p1.tryRaiseCash(1000, false));
            assertTrue(p1.cash >= 1000);
        }
    }

    @Test
    public void k_computerBidsAndAComputerWinIsNotCounted() throws Exception {
        synchronized (lock) {
            // Type 4 gives player 1 strategy 2; it outbids 500 and returns 14, but with no cash it
            // passes with 15 and a bid of -1.
            fresh(1, 4);
            GameState.beginAuction(39);
            GameState.placeBid(0, 500);
            assertEquals(14, p1.placeBid());
            assertTrue(GameState.getBid(1) > 500);
            p1.cash = 0;
            assertEquals(15, p1.placeBid());
            assertEquals(-1, GameState.getBid(1));
            int played = GameState.getTotalA(), won = GameState.getTotalB();
            fresh(1, 2);
            // Ending player 0's turn with no cash passes play to 1 and counts the game in total A
            // but not total B, per the test's name.
            p0.cash = 0;
            GameState.endTurn();
            assertEquals(1, GameState.getCurrentIndex());
            assertEquals(played + 1, GameState.getTotalA());
            assertEquals(won, GameState.getTotalB());
        }
    }

    /** Tokens 5 to 8 (seats 4 to 7) have pieces of their own: a game of them starts and its turn is painted. */
    @Test
    public void m_lastFourTokensPlay() throws Exception {
        synchronized (lock) {
            s.panel.reset(); // l_ leaves an auction open, waiting for its answer
            s.needsRedraw = false;
            // Switching straight to screen 7 skips the title screens, and needsRedraw is cleared
            // before the switch.
            s.setState(7);
            s.slotData[0][3] = 2; // four players, all human, player n with token 5 + n
            for (int n = 0; n < 4; n++) {
                // Rows 1 + 2n hold player n's type and rows 2 + 2n its token index; for n = 3 that
                // is slotData[8][3] = 7.
                s.slotData[1 + n * 2][3] = 1;
                s.slotData[2 + n * 2][3] = 4 + n;
            }
        }
        key(-5);
        waitMode(3);
        key(-5);
        waitRow(0);
        roll(2, 3);
        // Player 3 with token index 7 sits in seat 7.
        assertEquals(7, GameState.getPlayer(3).seat);
        assertEquals("no error string set", AppHost.midlet.errorMessage);
    }
}
