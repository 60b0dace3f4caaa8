import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The battle rules that run without a guard, with the role tables the game loaded from
 * its resources (at the title). Loading a battle is refused by the protection (Game.runLoadStep
 * step 1: Hero.reset -> Walker.setDirection -> checkIntegrity6), so the bodies set
 * up the party, the enemies and the turn order as loading would, then run the game's own steps.
 */
public class BattleTest {
    /** The title (state 6): the role tables are loaded. The first body presses past the logo. */
    static void toTitle() {
        if (Game.instance == null || Game.getState() != 6) {
            Job.leaveLogo(-6);
            Job.waitForState(6, 45000);
        }
    }

    /** Mode 1 picks the next actor once the delay after a command (turnDelay) has run out. */
    static void nextTurn(GameCanvas gc) {
        for (int i = 0; i < 10 && GameCanvas.getMode() == 1; i++) gc.update();
    }

    static Hero hero(int level, int gauge) {
        Hero h = new Hero();
        h.state = 0;
        h.lastDirection = (short) level;
        h.price = 9800; // the experience of level 15 (Hero.setClassType)
        h.setAction((byte) 4);
        h.stepCount = (short) h.getMaxHealth();
        h.targetY = (short) gauge;
        return h;
    }

    static Unit enemy(int type, int gauge) {
        Unit u = new Unit();
        u.state = (short) type;
        u.score = 3;
        u.stepCount = (short) u.getMaxHealth();
        u.targetY = (short) gauge;
        return u;
    }

    /**
     * The front of the turn order acts: an enemy's turn pushes its gauge back by 100 - speed,
     * then it attacks a living ally.
     */
    public static class TurnOrder extends Job {
        public void run() {
            toTitle();
            Hero h = hero(15, 40);
            Unit u = enemy(12, 10);
            Game.players = new Hero[] {h};
            GameCanvas.actors = new Unit[] {u};
            GameCanvas.turnOrder = new Walker[] {u, h};
            GameCanvas.setMode((byte) 1);
            nextTurn(GameCanvas.getInstance());
            assertEquals("the enemy's turn", 3, GameCanvas.getMode());
            assertSame(h, GameCanvas.turnOrder[0]);
            assertEquals(30, h.targetY);
            assertEquals(100 - u.getDamage(), u.targetY);
            GameCanvas.getInstance().update(); // EnemyProperties column 15 is 0: no skill
            assertEquals("the enemy attacks", 7, GameCanvas.getMode());
        }
    }

    /**
     * The ally's turn opens the command menu; attack charges the gauge and picks the living
     * enemy. Confirming the target is refused: GameCanvas.processInput (mode 4) ->
     * deselectAll -> Walker.setInputLocked -> checkIntegrity6.
     */
    public static class AttackCommand extends Job {
        public void run() {
            toTitle();
            Hero h = hero(15, 0);
            Unit u = enemy(12, 50);
            Game.players = new Hero[] {h};
            GameCanvas.actors = new Unit[] {u};
            GameCanvas.turnOrder = new Walker[] {h, u};
            GameCanvas.setMode((byte) 1);
            GameCanvas gc = GameCanvas.getInstance();
            nextTurn(gc);
            assertEquals("the ally's command menu", 2, GameCanvas.getMode());
            press(-5); // attack, the first command
            gc.update();
            assertEquals("choose the target", 4, GameCanvas.getMode());
            assertEquals(100 - h.getDefense(), h.targetY);
            assertSame(u, GameCanvas.turnOrder[0]);
            press(-5);
            try {
                gc.update();
                fail("the target was confirmed without the payload");
            } catch (NullPointerException refused) {
                // the protection stops the attack before it starts (mode 6)
            }
        }
    }

    /**
     * The command menu's item list draws its rows, four a page, and scrolls with the cursor.
     * (The skill list's drawing is refused: Hero.getSkillBonus -> isPaused -> checkIntegrity7.)
     */
    public static class ItemList extends Job {
        public void run() {
            toTitle();
            Hero h = hero(15, 0);
            Unit u = enemy(12, 50);
            Game.players = new Hero[] {h};
            GameCanvas.actors = new Unit[] {u};
            GameCanvas.turnOrder = new Walker[] {h, u};
            GameData data = GameData.getInstance();
            for (int i = 0; i < 6; i++) {
                data.group62Slots[i][0] = (short) i;
                data.group62Slots[i][1] = 1;
            }
            GameCanvas.setMode((byte) 1);
            GameCanvas gc = GameCanvas.getInstance();
            nextTurn(gc);
            for (int i = 0; i < 2; i++) {
                press(56); // down to the items, the third command
                gc.update();
            }
            press(53);
            gc.update();
            assertEquals("the item list", 32, GameCanvas.getMode());
            assertTrue("the first item", drawsSelected(gc, 0));
            for (int i = 0; i < 5; i++) {
                press(56);
                gc.update();
            }
            assertTrue("the sixth item, on the last row of the page", drawsSelected(gc, 3));
        }

        /** The selected entry is drawn in its colour (114, 52, 5) on the given row of the list. */
        static boolean drawsSelected(GameCanvas gc, int row) {
            Image screen = Image.createImage(Game.screenWidth, Game.screenHeight);
            gc.drawScene(screen.getGraphics());
            int[] pixels = new int[80 * Game.lineHeight];
            screen.getRGB(pixels, 0, 80, 17, 60 + row * Game.lineHeight, 80, Game.lineHeight);
            for (int i = 0; i < pixels.length; i++) {
                if ((pixels[i] & 0xFFFFFF) == 0x723405) return true;
            }
            return false;
        }
    }

    /** After an action (mode 13): all enemies down is victory (6), all allies down defeat (7). */
    public static class BattleEnd extends Job {
        public void run() {
            toTitle();
            Hero h = hero(15, 0);
            Unit u = enemy(12, 0);
            Game.players = new Hero[] {h};
            GameCanvas.actors = new Unit[] {u};
            u.setAction((byte) 13);
            GameCanvas.setMode((byte) 13);
            GameCanvas.getInstance().update();
            assertEquals("victory", 6, Game.phase);
            u.setAction((byte) 4);
            h.setAction((byte) 13);
            GameCanvas.getInstance().update();
            assertEquals("defeat", 7, Game.phase);
        }
    }

    /** Every enemy's drop row (EnemyProperties column 14) is rolled; the gold is paid out. */
    public static class Drops extends Job {
        public void run() {
            toTitle();
            GameCanvas gc = GameCanvas.getInstance();
            GameCanvas.actors = new Unit[] {enemy(12, 0), enemy(14, 0)};
            gc.drops = null;
            gc.rollDrops();
            assertNotNull(gc.drops);
            int gold = gc.drops[0][1];
            assertTrue("gold " + gold, gold >= 10 && gold <= 20); // diaobao: 5 to 10 each
            GameData.gold = 100;
            gc.grantSpoils();
            assertEquals(100 + gold, GameData.gold);
            // a group with a monster that has no drop table wins nothing, not the last loot again
            short[] stats = GameCanvas.unitStats[GameCanvas.actors[1].findUnitIndex()];
            short dropRow = stats[14];
            stats[14] = -1;
            gc.rollDrops();
            gc.grantSpoils();
            stats[14] = dropRow;
            assertEquals(100 + gold, GameData.gold);
        }
    }

    /** The enemies' experience (column 21) is counted up on the results screen: a level at 9970. */
    public static class LevelUp extends Job {
        public void run() {
            toTitle();
            GameCanvas gc = GameCanvas.getInstance();
            Hero h = hero(15, 0);
            Game.players = new Hero[] {h};
            GameCanvas.actors = new Unit[] {enemy(12, 0)};
            GameCanvas.unitStats[GameCanvas.actors[0].findUnitIndex()][21] = 200;
            gc.computeAverageLevel(); // victory (Game battle phase 6)
            GameCanvas.setMode((byte) 58); // results (Game battle phase 8)
            try {
                // the results panel has slid in and the reward dialog is closed (drawScene)
                set(gc, "attackScale", new Integer(0));
                set(null, "finished2", Boolean.TRUE);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            Game.phase = 9;
            for (int i = 0; i < 40 && Game.phase == 9; i++) gc.updateBattle();
            assertEquals("results closed", 11, Game.phase);
            assertEquals(10000, h.price);
            assertEquals(16, h.getLevel());
        }

        static void set(Object on, String name, Object value) throws Exception {
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(on, value);
        }
    }

    @Test
    public void enemyTurnPushesItsGaugeBack() throws Exception {
        Emulator.run("BattleTest$TurnOrder");
    }

    @Test
    public void attackCommandStopsAtTheTargetConfirm() throws Exception {
        Emulator.run("BattleTest$AttackCommand");
    }

    @Test
    public void itemListShowsAPageOfRows() throws Exception {
        Emulator.run("BattleTest$ItemList");
    }

    @Test
    public void battleEndsInVictoryOrDefeat() throws Exception {
        Emulator.run("BattleTest$BattleEnd");
    }

    @Test
    public void victoryRollsAndPaysTheDrops() throws Exception {
        Emulator.run("BattleTest$Drops");
    }

    @Test
    public void experienceRaisesTheLevel() throws Exception {
        Emulator.run("BattleTest$LevelUp");
    }
}
