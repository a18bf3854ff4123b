import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the platform's screen scaling. The game draws for a 240 by 320 screen, which is the
 * screen it runs on, so nothing is scaled.
 */
final class ScreenScaler {

    static void init(MIDlet midlet, Canvas canvas, int width, int height) {
    }

    static boolean isEnabled() {
        return false;
    }
}
