import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Taps on the game buttons, the menu items and the soft-key and corner rects act like the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest {
    @Test
    public void a_inTheFlightTheArrowButtonsSetTheSpin() throws Exception {
        RoundTest.toHole();
        // Fire starts the power gauge, then takes the power and the accuracy (at its middle).
        AimTest.swing(95, 0);
        RoundTest.waitState(5, 8000);
        assertEquals("the driver takes spin", 1, Phone.i("spinEnabled"));
        // Arrows 1 to 4 are the 50-pixel squares of a cross around 200, 280 (3 on top, 1 left),
        // live only in the flight.
        Phone.tap(200, 245);
        assertTrue("the top arrow spins the ball along its flight", Phone.i("spinSide") > 0);
        Phone.tap(165, 280);
        assertTrue("the left arrow spins it across", Phone.i("spinTop") < 0);
        assertEquals("one axis at a time", 0, Phone.i("spinSide"));
        for (int k = 0; k < 30 && Phone.i("state") != 0; k++) {
            Phone.key(53);
            Thread.sleep(400);
        }
        RoundTest.waitState(0, 1000);
    }

    @Test
    public void b_inTheMapViewATouchBelowTheHoleShortensTheShotAndAboveLengthensIt() throws Exception {
        RoundTest.waitState(0, 1000);
        // The cancel key (0) opens the map view; its camera pans to the aim point first.
        Phone.key(48);
        assertEquals("the map view", 1, Phone.i("viewMode"));
        long end = System.currentTimeMillis() + 5000;
        while (Phone.i("cameraPanning") == 1 && System.currentTimeMillis() < end) Thread.sleep(100);
        Thread.sleep(300);
        // The strips run down the middle, x 98 to 143: above the hole to 50 below it, and below.
        // They act while held, as the up and down keys do.
        // Key 2 pushes the aim point out until the hole comes into view, or until the club's reach
        // ends with the hole just above the screen: the upper strip, which wins where the two
        // overlap, then still reaches 10 pixels or more into it.
        for (int k = 0; k < 30 && Phone.i("holeScreenY") < 60; k++) AimTest.hold(50, 300);
        int hole = Phone.i("holeScreenY");
        assertTrue("the hole is in view: " + hole, hole > -40 && hole < 250);
        int length = Phone.i("aimDistance");
        Phone.event("pointerPressed", 120, hole + 60);
        Thread.sleep(600);
        Phone.event("pointerReleased", 120, hole + 60);
        Thread.sleep(300);
        assertTrue("shorter", Phone.i("aimDistance") < length);
        length = Phone.i("aimDistance");
        Phone.event("pointerPressed", 120, (hole + 50) / 2);
        Thread.sleep(600);
        Phone.event("pointerReleased", 120, (hole + 50) / 2);
        Thread.sleep(300);
        assertTrue("longer", Phone.i("aimDistance") > length);
        // Fire goes back behind the ball (a first press may be taken by the touch's release).
        for (int k = 0; k < 5 && Phone.i("viewMode") == 1; k++) Phone.key(53);
        assertEquals("behind the ball", 0, Phone.i("viewMode"));
    }

    @Test
    public void c_aDragOnTheClubSelectorChangesClubAndATapOnFireStartsTheSwingGauge() throws Exception {
        assertEquals("aiming", 0, Phone.i("subState"));
        // The club selector (rect 12) is the strip at the left edge, x -5..45, y 237..347. Folded
        // after a while or by a touch elsewhere, it opens again by a tap on its button (11).
        Phone.tap(20, 282);
        assertTrue("open", Phone.i("phase") != 3);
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
    public void d_aTapOpensAMainMenuItemAndTheRightSoftKeyGoesBack() throws Exception {
        Phone.start();
        if (Phone.i("gameState") == 4) {
            TourKeptTest.leaveForTheMainMenu();
        } else {
            Phone.toMainMenu();
        }
        // The items slide in first and take taps once they are in place.
        Thread.sleep(300);
        while (Phone.i("scrollOffset") < 80 * Phone.i("entryCount")) Thread.sleep(100);
        // Items are 28 pixels apart from y 60; the second one is "Tour".
        Phone.tap(120, 100);
        assertTrue("the tapped item opens its screen", Phone.waitFor(11, 51, 3000));
        Phone.tap(200, 312);
        assertTrue("the right soft key rect (101) goes back", Phone.waitFor(11, 16, 3000));
        assertEquals("its hit was recorded", 101, Phone.i("selection"));

        // The 35-pixel rects 200 to 203 along the top edge, tapped in the order of cheat A.
        for (int type : new int[] {200, 203, 202, 201, 202, 201}) Phone.tap(17 + (type - 200) * 40, 17);
        assertEquals("the rect sequence is seen", 1, Phone.i("cheatAFound"));
    }
}
