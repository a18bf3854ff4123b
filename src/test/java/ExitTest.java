import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit (main menu item 16) asks to confirm: no returns to the menu, yes ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitAsksNoReturnsYesEndsTheMidlet() throws Exception {
        Phone.toMainMenu();
        while (Phone.i("scrollOffset") < 80 * Phone.i("entryCount")) Thread.sleep(100);
        // Exit is the last of the 5 items shown.
        for (int k = 0; k < 8 && Phone.i("hintLevel") != Phone.i("entryCount") - 1; k++) Phone.key(56);
        Phone.key(53);
        assertTrue("confirm screen", Phone.waitFor(11, 7, 3000));
        assertEquals("it asks to quit", 0, Phone.i("menuVariant"));
        // Keys are ignored while the screen opens, so move until "no" is selected.
        for (int k = 0; k < 10 && Phone.i("hintLevel") != 1; k++) Phone.key(54);
        assertEquals("no", 1, Phone.i("hintLevel"));
        Phone.key(53);
        assertTrue("no returns to the main menu", Phone.waitFor(11, 16, 3000));
        assertEquals(0, Phone.i("quitRequested"));

        Object midlet = MIDletBridge.getCurrentMIDlet();
        while (Phone.i("scrollOffset") < 80 * Phone.i("entryCount")) Thread.sleep(100);
        for (int k = 0; k < 8 && Phone.i("hintLevel") != Phone.i("entryCount") - 1; k++) Phone.key(56);
        Phone.key(53);
        assertTrue(Phone.waitFor(11, 7, 3000));
        Thread.sleep(1000); // the panel opens
        for (int k = 0; k < 10 && Phone.i("hintLevel") != 0; k++) Phone.key(52);
        assertEquals("yes", 0, Phone.i("hintLevel"));
        Phone.key(53);
        for (int k = 0; k < 30 && Phone.i("quitRequested") == 0; k++) Thread.sleep(100);
        assertEquals(1, Phone.i("quitRequested"));
        // run() leaves its loop and calls notifyDestroyed: the emulator drops the MIDlet.
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue("the MIDlet is destroyed", MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
