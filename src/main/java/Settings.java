/**
 * Device settings read by GameState.setOptions.
 */
final class Settings {
    /**
     * True puts the first option of setOptions on the left soft key. The left key (slot 18 and
     * touch rect 100, drawn at x 40) confirms, and callers pass the confirm label first, as in
     * setSoftKeys(175, 174), so this must be true.
     */
    static boolean swapSoftKeys = true;
}
