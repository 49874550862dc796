/*
 * Runs the whole game on one canvas. A worker thread started from run first reads the
 * configuration and the saved options, then loops: it advances a smoothed clock, drains the key
 * events queued by the platform callbacks, and updates either the menu stack or the play state. It
 * then asks paint to draw a frame and may idle. Nearly all state is static and shared between that
 * thread and keyPressed, keyReleased, paint, showNotify and hideNotify; a lock object is used only
 * to cut the idle wait short. Menus are records in configShorts pushed on a small stack. Dialogs
 * and long texts are laid out once by layoutText into command arrays that drawCommands replays
 * with scrolling, while a level is a table of levelData records the player finds by steering a
 * cursor and camera. Sprites, strings and data blocks are loaded from resources in chunks and
 * released again as the game moves between intro, menus and levels, and progress is kept in the
 * 175-byte saveData record.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Main game canvas: sprite and text drawing helpers, the frame timer,
// record store access, resource loading and the show and hide callbacks.
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Height of the loading bar in pixels; paint also clips the moving block to this band.
     */
    static private final int BAR_HEIGHT                = 13;
    /**
     * With BAR_X at 88, the 176-pixel bar spans x 88 to 264, leaving 88 pixels on each side of the
     * 352-pixel screen, so it is centred.
     */
    static private final int BAR_WIDTH                 = 176;
    static private final int BAR_X                     = 88;
    /**
     * Top of the loading bar; the small busy box in paint is also placed relative to this y.
     */
    static private final int BAR_Y                     = 208;
    /**
     * Half of FULLSCREEN_WIDTH; menus, dialogs, soft-key icons and text are centred horizontally
     * on this x.
     */
    static private final int CENTER_X                  = 176;
    /**
     * Size of keyDown and the exclusive upper bound for queued codes. Since queued codes carry
     * +50, only raw key codes from -50 to 59 are accepted, and isKeyHeld treats configured codes
     * at or above it as never held.
     */
    static private final int DISABLED_KEY_THRESHOLD    = 110;
    static private final int ENTRY_SIZE                = 4;
    /**
     * The constructor requests full screen mode, but every coordinate here is fixed to 352 by 416
     * rather than read from the canvas.
     */
    static private final int FULLSCREEN_HEIGHT         = 416;
    static private final int FULLSCREEN_WIDTH          = 352;
    /**
     * Anchor value 3 is HCENTER | VCENTER in MIDP Graphics terms, which anchorOffsetX and
     * anchorOffsetY turn into half the width and half the height, so sprites drawn with it are
     * centred on the point.
     */
    static private final int PIVOT_CENTER             = 3;
    /**
     * Each loading frame moves the bar's block 22 pixels to the right. With the reset threshold of
     * 220 it visits 0, 22, ... 220, eleven positions, before wrapping to 0.
     */
    static private final int PROGRESS_BAR_INCREMENT    = 22;
    static private final int PROGRESS_BAR_RESET_THRESHOLD = 220;

    // Global sprite atlas and font catalog shared by the renderer and cached loaders.
    private static short[][] palettes;
    /**
     * Set only after the whole palette file has been read, so loadChunk retries the read on its
     * next call after a failure.
     */
    private static boolean palettesLoaded = false;
    /**
     * One slot per sprite id, filled by readSprite: width * height pixel shorts followed by three
     * shorts holding width, height and a flag that is nonzero when any pixel is not fully opaque.
     * A null slot means the sprite's chunk is not loaded.
     */
    private static short[][] spriteFrames = new short[167][];
    /**
     * Fonts for keys 0, 1 and 2 of getFont; key 16 maps to defaultFont.
     */
    private static Font boldSmallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int drawCount;

    /**
     * Font key last passed to setFont. paint resets it to -1 each time it runs, so the first
     * drawText of a frame always sets a font on the new Graphics.
     */
    private static int lastFontKey = -1;
    private static int lastFontFrame = -1;
    private static Graphics lastFontGraphics = null;
    /**
     * Mirror of the last clip set through setClipRect. drawCommands, drawEntries and others read
     * it to restore the clip they found, which Graphics.setClip alone would not let them do.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Counts tickTimer calls. drawText compares it with lastFontFrame, so its font cache is valid
     * for at most one tick.
     */
    private static int frameCount;
    /**
     * Smoothed milliseconds since startMillis, advanced by tickTimer. Animations, glides and
     * scrolling all measure time against this value rather than the wall clock.
     */
    private static int currentTime;
    /**
     * Milliseconds accumulated while inPlay is set; camera movement and tap timing in a level use
     * it.
     */
    private static int playTime;
    /**
     * Milliseconds the smoothed clock advanced in the last tick. It is clamped to 0 or more and
     * forced to 10 after a raw jump of more than a second.
     */
    private static int frameDelta;
    /**
     * Toggled every 300 ms by tickTimer. Menu code sets it true and restarts its timer so that
     * arrows show at once after a key.
     */
    private static boolean arrowBlink;
    private static int arrowBlinkTime;
    private static boolean dirty;
    /**
     * Raw time of the last tick relative to startMillis; prevTime below holds the smoothed time
     * before that tick.
     */
    private static int elapsed;
    private static int prevTime;
    /**
     * How many of the four sampleTimes are valid (at most 4), and the mean interval between them.
     */
    private static int sampleCount;
    private static int avgFrameTime;
    /**
     * Wall-clock milliseconds at startup, cast to int; all clock values are offsets from it.
     */
    private static int startMillis;
    /**
     * Raw tick times, oldest first; tickTimer shifts them down one place and writes the newest
     * into index 3.
     */
    private static int[] sampleTimes = new int[4];
    /**
     * The 175-byte options record "ropt". Offsets 2 to 11 hold flags and the current row (5),
     * level (6), mode (7) and stage (8). Bytes 12 to 27 hold one cleared-stages byte per row. The
     * big-endian ints at 28 and 32 hold completed rows and achievements, and 39 holds the hint
     * count. Two-byte little-endian tables of collected items, ratings and best times start at 40,
     * 72 and 104, with per-slot counters at 136 and 152. The flags int sits at 168 and the bonus
     * bytes at 172 to 174.
     */
    private static byte[] saveData;
    /**
     * Nine bytes read first from resource "i". getTextWidth, getFontHeight, findCharIndex and
     * drawGlyphs all index it through offsets stored in its own leading bytes.
     */
    private static byte[] fontTable;
    /**
     * 186 shorts read from resource "i". The ranges used here are: from 0, the key codes behind
     * actions; from 33, string group bounds; from 39, sprite chunk bounds; from 49, drawSprite
     * transforms; from 61, menu definitions; at 109 plus a menu id, that menu's definition offset;
     * from 122, item records of four shorts. Some item states are rewritten at run time.
     */
    private static short[] configShorts;
    /**
     * 37 ints from resource "i". From index 0 they are byte offsets of string groups in "l";
     * further on come the id, offset and size triples passed to loadShortBlock.
     */
    private static int[] configInts;
    /**
     * tick does nothing while this is false. run clears it at the start and sets it after chunk 0
     * loads, so loading frames are drawn only once the first sprites exist.
     */
    private static boolean tickEnabled;
    /**
     * Set once startup loading finishes. Before then drawCommandButton draws no icons and
     * initState skips measuring the dialog strings.
     */
    private static boolean startupDone;

    /**
     * Set by layoutText when a layout has run longer than 250 ms. paint then draws the small busy
     * box instead of the full loading screen and clears the flag; drawMenuArrows and drawSoftKeys
     * draw nothing while it is set.
     */
    private static boolean layoutBusy;
    /**
     * Counts busy-box frames; paint shows 1 + loadingDots % 3 dots.
     */
    private static int loadingDots;
    /**
     * The single open resource stream. openResource closes any previous stream first, so a reader
     * must finish with one resource before another is opened.
     */
    private static DataInputStream dataInput;
    /**
     * Loaded strings by index. loadStrings fills a group's range and unloadStrings nulls it again,
     * so an index is usable only while its group is loaded.
     */
    private static String[] strings = new String[259];

    /**
     * Key codes from keyPressed and keyReleased, each plus 50, in arrival order. keyPressedFlags
     * holds true for a press and false for a release at the same position.
     */
    private static int[] keyQueue = new int[20];
    /**
     * Held state per offset key code, set by processKeys on a press and cleared on the matching
     * release; isKeyHeld reads it.
     */
    private static boolean[] keyDown = new boolean[DISABLED_KEY_THRESHOLD];
    private static boolean[] keyPressedFlags = new boolean[20];
    /**
     * Number of queued events; processKeys sets it back to 0 after handling them.
     */
    private static int keyQueueLength = 0;
    /**
     * Set by every accepted key event. The run loop clears it while waiting for paint and keeps
     * waiting until a pass sees no new event.
     */
    private static boolean hasInput;
    /**
     * The Graphics of the paint in progress. Every drawing helper uses it, so they are called only
     * from paint and the methods it reaches.
     */
    private static Graphics graphics;
    /**
     * Set by requestRedraw and consumed by paint, so a paint the game did not request returns
     * without drawing.
     */
    private static boolean paintRequested = false;
    /**
     * Cleared by requestRedraw and set at the end of paint; the run loop and syncFrame spin until
     * it is true again.
     */
    private static boolean framePainted;
    /**
     * True while a level's data is loaded, including while menus are shown over it.
     */
    private static boolean levelLoaded;
    /**
     * True while the level itself runs rather than the menus; playTime and paint's world drawing
     * depend on it.
     */
    private static boolean inPlay;
    /**
     * Makes paint draw the loading screen instead of the game; syncFrame sets it only for the
     * frame it forces.
     */
    private static boolean loadingScreenOn;
    /**
     * Set by hideNotify and cleared by showNotify; the run loop sleeps in 100 ms steps while it is
     * set.
     */
    public static boolean paused;
    /**
     * Asks the run loop to paint on this pass. The menu and play branches set it every pass, and
     * the wait for paint clears it.
     */
    private static boolean redrawDue;
    /**
     * The MIDlet, used only by destroyGame.
     */
    private static MainMidlet core;
    /**
     * The game thread; setting it to null makes run return at its next check.
     */
    public static Thread gameThread;
    /**
     * The canvas instance, so static code can request repaints and use getClass to read resources.
     */
    private static GameScreen gameCanvas;
    /**
     * Wall-clock time of the last key press, as an int. The idle wait in run begins only 10 s
     * after it.
     */
    private static int lastKeyTime;
    /**
     * keyPressed notifies it and run waits on it for at most 10 s, so a key press ends the idle
     * wait early.
     */
    private static Object lock = new Object();
    // The menus' music, while it plays.
    private static Player musicPlayer;
    // The text of the result, time-up or ending dialog, which restoreStateDialog lays out again. message
    // cannot stand in for it: the help and achievement pages of the pause menu remember their own.
    private static String stateDialog;
    /**
     * Set while a menu frame is painted; together with lastKeyTime it lets run wait idly.
     */
    private static boolean mayIdle;
    /**
     * Set when the menus hand over to play; the next run pass leaves the menu branch and starts or
     * resumes the level.
     */
    private static boolean leaveMenus;
    /**
     * True from startup until the intro is confirmed. While it is set, initState loads the intro
     * resources instead of building menus.
     */
    private static boolean inIntro;
    /**
     * True while the confirmation dialog over the menus is shown; processKeys sends keys to it
     * first.
     */
    private static boolean dialogOpen;
    /**
     * Set after the run loop's first intro pass; from then on a key can end the intro.
     */
    private static boolean confirmAllowed;
    /**
     * Set once initState's one-time menu setup has run.
     */
    private static boolean menusReady;
    /**
     * Item whose action waits for confirmation; confirming with item 10 replays it.
     */
    private static int confirmItem;
    private static String dialogText;
    /**
     * Menu ids from the root at index 0 to the current one at menuDepth; five levels fit.
     */
    private static int[] menuStack = new int[5];
    /**
     * cursorPos saved per depth by pushMenu and restored by popMenu, so returning to a menu puts
     * the cursor where it was.
     */
    private static int[] menuCursors = new int[5];
    /**
     * Item ids of the rows shown in a list menu, in order, after empty slots and hidden items are
     * removed; eight fit.
     */
    private static int[] rowItems = new int[8];
    /**
     * Index of the current menu in menuStack, -1 when the stack is empty.
     */
    private static int menuDepth;
    private static int cursorPos;
    private static int rowCount;
    /**
     * Type of the current menu from its definition: 0 a list of items, 1 a text page, 2 a screen
     * handled by setupScreen and drawScreen.
     */
    private static int menuType;
    /**
     * String index of the current menu's title.
     */
    private static int menuTitle;
    /**
     * First row shown. The run loop and updateMenu move it so that cursorPos stays within the
     * visibleRows rows shown.
     */
    private static int topRow;
    /**
     * Menu pushed on top of the root the next time initState builds the menus; -1 for none.
     */
    private static int queuedMenu;
    /**
     * Menu that initState pushes instead of menu 2 when a level is loaded; -1 for none.
     */
    private static int returnMenu;
    /**
     * Number of rows that fit between the menu top and y 369.
     */
    private static int visibleRows;
    /**
     * Top y of the selected row in a list menu; -1 when no cursor frame is drawn.
     */
    private static int cursorY;
    /**
     * Page index in the confirmation dialog, held between 0 and pageCount - 1.
     */
    private static int dialogPage;
    /**
     * Set by buildCarousel once its actor exists; processKeys navigates entries only while it is
     * set.
     */
    private static boolean entriesReady;
    private static GameSprite[] sprites;
    private static int fontHeight;
    /**
     * How far sliding entries move outward. They are computed on each directional press from the
     * active blocking entries outside the view.
     */
    private static int maxLeftGap;
    private static int maxRightGap;
    private static int maxBottomGap;
    private static int maxTopGap;

    /**
     * Set by dispatchEvent whenever an entry receives an event; processKeys uses it to decide
     * whether menu handling still sees the key.
     */
    private static boolean entryEventSent;
    /**
     * Set by dispatchEvent for event 1, the activation event.
     */
    private static boolean entryActivated;

    /**
     * Bounding box of all actors not in a fixed view. buildCarousel grows it, and clearEntries
     * resets it to extreme values so the first actor added sets it.
     */
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    /**
     * Number of actors in entryList; indexes from 0 to numEntries - 1 are valid.
     */
    private static int numEntries;
    /**
     * Ten actor slots. Carousel screens fill them through buildCarousel, and clearEntries empties
     * them.
     */
    private static Actor[] entryList;
    /**
     * Actor indexes in drawing order. drawEntries draws from index 0 upward, and setFocus moves
     * the focused actor to the end so it is drawn last.
     */
    private static int[] drawOrder;
    /**
     * Set by updateFocus the first time it runs.
     */
    private static boolean focusInitialized;
    /**
     * Index of the focused actor; -1 for none.
     */
    private static int focusedEntry;
    /**
     * While set, dispatchEvent drops every event and drawEntries draws nothing.
     */
    private static boolean hasDialog;
    private static boolean attackMode;
    /**
     * When false, clampX keeps the horizontal view target and left and right no longer move the
     * focus.
     */
    private static boolean allowHorizontal;
    /**
     * When set, focus moves by vertical position only and x is ignored.
     */
    private static boolean verticalNavOnly;
    private static boolean hasFocus;
    /**
     * While set, processKeys ignores entries and the run loop clears the focus on each pass.
     */
    private static boolean blocked;
    /**
     * Whether setFocus may clear the focus; clearEntries sets it.
     */
    private static boolean allowNoFocus;
    /**
     * Paging flags held while a list actor is pressed and applied on its release.
     */
    private static int pendingModeFlags;
    private static int lastUnit;
    private static boolean focusChanged;
    private static boolean entriesPainted;
    /**
     * The view offset glides toward this target from viewFromX and viewFromY over viewGlideTime
     * ms, starting at glideStartTime; getViewOffsetX and getViewOffsetY interpolate between the
     * two.
     */
    private static int viewTargetX;
    private static int viewTargetY;
    private static int viewFromX;
    private static int viewFromY;
    private static int glideStartTime;
    /**
     * The view rectangle that focus following and clamping keep actors inside; clearEntries resets
     * it to the whole screen.
     */
    private static int contentLeft;
    private static int contentTop;
    private static int viewWidth;
    private static int viewHeight;
    private static boolean confirmed;
    /**
     * When set, the run loop moves the view so that the focused actor stays inside it.
     */
    private static boolean followFocus;

    /**
     * Space kept between the focused actor and the view edge.
     */
    private static int margin;
    private static int viewGlideTime;
    /**
     * Text scroll offset in pixels with 10 fractional bits; drawing code shifts it right by 10.
     */
    private static int textScroll;
    /**
     * Scroll value at the start of the current eased scroll or fling.
     */
    private static int scrollStart;
    /**
     * Length in ms of an eased scroll; 0 means no eased scroll.
     */
    private static int scrollDuration;
    private static int scrollStartTime;
    /**
     * Distance of the eased scroll, in textScroll units.
     */
    private static int scrollDistance;
    /**
     * Fling speed in textScroll units per 10 ms step, decayed by updateScroll.
     */
    private static int scrollVelocity;
    /**
     * Leftover milliseconds between fling steps, so flings advance in fixed 10 ms steps whatever
     * the frame rate.
     */
    private static int flingCarryTime;
    /**
     * Bit value 1 enables the page keys for the laid-out text. Dialogs set -1, which sets every
     * bit, and resetDialog sets 0.
     */
    private static int modeFlags;
    /**
     * modeFlags as they were before the confirmation dialog opened, restored when it closes.
     */
    private static int savedModeFlags;
    /**
     * Copy of the last restorable paging flags, applied again when a remembered message is laid
     * out a second time.
     */
    private static int messageModeFlags;
    /**
     * Text the layout commands refer to; drawCommands takes substrings of it, and updateScroll
     * does nothing while it is null.
     */
    private static String shownText;
    /**
     * Layout output. A text run is six non-negative shorts (start, length, x, y, width, height); a
     * single negative short switches font or colour.
     */
    private static short[] layoutCommands = new short[1980];
    /**
     * Top y of each laid-out line, with entry 0 always 0.
     */
    private static short[] lineTops = new short[330];
    /**
     * Icon records of four shorts each (tag value, x, y, height); 80 shorts hold 20 icons.
     */
    private static short[] iconRecords = new short[80];
    private static int commandCount;
    private static int iconCount;
    /**
     * Number of lines the text can scroll to, as set at the end of layoutText; this is not the
     * number of lines laid out.
     */
    private static int lineCount;

    /**
     * Number of filled lineTops entries.
     */
    private static int lineIndexCount;

    /**
     * Height available for the text, as passed to layoutText.
     */
    private static int textViewHeight;
    /**
     * Total height of the laid-out text.
     */
    private static int textHeight;
    private static int textBaseX;
    /**
     * Arguments of the last remembered layoutText call, kept so the run loop can lay the message
     * out again when play resumes.
     */
    private static int messageX;
    /**
     * Lines of font 0 that fit in the box, at least 1.
     */
    private static int linesPerPage;
    /**
     * Screens of text in the box, as counted by layoutTextBox.
     */
    private static int pageCount;
    /**
     * Largest value firstLine may take, lineCount - 1.
     */
    private static int maxFirstLine;
    private static int messageFont;
    private static int messageWidth;
    private static int messageHeight;
    private static String message;
    private static boolean messageWrap;
    /**
     * Box around the laid-out text after alignment, used for frames, clipping and arrows.
     */
    private static int textBoxX;
    private static int textBoxY;
    private static int textBoxWidth;
    private static int textBoxHeight;
    /**
     * Top-left point where drawCommands draws the text; setAnchor moves it and the box together.
     */
    private static int anchorX;
    private static int anchorY;
    /**
     * Widest line produced by the last layout, in pixels.
     */
    private static int widestLine;
    private static int dialogFont;
    /**
     * First line shown, kept in step with textScroll by updateScroll.
     */
    private static int firstLine;
    /**
     * False while layoutText runs; drawCommands draws nothing until it is true.
     */
    private static boolean layoutDone;
    /**
     * Created on first use by nextRandom.
     */
    private static Random random;
    /**
     * Set after the first menu setup. Before then getMenuY returns 67 and the background tiles
     * differently.
     */
    private static boolean menuSetupDone;
    /**
     * Index shown by the current carousel, updated from the carousel actor by event 11.
     */
    private static int cursorIndex;
    /**
     * Number of entries on the current carousel screen.
     */
    private static int itemCount;
    /**
     * Index in stageRows of the first entry of the current row.
     */
    private static int itemOffset;
    /**
     * 58 bytes from block 0: rows stored as a count followed by that many stage ids.
     */
    private static byte[] stageRows;
    /**
     * Set by exitLevel. The next time root menu 0 is shown, refreshBonusItem runs instead of the
     * backdrop glide.
     */
    private static boolean backPressed;
    /**
     * Twelve ints from block 0; entries 3 * i + 1 and 3 * i + 2 are the board x and y of icon i.
     */
    private static int[] levelIconPos;
    /**
     * String indexes of the soft key labels; -1 for none.
     */
    private static int leftSoftKey;
    private static int rightSoftKey;
    /**
     * Width of general dialogs: the widest of strings 34 to 37, at most 220.
     */
    private static int defaultDialogWidth;
    /**
     * Row ticker on screen 10: its text, its width and trim in 8.8 fixed point, and its current x.
     */
    private static String rowTickerText;
    private static int rowTickerWidth;
    private static int rowTickerTrim;
    private static int rowTickerX;
    /**
     * Position of the scrolling menu background; drawScrollBackground and drawBoard draw relative
     * to it.
     */
    private static int menuViewX;
    private static int menuViewY;
    /**
     * First stage id of the row shown on screen 10; drawBoard draws its icon.
     */
    private static int rowFirstLevel;
    /**
     * Milliseconds toward the next 300 ms blink, and the blink phase it toggles.
     */
    private static int animTimer;
    private static boolean isBlinkOn;
    /**
     * 512 entries per full turn, scaled to 16384.
     */
    private static short[] sineTable;
    /**
     * Story rows of four shorts from loadShortBlock, read by lookupStory.
     */
    private static short[] storyTable;
    /**
     * Story chapter and page being shown, and the string indexes of the page body and heading.
     */
    private static int storyChapter;
    private static int storyPage;
    private static int storyBody;
    private static int storyHeading;

    /**
     * True when no heading exists for the next page.
     */
    private static boolean lastStoryPage;
    /**
     * Phase of the side-arrow swing, an index into sineTable masked to 0..511.
     */
    private static int rotation;
    /**
     * Milliseconds the rating has been blinking.
     */
    private static int ratingBlinkTime;

    /**
     * Rating stored before raiseStageRating ran, shown in the blink's off phase.
     */
    private static short oldRating;

    /**
     * True while screen 10 shows its one-time prompt instead of the row carousel.
     */
    private static boolean rowPromptOpen;

    private static int leftBtnX;
    private static int leftBtnY;
    private static int rightBtnX;
    private static int rightBtnY;
    private static int leftArrowX;
    private static int leftArrowCenterY;
    private static int rightArrowX;
    private static int rightArrowCenterY;
    /**
     * Backdrop glide from animFromX/animFromY to destX/destY, with moveProgress in 8.8 fixed point
     * out of 256.
     */
    private static int animFromX;
    private static int destX;
    private static int animFromY;
    private static int destY;
    private static int moveProgress;
    private static boolean viewMoving;
    /**
     * Whether the current screen uses the board backdrop; it is set for menus 9, 10 and 11.
     */
    private static boolean onBoardMenu;
    /**
     * Backdrop position saved when the menus hand over to a level and restored afterwards.
     */
    private static int savedViewX;
    private static int savedViewY;
    /**
     * Offset of the last carousel cell drawn; 0 means the centred cell. Drawing code adds it to x
     * so that other content slides with the cell.
     */
    private static int carouselOffset;
    /**
     * cursorIndex before the last carousel change.
     */
    private static int previousIndex;
    /**
     * Size of the current carousel, copied into its actor.
     */
    private static int listItemCount;
    /**
     * Id given to the carousel actor, 0 to 5 by screen.
     */
    private static int carouselKind;
    /**
     * Target ticker: three slots of seven ints. Per slot these are the name string index (-1 when
     * the slot is free), text width and x in 8.8 fixed point, type, group, aid value (-1 for none)
     * and record number.
     */
    private static int[] targetSlots;
    /**
     * Level objects as records of nine shorts: sprite id, x, y, collectible number, type, group,
     * state flags, width and height.
     */
    private static short[] levelData;
    /**
     * Targets in the level when it started.
     */
    private static int targetTotal;
    /**
     * Targets not yet put on the ticker.
     */
    private static int remainingTargets;
    private static int targetsFound;
    /**
     * Offset in targetSlots of the target the hint shows; -1 for none.
     */
    private static int hintSlot;
    /**
     * Cell of the 3 by 3 map grid that holds the hinted target, 1 to 9.
     */
    private static byte hintSector;
    /**
     * Level clock in ms, moving by timeStep.
     */
    private static int clockMs;
    /**
     * 1 when the clock counts up, -1 when it counts down.
     */
    private static int timeStep;
    /**
     * String index of the name for objectData row 0; a target's name index is this plus its
     * template row.
     */
    private static int targetNameBase;
    /**
     * Sprite of the rating shown in the HUD, 26 to 29.
     */
    private static int ratingSprite;
    /**
     * Level being played, taken from saveData[6].
     */
    private static int levelNumber;
    /**
     * Set when the level's goal is met; updateTimer ends the level one second later.
     */
    private static boolean goalReached;
    /**
     * Milliseconds since the goal was met or the time ran out.
     */
    private static int endTimer;
    /**
     * Ticker aid: 0 none, 1 distance icons, 2 compass.
     */
    private static int aidMode;
    /**
     * Milliseconds in the current aid mode; at 40000 the aid turns off.
     */
    private static int aidTimer;
    /**
     * Collectibles already taken in this level, one bit each; saved as two bytes per level.
     */
    private static int collectedMask;
    /**
     * True when the ticker entries fit on screen and sit centred without scrolling.
     */
    private static boolean targetsCentred;
    /**
     * False while a level loads or resets; openTargetList waits for it.
     */
    private static boolean levelReady;
    /**
     * Finds in this level, hints opened, and taps that hit nothing.
     */
    private static int findCount;
    private static int hintsUsed;
    private static int missCount;
    /**
     * Object templates of nine shorts; a level record's template is the row whose first short
     * equals the record's sprite id.
     */
    private static short[] objectData;
    /**
     * The bonus object's record, the delay before it appears, and the ms since it appeared.
     */
    private static int bonusDelay;
    private static int bonusItem;
    private static int bonusCycle;
    /**
     * Cleared after 15 s of a shown bonus and set again at 18 s.
     */
    private static boolean idleFlag;
    /**
     * Movement tuning set by resetCamera per mode and scaled by frameDelta in updateCamera.
     * drawMenuBackdrop reuses accelMax for its glide.
     */
    private static int accelMax;
    private static int speedMax;
    private static int frictionRate;
    private static int frictionMax;
    /**
     * Camera limits and position in 8.8 fixed-point world coordinates.
     */
    private static int cameraMaxX;
    private static int cameraMaxY;
    private static int cameraMinX;
    private static int cameraMinY;
    private static int cameraPosX;
    private static int cameraPosY;
    /**
     * Per-tick movement values from updateCamera, speed boosts grown while moving, and brakes
     * grown after a release.
     */
    private static int moveSpeedCap;
    private static int speedBoostX;
    private static int speedBoostY;
    private static int moveStep;
    private static int brakeX;
    private static int brakeY;
    /**
     * Cursor limits and position in 8.8 fixed-point screen coordinates.
     */
    private static int cursorMaxX;
    private static int cursorMaxY;
    private static int cursorMinX;
    private static int cursorMinY;
    private static int cursorPosX;
    private static int cursorPosY;
    /**
     * Play area on screen and its centre, in pixels.
     */
    private static int playWidth;
    private static int playHeight;
    private static int playLeft;
    private static int playTop;
    private static int centerX;
    private static int centerY;
    /**
     * Screen offset of the world: world x plus offX is screen x.
     */
    private static int offX;
    private static int offY;
    /**
     * Map size used for the camera limits and the hint grid.
     */
    private static int mapWidth;
    private static int mapHeight;
    /**
     * 52 normally, 53 while taps are locked.
     */
    private static int cursorSprite;
    /**
     * Held directions: 1 left, 2 right, 4 up, 8 down.
     */
    private static int heldDirs;
    /**
     * playTime of the last direction press.
     */
    private static int dirPressTime;
    /**
     * playTime of the last tap; the next two fields are the count of quick taps and the start of
     * the tap lock.
     */
    private static int lastTapTime;
    private static int rapidTapCount;
    private static int lockStartTime;
    private static boolean tapLocked;
    /**
     * Set by exitLevel; the run loop then unloads the level.
     */
    private static boolean leaveLevel;
    /**
     * True while a dialog shows in play or on a screen.
     */
    private static boolean messageBoxOpen;
    private static boolean dialogHasTitle;
    private static boolean dialogFramed;
    private static boolean updating;
    /**
     * True while a queued notification is shown over the level.
     */
    private static boolean notificationOpen;
    /**
     * Notification flags not yet shown; the lowest set bit is shown first.
     */
    private static int pendingNotices;
    private static String dialogTitle;
    /**
     * Dialog text box, and below it the outer box that drawDialogBox pads.
     */
    private static int dialogTextX;
    private static int dialogTextY;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogTextWidth;
    private static int dialogTextHeight;
    /**
     * Current play state and the one before it; enterState sets both.
     */
    private static int playState;
    private static int prevPlayState;
    /**
     * State entered after the result dialog is dismissed.
     */
    private static int stateAfterResult;
    /**
     * Set by showNotify and by the menu shown over a loaded level. The next play pass lays its
     * dialog out again and then clears it.
     */
    private static boolean relayoutNeeded;
    /**
     * Set when a stage is first cleared, so the new rating blinks on screen 11.
     */
    private static boolean ratingBlinking;
    /**
     * currentTime of the last loading frame drawn by tick.
     */
    private static int lastTickTime;
    /**
     * x of the loading bar's block, stepped by PROGRESS_BAR_INCREMENT.
     */
    private static int loadBarPos;
    /**
     * False while the full loading screen draws and true afterwards; drawScrollBackground tiles
     * differently while it is false.
     */
    private static boolean loadBarDrawn;
    /**
     * Id of the first achievement; achievement ids start at 23.
     */
    private static int firstAchievement;

    /**
     * Loads the sprites of one chunk into spriteFrames from resource "g" plus the chunk number,
     * reading the shared palette file first if that has not succeeded yet.
     */
    private static void loadChunk(int chunk) {
        // Palette file "p" is read once. It holds an unsigned count, then for each palette an
        // unsigned size and size - 1 shorts. Entry 0 of every palette stays 0. palettesLoaded is set
        // only after a full read, so a failed read is retried on the next call.
        if (!palettesLoaded) {
            try {
                openResource("p", 0L);
                int count;
                if ((count = dataInput.readByte()) < 0) {
                    count += 256;
                }
                palettes = new short[count][];
                for (int i = 0; i < count; i++) {
                    int size;
                    if ((size = dataInput.readByte()) < 0) {
                        size += 256;
                    }
                    palettes[i] = new short[size];
                    for (int j = 1; j < size; j++) {
                        palettes[i][j] = dataInput.readShort();
                    }
                }
                palettesLoaded = true;
            } catch (Exception e) {
            }
        }
        // configShorts[39 + chunk] is the chunk's first sprite id and configShorts[40 + chunk] is
        // one past its last, so neighbouring chunks share a bound.
        int index = configShorts[chunk + 39];
        // Only the first sprite is checked, so a chunk counts as loaded once its first sprite is.
        if (spriteFrames[index] != null) {
            return;
        }
        try {
            openResource(new StringBuffer().append("g").append(chunk).toString(), 0L);
            while (index < configShorts[chunk + 1 + 39]) {
                // Each sprite read ticks the clock, so a long load keeps drawing loading frames.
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
     * Frees the sprites of a chunk so that loadChunk reads them again next time; the same
     * configShorts bounds apply.
     */
    private static void unloadChunk(int chunk) {
        int i = configShorts[chunk + 39];
        while (i < configShorts[chunk + 1 + 39]) {
            spriteFrames[i] = null;
            i++;
        }
        System.gc();
    }

    private static void freeMemory() {
        System.gc();
    }

    /**
     * Reads one sprite from dataInput: width and height shorts, a palette number, width * height
     * palette indexes, and one trailing byte that is read and dropped.
     */
    private static void readSprite(int index) {
        try {
            short width = dataInput.readShort();
            short height = dataInput.readShort();
            int frameSize = width * height;
            int palette = dataInput.readUnsignedByte();
            // Three extra shorts hold width, height and the alpha flag, which is why the getters
            // read from the end of the array.
            spriteFrames[index] = new short[frameSize + 3];
            int hasAlpha = 0;
            for (int i = 0; i < frameSize; i++) {
                int colorIndex = dataInput.readUnsignedByte();
                short pixel = 0;
                if (colorIndex < 0) {
                    colorIndex += 256;
                }
                // Index 0 stays pixel 0, which has a zero alpha nibble and so is transparent in
                // the 4444 format.
                if (colorIndex != 0) {
                    pixel = palettes[palette][colorIndex];
                }
                // 61440 is 0xF000, the alpha nibble. Any pixel whose alpha is below full, index 0
                // included, makes drawSprite use the alpha format.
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
        // configShorts[49 + transform] is passed to drawPixels as the manipulation.
        // DirectGraphics.ROTATE_90 and ROTATE_270 both have bit value 2 set, while ROTATE_180 and
        // the flips do not, so the test swaps width and height for anchoring exactly on quarter
        // turns.
        short flags = configShorts[transform + 49];
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int dataIndex = spriteFrames[spriteId].length - 3;
        int spriteW = getSpriteWidth(spriteId);
        int spriteH = getSpriteHeight(spriteId);
        boolean hasAlpha = false;
        // Example: a 20 by 10 sprite drawn at (100, 50) with anchor 3 starts at (90, 45).
        int drawX = x - anchorOffsetX(anchor, (flags & 2) == 0 ? spriteW : spriteH);
        int drawY = y - anchorOffsetY(anchor, (flags & 2) == 0 ? spriteH : spriteW);
        // The alpha format is used only when readSprite set the sprite's alpha flag.
        int mode = DirectGraphics.TYPE_USHORT_444_RGB;
        if (spriteFrames[spriteId][dataIndex + 2] != 0) {
            hasAlpha = true;
            mode = DirectGraphics.TYPE_USHORT_4444_ARGB;
        }
        // The scan length equals the width, so rows follow each other without padding.
        directGraphics.drawPixels(spriteFrames[spriteId], hasAlpha, 0, spriteW, drawX, drawY, spriteW, spriteH, flags, mode);
    }

    /**
     * MIDP anchor bits: HCENTER (1) subtracts half the width, RIGHT (8) the whole width, and LEFT
     * or no bit nothing. Anchor 40, BOTTOM | RIGHT, with width 30 gives 30.
     */
    private static int anchorOffsetX(int anchor, int width) {
        return (anchor & 1) != 0 ? width >> 1 : (anchor & 8) != 0 ? width : 0;
    }

    /**
     * VCENTER (2) subtracts half the height and BOTTOM (32) the whole height; TOP gives 0.
     * BASELINE is not handled and also gives 0.
     */
    private static int anchorOffsetY(int anchor, int height) {
        return (anchor & 2) != 0 ? height >> 1 : (anchor & 32) != 0 ? height : 0;
    }

    /**
     * Font keys below 3 use a system Font and drawString, which applies the anchor itself. Keys of
     * 3 and above, after masking with 127, are bitmap fonts drawn glyph by glyph from the
     * top-left, so the anchor is turned into an offset first. Bits above 127 are flags.
     */
    private static void drawText(int fontId, String text, int x, int y, int anchor) {
        if ((fontId & 127) >= 3) {
            x -= anchorOffsetX(anchor, getTextWidth(fontId, text));
            y -= anchorOffsetY(anchor, getFontHeight(fontId));
        }
        Graphics current = graphics;
        int key = fontId & 127;
        // setFont is skipped only when the Graphics, the frame count in frameCount and the font key all
        // match the last call. The font is therefore set again at least once per frame.
        if (lastFontGraphics != current || lastFontFrame != frameCount || lastFontKey != key) {
            lastFontGraphics = current;
            lastFontFrame = frameCount;
            lastFontKey = key;
            current.setFont(getFont(key));
        }
        // The caller's colour is kept for the final pass, because the outline passes draw in
        // black.
        int color = graphics.getColor();
        graphics.setColor(0);
        // flag 1024 draws a black outline around the text
        if ((fontId & 1024) != 0) {
            if ((fontId & 127) >= 3) {
                drawGlyphs(fontId & 127, text, x - 1, y);
            } else {
                graphics.drawString(text, x - 1, y, anchor);
            }
            if ((fontId & 127) >= 3) {
                drawGlyphs(fontId & 127, text, x, y - 1);
            } else {
                graphics.drawString(text, x, y - 1, anchor);
            }
            if ((fontId & 127) >= 3) {
                drawGlyphs(fontId & 127, text, x + 1, y);
            } else {
                graphics.drawString(text, x + 1, y, anchor);
            }
            if ((fontId & 127) >= 3) {
                drawGlyphs(fontId & 127, text, x, y + 1);
            } else {
                graphics.drawString(text, x, y + 1, anchor);
            }
        }
        graphics.setColor(color);
        if ((fontId & 127) >= 3) {
            drawGlyphs(fontId & 127, text, x, y);
        } else {
            graphics.drawString(text, x, y, anchor);
        }
    }

    private static int getTextWidth(int fontId, String text) {
        if ((fontId & 127) >= 3) {
            int fontIndex = fontId & 127;
            int width = 0;
            for (int i = 0; i < text.length(); i++) {
                int charIndex = findCharIndex(fontIndex, text.charAt(i));
                // fontTable[key - 3] gives the offset of the font's width table, and each
                // character's width sits at 1 + offset + char index. These are signed bytes, so
                // they must stay within 0..127. An empty string measures 0.
                width += fontTable[1 + (fontTable[0 + (fontIndex - 3)] + charIndex)];
            }
            return width;
        } else {
            return getFont(fontId).stringWidth(text);
        }
    }

    /**
     * Maps font keys 0, 1, 2 and 16 to the four fonts created at class load; any other key gives
     * null.
     */
    private static Font getFont(int fontId) {
        switch (fontId & 127) {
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

    /**
     * Bitmap font heights come from fontTable and system heights from Font.getHeight; an unknown
     * system key gives -1.
     */
    private static int getFontHeight(int fontId) {
        int key;
        if ((key = fontId & 127) >= 3) {
            // Bitmap font heights start at fontTable[4], one byte per font from font 3 on.
            return fontTable[4 + (key - 3)];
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
     * The last clip is kept in clipX, clipY, clipWidth and clipHeight, as x, y, width and height
     * in that order.
     */
    private static void setClipRect(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * fillRect with width x2 - x1 leaves out the right end, so equal ends draw nothing. Example:
     * ends 10 and 4 are swapped, and x 4 to 9 is filled.
     */
    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    private static void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2) {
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
        if (y2 < 0 || y0 > FULLSCREEN_HEIGHT) {
            return;
        }
        int span01 = y1 - y0;
        int span02 = y2 - y0;
        int span12 = y2 - y1;
        int slope01 = 0;
        int slope02 = 0;
        int slope12 = 0;
        if (span01 != 0) {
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
        for (int y = y0; y < y1; y++) {
            drawHLine(x0 + (xa >> 8), y, x0 + (xb >> 8));
            xa += slope01;
            xb += slope02;
        }
        int xc = 0;
        for (int y = y1; y < y2; y++) {
            drawHLine(x1 + (xc >> 8), y, x0 + (xb >> 8));
            xc += slope12;
            xb += slope02;
        }
    }

    private static void resetTimer() {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        playTime = 0;
        dirty = false;
        currentTime = (int) System.currentTimeMillis() - startMillis;
        for (int i = 0; i < 4; i++) {
            sampleTimes[i] = 0;
        }
        arrowBlink = true;
        arrowBlinkTime = 0;
    }

    private static void tickTimer() {
        frameCount++;
        prevTime = currentTime;
        // prevTime keeps the previous smoothed time, and elapsed is the real time relative to
        // startMillis. The int cast wraps, but only differences are used.
        int elapsedDelta = (elapsed = (int) System.currentTimeMillis() - startMillis) - prevTime;
        for (int i = 0; i < 3; i++) {
            sampleTimes[i] = sampleTimes[i + 1];
        }
        sampleTimes[3] = elapsed;
        if (sampleCount < 4) {
            sampleCount++;
        }
        if (sampleCount > 1) {
            // sampleTimes holds the last sampleCount sample times, with the oldest at index 4 -
            // sampleCount, so this is the mean interval between them. Samples 100, 150, 200 and 250
            // give (250 - 100) / 3 = 50.
            avgFrameTime = (elapsed - sampleTimes[4 - sampleCount]) / (sampleCount - 1);
        } else {
            avgFrameTime = 0;
        }
        // advance by the average frame interval, then pull a quarter of the way towards the real time
        frameDelta = currentTime;
        frameDelta = (currentTime = (currentTime += avgFrameTime) + (elapsed - currentTime >> 2)) - frameDelta;
        if (elapsedDelta < -1000 || elapsedDelta > 1000) {
            frameDelta = 10;
        }
        // The smoothed time can move back when the real clock lags it. Clamping here keeps
        // playTime from ever decreasing.
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        // playTime only advances while inPlay is set, so it counts time spent with that
        // flag on, not wall time.
        if (inPlay) {
            playTime += frameDelta;
        }
        // arrowBlink flips once per 300 ms of smoothed time.
        if (currentTime - arrowBlinkTime > 300) {
            arrowBlink = !arrowBlink;
            arrowBlinkTime = currentTime;
        }
    }

    private static void saveOptions() {
        saveRecord("ropt", saveData);
    }

    private static void writeInt(int i, int v) {
        saveData[i] = (byte) (v >> 24);
        saveData[i+1] = (byte) (v >> 16);
        saveData[i+2] = (byte) (v >> 8);
        saveData[i+3] = (byte) v;
    }

    private static int readInt(int i) {
        return (saveData[i] & 255) << 24 | (saveData[i+1] & 255) << 16 | (saveData[i+2] & 255) << 8 | (saveData[i+3] & 255);
    }

    private static void tick(int kind, int index) {
        // Does nothing unless tickEnabled is set. syncFrame runs at most once per 300 ms of smoothed
        // time.
        if (!tickEnabled) {
            return;
        }
        tickTimer();
        if (currentTime - lastTickTime > 300) {
            syncFrame();
            lastTickTime = currentTime;
        }
    }

    public final void hideNotify() {
        if (inIntro && !dialogOpen) {
            gameCanvas.keyPressed(configShorts[18] - 50);
        }
        if (inPlay) {
            returnToMenus();
        }
        paused = true;
    }

    public final void showNotify() {
        if (startupDone && !inPlay && levelLoaded) {
            clearEntries();
            clearSelection();
            relayoutNeeded = true;
        }
        clearKeyState();
        redrawDue = true;
        if (inIntro && !dialogOpen) {
            gameCanvas.keyPressed(configShorts[18] - 50);
        }
        paused = false;
    }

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

    private static boolean saveRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean saved = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream;
            (stream = new ByteArrayOutputStream()).write(data, 0, data.length);
            byte[] bytes = stream.toByteArray();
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

    private static void clearRecords() {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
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

    private static void readFully(int offset, int remaining, byte[] buffer) throws IOException {
        int read;
        for (; remaining > 0; remaining -= read) {
            read = dataInput.read(buffer, offset, remaining);
            offset += read;
        }
    }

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

    private static String replacePlaceholder(String text, String value, int index) {
        String placeholder = new StringBuffer().append("%").append(index).toString();
        int position;
        if ((position = text.indexOf(placeholder)) == -1) {
            return text;
        }
        return new StringBuffer().append(text.substring(0, position)).append(value).append(text.substring(position + placeholder.length(), text.length())).toString();
    }

    /**
     * Clears the key queue and all 110 key-down flags, so no key is still marked as held after
     * the canvas is shown again.
     */
    private static void clearKeyState() {
        keyQueueLength = 0;
        for (int i = 0; i < DISABLED_KEY_THRESHOLD; i++) {
            keyDown[i] = false;
        }
    }

    public final void keyPressed(int keyCode)
    {
        lastKeyTime = (int) System.currentTimeMillis();
        boolean outOfRange;
        synchronized (lock)
        {
            lock.notifyAll();
            outOfRange = keyCode + 50 >= DISABLED_KEY_THRESHOLD | keyCode < -50;
        }
        if (outOfRange)
        {
            return;
        }
        hasInput = true;
        // The queue holds 20 entries. clearKeyState is called once 19 are pending, before this event
        // is stored.
        if (keyQueueLength >= 19)
        {
            clearKeyState();
        }
        // key codes are queued with an offset of 50 and handled in processKeys
        keyCode += 50;
        keyQueue[keyQueueLength] = keyCode;
        keyPressedFlags[keyQueueLength] = true;
        keyQueueLength++;
    }

    public final void keyReleased(int keyCode)
    {
        if (((keyCode + 50 >= DISABLED_KEY_THRESHOLD ? 1 : 0) | (keyCode < -50 ? 1 : 0)) != 0)
        {
            return;
        }
        hasInput = true;
        if (keyQueueLength >= 19)
        {
            clearKeyState();
        }
        keyCode += 50;
        keyQueue[keyQueueLength] = keyCode;
        keyPressedFlags[keyQueueLength] = false;
        keyQueueLength++;
    }

    /**
     * Drains the queue filled by keyPressed and keyReleased, in arrival order; each stored code
     * already carries the +50 offset. keyQueueLength is set to 0 at the end, so each entry is handled
     * once.
     */
    private static void processKeys()
    {
        for (int i = 0; i < keyQueueLength; i++)
        {
            int queuedKey = keyQueue[i];
            if (keyPressedFlags[i])
            {
            	 keyDown[queuedKey] = true;
            	 if (modeFlags != 0) {
            		 if (modeFlags == 0) {
            			 continue;
            		 }
            		 boolean pageTurned = false;
            		 if ((modeFlags & 1) == 1) {
            			 if (isActionPressed(queuedKey, 131086)) {
            				 navigatePage(4);
            				 pageTurned = true;
            			 }
            			 else if (isActionPressed(queuedKey, 131088)) {
            				 navigatePage(2);
            				 pageTurned = true;
            			 }
            		 }
            		 if (pageTurned) {
            			 continue;
            		 }
            	 }
                entryEventSent = false;
                entryActivated = false;
                if (!blocked && !hasDialog && numEntries > 0 && entriesReady) {
                    boolean hadSelection = focusedEntry != -1;
                    if (focusInitialized && focusedEntry == -1) {
                        setFocus(0);
                    }
                    if (!focusInitialized) {
                        updateFocus(true);
                        if (focusedEntry == -1) {
                            tryFocus(0);
                        }
                    }
                    boolean handled = false;
                    if (hadSelection) {
                        if (isActionPressed(queuedKey, 262152)) {
                            handleAction(focusedEntry, 0, 0);
                            handled = true;
                        } else if (focusedEntry != -1 && entryList[focusedEntry].type == 1) {
                            if (isActionPressed(queuedKey, 131076)) {
                                handleAction(focusedEntry, 1, 0);
                                handled = true;
                            } else if (isActionPressed(queuedKey, 131078)) {
                                handleAction(focusedEntry, 2, 0);
                                handled = true;
                            }
                        }
                        if (!handled) {
                            int dx = 0;
                            int dy = 0;
                            if (isActionPressed(queuedKey, 131076) && allowHorizontal) {
                                dx--;
                            }
                            if (isActionPressed(queuedKey, 131078) && allowHorizontal) {
                                dx++;
                            }
                            if (isActionPressed(queuedKey, 131072)) {
                                dy--;
                            }
                            if (isActionPressed(queuedKey, 131074)) {
                                dy++;
                            }
                            if (dx != 0 || dy != 0) {
                                int best = -1;
                                int selX;
                                int selY;
                                int selWidth;
                                int selHeight;
                                if (focusedEntry != -1) {
                                    selX = getEntryScreenX(focusedEntry);
                                    selY = getEntryScreenY(focusedEntry);
                                    selWidth = entryList[focusedEntry].width;
                                    selHeight = entryList[focusedEntry].height;
                                } else {
                                    selX = 0;
                                    selY = 0;
                                    selHeight = 1;
                                    selWidth = 1;
                                }
                                maxLeftGap = 0;
                                maxRightGap = 0;
                                maxBottomGap = 0;
                                maxTopGap = 0;
                                // largest distances from the view edges to active blocking entries outside the view
                                for (int u = 0; u < numEntries; u++) {
                                    if (entryList[u].active && entryList[u].blocking) {
                                        int ux = getEntryX(u);
                                        int uy = getEntryY(u);
                                        int uw = entryList[u].width;
                                        // Left and right gaps count only entries overlapping the
                                        // band from minY to maxY. Top and bottom gaps count only
                                        // entries overlapping minX to maxX.
                                        if (uy + entryList[u].height > minY && uy < maxY) {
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
                                                if (uy > contentTop + viewHeight && uy < maxY && (gap = maxY - uy) > maxBottomGap) {
                                                    maxBottomGap = gap;
                                                }
                                            }
                                        }
                                    }
                                }
                                for (int u = 0; u < numEntries; u++) {
                                    if (u != focusedEntry && entryList[u].focusable) {
                                        int ux = getEntryScreenX(u);
                                        int uy = getEntryScreenY(u);
                                        int uw = entryList[u].width;
                                        int uh = entryList[u].height;
                                        // With verticalNavOnly set, both rectangles collapse to
                                        // column 0 and width 1. Only dy and the vertical positions
                                        // decide the nearest unit.
                                        if (verticalNavOnly) {
                                            best = pickClosest(0, dy, 0, selY, 1, selHeight, 0, uy, 1, uh, u, best);
                                        } else {
                                            best = pickClosest(dx, dy, selX, selY, selWidth, selHeight, ux, uy, uw, uh, u, best);
                                        }
                                    }
                                }
                                if (best != -1) {
                                    // The mask clears bits 24 to 27 of the value from
                                    // pickClosest before it is used as a unit index.
                                    setFocus(best & 0xf0ffffff);
                                }
                            }
                        }
                    }
                }
                if (!entryEventSent || focusedEntry == -1 && !entryActivated) {
                    if (!inPlay) {
                        if (!leaveMenus) {
                            if (dialogOpen) {
                                if (isActionPressed(queuedKey, 262162)) {
                                    handleMenuAction(10, 1);
                                }
                                if (isActionPressed(queuedKey, 43)) {
                                    handleMenuAction(11, 1);
                                }
                                // dialogPage is kept within 0..pageCount-1.
                                if (isActionPressed(queuedKey, 131086) && --dialogPage < 0) {
                                    dialogPage = 0;
                                }
                                if (isActionPressed(queuedKey, 131088) && ++dialogPage >= pageCount - 1) {
                                    dialogPage = pageCount - 1;
                                }
                            } else if (inIntro) {
                                if (confirmAllowed && isActionPressed(queuedKey, 327704)) {
                                    inIntro = false;
                                    unloadStrings(1);
                                    unloadChunk(1);
                                    initState();
                                    clearKeyState();
                                }
                            } else {
                                switch (menuType) {
                                    case 0:
                                        {
                                            int step = 0;
                                            if (isActionPressed(queuedKey, 131086)) {
                                                step = -1;
                                            }
                                            if (isActionPressed(queuedKey, 131088)) {
                                                step = 1;
                                            }
                                            // move the cursor, wrapping, until it lands on an entry whose flag is 0
                                            while (step != 0) {
                                                arrowBlink = true;
                                                arrowBlinkTime = currentTime;
                                                if ((cursorPos += step) < 0) {
                                                    cursorPos = rowCount - 1;
                                                }
                                                if (cursorPos >= rowCount) {
                                                    cursorPos = 0;
                                                }
                                                if (configShorts[122 + ((rowItems[cursorPos] << 2) + 2)] == 0) {
                                                    step = 0;
                                                }
                                            }
                                            int item = rowItems[cursorPos];
                                            if (!isActionPressed(queuedKey, 262162) && !isActionPressed(queuedKey, 131101) && !isActionPressed(queuedKey, 131103)) {
                                                break;
                                            }
                                            int openMode = 1;
                                            if (!isActionPressed(queuedKey, 262162)) {
                                                if (isActionPressed(queuedKey, 131101)) {
                                                    openMode = 2;
                                                } else if (isActionPressed(queuedKey, 131103)) {
                                                    openMode = 3;
                                                }
                                            }
                                            handleMenuAction(item, openMode);
                                            break;
                                        }
                                    case 2:
                                        {
                                            int menuId = menuStack[menuDepth];
                                            screenKeyHook(menuId, queuedKey, true);
                                            switch (menuId) {
                                                case 5:
                                                    if (storyChapter == 0 && isActionPressed(queuedKey, 43)) {
                                                        saveData[3] = 1;
                                                        saveOptions();
                                                        popMenu();
                                                        break;
                                                    }
                                                    if (isActionPressed(queuedKey, 262152)) {
                                                        handleScreenFire(menuId);
                                                    }
                                                    break;
                                                case 6:
                                                    if (isActionPressed(queuedKey, 43)) {
                                                        popMenu();
                                                    }
                                                    break;
                                                case 7:
                                                    if (isActionPressed(queuedKey, 43)) {
                                                        clearEntries();
                                                        popMenu();
                                                        if (!inPlay && levelLoaded) {
                                                            returnToMenus();
                                                        }
                                                    }
                                                    break;
                                                case 8:
                                                    if (isActionPressed(queuedKey, 43)) {
                                                        clearEntries();
                                                        popMenu();
                                                    }
                                                    break;
                                                case 9:
                                                    if (isActionPressed(queuedKey, 43)) {
                                                        clearEntries();
                                                        setDestination(264, 208, 150);
                                                        clearMenuStack();
                                                        pushMenu(0);
                                                        pushMenu(12);
                                                        cursorPos = 1;
                                                        break;
                                                    }
                                                    if (isActionPressed(queuedKey, 262152)) {
                                                        handleScreenFire(menuId);
                                                    }
                                                    break;
                                                case 10:
                                                    if (isActionPressed(queuedKey, 43)) {
                                                        clearEntries();
                                                        setDestination(264, 208, 150);
                                                        clearMenuStack();
                                                        pushMenu(0);
                                                        pushMenu(12);
                                                    }
                                                    if (isActionPressed(queuedKey, 262152)) {
                                                        handleScreenFire(menuId);
                                                    }
                                                    break;
                                                case 11:
                                                    if (isActionPressed(queuedKey, 43)) {
                                                        clearEntries();
                                                        returnToMenus();
                                                        clearMenuStack();
                                                        pushMenu(10);
                                                    }
                                                    if (isActionPressed(queuedKey, 262152)) {
                                                        handleScreenFire(menuId);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (!isActionPressed(queuedKey, 131086) && !isActionPressed(queuedKey, 131088)) {
                                                continue;
                                            }
                                            arrowBlink = true;
                                            arrowBlinkTime = currentTime;
                                            continue;
                                        }
                                    default:
                                        break;
                                }
                                if (isActionPressed(queuedKey, 43)) {
                                    if (menuDepth == 0) {
                                        if (levelLoaded) {
                                            handleMenuAction(7, 1);
                                        } else {
                                            handleMenuAction(5, 1);
                                        }
                                    } else {
                                        handleMenuAction(9, 1);
                                    }
                                }
                            }
                        }
                    } else {
                        handleKey(queuedKey);
                    }
                }
            }
            else if (keyDown[queuedKey])
            {
                keyDown[queuedKey] = false;
                entryEventSent = false;
                if (!blocked && !hasDialog && numEntries > 0) {
                    if (entriesReady && focusedEntry != -1) {
                        if (isActionPressed(queuedKey, 262152)) {
                            handleAction(focusedEntry, 0, 1);
                        } else if (focusedEntry != -1 && entryList[focusedEntry].type == 1) {
                            if (isActionPressed(queuedKey, 131076)) {
                                handleAction(focusedEntry, 1, 1);
                            } else if (isActionPressed(queuedKey, 131078)) {
                                handleAction(focusedEntry, 2, 1);
                            }
                        }
                    }
                }
                if (!entryEventSent || focusedEntry == -1) {
                    if (!inPlay) {
                        if (menuType == 2 && !isActionPressed(queuedKey, 43)) {
                            int menuId = menuStack[menuDepth];
                            // In a type-2 menu, releases reach screenKeyHook with false as the
                            // last argument. Key 43 and releases while rowPromptOpen is set are
                            // excluded.
                            if (!rowPromptOpen) {
                                screenKeyHook(menuId, queuedKey, false);
                            }
                        }
                    } else {
                        // While inPlay is set, only play states 0, 1 and 10 pass releases on
                        // to handleKeyRelease.
                        switch (playState) {
                            case 0:
                            case 1:
                            case 10:
                                handleKeyRelease(queuedKey);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        keyQueueLength = 0;
    }

    private static boolean isKeyHeld(int keyOrAction) {
    	if (keyOrAction < 65536) {
    		if (keyOrAction < DISABLED_KEY_THRESHOLD) {
    			return keyDown[keyOrAction];
    		}
    	}
    	else {
    		for (int h = 0; h < keyOrAction >> 16; h++) {
    			short value = configShorts[(keyOrAction & 0xffff)+ h];
    			if (value < DISABLED_KEY_THRESHOLD && keyDown[value]) {
    				return true;
    			}
    		}
    	}
        return false;
    }

    /**
     * Actions are encoded in keyAction. A value below 65536 is a single key code compared directly.
     * Otherwise the high 16 bits give a count and the low 16 bits a start index into configShorts,
     * and queuedKey matches if any of those entries equals it. For example, 131086 = (2 << 16) | 14 tests
     * configShorts[14] and configShorts[15].
     */
    private static boolean isActionPressed(int queuedKey, int keyAction)
    {
    	if (keyAction < 65536) {
    		if (queuedKey == keyAction) {
    			return true;
    		}
    		else {
    			return false;
    		}
    	}
    	for (int h = 0; h < keyAction >> 16; h++) {
    		if (configShorts[(keyAction & 0xffff) + h] == queuedKey) {
    			return true;
    		}
    	}
        return false;
    }

    /**
     * framePainted is cleared before repainting, and paint sets it again at its end. serviceRepaints
     * blocks until the pending paint has been processed.
     */
    private void requestRedraw()
    {
    	framePainted = false;
    	paintRequested =true;
    	repaint();
    	serviceRepaints();
    }

    public final void paint(Graphics g)
    {
        int width;
        String loadingText = null;
        lastFontKey = -1;
        if (!paintRequested) {
        	return;
        }
        paintRequested = false;
        graphics = g;
        entriesPainted = false;
        if (loadingScreenOn)
        {
            if (layoutBusy) {
            	loadingText = strings[17];
                // One to three dots cycle with loadingDots: 0 gives 1 dot, 1 gives 2, 2 gives 3,
                // then it repeats.
                for (int i = 0; i < 1 + loadingDots % 3; i++) {
                	loadingText = new StringBuffer().append(loadingText).append(".").toString();
                }
                loadingDots++;
                width = getTextWidth(0, new StringBuffer().append(strings[17]).append("...").toString());
                int loadingBoxWidth = width + (width >> 2);
                int h = boldSmallFont.getHeight();
                int loadingBoxTop = BAR_Y - (h >> 1) - h;
                graphics.setColor(0);
                graphics.fillRect((CENTER_X - (loadingBoxWidth >> 1) - 1), loadingBoxTop + 2, loadingBoxWidth, h << 1);
                graphics.setColor(7829367);
                graphics.fillRect(CENTER_X - (loadingBoxWidth >> 1), loadingBoxTop, loadingBoxWidth, h << 1);
                graphics.setColor(16777215);
                graphics.drawRect(CENTER_X - (loadingBoxWidth >> 1), loadingBoxTop, loadingBoxWidth, h << 1);
                drawText(0, loadingText, CENTER_X - (getTextWidth(0, new StringBuffer().append(strings[17]).append("...").toString()) >> 1), BAR_Y, 36);
                layoutBusy = false;
            }
            else {
            	loadBarDrawn = false;
                graphics.setColor(0);
                graphics.fillRect(0, 0, FULLSCREEN_WIDTH, FULLSCREEN_HEIGHT);
                graphics.setColor(16299070);
                drawText(0, strings[17], CENTER_X, 154, 17);
                graphics.setColor(6980207);
                graphics.fillRect(BAR_X, BAR_Y, BAR_WIDTH, BAR_HEIGHT);
                setClipRect(BAR_X, BAR_Y, BAR_WIDTH, BAR_HEIGHT);
                graphics.setColor(2706688);
                graphics.fillRect(BAR_X + loadBarPos - 44, BAR_Y, 44, BAR_HEIGHT);
                graphics.setColor(9229080);
                graphics.fillRect(BAR_X + loadBarPos - 44, BAR_Y + 3, 44, 4);
                setClipRect(0, 0, FULLSCREEN_WIDTH, FULLSCREEN_HEIGHT);
                graphics.setColor(16775346);
                graphics.drawRect(BAR_X -1, BAR_Y - 1, BAR_WIDTH + 2, BAR_HEIGHT + 2);
                graphics.setColor(0);
                graphics.drawRect(BAR_X, BAR_Y, BAR_WIDTH, BAR_HEIGHT);
                graphics.drawRect(BAR_X - 2, BAR_Y - 2, BAR_WIDTH + 4, BAR_HEIGHT + 4);
                loadBarPos += PROGRESS_BAR_INCREMENT;
                if (loadBarPos > PROGRESS_BAR_RESET_THRESHOLD) {
                	loadBarPos = 0;
                }
                loadBarDrawn = true;
            }
        } else if (!inPlay) {
        	renderFrame();
        } else {
        	drawWorld();
            if (aidMode != 2) {
            	drawSprite(cursorSprite, cursorPosX >> 8, cursorPosY >> 8, PIVOT_CENTER, 0);
            }
            if (notificationOpen && getLowestFlag() == 4) {
            	drawFixedBackground();
            }
            if (messageBoxOpen && playState != 5) {
            	drawDialog();
            }
            drawSoftKeys(leftSoftKey, rightSoftKey);
        }
        drawEntries();
        framePainted = true;
    }

    /**
     * Skipped until the previous frame has finished painting. loadingScreenOn makes paint draw the loading
     * screen, and the caller spins with Thread.yield until paint sets framePainted again.
     */
    private static void syncFrame()
    {
        if (!framePainted) {
        	return;
        }
        redrawDue = false;
        loadingScreenOn = true;
        gameCanvas.requestRedraw();
        do	{
            try
            {
                Thread.yield();
            }catch(Exception e1) { }	
        }  while(!framePainted);
        loadingScreenOn = false;
   }

    public GameScreen()
    {
        super(false);
    }

    public GameScreen(MainMidlet midlet)
    {
        super(false);
        core = midlet;
        gameCanvas = this;
        ((GameCanvas) this).setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    public final void run()
    {
        tickEnabled = false;
        framePainted = true;
        modeFlags = 0;
        startScroll(0, 0);
        textScroll = 0;
        flingCarryTime = 0;
        scrollStart = 0;
        shownText = null;

        try
        {
            // read the global configuration
            openResource("i", 0L);
            fontTable = new byte[9];
            readFully(0, 9, fontTable);
            configShorts = new short[186];
            for (int index = 0; index < 186; index++)
            {
                configShorts[index] = dataInput.readShort();
            }
            configInts = new int[37];
            for (int index = 0; index < 37; index++)
            {
                configInts[index] = dataInput.readInt();
            }
            closeStream();
        }
        catch (IOException ex)
        {
        }

        if (!tickEnabled)
        {
            startMillis = (int)System.currentTimeMillis();
            currentTime = 0;
            elapsed = 0;
            prevTime = 0;
            freeMemory();
            if ((saveData = loadRecord("ropt")) == null || saveData.length != 175)
            {
                saveData = new byte[175];
                for (int index = 0; index < 175; index++)
                {
                    saveData[index] = 0;
                }
            }

            entryList = new Actor[10];
            drawOrder = new int[10];
            numEntries = 0;
            focusedEntry = -1;
            lastUnit = -1;
            hasFocus = false;
            hasDialog = false;
            entriesReady = false;
            sprites = new GameSprite[10];
            fontHeight = 0;
            updateFocus(true);
            inIntro = true;
            queuedMenu = -1;
            confirmAllowed = false;
            menusReady = false;
            menuTitle = -1;
            returnMenu = -1;
            cursorY = -1;
            dialogOpen = false;
            firstAchievement = 23;
            menuViewX = 0;
            menuViewY = 0;
            savedViewX = menuViewX;
            savedViewY = menuViewY;
            playState = -1;
            prevPlayState = -1;
            pendingNotices = 0;
            messageBoxOpen = false;
            dialogHasTitle = false;
            dialogFramed = false;
            updating = false;
            relayoutNeeded = false;
            notificationOpen = false;
            snapMapView(0);
            menuSetupDone = false;
            loadBarDrawn = false;

            // 512-step sine table scaled to 16384, built by recurrence
            short[] table = new short[512];
            long previous = 1073741824L;
            long current = 1073660973L;
            table[128] = 16384;
            table[129] = 16382;
            for (int angle = 2; angle < 128; angle++)
            {
                long next = (current * 2147321946L >> 30) - previous;
                table[angle + 128 & 0x1ff] = (short)(next >> 16);
                previous = current;
                current = next;
            }
            for (int angle = 127; angle >= 0; angle--)
            {
                table[384 - angle & 0x1ff] = (short)-table[angle + 128 & 0x1ff];
            }
            for (int angle = 255; angle > 0; angle--)
            {
                table[angle + 384 & 0x1ff] = (short)-table[angle + 128 & 0x1ff];
            }
            sineTable = table;

            loadChunk(0);
            tickEnabled = true;
            loadStrings(0);
            startupDone = true;
        }

        levelLoaded = false;
        inPlay = false;
        loadingScreenOn = false;
        redrawDue = false;
        layoutBusy = false;
        paused = false;
        initState();
        resetTimer();

        while (gameThread != null)
        {
            mayIdle = false;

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

            // Bit 1 of modeFlags enables paging with held keys. Up pages only when something
            // lies above; down pages only while a later page exists.
            if (modeFlags != 0 && (modeFlags & 1) != 0)
            {
                if (isKeyHeld(131086) && !isScrollActive() && (firstLine > 0 || textScroll > 0))
                {
                    addScrollVelocity(-frameDelta * 48);
                }
                if (isKeyHeld(131088) && !isScrollActive() && firstLine < lineCount - 1)
                {
                    addScrollVelocity(frameDelta * 48);
                }
            }

            if (blocked)
            {
                focusEntryById(-1);
            }

            // keep the focused actor inside the visible area
            if (followFocus && focusedEntry != -1 && !entryList[focusedEntry].fixedView)
            {
                int focused;
                int left = getEntryX(focused = focusedEntry) + viewTargetX;
                int top = getEntryY(focused) + viewTargetY;
                int width = entryList[focused].width;
                int height = entryList[focused].height;
                int shiftX = 0;
                int shiftY = 0;

                if (left + width + margin > contentLeft + viewWidth)
                {
                    shiftX = contentLeft + viewWidth - left - width - margin;
                }
                if (top + height + margin > contentTop + viewHeight)
                {
                    shiftY = contentTop + viewHeight - top - height - margin;
                }
                if (left - margin < contentLeft)
                {
                    shiftX = contentLeft - left + margin;
                }
                if (top - margin < contentTop)
                {
                    shiftY = contentTop - top + margin;
                }

                int targetX = viewTargetX + shiftX;
                int targetY = viewTargetY + shiftY;
                int clampedX = clampX(targetX);
                int clampedY = clampY(targetY);

                if (clampedX != viewTargetX || clampedY != viewTargetY)
                {
                    viewGlideTime = 400;
                    viewFromX = getViewOffsetX();
                    viewFromY = getViewOffsetY();
                    viewTargetX = clampedX;
                    viewTargetY = clampedY;
                    glideStartTime = currentTime;
                }
            }

            for (int index = 0; index < numEntries; index++)
            {
                switch (entryList[index].type)
                {
                case 1:
                    {
                        Actor actor = entryList[index];
                        int frame;
                        // scrollState[8] caches the last frame index, so event 11 fires once per
                        // frame change rather than on every tick.
                        if ((frame = currentFrameIndex(entryList[index].id)) != actor.scrollState[8])
                        {
                            dispatchEvent(index, 11, false);
                        }
                        actor.scrollState[8] = frame;
                        break;
                    }
                default:
                    break;
                }
            }

            if (inPlay)
            {
                int stay;
                if (leaveLevel)
                {
                    stay = 0;
                }
                else
                {
                    if (isDialogClosed() && getLowestFlag() != 0)
                    {
                        enterState(9);
                    }
                    leftSoftKey = -1;
                    rightSoftKey = -1;
                    if (notificationOpen)
                    {
                        leftSoftKey = 3;
                        rightSoftKey = 72;
                        if (relayoutNeeded)
                        {
                            enterState(9);
                        }
                    }
                    else
                    {
                        switch (playState)
                        {
                        case 0:
                        case 1:
                        case 10:
                            {
                                leftSoftKey = saveData[39] > 0 ? 18 : -1;
                                rightSoftKey = 72;
                                updateTimer(frameDelta);
                                updateCamera();
                                updateTargets();
                                break;
                            }
                        case 3:
                        case 6:
                            leftSoftKey = 3;
                            rightSoftKey = 72;
                            if (relayoutNeeded)
                            {
                                messageBoxOpen = true;
                                restoreStateDialog();
                            }
                            break;
                        case 4:
                            leftSoftKey = 0;
                            rightSoftKey = 1;
                            if (relayoutNeeded)
                            {
                                messageBoxOpen = true;
                                restoreStateDialog();
                            }
                            break;
                        case 5:
                            {
                                leftSoftKey = 3;
                                rightSoftKey = 72;
                                if (relayoutNeeded)
                                {
                                    showTargetHint();
                                    buildCarousel(32);
                                }
                                updateTimer(frameDelta);
                                updateCamera();
                                break;
                            }
                        default:
                            break;
                        }
                    }
                    redrawDue = true;
                    // relayoutNeeded is consumed after one frame, so the dialog is laid out again
                    // only once.
                    if (relayoutNeeded)
                    {
                        relayoutNeeded = false;
                    }
                    stay = 1;
                }

                // Leaving a level tears down its chunks and strings and resets configShorts[148] to 0,
                // then rebuilds the menu state through initState.
                if (stay == 0)
                {
                    if (gameThread == null)
                    {
                        return;
                    }
                    configShorts[148] = 0;
                    unloadStrings(3);
                    unloadChunk(3);
                    levelData = null;
                    targetSlots = null;
                    unloadChunk(4);
                    unloadStrings(4);
                    unloadChunk(5 + levelNumber);
                    objectData = null;
                    freeMemory();
                    levelLoaded = false;
                    inPlay = false;
                    redrawDue = false;
                    initState();
                    resetTimer();
                }
            }
            else
            {
                int stay;
                if (inIntro)
                {
                    if (!confirmAllowed && !dialogOpen)
                    {
                        gameCanvas.keyPressed(configShorts[18] - 50);
                        confirmAllowed = true;
                    }
                    redrawDue = true;
                    stay = 1;
                }
                else if (leaveMenus)
                {
                    stay = 0;
                }
                else
                {
                    while (topRow > cursorPos)
                    {
                        topRow--;
                    }
                    while (topRow + visibleRows <= cursorPos)
                    {
                        topRow++;
                    }
                    updateMenuCursor();
                    redrawDue = true;
                    stay = 1;
                }

                if (stay == 0)
                {
                    if (gameThread == null)
                    {
                        return;
                    }
                    redrawDue = false;
                    inPlay = true;
                    if (!levelLoaded)
                    {
                        unloadChunk(2);
                        unloadStrings(2);
                        dialogText = null;
                        freeMemory();
                        levelLoaded = true;
                        playState = -1;
                        prevPlayState = -1;
                        if (menuViewX != 176)
                        {
                            savedViewX = menuViewX;
                            savedViewY = menuViewY;
                        }
                        configShorts[148] = 2;
                        loadChunk(3);
                        loadStrings(3);
                        saveData[39] = saveData[39] < 1 ? 1 : saveData[39];
                        leaveLevel = false;
                        loadLevel();
                        enterState(saveData[7]);
                        snapMapView(0);
                    }
                    else if (message != null)
                    {
                        layoutText(messageX, messageFont, message, messageWidth, messageHeight, false, messageWrap);
                        modeFlags = messageModeFlags;
                    }
                    resetTimer();
                }
            }

            if (gameThread == null)
            {
                return;
            }

            updateScroll();

            if (redrawDue)
            {
                gameCanvas.requestRedraw();
                // wait until the frame is painted and no input arrived meanwhile
                do
                {
                    hasInput = false;
                    try
                    {
                        Thread.yield();
                    }
                    catch (Exception e)
                    {
                    }
                }
                while (!framePainted || hasInput);
                redrawDue = false;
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

            // Idle waiting happens only outside a game, only when something set mayIdle during
            // this frame (it is reset at the top), and at most once every 10 s.
            if (!inPlay & mayIdle & lastKeyTime + 10000 < (int)System.currentTimeMillis())
            {
                synchronized (lock)
                {
                    try
                    {
                        lock.wait(10000L);
                    }
                    catch (Exception e)
                    {
                        lastKeyTime = (int)System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void shutdown()
    {
        gameThread = null;
        saveOptions();
    }

    private static void destroyGame()
    {
        core.destroyApp(false);
    }

    private static void returnToMenus()
    {
        inPlay = false;
        initState();
    }

    // Loops the menus' music until stopMusic; a phone without sound plays none.
    private static void startMusic()
    {
        if (musicPlayer != null)
        {
            return;
        }
        try
        {
            musicPlayer = Manager.createPlayer(gameCanvas.getClass().getResourceAsStream("/m.wav"), "audio/x-wav");
            musicPlayer.setLoopCount(-1);
            musicPlayer.start();
        }
        catch (Exception e)
        {
            stopMusic();
        }
    }

    private static void stopMusic()
    {
        if (musicPlayer != null)
        {
            musicPlayer.close();
            musicPlayer = null;
        }
    }

    private static void initState()
    {
        if (inIntro)
        {
            loadStrings(1);
            loadChunk(1);
            return;
        }

        leaveMenus = false;
        menuDepth = -1;
        if (levelLoaded)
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
        if (!menusReady)
        {
            rowPromptOpen = false;
            rotation = 256;
            leftSoftKey = -1;
            rightSoftKey = -1;
            animTimer = 0;
            lastStoryPage = false;
            defaultDialogWidth = 220;
            if (startupDone)
            {
                int widest = 0;
                // defaultDialogWidth becomes the widest of strings 34..37, capped at 220.
                for (int index = 0; index < 4; index++)
                {
                    int width;
                    if ((width = getTextWidth(0, strings[index + 34])) > widest)
                    {
                        widest = width;
                    }
                }
                if (widest < defaultDialogWidth)
                {
                    defaultDialogWidth = widest;
                }
            }

            // twelve big-endian ints
            int[] values = new int[12];
            byte[] block = loadBlock(0, 0, 48, (byte[])null);
            for (int pos = 0; pos < 48; pos += 4)
            {
                values[pos >> 2] = ((block[pos] & 0xff) << 24) + ((block[pos + 1] & 0xff) << 16) + ((block[pos + 2] & 0xff) << 8)
                        + (block[pos + 3] & 0xff);
            }
            levelIconPos = values;
            // stageRows is the 58 bytes that follow the palette in block 0.
            stageRows = loadBlock(0, 48, 58, (byte[])null);
            storyTable = loadShortBlock(configInts[19], configInts[20], configInts[21], (short[])null);
            if (saveData[2] != 1)
            {
                startMusic();
            }
            configShorts[136] = 2;
            layoutDialog(20, getMenuSpan());
            menuSetupDone = true;
            refreshBonusItem();
            menusReady = true;
        }

        pushMenu(0);
        if (queuedMenu != -1)
        {
            pushMenu(queuedMenu);
            queuedMenu = -1;
        }
    }

    // opens the confirmation dialog for an item; true when no dialog was opened
    private static boolean handleDialog(int item)
    {
        short action = configShorts[122 + ((item << 2) + 1)];
        if (!dialogOpen && action == 1)
        {
            dialogOpen = true;
            confirmItem = item;
            savedModeFlags = modeFlags;
            // Item 6 uses a fixed text; every other item fills the item's own text into the
            // placeholder of strings[2].
            if ((dialogText = item == 6 ? strings[108] : null) == null)
            {
                dialogText = replacePlaceholder(strings[2], strings[configShorts[122 + ((item << 2) + 3)]], 1);
            }
            layoutTextBox(0, new StringBuffer().append("\u0016").append(dialogText).toString(), 27, getMenuY(), 298,
                    369 - getMenuY(), 0, 0, 15, false);
            setPagingFlags(-1, false);
            dialogPage = 0;
            return false;
        }
        return true;
    }

    private static void handleMenuAction(int item, int pressMode)
    {
        short type = configShorts[122 + (item << 2)];
        short value = configShorts[122 + ((item << 2) + 1)];

        if (type == 1 && pressMode == 1)
        {
            pushMenu(value);
        }
        if (type == 4 && pressMode == 1)
        {
            saveData[value] = (byte)(1 - saveData[value]);
            saveOptions();
        }
        if (type == 5)
        {
            saveOptions();
        }
        if (type == 2 && pressMode == 1 && handleDialog(item))
        {
            if (item == 7)
            {
                leaveMenus = true;
            }
            if (item == 5)
            {
                destroyGame();
            }
            if (item == 9)
            {
                popMenu();
            }
            // Confirm replays the saved item. dialogOpen is cleared only afterwards, so the
            // replay passes handleDialog without opening the dialog again.
            if (item == 10)
            {
                handleMenuAction(confirmItem, 1);
                dialogOpen = false;
                setPagingFlags(savedModeFlags, false);
            }
            if (item == 11)
            {
                dialogOpen = false;
                setPagingFlags(savedModeFlags, false);
            }
            if (item == 6)
            {
                resetProgress();
            }
        }
        if (type == 3 && pressMode == 1 && handleDialog(item))
        {
            if (item == 8)
            {
                stopMusic();
                resetSelection();
                cursorIndex = saveData[5];
                if (saveData[7] != 2)
                {
                    queuedMenu = saveData[7] == 1 ? 9 : 11;
                }
                leaveMenus = true;
                prepareGame();
                return;
            }
            if (item == 6)
            {
                startMusic();
                return;
            }
            if (item == 12)
            {
                pushMenu(6);
            }
        }
    }

    // Continue's hand-over to the game loop, as the row and challenge screens start a level.
    private static void prepareGame()
    {
        menuViewX = destX;
        menuViewY = destY;
        savedViewX = menuViewX;
        savedViewY = menuViewY;
        snapMapView(0);
    }

    private static void clearMenuStack()
    {
        menuDepth = -1;
    }

    private static void updateMenu()
    {
        int menu = menuStack[menuDepth];
        short entry = configShorts[menu + 109];
        menuType = configShorts[61 + entry];
        menuTitle = configShorts[61 + (entry + 1)];
        rowCount = 0;
        topRow = 0;
        setPagingFlags(0, false);
        int rowHeight = getFontHeight(0) + 15;
        visibleRows = (369 - getMenuY()) / rowHeight;
        while (topRow > cursorPos)
        {
            topRow--;
        }
        while (topRow + visibleRows <= cursorPos)
        {
            topRow++;
        }

        if (menuType == 0)
        {
            int firstEnabled = -1;
            for (int slot = 3; slot < configShorts[61 + (entry + 2)] + 3; slot++)
            {
                short item;
                if ((item = configShorts[61 + (entry + slot)]) != -1 && configShorts[122 + ((item << 2) + 2)] != 2)
                {
                    rowItems[rowCount] = item;
                    if (firstEnabled == -1 && configShorts[122 + ((item << 2) + 2)] == 0)
                    {
                        firstEnabled = rowCount;
                    }
                    rowCount++;
                }
            }
            // do not leave the selection on a disabled item
            if (configShorts[122 + ((rowItems[cursorPos] << 2) + 2)] != 0 && firstEnabled > -1)
            {
                cursorPos = firstEnabled;
            }
        }
        else if (menuType == 1)
        {
            String text = "";
            short source = configShorts[61 + (entry + 2)];
            short textId = configShorts[61 + (entry + 3)];
            switch (source)
            {
            case 1:
                text = strings[textId];
                if (menu == 3)
                {
                    text = new StringBuffer().append(text).append("\n\n").append(strings[101]).toString();
                }
                break;
            default:
                break;
            }
            layoutTextBox(0, text, 27, getMenuY(), 298, 369 - getMenuY(), 0, 0, 15, false);
            setPagingFlags(-1, false);
            rowCount++;
        }
        else if (menuType == 2)
        {
            setupScreen(menu);
        }

        if (menu == 10)
        {
            if (savedViewX != 0 && savedViewY != 0)
            {
                menuViewX = savedViewX;
                menuViewY = savedViewY;
            }
            onBoardMenu = true;
        }
        else if (menu != 11 && menu != 9)
        {
            if (menu == 12)
            {
                setDestination(264, 208, 150);
            }
            else if (menu == 8)
            {
                setDestination(88, 208, 150);
            }
            else if (menu == 0)
            {
                if (backPressed)
                {
                    refreshBonusItem();
                    backPressed = false;
                }
                else
                {
                    setDestination(176, 0, 150);
                }
            }
            else if (menu == 2)
            {
                stopMusic();
                resetSelection();
                snapMapView(0);
                relayoutNeeded = true;
            }
            else
            {
                onBoardMenu = false;
                if (menu != 7)
                {
                    stopMusic();
                    resetSelection();
                }
            }
        }
        else
        {
            if (savedViewX != 0 && savedViewY != 0)
            {
                menuViewX = savedViewX;
                menuViewY = savedViewY;
            }
            onBoardMenu = true;
        }
        updateMenuCursor();
    }

    private static void pushMenu(int id)
    {
        if (menuDepth >= 0)
        {
            menuCursors[menuDepth] = cursorPos;
        }
        menuDepth++;
        menuStack[menuDepth] = id;
        cursorPos = 0;
        updateMenu();
    }

    private static void popMenu()
    {
        menuDepth--;
        cursorPos = menuCursors[menuDepth];
        updateMenu();
    }

    private static int getMenuSpan()
    {
        if (menuType != 0)
        {
            return 0;
        }
        int rowHeight = getFontHeight(0) + 15;
        int span;
        if ((span = rowCount * rowHeight) > 369 - getMenuY())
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
            cursorY = getMenuY() + (cursorPos - topRow) * rowHeight;
        }
        else
        {
            cursorY = -1;
        }
        if (dialogOpen)
        {
            cursorY = -1;
        }
    }

    private static void drawMenuArrows(boolean moreAbove, boolean moreBelow)
    {
        if (layoutBusy)
        {
            return;
        }
        drawArrows(moreAbove, moreBelow);
    }

    private static void drawSoftKeys(int left, int right)
    {
        if (layoutBusy)
        {
            return;
        }
        if (drawCommandButton(true, left))
        {
            left = -1;
        }
        if (drawCommandButton(false, right))
        {
            right = -1;
        }
        drawCount = 0;
        graphics.setColor(15266809);
        if (left != -1)
        {
            drawText(1024, strings[left], 5, 415, 36);
        }
        if (right != -1)
        {
            drawText(1024, strings[right], 347, 415, 40);
        }
    }

    private static void renderFrame() {

        setClipRect(0, 0, FULLSCREEN_WIDTH, FULLSCREEN_HEIGHT);
        if (dialogOpen) {      // If a dialog box is open
            drawMenuBackdrop();
            graphics.setColor(0xE8F3F9);
            drawCommands(0, anchorX, anchorY, textScroll >> 10);
            drawMenuArrows(firstLine > 0 || textScroll > 0, firstLine < lineCount - 1);
            drawSoftKeys(0, 1);
            return;
        }

        if (inIntro) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, FULLSCREEN_WIDTH, FULLSCREEN_HEIGHT);
            drawSoftKeys(98, -1);
            return;
        }
        // Only the normal menu path sets mayIdle; the dialog and blank screens return before it.
        mayIdle = true;

        drawMenuBackdrop();

        int y = getMenuY();
        int leftLabel = -1, showUpArrow = 0, showDownArrow = 0;
        int rightLabel;

        if (menuDepth > 0) {
            rightLabel = 4;
        } else if (levelLoaded) {
            rightLabel = 7;
        } else {
            rightLabel = 6;
        }

        switch (menuType) {

            case 0:
                // Only visibleRows rows are drawn, starting at the scroll offset topRow.
                for (int i = topRow; i < rowCount && i - topRow < visibleRows; i++) {
                    // Each menu record is four shorts from offset 122: type, data index, state and
                    // string index. rowItems picks the record for each row.
                    int recordOffset = rowItems[i] << 2;
                    int rowType = configShorts[recordOffset + 122];
                    int optionSlot = configShorts[122 + (recordOffset + 1)];
                    int itemState = configShorts[122 + (recordOffset + 2)];
                    int labelId = configShorts[122 + (recordOffset + 3)];
                    String rowLabel = strings[labelId];
                    int x = CENTER_X, rowColor = 0xE8F3F9;

                    if (rowType == 4) {
                        rowLabel += " : ";

                        rowLabel += saveData[optionSlot] == 1 ? strings[8] : strings[9];
                    }
                    if (rowType == 5) {
                        rowLabel += " : ";

                        int w = getTextWidth(0, rowLabel);
                        x -= (w + 39) >> 1;

                        x += w;

                        x -= w >> 1;

                        drawBar(x + (w >> 1), y, getFontHeight(0), saveData[optionSlot]);

                    }
                    if (itemState == 1) {
                        rowColor = 0xE8F3F9;

                    } else if (i == cursorPos) {
                        rowColor = 0xFFDF94;

                        if (rowType == 4) {
                            leftLabel = 5;
                        } else if (rowType == 5) {
                            leftLabel = saveData[optionSlot] != 0 ? 9 : 8;
                        } else {
                            leftLabel = 3;
                        }
                    }

                    drawCount = 0;
                    graphics.setColor(rowColor);
                    drawText(0, rowLabel, x, y + 7, 17);
                    if ((rowType == 5 || rowType == 6) && i == cursorPos) {
                        // recordOffset is already a multiple of four, so this reads the same
                        // record. The width measured is the label alone, without the value text.
                        int w = getTextWidth(0, new StringBuffer().append(strings[configShorts[122 + ((recordOffset >> 2 << 2) + 3)]]).append(rowType == 5 ? " : " : "").toString());
                        int labelTop = y + 7;
                        int itemWidth = w + (rowType == 5 ? 39 : 1) + 2 + 5;
                        if (!layoutBusy) {
                            // Arrows on both sides of the selected option
                            int centerY = labelTop + (getFontHeight(0) >> 1);
                            int halfHeight = getFontHeight(0) >> 1;
                            int halfWidth = itemWidth >> 1;
                            int left = CENTER_X - halfWidth;
                            int right = halfWidth + CENTER_X;
                            int arrowWidth = (halfHeight & 1) != 0 ? halfHeight : halfHeight + 1;
                            boolean clipped = false;
                            if (left - arrowWidth < 0) {
                                left = arrowWidth;
                                clipped = true;
                            }
                            if (right + arrowWidth >= FULLSCREEN_WIDTH) {
                                right = FULLSCREEN_WIDTH - arrowWidth;
                                clipped = true;
                            }
                            // Arrows that the screen edge would push inward are left out unless
                            // arrowBlink is set.
                            if (!clipped || arrowBlink) {
                                graphics.setColor(0xE8F3F9);
                                fillTriangle(left - 1, centerY - halfHeight, left - arrowWidth, centerY, left - 1, centerY + halfHeight);
                                fillTriangle(right + 1, centerY - halfHeight, right + arrowWidth, centerY, right + 1, centerY + halfHeight);
                            }
                        }
                    }
                    y += getFontHeight(0) + 15; // This is the margin between lines of menu options
                }
                if (topRow > 0) {
                    showUpArrow = 1;
                }
                if (topRow < rowCount - visibleRows) {
                    showDownArrow = 1;
                }
                drawMenuArrows(showUpArrow != 0, showDownArrow != 0);
                drawSoftKeys(leftLabel, rightLabel);

                return;

            case 1:

                graphics.setColor(0xE8F3F9);
                drawCommands(0, 27, textBoxY, textScroll >> 10);
                drawMenuArrows(firstLine > 0 || textScroll > 0, firstLine < lineCount - 1);
                drawSoftKeys(-1, rightLabel);
                return;

            case 2:
                drawScreen(menuStack[menuDepth]);
                break;

            default:
                break;
        }


    }

    private static boolean drawCommandButton(boolean leftSide, int softLabel) {
        int iconSprite = -1;

        if (startupDone) {
            switch (softLabel) {

                case 0:
                case 3:
                case 5:
                case 8:
                case 9:
                    iconSprite = 8;
                    break;

                case 20:
                case 98:
                    iconSprite = 14;
                    break;

                case 18:
                    iconSprite = 12;
                    break;

                case 19:
                    iconSprite = 16;
                    break;

                case 4:
                case 7:
                case 72:
                    iconSprite = 6;
                    break;

                case 1:
                case 6:
                    iconSprite = 10;
                    break;

                default:
                    iconSprite = -1;
                    break;
            }
        }

        // Unmapped actions draw nothing and return false. While startupDone is false, every action
        // ends here.
        if (iconSprite == -1) {
            return false;
        }

        int anchor = leftSide ? 36 : 40;
        int x = 6;
        if ((anchor & 0xd) == 8) {
            x = 346;
        }
        drawSprite(iconSprite, x, 410, anchor, 0);
        return true;
    }

    private static int clampOrWrap(int unitIndex, int value) {
        boolean wraps = entryList[unitIndex].scrollState[1] != 0;
        int size = entryList[unitIndex].scrollState[0];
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
        return value - size * ((value + 1) / size - 1);
    }

    private static int currentFrameIndex(int unitId) {
        int unitIndex = findEntryIndex(unitId);
        return clampOrWrap(unitIndex, (computeEntryValue(unitIndex) + 512) >> 10);
    }

    private static int getEntryPosition(int unitIndex) {
        return entryList[unitIndex].scrollState[2] >> 10;
    }

    private static int computeEntryValue(int unitIndex) {
        Actor unit = entryList[unitIndex];
        return interpolate(unit.scrollState[5], unit.scrollState[2], currentTime - unit.scrollState[4], unit.scrollState[3]);
    }

    private static void setEntryPosition(int unitIndex, int value) {
        if (entryList[unitIndex].scrollState[1] == 0) {
            if (value < 0) {
                value = 0;
            } else if (value > entryList[unitIndex].scrollState[0] - 1) {
                value = entryList[unitIndex].scrollState[0] - 1;
            }
        }
        entryList[unitIndex].scrollState[5] = computeEntryValue(unitIndex);
        entryList[unitIndex].scrollState[2] = value << 10;
        entryList[unitIndex].scrollState[4] = currentTime;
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

    private static void handleAction(int entrySlot, int entryKey, int keyPhase) {
        while (true) {
            if (entrySlot == -1) {
                return;
            }
            // keyPhase 2 first runs the action with keyPhase 0, then continues with keyPhase 1. Cases 0
            // to 2 do nothing with keyPhase 1.
            if (keyPhase != 2) {
                break;
            }
            handleAction(entrySlot, entryKey, 0);
            keyPhase = 1;
        }
        switch (entryKey) {
            case 0:
                if (keyPhase == 0) {
                    dispatchEvent(entrySlot, 1, true);
                    return;
                }
                break;
            case 1:
                if (keyPhase == 0) {
                    selectPrevious(entryList[entrySlot].id);
                    return;
                }
                break;
            case 2:
                if (keyPhase == 0) {
                    selectNext(entryList[entrySlot].id);
                }
                break;
            default:
                return;
        }
    }

    private static void tryFocus(int unitIndex) {
        if (entryList[unitIndex].focusable) {
            setFocus(unitIndex);
        }
    }

    private static void updateFocus(boolean autoFocus) {
        // The body runs only while focusInitialized is false, and it sets the flag. If nothing is
        // selected, focus goes to the entry with id 0 when one exists.
        if (!focusInitialized) {
            focusInitialized = true;
            if (numEntries > 0) {
                if (lastUnit != -1) {
                    dispatchEvent(lastUnit, 9, false);
                    lastUnit = -1;
                }
                focusChanged = false;
                if (focusedEntry == -1) {
                    int defaultEntry;
                    if ((defaultEntry = findEntryIndex(0)) != -1) {
                        tryFocus(defaultEntry);
                    }
                }
            }
        }
    }

    private static int getEntryScreenX(int unitIndex) {
        int entryX = getEntryX(unitIndex);
        if (!entryList[unitIndex & 0xF0FFFFFF].slides) {
            return entryX;
        }
        // Sliding entries move outward from the middle of the view. Those left of centre shift by
        // maxLeftGap, the rest by maxRightGap.
        if (entryX < contentLeft + (viewWidth >> 1)) {
            return entryX - maxLeftGap;
        }
        return entryX + maxRightGap;
    }

    private static int getEntryScreenY(int unitIndex) {
        int entryY = getEntryY(unitIndex);
        if (!entryList[unitIndex & 0xF0FFFFFF].slides) {
            return entryY;
        }
        if (entryY < contentTop + (viewHeight >> 1)) {
            return entryY - maxTopGap;
        }
        return entryY + maxBottomGap;
    }

    private static int compareDistance(int fromPos, int fromSize, int firstPos, int firstSize, int secondPos, int secondSize, int offset, int fromCross, int fromCrossSize, int firstCross, int firstCrossSize, int secondCross, int secondCrossSize) {
        int fromCenter = fromPos + (fromSize >> 1);
        int firstCenter = firstPos + (firstSize >> 1);
        int secondCenter = secondPos + (secondSize >> 1);
        int firstDist = fromCenter - firstCenter;
        if (firstDist < 0) {
            firstDist = -firstDist;
        }
        int secondDist = fromCenter - secondCenter;
        if (secondDist < 0) {
            secondDist = -secondDist;
        }
        int fromCrossCenter = fromCross + (fromCrossSize >> 1);
        int firstCrossCenter = firstCross + (firstCrossSize >> 1);
        int secondCrossCenter = secondCross + (secondCrossSize >> 1);
        int firstCrossDist = fromCrossCenter - firstCrossCenter;
        if (firstCrossDist < 0) {
            firstCrossDist = -firstCrossDist;
        }
        int secondCrossDist = fromCrossCenter - secondCrossCenter;
        if (secondCrossDist < 0) {
            secondCrossDist = -secondCrossDist;
        }

        // The score is the main-axis distance times 65536 over the squared distance, and the
        // higher score wins. With firstDist 10 and firstCrossDist 0 the score is 6553; with
        // secondDist 10 and secondCrossDist 10 it is 3276, so the first entry wins and -1 is returned. Distances must stay below 32768 for
        // the shift to fit in an int.
        int firstScore = (firstDist << 16) / (firstDist * firstDist + firstCrossDist * firstCrossDist);
        int secondScore = (secondDist << 16) / (secondDist * secondDist + secondCrossDist * secondCrossDist);

        if (firstScore == secondScore) {
            return 0;
        } else if (firstScore > secondScore) {
            return -1;
        } else {
            return 1;
        }
    }

    // Returns candidate if it lies in the move direction and is closer to the focused entry than best, else best
    private static int pickClosest(int dx, int dy, int fromX, int fromY, int fromWidth, int fromHeight, int toX, int toY, int toWidth, int toHeight, int candidate, int best) {

        if (dx > 0 && toX + toWidth <= fromX + fromWidth
                || dx < 0 && toX >= fromX
                || dy > 0 && toY + toHeight <= fromY + fromHeight
                || dy < 0 && toY >= fromY
                || !entryList[candidate & 0xF0FFFFFF].focusable) {
            return best;
        }
        if (best == -1) {
            return candidate;
        }
        int focused = focusedEntry;
        int focusedX = getEntryScreenX(focused);
        int focusedY = getEntryScreenY(focused);
        int focusedWidth = entryList[focused & 0xF0FFFFFF].width;
        int focusedHeight = entryList[focused & 0xF0FFFFFF].height;
        int candidateX = getEntryScreenX(candidate);
        int candidateY = getEntryScreenY(candidate);
        int candidateWidth = entryList[candidate & 0xF0FFFFFF].width;
        int candidateHeight = entryList[candidate & 0xF0FFFFFF].height;
        int bestX = getEntryScreenX(best);
        int bestY = getEntryScreenY(best);
        int bestWidth = entryList[best & 0xF0FFFFFF].width;
        int bestHeight = entryList[best & 0xF0FFFFFF].height;
        if (verticalNavOnly) {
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
        int value = (low * (period - (offset * (-((offset) << 8)/period + 512) >> 8)) + high * ((offset * (-((offset) << 8)/period + 512) >> 8))) / period;
        if (value < ((low < high) ? low : high)) {
            value = ((low < high) ? low : high);
        }
        if (value > ((low > high) ? low : high)) {
            value = ((low > high) ? low : high);
        }
        return value;
    }

    private static int findEntryIndex(int unitId) {
        for (int i = 0; i < numEntries; i++) {
            if (entryList[i].id == unitId) {
                return i;
            }
        }
        return -1;
    }

    private static void moveEntryToEnd(int fromIndex) {
        int unitIndex = drawOrder[fromIndex];
        int end = fromIndex + 1;
        while (end < numEntries) end++;
        for (int i = fromIndex; i < end - 1; i++) {
            drawOrder[i] = drawOrder[i + 1];
        }
        drawOrder[end - 1] = unitIndex;
    }

    private static void clearEntries() {
        int i = 0;
        while (i < numEntries) {
            Actor unit = entryList[i];
            if (unit.scrollState != null) {
                unit.scrollState = null;
            }
            unit.label = null;
            unit.eventTimes = null;
            entryList[i] = null;
            i++;
        }

        numEntries = 0;
        focusedEntry = -1;
        hasFocus = false;
        pendingModeFlags = 0;
        allowNoFocus = true;
        if (hasDialog) {
            for (i = 0; i < numEntries; i++) {
                dispatchEvent(i, 6, false);
            }
        }
        hasDialog = false;
        entriesReady = false;
        fontHeight = 0;
        allowHorizontal = true;
        verticalNavOnly = false;
        margin = 0;
        viewGlideTime = 400;
        followFocus = false;
        contentLeft = 0;
        contentTop = 0;
        viewWidth = FULLSCREEN_WIDTH;
        viewHeight = FULLSCREEN_HEIGHT;
        glideStartTime = 0;
        viewFromY = 0;
        viewFromX = 0;
        viewTargetY = 0;
        viewTargetX = 0;
        confirmed = false;
        blocked = false;
        allowHorizontal = true;
        focusChanged = false;
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;
    }

    // Bits 24-27 of packedIndex shift the entry by the layout span; the rest is the index
    private static int getEntryX(int packedIndex) {
        int span = maxX - minX;
        int offset = 0;

        if ((packedIndex & 0x4000000) != 0) {
            offset = -span << 2;
        }

        if ((packedIndex & 0x8000000) != 0) {
            offset = span << 2;
        }

        packedIndex = packedIndex & 0xF0FFFFFF;
        int size = entryList[packedIndex].width;
        int flags = entryList[packedIndex].anchor;

        if ((flags & 4) != 0) {
            return entryList[packedIndex].x + offset;
        }
        if ((flags & 0x10) != 0) {
            return CENTER_X + entryList[packedIndex].x - (size >> 1) + offset;
        }
        return FULLSCREEN_WIDTH - entryList[packedIndex].x + offset;
    }

    private static int getEntryY(int packedIndex) {
        int span = maxY - minY;
        int offset = 0;

        if ((packedIndex & 0x1000000) != 0) {
            offset = -span << 2;
        }
        if ((packedIndex & 0x2000000) != 0) {
            offset = span << 2;
        }

        packedIndex = packedIndex & 0xF0FFFFFF;
        int size = entryList[packedIndex].height;
        int flags = entryList[packedIndex].anchor;

        if ((flags & 1) != 0) {
            return entryList[packedIndex].y + offset;
        }
        if ((flags & 0x20) != 0) {
            return (FULLSCREEN_HEIGHT >> 1) + entryList[packedIndex].y - (size >> 1) + offset;
        }
        return FULLSCREEN_HEIGHT - entryList[packedIndex].y + offset;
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
        if (unitIndex == -1 && !allowNoFocus) {
            return;
        }
        if (focusedEntry != unitIndex) {
            int previous = focusedEntry;
            focusedEntry = unitIndex;
            dispatchEvent(previous, 5, false);
            dispatchEvent(focusedEntry, 4, false);
        }
        if (unitIndex != -1) {
            for (int j = 0; j < numEntries; j++) {
                if (drawOrder[j] == unitIndex) {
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
        if (!entryList[unitIndex].enabled && event != 7) {
            return;
        }
        entryEventSent = true;
        if (event == 1) {
            entryActivated = true;
        }
        entryList[unitIndex].lastEvent = event;
        entryList[unitIndex].lastEventTime = currentTime;
        entryList[unitIndex].eventTimes[event - 1] = currentTime;
        switch (event) {
            case 1:
                if ((entryList[unitIndex].flags & 1) != 0) {
                    int unitId = entryList[unitIndex].id;
                    int targetIndex = -1;
                    int i = 0;
                    while (i < numEntries) {
                        if (entryList[i].id == unitId) {
                            targetIndex = i;
                            break;
                        }
                        i++;
                    }
                    if (targetIndex < -1 || entryList[targetIndex].enabled) {
                        if (unitId == (0x10000000)) {
                            clearEntries();
                            handleMenuAction(10, 1);
                        } else if (unitId == (0x10000001)) {
                            clearEntries();
                            handleMenuAction(11, 1);
                        } else if (unitId == (0x10000002)) {
                            clearEntries();
                            handleMenuAction(9, 1);
                        }
                        if (unitId == 2 || unitId == 3 || unitId == 4) {
                            handleScreenFire(menuStack[menuDepth]);
                        } else if (unitId == 5) {
                            if (isKeyHeld(262152)) {
                                clearEntries();
                                clearSelection();
                                enterState(prevPlayState);
                            }
                        } else if (unitId == 128) {
                            selectPrevious(carouselKind);
                            focusEntryById(carouselKind);
                        } else if (unitId == 129) {
                            selectNext(carouselKind);
                            focusEntryById(carouselKind);
                        }
                    }
                }
                return;

            case 6:
                return;

            case 9:
                setEntryPressed(entryList[unitIndex].id, false);
                return;

            case 10:
                setEntryPressed(entryList[unitIndex].id, true);
                return;
            case 11:
                int listKind = entryList[unitIndex].id;
                // previousIndex keeps the index from before the change so the direction of the step
                // can be told.
                previousIndex = cursorIndex;
                cursorIndex = currentFrameIndex(listKind);
                if (listKind == 0) {
                    boolean useDefault = (inPlay || !levelLoaded) && cursorIndex == 0;
                    boolean useAlt = !inPlay && levelLoaded;
                    int textIndex = 109 + cursorIndex - (useAlt ? 0 : 1);
                    int altTextIndex = 75 + cursorIndex - (useAlt ? 0 : 1);
                    showDialog(useDefault ? strings[99] : strings[textIndex], useDefault ? strings[104] : strings[altTextIndex]);
                } else {
                    if (listKind == 1) {
                        // With the menu top at 100 this gives 228. dialogWidth keeps that value, and
                        // the text box bottom sits 41 higher at 187.
                        dialogTextHeight = 369 - getMenuY() - 41;
                        dialogHeight = dialogTextHeight;
                        dialogTextHeight -= 41;
                        layoutTextBox(0, strings[firstAchievement + cursorIndex], dialogTextX, dialogTextY, dialogTextWidth, dialogTextHeight, 0, 0, 8, true);
                        return;
                    }
                    if (listKind == 2) {
                        showRowInfo();
                        return;
                    }
                    if (listKind == 3) {
                        showStageInfo();
                        return;
                    }
                    if (listKind == 4) {
                        showChallengeInfo();
                        return;
                    }
                    if (listKind == 5) {
                        // A move between the first and last index counts as a wrap. With
                        // listItemCount 4, going from 0 to 3 steps backward and from 3 to 0 steps
                        // forward; otherwise a higher index means forward.
                        if (previousIndex == 0 && cursorIndex == listItemCount - 1 || (cursorIndex != 0 || previousIndex != listItemCount - 1) && previousIndex >= cursorIndex) {
                            hintSlot = previousTargetSlot(hintSlot);
                        } else {
                            hintSlot = nextTargetSlot(hintSlot);
                        }
                        showTargetHint();
                    }
                }
                return;
            default:
                return;
        }
    }

    private static void setEntryPressed(int entryId, boolean isDown)
    {
        int entryIndex = findEntryIndex(entryId);
        if(entryIndex != -1)
        {
            entryList[entryIndex].pressed = isDown;
            if(isDown)
            {
                entryList[entryIndex].dragX = 0;
                entryList[entryIndex].dragY = 0;
            }
            if(entryList[entryIndex].type != 1)
            {
                return;
            }
            Actor listActor = entryList[entryIndex];
            if(isDown)
            {
                // The current value is stored in scrollState[5] while pressed is cleared, then
                // pressed is set again.
                listActor.scrollState[12] = 1;
                listActor.pressed = false;
                listActor.scrollState[5] = computeEntryValue(entryIndex);
                listActor.pressed = true;
            }
            else
            {
                // Paging flags set while pressed are applied on release, with restorable true so
                // messageModeFlags is set too.
                if(pendingModeFlags != 0)
                {
                    setPagingFlags(pendingModeFlags, true);
                    pendingModeFlags = 0;
                }
                boolean skipSnap = false;
                // Snapping runs only when scrollState[12] was already 0 on release; the flag is
                // cleared either way.
                if(listActor.scrollState[12] != 0)
                {
                    skipSnap = true;
                }
                listActor.scrollState[12] = 0;
                if(!skipSnap)
                {
                    listActor = entryList[entryIndex];
                    listActor.pressed = true;
                    int start = listActor.scrollState[5] + 512;
                    int current = (computeEntryValue(entryIndex) + 512) >> 10;
                    int delta = computeEntryValue(entryIndex) + 512 - start;
                    int direction = delta >= 0 ? 1 : -1;
                    // bias pushes rounding toward the direction moved since scrollState[5], with
                    // scrollState[13] as threshold. With scrollState[13] 512 this is plain rounding;
                    // with 0, a value of 1100 moving forward goes to slot 2 ((1100+512+512)>>10), not 1.
                    int bias = direction * (512 - listActor.scrollState[13]);
                    int rounded = computeEntryValue(entryIndex) + 512;
                    int target = rounded - (0 >> 10) + bias >> 10;
                    int maxStep = listActor.scrollState[11];
                    // limit how far the entry may move in one step
                    if(maxStep > 0 && Math.abs(current - target) > maxStep)
                    {
                        if(target - current < 0)
                        {
                            target = current - maxStep;
                        }
                        else
                        {
                            target = current + maxStep;
                        }
                    }
                    listActor.scrollState[5] = computeEntryValue(entryIndex);
                    listActor.pressed = false;
                    setEntryPosition(entryIndex, target);
                }
            }
        }
    }

    private static void drawEntries()
    {
        // Draws only while entriesPainted is false, and the flag is set even when drawing is
        // suspended.
        if(entriesPainted)
        {
            return;
        }
        entriesPainted = true;
        if(hasDialog)
        {
            return;
        }
        int oldClipX = clipX;
        int oldClipY = clipY;
        int oldClipWidth = clipWidth;
        int oldClipHeight = clipHeight;
        for(int order = 0; order < numEntries; order++)
        {
            int entry = drawOrder[order];
            if(!entryList[entry].visible)
            {
                continue;
            }
            if(!entryList[entry].fixedView)
            {
                setClipRect(contentLeft, contentTop, viewWidth, viewHeight);
            }
            else
            {
                setClipRect(0, 0, FULLSCREEN_WIDTH, FULLSCREEN_HEIGHT);
            }
            switch(entryList[entry].type)
            {
            case 1:
                {
                    int ownerIndex = entry;
                    ownerIndex &= 0xf0ffffff;
                    int originX;
                    if(!entryList[ownerIndex].fixedView)
                    {
                        originX = getEntryX(ownerIndex) + getViewOffsetX();
                    }
                    else
                    {
                        originX = getEntryX(ownerIndex);
                    }
                    int spacing = entryList[entry].width;
                    int fraction = computeEntryValue(entry) & 0x3ff;
                    int slot = computeEntryValue(entry) >> 10;
                    slot = clampOrWrap(entry, slot);
                    boolean wraps = entryList[entry].scrollState[1] != 0;
                    if(!wraps && computeEntryValue(entry) < 0)
                    {
                        slot = -1;
                    }
                    // draw the current cell and its two neighbours
                    for(int s = slot - 1; s <= slot + 1; s++)
                    {
                        int offset = (s - slot) * spacing - ((fraction * spacing) >> 10);
                        int cellLeft = originX + ((FULLSCREEN_WIDTH - dialogWidth) >> 1) + offset;
                        // Only cells whose centre lies between -176 and 528, half a screen width
                        // past either edge, are drawn; carouselOffset and dialogX keep the last one
                        // drawn.
                        if((cellLeft + (dialogWidth >> 1)) > -176 && cellLeft + (dialogWidth >> 1) < 176 * 3)
                        {
                            carouselOffset = offset;
                            dialogX = cellLeft;
                            setAnchor(cellLeft, textBoxY);
                            if(!rowPromptOpen)
                            {
                                drawDialog();
                            }
                            drawBestResult();
                        }
                    }

                    if(levelLoaded)
                    {
                        continue;
                    }
                    if(menuStack[menuDepth] == 9 && !isRowComplete(cursorIndex) && carouselOffset == 0)
                    {
                        drawSprite(45, CENTER_X, dialogHeight + dialogY + 26, 17, 0);
                    }
                    if(menuStack[menuDepth] == 10 && !allBitsSet(cursorIndex - 1) && carouselOffset == 0)
                    {
                        drawSprite(45, CENTER_X, dialogHeight + dialogY + 26, 17, 0);
                    }
                    break;
                }
            default:
                break;
            }
        }

        setClipRect(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    private static int getViewOffsetX()
    {
        return interpolate(viewFromX, viewTargetX, currentTime - glideStartTime, viewGlideTime);
    }

    private static int getViewOffsetY()
    {
        return interpolate(viewFromY, viewTargetY, currentTime - glideStartTime, viewGlideTime);
    }

    private static int clampX(int proposedX)
    {
        // With clamping off, proposedX is ignored and viewTargetX is kept.
        if(!allowHorizontal)
        {
            return viewTargetX;
        }
        int spanX = maxX - minX + 2 * margin;
        boolean gapLeft = minX - margin + proposedX > contentLeft;
        boolean gapRight = maxX + margin + proposedX < contentLeft + viewWidth;
        if(spanX < viewWidth)
        {
            if(gapLeft && !gapRight)
            {
                proposedX = (contentLeft + viewWidth) - margin - maxX - 1;
            }
            // This parses as (!gapLeft && gapRight) || !gapLeft, which is just !gapLeft. Both ifs
            // test flags taken before either change, so at most one applies.
            if(!gapLeft && gapRight || !gapLeft)
            {
                proposedX = (contentLeft + margin) - minX + 1;
            }
        }
        else
        {
            if(gapLeft && !gapRight)
            {
                proposedX = (contentLeft + margin) - minX;
            }
            if(!gapLeft && gapRight)
            {
                proposedX = (contentLeft + viewWidth) - margin - maxX;
            }
        }
        return proposedX;
    }

    /**
     * Same rule as clampX on the vertical axis, without the allowHorizontal switch.
     */
    private static int clampY(int proposedY)
    {
        int spanY = maxY - minY + 2 * margin;
        boolean gapTop = minY - margin + proposedY > contentTop;
        boolean gapBottom = maxY + margin + proposedY < contentTop + viewHeight;
        if(spanY < viewHeight)
        {
            if(gapTop && !gapBottom)
            {
                proposedY = (contentTop + viewHeight) - margin - maxY - 1;
            }
            if(!gapTop && gapBottom || !gapTop)
            {
                proposedY = (contentTop + margin) - minY + 1;
            }
        }
        else
        {
            if(gapTop && !gapBottom)
            {
                proposedY = (contentTop + margin) - minY;
            }
            if(!gapTop && gapBottom)
            {
                proposedY = (contentTop + viewHeight) - margin - maxY;
            }
        }
        return proposedY;
    }

    private static boolean isScrollActive()
    {
        return scrollStartTime + scrollDuration > currentTime;
    }

    private static void startScroll(int scrollTime, int scrollDistance)
    {
        scrollStart = textScroll;
        scrollStartTime = currentTime;
        GameScreen.scrollDistance = scrollDistance;
        scrollDuration = scrollTime;
        scrollVelocity = 0;
    }

    private static void addScrollVelocity(int velocity)
    {
        scrollVelocity += velocity;
        scrollDistance = 0;
    }

    private static void clampScrollPosition()
    {
        if(textScroll < 0)
        {
            textScroll = 0;
            return;
        }
        if(lineCount > 0 && textScroll > lineTops[lineCount - 1] << 10)
        {
            textScroll = lineTops[lineCount - 1] << 10;
        }
    }

    private static void updateScroll()
    {
        if(shownText == null)
        {
            return;
        }
        if(scrollStartTime + scrollDuration <= currentTime || scrollDuration == 0)
        {
            if(scrollVelocity != 0)
            {
                flingCarryTime += frameDelta;
                while(flingCarryTime > 10)
                {
                    textScroll = scrollStart += scrollVelocity;
                    scrollVelocity = (scrollVelocity * 920) >> 10;
                    if(scrollVelocity > -10 && scrollVelocity < 10)
                    {
                        scrollVelocity = 0;
                    }
                    clampScrollPosition();
                    flingCarryTime -= 10;
                }
            }
            else
            {
                textScroll = scrollStart + scrollDistance;
            }
        }
        else
        {
            // eased movement towards the target over the animation time
            int elapsedTime = currentTime - scrollStartTime;
            // With duration 200, the position at 50 is 25/200 of scrollDistance and at 100 it is
            // half, with the curve mirrored after that.
            int fromMiddle = elapsedTime - (scrollDuration >> 1);
            int dist = fromMiddle < 0 ? -fromMiddle : fromMiddle;
            int easedOffset = 0;
            easedOffset = (scrollDuration >> 1) - dist;
            easedOffset = (easedOffset * easedOffset) / (scrollDuration >> 1);
            easedOffset = (scrollDuration >> 1) - easedOffset;
            if(fromMiddle < 0)
            {
                easedOffset = -easedOffset;
            }
            elapsedTime = easedOffset + (scrollDuration >> 1);
            textScroll = scrollStart + (elapsedTime * scrollDistance) / scrollDuration;
            // While easing, neither clamping nor firstLine is updated.
            return;
        }
        clampScrollPosition();
        // If no line matches, firstLine keeps its value.
        for(int lineNo = 0; lineNo < lineCount; lineNo++)
            if(lineTops[lineNo] <= (textScroll >> 10) && lineTops[lineNo + 1] > (textScroll >> 10))
            {
                firstLine = lineNo;
                return;
            }

    }

    /**
     * restorable also copies the value into messageModeFlags, while modeFlags is always set.
     */
    private static void setPagingFlags(int pagingFlags, boolean restorable)
    {
        if(restorable)
        {
            messageModeFlags = pagingFlags;
        }
        modeFlags = pagingFlags;
    }

    private static void layoutText(int x, int font, String text, int width, int height, boolean remember, boolean centered)
    {
        firstLine = 0;
        lineIndexCount = 0;
        textScroll = 0;
        startScroll(0, 0);
        int startTime = (int)System.currentTimeMillis();
        layoutDone = false;
        if(remember)
        {
            messageX = x;
            messageFont = font;
            messageWidth = width;
            messageHeight = height;
            message = text;
            messageWrap = centered;
        }
        textBaseX = x;
        shownText = null;
        shownText = text;
        textViewHeight = height;
        commandCount = 0;
        lineCount = 0;
        widestLine = 0;
        int wordPos = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int fontHeight = getFontHeight(font);
        int spaceWidth = getTextWidth(font, " ");
        int lineHeight = 0;
        int align = centered ? 2 : 0;
        lineTops[0] = 0;
        int lineIndex = 1;
        int penX = 0;
        int rightEdge = width;
        int iconPos = 0;
        int wrapLeft = 0;
        int wrapRight = width;
        int floatBottom = -1;
        int vAlignIconStart = 0;
        int hAlignIconStart = 0;
        int wordWidth = 0;
        int vAlignWordStart = 0;
        boolean alignChanged = false;
        int hAlignWordStart = 0;
        int segmentStart = 0;
        int segmentEnd = 0;
        int nextAlign = align;
        int length = text.length();
        while(pos < length)
        {
            // The condition equals !levelLoaded || !inPlay; in that case a progress screen is
            // shown after every 250 ms of layout.
            if((!levelLoaded || !inPlay && levelLoaded) && (int)(System.currentTimeMillis() - startTime) > 250)
            {
                layoutBusy = true;
                syncFrame();
                startTime = (int)System.currentTimeMillis();
            }

            char ch = text.charAt(pos);
            pos++;
            boolean lineBreak = false;
            switch(ch)
            {
            case 10: // '\n'
                if(lineY < floatBottom - lineHeight)
                {
                    lineY = floatBottom - lineHeight;
                }
                floatBottom = -1;
                lineBreak = true;
                break;

            // embedded codes: marker, decimal number, ':'
            case 19:
            case 25:
            case 27:
            case 28:
                {
                    int tagStart = pos - 1;
                    int tagValue = 0;
                    for(; text.charAt(pos) != ':'; pos++)
                    {
                        tagValue = tagValue * 10 + (text.charAt(pos) - 48);
                    }
                    pos++;
                    if(ch != 25 && ch != 28)
                    {
                        if(ch == 27)
                        {
                            layoutCommands[wordPos++] = (short)-(tagValue + 1 + 16383);
                            break;
                        }
                        layoutCommands[wordPos++] = (short)-(tagValue + 1);
                        font = 0;
                        spaceWidth = getTextWidth(0, " ");
                        fontHeight = getFontHeight(0);
                        if(penX == segmentStart)
                        {
                            lineHeight = fontHeight;
                        }
                        break;
                    }
                    // icon size: width in the high 16 bits, height in the low 16 bits
                    int iconSize = 0;
                    // Tag 1 is a square with side textBoxHeight minus twice the font-0 height. Tags
                    // outside 1 to 16 leave both sizes 0.
                    if(tagValue == 1)
                    {
                        int side = textBoxHeight - (getFontHeight(0) << 1);
                        iconSize = side << 16 | side;
                    }
                    else if(tagValue >= 2 && tagValue <= 12)
                    {
                        iconSize = 6291570;
                    }
                    else if(tagValue == 13)
                    {
                        iconSize = 4718664;
                    }
                    else if(tagValue >= 14 && tagValue <= 16)
                    {
                        iconSize = 1572887;
                    }
                    int iconWidth = iconSize >> 16 & 0xffff;
                    int iconHeight = iconSize & 0xffff;
                    if(ch == 25)
                    {
                        // inline icon
                        itemX = penX;
                        penX += iconWidth;
                        if(penX > rightEdge && width >= iconWidth)
                        {
                            pos = tagStart;
                            lineBreak = true;
                            break;
                        }
                        iconRecords[iconPos++] = (short)tagValue;
                        iconRecords[iconPos++] = (short)itemX;
                        iconRecords[iconPos++] = (short)lineY;
                        iconRecords[iconPos++] = (short)iconHeight;
                        if(lineHeight < iconHeight)
                        {
                            lineHeight = iconHeight;
                        }
                        segmentEnd = penX;
                        if(pos == length)
                        {
                            lineBreak = true;
                        }
                        break;
                    }
                    // floating image, only placed at the start of a line
                    if(penX == 0)
                    {
                        switch(align)
                        {
                        case 0:
                            itemX = 0;
                            wrapLeft = iconWidth;
                            penX = iconWidth;
                            break;

                        case 1:
                            {
                                int left = width - iconWidth;
                                itemX = left;
                                wrapRight = left;
                                rightEdge = left;
                                break;
                            }

                        case 2:
                            itemX = (width - iconWidth) / 2;
                            lineHeight = iconHeight;
                            lineBreak = true;
                            for(int offsetY = fontHeight; offsetY < iconHeight; offsetY += fontHeight)
                            {
                                lineTops[lineIndex] = (short)(lineY + offsetY);
                                lineIndex++;
                            }
                            break;

                        default:
                            break;
                        }
                        segmentStart = penX;
                        floatBottom = lineY + iconHeight + 2;
                        iconRecords[iconPos++] = (short)tagValue;
                        iconRecords[iconPos++] = (short)itemX;
                        iconRecords[iconPos++] = (short)lineY;
                        iconRecords[iconPos++] = (short)iconHeight;
                        vAlignIconStart = iconPos;
                        hAlignIconStart = iconPos;
                        break;
                    }
                    lineBreak = true;
                    pos = tagStart;
                    break;
                }

            // alignment markers: 20 left, 21 right, 22 centre
            case 20:
            case 21:
            case 22:
                alignChanged = true;
                nextAlign = ch - 20;
                if(centered && align == 1 && nextAlign == 0 && penX > segmentStart)
                {
                    lineBreak = true;
                }
                if(align == 2 && nextAlign != 2 && penX > segmentStart)
                {
                    lineBreak = true;
                }
                break;

            case 32: // ' '
                if(penX > segmentStart)
                {
                    penX += spaceWidth;
                }
                for(; pos < length && text.charAt(pos) == ' '; pos++) { }
                break;

            default:
                {
                    pos--;
                    int wordStart = pos;
                    int lastFit = -1;
                    int available = rightEdge - penX;
                    boolean breakAfter = false;
                    int fullWidth = wrapRight - wrapLeft;
                    for(; pos <= length; pos++)
                    {
                        int next = pos == length ? -1 : text.charAt(pos);
                        if(next == 32 || next == 10 || next == 9 || next >= 19 && next <= 28 || next == -1)
                        {
                            int measured = getTextWidth(font, text.substring(wordStart, pos));
                            if(measured > available)
                            {
                                if(lastFit >= 0)
                                {
                                    pos = lastFit;
                                    if(next == 32 && measured - wordWidth < fullWidth)
                                    {
                                        breakAfter = true;
                                    }
                                    break;
                                }
                                if(available < fullWidth && measured < fullWidth)
                                {
                                    pos = wordStart;
                                    lineBreak = true;
                                    break;
                                }
                                // word is wider than a whole line: split it
                                pos = wordStart + 1;
                                int partial;
                                int fitted = partial = getTextWidth(font, text.substring(wordStart, pos));
                                for(; partial < available; partial = getTextWidth(font, text.substring(wordStart, pos)))
                                {
                                    pos++;
                                    fitted = partial;
                                }
                                wordWidth = fitted;
                                if(wordStart == --pos)
                                {
                                    if(partial < fullWidth)
                                    {
                                        lineBreak = true;
                                        break;
                                    }
                                    pos++;
                                    wordWidth = getTextWidth(font, text.substring(wordStart, pos));
                                }
                                break;
                            }
                            lastFit = pos;
                            wordWidth = measured;
                            if(next != 32)
                            {
                                for(; text.charAt(pos - 1) == ' '; pos--) { }
                                wordWidth = pos > wordStart ? getTextWidth(font, text.substring(wordStart, pos)) : 0;
                                break;
                            }
                        }
                    }

                    if(!lineBreak)
                    {
                        itemX = penX;
                        segmentEnd = penX += wordWidth;
                        layoutCommands[wordPos++] = (short)wordStart;
                        layoutCommands[wordPos++] = (short)(pos - wordStart);
                        layoutCommands[wordPos++] = (short)itemX;
                        layoutCommands[wordPos++] = (short)lineY;
                        layoutCommands[wordPos++] = (short)wordWidth;
                        layoutCommands[wordPos++] = (short)fontHeight;
                        if(breakAfter)
                        {
                            lineBreak = true;
                        }
                        if(lineHeight < fontHeight)
                        {
                            lineHeight = fontHeight;
                        }
                    }
                    break;
                }
            }
            if(pos == length)
            {
                lineBreak = true;
            }
            // finish the current segment: apply horizontal alignment
            if(alignChanged || lineBreak)
            {
                if(widestLine < penX)
                {
                    widestLine = penX;
                }
                if(align != 0)
                {
                    int shift = rightEdge - segmentEnd;
                    if(align == 2)
                    {
                        shift = (shift + 1) / 2;
                    }
                    while(hAlignWordStart < wordPos)
                    {
                        if(layoutCommands[hAlignWordStart] >= 0)
                        {
                            layoutCommands[hAlignWordStart + 2] += shift;
                            hAlignWordStart += 6;
                            continue;
                        }
                        hAlignWordStart++;
                    }
                    for(; hAlignIconStart < iconPos; hAlignIconStart += 4)
                    {
                        iconRecords[hAlignIconStart + 1] += shift;
                    }
                    if(align == 1)
                    {
                        widestLine = rightEdge;
                        penX = segmentStart;
                        rightEdge = segmentStart + shift;
                    }
                    else if(nextAlign == 1)
                    {
                        penX = segmentEnd;
                    }
                    else
                    {
                        penX = segmentStart;
                        rightEdge -= segmentEnd;
                    }
                }
                else
                {
                    hAlignWordStart = wordPos;
                    hAlignIconStart = iconPos;
                }
                segmentStart = penX;
                alignChanged = false;
                align = nextAlign;
            }
            // finish the current line: centre items vertically and start a new one
            if(lineBreak)
            {
                while(vAlignWordStart < wordPos)
                {
                    if(layoutCommands[vAlignWordStart] >= 0)
                    {
                        layoutCommands[vAlignWordStart + 3] += (lineHeight - layoutCommands[vAlignWordStart + 5]) / 2;
                        vAlignWordStart += 6;
                        continue;
                    }
                    vAlignWordStart++;
                }
                for(; vAlignIconStart < iconPos; vAlignIconStart += 4)
                {
                    iconRecords[vAlignIconStart + 2] += (lineHeight - iconRecords[vAlignIconStart + 3]) / 2;
                }
                lineY += lineHeight;
                lineHeight = fontHeight;
                if(lineY > floatBottom)
                {
                    penX = 0;
                    rightEdge = width;
                    wrapLeft = 0;
                    wrapRight = width;
                }
                else
                {
                    penX = wrapLeft;
                    rightEdge = wrapRight;
                }
                segmentStart = penX;
                segmentEnd = penX;
                // lineTops holds the top y of each line, and entry 0 is always 0.
                lineTops[lineIndex] = (short)lineY;
                lineIndex++;
            }
        }
        while(lineY <= floatBottom)
        {
            lineY += fontHeight;
            lineTops[lineIndex] = (short)lineY;
            lineIndex++;
        }
        textHeight = lineY;
        commandCount = wordPos;
        iconCount = iconPos;
        lineIndexCount = lineIndex;
        // number of lines the view may scroll through
        while(lineIndex > 1)
        {
            lineIndex--;
            // Walks back while the span from line lineIndex-1 to the last line still fits in
            // height. With line tops 0, 20, 40, 60, 80, 100 and height 50 the spans are 20, 40,
            // then 60, so lineCount becomes 4 and scrolling stops with line 3 (y 60) on top.
            if(lineTops[lineIndexCount - 1] - lineTops[lineIndex - 1] > height)
            {
                lineIndex++;
                break;
            }
        }
        lineCount = lineIndex;
        layoutDone = true;
        layoutBusy = false;
    }

	// Draws the laid-out text commands and inline items, clipped to the text box.
	private static void drawCommands(int fontIndex, final int x, final int y, final int scroll) {
		if (!layoutDone) {
			return;
		}
		final int initialColor = graphics.getColor();
		final int initialFont = fontIndex;
		int i = 0;
		final int savedClipX = clipX;
		final int savedClipY = clipY;
		final int savedClipW = clipWidth;
		final int savedClipH = clipHeight;
		final int clipRight = savedClipX + savedClipW;
		final int clipBottom = savedClipY + savedClipH;
		final int textTop = y - 1;
		final int textBottom = textTop + textBoxHeight - (anchorY - textBoxY << 1) + 2;
		final int left = savedClipX < 0 ? 0 : savedClipX;
		final int top = textTop > savedClipY ? textTop : savedClipY;
		setClipRect(left, top, (FULLSCREEN_WIDTH < clipRight ? FULLSCREEN_WIDTH : clipRight) - left, (textBottom < clipBottom ? textBottom : clipBottom) - top);
		while (i < commandCount) {
			if (layoutCommands[i] >= 0) {
				// text run: start, length, x, y, ?, height
				final int textY = layoutCommands[i + 3] - scroll;
				if (textY > -layoutCommands[i + 5] && textY <= textViewHeight) {
					final short start = layoutCommands[i];
					drawText(fontIndex, shownText.substring(start, start + layoutCommands[i + 1]), x + layoutCommands[i + 2], textY + y, 20);
				} else if (textY >= 0) {
					break;
				}
				i += 6;
				continue;
			}
			// negative entries switch font or color
			int command = -layoutCommands[i] - 1;
			if (command < 16383) {
				fontIndex = command == 0 ? initialFont : 0;
			} else {
				command -= 16383;
				int color;
				if (command == 0) {
					color = initialColor;
				} else {
					switch (command) {
						case 2:
							color = 16185277;
							break;
						case 3:
							color = 3421493;
							break;
						case 4:
							color = 16768916;
							break;
						default:
							color = 15266809;
							break;
					}
				}
				graphics.setColor(color);
			}
			i++;
		}
		for (int j = 0; j < iconCount; j += 4) {
			final int itemY = iconRecords[j + 2] - scroll;
			if (itemY >= -iconRecords[j + 3] && itemY < textViewHeight) {
				final int drawY = itemY + y;
				int drawX = x + iconRecords[j + 1];
				int itemType = iconRecords[j];
				if (itemType == 1) {
					int gridSize = dialogTextHeight - (getFontHeight(0) << 1);
					if (gridSize > dialogTextWidth - 36) {
						gridSize = dialogTextWidth - 36;
					}
					final int gridLeft = CENTER_X - (gridSize >> 1);
					final int cellSize = gridSize / 3;
					graphics.setColor(5265278);
					// Cells are numbered 1 to 9 row by row. Only the cell equal to hintSector is
					// filled.
					int index = 1;
					for (int row = 0; row < cellSize * 3; row += cellSize) {
						for (int col = 0; col < cellSize * 3; col += cellSize) {
							if (index == hintSector) {
								graphics.fillRect(gridLeft + col + carouselOffset, drawY + row, cellSize, cellSize);
							} else {
								graphics.drawRect(gridLeft + col + carouselOffset, drawY + row, cellSize - 1, cellSize - 1);
							}
							index++;
						}
					}
				} else if (itemType >= 2 && itemType <= 12) {
					drawSprite(1, 128 + carouselOffset, drawY, 20, 0);
					// Item types 2 to 12 map to achievement firstAchievement + type - 2.
					final int trophySprite = !isAchievementUnlocked(firstAchievement + itemType - 2) && !updating ? 2 : 3;
					drawSprite(trophySprite, CENTER_X - (getSpriteWidth(trophySprite) >> 1) + carouselOffset, drawY + (114 - getSpriteHeight(trophySprite) >> 1), 20, 0);
				} else {
					if (itemType == 13) {
						itemType = 3;
						drawX = 140;
					} else if (itemType >= 14 && itemType <= 16) {
						itemType = itemType + 27 - 14;
						drawX = CENTER_X - (getSpriteWidth(itemType) >> 1);
					}
					drawSprite(itemType, drawX, drawY, 20, 0);
				}
			} else if (itemY >= 0) {
				break;
			}
		}
		setClipRect(savedClipX, savedClipY, savedClipW, savedClipH);
		graphics.setColor(initialColor);
	}

	private static void layoutTextBox(final int unusedFont, final String text, final int x, final int y, final int width, final int height, final int marginX, final int marginY, final int align, final boolean rememberText) {
		final int innerHeight = height - (marginY << 1);
		final int innerWidth = width - (marginX << 1);
		layoutText(-1, 0, text, innerWidth - 2, innerHeight, rememberText, true);
		if ((linesPerPage = innerHeight / getFontHeight(0)) < 1) {
			linesPerPage = 1;
		}
		pageCount = 1;
		for (int i = 1; i < lineIndexCount; i++) {
			// A new screen starts whenever a line lies a full view height or more below the
			// current screen's first line. firstLine is used as scratch here and reset to 0 at the
			// end.
			if (lineTops[i] - lineTops[firstLine] >= textViewHeight) {
				firstLine = i - 1;
				pageCount++;
			}
		}
		maxFirstLine = lineCount - 1;
		textBoxX = x + marginX;
		textBoxY = y + marginY;
		textBoxWidth = width - (marginX << 1);
		textBoxHeight = height - (marginY << 1);
		anchorX = textBoxX;
		anchorY = textBoxY;
		final int contentHeight = textHeight;
		if (contentHeight < textBoxHeight) {
			anchorY += textBoxHeight - contentHeight >> 1;
		}
		if (align != 0) {
			if (pageCount == 1) {
				final int spareHeight = height - (marginY << 1) - contentHeight;
				if ((align & 4) != 0 && (align & 8) != 0) {
					textBoxY += spareHeight >> 1;
					textBoxHeight -= spareHeight;
				} else if ((align & 4) != 0) {
					textBoxY = anchorY = textBoxY + textBoxHeight - contentHeight;
					textBoxHeight = contentHeight;
				} else if ((align & 8) != 0) {
					anchorY = textBoxY;
					textBoxHeight = contentHeight;
				}
			}
			final int spareWidth = width - (marginX << 1) - widestLine;
			if ((align & 1) != 0 && (align & 2) != 0) {
				textBoxX += spareWidth >> 1;
				textBoxWidth -= spareWidth;
			} else if ((align & 1) != 0) {
				textBoxX += spareWidth >> 1;
				textBoxWidth -= spareWidth >> 1;
			} else if ((align & 2) != 0) {
				textBoxWidth -= spareWidth >> 1;
			}
		}
		textBoxX -= marginX;
		textBoxY -= marginY;
		textBoxWidth += marginX << 1;
		textBoxHeight += marginY << 1;
		dialogFont = 0;
		firstLine = 0;
	}

	private static boolean navigatePage(final int key) {
		// textScroll carries 10 fractional bits. If it sits partway into a line and no scroll is
		// running, "back" first snaps to the start of the current page instead of changing page.
		if (key == 4 && (textScroll & 0x3ff) != 0 && !isScrollActive()) {
			// snap back to the start of the current page first
			startScroll(250, -(textScroll - (lineTops[firstLine] << 10)));
			return true;
		}
		// Returns false at either end, with firstLine clamped, and no scroll is started.
		if (key == 2 && ++firstLine > maxFirstLine) {
			firstLine = maxFirstLine;
			return false;
		}
		if (key == 4 && --firstLine < 0) {
			firstLine = 0;
			return false;
		}
		startScroll(250, (lineTops[firstLine] << 10) - textScroll);
		return true;
	}

	private static void setAnchor(final int x, final int y) {
		final int deltaX = x - anchorX;
		final int deltaY = y - anchorY;
		anchorX = x;
		anchorY = y;
		textBoxX += deltaX;
		textBoxY += deltaY;
	}

	private static int findCharIndex(final int fontIndex, final char c) {
		// fontTable[fontIndex] and fontTable[fontIndex + 1] bound this font's character list.
		for (int j = 0; j < fontTable[3 + (fontIndex + 1 - 3)] - fontTable[3 + (fontIndex - 3)]; j++) {
			if (fontTable[4 + (fontTable[3 + (fontIndex - 3)] + j)] == c) {
				return j;
			}
		}

		return 0;
	}

	private static void drawGlyphs(final int fontIndex, final String text, int x, final int y) {
		for (int j = 0; j < text.length(); j++) {
			final int charIndex = findCharIndex(fontIndex, text.charAt(j));
			final byte sprite = fontTable[9 + (fontTable[8 + (fontIndex - 3)] + charIndex)];
			if (sprite > 0) {
				drawSprite(sprite - 1, x + fontTable[2 + (fontTable[1 + (fontIndex - 3)] + charIndex)], y + fontTable[3 + (fontTable[2 + (fontIndex - 3)] + charIndex)], 20, 0);
			}
			x += fontTable[1 + (fontTable[0 + (fontIndex - 3)] + charIndex)];
		}
	}

	private static int abs(final int l) {
		if (l < 0) {
			return -l;
		}
		return l;
	}

	private static int nextRandom() {
		if (random == null) {
			random = new Random();
		}
		return random.nextInt() & 0x7fffffff;
	}

	private static int measureMenuWidth() {
		int widest;
		if (menuType != 0) {
			widest = 0;
		} else {
			// The loop below overwrites cursorPos. It is saved here and restored afterwards.
			final int savedOption = cursorPos;
			int max = 0;
			for (int i = 0; i < rowCount; i++) {
				cursorPos = i;
				final int base = rowItems[cursorPos] << 2;
				final short valueId = configShorts[122 + (base + 1)];
				final StringBuffer buffer = new StringBuffer();
				buffer.append(strings[configShorts[122 + (base + 3)]]);
				int entryWidth;
				if (configShorts[base + 122] == 4) {
					buffer.append(" : ");
					buffer.append(saveData[valueId] != 0 ? strings[8] : strings[9]);
					entryWidth = getTextWidth(0, buffer.toString());
				} else if (configShorts[base + 122] == 5) {
					buffer.append(" : ");
					final int labelWidth = getTextWidth(0, buffer.toString()) + 39 + 2 + 5;
					int arrowSize;
					if (((arrowSize = getFontHeight(0) >> 1) & 1) == 0) {
						arrowSize++;
					}
					entryWidth = labelWidth + arrowSize * 2;
				} else {
					entryWidth = getTextWidth(0, buffer.toString());
				}
				if (entryWidth > max) {
					max = entryWidth;
				}
			}
			cursorPos = savedOption;
			widest = max;
		}
		return widest + 10;
	}

	private static void drawMenuBackdrop() {
		if (viewMoving) {
			boolean moving;
			if (moveProgress >> 8 >= 256) {
				menuViewX = destX;
				menuViewY = destY;
				moving = false;
			} else {
				menuViewX = mixValues(animFromX, destX, moveProgress >> 8);
				menuViewY = mixValues(animFromY, destY, moveProgress >> 8);
				// accelerate during the first half, decelerate during the second
				if (moveProgress >> 8 <= 128) {
					accelMax += frameDelta * 30 >> 4;
				} else {
					accelMax -= frameDelta * 30 >> 4;
				}
				if (accelMax < 0) {
					accelMax = frameDelta * 30 >> 4;
				}
				moveProgress += frameDelta * accelMax >> 4;
				moving = true;
			}
			viewMoving = moving;
		}
		if (menuType != 1 && menuType != 4 && !dialogOpen) {
			if (menuType == 0) {
				dialogY = getMenuY();
				dialogWidth = measureMenuWidth() + 11;
				dialogX = CENTER_X - (dialogWidth >> 1);
				dialogHeight = getMenuSpan();
				if (menuStack[menuDepth] == 12) {
					if (menuViewX > 528) {
						drawBoard(704, 0, cursorIndex, true);
					} else {
						drawScrollBackground();
					}
				} else if (!inPlay && levelLoaded) {
					drawFixedBackground();
				} else {
					drawScrollBackground();
				}
				if (menuType == 0) {
					if (menuStack[menuDepth] != 0) {
						dialogY -= getFontHeight(0);
						dialogHeight += getFontHeight(0);
					}
					dialogWidth = getTextWidth(0, strings[menuTitle]) > dialogWidth ? getTextWidth(0, strings[menuTitle]) : dialogWidth;
					dialogX = CENTER_X - (dialogWidth >> 1);
				}
				drawDialogBox();
				graphics.setColor(16185277);
				if (menuType == 0 && menuStack[menuDepth] != 0) {
					drawText(0, strings[menuTitle], CENTER_X, dialogY, 17);
				}
			} else if (menuType == 2) {
				if ((menuStack[menuDepth] == 10 || menuStack[menuDepth] == 11 || menuStack[menuDepth] == 9) && onBoardMenu) {
					if (menuViewX > 528) {
						if (menuStack[menuDepth] == 10) {
							drawBoard(704, -47, rowFirstLevel, true);
							return;
						}
						if (menuStack[menuDepth] == 11) {
							drawBoard(704, 0, stageRows[itemOffset + cursorIndex], true);
							return;
						}
						if (menuStack[menuDepth] == 9) {
							drawBoard(704, 0, cursorIndex, true);
							return;
						}
						if (menuStack[menuDepth] == 12) {
							drawBoard(704, 0, cursorIndex, true);
							return;
						}
					} else {
						drawScrollBackground();
					}
					return;
				}
				if (!inPlay && levelLoaded) {
					drawFixedBackground();
				} else if (menuStack[menuDepth] != 5 && menuStack[menuDepth] != 6) {
					if (menuStack[menuDepth] == 7 || menuStack[menuDepth] == 8) {
						drawScrollBackground();
					}
				} else {
					drawScrollBackground();
				}
			}
		} else {
			fitBoxToText();
			if (!inPlay && levelLoaded) {
				drawFixedBackground();
			} else {
				drawScrollBackground();
			}
			drawDialogBox();
		}
		if (menuType == 0 && !dialogOpen) {
			final int width = measureMenuWidth();
			drawFrame(CENTER_X - (width >> 1), cursorY + 11, width, cursorY + (getFontHeight(0) + 15) - cursorY - 22, 18, 3615298);
		}
	}

	private static void fitBoxToText() {
		dialogX = textBoxX;
		dialogY = textBoxY;
		dialogWidth = textBoxWidth;
		dialogHeight = textBoxHeight;
	}

	// Fills a box and frames it with corner and edge sprites starting at firstSprite.
	private static void drawFrame(int x, int y, int w, int h, int firstSprite, int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, w, h);
		drawSprite(firstSprite, x, y, 40, 0);
		drawSprite(firstSprite + 1, x + w, y, 36, 0);
		drawSprite(firstSprite + 2, x, y + h, 24, 0);
		drawSprite(firstSprite + 3, x + w, y + h, 20, 0);
		setClipRect(0, y, FULLSCREEN_WIDTH, h);
		for (int i = 0; i < h; i += getSpriteHeight(firstSprite + 4)) {
			drawSprite(firstSprite + 4, x, y + i, 24, 0);
			drawSprite(firstSprite + 5, x + w, y + i, 20, 0);
		}
		setClipRect(x, 0, w, FULLSCREEN_HEIGHT);
		for (int i = 0; i < w; i += getSpriteWidth(firstSprite + 6)) {
			drawSprite(firstSprite + 6, x + i, y, 36, 0);
		}
		for (int i = 0; i < w; i += getSpriteWidth(firstSprite + 7)) {
			drawSprite(firstSprite + 7, x + i, y + h, 20, 0);
		}
		setClipRect(0, 0, FULLSCREEN_WIDTH, FULLSCREEN_HEIGHT);
	}

	// Tiles the background sprite, alternating the flip on every other column.
	private static void drawScrollBackground() {
		int width = 352;
		if (!loadBarDrawn || !menuSetupDone) {
			width = -352;
		}
		final int offsetY = 208 - menuViewY < 416 ? 0 : 208 - menuViewY;
		final int ystart = offsetY > 0 ? 0 : offsetY;
		int x = 0;
		int column = 0;
		while (x < width) {
			for (int y = ystart; y < FULLSCREEN_HEIGHT; y += 200) {
				drawSprite(30, CENTER_X - menuViewX + x, y, 20, column % 2 == 0 ? 4 : 0);
			}
			x += 200;
			column++;
		}
		if (CENTER_X - menuViewX > 0) {
			for (int y = ystart; y < FULLSCREEN_HEIGHT; y += 200) {
				int tileX = CENTER_X - menuViewX;
				int n = 0;
				while (tileX > 0) {
					drawSprite(30, tileX, y, 24, n % 2 == 0 ? 4 : 0);
					tileX -= 200;
					n++;
				}
			}
		}
		if (menuViewX > width - 176) {
			for (int y = ystart; y < FULLSCREEN_HEIGHT; y += 200) {
				int tileX = CENTER_X - menuViewX + width;
				int n = 0;
				while (tileX < FULLSCREEN_WIDTH) {
					drawSprite(30, tileX, y, 20, n % 2 == 0 ? 4 : 0);
					tileX += 200;
					n++;
				}
			}
		}
	}

	private static void setupScreen(final int menuState) {
		final StringBuffer buffer = new StringBuffer();

		rowPromptOpen = false;
		resetDialog();

		switch (menuState) {
			case 5: {
				animTimer = 0;
				isBlinkOn = true;
				dialogTextX = 11;
				dialogTextY = 13 + (getFontHeight(0) << 1);
				dialogTextWidth = FULLSCREEN_WIDTH - (dialogTextX << 1);
				dialogTextHeight = 369 - dialogTextY - getFontHeight(0);
				storyBody = lookupStory(storyChapter, storyPage, 3);
				storyHeading = lookupStory(storyChapter, storyPage, 2);
				showDialogInBox(strings[storyBody], "", true, 8, getFontHeight(0) >> 1);
				lastStoryPage = lookupStory(storyChapter, storyPage + 1, 2) == -1;
				snapMapView(5);
				return;
			}
			case 6: {
				final int unlocked = saveData[172] | saveData[173] << 8;
				for (int i = 0; i < 4; i++) {
					if ((1 << i & unlocked) != 0) {
						buffer.append(replacePlaceholder(strings[97], strings[i + 80], 1));
					}
				}
				showDialog(buffer.toString(), strings[96]);
				break;
			}
			case 7: {
				cursorIndex = 0;
				itemCount = 3;
				// A fourth entry is offered when inPlay is set or levelLoaded is not.
				if (inPlay || !levelLoaded) {
					itemCount++;
				}
				showDialog(strings[111 + cursorIndex], strings[105]);
				buildCarousel(menuState);
				return;
			}
			case 8: {
				cursorIndex = 0;
				// Covers achievements firstAchievement through 33 inclusive.
				itemCount = 33 - firstAchievement + 1;
				showDialog(strings[firstAchievement + cursorIndex], strings[112]);
				buildCarousel(menuState);
				return;
			}
			case 9: {
				cursorIndex = saveData[6];
				itemCount = 4;
				dialogFramed = true;
				showChallengeInfo();
				buildCarousel(menuState);
				return;
			}
			case 10: {
				if (saveData[10] != 0) {
					leaveMenus = true;
					return;
				}
				cursorIndex = saveData[5];
				itemCount = 4;
				rowPromptOpen = false;
				showRowInfo();
				if (saveData[3] == 1) {
					saveData[3] = 0;
					saveOptions();
					storyChapter = 0;
					storyPage = 0;
					menuDepth = -1;
					pushMenu(0);
					pushMenu(12);
					pushMenu(5);
					return;
				}
				if (saveData[4] == 0) {
					showDialog(strings[50], "");
					rowPromptOpen = true;
					dialogFramed = false;
					saveData[4] = 1;
					saveOptions();
					return;
				}
				setDestination(1004, 180, 150);
				buildCarousel(menuState);
				return;
			}
			case 11: {
				clearKeyState();
				saveData[5] = (byte) cursorIndex;
				itemOffset = getRowOffset(saveData[5]);
				itemCount = getRowLength(saveData[5]);
				cursorIndex = saveData[8] != -1 ? saveData[8] : findFreeBit(saveData[5]);
				dialogFramed = true;
				if (ratingBlinking) {
					isBlinkOn = true;
					animTimer = 0;
					ratingBlinkTime = 0;
				}
				showStageInfo();
				buildCarousel(11);
				return;
			}
			default:
				break;
		}
	}

	private static void drawScreen(final int menuState) {
		final StringBuffer buffer = new StringBuffer();

		if (messageBoxOpen && !rowPromptOpen && menuState != 7 && menuState != 8 && menuState != 10 && menuState != 11
				&& menuState != 9) {
			drawDialog();
		}

		leftSoftKey = -1;
		rightSoftKey = -1;

		if (rowPromptOpen) {
			leftSoftKey = 3;
			rightSoftKey = 4;
			drawDialog();
		} else {
			switch (menuState) {
				case 5: {
					leftSoftKey = 20;
					if (storyChapter == 0) {
						rightSoftKey = 4;
					}
					drawFrame(textBoxX, dialogTextY - (getFontHeight(0) * 7 >> 2), textBoxWidth, textBoxHeight + (getFontHeight(0) << 1), 37, 16777215);
					drawDialog();
					tickAnimation();
					graphics.setColor(3421493);
					drawText(0, strings[storyHeading], CENTER_X, dialogTextY - (3 * getFontHeight(0) >> 1), 17);
					buffer.append(" . . . . . . . . . . ");
					while (getTextWidth(0, buffer.toString()) < textBoxWidth) {
						buffer.append(". ");
					}
					graphics.setColor(3421493);
					drawText(0, buffer.toString(), CENTER_X, dialogTextY - getFontHeight(0), 17);
					break;
				}
				case 6:
				case 7: {
					rightSoftKey = 4;
					break;
				}
				case 8: {
					rightSoftKey = 4;
					break;
				}
				case 9: {
					rightSoftKey = 4;
					if (isRowComplete(cursorIndex)) {
						drawBestResult();
						leftSoftKey = 3;
					}
					break;
				}
				case 10: {
					drawFrame(0, 369 - getFontHeight(0), FULLSCREEN_WIDTH, getFontHeight(0), 37, 16777215);
					graphics.setColor(3421493);
					// scrolling ticker, drawn twice so it wraps around seamlessly
					drawText(0, rowTickerText, rowTickerX >> 8, 369 - getFontHeight(0), 20);
					// rowTickerX carries 8 fractional bits, and 90112 is 352 << 8. The second copy
					// is drawn only while it starts on screen.
					if (rowTickerX + rowTickerWidth - rowTickerTrim < 90112) {
						drawText(0, rowTickerText, rowTickerWidth + rowTickerX - rowTickerTrim >> 8, 369 - getFontHeight(0), 20);
					}
					if ((rowTickerX -= 15800 * frameDelta >> 10) < -rowTickerWidth) {
						rowTickerX = rowTickerWidth + rowTickerX - rowTickerTrim;
					}
					rightSoftKey = 4;
					if (cursorIndex == 0 || allBitsSet(cursorIndex - 1)) {
						leftSoftKey = 3;
					}
					mayIdle = false;
					break;
				}
				case 11: {
					leftSoftKey = 3;
					rightSoftKey = 4;
					drawBestResult();
					break;
				}
				default:
					break;
			}
		}
		drawSoftKeys(leftSoftKey, rightSoftKey);
	}

    private static void drawBestResult() {
        short stageRating = 0;
        if (menuStack[menuDepth] == 11) {
            if (isStageCleared(saveData[5], cursorIndex)) {
                // two bits per entry in a little-endian 16-bit word
                stageRating = (short) ((short) (saveData[72 + (saveData[5] << 1)] & 255 | saveData[72 + (saveData[5] << 1) + 1] << 8) >> (cursorIndex << 1) & 3);

                // While ratingBlinking is set, the shown value alternates every 300 ms with
                // oldRating. After 3000 ms of ratingBlinkTime the blinking stops.
                if (ratingBlinking && !viewMoving) {
                    animTimer += frameDelta;
                    if (animTimer > 300) {
                        animTimer = 0;
                        isBlinkOn = !isBlinkOn;
                    }
                    ratingBlinkTime += frameDelta;
                    if (ratingBlinkTime > 3000) {
                        ratingBlinking = false;
                    }

                    if (!isBlinkOn) {
                        stageRating = oldRating;
                    }
                }
            }
            drawSprite(stageRating + 26, CENTER_X + carouselOffset, dialogTextY + dialogTextHeight + 15, 17, 0);
            return;
        }

        short time;
        if (menuStack[menuDepth] == 9 && (time = (short) (saveData[104 + (cursorIndex << 1) + 1] << 8 | saveData[104 + (cursorIndex << 1)] & 0xff)) > 0) {
            String timeTxt;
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

            // Midpoint between the box top and dialogX + dialogWidth, raised by a quarter of the font
            // height.
            int textCenterY = dialogTextY + dialogTextHeight + (dialogY + dialogHeight - (dialogTextY + dialogTextHeight) >> 1) - (getFontHeight(0) >> 2);
            drawText(0, timeTxt, CENTER_X + carouselOffset, textCenterY, 17);
        }
    }

    private static void showRowInfo() {
        dialogFramed = true;
        showDialog(replacePlaceholder(strings[119], new StringBuffer().append("").append(cursorIndex + 1).toString(), 1), strings[114]);
        final int levelStart = getRowOffset(cursorIndex);
        final int levelSize = getRowLength(cursorIndex);
        int index = 2;
        rowTickerTrim = 0;
        rowTickerText = replacePlaceholder(strings[120], strings[34 + stageRows[levelStart]], 1);
        for (; index <= levelSize; ++index) {
            final String entryFormat = replacePlaceholder(strings[121], " - ", 1);

            rowTickerText = replacePlaceholder(rowTickerText, replacePlaceholder(entryFormat, strings[34 + stageRows[levelStart + index - 1]], 2), index);
        }

        rowTickerText = replacePlaceholder(rowTickerText, "* ", index);

        // Each slot from here to 8 adds one space width in 8.8 fixed point. After the correction
        // below, rowTickerTrim is 7 - levelSize spaces: 4 spaces for a 3-entry row, minus one space
        // for an 8-entry row.
        for (; index <= 8; ++index) {
            rowTickerText = replacePlaceholder(rowTickerText, "", index);
            rowTickerTrim += getTextWidth(0, " ") << 8;
        }
        rowTickerTrim -= getTextWidth(0, " ") << 8;

        rowTickerWidth = getTextWidth(0, rowTickerText) << 8;
        // 90112 is 352 << 8, the 352-pixel width drawBoard uses, in the same 8.8 fixed point as
        // storyChapter and rowTickerTrim.
        rowTickerX = 90112;
        rowFirstLevel = stageRows[levelStart];
        dialogTextY += 15;
        dialogHeight += 15;
        setAnchor(textBoxX, textBoxY + 15);
    }

    private static void screenKeyHook(final int screenMenu, final int screenKey, final boolean isPress) {

    }

    private static void handleScreenFire(final int firedMenu) {
        switch (firedMenu) {
            case 5: {
                if (firstLine < lineCount - 1) {
                    // advance to the last line that still fits on the page
                    int next = firstLine + 1;
                    while (next < lineIndexCount) {
                        if (lineTops[next] - lineTops[firstLine] <= textViewHeight && next <= maxFirstLine) {
                            next++;
                            continue;
                        }
                        next--;
                        if (firstLine != next) {
                            firstLine = next;
                        } else {
                            firstLine++;
                        }
                        // Line offsets are shifted left by 10 and taken relative to textScroll.
                        startScroll(500, (lineTops[firstLine] << 10) - textScroll);
                        break;
                    }
                    // If the search runs into maxFirstLine without breaking, firstLine stays and
                    // nothing scrolls.
                    return;
                }
                if (!lastStoryPage) {
                    storyPage++;
                    setupScreen(5);
                    return;
                }
                if (storyChapter == 0) {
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
                if (isRowComplete(saveData[6])) {
                    clearEntries();
                    clearSelection();
                    saveOptions();

                    // Same order as in case 11: the destination is copied before
                    // snapMapView(0) resets menuViewX and menuViewY.
                    menuViewX = destX;
                    menuViewY = destY;
                    savedViewX = menuViewX;
                    savedViewY = menuViewY;

                    snapMapView(0);
                    leaveMenus = true;
                    return;
                }
                break;
            }
            case 10: {
                if (rowPromptOpen) {
                    pushMenu(10);
                    return;
                }
                if (cursorIndex != 0 && !allBitsSet(cursorIndex - 1)) {
                    break;
                }
                clearEntries();
                clearSelection();
                saveData[8] = -1;
                pushMenu(11);
                return;
            }
            case 11: {
                clearEntries();
                clearSelection();
                saveData[6] = stageRows[itemOffset + cursorIndex];
                saveData[7] = 0;
                saveData[8] = (byte) cursorIndex;
                saveOptions();
                resetDialog();

                // savedViewX and savedViewY must take the destination before snapMapView(0)
                // overwrites menuViewX and menuViewY with 176 and 0.
                menuViewX = destX;
                menuViewY = destY;
                savedViewX = menuViewX;
                savedViewY = menuViewY;
                ratingBlinking = false;

                snapMapView(0);
                leaveMenus = true;
                return;
            }
            default:
                break;
        }
    }

    private static void showStageInfo() {
        showDialog(strings[34 + stageRows[itemOffset + cursorIndex]], replacePlaceholder(strings[119], new StringBuffer().append("").append(saveData[5] + 1).toString(), 1));
        dialogHeight += getFontHeight(0) + 15;
        setDestination(704 + levelIconPos[3 * stageRows[itemOffset + cursorIndex] + 1] + (getSpriteWidth(47 + stageRows[itemOffset + cursorIndex]) >> 1),
                levelIconPos[3 * stageRows[itemOffset + cursorIndex] + 2] + (getSpriteHeight(47 + stageRows[itemOffset + cursorIndex]) >> 1), 300);
    }

    private static void showChallengeInfo() {
        showDialog(strings[34 + cursorIndex], "");
        dialogHeight += getFontHeight(0);
        setDestination(704 + levelIconPos[3 * cursorIndex + 1] + (getSpriteWidth(47 + cursorIndex) >> 1), levelIconPos[3 * cursorIndex + 2] + (getSpriteHeight(47 + cursorIndex) >> 1), 300);
        dialogTextY += 15;
        dialogHeight += 15;
        setAnchor(textBoxX, textBoxY + 15);
    }

    private static int findFreeBit(final byte row) {
        if (!isStageCleared(row, 0)) {
            return 0;
        }
        for (int found = 1; found < 8; found++) {
            if (!isStageCleared(row, found) && found - 1 != saveData[8]) {
                return found - 1;
            }
        }
        return saveData[8];
    }

    // Rows are stored as a count followed by that many entries
    private static int getRowLength(final int row) {
        int recSize;
        recSize = 0;
        int pos = 0;
        // Walks row + 1 count-prefixed rows. recSize must be read before pos moves past it, so
        // the two updates cannot swap. For {2,a,b,3,c,d,e} and row 1 this ends with recSize 3
        // and pos 7. A negative row returns 0.
        for (int i = row; i >= 0; recSize = stageRows[pos],
                pos += recSize + 1, --i) {
        }
        return recSize;
    }

    private static int getRowOffset(final int row) {
        int recSize;
        recSize = 0;
        int pos = 0;
        for (int i = row; i >= 0; recSize = stageRows[pos],
                pos += recSize + 1, --i) {
        }
        // pos is one past the row's last entry, so this is the index of its first entry: 7 - 3 = 4
        // in the example above, and 1 for row 0.
        return pos - recSize;
    }

    private static boolean isRowComplete(final int row) {
        // Bitmask in the int at offset 28. Java uses only the low five bits of the shift, so row
        // should stay in 0..31.
        if ((readInt(28) & 1 << row) != 0) return true;
        else return false;
    }

    private static boolean allBitsSet(final int row) {
        final int size = getRowLength(row);
        for (int i = 0; i < size; ++i) {
            if ((saveData[row + 12] & 1 << i) == 0) {
                return false;
            }
        }

        return true;
    }

    private static boolean isStageCleared(final int row, final int stage) {
        // saveData 12..27 holds one bitmask byte per row, indexed by row.
        if ((saveData[row + 12] & 1 << stage) != 0) return true;
        else return false;
    }

    private static void resetProgress() {
        int slot = 0;
        for (int i = 12; i < 28; ++i, ++slot) {
            saveData[i] = 0;
            final int wordOffset = slot << 1;
            saveData[40 + wordOffset] = 0;
            saveData[40 + wordOffset + 1] = 0;
            saveData[104 + wordOffset] = 0;
            saveData[104 + wordOffset + 1] = 0;
            saveData[72 + wordOffset] = 0;
            saveData[72 + wordOffset + 1] = 0;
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

        pendingNotices = 0;
        // No bonus is found any more: hide the main menu's "bonus items" (item 12).
        refreshBonusItem();
        saveOptions();
    }

    private static void drawBoard(final int boardMapX, final int boardShiftY, final int iconLevel, boolean activeState) {
        final int off = iconLevel * 3;
        final int sprite = iconLevel + 47;
        final int top = boardShiftY + (312 - menuViewY);
        int left;

        // tiles to the left of the board
        if ((left = 704 + (CENTER_X - menuViewX)) + 200 > 0) {
            for (int ty = top; ty < FULLSCREEN_HEIGHT; ty += 200) {
                int tx = left + 200;
                int tileColumn = 0;
                while (tx > 0) {
                    drawSprite(30, tx, ty, 24, tileColumn % 2 == 0 ? 4 : 0);
                    tx -= 200;
                    tileColumn++;
                }
            }
        }

        // tiles to the right of the board
        if (left + 352 < 352) {
            for (int ty = top; ty < FULLSCREEN_HEIGHT; ty += 200) {
                int tx = left + 352;
                int tileColumn = 0;
                while (tx < FULLSCREEN_WIDTH) {
                    drawSprite(30, tx, ty, 20, tileColumn % 2 == 0 ? 4 : 0);
                    tx += 200;
                    tileColumn++;
                }
            }
        }

        // tiles above the board
        if (top + 200 > 0) {
            int tx = left - 352;
            int tileColumn = 0;
            while (tx < FULLSCREEN_WIDTH) {
                for (int ty = top + 200; ty > 0; ty -= 200) {
                    drawSprite(30, tx, ty, 36, tileColumn % 2 == 0 ? 4 : 0);
                }
                tx += 200;
                tileColumn++;
            }
        }

        // tiles below the board top
        if (top < FULLSCREEN_HEIGHT) {
            int tx = left - 352;
            int tileColumn = 0;
            while (tx < FULLSCREEN_WIDTH) {
                for (int ty = top; ty < FULLSCREEN_HEIGHT; ty += 200) {
                    drawSprite(30, tx, ty, 20, tileColumn % 2 == 0 ? 4 : 0);
                }
                tx += 200;
                tileColumn++;
            }
        }

        drawSprite(46, left, top, 20, 0);

        if (menuStack[menuDepth] == 9) {
            drawSprite(sprite, left + levelIconPos[off + 1], top + levelIconPos[off + 2], 20, 0);
        }

        if (menuStack[menuDepth] == 11) {
            for (int i = 0; i < itemCount; i++) {
                drawSprite(47 + stageRows[itemOffset + i], left + levelIconPos[3 * stageRows[itemOffset + i] + 1], top + levelIconPos[3 * stageRows[itemOffset + i] + 2], 20, 0);
            }
            return;
        }
        if (menuStack[menuDepth] == 9) {
            for (int i = 0; i < itemCount; i++) {
                drawSprite(i + 47, left + levelIconPos[i * 3 + 1], top + levelIconPos[i * 3 + 2], 20, 0);
            }
        }
    }

    private static void snapMapView(final int viewMenu) {
        if (viewMenu == 12) {
            menuViewX = 264;
            menuViewY = 208;
        } else if (viewMenu == 5) {
            menuViewX = 176;
            menuViewY = 208;
        } else if (viewMenu == 11) {
            menuViewX = levelIconPos[3 * stageRows[itemOffset + cursorIndex] + 1] + (getSpriteWidth(47 + stageRows[itemOffset + cursorIndex]) >> 1);
            menuViewY = levelIconPos[3 * stageRows[itemOffset + cursorIndex] + 2] + (getSpriteHeight(47 + stageRows[itemOffset + cursorIndex]) >> 1);
        } else if (viewMenu == 9) {
            menuViewX = levelIconPos[3 * cursorIndex + 1] + (getSpriteWidth(47 + cursorIndex) >> 1);
            menuViewY = levelIconPos[3 * cursorIndex + 2] + (getSpriteHeight(47 + cursorIndex) >> 1);
        } else {
            menuViewX = 176;
            menuViewY = 0;
        }
        viewMoving = false;
    }

    // Draws the bottom arrows and the animated side arrows
    private static void drawArrows(boolean upArrow, boolean downArrow) {
        int upArrowSprite = 31;
        int downArrowSprite = 31;
        int leftArrowSprite = 32;
        int rightArrowSprite = 32;
        boolean showSideArrows = false;

        // pressed variants
        if (isKeyHeld(131072)) {
            upArrowSprite = 33;
        }
        if (isKeyHeld(131074)) {
            downArrowSprite = 33;
        }
        if (isKeyHeld(131076)) {
            leftArrowSprite = 34;
        }
        if (isKeyHeld(131078)) {
            rightArrowSprite = 34;
        }

        if (upArrow) {
            leftBtnX = 154;
            leftBtnY = 403;
            drawSprite(upArrowSprite, leftBtnX, leftBtnY, PIVOT_CENTER, 0);
        }

        if (downArrow) {
            rightBtnX = 198;
            rightBtnY = 403;
            drawSprite(downArrowSprite, rightBtnX, rightBtnY, PIVOT_CENTER, 5);
        }

        if (dialogOpen) {
            return;
        }

        final int boardRight = textBoxX + textBoxWidth;

        if (menuStack[menuDepth] != 7 && menuStack[menuDepth] != 8) {
            if (!levelLoaded && !rowPromptOpen &&
                    (menuStack[menuDepth] == 10 || menuStack[menuDepth] == 11 || menuStack[menuDepth] == 9)) {
                if ((leftArrowX = textBoxX - 22 - 18) < 9) {
                    leftArrowX = 9;
                }
                leftArrowCenterY = dialogY + (dialogHeight >> 1);
                if ((rightArrowX = boardRight + 22 + 18) > 343) {
                    rightArrowX = 343;
                }
                rightArrowCenterY = leftArrowCenterY;
                showSideArrows = true;
            } else if (levelLoaded && (inPlay || !levelLoaded) && playState == 5) {
                leftArrowX = textBoxX - 9;
                leftArrowCenterY = textBoxY + (textBoxHeight >> 1);
                rightArrowX = boardRight + 9;
                rightArrowCenterY = leftArrowCenterY;
                showSideArrows = true;
            }
        } else {
            if ((leftArrowX = textBoxX - 22 - 18) < 9) {
                leftArrowX = 9;
            }
            if (menuStack[menuDepth] == 8) {
                leftArrowCenterY = 192;
            } else {
                leftArrowCenterY = textBoxY - 26 + (textBoxHeight >> 1);
            }
            if ((rightArrowX = boardRight + 22 + 18) > 343) {
                rightArrowX = 343;
            }
            rightArrowCenterY = leftArrowCenterY;
            showSideArrows = true;
        }

        if (carouselOffset != 0) {
            showSideArrows = false;
        }

        if (showSideArrows) {
            // side arrows swing along the sine table
            rotation += frameDelta * 45 >> 5;
            int swingOffset = sineTable[rotation & 0x1ff] >> 13;
            drawSprite(leftArrowSprite, leftArrowX + swingOffset, leftArrowCenterY, PIVOT_CENTER, 0);
            drawSprite(rightArrowSprite, rightArrowX - swingOffset, rightArrowCenterY, PIVOT_CENTER, 4);
        }
    }

    private static void setDestination(int newX, int newY, int unused) {
        int dist = approxDistance(newX - menuViewX, newY - menuViewY);

        if (!(destX == newX && destY == newY) && dist >= 4) {
            accelMax = 50;
            animFromX = menuViewX;
            animFromY = menuViewY;
            destX = newX;
            destY = newY;
            moveProgress = 0;
            viewMoving = true;
        }
    }

    // Linear blend of two values, alpha in 0..256
    private static int mixValues(int fromValue, int toValue, int alpha) {
        // Alpha 0 gives fromValue and 256 gives toValue. With 200, 100 and 64
        // this gives 150 + 25 = 175. Both terms truncate, so a result can be one below exact.
        return ((256 - alpha) * fromValue >> 8) + (alpha * toValue >> 8);
    }

    private static void drawBar(int sx, int sy, int areaHeight, int perc) {
        // Centres the 15-pixel-high segments inside an areaHeight-tall area.
        int py = sy + (areaHeight - 15 >> 1);

        for (int i = 0; i < 8; ++i) {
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

        if (!menuSetupDone) {
            return 67;
        }

        // Adds one text line below the root menu, outside menuType 2, unless both levelLoaded and
        // inPlay are set.
        if (menuStack[menuDepth] != 0 && menuType != 2 && (!levelLoaded || !inPlay && levelLoaded)) {
            return 67 + getFontHeight(0);
        }

        return 67;
    }

    private static void tickAnimation() {
        animTimer += frameDelta;
        if (animTimer > 300) {
            animTimer = 0;
            isBlinkOn = !isBlinkOn;
        }
    }

    private static void refreshBonusItem() {
        if ((saveData[172] | saveData[173] << 8) != 0) {
            configShorts[172] = 0;
        } else {
            configShorts[172] = 2;
        }
    }

   private static void buildCarousel(int kind) {
      clearSelection();
      carouselKind = 0;
      int panelHeight = dialogHeight + 52 + 52;
      listItemCount = itemCount;
      if (kind == 7) {
         carouselKind = 0;
      } else if (kind == 8) {
         carouselKind = 1;
      }

      if (kind == 10) {
         carouselKind = 2;
      } else if (kind == 11) {
         carouselKind = 3;
      } else if (kind == 9) {
         carouselKind = 4;
      } else if (kind == 32) {
         carouselKind = 5;
         listItemCount = countTargets();
      }

      clearEntries();
      entriesReady = true;
      boolean hidden = false;
      Actor panel = new Actor();
      panel.type = 1;
      panel.id = carouselKind;
      panel.x = 0;
      panel.y = 0;
      panel.width = 704;
      panel.height = panelHeight;
      panel.label = "";
      panel.flags = 1;
      panel.anchor = 5;
      panel.focusable = !hidden;
      panel.hidden = hidden;
      panel.scrollState = new int[14];
      panel.scrollState[0] = listItemCount;
      panel.scrollState[1] = 1;
      panel.scrollState[2] = 0;
      panel.scrollState[5] = 0;
      panel.scrollState[8] = 0;
      panel.scrollState[3] = 500;
      panel.scrollState[4] = 0;
      panel.scrollState[6] = hidden ? 1 : 0;
      panel.scrollState[7] = 1024;
      panel.scrollState[10] = 1024;
      panel.scrollState[9] = 512;
      panel.scrollState[12] = 0;
      panel.scrollState[11] = 1;
      panel.scrollState[13] = 512;
      boolean isFixedView = false;
      panel.anchorX = panel.x;
      panel.anchorY = panel.y;
      panel.mask = 20;

      // Shift the position from the anchor according to the alignment mask
      int mask = panel.mask;
      int flags = panel.anchor;
      int alignX = 0;
      int alignY = 0;
      if ((flags & 16) == 0) {
         if ((mask & 8) != 0) {
            alignX = 2;
         }

         if ((mask & 1) != 0) {
            alignX = 1;
         }

         if ((flags & 8) != 0) {
            alignX = -alignX;
         }
      } else {
         if ((mask & 4) != 0) {
            alignX = 1;
         }

         if ((mask & 8) != 0) {
            alignX = -1;
         }
      }

      if ((flags & 32) == 0) {
         if ((mask & 32) != 0) {
            alignY = 2;
         }

         if ((mask & 2) != 0) {
            alignY = 1;
         }

         if ((flags & 2) != 0) {
            alignY = -alignY;
         }
      } else {
         if ((mask & 16) != 0) {
            alignY = 1;
         }

         if ((mask & 32) != 0) {
            alignY = -1;
         }
      }

      panel.x = panel.anchorX - (alignX * panel.width >> 1);
      panel.y = panel.anchorY - (alignY * panel.height >> 1);
      entryList[numEntries] = new Actor();
      entryList[numEntries].eventTimes = new int[12];

      for (int n = 0; n < 12; ++n) {
         entryList[numEntries].eventTimes[n] = Integer.MIN_VALUE;
      }

      Actor copy = entryList[numEntries];
      copy.type = panel.type;
      copy.id = panel.id;
      copy.index = panel.index;
      copy.anchor = panel.anchor;
      copy.mask = panel.mask;
      copy.x = panel.x;
      copy.y = panel.y;
      copy.width = panel.width;
      copy.height = panel.height;
      copy.label = panel.label;
      copy.flags = panel.flags;
      copy.focusable = panel.focusable;
      copy.hidden = panel.hidden;
      if (panel.scrollState == null) {
         copy.scrollState = null;
      } else {
         copy.scrollState = new int[panel.scrollState.length];

         for (int n = 0; n < panel.scrollState.length; ++n) {
            copy.scrollState[n] = panel.scrollState[n];
         }
      }

      entryList[numEntries].index = numEntries;
      entryList[numEntries].target = -1;
      entryList[numEntries].active = true;
      entryList[numEntries].enabled = true;
      entryList[numEntries].visible = true;
      entryList[numEntries].state = 0;
      entryList[numEntries].collidable = false;

      // The new actor goes to the front of the order
      for (int n = numEntries - 1; n >= 0; --n) {
         // drawOrder must hold at least numEntries + 1 entries.
         drawOrder[n + 1] = drawOrder[n];
      }

      drawOrder[0] = numEntries;
      entryList[numEntries].fixedView = isFixedView;
      if (!isFixedView) {
         int left = getEntryX(numEntries);
         int top = getEntryY(numEntries);
         int right = left + panel.width;
         int bottom = top + panel.height;
         // The bounds only grow here, so they enclose every actor added outside a fixed view.
         if (left < minX) {
            minX = left;
         }

         if (top < minY) {
            minY = top;
         }

         if (right > maxX) {
            maxX = right;
         }

         if (bottom > maxY) {
            maxY = bottom;
         }
      }

      // numEntries is bumped before dispatchEvent so the new actor is counted; it is then
      // addressed as numEntries - 1.
      numEntries++;
      dispatchEvent(numEntries - 1, 6, false);
      setFocus(0);
      panel.scrollState = null;
      focusEntryById(carouselKind);
      int entry = findEntryIndex(carouselKind);
      // Only the last lookup checks for -1. The first two rely on focusEntryById having made an entry
      // for carouselKind.
      entryList[entry].scrollState[3] = 800;
      int panelIndex = findEntryIndex(carouselKind);
      setEntryPosition(panelIndex, cursorIndex);
      // scrollState[4] is moved back by scrollState[3], which is 800 here.
      entryList[panelIndex].scrollState[4] -= entryList[panelIndex].scrollState[3];
      dispatchEvent(panelIndex, 11, false);
      int current = findEntryIndex(carouselKind);
      if (current != -1) {
         entryList[current].scrollState[11] = 1;
      }
   }

   private static void resetSelection() {
      clearEntries();
      clearSelection();
   }

   private static void clearSelection() {
      carouselOffset = 0;
      previousIndex = 0;
      listItemCount = 0;
   }

   private static void loadLevel() {
      levelReady = false;
      // levelNumber comes straight from save byte 6 and selects both the level resource and its
      // save bytes.
      levelNumber = saveData[6];
      loadChunk(4);
      loadStrings(4);
      objectData = loadShortBlock(configInts[22], configInts[23], configInts[24], (short[]) null);
      loadChunk(5 + levelNumber);
      targetNameBase = 181;
      // Each level resource has three offsets starting at 13 + (4 + levelNumber) * 3; level 0 uses
      // configInts[25], [26] and [27].
      levelData = loadShortBlock(configInts[13 + (4 + levelNumber) * 3], configInts[13 + ((4 + levelNumber) * 3 + 1)], configInts[13 + ((4 + levelNumber) * 3 + 2)], (short[]) null);
      levelData[4] = 1;
      levelData[5] = objectData[5];

      // Each item is a record of 9 shorts; copy type and group from its template
      for (int item = 9; item <= levelData.length - 9; item += 9) {
         int template;
         if ((template = findObjectRow(levelData[item]) * 9) >= 0) {
            levelData[item + 4] = objectData[template + 4];
            levelData[item + 5] = objectData[template + 5];
         }
      }

      targetSlots = new int[21];
   }

   private static void setupViewport() {
      // Sizes come from record 0. A level narrower than 352 or shorter than 355 is centered; a
      // width of 300 gives playLeft 26, and a height of 300 gives playTop 58.
      mapWidth = levelData[7];
      mapHeight = levelData[8] - 10;
      playLeft = 0;
      playTop = 31;
      playWidth = FULLSCREEN_WIDTH;
      playHeight = 386 - playTop;
      if (355 > levelData[8]) {
         playTop = 31 + (355 - levelData[8] >> 1);
         playHeight = levelData[8];
         mapHeight = levelData[8];
      }

      if (FULLSCREEN_WIDTH > levelData[7]) {
         playLeft = FULLSCREEN_WIDTH - levelData[7] >> 1;
         playWidth = levelData[7];
         mapWidth = levelData[7];
      }

      resetLevel();
   }

   /**
    * Rebuilds the level's runtime state from levelData. Each 9-short record holds its type at +4,
    * its group at +5 and state flags at +6 (1 removed, 2 active, 4 in play). Types 1, 2 and 8 get
    * no flags and stay out of play.
    */
   private static void resetLevel() {
      bonusDelay = 0;
      bonusItem = -1;
      bonusCycle = 0;
      idleFlag = true;
      remainingTargets = 0;
      targetsFound = 0;
      goalReached = false;
      ratingSprite = 26;
      hintSlot = -1;
      endTimer = 0;
      animTimer = 0;
      findCount = 0;
      hintsUsed = 0;
      missCount = 0;
      collectedMask = saveData[40 + (levelNumber << 1)] & 0xFF | (saveData[41 + (levelNumber << 1)] & 0xFF) << 8;
      if (saveData[7] == 1) {
         clockMs = 0;
         timeStep = 1;
      } else {
         clockMs = 299999;
         timeStep = -1;
      }

      for (int slot = 0; slot < targetSlots.length; ++slot) {
         targetSlots[slot] = -1;
      }

      int nextCollectible = 0;

      for (int item = 0; item < levelData.length; item += 9) {
         levelData[item + 6] = 0;
         if (levelData[item + 4] != 1 && levelData[item + 4] != 2 && levelData[item + 4] != 8) {
            levelData[item + 6] |= 4;
            if (levelData[item + 4] == 5) {
               levelData[item + 3] = (short) nextCollectible;
               if (!isCollected(nextCollectible)) {
                  activateItem(item);
               } else {
                  removeItem(item);
               }

               nextCollectible++;
            } else if (levelData[item + 4] == 3) {
               levelData[item + 3] = (short) nextCollectible;
               if (!isCollected(nextCollectible)) {
                  activateItem(item);
               } else {
                  removeItem(item);
               }

               nextCollectible++;
            } else if (levelData[item + 4] == 12) {
               levelData[item + 3] = (short) nextCollectible;
               if (!isCollected(nextCollectible)) {
                  activateItem(item);
               } else {
                  removeItem(item);
               }

               nextCollectible++;
            } else if (levelData[item + 4] == 13 && bonusDelay == 0) {
               if (saveData[174] < saveData[5] + 1) {
                  if ((1 << saveData[6] & (saveData[172] | saveData[173] << 8)) == 0) {
                     bonusItem = item;
                     bonusDelay = 74999 + abs(nextRandom() % 150000);
                  } else {
                     removeItem(item);
                  }
               } else {
                  removeItem(item);
               }
            } else if (levelData[item + 4] == 0 || levelData[item + 4] == 9) {
               remainingTargets++;
            }
         }
      }

      targetTotal = remainingTargets;

      for (int n = 0; n < 3; ++n) {
         pickNextTarget();
      }

      layoutTargetTicker();
      setMode(0);
      levelReady = true;
   }

   private static boolean isCollected(int collectible) {
      if ((collectedMask & 1 << collectible) != 0) {
         return true;
      } else {
         return false;
      }
   }

   private static void markCollected(int collectible) {
      collectedMask |= 1 << collectible;
      saveData[40 + (levelNumber << 1)] = (byte) collectedMask;
      saveData[41 + (levelNumber << 1)] = (byte) (collectedMask >> 8);
      saveOptions();
   }

   private static void removeItem(int item) {
      if (levelData[item + 4] == 9) {
         short group = levelData[item + 5];
         if (!noActivatableTargets()) {
            for (int other = 0; other < levelData.length; other += 9) {
               if (levelData[other + 4] == 9 && group == levelData[other + 5] && levelData[other + 6] != 1) {
                  levelData[other + 6] &= ~2;
               }
            }
         }
      }

      levelData[item + 6] = 1;
   }

   /**
    * Activates only an item that is in play, not removed and not yet active. Returns false
    * otherwise, which makes pickNextTarget pick again.
    */
   private static boolean activateItem(int item) {
      if (levelData[item + 6] != 1 && (levelData[item + 6] & 4) != 0 && (levelData[item + 6] & 2) == 0 && (levelData[item + 4] == 0
            || levelData[item + 4] == 9 || levelData[item + 4] == 5 || levelData[item + 4] == 3 || levelData[item + 4] == 12 || levelData[item + 4] == 13)) {
         levelData[item + 6] |= 2;
         // Items of type 9 are activated together with their whole group
         if (levelData[item + 4] == 9) {
            short group = levelData[item + 5];
            for (int other = 0; other < levelData.length; other += 9) {
               if (levelData[other + 4] == 9 && group == levelData[other + 5] && levelData[other + 6] != 1) {
                  levelData[other + 6] |= 2;
               }
            }
         }
         return true;
      } else {
         return false;
      }
   }

   private static boolean isActiveItem(int item) {
      if ((levelData[item + 6] & 2) != 0) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean isNotRemoved(int item) {
      if (levelData[item + 6] != 1) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * True when no type 0 or 9 item can be activated; pickNextTarget then falls back to an unshown
    * group item.
    */
   private static boolean noActivatableTargets() {
      int count = 0;
      int recordCount = levelData.length / 9;

      for (int n = 0; n < recordCount; ++n) {
         if (levelData[n * 9 + 4] == 0 || levelData[n * 9 + 4] == 9) {
            int item = n * 9;
            if ((levelData[item + 6] & 1) == 0 && (levelData[item + 6] & 4) != 0 && (levelData[item + 6] & 2) == 0 && (levelData[item + 4] == 0
                  || levelData[item + 4] == 9 || levelData[item + 4] == 5 || levelData[item + 4] == 3 || levelData[item + 4] == 12
                  || levelData[item + 4] == 13)) {
               ++count;
            }
         }
      }

      if (count == 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Takes one target off remainingTargets and shows it. addTickerTarget receives the record
    * number, while activateItem takes its offset (number * 9).
    */
   private static void pickNextTarget() {
      if (remainingTargets == 0) {
         return;
      }

      int numRecords = levelData.length / 9;
      int item = nextRandom() % numRecords;
      if (noActivatableTargets()) {
         for (int n = 0; n < numRecords; ++n) {
            if (levelData[n * 9 + 4] == 9 && isNotRemoved(n * 9)) {
               boolean shown = false;

               for (int slot = 0; slot <= targetSlots.length - 7; slot += 7) {
                  if (targetSlots[slot] != -1 && targetSlots[slot + 6] == n) {
                     shown = true;
                  }
               }

               if (!shown) {
                  --remainingTargets;
                  addTickerTarget(n);
                  return;
               }
            }
         }
      }

      // Pick random items until one can be activated
      while (true) {
         int offset = item * 9;
         boolean candidate = levelData[offset + 4] == 0;
         if (levelData[offset + 4] == 9) {
            short group = levelData[offset + 5];
            candidate = true;
            if (remainingTargets > 3) {
               for (int slot = 0; slot <= targetSlots.length - 7; slot += 7) {
                  if (targetSlots[slot] != -1 && targetSlots[slot + 3] == 9 && targetSlots[slot + 4] == group) {
                     candidate = false;
                     break;
                  }
               }
            }
         }

         if (candidate && activateItem(offset)) {
            --remainingTargets;
            addTickerTarget(item);
            return;
         }

         item = nextRandom() % numRecords;
      }
   }

   private static void openTargetList() {
      if (!levelReady) {
         return;
      }

      if (!hasFlag(64)) {
         addFlag(64);
         return;
      }

      if (targetsFound <= 15 && saveData[39] != 0) {
         if (hintSlot == -1) {
            hintSlot = nextTargetSlot(hintSlot);
         }

         showTargetHint();
         prevPlayState = playState;
         playState = 5;
         buildCarousel(32);
         hintsUsed++;
      }
   }

   private static void showTargetHint() {
      if (hintSlot == -1) {
         return;
      }

      layoutDialog(20, 0);
      showDialogInBox(replacePlaceholder(strings[174], strings[targetSlots[hintSlot]], 1), "", false, 0, 0);
      int item = findLevelObject(targetSlots[hintSlot] - targetNameBase);
      // A group item is located through findNearestObject for its group.
      if (levelData[item + 4] == 9) {
         item = findNearestObject(levelData[item + 5]);
      }

      int hintX = levelData[item + 1] + (levelData[item + 7] >> 1);
      int hintY = levelData[item + 2] + (levelData[item + 8] >> 1);
      // Sector of a 3x3 grid over the map, numbered from 1
      hintSector = 1;
      hintSector = (byte) (1 + (byte) (hintX * 3 / mapWidth));
      hintSector = (byte) (hintSector + (byte) (3 * (hintY * 3 / mapHeight)));
   }

   private static int nextTargetSlot(int slot) {
      if (slot == -1) {
         slot = 0;
      }

      int steps = 0;

      do {
         slot += 7;
         steps += 7;
         slot = slot > targetSlots.length - 7 ? 0 : slot;
         if (targetSlots[slot] != -1) {
            return slot;
         }
      } while (steps < targetSlots.length);

      return -1;
   }

   private static int countTargets() {
      int count = 0;

      for (int slot = 0; slot <= targetSlots.length - 7; slot += 7) {
         if (targetSlots[slot] != -1) {
            count++;
         }
      }

      return count;
   }

   private static int previousTargetSlot(int slot) {
      if (slot == -1) {
         slot = 0;
      }

      int steps = 0;

      do {
         slot -= 7;
         steps += 7;
         slot = slot < 0 ? targetSlots.length - 7 : slot;
         if (targetSlots[slot] != -1) {
            return slot;
         }
      } while (steps < targetSlots.length);

      return -1;
   }

   private static void updateTimer(int stepMs) {
      if (saveData[7] != 10) {
         clockMs += stepMs * timeStep;
      }

      // In countdown mode the clock is clamped at zero, and endTimer grows every tick after
      // that. The overtime flag is set only once targetsFound reaches 10.
      if (clockMs < 0) {
         clockMs = 0;
         endTimer += stepMs;
         if (targetsFound >= 10) {
            goalReached = true;
         }
      } else if (goalReached) {
         endTimer += stepMs;
      }

      if (endTimer > 1000) {
         if (goalReached) {
            enterState(3);
         } else {
            enterState(4);
         }
      }

      if (bonusItem != -1) {
         // The bonus countdown uses frameDelta rather than stepMs, and runs only while playing.
         if (isDialogClosed()) {
            bonusDelay -= frameDelta;
         }

         if (isNotRemoved(bonusItem) && bonusDelay < 0 && isDialogClosed()) {
            if (!isActiveItem(bonusItem)) {
               activateItem(bonusItem);
            }

            bonusCycle += frameDelta;
            if (bonusCycle > 15000) {
               if (idleFlag) {
                  idleFlag = false;
               }

               if (bonusCycle > 18000) {
                  bonusCycle = 0;
                  idleFlag = true;
               }
            }
         }
      }
   }

    private static void drawWorld() {
        if (levelData[2] + offY > playTop || levelData[1] + offX > playLeft) drawFixedBackground();

        for (int d = 0; d < levelData.length; d += 9) {
            if (levelData[d + 6] != 1) {
                final int objLeft = levelData[d + 1] + offX;
                final int objTop = levelData[d + 2] + offY;
                final int objRight = objLeft + levelData[d + 7];
                final int objBottom = objTop + levelData[d + 8];
                int shakeX = 0;
                int shakeY = 0;
                if (objLeft > FULLSCREEN_WIDTH || objTop > FULLSCREEN_HEIGHT || objRight < 0 || objBottom < 0) continue;
                if (bonusItem != -1 && isActiveItem(bonusItem) && levelData[d + 4] == 13) {
                    // shake the highlighted objects once bonusCycle is high enough
                    if (bonusCycle > 15000) {
                        shakeX = nextRandom() % 5;
                        shakeY = nextRandom() % 5;
                    }
                    drawSprite(levelData[d], objLeft + shakeX, objTop + shakeY, 20, 0);
                } else
                    drawSprite(levelData[d], objLeft, objTop, 20, 0);
            }
        }
        String hudText = "";
        for (int k = 0; k < FULLSCREEN_WIDTH; k += 90) drawSprite(54, k, 0, 20, 0);
        if (messageBoxOpen) {
            for (int k = 0; k < FULLSCREEN_WIDTH; k += 90) drawSprite(55, k, FULLSCREEN_HEIGHT, 36, 0);
        } else {
            int midWidth = 24 + getTextWidth(0, "15");
            if (saveData[7] == 1)
                midWidth = getTextWidth(0, "" + targetTotal) << 1;
            int midX = CENTER_X;
            int leftX = CENTER_X - (midWidth >> 1);
            int rightX = CENTER_X + (midWidth >> 1);
            if (rightX + getTextWidth(0, "0:00") + 11 > 302) {
                rightX = 308 - getTextWidth(0, "0:00") - 6 - 22;
                midX = rightX - (midWidth >> 1);
                leftX = midX - (midWidth >> 1);
            }
            int textY = 386;
            setClipRect(leftX, 386, rightX - leftX, 416);
            for (int k = leftX; k < rightX; k += 90) drawSprite(55, k, FULLSCREEN_HEIGHT, 36, 0);
            setClipRect(0, 0, FULLSCREEN_WIDTH, FULLSCREEN_HEIGHT);
            drawSprite(56, leftX, FULLSCREEN_HEIGHT, 40, 0);
            drawSprite(57, rightX, FULLSCREEN_HEIGHT, 36, 0);
            final int rightEdgeX = midX + (midWidth >> 1) + 11;
            final int leftEdgeX = midX - (midWidth >> 1) - 11;
            drawSprite(56, rightEdgeX, FULLSCREEN_HEIGHT, 36, 0);
            drawSprite(57, leftEdgeX, FULLSCREEN_HEIGHT, 40, 0);
            int rightTileX = rightEdgeX + 11;
            int leftTileX = leftEdgeX - 11;
            while (rightTileX < FULLSCREEN_WIDTH) {
                drawSprite(55, rightTileX, FULLSCREEN_HEIGHT, 36, 0);
                drawSprite(55, leftTileX, FULLSCREEN_HEIGHT, 40, 0);
                rightTileX += 90;
                leftTileX -= 90;
            }
            if (saveData[7] != 0 && saveData[7] != 10) {
                if (saveData[7] == 1) {
                    textY = 386 + (30 - getFontHeight(0) >> 1);
                    hudText = replacePlaceholder(strings[74], "" + targetsFound, 1);
                    hudText = replacePlaceholder(hudText, "" + targetTotal, 2);
                    graphics.setColor(15266809);
                    drawText(0, hudText, midX, textY, 17);
                }
            } else {
                drawSprite(ratingSprite, midX - (midWidth >> 1), 401, 6, 0);
                textY = 401 - (getFontHeight(0) >> 1);
                graphics.setColor(15266809);
                drawText(0, "" + targetsFound, midX + 11, textY + (getFontHeight(0) >> 1) - (getFontHeight(0) >> 1), 17);
            }
            // When saveData[7] is 10, hudText stays empty, so no clock is drawn.
            if (saveData[7] != 10) {
                final int minutes = clockMs / 1000 / 60;
                final int secs = clockMs / 1000 % 60;
                hudText = replacePlaceholder(strings[176], "" + minutes, 1);
                if (secs < 10)
                    hudText = replacePlaceholder(hudText, "0" + secs, 2);
                else
                    hudText = replacePlaceholder(hudText, "" + secs, 2);
            }
            final int clockX = rightEdgeX + (FULLSCREEN_WIDTH - rightEdgeX - 44 - getTextWidth(0, "1:00") >> 1);
            final String countText = "" + saveData[39];
            final int countX = (leftEdgeX - 28 - getTextWidth(0, countText) >> 1) + 28;
            graphics.setColor(15266809);
            drawText(0, countText, countX, textY, 20);
            drawText(0, hudText, clockX, textY, 20);
        }

        if (!messageBoxOpen) {
            drawTargetTicker();
        }
    }

    private static void addTickerTarget(final int targetRecord) {
        for (int i = 0; i <= targetSlots.length - 7; i += 7) {
            if (targetSlots[i] == -1) {
                targetSlots[i + 2] = tickerEndX();
                targetSlots[i] = targetNameBase + findRecordTemplate(targetRecord);
                targetSlots[i + 1] = getTextWidth(0, strings[targetSlots[i]]) << 8;
                targetSlots[i + 3] = levelData[targetRecord * 9 + 4];
                targetSlots[i + 4] = levelData[targetRecord * 9 + 5];
                targetSlots[i + 5] = -1;
                targetSlots[i + 6] = targetRecord;
                break;
            }
        }
    }

    private static int tickerEndX() {
        int endPos = 0;
        for (int i = 0; i <= targetSlots.length - 7; i += 7)
            if (targetSlots[i] != -1 && endPos < targetSlots[i + 2] + (targetSlots[i + 1] + 12288))
                endPos = targetSlots[i + 2] + (targetSlots[i + 1] + 12288);
        if (endPos == 0) return 90112;
        return endPos;
    }

    private static int leftmostTickerSlot() {
        int leftmostX = Integer.MAX_VALUE;
        int leftmostSlot = -1;
        for (int i = 0; i <= targetSlots.length - 7; i += 7)
            if (targetSlots[i] != -1 && targetSlots[i + 2] < leftmostX) {
                leftmostX = targetSlots[i + 2];
                leftmostSlot = i;
            }
        return leftmostSlot;
    }

    private static void layoutTargetTicker() {
        int totalWidth = 0;
        targetsCentred = false;
        for (int i = 0; i <= targetSlots.length - 7; i += 7)
            if (targetSlots[i] != -1) totalWidth += (targetSlots[i + 1] >> 8) + 48;
        if (FULLSCREEN_WIDTH > totalWidth) {
            final int usedWidth = totalWidth - ((aidMode != 0) ? 96 : 48);
            // There is one slot per entry, so targetSlots may hold at most 3 entries (21 ints).
            final int[] newPos = new int[3];
            final int startX = (FULLSCREEN_WIDTH - usedWidth >> 1);
            int firstSlot = leftmostTickerSlot();
            newPos[firstSlot / 7] = startX << 8;
            int nextX = startX + ((targetSlots[firstSlot + 1] >> 8) + 48);
            final int entryCount = countTargets();
            int placedSlot = firstSlot;
            // place the remaining entries in order of their current position
            for (int j = 0; j < entryCount - 1; ++j) {
                final int currentSlot = placedSlot;
                int nearestX = targetSlots[currentSlot + 2];
                int nearestSlot = currentSlot;
                for (int k = 0; k <= targetSlots.length - 7; k += 7)
                    if (currentSlot != k && targetSlots[k] != -1 && targetSlots[k + 2] > targetSlots[currentSlot + 2])
                        if (nearestSlot == currentSlot) {
                            nearestX = targetSlots[k + 2];
                            nearestSlot = k;
                        } else if (nearestX > targetSlots[k + 2]) {
                            nearestX = targetSlots[k + 2];
                            nearestSlot = k;
                        }
                newPos[(placedSlot = nearestSlot) / 7] = nextX << 8;
                nextX += (targetSlots[placedSlot + 1] >> 8) + 48;
            }
            for (int j = 0; j <= targetSlots.length - 7; j += 7)
                if (targetSlots[j] != -1) targetSlots[j + 2] = newPos[j / 7];
            targetsCentred = true;
        }
    }

    private static void drawTargetTicker() {
        boolean compassDrawn = false;
        final int headSlot = leftmostTickerSlot();
        int lastX = 0;
        int lastSlot = -1;
        for (int i = 0; i <= targetSlots.length - 7; i += 7)
            if (targetSlots[i] != -1 && lastX < targetSlots[i + 2]) {
                lastX = targetSlots[i + 2];
                lastSlot = i;
            }
        final int tailX = tickerEndX() >> 8;
        int compassSlot = -1;
        boolean iconsVisible = false;
        if (aidMode != 0) {
            // blink during the last seconds of the mode
            if (40000 - aidTimer < 8000)
                iconsVisible = isBlinkOn;
            else
                iconsVisible = true;
        }
        for (int j = 0; j <= targetSlots.length - 7; j += 7)
            if (targetSlots[j] != -1) {
                graphics.setColor(15266809);
                if (aidMode == 1 && targetSlots[j + 5] != -1) {
                    if (iconsVisible)
                        drawSprite(targetSlots[j + 5], (targetSlots[j + 2] >> 8) - 24, 15, PIVOT_CENTER, 0);
                } else if (aidMode == 2 && !compassDrawn && targetSlots[j + 5] != -1) {
                    graphics.setColor(16768916);
                    if (iconsVisible)
                        drawSprite(73, (targetSlots[j + 2] >> 8) - 24, 15, PIVOT_CENTER, 0);
                    final int compassX = cursorPosX >> 8;
                    final int compassY = cursorPosY >> 8;
                    drawSprite(74, compassX, compassY, PIVOT_CENTER, 0);
                    final int angle = targetSlots[j + 5] + 256 & 0x1ff;
                    int transform = 0;
                    final int compassFrame = angle / 14 % 9;
                    if (angle >= 126 && angle < 252)
                        transform = 3;
                    if (angle >= 252 && angle < 378)
                        transform = 2;
                    if (angle >= 378 && angle < 504)
                        transform = 1;
                    drawSprite(compassFrame + 76, compassX, compassY, PIVOT_CENTER, transform);
                    drawSprite(75, compassX, compassY, PIVOT_CENTER, 0);
                    compassSlot = j;
                    compassDrawn = true;
                } else if (!targetsCentred || j != headSlot)
                    if (headSlot != lastSlot)
                        drawSprite(58, (targetSlots[j + 2] >> 8) - 24, 15, PIVOT_CENTER, 0);
                drawText(0, strings[targetSlots[j]], targetSlots[j + 2] >> 8, 15 - (getFontHeight(0) >> 1), 20);
                if (tailX - 48 < FULLSCREEN_WIDTH && headSlot == j && !targetsCentred) {
                    drawText(0, strings[targetSlots[j]], tailX, 15 - (getFontHeight(0) >> 1), 20);
                    if (aidMode != 0 && targetSlots[j + 5] != -1)
                        if (aidMode == 1)
                            drawSprite(targetSlots[j + 5], tailX - 24, 15, PIVOT_CENTER, 0);
                        else if (j == compassSlot)
                            drawSprite(73, tailX - 24, 15, PIVOT_CENTER, 0);
                        else
                            drawSprite(58, tailX - 24, 15, PIVOT_CENTER, 0);
                    else
                        drawSprite(58, tailX - 24, 15, PIVOT_CENTER, 0);
                }
                if (!targetsCentred) {
                    targetSlots[j + 2] -= 15800 * frameDelta >> 10;
                    if (targetSlots[j + 2] < -(targetSlots[j + 1] + 12288))
                        targetSlots[j + 2] = tickerEndX();
                }
            }
    }

    private static void updateTargets() {
        // setMode resets aidTimer, so the nested updateTargets call does not switch modes again.
        if ((aidTimer += frameDelta) > 40000)
            setMode(0);
        tickAnimation();
        if (aidMode == 1) {
            for (int k = 0; k <= targetSlots.length - 7; k += 7) {
                if (targetSlots[k + 5] == -1)
                    continue;
                final int objRec = findLevelObject(targetSlots[k] - targetNameBase);
                if (levelData[objRec + 4] == 9) {
                    final short groupId = levelData[objRec + 5];
                    int nearestDist = 16777215;
                    for (int j = 0; j < levelData.length; j += 9) {
                        if (levelData[j + 4] == 9 && groupId == levelData[j + 5] && (levelData[j + 6] & 0x2) != 0x0) {
                            final int memberX = levelData[j + 1] + (levelData[j + 7] >> 1);
                            final int memberY = levelData[j + 2] + (levelData[j + 8] >> 1);
                            int memberDist;
                            if ((memberDist = approxDistance(memberX - ((cursorPosX >> 8) - offX), memberY - ((cursorPosY >> 8) - offY))) < nearestDist)
                                nearestDist = memberDist;
                        }
                    }
                    targetSlots[k + 5] = distanceToIcon(nearestDist);
                } else {
                    final int objX = levelData[objRec + 1] + (levelData[objRec + 7] >> 1);
                    final int objY = levelData[objRec + 2] + (levelData[objRec + 8] >> 1);
                    final int relX = objX - ((cursorPosX >> 8) - offX);
                    final int relY = objY - ((cursorPosY >> 8) - offY);
                    targetSlots[k + 5] = distanceToIcon(approxDistance(relX, relY));
                }
            }
        } else if (aidMode == 2) {
            for (int k = 0; k < targetSlots.length; k += 7) {
                if (targetSlots[k + 5] != -1) {
                    int aimRec = findLevelObject(targetSlots[k] - targetNameBase);
                    if (levelData[aimRec + 4] == 9)
                        aimRec = findNearestObject(levelData[aimRec + 5]);
                    final int aimX = levelData[aimRec + 1] + (levelData[aimRec + 7] >> 1);
                    final int aimY = levelData[aimRec + 2] + (levelData[aimRec + 8] >> 1);
                    final int aimDx = (cursorPosX >> 8) - offX - aimX;
                    final int aimDy = (cursorPosY >> 8) - offY - aimY;
                    final int aimDist = approxDistance(aimDx, aimDy);
                    final int safeDist = (aimDist == 0) ? 1 : aimDist;
                    // Since safeDist cancels, this equals aimDx << 7 as long as aimDx * safeDist * 128
                    // fits in an int. cosValue then holds dx / distance scaled by 16384, so sineTable has to
                    // use the same scale.
                    final int scaledDx = (aimDx * safeDist << 7) / safeDist;
                    final int cosValue = (scaledDx << 7) / safeDist;
                    int bestDiff = Integer.MAX_VALUE;
                    int bestAngle = 0;
                    // find the angle whose table value is closest to the direction
                    for (int l = 0; l < 512; ++l) {
                        final int tryAngle = l & 0x1ff;
                        final int cosIndex = tryAngle + 128 & 0x1ff;
                        final int diff = abs(sineTable[cosIndex] - cosValue);
                        if (diff < bestDiff) {
                            bestDiff = diff;
                            bestAngle = l;
                        }
                    }
                    targetSlots[k + 5] = bestAngle;
                    if (aimDy > 0)
                        targetSlots[k + 5] = 256 + (256 - targetSlots[k + 5]);
                    // Only the first entry with a target gets a direction, and drawTargetTicker draws
                    // the compass only once.
                    break;
                }
            }
        }
    }

    private static int distanceToIcon(final int pixelDistance) {
        int bucket = (levelData[7] - 117) / 9;
        if (pixelDistance < 117) {
            return 59 + pixelDistance / 23;
        }
        if ((bucket = pixelDistance / bucket) > 9) bucket = 9;
        return 72 - (9 - bucket);
    }

    private static int findNearestObject(final int wantedGroup) {
        int bestDist = 16777215;
        int bestRec = -1;
        for (int i = 0; i < levelData.length; i += 9)
            if (levelData[i + 4] == 9 && wantedGroup == levelData[i + 5] && (levelData[i + 6] & 0x2) != 0x0) {
                final int candX = levelData[i + 1] + (levelData[i + 7] >> 1);
                final int candY = levelData[i + 2] + (levelData[i + 8] >> 1);
                int candDist;
                if ((candDist = approxDistance(candX - ((cursorPosX >> 8) - offX), candY - ((cursorPosY >> 8) - offY))) < bestDist) {
                    bestDist = candDist;
                    bestRec = i;
                }
            }
        return bestRec;
    }

    private static boolean setMode(final int newMode) {
        aidTimer = 0;
        if ((aidMode = newMode) != 0)
            for (int i = 0; i < targetSlots.length; i += 7)
                if (targetSlots[i] != -1) targetSlots[i + 5] = newMode;
        updateTargets();
        return true;
    }

    private static int findRecordTemplate(final int recordNo) {
        return findObjectRow(levelData[recordNo * 9]);
    }

    private static int findLevelObject(final int templateRow) {
        // targetSlots[k] - targetNameBase is the objectData row. This returns the first marked level
        // record with that row's sprite id, or -1.
        for (int i = 0; i <= levelData.length - 9; i += 9)
            if (isActiveItem(i) && levelData[i] == objectData[templateRow * 9])
                return i;
        return -1;
    }

    private static int findObjectRow(final int templateSprite) {
        for (int i = 0; i <= objectData.length - 9; i += 9)
            if (objectData[i] == templateSprite) return i / 9;
        return -1;
    }

    private static void resetCamera() {
        cursorSprite = 52;
        // mapWidth << 7 is half the world width in 8-bit fixed point, so the camera starts
        // centred.
        cameraPosX = mapWidth << 7;
        cameraPosY = mapHeight << 7;
        speedBoostX = 0;
        speedBoostY = 0;
        rapidTapCount = 0;
        lastTapTime = 0;
        lockStartTime = 0;
        tapLocked = false;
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
        centerX = playLeft + (playWidth >> 1);
        centerY = playTop + (playHeight >> 1);
        heldDirs = 0;
        dirPressTime = playTime;
        // positions below are fixed point with 8 fractional bits
        cameraMaxX = (mapWidth - centerX + playLeft << 8);
        cameraMaxY = (mapHeight - centerY + playTop << 8);
        // Example: playLeft 0, width 352 and world 1000 give a centre of 176 and a range from 176
        // << 8 to 824 << 8.
        cameraMinX = (centerX - playLeft << 8);
        cameraMinY = (centerY - playTop << 8);
        cursorMinX = (playLeft << 8);
        cursorMaxX = (playLeft + playWidth << 8);
        cursorMinY = (playTop << 8);
        cursorMaxY = (playTop + playHeight << 8);
        cursorPosX = (centerX << 8);
        cursorPosY = (centerY << 8);
        updateCamera();
    }

    private static void handleKeyRelease(final int releasedKey) {
        if (isActionPressed(releasedKey, 131076))
            if ((heldDirs & 0xFE) != 0x0) heldDirs &= 0xFE;
            else brakeX = moveSpeedCap;
        if (isActionPressed(releasedKey, 131078))
            if ((heldDirs & 0xFD) != 0x0) heldDirs &= 0xFD;
            else brakeX = moveSpeedCap;
        if (isActionPressed(releasedKey, 131072))
            if ((heldDirs & 0xFB) != 0x0) heldDirs &= 0xFB;
            else brakeY = moveSpeedCap;
        if (isActionPressed(releasedKey, 131074))
            if ((heldDirs & 0xF7) != 0x0) heldDirs &= 0xF7;
            else brakeY = moveSpeedCap;
    }

    private static boolean updateCamera() {
        moveSpeedCap = frameDelta * accelMax >> 5;
        if (moveSpeedCap > speedMax) moveSpeedCap = speedMax;
        moveStep = frameDelta * frictionRate >> 4;
        if (moveStep > frictionMax) moveStep = frictionMax;

        if (heldDirs > 0 && playTime - dirPressTime > 10) applyMotion(heldDirs);

        if (brakeX != 0) {
            brakeX += moveStep << 2;
            if (moveSpeedCap + speedBoostX <= brakeX) {
                brakeX = 0;
                speedBoostX = 0;
                if ((heldDirs & 0x1) != 0x0) heldDirs &= 0xFE;
                if ((heldDirs & 0x2) != 0x0) heldDirs &= 0xFD;
            }
        }
        if (brakeY != 0) {
            brakeY += moveStep << 2;
            if (moveSpeedCap + speedBoostY <= brakeY) {
                brakeY = 0;
                speedBoostY = 0;
                heldDirs &= 0xFB;
                heldDirs &= 0xF7;
            }
        }
        // This keeps the view centre at least half a view from each world edge. The upper bound is
        // exclusive, hence cameraMaxX - 1.
        if (cameraPosX < cameraMinX) cameraPosX = cameraMinX;
        if (cameraPosX >= cameraMaxX) cameraPosX = cameraMaxX - 1;
        if (cameraPosY < cameraMinY) cameraPosY = cameraMinY;
        if (cameraPosY >= cameraMaxY) cameraPosY = cameraMaxY - 1;
        offX = centerX - (cameraPosX >> 8);
        offY = centerY - (cameraPosY >> 8);

        if (tapLocked && playTime - lockStartTime > 3000) {
            tapLocked = false;
            rapidTapCount = 0;
            cursorSprite = 52;
        }
        return true;
    }

    private static void applyMotion(final int moveDirs) {
        final int speedX = moveSpeedCap + speedBoostX - brakeX;
        final int speedY = moveSpeedCap + speedBoostY - brakeY;
        if ((moveDirs & 0x1) != 0x0) {
            if ((cursorPosX -= speedX) < centerX << 8 && (cameraPosX -= speedX) > cameraMinX) cursorPosX += speedX;

            if (cameraPosX > cameraMinX) speedBoostX += moveStep;

            if (cursorPosX < cursorMinX) cursorPosX = cursorMinX;
        }
        if ((moveDirs & 0x2) != 0x0) {
            if ((cursorPosX += speedX) > centerX << 8 && (cameraPosX += speedX) < cameraMaxX) cursorPosX -= speedX;

            if (cameraPosX < cameraMaxX) speedBoostX += moveStep;

            if (cursorPosX > cursorMaxX) cursorPosX = cursorMaxX;
        }
        if ((moveDirs & 0x4) != 0x0) {
            if ((cursorPosY -= speedY) < centerY << 8 && (cameraPosY -= speedY) > cameraMinY) cursorPosY += speedY;

            if (cameraPosY > cameraMinY) speedBoostY += moveStep;

            if (cursorPosY < cursorMinY) cursorPosY = cursorMinY;
        }
        if ((moveDirs & 0x8) != 0x0) {
            if ((cursorPosY += speedY) > centerY << 8 && (cameraPosY += speedY) < cameraMaxY) cursorPosY -= speedY;

            if (cameraPosY < cameraMaxY) speedBoostY += moveStep;
            if (cursorPosY > cursorMaxY) cursorPosY = cursorMaxY;
        }
    }

    private static void exitLevel() {
        menuViewX = savedViewX;
        menuViewY = savedViewY;
        backPressed = true;
        leaveLevel = true;
    }

	private static void enterState(int state) {
		clearKeyState();
		resetDialog();
		prevPlayState = playState;
		playState = state;
		switch (state) {
		case 0:
			if (prevPlayState != 5) {
				setupViewport();
				resetCamera();
			}
			addFlag(8);
			break;
		
		case 1:
			if (prevPlayState != 5) {
				setupViewport();
				resetCamera();
			}
			addFlag(16);
			break;
		
		case 7:
			cursorIndex = saveData[5];
			if (saveData[7] == 1) {
				queuedMenu = 9;
			} else {
				queuedMenu = 11;
			}
			
			exitLevel();
			break;
			
		case 3:
			if (saveData[7] == 0 || saveData[7] == 10) {
				if (missCount == 0) {
					unlockAchievement(25);
				}
				
				oldRating = 0;
				String ratingText = "";
				String ratingIcon = "";
				// The rating comes from the number of finds: 15 gives 3, 13-14 gives 2, and fewer
				// gives 1. raiseStageRating keeps only the highest rating reached.
				if (targetsFound >= 15) {
					ratingText = strings[179];
					ratingIcon = "\u001916:";
					raiseStageRating(saveData[5], saveData[8], 3);
				} else if (targetsFound >= 13) {
					ratingText = strings[178];
					ratingIcon = "\u001915:";
					raiseStageRating(saveData[5], saveData[8], 2);
				} else {
					ratingText = strings[177];
					ratingIcon = "\u001914:";
					raiseStageRating(saveData[5], saveData[8], 1);
				}
				
				showDialog(replacePlaceholder(replacePlaceholder(strings[171], ratingText, 1), ratingIcon, 2), "");
				if (targetsFound >= 15) {
					saveData[38]++;
					if (saveData[38] == 50) {
						unlockAchievement(31);
					}
					
					if (clockMs < 10000) {
						unlockAchievement(24);
					}
				}
				
				// Records the cleared bit saveData[8] for level saveData[5]. ratingBlinking is set
				// only on the first clear.
				if (!isStageCleared(saveData[5], saveData[8])) {
					saveData[saveData[5] + 12] = (byte) (saveData[saveData[5] + 12] | 1 << saveData[8]);
					saveOptions();
					ratingBlinking = true;
				} else {
					ratingBlinking = false;
				}
				
				if (allBitsSet(saveData[5])) {
					if (!isRowComplete(saveData[5])) {
						writeInt(28, readInt(28) | 1 << saveData[5]);
						saveOptions();
						addFlag(4);
						if ((saveData[152 + saveData[5]] + hintsUsed) == 0) {
							unlockAchievement(33);
						}
					}
					
					if (saveData[11] > 0) {
						stateAfterResult = 7;
					} else if ((saveData[5] + 1) == 4) {
						unlockAchievement(29);
						stateAfterResult = 6;
					} else if (saveData[37] < (saveData[5] + 1)) {
						saveData[37] = (byte) (saveData[5] + 1);
						saveOptions();
						stateAfterResult = 11;
					} else {
						stateAfterResult = 7;
					}
				} else {
					// Until the level is fully cleared, hintsUsed accumulates per level.
					// Achievement 33 requires this total to be zero.
					saveData[152 + saveData[5]] = (byte) (saveData[152 + saveData[5]] + hintsUsed);
					saveOptions();
					stateAfterResult = 7;
				}
			} else if (saveData[7] == 1) {
				// Best time in seconds, stored as two bytes
				int bestTime = (short) ((saveData[104 + (levelNumber << 1) + 1] & 255) << 8
									| saveData[104 + (levelNumber << 1)] & 255);
				short newTime = (short) (clockMs / 1000);
				String timeText = "";
				if ((newTime / 60) < 10) {
					timeText = replacePlaceholder(strings[173], "0" + (newTime / 60), 1);
				} else {
					timeText = replacePlaceholder(strings[173], "" + (newTime / 60), 1);
				}
				
				if ((newTime % 60) < 10) {
					timeText = replacePlaceholder(timeText, "0" + (newTime % 60), 2);
				} else {
					timeText = replacePlaceholder(timeText, "" + (newTime % 60), 2);
				}
				
				showDialog(timeText, "");
				if (newTime < bestTime || bestTime <= 0) {
					saveData[104 + (levelNumber << 1)] = (byte) newTime;
					saveData[104 + (levelNumber << 1) + 1] = (byte) (newTime >> 8);
					saveOptions();
				}
				
				saveData[136 + levelNumber] = (byte) (saveData[136 + levelNumber] + 1);
				saveOptions();
				if (saveData[136 + levelNumber] > 4) {
					unlockAchievement(27);
				}
				
				if (newTime < 300) {
					unlockAchievement(32);
				}
				
				if (missCount == 0) {
					unlockAchievement(25);
				}
				
				unlockAchievement(26);
				boolean allTimesSet = true;
				for (int i = 0; i < 4 && allTimesSet == true; i++) {
					short best = (short) ((saveData[104 + (i << 1) + 1] & 255) << 8 | saveData[104 + (i << 1)] & 255);
					if (best <= 0) {
						allTimesSet = false;
					}
				}
				
				if (allTimesSet) {
					unlockAchievement(28);
				}
				
				stateAfterResult = 7;
			}
			
			break;
			
		case 11:
			saveData[5] = (byte) (saveData[5] + 1);
			saveData[10] = 0;
			saveOptions();
			storyPage = 0;
			cursorIndex = saveData[5];
			storyChapter = saveData[5];
			stateAfterResult = 7;
			queuedMenu = 5;
			exitLevel();
			break;
		
		case 4:
			cursorIndex = saveData[5];
			showDialog(strings[172], "");
			break;
			
		case 6:
			leftSoftKey = 3;
			showDialog(strings[175], "");
			saveData[11] = 1;
			saveOptions();
			break;
		
		// The notification overlays the current screen, so playState is restored to the state
		// it interrupted.
		case 9:
			notificationOpen = true;
			playState = prevPlayState;
			String noticeText = "";
			if (getLowestFlag() == 67108864) {
				noticeText = replacePlaceholder(strings[79], strings[80 + saveData[6]], 1);
			} else {
				noticeText = strings[flagToIndex(getLowestFlag())];
			}
			
			showDialog(noticeText, "");
			break;
		}
		if (state == 3 || state == 4 || state == 6) {
			stateDialog = message;
		}
	}

	// Stores a 2-bit value per slot, keeping only the highest one reached
	private static void raiseStageRating(int ratingRow, int stageSlot, int newRating) {
		// Reads a 16-bit little-endian word from saveData[ratingRow * 2 + 72] and the byte after it
		// and extracts the 2-bit field at bit stageSlot * 2. For example, stageSlot 2 gives bits 4-5.
		// oldRating keeps the stored value even when the method returns early.
		oldRating = (short) (((short) (saveData[(ratingRow << 1) + 72] & 255 | saveData[(ratingRow << 1) + 72 + 1] << 8)
							    >> (stageSlot << 1))
							  & 3);
		
		if (oldRating >= newRating) {
			return;
		}
		
		// Clears the 2-bit field with the mask 65535 ^ (3 << stageSlot * 2). For example, stageSlot 1
		// gives the mask 0xFFF3; the other fields in the word are kept.
		short clearedWord, packedWord;
		clearedWord = (short) ((packedWord = (short) (saveData[(ratingRow << 1) + 72] & 255 | saveData[(ratingRow << 1) + 72 + 1]
								 << 8))
						& (65535 ^ 3 << (stageSlot << 1)));

		packedWord = (short) (clearedWord | newRating << (stageSlot << 1));
		saveData[(ratingRow << 1) + 72] = (byte) packedWord;
		saveData[(ratingRow << 1) + 72 + 1] = (byte) (packedWord >> 8);
	}

	private static boolean hasFlag(int flag) {
		return (readInt(168) & flag) != 0 ? true : false;
	}

	private static void addFlag(int flag) {
		int foundFlags;
		
		// Flags are stored permanently in the int at 168 and queued in pendingNotices for
		// notification. Most flags are queued only the first time. The three listed flags are
		// queued again every time they are added.
		if (((foundFlags = readInt(168)) & flag) != 0 && !(flag == 0x4000000 || flag == 0x8000000 || flag == 0x10000000)) {
			return;
		}

		writeInt(168, foundFlags | flag);
		saveOptions();
		pendingNotices |= flag;
	}

	private static boolean isDialogClosed() {
		if (!messageBoxOpen) {
			return true;
		}
		
		return false;
	}

	private static int getLowestFlag() {
		for (int i = 0; i < 30; i++) {
			if ((pendingNotices & 1 << i) != 0) {
				return 1 << i;
			}
		}
		
		return 0;
	}

	private static int flagToIndex(int val) {
		for (int i = 0; i < 30; i++) {
			if ((1 << i) == val) {
				return i + 50;
			}
		}
		
		return 0;
	}

	private static void handleKey(int keyCode) {
		int key = keyCode;
		if (notificationOpen) {
			if (isActionPressed(keyCode, 43)) {
				returnToMenus();
			} else if (isActionPressed(keyCode, 262152)) {
				resetDialog();
				if ((pendingNotices & 64) != 0) {
					openTargetList();
				}
				
				keyCode = getLowestFlag();
				pendingNotices &= ~keyCode;
				if (getLowestFlag() != 0) {
					enterState(9);
				} else {
					notificationOpen = false;
				}
				
				if (playState == 3 && getLowestFlag() == 0) {
					enterState(stateAfterResult);
				}
			}
			
			return;
		}
		
		switch (playState) {
		case 0:
		case 1:
		case 10:
			if (isActionPressed(key, 131084)) {
				switch (playState) {
				case 0:
				case 1:
				case 10:
					// Taps less than 2000 ticks apart count as rapid, and a target hit resets the
					// count. The fifth rapid tap sets tapLocked, and taps are ignored while it is
					// set.
					if (playTime - lastTapTime < 2000) {
						rapidTapCount++;
						if (rapidTapCount > 4) {
							tapLocked = true;
							lockStartTime = playTime;
							cursorSprite = 53;
						}
					}

					if (!tapLocked) {
						// cursorPosX and cursorPosY are shifted right by 8, dropping the low byte, before
						// the offset is subtracted. levelData holds 9-short records: [1] and [2]
						// are position, [7] and [8] are size, [3] is the mark bit, [4] is the
						// type, and [5] is the id. The scan runs backwards, so a later record wins
						// where records overlap, and points on an edge miss.
						int xMarker = (cursorPosX >> 8) - offX;
						int yMarker = (cursorPosY >> 8) - offY;
						keyCode = (-1);
						
						for (int i = levelData.length - 9; i >= 0; i -= 9) {
							if (isActiveItem(i) && xMarker > levelData[i + 1]
					               && xMarker < levelData[i + 1] + levelData[i + 7]
					               && yMarker > levelData[i + 2]
                                   && yMarker < levelData[i + 2] + levelData[i + 8]) {
								keyCode = i;
								break;
							}
						}
						
						targetHit:
						if (keyCode != (-1)) {
							rapidTapCount = 0;
							if (levelData[keyCode + 4] == 12 && !hasFlag(128)) {
								addFlag(128);
							} else if (levelData[keyCode + 4] == 3 && !hasFlag(256)) {
								addFlag(256);
							} else if (levelData[keyCode + 4] == 13) {
								// Type 13 completes bonusItem rather than the tapped record.
								// It also adds bit saveData[6] to the 16-bit mask in
								// saveData[172..173] and skips the normal find handling.
								removeItem(bonusItem);
								addFlag(67108864);
								
								int foundVal;
								foundVal = 1 << saveData[6];
								saveData[172] |= (byte) foundVal;
								saveData[173] |= (byte) (foundVal >> 8);
								saveData[174] = (byte) (saveData[5] + 1);
								saveOptions();
								bonusCycle = 0;
								bonusItem = (-1);
								break targetHit;
							}
							
							removeItem(keyCode);
							if (levelData[keyCode + 4] == 5) {
								saveData[39]++;
								markCollected(levelData[keyCode + 3]);
							} else if (levelData[keyCode + 4] == 3) {
								markCollected(levelData[keyCode + 3]);
								setMode(2);
							} else if (levelData[keyCode + 4] == 12) {
								markCollected(levelData[keyCode + 3]);
								setMode(1);
								layoutTargetTicker();
							} else {
								for (int j = 0; j <= targetSlots.length - 7; j += 7) {
					                 if (targetSlots[j] != (-1)) {
					                	 if (targetSlots[j + 3] == 0 && targetSlots[j] == (targetNameBase + findRecordTemplate(keyCode / 9))
										|| targetSlots[j + 3] == 9 && targetSlots[j + 4] == levelData[keyCode + 5]
										&& levelData[keyCode + 4] == 9) {
											// Remove the target and shift the positions of the items after it back.
											targetSlots[j] = (-1);
											targetSlots[j + 5] = (-1);
											targetSlots[j + 6] = (-1);
											for (int i = 0; i <= targetSlots.length - 7; i += 7) {
												if (i == j ) {
													continue;
											    }
												
												if (targetSlots[i + 2] > targetSlots[j + 2]) {
													targetSlots[i + 2] -= 4096 * 3 + targetSlots[j + 1];
												}
											}

											break;
										}
					                 }
								}

								keyCode = 1;
								for (int i = 0; i < targetSlots.length; 
										 i += 7) {
									if (targetSlots[i + 5] != (-1)) {
										keyCode = 0;
									}
								}
							
								if (keyCode != 0) {
									setMode(0);
								}

								if (saveData[7] == 0 || saveData[7] == 10) {
									if (clockMs > 294999 && targetsFound == 0) {
										unlockAchievement(23);
									}
									
									targetsFound++;
									if (targetsFound == 15) {
										goalReached = true;
									}
									
									if (targetsFound >= 15) {
										ratingSprite = 29;
									} else if (targetsFound >= 13) {
										ratingSprite = 28;
										if (!hasFlag(1024)) {
											addFlag(1024);
										}
									} else if (targetsFound >= 10) {
										ratingSprite = 27;
										if (!hasFlag(512)) {
											addFlag(512);
										}
									}
									
									if ((targetsFound + 3) <= 15) {
										pickNextTarget();
									}
									
									layoutTargetTicker();
								} else if (saveData[7] == 1) {
									targetsFound++;
									if (targetsFound == targetTotal) {
										goalReached = true;
									} else if ((targetsFound + 3) <= targetTotal) {
										pickNextTarget();
									}
									layoutTargetTicker();
								}

								findCount++;
								if (findCount == 3) {
									if ((299999 - clockMs) < 10000) {
										unlockAchievement(30);
									}
								}

								if (hintSlot != (-1)) {
									saveData[39]--;
									saveOptions();
								}

								hintSlot = (-1);
							}
						} else if (!goalReached) {
							missCount++;
						}

						lastTapTime = playTime;
					}
					break;
				}
				
				clearKeyState();
			}
			
			if (isActionPressed(key, 131076)) {
				speedBoostX = 0;
				brakeX = 0;
				if ((heldDirs & 1) != 0) {
					heldDirs &= 254;
				}
				if ((heldDirs & 2) != 0) {
					heldDirs &= 253;
				}
				heldDirs |= 1;
				dirPressTime = playTime;
				applyMotion(heldDirs);
			} else if (isActionPressed(key, 131078)) {
				speedBoostX = 0;
				brakeX = 0;
				if ((heldDirs & 1) != 0) {
					heldDirs &= 254;
				}
				if ((heldDirs & 2) != 0) {
					heldDirs &= 253;
				}
				heldDirs |= 2;
				dirPressTime = playTime;
				applyMotion(heldDirs);
			}
			
			if (isActionPressed(key, 131072)) {
				speedBoostY = 0;
				brakeY = 0;
				if ((heldDirs & 4) != 0) {
					heldDirs &= 251;
				}
				if ((heldDirs & 8) != 0) {
					heldDirs &= 247;
				}
				heldDirs |= 4;
				dirPressTime = playTime;
				applyMotion(heldDirs);
			} else if (isActionPressed(key, 131074)) {
				speedBoostY = 0;
				brakeY = 0;
				if ((heldDirs & 4) != 0) {
					heldDirs &= 251;
				}
				if ((heldDirs & 8) != 0) {
					heldDirs &= 247;
				}
				heldDirs |= 8;
				dirPressTime = playTime;
				applyMotion(heldDirs);
			}
			
			if (heldDirs > 0 && dirPressTime != playTime) {
				heldDirs = 0;
			}
			
			if (isActionPressed(key, 44)) {
				openTargetList();
			}
			break;
		
		case 3:
			// Returns so the shared check below does not close the dialog just opened.
			if (isActionPressed(key, 262152) && getLowestFlag() == 0) {
				enterState(stateAfterResult);
				return;
			}
			break;
		
		case 4:
			if (isActionPressed(key, 262152)) {
				resetCamera();
				resetLevel();
				enterState(saveData[7]);
			}
			
			if (isActionPressed(key, 43)) {
				clearEntries();
				clearSelection();
				queuedMenu = 11;
				exitLevel();
				return;
			}
			break;
		
		case 5:
			if (isActionPressed(key, 262152)) {
				clearEntries();
				clearSelection();
				enterState(prevPlayState);
			}
			break;
		
		case 6:
			if (isActionPressed(key, 262152)) {
				exitLevel();
			}
			break;
		}
		
		if (isActionPressed(key, 43)) {
			returnToMenus();
		} else if (messageBoxOpen && isActionPressed(key, 262152)) {
			resetDialog();
		}
	}

	private static void layoutDialog(int width, int height) {
		int maxHeight = 369 - getMenuY() - 47;
		dialogWidth = defaultDialogWidth;
		dialogX = (FULLSCREEN_WIDTH - dialogWidth) >> 1;
		dialogHeight = height <= maxHeight && height != 0 ? height : maxHeight;
		dialogY = getMenuY();
		dialogTextX = dialogX;
		dialogTextY = dialogY;
		dialogTextWidth = dialogWidth;
		dialogTextHeight = dialogHeight;
	}

	private static void showDialogInBox(String message, String title, boolean ownFrame, int alignFlags, int textMargin) {
		dialogTitle = title;
		messageBoxOpen = true;
		dialogHasTitle = false;
		updating = ownFrame;
		if (getTextWidth(0, dialogTitle) != 0) {
			dialogHasTitle = true;
			dialogTextHeight -= getFontHeight(0);
			dialogTextY += getFontHeight(0);
		}
		
		layoutTextBox(0, message, dialogTextX, dialogTextY, dialogTextWidth, dialogTextHeight, textMargin, textMargin, alignFlags, true);
		setPagingFlags(-1, true);
	}

	private static void showDialog(String msg, String title) {
		dialogTextWidth = defaultDialogWidth;
		dialogTextX = (FULLSCREEN_WIDTH - dialogTextWidth) >> 1;
		dialogTextY = getMenuY();
		dialogTextHeight = 369 - getMenuY() - 47;
		dialogTitle = title;
		messageBoxOpen = true;
		dialogHasTitle = false;
		updating = false;
		if (getTextWidth(0, dialogTitle) != 0) {
			dialogTextHeight -= getFontHeight(0);
			dialogHasTitle = true;
			dialogTextY += getFontHeight(0);
			if (getTextWidth(0, dialogTitle) > dialogTextWidth) {
				dialogTextWidth = getTextWidth(0, dialogTitle);
				dialogTextX = (FULLSCREEN_WIDTH - dialogTextWidth) >> 1;
			}
		}
		
		layoutTextBox(0, msg, dialogTextX, dialogTextY, dialogTextWidth, dialogTextHeight, 0, 0, 8, true);
		int height;
		// The box height is textBoxHeight after wrapping, plus one font line when there is a title.
		dialogTextHeight = height = textBoxHeight;
		if (getTextWidth(0, dialogTitle) != 0) {
			height += getFontHeight(0);
		}
		
		dialogY = getMenuY();
		dialogWidth = dialogTextWidth;
		dialogX = dialogTextX;
		dialogHeight = height;
		setPagingFlags(-1, true);
	}

	// Lays out again the dialog of the current state, whose text the menus' layouts replaced.
	private static void restoreStateDialog() {
		showDialog(stateDialog, "");
	}

	private static void resetDialog() {
		messageBoxOpen = false;
		dialogHasTitle = false;
		dialogFramed = false;
		updating = false;
		setPagingFlags(0, true);
		clearKeyState();
	}

	private static void drawDialogBox() {
		graphics.setColor(0x6994a9);
		graphics.fillRect(dialogX - 22, dialogY - 26, dialogWidth + 44, dialogHeight + 52);
		graphics.setColor(0x483467);
		graphics.drawRect(dialogX - 22, dialogY - 26, dialogWidth + 44, dialogHeight + 52);
	}

	private static void drawDialog() {
		if (!updating) {
			drawDialogBox();
			graphics.setColor(0xf6f7bd);
			graphics.setColor(0xf6f7bd);
			if (dialogHasTitle) {
				drawText(0, dialogTitle, ((dialogTextWidth >> 1) + dialogTextX) + carouselOffset, dialogTextY - getFontHeight(0) - (getFontHeight(0) >> 2), 1 << 4 | 1);
			}
			
			graphics.setColor(0xe8f3f9);
			if (dialogFramed) {
				drawFrame(dialogTextX + (getFontHeight(0) >> 3) + carouselOffset,
						dialogTextY + (getFontHeight(0) >> 2)
								- ((getFontHeight(0) >> 2) >= 10 ? 10 : 0),
						dialogTextWidth - (getFontHeight(0) >> 2), dialogTextHeight
								- (getFontHeight(0) >> 1)
								+ (((getFontHeight(0) >> 2) >= 10 ? 10 : 0) << 1), 18, 0x372a42);
			}
		}
		
		graphics.setColor(0xe8f3f9);
		drawCommands(dialogFont, anchorX, anchorY, textScroll >> 10);
		drawArrows(firstLine > 0 || textScroll > 0, firstLine < lineCount - 1);
	}

	private static void drawFixedBackground() {
		for (int i = 0; i < FULLSCREEN_HEIGHT; i += 200) {
			for (int x = 0, j = 0; x < FULLSCREEN_WIDTH; x += 200, j++) {
				drawSprite(30, x, i, 20, j % 2 == 0 ? 0 : 4);
			}
		}
	}

	// Approximate length of (dx, dy) without a square root
	private static int approxDistance(int dx, int dy) {
		dx <<= 16;
		dy <<= 16;
		dx = dx < 0 ? -dx : dx;
		dy = dy < 0 ? -dy : dy;
		dx = dx >> 10;
		dy = dy >> 10;
		int min = dx < dy ? dx : dy;
		int max = dx < dy ? dy : dx;
		
		dx = (441 * min) + (1007 * max);
		if (max < (min << 4)) {
			dx -= max * 40;
		}
		
		return dx >> 16;
	}

	private static void unlockAchievement(int id) {
		if (isAchievementUnlocked(id)) {
			return;
		}
		
		int achievementBit = id - firstAchievement;
		// The achievement bit is id - firstAchievement in the int at 32, which is cut to 24 bits.
		// The matching notification is flag bit 11 + that offset.
		writeInt(32, (readInt(32) | 1 << achievementBit) & 16777215);
		addFlag(2048 << achievementBit);
	}

	private static boolean isAchievementUnlocked(int id) {
		if ((readInt(32) & 1 << (id - firstAchievement)) != 0) {
			return true;
		}
		
		return false;
	}

	private static int lookupStory(int chapter, int page, int column) {
		// storyTable holds rows of 4 shorts keyed by the first two. column selects the column
		// returned, and -1 means no row matched.
		for (int i = 0; i < storyTable.length; i += 4) {
			if (storyTable[i] == chapter && storyTable[i + 1] == page) {
				return storyTable[i + column];
			}
		}
		
		return -1;
	}
}
