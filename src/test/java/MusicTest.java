import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.media.Player;
import org.junit.Test;

/**
 * With sound on, the title's music plays through MicroEmulator's media player; hiding the
 * app stops it and showing it again restores it. (Needs an audio device; the pom points ALSA at its null
 * device.)
 */
public class MusicTest {
    public static class Body extends Job {
        static int playerState() {
            try {
                Field player = MusicPlayer.class.getDeclaredField("player");
                player.setAccessible(true);
                return ((Player) player.get(null)).getState();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }

        public void run() {
            leaveLogo(-7); // right soft key: sound on
            waitForState(6, 30000);
            pause(1000);
            assertEquals(Player.STARTED, playerState());
            Game.instance.hideNotify();
            assertTrue(playerState() != Player.STARTED);
            Game.instance.showNotify();
            pause(1000);
            assertEquals(Player.STARTED, playerState());
        }
    }

    @Test
    public void titleMusicStopsWhenHiddenAndResumesWhenShown() throws Exception {
        Emulator.run("MusicTest$Body");
    }
}
