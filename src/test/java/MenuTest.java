import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The main menu and the options list (subMode 18) with what they open: golfer and mode screens,
 * help pages (60), about pages (61), statistics (62). Each test starts and ends on the main menu.
 */
public class MenuTest {
    private static boolean started;

    private static void mainMenu() throws Exception {
        if (!started) Phone.toMainMenu();
        started = true;
        assertTrue("on the main menu", Phone.waitFor(11, 16, 3000));
        // The items slide in first and take keys once they are in place.
        while (Phone.i("scrollOffset") < 80 * Phone.i("entryCount")) Thread.sleep(100);
    }

    /** Moves the highlight down to the entry showing text value and confirms it. */
    private static void choose(int value) throws Exception {
        for (int k = 0; k < 10 && !(Phone.i("hintLevel") >= 0 && value(Phone.i("hintLevel")) == value); k++) Phone.key(56);
        assertEquals("entry highlighted", value, value(Phone.i("hintLevel")));
        Phone.key(53);
    }

    private static int value(int index) throws Exception {
        // GameState.entryValue: the low 29 bits of the entry's flags.
        return ((int[]) Phone.get("entryFlags"))[index] & 0x1fffffff;
    }

    private static void back(int subMode) throws Exception {
        // A panel ignores keys while it opens, so back is pressed again until it is seen.
        for (int k = 0; k < 5 && !Phone.waitFor(11, subMode, 100); k++) Phone.key(-7);
        assertTrue("back to " + subMode, Phone.waitFor(11, subMode, 3000));
    }

    @Test
    public void mainMenuItemsOpenTheirScreensAndBackReturns() throws Exception {
        mainMenu();
        // Continue (13) and Extras (14) are left out until a game was started / extras exist.
        assertEquals("[10, 11, 12, 15, 16]", shown());
        choose(10);
        assertTrue("quick play: choose a golfer", Phone.waitFor(11, 54, 3000));
        back(16);
        mainMenu();
        choose(11);
        // Without a saved tour: golfer choice (51), else the continue prompt (57).
        assertTrue("tour", Phone.waitFor(11, ((int[]) Phone.get("slotUsed"))[1] == 1 ? 51 : 57, 3000));
        back(16);
        mainMenu();
        choose(12);
        assertTrue("challenge", Phone.waitFor(11, ((int[]) Phone.get("slotUsed"))[0] == 1 ? 54 : 57, 3000));
        back(16);
        mainMenu();
        choose(15);
        assertTrue("options", Phone.waitFor(11, 18, 3000));
        back(16);
    }

    @Test
    public void optionsToggleSoundByKeysAndTouchAndShowIt() throws Exception {
        mainMenu();
        choose(15);
        assertTrue(Phone.waitFor(11, 18, 3000));
        // A panel ignores keys while it opens.
        Thread.sleep(1000);
        int[] values = (int[]) Phone.get("menuState");
        Phone.key(56);
        assertEquals("sound row", 56, value(Phone.i("hintLevel")));
        boolean was = Phone.i("soundEnabled") == 1;
        assertEquals("the row shows the setting", was ? 66 : 67, values[0]);
        Phone.key(54);
        assertEquals("right toggles", !was, Phone.i("soundEnabled") == 1);
        assertEquals(was ? 67 : 66, values[0]);
        assertEquals(was ? "Sound: Off" : "Sound: On", Phone.call("describeCode", values[0]));
        // Fire on the row only applies it; the list keeps working.
        Phone.key(53);
        Phone.key(56);
        assertEquals("help row", 59, value(Phone.i("hintLevel")));
        // The halves of the row are touch rects 10 (on) and 11 (off).
        Phone.tapRect(11);
        assertEquals(0, Phone.i("soundEnabled"));
        assertEquals(67, values[0]);
        Phone.tapRect(10);
        assertEquals(1, Phone.i("soundEnabled"));
        assertEquals(66, values[0]);
        Phone.tapRect(11);
        back(16);
    }

    @Test
    public void helpPagesTurnBothWaysAndWrap() throws Exception {
        mainMenu();
        choose(15);
        assertTrue(Phone.waitFor(11, 18, 3000));
        choose(59);
        assertTrue("help", Phone.waitFor(11, 60, 3000));
        assertEquals(0, Phone.i("dirIndex"));
        Phone.key(54);
        assertEquals("next page", 1, Phone.i("dirIndex"));
        Phone.key(52);
        Phone.key(52);
        assertEquals("previous from the first is the last of 21", 20, Phone.i("dirIndex"));
        Phone.key(54);
        assertEquals(0, Phone.i("dirIndex"));
        for (int k = 0; k < 3; k++) Phone.key(54);
        assertEquals("page 3 plays its own demo", 6, Phone.i("state"));
        // The arrows on screen are touch rects 1 (previous) and 2 (next).
        Phone.tapRect(2);
        assertEquals("tap on next", 4, Phone.i("dirIndex"));
        Phone.tapRect(1);
        assertEquals("tap on previous", 3, Phone.i("dirIndex"));
        back(18);
        assertEquals("the demo values are restored", 0, Phone.i("state"));
        back(16);
    }

    @Test
    public void aboutPagesTurnAndStatisticsOpen() throws Exception {
        mainMenu();
        // Statistics and reset are listed once a game was started: a tour golfer is chosen.
        choose(11);
        assertTrue(Phone.waitFor(11, 51, 3000));
        Thread.sleep(1000);
        Phone.key(56);
        Phone.key(53);
        assertTrue(Phone.waitFor(11, 52, 3000));
        back(51);
        back(16);
        mainMenu();
        choose(15);
        assertTrue(Phone.waitFor(11, 18, 3000));
        choose(60);
        assertTrue("about", Phone.waitFor(11, 61, 3000));
        Thread.sleep(1000);
        int pages = Phone.i("listLength");
        assertTrue("the credits take more than one page", pages > 1);
        assertEquals(0, Phone.i("listOffset"));
        Phone.key(54);
        assertEquals("next page", 1, Phone.i("listOffset"));
        Phone.key(52);
        Phone.key(52);
        assertEquals("previous from the first is the last", -1, Phone.i("listOffset"));
        // A page turns for a moment and takes no input meanwhile.
        Thread.sleep(700);
        Phone.tapRect(2);
        assertEquals("tap on next", 0, Phone.i("listOffset"));
        Thread.sleep(700);
        Phone.tapRect(2);
        assertEquals(1, Phone.i("listOffset"));
        back(18);
        choose(61);
        assertTrue("statistics", Phone.waitFor(11, 62, 3000));
        Phone.key(53);
        assertEquals("only back leaves it", 62, Phone.i("subMode"));
        back(18);
        choose(62);
        assertTrue("reset progress asks first", Phone.waitFor(11, 7, 3000));
        assertEquals(3, Phone.i("menuVariant"));
        back(18);
        back(16);
    }

    @Test
    public void continueIsListedOnceAGameWasStarted() throws Exception {
        mainMenu();
        Phone.field("gameStarted").set(null, true);
        Phone.callOn("GameLogic", "setScreen", 16, true);
        assertEquals("Continue (13) is listed, Extras (14) not", "[10, 11, 12, 13, 15, 16]", shown());
        Phone.field("gameStarted").set(null, false);
        Phone.callOn("GameLogic", "setScreen", 16, true);
        assertEquals("[10, 11, 12, 15, 16]", shown());
    }

    private static String shown() throws Exception {
        int[] v = new int[Phone.i("entryCount")];
        for (int k = 0; k < v.length; k++) v[k] = value(k);
        return java.util.Arrays.toString(v);
    }
}
