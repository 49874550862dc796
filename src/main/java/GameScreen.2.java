import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    static private final int BAR_HEIGHT                = 13;
    static private final int BAR_WIDTH                 = 176;
    static private final int BAR_X                     = 88;
    static private final int BAR_Y                     = 208;
    /**
     * CENTER_X is half of FULLSCREEN_WIDTH. The bar, starting at BAR_X 88 with width 176, is
     * centred on it.
     */
    static private final int CENTER_X                  = 176;
    /**
     * Also the size of keyDown, so offset key codes must stay below it.
     */
    static private final int DISABLED_KEY_THRESHOLD    = 110;
    static private final int ENTRY_SIZE                = 4;
    static private final int FULLSCREEN_HEIGHT         = 416;
    static private final int FULLSCREEN_WIDTH          = 352;
    static private final int PIVOT_CENTER             = 3;
    static private final int PROGRESS_BAR_INCREMENT    = 22;
    /**
     * With an increment of 22, the offset takes 11 positions, 0 through 220, before returning to
     * 0.
     */
    static private final int PROGRESS_BAR_RESET_THRESHOLD = 220;
    private static short[][] tileMap;
    private static boolean initialized = false;
    /**
     * MIDP font constants: 64 is FACE_PROPORTIONAL, 1 is STYLE_BOLD and 8 is SIZE_SMALL. 16 is
     * SIZE_LARGE, and 0, 0 is the system face in plain style.
     */
    private static Font boldSmallFont = Font.getFont(64, 1, 8);
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font defaultFont = Font.getFont(0, 0, 8);
    private static int currentCommand;
    private static int lastCommand = -1;
    static private int clipX;
    private static int cameraY;
    static private int clipHeight;
    static private int hits;
    static private int currentTime;
    private static int frameCounter;
    private static int frameDelta;
    static private boolean forceDraw;
    static private int lastInputTick;
    private static int pxWidth;
    private static int pxHeight;
    private static int elapsed;
    private static int[] keyStates = new int[ENTRY_SIZE];
    static private byte[] saveData;
    static private short[] configShorts;
    static private boolean dirty2;
    static private boolean blinkState;
    static private int dialogState;
    private static String[] strings = new String[259];
    /**
     * counters and keyPressedFlags together form a 20-entry queue of pending key events: the
     * offset code, and whether the event was a press.
     */
    private static int[] counters = new int[20];
    private static boolean[] keyDown = new boolean[DISABLED_KEY_THRESHOLD];
    private static boolean[] keyPressedFlags = new boolean[20];
    private static int menuCursor = 0;
    private static boolean hasInput;
    private static Graphics graphics;
    private static boolean enabled = false;
    static private boolean buttonHeld;
    static private boolean hasExtra;
    static private boolean canContinue;
    static private boolean busy2;
    static private boolean overlayShown;
    private static MainMidlet core;
    public static Thread gameThread;
    private static GameScreen gameCanvas;
    private static int lastKeyTime;
    private static Object lock = new Object();
    static private boolean isFinished;
    private static boolean choiceMade;
    private static boolean listMode;
    private static boolean dialogOpen;
    static private int[] counters2 = new int[5];
    private static int[] buttonMap = new int[8];
    private static int menuIndex;
    private static int cursorPos;
    private static int cursorCount;
    private static int menuType;
    static private int attempts;
    private static int listIndex;
    static private boolean navigationEnabled;
    static private int fontHeight;
    static private int maxLeftGap;
    static private int maxRightGap;
    static private int bottomPad;
    static private int maxTopGap;
    private static boolean changed;
    private static boolean actionHeld;
    static private int minX;
    private static int maxX;
    private static int minY;
    static private int maxY;
    static private int cellCount;
    static private Actor[] units;
    static private boolean selectionActive;
    private static int selectedUnit;
    static private boolean hasDialog;
    static private boolean allowHorizontal;
    static private boolean verticalOnly;
    static private boolean blocked;
    static private int lastUnit;
    private static boolean drawLoading;
    private static int baseY;
    private static int baseX;
    private static int baseX2;
    static private int contentLeft;
    private static int contentTop;
    static private int viewWidth;
    private static int viewHeight;
    private static int modeFlags;
    private static short[] lineBreaks = new short[330];
    private static int menuLength;
    private static int cursorX;
    private static int cursorY2;
    private static int hintLevel;
    static private boolean choiceMadeFlag;
    static private int mode;
    private static int camPxX;
    static private int camPxY;
    private static int animFrame3;
    static private boolean dialogVisible;
    private static boolean hasMore;
    static private int activeMenu;
    private static int loadBarOffset;
    private static boolean canScroll;



    public final void keyPressed(int i)
    {
        // The cast keeps only the low 32 bits of the millisecond clock, so this value wraps.
        lastKeyTime = (int) System.currentTimeMillis();
        boolean outOfRange;
        synchronized (lock)
        {
            // Wakes any thread waiting on lock, even for a key that is then ignored.
            lock.notifyAll();
            // Accepted codes are -50..59, which after the +50 offset index keyDown[0..109].
            // Anything else is dropped, but waiters on lock have already been woken.
            outOfRange = i + 50 >= DISABLED_KEY_THRESHOLD | i < -50;
        }
        if (outOfRange)
        {
            return;
        }
        hasInput = true;
        // The queue holds 20 entries. resetState2 is called once 19 are pending, before this event
        // is stored.
        if (menuCursor >= 19)
        {
            resetState2();
        }
        // key codes are queued with an offset of 50 and handled in processKeys
        i += 50;
        counters[menuCursor] = i;
        keyPressedFlags[menuCursor] = true;
        menuCursor++;
    }

    /**
     * Releases go into the same queue as presses with a false flag, so processKeys sees presses
     * and releases in the order they arrived.
     */
    public final void keyReleased(int i)
    {
        if (((i + 50 >= DISABLED_KEY_THRESHOLD ? 1 : 0) | (i < -50 ? 1 : 0)) != 0)
        {
            return;
        }
        hasInput = true;
        if (menuCursor >= 19)
        {
            resetState2();
        }
        i += 50;
        counters[menuCursor] = i;
        keyPressedFlags[menuCursor] = false;
        menuCursor++;
    }

    /**
     * Drains the queue filled by keyPressed and keyReleased, in arrival order; each stored code
     * already carries the +50 offset. menuCursor is set to 0 at the end, so each entry is handled
     * once.
     */
    private static void processKeys()
    {
        for (int i = 0; i < menuCursor; i++)
        {
            int j = counters[i];
            if (keyPressedFlags[i])
            {
            	 keyDown[j] = true;
            	 if (modeFlags != 0) {
            		 if (modeFlags == 0) {
            			 continue;
            		 }
            		 boolean flag = false;
            		 int i2 = j;
            		 // Bit 1 of modeFlags turns the 131086 and 131088 actions into page
            		 // navigation. Such a key then does nothing else.
            		 if ((modeFlags & 1) == 1) {
            			 if (isActionPressed(i2, 131086)) {
            				 navigatePage(4);
            				 flag = true;
            			 }
            			 else if (isActionPressed(i2, 131088)) {
            				 navigatePage(2);
            				 flag = true;
            			 }
            		 }
            		 if (flag) {
            			 continue;
            		 }
            	 }
                changed = false;
                actionHeld = false;
                if (!blocked && !hasDialog && cellCount > 0 && navigationEnabled) {
                    // hadSelection is read before the auto-select below. So the key that first
                    // brings up a selection only shows it, and does not act on a unit or move.
                    boolean hadSelection = selectedUnit != -1;
                    if (selectionActive && selectedUnit == -1) {
                        selectUnit(0);
                    }
                    if (!selectionActive) {
                        showSelection(true);
                        if (selectedUnit == -1) {
                            highlightUnit(0);
                        }
                    }
                    boolean handled = false;
                    if (hadSelection) {
                        if (isActionPressed(j, 262152)) {
                            handleUnitInput(selectedUnit, 0, 0);
                            handled = true;
                        } else if (selectedUnit != -1 && units[selectedUnit].kind == 1) {
                            if (isActionPressed(j, 131076)) {
                                handleUnitInput(selectedUnit, 1, 0);
                                handled = true;
                            } else if (isActionPressed(j, 131078)) {
                                handleUnitInput(selectedUnit, 2, 0);
                                handled = true;
                            }
                        }
                        if (!handled) {
                            int dx = 0;
                            int dy = 0;
                            if (isActionPressed(j, 131076) && allowHorizontal) {
                                dx--;
                            }
                            if (isActionPressed(j, 131078) && allowHorizontal) {
                                dx++;
                            }
                            if (isActionPressed(j, 131072)) {
                                dy--;
                            }
                            if (isActionPressed(j, 131074)) {
                                dy++;
                            }
                            if (dx != 0 || dy != 0) {
                                int best = -1;
                                int selX;
                                int selY;
                                int selWidth;
                                int selHeight;
                                if (selectedUnit != -1) {
                                    selX = unitGridX(selectedUnit);
                                    selY = unitGridY(selectedUnit);
                                    selWidth = units[selectedUnit].width;
                                    selHeight = units[selectedUnit].height;
                                } else {
                                    // With nothing selected, the search starts from a 1x1 cell at
                                    // the grid origin.
                                    selX = 0;
                                    selY = 0;
                                    selHeight = 1;
                                    selWidth = 1;
                                }
                                // The gaps are reset for every movement key, so values from the
                                // previous move never carry over.
                                maxLeftGap = 0;
                                maxRightGap = 0;
                                bottomPad = 0;
                                maxTopGap = 0;
                                // largest distances from the view edges to active blocking units outside the view
                                for (int u = 0; u < cellCount; u++) {
                                    if (units[u].active && units[u].blocking) {
                                        int ux = unitScreenX(u);
                                        int uy = unitScreenY(u);
                                        int uw = units[u].width;
                                        // Left and right gaps count only units overlapping the
                                        // band from minY to maxY. Top and bottom gaps count only
                                        // units overlapping minX to maxX.
                                        if (uy + units[u].height > minY && uy < maxY) {
                                            if (ux < contentLeft && ux > minX) {
                                                int gap;
                                                if ((gap = ux - minX) > maxLeftGap) {
                                                    maxLeftGap = gap;
                                                }
                                            } else {
                                                int gap;
                                                if (ux > contentLeft + viewWidth && ux < maxX && (gap = maxX - ux) > maxRightGap) {
                                                    maxRightGap = gap;
                                                }
                                            }
                                        }
                                        if (ux + uw > minX && ux < maxX) {
                                            if (uy < contentTop && uy > minY) {
                                                int gap;
                                                if ((gap = uy - minY) > maxTopGap) {
                                                    maxTopGap = gap;
                                                }
                                            } else {
                                                int gap;
                                                if (uy > contentTop + viewHeight && uy < maxY && (gap = maxY - uy) > bottomPad) {
                                                    bottomPad = gap;
                                                }
                                            }
                                        }
                                    }
                                }
                                for (int u = 0; u < cellCount; u++) {
                                    if (u != selectedUnit && units[u].selectable) {
                                        int ux = unitGridX(u);
                                        int uy = unitGridY(u);
                                        int uw = units[u].width;
                                        int uh = units[u].height;
                                        // With verticalOnly set, both rectangles collapse to
                                        // column 0 and width 1. Only dy and the vertical positions
                                        // decide the nearest unit.
                                        if (verticalOnly) {
                                            best = findNearestUnit(0, dy, 0, selY, 1, selHeight, 0, uy, 1, uh, u, best);
                                        } else {
                                            best = findNearestUnit(dx, dy, selX, selY, selWidth, selHeight, ux, uy, uw, uh, u, best);
                                        }
                                    }
                                }
                                if (best != -1) {
                                    // The mask clears bits 24 to 27 of the value from
                                    // findNearestUnit before it is used as a unit index.
                                    selectUnit(best & 0xf0ffffff);
                                }
                            }
                        }
                    }
                }
                // Menu handling runs only when unit navigation reported no change, or when nothing
                // is selected and no action is held.
                if (!changed || selectedUnit == -1 && !actionHeld) {
                    if (!canContinue) {
                        if (!isFinished) {
                            if (listMode) {
                                if (isActionPressed(j, 262162)) {
                                    openMenu(10, 1);
                                }
                                if (isActionPressed(j, 43)) {
                                    openMenu(11, 1);
                                }
                                // listIndex is kept within 0..menuLength-1.
                                if (isActionPressed(j, 131086) && --listIndex < 0) {
                                    listIndex = 0;
                                }
                                if (isActionPressed(j, 131088) && ++listIndex >= menuLength - 1) {
                                    listIndex = menuLength - 1;
                                }
                            } else if (choiceMade) {
                                if (dialogOpen && isActionPressed(j, 327704)) {
                                    choiceMade = false;
                                    setGameMode(1);
                                    setPhase(1);
                                    initLevel();
                                    resetState2();
                                }
                            } else {
                                switch (menuType) {
                                    case 0:
                                        {
                                            int step = 0;
                                            if (isActionPressed(j, 131086)) {
                                                step = -1;
                                            }
                                            if (isActionPressed(j, 131088)) {
                                                step = 1;
                                            }
                                            // move the cursor, wrapping, until it lands on an entry whose flag is 0
                                            while (step != 0) {
                                                forceDraw = true;
                                                lastInputTick = currentTime;
                                                if ((cursorPos += step) < 0) {
                                                    cursorPos = cursorCount - 1;
                                                }
                                                if (cursorPos >= cursorCount) {
                                                    cursorPos = 0;
                                                }
                                                if (configShorts[122 + ((buttonMap[cursorPos] << 2) + 2)] == 0) {
                                                    step = 0;
                                                }
                                            }
                                            int item = buttonMap[cursorPos];
                                            if (!isActionPressed(j, 262162) && !isActionPressed(j, 131101) && !isActionPressed(j, 131103)) {
                                                break;
                                            }
                                            // When several actions match, 262162 wins and gives
                                            // mode 1. Otherwise 131101 gives mode 2 and 131103
                                            // gives mode 3.
                                            int openMode = 1;
                                            if (!isActionPressed(j, 262162)) {
                                                if (isActionPressed(j, 131101)) {
                                                    openMode = 2;
                                                } else if (isActionPressed(j, 131103)) {
                                                    openMode = 3;
                                                }
                                            }
                                            openMenu(item, openMode);
                                            break;
                                        }
                                    case 2:
                                        {
                                            int menuId = counters2[menuIndex];
                                            handleMenuKey(menuId, j, true);
                                            switch (menuId) {
                                                case 5:
                                                    if (hintLevel == 0 && isActionPressed(j, 43)) {
                                                        saveData[3] = 1;
                                                        saveSettings();
                                                        closeMenu();
                                                        break;
                                                    }
                                                    if (isActionPressed(j, 262152)) {
                                                        showHelp(menuId);
                                                    }
                                                    break;
                                                case 6:
                                                    if (isActionPressed(j, 43)) {
                                                        closeMenu();
                                                    }
                                                    break;
                                                case 7:
                                                    if (isActionPressed(j, 43)) {
                                                        releaseMenu();
                                                        closeMenu();
                                                        if (!canContinue && hasExtra) {
                                                            resumeGame();
                                                        }
                                                    }
                                                    break;
                                                case 8:
                                                    if (isActionPressed(j, 43)) {
                                                        releaseMenu();
                                                        closeMenu();
                                                    }
                                                    break;
                                                case 9:
                                                    if (isActionPressed(j, 43)) {
                                                        releaseMenu();
                                                        startTransition(264, 208, 150);
                                                        resetGame();
                                                        loadSection(0);
                                                        loadSection(12);
                                                        cursorPos = 1;
                                                        // This break skips the help check once the game has
                                                        // been reset.
                                                        break;
                                                    }
                                                    if (isActionPressed(j, 262152)) {
                                                        showHelp(menuId);
                                                    }
                                                    break;
                                                case 10:
                                                    if (isActionPressed(j, 43)) {
                                                        releaseMenu();
                                                        startTransition(264, 208, 150);
                                                        resetGame();
                                                        loadSection(0);
                                                        loadSection(12);
                                                    }
                                                    if (isActionPressed(j, 262152)) {
                                                        showHelp(menuId);
                                                    }
                                                    break;
                                                case 11:
                                                    if (isActionPressed(j, 43)) {
                                                        releaseMenu();
                                                        resumeGame();
                                                        resetGame();
                                                        loadSection(10);
                                                    }
                                                    if (isActionPressed(j, 262152)) {
                                                        showHelp(menuId);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (!isActionPressed(j, 131086) && !isActionPressed(j, 131088)) {
                                                continue;
                                            }
                                            forceDraw = true;
                                            lastInputTick = currentTime;
                                            // Case 2 ends with continue, so the key-43 handling
                                            // below runs only for the other menu types.
                                            continue;
                                        }
                                    default:
                                        break;
                                }
                                if (isActionPressed(j, 43)) {
                                    if (menuIndex == 0) {
                                        if (hasExtra) {
                                            openMenu(7, 1);
                                        } else {
                                            openMenu(5, 1);
                                        }
                                    } else {
                                        openMenu(9, 1);
                                    }
                                }
                            }
                        }
                    } else {
                        handleLevelKeyPress(j);
                    }
                }
            }
            else if (keyDown[j])
            {
                keyDown[j] = false;
                changed = false;
                if (!blocked && !hasDialog && cellCount > 0) {
                    if (navigationEnabled && selectedUnit != -1) {
                        if (isActionPressed(j, 262152)) {
                            handleUnitInput(selectedUnit, 0, 1);
                        } else if (selectedUnit != -1 && units[selectedUnit].kind == 1) {
                            if (isActionPressed(j, 131076)) {
                                handleUnitInput(selectedUnit, 1, 1);
                            } else if (isActionPressed(j, 131078)) {
                                handleUnitInput(selectedUnit, 2, 1);
                            }
                        }
                    }
                }
                if (!changed || selectedUnit == -1) {
                    if (!canContinue) {
                        if (menuType == 2 && !isActionPressed(j, 43)) {
                            int menuId = counters2[menuIndex];
                            // In a type-2 menu, releases reach handleMenuKey with false as the
                            // last argument. Key 43 and releases while choiceMadeFlag is set are
                            // excluded.
                            if (!choiceMadeFlag) {
                                handleMenuKey(menuId, j, false);
                            }
                        }
                    } else {
                        // While canContinue is set, only activeMenu 0, 1 and 10 pass releases on
                        // to handleLevelKeyRelease.
                        switch (activeMenu) {
                            case 0:
                            case 1:
                            case 10:
                                handleLevelKeyRelease(j);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        menuCursor = 0;
    }

    /**
     * Uses the same encoding as isActionPressed. A code at or above DISABLED_KEY_THRESHOLD,
     * whether given directly or found in configShorts, never reports as held.
     */
    private static boolean isKeyHeld(int i) {
    	if (i < 65536) {
    		if (i < DISABLED_KEY_THRESHOLD) {
    			return keyDown[i];
    		}
    	}
    	else {
    		for (int h = 0; h < i >> 16; h++) {
    			short value = configShorts[(i & 0xffff)+ h];
    			if (value < DISABLED_KEY_THRESHOLD && keyDown[value]) {
    				return true;
    			}
    		}
    	}
        return false;
    }

    /**
     * Actions are encoded in j. A value below 65536 is a single key code compared directly.
     * Otherwise the high 16 bits give a count and the low 16 bits a start index into configShorts,
     * and i matches if any of those entries equals it. For example, 131086 = (2 << 16) | 14 tests
     * configShorts[14] and configShorts[15].
     */
    private static boolean isActionPressed(int i, int j)
    {
    	if (j < 65536) {
    		if (i == j) {
    			return true;
    		}
    		else {
    			return false;
    		}
    	}
    	for (int h = 0; h < j >> 16; h++) {
    		if (configShorts[(j & 0xffff) + h] == i) {
    			return true;
    		}
    	}
        return false;
    }

    /**
     * buttonHeld is cleared before repainting, and paint sets it again at its end. serviceRepaints
     * blocks until the pending paint has been processed.
     */
    private void requestRedraw()
    {
    	buttonHeld = false;
    	enabled =true;
    	repaint();
    	serviceRepaints();
    }

    public final void paint(Graphics g)
    {
        int width;
        String s1 = null;
        lastCommand = -1;
        // paint draws only once per requestRedraw. A repaint started by the system on its own
        // draws nothing.
        if (!enabled) {
        	return;
        }
        enabled = false;
        graphics = g;
        drawLoading = false;
        if (busy2)
        {
            if (blinkState) {
            	s1 = strings[17];
                // One to three dots cycle with dialogState: 0 gives 1 dot, 1 gives 2, 2 gives 3,
                // then it repeats.
                for (int i = 0; i < 1 + dialogState % 3; i++) {
                	s1 = new StringBuffer().append(s1).append(".").toString();
                }
                dialogState++;
                // The box is measured on the text with three dots, so its size stays fixed while
                // the dots change. Its width is the text width plus a quarter, e.g. 80 becomes
                // 100.
                width = getTextWidth(0, new StringBuffer().append(strings[17]).append("...").toString());
                int i1 = width + (width >> 2);
                int h = boldSmallFont.getHeight();
                // The box is 2h tall and starts 1.5h above BAR_Y. The black copy, offset 1 left
                // and 2 down, acts as a shadow.
                int j1 = BAR_Y - (h >> 1) - h;
                graphics.setColor(0);
                graphics.fillRect((CENTER_X - (i1 >> 1) - 1), j1 + 2, i1, h << 1);
                graphics.setColor(7829367);
                graphics.fillRect(CENTER_X - (i1 >> 1), j1, i1, h << 1);
                graphics.setColor(16777215);
                graphics.drawRect(CENTER_X - (i1 >> 1), j1, i1, h << 1);
                drawText(0, s1, CENTER_X - (getTextWidth(0, new StringBuffer().append(strings[17]).append("...").toString()) >> 1), BAR_Y, 36);
                blinkState = false;
            }
            else {
            	canScroll = false;
                graphics.setColor(0);
                graphics.fillRect(0, 0, FULLSCREEN_WIDTH, FULLSCREEN_HEIGHT);
                graphics.setColor(16299070);
                drawText(0, strings[17], CENTER_X, 154, 17);
                graphics.setColor(6980207);
                graphics.fillRect(BAR_X, BAR_Y, BAR_WIDTH, BAR_HEIGHT);
                setClipRect(BAR_X, BAR_Y, BAR_WIDTH, BAR_HEIGHT);
                graphics.setColor(2706688);
                // The 44-pixel segment is clipped to the bar. At offset 0 it spans x 44..88, and
                // at 220 it spans 264..308; both lie just outside the bar, so the segment slides
                // through it.
                graphics.fillRect(BAR_X + loadBarOffset - 44, BAR_Y, 44, 13);
                graphics.setColor(9229080);
                graphics.fillRect(BAR_X + loadBarOffset - 44, BAR_Y + 3, 44, 4);
                // The clip is restored to the whole screen so later drawing is not confined to the
                // bar.
                setClipRect(0, 0, FULLSCREEN_WIDTH, FULLSCREEN_HEIGHT);
                graphics.setColor(16775346);
                graphics.drawRect(BAR_X -1, BAR_Y - 1, BAR_WIDTH + 2, BAR_HEIGHT + 2);
                graphics.setColor(0);
                graphics.drawRect(BAR_X, BAR_Y, BAR_WIDTH, BAR_HEIGHT);
                graphics.drawRect(BAR_X - 2, BAR_Y - 2, BAR_WIDTH + 4, BAR_HEIGHT + 4);
                loadBarOffset += PROGRESS_BAR_INCREMENT;
                if (loadBarOffset > PROGRESS_BAR_RESET_THRESHOLD) {
                	loadBarOffset = 0;
                }
                canScroll = true;
            }
        } else if (!canContinue) {
        	renderFrame();
        } else {
        	drawWorld();
            if (mode != 2) {
            	// Camera positions keep 8 fractional bits, and >> 8 gives whole pixels, e.g. 25600
            	// becomes 100.
            	drawSprite(animFrame3, camPxX >> 8, camPxY >> 8, PIVOT_CENTER, 0);
            }
            if (hasMore && getLowestFlag() == 4) {
            	drawGrid();
            }
            if (dialogVisible && activeMenu != 5) {
            	drawDialog();
            }
            drawSoftKeys(cursorX, cursorY2);
        }
        paintSprites();
        buttonHeld = true;
    }

    /**
     * Skipped until the previous frame has finished painting. busy2 makes paint draw the loading
     * screen, and the caller spins with Thread.yield until paint sets buttonHeld again.
     */
    private static void syncFrame()
    {
        if (!buttonHeld) {
        	return;
        }
        overlayShown = false;
        busy2 = true;
        gameCanvas.requestRedraw();
        do	{
            try
            {
                Thread.yield();
            }catch(Exception e1) { }	
        }  while(!buttonHeld);
        busy2 = false;
   }

    /**
     * Leaves core, gameCanvas and gameThread unset.
     */
    public GameScreen()
    {
        super(false);
    }

    /**
     * super(false) keeps key events flowing to keyPressed and keyReleased. gameCanvas gives static
     * code such as syncFrame an instance to repaint. The thread is created here but not started.
     */
    public GameScreen(MainMidlet core1)
    {
        super(false);
        core = core1;
        gameCanvas = this;
        ((GameCanvas) this).setFullScreenMode(true);
        gameThread = new Thread(this);
    }
}
