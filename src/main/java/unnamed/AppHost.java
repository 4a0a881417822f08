/*
 * Runs the game on a full-screen canvas whose own thread loops in run(). Each pass handles pause
 * and resume requests, drains queued key events into the game screen, advances the frame and
 * paints the off-screen buffer. Until the game screen exists, updateFrame loads one class per
 * frame behind a loading bar and then builds the game model and screen. Touches are hit-tested
 * against a static table of rectangles and turned into the same key events as the keypad. Settings
 * and the saved game go to storage records that begin with a magic number and a version.
 */
package unnamed;

import com.ea.monopoly.MonopolyMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field and helper is static and the constructor stores the single canvas in instance, so
 * static code can reach the canvas, display and game screen without passing references.
 */
public final class AppHost
    extends GameCanvas
    implements Runnable
{
    /**
     * Kept only for vibrate(), which calls Display.vibrate on it.
     */
    private static Display display;
    public static MonopolyMIDlet midlet;
    public static int screenWidth;
    public static int screenHeight;
    public static int halfScreenWidth;
    public static AppHost instance;
    /**
     * Set and cleared only by pauseGame and resumeGame on the game thread; while true, run()
     * sleeps and keyPressed/keyReleased drop input.
     */
    private static boolean paused;
    /**
     * Request flags can be set from any thread, such as hideNotify, showNotify or shutdown; run()
     * reads them on its next pass, so system callbacks never touch game state directly.
     */
    private static boolean pauseRequested;
    private static boolean resumeRequested;
    private static boolean exitRequested;
    /**
     * While true, keyPressed and keyReleased queue events even when paused; only the default
     * branch of pointerReleased sets it, around one confirm press.
     */
    private static boolean injectingKey = false;
    /**
     * Guards game update, painting and region hit-testing, so a touch never reads the region table
     * while a frame is rebuilding it.
     */
    private static Object lock = new Object();
    /**
     * Set by resumeGame after it rebuilds the menu; while true, pointerPressed sends taps on list
     * rows to gameScreen.menu before any other dialog.
     */
    public static boolean tradeMode = false;
    /**
     * Rebuilt by paintFrame whenever the Graphics object or the screen height changes.
     */
    public static Painter painter = null;
    private static Graphics lastGraphics = null;
    /**
     * Ring buffer of 16 pending key events filled by the UI thread and drained by processKeys on
     * the game thread; the top bit marks a release.
     */
    private static int[] keyQueue = new int[16];
    /**
     * Slot of the oldest pending event; wraps from 15 back to 0.
     */
    private static int queueHead;
    private static int queueSize;
    /**
     * Read from resource 519 in startGame before the game thread starts, so initLanguage can size
     * texts from it.
     */
    private static int languageCount;
    /**
     * One entry per language, string 0 of that language, filled by initLanguage.
     */
    private static Bitmap[] texts;
    /**
     * Loading step counter used only while gameScreen is null: steps 0 to 8 load one class each
     * and step 9 builds the game.
     */
    public static int screenId = 0;
    /**
     * Set when a class fails to load during start-up; drawLoading then fills the bar with its
     * outline colour.
     */
    private static boolean classMissing = false;
    private static Rect scratchRect = new Rect();
    /**
     * Three fonts indexed 0 to 2, filled by initFonts.
     */
    private static BitmapFont[] fonts = new BitmapFont[3];
    private static boolean soundEnabled;
    private static GameState2 gameScreen;
    private static GameState gameModel;
    private static boolean vibrateEnabled;
    /**
     * Length in milliseconds of the current vibration; checkVibrateTimeout stops it once this much
     * time has passed since vibrateStart.
     */
    private static int vibrateDuration;
    /**
     * Elapsed-millisecond time the last non-zero vibration began; 0 means none is being timed.
     */
    private static int vibrateStart;
    // Statistics (GameState): games with one human, games a human won, both per computer level
    public static int musicSetting;
    public static int sfxSetting;
    /**
     * Indexed by computer level 0 to 2; saveSettings writes each play count immediately followed
     * by its win count.
     */
    public static int[] playCounts = new int[3];
    public static int[] winCounts = new int[3];
    // Options (MenuPanel.handleOptionKey): 0 music, 3 vibration, 5 row 3 on, 6 row 3 at 2
    public static boolean[] unlocked = new boolean[7];
    /**
     * -1 after resetSettings, meaning no language has been chosen yet; initLanguage then resolves
     * it.
     */
    public static int languageIndex;
    /**
     * Slots 1 to 5 are the on-screen direction and fire pads, 6 to 25 list rows, and 26 upward
     * board or tile areas; loops touch indices 0 to 106.
     */
    public static Region[] regions = new Region[108];
    /**
     * Incremented on every registration and reset only by initRegions, so it counts registrations
     * rather than distinct active slots.
     */
    public static int regionCount = 0;
    /**
     * Key to release when the pointer lifts after a press on a soft-key strip or pad; keyHeld says
     * whether one is pending.
     */
    public static int lastKey;
    public static boolean keyHeld = false;
    /**
     * Start point of the current touch; drag scrolling moves it to the current point after each
     * step, so later drags measure from there.
     */
    public static int pressX = -1;
    public static int pressY = -1;
    public static int lastX = -1;
    public static int lastY = -1;
    /**
     * List that drags scroll on screens 4, 5 and 70; ignored while null.
     */
    public static ScrollableList scroller = null;
    public static boolean pointerHeld = false;


    public AppHost(MonopolyMIDlet app, Display appDisplay)
    {
        // Passing false keeps key events enabled, so the platform still calls keyPressed and
        // keyReleased on this canvas.
        super(false);
        midlet = app;
        display = appDisplay;
        instance = this;
        // Full-screen mode has to be set before the size is read, otherwise the cached sizes would
        // leave out the area the system bars take.
        setFullScreenMode(true);
        screenWidth = getScreenWidth();
        screenHeight = getScreenHeight();
        halfScreenWidth = screenWidth >> 1;
    }

    public final void startGame()
    {
        // Sets the resource read buffer to 60000 bytes before anything is read.
        ResourceManager.setReadBufferSize(60000);
        try
        {
            // loadSettings has already reset to defaults when it fails, so this writes a fresh
            // default record.
            if (!loadSettings())
                saveSettings();
            loadLanguageCount();
            repaint(null);
            (new Thread(this)).start();
            return;
        }
        catch (Exception exception)
        {
            // An Exception is reported with code 2 and any other Throwable with code 1, each with
            // the class name after "onStart ".
            midlet.errorMessage = (new StringBuffer()).append("onStart ").append(exception.getClass().getName()).toString();
            midlet.showError(2);
            return;
        }
        catch (Throwable erroronstart)
        {
            midlet.errorMessage = (new StringBuffer()).append("onStart ").append(erroronstart.getClass().getName()).toString();
            midlet.showError(1);
        }
    }

    public static void shutdown()
    {
        // Settings are saved first; exitRequested is set last so the run loop ends on its next
        // pass.
        saveSettings();
        releaseResources();
        // Stops a running vibration, but only when vibration is enabled, because vibrate ignores
        // calls otherwise.
        vibrate(0);
        exitRequested = true;
    }

    public static void requestResume()
    {
        resumeRequested = true;
    }

    public static void requestPause()
    {
        pauseRequested = true;
    }

    /**
     * Only sets a flag; the pause itself runs on the game thread inside the paint lock.
     */
    public final void hideNotify()
    {
        requestPause();
    }

    public final void showNotify()
    {
        requestResume();
    }

    private static void pauseGame()
        throws IOException
    {
        // The request is cleared even when already paused, so repeated requests do nothing more.
        pauseRequested = false;
        if (!paused)
        {
            paused = true;
            ResourceManager.stopPlayer();
            if (gameScreen != null)
                gameScreen.pause();
        }
    }

    private static void resumeGame()
        throws IOException
    {
        resumeRequested = false;
        if (!paused)
            return;
        paused = false;
        // Unless the game screen is 40, it is given a fresh three-item menu built from string ids
        // 84, 426 and 8, and tradeMode sends taps to that menu.
        if (gameScreen != null && gameScreen.screenId != 40)
        {
            tradeMode = true;
            gameScreen.menu.reset();
            gameScreen.menu.addItemById(84);
            gameScreen.menu.addItemById(426);
            gameScreen.menu.addItemById(8);
            gameScreen.menu.initBounds();
            gameScreen.menu.layout();
        }
        if (gameScreen != null)
            gameScreen.resume();
    }

    public final void run()
    {
        do
        {
            if (exitRequested)
                break;
            // With nothing pending while paused, the loop only sleeps 10 ms and skips both update
            // and painting.
            if (paused && !resumeRequested && !pauseRequested)
            {
                ResourceManager.sleep(10L);
            } else
            {
                // A canvas that is no longer shown is paused even if hideNotify was missed; the
                // request is acted on a few lines below in the same pass.
                if (!paused && !isShown())
                    requestPause();
                synchronized (lock)
                {
                    try
                    {
                        if (pauseRequested)
                        {
                            pauseGame();
                            // continue in a do-while jumps to the always-true condition, so this
                            // pass skips update and painting but still re-checks exitRequested.
                            continue;
                        }
                        if (resumeRequested)
                            resumeGame();
                        // The order matters: the timer is advanced before input and update so both
                        // see this frame's time, and keys are applied before tick.
                        ResourceManager.updateTimer();
                        processKeys();
                        updateFrame();
                    }
                    catch (Exception exception)
                    {
                        // Errors are reported through the MIDlet with the prefix "run ", but the
                        // loop keeps running.
                        midlet.errorMessage = (new StringBuffer()).append("run ").append(exception.getClass().getName()).toString();
                        midlet.showError(2);
                    }
                    catch (Throwable error)
                    {
                        midlet.errorMessage = (new StringBuffer()).append("run ").append(error.getClass().getName()).toString();
                        midlet.showError(1);
                    }
                }
                // Drawn into the GameCanvas off-screen buffer; the repaint that updateFrame
                // requested then copies it out through paint().
                paintFrame(getGraphics());
                Thread.yield();
            }
        } while (true);
    }

    private static void repaint(Rect rect)
    {
        // A null rectangle repaints the whole canvas.
        if (rect == null)
            instance.repaint();
        else
            instance.repaint(rect.x, rect.y, rect.width, rect.height);
    }

    public final void paint(Graphics g)
    {
        synchronized (lock)
        {
            // GameCanvas.paint copies the off-screen buffer; holding the lock keeps a half-drawn
            // frame from being shown.
            super.paint(g);
        }
    }

    private static void paintFrame(Graphics g)
    {
        synchronized (lock)
        {
            // The Painter wraps one Graphics at a fixed size, so a new Graphics or a height change
            // such as a rotation forces a new one.
            if (painter == null || lastGraphics != g || getScreenHeight() != painter.height)
            {
                painter = null;
                lastGraphics = g;
                painter = new Painter(g, getScreenWidth(), getScreenHeight());
            }
            // The clip is copied every frame because it may differ from the one the Painter last
            // used.
            painter.setClip(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            painter.beginPaint();
            drawCurrent();
        }
    }

    public final void sizeChanged(int width, int height)
    {
        // Cached sizes are refreshed here; getScreenWidth and getScreenHeight always ask the
        // canvas directly.
        screenWidth = width;
        screenHeight = height;
        halfScreenWidth = width >> 1;
        repaint(null);
    }

    public static int getScreenWidth()
    {
        return instance.getWidth();
    }

    public static int getScreenHeight()
    {
        return instance.getHeight();
    }

    /**
     * Allocates slots 0 to 106 when needed and marks 0 to 25 inactive; board slots 26 and above
     * keep their ids until clearRegions runs.
     */
    public static void initRegions()
    {
        regionCount = 0;
        for (int i = 0; i < 107; i++)
        {
            if (regions[i] == null)
                regions[i] = new Region();
            if (i < 26)
            {
                regions[i].id = -1;
                continue;
            }
        }

    }

    /**
     * Marks only the list-row slots 6 to 25 inactive, used after a drag scroll so rows that moved
     * stop matching until they are registered again.
     */
    private static void resetRegions()
    {
        for (int i = 6; i < 26; i++)
        {
            if (regions[i] == null)
                regions[i] = new Region();
            regions[i].id = -1;
        }

    }

    /**
     * Requires initRegions to have allocated these slots; clears the board and tile slots 26 to
     * 106.
     */
    public static void clearRegions()
    {
        for (int i = 26; i < 107; i++)
            regions[i].id = -1;

    }

    private static boolean isRegionActive(int i)
    {
        // A slot counts as active only when its stored id equals its own index, which is what
        // setRegionOffset and setRegionBounds write; -1 never matches.
        if (regions[i].id == i)
            return true;
        return false;
    }

    public static void setRegion(int id, Rect rect)
    {
        setRegionOffset(id, rect, 0, 0);
    }

    /**
     * Turns x, y, width and height plus an offset into edges, e.g. rect (10, 20, 30, 40) with dx 5
     * and dy 0 gives left 15, top 20, right 45, bottom 60.
     */
    public static void setRegionOffset(int id, Rect rect, int dx, int dy)
    {
        regions[id].id = id;
        regions[id].left = rect.x + dx;
        regions[id].top = rect.y + dy;
        regions[id].right = rect.x + rect.width + dx;
        regions[id].bottom = rect.y + rect.height + dy;
        regionCount++;
    }


    public static void setRegionBounds(int id, int left, int top, int right, int bottom)
    {
        regions[id].id = id;
        regions[id].left = left;
        regions[id].top = top;
        regions[id].right = right;
        regions[id].bottom = bottom;
        regionCount++;
    }

    private static int findRegionAt(int x, int y)
    {
        // The number of regions searched depends on the screen. Screens 24 and 25 search 0..66,
        // screen 23 searches all 107, and all others search 0..26.
        // Under the paint lock: a frame's paint clears the regions first and registers them again.
        synchronized (lock)
        {
            int limit = gameScreen.screenId != 24 && gameScreen.screenId != 25 ? 27 : 67;
            int count = gameScreen.screenId != 23 ? limit : 107;
            // Edges are exclusive and the lowest active index wins, so a point exactly on left 15
            // misses and overlapping pads beat list rows.
            for (int i = 0; i < count; i++)
                if (isRegionActive(i) && x > regions[i].left && x < regions[i].right && y > regions[i].top && y < regions[i].bottom)
                    return regions[i].id;

            return -1;
        }
    }

    public final void pointerPressed(int x, int y)
    {
        // The start point is stored so pointerReleased can require the release to land in the same
        // region as the press.
        lastX = x;
        lastY = y;
        pointerHeld = true;
        keyHeld = false;
        pressX = x;
        pressY = y;
        (new StringBuffer()).append(pressX).append(" ").append(pressY).toString();
        // A tap in the bottom strip acts as a soft key: the left half sends -6 and the right half
        // -7, e.g. with height 320 and bar height 30 this is any y above 290.
        if (y > screenHeight - gameScreen.bottomBarHeight)
        {
            if (x < halfScreenWidth)
            {
                keyPressed(-6);
                lastKey = -6;
                keyHeld = true;
                return;
            }
            // On screen 23 dialogState stays 0 only when it was 0 and there are more than two
            // players; every other case sets it to 1 before the key is sent.
            if (gameScreen.screenId == 23)
            {
                if (gameScreen.dialogState == 0 && GameState.getPlayerCount() > 2)
                    gameScreen.dialogState = 0;
                else
                    gameScreen.dialogState = 1;
            }
            keyPressed(-7);
            lastKey = -7;
            keyHeld = true;
            return;
        }
        int region = findRegionAt(x, y);
        // Pad regions send the keypad codes 52, 54, 50, 56 and 53 (Canvas KEY_NUM4, 6, 2, 8 and 5)
        // and leave keyHeld set, so pointerReleased sends the matching release.
        if (region >= 1 && region <= 4 || region == 5)
        {
            keyHeld = true;
            switch (region)
            {
            case 1: // '\001'
                keyPressed(52);
                lastKey = 52;
                // fall through

            default:
                return;

            case 2: // '\002'
                keyPressed(54);
                lastKey = 54;
                return;

            case 3: // '\003'
                keyPressed(50);
                lastKey = 50;
                return;

            case 4: // '\004'
                keyPressed(56);
                lastKey = 56;
                return;

            case 5: // '\005'
                keyPressed(53);
                lastKey = 53;
                break;
            }
            return;
        }
        // These checks run in priority order and each one takes the tap even when the region is
        // not a list row; region 8 selects row 1, for example.
        if (tradeMode && gameScreen.menu != null)
        {
            // Region 6 + n is ItemList entry n; entry 0 is the title, so row n - 1 is selected.
            if (region - 6 >= 0 && region < 26)
                gameScreen.menu.selectedIndex = (region - 6) - 1;
            return;
        }
        if (gameScreen.tradeOpen && (gameScreen.bankMode || gameScreen.screenId == 44 || gameScreen.screenId == 45))
        {
            if (region - 6 >= 0 && region < 26)
                gameScreen.dialog.selectedIndex = (region - 6) - 1;
            return;
        }
        if (gameScreen.screenId == 2 && !gameScreen.dialogOpen)
        {
            if (region - 6 >= 0 && region < 26)
                gameScreen.list.selectedIndex = (region - 6) - 1;
            return;
        }
        if (gameScreen.dialogOpen && gameScreen.screenId != 8 && !gameScreen.bankMode)
        {
            if (region - 6 >= 0 && region < 26)
                gameScreen.panel.selectedIndex = (region - 6) - 1;
            return;
        }
        // Also reaches bank-mode dialogs as long as the screen is neither 8 nor 3.
        if (gameScreen.dialogOpen && gameScreen.screenId != 8 && gameScreen.screenId != 3)
        {
            if (region - 6 >= 0 && region < 26)
                gameScreen.panel.selectedIndex = (region - 6) - 1;
            return;
        }
        switch (gameScreen.screenId)
        {
        case 2: // '\002'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
        case 19: // '\023'
        case 20: // '\024'
        case 21: // '\025'
        case 22: // '\026'
        default:
            break;

        case 1: // '\001'
            // On screen 1, with soft keys present, a tap anywhere sends a full press and release
            // of -5.
            if (GameState2.hasSoftKeys)
            {
                keyPressed(-5);
                keyReleased(-5);
            }
            break;

        case 3: // '\003'
        case 7: // '\007'
        case 8: // '\b'
            // A miss returns -1, which gives -7 and fails this test, so only regions 6 and above
            // set hoverIndex.
            if (region - 6 >= 0)
            {
                gameScreen.hoverIndex = region - 6;
                return;
            }
            break;

        case 23: // '\027'
            if (region >= 26 && region <= 107)
            {
                // Keys are only queued here and the game thread applies them, so dialogState read
                // below reflects them only if that thread ran during the 20 ms sleep.
                if (gameScreen.playerPosition == 10)
                {
                    keyPressed(50);
                    keyReleased(50);
                    try
                    {
                        Thread.sleep(20L);
                    }
                    catch (Exception exception) { }
                }
                if (gameScreen.dialogState == 1)
                {
                    keyPressed(56);
                    keyReleased(56);
                    try
                    {
                        Thread.sleep(20L);
                    }
                    catch (Exception exception1) { }
                }
                // In state 2 the tapped board area gives the position directly, e.g. region 31
                // becomes 5.
                if (gameScreen.dialogState == 2)
                    gameScreen.playerPosition = region - 26;
                return;
            }
            if (region == 6)
            {
                // Regions 6 and 7 on screen 23 lower or raise trade cash by 100 through
                // clampTradeCash, e.g. 250 becomes 150 or 350 before clamping.
                GameState.clampTradeCash(GameState.getTradeCash() - 100);
                return;
            }
            if (region == 7)
            {
                GameState.clampTradeCash(GameState.getTradeCash() + 100);
                return;
            }
            break;

        case 25: // '\031'
            if (region - 26 >= 0)
                gameScreen.focusTile = region - 26;
            break;

        case 42: // '*'
            if (region - 6 >= 0)
                gameScreen.list.savedSelection = region - 6;
            break;
        }
    }

    public final void pointerReleased(int x, int y)
    {
        lastX = x;
        lastY = y;
        pointerHeld = false;
        // Both ends are looked up, so a release only counts as a tap when it lands in the same
        // region the press started in; sliding off cancels it.
        int region = findRegionAt(x, y);
        int pressRegion = findRegionAt(pressX, pressY);
        // The held pad or soft key is released before anything else, so a tap that also confirms
        // still produces a complete press and release.
        if (keyHeld)
        {
            keyReleased(lastKey);
            keyHeld = false;
        }
        // List-style dialogs confirm a tapped row with KEY_NUM5; screens 3 and 8 are left out so
        // they reach the left/right half logic below.
        if (gameScreen.screenId != 3 && gameScreen.screenId != 8 && (tradeMode || gameScreen.dialogOpen || gameScreen.screenId == 28 || gameScreen.tradeOpen && (gameScreen.bankMode || gameScreen.screenId == 44 || gameScreen.screenId == 45)))
        {
            if (region - 6 >= 0 && region < 26 && region == pressRegion)
            {
                keyPressed(53);
                keyReleased(53);
                return;
            }
        } else
        {
            switch (gameScreen.screenId)
            {
            case 3: // '\003'
            case 8: // '\b'
                break;

            case 7: // '\007'
                // Unless dragState is 1, a matching tap sends right and then confirm; with
                // dragState 1 control drops to the left/right half logic.
                if (gameScreen.dragState != 1)
                {
                    if (region - 6 >= 0 && region == pressRegion)
                    {
                        keyPressed(54);
                        keyReleased(54);
                        keyPressed(53);
                        keyReleased(53);
                        return;
                    }
                    return;
                }
                break;

            case 23: // '\027'
                if (gameScreen.dialogState == 2)
                {
                    if (region >= 26 && region <= 107 && region == pressRegion)
                    {
                        keyPressed(53);
                        keyReleased(53);
                        // Board areas 66 and up are shifted down a further 40, e.g. region 70
                        // selects index 4, the same as region 30.
                        gameScreen.list.setSelectedIndex(region >= 66 ? (region - 26) - 40 : region - 26);
                        return;
                    }
                    return;
                }
                if (region >= 6 && region <= 15)
                {
                    keyPressed(53);
                    keyReleased(53);
                    return;
                }
                return;

            case 24: // '\030'
                // Centres the board on the tapped tile and selects the matching list entry before
                // confirming.
                if (region >= 26 && region <= 66 && region == pressRegion)
                {
                    gameScreen.focusTile = region - 26;
                    gameScreen.board.moveViewToTile(gameScreen.focusTile);
                    gameScreen.list.setSelectedIndex(region - 26);
                    keyPressed(53);
                    keyReleased(53);
                    return;
                }
                return;

            case 42: // '*'
                if (region - 6 >= 0 && region == pressRegion)
                {
                    keyPressed(53);
                    keyReleased(53);
                    return;
                }
                return;

            default:
                // injectingKey lets this confirm pair through keyPressed and keyReleased even
                // while paused.
                if (region >= 6 && region < 26 && region == pressRegion)
                {
                    injectingKey = true;
                    keyPressed(53);
                    keyReleased(53);
                    injectingKey = false;
                }
                return;
            }
            // The left or right half of the touched region picks the direction before confirming
            if (region - 6 >= 0 && region == pressRegion)
            {
                // Compares x with the region's midpoint, e.g. left 10 and right 110 give 60, so x
                // 40 sends 52 and x 80 sends 54.
                if (x < regions[region].left + (regions[region].right - regions[region].left >> 1))
                {
                    keyPressed(52);
                    keyReleased(52);
                } else
                {
                    keyPressed(54);
                    keyReleased(54);
                }
                keyPressed(53);
                keyReleased(53);
                return;
            }
        }
    }

    public final void pointerDragged(int i, int j)
    {
        lastX = i;
        lastY = j;
        // Drag distance since the press is cut into whole steps (15 px, 30 px or 25 px depending
        // on the screen); integer division truncates toward zero, so a shorter move does nothing.
        switch (gameScreen.screenId)
        {
        case 4: // '\004'
        case 5: // '\005'
        case 70: // 'F'
            if (scroller != null)
            {
                int k;
                // Moving the finger down makes the value negative and scrolls down, e.g. pressY
                // 100 and y 140 give -40 / 15 = -2, two scrollDown calls.
                if ((k = (pressY - j) / 15) < 0)
                {
                    try
                    {
                        // Exceptions from the list while scrolling are swallowed, so a drag past
                        // either end simply stops.
                        for (int l = 0; l < -k; l++)
                            scroller.scrollDown();

                    }
                    catch (Exception exception) { }
                } else
                {
                    try
                    {
                        for (int i1 = 0; i1 < k; i1++)
                            scroller.scrollUp();

                    }
                    catch (Exception exception1) { }
                }
                if (k != 0)
                {
                    // After a step the row hit areas are cleared and the anchor moves to the
                    // finger, so the next drag measures from here.
                    resetRegions();
                    pressX = lastX;
                    pressY = lastY;
                }
            }
            break;

        case 7: // '\007'
        case 8: // '\b'
            if (gameScreen.scrollable)
            {
                int j1;
                if ((j1 = (pressY - j) / 30) < 0)
                {
                    // scrollPos stays between 0 and scrollMax - 5, a window of five rows; with
                    // scrollMax 8 it stops at 3.
                    for (int l1 = 0; l1 < -j1; l1++)
                        if (gameScreen.scrollPos + 5 < gameScreen.scrollMax)
                            gameScreen.scrollPos++;

                } else
                {
                    for (int i2 = 0; i2 < j1; i2++)
                        if (gameScreen.scrollPos > 0)
                            gameScreen.scrollPos--;

                }
                if (j1 != 0)
                {
                    resetRegions();
                    pressX = lastX;
                    pressY = lastY;
                }
            }
            break;

        case 23: // '\027'
            if (gameScreen.dialogState == 1)
            {
                keyPressed(56);
                keyReleased(56);
                try
                {
                    Thread.sleep(20L);
                }
                catch (Exception exception3) { }
            }
            if (gameScreen.dialogState == 2)
            {
                int k1;
                if ((k1 = (pressY - j) / 25) < 0)
                {
                    for (int j2 = 0; j2 < -k1; j2++)
                    {
                        // Each step moves the menu group and the list together; board regions are
                        // not cleared here.
                        MenuPanel.showNextGroup();
                        gameScreen.list.scrollDown();
                    }

                } else
                {
                    for (int k2 = 0; k2 < k1; k2++)
                    {
                        MenuPanel.showPrevGroup();
                        gameScreen.list.scrollUp();
                    }

                }
                if (k1 != 0)
                {
                    pressX = lastX;
                    pressY = lastY;
                }
                return;
            }
            break;

        }
    }

    public final void keyPressed(int i)
    {
        // Codes -11 and 32 are ignored in both press and release.
        if (i == -11 || i == 32)
            return;
        if (paused && !injectingKey)
        {
            return;
        } else
        {
            // The raw code is mapped with keyToButton before queueing; dispatchKeyDown later
            // splits the result into its high and low 16 bits.
            i = ResourceManager.keyToButton(i);
            enqueueKey(i);
            return;
        }
    }

    public final void keyReleased(int i)
    {
        if (i == -11 || i == 32)
            return;
        if (paused && !injectingKey)
        {
            return;
        } else
        {
            i = ResourceManager.keyToButton(i);
            // The top bit marks a release
            enqueueKey(i | 0x80000000);
            return;
        }
    }

    /**
     * When 16 events are already waiting, the new one is dropped. The write slot wraps, e.g. head
     * 14 with 3 waiting writes to slot 1.
     */
    private static void enqueueKey(int i)
    {
        synchronized (keyQueue)
        {
            if (queueSize < 16)
            {
                keyQueue[(queueHead + queueSize) % 16] = i;
                queueSize++;
            }
        }
    }

    public static void clearKeyQueue()
    {
        synchronized (keyQueue)
        {
            queueHead = 0;
            queueSize = 0;
        }
    }

    private static void processKeys()
        throws IOException
    {
        // Drains every event queued so far within a single frame; a read value of 0 is taken as an
        // empty queue.
        do
        {
            int i = 0;
            // Only the pop happens under the queue lock, so the UI thread can keep queueing while
            // the event is being handled.
            synchronized (keyQueue)
            {
                if (queueSize > 0)
                {
                    i = keyQueue[queueHead];
                    queueSize--;
                    queueHead++;
                    if (queueHead == 16)
                        queueHead = 0;
                }
            }
            if (i == 0)
                break;
            if ((i & 0x80000000) == 0)
                dispatchKeyDown(i);
            else
                dispatchKeyUp(i & 0x7fffffff);
        } while (true);
    }

    private static void dispatchKeyDown(int i)
        throws IOException
    {
        // The high 16 bits and the low 16 bits go to onKey as two arguments, e.g. 0x00030035 gives
        // 3 and 0x35.
        int j = i >> 16 & 0xffff;
        i &= 0xffff;
        if (gameScreen != null)
            gameScreen.onKey(j, i);
    }

    private static void dispatchKeyUp(int i)
        throws IOException
    {
        // Only the low 16 bits reach onKeyUp; the high half is dropped for releases.
        i &= 0xffff;
        if (gameScreen != null)
            gameScreen.onKeyUp(i);
    }

    public final void quit()
    {
        // Leaves through the same error path with code 0 and a fixed message.
        midlet.errorMessage = "exit No Error";
        midlet.showError(0);
    }

    private static void initGameScreen()
        throws IOException
    {
        // The model is created first because the screen takes it in its constructor.
        gameModel = new GameState();
        gameScreen = new GameState2(instance, gameModel);
        gameScreen.start();
    }

    public static boolean initLanguage()
        throws IOException
    {
        boolean flag = false;
        LanguageTable.init(midlet);
        // A negative result encodes a language that still has to be confirmed: -1 - i recovers it,
        // e.g. -3 gives 2, and the method returns true without storing it.
        int i = LanguageTable.resolveLanguage(languageIndex);
        (new StringBuffer()).append("initLanguage lang = ").append(i).toString();
        if (i <= -1)
        {
            i = -1 - i;
            flag = true;
        } else
        {
            languageIndex = i;
        }
        // Relies on loadLanguageCount having run, which startGame does before the game thread
        // starts.
        texts = new Bitmap[languageCount];
        for (byte lang = 0; lang < languageCount; lang++)
            texts[lang] = LanguageTable.loadString(lang, 0, null);

        // With one language or none there is nothing to choose, so the resolved index is stored
        // and the method returns false.
        if (languageCount <= 1)
        {
            languageIndex = i;
            flag = false;
        }
        (new StringBuffer()).append("initLanguage - Check 4.  count: ").append(languageCount).append(" lang: ").append(i).toString();
        LanguageTable.selectLanguage(i);
        return flag;
    }

    public static boolean setLanguage(int i)
        throws IOException
    {
        (new StringBuffer()).append("setLanguage(").append(i).append(")").toString();
        int j = LanguageTable.getLanguageIndex();
        boolean flag;
        // True only when selectLanguage accepts the index and the active language really changed;
        // on success all fonts switch to that language's glyph data.
        if (flag = LanguageTable.selectLanguage(i))
        {
            languageIndex = i;
            setFontDataIndex(LanguageTable.getDataIndex(languageIndex));
        }
        if (LanguageTable.getLanguageIndex() == j)
            flag = false;
        return flag;
    }

    public static int getLanguageCount()
    {
        return languageCount;
    }

    public static Bitmap getText(int i)
    {
        // Indexed by language; filled only after initLanguage.
        return texts[i];
    }

    private static void loadLanguageCount()
        throws IOException
    {
        byte data[];
        languageCount = LanguageTable.countLanguages(data = ResourceManager.readResource(519));
        (new StringBuffer()).append("count is: ").append(languageCount).toString();
    }

    public static Bitmap getString(int id)
    {
        return LanguageTable.lookup(id, null);
    }

    public static Bitmap getString(int id, Bitmap buffer)
    {
        return LanguageTable.lookup(id, buffer);
    }

    public static boolean equalStrings(Bitmap text, Bitmap other)
    {
        // Two null references are equal through the identity check; a single null is never equal.
        if (text == other)
            return true;
        if (text != null && other != null)
        {
            if (text.length != other.length)
                return false;
            short len = text.length;
            for (int i = 0; i < len; i++)
                if (text.charAt(i) != other.charAt(i))
                    return false;

            return true;
        } else
        {
            return false;
        }
    }

    public static int indexOfString(Bitmap text, Bitmap needle)
    {
        if (text == null || needle == null)
            return -1;
        if (text == needle)
            return 0;
        if (text.length < needle.length)
            return -1;
        // Tries every start position from 0 to last, e.g. text length 5 and needle length 2 check
        // positions 0 to 3, returning the first full match.
        int last = text.length - needle.length;
        for (int j = 0; j <= last; j++)
            if (text.charAt(j) == needle.charAt(0))
            {
                boolean flag = true;
                for (int k = 0; k < needle.length; k++)
                {
                    if (text.charAt(j + k) == needle.charAt(k))
                        continue;
                    flag = false;
                    break;
                }

                if (flag)
                    return j;
            }

        return -1;
    }

    public static void initFonts()
        throws IOException
    {
        // Loads the three fonts from fixed resource ids; fonts 0 and 1 share resource 514.
        fonts[2] = new BitmapFont(2);
        fonts[2].load(516, 517, 2, false);
        fonts[1] = new BitmapFont(1);
        fonts[1].load(513, 514, 2, false);
        fonts[0] = new BitmapFont(0);
        fonts[0].load(512, 514, 2, false);
    }

    public static void setFontDataIndex(int i)
    {
        (new StringBuffer()).append("!!! setAllFontsDataIndex to ").append(i).toString();
        // Requires initFonts to have filled all three slots.
        for (int j = 0; j < 3; j++)
            if (fonts != null)
                fonts[j].setCurrentGlyph(i);

    }

    public static BitmapFont getFont(int i)
    {
        return fonts[i];
    }

    private static void updateFrame()
        throws IOException
    {
        // Only the total time from ResourceManager is passed on to tick.
        ResourceManager.getElapsedMillis();
        int time = ResourceManager.getTotalTime();
        if (gameScreen != null)
        {
            gameScreen.tick(time);
        } else
        if (screenId == 9)
        {
            // Step 9 builds the game; screenId is not incremented here, so a failed build is tried
            // again next frame.
            initGameScreen();
        } else
        {
            // Load one class per frame so the loading bar advances
            try
            {
                if (screenId == 0)
                    Class.forName("unnamed.Painter");
                else
                if (screenId == 1)
                    Class.forName("unnamed.LevelData");
                else
                if (screenId == 2)
                    Class.forName("unnamed.Player2");
                else
                if (screenId == 3)
                    Class.forName("unnamed.GameState");
                else
                if (screenId == 4)
                    Class.forName("unnamed.MenuPanel");
                else
                if (screenId == 5)
                    Class.forName("unnamed.BitmapFont");
                else
                if (screenId == 6)
                    Class.forName("unnamed.ScrollableList");
                else
                if (screenId == 7)
                    Class.forName("unnamed.ItemList");
                else
                if (screenId == 8)
                    Class.forName("unnamed.GameState2");
            }
            catch (ClassNotFoundException classnotfoundexception)
            {
                classMissing = true;
            }
            // A missing class still advances the step, so loading goes on with a red bar rather
            // than stopping.
            screenId++;
        }
        // Runs every frame, loading included, so vibrations end on time.
        checkVibrateTimeout();
        repaint(null);
    }

    public static void drawLoading(Painter p, int step, int steps)
    {
        p.fillRect(null, 14348512);
        // The bar is 10 px tall at half the screen height, 2 px from each side, and shows
        // step/steps of its width, e.g. width 240 at step 4 of 22 fills 236 * 4 / 22 = 42 px.
        scratchRect.set(2, getScreenHeight() >> 1, getScreenWidth() - 4, 10);
        p.drawRect(scratchRect, 16711680);
        scratchRect.width = (scratchRect.width * step) / steps;
        p.fillRect(scratchRect, classMissing ? 16711680 : 255);
    }

    private static void drawCurrent()
    {
        if (gameScreen != null)
        {
            gameScreen.paint(painter);
            return;
        } else
        {
            drawLoading(painter, screenId, 22);
            return;
        }
    }

    public static void setSoundEnabled(boolean flag)
    {
        soundEnabled = flag;
        // Turning sound off also stops whatever is playing.
        ResourceManager.setEnabled(flag);
        if (!soundEnabled)
            stopSound();
    }

    public static void loadSound(int slot, int id)
        throws IOException
    {
        // Slot and id are passed to ResourceManager in the order id, slot, then 0.
        ResourceManager.loadSound(id, slot, 0);
    }


    public static boolean isPlaying(int sound)
    {
        return ResourceManager.isPlaying(sound);
    }

    public static void playSound(int sound, int loops)
    {
        // Requires a game screen; nothing plays while it is on screen 44.
        if (gameScreen.screenId == 44)
        {
            return;
        } else
        {
            ResourceManager.playSound(sound, loops);
            return;
        }
    }

    public static void stopSound()
    {
        ResourceManager.stopPlayer();
    }


    private static void releaseResources()
    {
        ResourceManager.unloadAllSounds();
    }

    public static void setVibrateEnabled(boolean flag)
    {
        vibrateEnabled = flag;
    }

    public static void vibrate(int i)
    {
        if (vibrateEnabled)
        {
            // A duration of 0 stops vibration in Display.vibrate; only a non-zero one records a
            // start time to be timed.
            display.vibrate(i);
            if (i > 0)
                vibrateStart = ResourceManager.getElapsedMillis();
            vibrateDuration = i;
        }
    }

    private static void checkVibrateTimeout()
    {
        // Stops once more than the duration has passed, e.g. started at 1000 for 300 ms it stops
        // at 1301.
        if (vibrateStart > 0 && ResourceManager.getElapsedMillis() - vibrateStart > vibrateDuration)
        {
            vibrate(0);
            vibrateStart = 0;
        }
    }

    public static void readIntArray(int values[], int i, int j)
        throws IOException
    {
        // Reads i big-endian ints from resource j into values[0] to values[i-1].
        DataInputStream datainputstream = ResourceManager.openResource(j);
        for (int k = 0; k < i; k++)
            values[k] = datainputstream.readInt();

    }

    public static void readIntMatrix(int values[][], int i, int j, int k)
        throws IOException
    {
        // Reads the resource row by row: i rows of j ints into values.
        DataInputStream datainputstream = ResourceManager.openResource(k);
        for (int l = 0; l < i; l++)
            for (int i1 = 0; i1 < j; i1++)
                values[l][i1] = datainputstream.readInt();

    }

    public static boolean saveGame()
        throws IOException
    {
        boolean flag = false;
        Object obj = null;
        DataOutputStream dataoutputstream = null;
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // Header 4387 then version 8, which loadGame checks before reading the state.
            dataoutputstream.writeInt(4387);
            dataoutputstream.writeInt(8);
            GameState.writeState(dataoutputstream);
            // Success only when saveRecord returns 1; any exception leaves the result false.
            if (ResourceManager.saveRecord("monopoly_savegame.dat", 1, bytearrayoutputstream.toByteArray()) == 1)
                flag = true;
        }
        catch (Exception exception) { }
        finally
        {
            ResourceManager.closeOutputStream(dataoutputstream);
        }
        return flag;
    }

    public static boolean loadGame()
    {
        boolean flag = false;
        Object obj = null;
        DataInputStream datainputstream = null;
        try
        {
            byte data[];
            if ((data = ResourceManager.loadRecord("monopoly_savegame.dat", 1)) != null)
            {
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
                datainputstream = new DataInputStream(bytearrayinputstream);
                // State is read only when both header ints match; otherwise the game state is left
                // unchanged and false is returned.
                if (datainputstream.readInt() == 4387 && datainputstream.readInt() == 8)
                {
                    GameState.readState(datainputstream);
                    flag = true;
                }
            }
        }
        catch (Exception exception) { }
        finally
        {
            ResourceManager.closeInputStream(datainputstream);
        }
        return flag;
    }

    private static boolean resetSettings()
    {
        // Defaults: no language chosen, all seven options on, both sound settings and every play
        // and win count 0.
        languageIndex = -1;
        for (int i = 0; i < 7; i++)
            unlocked[i] = true;

        musicSetting = 0;
        sfxSetting = 0;
        for (int j = 0; j < 3; j++)
        {
            playCounts[j] = 0;
            winCounts[j] = 0;
        }

        return true;
    }

    public static boolean saveSettings()
    {
        boolean flag = false;
        Object obj = null;
        DataOutputStream dataoutputstream = null;
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // Record layout: magic 21074, version 258, music, sfx, three play/win pairs, language,
            // then seven booleans: 11 ints (44 bytes) plus 7 bytes, 51 bytes in all.
            dataoutputstream.writeInt(21074);
            dataoutputstream.writeInt(258);
            dataoutputstream.writeInt(musicSetting);
            dataoutputstream.writeInt(sfxSetting);
            for (int i = 0; i < 3; i++)
            {
                dataoutputstream.writeInt(playCounts[i]);
                dataoutputstream.writeInt(winCounts[i]);
            }

            dataoutputstream.writeInt(languageIndex);
            for (int j = 0; j < 7; j++)
                dataoutputstream.writeBoolean(unlocked[j]);

            if (ResourceManager.saveRecord("settings.dat", 1, bytearrayoutputstream.toByteArray()) == 1)
                flag = true;
        }
        catch (Exception exception) { }
        finally
        {
            ResourceManager.closeOutputStream(dataoutputstream);
        }
        return flag;
    }

    private static boolean loadSettings()
    {
        boolean flag = false;
        int i = 0;
        int j = 0;
        Object obj = null;
        DataInputStream datainputstream = null;
        try
        {
            byte data[];
            if ((data = ResourceManager.loadRecord("settings.dat", 1)) != null)
            {
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
                datainputstream = new DataInputStream(bytearrayinputstream);
                // Values are stored into fields as they are read, so a read that fails partway is
                // then overwritten by resetSettings below.
                i = datainputstream.readInt();
                j = datainputstream.readInt();
                musicSetting = datainputstream.readInt();
                sfxSetting = datainputstream.readInt();
                for (int k = 0; k < 3; k++)
                {
                    playCounts[k] = datainputstream.readInt();
                    winCounts[k] = datainputstream.readInt();
                }

                languageIndex = datainputstream.readInt();
                for (int l = 0; l < 7; l++)
                    unlocked[l] = datainputstream.readBoolean();

                flag = true;
            }
        }
        catch (Exception exception) { }
        finally
        {
            ResourceManager.closeInputStream(datainputstream);
        }
        // A missing record, a read error or a wrong magic number or version resets everything and
        // returns false, so startGame writes a fresh record.
        if (!flag || i != 21074 || j != 258)
        {
            resetSettings();
            flag = false;
        }
        return flag;
    }

    public static Bitmap concatStrings(Bitmap text, Bitmap other)
    {
        // Joins the two texts with a single space through appendText.
        return text.appendText(" ").appendText(other);
    }

    public static Bitmap appendNumber(Bitmap text, int number)
    {
        return text.appendText(" ").appendInt(number);
    }

    // Touch area of one on-screen control; id is -1 while inactive
    public static final class Region
    {
        /**
         * Edges are exclusive bounds in findRegionAt; setRegionOffset fills them from a rectangle
         * plus an offset.
         */
        public int id = -1;
        public int left = -1;
        public int top = -1;
        public int right = -1;
        public int bottom = -1;
    }

}
