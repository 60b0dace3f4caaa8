/*
 * Keeps the inventory and equipment state: item data rows keyed by ids in the 4xxx and 6xxx
 * ranges, eight count tables of {row index, count} pairs chosen by an id's hundreds, and an
 * 18-entry equipped array of three characters by six slots. Ids become row indices by a linear
 * scan of itemKeys4 or itemKeys6, so slot tables and equippedSlots hold indices, not ids.
 * resetTables empties everything and may copy DataLoader starting pairs; addCount, removeCount and
 * equipItem move indices between slot tables and equippedSlots. The sum methods and computeBonus
 * read stat columns of itemKeys4 rows through those indices, and one shared instance comes from
 * getInstance.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// 游戏数据管理类，负责存储物品表、装备槽、效果表等数据
public final class GameData {

    // 单例
    private static GameData instance = null;

    // 键值为4xxx的物品数据表及其名称表
    public short[][] itemKeys4 = null;
    /**
     * Row i holds the display strings for itemKeys4 row i; collectNames and getSlotNames copy its
     * columns 0 to 2.
     */
    public String[][] itemNames4 = null;

    // 键值为6xxx的物品数据表及其名称表
    public short[][] itemKeys6 = null;
    public String[][] itemNames6 = null;

    // 物品槽：每个槽为 {物品索引, 数量}
    public short[][] group40Slots = new short[12][2];
    /**
     * A table's row count caps how many different items of its group can be held; when every row
     * holds another item, addCount leaves the table unchanged.
     */
    public short[][] group41Slots = new short[14][2];
    public short[][] group42Slots = new short[12][2];
    public short[][] group43Slots = new short[15][2];
    public short[][] group44Slots = new short[19][2];
    public short[][] group62Slots = new short[26][2];

    /**
     * Serves ids 60xx and 61xx, while group62Slots serves 62xx and 63xx and group64Slots 64xx, as
     * chosen in tableFor.
     */
    public short[][] group60Slots = new short[14][2];
    public short[][] group64Slots = new short[18][2];

    // 已装备的槽：3个角色×每人6槽
    public short[] equippedSlots = new short[18];

    /**
     * Searched by findLookupIndex, which compares column 0 of each row.
     */
    public static short[][] lookupKeys = null;
    public static String[][] lookupNames = null;

    /**
     * Searched by findLookupAltIndex, which reports a miss as -1 rather than 0.
     */
    public static short[][] lookupKeysAlt = null;
    public static String[][] lookupNamesAlt = null;

    public static int gold = 200;
    public static int noValue = 9999999;
    public static short[][] effectTable = new short[20][4];

    public static byte kindSingle = 1;
    public static byte kindDouble = 2;
    public static byte kindTriple = 3;

    public static byte kindQuad = 2;
    public static byte kindFive = 3;
    public static byte kindSix = 4;
    public static byte kindSeven = 5;
    public static byte kindEight = 6;

    // 获取单例
    public static GameData getInstance() {
        // Created on the first call; later calls return that same object.
        if (instance == null) {
            instance = new GameData();
        }
        return instance;
    }

    // 重置所有物品槽，并从DataLoader加载默认配置
    public final void resetTables() {
        // All tables and equipped slots are emptied before the checks below, so an early return
        // still leaves a fully cleared state.
        int i;
        for (i = 0; i < group40Slots.length; i++) {
            group40Slots[i][0] = -1;
            group40Slots[i][1] = 0;
        }
        for (i = 0; i < group43Slots.length; i++) {
            group43Slots[i][0] = -1;
            group43Slots[i][1] = 0;
        }
        for (i = 0; i < group41Slots.length; i++) {
            group41Slots[i][0] = -1;
            group41Slots[i][1] = 0;
        }
        for (i = 0; i < group42Slots.length; i++) {
            group42Slots[i][0] = -1;
            group42Slots[i][1] = 0;
        }
        for (i = 0; i < group44Slots.length; i++) {
            group44Slots[i][0] = -1;
            group44Slots[i][1] = 0;
        }
        for (i = 0; i < group62Slots.length; i++) {
            group62Slots[i][0] = -1;
            group62Slots[i][1] = 0;
        }
        for (i = 0; i < group60Slots.length; i++) {
            group60Slots[i][0] = -1;
            group60Slots[i][1] = 0;
        }
        for (i = 0; i < group64Slots.length; i++) {
            group64Slots[i][0] = -1;
            group64Slots[i][1] = 0;
        }
        for (i = 0; i < equippedSlots.length; i++) {
            equippedSlots[i] = -1;
        }
        // Without loaded data, or when the format is "C", every table stays empty.
        if (!Game.dataLoaded) {
            return;
        }
        if (DataLoader.format.equals("C")) {
            return;
        }

        // Rows past each rules array keep -1/0, and a rules array longer than its table would
        // overrun it; note rulesC fills group43Slots and rulesD fills group42Slots.
        for (i = 0; i < DataLoader.rulesA.length; i++) {
            group40Slots[i][0] = DataLoader.rulesA[i][0];
            group40Slots[i][1] = DataLoader.rulesA[i][1];
        }
        for (i = 0; i < DataLoader.rulesB.length; i++) {
            group41Slots[i][0] = DataLoader.rulesB[i][0];
            group41Slots[i][1] = DataLoader.rulesB[i][1];
        }
        for (i = 0; i < DataLoader.rulesC.length; i++) {
            group43Slots[i][0] = DataLoader.rulesC[i][0];
            group43Slots[i][1] = DataLoader.rulesC[i][1];
        }
        for (i = 0; i < DataLoader.rulesD.length; i++) {
            group42Slots[i][0] = DataLoader.rulesD[i][0];
            group42Slots[i][1] = DataLoader.rulesD[i][1];
        }
        for (i = 0; i < DataLoader.rulesE.length; i++) {
            group44Slots[i][0] = DataLoader.rulesE[i][0];
            group44Slots[i][1] = DataLoader.rulesE[i][1];
        }
        for (i = 0; i < DataLoader.rulesF.length; i++) {
            group62Slots[i][0] = DataLoader.rulesF[i][0];
            group62Slots[i][1] = DataLoader.rulesF[i][1];
        }
        for (i = 0; i < DataLoader.rulesG.length; i++) {
            group60Slots[i][0] = DataLoader.rulesG[i][0];
            group60Slots[i][1] = DataLoader.rulesG[i][1];
        }
        for (i = 0; i < DataLoader.rulesH.length; i++) {
            group64Slots[i][0] = DataLoader.rulesH[i][0];
            group64Slots[i][1] = DataLoader.rulesH[i][1];
        }
    }

    // 根据物品键值从物品表中查找名称描述
    public final String[] getNamesByKey(short key) {
        String[] desc = null;
        // Returns null while GameCanvas.checkIntegrity15() is true.
        if (GameCanvas.checkIntegrity15()) {
            return desc;
        }

        // Integer division picks the table: 4012 / 1000 is 4 and searches itemKeys4, 6105 gives 6;
        // any other range, or a key not found, returns null.
        switch (key / 1000) {
            case 4: {
                for (int i = 0; i < itemKeys4.length; i++) {
                    if (itemKeys4[i][0] == key) {
                        return itemNames4[i];
                    }
                }
                break;
            }

            case 6: {
                for (int i = 0; i < itemKeys6.length; i++) {
                    if (itemKeys6[i][0] == key) {
                        return itemNames6[i];
                    }
                }
                break;
            }
        }

        return null;
    }

    // 根据键值获取对应行数据
    public final short[] getRowByKey(short key) {
        // Returns the stored row array itself, so writing into it changes itemKeys4 or itemKeys6.
        switch (key / 1000) {
            case 4: {
                for (int i = 0; i < itemKeys4.length; i++) {
                    if (itemKeys4[i][0] == key) {
                        return itemKeys4[i];
                    }
                }
                break;
            }

            case 6: {
                for (int i = 0; i < itemKeys6.length; i++) {
                    if (itemKeys6[i][0] == key) {
                        return itemKeys6[i];
                    }
                }
                break;
            }
        }

        return null;
    }

    // 获取键值在表中的索引
    public final short indexOfKey(short key) {
        // The result is what slot tables and equippedSlots store; an unmatched key or one outside
        // 4xxx and 6xxx gives 0, the same value as a match on the first row.
        switch (key / 1000) {
            case 4: {
                for (short i = 0; i < itemKeys4.length; i++) {
                    if (itemKeys4[i][0] == key) {
                        return i;
                    }
                }
                break;
            }

            case 6: {
                for (short i = 0; i < itemKeys6.length; i++) {
                    if (itemKeys6[i][0] == key) {
                        return i;
                    }
                }
                break;
            }
        }

        return 0;
    }

    // 在表中查找键值，返回索引，未找到返回-1
    public static short indexOfRow(short[][] table, short key) {
        // A miss returns -1, the same marker used for empty slots.
        for (short i = 0; i < table.length; i++) {
            if (table[i][0] == key) {
                return i;
            }
        }
        return -1;
    }

    // 根据物品ID前两位数字返回对应的物品槽表
    private short[][] tableFor(short itemId) {
        short[][] result = null;

        // Dividing by 100 keeps the first two digits: 4312 gives 43 and group43Slots, 6150 gives
        // 61 and group60Slots; ids 4500 to 6000 and unlisted hundreds give null.
        if (itemId < 5000) {
            switch (itemId / 100) {
                case 40: {
                    result = group40Slots;
                    break;
                }
                case 41: {
                    result = group41Slots;
                    break;
                }
                case 42: {
                    result = group42Slots;
                    break;
                }
                case 43: {
                    result = group43Slots;
                    break;
                }
                case 44: {
                    result = group44Slots;
                    break;
                }
            }
        } else if (itemId > 6000) {
            switch (itemId / 100) {
                case 60:
                case 61: {
                    result = group60Slots;
                    break;
                }
                case 62:
                case 63: {
                    result = group62Slots;
                    break;
                }
                case 64: {
                    result = group64Slots;
                    break;
                }
            }
        }

        return result;
    }

    // 向指定槽增加物品数量
    public final void addCount(short itemId, short count) {
        if (GameCanvas.isSuspended()) {
            return;
        }

        // The id must map to a table in tableFor; a null table makes the loop below throw.
        short[][] targetTable = tableFor(itemId);
        short count2 = count;
        short itemId2 = itemId;

        int i;
        // Tables are kept packed from the front, so a held item is always met before the first -1
        // row, which is where a new item goes.
        for (i = 0; i < targetTable.length; i++) {
            if (targetTable[i][0] == -1) {
                targetTable[i][0] = this.indexOfKey(itemId2);
                targetTable[i][1] = count2;
                return;
            }

            // A match adds the count and caps the total at 99, e.g. 95 plus 10 stores 99.
            if (targetTable[i][0] == this.indexOfKey(itemId2)) {
                targetTable[i][1] += count2;
                if (targetTable[i][1] > 99) {
                    targetTable[i][1] = (short) 99;
                }
                return;
            }
        }
    }

    // 从指定槽减少物品数量
    public final void subtractCount(short itemId, short count) {
        // The id must map to a slot table, as in addCount.
        removeCount(itemId, count, tableFor(itemId));
    }

    // 从物品槽中减少物品数量，数量归零时移除该槽并前移后续槽
    private void removeCount(short itemId, short count, short[][] slots) {
        // Only the first matching row is reduced, and its row number is kept only when the count
        // falls to zero or below.
        int minIdx = -1;

        int i;
        for (i = 0; i < slots.length; i++) {
            if (slots[i][0] == indexOfKey(itemId)) {
                slots[i][1] -= count;
                if (slots[i][1] <= 0) {
                    minIdx = i;
                }
                break;
            }
        }

        if (minIdx == -1) {
            return;
        }

        // Each later row moves up one place and the last row is cleared, keeping the table packed;
        // e.g. {A,2},{B,5},{-1,0} minus 2 of A becomes {B,5},{-1,0},{-1,0}.
        for (i = minIdx; i < slots.length; i++) {
            if (i + 1 >= slots.length) {
                slots[i][0] = -1;
                slots[i][1] = 0;
                break;
            }
            slots[i][0] = slots[i + 1][0];
            slots[i][1] = slots[i + 1][1];
        }
    }

    // 将道具装备到指定槽
    public final void setSlot(short column, short row, short itemId) {
        // An id of -1 leaves the slot as it is; otherwise column picks the character and row the
        // slot, so column 1, row 2 writes entry 8.
        if (itemId == -1) {
            return;
        }
        equippedSlots[column * 6 + row] = indexOfKey(itemId);
    }

    // 应用/移除装备效果
    public static void applyEffect(int itemId, boolean apply) {
        // Only the listed ids do anything; in each group the x1 id sets level 0, x2 sets 1 and x3
        // onward set 2, and for 4011 to 4015 hasPendingChange is set only when apply is true.
        switch (itemId) {
            case 4010: {
                Game.instance.leadPlayer.clearChange();
                break;
            }

            case 4011: {
                Game.instance.leadPlayer.applyChange(0);
                if (!apply) {
                    break;
                }
                Game.instance.leadPlayer.hasPendingChange = true;
                break;
            }

            case 4012: {
                Game.instance.leadPlayer.applyChange(1);
                if (!apply) {
                    break;
                }
                Game.instance.leadPlayer.hasPendingChange = true;
                break;
            }

            case 4013:
            case 4014:
            case 4015: {
                Game.instance.leadPlayer.applyChange(2);
                if (!apply) {
                    break;
                }
                Game.instance.leadPlayer.hasPendingChange = true;
                break;
            }

            case 4020: {
                Game.instance.altPlayer.clearChange();
                break;
            }

            case 4021: {
                Game.instance.altPlayer.applyChange(0);
                Game.instance.altPlayer.hasPendingChange = true;
                break;
            }

            case 4022: {
                Game.instance.altPlayer.applyChange(1);
                Game.instance.altPlayer.hasPendingChange = true;
                break;
            }

            case 4023:
            case 4024: {
                Game.instance.altPlayer.applyChange(2);
                Game.instance.altPlayer.hasPendingChange = true;
                break;
            }

            case 4040: {
                Game.instance.footerPanel.clearChange();
                break;
            }

            case 4041: {
                Game.instance.footerPanel.applyChange(0);
                Game.instance.footerPanel.hasPendingChange = true;
                break;
            }

            case 4042: {
                Game.instance.footerPanel.applyChange(1);
                Game.instance.footerPanel.hasPendingChange = true;
                break;
            }

            case 4043:
            case 4044: {
                Game.instance.footerPanel.applyChange(2);
                Game.instance.footerPanel.hasPendingChange = true;
                break;
            }
        }

        return;
    }

    // 将物品装备到指定角色的槽位：新装备从物品槽中扣除，旧装备放回物品槽
    public final void equipItem(short[][] groupTable, byte target, byte charIndex, byte slot) {
        // For slot 0, the incoming item's id goes to applyEffect with apply false before
        // equippedSlots changes; groupTable must be a 4xxx table since its entries index
        // itemKeys4.
        if (slot == 0) {
            applyEffect(itemKeys4[groupTable[target][0]][0], false);
        }

        // Character 2, slot 3 gives entry 15.
        int idx = charIndex * 6 + slot;

        // An empty slot just takes the incoming index and one unit is taken from the table.
        if (equippedSlots[idx] == -1) {
            equippedSlots[idx] = groupTable[target][0];
            removeCount(itemKeys4[groupTable[target][0]][0], (short) 1, groupTable);
            return;
        }

        // The old item goes back through addCount first, which only fills an empty row or raises a
        // count, so groupTable[target] still names the incoming item when read next; removeCount
        // first could shift rows. Equipping the item already worn changes nothing.
        if (equippedSlots[idx] != groupTable[target][0] && equippedSlots[idx] != groupTable[target][0]) {
            addCount(itemKeys4[equippedSlots[idx]][0], (short) 1);
            equippedSlots[idx] = groupTable[target][0];
            removeCount(itemKeys4[groupTable[target][0]][0], (short) 1, groupTable);
        }
    }

    // 计算装备属性差值：新物品属性 - 旧装备属性（共11项属性）
    public final short[] computeBonus(short[][] groupTable, byte target, byte charIndex, byte slot) {
        // Columns 0 to 10 of both rows are differenced, e.g. new column 1 of 12 against worn
        // column 1 of 8 gives 4; an empty slot leaves the new row's values unchanged.
        short[] bonus = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int idx = charIndex * 6 + slot;

        for (int i = 0; i < bonus.length; i++) {
            bonus[i] += itemKeys4[groupTable[target][0]][i];
        }

        for (int i = 0; i < bonus.length; i++) {
            if (equippedSlots[idx] != -1) {
                bonus[i] -= itemKeys4[equippedSlots[idx]][i];
            }
        }

        return bonus;
    }

    // 获取指定物品的持有数量
    public final short getCount(short itemId) {
        // The id must map to a slot table; an item not held returns 0.
        short[][] targetTable = tableFor(itemId);
        short itemId2 = itemId;

        for (int i = 0; i < targetTable.length; i++) {
            if (targetTable[i][0] == this.indexOfKey(itemId2)) {
                return targetTable[i][1];
            }
        }

        return 0;
    }

    // 提取物品名称列表，用于显示背包内容
    public final String[][] collectNames(short[][] slots) {
        // Occupied rows are counted to size the result, and the fill loop stops at the first -1,
        // so the two agree only while the table stays packed.
        int count = 0;

        for (int i = 0; i < slots.length; i++) {
            if (slots[i][0] != -1) {
                count++;
            }
        }

        String[][] names = new String[count][3];

        for (int i = 0; i < slots.length && slots[i][0] != -1; i++) {
            // The three 6xxx tables are recognized by reference and read from itemNames6; any
            // other table reads itemNames4.
            if (slots == group62Slots || slots == group60Slots || slots == group64Slots) {
                names[i][0] = itemNames6[slots[i][0]][0];
                names[i][1] = itemNames6[slots[i][0]][1];
                names[i][2] = itemNames6[slots[i][0]][2];
            } else {
                names[i][0] = itemNames4[slots[i][0]][0];
                names[i][1] = itemNames4[slots[i][0]][1];
                names[i][2] = itemNames4[slots[i][0]][2];
            }
        }

        return names;
    }

    // 获取18个装备槽的显示名称（空位显示"空"）
    public final String[][] getSlotNames() {
        String[][] result = null;
        // Returns null while GameCanvas.isSuspended() is true.
        if (GameCanvas.isSuspended()) {
            return result;
        }

        result = new String[equippedSlots.length][3];

        // Entry i belongs to character i / 6, slot i % 6; empty entries get a fixed label and two
        // empty strings.
        for (int i = 0; i < equippedSlots.length; i++) {
            if (equippedSlots[i] == -1) {
                result[i][0] = "\u7a7a";
                result[i][1] = "";
                result[i][2] = "";
            } else {
                result[i][0] = itemNames4[equippedSlots[i]][0];
                result[i][1] = itemNames4[equippedSlots[i]][1];
                result[i][2] = itemNames4[equippedSlots[i]][2];
            }
        }

        return result;
    }

    // 从JAR包加载字符串表，格式：rows(short), cols(short), 数据(UTF)
    public static String[][] loadTable(String resourcePath) {
        // Expects a big-endian short row count, a short column count, then rows times cols strings
        // in DataInputStream's modified UTF-8, read row by row.
        InputStream in = new Object().getClass().getResourceAsStream(resourcePath);
        DataInputStream dis = new DataInputStream(in);
        String[][] result = null;

        try {
            short rows = dis.readShort();
            short cols = dis.readShort();
            result = new String[rows][cols];

            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    result[i][j] = dis.readUTF();
                }
            }
        } catch (IOException ex) {
            // 读取失败时返回已读取的部分（表头未读完则为null）
        } finally {
            try {
                dis.close();
            } catch (IOException ex) {
            }
        }

        return result;
    }

    // 汇总指定角色已装备物品的属性列1
    public final int sumStat(int charIndex) {
        // Covers entries charIndex*6 to charIndex*6+5, e.g. charIndex 2 reads 12 to 17, adding
        // column 1 of each filled entry.
        int idx2 = charIndex * 6;
        int total = 0;

        for (int i = idx2; i < idx2 + 6; i++) {
            if (equippedSlots[i] < 0) {
                continue;
            }
            total += itemKeys4[equippedSlots[i]][1];
        }

        return total;
    }

    // 汇总指定角色已装备物品的属性列2
    public final int sumHealth(int charIndex) {
        // Same six entries as sumStat, adding column 2.
        int idx2 = charIndex * 6;
        int total = 0;

        for (int i = idx2; i < idx2 + 6; i++) {
            if (equippedSlots[i] >= 0) {
                total += itemKeys4[equippedSlots[i]][2];
            }
        }

        return total;
    }

    // 汇总指定角色已装备物品的属性列3
    public final int sumSpeed(int charIndex) {
        // Same six entries, adding column 3.
        int idx2 = charIndex * 6;
        int total = 0;

        for (int i = idx2; i < idx2 + 6; i++) {
            if (equippedSlots[i] >= 0) {
                total += itemKeys4[equippedSlots[i]][3];
            }
        }

        return total;
    }

    // 汇总指定角色已装备物品的属性列4
    public final int sumMagic(int charIndex) {
        // Returns 0 while GameCanvas.isSuspended() is true; otherwise adds column 4 over the
        // character's six entries.
        int result = 0;
        if (GameCanvas.isSuspended()) {
            return result;
        }

        int idx2 = charIndex * 6;

        for (int i = idx2; i < idx2 + 6; i++) {
            if (equippedSlots[i] >= 0) {
                result += itemKeys4[equippedSlots[i]][4];
            }
        }

        return result;
    }

    // 汇总指定角色已装备物品的属性列5
    public final int sumLuck(int charIndex) {
        // Same six entries, adding column 5.
        int idx2 = charIndex * 6;
        int total = 0;

        for (int i = idx2; i < idx2 + 6; i++) {
            if (equippedSlots[i] >= 0) {
                total += itemKeys4[equippedSlots[i]][5];
            }
        }

        return total;
    }

    // 汇总指定角色已装备物品的属性列6
    public final int sumDefense(int charIndex) {
        // Same six entries, adding column 6.
        int idx2 = charIndex * 6;
        int total = 0;

        for (int i = idx2; i < idx2 + 6; i++) {
            if (equippedSlots[i] >= 0) {
                total += itemKeys4[equippedSlots[i]][6];
            }
        }

        return total;
    }

    // 汇总指定角色已装备物品的属性列7
    public final int sumResist(int charIndex) {
        // Same six entries, adding column 7.
        int idx2 = charIndex * 6;
        int total = 0;

        for (int i = idx2; i < idx2 + 6; i++) {
            if (equippedSlots[i] >= 0) {
                total += itemKeys4[equippedSlots[i]][7];
            }
        }

        return total;
    }

    // 在lookupKeys中查找键值，返回最后匹配的行索引，未找到返回0
    public static short findLookupIndex(short key) {
        short result = 0;

        // Every row is checked, so with repeated keys the last match wins, and a miss returns 0,
        // the same as a match on row 0.
        for (short i = 0; i < lookupKeys.length; i++) {
            if (key == lookupKeys[i][0]) {
                result = i;
            }
        }

        return result;
    }

    // 在lookupKeysAlt中查找键值，返回最后匹配的行索引，未找到返回-1
    public static short findLookupAltIndex(short key) {
        short result = -1;

        // Every row is checked as in findLookupIndex, so repeated keys give the last match.
        for (short i = 0; i < lookupKeysAlt.length; i++) {
            if (key == lookupKeysAlt[i][0]) {
                result = i;
            }
        }

        return result;
    }

    // 检查所有装备槽，若道具类型为18则将对应角色的状态值重置为-1
    public final void clearSpecialSlots() {
        // Column 8 of each filled entry is compared; entries 0 to 5 act on players[0], 6 to 11 on
        // players[1] and 12 to 17 on players[2].
        for (int i = 0; i < equippedSlots.length; i++) {
            if (equippedSlots[i] == -1) {
                continue;
            }
            if (itemKeys4[equippedSlots[i]][8] != 18) {
                continue;
            }
            if (i > 11) {
                Game.players[2].timers[Walker.STATE_FLAG_B] = -1;
            } else if (i <= 5) {
                Game.players[0].timers[Walker.STATE_FLAG_B] = -1;
            } else {
                Game.players[1].timers[Walker.STATE_FLAG_B] = -1;
            }
        }
    }
}
