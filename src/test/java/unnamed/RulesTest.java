/*
 * Checks the game rules by calling GameState and Player2 directly, with no keys and no game
 * screen. Each test starts from a fresh three-player game on player 0's turn, with every player at
 * START cash, and asserts cash, owners, houses and return codes after single rule calls. own sets
 * ownership and setHouses sets house counts. Building and selling follow beginTransaction, then
 * buildOne or sellOne, then commitTransaction, and cash is checked after the commit. Expected
 * amounts follow the prices and rents in the class comment.
 */
package unnamed;

import static org.junit.Assert.*;

import harness.Midp;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules through GameState and Player2, on the tables packed from src/main/res/1. Squares used:
 * 1 and 3 brown (buy 600, house 500, mortgage 300; rent 20/40 .. hotel 2500), 5/15/25/35 stations,
 * 12/28 utilities, 6/8/9 light blue, 11/13/14 pink, 16/18/19 orange, 30 go to jail, 39 dark blue.
 */
@RunWith(Midp.class)
public class RulesTest {
    /**
     * Starting cash of each player. Balances below are written as START plus or minus what each
     * call moves.
     */
    static final int START = 15000;
    Player2 p0, p1, p2;

    /**
     * A new three-player game on player 0's turn. attach gets no game screen, so running is
     * cleared: applyTransfer records on the screen only while the game runs.
     */
    @Before
    public void newGame() throws Exception {
        ResourceManager.setReadBufferSize(60000); // as AppHost.startGame does
        new GameState();
        GameState.attach(null, null);
        GameState.setPlayerCount(3);
        GameState.setCurrentIndex(0);
        GameState.resetGame();
        GameState.moveToNext();
        Field running = GameState.class.getDeclaredField("running");
        running.setAccessible(true);
        running.set(null, false);
        p0 = GameState.getPlayer(0);
        p1 = GameState.getPlayer(1);
        p2 = GameState.getPlayer(2);
    }

    /**
     * Makes player the owner of each listed square in turn; an empty list does nothing.
     */
    static void own(int player, int... squares) {
        for (int s : squares)
            GameState.setOwner(player, s);
    }

    @Test
    public void buyingTheSquareLandedOn() {
        // Landing on unowned square 1 returns 1 and offers it for sale. With 599 against its price
        // of 600, buyProperty leaves it unowned. With exactly 600, decideBuy(true) buys it, leaves
        // 0 cash and clears the offer.
        p0.move(1);
        assertEquals(1, GameState.landOnSquare());
        assertTrue(GameState.isBuyOffered());
        p0.cash = 599;
        p0.buyProperty(-1);
        assertEquals(-1, GameState.getOwner(1));
        p0.cash = 600;
        p0.decideBuy(true);
        assertEquals(0, GameState.getOwner(1));
        assertEquals(0, p0.cash);
        assertFalse(GameState.isBuyOffered());
        assertEquals("own square", 0, GameState.landOnSquare());
    }

    @Test
    public void taxesFillThePotPaidOutOnFreeParking() {
        // With pending kind -1, tax squares 4 and 38 return 7 and 8 and together put 3000 into the
        // pot. Free parking, square 20, returns 5 and pays out the whole pot, so cash is START
        // again. With kind 500 the pot stays at 500 after landing, and with kind 0 the square
        // returns 0.
        GameState.setPendingKind(-1);
        p0.position = 4;
        assertEquals(7, GameState.landOnSquare());
        p0.position = 38;
        assertEquals(8, GameState.landOnSquare());
        assertEquals(START - 3000, p0.cash);
        assertEquals(3000, GameState.getPendingAmount());
        p0.position = 20;
        assertEquals(5, GameState.landOnSquare());
        assertEquals(START, p0.cash);
        assertEquals(0, GameState.getPendingAmount());
        GameState.setPendingKind(500);
        assertEquals(5, GameState.landOnSquare());
        assertEquals("a fixed amount stays", 500, GameState.getPendingAmount());
        GameState.setPendingKind(0);
        assertEquals(0, GameState.landOnSquare());
    }

    @Test
    public void turnSkipsPlayersOut() {
        // With player 1 out, the turn passes from 0 to 2 and then back to 0.
        p1.eliminated = true;
        assertEquals(2, GameState.moveToNext());
        assertEquals(0, GameState.moveToNext());
    }

    @Test
    public void streetRentByFullSetHousesAndMortgage() {
        // Player 1 owns square 1 alone, so landing moves the base rent of 20 from p0 to p1 and
        // returns 2. Owning square 3 as well doubles the bare rent to 40. Two houses give 300,
        // five (a hotel) give 2500, and a mortgage gives 0.
        own(1, 1);
        p0.move(1);
        assertEquals(2, GameState.landOnSquare());
        assertEquals(START - 20, p0.cash);
        assertEquals(START + 20, p1.cash);
        own(1, 3);
        assertEquals(40, GameState.getPropertyRent(1));
        GameState.setHouses(1, 2);
        assertEquals(300, GameState.getPropertyRent(1));
        GameState.setHouses(1, 5);
        assertEquals(2500, GameState.getPropertyRent(1));
        GameState.setHouses(1, 0);
        GameState.setMortgaged(1, true);
        assertEquals(0, GameState.getPropertyRent(1));
    }

    @Test
    public void stationAndUtilityRent() {
        // Two stations charge 500, doubled to 1000 while the bonus is pending. The utility charges
        // a multiple of the dice total: 100 each under the bonus, 40 with one utility owned, and
        // 100 again once square 28 is owned too.
        own(1, 5, 15, 12);
        assertEquals(500, GameState.getPropertyRent(5));
        GameState.setBonusPending(true);
        assertEquals(1000, GameState.getPropertyRent(5));
        int dice = GameState.rollDice(true);
        assertEquals(100 * dice, GameState.getPropertyRent(12));
        GameState.setBonusPending(false);
        assertEquals(40 * dice, GameState.getPropertyRent(12));
        own(1, 28);
        assertEquals(100 * dice, GameState.getPropertyRent(12));
    }

    @Test
    public void evenBuildingAndPoolsUnderStrictBuilding() {
        // Square 1 alone cannot be built on. Once the brown, light blue, pink and orange groups
        // are owned, the first house on 1 costs 500 and the second 1000, because square 3 gets one
        // to keep the group even. The previews are 2 and 1, and 1500 is charged at commit.
        own(0, 1);
        GameState.beginTransaction(0);
        assertEquals("no full set", 0, GameState.buildOne(1));
        own(0, 3, 6, 8, 9, 11, 13, 14, 16, 18, 19);
        p0.addCash(100000);
        assertEquals(500, GameState.buildOne(1));
        assertEquals(1000, GameState.buildOne(1));
        assertEquals(2, GameState.getHousesPreview(1));
        assertEquals(1, GameState.getHousesPreview(3));
        assertTrue(GameState.commitTransaction());
        assertEquals(START + 100000 - 1500, p0.cash);
        assertEquals(1, GameState.getHouses(3));

        // Three houses built leaves 29 in the pool, so it began at 32, the count the selling test
        // ends on. Raising the eight squares to 4 houses each uses the other 29 and empties it, so
        // square 16 gets none. A hotel on 1 costs 500 and puts its 4 houses back.
        GameState.beginTransaction(0);
        assertEquals("houses left in the pool", 29, GameState.getCashFlowA());
        for (int s : new int[] {1, 3, 6, 8, 9, 11, 13, 14})
            while (GameState.getHousesPreview(s) < 4)
                assertTrue(GameState.buildOne(s) > 0);
        assertEquals(0, GameState.getCashFlowA());
        assertEquals("the house pool is empty", 0, GameState.buildOne(16));
        assertEquals("a hotel gives back 4 houses", 500, GameState.buildOne(1));
        assertEquals(4, GameState.getCashFlowA());
        assertEquals(11, GameState.getCashFlowB());
        assertTrue(GameState.commitTransaction());
        assertTrue(GameState.isHotel(1) && !GameState.isHotel(3));

        GameState.setStrictBuild(false);
        GameState.beginTransaction(0);
        assertEquals(1000, GameState.buildOne(16));
    }

    @Test
    public void sellingHousesEvenlyAndWholeGroups() {
        // The three builds put 2 houses on each brown square for 2000, leaving 28 of 32. Selling
        // on 3 refunds 250 and then 500, the second sale also taking one off square 1: that leaves
        // 1 and 0 and adds 750. settlePayments(1) sells the last house for 250, so cash ends at
        // START - 1000 and the pool is back to 32.
        own(0, 1, 3);
        GameState.beginTransaction(0);
        GameState.buildOne(1);
        GameState.buildOne(1);
        GameState.buildOne(3);
        assertTrue(GameState.commitTransaction());
        GameState.beginTransaction(0);
        assertEquals(28, GameState.getCashFlowA());
        assertEquals(-250, GameState.sellOne(3));
        assertEquals(-500, GameState.sellOne(3));
        assertTrue(GameState.commitTransaction());
        assertEquals(1, GameState.getHouses(1));
        assertEquals(0, GameState.getHouses(3));
        assertEquals(START - 2000 + 750, p0.cash);
        assertEquals(250, GameState.settlePayments(1));
        assertEquals(0, GameState.getHouses(1));
        assertEquals(START - 1000, p0.cash);
        GameState.beginTransaction(0);
        assertEquals(32, GameState.getCashFlowA());
    }

    @Test
    public void mortgageAndUnmortgage() {
        // Square 3 cannot be mortgaged while it has a house, and square 1 cannot be mortgaged by a
        // player who does not own it. Mortgaging 1 first sells the group's house on 3 for 250,
        // then pays the 300 mortgage value. Paying it off costs 330, the 300 plus a tenth: 329 is
        // refused and 330 leaves 0.
        own(0, 1, 3);
        GameState.setHouses(3, 1);
        assertFalse("houses on it", p0.mortgageProperty(3));
        assertFalse("not the owner", p1.mortgageProperty(1));
        assertTrue(p0.mortgageProperty(1));
        assertEquals("mortgage value and the group's house sold", START + 300 + 250, p0.cash);
        assertEquals(0, GameState.getHouses(3));
        assertTrue(GameState.isMortgaged(1));
        assertFalse(p0.mortgageProperty(1));
        p0.cash = 329;
        assertFalse(p0.unmortgageProperty(1));
        p0.cash = 330;
        assertTrue(p0.unmortgageProperty(1));
        assertEquals(0, p0.cash);
        assertFalse(GameState.isMortgaged(1));
        assertFalse(p0.unmortgageProperty(1));
    }

    @Test
    public void moneyCards() {
        // executeCard(0, 1) pays 2000 and (0, 2) takes 500. (0, 6) collects 100 from each player
        // except p2, whose cash is negative. (1, 14) moves 500 from p0 to each other player: 1000
        // out, 500 in for each. (0, 13) charges 2 houses at 400 plus one hotel at 1150, which is
        // 1950.
        GameState.executeCard(0, 1, 0);
        assertEquals(START + 2000, p0.cash);
        GameState.executeCard(0, 2, 0);
        assertEquals(START + 1500, p0.cash);
        p2.cash = -1;
        GameState.executeCard(0, 6, 0);
        assertEquals("100 from each player not bankrupt", START + 1600, p0.cash);
        assertEquals(START - 100, p1.cash);
        GameState.executeCard(1, 14, 0);
        assertEquals(START + 600, p0.cash);
        assertEquals(START + 400, p1.cash);
        assertEquals(499, p2.cash);
        own(0, 1, 3);
        GameState.setHouses(1, 2);
        GameState.setHouses(3, 5);
        GameState.executeCard(0, 13, 0);
        assertEquals("400 a house, 1150 a hotel", START + 600 - 1950, p0.cash);
    }

    @Test
    public void moveCardsAndPassingGo() {
        // Moving 4 from square 38 passes go to reach square 2 and pays 2000. From square 7 the
        // nearest utility is 12. From 36 the nearest station lies past go, at 5, which pays
        // another 2000. Going back 3 from square 2 wraps to 39 with no pay. In fast mode, a card
        // to go pays double.
        p0.position = 38;
        p0.move(4);
        assertTrue(p0.justPassedGo());
        assertEquals(START + 2000, p0.cash);
        p0.position = 7;
        GameState.executeCard(1, 3, 0);
        assertEquals("nearest utility", 12, p0.position);
        p0.position = 36;
        GameState.executeCard(1, 4, 0);
        assertEquals("nearest station, past go", 5, p0.position);
        assertEquals(START + 4000, p0.cash);
        p0.position = 2;
        GameState.executeCard(1, 8, 0);
        assertEquals("back 3", 39, p0.position);
        assertEquals(START + 4000, p0.cash);
        GameState.setFastMode(true);
        GameState.executeCard(1, 0, 0);
        assertEquals(0, p0.position);
        assertEquals("double pay landing on go", START + 8000, p0.cash);
    }

    @Test
    public void jailEntryAndRelease() {
        // Square 28 plus 2 is 30, go to jail: the landing returns 6, the piece goes to 10 and no
        // go money is paid. Three endTurns in jail make it a long stay, in which the fine of 500
        // must be paid. 499 is refused, while 500 frees the player and leaves 0.
        p0.position = 28;
        p0.move(2);
        assertEquals(6, GameState.landOnSquare());
        assertTrue(p0.isJailed());
        assertEquals(10, p0.position);
        assertEquals(START, p0.cash);
        for (int i = 0; i < 3; i++)
            p0.endTurn();
        assertTrue(p0.isLongJailed());
        p0.cash = 499;
        assertFalse(p0.payJailFine(false));
        p0.cash = 500;
        assertTrue(p0.payJailFine(false));
        assertFalse(p0.isJailed());
        assertEquals(0, p0.cash);

        // executeCard(0, 5) jails p0 again, and (0, 4) hands over a card. useJailCard spends it to
        // get out, which clears pending flag 0.
        GameState.executeCard(0, 5, 0);
        assertTrue(p0.isJailed());
        GameState.executeCard(0, 4, 0);
        assertTrue(p0.useJailCard());
        assertFalse(p0.isJailed() || p0.isPending(0));
    }

    /** choosePiece skips the keep card while it is held, and "from each player" when one cannot pay. */
    @Test
    public void drawSkipsCardsThatCannotBeUsed() {
        // p0 holds the card, and p2's 50 is less than the 100 owed to each player, so 32 draws
        // must avoid cards 4 and 6. After the card is used and p2 has 100, 16 draws must include
        // both.
        GameState.executeCard(0, 4, 0);
        p2.cash = 50;
        for (int i = 0; i < 32; i++) {
            int card = GameState.choosePiece(0, 1, false);
            assertTrue(card != 4 && card != 6);
        }
        assertTrue(p0.useJailCard());
        p2.cash = 100;
        boolean keep = false;
        boolean each = false;
        for (int i = 0; i < 16; i++) {
            int card = GameState.choosePiece(0, 1, false);
            keep |= card == 4;
            each |= card == 6;
        }
        assertTrue(keep && each);
    }

    @Test
    public void auctionPaysRunnerUpPlusTenUnderRules0() {
        // Under rules 0, a bid of 99999 returns START, capped at p1's cash. With 800 against 500,
        // the winner pays the runner-up's bid plus ten, 510.
        GameState.setRules(0);
        GameState.beginAuction(1);
        assertEquals(START, GameState.placeBid(1, 99999));
        GameState.placeBid(1, 800);
        GameState.placeBid(2, 500);
        assertEquals(510, GameState.getBestBid());
        assertEquals(1, GameState.finishAuction());
        assertEquals(1, GameState.getOwner(1));
        assertEquals(START - 510, p1.cash);
    }

    @Test
    public void auctionPaysOwnBidUnderRules2() {
        GameState.setRules(2);
        GameState.beginAuction(1);
        GameState.placeBid(1, 800);
        GameState.placeBid(2, 500);
        assertEquals(1, GameState.finishAuction());
        assertEquals(START - 800, p1.cash);
    }

    @Test
    public void auctionUnderRules1WaitsForAllBidsAndRebidsTies() {
        // Under rules 1, resolveBids returns -1 while player 0 has not bid. An 800-800 tie gives
        // best bidder -3, sets player 0's bid to -1, and leaves the tied bids summing to 0. A
        // rebid of 900 against 850 then costs 860, the runner-up plus ten.
        GameState.setRules(1);
        GameState.beginAuction(1);
        GameState.placeBid(1, 800);
        assertEquals("player 0 has not bid", -1, GameState.resolveBids());
        GameState.placeBid(0, 500);
        GameState.placeBid(2, 800);
        assertEquals("tie", -3, GameState.getBestBidder());
        assertEquals(-1, GameState.getBid(0));
        assertEquals(0, GameState.getBid(1) + GameState.getBid(2));
        GameState.placeBid(1, 900);
        GameState.placeBid(2, 850);
        assertEquals(1, GameState.finishAuction());
        assertEquals(START - 860, p1.cash);
    }

    @Test
    public void auctionWithoutBidsLeavesSquareForSale() {
        GameState.setRules(0);
        GameState.beginAuction(1);
        // All three players pass with -1, so finishAuction returns -2, the square stays unowned
        // and total cash is unchanged.
        for (int i = 0; i < 3; i++)
            GameState.placeBid(i, -1);
        assertEquals(-2, GameState.finishAuction());
        assertEquals(-1, GameState.getOwner(1));
        assertEquals(3 * START, p0.cash + p1.cash + p2.cash);
    }

    @Test
    public void tradeCompletion() {
        // clampTradeCash keeps an amount within ±START, and the last amount given, 1000, moves
        // from p0 to p1. completeTrade fails until both sides have accepted. Before square 1
        // changes hands, the group's house on 3 is sold for 250. Pending flag 1, held by p1, ends
        // with p0.
        own(0, 1, 3);
        own(1, 5);
        GameState.setHouses(3, 1);
        p1.setPending(1, true);
        GameState.startTrade(0, 1);
        assertTrue(GameState.setTradeProperty(1, true));
        assertTrue(GameState.setTradeProperty(5, true));
        assertFalse("owned by neither side", GameState.setTradeProperty(12, true));
        assertEquals(START, GameState.clampTradeCash(99999));
        assertEquals(-START, GameState.clampTradeCash(-99999));
        assertEquals(1000, GameState.clampTradeCash(1000));
        assertFalse(GameState.setTradeAgreed(0, true));
        assertTrue(GameState.setTradeAgreed(1, true));
        GameState.setTradeAccepted(0, true);
        assertFalse(GameState.completeTrade());
        GameState.setTradeAccepted(1, true);
        assertTrue(GameState.completeTrade());
        assertEquals(1, GameState.getOwner(1));
        assertEquals(0, GameState.getOwner(5));
        assertEquals("group's house sold first", 0, GameState.getHouses(3));
        assertEquals(START - 1000 + 250, p0.cash);
        assertEquals(START + 1000, p1.cash);
        assertTrue(p0.isPending(1) && !p1.isPending(1));
        assertFalse(GameState.isTradeOpen() || GameState.completeTrade());
    }

    @Test
    public void landingCostWeighsEachDiceTotalByItsOdds() {
        own(1, 13, 16, 21); // 3, 6 and 11 squares on: 2, 5 and 2 of the 36 throws
        p0.position = 10;
        // Integer division by 36 after summing the three rents, each weighted by its number of
        // throws.
        assertEquals((GameState.getRentWithOwner(13, 0) * 2 + GameState.getRentWithOwner(16, 0) * 5
                + GameState.getRentWithOwner(21, 0) * 2) / 36, p0.estimateLanding());
    }

    @Test
    public void debtIsForwardedToTheCreditor() {
        // p1 lands on square 39 with only 300, so p0 receives 300 and p1 is left at -200. Of p2's
        // payment of 400 to p1, 100 reaches p0. After applyTransfer(-1, 2, 300), p0 is up 500 in
        // all, p1 stands at 200 and p2 at 0.
        own(0, 39);
        p1.cash = 300;
        p1.position = 39;
        p1.payRent(-1);
        assertEquals(START + 300, p0.cash);
        assertEquals(-200, p1.cash);
        p2.cash = 100;
        p2.payTo(1, 400);
        assertEquals(START + 400, p0.cash);
        GameState.applyTransfer(-1, 2, 300, false);
        assertEquals(START + 500, p0.cash);
        assertEquals(200, p1.cash);
        assertEquals(0, p2.cash);
    }

    @Test
    public void bankruptHoldingsGoToCreditorOrBank() {
        // p1, holding 100, owes 500 to p0, and resolveProperties eliminates p1. Squares 3
        // (mortgaged) and 6 pass to p0, and 3 stays mortgaged. p0 gains p1's 100 less 30, a tenth
        // of square 3's 300 mortgage value.
        own(1, 3, 6);
        GameState.setMortgaged(3, true);
        p1.cash = 100;
        p1.payTo(0, 500);
        p1.resolveProperties();
        assertTrue(p1.eliminated);
        assertEquals(0, GameState.getOwner(6));
        assertEquals(0, GameState.getOwner(3));
        assertTrue("a mortgaged square stays mortgaged", GameState.isMortgaged(3));
        assertEquals("a tenth of its mortgage value to the bank", START + 100 - 30, p0.cash);

        // Under rules 0, resolveProperties on p2 leaves square 8 with no owner.
        GameState.setRules(0);
        own(2, 8);
        p2.resolveProperties();
        assertEquals(-1, GameState.getOwner(8));
    }
}
