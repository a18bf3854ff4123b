import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Taps on the menu items and on the soft-key and corner rects act like the keys. */
public class TouchTest {
    @Test
    public void aTapOpensAMainMenuItemAndTheRightSoftKeyGoesBack() throws Exception {
        Phone.toMainMenu();
        // The items slide in first and take taps once they are in place.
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
