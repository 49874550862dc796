/*
 * Tests of the menus, driven through Phone: each test starts a fresh MainMidlet, either with no
 * saved records (startAtMenu) or with a given record (startWith), presses keys and reads
 * GameScreen's static fields to check the cursor, the open menu and the dialogs. The item under
 * the cursor comes from rowItems indexed by cursorPos, and the open menu comes from the top of
 * menuStack. Saved options are read back from the "ropt" record store. The @After method ends each
 * MIDlet so that the next test's start finds none running.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menus: moving through them, the options, resetting progress and quitting. */
public class MenuTest {
    // Items of config.txt: main menu 8 13 14 0 1 (12 hidden) 2 5; options 15 6 4 9 11 (11 disabled).
    private static final int OPTIONS = 2, QUIT = 5, RESET = 6, CONTINUE = 8, BACK = 9, MUSIC = 15;

    private Phone phone;

    @After
    public void stop() throws Exception {
        // Destroys the MIDlet, which writes the options record, and joins its game thread before
        // the next test starts another.
        phone.stop();
    }

    /** The item under the menu cursor. */
    private int item() throws Exception {
        // rowItems maps cursor positions to item ids; right after start, position 0 holds CONTINUE
        // (8), the first main menu item.
        return ((int[]) phone.get("rowItems"))[(Integer) phone.get("cursorPos")];
    }

    private void moveTo(int item) throws Exception {
        // Eight presses pass every item of the seven-item main menu once DOWN wraps, so an absent
        // item ends the loop and fails the assert with the item reached.
        for (int i = 0; i < 8 && item() != item; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(item, item());
    }

    private void openOptions() throws Exception {
        moveTo(OPTIONS);
        phone.press(Phone.FIRE);
        // Menu 1 is the options menu, now on top of the menu stack.
        assertEquals(1, phone.menu());
    }

    private boolean asking() throws Exception {
        // dialogOpen is set while the yes/no question opened by quit or reset is shown.
        return (Boolean) phone.get("dialogOpen");
    }

    @Test
    public void downUpSelectAndBackMoveThroughTheMenusSkippingADisabledItem() throws Exception {
        phone = Phone.startAtMenu();
        assertEquals(CONTINUE, item());
        // The main menu's first item is CONTINUE, so UP wraps to the last one, QUIT.
        phone.press(Phone.UP);
        assertEquals("up from the top wraps to the bottom", QUIT, item());
        phone.press(Phone.DOWN);
        assertEquals(CONTINUE, item());
        openOptions();
        assertEquals(MUSIC, item());
        // From MUSIC, DOWN reaches 6, the '8' key moves one more down to 4, and DOWN reaches BACK
        // (9).
        phone.press(Phone.DOWN, '8', Phone.DOWN);
        assertEquals(BACK, item());
        phone.press(Phone.DOWN);
        assertEquals("the disabled version line is skipped", MUSIC, item());
        // The '2' key moves up: from MUSIC it wraps past the disabled 11 to BACK.
        phone.press('2');
        assertEquals(BACK, item());
        phone.press(Phone.FIRE);
        // Selecting BACK pops the options menu and returns to menu 0.
        assertEquals(0, phone.menu());
        assertEquals("back returns to the item that opened the menu", OPTIONS, item());
    }

    @Test
    public void rightSoftKeyGoesBackAndAtTheRootAsksToQuit() throws Exception {
        phone = Phone.startAtMenu();
        moveTo(OPTIONS);
        // The left soft key selects like FIRE and opens the options.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.menu());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.menu());
        assertEquals(OPTIONS, item());
        // With only the main menu left, the right soft key opens the quit question instead of
        // popping a menu.
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(asking());
        assertEquals("Quit: are you sure?", phone.get("dialogText"));
        phone.press(Phone.DOWN);
        assertEquals("keys answer the dialog, not the menu", OPTIONS, item());
        // The right soft key answers no; the still-running game thread shows that the quit was not
        // carried out.
        phone.press(Phone.RIGHT_SOFT);
        assertFalse("no", asking());
        assertTrue(((Thread) phone.get("gameThread")).isAlive());
        assertEquals(0, phone.menu());
        assertEquals(OPTIONS, item());
    }

    @Test
    public void musicIsSavedAndReadBackOnTheNextStart() throws Exception {
        phone = Phone.startAtMenu();
        openOptions();
        phone.press(Phone.FIRE);
        // Byte 2 of the record is the music option; one FIRE on MUSIC toggles it from 0 and writes
        // the record.
        assertEquals("music off", 1, Phone.savedOptions()[2]);
        phone.stop();
        // start, not startAtMenu, which would delete the record that this second run must read.
        phone = Phone.start();
        phone.leaveIntro();
        assertEquals(1, phone.options()[2]);
    }

    @Test
    public void optionItemsReactOnlyToTheirOwnKeys() throws Exception {
        phone = Phone.startAtMenu();
        openOptions();
        phone.press(Phone.LEFT, Phone.RIGHT);
        assertEquals("left/right do not toggle", 0, phone.options()[2]);
        // Two toggles turn the music off and on again, each writing the record, so the saved byte
        // is back to 0.
        phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals("the toggle goes back", 0, Phone.savedOptions()[2]);
        moveTo(RESET);
        phone.press(Phone.LEFT, Phone.RIGHT);
        assertFalse("left/right do not activate other items", asking());
        assertEquals(1, phone.menu());
    }

    @Test
    public void aSavedRecordOfTheWrongSizeIsIgnored() throws Exception {
        // One byte shorter than the 175 the game keeps; byte 2 set to 1 would turn the music off
        // if the record were loaded.
        byte[] record = new byte[174];
        record[2] = 1;
        phone = Phone.startWith(record);
        // The options are still 175 bytes with music on, so the short record was not loaded; the
        // toggle then writes a full-sized record.
        assertEquals(175, phone.options().length);
        assertEquals(0, phone.options()[2]);
        openOptions();
        phone.press(Phone.FIRE);
        assertEquals(175, Phone.savedOptions().length);
        assertEquals(1, Phone.savedOptions()[2]);
    }

    @Test
    public void resetAsksAndNoKeepsTheProgressWhileYesClearsIt() throws Exception {
        byte[] saved = new byte[175];
        // Bytes 11 to 174 are all 7, and bytes 4 and 5 are nonzero, so a reset visibly changes
        // each of them.
        for (int i = 11; i < 175; i++) {
            saved[i] = 7;
        }
        saved[4] = 1;
        saved[5] = 2;
        phone = Phone.startWith(saved);
        // With this progress, the main menu lists eight items, including the hidden 12.
        assertEquals("bonus items shown", 8, phone.get("rowCount"));
        openOptions();
        moveTo(RESET);
        phone.press(Phone.FIRE);
        assertTrue(asking());
        assertEquals("Erase all progress?", phone.get("dialogText"));
        // The right soft key answers no, and the options stay equal to the saved array.
        phone.press(Phone.RIGHT_SOFT);
        assertFalse(asking());
        assertArrayEquals("no keeps the progress", saved, phone.options());
        // The cursor is still on RESET, so the first FIRE asks again and the second answers yes.
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertFalse(asking());
        byte[] after = Phone.savedOptions();
        // The reset zeroes every progress byte from 11 on except 39, which it sets to 3.
        for (int i = 11; i < 175; i++) {
            if (i != 39) {
                assertEquals("byte " + i, 0, after[i]);
            }
        }
        assertEquals("hints", 3, after[39]);
        assertEquals("story again", 1, after[3]);
        assertEquals("row", 0, after[5]);
        assertEquals("prompt again", 0, after[4]);
        assertEquals(1, phone.menu());
        // Backing out to the main menu recounts its items: the bonus item is gone, so seven
        // remain.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("no bonus item left to show", 7, phone.get("rowCount"));
    }

    @Test
    public void quitAsksThenSavesTheOptionsAndEndsTheMidlet() throws Exception {
        phone = Phone.startAtMenu();
        Thread thread = (Thread) phone.get("gameThread");
        moveTo(QUIT);
        phone.press(Phone.FIRE);
        assertTrue(asking());
        assertTrue(thread.isAlive());
        // Nothing is saved yet: records were deleted at start and no option has changed.
        assertNull(Phone.savedOptions());
        // Not phone.press: it waits for frames that a quitting game no longer draws.
        phone.send("keyPressed", Phone.FIRE);
        // The join is bounded by TIMEOUT, and the assertFalse below catches a thread that is still
        // running.
        thread.join(Phone.TIMEOUT);
        assertFalse(thread.isAlive());
        // The record written on quit equals the in-memory options.
        assertArrayEquals(phone.options(), Phone.savedOptions());
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void destroyAppSavesTheOptionsAndStopsTheGameLoop() throws Exception {
        phone = Phone.startAtMenu();
        assertNull(Phone.savedOptions());
        // phone.stop calls destroyApp; the @After call that follows finds gameThread null and
        // skips it.
        phone.stop();
        // The loop ends once it sees this; it is not joined, as the emulator may never finish a
        // repaint asked for while the MIDlet was being destroyed.
        assertNull(phone.get("gameThread"));
        assertArrayEquals(phone.options(), Phone.savedOptions());
    }
}
