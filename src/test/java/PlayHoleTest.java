import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tour holes played from the tee to the cup as a player does it: each shot is fire, fire at the
 * power mark, fire at the centre of the accuracy gauge (on the green fire at the mark alone), by
 * keys or by taps on the fire button; the club selector is dragged both ways between two holes;
 * a restart on the third hole goes back to the first, where on the green the power mark lies 3%
 * of the club's reach past the aim.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayHoleTest {
    static void fire(boolean taps) throws Exception {
        if (taps) Phone.tapRect(9);
        else Phone.key(53);
    }

    /** By taps a finger rests on the fire button until a gauge's mark: the game takes a tap on its release. */
    static void hold(boolean taps) throws Exception {
        if (taps) Phone.event("pointerPressed", Phone.rectCentre(9));
    }

    /** Fires at a gauge's mark: the key, or the finger that holds the fire button is lifted. */
    static void lift(boolean taps) throws Exception {
        if (!taps) Phone.key(53);
        else {
            Phone.event("pointerReleased", Phone.rectCentre(9));
            Thread.sleep(300);
        }
    }

    /** The hole is over: given up (play state 56) or left for its results. */
    static boolean over() throws Exception {
        return Phone.i("state") == 56 || Phone.i("gameState") != 4;
    }

    /** Waits until the next shot can be played; false if the hole is over first. */
    static boolean ready() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!(Phone.i("state") == 0 && Phone.i("subState") == 0) && !over() && System.currentTimeMillis() < end) Thread.sleep(20);
        if (over()) return false;
        Thread.sleep(800);
        return true;
    }

    /**
     * Plays shots until the ball is in the cup (play state 52, or tapped in); false if it never
     * drops or the hole is given up. No key is pressed once the hole is over.
     */
    static boolean playHole(boolean taps) throws Exception {
        for (int n = 0, result = 0; n < 20 && ready(); n++) {
            // A shot off the map (2) puts the ball back where it was; in a strong wind the same
            // shot would go off again, so the player takes a shorter club.
            if (result == 2) dragClub(-1);
            stroke(taps);
            if (Phone.i("state") == 52 || (result = Phone.i("battleResult")) == 3) return true;
        }
        return Phone.i("battleResult") == 3 && Phone.i("state") != 56;
    }

    /**
     * A drag up the club selector takes the next shorter club (dir -1), down the next longer one
     * (1); the clubs wrap from the driver to the shortest and back.
     */
    static void dragClub(int dir) throws Exception {
        int y = dir > 0 ? 270 : 315, club = Phone.i("club");
        // The game takes the press on a frame (swiping), then a drag of more than 20 pixels steps
        // one club; a press that a frame did not take is made again.
        for (int n = 0; n < 10 && Phone.i("club") == club; n++) {
            Phone.event("pointerPressed", 20, y);
            long end = System.currentTimeMillis() + 1000;
            while (Phone.i("swiping") == 0 && System.currentTimeMillis() < end) Thread.sleep(20);
            Phone.event("pointerDragged", 20, y + dir * 25);
            end = System.currentTimeMillis() + 1000;
            while (Phone.i("club") == club && System.currentTimeMillis() < end) Thread.sleep(20);
            Phone.event("pointerReleased", 20, y + dir * 25);
            Thread.sleep(300);
        }
        Thread.sleep(1000);
    }

    /** One shot at the marks of the gauges, until the ball rests or drops. */
    static void stroke(boolean taps) throws Exception {
        int target = Math.min(Phone.i("targetPower"), 100 << 16);
        for (int k = 0; k < 6 && Phone.i("subState") != 2; k++) fire(taps);
        hold(taps);
        long end = System.currentTimeMillis() + 8000;
        while (!(Phone.i("gaugeSpeed") > 0 && Phone.i("gaugeValue") >= target - Phone.i("gaugeSpeed")) && System.currentTimeMillis() < end) Thread.sleep(5);
        lift(taps);
        if (Phone.i("subState") >= 3 && Phone.i("subState") <= 6) {
            hold(taps);
            end = System.currentTimeMillis() + 3000;
            while ((Phone.i("subState") != 6 || Phone.i("gaugeValue") < -70000) && System.currentTimeMillis() < end) Thread.sleep(5);
            lift(taps);
        }
        end = System.currentTimeMillis() + 40000;
        while (Phone.i("state") != 19 && Phone.i("state") != 52 && !over() && System.currentTimeMillis() < end) {
            // A ball left beside the cup is tapped in (play state 30) by the golfer.
            Thread.sleep(20);
        }
    }

    @Test
    public void a_aTourHoleIsPlayedFromTheTeeToTheCupByKeysAndScored() throws Exception {
        Phone.toTourHole();
        assertEquals("the first hole of course A", 0, Phone.i("currentLevel") + Phone.i("currentRound"));
        assertTrue("holed", playHole(false));
        // The hole's score text is drawn and held (text steps 2 and 3; a dropped text goes to 4 at
        // once), also after a tap-in.
        long end = System.currentTimeMillis() + 3000;
        boolean drawn = false;
        while (!drawn && System.currentTimeMillis() < end) drawn = Phone.i("exitReason") >= 2 && Phone.i("exitReason") < 4;
        assertTrue("the score text is drawn", drawn);
        assertEquals(3, Phone.i("battleResult"));
        int strokes = Phone.i("maxLevel");
        assertTrue("more than a drive: " + strokes, strokes > 1);
        Thread.sleep(1000);
        int diff = strokes - ((Number) Phone.call("getBlockAt", 0, 0)).intValue();
        String score = diff > 3 ? diff + (String) Phone.call("describeCode", 125) : (String) Phone.call("describeCode", 121 + diff);
        // A tour's first par, birdie or eagle shows its achievement (texts 356, 355, 354) instead.
        String first = diff >= -2 && diff <= 0 ? (String) Phone.call("describeCode", 356 + diff) : score;
        String text = (String) Phone.get("textContent");
        assertTrue("its score against par: " + text, text.equals(score) || text.equals(first));
        assertTrue("the hole's results", Phone.waitFor(11, 13, 20000));
    }

    @Test
    public void b_theClubSelectorDragsBothWaysAndTheNextHoleIsPlayedByTaps() throws Exception {
        Phone.hubToPlay();
        assertEquals("the second hole", 1, Phone.i("currentRound"));
        RoundTest.waitState(0, 20000);
        Thread.sleep(2000);
        int driver = Phone.i("club");
        int[] ball = (int[]) Phone.get("currentPos");
        for (int dir : new int[] {1, -1}) {
            dragClub(dir);
            int club = Phone.i("club");
            assertTrue("a drag down from the driver wraps to a shorter club, up to the driver again", dir > 0 ? club > driver : club == driver);
            int[] aim = (int[]) Phone.get("cameraPos");
            int reach = (Integer) Phone.call("computeValue", club, Phone.call("scaledPercent", 100));
            assertEquals("the aim is the club's reach", reach, ((Number) Phone.call("aimDistanceBetween", ball, aim)).intValue() >> 16);
            assertTrue("up the hole", aim[1] < ball[1] && Math.abs(aim[0] - ball[0]) < Math.abs(aim[1] - ball[1]));
        }
        int frames = Phone.i("frameCounter");
        Thread.sleep(1000);
        assertTrue("the game goes on", Phone.i("frameCounter") > frames);
        assertTrue("holed", playHole(true));
        assertTrue("the hole's results", Phone.waitFor(11, 13, 20000));
    }

    @Test
    public void c_aRestartPlaysTheRoundAgainFromItsFirstHoleWithAnEvenCard() throws Exception {
        Phone.hubToPlay();
        assertEquals("the third hole", 2, Phone.i("currentRound"));
        RoundTest.waitState(0, 20000);
        Thread.sleep(1000);
        PauseTest.pause();
        PauseTest.restart();
        assertEquals("the first hole", 0, Phone.i("currentRound"));
        ScoresTest.evenCard();
    }

    @Test
    public void d_onTheGreenThePowerMarkIsTheAimsDistancePlusThreePercentOfTheClubsReach() throws Exception {
        // c restarted the round: from the first tee, shots at the marks until the ball lies on
        // a green, whose putting view (2) shows; a shot that holes out goes on to the next hole.
        for (int n = 0; n < 20; n++) {
            if (!ready()) Phone.hubToPlay();
            else if (Phone.i("viewMode") == 2) break;
            else stroke(false);
        }
        assertEquals("the putting view", 2, Phone.i("viewMode"));
        int[] lie = (int[]) Phone.get("startPos2");
        int[] aim = (int[]) Phone.get("cameraPos");
        long dx = aim[0] - lie[0], dy = aim[1] - lie[1];
        long half = (long) Math.sqrt((double) (dx * dx + dy * dy)) >> 1;
        long reach = ((int[][]) Phone.get("cellScores"))[Phone.i("selectedUnit")][Phone.i("club")];
        // Power in 16.16 percent of the club's reach: the margin is 3 points, so that a putt struck
        // a frame's step below the mark still reaches the cup.
        assertEquals("3% of the reach past the aim", 3 << 16, Phone.i("targetPower") - half * 100 / reach, 1 << 12);
    }
}
