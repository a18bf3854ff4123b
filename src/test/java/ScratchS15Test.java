import org.junit.Test;

public class ScratchS15Test {
    static void st(String tag) throws Exception {
        System.out.println("ST " + tag + " gs=" + Phone.i("gameState") + " sub=" + Phone.i("subMode") + " hint=" + Phone.i("hintLevel") + " entries=" + Phone.i("entryCount") + " variant=" + Phone.i("menuVariant") + " quit=" + Phone.i("quitRequested"));
    }
    @Test
    public void explore() throws Exception {
        Phone.toMainMenu();
        Phone.call("exitToMenu");
        Thread.sleep(1500);
        st("after exitToMenu");
        for (int k = 0; k < 5; k++) System.out.println("ST entry " + k + " = " + Phone.call("entryValue", k));
        Phone.key(56); Phone.key(56); st("down2");
        Phone.key(53); Thread.sleep(1000); st("select 1");
        for (int k = 0; k < 2; k++) System.out.println("ST entry " + k + " = " + Phone.call("entryValue", k));
        Thread.sleep(1500); Phone.key(54); st("right"); Phone.key(53); Thread.sleep(1500); st("yes");
        Phone.call("exitToMenu");
        Thread.sleep(1500);
        Phone.key(56); Phone.key(53); Thread.sleep(1500); st("resume");
    }
}
