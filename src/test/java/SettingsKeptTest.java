import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A setting changed in the options is saved in "PG09" when the game is left by its exit item. */
public class SettingsKeptTest {
    @Test
    public void soundTurnedOnInTheOptionsIsReadAtTheNextStart() throws Exception {
        Phone.toMainMenu(false);
        while (Phone.i("scrollOffset") < 80 * Phone.i("entryCount")) Thread.sleep(100);
        // Options is the fourth of the 5 items, sound the first row of the options.
        for (int k = 0; k < 8 && Phone.i("hintLevel") != 3; k++) Phone.key(56);
        Phone.key(53);
        assertTrue(Phone.waitFor(11, 18, 3000));
        for (int k = 0; k < 5 && Phone.i("hintLevel") != 0; k++) Phone.key(56);
        Phone.key(54);
        assertEquals("sound on", 1, Phone.i("soundEnabled"));
        for (int k = 0; k < 5 && !Phone.waitFor(11, 16, 300); k++) Phone.key(-7);
        assertTrue(Phone.waitFor(11, 16, 3000));

        Object midlet = MIDletBridge.getCurrentMIDlet();
        while (Phone.i("scrollOffset") < 80 * Phone.i("entryCount")) Thread.sleep(100);
        for (int k = 0; k < 8 && Phone.i("hintLevel") != Phone.i("entryCount") - 1; k++) Phone.key(56);
        Phone.key(53);
        assertTrue("exit asks", Phone.waitFor(11, 7, 3000));
        Thread.sleep(1000);
        for (int k = 0; k < 10 && Phone.i("hintLevel") != 0; k++) Phone.key(52);
        Phone.key(53);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) Thread.sleep(50);

        Phone.restart();
        assertTrue("the next start asks about sound", Phone.waitFor(11, 8, 20000));
        assertEquals("the saved setting was read", 1, Phone.i("soundEnabled"));
        // The prompt's answer, here a tap on "no" (rect 1), sets it for this run.
        Thread.sleep(1000);
        Phone.tapRect(1);
        assertTrue("loading follows", Phone.waitFor(12, -2, 5000));
        assertEquals(0, Phone.i("soundEnabled"));
    }
}
