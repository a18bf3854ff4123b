/**
 * Screen fade that queued keys wait for. The main version starts no fade, so none is ever running.
 */
final class Fader {

    static boolean isRunning() {
        return false;
    }
}
