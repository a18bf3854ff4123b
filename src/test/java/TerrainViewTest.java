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
        // The ground strips fill the buffer's rows 186..351: the fairway runs up the middle of
        // the view from the ball, the rough lies off to the side far out.
        Image ground = (Image) Phone.get("backBuffer");
        assertEquals("fairway ahead of the ball", VIEW_FAIRWAY, pixel(ground, 240, 186 + 140));
        assertEquals("rough far to the side", VIEW_ROUGH, pixel(ground, 10, 186 + 10));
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
}
