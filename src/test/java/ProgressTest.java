/*
 * Checks the progress that the game writes into the 175-byte "ropt" record: challenge times and
 * run counts, stage ratings per row, cleared stages, complete rows, achievement bits, and the last
 * played level that continue uses. Each test builds a record, starts through Phone.startWith,
 * plays through Level, then reads the written record with word, for two-byte values, and bits, for
 * four-byte flag sets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ProgressTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /**
     * Low byte first: bytes 1, 0 at 104 give 1, and bytes 3, 0 at 74 give 3.
     */
    private static int word(byte[] save, int at) {
        return save[at] & 255 | (save[at + 1] & 255) << 8;
    }

    /**
     * High byte first: bytes 0, 0, 0, 1 at 28 give 1.
     */
    private static int bits(byte[] save, int at) {
        return (save[at] & 255) << 24 | (save[at + 1] & 255) << 16 | (save[at + 2] & 255) << 8 | save[at + 3] & 255;
    }

    private Level challenge(byte[] save) throws Exception {
        // Bit 0 of the int at 28 marks row 0 as complete, which challenge 0 needs in order to
        // start.
        save[31] = 1; // row 0 complete: challenge 0 is open
        phone = Phone.startWith(save);
        Level level = new Level(phone).startChallenge();
        // A challenge is played in state 1, where the stages in PlayTest are played in state 0.
        assertEquals(1, phone.state());
        // Sixteen finds finish the challenge and lead to the result, state 3.
        level.find(16);
        phone.waitFor("the result", () -> phone.state() == 3);
        phone.frames(2);
        return level;
    }

    @Test
    public void aFinishedChallengeStoresItsTime() throws Exception {
        challenge(new byte[175]);
        // The seconds are taken from clockMs by whole division, as the game stores them.
        int seconds = (Integer) phone.get("clockMs") / 1000;
        assertTrue(seconds > 0);
        byte[] saved = Phone.savedOptions();
        assertEquals(seconds, word(saved, 104));
        // Byte 136 counts the runs of challenge 0; this is the first.
        assertEquals(1, saved[136]);
    }

    @Test
    public void aSlowerRunKeepsTheBestTimeAndTheFifthUnlocksAnAchievement() throws Exception {
        byte[] save = new byte[175];
        save[104] = 1; // 1 s, from an earlier run
        save[136] = 4; // four runs of challenge 0
        challenge(save);
        byte[] saved = Phone.savedOptions();
        // The new time is compared with the saved 1 s and not stored, as it is not lower.
        assertEquals(1, word(saved, 104));
        assertEquals(5, saved[136]);
        // Achievement n is bit n - 23 of the int at 32; the shift binds after the subtraction, so
        // 27 - 23 tests bit 4 (16).
        assertTrue((bits(saved, 32) & 1 << 27 - 23) != 0);
    }

    @Test
    public void clearingTheLastStageOfARowOpensTheNext() throws Exception {
        byte[] save = new byte[175];
        save[12] = 1; // row 0: stage 0 cleared
        phone = Phone.startWith(save);
        // Stage 1, the last of row 0, reached by turning the carousel once.
        Level level = new Level(phone).startStage(1);
        level.find(10);
        level.timeUp(); // 10 finds when the clock ends still clear the stage, rated 1
        assertEquals(3, phone.state());
        byte[] saved = Phone.savedOptions();
        // Bits 0 and 1 of byte 12 now mark both stages of row 0 as cleared.
        assertEquals(3, saved[12]);
        // Stage 1's rating sits in bits 2 and 3 of byte 72.
        assertEquals(1, saved[72] >> 2 & 3);
        assertEquals(1, bits(saved, 28));
        // No miss (25) and no hint list in the row (33).
        assertEquals(1 << 25 - 23 | 1 << 33 - 23, bits(saved, 32) & (1 << 25 - 23 | 1 << 33 - 23));
        phone.press(Phone.FIRE);
        level.closeNotes();
        // The next row's story page, then the next row's stages.
        phone.waitFor("the story", () -> phone.menu() == 5);
        phone.press(Phone.FIRE);
        assertEquals(11, phone.menu());
        // Byte 5 now holds row 1 as the last played row.
        assertEquals(1, Phone.savedOptions()[5]);
    }

    private Level continueRow1() throws Exception {
        byte[] save = new byte[175];
        save[12] = 3; // row 0 cleared
        save[5] = 1; // last played: row 1, its level 2, normal mode, stage 0
        save[6] = 2;
        phone = Phone.startWith(save);
        // Continue replays the level that bytes 5 and 6 name.
        return new Level(phone).continueLast();
    }

    @Test
    public void continuePlaysTheLastStageAgainThenShowsItsRowsStages() throws Exception {
        Level level = continueRow1();
        assertEquals(2, phone.get("levelNumber"));
        assertEquals(0, phone.state());
        level.timeUp();
        phone.press(Phone.RIGHT_SOFT); // no retry
        phone.waitFor("the row's stages", () -> !(Boolean) phone.get("inPlay") && phone.menu() == 11);
        // Text 119's %1 is filled with the row's number counted from 1, so row 1 shows "2".
        assertEquals(phone.text(119).replace("%1", "2"), phone.get("dialogTitle"));
        assertEquals(phone.text(36), phone.get("shownText"));
    }

    @Test
    public void aStageOfTheSecondRowIsRatedInThatRowsWord() throws Exception {
        continueRow1().find(15);
        phone.waitFor("the result", () -> phone.state() == 3);
        phone.frames(2);
        byte[] saved = Phone.savedOptions();
        // Stage 0's rating of 3 is in the low bits of row 1's word, and row 0's word is still 0.
        assertEquals(3, word(saved, 74)); // two bytes a row from 72
        assertEquals(0, word(saved, 72));
    }

    @Test
    public void aChallengeDoesNotStartBeforeItsRowIsComplete() throws Exception {
        phone = Phone.startAtMenu();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE); // challenges, the first
        // Menu 9 stays on top: the FIRE on challenge 0 is refused while row 0 is incomplete.
        assertEquals(9, phone.menu());
        phone.frames(5);
        assertFalse((Boolean) phone.get("inPlay"));
    }
}
