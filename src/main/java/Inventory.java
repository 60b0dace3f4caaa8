/*
 * Loads item and craft tables from resources and keeps the party's holdings in fixed slot arrays
 * plus one shared equipped array. Ids are routed by digits: the thousands digit picks the stats
 * table (4 for itemStats, 6 for craftStats) and the hundreds pick the slot array. Slot entries and
 * equipped entries hold a row index into a stats table, not the id itself, with -1 meaning empty.
 * addSlot, removeAt and equip keep each slot array packed, so used entries always come first, and
 * toTable depends on that packing. The bonus getters sum one stats column over a hero's six
 * equipped entries.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Inventory
{
    /**
     * Shared instance, created by the first getInstance call.
     */
    private static Inventory instance = null;

    /**
     * One row per item with id 4xxx. Column 0 is the id, and columns 1 to 4 are what getAttack,
     * getHpBonus, getMpBonus and getSpeedBonus add up. itemNames rows line up with these rows, and
     * three strings are read from each.
     */
    public short[][] itemStats;

    public String[][] itemNames;

    /**
     * Rows for ids 6xxx, with the id in column 0. craftNames is parallel and feeds toTable for
     * bagSlots.
     */
    public short[][] craftStats;

    public String[][] craftNames;

    /**
     * Each entry is {row index into itemStats, count}, with -1 in the first column for an unused
     * entry. The first dimension sets how many different items the category can hold.
     */
    public short[][] weaponSlots = new short[12][2];

    public short[][] armorSlots = new short[14][2];

    public short[][] shieldSlots = new short[12][2];

    public short[][] accessorySlots = new short[15][2];

    public short[][] potionSlots = new short[19][2];

    /**
     * Same layout as the other slot arrays, but the row indexes point into craftStats and
     * craftNames.
     */
    public short[][] bagSlots = new short[26][2];

    /**
     * Six entries per hero, at heroIndex * 6 + slot, so 18 entries cover heroes 0 to 2. Each holds
     * an itemStats row index or -1.
     */
    public short[] equipped = new short[18];

    public static short[][] orderIds;

    public static String[][] orderNames;

    public static int maxLevel = 130;

    public static int infinity = 9999999;

    public static short[][] rewards = new short[20][4];

    public static byte kindMain = 1;

    public static byte kindSub = 2;

    public static Inventory getInstance()
    {
        if (instance == null)
        {
            instance = new Inventory();
        }

        return instance;
    }

    /**
     * Linear scan on column 0. Returns the first matching row index, or -1 when nothing matches.
     */
    public static short indexOf(short[][] table, short id)
    {
        for (short i = 0; i < table.length; ++i)
        {
            if (table[i][0] == id)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Java fills new arrays with 0, which would read as a stack of row 0 with count 0. This marks
     * every entry -1 and 0 so that addSlot can find free entries and nothing is equipped.
     */
    public final void clearSlots()
    {
        int i;
        for (i = 0; i < weaponSlots.length; i++)
        {
            this.weaponSlots[i][0] = -1;
            this.weaponSlots[i][1] = 0;
        }
        for (i = 0; i < accessorySlots.length; i++)
        {
            this.accessorySlots[i][0] = -1;
            this.accessorySlots[i][1] = 0;
        }
        for (i = 0; i < armorSlots.length; i++)
        {
            this.armorSlots[i][0] = -1;
            this.armorSlots[i][1] = 0;
        }
        for (i = 0; i < shieldSlots.length; i++)
        {
            this.shieldSlots[i][0] = -1;
            this.shieldSlots[i][1] = 0;
        }
        for (i = 0; i < potionSlots.length; i++)
        {
            this.potionSlots[i][0] = -1;
            this.potionSlots[i][1] = 0;
        }
        for (i = 0; i < bagSlots.length; i++)
        {
            this.bagSlots[i][0] = -1;
            this.bagSlots[i][1] = 0;
        }
        for (i = 0; i < equipped.length; i++)
        {
            equipped[i] = -1;
        }
    }

    /**
     * Example: 4012 / 1000 = 4 searches itemStats, and 6201 / 1000 = 6 searches craftStats.
     * Returns null for any other prefix or an id with no row.
     */
    public final String[] getNames(short id)
    {
        short i;
        switch (id / 1000)
        {
            case 4:
                for (i = 0; i < itemStats.length; ++i)
                {
                    if (itemStats[i][0] == id)
                    {
                        return itemNames[i];
                    }
                }
                break;

            case 6:
                for (i = 0; i < craftStats.length; ++i)
                {
                    if (craftStats[i][0] == id)
                    {
                        return craftNames[i];
                    }
                }
                break;

            default:
                break;
        }
        return null;
    }

    /**
     * Same routing as getNames, but returns the stats row itself instead of its names.
     */
    public final short[] getRow(short id)
    {
        short i;
        switch (id / 1000)
        {
            case 4:
                for (i = 0; i < itemStats.length; ++i)
                {
                    if (itemStats[i][0] == id)
                    {
                        return itemStats[i];
                    }
                }
                break;

            case 6:
                for (i = 0; i < craftStats.length; ++i)
                {
                    if (craftStats[i][0] == id)
                    {
                        return craftStats[i];
                    }
                }
                break;

            default:
                break;
        }
        return null;
    }

    /**
     * Same routing again, returning the row index. An id that is not found yields 0, the same
     * value as the first row.
     */
    public final short indexOfId(short id)
    {
        short i;
        switch (id / 1000)
        {
            case 4:
                for (i = 0; i < itemStats.length; ++i)
                {
                    if (itemStats[i][0] == id)
                    {
                        return i;
                    }
                }
                break;

            case 6:
                for (i = 0; i < craftStats.length; ++i)
                {
                    if (craftStats[i][0] == id)
                    {
                        return i;
                    }
                }
                break;

            default:
                break;
        }
        return (byte) 0;
    }

    /**
     * Integer division picks the category. 4012 / 100 = 40 gives weaponSlots, 4410 gives
     * potionSlots, and 6201 / 100 = 62 gives bagSlots. Ids from 5000 to 6000, or with other
     * hundreds, yield null.
     */
    private short[][] slotTable(short id)
    {
        short[][] result = null;
        if (id < 5000)
        {
            switch (id / 100)
            {
                case 40:
                    result = weaponSlots;
                    break;

                case 41:
                    result = armorSlots;
                    break;

                case 42:
                    result = shieldSlots;
                    break;

                case 43:
                    result = accessorySlots;
                    break;

                case 44:
                    result = potionSlots;
                    break;
            }
        }
        else if (id > 6000)
        {
            switch (id / 100)
            {
                case 62:
                case 63:
                    result = bagSlots;
                    break;
            }
        }

        return result;
    }

    /**
     * Scans in order and stops at the first free entry or the first entry with the same row.
     * Because used entries are packed first, a free entry means the item has no stack further on.
     * If the array is full and the item has no stack, nothing is added.
     */
    public final void addSlot(short id, short amount)
    {
        short[][] slots = slotTable(id);

        for (int index = 0; index < slots.length; index++)
        {
            if (slots[index][0] == -1)
            {
                // The entry stores the row index, so the same id always maps to the same stack.
                slots[index][0] = indexOfId(id);
                slots[index][1] = amount;
                return;
            }

            if (slots[index][0] == indexOfId(id))
            {
                slots[index][1] += amount;
                // Stacks cap at 99. For example, 95 + 10 is stored as 99, and the excess is
                // dropped.
                if (slots[index][1] > 99)
                {
                    slots[index][1] = 99;
                }

                return;
            }
        }
    }

    public final void removeSlot(short id, short amount)
    {
        removeAt(id, amount, slotTable(id));
    }

    /**
     * Only the first entry with a matching row is reduced. If its count is still above 0 the entry
     * stays. If nothing matches, nothing changes.
     */
    private void removeAt(short id, short amount, short[][] slots)
    {
        int indexToRemove = -1;
        for (int index = 0; index < slots.length; index++)
        {
            if (slots[index][0] == indexOfId(id))
            {
                slots[index][1] -= amount;
                if (slots[index][1] <= 0)
                {
                    // A count of zero or below frees the entry, which is then closed up below.
                    indexToRemove = index;
                }

                break;
            }
        }

        if (indexToRemove == -1)
        {
            return;
        }

        // Shift the following entries up and clear the last one
        for (int index = indexToRemove; index < slots.length; index++)
        {
            // Removing index 2 from a 12-entry array copies entries 3..11 into 2..10 and empties
            // entry 11, so the array stays packed.
            if (index + 1 >= slots.length)
            {
                slots[index][0] = -1;
                slots[index][1] = 0;
                return;
            }

            slots[index][0] = slots[index + 1][0];
            slots[index][1] = slots[index + 1][1];
        }
    }

    public final void setEquipped(short slotIndex, short heroIndex, short itemId)
    {
        // Example: hero 1, slot 2 writes equipped[8]. An unknown itemId stores row 0, because
        // indexOfId returns 0 on a miss.
        equipped[heroIndex * 6 + slotIndex] = indexOfId(itemId);
    }

    /**
     * slotIndex selects an entry in slots, and its row is moved into equipped[heroIndex * 6 +
     * equipSlot]. One unit is taken from that stack, and a removed stack shifts later entries up.
     */
    public final void equip(short[][] slots, byte slotIndex, byte heroIndex, byte equipSlot)
    {
        if (equipSlot == 0)
        {
            // equipSlot 0 first runs refreshUi with the item's id.
            refreshUi(itemStats[slots[slotIndex][0]][0]);
        }

        int slotToUse = heroIndex * 6 + equipSlot;
        // An empty equipment entry just takes the item.
        if (equipped[slotToUse] == -1)
        {
            equipped[slotToUse] = slots[slotIndex][0];
            removeAt(itemStats[slots[slotIndex][0]][0], (short) 1, slots);
            return;
        }

        if (equipped[slotToUse] != slots[slotIndex][0]
                && equipped[slotToUse] != slots[slotIndex][0])
        {
            // A different item already there goes back into its own category through addSlot
            // before the new one is taken. removeAt finds the new item by id, so the shift that
            // addSlot might cause does not matter. An equal row changes nothing.
            addSlot(itemStats[equipped[slotToUse]][0], (short) 1);
            equipped[slotToUse] = slots[slotIndex][0];
            removeAt(itemStats[slots[slotIndex][0]][0], (short) 1, slots);
        }
    }

    /**
     * Only the twelve ids listed call clearChange on one of three game objects. Every other id
     * does nothing.
     */
    public static void refreshUi(int itemId)
    {
        switch (itemId)
        {
            case 4010:
            case 4011:
            case 4012:
            case 4013:
                Game.instance.leadPlayer.clearChange();
                return;

            case 4020:
            case 4021:
            case 4022:
            case 4023:
                Game.instance.altPlayer.clearChange();
                return;

            case 4040:
            case 4041:
            case 4042:
            case 4043:
                Game.instance.footerPanel.clearChange();
                return;
        }
    }

    /**
     * Returns the count of the first entry whose row matches the id, or 0 when none does.
     */
    public final short getCount(short id)
    {
        short[][] slots = slotTable(id);

        for (int index = 0; index < slots.length; index++)
        {
            if (slots[index][0] == indexOfId(id))
            {
                return slots[index][1];
            }
        }
        return (byte) 0;
    }

    /**
     * The first loop sizes the result by counting used entries. The copy loop stops at the first
     * -1, which gives the same count only because the entries are packed.
     */
    public final String[][] toTable(short[][] slots)
    {
        int count = 0;
        for (int i = 0; i < slots.length; ++i)
        {
            if (slots[i][0] != -1)
            {
                ++count;
            }
        }

        String[][] result = new String[count][3];
        int index = 0;
        while (index < slots.length)
        {
            if (slots[index][0] == -1)
            {
                break;
            }

            // bagSlots is recognised by reference, so its names come from craftNames. Every other
            // array reads itemNames.
            if (slots == bagSlots)
            {
                result[index][0] = craftNames[slots[index][0]][0];
                result[index][1] = craftNames[slots[index][0]][1];
                result[index][2] = craftNames[slots[index][0]][2];
            }
            else
            {
                result[index][0] = itemNames[slots[index][0]][0];
                result[index][1] = itemNames[slots[index][0]][1];
                result[index][2] = itemNames[slots[index][0]][2];
            }

            ++index;
        }

        return result;
    }

    /**
     * Returns one three-string row per equipped entry, in equipped order. An empty entry gets a
     * fixed label and two empty strings.
     */
    public final String[][] getEquippedNames()
    {
        String[][] result = new String[equipped.length][3];
        for (int i = 0; i < equipped.length; ++i)
        {
            if (equipped[i] == -1)
            {
                result[i][0] = "\u7a7a";
                result[i][1] = "";
                result[i][2] = "";
            }
            else
            {
                result[i][0] = itemNames[equipped[i]][0];
                result[i][1] = itemNames[equipped[i]][1];
                result[i][2] = itemNames[equipped[i]][2];
            }
        }

        return result;
    }

    /**
     * Expects two shorts, rows then cols, followed by rows * cols UTF strings read row by row. For
     * example, a header of 2 and 3 reads six strings. On an IOException it returns what was filled
     * so far, which is null if the header failed. The stream is closed in every case.
     */
    public static String[][] loadTable(String path)
    {
        InputStream stream = new Object().getClass().getResourceAsStream(path);
        DataInputStream dataInput = new DataInputStream(stream);
        String[][] result = null;
        short i;
        try
        {
            short rows = dataInput.readShort();
            short cols = dataInput.readShort();
            result = new String[rows][cols];
            for (i = 0; i < rows; ++i)
            {
                for (short col = 0; col < cols; ++col)
                {
                    result[i][col] = dataInput.readUTF();
                }
            }
            return result;
        }
        catch (IOException ex)
        {
            return result;
        }
        finally
        {
            try
            {
                dataInput.close();
            }
            catch (IOException ex)
            {
            }
        }
    }

    /**
     * Sums column 1 over the hero's six entries, for example equipped[12..17] for hero 2, and
     * skips empty ones. Returns 0 at once when GameCanvas.checkIntegrity6() is true.
     */
    public final int getAttack(int heroIndex)
    {
        Object mc = null;
        if (GameCanvas.checkIntegrity6())
        {
            return 0;
        }

        int totalAttack = 0;
        for (int slotIndex = heroIndex * 6; slotIndex < heroIndex * 6 + 6; ++slotIndex)
        {
            if (equipped[slotIndex] >= 0)
            {
                totalAttack += itemStats[equipped[slotIndex]][1];
            }
        }

        return totalAttack;
    }

    /**
     * Same loop as getAttack over column 2.
     */
    public final int getHpBonus(int heroIndex)
    {
        int hpBonus = 0;
        for (int slotIndex = heroIndex * 6; slotIndex < heroIndex * 6 + 6; ++slotIndex)
        {
            if (equipped[slotIndex] >= 0)
            {
                hpBonus += itemStats[equipped[slotIndex]][2];
            }
        }

        return hpBonus;
    }

    /**
     * Same loop over column 3.
     */
    public final int getMpBonus(int heroIndex)
    {
        int totalBonus = 0;
        for (int slotIndex = heroIndex * 6; slotIndex < heroIndex * 6 + 6; ++slotIndex)
        {
            if (equipped[slotIndex] >= 0)
            {
                totalBonus += itemStats[equipped[slotIndex]][3];
            }
        }

        return totalBonus;
    }

    /**
     * Same loop over column 4.
     */
    public final int getSpeedBonus(int heroIndex)
    {
        int totalBonus = 0;
        for (int slotIndex = heroIndex * 6; slotIndex < heroIndex * 6 + 6; ++slotIndex)
        {
            if (equipped[slotIndex] >= 0)
            {
                totalBonus += itemStats[equipped[slotIndex]][4];
            }
        }

        return totalBonus;
    }

    /**
     * The loop has no break, so with duplicate ids the last matching row wins. Returns -1 when
     * there is no match.
     */
    public static short indexOfOrder(short orderId)
    {
        short index = -1;
        for (short i = 0; i < orderIds.length; ++i)
        {
            if (orderId == orderIds[i][0])
            {
                index = i;
            }
        }

        return index;
    }
}
