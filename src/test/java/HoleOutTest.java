/*
 * Checks that holing out ends a hole, with tests run in name order and each building on the game
 * state the previous one left. holeOut moves the ball next to the cup and putts it in, and
 * toResults steps on to the results screen. Test a scores a hole in one and b plays the next hole
 * from the hub. Test c compares a near and a farther putt through RoundTest.shot, and d marks the
 * earlier slots played so its hole out ends the round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A putt into the cup ends the hole: score against par, results, the hub and the next hole; the
 * last hole ends the round.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HoleOutTest {
    /** Puts the ball next to the cup and putts it in; the game shows the results of the hole. */
    static void holeOut() throws Exception {
        int[] cup = (int[]) Phone.get("altPos");
        int[] ball = (int[]) Phone.get("currentPos");
        int[] lie = (int[]) Phone.get("startPos2");
        // The ball and its lie are both moved, one step of 1 << 16 from the cup in the second
        // coordinate.
        ball[0] = lie[0] = cup[0];
        ball[1] = lie[1] = cup[1] + (1 << 16);
        // The aim comes from the atan2 of that offset, so the putt runs back toward the cup.
        Phone.field("aimAngle").set(null, Phone.call("atan2", 0, -(1 << 16)));
        Phone.callOn("GolfGameScreen", "setClub", 10);
        // Fire is pressed at most five times, and only while state is still 0, so no press lands
        // once the swing has begun.
        for (int k = 0; k < 5 && Phone.i("state") == 0; k++) Phone.key(53);
        RoundTest.waitState(52, 20000);
        Thread.sleep(1000);
    }

    static boolean toResults() throws Exception {
        // This polls for up to 60 × 500 ms, about 30 seconds. It presses fire only in gameState 4
        // and outside states 19 and 16, so those screens are left to run on their own.
        for (int k = 0; k < 60 && !Phone.waitFor(11, 13, 500); k++) {
            if (Phone.i("gameState") == 4 && Phone.i("state") != 19 && Phone.i("state") != 16) Phone.key(53);
        }
        return Phone.waitFor(11, 13, 1000);
    }

    @Test
    public void a_aPuttIntoTheCupIsScoredAgainstParAndShowsTheResults() throws Exception {
        RoundTest.toHole();
        holeOut();
        assertEquals("holed", 3, Phone.i("battleResult"));
        assertEquals("a hole in one", 1, Phone.i("maxLevel"));
        assertEquals("its bonus", 1000, Phone.i("scoreDelta"));
        assertTrue("results", toResults());
    }

    @Test
    public void b_fromTheResultsTheHubPlaysTheNextHoleOfTheRound() throws Exception {
        int hole = Phone.i("currentRound");
        int index = Phone.i("roundLength");
        byte[] tiles = (byte[]) Phone.get("tileIndex");
        Phone.hubToPlay();
        RoundTest.waitState(0, 5000);
        assertEquals("no stroke yet", 0, Phone.i("maxLevel"));
        assertEquals("the next hole", hole + 1, Phone.i("currentRound"));
        assertEquals("the next place in the round", index + 1, Phone.i("roundLength"));
        byte[] slots = (byte[]) Phone.get("slotBytes");
        // A negative slot byte marks a hole not yet played.
        assertTrue("the last hole is played, this one is not", slots[index] >= 0 && slots[index + 1] < 0);
        assertFalse("another map: its tiles", Arrays.equals(tiles, (byte[]) Phone.get("tileIndex")));
        int par = ((Number) Phone.call("getBlockAt", Phone.i("currentLevel"), Phone.i("currentRound"))).intValue();
        int rows = Phone.i("mapHeight");
        // Par follows the map length. For example, 60 rows gives 4, since 60 is not under 50 but
        // is under 80.
        assertEquals("the loaded map is this hole's: par of a hole " + rows + " tiles long", rows < 50 ? 3 : rows < 80 ? 4 : 5, par);
    }

    @Test
    public void c_onlyASlowBallDropsIntoTheCup() throws Exception {
        int[] cup = (int[]) Phone.get("altPos");
        int[] near = {cup[0], cup[1] + (1 << 16), cup[2]};
        // With club 10 and 90, a ball one step away drops (3), and one started two steps away runs
        // over the cup (0).
        assertEquals("a putt from next to the cup drops", 3, RoundTest.shot(10, 90, near, cup));
        int[] off = {cup[0], cup[1] + (2 << 16), cup[2]};
        assertEquals("a fast one runs over it", 0, RoundTest.shot(10, 90, off, cup));
    }

    @Test
    public void d_theLastHoleEndsTheRoundWithTheResultsThenTheCourseMenu() throws Exception {
        // As if the holes before had been played: this one is the last of the round.
        byte[] slots = (byte[]) Phone.get("slotBytes");
        int last = Phone.i("playerCount") - 1;
        // Clearing bit 7 makes a slot non-negative, which test b reads as played. For example,
        // playerCount 4 gives last 3, so slots 0 to 2 are cleared and roundLength becomes 3.
        for (int k = 0; k < last; k++) slots[k] &= 0x7f;
        Phone.field("roundLength").set(null, last);
        holeOut();
        assertTrue("results", toResults());
        assertEquals("no hole left", -1, Phone.i("activeSlot"));
        assertEquals("nothing to continue", 0, ((int[]) Phone.get("allowFlags"))[0]);
        for (int k = 0; k < 20 && !Phone.waitFor(11, 55, 500); k++) Phone.key(53);
        assertTrue("the course menu", Phone.waitFor(11, 55, 1000));
        assertEquals("its cursor on the round just played", Phone.i("currentSlot"), Phone.i("currentRound"));
    }
}
