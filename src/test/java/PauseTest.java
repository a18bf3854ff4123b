import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/**
 * In a hole, the left soft key (key or its rect 100) opens the in-game menu (subMode 6): resume
 * 47, main menu 48, options 49, restart 50, quit 51. Hiding the canvas pauses the game and its
 * music, showing it again resumes, and pauseApp saves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    /** In play: the left soft key opens the in-game menu. */
    static void pause() throws Exception {
        Phone.key(-6);
        assertTrue("the in-game menu", Phone.waitFor(11, 6, 3000));
        Thread.sleep(1000);
    }

    /** On the in-game menu: restart (50), yes, then play from the hole intro. */
    static void restart() throws Exception {
        for (int k = 0; k < 10 && Phone.i("hintLevel") != 3; k++) Phone.key(56);
        Phone.key(53);
        assertTrue("50 asks to confirm", Phone.waitFor(11, 7, 3000));
        assertEquals("a restart", 2, Phone.i("menuVariant"));
        Thread.sleep(1000);
        for (int k = 0; k < 10 && Phone.i("hintLevel") != 0; k++) Phone.key(52);
        Phone.key(53);
        assertTrue("yes loads the hole again", Phone.waitFor(15, -2, 30000));
        Phone.key(53);
        assertTrue("play", Phone.waitFor(4, -2, 5000));
    }

    @Test
    public void a0_restartAfterAConfirmPlaysTheHoleAgainFromTheTee() throws Exception {
        RoundTest.toHole();
        int[] tee = ((int[]) Phone.get("targetPos2")).clone();
        // Fire starts the power gauge, then takes the power and the accuracy.
        for (int k = 0; k < 6 && Phone.i("state") == 0; k++) {
            Phone.key(53);
            Thread.sleep(1000);
        }
        RoundTest.waitState(5, 8000);
        assertEquals("a stroke", 1, Phone.i("maxLevel"));
        pause();
        // 51 asks to quit (kind 0); no goes back to the in-game menu.
        for (int k = 0; k < 10 && Phone.i("hintLevel") != 4; k++) Phone.key(56);
        Phone.key(53);
        assertTrue("51 asks to confirm", Phone.waitFor(11, 7, 3000));
        assertEquals("to quit", 0, Phone.i("menuVariant"));
        Thread.sleep(1000);
        for (int k = 0; k < 10 && Phone.i("hintLevel") != 1; k++) Phone.key(54);
        Phone.key(53);
        assertTrue("no", Phone.waitFor(11, 6, 3000));
        Thread.sleep(1000);
        restart();
        RoundTest.waitState(0, 5000);
        assertEquals("no stroke yet", 0, Phone.i("maxLevel"));
        assertEquals("the ball is on the tee", tee[1], ((int[]) Phone.get("currentPos"))[1]);
        assertEquals("over the hub it started from, with its soft keys", 63, Phone.i("subMode"));
        Thread.sleep(3000);
    }

    @Test
    public void a_theInGameMenuResumesOpensOptionsAndLeavesAfterAConfirm() throws Exception {
        RoundTest.toHole();
        Phone.key(-6);
        assertTrue("the soft key opens the in-game menu", Phone.waitFor(11, 6, 3000));
        for (int k = 0; k < 5; k++) assertEquals(47 + k, Phone.call("entryValue", k));
        Thread.sleep(1000);
        Phone.key(56);
        Phone.key(53);
        assertTrue("47 resumes the hole", Phone.waitFor(4, -2, 3000));
        Thread.sleep(1000);
        Phone.tap(40, 312);
        assertTrue("so does a tap on the soft key", Phone.waitFor(11, 6, 3000));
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
    public void b_hideStopsTheMusicShowBringsItBackAndPauseAppSaves() throws Exception {
        Phone.start();
        Phone.field("soundEnabled").set(null, true);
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
