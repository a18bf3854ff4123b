import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quick play: the first main menu item, then a golfer, starts a hole at once. */
public class QuickPlayTest {
    @Test
    public void quickPlayStartsAHole() throws Exception {
        Phone.toMainMenu();
        // The items slide in first and take keys once they are in place.
        while (Phone.i("scrollOffset") < 80 * Phone.i("entryCount")) Thread.sleep(100);
        for (int k = 0; k < 10 && Phone.i("hintLevel") < 0; k++) Phone.key(56);
        Phone.key(53);
        assertTrue("golfer", Phone.waitFor(11, 54, 5000));
        Thread.sleep(1000);
        Phone.key(53);
        String last = "";
        for (int t = 0; t < 150; t++) {
            String st = Phone.i("gameState") + "/" + Phone.i("subMode") + " hl=" + Phone.i("hintLevel") + " stack=" + Phone.fieldOn("GameLogic", "stackTop").get(null) + " sel=" + ((int[]) Phone.get("selectionStack"))[(Integer) Phone.fieldOn("GameLogic", "stackTop").get(null)];
            if (!st.equals(last)) System.out.println("PROBE t=" + t + " " + st);
            last = st;
            Thread.sleep(100);
        }
        boolean intro = Phone.waitFor(15, -2, 30000);
        System.out.println("PROBE " + Phone.i("gameState") + "/" + Phone.i("subMode") + " exit=" + Phone.i("exitCode") + " mode=" + Phone.i("gameMode") + " lvl=" + Phone.i("currentLevel") + " rnd=" + Phone.i("currentRound"));
        assertTrue("hole intro", intro);
        Phone.key(53);
        assertTrue("play", Phone.waitFor(4, -2, 5000));
    }
}
