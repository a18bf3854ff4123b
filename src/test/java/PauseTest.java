import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import org.microemu.MIDletBridge;

/**
 * Hiding the canvas pauses the game and its music; showing it again resumes; pauseApp saves. The
 * in-game menu (subMode 6, opened by exitToMenu) offers resume 47, main menu 48, options 49,
 * restart 50 and quit 51.
 */
public class PauseTest {
    private static boolean ready;

    private static void ready() throws Exception {
        if (!ready) Phone.toMainMenu(true);
        ready = true;
    }

    @Test
    public void theInGameMenuOpensOptionsAndLeavesToTheMainMenuAfterAConfirm() throws Exception {
        ready();
        Phone.call("exitToMenu");
        assertTrue(Phone.waitFor(11, 6, 3000));
        for (int k = 0; k < 5; k++) assertEquals(47 + k, Phone.call("entryValue", k));
        Thread.sleep(1000);
        Phone.key(56);
        Phone.key(56);
        Phone.key(56);
        Phone.key(53);
        assertTrue("49 opens the options", Phone.waitFor(11, 18, 3000));
        Thread.sleep(1000);
        Phone.key(-7);
        assertTrue("and back", Phone.waitFor(11, 6, 3000));
        Thread.sleep(1000);
        Phone.key(56);
        Phone.key(56);
        Phone.key(53);
        assertTrue("48 asks to confirm", Phone.waitFor(11, 7, 3000));
        Thread.sleep(1000);
        Phone.key(54);
        Phone.key(53);
        assertTrue("yes goes to the main menu", Phone.waitFor(11, 16, 3000));
    }

    @Test
    public void hideStopsTheMusicShowBringsItBackAndPauseAppSaves() throws Exception {
        ready();
        // The menu music is made a track without a player, so the test can see it asked for.
        ((String[]) Phone.fieldOn("MusicPlayer", "trackTypes").get(null))[0] = "audio/none";
        Phone.call("setCommand", 0, true);
        Phone.event("hideNotify");
        assertEquals("hidden: paused", 1, Phone.i("paused"));
        assertNull("the music stops", Phone.fieldOn("MusicPlayer", "player").get(null));
        Phone.fieldOn("MusicPlayer", "currentTrack").set(null, -1);
        Phone.event("showNotify");
        Thread.sleep(2500);
        assertEquals("shown: the pause ends", 0, Phone.i("paused"));
        assertEquals("and the music is asked for again", 0,
                ((Number) Phone.fieldOn("MusicPlayer", "currentTrack").get(null)).intValue());

        Phone.field("difficulty").set(null, 2);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        midlet.getClass().getMethod("pauseApp").invoke(midlet);
        Phone.field("difficulty").set(null, 0);
        Phone.callOn("GameRenderer", "persistState", false);
        assertEquals("pauseApp saved the settings", 2, Phone.i("difficulty"));
        int frame = Phone.i("exitCode");
        Thread.sleep(500);
        assertTrue("the frame loop goes on", Phone.i("exitCode") != frame);
    }
}
