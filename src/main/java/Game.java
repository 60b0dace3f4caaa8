/*
 * Declares the state of a final MIDP Canvas that also implements Runnable, so one object can be
 * shown on screen and handed to a Thread, held here in gameThread. Much of the state is static:
 * the MIDlet and instance references, screen and font metrics, flags, menu and tip texts, and many
 * CartoonData and Image[] pairs. Any code can reach these fields without a Game reference, and
 * they outlive any single instance. The rest belongs to each instance: actor and object arrays,
 * map and flag data, dialog and menu screens, and many text, image and counter fields.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas gives the platform a surface to paint and send key events to, and Runnable lets the same
 * object be the body of gameThread, so drawing state and loop state live in one object.
 */
public final class Game extends Canvas implements Runnable {
    /**
     * Both references are static and start as null, so reading them before they are assigned
     * yields null.
     */
    /**
     * Null until a Game is constructed; the constructor copies its argument here.
     */
    // ===== Static Game Infrastructure =====
    public static MIDlet midlet = null;
    /**
     * Set by the constructor before setState is called, so code reached from that call can already
     * reach this canvas through Game.instance.
     */
    /**
     * Shared handle to the canvas; the settings screen uses it to set running while another screen
     * owns the frame.
     */
    /**
     * findActor reads actors, enemyCount and the player slots through this reference, so it must
     * be set before any lookup with a type other than -1.
     */
   /**
    * Shared handle used by runLoadStep to reach instance fields from the loading code.
    */
    /**
     * Static handle to the running canvas; serializeState reads the heroes' pair tables through it
     * rather than through this.
     */
    public static Game instance = null;

    private long frameElapsed = 0;
    public Thread gameThread = null;

    /**
     * Screen size is held in shorts, so each dimension is limited to 32767 pixels.
     */
    /**
     * Read once in the constructor and cast from int to short, so it keeps that first value even
     * if the canvas is later resized.
     */
    public static short screenWidth = 0;
    public static short screenHeight = 0;
    /**
     * The constructor replaces this with one fixed system font, and charWidth and lineHeight are
     * measured from it.
     */
    public static Font font = null;
    /**
     * Text metrics are bytes, so each value must fall in -128 to 127; a glyph width or line height
     * above 127 would wrap to a negative number when narrowed to byte.
     */
    /**
     * Kept as a byte, so a glyph wider than 127 pixels would wrap to a negative value.
     */
    /**
     * Character width; the pause menu is six of these wide, e.g. 12 gives a 72-pixel panel.
     */
    /**
     * Width in pixels of one character; drawScrollList sizes its cover bar as ten of these.
     */
    public static byte charWidth = 0;
    /**
     * Row spacing for text; the loading percentage sits this far above the bar, and the pause menu
     * rows step by it.
     */
    /**
     * Pixel step between text lines, used by every text screen here.
     */
    public static byte lineHeight = 0;


    /**
     * fadeLevel is a byte and is public and static, so any code can change it, within -128 to 127.
     */
   /**
    * Raised by addHero and lowered by removeHero, so it moves with party edits; it is a byte.
    */
    public static byte fadeLevel = 0;

    /**
     * Set by the sound prompt and the settings screen from the player's choice. The loading state
     * overwrites it from SplashScreen.soundOn on every frame it runs.
     */
    public boolean running = true;
    /**
     * Selects which branch of paint runs on the next repaint; it is changed only through setState
     * in the shown code.
     */
    /**
     * Current screen state; setState copies the old value into lastKey before replacing it.
     */
    /**
     * pointerPressed reacts to taps only while this is 7.
     */
  /**
   * Current screen number. It is changed by setState and read by hideNotify, showNotify,
   * restoreMusic and paintAbout to pick their behaviour.
   */
    private static byte screenState = 0;

    /**
     * Used as the state to go back to when the settings screen (state 10) is closed with key 18.
     */
    /**
     * Despite its name, holds the screen state that was current before the last setState call, not
     * a key.
     */
    private static byte lastKey = 0;

    private static int frameCount = 0;
    /**
     * Latched copy of heldKeys taken at each press; keyReleased never clears it, so a tap shorter
     * than one frame is still seen once by consumeKey or pollKey.
     */
    private static int keyEvents = 0;
    /**
     * Map number shown in the place-name banner and loaded by the second paintLoading path; step
     * 90 of the first path copies selectedIndex2 into it.
     */
    /**
     * Phase 99 passes this to MusicPlayer.setTrack when the party survives, and clears it to 0
     * when all players were defeated.
     */
  /**
   * Track number that restoreMusic hands to the music player when play resumes outside a phase.
   */
    public static short pendingValue = 0;
    /**
     * Starts at -1, which is never a valid array index, unlike the zero that the other numeric
     * fields here start with.
     */
    // ===== Battle / Game Entities =====
    public static short selectedIndex2 = -1;
   /**
    * Reused Unit objects; when non-null, runLoadStep copies them into GameCanvas.actors instead of
    * allocating fresh ones.
    */
    public Walker[] actors2 = null;


    public PlayerSprite[] objects = null;
    /**
     * loadActors fills this array, findActor searches it from the end, and phase 6 indexes it with
     * selectedIndex.
     */
    private Unit[] actors = null;

    public Monster[] effects = null;
    /**
     * Stays null through construction; the constructor never assigns it.
     */
   /**
    * The party, shared statically; runLoadStep, addHero, removeHero and handleEndStep all read or
    * replace this array.
    */
    public static Hero[] players = null;
    public Hero altPlayer = null;
   /**
    * Placed first in the turn list built by load step 2, ahead of players[1] onward.
    */
    public Hero leadPlayer = null;
    public Hero footerPanel = null;
   /**
    * One byte per enemy: each is copied into a unit's state and selects its direction value and
    * animation set during load step 1.
    */
    public byte[] mapBytes = null;

    public static Hero hero = null;

    /**
     * These counts are shorts, so they cannot exceed 32767; adding past that wraps to a negative
     * value.
     */
    private short objectCount = 0;
    private short actorCount = 0;
    /**
     * Holds one type code per entry of the first block of the actor file, narrowed to the byte
     * range when read.
     */
    public short[] actorTypes;
    private short[] actorIds;
    public short enemyCount = 0;

    /**
     * The scripts array and flags start as null, and flagCount starts at zero.
     */
    /**
     * loadUnits fills one table per faction with rows of shorts and an optional string list.
     */
    private ItemTable[] scripts = null;

    // ===== Dialog / Flags =====
  /**
   * Flags read by event scripts. Row 0 of a script names a flag and the value it must equal,
   * conditions of kind 1 and 7 test ranges, and flags[0] must be below 38 for the menu to open.
   */
    /**
     * Phase 99 zeroes every entry when all players were defeated.
     */
    /**
     * Zeroed on every return to the main menu; a new game sets entry 0 to -1.
     */
    public short[] flags = null;
    public short flagCount = 0;
    /**
     * Set from the last short of the unit file and cleared by resetState.
     */
    private short bgOffset = 0;
    /**
     * When set, state 7 hides the right-hand corner image, as busy does.
     */
    public boolean paused = false;
    public boolean dragging = false;
    public byte actionType = 0;



    public boolean active = false;
    public Vector pendingEvents = null;


    public DialogScreens dialog = null;
    public short[][] mapLayers = null;
    public Graphics bufferGraphics = null;
    /**
     * data is the only object field that gets a GameData as soon as each Game is constructed; the
     * other object fields start as null until assigned.
     */
    public GameData data = new GameData();
    public boolean needsRepaint = false;

    // ===== Game State =====
    /**
     * 0 means normal play, and pointerPressed ignores every tap while this is above 0. renderPhase
     * dispatches on it and moves it forward, for example 1 to 2 and 3 to 4 to 5, and 7 to 99 back
     * to 0.
     */
   /**
    * Set to 3 when runLoadStep finishes its last step and back to 0 by the teardown in
    * handleEndStep.
    */
    public static short phase = 0;
    private static int coins = 0;
    /**
     * In state 7 this hands the whole frame to menu.paintScreen and returns early, which also
     * skips every overlay.
     */
    public static boolean inBattle2 = false;
    /**
     * Draws the shop menu over the scene in state 7 and hides the corner key images.
     */
    public static boolean inMenu = false;
    /**
     * Turns on the pause menu overlay at the end of paint and hides the corner key images in state
     * 7.
     */
    public static boolean finished = false;
    /**
     * While set, state 7 leaves out the corner key images.
     */
    public static boolean loading = false;

    /**
     * The initializer fixes the length at fifteen, so valid indexes are 0 to 14, and every entry
     * starts at zero.
     */
    /**
     * Fifteen ints used as packed flag words by setBitField and getBitField, and zeroed in phase
     * 99 when all players were defeated.
     */
    /**
     * Fifteen ints, all cleared when a new game starts from any download screen.
     */
    public int attributes[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * When set, state 7 leaves out the right-hand corner image (imgBorder).
     */
    private boolean busy = false;

    public static byte level = 0;
    /**
     * Read by the ID entry screen for the cursor blink: the underscore shows on three frames in
     * four.
     */
  /**
   * Counts passes and goes back to 0 on reaching 10000, so it stays within 0 to 9999.
   */
    /**
     * Read by drawDownloadOk and drawDownloadFail, which hide their prompt on every fifth frame
     * (frameCounter % 5 == 0) so it blinks.
     */
    public static int frameCounter = 0;
    public static int frameIndex = 0;

    public int[] values = null;

    public boolean confirmed = false;

    public static boolean inBattle = false;

    // ===== Animation =====
    public MenuScreen menu = null;
    /**
     * -1 means no selection, and phase 6 touches actors[selectedIndex] only when this is 0 or
     * more.
     */
   /**
    * Starts at -1, so getSelectedValue must not run until a real index is stored here.
    */
    public static int selectedIndex = -1;

    /**
     * Eight Unicode-escaped strings, indexed 0 to 7; as an instance field, each Game gets its own
     * array.
     */
    private String[] mainMenuItems = {"\u65b0\u7684\u5192\u9669", "\u8bfb\u53d6\u5b58\u6863", "\u66f4\u591a\u6e38\u620f",
            "\u58f0\u97f3\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e", "\u4e0a\u90e8\u7b80\u4ecb",
            "\u9000\u51fa\u6e38\u620f"};
    /**
     * The splash and loading code sets this to each of 0 to 4 before a GameUtils.loadOptionText
     * call and puts it back to 0 afterwards, so other readers see 0 once those calls are done.
     */
    public static int animFrame3 = 0;

    /**
     * A 5 by 2 grid of strings in which every element is null until assigned, so readers must
     * allow for null entries.
     */
    public static String[][] recordTexts = new String[5][2];
    byte subMenu = 0;

    // ===== Loading =====
    /**
     * Progress of the staged load, in percent; every stage sets the next value, and stage 100
     * resets it to 0.
     */
   /**
    * Progress of runLoadStep: 0 to 2 do work, 3 is an empty pass, and the counter wraps to 0 once
    * it passes 3.
    */
    static short loadStep = 0;
    /**
     * Non-zero selects the paintLoading path that loads selectedIndex2; that path clears it at
     * step 90.
     */
    public byte battleResult;

    /**
     * Ten Unicode-escaped strings in one static array shared by every instance; tipLines below
     * starts as null.
     */
    private static String[] tips = {"\u6218\u6597\u65f6\u4e3b\u89d2\u53ef\u4f7f\u7528\u5999\u624b\u7a7a\u7a7a\u6280\u80fd\uff0c\u53ef\u83b7\u5f97\u4e30\u539a\u7684\u9053\u5177\u6216\u88c5\u5907\u3002",
            "\u708e\u514b\u51b0\uff0c\u51b0\u514b\u96f7\uff0c\u96f7\u514b\u706b\u3002",
            "\u955c\u72b6\u6001\u53ef\u4ee5\u53cd\u5f39\u73a9\u5bb6\u6240\u6709\u7684\u653b\u51fb\u6548\u679c\uff0c\u9053\u5177\u7834\u5929\u9524\u53ef\u7834\u955c\u72b6\u6001\u3002",
            "\u9690\u72b6\u6001\u53ef\u4ee5\u65e0\u89c6\u73a9\u5bb6\u6240\u6709\u7684\u653b\u51fb\u6548\u679c\uff0c\u9053\u5177\u6563\u82b1\u5929\u5973\u53ef\u7834\u955c\u72b6\u6001\u3002",
            "\u4ed9\u672f\u53ef\u4ee5\u901a\u8fc7\u4f7f\u7528\u6b21\u6570\u6765\u63d0\u5347\u7b49\u7ea7\u3002",
            "\u5c01\u72b6\u6001\u53ef\u4ee5\u65e0\u89c6\u73a9\u5bb6\u6240\u6709\u7684\u653b\u51fb\u6548\u679c\uff0c\u9053\u5177\u89e3\u5492\u8349\u53ef\u7834\u574f\u955c\u72b6\u6001\u3002",
            "\u6253\u8d25\u9524\u5b50\u5927\u738b\u53ef\u4ee5\u83b7\u5f97\u7384\u94c1\uff0c\u4e94\u4e2a\u7384\u94c1\u53ef\u4ee5\u5408\u6210\u7ec8\u6781\u6b66\u5668\u3002",
            "\u5e73\u65f6\u8eab\u4e0a\u591a\u5e26\u4e9b\u89e3\u9664\u72b6\u6001\u7684\u9053\u5177\uff0c\u767e\u5229\u800c\u65e0\u4e00\u5bb3\u3002",
            "\u6218\u6597\u65f6\u5f53\u89d2\u8272\u5934\u4e0a\u51fa\u73b0\u56fe\u6807\u65f6\uff0c\u6441\u4e0b\u6570\u5b57\u952e\u4e94\u53ef\u4ee5\u6709\u989d\u5916\u7684\u653b\u51fb\u6216\u9632\u5fa1\u52a0\u6210\u3002",
            "\u591a\u591a\u4f7f\u7528\u72b6\u6001\u9053\u5177\uff0c\u53ef\u4ee5\u589e\u5927\u73a9\u5bb6\u6218\u6597\u65f6\u5c5e\u6027\u3002"};
    private static String[] tipLines = null;
    /**
     * The view coordinates are ints with no initializer, so they start at zero.
     */
  /**
   * Point the view is centred on. It follows the leader's pixels on every map pass and after a
   * hero swap.
   */
    public int viewX;
    public int viewY;

    // ===== Images (static, loaded at startup) =====
    public static Image backImage = null;
    public static Image bgImageBack = null;
    private static Image logoImage = null;

    public static Image imgFrame = null;

    /**
     * Each CartoonData here is usually paired with an Image[] declared next to it. All are static
     * with no initializer, so they are null until assigned and, once set, stay reachable for the
     * life of the class rather than one Game.
     */
    /**
     * These animation and frame fields are static and are loaded at most once while they stay
     * non-null, so repeated calls to loadActors reuse them.
     */
   /**
    * Enemy animation data and atlas frames are loaded once on first need and then shared by every
    * unit of the matching types.
    */
    public static CartoonData maoqiuData;
    public static Image[] animFramesA;
    public static CartoonData jiangshiData;
    public static Image[] ambientImages;
    public static CartoonData hamaData;
    public static Image[] animFramesC;
    public static CartoonData animSetD;
    public static Image[] animFramesD;
    public static CartoonData animSetE;
    public static Image[] animFramesE;
    public static CartoonData animSetF;
    public static Image[] iconImages;
    public static CartoonData animSetG;
    public static Image[] animFramesG;
    public static Image[] cursorImages;
    public static CartoonData alData;
    public static CartoonData animSetI;
    public static CartoonData huayaoData;
    public static CartoonData animSetK;
    public static Image[] animFramesK;
    public static CartoonData kuiyaoData;
    public static Image[] animFramesL;
    private static CartoonData extraAnimSet;
    private static Image[] extraAnimFrames;
    public static CartoonData animSetN;
    public static Image[] animFramesN;
    public static CartoonData huohuData;
    public static Image[] animFramesO;
    public static Image[] animFramesP;
    public static Image[] animFramesQ;
    public static CartoonData animSetR;
    public static Image[] animFramesR;
    public static CartoonData actionEffectSet;
    public static Image[] actionEffectFrames;
    public static CartoonData animSetT;
    public static Image[] animFramesT;
    public static CartoonData animSetU;
    public static Image[] animFramesU;
    public static CartoonData animSetV;
    public static Image[] animFramesV;
    public static CartoonData animSetW;
    public static Image[] animFramesW;
    public static CartoonData animSetX;
    public static Image[] animFramesX;
    public static CartoonData animSetY;
    public static CartoonData animSetZ;
    public static Image[] animFramesZ;
    public static CartoonData animSetAA;
    public static Image[] animFramesAA;
    public static CartoonData animSetAB;
    public static Image[] animFramesAB;
    public static CartoonData animSetAC;
    public static Image[] animFramesAC;
    public static CartoonData animSetAD;
    public static Image[] effectImages;
    public static CartoonData animSetAE;
    public static Image[] animFramesAE;
    public static CartoonData animSetAF;
    public static Image[] animFramesAF;
    public static CartoonData liaoriData;
    public static Image[] animFramesAG;
    public static CartoonData xuehunjiData;
    public static Image[] animFramesAH;
    public static CartoonData animSetAI;
    public static Image[] animFramesAI;
    public static CartoonData animSetAJ;
    public static Image[] animFramesAJ;
    public static CartoonData animSetAK;
    public static Image[] animFramesAK;
    public static CartoonData animSetAL;
    public static Image[] animFramesAL;

    /**
     * A second static cursor image, separate from the cursorImages array and the cursorImage field
     * further down.
     */
    public static Image imgCursor = null;

    public static CartoonData feifeiData;
    public static Image[] animFramesAM;
    public static CartoonData animSetH;
    public static Image[] animFramesAN;
    public static CartoonData shenvData;
    public static Image[] animFramesAO;

    /**
     * frameDelay is static and public, so any code can change it.
     */
    public static int frameDelay = 0;

    private static int scrollOffset = 0;
    /**
     * Unlike most numeric fields, these two start at nonzero values, 130 and 13. They are not
     * final, so code can change them later.
     */
    /**
     * defaultHeight is the wait passed to GameCanvas.advanceStatsTick while phase 3 is opening the
     * bars.
     */
    private static short defaultWidth = 130;
    private static short defaultHeight = 13;
    /**
     * Copied back into each player's slot by restoreFlags in phase 99 and then set to null.
     */
    private byte[] playerSlots;
   /**
    * Rebuilt by load step 1 according to party size: one hero gives {0}, two give {1, 0}, three
    * give {1, 0, 2}.
    */
    public static short[] levelLimits;
    /**
     * Phase 6 slides the menu image left by 80 pixels per frame from here, and it is reset to 240
     * when the rewards are applied.
     */
    private int offsetX;
    /**
     * offsetY, menuIndex2 and frameCounter2 grow by charWidth in phase 7 from frames 18, 30 and
     * 42, and all three return to 0 when that phase ends.
     */
   /**
    * offsetY, menuIndex2 and frameCounter2 shift the black cover bars over the three defeat lines
    * in drawFade; all three reset to 0 once frameCounter2 passes screenWidth.
    */
    private int offsetY;

    private int menuIndex2;
    private int frameCounter2;

    /**
     * The array has package access and no initializer, so it is null until assigned.
     */
   /**
    * Full-screen overlay for the defeat fade; allocated only before step 18 and dropped once the
    * text screen takes over.
    */
    int[] fadePixels;

    private short animFrame2;
    private short animTick2;

    private short atk;
    private boolean showCursor;
    private boolean showPanel;
    /**
     * Help page index, kept in 0 to 2 by the wrap-around in state 11.
     */
    /**
     * Selects the help tab in drawHelp: 0, 1 or anything else picks storyTexts, goalTexts or
     * controlHelpTexts.
     */
    byte subState;


    /**
     * This pair is private and static, unlike most CartoonData fields here, which are public.
     */
    private static CartoonData animSetM;
    private static Image[] boxFrames;

    private Image backImage2;
    private Image barImage;
    private Image copyrightImage;


    private int introTicks;
    private short introX;
    private short introY;
    private Image menuBackImage;
    private Image menuFrameImage;
    /**
     * introStep has package access, so other classes in the same package can read and set it.
     */
    byte introStep;

    /**
     * Filled in loading step 0 together with imgButton and imgBorder. States 7 and 14 draw those
     * two without null checks, so they must only be reached after loading has passed step 0.
     */
    public static Image imgCharacter = null;
    public static Image imgWeapon = null;
    public static Image imgArmor = null;
    public static Image endImage = null;
    /**
     * Drawn at the bottom-left corner in states 7 and 14.
     */
    public static Image imgButton = null;  // triangle indicator
    static Image imgBorder = null;
    public static Image cursorImage = null;

    public boolean visible;

    private String[] aboutTexts;
    private String[] descList;
    /**
     * First visible help line; state 11 keeps it at 0 or more and at most controlHelpTexts.length
     * minus visibleLines.
     */
  /**
   * First visible line of descList on the text screen, kept between 0 and descList.length -
   * frameCount2.
   */
    /**
     * First visible line index when the help text is longer than visibleLines.
     */
    private int dialogScroll;

  /**
   * Number of text lines that fit in the text screen's window.
   */
    private int frameCount2;
    private String[] controlHelpTexts;
    private int visibleLines;
    /**
     * Loader created by drawMenuFade and restarted by drawUploadFailed, so the retry screen
     * depends on the menu fade having run first.
     */
    private DataLoader currentMenu;

    /**
     * downloadState is a public static int that starts at zero.
     */
    /**
     * Result flag read each frame by states 27 and 33: 0 means still waiting, 1 means success, any
     * other value means failure. State 32 sets it back to 0 before it starts the loader.
     */
    public static int downloadState = 0;

    private String[] helpTexts;
    private String[] passwordLines;


    private String[] buttonTexts;

    private String[] creditNames;
    private String[] creditLines;
    /**
     * Index of the line that drawScrollList is currently uncovering.
     */
    private int tick;
    /**
     * Frame count (0..10) inside the current line of drawScrollList, which also sets how far the
     * cover bar has slid.
     */
    private int bufferB;
    /**
     * Y of the first line in drawScrollText; it falls each frame and is reset to 300 once the text
     * has left the top.
     */
    private int bufferC;
    /**
     * Grey level shared by the fade screens; the screens reset it to 30 before they leave, so the
     * next fade starts dark.
     */
    private int bufferD;
    /**
     * Frame count that drives the fade-in, hold and fade-out phases of drawFadeText.
     */
    private int blinkTimer;
    private Image imgTop;
    private Image imgBottom;
    private Image headImage;
    public static Image arrowImage = null;
    /**
     * Pixel offset that TileMap adds to the minimap exit arrows (and the door label) to push them
     * away from the exit tile; 0 keeps them on the tile.
     */
    public static int arrowShift = 0;
    public static Image hintImage = null;
    private Image imgFill;
    /**
     * Logo counter for state 3. After each logo loads it holds the number of logos shown so far,
     * and that number picks how long the current one stays up.
     */
    private int barValue;

    /**
     * timeStamps holds longs, and the text arrays that follow start as null because they have no
     * initializer.
     */
    /**
     * Allocated with one slot in the constructor, so it is non-null from the start.
     */
    /**
     * Element 0 holds the time the current logo was loaded, or 0 once its display time has run
     * out.
     */
    private long[] timeStamps;
    private String[] currentTexts;
    private boolean helpShown;
    private String caption;

    /**
     * counter is static with package access, so all instances and classes in the package share one
     * value.
     */
    static int counter = 0;

    private static CartoonData animSetMain;
    private static Image[] animFramesMain;
    /**
     * flameEffect is the only animation field built while the class loads, so it is never null
     * even before any asset loading, and every instance shares it.
     */
    private static AnimationPlayer flameEffect = new AnimationPlayer();

    /**
     * A StringBuffer can be grown and reused in place instead of joining new String objects.
     */
    /**
     * Allocated empty in the constructor, so it is non-null from construction on.
     */
    /**
     * Characters typed so far on the ID entry screen, up to 10.
     */
    /**
     * Input text buffer that the download screens empty before they go to state 32.
     */
    private StringBuffer textBuffer;
    /**
     * Row of the ID entry cursor, 0 to 3.
     */
    private int boxWidth;
    /**
     * Column of the ID entry cursor, 0 to 9.
     */
    private int boxHeight;
    private int lineSpacing;


    /**
     * dataLoaded is static, so its value carries over across instances.
     */
    /**
     * Set by state 33 when the download ends: true on success, false on failure.
     */
    public static boolean dataLoaded = false;

    private String[] noticeLines;
    /*
     * Builds the game's canvas and sets it up before the first frame: it fills every per-instance
     * field, loads the fixed text tables, switches to full screen, publishes itself and its display
     * metrics through static fields, and then calls setState. The static fields hold one value for the
     * whole program, so each new Game replaces the values an earlier one stored. The constructor runs
     * its steps in a fixed order: full-screen mode comes before the size is read, and instance, the
     * screen size and the font metrics are all set before setState runs.
     */
    /**
     * 游戏主Canvas，实现 Runnable，持有字体、屏幕尺寸等静态引用。
     * 采用单例模式（instance）。
     */

    /**
     * The world point the camera is centred on, which moveTowards moves step by step toward a
     * target.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Starts at a fixed 240 whatever the measured screen width is.
     */
    private int panelWidth;
    private int timer;
    private int elapsed;
    private int stepCount;
    private short scrollX;
    private short scrollY;
    private short scrollStep;
    public static boolean ready = false;
    private byte step;
    private short animFrame;
  /**
   * Animation counter, stepped once per pass through 0 to 7.
   */
    public static int animTick = 0;

  /**
   * Selected save slot on the save menu, from 0 to MenuScreen.categoryCount - 1. On confirm it is
   * copied into animFrame3.
   */
    byte mode;
    private int aboutLine;
    private String[] storyTexts;
    private String[] goalTexts;
    private int helpLineCount;
    private Widget widget;
    private String[] uploadPromptTexts;
    private String[] uploadDoneTexts;
    private String[] endingTexts;
    /**
     * The credit fields start as counters at 0, with creditLength at 300 and creditStep at 30, so
     * 300 / 30 = 10 steps of that size fit in the length.
     */
    private int creditScroll;
    private int creditTick;
    private int creditLength;
    private int creditStep;
    private int creditOffset;
    private Image creditImage;
    private int summaryScroll;
    private String[] summaryTexts;
    private String[] wrappedLines;
    /**
     * Starts false; the constructor sets nothing that changes it.
     */
    private boolean summaryDone;
    private String prologueText;
    /**
     * Both cell dimensions start at 22, so a keyboard cell starts out square.
     */
    private int cellWidth;
    /**
     * Vertical spacing between grid rows for the ID entry cursor.
     */
    /**
     * Row height of the character grid in drawGrid.
     */
    private int cellHeight;
    /**
     * Row and column start at 0, the first cell of the character grid.
     */
    private int keyRow;
    private int keyColumn;
    /**
     * Holds 40 single-character cells: the ten digits, the letters A to T, two non-ASCII cells,
     * the letters U to Z, and two more non-ASCII cells, so each two-cell label sits inside the
     * letter sequence.
     */
    /**
     * Character for each grid cell on the ID entry screen, indexed by column plus row times 10.
     * Cells 30 and 38 are actions rather than characters.
     */
    /**
     * Characters shown by drawGrid, read row-major as 4 rows of 10, so it needs at least 40
     * entries.
     */
    private String[] charTable;

    /**
     * Takes the MIDlet that owns this canvas and stores it in the static midlet field.
     */
    public Game(MIDlet midlet) {
        short[] keyBindingsAttack = {(short) 200, (short) 6, (short) 4, (short) 200, (short) 19, (short) 2, (short) 201, (short) 23, (short) 3, (short) 201, (short) 9, (short) 17, (short) 202, (short) 0, (short) 25, (short) 202, (short) 20, (short) 25};
        short[] keyBindingsMove = {(short) 100, (short) 12, (short) 3, (short) 100, (short) 19, (short) 8, (short) 101, (short) 9, (short) 10, (short) 101, (short) 5, (short) 29, (short) 102, (short) 9, (short) 23, (short) 102, (short) 13, (short) 26};
        short[] keyBindingsSpecial = {(short) 0, (short) 13, (short) 6, (short) 1, (short) 13, (short) 6, (short) 2, (short) 13, (short) 6};
        phase = 0;
        cursorX = 0;
        cursorY = 0;
        panelWidth = 240;
        timer = 0;
        elapsed = 0;
        stepCount = 0;
        values = null;
        scrollX = 0;
        scrollY = 0;
        scrollStep = 0;
        busy = false;
        ready = false;
        step = 0;
        barImage = null;
        copyrightImage = null;
        backImage = null;
        introTicks = 0;
        animFrame = 0;
        animTick = 0;
        mode = 0;
        // The only boolean the constructor starts as true; busy, ready and summaryDone all start
        // false.
        running = true;
        // Seventeen entries, with empty strings as blank lines; aboutLine starts at 0, the first
        // entry.
        aboutTexts = new String[]{"\u6606\u4ed1\u5947\u4fa0\u4f20\u4e8c", "1.0.0",
                "\u6837\u4f8b\u6e38\u620f\u7248\u6743\u6240\u6709\uff0c",
                "\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c\u3002",
                "\u6837\u4f8b\u6e38\u620f\u662f\u6837\u4f8b\u516c\u53f8\u65d7",
                "\u4e0b\u77e5\u540d\u624b\u673a\u6e38\u620f\u54c1\u724c\u3002", "", "\u6837\u4f8b\u516c\u53f8",
                "(Nasdaq: EXMP)", "\u662f\u4e2d\u56fd\u624b\u673a\u5a31\u4e50\u5148\u950b",
                "\u95e8\u6237\u548c\u4e2d\u56fd\u9886\u5148\u76842.5",
                "G\u65e0\u7ebf\u589e\u503c\u670d\u52a1\u63d0\u4f9b\u5546", "www.games.example",
                "\u5ba2\u670d\u7535\u8bdd\uff1a", "000-0000000", "service@games.example", ""};
        descList = null;
        aboutLine = 0;
        // Starts at 9, fewer than the 17 entries of aboutTexts.
        visibleLines = 9;
        frameCount2 = visibleLines;
        // storyTexts and goalTexts each hold four pre-split lines instead of one long string.
        storyTexts = new String[]{"\u8bb2\u8ff0\u4e86\u7ea0\u7ed3\u5728\u6606\u4ed1\u4ed9",
                "\u5883\u4e0e\u5996\u754c\u4e4b\u95f4\uff0c\u8d2f\u7a7f",
                "\u51e1\u4eba\u4e0e\u5996\u602a\u4e24\u4ee3\u6069\u6028", "\u60c5\u4ec7\u7684\u6545\u4e8b\u3002"};
        goalTexts = new String[]{"\u63a7\u5236\u4e3b\u89d2\u5e26\u9886\u961f\u53cb\u6218",
                "\u5996\u9b54\uff0c\u95ef\u8ff7\u5bab\uff0c\u62ef\u6551",
                "\u6606\u4ed1\uff0c\u63a2\u6c42\u4e3b\u89d2\u8eab\u4e16", "\u4e4b\u8c1c\u3002"};
        // Twenty-nine pre-split entries, with one empty string between the two groups of lines and
        // one at the end.
        controlHelpTexts = new String[]{"\u7cfb\u7edf\u754c\u9762", "\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2 \uff1a",
                "\u5411\u4e0a\u9009\u62e9", "\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8 \uff1a",
                "\u5411\u4e0b\u9009\u62e9", "\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4 \uff1a",
                "\u5411\u5de6\u9009\u62e9", "\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6 \uff1a",
                "\u5411\u53f3\u9009\u62e9", "\u5de6\u8f6f\u952e/\u4e94\u5411\u64cd\u7eb5\u6746\u952e\u7684",
                "\u786e\u8ba4\u952e/\u6570\u5b57\u952e5\uff1a\u786e\u5b9a", "\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de", "",
                "\u6e38\u620f\u754c\u9762", "\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2 \uff1a",
                "\u5411\u4e0a\u79fb\u52a8", "\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8 \uff1a",
                "\u5411\u4e0b\u79fb\u52a8", "\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4 \uff1a",
                "\u5411\u5de6\u79fb\u52a8", "\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6 \uff1a",
                "\u5411\u53f3\u79fb\u52a8", "\u4e94\u5411\u64cd\u7eb5\u6746\u952e\u7684\u786e\u8ba4\u952e",
                "/\u6570\u5b57\u952e5 \uff1a", "\u89e6\u53d1\u673a\u5173\u6216\u5f00\u542f\u5bf9\u8bdd",
                "#\u952e\uff1a\u5f00\u542f/\u5173\u95ed\u5730\u56fe",
                "\u5de6\u8f6f\u952e\uff1a\u8c03\u51fa\u4e3b\u83dc\u5355",
                "\u53f3\u8f6f\u952e\uff1a\u8c03\u51fa\u89d2\u8272\u83dc\u5355", ""};
        // Starts at 8, well below the 29 entries in controlHelpTexts, so it is not the table's
        // length.
        helpLineCount = 8;
        widget = null;
        // Both upload tables are fixed arrays of pre-split lines; passwordLines starts null
        // instead.
        uploadPromptTexts = new String[]{"", "\u4e0a\u4f20\u901a\u5173\u8bb0\u5f55\u5c31\u80fd\u5728",
                "\u300a\u6606\u4ed1\u5947\u4fa0\u4f20-\u4e0b\u7bc7\u300b",
                "\u4f7f\u7528\u8be5\u8bb0\u5f55\u7ee7\u7eed\u6e38\u620f", "", "\u662f\u5426\u4e0a\u4f20\uff1f"};
        uploadDoneTexts = new String[]{"\u8bb0\u5f55\u4e0a\u4f20\u6210\u529f\uff0c\u8bf7\u7262\u8bb0",
                "\u4ee5\u4e0b\u7684\u5bc6\u7801\uff0c\u7528\u4e8e\u5728",
                "\u300a\u6606\u4ed1\u5947\u4fa0\u4f20-\u4e0b\u7bc7\u300b", "\u4e0b\u8f7d\u60a8\u7684\u8bb0\u5f55\u3002"};
        passwordLines = null;
        // Contains runs of empty strings that act as blank lines between groups of names.
        creditNames = new String[]{"\u6e38\u620f\u8bbe\u8ba1", "\u6210\u5458A", "", "\u7a0b\u5e8f\u8bbe\u8ba1",
                "\u6210\u5458B", "\u6210\u5458C", "\u6210\u5458D", "\u6210\u5458E", "", "\u7f8e\u672f\u8bbe\u8ba1",
                "\u6210\u5458F", "\u6210\u5458G", "\u6210\u5458H", "", "\u6e38\u620f\u6d4b\u8bd5",
                "\u6210\u5458I", "\u6210\u5458J", "", "\u5de5\u5177", "Cartoonedit", "new2DmapEdit", "",
                "\u611f\u8c22", "\u6210\u5458K", "\u6210\u5458L", "\u6210\u5458M", "\u6210\u5458N",
                "\u5bf9\u9879\u76ee\u7684\u5927\u529b\u5e2e\u52a9", "",
                "\u5f00\u53d1\u5de5\u4f5c\u5ba4\u603b\u7ecf\u7406", "\u6210\u5458O", "", "\u76d1\u5236", "\u6210\u5458P", "", "", "", "",
                "", "\u5236\u4f5c\u4eba", "\u6210\u5458H"};
        endingTexts = new String[]{"\u300a\u6606\u4ed1\u5947\u4fa0\u4f20\u2014\u2014\u4e0a\u7bc7\u300b",
                "\u5230\u6b64\u7ed3\u675f\uff0c", "\u611f\u8c22\u60a8\u7684\u652f\u6301\u3002", "\u8bf7\u4f7f\u7528",
                "\u300a\u6606\u4ed1\u5947\u4fa0\u4f20\u2014\u2014\u4e0b\u7bc7\u300b",
                "\u7ee7\u7eed\u8fdb\u884c\u6545\u4e8b\u3002"};
        creditScroll = 0;
        creditTick = 0;
        creditLength = 300;
        creditStep = 30;
        creditOffset = 0;
        creditImage = null;
        summaryScroll = 0;
        // summaryScroll starts at 0; summaryTexts below holds pre-split lines, unlike
        // prologueText.
        timeStamps = new long[1];
        summaryTexts = new String[]{"\u524d\u60c5\u63d0\u8981", "\u7687\u752b\u9e9f\u53d7\u638c\u95e8\u6240\u6258\uff0c",
                "\u4e0e\u7f8e\u5973\u6e29\u96c5\u67f3\u83f2\u70df\uff0c",
                "\u524d\u5f80\u5996\u754c\u7684\u6700\u6df1\u5904\uff0c", "\u5bfb\u627e\u5996\u738b\u88ad\u65e5\uff0c",
                "\u5bfb\u8bbf\u6606\u4ed1\u4eba\u95f4\u7b49\u5730\uff0c",
                "\u51fa\u73b0\u5996\u6c14\u7684\u6700\u7ec8\u7f18\u7531\u3002",
                "\u800c\u6b64\u4e8b\u4ef6\u7684\u80cc\u540e\u2026\u2026",
                "\u795e\u79d8\u4eba\u7269\u661f\u797a\u7684\u8eab\u4efd\uff1b",
                "\u5996\u738b\u90aa\u6076\u76ee\u7684\uff1b",
                "\u8fd8\u6709\u4e8b\u4ef6\u6700\u7ec8\u7684\u5143\u51f6\uff1b",
                "\u5373\u5c06\u4e3a\u60a8\u5c55\u5f00\u2026\u2026"};
        wrappedLines = null;
        summaryDone = false;
        // Stored as one unbroken string with no line breaks; wrappedLines above starts null, not
        // as an empty array.
        prologueText = "\u8fd1\u65e5\uff0c\u6606\u4ed1\u5927\u96fe\u5f25\u6f2b\uff0c\u6c14\u8c61\u5f02\u5e38\uff0c\u9884\u793a\u6606\u4ed1\u5c06\u6709\u5927\u7684\u52ab\u96be\u3002\u7f16\u5916\u5f1f\u5b50\u7687\u752b\u9e9f\uff0c\u81ea\u5e7c\u5728\u6606\u4ed1\u7531\u517b\u7236\u65b9\u826e\u629a\u517b\u957f\u5927\uff0c\u6574\u65e5\u6e38\u624b\u597d\u95f2\u3002\u4e00\u65e5\u5728\u5c71\u4e0b\u8bc6\u5f97\u5c06\u519b\u5973\u513f\u6e29\u96c5\uff0c\u5f97\u77e5\u5979\u6b32\u524d\u5f80\u6606\u4ed1\u62dc\u89c1\u5e08\u7236\u5e38\u9707\u957f\u8001\uff0c\u4fbf\u4e00\u540c\u524d\u5f80\u3002\u4e8c\u4eba\u89c1\u5230\u638c\u95e8\u6e05\u9633\uff0c\u5f97\u77e5\u6e05\u9633\u5df2\u6d3e\u5e38\u9707\u5e26\u9886\u5f1f\u5b50\u4e0b\u5c71\u63a2\u660e\u5404\u79cd\u5f02\u8c61\u7f18\u7531\uff0c\u7687\u752b\u9e9f\u3001\u6e29\u96c5\u4e8c\u4eba\u968f\u5373\u8ffd\u8d76\u5e38\u9707\uff0c\u9014\u4e2d\u9047\u5230\u6e29\u67d4\u7684\u67f3\u83f2\u70df\uff0c\u4e09\u4eba\u76f8\u4f34\u6765\u5230\u77ff\u6d1e\u4e2d\uff0c\u53d1\u73b0\u5e38\u9707\u53ca\u5f1f\u5b50\u4e2d\u4e86\u4e13\u95e8\u9488\u5bf9\u6606\u4ed1\u5f1f\u5b50\u7684\u7634\u6c14\uff0c\u5e38\u9707\u4e34\u7ec8\u524d\u8bf4\u51fa\u4e86\u8fd9\u662f\u4e0e\u6606\u4ed1\u6709\u6781\u6df1\u51a4\u4ec7\u7684\u5b64\u72ec\u957f\u8001\uff0c\u52fe\u7ed3\u5996\u738b\u88ad\u65e5\u8bbe\u4e0b\u7684\u9634\u8c0b\u3002\u7687\u752b\u9e9f\u8fd4\u56de\u6606\u4ed1\uff0c\u628a\u4ece\u5996\u754c\u670b\u53cb\u661f\u797a\u90a3\u91cc\u5f97\u77e5\u7684\u5168\u90e8\u544a\u77e5\u638c\u95e8\u6e05\u9633\uff0c\u6e05\u9633\u5f97\u77e5\u5996\u738b\u88ad\u65e5\u6b63\u5728\u6253\u901a\u9b54\u754c\u58c1\u8981\u6bc1\u706d\u6606\u4ed1\u7684\u6d88\u606f\uff0c\u65e0\u5948\u53ea\u80fd\u6d3e\u51fa\u8fd9\u4e2a\u4e0d\u52a1\u6b63\u4e1a\u7684\u975e\u6606\u4ed1\u5f1f\u5b50\u53bb\u963b\u6b62\u5b64\u72ec\u548c\u88ad\u65e5\u7684\u9634\u8c0b\u3002\u7687\u752b\u9e9f\u3001\u6e29\u96c5\u3001\u67f3\u83f2\u70df\u4e09\u4eba\u518d\u6b21\u6765\u5230\u4e86\u77ff\u6d1e\u4e2d\uff0c\u9762\u5bf9\u5371\u9669\u7687\u752b\u9e9f\u7a81\u7136\u4e0d\u7531\u63a7\u5236\u7684\u53d8\u6362\u6210\u4e86\u72fc\u8eab\u2026\u2026";
        textBuffer = new StringBuffer();
        cellWidth = 22;
        cellHeight = 22;
        keyRow = 0;
        keyColumn = 0;
        // 输入键盘的字符表（含删除、发送）
        charTable = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F", "G", "H",
                "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "\u5220", "\u9664", "U", "V", "W", "X", "Y",
                "Z", "\u53d1", "\u9001"};
        // Runs before getWidth and getHeight so that the size stored in screenWidth and
        // screenHeight is taken after the switch to full screen, not in normal mode.
        setFullScreenMode(true);
        // Assigned before any other step that can run outside this object, so that setState at the
        // end already finds the canvas published here.
        instance = this;
        Game.midlet = midlet;
        // The two getters return ints, and the short casts keep only the low 16 bits.
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        int flag = 1;
        // In MIDP terms these arguments are FACE_SYSTEM, STYLE_PLAIN and SIZE_LARGE, and
        // Font.getFont returns a shared instance for that combination.
        font = Font.getFont(0, 0, 8);
        // Measures one CJK ideograph, so charWidth is the advance of a full-width character and
        // not of a narrow Latin one.
        charWidth = (byte) font.charWidth('\u56fd');
        // Font.getHeight in MIDP includes the spacing between lines, so it is the distance from
        // one text line to the next.
        lineHeight = (byte) font.getHeight();
        byte b = 51;
        // The last step of construction, run only after every field, the static references and the
        // font metrics have been set, and called with the value 51.
        setState(b);
    }
    /*
     * Runs the game's canvas as a state machine that is driven from paint. Each repaint reads
     * screenState, draws that screen, polls keys and may call setState, so input and screen changes
     * are handled inside rendering. Startup goes from the logo splash (3) to the sound prompt (4),
     * then to staged loading (15), then to the title (6). Loading fills static image and table fields
     * here and in GameCanvas, MenuScreen and GameData, one batch per repaint; later screens draw them
     * without null checks. After the state's own drawing, the settings or help overlay ends the frame;
     * otherwise the pause menu is drawn on top when finished is set.
     */
    /**
     * Main MIDP game canvas class.
     * Drives the screen state machine, rendering and resource loading.
     */

    public Vector messages = null;

    // ===== Graphics =====
    public Graphics graphics = null;
    /**
     * Public redraw flag; paint neither reads nor clears it.
     */
    public boolean dirty = false;
    /**
     * Row highlighted in the pause menu. It must stay within 0 to 3, because it indexes the
     * four-entry menu array. Finishing the load resets it to 0.
     */
  /**
   * Selected entry on the title menu, an index into mainMenuItems that wraps at both ends.
   */
    byte menuIndex = 0;
    /**
     * Staged loading counter, read only by state 15; see the loading switch for the step order.
     */
    private static String[] loadTexts = null;
    static Image activateMarkImage = null;
    private static Image[] animFramesM;
    /**
     * When set, the settings screen is drawn over the finished frame and paint returns at once.
     */
    private boolean flagA;
    /**
     * When set, the help screen is drawn over the finished frame and paint returns, unless the
     * settings overlay already has.
     */
    private boolean flagB;
    private Image fadeImage;
    private short fadeStep;
    private Image imgPanel;
    private Image imgTitle;
    public static Image imgBackdrop = null;
    private String[] textLines;
    private String[] helpTitles;
    private DataLoader dataLoader;
    private String[] pageTexts;
    private String[] hintTexts;
    private int textIndex;
    private int textTop;

    /**
     * Every screen's logic runs here, including key polling and state changes, so one repaint is
     * one game tick. The g passed in is stored in graphics for code that draws outside this call.
     */
    protected final void paint(Graphics g) {
        this.graphics = g;
        g.setFont(Game.font);

        // Cleared first so each state draws on a fresh frame; some states then fill the screen
        // again with their own colour.
        clearScreen(g);

        switch (screenState) {
            case 3: // logo splash
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (this.imgFill != null) {
                    g.drawImage(this.imgFill, screenWidth >> 1, screenHeight >> 1, 3);
                }
                int displayDuration = 0;
                switch (this.barValue) {
                    case 0: displayDuration = 1000; break;
                    case 1: displayDuration = 1000; break;
                    default: displayDuration = 3000; break;
                }
                boolean renderOK;
                // The logo stays up while its load time plus its duration is still in the future.
                // Example: barValue 1 (logo 0 shown) loaded at t=5000 stays until t=6000.
                if (this.timeStamps[0] + displayDuration > System.currentTimeMillis()) {
                    renderOK = false;
                } else {
                    // Marks the timer as spent, so the next logo load sets a fresh start time.
                    this.timeStamps[0] = 0L;
                    renderOK = true;
                }
                // A key press skips the rest of the wait, as hasKeyInput short-circuits the timer.
                if (!renderOK && !hasKeyInput()) break;
                // Only two logos exist. Trace: barValue 0 loads logo_0 and becomes 1, which means
                // a 1000 ms display. Then logo_1 loads and barValue becomes 2, which means a 3000
                // ms display. After that the else branch runs.
                if (this.barValue < 2) {
                    this.timeStamps[0] = System.currentTimeMillis();
                    this.imgFill = GameUtils.loadImage("/logo_" + this.barValue + ".png");
                    this.barValue++;
                    // Runs once, right after the first logo appears, so the option texts load
                    // while it is on screen.
                    if (this.barValue == 1) {
                        Game.animFrame3 = 0;
                        GameUtils.loadOptionText();
                        Game.animFrame3 = 1;
                        GameUtils.loadOptionText();
                        Game.animFrame3 = 2;
                        GameUtils.loadOptionText();
                        Game.animFrame3 = 3;
                        GameUtils.loadOptionText();
                        Game.animFrame3 = 4;
                        GameUtils.loadOptionText();
                        Game.animFrame3 = 0;
                    }
                } else {
                    // Releases the logo and resets the counter before leaving, so coming back to
                    // state 3 would start from logo 0.
                    this.imgFill = null;
                    this.barValue = 0;
                    setState((byte) 4);
                }
                break;

            case 4: // music on/off prompt
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Images load lazily. The frame that loads an image does not draw it, so the panel
                // and its caption first show on the next repaint.
                if (this.imgPanel == null) {
                    this.imgPanel = PackedImage.loadResourceImage("/music-ico_1.mpng");
                } else {
                    g.drawImage(this.imgPanel, screenWidth >> 1, (screenHeight >> 1) - this.imgPanel.getHeight(), 17);
                    g.setColor(0xE48C5D);
                    g.drawString("\u5f00\u542f\u58f0\u97f3\uff1f", screenWidth >> 1, (screenHeight >> 1) + 10, 17);
                }
                if (this.imgTitle == null) {
                    this.imgTitle = PackedImage.loadResourceImage("/music_on-off_1.mpng");
                } else {
                    // Draws two 13x9 pieces of imgTitle, the left half at the bottom-left corner
                    // and the right half at the bottom-right corner.
                    GameUtils.drawTransformed(g, this.imgTitle, 0, 0, 0xD, 9, 6, screenHeight - 15, 0);
                    GameUtils.drawTransformed(g, this.imgTitle, 0xD, 0, 0xD, 9, screenWidth - 19, screenHeight - 15, 0);
                }
                // Key 17 or the action key turns sound on at level 3 (of 0 to 5) and starts
                // loading.
                if (Game.pollKey(17) || isActionPressed()) {
                    MusicPlayer.volume = 3;
                    this.running = true;
                    setState((byte) 15);
                }
                // Key 18 turns sound off; the keys are reset so the same press isn't seen again by
                // the loading screen.
                if (Game.pollKey(18)) {
                    MusicPlayer.volume = 0;
                    this.running = false;
                    setState((byte) 15);
                    Game.resetKeys();
                }
                break;

            case 6: // title / main menu
                paintTitle(g);
                break;

            case 7: // overworld / battle
                if (inBattle2) {
                    this.menu.paintScreen(g);
                    return;
                }
                // phase 0 draws only the scene, phase 1 draws the scene and then renderPhase on
                // top, and phase 2 or more draws only renderPhase.
                if (phase < 2) {
                    paintScene(g);
                }
                if (phase != 0) {
                    renderPhase(g);
                }
                if (inMenu) {
                    this.menu.paintShopMenu(g);
                }
                // The corner key images appear only in plain exploration: no pause menu, battle,
                // shop, phase overlay or loading.
                if (!finished && !inBattle2 && !inMenu && phase < 1 && !loading) {
                    g.drawImage(imgButton, 0, screenHeight - imgButton.getHeight(), 0);
                    // flags is allocated in loading step 5, so this branch needs loading to have
                    // passed that step. The right-hand image is hidden once flags[0] reaches 38.
                    if (!busy && !paused && this.flags[0] < 38) {
                        g.drawImage(imgBorder, screenWidth - imgBorder.getWidth(), screenHeight - imgBorder.getHeight(), 0);
                    }
                }
                break;

            case 9:
                paintLoading(g);
                break;

            case 10: // sound volume settings
                drawSettings(g);
                // Volume is kept in 0 to 5 and sent as volume times 20, so it spans 0 to 100.
                // Example: level 3 minus one gives 2, then 40.
                if (Game.pollKey(10) || Game.pollKey(4)) {
                    MusicPlayer.volume--;
                    if (MusicPlayer.volume < 0) MusicPlayer.volume = 0;
                    // The line after this branch uses volumeControl, so this branch has to leave
                    // it non-null before setLevel runs.
                    if (MusicPlayer.volumeControl == null) {
                        Game.instance.running = true;
                        MusicPlayer.getInstance().setTrack((short) 99);
                    }
                    MusicPlayer.volumeControl.setLevel(MusicPlayer.volume * 20);
                }
                if (Game.pollKey(12) || Game.pollKey(6)) {
                    MusicPlayer.volume++;
                    if (MusicPlayer.volume > 5) MusicPlayer.volume = 5;
                    if (MusicPlayer.volumeControl == null) {
                        Game.instance.running = true;
                        MusicPlayer.getInstance().setTrack((short) 99);
                    }
                    MusicPlayer.volumeControl.setLevel(MusicPlayer.volume * 20);
                }
                // On leaving, running reflects whether the volume is above 0, and the screen
                // returns to the state held in lastKey.
                if (Game.pollKey(18)) {
                    this.running = true;
                    if (MusicPlayer.volume == 0) this.running = false;
                    setState(lastKey);
                }
                break;

            case 11: // help pages
                drawHelp(g);
                // Left and right change page with wrap-around (page 0 left goes to 2) and go back
                // to the top line of the new page.
                if (Game.pollKey(10) || Game.pollKey(4)) {
                    dialogScroll = 0;
                    subState--;
                    if (subState < 0) subState = 2;
                }
                if (Game.pollKey(12) || Game.pollKey(6)) {
                    dialogScroll = 0;
                    subState++;
                    if (subState > 2) subState = 0;
                }
                // Up scrolls back by one line and stops at 0.
                if (Game.pollKey(11) || Game.pollKey(2)) {
                    --dialogScroll;
                    if (dialogScroll < 0) dialogScroll = 0;
                }
                if (Game.pollKey(13) || Game.pollKey(8)) {
                    ++dialogScroll;
                    // Down scrolls and stops where the last visible line is the last text line.
                    // Example: 12 lines with 8 visible gives a maximum of 4.
                    if (dialogScroll > controlHelpTexts.length - visibleLines) {
                        dialogScroll = controlHelpTexts.length - visibleLines;
                    }
                }
                // Back resets the page and scroll before returning to the title, so help opens on
                // page 0 next time.
                if (Game.pollKey(18)) {
                    subState = 0;
                    dialogScroll = 0;
                    setState((byte) 6);
                }
                break;

            case 12:
                paintAbout(g);
                break;

            case 14:
                // The ending text, revealed line by line, then the credits (state 24).
                drawScrollList(g, endingTexts, 0x3C, 0xA, (byte) 0x18);
                g.drawImage(imgButton, 0, screenHeight - imgButton.getHeight(), 0);
                break;

            case 15: // resource loading progress
                // Loading does one batch per repaint, so the progress bar redraws between batches
                // and no single frame blocks for the whole load.
                running = SplashScreen.soundOn;
                try {
                    clearScreen(g);
                    g.setColor(0xDEB251);
                    g.drawRect(0x12, screenHeight - 40, 0xCB, 8);
                    g.setColor(0xFF0000);
                    // Progress is measured against the final step, 62: the bar is loadStep times
                    // 200 / 62 pixels and the label is loadStep times 100 / 62 percent. Example:
                    // step 44 gives 141 pixels and 70%.
                    if (loadStep * 200 / 62 < 200) {
                        g.fillRect(0x14, screenHeight - 38, loadStep * 200 / 62, 5);
                    } else {
                        g.fillRect(0x14, screenHeight - 38, 200, 5);
                    }
                    g.setColor(0xD68748);
                    if (loadStep * 100 / 62 < 100) {
                        g.drawString("\u52a0\u8f7d\u4e2d " + (loadStep * 100 / 62) + "%",
                            screenWidth >> 1, screenHeight - 43 - lineHeight, 17);
                    } else {
                        g.drawString("\u52a0\u8f7d\u4e2d 100%", screenWidth >> 1, screenHeight - 43 - lineHeight, 17);
                    }
                    // Steps are not consecutive (3 goes to 5, 16 to 20, 22 to 28 and so on). Each
                    // case sets the next step itself, and a value with no case changes nothing. If
                    // a load throws before the assignment, loadStep stays the same and that step
                    // runs again on the next repaint. The null checks keep a repeated step from
                    // loading an image again.
                    switch (loadStep) {
                        case 0: // basic assets
                            if (endImage == null) endImage = PackedImage.loadResourceImage("/5key_1.mpng");
                            if (imgButton == null) imgButton = PackedImage.loadResourceImage("/sanjiao_1.mpng");
                            if (imgBorder == null) imgBorder = PackedImage.loadResourceImage("/youjian_1.mpng");
                            if (cursorImage == null) cursorImage = PackedImage.loadResourceImage("/fire/zuojian_1.mpng");
                            if (MenuScreen.elementIcons == null) MenuScreen.elementIcons = PackedImage.loadResourceImage("/xuetiao-touxiang_1.mpng");
                            if (imgCharacter == null) imgCharacter = PackedImage.loadResourceImage("/map_07_1.mpng");
                            if (imgWeapon == null) imgWeapon = PackedImage.loadResourceImage("/map_08_1.mpng");
                            if (GameCanvas.shadowImage == null) GameCanvas.shadowImage = PackedImage.loadResourceImage("/yingzi_1.mpng");
                            loadStep = 1;
                            break;
                        case 1: // option texts, dialog corners, night backdrop
                            Game.animFrame3 = 0;
                            GameUtils.loadOptionText();
                            Game.animFrame3 = 1;
                            GameUtils.loadOptionText();
                            Game.animFrame3 = 2;
                            GameUtils.loadOptionText();
                            Game.animFrame3 = 3;
                            GameUtils.loadOptionText();
                            Game.animFrame3 = 4;
                            GameUtils.loadOptionText();
                            Game.animFrame3 = 0;
                            if (MenuScreen.reserveImageB == null) MenuScreen.reserveImageB = PackedImage.loadResourceImage("/duihuajiao_A_1.mpng");
                            if (MenuScreen.reserveImageA == null) MenuScreen.reserveImageA = PackedImage.loadResourceImage("/duihuajiao_B_1.mpng");
                            if (imgBackdrop == null) imgBackdrop = PackedImage.loadResourceImage("/night_1.mpng");
                            loadStep = 2;
                            break;
                        case 2: // skills/items data
                            if (GameCanvas.skillSelectImage == null) GameCanvas.skillSelectImage = PackedImage.loadResourceImage("/fire/select_1.mpng");
                            GameData.getInstance().itemKeys4 = GameUtils.loadShortGrid("/roledata/zhuangbei.dat");
                            GameData.getInstance().itemKeys6 = GameUtils.loadShortGrid("/roledata/daoju.dat");
                            GameData.getInstance().itemNames4 = GameData.loadTable("/roledata/zhuangbei_string.dat");
                            GameData.getInstance().itemNames6 = GameData.loadTable("/roledata/daoju_string.dat");
                            GameData.lookupNamesAlt = GameData.loadTable("/roledata/RoleMoFa_string.dat");
                            GameData.lookupNames = GameData.loadTable("/roledata/RoleSkill_string.dat");
                            GameData.effectTable = GameUtils.loadShortGrid("/roledata/xiaoguo.dat");
                            loadStep = 3;
                            break;
                        case 3: // win, over and immunity images
                            if (GameCanvas.winImage == null) GameCanvas.winImage = PackedImage.loadResourceImage("/fire/win_1.mpng");
                            if (GameCanvas.overImage == null) GameCanvas.overImage = PackedImage.loadResourceImage("/fire/over_1.mpng");
                            if (GameCanvas.backgroundImage == null) GameCanvas.backgroundImage = PackedImage.loadResourceImage("/fire/mianyi_1.mpng");
                            Game.animFrame3 = 0;
                            GameUtils.loadOptionText();
                            Game.animFrame3 = 1;
                            GameUtils.loadOptionText();
                            Game.animFrame3 = 2;
                            GameUtils.loadOptionText();
                            Game.animFrame3 = 3;
                            GameUtils.loadOptionText();
                            Game.animFrame3 = 4;
                            GameUtils.loadOptionText();
                            Game.animFrame3 = 0;
                            loadStep = 5;
                            break;
                        case 5: // flags and dialog system
                            if (GameCanvas.iconImage == null) GameCanvas.iconImage = PackedImage.loadResourceImage("/fire/xiaoshuzi_1.mpng");
                            // The flag array, message queue and dialog are created here, so state
                            // 7, which reads flags[0], can only run after this step.
                            this.flags = new short[10];
                            this.messages = new Vector();
                            this.dialog = new DialogScreens();
                            loadStep = 6;
                            break;
                        case 6: // number fonts
                            if (GameCanvas.numberImage4 == null) GameCanvas.numberImage4 = PackedImage.loadResourceImage("/fire/shuzi_4_1.mpng");
                            if (GameCanvas.numberImage4b == null) GameCanvas.numberImage4b = PackedImage.loadResourceImage("/fire/shuzi_4b_1.mpng");
                            if (GameCanvas.fontImage == null) GameCanvas.fontImage = PackedImage.loadResourceImage("/fire/shuzi_5_1.mpng");
                            if (GameCanvas.numberImage5b == null) GameCanvas.numberImage5b = PackedImage.loadResourceImage("/fire/shuzi_5b_1.mpng");
                            loadStep = 7;
                            break;
                        case 7: // more number fonts
                            if (GameCanvas.numberImage1 == null) GameCanvas.numberImage1 = PackedImage.loadResourceImage("/fire/shuzi_1_1.mpng");
                            if (GameCanvas.numberImage1b == null) GameCanvas.numberImage1b = PackedImage.loadResourceImage("/fire/shuzi_1b_1.mpng");
                            if (GameCanvas.iconImage2 == null) GameCanvas.iconImage2 = PackedImage.loadResourceImage("/fire/shuzi_2_1.mpng");
                            if (GameCanvas.digitImageH == null) GameCanvas.digitImageH = PackedImage.loadResourceImage("/fire/shuzi_2b_1.mpng");
                            if (GameCanvas.numberImage3 == null) GameCanvas.numberImage3 = PackedImage.loadResourceImage("/fire/shuzi_3_1.mpng");
                            if (GameCanvas.numberImage3b == null) GameCanvas.numberImage3b = PackedImage.loadResourceImage("/fire/shuzi_3b_1.mpng");
                            loadStep = 8;
                            break;
                        case 8: // element icons
                            if (GameCanvas.frameImage2 == null) GameCanvas.frameImage2 = PackedImage.loadResourceImage("/fire/shuxing_bing_1.mpng");
                            if (GameCanvas.panelBackground == null) GameCanvas.panelBackground = PackedImage.loadResourceImage("/fire/wenzi_4_1.mpng");
                            if (GameCanvas.unitImageMove == null) GameCanvas.unitImageMove = PackedImage.loadResourceImage("/fire/shuxing_huo_1.mpng");
                            if (GameCanvas.fontImage2 == null) GameCanvas.fontImage2 = PackedImage.loadResourceImage("/fire/shuxing_lei_1.mpng");
                            if (GameCanvas.attrWaterImage == null) GameCanvas.attrWaterImage = PackedImage.loadResourceImage("/fire/shuxing_wu_1.mpng");
                            loadStep = 9;
                            break;
                        case 9: // cursor and markers
                            if (activateMarkImage == null) activateMarkImage = PackedImage.loadResourceImage("/jihuobiaozhi_1.mpng");
                            if (imgFrame == null) imgFrame = PackedImage.loadResourceImage("/xuanzhemobiao_1.mpng");
                            if (imgCursor == null) imgCursor = PackedImage.loadResourceImage("/fire/zhandouui1_1.mpng");
                            // The GameCanvas instance is fetched before its images are loaded, so
                            // the loading calls run with the instance in place.
                            GameCanvas.getInstance();
                            GameCanvas.loadImages();
                            loadStep = 10;
                            break;
                        case 10: // checkmark and back icons
                            if (GameCanvas.duihaoImage == null) GameCanvas.duihaoImage = PackedImage.loadImage("/ui.pkg", "duihao_1.mpng");
                            if (GameCanvas.fanhuiImage == null) GameCanvas.fanhuiImage = PackedImage.loadImage("/ui.pkg", "fanhui_1.mpng");
                            loadStep = 11;
                            break;
                        case 11: // extra UI
                            if (GameCanvas.uiImage016 == null) GameCanvas.uiImage016 = PackedImage.loadResourceImage("/fire/UI016_1.mpng");
                            if (GameCanvas.cursorImage2 == null) GameCanvas.cursorImage2 = PackedImage.loadResourceImage("/fire/anjian_1.mpng");
                            loadStep = 12;
                            break;
                        case 12: // hero heads and ATB frames
                            if (GameCanvas.iconSwordA == null) GameCanvas.iconSwordA = PackedImage.loadResourceImage("/head/huayao_1.mpng");
                            if (GameCanvas.iconMagicA == null) GameCanvas.iconMagicA = PackedImage.loadResourceImage("/head/feifei_1.mpng");
                            if (GameCanvas.iconBowA == null) GameCanvas.iconBowA = PackedImage.loadResourceImage("/head/hama_1.mpng");
                            if (GameCanvas.iconHealA == null) GameCanvas.iconHealA = PackedImage.loadResourceImage("/fire/UI_Fight_HeadATB_huang_1.mpng");
                            if (GameCanvas.iconHealB == null) GameCanvas.iconHealB = PackedImage.loadResourceImage("/fire/UI_Fight_HeadATB_wenhui_1.mpng");
                            if (GameCanvas.cursorImage4 == null) GameCanvas.cursorImage4 = PackedImage.loadResourceImage("/fire/UI_Fight_HeadATB_xu_1.mpng");
                            if (GameCanvas.topBarImage == null) GameCanvas.topBarImage = PackedImage.loadResourceImage("/fire/xuanzekuang_1.mpng");
                            if (GameCanvas.headerImage == null) GameCanvas.headerImage = PackedImage.loadResourceImage("/fire/kuang_1.mpng");
                            loadStep = 13;
                            break;
                        case 13: // corner and activation images
                            if (GameCanvas.panelImage2 == null) GameCanvas.panelImage2 = PackedImage.loadResourceImage("/fire/jiao_1.mpng");
                            if (GameCanvas.commandBar == null) GameCanvas.commandBar = PackedImage.loadResourceImage("/fire/jihuo_1.mpng");
                            loadStep = 14;
                            break;
                        case 14: // HP bar, MP bar, xp bar, effect overlays
                            if (GameCanvas.gaugeImage == null) GameCanvas.gaugeImage = PackedImage.loadResourceImage("/fire/hpTiaoEnemy_1.mpng");
                            if (GameCanvas.hpBarImage == null) GameCanvas.hpBarImage = PackedImage.loadResourceImage("/fire/hpTiao_1.mpng");
                            if (GameCanvas.hudImage2 == null) GameCanvas.hudImage2 = PackedImage.loadResourceImage("/fire/mpTiao_1.mpng");
                            if (GameCanvas.xpBarImage == null) GameCanvas.xpBarImage = PackedImage.loadResourceImage("/fire/xpTiao_1.mpng");
                            if (GameCanvas.effectImageLarge == null) GameCanvas.effectImageLarge = PackedImage.loadResourceImage("/fire/black30_1.mpng");
                            if (GameCanvas.effectImageSmall == null) GameCanvas.effectImageSmall = PackedImage.loadResourceImage("/fire/black50_1.mpng");
                            if (GameCanvas.buttonImage == null) GameCanvas.buttonImage = PackedImage.loadResourceImage("/fire/white50_1.mpng");
                            loadStep = 15;
                            break;
                        case 15: // stat tables
                            GameCanvas.unitStats2 = GameUtils.loadShortGrid("/roledata/RoleProperties.dat");
                            GameCanvas.unitStats = GameUtils.loadShortGrid("/roledata/EnemyProperties.dat");
                            GameCanvas.frameTable = GameUtils.loadShortGrid("/roledata/diaobao.dat");
                            loadStep = 16;
                            break;
                        case 16: // skill tables
                            GameData.lookupKeys = GameUtils.loadShortGrid("/roledata/RoleSkill.dat");
                            GameData.lookupKeysAlt = GameUtils.loadShortGrid("/roledata/RoleFashu.dat");
                            loadStep = 20;
                            break;
                        case 20: // menu screen
                            // The menu is built with the current screen and font sizes, so those
                            // must already be set.
                            this.menu = new MenuScreen(screenWidth, screenHeight, charWidth, lineHeight);
                            this.menu.loadImages();
                            loadStep = 21;
                            break;
                        case 21: // huang, xu
                            // Each animation set is loaded from its .ct file first and then given
                            // frames. Where there is a .cs remap, it is applied after the frames
                            // are in place.
                            animSetI = CartoonData.load("/huang.ct");
                            animFramesP = CartoonData.loadAtlas(animSetI, "/huang_0_1.mpng", 0);
                            CartoonData.loadRemap(animSetI, "/huang.cs");
                            animSetR = CartoonData.load("/xu.ct");
                            animFramesR = CartoonData.loadSheets(animSetR, "/xu.pkg", "xu", "_1.mpng");
                            CartoonData.loadRemap(animSetR, "/xu.cs");
                            loadStep = 22;
                            break;
                        case 22: // no-op
                            loadStep = 28;
                            break;
                        case 28: // biaoqing, hui
                            animSetT = CartoonData.load("/biaoqing.ct");
                            animFramesT = CartoonData.loadAtlas(animSetT, "/biaoqing_1.mpng", 0);
                            animSetN = CartoonData.load("/hui.ct");
                            animFramesN = CartoonData.loadAtlas(animSetN, "/hui_0_1.mpng", 0);
                            CartoonData.loadRemap(animSetN, "/hui.cs");
                            loadStep = 30;
                            break;
                        case 30: // effect wounded, effect fadong
                            animSetE = CartoonData.load("/effect_wounded.ct");
                            animFramesE = CartoonData.loadAtlas(animSetE, "/effect_wounded_1.mpng", 0);
                            actionEffectSet = CartoonData.load("/effect_fadong.ct");
                            actionEffectFrames = CartoonData.loadAtlas(actionEffectSet, "/effect_fadong_1.mpng", 0);
                            loadStep = 32;
                            break;
                        case 32: // xuanbing, huayuzhen
                            animSetU = CartoonData.load("/xuanbing.ct");
                            animFramesU = CartoonData.loadAtlas(animSetU, "/xuanbing_1.mpng", 0);
                            animSetV = CartoonData.load("/huayuzhen.ct");
                            animFramesV = CartoonData.loadAtlas(animSetV, "/huayuzhen_1.mpng", 0);
                            loadStep = 36;
                            break;
                        case 36: // lei, yujiandan
                            animSetW = CartoonData.load("/lei.ct");
                            animFramesW = CartoonData.loadAtlas(animSetW, "/lei_1.mpng", 0);
                            animSetX = CartoonData.load("/yujiandan.ct");
                            animFramesX = CartoonData.loadAtlas(animSetX, "/yujian_1.mpng", 0);
                            loadStep = 38;
                            break;
                        case 38: // yujianqun, effect huo
                            animSetY = CartoonData.load("/yujianqun.ct");
                            // This set reuses the frames that step 36 loaded into animFramesX, so
                            // step 36 must run before this one.
                            CartoonData.updateSizes(animSetY, animFramesX, null);
                            animSetF = CartoonData.load("/effect_huo.ct");
                            iconImages = CartoonData.loadAtlas(animSetF, "/effect_huo_1.mpng", 0);
                            loadStep = 40;
                            break;
                        case 40: // juqi, shuiliao
                            animSetZ = CartoonData.load("/juqi.ct");
                            animFramesZ = CartoonData.loadAtlas(animSetZ, "/juqi_1.mpng", 0);
                            animSetAA = CartoonData.load("/shuiliao.ct");
                            animFramesAA = CartoonData.loadAtlas(animSetAA, "/shuiliao_1.mpng", 0);
                            loadStep = 42;
                            break;
                        case 42: // fengwu, bianlang
                            animSetAB = CartoonData.load("/fengwu.ct");
                            animFramesAB = CartoonData.loadAtlas(animSetAB, "/fengwu_1.mpng", 0);
                            animSetAC = CartoonData.load("/bianlang.ct");
                            animFramesAC = CartoonData.loadAtlas(animSetAC, "/bianlang_1.mpng", 0);
                            loadStep = 44;
                            break;
                        case 44: // biantao, huo
                            animSetAD = CartoonData.load("/biantao.ct");
                            effectImages = CartoonData.loadAtlas(animSetAD, "/biantao_1.mpng", 0);
                            animSetAE = CartoonData.load("/huo.ct");
                            animFramesAE = CartoonData.loadAtlas(animSetAE, "/huo_1.mpng", 0);
                            loadStep = 48;
                            break;
                        case 48: // effect lei, anqi
                            animSetG = CartoonData.load("/effect_lei.ct");
                            animFramesG = CartoonData.loadAtlas(animSetG, "/effect_lei_1.mpng", 0);
                            animSetAF = CartoonData.load("/anqi.ct");
                            animFramesAF = CartoonData.loadAtlas(animSetAF, "/anqi_1.mpng", 0);
                            loadStep = 52;
                            break;
                        case 52: // MapCompass, NPC, boluodawang, skillbing
                            animSetM = CartoonData.load("/MapCompass.ct");
                            animFramesM = CartoonData.loadImages(animSetM, "/MapCompass.pkg", "f");
                            animSetAI = CartoonData.load("/NPC.ct");
                            animSetAJ = CartoonData.load("/boluodawang.ct");
                            animFramesAJ = CartoonData.loadAtlas(animSetAJ, "/boluodawang_0_1.mpng", 0);
                            animSetD = CartoonData.load("/skillbing.ct");
                            animFramesD = CartoonData.loadAtlas(animSetD, "/skillbing_1_1.mpng", 0);
                            loadStep = 56;
                            break;
                        case 56: // YD1, effect_biaoqing
                            animSetH = CartoonData.load("/YD1.ct");
                            cursorImages = CartoonData.loadAtlas(animSetH, "/guaiwu_0_1.mpng", 0);
                            animSetK = CartoonData.load("/effect_biaoqing.ct");
                            animFramesK = CartoonData.loadAtlas(animSetK, "/biaoqing_0_1.mpng", 0);
                            loadStep = 60;
                            break;
                        case 60: // xing, UI
                            animSetAK = CartoonData.load("/xing.ct");
                            animFramesAK = CartoonData.loadAtlas(animSetAK, "/xing_0_1.mpng", 0);
                            animSetAL = CartoonData.load("/UI.ct");
                            animFramesAL = CartoonData.loadAtlas(animSetAL, "/pintu_0_1.mpng", 0);
                            loadStep = 62;
                            break;
                        default:
                            break;
                    }
                    // all loaded
                    if (loadStep == 62) {
                        // Step 60 sets loadStep to 62 in the same frame, so this block runs
                        // straight away. It resets the counter for a later load and resets the
                        // pause menu selection, then goes to the title.
                        System.gc();
                        loadStep = 0;
                        this.menuIndex = 0;
                        setState((byte) 6);
                    }
                    // Clearing the keys on each loading frame stops presses made during loading
                    // from reaching the title.
                    Game.resetKeys();
                } catch (Exception e) {
                    // A failed step is reported and retried on later frames, because loadStep did
                    // not advance.
                    e.printStackTrace();
                }
                // Runs even after an exception, so keys are always cleared on a loading frame.
                Game.resetKeys();
                break;

            case 23:
                paintSaveMenu(g);
                break;

            case 24: // credits names list
                MusicPlayer.getInstance().setTrack((short) 88);
                // Restarts track 88 on every frame of the scrolling credits; the list then moves
                // on to state 6.
                drawScrollText(g, creditNames, 0, 20, screenWidth, screenHeight - 40, (byte) 6);
                break;

            case 25: // credits names display
                // Timed display of the credit lines that moves on to state 26 after 60.
                drawFadeText(g, creditLines, 0x3C, (byte) 26);
                break;

            case 26:
                drawMenuFade(g);
                break;

            case 27: // data upload
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                // downloadState is polled on each repaint. 0 keeps the waiting text up, 1 goes to
                // state 28 and any other value goes to state 29.
                if (downloadState == 0) {
                    // Show "数据上传中" (uploading) while waiting
                    g.drawString("\u6570\u636e\u4e0a\u4f20\u4e2d", 120, 100, 17);
                } else if (downloadState == 1) {
                    setState((byte) 0x1C);
                } else {
                    setState((byte) 0x1D);
                }
                break;

            case 28: // upload succeeded
                drawPassword(g);
                break;

            case 29: // upload failed
                drawUploadFailed(g);
                break;

            case 30:
                paintAbout(g);
                break;

            case 31: // download confirmation
                drawDownloadAsk(g);
                break;

            case 32: // data download / character ID entry
                MenuScreen.drawBackground(g);
                // Two panels: the upper one holds the ID text and the lower one holds the
                // character grid.
                MenuScreen.drawPanel(g, 0xE, (screenHeight / 4) - 5, screenWidth - 0x1D, 0x1E);
                MenuScreen.drawPanel(g, 4, (screenHeight >> 1) - 5, screenWidth - 9, 0x60);
                g.setColor(0xFFDB8C);
                g.drawString("请输入上部记录ID号", screenWidth >> 1, 40, 17);
                g.setColor(0);
                // The cursor blinks only while there is room for more characters; at 10 it stays
                // hidden.
                if (textBuffer.length() < 10) {
                    if (frameCounter % 4 != 0) {
                        g.drawString("ID: " + textBuffer + "_", 40, screenHeight / 4, 0);
                    } else {
                        g.drawString("ID: " + textBuffer, 40, screenHeight / 4, 0);
                    }
                } else {
                    g.drawString("ID: " + textBuffer, 40, screenHeight / 4, 0);
                }
                drawGrid(g);
                // The cursor is placed 20 pixels plus column times cellWidth across and row times
                // cellHeight below mid-screen.
                g.drawImage(MenuScreen.cursorImage, 0x14 + (boxHeight * cellWidth),
                    (screenHeight >> 1) + (boxWidth * cellHeight) - 8, 0);
                // The grid is 4 rows by 10 columns, but row 3 has no columns 1 or 9, and moving
                // skips them. Example: left from row 0, column 0 wraps to column 9 on row 3. That
                // cell is skipped, so the cursor lands on column 8, cell 38, the confirm cell.
                if (Game.pollKey(10) || Game.pollKey(4)) { // LEFT
                    boxHeight--;
                    if (boxWidth == 3 && (boxHeight == 1 || boxHeight == 9)) boxHeight--;
                    if (boxHeight < 0) {
                        boxHeight = 9;
                        boxWidth--;
                        if (boxWidth < 0) boxWidth = 3;
                        if (boxWidth == 3 && (boxHeight == 1 || boxHeight == 9)) boxHeight--;
                    }
                }
                // Right past column 9 moves to column 0 of the next row, and row 3 wraps to row 0.
                // Example: row 3, column 8 goes to the skipped column 9, then to 10, and wraps to
                // row 0, column 0.
                if (Game.pollKey(12) || Game.pollKey(6)) { // RIGHT
                    boxHeight++;
                    if (boxWidth == 3 && (boxHeight == 1 || boxHeight == 9)) boxHeight++;
                    if (boxHeight > 9) {
                        boxHeight = 0;
                        boxWidth++;
                        if (boxWidth > 3) boxWidth = 0;
                        if (boxWidth == 3 && (boxHeight == 1 || boxHeight == 9)) boxHeight--;
                    }
                }
                // Moving up or down onto row 3 over a skipped column steps one column left, so
                // column 1 lands on delete (30) and column 9 on confirm (38).
                if (Game.pollKey(11) || Game.pollKey(2)) { // UP
                    boxWidth--;
                    if (boxWidth < 0) boxWidth = 3;
                    if (boxWidth == 3 && (boxHeight == 1 || boxHeight == 9)) boxHeight--;
                }
                if (Game.pollKey(13) || Game.pollKey(8)) { // DOWN
                    boxWidth++;
                    if (boxWidth > 3) boxWidth = 0;
                    if (boxWidth == 3 && (boxHeight == 1 || boxHeight == 9)) boxHeight--;
                }
                if (isActionPressed() || Game.pollKey(17)) { // FIRE
                    // Cell number is column plus row times 10. Example: row 2, column 5 gives cell
                    // 25.
                    int cell = boxHeight + (boxWidth * 10);
                    if (cell == 30) {
                        if (textBuffer != null && textBuffer.length() > 0) {
                            textBuffer.deleteCharAt(textBuffer.length() - 1);
                        }
                    } else if (cell == 38) { // confirm
                        // Confirm needs exactly 10 characters. With fewer, break leaves the switch
                        // for this frame, so the back key isn't checked either.
                        if (textBuffer.length() < 10) break;
                        downloadState = 0;
                        // The ID is stored for the loader, and downloadState is reset so state 33
                        // waits for a new result.
                        DataLoader.docId = textBuffer.toString();
                        this.dataLoader = new DataLoader();
                        this.dataLoader.start();
                        setState((byte) 33);
                    } else {
                        // Characters are added only while there are fewer than 10, so extra
                        // presses on a full ID are ignored.
                        if (textBuffer.length() < 10) {
                            textBuffer.append(charTable[cell]);
                        }
                    }
                }
                // Back goes to the download confirmation screen (31) and keeps the typed text.
                if (Game.pollKey(18)) {
                    setState((byte) 31);
                }
                break;

            case 33: // waiting for download
                MenuScreen.drawBackground(g);
                // Waits on the loader's result and records it in dataLoaded before showing the
                // success or failure screen.
                if (downloadState == 0) {
                    g.setColor(0xFFDB8C);
                    g.drawString("数据下载中……", screenWidth >> 1, (screenHeight >> 1) - 40, 17);
                } else if (downloadState == 1) {
                    dataLoaded = true;
                    setState((byte) 34);
                } else {
                    dataLoaded = false;
                    setState((byte) 35);
                }
                break;

            case 34: // download success
                drawDownloadOk(g);
                break;

            case 35: // download failed
                drawDownloadFail(g);
                break;

            // States 50 to 53 hand all drawing to SplashScreen.
            case 50: // splash
                SplashScreen.getInstance().paintSplash(g);
                break;

            case 51: // logo
                SplashScreen.getInstance().paintLogo(g);
                break;

            case 52: // exit screen
                SplashScreen.getInstance().paintExit(g);
                break;

            case 53: // confirm exit
                SplashScreen.getInstance().paintExitConfirm(g);
                break;

            default:
                break;
        }

        // Overlay: sound settings
        if (flagA) {
            // The settings overlay ends the frame, so the help overlay and pause menu are not
            // drawn under it.
            drawSettings(g);
            return;
        }

        // Overlay: help screen
        if (flagB) {
            drawHelp(g);
            return;
        }

        // Pause menu overlay
        if (finished) {
            // Tile the night backdrop
            for (short i = 0; i < 8; i++) {
                // Tiles the backdrop down from the top, eight copies high, behind the pause menu.
                g.drawImage(imgBackdrop, 0, i * imgBackdrop.getHeight(), 0);
            }
            // Draw menu panel: [继续游戏, 游戏设置, 游戏帮助, 回主菜单]
            int menuW = charWidth * 6;
            // The panel is four rows plus 20 pixels high and centred. Example: charWidth 12 and
            // lineHeight 16 on a 240x320 screen give a 72x84 panel at (84, 118).
            int itemH = (lineHeight << 2) + 20;
            int menuX = (screenWidth - menuW) / 2;
            int menuY = (screenHeight - itemH) / 2;
            // Four nested fills, each clipped to its own rectangle and inset by one or two pixels,
            // form the layered border of the panel.
            g.setClip(menuX, menuY, menuW, itemH);
            g.setColor(0xA77838);
            g.fillRect(menuX, menuY, menuW, itemH);
            g.setClip(menuX + 1, menuY + 1, menuW - 2, itemH - 2);
            g.setColor(0xFFDB8C);
            g.fillRect(menuX + 1, menuY + 1, menuW - 2, itemH - 2);
            g.setClip(menuX + 2, menuY + 3, menuW - 4, itemH - 5);
            g.setColor(2);
            g.fillRect(menuX + 2, menuY + 3, menuW - 4, itemH - 5);
            g.setClip(menuX + 3, menuY + 4, menuW - 6, itemH - 7);
            g.setColor(0x4D3A31);
            g.fillRect(menuX + 3, menuY + 4, menuW - 6, itemH - 7);
            g.setClip(0, 0, screenWidth, screenHeight);
            // Corner pieces: reserveImageB at the top-left and reserveImageA anchored by its
            // bottom-left (36 is BOTTOM|LEFT) at the panel's lower edge. The right-hand pair is
            // drawn through drawTransformed with GameUtils.transformMirror.
            g.drawImage(MenuScreen.reserveImageB, menuX, menuY, 0);
            g.drawImage(MenuScreen.reserveImageA, menuX, menuY + itemH, 36);
            GameUtils.drawTransformed(g, MenuScreen.reserveImageB, 0, 0, MenuScreen.reserveImageB.getWidth(),
                MenuScreen.reserveImageA.getHeight(), menuX + menuW - MenuScreen.reserveImageB.getWidth(), menuY,
                GameUtils.transformMirror);
            GameUtils.drawTransformed(g, MenuScreen.reserveImageA, 0, 0, MenuScreen.reserveImageA.getWidth(),
                MenuScreen.reserveImageA.getHeight(), menuX + menuW - MenuScreen.reserveImageA.getWidth(),
                menuY + itemH - MenuScreen.reserveImageA.getHeight(), GameUtils.transformMirror);
            g.setClip(0, 0, screenWidth, screenHeight);
            // All four entries are drawn in the plain colour, with anchor 17 meaning TOP|HCENTER.
            // The selected one is then drawn again over its row in the highlight colour.
            String[] menuEntries = {"继续游戏", "游戏设置", "游戏帮助", "回主菜单"};
            g.setColor(0xA6937C);
            g.drawString(menuEntries[0], screenWidth >> 1, menuY + 10, 17);
            g.drawString(menuEntries[1], screenWidth >> 1, menuY + 10 + lineHeight, 17);
            g.drawString(menuEntries[2], screenWidth >> 1, menuY + 10 + lineHeight * 2, 17);
            g.drawString(menuEntries[3], screenWidth >> 1, menuY + 10 + lineHeight * 3, 17);
            g.setColor(0xCBD8D4);
            g.drawString(menuEntries[menuIndex], screenWidth >> 1, menuY + 10 + lineHeight * menuIndex, 17);
            // Action and back icons sit in the bottom corners of the pause menu.
            g.drawImage(MenuScreen.checkIcon, 0, screenHeight - MenuScreen.checkIcon.getHeight(), 0);
            g.drawImage(MenuScreen.backIcon, screenWidth - MenuScreen.backIcon.getWidth(), screenHeight - MenuScreen.backIcon.getHeight(), 0);
        }
    }
    /*
     * Runs the game's main loop on a Canvas. Each pass counts down timers, handles input and logic for
     * one screen, repaints, then sleeps so that a pass lasts at least 80 ms. Input goes to the first
     * open screen in this order: help (flagB), the volume screen (flagA), the pause menu (finished),
     * and otherwise the switch on screenState, where state 7 drives the map. On the map, any one of these takes the whole frame: a
     * battle phase, a sub-menu, the menu, a pause request, the free camera or a running event.
     * Otherwise enemies patrol and chase the leader, npcs wander, heroes and map objects update, event
     * scripts are tested for triggers, and portals (the exit grid) move the leader. Much of this is
     * static state shared with paint, GameCanvas, MenuScreen and TileMap, such as phase, hero and
     * players.
     */
    /**
     * Only one Game is expected. run reads instance.warFog, instance.flags, instance.objects and
     * instance.grid, so instance must point at this canvas before the loop thread starts. hero and
     * players must also be filled before state 7 runs without a battle.
     */

  /**
   * Milliseconds the last pass spent before sleeping, measured with System.currentTimeMillis(). run sleeps for
   * whatever is left of 80, so a 30 ms pass sleeps 50 and a pass of 80 or more does not sleep at
   * all.
   */
  private long frameDuration = 0L;
  public Thread thread = null;
  public boolean soundEnabled = true;
  /**
   * Chooses the loop's work. State 6 only keeps sound 99 playing, state 7 runs the map and
   * battles, and any other value only repaints and waits.
   */
  private static byte gameState = 0;
  public static short mapMusic = 0;
  public static short pendingIndex = -1;
  public Walker[] sprites = null;
  public PlayerSprite[] mapObjects = null;
  private Unit[] enemies = null;
  public Npc[] npcs = null;
  /**
   * The party's heroes. Key 0 hands leadership to the next index, wrapping to 0; the swap shows
   * the new leader and hides the old one.
   */
  public static Hero[] walkers = null;
  public Hero mainHero = null;
  public Hero sideHero = null;
  /**
   * The hero under the player's control. Enemy contact and chasing use its pixels and tile, event
   * areas test its position, portals move it, and the view centres on it.
   */
  public static Hero leader = null;
  private short mapObjectCount = 0;
  public short npcCount = 0;
  private EventScript[] events = null;
  /**
   * Index into events of the script that triggered most recently; it is set together with
   * eventRunning.
   */
  public short activeEvent = 0;
  // events below this index trigger on the map, the rest when the map is entered
  private short entryEventStart = 0;
  /**
   * While true, the map pass only calls updateEvent and skips enemies, npcs, heroes, trigger scans
   * and portals; the menu cannot open either.
   */
  public boolean eventRunning = false;
  /**
   * When set, the first map pass that reaches the trigger scan tests only events from
   * entryEventStart upward and skips portals. That pass then clears the flag, so these events get
   * one check per request.
   */
  public boolean checkEntryEvents = false;
  // per portal: three entry tiles, target music, target tile, direction, cooldown at [10]
  public short[][] portals = null;
  /**
   * Path finder shared by all enemies. The paths it returns for chasing and returning enemies hold
   * a column and a row per step.
   */
  public PathFinder warFog = new PathFinder();
  /**
   * Nonzero means a battle is running and map logic is skipped. The map pass sets it to 1 when an
   * enemy touches the leader; this loop itself acts only on phases 5, 6 and 9.
   */
  public static short battlePhase = 0;
  public static boolean menuOpen = false;
  public static boolean subMenuOpen = false;
  public static boolean pauseOpen = false;
  public static boolean pauseDisabled = false;
  private boolean mapView = false;
  /**
   * Index in enemies of the enemy whose contact started the current battle; it stays -1 until the
   * first contact.
   */
  public static int caughtEnemy = -1;
  /**
   * Cursor shared by the pause menu, where it runs 0 to 3, and by the help and volume screens,
   * which set it to 2 and 1 when they close.
   */
  byte menuCursor = 0;
  // Images
  public static Image[] effectImg;
  public static SpriteSheet iCSX1616;
  public static Image[] cNumBar;
  public static SpriteSheet iCSX3248;
  public static SpriteSheet iCSX2624;
  public static Image[] logo;
  public static Image[] bgimg;
  public static SpriteSheet tileSheet;
  public static SpriteSheet actorSheet;
  public static Image[] earth;
  public static SpriteSheet effectSheet;
  public static Image[] battleBg;
  public static Image[] river;
  public static Image[] water;
  private static short cameraStep = 13;
  private boolean soundMenuOpen;
  private boolean helpOpen;
  /**
   * Help page, cycling through 0, 1 and 2.
   */
  private byte helpPage;
  /**
   * First help line shown; it is kept between 0 and helpLines.length minus helpVisibleRows.
   */
  private int helpScroll;
  private int textOffset;
  private String[] menuTexts;
  private String[] helpLines;
  private int helpVisibleRows;
  private GameUtils loader;
  private String[] tipTexts;
  private int loadIndex;
  private int loadTotal;
  private int messageTimer;
  private Image frameImage;
  private String[] messageLines;
  /**
   * While true, state 7 updates nothing, but the loop still repaints and keeps its 80 ms timing.
   */
  private boolean suspended;
  private static SpriteSheet uiSheet;
  private int tickCount;

  /**
   * Body of the canvas's own thread. It loops while thread still refers to the running thread, so
   * setting thread to anything else ends it after the current pass. Repainting is synchronous
   * through serviceRepaints before the pass is timed.
   */
  public final void run() {
    while (gameThread == Thread.currentThread()) {
      long start = System.currentTimeMillis();
      // Counts down the grace period; while it is above 0, touching an enemy cannot start a
      // battle.
      if (GameCanvas.pauseFrames > 0) {
        GameCanvas.pauseFrames--;
      }
      // Keeps frameCounter within 0 to 9999.
      if (++frameCounter >= 10000) {
        frameCounter = 0;
      }

      // The help screen has first claim on input. Either key of a pair changes the page and resets
      // the scroll, so a new page always starts at its top line.
      if (flagB) {
        if (pollKey(10) || pollKey(4)) {
          dialogScroll = 0;
          // The page steps down and wraps, so going back from page 0 lands on page 2.
          subState--;
          if (subState < 0) {
            subState = 2;
          }
        }
        if (pollKey(12) || pollKey(6)) {
          dialogScroll = 0;
          subState++;
          if (subState > 2) {
            subState = 0;
          }
        }
        if (pollKey(11) || pollKey(2)) {
          dialogScroll--;
          if (dialogScroll < 0) {
            dialogScroll = 0;
          }
        }
        if (pollKey(13) || pollKey(8)) {
          dialogScroll++;
          // Clamped so the last screenful stays full: with 20 lines and 8 visible rows, scrolling
          // stops at 12.
          if (dialogScroll > controlHelpTexts.length - visibleLines) {
            dialogScroll = controlHelpTexts.length - visibleLines;
          }
        }
        // Key 18 leaves help and returns to the pause menu with the cursor on 2.
        if (pollKey(18)) {
          flagB = false;
          subState = 0;
          menuIndex = 2;
          dialogScroll = 0;
        }
      } else if (flagA) {
        // Volume stays within 0 to 5. The decrement happens before the test, so at 0 it briefly
        // becomes -1 and is then put back.
        if ((pollKey(10) || pollKey(4)) && --MusicPlayer.volume < 0) {
          MusicPlayer.volume = 0;
        }
        if ((pollKey(12) || pollKey(6)) && ++MusicPlayer.volume > 5) {
          MusicPlayer.volume = 5;
        }
        // Leaving with volume 0 turns sound off and stops playback; any other volume turns sound
        // back on.
        if (pollKey(18)) {
          soundEnabled = true;
          if (MusicPlayer.volume == 0) {
            soundEnabled = false;
            MusicPlayer.stop();
          }
          menuIndex = 1;
          flagA = false;
        }
      } else if (finished) {
        // Key 17 or the action key confirms the entry under menuIndex through updateState. Key 18
        // first sets the cursor to 0 and then confirms, so it always picks entry 0. Each handled
        // press is followed by resetKeys.
        if (!pollKey(17) && !isActionPressed()) {
          if (pollKey(18)) {
            menuIndex = 0;
            updateState();
            resetKeys();
          } else if (pollKey(11) || pollKey(2)) {
            // The cursor cycles through four entries, 0 to 3, wrapping in both directions.
            menuIndex--;
            if (menuIndex < 0) {
              menuIndex = 3;
            }
            resetKeys();
          } else if (pollKey(13) || pollKey(8)) {
            menuIndex++;
            if (menuIndex > 3) {
              menuIndex = 0;
            }
            resetKeys();
          }
        } else {
          updateState();
          resetKeys();
        }
      } else {
        switch (screenState) {
          // Only music runs in this state; there is no other logic.
          case 6:
            MusicPlayer.getInstance().setTrack((short) 99);
            break;
          case 7:
            // Map and battle logic; when suspended, the game only repaints.
            if (!suspended) {
              // Any battle phase takes the whole frame, so map enemies, npcs, triggers and portals
              // stay frozen until phase is 0 again.
              if (phase > 0) {
                switch (phase) {
                  case 5:
                    // Party heroes only idle while battle passes run.
                    for (int h = 0; h < players.length; h++) {
                      players[h].updateIdle();
                    }
                    // For units still in the battle, each countdown moves one step toward 0 and
                    // stops there.
                    for (int u = 0; u < GameCanvas.actors.length; u++) {
                      Unit unit;
                      if ((unit = GameCanvas.actors[u]).visible2) {
                        if (unit.badgeLevel > 0) {
                          unit.badgeLevel--;
                        }
                        if (unit.pendingHit > 0) {
                          unit.pendingHit--;
                        }
                        if (unit.cooldown > 0) {
                          unit.cooldown--;
                        }
                        for (int t = 0; t < unit.actionTimers.length; t++) {
                          if (unit.actionTimers[t] > 0) {
                            unit.actionTimers[t]--;
                          }
                        }
                        switch (unit.getAction()) {
                          // A busy unit in action 7 is switched to action 4. Its death timer is
                          // started from 0 if it still holds -1.
                          case 7:
                            if (unit.busy) {
                              if (unit.timers[Walker.STATE_DIE] == -1) {
                                unit.timers[Walker.STATE_DIE] = 0;
                              }
                              unit.setAction((byte) 4);
                            }
                            break;
                          // A busy unit in action 13 leaves the battle, so on later passes its
                          // timers are no longer counted here.
                          case 13:
                            if (unit.busy) {
                              unit.visible2 = false;
                            }
                            break;
                          default:
                            break;
                        }
                      }
                    }
                    // The battle tick runs after the unit timers, so it sees them already counted
                    // down for this pass.
                    GameCanvas.getInstance().update();
                    break;
                  case 6:
                    // Phase 6 computes the rewards on each pass in which avgLevel is still -1 (the
                    // paint of phase 6 pays them); phase 9 runs the end of the battle.
                    if (GameCanvas.getInstance().avgLevel == -1) {
                      GameCanvas.getInstance().computeAverageLevel();
                    }
                    break;
                  case 9:
                    GameCanvas.getInstance().updateBattle();
                    break;
                  default:
                    break;
                }
                break;
              }
              // An open sub-menu takes input before the main menu, and both come before pause, the
              // free camera and map logic.
              if (inMenu) {
                menu.updateShopMenu();
                break;
              }
              // The menu opens only from plain walking: no menu open, no free camera, no running
              // event, and flags[0] below 38.
              if (!inBattle2 && !mapView && !paused && screenState == 7 && flags[0] < 38 && pollKey(18)) {
                inBattle2 = true;
                menu.tabIndex = 0;
                MenuScreen.setState((byte) 99);
                // While the menu is open, every hero is put in action 4 and its frame is
                // refreshed.
                for (short s = 0; s < players.length; s++) {
                  players[s].setAction((byte) 4);
                  players[s].updateFrame();
                }
              }
              if (inBattle2) {
                menu.updateInput();
                break;
              }
              // Unless pauseDisabled is set, key 17 stops the sound and opens the pause menu with
              // the cursor on 0.
              if (pollKey(17) && !pauseDisabled) {
                menuIndex = 0;
                MusicPlayer.stop();
                finished = true;
                resetKeys();
                break;
              }
              // Keys tested with consumeKey pan 13 pixels per pass along one axis. The first pair
              // found held wins, so the camera never moves diagonally. Key 18, key 16 or the
              // action key returns to normal play.
              if (mapView) {
                // free camera browsing of the map
                if (consumeKey(11) || consumeKey(2)) {
                  TileMap.getInstance().moveCamera(0, -13);
                } else if (consumeKey(13) || consumeKey(8)) {
                  TileMap.getInstance().moveCamera(0, 13);
                } else if (consumeKey(10) || consumeKey(4)) {
                  TileMap.getInstance().moveCamera(-13, 0);
                } else if (consumeKey(12) || consumeKey(6)) {
                  TileMap.getInstance().moveCamera(13, 0);
                } else if (pollKey(18) || pollKey(16) || isActionPressed()) {
                  mapView = false;
                  resetKeys();
                }
                break;
              }
              // Map music is requested on every pass, so a new mapMusic value, such as one set by
              // a portal, is picked up on the next pass.
              if (screenState == 9) {
                MusicPlayer.stop();
              } else {
                MusicPlayer.getInstance().setTrack(mapMusic);
              }
              // A running event (paused) takes the frame: only sortObjects runs and paint steps the
              // script, so no one moves on their own during a script.
              if (paused) {
                sortObjects();
                break;
              }

              // enemies: wait, patrol, chase the leader, walk back
              if (actorCount > 0) {
                // Enemies are visited from last to first. The first one to touch the leader ends
                // the loop, so at most one battle starts per pass.
                for (int index = actorCount - 1; index >= 0; index--) {
                  Unit enemy;
                  // Only visible enemies in action 1 react or move.
                  if ((enemy = actors[index]).visible && enemy.getAction() == 1) {
                    // While idleTicks counts down, the contact and alert checks are skipped, but
                    // the enemy still moves.
                    if (enemy.idleTicks > 0) {
                      enemy.idleTicks--;
                    } else {
                      int leaderX = hero.pixelX;
                      int leaderY = hero.pixelY;
                      // Contact means within 24 pixels horizontally and 14 vertically. An enemy 20
                      // left and 10 up starts a battle; one 25 left does not.
                      if (Math.abs(leaderX - enemy.pixelX) <= 24 && Math.abs(leaderY - enemy.pixelY) <= 14
                          && GameCanvas.pauseFrames == 0) {
                        enemy.setAction((byte) 100);
                        phase = 1;
                      } else if (enemy.animMode != 4 && enemy.animMode != 3
                          && Math.abs(leaderX - enemy.pixelX) <= 50
                          && Math.abs(leaderY - enemy.pixelY) <= 50) {
                        // Within 50 pixels on both axes, an enemy that is neither chasing nor
                        // returning starts chasing with its chase count reset.
                        enemy.animMode = 3;
                        enemy.moveCount = 0;
                        enemy.updateFrame();
                      }
                    }
                    // Only a contact changes the action at this point. The enemy is put back in
                    // action 1 with 30 idle ticks, so it cannot start another battle for its next
                    // 30 updates.
                    if (enemy.getAction() != 1) {
                      enemy.idleTicks = 30;
                      enemy.setAction((byte) 1);
                    } else {
                      switch (enemy.animMode) {
                        case 1: {
                          // The enemy waits three updates, then picks one of its first three
                          // patrol points at random. If it picks the point it is standing on, mode
                          // 2 sends it straight back to waiting.
                          enemy.ammo++;
                          if (enemy.ammo >= 3) {
                            enemy.ammo = 0;
                            enemy.animMode = 2;
                            byte oldIndex = enemy.facing;
                            enemy.facing = (byte) (GameUtils.randomNonNegative() % 3);
                            if (oldIndex != enemy.facing) {
                              enemy.updateFrame();
                            }
                          }
                          break;
                        }
                        case 2: {
                          // Patrol points are pixel coordinates; chase paths, by contrast, hold
                          // tiles.
                          int targetX = enemy.pathSteps[enemy.facing][0];
                          int targetY = enemy.pathSteps[enemy.facing][1];
                          if (enemy.pixelX == targetX && enemy.pixelY == targetY) {
                            enemy.animMode = 1;
                            enemy.ammo = 0;
                            enemy.updateFrame();
                            break;
                          }
                          // The step length is the distance to the target, capped at the enemy's
                          // per-pass speed from speedTable.
                          int dist = (int) Trig.sqrt((targetX - enemy.pixelX) * (targetX - enemy.pixelX)
                              + (targetY - enemy.pixelY) * (targetY - enemy.pixelY));
                          if (dist > Walker.stepSizes[enemy.pathStep][0]) {
                            dist = Walker.stepSizes[enemy.pathStep][0];
                          }
                          // Example: a target 30 pixels straight right at speed 4 gives dist 4,
                          // angle 0, cosine 4096, and a step of 4 across and 0 down.
                          int angle = Trig.atan2(targetY - enemy.pixelY, targetX - enemy.pixelX);
                          // degrees to 4096-based fixed-point radians
                          int stepX = dist * Trig.cos(angle * 25736 / 360) / 4096;
                          int stepY = -(dist * Trig.sin(angle * 25736 / 360) / 4096);
                          byte oldDirection = enemy.direction;
                          // The frame is rebuilt only when the facing changes, not on every step.
                          enemy.moveToward(stepX, stepY);
                          if (oldDirection != enemy.direction) {
                            enemy.updateFrame();
                          }
                          enemy.moveTowards((short) stepX, (short) stepY);
                          // Steps are truncated to integers. An enemy one pixel off diagonally
                          // gets dist 1 and a cosine near 2896, so its step is 0 on both axes;
                          // snapping within one pixel lets it arrive.
                          if (Math.abs(enemy.pixelX - targetX) <= 1 && Math.abs(enemy.pixelY - targetY) <= 1) {
                            enemy.pixelX = targetX;
                            enemy.pixelY = targetY;
                          }
                          // The tile position is derived from the pixels after every move, so path
                          // searches and trigger tests see it.
                          enemy.syncTileFromPixels();
                          break;
                        }
                        case 3: {
                          // A chase lasts at most 50 updates; after that the enemy switches to
                          // walking back to its patrol point.
                          if (enemy.moveCount >= 50) {
                            enemy.moveCount = 0;
                            enemy.animMode = 4;
                            break;
                          }
                          // The path to the leader is searched again every 10 updates, or when the
                          // old path is used up. An empty path always counts as used up, so the
                          // search is retried on the next update.
                          if (enemy.moveCount % 10 == 0 || enemy.pathIndex >= enemy.pathGrid.length) {
                            enemy.pathGrid = instance.warFog.findPath(enemy.tileCol, enemy.tileRow, hero.tileCol, hero.tileRow);
                            enemy.pathIndex = 0;
                          }
                          enemy.moveCount++;
                          if (enemy.pathGrid.length == 0) {
                            enemy.pathIndex = 0;
                            break;
                          }
                          // Path steps are tile columns and rows. Times 24 plus 12 gives the tile
                          // centre, so column 3 becomes pixel 84.
                          int targetX = enemy.pathGrid[enemy.pathIndex][0] * 24 + 12;
                          int targetY = enemy.pathGrid[enemy.pathIndex][1] * 24 + 12;
                          int dist = (int) Trig.sqrt((targetX - enemy.pixelX) * (targetX - enemy.pixelX)
                              + (targetY - enemy.pixelY) * (targetY - enemy.pixelY));
                          if (dist > Walker.stepSizes[enemy.pathStep][0]) {
                            dist = Walker.stepSizes[enemy.pathStep][0];
                          }
                          int angle = Trig.atan2(targetY - enemy.pixelY, targetX - enemy.pixelX);
                          int stepX = dist * Trig.cos(angle * 25736 / 360) / 4096;
                          int stepY = -(dist * Trig.sin(angle * 25736 / 360) / 4096);
                          byte oldDirection = enemy.direction;
                          enemy.moveToward(stepX, stepY);
                          if (oldDirection != enemy.direction) {
                            enemy.updateFrame();
                          }
                          enemy.moveTowards((short) stepX, (short) stepY);
                          if (Math.abs(enemy.pixelX - targetX) <= 1 && Math.abs(enemy.pixelY - targetY) <= 1) {
                            enemy.pixelX = targetX;
                            enemy.pixelY = targetY;
                            // Reaching a tile centre moves on to the next path step.
                            enemy.pathIndex++;
                          }
                          enemy.syncTileFromPixels();
                          break;
                        }
                        case 4: {
                          // The return path is searched once, on the first update in this mode,
                          // toward the tile under the current patrol point. After that, chaseTicks
                          // only marks that the path exists.
                          if (enemy.moveCount == 0) {
                            enemy.moveCount++;
                            PathFinder finder = instance.warFog;
                            int fromY = enemy.tileRow;
                            int fromX = enemy.tileCol;
                            TileMap.getInstance();
                            int column = TileMap.pixelToTile(enemy.pathSteps[enemy.facing][0]);
                            TileMap.getInstance();
                            enemy.pathGrid = finder.findPath(fromX, fromY, column,
                                TileMap.pixelToCell(enemy.pathSteps[enemy.facing][1]));
                            enemy.pathIndex = 0;
                          }
                          // With no path back, chaseTicks returns to 0 so the search is repeated
                          // on the next update.
                          if (enemy.pathGrid.length == 0) {
                            enemy.pathIndex = 0;
                            enemy.moveCount = 0;
                            break;
                          }
                          int targetX = enemy.pathGrid[enemy.pathIndex][0] * 24 + 12;
                          int targetY = enemy.pathGrid[enemy.pathIndex][1] * 24 + 12;
                          int dist = (int) Trig.sqrt((targetX - enemy.pixelX) * (targetX - enemy.pixelX)
                              + (targetY - enemy.pixelY) * (targetY - enemy.pixelY));
                          if (dist > Walker.stepSizes[enemy.pathStep][0]) {
                            dist = Walker.stepSizes[enemy.pathStep][0];
                          }
                          int angle = Trig.atan2(targetY - enemy.pixelY, targetX - enemy.pixelX);
                          int stepX = dist * Trig.cos(angle * 25736 / 360) / 4096;
                          int stepY = -(dist * Trig.sin(angle * 25736 / 360) / 4096);
                          byte oldDirection = enemy.direction;
                          enemy.moveToward(stepX, stepY);
                          if (oldDirection != enemy.direction) {
                            enemy.updateFrame();
                          }
                          enemy.moveTowards((short) stepX, (short) stepY);
                          if (Math.abs(enemy.pixelX - targetX) <= 1 && Math.abs(enemy.pixelY - targetY) <= 1) {
                            enemy.pixelX = targetX;
                            enemy.pixelY = targetY;
                            enemy.pathIndex++;
                            // At the end of the return path, the enemy goes back to waiting at its
                            // patrol point.
                            if (enemy.pathIndex >= enemy.pathGrid.length) {
                              enemy.pathIndex = 0;
                              enemy.moveCount = 0;
                              enemy.animMode = 1;
                              enemy.ammo = 0;
                              enemy.updateFrame();
                            }
                          }
                          enemy.syncTileFromPixels();
                          break;
                        }
                        default:
                          break;
                      }
                    }
                  }
                  // Records which enemy caused the battle. The rest of this pass still runs with
                  // phase 1, and the next pass takes up the battle.
                  if (phase == 1) {
                    selectedIndex = index;
                    break;
                  }
                }
              }

              // npcs: wait, then wander between their points
              if (enemyCount > 0) {
                // Npcs follow the same wait-and-wander cycle as patrolling enemies, but between
                // two points, and clampMove limits their movement.
                for (int index = enemyCount - 1; index >= 0; index--) {
                  Monster npc;
                  if ((npc = effects[index]).visible && npc.getAction() == 1) {
                    switch (npc.animMode) {
                      case 1: {
                        npc.walkFrame++;
                        if (npc.walkFrame >= 3) {
                          npc.walkFrame = 0;
                          npc.animMode = 2;
                          byte oldIndex = npc.direction;
                          // Random choice between wander points 0 and 1; the same point may come
                          // up again.
                          npc.direction = (byte) (GameUtils.randomNonNegative() % 2);
                          if (oldIndex != npc.direction) {
                            npc.updateFrame();
                          }
                        }
                        break;
                      }
                      case 2: {
                        // Wander points are pixel coordinates.
                        int targetX = npc.offsetTable[npc.direction][0];
                        int targetY = npc.offsetTable[npc.direction][1];
                        if (npc.pixelX == targetX && npc.pixelY == targetY) {
                          npc.animMode = 1;
                          npc.walkFrame = 0;
                          npc.updateFrame();
                          break;
                        }
                        int dist = (int) Trig.sqrt((targetX - npc.pixelX) * (targetX - npc.pixelX)
                            + (targetY - npc.pixelY) * (targetY - npc.pixelY));
                        if (dist > Walker.stepSizes[npc.pathStep][0]) {
                          dist = Walker.stepSizes[npc.pathStep][0];
                        }
                        int angle = Trig.atan2(targetY - npc.pixelY, targetX - npc.pixelX);
                        int stepX = dist * Trig.cos(angle * 25736 / 360) / 4096;
                        int stepY = -(dist * Trig.sin(angle * 25736 / 360) / 4096);
                        byte oldDirection = npc.getDirection();
                        npc.moveToward(stepX, stepY);
                        if (oldDirection != npc.getDirection()) {
                          npc.updateFrame();
                        }
                        // Direction codes used below: 2 for positive dy, 0 for negative dy, 1 for
                        // positive dx, 3 for negative dx. clampMove receives a non-negative
                        // amount, and its result gets the axis sign back.
                        short dy = (short) stepY;
                        short dx = (short) stepX;
                        // how far the npc may move on each axis
                        short[] allowed = {0, 0};
                        if (dx == 0) {
                          if (dy > 0) {
                            allowed[1] = npc.probeDistance(dy, (byte) 2);
                          } else if (dy < 0) {
                            allowed[1] = (short) -npc.probeDistance((short) -dy, (byte) 0);
                          }
                        } else if (dy == 0) {
                          if (dx > 0) {
                            allowed[0] = npc.probeDistance(dx, (byte) 1);
                          } else if (dx < 0) {
                            allowed[0] = (short) -npc.probeDistance((short) -dx, (byte) 3);
                          }
                        } else if (Math.abs(dx) <= Math.abs(dy)) {
                          // On a diagonal where the x part is no larger, x is tested first; the
                          // final branch tests y first.
                          if (dx > 0) {
                            allowed[0] = npc.probeDistance(dx, (byte) 1);
                          } else if (dx < 0) {
                            allowed[0] = (short) -npc.probeDistance((short) -dx, (byte) 3);
                          }
                          if (dy > 0) {
                            allowed[1] = npc.probeDistance(dy, (byte) 2);
                          } else if (dy < 0) {
                            allowed[1] = (short) -npc.probeDistance((short) -dy, (byte) 0);
                          }
                        } else {
                          if (dy > 0) {
                            allowed[1] = npc.probeDistance(dy, (byte) 2);
                          } else if (dy < 0) {
                            allowed[1] = (short) -npc.probeDistance((short) -dy, (byte) 0);
                          }
                          if (dx > 0) {
                            allowed[0] = npc.probeDistance(dx, (byte) 1);
                          } else if (dx < 0) {
                            allowed[0] = (short) -npc.probeDistance((short) -dx, (byte) 3);
                          }
                        }
                        // If both axes allow the whole step, step moves the npc axis by axis in
                        // the same order. Otherwise only the allowed amounts are added to the
                        // pixels directly.
                        if (allowed[0] == dx && allowed[1] == dy) {
                          if (dx == 0) {
                            if (dy > 0) {
                              npc.tryMove(dy, (byte) 2);
                            } else if (dy < 0) {
                              npc.tryMove((short) -dy, (byte) 0);
                            }
                          } else if (dy == 0) {
                            if (dx > 0) {
                              npc.tryMove(dx, (byte) 1);
                            } else if (dx < 0) {
                              npc.tryMove((short) -dx, (byte) 3);
                            }
                          } else if (Math.abs(dx) <= Math.abs(dy)) {
                            if (dx > 0) {
                              npc.tryMove(dx, (byte) 1);
                            } else if (dx < 0) {
                              npc.tryMove((short) -dx, (byte) 3);
                            }
                            if (dy > 0) {
                              npc.tryMove(dy, (byte) 2);
                            } else if (dy < 0) {
                              npc.tryMove((short) -dy, (byte) 0);
                            }
                          } else {
                            if (dy > 0) {
                              npc.tryMove(dy, (byte) 2);
                            } else if (dy < 0) {
                              npc.tryMove((short) -dy, (byte) 0);
                            }
                            if (dx > 0) {
                              npc.tryMove(dx, (byte) 1);
                            } else if (dx < 0) {
                              npc.tryMove((short) -dx, (byte) 3);
                            }
                          }
                        } else {
                          npc.pixelX += allowed[0];
                          npc.pixelY += allowed[1];
                        }
                        // Same one-pixel snap as for enemies, so truncated steps still reach the
                        // point.
                        if (Math.abs(npc.pixelX - targetX) <= 1 && Math.abs(npc.pixelY - targetY) <= 1) {
                          npc.pixelX = targetX;
                          npc.pixelY = targetY;
                        }
                        npc.syncTileFromPixels();
                        break;
                      }
                      default:
                        break;
                    }
                  }
                }
              }

              // Heroes update from last to first, skipping empty slots; the view then follows the
              // leader.
              for (int h = players.length - 1; h >= 0; h--) {
                if (players[h] != null) {
                  players[h].updateUnit();
                }
              }
              viewX = hero.pixelX;
              viewY = hero.pixelY;
              // Map objects update after the heroes, so they see the heroes' positions from this
              // pass.
              if (objectCount > 0) {
                for (int o = objectCount - 1; o >= 0; o--) {
                  objects[o].updateCase();
                }
              }

              // look for an event whose trigger and conditions are met
              if (scripts != null && !paused) {
                // A normal pass scans indices from entryEventStart-1 down to 0; an entry pass
                // scans from the last event down to entryEventStart. With 10 events and
                // entryEventStart 6, that is 5 to 0, or 9 to 6. The highest index that triggers
                // wins and ends the scan.
                int first = entryEventStart - 1;
                short last = 0;
                if (checkEntryEvents) {
                  first = scripts.length - 1;
                  last = entryEventStart;
                }
                for (int index = first; index >= last; index--) {
                  // Row 0 holds a gating flag index and the value it must have; a negative index
                  // means there is no gate.
                  if (scripts[index].script[0][0] < 0
                      || flags[scripts[index].script[0][0]] == scripts[index].script[0][1]) {
                    // The script is reset, then its trigger rows are read by moving cursor
                    // forward. A script that triggers is left with its cursor just past these
                    // rows.
                    scripts[index].reset();
                    ItemTable script = scripts[index];
                    boolean triggered;
                    // Column 2 of the current row picks the trigger. Kind 2 fires at once and
                    // skips two rows; any other kind reads an area row, then the conditions.
                    switch (script.script[script.position][2]) {
                      case 2:
                        script.position += 2;
                        triggered = true;
                        break;
                      default: {
                        script.position++;
                        short[] area = script.script[script.position];
                        boolean inArea = false;
                        // area[0] picks the shape; kind 0 matches anywhere.
                        switch (area[0]) {
                          case 0:
                            inArea = true;
                            break;
                          case 1:
                            // tile rectangles: x, y, width, height
                            for (int k = area.length - 1; k >= 2; k -= 4) {
                              if (hero.tileCol >= area[k - 3] && hero.tileCol <= area[k - 3] + area[k - 1]
                                  && hero.tileRow >= area[k - 2] && hero.tileRow <= area[k - 2] + area[k]) {
                                inArea = true;
                                break;
                              }
                            }
                            break;
                          case 2: {
                            // circle: x, y, radius in pixels
                            int dist = (int) Trig.sqrt((hero.pixelX - area[1]) * (hero.pixelX - area[1])
                                + (hero.pixelY - area[2]) * (hero.pixelY - area[2]));
                            // The test is inclusive, so a leader exactly radius pixels away counts
                            // as inside.
                            if (dist <= area[3]) {
                              inArea = true;
                            }
                            break;
                          }
                          case 3:
                            // single tiles: x, y
                            for (int k = area.length - 1; k >= 2; k -= 2) {
                              if (hero.tileCol == area[k - 1] && hero.tileRow == area[k]) {
                                inArea = true;
                                break;
                              }
                            }
                            break;
                          case 4:
                            // pixel rectangles: x, y, width, height
                            for (int k = area.length - 1; k >= 2; k -= 4) {
                              if (hero.pixelX >= area[k - 3] && hero.pixelX <= area[k - 3] + area[k - 1]
                                  && hero.pixelY >= area[k - 2] && hero.pixelY <= area[k - 2] + area[k]) {
                                inArea = true;
                                break;
                              }
                            }
                            break;
                          default:
                            break;
                        }
                        if (inArea) {
                          script.position++;
                          // A row starting with -100 means there are no conditions, so a matching
                          // area alone fires the event.
                          if (script.script[script.position][0] == -100) {
                            script.position++;
                            triggered = true;
                            break;
                          }
                          // Otherwise this row holds how many condition rows follow. All of them
                          // must pass, and the first failure stops the check.
                          short conditionCount = script.script[script.position][0];
                          script.position++;
                          boolean passed = true;
                          conditions:
                          for (int n = 0; n < conditionCount; n++) {
                            short[] condition = script.script[script.position];
                            switch (condition[0]) {
                              case 0: {
                                // hero must be in action 20
                                if (condition[1] < 0 && hero.getAction() != 20) {
                                  passed = false;
                                  break conditions;
                                }
                                for (int h = players.length - 1; h >= 0; h--) {
                                  if (players[h].state == condition[1]) {
                                    if (players[h].getAction() != 20) {
                                      passed = false;
                                      break conditions;
                                    }
                                    break;
                                  }
                                }
                                break;
                              }
                              case 1: {
                                // flag within one of the ranges
                                short flag = instance.flags[condition[1]];
                                boolean inRange = false;
                                // Pairs from index 2 are inclusive ranges. With flag 5 and ranges
                                // 2 to 4 and 6 to 9, the test fails.
                                for (int k = 2; k < condition.length; k += 2) {
                                  if (flag >= condition[k] && flag <= condition[k + 1]) {
                                    inRange = true;
                                    break;
                                  }
                                }
                                if (!inRange) {
                                  passed = false;
                                  break conditions;
                                }
                                break;
                              }
                              case 2: {
                                // map object state
                                boolean checkActive = false;
                                // Types 0, 4 and 6 only need the matching object to be active.
                                // Types 1 and 9 need state condition[3], plus activity when
                                // condition[4] is 1. Type 7 needs the state when condition[4] is 0
                                // and activity otherwise. Any other type needs the state only.
                                switch (condition[1]) {
                                  case 0:
                                  case 4:
                                  case 6:
                                    checkActive = true;
                                    break;
                                  case 1:
                                  case 9:
                                    if (PlayerSprite.queryFlag(condition[1], condition[2]) != condition[3]) {
                                      passed = false;
                                      break conditions;
                                    }
                                    if (condition[4] == 1) {
                                      checkActive = true;
                                    }
                                    break;
                                  case 7:
                                    if (condition[4] == 0) {
                                      if (PlayerSprite.queryFlag(condition[1], condition[2]) != condition[3]) {
                                        passed = false;
                                        break conditions;
                                      }
                                      break;
                                    }
                                    checkActive = true;
                                    break;
                                  default:
                                    if (PlayerSprite.queryFlag(condition[1], condition[2]) != condition[3]) {
                                      passed = false;
                                      break conditions;
                                    }
                                    break;
                                }
                                if (checkActive) {
                                  // The first object with that type and objectId decides; if none
                                  // is found, the condition passes.
                                  for (int k = instance.objects.length - 1; k >= 0; k--) {
                                    if (instance.objects[k].state == condition[1]
                                        && instance.objects[k].lastState == condition[2]) {
                                      if (!instance.objects[k].isIdle()) {
                                        passed = false;
                                        break conditions;
                                      }
                                      break;
                                    }
                                  }
                                }
                                break;
                              }
                              case 3:
                                // portal must not be cooling down
                                if (instance.grid[condition[1]][10] > 0) {
                                  passed = false;
                                  break conditions;
                                }
                                break;
                              case 4:
                                // item count
                                if (condition[2] == 0 && Inventory.getInstance().getCount(condition[1]) != 0) {
                                  passed = false;
                                  break conditions;
                                }
                                if (condition[2] > Inventory.getInstance().getCount(condition[1])) {
                                  passed = false;
                                  break conditions;
                                }
                                break;
                              case 5: {
                                // sprite visibility
                                Walker target = findActor(condition[1], condition[2]);
                                // 99 requires the sprite to be visible and -99 requires it hidden;
                                // any other value asks for nothing.
                                switch (condition[3]) {
                                  case -99:
                                    if (target.visible) {
                                      passed = false;
                                      break conditions;
                                    }
                                    break;
                                  case 99:
                                    if (!target.visible) {
                                      passed = false;
                                      break conditions;
                                    }
                                    break;
                                  default:
                                    break;
                                }
                                break;
                              }
                              case 6:
                                // current leader
                                if (condition[1] != hero.state) {
                                  passed = false;
                                  break conditions;
                                }
                                break;
                              case 7: {
                                // flag outside all of the ranges
                                short flag = instance.flags[condition[1]];
                                boolean outside = true;
                                // The reverse of kind 1: the flag must lie in none of the ranges.
                                for (int k = 2; k < condition.length; k += 2) {
                                  if (flag >= condition[k] && flag <= condition[k + 1]) {
                                    outside = false;
                                    break;
                                  }
                                }
                                if (!outside) {
                                  passed = false;
                                  break conditions;
                                }
                                break;
                              }
                              default:
                                break;
                            }
                            // Each passed condition moves the cursor on one row; a failure exits
                            // before this point, leaving triggered false.
                            script.position++;
                          }
                          if (passed) {
                            script.position++;
                            triggered = true;
                            break;
                          }
                        }
                        // Reached when the area does not match or a condition fails.
                        triggered = false;
                        break;
                      }
                    }
                    // The triggered script becomes the active event and the leader's blocked and
                    // arrived flags are cleared. paint steps scripts[bgColor] from the next frame.
                    if (triggered) {
                      paused = true;
                      bgColor = (short) index;
                      hero.blocked = false;
                      hero.arrived = false;
                      break;
                    }
                  }
                }
              }

              // Portals are skipped while an event runs and on an entry pass, so a portal arrival
              // and an entry event check never happen in the same pass.
              if (!paused && !checkEntryEvents && grid != null) {
                for (int p = grid.length - 1; p >= 0; p--) {
                  // A portal still cooling down only counts down and cannot fire. A ready portal
                  // fires when the leader stands on any of its three entry tiles. Only the first
                  // match, from the highest index, is used.
                  if (grid[p][10] > 0) {
                    grid[p][10]--;
                  } else if ((hero.tileCol == grid[p][0] && hero.tileRow == grid[p][1])
                      || (hero.tileCol == grid[p][2] && hero.tileRow == grid[p][3])
                      || (hero.tileCol == grid[p][4] && hero.tileRow == grid[p][5])) {
                    // setState(9) runs first. The leader is then placed on the target tile with
                    // action 0 and the stored facing; the target scene is loaded and its music
                    // played.
                    setState((byte) 9);
                    hero.tileCol = grid[p][7];
                    hero.tileRow = grid[p][8];
                    hero.setAction((byte) 0);
                    hero.setDirection((byte) grid[p][9]);
                    hero.updateFrame();
                    hero.setTile(hero.tileCol, hero.tileRow);
                    mapMusic = grid[p][6];
                    pendingValue = grid[p][6];
                    break;
                  }
                }
              }
              // Cleared after one pass, so entry events are checked only once per request.
              checkEntryEvents = false;
              centerCamera();
              sortObjects();
              // Key 16 starts the free camera at half the leader's pixel position.
              if (pollKey(16)) {
                mapView = true;
                TileMap.getInstance().cameraX = hero.pixelX >> 1;
                TileMap.getInstance().cameraY = hero.pixelY >> 1;
                TileMap.getInstance().clampCamera();
                resetKeys();
              }
              if (pollKey(0)) {
                resetKeys();
                // hand control to the next hero in the party
                if (players.length != 1 && hero.getAction() == 0) {
                  // A swap needs more than one hero and the leader in action 0. The loop finds the
                  // leader's index and takes the next one, wrapping: with three heroes and the
                  // leader at index 2, next becomes 0. If the leader's id is not found, next ends
                  // at players.length and no swap happens.
                  int next = 0;
                  int h = 0;
                  while (h < players.length) {
                    next++;
                    if (hero.state != players[h].state) {
                      h++;
                      continue;
                    }
                    if (next > players.length - 1) {
                      next = 0;
                    }
                    break;
                  }
                  for (int k = players.length - 1; k >= 0; k--) {
                    if (k == next) {
                      // The new leader takes the old one's pixels, tile and facing and becomes
                      // visible; the old leader is hidden, and the view recentres.
                      players[k].pixelX = hero.pixelX;
                      players[k].pixelY = hero.pixelY;
                      players[k].tileRow = hero.tileRow;
                      players[k].tileCol = hero.tileCol;
                      players[k].setDirection(hero.direction);
                      players[k].setAction((byte) 0);
                      players[k].updateFrame();
                      players[k].isLeader = true;
                      players[k].visible = true;
                      hero.isLeader = false;
                      hero.visible = false;
                      hero = players[k];
                      viewX = hero.pixelX;
                      viewY = hero.pixelY;
                      centerCamera();
                      break;
                    }
                  }
                }
              }
            }
            break;
          default:
            break;
        }
      }
      // serviceRepaints waits until painting is done, so the time measured below includes drawing.
      repaint();
      serviceRepaints();
      frameDuration = System.currentTimeMillis() - start;
      try {
        if (frameDuration < 80L) {
          Thread.sleep(80L - frameDuration);
        }
        // Post-increment followed by reassignment: an old value of 6 becomes 7 and an old value of
        // 7 becomes 0, so animTick runs from 0 to 7.
        animTick = animTick++ > 6 ? 0 : animTick;
      } catch (Exception e) {
      }
    }
  }

  /**
   * Applies the pause-menu entry under menuIndex (handlePauseSelection in MainCanvas): 0 resumes,
   * 1 opens the volume screen and 2 the help screen over the pause menu, and 3 abandons the game:
   * the party, the battle and the story flags are cleared and the title menu is shown.
   */
  private void updateState() {
    switch (menuIndex) {
      case 0:
        if (finished) {
          finished = false;
        }
        break;
      case 1:
        flagA = true;
        break;
      case 2:
        dialogScroll = 0;
        flagB = true;
        break;
      case 3:
        phase = 0;
        pendingValue = 0;
        leadPlayer = null;
        altPlayer = null;
        footerPanel = null;
        finished = false;
        for (short k = 0; k < flags.length; k++) {
          flags[k] = 0;
        }
        setState((byte) 6);
        menuIndex = 0;
        break;
    }
  }
    /*
     * Implements the game's main canvas: it turns key presses into bit masks, switches between screen
     * states, paints the field scene and runs event scripts frame by frame. Key callbacks set and
     * clear bits in heldKeys and copy them into keyEvents, and the poll helpers read and clear those
     * masks. A load request is served by paintLoading, which advances loadStep one stage per call so
     * the progress bar can redraw between stages. That path ends in state 7. Map loads fill the
     * objects, actors and monster arrays, which rebuildObjectList merges with the party into actors2.
     * While paused is set, paintScene steps the script chosen by bgColor and queues its rows as
     * EventScript objects in messages.
     */

    public static byte partySize = 0;
    /**
     * Bit mask of keys currently held down; bits are set in keyPressed and cleared in keyReleased.
     */
    private static int heldKeys = 0;
    public short bgColor = 0;
    /**
     * resetState maps -1 to 10 and every other value to 0.
     */
    public byte difficulty = 0;
    /**
     * Reset to null by both load paths before TileMap loads the exit grid.
     */
    public short[][] grid = null;
    /**
     * Holds the ARGB pixels from captureScreen, row by row, screenWidth ints per row; paintScene
     * draws them instead of the map while confirmed is true.
     */
    public int[] itemCounts = null;
    public static CartoonData animSetP;

    /**
     * Digit keys 0 to 9 set bits 0 to 9, '*' sets bit 15, '#' bit 16, and -6, -7 and -8 set bits
     * 17, 18 and 20. Game actions UP, LEFT, RIGHT, DOWN and FIRE map to bits 11, 10, 12, 13 and
     * 14.
     */
    protected final void keyPressed(int keyCode) {
        // Any key press clears the hero's hasTarget2 flag.
        if (hero != null) hero.hasTarget2 = false;
        // Key code -10 is ignored entirely and leaves both masks unchanged.
        if (keyCode == -10) return;
        switch (keyCode) {
            case 48: heldKeys |= 0x0001; break;
            case 42: heldKeys |= 0x8000; break;
            case 35: heldKeys |= 0x10000; break;
            case 49: heldKeys |= 0x0002; break;
            case 50: heldKeys |= 0x0004; break;
            case 51: heldKeys |= 0x0008; break;
            case 52: heldKeys |= 0x0010; break;
            case 53: heldKeys |= 0x0020; break;
            case 54: heldKeys |= 0x0040; break;
            case 55: heldKeys |= 0x0080; break;
            case 56: heldKeys |= 0x0100; break;
            case 57: heldKeys |= 0x0200; break;
            case -7: heldKeys |= 0x40000; break;
            case -6: heldKeys |= 0x20000; break;
            case -8: heldKeys |= 0x100000; break;
            default: break;
        }

        // The soft keys and the digits 2, 4, 5, 6 and 8 are left out here. On many phones those
        // digits also report a game action, so this stops one press from setting both its digit
        // bit and a direction or fire bit.
        if (keyCode != -6 && keyCode != -7 && keyCode != 50 && keyCode != 52 && keyCode != 54 && keyCode != 56 && keyCode != 53) {
            switch (getGameAction(keyCode)) {
                case 1: heldKeys |= 0x0800; break;
                case 2: heldKeys |= 0x0400; break;
                case 5: heldKeys |= 0x1000; break;
                case 6: heldKeys |= 0x2000; break;
                case 8: heldKeys |= 0x4000; break;
            }
        }
        // Snapshot taken after both switches, so the latched mask also keeps any bits still held
        // from earlier presses.
        keyEvents = heldKeys;
    }

    protected final void keyReleased(int keyCode) {
        // During a screen transition releases are dropped, so the bits stay set until resetKeys
        // clears them.
        if (GameCanvas.isTransitioning()) return;
        if (hero != null) hero.hasTarget2 = false;
        if (keyCode == -10) return;
        switch (keyCode) {
            case 48: heldKeys &= ~0x0001; break;
            case 42: heldKeys &= ~0x8000; break;
            case 35: heldKeys &= ~0x10000; break;
            case 49: heldKeys &= ~0x0002; break;
            case 50: heldKeys &= ~0x0004; break;
            case 51: heldKeys &= ~0x0008; break;
            case 52: heldKeys &= ~0x0010; break;
            case 53: heldKeys &= ~0x0020; break;
            case 54: heldKeys &= ~0x0040; break;
            case 55: heldKeys &= ~0x0080; break;
            case 56: heldKeys &= ~0x0100; break;
            case 57: heldKeys &= ~0x0200; break;
            case -7: heldKeys &= ~0x40000; break;
            case -6: heldKeys &= ~0x20000; break;
            case -8: heldKeys &= ~0x100000; break;
            default: break;
        }

        // Unlike keyPressed, this runs for every key, so releasing digit 2 also clears the UP bit
        // if the device maps 2 to UP.
        switch (getGameAction(keyCode)) {
            case 1: heldKeys &= ~0x0800; break;
            case 2: heldKeys &= ~0x0400; break;
            case 5: heldKeys &= ~0x1000; break;
            case 6: heldKeys &= ~0x2000; break;
            case 8: heldKeys &= ~0x4000; break;
        }
    }

    /**
     * Only one thread is created; a second call does nothing while gameThread is non-null.
     */
    public final void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Only clears the reference, which lets startThread create a new thread later.
     */
    public final synchronized void stopThread() {
        gameThread = null;
    }

    private static void clearScreen(Graphics g) {
        // The clip is reset first, so the black fill covers the whole screen even if an earlier
        // draw narrowed it.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Records the previous state, then applies the entry work for the new one. State 6 resets the
     * place value, the selection and the map lighting and theme. States 9, 14 and 25 stop the
     * music, and state 7 changes nothing else.
     */
    public static void setState(byte state) {
        lastKey = screenState;
        screenState = state;
        int i;
        switch (state) {
            case 6:
                pendingValue = 0;
                TileMap.lightImages = null;
                TileMap.theme = 0;
                selectedIndex2 = -1;
                pendingValue = 0;
                TileMap.getInstance().mode = 0;
                break;
            case 7:
                return;
            case 9:
                // State 9 picks a random description and wraps it to the screen width minus two
                // character widths. That leaves one character of margin on each side, matching the
                // x of charWidth that paintLoading uses for these lines.
                i = GameUtils.randomRangeSum(0, tips.length - 1);
                loadTexts = GameUtils.wrapText(tips[i], screenWidth - (charWidth << 1), 0);
                // falls through
            case 14:
            case 25:
                MusicPlayer.stop();
                break;
        }
    }

    public static byte getState() {
        return screenState;
    }

    public final void exit() {
        stopThread();
        midlet.notifyDestroyed();
    }

    public static void resetKeys() {
        keyEvents = 0;
        heldKeys = 0;
    }

    /**
     * The latched bit is cleared when it is read, but a key that is still held keeps returning
     * true on every call, which suits movement that repeats while held.
     */
    public static boolean consumeKey(int bit) {
        if ((keyEvents >>> bit & 1) == 1) {
            keyEvents &= ~(1 << bit);
            return true;
        }
        if ((heldKeys >>> bit & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * On a hit it clears both masks completely, so one successful poll also discards any other
     * keys pressed in the same frame.
     */
    public static boolean pollKey(int bit) {
        if ((keyEvents >>> bit & 1) == 1) {
            keyEvents &= ~(1 << bit);
            resetKeys();
            return true;
        }
        if ((heldKeys >>> bit & 1) == 1) {
            resetKeys();
            return true;
        }
        return false;
    }

    /**
     * Reports whether any key at all is pending, and clears all input when one is.
     */
    public static boolean hasKeyInput() {
        if (keyEvents == 0 && heldKeys == 0) {
            return false;
        }
        resetKeys();
        return true;
    }

    public static boolean isActionPressed() {
        // The action is either FIRE (bit 14) or digit 5 (bit 5). Because pollKey clears everything
        // on a hit, the digit-5 check only runs when FIRE was absent.
        if (!pollKey(14) && !pollKey(5)) {
            return false;
        }
        return true;
    }

    /**
     * Renders the scene into an off-screen image and keeps its pixels in itemCounts. A 240x320
     * screen needs 76800 ints, about 300 KB.
     */
    public final void captureScreen() {
        Graphics g = null;
        Image img = null;
        img = Image.createImage(screenWidth, screenHeight);
        g = img.getGraphics();
        itemCounts = new int[screenWidth * screenHeight];
        paintScene(g);
        img.getRGB(itemCounts, 0, screenWidth, 0, 0, screenWidth, screenHeight);
    }

    private void paintScene(Graphics g) {
        int i;
        ItemTable script;
        EventScript ev;

        // While help is shown, only the scrolling help text is drawn; the map, banner and scripts
        // are skipped for that frame.
        if (helpShown) {
            drawScrollText(g, currentTexts, 0, 20, screenWidth, screenHeight - 40, (byte) 7);
            return;
        }

        // The frozen capture is used only when confirmed is also true; otherwise the live map is
        // drawn.
        if (itemCounts != null && confirmed) {
            g.drawRGB(itemCounts, 0, screenWidth, 0, 0, screenWidth, screenHeight, false);
        } else {
            TileMap.getInstance().paintScene(g);
        }

        if (busy) TileMap.getInstance().paintMap(g);

        int panelX = 33;
        int panelY2 = 9;
        int panelY1 = 12;
        int panelY3 = 33;
        int textOffsetX = 35;

        // Place name banner
        {
            // Banner width is the name's width in whole character cells plus 10. With charWidth 12
            // and a 6-character name, width is 82: the fill spans x 35 to 117 and the edge lines
            // end at x 112.
            int width = charWidth * getPlaceName(pendingValue).length() + 10;

            // Three stacked lines in black, a light colour and a dark colour, drawn inward from
            // the top edge, the bottom edge and the right edge, frame the banner fill.
            g.setColor(0);
            g.drawLine(panelX, panelY2, width + 30, panelY2);
            g.drawLine(panelX, panelY3, width + 30, panelY3);
            g.drawLine(width + 35 + 2, 12, width + 35 + 2, 30);

            g.setColor(16693071);
            g.drawLine(panelX, panelY2 + 1, width + 30, panelY2 + 1);
            g.drawLine(panelX, panelY3 - 1, width + 30, panelY3 - 1);
            g.drawLine(width + 35 + 1, 12, width + 35 + 1, 30);

            g.setColor(4793344);
            g.drawLine(panelX, panelY2 + 2, width + 30, panelY2 + 2);
            g.drawLine(panelX, panelY3 - 2, width + 30, panelY3 - 2);
            g.drawLine(width + 35, 12, width + 35, 30);

            g.setColor(5061169);
            g.fillRect(35, panelY1, width, 19);

            this.drawLoopAnimation(g, 0, 0, 0, false);

            // The same frame image is drawn twice at the right end of the banner, with different
            // transforms for the top and bottom corners.
            GameUtils.drawTransformed(g, MenuScreen.frameImage, 0, 0, MenuScreen.frameImage.getWidth(), MenuScreen.frameImage.getHeight(), width + 38 - MenuScreen.frameImage.getWidth(), 9, GameUtils.transformMirror);
            GameUtils.drawTransformed(g, MenuScreen.frameImage, 0, 0, MenuScreen.frameImage.getWidth(), MenuScreen.frameImage.getHeight(), width + 38 - MenuScreen.frameImage.getWidth(), 34 - MenuScreen.frameImage.getHeight(), GameUtils.transformRot180);

            g.setColor(16767884);
            // Anchor 17 is TOP|HCENTER, so the name is centred over the filled area, which starts
            // at x 35.
            g.drawString(getPlaceName(pendingValue), textOffsetX + width / 2, 13, 17);
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        // Draws black bars at the top and bottom, each difficulty*3 pixels high; a value of 5
        // gives 15-pixel bars.
        if (difficulty > 0) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, difficulty * 3);
            g.fillRect(0, screenHeight - difficulty * 3, screenWidth, difficulty * 3);
        }

        // A full black-out also drops the captured frame, so the live map returns when active is
        // cleared.
        if (active) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            itemCounts = null;
            confirmed = false;
        }

        if (paused) {
            // Walks backwards so that removeElementAt does not shift an event that has not run
            // yet.
            for (i = messages.size() - 1; i >= 0; i--) {
                ev = (EventScript) messages.elementAt(i);
                ev.execute(finished);
                if (ev.finished) messages.removeElementAt(i);
            }

            if (!finished) {
                script = scripts[bgColor];

                // A row starting with -100 ends the script. If the first row's first value is zero
                // or more, it names a flags index that receives the value in column mode of the
                // row after the terminator. A bad index is caught and printed, and scripting stops
                // either way.
                if (script.script[script.position][0] == -100) {
                    script.position++;
                    if (script.script[0][0] >= 0) {
                        try {
                            instance.flags[script.script[0][0]] = script.script[script.position][script.mode];
                        } catch (RuntimeException rte) {
                            rte.printStackTrace();
                        }
                    }
                    instance.paused = false;
                    instance.bgColor = 0;
                } else if (!script.finished) {
                    // Rows whose first value is 0 are queued and the script advances past them, so
                    // several such rows run together in one frame. The first row with any other
                    // lead value but the -100 end is queued and marks the script finished, which
                    // ends the loop until that row's event completes.
                    while (!script.finished) {
                        if (script.script[script.position][0] == -100) {
                            break;
                        }
                        if (script.script[script.position][0] < 0) {
                            if (!script.finished) {
                                script.finished = true;
                                ev = new EventScript();
                                ev.setProgram(script.script[script.position]);
                                instance.messages.addElement(ev);
                            }
                        } else if (script.script[script.position][0] == 0) {
                            ev = new EventScript();
                            ev.setProgram(script.script[script.position]);
                            instance.messages.addElement(ev);
                            script.advance();
                        } else {
                            if (!script.finished) {
                                script.finished = true;
                                ev = new EventScript();
                                ev.setProgram(script.script[script.position]);
                                instance.messages.addElement(ev);
                            }
                        }
                    }
                }

                // Pending events are dropped once the terminator has cleared paused, and input is
                // cleared every scripted frame, so key presses never leak into the scene.
                if (!paused) messages.removeAllElements();
                resetKeys();
            }
        } else {
            // Outside a script, the scene switches to state 24 when flags[0] equals 32.
            if (flags[0] == 32) setState((byte) 24);
        }
    }

    // Orders the drawable list by y, then by x
    private void sortObjects() {
        // Each pass moves the smaller of two entries into slot i, so larger y ends up at lower
        // indices. For y values 1, 3, 2 the passes give 2, 3, 1 and then 3, 2, 1. A null at slot i
        // is skipped.
        int i, j;
        Walker tmp;

        for (i = actors2.length - 1; i > 0; i--) {
            tmp = actors2[i];
            if (tmp == null) continue;
            for (j = i - 1; j >= 0; j--) {
                if (tmp.pixelY > actors2[j].pixelY || (tmp.pixelY == actors2[j].pixelY && tmp.pixelX > actors2[j].pixelX)) {
                    tmp = actors2[j];
                    actors2[j] = actors2[i];
                    actors2[i] = tmp;
                }
            }
        }
    }

    public final ItemTable getScript() {
        // The script being run is the one indexed by bgColor; the terminator sets bgColor back to
        // 0.
        return scripts[bgColor];
    }

    private void paintLoading(Graphics g) {
        try {
            clearScreen(g);

            g.setColor(14594641);
            g.drawRect(18, screenHeight - 40, 203, 8);
            g.setColor(16711680);

            // The fill is 2*loadStep pixels wide, capped at 200. At loadStep 40 it is 80 pixels,
            // drawn inside the 203-pixel outline that starts at x 18.
            if (loadStep * 200 / 100 < 200) {
                g.fillRect(20, screenHeight - 38, loadStep * 200 / 100, 5);
            } else {
                g.fillRect(20, screenHeight - 38, 200, 5);
            }

            g.setColor(14059336);
            if (loadStep * 100 / 100 < 100) {
                // Because loadStep already counts in percent, the printed value is loadStep
                // itself, capped at 100.
                g.drawString(new StringBuffer().append("\u52a0\u8f7d\u4e2d ").append(loadStep * 100 / 100).append("%").toString(), screenWidth >> 1, screenHeight - 43 - lineHeight, 17);
            } else {
                g.drawString("\u52a0\u8f7d\u4e2d 100%", screenWidth >> 1, screenHeight - 43 - lineHeight, 17);
            }

            if (loadTexts != null) {
                for (int i = 0; i < loadTexts.length; i++) {
                    g.drawString(loadTexts[i], charWidth, 40 + i * lineHeight, 20);
                }
            }

            // Loading for the map stored in selectedIndex2
            if (battleResult != 0) {
                // Every call runs one stage and returns, so the bar redraws between stages. If a
                // stage throws, loadStep is not advanced and the same stage runs again on the next
                // call.
                switch (loadStep) {
                    case 0: active = false; TileMap.getInstance(); TileMap.requestMinimapRefresh(); loadStep = 1; return;
                    case 1: MusicPlayer.retryCount = 0; releaseImages(); TileMap.getInstance().mode = 0; resetState(); loadStep = 10; return;
                    case 10: GameUtils.loadSettings(); GameUtils.loadOptionText(); GameUtils.loadMapIndex(); GameUtils.loadStory(); GameUtils.loadRoles(); loadStep = 20; return;
                    case 20: GameUtils.loadSkills(); GameUtils.loadPromo(); GameUtils.loadInventory(); loadStep = 30; return;
                    // Maps 10, 11 and 12 use theme 4 with sparks, which changes the NPC atlas
                    // loaded here.
                    case 30: TileMap.theme = 0; TileMap.sparkEnabled = false; if (selectedIndex2 == 10 || selectedIndex2 == 11 || selectedIndex2 == 12) { TileMap.theme = 4; TileMap.sparkEnabled = true; } animFramesAI = CartoonData.loadAtlas(animSetAI, "/npc_0_1.mpng", TileMap.theme); scripts = null; messages.removeAllElements(); loadStep = 40; return;
                    case 40: loadStory(selectedIndex2); actors = null; effects = null; loadStep = 50; return;
                    // Maps 11, 12 and 26 have no /exit_N.dat collision grid; every other map loads
                    // one named after its number.
                    case 50: loadMap(selectedIndex2); grid = null; if (selectedIndex2 != 11 && selectedIndex2 != 12 && selectedIndex2 != 26) { TileMap.getInstance(); TileMap.loadCollisionGrid(new StringBuffer().append("/exit_").append(selectedIndex2).append(".dat").toString()); } loadStep = 60; return;
                    case 60: TileMap.getInstance().buildLowerSprites(); TileMap.getInstance().buildUpperSprites(); loadStep = 65; return;
                    // Floor tiles and map data are reloaded only when selectMapForLevel changes
                    // the map id.
                    case 65: { short idx = TileMap.getInstance().mapId; TileMap.getInstance().selectMapForLevel(selectedIndex2); if (idx != TileMap.getInstance().mapId) { TileMap.getInstance().loadFloorTiles(); TileMap.getInstance().loadMapData(); } loadStep = 70; return; }
                    case 70: TileMap.getInstance().updateLightOverlay(); TileMap.getInstance().loadOverlayImages(); TileMap.getInstance().updateWaterImage(selectedIndex2); TileMap.getInstance().initSparks(); loadStep = 75; return;
                    case 75: enemyCount = 0; effects = null; actorCount = 0; loadEnemies(selectedIndex2); loadNpcs(selectedIndex2); loadStep = 80; return;
                    case 80: objects = null; objectCount = 0; GameUtils.loadStats(); loadThings(selectedIndex2); loadStep = 85; return;
                    case 85: rebuildObjectList(); cursorX = hero.pixelX; cursorY = hero.pixelY; hero.syncTileFromPixels(); centerCamera(); loadStep = 90; return;
                    // Hands the map number to pendingValue for the banner and clears battleResult,
                    // so the next load takes the pendingValue path.
                    case 90: pendingValue = selectedIndex2; battleResult = 0; loadStep = 100; return;
                    // Leaves the loaded hero standing, with no target and no pending input, before
                    // switching to state 7.
                    case 100: System.gc(); hero.isWalking = false; hero.hasTarget2 = false; resetKeys(); setState((byte) 7); loadStep = 0; resetKeys(); return;
                    default: return;
                }
            }

            // Loading for the map stored in pendingValue
            switch (loadStep) {
                case 0:
                    if (TileMap.instance != null) {
                        TileMap.getInstance();
                        TileMap.requestMinimapRefresh();
                    }
                    TileMap.sparkEnabled = false;
                    TileMap.theme = 0;
                    if (pendingValue == 10 || pendingValue == 11 || pendingValue == 12) {
                        TileMap.theme = 4;
                        TileMap.sparkEnabled = true;
                    }
                    loadStep = 1;
                    break;
                case 1:
                    MusicPlayer.retryCount = 0;
                    releaseImages();
                    resetState();
                    animFramesAI = CartoonData.loadAtlas(animSetAI, "/npc_0_1.mpng", TileMap.theme);
                    loadStep = 10;
                    break;
                case 10:
                    scripts = null;
                    loadStory(pendingValue);
                    loadStep = 20;
                    break;
                case 20:
                    actors = null;
                    effects = null;
                    loadMap(pendingValue);
                    grid = null;
                    if (pendingValue != 11 && pendingValue != 12 && pendingValue != 26) {
                        TileMap.getInstance();
                        TileMap.loadCollisionGrid("/exit_" + pendingValue + ".dat");
                    }
                    loadStep = 30;
                    break;
                case 30:
                    TileMap.getInstance().buildLowerSprites();
                    TileMap.getInstance().buildUpperSprites();
                    loadStep = 40;
                    break;
                case 40:
                    short old = TileMap.getInstance().mapId;
                    TileMap.getInstance().selectMapForLevel(pendingValue);
                    // Here floor tiles always reload; map data and the light overlay reload only
                    // when the map id changes.
                    TileMap.getInstance().loadFloorTiles();
                    if (old != TileMap.getInstance().mapId) {
                        TileMap.getInstance().loadMapData();
                        TileMap.getInstance().updateLightOverlay();
                    }
                    loadStep = 50;
                    break;
                case 50:
                    TileMap.getInstance().loadOverlayImages();
                    TileMap.getInstance().updateWaterImage(pendingValue);
                    TileMap.getInstance().initSparks();
                    loadStep = 60;
                    break;
                case 60:
                    enemyCount = 0;
                    effects = null;
                    actorCount = 0;
                    loadEnemies(pendingValue);
                    loadNpcs(pendingValue);
                    objects = null;
                    objectCount = 0;
                    loadThings(pendingValue);
                    loadStep = 70;
                    break;
                case 70:
                    // The three-member party is created only on the first load, when leadPlayer is
                    // still null; later loads keep the existing heroes and their stats.
                    if (leadPlayer == null) {
                        players = new Hero[3];
                        partySize = 3;
                        leadPlayer = new Hero();
                        leadPlayer.state = 0;
                        altPlayer = new Hero();
                        altPlayer.state = 1;
                        footerPanel = new Hero();
                        footerPanel.state = 2;
                        leadPlayer.setClassType((short) 0, 5, 8, 15, (byte) 3);
                        altPlayer.setClassType((short) 1, 5, 8, 15, (byte) 3);
                        footerPanel.setClassType((short) 2, 5, 8, 15, (byte) 3);
                        hero = leadPlayer;
                        leadPlayer.blocked = true;
                        players[0] = leadPlayer;
                        players[1] = altPlayer;
                        players[2] = footerPanel;
                    }
                    loadStep = 80;
                    break;
                case 80:
                    // Needs players to exist, which step 70 guarantees, because the list size
                    // includes players.length.
                    rebuildObjectList();
                    messages.removeAllElements();
                    loadStep = 90;
                    break;
                case 90:
                    // When flags[0] is -1 the camera target is the fixed point (200, 208) and the
                    // hero's tile is not synced; otherwise it follows the hero's pixel position.
                    if (flags[0] == -1) {
                        cursorX = 200;
                        cursorY = 208;
                    } else {
                        cursorX = hero.pixelX;
                        cursorY = hero.pixelY;
                        hero.syncTileFromPixels();
                    }
                    centerCamera();
                    loadStep = 100;
                    break;
                case 100:
                    // Map 0 always ends with sparks on, even though step 0 turned them off.
                    if (pendingValue == 0) TileMap.sparkEnabled = true;
                    System.gc();
                    hero.isWalking = false;
                    hero.hasTarget2 = false;
                    resetKeys();
                    setState((byte) 7);
                    loadStep = 0;
                    resetKeys();
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges objects, actors, monsters and the party, in that order, into one array sized by their
     * counts, then sorts it. Each count must not exceed its array's length, or the copy fails.
     */
    public final void rebuildObjectList() {
        short index = 0;
        actors2 = new Walker[objectCount + actorCount + enemyCount + players.length];

        int i;

        if (objectCount > 0) {
            for (i = 0; i < objectCount; i++) {
                actors2[index] = objects[i];
                index++;
            }
        }

        if (actorCount > 0) {
            for (i = 0; i < actorCount; i++) {
                actors2[index] = actors[i];
                index++;
            }
        }

        if (enemyCount > 0) {
            for (i = 0; i < enemyCount; i++) {
                actors2[index] = effects[i];
                index++;
            }
        }

        for (i = 0; i < players.length; i++) {
            actors2[index] = players[i];
            index++;
        }

        sortObjects();
    }

    /**
     * Reads the resource as big-endian shorts: a monster count, then one row per monster made of a
     * length and that many values. Each row is passed to Monster.init. For example, count 2
     * followed by rows of 3 and 4 values yields 2 monsters and 9 values after the row lengths.
     */
    private void readMonsterData(String resource) {
        InputStream is = null;
        try {
            Class cls = new Object().getClass();
            is = GameCanvas.openResource(cls, resource);
            DataInputStream dis = new DataInputStream(is);

            int i;
            enemyCount = dis.readShort();
            short[][] data = new short[enemyCount][];

            for (i = 0; i < enemyCount; i++) {
                short len = dis.readShort();
                data[i] = new short[len];

                for (int j = 0; j < len; j++) {
                    data[i][j] = dis.readShort();
                }
            }

            // The monster array is rebuilt only after every row has been read; a read failure is
            // caught and printed instead of thrown.
            effects = new Monster[enemyCount];

            for (i = 0; i < enemyCount; i++) {
                effects[i] = new Monster();
                effects[i].init(data[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }
    /*
     * Runs a game screen on a canvas: it loads actors, paths and unit scripts from binary resources
     * and keeps a frame-driven state machine for scene transitions and post-battle cleanup.
     * loadActors, loadPaths and loadUnits each read big-endian shorts and UTF strings from a resource
     * stream in a fixed order and fill instance arrays. The per-type animations they need are loaded
     * into static fields on first use and then shared. findActor resolves script references through
     * the static instance, and moveTowards and centerCamera steer the camera through cursorX and
     * cursorY. renderPhase advances the static phase and phaseTimer once per frame, and phase 99
     * restores the players and the shared GameCanvas state before normal play resumes.
     */
    /**
     * The static fields hold state shared by every caller, so findActor and renderPhase work without a
     * reference to a particular instance.
     */

    /**
     * Counts the frames of the closing bars in phase 1 and is reset to 0 after the second frame.
     */
    private static int flameCount = 0;
    public static Image[] maoqiuFrames;
    public static Image[] hamaFrames;
    public static CartoonData unitData;
    public static Image[] kuiyaoFrames;
    public static Image[] extraFrames;
    public static Image[] huohuFrames;
    public static Image[] huayaoFrames;
    public static CartoonData extraData;
    public static CartoonData auxData;
    public static CartoonData spareData;
    public static CartoonData reserveData;
    public static Image[] reserveFrames;
    public static Image[] liaoriFrames;
    public static Image[] xuehunjiFrames;
    public static CartoonData boluodawangData;
    public static Image[] boluodawangFrames;
    public static Image[] feifeiFrames;
    public static CartoonData niaorenData;
    public static Image[] niaorenFrames;
    public static Image[] shenvFrames;
    /**
     * Counts frames inside phases 6, 7 and 8, and phases 9, 10, 11 and 99 reset it to 0.
     */
    private static short phaseTimer = 0;
    public static Image panelImage = null;
    private String[] lines;
    private String[] pageLines;
    private String[] shownLines;
    private int scrollPos;
    private int scrollMax;
    private Image topImage;
    private Image bottomImage;
    private boolean textShown;

    /**
     * Reads two blocks from the resource. The first is a count followed by that many type codes,
     * and for each code it loads the animation group that the code belongs to. The second is a
     * count followed by one record per actor: an id, a start tile x and y, then two target tiles
     * stored y before x. Each record becomes a Unit with fixed size, radius and animation settings
     * and a three-point path.
     */
    private void loadActors(String path) {
        InputStream stream = null;
        try {
            stream = GameCanvas.openResource(
                    (new Object()).getClass(), path);
            DataInputStream input = new DataInputStream(stream);
            // The first short sizes actorTypes, so a count of 0 skips all animation loading.
            short sparrowCount = input.readShort();
            actorTypes = new short[sparrowCount];
            for (int i = 0; i < sparrowCount; i++) {
                // Only the low 8 bits of each short are kept, so a stored 300 becomes 44.
                actorTypes[i] = (byte) input.readShort();
                // Several type codes share one animation pair. The null check loads each pair only
                // the first time any of its codes appears, even if later codes or later calls
                // repeat it.
                switch (actorTypes[i]) {
                    case 3:
                    case 9:
                        if (hamaData == null) {
                            hamaData = CartoonData.load("/hama.ct");
                            hamaFrames = CartoonData.loadAtlas(hamaData, "/hama_0_1.mpng", 0);
                        }
                        break;
                    case 4:
                    case 15:
                    case 18:
                        if (maoqiuData == null) {
                            maoqiuData = CartoonData.load("/maoqiu.ct");
                            maoqiuFrames = CartoonData.loadAtlas(maoqiuData, "/maoqiu_0_1.mpng", 0);
                        }
                        break;
                    case 5:
                    case 14:
                    case 17:
                        if (niaorenData == null) {
                            niaorenData = CartoonData.load("/niaoren.ct");
                            niaorenFrames = CartoonData.loadAtlas(niaorenData, "/niaoren_0_1.mpng", 0);
                        }
                        break;
                    case 6:
                    case 13:
                    case 16:
                    case 22:
                        if (shenvData == null) {
                            shenvData = CartoonData.load("/shenv.ct");
                            shenvFrames = CartoonData.loadAtlas(shenvData, "/shenv_0_1.mpng", 0);
                        }
                        break;
                    case 7:
                    case 11:
                    case 12:
                        if (jiangshiData == null) {
                            jiangshiData = CartoonData.load("/jiangshi.ct");
                            // The jiangshi frames are kept in ambientImages rather than in a field
                            // named after them.
                            ambientImages = CartoonData.loadAtlas(jiangshiData, "/jiangshi_0_1.mpng", 0);
                        }
                        break;

                    case 8:
                    case 10:
                    case 20:
                    case 21:
                    case 24:
                        if (huohuData == null) {
                            huohuData = CartoonData.load("/huohu.ct");
                            huohuFrames = CartoonData.loadAtlas(huohuData, "/huohu_0_1.mpng", 0);
                        }
                        break;

                    case 19:
                    case 23:
                        if (huayaoData == null) {
                            huayaoData = CartoonData.load("/huayao.ct");
                            huayaoFrames = CartoonData.loadAtlas(huayaoData, "/huayao_0_1.mpng", 0);
                        }
                        break;
                    case 31:
                        if (kuiyaoData == null) {
                            kuiyaoData = CartoonData.load("/kuiyao.ct");
                            kuiyaoFrames = CartoonData.loadAtlas(kuiyaoData, "/kuiyao_0_1.mpng", 0);
                        }
                        break;
                    case 32:
                        if (boluodawangData == null) {
                            boluodawangData = CartoonData.load("/boluodawang.ct");
                            boluodawangFrames = CartoonData.loadAtlas(boluodawangData, "/boluodawang_0_1.mpng", 0);
                        }
                        break;
                    case 33:
                    case 34:
                        if (xuehunjiData == null) {
                            xuehunjiData = CartoonData.load("/xuehunji.ct");
                            xuehunjiFrames = CartoonData.loadAtlas(xuehunjiData, "/xuehunji_0_1.mpng", 0);
                        }
                        break;
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                        if (liaoriData == null) {
                            liaoriData = CartoonData.load("/liaori.ct");
                            liaoriFrames = CartoonData.loadAtlas(liaoriData, "/liaori_0_1.mpng", 0);
                        }
                        break;
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                    case 45:
                        if (feifeiData == null) {
                            feifeiData = CartoonData.load("/feifei.ct");
                            feifeiFrames = CartoonData.loadAtlas(feifeiData, "/feifei_0_1.mpng", 0);
                        }
                        break;
                    // Type codes not listed here load no animation.
                    default:
                        break;
                }
            }
            // The second count is read right after the last type code, so both blocks must be
            // stored back to back in this order.
            actorCount = input.readShort();
            actors = new Unit[actorCount];
            actorIds = new short[actorCount];
            for (short i = 0; i < actors.length; i++) {
                actorIds[i] = input.readShort();
                actors[i] = new Unit();
                Unit actor = actors[i];
                // Each record holds six shorts after its id. Target rows are stored before
                // columns, so the locals below are read as y1, x1, y2, x2.
                short tileX = input.readShort(); // tile x
                short tileY = input.readShort(); // tile y
                short targetY1 = input.readShort(); // target y1
                short targetX1 = input.readShort(); // target x1
                short targetY2 = input.readShort(); // target y2
                short targetX2 = input.readShort(); // target x2

                // With state -1 the unit never matches a findActor search for type 3 or above
                // until something changes its state.
                actor.state = -1;
                actor.blocked = false;
                actor.halfWidth = 10;
                actor.halfHeight = 5;
                actor.collisionRadius = 43;
                actor.animation = unitData;
                actor.frames = cursorImages;
                actor.initFrames();
                actor.arrived = true;
                actor.facing = 0;
                // Row 0 of pathSteps copies pixelX and pixelY as they stand after setTile, so the
                // path starts at the unit's start position.
                actor.setTile(tileX, tileY);
                actor.pathSteps[0][0] = actor.pixelX;
                actor.pathSteps[0][1] = actor.pixelY;
                // Tile indices become pixels by multiplying by 24 and adding 12. Tile 3, for
                // example, gives 84, midway between 72 and 96.
                actor.pathSteps[1][0] = 24 * targetX1 + 12;
                actor.pathSteps[1][1] = 24 * targetY1 + 12;
                actor.pathSteps[2][0] = 24 * targetX2 + 12;
                actor.pathSteps[2][1] = 24 * targetY2 + 12;
                // Every actor starts with animMode 2, action 1 and direction 2, and updateFrame is
                // called after these are set so the shown frame matches them.
                actor.animMode = 2;
                actor.setAction((byte) 1);
                actor.setDirection((byte) 2);
                actor.updateFrame();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads a count of point lists, each a length followed by that many shorts. A PlayerSprite is
     * then built from each list and stored at the same index.
     */
    private void loadPaths(String path) {
        try {
            InputStream stream = GameCanvas.openResource(
                    (new Object()).getClass(), path);
            DataInputStream reader =
                    new DataInputStream(stream);
            int i = 0;
            // objectCount must be read before the loop because it sizes objectTiles and, later,
            // objects.
            objectCount = reader.readShort();
            short[][] objectTiles = new short[objectCount][];
            for (short m = 0; m < objectCount; m++) {
                short points = reader.readShort();
                objectTiles[m] = new short[points];
                for (short n = 0; n < points; n++) {
                    objectTiles[m][n] = reader.readShort();
                }
            }

            objects = new PlayerSprite[objectCount];
            // Builds from the last index down to 0, so setState runs on the last sprite first, but
            // each sprite still gets the list with its own index.
            for (i = objectCount - 1; i >= 0; i--) {
                objects[i] = new PlayerSprite();
                objects[i].setState(objectTiles[i]);
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a faction count, then for each faction a count of rows, each row a length followed by
     * that many shorts. Then comes a UTF marker, and unless the marker is the literal text null, a
     * string count and that many strings. A final short after all factions sets bgOffset.
     */
    private void loadUnits(String path) {
        try {
            InputStream stream = GameCanvas.openResource(
                    (new Object()).getClass(), path);
            DataInputStream reader =
                    new DataInputStream(stream);

            short factionCount = reader.readShort();
            scripts = new ItemTable[factionCount];
            for (int i = 0; i < factionCount; i++) {
                scripts[i] = new ItemTable();
                short k = reader.readShort();
                scripts[i].script = new short[k][];

                for (int m = 0; m < k; m++) {
                    short n = reader.readShort();
                    scripts[i].script[m] = new short[n];
                    for (int j = 0; j < n; j++) {
                        scripts[i].script[m][j] = reader.readShort();
                    }
                }
                String script = reader.readUTF();
                // When the marker equals null the faction's strings stay unset and no string count
                // is read, so the next faction starts right after the marker.
                if (!script.equals("null")) {
                    short stringCount = reader.readShort();
                    scripts[i].strings = new String[stringCount];

                    for (int m = 0; m < stringCount; m++) {
                        scripts[i].strings[m] = reader.readUTF();
                    }
                }
            }
            bgOffset = reader.readShort();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns hero for (-1, -1). Types 0, 1 and 2 return the lead, alternate and footer players
     * and ignore index. Types 3 to 49 search actors and then effects, and 50 and up search only
     * effects. A match needs state equal to type and lastState equal to index. Any other pair
     * returns null.
     */
    public static Walker findActor(int type, int index) {
        Walker target2 = null;
        if (type == -1 && index == -1) {
            return hero;
        }

        // Both searches run from the highest index down and stop at the first match, so a later
        // entry wins over an earlier one with the same keys.
        if (type >= 3) {
            if (type < 50) {
                for (int i = instance.actors == null ? -1 : instance.actors.length - 1; i >= 0; i--) {
                    if (instance.actors[i].state == type && instance.actors[i].lastState == index) {
                        target2 = instance.actors[i];
                        break;
                    }
                }
                // This search runs after the actors search and overwrites its result. If actors[2]
                // and effects[0] both match type 5 with index 1, effects[0] is returned.
                for (int j = instance.enemyCount - 1; j >= 0; j--) {
                    if (instance.effects[j].state == type && instance.effects[j].lastState == index) {
                        target2 = instance.effects[j];
                        break;
                    }
                }
            } else {
                // Only the first enemyCount entries of effects are searched, whatever the array's
                // length.
                int i = instance.enemyCount - 1;
                while (i >= 0) {
                    if (instance.effects[i].state == type && instance.effects[i].lastState == index) {
                        target2 = instance.effects[i];
                        break;
                    } else {
                        i--;
                    }
                }
            }
        } else {
            switch (type) {
                case 0:
                    target2 = instance.leadPlayer;
                    break;
                case 1:
                    target2 = instance.altPlayer;
                    break;
                case 2:
                    target2 = instance.footerPanel;
                    break;
            }
        }
        return target2;
    }

    /**
     * Clears the per-scene flags, and flips difficulty between the -1 marker and its two fixed
     * values.
     */
    private void resetState() {
        bgColor = 0;
        paused = false;
        dragging = false;
        if (difficulty == -1) {
            difficulty = 10;
        } else {
            difficulty = 0;
        }
        bgOffset = 0;
    }

    public final void centerCamera() {
        // While the game is suspended the camera stays where it is.
        if (GameCanvas.isSuspended()) {
            return;
        }
        TileMap.getInstance().centerCamera(cursorX, cursorY);
    }

    /**
     * Takes one step toward the target and returns true once the move is finished. The step length
     * is the remaining distance capped at speed. From (0,0) toward (30,40) at speed 10, the
     * distance of 50 is cut to 10, so the cursor moves about 10 pixels along the line, subject to
     * Trig rounding.
     */
    public final boolean moveTowards(int targetX, int targetY, short speed) {
        int x1, y1, speed2, angle;
        if (cursorX == targetX && cursorY == targetY) {
            centerCamera();
            return true;
        }

        // camera position when centred on the target
        TileMap.getInstance().centerCamera(targetX, targetY);
        x1 = TileMap.cameraX;
        y1 = TileMap.cameraY;

        // Trig.sqrt gets the straight-line distance, so the last step never overshoots the target.
        speed2 = (int) Trig.sqrt((targetX - cursorX) * (targetX - cursorX) + (targetY - cursorY) * (targetY - cursorY));
        if (speed2 > speed) {
            speed2 = speed;
        }

        angle = Trig.atan2(targetY - cursorY, targetX - cursorX);

        // The direction comes from the Trig cos and sin of the converted angle. Dividing by 4096
        // scales the product with speed2 back down to a pixel offset.
        int dx = speed2 * Trig.cos(angle * 25736 / 360) / 4096;
        int dy = speed2 * Trig.sin(angle * 25736 / 360) / 4096;
        dy = -dy;
        cursorX = cursorX + dx;
        cursorY = cursorY + dy;

        centerCamera();
        // If the camera after the step sits exactly where centring on the target put it, the view
        // cannot change any more, so the cursor snaps to the target and the move counts as done.
        if (x1 == TileMap.cameraX && y1 == TileMap.cameraY) {
            cursorX = targetX;
            cursorY = targetY;
            centerCamera();
            return true;
        } else if (Math.abs(targetX - cursorX) <= 1 && Math.abs(targetY - cursorY) <= 1) {
            cursorX = targetX;
            cursorY = targetY;
            centerCamera();
            return true;
        } else {
            return false;
        }
    }

    /**
     * With len 1, offset is a bit number. With len 2, offset counts two-bit slots, so slot 3
     * covers bits 6 and 7. The field is cleared and then v is added at that position, so v must
     * fit the width: 0 to 1, or 0 to 3. Other lengths change nothing. Example: a word of 15 with
     * len 2, offset 1 and v 0 clears bits 2 and 3 and leaves 3.
     */
    public final void setBitField(int index, int offset, int v, int len) {
        switch (len) {
            case 1:
                attributes[index] = (attributes[index] & ~(1 << offset)) +
                        (v << offset);
                break;
            case 2:
                attributes[index] = (attributes[index] &
                        ~(3 << (offset * 2))) + (v << (offset * 2));
                break;
            default:
                break;
        }
    }

    /**
     * Reads a field in the same layout setBitField writes, returning 0 or 1 for len 1 and 0 to 3
     * for len 2. Any other len returns 0. A word of 12 with len 2 and offset 1 yields 3.
     */
    public final long getBitField(int index, int offset, int len) {
        switch (len) {
            case 1:
                return (attributes[index] >> offset) & 1;
            case 2:
                return (attributes[index] >> (offset * 2)) & 3;
            default:
                break;
        }
        return 0;
    }

    /**
     * Returns early while a phase is running or inBattle2 is set, and in those cases the keys are
     * not reset.
     */
    public final void pointerPressed(int x, int y) {
        if (phase > 0) {
            return;
        }
        if (inBattle2) {
            return;
        }
        switch (screenState) {
            case 7:
                if (paused) {
                    break;
                }
                // A new path is set only when the hero is not already walking, so taps made during
                // a walk are dropped.
                if (!hero.isWalking) {
                    if (!hero.canOccupy(x, y, false)) {
                        break;
                    }
                    hero.hasTarget2 = true;
                    // The tap is in screen coordinates, so the camera position is added to store
                    // and route to a world target.
                    hero.targetX2 = TileMap.cameraX + x;
                    hero.targetY2 = TileMap.cameraY + y;
                    hero.pathGrid = hero.findPath(TileMap.cameraX + x,
                            TileMap.cameraY + y);
                    hero.pathIndex = 0;
                    // Action 20 and its frame are set only when the hero is not already in that
                    // action, so repeated taps do not restart the animation.
                    if (hero.getAction() != 20) {
                        hero.setAction((byte) 20);
                        hero.updateFrame();
                    }
                }
                break;
            default:
                break;
        }

        // Held-key state is cleared after every tap that gets past the phase and battle checks.
        resetKeys();
    }

    public final void pointerReleased(int x, int y) {
        resetKeys();
    }

    /**
     * Runs once per frame and dispatches on phase. Most cases render the scene and then draw an
     * overlay or move phase on. Case 2 returns right after starting the load step.
     */
    private void renderPhase(Graphics g2) {
        System.out.println("isFire==========>" + phase);
        switch (phase) {
            case 1:
                g2.setClip(0, 0, screenWidth, screenHeight);
                g2.setColor(0x00);
                flameCount++;
                // The bars grow by a quarter of the screen height per frame. At a height of 320,
                // each bar is 80 pixels on the first frame and 160 on the second, which covers the
                // screen before phase 2 starts.
                int height = screenHeight / 2 / 2;
                g2.fillRect(0, 0, screenWidth, height * flameCount);
                g2.fillRect(0, screenHeight - height * flameCount, screenWidth, screenHeight);
                boolean test = false;
                if (flameCount == 2) {
                    test = true;
                    flameCount = 0;
                }
                if (test) {
                    phase = 2;
                }
                break;
            case 2:
                MusicPlayer.stop();
                runLoadStep();
                return;
            case 3:
                GameCanvas.getInstance().drawScene(g2);
                GameCanvas.getInstance();

                // While advanceStatsTick returns false, two black bars each an eighth of the screen
                // high per step pull back from the centre as frameCounter rises. Once it returns
                // true, the counter is cleared for later use and phase 4 begins.
                if (!GameCanvas.getInstance().advanceStatsTick(defaultHeight)) {
                    g2.setClip(0, 0, screenWidth, screenHeight);
                    height = screenHeight / 2 / 4;
                    g2.setColor(0x00);
                    g2.fillRect(0, 0, screenWidth, screenHeight / 2 -
                            GameCanvas.frameCounter * height);
                    g2.fillRect(0, screenHeight / 2 + GameCanvas.frameCounter *
                            height, screenWidth, screenHeight);
                } else {
                    GameCanvas.frameCounter = 0;
                    phase = 4;
                }
                break;
            case 4:
                GameCanvas.getInstance().drawScene(g2);
                // Phase 4 lasts one frame, setting GameCanvas state 1 before phase 5 takes over.
                GameCanvas.setMode((byte) 1);
                phase = 5;
                break;
            case 5:
                // The track request is repeated on every frame while phase 5 lasts.
                MusicPlayer.getInstance().setTrack((short) 100);
                GameCanvas.getInstance().drawScene(g2);
                break;
            case 6:
                MusicPlayer.stop();
                GameCanvas.getInstance().drawScene(g2);
                GameCanvas.pauseFrames = 30;
                if (actors != null && selectedIndex >= 0) {
                    actors[selectedIndex].arrived = false;
                }
                if (!finished) {
                    // phaseTimer advances only while finished is false, so the rewards step below
                    // waits until it passes 10.
                    phaseTimer++;
                }
                offsetX -= 80;
                // The image stops once its left edge reaches the centred position, half of the
                // screen width minus the image width.
                if (offsetX <= (screenWidth - GameCanvas.winImage.getWidth()) >> 1) {
                    offsetX = (screenWidth - GameCanvas.winImage.getWidth()) >> 1;
                }
                g2.drawImage(GameCanvas.winImage, offsetX, 100,
                        Graphics.TOP | Graphics.LEFT);

                if (phaseTimer > 10) {
                    GameCanvas.getInstance();
                    // When advanceStatsTick succeeds, the slide offset returns to 240, the rewards are
                    // applied, the popup is reset, and phase 8 begins with a fresh timer.
                    if (GameCanvas.getInstance().advanceStatsTick(8)) {
                        offsetX = 240;
                        GameCanvas.getInstance().grantSpoils();
                        GameCanvas.getInstance().resetBoxAnimation();
                        phase = 8;
                        phaseTimer = 0;
                    }
                }
                resetKeys();
                break;
            case 7:
                MusicPlayer.stop();
                GameCanvas.getInstance().drawScene(g2);
                phaseTimer++;
                drawFade(g2, phaseTimer);

                // On even frames the three offsets start growing at frames 18, 30 and 42 in turn,
                // and at frame 52 all of them jump to the screen width.
                if (phaseTimer >= 18) {
                    if (frameIndex % 2 == 0) {
                        offsetY += charWidth;
                    }
                }
                if (phaseTimer >= 30) {
                    if (frameIndex % 2 == 0) {
                        menuIndex2 += charWidth;
                    }
                }
                if (phaseTimer >= 42) {
                    if (frameIndex % 2 == 0) {
                        frameCounter2 += charWidth;
                    }
                }
                if (phaseTimer >= 52) {
                    offsetY = screenWidth;
                    menuIndex2 = screenWidth;
                    frameCounter2 = screenWidth;
                }
                // The phase ends on any key or after frame 70, clearing the offsets so the next
                // run starts from 0.
                if (hasKeyInput() || phaseTimer > 70) {
                    phaseTimer = 0;
                    offsetY = 0;
                    menuIndex2 = 0;
                    frameCounter2 = 0;
                    phase = 99;
                }
                GameCanvas.pauseFrames = 30;
                break;
            case 8:
                phaseTimer++;
                GameCanvas.setMode((byte) 58);
                GameCanvas.getInstance().drawScene(g2);
                // The reward dialog appears only after six frames of phase 8.
                if (phaseTimer > 6) {
                    GameCanvas.getInstance().drawRewardDialog(g2);
                }
                break;
            case 9:
                phaseTimer = 0;
                GameCanvas.getInstance().drawScene(g2);
                resetKeys();
                break;
            case 10:
                phaseTimer = 0;
                GameCanvas.getInstance().drawScene(g2);
                GameCanvas.getInstance().drawSpellActivated(g2);
                break;
            case 11:
                phaseTimer = 0;
                GameCanvas.getInstance().drawScene(g2);
                g2.drawImage(endImage, screenWidth >> 1,
                        230 + frameCounter % 3, 0);
                hero.arrived = true;
                break;
            case 99:
                // Cleanup before returning to play. restoreFlags runs before any player is
                // removed, so playerSlots still lines up with the full player list.
                GameCanvas.getInstance().reset();
                for (short i = 0; i < players.length; i++) {
                    players[i].setAction((byte) 0);
                    players[i].updateFrame();
                }
                restoreFlags();

                for (short i = 0; i < players.length; i++) {
                    for (int s = 0; s < players[i].timers.length; s++) {
                        players[i].timers[s] = 0;
                    }

                    // Players at 0 hp or less are brought back to 1, and their buffs and debuffs
                    // are cleared to -1.
                    if (players[i].stepCount <= 0) {
                        players[i].stepCount = 1;
                    }

                    for (int s = 0; s < players[i].buffIds.length; s++) {
                        players[i].buffIds[s] = -1;
                    }

                    for (int s = 0; s < players[i].debuffIds.length; s++) {
                        players[i].debuffIds[s] = -1;
                    }

                    players[i].wasAlive = false;
                    players[i].isEnraged = false;
                    players[i].setAction((byte) 0);
                    players[i].updateFrame();
                    // Only players that are not blocked get arrived cleared.
                    if (!players[i].blocked) {
                        players[i].arrived = false;
                    }
                    players[i].selected = false;
                    players[i].hoverIndex = -1;
                    players[i].setHealth(players[i].stepCount);
                }
                for (short i = 0; i < GameCanvas.actors.length; i++) {
                    for (int j = 0; j < GameCanvas.actors[i].keyQueue.length; j++) {
                        GameCanvas.actors[i].keyQueue[j] = -1;
                    }
                    for (int j = 0; j < GameCanvas.actors[i].timers.length; j++) {
                        GameCanvas.actors[i].timers[j] = 0;
                    }
                    GameCanvas.actors[i].reset();
                    // A unit's actionIndex is kept only when nextStage is 1. Otherwise it is
                    // cleared and nextStage is set back to 0.
                    if (GameCanvas.nextStage != 1) {
                        GameCanvas.actors[i].actionIndex = 0;
                        GameCanvas.nextStage = 0;
                    }
                }
                int pl = players.length;
                // Removes players from the end until fadeLevel remain. With 4 players and a
                // fadeLevel of 2, the loop runs for 4 and 3 and drops the last two.
                for (int enemy = pl; enemy > fadeLevel; enemy--) {
                    players = GameUtils.removeRole(players,
                            players.length - 1);
                }
                GameCanvas.getInstance().scrollOffset = -300;
                GameCanvas.rewardStage = 0;
                GameCanvas.getInstance().drops = null;
                GameCanvas.battleOver = false;
                GameCanvas.getInstance().avgLevel = -1;
                GameCanvas.getInstance();
                GameCanvas.phase = 0;
                phaseTimer = 0;
                phase = 0;
                GameCanvas.elapsedTime = -1;
                GameCanvas.actors = null;
                backImage = null;
                bgImageBack = null;

                MusicPlayer.stop();
                // When every player was defeated, state 6 is set and the party, the flags and the
                // attributes are cleared. Otherwise the track saved in pendingValue resumes.
                if (GameCanvas.paused) {
                    setState((byte) 6);
                    menuIndex = 0;
                    pendingValue = 0;
                    leadPlayer = null;
                    altPlayer = null;
                    footerPanel = null;
                    finished = false;
                    for (short i = 0; i < flags.length; i++) {
                        flags[i] = 0;
                    }
                    for (short i = 0; i < attributes.length; i++) {
                        attributes[i] = 0;
                    }
                    GameCanvas.paused = false;
                    break;
                } else {
                    MusicPlayer.getInstance().setTrack(pendingValue);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each player's slot is restored by index, so playerSlots must hold at least players.length
     * entries. It is set to null afterwards, so a second call without new slots cannot succeed.
     */
    private void restoreFlags() {
        for (short i = 0; i < players.length; i++) {
            players[i].direction = playerSlots[i];
        }
        playerSlots = null;
    }
    /*
     * Prepares, runs the edges of, and tears down a turn-based battle on the game's Canvas, plus a few
     * party and save-slot helpers. runLoadStep is called repeatedly and does one slice of loading per
     * call: map backgrounds, then enemy units built from the type codes in mapBytes with their
     * animations cached in static fields, then the turn list; after the last slice it sets phase to 3.
     * handleEndStep drives what happens after play, and its step 3 releases the battle state so the
     * next runLoadStep starts from scratch. drawFade paints the defeat screen, addHero and removeHero
     * edit the shared static players array, and currentTimeString formats the clock for save slots.
     */

   public static Hero activeHero = null;
   public short[] statusValues;
   private Slot[] slots = null;
   public short[] battleStats = null;
   public Vector queue = null;
   public static boolean refreshPending = false;
   public static boolean overlayShown = false;
   /**
    * Fifteen counters, all zeroed by the teardown in handleEndStep.
    */
   public int[] rewardCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   private boolean battleOver = false;
   // 存档槽，空槽的第一项为“空”
   public static String[][] saveSlots = recordTexts;
   /**
    * Selects the branch handleEndStep runs; step 3 sets it to 0 or 1 depending on whether any save
    * slot is filled.
    */
   byte endStep = 0;
   public static Image[] overlayImages;
   public static CartoonData hitEffectData;
   public static CartoonData skillEffectData;
   public static CartoonData buffEffectData;
   private static CartoonData loopAnimData;
   private static Image[] loopAnimFrames;
   public static CartoonData spellData;
   public static CartoonData summonData;
   public static Image[] summonFrames;
   public static CartoonData auraData;
   public static CartoonData animSetAN;
   /**
    * loopFrame indexes frame sequence 0 of the map compass (animSetM), and loopTick counts calls
    * until that frame's delay runs out.
    */
   private short loopFrame;
   private short loopTick;
   private boolean exitRequested;
   private boolean returnToMenu;
   private Image bufferImage;
   private int animCounter;
   private int animTimer;
   private Image snapshot;
   private int textLength;

   // 分步加载战斗资源，每次调用执行一步，全部完成后进入战斗阶段
   private void runLoadStep() {
      // Cleared on every call, including the calls that only advance loadStep.
      instance.itemCounts = null;

      // An exception skips the loadStep increment below, so the failed step is retried on the next
      // call.
      try {
         switch (loadStep) {
            // Only map ids 0, 1, 3, 4, 6 and 8 have backgrounds here; any other id loads none. The
            // null checks keep images loaded earlier, and teardown nulls them so the next battle
            // loads fresh ones.
            case 0:// 加载地图资源
               switch (TileMap.getInstance().mapId) {
                  case 0:
                     if (backImage == null) {
                        backImage = PackedImage.loadResourceImage("/Fight_beijing-1_1.mpng");
                     }

                     if (bgImageBack == null) {
                        bgImageBack = PackedImage.loadResourceImage("/Fight_beijingB-1_1.mpng");
                     }
                     break;
                  case 1:
                     if (backImage == null) {
                        backImage = PackedImage.loadResourceImage("/Fight_beijing-0_1.mpng");
                     }

                     if (bgImageBack == null) {
                        bgImageBack = PackedImage.loadResourceImage("/Fight_beijingB-0_1.mpng");
                     }
                     break;
                  case 3:
                     if (backImage == null) {
                        backImage = PackedImage.loadResourceImage("/Fight_beijing-2_1.mpng");
                     }

                     if (bgImageBack == null) {
                        bgImageBack = PackedImage.loadResourceImage("/Fight_beijingB-2_1.mpng");
                     }
                     break;
                  case 4:
                     if (backImage == null) {
                        backImage = PackedImage.loadResourceImage("/Fight_beijing-3_1.mpng");
                     }

                     if (bgImageBack == null) {
                        bgImageBack = PackedImage.loadResourceImage("/Fight_beijingB-3_1.mpng");
                     }
                     break;
                  case 6:
                     if (backImage == null) {
                        backImage = PackedImage.loadResourceImage("/Fight_beijing-4_1.mpng");
                     }

                     if (bgImageBack == null) {
                        bgImageBack = PackedImage.loadResourceImage("/Fight_beijingB-4_1.mpng");
                     }
                     break;
                  case 8:
                     if (backImage == null) {
                        backImage = PackedImage.loadResourceImage("/Fight_beijing-5_1.mpng");
                     }

                     if (bgImageBack == null) {
                        bgImageBack = PackedImage.loadResourceImage("/Fight_beijingB-5_1.mpng");
                     }
                     break;
                  default:
                     break;
               }

               // Fixed at three entries, so this copy assumes the party never holds more than
               // three heroes.
               this.playerSlots = new byte[3];

               for (short i = 0; i < players.length; i++) {
                  this.playerSlots[i] = players[i].direction;
               }

               resetKeys();
               GameCanvas.getInstance().buildItemList();
               break;
            case 1:// 加载角色数据
               for (short i = 0; i < players.length; i++) {
                  // Heroes get scores 0 to n-1, and units get i + 3 further down, so with up to
                  // three heroes the two ranges never overlap.
                  players[i].reset();
                  players[i].score = i;
               }
               byte[] bytes = this.mapBytes;
               // Sized from mapBytes only when no array exists yet; an existing array keeps its
               // length.
               if (GameCanvas.actors == null) {
                  GameCanvas.actors = new Unit[bytes.length];
               }

               // With no reusable actors, each unit is fresh and takes its type straight from
               // mapBytes.
               if (this.actors == null) {
                  for (int i = 0; i < GameCanvas.actors.length; i++) {
                     GameCanvas.actors[i] = new Unit();
                     GameCanvas.actors[i].state = (short) bytes[i];
                  }
               } else {
                  // When there are more units than actors, every actor is reused and the rest of
                  // the array is filled with new Units; otherwise only the first units.length
                  // actors are taken.
                  if (GameCanvas.actors.length > this.actors.length) {
                     for (int i = 0; i < this.actors.length; i++) {
                        GameCanvas.actors[i] = this.actors[i];
                     }

                     for (int i = this.actors.length; i < GameCanvas.actors.length; i++) {
                        GameCanvas.actors[i] = new Unit();
                     }
                  } else {
                     for (short i = 0; i < GameCanvas.actors.length; i++) {
                        GameCanvas.actors[i] = this.actors[i];
                     }
                  }

                  // Reused actors get their state overwritten from mapBytes, so an actor's old
                  // type never survives into the new battle.
                  for (short i = 0; i < GameCanvas.actors.length; i++) {
                     GameCanvas.actors[i].state = (short) bytes[i];
                  }
               }

               for (short i = 0; i < GameCanvas.actors.length; i++) {
                  Walker walker = GameCanvas.actors[i];
                  short type = GameCanvas.actors[i].state;
                  int direction = 0;
                  // Maps the enemy type code to a value stored in lastDirection; types 3, 4, 5 and
                  // 24 share one value and most later groups of three share another. For example,
                  // type 10 gives 20 and type 36 gives 35, while a type not listed keeps 0.
                  switch (type) {
                     case 3:
                     case 4:
                     case 5:
                     case 24:
                        direction = 15;
                        break;
                     case 6:
                     case 7:
                     case 8:
                        direction = 17;
                        break;
                     case 9:
                     case 10:
                     case 11:
                        direction = 20;
                        break;
                     case 12:
                     case 13:
                     case 14:
                        direction = 24;
                        break;
                     case 15:
                     case 16:
                     case 17:
                        direction = 27;
                        break;
                     case 18:
                     case 19:
                     case 20:
                        direction = 30;
                        break;
                     case 21:
                     case 22:
                     case 23:
                        direction = 34;
                        break;
                     case 31:
                        direction = 15;
                        break;
                     case 32:
                        direction = 23;
                        break;
                     case 33:
                        direction = 28;
                        break;
                     case 34:
                        direction = 33;
                        break;
                     case 35:
                        direction = 28;
                        break;
                     case 36:
                        direction = 35;
                        break;
                     case 37:
                        direction = 32;
                        break;
                     case 38:
                        direction = 32;
                        break;
                     case 41:
                        direction = 17;
                        break;
                     case 42:
                        direction = 24;
                        break;
                     case 43:
                        direction = 27;
                        break;
                     case 44:
                        direction = 29;
                        break;
                     case 45:
                        direction = 33;
                        break;
                     default:
                        break;
                  }

                  walker.lastDirection = (short) direction;
                  // Units are numbered from 3, so with three enemies the scores are 3, 4 and 5.
                  GameCanvas.actors[i].score = (short) (i + 3);
                  Unit unit = GameCanvas.actors[i];
                  // Clears any targets left over from a reused actor, marking every slot -1 and
                  // the count 0.
                  for (int j = 0; j < unit.keyQueue.length; j++) {
                     unit.keyQueue[j] = -1;
                  }
                  unit.targetCount = 0;

                  // 按敌人类型加载对应的动画资源
                  switch (unit.state) {
                     case 3:
                     case 9:
                        // Each branch loads its data and atlas only the first time that set is
                        // needed. Several type codes share one set; types 3 and 9, for example,
                        // both get the hama frames. A type with no branch keeps whatever animation
                        // the Unit already had.
                        if (hamaData == null || animFramesC == null) {
                           hamaData = CartoonData.load("/hama.ct");
                           animFramesC = CartoonData.loadAtlas(hamaData, "/hama_0_1.mpng", 0);
                        }

                        unit.animation = hamaData;
                        unit.frames = animFramesC;
                        break;
                     case 4:
                     case 15:
                     case 18:
                        if (maoqiuData == null || animFramesA == null) {
                           maoqiuData = CartoonData.load("/maoqiu.ct");
                           animFramesA = CartoonData.loadAtlas(maoqiuData, "/maoqiu_0_1.mpng", 0);
                        }

                        unit.animation = maoqiuData;
                        unit.frames = animFramesA;
                        break;
                     case 5:
                     case 14:
                     case 17:
                        if (animSetAN == null) {
                           animSetAN = CartoonData.load("/niaoren.ct");
                           animFramesAN = CartoonData.loadAtlas(animSetAN, "/niaoren_0_1.mpng", 0);
                        }

                        unit.animation = animSetAN;
                        unit.frames = animFramesAN;
                        break;
                     case 6:
                     case 13:
                     case 16:
                     case 22:
                        if (shenvData == null || animFramesAO == null) {
                           shenvData = CartoonData.load("/shenv.ct");
                           animFramesAO = CartoonData.loadAtlas(shenvData, "/shenv_0_1.mpng", 0);
                        }

                        unit.animation = shenvData;
                        unit.frames = animFramesAO;
                        break;
                     case 7:
                     case 11:
                     case 12:
                        if (jiangshiData == null) {
                           jiangshiData = CartoonData.load("/jiangshi.ct");
                           ambientImages = CartoonData.loadAtlas(jiangshiData, "/jiangshi_0_1.mpng", 0);
                        }

                        unit.animation = jiangshiData;
                        unit.frames = ambientImages;
                        break;
                     case 8:
                     case 10:
                     case 20:
                     case 21:
                     case 24:
                        if (huohuData == null || animFramesO == null) {
                           huohuData = CartoonData.load("/huohu.ct");
                           animFramesO = CartoonData.loadAtlas(huohuData, "/huohu_0_1.mpng", 0);
                        }

                        unit.animation = huohuData;
                        unit.frames = animFramesO;
                        break;
                     case 19:
                     case 23:
                        if (huayaoData == null || animFramesQ == null) {
                           huayaoData = CartoonData.load("/huayao.ct");
                           animFramesQ = CartoonData.loadAtlas(huayaoData, "/huayao_0_1.mpng", 0);
                        }

                        unit.animation = huayaoData;
                        unit.frames = animFramesQ;
                        break;
                     case 31:
                        if (kuiyaoData == null || animFramesL == null) {
                           kuiyaoData = CartoonData.load("/kuiyao.ct");
                           animFramesL = CartoonData.loadAtlas(kuiyaoData, "/kuiyao_0_1.mpng", 0);
                        }

                        unit.animation = kuiyaoData;
                        unit.frames = animFramesL;
                        break;
                     case 32:
                        if (animSetAJ == null) {
                           animSetAJ = CartoonData.load("/boluodawang.ct");
                           animFramesAJ = CartoonData.loadAtlas(animSetAJ, "/boluodawang_0_1.mpng", 0);
                        }

                        unit.animation = animSetAJ;
                        unit.frames = animFramesAJ;
                        break;
                     case 33:
                     case 34:
                        if (xuehunjiData == null || animFramesAH == null) {
                           xuehunjiData = CartoonData.load("/xuehunji.ct");
                           animFramesAH = CartoonData.loadAtlas(xuehunjiData, "/xuehunji_0_1.mpng", 0);
                        }

                        unit.animation = xuehunjiData;
                        unit.frames = animFramesAH;
                        break;
                     case 35:
                     case 36:
                     case 37:
                     case 38:
                        if (liaoriData == null || animFramesAG == null) {
                           liaoriData = CartoonData.load("/liaori.ct");
                           animFramesAG = CartoonData.loadAtlas(liaoriData, "/liaori_0_1.mpng", 0);
                        }

                        unit.animation = liaoriData;
                        unit.frames = animFramesAG;
                        break;
                     case 41:
                     case 42:
                     case 43:
                     case 44:
                     case 45:
                        if (feifeiData == null || animFramesAM == null) {
                           feifeiData = CartoonData.load("/feifei.ct");
                           animFramesAM = CartoonData.loadAtlas(feifeiData, "/feifei_0_1.mpng", 0);
                        }

                        unit.animation = feifeiData;
                        unit.frames = animFramesAM;
                        break;
                     default:
                        break;
                  }

                  // Runs after the animation is assigned, because the frame indices come from that
                  // data.
                  unit.initFrames();
                  unit.visible = true;
                  unit.pathStep = 0;
                  unit.setAction((byte) 4);
                  unit.setDirection((byte) 2);
                  // targetY is 100 minus the unit's damage value; a damage of 20, for example,
                  // gives 80.
                  unit.targetY = (short) (100 - unit.getDamage());
                  Unit healthUnit = GameCanvas.actors[i];
                  // stepCount starts at the unit's maximum health.
                  healthUnit.stepCount = (short) healthUnit.getMaxHealth();
                  GameCanvas.actors[i].visible = true;
                  GameCanvas.actors[i].initFrames();

                  // 按单位自带的状态效果设置计时
                  Unit statusUnit = GameCanvas.actors[i];
                  // Column 17 of the unit's stats row names its built-in effect, and taking the
                  // absolute value makes -12 and 12 pick the same effect. The duration then comes
                  // from column 3 of that effect's row.
                  int effectId = Math.abs(GameCanvas.unitStats[statusUnit.findUnitIndex()][17]);
                  short duration = GameData.effectTable[effectId][3];
                  // For effects 3, 4, 12, 13, 14 and 17, the effect's timer slot gets the duration,
                  // that slot is stored as the pending action, and collectItem is called. Any
                  // other id leaves the timers alone.
                  switch (effectId) {
                     case 3:
                        statusUnit.timers[0] = duration;
                        GameCanvas.pendingAction = 0;
                        statusUnit.collectItem();
                        break;
                     case 4:
                        statusUnit.timers[Walker.STATE_WALK] = duration;
                        GameCanvas.pendingAction = Walker.STATE_WALK;
                        statusUnit.collectItem();
                        break;
                     case 12:
                        statusUnit.timers[Walker.STATE_CHEER] = duration;
                        GameCanvas.pendingAction = Walker.STATE_CHEER;
                        statusUnit.collectItem();
                        break;
                     case 13:
                        statusUnit.timers[Walker.STATE_SIT] = duration;
                        GameCanvas.pendingAction = Walker.STATE_SIT;
                        statusUnit.collectItem();
                        break;
                     case 14:
                        statusUnit.timers[Walker.STATE_STAND] = duration;
                        GameCanvas.pendingAction = Walker.STATE_STAND;
                        statusUnit.collectItem();
                        break;
                     case 17:
                        // Effect 17 stores -1 rather than a duration from the table.
                        statusUnit.timers[Walker.STATE_FLAG_A] = -1;
                        GameCanvas.pendingAction = Walker.STATE_FLAG_A;
                        statusUnit.collectItem();
                        break;
                     default:
                        break;
                  }
               }

               // Runs only after every unit has its type, health and effects set, because both
               // calls read the prepared units.
               GameCanvas.getInstance().rollDrops();
               GameCanvas.getInstance().saveStatSnapshot();
               // Places heroes at fixed orbit values by party size and builds levelLimits to
               // match. A size other than 1 to 3 places no one and leaves levelLimits as it was.
               switch (players.length) {
                  case 1:
                     players[0].placeOnOrbit(287, GameCanvas.orbitRadiusA, GameCanvas.orbitDepthA);
                     levelLimits = new short[1];
                     levelLimits[0] = 0;
                     break;
                  case 2:
                     players[0].placeOnOrbit(287, GameCanvas.orbitRadiusA, GameCanvas.orbitDepthA);
                     players[1].placeOnOrbit(307, GameCanvas.orbitRadiusB, GameCanvas.orbitDepthB);
                     levelLimits = new short[2];
                     levelLimits[0] = 1;
                     levelLimits[1] = 0;
                     break;
                  case 3:
                     players[0].placeOnOrbit(295, GameCanvas.orbitRadiusA, GameCanvas.orbitDepthA);
                     players[1].placeOnOrbit(312, GameCanvas.orbitRadiusB, GameCanvas.orbitDepthB);
                     players[2].placeOnOrbit(280, GameCanvas.orbitRadiusC, GameCanvas.orbitDepthC);
                     levelLimits = new short[3];
                     levelLimits[0] = 1;
                     levelLimits[1] = 0;
                     levelLimits[2] = 2;
                     break;
                  default:
                     break;
               }

               // Enemy placement is written out for one to four units. With five or more, no unit
               // is positioned here.
               switch (GameCanvas.actors.length) {
                  case 1:
                     GameCanvas.actors[0].setPosition(462, GameCanvas.orbitRadiusA, GameCanvas.orbitDepthA);
                     break;
                  case 2:
                     GameCanvas.actors[0].setPosition(496, GameCanvas.orbitRadiusB, GameCanvas.orbitDepthB);
                     GameCanvas.actors[1].setPosition(462, GameCanvas.orbitRadiusA, GameCanvas.orbitDepthA);
                     break;
                  case 3:
                     GameCanvas.actors[2].setPosition(455, GameCanvas.orbitRadiusC, GameCanvas.orbitDepthC);
                     GameCanvas.actors[0].setPosition(496, GameCanvas.orbitRadiusB, GameCanvas.orbitDepthB);
                     GameCanvas.actors[1].setPosition(462, GameCanvas.orbitRadiusA, GameCanvas.orbitDepthA);
                     break;
                  case 4:
                     GameCanvas.actors[2].setPosition(472, GameCanvas.orbitRadiusA, GameCanvas.orbitDepthA);
                     GameCanvas.actors[0].setPosition(510, GameCanvas.orbitRadiusA, GameCanvas.orbitDepthA);
                     GameCanvas.actors[1].setPosition(491, GameCanvas.orbitRadiusB, GameCanvas.orbitDepthB);
                     GameCanvas.actors[3].setPosition(455, GameCanvas.orbitRadiusC, GameCanvas.orbitDepthC);
                     break;
                  default:
                     break;
               }

               // Set once every unit and hero has been placed.
               GameCanvas.setMode((byte) 0);
               break;
            case 2:
               // The turn list is rebuilt from scratch: leadPlayer first, then players from index
               // 1, then every unit. players[0] is never added directly.
               GameCanvas.turnOrder = null;
               GameCanvas.turnOrder = new Walker[1];
               GameCanvas.turnOrder[0] = leadPlayer;

               for (short i = 1; i < players.length; i++) {
                  GameCanvas.turnOrder = GameUtils.insertItem(GameCanvas.turnOrder, (short) GameCanvas.turnOrder.length, players[i]);
               }

               for (short i = 0; i < GameCanvas.actors.length; i++) {
                  GameCanvas.turnOrder = GameUtils.insertItem(GameCanvas.turnOrder, (short) GameCanvas.turnOrder.length, GameCanvas.actors[i]);
               }

               // The sort fixes the final acting order, and currentActor 0 starts at its head.
               GameCanvas.sortUnits(GameCanvas.turnOrder);
               GameCanvas.getInstance().currentActor = 0;
               break;
            default:
               break;
         }

         // The increment happens after step 3's empty pass, so a full load takes four calls before
         // phase becomes 3 and loadStep returns to 0.
         if (++loadStep > 3) {
            loadStep = 0;
            phase = 3;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final short getSelectedValue() {
      // Returns the id at the current selection. At the initial selectedIndex of -1 this access
      // throws.
      return actorIds[selectedIndex];
   }

   // 失败画面：逐步加深的黑色遮罩与提示文字
   private void drawFade(Graphics graphics, int fadeStep) {
      // Centres the fade image horizontally; it is drawn at a fixed y of 100 from step 2 onward.
      int fadeX = (screenWidth - GameCanvas.overImage.getWidth()) / 2;
      GameCanvas.overImage.getHeight();
      // The overlay buffer is made lazily on the first call before step 18 and reused until it is
      // cleared.
      if (fadePixels == null && fadeStep < 18) {
         fadePixels = new int[screenWidth * screenHeight];// 创建画布
      }

      if (fadeStep >= 2 && GameCanvas.paused) {
         graphics.drawImage(GameCanvas.overImage, fadeX, 100, 0);
      }

      if (GameCanvas.paused) {
         // From step 18 on, the overlay is dropped and the screen is cleared to black to show the
         // first line. A black 110x20 bar, shifted right by offsetY, covers the part of the line
         // to its right.
         if (fadeStep >= 18) {
            fadePixels = null;
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16642505);
            graphics.drawString("常在江湖走", screenWidth >> 1, (screenHeight >> 1) - 50, 17);
            graphics.setColor(0);
            graphics.fillRect((screenWidth >> 1) - 30 + offsetY, (screenHeight >> 1) - 50, 110, 20);
         }

         // The second and third lines appear at steps 26 and 36, each covered by its own shifting
         // bar driven by menuIndex2 and frameCounter2.
         if (fadeStep >= 26) {
            graphics.setColor(16642505);
            graphics.drawString("哪有不失手", (screenWidth >> 1) + 20, (screenHeight >> 1) - 30, 17);
            graphics.setColor(0);
            graphics.fillRect((screenWidth >> 1) + 20 - 30 + menuIndex2, (screenHeight >> 1) - 30, 110, 20);
         }

         if (fadeStep >= 36) {
            graphics.setColor(16642505);
            graphics.drawString("请重新来过", screenWidth >> 1, screenHeight >> 1, 17);
            graphics.setColor(0);
            graphics.fillRect((screenWidth >> 1) - 30 + frameCounter2, screenHeight >> 1, 110, 20);
         }
      }

      if (frameCounter2 > screenWidth) {
         offsetY = 0;
         menuIndex2 = 0;
         frameCounter2 = 0;
      }

      // 渐变
      if (fadeStep == 10) {
         // The buffer is refilled only at steps 10, 12, 14 and 16, the last being full black.
         // Steps between them redraw the previous fill, since the buffer is kept.
         for (int i = fadePixels.length - 1; i >= 0; i--) {
            fadePixels[i] = 1073741824;
         }
      } else if (fadeStep == 12) {
         for (int i = fadePixels.length - 1; i >= 0; i--) {
            fadePixels[i] = Integer.MIN_VALUE;
         }
      } else if (fadeStep == 14) {
         for (int i = fadePixels.length - 1; i >= 0; i--) {
            fadePixels[i] = -1073741824;
         }
      } else if (fadeStep == 16) {// 全黑
         for (int i = fadePixels.length - 1; i >= 0; i--) {
            fadePixels[i] = -16777216;
         }
      }
      // Drawn last, so the overlay sits above the fade image. It stays until step 18 sets the
      // buffer to null.
      if (fadePixels != null) {
         graphics.drawRGB(fadePixels, 0, 240, 0, 0, 240, 320, true);
      }
   }

   public final void addHero(short heroId) {
      // Heroes are matched by state, so an id already in the party is ignored and the count is
      // left as it is.
      for (int i = 0; i < players.length; i++) {
         if (players[i].state == heroId) {
            return;
         }
      }
      switch (heroId) {
         case 1:
            // Each companion is created once with fixed setup values and reused by later
            // additions. Ids other than 1 and 2 append nothing but still raise fadeLevel.
            if (altPlayer == null) {
               altPlayer = new Hero();
               altPlayer.setClassType(heroId, 0, 0, 15, (byte) 2);
            }
            players = GameUtils.insertRole(players, (short) players.length, altPlayer);
            break;
         case 2:
            if (footerPanel == null) {
               footerPanel = new Hero();
               footerPanel.setClassType(heroId, 0, 0, 15, (byte) 2);
            }
            players = GameUtils.insertRole(players, (short) players.length, footerPanel);
            break;
         default:
            break;
      }
      fadeLevel++;
   }

   public static void removeHero(short heroId) {
      short index = 0;
      // The last matching hero wins. When no hero matches, index stays 0 and the first hero is
      // removed.
      for (short i = 0; i < players.length; i++) {
         if (players[i].state == heroId) {
            index = i;
         }
      }
      players = GameUtils.removeRole(players, index);
      fadeLevel--;
   }

   private void drawLoopAnimation(Graphics graphics, int x, int y, int anchor, boolean mirrored) {
      try {
         // Always draws at 0, 0 without mirroring, from frame sequence 0.
         CartoonData.draw(graphics, animFramesM, animSetM, animSetM.frameIndices[0][loopFrame], 0, 0, false, false);
         // The frame advances only while the hero walks (action 20), after loopTick exceeds
         // the first frame's delay. It wraps to 0 at the end of the sequence.
         if (hero.getAction() == 20) {
            loopTick++;
            if (loopTick > animSetM.frameFlags[0][0]) {
               loopFrame++;
               loopTick = 0;
               if (loopFrame >= animSetM.frameIndices[0].length) {
                  loopFrame = 0;
               }
            }
         }
      } catch (RuntimeException e) {
         e.printStackTrace();
      }
   }

   private void handleEndStep() {
      switch (endStep) {
         case 0:
            // Runs only when a refresh was requested. With no Session entries, running is cleared
            // and Session.start is called; otherwise running is set. In both cases the records are
            // reloaded and the flag is cleared, so this happens once per request.
            if (refreshPending) {
               if (Session.count > 0) {
                  running = true;
               }
               if (Session.count == 0) {
                  running = false;
                  Session.start();
               }
               GameUtils.loadOptionText();
               refreshPending = false;
               return;
            }
            break;
         case 1:
            exitRequested = true;
            return;
         case 2:
            menuCursor = 0;
            returnToMenu = true;
            return;
         case 3:
            // 退出战斗，释放资源并清空战斗数据
            for (int i = 0; i < players.length; i++) {
               players[i].clearStatuses();
            }
            fadePixels = null;
            animTimer = 0;
            animCounter = 0;
            inBattle = false;
            battleOver = false;
            GameCanvas.actors = null;
            mapBytes = null;
            backImage = null;
            bgImageBack = null;
            GameCanvas.resetMenuState();
            GameCanvas.getInstance().battleScene = null;
            releaseImages();
            GameCanvas.getInstance().turnCount = 0;
            GameCanvas.getInstance().actionIndex = 0;
            phase = 0;
            pendingValue = 0;
            leadPlayer = null;
            altPlayer = null;
            footerPanel = null;
            refreshPending = false;
            // Every battle stat and reward counter is zeroed, so nothing carries into the next
            // battle.
            for (short i = 0; i < battleStats.length; i++) {
               battleStats[i] = 0;
            }
            for (short i = 0; i < rewardCounts.length; i++) {
               rewardCounts[i] = 0;
            }
            setState((byte) 6);
            // Every entry saveSlots[n][0] must be filled before this point, because equals on a
            // null entry throws. Only when all five slots are empty does endStep go back to 0;
            // otherwise it moves to 1.
            if (saveSlots[0][0].equals("空") && saveSlots[1][0].equals("空") && saveSlots[2][0].equals("空")
                  && saveSlots[3][0].equals("空") && saveSlots[4][0].equals("空")) {
               endStep = 0;
               return;
            }
            endStep = 1;
            break;
         default:
            break;
      }
   }

   // 返回形如 yyyy/MM/dd  HH:mm 的当前时间
   public static String currentTimeString() {
      try {
         Date date = new Date();
         date.getTime();
         Calendar calendar = Calendar.getInstance();
         calendar.setTime(date);
         // Each part is built as a string and zero-padded to two digits, giving year/month/day,
         // two spaces, then hour:minute.
         String year = new StringBuffer().append("").append(calendar.get(Calendar.YEAR)).toString();
         String month = new StringBuffer().append("").append(calendar.get(Calendar.MONTH) + 1).toString();
         // Calendar.MONTH counts from 0, so an index below 9 means a month number below 10. Index
         // 2, for example, becomes 3 and is padded to "03".
         if (calendar.get(Calendar.MONTH) < 9) {
            month = new StringBuffer().append("0").append(month).toString();
         }
         String yearMonth = new StringBuffer().append(year).append("/").append(month).toString();
         String day = new StringBuffer().append("").append(calendar.get(Calendar.DAY_OF_MONTH)).toString();
         if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
            day = new StringBuffer().append("0").append(calendar.get(Calendar.DAY_OF_MONTH)).toString();
         }
         String datePart = new StringBuffer().append(yearMonth).append("/").append(day).toString();
         int hourValue = calendar.get(Calendar.HOUR_OF_DAY);
         String hour;
         // Hours use the 24-hour field, so hour 9 becomes "09" and hour 21 stays "21".
         if (hourValue < 10) {
            hour = new StringBuffer().append("0").append(hourValue).toString();
         } else {
            hour = new StringBuffer().append("").append(hourValue).toString();
         }
         String withHour = new StringBuffer().append(datePart).append("  ").append(hour).toString();
         int minuteValue = calendar.get(Calendar.MINUTE);
         String minute;
         if (minuteValue < 10) {
            minute = new StringBuffer().append("0").append(minuteValue).toString();
         } else {
            minute = new StringBuffer().append("").append(minuteValue).toString();
         }
         return new StringBuffer().append(withHour).append(":").append(minute).toString();
      } catch (Exception e) {
         e.printStackTrace();
         // On failure it returns the same "空" marker that save slots use for empty, so a caller
         // sees it as an empty entry.
         return "空";
      }
   }
    /*
     * Runs a canvas-based game's title, save-slot and text screens. Static fields hold the screen
     * size, the current screen state and shared party and save data. Each paint method draws one
     * screen, polls keys in the same call and moves to another screen through setState, so every state
     * change happens inside a paint pass. hideNotify and showNotify stop and restore music by screen
     * state when the canvas loses or regains the display. The load helpers turn a level or scene index
     * into a resource file name and load only for the indices listed.
     */


  /**
   * Five save slots with two strings each. Column 0 holds "空" for an empty slot, otherwise the
   * line drawn under the slot heading. Column 1 is appended to the heading.
   */
  public static String[][] saveRecords = recordTexts;

  private static CartoonData boxSet;

  /**
   * Draws the shared dialog chrome: a title bar, a body and a framed content panel. With fullPanel
   * the panel starts at y 38. Otherwise a dark header band fills y 35 to 63 and the panel starts
   * at y 68.
   */
  private static void drawDialogFrame(Graphics graphics, boolean fullPanel) {

    int width = screenWidth;
    int height = screenHeight;

    graphics.setColor(0xa77838);
    graphics.fillRect(0, 0, width, 50);
    graphics.setColor(0xffdb8c);
    graphics.fillRect(0, 35, width, height);
    // (1 << 8) is 0x000100, a near-black used for all the dark outline lines.
    graphics.setColor((1 << 8));
    graphics.drawLine(0, 33, width, 33);
    graphics.setColor(0xfeb650);
    graphics.drawLine(0, 34, width, 34);
    graphics.setColor((1 << 8));
    graphics.drawLine(0, 35, width, 35);

    if (fullPanel) {
      MenuScreen.drawPanel(graphics, 4, 38, width - 9, height - 40);
    } else {
      // header band below the title bar
      graphics.setColor(0x4d3a31);
      graphics.fillRect(0, 35, width, 28);
      graphics.setColor((1 << 8));
      graphics.drawLine(0, 63, width, 63);
      graphics.setColor(0xfeb650);
      graphics.drawLine(0, 64, width, 64);
      graphics.setColor((1 << 8));
      graphics.drawLine(0, 65, width, 65);
      MenuScreen.drawPanel(graphics, 4, 68, width - 9, height - 70);
    }
    graphics.setColor((1 << 8));
    graphics.drawRect(0, 0, width - 1, height - 1);
    graphics.setColor(0xfeb650);
    graphics.drawRect(1, 1, width - 3, height - 3);
    graphics.setColor((1 << 8));
    graphics.drawRect(2, 2, width - 5, height - 5);
    // Anchor 40 is Graphics.RIGHT | Graphics.BOTTOM, so the back icon sits in the bottom-right
    // corner inside the border.
    graphics.drawImage(MenuScreen.backIcon, width - 3, height - 2, 40);
    graphics.drawImage(MenuScreen.frameImage, 0, 0, 0);
    // One corner image is reused for all four corners through mirror and rotation transforms, so
    // only one image needs loading.
    GameUtils.drawSubImage(graphics, MenuScreen.frameImage,
        width - MenuScreen.frameImage.getWidth(), 0, 0,
        GameUtils.transformMirror);
    GameUtils.drawSubImage(graphics, MenuScreen.frameImage, 0,
        height - MenuScreen.frameImage.getHeight(), 0,
        GameUtils.transformMirrorRot180);
    GameUtils.drawSubImage(graphics, MenuScreen.frameImage,
        width - MenuScreen.frameImage.getWidth(),
        height - MenuScreen.frameImage.getHeight(), 0, GameUtils.transformRot180);
    // title box, 140 pixels wide, centered
    int _x = (width - 140) >> 1;
    graphics.setColor((1 << 8));
    graphics.drawRect(_x + (1 << 2), (1 << 2), 140 - 8, 27);
    graphics.drawRect(_x + 3 * (1 << 1), 3 * (1 << 1), 140 - 12, 27 - (1 << 2));
    graphics.setColor(0xfeb650);
    graphics.drawRect(_x + (1 << 2) + 1, (1 << 2) + 1, 140 - 8 - (1 << 1),
        27 - (1 << 1));
    graphics.setColor(0x4d3a31);
    graphics.fillRect(_x + 7, 7, 127, 22);
    graphics.drawImage(MenuScreen.frameImage, _x + (1 << 2), (1 << 2), 0);
    GameUtils.drawSubImage(graphics, MenuScreen.frameImage,
        _x + (1 << 2) + 140 - 7 - MenuScreen.frameImage.getWidth(),
        (1 << 2), 0, GameUtils.transformMirror);
    GameUtils.drawSubImage(graphics, MenuScreen.frameImage,
        _x + (1 << 2), 32 - MenuScreen.frameImage.getHeight(), 0,
        GameUtils.transformMirrorRot180);
    GameUtils.drawSubImage(graphics, MenuScreen.frameImage,
        _x + (1 << 2) + 140 - 7 - MenuScreen.frameImage.getWidth(),
        32 - MenuScreen.frameImage.getHeight(), 0, GameUtils.transformRot180);

  }

  private void paintTitle(Graphics graphics) {
    if (GameCanvas.checkIntegrity7()) {
      return;
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0x000000);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    // Images load only on the first call and stay cached in static or instance fields afterwards.
    if (boxSet == null) {
      boxSet = CartoonData.load("/fengmian.ct");
      boxFrames =
          CartoonData.loadGxzImages(boxSet, "fengmian", "f");

    }
    if (barImage == null) {
      barImage =
          PackedImage.loadResourceImage("/tiao.mpng");
    }
    if (copyrightImage == null) {
      copyrightImage =
          PackedImage.loadResourceImage("/2010.mpng");
    }
    if (backImage2 == null) {
      backImage2 =
          PackedImage.loadResourceImage("/LOGO-32.mpng");
    }
    // Only the animation draw and frame advance are guarded; a runtime failure there is printed
    // and painting continues.
    try {

      CartoonData.draw(graphics, boxFrames, boxSet,
          boxSet.frameIndices[0][animFrame], 0, 0, false, false);
      animTick++;
      // A frame advances once animTick exceeds its frameFlags entry. With an entry of 2, the ticks
      // go 1, 2, 3 and the frame is drawn for three calls.
      if (animTick > boxSet.frameFlags[0][animFrame]) {
        animFrame++;
        animTick = 0;
        if (animFrame >= boxSet.frameIndices[0].length) {
          // The last frame is held, so the animation plays once and then stays still.
          animFrame = (short) (boxSet.frameIndices[0].length - 1);
        }
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
    // wait until the cover animation has reached its last frame
    if (animFrame < boxSet.frameIndices[0].length - 1) {
      return;
    }
    graphics.drawImage(backImage2, screenWidth >> 1, 10, Graphics.TOP
        | Graphics.HCENTER);
    // One more bar appears per call while introTicks is 0, 1 or 2 (zero, one, then two bars).
    // Calls 3 to 5 show all three bars. The menu appears only from the seventh call.
    if (introTicks < 3) {
      for (int i = 0; i < introTicks; i++) {
        graphics.drawImage(barImage, i * barImage.getWidth(), 284, 0);
      }
      introTicks++;
      return;
    }
    for (int i = 0; i < 3; i++) {
      graphics.drawImage(barImage, i * barImage.getWidth(), 284, 0);
    }
    if (introTicks < 6) {
      introTicks++;
      return;
    }
    graphics.drawImage(copyrightImage, screenWidth - copyrightImage.getWidth()
        >> 1, screenHeight - copyrightImage.getHeight() - 1, 0);
    // The two arrows beside the label alternate between 50 and 51 pixels from centre, so they
    // twitch in step with the blink.
    if (menu.isBlinkOn(MenuScreen.blinkDivisor, 2)) {
      graphics.drawImage(MenuScreen.mapImage, (screenWidth >> 1)
          - 50 - MenuScreen.mapImage.getWidth(), screenHeight - 33, 0);
      GameUtils.drawSubImage(graphics, MenuScreen.mapImage,
          (screenWidth >> 1) + 50, screenHeight - 33, 0,
          GameUtils.transformMirror);
    } else {
      graphics.drawImage(MenuScreen.mapImage, (screenWidth >> 1)
          - 51 - MenuScreen.mapImage.getWidth(), screenHeight - 33, 0);
      GameUtils.drawSubImage(graphics, MenuScreen.mapImage,
          (screenWidth >> 1) + 51, screenHeight - 33, 0,
          GameUtils.transformMirror);
    }
    // outline around the menu label
    graphics.setColor(0x00072d);
    graphics.drawString(mainMenuItems[menuIndex], screenWidth >> 1,
        screenHeight - 34, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString(mainMenuItems[menuIndex], screenWidth >> 1,
        screenHeight - 32, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString(mainMenuItems[menuIndex], (screenWidth >> 1) - 1,
        screenHeight - 33, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString(mainMenuItems[menuIndex], (screenWidth >> 1) + 1,
        screenHeight - 33, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString(mainMenuItems[menuIndex], (screenWidth >> 1) - 1,
        screenHeight - 34, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString(mainMenuItems[menuIndex], (screenWidth >> 1) + 1,
        screenHeight - 34, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString(mainMenuItems[menuIndex], (screenWidth >> 1) - 1,
        screenHeight - 32, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString(mainMenuItems[menuIndex], (screenWidth >> 1) + 1,
        screenHeight - 32, Graphics.TOP | Graphics.HCENTER);
    // This compares string references, not contents. The red colour applies when the label array
    // holds this same literal.
    if (mainMenuItems[menuIndex] == "更多游戏") {
      graphics.setColor(0xff0000);
    } else {
      graphics.setColor(0xffffff);
    }
    graphics.drawString(mainMenuItems[menuIndex], screenWidth >> 1,
        screenHeight - 33, Graphics.TOP | Graphics.HCENTER);
    // Confirm acts on the highlighted entry. Every branch clears keys first so the press is not
    // seen again by the next screen.
    if (pollKey(17) || isActionPressed()) {
      resetKeys();
      switch (menuIndex) {
        case 0:
          // A new game clears loaded data and all party references before moving on.
          dataLoaded = false;
          players = null;
          leadPlayer = null;
          footerPanel = null;
          altPlayer = null;
          menu.resetAnim();
          setState((byte) 31);
          return;
        case 1:
          // These are the selection fields paintSaveMenu reads, reset so the slot list opens at
          // the top.
          mode = 0;
          MenuScreen.scrollOffset = 0;
          MenuScreen.cursorRow = 0;
          setState((byte) 23);
          return;

        case 2:
          SplashScreen.openWebsite();
          return;
        case 3:

          setState((byte) 10);
          return;
        case 4:
          setState((byte) 11);
          subState = 0;
          return;
        case 5:
          descList = aboutTexts;

          setState((byte) 12);
          return;
        case 6:
          // The prologue text is wrapped to a width of ten characters for the text screen.
          descList = GameUtils.wrapText(prologueText, charWidth * 10, 0);
          setState((byte) 30);
          return;
        case 7:
          setState((byte) 52);
          break;
        default:
          break;
      }
      return;
    }
    if (pollKey(10) || pollKey(4)) {
      resetKeys();
      // Moving back from entry 2 lands on 1. If all five slots are empty it steps again to 0, so
      // the load entry can never stay selected.
      menuIndex--;
      // skip the load entry when no save record exists
      if (menuIndex == 1
          && saveRecords[0][0].equals("空")
          && saveRecords[1][0].equals("空")
          && saveRecords[2][0].equals("空")
          && saveRecords[3][0].equals("空")
          && saveRecords[4][0].equals("空")) {
        menuIndex--;
      }
      if (menuIndex < 0) {
        // From entry 0 the index wraps to the last label. The skip check above is not repeated
        // after the wrap.
        menuIndex = (byte) (mainMenuItems.length - 1);
        return;
      }

    } else if (pollKey(12)
        || pollKey(6)) {
      resetKeys();
      menuIndex++;
      // Moving forward from 0 skips entry 1 the same way when no slot holds a save.
      if (menuIndex == 1
          && saveRecords[0][0].equals("空")
          && saveRecords[1][0].equals("空")
          && saveRecords[2][0].equals("空")
          &&
          saveRecords[3][0].equals("空")
          && saveRecords[4][0].equals("空")) {
        menuIndex++;
      }
      if (menuIndex > mainMenuItems.length - 1) {
        menuIndex = 0;
      }
    }
  }

  /**
   * Save-slot list. It shows three slots at a time in 71-pixel rows, with a scroll bar. mode is
   * the absolute slot, cursorRow its visible row (0 to 2) and scrollOffset the first visible slot,
   * so mode always equals scrollOffset + cursorRow.
   */
  private void paintSaveMenu(Graphics graphics) {
    MenuScreen.drawBackground(graphics);
    graphics.drawImage(MenuScreen.tileImage, screenWidth >> 1, 10,
        Graphics.TOP | Graphics.HCENTER);
    graphics.drawImage(
        MenuScreen.slotImage7, (screenWidth >> 1) - 1, 10, Graphics.TOP
        | Graphics.HCENTER);
    MenuScreen.drawPanel(graphics, 4, 45, 231, screenHeight - 100);
    // The bar image is drawn twice under two clips: its top at y 47, then its bottom anchored at y
    // 264 (BOTTOM | LEFT). Together they form one bar that the screen height leaves room for.
    graphics.setClip(5, 47, 10, 150);
    graphics.drawImage(MenuScreen.scrollBarImage, 5, 47, 0);
    graphics.setClip(5, 190, 10, 150);
    graphics.drawImage(MenuScreen.scrollBarImage, 5, 264,
        (1 << 5)
            | (1 << 2));
    graphics
        .setClip(0, 0, screenWidth, screenHeight);
    // The thumb is pinned at y 248 at the last offset. Otherwise it moves proportionally; with
    // categoryCount 5 and offset 1, y is 71 + 177 / 2 = 159.
    if (MenuScreen.scrollOffset == MenuScreen.categoryCount
        - 3) {
      graphics.drawImage(MenuScreen.scrollThumbImage, 6, 248, 0);
    } else {
      graphics.drawImage(MenuScreen.scrollThumbImage, 6, 71
          + (MenuScreen.scrollOffset * 177) / (MenuScreen.categoryCount - 3), 0);
    }
    int i;
    // The loop reads saveRecords[i] up to scrollOffset + 2, so scrollOffset must stay at or below
    // categoryCount - 3, which the key handling below enforces.
    for (i = MenuScreen.scrollOffset; i < 3 + MenuScreen.scrollOffset; i++) {
      MenuScreen.drawPanel(graphics, 19, 50 + 71 * (i - MenuScreen.scrollOffset),
          211, 67);
      graphics.setColor(0xa77833);
      MenuScreen.drawBorder(graphics, 23, 54 + 71 * (i - MenuScreen.scrollOffset),
          203, 59);
      graphics.setColor(0x000000);

      if (saveRecords[i][0].equals("空")) {
        graphics.drawString(
            "记录" + (i + 1) + ": " + "无记录",
            screenWidth >> 1,
            60 + 71 * (i - MenuScreen.scrollOffset),
            Graphics.TOP | Graphics.HCENTER);
      } else {
        graphics.drawString("记录" + (i + 1) + ": "
            + saveRecords[i][1], screenWidth >> 1, 60 + 71 * (i - MenuScreen.scrollOffset),
            Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(
            saveRecords[i][0], screenWidth >> 1, 60 + 71
            * (i - MenuScreen.scrollOffset) + lineHeight, Graphics.TOP
            | Graphics.HCENTER);
      }

    }
    if (menu.isBlinkOn(MenuScreen.blinkDivisor, 2)) {
      graphics.setColor(0xffffff);
    } else {
      graphics.setColor(0xa77833);
    }
    // The highlight border blinks between white and the frame colour on the cursor row.
    MenuScreen.drawBorder(graphics, 23, 54 + 71 * MenuScreen.cursorRow, 203,
        59);
    if (pollKey(11) || pollKey(2)) {
      mode--;
      // Moving back from the first slot wraps to the last, placing the cursor on the bottom row
      // with the list scrolled fully down.
      if (mode < 0) {
        mode = (byte) (MenuScreen.categoryCount - 1);
        MenuScreen.cursorRow = 2;
        MenuScreen.scrollOffset =
            (short) (MenuScreen.categoryCount - 3);
        return;
      }

      // Inside the list the cursor moves up a row, and scrolls the list only when it is already on
      // the top row.
      MenuScreen.cursorRow--;
      if (MenuScreen.cursorRow < 0) {
        MenuScreen.cursorRow = 0;
        MenuScreen.scrollOffset--;
        if (MenuScreen.scrollOffset < 0) {
          MenuScreen.scrollOffset = 0;
        }
      }
    }
    if (pollKey(13)
        || pollKey(8)) {
      mode++;
      // Moving forward past the last slot wraps to the first and scrolls back to the top.
      if (mode >= MenuScreen.categoryCount) {
        mode = 0;
        MenuScreen.cursorRow = 0;
        MenuScreen.scrollOffset = 0;
        return;
      }
      MenuScreen.cursorRow++;
      // Past the bottom row the cursor stays on row 2 and the list scrolls, clamped at
      // categoryCount - 3.
      if (MenuScreen.cursorRow >= 3) {
        MenuScreen.cursorRow = 2;
        MenuScreen.scrollOffset++;
        if (MenuScreen.scrollOffset >= MenuScreen.categoryCount
            - 3) {
          MenuScreen.scrollOffset =
              (short) (MenuScreen.categoryCount - 3);
        }
      }
    }
    if (isActionPressed() || pollKey(17)) {
      // Confirm on an empty slot does nothing.
      if (saveRecords[mode][0].equals("空")) {
        return;
      }
      // Loading starts from step 0 with the chosen slot passed on in animFrame3.
      loadStep = 0;
      battleResult = 1;
      animFrame3 = mode;
      setState((byte) 9);
    }
    if (pollKey(18)) {
      setState((byte) 6);
    }
  }

  /**
   * Maps a scene index to its display name for indices 0 to 45 and 101 to 104. Any other index
   * returns null, so callers must handle a missing name.
   */
  public static String getPlaceName(int placeIndex) {
    String name = null;
    switch (placeIndex) {
      case 0:
        name = "废矿";
        break;
      case 1:
        name = "岳家镇东";
        break;
      case 2:
        name = "岳家镇";
        break;
      case 3:
        name = "岳家镇客栈";
        break;
      case 4:
        name = "剑竹居";
        break;
      case 5:
        name = "孪流阳";
        break;
      case 6:
        name = "孪流阴";
        break;
      case 7:
        name = "妖界之门壹";
        break;
      case 8:
        name = "妖界之门贰";
        break;
      case 9:
        name = "妖界之门叁";
        break;
      case 10:
        name = "回忆之城";
        break;
      case 11:
        name = "昆仑";
        break;
      case 12:
        name = "无名小镇";
        break;
      case 13:
        name = "内城";
        break;
      case 14:
        name = "里昆仑";
        break;
      case 15:
        name = "星祺屋";
        break;
      case 16:
        name = "妖界壁";
        break;
      case 17:
        name = "魔界殿";
        break;
      case 18:
        name = "民宅";
        break;
      case 19:
        name = "许半仙宅";
        break;
      case 20:
        name = "柳宅";
        break;
      case 21:
        name = "武器店";
        break;
      case 22:
        name = "蛇女屋";
        break;
      case 23:
        name = "羽民屋";
        break;
      case 24:
        name = "奇珍屋";
        break;
      case 25:
        name = "黑枫林 ";
        break;
      case 26:
        name = "封魔法阵";
        break;
      case 27:
        name = "神秘商店";
        break;
      case 28:
        name = "群居屋";
        break;
      case 29:
        name = "客栈走廊";
        break;
      case 30:
        name = "梅箫居";
        break;
      case 31:
        name = "废矿十二";
        break;
      case 32:
        name = "废矿九";
        break;
      case 33:
        name = "废矿三";
        break;
      case 34:
        name = "废矿十六";
        break;
      case 35:
        name = "废矿五";
        break;
      case 36:
        name = "废矿八";
        break;
      case 37:
        name = "废矿六";
        break;
      case 38:
        name = "废矿十";
        break;
      case 39:
        name = "废矿十三";
        break;
      case 40:
        name = "废矿二十";
        break;
      case 41:
        name = "废矿十五";
        break;
      case 42:
        name = "废矿七";
        break;
      case 43:
        name = "废矿十一";
        break;
      case 44:
        name = "废矿十七";
        break;
      case 45:
        name = "废矿十八";
        break;
      case 101:
        name = "丞相府";
        break;
      case 102:
        name = "妓院";
        break;
      case 103:
        name = "绣楼";
        break;
      case 104:
        name = "王府宅";
        break;
    }
    return name;
  }

  /**
   * Loads story units from "/juqing_<level>.dat" only for the listed levels. Level 23 and any
   * level above 29 load nothing.
   */
  private void loadStory(int level) {
    switch (level) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
        loadUnits("/juqing_" + level + ".dat");
        break;
    }
  }

  /**
   * Enemy files exist only for the listed templates. Template 1 loads only once flags[0] has
   * reached 3, so its enemies appear later in progress.
   */
  private void loadEnemies(int enemyTemplateIndex) {
    switch (enemyTemplateIndex) {
      case 0:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 16:
      case 25:
        loadActors("/enemy_"
            + enemyTemplateIndex + ".dat");
    }
    if (enemyTemplateIndex == 1) {
      if (flags[0] >= 3) {
        loadActors("/enemy_"
            + enemyTemplateIndex + ".dat");
      }
    }
  }

  /**
   * Loads NPC data for the listed scene indices; 5, 8, 23, 30, 31 and indices above 32 load none.
   */
  private void loadNpcs(int index) {
    switch (index) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 6:
      case 7:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 32:
        readMonsterData("/NPC_" + index + ".dat");
        break;
    }
  }

  /**
   * Only these scene indices have a things file; any other index leaves the current thing data
   * untouched.
   */
  private void loadThings(int index) {
    if (index == 0 || index == 1 || index == 2 || index == 5 || index == 6 || index == 7 || index == 8
        || index == 9 || index == 14 || index == 16 || index == 17) {
      loadPaths("/things_" + index + ".dat");
    }
  }

  /**
   * Some scenes share a map file: 18 to 20 use map 18, 30 uses map 4, 27 uses map 24, and 22, 23
   * and 28 use map 22. Every other index uses its own number.
   */
  private static void loadMap(int index) {
    // several scenes share one map file
    int mapId = index;
    switch (index) {
      case 18:
      case 19:
      case 20:
        mapId = 18;
        break;
      case 30:
        mapId = 4;
        break;
      case 27:
        mapId = 24;
        break;
      case 28:
      case 22:
      case 23:
        mapId = 22;
        break;
    }

    TileMap.getInstance().loadMap("/map_" + mapId + ".map");
  }

  /**
   * Called when the canvas is hidden. In state 7 the play is marked finished and the menu reset
   * only when no battle, help, menu or loading is active and phase is none of 2, 6, 8, 9, 10, 11,
   * 21, 31 and 42. State 14 is always marked finished. Music always stops and held keys are
   * cleared.
   */
  protected final void hideNotify() {
    visible = false;
    switch (screenState) {
      case 7:
        if (!finished && !helpShown && !inBattle2) {

          if (phase != 6) {
            if (phase == 8) {} else if (phase != 9) {
              if (phase != 10) {
                if (phase != 2) {
                  if (phase != 11) {
                    if (phase != 21) {
                      if (phase != 31) {
                        if (phase != 42) {
                          if (!inMenu) {
                            if (!loading) {
                              finished = true;
                              menuIndex = 0;
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
        break;
      case 14:
        finished = true;
        menuIndex = 0;
        break;
    }
    MusicPlayer.stop();
    resetKeys();
  }

  /**
   * Called when the canvas is shown again. It restarts the music that fits the current state, but
   * never after a finish. Keys are cleared so presses made while hidden are dropped.
   */
  protected final void showNotify() {
    visible = true;
    switch (screenState) {

      case 7:
        if (!finished) {
          restoreMusic();
        }
        break;
      case 6:
        MusicPlayer.getInstance().setTrack((short) 99);
        break;
      case 10:
      case 11:
      case 12:
      case 18:
      case 23:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
        if (!finished) {
          MusicPlayer.getInstance().setTrack((short) 99);
        }
        break;
      case 24:
        if (!finished) {
          MusicPlayer.getInstance().setTrack((short) 88);
        }
        break;
    }
    resetKeys();
  }

  /**
   * State 14 and any positive phase keep silence. Otherwise the track saved in pendingValue
   * resumes.
   */
  private static void restoreMusic() {
    if (screenState == 14) {
      return;
    }
    if (phase > 0) {
      return;
    }
    MusicPlayer.getInstance().setTrack(
        pendingValue);
  }

  /**
   * Scrolling text screen for descList. The heading depends on whether the state is 12. A list
   * that fits in frameCount2 lines is drawn whole and cannot scroll.
   */
  private void paintAbout(Graphics graphics) {
    if (GameCanvas.checkIntegrity15()) {
      return;
    }
    drawDialogFrame(graphics, true);
    graphics.setColor(0xffdb8c);
    if (screenState == 12) {
      graphics.drawString("关于", screenWidth >> 1, 8, Graphics.TOP
          | Graphics.HCENTER);
    } else {
      graphics.drawString("上部简介", screenWidth >> 1, 8, Graphics.TOP
          | Graphics.HCENTER);
    }
    graphics.setColor(0x000000);
    if (descList.length <= frameCount2) {
      for (int i = 0; i < descList.length; i++) {
        graphics.drawString(descList[i], 120, 70 + i * lineHeight, Graphics.TOP
            | Graphics.HCENTER);
      }
    } else {
      // scroll arrows: down only at the top, up only at the bottom
      if (dialogScroll == 0) {
        if (menu.isBlinkOn(MenuScreen.blinkDivisor, 2)) {
          GameUtils.drawSubImage(
              graphics, MenuScreen.mapImage, 120, screenHeight - 50, Graphics.TOP
              | Graphics.HCENTER, GameUtils.transformMirrorRot270);
        } else {
          GameUtils.drawSubImage(
              graphics, MenuScreen.mapImage, 120, screenHeight - 49, Graphics.TOP
              | Graphics.HCENTER, GameUtils.transformMirrorRot270);
        }
      } else if (dialogScroll == descList.length - frameCount2) {
        if (menu.isBlinkOn(MenuScreen.blinkDivisor,
            2)) {
          GameUtils.drawSubImage(
              graphics, MenuScreen.mapImage, 120, 55, Graphics.TOP
              | Graphics.HCENTER, GameUtils.transformRot90);
        } else {
          GameUtils.drawSubImage(
              graphics, MenuScreen.mapImage, 120, 54, Graphics.TOP
              | Graphics.HCENTER, GameUtils.transformRot90);
        }
      } else {
        if (menu.isBlinkOn(MenuScreen.blinkDivisor,
            2)) {
          GameUtils.drawSubImage(
              graphics, MenuScreen.mapImage, 120, screenHeight - 50, Graphics.TOP
              | Graphics.HCENTER, GameUtils.transformMirrorRot270);
          GameUtils.drawSubImage(
              graphics, MenuScreen.mapImage, 120, 55, Graphics.TOP
              | Graphics.HCENTER, GameUtils.transformRot90);
        } else {
          GameUtils.drawSubImage(
              graphics, MenuScreen.mapImage, 120, screenHeight - 49, Graphics.TOP
              | Graphics.HCENTER, GameUtils.transformMirrorRot270);
          GameUtils.drawSubImage(
              graphics, MenuScreen.mapImage, 120, 54, Graphics.TOP
              | Graphics.HCENTER, GameUtils.transformRot90);
        }
      }
      for (int i = dialogScroll; i < frameCount2
          + dialogScroll; i++) {
        graphics.drawString(descList[i], 120, 70 + (i - dialogScroll) * lineHeight,
            Graphics.TOP | Graphics.HCENTER);
      }
    }
    if (pollKey(11) || pollKey(2)) {
      dialogScroll--;
      if (dialogScroll < 0) {
        dialogScroll = 0;
      }
    }
    if (pollKey(13)
        || pollKey(8)) {
      dialogScroll++;
      // With 12 lines and an 8-line window the scroll stops at 4, so the window never runs past
      // the list end.
      if (dialogScroll > descList.length - frameCount2) {
        dialogScroll = descList.length - frameCount2;
      }
    }
    if (pollKey(18)) {
      // Leaving resets the scroll so the next text starts at its first line.
      dialogScroll = 0;
      setState((byte) 6);
    }
  }
    /*
     * Draws the game's menu-side screens on an MIDP Canvas and handles their keys one frame at a time:
     * help tabs, settings, fading and scrolling text, the code display and the upload and download
     * prompts. Each draw method renders its screen, polls keys, and on a confirming key calls
     * setState, so it must run once per frame while its state is active. Several screens share the
     * same counters (bufferB, bufferC, bufferD, tick, blinkTimer), and each screen resets them before
     * it leaves. An upload packs the party with serializeState into DataLoader.data before the loader
     * starts. The download screens either set up a new game or go back to state 32.
     */

    public static CartoonData animSetAG;
    public static Image[] frameAG;
    public static Image[] frameC;
    public static Image[] frameE;
    public static Image[] frameL;
    public static Image[] frameO;
    public static Image[] frameX;
    public static Image[] frameG;
    public static Image[] frameH;
    public static Image[] frameAJ;
    public static Image[] frameM;
    public static Image[] frameAN;
    public static Image[] frameAO;

    /**
     * Draws the three-tab help screen. Tab titles sit at centre-60, centre and centre+60. The
     * cursor is placed at (centre-30)+60*(subState-1) and moves one pixel with the blink, which
     * makes it wobble.
     */
    private void drawHelp(Graphics g) {
        drawDialogFrame(g, false);
        g.setColor(0xffdb8c);
        g.drawString("游戏帮助", screenWidth >> 1, 8, 17);
        g.drawString("简介", (screenWidth >> 1) - 60, 42, 17);
        g.drawString("规则", screenWidth >> 1, 42, 17);
        g.drawString("说明", (screenWidth >> 1) + 60, 42, 17);
        // Blink on and off moves the cursor between x offsets -30 and -31, so it shakes sideways
        // instead of disappearing.
        if (menu.isBlinkOn(MenuScreen.blinkDivisor, 2)) {
           GameUtils.drawSubImage(g, MenuScreen.cursorImage, ((screenWidth >> 1) - 30) + (60 * (subState - 1)), 47, 20, GameUtils.transformMirrorRot90);
        }else {
            GameUtils.drawSubImage(g, MenuScreen.cursorImage, ((screenWidth >> 1) - 31) + (60 * (subState - 1)), 47, 20, GameUtils.transformMirrorRot90);
        
        }
        String[] s = null;
        if (subState == 0) {
            s = storyTexts;
        } else if (subState == 1) {
            s = goalTexts;
        } else {
            s = controlHelpTexts;
        }
        g.setColor(0);
        // Short texts are drawn whole with no arrows; longer ones show a window of visibleLines
        // lines starting at dialogScroll.
        if (s.length <= visibleLines) {
            for (int i = 0; i < s.length; i++) {
                g.drawString(s[i], 120, 100 + (i * lineHeight), 17);
            }
        } else {
            // Scroll arrows: down at the top, up at the bottom, both in between
            if (dialogScroll == 0) {
              if(menu.isBlinkOn(MenuScreen.blinkDivisor, 2)){
                  GameUtils.drawSubImage(g, MenuScreen.mapImage, 120, (screenHeight - 45), 17, GameUtils.transformMirrorRot270);
              }else{
                  GameUtils.drawSubImage(g, MenuScreen.mapImage, 120, (screenHeight - 44), 17, GameUtils.transformMirrorRot270);
              } 
            } else if (dialogScroll == controlHelpTexts.length - visibleLines) {
            if(menu.isBlinkOn(MenuScreen.blinkDivisor, 2)){
                GameUtils.drawSubImage(g, MenuScreen.mapImage, 120, 85, 17, GameUtils.transformRot90);
            }else{
                 GameUtils.drawSubImage(g, MenuScreen.mapImage, 120, 84, 17, GameUtils.transformRot90);
            }
            } else {
                if(menu.isBlinkOn(MenuScreen.blinkDivisor, 2)){
                GameUtils.drawSubImage(g, MenuScreen.mapImage, 120, (screenHeight - 45), 17, GameUtils.transformMirrorRot270);
                GameUtils.drawSubImage(g, MenuScreen.mapImage, 120, 85, 17, GameUtils.transformRot90);
                }else{
                GameUtils.drawSubImage(g, MenuScreen.mapImage, 120, (screenHeight - 44), 17, GameUtils.transformMirrorRot270);
                GameUtils.drawSubImage(g, MenuScreen.mapImage, 120, 84, 17, GameUtils.transformRot90); 
                }
            }
            // Draws the window only. With 12 lines and visibleLines 8, dialogScroll runs 0..4, and
            // line i lands at row i - dialogScroll.
            for (int i = dialogScroll; i < visibleLines+(dialogScroll); i++) {
                g.drawString(s[i], 120, 100 + ((i-(dialogScroll))* lineHeight), 17);
            }
        }
    }

    /**
     * Fades the text in from black, adding 10 per frame. From 30 it climbs 40, 50 ... 230, then
     * the clamp holds it at 240. Confirm starts an upload and key 18 drops the party and goes back
     * to the menu.
     */
    private void drawMenuFade(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        bufferD += 10;
        if (bufferD > 230) {
            bufferD = 240;
        }
        g.setColor(bufferD, bufferD, bufferD);
        for (int i = 0; i < uploadPromptTexts.length; i++) {
            g.drawString(uploadPromptTexts[i], screenWidth >> 1, 60 + i * lineHeight, 17);
        }

        // The corner image is loaded on the first frame and drawn from the next one onward, so it
        // appears one frame late.
        if (imgTitle == null) {
            imgTitle = PackedImage.loadResourceImage("/music_on-off_1.mpng");
        } else {
            // Two 13x9 regions of the same image go to the bottom-left and bottom-right corners.
            GameUtils.drawTransformed(g, imgTitle, 0, 0, 13, 9, 6, screenHeight - 15, 0);
            GameUtils.drawTransformed(g, imgTitle, 13, 0, 13, 9, screenWidth - 19, screenHeight - 15,
                    0);
        }
        if (isActionPressed() || pollKey(17)) {
            bufferD = 30;

            // The loader's data must be set before start so the loader sees the packed party.
            currentMenu = new DataLoader();
            DataLoader.data = serializeState();
            currentMenu.start();
            setState((byte) 27);
        }
        if (pollKey(18)) {
            bufferD = 30;
            // Clears the party and flags so the next game starts fresh; the same reset appears in
            // drawPassword, drawUploadFailed and drawScrollText.
            pendingValue = 0;
            leadPlayer = null;
            altPlayer = null;
            footerPanel = null;
            finished = false;
            for (short i2 = 0; i2 < this.flags.length; i2++) {
                this.flags[i2] = 0;
            }
            this.menuIndex = (byte) 0;
            setState((byte) 6);
        }
    }

    /**
     * Shows the fixed text lines and then DataLoader.docId in yellow on the sixth row (row index
     * 5). Key 5 clears the party and returns to state 6.
     */
    private void drawPassword(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        for (int i = 0; i < uploadDoneTexts.length; i++) {
            g.drawString(uploadDoneTexts[i], 120, 60 + i * lineHeight, 17);
        }
        g.setColor(0xffff00);
        g.drawString("密码: " + DataLoader.docId, 120, 60 + 5 * (lineHeight), 17);
        g.setColor(0xffffff);
        // Pulses the return hint using the menu's blink timing.
        if (menu.isBlinkOn(8, 2)) {
            g.drawString("按数字键5返回主菜单！", 120, screenHeight - 100, 17);
        }
        if (pollKey(5)) {
            pendingValue = 0;
            leadPlayer = null;
            altPlayer = null;
            footerPanel = null;
            finished = false;
            for (short i2 = 0; i2 < this.flags.length; i2++) {
                this.flags[i2] = 0;
            }
            this.menuIndex = (byte) 0;
            setState((byte) 6);
        }
    }
    /**
     * Offers another upload after a failure. Confirm restarts the same loader, which still holds
     * the bytes packed earlier, and key 18 resets the run instead.
     */
    private void drawUploadFailed(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(0xffffff);
    g.drawString("数据上传失败！", 120, 100, 17);
    g.drawString("是否重新上传！", 120, 150, 17);
    if (imgTitle == null) {
        imgTitle = PackedImage
                .loadResourceImage("/music_on-off_1.mpng");
    } else {
        GameUtils.drawTransformed(g, imgTitle, 0, 0, 13, 9, 6,
                Game.screenHeight - 15, 0);
        GameUtils.drawTransformed(g, imgTitle, 13, 0, 13, 9,
                Game.screenWidth - 19, Game.screenHeight - 15, 0);
    }
   if (isActionPressed() || pollKey(17)) {
          downloadState = 0;
          currentMenu.start();
            setState((byte) 27);
        }
     if(pollKey(18)){
       pendingValue = 0;
            leadPlayer = null;
            altPlayer = null;
            footerPanel = null;
            finished = false;
            for (short i2 = 0; i2 < this.flags.length; i2++) {
                this.flags[i2] = 0;
            }
            this.menuIndex = (byte) 0;
            setState((byte) 6);
     }
    }

    // Packs the party stats and item tables into a byte array for upload
    private byte[]  serializeState() {
    // Stays null if writing throws before toByteArray, and the method then returns null.
    byte [] bs=null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
           
            dos.writeInt(GameData.gold);
            // All three heroes must be non-null here; drawMenuFade only calls this while a party
            // exists.
            dos.writeShort(leadPlayer.stepCount);
            dos.writeShort(leadPlayer.maxHealth);
            dos.writeShort(leadPlayer.maxStamina);
            dos.writeShort(leadPlayer.maxEnergy);
            dos.writeShort(leadPlayer.price);
            dos.writeShort(altPlayer.stepCount);
             dos.writeShort(altPlayer.maxHealth);
            
             
            dos.writeShort(altPlayer.maxStamina);
            dos.writeShort(altPlayer.maxEnergy);
            dos.writeShort(altPlayer.price);
            dos.writeShort(footerPanel.stepCount);
            dos.writeShort(footerPanel.maxHealth);
         
             
            dos.writeShort(footerPanel.maxStamina);
            dos.writeShort(footerPanel.maxEnergy);
            dos.writeShort(footerPanel.price);
           
            for (int i = 0; i < 18; i++) {
                dos.writeShort(GameData.getInstance().equippedSlots[i]);
            }

        
        // Fixed tables, 130 pairs in all (12+14+15+12+19+26+14+18) at 4 bytes each. With the
        // 34-byte header and 36 equipped bytes, the fixed part comes to 590 bytes.
        for (int i = 0; i < 12; i++) {
                    dos.writeShort(GameData.getInstance().group40Slots[i][0]);
                    dos.writeShort(GameData.getInstance().group40Slots[i][1]);
                }

        for (int i = 0; i < 14; i++) {
                    dos.writeShort(GameData.getInstance().group41Slots[i][0]);
                    dos.writeShort(GameData.getInstance().group41Slots[i][1]);
                }

            for (int i = 0; i < 15; i++) {
                    dos.writeShort(GameData.getInstance().group43Slots[i][0]);
                    dos.writeShort(GameData.getInstance().group43Slots[i][1]);
                }

        for (int i = 0; i < 12; i++) {
                    dos.writeShort(GameData.getInstance().group42Slots[i][0]);
                    dos.writeShort(GameData.getInstance().group42Slots[i][1]);
                }

         for (int i = 0; i < 19; i++) {
                    dos.writeShort(GameData.getInstance().group44Slots[i][0]);
                    dos.writeShort(GameData.getInstance().group44Slots[i][1]);
                }

         for (int i = 0; i < 26; i++) {
                    dos.writeShort(GameData.getInstance().group62Slots[i][0]);
                    dos.writeShort(GameData.getInstance().group62Slots[i][1]);
                }
        for (int i = 0; i < 14; i++) {
                    dos.writeShort(GameData.getInstance().group60Slots[i][0]);
                    dos.writeShort(GameData.getInstance().group60Slots[i][1]);
                }

         for (int i = 0; i < 18; i++) {
                    dos.writeShort(GameData.getInstance().group64Slots[i][0]);
                    dos.writeShort(GameData.getInstance().group64Slots[i][1]);
                }
            // The variable tables each start with a short row count and then 2 shorts per row. Six
            // counts add 12 bytes, giving 602 + 4 bytes per row in total.
            short leadPlayerSlotRows =(short) instance.leadPlayer.primaryCoords.length;// 设置数组行数
            dos.writeShort(leadPlayerSlotRows);
            for(short i=0;i<leadPlayerSlotRows;i++){
               for(short b=0;b<2;b++){ 
                  dos.writeShort(instance.leadPlayer.primaryCoords[i][b]);
               }
            }
            short altPlayerSlotRows =(short) instance.altPlayer.primaryCoords.length;
             dos.writeShort(altPlayerSlotRows);
            for(short i=0;i<altPlayerSlotRows;i++){
               for(short b=0;b<2;b++){ 
                  dos.writeShort(instance.altPlayer.primaryCoords[i][b]);
               }
            }
            short footPlayerSlotRows =(short) instance.footerPanel.primaryCoords.length;
            dos.writeShort(footPlayerSlotRows);
            for(short i=0;i<footPlayerSlotRows;i++){
               for(short b=0;b<2;b++){ 
                  dos.writeShort(instance.footerPanel.primaryCoords[i][b]);
               }
            }
            short leadPlayerBuffRows =(short) instance.leadPlayer.secondaryCoords.length;// 设置数组行数
            dos.writeShort(leadPlayerBuffRows);
            for(short i=0;i<leadPlayerBuffRows;i++){
               for(short b=0;b<2;b++){ 
                  dos.writeShort(instance.leadPlayer.secondaryCoords[i][b]);
               }
            }
            short altPlayerBuffRows =(short) instance.altPlayer.secondaryCoords.length;
             dos.writeShort(altPlayerBuffRows);
           
            for(short i=0;i<altPlayerBuffRows;i++){
               for(short b=0;b<2;b++){ 
                  dos.writeShort(instance.altPlayer.secondaryCoords[i][b]);
               }
            }
            short footPlayerBuffRows =(short) instance.footerPanel.secondaryCoords.length;
            dos.writeShort(footPlayerBuffRows);
            for(short i=0;i<footPlayerBuffRows;i++){
               for(short b=0;b<2;b++){ 
                  dos.writeShort(instance.footerPanel.secondaryCoords[i][b]);
               }
            }
            // The bytes are copied out before the streams close; closing a ByteArrayOutputStream
            // does not discard them.
            bs = baos.toByteArray();
            dos.close();
          
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bs;
    }

    // Draws text lines that are revealed line by line by a sliding cover bar
    private void drawScrollList(Graphics g, String[] texts, int nextState, int currentTitle, byte drawSub3) {
        // Every line is drawn in full first, and black bars then hide the lines not yet reached.
        g.setColor(0xffdb8c);
        for (int i = 0; i < texts.length; i++) {
            g.drawString(texts[i], 120, 60 + i * lineHeight, 17);
        }
        g.setColor(0);
        if (!finished) {
            // Advances one line every 11 frames (bufferB 0..10). It ends after tick passes
            // texts.length+3: 5 lines finish when tick reaches 9, about 99 frames.
            bufferB++;
            if (bufferB > 10) {
                bufferB = 0;
                tick++;
                // The extra ticks past the last line give a short pause with all text shown before
                // the switch.
                if (tick - 3 > texts.length) {
                    bufferB = 0;
                    tick = 0;
                    setState((byte) 24);
                    MusicPlayer.getInstance().setTrack((short) 88);
                }
            }
        }
        // The bar over line tick shifts right by bufferB characters each frame, uncovering that
        // line from the left. Later lines stay fully covered.
        for (int j = tick; j < texts.length; j++) {
            if (j == tick) {
                g.fillRect((screenWidth - charWidth * 10) / 2 + bufferB * charWidth, 60
                        + lineHeight * j,
                        charWidth * 10, lineHeight);
            } else {
                g.fillRect((screenWidth - charWidth * 10) / 2, 60 + lineHeight
                        * j, charWidth * 10,
                        lineHeight);
            }
        }
        if (isActionPressed()) {
            // The first press uncovers everything at once and the second press leaves; after the
            // first press the auto timer still counts on toward the same exit.
            if (bufferB < 10 && tick < texts.length) {
                bufferB = 10;
                tick = texts.length;
            } else {
                bufferB = 0;
                tick = 0;
                setState((byte) 24);
                MusicPlayer.getInstance().setTrack((short) 88);
            }
        }
        // Key 17 freezes the reveal by setting finished, which stops the timer above, and it also
        // stops the music.
        if (pollKey(17)) {
            this.menuIndex = (byte) 0;
            MusicPlayer.stop();
            finished = true;

        }
    }

    // Scrolls text upward, shading lines by their height in the clip area
    private void drawScrollText(Graphics g, String[] texts, int menuType, int titleState, int width, int heightMax,
            byte drawSub3) {
        // Text is clipped to the band from y=20 to y=20+heightMax, so lines outside it are hidden.
        g.setClip(0, 20, width, heightMax);
        int i = texts.length;
        bufferC -= 2;
        // Holding any of keys 17, 14 or 5 adds 3 more pixels a frame, so the text scrolls at 5
        // instead of 2.
        if (consumeKey(17) || consumeKey(14) || consumeKey(5)) {
            bufferC -= 3;
        }
        for (int j = 0; j < i; j++) {
            // Shades by band: with heightMax 200 and lineHeight 20, y above 180 is darkest,
            // 161..180 medium, 22..160 brightest and below 21 medium again. At exactly y=21 no
            // band matches and the line keeps the previous colour.
            if (bufferC + lineHeight * j > 20 + heightMax - (lineHeight << 1)) {
                g.setColor(0x372f1e);
            } else if (bufferC + lineHeight * j < 20 + heightMax - (lineHeight << 1) + 1
                    && bufferC + lineHeight * j > 20 + heightMax - 3 * lineHeight) {
                g.setColor(0x6d5d3c);
            } else if (bufferC + lineHeight * j < 20 + heightMax - 3 * lineHeight + 1
                    && bufferC + lineHeight * j > 20 + 1) {
                g.setColor(0xb59b63);
            } else if (bufferC + lineHeight * j < 20 + 1) {
                g.setColor(0x6d5d3c);
            }
            g.drawString(texts[j], screenWidth >> 1, bufferC + lineHeight * j, 17);
        }
        // Finishes once the bottom of the last line rises above y=20. A target state of 6 also
        // clears the party before the switch.
        if (bufferC + lineHeight * i < 20) {
            bufferC = 300;
            helpShown = false;

            if (drawSub3 == 6) {
                pendingValue = 0;
                leadPlayer = null;
                altPlayer = null;
                footerPanel = null;
                finished = false;
                for (short i2 = 0; i2 < this.flags.length; i2++) {
                    this.flags[i2] = 0;
                }
                this.menuIndex = (byte) 0;
            }
            setState(drawSub3);
            resetKeys();
        }
    }

    // Fades text in, holds it, then fades it out
    private void drawFadeText(Graphics g, String[] texts, int ignored, byte drawSub3) {
       
        blinkTimer++;
        if (blinkTimer < 50) {
            bufferD += 4;
        } else if (blinkTimer > 100 && blinkTimer < 150) {
            bufferD -= 4;
        } else if (blinkTimer > 155) {
            bufferD = 30;
            blinkTimer = 0;
            setState((byte) 26);

            resetKeys();
        }
        g.setColor(bufferD, bufferD, bufferD);
        for (int i = 0; i < texts.length; i++) {
            g.drawString(texts[i], 120, 60 + i * lineHeight, 17);
        }
        // A press during the fade-in jumps straight to full brightness and the hold; a later press
        // skips to the next state.
        if (isActionPressed()) {
            if (blinkTimer < 50) {
                blinkTimer = 50;
                bufferD = 240;
            } else {
                bufferD = 30;
                blinkTimer = 0;
                setState((byte) 26);
                resetKeys();
            }
        }
    }

    /**
     * Draws the settings panel, loading its five images the first time they are needed and keeping
     * them in fields afterwards.
     */
    private void drawSettings(Graphics g) {
        drawDialogFrame(g, true);
        g.setColor(0xffdb8c);
        g.drawString("游戏设置", screenWidth >> 1, 8, 17);
        if (imgTop == null) {
            imgTop = PackedImage.loadResourceImage("/shezhi-01_1.mpng");
        }
        if (imgBottom == null) {
            imgBottom = PackedImage.loadResourceImage("/shezhi-02_1.mpng");
        }
         if (headImage == null) {
            headImage = PackedImage.loadResourceImage("/shezhi-03_1.mpng");
        }
        if (arrowImage == null) {
            arrowImage = PackedImage.loadResourceImage("/shezhi-04_1.mpng");
        }
        if (hintImage == null) {
            hintImage = PackedImage.loadResourceImage("/shezhi-05_1.mpng");
        }
        g.drawImage(imgTop, screenWidth >> 1, screenHeight / 3, 3);
        // When volume is below 1, hintImage is laid over the top image, offset by one pixel.
        if (MusicPlayer.volume < 1) {
           g.drawImage(hintImage, (screenWidth >> 1) + 1, (screenHeight / 3) + 1, 3);
        }
         // The left and right 15x15 regions of arrowImage are placed just outside headImage on
         // either side.
         GameUtils.drawTransformed(g, arrowImage,0,0,15,15,
                 (screenWidth >> 1)-headImage.getWidth()-20,
                 (screenHeight >> 1)-3,0);
         GameUtils.drawTransformed(g, arrowImage,15,0,15,15,
                 (screenWidth >> 1)+headImage.getWidth()+5,
                 (screenHeight >> 1)-3,0);    
         // headImage is anchored TOP|RIGHT at the centre and then drawn mirrored and anchored
         // TOP|LEFT, forming a symmetric pair around the centre line.
         g.drawImage(headImage, (screenWidth >> 1),
                                (screenHeight >> 1),24);
         GameUtils.drawSubImage(g, headImage,(screenWidth >> 1),(screenHeight >> 1),20, GameUtils.transformMirror);
         // The marker moves 18 pixels per volume step from x=75; volume 3 puts it at x=129.
         g.drawImage(imgBottom, 75+18*MusicPlayer.volume, (screenHeight >> 1)-3, 17);
    }

    /**
     * Drops the listed CartoonData sets and their frame arrays in pairs, so the garbage collector
     * can reclaim them once nothing else refers to them.
     */
    private static void releaseImages() {
         if(animSetAN != null){
            animSetAN =null;
            frameAN = null;
        }
        if(shenvData != null){
            shenvData = null;
            frameAO = null;
        }
       
        if(feifeiData != null){
            feifeiData = null;
            frameM = null;
        }
        if(liaoriData != null){
            liaoriData = null;
            frameG = null;
        }
        if(xuehunjiData != null){
            xuehunjiData = null;
            frameH = null;
        }
        
        if (huohuData != null) {
            huohuData = null;
            frameO = null;
        }
         if(hamaData != null){
            hamaData = null;
            frameC = null;
        }
         if (maoqiuData != null) {
            maoqiuData = null;
            animFramesA = null;
        }
         if (jiangshiData != null) {
            jiangshiData = null;
            ambientImages = null;
        }
         if (animSetAG != null) {
            animSetAG = null;
            frameAG = null;
        }
        
        if(animSetAJ != null){
            animSetAJ =null;
            frameAJ = null;
        }
        if(kuiyaoData != null){
            kuiyaoData = null;
            frameL = null;
        }
       
    }


    /**
     * Recomputes each hero's cached maximums from its getters. The short cast wraps any value
     * above 32767, and players must be non-null.
     */
    public static void refreshStageStats() {
        for (int i = 0; i < players.length; i++) {
            Hero player = players[i];
            players[i].maxHealth = ((short) player.getMaxHealth());
            players[i].maxStamina = ((short) player.getMaxStamina());
            players[i].maxEnergy = ((short) player.getMaxEnergy());
        }
    }
    
    /**
     * Loads the animation set and atlas on the first call only and keeps them static. The single
     * shared player is rebound on every call, so all flames share its state.
     */
    public static void drawFlame(Graphics g, int x, int y) {
        if (animSetMain == null) {
            animSetMain = CartoonData.load("/huoyan.ct");
            animFramesMain = CartoonData.loadAtlas(animSetMain,
                    "/huoyan_0_1.mpng", 0);
        }
        flameEffect.frameSet = animSetMain;
        flameEffect.images =  animFramesMain;
        flameEffect.drawAt(g, x, y);
    }

 /**
  * The question text appears only once animatePanel reports the panel finished. Confirm empties
  * the input box and buffer and goes to state 32; key 18 starts a new game with default values.
  */
 private void drawDownloadAsk(Graphics g) {
   MenuScreen.drawBackground(g);
   if (menu.animatePanel(g, 20, (screenHeight>>1)-40,
                                 screenWidth - 2 * 20, 60)) {
       g.setColor(0);
       g.drawString("是否下载上部记录？",
                    (screenWidth>>1), (screenHeight>>1)-20, 17);
   }
    if ( isActionPressed() || pollKey(17)) {
        boxWidth=0;
        boxHeight=0;
         // Deletes from the end one character at a time until the buffer is empty, and skips the
         // loop when the buffer is null.
         while ( textBuffer != null && textBuffer.length() > 0) {
                textBuffer.deleteCharAt( textBuffer.length() - 1);
            }
      setState((byte) 32);
   }

   if (pollKey(18)) {
            for (short i = 0; i < this.attributes.length; i++) {
                this.attributes[i] = 0;
            }
            this.loadStep = 0;
            this.battleResult = 0;
            this.difficulty = -1;
            pendingValue = 0;
            // Takes the downloaded gold only if a download succeeded; otherwise
            // gold keeps whatever resetTables leaves.
            GameData.getInstance().resetTables();
            if (dataLoaded) {
                GameData.gold = DataLoader.gold;
            }
            this.active = true;
            TileMap.theme = 0;
            this.flags[0] = -1;
            // pendingValue is set to 0 above and then to 13, so 13 is the value the next state
            // sees.
            pendingValue = 13;
            helpShown = true;
            currentTexts = summaryTexts;
            setState((byte) 9);
        }
    
}

   /**
    * Draws a 4x10 character grid starting at mid-screen. Rows are cellHeight apart and columns
    * cellWidth apart, and each character is centred 10 pixels right of its column line.
    */
   private void drawGrid( Graphics g) {
        
        
        g.setColor(0);

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 10; j++) {

                g.drawString( charTable[i * 10+j], 20 + j * cellWidth,
                        (( screenHeight >> 1) + i * cellHeight), 17);

            }
        }
        g.setColor(0xa77838);

        for (int n = 0; n < 5; n++) {
             g.drawLine(10, (screenHeight >> 1) - 1 + n * cellHeight,  screenWidth - 10, (screenHeight >> 1) - 1 + n
                    * cellHeight);

        }

        for (int m = 0; m < 11; m++) {

            if (m == 1 || m == 9) {
                 g.drawLine(10 + m * cellWidth, (screenHeight >> 1) - 1, 10 + m
                        * cellWidth, (( screenHeight >> 1) - 1 + 3 * cellHeight));
            } else {
                 g.drawLine(10 + m * cellWidth, (screenHeight >> 1) - 1, 10 + m
                        * cellWidth, (( screenHeight >> 1) - 1 + 4 * cellHeight));
            }

        }

    }
  /**
   * Shows the download success screen. Confirm clears downloadState and then sets up the same
   * new-game defaults as drawDownloadAsk, keeping the downloaded gold.
   */
  private void drawDownloadOk(Graphics g) {
    MenuScreen.drawBackground(g);
    g.setColor(0xffdb8c);
     g.drawString("下载成功！", screenWidth>>1,(screenHeight>>1)-40, 17);
    if((frameCounter%5)==0){
       
    } else {
     g.drawString("按5键进入游戏！", (screenWidth>>1),(screenHeight)-60, 17);
    }
    if (isActionPressed() ) {
       downloadState = 0;
      for (short i = 0; i < this.attributes.length; i++) {
                this.attributes[i] = 0;
            }
            this.loadStep = 0;
            this.battleResult = 0;
            this.difficulty = -1;
            pendingValue = 0;
            GameData.getInstance().resetTables();
            if (dataLoaded) {
                GameData.gold = DataLoader.gold;
            }
            this.active = true;
            TileMap.theme = 0;
            this.flags[0] = -1;
            pendingValue = 13;
            helpShown = true;
            currentTexts = summaryTexts;
            setState((byte) 9);
   }

    }
/**
 * Shows the download failure screen. Key 18 clears dataLoaded and the input and goes back to state
 * 32 to retry. Confirm or key 17 starts a new game with default values instead.
 */
private void drawDownloadFail(Graphics g) {
        MenuScreen.drawBackground(g);
        g.setColor(0xffdb8c);
        g.drawString("下载失败！", screenWidth >> 1, (screenHeight >> 1) - 40,
                17);
        if ((frameCounter % 5) == 0) {

        } else {
            g.drawString("是否使用默认初始值？", (screenWidth >> 1), (screenHeight) - 60,
                    17);
        }
        if (pollKey(18)) {
            downloadState = 0;
            boxWidth=0;
            boxHeight=0;
            dataLoaded = false;
            while ( textBuffer != null && textBuffer.length() > 0) {
                textBuffer.deleteCharAt( textBuffer.length() - 1);
            }
            setState((byte) 32);
        }
        if (isActionPressed() || pollKey(17)) {
            for (short i = 0; i < this.attributes.length; i++) {
                this.attributes[i] = 0;
            }
            this.loadStep = 0;
            this.battleResult = 0;
            this.difficulty = -1;
            pendingValue = 0;
            GameData.getInstance().resetTables();
            if (dataLoaded) {
                GameData.gold = DataLoader.gold;
            }
            this.active = true;
            TileMap.theme = 0;
            this.flags[0] = -1;
            pendingValue = 13;
            helpShown = true;
            currentTexts = summaryTexts;
            setState((byte) 9);
        }
    }
}
