/*
 * Runs the game's one full-screen canvas and its main loop. A background thread in run() ticks
 * roughly every 80 ms and applies the world logic for the map state: monster and NPC movement,
 * party updates, story-event triggers, map exits and party switching. It then repaints, and
 * paint() both draws the current screen and moves menus, loading steps and battle presentation
 * forward. The static state byte set through setState steers everything, together with battleState
 * and the inPauseMenu, inHelpMenu, inBattleMenu and inDialog overlays. Key events are folded into
 * two static bit masks that consumeKey, isKeyPressed and isSelectPressed read and clear. Loading
 * and battle setup run one step per paint, so a progress bar can be drawn between steps.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Single canvas for the whole game. Most of its state is static so that other classes and the
 * static helpers (setState, findUnit, the key queries) can reach it without a reference; the
 * per-game data is reached through the static instance.
 */
public final class MainCanvas extends FullCanvas implements Runnable {
    /**
     * Kept so exitGame can call notifyDestroyed on the owning MIDlet.
     */
    public static MIDlet midlet = null;

    /**
     * Set by the constructor. Static helpers such as findUnit and the monster chase code read
     * units, npcs, storyFlags and pathFinder through it.
     */
    public static MainCanvas instance = null;

    /**
     * Time the last pass of run() took, measured with Battle.now(); run() sleeps for whatever is
     * left of 80 so that each pass lasts at least that long.
     */
    private long frameTime = 0L;

    private Thread gameThread = null;

    /**
     * Layout size; the constructor fixes it at 176 by 208. Every screen position in this class is
     * computed from these two values or from hard-coded pixels that assume them.
     */
    public static short screenWidth = 0;

    public static short screenHeight = 0;

    public static Font font = null;

    /**
     * Width of one wide character in the small system font, used as the text unit. Story and
     * ending text is wrapped to a column ten of these wide, and map-name boxes are sized by it.
     */
    public static byte charWidth = 0;

    public static byte fontHeight = 0;

    /**
     * Largest party size kept after a battle. State 99 removes trailing members until party.length
     * is no larger than this, and a new game sets it to 3.
     */
    public static byte partyLimit = 0;

    public static Image musicImage = null;

    public static Animation liaoriSet;

    public static Image[] characterFrames;

    public static Animation bossSet;

    public static Image[] bossFrames;

    /**
     * Current screen state. setState assigns it and runs side effects for some values; paint
     * switches on it, and run() only does world logic when it is 7.
     */
    private static byte state = 0;

    /**
     * Bit mask of keys currently held down. Bit n is set by digit key n, bit 15 by '*', bit 16 by
     * '#', bits 17, 18 and 20 by key codes -6, -7 and -8, and bits 10 to 14 by the LEFT, UP,
     * RIGHT, DOWN and FIRE game actions.
     */
    private static int heldKeys = 0;

    /**
     * Copy of heldKeys taken on each press, so that a short tap still shows up at the next tick
     * after its release has cleared the bit in heldKeys. A query clears the tapped bit when it
     * reports it.
     */
    private static int tappedKeys = 0;

    /**
     * Id of the map being played. It selects the map, exit, story, NPC and enemy files, the map
     * name label and the battle background.
     */
    public static short currentMapId = 0;

    /**
     * Map id read from a save while state 9 loads a saved game (loadMode 1). It becomes
     * currentMapId only at step 90, and setState(6) puts it back to -1.
     */
    public static short pendingMapId = -1;

    /**
     * Every walker on the current map (monsters, then NPCs, then party) in one array.
     * buildDrawList creates it and sortDrawables reorders it each tick.
     */
    public Walker[] drawables = null;

    public AnimatedEffect[] effects = null;

    /**
     * Monsters of the current map, read by loadUnitFile. loadBattle reuses them as battle enemies,
     * so fields changed in battle carry over and state 99 restores them.
     */
    private Monster[] units = null;

    public Npc[] npcs = null;

    /**
     * Current party in join order. A new game fills it with leadHero, hero1 and hero2,
     * addPartyMember appends, and the battle cleanup trims it back to partyLimit.
     */
    public static Unit[] party = null;

    public Unit hero1 = null;

    public Unit leadHero = null;

    public Unit hero2 = null;

    /**
     * Enemy levels for the next battle, one per enemy. loadBattle sizes Battle.enemies from it, so
     * it has to be set before battleState reaches 2.
     */
    public byte[] enemyIds = null;

    /**
     * The party member the player controls. The camera follows it, triggers test its tile, and the
     * '0' key hands control to the next member.
     */
    public static Unit activeUnit = null;

    private short loadIndex = 0;

    private short unitCount = 0;

    public short[] unitStats;

    /**
     * One tag per monster, read first in each monster's record of the enemy file. currentUnitTag
     * returns the tag of the monster that started the current battle.
     */
    private short[] unitPositions;

    public short npcCount = 0;

    /**
     * Story scripts of the current map, read by loadEventFile. Indices below eventCount are
     * checked on normal ticks, and indices from eventCount up only on a tick where eventRestart is
     * set.
     */
    private ScriptRunner[] events = null;

    /**
     * Story progress values. Index 0 is the main chapter counter: a new game sets it to 1, values
     * of 38 and up disable the menus and the mail icon, and 100 starts the ending text. Event
     * script conditions compare the other indices.
     */
    public short[] storyFlags = null;

    public short eventIndex = 0;

    /**
     * Number of events in the normal range, read as the last short of the event file. It splits
     * events into the normal set and the restart set.
     */
    private short eventCount = 0;

    public boolean inEvent = false;

    /**
     * When set, the next trigger search looks only at events from eventCount to the end, and map
     * exits are skipped for that tick. It is cleared after each search.
     */
    public boolean eventRestart = false;

    /**
     * Height factor of the black bars drawn at the top and bottom of the map view, 3 pixels per
     * unit. A new game stores -1, which resetEventState turns into 10, so the first map opens with
     * 30-pixel bars.
     */
    public byte shakeOffset = 0;

    /**
     * While set, the map view is painted fully black. A new game sets it; the pause-menu return to
     * the main menu clears it.
     */
    public boolean screenCovered = false;

    /**
     * Messages shown during an event. paint updates them each frame, drops finished ones, and
     * empties the queue when the event ends or a map loads.
     */
    public Vector messageQueue = null;

    public TextUtil textHelper = null;

    /**
     * Map exit table, one row per exit. Columns 0 to 5 are three entry tiles as (row, col) pairs,
     * 6 the destination map, 7 and 8 the destination row and column, 9 the facing, and 10 a
     * cooldown that counts down each tick before the exit can fire.
     */
    public short[][] triggers = null;

    public Graphics graphics = null;

    public PathFinder pathFinder = new PathFinder();

    public boolean unusedFlag = false;

    /**
     * Battle sub-state of state 7: 0 none, 1 requested by a monster touching the hero, 2 loading,
     * 3 intro, 4 start, 5 running, 6 to 11 the end and result screens, 99 cleanup back to the map.
     */
    public static short battleState = 0;

    public static boolean inBattleMenu = false;

    public static boolean inDialog = false;

    public static boolean inPauseMenu = false;

    /**
     * Fifteen ints of packed flags, read and written by getFlag and setFlag in 1-bit or 2-bit
     * fields. A new game, a lost battle and a return to the main menu clear them all.
     */
    public int[] flagBanks = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0};

    /**
     * Map view mode, toggled by '#'. The direction keys scroll the camera instead of moving the
     * hero, and paint adds the mini map.
     */
    private boolean inMoveMode = false;

    public static byte unusedByte = 0;

    /**
     * Counts run() passes and wraps to 0 at 10000. Blinking carets and prompts use its remainder.
     */
    public static int tickCounter = 0;

    /**
     * Counts repaints from 0 to 7 and wraps. The defeat text slides only on even values.
     */
    public static int repaintCounter = 0;

    public static boolean returnFlag;

    public static boolean savingLock = false;

    public MenuScreen dialogView = null;

    /**
     * Index in units of the monster that started the battle, or -1. currentUnitTag uses it, and
     * the end-of-battle screen hides that monster.
     */
    public static int activeIndex = -1;

    /**
     * Main menu entries, picked by index in state 6: 0 new game, 1 load, 2
     * ScreenManager.openMoreGames, 3 help, 4 about, 5 story text, 6 state 52.
     */
    private String[] mainMenuItems = {
            "\u65b0\u7684\u5192\u9669", "\u8bfb\u53d6\u5b58\u6863", "\u66f4\u591a\u6e38\u620f",
            "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e", "\u4e0a\u90e8\u7b80\u4ecb", "\u9000\u51fa\u6e38\u620f"};

    /**
     * Save slot that the save reading and loading helpers work on. State 15 steps it through 0 to
     * 4, and the archive screen sets it before loading.
     */
    public static int selectedSave = 0;

    /**
     * Five save slots of two strings each. Column 0 is compared with the same literal that
     * formatDate returns on failure to detect an unused slot and is drawn as the second line;
     * column 1 is drawn after the slot number.
     */
    public static String[][] archiveSlots = new String[5][2];

    /**
     * Cursor shared by the main menu (0 to 6) and the pause menu (0 to 2). handlePauseSelection
     * resets it for the main menu after each pause choice.
     */
    byte menuCursor = 0;

    private String[] currentTextLines = null;

    /**
     * Text of menu entry 5. It is wrapped to a ten-character column and shown by drawAbout in
     * state 30.
     */
    private String storyText = "\u8fd1\u65e5\uff0c\u6606\u4ed1\u5927\u96fe\u5f25\u6f2b\uff0c\u6c14\u8c61\u5f02\u5e38\uff0c\u9884\u793a\u6606\u4ed1\u5c06\u6709\u5927\u7684\u52ab\u96be\u3002\u7f16\u5916\u5f1f\u5b50\u7687\u752b\u9e9f\uff0c\u81ea\u5e7c\u5728\u6606\u4ed1\u7531\u517b\u7236\u65b9\u826e\u629a\u517b\u957f\u5927\uff0c\u6574\u65e5\u6e38\u624b\u597d\u95f2\u3002\u4e00\u65e5\u5728\u5c71\u4e0b\u8bc6\u5f97\u5c06\u519b\u5973\u513f\u6e29\u96c5\uff0c\u5f97\u77e5\u5979\u6b32\u524d\u5f80\u6606\u4ed1\u62dc\u89c1\u5e08\u7236\u5e38\u9707\u957f\u8001\uff0c\u4fbf\u4e00\u540c\u524d\u5f80\u3002\u4e8c\u4eba\u89c1\u5230\u638c\u95e8\u6e05\u9633\uff0c\u5f97\u77e5\u6e05\u9633\u5df2\u6d3e\u5e38\u9707\u5e26\u9886\u5f1f\u5b50\u4e0b\u5c71\u63a2\u660e\u5404\u79cd\u5f02\u8c61\u7f18\u7531\uff0c\u7687\u752b\u9e9f\u3001\u6e29\u96c5\u4e8c\u4eba\u968f\u5373\u8ffd\u8d76\u5e38\u9707\uff0c\u9014\u4e2d\u9047\u5230\u6e29\u67d4\u7684\u67f3\u83f2\u70df\uff0c\u4e09\u4eba\u76f8\u4f34\u6765\u5230\u77ff\u6d1e\u4e2d\uff0c\u53d1\u73b0\u5e38\u9707\u53ca\u5f1f\u5b50\u4e2d\u4e86\u4e13\u95e8\u9488\u5bf9\u6606\u4ed1\u5f1f\u5b50\u7684\u7634\u6c14\uff0c\u5e38\u9707\u4e34\u7ec8\u524d\u8bf4\u51fa\u4e86\u8fd9\u662f\u4e0e\u6606\u4ed1\u6709\u6781\u6df1\u51a4\u4ec7\u7684\u5b64\u72ec\u957f\u8001\uff0c\u52fe\u7ed3\u5996\u738b\u88ad\u65e5\u8bbe\u4e0b\u7684\u9634\u8c0b\u3002\u7687\u752b\u9e9f\u8fd4\u56de\u6606\u4ed1\uff0c\u628a\u4ece\u5996\u754c\u670b\u53cb\u661f\u797a\u90a3\u91cc\u5f97\u77e5\u7684\u5168\u90e8\u544a\u77e5\u638c\u95e8\u6e05\u9633\uff0c\u6e05\u9633\u5f97\u77e5\u5996\u738b\u88ad\u65e5\u6b63\u5728\u6253\u901a\u9b54\u754c\u58c1\u8981\u6bc1\u706d\u6606\u4ed1\u7684\u6d88\u606f\uff0c\u65e0\u5948\u53ea\u80fd\u6d3e\u51fa\u8fd9\u4e2a\u4e0d\u52a1\u6b63\u4e1a\u7684\u975e\u6606\u4ed1\u5f1f\u5b50\u53bb\u963b\u6b62\u5b64\u72ec\u548c\u88ad\u65e5\u7684\u9634\u8c0b\u3002\u7687\u752b\u9e9f\u3001\u6e29\u96c5\u3001\u67f3\u83f2\u70df\u4e09\u4eba\u518d\u6b21\u6765\u5230\u4e86\u77ff\u6d1e\u4e2d\uff0c\u9762\u5bf9\u5371\u9669\u7687\u752b\u9e9f\u7a81\u7136\u4e0d\u7531\u63a7\u5236\u7684\u53d8\u6362\u6210\u4e86\u72fc\u8eab\u2026\u2026";

    /**
     * Step counter shared by the startup loader (state 15), the map and save loader (state 9) and
     * loadBattle. Only one of them runs at a time, and each resets it to 0 when it finishes.
     */
    private static short loadingStepCounter = 0;

    /**
     * 0 when state 9 enters a map from currentMapId, 1 when it restores a save from pendingMapId.
     * The save path puts it back to 0 at step 90.
     */
    public byte loadMode = 0;

    /**
     * Point the view centres on; centerView passes it to Camera.setPosition. It follows activeUnit
     * each tick, and moveCameraToward walks it step by step.
     */
    public int cameraX = 0;

    public int cameraY = 0;

    public static Animation maoqiuSet;

    public static Image[] maoqiuFrames;

    public static Animation skillIceSet;

    public static Image[] iceFrames;

    public static Animation effectWoundedSet;

    public static Image[] woundedFrames;

    public static Animation effectHuoSet;

    public static Image[] huoFrames;

    public static Animation huangSet;

    public static Animation huiSet;

    public static Image[] huiFrames;

    public static Image[] huangFrames;

    public static Animation xuSet;

    public static Image[] xuFrames;

    public static Animation leiSet;

    public static Image[] leiFrames;

    public static Animation shuiliaoWeaponsSet;

    public static Image[] shuiliaoFrames;

    public static Animation huoSet;

    public static Image[] huoFrameSet;

    public static Animation npcSet;

    public static Image[] npcFrames;

    /**
     * Frame counter for the end-of-battle screens (battleState 6, 7 and 8), reset to 0 when each
     * of them ends.
     */
    private static short battleCounter = 0;

    /**
     * Party facings saved at battle start and restored by state 99. It has room for three, so the
     * party may not be longer than that when a battle starts.
     */
    private byte[] savedDirections;

    /**
     * Layout order of party members in battle: index order 0 for one member, 1,0 for two and 1,0,2
     * for three.
     */
    public static short[] partyOrder;

    /**
     * Horizontal offsets of the three black covers that slide right to reveal the lines of the
     * Battle.lost screen. All three reset to 0 once the last passes the screen width.
     */
    private int battleSlideA = 0;

    private int battleSlideB = 0;

    private int battleSlideC = 0;

    /**
     * Full-screen ARGB buffer for the darkening overlay of the Battle.lost screen. It exists only
     * between frames 1 and 17 of that screen.
     */
    private int[] battleFrameBuffer = null;

    private boolean dummyFlag = false;

    /**
     * Help overlay opened from the pause menu. inPauseMenu stays set under it, so closing help
     * goes back to the pause menu; its keys are handled in run().
     */
    private boolean inHelpMenu = false;

    private byte helpCursor = 0;

    /**
     * Absolute save slot under the cursor on the archive screen, 0 to MenuScreen.slotCount - 1.
     */
    private byte archiveCursor = 0;

    public static Image mapImage = null;

    public static Image mapImage2 = null;

    public static Image keyImage = null;

    public static Image triangleImage = null;

    private static Image mailImage = null;

    /**
     * Lines of the about screen (state 12), drawn six at a time by drawAbout.
     */
    private String[] gameInfoLines = {
            "\u6606\u4ed1\u5947\u4fa0\u4f20\u4e8c", "1.0.0",
            "星火游戏\u7248\u6743\u6240\u6709\uff0c",
            "\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c\u3002",
            "星火游戏\u662f星火网\u65d7",
            "\u4e0b\u77e5\u540d\u624b\u673a\u6e38\u620f\u54c1\u724c\u3002",
            "",
            "星火网", "(Nasdaq: XMPL)",
            "\u662f\u4e2d\u56fd\u624b\u673a\u5a31\u4e50\u5148\u950b",
            "\u95e8\u6237\u548c\u4e2d\u56fd\u9886\u5148\u76842.5",
            "G\u65e0\u7ebf\u589e\u503c\u670d\u52a1\u63d0\u4f9b\u5546",
            "www.xinghuo.example",
            "\u5ba2\u670d\u7535\u8bdd\uff1a", "010-55550100",
            "service@xinghuo.example", ""
    };

    /**
     * First visible line of drawAbout and drawHelp. Both limit it to the list length minus the
     * page size.
     */
    private int textScroll = 0;

    /**
     * Lines drawAbout shows at once. A longer list scrolls and gets arrow hints.
     */
    private int visibleLines = 6;

    private String[] storyLines = {
            "\u8bb2\u8ff0\u4e86\u7ea0\u7ed3\u5728\u6606\u4ed1\u4ed9", "\u5883\u4e0e\u5996\u754c\u4e4b\u95f4\uff0c\u8d2f\u7a7f",
            "\u51e1\u4eba\u4e0e\u5996\u602a\u4e24\u4ee3\u6069\u6028", "\u60c5\u4ec7\u7684\u6545\u4e8b\u3002"};

    private String[] helpLinesTwo = {
            "\u63a7\u5236\u4e3b\u89d2\u5e26\u9886\u961f\u53cb\u6218", "\u5996\u9b54\uff0c\u95ef\u8ff7\u5bab\uff0c\u62ef\u6551",
            "\u6606\u4ed1\uff0c\u63a2\u6c42\u4e3b\u89d2\u8eab\u4e16", "\u4e4b\u8c1c\u3002"};

    private String[] gameMenuItems = {
            "\u7cfb\u7edf\u754c\u9762", "\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2 \uff1a",
            "\u5411\u4e0a\u9009\u62e9", "\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8 \uff1a",
            "\u5411\u4e0b\u9009\u62e9", "\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4 \uff1a",
            "\u5411\u5de6\u9009\u62e9", "\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6 \uff1a",
            "\u5411\u53f3\u9009\u62e9", "\u5de6\u8f6f\u952e/\u56db\u5411\u952e\u7684\u4e2d\u95f4",
            "\u786e\u8ba4\u952e/\u6570\u5b57\u952e5\uff1a\u786e\u5b9a", "\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de",
            "", "\u6e38\u620f\u754c\u9762", "\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2 \uff1a",
            "\u5411\u4e0a\u79fb\u52a8", "\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8 \uff1a",
            "\u5411\u4e0b\u79fb\u52a8", "\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4 \uff1a",
            "\u5411\u5de6\u79fb\u52a8", "\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6 \uff1a",
            "\u5411\u53f3\u79fb\u52a8", "\u56db\u5411\u952e\u7684\u4e2d\u95f4\u786e\u8ba4\u952e",
            "/\u6570\u5b57\u952e5 \uff1a", "\u5f00\u542f\u5bf9\u8bdd", "#\u952e\uff1a\u5f00\u542f/\u5173\u95ed\u5730\u56fe",
            "\u5de6\u8f6f\u952e\uff1a\u8c03\u51fa\u4e3b\u83dc\u5355",
            "\u53f3\u8f6f\u952e\uff1a\u8c03\u51fa\u89d2\u8272\u83dc\u5355", "", "\u5730\u56fe\u754c\u9762",
            "\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2 \uff1a", "\u5411\u4e0a\u79fb\u52a8",
            "\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8 \uff1a", "\u5411\u4e0b\u79fb\u52a8",
            "\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4 \uff1a", "\u5411\u5de6\u79fb\u52a8",
            "\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6 \uff1a", "\u5411\u53f3\u79fb\u52a8"};

    /**
     * Lines drawHelp shows at once. Only lists longer than this scroll.
     */
    private int helpPageSize = 6;

    private String[] helpTabs = {"\u7b80\u4ecb", "\u89c4\u5219", "\u8bf4\u660e"};

    private Level currentLevel = null;

    public static int downloadResult = 0;

    /**
     * Text shown in state 14 once storyFlags[0] reaches 100, wrapped to the same ten-character
     * column.
     */
    private String finalStoryText = "\u5996\u738b\u88ad\u65e5\uff0c\u88ab\u4e00\u4e2a\u81ea\u79f0\u5927\u4ed9\u7684\uff0c\u7687\u752b\u9e9f\u6253\u8d25\uff0c\u4eba\u95f4\u53c8\u91cd\u5f52\u4e86\u5b81\u9759\uff0c\u800c\u6211\u4eec\u7684\u4e3b\u4eba\u516c\uff0c\u53c8\u8fc7\u4e0a\u4e86\u60a0\u95f2\u7684\u65e5\u5b50\u3002\u800c\u4e00\u573a\u66f4\u5927\u7684\u9634\u8c0b\u2026\u2026\u5374\u5728\u7b49\u7740\u4ed6\u2026\u2026";

    private String[] popupLines = null;

    /**
     * Lines scrolled upward in state 24, which then goes back to the main menu.
     */
    private String[] creditLines = {
            "\u6e38\u620f\u8bbe\u8ba1", "白鹭", "青松", "",
            "\u7a0b\u5e8f\u8bbe\u8ba1", "云朵", "石榴", "海风", "竹影", "",
            "\u7f8e\u672f\u8bbe\u8ba1", "晨星", "秋叶", "山泉", "",
            "\u6e38\u620f\u6d4b\u8bd5", "春雨", "夏荷", "", "\u5de5\u5177",
            "冬雪", "", "", "\u5f00\u53d1\u5de5\u4f5c\u5ba4\u603b\u7ecf\u7406", "Robin", "",
            "\u76d1\u5236", "Falcon", "", "", "\u5236\u4f5c\u4eba", "山泉"};

    /**
     * Index of the line being uncovered by the line-by-line text reveal; lines below it stay
     * covered.
     */
    private int helpScrollOffset = 0;

    /**
     * Frames into revealing the current line, 0 to 10. It also sets how far the cover has slid
     * right, in character widths.
     */
    private int scrollCounter = 0;

    /**
     * Vertical position of the first line of the upward-scrolling text. It starts at 200 and
     * resets to 200 each time a scroll ends.
     */
    private int scrollY = 200;

    private Image logoImage0 = null;

    private Image logoImage1 = null;

    private int logoFrame = 0;

    /**
     * Frames shown on the logo screen (state 3), reset when the screen ends.
     */
    private static int logoTimer = 0;

    private static Image logoImage = null;

    private static Image pushImage = null;

    /**
     * Blink phase of the title hint: drawn for four frames, hidden on the fifth.
     */
    private static int pushBlink = 0;

    /**
     * Record ID typed on the soft keyboard of state 32, up to ten characters.
     */
    private StringBuffer recordIdBuffer = new StringBuffer();

    /**
     * Row height and column width in pixels of the soft keyboard grid that the cursor moves over.
     */
    private int idRowHeight = 12;

    private int idColWidth = 13;

    private int idCursorRow = 0;

    private int idCursorCol = 0;

    public static boolean downloadOk = false;

    /**
     * Soft keyboard keys in row-major order, 4 rows of 10, indexed by col + row * 10. Index 30
     * deletes and 38 sends; the cursor never rests on 31 or 39 because those cells belong to the
     * same two-cell keys.
     */
    private String[] idCharTable = {
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
            "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
            "\u5220", "\u9664", "U", "V", "W", "X", "Y", "Z", "\u53d1", "\u9001"};

    private Image keyboardImage = null;

    /**
     * Lines scrolled up on the map screen at the start of a new game, before the map is shown.
     */
    private String[] introStoryText = {
            "\u7687\u752b\u9e9f\u4e34\u5371\u53d7\u547d", "\u4e0e\u7f8e\u5973\u6e29\u96c5\u67f3\u83f2\u70df",
            "\u5bfb\u8bbf\u6606\u4ed1\u4eba\u95f4\u7b49\u5730", "\u63a2\u5bfb\u51fa\u73b0\u5996\u6c14\u7684\u7f18\u7531",
            "\u800c\u5176\u4e2d\u9047\u5230\u7684\u5947\u4e8b", "\u5373\u5c06\u4e3a\u60a8\u5c55\u5f00\u2026\u2026"
    };

    private String[] currentCommandLines = null;

    /**
     * True while the new-game intro scrolls. paint draws the text instead of the map, and the
     * pause key and hideNotify pausing are skipped.
     */
    private boolean playingIntro = false;

    /**
     * Stores the singleton and MIDlet, fixes the layout size, measures the font and starts in
     * state 51, a ScreenManager screen.
     */
    public MainCanvas(MIDlet midlet) {
        setFullScreenMode(true);
        instance = this;
        MainCanvas.midlet = midlet;
        screenWidth = 176;
        screenHeight = 208;
        // Font.getFont(0, 0, 8) is the system face, plain style, small size. One wide character
        // gives the text width unit.
        charWidth = (byte) (font = Font.getFont(0, 0, 8)).charWidth('国');
        fontHeight = (byte) font.getHeight();
        setState((byte) 51);
    }

    /**
     * Draws the current state and also advances its logic, since menus, loaders and battle screens
     * read keys and change state here, one step per repaint. Overlays are drawn after the state:
     * the help overlay replaces everything, and the pause menu clears the screen and draws over
     * it.
     */
    protected final void paint(Graphics g) {
        graphics = g;
        g.setFont(font);
        clearScreen(g);
        switch (getState()) {
            // Logo screen. The first image shows until the timer reaches 10, the second from 10
            // on, and after 40 frames the images are dropped and state 15 starts the resource
            // loading.
            case 3: {
                logoTimer++;
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (logoImage0 == null) {
                    logoImage0 = SpriteUtil.loadImage("/logo_0.png");
                    logoImage1 = SpriteUtil.loadImage("/logo_1.png");
                }
                if (logoImage0 != null && logoFrame == 0) {
                    g.drawImage(logoImage0, screenWidth >> 1, screenHeight >> 1, 3);
                }
                if (logoFrame == 1 && logoImage1 != null) {
                    g.drawImage(logoImage1, screenWidth >> 1, screenHeight >> 1, 3);
                }
                // Between 10 and 35 the break skips the end check. Above 35 the frame stays 1
                // until the timer passes 40.
                if (logoTimer >= 10 && logoTimer <= 35) {
                    logoFrame = 1;
                    break;
                }
                if (logoTimer > 40) {
                    logoImage0 = null;
                    logoImage1 = null;
                    logoFrame = 0;
                    logoTimer = 0;
                    setState((byte) 15);
                }
                break;
            }
            // Title screen with the cover image and a blinking hint. Key bit 17 or select goes to
            // the main menu and frees both images, which state 15 loaded at step 12.
            case 5: {
                g.drawImage(logoImage, 0, 0, 0);
                g.setColor(16777215);
                // blink the "press key" hint
                if (pushBlink == 4) {
                    pushBlink = 0;
                } else {
                    g.drawImage(pushImage, screenWidth >> 1, screenHeight - 30, 17);
                    pushBlink++;
                }
                // consumeKey clears all key bits when it returns true, so at most one of these key
                // tests can succeed in a frame.
                if (!consumeKey(17) && !isSelectPressed()) {
                    break;
                }
                setState((byte) 6);
                logoImage = null;
                pushImage = null;
                break;
            }
            // Main menu. It shows one entry at a time between two arrows that move by one pixel on
            // the blink, and left/right keys cycle through the seven entries.
            case 6: {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // The arrow sits at x 50 or 51 from each edge, so the blink shifts it one pixel.
                if (dialogView.blink(MenuScreen.blinkCounter, 2)) {
                    SpriteUtil.drawRegion(g, MenuScreen.arrowImage, screenWidth - 50, screenHeight - 55, 0, SpriteUtil.rotRight);
                    SpriteUtil.drawRegion(g, MenuScreen.arrowImage, 50 - MenuScreen.arrowImage.getWidth(), screenHeight - 55, 0, SpriteUtil.rotLeft);
                } else {
                    SpriteUtil.drawRegion(g, MenuScreen.arrowImage, screenWidth - 51, screenHeight - 55, 0, SpriteUtil.rotRight);
                    SpriteUtil.drawRegion(g, MenuScreen.arrowImage, 51 - MenuScreen.arrowImage.getWidth(), screenHeight - 55, 0, SpriteUtil.rotLeft);
                }
                g.setColor(-1);
                // Entry 2 is drawn red and the others white; the test compares references, which
                // works because the array holds the same literal.
                if (mainMenuItems[menuCursor] == "\u66f4\u591a\u6e38\u620f") {
                    g.setColor(16711680);
                } else {
                    g.setColor(16777215);
                }
                g.drawString(mainMenuItems[menuCursor], screenWidth >> 1, screenHeight - 60, 17);
                // Select or bit 17 activates the entry. Otherwise LEFT or '4' moves the cursor
                // back and RIGHT or '6' forward.
                if (!consumeKey(17) && !isSelectPressed()) {
                    if (!consumeKey(10) && !consumeKey(4)) {
                        if (!consumeKey(12) && !consumeKey(6)) {
                            break;
                        }
                        clearKeys();
                        menuCursor++;
                        // skip "load game" when every save slot is empty
                        if (menuCursor == 1 && archiveSlots[0][0].equals("\u7a7a") && archiveSlots[1][0].equals("\u7a7a")
                                && archiveSlots[2][0].equals("\u7a7a") && archiveSlots[3][0].equals("\u7a7a")
                                && archiveSlots[4][0].equals("\u7a7a")) {
                            menuCursor++;
                        }
                        // menuCursor is a byte; going past entry 6 wraps to 0.
                        if (menuCursor > mainMenuItems.length - 1) {
                            menuCursor = 0;
                        }
                        break;
                    }
                    clearKeys();
                    menuCursor--;
                    // Moving back onto entry 1 with all five slots unused skips on to entry 0, in
                    // the same way moving forward skips from 0 to 2.
                    if (menuCursor == 1 && archiveSlots[0][0].equals("\u7a7a") && archiveSlots[1][0].equals("\u7a7a")
                            && archiveSlots[2][0].equals("\u7a7a") && archiveSlots[3][0].equals("\u7a7a")
                            && archiveSlots[4][0].equals("\u7a7a")) {
                        menuCursor--;
                    }
                    // Moving back from entry 0 wraps to entry 6.
                    if (menuCursor < 0) {
                        menuCursor = (byte) (mainMenuItems.length - 1);
                    }
                    break;
                }
                // Keys are cleared before the action so that the chosen screen does not see the
                // same press again.
                clearKeys();
                switch (menuCursor) {
                    // New game: resets packed and story flags, starts on map 1 with the intro
                    // text, drops the old party so state 9 builds a new one, and goes to the
                    // download prompt of state 31.
                    case 0:
                        downloadOk = false;
                        for (short k = 0; k < flagBanks.length; k++) {
                            flagBanks[k] = 0;
                        }
                        loadingStepCounter = 0;
                        // -1 asks resetEventState to open the first map with 30-pixel letterbox
                        // bars.
                        shakeOffset = -1;
                        screenCovered = true;
                        Camera.stateCode = 0;
                        storyFlags[0] = 1;
                        currentMapId = 1;
                        playingIntro = true;
                        currentCommandLines = introStoryText;
                        party = null;
                        leadHero = null;
                        hero2 = null;
                        hero1 = null;
                        dialogView.reset();
                        setState((byte) 31);
                        break;
                    // Opens the archive screen with the two-row window and the cursor at the top.
                    case 1:
                        archiveCursor = 0;
                        MenuScreen.listTop = 0;
                        MenuScreen.listCursor = 0;
                        setState((byte) 23);
                        break;
                    case 2:
                        ScreenManager.getInstance();
                        ScreenManager.openMoreGames();
                        break;
                    case 3:
                        setState((byte) 11);
                        helpCursor = 0;
                        break;
                    case 4:
                        currentTextLines = gameInfoLines;
                        setState((byte) 12);
                        textScroll = 0;
                        break;
                    case 5:
                        // The story text is wrapped to a ten-character column and shown by
                        // drawAbout in state 30.
                        currentTextLines = SpriteUtil.wrapText(storyText, charWidth * 10, 0);
                        setState((byte) 30);
                        break;
                    case 6:
                        setState((byte) 52);
                        break;
                    default:
                        break;
                }
                break;
            }
            // Map and battle screen. When the battle menu is open only it is drawn. Otherwise the
            // map (or the intro text) is drawn while battleState is below 2, then the battle
            // screen for the current battleState, the trade dialog, and the corner icons.
            case 7:
                if (inBattleMenu) {
                    dialogView.paintMenu(g);
                    return;
                }
                if (battleState < 2) {
                    // During the new-game intro the upward scroll replaces the map. When it ends
                    // it sets state 7 again and clears playingIntro.
                    if (playingIntro) {
                        drawScrollingText(g, currentCommandLines, 0, 20, screenWidth, screenHeight - 40, (byte) 7);
                    } else {
                        Camera.getInstance().paint(g);
                        if (inMoveMode) {
                            Camera.getInstance().paintMiniMap(g);
                        }
                        // The label box is charWidth * length + 10 wide at x 2, and the name is
                        // centred in it: a 4-character name with charWidth 12 gives a 58-pixel box
                        // and centre x 34. getMapName returns null for unlisted ids, so
                        // currentMapId must be one it knows.
                        int labelWidth = charWidth * getMapName(currentMapId).length() + 10;
                        g.setColor(77, 58, 49);
                        g.fillRect(2, 11, getMapName(currentMapId).length() * charWidth + 10, fontHeight + 2);
                        g.setColor(16767884);
                        g.drawString(getMapName(currentMapId), 5 + labelWidth / 2, 13, 17);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // Letterbox bars shakeOffset * 3 pixels tall at the top and bottom.
                        if (shakeOffset > 0) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, shakeOffset * 3);
                            g.fillRect(0, screenHeight - shakeOffset * 3, screenWidth, shakeOffset * 3);
                        }
                        if (screenCovered) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                        }
                        // While an event runs, its messages animate and the script takes one step
                        // per frame. Stepping and the event's end handling wait while the pause
                        // menu is open.
                        if (inEvent) {
                            // Walked backwards so that removeElementAt does not shift an unvisited
                            // message.
                            for (int i = messageQueue.size() - 1; i >= 0; i--) {
                                Message message;
                                (message = (Message) messageQueue.elementAt(i)).update(inPauseMenu);
                                if (message.finished) {
                                    messageQueue.removeElementAt(i);
                                }
                            }
                            if (!inPauseMenu) {
                                // The script may end itself by clearing inEvent; the queue is then
                                // emptied so that no message outlives its event.
                                events[eventIndex].step();
                                if (!inEvent) {
                                    messageQueue.removeAllElements();
                                }
                                // Keys are cleared after each step, so a key press is seen by at
                                // most one step.
                                clearKeys();
                            }
                        } else if (storyFlags[0] == 100) {
                            // Chapter value 100 shows the ending text in state 14, wrapped to the
                            // ten-character column; from there it goes to credits and back to the
                            // main menu.
                            if (!inPauseMenu) {
                                popupLines = TextUtil.wrapText(finalStoryText, charWidth * 10, 0);
                                System.out.println(popupLines);
                                setState((byte) 14);
                            }
                        }
                    }
                }
                // Battle presentation by battleState. State 1 waits one frame so the map is drawn
                // once more, state 2 loads, and the rest draw Battle and move between stages.
                if (battleState != 0) {
                    switch (battleState) {
                        case 1:
                            battleState = 2;
                            break;
                        case 2:
                            loadBattle(g);
                            break;
                        // Intro: Battle updates and paints its intro while black bands cover the
                        // screen for five frames, then it goes to state 4.
                        case 3:
                            Battle.getInstance().updateIntro();
                            Battle.getInstance().paint(g);
                            // closing curtain before the fight starts
                            if (Battle.introFrame++ < 5) {
                                int step = Battle.introFrame;
                                g.setClip(0, 0, screenWidth, screenHeight);
                                // band is 208 / 2 / 4 = 26. At step 1 the top cover ends at y 78
                                // and the bottom one starts at 130, leaving a 52-pixel gap; from
                                // step 4 the gap spans the whole screen.
                                int band = screenHeight / 2 / 4;
                                g.setColor(0);
                                g.fillRect(0, 0, screenWidth, screenHeight / 2 - step * band);
                                g.fillRect(0, screenHeight / 2 + step * band, screenWidth, screenHeight);
                                break;
                            }
                            Battle.introFrame = 0;
                            battleState = 4;
                            break;
                        // One frame that paints, sets Battle's phase to 1 and moves to the running
                        // state 5, where run() drives the fight.
                        case 4:
                            Battle.getInstance().paint(g);
                            Battle.setPhase((byte) 1);
                            battleState = 5;
                            break;
                        case 5:
                            Battle.getInstance().paint(g);
                            break;
                        // End-of-battle banner: the screen is blacked out with one centred line.
                        // The monster that started the fight is hidden, the effect animations are
                        // freed on the first frame, and from the second frame on, once
                        // Battle.isReady(3), rewards are collected and state 8 shows them.
                        case 6: {
                            Battle.getInstance().paint(g);
                            // Keeping Battle.hitCount at 30 leaves that many ticks after the
                            // battle before a monster can start another, because run() counts it
                            // down and contact needs it at 0.
                            Battle.hitCount = 30;
                            if (units != null && activeIndex >= 0) {
                                units[activeIndex].visible = false;
                            }
                            if (!inPauseMenu) {
                                battleCounter++;
                            }
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.setColor(16777215);
                            g.drawString("\u6218\u6597\u80dc\u5229", screenWidth >> 1, screenHeight >> 1, 17);
                            // These animations are loaded in steps 3 to 7 of loadBattle for every
                            // fight, so nulling them here frees the memory until the next battle.
                            switch (battleCounter) {
                                case 1:
                                    if (effectWoundedSet != null) {
                                        effectWoundedSet = null;
                                        woundedFrames = null;
                                    }
                                    if (leiSet != null) {
                                        leiSet = null;
                                        leiFrames = null;
                                    }
                                    if (effectHuoSet != null) {
                                        effectHuoSet = null;
                                        huoFrames = null;
                                    }
                                    if (huoSet != null) {
                                        huoSet = null;
                                        huoFrameSet = null;
                                    }
                                    if (skillIceSet != null) {
                                        skillIceSet = null;
                                        iceFrames = null;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (battleCounter > 1 && Battle.getInstance().isReady(3)) {
                                Battle.getInstance().collectRewards();
                                Battle.getInstance().endBattle();
                                battleState = 8;
                                battleCounter = 0;
                            }
                            clearKeys();
                            break;
                        }
                        // Screen for Battle.lost. The view darkens in four steps, three text lines
                        // are revealed by sliding covers, and it ends on any key or after 70
                        // frames, going to cleanup state 99.
                        case 7: {
                            Battle.getInstance().paint(g);
                            battleCounter++;
                            short frame = battleCounter;
                            // The buffer is allocated only before frame 18; from frame 18 the lost
                            // branch nulls it.
                            if (battleFrameBuffer == null && frame < 18) {
                                battleFrameBuffer = new int[screenWidth * screenHeight];
                            }
                            // From frame 2 the screen is cleared behind the overlay, and the text
                            // line only becomes visible once the overlay is opaque.
                            if (frame >= 2 && Battle.lost) {
                                g.setColor(0);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                                g.drawString("\u6218\u6597\u5931\u8d25", screenWidth >> 1, screenHeight >> 1, 17);
                            }
                            // The three lines appear at frames 18, 26 and 36. Each starts under a
                            // 110-pixel black cover that then slides right.
                            if (Battle.lost) {
                                if (frame >= 18) {
                                    battleFrameBuffer = null;
                                    g.setColor(0);
                                    g.fillRect(0, 0, screenWidth, screenHeight);
                                    g.setColor(16642505);
                                    g.drawString("\u5e38\u5728\u6c5f\u6e56\u8d70", screenWidth >> 1, (screenHeight >> 1) - 50,
                                            17);
                                    g.setColor(0);
                                    g.fillRect((screenWidth >> 1) - 30 + battleSlideA, (screenHeight >> 1) - 50, 110, 20);
                                }
                                if (frame >= 26) {
                                    g.setColor(16642505);
                                    g.drawString("\u54ea\u6709\u4e0d\u5931\u624b", (screenWidth >> 1) + 20,
                                            (screenHeight >> 1) - 30, 17);
                                    g.setColor(0);
                                    g.fillRect((screenWidth >> 1) + 20 - 30 + battleSlideB, (screenHeight >> 1) - 30, 110, 20);
                                }
                                if (frame >= 36) {
                                    g.setColor(16642505);
                                    g.drawString("\u8bf7\u91cd\u65b0\u6765\u8fc7", screenWidth >> 1, screenHeight >> 1, 17);
                                    g.setColor(0);
                                    g.fillRect((screenWidth >> 1) - 30 + battleSlideC, screenHeight >> 1, 110, 20);
                                }
                            }
                            // The slides reset once the last cover is past the right edge, which
                            // also happens after frame 52 sets them all to screenWidth.
                            if (battleSlideC > screenWidth) {
                                battleSlideA = 0;
                                battleSlideB = 0;
                                battleSlideC = 0;
                            }
                            // darken the screen step by step with a translucent overlay
                            if (frame == 10) {
                                // The overlay is black with alpha 0x40, 0x80 and 0xC0 and then
                                // fully opaque at frames 10, 12, 14 and 16. Between those frames
                                // the last fill is drawn again.
                                for (int i = battleFrameBuffer.length - 1; i >= 0; i--) {
                                    battleFrameBuffer[i] = 1073741824;
                                }
                            } else if (frame == 12) {
                                for (int i = battleFrameBuffer.length - 1; i >= 0; i--) {
                                    battleFrameBuffer[i] = Integer.MIN_VALUE;
                                }
                            } else if (frame == 14) {
                                for (int i = battleFrameBuffer.length - 1; i >= 0; i--) {
                                    battleFrameBuffer[i] = -1073741824;
                                }
                            } else if (frame == 16) {
                                for (int i = battleFrameBuffer.length - 1; i >= 0; i--) {
                                    battleFrameBuffer[i] = -16777216;
                                }
                            }
                            // drawRGB with processAlpha true blends the buffer over the battle
                            // picture. The buffer is screenWidth pixels per row.
                            if (battleFrameBuffer != null) {
                                g.drawRGB(battleFrameBuffer, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
                            }
                            // Each cover moves one character width every other repaint, starting
                            // at frames 18, 30 and 42 for the three lines.
                            if (battleCounter >= 18 && repaintCounter % 2 == 0) {
                                battleSlideA += charWidth;
                            }
                            if (battleCounter >= 30 && repaintCounter % 2 == 0) {
                                battleSlideB += charWidth;
                            }
                            if (battleCounter >= 42 && repaintCounter % 2 == 0) {
                                battleSlideC += charWidth;
                            }
                            // At frame 52 all covers are pushed off so the full text shows until
                            // the screen ends.
                            if (battleCounter >= 52) {
                                battleSlideA = screenWidth;
                                battleSlideB = screenWidth;
                                battleSlideC = screenWidth;
                            }
                            // anyKeyPressed clears the keys it reports, so the cleanup state does
                            // not see this press.
                            if (anyKeyPressed() || battleCounter > 70) {
                                battleCounter = 0;
                                battleSlideA = 0;
                                battleSlideB = 0;
                                battleSlideC = 0;
                                battleState = 99;
                            }
                            Battle.hitCount = 30;
                            break;
                        }
                        // Rewards: Battle is forced to phase 58 and painted, and after six frames
                        // the reward panel is drawn on top. Leaving this state is handled outside
                        // this class.
                        case 8:
                            battleCounter++;
                            Battle.setPhase((byte) 58);
                            Battle.getInstance().paint(g);
                            if (battleCounter > 6) {
                                Battle.getInstance().paintRewards(g);
                            }
                            break;
                        case 9:
                            battleCounter = 0;
                            Battle.getInstance().paint(g);
                            break;
                        case 10:
                            battleCounter = 0;
                            Battle.getInstance().paint(g);
                            break;
                        // Paints the battle with keyImage bobbing by up to two pixels, driven by
                        // tickCounter % 3, and keeps the active unit visible.
                        case 11:
                            battleCounter = 0;
                            Battle.getInstance().paint(g);
                            g.drawImage(keyImage, screenWidth >> 1, 123 + tickCounter % 3, 0);
                            activeUnit.visible = true;
                            break;
                        // Cleanup after any battle: restores the party to map form, resets the
                        // reused map monsters to their roaming sprite, trims temporary party
                        // members, clears Battle's per-fight state and either returns to the map
                        // or, if Battle.lost, to the main menu with story progress cleared.
                        case 99: {
                            for (short k = 0; k < party.length; k++) {
                                party[k].setPhase((byte) 0);
                                party[k].applyFrameForDirection();
                            }
                            for (short k = 0; k < party.length; k++) {
                                // Facings saved at loadBattle step 0 are restored and the array
                                // released.
                                party[k].direction = savedDirections[k];
                            }
                            savedDirections = null;
                            // Members left at 0 hp come back with 1 hp and lose guarding and
                            // poison. Members not following the leader are hidden again on the
                            // map.
                            for (short k = 0; k < party.length; k++) {
                                if (party[k].hp <= 0) {
                                    party[k].hp = 1;
                                }
                                party[k].guarding = false;
                                party[k].poisoned = false;
                                party[k].setPhase((byte) 0);
                                party[k].applyFrameForDirection();
                                if (!party[k].following) {
                                    party[k].visible = false;
                                }
                                party[k].selected = false;
                                party[k].targetIndex = -1;
                            }
                            // The same Monster objects are the map monsters, so their status
                            // timers, level, sprite layout and size are put back to map values.
                            // The loop also sets Battle.mode to 0 unless it is 1.
                            for (short k = 0; k < Battle.enemies.length; k++) {
                                Monster enemy;
                                (enemy = Battle.enemies[k]).actionCount = 0;
                                for (short n = 0; n < enemy.statusTimers.length; n++) {
                                    enemy.statusTimers[n] = 0;
                                }
                                enemy.level = -1;
                                enemy.spriteCols = 6;
                                enemy.spriteRows = 5;
                                enemy.spriteBase = 43;
                                enemy.animation = maoqiuSet;
                                enemy.frames = maoqiuFrames;
                                enemy.initSprite();
                                enemy.sizeIndex = 1;
                                enemy.setPhase((byte) 1);
                                enemy.setDirection((byte) 2);
                                enemy.applyFrameForDirection();
                                if (Battle.mode != 1) {
                                    Battle.mode = 0;
                                }
                            }
                            // Members beyond partyLimit are removed from the end, one per pass.
                            for (int length = party.length; length > partyLimit; length--) {
                                party = SpriteUtil.removeAt(party, party.length - 1);
                            }
                            // After this battleState is 0, so the next frame is a normal map
                            // frame.
                            Battle.getInstance().offset = -300;
                            Battle.round = 0;
                            Battle.getInstance().actionQueue = null;
                            Battle.busy = false;
                            Battle.getInstance().selection = -1;
                            Battle.getInstance();
                            Battle.turn = 0;
                            battleCounter = 0;
                            battleState = 0;
                            Battle.enemies = null;
                            // Battle.lost: back to the main menu with the cursor on entry 1 if one
                            // of the first four slots is used, else entry 0, and with heroes,
                            // story flags and packed flags reset.
                            if (Battle.lost) {
                                setState((byte) 6);
                                if (archiveSlots[0][0].equals("\u7a7a") && archiveSlots[1][0].equals("\u7a7a")
                                        && archiveSlots[2][0].equals("\u7a7a") && archiveSlots[3][0].equals("\u7a7a")) {
                                    menuCursor = 0;
                                } else {
                                    menuCursor = 1;
                                }
                                currentMapId = 0;
                                leadHero = null;
                                hero1 = null;
                                hero2 = null;
                                inPauseMenu = false;
                                for (short k = 0; k < storyFlags.length; k++) {
                                    storyFlags[k] = 0;
                                }
                                for (short k = 0; k < flagBanks.length; k++) {
                                    flagBanks[k] = 0;
                                }
                                Battle.lost = false;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                // The trade dialog is drawn over the map or battle.
                if (inDialog) {
                    dialogView.paintDialog(g);
                }
                // Corner icons appear only with no overlay open and no battle. The mail icon also
                // needs map control: no map mode, event or save in progress, and a chapter value
                // below 38.
                if (!inPauseMenu && !inBattleMenu && !inDialog && battleState < 1) {
                    g.drawImage(triangleImage, 0, screenHeight - triangleImage.getHeight(), 0);
                    if (!inMoveMode && !inEvent && !savingLock && storyFlags[0] < 38) {
                        g.drawImage(mailImage, screenWidth - mailImage.getWidth(), screenHeight - mailImage.getHeight(), 0);
                    }
                }
                break;
            // Map loader, one step per frame so that the bar and percentage update. Mode 0 enters
            // map currentMapId; mode 1 restores the save in selectedSave. Step values run to 100,
            // so the percentage equals the step. Any exception is printed and the same step is
            // tried again next frame.
            case 9: {
                try {
                    clearScreen(g);
                    if (keyboardImage != null) {
                        keyboardImage = null;
                    }
                    g.setColor(14594641);
                    g.drawRect(18, screenHeight - 40, 143, 8);
                    g.setColor(16711680);
                    // Bar width is step * 140 / 100, for example 140 * 50 / 100 = 70 pixels at
                    // step 50, capped at 140.
                    if (loadingStepCounter * 140 / 100 < 140) {
                        g.fillRect(20, screenHeight - 38, loadingStepCounter * 140 / 100, 5);
                    } else {
                        g.fillRect(20, screenHeight - 38, 140, 5);
                    }
                    g.setColor(14059336);
                    if (loadingStepCounter * 100 / 100 < 100) {
                        g.drawString("\u52a0\u8f7d\u4e2d " + loadingStepCounter * 100 / 100 + "%", screenWidth >> 1, screenHeight - 43 - fontHeight, 17);
                    } else {
                        g.drawString("\u52a0\u8f7d\u4e2d 100%", screenWidth >> 1, screenHeight - 43 - fontHeight, 17);
                    }
                    // loadMode 0: entering a map; loadMode 1: loading a saved game
                    if (loadMode == 0) {
                        // The camera cache and Battle's action queue are cleared on every frame of
                        // a mode-0 load, not just once.
                        Camera.getInstance();
                        Camera.resetCache();
                        Battle.getInstance().actionQueue = null;
                        // The step order matters. Event state is reset before the story file is
                        // read, the map and exit files are loaded before the view is computed,
                        // tiles come after the map id is set, and units and NPCs are placed before
                        // the draw list and camera use them.
                        switch (loadingStepCounter) {
                            case 0:
                                loadingStepCounter = 1;
                                break;
                            case 1:
                                // Clears the running event, the restart flag and the letterbox
                                // value before the new map's events are read.
                                resetEventState();
                                loadingStepCounter = 10;
                                break;
                            case 10:
                                events = null;
                                loadStoryFile(currentMapId);
                                loadingStepCounter = 20;
                                break;
                            case 20: {
                                units = null;
                                npcs = null;
                                // Units and NPCs are dropped before the map loads so that nothing
                                // from the old map is kept in the new draw list.
                                loadMapFile(currentMapId);
                                Camera.getInstance();
                                Camera.loadExitMap("/exit_" + currentMapId + ".dat");
                                loadingStepCounter = 30;
                                break;
                            }
                            case 30:
                                Camera.getInstance().initLoad();
                                Camera.getInstance().computeView();
                                loadingStepCounter = 40;
                                break;
                            case 40: {
                                // Tiles are always reloaded, but Camera.rebuild runs only when
                                // setMapId changed Camera.mapVersion.
                                short oldVersion = Camera.getInstance().mapVersion;
                                Camera.getInstance().setMapId(currentMapId);
                                Camera.getInstance().loadTiles();
                                if (oldVersion != Camera.getInstance().mapVersion) {
                                    Camera.getInstance().rebuild();
                                }
                                loadingStepCounter = 50;
                                break;
                            }
                            case 50: {
                                Camera.getInstance();
                                Camera.advance();
                                loadingStepCounter = 60;
                                break;
                            }
                            case 60:
                                npcCount = 0;
                                npcs = null;
                                unitCount = 0;
                                // Only maps 1, 7, 8 and 25 have an enemy file. On other maps
                                // unitCount stays 0 and units keeps the null set at step 20, so no
                                // monsters roam.
                                if (currentMapId == 1 || currentMapId == 25 || currentMapId == 7 || currentMapId == 8) {
                                    loadUnitFile("/enemy_" + currentMapId + ".dat");
                                }
                                loadNpcData(currentMapId);
                                effects = null;
                                loadIndex = 0;
                                loadingStepCounter = 70;
                                break;
                            case 70:
                                // A party exists only after the first load of a new game. Then the
                                // three heroes are made with party slots 0, 1 and 2, the leader
                                // takes control and is the only one following, and partyLimit
                                // becomes 3.
                                if (leadHero == null) {
                                    party = new Unit[3];
                                    partyLimit = 3;
                                    leadHero = new Unit();
                                    leadHero.colorIndex = 0;
                                    hero1 = new Unit();
                                    hero1.partySlot = 1;
                                    hero2 = new Unit();
                                    hero2.partySlot = 2;
                                    leadHero.configure((short) 0, 4, 10, 12, (byte) 2);
                                    hero1.configure((short) 1, 5, 8, 12, (byte) 3);
                                    hero2.configure((short) 2, 5, 8, 12, (byte) 3);
                                    activeUnit = leadHero;
                                    leadHero.following = true;
                                    party[0] = leadHero;
                                    party[1] = hero1;
                                    party[2] = hero2;
                                }
                                loadingStepCounter = 80;
                                break;
                            case 80:
                                buildDrawList();
                                messageQueue.removeAllElements();
                                loadingStepCounter = 90;
                                break;
                            case 90:
                                // The camera starts on the controlled hero; its tile is recomputed
                                // from its pixel position first so that exits and triggers test
                                // the right tile.
                                cameraX = activeUnit.posX;
                                cameraY = activeUnit.posY;
                                activeUnit.updateTilePosition();
                                centerView();
                                loadingStepCounter = 100;
                                break;
                            // Last step: garbage collection after the load, cleared block flags on
                            // the hero, cleared keys, and the map state; the counter is back at 0
                            // for the next loader.
                            case 100:
                                System.gc();
                                activeUnit.blockedFlag = false;
                                activeUnit.blocked2 = false;
                                clearKeys();
                                setState((byte) 7);
                                loadingStepCounter = 0;
                                clearKeys();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // Mode 1, restoring a save. The save is read into party, items, flags, map and
                    // events first, then the map files for pendingMapId are loaded in the same
                    // order as mode 0.
                    switch (loadingStepCounter) {
                        case 0:
                            loadingStepCounter = 1;
                            break;
                        case 1:
                            Camera.getInstance().locked = 0;
                            resetEventState();
                            loadingStepCounter = 10;
                            break;
                        case 10:
                            // All four reads use the slot in selectedSave, which the archive
                            // screen set.
                            SpriteUtil.readSaveSlot();
                            SpriteUtil.loadSaveParty();
                            SpriteUtil.loadSaveItems();
                            SpriteUtil.loadSaveFlags();
                            loadingStepCounter = 20;
                            break;
                        case 20:
                            SpriteUtil.loadSaveMap();
                            SpriteUtil.loadSaveEvents();
                            loadingStepCounter = 30;
                            break;
                        case 30:
                            events = null;
                            messageQueue.removeAllElements();
                            loadingStepCounter = 40;
                            break;
                        case 40:
                            // The map loaded is pendingMapId, which loadSaveMap is expected to
                            // fill; currentMapId is only replaced at step 90, after everything has
                            // loaded.
                            loadStoryFile(pendingMapId);
                            units = null;
                            npcs = null;
                            loadingStepCounter = 50;
                            break;
                        case 50: {
                            loadMapFile(pendingMapId);
                            Camera.getInstance();
                            Camera.loadExitMap("/exit_" + pendingMapId + ".dat");
                            loadingStepCounter = 60;
                            break;
                        }
                        case 60:
                            Camera.getInstance().initLoad();
                            Camera.getInstance().computeView();
                            loadingStepCounter = 65;
                            break;
                        case 65: {
                            short oldVersion = Camera.getInstance().mapVersion;
                            Camera.getInstance().setMapId(pendingMapId);
                            // Tiles are reloaded and the view rebuilt only if the map version
                            // changed or Camera.stateCode is 4, and the code is then cleared.
                            if (oldVersion != Camera.getInstance().mapVersion || Camera.stateCode == 4) {
                                Camera.stateCode = 0;
                                Camera.getInstance().loadTiles();
                                Camera.getInstance().rebuild();
                            }
                            loadingStepCounter = 70;
                            break;
                        }
                        case 70: {
                            Camera.getInstance();
                            Camera.advance();
                            loadingStepCounter = 75;
                            break;
                        }
                        case 75:
                            npcCount = 0;
                            npcs = null;
                            unitCount = 0;
                            if (pendingMapId == 1 || pendingMapId == 25 || pendingMapId == 7 || pendingMapId == 8) {
                                loadUnitFile("/enemy_" + pendingMapId + ".dat");
                            }
                            loadNpcData(pendingMapId);
                            loadingStepCounter = 80;
                            break;
                        case 80:
                            effects = null;
                            loadIndex = 0;
                            // The saved party goes back into place after the map is ready and
                            // before the draw list is built from it.
                            SpriteUtil.restoreParty();
                            loadingStepCounter = 85;
                            break;
                        case 85:
                            buildDrawList();
                            cameraX = activeUnit.posX;
                            cameraY = activeUnit.posY;
                            activeUnit.updateTilePosition();
                            centerView();
                            loadingStepCounter = 90;
                            break;
                        case 90:
                            // Committing the map id and returning to mode 0 makes later map exits
                            // use the normal path.
                            currentMapId = pendingMapId;
                            loadMode = 0;
                            loadingStepCounter = 100;
                            break;
                        case 100:
                            System.gc();
                            activeUnit.blockedFlag = false;
                            activeUnit.blocked2 = false;
                            clearKeys();
                            setState((byte) 7);
                            loadingStepCounter = 0;
                            clearKeys();
                            break;
                        default:
                            break;
                    }
                    break;
                } catch (Exception exception) {
                    // A failed step is only printed; the counter is not advanced, so the same step
                    // runs again next frame.
                    exception.printStackTrace();
                    break;
                }
            }
            // Help screen from the main menu. LEFT/'4' and RIGHT/'6' switch among the three tabs
            // and reset the scroll, UP/'2' and DOWN/'8' scroll, and bit 18 returns to the menu.
            // The overlay version of this screen has the same keys in run().
            case 11:
                drawHelp(g);
                if (consumeKey(10) || consumeKey(4)) {
                    this.textScroll = 0;
                    this.helpCursor--;
                    if (this.helpCursor < 0)
                        this.helpCursor = 2;
                }
                if (consumeKey(12) || consumeKey(6)) {
                    this.textScroll = 0;
                    this.helpCursor++;
                    if (this.helpCursor > 2)
                        this.helpCursor = 0;
                }
                if (consumeKey(11) || consumeKey(2)) {
                    this.textScroll--;
                    if (this.textScroll < 0)
                        this.textScroll = 0;
                }
                // The scroll limit is taken from gameMenuItems for every tab, but only the third
                // tab is long enough to scroll; a 38-line list would stop at 32.
                if (consumeKey(13) || consumeKey(8)) {
                    this.textScroll++;
                    if (this.textScroll > this.gameMenuItems.length - this.helpPageSize)
                        this.textScroll = this.gameMenuItems.length - this.helpPageSize;
                }
                // Leaving resets tab and scroll so the screen reopens at the first tab.
                if (consumeKey(18)) {
                    this.helpCursor = 0;
                    this.textScroll = 0;
                    setState((byte) 6);
                }
                break;
            case 12:
                drawAbout(g);
                break;
            // Ending text on black, revealed line by line. The reveal switches to credits when
            // done, and bit 17 opens the pause menu meanwhile.
            case 14:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawScrollingText(g, popupLines, 10, 10, (byte) 24);
                g.drawImage(triangleImage, 0, screenHeight -
                        triangleImage.getHeight(), 0);
                break;
            // Startup loader, run once after the logo. It loads sprite sets, interface images,
            // item and role tables, the save slot headers, the menu view and effect sets, one step
            // per frame, and goes to the title screen at step 62.
            case 15: {
                try {
                    clearScreen(g);
                    g.setColor(14594641);
                    g.drawRect(18, screenHeight - 40, 143, 8);
                    g.setColor(16711680);
                    // The bar uses step * 140 / 62 pixels and the text step * 100 / 62 percent: at
                    // step 31 that is 70 pixels and 50 percent.
                    if (loadingStepCounter * 140 / 62 < 140) {
                        g.fillRect(20, screenHeight - 38, loadingStepCounter * 140 / 62, 5);
                    } else {
                        g.fillRect(20, screenHeight - 38, 140, 5);
                    }
                    g.setColor(14059336);
                    if (loadingStepCounter * 100 / 62 < 100) {
                        g.drawString("\u52a0\u8f7d\u4e2d " + loadingStepCounter * 100 / 62 + "%", screenWidth >> 1, screenHeight - 43 - fontHeight, 17);
                    } else {
                        g.drawString("\u52a0\u8f7d\u4e2d 100%", screenWidth >> 1, screenHeight - 43 - fontHeight, 17);
                    }
                    // Steps skip values (3 to 5, 22 to 28, 28 to 40, 40 to 56); the jumps only
                    // change how far the bar moves per frame. Empty steps give the bar extra
                    // frames.
                    switch (loadingStepCounter) {
                        case 0:
                            if (maoqiuSet == null) {
                                // Each asset is loaded only when its field is still null, so
                                // returning to this loader does not load it twice.
                                maoqiuFrames = Animation.loadFrames(maoqiuSet = Animation.load("/maoqiu.ct"), "maoqiu", "f");
                            }
                            if (keyImage == null)
                                keyImage = SpriteUtil.loadPackedImage("/ui.pkg", "5key_1_1.png");
                            if (triangleImage == null)
                                triangleImage = SpriteUtil.loadPackedImage("/ui.pkg", "sanjiao_1_1.png");
                            if (mailImage == null)
                                mailImage = SpriteUtil.loadPackedImage("/ui.pkg", "youjian_1_1.png");
                            if (mapImage == null)
                                mapImage = SpriteUtil.loadPackedImage("/ui.pkg", "map_07_1_1.png");
                            if (mapImage2 == null)
                                mapImage2 = SpriteUtil.loadPackedImage("/ui.pkg", "map_08_1_1.png");
                            loadingStepCounter = 1;
                            break;
                        case 1:
                            if (liaoriSet == null) {
                                characterFrames = Animation.loadFrames(liaoriSet = Animation.load("/liaori.ct"), "liaori", "l");
                            }
                            if (musicImage == null)
                                musicImage = SpriteUtil.loadPackedImage("/ui.pkg", "music_on-off_1.png");
                            loadingStepCounter = 2;
                            break;
                        case 2:
                            if (Battle.selectImage == null)
                                Battle.selectImage = SpriteUtil.loadPackedImage("/ui.pkg", "select_1_1.png");
                            // Item and role tables go onto the Inventory singleton and Inventory
                            // statics. Later screens read them, so this step must finish before
                            // the game starts.
                            Inventory.getInstance().itemStats = SpriteUtil.loadData("/roledata/zhuangbei.dat");
                            Inventory.getInstance().craftStats = SpriteUtil.loadData("/roledata/daoju.dat");
                            Inventory.getInstance().itemNames = Inventory.loadTable("/roledata/zhuangbei_string.dat");
                            Inventory.getInstance().craftNames = Inventory.loadTable("/roledata/daoju_string.dat");
                            Inventory.orderNames = Inventory.loadTable("/roledata/RoleMoFa_string.dat");
                            Inventory.rewards = SpriteUtil.loadData("/roledata/xiaoguo.dat");
                            loadingStepCounter = 3;
                            break;
                        case 3:
                            if (npcSet == null) {
                                npcFrames = Animation.loadFrames(npcSet = Animation.load("/NPC.ct"), "NPC", "n");
                            }
                            loadingStepCounter = 5;
                            break;
                        case 5:
                            if (Battle.digitImage == null)
                                Battle.digitImage = SpriteUtil.loadPackedImage("/ui.pkg", "xiaoshuzi_1_1.png");
                            // Story flags, the message queue and the text helper are created here.
                            // The main menu's new-game action writes storyFlags[0], so the menu
                            // depends on this step.
                            this.storyFlags = new short[10];
                            this.messageQueue = new Vector();
                            this.textHelper = new TextUtil();
                            loadingStepCounter = 6;
                            break;
                        case 6:
                            loadingStepCounter = 7;
                            break;
                        case 7:
                            // read the headers of all five save slots
                            selectedSave = 0;
                            SpriteUtil.readSaveSlot();
                            selectedSave = 1;
                            SpriteUtil.readSaveSlot();
                            selectedSave = 2;
                            SpriteUtil.readSaveSlot();
                            selectedSave = 3;
                            SpriteUtil.readSaveSlot();
                            selectedSave = 4;
                            SpriteUtil.readSaveSlot();
                            // Each readSaveSlot call works on whichever slot selectedSave names,
                            // so the index is set before each call and left at 0 afterwards.
                            selectedSave = 0;
                            loadingStepCounter = 8;
                            break;
                        case 8:
                            loadingStepCounter = 9;
                            break;
                        case 9:
                            loadingStepCounter = 10;
                            break;
                        case 10:
                            loadingStepCounter = 11;
                            break;
                        case 11:
                            if (Battle.keyHintImage == null)
                                Battle.keyHintImage = SpriteUtil.loadPackedImage("/ui.pkg", "anjian_1_1.png");
                            loadingStepCounter = 12;
                            break;
                        case 12:
                            // Title images are used by state 5, which frees them when the main
                            // menu opens.
                            if (logoImage == null) logoImage = SpriteUtil.loadImage("/fengmian.io");
                            if (pushImage == null) pushImage = SpriteUtil.loadImage("/push.io");
                            loadingStepCounter = 13;
                            break;
                        case 13:
                            loadingStepCounter = 14;
                            break;
                        case 14:
                            loadingStepCounter = 15;
                            break;
                        case 15:
                            Battle.roleStats = SpriteUtil.loadData("/roledata/RoleProperties.dat");
                            Battle.enemyStats = SpriteUtil.loadData("/roledata/EnemyProperties.dat");
                            Battle.dropTable = SpriteUtil.loadData("/roledata/diaobao.dat");
                            loadingStepCounter = 16;
                            break;
                        case 16:
                            Inventory.fashionTable = SpriteUtil.loadData("/roledata/RoleFashu.dat");
                            loadingStepCounter = 20;
                            break;
                        case 20:
                            // The menu view is created here; the main menu, the archive, help and
                            // about screens call it for blinking, so none of them may run before
                            // this step.
                            this.dialogView = new MenuScreen(screenWidth, screenHeight, charWidth, fontHeight);
                            MenuScreen.loadImages();
                            loadingStepCounter = 21;
                            break;
                        case 21:
                            huangFrames = Animation.loadFrames(huangSet = Animation.load("/huang.ct"), "huang", "n");
                            xuFrames = Animation.loadFrames(xuSet = Animation.load("/xu.ct"), "xu", "x");
                            loadingStepCounter = 22;
                            break;
                        case 22:
                            loadingStepCounter = 28;
                            break;
                        case 28:
                            huiFrames = Animation.loadFrames(huiSet = Animation.load("/hui.ct"), "hui", "f");
                            loadingStepCounter = 40;
                            break;
                        case 40:
                            shuiliaoFrames = Animation.loadPackFrames(shuiliaoWeaponsSet = Animation.load("/shuiliao.ct"), "/shuiliao.pkg", "f");
                            loadingStepCounter = 56;
                            break;
                        case 56:
                            // Falls back to the packed frames only if step 0 did not already load
                            // this set.
                            if (maoqiuSet == null) {
                                maoqiuFrames = Animation.loadPackFrames(maoqiuSet = Animation.load("/maoqiu.ct"), "/maoqiu.pkg", "f");
                            }
                            loadingStepCounter = 60;
                            break;
                        case 60:
                            loadingStepCounter = 62;
                            break;
                        default:
                            break;
                    }
                    // At step 62 the counter is reset for the next loader and the title screen
                    // starts with the menu cursor on entry 0.
                    if (loadingStepCounter == 62) {
                        System.gc();
                        loadingStepCounter = 0;
                        this.menuCursor = 0;
                        setState((byte) 5);
                    }
                    // Keys pressed during loading are dropped.
                    clearKeys();
                    break;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    break;
                }
            }
            // Archive screen for choosing a save to load.
            case 23:
                archiveScreen(g);
                break;
            // Credits scroll upward and then return to the main menu, clearing heroes and story
            // flags.
            case 24:
                drawScrollingText(g, creditLines, 0, 20, screenWidth, screenHeight - 40, (byte) 6);
                break;
            case 30:
                drawAbout(g);
                break;
            // Download prompt shown at the start of a new game.
            case 31:
                drawSaveConfirm(g);
                break;
            // Record ID entry on a 4-by-10 soft keyboard. The direction keys move the cursor with
            // wrap-around, select or bit 17 presses the key under it, and bit 18 goes back to the
            // prompt.
            case 32: {
                MenuScreen.drawBackground(g);
                MenuScreen.drawPanel(g, 14, screenHeight / 4 - 15, screenWidth - 29, 30);
                MenuScreen.drawPanel(g, 9, (screenHeight >> 1) - 8, screenWidth - 19, 64);
                g.setColor(16767884);
                g.drawString("\u8bf7\u8f93\u5165\u4e0a\u90e8\u8bb0\u5f55ID\u53f7", screenWidth >> 1, 5, 17);
                g.setColor(0);
                // Below ten characters a caret blinks, hidden when tickCounter is a multiple of 4.
                if (recordIdBuffer.length() < 10) {
                    if (tickCounter % 4 != 0) {
                        g.drawString("ID: " + recordIdBuffer + "_", 20, screenHeight / 4 - 10, 0);
                    } else {
                        g.drawString("ID: " + recordIdBuffer, 20, screenHeight / 4 - 10, 0);
                    }
                } else {
                    g.drawString("ID: " + recordIdBuffer, 20, screenHeight / 4 - 10, 0);
                }
                if (keyboardImage == null) {
                    keyboardImage = SpriteUtil.loadImage("/ruanjianpan.png");
                }
                g.drawImage(keyboardImage, screenWidth >> 1, 100, 17);
                // Cursor at x = 23 + col * 13 and y = 104 + row * 12 - 9 for the 208-pixel screen;
                // row 2, column 4 gives (75, 119).
                SpriteUtil.drawRegion(g, MenuScreen.arrowImage, 23 + idCursorCol * idColWidth, (screenHeight >> 1) + idCursorRow * idRowHeight - 9, 0, SpriteUtil.rotCursor);
                // the last keyboard row has two-cell keys at columns 0-1 and 8-9
                if (consumeKey(10) || consumeKey(4)) {
                    // Moving left from column 0 wraps to the end of the row above, and row 0 wraps
                    // to row 3. From (0, 0) the cursor goes to column 9 of row 3 and then to 8,
                    // the send key.
                    idCursorCol--;
                    if (idCursorRow == 3 && (idCursorCol == 1 || idCursorCol == 9)) {
                        idCursorCol--;
                    }
                    if (idCursorCol < 0) {
                        idCursorCol = 9;
                        idCursorRow--;
                        if (idCursorRow < 0) {
                            idCursorRow = 3;
                        }
                        if (idCursorRow == 3 && (idCursorCol == 1 || idCursorCol == 9)) {
                            idCursorCol--;
                        }
                    }
                }
                // Moving right past column 9 wraps to column 0 of the next row. In row 3, column 8
                // moves to 9, is pushed to 10 and wraps to (row 0, column 0).
                if (consumeKey(12) || consumeKey(6)) {
                    idCursorCol++;
                    if (idCursorRow == 3 && (idCursorCol == 1 || idCursorCol == 9)) {
                        idCursorCol++;
                    }
                    if (idCursorCol > 9) {
                        idCursorCol = 0;
                        idCursorRow++;
                        if (idCursorRow > 3) {
                            idCursorRow = 0;
                        }
                        if (idCursorRow == 3 && (idCursorCol == 1 || idCursorCol == 9)) {
                            idCursorCol--;
                        }
                    }
                }
                // Rows wrap from 0 to 3; landing in row 3 on column 1 or 9 moves the cursor onto 0
                // or 8.
                if (consumeKey(11) || consumeKey(2)) {
                    idCursorRow--;
                    if (idCursorRow < 0) {
                        idCursorRow = 3;
                    }
                    if (idCursorRow == 3 && (idCursorCol == 1 || idCursorCol == 9)) {
                        idCursorCol--;
                    }
                }
                if (consumeKey(13) || consumeKey(8)) {
                    // Down wraps from row 3 to 0 with the same row-3 adjustment.
                    idCursorRow++;
                    if (idCursorRow > 3) {
                        idCursorRow = 0;
                    }
                    if (idCursorRow == 3 && (idCursorCol == 1 || idCursorCol == 9)) {
                        idCursorCol--;
                    }
                }
                if (isSelectPressed() || consumeKey(17)) {
                    // Index 30 deletes the last character, 38 sends, and any other index appends
                    // its table entry while fewer than ten are typed.
                    if (idCursorCol + idCursorRow * 10 == 30) {
                        if (recordIdBuffer != null && recordIdBuffer.length() > 0) {
                            recordIdBuffer.deleteCharAt(recordIdBuffer.length() - 1);
                        }
                    } else if (idCursorCol + idCursorRow * 10 == 38) {
                        // Sending needs exactly ten characters. With fewer the break leaves the
                        // case, which also skips the back key for this frame.
                        if (recordIdBuffer.length() < 10) {
                            break;
                        }
                        // The ID is copied to Level.recordId and a new Level is started. State 33
                        // then waits for downloadResult to leave 0.
                        downloadResult = 0;
                        Level.recordId = recordIdBuffer + "";
                        currentLevel = new Level();
                        currentLevel.start();
                        setState((byte) 33);
                    } else if (recordIdBuffer.length() < 10) {
                        recordIdBuffer.append(idCharTable[idCursorCol + idCursorRow * 10]);
                    }
                }
                // Back returns to the download prompt.
                if (consumeKey(18)) {
                    setState((byte) 31);
                }
                break;
            }
            // Waiting screen that polls downloadResult every frame: 0 keeps waiting, 1 marks the
            // download good and goes to state 34, and any other value marks it failed and goes to
            // state 35.
            case 33: {
                MenuScreen.drawBackground(g);
                if (downloadResult == 0) {
                    g.setColor(16767884);
                    g.drawString("\u6570\u636e\u4e0b\u8f7d\u4e2d\u2026\u2026", screenWidth >> 1, (screenHeight >> 1) - 40, 17);
                    break;
                }
                if (downloadResult == 1) {
                    downloadOk = true;
                    setState((byte) 34);
                    break;
                }
                downloadOk = false;
                setState((byte) 35);
                break;
            }
            case 34:
                drawDownloadDone(g);
                break;
            case 35:
                drawDownloadFailed(g);
                break;
            // States 50 to 53 are drawn by ScreenManager, which also decides where they lead.
            case 50:
                ScreenManager.getInstance().drawSecond(g);
                break;
            case 51:
                ScreenManager.getInstance().drawFirst(g);
                break;
            case 52:
                ScreenManager.getInstance().drawThird(g);
                break;
            case 53:
                ScreenManager.getInstance().drawFourth(g);
                break;
            default:
                break;
        }
        // The help overlay is drawn last and alone, hiding the pause menu that is still open under
        // it.
        if (inHelpMenu) {
            drawHelp(g);
            return;
        }
        // The pause menu blacks out the frame, so the game picture drawn above is not seen while
        // paused.
        if (inPauseMenu) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawPauseMenu(g);
            g.setColor(16777215);
            MenuScreen.drawBack(g, 0, screenHeight - fontHeight - 3, 0);
            MenuScreen.drawFrameBox(g, screenWidth - 3 - 2 * charWidth, screenHeight - fontHeight - 3, 0);
        }
    }

    /**
     * Main loop. While this thread is the current gameThread it counts down Battle.hitCount,
     * handles help or pause input when those are open, otherwise runs the map and battle logic for
     * state 7, then repaints synchronously and sleeps out the rest of the 80-unit frame.
     */
    public final void run() {
        while (this.gameThread == Thread.currentThread()) {
            long startTime = Battle.now();
            // Grace counter after a battle; monsters can start a fight only at 0.
            if (Battle.hitCount > 0)
                Battle.hitCount--;
            if (++tickCounter >= 10000)
                tickCounter = 0;
            // While help is open nothing else updates; only the tab, the scroll and bit 18 to
            // close are handled.
            if (inHelpMenu) {
                if (consumeKey(10) || consumeKey(4)) {
                    this.textScroll = 0;
                    this.helpCursor--;
                    if (this.helpCursor < 0)
                        this.helpCursor = 2;
                }
                if (consumeKey(12) || consumeKey(6)) {
                    this.textScroll = 0;
                    this.helpCursor++;
                    if (this.helpCursor > 2)
                        this.helpCursor = 0;
                }
                if (consumeKey(11) || consumeKey(2)) {
                    this.textScroll--;
                    if (this.textScroll < 0)
                        this.textScroll = 0;
                }
                if (consumeKey(13) || consumeKey(8)) {
                    this.textScroll++;
                    if (this.textScroll > this.gameMenuItems.length - this.helpPageSize)
                        this.textScroll = this.gameMenuItems.length - this.helpPageSize;
                }
                if (consumeKey(18)) {
                    this.inHelpMenu = false;
                    this.helpCursor = 0;
                }
            } else if (inPauseMenu) {
                // Pause input: select or bit 17 applies the highlighted choice, bit 18 applies
                // choice 0 to resume, and UP/'2' and DOWN/'8' cycle the cursor through 0 to 2.
                if (!consumeKey(17) && !isSelectPressed()) {
                    if (consumeKey(18)) {
                        this.menuCursor = 0;
                        handlePauseSelection();
                        clearKeys();
                    } else if (consumeKey(11) || consumeKey(2)) {
                        this.menuCursor--;
                        if (this.menuCursor < 0)
                            this.menuCursor = 2;
                        clearKeys();
                    } else if (consumeKey(13) || consumeKey(8)) {
                        this.menuCursor++;
                        if (this.menuCursor > 2)
                            this.menuCursor = 0;
                        clearKeys();
                    }
                } else {
                    handlePauseSelection();
                    clearKeys();
                }
            } else {
                // Only the map state has per-tick logic; all other states are driven from paint.
                switch (state) {
                    case 7: {
                        // During a battle no map logic runs. State 5 ticks party and enemy timers,
                        // state 6 asks Battle to choose and start an action when nothing is
                        // selected, and state 9 updates the result screen.
                        if (battleState > 0) {
                            switch (battleState) {
                                // Each in-battle enemy loses one tick from every running timer. An
                                // enemy in phase 7 returns to phase 4 once its animation finishes,
                                // and one in phase 13 leaves the battle.
                                case 5:
                                    for (int i = 0; i < party.length; i++) {
                                        party[i].battleUpdate();
                                    }
                                    for (int i = 0; i < Battle.enemies.length; i++) {
                                        Monster enemy;
                                        if ((enemy = Battle.enemies[i]).inBattle) {
                                            if (enemy.stateTimer > 0) {
                                                enemy.stateTimer--;
                                            }
                                            if (enemy.effectTimer > 0) {
                                                enemy.effectTimer--;
                                            }
                                            if (enemy.buffTimer > 0) {
                                                enemy.buffTimer--;
                                            }
                                            for (int k = 0; k < enemy.statusTimers.length; k++) {
                                                if (enemy.statusTimers[k] > 0) {
                                                    enemy.statusTimers[k]--;
                                                }
                                            }
                                            switch (enemy.getPhase()) {
                                                case 7:
                                                    if (enemy.animDone) {
                                                        enemy.setPhase((byte) 4);
                                                    }
                                                    break;
                                                case 13:
                                                    if (enemy.animDone) {
                                                        enemy.inBattle = false;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                    Battle.getInstance().updateAnimations();
                                    break;
                                case 6:
                                    if (Battle.getInstance().selection == -1) {
                                        Battle.getInstance().chooseAction();
                                        Battle.getInstance().startAction();
                                    }
                                    break;
                                case 9:
                                    Battle.getInstance().updateVictory();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // With the trade dialog open it receives the tick and nothing else moves.
                        if (inDialog) {
                            dialogView.updateTrade();
                            break;
                        }
                        // Bit 18 opens the party menu only in plain map control: no map mode,
                        // event or save in progress, and a chapter value below 38. The party is
                        // switched to phase 4 to match the menu.
                        if (!inBattleMenu && !inMoveMode && !inEvent && !savingLock && state == 7 &&
                                storyFlags[0] < 38 && consumeKey(18)) {
                            MenuScreen.tabScroll = 0;
                            inBattleMenu = true;
                            this.dialogView.tabIndex = 0;
                            MenuScreen.setState((byte) 99);
                            for (short k = 0; k < party.length; k++) {
                                party[k].setPhase((byte) 4);
                                party[k].applyFrameForDirection();
                            }
                        }
                        if (inBattleMenu) {
                            dialogView.handleInput();
                            break;
                        }
                        // Bit 17 opens the pause menu with its cursor on resume, except during the
                        // intro text.
                        if (consumeKey(17) && !this.playingIntro) {
                            this.menuCursor = 0;
                            inPauseMenu = true;
                            clearKeys();
                            break;
                        }
                        // map view: scroll the map with the direction keys
                        if (this.inMoveMode) {
                            // Map view: held direction keys scroll the camera 13 pixels per tick,
                            // and bit 18, '#' or select leaves it. isKeyPressed does not clear
                            // held bits, so scrolling repeats while a key is held.
                            if (!isKeyPressed(11) && !isKeyPressed(2)) {
                                if (!isKeyPressed(13) && !isKeyPressed(8)) {
                                    if (!isKeyPressed(10) && !isKeyPressed(4)) {
                                        if (!isKeyPressed(12) && !isKeyPressed(6)) {
                                            if (!consumeKey(18) && !consumeKey(16) && !isSelectPressed()) {
                                                break;
                                            }
                                            this.inMoveMode = false;
                                            clearKeys();
                                            break;
                                        }
                                        Camera.getInstance().nudge(13, 0);
                                        break;
                                    }
                                    Camera.getInstance().nudge(-13, 0);
                                    break;
                                }
                                Camera.getInstance().nudge(0, 13);
                                break;
                            }
                            Camera.getInstance().nudge(0, -13);
                            break;
                        }
                        // During an event the script moves the walkers from paint, so this only
                        // keeps the draw order right.
                        if (this.inEvent) {
                            sortDrawables();
                            break;
                        }
                        // Monsters are walked from the last index down. When one starts a battle
                        // its index is stored and the loop stops, so the rest of this tick's
                        // monsters do not move.
                        if (this.unitCount > 0) {
                            for (int i = this.unitCount - 1; i >= 0; i--) {
                                Monster monster;
                                if ((monster = this.units[i]).visible) {
                                    switch (monster.getPhase()) {
                                        case 1: {
                                            // animSpeed delays only the contact and sighting
                                            // checks; movement below still runs while it counts
                                            // down.
                                            if (monster.animSpeed > 0) {
                                                monster.animSpeed--;
                                            } else {
                                                int heroX = activeUnit.posX;
                                                int heroY = activeUnit.posY;
                                                // Contact needs the hero within 16 pixels on both
                                                // axes and no grace ticks left. The monster goes to
                                                // phase 100 and battleState 1 asks paint to start
                                                // loading the battle.
                                                if (Math.abs(heroX - monster.posX) <= 16 && Math.abs(heroY - monster.posY) <= 16
                                                        && Battle.hitCount == 0) {
                                                    monster.setPhase((byte) 100);
                                                    battleState = 1;
                                                } else if (monster.variant != 4 && monster.variant != 3 && Math.abs(heroX - monster.posX) <= 50
                                                        && Math.abs(heroY - monster.posY) <= 50) {
                                                    monster.variant = 3;
                                                    monster.lastFrame = 0;
                                                    monster.applyFrameForDirection();
                                                }
                                            }
                                            // A monster that just started a battle is put back to
                                            // phase 1 at once with a 30-tick delay, so it cannot
                                            // trigger again right after the fight.
                                            if (monster.getPhase() != 1) {
                                                monster.animSpeed = 30;
                                                monster.setPhase((byte) 1);
                                                break;
                                            }
                                            // Movement by variant: 1 idles for three ticks then
                                            // picks one of its three waypoints, 2 walks to that
                                            // waypoint, 3 chases the hero along a path, and 4
                                            // walks back to its waypoint and then idles.
                                            switch (monster.variant) {
                                                case 1: {
                                                    monster.animFrame++;
                                                    if (monster.animFrame >= 3) {
                                                        monster.animFrame = 0;
                                                        monster.variant = 2;
                                                        byte oldTarget = monster.direction2;
                                                        // The next waypoint index is nextRandom() % 3; the
                                                        // frame set is only refreshed when the index
                                                        // changed.
                                                        monster.direction2 = (byte) (SpriteUtil.nextRandom() % 3);
                                                        if (oldTarget != monster.direction2) {
                                                            monster.applyFrameForDirection();
                                                        }
                                                    }
                                                    break;
                                                }
                                                case 2: {
                                                    // Arrival is tested by exact equality, which works
                                                    // because the step below snaps the monster onto the
                                                    // point once it is within one pixel.
                                                    if (monster.posX == monster.directionCounts[monster.direction2][0]
                                                            && monster.posY == monster.directionCounts[monster.direction2][1]) {
                                                        monster.variant = 1;
                                                        monster.animFrame = 0;
                                                        monster.applyFrameForDirection();
                                                        break;
                                                    }
                                                    int distance;
                                                    // The step length is the remaining distance capped
                                                    // at the first radiusTable entry for the monster's
                                                    // size, so it never overshoots the point by more
                                                    // than that cap allows.
                                                    if ((distance = (int) MathUtil.sqrt((monster.directionCounts[monster.direction2][0] - monster.posX)
                                                            * (monster.directionCounts[monster.direction2][0] - monster.posX)
                                                            + (monster.directionCounts[monster.direction2][1] - monster.posY)
                                                            * (monster.directionCounts[monster.direction2][1] - monster.posY)))
                                                            > Walker.radiusTable[monster.sizeIndex][0]) {
                                                        distance = Walker.radiusTable[monster.sizeIndex][0];
                                                    }
                                                    int angle = MathUtil.atan2(monster.directionCounts[monster.direction2][1] - monster.posY,
                                                            monster.directionCounts[monster.direction2][0] - monster.posX);
                                                    // The capped length is split into x and y parts from
                                                    // the angle with MathUtil.sin and MathUtil.cos,
                                                    // scaled down by 4096. The same formula is used for
                                                    // the chase, the return walk, NPC walks and
                                                    // moveCameraToward.
                                                    int stepX = distance * MathUtil.sin(angle * 25736 / 360) / 4096;
                                                    int stepY = -(distance * MathUtil.cos(angle * 25736 / 360) / 4096);
                                                    byte oldDirection = monster.direction;
                                                    // steerToward sets the facing from the step; the
                                                    // frames are only rebuilt when the facing changed.
                                                    monster.steerToward(stepX, stepY);
                                                    if (oldDirection != monster.direction) {
                                                        monster.applyFrameForDirection();
                                                    }
                                                    monster.moveStep((short) stepX, (short) stepY);
                                                    // Snap when within one pixel on both axes, since
                                                    // rounded steps may otherwise never land exactly on
                                                    // the point.
                                                    if (Math.abs(monster.posX - monster.directionCounts[monster.direction2][0]) <= 1
                                                            && Math.abs(monster.posY - monster.directionCounts[monster.direction2][1]) <= 1) {
                                                        monster.posX = monster.directionCounts[monster.direction2][0];
                                                        monster.posY = monster.directionCounts[monster.direction2][1];
                                                    }
                                                    monster.updateTilePosition();
                                                    break;
                                                }
                                                // Chasing lasts 50 ticks, counted in lastFrame;
                                                // after that the monster switches to variant 4 to
                                                // walk back.
                                                case 3: {
                                                    // chase the hero along a freshly computed path
                                                    if (monster.lastFrame >= 50) {
                                                        monster.lastFrame = 0;
                                                        monster.variant = 4;
                                                        break;
                                                    }
                                                    // The path to the hero's tile is recomputed every
                                                    // tenth tick and whenever the current path is used
                                                    // up, so the chase follows a moving hero.
                                                    if (monster.lastFrame % 10 == 0 || monster.frameIndex >= monster.grid.length) {
                                                        monster.grid = instance.pathFinder.findPath(monster.tileCol, monster.tileRow, activeUnit.tileCol, activeUnit.tileRow);
                                                        monster.frameIndex = 0;
                                                    }
                                                    monster.lastFrame++;
                                                    // With no path found the monster waits in place this
                                                    // tick.
                                                    if (monster.grid.length == 0) {
                                                        monster.frameIndex = 0;
                                                        break;
                                                    }
                                                    // Path nodes are tile coordinates; (col << 4) + 8 is
                                                    // the pixel centre of a 16-pixel tile, so tile 3
                                                    // becomes 56.
                                                    int nodeX = (monster.grid[monster.frameIndex][0] << 4) + 8;
                                                    int nodeY = (monster.grid[monster.frameIndex][1] << 4) + 8;
                                                    int distance;
                                                    if ((distance = (int) MathUtil.sqrt((nodeX - monster.posX) * (nodeX - monster.posX)
                                                            + (nodeY - monster.posY) * (nodeY - monster.posY)))
                                                            > Walker.radiusTable[monster.sizeIndex][0]) {
                                                        distance = Walker.radiusTable[monster.sizeIndex][0];
                                                    }
                                                    int angle = MathUtil.atan2(nodeY - monster.posY, nodeX - monster.posX);
                                                    int stepX = distance * MathUtil.sin(angle * 25736 / 360) / 4096;
                                                    int stepY = -(distance * MathUtil.cos(angle * 25736 / 360) / 4096);
                                                    byte oldDirection = monster.direction;
                                                    monster.steerToward(stepX, stepY);
                                                    if (oldDirection != monster.direction) {
                                                        monster.applyFrameForDirection();
                                                    }
                                                    monster.moveStep((short) stepX, (short) stepY);
                                                    // Reaching a node within one pixel snaps onto it and
                                                    // moves on to the next node.
                                                    if (Math.abs(monster.posX - nodeX) <= 1
                                                            && Math.abs(monster.posY - nodeY) <= 1) {
                                                        monster.posX = nodeX;
                                                        monster.posY = nodeY;
                                                        monster.frameIndex++;
                                                    }
                                                    monster.updateTilePosition();
                                                    break;
                                                }
                                                // The return path to the waypoint is computed once,
                                                // on the first tick while lastFrame is 0, and then
                                                // followed node by node.
                                                case 4: {
                                                    // walk back to the current waypoint
                                                    if (monster.lastFrame == 0) {
                                                        monster.lastFrame++;
                                                        PathFinder finder = instance.pathFinder;
                                                        int fromCol = monster.tileCol;
                                                        int fromRow = monster.tileRow;
                                                        Camera.getInstance();
                                                        // The waypoint is stored in pixels and passed
                                                        // through Camera.clampX and clampY before going to
                                                        // the path finder as the goal.
                                                        int toCol = Camera.clampX(monster.directionCounts[monster.direction2][0]);
                                                        Camera.getInstance();
                                                        monster.grid = finder.findPath(fromCol, fromRow, toCol,
                                                                Camera.clampY(monster.directionCounts[monster.direction2][1]));
                                                        monster.frameIndex = 0;
                                                    }
                                                    // With no path lastFrame goes back to 0, so the next
                                                    // tick tries to find one again.
                                                    if (monster.grid.length == 0) {
                                                        monster.frameIndex = 0;
                                                        monster.lastFrame = 0;
                                                        break;
                                                    }
                                                    int nodeX = (monster.grid[monster.frameIndex][0] << 4) + 8;
                                                    int nodeY = (monster.grid[monster.frameIndex][1] << 4) + 8;
                                                    int distance;
                                                    if ((distance = (int) MathUtil.sqrt((nodeX - monster.posX) * (nodeX - monster.posX)
                                                            + (nodeY - monster.posY) * (nodeY - monster.posY)))
                                                            > Walker.radiusTable[monster.sizeIndex][0]) {
                                                        distance = Walker.radiusTable[monster.sizeIndex][0];
                                                    }
                                                    int angle = MathUtil.atan2(nodeY - monster.posY, nodeX - monster.posX);
                                                    int stepX = distance * MathUtil.sin(angle * 25736 / 360) / 4096;
                                                    int stepY = -(distance * MathUtil.cos(angle * 25736 / 360) / 4096);
                                                    byte oldDirection = monster.direction;
                                                    monster.steerToward(stepX, stepY);
                                                    if (oldDirection != monster.direction) {
                                                        monster.applyFrameForDirection();
                                                    }
                                                    monster.moveStep((short) stepX, (short) stepY);
                                                    if (Math.abs(monster.posX - nodeX) <= 1
                                                            && Math.abs(monster.posY - nodeY) <= 1) {
                                                        monster.posX = nodeX;
                                                        monster.posY = nodeY;
                                                        monster.frameIndex++;
                                                        // After the last node the monster returns to idling
                                                        // with all counters cleared.
                                                        if (monster.frameIndex >= monster.grid.length) {
                                                            monster.frameIndex = 0;
                                                            monster.lastFrame = 0;
                                                            monster.variant = 1;
                                                            monster.animFrame = 0;
                                                            monster.applyFrameForDirection();
                                                        }
                                                    }
                                                    monster.updateTilePosition();
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                // Tested after each monster so that the loop stops at the one that
                                // started the battle and its index is kept for the battle code.
                                if (battleState == 1) {
                                    activeIndex = i;
                                    break;
                                }
                            }
                        }
                        // NPCs roam like monsters but only between two points, picked by
                        // nextRandom() % 2, and they check the map for blockage on each axis
                        // before moving.
                        if (this.npcCount > 0) {
                            for (int i = this.npcCount - 1; i >= 0; i--) {
                                Npc npc;
                                if ((npc = this.npcs[i]).visible) {
                                    switch (npc.getPhase()) {
                                        case 1: {
                                            switch (npc.variant) {
                                                // Idle for three ticks, then pick a point and start
                                                // walking; continue moves on to the next NPC.
                                                case 1: {
                                                    npc.animFrame++;
                                                    if (npc.animFrame >= 3) {
                                                        npc.animFrame = 0;
                                                        npc.variant = 2;
                                                        byte oldTarget = npc.facing;
                                                        npc.facing = (byte) (SpriteUtil.nextRandom() % 2);
                                                        if (oldTarget != npc.facing) {
                                                            npc.applyFrameForDirection();
                                                        }
                                                    }
                                                    continue;
                                                }
                                                case 2: {
                                                    // Exact arrival works for the same reason as for
                                                    // monsters: the step below snaps within one pixel.
                                                    if (npc.posX == npc.spawnPoint[npc.facing][0]
                                                            && npc.posY == npc.spawnPoint[npc.facing][1]) {
                                                        npc.variant = 1;
                                                        npc.animFrame = 0;
                                                        npc.applyFrameForDirection();
                                                        continue;
                                                    }
                                                    int distance;
                                                    if ((distance = (int) MathUtil.sqrt((npc.spawnPoint[npc.facing][0] - npc.posX)
                                                            * (npc.spawnPoint[npc.facing][0] - npc.posX)
                                                            + (npc.spawnPoint[npc.facing][1] - npc.posY)
                                                            * (npc.spawnPoint[npc.facing][1] - npc.posY)))
                                                            > Walker.radiusTable[npc.sizeIndex][0]) {
                                                        distance = Walker.radiusTable[npc.sizeIndex][0];
                                                    }
                                                    int angle = MathUtil.atan2(npc.spawnPoint[npc.facing][1] - npc.posY,
                                                            npc.spawnPoint[npc.facing][0] - npc.posX);
                                                    int moveX = distance * MathUtil.sin(angle * 25736 / 360) / 4096;
                                                    int moveY = -(distance * MathUtil.cos(angle * 25736 / 360) / 4096);
                                                    byte oldDirection = npc.direction;
                                                    npc.steerToward(moveX, moveY);
                                                    if (oldDirection != npc.direction) {
                                                        npc.applyFrameForDirection();
                                                    }
                                                    short stepY = (short) moveY;
                                                    short stepX = (short) moveX;
                                                    // how far the NPC may move on each axis before it is blocked
                                                    short[] allowed = {0, 0};
                                                    // Direction codes used with scanFreeDistance and
                                                    // tryMoveTo: 0 is up (negative y), 1 right, 2 down,
                                                    // 3 left. Each axis is scanned only if the step
                                                    // moves along it; the shorter axis is scanned first.
                                                    if (stepX == 0) {
                                                        if (stepY > 0) {
                                                            allowed[1] = npc.scanFreeDistance(stepY, (byte) 2);
                                                        } else if (stepY < 0) {
                                                            allowed[1] = (short) -npc.scanFreeDistance((short) -stepY, (byte) 0);
                                                        }
                                                    } else if (stepY == 0) {
                                                        if (stepX > 0) {
                                                            allowed[0] = npc.scanFreeDistance(stepX, (byte) 1);
                                                        } else if (stepX < 0) {
                                                            allowed[0] = (short) -npc.scanFreeDistance((short) -stepX, (byte) 3);
                                                        }
                                                    } else if (Math.abs(stepX) <= Math.abs(stepY)) {
                                                        if (stepX > 0) {
                                                            allowed[0] = npc.scanFreeDistance(stepX, (byte) 1);
                                                        } else if (stepX < 0) {
                                                            allowed[0] = (short) -npc.scanFreeDistance((short) -stepX, (byte) 3);
                                                        }
                                                        if (stepY > 0) {
                                                            allowed[1] = npc.scanFreeDistance(stepY, (byte) 2);
                                                        } else if (stepY < 0) {
                                                            allowed[1] = (short) -npc.scanFreeDistance((short) -stepY, (byte) 0);
                                                        }
                                                    } else {
                                                        if (stepY > 0) {
                                                            allowed[1] = npc.scanFreeDistance(stepY, (byte) 2);
                                                        } else if (stepY < 0) {
                                                            allowed[1] = (short) -npc.scanFreeDistance((short) -stepY, (byte) 0);
                                                        }
                                                        if (stepX > 0) {
                                                            allowed[0] = npc.scanFreeDistance(stepX, (byte) 1);
                                                        } else if (stepX < 0) {
                                                            allowed[0] = (short) -npc.scanFreeDistance((short) -stepX, (byte) 3);
                                                        }
                                                    }
                                                    // If the whole step is free on both axes the NPC
                                                    // moves through tryMoveTo, axis by axis in the same
                                                    // order as the scan.
                                                    if (allowed[0] == stepX && allowed[1] == stepY) {
                                                        if (stepX == 0) {
                                                            if (stepY > 0) {
                                                                npc.tryMoveTo(stepY, (byte) 2);
                                                            } else if (stepY < 0) {
                                                                npc.tryMoveTo((short) -stepY, (byte) 0);
                                                            }
                                                        } else if (stepY == 0) {
                                                            if (stepX > 0) {
                                                                npc.tryMoveTo(stepX, (byte) 1);
                                                            } else if (stepX < 0) {
                                                                npc.tryMoveTo((short) -stepX, (byte) 3);
                                                            }
                                                        } else if (Math.abs(stepX) <= Math.abs(stepY)) {
                                                            if (stepX > 0) {
                                                                npc.tryMoveTo(stepX, (byte) 1);
                                                            } else if (stepX < 0) {
                                                                npc.tryMoveTo((short) -stepX, (byte) 3);
                                                            }
                                                            if (stepY > 0) {
                                                                npc.tryMoveTo(stepY, (byte) 2);
                                                            } else if (stepY < 0) {
                                                                npc.tryMoveTo((short) -stepY, (byte) 0);
                                                            }
                                                        } else {
                                                            if (stepY > 0) {
                                                                npc.tryMoveTo(stepY, (byte) 2);
                                                            } else if (stepY < 0) {
                                                                npc.tryMoveTo((short) -stepY, (byte) 0);
                                                            }
                                                            if (stepX > 0) {
                                                                npc.tryMoveTo(stepX, (byte) 1);
                                                            } else if (stepX < 0) {
                                                                npc.tryMoveTo((short) -stepX, (byte) 3);
                                                            }
                                                        }
                                                    } else {
                                                        // Otherwise it moves only as far as the scans
                                                        // allowed on each axis, which may be zero.
                                                        npc.posX += allowed[0];
                                                        npc.posY += allowed[1];
                                                    }
                                                    if (Math.abs(npc.posX - npc.spawnPoint[npc.facing][0]) <= 1
                                                            && Math.abs(npc.posY - npc.spawnPoint[npc.facing][1]) <= 1) {
                                                        npc.posX = npc.spawnPoint[npc.facing][0];
                                                        npc.posY = npc.spawnPoint[npc.facing][1];
                                                    }
                                                    npc.updateTilePosition();
                                                    continue;
                                                }
                                                default:
                                                    continue;
                                            }
                                        }
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        // Every party member updates each tick, the followers as well as the
                        // controlled one.
                        for (int i = party.length - 1; i >= 0; i--) {
                            party[i].update();
                        }
                        // The view point follows the controlled hero; centerView applies it after
                        // triggers and exits.
                        this.cameraX = activeUnit.posX;
                        this.cameraY = activeUnit.posY;
                        // look for a story event whose start conditions are met
                        if (this.events != null && !this.inEvent) {
                            // Events are searched from the highest index of the chosen range down,
                            // and the first that triggers wins. Normally the range is 0 to
                            // eventCount - 1.
                            int first = this.eventCount - 1;
                            short last = 0;
                            // With eventRestart the range is eventCount to the end of the array
                            // instead.
                            if (this.eventRestart) {
                                first = this.events.length - 1;
                                last = this.eventCount;
                            }
                            for (int n = first; n >= last; n--) {
                                // An event is a candidate only if row 0's flag index is negative
                                // or storyFlags at that index equals row 0's value. For example,
                                // row 0 = [2, 5, ...] needs storyFlags[2] == 5.
                                if (this.events[n].script[0][0] < 0
                                        || this.storyFlags[this.events[n].script[0][0]] == this.events[n].script[0][1]) {
                                    // reset() runs for every candidate before its trigger is read,
                                    // so a candidate that fails is simply reset again next tick.
                                    this.events[n].reset();
                                    ScriptRunner event;
                                    int triggered;
                                    // The trigger kind is column 2 of the row at event.pos; kind 2
                                    // skips the area and condition rows and starts the event at
                                    // once.
                                    switch ((event = this.events[n]).script[event.pos][2]) {
                                        case 2:
                                            event.pos += 2;
                                            triggered = 1;
                                            break;
                                        default: {
                                            // Any other kind moves to the area row, whose column 0
                                            // gives the area type.
                                            event.pos++;
                                            int matched;
                                            // Each match leaves the labelled block with break
                                            // areaCheck, skipping the final assignment; every path
                                            // that falls out of the switch ends with matched set
                                            // to 0.
                                            areaCheck: {
                                                switch (event.script[event.pos][0]) {
                                                    case 0:
                                                        matched = 1;
                                                        break areaCheck;
                                                    // Type 1 is a list of tile rectangles, four values
                                                    // each, read from the end of the row: start row,
                                                    // start column, row span and column span, all
                                                    // inclusive.
                                                    case 1: {
                                                        // For a row [1, 10, 5, 2, 3], k is 4, so the hero
                                                        // matches on rows 10 to 12 and columns 5 to 8; k
                                                        // then drops to 0 and the loop ends.
                                                        int k = event.script[event.pos].length - 1;
                                                        while (true) {
                                                            if (k < 2) {
                                                                break;
                                                            }
                                                            if (activeUnit.tileRow >= event.script[event.pos][k - 3] && activeUnit.tileRow
                                                                    <= event.script[event.pos][k - 3]
                                                                    + event.script[event.pos][k - 1]
                                                                    && activeUnit.tileCol >= event.script[event.pos][k - 2]
                                                                    && activeUnit.tileCol <= event.script[event.pos][k - 2]
                                                                    + event.script[event.pos][k]) {
                                                                matched = 1;
                                                                break areaCheck;
                                                            }
                                                            k -= 4;
                                                        }
                                                        break;
                                                    }
                                                    // Type 2 is a circle in pixels: centre (column 1,
                                                    // column 2) and radius column 3, inclusive.
                                                    case 2: {
                                                        int distance;
                                                        if ((distance = (int) MathUtil.sqrt((activeUnit.posX - event.script[event.pos][1])
                                                                * (activeUnit.posX - event.script[event.pos][1]) + (activeUnit.posY
                                                                - event.script[event.pos][2])
                                                                * (activeUnit.posY - event.script[event.pos][2])))
                                                                <= event.script[event.pos][3]) {
                                                            matched = 1;
                                                            break areaCheck;
                                                        }
                                                        break;
                                                    }
                                                    // Type 3 is a list of exact tiles as (row, column)
                                                    // pairs, read from the end of the row.
                                                    case 3: {
                                                        int k = event.script[event.pos].length - 1;
                                                        while (true) {
                                                            if (k < 2) {
                                                                break;
                                                            }
                                                            if (activeUnit.tileRow == event.script[event.pos][k - 1]
                                                                    && activeUnit.tileCol == event.script[event.pos][k]) {
                                                                matched = 1;
                                                                break areaCheck;
                                                            }
                                                            k -= 2;
                                                        }
                                                        break;
                                                    }
                                                    // Type 4 is like type 1 but in pixels: x, y, width
                                                    // and height, inclusive.
                                                    case 4: {
                                                        int k = event.script[event.pos].length - 1;
                                                        while (true) {
                                                            if (k < 2) {
                                                                break;
                                                            }
                                                            if (activeUnit.posX >= event.script[event.pos][k - 3] && activeUnit.posX
                                                                    <= event.script[event.pos][k - 3]
                                                                    + event.script[event.pos][k - 1]
                                                                    && activeUnit.posY >= event.script[event.pos][k - 2]
                                                                    && activeUnit.posY <= event.script[event.pos][k - 2]
                                                                    + event.script[event.pos][k]) {
                                                                matched = 1;
                                                                break areaCheck;
                                                            }
                                                            k -= 4;
                                                        }
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                                // Reached only when no area matched, including an
                                                // unknown area type.
                                                matched = 0;
                                            }
                                            // After a matched area the next row is either the
                                            // marker -100 for no conditions or a count of
                                            // condition rows that must all pass.
                                            if (matched != 0) {
                                                event.pos++;
                                                if (event.script[event.pos][0] == -100) {
                                                    event.pos++;
                                                    triggered = 1;
                                                    break;
                                                }
                                                // Each condition row starts with its kind in column
                                                // 0; the loop stops at the first failure.
                                                short conditionCount = event.script[event.pos][0];
                                                event.pos++;
                                                int checked = 0;
                                                int passed;
                                                conditions: while (true) {
                                                    if (checked >= conditionCount) {
                                                        passed = 1;
                                                        break;
                                                    }
                                                    switch (event.script[event.pos][0]) {
                                                        // Kind 0 needs phase 20. A negative column 1 needs
                                                        // it on the controlled hero; otherwise it needs it
                                                        // on the first party member whose level equals
                                                        // column 1, and passes if none matches.
                                                        case 0: {
                                                            if (event.script[event.pos][1] < 0 && activeUnit.getPhase() != 20) {
                                                                passed = 0;
                                                                break conditions;
                                                            }
                                                            int k = party.length - 1;
                                                            while (true) {
                                                                if (k < 0) {
                                                                    break;
                                                                }
                                                                if (party[k].level == event.script[event.pos][1]) {
                                                                    if (party[k].getPhase() != 20) {
                                                                        passed = 0;
                                                                        break conditions;
                                                                    }
                                                                    break;
                                                                }
                                                                k--;
                                                            }
                                                            break;
                                                        }
                                                        // Kind 1 passes when storyFlags[column 1] falls in
                                                        // any inclusive range given as pairs from column 2.
                                                        // For example, [1, 3, 0, 2, 7, 9] passes for flag
                                                        // values 0 to 2 and 7 to 9.
                                                        case 1: {
                                                            short flag = instance.storyFlags[event.script[event.pos][1]];
                                                            int inRange = 0;
                                                            for (int k = 2; k < event.script[event.pos].length; k += 2) {
                                                                if (flag >= event.script[event.pos][k]
                                                                        && flag <= event.script[event.pos][k + 1]) {
                                                                    inRange = 1;
                                                                    break;
                                                                }
                                                            }
                                                            if (inRange == 0) {
                                                                passed = 0;
                                                                break conditions;
                                                            }
                                                            break;
                                                        }
                                                        // Kind 2 compares AnimatedEffect.getTimer(column 1,
                                                        // column 2) with column 3. Kinds 0, 4 and 6 always
                                                        // pass, and kind 7 checks only when column 4 is 0.
                                                        case 2: {
                                                            int flagged = 0;
                                                            switch (event.script[event.pos][1]) {
                                                                case 0:
                                                                case 4:
                                                                case 6:
                                                                    flagged = 1;
                                                                    break;
                                                                case 1:
                                                                case 9:
                                                                    if (AnimatedEffect.getTimer(event.script[event.pos][1],
                                                                            event.script[event.pos][2])
                                                                            != event.script[event.pos][3]) {
                                                                        passed = 0;
                                                                        break conditions;
                                                                    }
                                                                    if (event.script[event.pos][4] == 1) {
                                                                        flagged = 1;
                                                                    }
                                                                    break;
                                                                case 7:
                                                                    if (event.script[event.pos][4] == 0) {
                                                                        if (AnimatedEffect.getTimer(event.script[event.pos][1],
                                                                                event.script[event.pos][2])
                                                                                != event.script[event.pos][3]) {
                                                                            passed = 0;
                                                                            break conditions;
                                                                        }
                                                                        break;
                                                                    }
                                                                    flagged = 1;
                                                                    break;
                                                                default:
                                                                    if (AnimatedEffect.getTimer(event.script[event.pos][1],
                                                                            event.script[event.pos][2])
                                                                            != event.script[event.pos][3]) {
                                                                        passed = 0;
                                                                        break conditions;
                                                                    }
                                                                    break;
                                                            }
                                                            break;
                                                        }
                                                        // Kind 3 passes once the cooldown of map exit column
                                                        // 1 has run out.
                                                        case 3:
                                                            if (instance.triggers[event.script[event.pos][1]][10] > 0) {
                                                                passed = 0;
                                                                break conditions;
                                                            }
                                                            break;
                                                        // Kind 4 checks the count of item column 1. A
                                                        // required count of 0 means the player must have
                                                        // none; any other value is a minimum, so [4, 12, 3]
                                                        // needs at least 3 of item 12.
                                                        case 4:
                                                            if (event.script[event.pos][2] == 0
                                                                    && Inventory.getInstance().getCount(event.script[event.pos][1]) != 0) {
                                                                passed = 0;
                                                                break conditions;
                                                            }
                                                            if (event.script[event.pos][2]
                                                                    > Inventory.getInstance().getCount(event.script[event.pos][1])) {
                                                                passed = 0;
                                                                break conditions;
                                                            }
                                                            break;
                                                        // Kind 5 checks the visibility of the walker
                                                        // findUnit(column 1, column 2) returns: -99 needs it
                                                        // hidden, 99 needs it visible, and any other value
                                                        // passes.
                                                        case 5: {
                                                            Walker unit = findUnit(event.script[event.pos][1],
                                                                    event.script[event.pos][2]);
                                                            switch (event.script[event.pos][3]) {
                                                                case -99:
                                                                    if (unit.visible) {
                                                                        passed = 0;
                                                                        break conditions;
                                                                    }
                                                                    break;
                                                                case 99:
                                                                    if (!unit.visible) {
                                                                        passed = 0;
                                                                        break conditions;
                                                                    }
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                            break;
                                                        }
                                                        default:
                                                            break;
                                                    }
                                                    // Every condition row takes one row, passed or not.
                                                    event.pos++;
                                                    checked++;
                                                }
                                                // When all conditions pass, pos moves past the last
                                                // one to the first action row.
                                                if (passed != 0) {
                                                    event.pos++;
                                                    triggered = 1;
                                                    break;
                                                }
                                            }
                                            // Reached when the area did not match or a condition
                                            // failed.
                                            triggered = 0;
                                            break;
                                        }
                                    }
                                    // The event becomes the running one, paint steps it from the
                                    // next frame, and the hero's block flags are cleared.
                                    if (triggered != 0) {
                                        this.inEvent = true;
                                        this.eventIndex = (short) n;
                                        activeUnit.blockedFlag = false;
                                        activeUnit.blocked2 = false;
                                        break;
                                    }
                                }
                            }
                        }
                        // map exits: each trigger has three entry tiles and one destination
                        if (!this.inEvent && !this.eventRestart) {
                            // Exits are checked only when no event runs and the restart pass is
                            // not pending, and only those whose cooldown in column 10 has run out.
                            for (int i = this.triggers.length - 1; i >= 0; i--) {
                                if (this.triggers[i][10] > 0) {
                                    this.triggers[i][10]--;
                                } else {
                                    // Standing on any of the three entry tiles puts the hero on
                                    // the destination tile with the stored facing, sets the new
                                    // map id and starts the mode-0 loader; the break stops the
                                    // search at the first exit taken.
                                    if (activeUnit.tileRow == this.triggers[i][0] && activeUnit.tileCol == this.triggers[i][1]) {
                                        setState((byte) 9);
                                        activeUnit.tileRow = this.triggers[i][7];
                                        activeUnit.tileCol = this.triggers[i][8];
                                        activeUnit.setPhase((byte) 0);
                                        activeUnit.setDirection((byte) this.triggers[i][9]);
                                        activeUnit.applyFrameForDirection();
                                        activeUnit.setTile(activeUnit.tileRow, activeUnit.tileCol);
                                        currentMapId = this.triggers[i][6];
                                        break;
                                    }
                                    if (activeUnit.tileRow == this.triggers[i][2] && activeUnit.tileCol == this.triggers[i][3]) {
                                        setState((byte) 9);
                                        activeUnit.tileRow = this.triggers[i][7];
                                        activeUnit.tileCol = this.triggers[i][8];
                                        activeUnit.setPhase((byte) 0);
                                        activeUnit.setDirection((byte) this.triggers[i][9]);
                                        activeUnit.applyFrameForDirection();
                                        activeUnit.setTile(activeUnit.tileRow, activeUnit.tileCol);
                                        currentMapId = this.triggers[i][6];
                                        break;
                                    }
                                    if (activeUnit.tileRow == this.triggers[i][4] && activeUnit.tileCol == this.triggers[i][5]) {
                                        setState((byte) 9);
                                        activeUnit.tileRow = this.triggers[i][7];
                                        activeUnit.tileCol = this.triggers[i][8];
                                        activeUnit.setPhase((byte) 0);
                                        activeUnit.setDirection((byte) this.triggers[i][9]);
                                        activeUnit.applyFrameForDirection();
                                        activeUnit.setTile(activeUnit.tileRow, activeUnit.tileCol);
                                        currentMapId = this.triggers[i][6];
                                        break;
                                    }
                                }
                            }
                        }
                        // The restart range is checked for one tick only.
                        this.eventRestart = false;
                        centerView();
                        sortDrawables();
                        // '#' enters map view, with the camera target set to the hero position
                        // halved and the camera snapped there at once.
                        if (consumeKey(16)) {
                            this.inMoveMode = true;
                            Camera.getInstance().targetX = activeUnit.posX >> 1;
                            Camera.getInstance().targetY = activeUnit.posY >> 1;
                            Camera.getInstance().snapToTarget();
                            clearKeys();
                        }
                        // switch control to the next party member
                        if (consumeKey(0)) {
                            // '0' passes control to the next party member, only while the
                            // controlled one is in phase 0 and the party has more than one member.
                            clearKeys();
                            if (party.length != 1 && activeUnit.getPhase() == 0) {
                                // next ends one past the controlled member's index and wraps: with
                                // three members and member 1 in control, k reaches 1 with next 2;
                                // with member 2 in control next becomes 3 and wraps to 0.
                                int next = 0;
                                int k = 0;
                                while (k < party.length) {
                                    next++;
                                    if (activeUnit.level != party[k].level) {
                                        k++;
                                        continue;
                                    }
                                    if (next > party.length - 1) {
                                        next = 0;
                                    }
                                    break;
                                }
                                // The new member appears at the old one's exact position, tile and
                                // facing and is made the following, visible one, while the old
                                // member is hidden.
                                for (int m = party.length - 1; m >= 0; m--) {
                                    if (m == next) {
                                        party[m].posX = activeUnit.posX;
                                        party[m].posY = activeUnit.posY;
                                        party[m].tileCol = activeUnit.tileCol;
                                        party[m].tileRow = activeUnit.tileRow;
                                        party[m].setDirection(activeUnit.direction);
                                        party[m].setPhase((byte) 0);
                                        party[m].applyFrameForDirection();
                                        party[m].following = true;
                                        party[m].visible = true;
                                        activeUnit.following = false;
                                        activeUnit.visible = false;
                                        activeUnit = party[m];
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // serviceRepaints waits for paint to finish, so the frame time measured below includes
            // drawing.
            repaint();
            serviceRepaints();
            this.frameTime = Battle.now() - startTime;
            try {
                // Sleeps for what is left of 80 milliseconds; a pass that already took longer
                // starts the next one at once.
                if (this.frameTime < 80L)
                    Thread.sleep(80L - this.frameTime);
                // The post-increment yields the old value, so the counter runs 0 to 7: at 6 it
                // becomes 7, and at 7 the test is true and it goes back to 0.
                repaintCounter = repaintCounter++ > 6 ? 0 : repaintCounter;
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Sets the bit of the pressed key in heldKeys and then copies heldKeys into tappedKeys, so the
     * press is seen at the next tick even after a quick release.
     */
    protected final void keyPressed(int k) {
        if (activeUnit != null)
            activeUnit.blocked2 = false;
        // Key code -10 is ignored, and so is any code not listed below.
        if (k == -10) return;
        switch (k) {
            // Digit keys '0' to '9' (codes 48 to 57) set bits 0 to 9.
            case 48:
                heldKeys |= 0x1;
                break;
            case 49:
                heldKeys |= 0x2;
                break;
            case 50:
                heldKeys |= 0x4;
                break;
            case 51:
                heldKeys |= 0x8;
                break;
            case 52:
                heldKeys |= 0x10;
                break;
            case 53:
                heldKeys |= 0x20;
                break;
            case 54:
                heldKeys |= 0x40;
                break;
            case 55:
                heldKeys |= 0x80;
                break;
            case 56:
                heldKeys |= 0x100;
                break;
            case 57:
                heldKeys |= 0x200;
                break;
            // '*' sets bit 15 and '#' bit 16.
            case 42:
                heldKeys |= 0x8000;
                break;
            case 35:
                heldKeys |= 0x10000;
                break;
            // Codes -6, -7 and -8 set bits 17, 18 and 20. Screens read bits 17 and 18 as their
            // confirm and back keys.
            case -6:
                heldKeys |= 0x20000;
                break;
            case -7:
                heldKeys |= 0x40000;
                break;
            case -8:
                heldKeys |= 0x100000;
                break;
        }
        // The two codes and the digits 2, 4, 5, 6 and 8 set only their own bit and are not also
        // mapped to a game action; screens test both bits, for example consumeKey(11) ||
        // consumeKey(2).
        if (k != -6 && k != -7 && k != 50 && k != 52 && k != 54 && k != 56 && k != 53)
            switch (getGameAction(k)) {
                case 1:
                    heldKeys |= 0x800;
                    break;
                case 6:
                    heldKeys |= 0x2000;
                    break;
                case 5:
                    heldKeys |= 0x1000;
                    break;
                case 2:
                    heldKeys |= 0x400;
                    break;
                case 8:
                    heldKeys |= 0x4000;
                    break;
            }
        tappedKeys = heldKeys;
    }

    /**
     * Clears the released key's bit in heldKeys only; a tap recorded in tappedKeys survives the
     * release.
     */
    protected final void keyReleased(int k) {
        if (activeUnit != null)
            activeUnit.blocked2 = false;
        if (k == -10) return;
        switch (k) {
            case 48:
                heldKeys &= 0xFFFFFFFE;
                break;
            case 49:
                heldKeys &= 0xFFFFFFFD;
                break;
            case 50:
                heldKeys &= 0xFFFFFFFB;
                break;
            case 51:
                heldKeys &= 0xFFFFFFF7;
                break;
            case 52:
                heldKeys &= 0xFFFFFFEF;
                break;
            case 53:
                heldKeys &= 0xFFFFFFDF;
                break;
            case 54:
                heldKeys &= 0xFFFFFFBF;
                break;
            case 55:
                heldKeys &= 0xFFFFFF7F;
                break;
            case 56:
                heldKeys &= 0xFFFFFEFF;
                break;
            case 57:
                heldKeys &= 0xFFFFFDFF;
                break;
            case 42:
                heldKeys &= 0xFFFF7FFF;
                break;
            case 35:
                heldKeys &= 0xFFFEFFFF;
                break;
            case -6:
                heldKeys &= 0xFFFDFFFF;
                break;
            case -7:
                heldKeys &= 0xFFFBFFFF;
                break;
            case -8:
                heldKeys &= 0xFFEFFFFF;
                break;
        }
        // Game-action bits are cleared for every release. For the digits excluded in keyPressed
        // the bit was never set, so clearing it changes nothing.
        switch (getGameAction(k)) {
            case 1:
                heldKeys &= 0xFFFFF7FF;
                break;
            case 2:
                heldKeys &= 0xFFFFFBFF;
                break;
            case 5:
                heldKeys &= 0xFFFFEFFF;
                break;
            case 6:
                heldKeys &= 0xFFFFDFFF;
                break;
            case 8:
                heldKeys &= 0xFFFFBFFF;
                break;
        }
    }

    /**
     * Starts the loop thread only if none is registered.
     */
    public final void startLoop() {
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    /**
     * Unregistering the thread makes run() leave its loop after the current pass.
     */
    public final synchronized void stopLoop() {
        this.gameThread = null;
    }

    /**
     * Resets the clip to the full screen and fills it black, so the next drawing is not clipped by
     * a region left from the last frame.
     */
    private static void clearScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Changes state and applies its side effects. State 6 clears the current and pending map ids,
     * drops Camera.level and unlocks the camera; 33 and 34 set returnFlag and 35 clears it.
     */
    public static void setState(byte nextState) {
        state = nextState;
        switch (nextState) {
            case 6:
                currentMapId = 0;
                Camera.level = null;
                pendingMapId = -1;
                currentMapId = 0;
                Camera.getInstance().locked = 0;
                return;
            case 7:
                return;
            case 9:
            case 14:
                return;
            case 33:
            case 34:
                returnFlag = true;
                return;
            case 35:
                returnFlag = false;
                break;
            default:
                break;
        }
    }

    public static byte getState() {
        return state;
    }

    /**
     * Stops the loop and tells the MIDlet to be destroyed.
     */
    public final void exitGame() {
        stopLoop();
        midlet.notifyDestroyed();
    }

    /**
     * Clears both masks, dropping held keys as well as taps.
     */
    public static void clearKeys() {
        tappedKeys = 0;
        heldKeys = 0;
    }

    /**
     * Reports a tapped bit once, clearing only that bit, and otherwise reports a held bit without
     * clearing it. Movement keys use it so that holding a direction repeats.
     */
    public static boolean isKeyPressed(int n) {
        if ((tappedKeys >>> n & 0x1) == 1) {
            tappedKeys &= (1 << n ^ 0xFFFFFFFF);
            return true;
        }
        if ((heldKeys >>> n & 0x1) == 1) return true;
        return false;
    }

    /**
     * Like isKeyPressed, but any hit clears every key bit. So after one successful consumeKey, all
     * later key tests in the same pass see nothing.
     */
    public static boolean consumeKey(int n) {
        if ((tappedKeys >>> n & 0x1) == 1) {
            tappedKeys &= (1 << n ^ 0xFFFFFFFF);
            clearKeys();
            return true;
        }
        if ((heldKeys >>> n & 0x1) == 1) {
            clearKeys();
            return true;
        }
        return false;
    }

    /**
     * True if any bit is set in either mask; it clears all bits when it reports a press.
     */
    public static boolean anyKeyPressed() {
        if (tappedKeys == 0 && heldKeys == 0) return false;
        clearKeys();
        return true;
    }

    /**
     * Select is FIRE (bit 14) or '5' (bit 5), and it clears all keys when found.
     */
    public static boolean isSelectPressed() {
        if (!consumeKey(14) && !consumeKey(5)) return false;
        return true;
    }

    // orders drawables so that the ones further down the screen are painted last
    private void sortDrawables() {
        // Leaves the array in descending order of posY, ties broken by descending posX, so index 0
        // holds the walker lowest on screen. For posY values [5, 20, 10] the passes give [10, 20,
        // 5] and then [20, 10, 5].
        for (int j = this.drawables.length - 1; j > 0; j--) {
            Walker m = this.drawables[j];
            for (int i = j - 1; i >= 0; i--) {
                // Each pass swaps the smaller walker into position j, so after the inner loop
                // position j holds the smallest of positions 0 to j.
                if (m.posY > this.drawables[i].posY || m.posY == this.drawables[i].posY &&
                        m.posX > this.drawables[i].posX) {
                    m = this.drawables[i];
                    this.drawables[i] = this.drawables[j];
                    this.drawables[j] = m;
                }
            }
        }
    }

    /**
     * The running event's script; eventIndex is set when it triggered.
     */
    public final ScriptRunner currentEvent() {
        return this.events[this.eventIndex];
    }

    /**
     * Builds the draw list from the current monsters, NPCs and party, in that order, then sorts
     * it. It has to be called again whenever one of those sets changes, as the loaders do.
     */
    public final void buildDrawList() {
        if (Battle.checkIntegrity()) return;
        short i = 0;
        // The size comes from the counters, not from the arrays, so unitCount and npcCount must
        // match what was loaded.
        this.drawables = new Walker[0 + this.unitCount + this.npcCount + party.length];
        if (this.unitCount > 0)
            for (int j = 0; j < this.unitCount; j++) {
                this.drawables[i] = this.units[j];
                i++;
            }
        if (this.npcCount > 0)
            for (int j = 0; j < this.npcCount; j++) {
                this.drawables[i] = this.npcs[j];
                i++;
            }
        for (int j = 0; j < party.length; j++) {
            this.drawables[i] = party[j];
            i++;
        }
        sortDrawables();
    }

    /**
     * Reads the NPC file: a count, then one record per NPC given as a length and that many shorts,
     * handed to Npc.loadConfig. On a read error the error is printed and the NPC fields may keep
     * partial data; the stream is closed either way.
     */
    private void loadNpcFile(String fileName) {
        InputStream is = null;
        try {
            Class type = new Object().getClass();
            is = Battle.openResource(type, fileName);
            DataInputStream dataInputStream = new DataInputStream(is);
            this.npcCount = dataInputStream.readShort();
            short[][] arrayOfShort = new short[this.npcCount][];
            for (int j = 0; j < this.npcCount; j++) {
                short length = dataInputStream.readShort();
                arrayOfShort[j] = new short[length];
                for (int i = 0; i < length; i++)
                    arrayOfShort[j][i] = dataInputStream.readShort();
            }
            this.npcs = new Npc[this.npcCount];
            for (int j = 0; j < this.npcCount; j++) {
                this.npcs[j] = new Npc();
                this.npcs[j].loadConfig(arrayOfShort[j]);
            }
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads the enemy file. First a count and that many shorts, then a monster count and seven
     * shorts per monster: tag, start row, start column and two waypoint tiles given as row then
     * column. Read errors go to the caller, which is the loader's catch in paint.
     */
    private void loadUnitFile(String fileName) throws IOException {
        Class type = new Object().getClass();
        InputStream is = Battle.openResource(type, fileName);
        DataInputStream dataInputStream;
        short statCount = (dataInputStream = new DataInputStream(is)).readShort();
        unitStats = new short[statCount];
        for (int i = 0; i < statCount; i++) {
            unitStats[i] = (byte) dataInputStream.readShort();
            unitStats[i] = 6;
        }
        // unitCount sets the size of units and unitPositions and is what the monster loop and
        // buildDrawList iterate over.
        unitCount = dataInputStream.readShort();
        units = new Monster[unitCount];
        unitPositions = new short[unitCount];
        for (short k = 0; k < units.length; k++) {
            unitPositions[k] = dataInputStream.readShort();
            units[k] = new Monster();
            Monster monster = units[k];
            short startRow = dataInputStream.readShort();
            short startCol = dataInputStream.readShort();
            short wayY1 = dataInputStream.readShort();
            short wayX1 = dataInputStream.readShort();
            short wayY2 = dataInputStream.readShort();
            short wayX2 = dataInputStream.readShort();
            // Map monsters all use the same roaming sprite and start visible, in phase 1, facing
            // direction 2 and walking (variant 2) toward waypoint 0, their own spawn point.
            monster.level = -1;
            monster.following = false;
            monster.spriteCols = 6;
            monster.spriteRows = 5;
            monster.spriteBase = 43;
            monster.animation = maoqiuSet;
            monster.frames = maoqiuFrames;
            monster.initSprite();
            monster.visible = true;
            monster.sizeIndex = 0;
            monster.setTile(startRow, startCol);
            // patrol waypoints: spawn point plus two tiles from the file
            monster.directionCounts[0][0] = monster.posX;
            monster.directionCounts[0][1] = monster.posY;
            // Waypoints are stored as pixel tile centres: tile 4 gives 4 * 16 + 8 = 72.
            monster.directionCounts[1][0] = wayX1 * 16 + 8;
            monster.directionCounts[1][1] = wayY1 * 16 + 8;
            monster.directionCounts[2][0] = wayX2 * 16 + 8;
            monster.directionCounts[2][1] = wayY2 * 16 + 8;
            monster.variant = 2;
            monster.setPhase((byte) 1);
            monster.setDirection((byte) 2);
            monster.applyFrameForDirection();
        }
        dataInputStream.close();
    }

    /**
     * Reads the story file. A count of events, each made of line count, lines as length plus
     * shorts, a UTF marker and, unless the marker is "null", a text count with that many UTF
     * strings; the file ends with eventCount. On failure the error is printed and events may hold
     * partly read data.
     */
    private void loadEventFile(String fileName) {
        try {
            Class type = new Object().getClass();
            InputStream is = Battle.openResource(type, fileName);
            DataInputStream dataInputStream = new DataInputStream(is);
            short count = dataInputStream.readShort();
            events = new ScriptRunner[count];
            for (int i = 0; i < count; i++) {
                events[i] = new ScriptRunner();
                short lineCount = dataInputStream.readShort();
                events[i].script = new short[lineCount][];
                for (int j = 0; j < lineCount; j++) {
                    short length = dataInputStream.readShort();
                    events[i].script[j] = new short[length];
                    for (int k = 0; k < length; k++) {
                        events[i].script[j][k] = dataInputStream.readShort();
                    }
                }
                String marker;
                // Only the marker "null" means the event has no text list; any other marker is
                // followed by the texts.
                if (!(marker = dataInputStream.readUTF()).equals("null")) {
                    short textCount = dataInputStream.readShort();
                    events[i].texts = new String[textCount];
                    for (int j = 0; j < textCount; j++) {
                        events[i].texts[j] = dataInputStream.readUTF();
                    }
                }
            }
            eventCount = dataInputStream.readShort();
            dataInputStream.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Finds a walker by id and index. (-1, -1) is the controlled hero, ids 0 to 2 are the three
     * heroes, ids 3 to 49 are searched among monsters and then NPCs by level and colorIndex, and
     * ids 50 and up among NPCs only. It returns null when nothing matches.
     */
    public static Walker findUnit(int id, int index) {
        Walker unit = null;
        if (id == -1 && index == -1) {
            return activeUnit;
        }
        if (id >= 3) {
            if (id < 50) {
                for (int i = instance.units.length - 1; i >= 0; i--) {
                    if (instance.units[i].level == id && instance.units[i].colorIndex == index) {
                        unit = instance.units[i];
                        break;
                    }
                }
                // An NPC match is returned in preference to a monster match with the same id and
                // index.
                for (int i = instance.npcCount - 1; i >= 0; i--) {
                    if (instance.npcs[i].level == id && instance.npcs[i].colorIndex == index) {
                        return instance.npcs[i];
                    }
                }
                return unit;
            }
            for (int i = instance.npcCount - 1; i >= 0; i--) {
                if (instance.npcs[i].level == id && instance.npcs[i].colorIndex == index) {
                    return instance.npcs[i];
                }
            }
            return unit;
        }
        switch (id) {
            case 0:
                unit = instance.leadHero;
                break;
            case 1:
                unit = instance.hero1;
                break;
            case 2:
                unit = instance.hero2;
                break;
            default:
                break;
        }
        return unit;
    }

    /**
     * Clears the running event before a map loads. The -1 a new game leaves in shakeOffset becomes
     * 10 (30-pixel bars); any other value becomes 0.
     */
    private void resetEventState() {
        eventIndex = 0;
        inEvent = false;
        eventRestart = false;
        if (shakeOffset == -1) {
            shakeOffset = 10;
        } else {
            shakeOffset = 0;
        }
        eventCount = 0;
    }

    /**
     * Hands the view point to the camera, which works out its own scroll from it.
     */
    public final void centerView() {
        Camera.getInstance().setPosition(cameraX, cameraY);
    }

    /**
     * Moves the view point at most maxStep pixels toward the target and returns true once it is
     * there. It also returns true when the step leaves the scroll where the target itself would
     * put it, because the view would not change any more.
     */
    public final boolean moveCameraToward(int targetX, int targetY, short maxStep) {
        if (cameraX == targetX && cameraY == targetY) {
            centerView();
            return true;
        }
        // The camera is first placed at the target only to record the scroll the target gives;
        // centerView below replaces it with the real position.
        Camera.getInstance().setPosition(targetX, targetY);
        int oldScrollX = Camera.scrollX;
        int oldScrollY = Camera.scrollY;
        int distance;
        // Steps of at most maxStep pixels: with maxStep 8 and a target 30 pixels away it takes
        // four calls, the last snapping onto the target.
        if ((distance = (int) MathUtil.sqrt((targetX - cameraX) * (targetX - cameraX) + (targetY - cameraY) * (targetY - cameraY))) > maxStep) {
            distance = maxStep;
        }
        int angle = MathUtil.atan2(targetY - cameraY, targetX - cameraX);
        int stepX = distance * MathUtil.sin(angle * 25736 / 360) / 4096;
        int stepY = -(distance * MathUtil.cos(angle * 25736 / 360) / 4096);
        cameraX += stepX;
        cameraY += stepY;
        centerView();
        // the view could not scroll any further
        if (oldScrollX == Camera.scrollX && oldScrollY == Camera.scrollY) {
            // The scroll already equals the target's, so the rest of the move is done at once.
            cameraX = targetX;
            cameraY = targetY;
            centerView();
            return true;
        }
        // Within a pixel on both axes the point snaps to the target, since rounded steps may not
        // land exactly.
        if (Math.abs(targetX - cameraX) <= 1 && Math.abs(targetY - cameraY) <= 1) {
            cameraX = targetX;
            cameraY = targetY;
            centerView();
            return true;
        }
        return false;
    }

    /**
     * Writes a 1-bit field at bit slot or a 2-bit field at bits slot * 2 and slot * 2 + 1. The
     * value is added after the field is cleared, so it must fit its width (0 to 1 or 0 to 3), or
     * it carries into the next field.
     */
    public final void setFlag(int bank, int slot, int value, int width) {
        switch (width) {
            case 1:
                // For example setFlag(1, 5, 1, 1) clears and then sets bit 5 (value 32).
                flagBanks[bank] = (flagBanks[bank] & ~(1 << slot)) + (value << slot);
                return;
            case 2:
                // For example setFlag(0, 3, 2, 2) clears bits 6 and 7 (mask 192) and adds 2 << 6 =
                // 128.
                flagBanks[bank] = (flagBanks[bank] & ~(3 << (slot << 1))) + (value << (slot << 1));
                break;
            default:
                break;
        }
    }

    /**
     * Reads back a field written by setFlag, and returns 0 for any other width.
     */
    public final int getFlag(int bank, int slot, int width) {
        if (Battle.checkLicense()) {
            return 0;
        }
        switch (width) {
            case 1:
                return flagBanks[bank] >> slot & 1;
            case 2:
                // getFlag(0, 3, 2) shifts right by 6 and masks with 3, returning 2 after the
                // setFlag example above.
                return flagBanks[bank] >> (slot << 1) & 3;
            default:
                return 0;
        }
    }

    /**
     * Battle background index for a map. Maps not listed get 0.
     */
    public static short getBattleBackground(short mapId) {
        int background = 0;
        switch (mapId) {
            case 1:
                background = 12;
                break;
            case 2:
                background = 6;
                break;
            case 7:
                background = 15;
                break;
            case 8:
                background = 18;
                break;
            case 13:
                background = 22;
                break;
            case 14:
                background = 18;
                break;
            case 25:
                background = 21;
                break;
            default:
                break;
        }
        return (short) background;
    }

    /**
     * Prepares a battle one step per frame while battleState is 2, with a wait line drawn on each
     * frame. After step 7 the counter returns to 0 and the intro state 3 starts. A failing step is
     * printed and tried again next frame.
     */
    private void loadBattle(Graphics g) {
        g.setColor(16777215);
        g.drawString("\u8bf7\u7a0d\u5019...", screenWidth >> 1, screenHeight >> 1, 17);
        try {
            switch (loadingStepCounter) {
                // Step 0 frees the map tile caches, saves the party's facings for state 99 and
                // lets Battle prepare.
                case 0: {
                    if (battleState > 0) {
                        Camera.tileCache = null;
                        SceneCache.data = null;
                    }
                    savedDirections = new byte[3];
                    for (short k = 0; k < party.length; k++) {
                        savedDirections[k] = party[k].direction;
                    }
                    clearKeys();
                    Battle.getInstance().prepare();
                    break;
                }
                // Step 1 builds the enemy list and sets up both sides.
                case 1: {
                    for (short k = 0; k < party.length; k++) {
                        party[k].prepareForBattle();
                        party[k].partySlot = k;
                    }
                    byte[] ids = this.enemyIds;
                    // The enemy array is sized from enemyIds only if Battle.enemies is still null;
                    // state 99 nulls it after each fight.
                    if (Battle.enemies == null) {
                        Battle.enemies = new Monster[ids.length];
                    }
                    // reuse the monsters of the map where possible
                    if (units == null) {
                        // With monsters on the map the first enemies are those same objects and
                        // extra ones are new. Either way each enemy's level comes from enemyIds.
                        for (int i = 0; i < Battle.enemies.length; i++) {
                            Battle.enemies[i] = new Monster();
                            Battle.enemies[i].level = (short) ids[i];
                        }
                    } else {
                        if (Battle.enemies.length > units.length) {
                            for (int i = 0; i < units.length; i++) {
                                Battle.enemies[i] = units[i];
                            }
                            for (int length = units.length; length < Battle.enemies.length; length++) {
                                Battle.enemies[length] = new Monster();
                            }
                        } else {
                            for (short k = 0; k < Battle.enemies.length; k++) {
                                Battle.enemies[k] = units[k];
                            }
                        }
                        for (short k = 0; k < Battle.enemies.length; k++) {
                            Battle.enemies[k].level = (short) ids[k];
                        }
                    }
                    for (short k = 0; k < Battle.enemies.length; k++) {
                        Battle.enemies[k].battleBackground = getBattleBackground(currentMapId);
                        // Enemies take slots from 3 up, after the party's slots 0 to 2.
                        Battle.enemies[k].partySlot = (short) (k + 3);
                        Monster enemy;
                        // The sprite set depends on the enemy level. Levels outside these three
                        // groups keep whatever animation the object already had.
                        switch ((enemy = Battle.enemies[k]).level) {
                            case 6:
                            case 15:
                            case 18:
                            case 31:
                                enemy.animation = maoqiuSet;
                                enemy.frames = maoqiuFrames;
                                break;
                            case 7:
                            case 33:
                            case 34:
                                enemy.animation = bossSet;
                                enemy.frames = bossFrames;
                                break;
                            case 8:
                            case 36:
                            case 37:
                            case 38:
                                enemy.animation = liaoriSet;
                                enemy.frames = characterFrames;
                                break;
                            default:
                                break;
                        }
                        enemy.initSprite();
                        enemy.inBattle = true;
                        enemy.sizeIndex = 0;
                        enemy.setPhase((byte) 4);
                        enemy.setDirection((byte) 2);
                        // Hit chance is 100 minus the enemy's miss chance, and hp starts full at
                        // maxHp.
                        enemy.hitChance = (short) (100 - enemy.missChance());
                        Monster current;
                        (current = Battle.enemies[k]).hp = (short) current.maxHp();
                        Battle.enemies[k].inBattle = true;
                    }
                    Battle.getInstance().setupEnemies();
                    Battle.getInstance().setupLayout();
                    // Battle layout order for the party: one member keeps slot 0, two swap, and
                    // three put member 1 in front, then 0, then 2.
                    switch (party.length) {
                        case 1:
                            (partyOrder = new short[1])[0] = 0;
                            break;
                        case 2:
                            (partyOrder = new short[2])[0] = 1;
                            partyOrder[1] = 0;
                            break;
                        case 3:
                            (partyOrder = new short[3])[0] = 1;
                            partyOrder[1] = 0;
                            partyOrder[2] = 2;
                            break;
                        default:
                            break;
                    }
                    Battle.setPhase((byte) 0);
                    break;
                }
                // Step 2 builds the combatant list: leadHero first, then the party from index 1,
                // then every enemy.
                case 2: {
                    Battle.getInstance();
                    Battle.combatants = null;
                    if (null == null) {
                        (Battle.combatants = new Walker[1])[0] = leadHero;
                    }
                    for (short k = 1; k < party.length; k++) {
                        Battle.combatants = SpriteUtil.appendUnit(Battle.combatants, (short) Battle.combatants.length, party[k]);
                    }
                    for (short k = 0; k < Battle.enemies.length; k++) {
                        Battle.combatants = SpriteUtil.appendUnit(Battle.combatants, (short) Battle.combatants.length, Battle.enemies[k]);
                    }
                    Battle.setCombatants(Battle.combatants);
                    Battle.cursor = 0;
                    break;
                }
                // Steps 3 to 7 load one battle effect animation each. The end-of-battle screen
                // frees them again.
                case 3:
                    woundedFrames = Animation.loadPackFrames(effectWoundedSet = Animation.load("/effect_wounded.ct"), "/effect_wounded.pkg", "F");
                    break;
                case 4:
                    leiFrames = Animation.loadPackFrames(leiSet = Animation.load("/lei.ct"), "/lei.pkg", "lei");
                    break;
                case 5:
                    huoFrames = Animation.loadPackFrames(effectHuoSet = Animation.load("/effect_huo.ct"), "/effect_huo.pkg", "huo");
                    break;
                case 6:
                    huoFrameSet = Animation.loadPackFrames(huoSet = Animation.load("/huo.ct"), "/huo.pkg", "huo");
                    break;
                case 7:
                    iceFrames = Animation.loadPackFrames(skillIceSet = Animation.load("/skillbing.ct"), "/ice.pkg", "iec");
                    break;
                default:
                    break;
            }
            // The pre-increment means step 7 is the last: the counter reaches 8 there, goes back
            // to 0 and the intro starts.
            if (++loadingStepCounter > 7) {
                loadingStepCounter = 0;
                battleState = 3;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Tag from the enemy file of the monster that started the battle; activeIndex must still point
     * at it.
     */
    public final short currentUnitTag() {
        return unitPositions[activeIndex];
    }

    /**
     * Adds hero 1 or 2 if no party member has that level already. The hero object is created only
     * if it does not exist yet, so a returning hero keeps its previous state; other ids are
     * ignored.
     */
    public final void addPartyMember(short id) {
        for (int i = 0; i < party.length; i++) {
            if (party[i].level == id) {
                return;
            }
        }
        switch (id) {
            case 1:
                if (hero1 == null) {
                    hero1 = new Unit();
                    hero1.configure(id, 0, 0, 1, (byte) 2);
                }
                party = SpriteUtil.appendPartyMember(party, (short) party.length, hero1);
                return;
            case 2:
                if (hero2 == null) {
                    hero2 = new Unit();
                    hero2.configure(id, 0, 0, 1, (byte) 2);
                }
                party = SpriteUtil.appendPartyMember(party, (short) party.length, hero2);
                break;
            default:
                break;
        }
    }

    /**
     * Removes the party member with the given level; if several match, the last one is removed.
     */
    public static void removePartyMember(short id) {
        short index = 0;
        for (short k = 0; k < party.length; k++) {
            if (party[k].level == id) {
                index = k;
            }
        }
        party = SpriteUtil.removeAt(party, index);
    }

    /**
     * Three-entry pause box centred on screen, charWidth * 6 wide and three lines plus 20 pixels
     * tall. With charWidth 12 and fontHeight 14 it is 72 by 62 at (52, 73).
     */
    private void drawPauseMenu(Graphics g) {
        int width = charWidth * 6;
        int height = fontHeight * 3 + 20;
        int left = (screenWidth - width) / 2;
        int top = (screenHeight - height) / 2;
        // Each border band is drawn with its own clip and fill, each inset a little more, and the
        // full clip is restored before the text.
        g.setClip(left, top, width, height);
        g.setColor(10975288);
        g.fillRect(left, top, width, height);
        g.setClip(left + 1, top + 1, width - 2, height - 2);
        g.setColor(16767884);
        g.fillRect(left + 1, top + 1, width - 2, height - 2);
        g.setClip(left + 2, top + 3, width - 4, height - 5);
        g.setColor(2);
        g.fillRect(left + 2, top + 3, width - 4, height - 5);
        g.setClip(left + 3, top + 4, width - 6, height - 7);
        g.setColor(5061169);
        g.fillRect(left + 3, top + 4, width - 6, height - 7);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        String[] items = {"\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"};
        g.setColor(10916732);
        g.drawString(items[0], screenWidth >> 1, top + 10, 17);
        g.drawString(items[1], screenWidth >> 1, top + 10 + fontHeight, 17);
        g.drawString(items[2], screenWidth >> 1, top + 10 + (fontHeight << 1), 17);
        g.setColor(13359316);
        // The selected entry is drawn again over itself in the highlight colour.
        g.drawString(items[menuCursor], screenWidth >> 1, top + 10 + fontHeight * menuCursor, 17);
    }

    /**
     * Applies a pause choice: 0 resumes, 1 opens help over the pause menu, 2 goes back to the main
     * menu. In every case the cursor afterwards is set for the main menu: entry 1 if one of the
     * first four slots is in use, else 0.
     */
    private void handlePauseSelection() {
        switch (menuCursor) {
            case 0:
                if (inPauseMenu) {
                    inPauseMenu = false;
                }
                break;
            case 1:
                helpCursor = 0;
                inHelpMenu = true;
                break;
            case 2:
                // The return to the main menu resets money to 200 and clears overlays, battle
                // leftovers, heroes, story and packed flags before state 6.
                Inventory.money = 200;
                screenCovered = false;
                battleFrameBuffer = null;
                scrollCounter = 0;
                helpScrollOffset = 0;
                inDialog = false;
                inMoveMode = false;
                Battle.enemies = null;
                enemyIds = null;
                Battle.getInstance().actionQueue = null;
                Battle.getInstance().rewardExp = 0;
                Battle.getInstance().rewardMoney = 0;
                battleState = 0;
                currentMapId = 0;
                leadHero = null;
                hero1 = null;
                hero2 = null;
                inPauseMenu = false;
                for (short k = 0; k < storyFlags.length; k++) {
                    storyFlags[k] = 0;
                }
                for (short k = 0; k < flagBanks.length; k++) {
                    flagBanks[k] = 0;
                }
                setState((byte) 6);
                menuCursor = 0;
                break;
            default:
                break;
        }
        if (archiveSlots[0][0].equals("\u7a7a") && archiveSlots[1][0].equals("\u7a7a") && archiveSlots[2][0].equals("\u7a7a")
                && archiveSlots[3][0].equals("\u7a7a")) {
            menuCursor = 0;
            return;
        }
        menuCursor = 1;
    }

    /**
     * Builds the current local time as year/month/day, two spaces, then hour:minute, with zero
     * padding. Calendar month 0 becomes 01, a day of 5 becomes 05 and hour 9 becomes 09. On any
     * exception it returns the same literal that archiveSlots uses to mark an unused slot.
     */
    public static String formatDate() {
        try {
            Date date;
            (date = new Date()).getTime();
            Calendar calendar;
            (calendar = Calendar.getInstance()).setTime(date);
            String year = "" + calendar.get(1);
            String month = "" + (calendar.get(2) + 1);
            // Calendar months start at 0, so indices 0 to 8 are months 1 to 9 and get a leading
            // zero.
            if (calendar.get(2) < 9) {
                month = "0" + month;
            }
            String yearMonth = year + "/" + month;
            String day = "" + calendar.get(5);
            if (calendar.get(5) < 10) {
                day = "0" + calendar.get(5);
            }
            String fullDate = yearMonth + "/" + day;
            int hour;
            String hourText;
            if ((hour = calendar.get(11)) < 10) {
                hourText = "0" + hour;
            } else {
                hourText = "" + hour;
            }
            String dateAndHour = fullDate + "  " + hourText;
            int minute;
            String minuteText;
            if ((minute = calendar.get(12)) < 10) {
                minuteText = "0" + minute;
            } else {
                minuteText = "" + minute;
            }
            return dateAndHour + ":" + minuteText;
        } catch (Exception e) {
            e.printStackTrace();
            return "\u7a7a";
        }
    }

    /**
     * Draws the frame shared by the archive, about and help screens: a title band, a title box,
     * borders and a content panel. The compact form starts the panel at y 38; the other adds a
     * second band from 35 to 65 for help tabs and starts the panel at 68.
     */
    private static void drawFrame(Graphics g, boolean compact) {
        g.setColor(10975288);
        g.fillRect(0, 0, screenWidth, 50);
        g.setColor(16767884);
        g.fillRect(0, 35, screenWidth, screenHeight);
        g.setColor(256);
        g.drawLine(0, 33, screenWidth, 33);
        g.setColor(16692816);
        g.drawLine(0, 34, screenWidth, 34);
        g.setColor(256);
        g.drawLine(0, 35, screenWidth, 35);
        if (compact) {
            MenuScreen.drawPanel(g, 4, 38, screenWidth - 9, screenHeight - 40);
        } else {
            g.setColor(5061169);
            g.fillRect(0, 35, screenWidth, 28);
            g.setColor(256);
            g.drawLine(0, 63, screenWidth, 63);
            g.setColor(16692816);
            g.drawLine(0, 64, screenWidth, 64);
            g.setColor(256);
            g.drawLine(0, 65, screenWidth, 65);
            MenuScreen.drawPanel(g, 4, 68, screenWidth - 9, screenHeight - 70);
        }
        g.setColor(256);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        g.setColor(16692816);
        g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
        g.setColor(256);
        g.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
        MenuScreen.drawFrameBox(g, screenWidth - 3 - 2, screenHeight - 2 - 2, 40);
        // The title box is 140 wide and centred: on the 176-pixel screen it starts at x 18.
        int titleLeft = screenWidth - 140 >> 1;
        g.setColor(256);
        g.drawRect(titleLeft + 4, 4, 132, 27);
        g.drawRect(titleLeft + 6, 6, 128, 23);
        g.setColor(16692816);
        g.drawRect(titleLeft + 5, 5, 130, 25);
        g.setColor(5061169);
        g.fillRect(titleLeft + 7, 7, 127, 22);
    }

    /**
     * Save picker showing two slots at a time. archiveCursor is the absolute slot,
     * MenuScreen.listTop the first slot shown and MenuScreen.listCursor the row 0 or 1 within the
     * window; up and down wrap around, select loads a used slot and bit 18 goes back.
     */
    private void archiveScreen(Graphics g) {
        MenuScreen.drawBackground(g);
        MenuScreen.drawPanel(g, 4, 28, screenWidth - 8, 123);
        drawFrame(g, true);
        g.setColor(16767884);
        g.drawString("\u5b58\u6863", screenWidth >> 1, 8, 17);
        // The window reads archiveSlots at listTop and listTop + 1, so listTop stays between 0 and
        // slotCount - 2.
        for (int slot = MenuScreen.listTop; slot < 2 + MenuScreen.listTop; slot++) {
            // Slot rows are 49 pixels apart: the top row's panel is at y 70 and the second at 119.
            MenuScreen.drawPanel(g, 10, 42 + 49 * (slot - MenuScreen.listTop) + 28, 156, 47);
            g.setColor(0);
            if (archiveSlots[slot][0].equals("\u7a7a")) {
                g.drawString("\u8bb0\u5f55" + (slot + 1) + ": " + "\u65e0\u8bb0\u5f55", screenWidth >> 1, 45 + 49 * (slot - MenuScreen.listTop) + 28, 17);
            } else {
                g.drawString("\u8bb0\u5f55" + (slot + 1) + ": " + archiveSlots[slot][1], screenWidth >> 1, 45 + 49 * (slot - MenuScreen.listTop) + 28, 17);
                g.drawString(archiveSlots[slot][0], screenWidth >> 1, 45 + 49 * (slot - MenuScreen.listTop) + fontHeight + 28, 17);
            }
        }
        // Arrows show where more slots are: only down at the top of the list, only up at the
        // bottom, and both in between.
        if (MenuScreen.listTop == 0) {
            if (dialogView.blink(MenuScreen.blinkCounter, 2)) {
                SpriteUtil.drawRegion(g, MenuScreen.arrowImage, screenWidth >> 1, screenHeight - 20, 17, SpriteUtil.rotDown);
            } else {
                SpriteUtil.drawRegion(g, MenuScreen.arrowImage, screenWidth >> 1, screenHeight - 21, 17, SpriteUtil.rotDown);
            }
        } else if (MenuScreen.listTop == MenuScreen.slotCount - 2) {
            if (dialogView.blink(MenuScreen.blinkCounter, 2)) {
                SpriteUtil.drawRegion(g, MenuScreen.arrowImage, screenWidth >> 1, 50, 17, 0);
            } else {
                SpriteUtil.drawRegion(g, MenuScreen.arrowImage, screenWidth >> 1, 51, 17, 0);
            }
        } else if (dialogView.blink(MenuScreen.blinkCounter, 2)) {
            SpriteUtil.drawRegion(g, MenuScreen.arrowImage, screenWidth >> 1, screenHeight - 20, 17, SpriteUtil.rotDown);
            SpriteUtil.drawRegion(g, MenuScreen.arrowImage, screenWidth >> 1, 50, 17, 0);
        } else {
            SpriteUtil.drawRegion(g, MenuScreen.arrowImage, screenWidth >> 1, screenHeight - 21, 17, SpriteUtil.rotDown);
            SpriteUtil.drawRegion(g, MenuScreen.arrowImage, screenWidth >> 1, 51, 17, 0);
        }
        if (dialogView.blink(MenuScreen.blinkCounter, 2)) {
            g.setColor(16777215);
        } else {
            g.setColor(10975283);
        }
        MenuScreen.drawHighlight(g, 11, 42 + 49 * MenuScreen.listCursor + 28, 154, 45);
        // Moving up from slot 0 wraps to the last slot with the window at the end. Otherwise the
        // highlight moves up and the window scrolls once the row goes above 0.
        if (consumeKey(11) || consumeKey(2)) {
            archiveCursor--;
            if (archiveCursor < 0) {
                archiveCursor = (byte) (MenuScreen.slotCount - 1);
                MenuScreen.listCursor = 1;
                MenuScreen.listTop = (short) (MenuScreen.slotCount - 2);
                return;
            }
            if (--MenuScreen.listCursor < 0) {
                MenuScreen.listCursor = 0;
                if (--MenuScreen.listTop < 0) {
                    MenuScreen.listTop = 0;
                }
            }
        }
        // Moving down past the last slot wraps to the top. Otherwise the highlight moves to row 1
        // and the window scrolls, never past slotCount - 2.
        if (consumeKey(13) || consumeKey(8)) {
            archiveCursor++;
            if (archiveCursor >= MenuScreen.slotCount) {
                archiveCursor = 0;
                MenuScreen.listCursor = 0;
                MenuScreen.listTop = 0;
                return;
            }
            if (++MenuScreen.listCursor >= 2) {
                MenuScreen.listCursor = 1;
                if (++MenuScreen.listTop >= MenuScreen.slotCount - 2) {
                    MenuScreen.listTop = (short) (MenuScreen.slotCount - 2);
                }
            }
        }
        // Unused slots cannot be loaded. A used slot starts the loader in mode 1 for that slot.
        if (isSelectPressed() || consumeKey(17)) {
            if (archiveSlots[archiveCursor][0].equals("\u7a7a")) {
                return;
            }
            loadingStepCounter = 0;
            loadMode = 1;
            selectedSave = archiveCursor;
            setState((byte) 9);
        }
        if (consumeKey(18)) {
            setState((byte) 6);
        }
    }

    /**
     * Display name for a map id; ids not listed return null.
     */
    public static String getMapName(int mapId) {
        String name = null;
        switch (mapId) {
            case 0:
                name = "\u5e9f\u77ff";
                break;
            case 1:
                name = "\u5cb3\u5bb6\u9547\u4e1c";
                break;
            case 2:
                name = "\u5cb3\u5bb6\u9547";
                break;
            case 3:
                name = "\u5cb3\u5bb6\u9547\u5ba2\u6808";
                break;
            case 4:
                name = "\u5251\u7af9\u5c45";
                break;
            case 5:
                name = "\u5b6a\u6d41\u9633";
                break;
            case 6:
                name = "\u5b6a\u6d41\u9634";
                break;
            case 7:
                name = "\u5996\u754c\u4e4b\u95e8\u58f9";
                break;
            case 8:
                name = "\u5996\u754c\u4e4b\u95e8\u8d30";
                break;
            case 9:
                name = "\u5996\u754c\u4e4b\u95e8\u53c1";
                break;
            case 10:
                name = "\u56de\u5fc6\u4e4b\u57ce";
                break;
            case 11:
                name = "\u6606\u4ed1";
                break;
            case 12:
                name = "\u65e0\u540d\u5c0f\u9547";
                break;
            case 13:
                name = "\u5185\u57ce";
                break;
            case 14:
                name = "\u91cc\u6606\u4ed1";
                break;
            case 15:
                name = "\u661f\u797a\u5c4b";
                break;
            case 16:
                name = "\u5996\u754c\u58c1";
                break;
            case 17:
                name = "\u9b54\u754c\u6bbf";
                break;
            case 18:
                name = "\u6c11\u5b85";
                break;
            case 19:
                name = "\u8bb8\u534a\u4ed9\u5b85";
                break;
            case 20:
                name = "\u67f3\u5b85";
                break;
            case 21:
                name = "\u6b66\u5668\u5e97";
                break;
            case 22:
                name = "\u86c7\u5973\u5c4b";
                break;
            case 23:
                name = "\u7fbd\u6c11\u5c4b";
                break;
            case 24:
                name = "\u5947\u73cd\u5c4b";
                break;
            case 25:
                name = "\u9ed1\u67ab\u6797 ";
                break;
            case 26:
                name = "\u5c01\u9b54\u6cd5\u9635";
                break;
            case 27:
                name = "\u795e\u79d8\u5546\u5e97";
                break;
            case 28:
                name = "\u7fa4\u5c45\u5c4b";
                break;
            case 29:
                name = "\u5ba2\u6808\u8d70\u5eca";
                break;
            case 30:
                name = "\u6885\u7bab\u5c45";
                break;
            case 31:
                name = "\u5e9f\u77ff\u5341\u4e8c";
                break;
            case 32:
                name = "\u5e9f\u77ff\u4e5d";
                break;
            case 33:
                name = "\u5e9f\u77ff\u4e09";
                break;
            case 34:
                name = "\u5e9f\u77ff\u5341\u516d";
                break;
            case 35:
                name = "\u5e9f\u77ff\u4e94";
                break;
            case 36:
                name = "\u5e9f\u77ff\u516b";
                break;
            case 37:
                name = "\u5e9f\u77ff\u516d";
                break;
            case 38:
                name = "\u5e9f\u77ff\u5341";
                break;
            case 39:
                name = "\u5e9f\u77ff\u5341\u4e09";
                break;
            case 40:
                name = "\u5e9f\u77ff\u4e8c\u5341";
                break;
            case 41:
                name = "\u5e9f\u77ff\u5341\u4e94";
                break;
            case 42:
                name = "\u5e9f\u77ff\u4e03";
                break;
            case 43:
                name = "\u5e9f\u77ff\u5341\u4e00";
                break;
            case 44:
                name = "\u5e9f\u77ff\u5341\u4e03";
                break;
            case 45:
                name = "\u5e9f\u77ff\u5341\u516b";
                break;
            case 101:
                name = "\u4e1e\u76f8\u5e9c";
                break;
            case 102:
                name = "\u5993\u9662";
                break;
            case 103:
                name = "\u7ee3\u697c";
                break;
            case 104:
                name = "\u738b\u5e9c\u5b85";
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * Only maps 1, 2, 7, 13, 14 and 25 have a story file; on other maps events keeps the null set
     * by the loader, so no events trigger.
     */
    private void loadStoryFile(int mapId) {
        if (Battle.checkLicense()) {
            return;
        }
        if (mapId == 1 || mapId == 2 || mapId == 7 || mapId == 13 || mapId == 14 || mapId == 25) {
            loadEventFile("/juqing_" + mapId + ".dat");
        }
    }

    /**
     * Only the same six maps have an NPC file; elsewhere npcCount stays 0 from the loader.
     */
    private void loadNpcData(int mapId) {
        switch (mapId) {
            case 1:
            case 2:
            case 7:
            case 13:
            case 14:
            case 25:
                loadNpcFile("/NPC_" + mapId + ".dat");
                break;
            default:
                break;
        }
    }

    /**
     * Map files are named by id, so map 7 loads "/7.map".
     */
    private static void loadMapFile(int mapId) {
        Camera.getInstance().loadMap("/" + mapId + ".map");
    }

    /**
     * Pauses when the canvas is hidden. In the map state the pause menu opens unless the intro is
     * playing, a menu or dialog is open, or battleState is one of the listed stages; the ending
     * screen always pauses. Keys are cleared so that bits set before hiding do not stay set.
     */
    protected final void hideNotify() {
        switch (state) {
            case 7:
                if (playingIntro) {
                    return;
                }
                if (!inPauseMenu && !inBattleMenu && battleState != 6 && battleState != 8 && battleState != 9 && battleState != 10
                        && battleState != 2 && battleState != 11 && battleState != 21 && battleState != 31 && battleState != 42
                        && !inDialog) {
                    inPauseMenu = true;
                    menuCursor = 0;
                }
                break;
            case 14:
                inPauseMenu = true;
                menuCursor = 0;
                break;
            default:
                break;
        }
        clearKeys();
    }

    /**
     * Keys are cleared when the canvas is shown again.
     */
    protected final void showNotify() {
        if (Battle.checkIntegrity()) {
            return;
        }
        clearKeys();
    }

    /**
     * Text page for the about screen (state 12) and the story screen (state 30), which differ only
     * in title. Long pages scroll with UP/DOWN, and bit 18 goes back to the main menu.
     */
    private void drawAbout(Graphics g) {
        drawFrame(g, true);
        g.setColor(16767884);
        if (state == 12) {
            g.drawString("\u5173\u4e8e", screenWidth >> 1, 8, 17);
        } else {
            g.drawString("\u4e0a\u90e8\u7b80\u4ecb", screenWidth >> 1, 8, 17);
        }
        g.setColor(0);
        // A page of at most visibleLines lines is drawn whole without arrows.
        if (currentTextLines.length <= visibleLines) {
            for (int i = 0; i < currentTextLines.length; i++) {
                g.drawString(currentTextLines[i], screenWidth >> 1, 70 + i * fontHeight, 17);
            }
        } else {
            // Arrows: down only at the top, up only at the end, both in between, moving one pixel
            // on the blink.
            if (textScroll == 0) {
                if (dialogView.blink(MenuScreen.blinkCounter, 2)) {
                    SpriteUtil.drawRegion(g, MenuScreen.arrowImage, screenWidth >> 1, screenHeight - 20, 17, SpriteUtil.rotDown);
                } else {
                    SpriteUtil.drawRegion(g, MenuScreen.arrowImage, screenWidth >> 1, screenHeight - 21, 17, SpriteUtil.rotDown);
                }
            } else if (textScroll == currentTextLines.length - visibleLines) {
                if (dialogView.blink(MenuScreen.blinkCounter, 2)) {
                    SpriteUtil.drawRegion(g, MenuScreen.arrowImage, screenWidth >> 1, 50, 17, 0);
                } else {
                    SpriteUtil.drawRegion(g, MenuScreen.arrowImage, screenWidth >> 1, 51, 17, 0);
                }
            } else if (dialogView.blink(MenuScreen.blinkCounter, 2)) {
                SpriteUtil.drawRegion(g, MenuScreen.arrowImage, screenWidth >> 1, screenHeight - 20, 17, SpriteUtil.rotDown);
                SpriteUtil.drawRegion(g, MenuScreen.arrowImage, screenWidth >> 1, 50, 17, 0);
            } else {
                SpriteUtil.drawRegion(g, MenuScreen.arrowImage, screenWidth >> 1, screenHeight - 21, 17, SpriteUtil.rotDown);
                SpriteUtil.drawRegion(g, MenuScreen.arrowImage, screenWidth >> 1, 51, 17, 0);
            }
            for (int i = textScroll; i < visibleLines + textScroll; i++) {
                g.drawString(currentTextLines[i], screenWidth >> 1, 70 + (i - textScroll) * fontHeight, 17);
            }
        }
        if (consumeKey(11) || consumeKey(2)) {
            textScroll--;
            if (textScroll < 0) {
                textScroll = 0;
            }
        }
        if (consumeKey(13) || consumeKey(8)) {
            textScroll++;
            // The scroll stops at length - 6, so the last page is always full.
            if (textScroll > currentTextLines.length - visibleLines) {
                textScroll = currentTextLines.length - visibleLines;
            }
        }
        if (consumeKey(18)) {
            textScroll = 0;
            setState((byte) 6);
        }
    }

    /**
     * Help with three tabs highlighted across the band. Tabs 0 and 1 show short lists drawn whole;
     * tab 2 shows the long list six lines at a time with arrows.
     */
    private void drawHelp(Graphics g) {
        drawFrame(g, false);
        g.setColor(16767884);
        g.drawString("\u6e38\u620f\u5e2e\u52a9", screenWidth >> 1, 8, 17);
        for (byte tab = 0; tab < helpTabs.length; tab++) {
            if (tab == helpCursor) {
                g.setColor(16777215);
            } else {
                g.setColor(202, 134, 60);
            }
            // Tabs sit 60 pixels apart around the centre, at x 28, 88 and 148 on the 176-pixel
            // screen.
            g.drawString(helpTabs[tab], (screenWidth >> 1) - 60 + tab * 60, 42, 17);
        }
        String[] lines;
        if (helpCursor == 0) {
            lines = this.storyLines;
        } else if (helpCursor == 1) {
            lines = helpLinesTwo;
        } else {
            lines = gameMenuItems;
        }
        g.setColor(0);
        if (lines.length <= helpPageSize) {
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], screenWidth >> 1, 90 + i * fontHeight, 17);
            }
            return;
        }
        if (textScroll == 0) {
            if (dialogView.blink(MenuScreen.blinkCounter, 2)) {
                SpriteUtil.drawRegion(g, MenuScreen.arrowImage, screenWidth >> 1, screenHeight - 20, 17, SpriteUtil.rotDown);
            } else {
                SpriteUtil.drawRegion(g, MenuScreen.arrowImage, screenWidth >> 1, screenHeight - 21, 17, SpriteUtil.rotDown);
            }
        } else if (textScroll == gameMenuItems.length - helpPageSize) {
            if (dialogView.blink(MenuScreen.blinkCounter, 2)) {
                SpriteUtil.drawRegion(g, MenuScreen.arrowImage, screenWidth >> 1, 75, 17, 0);
            } else {
                SpriteUtil.drawRegion(g, MenuScreen.arrowImage, screenWidth >> 1, 76, 17, 0);
            }
        } else if (dialogView.blink(MenuScreen.blinkCounter, 2)) {
            SpriteUtil.drawRegion(g, MenuScreen.arrowImage, screenWidth >> 1, screenHeight - 20, 17, SpriteUtil.rotDown);
            SpriteUtil.drawRegion(g, MenuScreen.arrowImage, screenWidth >> 1, 75, 17, 0);
        } else {
            SpriteUtil.drawRegion(g, MenuScreen.arrowImage, screenWidth >> 1, screenHeight - 21, 17, SpriteUtil.rotDown);
            SpriteUtil.drawRegion(g, MenuScreen.arrowImage, screenWidth >> 1, 76, 17, 0);
        }
        for (int i = textScroll; i < helpPageSize + textScroll; i++) {
            g.drawString(lines[i], screenWidth >> 1, 90 + (i - textScroll) * fontHeight, 17);
        }
    }

    // reveals the lines one by one by sliding a black cover off each line
    private void drawScrollingText(Graphics g, String[] lines, int x, int y, byte nextState) {
        // All lines are drawn first and then covered with black, so only uncovered lines show.
        // Every 11 frames the next line starts being uncovered, unless the pause menu is open.
        g.setColor(16767884);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], screenWidth >> 1, 10 + i * fontHeight, 17);
        }
        g.setColor(0);
        if (!inPauseMenu) {
            scrollCounter++;
            if (scrollCounter > 10) {
                scrollCounter = 0;
                this.helpScrollOffset++;
                // The reveal ends three steps after the last line: with 10 lines, offset 14
                // switches to the credits state 24.
                if (this.helpScrollOffset - 3 > lines.length) {
                    scrollCounter = 0;
                    this.helpScrollOffset = 0;
                    setState((byte) 24);
                }
            }
        }
        for (int line = this.helpScrollOffset; line < lines.length; line++) {
            if (line == this.helpScrollOffset) {
                // The current line's cover starts scrollCounter character widths to the right of
                // the ten-character column and is gone after ten steps; lines further down stay
                // fully covered.
                g.fillRect((screenWidth - charWidth * 10) / 2 + scrollCounter * charWidth, 10 + fontHeight * line, charWidth * 10, fontHeight + 1);
            } else {
                g.fillRect((screenWidth - charWidth * 10) / 2, 10 + fontHeight * line, charWidth * 10, fontHeight + 1);
            }
        }
        // The first select uncovers all lines at once; a select after that goes straight to the
        // credits.
        if (isSelectPressed()) {
            if (scrollCounter < 10 && this.helpScrollOffset < lines.length) {
                scrollCounter = 10;
                this.helpScrollOffset = lines.length;
            } else {
                scrollCounter = 0;
                this.helpScrollOffset = 0;
                setState((byte) 24);
            }
        }
        // Bit 17 opens the pause menu, which freezes the reveal until closed.
        if (consumeKey(17)) {
            menuCursor = 0;
            inPauseMenu = true;
        }
    }

    // scrolls the lines upward, fading them by height
    private void drawScrollingText(Graphics g, String[] lines, int x, int y, int width, int height, byte nextState) {
        // Text moves up 2 pixels per frame, and 5 while bit 17 or select is held. The colour of
        // each line depends on its height, dim near both edges and bright in the middle band, and
        // the clip hides everything above y 20.
        g.setClip(0, 20, width, height);
        int length = lines.length;
        // scrollY starts at 200, so a line enters near the bottom of the 208-pixel screen.
        scrollY -= 2;
        if (isKeyPressed(17) || isKeyPressed(14) || isKeyPressed(5)) {
            scrollY -= 3;
        }
        for (int i = 0; i < length; i++) {
            // The bands are measured from the clip's bottom edge (height + 20): the lowest two
            // lines are dimmest, the next one medium, and the rest bright until a line passes y
            // 21.
            if (scrollY + fontHeight * i > height + 20 - (fontHeight << 1)) {
                g.setColor(3616542);
            } else if (scrollY + fontHeight * i < height + 20 - (fontHeight << 1) + 1 && scrollY + fontHeight * i > height + 20 - 3 * fontHeight) {
                g.setColor(7167292);
            } else if (scrollY + fontHeight * i < height + 20 - 3 * fontHeight + 1 && scrollY + fontHeight * i > 21) {
                g.setColor(11901795);
            } else if (scrollY + fontHeight * i < 21) {
                g.setColor(7167292);
            }
            g.drawString(lines[i], screenWidth >> 1, scrollY + fontHeight * i, 17);
        }
        // The scroll ends when the last line has passed y 20, meaning scrollY + fontHeight *
        // lines.length < 20; with 6 lines of 14 pixels that is once scrollY drops below -64.
        if (scrollY + fontHeight * length < 20) {
            scrollY = 200;
            playingIntro = false;
            // Ending on the main menu (the credits) also clears heroes, story flags and the pause
            // menu so a new game starts fresh.
            if (nextState == 6) {
                currentMapId = 0;
                leadHero = null;
                hero1 = null;
                hero2 = null;
                inPauseMenu = false;
                for (short k = 0; k < storyFlags.length; k++) {
                    storyFlags[k] = 0;
                }
                menuCursor = 0;
            }
            setState(nextState);
            clearKeys();
        }
    }

    /**
     * Download prompt for a new game. Select or bit 17 opens ID entry with an empty buffer and the
     * cursor at the first key; bit 18 skips the download, resets the inventory (taking Level.money
     * only if an earlier download succeeded) and starts the map loader.
     */
    private void drawSaveConfirm(Graphics g) {
        if (Battle.checkLicense()) {
            return;
        }
        MenuScreen.drawBackground(g);
        // The question is drawn only when dialogView.drawBox returns true for this frame.
        if (dialogView.drawBox(g, 5, (screenHeight >> 1) - 30, screenWidth - 10, 40)) {
            g.setColor(0);
            g.drawString("\u662f\u5426\u4e0b\u8f7d\u4e0a\u90e8\u8bb0\u5f55\uff1f", screenWidth >> 1, (screenHeight >> 1) - 20, 17);
        }
        if (isSelectPressed() || consumeKey(17)) {
            idCursorRow = 0;
            idCursorCol = 0;
            while (recordIdBuffer != null && recordIdBuffer.length() > 0) {
                recordIdBuffer.deleteCharAt(recordIdBuffer.length() - 1);
            }
            setState((byte) 32);
        }
        if (consumeKey(18)) {
            Inventory.getInstance().reset();
            if (downloadOk) {
                Inventory.money = Level.money;
            }
            setState((byte) 9);
        }
        g.setColor(16777215);
        g.drawString("\u662f", 3, screenHeight - 4, 36);
        g.drawString("\u5426", screenWidth - 3, screenHeight - 4, 40);
    }

    /**
     * Download success screen. Select resets the inventory, takes the money from Level because
     * downloadOk is set, and starts the map loader.
     */
    private void drawDownloadDone(Graphics g) {
        MenuScreen.drawBackground(g);
        g.setColor(16767884);
        g.drawString("\u4e0b\u8f7d\u6210\u529f\uff01", screenWidth >> 1, (screenHeight >> 1) - 40, 17);
        // The prompt line blinks, hidden when tickCounter is a multiple of 5.
        if (tickCounter % 5 != 0) {
            g.drawString("\u63095\u952e\u8fdb\u5165\u6e38\u620f\uff01", screenWidth >> 1, screenHeight - 60, 17);
        }
        if (isSelectPressed()) {
            downloadResult = 0;
            returnFlag = false;
            Inventory.getInstance().reset();
            if (downloadOk) {
                Inventory.money = Level.money;
            }
            setState((byte) 9);
        }
    }

    /**
     * Download failure screen. Bit 18 goes back to ID entry with an empty buffer to try again;
     * select or bit 17 continues without the download, so the inventory reset keeps its own money.
     */
    private void drawDownloadFailed(Graphics g) {
        if (Battle.checkIntegrity()) {
            return;
        }
        MenuScreen.drawBackground(g);
        g.setColor(16767884);
        g.drawString("\u4e0b\u8f7d\u5931\u8d25\uff01", screenWidth >> 1, (screenHeight >> 1) - 40, 17);
        if (tickCounter % 5 != 0) {
            g.drawString("\u662f\u5426\u4f7f\u7528\u9ed8\u8ba4\u521d\u59cb\u503c\uff1f", screenWidth >> 1, screenHeight - 60, 17);
        }
        if (consumeKey(18)) {
            downloadResult = 0;
            idCursorRow = 0;
            idCursorCol = 0;
            downloadOk = false;
            while (recordIdBuffer != null && recordIdBuffer.length() > 0) {
                recordIdBuffer.deleteCharAt(recordIdBuffer.length() - 1);
            }
            setState((byte) 32);
        }
        if (isSelectPressed() || consumeKey(17)) {
            Inventory.getInstance().reset();
            if (downloadOk) {
                Inventory.money = Level.money;
            }
            setState((byte) 9);
        }
    }
}
