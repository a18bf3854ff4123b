import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A tour hole as the player sees it: a shot's text, the results with the round's
 * standings, and a hole given up at par + 8 strokes, after which the round goes on; a new tour
 * after that round was left starts afresh.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoresTest {
    /** The results are up and drawn: the frame loop, which a fault in painting would end, goes on. */
    static void results() throws Exception {
        assertTrue("the hole's results", Phone.waitFor(11, 13, 30000));
        int frames = Phone.i("frameCounter");
        Thread.sleep(1500);
        assertTrue("the results are drawn", Phone.i("frameCounter") > frames + 5 && Phone.i("runState") >= 0);
    }

    @Test
    public void a_theHoleEndsWithItsScoreTextAndTheResults() throws Exception {
        Phone.toTourHole();
        RoundTest.waitState(0, 20000);
        Thread.sleep(1000);
        // A drive: its quality text runs its animation (text steps 1 to 3), no longer dropped at
        // once in a tour event.
        for (int k = 0; k < 6 && Phone.i("subState") != 2; k++) Phone.key(53);
        long end = System.currentTimeMillis() + 10000;
        while (Phone.i("gaugeValue") < (80 << 16) && System.currentTimeMillis() < end) Thread.sleep(5);
        Phone.key(53);
        Thread.sleep(800);
        Phone.key(53);
        boolean shown = false;
        end = System.currentTimeMillis() + 8000;
        while (!shown && System.currentTimeMillis() < end) {
            shown = Phone.i("exitReason") > 0 && Phone.i("exitReason") < 4 && Phone.i("subState") != 0;
            Thread.sleep(20);
        }
        assertTrue("the shot's text is shown", shown);
        assertTrue("holed", PlayHoleTest.playHole(false));
        results();
        int par = ((Number) Phone.call("getBlockAt", 0, 0)).intValue();
        assertEquals("the hole against par", Phone.i("maxLevel") - par, ((byte[][]) Phone.get("dataTables"))[0][0]);
    }

    @Test
    public void b_aHoleGivenUpAtParPlusEightEndsAndTheRoundGoesOn() throws Exception {
        Phone.hubToPlay();
        int par = ((Number) Phone.call("getBlockAt", Phone.i("currentLevel"), Phone.i("currentRound"))).intValue();
        // Tiny shots: the power is set at once after the gauge starts.
        long end = System.currentTimeMillis() + 240000;
        while (Phone.i("state") != 56 && System.currentTimeMillis() < end) {
            if (Phone.i("state") == 0 && Phone.i("subState") == 0) {
                Thread.sleep(800);
                for (int k = 0; k < 6 && Phone.i("subState") != 2; k++) Phone.key(53);
                Phone.key(53);
                if (Phone.i("subState") >= 3 && Phone.i("subState") <= 6) Phone.key(53);
            } else if (Phone.i("state") == 19 || Phone.i("state") == 11 || Phone.i("state") == 0 && (Phone.i("subState") == 6
                    || Phone.i("subState") == 2 && Phone.i("gaugeValue") < 10 << 16)) {
                // The messages, or a gauge whose press was eaten (power taken while it is low).
                Phone.key(53);
            }
            Thread.sleep(100);
        }
        assertEquals("the hole is given up", 56, Phone.i("state"));
        assertEquals("at par + 8", par + 8, Phone.i("maxLevel"));
        end = System.currentTimeMillis() + 10000;
        while (Phone.i("dialogState") != 2 && System.currentTimeMillis() < end) Thread.sleep(100);
        assertEquals("its message is up", 2, Phone.i("dialogState"));
        Thread.sleep(1000);
        // Its box (GameState.fillRectClipped's colour) spans the screen around labelX2, with the
        // texts in it.
        java.awt.image.BufferedImage screen = Phone.screen();
        int top = Phone.i("labelX2") - Phone.i("labelHeight") / 2;
        assertEquals("the box's left edge", 0x092148, screen.getRGB(2, top + 2) & 0xffffff);
        assertEquals("its right edge", 0x092148, screen.getRGB(237, top + 2) & 0xffffff);
        boolean text = false;
        for (int y = top; y < top + Phone.i("labelHeight"); y++) {
            for (int x = 0; x < 240; x++) text |= (screen.getRGB(x, y) & 0xffffff) != 0x092148;
        }
        assertTrue("and its texts", text);
        Phone.key(53);
        results();
        assertEquals("scored as a forfeit", 9, ((byte[][]) Phone.get("dataTables"))[0][1]);
        int hole = Phone.i("currentRound");
        Phone.hubToPlay();
        assertEquals("the next hole", hole + 1, Phone.i("currentRound"));
    }

    @Test
    public void c_aNewTourAfterARoundLeftMidWayStartsOnItsFirstHoleWithAnEvenCard() throws Exception {
        RoundTest.waitState(0, 20000);
        Thread.sleep(1000);
        TourKeptTest.leaveForTheMainMenu();
        TourKeptTest.menu(1);
        assertTrue("resume the tour?", Phone.waitFor(11, 57, 5000));
        Thread.sleep(1000);
        for (int k = 0; k < 4 && Phone.i("hintLevel") != 1; k++) Phone.key(54);
        Phone.key(53);
        assertTrue("no: the golfers", Phone.waitFor(11, 51, 5000));
        Thread.sleep(1000);
        Phone.key(53);
        assertTrue("the course page", Phone.waitFor(11, 52, 5000));
        assertEquals("round 1 chosen", 0, Phone.i("currentRound"));
        Thread.sleep(1000);
        Phone.key(53);
        Phone.hubToPlay();
        assertEquals("course A's first hole", 0, Phone.i("currentLevel") + Phone.i("currentRound"));
        evenCard();
    }

    /** No hole of any golfer scored. */
    static void evenCard() throws Exception {
        for (byte[] golfer : (byte[][]) Phone.get("dataTables")) {
            for (byte hole : golfer) assertEquals("an even card", 0, hole);
        }
    }
}
