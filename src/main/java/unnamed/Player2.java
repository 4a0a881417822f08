/*
 * Keeps one player's cash, board position, jail count, held cards and unpaid debt on a 40-square
 * board, and for computer players makes the choices about buying, auction bids, trades, house
 * building and raising cash. Ownership, houses, mortgages, auctions and the open trade are all
 * read and changed through static GameState calls. setup and then reset must run before play.
 * decideAction is the turn entry point and branches to decidePropertyAction, tryTransfer,
 * tryExchange, tryTrade and tryRaiseCash. evaluateTrade, computeBalance and balanceCash share the
 * side, sideValues and valueSum fields as scratch state for the trade being weighed, and readState
 * and writeState stream the fields in one fixed order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Player2
{
    private GameState board;
    /**
     * Scratch list of a group's slot indices filled by hasNearbyPlayer, which writes one entry per
     * slot of the group, so it holds at most four.
     */
    public int[] route = new int[4];
    /**
     * Set equal to the player index in setup and kept through save and load.
     */
    public int seat;
    /**
     * Can go below zero: payTo and payJailFine(true) subtract without a floor, and isBankrupt
     * tests for a value under zero.
     */
    public int cash;
    /**
     * Board square from 0 to 39; goToJail places the player on square 10.
     */
    public int position;
    public int lastPosition;
    /**
     * -1 means free, -2 means marked by markForJail (isSentToJail), and 0 or more counts turns
     * spent jailed; isJailed is true from 0 upward and isLongJailed from 3 upward.
     */
    public int jailTurns;
    /**
     * Set by move (unless doubles were rolled without a jail mark), by goToJail and by
     * requestMove, and cleared by endTurn; decideAction and needsBailout branch on it.
     */
    public boolean hasPendingMove;
    /**
     * The value compared against GameState owner and trade-player entries to recognise this
     * player.
     */
    private int playerIndex;
    private boolean passedGo;
    /**
     * Starts true, so a player that was never reset counts as out of the game; reset clears it.
     */
    public boolean eliminated;
    /**
     * Holds the payee of the last payTo (-1 for the bank, also set by the bonus methods), or -2
     * after reset; payOwner forwards repayments to it and resolveProperties uses it as the heir.
     */
    public int ownedProperty;
    /**
     * Shortfall left by the last payTo that outgoing cash could not cover; payOwner pays it down.
     */
    private int debt;
    /**
     * -1 means no cached value; getValue fills it, and endTurn and reset clear it.
     */
    private int cachedValue;
    /**
     * Two held-card flags indexed by card slot; hasJailCard is true when either is set, and the
     * same indices are used with GameState.setLocked and setTradeAgreed.
     */
    private boolean[] pendingFlags;
    public boolean isHuman;
    public int level;
    /**
     * Column index passed to every GameState.getChanceValue, getAltValue, getDieValue and
     * getTableValue lookup, so it selects the numbers that drive each choice this player makes.
     */
    public int strategy;
    /**
     * Rival last approached by tryTransfer; endTurn sets it back to -1, and needsBailout reads it.
     */
    private int lastTarget;
    /**
     * Incremented in endTurn and zeroed by tryExchange, so it counts turns since the last exchange
     * attempt.
     */
    private int turnCounter;
    private int targetType;
    private int targetSlot;
    private int targetPlayer;
    /**
     * Which trade side, 0 or 1, this player is on; computeBalance sets it before it is used as an
     * index.
     */
    private int side;
    /**
     * Value of what each trade side gives, measured from this player's point of view by
     * computeBalance.
     */
    private int[] sideValues;
    /**
     * Lowest value this player wants back for what it gives, built by computeBalance from its own
     * properties, cards and cash.
     */
    private int valueSum;
    /**
     * Set once a counter-offer has been tried or a card purchase proposed, so evaluateTrade does
     * not build another; only setSide clears it.
     */
    private boolean inDeal;

    public Player2() {
        this.pendingFlags = new boolean[2];
        this.sideValues = new int[2];
        this.isHuman = true;
        this.level = 1;
        this.strategy = 1;
        // -1 in jailTurns means not jailed; -2 in ownedProperty matches the value reset uses when
        // no payee has been recorded.
        this.jailTurns = -1;
        this.eliminated = true;
        this.ownedProperty = -2;
        this.cachedValue = -1;
        this.targetPlayer = -1;
        this.side = -1;
    }

    /**
     * Seat 0 is made human and every other seat a computer player, and the seat number is also
     * used as playerIndex.
     */
    public final void setup(GameState board2, GameState2 gs2, int idx) {
        this.board = board2;
        this.playerIndex = idx;
        this.seat = idx;
        if (idx == 0) {
            this.isHuman = true;
        } else {
            this.isHuman = false;
        }
    }

    public final void reset() {
        // Starting cash is whatever GameState.getTimeLimit returns.
        this.cash = GameState.getTimeLimit();
        this.position = 0;
        this.lastPosition = 0;
        this.passedGo = false;
        this.jailTurns = -1;
        this.cachedValue = -1;
        this.ownedProperty = -2;
        this.eliminated = false;
        this.debt = 0;
        this.turnCounter = 0;
        this.pendingFlags[0] = false;
        this.pendingFlags[1] = false;
        // Human players are fixed to strategy 2, the same column tryRaiseCash forces for them.
        if (this.isHuman) {
            setStrategy(2);
        }
    }

    /**
     * Must read fields in exactly the order writeState writes them; the two arrays are read
     * element by element at their fixed length of two. board, route, lastTarget and inDeal are not
     * in the stream and keep their current values.
     */
    public final void readState(DataInputStream in) throws IOException {
        int i;
        this.playerIndex = in.readInt();
        this.seat = in.readInt();
        this.cash = in.readInt();
        this.position = in.readInt();
        this.lastPosition = in.readInt();
        this.jailTurns = in.readInt();
        this.passedGo = in.readBoolean();
        this.hasPendingMove = in.readBoolean();
        this.eliminated = in.readBoolean();
        this.ownedProperty = in.readInt();
        this.debt = in.readInt();
        this.cachedValue = in.readInt();
        for (i = 0; i < 2; i++) {
            this.pendingFlags[i] = in.readBoolean();
        }
        this.isHuman = in.readBoolean();
        this.level = in.readInt();
        this.strategy = in.readInt();
        this.turnCounter = in.readInt();
        this.targetType = in.readInt();
        this.targetSlot = in.readInt();
        this.targetPlayer = in.readInt();
        this.side = in.readInt();
        for (i = 0; i < 2; i++) {
            this.sideValues[i] = in.readInt();
        }
        this.valueSum = in.readInt();
    }

    /**
     * Mirror of readState; adding or reordering a field here needs the same change there or loaded
     * games will read shifted values.
     */
    public final void writeState(DataOutputStream out) throws IOException {
        int i;
        out.writeInt(this.playerIndex);
        out.writeInt(this.seat);
        out.writeInt(this.cash);
        out.writeInt(this.position);
        out.writeInt(this.lastPosition);
        out.writeInt(this.jailTurns);
        out.writeBoolean(this.passedGo);
        out.writeBoolean(this.hasPendingMove);
        out.writeBoolean(this.eliminated);
        out.writeInt(this.ownedProperty);
        out.writeInt(this.debt);
        out.writeInt(this.cachedValue);
        for (i = 0; i < 2; i++) {
            out.writeBoolean(this.pendingFlags[i]);
        }
        out.writeBoolean(this.isHuman);
        out.writeInt(this.level);
        out.writeInt(this.strategy);
        out.writeInt(this.turnCounter);
        out.writeInt(this.targetType);
        out.writeInt(this.targetSlot);
        out.writeInt(this.targetPlayer);
        out.writeInt(this.side);
        for (i = 0; i < 2; i++) {
            out.writeInt(this.sideValues[i]);
        }
        out.writeInt(this.valueSum);
    }

    public final void endTurn() {
        // A jailed player adds a turn here; a player only marked with -2 is set back to -1, so the
        // mark lasts until the end of the turn.
        if (isJailed()) {
            incrementJailTurns();
        } else if (isSentToJail()) {
            releaseFromJail();
        }
        this.passedGo = false;
        this.turnCounter++;
        this.cachedValue = -1;
        this.hasPendingMove = false;
        // Clearing lastTarget lets tryTransfer approach each rival again next turn.
        this.lastTarget = -1;
    }

    /**
     * Hands this player's holdings on when it leaves the game. The heir is the recorded payee when
     * there is both a player payee and unpaid debt; otherwise it is -1, or -2 when rules are not 0
     * and GameState.canAutoPlay is false. Cash and properties are moved to the heir, held cards go
     * back locked, and the player ends with eliminated set.
     */
    public final void resolveProperties() {
        int heir = -1;
        // A debt of zero or less, or a bank payee, means no player creditor exists.
        if (this.ownedProperty == -1 || this.debt <= 0) {
            this.ownedProperty = -1;
            this.eliminated = true;
            if (GameState.getRules() != 0 && !GameState.canAutoPlay()) {
                heir = -2;
            }
            this.eliminated = false;
        } else {
            heir = this.ownedProperty;
        }
        // Remaining cash goes to the heir through a transfer from -1, but only when the heir is a
        // player.
        if (this.cash > 0 && heir > -1) {
            GameState.applyTransfer(-1, heir, this.cash, false);
        }
        for (int i = 0; i < 40; i++) {
            if (GameState.getOwner(i) == this.playerIndex) {
                // Houses are cleared on unmortgaged lots and on every lot going to -1 or -2, with
                // settlePayments run on the group first when houses are standing.
                if (!GameState.isMortgaged(i) || heir == -1 || heir == -2) {
                    if (GameState.getHouses(i) > 0) {
                        GameState.settlePayments(GameState.getPropertyType(i));
                    }
                    GameState.setHouses(i, 0);
                }
                GameState.setOwner(heir, i);
                GameState.setMoveBonus(i, 0);
                // A player heir taking a mortgaged lot pays a tenth of its mortgage value to -1;
                // with a mortgage of 1000 that is 100.
                if (GameState.isMortgaged(i) && heir > -1) {
                    GameState.applyTransfer(heir, -1, GameState.getMortgage(i) / 10, false);
                }
            }
        }
        for (int i2 = 0; i2 < 2; i2++) {
            if (this.pendingFlags[i2]) {
                this.pendingFlags[i2] = false;
                GameState.setLocked(i2, true);
            }
        }
        // Positive cash becomes -1 so isBankrupt reports true afterwards; zero or negative cash is
        // left as it is.
        if (this.cash > 0) {
            this.cash = -1;
        }
        this.eliminated = true;
    }

    /**
     * No floor is applied, so the returned balance may be negative.
     */
    public final int addCash(int amount) {
        this.cash += amount;
        return this.cash;
    }

    /**
     * A negative amount is always affordable, and cash equal to the amount is enough: with cash
     * 100, amounts 100 and -50 both give true, while 101 gives false.
     */
    public final boolean canAfford(int amount) {
        if (this.cash < amount && amount >= 0) {
            return false;
        }
        return true;
    }

    /**
     * Zero cash is not bankrupt; only a balance below zero is.
     */
    public final boolean isBankrupt() {
        if (this.cash < 0) {
            return true;
        }
        return false;
    }

    /**
     * Counts each owned lot at its getPrice value plus houses at their full cost, while
     * assetValue uses getMortgage and half the house cost.
     */
    public final int netWorth() {
        int worth = this.cash;
        for (int i = 0; i < 40; i++) {
            if (GameState.getOwner(i) == this.playerIndex) {
                worth += GameState.getPrice(i);
                if (GameState.getHouses(i) > 0) {
                    worth += GameState.getHouses(i) * GameState.getHouseCost(i);
                }
            }
        }
        return worth;
    }

    /**
     * Counts cash, plus the mortgage value of each unmortgaged owned lot, plus half the house cost
     * per house rounded down by the shift (a cost of 150 adds 75 per house). Mortgaged lots add
     * only their houses. tryRaiseCash compares this figure with the amount it needs before it
     * starts selling.
     */
    public final int assetValue() {
        int worth = this.cash;
        for (int i = 0; i < 40; i++) {
            if (GameState.getOwner(i) == this.playerIndex) {
                if (!GameState.isMortgaged(i)) {
                    worth += GameState.getMortgage(i);
                }
                if (GameState.getHouses(i) > 0) {
                    worth += GameState.getHouses(i) * (GameState.getHouseCost(i) >> 1);
                }
            }
        }
        return worth;
    }

    /**
     * Computed once and then held until endTurn or reset sets the cache back to -1.
     */
    public final int getValue() {
        if (this.cachedValue == -1) {
            this.cachedValue = getBaseValue();
        }
        return this.cachedValue;
    }

    /**
     * Constant 2000, also used by collectStartBonus, getIncome and the square-4 case of
     * estimateLanding.
     */
    public static int getBaseValue() {
        return 2000;
    }

    /**
     * Pays 2000 from this player to -1, caches it as the value, records -1 as payee, and passes
     * the same amount to GameState.addPending.
     */
    public final int collectStartBonus() {
        int bonus = getBaseValue();
        this.cachedValue = bonus;
        GameState.applyTransfer(this.playerIndex, -1, bonus, false);
        this.ownedProperty = -1;
        GameState.addPending(bonus);
        return bonus;
    }

    /**
     * Same steps as collectStartBonus, with the amount taken from GameState.getTickInterval and no
     * change to the cached value.
     */
    public final int collectBonus() {
        int bonus = GameState.getTickInterval();
        GameState.applyTransfer(this.playerIndex, -1, bonus, false);
        this.ownedProperty = -1;
        GameState.addPending(bonus);
        return bonus;
    }

    /**
     * Takes the full amount from cash even when it is not covered, so the payee receives only what
     * cash covered and the rest is recorded as debt. Example: cash 300, amount 500 gives debt 200,
     * cash -200, the payee gets 300 and 300 is returned. A payee of -1 receives nothing here.
     */
    public final int payTo(int to, int amount) {
        if (amount > this.cash) {
            this.debt = amount - this.cash;
        } else {
            this.debt = 0;
        }
        addCash(-amount);
        if (-1 != to) {
            GameState.getPlayer(to).payOwner(amount - this.debt);
        }
        // Recording the payee lets later payOwner calls send the uncovered part on to it.
        this.ownedProperty = to;
        return amount - this.debt;
    }

    /**
     * Adds the income, then forwards as much of it as the debt still needs to the recorded payee,
     * which may forward again through its own payOwner. Cash is not reduced again because payTo
     * already subtracted the full amount. Example: debt 200, income 150 forwards 150 and leaves
     * 50; a further income of 100 forwards 50 and clears the debt.
     */
    public final int payOwner(int amount) {
        addCash(amount);
        if (this.debt >= amount && this.debt > 0) {
            if (this.ownedProperty >= 0) {
                GameState.getPlayer(this.ownedProperty).payOwner(amount);
            }
            this.debt -= amount;
        } else if (amount > this.debt && this.debt > 0) {
            if (this.ownedProperty >= 0) {
                GameState.getPlayer(this.ownedProperty).payOwner(this.debt);
            }
            this.debt = 0;
        }
        return amount;
    }

    /**
     * Jumps straight to the square, so no pass-start transfer is made and passedGo is cleared.
     */
    public final void moveTo(int dest) {
        this.lastPosition = this.position;
        this.position = dest;
        this.passedGo = false;
    }

    public final int move(int steps) {
        this.lastPosition = this.position;
        // Wraps at 40: from 36, a move of 7 lands on 3.
        this.position = (this.position + steps) % 40;
        GameState.setBonusPending(false);
        // The pending-move flag stays clear after doubles, unless the player is marked for jail.
        if (!GameState.isDoubles() || isSentToJail()) {
            this.hasPendingMove = true;
        }
        // A lower new square means the move wrapped past square 0, so -1 pays this player
        // GameState.getTurnTime with the final flag true.
        if (this.lastPosition > this.position) {
            GameState.applyTransfer(-1, this.playerIndex, GameState.getTurnTime(), true);
            this.passedGo = true;
        } else {
            this.passedGo = false;
        }
        return this.position;
    }

    public final boolean justPassedGo() {
        // Needs a wrap on the last move, a lower new square and the player not jailed; moveTo and
        // goToJail clear passedGo, so their jumps never count.
        if (!this.passedGo || this.lastPosition <= this.position || isJailed()) {
            return false;
        }
        return true;
    }

    public final boolean isJailed() {
        if (this.jailTurns >= 0) {
            return true;
        }
        return false;
    }

    public final boolean isSentToJail() {
        // Only the -2 mark set by markForJail counts; a player in jail (0 or more) is not
        // included.
        if (this.jailTurns == -2) {
            return true;
        }
        return false;
    }

    public final boolean hasJailCard() {
        if (this.pendingFlags[0] || this.pendingFlags[1]) {
            return true;
        }
        return false;
    }

    public final boolean isPending(int slot) {
        return this.pendingFlags[slot];
    }

    public final boolean isLongJailed() {
        // True from the third counted jail turn onward, when needsBailout stops rolling chances.
        if (this.jailTurns >= 3) {
            return true;
        }
        return false;
    }

    public final void requestMove() {
        this.hasPendingMove = true;
    }

    public final void releaseFromJail() {
        this.jailTurns = -1;
    }

    /**
     * Sets the position directly to square 10 rather than calling move, so no pass-start payment
     * can happen.
     */
    public final void goToJail() {
        this.jailTurns = 0;
        this.passedGo = false;
        this.lastPosition = this.position;
        this.position = 10;
        this.hasPendingMove = true;
    }

    public final void markForJail() {
        this.jailTurns = -2;
    }

    /**
     * Charges 500 to -1 and releases; with allowDebt the fine is taken even if cash goes negative,
     * otherwise it returns false unless cash is at least 500.
     */
    public final boolean payJailFine(boolean allowDebt) {
        if (!allowDebt && !canAfford(500)) {
            return false;
        }
        GameState.applyTransfer(this.playerIndex, -1, 500, false);
        releaseFromJail();
        return true;
    }

    /**
     * Spends a get-out-of-jail card to leave, using slot 1 first, and hands it back to the shared
     * pool locked.
     */
    public final boolean useJailCard() {
        if (!hasJailCard()) {
            return false;
        }
        releaseFromJail();
        int slot = 0;
        if (this.pendingFlags[1]) {
            slot = 1;
        }
        this.pendingFlags[slot] = false;
        GameState.setLocked(slot, true);
        return true;
    }

    public final void setPending(int slot, boolean val) {
        this.pendingFlags[slot] = val;
    }

    /**
     * Only meaningful while jailed; endTurn calls it once per turn for a jailed player.
     */
    public final void incrementJailTurns() {
        this.jailTurns++;
    }

    public final boolean canAffordProperty(int slot) {
        // -1 stands for the square the player is on, as in payRent and buyProperty.
        if (slot == -1) {
            slot = this.position;
        }
        return canAfford(GameState.getPrice(slot));
    }

    /**
     * Pays the owner GameState.getPropertyRent for the slot whatever the cash balance, and returns
     * true in every case.
     */
    public final boolean payRent(int slot) {
        if (slot == -1) {
            slot = this.position;
        }
        int owner = GameState.getOwner(slot);
        int rent = GameState.getPropertyRent(slot);
        GameState.applyTransfer(this.playerIndex, owner, rent, false);
        return true;
    }

    public final void buyProperty(int slot) {
        if (slot == -1) {
            slot = this.position;
        }
        int price = GameState.getPrice(slot);
        // Returns without any effect when cash is below the price.
        if (!canAfford(price)) {
            return;
        }
        GameState.applyTransfer(this.playerIndex, -1, price, false);
        // Stores the purchase price on the slot; getAdjustedValue later reads it back as a lower
        // limit on its valuation.
        GameState.setMoveBonus(slot, price);
        GameState.setOwnerIf(this.playerIndex, slot, true);
    }

    public final boolean owns(int slot) {
        if (GameState.getOwner(slot) == this.playerIndex) {
            return true;
        }
        return false;
    }

    /**
     * Only an owned, unmortgaged lot with no houses can be mortgaged; -1 then pays the mortgage
     * value and settlePayments runs on the group before the flag is set.
     */
    public final boolean mortgageProperty(int slot) {
        if (!owns(slot) || GameState.isMortgaged(slot) || GameState.getHouses(slot) != 0) {
            return false;
        }
        int price = GameState.getMortgage(slot);
        GameState.applyTransfer(-1, this.playerIndex, price, false);
        GameState.settlePayments(GameState.getPropertyType(slot));
        GameState.setMortgaged(slot, true);
        return true;
    }

    /**
     * With a mortgage value of 605 the redeem price is 605 + 60 = 665, since the tenth is rounded
     * down; the call fails unless the lot is owned, mortgaged and affordable.
     */
    public final boolean unmortgageProperty(int slot) {
        // redeeming costs the price plus ten percent
        int price = GameState.getMortgage(slot) + GameState.getMortgage(slot) / 10;
        if (owns(slot) && GameState.isMortgaged(slot) && canAfford(price)) {
            GameState.applyTransfer(this.playerIndex, -1, price, false);
            GameState.setMortgaged(slot, false);
            return true;
        }
        return false;
    }

    /**
     * Always acts on the current square; declining still calls setOwnerIf, with false.
     */
    public final void decideBuy(boolean buy) {
        int slot = this.position;
        if (buy) {
            buyProperty(slot);
        } else {
            GameState.setOwnerIf(this.playerIndex, slot, false);
        }
    }

    /**
     * Turning a player human also moves it to strategy 2; turning it back to computer keeps the
     * current strategy.
     */
    public final void setHuman(boolean val) {
        this.isHuman = val;
        if (this.isHuman) {
            setStrategy(2);
        }
    }

    public final void setStrategy(int s) {
        this.level = s;
        this.strategy = s;
    }

    /**
     * Judges the open trade from this player's side and returns 9 to refuse, 8 to accept, or 10
     * when it changed the trade into a counter-offer it would accept. The result is also stored
     * with GameState.setTradeAccepted for this side.
     */
    public final int evaluateTrade() {
        int need;
        int i;
        int side2 = 0;
        int opp2 = 1;
        boolean reject = false;
        // A player that is not one of the two trade parties refuses at once.
        if (GameState.getTradePlayer(0) != this.playerIndex) {
            side2 = 1;
            opp2 = 0;
            if (GameState.getTradePlayer(1) != this.playerIndex) {
                return 9;
            }
        }
        int i2 = 0;
        while (i2 < 40) {
            // Any offered lot that belongs to a group this player owns completely forces a
            // refusal.
            if (!GameState.isTradeProperty(i2) || GameState.getOwner(i2) != this.playerIndex || !GameState.ownsAll(GameState.getPropertyType(i2), this.playerIndex)) {
                i = i2;
            } else {
                i = i2;
                reject = true;
            }
            i2 = i + 1;
        }
        // Against a human, cash this player would pay must leave the reserve intact. A positive
        // trade cash is paid by side 0 and a negative one by side 1, matching how computeBalance
        // adds it.
        if (GameState.getTradePlayerObject(opp2).isHuman) {
            int reserve = getReserve();
            if (side2 == 0 && GameState.getTradeCash() > 0) {
                if (!canAfford(reserve + GameState.getTradeCash())) {
                    reject = true;
                }
            } else if (side2 == 1 && GameState.getTradeCash() < 0 && !canAfford(reserve - GameState.getTradeCash())) {
                reject = true;
            }
        }
        if (GameState.getChanceValue(26, this.strategy) != 0) {
            int myGroups = GameState.countOwned(this.playerIndex);
            int oppGroups = GameState.countOwned(GameState.getTradePlayer(opp2));
            int offered = GameState.countTradeProperties(opp2);
            // With chance value 26 set, a trade in which the other side offers no lots is refused
            // when that side owns at least twice as many as this player; counts of 3 and 6 refuse.
            if (offered <= 0 && oppGroups >= myGroups << 1) {
                reject = true;
            }
        }
        int diff = computeBalance();
        // The tolerance is the smaller of half of either side's value and chance value 1.
        int fairness = Math.min(Math.min(this.sideValues[0] >> 1, this.sideValues[1] >> 1), GameState.getChanceValue(1, this.strategy));
        // Refuses when the other side gives less than valueSum, or when this side gives at least
        // as much as it gets and the gap reaches the tolerance. Example: side values 1000 for this
        // side and 1200 for the other, valueSum 900: 1200 is not below 900 and 1000 is not at
        // least 1200, so the answer is 8.
        if (reject || this.sideValues[opp2] < this.valueSum || (this.sideValues[side2] >= this.sideValues[opp2] && Math.abs(diff) >= fairness)) {
            need = 9;
        } else {
            need = 8;
        }
        // A counter-offer is tried only once per deal (inDeal) and never after a hard refusal; the
        // trade is saved first so it can be restored, and its cash is cleared before re-balancing.
        if (need == 9 && !this.inDeal && !reject) {
            GameState.saveTrade();
            this.inDeal = true;
            GameState.clampTradeCash(0);
            computeBalance();
            boolean bal = false;
            if (this.sideValues[side2] < this.sideValues[opp2]) {
                balanceCash(true);
                bal = true;
            } else {
                // When this side already gives more, it asks for one more lot from a group where
                // it lacks one, or else two, unless it is itself offering a lot from that group.
                int cand = findCandidate(1, GameState.getTradePlayer(opp2));
                if (cand == 0) {
                    cand = findCandidate(2, GameState.getTradePlayer(opp2));
                }
                if (cand != 0 && !ownsOnGroup(GameState.getPropertyType(cand))) {
                    GameState.setTradeProperty(cand, true);
                }
                balanceCash(true);
                bal = true;
            }
            computeBalance();
            // The counter-offer is dropped when this side would give nothing or less than a
            // quarter of what the other side gives.
            if (this.sideValues[this.side] == 0 || this.sideValues[this.side] < this.sideValues[opp2] >> 2) {
                bal = false;
            }
            // The recursive call runs with inDeal set, so it cannot start a further counter-offer;
            // anything but 8 restores the saved trade.
            if (!bal || evaluateTrade() != 8) {
                need = 9;
                GameState.restoreTrade();
            } else {
                need = 10;
            }
        }
        // Both 8 and 10 are recorded as accepted.
        GameState.setTradeAccepted(side2, need != 9);
        return need;
    }

    /**
     * Works out this player's bid in the running auction and places it, returning 15 for a pass
     * (bid -1), 13 when the bid relies on raising cash later, and 14 otherwise.
     */
    public final int placeBid() {
        int result;
        boolean canCover = false;
        int cash2;
        int slot = GameState.getAuctionProperty();
        int value = getPropertyValue(slot, this.playerIndex);
        int halfValue = value >> 1;
        // The bid starts from the lot's value plus a random term: for a value of 800, half is 400,
        // so the term is nextRandom(400) minus 100.
        int noise = (-(halfValue >> 2)) + ResourceManager.nextRandom(halfValue);
        int reserveNeed = getReserve() >> 2;
        int fallback = value * GameState.getChanceValue(27, this.strategy) / 100;
        int bid = value + noise;
        int maxOpp = 0;
        // maxOpp ends as the largest cash of any active rival whose bid is not -1.
        for (int i = 0; i < GameState.getPlayerCount(); i++) {
            if (i != this.playerIndex && !GameState.getPlayer(i).eliminated && GameState.getBid(i) != -1 && GameState.getPlayer(i).cash > maxOpp) {
                maxOpp = GameState.getPlayer(i).cash;
            }
        }
        cash2 = bid;
        // If the bid plus a quarter of the reserve is too much, either the bid is kept and later
        // funded by selling (canCover, when chance value 32 is set, the bid is over cash and a
        // rival is richer, or the group lacks only one and a rival has over half this cash), or it
        // is cut to the larger of cash less that quarter and the smaller of cash and the chance-27
        // percentage of the value.
        if (!canAfford(bid + reserveNeed)) {
            if (GameState.getChanceValue(32, this.strategy) != 0 && !canAfford(bid)) {
                int type = GameState.getPropertyType(slot);
                if (maxOpp > this.cash || (GameState.countNotOwner(type, this.playerIndex) == 1 && maxOpp > (this.cash >> 1))) {
                    canCover = true;
                }
            } else {
                cash2 = Math.max(this.cash - reserveNeed, Math.min(this.cash, fallback));
            }
        }
        if (!canAfford(cash2) && !canCover) {
            cash2 = this.cash;
        }
        // Under rules 2 the bid must beat the best bid by at least 10. A bid less than twice that
        // mark climbs a quarter of the way from the best bid, capped at best + 500 and floored at
        // best + 10: best 1000 and bid 1600 give 1000 + 150 = 1150. Larger bids are halved and,
        // with chance value 28, held to one over maxOpp but at least one over the best bid.
        if (GameState.getRules() == 2) {
            int rule4Threshold = GameState.getBestBid() + 10;
            if (cash2 > rule4Threshold) {
                if (rule4Threshold > cash2 >> 1) {
                    int cap = GameState.getBestBid() + 500;
                    cash2 = GameState.getBestBid() + ((cash2 - GameState.getBestBid()) >> 2);
                    if (cash2 > cap) {
                        cash2 = cap;
                    }
                    if (rule4Threshold > cash2) {
                        cash2 = rule4Threshold;
                    }
                } else {
                    cash2 >>= 1;
                    if (GameState.getChanceValue(28, this.strategy) != 0) {
                        if (cash2 > maxOpp) {
                            cash2 = maxOpp + 1;
                        }
                        if (GameState.getBestBid() > cash2) {
                            cash2 = GameState.getBestBid() + 1;
                        }
                    }
                }
            } else if (cash2 < GameState.getBestBid()) {
                // A bid at or under best + 10 that is also below the best bid becomes -1.
                cash2 = -1;
            }
        }
        if (!canAfford(cash2)) {
            // A failed critical cash raise withdraws canCover, and an unaffordable bid then falls
            // back to all of this player's cash.
            if (canCover && tryRaiseCash(cash2, true) == -1) {
                canCover = false;
            }
            if (!canAfford(cash2)) {
                cash2 = this.cash;
            }
        }
        // Under rules 1 a bid equal to the highest bid on record is lowered by one; 700 against
        // 700 becomes 699.
        if (GameState.getRules() == 1) {
            int highest = -1;
            for (int i3 = 0; i3 < GameState.getPlayerCount(); i3++) {
                if (GameState.getBid(i3) > highest) {
                    highest = GameState.getBid(i3);
                }
            }
            if (cash2 == highest) {
                cash2--;
            }
        }
        // A bid that does not beat this player's earlier bid, is zero or less, or under rules 2
        // does not beat the best bid, becomes a pass.
        if (cash2 <= GameState.getBid(this.playerIndex) || cash2 <= 0 || (GameState.getRules() == 2 && cash2 <= GameState.getBestBid())) {
            GameState.placeBid(this.playerIndex, -1);
            return 15;
        }
        GameState.placeBid(this.playerIndex, cash2);
        if (canCover) {
            result = 13;
        } else {
            result = 14;
        }
        return result;
    }

    /**
     * Picks this player's next step and returns a code for it: 0 nothing to do, 1 or 2 left jail,
     * 3 offer waiting for a human, 4 trade done, 5 built, 6 cash raised, 7 ended or failed, and 11
     * or 12 from decidePropertyAction; -1 is possible when a trade falls through.
     */
    public final int decideAction() {
        int result = -1;
        if (!isBankrupt()) {
            if (needsBailout()) {
                // A held card is used before any money is spent; failing that, buying a card from
                // a rival is tried before paying the fine.
                if (hasJailCard()) {
                    useJailCard();
                    result = 2;
                } else {
                    int result2 = tryTransfer();
                    result = result2;
                    // 4 means the card purchase was offered to a computer rival, so its answer is
                    // fetched now; 3 is returned unchanged for a human rival to answer.
                    if (result == 4) {
                        result = finishTrade();
                    } else if (result == -1) {
                        // When the fine cannot be paid, selling assets comes first; if that
                        // succeeds the call returns 6 and the fine is left for the next call,
                        // otherwise the fine is taken into debt.
                        if (!canAfford(500)) {
                            if (tryRaiseCash(500, false) == 6) {
                                return 6;
                            }
                            payJailFine(true);
                            return 7;
                        }
                        payJailFine(true);
                        if (!isBankrupt()) {
                            result = 1;
                        } else if (tryRaiseCash(0, false) == 6) {
                            return 1;
                        } else {
                            return 7;
                        }
                    }
                }
            } else if (GameState.isBuyOffered()) {
                result = decidePropertyAction(-1);
            } else if (!this.hasPendingMove) {
                result = 0;
            } else {
                // After moving, an exchange is tried first, then building through tryTrade.
                int result3 = tryExchange();
                if (result3 != -1) {
                    if (result3 == 4) {
                        result = finishTrade();
                    } else if (result3 == 3) {
                        result = 3;
                    }
                } else if (tryTrade() == 5) {
                    result = 5;
                } else {
                    result = 7;
                }
            }
        } else if (tryRaiseCash(0, false) == 6) {
            return 6;
        } else {
            return 7;
        }
        return result;
    }

    /**
     * This branch runs only for a computer player. Returns 11 for buy, 12 for decline, and 6
     * when cash was raised first.
     */
    public final int decidePropertyAction(int slot) {
        int result = -1;
        if (slot == -1) {
            slot = this.position;
        }
        // Human players get -1 here and choose through decideBuy directly.
        if (!this.isHuman) {
            boolean buy = false;
            if (canAffordProperty(slot)) {
                // With chance value 32 set and rules not 0, an affordable lot is bought only if
                // some active rival can afford half its price.
                if (GameState.getChanceValue(32, this.strategy) != 0 && GameState.getRules() != 0) {
                    int i3 = 0;
                    while (true) {
                        if (i3 >= GameState.getPlayerCount()) {
                            break;
                        } else if (i3 != this.playerIndex && !GameState.getPlayer(i3).eliminated && GameState.getPlayer(i3).canAfford(GameState.getPrice(slot) >> 1)) {
                            buy = true;
                            break;
                        } else {
                            i3++;
                        }
                    }
                } else if (GameState.countNotOwner(GameState.getPropertyType(slot), this.playerIndex) == 1) {
                    buy = true;
                } else if (GameState.getChanceValue(33, this.strategy) <= ResourceManager.nextRandom(100)) {
                    buy = true;
                }
            } else if (GameState.getChanceValue(31, this.strategy) != 0 && GameState.countNotOwner(GameState.getPropertyType(slot), this.playerIndex) == 1) {
                int bid = 0;
                boolean oppRich = true;
                if (GameState.getChanceValue(32, this.strategy) == 0 || GameState.getRules() == 0) {
                    bid = GameState.getPrice(slot);
                } else {
                    oppRich = false;
                    for (int i4 = 0; i4 < GameState.getPlayerCount(); i4++) {
                        int playerCash = GameState.getPlayer(i4).cash;
                        if (i4 != this.playerIndex && !GameState.getPlayer(i4).eliminated && playerCash > this.cash) {
                            oppRich = true;
                        }
                        if (playerCash > bid) {
                            bid = playerCash;
                        }
                    }
                    bid++;
                }
                if (oppRich) {
                    if (bid > GameState.getPrice(slot)) {
                        bid = GameState.getPrice(slot);
                    }
                    // When the critical cash raise works, 6 is returned without buying so the
                    // caller asks again.
                    if (tryRaiseCash(bid, true) != -1) {
                        return 6;
                    }
                }
            }
            decideBuy(buy);
            int answer = 11;
            if (!buy) {
                answer = 12;
            }
            result = answer;
        }
        return result;
    }

    /**
     * Builds houses while keeping the reserve, returning 5 when the build transaction was
     * committed and -1 otherwise. Groups are tried in getAltValue order from 8 down to 1; the
     * first fully owned group whose findPrevOfType slot is not a hotel, and has a rival nearby
     * when chance value 0 is set, is chosen. Without such a group it falls back to tryTradeWithin
     * with twice the reserve.
     */
    public final int tryTrade() {
        int slot;
        int none = -1;
        int reserve = getReserve();
        // Cash at or below the reserve stops building.
        if (this.cash <= reserve) {
            return -1;
        }
        int type = 0;
        int a = 8;
        while (true) {
            if (a < 1) {
                slot = none;
                break;
            }
            int type2 = GameState.getAltValue(a, this.strategy);
            if (GameState.ownsAll(type2, this.playerIndex) && !GameState.isHotel(GameState.findPrevOfType(type2, 0)) && (GameState.getChanceValue(0, this.strategy) == 0 || hasNearbyPlayer(type2))) {
                int slot2 = GameState.findPrevOfType(type2, 0);
                type = type2;
                slot = slot2;
                break;
            }
            a--;
        }
        if (type != 0 && slot >= 0) {
            GameState.beginTransaction(this.playerIndex);
            int houseCount = 0;
            boolean built = true;
            // The value buildHouse returns with false is taken as the next step's cost and added
            // to the reserve.
            int cost = GameState.buildHouse(slot, false) + reserve;
            while (true) {
                if (!canAfford(cost) || !built) {
                    break;
                } else if (GameState.buildHouse(slot, true) == 0) {
                    built = false;
                    break;
                } else {
                    houseCount++;
                    cost = reserve + GameState.getPendingPayment() + GameState.buildHouse(slot, false);
                }
            }
            // If building stopped for lack of cash after at least one house and the pending total
            // now eats into the reserve, one house is sold back.
            if (!(!built || houseCount <= 0 || canAfford(reserve + GameState.getPendingPayment()))) {
                GameState.sellHouse(slot, true);
            }
            int result = -1;
            // The whole transaction is cancelled unless GameState reports pending moves and an
            // affordable payment.
            if (!GameState.hasPendingMoves() || !GameState.canAffordPayment()) {
                GameState.cancelTransaction();
            } else if (GameState.commitTransaction()) {
                result = 5;
            }
            return result;
        } else {
            return tryTradeWithin(reserve << 1);
        }
    }

    /**
     * Scans slots 39 down to 0 and, for each of this player's mortgaged slots whose mortgage value
     * still leaves the cushion plus the pending total covered, calls buildHouse on it (with a
     * rival nearby when chance value 0 is set). Returns 5 if one call returned non-zero and the
     * commit worked, otherwise cancels or fails with -1.
     */
    public final int tryTradeWithin(int cushion) {
        boolean built = false;
        GameState.beginTransaction(this.playerIndex);
        for (int i = 39; i >= 0; i--) {
            int cost = cushion + GameState.getPendingPayment() + GameState.getMortgage(i);
            if (GameState.getOwner(i) == this.playerIndex && GameState.isMortgaged(i) && canAfford(cost) && (GameState.getChanceValue(0, this.strategy) == 0 || hasNearbyPlayerAt(i))) {
                if (GameState.buildHouse(i, true) != 0) {
                    built = true;
                }
            }
        }
        int result = -1;
        if (!built) {
            GameState.cancelTransaction();
        } else if (GameState.commitTransaction()) {
            result = 5;
        }
        return result;
    }

    /**
     * Proposes swapping this player's lots for one lot that helps complete a group. It returns 3
     * when the offer waits for a human owner, 4 for a computer owner, and -1 after resetting the
     * trade when no acceptable offer is found.
     */
    public final int tryExchange() {
        // Nothing is tried until more turns than chance value 2 have passed, and groups lacking
        // two lots are only looked at after chance value 4.
        if (this.turnCounter <= GameState.getChanceValue(2, this.strategy)) {
            return -1;
        }
        int offered = 0;
        int offerValue = 0;
        int slot2 = findCandidate(1, -2);
        if (slot2 == 0) {
            if (this.turnCounter > GameState.getChanceValue(4, this.strategy)) {
                slot2 = findCandidate(2, -2);
            }
            if (slot2 == 0) {
                return -1;
            }
        }
        int owner = GameState.getOwner(slot2);
        int type = GameState.getPropertyType(slot2);
        this.turnCounter = 0;
        boolean found = false;
        int fullValue = getPropertyValue(slot2, this.playerIndex);
        // Offers are built in a window from half to one and a half times the target's value, with
        // extras only below the chance-21 percentage. Example: value 1000 gives 500 to 1500 and,
        // at 120, a cap of 1200; lots worth 600 then 400 add up to 1000, and a further 300 would
        // reach 1300 and is skipped.
        int minValue = fullValue >> 1;
        int maxValue = fullValue + (fullValue >> 1);
        int valueCap = fullValue * GameState.getChanceValue(21, this.strategy) / 100;
        GameState.startTrade(owner, this.playerIndex);
        GameState.setTradeProperty(slot2, true);
        for (int pass = 0; pass < 2 && !found; pass++) {
            for (int i = 0; i < 40; i++) {
                // Only lots from other groups that this player does not fully own are offered.
                if (GameState.getOwner(i) == this.playerIndex && GameState.getPropertyType(i) != type && !GameState.ownsAll(GameState.getPropertyType(i), this.playerIndex)) {
                    int val = getPropertyValue(i, this.playerIndex) + offerValue;
                    if (val >= minValue && val <= maxValue && (!found || val < valueCap)) {
                        offerValue = val;
                        found = true;
                        offered++;
                        GameState.setTradeProperty(i, true);
                    }
                }
            }
            // The second pass drops the lower bound, so smaller lots can be offered when no single
            // one reached half the value.
            minValue = 0;
        }
        balanceCash(false);
        // The offer is kept only if this player would accept it and gives at least a quarter of
        // what it gets.
        if (evaluateTrade() != 8 || this.sideValues[this.side] <= 0) {
            GameState.resetTrade();
            return -1;
        } else if (this.sideValues[this.side] < this.sideValues[this.side == 0 ? 1 : 0] >> 2) {
            GameState.resetTrade();
            return -1;
        } else {
            this.turnCounter = 0;
            this.targetType = type;
            // targetSlot is remembered so that findCandidate skips that slot for a
            // while afterwards.
            this.targetSlot = slot2;
            this.targetPlayer = owner;
            if (GameState.getPlayer(owner).isHuman) {
                return 3;
            }
            return 4;
        }
    }

    /**
     * Returns the first slot, in getAltValue group order from 8 down to 1, owned by another player
     * (or by owner, unless owner is -2) in a group whose countNotOwner equals match and where this
     * player holds a lot. A group is passed over when one of this player's lots there has a
     * GameState.getMoveCounter value under chance value 25. The slot must reach that value itself
     * and not already be in the open trade. 0 means none was found, so slot 0 can never be
     * returned.
     */
    public final int findCandidate(int match, int owner) {
        int slot = 0;
        for (int a = 8; a >= 1; a--) {
            int type = GameState.getAltValue(a, this.strategy);
            if (GameState.countNotOwner(type, this.playerIndex) == match && GameState.countOfType(type, this.playerIndex) > 0) {
                int cand = 0;
                int count = GameState.countTypeProperties(type);
                for (int i = 0; i < count; i++) {
                    cand = GameState.findNextOfType(type, cand);
                    int st = GameState.getOwner(cand);
                    if (st == this.playerIndex && GameState.getMoveCounter(cand) < GameState.getChanceValue(25, this.strategy)) {
                        slot = 0;
                        break;
                    } else if (slot == 0 && st != this.playerIndex && st > -1 && (owner == -2 || owner == st) && GameState.getMoveCounter(cand) >= GameState.getChanceValue(25, this.strategy) && (!GameState.isTradeOpen() || !GameState.isTradeProperty(cand)) && (cand != this.targetSlot || this.turnCounter > GameState.getChanceValue(3, this.strategy))) {
                        slot = cand;
                    }
                }
                if (slot != 0) {
                    return slot;
                }
            }
        }
        return slot;
    }

    /**
     * Decides whether a jailed player leaves jail now. On the third jail turn or later it is yes
     * only with a move pending; before that, a pending move means no. Otherwise it needs a held
     * card or 500 in cash, a card plus an earlier approach this turn means yes, and the rest is
     * chance: yes when nextRandom(100) does not exceed chance value 7 plus countOwned(-1) times
     * chance value 8, plus chance value 9 with a card.
     */
    public final boolean needsBailout() {
        if (!isJailed()) {
            return false;
        }
        if (isLongJailed()) {
            if (this.hasPendingMove) {
                return true;
            }
            return false;
        } else if (this.hasPendingMove) {
            return false;
        } else {
            if (!hasJailCard() && !canAfford(500)) {
                return false;
            }
            if (hasJailCard() && this.lastTarget != -1) {
                return true;
            }
            int owned = GameState.countOwned(-1);
            int threshold = GameState.getChanceValue(7, this.strategy) + owned * GameState.getChanceValue(8, this.strategy);
            if (hasJailCard()) {
                threshold += GameState.getChanceValue(9, this.strategy);
            }
            if (ResourceManager.nextRandom(100) > threshold) {
                return false;
            }
            return true;
        }
    }

    /**
     * Offers 300 to a player holding a jail card. lastTarget makes sure each rival is
     * approached only once per turn.
     */
    public final int tryTransfer() {
        // Only a player without a card tries this, and only with chance value 10 set.
        if (hasJailCard() || GameState.getChanceValue(10, this.strategy) == 0) {
            return -1;
        }
        int opp = -1;
        for (int i = 0; i < GameState.getPlayerCount(); i++) {
            if (i != this.playerIndex && i != this.lastTarget && GameState.getPlayer(i).hasJailCard()) {
                opp = i;
                break;
            }
        }
        // A found rival numbered at or below lastTarget is not approached.
        if (opp == -1 || opp <= this.lastTarget) {
            return -1;
        }
        if (!canAfford(300)) {
            return -1;
        }
        this.lastTarget = opp;
        GameState.startTrade(opp, this.playerIndex);
        // -300 makes side 1 the payer under the sign rule computeBalance uses.
        GameState.clampTradeCash(-300);
        int p = 0;
        while (true) {
            if (p >= 2) {
                break;
            } else if (GameState.getPlayer(opp).isPending(p)) {
                GameState.setTradeAgreed(p, true);
                break;
            } else {
                p++;
            }
        }
        if (evaluateTrade() != 8) {
            GameState.resetTrade();
            return -1;
        }
        this.targetPlayer = opp;
        this.inDeal = true;
        // Returns 3 for a human rival, who answers later, or 4 for a computer rival, which
        // finishTrade asks right away.
        if (GameState.getPlayer(opp).isHuman) {
            return 3;
        }
        return 4;
    }

    public final boolean hasNearbyPlayer(int type) {
        int rEnd;
        int rStart;
        int count = GameState.countTypeProperties(type);
        int prop2 = 0;
        for (int i = 0; i < count; i++) {
            prop2 = GameState.findNextOfType(type, prop2);
            this.route[i] = prop2;
        }
        for (int i2 = 0; i2 < GameState.getPlayerCount(); i2++) {
            Player2 other = GameState.getPlayer(i2);
            if (i2 != this.playerIndex && !other.eliminated) {
                // The window runs from 9 squares before the group's first slot to 5 before its
                // last, moved by 40 when it falls below 0. Slots 1 and 3 give 32 to 38; slots 6, 8
                // and 9 give -3 to 4, which wraps to squares 37 to 39 and 0 to 4.
                int rStart2 = this.route[0] - 9;
                int rEnd2 = this.route[count - 1] - 5;
                if (rEnd2 < 0) {
                    rStart = rStart2 + 40;
                    rEnd = rEnd2 + 40;
                } else {
                    rStart = rStart2;
                    rEnd = rEnd2;
                }
                if (rStart < 0) {
                    int rStart3 = rStart + 40;
                    if (other.position >= rStart3 || other.position <= rEnd) {
                        return true;
                    }
                } else if (other.position >= rStart && other.position <= rEnd) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same test as hasNearbyPlayer for one slot, using pos - 9 to pos - 5: slot 3 gives 34 to 38,
     * and slot 7 gives 38, 39, 0, 1 and 2.
     */
    public final boolean hasNearbyPlayerAt(int pos) {
        int rStart;
        int rEnd;
        for (int i = 0; i < GameState.getPlayerCount(); i++) {
            Player2 other = GameState.getPlayer(i);
            if (i != this.playerIndex && !other.eliminated) {
                int rStart2 = pos - 9;
                int rEnd2 = pos - 5;
                if (rEnd2 < 0) {
                    rStart = rStart2 + 40;
                    rEnd = rEnd2 + 40;
                } else {
                    rStart = rStart2;
                    rEnd = rEnd2;
                }
                if (rStart < 0) {
                    int rStart3 = rStart + 40;
                    if (other.position >= rStart3 || other.position <= rEnd) {
                        return true;
                    }
                } else if (other.position >= rStart && other.position <= rEnd) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The largest of three amounts: the chance-29 percentage of getIncome, the estimateLanding
     * cost, and chance value 30 as a floor.
     */
    public final int getReserve() {
        return Math.max(Math.max((getIncome() * GameState.getChanceValue(29, this.strategy)) / 100, estimateLanding()), GameState.getChanceValue(30, this.strategy));
    }

    /**
     * Adds up the rent every rival-owned lot would charge (seven times it for type 11), plus 2000
     * and the tick interval, minus the pending amount when a pending kind is set. It divides the
     * total by 40, once per square, and takes away a sixth of GameState.getBaseTime.
     */
    public final int getIncome() {
        int income = 0;
        for (int i = 0; i < 40; i++) {
            if (GameState.getOwner(i) != this.playerIndex && GameState.getOwner(i) > -1) {
                if (GameState.getPropertyType(i) == 11) {
                    income += GameState.getRentWithOwner(i, GameState.getHouses(i)) * 7;
                } else {
                    income += GameState.getRentWithOwner(i, GameState.getHouses(i));
                }
            }
        }
        int income2 = income + getBaseValue() + GameState.getTickInterval();
        if (GameState.getPendingKind() != -1) {
            income2 -= GameState.getPendingAmount();
        }
        return 0 + (income2 / 40) - (GameState.getBaseTime() / 6);
    }

    public final int estimateLanding() {
        int value = 0;
        int move = 1;
        int d = 1;
        // weights each dice total by its likelihood: 2..7 rising, 8..12 falling
        for (int i2 = 2; i2 <= 12; i2++) {
            // Targets past 39 wrap, so from square 35 a total of 7 lands on 2.
            int a = this.position + i2;
            if (a >= 40) {
                a -= 40;
            }
            // Rival-owned lots charge their rent, with type 11 multiplied by the dice total;
            // squares 4, 38 and 20 add their fixed amounts and square 0 subtracts the doubled
            // time.
            if (GameState.getPropertyType(a) > 0) {
                if (GameState.getOwner(a) != this.playerIndex && GameState.getOwner(a) > -1) {
                    if (GameState.getPropertyType(a) == 11) {
                        value += GameState.getRentWithOwner(a, GameState.getHouses(a)) * i2 * move;
                    } else {
                        value += GameState.getRentWithOwner(a, GameState.getHouses(a)) * move;
                    }
                }
            } else if (a == 4) {
                value += getBaseValue() * move;
            } else if (a == 38) {
                value += GameState.getTickInterval() * move;
            } else if (a == 20) {
                value += GameState.getPendingAmount() * move;
            } else if (a == 0) {
                value -= GameState.getDoubledTime() * move;
            }
            // Any landing beyond square 0 after a wrap subtracts the base time; landing exactly on
            // 0 uses only the doubled-time case above.
            if (this.position > a && a != 0) {
                value -= GameState.getBaseTime() * move;
            }
            // move runs 1, 2, 3, 4, 5, 6, 5, 4, 3, 2, 1 for totals 2 to 12; these weights add up
            // to 36, the divisor at the end.
            move += d;
            if (i2 == 6) {
                d *= -1;
            }
        }
        return value / 36;
    }

    /**
     * Sells off holdings until cash less the pending payment covers amount, following the steps
     * listed by getTableValue for this strategy. It returns 6 once enough is raised, or after the
     * steps end in the non-critical case even if still short. It returns -1 when cash already
     * covers the amount, when assetValue is too small (cash 300, amount 500, assets 400), or when
     * a critical raise falls short and is cancelled.
     */
    public final int tryRaiseCash(int amount, boolean critical) {
        int result = 6;
        if (this.isHuman) {
            this.strategy = 2;
        }
        int assets = assetValue();
        if (this.cash < amount && assets >= amount) {
            int steps = GameState.getTableValue(0, this.strategy);
            GameState.beginTransaction(this.playerIndex);
            for (int s = 1; s <= steps; s++) {
                int step = GameState.getTableValue(s, this.strategy);
                // Steps 1 to 5 sell from groups by how many lots are held: single lots, types 11
                // and 10, then any group not owned whole. Steps 6 to 9 are skipped when critical:
                // 6 sells from groups without houses, 7 and 8 sell houses from fully owned groups,
                // and 9 works through every owned slot.
                switch (step) {
                    case 1:
                        for (int a = 1; a <= 8; a++) {
                            int type = GameState.getAltValue(a, this.strategy);
                            // trySellProperty commits the transaction itself when it reaches the
                            // amount, so 6 can be returned straight away.
                            if (GameState.countOfType(type, this.playerIndex) == 1 && trySellProperty(type, amount)) {
                                return 6;
                            }
                        }
                        break;
                    case 2:
                        if (GameState.countOfType(11, this.playerIndex) == 1 && trySellProperty(11, amount)) {
                            return 6;
                        }
                        break;
                    case 3:
                        if (GameState.countOfType(10, this.playerIndex) >= 1 && trySellProperty(10, amount)) {
                            return 6;
                        }
                        break;
                    case 4:
                        if (GameState.countOfType(11, this.playerIndex) >= 1 && trySellProperty(11, amount)) {
                            return 6;
                        }
                        break;
                    case 5:
                        for (int a2 = 1; a2 <= 8; a2++) {
                            int type2 = GameState.getAltValue(a2, this.strategy);
                            if (GameState.countOfType(type2, this.playerIndex) >= 1 && !GameState.ownsAll(type2, this.playerIndex) && trySellProperty(type2, amount)) {
                                return 6;
                            }
                        }
                        break;
                    case 6:
                        if (critical) {
                            break;
                        }
                        for (int a3 = 1; a3 <= 8; a3++) {
                            int type3 = GameState.getAltValue(a3, this.strategy);
                            if (GameState.countOfType(type3, this.playerIndex) >= 1 && GameState.getHousesOfType(type3) == 0 && trySellProperty(type3, amount)) {
                                return 6;
                            }
                        }
                        break;
                    case 7:
                    case 8:
                        {
                            // Inside this block, break leaves the switch, so a critical call goes
                            // on to the next step.
                            if (critical) {
                                break;
                            }
                            boolean single = false;
                            if (step == 8) {
                                single = true;
                            }
                            for (int a4 = 1; a4 <= 8; a4++) {
                                int type4 = GameState.getAltValue(a4, this.strategy);
                                if (GameState.ownsAll(type4, this.playerIndex) && (GameState.getHousesOfType(type4) > 0 || !single)) {
                                    boolean sold = true;
                                    while (sold) {
                                        // Repeatedly sells at the group's most valuable slot until
                                        // a sale fails or the slot is no longer this player's.
                                        int slot = GameState.findMostValuable(type4);
                                        if (GameState.getOwner(slot) == this.playerIndex && (GameState.getHousesPreview(slot) > 0 || !single) && GameState.sellHouse(slot, true) != 0) {
                                            sold = true;
                                            // With step 8, when the slot's preview reads -1, it is
                                            // not mortgaged and its pending house change is
                                            // negative, one buildHouse call is made and selling on
                                            // that group stops.
                                            if (single && GameState.getHousesPreview(slot) == -1 && !GameState.isMortgaged(slot) && GameState.getPendingHouses(slot) < 0) {
                                                GameState.buildHouse(slot, true);
                                                sold = false;
                                            }
                                            if (this.cash - GameState.getPendingPayment() >= amount) {
                                                GameState.commitTransaction();
                                                return 6;
                                            }
                                        } else {
                                            sold = false;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    case 9:
                        if (critical) {
                            break;
                        }
                        for (int slot2 = 0; slot2 < 40; slot2++) {
                            if (GameState.getOwner(slot2) == this.playerIndex && GameState.getHousesPreview(slot2) > -1) {
                                if (GameState.getHousesPreview(slot2) > 0) {
                                    // A slot whose preview shows houses has settlePayments run on
                                    // its group first, and the amount is checked before and after
                                    // the sale.
                                    GameState.settlePayments(GameState.getPropertyType(slot2));
                                    if (this.cash - GameState.getPendingPayment() >= amount) {
                                        GameState.commitTransaction();
                                        return 6;
                                    }
                                }
                                GameState.sellHouse(slot2, true);
                                if (this.cash - GameState.getPendingPayment() >= amount) {
                                    GameState.commitTransaction();
                                    return 6;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            // A critical raise that is still short undoes every sale; a non-critical one keeps
            // whatever it sold.
            if (critical && this.cash - GameState.getPendingPayment() < amount) {
                GameState.cancelTransaction();
                result = -1;
            } else {
                GameState.commitTransaction();
            }
            return result;
        }
        return -1;
    }

    /**
     * Calls sellHouse on each of this player's slots in the group, in findNextOfType order, and
     * commits as soon as cash less the pending payment reaches amount. When it returns false the
     * transaction is left open for tryRaiseCash.
     */
    public final boolean trySellProperty(int type, int amount) {
        int slot = 0;
        int count = GameState.countTypeProperties(type);
        for (int i = 0; i < count; i++) {
            slot = GameState.findNextOfType(type, slot);
            if (GameState.getOwner(slot) == this.playerIndex) {
                GameState.sellHouse(slot, true);
                if (this.cash - GameState.getPendingPayment() >= amount) {
                    GameState.commitTransaction();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks the target player to judge the trade set up by tryExchange or tryTransfer. 8 completes
     * it; 10 means the target altered it, so this player must accept the altered version before it
     * completes. Any other outcome resets the trade and returns -1.
     */
    public final int finishTrade() {
        int accepted = GameState.getPlayer(this.targetPlayer).evaluateTrade();
        if (accepted == 8) {
            GameState.completeTrade();
            return 4;
        } else if (accepted == 10) {
            if (evaluateTrade() == 8) {
                GameState.completeTrade();
                return 4;
            }
            GameState.resetTrade();
            return -1;
        } else {
            GameState.resetTrade();
            return -1;
        }
    }

    /**
     * Clearing inDeal allows evaluateTrade to try one new counter-offer in the next deal.
     */
    public final void setSide(int s) {
        this.inDeal = false;
        this.side = s;
    }

    /**
     * Fills side, sideValues and valueSum for the open trade and returns the other side's value
     * minus this side's. Returns 9 without changing them when this player is not a party.
     */
    public final int computeBalance() {
        int side2 = 0;
        int opp = 1;
        int p = 0;
        boolean mixed = false;
        if (GameState.getTradePlayer(0) != this.playerIndex) {
            side2 = 1;
            opp = 0;
            if (GameState.getTradePlayer(1) != this.playerIndex) {
                return 9;
            }
        }
        this.side = side2;
        this.valueSum = 0;
        for (int i = 0; i < 2; i++) {
            this.sideValues[i] = 0;
            int pid = GameState.getTradePlayer(i);
            for (int a = 0; a < 40; a++) {
                if (GameState.isTradeProperty(a)) {
                    // Every lot is valued from this player's view, whichever side gives it; p
                    // counts lots from both sides and mixed notes that the other side gives at
                    // least one.
                    int value = getPropertyValue(a, this.playerIndex);
                    if (GameState.getOwner(a) == pid) {
                        int[] iArr = this.sideValues;
                        iArr[i] = iArr[i] + value;
                        p++;
                        if (pid == this.playerIndex) {
                            // Own lots add their adjusted value to valueSum, so the least this
                            // player accepts follows what it gives.
                            this.valueSum += getAdjustedValue(a, value, true);
                        } else {
                            mixed = true;
                        }
                    }
                }
            }
        }
        for (int i2 = 0; i2 < 2; i2++) {
            for (int j = 0; j < 2; j++) {
                // An agreed jail card is worth 250, or 500 to this side while it is in jail.
                if (GameState.isTradeAgreed(j) && GameState.getTradePlayerObject(i2).isPending(j)) {
                    int bonus = 250;
                    if (i2 == side2 && isJailed()) {
                        bonus = 500;
                    }
                    int[] iArr2 = this.sideValues;
                    iArr2[i2] = iArr2[i2] + bonus;
                    if (i2 == side2) {
                        this.valueSum += bonus;
                    }
                }
            }
        }
        // Positive trade cash counts for side 0 and negative for side 1; the paying side's own
        // minimum rises by the chance-18 percentage of the cash.
        if (GameState.getTradeCash() > 0) {
            int[] iArr3 = this.sideValues;
            iArr3[0] = iArr3[0] + GameState.getTradeCash();
            if (side2 == 0) {
                this.valueSum += (GameState.getTradeCash() * GameState.getChanceValue(18, this.strategy)) / 100;
            }
        } else {
            int[] iArr4 = this.sideValues;
            iArr4[1] = iArr4[1] - GameState.getTradeCash();
            if (side2 == 1) {
                this.valueSum -= (GameState.getTradeCash() * GameState.getChanceValue(18, this.strategy)) / 100;
            }
        }
        // When only this side gives lots, the other side's cash and cards are scaled by the
        // chance-20 percentage. Against a human, and with cash at least chance value 22, that
        // percentage drops by the excess cash divided by chance value 23, but not below chance
        // value 24. Values of 100, 1000, 50 and 70 with cash 2000 give 80, turning 1000 into 800.
        if (!mixed && p > 0) {
            int akt = GameState.getChanceValue(20, this.strategy);
            if (GameState.getTradePlayerObject(opp).isHuman && this.cash >= GameState.getChanceValue(22, this.strategy)) {
                akt -= (this.cash - GameState.getChanceValue(22, this.strategy)) / GameState.getChanceValue(23, this.strategy);
                if (akt < GameState.getChanceValue(24, this.strategy)) {
                    akt = GameState.getChanceValue(24, this.strategy);
                }
            }
            this.sideValues[opp] = (this.sideValues[opp] * akt) / 100;
        } else if (GameState.getTradePlayerObject(opp).isHuman && this.cash >= GameState.getChanceValue(22, this.strategy)) {
            int extra = opp == 0 ? GameState.getTradeCash() : -GameState.getTradeCash();
            if (extra > this.sideValues[opp] >> 1 && extra > 0) {
                int akt2 = GameState.getChanceValue(20, this.strategy);
                if (GameState.getTradePlayerObject(opp).isHuman && this.cash >= GameState.getChanceValue(22, this.strategy)) {
                    akt2 -= (this.cash - GameState.getChanceValue(22, this.strategy)) / GameState.getChanceValue(23, this.strategy);
                    if (akt2 < GameState.getChanceValue(24, this.strategy)) {
                        akt2 = GameState.getChanceValue(24, this.strategy);
                    }
                }
                this.sideValues[opp] = this.sideValues[opp] - extra;
                this.sideValues[opp] = this.sideValues[opp] + ((extra * akt2) / 100);
            }
        }
        return this.sideValues[opp] - this.sideValues[side2];
    }

    public final int getSideValue(int s) {
        return this.sideValues[s];
    }

    /**
     * True when this player is offering a lot from the group in the open trade.
     */
    public final boolean ownsOnGroup(int type) {
        int slot = 0;
        int count = GameState.countTypeProperties(type);
        for (int i = 0; i < count; i++) {
            slot = GameState.findNextOfType(type, slot);
            if (GameState.getOwner(slot) == this.playerIndex && GameState.isTradeProperty(slot)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the trade cash that closes most of the value gap and returns it, negative when this
     * player pays. The sign written into the trade makes the payer side 0 for positive and side 1
     * for negative, as computeBalance reads it.
     */
    public final int balanceCash(boolean heavy) {
        computeBalance();
        int mag = 0;
        int myVal = this.sideValues[this.side];
        int opp = this.side == 0 ? 1 : 0;
        // The other side's value is first scaled by the chance-21 percentage.
        int theirVal = (this.sideValues[opp] * GameState.getChanceValue(21, this.strategy)) / 100;
        if (theirVal > myVal) {
            // This player pays half the gap (plus a quarter more when heavy), rounded to the
            // nearest 100. It pays at least the other side's chance-19 minimum rounded up to 100,
            // and at most cash above the reserve rounded down to 100. Example: 1500 against 1000
            // gives 300; a minimum of 200 keeps 300; free cash of 250 cuts it to 200.
            int diff = ((theirVal - myVal) >> 1) + (heavy ? ((theirVal - myVal) >> 1) >> 1 : 0);
            int pay = (((diff + 50) / 100) * 100) + 0;
            int minPay = (((((theirVal * GameState.getChanceValue(19, GameState.getTradePlayerObject(opp).strategy)) / 100) - myVal) + 99) / 100) * 100;
            if (pay < minPay && minPay > 0) {
                pay = minPay;
            }
            int free = cash - getReserve();
            if (free <= 0) {
                free = 0;
            }
            int maxPay = (free / 100) * 100;
            if (maxPay < pay) {
                pay = maxPay;
            }
            mag = -pay;
        } else if (theirVal < myVal) {
            // When this player gives more, it asks for half the gap (less a quarter when heavy),
            // rounded the same way. It asks at least its own chance-19 minimum and at most the
            // other party's cash.
            int diff2 = ((myVal - theirVal) >> 1) - (heavy ? ((myVal - theirVal) >> 1) >> 1 : 0);
            mag = ((diff2 + 50) / 100) * 100;
            int minAsk = (((((myVal * GameState.getChanceValue(19, this.strategy)) / 100) - theirVal) + 99) / 100) * 100;
            if (mag < minAsk && minAsk > 0) {
                mag = minAsk;
            }
            if (mag > GameState.getTradePlayerObject(opp).cash) {
                mag = GameState.getTradePlayerObject(opp).cash;
            }
        }
        if (this.side == 0) {
            GameState.clampTradeCash(-mag);
        } else {
            GameState.clampTradeCash(mag);
        }
        return mag;
    }

    /**
     * Values a slot from player p's view: the price raised by the group's die percentage, then
     * raised again by a rating. The rating comes from a mortgage and from how the group is split
     * between p and its other owners. Example: price 200 at 10 gives 220, and a rating of 50 makes
     * 330.
     */
    public final int getPropertyValue(int slot, int p) {
        int price = GameState.getPrice(slot);
        int dieRating = 0;
        int type = GameState.getPropertyType(slot);
        int count = GameState.countOfType(type, p);
        int ownerCount = GameState.countOwnerColors(type);
        int total = GameState.countTypeProperties(type);
        int value = price + ((price * GameState.getDieValue(type, this.strategy)) / 100);
        if (GameState.isMortgaged(slot)) {
            dieRating = 0 + GameState.getChanceValue(17, this.strategy);
        }
        // When p already holds other lots of the group, a slot that would complete it takes chance
        // value 12; otherwise chance value 13 is added for each lot p holds there.
        if ((count > 0 && GameState.getOwner(slot) != p) || count > 1) {
            int i = count;
            if (GameState.getOwner(slot) == p) {
                i = count - 1;
            }
            if (i >= total - 1) {
                dieRating += GameState.getChanceValue(12, this.strategy);
            } else {
                dieRating += GameState.getChanceValue(13, this.strategy) * i;
            }
        } else if ((ownerCount == 1 && GameState.getOwner(slot) != p) || (ownerCount == 2 && GameState.getOwner(slot) == p)) {
            int op = GameState.findOtherOwner(type, p);
            int rich = 0;
            int count2 = 0;
            int val = 0;
            if (op >= 0) {
                count2 = GameState.countNotOwner(type, op);
                rich = GameState.getPlayer(op).cash;
                val = GameState.getHouseCost(slot) * total * 2;
            }
            if (op < 0 || count2 > 1) {
                dieRating += GameState.getChanceValue(14, this.strategy);
            } else if (rich > val) {
                dieRating += GameState.getChanceValue(16, this.strategy);
            } else {
                dieRating += GameState.getChanceValue(15, this.strategy);
            }
        } else if (ownerCount > 1) {
            dieRating += GameState.getChanceValue(11, this.strategy);
        }
        return value + ((value * dieRating) / 100);
    }

    /**
     * Takes the chance-19 percentage of a value (computed here when 0 is passed). With diff set it
     * returns the price stored at purchase instead when that is higher: a value of 400 at 80 gives
     * 320, and a stored 350 returns 350.
     */
    public final int getAdjustedValue(int slot, int value, boolean diff) {
        int nominal;
        if (value == 0) {
            nominal = getPropertyValue(slot, this.playerIndex);
        } else {
            nominal = value;
        }
        int akt = (nominal * GameState.getChanceValue(19, this.strategy)) / 100;
        if (diff && akt < (nominal = GameState.getMoveBonus(slot))) {
            return nominal;
        }
        return akt;
    }
}
