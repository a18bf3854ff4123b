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
        long end = System.currentTimeMillis() + 60000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) Thread.sleep(50);
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameState");
        while (canvas == null && System.currentTimeMillis() < end) {
            canvas = (Canvas) field("instance").get(null);
            Thread.sleep(50);
        }
    }

    /**
     * Starts a fresh MIDlet instance in a new class loader (fresh statics), as at the next start of
     * the phone; the record stores of --rms memory are kept. The old instance's loop is ended.
     */
    static synchronized void restart() throws Exception {
        Object old = MIDletBridge.getCurrentMIDlet();
        field("runState").set(null, -1);
        long end = System.currentTimeMillis() + 60000;
        // The ended MIDlet hands over to the emulator's launcher before the new one starts (a
        // MIDlet that ended itself, e.g. by the exit menu, already did).
        while (MIDletBridge.getCurrentMIDlet() == old && old.getClass().getName().equals("GloftLG09")
                && System.currentTimeMillis() < end) Thread.sleep(50);
        Field common = Class.forName("org.microemu.app.Common").getDeclaredField("instance");
        common.setAccessible(true);
        ((org.microemu.app.Common) common.get(null)).initMIDlet(true);
        while (!(MIDletBridge.getCurrentMIDlet() != old && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftLG09"))
                && System.currentTimeMillis() < end) Thread.sleep(50);
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameState");
        canvas = null;
        while (canvas == null && System.currentTimeMillis() < end) {
            canvas = (Canvas) field("instance").get(null);
            Thread.sleep(50);
        }
    }

    static Field field(String name) throws Exception {
        return fieldOn("GameState", name);
    }

    /** A static field of another game class (e.g. MusicPlayer), made accessible. */
    static Field fieldOn(String className, String name) throws Exception {
        Field f = game.getClassLoader().loadClass(className).getDeclaredField(name);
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
        return callOn("GameState", name, args);
    }

    /** Calls a static method of another game class (e.g. GameRenderer) by name and arity. */
    static Object callOn(String className, String name, Object... args) throws Exception {
        for (Method m : game.getClassLoader().loadClass(className).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The phone's screen as last painted: the display image of MicroEmulator's window-less display. */
    static java.awt.image.BufferedImage screen() throws Exception {
        Field common = Class.forName("org.microemu.app.Common").getDeclaredField("instance");
        common.setAccessible(true);
        Field context = Class.forName("org.microemu.app.Common").getDeclaredField("emulatorContext");
        context.setAccessible(true);
        org.microemu.EmulatorContext c = (org.microemu.EmulatorContext) context.get(common.get(null));
        return (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) c.getDisplayComponent().getDisplayImage()).getImage();
    }

    /**
     * Presses and releases a key. The game samples keys once a frame, and a press released before a
     * frame saw it is lost, so each edge waits on the frame loop (7 fps, slower on a busy machine):
     * each until a frame has sampled it, so the press has been acted on when the key is up.
     */
    static void key(int code) throws Exception {
        event("keyPressed", code);
        frames(2, 300);
        event("keyReleased", code);
        frames(2, 300);
    }

    /** Waits at least millis and until count more paints began (a paint samples keys, then runs its frame). */
    private static void frames(int count, long millis) throws Exception {
        int paints = i("paintCount") + count;
        Thread.sleep(millis);
        long end = System.currentTimeMillis() + 3000;
        while (i("paintCount") < paints && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    static void tap(int x, int y) throws Exception {
        event("pointerPressed", x, y);
        Thread.sleep(300);
        event("pointerReleased", x, y);
        Thread.sleep(300);
    }

    static void event(String name, int... args) throws Exception {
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

    /** Taps the centre of the touch rect of the given type in GameState.buttons (a menu entry). */
    static void tapRect(int type) throws Exception {
        int[] centre = rectCentre(type);
        tap(centre[0], centre[1]);
    }

    /** The centre of the touch rect of the given type in GameState.buttons. */
    static int[] rectCentre(int type) throws Exception {
        for (Object r : ((java.util.Vector<?>) get("buttons")).toArray()) {
            int[] v = new int[5];
            String[] names = {"type", "x", "y", "width", "height"};
            for (int k = 0; k < 5; k++) {
                Field f = r.getClass().getDeclaredField(names[k]);
                f.setAccessible(true);
                v[k] = f.getInt(r);
            }
            if (v[0] == type) return new int[] {v[1] + v[3] / 2, v[2] + v[4] / 2};
        }
        throw new AssertionError("no rect of type " + type);
    }

    /** Waits until gameState and subMode (-2: any) hold the given values; false on time-out. */
    static boolean waitFor(int gameState, int subMode, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (i("gameState") == gameState && (subMode == -2 || i("subMode") == subMode)) {
                // The frame that set them may still be running; it has ended when the next paint begins.
                frames(1, 0);
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /**
     * To the hub, skipping what stands before it (such as a hole's results) by key 5, then key 5
     * to the hole intro and key 5 to play.
     */
    static void hubToPlay() throws Exception {
        for (int k = 0; k < 20 && !waitFor(11, 63, 500); k++) key(53);
        if (!waitFor(11, 63, 1000)) throw new AssertionError("no hub");
        Thread.sleep(1000);
        key(53);
        if (!waitFor(15, -2, 30000)) throw new AssertionError("no hole intro");
        key(53);
        if (!waitFor(4, -2, 5000)) throw new AssertionError("no play");
    }

    /** From the start: Tour, the first golfer, the first course (A), its hub, then play on its first hole. */
    static void toTourHole() throws Exception {
        toMainMenu();
        key(56);
        key(56);
        key(53);
        if (!waitFor(11, 51, 5000)) throw new AssertionError("no golfer choice");
        Thread.sleep(1000);
        key(53);
        if (!waitFor(11, 52, 5000)) throw new AssertionError("no course choice");
        Thread.sleep(1000);
        key(53);
        if (!waitFor(11, 63, 5000)) throw new AssertionError("no hub");
        hubToPlay();
    }

    /** From the start: answers the sound prompt with "no" and leaves the loading screen. */
    static void toMainMenu() throws Exception {
        toMainMenu(false);
    }

    /** As toMainMenu(), answering the sound prompt with "yes" (first item) or "no" (second). */
    static void toMainMenu(boolean sound) throws Exception {
        start();
        if (!waitFor(11, 8, 60000)) throw new AssertionError("no sound prompt");
        // Keys are ignored while the prompt opens, so move until the wanted item is selected.
        for (int k = 0; k < 10 && i("hintLevel") != (sound ? 0 : 1); k++) key(54);
        key(53);
        if (!waitFor(12, -2, 10000)) throw new AssertionError("no loading screen");
        while (i("exitCode") < 25) Thread.sleep(100);
        key(53);
        if (!waitFor(11, 16, 10000)) throw new AssertionError("no main menu");
    }
}
