import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HoleOutTest {
    @Test
    public void a_probe() throws Exception {
        RoundTest.toHole();
        int[] cup = (int[]) Phone.get("altPos");
        int[] ball = (int[]) Phone.get("currentPos");
        int[] lie = (int[]) Phone.get("startPos2");
        ball[0] = lie[0] = cup[0];
        ball[1] = lie[1] = cup[1] + (1 << 16);
        Phone.field("aimAngle").set(null, Phone.call("atan2", 0, -(1 << 16)));
        Phone.callOn("GolfGameScreen", "setClub", 10);
        String last = "";
        for (int t = 0; t < 400; t++) {
            if (t % 10 == 0 && (Phone.i("state") != 5 && Phone.i("state") != 9 && Phone.i("gameState") == 4 || Phone.i("gameState") == 11)) Phone.key(53); else Thread.sleep(100);
            String s = Phone.i("gameState") + "/" + Phone.i("subMode") + " st=" + Phone.i("state") + " frameNo=" + Phone.i("frameNo") + " maxLevel=" + Phone.i("maxLevel") + " br=" + Phone.i("battleResult") + " round=" + Phone.i("currentRound");
            if (!s.equals(last)) System.out.println("PROBE t=" + t + " " + s);
            last = s;
        }
    }
}
