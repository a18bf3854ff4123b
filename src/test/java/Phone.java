import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the GloftLG09 MIDlet once per test JVM in MicroEmulator without a window, and reaches
 * the game through its own class loader: GameState's static fields, key and pointer events.
 */
final class Phone {
    private static Class<?> game;
    private static Canvas canvas;

    static synchronized void start() throws Exception {
        if (game != null) return;
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--rms", "memory", "GloftLG09"});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) Thread.sleep(50);
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameState");
        while (canvas == null && System.currentTimeMillis() < end) {
            canvas = (Canvas) field("instance").get(null);
            Thread.sleep(50);
        }
    }

    static Field field(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int i(String name) throws Exception {
        Object v = field(name).get(null);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses and releases a key, giving the frame loop (7 fps) time to see each edge. */
    static void key(int code) throws Exception {
        event("keyPressed", code);
        Thread.sleep(300);
        event("keyReleased", code);
        Thread.sleep(300);
    }

    static void tap(int x, int y) throws Exception {
        event("pointerPressed", x, y);
        Thread.sleep(300);
        event("pointerReleased", x, y);
        Thread.sleep(300);
    }

    private static void event(String name, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int k = 0; k < args.length; k++) {
            types[k] = int.class;
            values[k] = args[k];
        }
        Method m = Canvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        m.invoke(canvas, values);
    }

    /** Waits until gameState and subMode (-2: any) hold the given values; false on time-out. */
    static boolean waitFor(int gameState, int subMode, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (i("gameState") == gameState && (subMode == -2 || i("subMode") == subMode)) return true;
            Thread.sleep(100);
        }
        return false;
    }

    /** From the start: answers the sound prompt with "no" and leaves the loading screen. */
    static void toMainMenu() throws Exception {
        start();
        if (!waitFor(11, 8, 20000)) throw new AssertionError("no sound prompt");
        key(54);
        key(54);
        key(53);
        if (!waitFor(12, -2, 10000)) throw new AssertionError("no loading screen");
        while (i("exitCode") < 25) Thread.sleep(100);
        key(53);
        if (!waitFor(11, 16, 10000)) throw new AssertionError("no main menu");
    }
}
