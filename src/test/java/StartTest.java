import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.Test;

/** Job 2, run from behind the splash: the logo waits for the sound choice, then splash and loading. */
public class StartTest {
    private static boolean waitForState(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (Game.instance != null && Game.getState() == state) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void logoThenSplashThenLoading() throws Exception {
        // the stage as a finished splash leaves it; showCanvas is what the splash hands over to
        Field stage = GameCanvas.class.getDeclaredField("grMode");
        stage.setAccessible(true);
        stage.setInt(null, 1);
        MainMidlet.launchCount = 1;
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory",
                "--appclassloader", "system", "MainMidlet"});
        assertTrue(waitForState(51, 5000));
        Thread.sleep(2000);
        assertEquals(51, Game.getState());
        Game.instance.keyPressed(-6); // left soft key: sound off
        assertTrue(waitForState(50, 5000));
        assertTrue(waitForState(15, 15000));
    }
}
