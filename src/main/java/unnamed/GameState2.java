/*
 * Runs the game screen. tick first does one loading step per call, then counts timerValue and
 * timer down by ResourceManager.deltaTime, animates and moves the turn along; paint draws whatever
 * screenId selects; onKey and onMenuResult turn input into state changes. An open panel (non-null
 * titleText) or trade menu takes every key and holds back tick's per-screen logic until it closes,
 * so messages and questions pause play. A turn runs from screen 13 through roll to 39 while the
 * piece walks, then afterMove and land, which report the outcome in panel; a computer takes one
 * step each time timerValue reaches zero. setState rebuilds a screen's lists and soft-key labels,
 * while startTurn, startAuction and openTrade switch screenId directly.
 */
package unnamed;

import java.io.IOException;

/**
 * The game screen: loading steps, menus, the board view, key dispatch and painting. screenId is
 * the state: 1 title, 2 main menu, 3 options, 4 help, 5 about, 7 setup, 8 statistics, 9 new game,
 * 13 turn, 23 trade, 24 board, 25 build, 29 auction, 37 player out, 39 dice and move, 41 game
 * over, 44 more games.
 */
public class GameState2
{
    public static boolean hasSoftKeys = true;
    public static boolean extendedLayout = false;
    /**
     * Static scratch buffers for AppHost.getString, replaced by each construction; paint uses slot
     * 0 for titles and names, 1 for values, 2 for soft keys, 3 for hint pieces.
     */
    public static Bitmap[] textBuffers = new Bitmap[4];
    public static Bitmap[] stringTables = new Bitmap[4];
    private AppHost host;
    private GameState game;
    public MenuPanel menuPanel;
    public ItemList menu;
    public ItemList dialog;
    public ItemList panel;
    public ItemList list;
    public BoardRenderer board;
    public ParticleSystem particles;
    public ScrollableList textScroller;
    public Painter painter;
    public BitmapFont font;
    public BitmapFont labelFont;
    public Sprite diceSprite;
    public Sprite iconSprite;
    public Sprite squareIcons;
    public Sprite productSprite;
    /**
     * Grows through addText; drawn on screens 24 and 23.
     */
    public Bitmap hintText = new Bitmap();
    public Bitmap currentText;
    public Bitmap pendingText;
    public Bitmap[] messageParts = new Bitmap[3];
    public Rect boardBounds = new Rect();
    public Rect searchArea = new Rect();
    /**
     * One rectangle per square; drawSquares and drawTrade read them, and a width of 0 hides a
     * trade slot.
     */
    public Rect[] slotRects = new Rect[40];
    private Rect rect = new Rect();
    private Rect card = new Rect();
    /**
     * Renderer.wrapText output for drawWrapped: lines[0] is the line count and lines[i] the start
     * of line i.
     */
    private short[] lines = new short[8];
    /**
     * Rows for drawRows (label id, value base id, choice count, value, numeric flag); for the
     * rolls, rows 10 to 13 hold each player's two dice and row 14's second value the starting
     * player.
     */
    public int[][] slotData = new int[16][5];
    /**
     * The two trade sides: index 0 the proposer on the left half, index 1 the partner on the
     * right.
     */
    public int[] playerRefs = new int[2];
    public int[] playerBoxX = new int[4];
    /**
     * Start and end square of the current walk; the end gets 40 added when the move passes square
     * 0, so end minus start is the step count.
     */
    public int[] stopTiles = new int[2];
    public int screenId;
    public int slotIndex;
    public int menuMode = -1;
    public int dialogState;
    public int stepState;
    public int activeIndex;
    public int currentPlayer;
    public int selectedPlayer = -1;
    public int focusTile;
    public int playerPosition;
    public int lastTarget = -1;
    public int lastBidder = -1;
    public int pendingIndex;
    /**
     * Milliseconds before a computer acts or a message closes itself; tick counts it down to 0,
     * and several steps wait for exactly 0.
     */
    public int timerValue;
    /**
     * Cycles from 0 to 749 ms; the title prompt shows while it is under 500.
     */
    public int timeElapsed;
    public int panelWidth;
    public int panelHeight;
    public int bottomBarHeight;
    public int screenWidth;
    public int screenHeight;
    public int displayMode;
    public int dragState;
    public int hoverIndex = -1;
    public int scrollPos;
    public int scrollMax;
    public int phase;
    /**
     * Counts the walk down on screen 39; afterMove runs at 0, and movingTile reads it to place the
     * piece.
     */
    public int timer;
    public boolean needsRedraw;
    public boolean actionReady;
    public boolean propertyChanged;
    public boolean clearPending;
    public boolean hasTradeUnownedFlag;
    public boolean skipAvailable;
    public boolean skipJailAllowed;
    public boolean tradeOpen;
    public boolean bankMode;
    public boolean dialogOpen;
    public boolean scrollable;
    private int leftLabel = -1;
    private int rightLabel = -1;
    /**
     * Steps 9 to 21 load one thing per tick; past 21, paint and onKey work normally.
     */
    private int loadStep = 9;
    /**
     * Set when the jail roll already threw the dice, so roll walks with them instead of throwing
     * again.
     */
    private boolean jailRoll;
    /**
     * Set when a card moved the player; tick then calls land for the new square once the card's
     * message is gone.
     */
    private boolean cardMove;
    /**
     * True while panel holds the pause menu, so tick does not close it on a computer's turn.
     */
    private boolean gameMenu;

    /**
     * Only builds objects; fonts, sprites and list resources come later from loadNext, which is
     * why paint and onKey wait for loading.
     */
    public GameState2(AppHost appHost, GameState gameState)
    {
        host = appHost;
        game = gameState;
        screenWidth = AppHost.getScreenWidth();
        screenHeight = AppHost.getScreenHeight();
        for (int i = 0; i < 40; i++)
            slotRects[i] = new Rect();
        for (int i = 0; i < 4; i++)
        {
            textBuffers[i] = new Bitmap();
            stringTables[i] = new Bitmap();
        }
        menu = new ItemList(appHost, this, gameState);
        dialog = new ItemList(appHost, this, gameState);
        panel = new ItemList(appHost, this, gameState);
        list = new ItemList(appHost, this, gameState);
        menuPanel = new MenuPanel(this, appHost, gameState);
        // MenuPanel's command list is the same object as panel.
        menuPanel.commands = panel;
        board = new BoardRenderer(appHost, this, gameState);
        particles = new ParticleSystem(appHost);
        textScroller = new ScrollableList(this);
    }

    public final void start()
    {
        // The loading steps end in setState(1), the title.
        screenId = 0;
    }

    /** One loading step a frame, so the canvas's loading bar goes on filling up to 22. */
    private void loadNext()
        throws IOException
    {
        // Steps 18 to 20 do nothing but still count, so the bar keeps filling.
        switch (loadStep)
        {
        case 9:
            AppHost.initLanguage();
            break;
        case 10:
            AppHost.initFonts();
            // Needs the language chosen in step 9 to pick the font data.
            AppHost.setFontDataIndex(LanguageTable.getDataIndex(AppHost.languageIndex));
            font = AppHost.getFont(1);
            labelFont = font;
            // Bar sizes follow the font: a 12-pixel font gives a bottom bar 18 high and a player
            // bar 30 high.
            bottomBarHeight = font.height + 6;
            panelHeight = bottomBarHeight;
            panelWidth = font.height * 2 + 6;
            break;
        case 11:
            GameState.attach(host, this);
            break;
        case 12:
            ItemList[] lists = { menu, dialog, panel, list };
            for (int i = 0; i < 4; i++)
            {
                lists[i].loadResources();
                lists[i].setItemFont(1);
                lists[i].setTitleFont(0);
            }
            break;
        case 13:
            board.load();
            break;
        case 14:
            particles.loadResources();
            break;
        case 15:
            diceSprite = ResourceManager.loadSprite(2304, -1, 2305, true);
            iconSprite = ResourceManager.loadSprite(2306, -1, 2307, true);
            squareIcons = ResourceManager.loadSprite(2308, -1, 2309, true);
            productSprite = ResourceManager.loadSprite(2310, -1, 2311, true);
            break;
        case 16:
            // Sounds 0 to 11 come from resources 2560 to 2571.
            for (int i = 0; i < 12; i++)
                AppHost.loadSound(i, 2560 + i);
            break;
        case 17:
            menuPanel.loadProductConfig();
            // Sound stays on if either option is unlocked: playSound checks unlocked[0] for id 7
            // and unlocked[5] for the rest.
            AppHost.setSoundEnabled(AppHost.unlocked[0] || AppHost.unlocked[5]);
            AppHost.setVibrateEnabled(AppHost.unlocked[3]);
            break;
        case 21:
            // The last step enters the title; the increment below makes loadStep 22 and ends
            // loading.
            setState(1);
            break;
        }
        loadStep++;
    }

    public final void tick(int time)
        throws IOException
    {
        // While loading, a tick does one step and nothing else.
        if (loadStep <= 21)
        {
            loadNext();
            return;
        }
        int dt = ResourceManager.deltaTime;
        timeElapsed = (timeElapsed + dt) % 750;
        if (timerValue > 0)
            timerValue = Math.max(0, timerValue - dt);
        if (timer > 0)
            timer = Math.max(0, timer - dt);
        panel.advance(dt);
        list.advance(dt);
        menu.advance(dt);
        particles.update(dt);
        // The board only animates on game screens (9 and up) once players exist.
        if (screenId >= 9 && GameState.getPlayerCount() > 0)
            board.update(dt);
        // On a computer's turn, or on screen 29 while canAutoPlay holds, an open panel is reset
        // once timerValue runs out, so play goes on without a key; the pause menu is left alone.
        if (panelOpen() && !gameMenu && (screenId == 13 && !GameState.getCurrentPlayer().isHuman || screenId == 29 && GameState.canAutoPlay()) && timerValue == 0)
        {
            panel.reset();
            needsRedraw = false;
        }
        // An open panel or trade menu holds back all the screen logic below.
        if (panelOpen() || menuOpen())
            return;
        switch (screenId)
        {
        case 7:
            // On setup, once the rolls page (mode 2) has shown for timerValue, the starting-player
            // page (3) follows.
            if (menuMode == 2 && timerValue == 0 && !needsRedraw)
                menuPanel.setMenuMode(3);
            break;
        case 13:
            // A card moved the player: the new square is handled before any check for game end or
            // next action.
            if (cardMove)
            {
                cardMove = false;
                land();
            } else
            if (GameState.countAlive() < 2)
                endGame();
            else
            if (!GameState.getCurrentPlayer().isHuman)
            {
                // A computer acts only when timerValue has run out; computerTurn sets the next
                // delay.
                if (timerValue == 0)
                    computerTurn();
            } else
                menuPanel.showTurnMenu();
            break;
        case 23:
            // dialogState 4 closes the trade on the next tick.
            if (dialogState == 4)
                endTrade();
            break;
        case 29:
            menuPanel.updateAuction();
            // A question from the auction holds it for 500 ms.
            if (panelOpen())
                timerValue = 500;
            break;
        case 44:
            if (timerValue == 0 && menuPanel.pageMode < 3)
                menuPanel.pageMode = 0;
            break;
        case 39:
            if (timer == 0)
                afterMove();
            break;
        }
    }

    /** A row of screens 3 and 7 tapped (AppHost.pointerPressed: hoverIndex) takes the keys. */
    private void takeHover()
    {
        // Only rows 0 to 15 exist; the tap is used once, then cleared.
        if (hoverIndex >= 0 && hoverIndex < 16)
            slotIndex = hoverIndex;
        hoverIndex = -1;
    }

    private boolean panelOpen()
    {
        return panel.titleText != null;
    }

    private boolean menuOpen()
    {
        // The menu counts only in trade mode, which any answer ends.
        return AppHost.tradeMode && menu.titleText != null;
    }

    public final void paint(Painter p)
    {
        painter = p;
        // While loading, only the bar is drawn, at loadStep out of 22.
        if (loadStep <= 21)
        {
            AppHost.drawLoading(p, loadStep, 22);
            return;
        }
        AppHost.initRegions();
        dialogOpen = panelOpen();
        p.fillRect(null, 0x2f6f4f);
        switch (screenId)
        {
        case 1:
            drawCentered(p, 1, screenHeight / 3, AppHost.getString(439, textBuffers[0]), 2);
            // Blinks: shown for 500 ms of each 750 ms cycle.
            if (timeElapsed < 500)
                drawCentered(p, 0, screenHeight * 2 / 3, AppHost.getString(440, textBuffers[0]), 1);
            break;
        case 2:
            drawCentered(p, 0, 4, AppHost.getString(439, textBuffers[0]), 2);
            list.paint(p);
            break;
        case 3:
        case 7:
            drawRows(p);
            break;
        case 4:
        case 5:
            textScroller.render(p);
            break;
        case 8:
            drawStats(p);
            break;
        case 44:
            menuPanel.drawPanel(p);
            break;
        case 23:
            drawTrade(p);
            break;
        default:
            drawGame(p);
            break;
        }
        // Layers: screen, particles, panel, trade menu, then soft keys on top.
        particles.render(p);
        if (panelOpen())
            panel.paint(p);
        if (menuOpen())
            menu.paint(p);
        drawSoftKeys(p);
    }

    private void drawCentered(Painter p, int f, int y, Bitmap text, int fontIndex)
    {
        BitmapFont bf = AppHost.getFont(fontIndex);
        // Centred by halving the free width: on a 240-pixel screen a 100-pixel text starts at x
        // 70.
        bf.drawAt(p, text, (screenWidth - bf.measure(text)) >> 1, y);
    }

    /** Rows of slotData: label id, value base id, choices, value, numeric flag. */
    private void drawRows(Painter p)
    {
        int y = 4;
        if (screenId == 7 && menuMode >= 2)
        {
            drawRolls(p);
            return;
        }
        // Title 433 on options, 97 on setup page 1, else 431.
        drawCentered(p, 0, y, AppHost.getString(screenId == 3 ? 433 : (menuMode == 1 ? 97 : 431), textBuffers[0]), 2);
        y += AppHost.getFont(2).height + 6;
        int h = font.height + 4;
        for (int i = 0; i < 16; i++)
        {
            int[] row = slotData[i];
            // Rows with label -1 are unused; setup page 0 shows rows 0 to 9 only.
            if (row[0] == -1 || screenId == 7 && menuMode == 0 && i > 9)
                continue;
            rect.set(4, y, screenWidth - 8, h);
            if (i == slotIndex)
                p.fillRect(rect, 0xffffff, 0x6d256d);
            // Touch region 6 + i maps a tap back to row i.
            AppHost.setRegion(6 + i, rect);
            int x = 8;
            // Label -2 (as in setState's setCommand(4, -2, ...)) draws no label and centres the
            // value; on setup page 0 such rows 1 to 8 get player names in pairs, rows 1 and 2 for
            // player 0, 3 and 4 for player 1.
            if (row[0] >= 0)
                font.drawAt(p, AppHost.getString(row[0], textBuffers[0]), x, y + 2);
            else
            if (screenId == 7 && menuMode == 0 && i >= 1 && i <= 8)
                font.drawAt(p, AppHost.getString(263 + ((i - 1) >> 1), textBuffers[0]), x, y + 2);
            Bitmap value;
            // A numeric row prints base plus value; otherwise that sum is a string id, so base 119
            // with value 1 shows string 120.
            if (row[4] != 0)
                value = Bitmap.create("", 0).appendInt(row[1] + row[3]);
            else
                value = AppHost.getString(row[1] + row[3], textBuffers[1]);
            int w = font.measure(value);
            int vx = row[0] >= 0 || row[2] > 1 ? screenWidth - 16 - w : (screenWidth - w) >> 1;
            font.drawAt(p, value, vx, y + 2);
            // The selected multi-choice row gets a left arrow before its value and a right arrow
            // at the screen edge.
            if (row[2] > 1 && i == slotIndex)
            {
                p.drawLine(vx - 8, y + (h >> 1), vx - 4, y + 2, 0xffffff);
                p.drawLine(vx - 8, y + (h >> 1), vx - 4, y + h - 2, 0xffffff);
                p.drawLine(screenWidth - 12, y + 2, screenWidth - 8, y + (h >> 1), 0xffffff);
                p.drawLine(screenWidth - 12, y + h - 2, screenWidth - 8, y + (h >> 1), 0xffffff);
            }
            y += h + 2;
        }
    }

    /** Setup pages 2 and 3: each player's roll for the first turn, then who starts. */
    private void drawRolls(Painter p)
    {
        int y = 20;
        for (int i = 0; i < GameState.getPlayerCount(); i++)
        {
            Bitmap t = AppHost.getString(263 + i, textBuffers[0]).appendText(": ");
            t = t.appendInt(slotData[10 + i][0]).appendText(" + ").appendInt(slotData[10 + i][1]);
            font.drawAt(p, t, 10, y);
            y += font.height + 6;
        }
        if (menuMode == 3)
        {
            y += 10;
            // Page 3 adds the starting player's name, from row 14, and string 441.
            font.drawAt(p, AppHost.getString(263 + slotData[14][1], textBuffers[0]), 10, y);
            font.drawAt(p, AppHost.getString(441, textBuffers[1]), 10, y + font.height + 2);
        }
    }

    private void drawStats(Painter p)
    {
        drawCentered(p, 0, 4, AppHost.getString(436, textBuffers[0]), 2);
        int y = AppHost.getFont(2).height + 14;
        // Eight rows, labels 442 to 449 with values right-aligned; scrolling is off.
        scrollMax = 8;
        scrollable = false;
        for (int i = 0; i < 8; i++)
        {
            Bitmap label = AppHost.getString(442 + i, textBuffers[0]);
            font.drawAt(p, label, 8, y);
            Bitmap value = Bitmap.create("", 0).appendInt(GameState.getStat(i));
            font.drawAt(p, value, screenWidth - 8 - font.measure(value), y);
            y += font.height + 4;
        }
    }

    private void drawGame(Painter p)
    {
        // Before players exist, nothing is drawn; on game over, only the current player's name and
        // string 474.
        if (GameState.getPlayerCount() < 1 || screenId == 41)
        {
            if (screenId == 41)
            {
                drawCentered(p, 0, screenHeight / 3, AppHost.getString(263 + GameState.getCurrentIndex(), textBuffers[0]), 2);
                drawCentered(p, 0, screenHeight / 2, AppHost.getString(474, textBuffers[0]), 1);
            }
            return;
        }
        if (screenId == 24 || screenId == 25)
            board.drawBoard(p);
        else
        {
            int pos = GameState.getCurrentPlayer().position;
            // During the walk the view follows movingTile mod 40, because stopTiles[1] can pass
            // 39; otherwise the current player's square.
            board.drawFocusedOn(p, screenId == 39 && timer > 0 ? movingTile() % 40 : pos, 0);
        }
        p.setClip(0, 0, screenWidth, screenHeight);
        drawPlayers(p);
        if (screenId == 24 || screenId == 25)
            drawSquares(p);
        // Dice show during the walk and on the turn screen once thrown (total above 0); face n
        // plays sequence n - 1, one die each side of a 4-pixel gap at the centre.
        if (screenId == 39 || screenId == 13 && GameState.getDiceTotal() > 0)
        {
            diceSprite.playSequence(GameState.getDie(0) - 1);
            diceSprite.draw(p, (screenWidth >> 1) - diceSprite.getBaseWidth() - 2, screenHeight >> 1);
            diceSprite.playSequence(GameState.getDie(1) - 1);
            diceSprite.draw(p, (screenWidth >> 1) + 2, screenHeight >> 1);
        }
    }

    /**
     * Screens 24 and 25: the board with owners' colours and the focused square framed; inside it the
     * hint (square, owner, rent) or, on 25, the set's houses, the pending total and the pools.
     */
    private void drawSquares(Painter p)
    {
        // The board sits below the player bar and above the bottom bar; each edge cell is size /
        // 7, so a 210-pixel board has 30-pixel cells.
        int y = panelWidth + 2;
        int size = Math.min(screenWidth - 4, screenHeight - bottomBarHeight - y - 2);
        int c = size / 7;
        int x = screenWidth - size >> 1;
        p.setOrigin(x, y);
        menuPanel.drawBorderFrame(x, y, size, size, c);
        p.setOrigin(0, 0);
        for (int i = 0; i < 40; i++)
            if (GameState.getOwner(i) >= 0)
            {
                // Owned squares get an outline inset 1 pixel, in the owner's colour.
                rect.setInset(slotRects[i], 1, 1);
                p.drawRect(rect, GameState.playerColors[GameState.getOwner(i)]);
            }
        // The focused square gets a 3-pixel yellow frame growing outward.
        drawFrame(p, slotRects[focusTile], 3, 0xffff00, 0xffff00);
        x += c + 4;
        y += c + 4;
        // The text area is the board's middle: a 210 board with 30 cells gives width 210 - 60 - 8
        // = 142.
        int w = size - 2 * c - 8;
        int t = GameState.getPropertyType(focusTile);
        if (screenId == 24)
        {
            y = drawWrapped(p, hintText, x, y, w);
            if (t > 0)
                y = drawWrapped(p, AppHost.concatStrings(AppHost.getString(403), menuPanel.formatNumber(GameState.getPropertyRent(focusTile), true)), x, y, w);
            if (GameState.getOwner(focusTile) >= 0 && GameState.isMortgaged(focusTile))
                drawWrapped(p, AppHost.concatStrings(AppHost.getString(74).appendText(":"), menuPanel.formatNumber(GameState.getUnmortgageCost(focusTile), true)), x, y, w);
            return;
        }
        // Build screen: one row per square of the focused square's type, each found by
        // findNextOfType from the previous one; the focused row is shaded.
        int s = 0;
        for (int k = GameState.countTypeProperties(t); k > 0; k--)
        {
            s = GameState.findNextOfType(t, s);
            if (s == focusTile)
                p.fillRect(x - 2, y, w + 4, font.height, 0x404040);
            font.drawAt(p, AppHost.getString(283 + s), x, y);
            int h = GameState.getHousesPreview(s);
            // At hotel level or above a red bar, otherwise one green dot per house, from the right
            // in 8-pixel steps.
            if (h >= GameState.getHotelLevel())
                p.fillRect(x + w - 14, y + 3, 14, 8, 0xe00000);
            else
                for (int j = 1; j <= h; j++)
                    p.fillRect(x + w - 8 * j, y + 4, 6, 6, 0x00c000);
            y += font.height + 2;
        }
        int pay = GameState.getPendingPayment();
        if (pay != 0)
            y = drawWrapped(p, AppHost.concatStrings(AppHost.getString(pay > 0 ? 226 : 227), menuPanel.formatNumber(pay > 0 ? pay : -pay, true)), x, y + 4, w);
        if (GameState.isStrictBuild())
        {
            y += 4;
            p.fillRect(x, y + 4, 6, 6, 0x00c000);
            font.drawAt(p, Bitmap.create("", 0).appendInt(GameState.getCashFlowA()), x + 10, y);
            p.fillRect(x + 50, y + 3, 14, 8, 0xe00000);
            font.drawAt(p, Bitmap.create("", 0).appendInt(GameState.getCashFlowB()), x + 68, y);
        }
    }

    /** Draws t wrapped to width w from (x, y); returns the y under its last line. */
    private int drawWrapped(Painter p, Bitmap t, int x, int y, int w)
    {
        font.activate();
        Renderer.wrapText(t, lines, w, 6);
        for (int i = 1; i <= lines[0]; i++, y += font.height)
            font.drawClipped(p, t, lines[i], lines[i + 1] - lines[i], x, y);
        return y;
    }

    /** The square the walking piece is on, as BoardRenderer places it while timer runs down. */
    private int movingTile()
    {
        int cur = GameState.getCurrentIndex();
        // At least 1 so the division below cannot be by zero.
        int stepTime = Math.max(1, board.getPieceFrame(cur, 2));
        int walkStart = board.getPieceFrame(cur, 3);
        int walkEnd = stepTime * (stopTiles[1] - stopTiles[0]) + walkStart;
        // Example: stepTime 100, walkStart 200, walking 5 to 9: roll starts timer at 1000 and
        // walkEnd is 600; down to 600 the piece is on 5, at 450 on 9 - 250 / 100 - 1 = 6, at 200
        // or less on 9.
        if (timer > walkStart && timer < walkEnd)
            return stopTiles[1] - (timer - walkStart) / stepTime - 1;
        return timer >= walkEnd ? stopTiles[0] : stopTiles[1];
    }

    private void drawPlayers(Painter p)
    {
        int n = GameState.getPlayerCount();
        // Equal slices of the top bar; drawGame returns early with no players, so n is at least 1
        // there.
        int w = screenWidth / n;
        for (int i = 0; i < n; i++)
        {
            Player2 pl = GameState.getPlayer(i);
            playerBoxX[i] = w * i + (w >> 1);
            rect.set(w * i, 0, w, panelWidth);
            // The current player's box has a white border; eliminated players are grey.
            p.fillRect(rect, i == GameState.getCurrentIndex() ? 0xffffff : 0, pl.eliminated ? 0x808080 : GameState.playerColors[i]);
            font.drawAt(p, AppHost.getString(263 + i, textBuffers[0]), rect.x + 2, 2);
            font.drawAt(p, menuPanel.formatNumber(pl.cash, false), rect.x + 2, 4 + font.height);
        }
    }

    private void drawSoftKeys(Painter p)
    {
        rect.set(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
        p.fillRect(rect, 0, 0x102030);
        int left = leftLabel;
        int right = rightLabel;
        // While a panel or the trade menu is open the soft keys read 272 on the left and nothing
        // on the right.
        if (panelOpen() || menuOpen())
        {
            left = 272;
            right = -1;
        }
        if (left >= 0)
            font.drawAt(p, AppHost.getString(left, textBuffers[2]), 4, rect.y + 3);
        if (right >= 0)
        {
            Bitmap t = AppHost.getString(right, textBuffers[2]);
            font.drawAt(p, t, screenWidth - 4 - font.measure(t), rect.y + 3);
        }
    }

    public final void onKey(int code, int command)
        throws IOException
    {
        if (loadStep <= 21)
            return;
        // Commands 17 and 18 fold into 14 and 13, so handlers test only those.
        if (command == 17)
            command = 14;
        if (command == 18)
            command = 13;
        // Key code 20 on setup acts as command 1.
        if (code == 20 && screenId == 7)
            command = 1;
        // An open trade menu gets the key first, then an open panel; the screen sees it only when
        // neither is open.
        if (menuOpen())
        {
            menu.handleKey(code, command);
            return;
        }
        if (panelOpen())
        {
            panel.handleKey(code, command);
            return;
        }
        // A tapped row becomes the selection before the key is handled.
        takeHover();
        switch (screenId)
        {
        case 1:
            setState(2);
            break;
        case 2:
            list.handleKey(code, command);
            break;
        case 3:
            // Command 13 saves the options and returns; other commands change them.
            if (command == 13)
            {
                AppHost.saveSettings();
                setState(2);
            } else
                menuPanel.handleOptionKey(command);
            break;
        case 4:
        case 5:
            if (command == 2)
                textScroller.scrollUp();
            else
            if (command == 3)
                textScroller.scrollDown();
            else
            if (command == 13 || command == 1 || command == 14)
                setState(2);
            break;
        case 7:
            menuPanel.handleSetupKey(code, command);
            break;
        case 8:
            if (command == 13 || command == 1 || command == 14)
                setState(2);
            break;
        case 13:
            if (command == 13)
                showGameMenu();
            break;
        case 41:
            setState(2);
            break;
        case 24:
            // Tile info is refreshed for the current focus before the key can move it.
            menuPanel.showTileInfo(focusTile);
            menuPanel.handleBoardKey(command);
            break;
        case 25:
            menuPanel.handleBuildKey(command);
            break;
        case 23:
            menuPanel.handleTradeKey(command);
            break;
        case 44:
            menuPanel.handlePanelKey(command);
            break;
        }
    }

    public final void onKeyUp(int command)
    {
    }

    public final void pause()
    {
        ResourceManager.stopPlayer();
    }

    public final void resume()
    {
        // Back on the title or main menu the music restarts.
        if (screenId <= 2)
            playSound(7);
    }

    public final void setState(int s)
        throws IOException
    {
        int old = screenId;
        screenId = s;
        // Each change drops the text scroller; only help and about set one again.
        AppHost.scroller = null;
        // Soft-key labels are cleared; each case sets its own.
        setCursor(-1, -1);
        switch (s)
        {
        case 2:
            list.reset();
            list.insertItem(439, -1, 2);
            // Values 1 to 8 reach onMenuResult; 2 (continue) appears only while a game runs, 7
            // only when that option is enabled.
            list.addItem(431, 1);
            if (GameState.isRunning())
                list.addItem(432, 2);
            list.addItem(433, 3);
            list.addItem(434, 4);
            list.addItem(435, 5);
            list.addItem(436, 6);
            if (menuPanel.isOptionEnabled(-1))
                list.addItem(437, 7);
            list.addItem(438, 8);
            list.setSelectedIndex(0);
            setCursor(-1, 272);
            // Music starts only when arriving from the title or loading.
            if (old <= 1)
                playSound(7);
            break;
        case 3:
            menuPanel.clearCommands();
            // Per drawRows' layout: rows 0 and 2 have two choices from unlocked[0] and [3], row 3
            // three from unlocked[5] and [6]; rows 4 and 5 are label-less single-choice rows.
            menuPanel.setCommand(0, 450, 119, 2, AppHost.unlocked[0] ? 1 : 0, false);
            menuPanel.setCommand(2, 451, 119, 2, AppHost.unlocked[3] ? 1 : 0, false);
            menuPanel.setCommand(3, 452, 453, 3, AppHost.unlocked[5] ? (AppHost.unlocked[6] ? 2 : 1) : 0, false);
            menuPanel.setCommand(4, -2, 152, 1, 0, false);
            if (menuPanel.isOptionEnabled(-1))
                menuPanel.setCommand(5, -2, 437, 1, 0, false);
            slotIndex = 0;
            setCursor(274, -1);
            break;
        case 4:
        case 5:
            rect.set(4, 4, screenWidth - 24, screenHeight - bottomBarHeight - 8);
            textScroller.setup(font, AppHost.getString(s == 4 ? 456 : 457), rect, null, null, 0x20);
            AppHost.scroller = textScroller;
            setCursor(274, -1);
            break;
        case 7:
            menuMode = -1;
            menuPanel.setMenuMode(0);
            break;
        case 8:
            setCursor(274, -1);
            break;
        case 9:
            // A fresh game, the first player chosen by moveToNext, then straight to the turn
            // screen, so screen 9 never stays.
            GameState.resetGame();
            GameState.moveToNext();
            board.loadPieceSprites();
            startTurn();
            break;
        case 13:
            setCursor(274, 272);
            break;
        case 37:
            // A player went out: squares that resolveProperties left without owner (-2) are auctioned.
            for (int i = 0; i < 40; i++)
                if (GameState.getOwner(i) == -2 && GameState.countAlive() > 1)
                {
                    startAuction(i);
                    return;
                }
            // Nothing left to auction: end the game or pass the turn.
            if (GameState.countAlive() < 2)
                endGame();
            else
            {
                GameState.moveToNext();
                startTurn();
            }
            break;
        case 24:
            // selectedPlayer -1 means the board is viewed for the current player.
            if (selectedPlayer == -1)
                currentPlayer = GameState.getCurrentIndex();
            // Back from the build screen the focus stays; otherwise it starts on that player's
            // square.
            if (old != 25)
                focusTile = GameState.getPlayer(currentPlayer).position;
            board.moveViewToTile(focusTile);
            menuPanel.showTileInfo(focusTile);
            setCursor(274, 272);
            break;
        case 29:
            if (stepState == 5)
                stepState = 4;
            break;
        case 44:
            menuPanel.pageMode = 0;
            menuPanel.refreshFocus();
            break;
        }
    }

    public final void setStateFrom(int from, int s)
    {
        // Keeps from in phase and runs timer for 1000 ms.
        phase = from;
        timer = 1000;
    }

    private void startTurn()
        throws IOException
    {
        // Sets screenId directly, so no list is rebuilt; selectedPlayer -1 puts the board view
        // back on the current player.
        currentPlayer = GameState.getCurrentIndex();
        selectedPlayer = -1;
        screenId = 13;
        setCursor(274, 272);
    }

    /** One step of a computer player's turn (Player2.decideAction), shown before the next. */
    private void computerTurn()
        throws IOException
    {
        Player2 pl = GameState.getCurrentPlayer();
        // The pause before this player's next step: 300 ms with auto-play, else 1200.
        timerValue = GameState.canAutoPlay() ? 300 : 1200;
        switch (pl.decideAction())
        {
        case 0:
            turnChoice(0);
            break;
        case 7:
        case -1:
            // 7 and -1 end the turn when a move is pending or the player is bankrupt, and roll
            // otherwise.
            turnChoice(pl.hasPendingMove || pl.isBankrupt() ? 1 : 0);
            break;
        case 11:
            // 11 shows message 473 with the price of the player's square; 12 declines the
            // purchase.
            message(473, menuPanel.formatNumber(GameState.getPrice(pl.position), false));
            break;
        case 12:
            turnChoice(21);
            break;
        case 3:
            // Player2.tryExchange offered a deal to a human owner (side 0): they answer it on the trade screen.
            playerRefs[0] = GameState.getTradePlayer(0);
            playerRefs[1] = GameState.getTradePlayer(1);
            // The proposer's side counts as accepted, so only the human's answer is left.
            GameState.setTradeAccepted(1, true);
            openTrade(2, 0, false);
            menuPanel.showDialog(playerRefs[0]);
            break;
        }
    }

    /** Puts square up for auction; MenuPanel.updateAuction runs it on screen 29. */
    private void startAuction(int square)
    {
        GameState.beginAuction(square);
        selectedPlayer = GameState.getCurrentIndex();
        lastTarget = -1;
        lastBidder = -1;
        stepState = 1;
        screenId = 29;
    }

    /** The trade screen 23 for the proposer's side (playerRefs set), at the given dialog state. */
    private void openTrade(int state, int position, boolean changed)
    {
        // Starts on the proposer's side; layoutTradeSlots places slotRects before the first paint.
        activeIndex = 0;
        dialogState = state;
        playerPosition = position;
        propertyChanged = changed;
        MenuPanel.resetGroupWindow();
        menuPanel.layoutTradeSlots();
        screenId = 23;
        setCursor(274, 272);
    }

    private void roll()
    {
        if (!jailRoll)
            GameState.rollDice(true);
        jailRoll = false;
        Player2 pl = GameState.getCurrentPlayer();
        stopTiles[0] = pl.position;
        // A destination below the start means the walk passes square 0: 35 to 3 becomes 35 to 43,
        // eight steps.
        int to = GameState.getLandingPrice();
        stopTiles[1] = to < stopTiles[0] ? to + 40 : to;
        // A jailed player does not walk.
        if (pl.isJailed())
            stopTiles[1] = stopTiles[0];
        phase = 3;
        screenId = 39;
        // One stepTime per square plus three times the start delay: 8 steps at 100 and 200 give
        // 1400 ms.
        timer = board.getPieceFrame(GameState.getCurrentIndex(), 2) * (stopTiles[1] - stopTiles[0]) + 3 * board.getPieceFrame(GameState.getCurrentIndex(), 3);
        playSound(1);
    }

    private void afterMove()
        throws IOException
    {
        screenId = 13;
        // A player jailed by the move only sees message 460.
        if (GameState.getCurrentPlayer().isJailed())
            message(460, null);
        else
            land();
    }

    /** Shows what GameState.landOnSquare did on the square the player stopped on. */
    private void land()
    {
        Player2 pl = GameState.getCurrentPlayer();
        int pos = pl.position;
        int landing = GameState.landOnSquare();
        // 2 shows the rent, 3 and 4 a card (text 323 + getLastPiece() * 16 + getLastSelection()),
        // 5 to 8 messages 464 to 467; other results show nothing.
        switch (landing)
        {
        case 2:
            message(461, menuPanel.formatNumber(GameState.getPropertyRent(pos), false));
            break;
        case 3:
        case 4:
            message(landing == 3 ? 462 : 463, AppHost.getString(323 + GameState.getLastPiece() * 16 + GameState.getLastSelection()));
            GameState.executeCard(GameState.getLastPiece(), GameState.getLastSelection(), GameState.getCurrentIndex());
            // The card acts after its message; if it moved the player off this square and not to
            // jail, cardMove makes tick land again.
            cardMove = pl.position != pos && !pl.isJailed();
            break;
        case 5:
        case 6:
        case 7:
        case 8:
            message(464 + landing - 5, null);
            break;
        }
    }

    /** A message in panel: title id, an optional line, and OK. */
    private void message(int id, Bitmap line)
    {
        // How long a message stays on a computer's turn before tick closes it.
        timerValue = GameState.canAutoPlay() ? 500 : 2000;
        panel.reset();
        panel.insertItem(id, -1, 0);
        if (line != null)
            panel.addText(line);
        // OK answers 100, which onMenuResult returns on once the flags are cleared.
        panel.addItem(8, 100);
        needsRedraw = true;
    }

    private void showGameMenu()
    {
        panel.reset();
        // Pause menu: 100 goes back, 101 saves and returns to the main menu.
        panel.insertItem(470, -1, 0);
        panel.addItem(471, 100);
        panel.addItem(472, 101);
        panel.setSelectedIndex(0);
        gameMenu = true;
    }

    public final void onMenuResult(int v)
        throws IOException
    {
        needsRedraw = false;
        actionReady = true;
        gameMenu = false;
        // An answer while trade mode is on only ends trade mode.
        if (AppHost.tradeMode)
        {
            AppHost.tradeMode = false;
            return;
        }
        if (v == 100)
            return;
        // 101 works from any screen.
        if (v == 101)
        {
            AppHost.saveGame();
            setState(2);
            return;
        }
        switch (screenId)
        {
        case 2:
            switch (v)
            {
            case 1:
                setState(7);
                break;
            case 2:
                if (AppHost.loadGame())
                {
                    board.loadPieceSprites();
                    startTurn();
                    break;
                }
                // fall through: a save that can't be read shows the main menu again
            case 0:
                setState(2);
                break;
            case 3:
                setState(3);
                break;
            case 4:
                setState(4);
                break;
            case 5:
                setState(5);
                break;
            case 6:
                setState(8);
                break;
            case 7:
                setState(44);
                break;
            case 8:
                // Quit asks yes or no: yes answers 99, which quits, no answers 0, which rebuilds
                // the main menu.
                panel.reset();
                panel.insertItem(438, -1, 0);
                setHint(panel, 99);
                panel.setSelectedIndex(1);
                break;
            case 99:
                host.quit();
                break;
            }
            break;
        case 3:
            if (v == 64)
            {
                GameState.resetStats();
                AppHost.saveSettings();
            }
            break;
        case 13:
            turnChoice(v);
            break;
        case 23:
            tradeChoice(v);
            break;
        case 24:
            squareChoice(v);
            break;
        case 25:
            // 64 commits the build transaction and returns to the board view.
            if (v == 64)
            {
                GameState.commitTransaction();
                setState(24);
            }
            break;
        }
    }

    /** Values of MenuPanel.showTurnMenu's buttons, and of the square menu behind value 8. */
    private void turnChoice(int v)
        throws IOException
    {
        Player2 pl = GameState.getCurrentPlayer();
        switch (v)
        {
        case 0:
            if (!pl.isJailed())
                roll();
            else
            {
                GameState.rollDice(true);
                // Doubles, or a long stay after paying the fine, walk the thrown dice (jailRoll
                // stops roll throwing again); otherwise requestMove and message 460.
                if (GameState.isDoubles() || pl.isLongJailed())
                {
                    if (!GameState.isDoubles())
                        pl.payJailFine(true);
                    pl.markForJail();
                    jailRoll = true;
                    roll();
                } else
                {
                    pl.requestMove();
                    message(460, null);
                }
            }
            break;
        case 1:
            // A bankrupt player's squares are settled, then screen 37 auctions any left without
            // owner.
            if (pl.isBankrupt())
            {
                pl.resolveProperties();
                setState(37);
                break;
            }
            GameState.moveToNext();
            startTurn();
            break;
        case 2:
            pl.payJailFine(false);
            break;
        case 3:
            pl.useJailCard();
            break;
        case 19:
            pl.decideBuy(true);
            break;
        case 21:
            pl.decideBuy(false);
            // Under rules 0 a declined square is not auctioned.
            if (GameState.getRules() == 0)
                break;
            startAuction(pl.position);
            break;
        case 8:
            panel.reset();
            menuPanel.showProductDetails(pl.position, false);
            panel.addItem(8, 100);
            break;
        case 4:
            playerRefs[0] = currentPlayer;
            playerRefs[1] = currentPlayer;
            // The partner is the next player not eliminated, wrapping: with 4 players, proposer 3
            // and player 0 out, it is player 1.
            do
                playerRefs[1] = (playerRefs[1] + 1) % GameState.getPlayerCount();
            while (GameState.getPlayer(playerRefs[1]).eliminated);
            GameState.startTrade(playerRefs[0], playerRefs[1]);
            // The proposer builds the offer at dialog state 0 with the cursor on slot 30.
            openTrade(0, 30, true);
            break;
        case 5:
        case 27:
            setState(24);
            break;
        case -2:
            showGameMenu();
            break;
        }
    }

    /** Values of the square menu that MenuPanel.handleBoardKey opens on screen 24. */
    private void squareChoice(int v)
    {
        Player2 pl = GameState.getPlayer(currentPlayer);
        switch (v)
        {
        case 6:
            // Opens a transaction for this player; answer 64 on screen 25 commits it.
            GameState.beginTransaction(currentPlayer);
            screenId = 25;
            break;
        case 7:
            // Mortgages the square, or lifts its mortgage, then refreshes the hint.
            if (GameState.isMortgaged(focusTile))
                pl.unmortgageProperty(focusTile);
            else
                pl.mortgageProperty(focusTile);
            menuPanel.showTileInfo(focusTile);
            break;
        case 8:
            panel.reset();
            menuPanel.showProductDetails(focusTile, false);
            panel.addItemById(8);
            break;
        }
    }

    /**
     * Answers to MenuPanel.handleTradeKey's questions: 30 offer, 31 accept, 32 leave; 0 no or OK.
     * An offer not yet accepted by both goes to the other side: a human gets the phone and the
     * screen (activeIndex), a computer answers with Player2.evaluateTrade (8 yes, 9 no, 10 a
     * counter-offer left on the screen for the proposer to accept or leave).
     */
    private void tradeChoice(int v)
    {
        int other = 1 - activeIndex;
        Player2 pl = GameState.getPlayer(playerRefs[other]);
        // State 6 falls back to 2 on any answer.
        if (dialogState == 6)
            dialogState = 2;
        // A trade closed meanwhile, or answer 32, ends it.
        if (!GameState.isTradeOpen() || v == 32)
        {
            endTrade();
            return;
        }
        if (v != 30 && v != 31)
            return;
        // completeTrade succeeds only once both sides have accepted.
        GameState.setTradeAccepted(activeIndex, true);
        if (GameState.completeTrade())
        {
            endTrade();
            return;
        }
        // The cursor goes to the first slot of the active half (0 or 40).
        playerPosition = activeIndex * 40;
        if (pl.isHuman)
        {
            activeIndex = other;
            playerPosition = other * 40;
            propertyChanged = false;
            menuPanel.showDialog(playerRefs[other]);
            return;
        }
        int answer = pl.evaluateTrade();
        if (answer == 8)
            GameState.completeTrade();
        // A counter-offer (10) leaves propertyChanged false, so the buttons read 175 and 176
        // instead of 177 and 278.
        propertyChanged = answer != 10;
        panel.reset();
        panel.insertItem(177, -1, 0);
        panel.addItemById(263 + playerRefs[other]);
        // The panel names the partner and its answer: 81, 82, or 185 for a counter-offer.
        panel.addItemById(answer == 8 ? 81 : answer == 9 ? 82 : 185);
        panel.addItemById(8);
    }

    /** Closes the trade; from the partner's view the phone goes back first, then screen 13. */
    private void endTrade()
    {
        GameState.resetTrade();
        dialogState = 5;
        // When the partner is active, the proposer's dialog shows again, and the next close
        // returns to screen 13.
        if (activeIndex != 0)
        {
            activeIndex = 0;
            menuPanel.showDialog(playerRefs[0]);
            return;
        }
        screenId = 13;
    }

    /**
     * Screen 23: both sides' names and cash, the cash offered (arrow to the side that gets it), the
     * hint line, then MenuPanel's slots: cards (bright when that side owns them, framed when
     * offered), get-out cards (7, 22; in the last group window, where they fit) and the active
     * side's buttons (0, 10). Position n (n >= 40 on the right half) is touch region 26 + n; the
     * cash row's halves are regions 6 (less), 7 (more).
     */
    private void drawTrade(Painter p)
    {
        int half = screenWidth >> 1;
        int h = font.height + 2;
        // Laid out each frame, so slotRects match the current group window.
        menuPanel.layoutTradeSlots();
        for (int s = 0; s < 2; s++)
        {
            int x = half * s;
            Player2 pl = GameState.getPlayer(playerRefs[s]);
            rect.set(x, 0, half, h * 2 + 2);
            // The right header is framed white while the proposer is still choosing (state 0).
            p.fillRect(rect, s == 1 && dialogState == 0 ? 0xffffff : 0, GameState.playerColors[playerRefs[s]]);
            font.drawAt(p, AppHost.getString(263 + playerRefs[s], textBuffers[0]), x + 4, 2);
            font.drawAt(p, menuPanel.formatNumber(pl.cash, false), x + 4, h + 2);
            for (int i = 0; i < 40; i++)
            {
                Rect r = slotRects[i];
                int t = GameState.getPropertyType(i);
                boolean own = GameState.getOwner(i) == playerRefs[s];
                // Skipped: empty slots, buttons 0 and 10 off the active side, and get-out cards
                // while the window is under 10.
                if (r.width == 0 || (i == 0 || i == 10) && s != activeIndex || (i == 7 || i == 22) && MenuPanel.windowSize < 10)
                    continue;
                card.set(r.x + x, r.y, r.width, r.height);
                // Region 26 + i + 40 * side: square 5 on the right half is region 71.
                AppHost.setRegion(26 + i + 40 * s, card);
                if (t > 0)
                    menuPanel.drawSlot(p, card, i, own, own && GameState.isTradeProperty(i));
                else
                if (i == 7 || i == 22)
                {
                    // A get-out card shows bright when this side holds it, with a yellow border
                    // once agreed.
                    own = pl.isPending(i == 22 ? 1 : 0);
                    p.fillRect(card, own && GameState.isTradeAgreed(i == 22 ? 1 : 0) ? 0xffe900 : 0, own ? 0xffffff : 0x404040);
                    if (own)
                        font.drawAt(p, AppHost.getString(293, textBuffers[1]), card.x + 2, card.y + 1);
                } else
                {
                    p.fillRect(card, 0xffffff, 0x203040);
                    font.drawAt(p, AppHost.getString(i == 0 ? (propertyChanged ? 177 : 175) : (propertyChanged ? 278 : 176), textBuffers[1]), card.x + 4, card.y + 4);
                }
            }
        }
        int c = GameState.getTradeCash();
        Bitmap t = menuPanel.formatNumber(c < 0 ? -c : c, false);
        // The arrow points to the receiving side: -50 reads "< 50", 50 reads "50 >", 0 has none.
        t = c < 0 ? Bitmap.create("< ", 0).appendText(t) : t.appendText(c > 0 ? " >" : "");
        rect.set(half - 50, h * 2 + 4, 100, h);
        if (dialogState == 1)
            p.fillRect(rect, 0xffffff, 0x6d256d);
        font.drawAt(p, t, half - (font.measure(t) >> 1), rect.y + 1);
        // The row's halves: the left 50 pixels are region 6, the right 50 region 7.
        rect.width = 50;
        AppHost.setRegion(6, rect);
        rect.x = half;
        AppHost.setRegion(7, rect);
        if (dialogState == 0)
            font.drawAt(p, AppHost.getString(183, textBuffers[2]), 4, h * 3 + 4);
        // State 2 shows the hint and a double red frame round the cursor slot, moved to the right
        // half for positions 40 and up.
        if (dialogState == 2)
        {
            font.drawAt(p, hintText, 4, h * 3 + 4);
            Rect r = slotRects[playerPosition % 40];
            rect.set(r.x - 3 + (playerPosition >= 40 ? half : 0), r.y - 3, r.width + 6, r.height + 6);
            p.drawRect(rect, 0xff0000);
            rect.setInset(rect, 1, 1);
            p.drawRect(rect, 0xff0000);
        }
    }

    private void endGame()
        throws IOException
    {
        GameState.endTurn();
        // Statistics are saved before the game-over screen.
        AppHost.saveSettings();
        screenId = 41;
        setCursor(-1, 273);
    }

    public final boolean canCancel()
    {
        return panelOpen() || menuOpen();
    }

    public final void setCursor(int right, int left)
    {
        // Arguments come right label first, then left.
        rightLabel = right;
        leftLabel = left;
    }

    public final void refreshMenu()
    {
        needsRedraw = panelOpen();
    }

    public final void playSound(int id)
    {
        // Id 7 depends on unlocked[0] and passes -1; other ids depend on unlocked[5] and pass 0.
        if (id == 7 ? AppHost.unlocked[0] : AppHost.unlocked[5])
            AppHost.playSound(id, id == 7 ? -1 : 0);
    }

    public final void addCommandText(int id, int separator)
    {
        addText(AppHost.getString(id, textBuffers[3]), separator);
    }

    public final void addText(Bitmap text, int separator)
    {
        // Each call builds a new Bitmap: the text, then the separator string.
        hintText = hintText.appendText(text).appendText(AppHost.getString(separator, textBuffers[3]));
    }

    /** The hint's height on the board screens; drawGame lays the hint out in the board's middle instead. */
    public final void setTextY(int y)
    {
    }

    public final int drawOffset(int from, int to, int t, int duration, int mode)
    {
        return interpolate(from, to, t, duration, mode);
    }

    public final int interpolate(int from, int to, int t, int duration, int mode)
    {
        // Linear: 0 to 100 at t 250 of 1000 gives 25; a zero or negative duration gives the end
        // value.
        if (duration <= 0)
            return to;
        return from + (to - from) * t / duration;
    }

    public final int viewWidth()
    {
        return screenWidth;
    }

    public final int viewHeight()
    {
        return screenHeight;
    }

    public final int getScreenWidth()
    {
        return screenWidth;
    }

    public final int getScreenHeight()
    {
        return screenHeight;
    }

    /** The colour halfway between two colours, channel by channel. */
    public static int blend(int a, int b)
    {
        // Clearing each channel's low bit stops the sum carrying into the next channel: 0xff0000
        // and 0x0000ff give 0xfe00fe >> 1 = 0x7f007f.
        return (a & 0xfefefe) + (b & 0xfefefe) >> 1;
    }

    /** Ends a question list with its yes and no rows; yes answers the question's id. */
    public static void setHint(ItemList items, int id)
    {
        items.addItem(81, id);
        // No answers 0.
        items.addItem(82, 0);
    }

    public static void drawOwnerMarker(Painter p, Rect r)
    {
        p.drawRect(r, 0x808080);
    }

    public final void drawFrame(Painter p, Rect r, int width, int color, int shade)
    {
        // Rings grow outward one pixel each: the innermost in color, the rest in shade.
        for (int i = 0; i < width; i++)
        {
            rect.setInset(r, -i, -i);
            p.drawRect(rect, i == 0 ? color : shade);
        }
    }

    public final void drawFilledShape(Painter p, Rect r, int color, int seat)
    {
        p.fillRect(r, 0, color);
    }

    /** Money moving between players (or the bank, -1) is shown as coins flying across. */
    public final void recordTransfer(int from, int to, int amount, boolean queued)
    {
        // Only on game screens, and only for positive amounts.
        if (screenId >= 9 && amount > 0)
            menuPanel.drawCounterRow(from, to, 600, 300, amount);
    }
}
