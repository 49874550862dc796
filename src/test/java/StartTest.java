/*
 * Starts the game with its records deleted, waits for the intro, and checks that the menus are set
 * up only after the intro is left, landing on menu 0 with string 114 reading Adventure.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private Phone phone;

    /**
     * Runs after each test, so the started phone is stopped even when an assertion fails.
     */
    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void startsLoadsPassesTheIntroAndShowsTheMainMenu() throws Exception {
        Phone.deleteRecords();
        phone = Phone.start();
        phone.waitFor("the intro", () -> (Boolean) phone.get("inIntro"));
        assertFalse((Boolean) phone.get("menusReady"));
        phone.leaveIntro();
        assertTrue("the menus are set up", (Boolean) phone.get("menusReady"));
        assertEquals(0, phone.menu());
        assertEquals("Adventure", ((String[]) phone.get("strings"))[114]);
    }
}
