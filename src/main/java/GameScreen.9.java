import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static short[][] tileMap;
    private static int lastKey = -1;
    private static int frameCounter;
    private static int frameDelta;
    private static boolean dirty;
    private static int levelIndex;
    private static byte[] saveData;
    private static String[] strings = new String[259];
    private static Graphics graphics;
    private static boolean hudVisible;
    private static int cursorPos;
    private static int cursorCount;
    private static int cursorLimit;
    private static int screenState;
    private static boolean finished;
    private static boolean changed;
    private static boolean paused;
    private static int maxY;
    private static int cellCount;
    private static boolean soundEnabled;
    private static int selectedUnit;
    private static int spareInt;
    private static int lastUnit;
    private static int baseX;
    private static int baseX2;
    private static String message;
    private static boolean backPressed;
    private static int[] enemyTable;
    private static String hint;
    private static int savedX;
    private static int savedY;
    private static boolean isBlinkOn;
    private static short[] sineTable;
    private static int bakedX;
    private static int bakedY;
    private static int[] itemTable;
    private static short[] levelData;
    private static int displayValue;
    private static int spawnDelay;
    private static int elapsedMs;
    private static int baseIndex;
    private static int difficulty;
    private static int mode;
    private static int modeTimer;
    private static boolean sorted;
    private static short[] objectData;
    private static int selectedTarget;
    private static int combo;
    private static int accelMax;
    private static int speedMax;
    private static int frictionRate;
    private static int frictionMax;
    private static int limitX;
    private static int limitY;
    private static int minX2;
    private static int minY2;
    private static int cameraPosX;
    private static int cameraPosY;
    private static int moveSpeedCap;
    private static int dragX;
    private static int dragY;
    private static int moveStep;
    private static int dashX;
    private static int dashY;
    private static int maxX2;
    private static int maxY2;
    private static int minPxX;
    private static int minPxY;
    private static int camPxX;
    private static int camPxY;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewLeft;
    private static int viewTop;
    private static int viewCenterX;
    private static int viewCenterY;
    private static int offX;
    private static int offY;
    private static int worldWidth;
    private static int worldHeight;
    private static int cursorIcon;
    private static int gestureFlags;
    private static int gestureTime;
    private static int idleFlag;
    private static int idleCounter;
    private static int idleTick;
    private static boolean idle;
    private static boolean hideUnits;
    private static boolean dialogVisible;

    private static void drawWorld() {
        if (levelData[2] + offY > viewTop || levelData[1] + offX > viewLeft) drawGrid();

        // Each level record is 9 shorts: sprite at 0, x at 1, y at 2, type at 4, group at 5, flags
        // at 6, width at 7 and height at 8. A flag field equal to 1 hides the object.
        for (int d = 0; d < levelData.length; d += 9) {
            short n;
            if ((n = levelData[d + 6]) != 1) {
                short n2;
                final int n3 = (n2 = levelData[d + 1]) + offX;
                short n4;
                final int n5 = (n4 = levelData[d + 2]) + offY;
                short n6;
                final int n7 = n3 + (n6 = levelData[d + 7]);
                short n8;
                final int n9 = n5 + (n8 = levelData[d + 8]);
                int n10 = 0;
                int n11 = 0;
                // Objects wholly outside the 352 x 416 screen are skipped.
                if (n3 > 352 || n5 > 416 || n7 < 0 || n9 < 0) continue;
                if (selectedTarget != -1 && isMarked(selectedTarget) && levelData[d + 4] == 13) {
                    // shake the highlighted objects once the combo is high enough
                    if (combo > 15000) {
                        // Java's remainder keeps each offset within -4..4.
                        n10 = nextRandom() % 5;
                        n11 = nextRandom() % 5;
                    }
                    drawSprite(levelData[d], n3 + n10, n5 + n11, 20, 0);
                } else
                    drawSprite(levelData[d], n3, n5, 20, 0);
            }
        }
        String bgText = "";
        for (int k = 0; k < 352; k += 90) drawSprite(54, k, 0, 20, 0);
        if (dialogVisible) {
            for (int k = 0; k < 352; k += 90) drawSprite(55, k, 416, 36, 0);
        } else {
            getTextWidth(0, strings[20]);
            getTextWidth(0, strings[18]);
            int n12 = 24 + getTextWidth(0, "15");
            if (saveData[7] == 1)
                n12 = getTextWidth(0, "" + displayValue) << 1;
            int midX = 176;
            int leftX = 176 - (n12 >> 1);
            int rightX = 176 + (n12 >> 1);
            // The centre panel moves left when the clock beside it would pass x 302.
            if (rightX + getTextWidth(0, "0:00") + 11 > 302) {
                rightX = 308 - getTextWidth(0, "0:00") - 6 - 22;
                midX = rightX - (n12 >> 1);
                leftX = midX - (n12 >> 1);
            }
            int textY = 386;
            // The clip keeps the 90-pixel tiles inside the panel. It is then restored to the full
            // 352 x 416 screen.
            setClipRect(leftX, 386, rightX - leftX, 416);
            for (int k = leftX; k < rightX; k += 90) drawSprite(55, k, 416, 36, 0);
            setClipRect(0, 0, 352, 416);
            drawSprite(56, leftX, 416, 40, 0);
            drawSprite(57, rightX, 416, 36, 0);
            final int rightEdgeX = midX + (n12 >> 1) + 11;
            final int leftEdgeX = midX - (n12 >> 1) - 11;
            drawSprite(56, rightEdgeX, 416, 36, 0);
            drawSprite(57, leftEdgeX, 416, 40, 0);
            int rightTileX = rightEdgeX + 11;
            int leftTileX = leftEdgeX - 11;
            while (rightTileX < 352) {
                drawSprite(55, rightTileX, 416, 36, 0);
                drawSprite(55, leftTileX, 416, 40, 0);
                rightTileX += 90;
                leftTileX -= 90;
            }
            if (saveData[7] != 0 && saveData[7] != 10) {
                if (saveData[7] == 1) {
                    textY = 386 + (30 - getFontHeight(0) >> 1);
                    bgText = replacePlaceholder(strings[74], "" + spawnDelay, 1);
                    bgText = replacePlaceholder(bgText, "" + displayValue, 2);
                    graphics.setColor(15266809);
                    drawText(0, bgText, midX, textY, 17);
                }
            } else {
                drawSprite(difficulty, midX - (n12 >> 1), 401, 6, 0);
                textY = 401 - (getFontHeight(0) >> 1);
                graphics.setColor(15266809);
                final String valueText = "" + spawnDelay;
                drawText(0, valueText, midX + 11, textY + (getFontHeight(0) >> 1) - (getFontHeight(0) >> 1), 17);
            }
            // When saveData[7] is 10, bgText stays empty, so no clock is drawn.
            if (saveData[7] != 10) {
                // Example: 65000 ms gives 1 and 5, which is padded to 1:05.
                final int n19 = elapsedMs / 1000 / 60;
                final int n20 = elapsedMs / 1000 % 60;
                bgText = replacePlaceholder(strings[176], "" + n19, 1);
                if (n20 < 10)
                    bgText = replacePlaceholder(bgText, "0" + n20, 2);
                else
                    bgText = replacePlaceholder(bgText, "" + n20, 2);
            }
            // This centres the clock in the space right of the panel; the count at 186 is centred
            // in the space left of it.
            final int n23 = rightEdgeX + (352 - rightEdgeX - 44 - getTextWidth(0, "1:00") >> 1);
            final String countText = "" + saveData[39];
            final int n24 = (leftEdgeX - 28 - getTextWidth(0, countText) >> 1) + 28;
            graphics.setColor(15266809);
            drawText(0, countText, n24, textY, 20);
            drawText(0, bgText, n23, textY, 20);
        }

        if (!dialogVisible) {
            drawSprites();
        }
    }

    private static void addSprite(final int n) {
        for (int i = 0; i <= itemTable.length - 7; i += 7) {
            if (itemTable[i] == -1) {
                // This must run before slot i gets its index, so the new entry does not count
                // itself as the rightmost. If no slot holds -1, nothing is added.
                itemTable[i + 2] = findFreeSlotY();
                itemTable[i] = baseIndex + findSpriteType(n);
                // The width is kept in the same 8-bit fixed point as the position.
                itemTable[i + 1] = getTextWidth(0, strings[itemTable[i]]) << 8;
                itemTable[i + 3] = levelData[n * 9 + 4];
                itemTable[i + 4] = levelData[n * 9 + 5];
                itemTable[i + 5] = -1;
                itemTable[i + 6] = n;
                break;
            }
        }
    }

    /**
     * Returns the fixed-point position just after the rightmost active entry plus a 48-pixel gap
     * (12288 = 48 << 8). With no active entry it returns 90112, which is 352 << 8, the right
     * screen edge.
     */
    private static int findFreeSlotY() {
        int n = 0;
        for (int i = 0; i <= itemTable.length - 7; i += 7)
            if (itemTable[i] != -1 && n < itemTable[i + 2] + (itemTable[i + 1] + 12288))
                n = itemTable[i + 2] + (itemTable[i + 1] + 12288);
        if (n == 0) return 90112;
        return n;
    }

    private static int findLowestSprite() {
        int n = Integer.MAX_VALUE;
        int n2 = -1;
        for (int i = 0; i <= itemTable.length - 7; i += 7)
            if (itemTable[i] != -1 && itemTable[i + 2] < n) {
                n = itemTable[i + 2];
                n2 = i;
            }
        return n2;
    }

    private static void layoutSprites() {
        int n = 0;
        sorted = false;
        for (int i = 0; i <= itemTable.length - 7; i += 7)
            if (itemTable[i] != -1) n += (itemTable[i + 1] >> 8) + 48;
        // Entries are centred only when all of them plus their 48-pixel gaps fit in 352 pixels;
        // otherwise they keep scrolling. At least one entry must be active. Example: widths 100
        // and 60 give 256, minus 48 is 208, so the first starts at 72 and the next at 220.
        if (352 > n) {
            // The trailing gap is dropped. Modes with icons drop 96 instead of 48.
            final int n2 = n - ((mode != 0) ? 96 : 48);
            // There is one slot per entry, so itemTable may hold at most 3 entries (21 ints).
            final int[] array = new int[3];
            final int n3 = (352 - n2 >> 1);
            int findLowestSprite2 = findLowestSprite();
            array[findLowestSprite2 / 7] = n3 << 8;
            int i = n3 + ((itemTable[findLowestSprite2 + 1] >> 8) + 48);
            final int n4 = countActive();
            int n5 = findLowestSprite2;
            // place the remaining entries in order of their current position
            for (int j = 0; j < n4 - 1; ++j) {
                final int n6 = n5;
                int n7 = itemTable[n6 + 2];
                int n8 = n6;
                for (int k = 0; k <= itemTable.length - 7; k += 7)
                    if (n6 != k && itemTable[k] != -1 && itemTable[k + 2] > itemTable[n6 + 2])
                        if (n8 == n6) {
                            n7 = itemTable[k + 2];
                            n8 = k;
                        } else if (n7 > itemTable[k + 2]) {
                            n7 = itemTable[k + 2];
                            n8 = k;
                        }
                array[(n5 = n8) / 7] = i << 8;
                i += (itemTable[n5 + 1] >> 8) + 48;
            }
            for (int j = 0; j <= itemTable.length - 7; j += 7)
                if (itemTable[j] != -1) itemTable[j + 2] = array[j / 7];
            sorted = true;
        }
    }

    private static void drawSprites() {
        boolean b = false;
        final int findLowestSprite = findLowestSprite();
        int findFreeSlotY = 0;
        int n = -1;
        for (int i = 0; i <= itemTable.length - 7; i += 7)
            if (itemTable[i] != -1 && findFreeSlotY < itemTable[i + 2]) {
                findFreeSlotY = itemTable[i + 2];
                n = i;
            }
        final int n2 = n;
        final int n4 = findFreeSlotY() >> 8;
        int n5 = -1;
        boolean b2 = false;
        if (mode != 0) {
            // blink during the last seconds of the mode
            if (40000 - modeTimer < 8000)
                b2 = isBlinkOn;
            else
                b2 = true;
        }
        for (int j = 0; j <= itemTable.length - 7; j += 7)
            if (itemTable[j] != -1) {
                graphics.setColor(15266809);
                // Mode 1 draws the distance icon stored in field 5.
                if (mode == 1 && itemTable[j + 5] != -1) {
                    if (b2)
                        drawSprite(itemTable[j + 5], (itemTable[j + 2] >> 8) - 24, 15, 3, 0);
                } else if (mode == 2 && !b && itemTable[j + 5] != -1) {
                    graphics.setColor(16768916);
                    if (b2)
                        drawSprite(73, (itemTable[j + 2] >> 8) - 24, 15, 3, 0);
                    final int n9 = camPxX >> 8;
                    final int n10 = camPxY >> 8;
                    drawSprite(74, n9, n10, 3, 0);
                    // 512 steps make a full turn, split into quarters of 126 steps. Each quarter
                    // has 9 frames of 14 steps and its own transform. Example: angle 300 gives
                    // frame 3 (sprite 79) with transform 2. Angles 504 to 511 fall back to frame 0
                    // with transform 0.
                    final int angle = itemTable[j + 5] + 256 & 0x1ff;
                    int transform = 0;
                    final int n11 = angle / 14 % 9;
                    if (angle >= 126 && angle < 252)
                        transform = 3;
                    if (angle >= 252 && angle < 378)
                        transform = 2;
                    if (angle >= 378 && angle < 504)
                        transform = 1;
                    drawSprite(n11 + 76, n9, n10, 3, transform);
                    drawSprite(75, n9, n10, 3, 0);
                    n5 = j;
                    b = true;
                } else if (!sorted || j != findLowestSprite)
                    if (findLowestSprite != n2)
                        drawSprite(58, (itemTable[j + 2] >> 8) - 24, 15, 3, 0);
                drawText(0, strings[itemTable[j]], itemTable[j + 2] >> 8, 15 - (getFontHeight(0) >> 1), 20);
                // While unsorted, the leftmost entry is drawn again after the last one, so the
                // loop looks continuous once the tail is on screen.
                if (n4 - 48 < 352 && findLowestSprite == j && !sorted) {
                    drawText(0, strings[itemTable[j]], n4, 15 - (getFontHeight(0) >> 1), 20);
                    if (mode != 0 && itemTable[j + 5] != -1)
                        if (mode == 1)
                            drawSprite(itemTable[j + 5], n4 - 24, 15, 3, 0);
                        else if (j == n5)
                            drawSprite(73, n4 - 24, 15, 3, 0);
                        else
                            drawSprite(58, n4 - 24, 15, 3, 0);
                    else
                        drawSprite(58, n4 - 24, 15, 3, 0);
                }
                if (!sorted) {
                    // Entries scroll left by 15800 / 1024 fixed-point units per unit of
                    // frameDelta. With frameDelta 32 that is 493, just under 2 pixels.
                    itemTable[j + 2] -= 15800 * frameDelta >> 10;
                    // Once an entry and its 48-pixel gap are wholly past the left edge, it rejoins
                    // behind the rightmost entry, so the ticker loops.
                    if (itemTable[j + 2] < -(itemTable[j + 1] + 12288))
                        itemTable[j + 2] = findFreeSlotY();
                }
            }
    }

    private static void updateTargets() {
        // setMode resets modeTimer, so the nested updateTargets call does not switch modes again.
        if ((modeTimer += frameDelta) > 40000)
            setMode(0);
        tickAnimation();
        if (mode == 1) {
            for (int k = 0; k <= itemTable.length - 7; k += 7) {
                if (itemTable[k + 5] == -1)
                    continue;
                final int findLevelObject = findLevelObject(itemTable[k] - baseIndex);
                if (levelData[findLevelObject + 4] == 9) {
                    final int[] array = itemTable;
                    final int n = k + 5;
                    final short n2 = levelData[findLevelObject + 5];
                    // This marks that no group member was found, and it maps to icon 72.
                    int n3 = 16777215;
                    for (int j = 0; j < levelData.length; j += 9) {
                        // A grouped object (type 9) points to the nearest member of its group
                        // whose flag bit 2 is set.
                        if (levelData[j + 4] == 9 && n2 == levelData[j + 5] && (levelData[j + 6] & 0x2) != 0x0) {
                            final int n4 = levelData[j + 1] + (levelData[j + 7] >> 1);
                            final int n5 = levelData[j + 2] + (levelData[j + 8] >> 1);
                            int approxDistance;
                            // Camera pixel minus the view offset gives world coordinates. Object
                            // centres add half the width and height.
                            if ((approxDistance = approxDistance(n4 - ((camPxX >> 8) - offX), n5 - ((camPxY >> 8) - offY))) < n3)
                                n3 = approxDistance;
                        }
                    }
                    array[n] = distanceToIcon(n3);
                } else {
                    final int n6 = levelData[findLevelObject + 1] + (levelData[findLevelObject + 7] >> 1);
                    final int n7 = levelData[findLevelObject + 2] + (levelData[findLevelObject + 8] >> 1);
                    final int n8 = n6 - ((camPxX >> 8) - offX);
                    final int n9 = n7 - ((camPxY >> 8) - offY);
                    itemTable[k + 5] = distanceToIcon(approxDistance(n8, n9));
                }
            }
        } else if (mode == 2) {
            for (int k = 0; k < itemTable.length; k += 7) {
                if (itemTable[k + 5] != -1) {
                    int n10 = findLevelObject(itemTable[k] - baseIndex);
                    if (levelData[n10 + 4] == 9)
                        n10 = findNearestObject(levelData[n10 + 5]);
                    final int n12 = levelData[n10 + 1] + (levelData[n10 + 7] >> 1);
                    final int n13 = levelData[n10 + 2] + (levelData[n10 + 8] >> 1);
                    final int n14 = (camPxX >> 8) - offX - n12;
                    final int n16 = (camPxY >> 8) - offY - n13;
                    final int approxDistance = approxDistance(n14, n16);
                    final int n17 = (approxDistance == 0) ? 1 : approxDistance;
                    // Since n17 cancels, this equals n14 << 7 as long as n14 * n17 * 128 fits in
                    // an int. n20 then holds dx / distance scaled by 16384, so sineTable has to
                    // use the same scale.
                    final int n18 = (n14 * n17 << 7) / n17;
                    final int n20 = (n18 << 7) / n17;
                    final int[] array2 = itemTable;
                    final int n21 = k + 5;
                    final int n22 = n20;
                    int n23 = Integer.MAX_VALUE;
                    int n24 = 0;
                    // find the angle whose table value is closest to the direction
                    for (int l = 0; l < 512; ++l) {
                        final int n25 = l & 0x1ff;
                        final int n26 = n25 + 128 & 0x1ff;
                        final int diff = abs(sineTable[n26] - n22);
                        if (diff < n23) {
                            n23 = diff;
                            n24 = l;
                        }
                    }
                    array2[n21] = n24;
                    // The cosine fixes the angle only up to a mirror, so a positive vertical
                    // offset reflects it to 512 minus the angle. For example, 128 becomes 384.
                    if (n16 > 0)
                        itemTable[k + 5] = 256 + (256 - itemTable[k + 5]);
                    // Only the first entry with a target gets a direction, and drawSprites draws
                    // the compass only once.
                    break;
                }
            }
        }
    }

    private static int distanceToIcon(final int n) {
        // Distances of 117 and up are bucketed by one ninth of the first level object's width
        // beyond 117. That width must exceed 125, or this divides by zero. Example: width 1017
        // gives buckets of 100, and distance 450 yields icon 67.
        int n2 = (levelData[7] - 117) / 9;
        if (n < 117) {
            // Close distances map to icons 59 to 64, since 116 / 23 is 5.
            return 59 + n / 23;
        }
        if ((n2 = n / n2) > 9) n2 = 9;
        // Far distances map to icons 63 to 72, capped at 72.
        return 72 - (9 - n2);
    }


    private static int findNearestObject(final int n) {
        int n2 = 16777215;
        int n3 = -1;
        for (int i = 0; i < levelData.length; i += 9)
            if (levelData[i + 4] == 9 && n == levelData[i + 5] && (levelData[i + 6] & 0x2) != 0x0) {
                final int n4 = levelData[i + 1] + (levelData[i + 7] >> 1);
                final int n5 = levelData[i + 2] + (levelData[i + 8] >> 1);
                int approxDistance;
                if ((approxDistance = approxDistance(n4 - ((camPxX >> 8) - offX), n5 - ((camPxY >> 8) - offY))) < n2) {
                    n2 = approxDistance;
                    n3 = i;
                }
            }
        return n3;
    }

    private static boolean setMode(final int n) {
        modeTimer = 0;
        // Only a non-zero mode marks every active entry as having a target. updateTargets then
        // replaces that value with an icon or an angle.
        if ((mode = n) != 0)
            for (int i = 0; i < itemTable.length; i += 7)
                if (itemTable[i] != -1) itemTable[i + 5] = n;
        updateTargets();
        return true;
    }

    private static int findSpriteType(final int n) {
        return findObjectRow(levelData[n * 9]);
    }

    private static int findLevelObject(final int n) {
        // itemTable[k] - baseIndex is the objectData row. This returns the first marked level
        // record with that row's sprite id, or -1.
        for (int i = 0; i <= levelData.length - 9; i += 9)
            if (isMarked(i) && levelData[i] == objectData[n * 9])
                return i;
        return -1;
    }

    private static int findObjectRow(final int n) {
        for (int i = 0; i <= objectData.length - 9; i += 9)
            if (objectData[i] == n) return i / 9;
        return -1;
    }

    private static void resetCamera() {
        cursorIcon = 52;
        // worldWidth << 7 is half the world width in 8-bit fixed point, so the camera starts
        // centred.
        cameraPosX = worldWidth << 7;
        cameraPosY = worldHeight << 7;
        dragX = 0;
        dragY = 0;
        idleCounter = 0;
        idleFlag = 0;
        idleTick = 0;
        idle = false;
        // When saveData[7] is 2, slower and softer camera settings are used.
        if (saveData[7] == 2) {
            accelMax = 600;
            speedMax = 2000;
            frictionRate = 8;
            frictionMax = 100;
        } else {
            accelMax = 1200;
            speedMax = 4800;
            frictionRate = 20;
            frictionMax = 256;
        }
        viewCenterX = viewLeft + (viewWidth >> 1);
        viewCenterY = viewTop + (viewHeight >> 1);
        gestureFlags = 0;
        gestureTime = frameCounter;
        // positions below are fixed point with 8 fractional bits
        limitX = (worldWidth - viewCenterX + viewLeft << 8);
        limitY = (worldHeight - viewCenterY + viewTop << 8);
        // Example: viewLeft 0, width 352 and world 1000 give a centre of 176 and a range from 176
        // << 8 to 824 << 8.
        minX2 = (viewCenterX - viewLeft << 8);
        minY2 = (viewCenterY - viewTop << 8);
        minPxX = (viewLeft << 8);
        maxX2 = (viewLeft + viewWidth << 8);
        minPxY = (viewTop << 8);
        maxY2 = (viewTop + viewHeight << 8);
        camPxX = (viewCenterX << 8);
        camPxY = (viewCenterY << 8);
        updateCamera();
    }

    private static void handleKeyInput(final int n) {
        if (isActionPressed(n, 131076))
            if ((gestureFlags & 0xFE) != 0x0) gestureFlags &= 0xFE;
            else dashX = moveSpeedCap;
        if (isActionPressed(n, 131078))
            if ((gestureFlags & 0xFD) != 0x0) gestureFlags &= 0xFD;
            else dashX = moveSpeedCap;
        if (isActionPressed(n, 131072))
            if ((gestureFlags & 0xFB) != 0x0) gestureFlags &= 0xFB;
            else dashY = moveSpeedCap;
        if (isActionPressed(n, 131074))
            if ((gestureFlags & 0xF7) != 0x0) gestureFlags &= 0xF7;
            else dashY = moveSpeedCap;
    }

    private static boolean updateCamera() {
        // Example: frameDelta 32 with accelMax 1200 gives 1200, below speedMax 4800. The friction
        // step is 32 * 20 >> 4 = 40, below 256.
        moveSpeedCap = frameDelta * accelMax >> 5;
        if (moveSpeedCap > speedMax) moveSpeedCap = speedMax;
        moveStep = frameDelta * frictionRate >> 4;
        if (moveStep > frictionMax) moveStep = frictionMax;

        // A gesture moves the view only after it has been held for more than 10 frames.
        if (gestureFlags > 0 && frameCounter - gestureTime > 10) applyMotion(gestureFlags);

        if (dashX != 0) {
            dashX += moveStep << 2;
            // The slowdown ends once it has used up the full speed. Motion then stops and the
            // horizontal bits are cleared.
            if (moveSpeedCap + dragX <= dashX) {
                dashX = 0;
                dragX = 0;
                if ((gestureFlags & 0x1) != 0x0) gestureFlags &= 0xFE;
                if ((gestureFlags & 0x2) != 0x0) gestureFlags &= 0xFD;
            }
        }
        if (dashY != 0) {
            dashY += moveStep << 2;
            if (moveSpeedCap + dragY <= dashY) {
                dashY = 0;
                dragY = 0;
                gestureFlags &= 0xFB;
                gestureFlags &= 0xF7;
            }
        }
        // This keeps the view centre at least half a view from each world edge. The upper bound is
        // exclusive, hence limitX - 1.
        if (cameraPosX < minX2) cameraPosX = minX2;
        if (cameraPosX >= limitX) cameraPosX = limitX - 1;
        if (cameraPosY < minY2) cameraPosY = minY2;
        if (cameraPosY >= limitY) cameraPosY = limitY - 1;
        // This turns the camera position into the screen offset that is added to world
        // coordinates.
        offX = viewCenterX - (cameraPosX >> 8);
        offY = viewCenterY - (cameraPosY >> 8);

        if (idle && frameCounter - idleTick > 3000) {
            idle = false;
            idleCounter = 0;
            cursorIcon = 52;
        }
        return true;
    }

    private static void applyMotion(final int n) {
        // Speed is the cap plus the drag built up so far, minus the running slowdown.
        final int n2 = moveSpeedCap + dragX - dashX;
        final int n3 = moveSpeedCap + dragY - dashY;
        if ((n & 0x1) != 0x0) {
            // The && matters: the world scrolls only after the cursor passes the view centre, and
            // then the cursor is put back. So the cursor stays at the centre until the map reaches
            // its limit.
            if ((camPxX -= n2) < viewCenterX << 8 && (cameraPosX -= n2) > minX2) camPxX += n2;

            // Held movement speeds up by moveStep each frame while the map can still scroll.
            if (cameraPosX > minX2) dragX += moveStep;

            if (camPxX < minPxX) camPxX = minPxX;
        }
        if ((n & 0x2) != 0x0) {
            if ((camPxX += n2) > viewCenterX << 8 && (cameraPosX += n2) < limitX) camPxX -= n2;

            if (cameraPosX < limitX) dragX += moveStep;

            if (camPxX > maxX2) camPxX = maxX2;
        }
        if ((n & 0x4) != 0x0) {
            if ((camPxY -= n3) < viewCenterY << 8 && (cameraPosY -= n3) > minY2) camPxY += n3;

            dragY += moveStep;

            if (camPxY < minPxY) camPxY = minPxY;
        }
        if ((n & 0x8) != 0x0) {
            if ((camPxY += n3) > viewCenterY << 8 && (cameraPosY += n3) < limitY) camPxY -= n3;

            dragY += moveStep;
            if (camPxY > maxY2) camPxY = maxY2;
        }
    }

    private static void saveStart() {
        savedX = bakedX;
        savedY = bakedY;
        backPressed = true;
        hideUnits = true;
    }

}
