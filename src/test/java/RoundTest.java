/*
 * Every test goes through Phone to the one game running in this JVM, and toHole drives the menus
 * only when the game is not already in play, so a test run after another starts on whatever hole
 * and lie that one left. The tests run in name order: b takes a real shot, while c, d and e call
 * the game's own methods on the live hole state. Positions are 16.16 fixed point, so a shift by 16
 * turns them into whole map units.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A round started from the main menu as a player does it (tour: new game, first golfer, first
 * course, play from the hub), then a shot, then the rules the hole rests on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest {
    static void toHole() throws Exception {
        Phone.start();
        // Returns at once in play (gameState 4), so only a test run before any hole is reached
        // walks the menus.
        if (Phone.i("gameState") == 4) return;
        Phone.toMainMenu();
        // Key codes 56 and 53 are the phone's 8 and 5 keys: 8 moves down a menu and 5 selects.
        for (int k = 0; k < 3; k++) Phone.key(56);
        Phone.key(53);
        assertTrue("golfer", Phone.waitFor(11, 54, 5000));
        Thread.sleep(1000);
        Phone.key(56);
        Phone.key(53);
        assertTrue("course", Phone.waitFor(11, 55, 5000));
        Thread.sleep(1000);
        Phone.key(56);
        Phone.key(53);
        assertTrue("hub", Phone.waitFor(11, 63, 5000));
        Phone.hubToPlay();
        waitState(0, 5000);
        // The turn order hands the first turn over (step 1) before the keys aim and swing.
        Thread.sleep(3000);
        // The turn step must be 1 here, or the keys of a following shot would not aim and swing.
        assertEquals("the turn step", 1, Phone.i("frameNo"));
    }

    static void waitState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (Phone.i("state") != state && System.currentTimeMillis() < end) Thread.sleep(100);
        assertEquals("play state", state, Phone.i("state"));
    }

    @Test
    public void a_theRoundStartsOnALoadedHole() throws Exception {
        toHole();
        assertEquals("15 tiles wide", 15, Phone.i("mapWidth"));
        assertNotNull("the cup", Phone.get("altPos"));
        int[] ball = (int[]) Phone.get("currentPos");
        int[] tee = (int[]) Phone.get("targetPos2");
        assertEquals("the ball is on the tee", tee[1], ball[1]);
        assertEquals("no stroke yet", 0, Phone.i("maxLevel"));
    }

    @Test
    public void b_aShotMovesTheBallCountsTheStrokeAndGivesTheNextTurn() throws Exception {
        toHole();
        int[] start = ((int[]) Phone.get("currentPos")).clone();
        Phone.key(53);
        // Power when the gauge rises past 80
        long end = System.currentTimeMillis() + 10000;
        while (Phone.i("subState") == 2 && (Phone.i("gaugeSpeed") < 0 || Phone.i("gaugeValue") < (80 << 16)) && System.currentTimeMillis() < end) Thread.sleep(10);
        // This press sets the power; the one after 800 ms fires on the accuracy gauge.
        Phone.key(53);
        Thread.sleep(800);
        Phone.key(53);
        waitState(5, 5000);
        // The ball's furthest point up the hole while it flies and rolls.
        int y = start[1];
        end = System.currentTimeMillis() + 30000;
        while (Phone.i("state") != 19 && System.currentTimeMillis() < end) {
            y = Math.min(y, ((int[]) Phone.get("currentPos"))[1]);
            Thread.sleep(50);
        }
        waitState(19, 0);
        // Up the hole means a smaller y: from 500 << 16 to a furthest 380 << 16 the ball went 120
        // units, which passes.
        assertTrue("the ball went up the hole: " + (start[1] >> 16) + " to " + (y >> 16), (start[1] - y) >> 16 > 100);
        // The next turn comes after the hole message, which a key press skips.
        for (int k = 0; k < 30 && Phone.i("state") != 0; k++) {
            Phone.key(53);
            Thread.sleep(400);
        }
        waitState(0, 1000);
        assertEquals("one stroke", 1, Phone.i("maxLevel"));
    }

    @Test
    public void c_clubsAreLimitedByTheLie() throws Exception {
        toHole();
        int[] lie = (int[]) Phone.get("startPos2");
        // lie is the game's own array and is changed in place, so its three coordinates are put
        // back in finally even when an assertion fails.
        int[] saved = lie.clone();
        try {
            int[] cup = (int[]) Phone.get("altPos");
            // A lie on the cup is a lie on the green.
            lie[0] = cup[0];
            lie[1] = cup[1];
            assertEquals("on the green the wedge-putter range", 9, Phone.call("getMinColumn"));
            assertEquals("no driver on the green", true, Phone.call("isOutOfRange", 0));
            assertEquals("putter on the green", false, Phone.call("isOutOfRange", 10));
            // Moving only x to 8 units, still level with the cup, gives a rough lie.
            lie[0] = 8 << 16;
            assertEquals("from the rough no woods", 3, Phone.call("getMinColumn"));
            // Only x and y come from the tee; z keeps the cup's value.
            System.arraycopy(Phone.get("targetPos2"), 0, lie, 0, 2);
            assertEquals("driver from the tee", false, Phone.call("isOutOfRange", 0));
            assertEquals("no putter off the green", true, Phone.call("isOutOfRange", 10));
        } finally {
            System.arraycopy(saved, 0, lie, 0, 3);
        }
    }

    @Test
    public void d_parComesFromTheHoleItsLengthMatches() throws Exception {
        toHole();
        int par = ((Number) Phone.call("getBlockAt", Phone.i("currentLevel"), Phone.i("currentRound"))).intValue();
        int rows = Phone.i("mapHeight");
        // For example, a hole 60 rows long must be a par 4, and one of 80 rows or more a par 5.
        assertEquals("par of a hole " + rows + " tiles long", rows < 50 ? 3 : rows < 80 ? 4 : 5, par);
    }

    static int shot(int club, int power, int[] from, int[] to) throws Exception {
        Object type = Phone.call("clubType", club);
        // from is cloned so that the route cannot move the caller's array; the assertions read the
        // result as 0 for a ball at rest and 2 for one off the map.
        return ((Number) Phone.call("computeRoute", type, club, power, from.clone(), to, true, false, false, true, false, false, 6553)).intValue();
    }

    @Test
    public void e_theFlightEndsAtRestOrOutOfTheMapAndTheRollGrowsWithPower() throws Exception {
        toHole();
        int[] cup = (int[]) Phone.get("altPos");
        // Putts along a line beside the cup, so neither can drop.
        int[] below = {cup[0] - (12 << 16), cup[1] + (40 << 16), cup[2]};
        // The putt runs from 40 units below to level with the cup, always 12 units to its left, so
        // it cannot drop.
        int[] beside = {below[0], cup[1], cup[2]};
        assertEquals("a putt on the green comes to rest", 0, shot(10, 30, below, beside));
        int soft = Phone.i("finalRank");
        assertEquals("a firmer putt too", 0, shot(10, 90, below, beside));
        assertTrue("and rolls further", Phone.i("finalRank") > soft);
        int[] tee = ((int[]) Phone.get("targetPos2")).clone();
        // 400 units west of the tee at height 0, a full drive runs off the map.
        int[] west = {tee[0] - (400 << 16), tee[1], 0};
        assertEquals("a drive off the side of the map", 2, shot(0, 100, tee, west));
    }
}
