import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Aiming a tour shot as a player does it: turning behind the ball by keys and by the touch strips,
 * the map view's keys, the accuracy gauge and the wind, each turn aimed anew from the ball's lie.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AimTest {
    /** Holds a key down for a while, as a player does to turn or zoom. */
    static void hold(int code, long ms) throws Exception {
        Phone.event("keyPressed", code);
        Thread.sleep(ms);
        Phone.event("keyReleased", code);
        Thread.sleep(300);
    }

    /**
     * Fire; fire when the rising power gauge reaches power (percent); fire when the rising
     * accuracy gauge reaches accuracy (-8..8).
     */
    static void swing(int power, int accuracy) throws Exception {
        for (int k = 0; k < 6 && Phone.i("subState") != 2; k++) Phone.key(53);
        long end = System.currentTimeMillis() + 10000;
        while (!(Phone.i("gaugeSpeed") > 0 && Phone.i("gaugeValue") >= power << 16) && System.currentTimeMillis() < end) Thread.sleep(5);
        Phone.event("keyPressed", 53);
        while (Phone.i("subState") != 6 && System.currentTimeMillis() < end) Thread.sleep(5);
        Phone.event("keyReleased", 53);
        while (!(Phone.i("gaugeSpeed") > 0 && Phone.i("gaugeValue") >= (accuracy << 16) - 32768) && System.currentTimeMillis() < end) Thread.sleep(5);
        Phone.key(53);
    }

    /** Waits for the ball to come to rest (the shot's message) and returns where it lies. */
    static int[] landing() throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (Phone.i("state") != 19 && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals("the ball came to rest", 19, Phone.i("state"));
        return ((int[]) Phone.get("currentPos")).clone();
    }

    /** Skips the messages to the player's next turn. */
    static void nextTurn() throws Exception {
        for (int k = 0; k < 30 && Phone.i("state") != 0; k++) {
            Phone.key(53);
            Thread.sleep(400);
        }
        RoundTest.waitState(0, 1000);
        Thread.sleep(1500);
    }

    static int angle(int[] from, int[] to) throws Exception {
        return (Integer) Phone.call("atan2", to[0] - from[0], to[1] - from[1]);
    }

    /** Signed turn from angle a to angle b, in 4096 units per turn: positive is to the left. */
    static int turn(int a, int b) {
        return ((b - a) % 4096 + 6144) % 4096 - 2048;
    }

    /** The turn starts aimed at a point ahead of the ball, with a club its lie allows. */
    static void assertFreshAim() throws Exception {
        int[] ball = (int[]) Phone.get("currentPos");
        int[] aim = (int[]) Phone.get("cameraPos");
        int[] cup = (int[]) Phone.get("altPos");
        int d = (Integer) Phone.call("pointDistanceInt", ball, cup);
        assertTrue("the aim point lies nearer the cup than the ball", (Integer) Phone.call("pointDistanceInt", aim, cup) < d);
        assertTrue("the view looks at it", Math.abs(turn(angle(ball, aim), Phone.i("aimAngle"))) < 8);
        assertTrue("a club the lie allows", Phone.i("club") >= (Integer) Phone.call("getMinColumn"));
    }

    /**
     * The ball came to rest along its aim, pushed only by the wind (HUD: speed cameraOffset,
     * direction angleBase in degrees) to the side it blows to across the aim, by at most about 20
     * units of turn per mph of cross wind, and the accuracy press's own error (the turns are over 100).
     */
    static void assertWentWhereAimed(int aim, int[] from, int[] to) throws Exception {
        double cross = Math.sin(Math.toRadians(Phone.i("angleBase") - aim * 360 / 4096.0)) * Phone.i("cameraOffset");
        int drift = turn(aim, angle(from, to));
        if (Math.abs(cross) >= 2) assertTrue("pushed to the wind's side: " + drift + " for " + cross, drift * cross > 0);
        assertTrue("along the aim but for the wind: " + drift + " for " + cross, Math.abs(drift) <= 40 + 20 * Math.abs(cross));
    }

    @Test
    public void a_turningByKeysAndByTouchSendsTheBallWhereItWasAimed() throws Exception {
        RoundTest.toHole();
        assertFreshAim();
        int[] ball = ((int[]) Phone.get("currentPos")).clone();
        int base = Phone.i("aimAngle");
        // Key 4 turns left.
        hold(52, 2500);
        int aim = Phone.i("aimAngle");
        assertTrue("turned left: " + turn(base, aim), turn(base, aim) > 100);
        swing(60, 0);
        int[] first = landing();
        assertWentWhereAimed(aim, ball, first);
        nextTurn();
        assertFreshAim();
        base = Phone.i("aimAngle");
        // A touch held on the right strip turns right.
        Phone.event("pointerPressed", 200, 150);
        Thread.sleep(2500);
        Phone.event("pointerReleased", 200, 150);
        Thread.sleep(300);
        aim = Phone.i("aimAngle");
        assertTrue("turned right: " + turn(base, aim), turn(base, aim) < -100);
        swing(60, 0);
        assertWentWhereAimed(aim, first, landing());
        nextTurn();
    }

    @Test
    public void b_aLateAccuracyPressIsAMissThatLeavesTheBallAndAPlainShotIsNoPraise() throws Exception {
        RoundTest.toHole();
        int[] ball = ((int[]) Phone.get("currentPos")).clone();
        int strokes = Phone.i("maxLevel");
        swing(60, 7);
        assertTrue("a late press: " + Phone.i("failCount"), Phone.i("failCount") > 4);
        long end = System.currentTimeMillis() + 5000;
        while (Phone.i("state") != 13 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals("the miss is shown", Phone.call("describeCode", 143), Phone.get("textContent"));
        nextTurn();
        assertEquals("the ball stays", ball[1], ((int[]) Phone.get("currentPos"))[1]);
        assertEquals("the stroke counts", strokes + 1, Phone.i("maxLevel"));
        // Power off the mark and a fair strike: a plain shot, whose text is no praise.
        swing(50, 3);
        assertEquals("a plain shot", 0, Phone.i("shotQuality"));
        end = System.currentTimeMillis() + 5000;
        while (Phone.i("state") != 5 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(Phone.call("describeCode", 138), Phone.get("textContent"));
        assertNotEquals("Perfect!", Phone.get("textContent"));
        landing();
        nextTurn();
    }

    @Test
    public void c_theMapViewKeysMoveTheAimPointAndZoomBySteps() throws Exception {
        RoundTest.toHole();
        // From the tee: the shots before may have left the ball on the green, which has no map view.
        PauseTest.pause();
        PauseTest.restart();
        RoundTest.waitState(0, 5000);
        Thread.sleep(3000);
        Phone.key(48);
        assertEquals("the map view", 1, Phone.i("viewMode"));
        long end = System.currentTimeMillis() + 5000;
        while (Phone.i("cameraPanning") == 1 && System.currentTimeMillis() < end) Thread.sleep(100);
        int[] ball = (int[]) Phone.get("currentPos");
        int length = Phone.i("aimDistance");
        int[] aim = ((int[]) Phone.get("cameraPos")).clone();
        // Key 8 draws the aim point in, a little at a time.
        hold(56, 1000);
        int shorter = Phone.i("aimDistance");
        assertTrue("shorter by a step: " + (length - shorter), shorter < length && length - shorter < 10 << 16);
        assertTrue("the aim point came nearer", (Integer) Phone.call("pointDistanceInt", ball, Phone.get("cameraPos"))
                < (Integer) Phone.call("pointDistanceInt", ball, aim));
        // Key 2 pushes it out again.
        hold(50, 700);
        assertTrue("longer", Phone.i("aimDistance") > shorter);
        // Key 4 swings it to the left.
        int angle = Phone.i("aimAngle");
        aim = ((int[]) Phone.get("cameraPos")).clone();
        hold(52, 1000);
        assertTrue("turned left", turn(angle, Phone.i("aimAngle")) > 0);
        assertTrue("the aim point moved left", turn(angle(ball, aim), angle(ball, (int[]) Phone.get("cameraPos"))) > 0);
        // Fire goes back behind the ball, still aimed there.
        aim = ((int[]) Phone.get("cameraPos")).clone();
        for (int k = 0; k < 5 && Phone.i("viewMode") == 1; k++) Phone.key(53);
        assertEquals("behind the ball", 0, Phone.i("viewMode"));
        assertEquals("the aim is kept", aim[0], ((int[]) Phone.get("cameraPos"))[0]);
        assertEquals("the aim is kept", aim[1], ((int[]) Phone.get("cameraPos"))[1]);
    }
}
