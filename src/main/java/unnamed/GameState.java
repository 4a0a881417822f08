/*
 * Keeps the complete state of a board game in static fields shared by every caller: four player
 * slots, the dice, two card decks, square ownership and building levels, and the staged state of
 * build and sell transactions, trades and auctions. The constructor creates the players and
 * defaults, attach binds them to the host and network and loads the data tables, and resetGame
 * then deals a fresh game, so that call order is needed. Most money moves go through
 * applyTransfer, which changes player balances and reports the move to the network while running
 * is true. Building and selling are staged in pendingHouses and pendingPayment between
 * beginTransaction and commitTransaction or cancelTransaction. writeState and readState persist
 * the core fields in one fixed order that must stay identical in both.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GameState {

/**
 * Returned unchanged by getTickInterval. The DEFAULT_ values below are what setDefaults writes
 * back into the option fields.
 */
static final int TICK_INTERVAL = 1000;
static final int DEFAULT_TURN_TIME = 2000;
static final int DEFAULT_TIME_LIMIT = 15000;
static final int DEFAULT_JACKPOT = 0;
static final int DEFAULT_HOTEL = 5;
static final boolean DEFAULT_STRICT = true;
static final int DEFAULT_RULES = 2;

static final int DICE_COUNT = 2;
static final int CARD_TYPES = 2;
static final int CARDS_PER_TYPE = 16;

static final int BOARD_SIZE = 40;

/**
 * rentTable rows have RENT_TOTAL + 1 = 6 columns. For groups 1 to 8, column h is read at level h
 * below hotelLevel and column 5 at or above it; other types use the first columns in their own
 * way.
 */
static final int RENT_TOTAL = 5;

/**
 * Scratch list shared by buildHouse and sellHouse: the other squares of one group, then the chosen
 * square in the last slot, so it is handled after its neighbours.
 */
private static int groupSquares[] = new int[4];
private static AppHost table;
private static GameState2 network;
/**
 * The instance made by the constructor; attach hands it to every player's setup.
 */
private static GameState appCtx;
/**
 * Gates network reporting in applyTransfer; it is false while resetGame deals starting squares,
 * and after endTurn or a failed loadGame.
 */
private static boolean running;

/**
 * Four slots always exist; only the first playerCount take part in turns, counts and auctions.
 */
private static Player2 players[] = new Player2[4];
/**
 * -1 means no turn has started: getCurrentPlayer then reports player 0 and findNextPlayer steps to
 * seat 0 first.
 */
private static int currentIndex;
private static int previousIndex;
private static int playerCount;
/**
 * Seed of the private dice stream; rollDice swaps it in and stores the next one, so saved state
 * reproduces the coming rolls.
 */
private static int seed;
private static int dice[] = new int[DICE_COUNT];
private static int diceTotal;
private static int doubleCount;
private static boolean doubles;
/**
 * Seven values loaded in initTables and only read back through getTally.
 */
private static int tallies[] = new int[6 + 1];
private static int timeLimit;
private static int turnTime;
private static boolean doubledTime;
/**
 * pendingAmount is paid out by collectPending and lastAmount keeps the last payout. pendingKind
 * decides how pendingAmount behaves: -1 grows through addPending and empties on collection, 0
 * turns payouts off, any other value is a fixed payout equal to itself.
 */
private static int pendingAmount;
private static int lastAmount;
private static int pendingKind;
/**
 * Deck index of the latest draw, -1 before any draw in this game.
 */
private static int lastPiece;
/**
 * Per deck, the index within cards of the card last drawn, or -1.
 */
private static int selection[] = new int[CARD_TYPES];
/**
 * Per deck; while true, choosePiece skips cards whose action code is 11. setLocked stores this
 * flag inverted.
 */
private static boolean locked[] = new boolean[CARD_TYPES];
/**
 * Per deck and card: [0] the action code switched on in executeCard, [1] its amount or target
 * square, [2] a second amount, overwritten with the collected total by codes 2 and 5.
 */
private static int cards[][][] = new int[CARD_TYPES][CARDS_PER_TYPE][3];
/**
 * Set by card codes 7 and 8 and cleared by moveToNext; while true, getPropertyRent doubles type-10
 * rent and uses the column-1 multiplier for type 11.
 */
private static boolean bonusPending;
/**
 * False between drawing a card in choosePiece and running it in executeCard.
 */
private static boolean moveDone;
/**
 * Per deck, a permutation of card indices 0 to 15, walked cyclically from cardPos.
 */
private static int cardOrder[][] = new int[CARD_TYPES][CARDS_PER_TYPE];
private static int cardPos[] = new int[CARD_TYPES];

/**
 * Read by distributeInitialProperties as the number of dealing rounds at reset, each giving every
 * player one random free square; 0 or less deals nothing.
 */
private static int jackpot;
/**
 * Level at which a square counts as a hotel: isHotel, rent column 5, and the hotel supply in
 * strict building.
 */
private static int hotelLevel;
// player index, -1 or -2 while the square can still be bought, -3 if it can never be owned
private static int owners[] = new int[BOARD_SIZE];
/**
 * Building level per square: -1 mortgaged, 0 bare, counting up to hotelLevel.
 */
private static int houses[] = new int[BOARD_SIZE];
/**
 * Square kind: values above 0 can be owned, 1 to 8 are groups that take buildings, 10 and 11 have
 * their own rent rules, -2 and -3 draw from deck 0 and deck 1; other squares act only by position
 * in landOnSquare.
 */
private static int propertyType[] = new int[BOARD_SIZE];
private static int price[] = new int[BOARD_SIZE];
private static int houseCost[] = new int[BOARD_SIZE];
private static int mortgage[] = new int[BOARD_SIZE];
private static int rentTable[][] = new int[BOARD_SIZE][RENT_TOTAL + 1];
/**
 * Set when landOnSquare finds an ownable square with owner -1 or -2; cleared by moveToNext and
 * setOwnerIf.
 */
private static boolean buyOffered;
/**
 * Player whose buildings and money the open transaction concerns.
 */
private static int focus;
/**
 * Net money of the staged changes: positive is owed to the bank, negative is paid to focus on
 * commit.
 */
private static int pendingPayment;
/**
 * Staged level change per square, added to houses on commit; commit does not clear it, only
 * clearTransaction does.
 */
private static int pendingHouses[] = new int[BOARD_SIZE];
/**
 * When true, building draws on limited supplies: paidA for steps below hotelLevel and paidB for
 * the hotel step, as checked in buildHouse.
 */
private static boolean strictBuild;
/**
 * Committed supply left, reset to 32 and 12 in resetGame; countA and countB hold the staged change
 * on top of it, folded in by commitTransaction when strictBuild is set.
 */
private static int paidA;
private static int paidB;
private static int countA;
private static int countB;
/**
 * True between beginTransaction and commit or cancel; readState forces it false because staged
 * work is not saved.
 */
private static boolean transactionOpen;

/**
 * The two trading players; side 0 and side 1 below refer to these slots.
 */
private static int tradePlayers[] = new int[2];
/**
 * Positive means side 0 pays side 1; negative means side 1 pays side 0.
 */
private static int tradeCash;
private static boolean tradeAccepted[] = new boolean[2];
/**
 * Squares offered by either side; the current owner decides which way each one moves.
 */
private static boolean tradeProperty[] = new boolean[BOARD_SIZE];
/**
 * Per deck, whether a held card from that deck changes hands in the trade.
 */
private static boolean tradeAgree[] = new boolean[2];
private static boolean tradeOpen;
/**
 * Snapshot used by saveTrade and restoreTrade.
 */
private static int savedTradeCash;
private static boolean savedAccepted[] = new boolean[2];
private static boolean savedProperty[] = new boolean[BOARD_SIZE];
private static boolean savedAgree[] = new boolean[2];

/**
 * Auction rule set: 1 waits for every active player to bid and reopens ties; 2 charges the winner
 * their own bid; other values, and 1, charge the runner-up's bid plus 10, capped at the winner's
 * bid.
 */
private static int rules;
/**
 * bestBid only rises while bids resolve; bestBidder is a seat, or -1 with no positive bid, -2 when
 * the top bid is negative, -3 on a tie under rules 1.
 */
private static int bestBid;
private static int bestBidder;
private static int auctionProperty;
/**
 * First seat in bidding order, the one after the current player.
 */
private static int auctionStart;
/**
 * Per seat: -1 out of the auction, 0 not yet bid, otherwise the bid.
 */
private static int bids[] = new int[4];
private static boolean bidsResolved;
private static boolean bidsTied;
private static boolean auctionActive;
/**
 * Tables of 3 columns read by a player's level or strategy; dieTable and altTable rows cover
 * groups 1 to 8 at index - 1.
 */
private static int chanceTable[][] = new int[34][3];
private static int dieTable[][] = new int[8][3];
private static int altTable[][] = new int[8][3];
private static int boardTable[][] = new int[9][3];
/**
 * Per square, a price recorded when it was won at auction or received in a trade, and the owner's
 * turns since then; advanceMoveCounters decays that price.
 */
private static int moveBonus[] = new int[BOARD_SIZE];
private static int moveCounter[] = new int[BOARD_SIZE];


public static final int playerColors[] = {255, 65280, 16711680, 16711935};
public static final int houseColors[] = {0, 10551481, 114943, 15153341, 16100609, 15335424, 16250880, 47616, 17824};

/**
 * Must run before attach, which calls setup on the players created here and passes appCtx.
 */
public GameState() {
    appCtx = this;
    playerCount = 2;
    timeLimit = DEFAULT_TIME_LIMIT;
    turnTime = DEFAULT_TURN_TIME;
    doubledTime = false;
    pendingKind = 0;
    jackpot = DEFAULT_JACKPOT;
    hotelLevel = DEFAULT_HOTEL;
    strictBuild = DEFAULT_STRICT;
    rules = 1;

    // Each deck starts in order 0 to 15; shuffleCards permutes it at reset.
    for (int i = 0; i < 2; i++) {
        cardPos[i] = 0;
        for (int j = 0; j < 16; j++)
            cardOrder[i][j] = j;
    }

    // Runs after the assignments above and rewrites the same option fields, so rules ends as
    // DEFAULT_RULES, 2, rather than 1.
    setDefaults();

    for (int i = 0; i < 4; i++) {
        players[i] = new Player2();
    }
}

/**
 * Binds host and network, gives each player its seat number, marks every square as owner -1 and
 * loads the tables; resetGame later sets non-ownable squares to -3.
 */
public static void attach(AppHost h, GameState2 n)
throws IOException {
    network = n;
    table = h;

    for (int i = 0; i < 4; i++) {
        players[i].setup(appCtx, network, i);
    }
    for (int i = 0; i < BOARD_SIZE; i++) {
        owners[i] = -1;
    }

    initTables();
}

/**
 * Loads each table from numbered host resources; the sizes passed must match the arrays declared
 * above. A failed loadGame leaves running false.
 */
public static void initTables()
throws IOException {
    AppHost.readIntArray(tallies, 6 + 1, 267);
    AppHost.readIntArray(propertyType, BOARD_SIZE, 256);
    AppHost.readIntArray(price, BOARD_SIZE, 257);
    AppHost.readIntArray(houseCost, BOARD_SIZE, 258);
    AppHost.readIntArray(mortgage, BOARD_SIZE, 259);
    AppHost.readIntMatrix(rentTable, BOARD_SIZE, RENT_TOTAL + 1, 260);
    AppHost.readIntMatrix(cards[1], 16, 3, 262);
    AppHost.readIntMatrix(cards[0], 16, 3, 261);
    AppHost.readIntMatrix(chanceTable, 34, 3, 263);
    AppHost.readIntMatrix(dieTable, 8, 3, 264);
    AppHost.readIntMatrix(altTable, 8, 3, 265);
    AppHost.readIntMatrix(boardTable, 9, 3, 266);

    if (!AppHost.loadGame()) {
        running = false;
    }
}

public static void setTimeLimit(int t) {
    timeLimit = t;
}

public static int getTimeLimit() {
    return timeLimit;
}

public static int getTickInterval() {
    return TICK_INTERVAL;
}

/**
 * Starts a new game. Squares are reset before distributeInitialProperties, which only deals
 * squares with owner -1, and running stays false until dealing ends so applyTransfer does not
 * report those moves.
 */
public static void resetGame() {
    running = false;
    buyOffered = false;
    for (int i = 0; i < BOARD_SIZE; i++) {
        houses[i] = 0;
        if (getPropertyType(i) > 0) {
            owners[i] = -1;
        } else {
            owners[i] = -3;
        }
    }
    // A seat kept from the last game survives; anything outside -1 to playerCount - 1 falls back
    // to -1, so the first turn begins at seat 0.
    if (currentIndex < -1 || currentIndex >= playerCount) {
        currentIndex = -1;
    }
    previousIndex = -1;
    for (int i = 0; i < playerCount; i++) {
        players[i].reset();
    }

    diceTotal = 0;
    doubleCount = 0;
    doubles = false;
    // A new dice seed drawn from the shared stream, so this game's rolls do not continue the last
    // game's sequence.
    seed = ResourceManager.nextRandom(Integer.MAX_VALUE);
    lastPiece = -1;
    selection[0] = -1;
    selection[1] = -1;
    locked[0] = false;
    locked[1] = false;
    bonusPending = false;
    moveDone = true;
    shuffleCards();
    // Fresh building supply for strict mode: 32 and 12.
    paidA = 1 << 5;
    paidB = 12;
    transactionOpen = false;
    clearTransaction();
    // Auction, trade and transaction state from the previous game is dropped here, so none carries
    // over.
    auctionActive = false;
    resetBids();
    tradeOpen = false;
    resetTrade();
    for (int i = 0; i < BOARD_SIZE; i++) {
        moveBonus[i] = 0;
        moveCounter[i] = 0;
    }
    distributeInitialProperties();

    running = true;
    // An accumulating pot restarts at zero; a fixed payout keeps its amount.
    if (pendingKind == -1) {
        pendingAmount = 0;
    }
    // Counts this game in the statistics when exactly one human plays.
    recordRoll();
}

/**
 * Reloads through AppHost.loadGame, stopping the game on failure, and records a game if the
 * counter AppHost.musicSetting is still zero.
 */
public static void checkTurnStats() {
    if (!AppHost.loadGame()) {
        running = false;
    }
    if (AppHost.musicSetting == 0) {
        recordRoll();
    }
}

/**
 * Reads fields in exactly the order writeState writes them, players first; any change to one must
 * be made to the other. Trade, auction and transaction state is not stored, so it is cleared
 * instead of read.
 */
public static void readState(DataInputStream s)
throws IOException {
    for (int i = 0; i < 4; i++) {
        players[i].readState(s);
    }

    currentIndex = s.readInt();
    previousIndex = s.readInt();
    playerCount = s.readInt();
    buyOffered = s.readBoolean();
    for (int i = 0; i < DICE_COUNT; i++) {
        dice[i] = s.readInt();
    }

    diceTotal = s.readInt();
    doubleCount = s.readInt();
    doubles = s.readBoolean();
    seed = s.readInt();
    timeLimit = s.readInt();
    turnTime = s.readInt();
    doubledTime = s.readBoolean();
    pendingAmount = s.readInt();
    lastAmount = s.readInt();
    pendingKind = s.readInt();
    lastPiece = s.readInt();
    for (int i = 0; i < CARD_TYPES; i++) {
        selection[i] = s.readInt();
        locked[i] = s.readBoolean();
        cardPos[i] = s.readInt();
        for (int j = 0; j < CARDS_PER_TYPE; j++) {
            cardOrder[i][j] = s.readInt();
        }
    }
    bonusPending = s.readBoolean();
    moveDone = s.readBoolean();
    jackpot = s.readInt();
    hotelLevel = s.readInt();

    for (int i = 0; i < BOARD_SIZE; i++) {
        owners[i] = s.readInt();
        houses[i] = s.readInt();
    }
    focus = s.readInt();
    pendingPayment = s.readInt();
    for (int i = 0; i < BOARD_SIZE; i++) {
        pendingHouses[i] = s.readInt();
    }
    strictBuild = s.readBoolean();
    paidA = s.readInt();
    paidB = s.readInt();
    countA = s.readInt();
    countB = s.readInt();
    transactionOpen = false;
    tradeOpen = false;
    resetTrade();
    rules = s.readInt();
    auctionActive = false;
    resetBids();
    for (int i = 0; i < BOARD_SIZE; i++) {
        moveBonus[i] = s.readInt();
        moveCounter[i] = s.readInt();
    }
    // Read last, matching the last value writeState writes.
    running = s.readBoolean();
}

/**
 * Writes the state restored by readState; open trades, auctions and staged transactions are left
 * out.
 */
public static void writeState(DataOutputStream s)
throws IOException {
    for (int i = 0; i < 4; i++) {
        players[i].writeState(s);
    }

    s.writeInt(currentIndex);
    s.writeInt(previousIndex);
    s.writeInt(playerCount);
    s.writeBoolean(buyOffered);
    for (int i = 0; i < DICE_COUNT; i++) {
        s.writeInt(dice[i]);
    }

    s.writeInt(diceTotal);
    s.writeInt(doubleCount);
    s.writeBoolean(doubles);
    s.writeInt(seed);
    s.writeInt(timeLimit);
    s.writeInt(turnTime);
    s.writeBoolean(doubledTime);
    s.writeInt(pendingAmount);
    s.writeInt(lastAmount);
    s.writeInt(pendingKind);
    s.writeInt(lastPiece);
    for (int i = 0; i < CARD_TYPES; i++) {
        s.writeInt(selection[i]);
        s.writeBoolean(locked[i]);
        s.writeInt(cardPos[i]);
        for (int j = 0; j < CARDS_PER_TYPE; j++) {
            s.writeInt(cardOrder[i][j]);
        }
    }
    s.writeBoolean(bonusPending);
    s.writeBoolean(moveDone);
    s.writeInt(jackpot);
    s.writeInt(hotelLevel);

    for (int i = 0; i < BOARD_SIZE; i++) {
        s.writeInt(owners[i]);
        s.writeInt(houses[i]);
    }
    s.writeInt(focus);
    s.writeInt(pendingPayment);
    for (int i = 0; i < BOARD_SIZE; i++) {
        s.writeInt(pendingHouses[i]);
    }
    s.writeBoolean(strictBuild);
    s.writeInt(paidA);
    s.writeInt(paidB);
    s.writeInt(countA);
    s.writeInt(countB);
    s.writeInt(rules);
    for (int i = 0; i < BOARD_SIZE; i++) {
        s.writeInt(moveBonus[i]);
        s.writeInt(moveCounter[i]);
    }
    s.writeBoolean(running);
}

public static boolean isRunning() {
    return running;
}

/**
 * Resets only the option fields; players, board and decks are untouched.
 */
public static void setDefaults() {
    timeLimit = DEFAULT_TIME_LIMIT;
    turnTime = DEFAULT_TURN_TIME;
    doubledTime = false;
    pendingAmount = 0;
    lastAmount = 0;
    pendingKind = 0;
    jackpot = DEFAULT_JACKPOT;
    hotelLevel = DEFAULT_HOTEL;
    strictBuild = DEFAULT_STRICT;
    rules = DEFAULT_RULES;
}

/**
 * Accepts any of the four slots, in play or not; other indexes give null.
 */
public static Player2 getPlayer(int i) {
    if (i >= 0 && i < 4) {
        return players[i];
    }
    return null;
}

/**
 * Before the first turn (-1) reports player 0; any other index outside 0 to 3 gives null.
 */
public static Player2 getCurrentPlayer() {
    if (currentIndex == -1) {
        return players[0];
    } else if (currentIndex >= 0 && currentIndex < 4) {
        return players[currentIndex];
    }
    return null;
}

public static int getCurrentIndex() {
    return currentIndex;
}

public static Player2 getNextPlayer() {
    return players[findNextPlayer()];
}

/**
 * Keeps the same player only after doubles, when they are neither eliminated, jailed nor being
 * sent to jail; otherwise steps cyclically to the next seat below playerCount that is not
 * eliminated. Example: 3 players, current 2, seat 0 eliminated: 0 is skipped and 1 is returned.
 */
public static int findNextPlayer() {
    int i = currentIndex;
    if (currentIndex < 0 || players[currentIndex].eliminated
           || !doubles || players[currentIndex].isJailed()
           || players[currentIndex].isSentToJail()) {
        do {
            i = (i + 1) % playerCount;
        } while (i < 0 || players[i].eliminated);
    }
    return i;
}

/**
 * Stores one seat earlier so that the next moveToNext, with no doubles pending, lands on seat i if
 * it is not eliminated; returns i. Example: 0 stores -1, and getCurrentPlayer meanwhile reports
 * player 0.
 */
public static int setCurrentIndex(int i) {
    currentIndex = i - 1;
    return currentIndex + 1;
}

public static void setPlayerCount(int c) {
    playerCount = c;
}

public static int getPlayerCount() {
    return playerCount;
}

public static int countAlive() {
    int n = 0;

    for (int i = 0; i < playerCount; i++) {
        if (!players[i].eliminated) {
            n++;
        }
    }
    return n;
}

/**
 * Counts humans among the seats in play, eliminated ones included.
 */
public static int countHumans() {
    int n = 0;

    for (int i = 0; i < playerCount; i++) {
        if (players[i].isHuman) {
            n++;
        }
    }
    return n;
}

public static boolean isBuyOffered() {
    return buyOffered;
}

/**
 * True when at most one player is active, or none of the active ones is human.
 */
public static boolean canAutoPlay() {
    int n = 0;
    boolean hasHuman = false;

    for (int i = 0; i < playerCount; i++) {
        if (!players[i].eliminated) {
            n++;
            if (players[i].isHuman) {
                hasHuman = true;
            }
        }
    }
    return n <= 1 || !hasHuman;
}

/**
 * Ends the game: stops reporting transfers, makes the richest player current and credits the
 * statistics to that player.
 */
public static void endTurn() {
    running = false;
    selectRichest();
    recordTurnStats();
}

/**
 * The strict comparison keeps the lowest seat on ties. Example: net worths 500, 700, 700 give seat
 * 1.
 */
public static int findRichestPlayer() {
    int j = 0;
    int n = players[0].netWorth();

    for (int i = 1; i < playerCount; i++) {
        int v;
        if ((v = players[i].netWorth()) > n) {
            n = v;
            j = i;
        }
    }
    return j;
}

public static int selectRichest() {
    currentIndex = findRichestPlayer();
    return currentIndex;
}

public static int getTally(int i) {
    return tallies[i];
}

/**
 * Moves amount from payer to payee (-1 is the bank). It is only recorded on the network while the
 * game is running, so setup transfers are not sent.
 */
public static void applyTransfer(int payer, int payee, int amount, boolean queued) {
    // A payer of -1 means the bank pays; with both sides -1 no balance changes, but the move is
    // still reported while running.
    if (payer != -1) {
        players[payer].payTo(payee, amount);
    } else {
        if (payee != -1) {
            players[payee].payOwner(amount);
        }
    }
    if (running) {
        network.recordTransfer(payer, payee, amount, queued);
    }
}

/**
 * A player on square 0 gets getDoubledTime; currentIndex must be a valid seat here.
 */
public static int getTurnTime() {
    if (players[currentIndex].position == 0) {
        return getDoubledTime();
    } else {
        return getBaseTime();
    }
}

public static int getBaseTime() {
    return turnTime;
}

/**
 * Example: turnTime 2000 with doubledTime set gives 2000 << 1 = 4000.
 */
public static int getDoubledTime() {
    if (doubledTime) {
        return turnTime << 1;
    } else {
        return turnTime;
    }
}

public static void setBaseTime(int t) {
    turnTime = t;
}

public static boolean isFastMode() {
    return doubledTime;
}

public static void setFastMode(boolean d) {
    doubledTime = d;
}

public static int getPendingAmount() {
    return pendingAmount;
}

public static int getPendingKind() {
    return pendingKind;
}

/**
 * Example: setPendingKind(500) fixes the payout at 500, setPendingKind(-1) starts an empty pot,
 * setPendingKind(0) turns payouts off with the amount at 0.
 */
public static void setPendingKind(int e) {
    pendingKind = e;
    if (e == -1) {
        pendingAmount = 0;
    } else {
        pendingAmount = e;
    }
}

/**
 * Only an accumulating pot grows; fixed or disabled payouts ignore the amount.
 */
public static void addPending(int a) {
    if (pendingKind == -1) {
        pendingAmount += a;
    }
}

/**
 * Pays pendingAmount from the bank to the current player whenever payouts are on, even when it is
 * 0, and empties only an accumulating pot; returns whether anything was paid.
 */
public static boolean collectPending() {
    if (pendingKind != 0) {
        applyTransfer(-1, currentIndex, pendingAmount, false);
        lastAmount = pendingAmount;
        if (pendingKind == -1) {
            pendingAmount = 0;
        }
        return true;
    }
    return false;
}

/**
 * Draws a reseed value from the shared stream, swaps in the dice seed, rolls two dice of 1 to 6,
 * stores the next dice seed and reseeds the shared stream with the drawn value, so the dice depend
 * only on seed. With r false, as for card code 8, doubles and doubleCount stay unchanged.
 */
public static int rollDice(boolean r) {
    diceTotal = 0;
    int oldSeed = ResourceManager.nextRandom(Integer.MAX_VALUE);
    ResourceManager.setRandomSeed(seed);

    for (int i = 0; i < DICE_COUNT; i++) {
        dice[i] = ResourceManager.nextRandom(6) + 1;
        diceTotal += dice[i];
    }
    if (r) {
        if (dice[0] == dice[1]) {
            doubles = true;
            doubleCount++;
        } else {
            doubles = false;
        }
    }
    seed = ResourceManager.nextRandom(Integer.MAX_VALUE);
    ResourceManager.setRandomSeed(oldSeed);
    return diceTotal;
}

public static int getDiceTotal() {
    return diceTotal;
}

public static int getDie(int i) {
    return dice[i];
}

public static boolean isDoubles() {
    return doubles;
}

/**
 * doubleCount is cleared only when moveToNext passes the turn, so it reaches 3 on a player's third
 * double in a row.
 */
public static boolean isThirdDouble() {
    if (doubleCount >= 3) {
        return true;
    }
    return false;
}

public static int getLastPiece() {
    return lastPiece;
}

public static int getLastSelection() {
    if (lastPiece != -1) {
        return getSelection(lastPiece);
    }
    return -1;
}

public static int getSelection(int i) {
    return selection[i];
}

/**
 * Returns the action code of the card last drawn, as getRentFor does for one deck; -1 when nothing
 * was drawn.
 */
public static int getLastRent() {
    if (lastPiece != -1) {
        return getRentFor(lastPiece);
    }
    return -1;
}

public static int getRentFor(int s) {
    if (selection[s] != -1) {
        return cards[s][selection[s]][0];
    }
    return -1;
}

public static boolean isMoveDone() {
    return moveDone;
}

public static boolean setBonusPending(boolean p) {
    bonusPending = p;
    return bonusPending;
}

/**
 * Draws from deck s for player j: the position advances before reading, skipping code-11 cards
 * while the deck is locked and code-2 cards that some other active player cannot afford at
 * card[1]. With a false the card is only selected and replayChoice runs it later.
 */
public static int choosePiece(int s, int j, boolean a) {
    int e = 0;
    int c = 1;

    while (c != 0) {
        cardPos[s] = (cardPos[s] + 1) % 16;
        c = 0;
        e = cardOrder[s][cardPos[s]];
        if (cards[s][e][0] == 11 && locked[s]) {
            c = 1;
            continue;
        }
        if (cards[s][e][0] == 2) {
            for (int i = 0; i < playerCount; i++) {
                if (i != j && !players[i].eliminated
                    && !players[i].canAfford(cards[s][e][1])) {
                    c = 1;
                }
            }
        }
    }

    // moveDone stays false until executeCard runs the selection.
    moveDone = false;
    lastPiece = s;
    selection[s] = e;
    if (a) {
        executeCard(s, e, j);
    }
    return e;
}

/**
 * Runs card e of deck s for player j by its code; unknown codes do nothing but still mark the move
 * done.
 */
public static void executeCard(int s, int e, int j) {
    int j2;

    moveDone = true;
    int[] card;
    switch ((card = cards[s][e])[0]) {
        case 1: {
            applyTransfer(-1, j, card[1], false);
            break;
        }
        // Each other player who is not bankrupt pays card[1] to the bank directly, then the bank
        // pays the sum to j in one reported transfer. Example: three others at 50 give j 150, also
        // stored in card[2].
        case 2: {
            int t = 0;
            for (int i = 0; i < playerCount; i++) {
                if (i != j && !players[i].isBankrupt()) {
                    players[i].payTo(-1, card[1]);
                    t += card[1];
                }
            }

            applyTransfer(-1, j, t, false);
            card[2] = t;
            break;
        }
        case 3: {
            applyTransfer(j, -1, card[1], false);
            break;
        }
        // Charges j per developed square: card[2] for a hotel, card[1] per house otherwise;
        // mortgaged and bare squares cost nothing. Example: squares with 2 and 3 houses at 25 plus
        // one hotel at 100 cost 225.
        case 4: {
            int t = 0;
            for (int i = 0; i < BOARD_SIZE; i++) {
                if (getOwner(i) == j) {
                    if (isHotel(i)) {
                        t += card[2];
                    } else if (getHouses(i) > 0) {
                        t += card[1] * getHouses(i);
                    }
                }
            }
            applyTransfer(j, -1, t, false);
            break;
        }
        // Credits each other active player card[1] through the same call the bank uses to pay
        // them, then j pays the sum to the bank, so only j's payment is reported.
        case 5: {
            int t = 0;
            for (int i = 0; i < playerCount; i++) {
                if (i != j && !players[i].eliminated) {
                    players[i].payOwner(card[1]);
                    t += card[1];
                }
            }

            applyTransfer(j, -1, t, false);
            card[2] = t;
            break;
        }
        // Moves forward to square card[1], wrapping; example: from 35 to 5 is 10 steps.
        case 6: {
            j2 = distance(players[j].position, card[1]);
            players[j].move(j2);
            break;
        }
        // Moves forward to the next type-10 square; bonusPending then doubles its rent.
        case 7: {
            int t = findNextOfType(10, players[j].position);
            j2 = distance(players[j].position, t);
            players[j].move(j2);
            bonusPending = true;
            break;
        }
        // Moves to the next type-11 square and rolls fresh dice for its rent without touching
        // doubles; bonusPending selects the column-1 multiplier.
        case 8: {
            int t = findNextOfType(11, players[j].position);
            j2 = distance(players[j].position, t);
            players[j].move(j2);
            rollDice(false);
            bonusPending = true;
            break;
        }
        // Steps back card[1] squares with wrap, placing the piece with moveTo rather than move.
        // Example: from 2 back 3 gives 39.
        case 9: {
            j2 = players[j].position - card[1];
            if (j2 < 0) {
                j2 += BOARD_SIZE;
            }
            players[j].moveTo(j2);
            break;
        }
        case 10: {
            players[j].goToJail();
            break;
        }
        // setLocked(s, false) stores true, locking the deck so this card is not drawn again while
        // player j holds it.
        case 11: {
            setLocked(s, false);
            players[j].setPending(s, true);
            break;
        }
        default:
            break;
    }
}

/**
 * Runs, for the current player, the selection kept by a choosePiece call made with a false.
 */
public static void replayChoice() {
    if (lastPiece != -1 && selection[lastPiece] != -1) {
        executeCard(lastPiece, selection[lastPiece], currentIndex);
    }
}

/**
 * Each deck gets a random start position and five passes of sixteen random swaps over its order.
 */
public static void shuffleCards() {
    for (int t = 0; t < 2; t++) {
        int i;
        cardPos[t] = ResourceManager.nextRandom(16);
        for (int k = 0; k < 5; k++) {
            for (int j = 0; j < 16; j++) {
                i = ResourceManager.nextRandom(16);
                int temp = cardOrder[t][j];
                cardOrder[t][j] = cardOrder[t][i];
                cardOrder[t][i] = temp;
            }
        }
    }
}

/**
 * Stores the inverse of unlock, so passing true unlocks the deck.
 */
public static void setLocked(int deck, boolean unlock) {
    locked[deck] = !unlock;
}

/**
 * Example: from 38 to 2 gives -36 + 40 = 4; equal squares give 0.
 */
public static int distance(int from, int to) {
    int j = to - from;

    if (j < 0) {
        j += BOARD_SIZE;
    }
    return j;
}

/**
 * When the turn passes, the old seat goes to previousIndex, the double count restarts and the new
 * player's square counters advance; after doubles the same player stays and only their
 * pending-move flag drops. Per-turn flags are cleared either way.
 */
public static int moveToNext() {
    int next;

    if ((next = findNextPlayer()) != currentIndex) {
        previousIndex = currentIndex;
        currentIndex = next;
        doubleCount = 0;
        players[currentIndex].endTurn();
        advanceMoveCounters(currentIndex);
    } else {
        players[currentIndex].hasPendingMove = false;
    }
    bonusPending = false;
    doubles = false;
    buyOffered = false;
    return currentIndex;
}

/**
 * On a third double the current player goes to jail and their position after that is returned
 * instead of moving by the dice.
 */
public static int getLandingPrice() {
    if (isThirdDouble()) {
        players[currentIndex].goToJail();
        return players[currentIndex].position;
    } else {
        return players[currentIndex].move(diceTotal);
    }
}

/**
 * Resolves the current player's square and returns what happened: 0 nothing or own square, 1 buy
 * offered, 2 rent paid, 3 or 4 a card drawn from deck 1 or deck 0 but not yet run, 5 pot
 * collected, 6 sent to jail, 7 and 8 square bonuses.
 */
public static int landOnSquare() {
    int p = players[currentIndex].position;
    int a = 0;

    buyOffered = false;
    if (propertyType[p] > 0) {
        // Owners -1 and -2 both lead to a buy offer.
        if (owners[p] != -1 && owners[p] != -2) {
            if (owners[p] == currentIndex) {
                a = 0;
            } else {
                players[currentIndex].payRent(-1);
                a = 2;
            }
        } else {
            buyOffered = true;
            a = 1;
        }
    } else if (propertyType[p] == -2) {
        choosePiece(0, currentIndex, false);
        a = 4;
    } else if (propertyType[p] == -3) {
        choosePiece(1, currentIndex, false);
        a = 3;
    } else {
        switch (p) {
            case 4: {
                players[currentIndex].collectStartBonus();
                a = 7;
                break;
            }
            case 20: {
                if (collectPending()) {
                    a = 5;
                }
                break;
            }
            case 30: {
                players[currentIndex].goToJail();
                a = 6;
                break;
            }
            case 38: {
                players[currentIndex].collectBonus();
                a = 8;
                break;
            }
            default:
                break;
        }
    }
    return a;
}

public static int getPrice(int i) {
    return price[i];
}

/**
 * Rent on square p now, 0 when mortgaged. Type 11 multiplies the dice total by column 1 if one
 * owner holds every type-11 square or bonusPending is set, else column 0; example: column 0 = 4
 * with a roll of 7 gives 28. Type 10 reads column n - 1 for an owner of n such squares, doubled by
 * bonusPending. Groups 1 to 8 use the level column, 5 for a hotel, doubled on a bare square of a
 * complete set.
 */
public static int getPropertyRent(int p) {
    int r = 0;
    int t = propertyType[p];
    int j;

    if ((j = houses[p]) == -1) {
        return 0;
    }
    if (t == 11) {
        if (ownsFullSet(11) || bonusPending) {
            r = rentTable[p][1] * getDiceTotal();
        } else {
            r = rentTable[p][0] * getDiceTotal();
        }
    } else if (t == 10) {
        int n;
        if ((n = countOfType(t, owners[p])) >= 1) {
            r = rentTable[p][n - 1];
        }
        if (bonusPending) {
            r <<= 1;
        }
    } else if (t >= 1 && t <= 8) {
        if (isHotel(p)) {
            r = rentTable[p][5];
        } else {
            r = rentTable[p][j];
            if (j == 0 && ownsFullSet(t)) {
                r <<= 1;
            }
        }
    }
    return r;
}

public static int getRentAt(int p, int h) {
    if (h == -1) {
        return 0;
    }
    return rentTable[p][h];
}

/**
 * Same rules as getPropertyRent for a supposed level h, without the dice multiplier or
 * bonusPending; getHouseValue uses it to price a planned level.
 */
public static int getRentWithOwner(int p, int h) {
    int r = 0;
    int t = propertyType[p];

    if (h == -1) {
        return 0;
    }
    if (t == 11) {
        if (ownsFullSet(11)) {
            r = rentTable[p][1];
        } else {
            r = rentTable[p][0];
        }
    } else if (t == 10) {
        int n;
        if ((n = countOfType(t, owners[p])) >= 1) {
            r = rentTable[p][n - 1];
        }
    } else if (t >= 1 && t <= 8) {
        if (h >= hotelLevel) {
            r = rentTable[p][5];
        } else {
            r = rentTable[p][h];
            if (h == 0 && ownsFullSet(t)) {
                r <<= 1;
            }
        }
    }
    return r;
}

public static int getOwner(int i) {
    return owners[i];
}

public static int getMortgage(int i) {
    return mortgage[i];
}

/**
 * The mortgage value plus 10%. Example: a mortgage value of 200 costs 220 to pay off.
 */
public static int getUnmortgageCost(int i) {
    return mortgage[i] + mortgage[i] / 10;
}

public static boolean isMortgaged(int i) {
    if (houses[i] == -1) {
        return true;
    }
    return false;
}

/**
 * Only possible with no houses. -1 marks the square as mortgaged, and 0 pays it off.
 */
public static boolean setMortgaged(int i, boolean e) {
    // The result is true only for a mortgage just set; paying off returns false too.
    if (houses[i] > 0) {
        return false;
    }
    houses[i] = e ? -1 : 0;
    if (houses[i] == -1) {
        return true;
    }
    return false;
}

public static int getHouses(int i) {
    return houses[i];
}

public static int setHouses(int i, int j) {
    houses[i] = j;
    return houses[i];
}

/**
 * Sums building levels over group t; mortgaged squares are skipped so their -1 does not offset
 * others. A result above 0 means the group has buildings.
 */
public static int getHousesOfType(int t) {
    int j = 0;

    for (int i = 0; i < BOARD_SIZE; i++) {
        if (propertyType[i] == t && !isMortgaged(i)) {
            j += houses[i];
        }
    }
    return j;
}

public static boolean isHotel(int i) {
    if (houses[i] >= hotelLevel) {
        return true;
    }
    return false;
}

public static int getHouseCost(int i) {
    return houseCost[i];
}

public static int countOwned(int j) {
    int n = 0;

    for (int i = 0; i < BOARD_SIZE; i++) {
        if (owners[i] == j && propertyType[i] > 0) {
            n++;
        }
    }
    return n;
}

/**
 * A hotel counts as hotelLevel houses here.
 */
public static int countHouses(int j) {
    int i;
    int n = 0;

    for (i = 0; i < BOARD_SIZE; i++) {
        if (owners[i] == j && propertyType[i] > 0 && houses[i] > 0) {
            n += houses[i];
        }
    }
    return n;
}

public static int getPropertyType(int i) {
    return propertyType[i];
}

/**
 * True when every square of type t carries the owner value of the first one found, unless that
 * first value is -1; a type with no squares gives true.
 */
public static boolean ownsFullSet(int t) {
    int j = -1;

    for (int i = 0; i < BOARD_SIZE; i++) {
        if (propertyType[i] == t) {
            if (j == -1) {
                if (owners[i] == -1) {
                    return false;
                }
                j = owners[i];
            } else if (owners[i] != j) {
                return false;
            }
        }
    }
    return true;
}

/**
 * Unlike ownsFullSet, checks one given owner j; a type with no squares also gives true.
 */
public static boolean ownsAll(int t, int j) {
    for (int i = 0; i < BOARD_SIZE; i++) {
        if (propertyType[i] == t && owners[i] != j) {
            return false;
        }
    }
    return true;
}

/**
 * Counts distinct players owning squares of type t; owner values below 0 are ignored.
 */
public static int countOwnerColors(int t) {
    int n = 0;
    boolean[] e = {
        false,
        false,
        false,
        false
    };

    for (int i = 0; i < BOARD_SIZE; i++) {
        if (propertyType[i] == t && owners[i] > -1 && !e[owners[i]]) {
            e[owners[i]] = true;
            n++;
        }
    }
    return n;
}

public static int countOfType(int t, int j) {
    int n = 0;

    for (int i = 0; i < BOARD_SIZE; i++) {
        if (propertyType[i] == t && owners[i] == j) {
            n++;
        }
    }
    return n;
}

/**
 * Unowned squares count too.
 */
public static int countNotOwner(int t, int j) {
    int n = 0;

    for (int i = 0; i < BOARD_SIZE; i++) {
        if (propertyType[i] == t && owners[i] != j) {
            n++;
        }
    }
    return n;
}

public static int countTypeProperties(int t) {
    int n = 0;

    for (int i = 0; i < BOARD_SIZE; i++) {
        if (propertyType[i] == t) {
            n++;
        }
    }
    return n;
}

/**
 * Searches forward from the square after i, wrapping, so i itself is checked last; -1 if type t is
 * absent. Example: type at 5, 15, 25 and 35, searching from 35 gives 5.
 */
public static int findNextOfType(int t, int i) {
    int m = i;
    int j = -1;
    for (int k = 0; k < BOARD_SIZE; k++) {
        if (++m >= BOARD_SIZE) {
            m -= BOARD_SIZE;
        }
        if (propertyType[m] == t) {
            j = m;
            break;
        }
    }
    return j;
}

/**
 * Mirror of findNextOfType, searching backward.
 */
public static int findPrevOfType(int t, int i) {
    int m = i;
    int j = -1;
    for (int k = 0; k < BOARD_SIZE; k++) {
        if (--m < 0) {
            m += BOARD_SIZE;
        }
        if (propertyType[m] == t) {
            j = m;
            break;
        }
    }
    return j;
}

/**
 * First player in board order holding a type-t square other than j, or -1.
 */
public static int findOtherOwner(int t, int j) {
    for (int i = 0; i < BOARD_SIZE; i++) {
        if (propertyType[i] == t && owners[i] >= 0 && owners[i] != j) {
            return owners[i];
        }
    }
    return -1;
}

/**
 * Takes the owner first and the square second.
 */
public static void setOwner(int j, int i) {
    owners[i] = j;
}

public static void setJackpot(int j) {
    jackpot = j;
}

public static int getJackpot() {
    return jackpot;
}

public static void setHotelLevel(int l) {
    hotelLevel = l;
}

public static int getHotelLevel() {
    return hotelLevel;
}

/**
 * For each round, each seat in turn gets one square: a random start is scanned forward, wrapping,
 * to the first square with a type of 0 or more and owner -1, which after resetGame means an
 * ownable free square.
 */
private static void distributeInitialProperties() {
    int p;

    if (jackpot <= 0) {
        return;
    }
    for (int i = 0; i < jackpot; i++) {
        for (int k = 0; k < playerCount; k++) {
            p = ResourceManager.nextRandom(40);
            while (propertyType[p] < 0 || owners[p] != -1) {
                if (++p >= 40) {
                    p -= 40;
                }
            }

            players[k].buyProperty(p);
        }
    }
}

/**
 * Opens a fresh staged transaction for player f, discarding anything staged before.
 */
public static void beginTransaction(int f) {
    focus = f;
    transactionOpen = true;
    clearTransaction();
}

/**
 * Leaves transactionOpen as it is.
 */
public static void clearTransaction() {
    pendingPayment = 0;
    countA = 0;
    countB = 0;

    for (int i = 0; i < BOARD_SIZE; i++) {
        pendingHouses[i] = 0;
    }
}

public static void cancelTransaction() {
    transactionOpen = false;
    clearTransaction();
}

/**
 * Applies the staged changes for focus. It is rejected if focus is not a seat in play, nothing is
 * open, or focus cannot afford pendingPayment; a rejection closes the transaction but keeps the
 * staged values. Only squares focus owns take their staged levels.
 */
public static boolean commitTransaction() {
    if (focus < 0 || focus >= playerCount || !transactionOpen
            || !canAffordPayment()) {
        transactionOpen = false;
        return false;
    }
    for (int i = 0; i < BOARD_SIZE; i++) {
        if (owners[i] == focus) {
            if (pendingHouses[i] != 0) {
                houses[i] += pendingHouses[i];
            }
        }
    }
    if (strictBuild) {
        paidA += countA;
        paidB += countB;
    }
    // A net charge goes to the bank; otherwise the bank pays focus, including a transfer of 0 when
    // nothing is owed.
    if (pendingPayment > 0) {
        applyTransfer(focus, -1, pendingPayment, false);
    } else {
        applyTransfer(-1, focus, -pendingPayment, false);
    }
    transactionOpen = false;
    return true;
}

public static boolean hasPendingMoves() {
    for (int i = 0; i < BOARD_SIZE; i++) {
        if (owners[i] == focus) {
            if (pendingHouses[i] != 0) {
                return true;
            }
        }
    }
    return false;
}

public static int getPendingHouses(int p) {
    return pendingHouses[p];
}

/**
 * Level including staged changes while a transaction is open.
 */
public static int getHousesPreview(int p) {
    if (transactionOpen) {
        return houses[p] + pendingHouses[p];
    }
    return houses[p];
}

/**
 * Committed level while open; once closed, houses already contains the last staged values, so they
 * are subtracted. Example: 1 committed with +2 staged gives houses 3 after commit and a base of 1.
 */
public static int getHousesBase(int p) {
    if (transactionOpen) {
        return houses[p];
    }
    return houses[p] - pendingHouses[p];
}

public static int getPendingPayment() {
    return pendingPayment;
}

/**
 * focus must be a valid seat.
 */
public static boolean canAffordPayment() {
    return players[focus].canAfford(pendingPayment);
}

/**
 * Sells every building in group t. With no transaction open, levels above 0 are cleared at once
 * for half the house cost each, returned to the strict supply and paid out. Inside a transaction
 * only focus's squares change, by staging: staged purchases are refunded in full, existing levels
 * at half, and pendingHouses becomes -houses so the preview reads 0.
 */
public static int settlePayments(int t) {
    int total = 0;
    int k2 = countTypeProperties(t);
    int i = 0;
    int h = 0;
    int owner = -1;
    if (t < 1 || t > 8) {
        return 0;
    }
    // Starting at square 0 and chaining from each hit visits every square of the group once, since
    // findNextOfType checks square 0 itself last.
    for (int k = 0; k < k2; k++) {
        h = findNextOfType(t, i);
        i = h;
        owner = owners[h];
        if (!transactionOpen) {
            int n;
            if ((n = houses[h]) > 0) {
                if (strictBuild) {
                    // A hotel returns one unit to the hotel supply; a lower level returns its
                    // houses.
                    if (houses[h] == hotelLevel) {
                        paidB++;
                    } else {
                        paidA += houses[h];
                    }
                }
                // Each house sells for half of houseCost[h]. Example: 3 houses costing 50 give 3 * 25
                // = 75.
                n *= houseCost[h] >> 1;
                houses[h] = 0;
                total += n;
            }
        } else if (owner == focus) {
            int n;
            if ((n = houses[h] + pendingHouses[h]) > 0) {
                // Example: 2 houses with +1 staged and house cost 100: 100 back for the staged
                // one, 2 * 50 for the rest, pendingHouses set to -2, so 200 comes off
                // pendingPayment.
                int proceeds = 0;
                if (strictBuild) {
                    if (n == hotelLevel) {
                        countB++;
                    } else {
                        countA += n;
                    }
                }
                if (pendingHouses[h] > 0) {
                    int z = pendingHouses[h];
                    // A square at -1 plus pending buys pays its purchase step back at the full house cost,
                    // not as a house. One pending step is kept so the square stays bought.
                    if (houses[h] == -1) {
                        z--;
                        pendingHouses[h] = 1;
                    } else {
                        pendingHouses[h] = 0;
                    }
                    proceeds += z * houseCost[h];
                }
                if (houses[h] + pendingHouses[h] > 0) {
                    proceeds += (houses[h] + pendingHouses[h])
                           * (houseCost[h] >> 1);
                    pendingHouses[h] = -houses[h];
                }
                total += proceeds;
            }
        }
    }
    if (transactionOpen) {
        pendingPayment -= total;
    } else {
        // The payout goes to owner, from the last square visited. This assumes one owner holds
        // the whole group when no transaction is open.
        applyTransfer(-1, owner, total, false);
    }
    return total;
}

/**
 * Finds the square in group t with the highest count, including planned changes.
 */
public static int findMostValuable(int t) {
    // Ties keep the first square found after square 0; starting m at -2 lets a mortgaged square
    // win; -1 when type t has no squares.
    int k2 = countTypeProperties(t);
    int h = 0;
    int j = -1;
    int m = -2;
    for (int k = 0; k < k2; k++) {
        h = findNextOfType(t, h);
        if (getHousesPreview(h) > m) {
            m = getHousesPreview(h);
            j = h;
        }
    }
    return j;
}

/**
 * Plans one building step on square h for focus, or with a false only prices it. Each other square
 * of the group below h's level rises one step first and h last, keeping the group within one
 * level; squares of an incomplete or unbuildable group can only go from -1 to 0. Returns the cost,
 * or 1 for a free dry-run step.
 */
public static int buildHouse(int h, boolean a) {
    int t = propertyType[h];
    int k2 = countTypeProperties(t);
    int i = 0;
    int k = 0;
    int total = 0;
    boolean found = false;

    if (owners[h] != focus || propertyType[h] <= 0) {
        return 0;
    }
    for (int j2 = 0; j2 < k2; j2++) {
        i = findNextOfType(t, i);
        if (i != h) {
            groupSquares[k] = i;
            k++;
        }
    }
    // k2 - 1 must be at most 3, as groupSquares holds 4 entries. A group with more squares than
    // that would index out of range.
    groupSquares[k2 - 1] = h;
    int m = houses[h] + pendingHouses[h];
    if (propertyType[h] < 1 || propertyType[h] > 8
            || !ownsAll(t, focus)) {
        if (m > 0) {
            m = 0;
        }
    }
    for (int k4 = 0; k4 < k2; k4++) {
        i = groupSquares[k4];
        if (i == h && m < getHotelLevel()) {
            m++;
        }
        if (propertyType[i] < 1 || propertyType[i] > 8
                || !ownsAll(t, focus)) {
            if (m > 0) {
                m = 0;
            }
        }
        if (propertyType[i] > 8 && m > 0) {
            m = 0;
        }
        // Squares already at the target, not owned by focus, or during an auction without a staged
        // sale to undo are left alone.
        if (houses[i] + pendingHouses[i] >= m || owners[i] != focus
                || auctionActive && pendingHouses[i] >= 0) {
            continue;
        }
        // cost of this single step for the property
        if (houses[i] + pendingHouses[i] == -1) {
            // Raising from -1 to 0 pays off the mortgage. It costs the mortgage value, plus 10% when the square
            // really is at -1 rather than only pending.
            k = mortgage[i];
            if (houses[i] == -1) {
                k += mortgage[i] / 10;
            }
        } else if (pendingHouses[i] < 0) {
            k = houseCost[i] >> 1;
        } else {
            k = houseCost[i];
        }
        // Stops the whole pass, h included, when focus cannot cover the running total, unless the
        // step undoes a sale while cash is negative, or when the strict supply for the needed
        // piece is used up: the hotel step draws on paidB, lower steps on paidA.
        if (!(players[focus].canAfford(pendingPayment + total + k)
                || pendingHouses[i] < 0 && players[focus].cash < 0)
                || strictBuild
                && houses[i] + pendingHouses[i] >= 0
                && (houses[i] + pendingHouses[i] + 1 == hotelLevel
                   ? paidB + countB <= 0 : paidA + countA <= 0)) {
            break;
        }
        total += k;
        if (a) {
            pendingHouses[i]++;
        } else {
            found = true;
        }
        // Example with hotelLevel 5: going 4 to 5 takes one hotel and hands back 4 houses; each
        // step from 1 to 4 takes one house; -1 to 0 takes none.
        if (strictBuild && a) {
            if (houses[i] + pendingHouses[i] == hotelLevel) {
                countB--;
                countA += hotelLevel - 1;
            } else if (houses[i] + pendingHouses[i] > 0) {
                countA--;
            }
        }
    }
    if (a) {
        pendingPayment += total;
    }
    // Keeps a free dry-run step distinguishable from no step at all.
    if (found && total == 0) {
        total = 1;
    }
    return total;
}

public static int buildOne(int h) {
    return buildHouse(h, true);
}

/**
 * Plans one step down on square h, mirroring buildHouse: other squares above h's level drop first,
 * then h, never below -1. Returns minus the refund, or 1 when a dry run finds only free steps.
 */
public static int sellHouse(int h, boolean a) {
    int t = propertyType[h];
    int k2 = countTypeProperties(t);
    int k = 0;
    int j = 0;
    boolean found = false;

    if (owners[h] != focus || propertyType[h] <= 0) {
        return 0;
    }
    for (int j2 = 0; j2 < k2; j2++) {
        k = findNextOfType(t, k);
        if (k != h) {
            groupSquares[j] = k;
            j++;
        }
    }
    groupSquares[k2 - 1] = h;
    int n = houses[h] + pendingHouses[h];
    j = 0;
    for (int k4 = 0; k4 < k2; k4++) {
        k = groupSquares[k4];
        // n becomes h's new target; squares above it come down one step.
        if (k == h && n > -1) {
            n--;
        }
        if (houses[k] + pendingHouses[k] <= n || owners[k] != focus) {
            continue;
        }
        // Breaking up a hotel needs hotelLevel - 1 houses back from the supply; with fewer left
        // the pass stops.
        if (strictBuild && houses[k]
                + pendingHouses[k] == hotelLevel
                && paidA + countA < hotelLevel - 1) {
            break;
        }
        // Going from 0 to -1 gives back the mortgage value, plus the 10% when the square was
        // really at -1 before.
        if (houses[k] + pendingHouses[k] == 0) {
            j += mortgage[k];
            if (houses[k] == -1) {
                j += mortgage[k] / 10;
            }
        } else if (pendingHouses[k] <= 0) {
            j += houseCost[k] >> 1;
        } else {
            j += houseCost[k];
        }
        if (a) {
            pendingHouses[k]--;
        } else {
            found = true;
        }
        // Mirror of buildHouse's accounting: leaving the hotel level returns the hotel and takes
        // hotelLevel - 1 houses; other drops that end at 0 or above return a house.
        if (strictBuild && a) {
            if (houses[k] + pendingHouses[k] + 1 == hotelLevel) {
                countB++;
                countA -= hotelLevel - 1;
            } else if (houses[k] + pendingHouses[k] >= 0) {
                countA++;
            }
        }
    }
    if (a) {
        pendingPayment -= j;
    }
    if (found && j == 0) {
        j = -1;
    }
    return -j;
}

public static int sellOne(int h) {
    return sellHouse(h, true);
}

public static int getFocus() {
    return focus;
}

/**
 * Supply left including staged changes, the sum buildHouse checks.
 */
public static int getCashFlowA() {
    return paidA + countA;
}

public static int getCashFlowB() {
    return paidB + countB;
}

public static boolean isStrictBuild() {
    return strictBuild;
}

public static void setStrictBuild(boolean f) {
    strictBuild = f;
}

/**
 * Rent at the level after staged changes; pendingHouses is added whether or not a transaction is
 * open.
 */
public static int getHouseValue(int i) {
    return getRentWithOwner(i, houses[i] + pendingHouses[i]);
}

/**
 * Assigns sides and clears any earlier offer before opening.
 */
public static void startTrade(int a, int b) {
    tradePlayers[0] = a;
    tradePlayers[1] = b;
    players[a].setSide(0);
    players[b].setSide(1);
    resetTrade();
    tradeOpen = true;
}

/**
 * Completes an open trade accepted by both sides. Balances are computed and cash moves first; then
 * each traded square gets a recorded value for its receiver while owns still reflects the old
 * owner; then the group's buildings are sold and ownership flips; last, agreed held cards move to
 * the other trader.
 */
public static boolean completeTrade() {
    int j;

    if (!tradeOpen) {
        return false;
    }
    if (!tradeAccepted[0] || !tradeAccepted[1]) {
        return false;
    }
    for (int i = 0; i < 2; i++) {
        players[tradePlayers[i]].computeBalance();
    }
    if (tradeCash > 0) {
        applyTransfer(tradePlayers[0], tradePlayers[1], tradeCash, false);
    } else if (tradeCash < 0) {
        applyTransfer(tradePlayers[1], tradePlayers[0], -tradeCash, false);
    }
    for (int k = 0; k < BOARD_SIZE; k++) {
        if (isTradeProperty(k)) {
            int side;
            int code;
            if (players[tradePlayers[0]].owns(k)) {
                side = 1;
                code = 0;
            } else if (players[tradePlayers[1]].owns(k)) {
                side = 0;
                code = 1;
            } else {
            continue;
            }
            j = tradePlayers[side];
            int v = players[j].getPropertyValue(k, j);
            // The receiver's value is scaled by the ratio of the two side values. Example: 200
            // with side values 300 and 150 records 200 * 300 / 150 = 400; the division truncates.
            setMoveBonus(k, v * players[j].getSideValue(side)
                  / players[j].getSideValue(code));
        }
    }
    for (int i2 = 0; i2 < BOARD_SIZE; i2++) {
        if (isTradeProperty(i2)) {
            if (players[tradePlayers[0]].owns(i2)) {
                j = tradePlayers[1];
            } else if (players[tradePlayers[1]].owns(i2)) {
                j = tradePlayers[0];
            } else {
            continue;
            }
            // Buildings in the group are sold off before the square changes hands.
            if (getHousesOfType(getPropertyType(i2)) > 0) {
                settlePayments(getPropertyType(i2));
            }
            setOwner(j, i2);
        }
    }
    for (int j2 = 0; j2 < 2; j2++) {
        int s;
        int t;
        if (isTradeAgreed(j2)) {
            if (players[tradePlayers[0]].isPending(j2)) {
                s = tradePlayers[0];
                t = tradePlayers[1];
            } else if (players[tradePlayers[1]].isPending(j2)) {
                s = tradePlayers[1];
                t = tradePlayers[0];
            } else {
            continue;
            }
            players[t].setPending(j2, true);
            players[s].setPending(j2, false);
        }
    }
    tradeOpen = false;
    return true;
}

/**
 * Also closes the trade; setTradePlayer restores the open flag afterwards.
 */
public static void resetTrade() {
    tradeCash = 0;
    savedTradeCash = 0;
    tradeOpen = false;

    for (int i = 0; i < 2; i++) {
        tradeAccepted[i] = false;
        savedAccepted[i] = false;
    }
    for (int k = 0; k < BOARD_SIZE; k++) {
        tradeProperty[k] = false;
        savedProperty[k] = false;
    }
    for (int i2 = 0; i2 < 2; i2++) {
        tradeAgree[i2] = false;
        savedAgree[i2] = false;
    }
}

public static boolean isTradeOpen() {
    return tradeOpen;
}

public static void setTradeAccepted(int s, boolean a) {
    tradeAccepted[s] = a;
}

public static boolean isTradeAccepted(int s) {
    return tradeAccepted[s];
}

/**
 * Changing a trader clears the offer but keeps the trade open or closed as it was.
 */
public static void setTradePlayer(int p, int s) {
    tradePlayers[s] = p;
    players[p].setSide(s);

    boolean o = tradeOpen;
    resetTrade();
    tradeOpen = o;
}

public static int getTradePlayer(int s) {
    return tradePlayers[s];
}

public static Player2 getTradePlayerObject(int s) {
    if (tradePlayers[s] >= 0 && tradePlayers[s] < playerCount) {
       return getPlayer(tradePlayers[s]);
    }
    return null;
}

/**
 * Snapshots cash, squares and card agreements for restoreTrade; acceptance flags are not part of
 * the snapshot.
 */
public static void saveTrade() {
    savedTradeCash = tradeCash;

    for (int k = 0; k < BOARD_SIZE; k++) {
        savedProperty[k] = tradeProperty[k];
    }
    for (int i2 = 0; i2 < 2; i2++) {
        savedAgree[i2] = tradeAgree[i2];
    }
}

public static void restoreTrade() {
    tradeCash = savedTradeCash;

    for (int i2 = 0; i2 < 2; i2++) {
        tradeAccepted[i2] = savedAccepted[i2];
    }
    for (int k = 0; k < BOARD_SIZE; k++) {
        tradeProperty[k] = savedProperty[k];
    }
    for (int i2 = 0; i2 < 2; i2++) {
        tradeAgree[i2] = savedAgree[i2];
    }
}

/**
 * Only squares owned by one of the two traders can be offered; any change clears both acceptances,
 * so each side must accept again.
 */
public static boolean setTradeProperty(int i, boolean p) {
    int o = getOwner(i);
    if (tradePlayers[0] != o && tradePlayers[1] != o) {
        return false;
    }
    tradeProperty[i] = p;
    clearAccepted();
    return true;
}

public static boolean isTradeProperty(int i) {
    return tradeProperty[i];
}

/**
 * s of -1 counts every offered square, otherwise only those owned by side s.
 */
public static int countTradeProperties(int s) {
    int n = 0;

    for (int i = 0; i < BOARD_SIZE; i++) {
        if (isTradeProperty(i) && (s == -1
           || tradePlayers[s] == getOwner(i))) {
            n++;
        }
    }
    return n;
}

/**
 * True when an offered square's group has buildings anywhere, whoever owns them.
 */
public static boolean hasTradeBuildings(int s) {
    for (int i = 0; i < BOARD_SIZE; i++) {
        if (isTradeProperty(i) && (s == -1
               || tradePlayers[s] == getOwner(i))
               && getHousesOfType(getPropertyType(i)) > 0) {
            return true;
        }
    }
    return false;
}

public static boolean hasTradeMortgaged(int s) {
    for (int i = 0; i < BOARD_SIZE; i++) {
        if (isTradeProperty(i) && (s == -1
               || tradePlayers[s] == getOwner(i)) && isMortgaged(i)) {
            return true;
        }
    }
    return false;
}

/**
 * Only possible when one of the traders holds a card from deck s; otherwise false is returned and
 * nothing changes.
 */
public static boolean setTradeAgreed(int s, boolean a) {
    if (!players[tradePlayers[0]].isPending(s)
           && !players[tradePlayers[1]].isPending(s)) {
        a = false;
    } else {
        tradeAgree[s] = a;
        clearAccepted();
    }
    return a;
}

public static boolean isTradeAgreed(int s) {
    return tradeAgree[s];
}

/**
 * Limits a proposed amount to what the paying side can give: positive x is paid by side 0,
 * negative by side 1. Example: if side 0 with cash 300 cannot afford 500, x becomes 300; negative
 * cash gives 0. Acceptances are cleared only when the amount changes.
 */
public static int clampTradeCash(int x) {
    if (x > 0 && !players[tradePlayers[0]].canAfford(x)) {
        if (players[tradePlayers[0]].cash >= 0) {
            x = players[tradePlayers[0]].cash;
        } else {
            x = 0;
        }
    } else if (x < 0 && !players[tradePlayers[1]].canAfford(-x)) {
        if (players[tradePlayers[1]].cash >= 0) {
            x = -players[tradePlayers[1]].cash;
        } else {
            x = 0;
        }
    }
    if (tradeCash != x) {
        tradeCash = x;
        clearAccepted();
    }
    return x;
}

public static int getTradeCash() {
    return tradeCash;
}

private static void clearAccepted() {
    for (int i = 0; i < 2; i++) {
        tradeAccepted[i] = false;
    }
}

public static void setRules(int r) {
    rules = r;
}

public static int getRules() {
    return rules;
}

/**
 * Opens bidding on square p with a clean slate; the first seat is the one after the current
 * player, or seat 0 when currentIndex is -1.
 */
public static boolean beginAuction(int p) {
    auctionProperty = p;
    resetBids();
    auctionStart = (currentIndex + 1) % playerCount;
    auctionActive = true;
    return true;
}

/**
 * Resolves any stale bids, then either returns the square to sale at owner -1 or charges the
 * winner bestBid, records that price as its moveBonus and hands it over. Returns bestBidder,
 * negative when nobody won, and -1 when no auction is open.
 */
public static int finishAuction() {
    if (!auctionActive) {
        return -1;
    }
    if (!bidsResolved) {
        resolveBids();
    }
    auctionActive = false;
    if (bestBidder < 0) {
        setOwner(-1, auctionProperty);
        return bestBidder;
    }
    applyTransfer(bestBidder, -1, bestBid, false);
    setMoveBonus(auctionProperty, bestBid);
    setOwner(bestBidder, auctionProperty);
    return bestBidder;
}

public static int getAuctionProperty() {
    return auctionProperty;
}

public static int getBestBid() {
    return bestBid;
}

public static int getBestBidder() {
    return bestBidder;
}

/**
 * Finds the winner and price. Under rules 1 it waits, returning -1, until every active seat has a
 * nonzero bid.
 */
public static int resolveBids() {
    int b;
    int i = auctionStart;
    int j = auctionStart;

    int k = auctionStart;
    if (rules == 1) {
        for (int k2 = 0; k2 < playerCount; k2++) {
            if (bids[k2] == 0 && !players[k2].eliminated) {
                return -1;
            }
        }
    }
    // Highest bid, scanning seats from auctionStart; the strict comparison gives ties to the seat
    // earliest in bidding order.
    for (int i2 = 1; i2 < playerCount; i2++) {
        k = (k + 1) % playerCount;
        if (bids[k] > bids[i]) {
            i = k;
        }
    }

    // Runner-up: the highest active bid among all other seats.
    k = auctionStart;
    if (i == k) {
        j = (k + 1) % playerCount;
    } else {
        j = k;
    }
    for (int l = 0; l < playerCount; l++) {
        if ((k = (k + 1) % playerCount) != i) {
            if (bids[k] > bids[j]) {
                if (!players[k].eliminated) {
                    j = k;
                }
            }
        }
    }

    bidsResolved = true;
    if (bids[i] <= 0) {
        if (bids[i] < 0) {
            bestBidder = -2;
        } else {
            bestBidder = -1;
        }
        b = 0;
    } else if (bids[j] == bids[i]) {
        bidsTied = true;
        bestBidder = i;
        b = bids[i];
        if (rules == 1) {
            bestBidder = -3;
            for (k = 0; k < playerCount; k++) {
                if (bids[k] < b) {
                    bids[k] = -1;
                } else {
                    bids[k] = 0;
                }
            }
            bestBid = 0;
            return bestBidder;
        }
    } else {
        bidsTied = false;
        bestBidder = i;
        // Example with rules other than 2: bids 150 and 100 cost 110; 150 and 145 cost 150, since
        // 155 would exceed the winner's bid.
        if (bids[j] + 10 > bids[i] || rules == 2) {
            b = bids[i];
        } else {
            b = bids[j] + 10;
        }
    }
    if (b < 0) {
        b = 0;
    }
    if (b > bestBid) {
        bestBid = b;
    }
    // Any active bidder whose assetValue is below the price is put out of the auction.
    for (i = 0; i < playerCount; i++) {
        if (bids[i] != -1 && !players[i].eliminated) {
            int m = players[i].assetValue();
            if (bestBid > m) {
                bids[i] = -1;
            }
        }
    }

    return bestBidder;
}

public static boolean isBidsTied() {
    return bidsTied;
}

/**
 * Seats in play and not eliminated start at 0; the rest are out at -1.
 */
public static void resetBids() {
    bestBidder = -1;
    bestBid = 0;
    bidsResolved = false;
    bidsTied = false;

    for (int i = 0; i < 4; i++) {
        if (i < playerCount && !players[i].eliminated) {
            bids[i] = 0;
        } else {
            bids[i] = -1;
        }
    }
}

public static int getBid(int i) {
    return bids[i];
}

/**
 * A bid the player cannot afford becomes their cash. Positive bids, or any bid under rules 1,
 * re-resolve at once.
 */
public static int placeBid(int i, int a) {
    if (!players[i].canAfford(a)) {
        a = players[i].cash;
    }
    bids[i] = a;

    if (a > 0 || rules == 1) {
        bidsResolved = false;
        resolveBids();
    }
    return a;
}

/**
 * Like findNextOfType but for the next square after i with owner -2, wrapping; -1 if none.
 */
public static int findNextFreeSlot(int i) {
    int m = i;
    int j = -1;
    for (int k = 0; k < BOARD_SIZE; k++) {
        if (++m >= BOARD_SIZE) {
            m -= BOARD_SIZE;
        }
        if (owners[m] == -2) {
            j = m;
            break;
        }
    }
    return j;
}

/**
 * Clears the statistics kept on AppHost: musicSetting counts recorded games, sfxSetting human
 * wins, and playCounts and winCounts hold three entries indexed by computer level.
 */
public static void resetStats() {
    AppHost.musicSetting = 0;
    AppHost.sfxSetting = 0;
    for (int i = 0; i < 3; i++) {
        AppHost.playCounts[i] = 0;
        AppHost.winCounts[i] = 0;
    }
}

/**
 * Statistics only count games with exactly one human.
 */
private static void recordRoll() {
    // Each computer opponent adds one to playCounts at its level.
    if (countHumans() == 1) {
        AppHost.musicSetting++;
        for (int i = 0; i < playerCount; i++) {
            if (!players[i].isHuman) {
                AppHost.playCounts[players[i].level]++;
            }
        }
    }
}

/**
 * Run by endTurn after selectRichest, so currentIndex is the winner; a human win counts once and
 * adds one to winCounts per computer level. A game is also recorded here if the game counter is
 * still zero.
 */
private static void recordTurnStats() {
    if (countHumans() == 1) {
        if (players[currentIndex].isHuman) {
            AppHost.sfxSetting++;
            for (int i = 0; i < playerCount; i++) {
                if (!players[i].isHuman) {
                    AppHost.winCounts[players[i].level]++;
                }
            }
        }
        if (AppHost.musicSetting == 0) {
            recordRoll();
        }
    }
}

/**
 * Negative codes pick totals and counters; others select a table and index. Example: t = 5 gives
 * winCounts[2], and t = 6 gives index 3, the playCounts total.
 */
public static int getStat(int t) {
    int c;

    switch (t) {
        case -1:
            return getTotalA();
        case -2:
            return getDoublesCount();
        case -3:
            return getRollCount();
        case -4:
            return getTotalB();
        default:
            // low bit selects the table, the rest is the index
            c = t & 1;
            t >>= 1;
            if (c != 0) {
                return getStatB(t);
            } else {
                return getStatA(t);
            }
    }
}

public static int getRollCount() {
    return AppHost.musicSetting;
}

public static int getDoublesCount() {
    return AppHost.sfxSetting;
}

/**
 * Index 3 gives the total over the three levels.
 */
public static int getStatA(int i) {
    if (i == 3) {
        return getTotalA();
    }
    return AppHost.playCounts[i];
}

public static int getStatB(int i) {
    if (i == 3) {
        return getTotalB();
    }
    return AppHost.winCounts[i];
}

public static int getTotalA() {
    int n = 0;

    for (int i = 0; i < 3; i++) {
        n += AppHost.playCounts[i];
    }
    return n;
}

public static int getTotalB() {
    int n = 0;

    for (int i = 0; i < 3; i++) {
        n += AppHost.winCounts[i];
    }
    return n;
}

public static int getChanceValue(int i, int level) {
    return chanceTable[i][level];
}

/**
 * Groups 1 to 8 map to rows 0 to 7; anything else gives 0.
 */
public static int getDieValue(int i, int level) {
    if (i >= 1 && i <= 8) {
        return dieTable[i - 1][level];
    }
    return 0;
}

/**
 * Groups 1 to 8 read row i - 1; anything else is returned unchanged.
 */
public static int getAltValue(int i, int level) {
    if (i >= 1 && i <= 8) {
        return altTable[i - 1][level];
    }
    return i;
}

public static int getMoveBonus(int i) {
    return moveBonus[i];
}

/**
 * Records a value for square i and restarts its counter.
 */
public static void setMoveBonus(int i, int b) {
    moveBonus[i] = b;
    moveCounter[i] = 0;
}

public static int getMoveCounter(int i) {
    return moveCounter[i];
}

/**
 * Ages player j's squares when their turn begins: each counter rises, and once it reaches
 * threshold q from chanceTable row 5 with a positive value, the value moves p percent (row 6)
 * toward the owner's getAdjustedValue if that is lower, or is cleared. Example: p 25, estimate
 * 100, value 200 gives (2500 + 15000) / 100 = 175. Squares with owner below 0 are cleared; other
 * players' squares stay.
 */
public static void advanceMoveCounters(int j) {
    int p = getChanceValue(6, players[j].strategy);
    int q = getChanceValue(5, players[j].strategy);
    for (int i = 0; i < BOARD_SIZE; i++) {
        int k;
        if ((k = getOwner(i)) == j) {
            moveCounter[i]++;
            if (moveCounter[i] >= q && moveBonus[i] > 0) {
                int w;
                if ((w = players[k].getAdjustedValue(i, 0, false))
                        < moveBonus[i]) {
                    moveBonus[i] =
                        (p * w + (100 - p) * moveBonus[i]) / 100;
                } else {
                    moveBonus[i] = 0;
                }
            }
        } else if (k <= -1) {
            moveCounter[i] = 0;
            moveBonus[i] = 0;
        }
    }
}

public static int getTableValue(int i, int level) {
    return boardTable[i][level];
}

/**
 * Gives square i to o only when c is true; the buy offer closes either way.
 */
public static void setOwnerIf(int o, int i, boolean c) {
    if (c) {
        owners[i] = o;
    }
    buyOffered = false;
}
}
