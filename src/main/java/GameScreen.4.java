import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// This class handles game-specific screens and menus.
public final class GameScreen extends GameCanvas implements Runnable {

    private static short[][] tileMap;

    private static boolean initialized = false;

    /**
     * Proportional bold faces in small, medium and large sizes. The default font is the plain
     * system face in small.
     */
    private static Font smallFont = Font.getFont(64, 1, 8);
    private static Font mediumFont = Font.getFont(64, 1, 0);

    private static Font largeFont = Font.getFont(64, 1, 16);

    private static Font defaultFont = Font.getFont(0, 0, 8);

    private static int drawCount;

    private static int levelIndex = -1;

    private static Graphics cachedGraphics = null;

    private static int cameraX;

    private static int iconSize;

    private static int hits;

    // Time base for entry animations and event stamps
    private static int frameCounter;

    private static int clipY;

    private static int clipHeight;

    private static boolean forceDraw;

    private static int currentTime;

    private static int frameDelta;

    private static int lastInputTick;

    private static int[] keyStates = new int[4];

    private static byte[] saveData;

    private static short[] configShorts;

    private static boolean dirty2;

    private static boolean isVisible;

    private static boolean compactLayout;

    private static int dialogState;

    private static DataInputStream dataInput;

    private static String[] strings = new String[259];

    private static int menuCursor = 0;

    private static boolean hasInput;

    private static Graphics graphics;

    private static boolean enabled = false;

    private static boolean buttonHeld;

    private static boolean hasExtra;

    private static boolean canContinue;

    private static boolean fadeOut;

    private static boolean blankScreen;

    private static boolean dialogOpen;

    private static boolean confirmAllowed;

    private static int[] counters2 = new int[5];

    private static int[] buttonMap = new int[8];

    private static int cameraY2;

    private static int cursorPos;

    private static int cursorCount;

    private static int cursorY3;

    private static int attempts;

    private static int lastScroll;

    private static int activeCount;

    private static int hintCount;

    private static boolean finished;

    private static int fontHeight;

    private static int shiftLeft;

    private static int shiftRight;

    private static int shiftDown;

    private static int shiftUp;

    private static boolean changed;

    private static boolean actionHeld;

    private static int minX;

    private static int maxX;

    private static int minY;

    private static int maxY;

    private static int cellCount;

    private static Actor[] units;

    private static int[] drawOrder;

    private static boolean isAnimating;

    private static int selectedUnit;

    private static boolean hasDialog;

    private static boolean allowHorizontal;

    private static boolean allowAnyDirection;

    private static boolean hasFocus;

    private static boolean blocked;

    private static boolean allowNoFocus;

    private static int queueCount;

    private static int lastUnit;

    private static boolean focusChanged;

    private static int baseX;

    private static int baseY;

    private static int leftStart;

    private static int footerVisible;

    private static int baseX2;

    private static int contentLeft;

    private static int contentTop;

    private static int viewWidth;

    private static int viewHeight;

    private static boolean wrapped;

    private static boolean dragging;

    private static int margin;

    private static int moveTimer;

    private static int animFrame;

    private static int lineCount;

    private static int bgColor;

    private static int anchorX;

    private static int anchorY;

    private static int pageIndex;

    private static int cursorIndex;

    private static int holdCount;

    private static int actionArg2;

    private static int actionType;

    private static int lastTarget;

    private static int boxWidth;

    private static int boxTop;

    private static int baseY2;

    private static int boxHeightMax;

    private static int boxBottom;

    private static int lastState;

    private static int fontSize;

    private static void renderFrame() {

        setClipRect(0, 0, 352, 416);
        if (dialogOpen) {      // If a dialog box is open
            updateDialog();
            graphics.setColor(0xE8F3F9);
            drawCommands(0, anchorX, anchorY, animFrame >> 10);
            applyFlags(pageIndex > 0 || animFrame > 0, pageIndex < lineCount - 1);
            drawSoftKeys(0, 1);
            return;
        }

        if (blankScreen) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 352, 416);
            drawSoftKeys(98, -1);
            return;
        }
        // Only the normal menu path sets fadeOut; the dialog and blank screens return before it.
        fadeOut = true;

        updateDialog();

        int y = getMenuY();
        int lSK = -1, uScroll = 0, dScroll = 0;
        int rSK;

        if (cameraY2 > 0) {
            rSK = 4;
        } else if (hasExtra) {
            rSK = 7;
        } else {
            rSK = 6;
        }

        switch (cursorY3) {

            case 0:
                // Only hintCount rows are drawn, starting at the scroll offset attempts.
                for (int i = attempts; i < cursorCount && i - attempts < hintCount; i++) {
                    // Each menu record is four shorts from offset 122: type, data index, state and
                    // string index. buttonMap picks the record for each row.
                    int d = buttonMap[i] << 2;
                    int t = configShorts[d + 122];
                    int dI = configShorts[122 + (d + 1)];
                    int itemState = configShorts[122 + (d + 2)];
                    int sI = configShorts[122 + (d + 3)];
                    String s = strings[sI];
                    int x2 = 176, x = x2, c = 0xE8F3F9;

                    if (t == 4) {
                        s += " : ";

                        s += saveData[dI] == 1 ? strings[8] : strings[9];
                    }
                    if (t == 5) {
                        s += " : ";

                        int w = getTextWidth(0, s);
                        // Label and bar are centred together as one block w+39 pixels wide. With w
                        // 60 the label is centred at 157 and ends at 187, where the bar starts.
                        x -= (w + 39) >> 1;

                        x += w;

                        x -= w >> 1;

                        int h = getFontHeight(0);
                        drawBar(x + (w >> 1), y, h, saveData[dI]);

                    }
                    // State 1 keeps the plain colour and sets no soft key, even under the cursor.
                    if (itemState == 1) {
                        c = 0xE8F3F9;

                    } else if (i == cursorPos) {
                        c = 0xFFDF94;

                        if (t == 4) {
                            lSK = 5;
                        } else if (t == 5) {
                            lSK = saveData[dI] != 0 ? 9 : 8;
                        } else {
                            lSK = 3;
                        }
                    }

                    drawCount = 0;
                    graphics.setColor(c);
                    drawText(0, s, x, y + 7, 17);
                    // Side arrows appear only on bar and type 6 rows under the cursor.
                    if ((t == 5 || t == 6) && i == cursorPos) {
                        // d is already a multiple of four, so this reads the same record. The
                        // width measured is the label alone, without the value text.
                        int w = getTextWidth(0, new StringBuffer().append(strings[configShorts[122 + ((d >> 2 << 2) + 3)]]).append(t == 5 ? " : " : "").toString());
                        int m = y + 7;
                        int itemWidth = w + (t == 5 ? 39 : 1) + 2 + 5;
                        if (!compactLayout) {
                            // Arrows on both sides of the selected option
                            int centerY = m + (getFontHeight(0) >> 1);
                            int halfHeight = getFontHeight(0) >> 1;
                            int halfWidth = itemWidth >> 1;
                            int left = 176 - halfWidth;
                            int right = halfWidth + 176;
                            // The arrow width is forced odd so the tip lands on a whole pixel at
                            // centerY.
                            int arrowWidth = (halfHeight & 1) != 0 ? halfHeight : halfHeight + 1;
                            boolean clipped = false;
                            if (left - arrowWidth < 0) {
                                left = arrowWidth;
                                clipped = true;
                            }
                            if (right + arrowWidth >= 352) {
                                right = 352 - arrowWidth;
                                clipped = true;
                            }
                            // Arrows that the screen edge would push inward are left out unless
                            // forceDraw is set.
                            if (!clipped || forceDraw) {
                                graphics.setColor(0xE8F3F9);
                                fillTriangle(left - 1, centerY - halfHeight, left - arrowWidth, centerY, left - 1, centerY + halfHeight);
                                fillTriangle(right + 1, centerY - halfHeight, right + arrowWidth, centerY, right + 1, centerY + halfHeight);
                            }
                        }
                    }
                    y += getFontHeight(0) + 15; // This is the margin between lines of menu options
                }
                if (attempts > 0) {
                    uScroll = 1;
                }
                // The down marker shows while rows remain below the visible window.
                if (attempts < cursorCount - hintCount) {
                    dScroll = 1;
                }
                applyFlags(uScroll != 0, dScroll != 0);
                drawSoftKeys(lSK, rSK);

                return;

            case 1:

                graphics.setColor(0xE8F3F9);
                drawCommands(0, 27, bgColor, animFrame >> 10);
                applyFlags(pageIndex > 0 || animFrame > 0, pageIndex < lineCount - 1);
                drawSoftKeys(-1, rSK);
                return;

            case 2:
                drawScreen(counters2[cameraY2]);
                break;

            default:
                break;
        }


    }

    private static boolean drawCommandButton(boolean soundKey, int action) {
        int actionEx = -1;

        if (isVisible) {
            switch (action) {

                case 0:
                case 3:
                case 5:
                case 8:
                case 9:
                    actionEx = 8;
                    break;

                case 20:
                case 98:
                    actionEx = 14;
                    break;

                case 18:
                    actionEx = 12;
                    break;

                case 19:
                    actionEx = 16;
                    break;

                case 4:
                case 7:
                case 72:
                    actionEx = 6;
                    break;

                case 1:
                case 6:
                    actionEx = 10;
                    break;

                default:
                    actionEx = -1;
                    break;
            }
        }

        // Unmapped actions draw nothing and return false. While isVisible is false, every action
        // ends here.
        if (actionEx == -1) {
            return false;
        }

        // Anchors 36 and 40 are bottom-left and bottom-right. Masking with 0xd keeps the
        // horizontal bits, so a right anchor draws 6 pixels from the right edge.
        int anchor = soundKey ? 36 : 40;
        int x = 6;
        if ((anchor & 0xd) == 8) {
            x = 346;
        }
        drawIcon(actionEx, x, 410, anchor, 0);
        return true;
    }

    private static int clampOrWrap(int unitIndex, int value) {
        boolean wraps = units[unitIndex].scrollState[1] != 0;
        int size = units[unitIndex].scrollState[0];
        if (!wraps) {
            if (value < 0) {
                return 0;
            } else if (value > size - 1) {
                return size - 1;
            }
            return value;
        }

        if (value >= 0) {
            return value % size;
        }
        // Negative values wrap without relying on % of a negative number. With size 5, -1 gives 4,
        // -5 gives 0 and -6 gives 4. Size must be nonzero when wrapping.
        return value - size * ((value + 1) / size - 1);
    }

    private static int currentFrameIndex(int unitId) {
        int unitIndex = findEntryIndex(unitId);
        // Positions are fixed point with 1024 per step. Adding 512 rounds to the nearest index, so
        // 2662 (about 2.6) becomes 3.
        return clampOrWrap(unitIndex, (computeEntryValue(unitIndex) + 512) >> 10);
    }

    private static int getEntryPosition(int unitIndex) {
        // This is the target step, not the animated value, so repeated presses keep stepping from
        // the destination.
        return units[unitIndex].scrollState[2] >> 10;
    }

    private static int computeEntryValue(int unitIndex) {
        Actor unit = units[unitIndex];
        return interpolate(unit.scrollState[5], unit.scrollState[2], frameCounter - unit.scrollState[4], unit.scrollState[3]);
    }

    private static void setEntryPosition(int unitIndex, int value) {
        // Only non-wrapping lists clamp here. A wrapping target may leave 0..size-1; clampOrWrap
        // folds it back when it is read.
        if (units[unitIndex].scrollState[1] == 0) {
            if (value < 0) {
                value = 0;
            } else if (value > units[unitIndex].scrollState[0] - 1) {
                value = units[unitIndex].scrollState[0] - 1;
            }
        }
        // The current animated value is captured as the new start so a new move begins where the
        // entry is drawn. computeEntryValue reads the old slots, so this must run before the
        // target and start frame change.
        units[unitIndex].scrollState[5] = computeEntryValue(unitIndex);
        units[unitIndex].scrollState[2] = value << 10;
        units[unitIndex].scrollState[4] = frameCounter;
    }

    private static void selectPrevious(int unitId) {
        int unitIndex = findEntryIndex(unitId);
        if (unitIndex != -1) {
            setEntryPosition(unitIndex, getEntryPosition(unitIndex) - 1);
        }
    }

    private static void selectNext(int unitId) {
        int unitIndex = findEntryIndex(unitId);
        if (unitIndex != -1) {
            setEntryPosition(unitIndex, getEntryPosition(unitIndex) + 1);
        }
    }

    private static void handleAction(int action, int subAction, int param) {
        while (true) {
            if (action == -1) {
                return;
            }
            // Param 2 first runs the action with param 0, then continues with param 1. Cases 0 to
            // 2 do nothing with param 1.
            if (param != 2) {
                break;
            }
            handleAction(action, subAction, 0);
            param = 1;
        }
        switch (subAction) {
            case 0:
                if (param == 0) {
                    dispatchEvent(action, 1, true);
                    return;
                }
                break;
            case 1:
                if (param == 0) {
                    selectPrevious(units[action].id);
                    return;
                }
                break;
            case 2:
                if (param == 0) {
                    selectNext(units[action].id);
                }
                break;
            default:
                return;
        }
    }

    private static void refreshEntry(int unitIndex) {
        if (units[unitIndex].focusable) {
            setFocus(unitIndex);
        }
    }

    private static void updateFocus(boolean autoFocus) {
        // The body runs only while isAnimating is false, and it sets the flag. If nothing is
        // selected, focus goes to the entry with id 0 when one exists.
        if (!isAnimating) {
            isAnimating = true;
            if (cellCount > 0) {
                if (lastUnit != -1) {
                    dispatchEvent(lastUnit, 9, false);
                    lastUnit = -1;
                }
                focusChanged = false;
                if (selectedUnit == -1) {
                    int firstAvailable;
                    if ((firstAvailable = findEntryIndex(0)) != -1) {
                        refreshEntry(firstAvailable);
                    }
                }
            }
        }
    }

    private static int getEntryScreenX(int unitIndex) {
        int entryX = getEntryX(unitIndex);
        if (!units[unitIndex & 0xF0FFFFFF].slides) {
            return entryX;
        }
        // Sliding entries move outward from the middle of the view. Those left of centre shift by
        // shiftLeft, the rest by shiftRight.
        if (entryX < contentLeft + (viewWidth >> 1)) {
            return entryX - shiftLeft;
        }
        return entryX + shiftRight;
    }

    private static int getEntryScreenY(int unitIndex) {
        int entryY = getEntryY(unitIndex);
        if (!units[unitIndex & 0xF0FFFFFF].slides) {
            return entryY;
        }
        if (entryY < contentTop + (viewHeight >> 1)) {
            return entryY - shiftUp;
        }
        return entryY + shiftDown;
    }

    private static int compareDistance(int fromPos, int fromSize, int firstPos, int firstSize, int secondPos, int secondSize, int offset, int fromCross, int fromCrossSize, int firstCross, int firstCrossSize, int secondCross, int secondCrossSize) {
        int center1 = fromPos + (fromSize >> 1);
        int center2 = firstPos + (firstSize >> 1);
        int center3 = secondPos + (secondSize >> 1);
        int d1 = center1 - center2;
        if (d1 < 0) {
            d1 = -d1;
        }
        int d2 = center1 - center3;
        if (d2 < 0) {
            d2 = -d2;
        }
        int center4 = fromCross + (fromCrossSize >> 1);
        int center5 = firstCross + (firstCrossSize >> 1);
        int center6 = secondCross + (secondCrossSize >> 1);
        int d3 = center4 - center5;
        if (d3 < 0) {
            d3 = -d3;
        }
        int d4 = center4 - center6;
        if (d4 < 0) {
            d4 = -d4;
        }

        // The score is the main-axis distance times 65536 over the squared distance, and the
        // higher score wins. With d1 10 and d3 0 the score is 6553; with d2 10 and d4 10 it is
        // 3276, so the first entry wins and -1 is returned. Distances must stay below 32768 for
        // the shift to fit in an int.
        int v1 = (d1 << 16) / (d1 * d1 + d3 * d3);
        int v2 = (d2 << 16) / (d2 * d2 + d4 * d4);

        if (v1 == v2) {
            return 0;
        } else if (v1 > v2) {
            return -1;
        } else {
            return 1;
        }
    }

    // Returns candidate if it lies in the move direction and is closer to the focused entry than best, else best
    private static int pickClosest(int dx, int dy, int fromX, int fromY, int fromWidth, int fromHeight, int toX, int toY, int toWidth, int toHeight, int candidate, int best) {

        // A candidate counts only if it reaches past the focused entry's edge in the move
        // direction. Unfocusable entries are skipped whatever the direction.
        if (dx > 0 && toX + toWidth <= fromX + fromWidth
                || dx < 0 && toX >= fromX
                || dy > 0 && toY + toHeight <= fromY + fromHeight
                || dy < 0 && toY >= fromY
                || !units[candidate & 0xF0FFFFFF].focusable) {
            return best;
        }
        if (best == -1) {
            return candidate;
        }
        // Distances are measured from the selected entry's screen position. The from* arguments
        // serve only the direction test above.
        int focused = selectedUnit;
        int focusedX = getEntryScreenX(focused);
        int focusedY = getEntryScreenY(focused);
        int focusedWidth = units[focused & 0xF0FFFFFF].width;
        int focusedHeight = units[focused & 0xF0FFFFFF].height;
        int candidateX = getEntryScreenX(candidate);
        int candidateY = getEntryScreenY(candidate);
        int candidateWidth = units[candidate & 0xF0FFFFFF].width;
        int candidateHeight = units[candidate & 0xF0FFFFFF].height;
        int bestX = getEntryScreenX(best);
        int bestY = getEntryScreenY(best);
        int bestWidth = units[best & 0xF0FFFFFF].width;
        int bestHeight = units[best & 0xF0FFFFFF].height;
        // With any-direction movement the X extents collapse to one point, so only vertical
        // separation decides.
        if (allowAnyDirection) {
            focusedX = 0;
            candidateX = 0;
            bestX = 0;
            focusedWidth = 1;
            candidateWidth = 1;
            bestWidth = 1;
        }
        boolean closer;
        if (dy == 0) {
            closer = compareDistance(focusedX, focusedWidth, candidateX, candidateWidth, bestX, bestWidth, 0, focusedY, focusedHeight, candidateY, candidateHeight, bestY, bestHeight) == -1;
        } else if (dx == 0) {
            closer = compareDistance(focusedY, focusedHeight, candidateY, candidateHeight, bestY, bestHeight, 0, focusedX, focusedWidth, candidateX, candidateWidth, bestX, bestWidth) == -1;
        } else {
            closer = false;
        }
        if (closer) {
            return candidate;
        }
        return best;
    }


    // Eased value between low and high, offset running from 0 to period
    private static int interpolate(int low, int high, int offset, int period) {
        if (offset < 0) {
            return low;
        }
        if (offset > period) {
            return high;
        }
        // Ease-out: the weight given to high is offset*(512 - 256*offset/period)/256. It is 0 at
        // the start and equals period at the end. With period 100 and offset 50 the weight is 75,
        // so the value is (25*low + 75*high)/100.
        int value = (low * (period - (offset * (-((offset) << 8)/period + 512) >> 8)) + high * ((offset * (-((offset) << 8)/period + 512) >> 8))) / period;
        // Integer rounding can leave the result just outside the two ends, so it is clamped back
        // between low and high.
        if (value < ((low < high) ? low : high)) {
            value = ((low < high) ? low : high);
        }
        if (value > ((low > high) ? low : high)) {
            value = ((low > high) ? low : high);
        }
        return value;
    }

    private static int findEntryIndex(int unitId) {
        for (int i = 0; i < cellCount; i++) {
            if (units[i].id == unitId) {
                return i;
            }
        }
        return -1;
    }


    private static void moveEntryToEnd(int fromIndex) {
        // The entry is rotated to the end of the draw order so it is drawn last. [a,b,c,d] from
        // index 1 becomes [a,c,d,b].
        int unitIndex = drawOrder[fromIndex];
        int end = fromIndex + 1;
        while (end < cellCount) end++;
        for (int i = fromIndex; i < end - 1; i++) {
            drawOrder[i] = drawOrder[i + 1];
        }
        drawOrder[end - 1] = unitIndex;
    }

    private static void reset() {
        int i = 0;
        while (i < cellCount) {
            Actor unit = units[i];
            if (unit.scrollState != null) {
                unit.scrollState = null;
            }
            unit.content = null;
            unit.eventTimes = null;
            units[i] = null;
            i++;
        }

        cellCount = 0;
        // -1 means nothing has focus.
        selectedUnit = -1;
        hasFocus = false;
        queueCount = 0;
        allowNoFocus = true;
        if (hasDialog) {
            for (i = 0; i < cellCount; i++) {
                dispatchEvent(i, 6, false);
            }
        }
        hasDialog = false;
        finished = false;
        fontHeight = 0;
        allowHorizontal = true;
        allowAnyDirection = false;
        margin = 0;
        moveTimer = 400;
        dragging = false;
        contentLeft = 0;
        contentTop = 0;
        viewWidth = 352;
        viewHeight = 416;
        baseX2 = 0;
        footerVisible = 0;
        leftStart = 0;
        baseY = 0;
        baseX = 0;
        wrapped = false;
        blocked = false;
        allowHorizontal = true;
        focusChanged = false;
        // Bounds start at the opposite extremes so the first entry placed replaces them.
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;
    }

    // Bits 24-27 of the id shift the entry by the layout span; the rest is the index
    private static int getEntryX(int id) {
        int span = maxX - minX;
        int offset = 0;

        // The offset is four times the span. If both X bits are set, the positive shift wins
        // because it is applied last.
        if ((id & 0x4000000) != 0) {
            offset = -span << 2;
        }

        if ((id & 0x8000000) != 0) {
            offset = span << 2;
        }

        id = id & 0xF0FFFFFF;
        int size = units[id].width;
        int flags = units[id].anchor;

        // Flag 4 measures from the left edge and 0x10 centres the entry on the screen middle.
        // Otherwise x is measured back from the right edge. A 40-wide entry at x 10 that is
        // centred starts at 166.
        if ((flags & 4) != 0) {
            return units[id].x + offset;
        }
        if ((flags & 0x10) != 0) {
            return (352 >> 1) + units[id].x - (size >> 1) + offset;
        }
        return 352 - units[id].x + offset;
    }

    private static int getEntryY(int id) {
        int span = maxY - minY;
        int offset = 0;

        if ((id & 0x1000000) != 0) {
            offset = -span << 2;
        }
        if ((id & 0x2000000) != 0) {
            offset = span << 2;
        }

        id = id & 0xF0FFFFFF;
        int size = units[id].height;
        int flags = units[id].anchor;

        // Flag 1 measures from the top and 0x20 centres vertically. Otherwise y is measured up
        // from the bottom edge.
        if ((flags & 1) != 0) {
            return units[id].y + offset;
        }
        if ((flags & 0x20) != 0) {
            return (416 >> 1) + units[id].y - (size >> 1) + offset;
        }
        return 416 - units[id].y + offset;
    }

    private static void focusEntryById(int unitId) {
        int unitIndex;
        if (unitId == -1) {
            setFocus(-1);
        }
        if ((unitIndex = findEntryIndex(unitId)) != -1) {
            setFocus(unitIndex);
        }
    }

    private static void setFocus(int unitIndex) {
        // Focus can be cleared only while allowNoFocus is set.
        if (unitIndex == -1 && !allowNoFocus) {
            return;
        }
        if (selectedUnit != unitIndex) {
            int previous = selectedUnit;
            selectedUnit = unitIndex;
            // Event 5 marks focus lost and 4 marks focus gained. dispatchEvent ignores a negative
            // index, so no lost-focus event is sent when nothing had focus.
            dispatchEvent(previous, 5, false);
            dispatchEvent(selectedUnit, 4, false);
        }
        // An entry that already had focus is still raised to the top of the draw order.
        if (unitIndex != -1) {
            int i = unitIndex;
            for (int j = 0; j < cellCount; j++) {
                if (drawOrder[j] == i) {
                    moveEntryToEnd(j);
                    break;
                }
            }
        }
    }

    private static void dispatchEvent(int unitIndex, int event, boolean capturePointer) {
        if (hasDialog || unitIndex < 0) {
            return;
        }
        // Disabled entries still receive event 7 and drop all other events. Every event is dropped
        // while a dialog is up.
        if (!units[unitIndex].enabled && event != 7) {
            return;
        }
        changed = true;
        if (event == 1) {
            actionHeld = true;
        }
        units[unitIndex].lastEvent = event;
        units[unitIndex].lastEventTime = frameCounter;
        // Events are numbered from 1, so eventTimes needs as many slots as the largest event
        // number.
        units[unitIndex].eventTimes[event - 1] = frameCounter;
        switch (event) {
            case 1:
                if ((units[unitIndex].flags & 1) != 0) {
                    int unitId = units[unitIndex].id;
                    int targetIndex = -1;
                    int i = 0;
                    while (i < cellCount) {
                        if (units[i].id == unitId) {
                            targetIndex = i;
                            break;
                        }
                        i++;
                    }
                    if (targetIndex < -1 || units[targetIndex].enabled) {
                        // These ids clear every entry with reset before handleMenuAction switches
                        // menus.
                        if (unitId == (0x10000000)) {
                            reset();
                            handleMenuAction(10, 1);
                        } else if (unitId == (0x10000001)) {
                            reset();
                            handleMenuAction(11, 1);
                        } else if (unitId == (0x10000002)) {
                            reset();
                            handleMenuAction(9, 1);
                        }
                        if (unitId == 2 || unitId == 3 || unitId == 4) {
                            openScreen(counters2[cameraY2]);
                        } else if (unitId == 5) {
                            if (hasFlag(262152)) {
                                reset();
                                clearCounters();
                                setState(lastState);
                            }
                        } else if (unitId == 128) {
                            selectPrevious(actionType);
                            focusEntryById(actionType);
                        } else if (unitId == 129) {
                            selectNext(actionType);
                            focusEntryById(actionType);
                        }
                    }
                }
                return;

            case 6:
                return;

            case 9:
                setEntryActive(units[unitIndex].id, false);
                return;

            case 10:
                setEntryActive(units[unitIndex].id, true);
                return;
            case 11:
                int unitId2 = units[unitIndex].id;
                // holdCount keeps the index from before the change so the direction of the step
                // can be told.
                holdCount = cursorIndex;
                cursorIndex = currentFrameIndex(unitId2);
                if (unitId2 == 0) {
                    // The default text shows only at index 0, and only when continuing is allowed
                    // or there is no extra item. Text indices shift down by one unless the
                    // alternate set is used.
                    boolean useDefault = (canContinue || !hasExtra) && cursorIndex == 0;
                    boolean useAlt = !canContinue && hasExtra;
                    int textIndex = 109 + cursorIndex - (useAlt ? 0 : 1);
                    int altTextIndex = 75 + cursorIndex - (useAlt ? 0 : 1);
                    showDialog(useDefault ? strings[99] : strings[textIndex], useDefault ? strings[104] : strings[altTextIndex]);
                } else {
                    if (unitId2 == 1) {
                        // With the menu top at 100 this gives 228. baseY2 keeps that value, and
                        // the text box bottom sits 41 higher at 187.
                        boxBottom = 369 - getMenuY() - 41;
                        baseY2 = boxBottom;
                        boxBottom -= 41;
                        drawWrappedText(0, strings[fontSize + cursorIndex], boxWidth, boxTop, boxHeightMax, boxBottom, 0, 0, 8, true);
                        return;
                    }
                    if (unitId2 == 2) {
                        buildLevelInfo();
                        return;
                    }
                    if (unitId2 == 3) {
                        drawSelectedItem();
                        return;
                    }
                    if (unitId2 == 4) {
                        drawItem();
                        return;
                    }
                    if (unitId2 == 5) {
                        // A move between the first and last index counts as a wrap. With
                        // actionArg2 4, going from 0 to 3 steps backward and from 3 to 0 steps
                        // forward; otherwise a higher index means forward.
                        if (holdCount == 0 && cursorIndex == actionArg2 - 1 || (cursorIndex != 0 || holdCount != actionArg2 - 1) && holdCount >= cursorIndex) {
                            lastTarget = prevActiveIndex(lastTarget);
                        } else {
                            lastTarget = nextActiveIndex(lastTarget);
                        }
                        computeAimDir();
                    }
                }
                return;
            default:
                return;
        }
    }
}
