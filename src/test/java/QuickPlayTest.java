import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Quick play from the main menu as a player starts it (the first item, then taps on a golfer):
 * three holes from three courses, the first one loaded and played under the golfer's name; a tour
 * played before neither leaks into it nor loses its saved round; the hole is played to its results.
 * On the next hole the left soft key pauses by taps, and Restart plays the same holes again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickPlayTest {
    @Test
    public void a_quickPlayStartsAHoleOfThreeFromThreeCoursesWithTheGolfersName() throws Exception {
        Phone.toMainMenu();
        // As if a tour had been played to its last hole before and its round saved.
        Phone.field("gameMode").set(null, 2);
        Phone.field("roundLength").set(null, 8);
        int[] saved = (int[]) Phone.get("allowFlags");
        saved[1] = 1;
        Phone.key(56);
        Phone.key(53);
        assertTrue("golfer", Phone.waitFor(11, 54, 5000));
        Thread.sleep(1000);
        // A tap picks the second golfer, a second tap on it starts.
        Phone.tapRect(1);
        Phone.tapRect(1);
        assertTrue("hole intro", Phone.waitFor(15, -2, 30000));
        Phone.key(53);
        assertTrue("play", Phone.waitFor(4, -2, 5000));
        RoundTest.waitState(0, 5000);
        assertEquals("quick play", 0, Phone.i("gameMode"));
        assertEquals("the tour's round is still saved", 1, saved[1]);
        assertEquals("three holes", 3, Phone.i("playerCount"));
        assertEquals("the first of them", 0, Phone.i("roundLength"));
        int[] courses = (int[]) Phone.get("slotTypes");
        assertTrue("each from its own course", courses[0] != courses[1] && courses[1] != courses[2] && courses[0] != courses[2]);
        assertEquals("the first hole's course", courses[0], Phone.i("currentLevel"));
        assertTrue("one of the first three holes", Phone.i("currentRound") < 3);
        assertEquals("15 tiles wide", 15, Phone.i("mapWidth"));
        assertEquals("the chosen golfer", 1, Phone.i("chosenIndex"));
        assertEquals("the player's name is the golfer's", Phone.call("describeCode", 22), Phone.call("getStageName", 0));
        assertTrue("the hole played from the tee to the cup", PlayHoleTest.playHole(false));
        assertTrue("its results", Phone.waitFor(11, 13, 20000));
    }

    /** A tap on the left soft key opens the in-game menu (subMode 6); Resume (its first row) goes back. */
    static void pauseAndResumeByTaps(String when) throws Exception {
        Phone.tap(70, 312);
        assertTrue("the left soft key pauses " + when, Phone.waitFor(11, 6, 3000));
        Thread.sleep(1000);
        Phone.tap(120, 123);
        assertTrue("resumed " + when, Phone.waitFor(4, -2, 3000));
        Thread.sleep(1000);
    }

    @Test
    public void b_theLeftSoftKeyPausesOnTheNextHoleByTapsAndRestartStartsTheRoundAgain() throws Exception {
        for (int k = 0; k < 10 && !Phone.waitFor(15, -2, 1000); k++) Phone.tap(120, 160);
        assertTrue("the second hole from the results", Phone.waitFor(15, -2, 30000));
        assertEquals(1, Phone.i("roundLength"));
        Phone.tap(120, 160);
        assertTrue("play", Phone.waitFor(4, -2, 5000));
        RoundTest.waitState(0, 5000);
        Thread.sleep(1000);
        int[] courses = ((int[]) Phone.get("slotTypes")).clone();
        byte[] holes = ((byte[]) Phone.get("slotBytes")).clone();
        pauseAndResumeByTaps("at the hole's start");
        pauseAndResumeByTaps("after Resume");
        for (int k = 0; k < 6 && Phone.i("maxLevel") == 0; k++) {
            Phone.tapRect(9);
            Thread.sleep(700);
        }
        long end = System.currentTimeMillis() + 60000;
        while (!(Phone.i("state") == 0 && Phone.i("subState") == 0) && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue("a stroke", Phone.i("maxLevel") >= 1);
        Thread.sleep(1000);
        pauseAndResumeByTaps("after a shot");
        // Restart (the fourth row), yes.
        Phone.tap(70, 312);
        assertTrue(Phone.waitFor(11, 6, 3000));
        Thread.sleep(1000);
        Phone.tap(120, 183);
        assertTrue("restart asks to confirm", Phone.waitFor(11, 7, 3000));
        assertEquals(2, Phone.i("menuVariant"));
        Thread.sleep(1000);
        Phone.tapRect(0);
        assertTrue("yes loads the round's first hole", Phone.waitFor(15, -2, 30000));
        Phone.tap(120, 160);
        assertTrue("play", Phone.waitFor(4, -2, 5000));
        RoundTest.waitState(0, 5000);
        assertEquals("quick play", 0, Phone.i("gameMode"));
        assertEquals("three holes", 3, Phone.i("playerCount"));
        assertEquals("the first of them", 0, Phone.i("roundLength"));
        for (int k = 0; k < 3; k++) {
            assertEquals("the same course", courses[k], ((int[]) Phone.get("slotTypes"))[k]);
            assertEquals("the same hole", holes[k] & 0x7f, ((byte[]) Phone.get("slotBytes"))[k] & 0x7f);
        }
        assertEquals("the first hole's course", courses[0], Phone.i("currentLevel"));
        assertEquals("no stroke yet", 0, Phone.i("maxLevel"));
        assertEquals("the ball is on the tee", ((int[]) Phone.get("targetPos2"))[1], ((int[]) Phone.get("currentPos"))[1]);
        assertEquals("an even card", 0, ((byte[][]) Phone.get("dataTables"))[0][0]);
        Thread.sleep(1000);
        pauseAndResumeByTaps("after the restart");
    }
}
