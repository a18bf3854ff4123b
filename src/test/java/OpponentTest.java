import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A match against a computer golfer, reached as a player does it (the hidden unlock taps, the tour
 * menu, the hard level's third event), the map view the cancel key opens, the computer's shots
 * and the turn order the hole rests on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OpponentTest {
    static void toMatch() throws Exception {
        Phone.start();
        if (Phone.i("gameState") == 4) return;
        Phone.toMainMenu();
        // The hidden taps on the four top-left rects unlock every level.
        for (int type : new int[] {200, 203, 201, 202, 201, 202}) Phone.tap(17 + (type - 200) * 40, 17);
        Phone.key(56);
        Phone.key(56);
        Phone.key(53);
        assertTrue("golfer", Phone.waitFor(11, 51, 5000));
        Thread.sleep(1000);
        Phone.key(53);
        assertTrue("level and event", Phone.waitFor(11, 52, 5000));
        Thread.sleep(1000);
        Phone.tapRect(12);
        Phone.tapRect(22);
        Phone.key(53);
        assertTrue("hub", Phone.waitFor(11, 63, 5000));
        Phone.hubToPlay();
        RoundTest.waitState(0, 5000);
        // As in RoundTest, the keys aim and swing once the first turn is handed over.
        Thread.sleep(3000);
    }

    /** Waits until the player has the turn again, skipping the hole messages with a key. */
    static void toPlayersTurn() throws Exception {
        for (int k = 0; k < 40 && (Phone.i("state") != 0 || Phone.i("selectedUnit") != 0 || Phone.i("frameNo") != 1); k++) {
            if (Phone.i("state") != 0) Phone.key(53);
            Thread.sleep(400);
        }
        assertEquals("the player's turn", 0, Phone.i("selectedUnit"));
        RoundTest.waitState(0, 1000);
    }

    @Test
    public void a_theCancelKeyOpensTheMapViewAndFireGoesBackBehindTheBall() throws Exception {
        toMatch();
        assertEquals("behind the ball", 0, Phone.i("viewMode"));
        Phone.key(48);
        assertEquals("the map view", 1, Phone.i("viewMode"));
        assertTrue("its camera pans to the target", Phone.i("cameraPanning") == 1);
        long end = System.currentTimeMillis() + 5000;
        while (Phone.i("cameraPanning") == 1 && System.currentTimeMillis() < end) Thread.sleep(100);
        assertEquals("and stops there", 0, Phone.i("cameraPanning"));
        Phone.key(53);
        assertEquals("fire goes back", 0, Phone.i("viewMode"));
        assertEquals("still aiming", 0, Phone.i("subState"));
    }

    @Test
    public void b_afterThePlayersShotTheComputerPlaysAndGivesTheTurnBack() throws Exception {
        toMatch();
        assertEquals("match play", 1, Phone.i("mode"));
        assertEquals("a computer golfer", 5, ((int[]) Phone.get("sceneStates"))[1]);
        assertTrue("its hole is laid out", Phone.i("logSize") > 0);
        assertEquals("the player first", 0, Phone.i("selectedUnit"));
        int[] tee = ((int[]) Phone.get("targetPos2")).clone();
        Phone.key(53);
        Thread.sleep(1500);
        Phone.key(53);
        Thread.sleep(800);
        Phone.key(53);
        RoundTest.waitState(5, 5000);
        // The computer's shot flies as the player's does, until fire skips it.
        long end = System.currentTimeMillis() + 60000;
        while ((Phone.i("selectedUnit") != 1 || Phone.i("state") != 5) && System.currentTimeMillis() < end) Thread.sleep(100);
        assertEquals("its ball flies", 5, Phone.i("state"));
        assertEquals("unskipped", 0, Phone.i("isCancelled"));
        Phone.key(53);
        assertEquals("fire skips it", 1, Phone.i("isCancelled"));
        assertTrue("the flight is cut short", Phone.i("state") != 5);
        toPlayersTurn();
        assertEquals("the player's stroke", 1, Phone.i("maxLevel"));
        assertTrue("the computer played", Phone.i("queueReadPos") > 0);
        assertTrue("its strokes are kept", ((byte[]) Phone.get("unitFlags"))[1] >= 1);
        int[] x = (int[]) Phone.get("tileFlags2");
        int[] y = (int[]) Phone.get("unitOrigin");
        assertTrue("its ball left the tee", x[1] != tee[0] || y[1] != tee[1]);
        // The player's turn is aimed anew from the player's own ball.
        AimTest.assertFreshAim();
    }

    static void endTurn(int otherDistance) throws Exception {
        Phone.field("bestCost").set(null, otherDistance);
        Phone.field("attackTurns").set(null, 1);
        Phone.field("needsCheck").set(null, true);
        Phone.field("initialized3").set(null, false);
        Phone.call("updateGame2");
    }

    @Test
    public void c_theTurnGoesToThePlayerFartherFromTheCup() throws Exception {
        toMatch();
        toPlayersTurn();
        // Still farther from the cup than the other ball: the player plays again.
        endTurn(0);
        assertEquals("the player again", 0, Phone.i("selectedUnit"));
        // Nearer: the other golfer plays, unless it has holed out; the player's distance is kept.
        int mine = (Integer) Phone.call("pointDistanceInt", Phone.get("currentPos"), Phone.get("altPos"));
        boolean holed = (Boolean) Phone.call("isFinished", 1);
        endTurn(1 << 20);
        assertEquals("the farther one plays", holed ? 0 : 1, Phone.i("selectedUnit"));
        assertEquals("the distance to beat", mine, Phone.i("bestCost"));
    }
}
