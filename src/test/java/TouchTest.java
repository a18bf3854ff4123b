import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Taps on the game buttons, the menu items and the soft-key and corner rects act like the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest {
    @Test
    public void a_aDragOnTheClubSelectorChangesClubAndATapOnFireStartsTheSwingGauge() throws Exception {
        RoundTest.toHole();
        assertEquals("aiming", 0, Phone.i("subState"));
        // The club selector (rect 12) is the strip at the left edge, x -5..45, y 237..347.
        int club = Phone.i("club");
        Phone.event("pointerPressed", 20, 250);
        Thread.sleep(400);
        Phone.event("pointerDragged", 20, 280);
        Thread.sleep(400);
        Phone.event("pointerReleased", 20, 280);
        Thread.sleep(400);
        assertTrue("a 30-pixel drag steps the club", Phone.i("club") != club);
        // The fire button (rect 9) is the 50-pixel square at 185, 240.
        Phone.tap(210, 265);
        long end = System.currentTimeMillis() + 3000;
        while (Phone.i("subState") == 0 && System.currentTimeMillis() < end) Thread.sleep(100);
        assertEquals("the power gauge runs", 2, Phone.i("subState"));
    }

    @Test
    public void b_aTapOpensAMainMenuItemAndTheRightSoftKeyGoesBack() throws Exception {
        Phone.start();
        if (Phone.i("gameState") == 4) {
            // Leaves the hole through the in-game menu: main menu, yes.
            Phone.key(-6);
            assertTrue(Phone.waitFor(11, 6, 3000));
            Thread.sleep(1000);
            Phone.key(56);
            Phone.key(56);
            Phone.key(53);
            assertTrue(Phone.waitFor(11, 7, 3000));
            Thread.sleep(1000);
            Phone.key(54);
            Phone.key(53);
            assertTrue(Phone.waitFor(11, 16, 5000));
        } else {
            Phone.toMainMenu();
        }
        // The items slide in first and take taps once they are in place.
        Thread.sleep(300);
        while (Phone.i("scrollOffset") < 80 * Phone.i("entryCount")) Thread.sleep(100);
        // Items are 28 pixels apart from y 60; the second one is "Tour".
        Phone.tap(120, 100);
        assertTrue("the tapped item opens its screen", Phone.waitFor(11, 57, 3000));
        Phone.tap(200, 312);
        assertTrue("the right soft key rect (101) goes back", Phone.waitFor(11, 16, 3000));
        assertEquals("its hit was recorded", 101, Phone.i("selection"));

        // The 35-pixel rects 200 to 203 along the top edge, tapped in the order of cheat A.
        for (int type : new int[] {200, 203, 202, 201, 202, 201}) Phone.tap(17 + (type - 200) * 40, 17);
        assertEquals("the rect sequence is seen", 1, Phone.i("cheatAActive"));
    }
}
