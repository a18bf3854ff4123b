import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import org.microemu.MIDletBridge;

/** Hiding the canvas pauses the game and its music; showing it again resumes; pauseApp saves. */
public class PauseTest {
    @Test
    public void hideStopsTheMusicShowBringsItBackAndPauseAppSaves() throws Exception {
        Phone.toMainMenu(true);
        // The menu music is made a track without a player, so the test can see it asked for.
        ((String[]) Phone.fieldOn("MusicPlayer", "trackTypes").get(null))[Phone.i("lastKey2")] = "audio/none";
        Phone.event("hideNotify");
        assertEquals("hidden: paused", 1, Phone.i("paused"));
        assertNull("the music stops", Phone.fieldOn("MusicPlayer", "player").get(null));
        Phone.fieldOn("MusicPlayer", "currentTrack").set(null, -1);
        Phone.event("showNotify");
        Thread.sleep(2500);
        assertEquals("shown: the pause ends", 0, Phone.i("paused"));
        assertEquals("and the music is asked for again", Phone.i("lastKey2"),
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
