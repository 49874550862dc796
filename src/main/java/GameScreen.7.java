import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static short[][] tileMap;
    private static boolean initialized = false;

    // Sprite frame arrays, one entry per sprite
    private static short[][] spriteFrames = new short[167][];

    private static Font FONT_BOLD_SMALL = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font FONT_BOLD_LARGE = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font FONT_DEFAULT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private static int selectedOption = -1;
    private static Graphics bufferGraphics = null;
    private static int currentTimeMs;
    private static int lastTimeMs;
    private static int frameDeltaMs;     // ms since last frame
    private static int lastEventMs;
    private static int idleTimeMs;

    private static int[] keyStates = new int[4];

    // Persistent game state buffer
    private static byte[] saveData;
    private static short[] configShorts;
    private static int[] dataTable;

    private static String[] strings = new String[259];
    private static boolean[] eventFlags = new boolean[110];
    private static int loadStep = 0;
    private static Graphics graphics;

    private static boolean hasExtra;
    private static boolean canContinue;
    private static boolean blinkState;
    private static boolean isFinished;
    private static boolean paused;
    private static boolean dialogOpen;
    private static int[] menuStack = new int[5];
    private static int[] slotValues = new int[8];
    private static int menuDepth;
    private static int gameState;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewMargin;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int scrollBase;

    // Y offsets of the text lines
    private static short[] lineBreaks = new short[330];

    private static int lineCount;
    private static int lineLimit;
    private static int visibleHeight;
    private static int lastVisibleLine;
    private static int boardX;
    private static int boardY;
    private static int boardWidth;
    private static int boardHeight;
    private static int topLine;
    private static boolean hasPlayer;
    private static int cursorIndex;
    private static int itemCount;
    private static int itemOffset;
    private static byte[] fontGlyphs;
    private static int[] enemyTable;
    private static String hint;
    private static int hintLevel;
    private static int textOffset;
    private static int hintCount;
    private static int savedX;
    private static int savedY;
    private static int cursorY;
    private static int animTimer;        // blink tick accumulator (ms)
    private static boolean isBlinkOn;    // blink on/off state
    private static short[] sineTable;
    private static int attempts;
    private static int pageIndex;
    private static boolean textComplete;
    private static int lastEvent;
    private static int bonusTimer;
    private static short defaultDir;
    private static boolean choiceMade;
    private static int leftArrowX;
    private static int leftArrowY;
    private static int rightArrowX;
    private static int rightArrowY;
    private static int sideLeftX;
    private static int sideLeftY;
    private static int sideRightX;
    private static int sideRightY;
    private static int animFromX;
    private static int destX;
    private static int animFromY;
    private static int destY;
    private static int moveProgress;
    private static boolean isMovingTarget;
    private static int scrollX2;
    private static int scrollY2;
    private static int cursorOffset;
    private static int accelMax;
    private static boolean confirmed;
    private static int activeFlags;
    private static int boxTop;
    private static int panelY;
    private static int baseY2;
    private static int dialogLineCount;
    private static int activeMenu;
    private static boolean exitRequested;

    private static void drawTimer() {
        short sel = 0;
        if (menuStack[menuDepth] == 11) {
            if (testBit(saveData[5], cursorIndex)) {
                // two bits per entry in a little-endian 16-bit word
                sel = (short) ((short) (saveData[72 + saveData[5]] | saveData[72 + saveData[5] + 1] << 8) >> (cursorIndex << 1) & 3);

                // While exitRequested is set, the shown value alternates every 300 ms with
                // defaultDir. After 3000 ms of bonusTimer the blinking stops.
                if (exitRequested && !isMovingTarget) {
                    animTimer += frameDeltaMs;
                    if (animTimer > 300) {
                        animTimer = 0;
                        isBlinkOn = !isBlinkOn;
                    }
                    bonusTimer += frameDeltaMs;
                    if (bonusTimer > 3000) {
                        exitRequested = false;
                    }

                    if (!isBlinkOn) {
                        sel = defaultDir;
                    }
                }
            }
            drawSprite(sel + 26, 176 + cursorOffset, boxTop + dialogLineCount + 15, 17, 0);
            return;
        }

        short time;
        // Per-slot time is a little-endian 16-bit word at 104 + 2 * cursorIndex. Zero or negative
        // values draw nothing.
        if (menuStack[menuDepth] == 9 && (time = (short) (saveData[104 + (cursorIndex << 1) + 1] << 8 | saveData[104 + (cursorIndex << 1)] & 0xff)) > 0) {
            String timeTxt;
            // Minutes and seconds, each padded to two digits: 125 gives 02 and 05.
            if (time / 60 < 10) {
                timeTxt = replacePlaceholder(strings[73], new StringBuffer().append("0").append(time / 60).toString(), 1);
            } else {
                timeTxt = replacePlaceholder(strings[73], new StringBuffer().append("").append(time / 60).toString(), 1);
            }
            if (time % 60 < 10) {
                timeTxt = replacePlaceholder(timeTxt, new StringBuffer().append("0").append(time % 60).toString(), 2);
            } else {
                timeTxt = replacePlaceholder(timeTxt, new StringBuffer().append("").append(time % 60).toString(), 2);
            }
            graphics.setColor(0xE8F3F9);

            // Midpoint between the box top and panelY + baseY2, raised by a quarter of the font
            // height.
            int textCenterY = boxTop + dialogLineCount + (panelY + baseY2 - (boxTop + dialogLineCount) >> 1) - (getFontHeight(0) >> 2);
            drawText(0, timeTxt, 176 + cursorOffset, textCenterY, 17);
        }
    }

    private static void buildLevelInfo() {
        confirmed = true;
        showDialog(replacePlaceholder(strings[119], new StringBuffer().append("").append(cursorIndex + 1).toString(), 1), strings[114]);
        final int levelStart = getRowOffset(cursorIndex);
        final int levelSize = getRowLength(cursorIndex);
        int index = 2;
        textOffset = 0;
        hint = replacePlaceholder(strings[120], strings[34 + fontGlyphs[levelStart]], 1);
        for (; index <= levelSize; ++index) {
            final String param = replacePlaceholder(strings[121], " - ", 1);

            hint = replacePlaceholder(hint, replacePlaceholder(param, strings[34 + fontGlyphs[levelStart + index - 1]], 2), index);
        }

        // index is not advanced here, so the blanking loop below starts on this same placeholder
        // and counts it too.
        hint = replacePlaceholder(hint, "* ", index);

        // Each slot from here to 8 adds one space width in 8.8 fixed point. After the correction
        // below, textOffset is 7 - levelSize spaces: 4 spaces for a 3-entry row, minus one space
        // for an 8-entry row.
        for (; index <= 8; ++index) {
            hint = replacePlaceholder(hint, "", index);
            textOffset += getTextWidth(0, " ") << 8;
        }
        textOffset -= getTextWidth(0, " ") << 8;

        hintLevel = getTextWidth(0, hint) << 8;
        // 90112 is 352 << 8, the 352-pixel width drawBoard uses, in the same 8.8 fixed point as
        // hintLevel and textOffset.
        hintCount = 90112;
        cursorY = fontGlyphs[levelStart];
        // These add to the current values, so every call shifts the box another 15 pixels down.
        boxTop += 15;
        baseY2 += 15;
        setAnchor(boardX, boardY + 15);
    }

    private static void drawBlank(final int x, final int y, final boolean check) {

    }

    private static void handleAction(final int actionCode) {
        switch (actionCode) {
            case 5: {
                if (topLine < lineCount - 1) {
                    // advance to the last line that still fits on the page
                    int next = topLine + 1;
                    while (next < lineLimit) {
                        if (lineBreaks[next] - lineBreaks[topLine] <= visibleHeight && next <= lastVisibleLine) {
                            next++;
                            continue;
                        }
                        // next overshot by one, so step back to the last line that fit.
                        next--;
                        if (topLine != next) {
                            topLine = next;
                        } else {
                            topLine++;
                        }
                        // Line offsets are shifted left by 10 and taken relative to scrollBase.
                        startScroll(500, (lineBreaks[topLine] << 10) - scrollBase);
                        break;
                    }
                    // If the search runs into lineLimit without breaking, topLine stays and
                    // nothing scrolls.
                    return;
                }
                if (!textComplete) {
                    pageIndex++;
                    setupScreen(5);
                    return;
                }
                if (attempts == 0) {
                    resetDialog();
                    popMenu();
                    pushMenu(10);
                    return;
                }
                popMenu();
                pushMenu(11);
                break;
            }
            case 9: {
                saveData[6] = (byte) cursorIndex;
                saveData[7] = 1;
                // Continues only if this index's bit is set in the word at offset 28. Otherwise
                // the choice is stored but nothing starts.
                if (hasBit(saveData[6])) {
                    reset();
                    clearCounters();
                    saveOptions();

                    // Same order as in case 11: the destination is copied before
                    // setCameraTarget(0) resets savedX and savedY.
                    savedX = destX;
                    savedY = destY;
                    scrollX2 = savedX;
                    scrollY2 = savedY;

                    setCameraTarget(0);
                    isFinished = true;
                    return;
                }
                break;
            }
            case 10: {
                if (choiceMade) {
                    pushMenu(10);
                    return;
                }
                // Any entry after the first opens only once every entry of the previous row is
                // marked.
                if (cursorIndex != 0 && !allBitsSet(cursorIndex - 1)) {
                    break;
                }
                reset();
                clearCounters();
                saveData[8] = -1;
                pushMenu(11);
                return;
            }
            case 11: {
                reset();
                clearCounters();
                saveData[6] = fontGlyphs[itemOffset + cursorIndex];
                saveData[7] = 0;
                saveData[8] = (byte) cursorIndex;
                saveOptions();
                resetDialog();

                // scrollX2 and scrollY2 must take the destination before setCameraTarget(0)
                // overwrites savedX and savedY with 176 and 0.
                savedX = destX;
                savedY = destY;
                scrollX2 = savedX;
                scrollY2 = savedY;
                exitRequested = false;

                setCameraTarget(0);
                isFinished = true;
                return;
            }
            default:
                break;
        }
    }

    private static void drawSelectedItem() {
        showDialog(strings[34 + fontGlyphs[itemOffset + cursorIndex]], replacePlaceholder(strings[119], new StringBuffer().append("").append(saveData[5] + 1).toString(), 1));
        // Leaves room for the subtitle line. The subtitle number is shown 1-based.
        baseY2 += getFontHeight(0) + 15;
        setDestination(704 + enemyTable[3 * fontGlyphs[itemOffset + cursorIndex] + 1] + (getSpriteWidth(47 + fontGlyphs[itemOffset + cursorIndex]) >> 1),
                enemyTable[3 * fontGlyphs[itemOffset + cursorIndex] + 2] + (getSpriteHeight(47 + fontGlyphs[itemOffset + cursorIndex]) >> 1), 300);
    }

    private static void drawItem() {
        showDialog(strings[34 + cursorIndex], "");
        baseY2 += getFontHeight(0);
        setDestination(704 + enemyTable[3 * cursorIndex + 1] + (getSpriteWidth(47 + cursorIndex) >> 1), enemyTable[3 * cursorIndex + 2] + (getSpriteHeight(47 + cursorIndex) >> 1), 300);
        boxTop += 15;
        baseY2 += 15;
        setAnchor(boardX, boardY + 15);
    }

    private static int findFreeBit(final byte row) {
        if (!testBit(row, 0)) {
            return 0;
        }
        // Returns the index just before the first clear bit in 1..7, passing over saveData[8]. If
        // no index qualifies, saveData[8] itself is returned.
        for (int found = 1; found < 8; found++) {
            if (!testBit(row, found) && found - 1 != saveData[8]) {
                return found - 1;
            }
        }
        return saveData[8];
    }

    // Rows are stored as a count followed by that many entries
    private static int getRowLength(final int level) {
        int recSize;
        recSize = 0;
        int pos = 0;
        // Walks level + 1 count-prefixed rows. recSize must be read before pos moves past it, so
        // the two updates cannot swap. For {2,a,b,3,c,d,e} and level 1 this ends with recSize 3
        // and pos 7. A negative level returns 0.
        for (int i = level; i >= 0; recSize = fontGlyphs[pos],
                pos += recSize + 1, --i) {
        }
        return recSize;
    }

    private static int getRowOffset(final int level) {
        int recSize;
        recSize = 0;
        int pos = 0;
        for (int i = level; i >= 0; recSize = fontGlyphs[pos],
                pos += recSize + 1, --i) {
        }
        // pos is one past the row's last entry, so this is the index of its first entry: 7 - 3 = 4
        // in the example above, and 1 for level 0.
        return pos - recSize;
    }

    private static boolean hasBit(final int bit) {
        // Bitmask in the int at offset 28. Java uses only the low five bits of the shift, so bit
        // should stay in 0..31.
        if ((readInt(28) & 1 << bit) != 0) return true;
        else return false;
    }

    private static boolean allBitsSet(final int activeLevel) {
        final int size = getRowLength(activeLevel);
        for (int i = 0; i < size; ++i) {
            if ((saveData[activeLevel + 12] & 1 << i) == 0) {
                return false;
            }
        }

        return true;
    }

    private static boolean testBit(final int actType, final int bit) {
        // saveData 12..27 holds one bitmask byte per row, indexed by actType.
        if ((saveData[actType + 12] & 1 << bit) != 0) return true;
        else return false;
    }

    private static void resetState() {
        int slot = 0;
        // Sixteen slots: masks at 12..27, 16-bit words at 40, 72 and 104, and single bytes at 136
        // and 152.
        for (int i = 12; i < 28; ++i, ++slot) {
            saveData[i] = 0;
            final int band = slot << 1;
            saveData[40 + band] = 0;
            saveData[40 + band + 1] = 0;
            saveData[104 + band] = 0;
            saveData[104 + band + 1] = 0;
            saveData[72 + band] = 0;
            saveData[72 + band + 1] = 0;
            saveData[136 + slot] = 0;
            saveData[152 + slot] = 0;
        }

        writeInt(32, 0);
        writeInt(28, 0);
        writeInt(168, 0);

        saveData[2] = 1;
        saveData[3] = 1;
        saveData[36] = 0;
        saveData[38] = 0;
        saveData[39] = 3;
        saveData[37] = 0;
        saveData[10] = 0;
        saveData[5] = 0;
        saveData[6] = 0;
        saveData[7] = 0;
        saveData[8] = 0;
        saveData[4] = 0;
        saveData[11] = 0;
        saveData[172] = 0;
        saveData[173] = 0;
        saveData[174] = 0;

        activeFlags = 0;
        // Saved last, after every field has been reset.
        saveOptions();
    }

    private static void drawBoard(final int layer, final int cameraY, final int cameraX, boolean activeState) {
        final int off = cameraX * 3;
        final int sprite = cameraX + 47;
        final int top = cameraY + (312 - savedY);
        int left;

        // tiles to the left of the board
        if ((left = 704 + (176 - savedX)) + 200 > 0) {
            for (int ty = top; ty < 416; ty += 200) {
                int tx = left + 200;
                int ctx = 0;
                while (tx > 0) {
                    // Background tiles are 200 pixels apart, and the last argument alternates
                    // between 4 and 0 from column to column.
                    drawSprite(30, tx, ty, 24, ctx % 2 == 0 ? 4 : 0);
                    tx -= 200;
                    ctx++;
                }
            }
        }

        // tiles to the right of the board
        if (left + 352 < 352) {
            for (int ty = top; ty < 416; ty += 200) {
                int tx = left + 352;
                int ctx = 0;
                while (tx < 352) {
                    drawSprite(30, tx, ty, 20, ctx % 2 == 0 ? 4 : 0);
                    tx += 200;
                    ctx++;
                }
            }
        }

        // tiles above the board
        if (top + 200 > 0) {
            int tx = left - 352;
            int ctx = 0;
            while (tx < 352) {
                for (int ty = top + 200; ty > 0; ty -= 200) {
                    drawSprite(30, tx, ty, 36, ctx % 2 == 0 ? 4 : 0);
                }
                tx += 200;
                ctx++;
            }
        }

        // tiles below the board top
        if (top < 416) {
            int tx = left - 352;
            int ctx = 0;
            while (tx < 352) {
                for (int ty = top; ty < 416; ty += 200) {
                    drawSprite(30, tx, ty, 20, ctx % 2 == 0 ? 4 : 0);
                }
                tx += 200;
                ctx++;
            }
        }

        drawSprite(46, left, top, 20, 0);

        // Menu 9 draws the selected entry first and then all itemCount entries over it.
        if (menuStack[menuDepth] == 9) {
            drawSprite(sprite, left + enemyTable[off + 1], top + enemyTable[off + 2], 20, 0);
        }

        if (menuStack[menuDepth] == 11) {
            for (int i = 0; i < itemCount; i++) {
                drawSprite(47 + fontGlyphs[itemOffset + i], left + enemyTable[3 * fontGlyphs[itemOffset + i] + 1], top + enemyTable[3 * fontGlyphs[itemOffset + i] + 2], 20, 0);
            }
            return;
        }
        if (menuStack[menuDepth] == 9) {
            for (int i = 0; i < itemCount; i++) {
                drawSprite(i + 47, left + enemyTable[i * 3 + 1], top + enemyTable[i * 3 + 2], 20, 0);
            }
        }
    }

    private static void setCameraTarget(final int index) {
        if (index == 12) {
            savedX = 264;
            savedY = 208;
        } else if (index == 5) {
            savedX = 176;
            savedY = 208;
        } else if (index == 11) {
            // Centres the camera on the selected sprite: entry offset plus half the sprite size.
            savedX = enemyTable[3 * fontGlyphs[itemOffset + cursorIndex] + 1] + (getSpriteWidth(47 + fontGlyphs[itemOffset + cursorIndex]) >> 1);
            savedY = enemyTable[3 * fontGlyphs[itemOffset + cursorIndex] + 2] + (getSpriteHeight(47 + fontGlyphs[itemOffset + cursorIndex]) >> 1);
        } else if (index == 9) {
            savedX = enemyTable[3 * cursorIndex + 1] + (getSpriteWidth(47 + cursorIndex) >> 1);
            savedY = enemyTable[3 * cursorIndex + 2] + (getSpriteHeight(47 + cursorIndex) >> 1);
        } else {
            savedX = 176;
            savedY = 0;
        }
        // Any running move is dropped so the new target takes effect at once.
        isMovingTarget = false;
    }

    // Draws the bottom arrows and the animated side arrows
    private static void drawArrows(boolean isExecuted, boolean ts_y) {
        int lap = 31;
        int rap = 31;
        int llp = 32;
        int rlp = 32;
        boolean showSideArrows = false;

        // pressed variants
        if (isKeyHeld(131072)) {
            lap = 33;
        }
        if (isKeyHeld(131074)) {
            rap = 33;
        }
        if (isKeyHeld(131076)) {
            llp = 34;
        }
        if (isKeyHeld(131078)) {
            rlp = 34;
        }

        if (isExecuted) {
            leftArrowX = 154;
            leftArrowY = 403;
            drawSprite(lap, leftArrowX, leftArrowY, 3, 0);
        }

        if (ts_y) {
            rightArrowX = 198;
            rightArrowY = 403;
            drawSprite(rap, rightArrowX, rightArrowY, 3, 5);
        }

        // The bottom arrows above are still drawn while a dialog is open.
        if (dialogOpen) {
            return;
        }

        final int boardRight = boardX + boardWidth;

        if (menuStack[menuDepth] != 7 && menuStack[menuDepth] != 8) {
            if (!hasExtra && !choiceMade &&
                    (menuStack[menuDepth] == 10 || menuStack[menuDepth] == 11 || menuStack[menuDepth] == 9)) {
                // Side arrows sit 40 pixels outside the board and are clamped to x 9..343.
                if ((sideLeftX = boardX - 22 - 18) < 9) {
                    sideLeftX = 9;
                }
                sideLeftY = panelY + (baseY2 >> 1);
                if ((sideRightX = boardRight + 22 + 18) > 343) {
                    sideRightX = 343;
                }
                sideRightY = sideLeftY;
                showSideArrows = true;
            } else if (hasExtra && (canContinue || !hasExtra) && activeMenu == 5) {
                sideLeftX = boardX - 9;
                sideLeftY = boardY + (boardHeight >> 1);
                sideRightX = boardRight + 9;
                sideRightY = sideLeftY;
                showSideArrows = true;
            }
        } else {
            if ((sideLeftX = boardX - 22 - 18) < 9) {
                sideLeftX = 9;
            }
            if (menuStack[menuDepth] == 8) {
                sideLeftY = 192;
            } else {
                sideLeftY = boardY - 26 + (boardHeight >> 1);
            }
            if ((sideRightX = boardRight + 22 + 18) > 343) {
                sideRightX = 343;
            }
            sideRightY = sideLeftY;
            showSideArrows = true;
        }

        if (cursorOffset != 0) {
            showSideArrows = false;
        }

        if (showSideArrows) {
            // side arrows swing along the sine table
            lastEvent += frameDeltaMs * 45 >> 5;
            // sineTable is indexed modulo 512. A short shifted right by 13 lies in -4..3, so the
            // arrows swing by at most 4 pixels.
            int k = sineTable[lastEvent & 0x1ff] >> 13;
            drawSprite(llp, sideLeftX + k, sideLeftY, 3, 0);
            // The right arrow moves opposite to the left one, so the pair swings in a mirrored
            // way.
            drawSprite(rlp, sideRightX - k, sideRightY, 3, 4);
        }
    }

    private static void setDestination(int newX, int newY, int unused) {
        int dist = approxDistance(newX - savedX, newY - savedY);

        // Moves shorter than 4, or to the current destination, are ignored so a move in progress
        // is not restarted.
        if (!(destX == newX && destY == newY) && dist >= 4) {
            accelMax = 50;
            animFromX = savedX;
            animFromY = savedY;
            destX = newX;
            destY = newY;
            moveProgress = 0;
            isMovingTarget = true;
        }
    }

    // Linear blend of two values, alpha in 0..256
    private static int blendChannel(int fgColor, int bgColor, int alpha) {
        // One channel at a time: alpha 0 gives fgColor and 256 gives bgColor. With 200, 100 and 64
        // this gives 150 + 25 = 175. Both terms truncate, so a result can be one below exact.
        return ((256 - alpha) * fgColor >> 8) + (alpha * bgColor >> 8);
    }

    private static void drawBar(int sx, int sy, int durationX, int perc) {
        // Centres the 15-pixel-high segments inside a durationX-tall area.
        int py = sy + (durationX - 15 >> 1);

        for (int i = 0; i < 8; ++i) {
            // Segment i fills when perc exceeds 8*i, so 0 shows none and 57 or more shows all
            // eight.
            if (perc > i << 3) {
                drawSprite(4, sx, py, 20, 0);
            } else {
                drawSprite(5, sx, py, 20, 0);
            }
            sx += 5;
        }
    }

    private static int getMenuY() {
        if (dialogOpen) {
            return 41;
        }

        if (!hasPlayer) {
            return 67;
        }

        // Adds one text line below the root menu, outside gameState 2, unless both hasExtra and
        // canContinue are set.
        if (menuStack[menuDepth] != 0 && gameState != 2 && (!hasExtra || !canContinue && hasExtra)) {
            return 67 + getFontHeight(0);
        }

        return 67;
    }

    private static void tickAnimation() {
        animTimer += frameDeltaMs;
        // The timer is reset to 0 instead of reduced by 300, so each phase lasts at least 300 ms
        // plus one frame.
        if (animTimer > 300) {
            animTimer = 0;
            isBlinkOn = !isBlinkOn;
        }
    }

    private static void refreshFlags() {
        // Only tests whether the 16-bit word at 172 is zero.
        if ((saveData[172] | saveData[173] << 8) != 0) {
            configShorts[172] = 0;
        } else {
            configShorts[172] = 2;
        }
    }
}
