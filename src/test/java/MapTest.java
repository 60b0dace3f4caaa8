import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A new game loads scene 13's map from the shipped files; loading stops at step 60
 * (Monster.init -> Walker.setDirection -> checkIntegrity6), after the map parts checked here. */
public class MapTest {
    public static class Body extends Job {
        public void run() {
            leaveLogo(-6); // left soft key
            waitForState(6, 30000);
            Game.setState((byte) 31);
            waitForState(31, 2000);
            pause(300);
            press(-7); // right soft key: new game, loading scene 13
            waitForState(9, 5000);
            for (int i = 0; i < 100 && Game.loadStep < 60; i++) pause(100);
            assertEquals(60, Game.loadStep);
            TileMap map = TileMap.getInstance();
            assertEquals(6, map.mapId); // scene 13 uses map 6
            assertEquals(2, map.layers.length);
            assertEquals(3, map.layers[1].layout); // the walk layer
            assertEquals(20, map.layers[0].frameWidth);
            // true where one may walk (Hero.tryStepDirection steps on true)
            assertTrue(map.isWalkableCell(5, 5));
            assertFalse(map.isWalkableCell(0, 5)); // the border blocks
            assertFalse(map.isWalkableCell(20, 5)); // off the map blocks
            assertFalse(map.isWalkableAtPixel(5 * 24, 10));
            // the exit: tiles (col 5..7, row 15) lead to scene 0, arriving at (5, 3)
            short[] exit = Game.instance.grid[0];
            assertArrayEquals(new short[] {5, 15, 6, 15, 7, 15, 0, 5, 3}, new short[] {exit[0], exit[1],
                    exit[2], exit[3], exit[4], exit[5], exit[6], exit[7], exit[8]});
            map.centerCamera(100000, 0);
            assertEquals(20 * 24 - Game.screenWidth, TileMap.cameraX);
            assertEquals(0, TileMap.cameraY);
            // a wall at column 6, rows 4..6: the path from (5,5) to (7,5) goes round it
            for (int row = 4; row <= 6; row++) map.setTileValue(row, 6, (short) 1);
            int[][] path = new PathFinder().findPath(5, 5, 7, 5);
            for (int row = 4; row <= 6; row++) map.setTileValue(row, 6, (short) 0);
            assertEquals(7, path.length);
            assertArrayEquals(new int[] {5, 5}, new int[] {path[0][0], path[0][1]});
            assertArrayEquals(new int[] {7, 5}, new int[] {path[6][0], path[6][1]});
            for (int i = 1; i < path.length; i++) {
                assertEquals(1, Math.abs(path[i][0] - path[i - 1][0]) + Math.abs(path[i][1] - path[i - 1][1]));
                assertFalse(path[i][0] == 6 && path[i][1] >= 4 && path[i][1] <= 6);
            }
            // a .ct animation: two steps, stepped one per draw, then round again
            CartoonData arrow = CartoonData.load("/jiantou0.ct");
            assertEquals(2, arrow.frameIndices[0].length);
            AnimationPlayer player = new AnimationPlayer();
            javax.microedition.lcdui.Graphics g = Image.createImage(8, 8).getGraphics();
            player.drawSegment(g, 0, 0, 0, arrow, new Image[0], false, false, false);
            assertEquals(1, player.frame);
            player.drawSegment(g, 0, 0, 0, arrow, new Image[0], false, false, false);
            assertEquals(0, player.frame);
            // the place banner's compass (MapCompass, loaded at step 52) turns while the hero
            // walks: once the opening text has scrolled away and the screen faded in, drawn over
            // a captured frame (the map's own drawing is refused)
            Game.hero = new Hero();
            Game.hero.setAction((byte) 20);
            Game.instance.active = false;
            Game.instance.confirmed = true;
            try {
                java.lang.reflect.Field helpShown = Game.class.getDeclaredField("helpShown");
                helpShown.setAccessible(true);
                helpShown.setBoolean(Game.instance, false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
            java.io.PrintStream stderr = System.err;
            System.setErr(new java.io.PrintStream(err));
            try {
                Game.instance.captureScreen();
            } finally {
                System.setErr(stderr);
            }
            assertFalse(err.toString(), err.toString().indexOf("drawLoopAnimation") >= 0);
        }
    }

    @Test
    public void mapLayersCollisionExitsPathAnimationAndBanner() throws Exception {
        Emulator.run("MapTest$Body");
    }
}
