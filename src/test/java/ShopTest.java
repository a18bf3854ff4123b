import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The round hub (63) of the tour: its shop (56) sells items for gold, the equipment page (64)
 * equips an owned item, and the development pages (65, 66, 67) are browsed; the equipped item
 * sets the golfer's stats in the round, and "continue" (57) resumes the saved round.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    /** The golfer's stats (cellFlags[0]) with item 1 of category 0 equipped, set by a_. */
    static int stats;

    /** From the main menu as a player: tour (new on a fresh store), first golfer, first course. */
    static void toHub() throws Exception {
        Phone.toMainMenu();
        for (int k = 0; k < 2; k++) Phone.key(56);
        Phone.key(53);
        assertTrue("golfer", Phone.waitFor(11, 51, 5000));
        Thread.sleep(1000);
        Phone.key(56);
        Phone.key(53);
        assertTrue("course", Phone.waitFor(11, 52, 5000));
        Thread.sleep(1000);
        Phone.key(56);
        Phone.key(53);
        assertTrue("hub", Phone.waitFor(11, 63, 5000));
        Thread.sleep(1000);
    }

    /** Moves the highlight of the hub or a list to item (right steps on) and confirms it. */
    static void choose(int item, int subMode) throws Exception {
        for (int k = 0; k < 8 && Phone.i("hintLevel") != item; k++) Phone.key(54);
        Phone.key(53);
        assertTrue("screen " + subMode, Phone.waitFor(11, subMode, 5000));
        Thread.sleep(1000);
    }

    /** Answers yes on the confirm screen (7), as the buy asks. */
    static void yes(int back) throws Exception {
        assertTrue("confirm", Phone.waitFor(11, 7, 5000));
        assertEquals("the buy confirm", 5, Phone.i("menuVariant"));
        Thread.sleep(1000);
        for (int k = 0; k < 4 && Phone.i("hintLevel") != 0; k++) Phone.key(52);
        Phone.key(53);
        assertTrue(Phone.waitFor(11, back, 5000));
        Thread.sleep(1000);
    }

    /** Back (right soft key) until the given screen shows: the items, then the page. */
    static void back(int subMode) throws Exception {
        for (int k = 0; k < 4 && Phone.i("subMode") != subMode; k++) Phone.key(-7);
        assertTrue("back on " + subMode, Phone.waitFor(11, subMode, 3000));
        Thread.sleep(1000);
    }

    static int cell0() throws Exception {
        return ((short[]) Phone.get("cellFlags"))[0];
    }

    @Test
    public void a_buyingTakesThePriceEquipsTheItemAndSetsTheGolfersStats() throws Exception {
        toHub();
        // Test setup: gold, and the second item of category 0 unlocked as a course win does.
        Phone.field("goldBalance").set(null, 30000);
        ((int[]) Phone.get("progress"))[0] = 1;
        byte[] owned = (byte[]) Phone.get("ownedItems");
        byte[] equipped = (byte[]) Phone.get("equippedItems");
        choose(0, 56);
        // By keys: confirm opens the items of category 0, the second confirm buys item 0.
        Phone.key(53);
        assertEquals(1, Phone.i("shopItemCount"));
        Phone.key(53);
        yes(56);
        assertEquals("gold less the price", 30000 - (Integer) Phone.call("itemPrice", 0), Phone.i("goldBalance"));
        assertEquals("owned", 1, owned[0]);
        assertEquals("and equipped", 1, equipped[0]);
        int base = cell0();
        // By touch: a tap picks item 1, the soft key buys it, and it is the one equipped now.
        Phone.tapRect(21);
        assertEquals(1, Phone.i("selectedCol"));
        Thread.sleep(500);
        Phone.tapRect(100);
        yes(56);
        assertEquals(30000 - 100 - 20000, Phone.i("goldBalance"));
        assertEquals(1, owned[1]);
        assertEquals("one item of a category is equipped", "1 0", equipped[1] + " " + equipped[0]);
        stats = cell0();
        assertEquals("the item's weight is added to the golfer's stats", ((int[]) Phone.get("neighborOffsets"))[1], stats - base);
        back(63);
    }

    @Test
    public void b_theEquipmentPageEquipsAnOwnedItem() throws Exception {
        byte[] equipped = (byte[]) Phone.get("equippedItems");
        choose(1, 64);
        Phone.key(53);
        Phone.key(53);
        assertEquals("by keys item 0", "1 0", equipped[0] + " " + equipped[1]);
        int base = cell0();
        Thread.sleep(1000);
        Phone.tapRect(21);
        Thread.sleep(500);
        Phone.tapRect(100);
        assertEquals("by touch item 1", "0 1", equipped[0] + " " + equipped[1]);
        assertEquals(stats, cell0());
        assertTrue(stats != base);
        back(63);
    }

    @Test
    public void c_theDevelopmentPagesAreBrowsedByKeysAndTaps() throws Exception {
        // A tap moves the hub's highlight, a second tap opens the item.
        Phone.tapRect(2);
        Phone.tapRect(2);
        assertTrue("development", Phone.waitFor(11, 65, 5000));
        Thread.sleep(1000);
        choose(0, 66);
        Phone.tapRect(3);
        assertEquals("a tap highlights an entry of the list", 3, Phone.i("hintLevel"));
        back(65);
        choose(1, 67);
        Phone.key(56);
        assertEquals("down moves a row of the grid", 1, Phone.i("subIndex"));
        Phone.tapRect(12);
        assertEquals("a tap picks a column", 2, Phone.i("hintLevel"));
        Phone.tapRect(3);
        assertEquals("the top strip moves up", 0, Phone.i("subIndex"));
        back(65);
        back(63);
    }

    @Test
    public void d_theRoundUsesTheEquippedItemAndContinueResumesIt() throws Exception {
        for (int k = 0; k < 8 && Phone.i("hintLevel") != 3; k++) Phone.key(54);
        Phone.key(53);
        assertTrue("the round loads", Phone.waitFor(3, -2, 5000));
        assertEquals("the golfer plays with the equipped item", stats, cell0());
        assertTrue("hole intro", Phone.waitFor(15, -2, 30000));
        Phone.key(53);
        assertTrue("play", Phone.waitFor(4, -2, 5000));
        Thread.sleep(5000);
        // Back to the main menu from the in-game menu (48, confirmed).
        TourKeptTest.leaveForTheMainMenu();
        Thread.sleep(1000);
        byte[] equipped = (byte[]) Phone.get("equippedItems");
        java.util.Arrays.fill(equipped, (byte) 0);
        for (int k = 0; k < 8 && Phone.i("hintLevel") != 1; k++) Phone.key(56);
        Phone.key(53);
        assertTrue("a saved tour asks to continue", Phone.waitFor(11, 57, 5000));
        Thread.sleep(1000);
        for (int k = 0; k < 4 && Phone.i("hintLevel") != 0; k++) Phone.key(54);
        Phone.key(53);
        assertTrue("continue loads the saved round", Phone.waitFor(3, -2, 5000));
        assertEquals("with the saved items", 1, equipped[1]);
        assertEquals(stats, cell0());
        assertTrue("and plays it", Phone.waitFor(15, -2, 30000));
    }
}
