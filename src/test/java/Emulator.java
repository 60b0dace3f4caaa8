import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts MainMidlet from behind the splash (BehindSplash) in MicroEmulator's headless
 * device in this JVM, and runs a test body (a Runnable among the tests) inside the MIDlet's class
 * loader, where MicroEmulator hands the game its resources.
 */
final class Emulator {
    private static ClassLoader midletLoader;

    static void run(String body) throws Exception {
        if (midletLoader == null) {
            org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory",
                    "BehindSplash"});
            for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
                Thread.sleep(50);
            }
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            midletLoader = midlet.getClass().getClassLoader();
        }
        ((Runnable) midletLoader.loadClass(body).getDeclaredConstructor().newInstance()).run();
    }
}
