/**
 * Stand-in for the platform's promotion dialogue behind main menu item 14 and game states 13 and
 * 14. No such service is present, so it reports itself unavailable, shows nothing and hands
 * control back at once.
 */
final class Dialogue {

    /**
     * False, so GameLogic.setScreen drops item 14 from the main menu.
     */
    static boolean isAvailable() {
        return false;
    }

    static void show(String text, int mode) {
    }

    /**
     * Called once per frame in states 13 and 14 with the key code of that frame; true sends the
     * game back to the main menu, which happens on the first frame since nothing is shown.
     */
    static boolean showDialogue(int key) {
        return true;
    }

    static void onPress(int x, int y) {
    }

    static void onDrag(int x, int y) {
    }

    static void onRelease(int x, int y) {
    }
}
