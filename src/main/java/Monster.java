/*
 * Sets up and draws one map creature from a short[] record. init picks animation data and frame
 * images by state code, loading some sets into shared Game fields on first use. It then places the
 * creature on a tile chosen by matching Game.instance.flags[0] against windows in the record.
 * paint culls against the screen and, through paintFrame, draws a shadow and the current frame
 * while advancing the frame clock, so animation moves only while the creature is drawn.
 * probeDistance shortens a step until it clears the hero's box; tryMove checks the tile map along
 * the leading edge and either moves or snaps to the 24-pixel tile border.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most per-creature state used here (pixel and tile position, halfWidth, halfHeight,
 * collisionRadius, stepTimer, idleTicks and the rest) lives in inherited fields.
 */
public final class Monster extends Walker {
    /**
     * Both fields are assigned references to arrays held by Game, so monsters of one type share
     * the same frame images and animation tables.
     */
    private Image[] frameImages;
    private CartoonData animation;
    /**
     * Filled only for states 190 and above: row 0 holds the start pixel position and row 1 the
     * pixel centre of the target tile.
     */
    public int[][] offsetTable;
    public byte direction;

    public Monster() {
        frameImages = null;
        animation = null;
        this.offsetTable = new int[2][2];
        this.direction = 0;
    }

    /**
     * Record layout: iData[0] and iData[1] are lastState and state. From index 2 comes either a
     * schedule of six-short groups or, when iData[2] and iData[3] are both -1, a fixed placement
     * in iData[4..7]. A state code with no case below leaves animation, frameImages and
     * collisionRadius as they were.
     */
    public final void init(short[] iData) {
        lastState = iData[0];
        state = iData[1];
        // Every case below keeps this 20 by 10 box (half sizes 10 and 5) and sets collisionRadius
        // to 43.
        blocked = false;
        halfWidth = 10;
        halfHeight = 5;
        switch (state) {
            case 109:
                collisionRadius = 43;
                animation = Game.animSetN;
                frameImages = Game.animFramesN;
                initFrames();
                break;
            case 103:
            case 104:
            case 105:
            case 106:
            case 108:
            case 110:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 120:
            case 121:
            case 124:
            case 125:
            case 126:
            case 127:
            case 128:
            case 129:
            case 131:
            case 133:
            case 134:
            case 136:
            case 137:
            case 138:
            case 141:
            case 142:
            case 190:
            case 191:
                collisionRadius = 43;
                animation = Game.animSetAI;
                frameImages = Game.animFramesAI;
                initFrames();
                break;
            case 111:
                collisionRadius = 43;
                animation = Game.animSetR;
                frameImages = Game.animFramesR;
                // hasBomb is set only for state 111, although state 119 uses the same animation
                // set.
                hasBomb = true;
                initFrames();
                break;
            case 118:
                collisionRadius = 43;
                // A per-type set is loaded once: the null check on the data field guards both
                // loads, so the frames field is filled in the same step and reused by later
                // monsters of that type. The cases that follow repeat this pattern.
                if (Game.boluodawangData == null) {
                    Game.boluodawangData = CartoonData.load("/boluodawang.ct");
                    Game.boluodawangFrames = CartoonData.loadAtlas(Game.boluodawangData,
                            "/boluodawang_0_1.mpng", 0);
                }
                animation = Game.boluodawangData;
                frameImages = Game.boluodawangFrames;
                initFrames();
                break;
            case 119:
                collisionRadius = 43;
                animation = Game.animSetR;
                frameImages = Game.animFramesR;
                initFrames();
                break;
            case 122:
                this.halfWidth = 10;
                this.halfHeight = 5;
                collisionRadius = 43;
                if (Game.hamaData == null) {
                    Game.hamaData = CartoonData.load("/hama.ct");
                    Game.hamaFrames = CartoonData.loadAtlas(Game.hamaData,
                            "/hama_0_1.mpng", 0);
                }
                animation = Game.hamaData;
                frameImages = Game.hamaFrames;
                initFrames();
                break;
            case 123:
                collisionRadius = 43;
                if (Game.kuiyaoData == null) {
                    Game.kuiyaoData = CartoonData.load("/kuiyao.ct");
                    Game.kuiyaoFrames = CartoonData.loadAtlas(Game.kuiyaoData,
                            "/kuiyao_0_1.mpng", 0);
                }
                animation = Game.kuiyaoData;
                frameImages = Game.kuiyaoFrames;
                initFrames();
                break;
            case 130:
            case 143:
                collisionRadius = 43;
                if (Game.huohuData == null) {
                    Game.huohuData = CartoonData.load("/huohu.ct");
                    Game.huohuFrames = CartoonData.loadAtlas(Game.huohuData,
                            "/huohu_0_1.mpng", 0);
                }
                animation = Game.huohuData;
                frameImages = Game.huohuFrames;
                initFrames();
                break;
            case 132:
                collisionRadius = 43;
                if (Game.xuehunjiData == null) {
                    Game.xuehunjiData = CartoonData.load("/xuehunji.ct");
                    Game.xuehunjiFrames = CartoonData.loadAtlas(
                            Game.xuehunjiData, "/xuehunji_0_1.mpng", 0);
                }
                animation = Game.xuehunjiData;
                frameImages = Game.xuehunjiFrames;
                initFrames();
                break;
            case 135:
                collisionRadius = 43;
                if (Game.liaoriData == null) {
                    Game.liaoriData = CartoonData.load("/liaori.ct");
                    Game.liaoriFrames = CartoonData.loadAtlas(Game.liaoriData,
                            "/liaori_0_1.mpng", 0);
                }
                animation = Game.liaoriData;
                frameImages = Game.liaoriFrames;
                initFrames();
                break;
            case 139:
                collisionRadius = 43;
                if (Game.feifeiData == null) {
                    Game.feifeiData = CartoonData.load("/feifei.ct");
                    Game.feifeiFrames = CartoonData.loadAtlas(Game.feifeiData,
                            "/feifei_0_1.mpng", 0);
                }
                animation = Game.feifeiData;
                frameImages = Game.feifeiFrames;
                initFrames();
                break;
            case 140:
                collisionRadius = 43;
                if (Game.shenvData == null) {
                    Game.shenvData = CartoonData.load("/shenv.ct");
                    Game.shenvFrames = CartoonData.loadAtlas(Game.shenvData,
                            "/shenv_0_1.mpng", 0);
                }
                animation = Game.shenvData;
                frameImages = Game.shenvFrames;
                initFrames();
                break;
            case 144:
            case 146:
                collisionRadius = 43;
                if (Game.jiangshiData == null) {
                    Game.jiangshiData = CartoonData.load("/jiangshi.ct");
                    // States 144 and 146 keep their frames in Game.ambientImages, not in a field
                    // paired by name with jiangshiData.
                    Game.ambientImages = CartoonData.loadAtlas(
                            Game.jiangshiData, "/jiangshi_0_1.mpng", 0);
                }
                animation = Game.jiangshiData;
                frameImages = Game.ambientImages;
                initFrames();
                break;
            case 145:
                collisionRadius = 43;
                if (Game.niaorenData == null) {
                    Game.niaorenData = CartoonData.load("/niaoren.ct");
                    Game.niaorenFrames = CartoonData.loadAtlas(
                            Game.niaorenData, "/niaoren_0_1.mpng", 0);
                }
                animation = Game.niaorenData;
                frameImages = Game.niaorenFrames;
                initFrames();
                break;
            case 147:
                collisionRadius = 43;
                if (Game.maoqiuData == null) {
                    Game.maoqiuData = CartoonData.load("/maoqiu.ct");
                    Game.maoqiuFrames = CartoonData.loadAtlas(Game.maoqiuData,
                            "/maoqiu_0_1.mpng", 0);
                }
                animation = Game.maoqiuData;
                frameImages = Game.maoqiuFrames;
                initFrames();
                break;
            case 150:
                collisionRadius = 43;
                animation = Game.animSetH;
                // State 150 pairs animSetH with Game.cursorImages.
                frameImages = Game.cursorImages;
                initFrames();
                break;
        }
        // pathStep defaults to 2 and becomes 3 only for the states 190 and above handled in the
        // schedule loop.
        this.pathStep = 2;
        // A schedule is present unless both iData[2] and iData[3] are -1. arrived stays false
        // until a group matches, and paint draws nothing while it is false.
        if ((iData[2] != -1) || (iData[3] != -1)) {
            this.arrived = false;
            // Each group at i holds a low and high bound on flags[0], a tile pair for setTile, and
            // an action and direction; the first group with iData[i] <= flags[0] <= iData[i+1]
            // wins. For example, with flags[0] = 5 a group bounded 3 to 8 matches and one bounded
            // 6 to 9 is skipped. Each group must be complete, since i+5 is read.
            for (int i = 2; i < iData.length; i += 6) {
                if ((Game.instance.flags[0] > iData[(i + 1)])
                        || (Game.instance.flags[0] < iData[i])) {
                    continue;
                }
                this.setTile(iData[(i + 2)], iData[(i + 3)]);
                // States below 190 take the action and direction from the group; states 190 and
                // above instead head from the current pixel toward the group's tile.
                if (state < 190) {
                    this.setAction((byte) iData[(i + 4)]);
                    this.setDirection((byte) iData[(i + 5)]);
                } else {
                    this.pathStep = 3;
                    this.offsetTable[0][0] = pixelX;
                    this.offsetTable[0][1] = pixelY;
                    // The target is the centre of a 24-pixel tile, with iData[i+5] as the column
                    // and iData[i+4] as the row: a value of 3 gives 24*3+12 = 84.
                    this.offsetTable[1][0] = 24 * iData[(i + 5)] + 12;
                    this.offsetTable[1][1] = 24 * iData[(i + 4)] + 12;
                    this.animMode = 2;
                    this.setAction((byte) 1);
                    this.setDirection((byte) 2);
                }
                this.arrived = true;
                break;
            }
        } else {
            this.arrived = true;
            this.setTile(iData[4], iData[5]);
            this.setAction((byte) iData[6]);
            this.setDirection((byte) iData[7]);
        }
        // Runs even when no group matched, so the frame is refreshed for whatever action and
        // direction the monster already had.
        this.updateFrame();
    }

    public final void paint(Graphics g) {
        if (!this.arrived) {
            return;
        }
        // With the usual sizes the box spans x-10 to x+10 and y-43 to y+10 in screen coordinates.
        // If it misses the screen, neither the frame nor render is drawn and the frame clock does
        // not advance.
        if (!GameUtils.rectsOverlap(pixelX
                        - TileMap.cameraX - halfWidth, pixelY
                - TileMap.cameraY - collisionRadius, 2 * halfWidth,
                (halfHeight << 1) + collisionRadius, 0, 0,
                Game.screenWidth, Game.screenHeight)) {
            return;
        }
        // Each listed action draws the animated frame; any other action skips it and goes straight
        // to render.
        switch (getAction()) {
            case 0:
                paintFrame(g);
                break;
            case 1:
            case 20:
                paintFrame(g);
                break;
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 21:
            case 22:
            case 28:
            case 29:
                paintFrame(g);
                break;
            case 27:
                paintFrame(g);
                break;
            default:
                break;
        }
        render(g);
    }

    /**
     * Draws the flame, shadow and sprite in that order, so the sprite sits on top, then advances
     * the frame clock. busy becomes true only on the call where the sequence wraps back to its
     * first step.
     */
    private void paintFrame(Graphics g) {
        int x = pixelX - TileMap.cameraX;
        int y = pixelY - TileMap.cameraY;
        // The flame goes under the shadow and sprite for state 135 facing direction 2, and only
        // while Game.counter is positive.
        if ((Game.counter > 0) && (state == 135)
                && (getDirection() == 2)) {
            Game.drawFlame(g, x, y);
        }
        // Anchor 3 centres the shadow on the feet; state 139 shifts it one pixel left and four up.
        if (state == 139) {
            g.drawImage(GameCanvas.shadowImage, x - 1, y - 4, 3);
        } else {
            g.drawImage(GameCanvas.shadowImage, x, y, 3);
        }
        // hasTarget is true only when facing direction 1 and is passed to CartoonData.draw as its
        // first flag; pathDone is cleared on every drawn frame.
        hasTarget = false;
        pathDone = false;
        if (getDirection() == 1) {
            hasTarget = true;
        }
        // The speed field selects the animation row and stepTimer the step within it.
        CartoonData.draw(g, frameImages, animation,
                animation.frameIndices[speed][stepTimer], x, y, hasTarget,
                false);
        boolean finished = false;
        // frameFlags gives how many extra calls a step stays up. With a value of 2, idleTicks goes
        // 1, 2, then 3 > 2, so the step shows for three calls before stepTimer moves on.
        idleTicks++;
        if (idleTicks > animation.frameFlags[speed][stepTimer]) {
            stepTimer++;
            idleTicks = 0;
            if (stepTimer >= animation.frameIndices[speed].length) {
                stepTimer = 0;
                finished = true;
            }
        }
        busy = finished;
    }

    /**
     * Returns the largest step, from speed down to 1, whose shifted box does not overlap the
     * hero's box. It returns 0 if every step overlaps or the game is paused. For example, with
     * speed 4, overlaps at 4 and 3 and none at 2, the result is 2. A speed of 0 or less skips the
     * loop and is returned as is. The direction parameter hides the field of the same name.
     */
    short probeDistance(short speed, byte direction) {
        if (GameCanvas.isPaused()) {
            return 0;
        }
        boolean heroBlocked = false;
        int heroX = 0;
        int heroY = 0;
        int heroW = 0;
        int heroH = 0;
        int monsterX = 0;
        int monsterY = 0;
        int monsterW = 0;
        int monsterH = 0;
        short d = 0;
        for (d = speed; d > 0; d--) {
            heroBlocked = false;
            // Directions 0, 1, 2 and 3 shift the box up, right, down and left. Both boxes are
            // centred on pixelX/pixelY with half sizes halfWidth and halfHeight.
            switch (direction) {
                case 0:
                    monsterX = pixelX
                            - halfWidth;
                    monsterY = pixelY
                            - d
                            - halfHeight;
                    break;
                case 1:
                    monsterX = pixelX
                            + d
                            - halfWidth;
                    monsterY = pixelY
                            - halfHeight;
                    break;
                case 2:
                    monsterX = pixelX
                            - halfWidth;
                    monsterY = pixelY
                            + d
                            - halfHeight;
                    break;
                case 3:
                    monsterX = pixelX
                            - d
                            - halfWidth;
                    monsterY = pixelY
                            - halfHeight;
            }
            monsterW = (halfWidth << 1);
            monsterH = (halfHeight << 1);
            heroX = (Game.hero.pixelX - Game.hero.halfWidth);
            heroY = (Game.hero.pixelY - Game.hero.halfHeight);
            heroW = (Game.hero.halfWidth << 1);
            heroH = (Game.hero.halfHeight << 1);
            heroBlocked = TileMap.getInstance().rectsOverlap(monsterX,
                    monsterY, monsterW, monsterH, heroX, heroY, heroW, heroH);
            // shorten the step until it no longer overlaps the hero
            if (!heroBlocked) {
                break;
            }
        }
        return d;
    }

    /**
     * Moves by speed pixels if three points on the leading edge are walkable (its two ends and its
     * middle). Otherwise it snaps the box flush against that side of the current tile, one pixel
     * inside it. This relies on tileRow and tileCol naming the tile the monster stands in.
     */
    void tryMove(short speed, byte direction) {
        boolean moveLeft = false;
        boolean moveMid = false;
        boolean moveRight = false;
        switch (direction) {
            case 0:
                moveLeft = TileMap.getInstance().isWalkableAtPixel(
                        pixelX - halfWidth, pixelY - speed - halfHeight);
                moveMid = TileMap.getInstance().isWalkableAtPixel(pixelX,
                        pixelY - speed - halfHeight);
                moveRight = TileMap.getInstance().isWalkableAtPixel(
                        pixelX + halfWidth, pixelY - speed - halfHeight);
                if ((moveLeft) && (moveMid) && (moveRight)) {
                    this.pixelY -= speed;
                }
                else {
                    // Example: tileRow 5 and halfHeight 5 give 126, which puts the top edge at
                    // 121, one pixel below the tile's top at 120.
                    this.pixelY = (tileRow * 24 + halfHeight + 1);
                }
                break;
            case 1:
                // For horizontal moves the three probes are the top, middle and bottom of the
                // leading side, despite their names.
                moveLeft = TileMap.getInstance().isWalkableAtPixel(
                        pixelX + speed + halfWidth, pixelY - halfHeight);
                moveMid = TileMap.getInstance().isWalkableAtPixel(
                        pixelX + speed + halfWidth, pixelY);
                moveRight = TileMap.getInstance().isWalkableAtPixel(
                        pixelX + speed + halfWidth, pixelY + halfHeight);
                if ((moveLeft) && (moveMid) && (moveRight)) {
                    this.pixelX += speed;
                }
                else {
                    // Example: tileCol 3 and halfWidth 10 give 96 - 11 = 85, so the right edge
                    // sits at 95, the last pixel of the tile spanning 72 to 95.
                    this.pixelX = ((tileCol + 1) * 24 - halfWidth - 1);
                }
                break;
            case 2:
                moveLeft = TileMap.getInstance().isWalkableAtPixel(
                        pixelX - halfWidth, pixelY + speed + halfHeight);
                moveMid = TileMap.getInstance().isWalkableAtPixel(pixelX,
                        pixelY + speed + halfHeight);
                moveRight = TileMap.getInstance().isWalkableAtPixel(
                        pixelX + halfWidth, pixelY + speed + halfHeight);
                if ((moveLeft) && (moveMid) && (moveRight)) {
                    this.pixelY += speed;
                }
                else {
                    // The bottom edge ends on the tile's last row of pixels: tileRow 5 and
                    // halfHeight 5 give 144 - 6 = 138, so the edge sits at 143.
                    this.pixelY = ((tileRow + 1) * 24 - halfHeight - 1);
                }
                break;
            case 3:
                moveLeft = TileMap.getInstance().isWalkableAtPixel(
                        pixelX - speed - halfWidth, pixelY - halfHeight);
                moveMid = TileMap.getInstance().isWalkableAtPixel(
                        pixelX - speed - halfWidth, pixelY);
                moveRight = TileMap.getInstance().isWalkableAtPixel(
                        pixelX - speed - halfWidth, pixelY + halfHeight);
                if ((moveLeft) && (moveMid) && (moveRight)) {
                    this.pixelX -= speed;
                }
                else {
                    // The left edge lands one pixel inside the tile's left border, mirroring the
                    // upward case.
                    this.pixelX = (tileCol * 24 + halfWidth + 1);
                }
        }
    }
}
