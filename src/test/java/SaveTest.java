import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * A game saved into a slot by the save thread (NClosure) comes back through the title's save
 * list (state 23) and the loading of a saved game (state 9, battleResult 1).
 */
public class SaveTest {
    public static class Body extends Job {
        public void run() {
            try {
                runThrowing();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        void runThrowing() throws Exception {
            leaveLogo(-6);
            waitForState(6, 45000);
            Game game = Game.instance;

            // A game on map 3: party of three (Hero.setClassType stops before its end, see below,
            // so the fields the writers read are set here), flags, gold, items.
            Hero[] party = new Hero[3];
            for (short i = 0; i < 3; i++) {
                party[i] = new Hero();
                party[i].state = i;
                party[i].lastDirection = (short) (20 + i);
                party[i].maxHealth = (short) (300 + i);
                party[i].price = 5000 + i;
                party[i].tileCol = 6 + i;
                party[i].tileRow = 9;
                party[i].primaryCoords = new short[][] {{(short) (2 + i), 1}, {7, 3}};
                party[i].secondaryCoords = new short[][] {{(short) (10 + i), 0}};
            }
            party[0].isLeader = true;
            game.leadPlayer = party[0];
            game.altPlayer = party[1];
            game.footerPanel = party[2];
            Game.players = party;
            Game.partySize = 3;
            Game.hero = party[0];
            Game.pendingValue = 3;
            Hero.defaultPair[0] = 4;
            game.flags[0] = 29;
            game.flagCount = 6;
            game.attributes[2] = 0x55;
            GameData data = GameData.getInstance();
            data.resetTables(); // GameData.addCount stops at its guard (isSuspended)
            data.group62Slots[0][0] = 3;
            data.group62Slots[0][1] = 5;
            data.group40Slots[1][0] = 8;
            data.group40Slots[1][1] = 1;
            data.equippedSlots[7] = 2;
            GameData.gold = 1234;

            // Save into slot 2 as MenuScreen's save entry does.
            game.menu.selectedIndex = 2;
            Game.animFrame3 = 2;
            Thread save = new NClosure(game.menu);
            save.start();
            save.join(5000);
            assertEquals(Game.getPlaceName(3), Game.saveSlots[2][1]);

            // The title's start: no party, slot texts read back from the records.
            game.leadPlayer = game.altPlayer = game.footerPanel = null;
            Game.players = null;
            Game.hero = null;
            Game.pendingValue = 0;
            Hero.defaultPair[0] = 0;
            game.flags = new short[10];
            game.flagCount = 0;
            game.attributes[2] = 0;
            data.resetTables();
            GameData.gold = 0;
            for (int i = 0; i < 5; i++) {
                Game.saveSlots[i][0] = null;
                Game.animFrame3 = i;
                GameUtils.loadOptionText();
            }
            Game.animFrame3 = 0;
            assertEquals("空", Game.saveRecords[0][0]);
            assertEquals(Game.getPlaceName(3), Game.saveRecords[2][1]);

            // Continue (title entry 1, refused by paintTitle's guard, sets these): the save list;
            // confirm on an empty slot stays there, on slot 2 loads.
            game.mode = 0;
            MenuScreen.scrollOffset = 0;
            MenuScreen.cursorRow = 0;
            Game.setState((byte) 23);
            pause(300);
            press(-5);
            assertEquals(23, Game.getState());
            press(-2);
            press(-2);
            press(-5);
            assertEquals(9, Game.getState());
            for (int i = 0; i < 100 && Game.loadStep < 75; i++) {
                pause(100);
            }
            assertEquals(3, Game.selectedIndex2);
            assertEquals(4, Hero.defaultPair[0]);
            assertEquals(29, game.flags[0]);
            assertEquals(6, game.flagCount);
            assertEquals(1234, GameData.gold);
            assertEquals(5, data.group62Slots[0][1]);
            assertEquals(8, data.group40Slots[1][0]);
            assertEquals(2, data.equippedSlots[7]);
            // Step 10 stops in GameUtils.loadRoles at the lead's Hero.setClassType, whose
            // GameData.addCount is refused (isSuspended -> checkIntegrity15; loadRoles catches it);
            // so the party record is read here in loadRoles' layout.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                    RecordStore.openRecordStore("RolePro2", false).getRecord(1)));
            assertEquals(0, in.readByte());
            assertEquals(1, in.readByte());
            assertEquals(2, in.readByte());
            assertEquals(3, in.readShort()); // partySize
            int[] lead = new int[9];
            for (int i = 0; i < 9; i++) {
                lead[i] = in.readInt();
            }
            assertArrayEquals(new int[] {20, 300, 0, 0, 5000, 6, 9, 0, 0}, lead);
            assertEquals(21, in.readInt()); // the second hero's level
            // The lead made by loadRoles gets its skills and spells from the following records.
            assertEquals(7, game.leadPlayer.primaryCoords[1][0]);
            assertEquals(10, game.leadPlayer.secondaryCoords[0][0]);
            GameUtils.loadStats(); // loading step 80, behind the guard at step 75
            assertEquals(0x55, game.attributes[2]);
        }
    }

    @Test
    public void savedSlotLoadsBackFromTheSaveList() throws Exception {
        Emulator.run("SaveTest$Body");
    }
}
