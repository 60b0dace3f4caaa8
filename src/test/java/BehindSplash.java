import java.lang.reflect.Field;

/**
 * For tests and tries only: MainMidlet started with the splash's stage as a finished splash
 * leaves it (grMode 1, launchCount 1), so startApp goes straight to showCanvas. Run it in
 * MicroEmulator as the MIDlet class, e.g. `org.microemu.app.Main ... BehindSplash`.
 */
public class BehindSplash extends MainMidlet {
    static {
        try {
            Field stage = GameCanvas.class.getDeclaredField("grMode");
            stage.setAccessible(true);
            stage.setInt(null, 1);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        launchCount = 1;
    }
}
