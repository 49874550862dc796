import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void startsLoadsPassesTheIntroAndShowsTheMainMenu() throws Exception {
        Phone.deleteRecords();
        phone = Phone.start();
        phone.waitFor("the intro", () -> (Boolean) phone.get("gameActive"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the main menu", () -> (Boolean) phone.get("hudVisible"));
        assertFalse((Boolean) phone.get("gameActive"));
        assertEquals(0, phone.menu());
        assertTrue(phone.get("strings") != null);
    }
}
