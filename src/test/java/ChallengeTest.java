import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A challenge from the main menu as a player starts it (the third item, a golfer, the first
 * challenge): its first hole is played from the tee to the cup by keys and scored on the results'
 * scorecard.
 */
public class ChallengeTest {
    @Test
    public void aChallengeHoleIsPlayedAndScoredOnItsScorecard() throws Exception {
        Phone.toMainMenu();
        Phone.key(56);
        Phone.key(56);
        Phone.key(56);
        Phone.key(53);
        assertTrue("golfer", Phone.waitFor(11, 54, 5000));
        Thread.sleep(1000);
        Phone.key(53);
        assertTrue("challenge", Phone.waitFor(11, 55, 5000));
        Thread.sleep(1000);
        Phone.key(53);
        assertTrue("hub", Phone.waitFor(11, 63, 5000));
        Phone.hubToPlay();
        assertEquals("a challenge", 1, Phone.i("gameMode"));
        int level = Phone.i("currentLevel");
        int hole = Phone.i("currentRound");
        assertTrue("holed", PlayHoleTest.playHole(false));
        int strokes = Phone.i("maxLevel");
        ScoresTest.results();
        int par = ((Number) Phone.call("getBlockAt", level, hole)).intValue();
        assertEquals("the hole against par on the scorecard", strokes - par, ((byte[][]) Phone.get("dataTables"))[0][0]);
    }
}
