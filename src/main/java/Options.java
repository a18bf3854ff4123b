/**
 * Stand-in for a platform option that the game switches off at start; nothing else uses it.
 */
final class Options {

    static void setEnabled(boolean on) {
    }
}
