import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: script rows reach their command handlers (scene 13's scripts, loaded before step 60).
 * In play the step runs from Game.paintScene after TileMap.paintScene, which checkIntegrity7
 * refuses; and a finished command's EventScript.reset is refused by checkIntegrity15. */
public class EventTest {
    public static class Body extends Job {
        static EventScript run(short[] row) {
            EventScript ev = new EventScript();
            ev.setProgram(row);
            ev.execute(false);
            return ev;
        }

        public void run() {
            waitForState(51, 5000);
            press(-6);
            waitForState(6, 30000);
            Game.setState((byte) 31);
            waitForState(31, 2000);
            pause(300);
            press(-7);
            for (int i = 0; i < 100 && Game.loadStep < 60; i++) pause(100);
            Game.instance.bgColor = 0;
            ItemTable script = Game.instance.getScript();
            int start = script.position;
            short stat = Hero.defaultPair[0];
            assertTrue(run(new short[] {-1, 25, 1, 7}).finished); // addStatValue
            assertEquals(stat + 7, Hero.defaultPair[0]);
            TileMap.getInstance().mode = 0;
            run(new short[] {-1, 30, 0}); // setSettingFlag
            assertEquals(1, TileMap.getInstance().mode);
            TileMap.getInstance().mode = 0;
            Game.pendingValue = 0;
            EventScript last = run(new short[] {-1, 39, 13}); // the next scene
            assertEquals(13, Game.pendingValue);
            assertEquals(start + 3, script.position); // each finished row advanced the script
            assertNotNull(last.program); // reset refused (checkIntegrity15)
        }
    }

    @Test
    public void scriptRowsReachTheirHandlers() throws Exception {
        Emulator.run("EventTest$Body");
    }
}
