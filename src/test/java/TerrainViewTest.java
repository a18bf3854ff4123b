import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What a player sees of the hole: the 3D terrain view behind the ball, the picture of the hole
 * that the intro and the minimap show, and the overview map that a tap on the minimap opens.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TerrainViewTest {
    // ARGB of the shipped plain colours: the 3D view's ground strips ("/22") and the map tiles ("/16")
    static final int VIEW_ROUGH = 0xFF44AA44, VIEW_FAIRWAY = 0xFF66CC66;
    static final int TILE_FAIRWAY = 0xFF44CC44, TILE_GREEN = 0xFF66EE66;

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    static boolean holds(Image image, int colour) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int c : rgb) {
            if (c == colour) return true;
        }
        return false;
    }

    @Test
    public void a_theTerrainIsDrawnBehindTheBallAndTheHolePictureShowsTheGreenAtThePin() throws Exception {
        RoundTest.toHole();
        assertEquals("the behind-ball view", 0, Phone.i("viewMode"));
        assertEquals("the view is built", 1, Phone.i("viewReady"));
        // The ground strips fill the buffer below the horizon: the fairway up the view, the rough
        // beside it.
        Image ground = (Image) Phone.get("backBuffer");
        assertTrue("fairway", holds(ground, VIEW_FAIRWAY));
        assertTrue("rough", holds(ground, VIEW_ROUGH));
        Image hole = (Image) Phone.get("buttonImage");
        assertEquals("two pixels a tile", 2 * Phone.i("mapHeight"), hole.getHeight());
        assertEquals("the green at the pin", 0xFFC2F65F, pixel(hole, Phone.i("iconX"), Phone.i("iconY")));
    }

    @Test
    public void b_aTapOnTheMinimapOpensTheOverviewMapAndAnotherClosesIt() throws Exception {
        RoundTest.toHole();
        Phone.tapRect(10);
        assertEquals("the overview map", 48, Phone.i("state"));
        assertEquals("drawn from above", 1, Phone.i("viewMode"));
        Thread.sleep(1000);
        Image map = (Image) Phone.get("backBuffer");
        assertTrue("fairway tiles", holds(map, TILE_FAIRWAY));
        assertTrue("green tiles", holds(map, TILE_GREEN));
        Phone.tapRect(10);
        RoundTest.waitState(0, 3000);
        assertEquals("back behind the ball", 0, Phone.i("viewMode"));
    }

    @Test
    public void c_aBallThatStopsOnTheGreenOpensThePuttingViewWhereAPuttHolesOut() throws Exception {
        RoundTest.toHole();
        // A chip at the cup from the fairway 6 tiles short of it: fire when the power gauge rises
        // past 84, then at the middle of the accuracy gauge.
        int[] cup = (int[]) Phone.get("altPos");
        int[] ball = (int[]) Phone.get("currentPos");
        int[] lie = (int[]) Phone.get("startPos2");
        ball[0] = lie[0] = cup[0];
        ball[1] = lie[1] = cup[1] + (96 << 16);
        Phone.field("aimAngle").set(null, Phone.call("atan2", 0, -(1 << 16)));
        Phone.callOn("GolfGameScreen", "setClub", 9);
        for (int k = 0; k < 5 && Phone.i("subState") != 2; k++) Phone.key(53);
        long end = System.currentTimeMillis() + 10000;
        while (Phone.i("subState") == 2 && (Phone.i("gaugeSpeed") < 0 || Phone.i("gaugeValue") < (84 << 16)) && System.currentTimeMillis() < end) Thread.sleep(10);
        Phone.key(53);
        while (Phone.i("subState") != 6 && System.currentTimeMillis() < end) Thread.sleep(10);
        while (Math.abs(Phone.i("gaugeValue")) > (1 << 16) && System.currentTimeMillis() < end) Thread.sleep(10);
        Phone.key(53);
        RoundTest.waitState(5, 5000);
        for (int k = 0; k < 40 && Phone.i("state") != 0; k++) {
            if (Phone.i("state") == 19) Phone.key(53);
            Thread.sleep(500);
        }
        assertEquals("the next shot", 0, Phone.i("state"));
        assertEquals("the ball is on the green", true, Phone.call("isOnGreen", Phone.get("currentPos")));
        assertEquals("the putting view", 2, Phone.i("viewMode"));
        HoleOutTest.holeOut();
        assertEquals("holed from the putting view", 3, Phone.i("battleResult"));
    }
}
