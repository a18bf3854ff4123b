import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A putt into the cup ends the hole: score against par, results, the hub and the next hole. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HoleOutTest {
    @Test
    public void a_aPuttIntoTheCupIsScoredAgainstParAndShowsTheResults() throws Exception {
        RoundTest.toHole();
        int[] cup = (int[]) Phone.get("altPos");
        int[] ball = (int[]) Phone.get("currentPos");
        int[] lie = (int[]) Phone.get("startPos2");
        ball[0] = lie[0] = cup[0];
        ball[1] = lie[1] = cup[1] + (1 << 16);
        Phone.field("aimAngle").set(null, Phone.call("atan2", 0, -(1 << 16)));
        Phone.callOn("GolfGameScreen", "setClub", 10);
        for (int k = 0; k < 5 && Phone.i("state") == 0; k++) Phone.key(53);
        RoundTest.waitState(52, 20000);
        Thread.sleep(1000);
        assertEquals("holed", 3, Phone.i("battleResult"));
        assertEquals("a hole in one", 1, Phone.i("maxLevel"));
        assertEquals("its bonus", 1000, Phone.i("scoreDelta"));
        for (int k = 0; k < 60 && !Phone.waitFor(11, 13, 500); k++) {
            if (Phone.i("gameState") == 4 && Phone.i("state") != 19 && Phone.i("state") != 16) Phone.key(53);
        }
        assertTrue("results", Phone.waitFor(11, 13, 1000));
    }

    @Test
    public void b_fromTheResultsTheHubPlaysAHoleAgain() throws Exception {
        for (int k = 0; k < 20 && !Phone.waitFor(11, 63, 500); k++) Phone.key(53);
        assertTrue("hub", Phone.waitFor(11, 63, 1000));
        Thread.sleep(1000);
        Phone.key(53);
        assertTrue("next hole intro", Phone.waitFor(15, -2, 30000));
        Phone.key(53);
        assertTrue("play", Phone.waitFor(4, -2, 5000));
        RoundTest.waitState(0, 5000);
        assertEquals("no stroke yet", 0, Phone.i("maxLevel"));
    }

    @Test
    public void c_onlyASlowBallDropsIntoTheCup() throws Exception {
        int[] cup = (int[]) Phone.get("altPos");
        int[] near = {cup[0], cup[1] + (1 << 16), cup[2]};
        assertEquals("a putt from next to the cup drops", 3, RoundTest.shot(10, 90, near, cup));
        int[] off = {cup[0], cup[1] + (2 << 16), cup[2]};
        assertEquals("a fast one runs over it", 0, RoundTest.shot(10, 90, off, cup));
    }
}
