/*
 * Runs the in-game menu and the shop as two state machines that share one static byte state:
 * updateInput and paintScreen handle states 0 to 15 and 99, updateShopMenu and paintShopMenu
 * handle states 30 to 36, and every state change in this class goes through setState, which also
 * rewinds each player's animation. State 99 is the tab bar; confirm enters the sub-state for the
 * current tab and key 18 steps back toward the bar. The loaders (loadCategoryItems, cacheStats,
 * buildQuestList, loadShopItems, loadStockItems) fill the shared itemNames and itemData lists,
 * which input and paint code then index through rowIndex, itemIndex, scrollOffset and cursorRow.
 * The constructor must set the screen size and loadImages must run before anything is painted,
 * because the static helpers read the static images and dimensions directly, and the shop also
 * expects shopStock to point at one of the shopItems tables before state 30 is entered.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    /**
     * Screen metrics are static so the static drawing helpers (drawPanel, drawBackground,
     * drawEmptySlot and others) can use them without an instance; the most recently constructed
     * MenuScreen sets them for every caller.
     */
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    /**
     * fontSize sets the wrap widths passed to DialogScreens.wrapText (fontSize << 2, fontSize * 6,
     * fontSize * 7), and lineSpacing is the vertical step between wrapped description lines.
     */
    private static int fontSize = 0;
    private static int lineSpacing = 0;
    /**
     * Corner ornament: drawBackground and drawTabs draw it once as loaded and three more times
     * mirrored or rotated, so one image fills all four corners.
     */
    public static Image frameImage = null;
    private Image coinIcon = null;
    /**
     * Vertical strip of 16 stacked label cells; row n is clipped from y = n * digitHeight, so tab
     * titles use row tabIndex and the column headers use fixed rows such as 7 to 15.
     */
    public static Image digitImage = null;
    public static int digitWidth;
    public static int digitHeight;
    /**
     * Horizontal strip of 11-pixel-high labels clipped by x offset (0, 11, 22 and so on up to
     * 165); selectedLabelImage is clipped with the same offsets on the equipment pages.
     */
    public static Image labelImage = null;
    private Image selectedLabelImage = null;
    private Image hpBarImage = null;
    private Image starImage = null;
    /**
     * Background tile drawn under each of the seven tab icons; the slot images are drawn over it
     * at the same positions.
     */
    public static Image tileImage = null;
    private static Image slotImage1 = null;
    private Image slotImage2 = null;
    private Image slotImage3 = null;
    private Image slotImage4 = null;
    private Image slotImage5 = null;
    private static Image slotImage6 = null;
    public static Image slotImage7 = null;
    private static Image slotImage8 = null;
    /**
     * Element icons: drawPartyCards picks huoIcon for hero state 0, leiIcon for 1 and bingIcon for
     * 2, and drawTabs uses them in that order as the three spell-type icons.
     */
    private static Image bingIcon = null;
    private static Image huoIcon = null;
    private static Image leiIcon = null;
    /**
     * 5x7 preview arrows: the cell at x 0 marks a stat that rises with the candidate item and the
     * cell at x 5 one that falls; jiandou2Arrow marks the heroes who can wear a shop item.
     */
    private static Image jiandouArrow = null;
    private static Image jiandou2Arrow = null;
    /**
     * Drawn over a tab icon, hero panel or category icon to dim it; nearly everything that isn't
     * selected gets this overlay.
     */
    private static Image highlightImage = null;
    public static Image nameTagImage = null;
    /**
     * The scrollbar image is drawn in two clipped pieces, a top run and a bottom cap, so one image
     * serves lists of different heights; the thumb is placed from scrollOffset.
     */
    static Image scrollBarImage = null;
    static Image scrollThumbImage = null;
    /**
     * Three images placed around the element icons on the spell page.
     */
    private Image jiatouImage1 = null;
    private Image jiatouImage2 = null;
    private Image jiatouImage3 = null;
    /**
     * Shown beside the running total at the bottom of the shop: bottomIconA while buying,
     * bottomIconB while selling.
     */
    private Image bottomIconB = null;
    private Image bottomIconA = null;
    /**
     * Strip of 5x7 cells; the cell at x 50 is drawn between a current value and its maximum, and
     * drawShopPanel draws the running total with its digits.
     */
    private static Image digitSmallImage = null;
    /**
     * Pointer drawn with GameUtils transforms to face different ways; every use shifts it one
     * pixel between the two isBlinkOn phases.
     */
    public static Image cursorImage = null;
    /**
     * Drawn on both sides of the shop quantity box, once as loaded and once mirrored.
     */
    public static Image mapImage = null;
    /**
     * Soft-key corner icons; checkIcon's width also sizes the bottom strip in drawTopBar.
     */
    public static Image checkIcon = null;
    public static Image backIcon = null;
    /**
     * fouImage replaces backIcon in the right corner while Game's state is 31; the other three are
     * the equipment slot icons used on the equipment and shop pages.
     */
    private static Image fouImage = null;
    private static Image itemsImage = null;
    private static Image toubuImage = null;
    private static Image yifuImage = null;
    public static Image reserveImageA = null;
    public static Image reserveImageB = null;
    /**
     * Strip of 23x24 icons clipped at x = 23 * hero state; loadImages doesn't set it, so it has to
     * be assigned before drawPartyStats runs.
     */
    public static Image elementIcons = null;
    /**
     * Current sub-state shared by the menu (0 to 15 and 99) and the shop (30 to 36); static, so
     * every instance sees the same value, and written only by setState.
     */
    private static byte state = 0;
    /**
     * Selected hero's totals captured by cacheStats; the equipment pages draw these snapshots and
     * add deltaStats to them for the preview, so cacheStats runs after every hero switch and after
     * equipItem. cachedDef holds getAccuracy and cachedMag holds getDefense.
     */
    private int cachedAtk = 0;
    private int cachedDef = 0;
    private int cachedMag = 0;
    private int cachedSpd = 0;
    private int cachedLuck = 0;
    private int cachedHit = 0;
    private int cachedEva = 0;
    /**
     * Texts of the list on screen: column 0 is the name, columns 1 and 2 the two texts wrapped
     * into the right-hand panels; its row count is the list length every navigation and paint path
     * tests.
     */
    private String[][] itemNames = null;
    /**
     * Parallel to itemNames. For bag and equipment lists a row is a GameData slot (column 0 an
     * index into itemKeys6 or itemKeys4, column 1 the count) and the array is GameData's own; the
     * shop buy list holds price, chosen quantity and owned count, and the sell list adds the item
     * key in column 3.
     */
    private short[][] itemData;
    private GameData gameData = GameData.getInstance();
    /**
     * Tab on the bar (0 to 6) in the menu; in the shop it is the chosen main option, 0 buying and
     * 1 selling, and drawShopPanel picks its labels and icons from it.
     */
    public byte tabIndex = 0;
    /**
     * Meaning depends on the state: bag category, hero index, quest row, save slot or shop
     * category.
     */
    public byte selectedIndex = 0;
    /**
     * Highlighted bag or shop row, equipment slot (0 to 5), spell type (0 to 2) or the save/load
     * choice, by state.
     */
    private byte rowIndex = 0;
    /**
     * Second-level cursor: target hero in state 7, candidate item in 8 and 9, spell row in 10 and
     * 11, and the yes/no answer in 13, 33 and 36.
     */
    private byte itemIndex = 0;
    /**
     * Target hero for a single-target spell in state 11, kept apart from itemIndex which still
     * points at the spell.
     */
    private byte itemIndexB = 0;
    /**
     * Rows that fit in the menu list window; longer lists scroll. The shop uses pageSize (4) for
     * the same role.
     */
    private short visibleRows = 5;
    /**
     * Index of the first visible row, with cursorRow the cursor's row inside the window. Both are
     * static and shared by every list, so entering a list resets them; while a long list scrolls,
     * the list cursor equals scrollOffset + cursorRow.
     */
    public static short scrollOffset = 0;
    public static short cursorRow = 0;
    /**
     * Titles for equipment slots, indexed by rowIndex in states 4, 8 and 9; rows 4 and 5 both draw
     * their candidates from group44Slots.
     */
    private String[] equipCategoryNames = {"武器", "盔甲", "头饰", "护足", "饰品1", "饰品2"};
    /**
     * deltaStats comes from computeBonus and drawItemList reads entries 1 to 7, each added to one
     * cached stat. flagBits is the tens digit of column 0 of a candidate's itemKeys4 row: bit n
     * set means the hero with state n may equip it.
     */
    private short[] deltaStats; private short flagBits = 0;
    /**
     * Effect code from column 2 of the chosen item's itemKeys6 row, read when an item is picked in
     * state 1 and applied in state 7; codes 80 to 82 also choose the message in state 15.
     */
    private short pendingEffect = 0;
    /**
     * Name text of the slot highlighted in state 4, set as a side effect of drawItemDetail and
     * drawn as the list header by drawItemList, so state 4 has to be painted before states 8 and 9
     * show it.
     */
    private String currentItemKey = null;
    /**
     * Bag category titles indexed by selectedIndex in the same order loadCategoryItems maps
     * categories to slot groups.
     */
    private String[] bagCategoryNames = {"恢复道具", "攻击道具", "其他道具"};
    /**
     * Spell type titles indexed by rowIndex, in the order filterItemsByType numbers the types.
     */
    private String[] elementNames = {"炎属性仙术", "雷属性仙术", "冰属性仙术"};
    // 角色名（按角色索引 state：0 皇甫麟、1 温雅、2 柳菲烟，同 DialogScreens/EventScript 的名字）
    public static String[] heroNames = {"皇甫麟", "温雅", "柳菲烟"};
    /**
     * One entry per quest index, the same index used in Game.instance.flags; each stage is
     * {threshold, title, description} and buildQuestList shows the last stage whose threshold the
     * flag has reached. Thresholds go through Integer.parseInt, so they must stay numeric strings;
     * entries with no stages are never shown.
     */
    private String[][][] questData = {
        {{"-1", "走出废矿", "皇甫麟饿了，走出废矿！去找寻好吃的！"}, {"2", "不省心啊", "温雅太贪玩了！过去看看怎么回事吧！"}, {"3", "前往客栈", "大家一路上奔波劳碌都累坏了，快点前往岳家镇客栈中休息吧！"},
        {"5", "进入客房", "可以进入客房休息下！"}, {"7", "找妖界之门", "在孪流阴或者孪流阳中找到妖界之门。"}, {"8", "进妖界之门", "妖界之门看门人已经被打败了，快点进入妖界之门吧！"},
        {"9", "梦的世界", "寻找残存的梦境。"}, {"18", "找出邪灵姬", "可恶的邪灵姬！我一定要找到他！把他打的遍体鳞伤！"}, {"20", "前往内城", "星麒竟然一个人去找妖王了！太不够意思了！一定要好好教训他！"},
        {"26", "前往妖界壁", "一定要在仪式前找到妖王！阻止他！要快！"}, {"27", "找到袭日", "没有多少时间了！在妖界壁中找到妖王袭日，阻止他！"}, {"28", "常震！报仇", "原来这一切都是常震搞得鬼，找到他！打败他！"}
    },
    new String[0][],         new String[0][],         new String[0][],         new String[0][],
    {{"3", "丢失的戒指", "岳家镇的一位美女把她家传的戒指弄丢了，去矿洞中帮她找回吧。"}, {"4", "丢失的戒指", "已完成"}},
    new String[0][],         {{"1", "执着的妻子", "将岳家镇张清瞭的信件送到妖族她丈夫手中，但她丈夫是谁呢？"}, {"2", "执着的妻子", "已完成"}},
    {{"1", "张文娟草药", "内城中张文娟的孩子病了，找到“1个还魂香”“1个解咒草”交给他！"}, {"2", "张文娟草药", "已完成"}}
    };
   /**
    * One row {quest index, flag value, stage index} per listed quest, rebuilt by buildQuestList
    * each time tab 5 is selected.
    */
   private short[][] questRows;
    /**
     * A new thread is created and started for each confirmed save in state 13, while state 14
     * shows the saving message.
     */
    public Thread saveThread = null;
    /**
     * Number of save slots on the save tab, viewed three at a time; state 6 and drawSaveSlots
     * compute with categoryCount - 3, so it has to be at least 3.
     */
    public static int categoryCount = 5;
    /**
     * Copy of Game.frameCounter taken by isBlinkOn on each call.
     */
    private int blinkTimer = 0;
    /**
     * Frames per blink phase; with 2, cursors change position every two frames.
     */
    public static int blinkDivisor = 2;
    /**
     * Rows visible in a shop list before it scrolls.
     */
    private short pageSize = 4;
    /**
     * Labels of the three main shop options, indexed by tabIndex in state 30.
     */
    private String[] shopMenuLabels = {"购买物品", "卖出物品", "退   出"};
    /**
     * Entries 0 and 1 title the buy and sell prompts, entries 2 and 3 are the two answers selected
     * by itemIndex.
     */
    private String[] confirmOptions = {"购买物品", "卖出物品", "是", "否"};
    /**
     * Shop catalogues: list 0 holds consumable keys (all 6xxx) and list 1 equipment keys (all
     * 4xxx), chosen by selectedIndex. For equipment, key / 100 picks the slot icon (40 to 44) and
     * the tens digit is the hero mask: 4463 gives slot 44 and mask 6, heroes with state 1 and 2.
     */
    public static  short[][] shopItemsA = {{6201, 6204, 6209, 6212, 6213, 6214, 6219, 6220, 6221, 6222}, {4012, 4022, 4042, 4112, 4162, 4212, 4262, 4312, 4362, 4363, 4412, 4462, 4463}};
    public static  short[][] shopItemsB = {{6202, 6205, 6209, 6301, 6212, 6213, 6214, 6219, 6220, 6221, 6222, 6006, 6007, 6008, 6009}, {4013, 4023, 4043, 4112, 4162, 4212, 4262, 4312, 4362, 4363, 4413, 4464, 4471}};
    public static  short[][] shopItemsC = {{6202, 6205, 6209, 6301, 6212, 6213, 6214, 6219, 6220, 6221, 6222, 6006, 6007, 6008, 6009}, {4013, 4023, 4043, 4113, 4163, 4164, 4165, 4213, 4263, 4264, 4313, 4314, 4364, 4365, 4414, 4465, 4472}};
    public static  short[][] shopItemsD = {{6202, 6205, 6209, 6301, 6203, 6206, 6208, 6210, 6302, 6220, 6221, 6222}, {4015, 4024, 4044, 4115, 4166, 4167, 4214, 4265, 4266, 4315, 4316, 4366, 4367, 4415, 4416, 4466, 4470, 4473, 4474}};
    /**
     * Catalogue the shop reads; loadShopItems and drawShopPanel index it by selectedIndex and
     * rowIndex, so it must hold one of the tables above before the shop opens.
     */
    public static  short[][] shopStock = null;
    /**
     * Current half-width and half-height of the growing popup and the multiplier for its next
     * step; resetAnim restores 0, 0 and 1.
     */
    private int animWidth = 0;
    private int animHeight = 0;
    private int animStep = 1;

    /**
     * Stores the screen size and font metrics in the static fields the drawing helpers read.
     */
    public MenuScreen(int width, int height, int font, int spacing) {
        screenWidth = width;
        screenHeight = height;
        fontSize = font;
        lineSpacing = spacing;
    }

    /**
     * Loads each UI image from the /ui.pkg package only while its field is still null, so a repeat
     * call fills in only what is missing and static images loaded by one instance are reused by
     * the next. A RuntimeException from any load ends this call and is only printed; images after
     * it stay null until a later call.
     */
    public final void loadImages() {
        try {
            if (this.bottomIconB == null) {
                this.bottomIconB = PackedImage.loadImage("/ui.pkg", "+_1.mpng");
            }

            if (this.bottomIconA == null) {
                this.bottomIconA = PackedImage.loadImage("/ui.pkg", "__1.mpng");
            }

            if (frameImage == null) {
                frameImage = PackedImage.loadImage("/ui.pkg", "jiao_1.mpng");
            }

            if (this.coinIcon == null) {
                this.coinIcon = PackedImage.loadImage("/ui.pkg", "money_1.mpng");
            }

            if (digitImage == null) {
                digitImage = PackedImage.loadImage("/ui.pkg", "wenzi_1_1.mpng");
                // The strip holds 16 equal cells, so one cell is a sixteenth of the image height;
                // the drawing code multiplies row numbers by digitHeight.
                digitWidth = digitImage.getWidth();
                digitHeight = digitImage.getHeight() / 16;
            }

            if (labelImage == null) {
                labelImage = PackedImage.loadImage("/ui.pkg", "wenzi_3_1.mpng");
            }

            if (this.selectedLabelImage == null) {
                this.selectedLabelImage = PackedImage.loadImage("/ui.pkg", "wenzi_3b_1.mpng");
            }

            if (this.hpBarImage == null) {
                this.hpBarImage = PackedImage.loadImage("/ui.pkg", "xuetiao_1.mpng");
            }

            if (this.starImage == null) {
                this.starImage = PackedImage.loadImage("/ui.pkg", "xing_1.mpng");
            }

            if (tileImage == null) {
                tileImage = PackedImage.loadImage("/ui.pkg", "ui001_1.mpng");
            }

            if (slotImage1 == null) {
                slotImage1 = PackedImage.loadImage("/ui.pkg", "ui001_1_1.mpng");
            }

            if (this.slotImage2 == null) {
                this.slotImage2 = PackedImage.loadImage("/ui.pkg", "ui001_2_1.mpng");
            }

            if (this.slotImage3 == null) {
                this.slotImage3 = PackedImage.loadImage("/ui.pkg", "ui001_3_1.mpng");
            }

            if (this.slotImage4 == null) {
                this.slotImage4 = PackedImage.loadImage("/ui.pkg", "ui001_4_1.mpng");
            }

            if (this.slotImage5 == null) {
                this.slotImage5 = PackedImage.loadImage("/ui.pkg", "ui001_5_1.mpng");
            }

            if (slotImage6 == null) {
                slotImage6 = PackedImage.loadImage("/ui.pkg", "ui001_6_1.mpng");
            }

            if (slotImage7 == null) {
                slotImage7 = PackedImage.loadImage("/ui.pkg", "ui001_7_1.mpng");
            }

            if (slotImage8 == null) {
                slotImage8 = PackedImage.loadImage("/ui.pkg", "ui001_8_1.mpng");
            }

            if (bingIcon == null) {
                bingIcon = PackedImage.loadImage("/ui.pkg", "properties-bing_1.mpng");
            }

            if (huoIcon == null) {
                huoIcon = PackedImage.loadImage("/ui.pkg", "properties-huo_1.mpng");
            }

            if (leiIcon == null) {
                leiIcon = PackedImage.loadImage("/ui.pkg", "properties-lei_1.mpng");
            }

            if (jiandouArrow == null) {
                jiandouArrow = PackedImage.loadImage("/ui.pkg", "zhuangbei_jiandou_1.mpng");
            }

            if (jiandou2Arrow == null) {
                jiandou2Arrow = PackedImage.loadImage("/ui.pkg", "zhuangbei_jiandou2_1.mpng");
            }

            if (highlightImage == null) {
                highlightImage = PackedImage.loadImage("/ui.pkg", "bantou_1.mpng");
            }

            if (nameTagImage == null) {
                nameTagImage = PackedImage.loadImage("/ui.pkg", "mingzi_1.mpng");
            }

            if (scrollBarImage == null) {
                scrollBarImage = PackedImage.loadImage("/ui.pkg", "ui005_1.mpng");
            }

            if (scrollThumbImage == null) {
                scrollThumbImage = PackedImage.loadImage("/ui.pkg", "ui006_1.mpng");
            }

            if (this.jiatouImage1 == null) {
                this.jiatouImage1 = PackedImage.loadImage("/ui.pkg", "ui009-jiatou1_1.mpng");
            }

            if (this.jiatouImage2 == null) {
                this.jiatouImage2 = PackedImage.loadImage("/ui.pkg", "ui009-jiatou2_1.mpng");
            }

            if (this.jiatouImage3 == null) {
                this.jiatouImage3 = PackedImage.loadImage("/ui.pkg", "ui009-jiatou3_1.mpng");
            }

            if (digitSmallImage == null) {
                digitSmallImage = PackedImage.loadImage("/ui.pkg", "digital_1.mpng");
            }

            if (cursorImage == null) {
                cursorImage = PackedImage.loadImage("/ui.pkg", "hand_1.mpng");
            }

            if (mapImage == null) {
                mapImage = PackedImage.loadImage("/ui.pkg", "map_06_1.mpng");
            }

            if (checkIcon == null) {
                checkIcon = PackedImage.loadImage("/ui.pkg", "duihao_1.mpng");
            }

            if (backIcon == null) {
                backIcon = PackedImage.loadImage("/ui.pkg", "fanhui_1.mpng");
            }

            if (fouImage == null) {
                // This image is read from its own resource through GameUtils rather than from the
                // package.
                fouImage = GameUtils.loadImage("/fou.png");
            }

            if (itemsImage == null) {
                itemsImage = PackedImage.loadImage("/ui.pkg", "ui001_shipin_1.mpng");
            }

            if (toubuImage == null) {
                toubuImage = PackedImage.loadImage("/ui.pkg", "ui_toubu_1.mpng");
            }

            if (yifuImage == null) {
                yifuImage = PackedImage.loadImage("/ui.pkg", "ui001_yifu_1.mpng");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Switches the shared sub-state and sets each player's frameIndex and frameSubTick to 0, so a
     * sprite drawn on the new screen starts from its first frame.
     */
    public static void setState(byte newState) {
        state = newState;

        for(short i = 0; i < Game.players.length; ++i) {
            Game.players[i].frameIndex = 0;
            Game.players[i].frameSubTick = 0;
        }

    }

    /**
     * Handles one frame of menu input for the current sub-state. Keys come in pairs: 10 or 4 and
     * 12 or 6 step a horizontal choice back and forward, 11 or 2 and 13 or 8 step through rows,
     * confirm is isActionPressed or key 17 and key 18 steps back; paths that return skip the
     * remaining checks for that frame.
     */
    public final void updateInput() {
        switch(state) {
            case 0:
                // Party cards have no cursor; the only input returns to the tab bar.
                if (Game.consumeKey(18)) {
                    setState((byte)99);
                }
                break;
            case 1:
                // Changing bag category rebuilds the list and resets cursor and scroll, since the
                // old row may not exist in the new list.
                if (Game.consumeKey(10) || Game.consumeKey(4)) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 2;
                    }

                    this.rowIndex = 0;
                    scrollOffset = 0;
                    cursorRow = 0;
                    this.loadCategoryItems();
                }

                if (Game.consumeKey(12) || Game.consumeKey(6)) {
                    ++this.selectedIndex;
                    if (this.selectedIndex > 2) {
                        this.selectedIndex = 0;
                    }

                    this.rowIndex = 0;
                    scrollOffset = 0;
                    cursorRow = 0;
                    this.loadCategoryItems();
                }

                // Up from the first row wraps to the last. With 8 items and 5 visible rows,
                // rowIndex becomes 7, cursorRow 4 and scrollOffset 3, so rows 3 to 7 show with the
                // cursor on the bottom one; a list that fits just puts the cursor on its last row.
                if (Game.consumeKey(11) || Game.consumeKey(2)) {
                    --this.rowIndex;
                    if (this.rowIndex < 0) {
                        this.rowIndex = (byte)(this.itemNames.length - 1);
                        if (this.itemNames.length <= this.visibleRows) {
                            cursorRow = (short)(this.itemNames.length - 1);
                            scrollOffset = 0;
                            return;
                        }

                        cursorRow = (short)(this.visibleRows - 1);
                        scrollOffset = (short)(this.itemNames.length - this.visibleRows);
                        return;
                    }

                    // Otherwise the cursor moves up inside the window; once it would leave the
                    // top, it stays on window row 0 and the window scrolls up one, never below 0.
                    --cursorRow;
                    if (cursorRow < 0) {
                        cursorRow = 0;
                        --scrollOffset;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                }

                // Down past the last row wraps to the first and resets the window to the top.
                if (Game.consumeKey(13) || Game.consumeKey(8)) {
                    ++this.rowIndex;
                    if (this.rowIndex >= this.itemNames.length) {
                        this.rowIndex = 0;
                        cursorRow = 0;
                        scrollOffset = 0;
                        return;
                    }

                    // A list that fits only moves the cursor; a longer one scrolls once the cursor
                    // passes the bottom window row, and scrollOffset stops at length - visibleRows
                    // (3 for 8 items) so the last window stays full.
                    ++cursorRow;
                    if (this.itemNames.length <= this.visibleRows) {
                        if (cursorRow >= this.itemNames.length) {
                            cursorRow = (short)(this.itemNames.length - 1);
                        }
                    } else if (cursorRow >= this.visibleRows) {
                        cursorRow = (short)(this.visibleRows - 1);
                        ++scrollOffset;
                        if (scrollOffset >= this.itemNames.length - this.visibleRows) {
                            scrollOffset = (short)(this.itemNames.length - this.visibleRows);
                        }
                    }
                }

                // Confirm resets the target cursor; items in category 1 can't be used from this
                // screen.
                if (Game.isActionPressed() || Game.consumeKey(17)) {
                    this.itemIndex = 0;
                    if (this.selectedIndex == 1) {
                        return;
                    }

                    // Only effect codes 1, 2, 33 and 80 or higher lead to choosing a target in
                    // state 7; any other code leaves the bag as it is.
                    if (this.itemNames.length > 0) {
                        this.pendingEffect = this.gameData.itemKeys6[this.itemData[this.rowIndex][0]][2];
                        if (this.pendingEffect == 1 || this.pendingEffect == 2 || this.pendingEffect == 33 || this.pendingEffect >= 80) {
                            setState((byte)7);
                        }
                    }
                }

                if (Game.consumeKey(18)) {
                    setState((byte)99);
                }
                break;
            case 2:
                // Spell tab: cycle the caster through the party; the spell-type cursor restarts at
                // the first type.
                if (Game.consumeKey(10) || Game.consumeKey(4)) {
                    this.rowIndex = 0;
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = (byte)(Game.players.length - 1);
                    }
                }

                if (Game.consumeKey(12) || Game.consumeKey(6)) {
                    this.rowIndex = 0;
                    ++this.selectedIndex;
                    if (this.selectedIndex > Game.players.length - 1) {
                        this.selectedIndex = 0;
                    }
                }

                // The spell list opens only if the hero has at least one spell of any of the three
                // types; each filterItemsByType call builds its list fresh from the hero's current
                // spells.
                if (Game.isActionPressed() || Game.consumeKey(17)) {
                    this.rowIndex = 0;
                    this.itemIndex = 0;
                    if (this.filterItemsByType((byte)0).length > 0 || this.filterItemsByType((byte)1).length > 0 || this.filterItemsByType((byte)2).length > 0) {
                        setState((byte)10);
                    }
                }

                if (Game.consumeKey(18)) {
                    setState((byte)99);
                }
                break;
            case 3:
                // Tab 3: cycle the hero, then step through that hero's primaryCoords rows with
                // wrap-around; there is no confirm action here.
                if (Game.consumeKey(10) || Game.consumeKey(4)) {
                    this.rowIndex = 0;
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = (byte)(Game.players.length - 1);
                    }
                }

                if (Game.consumeKey(12) || Game.consumeKey(6)) {
                    this.rowIndex = 0;
                    ++this.selectedIndex;
                    if (this.selectedIndex > Game.players.length - 1) {
                        this.selectedIndex = 0;
                    }
                }

                if (Game.consumeKey(11) || Game.consumeKey(2)) {
                    --this.rowIndex;
                    if (this.rowIndex < 0) {
                        this.rowIndex = (byte)(Game.players[this.selectedIndex].primaryCoords.length - 1);
                    }
                }

                if (Game.consumeKey(13) || Game.consumeKey(8)) {
                    ++this.rowIndex;
                    if (this.rowIndex > Game.players[this.selectedIndex].primaryCoords.length - 1) {
                        this.rowIndex = 0;
                    }
                }

                if (Game.consumeKey(18)) {
                    setState((byte)99);
                }
                break;
            case 4:
                // Equipment tab: switching heroes must recache stats, because the page and any
                // later preview draw the cached values.
                if (Game.consumeKey(10) || Game.consumeKey(4)) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = (byte)(Game.players.length - 1);
                    }

                    this.cacheStats();
                }

                if (Game.consumeKey(12) || Game.consumeKey(6)) {
                    ++this.selectedIndex;
                    if (this.selectedIndex > Game.players.length - 1) {
                        this.selectedIndex = 0;
                    }

                    this.cacheStats();
                }

                // rowIndex walks the six equipment slots and wraps at both ends.
                if (Game.consumeKey(11) || Game.consumeKey(2)) {
                    --this.rowIndex;
                    if (this.rowIndex < 0) {
                        this.rowIndex = 5;
                    }
                }

                if (Game.consumeKey(13) || Game.consumeKey(8)) {
                    ++this.rowIndex;
                    if (this.rowIndex > 5) {
                        this.rowIndex = 0;
                    }
                }

                // Confirm loads the candidates for the chosen slot into itemNames and itemData;
                // slots 4 and 5 read the same group44Slots list, and the list cursor starts on the
                // first candidate.
                if (Game.isActionPressed() || Game.consumeKey(17)) {
                    this.itemIndex = 0;
                    scrollOffset = 0;
                    cursorRow = 0;
                    switch(this.rowIndex) {
                        case 0:
                            this.itemNames = this.gameData.collectNames(this.gameData.group40Slots);
                            this.itemData = this.gameData.group40Slots;
                            break;
                        case 1:
                            this.itemNames = this.gameData.collectNames(this.gameData.group43Slots);
                            this.itemData = this.gameData.group43Slots;
                            break;
                        case 2:
                            this.itemNames = this.gameData.collectNames(this.gameData.group41Slots);
                            this.itemData = this.gameData.group41Slots;
                            break;
                        case 3:
                            this.itemNames = this.gameData.collectNames(this.gameData.group42Slots);
                            this.itemData = this.gameData.group42Slots;
                            break;
                        case 4:
                            this.itemNames = this.gameData.collectNames(this.gameData.group44Slots);
                            this.itemData = this.gameData.group44Slots;
                            break;
                        case 5:
                            this.itemNames = this.gameData.collectNames(this.gameData.group44Slots);
                            this.itemData = this.gameData.group44Slots;
                    }

                    // deltaStats is computed only when a candidate exists; with an empty list
                    // state 8 still opens, showing no preview.
                    if (this.itemNames.length > 0) {
                        this.deltaStats = this.gameData.computeBonus(this.itemData, this.itemIndex, (byte)Game.players[this.selectedIndex].state, this.rowIndex);
                    }

                    setState((byte)8);
                }

                if (Game.consumeKey(18)) {
                    setState((byte)99);
                }
                break;
            case 5:
                // Quest list: selectedIndex wraps through questRows; only back leaves.
                if (Game.consumeKey(11) || Game.consumeKey(2)) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = (byte)(this.questRows.length - 1);
                    }
                }

                if (Game.consumeKey(13) || Game.consumeKey(8)) {
                    ++this.selectedIndex;
                    if (this.selectedIndex >= this.questRows.length) {
                        this.selectedIndex = 0;
                    }
                }

                if (Game.consumeKey(18)) {
                    setState((byte)99);
                }
                break;
            case 6:
                // Save list: up from the first slot wraps to the last and shows the final window
                // of three; with categoryCount 5 that is selectedIndex 4, cursorRow 2 and
                // scrollOffset 2.
                if (Game.consumeKey(11) || Game.consumeKey(2)) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                        this.selectedIndex = (byte)(categoryCount - 1);
                        cursorRow = 2;
                        scrollOffset = (short)(categoryCount - 3);
                        return;
                    }

                    --cursorRow;
                    if (cursorRow < 0) {
                        cursorRow = 0;
                        --scrollOffset;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                }

                // Down moves the cursor within the three visible slots and scrolls after the
                // third, stopping scrollOffset at categoryCount - 3 (2 with five slots).
                if (Game.consumeKey(13) || Game.consumeKey(8)) {
                    ++this.selectedIndex;
                    if (this.selectedIndex >= categoryCount) {
                        this.selectedIndex = 0;
                        cursorRow = 0;
                        scrollOffset = 0;
                        return;
                    }

                    ++cursorRow;
                    if (cursorRow >= 3) {
                        cursorRow = 2;
                        ++scrollOffset;
                        if (scrollOffset >= categoryCount - 3) {
                            scrollOffset = (short)(categoryCount - 3);
                        }
                    }
                }

                // Confirm opens the save/load popup on the first option; resetAnim makes the popup
                // grow from nothing again.
                if (Game.isActionPressed() || Game.consumeKey(17)) {
                    this.rowIndex = 0;
                    this.resetAnim();
                    setState((byte)12);
                }

                if (Game.consumeKey(18)) {
                    setState((byte)99);
                }
                break;
            case 7:
                // Target selection for the item picked in state 1: itemIndex cycles through the
                // party.
                if (Game.consumeKey(10) || Game.consumeKey(4)) {
                    --this.itemIndex;
                    if (this.itemIndex < 0) {
                        this.itemIndex = (byte)(Game.players.length - 1);
                    }
                }

                if (Game.consumeKey(12) || Game.consumeKey(6)) {
                    ++this.itemIndex;
                    if (this.itemIndex > Game.players.length - 1) {
                        this.itemIndex = 0;
                    }
                }

                // Effects 80, 81 and 82 are refused for a hero whose state is 0, 1 and 2
                // respectively; the item stays in the bag and the state doesn't change.
                if (Game.isActionPressed() || Game.consumeKey(17)) {
                    if (this.pendingEffect == 80 && Game.players[this.itemIndex].state == 0) {
                        return;
                    }

                    if (this.pendingEffect == 81 && Game.players[this.itemIndex].state == 1) {
                        return;
                    }

                    if (this.pendingEffect == 82 && Game.players[this.itemIndex].state == 2) {
                        return;
                    }

                    // itemId is the key in column 0 of the item's itemKeys6 row; the two keys
                    // tested below make the item act on each party member.
                    short itemId;
                    // items 6301 and 6302 affect the whole party
                    if ((itemId = this.gameData.itemKeys6[this.itemData[this.rowIndex][0]][0]) == 6301 || itemId == 6302) {
                        // For these keys only effects 1, 2 and 33 act: the amount is the absolute
                        // value of column 3, added to stepCount (passed to setHealth and drawn
                        // against getMaxHealth) or to targetX (passed to setEnergy and drawn
                        // against getMaxEnergy), or to both for 33.
                        for(int i = 0; i < Game.players.length; ++i) {
                            switch(this.pendingEffect) {
                                case 1:
                                    Game.players[i].stepCount += Math.abs(this.gameData.itemKeys6[this.itemData[this.rowIndex][0]][3]);
                                    Game.players[i].setHealth(Game.players[i].stepCount);
                                    break;
                                case 2:
                                    Game.players[i].targetX += Math.abs(this.gameData.itemKeys6[this.itemData[this.rowIndex][0]][3]);
                                    Game.players[i].setEnergy(Game.players[i].targetX);
                                    break;
                                case 33:
                                    Game.players[i].stepCount += Math.abs(this.gameData.itemKeys6[this.itemData[this.rowIndex][0]][3]);
                                    Game.players[i].setHealth(Game.players[i].stepCount);
                                    Game.players[i].targetX += Math.abs(this.gameData.itemKeys6[this.itemData[this.rowIndex][0]][3]);
                                    Game.players[i].setEnergy(Game.players[i].targetX);
                            }
                        }
                    } else {
                        // Single target: the same health and energy effects apply to the hero at
                        // itemIndex only.
                        switch(this.pendingEffect) {
                            case 1:
                                Game.players[this.itemIndex].stepCount += Math.abs(this.gameData.itemKeys6[this.itemData[this.rowIndex][0]][3]);
                                Game.players[this.itemIndex].setHealth(Game.players[this.itemIndex].stepCount);
                                break;
                            case 2:
                                Game.players[this.itemIndex].targetX += Math.abs(this.gameData.itemKeys6[this.itemData[this.rowIndex][0]][3]);
                                Game.players[this.itemIndex].setEnergy(Game.players[this.itemIndex].targetX);
                                break;
                            case 33:
                                Game.players[this.itemIndex].stepCount += Math.abs(this.gameData.itemKeys6[this.itemData[this.rowIndex][0]][3]);
                                Game.players[this.itemIndex].setHealth(Game.players[this.itemIndex].stepCount);
                                Game.players[this.itemIndex].targetX += Math.abs(this.gameData.itemKeys6[this.itemData[this.rowIndex][0]][3]);
                                Game.players[this.itemIndex].setEnergy(Game.players[this.itemIndex].targetX);
                                break;
                            // Effects 80 to 82 look the player up by the target hero's state
                            // value, not by its party position, and teach a fixed spell id to that
                            // player.
                            case 80:
                                Game.players[Game.players[this.itemIndex].state].learnSpell((short)3100);
                                break;
                            case 81:
                                Game.players[Game.players[this.itemIndex].state].learnSpell((short)3000);
                                break;
                            case 82:
                                Game.players[Game.players[this.itemIndex].state].learnSpell((short)3210);
                                break;
                            // Effects 83 to 93 (there is no 88) add one to a single column of
                            // GameCanvas.unitStats2, in the row chosen by the hero's state.
                            case 83:
                                GameCanvas.unitStats2[Game.players[this.itemIndex].state][8]++;
                                break;
                            case 84:
                                GameCanvas.unitStats2[Game.players[this.itemIndex].state][12]++;
                                break;
                            case 85:
                                GameCanvas.unitStats2[Game.players[this.itemIndex].state][10]++;
                                break;
                            case 86:
                                GameCanvas.unitStats2[Game.players[this.itemIndex].state][4]++;
                                break;
                            case 87:
                                GameCanvas.unitStats2[Game.players[this.itemIndex].state][2]++;
                                break;
                            case 89:
                                GameCanvas.unitStats2[Game.players[this.itemIndex].state][5]++;
                                break;
                            case 90:
                                GameCanvas.unitStats2[Game.players[this.itemIndex].state][6]++;
                                break;
                            case 91:
                                GameCanvas.unitStats2[Game.players[this.itemIndex].state][13]++;
                                break;
                            case 92:
                                GameCanvas.unitStats2[Game.players[this.itemIndex].state][15]++;
                                break;
                            case 93:
                                GameCanvas.unitStats2[Game.players[this.itemIndex].state][14]++;
                                break;
                            case 94:
                                // Effect 94 raises the hero's level by one through setLevel.
                                Game.players[this.itemIndex].setLevel((short)(Game.players[this.itemIndex].getLevel() + 1));
                                break;
                        }
                    }

                    // One unit is removed by the item's key; the list is then reloaded because the
                    // count changed and the row may be gone, and the cursor returns to the top of
                    // the bag.
                    this.gameData.subtractCount(this.gameData.itemKeys6[this.itemData[this.rowIndex][0]][0], (short)1);
                    this.rowIndex = 0;
                    this.itemIndex = 0;
                    scrollOffset = 0;
                    cursorRow = 0;
                    this.loadCategoryItems();
                    setState((byte)1);
                    // After teaching a spell, state 15 shows which element was activated until any
                    // key is pressed.
                    if (this.pendingEffect == 80 || this.pendingEffect == 81 || this.pendingEffect == 82) {
                        this.resetAnim();
                        setState((byte)15);
                    }
                }

                // Back returns to the bag without using the item; the list is reloaded and the
                // target cursor reset.
                if (Game.consumeKey(18)) {
                    this.itemIndex = 0;
                    this.loadCategoryItems();
                    setState((byte)1);
                }
                break;
            case 8:
                // Candidate list for the chosen slot. Each cursor move recomputes deltaStats for
                // the new candidate so drawItemList's preview follows the cursor; the wrap-around
                // paths compute it before their early return.
                if (Game.consumeKey(11) || Game.consumeKey(2)) {
                    --this.itemIndex;
                    if (this.itemIndex < 0) {
                        this.itemIndex = (byte)(this.itemNames.length - 1);
                        if (this.itemNames.length > 0) {
                            this.deltaStats = this.gameData.computeBonus(this.itemData, this.itemIndex, (byte)Game.players[this.selectedIndex].state, this.rowIndex);
                        }
                        if (this.itemNames.length <= this.visibleRows) {
                            cursorRow = (short)(this.itemNames.length - 1);
                            scrollOffset = 0;
                            return;
                        }

                        cursorRow = (short)(this.visibleRows - 1);
                        scrollOffset = (short)(this.itemNames.length - this.visibleRows);
                        return;
                    }

                    --cursorRow;
                    if (cursorRow < 0) {
                        cursorRow = 0;
                        --scrollOffset;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }

                    if (this.itemNames.length > 0) {
                        this.deltaStats = this.gameData.computeBonus(this.itemData, this.itemIndex, (byte)Game.players[this.selectedIndex].state, this.rowIndex);
                    }
                }

                if (Game.consumeKey(13) || Game.consumeKey(8)) {
                    ++this.itemIndex;
                    if (this.itemIndex >= this.itemNames.length) {
                        this.itemIndex = 0;
                        if (this.itemNames.length > 0) {
                            this.deltaStats = this.gameData.computeBonus(this.itemData, this.itemIndex, (byte)Game.players[this.selectedIndex].state, this.rowIndex);
                        }
                        cursorRow = 0;
                        scrollOffset = 0;
                        return;
                    }

                    ++cursorRow;
                    if (this.itemNames.length <= this.visibleRows) {
                        if (cursorRow >= this.itemNames.length) {
                            cursorRow = (short)(this.itemNames.length - 1);
                        }
                    } else if (cursorRow >= this.visibleRows) {
                        cursorRow = (short)(this.visibleRows - 1);
                        ++scrollOffset;
                        if (scrollOffset >= this.itemNames.length - this.visibleRows) {
                            scrollOffset = (short)(this.itemNames.length - this.visibleRows);
                        }
                    }

                    if (this.itemNames.length > 0) {
                        this.deltaStats = this.gameData.computeBonus(this.itemData, this.itemIndex, (byte)Game.players[this.selectedIndex].state, this.rowIndex);
                    }
                }

                // Confirm continues only if the list has an entry and the hero may equip it: the
                // tens digit of the key is a hero mask, so a key of 4163 gives 6 (binary 110),
                // allowing heroes with state 1 and 2 but not 0.
                if (Game.isActionPressed() || Game.consumeKey(17)) {
                    if (this.itemNames.length == 0) {
                        return;
                    }

                    this.flagBits = (short)(this.gameData.itemKeys4[this.itemData[this.itemIndex][0]][0] / 10 % 10);
                    if ((this.flagBits >> Game.players[this.selectedIndex].state & 1) == 0) {
                        return;
                    }

                    this.resetAnim();
                    setState((byte)9);
                }

                // Back refreshes the snapshots and returns to the slot list.
                if (Game.consumeKey(18)) {
                    this.cacheStats();
                    setState((byte)4);
                }
                break;
            case 9:
                // Confirm equips the candidate for this hero's slot, resets the list cursor and
                // recaches stats so state 4 shows the new totals; back returns to the candidate
                // list.
                if (Game.isActionPressed() || Game.consumeKey(17)) {
                    this.gameData.equipItem(this.itemData, this.itemIndex, (byte)Game.players[this.selectedIndex].state, this.rowIndex);
                    this.itemIndex = 0;
                    scrollOffset = 0;
                    cursorRow = 0;
                    this.cacheStats();
                    setState((byte)4);
                }

                if (Game.consumeKey(18)) {
                    setState((byte)8);
                }
                break;
            case 10:
                // Spell list: horizontal keys change the spell type and restart the spell cursor,
                // vertical keys wrap through the spells of that type.
                if (Game.consumeKey(10) || Game.consumeKey(4)) {
                    this.itemIndex = 0;
                    --this.rowIndex;
                    if (this.rowIndex < 0) {
                        this.rowIndex = 2;
                    }
                }

                if (Game.consumeKey(12) || Game.consumeKey(6)) {
                    this.itemIndex = 0;
                    ++this.rowIndex;
                    if (this.rowIndex > 2) {
                        this.rowIndex = 0;
                    }
                }

                if (Game.consumeKey(11) || Game.consumeKey(2)) {
                    --this.itemIndex;
                    if (this.itemIndex < 0) {
                        this.itemIndex = (byte)(this.filterItemsByType(this.rowIndex).length - 1);
                    }
                }

                if (Game.consumeKey(13) || Game.consumeKey(8)) {
                    ++this.itemIndex;
                    if (this.itemIndex >= this.filterItemsByType(this.rowIndex).length) {
                        this.itemIndex = 0;
                    }
                }

                // A spell can be cast here only if column 1 of its lookupKeysAlt row is 1 and the
                // caster's targetX covers the cost in column 4; otherwise confirm only resets the
                // target cursor.
                if ((Game.isActionPressed() || Game.consumeKey(17)) && this.filterItemsByType(this.rowIndex).length > 0) {
                    if (GameData.lookupKeysAlt[this.filterItemsByType(this.rowIndex)[this.itemIndex][0]][1] == 1 && Game.players[this.selectedIndex].targetX >= GameData.lookupKeysAlt[this.filterItemsByType(this.rowIndex)[this.itemIndex][0]][4]) {
                        setState((byte)11);
                    }

                    this.itemIndexB = 0;
                }

                // Back goes to hero choice, except with a one-hero party, where tab 2 skipped hero
                // choice, so it returns to the tab bar instead.
                if (Game.consumeKey(18)) {
                    setState((byte)2);
                    if (Game.players.length < 2) {
                        setState((byte)99);
                    }
                }
                break;
            case 11:
                // Target choice for the spell: itemIndexB cycles through the party while itemIndex
                // keeps the spell.
                if (Game.consumeKey(10) || Game.consumeKey(4)) {
                    --this.itemIndexB;
                    if (this.itemIndexB < 0) {
                        this.itemIndexB = (byte)(Game.players.length - 1);
                    }
                }

                if (Game.consumeKey(12) || Game.consumeKey(6)) {
                    ++this.itemIndexB;
                    if (this.itemIndexB > Game.players.length - 1) {
                        this.itemIndexB = 0;
                    }
                }

                if (Game.isActionPressed() || Game.consumeKey(17)) {
                    // The cost in column 4 is taken from the caster's targetX and written back
                    // through setEnergy before the heal is applied.
                    Game.players[this.selectedIndex].targetX -= GameData.lookupKeysAlt[this.filterItemsByType(this.rowIndex)[this.itemIndex][0]][4];
                    Game.players[this.selectedIndex].setEnergy(Game.players[this.selectedIndex].targetX);
                    // Heal = |column 2 + column 1 / 10 + 4| * effectTable[1][kindSingle] +
                    // effectTable[1][kindDouble] + damage / 3, using the spell row's column 1.
                    // Example: column 2 = 20, column 1 = 25, table values 2 and 5, damage 30 give
                    // |20 + 6| * 2 + 5 + 10 = 67.
                    int bonus = Game.players[this.selectedIndex].getDamage() / 3;
                    // type 3 spells heal the whole party
                    if (GameData.lookupKeysAlt[this.filterItemsByType(this.rowIndex)[this.itemIndex][0]][0] / 10 % 10 == 3) {
                        for(int i = 0; i < Game.players.length; ++i) {
                            Game.players[i].stepCount += Math.abs(GameData.lookupKeysAlt[this.filterItemsByType(this.rowIndex)[this.itemIndex][0]][2] + (this.filterItemsByType(this.rowIndex)[this.itemIndex][1] / 10 + 1 + 3)) * GameData.effectTable[1][GameData.kindSingle] + GameData.effectTable[1][GameData.kindDouble] + bonus;
                            Game.players[i].setHealth(Game.players[i].stepCount);
                        }
                    } else {
                        // Any other spell type heals only the hero at itemIndexB.
                        Game.players[this.itemIndexB].stepCount += Math.abs(GameData.lookupKeysAlt[this.filterItemsByType(this.rowIndex)[this.itemIndex][0]][2] + (this.filterItemsByType(this.rowIndex)[this.itemIndex][1] / 10 + 1 + 3)) * GameData.effectTable[1][GameData.kindSingle] + GameData.effectTable[1][GameData.kindDouble] + bonus;
                        Game.players[this.itemIndexB].setHealth(Game.players[this.itemIndexB].stepCount);
                    }

                    // After casting, the spell cursors reset and control returns to hero choice.
                    this.rowIndex = 0;
                    this.itemIndex = 0;
                    setState((byte)2);
                }

                if (Game.consumeKey(18)) {
                    setState((byte)10);
                }
                break;
            case 12:
                // Save/load popup: rowIndex 0 is save and 1 is load; load is refused when the
                // slot's first field equals the empty marker.
                if (Game.consumeKey(11) || Game.consumeKey(2)) {
                    --this.rowIndex;
                    if (this.rowIndex < 0) {
                        this.rowIndex = 1;
                    }
                }

                if (Game.consumeKey(13) || Game.consumeKey(8)) {
                    ++this.rowIndex;
                    if (this.rowIndex > 1) {
                        this.rowIndex = 0;
                    }
                }

                if (Game.isActionPressed() || Game.consumeKey(17)) {
                    if (Game.saveSlots[this.selectedIndex][0].equals("空") && this.rowIndex == 1) {
                        return;
                    }

                    this.itemIndex = 0;
                    setState((byte)13);
                }

                if (Game.consumeKey(18)) {
                    setState((byte)6);
                }
                break;
            case 13:
                // Yes/no prompt: itemIndex 0 is yes and 1 is no, which returns to the tab bar.
                if (Game.consumeKey(10) || Game.consumeKey(4)) {
                    --this.itemIndex;
                    if (this.itemIndex < 0) {
                        this.itemIndex = 1;
                    }
                }

                if (Game.consumeKey(12) || Game.consumeKey(6)) {
                    ++this.itemIndex;
                    if (this.itemIndex > 1) {
                        this.itemIndex = 0;
                    }
                }

                if (Game.consumeKey(18)) {
                    setState((byte)12);
                }

                if (Game.isActionPressed() || Game.consumeKey(17)) {
                    if (this.itemIndex == 1) {
                        setState((byte)99);
                        return;
                    }

                    // The chosen slot goes to Game.animFrame3 before either branch runs.
                    Game.animFrame3 = this.selectedIndex;
                    switch(this.rowIndex) {
                        case 0:
                            // Saving starts a new NClosure thread built with this menu and moves
                            // to state 14, which shows the saving message and handles no input, so
                            // only a later setState call moves on.
                            this.saveThread = null;
                            this.saveThread = new NClosure(this);
                            this.saveThread.start();
                            setState((byte)14);
                            break;
                        case 1:
                            // Loading hands over to Game: battleResult becomes 1, inBattle2 is
                            // cleared and Game's own state becomes 9.
                            Game.instance.battleResult = 1;
                            Game.inBattle2 = false;
                            Game.setState((byte)9);
                    }
                }
                break;
            case 15:
                // Any key dismisses the spell activation message and returns to the bag.
                if (Game.hasKeyInput()) {
                    setState((byte)1);
                }
                break;
            case 99:
                // Tab bar: changing tab clears every cursor and preloads what the tab's preview
                // paint needs, bag items for tab 1, stats for tab 4, the quest list for tab 5 and
                // the popup animation for tab 6.
                if (Game.consumeKey(10) || Game.consumeKey(4)) {
                    --this.tabIndex;
                    if (this.tabIndex < 0) {
                        this.tabIndex = 6;
                    }

                    this.selectedIndex = 0;
                    this.rowIndex = 0;
                    this.itemIndex = 0;
                    scrollOffset = 0;
                    cursorRow = 0;
                    switch(this.tabIndex) {
                        case 1:
                            this.loadCategoryItems();
                            break;
                        case 4:
                            this.cacheStats();
                            break;
                        case 5:
                            this.buildQuestList();
                            break;
                        case 6:
                            this.resetAnim();
                    }
                }

                // Same as the previous branch, moving to the next tab with wrap from 6 to 0.
                if (Game.consumeKey(12) || Game.consumeKey(6)) {
                    ++this.tabIndex;
                    if (this.tabIndex > 6) {
                        this.tabIndex = 0;
                    }

                    this.selectedIndex = 0;
                    this.rowIndex = 0;
                    this.itemIndex = 0;
                    scrollOffset = 0;
                    cursorRow = 0;
                    switch(this.tabIndex) {
                        case 1:
                            this.loadCategoryItems();
                            break;
                        case 4:
                            this.cacheStats();
                            break;
                        case 5:
                            this.buildQuestList();
                            break;
                        case 6:
                            this.resetAnim();
                    }
                }

                // Confirm enters the tab's own state; tab 0 has none, and with a one-hero party
                // tab 2 skips hero choice and opens that hero's spell list.
                if (Game.isActionPressed() || Game.consumeKey(17)) {
                    this.selectedIndex = 0;
                    this.rowIndex = 0;
                    this.itemIndex = 0;
                    scrollOffset = 0;
                    cursorRow = 0;
                    switch(this.tabIndex) {
                        case 0:
                        default:
                            break;
                        case 1:
                            this.loadCategoryItems();
                            setState((byte)1);
                            break;
                        case 2:
                            if (Game.players.length < 2) {
                                setState((byte)10);
                                break;
                            }

                            setState((byte)2);
                            break;
                        case 3:
                            setState((byte)3);
                            break;
                        case 4:
                            setState((byte)4);
                            break;
                        case 5:
                            setState((byte)5);
                            break;
                        case 6:
                            setState((byte)6);
                    }
                }

                // Back resets every player to action 0 and refreshes its frame, then clears
                // Game.inBattle2; the state itself stays 99.
                if (Game.consumeKey(18)) {
                    for(short i = 0; i < Game.players.length; ++i) {
                        Game.players[i].setAction((byte)0);
                        Game.players[i].updateFrame();
                    }

                    Game.inBattle2 = false;
                }
        }

    }

    /**
     * Draws the current sub-state: a page painter, then the cursor, highlight or popup for that
     * state. Cursors move one pixel between isBlinkOn phases, and list cursors sit at 139 + 25 *
     * (row - scrollOffset), one 25-pixel row per entry.
     */
    public final void paintScreen(Graphics graphics) {
        switch(state) {
            case 0:
                this.drawPartyCards(graphics);
                break;
            case 1:
                this.drawBagPage(graphics);
                if (this.isBlinkOn(blinkDivisor, 2)) {
                    // Category cursor at 40 + 34 * selectedIndex, just left of the centred
                    // category icons at 43, 77 and 111.
                    graphics.drawImage(cursorImage, 40 + 34 * this.selectedIndex, 48, 0);
                } else {
                    graphics.drawImage(cursorImage, 40 + 34 * this.selectedIndex, 47, 0);
                }

                // A list that fits needs no scroll correction but may be empty, and then no row
                // cursor is drawn.
                if (this.itemNames.length <= this.visibleRows) {
                    if (this.itemNames.length > 0) {
                        if (this.isBlinkOn(blinkDivisor, 2)) {
                            GameUtils.drawSubImage(graphics, cursorImage, 22, 139 + 25 * this.rowIndex, 0, GameUtils.transformMirrorRot90);
                        } else {
                            GameUtils.drawSubImage(graphics, cursorImage, 21, 139 + 25 * this.rowIndex, 0, GameUtils.transformMirrorRot90);
                        }
                    }
                } else if (this.isBlinkOn(blinkDivisor, 2)) {
                    // Long list: rowIndex 6 with scrollOffset 2 puts the cursor at 139 + 100 =
                    // 239, the fifth visible row.
                    GameUtils.drawSubImage(graphics, cursorImage, 22, 139 + 25 * (this.rowIndex - scrollOffset), 0, GameUtils.transformMirrorRot90);
                } else {
                    GameUtils.drawSubImage(graphics, cursorImage, 21, 139 + 25 * (this.rowIndex - scrollOffset), 0, GameUtils.transformMirrorRot90);
                }
                break;
            case 2:
                this.drawElementPage(graphics);
                // Overlay mode with selected -1 dims all three spell-type icons, since no type has
                // been chosen yet.
                drawTabs(graphics, 4, 45, 146, screenHeight - 100, 3, (byte)-1, true, this.tabIndex);
                if (this.isBlinkOn(blinkDivisor, 2)) {
                    // Hero cursor at 60 + 76 * selectedIndex, above that hero's status panel.
                    graphics.drawImage(cursorImage, 60 + 76 * this.selectedIndex, screenHeight - 55, 0);
                } else {
                    graphics.drawImage(cursorImage, 60 + 76 * this.selectedIndex, screenHeight - 54, 0);
                }
                break;
            case 3:
                this.drawEquipPage(graphics);
                // The row cursor appears only when the hero has entries; the hero cursor only with
                // more than one hero, since there is nothing to switch otherwise.
                if (Game.players[this.selectedIndex].primaryCoords.length > 0) {
                    if (this.isBlinkOn(blinkDivisor, 2)) {
                        GameUtils.drawSubImage(graphics, cursorImage, 22, 83 + 25 * this.rowIndex, 0, GameUtils.transformMirrorRot90);
                    } else {
                        GameUtils.drawSubImage(graphics, cursorImage, 21, 83 + 25 * this.rowIndex, 0, GameUtils.transformMirrorRot90);
                    }
                }

                if (Game.players.length > 1) {
                    if (this.isBlinkOn(blinkDivisor, 2)) {
                        graphics.drawImage(cursorImage, 60 + 76 * this.selectedIndex, screenHeight - 55, 0);
                    } else {
                        graphics.drawImage(cursorImage, 60 + 76 * this.selectedIndex, screenHeight - 54, 0);
                    }
                }
                break;
            case 4:
                this.drawItemDetail(graphics);
                if (this.isBlinkOn(blinkDivisor, 2)) {
                    // Slot cursor y uses drawItemDetail's row formula 200 * (row + 1) / 7 plus 70
                    // with centre anchor 3: row 0 at 98, row 5 at 241.
                    GameUtils.drawSubImage(graphics, cursorImage, 22, 70 + 200 * (this.rowIndex + 1) / 7, 3, GameUtils.transformMirrorRot90);
                } else {
                    GameUtils.drawSubImage(graphics, cursorImage, 21, 70 + 200 * (this.rowIndex + 1) / 7, 3, GameUtils.transformMirrorRot90);
                }

                if (Game.players.length > 1) {
                    if (this.isBlinkOn(blinkDivisor, 2)) {
                        graphics.drawImage(cursorImage, 60 + 76 * this.selectedIndex, screenHeight - 55, 0);
                    } else {
                        graphics.drawImage(cursorImage, 60 + 76 * this.selectedIndex, screenHeight - 54, 0);
                    }
                }
                break;
            case 5:
                this.drawQuestPage(graphics);
                // Nothing more is drawn when no quest is listed, before selectedIndex would index
                // questRows.
                if (this.questRows.length < 1) {
                    return;
                }

                if (this.isBlinkOn(blinkDivisor, 2)) {
                    GameUtils.drawSubImage(graphics, cursorImage, 22, 59 + 25 * this.selectedIndex, 0, GameUtils.transformMirrorRot90);
                } else {
                    GameUtils.drawSubImage(graphics, cursorImage, 21, 59 + 25 * this.selectedIndex, 0, GameUtils.transformMirrorRot90);
                }
                break;
            case 6:
                this.drawSaveSlots(graphics);
                if (this.isBlinkOn(blinkDivisor, 2)) {
                    // The save list marks the cursor by switching the border colour each phase; y
                    // 54 + 71 * cursorRow matches the slot boxes in drawSaveSlots.
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(10975283);
                }

                drawBorder(graphics, 23, 54 + 71 * cursorRow, 203, 59);
                break;
            case 7:
                this.drawBagPage(graphics);
                // Dim the bag categories other than the one the item came from.
                drawTabs(graphics, 4, 45, 146, screenHeight - 100, 3, this.selectedIndex, true, this.tabIndex);
                graphics.setColor(16777215);
                // White border marks the item being used, at the same row arithmetic as the bag
                // cursor.
                if (this.itemNames.length <= this.visibleRows) {
                    if (this.itemNames.length > 0) {
                        drawBorder(graphics, 30, 133 + 25 * this.rowIndex, 100, 22);
                    }
                } else {
                    drawBorder(graphics, 30, 133 + 25 * (this.rowIndex - scrollOffset), 100, 22);
                }

                short itemId;
                // Party-wide items show a cursor over every hero, others only over the target at
                // itemIndex.
                if ((itemId = this.gameData.itemKeys6[this.itemData[this.rowIndex][0]][0]) == 6301 || itemId == 6302) {
                    for(int i = 0; i < Game.players.length; ++i) {
                        if (this.isBlinkOn(blinkDivisor, 2)) {
                            graphics.drawImage(cursorImage, 60 + i * 76, screenHeight - 55, 0);
                        } else {
                            graphics.drawImage(cursorImage, 60 + i * 76, screenHeight - 54, 0);
                        }
                    }
                } else if (this.isBlinkOn(blinkDivisor, 2)) {
                    graphics.drawImage(cursorImage, 60 + 76 * this.itemIndex, screenHeight - 55, 0);
                } else {
                    graphics.drawImage(cursorImage, 60 + 76 * this.itemIndex, screenHeight - 54, 0);
                }
                break;
            case 8:
                this.drawItemList(graphics);
                if (this.itemNames.length <= this.visibleRows) {
                    if (this.itemNames.length > 0) {
                        if (this.isBlinkOn(blinkDivisor, 2)) {
                            GameUtils.drawSubImage(graphics, cursorImage, 22, 139 + 25 * this.itemIndex, 0, GameUtils.transformMirrorRot90);
                        } else {
                            GameUtils.drawSubImage(graphics, cursorImage, 21, 139 + 25 * this.itemIndex, 0, GameUtils.transformMirrorRot90);
                        }
                    }
                } else if (this.isBlinkOn(blinkDivisor, 2)) {
                    GameUtils.drawSubImage(graphics, cursorImage, 22, 139 + 25 * (this.itemIndex - scrollOffset), 0, GameUtils.transformMirrorRot90);
                } else {
                    GameUtils.drawSubImage(graphics, cursorImage, 21, 139 + 25 * (this.itemIndex - scrollOffset), 0, GameUtils.transformMirrorRot90);
                }

                // Every status panel except the selected hero's is covered with the dimming
                // pattern.
                for(int i = 0; i < Game.players.length; ++i) {
                    if (this.selectedIndex != i) {
                        drawEmptySlot(graphics, 5 + i * 76, 268, 75, 30);
                    }
                }
                break;
            case 9:
                this.drawItemList(graphics);
                graphics.setColor(16777215);
                if (this.itemNames.length <= this.visibleRows) {
                    if (this.itemNames.length > 0) {
                        drawBorder(graphics, 30, 133 + 25 * this.itemIndex, 100, 22);
                    }
                } else {
                    drawBorder(graphics, 30, 133 + 25 * (this.itemIndex - scrollOffset), 100, 22);
                }

                for(int i = 0; i < Game.players.length; ++i) {
                    if (this.selectedIndex != i) {
                        drawEmptySlot(graphics, 5 + i * 76, 268, 75, 30);
                    }
                }

                // The equip question appears only once animatePanel reports the box fully open.
                if (this.animatePanel(graphics, 70, 100, 100, 60)) {
                    graphics.setColor(0);
                    graphics.drawString("装备？", 120, 120, 17);
                }
                break;
            case 10:
                this.drawElementPage(graphics);
                if (this.isBlinkOn(blinkDivisor, 2)) {
                    // Spell-type cursor uses the same positions as the bag category cursor.
                    graphics.drawImage(cursorImage, 40 + 34 * this.rowIndex, 48, 0);
                } else {
                    graphics.drawImage(cursorImage, 40 + 34 * this.rowIndex, 47, 0);
                }

                // Spell rows don't scroll (filterItemsByType returns at most five), so the cursor
                // is at 139 + 25 * itemIndex.
                if (this.filterItemsByType(this.rowIndex).length > 0) {
                    if (this.isBlinkOn(blinkDivisor, 2)) {
                        GameUtils.drawSubImage(graphics, cursorImage, 22, 139 + 25 * this.itemIndex, 0, GameUtils.transformMirrorRot90);
                    } else {
                        GameUtils.drawSubImage(graphics, cursorImage, 21, 139 + 25 * this.itemIndex, 0, GameUtils.transformMirrorRot90);
                    }
                }

                for(int i = 0; i < Game.players.length; ++i) {
                    if (this.selectedIndex != i) {
                        drawEmptySlot(graphics, 5 + i * 76, 268, 75, 30);
                    }
                }
                break;
            case 11:
                this.drawElementPage(graphics);
                // Dim the spell types other than the one being cast.
                drawTabs(graphics, 4, 45, 146, screenHeight - 100, 3, this.rowIndex, true, this.tabIndex);
                graphics.setColor(16777215);
                if (this.filterItemsByType(this.rowIndex).length > 0) {
                    drawBorder(graphics, 30, 133 + 25 * this.itemIndex, 100, 22);
                }

                // Type 2 spells (tens digit of column 0) show one cursor on the target; any other
                // type marks every hero.
                if (GameData.lookupKeysAlt[this.filterItemsByType(this.rowIndex)[this.itemIndex][0]][0] / 10 % 10 == 2) {
                    if (this.isBlinkOn(blinkDivisor, 2)) {
                        graphics.drawImage(cursorImage, 60 + 76 * this.itemIndexB, screenHeight - 55, 0);
                    } else {
                        graphics.drawImage(cursorImage, 60 + 76 * this.itemIndexB, screenHeight - 54, 0);
                    }
                } else {
                    for(int i = 0; i < Game.players.length; ++i) {
                        if (this.isBlinkOn(blinkDivisor, 2)) {
                            graphics.drawImage(cursorImage, 60 + i * 76, screenHeight - 55, 0);
                        } else {
                            graphics.drawImage(cursorImage, 60 + i * 76, screenHeight - 54, 0);
                        }
                    }
                }
                break;
            case 12:
                this.drawSaveSlots(graphics);
                if (this.animatePanel(graphics, 50, 100, 140, 100)) {
                    graphics.setColor(0);
                    graphics.drawString("保存", 120, 120, 17);
                    // Load is grayed when the selected slot holds the empty marker, matching the
                    // refusal in updateInput.
                    if (Game.saveSlots[this.selectedIndex][0].equals("空")) {
                        graphics.setColor(8947848);
                    }

                    graphics.drawString("读取", 120, 160, 17);
                    if (this.isBlinkOn(blinkDivisor, 2)) {
                        GameUtils.drawSubImage(graphics, cursorImage, 85, 125 + 40 * this.rowIndex, 0, GameUtils.transformMirrorRot90);
                    } else {
                        GameUtils.drawSubImage(graphics, cursorImage, 84, 125 + 40 * this.rowIndex, 0, GameUtils.transformMirrorRot90);
                    }
                }
                break;
            case 13:
                this.drawSaveSlots(graphics);
                if (this.animatePanel(graphics, 50, 100, 140, 100)) {
                    graphics.setColor(0);
                    if (this.rowIndex == 0) {
                        graphics.drawString("保存记录？", 120, 120, 17);
                    } else {
                        graphics.drawString("读取记录？", 120, 120, 17);
                    }

                    graphics.drawString("是", 90, 160, 17);
                    graphics.drawString("否", 150, 160, 17);
                }

                // The yes/no cursor is drawn even while the panel is still opening; x 65 or 125
                // sits just left of the two answers at 90 and 150.
                if (this.isBlinkOn(blinkDivisor, 2)) {
                    GameUtils.drawSubImage(graphics, cursorImage, 65 + 60 * this.itemIndex, 165, 0, GameUtils.transformMirrorRot90);
                } else {
                    GameUtils.drawSubImage(graphics, cursorImage, 64 + 60 * this.itemIndex, 165, 0, GameUtils.transformMirrorRot90);
                }
                break;
            case 14:
                this.drawSaveSlots(graphics);
                if (this.animatePanel(graphics, 50, 100, 140, 100)) {
                    graphics.setColor(0);
                    graphics.drawString("保存中", 120, 140, 17);
                }
                break;
            case 15:
                this.drawBagPage(graphics);
                if (this.animatePanel(graphics, 50, 100, 140, 60)) {
                    graphics.setColor(0);
                    // The message depends on pendingEffect; anything other than 80 or 81 gets the
                    // third text.
                    if (this.pendingEffect == 80) {
                        graphics.drawString("炎咒仙术激活！", 120, 120, 17);
                    } else if (this.pendingEffect == 81) {
                        graphics.drawString("雷咒仙术激活！", 120, 120, 17);
                    } else {
                        graphics.drawString("冰咒仙术激活！", 120, 120, 17);
                    }
                }
                break;
            case 99:
                // On the tab bar each tab paints a preview of its page; the page painters gray
                // their text while state is 99.
                switch(this.tabIndex) {
                    case 0:
                        this.drawPartyCards(graphics);
                        break;
                    case 1:
                        this.drawBagPage(graphics);
                        drawTabs(graphics, 4, 45, 146, screenHeight - 100, 3, (byte)-1, true, this.tabIndex);
                        break;
                    case 2:
                        this.drawElementPage(graphics);
                        drawTabs(graphics, 4, 45, 146, screenHeight - 100, 3, (byte)-1, true, this.tabIndex);
                        break;
                    case 3:
                        this.drawEquipPage(graphics);
                        break;
                    case 4:
                        this.drawItemDetail(graphics);
                        break;
                    case 5:
                        this.drawQuestPage(graphics);
                        break;
                    case 6:
                        this.drawSaveSlots(graphics);
                }
            default:
        }

    }

    /**
     * One card per party member in columns (screenWidth - 4) / 3 wide (78 on a 240-pixel screen);
     * each card draws the name tag, sprite, element icon and label cells, then the stats with
     * drawNumber.
     */
    private void drawPartyCards(Graphics graphics) {
        drawFrame(graphics);

        for(int i = 0; i < Game.players.length; ++i) {
            int columnWidth = (screenWidth - 4) / 3;
            drawTabs(graphics, 4 + columnWidth * i, 45, columnWidth - 3, screenHeight - 100, 0, this.tabIndex, false, this.tabIndex);
            graphics.setColor(10975283);
            drawBorder(graphics, 8 + columnWidth * i, 79, columnWidth - 11, screenHeight - 138);
            // Name tags are stacked 11 pixels apart, so the row is picked at y = state * 11.
            GameUtils.drawClippedImage(0, Game.players[i].state * 11, 35, 11, 24 + columnWidth * i, 57, graphics, nameTagImage, 0, 0);
            // The hero with state 2 is drawn 5 pixels lower than the others.
            if (Game.players[i].state == 2) {
                Game.players[i].drawFrame(graphics, 42 + columnWidth * i, screenHeight - 175 + 5);
            } else {
                Game.players[i].drawFrame(graphics, 42 + columnWidth * i, screenHeight - 175);
            }

            if (Game.players[i].state == 0) {
                graphics.drawImage(huoIcon, 52 + columnWidth * i, screenHeight - 238, 0);
            }

            if (Game.players[i].state == 1) {
                graphics.drawImage(leiIcon, 52 + columnWidth * i, screenHeight - 238, 0);
            }

            if (Game.players[i].state == 2) {
                graphics.drawImage(bingIcon, 52 + columnWidth * i, screenHeight - 238, 0);
            }

            // Stat labels are clipped from labelImage at fixed x offsets, each placed beside the
            // number it names.
            GameUtils.drawClippedImage(0, 0, 22, 11, 14 + columnWidth * i, screenHeight - 237, graphics, labelImage, 0, 0);
            GameUtils.drawClippedImage(22, 0, 11, 11, 11 + columnWidth * i, screenHeight - 160, graphics, labelImage, 0, 0);
            GameUtils.drawClippedImage(33, 0, 11, 11, 43 + columnWidth * i, screenHeight - 160, graphics, labelImage, 0, 0);
            GameUtils.drawClippedImage(44, 0, 11, 11, 11 + columnWidth * i, screenHeight - 146, graphics, labelImage, 0, 0);
            GameUtils.drawClippedImage(55, 0, 11, 11, 43 + columnWidth * i, screenHeight - 146, graphics, labelImage, 0, 0);
            GameUtils.drawClippedImage(66, 0, 11, 11, 31 + columnWidth * i, screenHeight - 126, graphics, labelImage, 0, 0);
            GameUtils.drawClippedImage(77, 0, 11, 11, 11 + columnWidth * i, screenHeight - 110, graphics, labelImage, 0, 0);
            GameUtils.drawClippedImage(88, 0, 11, 11, 47 + columnWidth * i, screenHeight - 110, graphics, labelImage, 0, 0);
            GameUtils.drawClippedImage(99, 0, 33, 11, 11 + columnWidth * i, screenHeight - 87, graphics, labelImage, 0, 0);
            GameUtils.drawClippedImage(132, 0, 33, 11, 11 + columnWidth * i, screenHeight - 73, graphics, labelImage, 0, 0);
            // drawNumber places the last digit at x - 5 and each earlier digit 4 pixels to its
            // left, so passing base + digitCount * 5 keeps the left edge near base: 123 with base
            // 40 gives x 55 and digits at 50, 46 and 42.
            drawNumber(graphics, GameCanvas.iconImage, Game.players[i].getLevel(), 40 + columnWidth * i + digitCount(Game.players[i].getLevel()) * 5, screenHeight - 235);
            drawNumber(graphics, GameCanvas.iconImage, Game.players[i].getDamage(), 24 + columnWidth * i + digitCount(Game.players[i].getDamage()) * 5, screenHeight - 158);
            drawNumber(graphics, GameCanvas.iconImage, Game.players[i].getDefense(), 56 + columnWidth * i + digitCount(Game.players[i].getDefense()) * 5, screenHeight - 158);
            drawNumber(graphics, GameCanvas.iconImage, Game.players[i].getAccuracy(), 24 + columnWidth * i + digitCount(Game.players[i].getAccuracy()) * 5, screenHeight - 144);
            drawNumber(graphics, GameCanvas.iconImage, Game.players[i].getEvasion(), 56 + columnWidth * i + digitCount(Game.players[i].getEvasion()) * 5, screenHeight - 144);
            drawNumber(graphics, GameCanvas.iconImage, Game.players[i].getBranch0Level(), 44 + columnWidth * i + digitCount(Game.players[i].getBranch0Level()) * 5, screenHeight - 124);
            drawNumber(graphics, GameCanvas.iconImage, Game.players[i].getBranch1Level(), 24 + columnWidth * i + digitCount(Game.players[i].getBranch1Level()) * 5, screenHeight - 108);
            drawNumber(graphics, GameCanvas.iconImage, Game.players[i].getBranch2Level(), 60 + columnWidth * i + digitCount(Game.players[i].getBranch2Level()) * 5, screenHeight - 108);
            drawNumber(graphics, GameCanvas.iconImage, Game.players[i].price, 50 + columnWidth * i + digitCount(Game.players[i].price) * 5, screenHeight - 85);
            drawNumber(graphics, GameCanvas.iconImage, Game.players[i].getBaseGold(), 50 + columnWidth * i + digitCount(Game.players[i].getBaseGold()) * 5, screenHeight - 71);
        }

    }

    /**
     * Loads the slot name table (six rows per hero, see drawItemDetail) and snapshots the selected
     * hero's totals; the equipment pages draw only these snapshots.
     */
    private void cacheStats() {
        this.itemNames = this.gameData.getSlotNames();
        this.cachedAtk = Game.players[this.selectedIndex].getDamage();
        this.cachedDef = Game.players[this.selectedIndex].getAccuracy();
        this.cachedMag = Game.players[this.selectedIndex].getDefense();
        this.cachedSpd = Game.players[this.selectedIndex].getEvasion();
        this.cachedLuck = Game.players[this.selectedIndex].getBranch2Level();
        this.cachedHit = Game.players[this.selectedIndex].getBranch0Level();
        this.cachedEva = Game.players[this.selectedIndex].getBranch1Level();
    }

    /**
     * Equipment page: six slot rows for the selected hero, the highlighted slot's texts, the hero
     * sprite and the cached stats.
     */
    private void drawItemDetail(Graphics graphics) {
        drawFrame(graphics);
        drawTabs(graphics, 4, 45, 146, screenHeight - 100, 0, this.rowIndex, false, this.tabIndex);
        drawPanel(graphics, 152, 127, 83, 68);
        drawPanel(graphics, 152, 197, 83, 68);
        graphics.setColor(255, 219, 139);
        graphics.drawString(this.equipCategoryNames[this.rowIndex], 75, 55, 17);
        graphics.drawImage(slotImage8, 33, 100, 3);
        graphics.drawImage(yifuImage, 33, 129, 3);
        graphics.drawImage(toubuImage, 33, 157, 3);
        graphics.drawImage(this.slotImage5, 33, 186, 3);
        graphics.drawImage(itemsImage, 33, 214, 3);
        graphics.drawImage(itemsImage, 33, 243, 3);

        // Row i is at y 60 + 200 * (i + 1) / 7, spreading six rows over 200 pixels: row 0 at 88,
        // row 5 at 231.
        for(int i = 0; i < 6; ++i) {
            graphics.setColor(14069604);
            graphics.fillRoundRect(52, 60 + 200 * (i + 1) / 7, 80, 22, 15, 15);
            graphics.setColor(10975288);
            graphics.drawRoundRect(52, 60 + 200 * (i + 1) / 7, 80, 22, 15, 15);
            if (state == 99) {
                graphics.setColor(8947848);
            } else {
                graphics.setColor(0);
            }

            // The slot table has six rows per hero, so the hero with state s uses rows 6s to 6s +
            // 5; state 2, slot 3 is row 15.
            graphics.drawString(this.itemNames[i + 6 * Game.players[this.selectedIndex].state][0], 60, 62 + 200 * (i + 1) / 7, 0);
        }

        String[] lines = DialogScreens.wrapText(this.itemNames[this.rowIndex + 6 * Game.players[this.selectedIndex].state][1], 75, 0);

        int i;
        for(i = 0; i < lines.length; ++i) {
            graphics.drawString(lines[i], 155, 130 + i * lineSpacing, 0);
        }

        String[] detailLines = DialogScreens.wrapText(this.itemNames[this.rowIndex + 6 * Game.players[this.selectedIndex].state][2], 75, 0);

        for(i = 0; i < detailLines.length; ++i) {
            graphics.drawString(detailLines[i], 155, 200 + i * lineSpacing, 0);
        }

        // Remembered for drawItemList, which shows it as the header while a replacement is chosen.
        this.currentItemKey = this.itemNames[this.rowIndex + 6 * Game.players[this.selectedIndex].state][0];
        GameUtils.drawClippedImage(22, 0, 11, 11, 155, 47, graphics, this.selectedLabelImage, 0, 0);
        GameUtils.drawClippedImage(33, 0, 11, 11, 155, 60, graphics, this.selectedLabelImage, 0, 0);
        GameUtils.drawClippedImage(44, 0, 11, 11, 155, 73, graphics, this.selectedLabelImage, 0, 0);
        GameUtils.drawClippedImage(55, 0, 11, 11, 155, 86, graphics, this.selectedLabelImage, 0, 0);
        GameUtils.drawClippedImage(66, 0, 11, 11, 175, 99, graphics, this.selectedLabelImage, 0, 0);
        GameUtils.drawClippedImage(77, 0, 11, 11, 155, 112, graphics, this.selectedLabelImage, 0, 0);
        GameUtils.drawClippedImage(88, 0, 11, 11, 196, 112, graphics, this.selectedLabelImage, 0, 0);
        Game.players[this.selectedIndex].animateIdle(graphics, 0, 220, 95, false);
        graphics.setColor(256);
        graphics.drawLine(screenWidth - 1, 30, screenWidth - 1, 100);
        graphics.drawLine(screenWidth - 3, 30, screenWidth - 3, 100);
        graphics.setColor(16692816);
        graphics.drawLine(screenWidth - 2, 30, screenWidth - 2, 100);
        // Stats are drawn at fixed positions from the snapshots, without the deltaStats preview
        // that drawItemList adds.
        drawNumber(graphics, GameCanvas.iconImage, this.cachedAtk, 180, 49);
        drawNumber(graphics, GameCanvas.iconImage, this.cachedMag, 180, 62);
        drawNumber(graphics, GameCanvas.iconImage, this.cachedDef, 180, 75);
        drawNumber(graphics, GameCanvas.iconImage, this.cachedSpd, 180, 88);
        drawNumber(graphics, GameCanvas.iconImage, this.cachedHit, 200, 101);
        drawNumber(graphics, GameCanvas.iconImage, this.cachedEva, 176, 114);
        drawNumber(graphics, GameCanvas.iconImage, this.cachedLuck, 217, 114);
    }

    /**
     * Candidate list for one slot: names and counts, grayed when the hero can't equip them, the
     * highlighted candidate's texts, and a preview that adds deltaStats to the cached totals.
     */
    private void drawItemList(Graphics graphics) {
        drawFrame(graphics);
        drawTabs(graphics, 4, 45, 146, screenHeight - 100, 0, this.itemIndex, false, this.tabIndex);
        drawPanel(graphics, 152, 127, 83, 68);
        drawPanel(graphics, 152, 197, 83, 68);
        graphics.setColor(255, 219, 139);
        graphics.drawString(this.equipCategoryNames[this.rowIndex], 75, 55, 17);
        graphics.setColor(10975283);
        drawBorder(graphics, 8, 80, 138, 20);
        drawBorder(graphics, 8, 105, 138, screenHeight - 165);
        graphics.setColor(7484421);
        graphics.drawString(this.currentItemKey, 140, 98, 72);

        int i;
        // Separator lines fill the list box: (screenHeight - 165) / 25 lines, 6 on a 320-pixel
        // screen.
        for(i = 0; i < (screenHeight - 165) / 25; ++i) {
            graphics.drawLine(30, 130 + i * 25, 130, 130 + i * 25);
        }

        GameUtils.drawClippedImage(0, 12 * digitHeight, digitWidth, digitHeight, 35, 117, graphics, digitImage, 0, 0);
        GameUtils.drawClippedImage(0, 13 * digitHeight, digitWidth, digitHeight, 105, 117, graphics, digitImage, 0, 0);
        graphics.setColor(7484421);
        if (this.itemNames.length <= this.visibleRows) {
            for(i = 0; i < this.itemNames.length; ++i) {
                graphics.setColor(0);
                // flagBits is recomputed for each row from its key; the row grays when the bit for
                // this hero's state is clear.
                this.flagBits = (short)(this.gameData.itemKeys4[this.itemData[i][0]][0] / 10 % 10);
                if ((this.flagBits >> Game.players[this.selectedIndex].state & 1) == 0) {
                    graphics.setColor(8947848);
                }

                graphics.drawString(this.itemNames[i][0], 35, 153 + i * 25, 68);
                graphics.drawString("" + this.itemData[i][1], 130, 153 + i * 25, 72);
            }
        } else {
            // A long list draws exactly visibleRows rows from scrollOffset, shifting y by the
            // window start.
            for(i = scrollOffset; i < this.visibleRows + scrollOffset; ++i) {
                graphics.setColor(0);
                this.flagBits = (short)(this.gameData.itemKeys4[this.itemData[i][0]][0] / 10 % 10);
                if ((this.flagBits >> Game.players[this.selectedIndex].state & 1) == 0) {
                    graphics.setColor(8947848);
                }

                graphics.drawString(this.itemNames[i][0], 35, 153 + 25 * (i - scrollOffset), 68);
                graphics.drawString("" + this.itemData[i][1], 130, 153 + 25 * (i - scrollOffset), 72);
            }

            // Top part and bottom cap of the scrollbar are drawn through separate clips, then the
            // clip is reset to the full screen so later drawing isn't cut off.
            graphics.setClip(9, 106, 10, 140);
            graphics.drawImage(scrollBarImage, 9, 106, 0);
            graphics.setClip(9, 240, 10, 20);
            graphics.drawImage(scrollBarImage, 9, 260, 36);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Thumb y = 130 + scrollOffset * 114 / (length - visibleRows), pinned at 244 on the
            // last window: 9 items at scrollOffset 2 give 130 + 228 / 4 = 187.
            if (scrollOffset == this.itemNames.length - this.visibleRows) {
                graphics.drawImage(scrollThumbImage, 10, 244, 0);
            } else {
                graphics.drawImage(scrollThumbImage, 10, 130 + scrollOffset * 114 / (this.itemNames.length - this.visibleRows), 0);
            }
        }

        if (this.itemNames.length > 0) {
            graphics.setColor(0);
            this.flagBits = (short)(this.gameData.itemKeys4[this.itemData[this.itemIndex][0]][0] / 10 % 10);
            if ((this.flagBits >> Game.players[this.selectedIndex].state & 1) == 0) {
                graphics.setColor(8947848);
            }

            String[] lines = DialogScreens.wrapText(this.itemNames[this.itemIndex][1], 75, 0);

            for(i = 0; i < lines.length; ++i) {
                graphics.drawString(lines[i], 155, 130 + i * lineSpacing, 0);
            }

            String[] detailLines = DialogScreens.wrapText(this.itemNames[this.itemIndex][2], 75, 0);

            for(i = 0; i < detailLines.length; ++i) {
                graphics.drawString(detailLines[i], 155, 200 + i * lineSpacing, 0);
            }
        }

        GameUtils.drawClippedImage(22, 0, 11, 11, 155, 47, graphics, this.selectedLabelImage, 0, 0);
        GameUtils.drawClippedImage(33, 0, 11, 11, 155, 60, graphics, this.selectedLabelImage, 0, 0);
        GameUtils.drawClippedImage(44, 0, 11, 11, 155, 73, graphics, this.selectedLabelImage, 0, 0);
        GameUtils.drawClippedImage(55, 0, 11, 11, 155, 86, graphics, this.selectedLabelImage, 0, 0);
        GameUtils.drawClippedImage(66, 0, 11, 11, 175, 99, graphics, this.selectedLabelImage, 0, 0);
        GameUtils.drawClippedImage(77, 0, 11, 11, 155, 112, graphics, this.selectedLabelImage, 0, 0);
        GameUtils.drawClippedImage(88, 0, 11, 11, 196, 112, graphics, this.selectedLabelImage, 0, 0);
        Game.players[this.selectedIndex].animateIdle(graphics, 0, 220, 95, false);
        graphics.setColor(256);
        graphics.drawLine(screenWidth - 1, 30, screenWidth - 1, 100);
        graphics.drawLine(screenWidth - 3, 30, screenWidth - 3, 100);
        graphics.setColor(16692816);
        graphics.drawLine(screenWidth - 2, 30, screenWidth - 2, 100);
        drawNumber(graphics, GameCanvas.iconImage, this.cachedAtk, 180, 49);
        drawNumber(graphics, GameCanvas.iconImage, this.cachedMag, 180, 62);
        drawNumber(graphics, GameCanvas.iconImage, this.cachedDef, 180, 75);
        drawNumber(graphics, GameCanvas.iconImage, this.cachedSpd, 180, 88);
        drawNumber(graphics, GameCanvas.iconImage, this.cachedHit, 200, 101);
        drawNumber(graphics, GameCanvas.iconImage, this.cachedEva, 176, 114);
        drawNumber(graphics, GameCanvas.iconImage, this.cachedLuck, 217, 114);
        // With no candidates there is no deltaStats for this list, so the preview stops here.
        if (this.itemNames.length == 0) {
            return;
        }

        // Preview only for items this hero may wear: each stat shows cached + deltaStats[k] to the
        // right, with the arrow cell at x 0 for a rise and x 5 for a fall, and no arrow when
        // unchanged.
        this.flagBits = (short)(this.gameData.itemKeys4[this.itemData[this.itemIndex][0]][0] / 10 % 10);
        if ((this.flagBits >> Game.players[this.selectedIndex].state & 1) != 0) {
            drawNumber(graphics, GameCanvas.iconImage, this.cachedAtk + this.deltaStats[1], 202, 49);
            if (this.deltaStats[1] > 0) {
                GameUtils.drawClippedImage(0, 0, 5, 7, 181, 49, graphics, jiandouArrow, 0, 0);
            } else if (this.deltaStats[1] < 0) {
                GameUtils.drawClippedImage(5, 0, 5, 7, 181, 49, graphics, jiandouArrow, 0, 0);
            }

            drawNumber(graphics, GameCanvas.iconImage, this.cachedMag + this.deltaStats[2], 202, 62);
            if (this.deltaStats[2] > 0) {
                GameUtils.drawClippedImage(0, 0, 5, 7, 181, 62, graphics, jiandouArrow, 0, 0);
            } else if (this.deltaStats[2] < 0) {
                GameUtils.drawClippedImage(5, 0, 5, 7, 181, 62, graphics, jiandouArrow, 0, 0);
            }

            drawNumber(graphics, GameCanvas.iconImage, this.cachedDef + this.deltaStats[4], 202, 75);
            if (this.deltaStats[4] > 0) {
                GameUtils.drawClippedImage(0, 0, 5, 7, 181, 75, graphics, jiandouArrow, 0, 0);
            } else if (this.deltaStats[4] < 0) {
                GameUtils.drawClippedImage(5, 0, 5, 7, 181, 75, graphics, jiandouArrow, 0, 0);
            }

            drawNumber(graphics, GameCanvas.iconImage, this.cachedSpd + this.deltaStats[3], 202, 88);
            if (this.deltaStats[3] > 0) {
                GameUtils.drawClippedImage(0, 0, 5, 7, 181, 88, graphics, jiandouArrow, 0, 0);
            } else if (this.deltaStats[3] < 0) {
                GameUtils.drawClippedImage(5, 0, 5, 7, 181, 88, graphics, jiandouArrow, 0, 0);
            }

            drawNumber(graphics, GameCanvas.iconImage, this.cachedHit + this.deltaStats[6], 222, 101);
            if (this.deltaStats[6] > 0) {
                GameUtils.drawClippedImage(0, 0, 5, 7, 201, 101, graphics, jiandouArrow, 0, 0);
            } else if (this.deltaStats[6] < 0) {
                GameUtils.drawClippedImage(5, 0, 5, 7, 201, 101, graphics, jiandouArrow, 0, 0);
            }

            drawNumber(graphics, GameCanvas.iconImage, this.cachedEva + this.deltaStats[5], 193, 114);
            if (this.deltaStats[5] > 0) {
                GameUtils.drawClippedImage(0, 0, 5, 7, 177, 114, graphics, jiandouArrow, 0, 0);
            } else if (this.deltaStats[5] < 0) {
                GameUtils.drawClippedImage(5, 0, 5, 7, 177, 114, graphics, jiandouArrow, 0, 0);
            }

            drawNumber(graphics, GameCanvas.iconImage, this.cachedLuck + this.deltaStats[7], 234, 114);
            if (this.deltaStats[7] > 0) {
                GameUtils.drawClippedImage(0, 0, 5, 7, 218, 114, graphics, jiandouArrow, 0, 0);
            } else if (this.deltaStats[7] < 0) {
                GameUtils.drawClippedImage(5, 0, 5, 7, 218, 114, graphics, jiandouArrow, 0, 0);
            }

        }
    }

    /**
     * Points the bag list at GameData's slot array for the category (0 group62Slots, 1
     * group60Slots, 2 group64Slots) and builds names with collectNames; itemData is the live array
     * but itemNames is built once, so callers reload after counts change. Other values leave both
     * lists as they were.
     */
    private void loadCategoryItems() {
        switch(this.selectedIndex) {
            case 0:
                this.itemNames = this.gameData.collectNames(this.gameData.group62Slots);
                this.itemData = this.gameData.group62Slots;
                break;
            case 1:
                this.itemNames = this.gameData.collectNames(this.gameData.group60Slots);
                this.itemData = this.gameData.group60Slots;
                break;
            case 2:
                this.itemNames = this.gameData.collectNames(this.gameData.group64Slots);
                this.itemData = this.gameData.group64Slots;
        }

    }

    /**
     * Bag page: category header, list with counts that scrolls like drawItemList, and the
     * highlighted item's two texts in the right panels; text is gray while the tab bar is active.
     */
    private void drawBagPage(Graphics graphics) {
        drawFrame(graphics);
        drawTabs(graphics, 4, 45, 146, screenHeight - 100, 3, this.selectedIndex, false, this.tabIndex);
        drawPanel(graphics, 152, 45, 83, 150);
        drawPanel(graphics, 152, 197, 83, 68);
        graphics.setColor(10975283);
        drawBorder(graphics, 8, 80, 138, 20);
        graphics.setColor(7484421);
        graphics.drawString(this.bagCategoryNames[this.selectedIndex], 140, 98, 72);
        graphics.setColor(10975283);
        drawBorder(graphics, 8, 105, 138, screenHeight - 165);

        int i;
        for(i = 0; i < (screenHeight - 165) / 25; ++i) {
            graphics.drawLine(30, 130 + i * 25, 135, 130 + i * 25);
        }

        GameUtils.drawClippedImage(0, 12 * digitHeight, digitWidth, digitHeight, 35, 117, graphics, digitImage, 0, 0);
        GameUtils.drawClippedImage(0, 13 * digitHeight, digitWidth, digitHeight, 105, 117, graphics, digitImage, 0, 0);
        if (state == 99) {
            graphics.setColor(8947848);
        } else {
            graphics.setColor(0);
        }

        int row;
        // A list that fits is drawn from row 0; a longer one from scrollOffset with the same
        // scrollbar as drawItemList.
        if (this.itemNames.length <= this.visibleRows) {
            for(row = 0; row < this.itemNames.length; ++row) {
                graphics.drawString(this.itemNames[row][0], 35, 153 + row * 25, 68);
                graphics.drawString("" + this.itemData[row][1], 130, 153 + row * 25, 72);
            }
        } else {
            for(row = scrollOffset; row < this.visibleRows + scrollOffset; ++row) {
                graphics.drawString(this.itemNames[row][0], 35, 153 + 25 * (row - scrollOffset), 68);
                graphics.drawString("" + this.itemData[row][1], 130, 153 + 25 * (row - scrollOffset), 72);
            }

            graphics.setClip(9, 106, 10, 140);
            graphics.drawImage(scrollBarImage, 9, 106, 0);
            graphics.setClip(9, 240, 10, 20);
            graphics.drawImage(scrollBarImage, 9, 260, 36);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (scrollOffset == this.itemNames.length - this.visibleRows) {
                graphics.drawImage(scrollThumbImage, 10, 244, 0);
            } else {
                graphics.drawImage(scrollThumbImage, 10, 130 + scrollOffset * 114 / (this.itemNames.length - this.visibleRows), 0);
            }
        }

        // Texts are drawn only when the list has an entry, since rowIndex would otherwise index an
        // empty array.
        if (this.itemNames.length > 0) {
            String[] lines = DialogScreens.wrapText(this.itemNames[this.rowIndex][1], 75, 0);

            for(row = 0; row < lines.length; ++row) {
                graphics.drawString(lines[row], 155, 48 + row * lineSpacing, 0);
            }

            String[] detailLines = DialogScreens.wrapText(this.itemNames[this.rowIndex][2], 75, 0);

            for(row = 0; row < detailLines.length; ++row) {
                graphics.drawString(detailLines[row], 155, 200 + row * lineSpacing, 0);
            }
        }

    }

    /**
     * Collects the selected hero's secondaryCoords rows whose lookupKeysAlt column 0 divided by
     * 100 is 31 (type 0), 30 (type 1) or 32 (type 2); a value of 3105 gives 31, type 0. The buffer
     * holds five rows, so at most five matches per type fit; each row copies the spell id and its
     * column 1.
     */
    private short[][] filterItemsByType(byte type) {
        short[][] found = new short[5][2];
        int count = 0;

        for(int i = 0; i < Game.players[this.selectedIndex].secondaryCoords.length; ++i) {
            switch(type) {
                case 0:
                    if (GameData.lookupKeysAlt[Game.players[this.selectedIndex].secondaryCoords[i][0]][0] / 100 == 31) {
                        found[count][0] = Game.players[this.selectedIndex].secondaryCoords[i][0];
                        found[count][1] = Game.players[this.selectedIndex].secondaryCoords[i][1];
                        ++count;
                    }
                    break;
                case 1:
                    if (GameData.lookupKeysAlt[Game.players[this.selectedIndex].secondaryCoords[i][0]][0] / 100 == 30) {
                        found[count][0] = Game.players[this.selectedIndex].secondaryCoords[i][0];
                        found[count][1] = Game.players[this.selectedIndex].secondaryCoords[i][1];
                        ++count;
                    }
                    break;
                case 2:
                    if (GameData.lookupKeysAlt[Game.players[this.selectedIndex].secondaryCoords[i][0]][0] / 100 == 32) {
                        found[count][0] = Game.players[this.selectedIndex].secondaryCoords[i][0];
                        found[count][1] = Game.players[this.selectedIndex].secondaryCoords[i][1];
                        ++count;
                    }
            }
        }

        // Trimmed to the real count so callers can use length as the spell count; a type without
        // spells gives an empty array.
        short[][] result = new short[count][2];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }

    /**
     * Spell page for the selected hero and type: element icons, each spell's name and column 4
     * cost, and for the highlighted spell two values derived from its column 1 plus its texts.
     * filterItemsByType runs on every use, so each call rebuilds the list.
     */
    private void drawElementPage(Graphics graphics) {
        drawFrame(graphics);
        drawTabs(graphics, 4, 45, 146, screenHeight - 100, 3, this.rowIndex, false, this.tabIndex);
        drawPanel(graphics, 152, 105, 83, 90);
        drawPanel(graphics, 152, 197, 83, 68);
        graphics.drawImage(huoIcon, screenWidth - 50, 50, 0);
        graphics.drawImage(bingIcon, screenWidth - 70, 75, 0);
        graphics.drawImage(leiIcon, screenWidth - 30, 75, 0);
        graphics.drawImage(this.jiatouImage1, screenWidth - 60, 65, 0);
        graphics.drawImage(this.jiatouImage2, screenWidth - 43, 83, 0);
        graphics.drawImage(this.jiatouImage3, screenWidth - 27, 65, 0);
        graphics.setColor(10975283);
        drawBorder(graphics, 8, 80, 138, 20);
        drawBorder(graphics, 8, 105, 138, screenHeight - 165);
        graphics.setColor(7484421);
        graphics.drawString(this.elementNames[this.rowIndex], 140, 98, 72);

        int i;
        for(i = 0; i < (screenHeight - 165) / 25; ++i) {
            graphics.drawLine(30, 130 + i * 25, 135, 130 + i * 25);
        }

        GameUtils.drawClippedImage(0, 12 * digitHeight, digitWidth, digitHeight, 35, 117, graphics, digitImage, 0, 0);
        GameUtils.drawClippedImage(0, 11 * digitHeight, digitWidth, digitHeight, 100, 117, graphics, digitImage, 0, 0);
        GameUtils.drawClippedImage(12, 14 * digitHeight, digitWidth / 2, digitHeight, 124, 117, graphics, digitImage, 0, 0);
        // Text is gray on the tab bar and during hero choice, when no spell is being picked.
        if (state != 99 && state != 2) {
            graphics.setColor(0);
        } else {
            graphics.setColor(8947848);
        }

        for(i = 0; i < this.filterItemsByType(this.rowIndex).length; ++i) {
            graphics.drawString(GameData.lookupNamesAlt[this.filterItemsByType(this.rowIndex)[i][0]][0], 35, 153 + i * 25, 68);
            graphics.drawString("" + GameData.lookupKeysAlt[this.filterItemsByType(this.rowIndex)[i][0]][4], 130, 153 + i * 25, 72);
        }

        if (this.filterItemsByType(this.rowIndex).length > 0) {
            GameUtils.drawClippedImage(0, 0, 11, 11, 157, 170, graphics, labelImage, 0, 0);
            GameUtils.drawClippedImage(11, 0, 11, 11, 190, 170, graphics, labelImage, 0, 0);
            GameUtils.drawClippedImage(165, 0, 44, 11, 157, 182, graphics, labelImage, 0, 0);
            // Column 1 is split in two: value / 10 + 1 and value % 10, each followed by the
            // separator cell and 10; a value of 37 shows 4 and 7.
            drawNumber(graphics, GameCanvas.iconImage, this.filterItemsByType(this.rowIndex)[this.itemIndex][1] / 10 + 1, 216, 172);
            GameUtils.drawClippedImage(50, 0, 5, 7, 218, 172, graphics, digitSmallImage, 0, 0);
            drawNumber(graphics, GameCanvas.iconImage, 10, 232, 172);
            drawNumber(graphics, GameCanvas.iconImage, this.filterItemsByType(this.rowIndex)[this.itemIndex][1] % 10, 216, 184);
            GameUtils.drawClippedImage(50, 0, 5, 7, 218, 184, graphics, digitSmallImage, 0, 0);
            drawNumber(graphics, GameCanvas.iconImage, 10, 232, 184);
            String[] lines = DialogScreens.wrapText(GameData.lookupNamesAlt[this.filterItemsByType(this.rowIndex)[this.itemIndex][0]][1], 75, 0);

            for(i = 0; i < lines.length; ++i) {
                graphics.drawString(lines[i], 155, 107 + i * lineSpacing, 0);
            }

            String[] detailLines = DialogScreens.wrapText(GameData.lookupNamesAlt[this.filterItemsByType(this.rowIndex)[this.itemIndex][0]][2], 75, 0);

            for(i = 0; i < detailLines.length; ++i) {
                graphics.drawString(detailLines[i], 155, 200 + i * lineSpacing, 0);
            }
        }

    }

    /**
     * Tab 3 page: lists the selected hero's primaryCoords by name with column 3 of lookupKeys; -1
     * there means the hero's getMaxStamina is shown instead. The highlighted row's texts fill the
     * right panels.
     */
    private void drawEquipPage(Graphics graphics) {
        drawFrame(graphics);
        drawPanel(graphics, 4, 45, 146, screenHeight - 100);
        drawPanel(graphics, 152, 45, 83, 150);
        drawPanel(graphics, 152, 197, 83, 68);
        graphics.setColor(10975283);
        drawBorder(graphics, 8, 50, 138, screenHeight - 110);
        graphics.setColor(7484421);

        int i;
        // Separator lines fill the taller list box: (screenHeight - 110) / 25 lines, 8 on a
        // 320-pixel screen.
        for(i = 0; i < (screenHeight - 110) / 25; ++i) {
            graphics.drawLine(30, 75 + i * 25, 135, 75 + i * 25);
        }

        GameUtils.drawClippedImage(0, 12 * digitHeight, digitWidth, digitHeight, 35, 62, graphics, digitImage, 0, 0);
        GameUtils.drawClippedImage(0, 11 * digitHeight, digitWidth, digitHeight, 100, 62, graphics, digitImage, 0, 0);
        GameUtils.drawClippedImage(0, 14 * digitHeight, digitWidth / 2, digitHeight, 124, 62, graphics, digitImage, 0, 0);
        if (state == 99) {
            graphics.setColor(8947848);
        } else {
            graphics.setColor(0);
        }

        for(i = 0; i < Game.players[this.selectedIndex].primaryCoords.length; ++i) {
            graphics.drawString(GameData.lookupNames[Game.players[this.selectedIndex].primaryCoords[i][0]][0], 35, 98 + i * 25, 68);
            if (GameData.lookupKeys[Game.players[this.selectedIndex].primaryCoords[i][0]][3] == -1) {
                graphics.drawString("" + Game.players[this.selectedIndex].getMaxStamina(), 130, 98 + i * 25, 72);
            } else {
                graphics.drawString("" + GameData.lookupKeys[Game.players[this.selectedIndex].primaryCoords[i][0]][3], 130, 98 + i * 25, 72);
            }
        }

        if (Game.players[this.selectedIndex].primaryCoords.length > 0) {
            String[] lines = DialogScreens.wrapText(GameData.lookupNames[Game.players[this.selectedIndex].primaryCoords[this.rowIndex][0]][1], 75, 0);

            for(i = 0; i < lines.length; ++i) {
                graphics.drawString(lines[i], 155, 48 + i * lineSpacing, 0);
            }

            String[] detailLines = DialogScreens.wrapText(GameData.lookupNames[Game.players[this.selectedIndex].primaryCoords[this.rowIndex][0]][2], 75, 0);

            for(i = 0; i < detailLines.length; ++i) {
                graphics.drawString(detailLines[i], 155, 200 + i * lineSpacing, 0);
            }
        }

    }

    /**
     * Builds questRows in two passes, counting first so the array has the exact size, then filling
     * with the same condition. A quest is listed when its flag is nonzero and at most 37, except
     * indices 1 to 4 and 6, and index 5 only once its flag reaches 3.
     */
    private void buildQuestList() {
        int count = 0;
        for(int i = 0; i < this.questData.length; ++i) {
            if (i != 1 && i != 2 && i != 3 && i != 4 && (i != 5 || Game.instance.flags[5] >= 3) && i != 6 && Game.instance.flags[i] != 0
                    && Game.instance.flags[i] <= 37) {
                ++count;
            }
        }

        this.questRows = new short[count][3];
        int row = 0;
        // This condition must stay identical to the counting pass, or rows would be left unfilled
        // or the array overrun.
        for(short quest = 0; quest < this.questData.length; ++quest) {
            if (quest != 1 && quest != 2 && quest != 3 && quest != 4 && (quest != 5 || Game.instance.flags[5] >= 3) && quest != 6 && Game.instance.flags[quest] != 0
                    && Game.instance.flags[quest] <= 37) {
                this.questRows[row][0] = quest;
                this.questRows[row][1] = Game.instance.flags[quest];
                // pick the last stage whose threshold the progress has reached
                if (this.questRows[row][1] < Integer.parseInt(this.questData[this.questRows[row][0]][this.questData[this.questRows[row][0]].length - 1][0])) {
                    // Example, quest 0 with flag 6: thresholds are -1, 2, 3, 5, 7 and so on; the
                    // first above 6 is 7 at index 4, so stage 3 is shown.
                    for(int stage = 0; stage < this.questData[this.questRows[row][0]].length; ++stage) {
                        if (this.questRows[row][1] < Integer.parseInt(this.questData[this.questRows[row][0]][stage][0])) {
                            this.questRows[row][2] = (short)(stage - 1);
                            break;
                        }
                    }
                } else {
                    // A flag at or above the last threshold shows the last stage, e.g. 28 or more
                    // for quest 0 gives stage 11.
                    this.questRows[row][2] = (short)(this.questData[this.questRows[row][0]].length - 1);
                }
                ++row;
            }
        }
    }

    /**
     * Draws nothing while GameCanvas.isBusy() is true. Lists each quest's current stage title, and
     * only the row at selectedIndex wraps its description into the right panel, fontSize * 4 wide.
     */
    private void drawQuestPage(Graphics graphics) {
        if (GameCanvas.isBusy()) {
            return;
        }

        drawFrame(graphics);
        drawPanel(graphics, 4, 45, 146, screenHeight - 100);
        drawPanel(graphics, 152, 45, 83, screenHeight - 100);
        graphics.setColor(10975283);
        drawBorder(graphics, 8, 50, 138, screenHeight - 110);
        graphics.setColor(7484421);

        for(int i = 0; i < (screenHeight - 110) / 25; ++i) {
            graphics.drawLine(30, 75 + i * 25, 135, 75 + i * 25);
        }

        if (state == 99) {
            graphics.setColor(8947848);
        } else {
            graphics.setColor(0);
        }

        for(int i = 0; i < this.questRows.length; ++i) {
            graphics.drawString(this.questData[this.questRows[i][0]][this.questRows[i][2]][1], 35, 73 + i * 25, 68);
            if (this.selectedIndex == i) {
                String[] lines = DialogScreens.wrapText(this.questData[this.questRows[i][0]][this.questRows[i][2]][2], fontSize << 2, 0);

                for(int line = 0; line < lines.length; ++line) {
                    graphics.drawString(lines[line], 155, 48 + line * lineSpacing, 0);
                }
            }
        }

    }

    /**
     * Save page: a window of three slots from scrollOffset with a scrollbar; a slot holding the
     * empty marker shows a placeholder, others show field 1 on the first line and field 0 one
     * Game.lineHeight below.
     */
    private void drawSaveSlots(Graphics graphics) {
        drawFrame(graphics);
        drawPanel(graphics, 4, 45, 231, screenHeight - 100);
        graphics.setClip(5, 47, 10, 150);
        graphics.drawImage(scrollBarImage, 5, 47, 0);
        graphics.setClip(5, 190, 10, 150);
        graphics.drawImage(scrollBarImage, 5, 264, 36);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Thumb y = 71 + scrollOffset * 177 / (categoryCount - 3), pinned at 248 on the last
        // window; with five slots scrollOffset 1 gives 159. The pinned branch also covers
        // categoryCount 3, where the divisor would be 0.
        if (scrollOffset == categoryCount - 3) {
            graphics.drawImage(scrollThumbImage, 6, 248, 0);
        } else {
            graphics.drawImage(scrollThumbImage, 6, 71 + scrollOffset * 177 / (categoryCount - 3), 0);
        }

        // Slot boxes are 71 pixels apart; slot numbers are shown counting from 1.
        for(int slot = scrollOffset; slot < 3 + scrollOffset; ++slot) {
            drawPanel(graphics, 19, 50 + 71 * (slot - scrollOffset), 211, 67);
            graphics.setColor(10975283);
            drawBorder(graphics, 23, 54 + 71 * (slot - scrollOffset), 203, 59);
            if (state == 99) {
                graphics.setColor(8947848);
            } else {
                graphics.setColor(0);
            }

            if (Game.saveSlots[slot][0].equals("空")) {
                graphics.drawString("记录" + (slot + 1) + ": " + "无记录", screenWidth >> 1, 60 + 71 * (slot - scrollOffset), 17);
            } else {
                graphics.drawString("记录" + (slot + 1) + ": " + Game.saveSlots[slot][1], screenWidth >> 1, 60 + 71 * (slot - scrollOffset), 17);
                graphics.drawString(Game.saveSlots[slot][0], screenWidth >> 1, 60 + 71 * (slot - scrollOffset) + Game.lineHeight, 17);
            }
        }

    }

    /**
     * Frame for every menu page: background, title strip, party status at the bottom, and seven
     * tab icons at i * screenWidth / 8 (30 to 210 on a 240-pixel screen).
     */
    private void drawFrame(Graphics graphics) {
        drawBackground(graphics);
        drawTopBar(graphics);
        drawPartyStats(graphics);

        for(int i = 1; i < 8; ++i) {
            graphics.drawImage(tileImage, i * screenWidth / 8 + 1, 4, 17);
        }

        graphics.drawImage(slotImage1, 1 * screenWidth / 8, 4, 17);
        graphics.drawImage(slotImage2, 2 * screenWidth / 8, 4, 17);
        graphics.drawImage(slotImage3, 3 * screenWidth / 8, 4, 17);
        graphics.drawImage(slotImage4, 4 * screenWidth / 8, 4, 17);
        graphics.drawImage(slotImage8, 5 * screenWidth / 8, 4, 17);
        graphics.drawImage(slotImage6, 6 * screenWidth / 8, 4, 17);
        graphics.drawImage(slotImage7, 7 * screenWidth / 8, 4, 17);
        // Inside a tab every icon but the current one (position tabIndex + 1) is dimmed; on the
        // tab bar none are.
        if (state != 99) {
            for(int i = 1; i < 8; ++i) {
                if (i != this.tabIndex + 1) {
                    graphics.drawImage(highlightImage, i * screenWidth / 8 + 1, 4, 17);
                }
            }
        }

        // Tab title from digitImage row tabIndex, centred under the current tab.
        GameUtils.drawClippedImage(0, this.tabIndex * digitHeight, digitWidth, digitHeight, (this.tabIndex + 1) * screenWidth / 8 + 1 - digitWidth / 2, 31, graphics, digitImage, 0, 0);
        // On the tab bar a rotated cursor bobs above the current tab.
        if (state == 99) {
            if (this.isBlinkOn(blinkDivisor, 2)) {
                GameUtils.drawSubImage(graphics, cursorImage, (this.tabIndex + 1) * screenWidth / 8 + 1, 17, 17, GameUtils.transformMirrorRot180);
            } else {
                GameUtils.drawSubImage(graphics, cursorImage, (this.tabIndex + 1) * screenWidth / 8 + 1, 18, 17, GameUtils.transformMirrorRot180);
            }
        }

    }

    /**
     * Title strip under the tab icons and a bottom strip between the two soft-key icons, its width
     * derived from checkIcon, then the coin icon and the party gold.
     */
    private void drawTopBar(Graphics graphics) {
        graphics.setColor(10975288);
        graphics.drawLine(3, 26, screenWidth - 4, 26);
        graphics.setColor(16767884);
        graphics.drawLine(3, 27, screenWidth - 4, 27);
        graphics.setColor(10975288);
        graphics.drawRect(3, 29, screenWidth - 7, 14);
        graphics.setColor(16768391);
        graphics.fillRect(4, 30, screenWidth - 8, 13);
        graphics.drawLine(screenWidth - 4, 31, screenWidth - 4, 41);
        graphics.drawLine(3, 31, 3, 41);
        graphics.setColor(10975288);
        graphics.drawRect(checkIcon.getWidth() + 4, screenHeight - 19, screenWidth - (checkIcon.getWidth() << 1) - 9, 15);
        graphics.setColor(16768391);
        graphics.fillRect(checkIcon.getWidth() + 5, screenHeight - 18, screenWidth - (checkIcon.getWidth() << 1) - 10, 14);
        graphics.drawImage(this.coinIcon, checkIcon.getWidth() + 7, screenHeight - 18, 0);
        // Same left-aligning offset as drawPartyCards: x = base + digitCount * 5.
        drawNumber(graphics, GameCanvas.iconImage, GameData.gold, checkIcon.getWidth() + 22 + digitCount(GameData.gold) * 5, screenHeight - 14);
    }

    /**
     * Three bars per party member in columns (screenWidth - 10) / 3 wide: stepCount over
     * getMaxHealth, pauseTicks over getMaxStamina and targetX over getMaxEnergy. Each bar is
     * current * 42 / max pixels (150 of 300 gives 21), so every max must be nonzero.
     */
    private void drawPartyStats(Graphics graphics) {
        for(int i = 0; i < Game.players.length; ++i) {
            graphics.drawImage(this.hpBarImage, 6 + i * (screenWidth - 10) / 3, screenHeight - this.hpBarImage.getHeight() - 22, 0);
            GameUtils.drawClippedImage(23 * Game.players[i].state, 0, 23, 24, 53 + i * (screenWidth - 10) / 3, screenHeight - this.hpBarImage.getHeight() - 21, graphics, elementIcons, 0, 0);
            graphics.setColor(16217385);
            graphics.drawLine(13 + i * (screenWidth - 10) / 3, screenHeight - this.hpBarImage.getHeight() - 18, 12 + i * (screenWidth - 10) / 3 + Game.players[i].stepCount * 42 / Game.players[i].getMaxHealth(), screenHeight - this.hpBarImage.getHeight() - 18);
            graphics.setColor(14419470);
            graphics.fillRect(13 + i * (screenWidth - 10) / 3, screenHeight - this.hpBarImage.getHeight() - 17, Game.players[i].stepCount * 42 / Game.players[i].getMaxHealth(), 2);
            // The current value ends just left of the separator cell, and the maximum is drawn
            // from x + 4n + 6 for n digits, which always puts its first digit at x + 5 whatever
            // its length.
            GameUtils.drawClippedImage(50, 0, 5, 7, 36 + i * (screenWidth - 10) / 3, screenHeight - this.hpBarImage.getHeight() - 23, graphics, digitSmallImage, 0, 0);
            drawNumber(graphics, GameCanvas.iconImage, Game.players[i].stepCount, 36 + i * (screenWidth - 10) / 3, screenHeight - this.hpBarImage.getHeight() - 23);
            drawNumber(graphics, GameCanvas.iconImage, Game.players[i].getMaxHealth(), 36 + i * (screenWidth - 10) / 3 + (digitCount(Game.players[i].getMaxHealth()) << 2) + 6, screenHeight - this.hpBarImage.getHeight() - 23);
            graphics.setColor(10874879);
            graphics.drawLine(9 + i * (screenWidth - 10) / 3, screenHeight - this.hpBarImage.getHeight() - 9, 8 + i * (screenWidth - 10) / 3 + Game.players[i].pauseTicks * 42 / Game.players[i].getMaxStamina(), screenHeight - this.hpBarImage.getHeight() - 9);
            graphics.setColor(54015);
            graphics.fillRect(9 + i * (screenWidth - 10) / 3, screenHeight - this.hpBarImage.getHeight() - 8, Game.players[i].pauseTicks * 42 / Game.players[i].getMaxStamina(), 2);
            GameUtils.drawClippedImage(50, 0, 5, 7, 26 + i * (screenWidth - 10) / 3, screenHeight - this.hpBarImage.getHeight() - 14, graphics, digitSmallImage, 0, 0);
            drawNumber(graphics, GameCanvas.iconImage, Game.players[i].pauseTicks, 26 + i * (screenWidth - 10) / 3, screenHeight - this.hpBarImage.getHeight() - 14);
            drawNumber(graphics, GameCanvas.iconImage, Game.players[i].getMaxStamina(), 26 + i * (screenWidth - 10) / 3 + (digitCount(Game.players[i].getMaxStamina()) << 2) + 6, screenHeight - this.hpBarImage.getHeight() - 14);
            graphics.setColor(14902524);
            graphics.drawLine(13 + i * (screenWidth - 10) / 3, screenHeight - this.hpBarImage.getHeight() - 1, 12 + i * (screenWidth - 10) / 3 + Game.players[i].targetX * 42 / Game.players[i].getMaxEnergy(), screenHeight - this.hpBarImage.getHeight() - 1);
            graphics.setColor(9307358);
            graphics.fillRect(13 + i * (screenWidth - 10) / 3, screenHeight - this.hpBarImage.getHeight(), Game.players[i].targetX * 42 / Game.players[i].getMaxEnergy(), 3);
            GameUtils.drawClippedImage(50, 0, 5, 7, 36 + i * (screenWidth - 10) / 3, screenHeight - this.hpBarImage.getHeight() - 5, graphics, digitSmallImage, 0, 0);
            drawNumber(graphics, GameCanvas.iconImage, Game.players[i].targetX, 36 + i * (screenWidth - 10) / 3, screenHeight - this.hpBarImage.getHeight() - 5);
            drawNumber(graphics, GameCanvas.iconImage, Game.players[i].getMaxEnergy(), 36 + i * (screenWidth - 10) / 3 + (digitCount(Game.players[i].getMaxEnergy()) << 2) + 6, screenHeight - this.hpBarImage.getHeight() - 5);
        }

    }

    /**
     * Draws a bordered strip 67 pixels above the bottom bar with two five-row triangles made of
     * lines, the first widening and the second narrowing, each followed by two dots and a digit
     * (2, then 8), and a digit 5 further right. Positions are 2/5, 3/5 and 4/5 of width - 20 from
     * the centred left edge, less 70.
     */
    public static void drawBadge(Graphics graphics, int width, int unusedA, int unusedB, int unusedC) {
        graphics.setColor(10975288);
        drawBorder(graphics, (screenWidth - width) / 2, screenHeight - 16 - 4 - 67, width, 16);
        graphics.setColor(16767884);
        graphics.fillRect(9, screenHeight - 16 - 3 - 67, width - 1, 15);
        graphics.setColor(5061169);
        graphics.drawLine((screenWidth - width) / 2 + 10 + 2 * (width - 20) / 5 - 70, screenHeight - 8 - 6 - 67, (screenWidth - width) / 2 + 10 + 2 * (width - 20) / 5 - 70, screenHeight - 8 - 6 - 67);
        graphics.drawLine((screenWidth - width) / 2 + 9 + 2 * (width - 20) / 5 - 70, screenHeight - 8 - 5 - 67, (screenWidth - width) / 2 + 11 + 2 * (width - 20) / 5 - 70, screenHeight - 8 - 5 - 67);
        graphics.drawLine((screenWidth - width) / 2 + 8 + 2 * (width - 20) / 5 - 70, screenHeight - 8 - 4 - 67, (screenWidth - width) / 2 + 12 + 2 * (width - 20) / 5 - 70, screenHeight - 8 - 4 - 67);
        graphics.drawLine((screenWidth - width) / 2 + 7 + 2 * (width - 20) / 5 - 70, screenHeight - 8 - 3 - 67, (screenWidth - width) / 2 + 13 + 2 * (width - 20) / 5 - 70, screenHeight - 8 - 3 - 67);
        graphics.drawLine((screenWidth - width) / 2 + 6 + 2 * (width - 20) / 5 - 70, screenHeight - 8 - 2 - 67, (screenWidth - width) / 2 + 14 + 2 * (width - 20) / 5 - 70, screenHeight - 8 - 2 - 67);
        graphics.drawLine((screenWidth - width) / 2 + 16 + 2 * (width - 20) / 5 - 70, screenHeight - 8 - 6 - 67, (screenWidth - width) / 2 + 16 + 2 * (width - 20) / 5 - 70, screenHeight - 8 - 6 - 67);
        graphics.drawLine((screenWidth - width) / 2 + 16 + 2 * (width - 20) / 5 - 70, screenHeight - 8 - 2 - 67, (screenWidth - width) / 2 + 16 + 2 * (width - 20) / 5 - 70, screenHeight - 8 - 2 - 67);
        drawNumber(graphics, GameCanvas.iconImage, 2, (screenWidth - width) / 2 + 24 + 2 * (width - 20) / 5 - 70, screenHeight - 8 - 7 - 67);
        graphics.drawLine((screenWidth - width) / 2 + 6 + 3 * (width - 20) / 5 - 70, screenHeight - 8 - 6 - 67, (screenWidth - width) / 2 + 14 + 3 * (width - 20) / 5 - 70, screenHeight - 8 - 6 - 67);
        graphics.drawLine((screenWidth - width) / 2 + 7 + 3 * (width - 20) / 5 - 70, screenHeight - 8 - 5 - 67, (screenWidth - width) / 2 + 13 + 3 * (width - 20) / 5 - 70, screenHeight - 8 - 5 - 67);
        graphics.drawLine((screenWidth - width) / 2 + 8 + 3 * (width - 20) / 5 - 70, screenHeight - 8 - 4 - 67, (screenWidth - width) / 2 + 12 + 3 * (width - 20) / 5 - 70, screenHeight - 8 - 4 - 67);
        graphics.drawLine((screenWidth - width) / 2 + 9 + 3 * (width - 20) / 5 - 70, screenHeight - 8 - 3 - 67, (screenWidth - width) / 2 + 11 + 3 * (width - 20) / 5 - 70, screenHeight - 8 - 3 - 67);
        graphics.drawLine((screenWidth - width) / 2 + 10 + 3 * (width - 20) / 5 - 70, screenHeight - 8 - 2 - 67, (screenWidth - width) / 2 + 10 + 3 * (width - 20) / 5 - 70, screenHeight - 8 - 2 - 67);
        graphics.drawLine((screenWidth - width) / 2 + 16 + 3 * (width - 20) / 5 - 70, screenHeight - 8 - 6 - 67, (screenWidth - width) / 2 + 16 + 3 * (width - 20) / 5 - 70, screenHeight - 8 - 6 - 67);
        graphics.drawLine((screenWidth - width) / 2 + 16 + 3 * (width - 20) / 5 - 70, screenHeight - 8 - 2 - 67, (screenWidth - width) / 2 + 16 + 3 * (width - 20) / 5 - 70, screenHeight - 8 - 2 - 67);
        drawNumber(graphics, GameCanvas.iconImage, 8, (screenWidth - width) / 2 + 24 + 3 * (width - 20) / 5 - 70, screenHeight - 8 - 7 - 67);
        drawNumber(graphics, GameCanvas.iconImage, 5, (screenWidth - width) / 2 + 40 + 4 * (width - 20) / 5 - 70 + 20, screenHeight - 8 - 7 - 67);
    }

    /**
     * Panel with cut corners: the outer edges stop 2 pixels short of each corner, an inner
     * rectangle fills the corner gap, and the interior is filled.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(10975288);
        graphics.drawLine(x, y + 2, x, y + height - 2);
        graphics.drawLine(x + width, y + 2, x + width, y + height - 2);
        graphics.drawLine(x + 2, y, x + width - 2, y);
        graphics.drawLine(x + 2, y + height, x + width - 2, y + height);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(16767884);
        graphics.fillRect(x + 2, y + 2, width - 3, height - 3);
    }

    /**
     * Two modes. Normally it draws a panel with a header box and the corner ornament four times
     * and, for tab 1 or 2, count icons centred at x + 5 + (width - 10) * (i + 1) / (count + 1):
     * 43, 77 and 111 for x 4, width 146 and count 3. Other tabs leave the icon array empty and
     * pass count 0; overlay mode only dims icons.
     */
    private static void drawTabs(Graphics graphics, int x, int y, int width, int height, int count, byte selected, boolean overlayOnly, byte tab) {
        if (!overlayOnly) {
            drawPanel(graphics, x, 45, width, height);
            graphics.setColor(256);
            graphics.drawRect(x + 4, 49, width - 8, 27);
            graphics.drawRect(x + 6, 51, width - 12, 23);
            graphics.setColor(16692816);
            graphics.drawRect(x + 5, 50, width - 10, 25);
            graphics.setColor(5061169);
            graphics.fillRect(x + 7, 52, width - 13, 22);
            graphics.drawImage(frameImage, x + 4, 49, 0);
            GameUtils.drawSubImage(graphics, frameImage, x + 4 + width - 7 - frameImage.getWidth(), 49, 0, GameUtils.transformMirror);
            GameUtils.drawSubImage(graphics, frameImage, x + 4, 77 - frameImage.getHeight(), 0, GameUtils.transformMirrorRot180);
            GameUtils.drawSubImage(graphics, frameImage, x + 4 + width - 7 - frameImage.getWidth(), 77 - frameImage.getHeight(), 0, GameUtils.transformRot180);
            Image[] icons = new Image[count];
            switch(tab) {
                case 1:
                    icons[0] = slotImage1;
                    icons[1] = slotImage8;
                    icons[2] = slotImage6;
                    break;
                case 2:
                    icons[0] = huoIcon;
                    icons[1] = leiIcon;
                    icons[2] = bingIcon;
                    break;
                default:
                    break;
            }

            for(int i = 0; i < count; ++i) {
                graphics.drawImage(icons[i], x + 5 + (width - 10) * (i + 1) / (count + 1), 63, 3);
            }
            return;
        }

        // only dim the tabs that are not selected
        for(int i = 0; i < count; ++i) {
            if (i != selected) {
                graphics.drawImage(highlightImage, x + 5 + (width - 10) * (i + 1) / (count + 1), 63, 3);
            }
        }
    }

    /**
     * Covers a 75x30 hero panel at (x, 268) with the dimming image, tiled four across and two down
     * at 22-pixel steps inside a clip, then resets the clip to the full screen.
     */
    private static void drawEmptySlot(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, 268, 75, 30);
        graphics.drawImage(highlightImage, x, 268, 0);

        for(int row = 0; row <= 1; ++row) {
            for(int col = 0; col <= 3; ++col) {
                graphics.drawImage(highlightImage, x + col * 22, 268 + row * 22, 0);
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a non-negative number from a strip of 5x7 digit cells (digit d at x 5d), the last
     * digit at x - 5 and each earlier one 4 pixels further left; negative values draw nothing,
     * zero draws one cell, and drawing errors are printed, not thrown.
     */
    public static void drawNumber(Graphics graphics, Image digits, int value, int x, int y) {
        if (value < 0) {
            return;
        } else {
            try {
                if (value == 0) {
                    GameUtils.drawClippedImage(0, 0, 5, 7, x - 5, y, graphics, digits, 0, 0);
                } else {
                    // digits are drawn right to left
                    while(value > 0) {
                        GameUtils.drawClippedImage((value % 10) * 5, 0, 5, 7, x - 5, y, graphics, digits, 0, 0);
                        x -= 4;
                        value /= 10;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Digit count used for placing numbers: 0 for negatives, 1 to 5 up to 99999, and 1 for 100000
     * or more.
     */
    public static int digitCount(int value) {
        if (value < 0) {
            return 0;
        } else if (value < 10) {
            return 1;
        } else if (value < 100) {
            return 2;
        } else if (value < 1000) {
            return 3;
        } else if (value < 10000) {
            return 4;
        } else {
            return value < 100000 ? 5 : 1;
        }
    }

    /**
     * True on alternate runs of divisor frames of Game.frameCounter: with divisor 2, frames 0 and
     * 1 are on and 2 and 3 off. Callers draw cursors one pixel apart in the two phases.
     */
    public final boolean isBlinkOn(int divisor, int unused) {
        this.blinkTimer = Game.frameCounter;
        if (this.blinkTimer >= Integer.MAX_VALUE) {
            this.blinkTimer = 0;
        }

        return this.blinkTimer / divisor % 2 == 0;
    }

    /**
     * Shop input with the same key pairs as updateInput. State 30 picks buy, sell or leave; buying
     * runs 31 (consumables or equipment from shopStock), 32 (quantities) and 33 (confirm), selling
     * runs 34, 35 and 36 over the party's inventory, and leaving sets Game.inMenu to false.
     */
    public final void updateShopMenu() {
        switch(state) {
            case 30:
                if (Game.consumeKey(11) || Game.consumeKey(2)) {
                    --this.tabIndex;
                    if (this.tabIndex < 0) {
                        this.tabIndex = 2;
                    }
                }

                if (Game.consumeKey(13) || Game.consumeKey(8)) {
                    ++this.tabIndex;
                    if (this.tabIndex > 2) {
                        this.tabIndex = 0;
                    }
                }

                // Confirm clears every cursor before loading the chosen list.
                if (Game.isActionPressed() || Game.consumeKey(17)) {
                    this.selectedIndex = 0;
                    this.rowIndex = 0;
                    this.itemIndex = 0;
                    scrollOffset = 0;
                    cursorRow = 0;
                    switch(this.tabIndex) {
                        case 0:
                            this.loadShopItems();
                            setState((byte)31);
                            break;
                        case 1:
                            this.loadStockItems();
                            setState((byte)34);
                            break;
                        case 2:
                            Game.inMenu = false;
                    }
                }

                if (Game.consumeKey(18)) {
                    Game.inMenu = false;
                }
                break;
            case 31:
                // Category choice for buying: selectedIndex toggles 0 and 1 and each switch
                // reloads the catalogue list.
                if (Game.consumeKey(10) || Game.consumeKey(4)) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 1;
                    }

                    this.loadShopItems();
                }

                if (Game.consumeKey(12) || Game.consumeKey(6)) {
                    ++this.selectedIndex;
                    if (this.selectedIndex > 1) {
                        this.selectedIndex = 0;
                    }

                    this.loadShopItems();
                }

                if (Game.isActionPressed() || Game.consumeKey(17)) {
                    this.rowIndex = 0;
                    this.itemIndex = 0;
                    scrollOffset = 0;
                    cursorRow = 0;
                    setState((byte)32);
                }

                if (Game.consumeKey(18)) {
                    setState((byte)30);
                }
                break;
            case 32:
                // Same wrap and scroll rules as the bag list, with pageSize 4 as the window.
                if (Game.consumeKey(11) || Game.consumeKey(2)) {
                    --this.rowIndex;
                    if (this.rowIndex < 0) {
                        this.rowIndex = (byte)(this.itemNames.length - 1);
                        if (this.itemNames.length <= this.pageSize) {
                            cursorRow = (short)(this.itemNames.length - 1);
                            scrollOffset = 0;
                            return;
                        }

                        cursorRow = (short)(this.pageSize - 1);
                        scrollOffset = (short)(this.itemNames.length - this.pageSize);
                        return;
                    }

                    --cursorRow;
                    if (cursorRow < 0) {
                        cursorRow = 0;
                        --scrollOffset;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                }

                if (Game.consumeKey(13) || Game.consumeKey(8)) {
                    ++this.rowIndex;
                    if (this.rowIndex >= this.itemNames.length) {
                        this.rowIndex = 0;
                        cursorRow = 0;
                        scrollOffset = 0;
                        return;
                    }

                    ++cursorRow;
                    if (this.itemNames.length <= this.pageSize) {
                        if (cursorRow >= this.itemNames.length) {
                            cursorRow = (short)(this.itemNames.length - 1);
                        }
                    } else if (cursorRow >= this.pageSize) {
                        cursorRow = (short)(this.pageSize - 1);
                        ++scrollOffset;
                        if (scrollOffset >= this.itemNames.length - this.pageSize) {
                            scrollOffset = (short)(this.itemNames.length - this.pageSize);
                        }
                    }
                }

                // Horizontal keys change the highlighted row's quantity, never below 0.
                if (Game.consumeKey(10) || Game.consumeKey(4)) {
                    --this.itemData[this.rowIndex][1];
                    if (this.itemData[this.rowIndex][1] < 0) {
                        this.itemData[this.rowIndex][1] = 0;
                    }
                }

                // An increase is undone if the new total would exceed the gold or the owned count
                // plus quantity would pass 99. Example: price 50, gold 120, quantity 2 (total
                // 100): a third makes 150, so it stays 2.
                if (Game.consumeKey(12) || Game.consumeKey(6)) {
                    ++this.itemData[this.rowIndex][1];
                    if (GameData.gold < this.newTotalCost() || this.itemData[this.rowIndex][1] + this.gameData.getCount(shopStock[this.selectedIndex][this.rowIndex]) > 99) {
                        --this.itemData[this.rowIndex][1];
                    }
                }

                // Confirm opens the prompt when any row has a quantity; further rows only set the
                // same state again.
                if (Game.isActionPressed() || Game.consumeKey(17)) {
                    for(int i = 0; i < this.itemNames.length; ++i) {
                        if (this.itemData[i][1] != 0) {
                            this.itemIndex = 0;
                            this.resetAnim();
                            setState((byte)33);
                        }
                    }
                }

                // Back clears every chosen quantity before returning to category choice.
                if (Game.consumeKey(18)) {
                    this.rowIndex = 0;
                    this.itemIndex = 0;
                    scrollOffset = 0;
                    cursorRow = 0;

                    for(int i = 0; i < this.itemNames.length; ++i) {
                        this.itemData[i][1] = 0;
                    }

                    setState((byte)31);
                }
                break;
            case 33:
                if (Game.consumeKey(10) || Game.consumeKey(4)) {
                    --this.itemIndex;
                    if (this.itemIndex < 0) {
                        this.itemIndex = 1;
                    }
                }

                if (Game.consumeKey(12) || Game.consumeKey(6)) {
                    ++this.itemIndex;
                    if (this.itemIndex > 1) {
                        this.itemIndex = 0;
                    }
                }

                if (Game.isActionPressed() || Game.consumeKey(17)) {
                    if (this.itemIndex == 0) {
                        // Yes adds every chosen quantity by its catalogue key; no changes nothing.
                        for(int i = 0; i < this.itemData.length; ++i) {
                            if (this.itemData[i][1] > 0) {
                                this.gameData.addCount(shopStock[this.selectedIndex][i], this.itemData[i][1]);
                            }
                        }

                        // Gold is charged before loadShopItems, which rebuilds itemData with zero
                        // quantities and would make the total 0.
                        GameData.gold -= this.newTotalCost();
                        this.loadShopItems();
                        this.rowIndex = 0;
                        this.itemIndex = 0;
                        scrollOffset = 0;
                        cursorRow = 0;
                    }

                    // Either answer returns to the list; after a purchase it is reloaded with
                    // updated owned counts.
                    setState((byte)32);
                }

                if (Game.consumeKey(18)) {
                    setState((byte)32);
                }
                break;
            case 34:
                // Selling: category 0 lists consumables, 1 equipment, each switch rebuilding the
                // list from the current inventory.
                if (Game.consumeKey(10) || Game.consumeKey(4)) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 1;
                    }

                    this.loadStockItems();
                }

                if (Game.consumeKey(12) || Game.consumeKey(6)) {
                    ++this.selectedIndex;
                    if (this.selectedIndex > 1) {
                        this.selectedIndex = 0;
                    }

                    this.loadStockItems();
                }

                if (Game.isActionPressed() || Game.consumeKey(17)) {
                    this.rowIndex = 0;
                    this.itemIndex = 0;
                    scrollOffset = 0;
                    cursorRow = 0;
                    setState((byte)35);
                }

                if (Game.consumeKey(18)) {
                    setState((byte)30);
                }
                break;
            case 35:
                if (Game.consumeKey(11) || Game.consumeKey(2)) {
                    --this.rowIndex;
                    if (this.rowIndex < 0) {
                        this.rowIndex = (byte)(this.itemNames.length - 1);
                        if (this.itemNames.length <= this.pageSize) {
                            cursorRow = (short)(this.itemNames.length - 1);
                            scrollOffset = 0;
                            return;
                        }

                        cursorRow = (short)(this.pageSize - 1);
                        scrollOffset = (short)(this.itemNames.length - this.pageSize);
                        return;
                    }

                    --cursorRow;
                    if (cursorRow < 0) {
                        cursorRow = 0;
                        --scrollOffset;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                }

                if (Game.consumeKey(13) || Game.consumeKey(8)) {
                    ++this.rowIndex;
                    if (this.rowIndex >= this.itemNames.length) {
                        this.rowIndex = 0;
                        cursorRow = 0;
                        scrollOffset = 0;
                        return;
                    }

                    ++cursorRow;
                    if (this.itemNames.length <= this.pageSize) {
                        if (cursorRow >= this.itemNames.length) {
                            cursorRow = (short)(this.itemNames.length - 1);
                        }
                    } else if (cursorRow >= this.pageSize) {
                        cursorRow = (short)(this.pageSize - 1);
                        ++scrollOffset;
                        if (scrollOffset >= this.itemNames.length - this.pageSize) {
                            scrollOffset = (short)(this.itemNames.length - this.pageSize);
                        }
                    }
                }

                // Quantity keys are ignored when the inventory list is empty, since rowIndex would
                // index nothing.
                if (Game.consumeKey(10) || Game.consumeKey(4)) {
                    if (this.itemData.length < 1) {
                        return;
                    }

                    --this.itemData[this.rowIndex][1];
                    if (this.itemData[this.rowIndex][1] < 0) {
                        this.itemData[this.rowIndex][1] = 0;
                    }
                }

                if (Game.consumeKey(12) || Game.consumeKey(6)) {
                    if (this.itemData.length < 1) {
                        return;
                    }

                    // Quantity can't exceed the owned count kept in column 2.
                    ++this.itemData[this.rowIndex][1];
                    if (this.itemData[this.rowIndex][1] > this.itemData[this.rowIndex][2]) {
                        --this.itemData[this.rowIndex][1];
                    }
                }

                if (Game.isActionPressed() || Game.consumeKey(17)) {
                    for(int i = 0; i < this.itemNames.length; ++i) {
                        if (this.itemData[i][1] != 0) {
                            this.itemIndex = 0;
                            this.resetAnim();
                            setState((byte)36);
                        }
                    }
                }

                if (Game.consumeKey(18)) {
                    this.rowIndex = 0;
                    this.itemIndex = 0;
                    scrollOffset = 0;
                    cursorRow = 0;

                    for(int i = 0; i < this.itemNames.length; ++i) {
                        this.itemData[i][1] = 0;
                    }

                    setState((byte)34);
                }
                break;
            case 36:
                if (Game.consumeKey(10) || Game.consumeKey(4)) {
                    --this.itemIndex;
                    if (this.itemIndex < 0) {
                        this.itemIndex = 1;
                    }
                }

                if (Game.consumeKey(12) || Game.consumeKey(6)) {
                    ++this.itemIndex;
                    if (this.itemIndex > 1) {
                        this.itemIndex = 0;
                    }
                }

                if (Game.isActionPressed() || Game.consumeKey(17)) {
                    if (this.itemIndex == 0) {
                        // Yes removes each chosen quantity by the key kept in column 3.
                        for(int i = 0; i < this.itemData.length; ++i) {
                            if (this.itemData[i][1] > 0) {
                                this.gameData.subtractCount(this.itemData[i][3], this.itemData[i][1]);
                            }
                        }

                        // Payout uses the sell prices from loadStockItems and happens before
                        // loadStockItems resets the quantities.
                        GameData.gold += this.newTotalCost();
                        this.loadStockItems();
                        this.rowIndex = 0;
                        this.itemIndex = 0;
                        scrollOffset = 0;
                        cursorRow = 0;
                    }

                    setState((byte)35);
                }

                if (Game.consumeKey(18)) {
                    setState((byte)35);
                }
        }

    }

    /**
     * Sums quantity * unit price over rows with a positive quantity: rows (50, 2) and (30, 1) give
     * 130. It serves both directions because column 0 holds the buy price or the sell price.
     */
    private int newTotalCost() {
        int total = 0;

        for(int i = 0; i < this.itemData.length; ++i) {
            if (this.itemData[i][1] > 0) {
                total += this.itemData[i][1] * this.itemData[i][0];
            }
        }

        return total;
    }

    /**
     * Draws the shop state: the main option box through GameCanvas's dialog animation, the list
     * page with cursor and quantity box, or the list with the confirmation popup.
     */
    public final void paintShopMenu(Graphics graphics) {
        switch(state) {
            case 30:
                // Options are coloured by tabIndex; the cursor appears only once the dialog box is
                // open.
                if (GameCanvas.getInstance().animateDialogBox(graphics, 50, 110, 140, 85, false)) {
                    for(int i = 0; i < 3; ++i) {
                        if (this.tabIndex == i) {
                            graphics.setColor(16767885);
                        } else {
                            graphics.setColor(12228711);
                        }

                        graphics.drawString(this.shopMenuLabels[i], 120, 120 + i * 25, 17);
                    }

                    if (this.isBlinkOn(blinkDivisor, 2)) {
                        GameUtils.drawSubImage(graphics, cursorImage, 66, 125 + 25 * this.tabIndex, 0, GameUtils.transformMirrorRot90);
                    } else {
                        GameUtils.drawSubImage(graphics, cursorImage, 65, 125 + 25 * this.tabIndex, 0, GameUtils.transformMirrorRot90);
                    }
                }
                break;
            case 31:
            case 34:
                this.drawShopPanel(graphics);
                return;
            case 32:
            case 35:
                this.drawShopPanel(graphics);
                // A list that fits uses the row directly, a longer one subtracts scrollOffset;
                // rows start at 83 and are 25 pixels apart.
                if (this.itemNames.length <= this.pageSize) {
                    if (this.itemNames.length > 0) {
                        if (this.isBlinkOn(blinkDivisor, 2)) {
                            GameUtils.drawSubImage(graphics, cursorImage, 22, 83 + 25 * this.rowIndex, 0, GameUtils.transformMirrorRot90);
                            // The two arrow images flank the quantity box and move one pixel apart
                            // in the off phase.
                            graphics.drawImage(mapImage, 141, 79 + 25 * this.rowIndex, 0);
                            GameUtils.drawSubImage(graphics, mapImage, 177, 79 + 25 * this.rowIndex, 0, GameUtils.transformMirror);
                        } else {
                            GameUtils.drawSubImage(graphics, cursorImage, 21, 83 + 25 * this.rowIndex, 0, GameUtils.transformMirrorRot90);
                            graphics.drawImage(mapImage, 140, 79 + 25 * this.rowIndex, 0);
                            GameUtils.drawSubImage(graphics, mapImage, 178, 79 + 25 * this.rowIndex, 0, GameUtils.transformMirror);
                        }

                        graphics.setColor(8149592);
                        drawCountBox(graphics, 153, 78 + 25 * this.rowIndex, 21, 17);
                        graphics.setColor(16767932);
                        graphics.drawString("" + this.itemData[this.rowIndex][1], 163, 93 + 25 * this.rowIndex, 65);
                    }
                    break;
                }

                if (this.isBlinkOn(blinkDivisor, 2)) {
                    GameUtils.drawSubImage(graphics, cursorImage, 22, 83 + 25 * (this.rowIndex - scrollOffset), 0, GameUtils.transformMirrorRot90);
                    graphics.drawImage(mapImage, 141, 79 + 25 * (this.rowIndex - scrollOffset), 0);
                    GameUtils.drawSubImage(graphics, mapImage, 177, 79 + 25 * (this.rowIndex - scrollOffset), 0, GameUtils.transformMirror);
                } else {
                    GameUtils.drawSubImage(graphics, cursorImage, 21, 83 + 25 * (this.rowIndex - scrollOffset), 0, GameUtils.transformMirrorRot90);
                    graphics.drawImage(mapImage, 140, 79 + 25 * (this.rowIndex - scrollOffset), 0);
                    GameUtils.drawSubImage(graphics, mapImage, 178, 79 + 25 * (this.rowIndex - scrollOffset), 0, GameUtils.transformMirror);
                }

                graphics.setColor(8149592);
                drawCountBox(graphics, 153, 78 + 25 * (this.rowIndex - scrollOffset), 21, 17);
                graphics.setColor(16767932);
                graphics.drawString("" + this.itemData[this.rowIndex][1], 163, 93 + 25 * (this.rowIndex - scrollOffset), 65);
                break;
            case 33:
            case 36:
                this.drawShopPanel(graphics);
                // The prompt title depends on buying (33) or selling (36); the selected answer is
                // black and the other gray.
                if (this.animatePanel(graphics, 50, 110, 140, 90)) {
                    graphics.setColor(0);
                    if (state == 33) {
                        graphics.drawString(this.confirmOptions[0], 120, 130, 17);
                    } else {
                        graphics.drawString(this.confirmOptions[1], 120, 130, 17);
                    }

                    if (this.itemIndex == 0) {
                        graphics.drawString(this.confirmOptions[2], 95, 170, 17);
                        graphics.setColor(8947848);
                        graphics.drawString(this.confirmOptions[3], 155, 170, 17);
                    } else {
                        graphics.setColor(8947848);
                        graphics.drawString(this.confirmOptions[2], 95, 170, 17);
                        graphics.setColor(0);
                        graphics.drawString(this.confirmOptions[3], 155, 170, 17);
                    }

                    if (this.isBlinkOn(blinkDivisor, 2)) {
                        GameUtils.drawSubImage(graphics, cursorImage, 72 + 60 * this.itemIndex, 175, 0, GameUtils.transformMirrorRot90);
                    } else {
                        GameUtils.drawSubImage(graphics, cursorImage, 71 + 60 * this.itemIndex, 175, 0, GameUtils.transformMirrorRot90);
                    }
                }
        }

    }

    /**
     * Builds the buy list for the category at selectedIndex from shopStock: names from
     * getNamesByKey, price from getRowByKey, quantity 0 and the owned count. Does nothing while
     * GameCanvas.isBusy(), leaving the previous lists in place.
     */
    private void loadShopItems() {
        if (GameCanvas.isBusy()) {
            return;
        }

        this.itemNames = new String[shopStock[this.selectedIndex].length][3];
        this.itemData = new short[shopStock[this.selectedIndex].length][3];
        int priceColumn;
        // Consumables take their price from column 1 and equipment from column 10, the same
        // columns loadStockItems halves for selling.
        if (this.selectedIndex == 0) {
            priceColumn = 1;
        } else {
            priceColumn = 10;
        }

        for(int i = 0; i < this.itemNames.length; ++i) {
            this.itemNames[i] = this.gameData.getNamesByKey(shopStock[this.selectedIndex][i]);
            this.itemData[i][0] = this.gameData.getRowByKey(shopStock[this.selectedIndex][i])[priceColumn];
            this.itemData[i][1] = 0;
            short cost = this.gameData.getCount(shopStock[this.selectedIndex][i]);
            this.itemData[i][2] = cost;
        }

    }

    /**
     * Builds the sell list by joining inventory groups: for category 0 group62Slots then
     * group60Slots, for category 1 groups 40, 43, 41, 42 and 44 in that order. Each group is read
     * up to its first -1 entry; a row holds half the price, quantity 0, the owned count and the
     * item key.
     */
    private void loadStockItems() {
        int count = 0;
        int endA = 0;
        int endB = 0;
        int endC = 0;
        int endD = 0;
        int endE = 0;
        switch(this.selectedIndex) {
            case 0:
                // End markers are running row counts: 3 entries in group62Slots and 2 in
                // group60Slots give endA 3 and endB 5, so rows 0 to 2 come from the first group
                // and 3 to 4 from the second.
                for(int i = 0; i < this.gameData.group62Slots.length && this.gameData.group62Slots[i][0] != -1; ++i) {
                    ++count;
                    endA = count;
                }

                for(int i = 0; i < this.gameData.group60Slots.length && this.gameData.group60Slots[i][0] != -1; ++i) {
                    ++count;
                    endB = count;
                }

                this.itemNames = new String[count][2];
                this.itemData = new short[count][4];

                for(int i = 0; i < endA; ++i) {
                    // Name rows are GameData's own itemNames6 arrays; the price is half of column
                    // 1 of the item's itemKeys6 row.
                    this.itemNames[i] = this.gameData.itemNames6[this.gameData.group62Slots[i][0]];
                    this.itemData[i][0] = (short)(this.gameData.itemKeys6[this.gameData.group62Slots[i][0]][1] / 2);
                    this.itemData[i][1] = 0;
                    this.itemData[i][2] = this.gameData.group62Slots[i][1];
                    this.itemData[i][3] = this.gameData.itemKeys6[this.gameData.group62Slots[i][0]][0];
                }

                for(int i = endA; i < endB; ++i) {
                    this.itemNames[i] = this.gameData.itemNames6[this.gameData.group60Slots[i - endA][0]];
                    this.itemData[i][0] = (short)(this.gameData.itemKeys6[this.gameData.group60Slots[i - endA][0]][1] / 2);
                    this.itemData[i][1] = 0;
                    this.itemData[i][2] = this.gameData.group60Slots[i - endA][1];
                    this.itemData[i][3] = this.gameData.itemKeys6[this.gameData.group60Slots[i - endA][0]][0];
                }
                return;
            case 1:
                // Each counting loop also sets every later end marker, so a group with no entries
                // inherits the previous end and its copy loop runs zero times.
                for(int i = 0; i < this.gameData.group40Slots.length && this.gameData.group40Slots[i][0] != -1; ++i) {
                    ++count;
                    endA = count;
                    endB = count;
                    endC = count;
                    endD = count;
                    endE = count;
                }

                for(int i = 0; i < this.gameData.group43Slots.length && this.gameData.group43Slots[i][0] != -1; ++i) {
                    ++count;
                    endB = count;
                    endC = count;
                    endD = count;
                    endE = count;
                }

                for(int i = 0; i < this.gameData.group41Slots.length && this.gameData.group41Slots[i][0] != -1; ++i) {
                    ++count;
                    endC = count;
                    endD = count;
                    endE = count;
                }

                for(int i = 0; i < this.gameData.group42Slots.length && this.gameData.group42Slots[i][0] != -1; ++i) {
                    ++count;
                    endD = count;
                    endE = count;
                }

                for(int i = 0; i < this.gameData.group44Slots.length && this.gameData.group44Slots[i][0] != -1; ++i) {
                    ++count;
                    endE = count;
                }

                this.itemNames = new String[count][2];
                this.itemData = new short[count][4];

                for(int i = 0; i < endA; ++i) {
                    this.itemNames[i] = this.gameData.itemNames4[this.gameData.group40Slots[i][0]];
                    // Equipment sells for half of column 10 of its itemKeys4 row; column 3 keeps
                    // the key for subtractCount.
                    this.itemData[i][0] = (short)(this.gameData.itemKeys4[this.gameData.group40Slots[i][0]][10] / 2);
                    this.itemData[i][1] = 0;
                    this.itemData[i][2] = this.gameData.group40Slots[i][1];
                    this.itemData[i][3] = this.gameData.itemKeys4[this.gameData.group40Slots[i][0]][0];
                }

                for(int i = endA; i < endB; ++i) {
                    this.itemNames[i] = this.gameData.itemNames4[this.gameData.group43Slots[i - endA][0]];
                    this.itemData[i][0] = (short)(this.gameData.itemKeys4[this.gameData.group43Slots[i - endA][0]][10] / 2);
                    this.itemData[i][1] = 0;
                    this.itemData[i][2] = this.gameData.group43Slots[i - endA][1];
                    this.itemData[i][3] = this.gameData.itemKeys4[this.gameData.group43Slots[i - endA][0]][0];
                }

                for(int i = endB; i < endC; ++i) {
                    this.itemNames[i] = this.gameData.itemNames4[this.gameData.group41Slots[i - endB][0]];
                    this.itemData[i][0] = (short)(this.gameData.itemKeys4[this.gameData.group41Slots[i - endB][0]][10] / 2);
                    this.itemData[i][1] = 0;
                    this.itemData[i][2] = this.gameData.group41Slots[i - endB][1];
                    this.itemData[i][3] = this.gameData.itemKeys4[this.gameData.group41Slots[i - endB][0]][0];
                }

                for(int i = endC; i < endD; ++i) {
                    this.itemNames[i] = this.gameData.itemNames4[this.gameData.group42Slots[i - endC][0]];
                    this.itemData[i][0] = (short)(this.gameData.itemKeys4[this.gameData.group42Slots[i - endC][0]][10] / 2);
                    this.itemData[i][1] = 0;
                    this.itemData[i][2] = this.gameData.group42Slots[i - endC][1];
                    this.itemData[i][3] = this.gameData.itemKeys4[this.gameData.group42Slots[i - endC][0]][0];
                }

                for(int i = endD; i < endE; ++i) {
                    this.itemNames[i] = this.gameData.itemNames4[this.gameData.group44Slots[i - endD][0]];
                    this.itemData[i][0] = (short)(this.gameData.itemKeys4[this.gameData.group44Slots[i - endD][0]][10] / 2);
                    this.itemData[i][1] = 0;
                    this.itemData[i][2] = this.gameData.group44Slots[i - endD][1];
                    this.itemData[i][3] = this.gameData.itemKeys4[this.gameData.group44Slots[i - endD][0]][0];
                }
                break;
            default:
                break;
        }

    }

    /**
     * Shop page: frame, two category icons centred on the top bar, title and column header cells,
     * the list with price, quantity and owned count, and the highlighted entry's texts. It reads
     * tabIndex for buy or sell and uses states 31 and 34 to tell category choice from the list
     * states.
     */
    private void drawShopPanel(Graphics graphics) {
        drawBackground(graphics);
        this.drawTopBar(graphics);
        this.drawPartyStats(graphics);
        graphics.drawImage(tileImage, screenWidth / 2 - 20 + 1, 4, 17);
        graphics.drawImage(this.slotImage2, screenWidth / 2 - 20, 4, 17);
        graphics.drawImage(tileImage, screenWidth / 2 + 20 + 1, 4, 17);
        graphics.drawImage(slotImage8, screenWidth / 2 + 20, 4, 17);
        // In the list and prompt states the category not chosen is dimmed.
        if (state != 31 && state != 34) {
            if (this.selectedIndex == 0) {
                graphics.drawImage(highlightImage, screenWidth / 2 + 20 + 1, 4, 17);
            } else {
                graphics.drawImage(highlightImage, screenWidth / 2 - 20 + 1, 4, 17);
            }
        }

        // Title cells: row 7 when buying, 8 when selling, then row 1 or 4 by category.
        if (this.tabIndex == 0) {
            GameUtils.drawClippedImage(0, 7 * digitHeight, digitWidth, digitHeight, screenWidth / 2 - 20 + this.selectedIndex * 40 + 1 - digitWidth, 31, graphics, digitImage, 0, 0);
        } else {
            GameUtils.drawClippedImage(0, 8 * digitHeight, digitWidth, digitHeight, screenWidth / 2 - 20 + this.selectedIndex * 40 + 1 - digitWidth, 31, graphics, digitImage, 0, 0);
        }

        if (this.selectedIndex == 0) {
            GameUtils.drawClippedImage(0, 1 * digitHeight, digitWidth, digitHeight, screenWidth / 2 - 20 + this.selectedIndex * 40 + 25 - digitWidth, 31, graphics, digitImage, 0, 0);
        } else {
            GameUtils.drawClippedImage(0, 4 * digitHeight, digitWidth, digitHeight, screenWidth / 2 - 20 + this.selectedIndex * 40 + 25 - digitWidth, 31, graphics, digitImage, 0, 0);
        }

        if (state == 31 || state == 34) {
            if (this.isBlinkOn(blinkDivisor, 2)) {
                GameUtils.drawSubImage(graphics, cursorImage, screenWidth / 2 - 20 + this.selectedIndex * 40 + 1, 17, 17, GameUtils.transformMirrorRot180);
            } else {
                GameUtils.drawSubImage(graphics, cursorImage, screenWidth / 2 - 20 + this.selectedIndex * 40 + 1, 18, 17, GameUtils.transformMirrorRot180);
            }
        }

        drawPanel(graphics, 4, 45, screenWidth - 9, screenHeight - 176);
        drawPanel(graphics, 4, 191, 150, 73);
        drawPanel(graphics, 156, 191, 79, 73);
        graphics.setColor(10975283);
        drawBorder(graphics, 8, 50, screenWidth - 18, screenHeight - 186);
        graphics.setColor(7484421);

        int i;
        for(i = 0; i < (screenHeight - 192) / 25; ++i) {
            graphics.drawLine(30, 72 + i * 25, 220, 72 + i * 25);
        }

        GameUtils.drawClippedImage(0, 12 * digitHeight, digitWidth, digitHeight, 45, 59, graphics, digitImage, 0, 0);
        GameUtils.drawClippedImage(0, 15 * digitHeight, digitWidth, digitHeight, 110, 59, graphics, digitImage, 0, 0);
        // The third column header is row 7 during buying (31 to 33) and row 8 otherwise.
        if (state != 31 && state != 32 && state != 33) {
            GameUtils.drawClippedImage(0, 8 * digitHeight, digitWidth, digitHeight, 152, 59, graphics, digitImage, 0, 0);
        } else {
            GameUtils.drawClippedImage(0, 7 * digitHeight, digitWidth, digitHeight, 152, 59, graphics, digitImage, 0, 0);
        }

        GameUtils.drawClippedImage(0, 9 * digitHeight, digitWidth, digitHeight, 195, 59, graphics, digitImage, 0, 0);
        if (state != 31 && state != 34) {
            graphics.setColor(0);
        } else {
            graphics.setColor(8947848);
        }

        if (this.itemNames.length <= this.pageSize) {
            for(i = 0; i < this.itemNames.length; ++i) {
                graphics.drawString(this.itemNames[i][0], 31, 95 + i * 25, 68);
                graphics.drawString("" + this.itemData[i][0], 139, 95 + i * 25, 72);
                graphics.drawString("" + this.itemData[i][1], 163, 95 + i * 25, 65);
                graphics.drawString("" + this.itemData[i][2], 215, 95 + i * 25, 72);
            }
        } else {
            // A long list shows pageSize rows starting at scrollOffset.
            for(i = scrollOffset; i < this.pageSize + scrollOffset; ++i) {
                graphics.drawString(this.itemNames[i][0], 31, 95 + 25 * (i - scrollOffset), 68);
                graphics.drawString("" + this.itemData[i][0], 139, 95 + 25 * (i - scrollOffset), 72);
                graphics.drawString("" + this.itemData[i][1], 163, 95 + 25 * (i - scrollOffset), 65);
                graphics.drawString("" + this.itemData[i][2], 215, 95 + 25 * (i - scrollOffset), 72);
            }

            graphics.setClip(9, 50, 10, 100);
            graphics.drawImage(scrollBarImage, 9, 51, 0);
            graphics.setClip(9, 140, 10, 80);
            graphics.drawImage(scrollBarImage, 9, 184, 36);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Thumb y = 75 + scrollOffset * 93 / (length - pageSize), pinned at 168 on the last
            // window: 10 items at scrollOffset 3 give 75 + 279 / 6 = 121.
            if (scrollOffset == this.itemNames.length - this.pageSize) {
                graphics.drawImage(scrollThumbImage, 10, 168, 0);
            } else {
                graphics.drawImage(scrollThumbImage, 10, 75 + scrollOffset * 93 / (this.itemNames.length - this.pageSize), 0);
            }
        }

        // Buying equipment shows the slot icon from key / 100 and marks each hero whose bit is set
        // in the key's tens digit: 4115 gives slot 41 and mask 1, the hero with state 0. The first
        // text is then narrower to leave room for the icon.
        if (this.tabIndex == 0 && this.selectedIndex == 1) {
            if (this.itemNames.length > 0) {
                if (state != 31) {
                    // During category choice (31) no icon or hero marks are drawn, only the texts
                    // of row 0.
                    switch(shopStock[this.selectedIndex][this.rowIndex] / 100) {
                        case 40:
                            graphics.drawImage(slotImage8, 10, 195, 0);
                            break;
                        case 41:
                            graphics.drawImage(toubuImage, 10, 195, 0);
                            break;
                        case 42:
                            graphics.drawImage(this.slotImage5, 10, 195, 0);
                            break;
                        case 43:
                            graphics.drawImage(yifuImage, 10, 195, 0);
                            break;
                        case 44:
                            graphics.drawImage(itemsImage, 10, 195, 0);
                    }

                    int elementMask = shopStock[this.selectedIndex][this.rowIndex] / 10 % 10;

                    for(int hero = 0; hero < Game.players.length; ++hero) {
                        if ((elementMask >> Game.players[hero].state & 1) != 0) {
                            if (this.isBlinkOn(blinkDivisor, 2)) {
                                graphics.drawImage(jiandou2Arrow, 60 + hero * 76, screenHeight - 59, 0);
                            } else {
                                graphics.drawImage(jiandou2Arrow, 60 + hero * 76, screenHeight - 60, 0);
                            }
                        }
                    }
                }

                String[] lines = DialogScreens.wrapText(this.itemNames[this.rowIndex][1], fontSize * 6, 0);

                for(i = 0; i < lines.length; ++i) {
                    graphics.drawString(lines[i], 15 + lineSpacing, 195 + i * lineSpacing, 0);
                }

                String[] detailLines = DialogScreens.wrapText(this.itemNames[this.rowIndex][2], fontSize << 2, 0);

                for(i = 0; i < detailLines.length; ++i) {
                    graphics.drawString(detailLines[i], 160, 195 + i * lineSpacing, 0);
                }
            }
        } else if (this.itemNames.length > 0) {
            String[] lines = DialogScreens.wrapText(this.itemNames[this.rowIndex][1], fontSize * 7, 0);

            for(i = 0; i < lines.length; ++i) {
                graphics.drawString(lines[i], 15, 195 + i * lineSpacing, 0);
            }

            String[] detailLines = DialogScreens.wrapText(this.itemNames[this.rowIndex][2], fontSize << 2, 0);

            for(i = 0; i < detailLines.length; ++i) {
                graphics.drawString(detailLines[i], 160, 195 + i * lineSpacing, 0);
            }
        }

        // The running total appears once a list is open, left-aligned near x 100 by the digitCount
        // offset.
        if (state != 31 && state != 34) {
            if (this.tabIndex == 0) {
                graphics.drawImage(this.bottomIconA, 95, screenHeight - 12, 24);
            } else {
                graphics.drawImage(this.bottomIconB, 95, screenHeight - 14, 24);
            }

            drawNumber(graphics, digitSmallImage, this.newTotalCost(), 100 + digitCount(this.newTotalCost()) * 5, screenHeight - 14);
        }

    }

    /**
     * Quantity box drawn as an outline with cut corners and a fill, spanning x 153 to 174 and 17
     * pixels down from y; the caller sets the colour first.
     */
    private static void drawCountBox(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawLine(153, y + 1, 153, y + 17 - 1);
        graphics.drawLine(174, y + 1, 174, y + 17 - 1);
        graphics.drawLine(154, y, 173, y);
        graphics.drawLine(154, y + 17, 173, y + 17);
        graphics.fillRect(154, y + 1, 20, 16);
    }

    /**
     * Rectangle outline without its four corner pixels, in the current colour.
     */
    public static void drawBorder(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawLine(x, y + 1, x, y + height - 1);
        graphics.drawLine(x + width, y + 1, x + width, y + height - 1);
        graphics.drawLine(x + 1, y, x + width - 1, y);
        graphics.drawLine(x + 1, y + height, x + width - 1, y + height);
    }

    /**
     * Fills the screen, draws a three-line outer frame and the four corner ornaments, and the
     * soft-key icons: none while Game's state is 33 or 34, and fouImage on the right instead of
     * backIcon while it is 31.
     */
    public static void drawBackground(Graphics graphics) {
        graphics.setColor(5061169);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(256);
        graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        graphics.setColor(16692816);
        graphics.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
        graphics.setColor(256);
        graphics.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
        if (Game.getState() != 33 && Game.getState() != 34) {
            graphics.drawImage(checkIcon, 3, screenHeight - 2, 36);
            if (Game.getState() == 31) {
                graphics.drawImage(fouImage, screenWidth - 3, screenHeight - 2, 40);
            } else {
                graphics.drawImage(backIcon, screenWidth - 3, screenHeight - 2, 40);
            }
        }

        graphics.drawImage(frameImage, 0, 0, 0);
        GameUtils.drawSubImage(graphics, frameImage, screenWidth - frameImage.getWidth(), 0, 0, GameUtils.transformMirror);
        GameUtils.drawSubImage(graphics, frameImage, 0, screenHeight - frameImage.getHeight(), 0, GameUtils.transformMirrorRot180);
        GameUtils.drawSubImage(graphics, frameImage, screenWidth - frameImage.getWidth(), screenHeight - frameImage.getHeight(), 0, GameUtils.transformRot180);
    }

    /**
     * Restarts the popup grow animation; popup states call it on entry, otherwise animatePanel
     * reports the box as already open.
     */
    public final void resetAnim() {
        this.animWidth = 0;
        this.animHeight = 0;
        this.animStep = 1;
    }

    /**
     * Grows a popup from its centre, one step per call: each half-size becomes size * animStep /
     * 40, capped at half the size, and animStep triples each call. For width 140 the half width
     * goes 3, 10, 31, then 70 on the fourth call; a capped half is no longer recomputed, so later
     * growth of animStep has no effect.
     */
    public final boolean animatePanel(Graphics graphics, int x, int y, int width, int height) {
        if (this.animWidth < width / 2) {
            this.animWidth = width * this.animStep / 40;
            if (this.animWidth > width / 2) {
                this.animWidth = width / 2;
            }
        }

        if (this.animHeight < height / 2) {
            this.animHeight = height * this.animStep / 40;
            if (this.animHeight > height / 2) {
                this.animHeight = height / 2;
            }
        }

        this.animStep *= 3;
        drawPanel(graphics, x + width / 2 - this.animWidth, y + height / 2 - this.animHeight, this.animWidth << 1, this.animHeight << 1);
        graphics.setColor(10975283);
        // Border inset 4 pixels and fill inset 5 inside the panel, so the text area grows with it.
        drawBorder(graphics, x + 4 + width / 2 - this.animWidth, y + 4 + height / 2 - this.animHeight, (this.animWidth << 1) - 8, (this.animHeight << 1) - 8);
        graphics.setColor(15120485);
        graphics.fillRect(x + 5 + width / 2 - this.animWidth, y + 5 + height / 2 - this.animHeight, (this.animWidth << 1) - 9, (this.animHeight << 1) - 9);
        // True only when both halves are full size; callers wait for it before drawing text.
        return this.animWidth >= width / 2 && this.animHeight >= height / 2;
    }

}
