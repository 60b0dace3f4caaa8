import static org.junit.Assert.*;

import org.junit.Test;

/**
 * From the states the title's entries set (the title's own menu is refused by the
 * protection): the help pages turn with the keys, the volume setting steps and stops at its ends,
 * and the exit screen's confirm ends the MIDlet.
 */
public class TitleTest {
    public static class Body extends Job {
        public void run() {
            leaveLogo(-7); // right soft key: sound on
            waitForState(6, 30000);
            pause(1000); // the title's music starts
            Game.setState((byte) 11);
            waitForState(11, 2000);
            pause(300); // a frame of the old state may still be running and take the next key
            press(-4); // right: the next page, drawn from its own lines
            assertEquals(1, Game.instance.subState);
            press(-3);
            press(-3); // left from the first page wraps to the last
            assertEquals(2, Game.instance.subState);

            Game.setState((byte) 10);
            waitForState(10, 2000);
            pause(300);
            press(-4);
            press(-4);
            press(-4);
            assertEquals(5, MusicPlayer.volume); // 3, 4, 5, and no further
            press(-7); // back to where settings was opened from
            assertEquals(11, Game.getState());

            Game.setState((byte) 52);
            waitForState(52, 2000);
            pause(300);
            press(-7);
            waitForState(53, 2000);
            press(-7); // exit without the link
            assertNull(Game.instance.gameThread); // the loop stopped and the MIDlet was destroyed
        }
    }

    @Test
    public void helpSettingsAndExit() throws Exception {
        Emulator.run("TitleTest$Body");
    }
}
