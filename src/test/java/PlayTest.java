/*
 * Plays stage 0 of row 0, started from a record store with no records, through Level's cursor
 * moves and taps. The tests check how finds and misses are counted, the result and its saved
 * rating, the time-up dialog with its retry or quit, the tap lock after quick misses, the cost of
 * the hint list, and that pausing or hiding the canvas keeps the level. Play states are read
 * through phone.state(), and menus through phone.menu().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PlayTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    private Level stage0() throws Exception {
        phone = Phone.startAtMenu();
        // Returns once the level is in play and its opening notifications are closed.
        return new Level(phone).startStage(0);
    }

    private boolean playing() throws Exception {
        // inPlay is false while a menu, such as the pause menu, covers the level.
        return (Boolean) phone.get("inPlay");
    }

    @Test
    public void findsAndMissesCountAndFifteenFindsRateThree() throws Exception {
        Level level = stage0();
        level.tap(); // the map's centre holds nothing
        assertEquals(1, phone.get("missCount"));
        level.find(15);
        assertEquals(15, level.finds());
        // The 15th find leads to play state 3, the result.
        phone.waitFor("the result", () -> phone.state() == 3);
        phone.frames(2);
        byte[] saved = Phone.savedOptions();
        // The low two bits of byte 72 hold the rating of row 0's stage 0; bit 0 of byte 12 marks
        // that stage as cleared.
        assertEquals(3, saved[72] & 3); // row 0, stage 0
        assertEquals(1, saved[12] & 1);
        phone.press(Phone.FIRE);
        level.closeNotes();
        // Menu 11 is the list of stages that the game returns to after the result.
        phone.waitFor("the stages", () -> !playing() && phone.menu() == 11);
    }

    @Test
    public void timeUpOffersRetryOrQuit() throws Exception {
        Level level = stage0();
        level.find(1);
        level.timeUp();
        assertEquals(4, phone.state());
        assertEquals(phone.text(172), phone.get("shownText"));
        // FIRE retries: play resumes in state 0 with the finds reset and the clock refilled to
        // more than 290000 ms of its five minutes.
        phone.press(Phone.FIRE);
        assertEquals(0, phone.state());
        assertEquals(0, level.finds());
        assertTrue((Integer) phone.get("clockMs") > 290000);
        level.timeUp();
        // The right soft key declines the retry and leaves the level.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the stages", () -> !playing() && phone.menu() == 11);
    }

    @Test
    public void fiveQuickMissesLockTapsForThreeSeconds() throws Exception {
        Level level = stage0();
        level.find(1); // a find restarts the count of quick taps; its place is empty now
        for (int i = 0; i < 4; i++) {
            // Four quick misses in a row, counted from the find, leave taps unlocked.
            level.tap();
        }
        assertFalse((Boolean) phone.get("tapLocked"));
        level.tap();
        assertTrue((Boolean) phone.get("tapLocked"));
        assertEquals(53, phone.get("cursorSprite")); // the locked cursor
        level.tap();
        // Only the first four taps count: the fifth, which locked, and the one made while locked
        // leave missCount at 4.
        assertEquals(4, phone.get("missCount")); // taps are not even counted as misses
        phone.waitFor("the lock to end", () -> !(Boolean) phone.get("tapLocked"));
        assertEquals(52, phone.get("cursorSprite"));
        level.tap();
        // After the lock ends, taps count as misses again.
        assertEquals(5, phone.get("missCount"));
    }

    @Test
    public void theHintListCostsAHintAndNeedsOne() throws Exception {
        Level level = stage0();
        assertEquals(1, phone.options()[39]); // raised to 1 at the start
        // With one hint, the left soft key first shows an explanation note, then opens the list in
        // state 5.
        phone.press(Phone.LEFT_SOFT); // the first time it explains the list, then opens it
        level.closeNotes();
        assertEquals(5, phone.state());
        phone.press(Phone.FIRE);
        assertEquals(0, phone.state());
        level.find(1);
        // The record written after the find holds 0 hints.
        assertEquals(0, Phone.savedOptions()[39]);
        phone.press(Phone.LEFT_SOFT);
        // With no hint left, the key opens neither the list nor a note.
        assertEquals(0, phone.state());
        assertFalse((Boolean) phone.get("notificationOpen"));
        assertEquals(-1, phone.get("leftSoftKey")); // no hint soft key
    }

    @Test
    public void pauseMenuAndHidingKeepTheLevel() throws Exception {
        Level level = stage0();
        level.find(1);
        int x = level.x();
        // The right soft key opens the pause menu (2) over the level.
        phone.press(Phone.RIGHT_SOFT);
        assertFalse(playing());
        assertEquals(2, phone.menu());
        phone.press(Phone.FIRE); // resume
        assertTrue(playing());
        assertEquals(0, phone.state());
        assertEquals(1, level.finds());
        // Resuming keeps the find and the cursor position.
        assertEquals(x, level.x());

        // Hiding the canvas pauses the game behind the pause menu.
        level.hide();
        assertFalse(playing()); // the pause menu
        assertTrue((Boolean) phone.get("paused"));
        int frame = (Integer) phone.get("frameCount");
        // No new frame in 300 ms shows that the game thread draws nothing while it is paused.
        Thread.sleep(300);
        assertEquals(frame, phone.get("frameCount")); // the game thread idles
        level.show();
        assertEquals(2, phone.menu());
        phone.press(Phone.FIRE);
        assertEquals(0, phone.state());
        assertEquals(1, level.finds());
    }

    @Test
    public void theTimeUpDialogComesBackAfterThePauseMenu() throws Exception {
        Level level = stage0();
        level.find(1);
        level.timeUp();
        level.hide();
        level.show();
        // DOWN, DOWN, FIRE in the pause menu opens the help pages (menu 7).
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE); // help pages, whose text replaces the dialog's
        assertEquals(7, phone.menu());
        phone.press(Phone.RIGHT_SOFT, Phone.FIRE); // back, resume
        // After back and resume, the time-up state comes back with its dialog and text restored.
        assertEquals(4, phone.state());
        assertTrue((Boolean) phone.get("messageBoxOpen"));
        assertEquals(phone.text(172), phone.get("shownText"));
        phone.press(Phone.FIRE);
        assertEquals(0, phone.state());
        assertEquals(0, level.finds());
    }
}
