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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class GameCanvas extends Canvas implements Runnable {
	public static Image bannerImage = null;
	public static Image tileImage = null;
	public static Image iconImage = null;
	/** The battle's enemy units (Game's battle load fills it; null outside a battle). */
	public static Unit[] actors;

	/** Shadow drawn under walkers and battle units (/yingzi_1). */
	public static Image shadowImage = null;
	/** Immunity badge (/fire/mianyi_1). */
	public static Image backgroundImage = null;
	/** Status-effect icon strip, 17 icons of width/17 (no loader identified yet). */
	public static Image buffImage = null;
	/** Skill selection frame (/fire/select_1). */
	public static Image skillSelectImage = null;
	/** Victory and defeat titles (/fire/win_1, /fire/over_1). */
	public static Image winImage = null;
	public static Image overImage = null;
	/** Damage digit sheets /fire/shuzi_N_1 and shuzi_Nb_1 (N = 1..5). */
	public static Image numberImage1 = null;
	public static Image numberImage1b = null;
	public static Image iconImage2 = null;
	public static Image digitImageH = null;
	public static Image numberImage3 = null;
	public static Image numberImage3b = null;
	public static Image numberImage4 = null;
	public static Image numberImage4b = null;
	public static Image fontImage = null;
	public static Image numberImage5b = null;
	/** Element icons (/fire/shuxing_bing, _huo, _lei, _wu) and /fire/wenzi_4_1. */
	public static Image frameImage2 = null;
	public static Image unitImageMove = null;
	public static Image fontImage2 = null;
	public static Image attrWaterImage = null;
	public static Image panelBackground = null;
	/** Checkmark and back icons (/ui.pkg duihao_1, fanhui_1). */
	public static Image duihaoImage = null;
	public static Image fanhuiImage = null;
	/** /fire/UI016_1 and the key hint /fire/anjian_1. */
	public static Image uiImage016 = null;
	public static Image cursorImage2 = null;
	/** Hero heads (/head/huayao_1, feifei_1, hama_1) and the ATB frames (huang, wenhui, xu). */
	public static Image iconSwordA = null;
	public static Image iconMagicA = null;
	public static Image iconBowA = null;
	public static Image iconHealA = null;
	public static Image iconHealB = null;
	public static Image cursorImage4 = null;
	/** Selection frame (/fire/xuanzekuang_1), box (/fire/kuang_1), corner (/fire/jiao_1), activation (/fire/jihuo_1). */
	public static Image topBarImage = null;
	public static Image headerImage = null;
	public static Image panelImage2 = null;
	public static Image commandBar = null;
	/** Enemy HP, HP, MP and XP bars (/fire/hpTiaoEnemy_1, hpTiao_1, mpTiao_1, xpTiao_1). */
	public static Image gaugeImage = null;
	public static Image hpBarImage = null;
	public static Image hudImage2 = null;
	public static Image xpBarImage = null;
	/** Overlays /fire/black30_1, black50_1, white50_1. */
	public static Image effectImageLarge = null;
	public static Image effectImageSmall = null;
	public static Image buttonImage = null;
	/** Reward banner slid in after a won battle, and the defeat image of the fade (no loader found yet). */
	public static Image menuImage = null;
	public static Image fadeImage = null;

	/** Party table (RoleProperties.dat), enemy table (EnemyProperties.dat), drop table (diaobao.dat). */
	public static short[][] unitStats2;
	public static short[][] unitStats;
	public static short[][] frameTable;

	/** Id of the status effect being applied (Unit.collectItem/Hero.addStatusIcon read it; -1 = none). */
	public static int pendingAction = -1;
	/** Battle result shown: the damage badges switch style. */
	public static boolean battleOver = false;
	/** Reroll flag of Unit's random element. */
	public static boolean inTransition = false;
	/** Number-style selectors of Unit's damage badge. */
	public static int dropState = 0;
	public static int currentMenu = 0;
	/** Tutorial-shown switches, saved in the "jiaoxue" record. */
	public static boolean expGained = false;
	public static boolean itemGained = false;
	public static boolean confirmPending = false;
	public static boolean listLocked = false;
	public static boolean autoAttack = false;
	/** Post-battle grace ticks: Game.run counts it down and blocks map contact while > 0. */
	public static int pauseFrames = 0;
	public static int rewardStage = 0;
	public static int nextStage = 0;
	public static int elapsedTime = -1;
	public Image battleScene;
	public int actionIndex = 0;
	/** Battle placement radii by slot (Hero.placeOnOrbit / Unit.setPosition); values unknown. */
	public static int orbitRadiusA, orbitDepthA, orbitRadiusB, orbitDepthB, orbitRadiusC, orbitDepthC;

	/** 单例对象 */
	private static GameCanvas instance = null;

	private static byte mode = 0;
	private short cursorPos = 0;
	private boolean cursorMoved = false;

	public static Walker[] heroes = null;

	private static AnimationPlayer itemPanel = new AnimationPlayer();
	private static AnimationPlayer auraEffect = new AnimationPlayer();
	private static AnimationPlayer attackEffect = new AnimationPlayer();
	private static AnimationPlayer panelBack = new AnimationPlayer();
	/**
	 * Only the arrays are allocated here, so every slot in actorEffects, itemSlots and markers
	 * starts null and must be assigned an AnimationPlayer before use.
	 */
	private static AnimationPlayer[] actorEffects = new AnimationPlayer[4];
	private static AnimationPlayer[] itemSlots = new AnimationPlayer[5];
	private static AnimationPlayer[] markers = new AnimationPlayer[4];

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

	/** Index into Game.players of the targeted ally, always taken from Game.levelLimits. */
	private short selectedIndex = -1;

	/** Index into actors of the targeted enemy; the cycling loops keep it on a living enemy. */
	private short activeIndex2 = -1;

	/**
	 * The ally (Game.players) and the enemy (actors) whose turn it is, found by id in
	 * pickUnitOrTower. These start at -1, which lies outside every array index, so code must test
	 * for a non-negative value before using one to index an array.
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
	static byte menuStyle = 0;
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

	/** Guard names other files call: each is joined unchanged to a checkIntegrity check. */
	public static boolean isPaused() {
		return checkIntegrity7();
	}

	public static boolean isSuspended() {
		return checkIntegrity15();
	}

	public static boolean isInputLocked() {
		return checkIntegrity6();
	}

	public static boolean isBusy() {
		return checkIntegrity15();
	}

	public static boolean isTransitioning() {
		return checkIntegrity6();
	}

	/**
	 * Loading step 9 calls this once the instance exists. Game's loading steps assign the battle
	 * images; no file names the resources of buffImage, pointerImage and bannerImage, so they stay
	 * unloaded.
	 */
	public static void loadImages() {
	}
    /*
     * Paints one frame of a turn-based battle screen on a MIDP Canvas. The branch it takes depends on
     * the static mode byte. drawScene clears the screen to a colour chosen by Game.pendingValue,
     * then draws the enemy actors and Game.players in an order that depends on the mode. On top of
     * that it layers overlays for the mode, such as the command menu, the skill list, effect
     * animations, markers, unit stats and the post-battle result panels. Most overlay state is held in
     * fields that other code writes and this method only reads; the exception is the result mode,
     * where it also polls keys and moves Game.phase forward. After the switch it always
     * draws the battle bars and the bottom frame.
     */
    /**
     * Static fields are shared by every instance and keep their values between frames and between
     * battles. Values such as mode, activeIndex and attempts hold whatever was last written until
     * other code resets them.
     */

    /**
     * Enemy units. Overlays index it with activeIndex2 or activeUnit, and actorEffects and markers
     * are indexed in parallel with it. Those arrays therefore need at least as many slots as there
     * are actors.
     */

    /**
     * Selects the drawScene branch. A value with no case still gets the background, the battle
     * bars and the bottom frame.
     */

    private boolean active;
    /**
     * Drawn at a fixed point only while moveMode is 2, in modes 50 and 56.
     */

    /**
     * Usually drawn at (dropCount, cooldown); in mode 50 it is drawn at an offset from the target
     * actor instead.
     */

    /**
     * Drawn as a single static frame while moveMode is 1. Its anchor is a party member or a
     * screen-centre offset, depending on the mode.
     */

    /**
     * One wounded animation per enemy, drawn at that enemy's own position when its stance is 7.
     */

    /**
     * In modes 49 and 60, slots 0 through levelIndex are animated at the matching buttonPositions
     * entries.
     */

    /**
     * Indexed by party slot in modes 43 and 53, and by actor slot in mode 51. Its length must
     * cover whichever of the two arrays is larger.
     */

    public short[][] targetList;
    /**
     * Index into Game.players for the member whose position anchors effects in modes 7, 42, 52
     * and 55.
     */

    /**
     * Index into actors for the current target. Its hitPoints, getMaxLife and attackScale are
     * passed to drawUnitStats in many modes.
     */

    /**
     * Index into Game.players for the acting member. Its form picks the attack-effect frame
     * windows in modes 6 and 36, and its skills fill the list in mode 30.
     */

    /**
     * Sub-step within the current mode. Values 0, 1 and 2 decide which of the optional overlays is
     * drawn.
     */

    /**
     * Current frame of the acting member's animation. In modes 6 and 36 only certain ranges of it
     * show the hit effect.
     */

    private int animTimer;
    /**
     * When 1, the skill menu shows the not-enough dialog. drawScene sets it back to 0 once the
     * dialog has been shown for 12 frames.
     */

    /**
     * Frame counter for that dialog, also reset to 0 when it closes.
     */
    private int lackPowerTicks;
    private int actionTimer;
    private byte hitPoints;
    /**
     * Command menu labels. Every entry except the last is drawn from this array, while the last
     * row always shows a fixed escape string. The array length therefore sets the row count and
     * the position of the escape row.
     */

    /**
     * Highlighted command row, from 0 to names.length - 1. The last value is the escape row.
     */

    /**
     * Selected row in the skill list. It must be a valid index into the acting member's skills,
     * because the description text is looked up through it.
     */

    /**
     * The skill list is drawn only when the member has no more skills than this.
     */
    private byte pageSize = 4;
    /**
     * Recomputed from the target actor in every mode-10 frame, so the ice effect follows the
     * target if it moves.
     */

    /**
     * Used as the x coordinate for attackEffect, paired with cooldown as the y.
     */

    /**
     * Last itemSlots index drawn, inclusive. Both itemSlots and buttonPositions need at least
     * levelIndex + 1 entries.
     */

    private boolean dirty;
    /**
     * Mode 58 uses it as the vertical offset of the sliding result panels; it is 0 once they have
     * arrived.
     */

    /**
     * Per-hero result rows indexed through Game.levelLimits. Columns 0 and 1 are drawn as a
     * pair at the bottom of each panel, and columns 2, 3 and 4 beside the first, second and fourth
     * label.
     */

    /**
     * Set when the result screen hands over to battleState 9.
     */
    private static boolean finished2;
    private int boxHeight;
    /**
     * Gates the confirm key in battleState 8, so a press only counts after the box animation has
     * finished.
     */

    /**
     * Number of confirmed presses in battleState 8. It is compared with targetList.length to
     * decide when the result screen ends.
     */

    /**
     * x and y pairs, one per itemSlots entry.
     */

    /**
     * When true, most effect modes draw the activation dialog on top of everything else in the
     * branch.
     */
    private boolean exitFlag;

    /**
     * Renders one whole frame. The switch picks the layers for the current mode, and the shared
     * frame around it is always drawn afterwards.
     */
    public final void drawScene(Graphics g) {
        try {
            // Maps without a case keep 0, which setColor treats as black. Maps that share a case
            // share a backdrop.
            int bg = 0;
            switch (Game.pendingValue) {
                case 1:
                case 2:
                    bg = 11326553;
                    break;
                case 7:
                case 8:
                    bg = 12779520;
                    break;
                case 13:
                case 14:
                case 25:
                    bg = 1659477;
                    break;
                default:
                    break;
            }
            g.setColor(bg);
            // The full-screen fill is the only thing that erases the previous frame, so it must
            // run before any sprite is drawn.
            g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            switch (mode) {
                case 0:
                case 3: {
                    int linePos = 0;
                    // In most modes the enemies are painted first, so party sprites overlap them
                    // wherever they cross.
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintSprite(g);
                    }
                    for (int i = 0; i < Game.players.length; i++) {
                        Game.players[i].drawWorld(g);
                    }
                    break;
                }
                case 1: {
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintSprite(g);
                    }
                    for (int i = 0; i < Game.players.length; i++) {
                        Game.players[i].drawWorld(g);
                    }
                    break;
                }
                case 2:
                case 61: {
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintSprite(g);
                    }
                    for (int i = 0; i < Game.players.length; i++) {
                        Game.players[i].drawWorld(g);
                    }
                    // Command menu panel: an outer outline, a filled border band, a lighter inner
                    // fill and a rectangle framing the rows.
                    g.setColor(76, 56, 47);
                    g.drawRect(2, 42, 54, 132);
                    g.setColor(167, 120, 56);
                    g.fillRect(3, 43, 53, 131);
                    g.setColor(255, 219, 140);
                    g.fillRect(5, 45, 49, 126);
                    g.setColor(167, 120, 56);
                    g.drawRect(8, 47, 43, 110);
                    int textOffset = 0;
                    // Stops one short of names.length because the last row is the escape entry,
                    // which is drawn separately below.
                    for (int row = 0; row < this.names.length - 1; row++) {
                        // The selected row is framed and drawn in a darker colour. Row 0 gets only
                        // an underline at its bottom edge, because the framing rectangle's top
                        // already borders it.
                        if (commandCursor == row) {
                            g.setColor(167, 120, 56);
                            if (row == 0) {
                                g.drawLine(8, 46 + Game.lineHeight + 1, 51, 46 + Game.lineHeight + 1);
                            } else {
                                g.drawRect(8, 46 + row * (Game.lineHeight + 2), 43, Game.lineHeight + 2);
                            }
                            g.setColor(110, 47, 0);
                            // Shifts the selected label 2 pixels right, and the reset after
                            // drawing keeps the shift from carrying into the next row. Example: an
                            // unselected label is drawn at x 15 and the selected one at x 17,
                            // matching the escape row's 15 and 17.
                            textOffset += 2;
                        } else {
                            g.setColor(202, 134, 60);
                        }
                        // Rows are spaced fontHeight + 2 apart starting at y 50. With a fontHeight
                        // of 12, row 3 lands at y 92.
                        g.drawString(this.names[row], textOffset + 2 + 3 + 5 + 5, 50 + row * (Game.lineHeight + 2), 0);
                        textOffset = 0;
                    }
                    // The escape row gets the same highlight rectangle as the other rows before
                    // its text is drawn.
                    if (commandCursor == this.names.length - 1) {
                        g.setColor(167, 120, 56);
                        g.drawRect(8, 46 + (this.names.length - 1) * (Game.lineHeight + 2), 43, Game.lineHeight + 2);
                    }
                    // the last row is the escape entry, greyed out when escaping is not possible
                    if (commandCursor == this.names.length - 1 && Game.selectedIndex < 0) {
                        g.setColor(10066380);
                        g.drawString("逃跑", 15, 50 + (this.names.length - 1) * (Game.lineHeight + 2), 0);
                        // Each escape case breaks out of the switch after drawing, so only one of
                        // the three escape draws happens per frame.
                        break;
                    }
                    if (commandCursor == this.names.length - 1 && Game.selectedIndex >= 0) {
                        g.setColor(110, 47, 0);
                        g.drawString("逃跑", 17, 50 + (this.names.length - 1) * (Game.lineHeight + 2), 0);
                        break;
                    }
                    // Reached only when the escape row is not selected: normal unselected colour
                    // at the unshifted x.
                    g.setColor(202, 134, 60);
                    g.drawString("逃跑", 15, 50 + (this.names.length - 1) * (Game.lineHeight + 2), 0);
                    break;
                }
                case 4: {
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintSprite(g);
                    }
                    for (int i = 0; i < Game.players.length; i++) {
                        Game.players[i].drawWorld(g);
                    }
                    // Mode 4 always shows the target's stats. Modes 5 and 18 show them only while
                    // active is false.
                    drawUnitStats(g, actors[activeIndex2].stepCount, actors[activeIndex2].getMaxHealth(), actors[activeIndex2].lastDirection);
                    break;
                }
                case 5:
                case 18: {
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintSprite(g);
                    }
                    for (int i = 0; i < Game.players.length; i++) {
                        Game.players[i].drawWorld(g);
                    }
                    if (!active) {
                        drawUnitStats(g, actors[activeIndex2].stepCount, actors[activeIndex2].getMaxHealth(), actors[activeIndex2].lastDirection);
                    }
                    break;
                }
                case 6:
                case 36: {
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintSprite(g);
                    }
                    if (Game.players[activeIndex].state == 1) {
                        // Windows are inclusive. Form 1 shows the hit effect on frames 4–7 and
                        // 11–13, while form 0's two windows meet and cover frames 1–8 without a
                        // gap. Any other form shows it only while the target's stance is 7.
                        if (animFrame >= 4 && animFrame <= 7 || animFrame >= 11 && animFrame <= 13) {
                            attackEffect.drawWithFrameSet(g, Game.animFramesE, Game.animSetE, dropCount, cooldown);
                        }
                    } else if (Game.players[activeIndex].state == 0) {
                        if (animFrame >= 1 && animFrame <= 4 || animFrame >= 5 && animFrame <= 8) {
                            attackEffect.drawWithFrameSet(g, Game.animFramesE, Game.animSetE, dropCount, cooldown);
                        }
                    } else if (actors[activeIndex2].getAction() == 7) {
                        attackEffect.drawWithFrameSet(g, Game.animFramesE, Game.animSetE, dropCount, cooldown);
                    }
                    // The party is drawn after the effect, so in these modes party sprites sit
                    // above the hit animation.
                    for (int i = 0; i < Game.players.length; i++) {
                        Game.players[i].drawWorld(g);
                    }
                    if (!active) {
                        drawUnitStats(g, actors[activeIndex2].stepCount, actors[activeIndex2].getMaxHealth(), actors[activeIndex2].lastDirection);
                    }
                    // Mode 36 shares this branch but leaves out the target marker, which is placed
                    // 60 pixels above the target.
                    if (mode == 6) {
                        drawMarkers(g, actors[activeIndex2].moveAccum, actors[activeIndex2].frameTick - 60);
                    }
                    break;
                }
                case 7: {
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintSprite(g);
                    }
                    for (int i = 0; i < Game.players.length; i++) {
                        Game.players[i].drawWorld(g);
                    }
                    drawMarkers(g, Game.players[selectedIndex].moveAccum - 20, Game.players[selectedIndex].frameTick - 70);
                    break;
                }
                case 8: {
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintSprite(g);
                    }
                    for (int i = 0; i < Game.players.length; i++) {
                        Game.players[i].drawWorld(g);
                    }
                    break;
                }
                case 10: {
                    // The anchor is taken from the target on each call rather than stored once;
                    // the +8 places the ice effect slightly below the target's origin.
                    anchorX = actors[activeIndex2].moveAccum;
                    anchorY = actors[activeIndex2].frameTick + 8;
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintSprite(g);
                    }
                    if (moveMode == 1) {
                        itemPanel.drawWithFrameSet(g, Game.animFramesD, Game.animSetD, anchorX, anchorY);
                    }
                    for (int i = 0; i < Game.players.length; i++) {
                        Game.players[i].drawWorld(g);
                    }
                    if (actors[activeIndex2].getAction() == 7) {
                        attackEffect.drawWithFrameSet(g, Game.animFramesE, Game.animSetE, dropCount, cooldown);
                    }
                    // The activation dialog is drawn before the stats, so the stats stay visible
                    // over it.
                    if (exitFlag) {
                        drawSpellActivated(g);
                    }
                    drawUnitStats(g, actors[activeIndex2].stepCount, actors[activeIndex2].getMaxHealth(), actors[activeIndex2].lastDirection);
                    break;
                }
                case 12:
                case 34:
                    // Here the party is drawn first and the enemies over it, which reverses the
                    // usual order.
                    for (int i = 0; i < Game.players.length; i++) {
                        Game.players[i].drawWorld(g);
                    }
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintSprite(g);
                    }
                    drawMapTitle(g);
                    break;
                case 13: {
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintSprite(g);
                    }
                    for (int i = 0; i < Game.players.length; i++) {
                        Game.players[i].drawWorld(g);
                    }
                    break;
                }
                case 14: {
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintSprite(g);
                    }
                    for (int i = 0; i < Game.players.length; i++) {
                        Game.players[i].drawWorld(g);
                    }
                    break;
                }
                case 30: {
                    for (int i = 0; i < Game.players.length; i++) {
                        Game.players[i].drawWorld(g);
                    }
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintSprite(g);
                    }
                    // Skill menu. Each row of skills holds a skill id in column 0 and a use count
                    // in column 1. The id selects the name (text 0) and description (text 2) in
                    // GameData.lookupNamesAlt, and the cost (stat 4) in GameData.lookupKeysAlt.
                    String[][] skillTexts = GameData.lookupNamesAlt;
                    short[][] skillStats = GameData.lookupKeysAlt;
                    short[][] skills = Game.players[activeIndex].secondaryCoords;
                    byte selected = skillCursor;
                    // Three frames: the list on the left, the details panel from x 107 to the
                    // right edge, and a small title tab sized to two characters.
                    drawPanel(g, 3, 21, 103, 120);
                    drawPanel(g, 107, 21, Game.screenWidth - 107 - 2, 120);
                    drawPanel(g, 12, 2, (Game.charWidth << 1) + 10, Game.lineHeight + 5);
                    g.setColor(10975283);
                    g.drawRect(9, 27, 91, 109);
                    g.setColor(115, 54, 7);
                    g.drawString("仙术", 20, 4, 0);
                    // The confirm and back soft-key hints sit on the bottom text line, one
                    // fontHeight above the screen edge.
                    g.drawImage(MenuScreen.checkIcon, 6, Game.screenHeight - 2 - Game.lineHeight, 0);
                    g.drawImage(MenuScreen.backIcon, 205, Game.screenHeight - 2 - Game.lineHeight, 0);
                    g.setColor(115, 54, 7);
                    g.drawString("等级", 110, 99, 0);
                    g.drawString("次数", 110, 99 + Game.lineHeight + 3, 0);
                    // The level and the selected skill's remaining count go beside their labels,
                    // offset by two character widths.
                    g.drawString(new StringBuffer().append("").append(Game.players[activeIndex].getSkillBonus(skillCursor)).toString(),
                            110 + (Game.charWidth << 1) + 2, 99, 0);
                    g.drawString(new StringBuffer().append("").append(Game.players[activeIndex].secondaryCoords[skillCursor][1]).toString(),
                            110 + (Game.charWidth << 1), 99 + Game.lineHeight + 3, 0);
                    g.drawString("名称", 12, 32, 0);
                    g.drawString("消耗神", 52, 32, 0);
                    g.setColor(0);
                    g.drawLine(17, 32 + Game.lineHeight + 2, 95, 32 + Game.lineHeight + 2);
                    // Wraps the selected skill's description to 75 pixels. It is computed once per
                    // frame, before the list loop that draws it.
                    String[] description = GameUtils.wrapText(skillTexts[skills[selected][0]][2], 75, 0);
                    // The list is drawn without scrolling. Row s sits at y 60 + s × fontHeight, so
                    // the rows only fit when the count stays within pageSize.
                    if (skills.length <= this.pageSize) {
                        for (short s = 0; s < skills.length; s++) {
                            if (s == selected) {
                                g.setColor(114, 52, 5);
                            } else {
                                g.setColor(202, 134, 60);
                            }
                            g.drawString(skillTexts[skills[s][0]][0], 17, 60 + s * Game.lineHeight, 0);
                            // A stored cost of -1 leaves the cost column empty for that skill.
                            if (skillStats[skills[s][0]][4] != -1) {
                                g.drawString(new StringBuffer().append("").append(skillStats[skills[s][0]][4])
                                        .toString(), 72, 60 + s * Game.lineHeight, 0);
                            }
                            if (skills.length > 0) {
                                g.setColor(0);
                                for (int line = 0; line < description.length; line++) {
                                    g.drawString(description[line], 111, 34 + line * Game.lineHeight, 0);
                                }
                            }
                        }
                    } else {
                        g.drawString("fire.drawFireMenue中出错啦！！！", 10, 10, 0);
                    }
                    // The dialog runs while cannotUseFlag is 1. The check uses a post-increment, so
                    // ticks 0 to 10 fail and the 12th frame (tick 11) closes the box and clears
                    // both counters.
                    if (cannotUseFlag == 1) {
                        // The text is drawn only once animateDialogBox returns true, so it is not
                        // painted while the box is still opening.
                        if (animateDialogBox(g, (Game.screenWidth >> 1) - 45, (Game.screenHeight >> 1) - 18, 90, 25, false)) {
                            g.setColor(245, 213, 169);
                            g.drawString("神不足!!", Game.screenWidth >> 1, (Game.screenHeight >> 1) - 10, 17);
                        }
                        if (lackPowerTicks++ > 10) {
                            resetBoxAnimation();
                            cannotUseFlag = 0;
                            lackPowerTicks = 0;
                        }
                    }
                    break;
                }
                case 32:
                    for (int i = 0; i < Game.players.length; i++) {
                        Game.players[i].drawWorld(g);
                    }
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintSprite(g);
                    }
                    // Mode 32 draws both unit groups and then the item panel over them.
                    drawItemMenu(g);
                    break;
                case 42:
                case 62: {
                    // Read once, so every party iteration below compares the same code.
                    short code = this.actionCode;
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintSprite(g);
                    }
                    for (int i = 0; i < Game.players.length; i++) {
                        Game.players[i].drawWorld(g);
                        // Only action codes 6204, 6205 and 6206 leave finished true. 6207, 6208
                        // and every other code set it false, and since each iteration writes the
                        // same value, the result after the loop equals a single assignment.
                        if (code != 6204 && code != 6205 && code != 6206) {
                            if (code != 6207 && code != 6208) {
                                finished = false;
                            } else {
                                finished = false;
                            }
                        } else {
                            finished = true;
                        }
                    }
                    // The static panel is anchored on the chosen party member's origin.
                    if (moveMode == 1) {
                        panelBack.drawAt(g, Game.players[selectedIndex].moveAccum, Game.players[selectedIndex].frameTick);
                    }
                    if (!active) {
                        drawUnitStats(g, actors[activeIndex2].stepCount, actors[activeIndex2].getMaxHealth(), actors[activeIndex2].lastDirection);
                    }
                    // Mode 62 shares this branch but never shows the activation dialog.
                    if (exitFlag && mode == 42) {
                        drawSpellActivated(g);
                    }
                    break;
                }
                case 43: {
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintSprite(g);
                    }
                    for (int i = 0; i < Game.players.length; i++) {
                        Game.players[i].drawWorld(g);
                        // Markers are drawn 10 pixels above each living party member, using the
                        // party index into markers.
                        if (moveMode == 1 && Game.players[i].stepCount > 0) {
                            markers[i].drawAt(g, Game.players[i].moveAccum, Game.players[i].frameTick - 10);
                        }
                    }
                    if (exitFlag) {
                        drawSpellActivated(g);
                    }
                    break;
                }
                case 49:
                case 60: {
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintSprite(g);
                        // Only mode 60 animates wounded enemies individually. Mode 49 instead uses
                        // the single attackEffect at (dropCount, cooldown) for the current target.
                        if (mode == 60 && actors[i].visible2 && actors[i].getAction() == 7) {
                            actorEffects[i].drawWithFrameSet(g, Game.animFramesE, Game.animSetE, actors[i].moveAccum - 5, actors[i].frameTick - 10);
                        }
                    }
                    for (int i = 0; i < Game.players.length; i++) {
                        Game.players[i].drawWorld(g);
                    }
                    // Loops to levelIndex inclusive. With levelIndex 2, slots 0, 1 and 2 are
                    // animated at buttonPositions[0..2], and only while moveMode is 0.
                    for (int i = 0; i <= levelIndex; i++) {
                        if (moveMode == 0) {
                            itemSlots[i].drawWithFrameSet(g, Game.iconImages, Game.animSetF, buttonPositions[i][0], buttonPositions[i][1]);
                        }
                    }
                    if (moveMode == 1) {
                        // The static panel is placed 25 pixels up and left of screen centre.
                        panelBack.drawAt(g, (Game.screenWidth >> 1) - 25, (Game.screenHeight >> 1) - 25);
                    }
                    if (mode == 49 && actors[activeIndex2].getAction() == 7) {
                        attackEffect.drawWithFrameSet(g, Game.animFramesE, Game.animSetE, dropCount, cooldown);
                    }
                    drawPointer(g);
                    if (exitFlag) {
                        drawSpellActivated(g);
                    }
                    // Mode 60 leaves out the target stats because its effect targets every enemy.
                    if (mode == 49) {
                        drawUnitStats(g, actors[activeIndex2].stepCount, actors[activeIndex2].getMaxHealth(), actors[activeIndex2].lastDirection);
                    }
                    break;
                }
                case 50: {
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintSprite(g);
                    }
                    if (moveMode == 2) {
                        // The aura is drawn before the party, so party sprites overlap it.
                        auraEffect.drawAt(g, actors[activeIndex2].moveAccum, actors[activeIndex2].frameTick + 5);
                    }
                    for (int i = 0; i < Game.players.length; i++) {
                        Game.players[i].drawWorld(g);
                    }
                    // Unlike most modes, the hit effect here follows the target actor, using the
                    // same -5 and -10 offsets as actorEffects.
                    if (actors[activeIndex2].getAction() == 7) {
                        attackEffect.drawWithFrameSet(g, Game.animFramesE, Game.animSetE, actors[activeIndex2].moveAccum - 5, actors[activeIndex2].frameTick - 10);
                    }
                    // The selection marker appears only in phase 2 of this mode.
                    if (phase == 2) {
                        drawPointer(g);
                    }
                    if (exitFlag) {
                        drawSpellActivated(g);
                    }
                    drawUnitStats(g, actors[activeIndex2].stepCount, actors[activeIndex2].getMaxHealth(), actors[activeIndex2].lastDirection);
                    break;
                }
                case 51: {
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintSprite(g);
                        // Hidden actors get neither the wounded effect nor a marker, even though
                        // paintWithDamage was called for them.
                        if (actors[i].visible2) {
                            if (actors[i].getAction() == 7) {
                                actorEffects[i].drawWithFrameSet(g, Game.animFramesE, Game.animSetE, actors[i].moveAccum - 5, actors[i].frameTick - 10);
                            }
                            // Markers here are indexed by actor slot and placed 8 pixels below
                            // each visible enemy while moveMode is 0.
                            if (moveMode == 0) {
                                markers[i].drawAt(g, actors[i].moveAccum, actors[i].frameTick + 8);
                            }
                        }
                    }
                    for (int i = 0; i < Game.players.length; i++) {
                        Game.players[i].drawWorld(g);
                    }
                    if (exitFlag) {
                        drawSpellActivated(g);
                    }
                    break;
                }
                case 52:
                    for (int i = 0; i < Game.players.length; i++) {
                        Game.players[i].drawWorld(g);
                    }
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintSprite(g);
                    }
                    // The ice animation is drawn on the chosen party member, 10 pixels below its
                    // origin, after both groups, so it appears on top.
                    if (moveMode == 1) {
                        itemPanel.drawWithFrameSet(g, Game.animFramesD, Game.animSetD, Game.players[selectedIndex].moveAccum, Game.players[selectedIndex].frameTick + 10);
                    }
                    if (exitFlag) {
                        drawSpellActivated(g);
                    }
                    drawMapTitle(g);
                    break;
                case 53:
                    for (int i = 0; i < Game.players.length; i++) {
                        Game.players[i].drawWorld(g);
                        // Every party member whose getPhase is not 13 receives the ice animation
                        // through its own markers slot.
                        if (moveMode == 1 && Game.players[i].getAction() != 13) {
                            markers[i].drawWithFrameSet(g, Game.animFramesD, Game.animSetD, Game.players[i].moveAccum, Game.players[i].frameTick + 10);
                        }
                    }
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintSprite(g);
                    }
                    if (exitFlag) {
                        drawSpellActivated(g);
                    }
                    drawMapTitle(g);
                    break;
                case 55:
                case 57:
                    for (int i = 0; i < Game.players.length; i++) {
                        Game.players[i].drawWorld(g);
                    }
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintSprite(g);
                    }
                    if (moveMode == 1) {
                        // Mode 57 places the panel at one of two screen-centre offsets, depending
                        // on whether the acting enemy's type id (state) has reached 120.
                        if (mode == 57) {
                            if (actors[activeUnit].state >= 120) {
                                panelBack.drawAt(g, (Game.screenWidth >> 1) + 50, (Game.screenHeight >> 1) + 30);
                            } else {
                                panelBack.drawAt(g, (Game.screenWidth >> 1) + 40, (Game.screenHeight >> 1) + 70);
                            }
                        } else if (effectId != 3100) {
                            panelBack.drawAt(g, Game.players[selectedIndex].moveAccum, Game.players[selectedIndex].frameTick + 5);
                        } else {
                            panelBack.drawFlipped(g, Game.players[selectedIndex].moveAccum, Game.players[selectedIndex].frameTick + 5, true, false);
                        }
                    }
                    drawMapTitle(g);
                    if (mode == 55) {}
                    break;
                case 56:
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintSprite(g);
                        if (actors[i].visible2) {
                            if (actors[i].getAction() == 7) {
                                actorEffects[i].drawWithFrameSet(g, Game.animFramesE, Game.animSetE, actors[i].moveAccum - 5, actors[i].frameTick - 10);
                            }
                            if (moveMode == 2) {
                                auraEffect.drawAt(g, (Game.screenWidth >> 1) - 10, 50);
                            }
                        }
                    }
                    for (int i = 0; i < Game.players.length; i++) {
                        Game.players[i].drawWorld(g);
                    }
                    if (exitFlag) {
                        drawSpellActivated(g);
                    }
                    break;
                case 58: {
                    // Result screen. Three equal columns span the screen minus a 4-pixel margin;
                    // with a screenWidth of 240 each column is 78 pixels and column i starts at x
                    // 4 + 78 × i.
                    int columnWidth = (Game.screenWidth - 4) / 3;
                    for (int i = 0; i < Game.players.length; i++) {
                        Game.players[i].drawWorld(g);
                    }
                    // the result panels slide in from above
                    attackScale += 50;
                    if (this.attackScale >= 0) {
                        this.attackScale = 0;
                    }
                    int panelWidth = (Game.screenWidth - 4) / 3;
                    for (int i = 0; i < Game.players.length; i++) {
                        // Everything inside a panel adds attackScale to its y, so the whole panel
                        // moves as one block during the slide.
                        MenuScreen.drawPanel(g, 4 + panelWidth * i, 5 + this.attackScale, panelWidth - 1, 135);
                        g.setColor(10975283);
                        g.drawRect(8 + panelWidth * i, 39 + this.attackScale, panelWidth - 11, 97);
                        // When the first hero id is 3 or less, two fixed names are drawn into the
                        // first two columns at y 13. Otherwise each column shows the name of the
                        // hero that partyOrder places there.
                        if (Game.instance.flags[0] <= 3) {
                            g.drawString("少女", (panelWidth - 3) / 2 + 3, 13, 17);
                            g.drawString("皇甫麟", panelWidth + (panelWidth - 3) / 2 + 3, 13, 17);
                        } else {
                            g.drawString(MenuScreen.heroNames[Game.players[Game.levelLimits[i]].state], panelWidth * i + (panelWidth - 3) / 2 + 3, 13, 17);
                        }
                        // Label images are cut from MenuScreen.labelImage by source x: a 22-pixel
                        // label, then three 11-pixel ones and a 33-pixel one, stacked down the
                        // panel.
                        GameUtils.drawClippedImage(0, 0, 22, 11, 12 + panelWidth * i, 41 + this.attackScale, g, MenuScreen.labelImage, 0, 0);
                        GameUtils.drawClippedImage(22, 0, 11, 11, 12 + panelWidth * i, 53 + this.attackScale, g, MenuScreen.labelImage, 0, 0);
                        GameUtils.drawClippedImage(33, 0, 11, 11, 12 + panelWidth * i, 65 + this.attackScale, g, MenuScreen.labelImage, 0, 0);
                        GameUtils.drawClippedImage(44, 0, 11, 11, 12 + panelWidth * i, 77 + this.attackScale, g, MenuScreen.labelImage, 0, 0);
                        GameUtils.drawClippedImage(99, 0, 33, 11, 11 + panelWidth * i, 101 + this.attackScale, g, MenuScreen.labelImage, 0, 0);
                        // Each number lines up with the label row above it: column 3 at y 55, the
                        // level at 67, column 4 at 79 and column 2 at 43.
                        MenuScreen.drawNumber(g, iconImage, this.expTable[Game.levelLimits[i]][3], 50 + panelWidth * i, 55 + this.attackScale);
                        MenuScreen.drawNumber(g, iconImage, Game.players[Game.levelLimits[i]].getLevel(), 50 + panelWidth * i, 67 + this.attackScale);
                        MenuScreen.drawNumber(g, iconImage, this.expTable[Game.levelLimits[i]][4], 50 + panelWidth * i, 79 + this.attackScale);
                        MenuScreen.drawNumber(g, iconImage, this.expTable[Game.levelLimits[i]][2], 50 + panelWidth * i, 43 + this.attackScale);
                        // Columns 0 and 1 are drawn as a pair at y 113, with a 5×7 separator cut
                        // from iconImage at source x 50 between them.
                        MenuScreen.drawNumber(g, iconImage, this.expTable[Game.levelLimits[i]][0], 26 + panelWidth * i, 113 + this.attackScale);
                        GameUtils.drawClippedImage(50, 0, 5, 7, 28 + panelWidth * i, 113 + this.attackScale, g, iconImage, 0, 0);
                        MenuScreen.drawNumber(g, iconImage, this.expTable[Game.levelLimits[i]][1], 53 + panelWidth * i, 113 + this.attackScale);
                    }
                    // In battleState 11, a select press or key 17 moves the battle straight to
                    // state 99.
                    if (Game.phase == 11 && (Game.isActionPressed() || Game.pollKey(17))) {
                        Game.phase = 99;
                    }
                    for (int i = 0; i < Game.players.length; i++) {
                        // Only a living member with an equipId other than -1, not silenced, ready
                        // and with role 3 gets this second drawing of the column 0 and 1 pair. Its
                        // x shifts 5 pixels per unit of digitCount.
                        if (Game.players[Game.levelLimits[i]].stepCount > 0 && Game.players[Game.levelLimits[i]].hoverIndex != -1
                                && !Game.players[Game.levelLimits[i]].paused
                                && Game.players[Game.levelLimits[i]].arrived && Game.players[Game.levelLimits[i]].state == 3) {
                            MenuScreen.drawNumber(g, iconImage, expTable[Game.levelLimits[i]][0], 10 + digitCount(Game.players[i].healStep) * 5 + columnWidth * i - 3,
                                    113 + attackScale);
                            GameUtils.drawClippedImage(50, 0, 5, 7, 29 + columnWidth * i, 113 + attackScale, g, iconImage, 0, 0);
                            MenuScreen.drawNumber(g, iconImage, expTable[Game.levelLimits[i]][1], 54 + columnWidth * i, 113 + attackScale);
                        }
                    }
                    if (Game.phase == 8) {
                        // A press is counted only after the box animation has finished, and
                        // resetBoxAnimation runs before any state change so the next box starts
                        // fresh.
                        if (animationDone && (Game.isActionPressed() || Game.pollKey(17))) {
                            this.resetBoxAnimation();
                            if (Game.phase == 8) {
                                // With no targetList, the first counted press ends the screen and
                                // moves to battleState 9. The break leaves the switch, so the bars
                                // and frame below are still drawn.
                                if (this.targetList == null) {
                                    finished2 = true;
                                    Game.phase = 9;
                                    break;
                                }
                                // For one target, attempts goes from 0 to 1 on the first press
                                // without ending, and the second press (2 > 1) ends the screen.
                                if (this.targetList.length == 1) {
                                    if (++attempts > this.targetList.length) {
                                        finished2 = true;
                                        Game.phase = 9;
                                    }
                                    break;
                                }
                                // For two or more targets the screen always ends on the third
                                // press (attempts 3 > 2), whatever the actual length. Because the
                                // length test comes first, an empty non-null array matches neither
                                // branch, so attempts does not grow and state 8 stays.
                                if (this.targetList.length > 1 && ++attempts > 2) {
                                    finished2 = true;
                                    Game.phase = 9;
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // The battle bars are drawn after every branch, so they lie over sprites and overlays
            // in every mode.
            drawBattleBars(g);
            // bottom frame and soft-key icon
            short screenW = Game.screenWidth;
            short screenH = Game.screenHeight;
            g.setColor(256);
            // Three nested rectangles, each 1 pixel further in, frame the bottom 65 pixels of the
            // screen. The middle one uses a different colour.
            g.drawRect(0, screenH - 65, screenW - 1, 64);
            g.setColor(16692816);
            g.drawRect(1, screenH - 65 + 1, screenW - 3, 62);
            g.setColor(256);
            g.drawRect(2, screenH - 65 + 2, screenW - 5, 60);
            // The soft-key triangle and its backing fill, 2 pixels larger than the image, appear
            // only before battleState 8, so the result states drop them.
            if (Game.phase < 8) {
                g.setColor(167, 120, 56);
                g.fillRect(0, screenH - Game.imgButton.getHeight() - 2, Game.imgButton.getWidth() + 2, Game.imgButton.getHeight() + 2);
                g.drawImage(Game.imgButton, 1, Game.screenHeight - Game.imgButton.getHeight(), 0);
            }
            return;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return;
        }
    }
    /*
     * Runs the battle screen. It paints the party's life and energy bars and a monster's stats using
     * digit glyphs cut from one sprite sheet. It places the party and the monsters on fixed battle
     * cells chosen by group size, rolls enemy drops and pays them out, and steps the experience and
     * level-up display after a battle. Most state is static and shared: mode, changed through setMode,
     * decides which set-up runs and which branch of updateBattle acts, while phase and frameCounter
     * carry progress from one call to the next. rollDrops must run before grantSpoils, which does
     * nothing while drops is null, and updateBattle only acts in mode 58 with finished2 set.
     */

    // sprite sheet holding the digit glyphs and small icons

    // the monsters in battle

    // the current mode the game is set to

    /**
	 * Names drawn above each party column when flags[0] of Game.instance is 3 or less;
	 * otherwise MenuScreen.heroNames is used. Both are indexed through partyOrder, not by column.
	 */

    /**
	 * Turn-order list; setMode shifts every gauge in it so that turnOrder[0] reads zero.
	 */

    /**
	 * Put into state 1 when mode 10 is entered.
	 */

    /**
	 * Put into state 0 when mode 6 or 36 is entered.
	 */

    /**
	 * Recreated one per actor on entering mode 56 or 60, and one per marker slot on entering mode
	 * 51 or 53.
	 */

    /**
	 * Recreated one per party member on entering mode 43.
	 */

    // the drops won from an enemy group; row 0 holds the gold

    /**
	 * Tick count used by advanceStatsTick; reset zeroes it, and it is clamped to the wait it was
	 * last checked against.
	 */

    // battle positions of the party and of the monsters, one row per group size

    /**
	 * Step of the level-up sequence in mode 58: 0 counts experience and raises levels, 1 and 2
	 * read attack and vitality, 3 loads the next threshold, and 4 either loops back to 0 or closes
	 * the results.
	 */

    /**
	 * Party index whose gauge is pushed back on entering mode 14; reset sets it to -1.
	 */

    /**
	 * Monster index whose gauge is pushed back on entering mode 3.
	 */

    /**
	 * During level-ups, deadCount grows by one for each levelling member on every pass of phase 0,
	 * and bonusTurns grows by two for each member that finishes in phase 4; the results close once
	 * bonusTurns reaches deadCount.
	 */

    /**
	 * Set to 12 each time the turn order is reshuffled in modes 3 and 14.
	 */


	private int current;

	/**
	 * The gauge of turnOrder[0] taken before shifting, so that the front of the turn order reads zero
	 * afterwards.
	 */
	private static int baseBg;

	/*
	 * unitStats (the enemy table, declared with the other tables in the class header) rows are
	 * reached through the monster's findUnitIndex(). Column 0 identifies the monster, and
	 * column 14 is a one-based row into frameTable (the drop table), or -1 for none. frameTable rows
	 * hold the gold range in columns 1 and 2, then item and percent-chance pairs from column 3.
	 */
    /**
	 * Per party member (filled by computeAverageLevel): column 0 is the experience total after
	 * the battle, 1 is the next-level threshold, and 3
	 * and 4 are the attack and vitality read after a level-up.
	 */

    /**
	 * Displayed counters that chase dmgTable: column 0 climbs toward the experience gained, 2
	 * keeps the new level, and 3 and 4 step toward attack and vitality.
	 */

    /**
	 * Must be true for updateBattle to do anything; it is cleared whenever the results screen is
	 * left.
	 */



	private void drawBattleBars(Graphics g) {
		// x positions of each party member's column
		final int[] x = new int[] {21, 65, 120};

		// y is the top of the panel; wh and modalH are the rows of the life bar and the energy
		// bar, 32 and 15 pixels above the bottom edge.
		final int y = Game.screenHeight - 60, wh = Game.screenHeight - 32, modalH = Game.screenHeight - 15;

		// The two fills leave a light strip 3 pixels deep above the dark panel.
		g.setColor(0xffdb8c);
		g.fillRect(0, y - 5, Game.screenWidth, 62);
		g.setColor(0x4d3a31);
		g.fillRect(0, y - 2, Game.screenWidth, 55);

		for (int i = 0; i < Game.players.length; i++) {
			g.setColor(0xca863c);
			// Names are drawn at a fixed y of 150, not relative to y.
			if (Game.instance.flags[0] <= 3) g.drawString(labels[Game.levelLimits[i]], x[i], 150, 0);
			else g.drawString(MenuScreen.heroNames[Game.levelLimits[i]], x[i], 150, 0);

			final int tx = x[i]-13;
			final short life = Game.players[Game.levelLimits[i]].stepCount;
			final int maxLife = Game.players[Game.levelLimits[i]].getMaxHealth();
			final short energy = Game.players[Game.levelLimits[i]].targetX;
			final int maxEnergy = Game.players[Game.levelLimits[i]].getMaxEnergy();

			g.setColor(0xff3333);
			// Bars are scaled to 33 pixels: life 40 of 80 gives (40*33)/80 = 16. Integer division
			// rounds down, so a bar fills completely only at the full value.
			g.fillRect(tx + 12, wh, (life * 33) / maxLife, 3);
			g.setColor(0x663399);
			g.fillRect(tx + 12, modalH, (energy * 33) / maxEnergy, 3);

			// tx + 15 - 40 + 55 works out to x[i] + 17, where the current value ends
			// right-aligned. The maximum ends 7 plus 3 pixels per digit further right, e.g. x[i] +
			// 33 for a three-digit maximum.
			drawNumber(g, life, tx + 15 - 4*10 + 55, wh - 6);
			drawNumber(g, maxLife, tx + 15 - 4*10 + 55 + 7 + 3 * digitCount(maxLife), wh - 6);
			// The 5x7 cell at x 50, right after the ten digit cells, is drawn at the current
			// value's right edge, between the two numbers.
			GameUtils.drawTransformed(g, iconImage, 50, 0, 5, 7, tx + 15 - 4*10 + 55, wh - 6, 0);
			
			drawNumber(g, energy, tx + 15 - 4*10 + 55, modalH - 6);
			drawNumber(g, maxEnergy, tx + 15 - 4*10 + 55 + 7 + 3 * digitCount(maxEnergy), modalH - 6);
			GameUtils.drawTransformed(g, iconImage, 50, 0, 5, 7, tx + 15 - 4*10 + 55, modalH - 6, 0);
		}

		// The corner image gets a 2-pixel backing and is shown only in modes 30 and 32.
		if (GameCanvas.mode == 30 | GameCanvas.mode == 32) {
			g.setColor(0xa77838);
			g.fillRect(Game.screenWidth - Game.imgBorder.getWidth() - 2, Game.screenHeight - Game.imgBorder.getHeight() - 2, Game.imgBorder.getWidth() + 2, Game.imgBorder.getHeight() + 2);
			g.drawImage(Game.imgBorder, Game.screenWidth - Game.imgBorder.getWidth() - 2, Game.screenHeight - Game.imgBorder.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws stats above actors[activeIndex2], so activeIndex2 must hold a valid actor index. amt
	 * and maxAmt are a current and maximum value; speed is printed on the row below.
	 */
	private void drawUnitStats(Graphics g, int amt, int maxAmt, int speed) {
		// The bar is scaled to 46 pixels: amt 50 of 100 gives 23.
		final int x = actors[activeIndex2].moveAccum-20, y = actors[activeIndex2].frameTick-65, width = (amt * 46) / maxAmt;

		// Values of 1000 or more are not printed; the last of 13 equal-width cells of the sheet is
		// repeated six times in their place.
		if (amt >= 1000) {
			GameUtils.drawTransformed(g, GameCanvas.iconImage, GameCanvas.iconImage.getWidth() / 13 * 12, 0, GameCanvas.iconImage.getWidth() / 13, 7, x + 22, y + 8, 0); 
			GameUtils.drawTransformed(g, GameCanvas.iconImage, GameCanvas.iconImage.getWidth() / 13 * 12, 0, GameCanvas.iconImage.getWidth() / 13, 7, x + 22 + 5, y + 8, 0);
			GameUtils.drawTransformed(g, GameCanvas.iconImage, GameCanvas.iconImage.getWidth() / 13 * 12, 0, GameCanvas.iconImage.getWidth() / 13, 7, x + 22 + 5 + 5, y + 8, 0);
			GameUtils.drawTransformed(g, GameCanvas.iconImage, GameCanvas.iconImage.getWidth() / 13 * 12, 0, GameCanvas.iconImage.getWidth() / 13, 7, (x + 37) + 5, y + 8, 0);
			GameUtils.drawTransformed(g, GameCanvas.iconImage, GameCanvas.iconImage.getWidth() / 13 * 12, 0, GameCanvas.iconImage.getWidth() / 13, 7, ((x + 37) + 5) + 5, y + 8, 0);
			GameUtils.drawTransformed(g, GameCanvas.iconImage, GameCanvas.iconImage.getWidth() / 13 * 12, 0, GameCanvas.iconImage.getWidth() / 13, 7, (((x + 37) + 5) + 5) + 5, y + 8, 0);
		} else {
			drawNumber(g, amt, x + 37, y + 8);
			// The maximum ends 6 plus 4 pixels per digit past the current value's right edge.
			drawNumber(g, maxAmt, (x + 37) + 6 + (digitCount(maxAmt) << 2), y + 8);
		}
		
		GameUtils.drawTransformed(g, GameCanvas.iconImage, 50, 0, 5, 7, x + 37, y + 8, 0);
	
		drawNumber(g, speed, x + 5, y + 14);
		
		// draw the progress bar
		g.setColor(0xffffff);
		// A 48-pixel white frame with a 3-pixel red fill inset by one pixel, so a full bar of 46
		// leaves one pixel of frame on each side.
		g.fillRect(x + 4, y + 22, 48, 5);
		g.setColor(0xff3333);
		g.fillRect(x + 5, y + 23, width, 3);
	}
	
	// draws the number right-aligned, ending at x
	private static void drawNumber(Graphics g, int number, int x, int y) {
		// Digits are 5x7 cells, with digit d taken from x 5*d of the sheet. They are drawn lowest
		// first, stepping left 4 pixels so neighbours overlap by one: 123 at x 50 puts 3 at 45, 2
		// at 41 and 1 at 37. Negative numbers draw nothing.
		if (number < 0) return;

		// Zero needs its own case because the loop below would draw nothing for it.
		if (number == 0) GameUtils.drawTransformed(g, GameCanvas.iconImage, 0, 0, 5, 7, x - 5, y, 0);
		else {
			while (number > 0) {
				// get the lowest digit
				final int digit = number % 10;
				
				GameUtils.drawTransformed(g, GameCanvas.iconImage, 5 * digit, 0, 5, 7, x - 5, y, 0);
	
				x -= 4;
	
				number /= 10;
			}
		}
	}
	
	/**
	 * Counts decimal digits for layout: 0 to 9 gives 1 and up to 99999 gives 5. Negatives give 0,
	 * and anything from 100000 up gives 1.
	 */
	private static int digitCount(int number) {
		int digitCount = 0;
		
		if (number < 0) digitCount = 0;
		else {
			if (number < 10) digitCount = 1;
			else {
				if (number < 100) digitCount = 2;
				else {
					if (number < 1000) digitCount = 3;
					else {
						if (number < 10000) digitCount = 4;
						else {
							if (number < 100000) digitCount = 5;
							else digitCount = 1;
						}
					}
				}
			}
		}
		
		// return the digit count
		return digitCount;
	}
	

	/**
	 * Clears the selection so that no combatant or menu entry is active, and refills the slot
	 * states when a save slot is in use.
	 */
	public final void reset() {
			// reset the current combatant and active menu index
			activeIndex = activeIndex2 = selectedIndex = -1;
			
			// reset the loop control
			frameCounter = 0;
			bonusRoll = 0;
			
			// test if a slot is being used
			if (Game.selectedIndex >= 0) {
				// set the size of the inventory for this slot
				Game.instance.mapBytes = new byte[Game.instance.getSelectedValue()];

				// The array length comes from currentSlot(); each entry is a random pick from
				// unitStats, narrowed to byte.
				for (byte i = 0; i < Game.instance.mapBytes.length; ++i)
					Game.instance.mapBytes[i] = (byte) Game.instance.actorTypes[GameUtils.randomRangeSum(0, (short) (Game.instance.actorTypes.length - 1))];
			}
	}

	/**
	 * Builds drops: row 0 is {0, gold}, and each later row is {item, count}.
	 */
	public final void rollDrops() {
		// every monster needs a drop table before anything is rolled
		for (short i = 0; i < actors.length; ++i) {
			// The row is the one findUnitIndex() finds for the actor's type, so the type must be in unitStats.
			final short monster = unitStats[actors[i].findUnitIndex()][0];
			
			// the current block for the monster
			short block = 0;
			
			// The scan keeps the last row whose column 0 matches the monster.
			for (short k = 0; k < unitStats.length; ++k)
				if (monster == unitStats[k][0]) block = k;

			// If any monster has no drop table, drops is cleared and the method returns at
			// once, so nothing is rolled for the group.
			if (unitStats[block][14] == -1) {
				drops = null;
				return;
			}
		}

		// drops is replaced only after every monster has passed the check above.
		drops = new short[1][2];

		// roll the gold for each monster
		for (short i = 0; i < actors.length; ++i) {
			// Column 14 is one-based, hence the minus one.
			final int index = unitStats[actors[i].findUnitIndex()][14] - 1;

			// Gold is the sum of one roll per monster within that monster's range.
			drops[0][1] += (short) GameUtils.randomRangeSum(frameTable[index][1], frameTable[index][2]);
		}

		for (short i = 0; i < actors.length; ++i) {
			// A pair counts only when neither value is -1; the item drops when random(100) comes
			// out below the chance value.
			final int index = unitStats[actors[i].findUnitIndex()][14] - 1;

			// run through the item and chance pairs of the drop table
			for (short k = 3; k < frameTable[index].length; k += 2)
				if (frameTable[index][k] != -1 && frameTable[index][k + 1] != -1 && GameUtils.randomBelow(100) < frameTable[index][k + 1]) {
					// get the item index
					final short item = frameTable[index][k];

					// find the row already holding this item
					short block2;

					// A linear search; block2 ends at drops.length when the item is not yet
					// listed.
					for (block2 = 0; block2 < drops.length; ++block2)
						if (drops[block2][0] == item) break;
						
					// A new item is appended as a row with count 1; a repeat of the same item
					// raises its count instead.
					if (block2 >= drops.length) {
						short[] row = { item, 1 };
						
						drops = GameUtils.insertRow(drops, (short) drops.length, row);
					} else ++drops[block2][1];
				}
		}
	}
	
	public final void grantSpoils() {
		// test if any drops were won
		if (drops == null) return;

		// add the gold received for defeating the enemies
		GameData.gold += drops[0][1];
		
		// The gold total is clamped to the range 0 to GameData.noValue after the addition.
		if (GameData.gold > GameData.noValue) GameData.gold = GameData.noValue;
		if (GameData.gold < 0) GameData.gold = 0;

		// add each item for the enemy drops
		for (int index1 = 1; index1 < drops.length; ++index1) {
			// attempt to add each item to the party's inventory
			if (drops[index1][1] > 0) GameData.getInstance().addCount(drops[index1][0], drops[index1][1]);
		}
	}
	
	/**
	 * Places the party and the monsters on the battle cells for their group size: gridCells row
	 * n-1 holds x,y pairs for n party members, and cellValues row n-1 does the same for n
	 * monsters. Group sizes outside 1 to 3 party members or 1 to 4 monsters leave positions
	 * unchanged.
	 */
	public final void restoreStats() {
		// maintain the new party position - left to right arrangement
		if (Game.players.length == 1) {
			Game.players[0].moveAccum = gridCells[0][0];
			Game.players[0].frameTick = gridCells[0][1];
		}

		if (Game.players.length == 2) {
			// With two members, party[1] takes the first cell and party[0] the second.
			Game.players[1].moveAccum = gridCells[1][0];
			Game.players[1].frameTick = gridCells[1][1];
			Game.players[0].moveAccum = gridCells[1][2];
			Game.players[0].frameTick = gridCells[1][3];
		}

		if (Game.players.length == 3) {
			// With three members, the cells go in the order party[1], party[0], party[2].
			Game.players[1].moveAccum = gridCells[2][0];
			Game.players[1].frameTick = gridCells[2][1];
			Game.players[0].moveAccum = gridCells[2][2];
			Game.players[0].frameTick = gridCells[2][3];
			Game.players[2].moveAccum = gridCells[2][4];
			Game.players[2].frameTick = gridCells[2][5];
		}
		
		// maintain the new aligned actor positions
		if (actors.length == 1) {
			actors[0].moveAccum = cellValues[0][0];
			actors[0].frameTick = cellValues[0][1];
		}
		
		if (actors.length == 2) {
			actors[0].moveAccum = cellValues[1][0];
			actors[0].frameTick = cellValues[1][1];
			actors[1].moveAccum = cellValues[1][2];
			actors[1].frameTick = cellValues[1][3];
		}
		
		if (actors.length == 3) {
			// With three monsters, the cells go to actors 0, 2 and 1 in that order.
			actors[0].moveAccum = cellValues[2][0];
			actors[0].frameTick = cellValues[2][1];
			actors[2].moveAccum = cellValues[2][2];
			actors[2].frameTick = cellValues[2][3];
			actors[1].moveAccum = cellValues[2][4];
			actors[1].frameTick = cellValues[2][5];
		}
		
		if (actors.length == 4) {
			// With four monsters, the cells are filled in reverse actor order, from 3 down to 0.
			actors[3].moveAccum = cellValues[3][0];
			actors[3].frameTick = cellValues[3][1];
			actors[2].moveAccum = cellValues[3][2];
			actors[2].frameTick = cellValues[3][3];
			actors[1].moveAccum = cellValues[3][4];
			actors[1].frameTick = cellValues[3][5];
			actors[0].moveAccum = cellValues[3][6];
			actors[0].frameTick = cellValues[3][7];
		}
	}
	
	/**
	 * Re-applies battle positions every tick and reports when wait ticks have passed since
	 * frameCounter was last zeroed. The counter is clamped to wait, so later calls keep returning
	 * true: with wait 3, starting from zero, the calls return false, false, then true.
	 */
	public final boolean advanceStatsTick(int wait) {
		++frameCounter;

		// maintain the new party position - left to right arrangement
		if (Game.players.length == 1) {
			Game.players[0].moveAccum = gridCells[0][0];
			Game.players[0].frameTick = gridCells[0][1];
		}

		if (Game.players.length == 2) {
			Game.players[1].moveAccum = gridCells[1][0];
			Game.players[1].frameTick = gridCells[1][1];
			Game.players[0].moveAccum = gridCells[1][2];
			Game.players[0].frameTick = gridCells[1][3];
		}

		if (Game.players.length == 3) {
			Game.players[1].moveAccum = gridCells[2][0];
			Game.players[1].frameTick = gridCells[2][1];
			Game.players[0].moveAccum = gridCells[2][2];
			Game.players[0].frameTick = gridCells[2][3];
			Game.players[2].moveAccum = gridCells[2][4];
			Game.players[2].frameTick = gridCells[2][5];
		}

		// maintain the new aligned actor positions
		if (actors.length == 1) {
			// Monster cells use the same layout as restoreStats.
			actors[0].moveAccum = cellValues[0][0];
			actors[0].frameTick = cellValues[0][1];
		}

		if (actors.length == 2) {
			actors[0].moveAccum = cellValues[1][0];
			actors[0].frameTick = cellValues[1][1];
			actors[1].moveAccum = cellValues[1][2];
			actors[1].frameTick = cellValues[1][3];
		}

		if (actors.length == 3) {
			actors[0].moveAccum = cellValues[2][0];
			actors[0].frameTick = cellValues[2][1];
			actors[2].moveAccum = cellValues[2][2];
			actors[2].frameTick = cellValues[2][3];
			actors[1].moveAccum = cellValues[2][4];
			actors[1].frameTick = cellValues[2][5];
		}

		if (actors.length == 4) {
			actors[3].moveAccum = cellValues[3][0];
			actors[3].frameTick = cellValues[3][1];
			actors[2].moveAccum = cellValues[3][2];
			actors[2].frameTick = cellValues[3][3];
			actors[1].moveAccum = cellValues[3][4];
			actors[1].frameTick = cellValues[3][5];
			actors[0].moveAccum = cellValues[3][6];
			actors[0].frameTick = cellValues[3][7];
		}

		if (frameCounter >= wait) {
			frameCounter = wait;
			return true;
		}

		return false;
	}
	
	/**
	 * Stores the mode and runs its one-time set-up; modes without a case only change the stored
	 * value.
	 */
	public static void setMode(byte value) {
		// set the next game mode to use for a battle
		mode = value;
		
		switch (mode) {
		case 1:
			resetAllActors();
			return;

		case 2:
			// turnOrder[0] defines zero, and turnOrder in phase 13 keep their gauges unshifted: gauges
			// 30, 45 and 70 become 0, 15 and 40.
			baseBg = turnOrder[0].targetY;

			// shift the gauges of everyone still standing to the zero offset
			for (short i = 0; i < turnOrder.length; ++i)
				if (turnOrder[i].getAction() != 13) turnOrder[i].targetY -= baseBg;
			
			cursorX = 0;
			cursorY = 0;
			
			return;
			
		case 3:
			baseBg = turnOrder[0].targetY;

			// shift all gauges to the zero offset
			for (short i = 0; i < turnOrder.length; ++i)
				turnOrder[i].targetY -= baseBg;

			// push the acting monster back in the turn order
			actors[activeUnit].targetY += 100-actors[activeUnit].getDamage();

			// After the shift, the acting monster's gauge grows by 100 minus its defense (defense
			// 30 adds 70), and then the list is reordered by rotateFrontToMin.
			rotateFrontToMin(turnOrder);
			
			turnDelay = 12;
			
			return;

		case 6:
			attackEffect.setSequence((byte) 0);
			return;

		case 10:
			itemPanel.setSequence((byte) 1);
			return;

		case 14:
			baseBg = turnOrder[0].targetY;

			// shift all gauges to the zero offset
			for (short i = 0; i < turnOrder.length; ++i)
				turnOrder[i].targetY -= baseBg;

			// push the acting party member back in the turn order
			Game.players[activeIndex].targetY += 100-Game.players[activeIndex].getDefense();

			// Same as mode 3, but the party member's gauge grows by 100 minus speed; speed 40 adds
			// 60.
			rotateFrontToMin(turnOrder);
			
			turnDelay = 12;
			
			return;

		case 36:
			attackEffect.setSequence((byte) 0);
			return;

		case 43:
			// markers must have at least party.length slots.
			for (int i = 0; i < Game.players.length; ++i) markers[i] = new AnimationPlayer();
			return;

		case 51:
		case 53:
			// markers.length bounds both arrays, so actorEffects must be at least as long as
			// markers.
			for (int i = 0; i < markers.length; ++i) {
				markers[i] = new AnimationPlayer();
				actorEffects[i] = new AnimationPlayer();
			}
			return;

		case 56:
		case 60:
			// actorEffects must have at least actors.length slots.
			for (int i = 0; i < actors.length; ++i) actorEffects[i] = new AnimationPlayer();
			break;

		default:
			break;
		}
	}

	public static byte getMode() {
		return mode;
	}
	
	public final void updateBattle() {
		switch (mode) {
		case 58:
			if (finished2) {
				switch (phase) {
				case 0:
					for (int i = 0; i < Game.players.length; i++) {
						// Fallen members get expState 0 so that they never block the closing
						// checks below.
						if (Game.players[i].stepCount <= 0) Game.players[i].expState = 0;
					}

					// count the gained experience up a tenth at a time
					for (int i = 0; i < Game.players.length; i++) {
						// While attackScale is 0, each tick adds a tenth of the new total: 10000
						// climbs by 1000 a tick and is clamped and committed on the tenth tick.
						// Reaching dmgTable[i][1] marks a level-up.
						if (attackScale == 0 && finished2 && Game.players[i].stepCount > 0) {
							expTable[i][0] += dmgTable[i][0] / 10;
							if (expTable[i][0] >= dmgTable[i][0]) {
								expTable[i][0] = dmgTable[i][0];
								Game.players[i].setPrice(dmgTable[i][0]);
							}
							if (expTable[i][0] >= dmgTable[i][1]) Game.players[i].levelUp = true;
						}
					}

					// Members who are alive and fully counted get expState 0.
					switch (Game.players.length) {
					case 1:
						if (Game.players[0].stepCount > 0 && expTable[0][0] >= dmgTable[0][0]) {
							expTable[0][0] = dmgTable[0][0];
							Game.players[0].expState = 0;
						}
						break;
					case 2:
						if (Game.players[0].stepCount > 0 && expTable[0][0] >= dmgTable[0][0]) {
							expTable[0][0] = dmgTable[0][0];
							Game.players[0].expState = 0;
						}
						if (Game.players[1].stepCount > 0 && expTable[1][0] >= dmgTable[1][0]) {
							expTable[1][0] = dmgTable[1][0];
							Game.players[1].expState = 0;
						}
						break;
					case 3:
						if (Game.players[0].stepCount > 0 && expTable[0][0] >= dmgTable[0][0]) {
							expTable[0][0] = dmgTable[0][0];
							Game.players[0].expState = 0;
						}
						if (Game.players[1].stepCount > 0 && expTable[1][0] >= dmgTable[1][0]) {
							expTable[1][0] = dmgTable[1][0];
							Game.players[1].expState = 0;
						}
						if (Game.players[2].stepCount > 0 && expTable[2][0] >= dmgTable[2][0]) {
							expTable[2][0] = dmgTable[2][0];
							Game.players[2].expState = 0;
						}
						break;
					default:
						break;
					}

					// nobody levelled up: store the experience and leave the results
					if (Game.players.length == 3 && Game.players[0].expState == 0 && Game.players[1].expState == 0 && Game.players[2].expState == 0 && !Game.players[0].levelUp
							&& !Game.players[1].levelUp && !Game.players[2].levelUp) {
						// expState -1 marks a member as done, and Game.phase 11 is where
						// control goes after the results. The same close-out is repeated for
						// parties of two and one.
						Game.players[0].expState = -1;
						Game.players[1].expState = -1;
						Game.players[2].expState = -1;
						if (Game.players[0].stepCount > 0) Game.players[0].setPrice(dmgTable[0][0]);
						if (Game.players[1].stepCount > 0) Game.players[1].setPrice(dmgTable[1][0]);
						if (Game.players[2].stepCount > 0) Game.players[2].setPrice(dmgTable[2][0]);
						moveMode = -1;
						phase = 0;
						finished2 = false;
						Game.phase = 11;
					}
					if (Game.players.length == 2 && Game.players[0].expState == 0 && Game.players[1].expState == 0 && !Game.players[0].levelUp && !Game.players[1].levelUp) {
						Game.players[0].expState = -1;
						Game.players[1].expState = -1;
						if (Game.players[0].stepCount > 0) Game.players[0].setPrice(dmgTable[0][0]);
						if (Game.players[1].stepCount > 0) Game.players[1].setPrice(dmgTable[1][0]);
						moveMode = -1;
						phase = 0;
						finished2 = false;
						Game.phase = 11;
					}
					if (Game.players.length == 1 && Game.players[0].expState == 0 && !Game.players[0].levelUp) {
						Game.players[0].expState = -1;
						if (Game.players[0].stepCount > 0) Game.players[0].setPrice(dmgTable[0][0]);
						moveMode = -1;
						phase = 0;
						finished2 = false;
						Game.phase = 11;
					}

					// raise the level of everyone who levelled up
					for (int i = 0; i < Game.players.length; i++) {
						// Runs on every phase-0 pass for each pending level-up; levelDone keeps a
						// member who has already finished from being raised again.
						if (Game.players[i].stepCount > 0 && Game.players[i].expState != -1 && Game.players[i].levelUp) {
							deadCount++;
							if (!Game.players[i].levelDone) {
								// The level rises by exactly one per pass; further levels come
								// from phase 4 sending control back to phase 0.
								Game.players[i].setLevel((short) (Game.players[i].getLevel() + 1));
								Game.players[i].setPrice(dmgTable[i][0]);
							}
							expTable[i][2] = Game.players[i].getLevel();
							Game.players[i].statStep = 0;
						}
					}

					// Phase 1 starts only when no member is marked done; for three members the
					// return after the switch has the same effect.
					switch (Game.players.length) {
					case 1:
						if (Game.players[0].expState != -1) {
							if (Game.players[0].stepCount > 0) Game.players[0].setPrice(dmgTable[0][0]);
							phase = 1;
							return;
						}
						break;
					case 2:
						if (Game.players[0].expState != -1 && Game.players[1].expState != -1) {
							if (Game.players[0].stepCount > 0) Game.players[0].setPrice(dmgTable[0][0]);
							if (Game.players[1].stepCount > 0) Game.players[1].setPrice(dmgTable[1][0]);
							phase = 1;
							return;
						}
						break;
					case 3:
						if (Game.players[0].expState != -1 && Game.players[1].expState != -1 && Game.players[2].expState != -1) {
							if (Game.players[0].stepCount > 0) Game.players[0].setPrice(dmgTable[0][0]);
							if (Game.players[1].stepCount > 0) Game.players[1].setPrice(dmgTable[1][0]);
							if (Game.players[2].stepCount > 0) Game.players[2].setPrice(dmgTable[2][0]);
							phase = 1;
						}
						break;
					default:
						break;
					}
					return;

				case 1:
					for (int i = 0; i < Game.players.length; i++) {
						if (Game.players[i].stepCount > 0 && Game.players[i].expState != -1 && Game.players[i].levelUp) {
							// Phase 1 reads the new attack for display; the displayed value is
							// clamped to it and then stepped by one.
							dmgTable[i][3] = Game.players[i].getDamage();
							if (expTable[i][3] >= dmgTable[i][3]) expTable[i][3] = dmgTable[i][3];
							expTable[i][3]++;
							Game.players[i].statStep = 1;
							phase = 2;
						}
					}
					return;

				case 2:
					for (int i = 0; i < Game.players.length; i++) {
						if (Game.players[i].stepCount > 0 && Game.players[i].expState != -1 && Game.players[i].levelUp) {
							// Phase 2 does the same for vitality in column 4.
							dmgTable[i][4] = Game.players[i].getDefense();
							if (expTable[i][4] >= dmgTable[i][4]) expTable[i][4] = dmgTable[i][4];
							expTable[i][4]++;
							Game.players[i].statStep = 2;
							phase = 3;
						}
					}
					return;

				case 3:
					for (int i = 0; i < Game.players.length; i++) {
						if (Game.players[i].stepCount > 0 && Game.players[i].expState != -1 && Game.players[i].levelUp) {
							expTable[i][3]++;
							expTable[i][4]++;
							if (expTable[i][3] >= dmgTable[i][3]) expTable[i][3] = dmgTable[i][3];
							if (expTable[i][4] >= dmgTable[i][4]) expTable[i][4] = dmgTable[i][4];
							// Phase 3 steps both displayed stats once more, clamps them, and loads
							// the threshold for the next level into both tables.
							dmgTable[i][1] = Game.players[i].getBaseGold();
							expTable[i][1] = dmgTable[i][1];
							Game.players[i].statStep = 3;
							phase = 4;
						}
					}
					return;

				case 4:
					for (int i = 0; i < Game.players.length; i++) {
						if (Game.players[i].stepCount > 0 && Game.players[i].expState != -1 && Game.players[i].levelUp) {
							Game.players[i].statStep = -1;
							// A member below the new threshold is finished and adds 2 to
							// bonusTurns; at or above it, phase 0 runs again for another level.
							if (expTable[i][0] < dmgTable[i][1]) {
								Game.players[i].levelDone = true;
								bonusTurns += 2;
							}
							// enough experience is left for another level
							if (expTable[i][0] >= dmgTable[i][1]) phase = 0;
						}
					}
					for (int i = 0; i < Game.players.length; i++) {
						// Closing needs bonusTurns to be at least deadCount; the first member who
						// meets this zeroes both counters and leaves to state 11.
						if (Game.players[i].levelDone && Game.players[i].stepCount > 0 && bonusTurns >= deadCount) {
							Game.players[i].expState = -1;
							Game.players[i].levelUp = false;
							Game.players[i].levelDone = false;
							bonusTurns = 0;
							deadCount = 0;
							phase = 0;
							finished2 = false;
							Game.phase = 11;
						}
					}
					break;

				default:
					break;
				}
			}
			break;

		default:
			break;
		}
	}
    /*
     * Advances a turn-based battle scene by one frame. update() first moves any party member idle in
     * phase 4 whose speedX has dropped under 20 percent of computeMaxHp() into phase 8. It then
     * branches on getMode() into a small step machine for that state, and the shared phase field
     * records the current step between calls. Each step nudges positions or starts an Effect, then
     * waits on animDone, done or a timer before it advances, so one state takes many calls to finish.
     * Party members are reached through Game.players and opponents through the static actors array;
     * most states end by clearing their working fields, setting phase to 0 and calling setMode,
     * usually with 13.
     */

    /**
    * Counts up by 2 per frame in step 4 of state 7 and ends that step once past 20; step 7 of that
    * state puts it back to 0.
    */

    /**
    * 我方领导人
    */

    //各种特效

   private static AnimationPlayer hitEffect = new AnimationPlayer();
   private static AnimationPlayer skillEffect = new AnimationPlayer();
    /**
    * One entry per actor, indexed like actors, for the hit effect shown on each target of a group
    * attack.
    */

    /**
    * Indexed by missile number in states 49 and 60, so it needs at least levelIndex + 1 entries.
    */

    /**
    * Indexed by actor in state 51 and by party member in states 43 and 53, so it must be at least
    * as long as both arrays.
    */

   /**
    * Set to 0 after a key 8 press is accepted in the states that wait for one.
    */
   public static int keyState;
    /**
    * Every branch starts its work in step 0, so branches set phase back to 0 before calling
    * setMode; a stale value would drop the next state into a middle step.
    */

    /**
    * menuIndex and subIndex hold the mover's starting x and y in states 6, 7 and 36, and are where
    * it is put back on return.
    */

    /**
    * pageIndex and rowIndex hold the point the mover heads for; the per-frame steps of states 6
    * and 36 come from the gap between these and menuIndex and subIndex.
    */

    /**
    * Index into Game.players of the member that receives a counter, heal, drain or item.
    */

    /**
    * Index into actors of the opponent being hit; set to -1 when a sequence ends, and group
    * branches leave it on the last targeted actor they loop over.
    */

    /**
    * Index into Game.players of the member who is acting.
    */

    /**
    * Index into actors of the acting opponent in the counter, drain and item states; -1 marks that
    * none is acting, which step 4 of state 7 tests before moving it.
    */

    /**
    * Written at each stage of an effect sequence (0, 1, 2 or 3) and set back to -1 when the
    * sequence finishes.
    */

    /**
    * Frame counter for the timing windows of states 6 and 7; it is pre-incremented before each
    * test, and sequences end with it at -1 so the first test reads 0.
    */

    /**
    * Same role as attackTick for the skill windows of states 10 and 51, which open at 10 and close
    * after 16; reset to -1 at the end.
    */

    /**
    * returnX and animFrame2 hold the target's x and y plus 5, the spot a blocking party member is
    * pushed to in state 7.
    */

   private int animFrame2;
    /**
    * animTimer and cache keep the counter target's own x and y so step 3 of state 7 can put it
    * back after a block.
    */

   private int cache;
   private int battleFlag;
    /**
    * Countdown that splits each timing window into two halves: while above 2, a won rollChance()
    * gives the plain result; once below 3, it gives the strong one. Sequences leave it at 6.
    */

   private boolean confirmed;
   private boolean active2;
    /**
    * Set to 0 at the start and 5 at the end of the damage shown in states 10, 51 and 52, and
    * raised by 1 per connecting frame in state 52.
    */

   /**
    * One entry per party member, indexed like Game.players: state 53 counts hits into it, sets 5
    * on the final hit and clears all entries before leaving.
    */
   private byte[] colorBuf;
    /**
    * Highest missile index in states 49 and 60; missiles 0 to levelIndex fly, so 2 gives three
    * missiles. Both states set it back to 0 when they finish.
    */

    /**
    * Missile that is currently moving in states 49 and 60; the others wait until it has had its
    * turn.
    */

   /**
    * Frames the current missile has moved; after 4 frames the next missile takes over even if this
    * one is still travelling.
    */
   private byte indexHold;
    /**
    * Counts boosted frames of a turn in state 2: each boosted frame adds 3, so from 0 the boost
    * lasts 8 frames (0, 3, ..., 21).
    */

    /**
    * Rotation still to apply in state 2, in degrees; positive turns angle up and negative turns it
    * down, 10 per frame.
    */

   private String[][] textLines;
   /**
    * Row n is missile n; index 0 is its x and index 1 its y.
    */
   private int[][] missilePos;

   /**
    * Every wait inside is counted in calls, so the 21-frame pauses, the timing windows and the
    * run-up steps are all measured in frames of this method.
    */
   public final void update() {
      // Integer division decides the 20 percent test: speedX 39 with max 200 gives 19 and switches
      // to phase 8, while 20 of 100 gives 20 and does not. States 6 and 7 are left out so the
      // attack and counter sequences keep the phases they set.
      for(int idx = 0; idx < Game.players.length; idx++) {
         if(Game.players[idx].getAction() == 4 && Game.players[idx].stepCount * 100 / Game.players[idx].getMaxHealth() < 20 && getMode() != 6 && getMode() != 7) {
            Game.players[idx].setAction((byte)8);
         }
      }

      // Each case handles one state and keeps its progress in phase between calls; a state with no
      // case does nothing here except the input pass at the end.
      switch(getMode()) {
      // These calls repeat on every frame for as long as getMode() stays 1.
      case 1:
         resetAllActors();
         phase = 0;
         finished = false;
         pickUnitOrTower();
         resetBoxAnimation();
         break;
      case 2:
         // Turns angle 10 per frame toward angleDelta, and while angleBase is under 24 a frame
         // adds 30 more: with angleDelta 200 and angleBase 0 the first frame turns 40 and leaves
         // 160. With angleDelta 20 and a boost the frame leaves -20, and the branch below then
         // turns angle back 10 and leaves -10.
         if(angleDelta > 0) {
            angleDelta -= 10;
            angle += 10;
            if(angleBase < 24) {
               angle += 30;
               angleDelta -= 30;
               angleBase += 3;
            }

            // 370 becomes 10; exactly 360 is left as it is.
            if(angle > 360) {
               angle %= 360;
            }
         }

         // Negative remainder turns back 10 per frame, and angleDelta is clamped at 0 so it cannot
         // swing positive again; an angle under 0 is wrapped by adding 360.
         if(angleDelta < 0) {
            angleDelta += 10;
            angle -= 10;
            if(angleDelta > 0) {
               angleDelta = 0;
            }

            if(angle < 0) {
               angle += 360;
            }
         }

         resetBoxAnimation();
         break;
      case 3:
         resetBoxAnimation();
         chooseEnemyAction();
         break;
      case 6:
         // melee attack by a party member on an actor
         switch(phase) {
         // The target point is 15 past the actor on both axes, the start point is the member's own
         // position, and cycle, from getStepCount(), divides the gap into per-frame steps.
         case 0:
            dropCount = actors[activeIndex2].moveAccum - 15;
            cooldown = actors[activeIndex2].frameTick - 22;
            menuIndex = Game.players[activeIndex].moveAccum;
            subIndex = Game.players[activeIndex].frameTick;
            pageIndex = actors[activeIndex2].moveAccum + 15;
            rowIndex = actors[activeIndex2].frameTick + 15;
            this.cycle = Game.players[activeIndex].frameCount(Game.players[activeIndex].score);
            Game.players[activeIndex].setAction((byte)9);
            phase = 1;
            break;
         case 1:
            if(Game.players[activeIndex].busy) {
               Game.players[activeIndex].setAction((byte)10);
               // Each frame moves by (start - target) / cycle: with start x 200, target x 115 and
               // cycle 4, that is 85 / 4 = 21 pixels per frame. cycle is a divisor here and in
               // steps 2, 5 and 6, so it must not be 0.
               Game.players[activeIndex].moveAccum -= (menuIndex - pageIndex) / this.cycle;
               Game.players[activeIndex].frameTick -= (subIndex - rowIndex) / this.cycle;
               phase = 2;
            }
            break;
         case 2:
            Game.players[activeIndex].moveAccum -= (menuIndex - pageIndex) / this.cycle;
            Game.players[activeIndex].frameTick -= (subIndex - rowIndex) / this.cycle;
            // The clamps stop the member at the target point; because they test for going under
            // pageIndex and rowIndex, they catch overshoot only for a member that starts right of
            // and below it.
            if(Game.players[activeIndex].moveAccum < pageIndex) {
               Game.players[activeIndex].moveAccum = pageIndex;
            }
            if(Game.players[activeIndex].frameTick < rowIndex) {
               Game.players[activeIndex].frameTick = rowIndex;
            }
            if(Game.players[activeIndex].busy) {
               Game.players[activeIndex].setAction((byte)11);
               phase = 3;
            }
            break;
         case 3:
            if(Game.players[activeIndex].busy) {
               Game.players[activeIndex].setAction((byte)4);
               Game.resetKeys();
               phase = 4;
            }
            break;
         case 4:
            // timing window for a stronger hit
            if(++attackTick >= 2 && attackTick <= 8) {
               actionTimer--;
               // Once below 3, a lost roll just waits for the next tick.
               if(actionTimer < 3) {
                  if(Hero.rollChance()) {
                     actionTimer = 0;
                     Walker.firstGlobalFlag = true;
                     attackEnemy();
                     Game.players[activeIndex].setAction((byte)5);
                     phase = 5;
                  }
                  break;
               }
               if(actionTimer > 2 && Hero.rollChance()) {
                  actionTimer = -1;
                  Walker.firstGlobalFlag = false;
                  attackEnemy();
                  Game.players[activeIndex].setAction((byte)5);
                  phase = 5;
               }
               break;
            }
            // With no won roll, tick 9 forces a plain hit, so this step never outlasts the window.
            if(attackTick > 8) {
               actionTimer = -1;
               Walker.firstGlobalFlag = false;
               attackEnemy();
               Game.players[activeIndex].setAction((byte)5);
               phase = 5;
            }
            break;
         case 5:
            animFrame++;
            // A positive attackHit(0) marks the frame the swing connects: the actor's hurt phase 7
            // and the hit effect start there, while damage waits for the swing animation to end.
            if(Game.players[activeIndex].getSpriteFrame(0) > 0) {
               hitEffect.setSequence((byte)0);
               hitEffect.frame = (short)0;
               actors[activeIndex2].setAction((byte)7);
            }
            // Damage is applied once, when the swing finishes; damageTimer 10 is set first, and
            // step 7 waits for it to reach 0 before checking for defeat.
            if(Game.players[activeIndex].busy) {
               actors[activeIndex2].badgeLevel = 10;
               actors[activeIndex2].applyDamage();
               Game.players[activeIndex].moveAccum += (menuIndex - pageIndex) / this.cycle;
               Game.players[activeIndex].frameTick += (subIndex - rowIndex) / this.cycle;
               Game.players[activeIndex].setAction((byte)12);
               phase = 6;
            }
            break;
         case 6:
            Game.players[activeIndex].moveAccum += (menuIndex - pageIndex) / this.cycle;
            Game.players[activeIndex].frameTick += (subIndex - rowIndex) / this.cycle;
            // Walks back with the same step and clamps at the start; when the animation ends the
            // position is set exactly, which also removes the rounding of the integer step (85 / 4
            // leaves 1 pixel).
            if(Game.players[activeIndex].moveAccum > menuIndex) {
               Game.players[activeIndex].moveAccum = menuIndex;
            }
            if(Game.players[activeIndex].frameTick > subIndex) {
               Game.players[activeIndex].frameTick = subIndex;
            }
            if(Game.players[activeIndex].busy) {
               Game.players[activeIndex].moveAccum = menuIndex;
               Game.players[activeIndex].frameTick = subIndex;
               Game.players[activeIndex].setAction((byte)11);
               animFrame = -1;
               phase = 7;
            }
            break;
         case 7:
            if(Game.players[activeIndex].busy) {
               Game.players[activeIndex].setAction((byte)4);
               // A member whose effectTimer is 0 and speedX 0 or less goes to phase 13 with speedX
               // 0 and statusTimer 999, and updateHeroes() runs; a beaten actor below is handled
               // the same way.
               if(Game.players[activeIndex].hitTimer == 0 && Game.players[activeIndex].stepCount <= 0) {
                  Game.players[activeIndex].setAction((byte)13);
                  Game.players[activeIndex].stepCount = 0;
                  Game.players[activeIndex].targetY = 999;
                  sortUnits(heroes);
                  phase = 8;
               }
               // Step 8 starts either when the attacker is beaten or when both the actor's
               // damageTimer and the attacker's effectTimer are 0.
               if(actors[activeIndex2].badgeLevel == 0) {
                  if(actors[activeIndex2].stepCount <= 0) {
                     actors[activeIndex2].setAction((byte)13);
                     actors[activeIndex2].stepCount = 0;
                     actors[activeIndex2].targetY = 999;
                     sortUnits(heroes);
                  }
                  if(Game.players[activeIndex].hitTimer == 0) {
                     phase = 8;
                  }
               }
            }
            break;
         case 8:
            // Repeats the low-speedX test for the attacker, which the top of update() skips in
            // state 6, except while the attacker is stunned.
            if(Game.players[activeIndex].getAction() == 4 && Game.players[activeIndex].stepCount * 100 / Game.players[activeIndex].getMaxHealth() < 20 && !Game.players[activeIndex].stunned) {
               Game.players[activeIndex].setAction((byte)8);
            }
            if(actors[activeIndex2].busy) {
               // When the actor's animation ends, the window fields return to their start values
               // (actionTimer 6, attackTick -1), the hit effect is shown again and both flags are
               // cleared before mode 13.
               actionTimer = 6;
               confirmed = false;
               attackTick = -1;
               animFrame = -1;
               hitEffect.active = true;
               Walker.firstGlobalFlag = false;
               Walker.secondGlobalFlag = false;
               phase = 0;
               setMode((byte)13);
            }
            break;
         default:
            break;
         }
         break;
      case 7:
         // counter attack by an actor on a party member
         switch(phase) {
         case 0:
            // The actor keeps its own start in menuIndex and subIndex and will jump to 3 times the
            // target's dirX and dirY away from it; the target's position and the pushed-back spot
            // for a block are saved too.
            menuIndex = actors[activeUnit].moveAccum;
            subIndex = actors[activeUnit].frameTick;
            pageIndex = Game.players[selectedIndex].moveAccum - Game.players[selectedIndex].halfWidth * 3;
            rowIndex = Game.players[selectedIndex].frameTick - Game.players[selectedIndex].halfHeight * 3;
            animTimer = Game.players[selectedIndex].moveAccum;
            cache = Game.players[selectedIndex].frameTick;
            returnX = Game.players[selectedIndex].moveAccum + 5;
            animFrame2 = Game.players[selectedIndex].frameTick + 5;
            phase = 1;
            break;
         case 1:
            actors[activeUnit].moveAccum = pageIndex;
            actors[activeUnit].frameTick = rowIndex;
            actors[activeUnit].layer = 1;
            // Only a member that is not stunned, asleep or guarding gets a block window; otherwise
            // the counter lands at once, with Walker.firstGlobalFlag as step 7 last left it, false.
            if(!Game.players[selectedIndex].stunned && !Game.players[selectedIndex].asleep && !Game.players[selectedIndex].defending) {
               // With actionTimer at 6, ticks 5 to 7 bring it to 5, 4 and 3, and a won roll gives
               // an unblocked hit; ticks 8 to 11 bring it to 2 down to -1, and a won roll sets
               // Walker.firstGlobalFlag and the guard phase 15.
               if(++attackTick >= 5 && attackTick <= 11) {
                  actionTimer--;
                  if(actionTimer < 3) {
                     if(Hero.rollChance()) {
                        Walker.firstGlobalFlag = true;
                        actionTimer = 0;
                        Game.players[selectedIndex].setAction((byte)15);
                        applyEffect();
                        actors[activeUnit].setAction((byte)5);
                        phase = 2;
                     }
                     break;
                  }
                  if(actionTimer > 2 && Hero.rollChance()) {
                     actionTimer = -1;
                     Walker.firstGlobalFlag = false;
                     applyEffect();
                     actors[activeUnit].setAction((byte)5);
                     phase = 2;
                  }
                  break;
               }
               // Tick 11 is still handled by the window above, so this fallback runs only from
               // tick 12 on.
               if(attackTick > 10) {
                  actionTimer = -1;
                  Walker.firstGlobalFlag = false;
                  applyEffect();
                  actors[activeUnit].setAction((byte)5);
                  phase = 2;
               }
               break;
            }
            // Reached at once when the member cannot block.
            applyEffect();
            actors[activeUnit].setAction((byte)5);
            phase = 2;
            break;
         case 2:
            if(actors[activeUnit].getFrameValue(0) > 0) {
               // On the connecting frame an unblocked member takes hurt phase 7, while a blocking
               // one stays in phase 15 and is pushed to returnX and animFrame2.
               if(!Walker.firstGlobalFlag) {
                  Game.players[selectedIndex].setAction((byte)7);
               } else {
                  Game.players[selectedIndex].setAction((byte)15);
                  Game.players[selectedIndex].moveAccum = returnX;
                  Game.players[selectedIndex].frameTick = animFrame2;
               }
            }
            // When the actor's animation ends, the member gets effectTimer 10 before
            // applyCounterDamage(), and the actor returns to its start.
            if(actors[activeUnit].busy) {
               Game.players[selectedIndex].hitTimer = 10;
               Game.players[selectedIndex].takeDamage();
               actors[activeUnit].moveAccum = menuIndex;
               actors[activeUnit].frameTick = subIndex;
               actors[activeUnit].setAction((byte)4);
               phase = 3;
            }
            break;
         case 3:
            // After a block, waits for the guard animation, puts the member back on its saved spot
            // and plays phase 9; without a block it goes straight on.
            if(Walker.firstGlobalFlag) {
               if(Game.players[selectedIndex].busy) {
                  Game.players[selectedIndex].moveAccum = animTimer;
                  Game.players[selectedIndex].frameTick = cache;
                  Game.players[selectedIndex].setAction((byte)9);
                  phase = 4;
               }
               break;
            }
            phase = 4;
            break;
         case 4:
            actors[activeUnit].layer = 0;
            if(Game.players[selectedIndex].busy) {
               Game.players[selectedIndex].setAction((byte)4);
            }
            if(activeUnit != -1) {
               actors[activeUnit].moveAccum = menuIndex;
               actors[activeUnit].frameTick = subIndex;
            }
            // A member at speedX 0 or less is given phase 13 and statusTimer 999 on every frame of
            // this step, with updateHeroes() each time.
            if(Game.players[selectedIndex].stepCount <= 0) {
               Game.players[selectedIndex].setAction((byte)13);
               Game.players[selectedIndex].targetY = 999;
               sortUnits(heroes);
            }
            // Gives the step 11 frames: cursorPos goes 2, 4, ..., 22 and the step ends on the
            // frame it passes 20.
            cursorPos += 2;
            if(cursorPos > 20) {
               phase = 5;
            }
            break;
         case 5:
            phase = 7;
            break;
         case 6:
            if(actors[activeUnit].badgeLevel == 0) {
               actors[activeUnit].applyDamage();
               phase = 7;
            }
            break;
         // Clears everything the counter used; activeUnit becomes -1 to mark that no opponent is
         // acting.
         case 7:
            Game.players[selectedIndex].defending = false;
            sideCode = 0;
            cursorPos = 0;
            actionTimer = 6;
            activeUnit = -1;
            confirmed = false;
            Walker.firstGlobalFlag = false;
            Walker.secondGlobalFlag = false;
            attackTick = -1;
            phase = 0;
            Game.resetKeys();
            setMode((byte)13);
            break;
         default:
            break;
         }
         break;
      case 10:
         switch(phase) {
         case 0:
            // Step 0 saves points around the target actor; step 1 starts the aura and skill text
            // and then goes straight to step 4.
            anchorX = actors[activeIndex2].moveAccum;
            anchorY = actors[activeIndex2].frameTick + 5;
            dropCount = actors[activeIndex2].moveAccum - 5;
            cooldown = actors[activeIndex2].frameTick - 10;
            phase = 1;
            break;
         case 1:
            moveMode = 1;
            auraEffect.frame = (short)0;
            hitPoints = 0;
            applyCounter();
            phase = 4;
            break;
         case 2:
            // Damage lands on each frame where auraEffect.getFrameData(0) is positive, and a finished aura
            // is held on its last frame; the step moves on after 30 frames, or at once when
            // difficulty is 5.
            if(auraEffect.getFrameData(0) > 0) {
               actors[activeIndex2].setAction((byte)7);
               actors[activeIndex2].badgeLevel = 10;
               hitEffect.setSequence((byte)0);
               hitEffect.frame = (short)0;
               actors[activeIndex2].applyDamage();
            }
            if(auraEffect.finished) {
               auraEffect.frame = (short)(auraEffect.frameSet.frameIndices[auraEffect.sequence].length - 1);
            }
            frameCount++;
            if(difficulty != 5 && frameCount <= 30) {
               break;
            }
            menuMode2 = 1;
            phase = 3;
            break;
         case 3:
            hitPoints = 5;
            auraEffect.frame = (short)(auraEffect.frameSet.frameIndices[auraEffect.sequence].length - 1);
            pressIndex++;
            // Same window as the attack, counted by pressIndex from 10 to 16: with actionTimer 6,
            // presses 10 to 12 can win the plain outcome from failStart, and 13 to 16 the strong
            // one that sets Walker.thirdGlobalFlag and starts from successStart. After 16 the plain
            // outcome is forced.
            if(pressIndex >= 10 && pressIndex <= 16) {
               actionTimer--;
               if(actionTimer < 3) {
                  if(Hero.rollChance()) {
                     moveMode = 1;
                     confirmed = true;
                     Walker.thirdGlobalFlag = true;
                     applyCounter();
                     actionTimer = 0;
                     auraEffect.frame = (short)AnimationPlayer.codeE;
                     phase = 4;
                  }
                  break;
               }
               if(actionTimer > 2 && Hero.rollChance()) {
                  moveMode = 1;
                  active2 = false;
                  confirmed = false;
                  Walker.thirdGlobalFlag = false;
                  applyCounter();
                  actionTimer = 0;
                  auraEffect.frame = (short)AnimationPlayer.codeD;
                  phase = 4;
               }
               break;
            }
            if(pressIndex > 16) {
               moveMode = 1;
               active2 = false;
               Walker.thirdGlobalFlag = false;
               confirmed = false;
               applyCounter();
               actionTimer = 0;
               auraEffect.frame = (short)AnimationPlayer.codeD;
               phase = 4;
            }
            break;
         case 4:
            // Damage lands on each connecting aura frame; once the aura is done it is hidden.
            if(auraEffect.getFrameData(0) > 0) {
               actors[activeIndex2].setAction((byte)7);
               hitEffect.setSequence((byte)0);
               hitEffect.frame = (short)0;
               actors[activeIndex2].badgeLevel = 10;
               actors[activeIndex2].applyDamage();
            }
            if(auraEffect.finished) {
               auraEffect.active = false;
               phase = 5;
            }
            break;
         case 5:
            Game.players[activeIndex].setAction((byte)4);
            // Moves on once any hit slot of the actor is 0, first marking the actor beaten if its
            // speedX is 0 or less; with no zero slot the step repeats every frame.
            for(int idx = 0; idx < actors[activeIndex2].actionTimers.length; idx++) {
               if(actors[activeIndex2].actionTimers[idx] == 0) {
                  if(actors[activeIndex2].stepCount <= 0) {
                     actors[activeIndex2].setAction((byte)13);
                     actors[activeIndex2].targetY = 999;
                     sortUnits(heroes);
                  }
                  phase = 6;
               }
            }
            break;
         case 6:
            // If the acting member has stopped animating the first time this step runs, the state
            // moves on at once. Otherwise exitFlag latches and the step holds until pauseTimer
            // passes 20, 21 frames, even if the animation ends sooner. Both are cleared on the way
            // out, so the next sequence starts with the latch open.
            if(Game.players[activeIndex].busy && !exitFlag) {
               phase = 7;
               break;
            }
            pauseTimer++;
            exitFlag = true;
            if(pauseTimer > 20) {
               pauseTimer = 0;
               exitFlag = false;
               phase = 7;
            }
            break;
         case 7:
            // Ends the skill once the actor's animation ends, restoring every field the window and
            // aura used, including difficulty 1 and a visible aura.
            if(actors[activeIndex2].busy) {
               actors[activeIndex2].pendingHit = 0;
               activeIndex2 = -1;
               frameCount = 0;
               auraEffect.sequence = 0;
               difficulty = 1;
               phase = 0;
               moveMode = -1;
               active2 = true;
               auraEffect.active = true;
               Walker.thirdGlobalFlag = false;
               actionTimer = 6;
               confirmed = false;
               pressIndex = -1;
               menuMode2 = 0;
               setMode((byte)13);
            }
            break;
         default:
            break;
         }
         break;
      case 12:
      case 34:
         switch(phase) {
         case 0:
            // An actor with power 100 or more waits here for key 8, and the press is consumed by
            // clearing keyState; below 100 it goes on without a press.
            if(actors[activeUnit].step >= 100) {
               if(Game.consumeKey(8)) {
                  keyState = 0;
                  phase = 1;
               }
               break;
            }
            phase = 1;
            break;
         case 1:
            // effectId 3001, 3100 or 3102 uses a single-target item and moves to mode 55; 3111
            // uses a group item and moves to mode 57. Any other value leaves phase at 1, so this
            // test repeats each frame.
            switch(effectId) {
            case 3001:
            case 3100:
            case 3102:
               phase = 0;
               rollEffect();
               setMode((byte)55);
               break;
            case 3111:
               phase = 0;
               calcAreaDamage();
               setMode((byte)57);
               break;
            default:
               break;
            }
            break;
         case 2:
            // An actor with power 100 or more waits for key 8 before the return to mode 13;
            // activeUnit then becomes -1.
            if(actors[activeUnit].step >= 100) {
               if(!Game.consumeKey(8)) {
                  break;
               }
               keyState = 0;
            }
            phase = 0;
            activeUnit = -1;
            setMode((byte)13);
            break;
         default:
            break;
         }
         break;
      case 13:
         // With no actions left, mode 1 and battleState 5 take over; otherwise, while allDone is
         // set, every actor's targeted flag is cleared each frame.
         if(!checkAllReady()) {
            setMode((byte)1);
            Game.phase = 5;
            break;
         }
         if(allDone) {
            for(int idx = 0; idx < actors.length; idx++) {
               actors[idx].paused = false;
            }
         }
         break;
      case 14:
         switch(phase) {
         case 0:
            Game.players[activeIndex].setAction((byte)15);
            phase = 1;
            break;
         case 1:
            // battleFlag is counted only on frames where the animation is done, because &&
            // short-circuits; the post-increment compares the old value, so mode 1 starts on the
            // fourth such frame (old value 3).
            if(Game.players[activeIndex].busy && battleFlag++ > 2) {
               setMode((byte)1);
               battleFlag = 0;
               phase = 0;
            }
            break;
         default:
            break;
         }
         break;
      case 36:
         switch(phase) {
         case 0:
            // Like state 6 but in two leaps: the target is the actor's own position, which keeps
            // its earlier value when activeIndex2 is -1; the member jumps half the gap, then lands
            // 3 times its dirX and dirY from the actor.
            menuIndex = Game.players[activeIndex].moveAccum;
            subIndex = Game.players[activeIndex].frameTick;
            if(activeIndex2 != -1) {
               pageIndex = actors[activeIndex2].moveAccum;
               rowIndex = actors[activeIndex2].frameTick;
            }
            Game.players[activeIndex].setAction((byte)9);
            phase = 1;
            break;
         case 1:
            if(Game.players[activeIndex].busy) {
               Game.players[activeIndex].setAction((byte)10);
               // Half of (start - target) with integer division, so a gap of 85 moves 42; step 4
               // adds the same half back.
               Game.players[activeIndex].moveAccum -= (menuIndex - pageIndex) / 2;
               Game.players[activeIndex].frameTick -= (subIndex - rowIndex) / 2;
               phase = 2;
            }
            break;
         case 2:
            if(Game.players[activeIndex].busy) {
               Game.players[activeIndex].setAction((byte)11);
               Game.players[activeIndex].moveAccum = pageIndex + Game.players[activeIndex].halfWidth * 3;
               Game.players[activeIndex].frameTick = rowIndex + Game.players[activeIndex].halfHeight * 3;
               phase = 3;
            }
            break;
         case 3:
            if(Game.players[activeIndex].busy) {
               Game.players[activeIndex].setAction((byte)5);
               phase = 4;
            }
            break;
         case 4:
            if(Game.players[activeIndex].getSpriteFrame(0) > 0) {
               actors[activeIndex2].setAction((byte)7);
            }
            if(Game.players[activeIndex].busy) {
               // Both damageTimer and shakeTimer get 20 frames here, twice the 10 used elsewhere,
               // before applyDamage().
               actors[activeIndex2].badgeLevel = 20;
               actors[activeIndex2].cooldown = 20;
               Game.players[activeIndex].moveAccum += (menuIndex - pageIndex) / 2;
               Game.players[activeIndex].frameTick += (subIndex - rowIndex) / 2;
               Game.players[activeIndex].setAction((byte)12);
               actors[activeIndex2].applyDamage();
               phase = 5;
            }
            break;
         case 5:
            if(Game.players[activeIndex].busy) {
               Game.players[activeIndex].moveAccum = menuIndex;
               Game.players[activeIndex].frameTick = subIndex;
               Game.players[activeIndex].setAction((byte)11);
               phase = 6;
            }
            break;
         case 6:
            if(Game.players[activeIndex].getAction() == 11 && Game.players[activeIndex].busy) {
               Game.players[activeIndex].setAction((byte)4);
            }
            // Once damageTimer is 0, a beaten actor gets phase 13 and statusTimer 999; this state
            // calls refreshHeroes() and sets turnDelay to 12.
            if(actors[activeIndex2].badgeLevel == 0) {
               if(actors[activeIndex2].stepCount <= 0) {
                  actors[activeIndex2].setAction((byte)13);
                  actors[activeIndex2].targetY = 999;
                  sortUnits(heroes);
                  turnDelay = 12;
               }
               phase = 7;
            }
            break;
         case 7:
            if(actors[activeIndex2].busy) {
               phase = 0;
               setMode((byte)13);
            }
            break;
         default:
            break;
         }
         break;
      case 42:
         switch(phase) {
         case 0:
            moveMode = 0;
            Game.players[activeIndex].setAction((byte)6);
            phase = 1;
            break;
         case 1:
            // The heal effect is set back to frame 0 on every frame until the caster's animation
            // ends, so it runs only from step 2 on.
            skillEffect.setSequence((byte)12);
            skillEffect.frame = (short)0;
            if(Game.players[activeIndex].busy) {
               Game.players[activeIndex].setAction((byte)4);
               moveMode = 1;
               phase = 2;
            }
            break;
         case 2:
            // When the effect is done, the target gets effectTimer 10 and healTarget() runs; step
            // 3 waits for that timer before restoreState().
            if(skillEffect.finished) {
               Game.players[selectedIndex].hitTimer = 10;
               healTarget();
               moveMode = -1;
               phase = 3;
            }
            break;
         case 3:
            if(Game.players[selectedIndex].hitTimer == 0) {
               Game.players[selectedIndex].heal();
               phase = 4;
            }
            break;
         case 4:
            // The target stays out of idle phase 4 until speedX is over 20 percent of
            // computeMaxHp(); below that the step repeats every frame.
            if(Game.players[selectedIndex].stepCount * 100 / Game.players[selectedIndex].getMaxHealth() > 20) {
               Game.players[selectedIndex].setAction((byte)4);
               phase = 5;
            }
            break;
         case 5:
            // Same latch as in state 10; on leaving, actors and effects are reset, active is
            // cleared and mode 1 starts.
            if(Game.players[activeIndex].busy && !exitFlag) {
               moveMode = -1;
               phase = 0;
               resetAllActors();
               resetMenuState();
               active = false;
               setMode((byte)1);
               break;
            }
            pauseTimer++;
            exitFlag = true;
            if(pauseTimer > 20) {
               exitFlag = false;
               pauseTimer = 0;
               phase = 0;
               resetAllActors();
               resetMenuState();
               active = false;
               setMode((byte)1);
            }
            break;
         default:
            break;
         }
         break;
      case 43:
         switch(phase) {
         case 0:
            moveMode = 0;
            Game.players[activeIndex].setAction((byte)6);
            phase = 1;
            break;
         case 1:
            // Every party slot's marker is held at animation 12, frame 0, until the caster's
            // animation ends.
            for(int idx = 0; idx < Game.players.length; idx++) {
               markers[idx].setSequence((byte)12);
               markers[idx].frame = (short)0;
            }
            if(Game.players[activeIndex].busy) {
               Game.players[activeIndex].setAction((byte)4);
               moveMode = 1;
               phase = 2;
            }
            break;
         case 2:
            // A done marker gives a living member (speedX above 0) effectTimer 10, and the step
            // moves on as soon as any marker is done.
            for(int idx = 0; idx < Game.players.length; idx++) {
               if(markers[idx].finished) {
                  if(Game.players[idx].stepCount > 0) {
                     Game.players[idx].hitTimer = 10;
                  }
                  moveMode = -1;
                  phase = 3;
               }
            }
            break;
         case 3:
            // restoreState() runs for each living member whose effectTimer has reached 0; the step
            // ends on the first frame any of them does.
            for(int idx = 0; idx < Game.players.length; idx++) {
               if(Game.players[idx].stepCount > 0 && Game.players[idx].hitTimer == 0) {
                  Game.players[idx].heal();
                  phase = 4;
               }
            }
            break;
         case 4:
            // Every member over 20 percent returns to phase 4, then the latch from state 10
            // decides when mode 1 starts.
            for(int idx = 0; idx < Game.players.length; idx++) {
               if(Game.players[idx].stepCount * 100 / Game.players[idx].getMaxHealth() > 20) {
                  Game.players[idx].setAction((byte)4);
               }
            }
            if(Game.players[activeIndex].busy && !exitFlag) {
               moveMode = -1;
               phase = 0;
               resetMenuState();
               resetAllActors();
               active = false;
               setMode((byte)1);
               break;
            }
            pauseTimer++;
            exitFlag = true;
            if(pauseTimer > 20) {
               exitFlag = false;
               pauseTimer = 0;
               phase = 0;
               resetMenuState();
               resetAllActors();
               moveMode = -1;
               active = false;
               setMode((byte)1);
            }
            break;
         default:
            break;
         }
         break;
      case 49:
         switch(phase) {
         case 0:
            // Sets up the missiles and starts the launch animation on the slot at levelIndex.
            initSparks();
            itemSlots[levelIndex].setSequence((byte)2);
            itemSlots[levelIndex].frame = (short)0;
            moveMode = 0;
            phase = 1;
            break;
         case 1:
            frameCount++;
            // dirty is set from frame 11, or from frame 1 when levelIndex is 4; the flight starts
            // on frame 13 in both cases, with frameCount reset.
            if(levelIndex != 4 && frameCount <= 10) {
               break;
            }
            dirty = true;
            if(frameCount > 12) {
               phase = 2;
               frameCount = 0;
            }
            break;
         case 2:
            // missiles fly towards the target one after another
            if(currentIndex <= levelIndex) {
               // Each frame closes half the gap to 15 past the actor, rounded down. From x 100 to
               // an actor at 40: 100 - 75 / 2 = 63, then 63 - 38 / 2 = 44, then 44 - 19 / 2 = 35,
               // which the clamp raises to 40, so the missile lands in three frames.
               missilePos[currentIndex][0] -= (missilePos[currentIndex][0] - actors[activeIndex2].moveAccum + 15) / 2;
               missilePos[currentIndex][1] -= (missilePos[currentIndex][1] - actors[activeIndex2].frameTick + 15) / 2;
               if(missilePos[currentIndex][0] < actors[activeIndex2].moveAccum) {
                  missilePos[currentIndex][0] = actors[activeIndex2].moveAccum;
               }
               if(missilePos[currentIndex][1] < actors[activeIndex2].frameTick) {
                  missilePos[currentIndex][1] = actors[activeIndex2].frameTick;
               }
               dropCount = actors[activeIndex2].moveAccum - 5;
               cooldown = actors[activeIndex2].frameTick - 10;
               // Reaching the actor's x counts as a hit: the slot is hidden and the actor takes
               // damage with its hurt phase and hit effect.
               if(missilePos[currentIndex][0] <= actors[activeIndex2].moveAccum) {
                  applyRecoil();
                  actors[activeIndex2].setAction((byte)7);
                  itemSlots[currentIndex].active = false;
                  actors[activeIndex2].badgeLevel = 10;
                  hitEffect.setSequence((byte)0);
                  hitEffect.frame = (short)0;
                  actors[activeIndex2].applyDamage();
               }
               // The current missile keeps the turn while it is short of the actor and has flown
               // fewer than 4 frames; then the next one starts. Once all up to levelIndex have
               // flown, currentIndex goes back to 0.
               if(indexHold++ <= 2 && missilePos[currentIndex][0] > actors[activeIndex2].moveAccum) {
                  break;
               }
               currentIndex++;
               indexHold = 0;
               break;
            }
            currentIndex = 0;
            phase = 3;
            break;
         case 3:
            // A zero hit slot with speedX 0 or less marks the actor beaten; phase becomes 4 after
            // the first slot is looked at, so an actor with no hit slots keeps the state here.
            for(int idx = 0; idx < actors[activeIndex2].actionTimers.length; idx++) {
               if(actors[activeIndex2].actionTimers[idx] == 0 && actors[activeIndex2].stepCount <= 0) {
                  actors[activeIndex2].setAction((byte)13);
                  actors[activeIndex2].stepCount = 0;
                  actors[activeIndex2].targetY = 999;
                  sortUnits(heroes);
               }
               phase = 4;
            }
            break;
         case 4:
            if(Game.players[activeIndex].busy && !exitFlag) {
               phase = 5;
               break;
            }
            pauseTimer++;
            exitFlag = true;
            if(pauseTimer > 20) {
               exitFlag = false;
               pauseTimer = 0;
               phase = 5;
            }
            break;
         case 5:
            // Shows every item slot again and clears the missile fields, so the next launch starts
            // from levelIndex 0.
            if(actors[activeIndex2].busy) {
               actors[activeIndex2].pendingHit = 0;
               for(int idx = 0; idx < itemSlots.length; idx++) {
                  itemSlots[idx].active = true;
               }
               activeIndex2 = -1;
               frameCount = 0;
               phase = 0;
               moveMode = -1;
               levelIndex = 0;
               active2 = true;
               dirty = false;
               confirmed = false;
               setMode((byte)13);
            }
            break;
         default:
            break;
         }
         break;
      case 50:
         switch(phase) {
         case 0:
            phase = 1;
            break;
         case 1:
            moveMode = 1;
            // Step 1 goes on to step 3, which switches the hidden attack effect to animation 8
            // from frame 0.
            attackEffect.frame = (short)0;
            applyCounter();
            phase = 3;
            break;
         case 2:
            attackEffect.looping = false;
            attackEffect.frame = (short)AnimationPlayer.codeC;
            phase = 3;
            break;
         case 3:
            moveMode = 2;
            attackEffect.active = false;
            attackEffect.setSequence((byte)8);
            attackEffect.frame = (short)0;
            phase = 4;
            break;
         case 4:
            // Only a targeted actor is marked on connecting frames; the damage itself is applied
            // in step 5, once damageTimer is back to 0.
            if(attackEffect.getFrameData(0) > 0 && actors[activeIndex2].paused) {
               hitEffect.setSequence((byte)0);
               hitEffect.frame = (short)0;
               actors[activeIndex2].badgeLevel = 10;
               actors[activeIndex2].setAction((byte)7);
            }
            if(attackEffect.finished) {
               moveMode = -1;
               attackEffect.active = false;
               phase = 5;
            }
            break;
         case 5:
            // Moves on only for a targeted actor whose damageTimer is 0; until then the step
            // repeats.
            if(actors[activeIndex2].paused && actors[activeIndex2].badgeLevel == 0) {
               actors[activeIndex2].applyDamage();
               if(actors[activeIndex2].stepCount <= 0) {
                  actors[activeIndex2].setAction((byte)13);
                  actors[activeIndex2].targetY = 999;
                  sortUnits(heroes);
               }
               phase = 6;
            }
            break;
         case 6:
            if(Game.players[activeIndex].busy && !exitFlag) {
               phase = 7;
               break;
            }
            pauseTimer++;
            exitFlag = true;
            if(pauseTimer > 20) {
               exitFlag = false;
               pauseTimer = 0;
               phase = 7;
            }
            break;
         case 7:
            if(actors[activeIndex2].busy) {
               confirmed = false;
               phase = 0;
               setMode((byte)13);
            }
            break;
         default:
            break;
         }
         break;
      case 51:
         switch(phase) {
         case 0:
            // Every actor slot gets a marker at animation 1 from frame 0 before the group skill
            // text; step 0 goes straight to step 3.
            moveMode = 0;
            for(int idx = 0; idx < actors.length; idx++) {
               markers[idx].setSequence((byte)1);
               markers[idx].frame = (short)0;
            }
            hitPoints = 0;
            computeAreaDamage();
            phase = 3;
            break;
         case 1:
            for(int idx = 0; idx < actors.length; idx++) {
               if(actors[idx].paused && markers[idx].getFrameData(0) > 0) {
                  actors[idx].setAction((byte)7);
                  actors[idx].badgeLevel = 10;
                  actorEffects[idx].setSequence((byte)0);
                  actorEffects[idx].frame = (short)0;
                  actors[idx].applyDamage();
               }
            }
            menuMode2 = 1;
            phase = 2;
            break;
         case 2:
            hitPoints = 5;
            pressIndex++;
            for(int idx = 0; idx < actors.length; idx++) {
               markers[idx].frame = (short)(markers[idx].frameSet.frameIndices[markers[idx].sequence].length - 1);
            }
            // Group form of the skill window on pressIndex 10 to 16, with the caster held in phase
            // 6 during it; both outcomes restart every marker, from successStart or failStart, and
            // reset pressIndex to 0.
            if(pressIndex >= 10 && pressIndex <= 16) {
               actionTimer--;
               for(int idx = 0; idx < actors.length; idx++) {
                  Game.players[activeIndex].setAction((byte)6);
                  if(actionTimer < 3) {
                     if(Hero.rollChance()) {
                        confirmed = true;
                        Walker.thirdGlobalFlag = true;
                        actionTimer = 0;
                        pressIndex = 0;
                        for(idx = 0; idx < actors.length; idx++) {
                           markers[idx].setSequence((byte)1);
                           markers[idx].frame = (short)AnimationPlayer.codeE;
                        }
                        phase = 3;
                     }
                  } else if(actionTimer > 2 && Hero.rollChance()) {
                     active2 = false;
                     confirmed = false;
                     Walker.thirdGlobalFlag = false;
                     actionTimer = 0;
                     pressIndex = 0;
                     for(idx = 0; idx < actors.length; idx++) {
                        markers[idx].setSequence((byte)1);
                        markers[idx].frame = (short)AnimationPlayer.codeD;
                     }
                     phase = 3;
                  }
               }
               break;
            }
            if(pressIndex > 16) {
               active2 = false;
               Walker.thirdGlobalFlag = false;
               confirmed = false;
               actionTimer = 0;
               pressIndex = 0;
               for(int idx = 0; idx < actors.length; idx++) {
                  markers[idx].setSequence((byte)1);
                  markers[idx].frame = (short)AnimationPlayer.codeD;
               }
               phase = 3;
            }
            break;
         case 3:
            // For each targeted actor, a connecting marker frame flashes it for 5 frames and sets
            // damageTimer 10; activeIndex2 ends on the last targeted actor.
            for(int idx = 0; idx < actors.length; idx++) {
               if(actors[idx].paused) {
                  activeIndex2 = (short)idx;
                  if(markers[idx].getFrameData(0) > 0) {
                     actors[idx].setAction((byte)7);
                     actorEffects[idx].setSequence((byte)0);
                     actorEffects[idx].frame = (short)0;
                     computeAreaDamage();
                     actors[idx].pendingHit = 5;
                     actors[idx].badgeLevel = 10;
                  }
               }
               // applyDamage() runs for every actor whose marker is done, hiding that marker; any
               // done marker ends the step.
               if(markers[idx].finished) {
                  actors[idx].applyDamage();
                  markers[idx].active = false;
                  phase = 4;
               }
            }
            break;
         case 4:
            Game.players[activeIndex].setAction((byte)4);
            // Beaten checks for every targeted actor with a zero hit slot; the step ends when any
            // such slot is found.
            for(int idx = 0; idx < actors.length; idx++) {
               if(actors[idx].paused) {
                  activeIndex2 = (short)idx;
                  for(int slot = 0; slot < actors[idx].actionTimers.length; slot++) {
                     if(actors[idx].actionTimers[slot] == 0) {
                        if(actors[idx].stepCount <= 0) {
                           actors[idx].setAction((byte)13);
                           actors[idx].targetY = 999;
                           sortUnits(heroes);
                        }
                        phase = 5;
                     }
                  }
               }
            }
            break;
         case 5:
            if(Game.players[activeIndex].busy && !exitFlag) {
               phase = 6;
               break;
            }
            pauseTimer++;
            exitFlag = true;
            if(pauseTimer > 20) {
               pauseTimer = 0;
               exitFlag = false;
               phase = 6;
            }
            break;
         case 6:
            // Waits on the last targeted actor's animation, then clears flashes, markers and
            // window fields for every actor.
            if(actors[activeIndex2].busy) {
               actors[activeIndex2].pendingHit = 0;
               activeIndex2 = -1;
               frameCount = 0;
               difficulty = 1;
               phase = 0;
               moveMode = -1;
               active2 = true;
               for(int idx = 0; idx < actors.length; idx++) {
                  actors[idx].pendingHit = 0;
                  markers[idx].sequence = 0;
                  markers[idx].active = true;
               }
               Walker.thirdGlobalFlag = false;
               actionTimer = 6;
               confirmed = false;
               pressIndex = -1;
               menuMode2 = 0;
               setMode((byte)13);
            }
            break;
         default:
            break;
         }
         break;
      case 52:
         switch(phase) {
         case 0:
            // Above power 120 the actor takes cast phase 6 here and returns to phase 4 in step 2;
            // at 120 or below it keeps its phase.
            if(actors[activeUnit].step > 120) {
               moveMode = 0;
               actors[activeUnit].setAction((byte)6);
            }
            phase = 1;
            break;
         case 1:
            moveMode = 1;
            auraEffect.setSequence((byte)1);
            auraEffect.frame = (short)AnimationPlayer.codeB;
            phase = 2;
            break;
         case 2:
            if(actors[activeUnit].step > 120) {
               actors[activeUnit].setAction((byte)4);
            }
            // Each connecting aura frame hurts the target and adds 1 to hitPoints; once done, the
            // aura restarts from failStart for the second part.
            if(auraEffect.getFrameData(0) > 0) {
               Game.players[selectedIndex].setAction((byte)7);
               hitPoints++;
            }
            if(auraEffect.finished) {
               auraEffect.frame = (short)AnimationPlayer.codeD;
               phase = 3;
            }
            break;
         case 3:
            // Second part: each connecting frame calls computeTargetArea(), sets hitPoints to 5 and
            // effectTimer 10, and calls refreshStatus().
            if(auraEffect.getFrameData(0) > 0) {
               Game.players[selectedIndex].setAction((byte)7);
               computeTargetArea();
               hitPoints = 5;
               Game.players[selectedIndex].hitTimer = 10;
               Game.players[selectedIndex].takeDamage();
            }
            if(auraEffect.finished) {
               moveMode = -1;
               auraEffect.active = false;
               phase = 4;
            }
            break;
         case 4:
            if(Game.players[selectedIndex].busy) {
               if(Game.players[selectedIndex].stepCount <= 0) {
                  Game.players[selectedIndex].setAction((byte)13);
                  Game.players[selectedIndex].targetY = 999;
                  sortUnits(heroes);
                  phase = 5;
               } else {
                  phase = 5;
               }
            }
            break;
         case 5:
            // Power under 120 ends the state at once; 120 or more waits for key 8. An actor at
            // exactly 120 skipped the cast pose in step 0 yet still waits for the key.
            if(actors[activeUnit].step < 120) {
               hitPoints = 0;
               phase = 0;
               activeUnit = -1;
               setMode((byte)13);
               break;
            }
            if(Game.consumeKey(8)) {
               keyState = 0;
               hitPoints = 0;
               phase = 0;
               activeUnit = -1;
               setMode((byte)13);
            }
            break;
         default:
            break;
         }
         break;
      case 53:
         switch(phase) {
         case 0:
            if(actors[activeUnit].step > 12) {
               moveMode = 0;
               actors[activeUnit].setAction((byte)6);
            }
            phase = 1;
            break;
         case 1:
            for(int idx = 0; idx < Game.players.length; idx++) {
               // Every party slot's marker switches to animation 1, but only members not in phase
               // 13 get the castStart frame.
               markers[idx].setSequence((byte)1);
               if(Game.players[idx].getAction() != 13) {
                  markers[idx].frame = (short)AnimationPlayer.codeB;
               }
            }
            moveMode = 1;
            phase = 2;
            break;
         case 2:
            if(actors[activeUnit].step > 12) {
               actors[activeUnit].setAction((byte)4);
            }
            for(int idx = 0; idx < Game.players.length; idx++) {
               if(markers[idx].getFrameData(0) > 0) {
                  Game.players[idx].setAction((byte)7);
                  computeSplash();
                  // colorBuf counts hits per member; the first part ends when any marker is done,
                  // restarting markers from failStart for members not in phase 13.
                  colorBuf[idx]++;
               }
               if(markers[idx].finished) {
                  if(Game.players[idx].getAction() != 13) {
                     markers[idx].frame = (short)AnimationPlayer.codeD;
                  }
                  phase = 3;
               }
            }
            break;
         case 3:
            for(int idx = 0; idx < Game.players.length; idx++) {
               if(markers[idx].getFrameData(0) > 0) {
                  Game.players[idx].setAction((byte)7);
                  // Second part: a connecting frame sets colorBuf to 5 and effectTimer 10; a done
                  // marker is hidden and ends the part.
                  colorBuf[idx] = 5;
                  Game.players[idx].hitTimer = 10;
               }
               if(markers[idx].finished) {
                  moveMode = -1;
                  markers[idx].active = false;
                  phase = 4;
               }
            }
            break;
         case 4:
            for(int idx = 0; idx < Game.players.length; idx++) {
               // refreshStatus() runs for every member and beaten ones get phase 13; step 5
               // follows whenever the party is not empty.
               Game.players[idx].takeDamage();
               if(Game.players[idx].stepCount <= 0) {
                  Game.players[idx].setAction((byte)13);
                  Game.players[idx].targetY = 999;
                  sortUnits(heroes);
               }
               phase = 5;
            }
            break;
         case 5:
            // colorBuf is cleared on every frame of this step, before the power test: under 12
            // ends the state, otherwise key 8 is awaited.
            for(int idx = 0; idx < colorBuf.length; idx++) {
               colorBuf[idx] = 0;
            }
            if(actors[activeUnit].step < 12) {
               phase = 0;
               activeUnit = -1;
               setMode((byte)13);
               break;
            }
            if(Game.consumeKey(8)) {
               keyState = 0;
               phase = 0;
               activeUnit = -1;
               setMode((byte)13);
            }
            break;
         default:
            break;
         }
         break;
      case 55:
         switch(phase) {
         case 0:
            // Above power 12 the actor takes phase 6 first; step 1 follows either way.
            if(actors[activeUnit].step > 12) {
               moveMode = 0;
               actors[activeUnit].setAction((byte)6);
               phase = 1;
               break;
            }
            phase = 1;
            break;
         case 1:
            moveMode = 1;
            // effectId 3000 or 3001 picks animation 8 and 3100 or 3102 picks 16; any other id
            // keeps skillEffect's animation but still calls rollEffect().
            switch(effectId) {
            case 3000:
            case 3001:
               skillEffect.setSequence((byte)8);
               skillEffect.frame = (short)0;
               break;
            case 3100:
            case 3102:
               skillEffect.setSequence((byte)16);
               skillEffect.frame = (short)0;
               break;
            default:
               break;
            }
            rollEffect();
            phase = 2;
            break;
         case 2:
            // Each connecting frame hurts the target and sets effectTimer 10.
            if(skillEffect.getFrameData(0) > 0) {
               Game.players[selectedIndex].setAction((byte)7);
               Game.players[selectedIndex].hitTimer = 10;
            }
            if(skillEffect.finished) {
               moveMode = -1;
               phase = 3;
            }
            break;
         case 3:
            // After the target's animation, refreshStatus() runs and a beaten target gets phase
            // 13; both paths go to step 4, which ends the state.
            if(Game.players[selectedIndex].busy) {
               Game.players[selectedIndex].takeDamage();
               if(Game.players[selectedIndex].stepCount <= 0) {
                  Game.players[selectedIndex].setAction((byte)13);
                  Game.players[selectedIndex].targetY = 999;
                  sortUnits(heroes);
                  phase = 4;
               } else {
                  phase = 4;
               }
            }
            break;
         case 4:
            phase = 0;
            activeUnit = -1;
            setMode((byte)13);
            break;
         default:
            break;
         }
         break;
      case 56:
         switch(phase) {
         case 0:
            phase = 1;
            break;
         case 1:
            // Step 1 starts the attack effect and the magic text, then skips to step 3.
            moveMode = 1;
            attackEffect.frame = (short)0;
            applySkillDamage();
            phase = 3;
            break;
         case 2:
            attackEffect.looping = false;
            attackEffect.frame = (short)AnimationPlayer.codeC;
            phase = 3;
            break;
         case 3:
            moveMode = 2;
            attackEffect.active = false;
            attackEffect.setSequence((byte)8);
            attackEffect.frame = (short)0;
            phase = 4;
            break;
         case 4:
            // On each connecting frame every targeted actor gets hurt phase 7, its own
            // actorEffects entry and damageTimer 10; activeIndex2 ends on the last one.
            if(attackEffect.getFrameData(0) > 0) {
               for(short s = 0; s < actors.length; s++) {
                  if(actors[s].paused) {
                     activeIndex2 = s;
                     actorEffects[s].setSequence((byte)0);
                     actorEffects[s].frame = (short)0;
                     actors[s].badgeLevel = 10;
                     actors[s].setAction((byte)7);
                  }
               }
            }
            // moveMode 3 and the switch back to animation 8 mark the damage stage that follows.
            if(attackEffect.finished) {
               moveMode = 3;
               attackEffect.active = false;
               attackEffect.setSequence((byte)8);
               phase = 5;
            }
            break;
         case 5:
            // Each targeted actor whose damageTimer has reached 0 takes damage and, at speedX 0 or
            // less, phase 13; the step ends in the first frame where any of them does.
            if(attackEffect.finished) {
               for(int idx = 0; idx < actors.length; idx++) {
                  if(actors[idx].paused) {
                     activeIndex2 = (short)idx;
                     if(actors[idx].badgeLevel == 0) {
                        actors[idx].applyDamage();
                        if(actors[idx].stepCount <= 0) {
                           actors[idx].setAction((byte)13);
                           actors[idx].targetY = 999;
                           sortUnits(heroes);
                        }
                        moveMode = -1;
                        attackEffect.active = false;
                        phase = 6;
                     }
                  }
               }
            }
            break;
         case 6:
            if(Game.players[activeIndex].busy && !exitFlag) {
               phase = 7;
               break;
            }
            pauseTimer++;
            exitFlag = true;
            if(pauseTimer > 20) {
               pauseTimer = 0;
               exitFlag = false;
               phase = 7;
            }
            break;
         case 7:
            if(actors[activeIndex2].busy) {
               activeIndex2 = -1;
               confirmed = false;
               phase = 0;
               setMode((byte)13);
            }
            break;
         default:
            break;
         }
         break;
      case 57:
         switch(phase) {
         case 0:
            // Power of 120 or more sets moveMode 0 and cast phase 6 on the actor; step 1 follows
            // in any case.
            if(actors[activeUnit].step >= 120) {
               moveMode = 0;
               if(actors[activeUnit].step != 12) {
                  actors[activeUnit].setAction((byte)6);
               }
            }
            phase = 1;
            break;
         case 1:
            // effectId 3010 or 3011 picks animation 8; 3102, 3110 or 3111 picks 16; other ids keep
            // the current animation.
            switch(effectId) {
            case 3010:
               skillEffect.setSequence((byte)8);
               skillEffect.frame = (short)0;
               break;
            case 3011:
               skillEffect.setSequence((byte)8);
               skillEffect.frame = (short)0;
               break;
            case 3102:
            case 3110:
            case 3111:
               skillEffect.setSequence((byte)16);
               skillEffect.frame = (short)0;
               break;
            default:
               break;
            }
            moveMode = 1;
            phase = 2;
            break;
         case 2:
            if(actors[activeUnit].step > 120) {
               actors[activeUnit].setAction((byte)4);
            }
            for(int idx = 0; idx < Game.players.length; idx++) {
               // On connecting frames only living members, speedX above 0, get hurt phase 7 and
               // effectTimer 10.
               if(skillEffect.getFrameData(0) > 0 && Game.players[idx].stepCount > 0) {
                  Game.players[idx].setAction((byte)7);
                  Game.players[idx].hitTimer = 10;
               }
            }
            if(skillEffect.finished) {
               moveMode = -1;
               phase = 3;
            }
            break;
         case 3:
            for(int idx = 0; idx < Game.players.length; idx++) {
               Game.players[idx].takeDamage();
               if(Game.players[idx].stepCount <= 0) {
                  Game.players[idx].setAction((byte)13);
                  Game.players[idx].targetY = 999;
                  sortUnits(heroes);
               }
               phase = 4;
            }
            break;
         case 4:
            // Same ending as state 52: power under 120 ends at once, otherwise key 8 is awaited.
            if(actors[activeUnit].step < 120) {
               phase = 0;
               activeUnit = -1;
               setMode((byte)13);
               break;
            }
            if(Game.consumeKey(8)) {
               keyState = 0;
               phase = 0;
               activeUnit = -1;
               setMode((byte)13);
            }
            break;
         default:
            break;
         }
         break;
      case 60:
         switch(phase) {
         case 0:
            // Unlike state 49 the slot keeps its current animation and only restarts from frame 0;
            // the launch wait in step 1 is the same.
            initSparks();
            itemSlots[levelIndex].frame = (short)0;
            moveMode = 0;
            phase = 1;
            break;
         case 1:
            frameCount++;
            if(levelIndex != 4 && frameCount <= 10) {
               break;
            }
            dirty = true;
            if(frameCount > 12) {
               phase = 2;
               frameCount = 0;
            }
            break;
         case 2:
            // missiles rise off the top of the screen one after another
            if(currentIndex <= levelIndex) {
               // Each missile rises 60 per frame and is parked at -20 once above the top: from y
               // 150 it goes 90, 30, then -30, which becomes -20. Each gets 4 frames before the
               // next starts.
               missilePos[currentIndex][1] -= 60;
               if(missilePos[currentIndex][1] < 0) {
                  missilePos[currentIndex][1] = -20;
               }
               if(indexHold++ > 2) {
                  currentIndex++;
                  indexHold = 0;
               }
               break;
            }
            // After the last missile, the magic effect starts and damage follows the same pattern
            // as state 56.
            skillEffect.setSequence((byte)16);
            skillEffect.frame = (short)0;
            applySkillDamage();
            moveMode = 1;
            phase = 3;
            break;
         case 3:
            if(skillEffect.getFrameData(0) > 0) {
               for(int idx = 0; idx < actors.length; idx++) {
                  if(actors[idx].paused) {
                     actorEffects[idx].setSequence((byte)0);
                     actorEffects[idx].frame = (short)0;
                     actors[idx].badgeLevel = 10;
                     actors[idx].setAction((byte)7);
                  }
               }
            }
            if(skillEffect.finished) {
               moveMode = -1;
               phase = 4;
            }
            break;
         case 4:
            // activeIndex2 follows the targeted actors, so step 6 waits on the last one.
            for(int idx = 0; idx < actors.length; idx++) {
               if(actors[idx].paused) {
                  activeIndex2 = (short)idx;
                  if(actors[idx].badgeLevel == 0) {
                     actors[idx].applyDamage();
                     if(actors[idx].stepCount <= 0) {
                        actors[idx].setAction((byte)13);
                        actors[idx].targetY = 999;
                        sortUnits(heroes);
                     }
                     phase = 5;
                  }
               }
            }
            break;
         case 5:
            if(Game.players[activeIndex].busy && !exitFlag) {
               phase = 6;
               break;
            }
            pauseTimer++;
            exitFlag = true;
            if(pauseTimer > 20) {
               exitFlag = false;
               pauseTimer = 0;
               phase = 6;
            }
            break;
         case 6:
            if(actors[activeIndex2].busy) {
               // Restores item slots and missile counters, including currentIndex, for the next
               // launch.
               for(int idx = 0; idx < itemSlots.length; idx++) {
                  itemSlots[idx].active = true;
               }
               activeIndex2 = -1;
               frameCount = 0;
               currentIndex = 0;
               phase = 0;
               moveMode = -1;
               levelIndex = 0;
               dirty = false;
               active2 = true;
               confirmed = false;
               setMode((byte)13);
            }
            break;
         default:
            break;
         }
         break;
      case 61:
         // the party runs off the right edge of the screen
         switch(phase) {
         case 0:
            // Every living member starts phase 9; step 1 follows even if none is alive, as long as
            // the party is not empty.
            for(int idx = 0; idx < Game.players.length; idx++) {
               if(Game.players[idx].stepCount > 0) {
                  Game.players[idx].setAction((byte)9);
               }
               phase = 1;
            }
            break;
         case 1:
            for(int idx = 0; idx < Game.players.length; idx++) {
               // Members with a finished animation move 20 right and 30 down per frame; the run
               // ends once any member is more than 20 past Game.screenWidth.
               if(Game.players[idx].busy) {
                  Game.players[idx].setAction((byte)12);
                  Game.players[idx].moveAccum += 20;
                  Game.players[idx].frameTick += 30;
               }
               if(Game.players[idx].moveAccum > Game.screenWidth + 20) {
                  phase = 2;
               }
            }
            break;
         case 2:
            // battleState 99 and reset() close the battle, then mode 0 starts with menuMode
            // 1 and paused cleared.
            Game.phase = 99;
            paused = false;
            menuMode = 1;
            reset();
            phase = 0;
            setMode((byte)0);
            break;
         default:
            break;
         }
         break;
      case 62:
         switch(phase) {
         case 0:
            moveMode = 0;
            Game.players[activeIndex].setAction((byte)6);
            phase = 1;
            break;
         case 1:
            // getSelectedItemId() 3220 or 3230 plays animation 12 from frame 0, and any other id plays
            // animation 8 from altStart; either is held there until the user's animation ends.
            if(getSelectedItemId() != 3220 && getSelectedItemId() != 3230) {
               skillEffect.setSequence((byte)8);
               skillEffect.frame = (short)AnimationPlayer.codeA;
            } else {
               skillEffect.setSequence((byte)12);
               skillEffect.frame = (short)0;
            }
            if(Game.players[activeIndex].busy) {
               Game.players[activeIndex].setAction((byte)4);
               moveMode = 1;
               phase = 2;
            }
            break;
         case 2:
            if(skillEffect.finished) {
               Game.players[selectedIndex].hitTimer = 10;
               moveMode = -1;
               phase = 3;
            }
            break;
         case 3: {
            short code = this.actionCode;
            // After effectTimer runs out, actionCode picks the outcome. 6204 to 6206 call
            // clearStatus() on a living target, 6207 or 6208 also call restoreState(), and 6201 to
            // 6203 only restoreState() on a living target. 6209 or 6210 restore and reset phase,
            // and 6211 also clears status, both even for a beaten target; other codes change
            // nothing.
            if(Game.players[selectedIndex].hitTimer == 0) {
               if(code != 6204 && code != 6205 && code != 6206) {
                  if(code != 6207 && code != 6208) {
                     if(code == 6211) {
                        Game.players[selectedIndex].setAction((byte)4);
                        Game.players[selectedIndex].clearStatuses();
                        Game.players[selectedIndex].heal();
                        // statusTimer is 100 minus getStatusLevel(), so a level of 30 gives 70.
                        Game.players[selectedIndex].targetY = (short)(100 - Game.players[selectedIndex].getDefense());
                     } else if(code != 6209 && code != 6210) {
                        if((code == 6201 || code == 6202 || code == 6203) && Game.players[selectedIndex].stepCount > 0) {
                           Game.players[selectedIndex].heal();
                        }
                     } else {
                        Game.players[selectedIndex].setAction((byte)4);
                        Game.players[selectedIndex].heal();
                        Game.players[selectedIndex].targetY = (short)(100 - Game.players[selectedIndex].getDefense());
                     }
                  } else if(Game.players[selectedIndex].stepCount > 0) {
                     Game.players[selectedIndex].clearStatuses();
                     Game.players[selectedIndex].heal();
                  }
               } else if(Game.players[selectedIndex].stepCount > 0) {
                  Game.players[selectedIndex].clearStatuses();
               }
               phase = 4;
            }
            break;
         }
         case 4:
            // Only a target above 20 percent returns to phase 4; the state then resets actors and
            // effects and hands back to mode 1 in the same frame.
            if(Game.players[selectedIndex].stepCount * 100 / Game.players[selectedIndex].getMaxHealth() > 20) {
               Game.players[selectedIndex].setAction((byte)4);
            }
            phase = 0;
            resetAllActors();
            resetMenuState();
            active = false;
            setMode((byte)1);
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      // Runs after the state step on every call, including the frame in which a state calls
      // setMode.
      processInput();
   }

   /**
    * Heal amount of the single-ally heal (skill 3220, state 42) given to Game.players[selectedIndex]
    * as healStep, which heal() adds once the effect timer is over. Same formula as the party-wide
    * heal 3230 of the command menu: (spell column 2 + skill bonus) times the scale multiplier, plus
    * the scale offset and half the caster's magic; 0 or below becomes 1.
    */
   private void healTarget() {
      short skill = Game.players[activeIndex].secondaryCoords[skillCursor][0];
      int row = findEffectRow(Math.abs(GameData.lookupKeysAlt[skill][1]));
      short amount;
      if((amount = (short)((GameData.lookupKeysAlt[skill][2] + Game.players[activeIndex].getSkillBonus(skillCursor)) * GameData.effectTable[row][GameData.kindSingle] + GameData.effectTable[row][GameData.kindDouble] + (Game.players[activeIndex].getAccuracy() >> 1))) <= 0) {
         amount = 1;
      }
      Game.players[selectedIndex].healStep = amount;
   }
    /*
     * Runs the battle's turn order and input. turnOrder holds every combatant sorted by wait time.
     * pickUnitOrTower takes the first unit not in state 13 and opens either the ally command menu
     * (mode 2) or the enemy step (mode 3), and chooseEnemyAction rolls what an enemy does.
     * processInput switches on the static mode byte: menus move cursors, and confirming an action adds
     * 100 minus speed to the actor's wait time and reinserts it with rotateFrontToMin. Cancelling sets
     * the wait time to zero and restores the front with shiftSelectedToFront, which depends on the
     * nextIndex left by the preceding rotation. Timed presses in the action modes feed AnimationPlayer
     * objects and set damage or effect values, while Game owns the party, key state and pause flag.
     */
    // Battle screen: turn order, command and list menus, and the timed input that decides
    // how hard an action lands.

    /**
     * Slot in Game.levelLimits (the party's display order) of the ally targeted in modes 5 and 18;
     * the enemies of this battle are actors (slice A), and dead ones (stepCount 0) are skipped.
     */
    private static byte partyCursor;
    /**
     * Current screen state; processInput switches on it, and transitions go through setMode.
     */

    /**
     * Decides whether target modes 5 and 18 cycle through Game.levelLimits or through living
     * actors.
     */
    private boolean targetingAllies;
    /**
     * All combatants ordered by wait time, ties by id; the front entry acts next unless it is in
     * state 13.
     */
    public static Walker[] turnOrder;
    /**
     * Marked slot by slot for each combo press in mode 10.
     */
    private static AnimationPlayer hitMeter;
    /**
     * Read once and then stopped by the timed press in modes 50 and 56.
     */
    private static AnimationPlayer timingMeter;
    private static AnimationPlayer[] comboMeters;
    /**
     * Marked on each step press in modes 49 and 60, at indices 1 to 4.
     */
    private static AnimationPlayer[] stepMeters;
    /**
     * One meter per enemy, all marked together on each area combo press in mode 51.
     */
    private static AnimationPlayer[] groupMeters;
    private int[][] cells;
    /**
     * Sub-step inside the current mode; reset to 0 when an action starts, and the press handlers
     * react only in specific phases.
     */

    private int counter;
    /**
     * Result of chooseEnemyAction: 0 leads to mode 7, 1 to mode 12 with effectId loaded, and 2
     * is only stored.
     */
    private int enemyAction;
    private int elapsed;
    private byte stepTimer;
    private int offset;
    private int resultTimer;
    private int tick;
    private int delay;
    /**
     * Slot that rotateFrontToMin moved the front unit into; shiftSelectedToFront reads it to undo
     * that move, so no other rotation may run in between.
     */
    public static int nextIndex;
    /**
     * Countdown in steps of 2 before pickUnitOrTower chooses the next actor; it is set to 12 when
     * a command commits and to 0 when one is cancelled.
     */
    private static int turnDelay;
    /**
     * Index in turnOrder of the unit now acting.
     */
    int currentActor;
    /**
     * Set to 1 when a confirmed skill fails canUseSkill; any cursor move or cancelling the skill
     * list clears it.
     */
    private static int cannotUseFlag;
    private int score;
    private boolean timingDone;
    /**
     * Counts landed combo presses in modes 10 and 51.
     */
    private byte hitsLanded;
    private String[] lines;
    /**
     * Selected entry of the five-entry command ring, 0 to 4 with wrap-around.
     */
    private static byte commandCursor;
    /**
     * Absolute index of the highlighted skill in the active ally's skills array.
     */
    public static byte skillCursor;
    /**
     * Absolute index of the highlighted row in itemList.
     */
    private static byte itemCursor;
    /**
     * Number of list rows shown at once; cursorRow is clamped below it when scrolling down.
     */
    private byte visibleRows = 4;
    /**
     * Index of the first list entry on screen, shared by the skill and item lists and reset when
     * either list is left.
     */
    private static byte scrollTop;
    /**
     * Row of the highlighted entry inside the visible window.
     */
    private static byte cursorRow;
    /**
     * Item chosen in mode 18 or 32; its id range decides the targeting and the effect.
     */
    short itemId;
    private int baseX;
    private int baseY;
    /**
     * Combo presses counted in modes 10 and 51, also the slot passed to markHit, capped at 5.
     */
    private byte comboIndex;
    /**
     * Step presses counted in modes 49 and 60, at most 4.
     */
    private byte stepIndex;
    /**
     * Ring menu animation state: pickUnitOrTower resets radius 90, spin 360 and angle 0 at each
     * ally turn, and cursor moves set the spin to 60 or -60.
     */
    private static int menuAngle;
    private static int menuRadius;
    private static int menuSpin;
    /**
     * Inventory used for indexOfKey, itemKeys6 lookups (6xxx items) and subtractCount.
     */
    private GameData items = GameData.getInstance();
    /**
     * Rows built by buildItemList; its length bounds itemCursor and the scroll window.
     */
    private String[][] itemList;

    // Moves the first unit back to the place its wait time gives it, shifting the others forward.
    private static void rotateFrontToMin(Walker[] units) {
        // The front unit's wait time has just grown. The scan keeps the last index whose wait time
        // is smaller, or equal with a smaller id, so with the rest sorted the front drops behind
        // every unit that acts sooner.
        Walker first = units[0];
        short waitTime = units[0].targetY;
        nextIndex = 0;
        for (short s = 0; s < units.length; s++) {
            if (waitTime > units[s].targetY) {
                nextIndex = s;
            }
            if (waitTime == units[s].targetY && units[0].score > units[s].score) {
                nextIndex = s;
            }
        }
        // Example: wait times 150, 40, 60, 200 give nextIndex 2, so slots 1 and 2 slide down and
        // the old front lands in slot 2, giving 40, 60, 150, 200. With nextIndex 0 the loop body
        // never runs and the order stays.
        for (short s = 0; s < nextIndex; s++) {
            units[s] = units[s + 1];
            if (s == nextIndex - 1) {
                units[nextIndex] = first;
                return;
            }
        }
    }

    // Undoes rotateFrontToMin: brings the unit at nextIndex back to the front.
    private static void shiftSelectedToFront(Walker[] units) {
        // Example: with nextIndex 2, the order 40, 60, 150, 200 becomes 150, 40, 60, 200 again.
        // With nextIndex 0 nothing moves.
        Walker moved = units[nextIndex];
        for (int index = nextIndex; index > 0; index--) {
            units[index] = units[index - 1];
            if (index == 1) {
                units[0] = moved;
                return;
            }
        }
    }

    // Orders units by wait time, ties by id.
    public static void sortUnits(Walker[] units) {
        // Exchange sort: for each slot i1, every later unit that belongs earlier is swapped in.
        // The tie test sees the pair after any swap by the first test, which leaves i2 with the
        // larger wait time, so a pair never swaps twice. Example: (50, id 2), (30, id 1), (50, id
        // 1) becomes (30, id 1), (50, id 1), (50, id 2).
        for (int i1 = 0; i1 < units.length; i1++) {
            for (int i2 = i1 + 1; i2 < units.length; i2++) {
                if (units[i2].targetY < units[i1].targetY) {
                    Walker swap = units[i2];
                    units[i2] = units[i1];
                    units[i1] = swap;
                }
                if (units[i2].targetY == units[i1].targetY && units[i2].score < units[i1].score) {
                    Walker swap = units[i2];
                    units[i2] = units[i1];
                    units[i1] = swap;
                }
            }
        }
    }

    /**
     * Called repeatedly. While turnDelay is positive each call only subtracts 2, so the 12 set
     * after a command costs six calls. After that, the first unit not in state 13 becomes
     * currentActor, and if every unit is in that state currentActor keeps its old value.
     */
    private void pickUnitOrTower() {
        if (turnDelay > 0) {
            turnDelay -= 2;
            return;
        }
        for (short s = 0; s < turnOrder.length; s++) {
            if (turnOrder[s].getAction() != 13) {
                currentActor = s;
                break;
            }
        }
        // Kinds below 3 are party members: the Game.players index is matched by id, the ring
        // animation restarts and the command menu opens. Any other kind is matched by id in
        // enemies and handed to mode 3. An unmatched id leaves the old index in place.
        if (turnOrder[currentActor].score < 3) {
            for (short s = 0; s < Game.players.length; s++) {
                if (turnOrder[currentActor].score == Game.players[s].score) {
                    activeIndex = s;
                }
            }
            Game.players[activeIndex].setVisible(true);
            menuRadius = 90;
            menuSpin = 360;
            menuAngle = 0;
            setMode((byte) 2);
            return;
        }
        for (short s = 0; s < actors.length; s++) {
            if (turnOrder[currentActor].score == actors[s].score) {
                activeUnit = s;
            }
        }
        actors[activeUnit].setVisible(true);
        setMode((byte) 3);
    }

    /**
     * Reads Game's key state and acts on it according to mode: keys 11/2 and 13/8 step a cursor
     * back or forward, 10/4 and 12/6 cycle targets, 14/5 confirm and 18 cancels. Most branches end
     * by clearing keys, so a single press acts only once.
     */
    private void processInput() {
        // Pause is checked before any mode, so it works in every state, and the pause menu always
        // reopens on its first entry.
        if (Game.consumeKey(17)) {
            Game.instance.menuIndex = 0;
            Game.finished = true;
            Game.resetKeys();
            return;
        }
        switch (mode) {
            // Modes 1 and 3 ignore input and drop pending keys.
            case 1:
                Game.resetKeys();
                return;
            case 2:
                if (Game.consumeKey(11) || Game.consumeKey(2)) {
                    // menuSpin takes the sign of the move, so the ring turns the way the cursor
                    // went.
                    menuSpin = 60;
                    if (--commandCursor < 0) {
                        commandCursor = 4;
                    }
                }
                if (Game.consumeKey(13) || Game.consumeKey(8)) {
                    menuSpin = -60;
                    if (++commandCursor > 4) {
                        commandCursor = 0;
                    }
                }
                if (Game.consumeKey(14) || Game.consumeKey(5)) {
                    switch (commandCursor) {
                        case 0:
                            // An attack charges 100 minus speed before the target is chosen, e.g.
                            // speed 30 adds 70, and reinserts the ally into the turn order;
                            // cancelling in mode 4 reverts this.
                            Game.players[activeIndex].targetY += 100 - Game.players[activeIndex].getDefense();
                            rotateFrontToMin(turnOrder);
                            turnDelay = 12;
                            setMode((byte) 4);
                            // The loop leaves activeIndex2 on the highest-index living enemy as the
                            // starting target.
                            for (short s = 0; s < actors.length; s++) {
                                if (actors[s].stepCount > 0) {
                                    activeIndex2 = s;
                                }
                            }
                            setSelected(activeIndex2, 1);
                            break;
                        case 1:
                            // Silenced allies can open neither the skill list nor the item list;
                            // the press then does nothing.
                            if (!Game.players[activeIndex].silenced) {
                                setMode((byte) 30);
                            }
                            break;
                        case 2:
                            if (!Game.players[activeIndex].silenced) {
                                buildItemList();
                                setMode((byte) 32);
                            }
                            break;
                        case 3:
                            // Defending needs no target: the phase restarts and mode 14 runs, with
                            // no wait time added here.
                            Game.players[activeIndex].defending = true;
                            phase = 0;
                            resetAllActors();
                            setMode((byte) 14);
                            break;
                        case 4:
                            // Fleeing is offered only when Game.selectedIndex is not negative: it holds the
                            // map enemy that started the battle, and scripted battles set it to -1.
                            if (Game.selectedIndex >= 0) {
                                setMode((byte) 61);
                            }
                            break;
                        default:
                            break;
                    }
                }
                Game.resetKeys();
                return;
            case 3:
                Game.resetKeys();
                return;
            case 4:
                // Precondition: at least one enemy is alive, or the do-while that skips dead
                // enemies cannot end. Modes 5 and 18 rely on the same rule.
                if (Game.consumeKey(10) || Game.consumeKey(4)) {
                    do {
                        activeIndex2++;
                        if (activeIndex2 >= actors.length) {
                            activeIndex2 = 0;
                        }
                    } while (actors[activeIndex2].stepCount <= 0);
                    setSelected(activeIndex2, 1);
                }
                if (Game.consumeKey(12) || Game.consumeKey(6)) {
                    do {
                        activeIndex2--;
                        if (activeIndex2 < 0) {
                            activeIndex2 = (short) (actors.length - 1);
                        }
                    } while (actors[activeIndex2].stepCount <= 0);
                    setSelected(activeIndex2, 1);
                }
                // Confirming the target starts the attack: actors reset, highlights clear, phase
                // returns to 0 and the ally's command ends before mode 6.
                if (Game.consumeKey(14) || Game.consumeKey(5)) {
                    System.gc();
                    resetAllActors();
                    deselectAll();
                    phase = 0;
                    Game.players[activeIndex].endCommand();
                    setMode((byte) 6);
                }
                // Cancel returns to the command menu with wait time 0. shiftSelectedToFront uses
                // the nextIndex left by the confirm in mode 2 to put the ally back in front, and
                // the pending delay is cleared.
                if (Game.consumeKey(18)) {
                    actors[activeIndex2].setInputLocked(false);
                    Game.players[activeIndex].targetY = 0;
                    shiftSelectedToFront(turnOrder);
                    turnDelay = 0;
                    setMode((byte) 2);
                }
                Game.resetKeys();
                return;
            case 5:
                if (Game.consumeKey(10) || Game.consumeKey(4)) {
                    // Enemy targets step forward through living enemies, while ally targets step
                    // partyCursor backward through partyOrder; both wrap at the ends.
                    if (!targetingAllies) {
                        do {
                            activeIndex2++;
                            if (activeIndex2 >= actors.length) {
                                activeIndex2 = 0;
                            }
                        } while (actors[activeIndex2].stepCount <= 0);
                        setSelected(activeIndex2, 1);
                    } else {
                        if (--partyCursor < 0) {
                            partyCursor = (byte) (Game.levelLimits.length - 1);
                        }
                        selectedIndex = Game.levelLimits[partyCursor];
                        setSelected(selectedIndex, 0);
                    }
                }
                if (Game.consumeKey(12) || Game.consumeKey(6)) {
                    if (!targetingAllies) {
                        do {
                            activeIndex2--;
                            if (activeIndex2 < 0) {
                                activeIndex2 = (short) (actors.length - 1);
                            }
                        } while (actors[activeIndex2].stepCount <= 0);
                        setSelected(activeIndex2, 1);
                    } else {
                        if (++partyCursor >= Game.levelLimits.length) {
                            partyCursor = 0;
                        }
                        selectedIndex = Game.levelLimits[partyCursor];
                        setSelected(selectedIndex, 0);
                    }
                }
                // Single-target skills pay their cost only here, once the target is confirmed;
                // area skills in mode 30 pay when chosen.
                if (Game.consumeKey(14) || Game.consumeKey(5)) {
                    Game.players[activeIndex].consumeEnergy();
                    System.gc();
                    partyCursor = 0;
                    Game.players[activeIndex].resetStep();
                    Game.players[activeIndex].setAction(Game.players[activeIndex].getSkillAction());
                    useSkill();
                }
                // Backing out returns to the skill list, not the command menu, and restores the
                // turn order as mode 4 does.
                if (Game.consumeKey(18)) {
                    if (!targetingAllies) {
                        actors[activeIndex2].setInputLocked(false);
                    } else {
                        Game.players[selectedIndex].setInputLocked(false);
                    }
                    partyCursor = 0;
                    Game.players[activeIndex].targetY = 0;
                    shiftSelectedToFront(turnOrder);
                    turnDelay = 0;
                    setMode((byte) 30);
                }
                Game.resetKeys();
                return;
            case 6:
                if (!Game.consumeKey(14) && !Game.consumeKey(5) || phase != 4 || hitCount >= 4) {
                    break;
                }
                return;
            case 7:
                if (!Game.consumeKey(14) && !Game.consumeKey(5) || phase != 1 || hitCount >= 5) {
                    Game.resetKeys();
                    return;
                }
                return;
            case 8:
                return;
            case 10:
                // In phase 2, each confirm within the first 30 elapsed counts one combo hit, up to
                // five. Each hit raises the target's hitsTaken and hitsLanded, runs applyCounter,
                // and marks hitMeter at comboIndex before comboIndex advances.
                if (!Game.consumeKey(14) && !Game.consumeKey(5)) {
                    break;
                }
                if (phase == 2 && comboIndex < 5 && elapsed < 30) {
                    actors[activeIndex2].turnCount++;
                    hitsLanded++;
                    applyCounter();
                    hitMeter.setSequence((short) comboIndex);
                    comboIndex++;
                }
                // In phase 3, presses are ignored until resultTimer passes 10; only then do they
                // reset commandCursor.
                if (phase == 3 && resultTimer <= 10) {
                    return;
                }
                commandCursor = 0;
                break;
            case 18:
                if (Game.consumeKey(10) || Game.consumeKey(4)) {
                    if (!targetingAllies) {
                        do {
                            activeIndex2++;
                            if (activeIndex2 >= actors.length) {
                                activeIndex2 = 0;
                            }
                        } while (actors[activeIndex2].stepCount <= 0);
                        setSelected(activeIndex2, 1);
                    } else {
                        if (--partyCursor < 0) {
                            partyCursor = (byte) (Game.levelLimits.length - 1);
                        }
                        selectedIndex = Game.levelLimits[partyCursor];
                        setSelected(selectedIndex, 0);
                    }
                }
                if (Game.consumeKey(12) || Game.consumeKey(6)) {
                    if (!targetingAllies) {
                        do {
                            activeIndex2--;
                            if (activeIndex2 < 0) {
                                activeIndex2 = (short) (actors.length - 1);
                            }
                        } while (actors[activeIndex2].stepCount <= 0);
                        setSelected(activeIndex2, 1);
                    } else {
                        if (++partyCursor >= Game.levelLimits.length) {
                            partyCursor = 0;
                        }
                        selectedIndex = Game.levelLimits[partyCursor];
                        setSelected(selectedIndex, 0);
                    }
                }
                // The confirmed item is always consumed. Ids 6201 to 6211 set the targeted ally's
                // effectValue before mode 62, while other ids change no mode here but are still
                // removed and still end the command.
                if (Game.consumeKey(14) || Game.consumeKey(5)) {
                    System.gc();
                    partyCursor = 0;
                    this.itemId = -1;
                    this.itemId = getSelectedItemId();
                    resetAllActors();
                    deselectAll();
                    phase = 0;
                    switch (this.itemId) {
                        case 6201:
                        case 6202:
                        case 6203:
                        case 6204:
                        case 6205:
                        case 6206:
                        case 6207:
                        case 6208:
                        case 6209:
                        case 6210:
                        case 6211:
                            {
                                short index = this.items.indexOfKey(this.itemId);
                                // Six times the absolute value of column 3 of the item's row, cast
                                // to short; a value of 25 or -25 gives 150.
                                short amount = (short) (Math.abs(this.items.itemKeys6[index][3]) * 6);
                                // Only 6209 to 6211 work on an ally at 0 hp or below; any other id
                                // gives such an ally 0.
                                if (Game.players[this.selectedIndex].stepCount <= 0 && this.itemId != 6209 && this.itemId != 6210 && this.itemId != 6211) {
                                    Game.players[this.selectedIndex].healStep = 0;
                                } else {
                                    Game.players[this.selectedIndex].healStep = amount;
                                }
                                setMode((byte) 62);
                                break;
                            }
                        default:
                            break;
                    }
                    // One unit is removed and the list rebuilt whichever branch ran above.
                    this.items.subtractCount(this.itemId, (short) 1);
                    this.buildItemList();
                    Game.players[activeIndex].endCommand();
                }
                // Cancel goes back to the item list, and only the ally branch clears
                // targetingAllies.
                if (Game.consumeKey(18)) {
                    if (!targetingAllies) {
                        actors[activeIndex2].setInputLocked(false);
                    } else {
                        targetingAllies = false;
                        Game.players[selectedIndex].setInputLocked(false);
                    }
                    partyCursor = 0;
                    Game.players[activeIndex].targetY = 0;
                    shiftSelectedToFront(turnOrder);
                    turnDelay = 0;
                    setMode((byte) 32);
                }
                Game.resetKeys();
                return;
            case 30:
                // The list scrolls through a window: cursorRow moves until it reaches an edge,
                // then scrollTop moves instead. Wrapping from the first entry to the last jumps
                // the window to the end and returns at once.
                if (Game.consumeKey(11) || Game.consumeKey(2)) {
                    cannotUseFlag = 0;
                    if (--skillCursor < 0) {
                        skillCursor = (byte) (Game.players[activeIndex].secondaryCoords.length - 1);
                        cursorRow = 3;
                        scrollTop = (byte) (Game.players[activeIndex].secondaryCoords.length - visibleRows);
                        return;
                    }
                    if (--cursorRow < 0) {
                        cursorRow = 0;
                        if (--scrollTop < 0) {
                            scrollTop = 0;
                        }
                    }
                }
                // Example with six skills and visibleRows 4: from index 3 on row 3, down gives
                // index 4 with row 3 and scrollTop 1. The next press gives index 5 with scrollTop
                // clamped to 2, and one more wraps to index 0, row 0, scrollTop 0.
                if (Game.consumeKey(13) || Game.consumeKey(8)) {
                    cannotUseFlag = 0;
                    if (++skillCursor > Game.players[activeIndex].secondaryCoords.length - 1) {
                        skillCursor = 0;
                        cursorRow = 0;
                        scrollTop = 0;
                        return;
                    }
                    if (++cursorRow >= visibleRows) {
                        cursorRow = (byte) (visibleRows - 1);
                        if (++scrollTop >= Game.players[activeIndex].secondaryCoords.length - visibleRows) {
                            scrollTop = (byte) (Game.players[activeIndex].secondaryCoords.length - visibleRows);
                        }
                    }
                }
                if (Game.consumeKey(14) || Game.consumeKey(5)) {
                    // The skill's action id decides how it is aimed; an unusable skill only sets
                    // cannotUseFlag.
                    if (Game.players[activeIndex].hasEnergy()) {
                        switch (getSelectedSkillId()) {
                            // Single-enemy skills start on the highest-index living enemy and wait
                            // for confirmation in mode 5.
                            case 3000:
                            case 3001:
                            case 3100:
                            case 3102:
                            case 3200:
                                this.targetingAllies = false;
                                for (short s = 0; s < actors.length; s++) {
                                    if (actors[s].stepCount > 0) {
                                        this.activeIndex2 = s;
                                    }
                                }
                                setSelected(this.activeIndex2, 1);
                                setMode((byte) 5);
                                break;
                            // Skills on all enemies pay their cost and run at once; activeIndex2 is
                            // still set to a living enemy first.
                            case 3010:
                            case 3011:
                            case 3110:
                            case 3111:
                            case 3210:
                                {
                                    Game.players[activeIndex].consumeEnergy();
                                    for (short s = 0; s < actors.length; s++) {
                                        if (actors[s].stepCount > 0) {
                                            this.activeIndex2 = s;
                                        }
                                    }
                                    setSelected(this.activeIndex2, 1);
                                    resetAllActors();
                                    deselectAll();
                                    Game.players[activeIndex].resetStep();
                                    Game.players[activeIndex].setAction(Game.players[activeIndex].getSkillAction());
                                    this.useSkill();
                                    break;
                                }
                            case 3020:
                            case 3120:
                            case 3220:
                            case 3221:
                                // Single-ally skills preselect a partyOrder slot by the caster's
                                // kind: kind 0 takes slot 1, kind 1 slot 0 and other kinds slot 2.
                                // Slot 0 is used when fewer than two members are listed.
                                this.targetingAllies = true;
                                if (Game.players[activeIndex].score == 0) {
                                    partyCursor = 1;
                                } else if (Game.players[activeIndex].score == 1) {
                                    partyCursor = 0;
                                } else {
                                    partyCursor = 2;
                                }
                                if (Game.levelLimits.length < 2) {
                                    partyCursor = 0;
                                }
                                this.selectedIndex = Game.levelLimits[partyCursor];
                                setSelected(this.selectedIndex, 0);
                                setMode((byte) 5);
                                break;
                            // Party-wide effect: the same amount is given to every party member as
                            // effectValue, then mode 43 plays the caster's action.
                            case 3230:
                                {
                                    Game.players[activeIndex].consumeEnergy();
                                    short skill = Game.players[activeIndex].secondaryCoords[skillCursor][0];
                                    int row = findEffectRow(Math.abs(GameData.lookupKeysAlt[skill][1]));
                                    int powerBonus = Game.players[activeIndex].getAccuracy() >> 1;
                                    short amount;
                                    // The amount is (skill column 2 plus power bonus) times the
                                    // scale multiplier, plus the scale offset and half the magic
                                    // power. For example, 10, 2, 3, 5 and 20 give 12 * 3 + 5 + 10
                                    // = 51, and a result of 0 or below becomes 1.
                                    if ((amount = (short) ((GameData.lookupKeysAlt[skill][2] + Game.players[activeIndex].getSkillBonus(skillCursor))
                                            * GameData.effectTable[row][GameData.kindSingle]
                                            + GameData.effectTable[row][GameData.kindDouble] + powerBonus)) <= 0) {
                                        amount = 1;
                                    }
                                    for (int member = 0; member < Game.players.length; member++) {
                                        Game.players[member].healStep = amount;
                                    }
                                    resetAllActors();
                                    deselectAll();
                                    Game.players[activeIndex].resetStep();
                                    Game.players[activeIndex].setAction(Game.players[activeIndex].getSkillAction());
                                    setMode((byte) 43);
                                    break;
                                }
                            default:
                                break;
                        }
                        // Every usable skill is charged here, even one still waiting for a target
                        // in mode 5, which is why cancelling there restores the order.
                        Game.players[activeIndex].targetY += 100 - Game.players[activeIndex].getDefense();
                        rotateFrontToMin(turnOrder);
                        turnDelay = 12;
                    } else {
                        cannotUseFlag = 1;
                    }
                }
                // Leaving the list resets the scroll window and the failure flag but keeps
                // skillCursor.
                if (Game.consumeKey(18)) {
                    cursorRow = 0;
                    scrollTop = 0;
                    cannotUseFlag = 0;
                    setMode((byte) 2);
                }
                Game.resetKeys();
                return;
            case 32:
                // Same windowed scrolling as the skill list, bounded by itemList's length.
                if (Game.consumeKey(11) || Game.consumeKey(2)) {
                    if (--itemCursor < 0) {
                        itemCursor = (byte) (itemList.length - 1);
                        cursorRow = 3;
                        scrollTop = (byte) (itemList.length - visibleRows);
                        return;
                    }
                    if (--cursorRow < 0) {
                        cursorRow = 0;
                        if (--scrollTop < 0) {
                            scrollTop = 0;
                        }
                    }
                }
                if (Game.consumeKey(13) || Game.consumeKey(8)) {
                    if (++itemCursor > itemList.length - 1) {
                        itemCursor = 0;
                        cursorRow = 0;
                        scrollTop = 0;
                        return;
                    }
                    if (++cursorRow >= visibleRows) {
                        cursorRow = (byte) (visibleRows - 1);
                        if (++scrollTop >= itemList.length - visibleRows) {
                            scrollTop = (byte) (itemList.length - visibleRows);
                        }
                    }
                }
                if (Game.consumeKey(14) || Game.consumeKey(5)) {
                    System.gc();
                    // A confirm on an empty list does nothing.
                    if (itemList.length > 0) {
                        this.itemId = -1;
                        this.itemId = getSelectedItemId();
                        switch (this.itemId) {
                            case 6006:
                            case 6007:
                            case 6008:
                            case 6009:
                            case 6010:
                            case 6011:
                            case 6012:
                            case 6013:
                            case 6014:
                                // Ids 6006 to 6014 aim at an enemy, starting on the highest-index
                                // living one.
                                this.targetingAllies = false;
                                for (short s = 0; s < actors.length; s++) {
                                    if (actors[s].stepCount > 0) {
                                        this.activeIndex2 = s;
                                    }
                                }
                                setSelected(this.activeIndex2, 1);
                                setMode((byte) 18);
                                break;
                            case 6201:
                            case 6202:
                            case 6203:
                            case 6204:
                            case 6205:
                            case 6206:
                            case 6207:
                            case 6208:
                            case 6209:
                            case 6210:
                            case 6211:
                            case 6212:
                            case 6213:
                            case 6214:
                            case 6215:
                            case 6216:
                            case 6217:
                            case 6218:
                            case 6219:
                            case 6220:
                            case 6221:
                            case 6222:
                            case 6223:
                            case 6224:
                                // Ids 6201 to 6224 aim at an ally, with the same kind-based
                                // preselection as ally skills.
                                this.targetingAllies = true;
                                if (Game.players[activeIndex].score == 0) {
                                    partyCursor = 1;
                                } else if (Game.players[activeIndex].score == 1) {
                                    partyCursor = 0;
                                } else {
                                    partyCursor = 2;
                                }
                                if (Game.levelLimits.length < 2) {
                                    partyCursor = 0;
                                }
                                this.selectedIndex = Game.levelLimits[partyCursor];
                                setSelected(this.selectedIndex, 0);
                                setMode((byte) 18);
                                break;
                            case 6301:
                            case 6302:
                                {
                                    // 6301 and 6302 act on the whole party at once. Each member at
                                    // 0 hp or below gets 0 and the rest get six times the absolute
                                    // column 3 value, and the item is removed here because mode 18
                                    // is skipped.
                                    short selectedId = this.itemId;
                                    short index = this.items.indexOfKey((short) selectedId);
                                    short amount = (short) (Math.abs(this.items.itemKeys6[index][3]) * 6);
                                    for (int member = 0; member < Game.players.length; member++) {
                                        if (Game.players[member].stepCount <= 0 && selectedId != 6209 && selectedId != 6210 && selectedId != 6211) {
                                            Game.players[member].healStep = 0;
                                        } else {
                                            Game.players[member].healStep = amount;
                                        }
                                    }
                                    resetAllActors();
                                    deselectAll();
                                    setMode((byte) 43);
                                    this.items.subtractCount(this.itemId, (short) 1);
                                    this.buildItemList();
                                    break;
                                }
                            default:
                                break;
                        }
                        // Any confirm on a non-empty list charges 100 minus speed and reorders
                        // turnOrder, as in the skill list.
                        Game.players[activeIndex].targetY += 100 - Game.players[activeIndex].getDefense();
                        rotateFrontToMin(turnOrder);
                        turnDelay = 12;
                    }
                }
                if (Game.consumeKey(18)) {
                    cursorRow = 0;
                    scrollTop = 0;
                    setMode((byte) 2);
                }
                Game.resetKeys();
                return;
            case 49:
            case 60:
                // In phase 1, each confirm advances stepIndex before marking, so stepMeters 1 to 4
                // are marked and stepTimer restarts; commandCursor resets on every press.
                if (!Game.consumeKey(14) && !Game.consumeKey(5)) {
                    break;
                }
                if (phase == 1 && stepIndex < 4) {
                    stepIndex++;
                    stepMeters[stepIndex].setSequence((short) 0);
                    stepTimer = 0;
                }
                commandCursor = 0;
                return;
            case 50:
            case 56:
                if (!Game.consumeKey(14) && !Game.consumeKey(5)) {
                    break;
                }
                // timingDone lets only the first press in phase 2 count, and stopping timingMeter
                // freezes its position.
                if (phase == 2 && !timingDone) {
                    AnimationPlayer.categorize(timingMeter.getFrame());
                    if (mode == 50) {
                        // Mode 50 rates the meter with rateTiming and scales calcDamage; mode 56
                        // uses rateMagicTiming and applySkillDamage.
                        AnimationPlayer.setMode((byte) AnimationPlayer.categorize(timingMeter.getFrame()));
                        short damage = (short) calcDamage();
                        try {
                            actors[this.activeIndex2].step = 0;
                            // Rolls 0 to 4 leave pendingDamage at 0, a 5% miss. Otherwise rating 0
                            // halves the damage, 1 keeps it and 2 multiplies it by 1.5, so 41
                            // becomes 20, 41 or 61 after integer division.
                            if (GameUtils.randomBelow(100) >= 5) {
                                switch (AnimationPlayer.getMode()) {
                                    case 0:
                                        actors[this.activeIndex2].step = (short) (damage * 5 / 10);
                                        break;
                                    case 1:
                                        actors[this.activeIndex2].step = (short) (damage * 10 / 10);
                                        break;
                                    case 2:
                                        actors[this.activeIndex2].step = (short) (damage * 15 / 10);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } catch (Exception ignored) {}
                    } else {
                        AnimationPlayer.setMode((byte) AnimationPlayer.categorizeAlt(timingMeter.getFrame()));
                        applySkillDamage();
                    }
                    timingMeter.paused = true;
                    timingDone = true;
                }
                commandCursor = 0;
                System.gc();
                return;
            case 51:
                if (!Game.consumeKey(14) && !Game.consumeKey(5)) {
                    break;
                }
                // Area combo: in phase 1, up to five presses within elapsed below 30 each run
                // computeAreaDamage. Each press also counts a hit on every enemy in the array and
                // marks that enemy's meter at comboIndex, so groupMeters needs one entry per
                // enemy.
                if (phase == 1 && comboIndex < 5 && elapsed < 30) {
                    hitsLanded++;
                    computeAreaDamage();
                    for (int index = 0; index < actors.length; index++) {
                        actors[index].turnCount++;
                        groupMeters[index].setSequence((short) comboIndex);
                    }
                    comboIndex++;
                }
                // As in mode 10, phase 2 presses are ignored until resultTimer passes 10.
                if (phase == 2 && resultTimer <= 10) {
                    return;
                }
                commandCursor = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Decides an enemy's move from one roll of 0 to 99 against column 15 of its unitStats row (findUnitIndex).
     */
    private void chooseEnemyAction() {
        Unit unit = actors[activeUnit];
        int roll = GameUtils.randomBelow(100);
        short chance;
        int action;
        // Tens digit: chance of action 1, units digit: chance of acting at all, both in steps of 10%.
        if ((chance = unitStats[unit.findUnitIndex()][15]) >= 0) {
            // Example: 37 acts on rolls below 70, choosing action 1 below 30, 2 from 30 to 69, and
            // 0 at 70 or more. A value of 40 has no units digit, so rolls below 40 give 1 and the
            // rest 0, and negative values always give 0.
            if (chance % 10 == 0) {
                action = roll < chance / 10 * 10 ? 1 : 0;
            } else if (roll < chance % 10 * 10) {
                action = roll < chance / 10 * 10 ? 1 : 2;
            } else {
                action = 0;
            }
        } else {
            action = 0;
        }
        enemyAction = action;
        // Both actions pick the ally target from the enemy's behavior. Action 0 clears the enemy's
        // active flag and goes to mode 7, while action 1 keeps it and loads the skill from column
        // 19 before mode 12. Action 2 stays only in enemyAction.
        switch (enemyAction) {
            case 0:
                selectedIndex = actors[activeUnit].pickTarget(actors[activeUnit].rollDrop());
                actors[activeUnit].setVisible(false);
                setMode((byte) 7);
                return;
            case 1:
                selectedIndex = actors[activeUnit].pickTarget(actors[activeUnit].rollDrop());
                effectId = unitStats[actors[activeUnit].findUnitIndex()][19];
                setMode((byte) 12);
                break;
            default:
                break;
        }
    }
    /*
     * Draws a banner overlay on a battle screen and computes combat damage between the party in
     * Game.players and the enemy actors in the static actors array. Every damage routine reads the
     * same selection state: activeIndex is the acting party member, activeIndex2 the targeted actor,
     * selectedIndex the party member being hit, activeUnit the acting actor, skillCursor the chosen entry
     * of the attacker's path, and effectId the enemy's order id. That state must be set before a
     * routine runs, because the routines read it directly and take no arguments. Results go into
     * actors[].step for hits on enemies and into party[].healStep for hits on the party. checkAllReady
     * sets paused, allDone and Game.phase from the status of both sides.
     */
    /**
     * A Canvas that also implements Runnable. The members below hold battle state as fields, and most
     * of it is static, so it is shared by every instance.
     */

    /**
     * The enemy side. actors is Unit[]; Unit
     * is a Walker subtype. Each entry's step field receives the damage the party deals to it.
     */

    /**
     * drawMarkers compares this with 6, 7, 10 and 51 to decide which overlay block may run.
     */

    /**
     * Combined with mode to form the windows in drawMarkers, for example phase 3 to 5 when mode is
     * 6.
     */

    /**
     * Index into Game.players of the member that receives damage in rollEffect, applyEffect,
     * calcBaseDamage and computeTargetArea.
     */

    /**
     * Index into actors of the single enemy hit by attackEnemy, calcDamage, applyCounter and
     * applyRecoil.
     */

    /**
     * Index into Game.players of the attacker, whose attack, level value, best slot and path
     * feed every party-side damage formula.
     */

    /**
     * Index into actors of the enemy whose getBonusType decides the multipliers when the party
     * is hit.
     */

    /**
     * drawMarkers requires at least 2 in mode 6 and at least 5 in mode 7 before it draws.
     */

    /**
     * drawMarkers requires this to be at least 10, which already implies the separate
     * greater-than-zero test.
     */

    /**
     * Converted by GameData.findLookupAltIndex into a row of GameData.lookupKeysAlt for enemy-side damage.
     */

    /**
     * Selects the case in drawMarkers. Values 0 to 3 are used in every block, and 4 and 5 only in
     * the mode 10 or 51 block.
     */

    /**
     * In cases 4 and 5 of drawMarkers the banner is drawn only while this is false.
     */

    /**
     * Set by checkAllReady: true only when every party member reports status 13.
     */

    /**
     * Column into the attacker's path array. path[skillCursor][0] is the GameData.lookupKeysAlt row used
     * for skill damage.
     */

    /**
     * applySkillDamage compares this with 3, and applyRecoil scales damage for values 0 to 4.
     */


    /**
     * unitStats2 (hero table) is indexed by a party member's state (role); attackEnemy reads
     * column 6 as the attacker's hit bonus. unitStats (enemy table) is indexed by an actor's
     * findUnitIndex(). Column 6 lowers the hit chance, columns 3 and 4 form defence, column 0
     * chooses the resistance path, and columns 9 to 11 hold resistances.
     */


    /**
     * Draws the whole bannerImage with its top-left corner at (x, y) when one of three mode and
     * phase windows is open. Each window is tested on its own, so more than one can draw in the
     * same call.
     */
    private void drawMarkers(Graphics graphics, int x, int y) {
        // In the first two blocks, case 0 draws only when the block's Walker flag is true. In
        // cases 1 to 3 both branches make the same full-image call, so the banner is drawn
        // whatever the flag is.
        if ((mode == 6) && ((phase > 2) && (phase < 6)) && (attackTick >= 2)) {
            switch (actionTimer) {
                case 0:
                    if (Walker.firstGlobalFlag) {
                        drawClipped(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    }

                    break;
                case 1:
                    // Sets the current color to 65280 before drawing. The drawClippedImage call
                    // that follows may rely on it.
                    graphics.setColor(65280);
                    if (!Walker.firstGlobalFlag) {
                        drawClipped(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    } else {
                        drawClipped(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    }
                    break;
                case 2:
                    graphics.setColor(65280);
                    if (!Walker.firstGlobalFlag) {
                        drawClipped(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    } else {
                        drawClipped(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    }
                    break;
                case 3:
                    if (!Walker.firstGlobalFlag) {
                        drawClipped(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    } else {
                        drawClipped(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    }
                    break;
            }
        }
        // Same pattern as the block above, but this one is gated by Walker.firstGlobalFlag, phases 1 to 2
        // and an attackTick of at least 5.
        if ((mode == 7) && ((phase > 0) && (phase < 3)) && (attackTick >= 5)) {
            switch (actionTimer) {
                case 0:
                    if (Walker.firstGlobalFlag) {
                        drawClipped(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    }

                    break;
                case 1:
                    graphics.setColor(65280);
                    if (!Walker.firstGlobalFlag) {
                        drawClipped(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    } else {
                        drawClipped(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    }
                    break;
                case 2:
                    graphics.setColor(65280);
                    if (!Walker.firstGlobalFlag) {
                        drawClipped(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    } else {
                        drawClipped(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    }
                    break;
                case 3:
                    if (!Walker.firstGlobalFlag) {
                        drawClipped(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    } else {
                        drawClipped(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    }
                    break;
            }
        }
        // Needs mode 10 or 51, menuMode2 equal to 1, active2 set and pressIndex at least 10.
        if (((mode == 10) || (mode == 51))
                && (menuMode2 == 1)
                && (active2)
                && (pressIndex > 0)
                && (pressIndex >= 10)) {
            // Cases 0 to 3 follow the same pattern with Walker.thirdGlobalFlag. Cases 4 and 5 instead
            // draw only while confirmed is false and then leave the method.
            switch (actionTimer) {
                case 0:
                    if (Walker.thirdGlobalFlag) {
                        drawClipped(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    }
                    break;
                case 1:
                    if (!Walker.thirdGlobalFlag) {
                        drawClipped(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    } else {
                        drawClipped(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    }
                    break;
                case 2:
                    if (!Walker.thirdGlobalFlag) {
                        drawClipped(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    } else {
                        drawClipped(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    }
                    break;
                case 3:
                    if (!Walker.thirdGlobalFlag) {
                        drawClipped(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    } else {
                        drawClipped(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    }
                    break;
                case 4:
                    graphics.setColor(65280);
                    if (!confirmed) {
                        drawClipped(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                        return;
                    }
                    break;
                case 5:
                    graphics.setColor(65280);
                    if (!confirmed) {
                        drawClipped(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * Calls setActive(false) on every party member and then on every actor. It assumes neither
     * array and none of their entries is null.
     */
    private static void resetAllActors() {
        for (short i = 0; i < Game.players.length; i = (short)(i + 1)) {
            Game.players[i].setVisible(false);
        }
        for (short i = 0; i < actors.length; i = (short)(i + 1)) {
            actors[i].setVisible(false);
        }
    }

    /**
     * Calls setEnabled(false) on every member of both sides. setSelected does the same for one
     * side only.
     */
    private static void deselectAll() {
        for (short i = 0; i < Game.players.length; i = (short)(i + 1)) {
            Game.players[i].setInputLocked(false);
        }
        for (short i = 0; i < actors.length; i = (short)(i + 1)) {
            actors[i].setInputLocked(false);
        }
    }

    // side 0 selects a party member, any other side selects an actor
    private static void setSelected(int index, int side) {
        // Clears the whole chosen side before enabling one entry. An index outside that side's
        // array therefore leaves nothing enabled on it, for example index 5 with a party of 4. Any
        // exception, such as from a null entry, is discarded and the call returns quietly.
        try {
            if (side == 0) {
                for (short i = 0; i < Game.players.length; i = (short)(i + 1)) {
                    Game.players[i].setInputLocked(false);
                }

                if ((index < 0) || (index >= Game.players.length)) return;
                Game.players[index].setInputLocked(true);

                return;
            }

            for (short i = 0; i < actors.length; i = (short)(i + 1)) {
                actors[i].setInputLocked(false);
            }

            if ((index < 0) || (index >= actors.length)) return;
            actors[index].setInputLocked(true);
        } catch (Exception e) {
        }
    }

    /**
     * Resolves a party member's normal attack on actors[activeIndex2] and writes the result into
     * that actor's step field, which stays 0 on a miss.
     */
    private void attackEnemy() {
        int i = 0;
        // Cleared first, so a miss leaves 0 rather than the previous hit's value.
        actors[this.activeIndex2].step = 0;

        // The hit threshold is 85 plus the attacker's unitStats2 bonus minus the target's
        // unitStats penalty. For example, 85 + 5 - 10 = 80 hits whenever GameUtils.randomBelow(100)
        // returns less than 80. Walker.firstGlobalFlag makes every attack hit.
        if ((GameUtils.randomBelow(100) <
                (85 + unitStats2[Game.players[activeIndex].state]
                        [6] - unitStats[actors[this.activeIndex2].findUnitIndex()]
                [6])) || (Walker.firstGlobalFlag)) {
            short s1 = (short)Game.players[activeIndex].getDamage();

            Unit target = actors[this.activeIndex2];
            // Defence is the target's unitStats column 3 times its level, plus column 4. For
            // example, 4 * 3 + 8 = 20.
            short s2 = (short)(unitStats[target.findUnitIndex()][3] * target.lastDirection + unitStats[target.findUnitIndex()][4]);

            // The attacker's level value is added as a percentage bonus in the formula below.
            short s3 = (short)Game.players[activeIndex].getBranchLevel();

            // resistance of the target against the attacker's kind
            {
                if ( unitStats[actors[this.activeIndex2].findUnitIndex()][0] == 14) {
                    int[] tmp = actors[this.activeIndex2].dirWeights;
                    if (Game.players[activeIndex].getSortKey() == 0) {
                        i = tmp[2];
                    } else {
                        if (Game.players[activeIndex].getSortKey() == 1) {
                            i = tmp[0];
                        } else  if (Game.players[activeIndex].getSortKey() == 2) {
                            i = tmp[1];
                        }
                    }
                } else {
                    // Attacker kind 0 reads resistance column 11, kind 1 reads column 9, kind 2
                    // reads column 10, and any other kind has no resistance.
                    i = (Game.players[activeIndex].getSortKey() == 0) ? unitStats[actors[this.activeIndex2].findUnitIndex()][11]
                            :
                            (Game.players[activeIndex].getSortKey() == 1) ? unitStats[actors[this.activeIndex2].findUnitIndex()][9]
                                    :
                                    (Game.players[activeIndex].getSortKey() == 2) ? unitStats[actors[this.activeIndex2].findUnitIndex()][10]
                                            : 0;
                }

            }


            short s4;
            // Damage is (attack minus defence) times (100 + level value - resistance) percent,
            // plus 0 to 2 before dividing by 100, with a floor of 1. For example, attack 50,
            // defence 20, level value 10, resistance 30 and a roll of 1 give (30 * 80 + 1) / 100 =
            // 24.
            if ((s4 = (short)(((s1 - s2) * (100 + s3 - (short)i) + GameUtils.randomRangeSum(0, 2)) / 100)) <= 0) {
                s4 = 1;
            }

            // On a critical (timed) hit, Walker.firstGlobalFlag, damage is raised by half, so 24 becomes 36.
            if (Walker.firstGlobalFlag) {
                actors[this.activeIndex2].step = (short)(s4 * 3 / 2);
            }

            // getBranch2Level acts here as a percent chance of a 2.5x hit, for example 24 becoming 60. It
            // applies only on a critical hit and also sets Walker.secondGlobalFlag.
            int j = Game.players[activeIndex].getBranch2Level();
            if ((GameUtils.randomBelow(100) < j) && (Walker.firstGlobalFlag)) {
                Walker.secondGlobalFlag = true;
                actors[this.activeIndex2].step = (short)(s4 * 5 / 2);
            }

            // Returning here keeps the boosted value. If Walker.secondGlobalFlag is already true while
            // the critical flag is off, the method also returns here and power stays 0.
            if ((Walker.firstGlobalFlag) || (Walker.secondGlobalFlag)) {
                return;
            }
            actors[this.activeIndex2].step = s4;
        }
    }

    /**
     * Computes the attacker's skill value aimed at party member selectedIndex. It has no type
     * multiplier.
     */
    private void computeTargetArea() {
        int i = 0;
        int j = Game.players[activeIndex].secondaryCoords[skillCursor][0];
        // The order's id, taken as an absolute value, is turned into a row of GameData.effectTable by
        // findEffectRow.
        int indx = findEffectRow(Math.abs(GameData.lookupKeysAlt[j][1]));


        // Half the attacker's attack is added as a flat bonus. Attack 21 gives 10 because the
        // shift rounds down.
        int k = Game.players[activeIndex].getDamage() >> 1;

        // (order level + skill level) * main reward + sub reward + half attack. For example, (2 +
        // 1) * 10 + 5 + 10 = 45.
        short s = (short)((GameData.lookupKeysAlt[j][2] + Game.players[activeIndex].getSkillBonus(skillCursor)) * GameData.effectTable[indx][GameData.kindSingle] + GameData.effectTable[indx][GameData.kindDouble] + k);

        // A result that is zero or negative, including one that wrapped when cast to short, is
        // raised to 1.
        if (s <= 0) s = 1;

        // Members with no hit points left keep their previous damage value.
        if (Game.players[this.selectedIndex].stepCount > 0)
            Game.players[this.selectedIndex].healStep = s;
    }

    /**
     * Applies the chosen path skill to every actor in turn and stores each result as that actor's
     * power.
     */
    private void computeAreaDamage() {
        int i = 0;


        int j = Game.players[activeIndex].secondaryCoords[skillCursor][0];
        int k = findEffectRow(Math.abs(GameData.lookupKeysAlt[j][1]));
        int m = Game.players[activeIndex].getBestBranch();

        short s1 = (short)(Game.players[activeIndex].getDamage() >> 1);
        try {
            // The try block discards any exception, so a bad index stops the loop quietly and
            // leaves the remaining actors as they were.
            for (short s2 = 0; s2 < actors.length; s2 = (short)(s2 + 1)) {
                actors[s2].step = 0;
                // A failed Unit.rollChance ends the whole loop. The actor at this position
                // keeps the 0 it was just given, and later actors are neither reset nor updated in
                // this call.
                if (!Unit.rollChance())
                    break;
                // Same base as computeTargetArea, but half attack is added on the next line and
                // there is no floor of 1.
                i = (short)((GameData.lookupKeysAlt[j][2] + Game.players[activeIndex].getSkillBonus(skillCursor)) * GameData.effectTable[k][GameData.kindSingle] + GameData.effectTable[k][GameData.kindDouble]);

                i += s1;

                // The attacker's best slot is compared with the target's attack type. The matching
                // pairs give 100, and the pairs 0 against 1, 1 against 2 and 2 against 0 give 150.
                // The reverse pairs give 50. The level value is added to that percentage, so base
                // 45, level value 10 and the 150 pair give 45 * 160 / 100 = 72.
                switch (m) {
                    case 0:
                        switch (actors[s2].getBonusType()) {
                            case 0:
                                i = (short)i * (100 + Game.players[activeIndex].getBranchLevel()) / 100;
                                break;
                            case 1:
                                i = (short)i * (150 + Game.players[activeIndex].getBranchLevel()) / 100;
                                break;
                            case 2:
                                i = (short)i * (50 + Game.players[activeIndex].getBranchLevel()) / 100;
                        }


                        break;
                    case 1:
                        switch (actors[s2].getBonusType()) {
                            case 0:
                                i = (short)i * (50 + Game.players[activeIndex].getBranchLevel()) / 100;
                                break;
                            case 1:
                                i = (short)i * (100 + Game.players[activeIndex].getBranchLevel()) / 100;
                                break;
                            case 2:
                                i = (short)i * (150 + Game.players[activeIndex].getBranchLevel()) / 100;
                        }

                        break;
                    case 2:
                        switch (actors[s2].getBonusType()) {
                            case 0:
                                i = (short)i * (150 + Game.players[activeIndex].getBranchLevel()) / 100;
                                break;
                            case 1:
                                i = (short)i * (50 + Game.players[activeIndex].getBranchLevel()) / 100;
                                break;
                            case 2:
                                i = (short)i * (100 + Game.players[activeIndex].getBranchLevel()) / 100;
                        }

                }


                // The cast to short can wrap very large values. A type outside 0 to 2 leaves the
                // unscaled base.
                actors[s2].step = (short)i;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Computes the damage that actors[activeUnit]'s order, found through effectId, deals to each
     * party member. Results are written into party[m].healStep.
     */
    private void calcAreaDamage() {
        int i = 0;

        short s = (short)GameData.findLookupAltIndex(this.effectId);
        // Unlike the party-side routines, this uses the absolute order id directly as the rewards
        // row, without findEffectRow.
        int j = Math.abs(GameData.lookupKeysAlt[s][1]);

        int k = actors[activeUnit].getBonusType();
        for (int m = 0; m < Game.players.length; m++) {
            Game.players[m].healStep = 0;
            // A failed Hero.rollChance ends the loop. Members after this one keep whatever damage they
            // had before.
            if (!Hero.rollChance())
                break;
            // The base is (order level + 1) * main reward + sub reward. There is no attack or
            // level bonus.
            i = (short)((GameData.lookupKeysAlt[s][2] + 1) * GameData.effectTable[j][GameData.kindSingle] + GameData.effectTable[j][GameData.kindDouble]);

            // The same 150, 100 and 50 percent pairs as the party-side table, but with the actor's
            // type against the member's best slot and no level bonus. For example, base 40, type 1
            // and slot 2 give 60.
            switch (k) {
                case 0:
                    switch (Game.players[m].getBestBranch()) {
                        case 0:
                            Game.players[m].healStep = (short)i * 100 / 100;
                            break;
                        case 1:
                            Game.players[m].healStep = (short)i * 150 / 100;
                            break;
                        case 2:
                            Game.players[m].healStep = (short)i * 50 / 100;
                    }

                    break;
                case 1:
                    switch (Game.players[m].getBestBranch()) {
                        case 0:
                            Game.players[m].healStep = (short)i * 50 / 100;
                            break;
                        case 1:
                            Game.players[m].healStep = (short)i * 100 / 100;
                            break;
                        case 2:
                            Game.players[m].healStep = (short)i * 150 / 100;
                    }

                    break;
                case 2:
                    switch (Game.players[m].getBestBranch()) {
                        case 0:
                            Game.players[m].healStep = (short)i * 150 / 100;
                            break;
                        case 1:
                            Game.players[m].healStep = (short)i * 50 / 100;
                            break;
                        case 2:
                            Game.players[m].healStep = (short)i * 100 / 100;
                    }

            }

        }
    }

    /**
     * Single-target version for party member selectedIndex. It returns the stored damage, which is
     * 0 on a miss.
     */
    private int rollEffect() {
        short i = (short)calcBaseDamage();
        Game.players[this.selectedIndex].healStep = 0;
        // Fails only when the roll is below 5. The multiply by 10 and divide by 10 leaves the
        // value unchanged.
        if (GameUtils.randomBelow(100) >= 5) {
            Game.players[this.selectedIndex].healStep = (short)(i * 10 / 10);
        }

        return Game.players[this.selectedIndex].healStep;
    }

    /**
     * Same as calcAreaDamage except for the miss test: it uses a plain GameUtils.randomBelow(100)
     * below 5, and the result is written after the type switch.
     */
    private void computeSplash() {
        int i = 0;

        short s1 = (short)GameData.findLookupAltIndex(effectId);
        int j = Math.abs(GameData.lookupKeysAlt[s1][1]);

        int k = actors[activeUnit].getBonusType();
        for (int m = 0; m < Game.players.length; m++) {
            Game.players[m].healStep = 0;
            // A miss ends the loop. Members after this one keep their earlier damage.
            if (GameUtils.randomBelow(100) < 5) break;
            i = (short)((GameData.lookupKeysAlt[s1][2] + 1) * GameData.effectTable[j][GameData.kindSingle] + GameData.effectTable[j][GameData.kindDouble]);
            switch (k) {
                case 0:
                    switch (Game.players[m].getBestBranch()) {
                        case 0:
                            i = (short)i * 100 / 100;
                            break;
                        case 1:
                            i = (short)i * 150 / 100;
                            break;
                        case 2:
                            i = (short)i * 50 / 100;
                    }


                    break;
                case 1:
                    switch (Game.players[m].getBestBranch()) {
                        case 0:
                            i = (short)i * 50 / 100;
                            break;
                        case 1:
                            i = (short)i * 100 / 100;
                            break;
                        case 2:
                            i = (short)i * 150 / 100;
                    }

                    break;
                case 2:
                    switch (Game.players[m].getBestBranch()) {
                        case 0:
                            i = (short)i * 150 / 100;
                            break;
                        case 1:
                            i = (short)i * 50 / 100;
                            break;
                        case 2:
                            i = (short)i * 100 / 100;
                    }

            }

            // If the type or slot is outside 0 to 2, the unscaled base is stored.
            Game.players[m].healStep = (short)i;
        }
    }

    /**
     * Same result as rollEffect, but the value is not returned.
     */
    private void applyEffect() {
        short s = (short)calcBaseDamage();
        Game.players[this.selectedIndex].healStep = 0;
        if (GameUtils.randomBelow(100) >= 5) {
            Game.players[this.selectedIndex].healStep = s;
        }
    }

    /**
     * Applies calcDamage to actors[activeIndex2], with a miss when the roll is below 5.
     */
    private void applyCounter() {
        // This call is outside the try, so an exception from it reaches the caller, unlike the
        // assignments below.
        short s = (short)calcDamage();

        try {
            actors[this.activeIndex2].step = 0;
            if (GameUtils.randomBelow(100) < 5) {
                return;
            }
            actors[this.activeIndex2].step = s;
        } catch (Exception e) {
        }
    }

    /**
     * Applies a path skill to every actor, with the same base and type table as computeAreaDamage,
     * then scales the result by skill id.
     */
    private void applySkillDamage() {
        int i = 0;


        int j = Game.players[activeIndex].secondaryCoords[skillCursor][0];

        // Column 0 of the order row is the skill id that the final switch tests.
        int slot = GameData.lookupKeysAlt[j][0];

        int k = findEffectRow(Math.abs(GameData.lookupKeysAlt[j][1]));


        int m = Game.players[activeIndex].getBestBranch();
        int n = Game.players[activeIndex].getDamage() >> 1;
        try {
            for (short s1 = 0; s1 <  actors.length; s1 = (short)(s1 + 1)) {
                actors[s1].step = 0;
                // Here a failed roll skips only this actor, which keeps power 0, and the loop goes
                // on to the next one. computeAreaDamage stops at the same point instead.
                if (!Unit.rollChance())
                    continue;
                // Half attack is already part of this base, so the type table scales it too.
                i = (short)((GameData.lookupKeysAlt[j][2] + Game.players[activeIndex].getSkillBonus(skillCursor)) * GameData.effectTable[k][GameData.kindSingle] + GameData.effectTable[k][GameData.kindDouble] + n);



                switch (m) {
                    case 0:
                        switch (actors[s1].getBonusType()) {
                            case 0:
                                i = (short)i * (100 + Game.players[activeIndex].getBranchLevel()) / 100;
                                break;
                            case 1:
                                i = (short)i * (150 + Game.players[activeIndex].getBranchLevel()) / 100;
                                break;
                            case 2:
                                i = (short)i * (50 + Game.players[activeIndex].getBranchLevel()) / 100;
                        }


                        break;
                    case 1:
                        switch (actors[s1].getBonusType()) {
                            case 0:
                                i = (short)i * (50 + Game.players[activeIndex].getBranchLevel()) / 100;
                                break;
                            case 1:
                                i = (short)i * (100 + Game.players[activeIndex].getBranchLevel()) / 100;
                                break;
                            case 2:
                                i = (short)i * (150 + Game.players[activeIndex].getBranchLevel()) / 100;
                        }

                        break;
                    case 2:
                        switch (actors[s1].getBonusType()) {
                            case 0:
                                i = (short)i * (150 + Game.players[activeIndex].getBranchLevel()) / 100;
                                break;
                            case 1:
                                i = (short)i * (50 + Game.players[activeIndex].getBranchLevel()) / 100;
                                break;
                            case 2:
                                i = (short)i * (100 + Game.players[activeIndex].getBranchLevel()) / 100;
                        }

                }



                // some skills scale the damage by 0.8 or 1.2
                switch (slot) {

                    // Only the four ids in this switch ever write power. For any other skill id
                    // every actor is left at 0.
                    case 3010:
                    case 3011:
                        // AnimationPlayer mode 0 gives 80 percent through the shift by 3 and divide by 10.
                        // Mode 1 gives 120 percent, so 72 becomes 57 or 86. Any other mode leaves
                        // power at 0.
                        switch (AnimationPlayer.getMode()) {
                            case 0:
                                actors[s1].step = (short)((i << 3) / 10);
                                break;
                            case 1:
                                actors[s1].step = (short)(i * 12 / 10);
                        }

                        break;
                    // These ids use 80 percent when currentIndex is 3 or less, and 120 percent
                    // otherwise.
                    case 3110:
                    case 3111:
                        if (this.currentIndex <= 3) {
                            actors[s1].step = (short)((i << 3) / 10);
                            break;
                        }
                        actors[s1].step = (short)(i * 12 / 10);
                        break;
                }
            }
        }
        catch (Exception e) {}
    }

    /**
     * Single-target form of the party skill formula against actors[activeIndex2]. It includes half
     * attack, the type table and the level bonus, but no floor of 1 and no miss roll.
     */
    private int calcDamage() {
        int i = Game.players[activeIndex].getBestBranch();

        int j = Game.players[activeIndex].secondaryCoords[skillCursor][0];
        int indx = findEffectRow(Math.abs(GameData.lookupKeysAlt[j][1]));

        int k = Game.players[activeIndex].getDamage() >> 1;

        int m = 0;

        m = (short)((GameData.lookupKeysAlt[j][2] + Game.players[activeIndex].getSkillBonus(skillCursor)) * GameData.effectTable[indx][GameData.kindSingle] + GameData.effectTable[indx][GameData.kindDouble] + k);


        // For example, base 45 with best slot 2 against type 0 and level value 10 gives 45 * 160 /
        // 100 = 72.
        switch (i) {
            case 0:
                switch (actors[this.activeIndex2].getBonusType()) {
                    case 0:
                        m = (short)m * (100 + Game.players[activeIndex].getBranchLevel()) / 100;
                        break;
                    case 1:
                        m = (short)m * (150 + Game.players[activeIndex].getBranchLevel()) / 100;
                        break;
                    case 2:
                        m = (short)m * (50 + Game.players[activeIndex].getBranchLevel()) / 100;
                }


                break;
            case 1:
                switch (actors[this.activeIndex2].getBonusType()) {
                    case 0:
                        m = (short)m * (50 + Game.players[activeIndex].getBranchLevel()) / 100;
                        break;
                    case 1:
                        m = (short)m * (100 + Game.players[activeIndex].getBranchLevel()) / 100;
                        break;
                    case 2:
                        m = (short)m * (150 + Game.players[activeIndex].getBranchLevel()) / 100;
                }

                break;
            case 2:
                switch (actors[this.activeIndex2].getBonusType()) {
                    case 0:
                        m = (short)m * (150 + Game.players[activeIndex].getBranchLevel()) / 100;
                        break;
                    case 1:
                        m = (short)m * (50 + Game.players[activeIndex].getBranchLevel()) / 100;
                        break;
                    case 2:
                        m = (short)m * (100 + Game.players[activeIndex].getBranchLevel()) / 100;
                }

        }

        // The value can be zero or negative. Callers store it unchanged.
        return m;
    }

    /**
     * Damage the order for effectId deals to party member selectedIndex, scaled by
     * actors[activeUnit]'s type against the member's best slot, with no level bonus.
     */
    private int calcBaseDamage() {
        int i = 0;

        short j = (short)GameData.findLookupAltIndex(effectId);
        int indx = Math.abs(GameData.lookupKeysAlt[j][1]);
        // Rewards row 30 is read from row 1 instead.
        if (indx == 30) indx = 1;

        int k = actors[activeUnit].getBonusType();

        // For example, order level 3, main reward 10 and sub reward 0 give (3 + 1) * 10 + 0 = 40.
        i = (short)((GameData.lookupKeysAlt[j][2] + 1) * GameData.effectTable[indx][GameData.kindSingle] + GameData.effectTable[indx][GameData.kindDouble]);


        switch (k) {
            case 0:
                switch (Game.players[this.selectedIndex].getBestBranch()) {
                    case 0:
                        i = (short)i * 100 / 100;
                        break;
                    case 1:
                        i = (short)i * 150 / 100;
                        break;
                    case 2:
                        i = (short)i * 50 / 100;
                }

                break;
            case 1:
                switch (Game.players[this.selectedIndex].getBestBranch()) {
                    case 0:
                        i = (short)i * 50 / 100;
                        break;
                    case 1:
                        i = (short)i * 100 / 100;
                        break;
                    case 2:
                        i = (short)i * 150 / 100;
                }

                break;
            case 2:
                switch (Game.players[this.selectedIndex].getBestBranch()) {
                    case 0:
                        i = (short)i * 150 / 100;
                        break;
                    case 1:
                        i = (short)i * 50 / 100;
                        break;
                    case 2:
                        i = (short)i * 100 / 100;
                }

        }

        return i;
    }

    /**
     * A reduced form of calcDamage written into actors[activeIndex2].step, with the fraction
     * chosen by currentIndex.
     */
    private void applyRecoil() {
        short s1 = (short)calcDamage();

        // The roll is taken before the try, and a roll below 5 leaves power at 0.
        int i = GameUtils.randomBelow(100);
        try {
            actors[this.activeIndex2].step = 0;
            if (i < 5) {
                return;
            }
            // currentIndex 0, 3 and 4 keep 30 percent, so 72 becomes 21. Values 1 and 2 keep 20
            // percent, so 72 becomes 14. Any other value leaves power at 0.
            switch (this.currentIndex) {
                case 0:
                    s1 = (short)(s1 * 3 / 10);
                    actors[this.activeIndex2].step = s1;
                    break;
                case 1:
                case 2:
                    s1 = (short)((s1 << 1) / 10);
                    actors[this.activeIndex2].step = s1;
                    break;
                case 3:
                case 4:
                    s1 = (short)(s1 * 3 / 10);
                    actors[this.activeIndex2].step = s1;
            }
        }
        catch (Exception e)
        {
        }
    }



    // true when every party member or every actor has status 13
    private static boolean checkAllReady() {
        // Both flags start true and battleState starts at 7. Each flag is cleared by the first
        // member of its side whose status is not 13, so an empty side counts as all done.
        int i = 0;
        paused = true;
        allDone = true;
        Game.phase = 7;

        for (int j = 0; j < Game.players.length; j++) {
            if (Game.players[j].getAction() != 13) {
                paused = false;
                // This 6 lasts only if every actor has status 13, because the actor loop sets the
                // state back to 7 as soon as one actor does not.
                Game.phase = 6;
                break;
            }
        }
        for (int j = 0; j < actors.length; j++) {
            if (GameCanvas.actors[j].getAction() != 13) {
                allDone = false;
                Game.phase = 7;
                break;
            }
        }

        // Both flags are already computed, so | and || give the same result. For example, a party
        // that is all at status 13 facing one actor that is not gives paused true, allDone false,
        // battleState 7 and a return of true.
        return paused | allDone;
    }
    /*
     * Runs a turn-based battle screen. Enemy attacks roll hit, damage and critical against members of
     * Game.players, and skills switch the battle mode. Menus, panels and reward dialogs are
     * drawn, the dialogs through a shared growing-box helper. Battle state sits in fields that the
     * methods read instead of taking as parameters (mode, phase, activeUnit, activeIndex, targetIndex,
     * actors), so those indices must be valid before any method runs. The file also holds an RC4
     * keystream, a SHA-1 block function and a string hash, which share the buffer fields declared
     * last.
     */


	public static Image pointerImage;
	private static AnimationPlayer[] hitEffects;
	private static AnimationPlayer[] sparks = new AnimationPlayer[5];
    /**
	 * Row 0 holds the money amount in column 1. Later rows hold an item id in column 0 and a count
	 * in column 1, and an id of -1 ends the list.
	 */

	private int[][] positions;
	private short targetIndex;
	private int measureTimes;
	private int standTimer;
	private int turnState;
	private int waitTimer;
	private int delayTimer;
	private short mapId;
	private boolean pointerBlink;
	private boolean busy;
	private byte menu_page_size = 4;
	private int touchX;
	private int touchY;
	private byte touch;
    /**
	 * Indexed by a party member's classId. Column 6 feeds the hit roll, and columns 13 to 15 are
	 * the resistances that calcEnemyDamage picks from.
	 */

	/**
	 * Indexed by an enemy's classId minus 6, so enemy class ids start at 6. Column 21 is summed by
	 * computeAverageLevel.
	 */
	public static short[][] enemyTable;
	private boolean hidePointer;
	int turnCount;
	private int[][] liveStats = new int[3][5];
	private int[][] statSnapshot = new int[3][6];
	private int boxWidth;
	/**
	 * Selects the reward dialog stage drawn by drawRewardDialog: 0 shows experience, 1 shows
	 * money, 2 shows the item list.
	 */
	public static byte animTime;
	private GameData inventory = GameData.getInstance();
	private int[][] sparkPositions = new int[5][2];
	public static String activatedSpell;
    /**
	 * RC4 permutation state. blockIndex and bufferLen keep its two indices between rc4Crypt calls.
	 */


	//rolls the active enemy's attack against the targeted party member
	private void calcEnemyDamage() {
		// A hit needs a roll below 85 plus the enemy's column 6 minus the target's column 6. With
		// 10 and 5 the threshold is 90, so a roll of 92 misses, but the early return only happens
		// while Walker.fourthGlobalFlag is set. Damage is preset to 0, so a miss leaves 0.
		try {
			Game.players[targetIndex].healStep = 0;
			int roll = GameUtils.randomBelow(100);
			if (!(roll < 85 + (unitStats[actors[activeIndex].findUnitIndex()][6] - unitStats2[Game.players[targetIndex].state][6])) && Walker.fourthGlobalFlag) {
				return;
			}
			Unit attacker = actors[activeIndex];
			// Attack grows linearly with level. For example, column 1 of 3, level 10 and column 2
			// of 5 give 35.
			short attack = (short) (unitStats[attacker.findUnitIndex()][1] * attacker.lastDirection + unitStats[attacker.findUnitIndex()][2]);
			short defense = (short) Game.players[targetIndex].getEvasion();
			short resist;
			chooseResist: {
				if (unitStats[actors[activeIndex].findUnitIndex()][0] == 14) {
					int[] elementBonus = null;
					if (elementBonus[0] > 0) {
						resist = unitStats2[Game.players[targetIndex].state][15];
						break chooseResist;
					}
					if (elementBonus[1] > 0) {
						resist = unitStats2[Game.players[targetIndex].state][13];
						break chooseResist;
					}
					if (elementBonus[2] > 0) {
						resist = unitStats2[Game.players[targetIndex].state][14];
						break chooseResist;
					}
				}
				// The first positive enemy column among 9, 10 and 11 picks the target's resistance
				// column 15, 13 or 14. With none positive, resistance is 0.
				resist = unitStats[actors[activeIndex].findUnitIndex()][9] > 0 ? unitStats2[Game.players[targetIndex].state][15]
						: unitStats[actors[activeIndex].findUnitIndex()][10] > 0 ? unitStats2[Game.players[targetIndex].state][13]
						: unitStats[actors[activeIndex].findUnitIndex()][11] > 0 ? unitStats2[Game.players[targetIndex].state][14] : (short) 0;
			}
			short result;
			// Resistance is a percentage cut. Attack 35, agility 15 and resist 20 give 20*80/100 =
			// 16. Any result at or below zero is raised to 1, so a hit always deals damage.
			if ((result = (short) ((attack - defense) * (100 - resist) / 100)) <= 0) {
				result = 1;
			}
			// An undefended target can take a critical hit, rolled against the enemy's column 6.
			// This code only sets Walker.firstGlobalFlag to true and never clears it.
			if (!Game.players[targetIndex].defending) {
				Unit critAttacker = actors[activeIndex];
				short critChance = unitStats[critAttacker.findUnitIndex()][6];
				if (GameUtils.randomBelow(100) < critChance) {
					Walker.firstGlobalFlag = true;
				}
				if (Walker.firstGlobalFlag && !Walker.fourthGlobalFlag) {
					Game.players[targetIndex].healStep = (short) (result << 1);
				} else {
					Game.players[targetIndex].healStep = result;
				}
				// Evasion runs after the critical step and overrides it, halving the base result
				// (16 becomes 8).
				if (Walker.fourthGlobalFlag) {
					Game.players[targetIndex].healStep = (short) (result >> 1);
				}
			} else {
				// A defending target takes half damage on 70 of 100 rolls and none on the rest.
				if (GameUtils.randomBelow(100) >= 30) {
					Game.players[targetIndex].healStep = (short) (result >> 1);
					return;
				}
				Game.players[targetIndex].healStep = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the damage stored by calcEnemyDamage, so both must run with the same targetIndex. Hit
	 * points at or below zero switch the member to status 13.
	 */
	private void applyDamage() {
		Game.players[targetIndex].stepCount -= Game.players[targetIndex].healStep;
		Game.players[targetIndex].setHealth(Game.players[targetIndex].stepCount);
		if (Game.players[targetIndex].stepCount <= 0) {
			Game.players[targetIndex].setAction((byte) 13);
		}
	}

	private void drawItemMenu(Graphics g) {
		drawPanel(g, 3, 21, 103, 120);
		drawPanel(g, 107, 21, Game.screenWidth - 107 - 2, 120);
		drawPanel(g, 12, 2, (Game.charWidth << 1) + 10, Game.lineHeight + 5);
		g.setColor(10975283);
		g.drawRect(9, 27, 91, 109);
		g.setColor(115, 54, 7);
		g.drawString("道具", 20, 4, 0);
		g.drawImage(MenuScreen.checkIcon, 6, Game.screenHeight - 2 - Game.lineHeight, 0);
		g.drawImage(MenuScreen.backIcon, 205, Game.screenHeight - 2 - Game.lineHeight, 0);
		g.setColor(0);
		g.drawLine(17, 32 + Game.lineHeight + 2, 95, 32 + Game.lineHeight + 2);
		g.drawString("名称", 17, 32, 0);
		g.drawString("数量", 69, 32, 0);
		g.setColor(0);
		g.drawLine(15, 32 + Game.lineHeight + 2, 95, 32 + Game.lineHeight + 2);
		// itemList rows hold the id, name, description and count in columns 0 to 3, as filled by
		// buildItemList.
		if (itemList.length > 0) {
			if (itemList.length <= menu_page_size) {
				for (short s = 0; s < itemList.length; s++) {
					if (s == itemCursor) {
						g.setColor(114, 52, 5);
					} else {
						g.setColor(202, 134, 60);
					}
					g.drawString(itemList[s][1], 17, 60 + s * Game.lineHeight, 0);
					g.drawString(itemList[s][3], 72, 60 + s * Game.lineHeight, 0);
				}
			} else {
				//only one page of rows, starting at the scroll offset
				for (short s = (short) scrollTop; s < menu_page_size + scrollTop; s++) {
					if (s == itemCursor) {
						g.setColor(114, 52, 5);
					} else {
						g.setColor(202, 134, 60);
					}
					g.drawString(itemList[s][1], 17, 60 + (s - scrollTop) * Game.lineHeight, 0);
					g.drawString(itemList[s][3], 72, 60 + (s - scrollTop) * Game.lineHeight, 0);
				}
			}
			// The selected item's description is wrapped to 75 pixels and drawn in the right-hand
			// panel.
			String[] lines = GameUtils.wrapText(itemList[itemCursor][2], 75, 0);
			g.setColor(0);
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], 111, 34 + i * Game.lineHeight, 0);
			}
		}
	}

	private void drawPointer(Graphics g) {
		// In modes 50 and 56 during phase 2, the pointer sits 5 left of and 80 above the active
		// unit. In other cases it sits 17 left of and 75 above the unit, and only under the listed
		// mode and phase pairs while hidePointer is false.
		if (mode != 50 && mode != 56 || phase != 2) {
			if ((turnState != 1 && phase == 1 || mode == 51 && phase == 1 || mode == 10 && phase == 2) && !hidePointer) {
				drawClipped(g, pointerImage, Game.players[activeIndex].moveAccum - 17, Game.players[activeIndex].frameTick - 75, 0, 0, pointerImage.getWidth(), pointerImage.getHeight());
			}
			return;
		}
		if (!pointerBlink) {
			drawClipped(g, pointerImage, Game.players[activeIndex].moveAccum - 5, Game.players[activeIndex].frameTick - 80, 0, 0, pointerImage.getWidth(), pointerImage.getHeight());
			return;
		}
		drawClipped(g, pointerImage, Game.players[activeIndex].moveAccum - 5, Game.players[activeIndex].frameTick - 80, 0, 0, pointerImage.getWidth(), pointerImage.getHeight());
	}

	private static int getSelectedSkillId() {
		// The skill slot's column 0 is a row of GameData.lookupKeysAlt, and that row's column 0 is
		// the id that useSkill switches on.
		return GameData.lookupKeysAlt[Game.players[activeIndex].secondaryCoords[skillCursor][0]][0];
	}

	private void useSkill() {
		// Selection and targets are cleared and phase reset before the new mode is set, so every
		// skill starts its mode from phase 0.
		deselectAll();
		resetAllActors();
		phase = 0;
		switch (getSelectedSkillId()) {
			case 3000:
			case 3001:
				setMode((byte) 50);
				break;
			case 3010:
			case 3011:
				setMode((byte) 56);
				break;
			case 3100:
				setMode((byte) 49);
				break;
			case 3102:
				{
					short skillId = Game.players[activeIndex].secondaryCoords[skillCursor][0];
					int bonus = Game.players[activeIndex].getEnergy() >> 1;
					try {
						actors[activeIndex2].step = 0;
						// On 5 of 100 rolls the magicDamage preset to 0 is kept, so the skill does
						// nothing.
						if (GameUtils.randomBelow(100) >= 5) {
							short power;
							// Damage is (skill column 2 + magic power) times the multiplier, plus
							// the offset and half the intellect. For example, (20 + 10) * 2 + 5 +
							// 12/2 = 71. Negative values clamp to 0.
							if ((power = (short) ((GameData.lookupKeysAlt[skillId][2] + Game.players[activeIndex].getAccuracy()) * GameData.effectTable[1][GameData.kindSingle] + GameData.effectTable[1][GameData.kindDouble] + bonus)) <= 0) {
								power = 0;
							}
							actors[activeIndex2].step = power;
						}
					} catch (Exception e) {}
					setMode((byte) 49);
					break;
				}
			case 3110:
			case 3111:
				setMode((byte) 60);
				break;
			case 3200:
				setMode((byte) 10);
				break;
			case 3210:
				setMode((byte) 51);
				break;
			case 3220:
				setMode((byte) 42);
				break;
			default:
				break;
		}
		// Runs for every id, including ones that match no case.
		Game.players[activeIndex].endCommand();
	}

	private static void drawClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h) {
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// The clip is narrowed to w by h at x,y while the whole image is drawn there. The clip is
		// then put back at the origin with the saved width and height.
		g.setClip(x, y, w, h);
		g.drawImage(image, x, y, 0);
		g.setClip(0, 0, clipWidth, clipHeight);
	}

	private static void drawPanel(Graphics g, int x, int y, int w, int h) {
		g.setColor(76, 56, 47);
		g.drawRect(x, y, w, h);
		g.setColor(10975288);
		g.drawRect(x + 1, y + 1, w - 2, h - 2);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
		g.setColor(16767884);
		g.fillRect(x + 2, y + 2, w - 4, h - 4);
		g.setColor(76, 56, 47);
		// Every panel call also repaints the fixed bottom strip at (5,230), 231 by 24, with its
		// inner fill.
		g.fillRect(5, 230, 231, 24);
		g.setColor(166, 122, 56);
		g.fillRect(7, 232, 228, 20);
	}

	public final void saveStatSnapshot() {
		for (int i = 0; i < Game.players.length; i++) {
			statSnapshot[i][0]=Game.players[i].getDamage();
			statSnapshot[i][1]=Game.players[i].getDefense();
			statSnapshot[i][2]=Game.players[i].getAccuracy();
			statSnapshot[i][3]=Game.players[i].getEnergy();
			statSnapshot[i][4]=Game.players[i].getEvasion();
			// Column 5 is zeroed. statSnapshot needs party.length rows of at least six ints.
			statSnapshot[i][5]=0;
		}
	}
	
	public final void saveLiveStats() {
		for (int i = 0; i < Game.players.length; i++) {
			// Only living members are refreshed, so fallen members keep their last values. Attack
			// includes getEffectiveStat, which reads avgLevel, so computeAverageLevel should run
			// first.
			if(Game.players[i].stepCount>0) {
				liveStats[i][0]=Game.players[i].getDamage()+Game.players[i].getDamageFactor(avgLevel, avgLevel);
				liveStats[i][1]=Game.players[i].getDefense();
				liveStats[i][2]=Game.players[i].getAccuracy();
				liveStats[i][3]=Game.players[i].getEnergy();
				liveStats[i][4]=Game.players[i].getEvasion();
			}
		}
	}

	public final void computeAverageLevel() {
		short count=0;
		int total=0;
		
		for (short i = 0; i < Game.players.length; i++) {
			if(Game.players[i].stepCount<=0) {count++;}
		}
		
		for (int i = 0; i < actors.length; i++) {
			total+=unitStats[actors[i].findUnitIndex()][21];
		}
		// The column 21 values of all actors are divided among the living members. For example, 8
		// + 12 = 20 with three members and one down gives 10. At least one member must be alive.
		avgLevel=(total/(Game.players.length-count));
		// updateBattle (mode 58) counts each member up to the new total (column 0) and levels up
		// at the threshold (column 1); nothing else fills these tables. expState 0 marks a member
		// as fully counted, so counting starts from -1.
		for (int i = 0; i < Game.players.length; i++) {
			Game.players[i].expState = -1;
			expTable[i][0] = 0;
			dmgTable[i][0] = Game.players[i].getPrice() + Game.players[i].getDamageFactor(avgLevel, avgLevel);
			expTable[i][1] = dmgTable[i][1] = Game.players[i].getBaseGold();
			expTable[i][2] = Game.players[i].getLevel();
			expTable[i][3] = Game.players[i].getDamage();
			expTable[i][4] = Game.players[i].getDefense();
		}
	}
	
	/**
	 * boxWidth and boxHeight are half-sizes. Starting at 10 makes the next animateDialogBox call
	 * draw a small box at the center.
	 */
	public final void resetBoxAnimation(){
		animationDone=false;
		boxWidth=10;
		boxHeight=10;
	}
	
	public final boolean animateDialogBox(Graphics g,int x,int y,int w,int h,boolean display) {

		
		g.setColor(0x0100);
		// The frame is centered on the target rectangle, with boxWidth and boxHeight as its
		// current half-extents.
		g.drawRect(x+4+w/2-boxWidth,y+4+h/2-boxHeight,(boxWidth<<1)-8,(boxHeight<<1));
		g.drawRect(x+6+w/2-boxWidth,y+6+h/2-boxHeight,(boxWidth<<1)-12,(boxHeight<<1)-4);
		g.setColor(0xFEB650);
		g.drawRect(x+5+w/2-boxWidth,y+5+h/2-boxHeight,(boxWidth<<1)-10,(boxHeight<<1)-2);
		
		g.setColor(0x4D3A31);
		g.fillRect(x+7+w/2-boxWidth,y+7+h/2-boxHeight,(boxWidth<<1)-13,(boxHeight<<1)-5);
		// Completion is an exact match, so the growth steps below clamp to the half-size. The key
		// image bobs by tick % 3 pixels.
		if(boxWidth==w/2&&boxHeight==h/2) {
			if(display) {
				g.drawImage(Game.endImage,
					x+w/2+boxWidth-Game.charWidth-5,
					y-5+h-Game.lineHeight+(Game.frameCounter%3)
					,0);
			}
			animationDone=true;
			return true;
		}
		
		//grow the box by a quarter of its size each frame
		if(boxHeight<h/2) {
			boxHeight+=h/4;
			if(boxHeight>h/2) {
				boxHeight=h/2;
			}
		}
		if(boxWidth<w/2) {
			boxWidth+=w/4;
			if(boxWidth>w/2) {
				boxWidth=w/2;
			}
		}
		
		return false;
	}


	public final void drawRewardDialog(Graphics g) {
		int sum=0;
		// The experience shown is the sum of getEffectiveStat over living members.
		for (int i = 0; i < Game.players.length; i++) {
			if(Game.players[i].stepCount>0) {
				sum+=Game.players[i].getDamageFactor(avgLevel, avgLevel);
			}
		}
		int exp=sum;
		if(animTime==0) {
			if(animateDialogBox(g,
				(Game.screenWidth>>1)-75,84,
				150,Game.lineHeight+40,true)) {
				
					g.setColor(0xF5D5A9);
					g.drawString("获得经验值 "
					,Game.screenWidth>>1
					,100
					,Graphics.HCENTER|Graphics.TOP);
					g.drawString(""+exp
					,Game.screenWidth>>1
					,120
					,Graphics.HCENTER|Graphics.TOP);
			}
		}
		if(drops!=null) {
			if(animTime==1) {
				if(animateDialogBox(g,
				(Game.screenWidth>>1)-75,84,
				150,Game.lineHeight+20,true)) {
					g.setColor(0xF5D5A9);
					g.drawString("获得"
					,(Game.screenWidth>>1)-75+15
					,100
					,Graphics.TOP|Graphics.LEFT);
					g.drawString("金钱 X "+drops[0][1]
					,(Game.screenWidth>>1)-75+15+(Game.charWidth<<1)
					,100
					,Graphics.TOP|Graphics.LEFT);
				}
			}
			if(animTime==2) {
				// This return only happens when drops has fewer than two rows.
				if(animTime>drops.length) {return;}
				if(animateDialogBox(g,
				(Game.screenWidth>>1)-75,84,
				150,Game.lineHeight*(drops.length-1)+20,true)) {
					//row 0 holds the money, item drops start at row 1
					int i=1;
					// Items are listed until the first id of -1 or the end of the array. The box
					// height assumes every row after row 0 is shown.
					while(i<drops.length&&drops[i][0]!=-1) {
						final String[] name=(Inventory.getInstance().getNames(drops[i][0]));
						
						g.setColor(0xF5D5A9);
						g.drawString("获得  "
						,(Game.screenWidth>>1)-75+15
						,100+(i-1)*Game.lineHeight
						,Graphics.TOP|Graphics.LEFT);
						g.drawString(name[0]+" X "+drops[i][1]
						,(Game.screenWidth>>1)-75+15+(Game.charWidth<<1)
						,100+(i-1)*Game.lineHeight
						,Graphics.TOP|Graphics.LEFT);
						i++;
					}
				}
			}
		}

		// Pending keys are cleared on every frame the dialog is drawn.
		Game.resetKeys();
	}

	static void resetMenuState() {

	menuRow=menuStyle=0;

		cursor=0;
		turnDelay=12;
		eventCode=0;
	}

	void buildItemList() {
		itemList = null;
		short count = 0;
		// The row count comes from entries before the first id of -1. Rows are filled from entries
		// with a positive count, so the two sets must match.
		for (int i = 0; i < inventory.group62Slots.length && inventory.group62Slots[i][0] != -1; i++) {
			count++;
		}
		itemList = new String[count][4];
		short row = 0;
		if (itemList.length > 0) {
			for (int i = 0; i < inventory.group62Slots.length; i++) {
				if (inventory.group62Slots[i][1] > 0) {
					itemList[row][0] = String.valueOf(inventory.itemKeys6[inventory.group62Slots[i][0]][0]);
					itemList[row][1] = inventory.itemNames6[inventory.group62Slots[i][0]][0];
					itemList[row][2] = inventory.itemNames6[inventory.group62Slots[i][0]][2];
					itemList[row][3] = String.valueOf(inventory.group62Slots[i][1]);
					row++;
				}
			}
		}
	}

	/**
	 * Linear search on column 0. An unknown id falls back to row 0.
	 */
	private static int findEffectRow(int id) {
		for (int i = 0; i < GameData.effectTable.length; i++) {
			if (GameData.effectTable[i][0] == id) {
				return i;
			}
		}
		return 0;
	}

	private void initSparks() {
		for (int i = 0; i < sparks.length; i++) {
			sparks[i] = new AnimationPlayer();
			sparks[i].setFrameSet((byte) 2);
			itemSlots[i] = sparks[i];
		}
		// The five sparks form an arc around the active unit: two at 35 above, two outer ones at
		// 60 above, and one at 90 above.
		sparkPositions[0][0] = Game.players[activeIndex].moveAccum - 15;
		sparkPositions[0][1] = Game.players[activeIndex].frameTick - 35;
		sparkPositions[1][0] = Game.players[activeIndex].moveAccum + 15;
		sparkPositions[1][1] = Game.players[activeIndex].frameTick - 35;
		sparkPositions[2][0] = Game.players[activeIndex].moveAccum + 30;
		sparkPositions[2][1] = Game.players[activeIndex].frameTick - 60;
		sparkPositions[3][0] = Game.players[activeIndex].moveAccum - 2;
		sparkPositions[3][1] = Game.players[activeIndex].frameTick - 90;
		sparkPositions[4][0] = Game.players[activeIndex].moveAccum - 30;
		sparkPositions[4][1] = Game.players[activeIndex].frameTick - 60;
		buttonPositions = missilePos = sparkPositions;
	}

	private void drawMapTitle(Graphics g) {
		if (animateDialogBox(g, (Game.screenWidth >> 1) - 45, 10, 90, 25, false)) {
			g.setColor(245, 213, 169);
			// Anchor 17 is HCENTER|TOP, so the name is centered on the screen.
			g.drawString(Game.getPlaceName(mapId), Game.screenWidth >> 1, 18, 17);
		}
	}

	void drawSpellActivated(Graphics g) {
		if (animateDialogBox(g, Game.screenWidth / 2 - 75, 88, 150, 50, false)) {
			g.setColor(245, 213, 169);
			g.drawString("激活仙术", Game.screenWidth >> 1, 100, 17);
			g.drawString(activatedSpell, Game.screenWidth >> 1, 120, 17);
		}
	}

	private short getSelectedItemId() {
		// Column 0 holds the item id as a decimal string, written by buildItemList.
		return (short) Integer.parseInt(itemList[itemCursor][0]);
	}

	//RC4 key schedule
	private void applyDiffusion(byte[] key) {
		int i;
		byte temp;
		
		for(i=0;i<0x100;i++) {
			keyBuffer[i]=(byte)i;
		}
		
		int index=0;
		for(i=0;i<0x100;i++) {
			// keyBuffer entries are signed bytes, so 200 is stored as -56. The sum is still
			// correct modulo 256, and masking with 0xff keeps the index in 0 to 255.
			index=(index+keyBuffer[i]+key[i%key.length])&0xff;
			temp=keyBuffer[i];
			keyBuffer[i]=keyBuffer[index];
			keyBuffer[index]=temp;
		}
		
		// The keystream indices start at zero, so rc4Crypt must run only after this schedule.
		blockIndex=0;
		bufferLen=0;
	}

	private final static int computeStringHash(String str) {
		// getBytes uses the platform default encoding, so non-ASCII text hashes by its encoded
		// bytes.
		byte[] bytes=str.getBytes();
		int hash = 0x93;
        try {
                int len = bytes.length;
                while (len>0) {
                        len--;
                        // Bytes are read from last to first and sign-extended before the XOR. For
                        // "A": 147*147 = 21609 (0x5469), XOR 0x41 gives 0x5428 = 21544.
                        hash = hash * 0x93 ^ bytes[len];
                }
                return hash;
        } catch (Exception e) {
                return hash;
        }
	}

	public static long getGuardedTime() {
		// Returns 0 until grMode is at least 1.
		if (grMode >= 1) {
			return System.currentTimeMillis();
		}
		return 0L;
	}

	public static InputStream openResource(Class owner, String name) {
		if (grMode >= 1) {
			// With an owner, the name resolves relative to that class. Without one, a leading
			// slash is added and the String class resolves it as an absolute path. Returns null
			// while grMode is below 1.
			if (owner != null) {
				return owner.getResourceAsStream(name);
			}
			if (!name.startsWith("/")) {
				name = new StringBuffer().append("/").append(name).toString();
			}
			return "".getClass().getResourceAsStream(name);
		}
		return null;
	}
	
	private String unscrambleString(String enum_string) {
		char enum_char[]=new char[enum_string.length()];
		enum_string.getChars(0, enum_string.length(),enum_char, 0);
		int k=0;
		for(int i=0;i<enum_char.length;i++)
		{
			// Subtraction binds tighter than XOR, so each char is decremented and then XORed with
			// its position. For example, 'c' (99) at position 2 gives 98 ^ 2 = 96.
			enum_char[i] = (char)(enum_char[i]-1^k++);
		}
		return new String(enum_char);
	}

	//RC4 stream cipher
    private final void rc4Crypt(byte[] as, int k, byte[] as1, int k1, int l) {
    	// Continues from the indices saved by the previous call, so successive calls produce one
    	// continuous keystream. Input and output arrays may be the same, and the same call both
    	// encrypts and decrypts.
    	int idx=blockIndex;
    	int ky=bufferLen;
    	byte ctc_temp=0;
    	for (int i=0; i<l; i++) {
    		idx = (idx + 1) & 0xff;
    		ky = (ky + keyBuffer[idx]) & 0xff;
    		ctc_temp = keyBuffer[idx];
    		keyBuffer[idx]=keyBuffer[ky];
    		keyBuffer[ky]=ctc_temp;
	    		as1[k1+i]=(byte)(as[k+i]^keyBuffer[(keyBuffer[idx]+keyBuffer[ky])&0xff]);
		}
		blockIndex = idx;
		bufferLen = ky;
    }

	//SHA-1 initial state
	private final void sha1Init() {
	    // These are the five SHA-1 chaining words. bufferIndex is written twice and ends up
	    // holding the fifth word.
	    bufferOffset = 0x67452301;
	    bufferMark = 0xefcdab89;
	    bufferLimit = 0x98badcfe;
	    bufferCount = 0x10325476;
	    bufferIndex = 0;
	    bufferTime = 0L;
	    bufferFill = 0;
	    bufferIndex = 0xc3d2e1f0;
	    // Allocates the 64-byte block buffer and the 80-word message schedule that
	    // sha1ProcessBlock reuses. bufferTime and bufferFill start at zero.
	    blockBuffer = new byte[64];
	    bufferInts = new int[80];
	}

	/**
	 * Writes n2 with the most significant byte first into by[n] through by[n+3].
	 */
	private static final void writeIntBigEndian(byte by[], int n, int n2) {
		by[n] = (byte) (n2 >>> 24);
		by[n+1] = (byte) (n2 >>> 16);
		by[n+2] = (byte) (n2 >>> 8);
		by[n+3] = (byte) n2;
	}

	//SHA-1 compression of one 64-byte block
	private void sha1ProcessBlock(byte[] by, int i) {
		int[] tmpBlock = bufferInts;
		int l = 0;
		while (l < 16) {
			// The first byte is not masked, but shifting it by 24 pushes its sign extension out of
			// the int.
			tmpBlock[l] = by[i] << 24 | (by[i+1] & 0xff) << 16 | (by[i+2] & 0xff) << 8 | by[i+3] & 0xff;
			l++;
			i += 4;
		}
		// Expands the 16 words to 80, rotating each XOR of earlier words left by one.
		for (int t = 16; t < 80; t++) {
			int x = tmpBlock[t-3]
			^tmpBlock[t-8]
			^tmpBlock[t-14]
			^tmpBlock[t-16];
			tmpBlock[t] = x << 1 | x >>> 31;
		}
		int a = bufferOffset;
		int b = bufferMark;
		int c = bufferLimit;
		int d = bufferCount;
		int e = bufferIndex;
		int t;
		// The four rounds of 20 use the choose, parity, majority and parity functions. The
		// negative constants are the 32-bit patterns 0x8F1BBCDC and 0xCA62C1D6.
		for (t = 0; t < 20; t++) {
			int temp = (a << 5 | a >>> 27) + (b & c | ~b & d)
					+ e + tmpBlock[t]
					+ 0x5A827999;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; t < 40; t++) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d)
					+ e + tmpBlock[t]
					+ 0x6ED9EBA1;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; t < 60; t++) {
			int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d)
					+ e + tmpBlock[t]
					+ -0x70E44324;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; t < 80; t++) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d)
					+ e + tmpBlock[t]
					+ -0x359D3E2A;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		// The block's result is added into the chaining words, and bufferTime grows by 512 bits
		// per block. The caller must supply 64 bytes from offset i.
		bufferOffset += a;
		bufferMark += b;
		bufferLimit += c;
		bufferCount += d;
		bufferIndex += e;
	    bufferTime += 64L << 3;
	}
    /*
     * Shows a full-screen splash that decrypts an embedded payload into numeric labels and a centred
     * image, runs a timed frame loop, then hands control back to the midlet. The constructor loads
     * resources before making the canvas current. run() repaints at a fixed frame period until the
     * accumulated time reaches the duration, then raises grMode, which changes what paint() and
     * currentDisplayable() do. The payload is verified with a SHA-1 style digest and decrypted with an
     * RC4 style stream; both use the shared buffer and state-word fields. The static checks compare a
     * hash of a decoded label, minus the elapsed time, with stored constants.
     */

	private int status;
	private int labelIndex = 0;
    /**
	 * Frame period in milliseconds. run() adds it to elapsedMs for every shown frame whatever the
	 * real frame time, so with 64 and 2048 the loop ends after 32 shown frames.
	 */

	/**
	 * Static so the static integrity checks can read it; the constructor resets it.
	 */
	private static long elapsedMs = 0L;
    // Expected values for the integrity checks


	public GameCanvas(MIDlet app) {
		counterB = 64;
		durationMs = 2048L;
		elapsedMs = 0L;
		midlet = app;

		loadResources();
		setFullScreenMode(true);

		Display.getDisplay(midlet).setCurrent(this);
	}

	/**
	 * Draws white text with a one-pixel black outline by first drawing it in black at the four
	 * orthogonal offsets.
	 */
	private static final void DrawEffect(Graphics drawGraphics, String s, int x, int y) {
		drawGraphics.setColor(0x000000);
		drawGraphics.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
		drawGraphics.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
		drawGraphics.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
		drawGraphics.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
		drawGraphics.setColor(0xffffff);
		drawGraphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void run() {
		// Frames while the canvas is hidden do not advance elapsedMs, so the loop spins until the
		// canvas is shown again.
		while (elapsedMs < durationMs) {
			if (isShown()) {
				long stopMs;
				long startMs = System.currentTimeMillis();

				updateFrame();
				repaint();
				serviceRepaints();

				stopMs = System.currentTimeMillis();
				int frameMs = (int) (stopMs - startMs);
				// Sleeps only the rest of the period. A frame taking 80 ms with period 64 does not
				// sleep but still counts 64.
				if (frameMs < counterB) {
					try {
						Thread.sleep(counterB - frameMs);
					} catch (Exception e) {
					}

					elapsedMs += counterB;
				} else {
					elapsedMs += counterB;
				}
			}
		}
		// Raising grMode stops the splash drawing in paint() and lets currentDisplayable() return
		// the current screen.
		incrementStage();

		try {
			startApplication();
		} catch (Exception e) {
		}
	}

	public void startThread() {
		new Thread(this).start();
	}

	private void updateFrame() {
	}

	public static Displayable currentDisplayable() {
		// Returns null until the stage counter reaches 1, even when a screen is current.
		return Display.getDisplay(midlet).getCurrent() == null ? null : grMode >= 1 ? Display.getDisplay(midlet).getCurrent() : null;
	}


	private void incrementStage() {
		grMode++;
	}

	/**
	 * Big-endian, so bytes 0x00,0x00,0x01,0x02 give 258.
	 */
	private static int readInt(byte[] bytes, int offset) {
		return (0xff & bytes[offset]) << 24 | (0xff & bytes[offset + 1]) << 16 | (0xff & bytes[offset + 2]) << 8 | 0xff & bytes[offset + 3];
	}

	private final byte[] digest() {
		byte[] result = new byte[20];
		finalizeInto(result, 0);
		return result;
	}

	// Pads the pending block, appends the bit length and writes the five state words
	private final void finalizeInto(byte[] out, int offset) {
		if (blockBuffer != null) {
			int pos = bufferFill;
			// Bits already processed plus pending bytes times 8; for example, 10 pending bytes
			// with none processed gives 80.
			long bitLength = bufferTime + (bufferFill << 3);
			blockBuffer[pos++] = (byte) -128;
			// The length fits in this block only if the 0x80 marker leaves pos at 56 or less.
			// Otherwise the block is zero-filled and processed, and padding continues in a fresh
			// block.
			if (pos > 56) {
				for (; pos < 64; pos++) blockBuffer[pos] = (byte) 0;
				sha1ProcessBlock(blockBuffer, 0);
				pos = 0;
			}
			for (; pos < 56; pos++) blockBuffer[pos] = (byte) 0;
			writeIntBigEndian(blockBuffer, 56, (int) (bitLength >> 32));
			writeIntBigEndian(blockBuffer, 60, (int) bitLength);
			sha1ProcessBlock(blockBuffer, 0);
			// Dropping the buffers makes a repeated call skip padding and only rewrite the five
			// words.
			blockBuffer = null;
			bufferInts = null;
		}
		writeIntBigEndian(out, offset, bufferOffset);
		writeIntBigEndian(out, offset + 4, bufferMark);
		writeIntBigEndian(out, offset + 8, bufferLimit);
		writeIntBigEndian(out, offset + 12, bufferCount);
		writeIntBigEndian(out, offset + 16, bufferIndex);
	}
	private static int grMode;

	private final void updateDigest(byte[] input, int offset, int length) {
		// Tops up a partly filled block first. If the input cannot fill it, all of it falls
		// through and is appended.
		if (bufferFill > 0) {
			int space = 64 - bufferFill;
			if (length >= space) {
				System.arraycopy(input, offset, blockBuffer, bufferFill, space);
				sha1ProcessBlock(blockBuffer, 0);
				bufferFill = 0;
				offset += space;
				length -= space;
			}
		}
		// Whole 64-byte blocks are processed straight from the input without copying.
		for (/**/; length >= 64; length -= 64) {
			sha1ProcessBlock(input, offset);
			offset += 64;
		}
		System.arraycopy(input, offset, blockBuffer, bufferFill, length);
		bufferFill += length;
	}

	// Payload: tag byte, 7 salt bytes, then encrypted body ending in a 20-byte hash
	private byte[] decryptPayload(byte[] key, byte[] payload) {
		int payloadLen = payload.length;

		// Needs at least 36 bytes: 8 header bytes, 8 size and marker bytes, and 20 hash bytes.
		if (payloadLen >= 36 && payload[0] == headerTag) {
			sha1Init();
			updateDigest(payload, 1, 7);
			updateDigest(key, 0, key.length);
			// The stream key is the digest of the 7 salt bytes followed by the key, so each salt
			// yields a different keystream.
			applyDiffusion(digest());
			byte[] decrypted = new byte[payloadLen - 8];
			rc4Crypt(payload, 8, decrypted, 0, payloadLen - 8);
			sha1Init();
			updateDigest(payload, 0, 8);
			// Hashes the header plus the decrypted body minus its trailing 20 hash bytes; any
			// mismatch throws.
			updateDigest(decrypted, 0, payloadLen - 28);
			byte[] computedHash = digest();
			for (int i = 0; i < 20; i++) {
				if (computedHash[i] != decrypted[payloadLen - 28 + i]) throw new IllegalArgumentException();
			}
			int finalSize = readInt(decrypted, 0);
			int sanityCheck = readInt(decrypted, 4);
			byte[] realData = new byte[finalSize];
			// The second word must be -1. The following payloadLen - 36 bytes are copied into a
			// buffer sized by the first word.
			if (sanityCheck == -1) {
				System.arraycopy(decrypted, 8, realData, 0, payloadLen - 36);
				return realData;
			}
			throw new IllegalArgumentException();
		}
		throw new IllegalArgumentException();
	}

	private byte[] loadPayload() {
		try {
			byte[] keyMaterial = new byte[16];
			System.arraycopy((unscrambleString("dh5cc11@").getBytes()), 0, keyMaterial, 0, 8);
			System.arraycopy((unscrambleString("1:2ffgc7").getBytes()), 0, keyMaterial, 8, 8);
			// Any failure, including a hash mismatch, returns null, which makes loadResources fail
			// and destroy the midlet.
			return decryptPayload(keyMaterial, data);
		} catch (Exception e) {
			return null;
		}
	}

	private void loadResources() {
		try {
			data = loadPayload();
			int decryptedOffset = 0;
			// Each label starts as the decimal text of a big-endian int taken from consecutive
			// 4-byte slots; paint() unscrambles it later.
			for (int i = 0; i < labels3.length; i++) {
				labels3[i] = ((data[decryptedOffset] & 0xff) << 24 |
				        (data[decryptedOffset + 1] & 0xff) << 16 |
				        (data[decryptedOffset + 2] & 0xff) << 8 |
				        (data[decryptedOffset + 3] & 0xff)) + "";
				decryptedOffset = decryptedOffset + 4;
			}

			// Image bytes start at offset 80, after the label words.
			cacheImage = Image.createImage(data, 80, data.length - 80);
			data = null;
			if (cacheImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			data = null;
			midlet.notifyDestroyed();
		}
	}

	public void startApplication() throws Exception {
		((MainMidlet) midlet).dropCanvas();
		((MainMidlet) midlet).restoreCanvas();
	}

	public void paint(Graphics g) {
		if (grMode < 1) {
			// Decode one label per frame while the splash is shown
			if (labelIndex < 20) {
				labels3[labelIndex] = unscrambleString(labels3[labelIndex]);
				labelIndex++;
			}
			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xffffff);

			// Anchor 3 is HCENTER|VCENTER, which centres the image on the screen.
			if (cacheImage != null) g.drawImage(cacheImage, getWidth() / 2, getHeight() / 2, 3);
		}
	}

	public static boolean checkIntegrity15() {
		// Returns true on mismatch. Because the hash is offset by elapsedMs, the result also
		// depends on how long the splash ran.
		return !(checkValue15 == (computeStringHash(labels3[15]) - elapsedMs));
	}

	public static boolean checkIntegrity6() {
		return !(checkValue6 == computeStringHash(labels3[6]) - elapsedMs);
	}

	public static boolean checkIntegrity7() {
		return !(checkValue7 == computeStringHash(labels3[7]) - elapsedMs);
	}
}
