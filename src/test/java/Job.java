import static org.junit.Assert.*;

/** Test helper, loaded in the MIDlet's class loader: waits and keys for the bodies. */
abstract class Job implements Runnable {
    static void waitForState(int state, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (Game.instance == null || Game.getState() != state) {
            assertTrue("state " + state + " not reached; at " + (Game.instance == null ? -1 : Game.getState()),
                    System.currentTimeMillis() < end);
            pause(50);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses a soft key on the logo until it is taken (the logo reads keys from its 20th frame). */
    static void leaveLogo(int keyCode) {
        waitForState(51, 5000);
        for (int i = 0; i < 100 && Game.getState() == 51; i++) press(keyCode);
    }

    /** A press as the device hands it on, then a frame for the game to poll it. */
    static void press(int keyCode) {
        Game.instance.keyPressed(keyCode);
        pause(300);
    }
}
