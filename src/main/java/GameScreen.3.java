import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static short[][] tables;
    private static boolean isAnimating = false;
    /**
     * MIDP font constants: proportional face, bold style, large size.
     */
    private static Font fontLarge = Font.getFont(64, 1, 16);
    /**
     * MIDP font constants: system face, plain style, small size.
     */
    private static Font fontDefault = Font.getFont(0, 0, 8);
    private static int textOffset;
    private static int pressedKey = -1;
    private static int releasedKey = -1;
    private static Graphics bufferGraphics = null;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int frameTime;
    private static int frameCount;
    private static int scrollStep;
    private static int scrollOffset;
    private static int keyStates;
    private static int keyPresses;
    private static int lastKey;
    private static int keyRepeat;
    private static int startTime;
    private static int[] keyCodes = new int[4];
    private static byte[] options;
    private static byte[] header;
    private static short[] config;
    private static int[] resourceOffsets;
    private static boolean initialized;
    private static boolean textLoaded;
    private static boolean drawingSuspended;
    private static int resourcePos;
    private static DataInputStream input;
    /**
     * Text slots indexed by id; soft key and menu values below are indices into this array.
     */
    private static String[] texts = new String[259];
    private static int[] scratch = new int[20];
    private static int scratchCount = 0;
    private static boolean inputPending;
    private static Graphics graphics;
    private static boolean paintReady;
    private static boolean gameStarted;
    private static boolean inGame;
    private static boolean stateChanged;
    public static boolean paused;
    private static boolean needsRepaint;
    private static MainMidlet midlet;
    public static Thread gameThread;
    private static GameScreen canvas;
    private static int lastWaitTime;
    private static Object waitLock = new Object();
    private static boolean mayWait;
    private static boolean startRequested;
    private static boolean introActive;
    private static boolean confirmOpen;
    private static boolean introKeySent;
    private static boolean menuInitialized;
    private static int confirmItem;
    private static String confirmText;
    /**
     * Menu nesting is limited to five levels; pushMenu past that or popMenu at depth 0 leaves the
     * array range.
     */
    private static int[] menuStack = new int[5];
    private static int[] selectionStack = new int[5];
    private static int[] menuItems = new int[8];
    private static int menuDepth;
    private static int selection;
    private static int itemCount;
    private static int menuType;
    private static int menuParam;
    private static int scrollTop;
    private static int pendingMenu;
    private static int returnMenu;
    private static int visibleRows;
    private static int cursorY;
    private static int textScroll;
    private static boolean actorsDirty;
    private static Effect[] effects;
    private static int effectCount;
    private static int offsetX;
    private static int offsetY;
    private static int layer;
    private static int actorCount;
    private static Actor[] actors;
    private static int[] drawOrder;
    private static int focusedActor;
    private static boolean focusLocked;
    private static boolean focusChanged;
    private static boolean refocus;
    private static int focusTimer;
    private static int lastActor;
    private static int cameraX;
    private static int cameraY;
    private static int cameraStartX;
    private static int cameraStartY;
    private static int cameraStartFrame;
    private static int viewLeft;
    private static int viewTop;
    private static int viewportWidth;
    private static int viewportHeight;
    private static boolean followFocus;
    private static int focusMargin;
    private static int cameraDuration;
    private static int pageOffset;
    private static int pageY;
    private static int pageX;
    private static int scrollFlags;
    private static int savedScrollFlags;
    private static int dialogScrollFlags;
    private static String statusText;
    private static short[] textLines = new short[80];
    private static int pageCount;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static String dialogText;
    private static boolean dialogCentered;
    private static int page;
    private static boolean titleShown;
    private static int selectedLevel;
    private static byte[] menuData;
    private static boolean returnToTitle;
    private static int[] palette;
    private static int leftSoftkey;
    private static int rightSoftkey;
    private static int menuWidth;
    private static int mapX;
    private static int mapY;
    private static int menuAnim;
    private static short[] sine;
    private static short[] backgroundData;
    private static boolean menuAnimating;
    private static int menuAlpha;
    private static boolean menuFading;
    private static boolean showMap;
    private static int savedMapX;
    private static int savedMapY;
    private static int[] levelInts;
    private static short[] levelShorts;
    private static int levelChunk;
    private static short[] levelExtra;
    private static boolean levelFinished;
    private static boolean exitRequested;
    private static boolean levelWon;
    private static boolean levelLost;
    private static boolean timeUp;
    private static boolean helpMode;
    private static int score;
    private static int gameMode;
    private static int subMode;
    private static boolean selectPressed;
    private static boolean hintShown;
    private static int timeLimit;

    public final void run()
    {
        initialized = false;
        paintReady = true;
        scrollFlags = 0;
        scrollTo(0, 0);
        pageOffset = 0;
        pageX = 0;
        pageY = 0;
        statusText = null;

        try
        {
            // read the global configuration
            openResource("i", 0L);
            header = new byte[9];
            readFully(0, 9, header);
            config = new short[186];
            for (int index = 0; index < 186; index++)
            {
                config[index] = input.readShort();
            }
            resourceOffsets = new int[37];
            for (int index = 0; index < 37; index++)
            {
                resourceOffsets[index] = input.readInt();
            }
            closeStream();
        }
        catch (IOException ex)
        {
        }

        if (!initialized)
        {
            startTime = (int)System.currentTimeMillis();
            frameCount = 0;
            keyStates = 0;
            keyPresses = 0;
            freeMemory();
            // Stored options are used only when the record exists and has exactly 175 bytes;
            // anything else starts from all zeros.
            if ((options = loadRecord("ropt")) == null || options.length != 175)
            {
                options = new byte[175];
                for (int index = 0; index < 175; index++)
                {
                    options[index] = 0;
                }
            }

            actors = new Actor[10];
            drawOrder = new int[10];
            actorCount = 0;
            focusedActor = -1;
            lastActor = -1;
            focusChanged = false;
            focusLocked = false;
            actorsDirty = false;
            effects = new Effect[10];
            effectCount = 0;
            clearActors(true);
            introActive = true;
            pendingMenu = -1;
            introKeySent = false;
            menuInitialized = false;
            menuParam = -1;
            returnMenu = -1;
            cursorY = -1;
            confirmOpen = false;
            timeLimit = 23;
            mapX = 0;
            mapY = 0;
            savedMapX = mapX;
            savedMapY = mapY;
            gameMode = -1;
            subMode = -1;
            score = 0;
            exitRequested = false;
            levelWon = false;
            levelLost = false;
            timeUp = false;
            selectPressed = false;
            helpMode = false;
            setMessage(0);
            titleShown = false;
            hintShown = false;

            int step = 1;
            int bits = 14;
            // 512-step sine table scaled to 16384, built by recurrence
            short[] table = new short[512];
            // The recurrence cos((n+1)x) = 2cos(x)cos(nx) - cos((n-1)x) runs in fixed point with
            // 2^30 as 1.0; previous and current start at cos 0 and cos x, and the multiplier is
            // 2cos x.
            long previous = 1073741824L;
            long current = 1073660973L;
            table[128] = 16384;
            table[129] = 16382;
            for (int angle = 2; angle < 128; angle++)
            {
                long next = (current * 2147321946L >> 30) - previous;
                // Shifting right by 16 turns the 2^30 scale into 2^14, which is the 16384 scale;
                // the first step would give table[129] = 16382.
                table[angle + 128 & 0x1ff] = (short)(int)(next >> 16);
                previous = current;
                current = next;
            }
            // Mirrors the first quadrant into indices 257..384 as negated values, so table[384] =
            // -16384. Index 256 is never written and keeps its default 0, which is sin 180°.
            for (int angle = 127; angle >= 0; angle--)
            {
                table[384 - angle & 0x1ff] = (short)-table[angle + 128 & 0x1ff];
            }
            // Fills 385..511 and wraps to 0..127. It reads only 129..383, which are already set,
            // so the descending order is not load-bearing; table[0] becomes -table[256] = 0.
            for (int angle = 255; angle > 0; angle--)
            {
                table[angle + 384 & 0x1ff] = (short)-table[angle + 128 & 0x1ff];
            }
            sine = table;

            loadChunk(0);
            initialized = true;
            loadStrings(0);
            textLoaded = true;
        }

        gameStarted = false;
        inGame = false;
        stateChanged = false;
        needsRepaint = false;
        drawingSuspended = false;
        paused = false;
        initState();
        resetTimer();

        while (gameThread != null)
        {
            mayWait = false;

            // Pausing polls every 100 ms instead of blocking, so clearing gameThread still ends
            // the thread within one sleep.
            while (paused)
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch (Exception e)
                {
                }

                if (gameThread == null)
                {
                    return;
                }
            }

            tickTimer();
            processKeys();

            if (gameThread == null)
            {
                return;
            }

            // Bit 1 of scrollFlags enables paging with held keys. Up pages only when something
            // lies above; down pages only while a later page exists.
            if (scrollFlags != 0 && (scrollFlags & 1) != 0)
            {
                if (isKeyHeld(131086) && !isScrollActive() && (page > 0 || pageOffset > 0))
                {
                    addScrollVelocity(-scrollStep * 48);
                }
                if (isKeyHeld(131088) && !isScrollActive() && page < pageCount - 1)
                {
                    addScrollVelocity(scrollStep * 48);
                }
            }

            if (refocus)
            {
                focusEntryById(-1);
            }

            // keep the focused actor inside the visible area
            if (followFocus && focusedActor != -1 && !actors[focusedActor].isStatic)
            {
                int focused;
                int left = getEntryX(focused = focusedActor) + cameraX;
                int top = getEntryY(focused) + cameraY;
                int width = actors[focused].sizex;
                int height = actors[focused].sizey;
                int shiftX = 0;
                int shiftY = 0;

                // The left and top checks run after the right and bottom ones. When the actor plus
                // its margins is bigger than the viewport, its left and top edges win.
                if (left + width + focusMargin > viewLeft + viewportWidth)
                {
                    shiftX = viewLeft + viewportWidth - left - width - focusMargin;
                }
                if (top + height + focusMargin > viewTop + viewportHeight)
                {
                    shiftY = viewTop + viewportHeight - top - height - focusMargin;
                }
                if (left - focusMargin < viewLeft)
                {
                    shiftX = viewLeft - left + focusMargin;
                }
                if (top - focusMargin < viewTop)
                {
                    shiftY = viewTop - top + focusMargin;
                }

                int targetX = cameraX + shiftX;
                int targetY = cameraY + shiftY;
                int copyX = targetX;
                int duration = 400;
                int copyY = targetY;
                int copyX2 = targetX;
                int clampedX = clampX(targetX);
                int clampedY = clampY(copyY);

                // The camera glide restarts only when the clamped target really changes. It starts
                // from the current camera position and runs over 400 units starting from this
                // frame count.
                if (clampedX != cameraX || clampedY != cameraY)
                {
                    cameraDuration = 400;
                    cameraStartX = getCameraX();
                    cameraStartY = getCameraY();
                    cameraX = clampedX;
                    cameraY = clampedY;
                    cameraStartFrame = frameCount;
                }
            }

            for (int index = 0; index < actorCount; index++)
            {
                switch (actors[index].kind)
                {
                case 1:
                    {
                        int current = index;
                        Actor actor = actors[current];
                        int frame;
                        // attributes[8] caches the last frame index, so event 11 fires once per
                        // frame change rather than on every tick.
                        if ((frame = currentFrameIndex(actors[current].flags2)) != actor.attributes[8])
                        {
                            int event = 11;
                            int target = current;
                            dispatchEvent(current, event, false);
                        }
                        actor.attributes[8] = frame;
                        break;
                    }
                default:
                    break;
                }
            }

            if (inGame)
            {
                int stay;
                if (levelFinished)
                {
                    stay = 0;
                }
                else
                {
                    // A nonzero pending event switches to state 9 before the mode-specific update
                    // runs.
                    if (hasPendingEvent() && getPendingEvent() != 0)
                    {
                        setState(9);
                    }
                    leftSoftkey = -1;
                    rightSoftkey = -1;
                    if (helpMode)
                    {
                        leftSoftkey = 3;
                        rightSoftkey = 72;
                        if (selectPressed)
                        {
                            setState(9);
                        }
                    }
                    else
                    {
                        switch (gameMode)
                        {
                        case 0:
                        case 1:
                        case 10:
                            {
                                // The left soft key (text 18) is offered only while options[39] is
                                // positive.
                                leftSoftkey = options[39] > 0 ? 18 : -1;
                                rightSoftkey = 72;
                                updateWorld(scrollStep);
                                updateCamera();
                                updateLayout();
                                break;
                            }
                        case 3:
                        case 6:
                            leftSoftkey = 3;
                            rightSoftkey = 72;
                            if (selectPressed)
                            {
                                exitRequested = true;
                                endGame();
                            }
                            break;
                        case 4:
                            leftSoftkey = 0;
                            rightSoftkey = 1;
                            if (selectPressed)
                            {
                                exitRequested = true;
                                endGame();
                            }
                            break;
                        case 5:
                            {
                                leftSoftkey = 3;
                                rightSoftkey = 72;
                                if (selectPressed)
                                {
                                    saveProgress();
                                    startEffect(32);
                                }
                                updateWorld(scrollStep);
                                updateCamera();
                                break;
                            }
                        default:
                            break;
                        }
                    }
                    needsRepaint = true;
                    // selectPressed is consumed once per frame, so a single press acts only once.
                    if (selectPressed)
                    {
                        selectPressed = false;
                    }
                    stay = 1;
                }

                // Leaving a level tears down its chunks and strings and resets config[148] to 0,
                // then rebuilds the menu state through initState.
                if (stay == 0)
                {
                    if (gameThread == null)
                    {
                        return;
                    }
                    config[148] = 0;
                    unloadStrings(3);
                    unloadChunk(3);
                    levelShorts = null;
                    levelInts = null;
                    unloadChunk(4);
                    unloadStrings(4);
                    unloadChunk(5 + levelChunk);
                    levelExtra = null;
                    freeMemory();
                    gameStarted = false;
                    inGame = false;
                    needsRepaint = false;
                    initState();
                    resetTimer();
                }
            }
            else
            {
                int stay;
                if (introActive)
                {
                    // The intro gets one synthetic key press derived from config[18], sent only
                    // while no confirmation dialog is open.
                    if (!introKeySent && !confirmOpen)
                    {
                        canvas.keyPressed(config[18] - 50);
                        introKeySent = true;
                    }
                    needsRepaint = true;
                    stay = 1;
                }
                else if (startRequested)
                {
                    stay = 0;
                }
                else
                {
                    // Clamp the list window so the selected row is always inside the visible rows.
                    while (scrollTop > selection)
                    {
                        scrollTop--;
                    }
                    while (scrollTop + visibleRows <= selection)
                    {
                        scrollTop++;
                    }
                    updateMenuCursor();
                    needsRepaint = true;
                    stay = 1;
                }

                if (stay == 0)
                {
                    if (gameThread == null)
                    {
                        return;
                    }
                    needsRepaint = false;
                    inGame = true;
                    if (!gameStarted)
                    {
                        unloadChunk(2);
                        unloadStrings(2);
                        confirmText = null;
                        freeMemory();
                        gameStarted = true;
                        gameMode = -1;
                        subMode = -1;
                        // 176 is the map position used by the main menu, so that spot is never
                        // saved as the return position.
                        if (mapX != 176)
                        {
                            savedMapX = mapX;
                            savedMapY = mapY;
                        }
                        config[148] = 2;
                        loadChunk(3);
                        loadStrings(3);
                        // options[39] is raised to at least 1 whenever a game starts.
                        options[39] = options[39] < 1 ? (byte)1 : options[39];
                        levelFinished = false;
                        initLevel();
                        setState(options[7]);
                        setMessage(0);
                    }
                    else if (dialogText != null)
                    {
                        layoutText(dialogX, dialogY, dialogText, dialogWidth, dialogHeight, false, dialogCentered);
                        scrollFlags = dialogScrollFlags;
                    }
                    resetTimer();
                }
            }

            if (gameThread == null)
            {
                return;
            }

            updateEffects();

            if (needsRepaint)
            {
                canvas.requestRedraw();
                // wait until the frame is painted and no input arrived meanwhile
                do
                {
                    inputPending = false;
                    try
                    {
                        Thread.yield();
                    }
                    catch (Exception e)
                    {
                    }
                }
                while (!paintReady || inputPending);
                needsRepaint = false;
            }
            else
            {
                if (gameThread == null)
                {
                    return;
                }
                try
                {
                    Thread.yield();
                }
                catch (Exception e)
                {
                }
            }

            // Idle waiting happens only outside a game, only when something set mayWait during
            // this frame (it is reset at the top), and at most once every 10 s.
            if (!inGame & mayWait & lastWaitTime + 10000 < (int)System.currentTimeMillis())
            {
                synchronized (waitLock)
                {
                    try
                    {
                        waitLock.wait(10000L);
                    }
                    catch (Exception e)
                    {
                        lastWaitTime = (int)System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void shutdown()
    {
        // Clearing gameThread makes run() return at its next check; options are saved immediately.
        gameThread = null;
        saveOptions();
    }

    private static void destroyGame()
    {
        MainMidlet app;
        (app = midlet).destroyApp(false);
    }

    private static void resumeGame()
    {
        int flag = 1;
        inGame = false;
        initState();
    }

    private static void initState()
    {
        if (introActive)
        {
            loadStrings(1);
            loadChunk(1);
            return;
        }

        startRequested = false;
        menuDepth = -1;
        // Returning from a game skips the one-time menu setup and reopens either the requested
        // menu or menu 2.
        if (gameStarted)
        {
            if (returnMenu != -1)
            {
                pushMenu(returnMenu);
                returnMenu = -1;
                return;
            }
            pushMenu(2);
            return;
        }

        loadStrings(2);
        loadChunk(2);
        if (!menuInitialized && !menuInitialized)
        {
            menuFading = false;
            menuAlpha = 256;
            leftSoftkey = -1;
            rightSoftkey = -1;
            menuAnim = 0;
            menuAnimating = false;
            menuWidth = 220;
            if (textLoaded)
            {
                int widest = 0;
                // menuWidth becomes the widest of texts 34..37, capped at 220.
                for (int index = 0; index < 4; index++)
                {
                    int width;
                    if ((width = getTextWidth(0, texts[index + 34])) > widest)
                    {
                        widest = width;
                    }
                }
                if (widest < menuWidth)
                {
                    menuWidth = widest;
                }
            }

            Object previous = null;
            int blockSize = 48;
            int start = 0;
            int offset = 0;
            // twelve big-endian ints
            int[] values = new int[12];
            byte[] block = loadBlock(0, 0, 48, (byte[])null);
            for (int pos = 0; pos < 48; pos += 4)
            {
                values[pos >> 2] = ((block[pos] & 0xff) << 24) + ((block[pos + 1] & 0xff) << 16) + ((block[pos + 2] & 0xff) << 8)
                        + (block[pos + 3] & 0xff);
            }
            palette = values;
            // menuData is the 58 bytes that follow the palette in block 0.
            menuData = loadBlock(0, 48, 58, (byte[])null);
            backgroundData = loadShortBlock(resourceOffsets[19], resourceOffsets[20], resourceOffsets[21], (short[])null);
            if (options[2] != 1)
            {
                startMusic();
            }
            config[136] = 2;
            startMenuAnimation(20, getMenuSpan());
            titleShown = true;
            showTitle();
            menuInitialized = true;
        }

        // A pending menu is pushed on top of menu 0, so backing out of it lands on the main menu.
        pushMenu(0);
        if (pendingMenu != -1)
        {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    // opens the confirmation dialog for an item; true when no dialog was opened
    private static boolean handleDialog(int item)
    {
        short action = config[122 + ((item << 2) + 1)];
        if (!confirmOpen && action == 1)
        {
            confirmOpen = true;
            confirmItem = item;
            savedScrollFlags = scrollFlags;
            int current = item;
            // Item 6 uses a fixed text; every other item fills the item's own text into the
            // placeholder of texts[2].
            if ((confirmText = item == 6 ? texts[108] : null) == null)
            {
                confirmText = replacePlaceholder(texts[2], texts[config[122 + ((item << 2) + 3)]], 1);
            }
            drawWrappedText(0, new StringBuffer().append("\u0016").append(confirmText).toString(), 27, getMenuY(), 298,
                    369 - getMenuY(), 0, 0, 15, false);
            setMarkIndex(-1, false);
            textScroll = 0;
            // Returning false defers the action until the dialog is answered.
            return false;
        }
        return true;
    }

    private static void handleMenuAction(int item, int key)
    {
        short type = config[122 + (item << 2)];
        short value = config[122 + ((item << 2) + 1)];

        if (type == 1 && key == 1)
        {
            pushMenu(value);
        }
        if (type == 4 && key == 1)
        {
            // This flips 0 and 1; any other stored value does not alternate.
            options[value] = (byte)(1 - options[value]);
            saveOptions();
        }
        if (type == 5)
        {
            saveOptions();
        }
        if (type == 2 && key == 1 && handleDialog(item))
        {
            int current = item;
            if (item == 7)
            {
                startRequested = true;
            }
            if (current == 5)
            {
                destroyGame();
            }
            if (current == 9)
            {
                popMenu();
            }
            // Confirm replays the saved item. confirmOpen is cleared only afterwards, so the
            // replay passes handleDialog without opening the dialog again.
            if (current == 10)
            {
                handleMenuAction(confirmItem, 1);
                confirmOpen = false;
                setMarkIndex(savedScrollFlags, false);
            }
            if (current == 11)
            {
                confirmOpen = false;
                setMarkIndex(savedScrollFlags, false);
            }
            if (current == 6)
            {
                resetProgress();
            }
        }
        if (type == 3 && key == 1 && handleDialog(item))
        {
            int current = item;
            if (item == 8)
            {
                stopMusic();
                resetScreen();
                selectedLevel = options[5];
                if (options[7] != 2)
                {
                    int menu;
                    // A stored mode of 1 queues menu 9, any other mode except 2 queues menu 11,
                    // and mode 2 queues none.
                    pendingMenu = menu = options[7] == 1 ? 9 : 11;
                }
                startRequested = true;
                prepareGame();
                return;
            }
            if (current == 6)
            {
                startMusic();
                return;
            }
            if (current == 12)
            {
                pushMenu(6);
            }
        }
    }

    private static void resetMenuCursor()
    {
        menuDepth = -1;
    }

    private static void updateMenu()
    {
        int menu = menuStack[menuDepth];
        // config[109 + menu] gives the menu entry inside config[61..]: type, parameter, item
        // count, then item ids from slot 3.
        short entry = config[menu + 109];
        menuType = config[61 + entry];
        menuParam = config[61 + (entry + 1)];
        itemCount = 0;
        scrollTop = 0;
        setMarkIndex(0, false);
        int rowHeight = getFontHeight(0) + 15;
        visibleRows = (369 - getMenuY()) / rowHeight;
        while (scrollTop > selection)
        {
            scrollTop--;
        }
        while (scrollTop + visibleRows <= selection)
        {
            scrollTop++;
        }

        if (menuType == 0)
        {
            int firstEnabled = -1;
            for (int slot = 3; slot < config[61 + (entry + 2)] + 3; slot++)
            {
                short item;
                // Id -1 marks an empty slot, and state 2 hides an item. Only state 0 counts as
                // enabled.
                if ((item = config[61 + (entry + slot)]) != -1 && config[122 + ((item << 2) + 2)] != 2)
                {
                    menuItems[itemCount] = item;
                    if (firstEnabled == -1 && config[122 + ((item << 2) + 2)] == 0)
                    {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }
            // do not leave the selection on a disabled item
            if (config[122 + ((menuItems[selection] << 2) + 2)] != 0 && firstEnabled > -1)
            {
                selection = firstEnabled;
            }
        }
        else if (menuType == 1)
        {
            String text = "";
            short source = config[61 + (entry + 2)];
            short textId = config[61 + (entry + 3)];
            switch (source)
            {
            case 1:
                text = texts[textId];
                if (menu == 3)
                {
                    text = new StringBuffer().append(text).append("\n\n").append(texts[101]).toString();
                }
                break;
            default:
                break;
            }
            drawWrappedText(0, text, 27, getMenuY(), 298, 369 - getMenuY(), 0, 0, 15, false);
            setMarkIndex(-1, false);
            // A text screen counts as a single item.
            itemCount++;
        }
        else if (menuType == 2)
        {
            showScreen(menu);
        }

        int current = menu;
        if (menu == 10)
        {
            // A saved map position is restored only if both coordinates are nonzero.
            if (savedMapX != 0 && savedMapY != 0)
            {
                mapX = savedMapX;
                mapY = savedMapY;
            }
            showMap = true;
        }
        else if (current != 11 && current != 9)
        {
            if (current == 12)
            {
                moveMapTo(264, 208, 150);
            }
            else if (current == 8)
            {
                moveMapTo(88, 208, 150);
            }
            else if (current == 0)
            {
                if (returnToTitle)
                {
                    showTitle();
                    returnToTitle = false;
                }
                else
                {
                    moveMapTo(176, 0, 150);
                }
            }
            else if (current == 2)
            {
                stopMusic();
                resetScreen();
                setMessage(0);
                selectPressed = true;
            }
            else
            {
                showMap = false;
                if (current != 7)
                {
                    stopMusic();
                    resetScreen();
                }
            }
        }
        else
        {
            if (savedMapX != 0 && savedMapY != 0)
            {
                mapX = savedMapX;
                mapY = savedMapY;
            }
            showMap = true;
        }
        updateMenuCursor();
    }

    private static void pushMenu(int id)
    {
        if (menuDepth >= 0)
        {
            selectionStack[menuDepth] = selection;
        }
        menuDepth++;
        menuStack[menuDepth] = id;
        selection = 0;
        updateMenu();
    }

    private static void popMenu()
    {
        menuDepth--;
        selection = selectionStack[menuDepth];
        updateMenu();
    }

    /**
     * Height of the visible list, capped at the space below the menu top. For example, with font
     * height 20 a row is 35, so 4 items span 140.
     */
    private static int getMenuSpan()
    {
        if (menuType != 0)
        {
            return 0;
        }
        int rowHeight = getFontHeight(0) + 15;
        int span;
        if ((span = itemCount * rowHeight) > 369 - getMenuY())
        {
            span = 369 - getMenuY();
        }
        return span;
    }

    private static void updateMenuCursor()
    {
        if (menuType == 0)
        {
            int rowHeight = getFontHeight(0) + 15;
            cursorY = getMenuY() + (selection - scrollTop) * rowHeight;
        }
        else
        {
            // -1 hides the cursor. Text screens and open dialogs have none.
            cursorY = -1;
        }
        if (confirmOpen)
        {
            cursorY = -1;
        }
    }

    private static void applyFlags(boolean left, boolean right)
    {
        if (drawingSuspended)
        {
            return;
        }
        drawArrows(left, right);
    }

    private static void drawSoftKeys(int left, int right)
    {
        if (drawingSuspended)
        {
            return;
        }
        // A label drawn as a command button is not drawn again as text.
        if (drawCommandButton(true, left))
        {
            left = -1;
        }
        if (drawCommandButton(false, right))
        {
            right = -1;
        }
        textOffset = 0;
        graphics.setColor(15266809);
        if (left != -1)
        {
            // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT in MIDP Graphics.
            drawText(1024, texts[left], 5, 415, 36);
        }
        if (right != -1)
        {
            drawText(1024, texts[right], 347, 415, 40);
        }
    }
}
