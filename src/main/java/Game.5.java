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
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable {
    public static MIDlet midlet = null;
    public static Game instance = null;
    public Thread gameThread = null;
    public static short screenWidth = 0;
    public static short screenHeight = 0;
    public static byte charWidth = 0;
    public static byte lineHeight = 0;
    public static byte partySize = 0;
    /**
     * Current screen state; setState copies the old value into lastKey before replacing it.
     */
    private static byte screenState = 0;
    /**
     * Despite its name, holds the screen state that was current before the last setState call, not
     * a key.
     */
    private static byte lastKey = 0;
    /**
     * Bit mask of keys currently held down; bits are set in keyPressed and cleared in keyReleased.
     */
    private static int heldKeys = 0;
    /**
     * Latched copy of heldKeys taken at each press; keyReleased never clears it, so a tap shorter
     * than one frame is still seen once by consumeKey or pollKey.
     */
    private static int keyEvents = 0;
    /**
     * Map number shown in the place-name banner and loaded by the second paintLoading path; step
     * 90 of the first path copies selectedIndex2 into it.
     */
    public static short pendingValue = 0;
    public static short selectedIndex2 = -1;
    public Walker[] actors2 = null;
    public PlayerSprite[] objects = null;
    private Unit[] actors = null;
    public Monster[] effects = null;
    public static Hero[] players = null;
    public Hero altPlayer = null;
    public Hero leadPlayer = null;
    public Hero footerPanel = null;
    public static Hero hero = null;
    private short objectCount = 0;
    private short actorCount = 0;
    public short enemyCount = 0;
    private ItemTable[] scripts = null;
    public short[] flags = null;
    public short bgColor = 0;
    public boolean paused = false;
    public byte difficulty = 0;
    public boolean active = false;
    public Vector messages = null;
    /**
     * Reset to null by both load paths before TileMap loads the exit grid.
     */
    public short[][] grid = null;
    public Graphics graphics = null;
    public static boolean finished = false;
    private boolean busy = false;
    /**
     * Holds the ARGB pixels from captureScreen, row by row, screenWidth ints per row; paintScene
     * draws them instead of the map while confirmed is true.
     */
    public int[] itemCounts = null;
    public boolean confirmed = false;
    /**
     * Progress of the staged load, in percent; every stage sets the next value, and stage 100
     * resets it to 0.
     */
    private static short loadStep = 0;
    /**
     * Non-zero selects the paintLoading path that loads selectedIndex2; that path clears it at
     * step 90.
     */
    public byte battleResult;
    private static String[] loadTexts = null;
    public int cursorX;
    public int cursorY;
    public static Image[] ambientImages;
    public static CartoonData animSetD;
    public static Image[] iconImages;
    public static Image[] cursorImages;
    public static CartoonData animSetK;
    public static CartoonData animSetT;
    public static CartoonData animSetX;
    public static CartoonData animSetP;
    public static Image[] animFramesAF;
    public static CartoonData animSetAI;
    public static Image[] animFramesAI;
    public static Image[] animFramesAM;
    private int menuIndex2;
    private Image backImage2;
    byte mode;
    private String[] dialogLines;
    private String[] helpTexts;
    private int tick;
    private int bufferB;
    private int blinkTimer;
    private String[] currentTexts;
    private boolean helpShown;
    static int counter = 0;
    private int anchorY;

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
                i = GameUtils.randomRangeSum(0, itemDescriptions.length - 1);
                loadTexts = GameUtils.wrapText(itemDescriptions[i], screenWidth - (charWidth << 1), 0);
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
            Graphics gfx = g;
            Game game = this;
            // Banner width is the name's width in whole character cells plus 10. With charWidth 12
            // and a 6-character name, width is 82: the fill spans x 35 to 117 and the edge lines
            // end at x 112.
            int width = charWidth * getPlaceName(pendingValue).length() + 10;

            // Three stacked lines in black, a light colour and a dark colour, drawn inward from
            // the top edge, the bottom edge and the right edge, frame the banner fill.
            gfx.setColor(0);
            gfx.drawLine(panelX, panelY2, width + 30, panelY2);
            gfx.drawLine(panelX, panelY3, width + 30, panelY3);
            gfx.drawLine(width + 35 + 2, 12, width + 35 + 2, 30);

            gfx.setColor(16693071);
            gfx.drawLine(panelX, panelY2 + 1, width + 30, panelY2 + 1);
            gfx.drawLine(panelX, panelY3 - 1, width + 30, panelY3 - 1);
            gfx.drawLine(width + 35 + 1, 12, width + 35 + 1, 30);

            gfx.setColor(4793344);
            gfx.drawLine(panelX, panelY2 + 2, width + 30, panelY2 + 2);
            gfx.drawLine(panelX, panelY3 - 2, width + 30, panelY3 - 2);
            gfx.drawLine(width + 35, 12, width + 35, 30);

            gfx.setColor(5061169);
            gfx.fillRect(35, panelY1, width, 19);

            game.drawAnimation(gfx, 0, 0, 0, false);

            // The same frame image is drawn twice at the right end of the banner, with different
            // transforms for the top and bottom corners.
            GameUtils.drawTransformed(gfx, MenuScreen.frameImage, 0, 0, MenuScreen.frameImage.getWidth(), MenuScreen.frameImage.getHeight(), width + 38 - MenuScreen.frameImage.getWidth(), 9, GameUtils.topIconTransform);
            GameUtils.drawTransformed(gfx, MenuScreen.frameImage, 0, 0, MenuScreen.frameImage.getWidth(), MenuScreen.frameImage.getHeight(), width + 38 - MenuScreen.frameImage.getWidth(), 34 - MenuScreen.frameImage.getHeight(), GameUtils.bottomIconTransform);

            gfx.setColor(16767884);
            // Anchor 17 is TOP|HCENTER, so the name is centred over the filled area, which starts
            // at x 35.
            gfx.drawString(getPlaceName(pendingValue), textOffsetX + width / 2, 13, 17);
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
                    // lead value is queued and marks the script finished, which ends the loop
                    // until that row's event completes.
                    while (!script.finished) {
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
                    case 75: enemyCount = 0; effects = null; actorCount = 0; loadEnemies(selectedIndex2); loadNpcData(selectedIndex2); loadStep = 80; return;
                    case 80: objects = null; objectCount = 0; GameUtils.loadStats(); loadThingsData(selectedIndex2); loadStep = 85; return;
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
                    if (TileMap.loadedData != null) {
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
                    loadNpcData(pendingValue);
                    objects = null;
                    objectCount = 0;
                    loadThingsData(pendingValue);
                    loadStep = 70;
                    break;
                case 70:
                    // The three-member party is created only on the first load, when leadPlayer is
                    // still null; later loads keep the existing heroes and their stats.
                    if (leadPlayer == null) {
                        players = new Hero[3];
                        partySize = 3;
                        leadPlayer = new Hero();
                        leadPlayer.slot = 0;
                        altPlayer = new Hero();
                        altPlayer.roleIndex = 1;
                        footerPanel = new Hero();
                        footerPanel.roleIndex = 2;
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
        try {
            Class cls = new Object().getClass();
            InputStream is = GameCanvas.openResource(cls, resource);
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
        }
    }

}
