import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

// Main game canvas: sprite and text drawing helpers, the frame timer,
// record store access, resource loading and the show and hide callbacks.
public final class GameScreen extends GameCanvas implements Runnable {

    // Global sprite atlas and font catalog shared by the renderer and cached loaders.
    private static short[][] tileMap;
    private static boolean initialized = false;
    /**
     * Each loaded entry is width * height pixels followed by width, height and an alpha flag. null
     * means the sprite is not loaded.
     */
    private static short[][] spriteFrames = new short[167][];
    private static Font boldSmallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int drawCount;

    private static int lastCommand = -1;
    private static int lastKey = -1;
    private static Graphics canvasGraphics = null;
    private static int clipX;
    private static int cameraX;
    private static int cameraY;
    private static int clipHeight;
    private static int hits;
    private static int currentTime;
    private static int frameCounter;
    private static int frameDelta;
    private static boolean forceDraw;
    private static int lastInputTick;
    private static boolean dirty;
    private static int elapsed;
    private static int mouseY;
    private static int levelIndex;
    private static int lastEvent;
    private static int animStep;
    /**
     * The last four frame sample times, oldest first.
     */
    private static int[] keyStates = new int[4];
    /**
     * Stored as the "ropt" record, with big-endian ints as written by writeInt.
     */
    private static byte[] saveData;
    private static byte[] byteBuffer;
    private static short[] configShorts;
    private static int[] configInts;
    private static boolean dirty2;
    private static boolean isVisible;

    private static boolean compactLayout;
    private static int dialogState;
    private static DataInputStream dataInput;
    private static String[] strings = new String[259];

    private static int[] counters = new int[20];
    private static boolean[] keyDown = new boolean[110];
    private static boolean[] keyPressedFlags = new boolean[20];
    private static int menuCursor = 0;
    private static boolean hasInput;
    private static Graphics graphics;
    private static boolean enabled = false;
    private static boolean buttonHeld;
    private static boolean hasExtra;
    private static boolean canContinue;
    private static boolean busy2;
    public static boolean paintPending;
    private static boolean blinkState;
    private static MainMidlet core;
    public static Thread gameThread;
    private static GameScreen gameCanvas;
    private static int cursor;
    private static Object lock = new Object();
    private static boolean fadeOut;
    private static boolean isFinished;
    private static boolean gameActive;
    private static boolean dialogOpen;
    private static boolean confirmAllowed;
    private static boolean hudVisible;
    private static int cameraX2;
    private static String dialogText;
    private static int[] counters2 = new int[5];
    private static int[] menuCursors = new int[5];
    private static int[] buttonMap = new int[8];
    private static int cameraY2;
    private static int cursorPos;
    private static int cursorCount;
    private static int cursorY3;
    private static int cursorX3;
    private static int attempts;
    private static int lastScroll;
    private static int activeCount;
    private static int hintCount;
    private static int cursorY;
    private static int dialogLineCount;
    private static boolean finished;
    private static GameSprite[] sprites;
    private static int fontHeight;
    private static int hoverIndex;
    private static int maxRightGap;
    private static int bottomPad;
    private static int keyIndex;

    private static boolean invulnerable;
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
    private static boolean attackMode;
    private static boolean allowHorizontal;
    private static boolean allowAnyDirection;
    private static boolean hasFocus;
    private static boolean blocked;
    private static boolean allowNoFocus;
    private static int pendingIndex;
    private static int lastUnit;
    private static boolean focusChanged;
    private static boolean drawLoading;
    private static int baseX;
    private static int baseY;
    private static int leftStart;
    private static int footerVisible;
    private static int baseX2;
    private static int contentLeft;
    private static int contentTop;
    private static int viewWidth;
    private static int viewHeight;
    private static boolean confirmed;
    private static boolean cancelled;

    private static int margin;
    private static int moveTimer;
    private static int animFrame;
    private static int scrollStart;
    private static int scrollDuration;
    private static int animPhase;
    private static int scrollDistance;
    private static int scrollVelocity;
    private static int actionTimer;
    private static int modeFlags;
    private static int savedAction;
    private static int actionArg;
    private static String statusText;
    private static short[] layoutCommands = new short[1980];
    private static short[] lineBreaks = new short[330];
    private static short[] cellCosts = new short[80];
    private static int commandCount;
    private static int iconCount;
    private static int lineCount;

    private static int lineIndexCount;

    private static int textWidth;
    private static int textHeight;
    private static int textBaseX;
    private static int messageX;
    private static int linesPerPage;
    private static int menuLength;
    private static int maxPage;
    private static int messageY;
    private static int messageWidth;
    private static int messageHeight;
    private static String message;
    private static boolean messageWrap;
    private static int boardX;
    private static int bgColor;
    private static int boardWidth;
    private static int boardHeight;
    private static int anchorX;
    private static int anchorY;
    private static int marginBottom;
    private static int barX;
    private static int pageIndex;
    private static boolean busy;
    private static Random random;
    private static boolean hasPlayer;
    private static int cursorIndex;
    private static int itemCount;
    private static int itemOffset;
    private static byte[] textData;
    private static boolean backPressed;
    private static int[] enemyTable;
    private static int cursorX;
    private static int cursorY2;
    private static int listHeight;
    private static String hint;
    private static int textX;
    private static int textOffset;
    private static int barWidth;
    private static int savedX;
    private static int savedY;
    private static int aboutY;
    private static int animTimer;
    private static boolean isBlinkOn;
    private static short[] sineTable;
    private static short[] cosTable;
    private static int hintLevel;
    private static int failCount;
    private static int titleIcon;
    private static int subtitleIcon;

    private static boolean bonusShown;
    private static int rotation;
    private static int bonusTimer;

    private static short defaultDir;

    private static boolean choiceMade;

    private static int leftBtnX;
    private static int leftBtnY;
    private static int rightBtnX;
    private static int rightBtnY;
    private static int leftArrowMin;
    private static int leftArrowCenterY;
    private static int rightArrowMax;
    private static int rightArrowCenterY;
    private static int animFromX;
    private static int destX;
    private static int animFromY;
    private static int destY;
    private static int moveProgress;
    private static boolean hasMore;
    private static boolean exitRequested;
    private static int bakedX;
    private static int bakedY;
    private static int cursorOffset;
    private static int holdCount;
    private static int actionArg2;
    private static int actionType;
    private static int[] itemTable;
    private static short[] levelData;
    private static int displayValue;
    private static int remainingTargets;
    private static int spawnDelay;
    private static int lastTarget;
    private static byte aimDir;
    private static int elapsedMs;
    private static int timeStep;
    private static int baseIndex;
    private static int difficulty;
    private static int levelNumber;
    private static boolean canScroll;
    private static int penalty;
    private static int mode;
    private static int modeTimer;
    private static int clearedMask;
    private static boolean wrapped;
    private static boolean dragging;
    private static int killCount;
    private static int shotCount;
    private static int hitCount;
    private static short[] objectData;
    private static int spawnTimer;
    private static int selectedTarget;
    private static int combo;
    private static boolean idleFlag;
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
    private static int animFrame2;
    private static int dragX;
    private static int moveStep;
    private static int dashX;
    private static int dashY;
    private static int maxX2;
    private static int maxY2;
    private static int minPxX;
    private static int minPxY;
    private static int camPxX;
    private static int camPxY;
    private static int clipRight;
    private static int clipBottom;
    private static int clipLeft;
    private static int clipTop;
    private static int centerX;
    private static int centerY;
    private static int offX;
    private static int offY;
    private static int scaleX;
    private static int scaleY;
    private static int animFrame3;
    private static int gestureFlags;
    private static int gestureTime;
    private static int idleCounter;
    private static int idleTick;
    private static int activeFlags;
    private static boolean idle;
    private static boolean hasMore2;
    private static boolean cancelled2;
    private static boolean isStageDone;
    private static boolean sorted;
    private static boolean updating;
    private static boolean hideUnits;
    private static int boxWidth;
    private static String dialogText2;
    private static int boxTop;
    private static int cursorX2;
    private static int panelY;
    private static int cellWidth;
    private static int baseY2;
    private static int boxHeightMax;
    private static int boxBottom;
    private static int activeMenu;
    private static int lastState;
    private static int nextState;
    private static int loadBarOffset;
    private static boolean skipIntro;
    private static boolean dialogVisible;
    private static int lastTickTime;
    private static int fontSize;
    private static boolean confirmNeeded;
    private static int activeFlags2;

    private static void loadChunk(int chunk) {
        // Palette file "p" is read once. It holds an unsigned count, then for each palette an
        // unsigned size and size - 1 shorts. Entry 0 of every palette stays 0. initialized is set
        // only after a full read, so a failed read is retried on the next call.
        if (!initialized) {
            try {
                openResource("p", 0L);
                int count;
                if ((count = dataInput.readByte()) < 0) {
                    count += 256;
                }
                tileMap = new short[count][];
                for (int i = 0; i < count; i++) {
                    int size;
                    if ((size = dataInput.readByte()) < 0) {
                        size += 256;
                    }
                    tileMap[i] = new short[size];
                    for (int j = 1; j < size; j++) {
                        tileMap[i][j] = dataInput.readShort();
                    }
                }
                initialized = true;
            } catch (Exception e) {
            }
        }
        // A chunk covers sprites from configShorts[chunk + 39] up to, but not including,
        // configShorts[chunk + 40]. If the first sprite is loaded, the whole chunk is taken as
        // loaded.
        int index = configShorts[chunk + 39];
        if (spriteFrames[index] != null) {
            return;
        }
        try {
            openResource(new StringBuffer().append("g").append(chunk).toString(), 0L);
            while (index < configShorts[chunk + 1 + 39]) {
                // tick runs between sprites so the frame timer and syncFrame keep going during a
                // long load.
                tick(2, index);
                readSprite(index);
                index++;
            }
            closeStream();
            return;
        } catch (Exception e2) {
            return;
        }
    }

    /**
     * Clears the same range that loadChunk fills, so the next loadChunk reads the chunk again.
     */
    private static void unloadChunk(int chunk) {
        int i = configShorts[chunk + 39];
        while (i < configShorts[chunk + 1 + 39]) {
            spriteFrames[i] = null;
            i++;
        }
        System.gc();
    }

    /**
     * The stream holds width, height, a palette number, width * height palette indices, and one
     * trailing byte that is dropped. The stored array is the pixels followed by width, height and
     * an alpha flag.
     */
    private static void readSprite(int index) {
        try {
            short width = dataInput.readShort();
            short height = dataInput.readShort();
            int frameSize = width * height;
            int palette = dataInput.readUnsignedByte();
            spriteFrames[index] = new short[frameSize + 3];
            int hasAlpha = 0;
            for (int i = 0; i < frameSize; i++) {
                int colorIndex = dataInput.readUnsignedByte();
                short pixel = 0;
                if (colorIndex < 0) {
                    colorIndex += 256;
                }
                // Index 0 always becomes pixel 0, which is fully transparent in ARGB 4444.
                if (colorIndex != 0) {
                    pixel = tileMap[palette][colorIndex];
                }
                // 61440 masks the alpha nibble of a 4444 pixel. Any pixel that is not fully opaque
                // marks the sprite as needing alpha drawing.
                if ((pixel & 61440) != 61440) {
                    hasAlpha = 1;
                }
                spriteFrames[index][i] = pixel;
            }
            spriteFrames[index][frameSize] = width;
            spriteFrames[index][frameSize + 1] = height;
            spriteFrames[index][frameSize + 2] = (short) hasAlpha;
            dataInput.readUnsignedByte();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static int getSpriteHeight(int spriteId) {
        int dataIndex = spriteFrames[spriteId].length - 3;
        return spriteFrames[spriteId][dataIndex + 1];
    }

    private static int getSpriteWidth(int spriteId) {
        int dataIndex = spriteFrames[spriteId].length - 3;
        return spriteFrames[spriteId][dataIndex];
    }

    private static void drawSprite(int spriteId, int x, int y, int anchor, int transform) {
        short flags = configShorts[transform + 49];
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int dataIndex = spriteFrames[spriteId].length - 3;
        int spriteW = getSpriteWidth(spriteId);
        int spriteH = getSpriteHeight(spriteId);
        boolean hasAlpha = false;
        // When bit 2 of flags is set, width and height swap for anchoring. Among the
        // DirectGraphics rotations, this bit is set for 90 and 270 degrees and clear for 180.
        int drawX = x - anchorOffsetX(anchor, (flags & 2) == 0 ? spriteW : spriteH);
        int drawY = y - anchorOffsetY(anchor, (flags & 2) == 0 ? spriteH : spriteW);
        // 444 and 4444 are the DirectGraphics TYPE_USHORT_444_RGB and TYPE_USHORT_4444_ARGB
        // formats. The alpha format is used only when readSprite set the sprite's alpha flag.
        int mode = 444;
        if (spriteFrames[spriteId][dataIndex + 2] != 0) {
            hasAlpha = true;
            mode = 4444;
        }
        directGraphics.drawPixels(spriteFrames[spriteId], hasAlpha, 0, spriteW, drawX, drawY, spriteW, spriteH, flags, mode);
    }

    /**
     * These are the Graphics HCENTER (1) and RIGHT (8) bits. Centering rounds down, so width 31
     * gives 15, and any other anchor leaves x unchanged.
     */
    private static int anchorOffsetX(int anchor, int width) {
        return (anchor & 1) != 0 ? width >> 1 : (anchor & 8) != 0 ? width : 0;
    }

    private static int anchorOffsetY(int anchor, int height) {
        return (anchor & 2) != 0 ? height >> 1 : (anchor & 32) != 0 ? height : 0;
    }

    private static void drawText(int fontId, String text, int x, int y, int anchor) {
        // Fonts 3 and above are bitmap fonts drawn from a top-left point, so the anchor is
        // resolved here. System fonts pass the anchor to drawString instead.
        if ((fontId & 127) >= 3) {
            x -= anchorOffsetX(anchor, getTextWidth(fontId, text));
            y -= anchorOffsetY(anchor, getFontHeight(fontId));
        }
        Graphics target = graphics;
        int fontKey = fontId & 127;
        Graphics current = target;
        int key = fontKey & 127;
        // setFont is skipped only when the Graphics, the frame count in hits and the font key all
        // match the last call. The font is therefore set again at least once per frame.
        if (canvasGraphics != current || lastKey != hits || lastCommand != key) {
            canvasGraphics = current;
            lastKey = hits;
            lastCommand = key;
            current.setFont(getFont(key));
        }
        // The caller's color is kept and restored, so the black outline passes do not change it.
        int color = graphics.getColor();
        graphics.setColor(0);
        // flag 1024 draws a black outline around the text
        if ((fontId & 1024) != 0) {
            if ((fontId & 127) >= 3) {
                drawBitmapText(fontId & 127, text, x - 1, y);
            } else {
                graphics.drawString(text, x - 1, y, anchor);
            }
            if ((fontId & 127) >= 3) {
                drawBitmapText(fontId & 127, text, x, y - 1);
            } else {
                graphics.drawString(text, x, y - 1, anchor);
            }
            if ((fontId & 127) >= 3) {
                drawBitmapText(fontId & 127, text, x + 1, y);
            } else {
                graphics.drawString(text, x + 1, y, anchor);
            }
            if ((fontId & 127) >= 3) {
                drawBitmapText(fontId & 127, text, x, y + 1);
            } else {
                graphics.drawString(text, x, y + 1, anchor);
            }
        }
        graphics.setColor(color);
        if ((fontId & 127) >= 3) {
            drawBitmapText(fontId & 127, text, x, y);
        } else {
            graphics.drawString(text, x, y, anchor);
        }
    }

    private static int getTextWidth(int fontId, String text) {
        if ((fontId & 127) >= 3) {
            String copy = text;
            int fontIndex = fontId & 127;
            int width = 0;
            for (int i = 0; i < copy.length(); i++) {
                int charIndex = findCharIndex(fontIndex, copy.charAt(i));
                // byteBuffer[key - 3] gives the offset of the font's width table, and each
                // character's width sits at 1 + offset + char index. These are signed bytes, so
                // they must stay within 0..127. An empty string measures 0.
                width += byteBuffer[1 + (byteBuffer[0 + (fontIndex - 3)] + charIndex)];
            }
            return width;
        } else {
            Font font;
            return (font = getFont(fontId)).stringWidth(text);
        }
    }

    /**
     * Only keys 0, 1, 2 and 16 map to a Font. Any other key gives null.
     */
    private static Font getFont(int fontId) {
        int key;
        switch (key = fontId & 127) {
            case 0:
                return boldSmallFont;
            case 1:
                return fontMedium;
            case 2:
                return largeFont;
            case 16:
                return defaultFont;
            default:
                return null;
        }
    }

    private static int getFontHeight(int fontId) {
        int key;
        if ((key = fontId & 127) >= 3) {
            // Bitmap font heights start at byteBuffer[4], one byte per font from font 3 on.
            return byteBuffer[4 + (key - 3)];
        } else {
            switch (key) {
                case 0:
                    return boldSmallFont.getHeight();
                case 1:
                    return fontMedium.getHeight();
                case 2:
                    return largeFont.getHeight();
                case 16:
                    return defaultFont.getHeight();
                default:
                    return -1;
            }
        }
    }

    /**
     * The last clip is kept in clipX, cameraX, cameraY and clipHeight, as x, y, width and height
     * in that order.
     */
    private static void setClipRect(int x, int y, int width, int height) {
        clipX = x;
        cameraX = y;
        cameraY = width;
        clipHeight = height;
        graphics.setClip(clipX, cameraX, cameraY, clipHeight);
    }

    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        // The right end is exclusive: x2 itself is not filled, and equal ends fill nothing.
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    private static void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2) {
        // These three compare-and-swap steps sort the vertices by y so that y0 <= y1 <= y2, and
        // each x moves with its y.
        if (y1 < y0) {
            int tmpY = y1;
            y1 = y0;
            y0 = tmpY;
            int tmpX = x1;
            x1 = x0;
            x0 = tmpX;
        }
        if (y2 < y1) {
            int tmpY = y2;
            y2 = y1;
            y1 = tmpY;
            int tmpX = x2;
            x2 = x1;
            x1 = tmpX;
        }
        if (y1 < y0) {
            int tmpY = y1;
            y1 = y0;
            y0 = tmpY;
            int tmpX = x1;
            x1 = x0;
            x0 = tmpX;
        }
        // A triangle lying wholly above row 0 or below row 416 is skipped. A partly visible one is
        // still drawn row by row, and the clip handles the rest.
        if (y2 < 0 || y0 > 416) {
            return;
        }
        int span01 = y1 - y0;
        int span02 = y2 - y0;
        int span12 = y2 - y1;
        int slope01 = 0;
        int slope02 = 0;
        int slope12 = 0;
        // A zero span leaves its slope at 0, and its loop runs no rows, so flat-topped or
        // flat-bottomed triangles never divide by zero.
        if (span01 != 0) {
            // Slopes are 8.8 fixed point, meaning the x advance per row times 256. Going from x 0
            // to 10 over 4 rows gives 640, which is 2.5 pixels per row.
            slope01 = (x1 - x0 << 8) / span01;
        }
        if (span02 != 0) {
            slope02 = (x2 - x0 << 8) / span02;
        }
        if (span12 != 0) {
            slope12 = (x2 - x1 << 8) / span12;
        }
        int xa = 0;
        int xb = 0;
        // Upper half: rows y0 through y1 - 1. The row at y2 is never filled.
        for (int y = y0; y < y1; y++) {
            drawHLine(x0 + (xa >> 8), y, x0 + (xb >> 8));
            xa += slope01;
            xb += slope02;
        }
        int xc = 0;
        // xb carries on from where the upper loop left it, so the long edge stays continuous,
        // while the short edge restarts at x1.
        for (int y = y1; y < y2; y++) {
            drawHLine(x1 + (xc >> 8), y, x0 + (xb >> 8));
            xc += slope12;
            xb += slope02;
        }
    }

    private static void resetTimer() {
        hits = 0;
        levelIndex = 0;
        frameDelta = 0;
        frameCounter = 0;
        dirty = false;
        // The smoothed clock starts at now with no sample history, so the first tick uses an
        // average of 0.
        currentTime = (int) System.currentTimeMillis() - animStep;
        for (int i = 0; i < 4; i++) {
            keyStates[i] = 0;
        }
        forceDraw = true;
        lastInputTick = 0;
    }

    private static void tickTimer() {
        hits++;
        mouseY = currentTime;
        // mouseY keeps the previous smoothed time, and elapsed is the real time relative to
        // animStep. The int cast wraps, but only differences are used.
        int elapsedDelta = (elapsed = (int) System.currentTimeMillis() - animStep) - mouseY;
        for (int i = 0; i < 3; i++) {
            keyStates[i] = keyStates[i + 1];
        }
        keyStates[3] = elapsed;
        if (levelIndex < 4) {
            levelIndex++;
        }
        if (levelIndex > 1) {
            // keyStates holds the last levelIndex sample times, with the oldest at index 4 -
            // levelIndex, so this is the mean interval between them. Samples 100, 150, 200 and 250
            // give (250 - 100) / 3 = 50.
            lastEvent = (elapsed - keyStates[4 - levelIndex]) / (levelIndex - 1);
        } else {
            lastEvent = 0;
        }
        // advance by the average frame interval, then pull a quarter of the way towards the real time
        frameDelta = currentTime;
        // Worked example: currentTime 200 with an average of 50 becomes 250. If the real time is
        // 262, a quarter of the 12 ms gap is added, giving 253, so frameDelta is 53.
        frameDelta = (currentTime = (currentTime += lastEvent) + (elapsed - currentTime >> 2)) - frameDelta;
        // elapsedDelta compares the real time with the previous smoothed time. A gap of more than
        // one second either way is replaced by a fixed 10 ms step.
        if (elapsedDelta < -1000 || elapsedDelta > 1000) {
            frameDelta = 10;
        }
        // The smoothed time can move back when the real clock lags it. Clamping here keeps
        // frameCounter from ever decreasing.
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        // frameCounter only advances while canContinue is set, so it counts time spent with that
        // flag on, not wall time.
        if (canContinue) {
            frameCounter += frameDelta;
        }
        // forceDraw flips once per 300 ms of smoothed time.
        if (currentTime - lastInputTick > 300) {
            forceDraw = !forceDraw;
            lastInputTick = currentTime;
        }
    }

    private static void saveOptions() {
        saveRecord("ropt", saveData);
    }

    /**
     * Big-endian: writing 258 stores 0, 0, 1, 2.
     */
    private static void writeInt(int i, int v) {
        saveData[i] = (byte) (v >> 24);
        saveData[i+1] = (byte) (v >> 16);
        saveData[i+2] = (byte) (v >> 8);
        saveData[i+3] = (byte) v;
    }

    private static int readInt(int i) {
        // Each byte is masked with 255 so that its sign bit cannot spread into the higher bytes.
        return (saveData[i] & 255) << 24 | (saveData[i+1] & 255) << 16 | (saveData[i+2] & 255) << 8 | (saveData[i+3] & 255);
    }

    private static void tick(int kind, int index) {
        // Does nothing unless dirty2 is set. syncFrame runs at most once per 300 ms of smoothed
        // time.
        if (!dirty2) {
            return;
        }
        tickTimer();
        if (currentTime - lastTickTime > 300) {
            syncFrame();
            lastTickTime = currentTime;
        }
    }

    /**
     * The same key code, configShorts[18] - 50, is sent on both hide and show while a game is
     * active and no dialog is open.
     */
    public final void hideNotify() {
        if (gameActive && !dialogOpen) {
            gameCanvas.keyPressed(configShorts[18] - 50);
        }
        if (canContinue) {
            resumeGame();
        }
        paintPending = true;
    }

    public final void showNotify() {
        if (isVisible && !canContinue && hasExtra) {
            reset();
            clearCounters();
            skipIntro = true;
        }
        resetFlags();
        blinkState = true;
        if (gameActive && !dialogOpen) {
            gameCanvas.keyPressed(configShorts[18] - 50);
        }
        paintPending = false;
    }

    /**
     * Returns null if the store does not exist (it is not created here) or if record 1 cannot be
     * read. The store is closed either way.
     */
    private static byte[] loadRecord(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
        } catch (Exception e) {
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e2) {
        }
        return data;
    }

    /**
     * Each store holds one record with id 1. The first save adds it, and later saves overwrite it.
     * Any failure, including null data, returns false.
     */
    private static boolean saveRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean saved = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream;
            (stream = new ByteArrayOutputStream()).write(data, 0, data.length);
            byte[] bytes = stream.toByteArray();
            // RMS gives the first added record id 1, which is the id setRecord and loadRecord use.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            saved = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e2) {
        }
        return saved;
    }

    /**
     * Deletes every record store of this MIDlet suite, ignoring any that fail, then calls
     * destroyGame.
     */
    private static void clearRecords() {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; i < names.length; i++) {
            try {
                RecordStore.deleteRecordStore(names[i]);
            } catch (Exception e) {
            }
        }
        destroyGame();
    }

    private static void closeStream() {
        if (dataInput != null) {
            try {
                dataInput.close();
            } catch (Exception e) {
            }
            dataInput = null;
        }
    }

    /**
     * Only one stream is kept in dataInput, so any earlier one is closed first. skip can skip
     * fewer bytes than asked, hence the loop.
     */
    private static void openResource(String path, long offset) {
        try {
            tick(4, (int) offset);
            closeStream();
            DataInputStream stream = new DataInputStream(gameCanvas.getClass().getResourceAsStream(new StringBuffer().append("/").append(path).toString()));
            while (offset > 0L) {
                offset -= stream.skip(offset);
            }
            dataInput = stream;
            return;
        }
        catch (Exception e) {
        }
    }

    /**
     * read can return fewer bytes than requested, so this loops until remaining reaches 0.
     */
    private static void readFully(int offset, int remaining, byte[] buffer) throws IOException {
        int read;
        for (; remaining > 0; remaining -= read) {
            read = dataInput.read(buffer, offset, remaining);
            offset += read;
        }
    }

    /**
     * On an IOException, the array is still size bytes long, with zeros wherever nothing was read.
     */
    private static byte[] loadBlock(int id, int offset, int size, byte[] unused) {
        byte[] data = new byte[size];
        try {
            openResource(new StringBuffer().append("b").append(id).toString(), offset);
            readFully(0, size, data);
            closeStream();
        } catch (IOException e) {
        }
        return data;
    }

    /**
     * Bytes are paired big-endian, so 1, 2 gives 258. size must be even.
     */
    private static short[] loadShortBlock(int id, int offset, int size, short[] unused) {
        short[] shorts = new short[size >> 1];
        byte[] bytes = loadBlock(id, offset, size, (byte[]) null);
        for (int i = 0; i < size; i += 2) {
            shorts[i >> 1] = (short) (((bytes[i] & 255) << 8) + (bytes[i + 1] & 255));
        }
        return shorts;
    }

    private static void unloadStrings(int group) {
        int i = configShorts[group + 33];
        while (i < configShorts[group + 1 + 33]) {
            strings[i] = null;
            i++;
        }
    }

    /**
     * A group's strings run from configShorts[group + 33] up to configShorts[group + 34], read
     * with readUTF from byte offset configInts[group] in "l". If the first entry is present, the
     * whole group counts as loaded.
     */
    private static void loadStrings(int group) {
        if (strings[configShorts[group + 33]] != null) {
            return;
        }
        try {
            openResource("l", configInts[group + 0]);
            int i = configShorts[group + 33];
            while (i < configShorts[group + 1 + 33]) {
                strings[i] = dataInput.readUTF();
                i++;
            }
            closeStream();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Replaces only the first "%index", and returns the text unchanged when there is no match. The
     * search is plain text, so "%1" also matches the start of "%10".
     */
    private static String replacePlaceholder(String text, String value, int index) {
        String placeholder = new StringBuffer().append("%").append(index).toString();
        int position;
        if ((position = text.indexOf(placeholder)) == -1) {
            return text;
        }
        String result;
        return result = new StringBuffer().append(text.substring(0, position)).append(value).append(text.substring(position + placeholder.length(), text.length())).toString();
    }

    /**
     * Clears the menu cursor and all 110 key-down flags, so no key is still marked as held after
     * the canvas is shown again.
     */
    private static void resetFlags() {
        menuCursor = 0;
        for (int i = 0; i < 110; i++) {
            keyDown[i] = false;
        }
    }
}
