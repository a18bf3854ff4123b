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
        for (int k = 0; k < 8 && (Integer) Phone.call("entryValue", Phone.i("hintLevel") < 0 ? 0 : Phone.i("hintLevel")) != 16; k++) Phone.key(56);
        Phone.key(53);
        assertTrue("confirm screen", Phone.waitFor(11, 7, 3000));
        assertEquals("it asks to quit", 0, Phone.i("menuVariant"));
        Phone.key(54);
        assertEquals("no", 1, Phone.i("hintLevel"));
        Phone.key(53);
        assertTrue("no returns to the main menu", Phone.waitFor(11, 16, 3000));
        assertEquals(0, Phone.i("quitRequested"));

        Object midlet = MIDletBridge.getCurrentMIDlet();
        Phone.key(53);
        assertTrue(Phone.waitFor(11, 7, 3000));
        Phone.key(52);
        assertEquals("yes", 0, Phone.i("hintLevel"));
        Phone.key(53);
        assertEquals(1, Phone.i("quitRequested"));
        // run() leaves its loop and calls notifyDestroyed: the emulator drops the MIDlet.
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue("the MIDlet is destroyed", MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
