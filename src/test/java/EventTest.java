import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** A row of each of the 39 command kinds EventScript.execute switches on reaches
 * its handler (scene 13's scripts, loaded before step 60).
 * In play the step runs from Game.paintScene after TileMap.paintScene, which checkIntegrity7
 * refuses; and a finished command's EventScript.reset is refused by checkIntegrity15.
 * execute prints what it catches, so a row refused inside its handler shows the handler and
 * the guard in the printed trace. */
public class EventTest {
    public static class Body extends Job {
        static String trace;

        static EventScript run(short[] row) {
            EventScript ev = new EventScript();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PrintStream err = System.err;
            System.setErr(new PrintStream(out, true));
            try {
                ev.setProgram(row);
                ev.execute(false);
            } finally {
                System.setErr(err);
            }
            trace = out.toString();
            return ev;
        }

        static EventScript refused(short[] row, String handler, String guard) {
            EventScript ev = run(row);
            boolean found = false; // guard, then handler, then this execute, in one printed trace
            for (int at = trace.indexOf(guard); at >= 0 && !found; at = trace.indexOf(guard, at + 1)) {
                int end = trace.indexOf("Exception", at);
                String t = trace.substring(at, end < 0 ? trace.length() : end);
                found = t.indexOf(handler) > 0 && t.indexOf("EventScript.execute") > 0;
            }
            assertTrue("kind " + row[1] + ": " + trace, found);
            return ev;
        }

        static short[] row(int... v) {
            short[] r = new short[v.length];
            for (int i = 0; i < v.length; i++) r[i] = (short) v[i];
            return r;
        }

        public void run() {
            leaveLogo(-6);
            waitForState(6, 30000);
            Game.setState((byte) 31);
            waitForState(31, 2000);
            pause(300);
            press(-7);
            for (int i = 0; i < 100 && Game.loadStep < 60; i++) pause(100);
            Game.instance.bgColor = 0;
            Game g = Game.instance;
            ItemTable script = g.getScript();
            int start = script.position;
            short stat = Hero.defaultPair[0];
            assertTrue(run(row(-1, 25, 1, 7)).finished); // addStatValue
            assertEquals(stat + 7, Hero.defaultPair[0]);
            TileMap.getInstance().mode = 0;
            run(row(-1, 30, 0)); // setSettingFlag
            assertEquals(1, TileMap.getInstance().mode);
            TileMap.getInstance().mode = 0;
            Game.pendingValue = 0;
            EventScript last = run(row(-1, 39, 13)); // the next scene
            assertEquals(13, Game.pendingValue);
            assertEquals(start + 3, script.position); // each finished row advanced the script
            assertNotNull(last.program); // reset refused (checkIntegrity15)

            // the party of step 70 (this load stops before it; its setClassType is refused:
            // GameData.addCount -> GameCanvas.isSuspended -> checkIntegrity15)
            Hero lead = g.leadPlayer = new Hero();
            g.altPlayer = new Hero();
            g.altPlayer.state = 1;
            g.footerPanel = new Hero();
            g.footerPanel.state = 2;
            Game.players = new Hero[] {lead, g.altPlayer, g.footerPanel};
            Game.hero = lead;
            lead.blocked = true;
            String s0 = script.getString((short) 0);
            g.objects = new PlayerSprite[0];

            // rows whose handler sets something cheap to see
            EventScript ev = run(row(0, 0, 0, 0, 5, 0, 1)); // dialog
            assertEquals(5, ev.frame);
            assertEquals(s0, ev.caption);
            assertNotNull(ev.lines);
            ev = run(row(0, 1, 0, 0, 1, 0, 1, 0)); // choice
            assertEquals(2, ev.lines.length);
            assertEquals(s0, ev.caption);
            assertTrue(run(row(0, 2, 0, 0, -99, 1, 0, 3, 4)).finished); // actor action
            assertEquals(3, lead.spriteKind);
            assertEquals(4, lead.flashTicks);
            // an actor this map does not hold: the command ends and the script goes on
            assertTrue(run(row(0, 2, 9, 9, -99, 1, 0, 3, 4)).finished);
            assertTrue(run(row(0, 10, 9, 9, 2, 3, 1, 0)).finished);
            lead.arrived = false;
            assertTrue(run(row(0, 3, 0, 0, 99)).finished && lead.arrived); // actor pose
            ev = run(row(0, 4, 0, 0, 1, 100, 100, 0)); // walk a path (empty here: stepAlongPath then fails)
            assertTrue(ev.points != null && lead.pathIndex == 1);
            int camX = TileMap.cameraX, camY = TileMap.cameraY;
            assertTrue(run(row(0, 7, 3, 3, 1)).finished); // shake
            assertEquals(camX, TileMap.cameraX);
            assertEquals(camY, TileMap.cameraY);
            g.difficulty = 5;
            assertTrue(run(row(0, 8, 0, 0)).finished); // darkness
            assertEquals(0, g.difficulty);
            g.difficulty = 10;
            assertEquals(15, run(row(0, 9, 1, 0)).count); // fade in
            assertFalse(g.active);
            g.active = true;
            short cell = g.grid[0][10];
            assertTrue(run(row(0, 11, 0)).finished); // grid mark
            assertEquals(30, g.grid[0][10]);
            g.grid[0][10] = cell;
            assertTrue(run(row(0, 12, 1, 3, 0, 1)).finished); // object switch (none placed: the flag)
            assertEquals(1, g.getBitField(1, 3, 1));
            g.setBitField(1, 3, 0, 1);
            assertTrue(run(row(0, 13, 1, 3)).finished); // object mark
            int money = GameData.gold;
            assertEquals(23, run(row(0, 16, 0, 20)).revealed); // rest
            assertEquals(money - 20, GameData.gold);
            ev = run(row(0, 18, 4, 5)); // battle
            assertTrue(Game.level == 4 && g.mapBytes.length == 1 && g.mapBytes[0] == 5 && Game.phase == 1);
            Game.phase = 0;
            assertEquals(s0, run(row(0, 19, 0)).lines[0]); // centred text
            assertTrue(run(row(0, 20, 2, 0, 1)).finished); // party leave
            assertEquals(2, Game.players.length);
            Game.players = new Hero[] {lead, g.altPlayer, g.footerPanel};
            assertTrue(run(row(0, 21)).finished);
            assertTrue(run(row(0, 22)).finished);
            assertEquals(1, run(row(0, 24, 0, 1)).points[0][1]); // skills
            lead.pixelX = 77;
            refused(row(0, 26, 2), "DialogScreens.switchActiveCharacter", "Walker.setDirection"); // active hero
            assertEquals(77, g.footerPanel.pixelX); // takes the place of the hero it replaces
            assertTrue(run(row(0, 27)).finished);
            assertTrue(run(row(0, 28)).finished);
            assertTrue(run(row(0, 33, 0, 0, 0, 77, 88, 0)).finished); // place sprite
            assertTrue(lead.pixelX == 77 && lead.pixelY == 88);
            assertTrue(run(row(0, 34)).finished); // followers (none walking)
            Game.loading = false;
            run(row(0, 36)); // save menu
            assertTrue(Game.loading);
            Game.loading = false;
            ev = run(row(0, 37, 0, 0, 5, 0, 0)); // dialog by hero
            assertTrue(ev.frame == 5 && s0.equals(ev.caption));
            ev = run(row(0, 38, 2)); // colour flash
            assertTrue(ev.count == 1 && g.values != null);
            g.values = null;
            assertTrue(run(row(0, 29)).finished); // shop menu
            assertTrue(Game.inMenu);
            Game.inMenu = false;

            // rows refused in their handler: the printed trace names handler and guard
            ev = refused(row(0, 6, 100, 120, 1, 8), "Game.moveTowards", "checkIntegrity15"); // camera pan
            assertEquals(120, ev.points[0][1]);
            refused(row(0, 17, 0, 150, 160), "Game.centerCamera", "checkIntegrity15"); // camera set
            assertTrue(g.cursorX == 150 && g.cursorY == 160);
            refused(row(0, 15, 0, 1, 50, 0, 0, 0), "DialogScreens.drawItemLossList", "checkIntegrity15"); // gain
            assertEquals(money + 30, GameData.gold); // 20 paid, 50 got
            refused(row(0, 23, 0, 1, 30, 0, 0, 0), "DialogScreens.drawItemLossList", "checkIntegrity15"); // loss
            assertEquals(money, GameData.gold); // 30 lost
            refused(row(0, 23, 1, 0, 30, 0, 0, 0), "DialogScreens.drawItemLossList", "checkIntegrity15"); // nothing listed
            assertEquals(money, GameData.gold);
            refused(row(0, 5, 0, 0, -1, 1), "EventScript.execute", "Walker.setDirection"); // face
            refused(row(0, 10, 0, 0, 2, 3, 1, 0), "EventScript.execute", "Walker.setDirection"); // place actor
            refused(row(0, 14, 13, 2, 3, 1), "EventScript.execute", "Walker.setDirection"); // go to scene
            assertTrue(Game.hero.pixelX == 84 && Game.hero.pixelY == 60 && Game.getState() == 9);
            refused(row(0, 40, 1, 4, 5, 1), "DialogScreens.placePlayer", "Walker.setDirection"); // place hero
            assertTrue(Game.hero.pixelX == 132 && Game.hero.pixelY == 108);
            Game.instance.itemCounts = null;
            run(row(0, 35, 1)); // blur fade: the scene, with the new game's summary text, is captured
            assertNotNull(Game.instance.itemCounts);
        }
    }

    @Test
    public void scriptRowsReachTheirHandlers() throws Exception {
        Emulator.run("EventTest$Body");
    }
}
