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
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static fields hold state shared by every caller, so findActor and renderPhase work without a
 * reference to a particular instance.
 */
public final class Game extends Canvas implements Runnable {

    /**
     * findActor reads actors, enemyCount and the player slots through this reference, so it must
     * be set before any lookup with a type other than -1.
     */
    public static Game instance = null;

    public static short screenWidth = 0;
    public static short screenHeight = 0;
    public static byte charWidth = 0;
    public static byte fadeLevel = 0;
    /**
     * pointerPressed reacts to taps only while this is 7.
     */
    private static byte screenState = 0;

    /**
     * Phase 99 passes this to MusicPlayer.setTrack when the party survives, and clears it to 0
     * when all players were defeated.
     */
    public static short pendingValue = 0;
    public Walker[] actors2 = null;
    public PlayerSprite[] objects = null;
    /**
     * loadActors fills this array, findActor searches it from the end, and phase 6 indexes it with
     * selectedIndex.
     */
    private Unit[] actors = null;
    public static Hero[] players = null;
    public Hero altPlayer = null;
    public Hero leadPlayer = null;
    public Hero footerPanel = null;

    public byte[] mapBytes = null;
    public static Hero hero = null;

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
     * loadUnits fills one table per faction with rows of shorts and an optional string list.
     */
    private ItemTable[] scripts = null;
    /**
     * Phase 99 zeroes every entry when all players were defeated.
     */
    public short[] flags = null;

    public short bgColor = 0;
    /**
     * Set from the last short of the unit file and cleared by resetState.
     */
    private short bgOffset = 0;
    public boolean paused = false;
    public boolean dragging = false;
    /**
     * resetState maps -1 to 10 and every other value to 0.
     */
    public byte difficulty = 0;
    /**
     * 0 means normal play, and pointerPressed ignores every tap while this is above 0. renderPhase
     * dispatches on it and moves it forward, for example 1 to 2 and 3 to 4 to 5, and 7 to 99 back
     * to 0.
     */
    public static short phase = 0;
    /**
     * Counts the frames of the closing bars in phase 1 and is reset to 0 after the second frame.
     */
    private static int flameCount = 0;
    public static boolean inBattle2 = false;
    public static boolean finished = false;
    /**
     * Fifteen ints used as packed flag words by setBitField and getBitField, and zeroed in phase
     * 99 when all players were defeated.
     */
    public int[] attributes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int frameCounter = 0;
    public static int frameIndex = 0;
    /**
     * -1 means no selection, and phase 6 touches actors[selectedIndex] only when this is 0 or
     * more.
     */
    public static int selectedIndex = -1;
    byte menuIndex = 0;
    /**
     * The world point the camera is centred on, which moveTowards moves step by step toward a
     * target.
     */
    public int cursorX;
    public int cursorY;
    public static Image backImage = null;
    public static Image bgImageBack = null;
    /**
     * These animation and frame fields are static and are loaded at most once while they stay
     * non-null, so repeated calls to loadActors reuse them.
     */
    public static CartoonData maoqiuData;
    public static Image[] maoqiuFrames;
    public static CartoonData jiangshiData;
    public static Image[] ambientImages;
    public static CartoonData hamaData;
    public static Image[] hamaFrames;
    public static Image[] cursorImages;
    public static CartoonData unitData;
    public static CartoonData huayaoData;
    public static CartoonData kuiyaoData;
    public static Image[] kuiyaoFrames;
    public static Image[] extraFrames;
    public static CartoonData huohuData;
    public static Image[] huohuFrames;
    public static Image[] huayaoFrames;
    public static CartoonData extraData;
    public static CartoonData auxData;
    public static CartoonData spareData;
    public static CartoonData reserveData;
    public static Image[] reserveFrames;
    public static CartoonData liaoriData;
    public static Image[] liaoriFrames;
    public static CartoonData xuehunjiData;
    public static Image[] xuehunjiFrames;
    public static CartoonData boluodawangData;
    public static Image[] boluodawangFrames;
    public static CartoonData feifeiData;
    public static Image[] feifeiFrames;
    public static CartoonData niaorenData;
    public static Image[] niaorenFrames;
    public static CartoonData shenvData;
    public static Image[] shenvFrames;
    /**
     * Counts frames inside phases 6, 7 and 8, and phases 9, 10, 11 and 99 reset it to 0.
     */
    private static short phaseTimer = 0;
    /**
     * Together with defaultHeight, passed to GameCanvas.updateUnits while phase 3 is opening the
     * bars.
     */
    private static short defaultWidth = 130;
    private static short defaultHeight = 13;
    /**
     * Copied back into each player's slot by restoreFlags in phase 99 and then set to null.
     */
    private byte[] playerSlots;
    /**
     * Phase 6 slides the menu image left by 80 pixels per frame from here, and it is reset to 240
     * when the rewards are applied.
     */
    private int offsetX;
    /**
     * offsetY, menuIndex2 and frameCounter2 grow by charWidth in phase 7 from frames 18, 30 and
     * 42, and all three return to 0 when that phase ends.
     */
    private int offsetY;
    private int menuIndex2;
    private int frameCounter2;
    private Image panelImage;
    public static Image endImage = null;
    public static Image hintImage = null;
    private String[] lines;
    private String[] pageLines;
    private String[] wrappedLines;
    private String[] shownLines;
    private int scrollPos;
    private int scrollMax;
    private Image topImage;
    private Image bottomImage;
    private boolean textShown;
    private StringBuffer textBuffer;

    /**
     * Reads two blocks from the resource. The first is a count followed by that many type codes,
     * and for each code it loads the animation group that the code belongs to. The second is a
     * count followed by one record per actor: an id, a start tile x and y, then two target tiles
     * stored y before x. Each record becomes a Unit with fixed size, radius and animation settings
     * and a three-point path.
     */
    private void loadActors(String path) {
        try {
            InputStream stream = GameCanvas.openResource(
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
                actor.loadFrameIndices();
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
                for (int i = instance.actors.length - 1; i >= 0; i--) {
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
                GameCanvas.getInstance().renderScene(g2);
                GameCanvas.getInstance();

                // While updateUnits returns false, two black bars each an eighth of the screen
                // high per step pull back from the centre as keyHoldCounter rises. Once it returns
                // true, the counter is cleared for later use and phase 4 begins.
                if (!GameCanvas.updateUnits(defaultWidth, defaultHeight)) {
                    g2.setClip(0, 0, screenWidth, screenHeight);
                    height = screenHeight / 2 / 4;
                    g2.setColor(0x00);
                    g2.fillRect(0, 0, screenWidth, screenHeight / 2 -
                            GameCanvas.keyHoldCounter * height);
                    g2.fillRect(0, screenHeight / 2 + GameCanvas.keyHoldCounter *
                            height, screenWidth, screenHeight);
                } else {
                    GameCanvas.keyHoldCounter = 0;
                    phase = 4;
                }
                break;
            case 4:
                GameCanvas.getInstance().renderScene(g2);
                // Phase 4 lasts one frame, setting GameCanvas state 1 before phase 5 takes over.
                GameCanvas.setState((byte) 1);
                phase = 5;
                break;
            case 5:
                // The track request is repeated on every frame while phase 5 lasts.
                MusicPlayer.getInstance().setTrack((short) 100);
                GameCanvas.getInstance().renderScene(g2);
                break;
            case 6:
                MusicPlayer.stop();
                GameCanvas.getInstance().renderScene(g2);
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
                if (offsetX <= (screenWidth - GameCanvas.menuImage.getWidth()) >> 1) {
                    offsetX = (screenWidth - GameCanvas.menuImage.getWidth()) >> 1;
                }
                g2.drawImage(GameCanvas.menuImage, offsetX, 100,
                        Graphics.TOP | Graphics.LEFT);

                if (phaseTimer > 10) {
                    GameCanvas.getInstance();
                    // When updateUnits succeeds, the slide offset returns to 240, the rewards are
                    // applied, the popup is reset, and phase 8 begins with a fresh timer.
                    if (GameCanvas.updateUnits(-135, 8)) {
                        offsetX = 240;
                        GameCanvas.getInstance().applyRewards();
                        GameCanvas.getInstance().resetPopup();
                        phase = 8;
                        phaseTimer = 0;
                    }
                }
                resetKeys();
                break;
            case 7:
                MusicPlayer.stop();
                GameCanvas.getInstance().renderScene(g2);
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
                GameCanvas.setState((byte) 58);
                GameCanvas.getInstance().renderScene(g2);
                // The reward dialog appears only after six frames of phase 8.
                if (phaseTimer > 6) {
                    GameCanvas.getInstance().drawRewardDialog(g2);
                }
                break;
            case 9:
                phaseTimer = 0;
                GameCanvas.getInstance().renderScene(g2);
                resetKeys();
                break;
            case 10:
                phaseTimer = 0;
                GameCanvas.getInstance().renderScene(g2);
                GameCanvas.getInstance().drawSkillDialog(g2);
                break;
            case 11:
                phaseTimer = 0;
                GameCanvas.getInstance().renderScene(g2);
                g2.drawImage(endImage, screenWidth >> 1,
                        230 + frameCounter % 3, 0);
                hero.arrived = true;
                break;
            case 99:
                // Cleanup before returning to play. restoreFlags runs before any player is
                // removed, so playerSlots still lines up with the full player list.
                GameCanvas.resetState();
                for (short i = 0; i < players.length; i++) {
                    players[i].setAction((byte) 0);
                    players[i].updateFrame();
                }
                restoreFlags();

                for (short i = 0; i < players.length; i++) {
                    for (int s = 0; s < players[i].cooldowns.length; s++) {
                        players[i].cooldowns[s] = 0;
                    }

                    // Players at 0 hp or less are brought back to 1, and their buffs and debuffs
                    // are cleared to -1.
                    if (players[i].hp <= 0) {
                        players[i].hp = 1;
                    }

                    for (int s = 0; s < players[i].buffIds.length; s++) {
                        players[i].buffIds[s] = -1;
                    }

                    for (int s = 0; s < players[i].debuffIds.length; s++) {
                        players[i].debuffIds[s] = -1;
                    }

                    players[i].isDead = false;
                    players[i].wasHit = false;
                    players[i].setAction((byte) 0);
                    players[i].updateFrame();
                    // Only players that are not blocked get arrived cleared.
                    if (!players[i].blocked) {
                        players[i].arrived = false;
                    }
                    players[i].selected = false;
                    players[i].hoverIndex = -1;
                    players[i].setHealth(players[i].hp);
                }
                for (short i = 0; i < GameCanvas.units.length; i++) {
                    for (int j = 0; j < GameCanvas.units[i].keyQueue.length; j++) {
                        GameCanvas.units[i].keyQueue[j] = -1;
                    }
                    for (int j = 0; j < GameCanvas.units[i].cooldowns.length; j++) {
                        GameCanvas.units[i].cooldowns[j] = 0;
                    }
                    GameCanvas.units[i].reset();
                    // A unit's actionIndex is kept only when nextStage is 1. Otherwise it is
                    // cleared and nextStage is set back to 0.
                    if (GameCanvas.nextStage != 1) {
                        GameCanvas.units[i].actionIndex = 0;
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
                GameCanvas.getInstance().cooldown = -300;
                GameCanvas.rewardStage = 0;
                GameCanvas.getInstance().pendingGains = null;
                GameCanvas.battleOver = false;
                GameCanvas.getInstance().averageExp = -1;
                GameCanvas.getInstance();
                GameCanvas.phase = 0;
                phaseTimer = 0;
                phase = 0;
                GameCanvas.elapsedTime = -1;
                GameCanvas.units = null;
                backImage = null;
                bgImageBack = null;

                MusicPlayer.stop();
                // When every player was defeated, state 6 is set and the party, the flags and the
                // attributes are cleared. Otherwise the track saved in pendingValue resumes.
                if (GameCanvas.allPlayersDefeated) {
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
                    GameCanvas.allPlayersDefeated = false;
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
            players[i].slot = playerSlots[i];
        }
        playerSlots = null;
    }

}
