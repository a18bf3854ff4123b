import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A fresh record store has no game to continue, and quick play and the challenge keep the tour's
 * gold and bought items, also at the next start.
 */
public class TourKeptTest {
    /** Highlights main menu entry index (0 quick play, 1 tour, 2 challenge) and confirms it. */
    static void menu(int index) throws Exception {
        Thread.sleep(1000);
        for (int k = 0; k < 8 && Phone.i("hintLevel") != index; k++) Phone.key(56);
        Phone.key(53);
    }

    /** From the hole intro: play, then the in-game menu's main menu, yes. */
    static void quit() throws Exception {
        assertTrue("hole intro", Phone.waitFor(15, -2, 30000));
        Phone.key(53);
        assertTrue("play", Phone.waitFor(4, -2, 5000));
        Thread.sleep(4000);
        leaveForTheMainMenu();
    }

    /** In play: the in-game menu's main menu, yes. */
    static void leaveForTheMainMenu() throws Exception {
        PauseTest.pause();
        Phone.key(56);
        Phone.key(56);
        Phone.key(53);
        assertTrue(Phone.waitFor(11, 7, 3000));
        Thread.sleep(1000);
        Phone.key(54);
        Phone.key(53);
        assertTrue("main menu", Phone.waitFor(11, 16, 3000));
    }

    /** Tour, continue: the saved round loads with the tour's items. */
    static void resumeTour(int gold) throws Exception {
        menu(1);
        assertTrue("continue", Phone.waitFor(11, 57, 5000));
        Thread.sleep(1000);
        for (int k = 0; k < 4 && Phone.i("hintLevel") != 0; k++) Phone.key(54);
        Phone.key(53);
        assertTrue(Phone.waitFor(3, -2, 5000));
        assertEquals("the tour's gold", gold, Phone.i("goldBalance"));
        assertEquals("the item owned", 1, ((byte[]) Phone.get("ownedItems"))[0]);
        assertEquals("and equipped", 1, ((byte[]) Phone.get("equippedItems"))[0]);
    }

    @Test
    public void aFreshStoreStartsNewAndOtherModesKeepTheToursGoldAndItems() throws Exception {
        Phone.toMainMenu();
        menu(2);
        assertTrue("a fresh store: challenge opens its golfers", Phone.waitFor(11, 54, 5000));
        ShopTest.back(16);
        menu(1);
        assertTrue("and tour its golfers", Phone.waitFor(11, 51, 5000));
        Thread.sleep(1000);
        Phone.key(56);
        Phone.key(53);
        assertTrue("course", Phone.waitFor(11, 52, 5000));
        ShopTest.back(51);
        ShopTest.back(16);
        // Cheat B (the hidden taps) gives gold; the tour continues in the hub and buys item 0.
        for (int type : new int[] {200, 203, 201, 202, 201, 202}) Phone.tap(17 + (type - 200) * 40, 17);
        menu(1);
        assertTrue(Phone.waitFor(11, 57, 5000));
        Thread.sleep(1000);
        for (int k = 0; k < 4 && Phone.i("hintLevel") != 0; k++) Phone.key(54);
        Phone.key(53);
        assertTrue(Phone.waitFor(11, 52, 5000));
        Thread.sleep(1000);
        Phone.key(56);
        Phone.key(53);
        assertTrue("hub", Phone.waitFor(11, 63, 5000));
        Thread.sleep(1000);
        ShopTest.choose(0, 56);
        Phone.key(53);
        Phone.key(53);
        ShopTest.yes(56);
        int gold = Phone.i("goldBalance");
        assertEquals(999999 - (Integer) Phone.call("itemPrice", 0), gold);
        ShopTest.back(63);
        for (int k = 0; k < 8 && Phone.i("hintLevel") != 3; k++) Phone.key(54);
        Phone.key(53);
        quit();
        // Quick play, then a challenge golfer.
        menu(0);
        assertTrue(Phone.waitFor(11, 54, 5000));
        Thread.sleep(1000);
        Phone.key(56);
        Phone.key(53);
        quit();
        menu(2);
        assertTrue(Phone.waitFor(11, 54, 5000));
        Thread.sleep(1000);
        Phone.key(56);
        Phone.key(53);
        assertTrue("challenge course", Phone.waitFor(11, 55, 5000));
        ShopTest.back(54);
        ShopTest.back(16);
        resumeTour(gold);
        Phone.restart();
        Phone.toMainMenu();
        resumeTour(gold);
    }
}
