/*
 * Holds the game's shared screen state, with most fields static so other classes can read and
 * write them directly through the class. A static initializer runs once when the class loads and
 * fills the resource buffer from /_bb before any instance exists. Callers reach the canvas through
 * getInstance, which builds it on the first call and keeps it in a static field. The class extends
 * the MIDP Canvas and implements Runnable, so it can be shown on a display and run on a thread.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
	public static Image bannerImage = null;
	public static Image tileImage = null;
	public static Image iconImage = null;
	public static Monster[] actors;

	/** 单例对象 */
	private static GameCanvas instance = null;

	private static byte mode = 0;
	private short cursorPos = 0;
	private boolean cursorMoved = false;

	public static Walker[] heroes = null;

	private static Panel itemPanel = new Panel();
	private static Panel auraEffect = new Panel();
	private static Panel attackEffect = new Panel();
	private static Panel panelBack = new Panel();
	/**
	 * Only the arrays are allocated here, so every slot in actorEffects, itemSlots and markers
	 * starts null and must be assigned a Panel before use.
	 */
	private static Panel[] actorEffects = new Panel[4];
	private static Panel[] itemSlots = new Panel[5];
	private static Panel[] markers = new Panel[4];

	public static boolean finished = false;

	public static int frameCounter = 0;

	private String[] labels = { "皇甫麟", "少女", "柳菲烟" };

	public short[][] drops;

	/**
	 * Row i holds 2*(i+1) values, giving rows of 2, 4 and 6. cellValues continues the pattern with
	 * a fourth row of 8, so any index into these rows must stay below that row's own length.
	 */
	private int[][] gridCells = { { 103, 135 }, { 85, 133, 126, 120 }, { 77, 130, 120, 127, 150, 124 } };

	private int[][] cellValues = { { 43, 79 }, { 25, 74, 70, 74 }, { 38, 66, 73, 67, 119, 66 },
			{ 30, 76, 62, 60, 99, 60, 125, 76 } };

	public static int phase = 0;

	/** 在主菜单中选中的游戏选项 */
	private int menuIndex = 0;

	/** 子菜单索引 */
	private int subIndex = 0;

	/** 页索引 */
	private int pageIndex = 0;

	/** 列索引 */
	private int rowIndex = 0;

	/** 选中的敌人 */
	private short selectedIndex = -1;

	private short activeIndex2 = -1;

	/**
	 * These start at -1, which lies outside every array index, so code must test for a
	 * non-negative value before using one to index an array.
	 */
	private static short activeIndex = -1;
	private static short activeUnit = -1;
	private static short focusIndex = -1;

	private int cursorX2 = 0;
	private int frameCount = 0;
	private byte moveMode = -1;
	private int cycle = 1;
	private static int attackTick = -1;
	private int animFrame = -1;
	private int pressIndex = -1;
	private int menuMode2 = 0;
	private int returnX = 0;
	private int counterA = 0;
	private int counterB = 0;
	private int counterC = 0;
	private int counterD = 0;

	public static byte sideCode = 0;

	byte deadCount = 0;
	byte scrollCount = 0;

	public static int eventCode = 0;
	private static int animFrames = 12;
	private int delayTicks = 0;
	private static int angle = 0;
	public static int hitCount = 0;
	public static int menuMode = 0;
	private static int confirmFlag = 0;
	private int pauseTimer = 0;
	private short effectId = 0;
	private int slotCount = 6;
	private boolean waiting = false;
	private boolean enabled = true;
	private int tickCount = 0;
	private byte state = 0;
	private byte[] choiceBytes = new byte[3];

	public static boolean paused = false;
	private static boolean allDone = false;
	private static short bonusRoll = 0;

	private String[] names = { "攻击", "法术", "物品", "防御", "逃跑" };

	private static byte menuRow = 0;
	public static byte cursorX = 0;
	private static byte cursorY = 0;
	private int attackScale = 4;
	private static byte menuStyle = 0;
	private static byte cursor = 0;

	private short actionCode = -1;
	private int anchorX = 0;
	private int anchorY = 0;
	private int dropCount = 0;
	private int cooldown = 0;

	private byte difficulty = 1;
	private byte bonusTurns = 0;
	private byte levelIndex = 0;
	private byte currentIndex = 0;

	/**
	 * These tables are allocated at fixed sizes of 3x18 and 16x22, with tileGrid below at 9x9.
	 * Being static, they are shared by every instance and hold zeros until written.
	 */
	public static short[][] cellValuesTable = new short[3][18];
	public static short[][] mapTable = new short[16][22];

	private boolean loaded = false;

	private static int angleDelta;
	private static int angleBase = 90;
	private static int angleRange = 360;

	public static short[][] tileGrid = new short[9][9];

	int scrollOffset = -300;

	private int[][] dmgTable = new int[3][5];
	private int[][] expTable = new int[3][6];

	private static boolean exited = false;

	public int avgLevel = -1;

	private int limitX = 10;
	private int limitY = 10;

	private boolean animationDone = false;

	public static byte attempts = 0;

	/**
	 * Each GameCanvas fetches the Inventory singleton while its fields are initialized, so the
	 * field refers to the same shared object that other callers of getInstance receive.
	 */
	private Inventory reward = Inventory.getInstance();

	private String[][] labels2 = null;

	private int[][] buttonPositions = new int[5][2];

	public static String activationName = "";

	private boolean ready = false;

	private static String[] labels3 = new String[20];

	/** 资源数据，从 /_bb 读入 */
	private static byte[] data = new byte[3213];

	private int readCount = 0;
	private int readIndex;
	private long durationMs;
	private static long startTime;
	private static MIDlet midlet;
	private Image cacheImage;
	private byte headerTag = 2;
	/**
	 * The final modifier fixes only which array the field refers to, so its 256 bytes can still be
	 * changed.
	 */
	private final byte[] keyBuffer = new byte[256];
	private int blockIndex;
	private int bufferLen;
	private int bufferOffset;
	private int bufferMark;
	private int bufferLimit;
	private int bufferCount;
	private int bufferIndex;
	private long bufferTime;
	private int bufferFill;
	private byte[] blockBuffer;
	private int[] bufferInts;
	private static int gateLevel = 0;

	private static int key0 = 19526;
	private static long key1 = -1867857405;
	private static int key2 = -745015639;
	private static long key3 = 19526;
	private static int key4 = 19526;
	private static long key5 = -745015639;
	private static int checkValue6 = -598366446;
	private static long checkValue7 = 408513641;
	private static int key8 = 3172688;
	private static long key9 = 2041371898;
	private static int key10 = 3173054;
	private static long key11 = 1402502940;
	private static int key12 = 815846602;
	private static long key13 = 2080603819;
	private static int key14 = 466668252;
	private static long checkValue15 = -746064438;
	private static int key16 = 987902690;
	private static long key17 = -108681091;
	private static int key18 = -1620181059;
	private static long key19 = 183730398;

	static {
		Object o = null;
		byte[] bs = new byte[3213];
		// Any exception is swallowed, leaving data at its initial contents without stopping the
		// class from loading. This includes the NullPointerException raised when the resource is
		// missing and getResourceAsStream returns null.
		try {
			// A leading slash makes the name absolute, so /_bb is looked up from the root of the
			// application's resources rather than relative to a package.
			InputStream is = "".getClass().getResourceAsStream("/_bb");
			is.read(data);
			is.close();
		} catch (Exception ec) {
		}
	}

	public GameCanvas() {
	}

	/**
	 * 创建单例
	 * @return GameCanvas
	 */
	public static GameCanvas getInstance() {
		// The first call builds the canvas, and every later call returns that same stored object.
		if (instance == null) {
			instance = new GameCanvas();
		}
		return instance;
	}
}
