/*
 * Checks the information screens and the level select through GameScreen's fields and through
 * pixels of the drawn screen. waitDrawn adds a repaint listener to the emulator's display
 * component; the listener copies each repainted screen into drawn, and each check takes drawn and
 * clears it, so a condition is only ever tested on a screen drawn after the previous check.
 * Colours are matched exactly, as ARGB ints counted by count. startWith builds a 175-byte record
 * from pairs of offset and value before starting the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.j2se.J2SEMutableImage;

/** The information screens (help text, help pages, achievements, bonus items, story) and level select. */
public class ScreensTest {
    // Colours of sprites.txt / palette.txt and of the dialog box, as drawn.
    private static final int GOLD = 0xFFFFCC22, SILVER = 0xFFAAAAAA, DARKGREY = 0xFF444444;
    /**
     * BOX is the dialog box's colour.
     */
    private static final int OK_ICON = 0xFF00BB00, BOX = 0xFF6994A9;

    /**
     * Written by the emulator's repaint listener and read by the test thread, so it is volatile.
     */
    private static volatile BufferedImage drawn;
    private Phone phone;

    @After
    public void stop() throws Exception {
        // phone stays null if the start fails, in which case there is nothing to stop.
        if (phone != null) {
            phone.stop();
        }
    }

    // ---- information screens ----

    @Test
    public void helpTextAndHelpPagesOpenPageThroughAndGoBack() throws Exception {
        phone = Phone.startAtMenu();
        // UP, UP wraps from CONTINUE past QUIT to OPTIONS; in the options, DOWN, DOWN moves from
        // MUSIC past 6 to 4, which opens menu 3.
        phone.press(Phone.UP, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE); // options, how to play
        assertEquals(3, phone.menu());
        assertEquals(phone.text(100) + "\n\n" + phone.text(101), phone.get("shownText"));
        phone.press(Phone.DOWN);
        phone.waitFor("the text scrolled down", () -> (Integer) phone.get("textScroll") > 0);
        // One press scrolls by one line.
        assertEquals(1, phone.get("firstLine"));
        phone.press(Phone.UP);
        phone.waitFor("the text scrolled back", () -> (Integer) phone.get("textScroll") == 0);
        // The two backs lead to the main menu on OPTIONS (position 5); UP, UP reaches position 3,
        // item 0, the help pages.
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.UP, Phone.UP, Phone.FIRE); // back, back, help pages
        assertEquals(7, phone.menu());
        assertPage(104, 99);
        phone.press(Phone.RIGHT);
        assertPage(75, 109);
        phone.press(Phone.LEFT);
        assertPage(104, 99);
        phone.press(Phone.LEFT);
        // LEFT on the first page wraps to the last.
        assertPage(77, 111);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.menu());
        // Backing out returns the cursor to position 3, which opened the pages.
        assertEquals(3, phone.get("cursorPos"));
    }

    @Test
    public void achievementPagesShowWonTrophiesInGoldAndTheOthersLocked() throws Exception {
        phone = startWith(35, 1); // achievement 23 = bit 0 of the int at 32
        // Without shown bonus items, four DOWNs reach position 4, item 1, which opens the
        // achievements (menu 8) with 11 pages.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(8, phone.menu());
        assertEquals(11, phone.get("itemCount"));
        // A won trophy fills at least 72 by 72 gold pixels and leaves no dark grey.
        waitDrawn("the won trophy", f -> count(f, GOLD) >= 72 * 72 && count(f, DARKGREY) == 0);
        assertEquals(phone.text(23), phone.get("shownText"));
        phone.press(Phone.RIGHT);
        // A locked trophy shows at least 48 by 64 dark grey pixels and no gold.
        waitDrawn("a locked trophy", f -> count(f, DARKGREY) >= 48 * 64 && count(f, GOLD) == 0);
        assertEquals(phone.text(24), phone.get("shownText"));
    }

    @Test
    public void bonusItemsListTheFoundOnes() throws Exception {
        phone = startWith(172, 10); // bits 1 and 3: the bonus items of levels 1 and 3
        // The found bonus items show the hidden item 12 at position 5, so five DOWNs reach it,
        // which opens menu 6.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(6, phone.menu());
        assertEquals(phone.text(96), phone.get("dialogTitle"));
        // One line for each found item, each ending in a newline: texts 81 and 83 for bits 1 and
        // 3.
        assertEquals(phone.text(81) + "\n" + phone.text(83) + "\n", phone.get("shownText"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.menu());
    }

    @Test
    public void storyPagesLeadToTheRowsAndCanBeSkippedUntilRead() throws Exception {
        phone = startWith(3, 1, 4, 1); // "story pending" as reset progress leaves it; prompt seen
        // DOWN, FIRE selects adventure, whose pending story (menu 5) opens above menu 12.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertArrayEquals(new int[] {0, 12, 5}, stack());
        assertStory(84, 85);
        // Skipping pops the story but leaves byte 3 set, so the story opens again.
        phone.press(Phone.RIGHT_SOFT);
        assertArrayEquals(new int[] {0, 12}, stack());
        assertEquals("still pending", 1, Phone.savedOptions()[3]);
        phone.press(Phone.FIRE);
        assertStory(84, 85);
        phone.press(Phone.FIRE);
        assertStory(86, 87);
        // After the last story page, the rows carousel (menu 10) replaces it and byte 3 is
        // cleared.
        phone.press(Phone.FIRE);
        assertArrayEquals(new int[] {0, 12, 10}, stack());
        assertEquals(0, Phone.savedOptions()[3]);
    }

    @Test
    public void helpPagesOverAPausedLevelAreThreeAndDrawn() throws Exception {
        phone = startWith(4, 1);
        phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        phone.waitFor("the level", () -> (Boolean) phone.get("inPlay"));
        // The right soft key opens the pause menu, where DOWN, DOWN, FIRE opens the help pages.
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(7, phone.menu());
        // Over a paused level, there are three help pages, which start at 75/109 instead of
        // 104/99.
        assertEquals(3, phone.get("itemCount"));
        assertPage(75, 109);
        // The page is drawn with its box over the level.
        waitDrawn("the page's box", f -> count(f, BOX) > 0);
        // LEFT on the first of the three wraps to 77/111.
        phone.press(Phone.LEFT);
        assertPage(77, 111);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, phone.menu());
    }

    // ---- level select ----

    @Test
    public void aStageOfAnOpenRowStartsItsLevel() throws Exception {
        // Row 0 is cleared, so row 1 is open.
        phone = startWith(12, 3); // both stages of row 0 cleared
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(10, phone.menu());
        assertEquals("the one-time prompt", phone.text(50), phone.get("shownText"));
        // The prompt is marked as seen in byte 4 as soon as it is shown.
        assertEquals(1, Phone.savedOptions()[4]);
        // FIRE closes the prompt and RIGHT turns the carousel to row 1.
        phone.press(Phone.FIRE, Phone.RIGHT);
        waitIndex(1);
        assertEquals(phone.text(114), phone.get("dialogTitle"));
        assertEquals(phone.text(119).replace("%1", "2"), phone.get("shownText"));
        assertEquals(phone.text(36) + "* ", phone.get("rowTickerText")); // the ticker: row 1 holds level 2
        phone.press(Phone.FIRE);
        assertEquals(11, phone.menu());
        assertEquals(phone.text(119).replace("%1", "2"), phone.get("dialogTitle"));
        assertEquals(phone.text(36), phone.get("shownText"));
        phone.press(Phone.FIRE);
        // levelLoaded and inPlay together mark the level as ready.
        phone.waitFor("the level", () -> (Boolean) phone.get("inPlay") && (Boolean) phone.get("levelLoaded"));
        assertEquals(0, phone.state());
        byte[] saved = Phone.savedOptions();
        // Bytes 6 to 8 hold the last played level, its mode and its stage.
        assertEquals("level id", 2, saved[6]);
        assertEquals("normal mode", 0, saved[7]);
        assertEquals("stage index", 0, saved[8]);
    }

    @Test
    public void aRowOpensOnlyWhenEveryStageOfTheRowBeforeIsCleared() throws Exception {
        phone = startWith(4, 1, 12, 1); // only stage 0 of row 0 cleared
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(phone.text(119).replace("%1", "1"), phone.get("shownText"));
        phone.press(Phone.RIGHT);
        waitIndex(1);
        // Row 1 is drawn with a lock of at least 24 by 24 dark grey pixels and without the OK
        // icon.
        waitDrawn("the lock", f -> count(f, DARKGREY) >= 24 * 24 && count(f, OK_ICON) == 0);
        phone.press(Phone.FIRE);
        // The menu stack is unchanged, so the row did not open.
        assertArrayEquals("refused", new int[] {0, 10}, stack());
        phone.press(Phone.LEFT);
        waitIndex(0);
        waitDrawn("no lock", f -> count(f, OK_ICON) > 0 && count(f, DARKGREY) == 0);
        phone.press(Phone.FIRE);
        assertEquals("row 0 is always open", 11, phone.menu());
    }

    @Test
    public void stagesShowTheirRatingsAndBackLeadsToTheRows() throws Exception {
        // Rows 0 and 1 cleared; row r's rating word at 72 + 2r holds 2 bits per stage: row 0's
        // stage 0 = 3, stage 1 = 2; row 1's stage 0 = 3.
        phone = startWith(4, 1, 12, 3, 13, 1, 72, 3 | 2 << 2, 74, 3);
        phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(11, phone.menu());
        assertEquals(phone.text(119).replace("%1", "1"), phone.get("dialogTitle"));
        // Here the stage list opens on entry 1 without a key press.
        waitIndex(1);
        assertEquals(phone.text(35), phone.get("shownText"));
        // Stage 1's rating of 2 draws at least 24 by 23 silver pixels and no gold.
        waitDrawn("two stars", f -> count(f, SILVER) >= 24 * 23 && count(f, GOLD) == 0);
        phone.press(Phone.LEFT);
        waitIndex(0);
        assertEquals(phone.text(34), phone.get("shownText"));
        waitDrawn("three stars", f -> count(f, GOLD) >= 24 * 23 && count(f, SILVER) == 0);
        // Back from the stages returns to the rows (menu 10).
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(10, phone.menu());
        phone.press(Phone.RIGHT);
        waitIndex(1);
        phone.press(Phone.FIRE);
        assertEquals(phone.text(119).replace("%1", "2"), phone.get("dialogTitle"));
        waitDrawn("row 1's three stars", f -> count(f, GOLD) >= 24 * 23 && count(f, SILVER) == 0);
    }

    // ---- helpers ----

    /** Starts the MIDlet with a saved "ropt" record holding the given (offset, value) pairs. */
    private static Phone startWith(int... bytes) throws Exception {
        byte[] save = new byte[175];
        for (int i = 0; i < bytes.length; i += 2) {
            // Each value goes to the byte at its offset, cut to 8 bits by the cast.
            save[bytes[i]] = (byte) bytes[i + 1];
        }
        return Phone.startWith(save);
    }

    private int[] stack() throws Exception {
        // One entry for each level from the bottom of menuStack up to menuDepth, bottom first.
        int[] stack = new int[(Integer) phone.get("menuDepth") + 1];
        System.arraycopy(phone.get("menuStack"), 0, stack, 0, stack.length);
        return stack;
    }

    private void waitIndex(int index) throws Exception {
        phone.waitFor("entry " + index, () -> (Integer) phone.get("cursorIndex") == index);
        phone.frames(1); // the game thread writes the entry's texts after cursorIndex
    }

    private void assertPage(int title, int body) throws Exception {
        // Waits, since the game thread sets the page text after the key is handled.
        phone.waitFor("page " + body, () -> phone.text(body).equals(phone.get("shownText")));
        assertEquals(phone.text(title), phone.get("dialogTitle"));
    }

    private void assertStory(int heading, int body) throws Exception {
        assertEquals(5, phone.menu());
        assertEquals(phone.text(body), phone.get("shownText"));
        // storyHeading holds a string id, so it is compared through text.
        assertEquals(phone.text(heading), phone.text((Integer) phone.get("storyHeading")));
    }

    interface FrameCondition {
        boolean holds(int[] frame);
    }

    /** Waits until a whole frame drawn by the canvas (the phone's screen) meets the condition. */
    private void waitDrawn(String what, FrameCondition condition) throws Exception {
        // The display component is reached through Common's emulatorContext field, read by
        // reflection.
        Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        DisplayComponent display = ((EmulatorContext) context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent();
        // Each call adds one more listener, and all of them write the same drawn field.
        display.addDisplayRepaintListener(image -> {
            BufferedImage copy = new BufferedImage(352, 416, BufferedImage.TYPE_INT_ARGB);
            // Copies the repainted image into a buffer of the screen's own size, 352 by 416.
            copy.getGraphics().drawImage(((J2SEMutableImage) image).getImage(), 0, 0, null);
            drawn = copy;
        });
        phone.waitFor(what, () -> {
            BufferedImage frame = drawn;
            // Clearing drawn makes the next check wait for a new repaint.
            drawn = null;
            // getRGB returns the rows one after another, 352 ints per row, as ARGB.
            return frame != null && condition.holds(frame.getRGB(0, 0, 352, 416, null, 0, 352));
        });
    }

    private static int count(int[] frame, int argb) {
        int n = 0;
        for (int pixel : frame) {
            // Only exact ARGB matches count, so blended pixels are left out.
            if (pixel == argb) {
                n++;
            }
        }
        return n;
    }
}
