/*
 * Drives the emulated game by taps alone, and the tests run in name order because each starts
 * where the previous one stopped: a_ ends on the main menu, b_ goes from there through golfer,
 * course and hub into play and opens the in-game menu, c_ resumes from that menu, and d_ reopens
 * it and leaves. Each step waits for the expected screen through Phone.waitFor, then sleeps
 * briefly so the screen settles before the next tap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** By taps alone: Help's and About's soft key, the soft keys' rects, the hole intro and the in-game menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchMenuTest {
    /**
     * Counts the touch rects the game has registered in its "buttons" vector.
     */
    static int rects() throws Exception {
        return ((java.util.Vector<?>) Phone.get("buttons")).size();
    }

    @Test
    public void a_theSoftKeysPutInTheirRectsOnceAndHelpsAndAboutsBackGoBack() throws Exception {
        Phone.toMainMenu();
        Thread.sleep(1500);
        Phone.tap(120, 156);
        assertTrue("options", Phone.waitFor(11, 18, 3000));
        Thread.sleep(500);
        int n = rects();
        // This pause spans many frames, so a screen that added its rects again on every frame
        // would raise the count.
        Thread.sleep(1500);
        assertEquals("no new rects while the menu is shown", n, rects());
        Phone.tap(120, 160);
        assertTrue("help", Phone.waitFor(11, 60, 3000));
        Thread.sleep(500);
        // The point 200, 312 lies in the right soft key's rect at the bottom of the screen.
        Phone.tap(200, 312);
        assertTrue("Back (101) returns to the options", Phone.waitFor(11, 18, 3000));
        Thread.sleep(500);
        // Rect index 2 is the options entry that opens About.
        Phone.tapRect(2);
        assertTrue("about", Phone.waitFor(11, 61, 3000));
        Thread.sleep(500);
        // Back lies over About's full-screen rect.
        Phone.tap(200, 312);
        assertTrue("About's Back returns to the options", Phone.waitFor(11, 18, 3000));
        Thread.sleep(500);
        // The same Back tap on the options screen returns to the main menu.
        Phone.tap(200, 312);
        assertTrue("main menu", Phone.waitFor(11, 16, 3000));
    }

    @Test
    public void b_aTapGoesOnFromTheHoleIntroAndTheLeftSoftKeyPauses() throws Exception {
        // This test has no setup of its own and needs the main menu left by a_.
        Thread.sleep(1000);
        // Main-menu items are 28 pixels apart from y 60, so y 100 falls on the second item, the
        // tour.
        Phone.tap(120, 100);
        assertTrue("golfer", Phone.waitFor(11, 51, 3000));
        Thread.sleep(500);
        // The point 40, 312 is the left soft key, which confirms the highlighted golfer, course
        // and hub entry.
        Phone.tap(40, 312);
        assertTrue("course", Phone.waitFor(11, 52, 3000));
        Thread.sleep(500);
        Phone.tap(40, 312);
        assertTrue("hub", Phone.waitFor(11, 63, 3000));
        Thread.sleep(500);
        Phone.tap(40, 312);
        assertTrue("hole intro", Phone.waitFor(15, -2, 30000));
        Thread.sleep(1000);
        Phone.tap(120, 160);
        assertTrue("a tap starts play", Phone.waitFor(4, -2, 5000));
        RoundTest.waitState(0, 5000);
        Thread.sleep(1000);
        // The left soft key's rect (x 5 to 85) lies partly under the club selector (to x 45).
        Phone.tap(70, 312);
        assertTrue("the left soft key opens the in-game menu", Phone.waitFor(11, 6, 3000));
    }

    @Test
    public void c_afterResumeTheFireButtonTakesAShot() throws Exception {
        Thread.sleep(1000);
        // Rows are 20 pixels apart from y 113: Resume, Main Menu, Options, Restart, Quit.
        Phone.tap(120, 123);
        assertTrue("resumed", Phone.waitFor(4, -2, 3000));
        Thread.sleep(500);
        // The fire button is the 50-pixel square at 185, 240, so 210, 265 is its centre.
        Phone.tap(210, 265);
        long end = System.currentTimeMillis() + 3000;
        while (Phone.i("subState") == 0 && System.currentTimeMillis() < end) Thread.sleep(100);
        assertEquals("the power gauge runs", 2, Phone.i("subState"));
    }

    @Test
    public void d_theRowLabelledMainMenuLeavesForTheMainMenu() throws Exception {
        Phone.tap(70, 312);
        assertTrue("in-game menu", Phone.waitFor(11, 6, 3000));
        Thread.sleep(1000);
        // Checks that code 48 is labelled Main Menu, the row tapped next.
        assertEquals("Main Menu", Phone.call("describeCode", 48));
        // By the 20-pixel spacing from y 113, y 143 falls on the second row, Main Menu.
        Phone.tap(120, 143);
        assertTrue("asks to confirm", Phone.waitFor(11, 7, 3000));
        assertEquals("leaving for the main menu", 1, Phone.i("menuVariant"));
        Thread.sleep(1000);
        // Rect 0 answers the confirm screen.
        Phone.tapRect(0);
        assertTrue("main menu", Phone.waitFor(11, 16, 5000));
    }
}
