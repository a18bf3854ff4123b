import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The MIDlet boots through the splash, the sound prompt and the loading screen to the main menu. */
public class StartTest {
    @Test
    public void startsToTheMainMenuAndTheArrowsMoveItsSelection() throws Exception {
        Phone.toMainMenu();
        assertEquals("the prompt was answered no", 0, Phone.i("soundEnabled"));
        Phone.key(56);
        Phone.key(56);
        int second = Phone.i("hintLevel");
        Phone.key(50);
        assertEquals("up moves back", second - 1, Phone.i("hintLevel"));
    }
}
