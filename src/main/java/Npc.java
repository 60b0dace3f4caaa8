import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Non-Player Character entity with an animated sprite,
 * placed on the map from a configuration array.
 */
public final class Npc extends Walker {
    private Image[] frames = null;
    private Animation animation = null;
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
        // Index 0 is the colour index and index 1 the level; the position data after them takes
        // one of the two layouts chosen below.
        colorIndex = config[0];
        level = config[1];
        flipped = false;
        halfWidth = 6;
        halfHeight = 5;
        // Levels not listed keep the previous bitMask, animation and frames; 130, 139, 143 and 150
        // set only bitMask, so their sprite fields keep whatever they held before.
        switch (level) {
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
                bitMask = 43;
                animation = MainCanvas.npcSet;
                frames = MainCanvas.npcFrames;
                setupFrames();
                break;
            case 109:
                bitMask = 43;
                animation = MainCanvas.huiSet;
                frames = MainCanvas.huiFrames;
                setupFrames();
                break;
            case 111:
                bitMask = 43;
                animation = MainCanvas.xuSet;
                frames = MainCanvas.xuFrames;
                hasLedge = true;
                setupFrames();
                break;
            case 119:
                bitMask = 43;
                animation = MainCanvas.xuSet;
                frames = MainCanvas.xuFrames;
                setupFrames();
                break;
            case 130:
            case 143:
                bitMask = 43;
                setupFrames();
                break;
            case 132:
                bitMask = 43;
                // Loaded on first use and shared through MainCanvas statics, so later NPCs of this
                // level reuse it.
                if (MainCanvas.xuehunAnim == null) {
                    MainCanvas.xuehunAnim = Animation.loadAnimation("/xuehunji.ct");
                    MainCanvas.xuehunImages = Animation.loadImages(
                            MainCanvas.xuehunAnim, "xuehunji", "x");
                }
                animation = MainCanvas.xuehunAnim;
                frames = MainCanvas.xuehunImages;
                setupFrames();
                break;
            case 135:
                bitMask = 43;
                animation = MainCanvas.characterSet;
                frames = MainCanvas.characterFrames;
                setupFrames();
                break;
            case 139:
                bitMask = 43;
                setupFrames();
                break;
            case 150:
                bitMask = 43;
                setupFrames();
                break;
        }
        sizeIndex = 2;
        // With config[2] and config[3] both -1 the fixed layout at indices 4..7 is used. Otherwise
        // the data from index 2 is read in groups of 6: low, high, two tile values, phase,
        // direction. The first group whose low..high range contains bounds[0] wins, and the length
        // after index 2 must be a multiple of 6.
        if (config[2] != -1 || config[3] != -1) {
            // If no group matches, blocked stays false and draw skips this NPC.
            blocked = false;
            for (int i = 2; i < config.length; i += 6) {
                if (MainCanvas.instance.bounds[0] <= config[i + 1]
                        && MainCanvas.instance.bounds[0]
                            >= config[i]) {
                    setTile(config[i + 2], config[i + 3]);
                    if (level < 190) {
                        setPhase((byte) config[i + 4]);
                        setDirection((byte) config[i + 5]);
                    } else {
                        sizeIndex = 3;
                        // spawnPoint[0] is the position just set by setTile.
                        spawnPoint[0][0] = pixelX;
                        spawnPoint[0][1] = pixelY;
                        // The second point is a tile centre, with the sixth value as x and the
                        // fifth as y; a value of 3 gives 56.
                        spawnPoint[1][0] =
                                16 * config[i + 5] + 8;
                        spawnPoint[1][1] =
                                16 * config[i + 4] + 8;
                        variant = 2;
                        setPhase((byte) 1);
                        setDirection((byte) 2);
                    }
                    blocked = true;
                    break;
                }
            }
        } else {
            blocked = true;
            setTile(config[4], config[5]);
            setPhase((byte) config[6]);
            setDirection((byte) config[7]);
        }
        // Runs after the position and direction are final so the frame matches them.
        applyFrameForDirection();
    }

    // ===================== Drawing =====================

    /**
     * Draw the NPC on screen. Only renders if blocked and
     * within the visible camera bounds.
     *
     * @param g the graphics context
     */
    public final void draw(Graphics g) {
        if (!blocked) return;
        // Same box as Monster: with halfWidth 6, halfHeight 5 and bitMask 43 it is 12 wide, from
        // 43 above the position to 10 below it.
        if (!SpriteUtil.inView(
                pixelX - Camera.cameraX - halfWidth,
                pixelY - Camera.cameraY - bitMask,
                halfWidth * 2,
                bitMask + (halfHeight << 1),
                0,
                0,
                MainCanvas.screenWidth,
                MainCanvas.screenHeight)) return;
        // Phases not listed are never drawn.
        switch (getPhase()) {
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
        int drawX = pixelX - Camera.cameraX;
        int drawY = pixelY - Camera.cameraY;
        turning = false;
        // Level 118 is always mirrored, and direction 1 mirrors any level.
        if (level == 118) turning = true;
        jumping = false;
        if (direction == 1) turning = true;
        Animation.drawAnimation(g, frames,
                animation, animation.frameIndices
                [animRow][stepCount],
                drawX, drawY, turning, false);
        // advance the animation; true once the sequence wraps
        subStep++;
        boolean finished;
        // A step lasts duration + 1 ticks; a duration of 0 advances on every call.
        if (subStep > animation.frameDurations[animRow][stepCount]) {
            stepCount++;
            subStep = 0;
            if (stepCount >= animation.frameIndices[animRow].length) {
                stepCount = 0;
                finished = true;
            } else {
                finished = false;
            }
        } else {
            finished = false;
        }
        moving = finished;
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
            unitX = MainCanvas.activeUnit.pixelX
                    - MainCanvas.activeUnit.halfWidth;
            unitY = MainCanvas.activeUnit.pixelY
                    - MainCanvas.activeUnit.halfHeight;
            unitWidth = MainCanvas.activeUnit.halfWidth << 1;
            unitHeight = MainCanvas.activeUnit.halfHeight << 1;
            if (Camera.getTileMap().collides(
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
     * NPC snaps to one pixel inside its current 16-pixel tile.
     */
    void tryMoveTo(short step, byte direction) {
        boolean canLeft = false;
        boolean canCenter = false;
        boolean canRight = false;
        switch (direction) {
            case 0:
                canLeft = Camera.getTileMap().isWalkable(
                        pixelX - halfWidth,
                        pixelY - step
                        - halfHeight);
                canCenter =
                        Camera.getTileMap().isWalkable(
                                pixelX,
                                pixelY - step
                                - halfHeight);
                canRight = Camera.getTileMap().isWalkable(
                        pixelX + halfWidth,
                        pixelY - step
                        - halfHeight);
                if (canLeft && canCenter && canRight) {
                    pixelY -= step;
                } else {
                    pixelY = (tileY << 4)
                            + halfHeight + 1;
                }
                break;
            case 1:
                canLeft = Camera.getTileMap().isWalkable(
                        pixelX + step
                        + halfWidth,
                        pixelY - halfHeight);
                canCenter =
                        Camera.getTileMap().isWalkable(
                                pixelX + step
                                + halfWidth,
                                pixelY);
                canRight = Camera.getTileMap().isWalkable(
                        pixelX + step
                        + halfWidth,
                        pixelY + halfHeight);
                if (canLeft && canCenter && canRight) {
                    pixelX += step;
                } else {
                    pixelX = (tileX + 1 << 4)
                            - halfWidth - 1;
                }
                break;
            case 2:
                canLeft = Camera.getTileMap().isWalkable(
                        pixelX - halfWidth,
                        pixelY + step
                        + halfHeight);
                canCenter =
                        Camera.getTileMap().isWalkable(
                                pixelX,
                                pixelY + step
                                + halfHeight);
                canRight = Camera.getTileMap().isWalkable(
                        pixelX + halfWidth,
                        pixelY + step
                        + halfHeight);
                if (canLeft && canCenter && canRight) {
                    pixelY += step;
                } else {
                    pixelY = (tileY + 1 << 4)
                            - halfHeight - 1;
                }
                break;
            case 3:
                canLeft = Camera.getTileMap().isWalkable(
                        pixelX - step
                        - halfWidth,
                        pixelY - halfHeight);
                canCenter =
                        Camera.getTileMap().isWalkable(
                                pixelX - step
                                - halfWidth,
                                pixelY);
                canRight = Camera.getTileMap().isWalkable(
                        pixelX - step
                        - halfWidth,
                        pixelY + halfHeight);
                if (canLeft && canCenter && canRight) {
                    pixelX -= step;
                } else {
                    pixelX = (tileX << 4)
                            + halfWidth + 1;
                }
                break;
        }
    }
}
