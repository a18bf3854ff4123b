import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Music and sound effects go through MusicPlayer when sound is on. Without an audio line the first
 * MIDI player of the boot fails inside MusicPlayer, which catches it. Tracks whose type the phone
 * does not play give no player (as here, "audio/none"), so the test can see which track was asked for.
 */
public class MusicTest {
    private static boolean ready;

    private static void ready() throws Exception {
        if (!ready) Phone.toMainMenu(true);
        ready = true;
        assertEquals("the prompt was answered yes", 1, Phone.i("soundEnabled"));
    }

    private static int current() throws Exception {
        return ((Number) Phone.fieldOn("MusicPlayer", "currentTrack").get(null)).intValue();
    }

    private static void type(int track, String type) throws Exception {
        ((String[]) Phone.fieldOn("MusicPlayer", "trackTypes").get(null))[track] = type;
    }

    @Test
    public void withSoundOnAMenuChoiceStartsItsMusicAndPauseStopsIt() throws Exception {
        ready();
        type(1, "audio/none");
        Phone.key(56);
        Phone.key(53);
        assertTrue("the choice opens the golfer list", Phone.waitFor(11, 54, 3000));
        assertEquals("its music reached the player", 1, current());

        Phone.call("stopAll");
        assertNull("pause stops the music", Phone.fieldOn("MusicPlayer", "player").get(null));
        Phone.key(-7);
        assertTrue("the frame loop goes on", Phone.waitFor(11, 16, 3000));
    }

    @Test
    public void missingAndSilentTracksAreSkipped() throws Exception {
        ready();
        // Effects are not played over the menu music, so it is stopped first.
        Phone.callOn("MusicPlayer", "stopTrack");
        type(4, "audio/none");
        ((byte[][]) Phone.fieldOn("MusicPlayer", "trackData").get(null))[4] = null;
        Phone.callOn("MusicPlayer", "playTrack", 0, 4, 100);
        assertTrue("a missing track is skipped", current() != 4);

        type(5, "audio/none");
        Phone.field("soundEnabled").set(null, false);
        Phone.call("setCommand", 5, true);
        assertTrue("sound off is silent", current() != 5);
        Phone.field("soundEnabled").set(null, true);
        Phone.call("setCommand", 5, true);
        assertEquals(5, current());

        int frame = Phone.i("exitCode");
        Thread.sleep(500);
        assertTrue("the frame loop goes on", Phone.i("exitCode") != frame);
    }
}
