/*
 * Draws the game's menu-side screens on an MIDP Canvas and handles their keys one frame at a time:
 * help tabs, settings, fading and scrolling text, the code display and the upload and download
 * prompts. Each draw method renders its screen, polls keys, and on a confirming key calls
 * setState, so it must run once per frame while its state is active. Several screens share the
 * same counters (bufferB, bufferC, bufferD, tick, blinkTimer), and each screen resets them before
 * it leaves. An upload packs the party with serializeState into DataLoader.data before the loader
 * starts. The download screens either set up a new game or go back to state 32.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

    /**
     * Static handle to the running canvas; serializeState reads the heroes' pair tables through it
     * rather than through this.
     */
    public static Game instance = null;

    public static short screenWidth = 0;
    public static short screenHeight = 0;
    /**
     * Width in pixels of one character; drawScrollList sizes its cover bar as ten of these.
     */
    public static byte charWidth = 0;
    /**
     * Pixel step between text lines, used by every text screen here.
     */
    public static byte lineHeight = 0;
    public static short pendingValue = 0;

    public static short selectedIndex2 = -1;

    public Walker[] actors2 = null;
    public PlayerSprite[] objects = null;
    public static Hero[] players = null;
    public Hero altPlayer = null;
    public Hero leadPlayer = null;
    public Hero footerPanel = null;
    public short enemyCount = 0;
    /**
     * Zeroed on every return to the main menu; a new game sets entry 0 to -1.
     */
    public short[] flags = null;
    public byte difficulty = 0;
    public boolean active = false;
    public short[][] grid = null;
    public static boolean finished = false;
    /**
     * Fifteen ints, all cleared when a new game starts from any download screen.
     */
    public int[] attributes = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Read by drawDownloadOk and drawDownloadFail, which hide their prompt on every fifth frame
     * (frameCounter % 5 == 0) so it blinks.
     */
    public static int frameCounter = 0;

    public MenuScreen menu = null;
    byte menuIndex = 0;
    private static short loadStep = 0;
    public byte battleResult;
    public static CartoonData maoqiuData;
    public static Image[] animFramesA;
    public static CartoonData animSetAG;
    public static Image[] frameAG;
    public static CartoonData hamaData;
    public static Image[] frameC;
    public static Image[] frameE;
    public static CartoonData jiangshiData;
    public static CartoonData kuiyaoData;
    public static Image[] frameL;
    public static CartoonData huohuData;
    public static Image[] frameO;
    public static Image[] animFramesQ;
    public static CartoonData animSetX;
    public static Image[] frameX;
    public static CartoonData liaoriData;
    public static Image[] frameG;
    public static CartoonData xuehunjiData;
    public static Image[] frameH;
    public static CartoonData animSetAJ;
    public static Image[] frameAJ;
    public static CartoonData feifeiData;
    public static Image[] frameM;
    public static CartoonData animSetAN;
    public static Image[] frameAN;
    public static CartoonData shenvData;
    public static Image[] frameAO;
    public static short[] levelLimits;
    /**
     * Selects the help tab in drawHelp: 0, 1 or anything else picks dialogLines, hintList or
     * controlHelpTexts.
     */
    private byte subState;
    private Image imgTitle;
    /**
     * First visible line index when the help text is longer than visibleLines.
     */
    private int dialogScroll;
    private String[] dialogLines;
    private String[] hintList;
    private String[] controlHelpTexts;
    private int visibleLines;
    /**
     * Loader created by drawMenuFade and restarted by drawUploadFailed, so the retry screen
     * depends on the menu fade having run first.
     */
    private DataLoader currentMenu;
    public static int downloadState = 0;
    private String[] helpTexts;
    private String[] passwordLines;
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
    private Image arrowImage;
    private Image hintImage;
    private String[] infoLines;
    private String[] currentTexts;
    private boolean helpShown;
    private String caption;

    private static CartoonData animSetMain;
    private static Image[] animFramesMain;
    private static AnimationPlayer flameEffect = new AnimationPlayer();
    /**
     * Input text buffer that the download screens empty before they go to state 32.
     */
    private StringBuffer textBuffer;
    /**
     * Row height of the character grid in drawGrid.
     */
    private int cellHeight;
    /**
     * Column width of the character grid in drawGrid.
     */
    private int anchorY;
    private int boxWidth;

    private int boxHeight;
    public static boolean dataLoaded = false;

    /**
     * Characters shown by drawGrid, read row-major as 4 rows of 10, so it needs at least 40
     * entries.
     */
    private String[] charTable;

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
            s = dialogLines;
        } else if (subState == 1) {
            s = hintList;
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
        for (int i = 0; i < helpTexts.length; i++) {
            g.drawString(helpTexts[i], screenWidth >> 1, 60 + i * lineHeight, 17);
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
        for (int i = 0; i < passwordLines.length; i++) {
            g.drawString(passwordLines[i], 120, 60 + i * lineHeight, 17);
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
           
            dos.writeInt(PlayerData.maxLevel);
            // All three heroes must be non-null here; drawMenuFade only calls this while a party
            // exists.
            dos.writeShort(leadPlayer.health);
            dos.writeShort(leadPlayer.maxHealth);
            dos.writeShort(leadPlayer.maxStamina);
            dos.writeShort(leadPlayer.maxEnergy);
            dos.writeShort(leadPlayer.price);
            dos.writeShort(altPlayer.health);
             dos.writeShort(altPlayer.maxHealth);
            
             
            dos.writeShort(altPlayer.maxStamina);
            dos.writeShort(altPlayer.maxEnergy);
            dos.writeShort(altPlayer.price);
            dos.writeShort(footerPanel.health);
            dos.writeShort(footerPanel.maxHealth);
         
             
            dos.writeShort(footerPanel.maxStamina);
            dos.writeShort(footerPanel.maxEnergy);
            dos.writeShort(footerPanel.price);
           
            for (int i = 0; i < 18; i++) {
                dos.writeShort(PlayerData.getInstance().equippedSlots[i]);
            }

        
        // Fixed tables, 130 pairs in all (12+14+15+12+19+26+14+18) at 4 bytes each. With the
        // 34-byte header and 36 equipped bytes, the fixed part comes to 590 bytes.
        for (int i = 0; i < 12; i++) {
                    dos.writeShort(PlayerData.getInstance().group40Slots[i][0]);
                    dos.writeShort(PlayerData.getInstance().group40Slots[i][1]);
                }

        for (int i = 0; i < 14; i++) {
                    dos.writeShort(PlayerData.getInstance().group41Slots[i][0]);
                    dos.writeShort(PlayerData.getInstance().group41Slots[i][1]);
                }

            for (int i = 0; i < 15; i++) {
                    dos.writeShort(PlayerData.getInstance().group43Slots[i][0]);
                    dos.writeShort(PlayerData.getInstance().group43Slots[i][1]);
                }

        for (int i = 0; i < 12; i++) {
                    dos.writeShort(PlayerData.getInstance().group42Slots[i][0]);
                    dos.writeShort(PlayerData.getInstance().group42Slots[i][1]);
                }

         for (int i = 0; i < 19; i++) {
                    dos.writeShort(PlayerData.getInstance().group44Slots[i][0]);
                    dos.writeShort(PlayerData.getInstance().group44Slots[i][1]);
                }

         for (int i = 0; i < 26; i++) {
                    dos.writeShort(PlayerData.getInstance().group62Slots[i][0]);
                    dos.writeShort(PlayerData.getInstance().group62Slots[i][1]);
                }
        for (int i = 0; i < 14; i++) {
                    dos.writeShort(PlayerData.getInstance().group60Slots[i][0]);
                    dos.writeShort(PlayerData.getInstance().group60Slots[i][1]);
                }

         for (int i = 0; i < 18; i++) {
                    dos.writeShort(PlayerData.getInstance().group64Slots[i][0]);
                    dos.writeShort(PlayerData.getInstance().group64Slots[i][1]);
                }
            // The variable tables each start with a short row count and then 2 shorts per row. Six
            // counts add 12 bytes, giving 602 + 4 bytes per row in total.
            short leadPlayerSlotRows =(short) instance.leadPlayer.slotPairs.length;// 设置数组行数
            dos.writeShort(leadPlayerSlotRows);
            for(short i=0;i<leadPlayerSlotRows;i++){
               for(short b=0;b<2;b++){ 
                  dos.writeShort(instance.leadPlayer.slotPairs[i][b]);
               }
            }
            short altPlayerSlotRows =(short) instance.altPlayer.slotPairs.length;
             dos.writeShort(altPlayerSlotRows);
            for(short i=0;i<altPlayerSlotRows;i++){
               for(short b=0;b<2;b++){ 
                  dos.writeShort(instance.altPlayer.slotPairs[i][b]);
               }
            }
            short footPlayerSlotRows =(short) instance.footerPanel.slotPairs.length;
            dos.writeShort(footPlayerSlotRows);
            for(short i=0;i<footPlayerSlotRows;i++){
               for(short b=0;b<2;b++){ 
                  dos.writeShort(instance.footerPanel.slotPairs[i][b]);
               }
            }
            short leadPlayerBuffRows =(short) instance.leadPlayer.buffPairs.length;// 设置数组行数
            dos.writeShort(leadPlayerBuffRows);
            for(short i=0;i<leadPlayerBuffRows;i++){
               for(short b=0;b<2;b++){ 
                  dos.writeShort(instance.leadPlayer.buffPairs[i][b]);
               }
            }
            short altPlayerBuffRows =(short) instance.altPlayer.buffPairs.length;
             dos.writeShort(altPlayerBuffRows);
           
            for(short i=0;i<altPlayerBuffRows;i++){
               for(short b=0;b<2;b++){ 
                  dos.writeShort(instance.altPlayer.buffPairs[i][b]);
               }
            }
            short footPlayerBuffRows =(short) instance.footerPanel.buffPairs.length;
            dos.writeShort(footPlayerBuffRows);
            for(short i=0;i<footPlayerBuffRows;i++){
               for(short b=0;b<2;b++){ 
                  dos.writeShort(instance.footerPanel.buffPairs[i][b]);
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
            animFramesQ = null;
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
            // Uses the downloaded version as maxLevel only if a download succeeded; otherwise
            // maxLevel keeps whatever resetTables leaves.
            PlayerData.getInstance().resetTables();
            if (dataLoaded) {
                PlayerData.maxLevel = DataLoader.version;
            }
            this.active = true;
            TileMap.theme = 0;
            this.flags[0] = -1;
            // pendingValue is set to 0 above and then to 13, so 13 is the value the next state
            // sees.
            pendingValue = 13;
            helpShown = true;
            currentTexts = infoLines;
            setState((byte) 9);
        }
    
}

   /**
    * Draws a 4x10 character grid starting at mid-screen. Rows are cellHeight apart and columns
    * anchorY apart, and each character is centred 10 pixels right of its column line.
    */
   private void drawGrid( Graphics g) {
        
        
        g.setColor(0);

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 10; j++) {

                g.drawString( charTable[i * 10+j], 20 + j * anchorY,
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
                 g.drawLine(10 + m * anchorY, (screenHeight >> 1) - 1, 10 + m
                        * anchorY, (( screenHeight >> 1) - 1 + 3 * cellHeight));
            } else {
                 g.drawLine(10 + m * anchorY, (screenHeight >> 1) - 1, 10 + m
                        * anchorY, (( screenHeight >> 1) - 1 + 4 * cellHeight));
            }

        }

    }
  /**
   * Shows the download success screen. Confirm clears downloadState and then sets up the same
   * new-game defaults as drawDownloadAsk, keeping the downloaded version as maxLevel.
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
            PlayerData.getInstance().resetTables();
            if (dataLoaded) {
                PlayerData.maxLevel = DataLoader.version;
            }
            this.active = true;
            TileMap.theme = 0;
            this.flags[0] = -1;
            pendingValue = 13;
            helpShown = true;
            currentTexts = infoLines;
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
            PlayerData.getInstance().resetTables();
            if (dataLoaded) {
                PlayerData.maxLevel = DataLoader.version;
            }
            this.active = true;
            TileMap.theme = 0;
            this.flags[0] = -1;
            pendingValue = 13;
            helpShown = true;
            currentTexts = infoLines;
            setState((byte) 9);
        }
    }

}
