import static org.junit.Assert.*;

import org.junit.Test;

/** Run from behind the splash: logo, sound choice, splash, loading, then the title. */
public class StartTest {
    public static class Body extends Job {
        public void run() {
            leaveLogo(-6); // left soft key: sound off
            assertFalse(SplashScreen.soundOn);
            waitForState(15, 15000);
            waitForState(6, 30000); // every loading step found its resources
        }
    }

    @Test
    public void logoThenSplashThenLoadingThenTitle() throws Exception {
        Emulator.run("StartTest$Body");
    }
}
