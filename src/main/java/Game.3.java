/*
 * Runs the game's canvas as a state machine that is driven from paint. Each repaint reads
 * screenState, draws that screen, polls keys and may call setState, so input and screen changes
 * are handled inside rendering. Startup goes from the logo splash (3) to the sound prompt (4),
 * then to staged loading (15), then to the title (6). Loading fills static image and table fields
 * here and in GameCanvas, MenuScreen and GameData, one batch per repaint; later screens draw them
 * without null checks. After the state's own drawing, the settings or help overlay ends the frame;
 * otherwise the pause menu is drawn on top when finished is set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDP game canvas class.
 * Drives the screen state machine, rendering and resource loading.
 */
public final class Game extends Canvas implements Runnable {

    // ===== Static Game Infrastructure =====
    public static MIDlet midlet = null;
    /**
     * Shared handle to the canvas; the settings screen uses it to set running while another screen
     * owns the frame.
     */
    public static Game instance = null;
    public static short screenWidth = 0;
    public static short screenHeight = 0;
    public static Font font = null;
    /**
     * Character width; the pause menu is six of these wide, e.g. 12 gives a 72-pixel panel.
     */
    public static byte charWidth = 0;
    /**
     * Row spacing for text; the loading percentage sits this far above the bar, and the pause menu
     * rows step by it.
     */
    public static byte lineHeight = 0;

    /**
     * Set by the sound prompt and the settings screen from the player's choice. The loading state
     * overwrites it from SplashScreen.soundOn on every frame it runs.
     */
    public boolean running = true;
    /**
     * Selects which branch of paint runs on the next repaint; it is changed only through setState
     * in the shown code.
     */
    private static byte screenState = 0;

    /**
     * Used as the state to go back to when the settings screen (state 10) is closed with key 18.
     */
    private static byte lastKey = 0;
    private static int frameCount = 0;

    // ===== Battle / Game Entities =====
    public static short selectedIndex2 = -1;
    public Walker[] actors2 = null;
    private Unit[] actors = null;
    public static Hero[] players = null;
    public static Hero hero = null;
    public short enemyCount = 0;
    private ItemTable[] scripts = null;

    // ===== Dialog / Flags =====
    public short[] flags = null;
    /**
     * When set, state 7 hides the right-hand corner image, as busy does.
     */
    public boolean paused = false;
    public Vector messages = null;
    public DialogScreens dialog = null;

    // ===== Graphics =====
    public Graphics graphics = null;
    /**
     * Public redraw flag; paint neither reads nor clears it.
     */
    public boolean dirty = false;

    // ===== Game State =====
    public static short phase = 0;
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
     * When set, state 7 leaves out the right-hand corner image (imgBorder).
     */
    private boolean busy = false;
    /**
     * Read by the ID entry screen for the cursor blink: the underscore shows on three frames in
     * four.
     */
    public static int frameCounter = 0;
    private static boolean inBattle = false;

    // ===== Animation =====
    public MenuScreen menu = null;
    /**
     * The splash and loading code sets this to each of 0 to 4 before a GameUtils.loadOptionText
     * call and puts it back to 0 afterwards, so other readers see 0 once those calls are done.
     */
    public static int animFrame3 = 0;
    /**
     * Row highlighted in the pause menu. It must stay within 0 to 3, because it indexes the
     * four-entry menu array. Finishing the load resets it to 0.
     */
    byte menuIndex = 0;

    // ===== Loading =====
    private static short loadStep = 0;
    /**
     * Staged loading counter, read only by state 15; see the loading switch for the step order.
     */
    private static String[] loadTexts = null;

    // ===== Images (static, loaded at startup) =====
    public static Image backImage = null;
    private static Image activateMarkImage = null;
    public static Image imgFrame = null;
    public static Image[] animFramesA;
    public static Image[] ambientImages;
    public static CartoonData animSetD;
    public static Image[] animFramesD;
    public static CartoonData animSetE;
    public static Image[] animFramesE;
    public static CartoonData animSetF;
    public static Image[] iconImages;
    public static CartoonData animSetG;
    public static Image[] animFramesG;
    public static Image[] cursorImages;
    public static CartoonData animSetH;
    public static CartoonData animSetI;
    public static CartoonData animSetK;
    public static Image[] animFramesK;
    private static CartoonData animSetM;
    private static Image[] animFramesM;
    public static CartoonData animSetN;
    public static Image[] animFramesN;
    public static Image[] animFramesP;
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
    public static Image[] animFramesAH;
    public static CartoonData animSetAI;
    public static CartoonData animSetAJ;
    public static Image[] animFramesAJ;
    public static CartoonData animSetAK;
    public static Image[] animFramesAK;
    public static CartoonData animSetAL;
    public static Image[] animFramesAL;
    public static Image imgCursor = null;
    public static Image[] animFramesAM;
    public static Image[] animFramesAO;
    private static short defaultWidth = 130;
    private static short defaultHeight = 13;
    private byte[] playerSlots;
    private short offsetX;
    private short offsetY;
    /**
     * When set, the settings screen is drawn over the finished frame and paint returns at once.
     */
    private boolean flagA;
    /**
     * When set, the help screen is drawn over the finished frame and paint returns, unless the
     * settings overlay already has.
     */
    private boolean flagB;
    /**
     * Help page index, kept in 0 to 2 by the wrap-around in state 11.
     */
    private byte subState;
    private Image fadeImage;
    private short fadeStep;
    private Image imgPanel;
    private Image imgTitle;

    /**
     * Filled in loading step 0 together with imgButton and imgBorder. States 7 and 14 draw those
     * two without null checks, so they must only be reached after loading has passed step 0.
     */
    public static Image imgCharacter = null;
    public static Image imgWeapon = null;
    public static Image imgBackdrop = null;
    public static Image endImage = null;
    /**
     * Drawn at the bottom-left corner in states 7 and 14.
     */
    public static Image imgButton = null;  // triangle indicator
    private static Image imgBorder = null;
    public static Image cursorImage = null;

    public boolean ready;
    private String[] textLines;
    /**
     * First visible help line; state 11 keeps it at 0 or more and at most controlHelpTexts.length
     * minus visibleLines.
     */
    private int dialogScroll;
    private String[] helpTitles;
    private String[] controlHelpTexts;
    private int visibleLines;
    private DataLoader dataLoader;
    /**
     * Result flag read each frame by states 27 and 33: 0 means still waiting, 1 means success, any
     * other value means failure. State 32 sets it back to 0 before it starts the loader.
     */
    public static int downloadState = 0;
    private String[] pageTexts;
    private String[] hintTexts;
    private String[] creditNames;
    private String[] creditLines;
    private int textIndex;
    private int textTop;
    private Image imgFill;
    /**
     * Logo counter for state 3. After each logo loads it holds the number of logos shown so far,
     * and that number picks how long the current one stays up.
     */
    private int barValue;
    /**
     * Element 0 holds the time the current logo was loaded, or 0 once its display time has run
     * out.
     */
    private long[] timeStamps;
    /**
     * Characters typed so far on the ID entry screen, up to 10.
     */
    private StringBuffer textBuffer;
    /**
     * Vertical spacing between grid rows for the ID entry cursor.
     */
    private int cellHeight;
    /**
     * Horizontal spacing between grid columns for the ID entry cursor.
     */
    private int anchorY;
    /**
     * Row of the ID entry cursor, 0 to 3.
     */
    private int boxWidth;
    /**
     * Column of the ID entry cursor, 0 to 9.
     */
    private int boxHeight;
    /**
     * Set by state 33 when the download ends: true on success, false on failure.
     */
    public static boolean dataLoaded = false;
    /**
     * Character for each grid cell on the ID entry screen, indexed by column plus row times 10.
     * Cells 30 and 38 are actions rather than characters.
     */
    private String[] charTable;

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
                // Timed screen with no text that moves on to state 24 (credits) when it ends.
                drawTimedScreen(g, (String[]) null, 0x3C, 0xA, (byte) 0x18);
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
                            if (GameCanvas.battleFlag == null) GameCanvas.battleFlag = PackedImage.loadResourceImage("/yingzi_1.mpng");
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
                            if (GameCanvas.digitImage == null) GameCanvas.digitImage = PackedImage.loadResourceImage("/fire/xiaoshuzi_1.mpng");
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
                drawScrollingText(g, creditNames, 0, 20, screenWidth, screenHeight - 40, (byte) 6);
                break;

            case 25: // credits names display
                // Timed display of the credit lines that moves on to state 26 after 60.
                drawTimedText(g, creditLines, 0x3C, (byte) 26);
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
                // The cursor is placed 20 pixels plus column times anchorY across and row times
                // cellHeight below mid-screen.
                g.drawImage(MenuScreen.cursorImage, 0x14 + (boxHeight * anchorY),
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
            // drawn through drawTransformed with GameUtils.mirrorFlag.
            g.drawImage(MenuScreen.reserveImageB, menuX, menuY, 0);
            g.drawImage(MenuScreen.reserveImageA, menuX, menuY + itemH, 36);
            GameUtils.drawTransformed(g, MenuScreen.reserveImageB, 0, 0, MenuScreen.reserveImageB.getWidth(),
                MenuScreen.reserveImageA.getHeight(), menuX + menuW - MenuScreen.reserveImageB.getWidth(), menuY,
                GameUtils.mirrorFlag);
            GameUtils.drawTransformed(g, MenuScreen.reserveImageA, 0, 0, MenuScreen.reserveImageA.getWidth(),
                MenuScreen.reserveImageA.getHeight(), menuX + menuW - MenuScreen.reserveImageA.getWidth(),
                menuY + itemH - MenuScreen.reserveImageA.getHeight(), GameUtils.mirrorFlag);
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

}
