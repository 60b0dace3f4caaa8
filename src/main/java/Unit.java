/*
 * Draws one animated unit and supplies its stats, movement and targeting. paint draws it on the
 * scrolling tile map relative to the camera, while paintSprite draws it at screen coordinates
 * placed on an ellipse by rotate or setPosition, with a number label above it. Stats come from the
 * GameCanvas.unitStats row whose column 0 equals state, found by findUnitIndex, adjusted by the
 * timers of active effects. Health lives in stepCount and every change goes through setHealth's
 * clamp. moveTowards splits a motion into axis steps that tryStep2 checks against the TileMap.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit extends Walker {
    /**
     * paintSprite returns at once while this is false.
     */
    public boolean visible2 = false;
    public Image[] frames = null;
    public CartoonData animation = null;
    /**
     * step is the amount applyDamage and heal apply and the number drawn above the sprite;
     * badgeLevel picks how high that number sits and which image set is used.
     */
    public short step = 0, badgeLevel = 0, pendingHit = 0, cooldown = 0;
    public short[] actionTimers = new short[6];
    public int[][] pathSteps = new int[4][2];
    public byte facing = 0;
    public short ammo = 0;
    public byte actionIndex = 0;
    public short moveCount = 0;
    /**
     * Status ids, with -1 marking a free slot; collectItem treats a taken last slot as full.
     */
    int[] keyQueue = new int[11];
    // keyQueue 中狀態ID的數目（Game 重用戰鬥單位時與 keyQueue 一起清零）
    public byte targetCount = 0;
    // 反擊時站在目標處為 1，返回後為 0（繪製層次）
    public byte layer = 0;
    /**
     * Cached roll, re-drawn only when GameCanvas.inTransition is set, so repeated reads within one
     * transition agree.
     */
    private byte randomDir = 0;
    /**
     * getBonusPower sets one entry to 50 and the other two to 0.
     */
    public int[] dirWeights = new int[3];

    /**
     * Restores defaults and the AI animation set; state -1 stays until the caller assigns a unit
     * id, and every stat lookup keys on state.
     */
    public final void reset()
    {
        step = 0;
        for(short i = 0; i < actionTimers.length; i++) {
            actionTimers[i] = 0;
        }
        state = -1;
        halfWidth = 10;
        halfHeight = 5;
        collisionRadius = 43;
        // animation and frames are assigned before initFrames and updateFrame run.
        animation = Game.animSetAI;
        frames = Game.animFramesAI;
        initFrames();
        pathStep = 1;
        setAction((byte)1);
        setDirection((byte)2);
        updateFrame();
    }

    public final void paint(final Graphics g) {
        if (GameCanvas.isSuspended()) {
            return;
        }
        
        if(!arrived) {
            return;
        }
        // Culls against a box 2*halfWidth wide reaching collisionRadius above and 2*halfHeight
        // below the foot point; with the reset values 10, 5, 43 that is 20 wide, from 43 above to
        // 10 below.
        if (!GameUtils.rectsOverlap(pixelX - TileMap.cameraX - halfWidth, pixelY - TileMap.cameraY - collisionRadius, 2 * halfWidth, collisionRadius + (halfHeight << 1), 0, 0, Game.screenWidth, Game.screenHeight)) {
            return;
        }
        // Only actions 0 and 1 draw the shadowed body here; every action still reaches render(g).
        switch(getAction())
        {
        case 0:
            drawBase(g);
            break;

        case 1:
            drawBase(g);
            break;

        default:
            break;
        }
        
        render(g);
    }

    private void drawBase(Graphics g)
    {
        int x = pixelX - TileMap.cameraX;
        int y = pixelY - TileMap.cameraY;
        
        // Anchor 3 is HCENTER|VCENTER, so the shadow is centred on the foot point.
        g.drawImage(GameCanvas.shadowImage, x, y, 3);
        hasTarget = false;
        pathDone = false;
        // direction 1 is the only case that passes true as the first flag to CartoonData.draw.
        if(direction == 1)
            hasTarget = true;
        CartoonData.draw(g, frames, animation, currentFrameIndex(), x, y, hasTarget, false);
        // busy becomes true only on the tick the animation wraps back to its first frame.
        busy = advanceFrame();
    }

    private int currentFrameIndex() {
        // speed selects the animation row and stepTimer the position within it.
        return animation.frameIndices[speed][stepTimer];
    }

    /**
     * A frame is held while idleTicks has not passed its frameFlags entry, so an entry of 2 shows
     * the frame for 3 calls; returns true only when the row wraps.
     */
    private boolean advanceFrame() {
        idleTicks++;
        if(idleTicks > animation.frameFlags[speed][stepTimer]) {
            stepTimer++;
            idleTicks = 0;
            if(stepTimer >= animation.frameIndices[speed].length) {
                stepTimer = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * A one-axis delta takes a single step. With both axes set, the smaller magnitude moves first,
     * and X goes first on a tie. For example, dx 3 and dy -7 step right 3 and then up 7. Each axis
     * is checked on its own, so a blocked axis does not stop the other.
     */
    void moveTowards(short deltaX, final short deltaY) {
        if(deltaX == 0) {
            if(deltaY > 0)
                tryStep2(deltaY, (byte)2);
            else
            if(deltaY < 0)
                tryStep2((short)-deltaY, (byte)0);
            return;
        }
        if(deltaY == 0) {
            if(deltaX > 0)
                tryStep2(deltaX, (byte)1);
            else
            if(deltaX < 0)
                tryStep2((short)-deltaX, (byte)3);
            return;
        }
        if(Math.abs(deltaX) <= Math.abs(deltaY)) {
            if(deltaX > 0)
                tryStep2(deltaX, (byte)1);
            else
            if(deltaX < 0)
                tryStep2((short)-deltaX, (byte)3);
            if(deltaY > 0)
                tryStep2(deltaY, (byte)2);
            else
            if(deltaY < 0)
                tryStep2((short)-deltaY, (byte)0);
        } else {
            if(deltaY > 0)
                tryStep2(deltaY, (byte)2);
            else
            if(deltaY < 0)
                tryStep2((short)-deltaY, (byte)0);
            if(deltaX > 0)
                tryStep2(deltaX, (byte)1);
            else
            if(deltaX < 0)
                tryStep2((short)-deltaX, (byte)3);
        }
    }

    // Moves by distance when all three probe points ahead pass the map check,
    // otherwise snaps against the edge of the current 24-pixel tile.
    private void tryStep2(short distance, byte direction) {
        boolean stepUp1 = false;
        boolean stepUp2 = false;
        boolean stepUp3 = false;

        // Directions are 0 up, 1 right, 2 down and 3 left; the three probes sit at both corners
        // and the middle of the leading edge.
        switch(direction) {
            case 0:
                stepUp1 = TileMap.getInstance().isWalkableAtPixel(pixelX - halfWidth, (pixelY - distance) - halfHeight);
                stepUp2 = TileMap.getInstance().isWalkableAtPixel(pixelX, (pixelY - distance) - halfHeight);
                stepUp3 = TileMap.getInstance().isWalkableAtPixel((pixelX + halfWidth), (pixelY - distance) - halfHeight);

                if(((stepUp1 != false) && (stepUp2 != false)  && (stepUp3 != false)))
                    pixelY -= distance;
                else
                    pixelY = (24 * tileRow + halfHeight + 1);
                break;
            case 1:
                stepUp1 = TileMap.getInstance().isWalkableAtPixel((pixelX + distance + halfWidth), (pixelY - halfHeight));
                stepUp2 = TileMap.getInstance().isWalkableAtPixel((pixelX + distance + halfWidth), pixelY);
                stepUp3 = TileMap.getInstance().isWalkableAtPixel((pixelX + distance + halfWidth), (pixelY + halfHeight));
                if(((stepUp1 != false) && (stepUp2 != false)  && (stepUp3 != false)))
                    pixelX += distance;
                else
                    pixelX = (24 * (tileCol + 1) - halfWidth - 1);
                break;
            case 2:
                stepUp1 = TileMap.getInstance().isWalkableAtPixel((pixelX - halfWidth), (pixelY + distance + halfHeight));
                stepUp2 = TileMap.getInstance().isWalkableAtPixel(pixelX, (pixelY + distance + halfHeight));
                stepUp3 = TileMap.getInstance().isWalkableAtPixel((pixelX + halfWidth), (pixelY + distance + halfHeight));
                if(((stepUp1 != false) && (stepUp2 != false)  && (stepUp3 != false)))
                    pixelY += distance;
                else
                    pixelY = (24 * (tileRow + 1) - halfHeight - 1);
                break;
            case 3:
                stepUp1 = TileMap.getInstance().isWalkableAtPixel((pixelX - distance - halfWidth), (pixelY - halfHeight));
                stepUp2 = TileMap.getInstance().isWalkableAtPixel((pixelX - distance - halfWidth), pixelY);
                stepUp3 = TileMap.getInstance().isWalkableAtPixel((pixelX - distance - halfWidth), (pixelY + halfHeight));
                if(((stepUp1 != false) && (stepUp2 != false)  && (stepUp3 != false)))
                    pixelX -= distance;
                else
                    pixelX = (24 * tileCol + halfWidth + 1);
                break;
        }
    }

    /**
     * Draws at moveAccum and frameTick, which are screen coordinates, so the camera is not
     * subtracted here.
     */
    public final void paintSprite(final Graphics g)
    {
        if(visible2 == false)
            return;
        // States 41 to 45 shift the shadow 2 right and 4 up.
        if(state == 41 || state == 42 || state == 43 || state == 44 || state == 45)
            g.drawImage(GameCanvas.shadowImage, moveAccum + 2, frameTick - 4, 3);
        else
            g.drawImage(GameCanvas.shadowImage, moveAccum, frameTick, 3);
        // The full-screen clip is set before the body is drawn.
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // While Game.finished is set the frame does not advance, so the pose freezes.
        boolean flag = Game.finished;
        hasTarget = false;
        pathDone = false;
        if(direction == 1)
            hasTarget = true;
        // With no STATE_CHEER timer the body always draws; with one running it draws only when not
        // paused. States 36 to 38 draw the flame behind the body when direction is not 0, and in
        // front of it when direction is 0 outside modes 57, 55 and 52. States 5, 14 and 17 draw 20
        // pixels higher.
        if(timers[Walker.STATE_CHEER] == 0)
        {
            if(state >= 36 && state <= 38 && direction != 0)
                Game.drawFlame(g, moveAccum, frameTick);
            CartoonData.draw(g, frames, animation, currentFrameIndex(), moveAccum, frameTick - (state == 5 || state == 14 || state == 17 ? 20 : 0), hasTarget, false);
            if(state >= 36 && state <= 38 && GameCanvas.getMode() != 57 && GameCanvas.getMode() != 55 && GameCanvas.getMode() != 52 && direction == 0)
                Game.drawFlame(g, moveAccum, frameTick);
        } else
        if(paused == false)
        {
            if(state >= 36 && state <= 38 && direction != 0)
                Game.drawFlame(g, moveAccum, frameTick);
            CartoonData.draw(g, frames, animation, currentFrameIndex(), moveAccum, frameTick - (state == 5 || state == 14 || state == 17 ? 20 : 0), hasTarget, false);
            if(state >= 36 && state <= 38 && GameCanvas.getMode() != 57 && GameCanvas.getMode() != 55 && GameCanvas.getMode() != 52 && direction == 0)
                Game.drawFlame(g, moveAccum, frameTick);
        }
        if(!flag)
            busy = advanceFrame();
        // i and j are the horizontal and extra vertical offsets of the paused marker, chosen per
        // state.
        int i = 0;
        int j = 0;
        switch(state)
        {
        case 5: // '\005'
        case 14: // '\016'
        case 17: // '\021'
            i = 8;
            j = 12;
            break;

        case 6: // '\006'
        case 13: // '\r'
        case 16: // '\020'
        case 22: // '\026'
            j = 12;
            break;

        case 35: // '#'
        case 36: // '$'
        case 37: // '%'
        case 38: // '&'
        case 41: // ')'
        case 42: // '*'
        case 43: // '+'
        case 44: // ','
        case 45: // '-'
            i = 3;
            j = 12;
            break;

        case 7: // '\007'
        case 8: // '\b'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 19: // '\023'
        case 20: // '\024'
        case 21: // '\025'
        case 23: // '\027'
        case 24: // '\030'
            j = 8;
            break;

        case 31: // '\037'
        case 33: // '!'
        case 34: // '"'
            j = 31;
            break;
        }
        
        if(paused)
            g.drawImage(Game.imgFrame, moveAccum - Game.imgFrame.getWidth() / 2 + i, (frameTick - 40 - Game.imgFrame.getHeight()) - Game.frameCounter % 4 - j, 0);
        // The label is hidden in modes 0 and 1, and in mode 6 while the STATE_FLAG_A timer runs.
        if(
        	   GameCanvas.getMode() != 0
            && GameCanvas.getMode() != 1
            && !(timers[Walker.STATE_FLAG_A] != 0 && GameCanvas.getMode() == 6)) {
                // l is the digit count of step; the sheet's eleventh cell is drawn l * 6 pixels
                // left of centre. For example, a 110-wide sheet gives 10-pixel cells read from x
                // 100.
                int l = MenuScreen.digitCount(step);
                Image statusIcon = GameCanvas.numberImage1;
                Image statusSheet = GameCanvas.numberImage1b;
                // j1 lifts that extra cell above the foot: 50 by default, otherwise 60 or 56 for
                // the alternative image sets.
                int j1 = 50;
                if(Walker.firstGlobalFlag && GameCanvas.getMode() == 6)
                {
                    statusIcon = GameCanvas.numberImage3;
                    statusSheet = GameCanvas.numberImage3b;
                    l = MenuScreen.digitCount(step) + 1;
                    j1 = 60;
                } else
                if(Walker.secondGlobalFlag && GameCanvas.getMode() == 6)
                {
                    statusIcon = GameCanvas.iconImage2;
                    statusSheet = GameCanvas.digitImageH;
                    j1 = 56;
                } else
                if(GameCanvas.dropState == 1)
                {
                    statusIcon = GameCanvas.numberImage4;
                    statusSheet = GameCanvas.numberImage4b;
                    j1 = 56;
                } else
                if(GameCanvas.currentMenu == 1)
                {
                    statusIcon = GameCanvas.iconImage2;
                    statusSheet = GameCanvas.digitImageH;
                    j1 = 56;
                }
                if(badgeLevel > 0)
                {
                    // When either condition holds, backgroundImage replaces the label and the
                    // method returns, so nothing further is drawn.
                    if(GameCanvas.unitStats[findUnitIndex()][22] == 0 && (GameCanvas.getMode() == 48 || GameCanvas.getMode() == 40)) {
                        g.drawImage(GameCanvas.backgroundImage, moveAccum, frameTick - 60 + (badgeLevel << 1), 20);
                        return;
                    }
                    if(timers[Walker.STATE_SIT] > 0 && GameCanvas.getMode() == 6 || timers[Walker.STATE_STAND] > 0 && GameCanvas.getMode() != 6 && GameCanvas.getMode() != 38 && GameCanvas.getMode() != 39 && GameCanvas.getMode() != 44 && GameCanvas.getMode() != 64 && GameCanvas.getMode() != 63 && GameCanvas.getMode() != 59 && GameCanvas.getMode() != 7 && GameCanvas.getMode() != 16 && GameCanvas.getMode() != 65) {
                        g.drawImage(GameCanvas.backgroundImage, moveAccum, frameTick - 60 + (badgeLevel << 1), 20);
                        return;
                    }
                    // The lift above the foot shrinks as the level rises: 20 for levels 1 and 2,
                    // 19 for 3 and 4, 18 for 5 and 6, then 16, 8, 4 and 2 for levels 7 to 10.
                    // Levels 1 to 6 use statusSheet and 7 to 10 use statusIcon, and any other
                    // level draws no number.
                    switch(badgeLevel) {
                    default:
                        break;

                    case 1: // '\001'
                    case 2: // '\002'
                        Walker.drawCentered(g, statusSheet, step, moveAccum, (frameTick - 40) - 20);
                        GameUtils.drawClippedImage(statusSheet.getWidth() / 11 * 10, 0, statusSheet.getWidth() / 11, statusSheet.getHeight(), moveAccum - l * 6, frameTick - j1 - 20, g, statusSheet, 0, 0);
                        break;

                    case 3: // '\003'
                    case 4: // '\004'
                        Walker.drawCentered(g, statusSheet, step, moveAccum, (frameTick - 40) - 19);
                        GameUtils.drawClippedImage(statusSheet.getWidth() / 11 * 10, 0, statusSheet.getWidth() / 11, statusSheet.getHeight(), moveAccum - l * 6, frameTick - j1 - 19, g, statusSheet, 0, 0);
                        break;

                    case 5: // '\005'
                    case 6: // '\006'
                        Walker.drawCentered(g, statusSheet, step, moveAccum, frameTick - 40 - 18);
                        GameUtils.drawClippedImage(statusSheet.getWidth() / 11 * 10, 0, statusSheet.getWidth() / 11, statusSheet.getHeight(), moveAccum - l * 6, frameTick - j1 - 18, g, statusSheet, 0, 0);
                        break;
                    case 7: // '\007'
                        Walker.drawCentered(g, statusIcon, step, moveAccum, (frameTick - 40) - 16);
                        GameUtils.drawClippedImage(statusIcon.getWidth() / 11 * 10, 0, statusIcon.getWidth() / 11, statusIcon.getHeight(), moveAccum - l * 6, (frameTick - j1) -16, g, statusIcon, 0, 0);
                        break;
                    case 8: // '\b'
                        Walker.drawCentered(g, statusIcon, step, moveAccum, (frameTick - 40) - 8);
                        GameUtils.drawClippedImage(statusIcon.getWidth() / 11 * 10, 0, statusIcon.getWidth() / 11, statusIcon.getHeight(), moveAccum - l * 6, frameTick - j1 -  8, g, statusIcon, 0, 0);
                        break;
                    case 9: // '\t'
                        Walker.drawCentered(g, statusIcon, step, moveAccum, (frameTick - 40) - 4);
                        GameUtils.drawClippedImage(statusIcon.getWidth() / 11 * 10, 0, statusIcon.getWidth() / 11, statusIcon.getHeight(), moveAccum - l * 6, frameTick - j1 -  4, g, statusIcon, 0, 0);
                        break;
                    case 10: // '\n'
                        Walker.drawCentered(g, statusIcon, step, moveAccum, (frameTick - 40) - 2);
                        GameUtils.drawClippedImage(statusIcon.getWidth() / 11 * 10, 0, statusIcon.getWidth() / 11, statusIcon.getHeight(), moveAccum - l * 6, frameTick - j1 -  2, g, statusIcon, 0, 0);
                        break;
                    }
                }
            }
    }

    /**
     * Stores GameCanvas.pendingAction in the first free slot. It refuses when the last slot is
     * taken, when the id is already queued, or when 27 meets a queued 20 or 28 meets a queued 22.
     * Only a successful store resets pendingAction to -1; any refusal leaves it unchanged.
     */
    public final void collectItem() {
        if(keyQueue[10] != -1)
            return;
        for(short i = 0; i < keyQueue.length; i++)
        {
            if(GameCanvas.pendingAction == keyQueue[i])
                return;
            if(keyQueue[i] == 20 && GameCanvas.pendingAction == 27 || keyQueue[i] == 22 && GameCanvas.pendingAction == 28)
                return;
        }

        // Because the last slot was checked free, this loop always finds a slot.
        for(short i = 0; i < keyQueue.length; i++)
            if(keyQueue[i] == -1)
            {
            	keyQueue[i] = GameCanvas.pendingAction;
                break;
            }

        GameCanvas.pendingAction = -1;
    }

    public final void removeItem(int id) {
        // Clears every copy of id, not just the first.
        for(int i = 0; i < keyQueue.length; i++)
            if(keyQueue[i] == id)
                keyQueue[i] = -1;
    }

    public final int getFrameValue(int id) {
        // id is not used; the result is the rect count of group 0 for the current frame.
        return CartoonData.getRectCount(animation, speed, stepTimer, 0);
    }

    private void setHealth(int health) {
        // The short cast happens before clamping, so values outside the short range wrap first;
        // the result is then held between 0 and getMaxHealth().
        stepCount = (short)health;
        if(stepCount > getMaxHealth())
            stepCount = (short)getMaxHealth();
        if(stepCount < 0)
            stepCount = 0;
    }

    // Places the unit on an ellipse centred at (120, 210), the angle given in degrees.
    public final void rotate(int delta) {
        cameraX += delta;
        // The position uses the angle before it is wrapped. cameraY scales the horizontal offset
        // and mapSeed the vertical one, around the centre (120, 210).
        int i = cameraY * Trig.sin((25736 * cameraX) / 360) / 4096;
        int j = mapSeed * Trig.cos((25736 * cameraX) / 360) / 4096;
        moveAccum = 120 + i;
        frameTick = 210 + j;
        // The wrap adds 360 only once, so -10 becomes 350. Above 360 it takes the remainder, so
        // 370 becomes 10, while exactly 360 is kept. Angles 1 to 179 set direction 0 and all
        // others set 2.
        if(cameraX < 0)
            cameraX += 360;
        if(cameraX > 360)
            cameraX %= 360;
        if(cameraX > 0 && cameraX < 180)
            setDirection((byte)0);
        else
            setDirection((byte)2);
    }

    /**
     * Same placement as rotate, but the angle and both radii are set outright instead of being
     * added to.
     */
    public final void setPosition(int angle, int cY, int mS) {
        cameraX = angle;
        cameraY = cY;
        mapSeed = mS;
        int i = cameraY * Trig.sin((25736 * cameraX) / 360) / 4096;
        int j = mapSeed * Trig.cos((25736 * cameraX) / 360) / 4096;
        moveAccum = 120 + i;
        frameTick = 210 + j;
        if(cameraX < 0)
            cameraX += 360;
        if(cameraX > 360)
            cameraX %= 360;
        if(cameraX > 0 && cameraX < 180)
            setDirection((byte)0);
        else
            setDirection((byte)2);
    }

    public final void applyDamage() {
        // step is subtracted and the result clamped, so a large hit stops at 0.
        stepCount -= step;
        setHealth(stepCount);
    }

    public final void heal() {
        stepCount += step;
        setHealth(stepCount);
    }

    /**
     * Returns an index into Game.players, or -1 when no rule matches. Rule 1 picks a random start
     * and walks down, wrapping, to a living player. Rules 2 and 4 take the lowest health or damage
     * among the living, the first winning a tie. Rules 3, 5 and 6 take the highest health, damage
     * or level, the last winning a tie, and ignore values below 1.
     */
    public final short pickTarget(int i) {
        short target = -1;
        switch(i) {
        case 1: // '\001'
            int j = GameUtils.randomBelow(Game.players.length);
            for(; Game.players[j].stepCount <= 0; j = --j >= 0 ? j : Game.players.length - 1);
            target = (short)j;
            break;

        case 2: // '\002'
            short min = -1;
            for(short k = 0; k < Game.players.length; k++) {
                short c;
                if((c = Game.players[k].stepCount) > 0) {
                    if(min == -1) {
                        min = c;
                        target = k;
                    } else
                    if(min > c) {
                        min = c;
                        target = k;
                    }
                }
            }

            break;

        case 3: // '\003'
            short max = 1;
            for(short i1 = 0; i1 < Game.players.length; i1++)
            {
                short h;
                if((h = Game.players[i1].stepCount) > 0 && max <= h)
                {
                    max = h;
                    target = i1;
                }
            }

            break;

        case 4: // '\004'
            int minAtk = -1;
            for(short j1 = 0; j1 < Game.players.length; j1++)
            {
                short l = Game.players[j1].stepCount;
                int i2 = Game.players[j1].getDamage();
                if(l > 0)
                {
                    if(minAtk == -1)
                    {
                        minAtk = i2;
                        target = j1;
                    } else
                    if(minAtk > i2)
                    {
                        minAtk = i2;
                        target = j1;
                    }
                }
            }

            break;

        case 5: // '\005'
            int maxAtk = 1;
            for(short k1 = 0; k1 < Game.players.length; k1++)
            {
                short i3 = Game.players[k1].stepCount;
                int j2 = Game.players[k1].getDamage();
                if(i3 > 0 && maxAtk <= j2)
                {
                    maxAtk = j2;
                    target = k1;
                }
            }

            break;

        case 6: // '\006'
            int maxLvl = 1;
            for(short l1 = 0; l1 < Game.players.length; l1++)
            {
                short j3 = Game.players[l1].stepCount;
                int k2 = Game.players[l1].getLevel();
                if(j3 > 0 && maxLvl <= k2)
                {
                    maxLvl = k2;
                    target = l1;
                }
            }

            break;

        case 7: // '\007'
            // Rule 7 matches own bonus type 0 with branch 1, 1 with 2 and 2 with 0, and the last
            // match wins. Each dead player met in the scan replaces the target with a random
            // living one, and later matches can replace it again.
            for(short i2 = 0; i2 < Game.players.length; i2++)
            {
                short k3 = Game.players[i2].stepCount;
                int i4 = getBonusType();
                int l2 = Game.players[i2].getBestBranch();
                if(k3 > 0)
                {
                    if(i4 == 0 && l2 == 1)
                        target = i2;
                    if(i4 == 1 && l2 == 2)
                        target = i2;
                    if(i4 == 2 && l2 == 0)
                        target = i2;
                    continue;
                }
                int k1 = GameUtils.randomBelow(Game.players.length);
                for(; Game.players[k1].stepCount <= 0; k1 = --k1 >= 0 ? k1 : Game.players.length - 1);
                target = (short)k1;
            }
            break;
        }

        return target;
    }

    public final int getRangeX()
    {
        // Base range is column 3 times lastDirection plus column 4, raised while the STATE_WALK
        // timer runs and lowered while STATE_FLAG_H runs.
        int i = GameCanvas.unitStats[findUnitIndex()][3] * lastDirection + GameCanvas.unitStats[findUnitIndex()][4] + (timers[Walker.STATE_WALK] <= 0 ? 0 : (GameData.lookupKeysAlt[12][2] + 1) * GameData.effectTable[GameData.kindFive][GameData.kindSingle] + GameData.effectTable[GameData.kindFive][GameData.kindDouble]) - (timers[Walker.STATE_FLAG_H] <= 0 ? 0 : 10 * GameData.effectTable[GameData.kindFive][GameData.kindSingle] + GameData.effectTable[GameData.kindFive][GameData.kindDouble]);
        // Column 17 must be nonzero, since its absolute value minus one is the effectTable row.
        int j = Math.abs(GameCanvas.unitStats[findUnitIndex()][17]) - 1;
        short i2 = GameData.effectTable[j][1];
        short j2 = GameData.effectTable[j][2];
        return i + (timers[Walker.STATE_FLAG_D] <= 0 ? 0 : GameCanvas.unitStats[findUnitIndex()][18] * i2 + j2);
    }

    public final int getDamage()
    {
        // Same pattern as getRangeX on columns 5, 17 and 18. For example, base 5 with STATE_FLAG_O
        // active and effect entries 2 and 1 gives 5 - 3 = 2. The result is always kept between 1
        // and 99.
        int i = GameCanvas.unitStats[findUnitIndex()][5] + (timers[Walker.STATE_RUN] <= 0 ? 0 : (GameData.lookupKeysAlt[2][2] + 1) * GameData.effectTable[GameData.kindSix][GameData.kindSingle] + GameData.effectTable[GameData.kindSix][GameData.kindDouble]) - (timers[Walker.STATE_FLAG_I] <= 0 ? 0 : 10 * GameData.effectTable[GameData.kindSix][GameData.kindSingle] + GameData.effectTable[GameData.kindSix][GameData.kindDouble]) - (timers[Walker.STATE_FLAG_O] <= 0 ? 0 : GameData.effectTable[GameData.kindSix][GameData.kindSingle] + GameData.effectTable[GameData.kindSix][GameData.kindDouble]);
        int j = Math.abs(GameCanvas.unitStats[findUnitIndex()][17]) - 1;
        short i2 = GameData.effectTable[j][1];
        short j2 = GameData.effectTable[j][2];
        i += timers[Walker.STATE_FLAG_E] <= 0 ? 0 : GameCanvas.unitStats[findUnitIndex()][18] * i2 + j2;
        if(i <= 0)
            i = 1;
        if(i >= 99)
            i = 99;
        return i;
    }

    public final int getMaxHealth()
    {
        // Column 7 is scaled by lastDirection and column 8 is added.
        return GameCanvas.unitStats[findUnitIndex()][7] * lastDirection + GameCanvas.unitStats[findUnitIndex()][8];
    }

    private int getRandomDir() {
        if(GameCanvas.inTransition) {
            randomDir = (byte)GameUtils.randomRangeSum(0, 2);
            GameCanvas.inTransition = false;
        }
        return randomDir;
    }

    public final int getBonusPower()
    {
        // A negative column 9 picks one of the three kinds at random and puts 50 in its weight.
        // Otherwise the first positive value of columns 9, 10 and 11 is returned, and 0 if none is
        // positive. The repeated getRandomDir calls agree, because the first one clears
        // inTransition.
        if(GameCanvas.unitStats[findUnitIndex()][9] < 0)
        {
            if(getRandomDir() == 0)
            {
                dirWeights[0] = 50;
                dirWeights[1] = 0;
                dirWeights[2] = 0;
                return dirWeights[0];
            }
            if(getRandomDir() == 1)
            {
                dirWeights[0] = 0;
                dirWeights[1] = 50;
                dirWeights[2] = 0;
                return dirWeights[1];
            }
            if(getRandomDir() == 2)
            {
                dirWeights[0] = 0;
                dirWeights[1] = 0;
                dirWeights[2] = 50;
                return dirWeights[2];
            }
        } else
        {
            if(GameCanvas.unitStats[findUnitIndex()][9] > 0)
                return GameCanvas.unitStats[findUnitIndex()][9];
            if(GameCanvas.unitStats[findUnitIndex()][10] > 0)
                return GameCanvas.unitStats[findUnitIndex()][10];
            if(GameCanvas.unitStats[findUnitIndex()][11] > 0)
                return GameCanvas.unitStats[findUnitIndex()][11];
        }
        return 0;
    }

    /**
     * Mirrors getBonusPower's choice: the random kind when column 9 is negative, otherwise 0, 1 or
     * 2 for the first positive column of 9, 10 and 11, defaulting to 0.
     */
    public final int getBonusType()
    {
        if(GameCanvas.unitStats[findUnitIndex()][9] < 0)
            return getRandomDir();
        if(GameCanvas.unitStats[findUnitIndex()][9] > 0)
            return 0;
        if(GameCanvas.unitStats[findUnitIndex()][10] > 0)
            return 1;
        if(GameCanvas.unitStats[findUnitIndex()][11] > 0)
            return 2;
        else
            return 0;
    }

    /**
     * Takes the last row whose column 0 equals state, or -1 if none; callers index unitStats with
     * the result directly.
     */
    public final short findUnitIndex()
    {
        short i = state;
        short unitIdx = -1;
        for(short j = 0; j < GameCanvas.unitStats.length; j++)
            if(GameCanvas.unitStats[j][0] == i) {
                unitIdx = j;
            }

        return unitIdx;
    }

    public final int rollDrop()
    {
        short i = GameCanvas.unitStats[findUnitIndex()][16];
        // A roll above 50 yields the column 16 value; any other roll yields 1.
        if(50 < GameUtils.randomBelow(100)) {
            return i;
        } else {
            return 1;
        }
    }

    public static boolean rollChance()
    {
        int i;
        // A roll below 5 returns false; every other roll returns true.
        if((i = GameUtils.randomBelow(100)) < 5) {
            return false;
        } else {
            return true;
        }
    }
}
