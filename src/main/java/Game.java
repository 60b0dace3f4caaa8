/*
 * Declares the state of a final MIDP Canvas that also implements Runnable, so one object can be
 * shown on screen and handed to a Thread, held here in gameThread. Much of the state is static:
 * the MIDlet and instance references, screen and font metrics, flags, menu and tip texts, and many
 * CartoonData and Image[] pairs. Any code can reach these fields without a Game reference, and
 * they outlive any single instance. The rest belongs to each instance: actor and object arrays,
 * map and flag data, dialog and menu screens, and many text, image and counter fields.
 */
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
    public static MIDlet midlet = null;
    public static Game instance = null;

    private long frameElapsed = 0;
    public Thread gameThread = null;

    /**
     * Screen size is held in shorts, so each dimension is limited to 32767 pixels.
     */
    public static short screenWidth = 0;
    public static short screenHeight = 0;

    public static Font font = null;
    /**
     * Text metrics are bytes, so each value must fall in -128 to 127; a glyph width or line height
     * above 127 would wrap to a negative number when narrowed to byte.
     */
    public static byte charWidth = 0;
    public static byte lineHeight = 0;


    /**
     * fadeLevel is a byte and is public and static, so any code can change it, within -128 to 127.
     */
    public static byte fadeLevel = 0;
    public boolean running = true;

    private static byte screenState = 0;
    private static byte lastKey = 0;

    private static int frameCount = 0;
    private static int keyEvents = 0;



    public static short pendingValue = 0;
    /**
     * Starts at -1, which is never a valid array index, unlike the zero that the other numeric
     * fields here start with.
     */
    public static short selectedIndex2 = -1;

    public Walker[] actors2 = null;


    public PlayerSprite[] objects = null;
    private Unit[] actors = null;

    public Monster[] effects = null;
    public static Hero[] players = null;
    public Hero altPlayer = null;
    public Hero leadPlayer = null;
    public Hero footerPanel = null;
    public byte[] mapBytes = null;

    public static Hero hero = null;

    /**
     * These counts are shorts, so they cannot exceed 32767; adding past that wraps to a negative
     * value.
     */
    private short objectCount = 0;
    private short actorCount = 0;
    public short[] actorTypes;
    private short[] actorIds;
    public short enemyCount = 0;

    /**
     * The scripts array and flags start as null, and flagCount starts at zero.
     */
    private ItemTable[] scripts = null;
    public short[] flags = null;
    public short flagCount = 0;

    private short bgOffset = 0;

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



    public static short phase = 0;
    private static int coins = 0;
    public static boolean inBattle2 = false;
    public static boolean inMenu = false;
    public static boolean finished = false;
    public static boolean loading = false;

    /**
     * The initializer fixes the length at fifteen, so valid indexes are 0 to 14, and every entry
     * starts at zero.
     */
    public int attributes[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};



    private boolean busy = false;

    public static byte level = 0;

    public static int frameCounter = 0;
    public static int frameIndex = 0;

    public int[] values = null;

    public boolean confirmed = false;

    private static boolean inBattle = false;

    public MenuScreen menu = null;

    public static int selectedIndex = -1;

    /**
     * Eight Unicode-escaped strings, indexed 0 to 7; as an instance field, each Game gets its own
     * array.
     */
    private String[] mainMenuItems = {"\u65b0\u7684\u5192\u9669", "\u8bfb\u53d6\u5b58\u6863", "\u66f4\u591a\u6e38\u620f",
            "\u58f0\u97f3\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e", "\u4e0a\u90e8\u7b80\u4ecb",
            "\u9000\u51fa\u6e38\u620f"};



    public static int animFrame3 = 0;

    /**
     * A 5 by 2 grid of strings in which every element is null until assigned, so readers must
     * allow for null entries.
     */
    public static String[][] recordTexts = new String[5][2];
    byte subMenu = 0;



    private static short loadStep = 0;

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
    public int viewX;
    public int viewY;



    public static Image backImage = null;
    public static Image bgImageBack = null;
    private static Image logoImage = null;

    public static Image imgFrame = null;

    /**
     * Each CartoonData here is usually paired with an Image[] declared next to it. All are static
     * with no initializer, so they are null until assigned and, once set, stay reachable for the
     * life of the class rather than one Game.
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

    private static short scrollOffset = 0;
    /**
     * Unlike most numeric fields, these two start at nonzero values, 130 and 13. They are not
     * final, so code can change them later.
     */
    private static short defaultWidth = 130;
    private static short defaultHeight = 13;

    private byte[] playerSlots;


    public static short[] levelLimits;

    private int offsetX;
    private int offsetY;

    private int menuIndex2;
    private int frameCounter2;

    /**
     * The array has package access and no initializer, so it is null until assigned.
     */
    int[] fadePixels;

    private short animFrame2;
    private short animTick2;

    private short atk;
    private boolean showCursor;
    private boolean showPanel;
    private byte subState;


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
    public static Image imgCharacter = null;
    public static Image imgWeapon = null;
    public static Image imgArmor = null;
    public static Image endImage = null;
    public static Image imgButton = null;
    private static Image imgBorder = null;
    public static Image cursorImage = null;

    public boolean visible;

    private String[] aboutTexts;
    private String[] descList;
    private int dialogScroll;
    private int frameCount2;
    private String[] dialogLines;
    private String[] hintList;
    private String[] controlHelpTexts;
    private int visibleLines;
    private DataLoader currentMenu;

    /**
     * downloadState is a public static int that starts at zero.
     */
    public static int downloadState = 0;

    private String[] helpTexts;
    private String[] passwordLines;


    private String[] buttonTexts;

    private String[] creditNames;
    private String[] creditLines;

    private int tick;
    private int bufferB;
    private int bufferC;
    private int bufferD;

    private int blinkTimer;
    private Image imgTop;
    private Image imgBottom;
    private Image headImage;
    private Image arrowImage;
    private Image hintImage;
    private Image imgFill;
    private int barValue;

    /**
     * timeStamps holds longs, and the text arrays that follow start as null because they have no
     * initializer.
     */
    private long[] timeStamps;
    private String[] infoLines;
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
    private StringBuffer textBuffer;

    private int anchorY;
    private int boxWidth;
    private int boxHeight;
    private int lineSpacing;


    /**
     * dataLoaded is static, so its value carries over across instances.
     */
    public static boolean dataLoaded = false;

    private String[] noticeLines;

}
