import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Non-Player Character entity with an animated sprite,
 * placed on the map from a configuration array.
 */
public final class Npc extends Walker {
    private Image[] frames = null;
    private CartoonData animation = null;
    public int[][] spawnPoint = new int[2][2];
    public byte facing = 0;
    private int stateCounter = 0;

    // ===================== Configuration =====================

    /**
     * Load NPC configuration from a config array.
     * Sets sprite type, animation, collision bounds,
     * and tile position based on the NPC's table entries.
     *
     * @param config the NPC configuration array
     */
    public final void loadConfig(short[] config) {
        // Index 0 is the id and index 1 the type (state); the position data after them takes
        // one of the two layouts chosen below.
        lastState = config[0];
        state = config[1];
        blocked = false;
        halfWidth = 6;
        halfHeight = 5;
        // Types not listed keep the previous collisionRadius, animation and frames; 130, 139, 143 and 150
        // set only collisionRadius, so their sprite fields keep whatever they held before.
        switch (state) {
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
                frames = Game.animFramesAI;
                initFrames();
                break;
            case 109:
                collisionRadius = 43;
                animation = Game.animSetN;
                frames = Game.animFramesN;
                initFrames();
                break;
            case 111:
                collisionRadius = 43;
                animation = Game.animSetR;
                frames = Game.animFramesR;
                hasBomb = true;
                initFrames();
                break;
            case 119:
                collisionRadius = 43;
                animation = Game.animSetR;
                frames = Game.animFramesR;
                initFrames();
                break;
            case 130:
            case 143:
                collisionRadius = 43;
                initFrames();
                break;
            case 132:
                collisionRadius = 43;
                // Loaded on first use and shared through Game statics, so later NPCs of this
                // type reuse it.
                if (Game.xuehunjiData == null) {
                    Game.xuehunjiData = CartoonData.load("/xuehunji.ct");
                    Game.xuehunjiFrames = CartoonData.loadAtlas(
                            Game.xuehunjiData, "/xuehunji_0_1.mpng", 0);
                }
                animation = Game.xuehunjiData;
                frames = Game.xuehunjiFrames;
                initFrames();
                break;
            case 135:
                collisionRadius = 43;
                animation = Game.liaoriData;
                frames = Game.liaoriFrames;
                initFrames();
                break;
            case 139:
                collisionRadius = 43;
                initFrames();
                break;
            case 150:
                collisionRadius = 43;
                initFrames();
                break;
        }
        pathStep = 2;
        // With config[2] and config[3] both -1 the fixed layout at indices 4..7 is used. Otherwise
        // the data from index 2 is read in groups of 6: low, high, two tile values, phase,
        // direction. The first group whose low..high range contains flags[0] wins, and the length
        // after index 2 must be a multiple of 6.
        if (config[2] != -1 || config[3] != -1) {
            // If no group matches, arrived stays false and draw skips this NPC.
            arrived = false;
            for (int i = 2; i < config.length; i += 6) {
                if (Game.instance.flags[0] <= config[i + 1]
                        && Game.instance.flags[0]
                            >= config[i]) {
                    setTile(config[i + 2], config[i + 3]);
                    if (state < 190) {
                        setAction((byte) config[i + 4]);
                        setDirection((byte) config[i + 5]);
                    } else {
                        pathStep = 3;
                        // spawnPoint[0] is the position just set by setTile.
                        spawnPoint[0][0] = pixelX;
                        spawnPoint[0][1] = pixelY;
                        // The second point is a tile centre, with the sixth value as x and the
                        // fifth as y; a value of 3 gives 84.
                        spawnPoint[1][0] =
                                24 * config[i + 5] + 12;
                        spawnPoint[1][1] =
                                24 * config[i + 4] + 12;
                        animMode = 2;
                        setAction((byte) 1);
                        setDirection((byte) 2);
                    }
                    arrived = true;
                    break;
                }
            }
        } else {
            arrived = true;
            setTile(config[4], config[5]);
            setAction((byte) config[6]);
            setDirection((byte) config[7]);
        }
        // Runs after the position and direction are final so the frame matches them.
        updateFrame();
    }

    // ===================== Drawing =====================

    /**
     * Draw the NPC on screen. Only renders if arrived and
     * within the visible camera bounds.
     *
     * @param g the graphics context
     */
    public final void draw(Graphics g) {
        if (!arrived) return;
        // Same box as Monster: with halfWidth 6, halfHeight 5 and collisionRadius 43 it is 12 wide, from
        // 43 above the position to 10 below it.
        if (!GameUtils.rectsOverlap(
                pixelX - TileMap.cameraX - halfWidth,
                pixelY - TileMap.cameraY - collisionRadius,
                halfWidth * 2,
                collisionRadius + (halfHeight << 1),
                0,
                0,
                Game.screenWidth,
                Game.screenHeight)) return;
        // Phases not listed are never drawn.
        switch (getAction()) {
            case 0:
            case 1:
            case 20:
                drawAnimated(g);
                return;
            case 2:
            case 3:
            case 6:
            case 8:
            case 28:
            case 29:
                drawAnimated(g);
                break;
        }
    }

    private void drawAnimated(Graphics g) {
        int drawX = pixelX - TileMap.cameraX;
        int drawY = pixelY - TileMap.cameraY;
        hasTarget = false;
        // Type 118 is always mirrored, and direction 1 mirrors any type.
        if (state == 118) hasTarget = true;
        pathDone = false;
        if (direction == 1) hasTarget = true;
        CartoonData.draw(g, frames,
                animation, animation.frameIndices
                [speed][stepTimer],
                drawX, drawY, hasTarget, false);
        // advance the animation; true once the sequence wraps
        idleTicks++;
        boolean finished;
        // A step lasts duration + 1 ticks; a duration of 0 advances on every call.
        if (idleTicks > animation.frameFlags[speed][stepTimer]) {
            stepTimer++;
            idleTicks = 0;
            if (stepTimer >= animation.frameIndices[speed].length) {
                stepTimer = 0;
                finished = true;
            } else {
                finished = false;
            }
        } else {
            finished = false;
        }
        busy = finished;
    }

    // ===================== Movement =====================

    short scanFreeDistance(short length, byte direction) {
        int scanX = 0;
        int scanY = 0;
        int bWidth = 0;
        int bHeight = 0;
        int unitX = 0;
        int unitY = 0;
        int unitWidth = 0;
        int unitHeight = 0;
        short len = length;
        for (int free = 0; len > 0; --len) {
            free = 1;
            switch (direction) {
                case 0:
                    scanX = pixelX - halfWidth;
                    scanY = pixelY - len
                            - halfHeight;
                    break;
                case 1:
                    scanX = pixelX + len
                            - halfWidth;
                    scanY = pixelY - halfHeight;
                    break;
                case 2:
                    scanX = pixelX - halfWidth;
                    scanY = pixelY + len
                            - halfHeight;
                    break;
                case 3:
                    scanX = pixelX - len
                            - halfWidth;
                    scanY = pixelY - halfHeight;
                    break;
            }
            bWidth = halfWidth << 1;
            bHeight = halfHeight << 1;
            unitX = Game.hero.pixelX
                    - Game.hero.halfWidth;
            unitY = Game.hero.pixelY
                    - Game.hero.halfHeight;
            unitWidth = Game.hero.halfWidth << 1;
            unitHeight = Game.hero.halfHeight << 1;
            if (TileMap.getInstance().rectsOverlap(
                    scanX, scanY, bWidth, bHeight,
                    unitX, unitY, unitWidth, unitHeight)) {
                free = 0;
            }
            if (free != 0) break;
        }
        return len;
    }

    /**
     * Same rules as Monster.tryMove: all three leading-edge probes must be walkable, otherwise the
     * NPC snaps to one pixel inside its current 24-pixel tile.
     */
    void tryMoveTo(short step, byte direction) {
        boolean canLeft = false;
        boolean canCenter = false;
        boolean canRight = false;
        switch (direction) {
            case 0:
                canLeft = TileMap.getInstance().isWalkableAtPixel(
                        pixelX - halfWidth,
                        pixelY - step
                        - halfHeight);
                canCenter =
                        TileMap.getInstance().isWalkableAtPixel(
                                pixelX,
                                pixelY - step
                                - halfHeight);
                canRight = TileMap.getInstance().isWalkableAtPixel(
                        pixelX + halfWidth,
                        pixelY - step
                        - halfHeight);
                if (canLeft && canCenter && canRight) {
                    pixelY -= step;
                } else {
                    pixelY = (tileRow * 24)
                            + halfHeight + 1;
                }
                break;
            case 1:
                canLeft = TileMap.getInstance().isWalkableAtPixel(
                        pixelX + step
                        + halfWidth,
                        pixelY - halfHeight);
                canCenter =
                        TileMap.getInstance().isWalkableAtPixel(
                                pixelX + step
                                + halfWidth,
                                pixelY);
                canRight = TileMap.getInstance().isWalkableAtPixel(
                        pixelX + step
                        + halfWidth,
                        pixelY + halfHeight);
                if (canLeft && canCenter && canRight) {
                    pixelX += step;
                } else {
                    pixelX = ((tileCol + 1) * 24)
                            - halfWidth - 1;
                }
                break;
            case 2:
                canLeft = TileMap.getInstance().isWalkableAtPixel(
                        pixelX - halfWidth,
                        pixelY + step
                        + halfHeight);
                canCenter =
                        TileMap.getInstance().isWalkableAtPixel(
                                pixelX,
                                pixelY + step
                                + halfHeight);
                canRight = TileMap.getInstance().isWalkableAtPixel(
                        pixelX + halfWidth,
                        pixelY + step
                        + halfHeight);
                if (canLeft && canCenter && canRight) {
                    pixelY += step;
                } else {
                    pixelY = ((tileRow + 1) * 24)
                            - halfHeight - 1;
                }
                break;
            case 3:
                canLeft = TileMap.getInstance().isWalkableAtPixel(
                        pixelX - step
                        - halfWidth,
                        pixelY - halfHeight);
                canCenter =
                        TileMap.getInstance().isWalkableAtPixel(
                                pixelX - step
                                - halfWidth,
                                pixelY);
                canRight = TileMap.getInstance().isWalkableAtPixel(
                        pixelX - step
                        - halfWidth,
                        pixelY + halfHeight);
                if (canLeft && canCenter && canRight) {
                    pixelX -= step;
                } else {
                    pixelX = (tileCol * 24)
                            + halfWidth + 1;
                }
                break;
        }
    }
}
